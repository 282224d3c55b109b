package app.sync;

/** The name OutboxStore gives ActionDispatcher, its reference to one of its own apply methods. */
public final class ApplyReference extends ActionDispatcher {
    public ApplyReference(int arity, Object receiver, Class ownerClass, String name, String signature, int flags, int extraFlags, int kind) {
        super(arity, receiver, ownerClass, name, signature, flags, extraFlags, kind);
    }
}
