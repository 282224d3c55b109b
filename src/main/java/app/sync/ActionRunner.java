package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Notifies the invoice service's change listener; every kind does the same. */
public final class ActionRunner implements Function0 {
    public final int kind;
    public final InvoiceService owner;

    public ActionRunner(InvoiceService owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // The kind does not change behaviour: every branch calls onChange.invoke() once and returns
        // Unit.INSTANCE.
        switch (kind) {
            case 0:
                owner.onChange.invoke();
                return Unit.INSTANCE;
            case 1:
                owner.onChange.invoke();
                return Unit.INSTANCE;
            case 2:
                owner.onChange.invoke();
                return Unit.INSTANCE;
            case 3:
                owner.onChange.invoke();
                return Unit.INSTANCE;
            case 4:
                owner.onChange.invoke();
                return Unit.INSTANCE;
            case 5:
                owner.onChange.invoke();
                return Unit.INSTANCE;
            default:
                owner.onChange.invoke();
                return Unit.INSTANCE;
        }
    }
}
