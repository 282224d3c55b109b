package app.printer;

import android.hardware.usb.UsbManager;

/**
 * Carries state for printToUsb; k stores the result, sets label's sign bit and calls back with
 * null arguments.
 */
public final class UsbContinuation extends b0.c_2 {
    public byte[] L$0;
    public UsbManager L$1;
    public j0.k_2 L$2;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public UsbContinuation(PrinterDriver printerDriver, b0.c_2 completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.printToUsb(null, null, this);
    }
}
