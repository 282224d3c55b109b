package app.printer;

import java.io.IOException;

/**
 * Carries state for printViaIpp; k stores the result, sets label's sign bit and calls back with
 * null arguments.
 */
public final class ResolveContinuation extends b0.c_2 {
    public Object L$0;
    public Object L$1;
    public IppClient L$2;
    public int I$0;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public ResolveContinuation(PrinterDriver printerDriver, b0.c_2 completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.printViaIpp(null, null, this);
    }
}
