package app.sync;

/** What AmountParser.parseJson gives (see ValueResult). */
public final class Result extends ValueResult {
    public Result(Object value, boolean valid) {
        super(value, valid);
    }
}
