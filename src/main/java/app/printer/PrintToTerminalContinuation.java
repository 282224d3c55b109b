package app.printer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries state for printToTerminal; invokeSuspend stores the result, sets label's sign bit and calls back
 * with nulls.
 */
public final class PrintToTerminalContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrintToTerminalContinuation(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.printToTerminal(null, null, this);
    }
}
