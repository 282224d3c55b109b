/*
 * Each instance captures one write and runs it when invoke is called as a Kotlin Function0. The
 * kind field chooses among five private static bodies, and the other fields are passed to them by
 * position, so their roles change with the kind. Kinds 0 and 2 record an outbox change, save, and
 * answer with the saved record; kind 1 records a delete and calls a callback; kind 3 drops rows
 * with no pending create from one table and clears a sync mark; any other kind stores a new ZATCA
 * attempt after a chain of checks. Results are ApiResponses success or failure objects, or Unit.
 */
package app.sync;

import java.time.Instant;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

import app.supplier.SupplierHandler;
import app.zatca.ZatcaAttempt;
import app.zatca.ZatcaIntegration;
import app.zatca.ZatcaService;

/// Small database tasks for expense categories, deletions, suppliers,
/// collection purges and ZATCA attempts, selected by kind.
public final class DatabaseWriteTask implements Function0 {

    // Selects the task body; the meaning of the other fields depends on it.
    public final int kind;
    /**
     * The object the body works on; invoke casts it to the type the kind expects, so a target that
     * does not match its kind fails with ClassCastException.
     */
    public final Object target;
    public final String uuid;
    /**
     * JSON data, a four-argument callback or a sync mark string, depending on kind.
     */
    public final Object payload;
    public final String companyUuid;
    public final String subtype;

    /**
     * Fixes kind at 4, so this task always runs resendInvoice.
     */
    public DatabaseWriteTask(ZatcaService target, String uuid, org.json.JSONObject payload, String companyUuid, String subtype) {
        this.kind = 4;
        this.target = target;
        this.uuid = uuid;
        this.payload = payload;
        this.companyUuid = companyUuid;
        this.subtype = subtype;
    }

    /**
     * The caller chooses the kind here, and any value outside 0 to 3 also runs resendInvoice.
     */
    public DatabaseWriteTask(Object target, String uuid, String companyUuid, String subtype, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.uuid = uuid;
        this.companyUuid = companyUuid;
        this.subtype = subtype;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        try {
            // Each body receives the companyUuid field before the uuid field, and the bodies name
            // those positions differently; kind 3, for example, reads the uuid field as a table
            // name and the payload as the sync mark.
            return switch (kind) {
                case 0 -> saveExpenseCategory((EmployeeService) target, companyUuid, uuid, (org.json.JSONObject) payload,
                        subtype);
                case 1 -> deleteByUuid((OutboxStore) target, companyUuid, uuid, (Function4) payload, subtype);
                case 2 -> saveSupplier((SupplierHandler) target, companyUuid, uuid, (org.json.JSONObject) payload, subtype);
                case 3 -> purgeUnsentRecords((CompanySyncer) target, companyUuid, uuid, (String) payload, subtype);
                default -> resendInvoice((ZatcaService) target, companyUuid, uuid,
                        (org.json.JSONObject) payload, subtype);
            };
        } catch (org.json.JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Here entityUuid holds the task's companyUuid field, entity its uuid field and companyUuid
     * its subtype field. The pending-create check reads the outbox before the delete change is
     * recorded; when a create is still queued, removeReferences is called as well.
     */
    private static Object deleteByUuid(
            OutboxStore store,
            String entityUuid,
            String entity,
            Function4 onChange,
            String companyUuid
    ) throws org.json.JSONException {
        final var hasPendingCreate = store.findOutboxByEntity(entity, entityUuid).stream().anyMatch(r -> r.action.equals("create"));
        store.recordChange(companyUuid, entity, entityUuid, "", "delete", new org.json.JSONObject(), "");
        if (hasPendingCreate) {
            store.removeReferences(companyUuid, entity, entityUuid);
        }
        // The callback receives an empty JSON object as the changed data.
        onChange.invoke(companyUuid, "delete", entityUuid, new org.json.JSONObject());
        return ApiResponses.success(new org.json.JSONObject());
    }

    /**
     * categoryUuid holds the task's companyUuid field and companyUuid its uuid field. The change
     * is recorded in the outbox before the category is saved, and the response carries the row
     * read back from expense_categories after the save.
     */
    private static Object saveExpenseCategory(
            EmployeeService service,
            String categoryUuid,
            String companyUuid,
            org.json.JSONObject data,
            String action
    ) throws org.json.JSONException {
        service.store.recordChange(companyUuid, "expense_category", categoryUuid, "", action, data, "");
        service.saveExpenseCategory(companyUuid, action, categoryUuid, data);
        final var json = new org.json.JSONObject().put("expense_category", service.store.findRecord("expense_categories", companyUuid, categoryUuid));
        return ApiResponses.success(json);
    }

    /**
     * Follows the same order as saveExpenseCategory: record the outbox change, save, then read the
     * suppliers row back, with the handler's secondary object cast to OutboxStore for both the
     * record and the read.
     */
    private static Object saveSupplier(
            SupplierHandler service,
            String supplierUuid,
            String companyUuid,
            org.json.JSONObject data,
            String action
    ) throws org.json.JSONException {
        ((OutboxStore) service.secondary).recordChange(companyUuid, "supplier", supplierUuid, "", action, data, "");
        service.saveSupplier(companyUuid, action, supplierUuid, data);
        final var json = new org.json.JSONObject().put("supplier", ((OutboxStore) service.secondary).findRecord("suppliers", companyUuid, supplierUuid));
        return ApiResponses.success(json);
    }

    /**
     * companyUuid is the task's companyUuid field, table its uuid field, mark its payload and
     * entity its subtype.
     */
    private static Object purgeUnsentRecords(
            CompanySyncer store,
            String companyUuid,
            String table,
            String mark,
            String entity
    ) {
        // Each local row of the company in the given table is checked against the outbox on its
        // own.
        for (final var uuid : store.database.queryStrings("SELECT uuid FROM " + table + " WHERE company_uuid = ?", companyUuid)) {
            // Rows whose creation is still waiting in the outbox are kept.
            if (store.outbox.database.queryString("SELECT uuid FROM outbox WHERE entity = ? AND entity_uuid = ? AND action = 'create'", entity, uuid) == null) {
                store.database.execute("DELETE FROM " + table + " WHERE uuid = ?", uuid);
            }
        }
        // The mark is cleared after the rows are handled, whether or not any row was kept.
        store.database.execute("DELETE FROM sync_marks WHERE company_uuid = ? AND collection = ?", companyUuid, mark);
        return Unit.INSTANCE;
    }

    /**
     * Checks run in order and the first failure returns: the integration matches the request, it
     * has not expired, no attempt succeeded, no unanswered attempt is pending on a live
     * integration, and the counter and previous hash continue the chain. The companyUuid parameter
     * is queried and stored as invoice_uuid, and uuid is used to find the integration and is
     * stored as company_uuid.
     */
    private static Object resendInvoice(
            ZatcaService service,
            String companyUuid,
            String uuid,
            org.json.JSONObject request,
            String subtype) throws org.json.JSONException {
        final var integration = service.findIntegration(uuid);
        final var database = (LocalDatabaseHelper) service.database;
        if (integration == null || !integration.uuid.equals(request.optString("e_invoicing_integration_uuid"))) {
            // A missing integration, or one other than the request's e_invoicing_integration_uuid,
            // gets data.conflict set to true; the expiry failure in the next branch carries no
            // such flag.
            return ApiResponses.failure(ApiResponses.message("This device is not integrated with ZATCA for the company's current environment. Integrate it from the ZATCA page on this device.", "هذا الجهاز غير مربوط مع هيئة الزكاة والضريبة والجمارك في البيئة الحالية للشركة. اربطه من صفحة الهيئة على هذا الجهاز.")).put("data", new org.json.JSONObject().put("conflict", true));
        } else if (ZatcaService.isExpired(integration.expiresAt)) {
            return ApiResponses.failure(ApiResponses.message("The ZATCA integration of this device has expired. Delete it and integrate again from the ZATCA page on this device.", "انتهت صلاحية ربط هذا الجهاز مع الهيئة. احذفه واربط مرة أخرى من صفحة الهيئة على هذا الجهاز."));
        }

        // A successful attempt means the invoice was already delivered.
        if (database.queryString("SELECT uuid FROM zatca_attempts WHERE invoice_uuid = ? AND success = 1", companyUuid) != null) {
            return ApiResponses.failure(ApiResponses.message("This invoice was already sent to ZATCA.", "هذه الفاتورة أُرسلت إلى الهيئة بالفعل."));
        }

        // An unanswered last attempt blocks a new one while its integration is
        // still valid.
        final var previous = (ZatcaAttempt) CollectionsKt.firstOrNull(service.queryZatcaAttempts("SELECT * FROM zatca_attempts WHERE invoice_uuid = ? ORDER BY rowid DESC LIMIT 1", companyUuid));
        if (previous != null && !previous.answered) {
            final var attemptIntegration = (ZatcaIntegration) CollectionsKt.firstOrNull(service.queryZatcaIntegrations("SELECT * FROM zatca_integrations WHERE uuid = ?", previous.integrationUuid));
            // A new attempt is allowed when the last attempt's integration is missing, deleted or
            // expired.
            if (attemptIntegration != null && !attemptIntegration.deleted && !ZatcaService.isExpired(attemptIntegration.expiresAt)) {
                return ApiResponses.failure(ApiResponses.message("ZATCA has not answered the last attempt yet. Send it again first.", "الهيئة لم ترد على المحاولة الأخيرة بعد. أعد إرسالها أولًا."));
            }
        }

        // The counter and the previous invoice hash continue from the last
        // attempt of this integration; without one, the initial hash is used.
        var last = service.findLastAttempt(integration.uuid);
        // Example: a last attempt with counter 41 gives 42, so the request must carry
        // invoice_counter 42 and invoice_pih equal to that attempt's hash; with no last attempt
        // the counter is 1.
        var counter = ((last != null) ? ((Number) last.getFirst()).longValue() : 0L) + 1L;
        var pih = ((last != null) ? (String) last.getSecond() : null);
        // Also reached when a last attempt exists but has no hash.
        if (pih == null) {
            pih = "NWZlY2ViNjZmZmM4NmYzOGQ5NTI3ODZjNmQ2OTZjNzljMmRiYzIzOWRkNGU5MWI0NjcyOWQ3M2EyN2ZiNTdlOQ==";
        }
        // getLong throws when invoice_counter is missing, and the exception leaves through
        // rethrow; a mismatch sets data.conflict to true so the invoice can be signed again.
        if (request.getLong("invoice_counter") != counter || !request.optString("invoice_pih").equals(pih)) {
            return ApiResponses.failure(ApiResponses.message("Another invoice was signed meanwhile. It will be signed again.", "وُقّعت فاتورة أخرى في الأثناء. ستُوقّع مرة أخرى.")).put("data", new org.json.JSONObject().put("conflict", true));
        }

        final var sentAt = DateFormats.FORMATTER.format(Instant.ofEpochMilli(ApiResponses.currentTime().wallClock));
        // The attempt is stored as unanswered and unsuccessful, with an empty final QR code and
        // final XML, and with both timestamps set to the same send time.
        final var attempt = new org.json.JSONObject().put("uuid", request.optString("uuid")).put("e_invoicing_integration_uuid", integration.uuid).put("type", request.optString("type")).put("subtype", subtype).put("invoice_xml_before_signing", request.optString("invoice_xml_before_signing")).put("invoice_xml_after_signing", request.optString("invoice_xml_after_signing")).put("invoice_hash", request.optString("invoice_hash")).put("qr_code", request.optString("qr_code")).put("final_qr_code", "").put("final_invoice_xml", "").put("invoice_counter", request.getLong("invoice_counter")).put("invoice_uuid", request.optString("invoice_uuid")).put("response", new org.json.JSONObject()).put("success", false).put("answered", false).put("created_at", sentAt).put("updated_at", sentAt);
        // The counter and hash are copied from the JSON into their own columns, beside the full
        // JSON kept in data.
        database.execute("INSERT INTO zatca_attempts (uuid, company_uuid, invoice_uuid, integration_uuid, invoice_counter, invoice_hash, data) VALUES (?, ?, ?, ?, ?, ?, ?)", attempt.getString("uuid"), uuid, companyUuid, integration.uuid, attempt.getLong("invoice_counter"), attempt.getString("invoice_hash"), attempt.toString());

        // The invoice in the response is built by refreshInvoiceJson after the attempt row is
        // inserted.
        final var json = new org.json.JSONObject().put("invoice", service.refreshInvoiceJson(companyUuid));
        return ApiResponses.success(json);
    }

    // Lets the checked JSONException leave the task unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased and T is inferred as RuntimeException, so the JSONException is thrown
        // as is, without a wrapper.
        throw (T) thrown;
    }
}
