/*
 * Runs one payment-terminal operation chosen by a numeric case, reading its inputs by position
 * from a JSON array of strings, with missing entries read as empty. Every path ends in
 * `payment.checkTerminal` with a terminal action, or returns early with a `buildResponse` message
 * when a local check fails, so bad requests never reach the terminal. The refund paths first read
 * invoices and card payments from the local database and subtract earlier refunds to find what can
 * still be refunded.
 */
package app.sync

import android.database.Cursor
import app.sync.TerminalReplies as TerminalProtocol
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

class PaymentSuspendAction(
    private val handler: ChannelBridge,
    private val args: JSONArray,
    private val caseIndex: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Any index other than the four constants, including negative ones, falls through to the plain
     * terminal check.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (caseIndex) {
            CHECK -> checkCardTerminal()
            SEND_AMOUNT -> sendAmount()
            REFUND_SALE -> refundInvoiceSale()
            REFUND_CHARGE -> refundCardCharge()
            else -> checkTerminalOnly()
        }
    }

    private suspend fun checkCardTerminal(): String {
        val payment = handler.paymentTerminals
        val companyUuid = ChannelBridge.optStringOrEmpty(args, 0)
        // Unlike the other operations, this one passes the company UUID, not the second argument,
        // as the terminal key.
        return payment.checkTerminal(companyUuid, BluetoothPrintJob(payment, companyUuid)::registerAndFetch)
    }

    private suspend fun sendAmount(): String {
        val payment = handler.paymentTerminals
        val companyUuid = ChannelBridge.optStringOrEmpty(args, 0)
        val uuid = ChannelBridge.optStringOrEmpty(args, 1)
        // A total that does not parse stops here with "invalid-amount", before any terminal is
        // contacted.
        val total = PaymentTerminalService.formatTotal(ChannelBridge.optStringOrEmpty(args, 2))
            ?: return TerminalProtocol.buildResponse(message = "invalid-amount")
        return payment.checkTerminal(uuid, TerminalPurchase(payment, companyUuid, total))
    }

    /**
     * Refunds a card payment of a sale. The sale has to be stored on this device and
     * uploaded, and one of its card purchases has to cover the amount.
     */
    private suspend fun refundInvoiceSale(): String {
        val payment = handler.paymentTerminals
        val companyUuid = ChannelBridge.optStringOrEmpty(args, 0)
        val uuid = ChannelBridge.optStringOrEmpty(args, 1)
        val invoiceUuid = ChannelBridge.optStringOrEmpty(args, 2)
        val amount = ChannelBridge.optStringOrEmpty(args, 3)

        val database = payment.store as LocalDatabaseHelper
        val total = PaymentTerminalService.formatTotal(amount)
            ?: return TerminalProtocol.buildResponse(message = "invalid-amount")

        val invoice = database.queryString(
            "SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?",
            invoiceUuid,
            companyUuid
        )
        // A sale missing locally but listed in foreign_sales was made on another device, which
        // gets a more specific message than "sale-not-found".
        if (invoice == null && database.queryString(
                "SELECT uuid FROM foreign_sales WHERE uuid = ? AND company_uuid = ?",
                invoiceUuid,
                companyUuid
            ) != null
        ) {
            return TerminalProtocol.buildResponse(message = "sale-on-another-device")
        }
        if (invoice == null || JSONObject(invoice).optString("type") != "sale") {
            return TerminalProtocol.buildResponse(message = "sale-not-found")
        }
        // Only an uploaded sale (uploaded = 1) may be refunded; a missing row also fails this
        // test.
        if (database.queryLong("SELECT uploaded FROM invoices WHERE uuid = ?", invoiceUuid) != 1L) {
            return TerminalProtocol.buildResponse(message = "sale-not-sent")
        }

        // Card purchases of the sale: reference number and payment data.
        val purchases = ArrayList<Pair<String, String>>()
        // Ordering by rowid makes the purchase choice below follow the order the payments were
        // stored; purchases with an empty reference number are skipped.
        database.readableDatabase.rawQuery(
            "SELECT rrn, data FROM card_payments" +
                " WHERE invoice_uuid = ? AND company_uuid = ? AND kind = 'purchase'" +
                " AND rrn != '' ORDER BY rowid",
            arrayOf(invoiceUuid, companyUuid)
        ).use { cursor: Cursor ->
            while (cursor.moveToNext()) purchases.add(Pair(cursor.getString(0), cursor.getString(1)))
        }
        if (purchases.isEmpty()) return TerminalProtocol.buildResponse(message = "sale-no-card-payment")

        // Refund against the first purchase whose amount left after earlier refunds
        // covers the requested amount.
        var rrn: String? = null
        // The loop keeps only the first match. Example: purchases of 5000 and 8000 cents with 2000
        // already refunded from the first leave 3000 and 8000; a 4000 request skips the first and
        // uses the second's reference number.
        for ((purchaseRrn, data) in purchases) {
            val remaining = PaymentTerminalService.parseAmountCents(data) -
                payment.refundedTotal(companyUuid, purchaseRrn)
            if (rrn == null && remaining >= total.toLong()) rrn = purchaseRrn
        }
        if (rrn == null) return TerminalProtocol.buildResponse(message = "refund-too-much")
        // The reference number must be digits only before it is sent to the terminal.
        if (!TerminalProtocol.digitsPattern.matches(rrn)) {
            return TerminalProtocol.buildResponse(message = "rrn-invalid")
        }

        return payment.checkTerminal(
            uuid,
            RefundRequest(payment, companyUuid, total, rrn)
        )
    }

    /** Refunds what is left of a card charge that is not attached to an invoice. */
    private suspend fun refundCardCharge(): String {
        val payment = handler.paymentTerminals
        val companyUuid = ChannelBridge.optStringOrEmpty(args, 0)
        val uuid = ChannelBridge.optStringOrEmpty(args, 1)
        val chargeUuid = ChannelBridge.optStringOrEmpty(args, 2)

        val database = payment.store as LocalDatabaseHelper
        val rrn: String
        val kind: String
        val data: String
        var invoiceUuid: String? = null
        // The vals are assigned inside `use`, which runs its block exactly once, so each one is
        // set on both the found and the missing-row branch.
        database.readableDatabase.rawQuery(
            "SELECT invoice_uuid, kind, rrn, data FROM card_payments" +
                " WHERE uuid = ? AND company_uuid = ?",
            arrayOf(chargeUuid, companyUuid)
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                // A missing row leaves all three values empty, which the next check reports as
                // "charge-not-found".
                rrn = ""
                kind = ""
                data = ""
            } else {
                invoiceUuid = if (cursor.isNull(0)) null else cursor.getString(0)
                kind = cursor.getString(1)
                // A null reference number becomes empty so that the check below rejects it.
                rrn = cursor.getString(2) ?: ""
                data = cursor.getString(3)
            }
        }

        // No such card purchase for this company.
        if (data.isEmpty() || kind != "purchase" || rrn.isEmpty()) {
            return TerminalProtocol.buildResponse(message = "charge-not-found")
        }
        // The charge belongs to an invoice.
        if (invoiceUuid != null) return TerminalProtocol.buildResponse(message = "charge-has-invoice")
        if (!TerminalProtocol.digitsPattern.matches(rrn)) {
            return TerminalProtocol.buildResponse(message = "rrn-invalid")
        }

        val remaining = PaymentTerminalService.parseAmountCents(data) -
            payment.refundedTotal(companyUuid, rrn)
        // Zero or negative means earlier refunds already cover the whole charge.
        if (remaining <= 0L) return TerminalProtocol.buildResponse(message = "charge-refunded")

        // The whole remainder is refunded, padded to twelve digits: 1250 cents becomes
        // "000000001250".
        val amount = remaining.toString().padStart(12, '0')

        return payment.checkTerminal(
            uuid,
            RefundRequest(payment, companyUuid, amount, rrn)
        )
    }

    private suspend fun checkTerminalOnly(): String {
        val payment = handler.paymentTerminals
        val companyUuid = ChannelBridge.optStringOrEmpty(args, 0)
        val uuid = ChannelBridge.optStringOrEmpty(args, 1)
        // Same as the CHECK case but with `resultFor` as the action and the second argument as the
        // terminal key.
        return payment.checkTerminal(uuid, BluetoothPrintJob(payment, companyUuid)::resultFor)
    }

    /**
     * Values of caseIndex that select the operation in invoke.
     */
    private companion object {
        const val CHECK = 0
        const val SEND_AMOUNT = 1
        const val REFUND_SALE = 2
        const val REFUND_CHARGE = 3
    }
}
