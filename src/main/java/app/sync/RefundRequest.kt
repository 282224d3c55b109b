/*
 * Packages a refund as a suspend function of a request body and a USB device, for use as a
 * callback. Each call looks up the refund request code and resolves the reference number. It then
 * hands the amount and reference as the payload, with the fixed timeout-like argument 210000, to
 * the service's runCharge.
 */
package app.sync

import android.hardware.usb.UsbDevice
import java.io.Serializable
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RefundRequest(
    private val service: PaymentTerminalService,
    private val companyUuid: String,
    private val amount: String,
    private val referenceSource: Serializable,
    private val kind: Int
) : suspend (JSONObject?, UsbDevice?) -> Any? {

    /** Carries the original reference number itself (kind 1). */
    constructor(service: PaymentTerminalService, companyUuid: String, amount: String, reference: String) :
        this(service, companyUuid, amount, reference, 1)

    override suspend fun invoke(body: JSONObject?, device: UsbDevice?): Any? {
        val code = TerminalProtocol.requestCodes.getValue("refund") as String
        // Kind 0 reads the current value of a shared reference, kind 1 carries the value itself.
        val reference = when (kind) {
            // This is read when invoke runs rather than at construction, so any value set on the
            // shared reference after this object was built is used.
            0 -> (referenceSource as Ref.ObjectRef<*>).element as String?
            else -> referenceSource as String?
        }
        val payload = listOf(amount, reference)
        return service.runCharge(companyUuid, body, device, code, payload, 210_000L, false)
    }
}
