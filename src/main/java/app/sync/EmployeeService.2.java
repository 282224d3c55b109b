package app.sync;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.collections.Lists;
import app.common.ZatcaService;
import kotlin.jvm.internal.Intrinsics;

/**
 * Works on employees, expenses, purchases and expense categories held in the local store.
 */
public final class EmployeeService {

    public final OutboxStore store;
    public final LocalDatabaseHelper database;
    public final ApiClient session;

    /**
     * Applies a partial edit onto an existing expense. A field is overwritten only when
     * the input names it, so omitted fields keep their current values. The timestamp is
     * refreshed and tax and total are recomputed.
     */
    public JSONObject applyExpenseUpdate(String companyUuid, JSONObject current, JSONObject body, boolean userIsOwner) throws JSONException {
        // The edits go onto a copy parsed from the text of current, so the caller's object is left
        // unchanged.
        JSONObject record = new JSONObject(current.toString());
        record.put("updated_at", DateFormats.nowIso());
        if (body.has("category_uuid")) {
            String categoryUuid = body.optString("category_uuid");

            // An empty category_uuid clears the category. An unknown uuid also stores JSON null,
            // so a category is never kept that the store cannot resolve.
            if (categoryUuid.length() == 0) {
                record.put("category", JSONObject.NULL);
            } else {
                JSONObject category = store.findRecord("expense_categories", companyUuid, categoryUuid);
                record.put("category", category != null ? (Object) category : JSONObject.NULL);
            }
        }

        // Values are copied as sent, with no type or format check, so a numeric subtotal stays a
        // number in the record.
        for (String field : (List<String>) Lists.listOf(new String[]{"date", "paid_to", "method", "subtotal", "tax_percentage", "note"})) {
            if (body.has(field)) record.put(field, body.get(field));
        }
        // Only an owner can set receipt details. For anyone else the request falls through to the
        // clearing branch, which applies only when receipt is exactly the empty string.
        if (body.has("receipt_name") && userIsOwner) {
            record.put("receipt_name", body.optString("receipt_name"));
            record.put("receipt_size", body.optLong("receipt_size"));
        } else if (body.has("receipt") && Intrinsics.areEqual(body.opt("receipt"), "")) {
            record.put("receipt_name", "");
            record.put("receipt_size", 0);
        }
        // Subtotal and percentage are read from the merged record, so an edit to just one of them
        // is still priced with the stored value of the other.
        String subtotalText = record.optString("subtotal");

        BigInteger subtotal = MoneyUtils2.parseAmount(subtotalText);

        String percentageText = record.optString("tax_percentage");

        ZatcaService pair =
                MoneyUtils2.calculateTax(subtotal, MoneyUtils2.parseAmount(percentageText));

        JSONObject error = (JSONObject) pair.third;

        // When the tax calculation reports an error, the copied tax and total are kept as they
        // were.
        if (error == null) {
            String tax = (String) pair.first;

            String total = (String) pair.second;

            record.put("tax", tax).put("total", total);
        }

        return record;
    }

    /**
     * Clears a category uuid from the company's queued expense changes in the outbox.
     */
    public void clearCategoryFromOutbox(String companyUuid, String categoryUuid) {
        try {
            String[] args = {companyUuid};

            ArrayList<OutboxEntry> queued = store.queryOutbox("SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND entity = 'expense'", args);

            for (OutboxEntry entry : queued) {
                JSONObject payload = new JSONObject(entry.data);
                // The has() check matters because optString yields "" for a missing key. Without
                // it, clearing an empty categoryUuid would also rewrite entries that never carried
                // a category.
                if (Intrinsics.areEqual(payload.optString("category_uuid"), categoryUuid) && payload.has("category_uuid")) {
                    // The uuid is blanked rather than removed, because an empty category_uuid is
                    // what applyExpenseUpdate treats as clearing the category.
                    payload.put("category_uuid", "");
                    Object[] args2 = {payload.toString(), entry.uuid};
                    database.executeUpdate("UPDATE outbox SET data = ? WHERE uuid = ?", args2);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Deletes an expense category, failing when it does not exist.
     */
    public JSONObject deleteCategory(String companyUuid, String categoryUuid) throws JSONException {
        if (store.findRecord("expense_categories", companyUuid, categoryUuid) == null) {
            BigInteger bigInteger = MoneyUtils2.MAX_AMOUNT;

            return ApiResponses.failure(ApiResponses.error("Category not found.", "الفئة غير موجودة."));
        }
        return store.runRequest(new DeleteRecordTask(this, companyUuid, categoryUuid, 0));
    }

    /**
     * Deletes a draft purchase. A purchase that is not a draft, or whose confirmation
     * is already queued, cannot be deleted.
     */
    public JSONObject deletePurchase(String companyUuid, String purchaseUuid) throws JSONException {
        JSONObject purchase = store.findRecord("purchases", companyUuid, purchaseUuid);

        if (purchase == null) {
            return ApiResponses.failure(MoneyUtils.notFoundError());
        }
        // Status must be exactly "draft", so a missing status is rejected. A queued confirm also
        // blocks deletion while the local status still reads draft.
        if (!Intrinsics.areEqual(purchase.optString("status"), "draft") || findConfirmation(purchaseUuid) != null) {
            BigInteger bigInteger = MoneyUtils.MAX_AMOUNT;

            return ApiResponses.failure(ApiResponses.error(
                    "A confirmed purchase cannot be deleted.",
                    "لا يمكن حذف المشتريات بعد تأكيدها."));
        }
        return store.runRequest(new SyncTask(this, companyUuid, purchaseUuid, 5));
    }

    /**
     * Deletes one payment from a purchase. Fails with "Payment not found." when the
     * payment is not attached to the purchase.
     */
    public JSONObject deletePayment(String companyUuid, String purchaseUuid, String paymentUuid) throws JSONException {
        JSONObject purchase = store.findRecord("purchases", companyUuid, purchaseUuid);

        if (purchase == null) {
            return ApiResponses.failure(MoneyUtils.notFoundError());
        }
        JSONArray attached = purchase.optJSONArray("payments");
        // A purchase without a payments array is treated as having none, so it fails with "Payment
        // not found."
        if (attached == null) attached = new JSONArray();

        boolean found = false;
        for (int i = 0; i < attached.length(); i++) {
            if (Intrinsics.areEqual(attached.getJSONObject(i).optString("uuid"), paymentUuid)) found = true;
        }
        if (!found) {
            BigInteger bigInteger = MoneyUtils.MAX_AMOUNT;

            return ApiResponses.failure(ApiResponses.error(
                    "Payment not found.", "الدفعة غير موجودة."));
        }
        return store.runRequest(new PostingTask(this, companyUuid, paymentUuid, purchaseUuid, 4));
    }

    /**
     * Finds the signed-in user's employee record in a company. Returns null for a company
     * the user owns, and the default employee when no record matches.
     */
    public JSONObject getCurrentEmployee(String companyUuid) throws IOException, JSONException {
        // Only an owned value of exactly 1 returns null. Any other value goes on to the employee
        // lookup.
        if (database.queryLong("SELECT owned FROM companies WHERE uuid = ?", companyUuid) == 1) {
            return null;
        }
        JSONObject signedIn = session.user;

        String signedInUuid;
        if (signedIn != null) {
            String optString = signedIn.optString("uuid");

            signedInUuid = optString;
        } else {
            signedInUuid = null;
        }

        // With no signed-in user the uuid is empty, and the length check in the loop then matches
        // no row, so the default employee is returned.
        if (signedInUuid == null) {
            signedInUuid = "";
        }
        ArrayList rows = database.queryStrings("SELECT data FROM employees WHERE company_uuid = ?", companyUuid);

        for (Object d : rows) {
            JSONObject row = new JSONObject((String) d);
            JSONObject user = row.optJSONObject("user");

            if (signedInUuid.length() > 0 && user != null && Intrinsics.areEqual(user.optString("uuid"), signedInUuid)) {
                return row;
            }
        }
        return defaultEmployee("");
    }

    /** A record counts as the current user's when its nested user matches the session. */
    public boolean isCurrentUser(JSONObject user, JSONObject record) {
        JSONObject session = this.session.user;

        String uuid;
        if (session != null) {
            String s = session.optString("uuid");

            uuid = s;
        } else {
            uuid = null;
        }

        if (uuid == null) uuid = "";
        JSONObject nested = record.optJSONObject("user");

        // Only the presence of user is checked. The match itself compares the nested record's uuid
        // with the session uuid, and an empty session uuid never matches.
        return user != null && nested != null && uuid.length() > 0 && Intrinsics.areEqual(nested.optString("uuid"), uuid);
    }

    /** Finds the queued confirmation of a purchase, if one exists. */
    public OutboxEntry findConfirmation(String purchaseUuid) {
        ArrayList<OutboxEntry> entries = store.findOutboxByEntity("purchase", purchaseUuid);
        for (OutboxEntry entry : entries) {
            // If several confirm entries exist, the first one in the store's returned order is
            // used.
            if (entry.action.equals("confirm")) return entry;
        }
        return null;
    }


    /** The cached permission sections, mapping each section key to its permission codes. */
    public LinkedHashMap<String, ArrayList<String>> loadPermissionMap() {
        LinkedHashMap map = new LinkedHashMap();
        JSONArray sections;
        // A setting that is not a JSON array yields an empty map instead of an exception.
        try { sections = new JSONArray(database.getSetting("permission_sections", "[]")); } catch (JSONException e) { sections = new JSONArray(); }

        int sectionCount = sections.length();
        for (int i = 0; i < sectionCount; i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            ArrayList codes = new ArrayList();
            JSONArray rows = section.optJSONArray("codes");
            if (rows == null) rows = new JSONArray();
            int codeCount = rows.length();
            for (int j = 0; j < codeCount; j++) {
                // A code row that is not an object still adds "", so positions within a section
                // are kept.
                JSONObject row = rows.optJSONObject(j);
                String code;
                if (row != null) {
                    String optString = row.optString("code");

                    code = optString;
                } else {
                    code = null;
                }
                if (code == null) code = "";
                codes.add(code);
            }
            // A repeated key replaces the earlier section's codes but keeps its first insertion
            // position. A missing key is stored under "".
            map.put(section.optString("key"), codes);
        }
        return map;
    }

    /**
     * Updates a purchase offline by merging only the supplied fields onto the existing
     * record: items are rebuilt when provided (or re-priced when the discount moved),
     * and the discount is re-allocated with totals recomputed.
     */
    public JSONObject updatePurchase(String companyUuid, JSONObject purchase, JSONObject body) throws JSONException {
        String now = DateFormats.nowIso();

        JSONObject updated = new JSONObject(purchase.toString());
        updated.put("updated_at", now);

        // Swap in the full supplier record when its uuid is provided.
        if (body.has("supplier_uuid")) {
            String supplierUuid = body.getString("supplier_uuid");
            JSONObject supplier = store.findRecord("suppliers", companyUuid, supplierUuid);

            // An unknown supplier uuid leaves the existing supplier in place, unlike expense
            // categories, which are set to null.
            if (supplier != null) updated.put("supplier", supplier);
        }
        if (body.has("date")) updated.put("date", body.getString("date"));
        if (body.has("supplier_invoice_number")) updated.put("supplier_invoice_number", body.getString("supplier_invoice_number"));
        if (body.has("note")) updated.put("note", body.getString("note"));
        if (body.has("discount_type")) {
            updated.put("discount_type", body.getString("discount_type"));
            // discount_value must come with discount_type; getString throws JSONException when it
            // is absent.
            updated.put("discount_value", body.getString("discount_value"));
        }

        // Items rebuilt from the body when provided, otherwise the existing lines (still
        // re-priced when the discount changed).
        ArrayList<TaxLine> itemLines;
        if (body.has("items")) {
            itemLines = new ArrayList();

            JSONArray raw = body.getJSONArray("items");

            for (int i = 0; i < raw.length(); i++) {
                JSONObject entry = raw.getJSONObject(i);

                String optString = entry.optString("item_uuid");

                JSONObject item = store.findRecord("items", companyUuid, optString);
                long quantity = entry.optLong("quantity");
                String costText = entry.optString("cost");

                BigInteger cost = MoneyUtils.parseCents(costText);
                // Each incoming item must carry a uuid, otherwise getString throws.
                String itemUuid = entry.getString("uuid");

                String name;
                if (item != null) {
                    String optString2 = item.optString("name");

                    name = optString2;
                } else {
                    name = null;
                }

                if (name == null) name = "";
                String taxPercentageText = entry.optString("tax_percentage");

                // A new line's subtotal is cost times quantity, e.g. cost 1250 with quantity 3
                // gives 3750 in the same units. createdAt is null so the line is stamped with now
                // below.
                itemLines.add(new TaxLine(itemUuid, optString, name, quantity, cost, MoneyUtils.parseCents(taxPercentageText), cost.multiply(BigInteger.valueOf(quantity)), null));
            }
        } else if (body.has("discount_type")) {
            itemLines = new ArrayList();

            JSONArray raw = updated.optJSONArray("items");

            if (raw == null) raw = new JSONArray();

            for (int i = 0; i < raw.length(); i++) {
                JSONObject entry = raw.getJSONObject(i);

                String itemUuid = entry.optString("uuid");

                // isNull keeps a JSON-null item_uuid as Java null, so it is written back as JSON
                // null and not as text.
                String optString = entry.isNull("item_uuid") ? null : entry.optString("item_uuid");
                String itemName = entry.optString("name");

                long quantity = entry.optLong("quantity");
                String costText = entry.optString("cost");

                BigInteger cost = MoneyUtils.parseCents(costText);
                String taxPercentageText = entry.optString("tax_percentage");

                BigInteger taxPercentage = MoneyUtils.parseCents(taxPercentageText);
                String subtotalText = entry.optString("subtotal");

                BigInteger subtotal = MoneyUtils.parseCents(subtotalText);

                String createdAt = entry.optString("created_at");

                // Existing lines keep their stored subtotal and created_at; only the discount, tax
                // and totals are recomputed.
                itemLines.add(new TaxLine(itemUuid, optString, itemName, quantity, cost, taxPercentage, subtotal, createdAt));
            }
        } else {
            // With neither items nor a discount change, items and totals stay as stored.
            itemLines = null;
        }

        if (itemLines != null) {
            String optString = updated.optString("discount_type");

            String discountValueText = updated.optString("discount_value");

            DataSource allocation = MoneyUtils.allocateDiscount(itemLines, optString, MoneyUtils.parseCents(discountValueText));

            JSONObject allocationError = (JSONObject) allocation.fifth;

            // On an allocation error, items and totals keep their old values even though
            // discount_type and discount_value were already overwritten above.
            if (allocationError == null) {
                JSONArray allocated = new JSONArray();

                for (TaxLine line : itemLines) {
                    JSONObject entry = new JSONObject().put("uuid", line.uuid);

                    Object obj =line.label;

                    if (obj == null) obj = JSONObject.NULL;

                    // returned_quantity is reset to 0 on every rebuilt line, including lines
                    // re-priced from the existing purchase.
                    JSONObject put21 = entry
                            .put("item_uuid", obj).put("name", line.code).put("quantity", line.quantity).put("returned_quantity", 0).put("cost", MoneyUtils.formatCents(line.amount)).put("tax_percentage", MoneyUtils.formatCents(line.taxHundredths)).put("subtotal", MoneyUtils.formatCents(line.total)).put("discount", MoneyUtils.formatCents(line.subtotal)).put("tax", MoneyUtils.formatCents(line.tax)).put("total", MoneyUtils.formatCents(line.grandTotal));

                    String createdAt = line.description;

                    // New lines get now as created_at; lines kept from the record retain their
                    // original timestamp.
                    if (createdAt == null) createdAt = now;

                    JSONObject put22 = put21.put("created_at", createdAt).put("updated_at", now);

                    allocated.put(put22);
                }

                updated.put("items", allocated);
                updated.put("subtotal", MoneyUtils.formatCents((BigInteger) allocation.first)).put("discount", MoneyUtils.formatCents((BigInteger) allocation.second)).put("tax", MoneyUtils.formatCents((BigInteger) allocation.third)).put("total", MoneyUtils.formatCents((BigInteger) allocation.fourth));
            }
        }

        // This runs on every update, including ones where no pricing changed.
        refreshPurchase(updated);
        return updated;
    }

    /**
     * Validates and resolves a nationality for an employee payload, writing the set value
     * onto the record. Returns a failure response when the nationality uuid does not
     * resolve in the local store, or null on success.
     */
    public JSONObject applyNationality(String companyUuid, JSONObject body, JSONObject record) throws JSONException {
        // The uuid is trimmed. An empty value passes validation and is stored as "", which clears
        // the nationality.
        String uuid = (String) ValidationUtils.trimmedText(body.opt("nationality_uuid")).second;

        if (uuid.length() > 0 && store.findRecord("nationalities", companyUuid, uuid) == null) {
            BigInteger bigInteger = AmountParser.MAX_AMOUNT;

            // The bare error object is returned; a non-null result is how the caller detects
            // failure.
            return ApiResponses.error("Nationality not found.", "الجنسية غير موجودة.");
        }
        // The record is only written once the uuid has resolved or is empty.
        record.put("nationality_uuid", uuid);
        return null;
    }

    /** Rewrites expenses referencing a category uuid to carry the replacement (or null). */
    public void replaceExpenseCategory(String companyUuid, String categoryUuid, Object replacement) throws IOException, JSONException {
        String[] args = {companyUuid};
        ArrayList rows = database.queryStrings("SELECT data FROM expenses WHERE company_uuid = ?", args);

        for (Object d : rows) {
            JSONObject expense = new JSONObject((String) d);
            JSONObject category = expense.optJSONObject("category");

            if (category != null && Intrinsics.areEqual(category.optString("uuid"), categoryUuid)) {
                // replacement is stored as given, for example JSONObject.NULL to detach the
                // category, and each matching expense is upserted on its own.
                expense.put("category", replacement);

                store.upsertRecord("expenses", companyUuid, expense);
            }
        }
    }
}
