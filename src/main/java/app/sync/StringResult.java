package app.sync;

/**
 * What ValidationUtils.trimmedText gives: a ValueResult whose value is always text, so value,
 * second and getSecond() read it as a String.
 */
public class StringResult extends ValueResult {
    public final String value;
    public final String second;

    public StringResult(ValueResult result) {
        super(result.value, result.valid);
        this.value = (String) result.value;
        this.second = this.value;
    }

    public final String getSecond() {
        return this.value;
    }
}
