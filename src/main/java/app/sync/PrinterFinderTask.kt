/*
 * Lists printers from three sources as InstalledPrinter entries. Each entry is marked usable and
 * keyed by a transport prefix: "usb:", "bluetooth:" or "terminal:". USB devices qualify only when
 * a printer interface is found on them. Every bonded Bluetooth device is listed, and the Bluetooth
 * class only changes its label. The built-in printer appears only when its service resolves.
 */
package app.sync

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import app.printer.InstalledPrinter
import usb.deviceId
import usb.findPrinterInterface

class PrinterFinderTask(private val dataSource: PrinterBridge) {

    suspend fun usbPrinters(): List<InstalledPrinter> {
        val usbManager =
            dataSource.appContext.context.getSystemService(Context.USB_SERVICE) as UsbManager
        val results = ArrayList<InstalledPrinter>()
        Log.i("PrinterFinder", "USB devices attached: ${usbManager.deviceList.size}")
        for (device in usbManager.deviceList.values) {
            // Interface summaries are built for every attached device, only for the log, before
            // any filtering.
            val allInterfaces = ArrayList<String>()
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                allInterfaces.add("class ${usbInterface.interfaceClass} with ${usbInterface.endpointCount} endpoints")
            }
            Log.i(
                "PrinterFinder",
                "USB ${device.deviceName} vendor ${device.vendorId} product ${device.productId} " +
                    "${device.productName ?: ""}: ${allInterfaces.joinToString(", ")}"
            )
            // Devices without a printer interface are logged but left out.
            if (findPrinterInterface(device) != null) {
                results.add(
                    InstalledPrinter(
                        key = "usb:${deviceId(device)}",
                        name = device.productName ?: device.deviceName,
                        detail = listOfNotNull("USB", device.manufacturerName).joinToString(" "),
                        usable = true
                    )
                )
            }
        }
        return results
    }

    suspend fun bluetoothPrinters(): List<InstalledPrinter> {
        val context = dataSource.appContext.context
        val adapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bluetooth that is off or absent gives an empty list, while a missing permission below
        // throws IllegalStateException.
        if (adapter == null || !adapter.isEnabled) {
                return emptyList()
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
                error("Access to Bluetooth was not allowed.")
        }

        val results = ArrayList<InstalledPrinter>()
        Log.i("PrinterFinder", "Bluetooth bonded devices: ${adapter.bondedDevices.size}")
        // Non-printer bonded devices are included too. Only IMAGING devices get the "Bluetooth
        // printer" label.
        for (device in adapter.bondedDevices) {
            val detail =
                if (device.bluetoothClass?.majorDeviceClass ==
                    BluetoothClass.Device.Major.IMAGING
                ) {
                    "Bluetooth printer"
                } else {
                    "Bluetooth"
                }
            results.add(
                InstalledPrinter(
                    key = "bluetooth:${device.address}",
                    name = device.name ?: device.address,
                    detail = detail,
                    usable = true
                )
            )
        }
        return results
    }

    /**
     * The printer built into the device, reached through the recieptservice
     * PrinterService. Listed only when that service resolves on this device.
     */
    suspend fun builtInPrinters(): List<InstalledPrinter> {
        val appContext = dataSource.appContext
        val intent = Intent().setComponent(
            ComponentName(
                "recieptservice.com.recieptservice",
                "recieptservice.com.recieptservice.service.PrinterService"
            )
        )
        // A null resolution means the service is not installed, so nothing is listed.
        if (appContext.context.packageManager.resolveService(intent, 0) == null) {
            return emptyList()
        }
        return listOf(
            InstalledPrinter(
                key = "terminal:recieptservice.com.recieptservice",
                name = "Built-in printer",
                detail = "${Build.MANUFACTURER} ${Build.MODEL}",
                usable = true
            )
        )
    }
}
