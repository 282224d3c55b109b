package app.printer;

import java.io.IOException;
import java.io.Serializable;

public final class JobContinuation extends b0.c_2 {
    public PrinterTarget L$0;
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

    public JobContinuation(PrinterDriver printerDriver, b0.c_2 continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object result) throws IOException {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // The L$, Z$ and I$ fields carry runJob's state across suspensions. runJob is re-entered
        // with this frame after the top bit of label is set.
        return this.this$0.runJob(null, null, null, this);
    }
}
