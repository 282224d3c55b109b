package app.sync;

/** What ValidationUtils.readText gives (see StringResult). */
public final class TextResult extends StringResult {
    public TextResult(ValueResult result) {
        super(result);
    }
}
