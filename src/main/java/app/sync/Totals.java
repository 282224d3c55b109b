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
        j0.Intrinsics.checkNotNullParameter(bigIntegerZero, "subtotalCents");
        j0.Intrinsics.checkNotNullParameter(bigIntegerZero, "discountCents");
        j0.Intrinsics.checkNotNullParameter(bigIntegerZero, "taxCents");
        this.subtotal = bigIntegerZero;
        this.discount = bigIntegerZero;
        this.tax = bigIntegerZero;
    }
}
