package app.sync;

import com.vallador.android.ValladorApplication;

/** Coroutine body that starts a sync of the application's invoices; every kind does the same. */
public final class AppStateUpdateTask extends b0.g_2 implements i0.p_2 {
    public final int kind;
    public final ValladorApplication application;

    /**
     * The kind only selects a branch. All three do the same, and j passes the kind on to the copy.
     */
    public AppStateUpdateTask(ValladorApplication application, Z.c_2 completion, int kind) {
        // Arity 2 means f receives a scope and a completion.
        super(2, completion);
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final Object f(Object scope, Object completion) {
        switch (kind) {
            case 0:
                s0.s_2 scope0 = (s0.s_2) scope;
                Z.c_2 completion0 = (Z.c_2) completion;
                // Each call builds a fresh copy bound to the given completion and runs it at once
                // with W.g_2.a.
                return ((AppStateUpdateTask) j(scope0, completion0)).k(W.g_2.a);
            case 1:
                s0.s_2 scope1 = (s0.s_2) scope;
                Z.c_2 completion1 = (Z.c_2) completion;
                return ((AppStateUpdateTask) j(scope1, completion1)).k(W.g_2.a);
            default:
                s0.s_2 scope2 = (s0.s_2) scope;
                Z.c_2 completion2 = (Z.c_2) completion;
                return ((AppStateUpdateTask) j(scope2, completion2)).k(W.g_2.a);
        }
    }

    @Override
    public final Z.c_2 j(Object proof, Z.c_2 completion) {
        switch (kind) {
            case 0:
                // A new instance per call keeps each run's completion separate.
                return new AppStateUpdateTask(application, completion, 0);
            case 1:
                return new AppStateUpdateTask(application, completion, 1);
            default:
                return new AppStateUpdateTask(application, completion, 2);
        }
    }

    @Override
    public final Object k(Object result) {
        switch (kind) {
            case 0:
                y0.b_2.J(result);
                application.getInvoices().sync(false);
                return W.g_2.a;
            case 1:
                y0.b_2.J(result);
                application.getInvoices().sync(false);
                return W.g_2.a;
            default:
                y0.b_2.J(result);
                application.getInvoices().sync(false);
                return W.g_2.a;
        }
    }
}
