/*
 * Frame for PrinterDriver.printViaIpp's suspended execution. The driver keeps its live locals in
 * the L$ and I$ fields between suspension and resumption, including the IppClient it is using.
 */
package app.printer;

import java.io.IOException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries state for printViaIpp; invokeSuspend stores the result, sets label's sign bit and calls back with
 * null arguments.
 */
public final class PrintViaIppContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public IppClient L$2;
    public int I$0;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrintViaIppContinuation(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            this.result = result;
            this.label |= Integer.MIN_VALUE;
            return this.this$0.printViaIpp(null, null, this);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Throws the given throwable as is; the generic cast lets checked exceptions pass out of
     * invokeSuspend without wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
