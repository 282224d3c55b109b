package app.printer;

import java.io.IOException;
import java.io.Serializable;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PrintDataContinuation extends ContinuationImpl {
    public PaperSize L$0;
    public Object L$1;
    public Object L$2;
    public Serializable L$3;
    public Object L$4;
    public RasterEncoder L$5;
    public boolean Z$0;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrintDataContinuation(PrinterDriver printerDriver, Continuation continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            this.result = result;
            this.label |= Integer.MIN_VALUE;
            // The L$, Z$ and I$ fields carry buildPrintData's state across suspensions. buildPrintData is re-entered
            // with this frame after the top bit of label is set.
            return this.this$0.buildPrintData(null, null, null, this);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Throws any throwable unchecked, so checked exceptions pass through unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
