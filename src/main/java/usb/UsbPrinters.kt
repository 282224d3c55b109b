@file:JvmName("UsbPrinters")

package usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/** The device's printer interface (USB class 7) with its bulk OUT endpoint, or null when it has none. */
fun findPrinterInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    for (i in 0 until device.interfaceCount) {
        val usbInterface = device.getInterface(i)
        if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
        for (e in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(e)
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return Pair(usbInterface, endpoint)
            }
        }
    }
    return null
}

/** The id a USB printer is listed under: vendor and product id in lowercase hex, e.g. "1a86:7523". */
fun deviceId(device: UsbDevice): String = "%x:%x".format(device.vendorId, device.productId)
