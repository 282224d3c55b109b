package app.sync

import android.content.Context
import android.database.SQLException
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.vallador.android.ValladorApplication
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The card payment terminals of this device: the stored terminals (`payment_terminals`), the USB
 * serial link to them (TerminalRequestTask) and their protocol. The vocabulary (request codes,
 * field numbers, response codes, messages) is in TerminalProtocol; the byte framing is written
 * down once, in the companion below.
 */
class PaymentTerminalService(database: LocalDatabaseHelper, application: ValladorApplication) {
    /** The LocalDatabaseHelper. */
    @JvmField val store: Any = database

    /** The ValladorApplication, on which the USB permission receiver is registered. */
    @JvmField val application: Any = application

    private val database = database
    private val context: Context = application
    private val locks = HashMap<String, Mutex>()

    /**
     * Runs action on the stored terminal uuid and its USB device, one request per terminal at a
     * time, and answers with the reply as JSON text. A TerminalException becomes the message of its
     * code.
     */
    suspend fun checkTerminal(uuid: String, action: suspend (JSONObject, UsbDevice) -> Any?): String {
        val terminal = findTerminal(uuid) ?: return TerminalProtocol.buildResponse("not-found").toString()
        val manager = usbManager()
        val device = findDevice(manager, terminal.optString("port"))
            ?: return TerminalProtocol.buildResponse("not-connected").toString()
        val lock = synchronized(locks) { locks.getOrPut(uuid) { Mutex() } }
        if (!lock.tryLock()) return TerminalProtocol.buildResponse("busy").toString()
        val answer = try {
            if (ensurePermission(manager, device)) action(terminal, device)
            else TerminalProtocol.buildResponse("not-allowed")
        } catch (e: TerminalException) {
            TerminalProtocol.buildResponse(e.reason)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "The payment terminal request failed", e)
            TerminalProtocol.buildResponse("device-error")
        } finally {
            lock.unlock()
        }
        return answer.toString()
    }

    /** Asks the user for USB access to the terminal when it is not granted yet. */
    suspend fun ensurePermission(manager: UsbManager, device: UsbDevice): Boolean {
        if (manager.hasPermission(device)) return true
        return withTimeoutOrNull(60_000L) {
            UsbPermissionRequest(this@PaymentTerminalService, manager, device, 0).invoke(this)
        } == true
    }

    /**
     * Sends request (a frame, the single byte ENQ, or nothing to only listen) and waits up to
     * timeoutMs for a frame that matches; null when none came.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun exchange(device: UsbDevice, request: ByteArray, timeoutMs: Long, match: PaymentRequest?): List<*>? =
        withContext(
            Dispatchers.IO,
            TerminalRequestTask(this, device, usbManager(), request, timeoutMs, match, null)
                as suspend CoroutineScope.() -> List<*>?
        )

    /**
     * Sends a money request (code with its fields, the amount in 12-digit cents first) and turns
     * the terminal's answer into the reply. With askFirst the terminal's last answer is read before
     * anything is sent, so a request still on its screen, or an answer this device never read, is
     * reported instead of sending a new request.
     */
    suspend fun runCharge(
        companyUuid: String,
        body: JSONObject?,
        device: UsbDevice?,
        code: String,
        fields: List<String?>,
        timeoutMs: Long,
        askFirst: Boolean
    ): JSONObject {
        val terminal = body ?: return TerminalProtocol.buildResponse("not-found")
        val usb = device ?: return TerminalProtocol.buildResponse("not-connected")
        if (askFirst) {
            val last = exchange(usb, byteArrayOf(ENQ), ENQ_TIMEOUT, null)
                ?: return TerminalProtocol.buildResponse("not-answering")
            val result = parseResponse(last)
            if (result.optBoolean("busy")) return TerminalProtocol.buildResponse("still-on-screen")
            if (!result.optBoolean("status")) return previousAnswer(companyUuid, terminal, result)
        }
        val request = PaymentRequest(code, newEcrReference(), fields.firstOrNull())
        val frame = encodeFrame(listOf(code) + fields.map { it.orEmpty() } + request.ecrReference)
        // Without an answer in time, the terminal is asked for its last answer, which tells a late
        // answer from a request that never reached it.
        val answer = exchange(usb, frame, timeoutMs, request)
            ?: exchange(usb, byteArrayOf(ENQ), ENQ_TIMEOUT, null)
            ?: return TerminalProtocol.buildResponse("no-answer")
        val result = parseResponse(answer)
        if (result.optBoolean("busy")) return TerminalProtocol.buildResponse("no-answer")
        if (result.optBoolean("status")) return TerminalProtocol.buildResponse("not-charged")
        if (result.optString("ecr_reference") != request.ecrReference) {
            return previousAnswer(companyUuid, terminal, result)
        }
        return recordResult(companyUuid, terminal, result)
    }

    /** An answer to an earlier request than the one just made. */
    private fun previousAnswer(companyUuid: String, terminal: JSONObject, result: JSONObject): JSONObject {
        val saved = terminal.optJSONObject("last_result")
        val reference = result.optString("ecr_reference")
        if (reference.isNotEmpty() && saved != null && saved.optString("ecr_reference") == reference ||
            result.optBoolean("approved") && findCardPayment(result) != null
        ) {
            return TerminalProtocol.buildResponse("previous-recorded")
        }
        val recorded = recordResult(companyUuid, terminal, result)
        if (!result.optBoolean("approved")) return TerminalProtocol.buildResponse("previous-ended")
        return TerminalProtocol.buildResponseWithData(
            "previous-charged", result.optString("rrn"), recorded.getJSONObject("data"))
    }

    /** Sends register (A0); on success stores the terminal id it answers with. */
    suspend fun registerTerminal(body: JSONObject, device: UsbDevice): JSONObject {
        val code = TerminalProtocol.requestCodes.getValue("register")
        val answer = exchange(device, encodeFrame(listOf(code, newEcrReference())), REGISTER_TIMEOUT,
            PaymentRequest(code, null, null))
            ?: return TerminalProtocol.buildResponse("not-answering")
        val result = parseResponse(answer)
        if (!result.optBoolean("approved")) {
            return TerminalProtocol.buildResponseWithData("not-registered", "", JSONObject().put("result", result))
        }
        body.put("terminal_id", result.optString("terminal_id"))
        try {
            database.runInTransaction(OutboxSyncTask(this, body, 4))
        } catch (e: SQLException) {
            return TerminalProtocol.buildResponse("not-saved")
        }
        return ApiResponses.success(JSONObject().put("result", result))
    }

    /** The stored terminal with this uuid, or null. */
    fun findTerminal(uuid: String?): JSONObject? {
        if (uuid == null || !TerminalProtocol.uuidPattern.matches(uuid)) return null
        return database.queryString("SELECT data FROM payment_terminals WHERE uuid = ?", uuid)?.let { JSONObject(it) }
    }

    /** Every stored terminal, each with whether its cable is attached now. */
    fun listTerminals(): JSONObject {
        val manager = usbManager()
        val terminals = JSONArray()
        for (data in database.queryStrings("SELECT data FROM payment_terminals ORDER BY rowid")) {
            val terminal = JSONObject(data)
            terminals.put(terminal.put("connected", findDevice(manager, terminal.optString("port")) != null))
        }
        return ApiResponses.success(JSONObject().put("payment_terminals", terminals))
    }

    /** Creates or renames a terminal: `{uuid?, name, port}`, port being a cable from fingerprintTerminals. */
    fun saveTerminal(data: JSONObject?): JSONObject {
        val name = data?.optString("name").orEmpty().trim()
        if (name.isEmpty()) return TerminalProtocol.buildResponse("name-required")
        if (name.length > 255) return TerminalProtocol.buildResponse("name-too-long")
        val port = data?.optString("port").orEmpty()
        if (!TerminalProtocol.usbIdPattern.matches(port)) return TerminalProtocol.buildResponse("port-invalid")
        val uuid = data?.optString("uuid").orEmpty().takeIf { TerminalProtocol.uuidPattern.matches(it) }
            ?: UUID.randomUUID().toString()
        val terminal = (findTerminal(uuid) ?: JSONObject().put("uuid", uuid)).put("name", name).put("port", port)
        try {
            database.runInTransaction(OutboxSyncTask(this, terminal, 4))
        } catch (e: SQLException) {
            return TerminalProtocol.buildResponse("not-saved")
        }
        return ApiResponses.success(JSONObject().put("payment_terminal", terminal))
    }

    fun deleteTerminal(uuid: String): JSONObject {
        try {
            if (database.executeUpdate("DELETE FROM payment_terminals WHERE uuid = ?", uuid) == 0) {
                return TerminalProtocol.buildResponse("not-found")
            }
        } catch (e: SQLException) {
            return TerminalProtocol.buildResponse("not-deleted")
        }
        return ApiResponses.success(JSONObject())
    }

    /** The USB serial cables attached now, to choose a terminal's port from: `[{port, name}]`. */
    suspend fun fingerprintTerminals(): JSONArray {
        val cables = JSONArray()
        for (device in usbManager().deviceList.values) {
            if (findInterfaces(device) == null) continue
            cables.put(JSONObject().put("port", portOf(device)).put("name", device.productName ?: device.deviceName))
        }
        return cables
    }

    /** Cuts the first whole frame off buffer; see the framing in the companion. */
    fun splitFrame(buffer: ByteArray): Pair<List<String>?, ByteArray> {
        val start = buffer.indexOf(STX)
        // Bytes before a start byte belong to no frame.
        if (start < 0) return Pair(null, ByteArray(0))
        var end = start + 1
        while (end < buffer.size && buffer[end] != ETX) end++
        // The end byte or the check byte after it has not arrived yet.
        if (end + 1 >= buffer.size) return Pair(null, buffer.copyOfRange(start, buffer.size))
        val rest = buffer.copyOfRange(end + 2, buffer.size)
        val fields = String(buffer, start + 1, end - start - 1, Charsets.UTF_8).split(FS.toInt().toChar())
        if (lrc(buffer, start + 1, end + 1) != buffer[end + 1] || !TerminalProtocol.letterDigitPattern.matches(fields[0])) {
            Log.w(TAG, "Dropped a frame with a wrong check byte or type")
            return splitFrame(rest)
        }
        return Pair(fields, rest)
    }

    /**
     * The fields of an answer as JSON: type, kind, response_code, response_text, approved and the
     * names TerminalProtocol.fieldsByCode gives the numbered fields (the amount as a decimal). The
     * answers to ENQ that carry no result are `{busy: true}` and `{status: true}`.
     */
    fun parseResponse(frame: List<*>): JSONObject {
        val type = field(frame, 0)
        val result = JSONObject().put("type", type)
        if (type == BUSY) return result.put("busy", true)
        if (type == IDLE) return result.put("status", true)
        val responseCode = field(frame, 1)
        result.put("kind", TerminalProtocol.requestCodes.entries.firstOrNull { it.value == type }?.key)
            .put("response_code", responseCode)
            .put("response_text", field(frame, 2))
        val names = fieldNames(type)
        if (names == null) {
            result.put("terminal_id", field(frame, 3))
        } else {
            for ((number, name) in names) result.put(name, field(frame, number))
        }
        val cents = result.optString("amount").toLongOrNull()
        if (cents != null) result.put("amount", "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}")
        val accepted = if (names == null) TerminalProtocol.successResponseCodes else TerminalProtocol.approvedResponseCodes
        return result.put("approved", responseCode in accepted)
    }

    /**
     * Stores an approved result as a card payment of the company, not yet tied to an invoice.
     * Null when it is not approved or already stored.
     */
    fun buildCardPayment(companyUuid: String?, body: JSONObject, result: JSONObject): JSONObject? {
        if (!result.optBoolean("approved") || findCardPayment(result) != null) return null
        val clock = ApiResponses.currentTime()
        val paidAt = Instant.ofEpochMilli(clock.wallClock).toString()
        val payment = JSONObject(result.toString())
            .put("uuid", UUID.randomUUID().toString())
            .put("payment_terminal_id", body.optString("uuid"))
            .put("paid_at", paidAt)
            .put("date", localDate(companyUuid.orEmpty(), clock.wallClock))
            .put("created_at", paidAt)
            .put("updated_at", paidAt)
        database.execute(
            "INSERT INTO card_payments (uuid, company_uuid, kind, rrn, payment_terminal_id, data, clock_boot_id," +
                " clock_since_boot_milliseconds, clock_confirmed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            payment.getString("uuid"), companyUuid.orEmpty(), payment.optString("kind"), payment.optString("rrn"),
            payment.getString("payment_terminal_id"), payment.toString(), clock.bootId, clock.sinceBoot,
            if (clock.confirmed) 1 else 0)
        return payment
    }

    /** Saves result as the terminal's last_result and stores its card payment when approved. */
    fun recordResult(companyUuid: String?, body: JSONObject, result: JSONObject): JSONObject {
        body.put("last_result", result)
        database.runInTransaction(OutboxSyncTask(this, body, 4))
        val data = JSONObject().put("result", result)
        val cardPayment = buildCardPayment(companyUuid, body, result)
        if (cardPayment != null) data.put("card_payment", cardPayment)
        return ApiResponses.success(data)
    }

    /** What the company's refunds of the purchase with this rrn add up to, in cents. */
    fun refundedTotal(companyUuid: String, rrn: String): Long =
        database.queryStrings("SELECT data FROM card_payments WHERE company_uuid = ? AND kind = 'refund'", companyUuid)
            .sumOf { if (JSONObject(it).optString("original_rrn") == rrn) parseAmountCents(it) else 0L }

    private fun findCardPayment(result: JSONObject): String? =
        database.queryString("SELECT uuid FROM card_payments WHERE kind = ? AND rrn = ?",
            result.optString("kind"), result.optString("rrn"))

    private fun localDate(companyUuid: String, millis: Long): String {
        val zone = database.queryString("SELECT data FROM companies WHERE uuid = ?", companyUuid)
            ?.let { JSONObject(it).optString("time_zone") }.orEmpty()
        val zoneId = if (zone.isEmpty()) ZoneId.systemDefault() else ZoneId.of(zone)
        return TerminalProtocol.dateFormatter.format(Instant.ofEpochMilli(millis).atZone(zoneId))
    }

    private fun usbManager(): UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private fun findDevice(manager: UsbManager, port: String): UsbDevice? =
        manager.deviceList.values.firstOrNull { portOf(it) == port }

    companion object {
        private const val TAG = "Terminals"

        /*
         * The framing, the same both ways:
         *
         *     STX (0x02) | field 0 | FS (0x1C) | field 1 | FS | ... | field n | ETX (0x03) | LRC
         *
         * Fields are UTF-8 text and never hold a control byte. LRC is one byte: the XOR of every
         * byte after STX up to and including ETX. There is no ACK or NAK; a frame with a wrong LRC
         * or a field 0 that is not a letter and a digit is dropped.
         *
         * Field 0 is the message type. A request is [code, its fields..., ECR reference]:
         *   register  [A0, ecr]
         *   purchase  [A1, amount, ecr]
         *   refund    [A2, amount, original rrn, ecr]
         * amounts are 12-digit cents ("000000001250" = 12.50); the ECR reference is 12 digits.
         * An answer is [code, response code, response text, ...] where field number n holds what
         * TerminalProtocol.fieldsByCode names n for that code (ecr_reference, amount, rrn, ...);
         * fields it does not name are empty. The answer to A0 holds the terminal id at field 3;
         * response codes in successResponseCodes register, in approvedResponseCodes approve.
         *
         * The single unframed byte ENQ (0x05) asks for the last answer. The terminal answers with
         * BUSY [E1] while a request is on its screen, with the frame of its last answer when that
         * answer has not been sent yet, or else with IDLE [E0].
         */
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        const val ENQ: Byte = 0x05
        const val FS: Byte = 0x1C
        const val IDLE = "E0"
        const val BUSY = "E1"

        private const val ENQ_TIMEOUT = 10_000L
        private const val REGISTER_TIMEOUT = 60_000L

        /** A request frame of these fields. */
        @JvmStatic
        fun encodeFrame(fields: List<String>): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(STX.toInt())
            fields.forEachIndexed { index, field ->
                if (index > 0) out.write(FS.toInt())
                out.write(field.toByteArray(Charsets.UTF_8))
            }
            out.write(ETX.toInt())
            val bytes = out.toByteArray()
            return bytes + lrc(bytes, 1, bytes.size)
        }

        @JvmStatic
        fun splitFrame(service: PaymentTerminalService, buffer: ByteArray): Pair<List<String>?, ByteArray> =
            service.splitFrame(buffer)

        /**
         * Whether frame answers request: the same type, and when it carries request's ECR
         * reference, request's amount too. An answer with another reference is the answer to an earlier
         * request, which runCharge reports. A null request takes any frame.
         */
        @JvmStatic
        fun matchesFilter(frame: List<*>, request: PaymentRequest?): Boolean {
            if (request == null) return true
            if (field(frame, 0) != request.type) return false
            return request.ecrReference == null || namedField(frame, "ecr_reference") != request.ecrReference ||
                namedField(frame, "amount") == request.amount
        }

        /** The bulk IN and OUT pair of a USB serial device's CDC data interface, and its CDC control interface if any. */
        @JvmStatic
        fun findInterfaces(device: UsbDevice): TerminalInterfaces? {
            var control: UsbInterface? = null
            var data: UsbInterface? = null
            var input: UsbEndpoint? = null
            var output: UsbEndpoint? = null
            for (i in 0 until device.interfaceCount) {
                val candidate = device.getInterface(i)
                if (candidate.interfaceClass == UsbConstants.USB_CLASS_COMM) {
                    if (control == null) control = candidate
                    continue
                }
                // The terminal is driven over CDC: only a CDC data interface carries its bytes.
                if (data != null || candidate.interfaceClass != UsbConstants.USB_CLASS_CDC_DATA) continue
                var bulkIn: UsbEndpoint? = null
                var bulkOut: UsbEndpoint? = null
                for (e in 0 until candidate.endpointCount) {
                    val endpoint = candidate.getEndpoint(e)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) bulkIn = bulkIn ?: endpoint
                    else bulkOut = bulkOut ?: endpoint
                }
                if (bulkIn != null && bulkOut != null) {
                    data = candidate
                    input = bulkIn
                    output = bulkOut
                }
            }
            if (data == null || input == null || output == null) return null
            return TerminalInterfaces(control, data, input, output)
        }

        /** A typed amount ("12.5") as 12-digit cents ("000000001250"); null when it is not an amount. */
        @JvmStatic
        fun formatTotal(amount: String): String? {
            val match = TerminalProtocol.amountPattern.matchEntire(amount) ?: return null
            val cents = match.groupValues[1].toLong() * 100 + match.groupValues[2].padEnd(2, '0').toLong()
            return cents.toString().padStart(12, '0')
        }

        /** The amount of a card_payments data JSON, in cents. */
        @JvmStatic
        fun parseAmountCents(data: String): Long =
            formatTotal(JSONObject(data).optString("amount"))?.toLong() ?: 0L

        /** The port id of a USB device: "usb:<vendor id>:<product id>", lowercase hex. */
        @JvmStatic
        fun portOf(device: UsbDevice): String =
            "usb:" + Integer.toHexString(device.vendorId) + ":" + Integer.toHexString(device.productId)

        private fun newEcrReference(): String =
            (System.currentTimeMillis() % 1_000_000_000_000L).toString().padStart(12, '0')

        private fun lrc(bytes: ByteArray, from: Int, to: Int): Byte {
            var check = 0
            for (i in from until to) check = check xor bytes[i].toInt()
            return check.toByte()
        }

        private fun field(frame: List<*>, number: Int): String = frame.getOrNull(number)?.toString().orEmpty()

        @Suppress("UNCHECKED_CAST")
        private fun fieldNames(type: String): Map<Int, String>? =
            (TerminalProtocol.fieldsByCode as Map<String, Map<Int, String>>)[type]

        private fun namedField(frame: List<*>, name: String): String? {
            val number = fieldNames(field(frame, 0))?.entries?.firstOrNull { it.value == name }?.key ?: return null
            return field(frame, number)
        }
    }
}

/** The interfaces and endpoints a terminal is driven through (PaymentTerminalService.findInterfaces). */
class TerminalInterfaces(
    @JvmField val controlInterface: UsbInterface?,
    @JvmField val dataInterface: UsbInterface,
    @JvmField val inEndpoint: UsbEndpoint,
    @JvmField val outEndpoint: UsbEndpoint
)

/** TerminalProtocol as the terminal operations see it: a message code in, the reply as JSON text out. */
object TerminalReplies {
    fun buildResponse(message: String): String = TerminalProtocol.buildResponse(message).toString()

    val digitsPattern: Regex get() = TerminalProtocol.digitsPattern
}
