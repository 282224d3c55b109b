// Stands in for a USB receipt printer (USB printer class 7, one bulk OUT endpoint) attached to the device. attach()
// builds the UsbDevice with its configuration, interface and endpoint and hands it to Robolectric's UsbManager;
// this class is also the Robolectric shadow of UsbDeviceConnection (extending Robolectric's own), so that what the
// app sends on a printer's bulk OUT endpoint reaches the printer, which keeps it per device as the job's bytes.
package app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter extends ShadowUsbDeviceConnection {
    /** What each attached printer received on its bulk OUT endpoint, by device name. */
    private static final Map<String, ByteArrayOutputStream> received = new ConcurrentHashMap<>();

    @RealObject private UsbDeviceConnection real;

    /** Attaches a printer with these ids; the app holds permission for it when granted is true. */
    public static UsbDevice attach(Context context, String deviceName, int vendorId, int productId, String product, boolean granted) {
        UsbEndpoint out = new UsbEndpoint(0x01 /* OUT, endpoint 1 */, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82 /* IN, endpoint 2 */, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "Default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        // The serial number is read through a reader the system hands the device; this printer's answers "STANDIN1".
        Class<?> readerType = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        Object serialReader = java.lang.reflect.Proxy.newProxyInstance(readerType.getClassLoader(), new Class<?>[]{readerType},
                (proxy, method, args) -> method.getName().equals("getSerial") ? "STANDIN1" : null);
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, deviceName), ClassParameter.from(int.class, vendorId),
                ClassParameter.from(int.class, productId), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "Stand-in"), ClassParameter.from(String.class, product),
                ClassParameter.from(String.class, "1.00"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(readerType, serialReader),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        received.put(deviceName, new ByteArrayOutputStream());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** The bytes the printer with this device name received so far. */
    public static byte[] received(String deviceName) {
        ByteArrayOutputStream data = received.get(deviceName);
        synchronized (data) {
            return data.toByteArray();
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        ByteArrayOutputStream sink = device == null ? null : received.get(device.getDeviceName());
        if (sink == null || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (offset < 0 || length < 0 || offset + length > buffer.length) return -1;
        int taken = Math.min(length, endpoint.getMaxPacketSize() * 64); // the printer takes up to 4 KiB a transfer
        synchronized (sink) {
            sink.write(buffer, offset, taken);
        }
        return taken;
    }
}
