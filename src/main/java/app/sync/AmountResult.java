package app.sync;

import java.math.BigInteger;

public final class AmountResult {
    public final BigInteger amount;
    public final boolean valid;

    /**
     * The third argument is not stored. A valid result may carry a null amount.
     */
    public AmountResult(boolean z, BigInteger bigInteger, boolean z2) {
        this.valid = z;
        this.amount = bigInteger;
    }

    /**
     * This form requires a non-null amount.
     */
    public AmountResult(boolean z, BigInteger bigInteger) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bigInteger, "data");
        this.valid = z;
        this.amount = bigInteger;
    }
}
