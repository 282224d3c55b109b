/*
 * Mutable accumulator of a count and three BigInteger amounts. The constructor sets each amount to
 * zero, and number keeps Java's default of zero until a caller sets it.
 */
package app.sync;

import java.math.BigInteger;

public final class Totals {
    public long number;
    public BigInteger subtotal;
    public BigInteger discount;
    public BigInteger tax;

    public Totals() {
        BigInteger zero = BigInteger.ZERO;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(zero, "subtotalCents");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(zero, "discountCents");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(zero, "taxCents");
        this.subtotal = zero;
        this.discount = zero;
        this.tax = zero;
    }
}
