package app.sync;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ValuePair;

/**
 * Applies synced create, update, delete and related operations to the locally stored records of
 * one company. Every lookup and write is scoped by the company uuid.
 */
public final class EmployeeService {
    public final int classId;
    public final LocalDatabaseHelper database;
    public final OutboxStore store;
    public final ApiClient session;

    // Adds quantity * direction to every limited item of the list.
    public void adjustQuantities(String companyUuid, List quantities, int direction) throws JSONException {
        switch (this.classId) {
            case 3:
                for (ValuePair entry : (List<ValuePair>) quantities) {
                    String itemUuid = (String) entry.first;
                    int quantity = ((Number) entry.second).intValue();
                    JSONObject record = this.store.findRecord("items", companyUuid, itemUuid);
                    // Missing items and items flagged unlimited are left untouched. With quantity
                    // 3 and direction -1, a stored quantity of 10 becomes 7.
                    if (record != null && !record.optBoolean("unlimited")) {
                        record.put("quantity", record.optInt("quantity") + (quantity * direction));
                        this.store.upsertRecord("items", companyUuid, record);
                    }
                }
                return;
            default:
                for (ValuePair entry2 : (List<ValuePair>) quantities) {
                    String itemUuid2 = (String) entry2.first;
                    int quantity2 = ((Number) entry2.second).intValue();
                    JSONObject record2 = this.store.findRecord("items", companyUuid, itemUuid2);
                    if (record2 != null && !record2.optBoolean("unlimited")) {
                        record2.put("quantity", record2.optInt("quantity") + (quantity2 * direction));
                        this.store.upsertRecord("items", companyUuid, record2);
                    }
                }
                return;
        }
    }

    /**
     * A delete removes the row whether or not it exists. An update for an unknown uuid is dropped,
     * so a late update cannot bring a deleted employee back. Any other operation builds a new
     * record.
     */
    public void saveEmployee(String companyUuid, String operation, String uuid, String imageMediaUuid, JSONObject payload) throws JSONException {
        if (operation.equals("delete")) {
            this.database.execute("DELETE FROM employees WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            return;
        }
        JSONObject existing = this.store.findRecord("employees", companyUuid, uuid);
        if (existing == null && operation.equals("update")) {
            return;
        }
        JSONObject source = existing != null ? existing : newEmployee(uuid);
        // The record is a fresh object parsed from the source's text, so edits below do not reach
        // the object returned by the store. updated_at is set before the payload is copied, so a
        // payload updated_at key overwrites it.
        JSONObject record = new JSONObject(source.toString()).put("updated_at", Clock.timestamp());
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key != null) {
                // Reference keys are resolved to their records; all other keys are copied as they are.
                switch (key) {
                    case "country_uuid": {
                        String optString = payload.optString(key);
                        Object country;
                        // An empty or unknown country id is stored as JSON null. The country_uuid
                        // key itself is never copied, because the case ends with continue.
                        if (optString.length() == 0 || (country = this.store.findCountry(optString)) == null) {
                            country = JSONObject.NULL;
                        }
                        record.put("country", country);
                        continue;
                    }
                    case "permissions": {
                        record.put("permissions", toPermissionsObject(payload.opt(key)));
                        continue;
                    }
                    // A uuid in the payload never replaces the record's own uuid.
                    case "uuid":
                        continue;
                    case "image": {
                        // A payload image value is always discarded. The image is set only from
                        // imageMediaUuid below, so an image key without a media uuid leaves "".
                        record.put("image", "");
                        continue;
                    }
                    case "nationality_uuid": {
                        String optString2 = payload.optString(key);
                        Object nationality;
                        if (optString2.length() == 0 || (nationality = this.store.findRecord("nationalities", companyUuid, optString2)) == null) {
                            nationality = JSONObject.NULL;
                        }
                        record.put("nationality", nationality);
                        continue;
                    }
                    default:
                        break;
                }
            }
            record.put(key, payload.get(key));
        }
        // imageMediaUuid must not be null. When it is empty, the image already on the record is
        // kept.
        if (imageMediaUuid.length() > 0) {
            record.put("image", "/media/" + imageMediaUuid);
        }
        OutboxStore outboxStore = this.store;
        outboxStore.upsertRecord("employees", companyUuid, record);
    }

    public void saveExpense(String companyUuid, String operation, String uuid, JSONObject payload, String actorUuid, boolean appendTimestamp) {
        try {
            if (operation.equals("delete")) {
                this.database.execute("DELETE FROM expenses WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
                return;
            }
            JSONObject existing = this.store.findRecord("expenses", companyUuid, uuid);
            if (existing == null && operation.equals("update")) {
                return;
            }
            if (existing == null) {
                String now = Clock.timestamp();
                JSONObject session = this.session.user;
                Object SessionUserJSONObject = session;
                // created_by is the session user only when that user's uuid equals actorUuid. With
                // no session, or a different actor, it is JSON null.
                if (session != null) {
                    if (!Objects.equals(session.optString("uuid"), actorUuid)) {
                        SessionUserJSONObject = JSONObject.NULL;
                    }
                } else {
                    SessionUserJSONObject = JSONObject.NULL;
                }
                JSONObject newExpense = new JSONObject().put("uuid", uuid).put("category", JSONObject.NULL).put("created_by", SessionUserJSONObject).put("number", "").put("sequence", 0).put("date", payload.optString("date")).put("paid_to", "").put("method", "cash").put("subtotal", "0.00").put("tax_percentage", "0.00").put("tax", "0.00").put("total", "0.00").put("note", "").put("receipt_name", "").put("receipt_size", 0).put("created_at", now).put("updated_at", now);
                OutboxStore outboxStore = this.store;
                // The new expense starts with zero amounts and cash as the method. The payload is
                // then applied to it by applyExpenseUpdate.
                outboxStore.upsertRecord("expenses", companyUuid, applyExpenseUpdate(companyUuid, newExpense, payload, appendTimestamp));
                return;
            }
            this.store.upsertRecord("expenses", companyUuid, applyExpenseUpdate(companyUuid, existing, payload, appendTimestamp));
        } catch (Throwable th) {
            // Every failure, JSONException included, leaves through rethrow. This method declares
            // no checked exceptions.
            throw rethrow(th);
        }
    }

    public void saveExpenseCategory(String companyUuid, String operation, String uuid, JSONObject payload) {
        try {
            if (operation.equals("delete")) {
                this.database.execute("DELETE FROM expense_categories WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
                Object JSONObject_NULL = JSONObject.NULL;
                // replaceExpenseCategory runs only after the row is deleted, and it is given JSON
                // null instead of a category.
                replaceExpenseCategory(companyUuid, uuid, JSONObject_NULL);
                return;
            }
            String now = Clock.timestamp();
            JSONObject existing = this.store.findRecord("expense_categories", companyUuid, uuid);
            if (existing == null && operation.equals("update")) {
                return;
            }
            // On update the existing object is modified in place, and its name is kept when the
            // payload has no name key. created_at is set only for a new category.
            JSONObject category = (existing == null ? new JSONObject().put("uuid", uuid).put("name", payload.optString("name")).put("created_at", now) : existing.put("name", payload.has("name") ? payload.optString("name") : existing.optString("name"))).put("updated_at", now);
            OutboxStore outboxStore = this.store;
            outboxStore.upsertRecord("expense_categories", companyUuid, category);
            // This runs after the upsert, so it gets the same object that was stored.
            replaceExpenseCategory(companyUuid, uuid, category);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public void savePurchase(String companyUuid, String operation, String uuid, String actorUuid, JSONObject payload) throws JSONException {
        if (operation.equals("delete")) {
            this.database.execute("DELETE FROM purchases WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            return;
        }
        JSONObject existing = this.store.findRecord("purchases", companyUuid, uuid);
        // A confirm for an unknown purchase does nothing. confirmed_by is filled only while it is
        // null, so a repeated confirm keeps the first confirmer.
        if (operation.equals("confirm")) {
            if (existing != null) {
                existing.put("status", "confirmed").put("confirmed_at", payload.optString("confirmed_at")).put("updated_at", Clock.timestamp());
                if (existing.isNull("confirmed_by")) {
                    JSONObject session = this.session.user;
                    existing.put("confirmed_by", session != null ? session : JSONObject.NULL);
                }
                this.store.upsertRecord("purchases", companyUuid, existing);
                JSONArray optJSONArray = existing.optJSONArray("items");
                if (optJSONArray == null) {
                    optJSONArray = new JSONArray();
                }
                // Each confirmed line sets its item's unit cost to (subtotal - discount) / quantity.
                int i2 = 0;
                int length = optJSONArray.length();
                while (i2 < length) {
                    int i3 = i2 + 1;
                    JSONObject line = optJSONArray.getJSONObject(i2);
                    // Lines with no item or a quantity of zero or less are skipped. This also
                    // keeps the division below from having a zero divisor. Example: subtotal
                    // 10.00, discount 1.00 and quantity 4 give a cost of 2.25.
                    if (!line.isNull("item_uuid") && line.optLong("quantity") > 0) {
                        String optString = line.optString("item_uuid");
                        JSONObject item = this.store.findRecord("items", companyUuid, optString);
                        if (item != null) {
                            String optString2 = line.optString("subtotal");
                            BigInteger netAmount = MoneyMath.parseCents(optString2).subtract(MoneyMath.parseCents(line.optString("discount")));
                            BigInteger bigIntegerValueOf = BigInteger.valueOf(line.optLong("quantity"));
                            item.put("cost", MoneyMath.formatCents(MoneyMath.divideRoundUp(netAmount, bigIntegerValueOf)));
                            this.store.upsertRecord("items", companyUuid, item);
                        }
                    }
                    i2 = i3;
                }
                return;
            }
            return;
        }
        // This is reached for every operation except delete and confirm. An update for a missing
        // purchase is ignored. Any other operation on a missing purchase creates a draft with zero
        // totals and empty lists, which updatePurchase then fills from the payload.
        if (existing != null || !operation.equals("update")) {
            if (existing != null) {
                this.store.upsertRecord("purchases", companyUuid, updatePurchase(companyUuid, existing, payload));
                return;
            }
            String now = Clock.timestamp();
            JSONObject newPurchase = new JSONObject().put("uuid", uuid).put("supplier", JSONObject.NULL).put("created_by", findSessionByUuid(actorUuid)).put("confirmed_by", JSONObject.NULL).put("number", "").put("sequence", 0).put("status", "draft").put("supplier_invoice_number", "").put("date", payload.optString("date")).put("note", "").put("discount_type", "percentage").put("discount_value", "0.00").put("subtotal", "0.00").put("discount", "0.00").put("tax", "0.00").put("total", "0.00").put("returned", "0.00").put("returned_tax", "0.00").put("paid", "0.00").put("refunded", "0.00").put("balance", "0.00").put("items", new JSONArray()).put("returns", new JSONArray()).put("payments", new JSONArray()).put("confirmed_at", JSONObject.NULL).put("created_at", now).put("updated_at", now);
            OutboxStore outboxStore = this.store;
            outboxStore.upsertRecord("purchases", companyUuid, updatePurchase(companyUuid, newPurchase, payload));
        }
    }

    public void savePurchasePayment(String companyUuid, String operation, String purchaseUuid, String paymentUuid, JSONObject payload, String actorUuid) throws JSONException {
        // Payments on an unknown purchase are ignored without error.
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, purchaseUuid);
        if (purchase != null) {
            String now = Clock.timestamp();
            JSONArray optJSONArray = purchase.optJSONArray("payments");
            if (optJSONArray == null) {
                optJSONArray = new JSONArray();
            }
            if (operation.equals("delete")) {
                // The list is rebuilt without the matching uuid. Deleting a uuid that is not
                // present still refreshes updated_at and the totals.
                JSONArray payments = new JSONArray();
                int i2 = 0;
                int length = optJSONArray.length();
                while (i2 < length) {
                    int i3 = i2 + 1;
                    if (!Objects.equals(optJSONArray.getJSONObject(i2).optString("uuid"), paymentUuid)) {
                        payments.put(optJSONArray.getJSONObject(i2));
                    }
                    i2 = i3;
                }
                JSONObject put = purchase.put("payments", payments).put("updated_at", now);
                // The totals are recomputed on the changed record before it is stored.
                computeReturnTotals(put);
                this.store.upsertRecord("purchases", companyUuid, put);
                return;
            }
            // A payment that is already recorded is not added twice.
            int i4 = 0;
            int length2 = optJSONArray.length();
            while (i4 < length2) {
                int i5 = i4 + 1;
                if (Objects.equals(optJSONArray.getJSONObject(i4).optString("uuid"), paymentUuid)) {
                    return;
                } else {
                    i4 = i5;
                }
            }
            JSONObject put2 = new JSONObject().put("uuid", paymentUuid).put("created_by", findSessionByUuid(actorUuid)).put("kind", payload.optString("kind")).put("method", payload.optString("method")).put("amount", payload.optString("amount")).put("date", payload.optString("date")).put("note", payload.optString("note")).put("created_at", now).put("updated_at", now);
            JSONArray optJSONArray2 = optJSONArray;
            // This appends to the array taken from the purchase, which is then put back under the
            // same key.
            optJSONArray2.put(put2);
            JSONObject put3 = purchase.put("payments", optJSONArray2).put("updated_at", now);
            computeReturnTotals(put3);
            this.store.upsertRecord("purchases", companyUuid, put3);
        }
    }

    public void savePurchaseReturn(String companyUuid, String purchaseUuid, String returnUuid, String actorUuid, JSONObject payload) throws JSONException {
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, purchaseUuid);
        if (purchase != null) {
            JSONArray optJSONArray = purchase.optJSONArray("returns");
            if (optJSONArray == null) {
                optJSONArray = new JSONArray();
            }
            int i2 = 0;
            int length = optJSONArray.length();
            while (i2 < length) {
                int i3 = i2 + 1;
                // A return whose uuid is already recorded is ignored, which makes replaying it
                // harmless.
                if (Objects.equals(optJSONArray.getJSONObject(i2).optString("uuid"), returnUuid)) {
                    return;
                } else {
                    i2 = i3;
                }
            }
            JSONArray optJSONArray2 = payload.optJSONArray("items");
            if (optJSONArray2 == null) {
                optJSONArray2 = new JSONArray();
            }
            List returnLines = buildReturnLines(purchase, optJSONArray2).items;
            // When buildReturnLines yields no list, nothing is stored and the purchase is
            // unchanged.
            if (returnLines == null) {
                return;
            }
            String now = Clock.timestamp();
            BigInteger subtotal = BigInteger.ZERO;
            BigInteger tax = subtotal;
            BigInteger discount = tax;
            JSONArray items = new JSONArray();
            Iterator it = returnLines.iterator();
            while (it.hasNext()) {
                LineItem line = (LineItem) it.next();
                BigInteger itemSubtotal = line.subtotal;
                BigInteger itemTax = line.tax;
                BigInteger itemDiscount = line.discount;
                JSONObject purchaseItem = line.item;
                subtotal = subtotal.add(itemSubtotal);
                discount = discount.add(itemDiscount);
                tax = tax.add(itemTax);
                // Each return line gets a new random uuid. Only the returnUuid check above
                // prevents duplicates on replay.
                JSONObject put = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("purchase_item_uuid", purchaseItem.optString("uuid"));
                Object JSONObject_NULL = purchaseItem.opt("item_uuid");
                if (JSONObject_NULL == null) {
                    // A missing item_uuid is written as JSON null so the key is kept. In org.json,
                    // putting Java null removes the key.
                    JSONObject_NULL = JSONObject.NULL;
                }
                items.put(put.put("item_uuid", JSONObject_NULL).put("name", purchaseItem.optString("name")).put("quantity", line.quantity).put("cost", purchaseItem.optString("cost")).put("tax_percentage", purchaseItem.optString("tax_percentage")).put("subtotal", MoneyMath.formatCents(itemSubtotal)).put("discount", MoneyMath.formatCents(itemDiscount)).put("tax", MoneyMath.formatCents(itemTax)).put("total", MoneyMath.formatCents(itemSubtotal.subtract(itemDiscount).add(itemTax))).put("created_at", now).put("updated_at", now));
            }
            JSONArray returns = optJSONArray;
            // Line totals and return totals follow the same rule, subtotal - discount + tax. For
            // example, 10.00 - 1.00 + 1.35 gives 10.35.
            BigInteger total = subtotal.subtract(discount).add(tax);
            returns.put(new JSONObject().put("uuid", returnUuid).put("created_by", findSessionByUuid(actorUuid)).put("number", "").put("date", payload.optString("date")).put("note", payload.optString("note")).put("subtotal", MoneyMath.formatCents(subtotal)).put("discount", MoneyMath.formatCents(discount)).put("tax", MoneyMath.formatCents(tax)).put("total", MoneyMath.formatCents(total)).put("items", items).put("created_at", now).put("updated_at", now));
            JSONObject put2 = purchase.put("returns", optJSONArray).put("updated_at", now);
            computeReturnTotals(put2);
            this.store.upsertRecord("purchases", companyUuid, put2);
        }
    }

    public void saveStockCount(String companyUuid, String uuid, String actorUuid, JSONObject payload) throws JSONException {
        // A stock count is written only once per uuid. Later syncs of the same count are ignored.
        if (this.store.findRecord("stock_counts", companyUuid, uuid) != null) {
            return;
        }
        JSONObject session = this.session.user;
        Object SessionUserJSONObject = session;
        String optString = payload.optString("counted_at");
        JSONArray optJSONArray = payload.optJSONArray("lines");
        if (optJSONArray == null) {
            optJSONArray = new JSONArray();
        }
        JSONArray items = new JSONArray();
        int length = optJSONArray.length();
        int i2 = 0;
        while (i2 < length) {
            int i3 = i2 + 1;
            JSONObject line = optJSONArray.getJSONObject(i2);
            long jOptLong = line.optLong("system_quantity");
            long jOptLong2 = line.optLong("counted_quantity");
            // difference is counted minus system, so system 10 and counted 7 store -3. Line
            // timestamps come from counted_at, not the clock.
            items.put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("item_uuid", line.optString("item_uuid")).put("name", line.optString("name")).put("system_quantity", jOptLong).put("counted_quantity", jOptLong2).put("difference", jOptLong2 - jOptLong).put("created_at", optString).put("updated_at", optString));
            i2 = i3;
        }
        if (session != null) {
            if (!Objects.equals(session.optString("uuid"), actorUuid)) {
                SessionUserJSONObject = JSONObject.NULL;
            }
        } else {
            SessionUserJSONObject = JSONObject.NULL;
        }
        OutboxStore outboxStore = this.store;
        JSONObject stockCount = new JSONObject().put("uuid", uuid).put("created_by", SessionUserJSONObject).put("note", payload.optString("note")).put("items", items).put("counted_at", optString);
        // counted_at must be an ISO instant, or Instant.parse in localDateOf throws. The date is
        // the company-local day of that instant.
        JSONObject put = stockCount.put("date", localDateOf(companyUuid, optString)).put("created_at", optString).put("updated_at", optString);
        outboxStore.upsertRecord("stock_counts", companyUuid, put);
    }

    /**
     * Returns null when both checks pass. The terminal check comes first, so its error wins when
     * both fail.
     */
    public JSONObject permissionError(Object value, String label) {
        if (!this.store.hasTerminal(label)) {
            return NoSessionResponse.noTerminalError();
        }
        if (!Validation.isNonBlank(value)) {
            return Validation.invalidIdentifierError();
        }
        return null;
    }

    public String localDateOf(String companyUuid, String utcInstant) throws JSONException {
        String timeZoneId;
        String[] strArr = {companyUuid};
        String raw = this.database.queryString("SELECT data FROM companies WHERE uuid = ?", strArr);
        if (raw != null) {
            JSONObject json = new JSONObject(raw);
            // The fallback zone is used when the company row or its time_zone key is missing. An
            // invalid zone id makes ZoneId.of throw.
            timeZoneId = json.optString("time_zone", "Asia/Riyadh");
        } else {
            timeZoneId = "Asia/Riyadh";
        }
        // The local day can differ from the UTC day. In a zone three hours ahead of UTC, 22:00 UTC
        // already falls on the next day.
        ZonedDateTime localDateTime = Instant.parse(utcInstant).atZone(ZoneId.of(timeZoneId));
        String localDate = localDateTime.toLocalDate().toString();
        return localDate;
    }

    public String todayForCompany(String companyUuid) throws JSONException {
        String timeZoneId;
        String[] strArr = new String[1];
        strArr[0] = companyUuid;
        String raw = this.database.queryString("SELECT data FROM companies WHERE uuid = ?", strArr);
        if (raw != null) {
            JSONObject json = new JSONObject(raw);
            timeZoneId = json.optString("time_zone", "Asia/Riyadh");
        } else {
            timeZoneId = "Asia/Riyadh";
        }
        // Uses the same zone fallback as localDateOf, applied to the current time.
        String today = Instant.ofEpochMilli(NoSessionResponse.currentTime().epochMillis).atZone(ZoneId.of(timeZoneId)).toLocalDate().toString();
        return today;
    }

    public JSONObject confirmPurchase(String companyUuid, String uuid) throws JSONException {
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, uuid);
        if (purchase == null) {
            return NoSessionResponse.failure(MoneyMath.purchaseNotFound());
        }
        // Only drafts with no recorded confirmation can be confirmed.
        if (!Objects.equals(purchase.optString("status"), "draft") || findConfirmation(uuid) != null) {
            BigInteger maxTotal2 = MoneyMath.maxTotal;
            return NoSessionResponse.failure(NoSessionResponse.bilingualMessage("This purchase is already confirmed.",
                    "\u062a\u0645 \u062a\u0623\u0643\u064a\u062f \u0647\u0630\u0647 \u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a \u0628\u0627\u0644\u0641\u0639\u0644."));
        }
        JSONArray optJSONArray = purchase.optJSONArray("items");
        if (optJSONArray == null) {
            optJSONArray = new JSONArray();
        }
        if (optJSONArray.length() == 0) {
            BigInteger maxTotal3 = MoneyMath.maxTotal;
            return NoSessionResponse.failure(NoSessionResponse.bilingualMessage("Add at least one item to the purchase.",
                    "\u0623\u0636\u0641 \u0635\u0646\u0641\u064b\u0627 \u0648\u0627\u062d\u062f\u064b\u0627 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644 \u0625\u0644\u0649 \u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a."));
        }
        // Every line must still refer to an existing item.
        int length = optJSONArray.length();
        int i2 = 0;
        while (i2 < length) {
            int i3 = i2 + 1;
            JSONObject line = optJSONArray.getJSONObject(i2);
            // A line with a null item_uuid counts as deleted, the same as an item that is no
            // longer found.
            JSONObject item = line.isNull("item_uuid") ? null : this.store.findRecord("items", companyUuid, line.optString("item_uuid"));
            if (item == null) {
                String rawName = line.optString("name");
                return NoSessionResponse.failure(NoSessionResponse.bilingualMessage(rawName + " was deleted from the items. Edit the purchase before confirming it.",
                        "\u062a\u0645 \u062d\u0630\u0641 " + rawName
                        + " \u0645\u0646 \u0627\u0644\u0623\u0635\u0646\u0627\u0641. \u0639\u062f\u0651\u0644 \u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a \u0642\u0628\u0644 \u062a\u0623\u0643\u064a\u062f\u0647\u0627."));
            }
            i2 = i3;
        }
        ArrayList stockChanges = parseItemQuantities(purchase);
        JSONObject requestBody = new JSONObject().put("confirmed_at", Clock.timestamp()).put("stock", toStockJson(stockChanges));
        JSONObject session = this.session.user;
        String userUuid;
        if (session == null || (userUuid = session.optString("uuid")) == null) {
            // A missing session user gives an empty user uuid.
            userUuid = "";
        }
        // The stock changes are passed both in the request body and to the task itself.
        return this.store.runRequest(new LocalTask(this, companyUuid, uuid, requestBody, userUuid, stockChanges, 4));
    }
}
