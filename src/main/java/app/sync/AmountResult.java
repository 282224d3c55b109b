package app.sync;

import java.math.BigInteger;

public class AmountResult {
    public final BigInteger amount;
    public final boolean valid;
    /** The same amount, under the name the expense checks read. */
    public final BigInteger value;

    /**
     * The third argument is not stored. A valid result may carry a null amount.
     */
    public AmountResult(boolean z, BigInteger bigInteger, boolean z2) {
        this.valid = z;
        this.amount = bigInteger;
        this.value = bigInteger;
    }

    /**
     * This form requires a non-null amount.
     */
    public AmountResult(boolean z, BigInteger bigInteger) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bigInteger, "data");
        this.valid = z;
        this.amount = bigInteger;
        this.value = bigInteger;
    }
}
