package app.sync;

import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.zatca.ZatcaService;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates invoices on this device and uploads them, after the changes they depend on, to the
 * terminal's invoice endpoint. The task bodies are PostingTask kinds 1 and 2 (create, create and
 * upload) and SyncTask kinds 2, 3 and 4 (confirm clock-pending times, upload one invoice, remove an
 * unsent one).
 */
public final class InvoiceService {
    public final LocalDatabaseHelper database;
    public final ApiClient api;
    public final ApiClient apiClient;
    public final EmployeeService employees;
    public final OutboxStore outbox;
    public final CoroutineScope scope;
    public final ZatcaService zatcaService;
    /** The uuids of the invoices being posted right now, so no invoice is sent twice at once. */
    public final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    public final Set<String> pendingUploads = inFlight;
    public final Notifier onChange = new Notifier();
    public final Notifier changeNotifier = onChange;
    public final Notifier notifier = onChange;
    /** Called when an upload changed what the page shows. */
    public volatile Function0 onNavigate = () -> Unit.INSTANCE;
    /** Called after each upload run with true when something is left for a later run. */
    public volatile Function1 onLimitReached = left -> Unit.INSTANCE;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /** Set when an upload was asked for while a run was under way. */
    private final AtomicBoolean again = new AtomicBoolean(false);
    /** CompanySyncer.loadLock, which a download holds from fetch to store; the passes hold it too. */
    private final Semaphore loads;

    public InvoiceService(LocalDatabaseHelper database, ApiClient api, EmployeeService employees, CompanySyncer sync, CoroutineScope scope, ZatcaService zatca) {
        this.database = database;
        this.api = api;
        this.apiClient = api;
        this.employees = employees;
        this.outbox = sync.outbox;
        this.loads = sync.loadLock;
        this.scope = scope;
        this.zatcaService = zatca;
    }

    /** Tells the page, through onNavigate, that what it shows may have changed. */
    public final class Notifier implements Function0<Unit> {
        public void notifyChanged() {
            invoke();
        }

        @Override
        public Unit invoke() {
            onNavigate.invoke();
            return Unit.INSTANCE;
        }
    }

    /**
     * Uploads what waits on this device: the outbox changes and new customers that invoices may
     * refer to, the invoices in the order they were made, then the queued deletes. retryFailed
     * also sends again what the server refused before. Returns false when the run stopped early
     * (no connection, no session, another run under way) and has to be taken up later. Offline
     * mode sends nothing.
     */
    public boolean sync(boolean retryFailed) {
        if ("offline".equals(database.getSetting("connection_mode", "hybrid"))) {
            return true;
        }
        if (!busy.compareAndSet(false, true)) {
            // The run under way goes once more when it ends, so what was queued meanwhile goes too.
            again.set(true);
            return false;
        }
        again.set(false);
        boolean done = false;
        // A download stores what it fetched before the passes send anything, so neither undoes the other.
        loads.acquireUninterruptibly();
        try {
            done = outbox.syncPending(retryFailed, "first", new ActionRunner(this, 0))
                    && employees.uploadCustomers(retryFailed, new ActionRunner(this, 4))
                    && outbox.syncPending(retryFailed, "changes", new ActionRunner(this, 5))
                    && uploadInvoices(retryFailed)
                    && uploadStandaloneRows(retryFailed)
                    && outbox.syncPending(retryFailed, "deletes", new ActionRunner(this, 6));
        } catch (Exception error) {
            Log.w("Invoices", "The upload failed: " + error.getMessage());
        } finally {
            loads.release();
            busy.set(false);
        }
        if (done && again.get()) {
            return sync(retryFailed);
        }
        onLimitReached.invoke(!done || unsentLeft());
        return done;
    }

    // An invoice or a change the server refused waits for the retry job's run, so outside offline
    // mode any unsent invoice, outbox change or row that goes up on its own keeps the job scheduled.
    private boolean unsentLeft() {
        return !"offline".equals(database.getSetting("connection_mode", "hybrid"))
                && database.queryLong("SELECT COUNT(*) FROM invoices WHERE uploaded = 0")
                + database.queryLong("SELECT COUNT(*) FROM outbox")
                + database.queryLong("SELECT COUNT(*) FROM zatca_integrations WHERE uploaded = 0")
                + database.queryLong("SELECT COUNT(*) FROM zatca_attempts WHERE uploaded = 0")
                + database.queryLong("SELECT COUNT(*) FROM card_payments WHERE uploaded = 0 AND invoice_uuid IS NULL") > 0;
    }

    public boolean refresh(boolean retryFailed) {
        return sync(retryFailed);
    }

    // A refused invoice keeps its errors and the run goes on; one that cannot be sent now ends it.
    private boolean uploadInvoices(boolean retryFailed) {
        List<String[]> unsent = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT company_uuid, uuid FROM invoices WHERE uploaded = 0"
                + (retryFailed ? "" : " AND upload_errors = '[]'") + " ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                unsent.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        for (String[] invoice : unsent) {
            JSONObject data = ((JSONObject) new SyncTask(this, invoice[0], invoice[1], 3).invoke()).optJSONObject("data");
            if (data != null && data.optBoolean("kept") && !data.optBoolean("refused")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads the rows that go up on their own, as invoices do: this device's e-invoicing
     * integrations, then its gateway attempts, then card payments tied to no invoice (a card
     * refund of a charge without a sale). A row the server refused keeps its errors; one that
     * cannot be sent now ends the run. A row changed while it was sent (an attempt answered) stays
     * unsent.
     */
    private boolean uploadStandaloneRows(boolean retryFailed) throws JSONException {
        String[][] kinds = {{"zatca_integrations", "zatca/e-invoicing/integrations", ""}, {"zatca_attempts", "zatca/e-invoicing/attempts", ""},
                {"card_payments", "card-payments", " AND invoice_uuid IS NULL AND clock_confirmed = 1"}};
        for (String[] kind : kinds) {
            for (String uuid : database.queryStrings("SELECT uuid FROM " + kind[0] + " WHERE uploaded = 0"
                    + (retryFailed ? "" : " AND upload_errors = '[]'") + kind[2] + " ORDER BY rowid")) {
                String terminalUuid = database.queryString("SELECT uuid FROM terminals WHERE company_uuid = (SELECT company_uuid FROM " + kind[0] + " WHERE uuid = ?)", uuid);
                String data = database.queryString("SELECT data FROM " + kind[0] + " WHERE uuid = ?", uuid);
                if (terminalUuid == null || data == null) {
                    continue;
                }
                JSONObject body = new JSONObject(data).put("uuid", uuid);
                if (kind[0].equals("zatca_integrations")) {
                    body.put("environment", database.queryString("SELECT environment FROM zatca_integrations WHERE uuid = ?", uuid))
                            .put("expires_at", database.queryString("SELECT expires_at FROM zatca_integrations WHERE uuid = ?", uuid))
                            .put("deleted", database.queryLong("SELECT deleted FROM zatca_integrations WHERE uuid = ?", uuid) == 1);
                }
                ApiResult sent = api.request("POST", "/api/terminals/" + terminalUuid + "/" + kind[1] + "/store/", body, ApiClient.INTERACTIVE_TIMEOUT, null);
                if (ApiResponses.isRetryable(sent.status) || !api.isEmailVerified() || sent.status == 401) {
                    return false;
                }
                JSONArray errors = sent.body.optJSONArray("errors");
                if (sent.body.optBoolean("success")) {
                    database.execute("UPDATE " + kind[0] + " SET uploaded = 1, upload_errors = '[]' WHERE uuid = ? AND data = ?", uuid, data);
                } else {
                    database.execute("UPDATE " + kind[0] + " SET upload_errors = ? WHERE uuid = ?", (errors != null ? errors : new JSONArray()).toString(), uuid);
                }
            }
        }
        return true;
    }

    /** The background upload job's run, refused invoices included. True asks for another run. */
    public boolean uploadPending() {
        return !sync(true) || unsentLeft();
    }

    /**
     * Called once the server clock is learned, inside the transaction that stores it: confirms the
     * clock-pending times of this boot at once, then starts an upload run in the background.
     */
    public void upload() {
        ClockAnchor anchor = ApiResponses.currentSync();
        if (anchor != null && anchor.bootCount != null) {
            database.runInTransaction(new SyncTask(this, new String[]{anchor.bootCount.toString(), String.valueOf(anchor.sinceBootMillis)}, anchor, 2));
        }
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (runScope, continuation) -> {
            // Waits until the transaction that learned the clock has committed, so the run reads
            // and sends the confirmed times, not the pending ones.
            database.runInTransaction(() -> Unit.INSTANCE);
            sync(false);
            return Unit.INSTANCE;
        });
    }

    /** After the session is lost nothing can be sent: the background upload job stops. */
    public void reset() {
        onLimitReached.invoke(false);
    }

    /**
     * Called by the sync loop after its download. The guard of an upload run under way is released
     * only by that run, so this changes nothing.
     */
    public void setBusy(boolean busy) {
    }

    /**
     * The page's new invoice: created on this device with the terminal's next sequence, then
     * uploaded (PostingTask kind 1). In offline mode it is only created and stays queued.
     */
    public JSONObject postInvoice(String companyUuid, JSONObject invoice, String eInvoiceType) {
        if (!"offline".equals(database.getSetting("connection_mode", "hybrid"))) {
            return answer(() -> (JSONObject) new PostingTask(this, companyUuid, invoice, eInvoiceType).invoke());
        }
        return answer(() -> {
            JSONObject terminal = findTerminal(companyUuid);
            if (terminal == null) {
                return ApiResponses.failure(ApiResponses.noTerminalError());
            }
            JSONObject typed = eInvoiceType.length() > 0 ? new JSONObject(invoice.toString()).put("zatca_e_invoice_type", eInvoiceType) : invoice;
            JSONObject created = createInvoice(companyUuid, terminal, typed);
            if (created.optBoolean("success")) {
                created.getJSONObject("data").put("kept", true);
            }
            return created;
        });
    }

    /** The page's upload of one stored invoice (SyncTask kind 3). */
    public JSONObject uploadInvoice(String companyUuid, String invoiceUuid) {
        return answer(() -> (JSONObject) new SyncTask(this, companyUuid, invoiceUuid, 3).invoke());
    }

    /**
     * The page's removal of an invoice (SyncTask kind 4): only one not yet uploaded is removed, its
     * returned quantities and stock given back. data.removed tells whether it is gone.
     */
    public JSONObject removeUnsentInvoice(String companyUuid, String invoiceUuid) {
        return answer(() -> {
            String stored = database.queryString("SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?", invoiceUuid, companyUuid);
            if (stored != null) {
                database.runInTransaction(new SyncTask(this, new JSONObject(stored), companyUuid));
            }
            boolean removed = database.queryString("SELECT uuid FROM invoices WHERE uuid = ?", invoiceUuid) == null;
            return ApiResponses.success(new JSONObject().put("removed", removed));
        });
    }

    private interface Body {
        JSONObject run() throws Exception;
    }

    // Runs a task body for the page; whatever it throws becomes the "could not be saved" failure.
    private JSONObject answer(Body body) {
        try {
            return body.run();
        } catch (Exception error) {
            Log.w("Invoices", "The invoice could not be saved: " + error.getMessage());
            return ApiResponses.failure(ApiResponses.bilingualMessage("The invoice could not be saved on this device.", "تعذر حفظ الفاتورة على هذا الجهاز."));
        }
    }

    /** The company's terminal on this device, or null before the first sync. */
    public JSONObject findTerminal(String companyUuid) throws JSONException {
        String data = database.queryString("SELECT data FROM terminals WHERE company_uuid = ?", companyUuid);
        return data == null ? null : new JSONObject(data);
    }

    /**
     * Creates the invoice on this device in one transaction, numbered with the terminal's next
     * sequence and unsent until an upload takes it.
     */
    public JSONObject createInvoice(String companyUuid, JSONObject terminal, JSONObject invoice) {
        return (JSONObject) database.runInTransaction(new PostingTask(invoice, this, companyUuid, terminal));
    }

    /** The endpoint an invoice is posted to, or null for a document type this device does not know. */
    public static String uploadPath(String terminalUuid, JSONObject invoice) {
        String type = invoice.optString("type");
        if (!type.equals("sale") && !type.equals("return")) {
            return null;
        }
        return "/api/terminals/" + terminalUuid + "/invoices/store/";
    }

    public static String documentPath(String terminalUuid, JSONObject invoice) {
        return uploadPath(terminalUuid, invoice);
    }

    /** The body to post, a copy of the invoice, and the uuids of the card payments it carries. */
    public Pair<JSONObject, List<String>> buildUploadPayload(JSONObject invoice) throws JSONException {
        JSONObject body = new JSONObject(invoice.toString());
        List<String> cardPayments = new ArrayList<>();
        JSONArray carried = body.optJSONArray("card_payments");
        for (int i = 0; carried != null && i < carried.length(); i++) {
            cardPayments.add(carried.getJSONObject(i).getString("uuid"));
        }
        return new Pair<>(body, cardPayments);
    }

    public Pair<JSONObject, List<String>> buildInvoicePayload(JSONObject invoice) throws JSONException {
        return buildUploadPayload(invoice);
    }

    /**
     * Stores the server's copy over the local invoice and marks the invoice and the card payments
     * sent with it uploaded. Null when the invoice is no longer on this device.
     */
    public JSONObject mergeInvoice(String invoiceUuid, JSONObject local, JSONObject uploaded, List cardPayments) throws JSONException {
        JSONObject merged = mergeResponse(local, uploaded);
        if (database.executeUpdate("UPDATE invoices SET data = ?, uploaded = 1, upload_errors = '[]' WHERE uuid = ?", merged.toString(), invoiceUuid) == 0) {
            return null;
        }
        for (Object cardPayment : cardPayments) {
            database.execute("UPDATE card_payments SET uploaded = 1, upload_errors = '[]' WHERE uuid = ?", cardPayment);
        }
        return merged;
    }

    public JSONObject applyUploadedInvoice(String invoiceUuid, JSONObject local, JSONObject uploaded, List cardPayments) throws JSONException {
        return mergeInvoice(invoiceUuid, local, uploaded, cardPayments);
    }

    /** The local invoice with every key of the server's copy put over it. */
    public static JSONObject mergeResponse(JSONObject local, JSONObject uploaded) throws JSONException {
        JSONObject merged = new JSONObject(local.toString());
        for (Iterator<String> keys = uploaded.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, uploaded.get(key));
        }
        return merged;
    }

    public static JSONObject mergeInvoice(JSONObject local, JSONObject uploaded) throws JSONException {
        return mergeResponse(local, uploaded);
    }

    /** The date of an ISO instant in a time zone; an empty zone is the default, Asia/Riyadh. */
    public static String toDate(String instant, String timeZone) {
        return Instant.parse(instant).atZone(ZoneId.of(timeZone.isEmpty() ? "Asia/Riyadh" : timeZone)).toLocalDate().toString();
    }

    public static String localDate(String instant, String timeZone) {
        return toDate(instant, timeZone);
    }

    /**
     * The phase-1 e-invoicing block of an invoice, or null unless the company is in phase 1: the
     * QR code of the simplified tax invoice, tags 1 to 5 (seller name, VAT number, time, total
     * with VAT, VAT) as tag, length, UTF-8 value, in Base64. It holds issued_at, so it is made
     * again when that time is confirmed.
     */
    public JSONObject zatcaData(String companyUuid, JSONObject invoice) throws JSONException {
        String zatca = database.queryString("SELECT zatca FROM companies WHERE uuid = ?", companyUuid);
        JSONObject eInvoicing = zatca == null ? null : new JSONObject(zatca).optJSONObject("e_invoicing");
        if (eInvoicing == null || !eInvoicing.optBoolean("active") || !"phase-1".equals(eInvoicing.optString("phase"))) {
            return null;
        }
        JSONObject company = new JSONObject(database.queryString("SELECT data FROM companies WHERE uuid = ?", companyUuid));
        String[] values = {company.optString("name"), company.optString("tax_registration_number"), invoice.optString("issued_at"), invoice.optString("total"), invoice.optString("tax")};
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        for (int tag = 1; tag <= values.length; tag++) {
            byte[] value = values[tag - 1].getBytes(StandardCharsets.UTF_8);
            tlv.write(tag);
            tlv.write(value.length);
            tlv.write(value, 0, value.length);
        }
        return new JSONObject().put("e_invoicing_invoice_phase_1", new JSONObject().put("qr_code", Base64.getEncoder().encodeToString(tlv.toByteArray())));
    }

    public JSONObject fetchZatca(String companyUuid, JSONObject invoice) throws JSONException {
        return zatcaData(companyUuid, invoice);
    }

    /**
     * Adds factor times each returned quantity to returned_quantity of the sale line it returns
     * (source_uuid), in the sale stored on this device or cached from another device.
     */
    public void addReturnedQuantities(String saleUuid, JSONArray returnItems, int factor) throws JSONException {
        for (String table : new String[]{"invoices", "foreign_sales"}) {
            String data = database.queryString("SELECT data FROM " + table + " WHERE uuid = ?", saleUuid);
            if (data == null) {
                continue;
            }
            JSONObject sale = new JSONObject(data);
            JSONArray lines = sale.getJSONArray("items");
            for (int i = 0; i < returnItems.length(); i++) {
                JSONObject returned = returnItems.getJSONObject(i);
                for (int j = 0; j < lines.length(); j++) {
                    JSONObject line = lines.getJSONObject(j);
                    if (line.optString("uuid").equals(returned.optString("source_uuid"))) {
                        line.put("returned_quantity", line.optInt("returned_quantity") + factor * returned.optInt("quantity"));
                    }
                }
            }
            database.execute("UPDATE " + table + " SET data = ? WHERE uuid = ?", sale.toString(), saleUuid);
        }
    }

    public void restoreItems(String saleUuid, JSONArray returnItems, int factor) throws JSONException {
        addReturnedQuantities(saleUuid, returnItems, factor);
    }

    /** How an invoice moves stock: a sale takes its items out (-1), a return puts them back (1). */
    public static int quantityOf(JSONObject invoice) {
        switch (invoice.optString("type")) {
            case "sale":
                return -1;
            case "return":
                return 1;
            default:
                return 0;
        }
    }

    public static int changeKind(JSONObject invoice) {
        return quantityOf(invoice);
    }

    /** Adds direction times each line's quantity to the stock of its item; lines without an item are skipped. */
    public void applyStock(int direction, String companyUuid, JSONObject invoice) throws JSONException {
        List<Pair<String, Integer>> quantities = new ArrayList<>();
        JSONArray lines = invoice.getJSONArray("items");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (!line.isNull("item_uuid")) {
                quantities.add(new Pair<>(line.getString("item_uuid"), line.getInt("quantity")));
            }
        }
        employees.adjustQuantities(companyUuid, quantities, direction);
    }

    public void publishChange(int direction, String companyUuid, JSONObject invoice) throws JSONException {
        applyStock(direction, companyUuid, invoice);
    }
}
