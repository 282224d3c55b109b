package app.sync;

import java.math.BigInteger;

/** What AmountParser.parseBoundedAmount gives (see AmountResult). */
public final class ParsedAmount extends AmountResult {
    public ParsedAmount(boolean valid, BigInteger amount) {
        super(valid, amount);
    }
}
