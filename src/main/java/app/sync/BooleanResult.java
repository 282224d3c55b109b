package app.sync;

/** What AmountParser.parseBoolean gives (see FlagPair). */
public final class BooleanResult extends BoolResult {
    public BooleanResult(boolean valid, boolean value) {
        super(valid, value);
    }
}
