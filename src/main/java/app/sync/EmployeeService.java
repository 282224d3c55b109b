package app.sync;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lists.EmptyItems;
import outcomes.FieldDef;
import app.sync.Pair;
import text.StringUtils;

// Local records for employees, expenses, purchases and stock. The kind passed to the
// constructor decides which outbox entities this instance registers handlers for.
public final class EmployeeService {
    public final int discountLimitTaken;
    public final LocalDatabaseHelper database;
    public final ApiClient session;
    public final OutboxStore store;

    /**
     * Each branch assigns the three final fields before its early return, because Java requires
     * every final field to be set on every path. Kind 1 registers employee handlers, 2 expense, 3
     * purchase and 4 stock; any other kind registers nothing. Handlers are keyed by entity name in
     * the shared map, so a second instance of the same kind replaces the first one's handlers.
     */
    public EmployeeService(LocalDatabaseHelper database, ApiClient session, OutboxStore store, int kind) {
        discountLimitTaken = kind;
        switch (kind) {
            case 1:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    EntityHandler handler = new EntityHandler(0, this);
                    store.handlers.put("employee", handler);
                    return;
                }
            case 2:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    ExpenseHandler handler = new ExpenseHandler(this, 0);
                    Map handlers = store.handlers;
                    handlers.put("expense_category", handler);
                    handlers.put("expense", new ExpenseHandler(this, 1));
                    return;
                }
            case 3:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    PurchaseHandler handler = new PurchaseHandler(this, 0);
                    Map handlers = store.handlers;
                    handlers.put("purchase", handler);
                    handlers.put("purchase_return", new PurchaseHandler(this, 1));
                    handlers.put("purchase_payment", new PurchaseHandler(this, 2));
                    return;
                }
            case 4:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    StockHandler handler = new StockHandler(this, 0);
                    Map handlers = store.handlers;
                    handlers.put("stock_adjustment", handler);
                    handlers.put("stock_count", new StockHandler(this, 1));
                    return;
                }
            default:
                this.database = database;
                this.session = session;
                this.store = store;
                return;
        }
    }

    /**
     * A null array gives an empty list. Entries that are not strings, including JSON nulls and
     * numbers, are dropped without error, so the result can be shorter than the input.
     */
    public static ArrayList toStringList(JSONArray array) {
        ArrayList result = new ArrayList();
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Object value = array.opt(i);
                if (value instanceof String) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Items with a missing or null item_uuid are skipped. A missing quantity becomes 0, and a
     * missing items array yields an empty list.
     */
    public static ArrayList parseItemQuantities(JSONObject data) throws JSONException {
        ArrayList result = new ArrayList();
        JSONArray items = data.optJSONArray("items");
        if (items == null) items = new JSONArray();

        int itemCount = items.length();
        for (int i = 0; i < itemCount; i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.isNull("item_uuid")) {
                Pair pair = new Pair(item.optString("item_uuid"), Integer.valueOf(item.optInt("quantity")));
                result.add(pair);
            }
        }
        return result;
    }

    /**
     * Mutates the purchase in place. It writes returned_quantity onto every item and the summary
     * amounts onto the purchase itself. All arithmetic is in cents as BigInteger, so repeated sums
     * cannot overflow or drift.
     */
    public static void computeReturnTotals(JSONObject purchase) throws JSONException {
        HashMap returnedByItem = new HashMap();
        BigInteger returnedTotal = BigInteger.ZERO;
        BigInteger returnedTax = BigInteger.ZERO;

        JSONArray returns = purchase.optJSONArray("returns");
        if (returns == null) returns = new JSONArray();

        int returnCount = returns.length();
        for (int i = 0; i < returnCount; i++) {
            JSONObject ret = returns.getJSONObject(i);
            String retTotalStr = ret.optString("total");
            BigInteger retTotal = MoneyUtils.parseCents(retTotalStr);
            returnedTotal = returnedTotal.add(retTotal);

            String retTaxStr = ret.optString("tax");
            BigInteger retTax = MoneyUtils.parseCents(retTaxStr);
            returnedTax = returnedTax.add(retTax);

            JSONArray retItems = ret.optJSONArray("items");
            if (retItems == null) retItems = new JSONArray();

            int retItemCount = retItems.length();
            for (int j = 0; j < retItemCount; j++) {
                JSONObject rItem = retItems.getJSONObject(j);
                String itemUuid = rItem.optString("purchase_item_uuid");
                // Several return lines may point at the same purchase item, so their quantities
                // accumulate here. A line without purchase_item_uuid is counted under the empty
                // key.
                Long currentQty = (Long) returnedByItem.get(itemUuid);
                long currentQtyVal = currentQty != null ? currentQty.longValue() : 0L;
                long newQty = rItem.optLong("quantity") + currentQtyVal;
                returnedByItem.put(itemUuid, newQty);
            }
        }

        JSONArray purchaseItems = purchase.optJSONArray("items");
        if (purchaseItems == null) purchaseItems = new JSONArray();

        int itemCount = purchaseItems.length();
        for (int i = 0; i < itemCount; i++) {
            JSONObject pItem = purchaseItems.getJSONObject(i);
            String itemUuid = pItem.optString("uuid");
            Long returnedQty = (Long) returnedByItem.get(itemUuid);
            long returnedQtyVal = returnedQty != null ? returnedQty.longValue() : 0L;
            // Items that were never returned still get an explicit 0, so readers can rely on the
            // field being present.
            pItem.put("returned_quantity", returnedQtyVal);
        }

        BigInteger totalPaid = BigInteger.ZERO;
        BigInteger totalRefunded = BigInteger.ZERO;
        JSONArray payments = purchase.optJSONArray("payments");
        if (payments == null) payments = new JSONArray();

        int paymentCount = payments.length();
        for (int i = 0; i < paymentCount; i++) {
            JSONObject payment = payments.getJSONObject(i);
            // Only kind "refund" counts as a refund. Any other kind, including a missing one, is
            // treated as a payment.
            if (payment.optString("kind").equals("refund")) {
                String refundStr = payment.optString("amount");
                BigInteger refundAmount = MoneyUtils.parseCents(refundStr);
                totalRefunded = totalRefunded.add(refundAmount);
            } else {
                String paidStr = payment.optString("amount");
                BigInteger paidAmount = MoneyUtils.parseCents(paidStr);
                totalPaid = totalPaid.add(paidAmount);
            }
        }

        purchase.put("returned", MoneyUtils.formatCents(returnedTotal));
        purchase.put("returned_tax", MoneyUtils.formatCents(returnedTax));
        purchase.put("paid", MoneyUtils.formatCents(totalPaid));
        purchase.put("refunded", MoneyUtils.formatCents(totalRefunded));

        String totalStr = purchase.optString("total");
        BigInteger total = MoneyUtils.parseCents(totalStr);
        // The balance is total − returned − paid + refunded. For example, 10000 − 2000 − 5000 +
        // 500 = 3500 cents. A refund raises the balance because it reverses part of a payment.
        BigInteger balance = total.subtract(returnedTotal);
        balance = balance.subtract(totalPaid);
        balance = balance.add(totalRefunded);

        purchase.put("balance", MoneyUtils.formatCents(balance));
    }

    /**
     * Validates every requested line before building any, and stops at the first invalid one. In
     * that case the holder carries only the bilingual message and no lines.
     */
    public static ResultHolder buildReturnLines(JSONObject purchase, JSONArray requestedItems) throws JSONException {
        // Aggregate previous returns per purchase item
        HashMap prevByItem = new HashMap();
        JSONArray returns = purchase.optJSONArray("returns");
        if (returns == null) returns = new JSONArray();

        int returnCount = returns.length();
        for (int i = 0; i < returnCount; i++) {
            JSONObject ret = returns.getJSONObject(i);
            JSONArray retItems = ret.optJSONArray("items");
            if (retItems == null) retItems = new JSONArray();

            int retItemCount = retItems.length();
            for (int j = 0; j < retItemCount; j++) {
                JSONObject rItem = retItems.getJSONObject(j);
                String itemUuid = rItem.optString("purchase_item_uuid");
                Object existingObj = prevByItem.get(itemUuid);
                if (existingObj == null) {
                    existingObj = new Totals();
                    prevByItem.put(itemUuid, existingObj);
                }
                Totals existingTotals = (Totals) existingObj;
                long newQty = rItem.optLong("quantity") + existingTotals.number;
                existingTotals.number = newQty;

                BigInteger newSub = existingTotals.subtotal.add(MoneyUtils.parseCents(rItem.optString("subtotal")));
                existingTotals.subtotal = newSub;

                BigInteger newDisc = existingTotals.discount.add(MoneyUtils.parseCents(rItem.optString("discount")));
                existingTotals.discount = newDisc;

                BigInteger newTax = existingTotals.tax.add(MoneyUtils.parseCents(rItem.optString("tax")));
                existingTotals.tax = newTax;
            }
        }

        JSONArray purchaseItems = purchase.optJSONArray("items");
        if (purchaseItems == null) purchaseItems = new JSONArray();

        ArrayList returnLines = new ArrayList();

        int requestedCount = requestedItems.length();
        for (int i = 0; i < requestedCount; i++) {
            JSONObject requested = requestedItems.getJSONObject(i);

            JSONObject purchaseItem = null;
            int purchaseItemCount = purchaseItems.length();
            // The loop does not break, so if two purchase items share a uuid, the last one wins.
            for (int j = 0; j < purchaseItemCount; j++) {
                if (purchaseItems.getJSONObject(j).optString("uuid").equals(requested.optString("purchase_item_uuid"))) {
                    purchaseItem = purchaseItems.getJSONObject(j);
                }
            }
            if (purchaseItem == null) {
                JSONObject message = ApiResponses.bilingualMessage(
                        "This item is not on the purchase.",
                        "هذا الصنف ليس في المشتريات."
                );
                return new ResultHolder(null, message);
            }

            Totals prevTotals = (Totals) prevByItem.get(purchaseItem.optString("uuid"));
            if (prevTotals == null) {
                prevTotals = new Totals();
            }

            long quantity = requested.optLong("quantity");
            // The most that can still be returned is the ordered quantity minus everything
            // returned before. Once the item is fully returned this is 0, and any positive request
            // is rejected.
            long maxQty = purchaseItem.optLong("quantity") - prevTotals.number;
            String name = purchaseItem.optString("name");

            if (quantity > maxQty) {
                JSONObject message = ApiResponses.bilingualMessage(
                        "You can return at most " + maxQty + " of " + name + ".",
                        "يمكنك إرجاع " + maxQty + " على الأكثر من " + name + "."
                );
                return new ResultHolder(null, message);
            }

            // For a full return of the remainder, the item's own stored amounts are used. After
            // the previous returns are subtracted below, this leaves nothing unreturned and avoids
            // rounding residue.
            BigInteger subtotal = MoneyUtils.parseCents(purchaseItem.optString("subtotal"));
            BigInteger discount = MoneyUtils.parseCents(purchaseItem.optString("discount"));
            BigInteger tax = MoneyUtils.parseCents(purchaseItem.optString("tax"));

            // A partial return recomputes the cumulative amounts for everything returned so far
            if (quantity != maxQty) {
                // Computed on the cumulative quantity (previous plus this request), not on this
                // request alone. Rounding then happens once on the running total, so successive
                // partial returns never add up to more than the item.
                BigInteger newQty = BigInteger.valueOf(prevTotals.number + quantity);

                BigInteger costTotal = MoneyUtils.parseCents(purchaseItem.optString("cost")).multiply(newQty);
                subtotal = costTotal;

                BigInteger discountTotal = MoneyUtils.parseCents(purchaseItem.optString("discount")).multiply(newQty);
                BigInteger orderedQty = BigInteger.valueOf(purchaseItem.optLong("quantity"));
                // The item discount is spread pro rata and rounded up. For example, with ordered
                // quantity 4, discount 100 and a cumulative 3 returned, this gives ceil(300 / 4) =
                // 75.
                discount = MoneyUtils.divideRoundUp(discountTotal, orderedQty);

                BigInteger taxableAmount = subtotal.subtract(discount);
                BigInteger taxAmount = taxableAmount.multiply(MoneyUtils.parseCents(purchaseItem.optString("tax_percentage")));
                // Tax is (subtotal − discount) × tax_percentage in cents, divided by
                // MoneyUtils.basisPoints and rounded up.
                taxAmount = MoneyUtils.divideRoundUp(taxAmount, MoneyUtils.basisPoints);
                tax = taxAmount;
            }

            // The line amounts are the cumulative amounts minus what earlier returns already took.
            // For example, with a cumulative subtotal of 750 and 250 returned before, this line is
            // 500.
            BigInteger lineSubtotal = subtotal.subtract(prevTotals.subtotal);

            BigInteger lineDiscount = discount.subtract(prevTotals.discount);

            BigInteger lineTax = tax.subtract(prevTotals.tax);

            LineItem lineItem = new LineItem(purchaseItem, quantity, lineSubtotal, lineDiscount, lineTax);
            returnLines.add(lineItem);
        }

        return new ResultHolder(returnLines, null);
    }

    /**
     * Each element must be a Pair of a String uuid and a Number. Anything else fails with a
     * ClassCastException.
     */
    public static JSONArray toStockJson(ArrayList items) throws JSONException {
        JSONArray array = new JSONArray();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Object obj = items.get(i);
            Pair pair = (Pair) obj;
            String itemUuid = (String) pair.first;
            int quantity = ((Number) pair.second).intValue();
            JSONObject entry = new JSONObject()
                    .put("item_uuid", itemUuid)
                    .put("quantity_change", quantity);
            array.put(entry);
        }
        return array;
    }

    /**
     * A missing nationality or country becomes an empty uuid string, and active defaults to true
     * when absent.
     */
    public static JSONObject contactToJson(JSONObject contact) throws JSONException {
        JSONObject nationality = contact.optJSONObject("nationality");
        String nationalityUuid;

        JSONObject result = new JSONObject()
                .put("uuid", contact.optString("uuid"))
                .put("type", contact.optString("type"))
                .put("first_name", contact.optString("first_name"))
                .put("last_name", contact.optString("last_name"))
                .put("email", contact.optString("email"))
                .put("phone_number", contact.optString("phone_number"))
                .put("nationality_uuid", nationality != null
                        ? ((nationalityUuid = nationality.optString("uuid")) != null ? nationalityUuid : "")
                        : "")
                .put("individual_identity_type", contact.optString("individual_identity_type"))
                .put("national_id", contact.optString("national_id"))
                .put("iqama_id", contact.optString("iqama_id"))
                .put("passport_id", contact.optString("passport_id"))
                .put("commercial_registration_number", contact.optString("commercial_registration_number"))
                .put("tax_registration_number", contact.optString("tax_registration_number"));

        JSONObject country = contact.optJSONObject("country");
        String countryUuid;
        JSONObject jsonObject = result.put("country_uuid", (country != null)
                ? ((countryUuid = country.optString("uuid")) != null ? countryUuid : "")
                : "");
        jsonObject.put("region", contact.optString("region"))
                .put("city", contact.optString("city"))
                .put("district", contact.optString("district"))
                .put("postal_code", contact.optString("postal_code"))
                .put("street_name", contact.optString("street_name"))
                .put("additional_street_name", contact.optString("additional_street_name"))
                .put("building_number", contact.optString("building_number"))
                .put("secondary_number", contact.optString("secondary_number"))
                .put("short_address", contact.optString("short_address"))
                .put("active", contact.optBoolean("active", true));

        return result;
    }

    /**
     * Without a stock array this returns the shared EmptyItems.items list. A missing
     * quantity_change reads as 0.
     */
    public static final List stockChangesOf(EmployeeService dbHelper, OutboxEntry outboxEntry) throws JSONException {
        JSONObject entryData = new JSONObject(outboxEntry.data);
        JSONArray stock = entryData.optJSONArray("stock");
        if (stock == null) {
            return EmptyItems.items;
        }

        ArrayList result = new ArrayList();
        int length = stock.length();
        for (int i = 0; i < length; i++) {
            JSONObject stockItem = stock.getJSONObject(i);
            Pair pair = new Pair(
                    stockItem.optString("item_uuid"),
                    Integer.valueOf(stockItem.optInt("quantity_change"))
            );
            result.add(pair);
        }
        return result;
    }

    /**
     * Entries are handled in insertion order (rowid). Each one is deleted from the outbox before
     * any stock adjustment for it.
     */
    public static final void processOutbox(EmployeeService dbHelper, String companyUuid, String parentUuid) throws JSONException {
        ArrayList entries = dbHelper.store.queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND parent_uuid = ? ORDER BY rowid",
                companyUuid,
                parentUuid
        );

        int entriesCount = entries.size();
        for (int i = 0; i < entriesCount; i++) {
            OutboxEntry entry = (OutboxEntry) entries.get(i);

            LocalDatabaseHelper helper = dbHelper.database;
            Object[] args = new Object[]{entry.uuid};
            helper.execute("DELETE FROM outbox WHERE uuid = ?", args);

            if (entry.entity.equals("purchase_return")) {
                // Only purchase returns carry stock changes back here, and they are passed with a
                // factor of -1.
                dbHelper.adjustQuantities(companyUuid, parseStockChanges(entry), -1);
            }
        }
    }

    /**
     * A non-empty purchase number is preferred. Otherwise the reference is the supplier name and
     * date joined by a space and passed through StringUtils.normalize. An unknown purchase gives
     * an empty string.
     */
    public static final String purchaseReference(EmployeeService dbHelper, String companyUuid, String purchaseUuid) throws JSONException {
        OutboxStore store = dbHelper.store;
        JSONObject purchase = store.findRecord("purchases", companyUuid, purchaseUuid);
        if (purchase == null) {
            return "";
        }

        String number = purchase.optString("number");
        if (number.length() > 0) {
            return number;
        }

        JSONObject supplier = purchase.optJSONObject("supplier");
        String supplierName;
        String supplierValue;
        if (supplier != null) {
            supplierValue = supplier.optString("name");
            if (supplierValue != null) {
                supplierName = supplierValue;
            } else {
                supplierName = "";
            }
        } else {
            supplierName = "";
        }

        String date = purchase.optString("date");
        String reference = StringUtils.normalize(supplierName + " " + date).toString();
        return reference;
    }

    public static final void applyPurchaseResponse(EmployeeService dbHelper, OutboxEntry outboxEntry, JSONObject jsonObject) throws JSONException {
        OutboxStore store = dbHelper.store;
        if (jsonObject != null) {
            JSONObject purchase = jsonObject.optJSONObject("purchase");
            if (purchase != null) {
                String entityType = outboxEntry.entity;
                String companyUuid = outboxEntry.companyUuid;
                String purchaseUuid;
                // A purchase entry is keyed by its own uuid. Returns and payments point at the
                // purchase through parent_uuid.
                if (entityType.equals("purchase")) {
                    purchaseUuid = outboxEntry.entityUuid;
                } else {
                    purchaseUuid = outboxEntry.parentUuid;
                }

                // The server copy is stored first, so the replay below applies the still-queued
                // local changes on top of it instead of losing them.
                store.upsertRecord("purchases", companyUuid, purchase);

                ArrayList outboxEntries = store.queryOutbox(
                        "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND (entity_uuid = ? OR parent_uuid = ?) ORDER BY rowid",
                        companyUuid,
                        purchaseUuid,
                        purchaseUuid
                );

                // Replay the still queued entries of this purchase on top of the server's copy
                int outboxCount = outboxEntries.size();
                for (int i = 0; i < outboxCount; i++) {
                    OutboxEntry entry = (OutboxEntry) outboxEntries.get(i);

                    String entryData = entry.data;
                    String parentUuid = entry.parentUuid;
                    String action = entry.action;
                    String createdByUuid = entry.createdByUuid;
                    String entryUuid = entry.entityUuid;
                    String entryCompanyUuid = entry.companyUuid;
                    JSONObject data = new JSONObject(entryData);
                    String entityKind = entry.entity;

                    // The switch runs on hashCode, but each case still compares with equals, so a
                    // colliding string cannot take the wrong branch. Entities other than these
                    // three are ignored.
                    switch (entityKind.hashCode()) {
                        case -1224454968:
                            if (entityKind.equals("purchase_payment")) {
                                dbHelper.savePurchasePayment(entryCompanyUuid, action, parentUuid, entryUuid, data, createdByUuid);
                            }
                            break;
                        case -948518354:
                            if (entityKind.equals("purchase_return")) {
                                dbHelper.savePurchaseReturn(entryCompanyUuid, parentUuid, entryUuid, createdByUuid, data);
                            }
                            break;
                        case 1743324417:
                            if (entityKind.equals("purchase")) {
                                dbHelper.savePurchase(entryCompanyUuid, action, entryUuid, createdByUuid, data);
                            }
                            break;
                    }
                }
            }
        }
    }

    public static final JSONObject buildCreateBody(EmployeeService dbHelper, OutboxEntry outboxEntry) throws JSONException {
        JSONObject body = new JSONObject(outboxEntry.data);
        // stock and lines are removed before sending. The entity uuid is always set from the
        // outbox entry, overriding any uuid in the stored data.
        body.remove("stock");
        body.remove("lines");
        body.put("uuid", outboxEntry.entityUuid);
        body.put("sent_at", DateFormats.timestamp());
        return body;
    }

    public static final JSONObject buildConfirmBody(EmployeeService dbHelper, OutboxEntry outboxEntry) throws JSONException {
        JSONObject body = new JSONObject(outboxEntry.data);
        // Only stock is stripped here. lines stay in the body, unlike in buildCreateBody.
        body.remove("stock");

        String action = outboxEntry.action;
        // The uuid is added only when the entity is being created. sent_at is added for a confirm,
        // and for purchase returns with any action.
        if (action.equals("create")) {
            body.put("uuid", outboxEntry.entityUuid);
        }

        if (action.equals("confirm") || outboxEntry.entity.equals("purchase_return")) {
            body.put("sent_at", DateFormats.timestamp());
        }

        return body;
    }

    /**
     * This does the same parsing as stockChangesOf, but needs no service instance. Without a stock
     * array it returns the shared EmptyItems.items list.
     */
    public static List parseStockChanges(OutboxEntry outboxEntry) throws JSONException {
        JSONObject data = new JSONObject(outboxEntry.data);
        JSONArray stock = data.optJSONArray("stock");
        if (stock == null) {
            return EmptyItems.items;
        }

        ArrayList result = new ArrayList();
        int length = stock.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = stock.getJSONObject(i);
            Pair pair = new Pair(
                    item.optString("item_uuid"),
                    Integer.valueOf(item.optInt("quantity_change"))
            );
            result.add(pair);
        }
        return result;
    }

    public static JSONObject newEmployee(String uuid) throws JSONException {
        String now = DateFormats.timestamp();
        JSONObject employee = new JSONObject()
                .put("uuid", uuid)
                .put("image", "")
                .put("first_name", "")
                .put("last_name", "")
                .put("user", JSONObject.NULL)
                .put("nationality", JSONObject.NULL)
                .put("email", "")
                .put("phone_number", "")
                .put("job_title", "")
                .put("basic_salary", "0.00")
                .put("contract_start_date", JSONObject.NULL)
                .put("contract_end_date", JSONObject.NULL)
                .put("allowances", new JSONArray())
                .put("permissions", new JSONObject());

        // Every discount type gets five fields, derived from its name plus "_discount". New
        // employees start with discounts off, limited to "10.00".
        for (FieldDef field : (List<FieldDef>) AmountParser.DISCOUNT_TYPES) {
            String fieldName = (String) field.name;
            String prefix = fieldName + "_discount";
            employee.put(prefix, false)
                    .put(prefix + "_type", "all")
                    .put(prefix + "_unlimited", false)
                    .put(prefix + "_percentage_limit", "10.00")
                    .put(prefix + "_fixed_limit", "10.00");
        }

        employee.put("country", JSONObject.NULL);
        // Every address field starts as an empty string, while country starts as JSON null.
        for (FieldDef addressField : (List<FieldDef>) AmountParser.ADDRESS_FIELDS) {
            employee.put((String) addressField.name, "");
        }
        employee.put("active", true)
                .put("created_at", now)
                .put("updated_at", now);

        return employee;
    }

    /**
     * If the expense is missing, this returns a bilingual failure response without running
     * anything. Otherwise it runs a DeleteRecordTask for the expense through the store.
     */
    public JSONObject findExpense(String companyUuid, String expenseUuid) throws JSONException {
        OutboxStore store = this.store;
        if (store.findRecord("expenses", companyUuid, expenseUuid) == null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage(
                    "Expense not found.",
                    "المصروف غير موجود."
            ));
        }

        return store.runRequest(new DeleteRecordTask(this, companyUuid, expenseUuid, 1));
    }

}
