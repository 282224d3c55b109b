package app.printer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries state for renderPages; invokeSuspend stores the result, sets label's sign bit and calls back with
 * nulls.
 */
public final class RenderContinuation extends ContinuationImpl {
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public RenderContinuation(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.renderPages(null, null, 0, this);
    }
}
