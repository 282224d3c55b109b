/*
 * Frame for PrinterDriver.print. On resumption it stores the value, sets label's top bit to mark
 * the call as a resume, and re-enters print with a null argument and this frame.
 */
package app.printer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PrintContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrintContinuation(PrinterDriver printerDriver, Continuation continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.print(null, this);
    }
}
