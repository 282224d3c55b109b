package app.sync;

import com.vallador.android.ValladorApplication;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Coroutine body that starts a sync of the application's invoices; every kind does the same. */
public final class InvoiceSyncTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final ValladorApplication application;

    /**
     * The kind only selects a branch. All three do the same, and create passes the kind on to the copy.
     */
    public InvoiceSyncTask(ValladorApplication application, Continuation completion, int kind) {
        // Arity 2 means invoke receives a scope and a completion.
        super(2, completion);
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        switch (kind) {
            case 0:
                CoroutineScope scope0 = (CoroutineScope) scope;
                Continuation completion0 = (Continuation) completion;
                // Each call builds a fresh copy bound to the given completion and runs it at once
                // with Unit.INSTANCE.
                return ((InvoiceSyncTask) create(scope0, completion0)).invokeSuspend(Unit.INSTANCE);
            case 1:
                CoroutineScope scope1 = (CoroutineScope) scope;
                Continuation completion1 = (Continuation) completion;
                return ((InvoiceSyncTask) create(scope1, completion1)).invokeSuspend(Unit.INSTANCE);
            default:
                CoroutineScope scope2 = (CoroutineScope) scope;
                Continuation completion2 = (Continuation) completion;
                return ((InvoiceSyncTask) create(scope2, completion2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object proof, Continuation completion) {
        switch (kind) {
            case 0:
                // A new instance per call keeps each run's completion separate.
                return new InvoiceSyncTask(application, completion, 0);
            case 1:
                return new InvoiceSyncTask(application, completion, 1);
            default:
                return new InvoiceSyncTask(application, completion, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0:
                ResultKt.throwOnFailure(result);
                application.getInvoices().sync(false);
                return Unit.INSTANCE;
            case 1:
                ResultKt.throwOnFailure(result);
                application.getInvoices().sync(false);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                application.getInvoices().sync(false);
                return Unit.INSTANCE;
        }
    }
}
