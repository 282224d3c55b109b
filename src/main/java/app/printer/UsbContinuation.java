package app.printer;

import android.hardware.usb.UsbManager;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

/**
 * Carries state for printToUsb; invokeSuspend stores the result, sets label's sign bit and calls back with
 * null arguments.
 */
public final class UsbContinuation extends ContinuationImpl {
    public byte[] L$0;
    public UsbManager L$1;
    public Ref.ObjectRef L$2;
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public UsbContinuation(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.printToUsb(null, null, this);
    }
}
