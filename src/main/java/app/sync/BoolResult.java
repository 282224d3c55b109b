package app.sync;

/** A parsed flag: valid, and its value (see FlagPair). */
public class BoolResult extends FlagPair {
    public BoolResult(boolean valid, boolean value) {
        super(valid, value);
    }
}
