/*
 * Runs one job per instance, picked by kind when invoke is called: creating and uploading a
 * customer, recording deletions of employees, purchases and suppliers, fixing the wall-clock times
 * of unsent invoices and card payments, uploading or removing one invoice, replaying outbox
 * changes, refreshing expense categories, or sending one IPP request and returning the reply body.
 * Each constructor stores a service, handler or socket in target and the job's inputs in payload
 * and extra. invoke casts them back by kind, so every kind expects its own types in those fields.
 * Any throwable a job raises is rethrown as is, checked exceptions included.
 */
package app.sync;

import android.database.Cursor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.printer.IppClient;
import app.printer.IppException;
import app.supplier.SupplierHandler;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

// Runs one of several deferred jobs: kind selects the job, and target,
// payload and extra carry its inputs.
public final class SyncTask implements Function0 {

    /**
     * Kinds 0 to 8 select a job in invoke. Any other value runs the printer request, which reads
     * target as a Socket, payload as an IppClient and extra as the request bytes.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * General form: the caller must pair kind with target, payload and extra of the types that
     * kind's case casts them to, or invoke fails with a ClassCastException.
     */
    public SyncTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Always builds kind 4, invoice removal. The invoice goes into extra and the company uuid into
     * payload, which is the layout case 4 reads.
     */
    public SyncTask(InvoiceService service, JSONObject invoice, String companyUuid) {
        this.kind = 4;
        this.target = service;
        this.extra = invoice;
        this.payload = companyUuid;
    }

    @Override
    public final Object invoke() {
        // Every exception, checked or not, reaches the catch at the end and is passed on through
        // sneakyThrow.
        try {
            switch (kind) {
                // Creates a customer locally, then tries to upload it through the company's
                // terminal. Any answer that does not settle the upload leaves the local row in
                // place and reports it as kept.
                case 0: {
                    EmployeeService service = (EmployeeService) target;
                    ApiClient api = service.session;
                    String companyUuid = (String) payload;
                    JSONObject customerData = (JSONObject) extra;
                    LocalDatabaseHelper database = service.database;
                    JSONObject created = service.createCustomer(companyUuid, customerData);
                    // A failed local creation is returned as it is, and nothing is sent.
                    if (!created.optBoolean("success")) return created;

                    JSONObject customer = created.getJSONObject("data").getJSONObject("customer");
                    String terminal = database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", companyUuid);
                    // Without a terminal row for the company there is no upload path, so a failure
                    // answer is returned. The new customer stays in the local table.
                    if (terminal == null)
                        return ApiResponses.failure(ApiResponses.noTerminalError());

                    // The row is marked sent before the request goes out, so it is already flagged
                    // while the upload is in progress.
                    database.execute("UPDATE customers SET sent = 1 WHERE uuid = ?", customer.getString("uuid"));

                    // The customer JSON is posted to the terminal's customer store endpoint. The
                    // last argument is passed through to ApiClient.request as is.
                    ApiResult sentResult = ApiClient.request(api, "POST", "/api/terminals/" + terminal + "/customers/store/", EmployeeService.contactToJson(customer), 24);
                    int sentStatus = sentResult.status;
                    JSONObject sent = sentResult.body;
                    // No usable answer: the customer stays on the device.
                    if (ApiResponses.isRetryable(sentStatus) || !api.isEmailVerified() || sentStatus == 401)
                        return ApiResponses.success(new JSONObject().put("customer", customer).put("kept", true));

                    // Both the data object and its customer are read with opt, so a reply that
                    // lacks either one falls through to the rejection branch.
                    JSONObject body = sent.optJSONObject("data");
                    JSONObject stored = body != null ? body.optJSONObject("customer") : null;
                    if (sent.optBoolean("success") && stored != null) {
                        // Refresh the local row with the server's record and clear
                        // the upload errors in the same statement.
                        database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]', data = ? WHERE uuid = ?",
                            stored.toString(), customer.getString("uuid"));
                        return ApiResponses.success(
                            new JSONObject().put("customer", stored));
                    } else {
                        // Rejected: forget it locally too.
                        database.execute("DELETE FROM customers WHERE uuid = ? AND uploaded = 0", customer.getString("uuid"));
                        // The server's own answer is returned, errors included. The delete only
                        // matches a row that is still not uploaded.
                        return sent;
                    }
                }
                // Records an employee delete in the outbox store first, then applies the delete
                // through the service. payload is the company uuid and extra the employee uuid.
                case 1: {
                    EmployeeService service = (EmployeeService) target;
                    service.store.saveEmployee((String) payload, "employee", (String) extra, "",
                        "delete", new JSONObject(), "");
                    service.saveEmployee((String) payload, "delete", (String) extra, "", new JSONObject());
                    return ApiResponses.success(new JSONObject());
                }
                // Fixes the time of unsent invoices and card payments stamped on the current boot.
                // It uses an anchor that pairs the time since boot with the wall time.
                case 2: {
                    InvoiceService service = (InvoiceService) target;
                    // Used as the query arguments: a boot id, then the latest since-boot time that
                    // counts. Only records of that boot, stamped no later than that, are fixed.
                    String[] boot = (String[]) payload;
                    ClockAnchor now = (ClockAnchor) extra;
                    long nowSinceBoot = now.sinceBootMillis;
                    long nowWall = now.wallMillis;
                    List<PendingRecord> invoices = new ArrayList<>();
                    LocalDatabaseHelper database = service.database;
                    // All matching rows are read into memory and the cursor is closed before any
                    // update runs, so the loop below never writes to a table it is still reading.
                    try (Cursor cursor = database.getReadableDatabase().rawQuery(
                        "SELECT uuid, company_uuid, data, clock_since_boot_milliseconds FROM invoices"
                            + " WHERE uploaded = 0 AND clock_confirmed = 0"
                            + " AND clock_boot_id = ? AND clock_since_boot_milliseconds <= ?",
                        boot)) {
                        while (cursor.moveToNext()) {
                            invoices.add(new PendingRecord(cursor.getString(0), cursor.getString(1), null,
                                cursor.getString(2), cursor.getLong(3)));
                        }
                    }
                    for (PendingRecord pending : invoices) {
                        // The wall-clock moment of creation: the current wall time less
                        // the device time that has passed since.
                        String time = DateFormats.FORMATTER.format(Instant.ofEpochMilli(nowWall - (nowSinceBoot - pending.clockSinceBoot)));
                        JSONObject invoice = new JSONObject(pending.data);
                        JSONObject zatca = invoice.optJSONObject("zatca");
                        JSONObject eInvoice = zatca != null ? zatca.optJSONObject("e_invoicing_invoice") : null;
                        // A phase-2 e_invoicing_invoice is only marked confirmed. Its data and
                        // issued_at are left exactly as stored.
                        if ("phase-2".equals(eInvoice != null ? eInvoice.optString("phase") : null)) {
                            database.execute("UPDATE invoices SET clock_confirmed = 1 WHERE uuid = ?", pending.uuid);
                            continue;
                        }
                        // Built on a fresh copy, so the same confirmed time lands in
                        // data and in the issued_at column.
                        JSONObject confirmed = new JSONObject(pending.data)
                            .put("issued_at", time)
                            .put("date", InvoiceService.toDate(time, invoice.optJSONObject("company") != null ? invoice.optJSONObject("company").optString("time_zone") : ""))
                            .put("created_at", time).put("updated_at", time);
                        JSONObject storedZatca = invoice.optJSONObject("zatca");
                        // A phase-1 block is fetched again for the corrected invoice. If the fetch
                        // returns null, the stored block is kept.
                        if (storedZatca != null && storedZatca.optJSONObject("e_invoicing_invoice_phase_1") != null) {
                            JSONObject fetched = service.fetchZatca(pending.companyUuid, confirmed);
                            if (fetched != null) confirmed.put("zatca", fetched);
                        }
                        // Data, issued_at and the confirmed flag change in one statement, so a
                        // confirmed invoice never keeps its old time.
                        database.execute("UPDATE invoices SET data = ?, issued_at = ?,"
                            + " clock_confirmed = 1 WHERE uuid = ?", confirmed.toString(), time, pending.uuid);
                    }

                    // Card payments are corrected the same way, and so is the copy
                    // of each payment that its unsent invoice carries.
                    List<PendingRecord> payments = new ArrayList<>();
                    try (Cursor cursor = database.getReadableDatabase().rawQuery(
                        "SELECT uuid, company_uuid, invoice_uuid, data,"
                            + " clock_since_boot_milliseconds FROM card_payments"
                            + " WHERE uploaded = 0 AND clock_confirmed = 0"
                            + " AND clock_boot_id = ? AND clock_since_boot_milliseconds <= ?",
                        boot)) {
                        while (cursor.moveToNext()) {
                            // invoice_uuid may be NULL, for example after case 4 unlinks a removed
                            // invoice. It is kept as null so the linking step below is skipped.
                            payments.add(new PendingRecord(cursor.getString(0), cursor.getString(1),
                                cursor.isNull(2) ? null : cursor.getString(2),
                                cursor.getString(3), cursor.getLong(4)));
                        }
                    }
                    for (PendingRecord pending : payments) {
                        String paidAt = DateFormats.FORMATTER.format(
                            Instant.ofEpochMilli(nowWall - (nowSinceBoot - pending.clockSinceBoot)));
                        // Unlike invoices, payments read the time zone from the stored company
                        // row, not from their own data.
                        String companyData = database.queryString(
                            "SELECT data FROM companies WHERE uuid = ?", pending.companyUuid);
                        // The company's time zone, or none if there is no company row.
                        String zone = companyData != null ? new JSONObject(companyData).optString("time_zone") : "";
                        String day = InvoiceService.toDate(paidAt, zone);
                        database.execute(
                            "UPDATE card_payments SET data = ?, clock_confirmed = 1 WHERE uuid = ?",
                            new JSONObject(pending.data)
                                .put("paid_at", paidAt)
                                .put("date", day)
                                .put("created_at", paidAt)
                                .put("updated_at", paidAt).toString(),
                            pending.uuid);
                        // A payment without an invoice, or whose invoice is already uploaded or
                        // gone, only gets its own row fixed.
                        if (pending.invoiceUuid == null) continue;
                        String invoiceData = database.queryString(
                            "SELECT data FROM invoices WHERE uuid = ? AND uploaded = 0", pending.invoiceUuid);
                        if (invoiceData == null) continue;
                        JSONObject invoice = new JSONObject(invoiceData);
                        JSONArray carried = invoice.optJSONArray("card_payments");
                        // A missing card_payments array counts as empty. The invoice is then
                        // written back unchanged.
                        if (carried == null) carried = new JSONArray();
                        for (int i = 0; i < carried.length(); i++) {
                            JSONObject carriedPayment = carried.getJSONObject(i);
                            // Only the copies whose uuid matches get the new paid_at and date.
                            // Their other fields are left unchanged.
                            if (pending.uuid.equals(carriedPayment.optString("uuid"))) {
                                carriedPayment.put("paid_at", paidAt);
                                carriedPayment.put("date", day);
                            }
                        }
                        database.execute("UPDATE invoices SET data = ? WHERE uuid = ?",
                            invoice.toString(), pending.invoiceUuid);
                    }
                    return Unit.INSTANCE;
                }
                // Uploads one stored invoice after anything it depends on. Every outcome that does
                // not settle the upload returns success with kept set to true, so the invoice
                // stays on the device.
                case 3: {
                    InvoiceService service = (InvoiceService) target;
                    String companyUuid = (String) payload;
                    String invoiceUuid = (String) extra;
                    String stored = service.database.queryString("SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?",
                            invoiceUuid, companyUuid);
                    if (stored == null)
                        return ApiResponses.failure(ApiResponses.bilingualMessage(
                                "The invoice could not be saved on this device.",
                                "تعذر حفظ الفاتورة على هذا الجهاز."));
                    // The terminal is read in a separate query, without the company filter. It is
                    // needed to build the document path.
                    String terminalUuid = service.database.queryString("SELECT terminal_uuid FROM invoices WHERE uuid = ?", invoiceUuid);
                    if (terminalUuid == null)
                        return ApiResponses.failure(ApiResponses.bilingualMessage(
                                "The invoice could not be saved on this device.",
                                "تعذر حفظ الفاتورة على هذا الجهاز."));

                    JSONObject invoice = new JSONObject(stored);
                    // Claimed before it is checked, until its outcome is stored, so a second run
                    // skips it.
                    if (!service.inFlight.add(invoiceUuid))
                        return ApiResponses.success(new JSONObject().put("invoice", invoice).put("kept", true));
                    try {
                    // Checked again after the claim, so an invoice that is already uploaded is
                    // returned with kept false and is not sent twice.
                    boolean uploaded = service.database.getLong(
                            "SELECT uploaded FROM invoices WHERE uuid = ?", invoiceUuid) == 1;
                    String connectionMode = service.database.getSetting("connection_mode", "hybrid");
                    // In offline mode nothing is sent. kept is then the opposite of the uploaded
                    // flag.
                    if (uploaded || "offline".equals(connectionMode))
                        return ApiResponses.success(
                                new JSONObject().put("invoice", invoice).put("kept", !uploaded));

                    // A customer the invoice refers to that is not yet on the server.
                    JSONObject customerCopy = invoice.optJSONObject("customer");
                    String customerUuid = customerCopy != null ? customerCopy.optString("customer_uuid") : null;
                    // An empty customer_uuid counts as no customer. Otherwise the customer is
                    // pending only while its row exists with uploaded = 0.
                    boolean customerPending = customerUuid != null && customerUuid.length() > 0
                            && service.database.queryString(
                            "SELECT uuid FROM customers WHERE uuid = ? AND uploaded = 0",
                            customerUuid) != null;

                    // Outbox changes of this company still waiting to be sent.
                    boolean outboxPending = service.outbox.database.getLong(
                            "SELECT COUNT(*) FROM outbox WHERE company_uuid = ? AND action != 'delete' AND upload_errors = '[]'",
                            companyUuid) > 0;

                    // Whatever the invoice depends on goes up first; if that fails,
                    // the invoice stays on the device.
                    if ((customerPending || outboxPending)
                            && !service.outbox.syncPending(false, "first", new ActionRunner(service, 1)))
                        return ApiResponses.success(
                            new JSONObject().put("invoice", invoice).put("kept", true));
                    // The order matters: first the outbox pass with "first", then customers, then
                    // the outbox pass with "changes". Each one must succeed before the next runs,
                    // and before the invoice is sent.
                    if (customerPending
                            && !service.employees.uploadCustomers(false,
                            new ActionRunner(service, 2)))
                        return ApiResponses.success(
                                new JSONObject().put("invoice", invoice).put("kept", true));
                    if (outboxPending
                            && !service.outbox.syncPending(false, "changes", new ActionRunner(service, 3)))
                        return ApiResponses.success(
                                new JSONObject().put("invoice", invoice).put("kept", true));
                    // A null path means the invoice's type has no known endpoint. That is returned
                    // as a real failure, not as kept.
                    String documentPath = InvoiceService.documentPath(terminalUuid, invoice);
                    if (documentPath == null)
                        return ApiResponses.failure(ApiResponses.bilingualMessage(
                                "This document type is not known on this device.",
                                "نوع المستند هذا غير معروف على هذا الجهاز."));
                    Pair built;
                    ApiResult sentResult;
                    // The pair's first part is the request body. Its second part is a list that is
                    // later handed to mergeInvoice.
                    built = service.buildInvoicePayload(invoice);
                    sentResult = service.api.request("POST", documentPath, (JSONObject) built.getFirst(), ApiClient.INTERACTIVE_TIMEOUT, null);
                    int sentStatus = sentResult.status;
                    JSONObject sent = sentResult.body;
                    // Retryable statuses, an unverified email and 401 are treated as no answer.
                    // Nothing is written, and the invoice is kept for a later attempt.
                    if (ApiResponses.isRetryable(sentStatus) || !service.api.isEmailVerified() || sentStatus == 401)
                        return ApiResponses.success(
                                new JSONObject().put("invoice", invoice).put("kept", true));
                    JSONObject body = sent.optJSONObject("data");
                    JSONObject storedInvoice = body != null ? body.optJSONObject("invoice") : null;
                    // A refusal, or a success without an invoice in it, stores the server's errors
                    // on the row, or an empty array when there are none. The caller still gets
                    // success, with refused and the same errors.
                    if (!sent.optBoolean("success") || storedInvoice == null) {
                        service.database.execute("UPDATE invoices SET upload_errors = ? WHERE uuid = ?",
                                (sent.optJSONArray("errors") != null ? sent.optJSONArray("errors") : new JSONArray()).toString(),
                                invoiceUuid);
                        service.notifier.notifyChanged();
                        return new JSONObject().put("success", true)
                                .put("errors", sent.optJSONArray("errors") != null ? sent.optJSONArray("errors") : new JSONArray())
                                .put("data", new JSONObject().put("invoice", invoice).put("kept", true).put("refused", true));
                    }

                    // The merge result from mergeInvoice is used first. When it returns null,
                    // mergeResponse builds the result from the local and server invoices alone.
                    JSONObject settled = service.mergeInvoice(invoiceUuid, invoice, storedInvoice, (List) built.getSecond());
                    if (settled == null) settled = InvoiceService.mergeResponse(invoice, storedInvoice);

                    service.notifier.notifyChanged();
                    return ApiResponses.success(
                            new JSONObject().put("invoice", settled).put("kept", false));
                    } finally {
                        // A failed attempt never blocks later ones.
                        service.inFlight.remove(invoiceUuid);
                    }
                }
                // Removes an invoice that was never uploaded and reverses what it did locally. An
                // uploaded or unknown invoice is left alone, and the job just returns Unit.
                case 4: {
                    InvoiceService service = (InvoiceService) target;
                    LocalDatabaseHelper database = service.database;
                    JSONObject invoice = (JSONObject) extra;
                    String companyUuid = (String) payload;
                    // Only an invoice that has not been uploaded is removed.
                    if (database.queryString("SELECT uuid FROM invoices WHERE uuid = ? AND uploaded = 0",
                            invoice.getString("uuid")) != null) {
                        // Nothing may keep pointing at the removed invoice.
                        database.execute("DELETE FROM invoices WHERE uuid = ? AND uploaded = 0",
                                invoice.getString("uuid"));
                        // Payments of the removed invoice are kept but unlinked, so they no longer
                        // point at a missing row.
                        database.execute("UPDATE card_payments SET invoice_uuid = NULL"
                            + " WHERE invoice_uuid = ?", invoice.getString("uuid"));
                        // A return needs a source object with a uuid and an items array. Without
                        // either, getJSONObject or getJSONArray throws.
                        if ("return".equals(invoice.optString("type")))
                            service.restoreItems(invoice.getJSONObject("source").getString("uuid"),
                                invoice.getJSONArray("items"), -1);
                        // The stock change is the negation of the quantity worked out by
                        // quantityOf. Any other type leaves stock as it was.
                        if ("sale".equals(invoice.optString("type")) || "return".equals(invoice.optString("type")))
                            service.applyStock(-InvoiceService.quantityOf(invoice), companyUuid, invoice);
                    }
                    return Unit.INSTANCE;
                }
                // Same two steps as the employee delete, with the entity "purchase" and
                // savePurchase in place of saveEmployee.
                case 5: {
                    EmployeeService service = (EmployeeService) target;
                    service.store.saveEmployee((String) payload, "purchase", (String) extra, "",
                        "delete", new JSONObject(), "");
                    service.savePurchase((String) payload, "delete", (String) extra, "", new JSONObject());
                    return ApiResponses.success(new JSONObject());
                }
                // Records a supplier delete through the handler's secondary store, cast to
                // OutboxStore, and then applies the delete through the handler.
                case 6: {
                    SupplierHandler handler = (SupplierHandler) target;
                    String companyUuid = (String) payload;
                    String supplierUuid = (String) extra;
                    ((OutboxStore) handler.secondary).saveEmployee(companyUuid, "supplier", supplierUuid,
                        "", "delete", new JSONObject(), "");
                    handler.saveSupplier(companyUuid, "delete", supplierUuid, new JSONObject());
                    return ApiResponses.success(new JSONObject());
                }
                // Replays every outbox entry of one company, oldest first, onto the records map
                // passed in extra.
                case 7: {
                    CompanySyncer syncer = (CompanySyncer) target;
                    String[] companyArgs = {(String) payload};
                    Map records = (Map) extra;
                    OutboxStore store = syncer.outbox;
                    // Applied in insertion order, read by rowid.
                    List<OutboxEntry> entries = store.queryOutbox(
                        "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action,"
                            + " data, image_file, created_by_uuid, upload_errors, sent FROM outbox"
                            + " WHERE company_uuid = ? ORDER BY rowid", companyArgs);
                    for (OutboxEntry entry : entries) {
                        // Each entry is guarded on its own, so one bad change is logged and
                        // skipped while the rest are still applied.
                        try {
                            store.applyChange(entry, entry.action, entry.data, records);
                        } catch (Exception error) {
                            Log.w("Outbox", "The change " + entry.uuid + " could not be applied: " + error.getMessage());
                        }
                    }
                    return Unit.INSTANCE;
                }
                // extra maps each category uuid to its current JSON. The map must hold every
                // category of the company, or expenses that refer to it lose their category.
                case 8: {
                    CompanySyncer syncer = (CompanySyncer) target;
                    String[] companyArgs = {(String) payload};
                    HashMap<String, JSONObject> byUuid = (HashMap<String, JSONObject>) extra;
                    LocalDatabaseHelper database = syncer.database;
                    // Each expense keeps a copy of its category: refresh it, or clear
                    // it when the category no longer exists.
                    for (String stored : database.queryStrings("SELECT data FROM expenses WHERE company_uuid = ?", companyArgs)) {
                        JSONObject expense = new JSONObject(stored);
                        JSONObject category = expense.optJSONObject("category");
                        if (category == null) continue;
                        JSONObject current = byUuid.get(category.optString("uuid"));
                        // A category that still exists with the same name is skipped, and no write
                        // happens. Any other field that changed is not checked.
                        if (current != null && current.optString("name").equals(category.optString("name")))
                            continue;
                        // When the category is gone, the key is set to JSONObject.NULL. The key
                        // stays in the stored data as JSON null instead of being removed.
                        database.execute("UPDATE expenses SET data = ? WHERE uuid = ?",
                            expense.put("category", current != null ? current : JSONObject.NULL).toString(),
                            expense.optString("uuid"));
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    Socket socket = (Socket) target;
                    IppClient client = (IppClient) payload;
                    byte[] body = (byte[]) extra;
                    String host = client.host;
                    // Connects to the standard IPP port 631 using the client's timeout. Every
                    // later read gives up after 60 seconds of silence.
                    socket.connect(new InetSocketAddress(host, 631), client.connectTimeout);
                    socket.setSoTimeout(60000);

                    OutputStream output = socket.getOutputStream();
                    String path = client.path;
                    // An empty path is sent as "/" so the request line stays valid.
                    String requestPath = path.length() == 0 ? "/" : path;
                    // Connection: close tells the printer to close the socket after its reply.
                    // Reading to the end of the stream then works when the reply has no length.
                    byte[] head = (
                            "POST " + requestPath + " HTTP/1.1\r\n"
                                    + "Host: " + host + ":631\r\n"
                                    + "User-Agent: Tillpoint\r\n"
                                    + "Content-Type: application/ipp\r\n"
                                    + "Accept: application/ipp\r\n"
                                    + "Content-Length: " + body.length + "\r\n"
                                    + "Connection: close\r\n"
                                    + "\r\n").getBytes(Charsets.UTF_8);
                    output.write(head);
                    output.write(body);
                    output.flush();

                    InputStream input = socket.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(input);
                    List<String> responseLines = new ArrayList<>();
                    String text;
                    // Header lines are gathered until a blank line. When the status was 100, the
                    // list is cleared and the next block is read as the real answer.
                    while ((text = IppClient.readLine(in)) != null) {
                        if (text.length() > 0) {
                            responseLines.add(text);
                            continue;
                        }

                        // After a 100 Continue the real answer follows.
                        if (responseLines.isEmpty()) break;
                        // The status is the second token of the status line: "HTTP/1.1 200 OK"
                        // gives "200".
                        String code = CollectionsKt.getOrNull(StringsKt.split(responseLines.get(0), new String[]{" "}, false, 0), 1);
                        if (code == null) break;
                        Integer status = StringsKt.toIntOrNull(code);
                        if (status == null || status != 100) break;
                        responseLines.clear();
                    }
                    String statusLine = CollectionsKt.firstOrNull(responseLines);
                    // The stream ended before any status line was read.
                    if (statusLine == null) throw new IOException("The printer closed the connection without answering.");
                    String code = CollectionsKt.getOrNull(StringsKt.split(statusLine, new String[]{" "}, false, 0), 1);
                    Integer httpStatus = code != null ? StringsKt.toIntOrNull(code) : null;
                    if (httpStatus == null) throw new IOException("The printer sent an invalid HTTP answer: " + statusLine);
                    // Any status other than 200, including redirects, ends the job with an
                    // IppException.
                    if (httpStatus != 200) throw new IppException("The printer answered with HTTP " + httpStatus + ".");

                    Map<String, String> headers = new HashMap<>();
                    // The header lines are all lines after the status line.
                    List headerLines;
                    // Header lines are everything after the status line. For example, three lines
                    // read give two headers.
                    int headerCount = responseLines.size() - 1;
                    if (headerCount <= 0) {
                        headerLines = CollectionsKt.emptyList();
                    } else if (headerCount == 1) {
                        if (responseLines.isEmpty()) throw new NoSuchElementException("List is empty.");
                        headerLines = CollectionsKt.listOf(responseLines.get(responseLines.size() - 1));
                    } else {
                        List<String> copied = new ArrayList<>(headerCount);
                        for (int i = 1; i < responseLines.size(); i++) {
                            copied.add(responseLines.get(i));
                        }
                        headerLines = copied;
                    }
                    for (String line : (List<String>) headerLines) {
                        int colon = line.indexOf(':', 0);
                        // A line with no colon, or with the colon first, is ignored. Names are
                        // lower-cased, so the lookups below work whatever case the printer uses.
                        // With a repeated name, the last value wins.
                        if (colon > 0)
                            headers.put(StringsKt.trim(line.substring(0, colon)).toString().toLowerCase(Locale.ROOT),
                                    StringsKt.trim(line.substring(colon + 1)).toString());
                    }
                    String length = headers.get("content-length");
                    Integer contentLength = length != null ? StringsKt.toIntOrNull(length) : null;
                    String transferEncoding = headers.get("transfer-encoding");
                    // Chunked transfer is checked before Content-Length, so it wins when both are
                    // sent.
                    if ("chunked".equals(transferEncoding != null ? transferEncoding.toLowerCase(Locale.ROOT) : null)) {
                        ByteArrayOutputStream chunked = new ByteArrayOutputStream();
                        while (true) {
                            String sizeLine = IppClient.readLine(in);
                            if (sizeLine == null) throw new IOException("The printer sent a broken chunked answer.");
                            // Chunk extensions after ";" are dropped, and the size is read as hex:
                            // "1a;x" gives 26 bytes. A size that is not hex throws
                            // NumberFormatException, which leaves invoke through the catch below.
                            String size = StringsKt.trim(StringsKt.split(sizeLine, new String[]{";"}, false, 0).get(0)).toString();
                            CharsKt.checkRadix(16);
                            int count = Integer.parseInt(size, 16);
                            // A zero-size chunk ends the body. Any trailer lines after it are not
                            // read.
                            if (count == 0) return chunked.toByteArray();
                            chunked.write(IppClient.readFully(in, count));
                            IppClient.readFully(in, 2);   // CRLF ending the chunk's data
                        }
                    }
                    if (contentLength != null) return IppClient.readFully(in, contentLength);
                    // With neither chunking nor a length, everything up to the end of the stream
                    // is the body. The buffer starts at 8 KiB or more.
                    int capacity = Math.max(8192, in.available());
                    ByteArrayOutputStream rest = new ByteArrayOutputStream(capacity);
                    ByteStreamsKt.copyTo(in, rest, 8192);
                    return rest.toByteArray();
                }
            }
        } catch (Throwable error) {
            // sneakyThrow never returns. The throw only satisfies the compiler, and the original
            // throwable is what reaches the caller.
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the throwable leaves unchanged and
        // without a wrapper.
        throw (T) thrown;
    }
}
