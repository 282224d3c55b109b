/*
 * Stand-in for the USB link to the card terminal (CardTerminal): a Robolectric shadow of
 * UsbDeviceConnection, registered by the tests with @Config(shadows = ...). Robolectric's own
 * shadow treats every bulk transfer as OUT; this one hands OUT bytes to the terminal and reads the
 * terminal's answers on the IN endpoint. A read that finds nothing waits its timeout on
 * Robolectric's clock (SystemClock.sleep) and returns -1, as a real read that times out does.
 * Claims fail on the data interface while the terminal says another program holds it; line
 * coding and DTR go to the terminal. Connections to other devices behave as UsbPrinter's (which
 * it extends, so that a USB printer and the terminal can be plugged in at once) or Robolectric's.
 */
package app.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class CardTerminalConnection extends UsbPrinter {
    @RealObject private UsbDeviceConnection realConnection;
    private boolean open;

    private CardTerminal terminal() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : CardTerminal.PLUGGED.get(device.getDeviceName());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        CardTerminal terminal = terminal();
        if (terminal == null) return super.claimInterface(intf, force);
        if (intf.getId() == CardTerminal.DATA_INTERFACE && terminal.dataInterfaceTaken) return false;
        if (!open) {
            open = true;
            terminal.opened();
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return terminal() == null ? super.releaseInterface(intf) : true;
    }

    @Implementation
    protected void close() {
        CardTerminal terminal = terminal();
        if (terminal != null && open) {
            open = false;
            terminal.closed();
        }
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        CardTerminal terminal = terminal();
        if (terminal == null) return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        if (requestType == 0x21 && request == 0x20) terminal.setLineCoding(buffer);
        if (requestType == 0x21 && request == 0x22) terminal.setControlLines(value);
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        CardTerminal terminal = terminal();
        if (terminal == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (!CardTerminal.PLUGGED.containsValue(terminal)) return -1;
        if (endpoint.getAddress() == CardTerminal.OUT_ADDRESS) {
            terminal.receive(buffer, offset, length);
            return length;
        }
        if (endpoint.getAddress() != CardTerminal.IN_ADDRESS) return -1;
        int read = terminal.send(buffer, offset, length);
        if (read < 0) {
            // A read that times out: the time passes on Robolectric's clock, and a little in real
            // time so that other requests can come in meanwhile.
            SystemClock.sleep(timeout);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return read;
    }
}
