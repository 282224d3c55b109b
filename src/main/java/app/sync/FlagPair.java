package app.sync;

public class FlagPair {
    public final boolean changed;
    public final boolean valid;

    /**
     * Arguments come in the order valid, changed, unlike the declaration order.
     */
    public FlagPair(boolean z, boolean z2) {
        this.valid = z;
        this.changed = z2;
    }
}
