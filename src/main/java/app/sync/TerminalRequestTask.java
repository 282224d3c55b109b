/*
 * Runs one request and response exchange with a USB payment terminal inside a coroutine.
 * invokeSuspend finds the terminal's interfaces, opens and claims them and sends two setup control
 * transfers. For a non-empty request it then drains stale input and writes the request. It then
 * reads in 100 ms slices until the timeout, splits the bytes into frames with
 * PaymentTerminalService.splitFrame and returns the first frame that matchesFilter accepts.
 * Failures are thrown as TerminalException with reasons not-connected, busy or cable-dropped, and
 * the interfaces and connection are released on every exit.
 */
package app.sync;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** Sends a request to a USB payment terminal and waits until the timeout for a frame that answers it; returns null if none arrives. */
public final class TerminalRequestTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PaymentTerminalService terminal;
    public final UsbDevice device;
    public final UsbManager usbManager;
    public final byte[] requestBytes;
    public final long timeoutMillis;
    public final PaymentRequest responseMatcher;

    public TerminalRequestTask(PaymentTerminalService terminal, UsbDevice device, UsbManager usbManager, byte[] requestBytes, long timeoutMillis, PaymentRequest responseMatcher, Continuation completion) {
        super(2, completion);
        this.terminal = terminal;
        this.device = device;
        this.usbManager = usbManager;
        this.requestBytes = requestBytes;
        this.timeoutMillis = timeoutMillis;
        this.responseMatcher = responseMatcher;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each invocation builds a fresh copy with the same inputs, bound to the given completion,
        // and runs it from the start.
        TerminalRequestTask task = (TerminalRequestTask) create((CoroutineScope) scope, (Continuation) completion);
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new TerminalRequestTask(terminal, device, usbManager, requestBytes, timeoutMillis, responseMatcher, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            byte[] request = this.requestBytes;
            ResultKt.throwOnFailure(result);
            PaymentTerminalService terminal = this.terminal;
            UsbDevice device = this.device;
            TerminalInterfaces interfaces = PaymentTerminalService.findInterfaces(device);
            // No matching interfaces, or a device that cannot be opened, both count as
            // not-connected.
            if (interfaces == null) {
                throw new TerminalException("not-connected");
            }
            UsbEndpoint in = interfaces.inEndpoint;
            UsbInterface data = interfaces.dataInterface;
            UsbInterface control = interfaces.controlInterface;
            UsbManager usbManager = this.usbManager;
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new TerminalException("not-connected");
            }
            try {
                // Claiming the control interface is best effort and its result is ignored; only
                // failing to claim the data interface stops the exchange, as busy.
                if (control != null) {
                    connection.claimInterface(control, true);
                }
                if (!connection.claimInterface(data, true)) {
                    throw new TerminalException("busy");
                }
                // The setup transfers go to the control interface when there is one, otherwise to
                // the data interface.
                int id = (control == null ? data : control).getId();
                // Both setup transfers run before any data is sent, each with a 2-second timeout,
                // and their results are not checked.
                connection.controlTransfer(33, 32, 0, id, new byte[]{0, -62, 1, 0, 0, 0, 8}, 7, 2000);
                connection.controlTransfer(33, 34, 3, id, null, 0, 2000);
                // The read buffer is at least 64 bytes, even if the endpoint reports a smaller
                // packet size.
                int maxPacketSize = Math.max(64, in.getMaxPacketSize());
                byte[] packet = new byte[maxPacketSize];
                // An empty request only listens. Otherwise, leftover input is read and thrown away
                // until a 100 ms read returns nothing, so an old reply cannot be taken for the
                // answer.
                if (request.length != 0) {
                    while (connection.bulkTransfer(in, packet, maxPacketSize, 100) > 0) {
                        Log.w("Terminals", "Discarded bytes the terminal sent before this request");
                    }
                    // A partial write within 2 seconds is treated as a lost connection.
                    if (connection.bulkTransfer(interfaces.outEndpoint, request, request.length, 2000) != request.length) {
                        throw new TerminalException("cable-dropped");
                    }
                }
                // Bytes of an unfinished frame are kept here between reads.
                byte[] pending = new byte[0];
                // elapsedRealtime does not jump when the wall clock changes, so the timeout always
                // covers the requested span.
                long deadline = SystemClock.elapsedRealtime() + this.timeoutMillis;
                while (SystemClock.elapsedRealtime() < deadline) {
                    int length = connection.bulkTransfer(in, packet, maxPacketSize, 100);
                    // An empty read counts as a dropped cable only if the device has left the
                    // manager's device list; otherwise reading continues until the deadline.
                    if (length <= 0) {
                        Map devices = usbManager.getDeviceList();
                        if (!devices.containsKey(device.getDeviceName())) {
                            throw new TerminalException("cable-dropped");
                        }
                        continue;
                    }
                    byte[] chunk = ArraysKt.copyOfRange(packet, 0, length);
                    int pendingLength = pending.length;
                    int chunkLength = chunk.length;
                    byte[] joined = Arrays.copyOf(pending, pendingLength + chunkLength);
                    System.arraycopy(chunk, 0, joined, pendingLength, chunkLength);
                    // splitFrame returns a pair of one complete frame, or null, and the bytes left
                    // after it.
                    Pair split = PaymentTerminalService.splitFrame(terminal, joined);
                    while (true) {
                        Object rest = split.getSecond();
                        Object frame = split.getFirst();
                        // No complete frame yet: the remainder becomes the new pending bytes and
                        // the next read is appended to it.
                        if (frame == null) {
                            pending = (byte[]) rest;
                            break;
                        }
                        if (PaymentTerminalService.matchesFilter((List) frame, responseMatcher)) {
                            return frame;
                        }
                        // A frame that does not answer the request is logged and skipped, and
                        // splitting continues on the remainder, so several frames in one read are
                        // all examined.
                        Log.w("Terminals", "Skipped a frame that does not answer this request: " + CollectionsKt.joinToString((Iterable) frame, ", ", "", "", -1, "...", null));
                        split = PaymentTerminalService.splitFrame(terminal, (byte[]) rest);
                    }
                }
                // Reaching the deadline without a matching frame returns null and throws nothing.
                return null;
            } finally {
                // The finally block also runs after a frame is returned or an exception is thrown,
                // so the interfaces and connection are always released.
                connection.releaseInterface(data);
                if (control != null) {
                    connection.releaseInterface(control);
                }
                connection.close();
            }
        } catch (Throwable thrown) {
            // Every failure, TerminalException included, is rethrown unchanged to the coroutine's
            // caller.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
