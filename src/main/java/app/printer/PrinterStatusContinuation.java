package app.printer;

import java.io.IOException;

/**
 * Carries state for buildEscPosRaster; k stores the result, sets label's sign bit and calls back
 * with null arguments.
 */
public final class PrinterStatusContinuation extends b0.c_2 {
    public RasterJob L$0;
    public RasterOutput L$1;
    public int I$0;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public PrinterStatusContinuation(PrinterDriver printerDriver, b0.c_2 completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.buildEscPosRaster(null, this);
    }
}
