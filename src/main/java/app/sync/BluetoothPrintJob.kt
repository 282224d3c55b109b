/*
 * The companion sends raw bytes to a paired Bluetooth printer. It checks the adapter and the
 * permission, connects over RFCOMM, writes with a timeout, waits a size-based time and then closes
 * the socket. The instance side works with a payment terminal service for one terminal id. It
 * registers a terminal and returns it with the registration result. It also polls the terminal
 * with a single byte and returns either the last saved result from the request body or a newly
 * recorded one.
 */
package app.sync

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.os.Build
import app.printer.PrinterDriver
import app.printer.PrinterException
import app.printer.PrinterIo
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.IOException

class BluetoothPrintJob(private val service: PaymentTerminalService, private val terminalId: String?) {
    /** Printing over Bluetooth needs no terminal, so it sits on the class, not on an instance. */
    companion object {
    suspend fun printBytes(target: PrinterDriver, address: String, data: ByteArray) {
        val adapter = (target.activity.getSystemService(Context.BLUETOOTH_SERVICE)
            as BluetoothManager).adapter
        // A null adapter means the device has no Bluetooth, and it is reported the same way as
        // Bluetooth being off. Each error carries an English and an Arabic message.
        if (adapter == null || !adapter.isEnabled) {
            throw PrinterException("Bluetooth is turned off.", "البلوتوث مغلق.")
        }
        // The BLUETOOTH_CONNECT runtime permission exists only from Android 12 (S), so older
        // releases skip this check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            target.activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw PrinterException(
                "Access to Bluetooth was not allowed.",
                "لم يُسمح بالوصول إلى البلوتوث."
            )
        }
        val device = adapter.getRemoteDevice(address)
        var socket = device.createRfcommSocketToServiceRecord(PrinterIo.serialPortUuid)
        // A secure socket is tried first. If it fails, it is closed and an insecure one is tried,
        // and a second failure ends in a PrinterException.
        try {
            socket.connect()
        } catch (primary: IOException) {
            socket.close()
            socket = device.createInsecureRfcommSocketToServiceRecord(PrinterIo.serialPortUuid)
            try {
                socket.connect()
            } catch (fallback: IOException) {
                socket.close()
                throw PrinterException(
                    "The Bluetooth printer is off, out of range, or not paired.",
                    "طابعة البلوتوث مغلقة أو خارج النطاق أو غير مقترنة."
                )
            }
        }
        try {
            // The write and flush together are bounded at 60 seconds.
            PrinterIo.runWithTimeout(socket, 60_000L) {
                socket.outputStream.write(data)
                socket.outputStream.flush()
            }
            // The wait is one millisecond per 8 bytes, clamped to 0.5–10 s. For example, 2,000
            // bytes gives 250, raised to 500 ms, 40,000 bytes gives 5,000 ms, and 200,000 bytes is
            // capped at 10,000 ms.
            val estimatedPrintMillis =
                (data.size / 8).coerceIn(500, 10_000).toLong()
            delay(estimatedPrintMillis)
        } finally {
            socket.close()
        }
    }

    /** The driver's way to print over Bluetooth: runs [printBytes]. */
    suspend operator fun invoke(target: PrinterDriver, address: String, data: ByteArray) = printBytes(target, address, data)
    }

    /** Registers the terminal on the given USB device with an empty terminal id. */
    suspend fun registerAndFetch(body: JSONObject, device: UsbDevice): JSONObject {
        body.put("terminal_id", "")
        val registered = service.registerTerminal(body, device)
        // A failed registration is passed back unchanged.
        if (!registered.optBoolean("success")) return registered
        // The terminal is looked up by this instance's terminalId, not by anything in the body.
        return ApiResponses.success(
            org.json.JSONObject()
                .put("result", registered.getJSONObject("data").getJSONObject("result"))
                .put("payment_terminal", service.findTerminal(terminalId))
        )
    }

    suspend fun resultFor(body: JSONObject, device: UsbDevice): JSONObject {
        // Byte 5 is sent with a 10-second limit, and no reply at all becomes a "not-answering"
        // response.
        val response = service.exchange(device, byteArrayOf(5), 10_000L, null)
            ?: return TerminalProtocol.buildResponse("not-answering")
        val result = service.parseResponse(response)
        if (result.optBoolean("busy")) return TerminalProtocol.buildResponse("still-busy")
        // When status is set, the body's saved last_result is returned with stored true. A card
        // payment is added only if that result was approved and one could be built. Without a
        // saved result, JSON null is returned.
        if (result.optBoolean("status")) {
            val saved = body.optJSONObject("last_result")
            if (saved != null && saved.optBoolean("approved")) {
                val cardPayment = service.buildCardPayment(terminalId, body, saved)
                if (cardPayment != null) {
                    return ApiResponses.success(
                        org.json.JSONObject()
                            .put("result", saved)
                            .put("stored", true)
                            .put("card_payment", cardPayment)
                    )
                }
            }
            return ApiResponses.success(
                org.json.JSONObject()
                    .put("result", saved ?: org.json.JSONObject.NULL)
                    .put("stored", true)
            )
        }
        // Otherwise the fresh parsed result is recorded, and its data is returned with stored
        // false.
        val recorded = service.recordResult(terminalId, body, result)
        return ApiResponses.success(recorded.getJSONObject("data").put("stored", false))
    }

}
