/*
 * Carries the local state of PaymentTerminalService.fingerprintTerminals across suspensions. The
 * fields keep the pending items, the current device, the mutex, the iteration position and a
 * label. On resume, invokeSuspend stores the result, marks the call as a resumption and calls
 * fingerprintTerminals with this object, which continues from these fields.
 */
package app.sync;

import android.hardware.usb.UsbDevice;

import java.util.Iterator;

import org.json.JSONArray;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

/** Continuation state for PaymentTerminalService.fingerprintTerminals. */
public final class FingerprintTerminalsContinuation extends ContinuationImpl {
    public JSONArray pendingItems;
    public UsbDevice device;
    public Mutex pendingRequest;
    public Iterator iterator;
    public String label;
    public int suspendFlags;
    public Object result;
    public final PaymentTerminalService terminal;

    public FingerprintTerminalsContinuation(PaymentTerminalService terminal, Continuation continuation) {
        super(continuation);
        this.terminal = terminal;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit marks this call as a resumption for fingerprintTerminals.
        suspendFlags |= Integer.MIN_VALUE;
        return terminal.fingerprintTerminals(this);
    }
}
