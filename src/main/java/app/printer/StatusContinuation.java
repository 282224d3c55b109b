package app.printer;

import java.io.IOException;

public final class StatusContinuation extends b0.c_2 {
    public Object L$0;
    public String L$1;
    public Integer L$2;
    public int I$0;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public StatusContinuation(PrinterDriver printerDriver, b0.c_2 continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object result) throws IOException {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // L$0, L$1, L$2 and I$0 hold queryNetworkStatus's state across a suspension. The top bit
        // of label is set before re-entry.
        return this.this$0.queryNetworkStatus(null, null, this);
    }
}
