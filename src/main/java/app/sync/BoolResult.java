package app.sync;

/** A parsed flag: valid, and the value in changed (see FlagPair). */
public class BoolResult extends FlagPair {
    public BoolResult(boolean valid, boolean value) {
        super(valid, value);
    }
}
