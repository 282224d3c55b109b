package app.sync;

public class ValueResult {
    public final boolean valid;
    public final Object value;

    /**
     * Argument order differs between the two constructors: value first here.
     */
    public ValueResult(Object obj, boolean z) {
        this.valid = z;
        this.value = obj;
    }

    public ValueResult(boolean z, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "data");
        this.valid = z;
        this.value = str;
    }
}
