package app.sync;

public class FlagPair {
    public final boolean value;
    public final boolean valid;

    /**
     * Arguments come in the order valid, value, unlike the declaration order.
     */
    public FlagPair(boolean valid, boolean value) {
        this.valid = valid;
        this.value = value;
    }
}
