package app.sync;

import android.hardware.usb.UsbDevice;

import java.util.Iterator;

import org.json.JSONArray;

/** Continuation state for PaymentTerminalService.fingerprintTerminals. */
public final class TerminalSyncContinuation extends b0.c_2 {
    public JSONArray pendingItems;
    public UsbDevice device;
    public x0.a_2 pendingRequest;
    public Iterator iterator;
    public String label;
    public int suspendFlags;
    public Object result;
    public final PaymentTerminalService terminal;

    public TerminalSyncContinuation(PaymentTerminalService terminal, b0.c_2 continuation) {
        super(continuation);
        this.terminal = terminal;
    }

    @Override
    public final Object k(Object result) {
        this.result = result;
        // Stores the resumed value and sets the sign bit of suspendFlags, then calls
        // fingerprintTerminals again with this object as its only argument.
        suspendFlags |= Integer.MIN_VALUE;
        return terminal.fingerprintTerminals(this);
    }
}
