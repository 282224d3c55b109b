package app.sync

import android.hardware.usb.UsbDevice
import org.json.JSONObject

/** The purchase handed to checkTerminal: charges total (12-digit cents) on the terminal. */
class TerminalPurchase(
    private val terminals: PaymentTerminalService,
    private val companyUuid: String,
    private val total: String
) : suspend (JSONObject?, UsbDevice?) -> Any? {

    override suspend fun invoke(body: JSONObject?, device: UsbDevice?): Any? {
        val code = TerminalProtocol.requestCodes.getValue("purchase")
        return terminals.runCharge(companyUuid, body, device, code, listOf(total), 210_000L, true)
    }
}
