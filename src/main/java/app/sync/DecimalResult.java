package app.sync;

import java.math.BigInteger;

/** What ExpenseMoneyUtils.validateAmount gives (see AmountResult). */
public final class DecimalResult extends AmountResult {
    public DecimalResult(boolean valid, BigInteger amount, boolean unused) {
        super(valid, amount, unused);
    }
}
