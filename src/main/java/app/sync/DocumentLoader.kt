package app.sync

import android.hardware.usb.UsbDevice
import org.json.JSONObject

/** The purchase handed to checkTerminal: charges total (12-digit cents) on the terminal. */
class DocumentLoader(
    private val api: PaymentTerminalService,
    private val companyUuid: String,
    private val total: String
) : suspend (JSONObject?, UsbDevice?) -> Any? {

    override suspend fun invoke(body: JSONObject?, device: UsbDevice?): Any? {
        val cmd = TerminalProtocol.requestCodes.getValue("purchase")
        return api.runCharge(companyUuid, body, device, cmd, listOf(total), 210_000L, true)
    }
}
