/*
 * Holds printToNetwork's locals for one PrinterDriver while it is suspended, and on resumption
 * calls that method again with null arguments and itself as the continuation. The resume result is
 * stored before the call, printToNetwork's return value is passed straight back, and any Throwable
 * it throws, checked ones included, leaves unwrapped through rethrow$.
 */
package app.printer;

import java.io.IOException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PrintToNetworkContinuation extends ContinuationImpl {
    public Object L$0;
    public String L$1;
    public Integer L$2;
    public int I$0;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrintToNetworkContinuation(PrinterDriver printerDriver, Continuation continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            this.result = result;
            this.label |= Integer.MIN_VALUE;
            // L$0, L$1, L$2 and I$0 hold printToNetwork's state across a suspension. The top bit
            // of label is set before re-entry.
            return this.this$0.printToNetwork(null, null, this);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
