package app.printer;

import java.io.IOException;

public final class LoopContinuation extends b0.c_2 {
    public Object L$0;
    public Object L$1;
    public PrinterDriver L$2;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public LoopContinuation(PrinterDriver printerDriver, b0.c_2 continuation) {
        super(continuation);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object result) throws IOException {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // The L$ fields and result keep connectTerminal's state across a suspension. The top bit
        // of label is set before re-entry.
        return this.this$0.connectTerminal(null, this);
    }
}
