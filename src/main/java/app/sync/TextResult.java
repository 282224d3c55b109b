package app.sync;

/** What ValidationUtils.readText gives (see JsonResult). */
public final class TextResult extends JsonResult {
    public TextResult(ValueResult result) {
        super(result);
    }
}
