package app.sync;

import java.math.BigInteger;

public final class Totals {
    public long number;
    public BigInteger subtotal;
    public BigInteger discount;
    public BigInteger tax;

    /**
     * All amounts start at zero cents and the number starts at zero.
     */
    public Totals() {
        BigInteger bigIntegerZero = BigInteger.ZERO;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bigIntegerZero, "subtotalCents");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bigIntegerZero, "discountCents");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bigIntegerZero, "taxCents");
        this.subtotal = bigIntegerZero;
        this.discount = bigIntegerZero;
        this.tax = bigIntegerZero;
    }
}
