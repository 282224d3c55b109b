/*
 * Dispatches a named channel from the page to the application's services and to the printer and
 * terminal bridges, and returns whatever that service returns. handleChannel reads positional args
 * from a JSONArray. Channels that change local data wrap their result in refreshed, which starts a
 * background upload on the application scope and hands the result back unchanged. Work needing the
 * main thread, such as starting activities, printing labels and installing updates, switches to
 * Dispatchers.Main through Java coroutine bodies that asBlock casts to suspend blocks. Any unknown
 * channel throws IllegalArgumentException.
 */
package app.sync

import android.content.Intent
import android.net.Uri
import com.vallador.android.MainActivity
import com.vallador.android.ValladorApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The page's way into the app: each channel, named for what it does, calls one service method
 * with the request's args in the method's parameter order (args[0] is the company uuid for
 * company data). The channels and their args are listed in the README.
 */
class ChannelBridge(private val activity: MainActivity) {
    /**
     * The activity's application is cast once at construction; an application of another type
     * makes the constructor throw.
     */
    @JvmField
    val application: ValladorApplication = activity.application as ValladorApplication

    /**
     * One printer bridge per ChannelBridge, sharing the activity with its permission bridge, so
     * Bluetooth permission prompts appear on this activity.
     */
    @JvmField
    internal val printer: PrinterBridge = PrinterBridge(activity, BluetoothPermissionBridge(activity))

    /**
     * Built over the application's database, so terminal records live alongside the rest of the
     * local data.
     */
    val paymentTerminals: PaymentTerminalService = PaymentTerminalService(application.database, application)

    /**
     * A missing string argument reads as an empty string, a missing object as null, and a missing
     * page number as 1. A short args array therefore never throws here; the service receives empty
     * values instead.
     */
    suspend fun handleChannel(channel: String, args: JSONArray): Any? {
        val app = application
        // This is just args[0] as text; channels without a company read text(0) for their own
        // first argument.
        val companyUuid = optStringOrEmpty(args, 0)
        fun text(i: Int) = optStringOrEmpty(args, i)
        fun json(i: Int): JSONObject? = args.optJSONObject(i)
        return when (channel) {
            // Session and account
            "signIn" -> app.api.signIn(text(0), text(1))
            "signUp" -> app.api.signUp(text(0), text(1), text(2), text(3))
            "signOut" -> app.api.signOut()
            "forgotPassword" -> app.api.forgotPassword(text(0))
            "readUser" -> app.api.readUser()
            "isSignedIn" -> app.api.isSignedIn
            "user" -> app.api.user
            "changePassword" -> app.companies.changePassword(text(0), text(1))
            "updateUser" -> app.companies.updateUser(json(0))
            "deleteAccount" -> app.companies.deleteAccount()
            "createSupportTicket" -> app.companies.createSupportTicket(json(0))
            "listSupportTickets" -> app.companies.listSupportTickets(args.optInt(0, 1))
            "readSupportTicket" -> app.companies.readSupportTicket(text(0))
            "deleteSupportTicket" -> app.companies.deleteSupportTicket(text(0))

            // Companies, settings and data sync
            "createCompany" -> app.companies.createCompany(json(0))
            "updateCompany" -> app.companies.updateCompany(companyUuid, json(1))
            "deleteCompany" -> app.companies.deleteCompany(companyUuid)
            "readCompanyZatca" -> app.companies.readCompanyZatca(companyUuid)
            "updateZatcaSettings" -> app.companies.updateZatcaSettings(companyUuid, json(1))
            "updateExchangeRate" -> app.companies.updateExchangeRate(companyUuid, text(1))
            "readCurrenciesAndTimeZones" -> app.companies.readCurrenciesAndTimeZones()
            "syncAll" -> app.sync.syncAll(CallbackFunction(0, activity))
            "syncCompany" -> app.sync.syncCompany(companyUuid, CallbackFunction(0, activity))
            "connectionMode" -> app.connectionMode
            "setConnectionMode" -> app.setConnectionMode(text(0))
            "damagedDatabaseError" -> app.database.getDamagedDatabaseError()
            "startFresh" -> app.database.startFresh(text(0))
            "hasPermission" -> app.database.hasPermission(companyUuid, permissionPairs(args.optJSONArray(1)))
            "pendingChanges" -> app.outbox.buildPendingChanges(companyUuid)
            "discardChange" -> refreshed(app.outbox.discardChange(text(0)))

            // Catalogue
            "saveItem" -> refreshed(app.outbox.saveItem(companyUuid, text(1), json(2)))
            "deleteItem" -> refreshed(app.outbox.deleteItem(companyUuid, text(1)))
            "saveCategory" -> refreshed(app.outbox.saveCategory(companyUuid, text(1), json(2)))
            "deleteCategory" -> refreshed(app.outbox.deleteCategory(companyUuid, text(1)))
            "saveUnit" -> refreshed(app.outbox.saveUnit(companyUuid, text(1), json(2)))
            "deleteUnit" -> refreshed(app.outbox.deleteUnit(companyUuid, text(1)))
            "saveOption" -> refreshed(app.outbox.saveOption(companyUuid, text(1), json(2)))
            "deleteOption" -> refreshed(app.outbox.deleteOption(companyUuid, text(1)))
            "saveOptionValue" -> refreshed(app.outbox.saveOptionValue(companyUuid, text(1), text(2), json(3)))
            "deleteOptionValue" -> refreshed(app.outbox.deleteOptionValue(companyUuid, text(1), text(2)))
            "saveModifier" -> refreshed(app.outbox.saveModifier(companyUuid, text(1), json(2)))
            "deleteModifier" -> refreshed(app.outbox.deleteModifier(companyUuid, text(1)))
            "saveNationality" -> refreshed(app.outbox.saveNationality(companyUuid, text(1), json(2)))
            "deleteNationality" -> refreshed(app.outbox.deleteNationality(companyUuid, text(1)))
            "itemsFromCompanies" -> app.outbox.fetchItemsFromCompanies(companyUuid)
            "companyItems" -> app.outbox.fetchCompanyItems(companyUuid, text(1), args.optInt(2, 1), text(3))
            "copyItems" -> app.outbox.copyItems(companyUuid, text(1), args.optJSONArray(2))
            "stockMovements" -> app.outbox.fetchStockMovements(companyUuid, json(1))

            // Customers
            "saveCustomer" -> refreshed(app.outbox.saveCustomer(companyUuid, text(1), json(2)))
            "deleteCustomer" -> refreshed(app.outbox.deleteCustomer(companyUuid, text(1)))
            "createCustomer" -> app.customers.createAndUploadCustomer(companyUuid, json(1))
            "customersFromCompanies" -> app.outbox.fetchCompanyCustomers(companyUuid)
            "companyCustomers" -> app.outbox.fetchCustomersFromCompany(companyUuid, text(1), args.optInt(2, 1), text(3))
            "copyCustomers" -> app.outbox.copyCustomers(companyUuid, text(1), args.optJSONArray(2))

            // Suppliers, purchases, expenses, employees and stock
            "saveSupplier" -> refreshed(app.suppliers.upsertSupplier(companyUuid, text(1), json(2)))
            "deleteSupplier" -> refreshed(app.suppliers.deleteSupplier(companyUuid, text(1)))
            "savePurchase" -> refreshed(app.purchases.savePurchase(companyUuid, text(1), json(2)))
            "confirmPurchase" -> refreshed(app.purchases.confirmPurchase(companyUuid, text(1)))
            "deletePurchase" -> refreshed(app.purchases.deletePurchase(companyUuid, text(1)))
            "addPurchasePayment" -> refreshed(app.purchases.addPayment(companyUuid, text(1), json(2)))
            "deletePurchasePayment" -> refreshed(app.purchases.deletePayment(companyUuid, text(1), text(2)))
            "addPurchaseReturn" -> refreshed(app.purchases.addPurchaseReturn(companyUuid, text(1), json(2)))
            "saveExpense" -> refreshed(app.expenses.saveExpense(companyUuid, text(1), json(2)))
            "deleteExpense" -> refreshed(app.expenses.deleteExpense(companyUuid, text(1)))
            "saveExpenseCategory" -> refreshed(app.expenses.saveExpenseCategory(companyUuid, text(1), json(2)))
            "deleteExpenseCategory" -> refreshed(app.expenses.deleteCategory(companyUuid, text(1)))
            "saveEmployee" -> refreshed(app.employees.validateAndSaveEmployee(companyUuid, text(1), json(2)))
            "deleteEmployee" -> refreshed(app.employees.deleteEmployee(companyUuid, text(1)))
            "currentEmployee" -> app.employees.getCurrentEmployee(companyUuid)
            "permissionSections" -> JSONObject(app.employees.loadPermissionMap() as Map<*, *>)
            "adjustStock" -> refreshed(app.stock.adjustStock(companyUuid, json(1)))
            "submitStockCount" -> refreshed(app.stock.submitStockCount(companyUuid, json(1)))

            // Sales and invoices
            "postInvoice" -> app.invoices.postInvoice(companyUuid, json(1), text(2))
            "uploadInvoice" -> app.invoices.uploadInvoice(companyUuid, text(1))
            "removeUnsentInvoice" -> app.invoices.removeUnsentInvoice(companyUuid, text(1))
            "storeZatcaIntegration" -> refreshed(app.zatca.storeIntegration(companyUuid, json(1), text(2)))
            "resendZatcaInvoice" -> refreshed(app.zatca.resendInvoice(companyUuid, text(1), json(2), text(3)))
            "invoices" -> app.outbox.fetchInvoices(companyUuid, json(1))
            "invoiceCreators" -> app.outbox.fetchInvoicesOnline(args.optInt(0, 1), text(1), text(2))
            "invoiceDetail" -> app.outbox.fetchInvoiceDetail(companyUuid, text(1))
            "sales" -> app.outbox.fetchSales(companyUuid, json(1))
            "sale" -> app.outbox.fetchSale(companyUuid, text(1))
            "cardPayments" -> app.outbox.fetchCardPayments(companyUuid, json(1))

            // Printers
            "listPrinters" -> printer.listAllPrinters()
            "listBluetoothPrinters" -> printer.listBluetoothPrinters()
            "printHtml" -> printer.printHtml(json(0))
            "printLabels" -> withContext(Dispatchers.Main, asBlock(PrintTask(this, args, null, 0)))
            "savePrinter" -> {
                // The printer JSON is saved inside one database transaction, then echoed back. A
                // missing args[1] reaches both as null, and JSONObject.put with null leaves the
                // printer key out of the response.
                app.database.runInTransaction(PostingTask(app.database, json(1), this, args, 0))
                ApiResponses.success(JSONObject().put("printer", json(1)))
            }
            "printers" -> ApiResponses.success(JSONObject().put("printers", JSONArray(
                app.database.queryStrings("SELECT data FROM printers WHERE company_uuid = ? ORDER BY rowid", companyUuid).map { JSONObject(it) })))

            // Card terminal
            "registerTerminal" -> terminal(args, 0)
            "chargeCard" -> terminal(args, 1)
            "refundSale" -> terminal(args, 2)
            "refundCardCharge" -> refreshed(terminal(args, 3))
            "readTerminalResult" -> terminal(args, 4)
            "listTerminals" -> paymentTerminals.listTerminals()
            "saveTerminal" -> paymentTerminals.saveTerminal(json(0))
            "deleteTerminal" -> paymentTerminals.deleteTerminal(text(0))
            "terminalCables" -> paymentTerminals.fingerprintTerminals()

            // App update and other apps
            "pendingUpdate" -> app.updates.latestVersion
            "downloadUpdate" -> {
                // Launched on the application scope and answered with null at once, so the page
                // gets no download result and the download outlives this call.
                app.scope.launch(Dispatchers.IO, block = asBlock(RefreshCoroutine(this, null, 16)))
                null
            }
            "installUpdate" -> {
                // Unlike downloadUpdate, this waits for the main-thread body to finish before
                // answering null.
                withContext(Dispatchers.Main, asBlock<Unit>(RefreshCoroutine(this, null, 11)))
                null
            }
            "openWhatsApp" -> openWhatsApp()
            "openReceipt" -> openReceipt(text(0), text(1))
            "openDocument" -> openDocument(text(0), text(1), text(2), text(3), text(4))
            else -> throw IllegalArgumentException("Unknown channel: $channel")
        }
    }

    /** Opens WhatsApp. */
    suspend fun openWhatsApp(): Any? {
        // A bare wa.me link carries no phone number, so WhatsApp opens without a chat chosen.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/")), 0)
        return ApiResponses.success(JSONObject())
    }

    /** Opens a WhatsApp chat with the phone number, the receipt's text filled in. */
    suspend fun openReceipt(phoneNumber: String, text: String): Any? {
        // Every non-digit is dropped, including the plus sign, spaces, brackets and dashes: "+1
        // (555) 010-2" becomes "15550102".
        val digits = phoneNumber.filter { it.isDigit() }
        // Uri.encode escapes the whole receipt text, including '&' and '=', so it stays a single
        // text value.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=" + Uri.encode(text))), 1)
        return ApiResponses.success(JSONObject())
    }

    /** Opens an e-mail draft carrying a document's text. */
    suspend fun openDocument(address: String, subject: String, body: String, cc: String, bcc: String): Any? {
        // Empty fields are left out. URLEncoder turns spaces into '+', which mail apps may show
        // literally, so each '+' becomes %20. A literal plus was already encoded as %2B and is
        // untouched: "a b+c" becomes "a%20b%2Bc".
        val query = listOf("subject" to subject, "body" to body, "cc" to cc, "bcc" to bcc)
            .filter { it.second.isNotEmpty() }
            .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8").replace("+", "%20") }
        // Uri.encode with '@' allowed keeps the address readable. When every field is empty, the
        // URI ends in a bare '?'.
        start(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address, "@") + "?" + query)), 2)
        return ApiResponses.success(JSONObject())
    }

    /**
     * kind selects the StartActivityContinuation body; openWhatsApp, openReceipt and openDocument
     * pass 0, 1 and 2.
     */
    private suspend fun start(intent: Intent, kind: Int) {
        // Started from the application, so it needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The activity is started on the main thread, and the caller suspends until that body
        // returns.
        withContext(Dispatchers.Main, asBlock<Unit>(StartActivityContinuation(this, intent, null, kind)))
    }

    /** Runs a terminal operation; its answer, JSON text, goes to the page as the object it is. */
    private suspend fun terminal(args: JSONArray, kind: Int): Any? =
        JSONObject(coroutineScope { PaymentSuspendAction(this@ChannelBridge, args, kind)(this) } as String)

    /** Uploads the change just queued, without waiting for it. */
    private fun refreshed(result: Any?): Any? {
        // The upload is only launched, so the caller gets result back at once whether or not the
        // upload later succeeds.
        application.scope.launch(Dispatchers.IO, block = asBlock(RefreshCoroutine(this, null, 0)))
        return result
    }

    /**
     * Each element should be a two-string array. A null list gives an empty list, and a non-array
     * element gives two empty strings: [["sales","read"], 5] becomes (sales, read) and ("", "").
     */
    private fun permissionPairs(pairs: JSONArray?): List<Pair<String, String>> =
        (0 until (pairs?.length() ?: 0)).map { i ->
            val pair = pairs!!.optJSONArray(i)
            Pair(pair?.optString(0).orEmpty(), pair?.optString(1).orEmpty())
        }

    companion object {
        /**
         * JvmStatic makes this callable from Java as a plain static method on ChannelBridge.
         */
        @JvmStatic
        fun optStringOrEmpty(args: JSONArray, i: Int): String = args.optString(i, "")

        /** A Java coroutine body, as the suspend block it is. */
        @Suppress("UNCHECKED_CAST")
        private fun <T> asBlock(body: Any): suspend CoroutineScope.() -> T = body as suspend CoroutineScope.() -> T
    }
}
