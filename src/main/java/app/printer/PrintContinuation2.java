package app.printer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries state for requestUsbPermission; k stores the result, sets label's sign bit and
 * re-enters.
 */
public final class PrintContinuation2 extends ContinuationImpl {
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrintContinuation2(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.requestUsbPermission(null, null, this);
    }
}
