package app.printer;

/**
 * Carries state for renderPages; k stores the result, sets label's sign bit and calls back with
 * nulls.
 */
public final class RenderContinuation extends b0.c_2 {
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public RenderContinuation(PrinterDriver printerDriver, b0.c_2 completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.renderPages(null, null, 0, this);
    }
}
