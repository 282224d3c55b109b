package app.printer;

import android.print.PrintAttributes;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries state for renderPdf; invokeSuspend stores the result, sets label's sign bit and calls back with null
 * arguments.
 */
public final class MarginsContinuation extends ContinuationImpl {
    public Object L$0;
    public PaperSize L$1;
    public PrintAttributes.Margins L$2;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public MarginsContinuation(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.renderPdf(null, null, this);
    }
}
