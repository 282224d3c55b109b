package app.sync;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Continuation state for PaymentTerminalService.exchange. */
public final class TerminalContinuation extends b0.c_2 {
    public UsbDevice device;
    public UsbManager usbManager;
    public PaymentRequest session;
    public long deadline;
    public byte[] buffer;
    public int suspendFlags;
    public Object result;
    public final PaymentTerminalService terminal;

    public TerminalContinuation(PaymentTerminalService terminal, b0.c_2 continuation) {
        super(continuation);
        this.terminal = terminal;
    }

    @Override
    public final Object k(Object result) throws TerminalException {
        this.result = result;
        // Stores the resumed value and sets the sign bit of suspendFlags, then calls exchange
        // again with this object and null or zero for the other arguments.
        suspendFlags |= Integer.MIN_VALUE;
        return terminal.exchange(null, null, 0L, null, this);
    }
}
