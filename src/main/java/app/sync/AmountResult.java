/*
 * Pairs a validity flag with an optional BigInteger amount, the result type of the decimal amount
 * parser.
 */
package app.sync;

import java.math.BigInteger;

public class AmountResult {
    public final BigInteger amount;
    public final boolean valid;

    /**
     * The third argument is ignored, and this form accepts a null amount. The two-argument form
     * rejects null.
     */
    public AmountResult(boolean valid, BigInteger amount, boolean unused) {
        this.valid = valid;
        this.amount = amount;
    }

    public AmountResult(boolean valid, BigInteger amount) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(amount, "data");
        this.valid = valid;
        this.amount = amount;
    }
}
