/*
 * Keeps no parameters of requestUsbPermission, only result and label, so on re-entry both
 * arguments arrive as null and this frame carries the resumed value; this$0 ties the frame to the
 * PrinterDriver that suspended.
 */
package app.printer;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Carries state for requestUsbPermission; invokeSuspend stores the result, sets label's sign bit and
 * re-enters.
 */
public final class UsbPermissionContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PrinterDriver this$0;

    public UsbPermissionContinuation(PrinterDriver printerDriver, Continuation completion) {
        super(completion);
        this.this$0 = printerDriver;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.requestUsbPermission(null, null, this);
    }
}
