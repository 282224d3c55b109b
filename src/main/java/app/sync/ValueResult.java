/*
 * Pairs a validity flag with a value. The Object constructor takes value first and accepts null,
 * while the String one rejects null.
 */
package app.sync;

public class ValueResult {
    public final boolean valid;
    public final Object value;

    public ValueResult(Object value, boolean valid) {
        this.valid = valid;
        this.value = value;
    }

    public ValueResult(boolean valid, String data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        this.valid = valid;
        this.value = data;
    }
}
