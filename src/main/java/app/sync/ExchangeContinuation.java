/*
 * Carries the local state of PaymentTerminalService.exchange across a suspension. The fields hold
 * the device, manager, session, deadline and buffer while exchange is suspended. When the
 * coroutine resumes, invokeSuspend stores the result and calls exchange again with this object, so
 * exchange picks up its state from here.
 */
package app.sync;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state for PaymentTerminalService.exchange. */
public final class ExchangeContinuation extends ContinuationImpl {
    public UsbDevice device;
    public UsbManager usbManager;
    public PaymentRequest session;
    public long deadline;
    public byte[] buffer;
    public int suspendFlags;
    public Object result;
    public final PaymentTerminalService terminal;

    public ExchangeContinuation(PaymentTerminalService terminal, Continuation continuation) {
        super(continuation);
        this.terminal = terminal;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
        this.result = result;
        // Setting the top bit marks this call as a resumption, and not a fresh call, for exchange.
        suspendFlags |= Integer.MIN_VALUE;
        return terminal.exchange(null, null, 0L, null, this);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Throws the given throwable unchanged, checked ones included, without wrapping or declaring
     * it.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
