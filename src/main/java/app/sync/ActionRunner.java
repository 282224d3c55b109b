package app.sync;

/** Notifies the invoice service's change listener; every kind does the same. */
public final class ActionRunner implements i0.a_2 {
    public final int kind;
    public final InvoiceService owner;

    public ActionRunner(InvoiceService owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object a() {
        // The kind does not change behaviour: every branch calls onChange.a() once and returns
        // W.g_2.a.
        switch (kind) {
            case 0:
                owner.onChange.a();
                return W.g_2.a;
            case 1:
                owner.onChange.a();
                return W.g_2.a;
            case 2:
                owner.onChange.a();
                return W.g_2.a;
            case 3:
                owner.onChange.a();
                return W.g_2.a;
            case 4:
                owner.onChange.a();
                return W.g_2.a;
            case 5:
                owner.onChange.a();
                return W.g_2.a;
            default:
                owner.onChange.a();
                return W.g_2.a;
        }
    }
}
