/*
 * Holds the suspended state of PrinterDriver.connectTerminal. invokeSuspend stores the resumed
 * value, sets the top bit of label and calls connectTerminal again with a null argument and this
 * frame, so the driver resumes from the locals it saved in the L$ fields.
 */
package app.printer;

import java.io.IOException;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectTerminalContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public PrinterDriver L$2;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public ConnectTerminalContinuation(PrinterDriver printerDriver, Continuation continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            this.result = result;
            this.label |= Integer.MIN_VALUE;
            return this.this$0.connectTerminal(null, this);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Throws the given throwable unchanged; the unchecked generic cast lets checked exceptions
     * leave invokeSuspend without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
