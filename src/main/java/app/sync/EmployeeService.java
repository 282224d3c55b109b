/*
 * Keeps one company's employees, expense categories, expenses, purchases with their payments and
 * returns, stock adjustments, stock counts and customers in the local store, so they can be edited
 * while the device waits to sync. Each public request method validates a JSON request and returns
 * a bilingual failure at the first bad field. When the input passes, it hands the change to
 * OutboxStore.runRequest as a task object built with this service. The overloads that take an
 * operation string rebuild the stored JSON record for that entity, and applyPurchaseResponse
 * replays queued entries through them on top of a server copy. Money moves as BigInteger cents
 * parsed from and formatted back to decimal text, and all shared state lives in the database, the
 * session user and the handlers the constructor registers in the outbox store.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import app.supplier.SupplierHandler;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

// Local records for employees, expenses, purchases and stock. The kind passed to the
// constructor decides which outbox entities this instance registers handlers for.
/**
 * Works on employees, expenses, purchases and expense categories held in the local store.
 * <p>
 * Service entry points for customers, purchase payments, purchase returns and employees. Every
 * write path validates its whole input before anything is stored or queued.
 * <p>
 * Validates employee input for one company and writes it to the local store. Every rejection is
 * returned as a failure outcome with English and Arabic text rather than thrown; only IO and JSON
 * errors propagate.
 * <p>
 * Validates purchase creates and edits for one company and hands each accepted change to the
 * outbox store as a PurchaseTask. Every rejection returns through ApiResponses.failure instead of
 * throwing.
 * <p>
 * Applies synced create, update, delete and related operations to the locally stored records of
 * one company. Every lookup and write is scoped by the company uuid.
 */
public final class EmployeeService {
    /**
     * Chooses which outbox entity handlers the constructor registers: 1 for employees, 2 for
     * expense categories and expenses, 3 for purchases, returns and payments, 4 for stock
     * adjustments and counts. Any other value registers none. adjustQuantities also switches on
     * it.
     */
    public final int kind;
    /**
     * Used for direct SQL: uniqueness lookups by uuid, row deletes, company time zone reads, the
     * customers table, and the writable database that applyPurchaseResponse wraps in one
     * transaction.
     */
    public final LocalDatabaseHelper database;
    /**
     * Provides the signed-in user JSON for created_by values and permission checks, plus request
     * and runLocked, which the customer upload paths call.
     */
    public final ApiClient session;
    /**
     * findRecord and upsertRecord read and write JSON records by table, company and uuid;
     * runRequest executes the tasks built by the request methods; handlers maps entity names to
     * the objects that process queued entries.
     */
    public final OutboxStore store;

    /**
     * Every branch assigns the same three collaborators before registering handlers.
     * store.handlers is keyed by entity name, so building a second service of the same kind on the
     * same store replaces the earlier handlers for those names, because Map.put overwrites.
     */
    public EmployeeService(LocalDatabaseHelper database, ApiClient session, OutboxStore store, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    // Queued employee entries are routed to an EntityHandler bound to this
                    // instance with the argument 0.
                    EntityHandler handler = new EntityHandler(0, this);
                    store.handlers.put("employee", handler);
                    return;
                }
            case 2:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    // Categories and expenses share one handler class, told apart by its second
                    // argument: 0 for expense_category and 1 for expense.
                    ExpenseSyncOperation handler = new ExpenseSyncOperation(this, 0);
                    Map handlers = store.handlers;
                    handlers.put("expense_category", handler);
                    handlers.put("expense", new ExpenseSyncOperation(this, 1));
                    return;
                }
            case 3:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    // One PurchaseOperation class serves three entity names, selected by the
                    // arguments 0, 1 and 2 for purchase, purchase_return and purchase_payment.
                    PurchaseOperation handler = new PurchaseOperation(this, 0);
                    Map handlers = store.handlers;
                    handlers.put("purchase", handler);
                    handlers.put("purchase_return", new PurchaseOperation(this, 1));
                    handlers.put("purchase_payment", new PurchaseOperation(this, 2));
                    return;
                }
            case 4:
                {
                    this.database = database;
                    this.session = session;
                    this.store = store;
                    // Stock adjustments and stock counts share StockCountHandler, with 0 and 1 as
                    // the selector.
                    StockCountHandler handler = new StockCountHandler(this, 0);
                    Map handlers = store.handlers;
                    handlers.put("stock_adjustment", handler);
                    handlers.put("stock_count", new StockCountHandler(this, 1));
                    return;
                }
            default:
                // A kind outside 1 to 4 keeps only the references. No entity name is routed to
                // this instance, but its request methods can still be called.
                this.database = database;
                this.session = session;
                this.store = store;
                return;
        }
    }

    /**
     * Copies only the String entries of a JSON array and drops numbers, nulls and nested values. A
     * null array gives an empty list, so callers can pass optJSONArray results straight in.
     * Example: ["a", 3, null, "b"] becomes [a, b].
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
     * Reads a purchase's lines as (item uuid, quantity) pairs for the stock change that a
     * confirmation queues. isNull is true for a missing key and for JSON null, so a line whose
     * item_uuid was cleared moves no stock. A missing quantity reads as 0 through optInt.
     */
    public static ArrayList parseItemQuantities(JSONObject data) throws JSONException {
        ArrayList result = new ArrayList();
        JSONArray items = data.optJSONArray("items");
        if (items == null) items = new JSONArray();

        int itemCount = items.length();
        for (int i = 0; i < itemCount; i++) {
            // getJSONObject throws JSONException when an element of items is not an object, and
            // that exception propagates to the caller.
            JSONObject item = items.getJSONObject(i);
            if (!item.isNull("item_uuid")) {
                Pair pair = new Pair(item.optString("item_uuid"), Integer.valueOf(item.optInt("quantity")));
                result.add(pair);
            }
        }
        return result;
    }

    /**
     * Recomputes the derived money fields of a purchase in place from its items, returns and
     * payments arrays. The callers run it after each change to those arrays, so the fields are
     * rewritten together. Balance is total minus returned minus paid plus refunded. Example: total
     * 100.00, returned 20.00, paid 50.00 and refunded 5.00 give a balance of 35.00.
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
            // parseCents turns decimal text into a BigInteger count of cents, so sums over many
            // returns stay exact and never round.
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
                // Return items are keyed by purchase_item_uuid, which is the purchase line's uuid
                // and not the stock item's. Quantities from several returns of the same line
                // therefore add up. Example: returns of 2 and 1 on line L give L a total of 3.
                String itemUuid = rItem.optString("purchase_item_uuid");
                Long currentQty = (Long) returnedByItem.get(itemUuid);
                long currentQtyVal = currentQty != null ? currentQty.longValue() : 0L;
                long newQty = rItem.optLong("quantity") + currentQtyVal;
                returnedByItem.put(itemUuid, newQty);
            }
        }

        // Every purchase line gets returned_quantity, including 0 for lines never returned, and
        // the previous value is overwritten rather than added to.
        JSONArray purchaseItems = purchase.optJSONArray("items");
        if (purchaseItems == null) purchaseItems = new JSONArray();

        int itemCount = purchaseItems.length();
        for (int i = 0; i < itemCount; i++) {
            JSONObject pItem = purchaseItems.getJSONObject(i);
            String itemUuid = pItem.optString("uuid");
            Long returnedQty = (Long) returnedByItem.get(itemUuid);
            long returnedQtyVal = returnedQty != null ? returnedQty.longValue() : 0L;
            pItem.put("returned_quantity", returnedQtyVal);
        }

        BigInteger totalPaid = BigInteger.ZERO;
        BigInteger totalRefunded = BigInteger.ZERO;
        JSONArray payments = purchase.optJSONArray("payments");
        if (payments == null) payments = new JSONArray();

        int paymentCount = payments.length();
        for (int i = 0; i < paymentCount; i++) {
            JSONObject payment = payments.getJSONObject(i);
            // Only kind "refund" counts as a refund. Any other kind, including a missing one,
            // counts as money paid toward the balance.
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

        // The four aggregates are stored as formatted decimal text, the same form as total, so
        // later reads can parse them back with parseCents.
        purchase.put("returned", MoneyUtils.formatCents(returnedTotal));
        purchase.put("returned_tax", MoneyUtils.formatCents(returnedTax));
        purchase.put("paid", MoneyUtils.formatCents(totalPaid));
        purchase.put("refunded", MoneyUtils.formatCents(totalRefunded));

        String totalStr = purchase.optString("total");
        BigInteger total = MoneyUtils.parseCents(totalStr);
        // Worked example in cents: total 10000, minus returned 2000 gives 8000, minus paid 5000
        // gives 3000, plus refunded 500 gives 3500, which is formatted as 35.00. A negative result
        // means the supplier owes money back.
        BigInteger balance = total.subtract(returnedTotal);
        balance = balance.subtract(totalPaid);
        balance = balance.add(totalRefunded);

        purchase.put("balance", MoneyUtils.formatCents(balance));
    }

    /**
     * Turns requested return quantities into money lines. For each line it works out the
     * cumulative subtotal, discount and tax for all units returned so far, then subtracts what
     * earlier returns already took. Rounding differences therefore fall on later returns, and a
     * return that empties the line takes exactly the remainder. On the first unknown line or
     * too-large quantity it returns a holder with a null list and the bilingual error in json;
     * otherwise json is null.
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
                // Each purchase line uuid gets one Totals accumulator, created at zero the first
                // time that line appears in any earlier return.
                Object existingObj = prevByItem.get(itemUuid);
                if (existingObj == null) {
                    existingObj = new Totals();
                    prevByItem.put(itemUuid, existingObj);
                }
                Totals existingTotals = (Totals) existingObj;
                // Quantity and the three money parts are accumulated separately, so a later
                // partial return can subtract exactly what was charged before.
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

            // The scan does not stop at the first match, so when two lines share a uuid the last
            // one wins, the same rule addPurchaseResponse uses.
            JSONObject purchaseItem = null;
            int purchaseItemCount = purchaseItems.length();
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

            // A line never returned before gets a zero Totals, so the subtractions below leave its
            // amounts unchanged.
            Totals prevTotals = (Totals) prevByItem.get(purchaseItem.optString("uuid"));
            if (prevTotals == null) {
                prevTotals = new Totals();
            }

            // maxQty is what can still be returned: the ordered quantity minus everything returned
            // before. Example: 5 ordered and 2 already returned leave at most 3. A request of 4
            // fails with a message naming 3 and the item.
            long quantity = requested.optLong("quantity");
            long maxQty = purchaseItem.optLong("quantity") - prevTotals.number;
            String name = purchaseItem.optString("name");

            if (quantity > maxQty) {
                JSONObject message = ApiResponses.bilingualMessage(
                        "You can return at most " + maxQty + " of " + name + ".",
                        "يمكنك إرجاع " + maxQty + " على الأكثر من " + name + "."
                );
                return new ResultHolder(null, message);
            }

            // These start as the full line amounts, which are correct as cumulative figures when
            // the request returns everything that is left, that is when quantity equals maxQty.
            BigInteger subtotal = MoneyUtils.parseCents(purchaseItem.optString("subtotal"));
            BigInteger discount = MoneyUtils.parseCents(purchaseItem.optString("discount"));
            BigInteger tax = MoneyUtils.parseCents(purchaseItem.optString("tax"));

            // A partial return recomputes the cumulative amounts for everything returned so far
            if (quantity != maxQty) {
                // newQty counts all units returned once this request is included, so the figures
                // below are cumulative. Example: cost 10.00 (1000 cents), line discount 3.00 on 3
                // ordered, 1 returned earlier and 1 now: newQty is 2, the cumulative subtotal is
                // 2000, and the discount is ceil(300 × 2 / 3) = 200.
                BigInteger newQty = BigInteger.valueOf(prevTotals.number + quantity);

                BigInteger costTotal = MoneyUtils.parseCents(purchaseItem.optString("cost")).multiply(newQty);
                subtotal = costTotal;

                BigInteger discountTotal = MoneyUtils.parseCents(purchaseItem.optString("discount")).multiply(newQty);
                BigInteger orderedQty = BigInteger.valueOf(purchaseItem.optLong("quantity"));
                // The line discount is shared out in proportion to quantity and rounded up through
                // divideRoundUp, so the cumulative discount never falls below the exact share.
                discount = MoneyUtils.divideRoundUp(discountTotal, orderedQty);

                BigInteger taxableAmount = subtotal.subtract(discount);
                // Tax is charged on subtotal minus discount at tax_percentage, held in cents, and
                // divided by MoneyUtils.basisPoints with rounding up. It uses the same cumulative
                // base as the subtotal and discount.
                BigInteger taxAmount = taxableAmount.multiply(MoneyUtils.parseCents(purchaseItem.optString("tax_percentage")));
                taxAmount = MoneyUtils.divideRoundUp(taxAmount, MoneyUtils.basisPoints);
                tax = taxAmount;
            }

            // Subtracting what earlier returns took turns the cumulative figure into this return's
            // share. Continuing the example: if the first return took a subtotal of 1000, this
            // line gets 2000 − 1000 = 1000.
            BigInteger lineSubtotal = subtotal.subtract(prevTotals.subtotal);

            BigInteger lineDiscount = discount.subtract(prevTotals.discount);

            BigInteger lineTax = tax.subtract(prevTotals.tax);

            // LineItem keeps the purchase line object itself, so callers can read its uuid,
            // item_uuid, name, cost and tax_percentage without another lookup.
            LineItem lineItem = new LineItem(purchaseItem, quantity, lineSubtotal, lineDiscount, lineTax);
            returnLines.add(lineItem);
        }

        return new ResultHolder(returnLines, null);
    }

    /**
     * Serialises (item uuid, quantity) pairs into the stock array kept in outbox data, under the
     * key quantity_change that parseStockChanges reads back. Example: [(A, -2)] becomes
     * [{item_uuid: A, quantity_change: -2}].
     */
    public static JSONArray toStockJson(ArrayList items) throws JSONException {
        JSONArray array = new JSONArray();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Object element = items.get(i);
            Pair pair = (Pair) element;
            String itemUuid = (String) pair.getFirst();
            // Casting to Number accepts any boxed numeric type, and intValue truncates a long to
            // int.
            int quantity = ((Number) pair.getSecond()).intValue();
            JSONObject entry = new JSONObject()
                    .put("item_uuid", itemUuid)
                    .put("quantity_change", quantity);
            array.put(entry);
        }
        return array;
    }

    /**
     * Flattens a stored customer into the flat request shape. Nested nationality and country
     * objects become their uuid strings, empty when absent. Every other field is copied with
     * optString, so missing keys become empty strings, and active defaults to true.
     * uploadCustomers compares two of these flattened forms key by key, so both sides must go
     * through this method to be comparable.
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
        // put returns the object it was called on, so withCountry and result are the same object,
        // and the address fields added below end up in the returned result.
        JSONObject withCountry = result.put("country_uuid", (country != null)
                ? ((countryUuid = country.optString("uuid")) != null ? countryUuid : "")
                : "");
        withCountry.put("region", contact.optString("region"))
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
     * Reads the stock array of an outbox entry's stored data as (item uuid, quantity change)
     * pairs, parsed the same way as parseStockChanges. An entry with no stock array gives an empty
     * list, and a stock element that is not an object makes getJSONObject throw.
     */
    public static final List stockChangesOf(EmployeeService service, OutboxEntry outboxEntry) throws JSONException {
        JSONObject entryData = new JSONObject(outboxEntry.data);
        JSONArray stock = entryData.optJSONArray("stock");
        if (stock == null) {
            return CollectionsKt.emptyList();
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
     * Removes every queued child entry of one parent, oldest first by rowid. For each removed
     * purchase return it applies the return's recorded stock changes with direction -1. A return
     * records -quantity per item, so the reversal adds those units back to stock.
     */
    public static final void processOutbox(EmployeeService service, String companyUuid, String parentUuid) throws JSONException {
        ArrayList entries = service.store.queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND parent_uuid = ? ORDER BY rowid",
                companyUuid,
                parentUuid
        );

        int entriesCount = entries.size();
        for (int i = 0; i < entriesCount; i++) {
            OutboxEntry entry = (OutboxEntry) entries.get(i);

            LocalDatabaseHelper helper = service.database;
            Object[] args = new Object[]{entry.uuid};
            // Each entry is deleted by its own uuid as a separate statement. The delete and the
            // stock reversal that follows are not wrapped in a transaction here.
            helper.execute("DELETE FROM outbox WHERE uuid = ?", args);

            // Only purchase_return entries carry stock that is undone here. Entries of any other
            // kind are deleted without touching item quantities.
            if (entry.entity.equals("purchase_return")) {
                service.adjustQuantities(companyUuid, parseStockChanges(entry), -1);
            }
        }
    }

    /**
     * Builds a readable label for a purchase. The number assigned by the server wins when it is
     * set. Otherwise the supplier name and date are joined by a space and trimmed, so a purchase
     * with supplier S and date D gives "S D", and one with neither gives "". A purchase that is
     * not stored also gives "".
     */
    public static final String purchaseReference(EmployeeService service, String companyUuid, String purchaseUuid) throws JSONException {
        OutboxStore store = service.store;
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
        String reference = StringsKt.trim(supplierName + " " + date).toString();
        return reference;
    }

    /**
     * Merges the server's copy of a purchase from a sync response into the local store. For a
     * purchase entry the purchase uuid is the entry's own entity uuid; for a return or payment it
     * is the entry's parent uuid. Nothing happens when the response data or its purchase object is
     * missing.
     */
    public static final void applyPurchaseResponse(EmployeeService service, OutboxEntry outboxEntry, JSONObject responseData) throws JSONException {
        OutboxStore store = service.store;
        if (responseData != null) {
            JSONObject purchase = responseData.optJSONObject("purchase");
            if (purchase != null) {
                String entityType = outboxEntry.entity;
                String companyUuid = outboxEntry.companyUuid;
                String purchaseUuid;
                if (entityType.equals("purchase")) {
                    purchaseUuid = outboxEntry.entityUuid;
                } else {
                    purchaseUuid = outboxEntry.parentUuid;
                }

                // The server copy and the replay are one transaction, so a page request never
                // reads the server's copy without the still-queued changes on top of it.
                SQLiteDatabase db = service.database.getWritableDatabase();
                db.beginTransaction();
                try {
                    // upsertRecord replaces the local record with the server's version as a whole,
                    // dropping local edits the server has not yet seen. That is why the queued
                    // entries are replayed next.
                    store.upsertRecord("purchases", companyUuid, purchase);

                    // The query matches both the purchase's own entries (entity_uuid) and its
                    // children (parent_uuid), in rowid order, so edits replay in the order they
                    // were queued.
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

                        // The switch on hashCode narrows the entity name and equals confirms it,
                        // so an unrelated name with the same hash does nothing. Kinds other than
                        // these three are skipped without error.
                        switch (entityKind.hashCode()) {
                            case -1224454968:
                                if (entityKind.equals("purchase_payment")) {
                                    // For a payment the purchase is the entry's parent uuid and
                                    // the payment itself is the entity uuid, matching the
                                    // savePurchasePayment parameter order.
                                    service.savePurchasePayment(entryCompanyUuid, action, parentUuid, entryUuid, data, createdByUuid);
                                }
                                break;
                            case -948518354:
                                if (entityKind.equals("purchase_return")) {
                                    service.savePurchaseReturn(entryCompanyUuid, parentUuid, entryUuid, createdByUuid, data);
                                }
                                break;
                            case 1743324417:
                                if (entityKind.equals("purchase")) {
                                    // Replaying an entry already merged into the server copy is
                                    // mostly harmless: savePurchaseReturn and savePurchasePayment
                                    // ignore uuids already present, and an edit rewrites the same
                                    // fields again.
                                    service.savePurchase(entryCompanyUuid, action, entryUuid, createdByUuid, data);
                                }
                                break;
                        }
                    }
                    // The transaction is marked successful only after every replay has returned.
                    // An exception from any save skips this call, so endTransaction rolls back the
                    // server copy too.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Builds the request body for a queued create from the entry's stored data. stock and lines
     * are local bookkeeping and are removed. The entity uuid is added as uuid, and sent_at records
     * the send time. A fresh JSONObject is parsed from the stored string, so the stored entry is
     * not changed.
     */
    public static final JSONObject buildCreateBody(EmployeeService service, OutboxEntry outboxEntry) throws JSONException {
        JSONObject body = new JSONObject(outboxEntry.data);
        body.remove("stock");
        body.remove("lines");
        body.put("uuid", outboxEntry.entityUuid);
        body.put("sent_at", DateFormats.now());
        return body;
    }

    /**
     * Builds the body for the other actions. It keeps lines and removes only stock, adds uuid only
     * for creates, and stamps sent_at only for confirms and for every purchase return. Example: an
     * update of a purchase gets neither uuid nor sent_at.
     */
    public static final JSONObject buildConfirmBody(EmployeeService service, OutboxEntry outboxEntry) throws JSONException {
        JSONObject body = new JSONObject(outboxEntry.data);
        body.remove("stock");

        String action = outboxEntry.action;
        if (action.equals("create")) {
            body.put("uuid", outboxEntry.entityUuid);
        }

        if (action.equals("confirm") || outboxEntry.entity.equals("purchase_return")) {
            body.put("sent_at", DateFormats.now());
        }

        return body;
    }

    /**
     * Reads a queued entry's stock array back into (item uuid, quantity change) pairs.
     * processOutbox uses it to reverse the stock of a dropped purchase return. A missing array
     * gives an empty list.
     */
    public static List parseStockChanges(OutboxEntry outboxEntry) throws JSONException {
        JSONObject data = new JSONObject(outboxEntry.data);
        JSONArray stock = data.optJSONArray("stock");
        if (stock == null) {
            return CollectionsKt.emptyList();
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

    /**
     * Builds the default employee record. It is the base for a newly created employee, the
     * comparison baseline when a create is checked against the current user's grants, and what
     * getCurrentEmployee returns when no record matches. By default it has no permissions, empty
     * allowances, salary 0.00, active true, and every discount turned off.
     */
    public static JSONObject newEmployee(String uuid) throws JSONException {
        String now = DateFormats.now();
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

        // Each entry of DISCOUNT_TYPES adds five keys named from its first element: the flag, its
        // type set to all, unlimited set to false, and percentage and fixed limits of 10.00 each.
        // validateAndSaveEmployee reads and writes the same five keys.
        for (Triple field : (List<Triple>) AmountParser.DISCOUNT_TYPES) {
            String fieldName = (String) field.getFirst();
            String prefix = fieldName + "_discount";
            employee.put(prefix, false)
                    .put(prefix + "_type", "all")
                    .put(prefix + "_unlimited", false)
                    .put(prefix + "_percentage_limit", "10.00")
                    .put(prefix + "_fixed_limit", "10.00");
        }

        employee.put("country", JSONObject.NULL);
        // The third element of each ADDRESS_FIELDS entry is the key name, and every address key
        // starts as an empty string. validateAndSaveEmployee uses the same entries for max lengths
        // and labels.
        for (Triple addressField : (List<Triple>) AmountParser.ADDRESS_FIELDS) {
            employee.put((String) addressField.getThird(), "");
        }
        employee.put("active", true)
                .put("created_at", now)
                .put("updated_at", now);

        return employee;
    }

    /**
     * Fails with a bilingual not-found message when the expense is not stored for this company.
     * Otherwise runRequest carries out a DeleteRecordTask with the argument 1, the same task class
     * that deleteCategory uses with 0.
     */
    public JSONObject deleteExpense(String companyUuid, String expenseUuid) throws JSONException {
        OutboxStore store = this.store;
        if (store.findRecord("expenses", companyUuid, expenseUuid) == null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage(
                    "Expense not found.",
                    "المصروف غير موجود."
            ));
        }

        return store.runRequest(new DeleteRecordTask(this, companyUuid, expenseUuid, 1));
    }

    /**
     * Deletes an expense category, failing when it does not exist.
     */
    public JSONObject deleteCategory(String companyUuid, String categoryUuid) throws JSONException {
        // The lookup is scoped to the company, so a category that belongs to another company is
        // reported as not found.
        if (store.findRecord("expense_categories", companyUuid, categoryUuid) == null) {
            return ApiResponses.failure(ApiResponses.error("Category not found.", "الفئة غير موجودة."));
        }
        return store.runRequest(new DeleteRecordTask(this, companyUuid, categoryUuid, 0));
    }

  /** Validates and stores an expense locally before queuing the server request. */
  public JSONObject saveExpense(String companyUuid, String operation, JSONObject values)
      throws IOException, JSONException {
    // A company with no terminal is refused before anything else, the same first check the other
    // save paths make.
    if (!store.hasTerminal(companyUuid)) return ApiResponses.failure(ApiResponses.noTerminalError());

    // The uuid comes from the client so the stored record and its outbox entry can share it. It
    // must match the uuid pattern on both create and update, and a null values object fails here
    // as well.
    if (values == null || !ValidationUtils.matchesUuidPattern(values.opt("uuid"))) {
      return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
    }

    String uuid = values.optString("uuid");
    boolean create = operation.equals("create");
    if (create) {
      // A create must use a uuid that is neither stored (the expenses query has no company filter,
      // so any company counts) nor queued in the outbox. A resent create is therefore refused
      // instead of duplicated.
      if (database.queryString("SELECT uuid FROM expenses WHERE uuid = ?", uuid) != null
          || !store.findOutboxByEntity("expense", uuid).isEmpty()) {
        return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
      }
    }

    // existing is null on create. The fallback reads of existing further down are reached only on
    // updates, because a create always puts subtotal and tax_percentage into changes.
    JSONObject existing = create ? null : store.findRecord("expenses", companyUuid, uuid);
    if (!create && existing == null) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Expense not found.", "المصروف غير موجود."));
    }

    // On create every field is validated; on update only the fields that were sent.
    JSONObject changes = new JSONObject();
    if (create || values.has("category_uuid")) {
      // readText reports whether the value is text. An empty string passes and is stored as no
      // category.
      StringResult categoryText = ValidationUtils.readText(values.opt("category_uuid"));
      String categoryUuid = (String) categoryText.value;
      if (!categoryText.valid) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Category uuid must be text.",
            "\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0627\u0644\u0642\u064a\u0645\u0629 \u0646\u0635\u064b\u0627: category_uuid."));
      }
      // A non-empty category uuid must name a stored category of this company. An empty one is
      // accepted and clears the category in applyExpenseUpdate.
      if (categoryUuid.length() > 0
          && store.findRecord("expense_categories", companyUuid, categoryUuid) == null) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Category not found.", "الفئة غير موجودة."));
      }
      changes.put("category_uuid", categoryUuid);
    }

    if (create || values.has("date")) {
      StringResult dateText = ValidationUtils.readText(values.opt("date"));
      String date = (String) dateText.value;
      boolean isText = dateText.valid;
      if (isText && date.length() == 0 && create) {
        // An empty date on create defaults to today in the company's time zone.
        // A company without one uses Asia/Riyadh.
        String companyData = database.queryString("SELECT data FROM companies WHERE uuid = ?", companyUuid);
        String timeZone = companyData != null
            ? new JSONObject(companyData).optString("time_zone", "")
            : "";
        // The current instant is converted in the company's zone, not UTC, so near midnight the
        // stored date can differ from the UTC date.
        date = Instant.ofEpochMilli(ApiResponses.now().epochMillis)
            .atZone(ZoneId.of(timeZone.isEmpty() ? "Asia/Riyadh" : timeZone)).toLocalDate().toString();
      }
      boolean validDate = false;
      // Two checks are needed: the pattern fixes the shape, and the strict LocalDate.parse rejects
      // impossible days such as the 30th of February. A date failing either check gets the same
      // message.
      if (isText && ExpenseMoneyUtils.DATE_PATTERN.matches(date)) {
        try {
          LocalDate.parse(date);
          validDate = true;
        } catch (DateTimeParseException e) {
          validDate = false;
        }
      }
      if (!validDate) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Expense date must be a valid date.",
            "\u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u062d\u0642\u0644 \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0645\u0635\u0631\u0648\u0641 \u062a\u0627\u0631\u064a\u062e\u064b\u0627 \u0635\u0627\u0644\u062d\u064b\u0627."));
      }
      changes.put("date", date);
    }

    // paid_to is optional even on create and is checked only when sent. Text longer than 255
    // characters is refused rather than cut.
    if (values.has("paid_to")) {
      StringResult paidToText = ValidationUtils.readText(values.opt("paid_to"));
      String paidTo = (String) paidToText.value;
      if (!paidToText.valid) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Paid to must be text.",
            "\u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0644\u0647 \u0646\u0635\u064b\u0627."));
      }
      if (paidTo.length() > 255) {
        return ApiResponses.failure(ValidationUtils.maxLengthError(255,
            ApiResponses.bilingualMessage("Paid to", "\u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0644\u0647")));
      }
      changes.put("paid_to", paidTo);
    }

    if (create || values.has("method")) {
      // optionOrDefault is given cash as the default and PAYMENT_METHODS as the allowed set. A
      // null result means the value was not accepted.
      String method = ValidationUtils.optionOrDefault(
          values.opt("method"), "cash", ExpenseMoneyUtils.PAYMENT_METHODS);
      if (method == null) {
        return ApiResponses.failure(ValidationUtils.invalidOptionError(
            ApiResponses.bilingualMessage("Payment method", "\u0637\u0631\u064a\u0642\u0629 \u0627\u0644\u062f\u0641\u0639")));
      }
      changes.put("method", method);
    }

    if (create || values.has("subtotal")) {
      // The allowed range starts at one cent, and the signum check also refuses zero and
      // negatives, so a stored expense always has a positive amount before tax.
      AmountResult subtotal = ExpenseMoneyUtils.parseAmount(
          values.opt("subtotal"), BigInteger.ONE, ExpenseMoneyUtils.MAX_AMOUNT);
      BigInteger amount = subtotal.amount;
      if (!subtotal.valid || amount == null || amount.signum() <= 0) {
        return ApiResponses.failure(ValidationUtils.invalidAmountError(ApiResponses.bilingualMessage(
            "Amount before tax", "\u0627\u0644\u0645\u0628\u0644\u063a \u0642\u0628\u0644 \u0627\u0644\u0636\u0631\u064a\u0628\u0629")));
      }
      changes.put("subtotal", ExpenseMoneyUtils.formatAmount(amount));
    }

    if (create || values.has("tax_percentage")) {
      // The tax percentage may be zero and is capped by MAX_SMALL_AMOUNT. It is stored in the same
      // formatted form as the subtotal, so parseStoredAmount can read both back.
      AmountResult tax = ExpenseMoneyUtils.parseAmount(
          values.opt("tax_percentage"), BigInteger.ZERO, ExpenseMoneyUtils.MAX_SMALL_AMOUNT);
      BigInteger percentage = tax.amount;
      if (!tax.valid || percentage == null) {
        return ApiResponses.failure(ValidationUtils.invalidAmountError(ApiResponses.bilingualMessage(
            "Tax percentage", "\u0646\u0633\u0628\u0629 \u0627\u0644\u0636\u0631\u064a\u0628\u0629")));
      }
      changes.put("tax_percentage", ExpenseMoneyUtils.formatAmount(percentage));
    }

    // The note is optional and is checked only when sent: it must be text of at most 1000
    // characters.
    if (values.has("note")) {
      StringResult noteText = ValidationUtils.readText(values.opt("note"));
      String note = (String) noteText.value;
      if (!noteText.valid) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The note must be text.",
            "\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0627\u0644\u0645\u0644\u0627\u062d\u0638\u0629 \u0646\u0635\u064b\u0627."));
      }
      if (note.length() > 1000) {
        return ApiResponses.failure(ValidationUtils.maxLengthError(1000,
            ApiResponses.bilingualMessage("Note", "")));
      }
      changes.put("note", note);
    }

    // Totals are checked against the new values, falling back to the stored expense.
    String subtotalText = changes.has("subtotal")
        ? changes.getString("subtotal")
        : existing.optString("subtotal");
    String taxText = changes.has("tax_percentage")
        ? changes.getString("tax_percentage")
        : existing.optString("tax_percentage");
    // checkTotals returns a Triple whose third element is an error when the combined figures are
    // out of range. Only that error is used here, and tax and total are worked out again in
    // applyExpenseUpdate.
    BigInteger subtotalAmount = ExpenseMoneyUtils.parseStoredAmount(subtotalText);
    JSONObject totalsError = (JSONObject) ExpenseMoneyUtils.checkTotals(
        subtotalAmount, ExpenseMoneyUtils.parseStoredAmount(taxText)).getThird();
    if (totalsError != null) return ApiResponses.failure(totalsError);

    Object receiptData = values.opt("receipt_data");
    ReceiptFile receipt;
    // A receipt is attached only when receipt_data is non-empty text. Any other value falls
    // through to the removal check below.
    if (receiptData instanceof String && ((CharSequence) receiptData).length() > 0) {
      CharSequence encoded = (CharSequence) receiptData;
      // The file name decides the MIME type: the text from the last dot, lower-cased. Example:
      // "Scan.JPG" gives ".jpg". A name with no dot, or with a dot only as its first character,
      // gives an empty extension, which must itself be a key of IMAGE_TYPES to pass.
      String originalName = (String) ValidationUtils.readText(values.opt("receipt_name")).value;
      int dot = originalName.lastIndexOf('.');
      String extension = dot > 0 ? originalName.substring(dot).toLowerCase(Locale.ROOT) : "";
      String mimeType = (String) ExpenseMoneyUtils.IMAGE_TYPES.get(extension);
      if (mimeType == null) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The receipt must be an image or a PDF.",
            "\u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u0635\u0648\u0631\u0629 \u0623\u0648 \u0645\u0644\u0641 PDF."));
      }
      // The pattern check runs before decoding and decode errors are caught as well, so malformed
      // base64 gets a failure message instead of an exception.
      if (!ExpenseMoneyUtils.BASE64_PATTERN.matches(encoded)) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The receipt is not valid.",
            "\u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d."));
      }
      byte[] content;
      try {
        content = Base64.decode((String) receiptData, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The receipt is not valid.",
            "\u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d."));
      }
      // The limit applies to the decoded bytes: 10 × 1024 × 1024 = 10,485,760.
      if (content.length > 10 * 1024 * 1024) {
        return ApiResponses.failure(ApiResponses.bilingualMessage(
            "The receipt is too large. The maximum size is 10 MB.",
            "\u062d\u062c\u0645 \u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u0643\u0628\u064a\u0631 \u062c\u062f\u064b\u0627. \u0627\u0644\u062d\u062f \u0627\u0644\u0623\u0642\u0635\u0649 10 \u0645\u064a\u062c\u0627\u0628\u0627\u064a\u062a."));
      }

      // The leading bytes must match the signature of the type named by the extension.
      boolean signatureMatches;
      switch (mimeType) {
        case "image/jpeg":
          signatureMatches = ExpenseMoneyUtils.hasSignature(content, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, 0);
          break;
        case "image/webp":
          // A WebP file needs two markers: RIFF at offset 0 and WEBP at offset 8.
          signatureMatches =
              ExpenseMoneyUtils.hasSignature(content, "RIFF".getBytes(StandardCharsets.UTF_8), 0)
                  && ExpenseMoneyUtils.hasSignature(content, "WEBP".getBytes(StandardCharsets.UTF_8), 8);
          break;
        case "image/bmp":
          signatureMatches =
              ExpenseMoneyUtils.hasSignature(content, "BM".getBytes(StandardCharsets.UTF_8), 0);
          break;
        case "image/gif":
          signatureMatches =
              ExpenseMoneyUtils.hasSignature(content, "GIF87a".getBytes(StandardCharsets.UTF_8), 0)
                  || ExpenseMoneyUtils.hasSignature(content, "GIF89a".getBytes(StandardCharsets.UTF_8), 0);
          break;
        case "image/png":
          signatureMatches = ExpenseMoneyUtils.hasSignature(content, new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, 0);
          break;
        // Any other type in IMAGE_TYPES is checked as a PDF, so a new image type added to the map
        // needs its own case here to be checked correctly.
        default:
          signatureMatches =
              ExpenseMoneyUtils.hasSignature(content, "%PDF-".getBytes(StandardCharsets.UTF_8), 0);
          break;
      }
      if (!signatureMatches) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("This file is not a real image or PDF.",
            "\u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0641 \u0644\u064a\u0633 \u0635\u0648\u0631\u0629 \u0623\u0648 \u0645\u0644\u0641 PDF \u062d\u0642\u064a\u0642\u064a\u064b\u0627."));
      }
      // The stored name gets a fresh random uuid and the pending- prefix and keeps the extension,
      // so two receipts with the same original name never share a file.
      String storedName = "pending-" + UUID.randomUUID() + extension;
      // A display name longer than 255 characters is cut to 255 rather than refused.
      String displayName = originalName.length() > 255 ? originalName.substring(0, 255) : originalName;
      receipt = new ReceiptFile(content, storedName, displayName, null);
      changes.put("receipt_name", receipt.displayName);
      changes.put("receipt_size", receipt.content.length);
    } else {
      // An empty "receipt" on update removes the stored receipt.
      if (!create && values.has("receipt") && "".equals(values.opt("receipt"))) {
        changes.put("receipt", "");
      }
      receipt = null;
    }
    // The Triple carries the changes and the receipt file to SaveRecordTask, with the third
    // element left null.
    Triple prepared = new Triple(changes, receipt, null);

    // An update that changes nothing returns the stored expense as a success, with nothing queued
    // and no file written.
    if (!create && changes.length() == 0) {
      return ApiResponses.success(
          new JSONObject().put("expense", existing));
    }

    // Receipt files are written only after validation succeeds and are deleted again if the
    // request fails.
    if (receipt != null) {
      File file = store.pendingFile(receipt.storedName);
      File directory = file.getParentFile();
      if (directory != null) directory.mkdirs();
      FilesKt.writeBytes(file, receipt.content);
    }

    JSONObject user = session.user;
    // A signed-out session queues the change with an empty user uuid.
    String userUuid = user == null ? "" : user.optString("uuid");
    JSONObject result = store.runRequest(
        new SaveRecordTask(this, companyUuid, uuid, operation, prepared, receipt, userUuid));
    // When the request fails, the receipt file just written is deleted, so no pending file is left
    // behind for a change that was never queued.
    if (!result.optBoolean("success") && receipt != null) {
      store.deletePendingImage(receipt.storedName);
    }
    return result;
  }

  /** Validates and stores an expense category locally before queuing the server request. */
  public JSONObject saveExpenseCategory(String companyUuid, String operation, JSONObject values)
      throws JSONException {
    if (!store.hasTerminal(companyUuid)) return ApiResponses.failure(ApiResponses.noTerminalError());
    if (values == null || !ValidationUtils.matchesUuidPattern(values.opt("uuid"))) {
      return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
    }

    String uuid = values.optString("uuid");
    boolean create = operation.equals("create");
    // The same duplicate-uuid rule as for expenses: a uuid is taken if it is stored in any company
    // or still queued for this entity.
    if (create
        && (database.queryString("SELECT uuid FROM expense_categories WHERE uuid = ?", uuid) != null
            || !store.findOutboxByEntity("expense_category", uuid).isEmpty())) {
      return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
    }
    if (!create && store.findRecord("expense_categories", companyUuid, uuid) == null) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Category not found.", "الفئة غير موجودة."));
    }

    // The name is read on every call, create or update. It must be non-empty text of at most 255
    // characters, so an update must always send it.
    StringResult nameText = ValidationUtils.readText(values.opt("name"));
    String name = (String) nameText.value;
    if (!nameText.valid) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Name must be text.",
          "\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0627\u0644\u0642\u064a\u0645\u0629 \u0646\u0635\u064b\u0627: name."));
    }
    if (name.length() == 0) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Category name is required.",
          "\u0627\u0633\u0645 \u0627\u0644\u0641\u0626\u0629 \u0645\u0637\u0644\u0648\u0628."));
    }
    if (name.length() > 255) {
      return ApiResponses.failure(ValidationUtils.maxLengthError(255,
          ApiResponses.bilingualMessage("Category name", "اسم الفئة")));
    }
    // Only the name goes to the task. Any other key in values is ignored.
    JSONObject rawValues = new JSONObject().put("name", name);
    return store.runRequest(new DatabaseWriteTask(
        this, companyUuid, uuid, operation, rawValues, 0));
  }

    /**
     * Applies a synced or queued expense change to the stored record. delete removes the row at
     * once. An update of an expense that is not stored is ignored. Otherwise a missing record is
     * built from defaults, and the payload is merged over it by applyExpenseUpdate.
     */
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
                String now = DateFormats.now();
                JSONObject session = this.session.user;
                Object createdBy = session;
                if (session != null) {
                    // created_by is the session user object only when that user is the actor.
                    // Otherwise it is JSON null, because no other user's record is at hand here.
                    if (!Objects.equals(session.optString("uuid"), actorUuid)) {
                        createdBy = JSONObject.NULL;
                    }
                } else {
                    createdBy = JSONObject.NULL;
                }
                // Only date is taken from the payload at this point. Every other field starts at
                // its empty default and is overwritten by applyExpenseUpdate for each key the
                // payload sends.
                JSONObject newExpense = new JSONObject().put("uuid", uuid).put("category", JSONObject.NULL).put("created_by", createdBy).put("number", "").put("sequence", 0).put("date", payload.optString("date")).put("paid_to", "").put("method", "cash").put("subtotal", "0.00").put("tax_percentage", "0.00").put("tax", "0.00").put("total", "0.00").put("note", "").put("receipt_name", "").put("receipt_size", 0).put("created_at", now).put("updated_at", now);
                OutboxStore outboxStore = this.store;
                outboxStore.upsertRecord("expenses", companyUuid, applyExpenseUpdate(companyUuid, newExpense, payload, appendTimestamp));
                return;
            }
            this.store.upsertRecord("expenses", companyUuid, applyExpenseUpdate(companyUuid, existing, payload, appendTimestamp));
        } catch (Throwable th) {
            // rethrow lets checked exceptions such as JSONException pass out unchanged through a
            // method that declares none.
            throw rethrow(th);
        }
    }

    /**
     * Applies a category change. After a delete, each stored expense that embeds the category gets
     * category null; after a create or update, each such expense gets the new category record.
     */
    public void saveExpenseCategory(String companyUuid, String operation, String uuid, JSONObject payload) {
        try {
            if (operation.equals("delete")) {
                this.database.execute("DELETE FROM expense_categories WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
                Object replacement = JSONObject.NULL;
                replaceExpenseCategory(companyUuid, uuid, replacement);
                return;
            }
            String now = DateFormats.now();
            JSONObject existing = this.store.findRecord("expense_categories", companyUuid, uuid);
            if (existing == null && operation.equals("update")) {
                return;
            }
            // A new category takes the payload name. An existing one keeps its name unless the
            // payload sends one. updated_at is set in both cases, and created_at only on create.
            JSONObject category = (existing == null ? new JSONObject().put("uuid", uuid).put("name", payload.optString("name")).put("created_at", now) : existing.put("name", payload.has("name") ? payload.optString("name") : existing.optString("name"))).put("updated_at", now);
            OutboxStore outboxStore = this.store;
            outboxStore.upsertRecord("expense_categories", companyUuid, category);
            // Expenses embed a full copy of their category, so the new record is pushed into every
            // expense that references this uuid.
            replaceExpenseCategory(companyUuid, uuid, category);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Applies a partial edit onto an existing expense. A field is overwritten only when
     * the input names it, so omitted fields keep their current values. The timestamp is
     * refreshed and tax and total are recomputed.
     */
    public JSONObject applyExpenseUpdate(String companyUuid, JSONObject current, JSONObject body, boolean userIsOwner) throws JSONException {
        // The toString round trip makes a deep copy, so the caller's current object is not
        // changed.
        JSONObject record = new JSONObject(current.toString());
        record.put("updated_at", DateFormats.now());
        // An empty category_uuid clears the category. A uuid that no longer resolves also stores
        // null instead of failing, because this path replays changes that were already accepted.
        if (body.has("category_uuid")) {
            String categoryUuid = body.optString("category_uuid");

            if (categoryUuid.length() == 0) {
                record.put("category", JSONObject.NULL);
            } else {
                JSONObject category = store.findRecord("expense_categories", companyUuid, categoryUuid);
                record.put("category", category != null ? category : JSONObject.NULL);
            }
        }

        for (String field : (List<String>) CollectionsKt.listOf(new String[]{"date", "paid_to", "method", "subtotal", "tax_percentage", "note"})) {
            if (body.has(field)) record.put(field, body.get(field));
        }
        // The receipt name and size are copied only when the flag argument is true. When it is
        // false, an empty receipt value still clears both fields.
        if (body.has("receipt_name") && userIsOwner) {
            record.put("receipt_name", body.optString("receipt_name"));
            record.put("receipt_size", body.optLong("receipt_size"));
        } else if (body.has("receipt") && Intrinsics.areEqual(body.opt("receipt"), "")) {
            record.put("receipt_name", "");
            record.put("receipt_size", 0);
        }
        String subtotalText = record.optString("subtotal");

        BigInteger subtotal = ExpenseMoneyUtils.parseAmount(subtotalText);

        String percentageText = record.optString("tax_percentage");

        // calculateTax returns the tax text, the total text and an error. When an error comes
        // back, the earlier tax and total are kept and the other merged fields still apply.
        Triple pair =
                ExpenseMoneyUtils.calculateTax(subtotal, ExpenseMoneyUtils.parseAmount(percentageText));

        JSONObject error = (JSONObject) pair.getThird();

        if (error == null) {
            String tax = (String) pair.getFirst();

            String total = (String) pair.getSecond();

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

            // Only this company's queued expense entries are scanned, and each match has its data
            // rewritten in place, so the later upload sends an empty category instead of the
            // deleted one.
            ArrayList<OutboxEntry> queued = store.queryOutbox("SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND entity = 'expense'", args);

            for (OutboxEntry entry : queued) {
                JSONObject payload = new JSONObject(entry.data);
                // has is checked as well, because optString returns "" for a missing key. An entry
                // that never mentioned a category is left alone even when categoryUuid is empty.
                if (Intrinsics.areEqual(payload.optString("category_uuid"), categoryUuid) && payload.has("category_uuid")) {
                    payload.put("category_uuid", "");
                    Object[] updateArgs = {payload.toString(), entry.uuid};
                    database.executeUpdate("UPDATE outbox SET data = ? WHERE uuid = ?", updateArgs);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rewrites expenses referencing a category uuid to carry the replacement (or null). */
    public void replaceExpenseCategory(String companyUuid, String categoryUuid, Object replacement) throws IOException, JSONException {
        String[] args = {companyUuid};
        // Every expense of the company is parsed, and only those whose embedded category uuid
        // matches are written back. Example: a deleted category C is passed with JSONObject.NULL,
        // so each expense with category.uuid C gets category null.
        ArrayList rows = database.queryStrings("SELECT data FROM expenses WHERE company_uuid = ?", args);

        for (Object rowJson : rows) {
            JSONObject expense = new JSONObject((String) rowJson);
            JSONObject category = expense.optJSONObject("category");

            if (category != null && Intrinsics.areEqual(category.optString("uuid"), categoryUuid)) {
                expense.put("category", replacement);

                store.upsertRecord("expenses", companyUuid, expense);
            }
        }
    }

    /** Validates an employee's fields and creates or updates the record in the local store. */
    public JSONObject validateAndSaveEmployee(String companyUuid, String action, JSONObject input)
            throws IOException, JSONException {
        if (!store.hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminalError());
        }
        if (input == null || !ValidationUtils.matchesUuidPattern(input.opt("uuid"))) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        String uuid = input.optString("uuid");
        boolean create = action.equals("create");
        // Holds the current user's employee record, or null for an owned company. It is used
        // twice: to stop users editing their own record, and later to limit what they may grant.
        JSONObject currentUser = getCurrentEmployee(companyUuid);
        JSONObject existing = null;
        if (create) {
            // A uuid that is already stored or still waiting in the outbox is rejected:
            if (database.queryString("SELECT uuid FROM employees WHERE uuid = ?", uuid) != null) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
            if (!store.findOutboxByEntity("employee", uuid).isEmpty()) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        } else {
            // An update looks the record up in this company only, so a uuid from another company
            // is reported as not found.
            existing = store.findRecord("employees", companyUuid, uuid);
            if (existing == null) {
                return ApiResponses.failure(ApiResponses.bilingual("Employee not found.", "الموظف غير موجود."));
            }
            // Signed-in users may not change their own record, which also keeps them from raising
            // their own permissions.
            if (isCurrentUser(currentUser, existing)) {
                return ApiResponses.failure(ApiResponses.bilingual(
                        "You cannot change your own employee record.",
                        "لا يمكنك تعديل سجل الموظف الخاص بك."));
            }
        }

        JSONObject data = new JSONObject();

        // first_name and last_name are required on create and checked on update when sent:
        Triple[] nameFields = new Triple[]{
                new Triple<>("first_name",
                        ApiResponses.bilingual("First name is required.", "الاسم الأول مطلوب."),
                        ApiResponses.bilingual("First name", "الاسم الأول")),
                new Triple<>("last_name",
                        ApiResponses.bilingual("Last name is required.", "اسم العائلة مطلوب."),
                        ApiResponses.bilingual("Last name", "اسم العائلة")),
        };
        // Each entry carries the key, the message for a blank value and the label for the length
        // error.
        for (Triple nameField : nameFields) {
            String key = (String) nameField.getFirst();
            JSONObject required = (JSONObject) nameField.getSecond();
            JSONObject label = (JSONObject) nameField.getThird();
            if (!create && !input.has(key)) {
                continue;
            }
            // trimmedText trims the value, so a name of only spaces counts as blank, and the
            // 150-character limit applies to the trimmed text.
            String name = (String) ValidationUtils.trimmedText(input.opt(key)).getSecond();
            if (name.length() == 0) {
                return ApiResponses.failure(required);
            }
            if (name.length() > 150) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(150, label));
            }
            data.put(key, name);
        }

        // The email is set on create and cannot be changed afterwards:
        StringResult emails = ValidationUtils.trimmedText(input.opt("email"));
        // The email is trimmed and lower-cased before every check and before it is stored, so
        // "A@x" and "a@X" are the same address here.
        String email = ((String) emails.getSecond()).toLowerCase(Locale.ROOT);
        if (create) {
            // A non-empty email is checked against length 254 and the pattern first. An empty one
            // then gets the more specific required message.
            if (email.length() > 0
                    && (email.length() > 254 || !ValidationUtils.emailPattern.matches(email))) {
                return ApiResponses.failure(ApiResponses.bilingual(
                        "Please enter a valid email address.",
                        "يرجى إدخال بريد إلكتروني صالح."));
            }
            if (email.length() == 0) {
                return ApiResponses.failure(ApiResponses.bilingual("Email is required.", "البريد الإلكتروني مطلوب."));
            }
            // The company owner's email cannot be used for an employee:
            String ownerData = database.queryString("SELECT data FROM companies WHERE uuid = ?", companyUuid);
            String ownerEmail = "";
            if (ownerData != null) {
                JSONObject owner = new JSONObject(ownerData).optJSONObject("owner");
                if (owner != null) {
                    ownerEmail = owner.optString("email");
                }
            }
            // The owner's email is trimmed and lower-cased the same way before the comparison.
            if (ownerEmail.length() > 0 && StringsKt.trim(ownerEmail).toString()
                    .toLowerCase(Locale.ROOT).equals(email)) {
                return ApiResponses.failure(ApiResponses.bilingual("The company owner cannot be added as an employee.", "لا يمكن إضافة مالك الشركة كموظف."));
            }
            // Duplicates are searched among the stored employees of this company, comparing each
            // stored email with the lower-cased input.
            ArrayList<String> employees = database.queryStrings("SELECT data FROM employees WHERE company_uuid = ?", companyUuid);
            for (String raw : employees) {
                if (Intrinsics.areEqual(
                        new JSONObject(raw).optString("email"), email)) {
                    return ApiResponses.failure(ApiResponses.bilingual("An employee with this email already exists in this company.", "يوجد موظف بهذا البريد الإلكتروني في هذه الشركة بالفعل."));
                }
            }
            data.put("email", email);
            // On create the nationality is always resolved. An unknown uuid fails, and an empty
            // one stores an empty nationality_uuid.
            JSONObject nationalityError = applyNationality(companyUuid, input, data);
            if (nationalityError != null) {
                return ApiResponses.failure(nationalityError);
            }
        } else if (email.length() > 0 && !email.equals(existing != null ? existing.optString("email") : null)) {
            return ApiResponses.failure(ApiResponses.bilingual("The email of an employee cannot be changed.", "لا يمكن تغيير البريد الإلكتروني للموظف."));
        }

        // Validate the other fields; they are merged into the record once all are valid
        JSONObject fields = new JSONObject();
        if (input.has("phone_number")) {
            String phone = (String) ValidationUtils.trimmedText(input.opt("phone_number")).getSecond();
            // A phone number is checked after trimming against 20 characters and phonePattern.
            // Whether an empty phone passes depends on that pattern.
            if (phone.length() > 20 || !ValidationUtils.phonePattern.matches(phone)) {
                return ApiResponses.failure(ApiResponses.bilingual("Please enter a valid phone number.", "يرجى إدخال رقم جوال صالح."));
            }
            fields.put("phone_number", phone);
        }
        if (input.has("job_title")) {
            String title = (String) ValidationUtils.trimmedText(input.opt("job_title")).getSecond();
            if (title.length() > 255) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(255,
                        ApiResponses.bilingual("Job title", "المسمى الوظيفي")));
            }
            fields.put("job_title", title);
        }
        if (input.has("basic_salary")) {
            // The salary must lie between zero and MAX_AMOUNT, and BigInteger.ZERO is passed as
            // the last argument. It is stored through formatDecimal.
            AmountResult salary = AmountParser.parseBoundedAmount(input.opt("basic_salary"),
                    BigInteger.ZERO, AmountParser.MAX_AMOUNT, BigInteger.ZERO);
            if (!salary.valid) {
                return ApiResponses.failure(ValidationUtils.invalidNumberError(
                        ApiResponses.bilingual("Basic salary", "الراتب الأساسي")));
            }
            fields.put("basic_salary", AmountParser.formatDecimal(salary.amount));
        }
        // Each entry pairs a date key with its English and Arabic labels, which are used only to
        // build the error message.
        for (Pair dateField : new Pair[]{
                new Pair<>("contract_start_date", new Pair<>("Contract start date", "تاريخ بداية العقد")),
                new Pair<>("contract_end_date", new Pair<>("Contract end date", "تاريخ نهاية العقد")),
        }) {
            String key = (String) dateField.getFirst();
            Pair label = (Pair) dateField.getSecond();
            if (!input.has(key)) {
                continue;
            }
            // An empty or null date clears the field; anything else must be an ISO date:
            Object rawDate = input.opt(key);
            ValueResult date;
            if (rawDate != null && !rawDate.equals(JSONObject.NULL)) {
                String text = StringsKt.trim(rawDate.toString()).toString();
                if (text.length() == 0) {
                    // A blank date is valid with a null value, which is stored below as JSON null
                    // and clears the contract date.
                    date = new ValueResult(null, true);
                } else if (!AmountParser.DATE_PATTERN.matches(text)) {
                    date = new ValueResult(null, false);
                } else {
                    try {
                        LocalDate.parse(text);
                        date = new ValueResult(text, true);
                    } catch (DateTimeParseException e) {
                        date = new ValueResult(null, false);
                    }
                }
            } else {
                date = new ValueResult(null, true);
            }
            if (!date.valid) {
                return ApiResponses.failure(ApiResponses.bilingual(label.getFirst() + " must be a valid date.", "يجب أن يكون حقل " + label.getSecond() + " تاريخًا صالحًا."));
            }
            fields.put(key, date.value != null ? (String) date.value : JSONObject.NULL);
        }
        if (input.has("active")) {
            // parseBoolean is given true as its default for active. A value it cannot read as a
            // boolean fails with the true-or-false message.
            FlagPair active = AmountParser.parseBoolean(input.opt("active"), true);
            if (!active.valid) {
                return ApiResponses.failure(ApiResponses.bilingual("Active must be true or false.", "يجب أن يكون حقل نشط صحيحًا أو خطأ."));
            }
            fields.put("active", active.value);
        }
        // Allowance validation
        if (input.has("allowances")) {
            // The raw value goes through AmountParser.parseJson first. A result it marks invalid
            // fails with the format message.
            ValueResult allowances = AmountParser.parseJson(input.opt("allowances"));
            if (!allowances.valid) {
                return ApiResponses.failure(ApiResponses.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة."));
            }
            JSONArray output = null;
            JSONObject bad = null;
            // A null value clears the allowances to an empty array.
            if (allowances.value == null || allowances.value.equals(JSONObject.NULL)) {
                output = new JSONArray();
            } else if (!(allowances.value instanceof JSONArray)) {
                bad = ApiResponses.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة.");
            } else {
                output = new JSONArray();
                // Each allowance must be an object with a non-blank name and an amount in range,
                // and the first bad entry stops the loop with its own message. The output keeps
                // only the trimmed name and the formatted amount; other keys are dropped.
                JSONArray raw = (JSONArray) allowances.value;
                for (int i = 0; i < raw.length(); i++) {
                    Object item = raw.opt(i);
                    JSONObject value = (item instanceof JSONObject) ? (JSONObject) item : null;
                    if (value == null) {
                        bad = ApiResponses.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة.");
                        break;
                    }
                    String name = (String) ValidationUtils.trimmedText(value.opt("name")).getSecond();
                    if (name.length() == 0) {
                        bad = ApiResponses.bilingual("Allowance name is required.", "اسم البدل مطلوب.");
                        break;
                    }
                    AmountResult amount = AmountParser.parseBoundedAmount(
                            value.opt("amount"), BigInteger.ZERO,
                            AmountParser.MAX_AMOUNT, BigInteger.ZERO);
                    if (!amount.valid) {
                        bad = ValidationUtils.invalidNumberError(ApiResponses.bilingual("Allowance amount", "مبلغ البدل"));
                        break;
                    }
                    output.put(new JSONObject().put("name", name).put("amount", AmountParser.formatDecimal(amount.amount)));
                }
            }
            if (bad != null || output == null) {
                if (bad == null) {
                    bad = ApiResponses.bilingual("The allowances are not in a valid format.", "صيغة البدلات غير صالحة.");
                }
                return ApiResponses.failure(bad);
            }
            fields.put("allowances", output);
        }
        // Permission validation
        if (input.has("permissions")) {
            ValueResult permissions = AmountParser.parseJson(input.opt("permissions"));
            if (!permissions.valid) {
                return ApiResponses.failure(ApiResponses.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة."));
            }
            JSONObject output = null;
            JSONObject bad = null;
            if (permissions.value == null || permissions.value.equals(JSONObject.NULL)) {
                output = new JSONObject();
            } else if (!(permissions.value instanceof JSONObject)) {
                bad = ApiResponses.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة.");
            } else {
                // Permissions are checked against the cached section map. Each key must be a known
                // section, and each value an array of that section's codes.
                LinkedHashMap<String, List<String>> tree = loadPermissionMap();
                output = new JSONObject();
                JSONObject raw = (JSONObject) permissions.value;
                for (Iterator<String> it = raw.keys(); it.hasNext(); ) {
                    String category = it.next();
                    List<String> allowed = tree.get(category);
                    if (allowed == null) {
                        bad = ApiResponses.bilingual(
                                "Unknown permission: " + category + ".",
                                "صلاحية غير معروفة: " + category + ".");
                        break;
                    }
                    Object granted = raw.opt(category);
                    JSONArray list = (granted instanceof JSONArray) ? (JSONArray) granted : null;
                    if (list == null) {
                        bad = ApiResponses.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة.");
                        break;
                    }
                    ArrayList<String> clean = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        Object item = list.opt(i);
                        if (!(item instanceof String) || !allowed.contains(item)) {
                            bad = ApiResponses.bilingual("Unknown permission: " + item + ".", "صلاحية غير معروفة: " + item + ".");
                            break;
                        }
                        // Repeated codes are dropped and order follows the request. Example:
                        // section S with [a, a, b] is stored as [a, b].
                        if (!clean.contains(item)) {
                            clean.add((String) item);
                        }
                    }
                    if (bad != null) {
                        break;
                    }
                    output.put(category, new JSONArray(clean));
                }
            }
            if (bad != null || output == null) {
                if (bad == null) {
                    bad = ApiResponses.bilingual("The permissions are not in a valid format.", "صيغة الصلاحيات غير صالحة.");
                }
                return ApiResponses.failure(bad);
            }
            fields.put("permissions", output);
        }
        // The discount permissions
        for (Object discountItem : AmountParser.DISCOUNT_TYPES) {
            // In each DISCOUNT_TYPES entry, the first element is the key prefix and the second the
            // label pair used in format errors.
            Triple discount = (Triple) discountItem;
            String prefix = (String) discount.getFirst();
            Pair label = (Pair) discount.getSecond();
            if (input.has(prefix + "_discount")) {
                FlagPair flag = AmountParser.parseBoolean(input.opt(prefix + "_discount"), false);
                if (!flag.valid) {
                    return ApiResponses.failure(ApiResponses.bilingual(label.getFirst() + " must be true or false.", "يجب أن يكون حقل " + label.getSecond() + " صحيحًا أو خطأ."));
                }
                fields.put(prefix + "_discount", flag.value);
            }
            if (input.has(prefix + "_discount_type")) {
                Object rawType = input.opt(prefix + "_discount_type");
                // The type is trimmed and lower-cased. Null or empty stores all, a non-empty value
                // must be in DISCOUNT_KINDS, and a non-string value other than null fails.
                String kind = (rawType instanceof String) ? StringsKt.trim((String) rawType).toString().toLowerCase(Locale.ROOT) : null;
                if (!Intrinsics.areEqual(rawType, JSONObject.NULL) && (kind == null || (kind.length() > 0 && !AmountParser.DISCOUNT_KINDS.contains(kind)))) {
                    return ApiResponses.failure(ValidationUtils.notAllowedError(ApiResponses.bilingual(label.getFirst() + " type", "نوع " + label.getSecond())));
                }
                fields.put(prefix + "_discount_type", (kind == null || kind.length() == 0) ? "all" : kind);
            }
            if (input.has(prefix + "_discount_unlimited")) {
                FlagPair flag = AmountParser.parseBoolean(input.opt(prefix + "_discount_unlimited"), false);
                if (!flag.valid) {
                    return ApiResponses.failure(ApiResponses.bilingual(label.getFirst() + " unlimited must be true or false.", "يجب أن يكون حقل " + label.getSecond() + " بدون حد صحيحًا أو خطأ."));
                }
                fields.put(prefix + "_discount_unlimited", flag.value);
            }
            if (input.has(prefix + "_discount_percentage_limit")) {
                // The percentage limit must lie between PERCENTAGE_MIN and PERCENTAGE_MAX, and the
                // fixed limit between zero and MAX_AMOUNT. DISCOUNT_LIMIT_DEFAULT is passed as the
                // last argument to both.
                AmountResult value = AmountParser.parseBoundedAmount(input.opt(prefix + "_discount_percentage_limit"), AmountParser.PERCENTAGE_MIN, AmountParser.PERCENTAGE_MAX, AmountParser.DISCOUNT_LIMIT_DEFAULT);
                if (!value.valid) {
                    return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingual(label.getFirst() + " percentage limit", "حد " + label.getSecond() + " بالنسبة")));
                }
                fields.put(prefix + "_discount_percentage_limit", AmountParser.formatDecimal(value.amount));
            }
            if (input.has(prefix + "_discount_fixed_limit")) {
                AmountResult value = AmountParser.parseBoundedAmount(input.opt(prefix + "_discount_fixed_limit"), BigInteger.ZERO, AmountParser.MAX_AMOUNT, AmountParser.DISCOUNT_LIMIT_DEFAULT);
                if (!value.valid) {
                    return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingual(label.getFirst() + " fixed limit", "حد " + label.getSecond() + " الثابت")));
                }
                fields.put(prefix + "_discount_fixed_limit", AmountParser.formatDecimal(value.amount));
            }
        }
        if (input.has("country_uuid")) {
            String identifier = (String) ValidationUtils.trimmedText(input.opt("country_uuid")).getSecond();
            // An empty country uuid is allowed, and saveEmployee turns it into a null country. A
            // non-empty one must resolve through findCountry.
            if (identifier.length() > 0 && store.findCountry(identifier) == null) {
                return ApiResponses.failure(ApiResponses.bilingual("Country not found.", "الدولة غير موجودة."));
            }
            fields.put("country_uuid", identifier);
        }
        // ADDRESS_FIELDS entries are (max length, label pair, key). A value longer than its limit
        // after trimming is refused.
        for (Object fieldItem : AmountParser.ADDRESS_FIELDS) {
            Triple field = (Triple) fieldItem;
            String key = (String) field.getThird();
            int maxLen = ((Number) field.getFirst()).intValue();
            Pair label = (Pair) field.getSecond();
            if (!input.has(key)) {
                continue;
            }
            String text = (String) ValidationUtils.trimmedText(input.opt(key)).getSecond();
            if (text.length() > maxLen) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(maxLen, ApiResponses.bilingual((String) label.getFirst(), (String) label.getSecond())));
            }
            fields.put(key, text);
        }

        // The optional fields are merged into data only now, after every one of them has passed,
        // so a failure leaves nothing half-merged.
        Iterator<String> fieldsIterator = fields.keys();
        while (fieldsIterator.hasNext()) {
            String key = fieldsIterator.next();
            data.put(key, fields.get(key));
        }

        // The current user may only grant permissions and discounts they hold themselves:
        if (currentUser != null) {
            // For a create the baseline is a default employee, so every permission or discount
            // asked for counts as new.
            JSONObject previous = (existing != null) ? existing : newEmployee("");
            JSONObject forbidden = null;
            if (data.has("permissions")) {
                JSONObject desired = data.optJSONObject("permissions");
                if (desired == null) {
                    desired = new JSONObject();
                }
                // Both the current user's and the previous permissions are reduced to known
                // sections and codes before they are compared.
                JSONObject currentFlat = filterAllowedValues(currentUser.opt("permissions"));
                JSONObject previousFlat = filterAllowedValues(previous.opt("permissions"));
                JSONObject merged = new JSONObject();
                for (Map.Entry entry : (Set<Map.Entry>) loadPermissionMap().entrySet()) {
                    String category = (String) entry.getKey();
                    ArrayList<String> requested = toStringList(desired.optJSONArray(category));
                    ArrayList<String> currentValues = toStringList(currentFlat.optJSONArray(category));
                    ArrayList<String> previousValues = toStringList(previousFlat.optJSONArray(category));
                    // A permission the current user lacks keeps its previous state:
                    ArrayList<String> result = new ArrayList<>();
                    // For each code: if the current user holds it, the request decides; if not,
                    // the previous state is kept whatever was asked; a code neither held nor
                    // granted before but asked for is refused. Example: the user holds a, the
                    // target had b, and the request asks for a and c: a is added, b stays, c
                    // fails.
                    for (String candidate : (List<String>) entry.getValue()) {
                        if (currentValues.contains(candidate)) {
                            if (requested.contains(candidate)) {
                                result.add(candidate);
                            }
                        } else if (previousValues.contains(candidate)) {
                            result.add(candidate);
                        } else if (requested.contains(candidate)) {
                            forbidden = ApiResponses.bilingual(
                                    "You cannot give a permission you do not have: "
                                            + candidate + ".",
                                    "لا يمكنك منح صلاحية لا تملكها: " + candidate + ".");
                            break;
                        }
                    }
                    if (forbidden != null) {
                        break;
                    }
                    // Sections left with no codes are left out of the merged object.
                    if (!result.isEmpty()) {
                        merged.put(category, new JSONArray(result));
                    }
                }
                // The merged set replaces the request, so the target's codes that the user cannot
                // touch survive a request that left them out.
                data.put("permissions", merged);
            }
            if (forbidden == null) {
                // Discounts are checked only when the permissions passed, and only for kinds whose
                // flag ends up on after the merge.
                for (Object kindItem : AmountParser.DISCOUNT_TYPES) {
                    Triple kind = (Triple) kindItem;
                    String prefix = (String) kind.getFirst();
                    Pair label = (Pair) kind.getThird();
                    // Each setting falls back to the previous record when the request did not send
                    // it.
                    boolean enabled = data.has(prefix + "_discount")
                            ? data.optBoolean(prefix + "_discount")
                            : previous.optBoolean(prefix + "_discount");
                    if (!enabled) {
                        continue;
                    }
                    String type = data.has(prefix + "_discount_type")
                            ? data.optString(prefix + "_discount_type")
                            : previous.optString(prefix + "_discount_type");
                    boolean unlimited = data.has(prefix + "_discount_unlimited")
                            ? data.optBoolean(prefix + "_discount_unlimited")
                            : previous.optBoolean(prefix + "_discount_unlimited");
                    BigInteger percent = AmountParser.parseCents(data.has(prefix + "_discount_percentage_limit")
                            ? data.optString(prefix + "_discount_percentage_limit")
                            : previous.optString(prefix + "_discount_percentage_limit"));
                    BigInteger fixed = AmountParser.parseCents(data.has(prefix + "_discount_fixed_limit")
                            ? data.optString(prefix + "_discount_fixed_limit")
                            : previous.optString(prefix + "_discount_fixed_limit"));
                    // When the target had no discount before, every setting counts as changed and
                    // must fit within the current user's own grant.
                    boolean hadDiscount = previous.optBoolean(prefix + "_discount");
                    boolean typeChanged = !hadDiscount
                            || !Intrinsics.areEqual(type, previous.optString(prefix + "_discount_type"));
                    boolean unlimitedChanged = !hadDiscount
                            || unlimited != previous.optBoolean(prefix + "_discount_unlimited");
                    boolean percentChanged = !hadDiscount
                            || !percent.equals(AmountParser.parseCents(previous.optString(prefix + "_discount_percentage_limit")));
                    boolean fixedChanged = !hadDiscount
                            || !fixed.equals(AmountParser.parseCents(previous.optString(prefix + "_discount_fixed_limit")));
                    // A user who lacks this discount may not change any of its settings.
                    boolean unauthorized = !currentUser.optBoolean(prefix + "_discount")
                            && (typeChanged || unlimitedChanged || percentChanged || fixedChanged);
                    // A user whose own type is all may set any type. Otherwise a changed type must
                    // equal the user's own type.
                    if (typeChanged && !Intrinsics.areEqual(
                            currentUser.optString(prefix + "_discount_type"), "all")
                            && !Intrinsics.areEqual(type, currentUser.optString(prefix + "_discount_type"))) {
                        unauthorized = true;
                    }
                    if (unlimitedChanged && unlimited
                            && !currentUser.optBoolean(prefix + "_discount_unlimited")) {
                        unauthorized = true;
                    }
                    // Limits are compared only when neither the result nor the user is unlimited.
                    // Example: with the user's percentage limit at 10.00, a request of 15.00 is
                    // refused and 5.00 is allowed.
                    if (!unlimited && !currentUser.optBoolean(prefix + "_discount_unlimited")) {
                        if (percentChanged && percent.compareTo(AmountParser.parseCents(
                                currentUser.optString(prefix + "_discount_percentage_limit"))) > 0) {
                            unauthorized = true;
                        }
                        if (fixedChanged && fixed.compareTo(AmountParser.parseCents(
                                currentUser.optString(prefix + "_discount_fixed_limit"))) > 0) {
                            unauthorized = true;
                        }
                    }
                    if (unauthorized) {
                        // The error is built from the label in the entry's third element.
                        forbidden = ApiResponses.bilingual((String) label.getFirst(), (String) label.getSecond());
                        break;
                    }
                }
            }
            if (forbidden != null) {
                return ApiResponses.failure(forbidden);
            }
        }

        // On update the nationality is only checked when it is sent:
        if (!create && input.has("nationality_uuid")) {
            JSONObject bad = applyNationality(companyUuid, input, data);
            if (bad != null) {
                return ApiResponses.failure(bad);
            }
        }
        // Contract validation, falling back to the stored dates:
        Object start = data.has("contract_start_date") ? data.opt("contract_start_date")
                : (existing != null ? existing.opt("contract_start_date") : null);
        Object end = data.has("contract_end_date") ? data.opt("contract_end_date")
                : (existing != null ? existing.opt("contract_end_date") : null);
        // ISO dates sort as text in date order. The check is skipped when either side is null,
        // that is a cleared date. Example: start 2 and end 1 of the same month fail.
        if (start instanceof String && end instanceof String && ((String) end).compareTo((String) start) < 0) {
            return ApiResponses.failure(ApiResponses.bilingual("The contract end date cannot be before the contract start date.", "لا يمكن أن يكون تاريخ نهاية العقد قبل تاريخ بدايته."));
        }

        // A new photo is stored on the device before the employee is written.
        final Ref.ObjectRef<String> pendingImage = new Ref.ObjectRef<>();
        // The holder is given to the task, and its value is read again after runRequest to decide
        // whether the stored photo is deleted.
        pendingImage.element = "";
        Object imageData = input.opt("image_data");
        if (imageData instanceof String && ((String) imageData).length() > 0) {
            SupplierHandler image;
            try {
                // storeImage returns a pair whose secondary is a validation error and whose
                // primary is the stored file name. An exception is logged and reported as a save
                // failure.
                image = store.storeImage(imageData, input.opt("image_name"));
            } catch (Exception localImageException) {
                Log.w("Employees", "The employee photo could not be kept: " + localImageException.getMessage());
                return ApiResponses.failure(ApiResponses.bilingual(
                        "The employee could not be saved on this device.",
                        "تعذر حفظ الموظف على هذا الجهاز."));
            }
            if (image.secondary != null) {
                return ApiResponses.failure((JSONObject) image.secondary);
            }
            pendingImage.element = (String) image.primary;
        } else if (!create && input.has("image") && Intrinsics.areEqual(input.opt("image"), "")) {
            data.put("image", "");
        }
        // An update with nothing to change returns the stored employee:
        if (!create && data.length() == 0 && pendingImage.element.length() == 0) {
            return ApiResponses.success(new JSONObject().put("employee", existing));
        }

        // The write runs inside store.runRequest. Its result's "success" flag decides whether the
        // stored photo is kept.
        JSONObject result = store.runRequest(new LocalChangeTask(this, companyUuid, uuid, action, data, pendingImage, 0));
        // A failed save discards the stored photo:
        if (!result.optBoolean("success") && pendingImage.element.length() > 0) {
            store.deletePendingImage(pendingImage.element);
        }
        return result;
    }

    /**
     * Refuses an unknown employee and the signed-in user's own record. Otherwise runRequest
     * carries out a SyncTask with the argument 1.
     */
    public JSONObject deleteEmployee(String companyUuid, String employeeUuid) throws IOException, JSONException {
        OutboxStore outboxStore = this.store;
        JSONObject target = outboxStore.findRecord("employees", companyUuid, employeeUuid);
        if (target == null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Employee not found.", "الموظف غير موجود."));
        }
        JSONObject currentEmployee = getCurrentEmployee(companyUuid);
        if (isCurrentUser(currentEmployee, target)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("You cannot change your own employee record.", "لا يمكنك تعديل سجل الموظف الخاص بك."));
        }
        return outboxStore.runRequest(new SyncTask(this, companyUuid, employeeUuid, 1));
    }

    /**
     * Applies an employee change to the stored record. delete removes the row. An update of a
     * missing record is ignored. Other operations start from the stored record or a default one,
     * copy each payload key over it, and resolve the reference keys to objects.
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
        // Works on a copy with a fresh updated_at, and created_at is kept from the source.
        JSONObject record = new JSONObject(source.toString()).put("updated_at", DateFormats.now());
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key != null) {
                // Reference keys are resolved to their records; all other keys are copied as they are.
                switch (key) {
                    case "country_uuid": {
                        String countryUuid = payload.optString(key);
                        Object country;
                        if (countryUuid.length() == 0 || (country = this.store.findCountry(countryUuid)) == null) {
                            country = JSONObject.NULL;
                        }
                        record.put("country", country);
                        continue;
                    }
                    case "permissions": {
                        // Permissions are filtered again on write, so codes that have since left
                        // the cached map are dropped.
                        record.put("permissions", filterAllowedValues(payload.opt(key)));
                        continue;
                    }
                    case "uuid":
                        continue;
                    // Any image value in the payload clears the photo. A new photo is set only
                    // through imageMediaUuid below.
                    case "image": {
                        record.put("image", "");
                        continue;
                    }
                    case "nationality_uuid": {
                        String nationalityUuid = payload.optString(key);
                        Object nationality;
                        // Nationalities are looked up per company, and countries through
                        // findCountry with no company. An empty or unknown uuid stores null.
                        if (nationalityUuid.length() == 0 || (nationality = this.store.findRecord("nationalities", companyUuid, nationalityUuid)) == null) {
                            nationality = JSONObject.NULL;
                        }
                        record.put("nationality", nationality);
                        continue;
                    }
                    default:
                        break;
                }
            }
            // Every other key, such as names, discounts and address fields, is copied as sent,
            // which is why the request paths put only validated keys into the payload.
            record.put(key, payload.get(key));
        }
        // A non-empty media uuid overrides the image with a /media/ path, so media uuid M gives
        // /media/M.
        if (imageMediaUuid.length() > 0) {
            record.put("image", "/media/" + imageMediaUuid);
        }
        OutboxStore outboxStore = this.store;
        outboxStore.upsertRecord("employees", companyUuid, record);
    }

    /**
     * Finds the signed-in user's employee record in a company. Returns null for a company
     * the user owns, and the default employee when no record matches.
     */
    public JSONObject getCurrentEmployee(String companyUuid) throws IOException, JSONException {
        if (database.queryLong("SELECT owned FROM companies WHERE uuid = ?", companyUuid) == 1) {
            return null;
        }
        JSONObject signedIn = session.user;

        String signedInUuid;
        if (signedIn != null) {
            String userUuid = signedIn.optString("uuid");

            signedInUuid = userUuid;
        } else {
            signedInUuid = null;
        }

        if (signedInUuid == null) {
            signedInUuid = "";
        }
        // All employees of the company are scanned and the first whose nested user uuid matches
        // the session is returned.
        ArrayList rows = database.queryStrings("SELECT data FROM employees WHERE company_uuid = ?", companyUuid);

        for (Object rowJson : rows) {
            JSONObject row = new JSONObject((String) rowJson);
            JSONObject user = row.optJSONObject("user");

            // An empty session uuid never matches, so a signed-out session gets the default
            // employee with no grants.
            if (signedInUuid.length() > 0 && user != null && Intrinsics.areEqual(user.optString("uuid"), signedInUuid)) {
                return row;
            }
        }
        return newEmployee("");
    }

    /** A record counts as the current user's when its nested user matches the session. */
    public boolean isCurrentUser(JSONObject user, JSONObject record) {
        // The first argument is only checked for null. When getCurrentEmployee returned null for
        // an owned company, no record counts as the user's own.
        JSONObject session = this.session.user;

        String uuid;
        if (session != null) {
            String sessionUuid = session.optString("uuid");

            uuid = sessionUuid;
        } else {
            uuid = null;
        }

        if (uuid == null) uuid = "";
        JSONObject nested = record.optJSONObject("user");

        return user != null && nested != null && uuid.length() > 0 && Intrinsics.areEqual(nested.optString("uuid"), uuid);
    }

    /**
     * Validates and resolves a nationality for an employee payload, writing the set value
     * onto the record. Returns a failure response when the nationality uuid does not
     * resolve in the local store, or null on success.
     */
    public JSONObject applyNationality(String companyUuid, JSONObject body, JSONObject record) throws JSONException {
        // The uuid is trimmed. Only a non-empty one must exist among this company's nationalities.
        // It is written into the payload as nationality_uuid and later resolved to an object by
        // saveEmployee.
        String uuid = (String) ValidationUtils.trimmedText(body.opt("nationality_uuid")).second;

        if (uuid.length() > 0 && store.findRecord("nationalities", companyUuid, uuid) == null) {
            return ApiResponses.error("Nationality not found.", "الجنسية غير موجودة.");
        }
        record.put("nationality_uuid", uuid);
        return null;
    }

    /** The cached permission sections, mapping each section key to its permission codes. */
    public LinkedHashMap loadPermissionMap() {
        LinkedHashMap map = new LinkedHashMap();
        JSONArray sections;
        // A missing setting defaults to an empty array, and unparseable JSON is treated the same
        // way, so no section or code is then valid.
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
                JSONObject row = rows.optJSONObject(j);
                String code;
                if (row != null) {
                    String codeText = row.optString("code");

                    code = codeText;
                } else {
                    code = null;
                }
                // Rows that are not objects add an empty code in place of a real one.
                if (code == null) code = "";
                codes.add(code);
            }
            // A later section with the same key replaces the earlier code list, and the map keeps
            // the position where that key was first added.
            map.put(section.optString("key"), codes);
        }
        return map;
    }

    /**
     * Reduces a permissions object to known sections and codes. Non-object input gives {}, unknown
     * sections and non-array values are skipped, each code is kept once in request order, and
     * empty sections are dropped. Unlike the validation in validateAndSaveEmployee, it never
     * fails.
     */
    public JSONObject filterAllowedValues(Object payload) throws JSONException {
        JSONObject source = payload instanceof JSONObject ? (JSONObject) payload : null;
        JSONObject filtered = new JSONObject();
        if (source == null) return filtered;
        LinkedHashMap permissions = loadPermissionMap();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String role = keys.next();
            List allowedPermissions = (List) permissions.get(role);
            if (allowedPermissions == null) continue;
            Object raw = source.opt(role);
            JSONArray requested = raw instanceof JSONArray ? (JSONArray) raw : null;
            if (requested == null) continue;
            ArrayList<Object> accepted = new ArrayList<Object>();
            for (int i = 0; i < requested.length(); i++) {
                Object item = requested.opt(i);
                if (item instanceof String
                        && allowedPermissions.contains(item)
                        && !accepted.contains(item))
                    accepted.add(item);
            }
            if (!accepted.isEmpty()) filtered.put(role, new JSONArray(accepted));
        }
        return filtered;
    }

    /**
     * Validates a purchase create or edit request and queues the resulting change.
     */
    public JSONObject savePurchase(
            String companyUuid,
            String action,
            JSONObject payload
    ) throws JSONException {
        if (payload == null) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }

        // The payload uuid goes through terminalOrUuidError before it is read, because getString
        // throws JSONException when the key is absent.
        JSONObject uuidError = terminalOrUuidError(payload.opt("uuid"), companyUuid);
        if (uuidError != null) {
            return ApiResponses.failure(uuidError);
        }
        String uuid = payload.getString("uuid");

        // action must not be null. It only tells create from edit and is passed on to the
        // task. The record itself is always looked up by the uuid in the payload.
        boolean creating = action.equals("create");

        JSONObject purchase = null;
        if (creating) {
            // A create is refused when the uuid is stored in any company or queued as a purchase.
            String existingRecord = database.queryString(
                    "SELECT uuid FROM purchases WHERE uuid = ?", uuid
            );
            if (existingRecord != null || !store.findOutboxByEntity("purchase", uuid).isEmpty()) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        } else {
            purchase = store.findRecord("purchases", companyUuid, uuid);
            if (purchase == null) {
                return ApiResponses.failure(MoneyUtils.purchaseNotFound());
            }
            // A purchase counts as confirmed when its status is not draft or when a confirm is
            // still queued, so edits are blocked before the server has seen the confirmation.
            boolean confirmed = !purchase.optString("status").equals("draft")
                    || findConfirmation(uuid) != null;
            if (confirmed) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "A confirmed purchase cannot be changed.",
                        "لا يمكن تعديل المشتريات بعد تأكيدها."
                ));
            }
        }

        JSONObject body = new JSONObject();

        if (creating || payload.has("supplier_uuid")) {
            // The supplier must exist for this company and is required on create. On update it is
            // checked only when supplier_uuid is sent.
            JSONObject supplier = store.findRecord(
                    "suppliers",
                    companyUuid,
                    ValidationUtils.trimmedText(payload.opt("supplier_uuid")).value
            );
            if (supplier == null) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Choose the supplier.",
                        "اختر المورد."
                ));
            }
            // An inactive supplier is only accepted when the purchase already uses it.
            boolean keepsPreviousSupplier = purchase != null
                    && supplier.getString("uuid").equals(
                    purchase.optJSONObject("supplier") == null
                            ? null : purchase.optJSONObject("supplier").optString("uuid")
            );
            if (!supplier.optBoolean("active", true) && !keepsPreviousSupplier) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "This supplier is inactive.",
                        "هذا المورد غير نشط."
                ));
            }
            body.put("supplier_uuid", supplier.getString("uuid"));
        }

        if (creating) {
            // On create an empty date falls back to today in the company's zone. Non-text input is
            // still refused by the next check, because valid stays false.
            StringResult dateField = ValidationUtils.trimmedText(payload.opt("date"));
            String purchaseDate = dateField.value;
            if (!dateField.valid || purchaseDate.length() <= 0) {
                purchaseDate = todayForCompany(companyUuid);
            }
            if (!dateField.valid || !MoneyUtils.isValidDate(purchaseDate)) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Purchase date must be a valid date.",
                        "يجب أن يكون حقل تاريخ المشتريات تاريخًا صالحًا."
                ));
            }
            body.put("date", purchaseDate);
        } else if (payload.has("date")) {
            StringResult dateField = ValidationUtils.trimmedText(payload.opt("date"));
            String purchaseDate = dateField.value;
            if (!dateField.valid || !MoneyUtils.isValidDate(purchaseDate)) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Purchase date must be a valid date.",
                        "يجب أن يكون حقل تاريخ المشتريات تاريخًا صالحًا."
                ));
            }
            body.put("date", purchaseDate);
        }

        if (creating || payload.has("supplier_invoice_number")) {
            StringResult invoiceField = ValidationUtils.trimmedText(
                    payload.opt("supplier_invoice_number")
            );
            String supplierInvoiceNumber = invoiceField.value;
            if (!invoiceField.valid) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Supplier invoice number must be text.",
                        "يجب أن تكون القيمة نصًا: supplier_invoice_number."
                ));
            }
            if (supplierInvoiceNumber.length() > 50) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(
                        50,
                        ApiResponses.bilingualMessage(
                                "Supplier invoice number",
                                "رقم فاتورة المورد"
                        )
                ));
            }
            body.put("supplier_invoice_number", supplierInvoiceNumber);
        }

        if (creating || payload.has("note")) {
            StringResult noteField = ValidationUtils.trimmedText(payload.opt("note"));
            if (!noteField.valid) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Note must be text.",
                        "يجب أن تكون القيمة نصًا: note."
                ));
            }
            String note = noteField.value;
            if (note.length() > 1000) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(
                        1000, ApiResponses.bilingualMessage("Note", "الملاحظة")
                ));
            }
            body.put("note", note);
        }

        // The type and value are checked as a pair. On update, the side that was not sent comes
        // from the stored purchase.
        if (creating || payload.has("discount_type") || payload.has("discount_value")) {
            Object discountType = purchase != null ? purchase.optString("discount_type") : null;
            Object discountValue = purchase != null ? purchase.optString("discount_value") : null;
            if (creating || payload.has("discount_type")) {
                discountType = payload.opt("discount_type");
            }
            if (creating || payload.has("discount_value")) {
                discountValue = payload.opt("discount_value");
            }
            Pair result;
            // A missing, null or empty type resets the discount to percentage 0.
            if (discountType == null
                    || discountType.equals(JSONObject.NULL)
                    || discountType.equals("")) {
                result = new Pair(null, new Pair("percentage", BigInteger.ZERO));
            } else if (!discountType.equals("fixed") && !discountType.equals("percentage")) {
                JSONObject message = ApiResponses.bilingualMessage(
                        "Invalid discount.",
                        "الخصم غير صالح."
                );
                result = new Pair(message, null);
            } else {
                AmountResult valueField = MoneyUtils.parseAmountInRange(
                        discountValue, BigInteger.ZERO, MoneyUtils.maxTotal
                );
                if (!valueField.valid) {
                    result = new Pair(
                            ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                    "Discount value",
                                    "قيمة الخصم"
                            )),
                            null
                    );
                } else {
                    BigInteger discountValueCents =
                            valueField.amount != null ? valueField.amount : BigInteger.ZERO;
                    // A percentage above maxPercentBase is refused. A fixed amount is limited here
                    // only by maxTotal and is checked against the lines by allocateDiscount.
                    if (discountType.equals("percentage")
                            && discountValueCents.compareTo(MoneyUtils.maxPercentBase) > 0) {
                        JSONObject message = ApiResponses.bilingualMessage(
                                "Invalid discount.",
                                "الخصم غير صالح."
                        );
                        result = new Pair(message, null);
                    } else {
                        result = new Pair(
                                null,
                                new Pair((String) discountType, discountValueCents)
                        );
                    }
                }
            }

            JSONObject discountError = (JSONObject) result.getFirst();
            Pair discount = (Pair) result.getSecond();
            if (discount == null) {
                return ApiResponses.failure(discountError);
            }
            body.put("discount_type", discount.getFirst());
            body.put(
                    "discount_value",
                    MoneyUtils.formatCents((BigInteger) discount.getSecond())
            );
        }

        // The effective discount for checking the lines: the new values if sent, otherwise the
        // stored ones, otherwise percentage 0.00 for a create.
        String discountType = body.has("discount_type")
                ? body.getString("discount_type")
                : purchase != null ? purchase.optString("discount_type")
                : "percentage";
        String discountValueText = body.has("discount_value")
                ? body.getString("discount_value")
                : purchase != null ? purchase.optString("discount_value")
                : "0.00";
        BigInteger discountValue = MoneyUtils.parseCents(discountValueText);

        if (creating || payload.has("items")) {
            ResultHolder itemsResult = null;
            Object itemsValue = payload.opt("items");
            if (!(itemsValue instanceof JSONArray)) {
                itemsResult = new ResultHolder(
                        null,
                        ApiResponses.bilingualMessage(
                                "Invalid purchase items.",
                                "أصناف المشتريات غير صالحة."
                        )
                );
            } else if (((JSONArray) itemsValue).length() == 0) {
                itemsResult = new ResultHolder(
                        null,
                        ApiResponses.bilingualMessage(
                                "Add at least one item to the purchase.",
                                "أضف صنفًا واحدًا على الأقل إلى المشتريات."
                        )
                );
            } else {
                List<TaxLine> lines = new ArrayList<TaxLine>();
                JSONArray payloadItemsForValidation = (JSONArray) itemsValue;
                Set<String> uuids = new HashSet<String>();
                for (int index = 0; index < payloadItemsForValidation.length(); index++) {
                    Object itemValue = payloadItemsForValidation.opt(index);
                    JSONObject input = itemValue instanceof JSONObject
                            ? (JSONObject) itemValue : null;
                    if (input == null) {
                        itemsResult = new ResultHolder(
                                null,
                                ApiResponses.bilingualMessage(
                                        "Invalid purchase items.",
                                        "أصناف المشتريات غير صالحة."
                                )
                        );
                        break;
                    }

                    JSONObject item = store.findRecord(
                            "items",
                            companyUuid,
                            ValidationUtils.trimmedText(input.opt("item_uuid")).value
                    );
                    if (item == null) {
                        itemsResult = new ResultHolder(
                                null,
                                ApiResponses.bilingualMessage(
                                        "Item not found.",
                                        "الصنف غير موجود."
                                )
                        );
                        break;
                    }
                    String itemName = item.optString("name");
                    // The quantity must be a whole number of at least 1.
                    ParsedLong quantity = MoneyUtils.parseLongMin(1L, input.opt("quantity"));
                    if (!quantity.valid || quantity.value == null) {
                        itemsResult = new ResultHolder(
                                null,
                                ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                        QueryBuilder.join("Quantity of ", itemName),
                                        "كمية " + itemName
                                ))
                        );
                        break;
                    }

                    // The cost defaults to the item's stored cost when the line does not send its
                    // own.
                    BigInteger cost = MoneyUtils.parseCents(item.optString("cost"));
                    if (input.has("cost")) {
                        AmountResult costField = MoneyUtils.parseAmountInRange(
                                input.opt("cost"),
                                BigInteger.ZERO,
                                MoneyUtils.maxTotal
                        );
                        if (!costField.valid || costField.amount == null) {
                            itemsResult = new ResultHolder(
                                    null,
                                    ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                            QueryBuilder.join("Cost of ", itemName),
                                            "تكلفة " + itemName
                                    ))
                            );
                            break;
                        }
                        cost = costField.amount;
                    }

                    BigInteger taxPercentage = MoneyUtils.parseCents(item.optString("tax_percentage"));
                    if (input.has("tax_percentage")) {
                        // The tax percentage sent on a line is limited by MoneyUtils.maxQuantity.
                        // When absent it comes from the item record.
                        AmountResult taxField = MoneyUtils.parseAmountInRange(
                                input.opt("tax_percentage"),
                                BigInteger.ZERO,
                                MoneyUtils.maxQuantity
                        );
                        if (!taxField.valid || taxField.amount == null) {
                            itemsResult = new ResultHolder(
                                    null,
                                    ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                            QueryBuilder.join("Tax percentage of ", itemName),
                                            "نسبة ضريبة " + itemName
                                    ))
                            );
                            break;
                        }
                        taxPercentage = taxField.amount;
                    }

                    // The line subtotal is cost times quantity in cents. Example: 250 cents × 4 =
                    // 1000 cents, which must not exceed maxTotal.
                    BigInteger total = cost.multiply(BigInteger.valueOf(quantity.value));
                    if (total.compareTo(MoneyUtils.maxTotal) > 0) {
                        itemsResult = new ResultHolder(
                                null,
                                ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                        QueryBuilder.join("Total of ", itemName),
                                        "إجمالي " + itemName
                                ))
                        );
                        break;
                    }

                    // Each line needs its own non-blank uuid, unique within the request.
                    String rowUuid = ValidationUtils.trimmedText(input.opt("uuid")).value;
                    // Set.add returns false for a repeated uuid, which catches duplicate lines in
                    // one request.
                    if (!ValidationUtils.matchesUuidPattern(rowUuid) || !uuids.add(rowUuid)) {
                        itemsResult = new ResultHolder(null, ValidationUtils.invalidIdentifierError());
                        break;
                    }
                    lines.add(new TaxLine(
                            rowUuid,
                            item.getString("uuid"),
                            itemName,
                            quantity.value,
                            cost,
                            taxPercentage,
                            total,
                            null
                    ));
                }
                if (itemsResult == null) {
                    itemsResult = new ResultHolder(lines, null);
                }
            }
            // Every break above leaves a message in itemsResult, and a full pass stores the lines,
            // so a null list always comes with the error to return.
            if (itemsResult.list == null) {
                return ApiResponses.failure(itemsResult.json);
            }

            List<TaxLine> lines = itemsResult.list;

            // Only the error is read here. The per-line amounts are worked out again locally by
            // updatePurchase when the change is applied.
            JSONObject allocationError = (JSONObject) MoneyUtils.allocateDiscount(
                    lines, discountType, discountValue
            ).error;
            if (allocationError != null) {
                return ApiResponses.failure(allocationError);
            }

            // Only uuid, item, quantity, cost and tax percentage are queued. The name and money
            // amounts are rebuilt from local records when the change is applied.
            JSONArray itemsPayload = new JSONArray();
            for (TaxLine line : lines) {
                itemsPayload.put(new JSONObject()
                        .put("uuid", line.uuid)
                        .put("item_uuid", line.itemUuid != null ? line.itemUuid : JSONObject.NULL)
                        .put("quantity", line.quantity)
                        .put("cost", MoneyUtils.formatCents(line.cost))
                        .put("tax_percentage", MoneyUtils.formatCents(line.taxPercentage)));
            }
            body.put("items", itemsPayload);
        } else if (body.has("discount_type")) {
            // The discount changed without new items: check it against the stored lines.
            List<TaxLine> storedLines = new ArrayList<TaxLine>();
            JSONArray storedItems = purchase != null ? purchase.optJSONArray("items") : null;
            if (storedItems == null) {
                storedItems = new JSONArray();
            }
            int storedCount = storedItems.length();
            for (int index = 0; index < storedCount; index++) {
                JSONObject storedItem = storedItems.getJSONObject(index);
                // The stored lines pass a null item uuid and their stored subtotal, which is
                // enough for allocateDiscount to judge the new discount.
                storedLines.add(new TaxLine(
                        storedItem.optString("uuid"),
                        null,
                        storedItem.optString("name"),
                        storedItem.optLong("quantity"),
                        MoneyUtils.parseCents(storedItem.optString("cost")),
                        MoneyUtils.parseCents(storedItem.optString("tax_percentage")),
                        MoneyUtils.parseCents(storedItem.optString("subtotal")),
                        null
                ));
            }
            JSONObject allocationError = (JSONObject) MoneyUtils.allocateDiscount(
                    storedLines, discountType, discountValue
            ).error;
            if (allocationError != null) {
                return ApiResponses.failure(allocationError);
            }
        }

        // An update that changes nothing returns the stored purchase as a success without queuing
        // anything.
        if (body.length() == 0 && !creating) {
            return ApiResponses.success(new JSONObject()
                    .put("purchase", purchase));
        }

        JSONObject user = session.user;
        // A signed-out session queues the change with an empty user uuid.
        String userUuid = user != null ? user.optString("uuid", "") : "";
        return store.runRequest(new PurchaseTask(
                this, companyUuid, uuid, action, body, userUuid, 0
        ));
    }

    public JSONObject confirmPurchase(String companyUuid, String uuid) throws JSONException {
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, uuid);
        if (purchase == null) {
            return ApiResponses.failure(MoneyUtils.purchaseNotFound());
        }
        // The purchase is refused when already confirmed, either in its stored status or through a
        // confirm still in the outbox.
        if (!Objects.equals(purchase.optString("status"), "draft") || findConfirmation(uuid) != null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("This purchase is already confirmed.",
                    "\u062a\u0645 \u062a\u0623\u0643\u064a\u062f \u0647\u0630\u0647 \u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a \u0628\u0627\u0644\u0641\u0639\u0644."));
        }
        JSONArray items = purchase.optJSONArray("items");
        if (items == null) {
            items = new JSONArray();
        }
        if (items.length() == 0) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Add at least one item to the purchase.",
                    "\u0623\u0636\u0641 \u0635\u0646\u0641\u064b\u0627 \u0648\u0627\u062d\u062f\u064b\u0627 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644 \u0625\u0644\u0649 \u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a."));
        }
        // Every line must still refer to an existing item.
        int length = items.length();
        int index = 0;
        while (index < length) {
            int next = index + 1;
            JSONObject line = items.getJSONObject(index);
            // A line whose item_uuid is null also fails, named by its stored name.
            JSONObject item = line.isNull("item_uuid") ? null : this.store.findRecord("items", companyUuid, line.optString("item_uuid"));
            if (item == null) {
                String rawName = line.optString("name");
                return ApiResponses.failure(ApiResponses.bilingualMessage(rawName + " was deleted from the items. Edit the purchase before confirming it.",
                        "\u062a\u0645 \u062d\u0630\u0641 " + rawName
                        + " \u0645\u0646 \u0627\u0644\u0623\u0635\u0646\u0627\u0641. \u0639\u062f\u0651\u0644 \u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a \u0642\u0628\u0644 \u062a\u0623\u0643\u064a\u062f\u0647\u0627."));
            }
            index = next;
        }
        // The stock changes are the purchased quantities as positive numbers, so confirming adds
        // stock. The task receives the list itself, and the stored request receives it as JSON.
        ArrayList stockChanges = parseItemQuantities(purchase);
        JSONObject requestBody = new JSONObject().put("confirmed_at", DateFormats.now()).put("stock", toStockJson(stockChanges));
        JSONObject session = this.session.user;
        String userUuid;
        if (session == null || (userUuid = session.optString("uuid")) == null) {
            userUuid = "";
        }
        return this.store.runRequest(new LocalChangeTask(this, companyUuid, uuid, requestBody, userUuid, stockChanges, 4));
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
        if (!Intrinsics.areEqual(purchase.optString("status"), "draft") || findConfirmation(purchaseUuid) != null) {
            return ApiResponses.failure(ApiResponses.error(
                    "A confirmed purchase cannot be deleted.",
                    "لا يمكن حذف المشتريات بعد تأكيدها."));
        }
        // runRequest carries out a SyncTask with the argument 5 for the delete.
        return store.runRequest(new SyncTask(this, companyUuid, purchaseUuid, 5));
    }

    /** Finds the queued confirmation of a purchase, if one exists. */
    public OutboxEntry findConfirmation(String purchaseUuid) {
        ArrayList<OutboxEntry> entries = store.findOutboxByEntity("purchase", purchaseUuid);
        for (OutboxEntry entry : entries) {
            // The first queued entry with the confirm action is returned. Creates and edits queued
            // for the same purchase are passed over.
            if (entry.action.equals("confirm")) return entry;
        }
        return null;
    }

    /**
     * Applies a purchase change to the stored record. delete removes the row. confirm marks the
     * stored purchase confirmed and refreshes item costs. An update of a missing purchase is
     * ignored. Any other operation builds a draft with defaults and merges the payload through
     * updatePurchase.
     */
    public void savePurchase(String companyUuid, String operation, String uuid, String actorUuid, JSONObject payload) throws JSONException {
        if (operation.equals("delete")) {
            this.database.execute("DELETE FROM purchases WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            return;
        }
        JSONObject existing = this.store.findRecord("purchases", companyUuid, uuid);
        if (operation.equals("confirm")) {
            if (existing != null) {
                existing.put("status", "confirmed").put("confirmed_at", payload.optString("confirmed_at")).put("updated_at", DateFormats.now());
                // confirmed_by is filled only while it is null, so a later replay keeps the first
                // value.
                if (existing.isNull("confirmed_by")) {
                    existing.put("confirmed_by", findSessionByUuid(actorUuid));
                }
                this.store.upsertRecord("purchases", companyUuid, existing);
                JSONArray items = existing.optJSONArray("items");
                if (items == null) {
                    items = new JSONArray();
                }
                // Each confirmed line sets its item's unit cost to (subtotal - discount) / quantity.
                int index = 0;
                int length = items.length();
                while (index < length) {
                    int next = index + 1;
                    JSONObject line = items.getJSONObject(index);
                    // Lines with no item or zero quantity are skipped, which also keeps
                    // divideRoundUp from dividing by zero.
                    if (!line.isNull("item_uuid") && line.optLong("quantity") > 0) {
                        String itemUuid = line.optString("item_uuid");
                        JSONObject item = this.store.findRecord("items", companyUuid, itemUuid);
                        if (item != null) {
                            String subtotalText = line.optString("subtotal");
                            // The new unit cost is the line's net amount divided by quantity,
                            // rounded up. Example: subtotal 10.00, discount 0 and quantity 3 give
                            // 1000/3 rounded up to 334 cents, stored as 3.34.
                            BigInteger netAmount = MoneyUtils.parseCents(subtotalText).subtract(MoneyUtils.parseCents(line.optString("discount")));
                            BigInteger quantity = BigInteger.valueOf(line.optLong("quantity"));
                            item.put("cost", MoneyUtils.formatCents(MoneyUtils.divideRoundUp(netAmount, quantity)));
                            this.store.upsertRecord("items", companyUuid, item);
                        }
                    }
                    index = next;
                }
                return;
            }
            return;
        }
        // Reached for create and any operation other than update, and for update only when the
        // record exists.
        if (existing != null || !operation.equals("update")) {
            if (existing != null) {
                this.store.upsertRecord("purchases", companyUuid, updatePurchase(companyUuid, existing, payload));
                return;
            }
            String now = DateFormats.now();
            // The new draft takes only the date from the payload. Every other field starts at its
            // default and is then set by updatePurchase.
            JSONObject newPurchase = new JSONObject().put("uuid", uuid).put("supplier", JSONObject.NULL).put("created_by", findSessionByUuid(actorUuid)).put("confirmed_by", JSONObject.NULL).put("number", "").put("sequence", 0).put("status", "draft").put("supplier_invoice_number", "").put("date", payload.optString("date")).put("note", "").put("discount_type", "percentage").put("discount_value", "0.00").put("subtotal", "0.00").put("discount", "0.00").put("tax", "0.00").put("total", "0.00").put("returned", "0.00").put("returned_tax", "0.00").put("paid", "0.00").put("refunded", "0.00").put("balance", "0.00").put("items", new JSONArray()).put("returns", new JSONArray()).put("payments", new JSONArray()).put("confirmed_at", JSONObject.NULL).put("created_at", now).put("updated_at", now);
            OutboxStore outboxStore = this.store;
            outboxStore.upsertRecord("purchases", companyUuid, updatePurchase(companyUuid, newPurchase, payload));
        }
    }

    /**
     * Updates a purchase offline by merging only the supplied fields onto the existing
     * record: items are rebuilt when provided (or re-priced when the discount moved),
     * and the discount is re-allocated with totals recomputed.
     */
    public JSONObject updatePurchase(String companyUuid, JSONObject purchase, JSONObject body) throws JSONException {
        String now = DateFormats.now();

        // The toString round trip copies the purchase, so the caller's object stays as it was.
        JSONObject updated = new JSONObject(purchase.toString());
        updated.put("updated_at", now);

        // Swap in the full supplier record when its uuid is provided.
        if (body.has("supplier_uuid")) {
            String supplierUuid = body.getString("supplier_uuid");
            // A supplier that no longer resolves leaves the previous supplier in place.
            JSONObject supplier = store.findRecord("suppliers", companyUuid, supplierUuid);

            if (supplier != null) updated.put("supplier", supplier);
        }
        if (body.has("date")) updated.put("date", body.getString("date"));
        if (body.has("supplier_invoice_number")) updated.put("supplier_invoice_number", body.getString("supplier_invoice_number"));
        if (body.has("note")) updated.put("note", body.getString("note"));
        if (body.has("discount_type")) {
            updated.put("discount_type", body.getString("discount_type"));
            // discount_value is read whenever discount_type is present, and savePurchase always
            // puts the two in together.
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

                String stockItemUuid = entry.optString("item_uuid");

                // The name comes from the current item record. An item that no longer exists
                // leaves an empty name.
                JSONObject item = store.findRecord("items", companyUuid, stockItemUuid);
                long quantity = entry.optLong("quantity");
                String costText = entry.optString("cost");

                BigInteger cost = MoneyUtils.parseCents(costText);
                String itemUuid = entry.getString("uuid");

                String name;
                if (item != null) {
                    String storedName = item.optString("name");

                    name = storedName;
                } else {
                    name = null;
                }

                if (name == null) name = "";
                String taxPercentageText = entry.optString("tax_percentage");

                // The subtotal argument is cost times quantity, and created_at is null, so every
                // rebuilt line takes the current time.
                itemLines.add(new TaxLine(itemUuid, stockItemUuid, name, quantity, cost, MoneyUtils.parseCents(taxPercentageText), cost.multiply(BigInteger.valueOf(quantity)), null));
            }
        } else if (body.has("discount_type")) {
            itemLines = new ArrayList();

            JSONArray raw = updated.optJSONArray("items");

            if (raw == null) raw = new JSONArray();

            for (int i = 0; i < raw.length(); i++) {
                JSONObject entry = raw.getJSONObject(i);

                String itemUuid = entry.optString("uuid");

                // Kept lines keep their stored item uuid, name, subtotal and created_at, so only
                // the discount split changes.
                String stockItemUuid = entry.isNull("item_uuid") ? null : entry.optString("item_uuid");
                String itemName = entry.optString("name");

                long quantity = entry.optLong("quantity");
                String costText = entry.optString("cost");

                BigInteger cost = MoneyUtils.parseCents(costText);
                String taxPercentageText = entry.optString("tax_percentage");

                BigInteger taxPercentage = MoneyUtils.parseCents(taxPercentageText);
                String subtotalText = entry.optString("subtotal");

                BigInteger subtotal = MoneyUtils.parseCents(subtotalText);

                String createdAt = entry.optString("created_at");

                itemLines.add(new TaxLine(itemUuid, stockItemUuid, itemName, quantity, cost, taxPercentage, subtotal, createdAt));
            }
        } else {
            itemLines = null;
        }

        if (itemLines != null) {
            String discountType = updated.optString("discount_type");

            String discountValueText = updated.optString("discount_value");

            // allocateDiscount spreads the purchase discount over the lines and returns per-line
            // amounts and totals. When it reports an error, the items and totals are left as they
            // were.
            DiscountAllocation allocation = MoneyUtils.allocateDiscount(itemLines, discountType, MoneyUtils.parseCents(discountValueText));

            JSONObject allocationError = (JSONObject) allocation.error;

            if (allocationError == null) {
                JSONArray allocated = new JSONArray();

                for (TaxLine line : itemLines) {
                    JSONObject entry = new JSONObject().put("uuid", line.uuid);

                    // Here the item uuid comes from line.label, the name from line.code, the cost
                    // from line.amount, the subtotal from line.total, the discount from
                    // line.subtotal and created_at from line.description.
                    Object stockItemUuid =line.label;

                    if (stockItemUuid == null) stockItemUuid = JSONObject.NULL;

                    // returned_quantity starts at 0 on each rebuilt line and is filled in from the
                    // returns by computeReturnTotals at the end.
                    JSONObject withAmounts = entry
                            .put("item_uuid", stockItemUuid).put("name", line.code).put("quantity", line.quantity).put("returned_quantity", 0).put("cost", MoneyUtils.formatCents(line.amount)).put("tax_percentage", MoneyUtils.formatCents(line.taxHundredths)).put("subtotal", MoneyUtils.formatCents(line.total)).put("discount", MoneyUtils.formatCents(line.subtotal)).put("tax", MoneyUtils.formatCents(line.tax)).put("total", MoneyUtils.formatCents(line.grandTotal));

                    String createdAt = line.description;

                    if (createdAt == null) createdAt = now;

                    JSONObject withDates = withAmounts.put("created_at", createdAt).put("updated_at", now);

                    allocated.put(withDates);
                }

                updated.put("items", allocated);
                // The purchase totals come from the allocation, so they equal the sums of the
                // rebuilt lines.
                updated.put("subtotal", MoneyUtils.formatCents((BigInteger) allocation.lineSum)).put("discount", MoneyUtils.formatCents((BigInteger) allocation.discount)).put("tax", MoneyUtils.formatCents((BigInteger) allocation.tax)).put("total", MoneyUtils.formatCents((BigInteger) allocation.total));
            }
        }

        // The derived balance fields are refreshed last, so they reflect the new total.
        computeReturnTotals(updated);
        return updated;
    }

    public JSONObject addPayment(String companyUuid, String purchaseUuid, JSONObject payment) throws JSONException {
        String userUuid;
        if (payment == null) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        // The terminal is checked first, then the payment uuid pattern. getString on the next line
        // is safe only because this check has passed.
        JSONObject uuidError = terminalOrUuidError(payment.opt("uuid"), companyUuid);
        if (uuidError != null) {
            return ApiResponses.failure(uuidError);
        }
        String paymentUuid = payment.getString("uuid");
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, purchaseUuid);
        if (purchase == null) {
            return ApiResponses.failure(MoneyUtils.purchaseNotFound());
        }
        JSONArray paymentHistory = purchase.optJSONArray("payments");
        if (paymentHistory == null) {
            paymentHistory = new JSONArray();
        }
        int historyLength = paymentHistory.length();
        // A uuid already recorded on the purchase or still queued is refused, so a resent payment
        // is not added twice.
        for (int index = 0; index < historyLength; index++) {
            String id = paymentHistory.getJSONObject(index).optString("uuid");
            if (Objects.equals(id, paymentUuid)) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        }
        OutboxStore outboxStore = this.store;
        if (!outboxStore.findOutboxByEntity("purchase_payment", paymentUuid).isEmpty()) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        // The kind defaults to payment and must be one of transactionTypes. The method must be a
        // non-empty member of paymentMethods.
        String paymentKind = ValidationUtils.normalizeOption(payment.opt("kind"), "payment", MoneyUtils.transactionTypes);
        if (paymentKind == null) {
            return ApiResponses.failure(ValidationUtils.notAllowedError(ApiResponses.bilingualMessage("Payment kind", "نوع الدفعة")));
        }
        String paymentMethod = ValidationUtils.normalizeOption(payment.opt("method"), "", MoneyUtils.paymentMethods);
        if (paymentMethod == null || paymentMethod.length() == 0) {
            return ApiResponses.failure(ValidationUtils.notAllowedError(ApiResponses.bilingualMessage("Payment method", "طريقة الدفع")));
        }
        AmountResult parseAmount = MoneyUtils.parseAmountInRange(payment.opt("amount"), BigInteger.ONE, MoneyUtils.maxTotal);
        BigInteger amount = parseAmount.amount;
        if (!parseAmount.valid || amount == null || amount.signum() <= 0) {
            return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Amount", "المبلغ")));
        }
        ValueResult dateValidation = ValidationUtils.trimmedText(payment.opt("date"));
        // An empty date defaults to today in the company's zone. Non-text input keeps valid false
        // and fails the check below.
        String date = (!dateValidation.valid || ((String) dateValidation.value).length() <= 0) ? todayForCompany(companyUuid) : (String) dateValidation.value;
        if (!dateValidation.valid || !MoneyUtils.isValidDate(date)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Payment date must be a valid date.", "يجب أن يكون حقل تاريخ الدفع تاريخًا صالحًا."));
        }
        ValueResult noteValidation = ValidationUtils.trimmedText(payment.opt("note"));
        if (!noteValidation.valid) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        }
        if (((String) noteValidation.value).length() > 255) {
            return ApiResponses.failure(ValidationUtils.maxLengthError(255, ApiResponses.bilingualMessage("Note", "الملاحظة")));
        }
        // The status is checked after the fields, so a malformed request is reported before an
        // unconfirmed purchase is.
        if (!Objects.equals(purchase.optString("status"), "confirmed")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Confirm the purchase before paying it.", "أكّد المشتريات قبل دفعها."));
        }
        // A positive balance is owed to the supplier and a negative one is owed by the supplier. A
        // payment may not exceed a positive balance, and a refund may not exceed the size of a
        // negative one. Example: with a balance of -30.00, a refund of 20.00 passes, 40.00 fails,
        // and any payment fails with nothing owed.
        BigInteger cents = MoneyUtils.parseCents(purchase.optString("balance"));
        if (paymentKind.equals("payment") && amount.compareTo(cents) > 0) {
            if (cents.signum() <= 0) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("Nothing is owed on this purchase.", "لا يوجد مبلغ مستحق على هذه المشتريات."));
            }
            String balance = MoneyUtils.formatCents(cents);
            return ApiResponses.failure(ApiResponses.bilingualMessage(QueryBuilder.concat3("The amount is more than the balance of ", balance, "."), "المبلغ أكبر من الرصيد المتبقي " + balance + "."));
        }
        if (paymentKind.equals("refund") && amount.compareTo(cents.negate()) > 0) {
            if (cents.signum() >= 0) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("The supplier owes you nothing on this purchase.", "لا يدين لك المورد بشيء على هذه المشتريات."));
            }
            String owed = MoneyUtils.formatCents(cents.negate());
            return ApiResponses.failure(ApiResponses.bilingualMessage(QueryBuilder.concat3("The amount is more than the ", owed, " the supplier owes you."), "المبلغ أكبر من " + owed + " الذي يدين لك به المورد."));
        }
        JSONObject currentUser = this.session.user;
        // runRequest carries out a PurchaseTask with the argument 1, holding the normalised fields
        // and the amount formatted from cents.
        return this.store.runRequest(new PurchaseTask(this, companyUuid, paymentUuid, purchaseUuid, new JSONObject().put("kind", paymentKind).put("method", paymentMethod).put("amount", MoneyUtils.formatCents(amount)).put("date", date).put("note", (String) noteValidation.value), (currentUser == null || (userUuid = currentUser.optString("uuid")) == null) ? "" : userUuid, 1));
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
        if (attached == null) attached = new JSONArray();

        boolean found = false;
        // The loop goes through every payment and does not stop at the first match.
        for (int i = 0; i < attached.length(); i++) {
            if (Intrinsics.areEqual(attached.getJSONObject(i).optString("uuid"), paymentUuid)) found = true;
        }
        if (!found) {
            return ApiResponses.failure(ApiResponses.error(
                    "Payment not found.", "الدفعة غير موجودة."));
        }
        // runRequest carries out a PostingTask with the argument 4 for the payment delete.
        return store.runRequest(new PostingTask(this, companyUuid, paymentUuid, purchaseUuid, 4));
    }

    public JSONObject addPurchaseReturn(String companyUuid, String purchaseUuid, JSONObject returnInput) throws JSONException {
        String userUuid;
        if (returnInput == null) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        // The terminal and uuid pattern are checked before getString reads the uuid.
        JSONObject uuidError = terminalOrUuidError(returnInput.opt("uuid"), companyUuid);
        if (uuidError != null) {
            return ApiResponses.failure(uuidError);
        }
        String returnUuid = returnInput.getString("uuid");
        JSONObject currentPurchase = this.store.findRecord("purchases", companyUuid, purchaseUuid);
        if (currentPurchase == null) {
            return ApiResponses.failure(MoneyUtils.purchaseNotFound());
        }
        JSONArray returnHistory = currentPurchase.optJSONArray("returns");
        if (returnHistory == null) {
            returnHistory = new JSONArray();
        }
        int returnLength = returnHistory.length();
        // A return uuid already on the purchase or still queued is refused.
        for (int index = 0; index < returnLength; index++) {
            if (Objects.equals(returnHistory.getJSONObject(index).optString("uuid"), returnUuid)) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        }
        OutboxStore outboxStore = this.store;
        if (!outboxStore.findOutboxByEntity("purchase_return", returnUuid).isEmpty()) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        ValueResult dateValidation = ValidationUtils.trimmedText(returnInput.opt("date"));
        // An empty date defaults to today in the company's zone, and non-text input fails the
        // check that follows.
        String date = (!dateValidation.valid || ((String) dateValidation.value).length() <= 0) ? todayForCompany(companyUuid) : (String) dateValidation.value;
        if (!dateValidation.valid || !MoneyUtils.isValidDate(date)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Return date must be a valid date.", "يجب أن يكون حقل تاريخ الإرجاع تاريخًا صالحًا."));
        }
        ValueResult noteValidation = ValidationUtils.trimmedText(returnInput.opt("note"));
        if (!noteValidation.valid) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        }
        if (((String) noteValidation.value).length() > 1000) {
            return ApiResponses.failure(ValidationUtils.maxLengthError(1000, ApiResponses.bilingualMessage("Note", "الملاحظة")));
        }
        // items must be a JSON array. Each element is then matched to a line of the stored
        // purchase.
        Object itemsValue = returnInput.opt("items");
        JSONArray returnItemsArray = itemsValue instanceof JSONArray ? (JSONArray) itemsValue : null;
        if (returnItemsArray == null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid returned items.", "الأصناف المرتجعة غير صالحة."));
        }
        JSONArray purchaseItems = currentPurchase.optJSONArray("items");
        if (purchaseItems == null) {
            purchaseItems = new JSONArray();
        }
        JSONArray returnItems = new JSONArray();
        ArrayList returnedUuids = new ArrayList();
        int requestedLength = returnItemsArray.length();
        for (int requestIndex = 0; requestIndex < requestedLength; requestIndex++) {
            Object requestedRaw = returnItemsArray.opt(requestIndex);
            JSONObject returnItemRaw = requestedRaw instanceof JSONObject ? (JSONObject) requestedRaw : null;
            if (returnItemRaw == null) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid returned items.", "الأصناف المرتجعة غير صالحة."));
            }
            int purchaseLength = purchaseItems.length();
            JSONObject purchaseItem = null;
            // the last purchase line with a matching uuid is taken
            for (int itemIndex = 0; itemIndex < purchaseLength; itemIndex++) {
                String id = purchaseItems.getJSONObject(itemIndex).optString("uuid");
                Object requestedItemUuid = returnItemRaw.opt("purchase_item_uuid");
                if (Objects.equals(id, requestedItemUuid != null ? requestedItemUuid.toString() : null)) {
                    purchaseItem = purchaseItems.getJSONObject(itemIndex);
                }
            }
            if (purchaseItem == null) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("This item is not on the purchase.", "هذا الصنف ليس في المشتريات."));
            }
            String itemName = purchaseItem.optString("name");
            // The same line listed twice is refused, even when one listing has quantity 0.
            if (returnedUuids.contains(purchaseItem.optString("uuid"))) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(QueryBuilder.concat(itemName, " is listed twice."), "الصنف " + itemName + " مذكور مرتين."));
            }
            String purchaseItemUuid = purchaseItem.optString("uuid");
            returnedUuids.add(purchaseItemUuid);
            // A quantity of 0 is accepted and the line is left out, but at least one positive line
            // must remain.
            ParsedLong parsedQuantity = MoneyUtils.parseLongMin(0L, returnItemRaw.opt("quantity"));
            Long l = parsedQuantity.value;
            if (!parsedQuantity.valid || l == null) {
                return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(QueryBuilder.join("Returned quantity of ", itemName), "الكمية المرتجعة من " + itemName)));
            }
            if (l.longValue() > 0) {
                returnItems.put(new JSONObject().put("purchase_item_uuid", purchaseItem.optString("uuid")).put("quantity", parsedQuantity.value.longValue()));
            }
        }
        if (returnItems.length() == 0) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Enter the quantity to return for at least one item.", "أدخل الكمية المرتجعة لصنف واحد على الأقل."));
        }
        // Only a confirmed purchase can be returned, and this is checked after the items are
        // parsed.
        if (!Objects.equals(currentPurchase.optString("status"), "confirmed")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Only a confirmed purchase can be returned.", "يمكن إرجاع المشتريات المؤكدة فقط."));
        }
        String purchasedAt = currentPurchase.optString("date");
        // ISO dates compare as text in date order, so a return on the purchase day is allowed.
        if (date.compareTo(purchasedAt) < 0) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("The return date cannot be before the purchase date.", "لا يمكن أن يكون تاريخ الإرجاع قبل تاريخ المشتريات."));
        }
        // buildReturnLines enforces each line's remaining quantity and works out the money for the
        // return.
        ResultHolder lineResult = buildReturnLines(currentPurchase, returnItems);
        List<LineItem> returnedLines = lineResult.list;
        if (returnedLines == null) {
            JSONObject message = lineResult.json;
            if (message == null) {
                message = ApiResponses.bilingualMessage("Invalid returned items.", "الأصناف المرتجعة غير صالحة.");
            }
            return ApiResponses.failure(message);
        }
        ArrayList stockChanges = new ArrayList();
        for (LineItem returnLine : returnedLines) {
            LineItem line = returnLine;
            // Lines whose item was removed move no stock.
            if (!line.item.isNull("item_uuid")) {
                // returned stock leaves with a negative quantity
                stockChanges.add(new Pair(line.item.optString("item_uuid"), Integer.valueOf(-((int) line.quantity))));
            }
        }
        // The queued payload keeps the requested items and the negative stock changes. returned_at
        // records when the return was made on the device.
        JSONObject returnPayload = new JSONObject().put("date", date).put("note", (String) noteValidation.value).put("items", returnItems).put("returned_at", DateFormats.now()).put("stock", toStockJson(stockChanges));
        JSONObject sessionUser = this.session.user;
        if (sessionUser == null || (userUuid = sessionUser.optString("uuid")) == null) {
            userUuid = "";
        }
        return this.store.runRequest(new SaveRecordTask(this, companyUuid, returnUuid, purchaseUuid, returnPayload, userUuid, stockChanges));
    }

    /**
     * Applies a payment change to the stored purchase and refreshes its derived totals. A purchase
     * that is not stored is ignored.
     */
    public void savePurchasePayment(String companyUuid, String operation, String purchaseUuid, String paymentUuid, JSONObject payload, String actorUuid) throws JSONException {
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, purchaseUuid);
        if (purchase != null) {
            String now = DateFormats.now();
            JSONArray stored = purchase.optJSONArray("payments");
            if (stored == null) {
                stored = new JSONArray();
            }
            if (operation.equals("delete")) {
                // A delete rebuilds the array without the payment. Deleting an unknown uuid still
                // refreshes updated_at and the totals.
                JSONArray payments = new JSONArray();
                int index = 0;
                int length = stored.length();
                while (index < length) {
                    int next = index + 1;
                    if (!Objects.equals(stored.getJSONObject(index).optString("uuid"), paymentUuid)) {
                        payments.put(stored.getJSONObject(index));
                    }
                    index = next;
                }
                JSONObject updated = purchase.put("payments", payments).put("updated_at", now);
                computeReturnTotals(updated);
                this.store.upsertRecord("purchases", companyUuid, updated);
                return;
            }
            // A payment that is already recorded is not added twice.
            int index = 0;
            int length = stored.length();
            while (index < length) {
                int next = index + 1;
                if (Objects.equals(stored.getJSONObject(index).optString("uuid"), paymentUuid)) {
                    return;
                } else {
                    index = next;
                }
            }
            // created_by is the session user only when that user is the actor; otherwise it is
            // null. The amount text is stored as sent.
            JSONObject payment = new JSONObject().put("uuid", paymentUuid).put("created_by", findSessionByUuid(actorUuid)).put("kind", payload.optString("kind")).put("method", payload.optString("method")).put("amount", payload.optString("amount")).put("date", payload.optString("date")).put("note", payload.optString("note")).put("created_at", now).put("updated_at", now);
            stored.put(payment);
            JSONObject updated = purchase.put("payments", stored).put("updated_at", now);
            // The totals are recomputed after the payment is added, so paid, refunded and balance
            // include it.
            computeReturnTotals(updated);
            this.store.upsertRecord("purchases", companyUuid, updated);
        }
    }

    /**
     * Records a return on the stored purchase once. A return uuid already present is ignored,
     * which keeps the replays in applyPurchaseResponse from doubling it.
     */
    public void savePurchaseReturn(String companyUuid, String purchaseUuid, String returnUuid, String actorUuid, JSONObject payload) throws JSONException {
        JSONObject purchase = this.store.findRecord("purchases", companyUuid, purchaseUuid);
        if (purchase != null) {
            JSONArray returns = purchase.optJSONArray("returns");
            if (returns == null) {
                returns = new JSONArray();
            }
            int index = 0;
            int length = returns.length();
            while (index < length) {
                int next = index + 1;
                if (Objects.equals(returns.getJSONObject(index).optString("uuid"), returnUuid)) {
                    return;
                } else {
                    index = next;
                }
            }
            JSONArray requestedItems = payload.optJSONArray("items");
            if (requestedItems == null) {
                requestedItems = new JSONArray();
            }
            // The lines are rebuilt from the current purchase, so their amounts follow earlier
            // returns already stored. When the request no longer fits, the whole return is dropped
            // without error.
            List returnLines = buildReturnLines(purchase, requestedItems).list;
            if (returnLines == null) {
                return;
            }
            String now = DateFormats.now();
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
                // Each return line gets a fresh random uuid, different from the one the server
                // assigns.
                JSONObject entry = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("purchase_item_uuid", purchaseItem.optString("uuid"));
                Object itemUuid = purchaseItem.opt("item_uuid");
                if (itemUuid == null) {
                    itemUuid = JSONObject.NULL;
                }
                items.put(entry.put("item_uuid", itemUuid).put("name", purchaseItem.optString("name")).put("quantity", line.quantity).put("cost", purchaseItem.optString("cost")).put("tax_percentage", purchaseItem.optString("tax_percentage")).put("subtotal", MoneyUtils.formatCents(itemSubtotal)).put("discount", MoneyUtils.formatCents(itemDiscount)).put("tax", MoneyUtils.formatCents(itemTax)).put("total", MoneyUtils.formatCents(itemSubtotal.subtract(itemDiscount).add(itemTax))).put("created_at", now).put("updated_at", now));
            }
            // The return total is subtotal minus discount plus tax. Example: 1000 − 100 + 135 =
            // 1035 cents, stored as 10.35.
            BigInteger total = subtotal.subtract(discount).add(tax);
            returns.put(new JSONObject().put("uuid", returnUuid).put("created_by", findSessionByUuid(actorUuid)).put("number", "").put("date", payload.optString("date")).put("note", payload.optString("note")).put("subtotal", MoneyUtils.formatCents(subtotal)).put("discount", MoneyUtils.formatCents(discount)).put("tax", MoneyUtils.formatCents(tax)).put("total", MoneyUtils.formatCents(total)).put("items", items).put("created_at", now).put("updated_at", now));
            JSONObject updated = purchase.put("returns", returns).put("updated_at", now);
            computeReturnTotals(updated);
            this.store.upsertRecord("purchases", companyUuid, updated);
        }
    }

    /**
     * Returns the session user object when it matches the uuid, otherwise JSON null.
     */
    public Object findSessionByUuid(String userUuid) {
        JSONObject sessionUser = this.session.user;
        if (sessionUser != null) {
            if (Objects.equals(sessionUser.optString("uuid"), userUuid)) {
                return sessionUser;
            }
        }
        return JSONObject.NULL;
    }

    public JSONObject adjustStock(String companyUuid, JSONObject adjustment) throws JSONException {
        if (!store.hasTerminal(companyUuid))
            return ApiResponses.failure(ApiResponses.noTerminalError());
        if (adjustment == null || !ValidationUtils.matchesUuidPattern(adjustment.opt("uuid")))
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String uuid = adjustment.optString("uuid");
        // A uuid already queued as a stock adjustment is refused. Stored adjustments are not
        // checked here.
        if (!store.findOutboxByEntity("stock_adjustment", uuid).isEmpty())
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String adjustmentUuid = adjustment.optString("uuid");
        JSONObject record = store.findRecord("items", companyUuid, (String) ValidationUtils.trimmedText(adjustment.opt("item_uuid")).value);
        if (record == null)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Item not found.", "الصنف غير موجود."));
        // Items with unlimited stock have no quantity to adjust and are refused.
        if (record.optBoolean("unlimited"))
            return ApiResponses.failure(ApiResponses.bilingualMessage("This item has unlimited stock, so its stock cannot be adjusted.", "مخزون هذا الصنف غير محدود، لذلك لا يمكن تعديله."));
        // The change must be a non-zero integer, with Integer.MIN_VALUE as the lower bound passed
        // to parseIntInRange.
        ParsedLong change = IntegerRules.parseIntInRange(Integer.MIN_VALUE, adjustment.opt("quantity_change"));
        if (!change.valid || change.value == null || change.value == 0)
            return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Quantity change", "تغيير الكمية")));
        ValueResult note = ValidationUtils.trimmedText(adjustment.opt("note"));
        String reason = (String) note.value;
        if (!note.valid)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        if (reason.length() == 0)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Write the reason for the adjustment.", "اكتب سبب التعديل."));
        if (reason.length() > 255)
            return ApiResponses.failure(ValidationUtils.maxLengthError(255, ApiResponses.bilingualMessage("Reason", "السبب")));
        long difference = change.value;
        // The new stock must stay within the int range, because adjustQuantities does int
        // arithmetic. Example: stock 2,147,483,000 plus 1,000 would exceed 2,147,483,647 and is
        // refused.
        if (record.optLong("quantity") + difference < Integer.MIN_VALUE || record.optLong("quantity") + difference > Integer.MAX_VALUE)
            return ApiResponses.failure(ApiResponses.bilingualMessage("The stock of " + record.optString("name") + " would go out of the allowed range.", "سيخرج مخزون " + record.optString("name") + " عن النطاق المسموح به."));
        String itemUuid = record.optString("uuid");
        // The task receives the change as a pair list, and the stored entry carries the same
        // change as a stock array for parseStockChanges.
        List quantities = CollectionsKt.listOf(new Pair<String, Integer>(itemUuid, (int) difference));
        JSONArray delta = new JSONArray().put(new JSONObject().put("item_uuid", itemUuid).put("quantity_change", difference));
        JSONObject json = new JSONObject()
                .put("item_uuid", itemUuid)
                .put("quantity_change", difference)
                .put("note", reason)
                .put("moved_at", DateFormats.now())
                .put("stock", delta);
        return store.runRequest(new LocalChangeTask(this, companyUuid, adjustmentUuid, json, quantities, itemUuid));
    }

    public JSONObject submitStockCount(String companyUuid, JSONObject json) throws JSONException {
        if (!store.hasTerminal(companyUuid))
            return ApiResponses.failure(ApiResponses.noTerminalError());
        if (json == null || !ValidationUtils.matchesUuidPattern(json.opt("uuid")))
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String countUuid = json.optString("uuid");
        // A count uuid that is already stored or queued is refused.
        if (store.findRecord("stock_counts", companyUuid, countUuid) != null || !store.findOutboxByEntity("stock_count", json.optString("uuid")).isEmpty())
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String uuid = json.optString("uuid");
        ValueResult note = ValidationUtils.trimmedText(json.opt("note"));
        if (!note.valid)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        if (((String) note.value).length() > 255)
            return ApiResponses.failure(ValidationUtils.maxLengthError(255, ApiResponses.bilingualMessage("Note", "الملاحظة")));

        Object entries = json.opt("items");
        if (!(entries instanceof JSONArray))
            return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid counted items.", "الأصناف المجرودة غير صالحة."));
        JSONArray list = (JSONArray) entries;
        if (list.length() == 0)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Count at least one item.", "اجرد صنفًا واحدًا على الأقل."));

        ArrayList<CountLine> lines = new ArrayList<CountLine>();
        ArrayList<String> seen = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            Object line = list.opt(i);
            if (!(line instanceof JSONObject))
                return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid counted items.", "الأصناف المجرودة غير صالحة."));
            JSONObject entry = (JSONObject) line;
            JSONObject record = store.findRecord("items", companyUuid, (String) ValidationUtils.trimmedText(entry.opt("item_uuid")).value);
            if (record == null)
                return ApiResponses.failure(ApiResponses.bilingualMessage("Item not found.", "الصنف غير موجود."));
            String name = record.optString("name");
            if (record.optBoolean("unlimited"))
                return ApiResponses.failure(ApiResponses.bilingualMessage(name + " has unlimited stock and cannot be counted.", "مخزون " + name + " غير محدود ولا يمكن جرده."));
            String itemUuid = record.optString("uuid");
            if (seen.contains(itemUuid))
                return ApiResponses.failure(ApiResponses.bilingualMessage(name + " is listed twice.", "الصنف " + name + " مذكور مرتين."));
            seen.add(itemUuid);
            // The counted quantity must be a whole number of at least zero.
            ParsedLong counted = IntegerRules.parseIntInRange(0L, entry.opt("counted_quantity"));
            if (!counted.valid || counted.value == null)
                return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Counted quantity of " + name, "الكمية المجرودة من " + name)));
            // The difference between counted and system stock must fit an int, because it is kept
            // as an int in the stock pairs.
            if (counted.value - record.optLong("quantity") < Integer.MIN_VALUE || counted.value - record.optLong("quantity") > Integer.MAX_VALUE)
                return ApiResponses.failure(ApiResponses.bilingualMessage("The stock change of " + name + " is out of the allowed range.", "تغيير مخزون " + name + " خارج النطاق المسموح به."));
            // The system quantity is taken now, when the count is submitted, so the recorded
            // difference does not change with later syncs.
            lines.add(new CountLine(itemUuid, name, record.optLong("quantity"), counted.value));
        }

        JSONArray items = new JSONArray();
        JSONArray lineResults = new JSONArray();
        JSONArray stockUpdates = new JSONArray();
        ArrayList<Pair<String, Integer>> stock = new ArrayList<Pair<String, Integer>>();
        for (CountLine line : lines) {
            items.put(new JSONObject().put("item_uuid", line.itemUuid).put("counted_quantity", line.countedQuantity));
            lineResults.put(new JSONObject()
                    .put("item_uuid", line.itemUuid)
                    .put("name", line.name)
                    .put("system_quantity", line.systemQuantity)
                    .put("counted_quantity", line.countedQuantity));
            // The stock change is counted minus system. Example: system 12 and counted 9 give -3.
            stockUpdates.put(new JSONObject().put("item_uuid", line.itemUuid).put("quantity_change", line.countedQuantity - line.systemQuantity));
            stock.add(new Pair<String, Integer>(line.itemUuid, (int) (line.countedQuantity - line.systemQuantity)));
        }

        // lines carries the names and system quantities that saveStockCount reads. buildCreateBody
        // removes lines and stock before the entry is sent.
        JSONObject body = new JSONObject()
                .put("note", (String) note.value)
                .put("items", items)
                .put("counted_at", DateFormats.now())
                .put("lines", lineResults)
                .put("stock", stockUpdates);
        // A signed-out session queues the count with an empty user uuid.
        String user = session.user == null ? "" : session.user.optString("uuid");
        return store.runRequest(new LocalChangeTask(this, companyUuid, uuid, body, user, stock, 5));
    }

    // Adds quantity * direction to every limited item of the list.
    public void adjustQuantities(String companyUuid, List quantities, int direction) throws JSONException {
        // Kind 3 and every other kind run the same arithmetic.
        switch (this.kind) {
            case 3:
                for (Pair entry : (List<Pair>) quantities) {
                    String itemUuid = (String) entry.getFirst();
                    int quantity = ((Number) entry.getSecond()).intValue();
                    JSONObject record = this.store.findRecord("items", companyUuid, itemUuid);
                    if (record != null && !record.optBoolean("unlimited")) {
                        // optInt reads a missing quantity as 0. Example: stock 10, change -2 and
                        // direction -1 give 12.
                        record.put("quantity", record.optInt("quantity") + (quantity * direction));
                        this.store.upsertRecord("items", companyUuid, record);
                    }
                }
                return;
            default:
                for (Pair entry : (List<Pair>) quantities) {
                    String itemUuid = (String) entry.getFirst();
                    int quantity = ((Number) entry.getSecond()).intValue();
                    JSONObject record = this.store.findRecord("items", companyUuid, itemUuid);
                    if (record != null && !record.optBoolean("unlimited")) {
                        record.put("quantity", record.optInt("quantity") + (quantity * direction));
                        this.store.upsertRecord("items", companyUuid, record);
                    }
                }
                return;
        }
    }

    /**
     * Stores a stock count once and ignores a uuid that is already stored. Each line from the
     * queued lines array gets a random uuid and the difference counted minus system.
     */
    public void saveStockCount(String companyUuid, String uuid, String actorUuid, JSONObject payload) throws JSONException {
        if (this.store.findRecord("stock_counts", companyUuid, uuid) != null) {
            return;
        }
        JSONObject session = this.session.user;
        Object createdBy = session;
        String countedAt = payload.optString("counted_at");
        JSONArray lines = payload.optJSONArray("lines");
        if (lines == null) {
            lines = new JSONArray();
        }
        JSONArray items = new JSONArray();
        int length = lines.length();
        int index = 0;
        while (index < length) {
            int next = index + 1;
            JSONObject line = lines.getJSONObject(index);
            long systemQuantity = line.optLong("system_quantity");
            long countedQuantity = line.optLong("counted_quantity");
            items.put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("item_uuid", line.optString("item_uuid")).put("name", line.optString("name")).put("system_quantity", systemQuantity).put("counted_quantity", countedQuantity).put("difference", countedQuantity - systemQuantity).put("created_at", countedAt).put("updated_at", countedAt));
            index = next;
        }
        // created_by is the session user only when that user is the actor; otherwise it is null.
        if (session != null) {
            if (!Objects.equals(session.optString("uuid"), actorUuid)) {
                createdBy = JSONObject.NULL;
            }
        } else {
            createdBy = JSONObject.NULL;
        }
        OutboxStore outboxStore = this.store;
        JSONObject stockCount = new JSONObject().put("uuid", uuid).put("created_by", createdBy).put("note", payload.optString("note")).put("items", items).put("counted_at", countedAt);
        // date is the counted_at instant converted to the company's local date by localDateOf.
        JSONObject dated = stockCount.put("date", localDateOf(companyUuid, countedAt)).put("created_at", countedAt).put("updated_at", countedAt);
        outboxStore.upsertRecord("stock_counts", companyUuid, dated);
    }

    /**
     * Stores a new customer straight into the customers table as not uploaded, with the current
     * user as creator. uploadCustomers sends it later.
     */
    public JSONObject createCustomer(String companyUuid, JSONObject customer) throws JSONException {
        // The terminal is checked with direct SQL here, not through store.hasTerminal.
        if (this.database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", companyUuid) == null) {
            return ApiResponses.failure(ApiResponses.noTerminalError());
        }
        String timestamp = DateFormats.now();
        // The toString round-trip copies customer, so the caller's object is left as it was. A fresh
        // random uuid replaces any uuid sent in, the image is cleared, and created_at equals
        // updated_at.
        JSONObject prepared = new JSONObject(customer.toString()).put("uuid", UUID.randomUUID().toString()).put("image", "").put("created_at", timestamp).put("updated_at", timestamp);
        try {
            LocalDatabaseHelper localDatabaseHelper = this.database;
            String uuid = prepared.getString("uuid");
            String preparedText = prepared.toString();
            JSONObject sessionUser = this.session.user;
            String userUuid = "";
            if (sessionUser != null) {
                String sessionUuid = sessionUser.optString("uuid");
                if (sessionUuid != null) {
                    userUuid = sessionUuid;
                }
            }
            localDatabaseHelper.execute("INSERT INTO customers (uuid, company_uuid, data, uploaded, created_by_uuid) VALUES (?, ?, ?, 0, ?)", uuid, companyUuid, preparedText, userUuid);
        } catch (Exception e) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("The customer could not be saved on this device.", "تعذر حفظ العميل على هذا الجهاز."));
        }
        JSONObject payload = new JSONObject().put("customer", prepared);
        return ApiResponses.success(payload);
    }

    public JSONObject createAndUploadCustomer(String companyUuid, JSONObject customer) {
        // runLocked runs a SyncTask with the argument 0, and its result is returned as the
        // response.
        return (JSONObject) this.session.runLocked(new SyncTask(this, companyUuid, customer, 0));
    }

    /**
     * Uploads customers created on the device, one POST per row in rowid order. It stops and
     * returns false at the first retryable status, a 401 or an unverified email, leaving that row
     * marked sent. It returns true after trying every row. task is invoked after each row that is
     * settled.
     */
    public boolean uploadCustomers(boolean includePreviouslyFailed, Function0 task) throws IOException, JSONException {
        String user = session.user == null ? "" : session.user.optString("uuid");
        HashSet<String> customersWithExportedInvoices = new HashSet<String>();
        // Collects the customers named on this user's invoices that are not yet uploaded, so they
        // are sent even when another user created them.
        for (Object row : database.queryStrings("SELECT data FROM invoices WHERE uploaded = 0")) {
            String json = (String) row;
            JSONObject invoice = new JSONObject(json);
            JSONObject customer = invoice.optJSONObject("customer");
            String uuid = customer == null ? "" : customer.optString("customer_uuid");
            JSONObject creator = invoice.optJSONObject("created_by");
            String createdBy = creator == null ? null : creator.optString("uuid");
            if (Intrinsics.areEqual(createdBy, user) && uuid.length() > 0)
                customersWithExportedInvoices.add(uuid);
        }
        ArrayList<Pair<String, String>> queue = new ArrayList<Pair<String, String>>();
        HashMap<String, String> owners = new HashMap<String, String>();
        // Rows that already have upload errors are retried only when includePreviouslyFailed is
        // true.
        String sql = includePreviouslyFailed
                ? "SELECT uuid, company_uuid, created_by_uuid FROM customers WHERE uploaded = 0 ORDER BY rowid"
                : "SELECT uuid, company_uuid, created_by_uuid FROM customers WHERE uploaded = 0 AND upload_errors = '[]' ORDER BY rowid";
        // All rows are read into memory and the cursor is closed before any network call is made.
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                queue.add(new Pair<String, String>(cursor.getString(0), cursor.getString(1)));
                owners.put(cursor.getString(0), cursor.getString(2));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor, e);
            }
        }
        cursor.close();
        for (Pair<String, String> pair : queue) {
            String uuid = pair.getFirst();
            String company = pair.getSecond();
            String owner = owners.get(uuid);
            if (owner == null)
                owner = "";
            // A row is sent when it has no recorded creator, belongs to this user, or is named on
            // this user's pending invoices.
            if (!(owner.length() == 0 || owner.equals(user) || customersWithExportedInvoices.contains(uuid)))
                continue;
            String terminal = database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", company);
            if (terminal == null)
                continue;
            // attempted records whether an earlier run had already set sent, which means the
            // server may already hold this customer.
            boolean attempted = database.queryLong("SELECT sent FROM customers WHERE uuid = ? AND uploaded = 0", uuid) == 1L;
            // Setting sent to 1 claims the row. No row updated means it was uploaded or removed in
            // the meantime, so it is skipped.
            if (database.update("UPDATE customers SET sent = 1 WHERE uuid = ? AND uploaded = 0", uuid) == 0)
                continue;
            String customerJson = database.queryString("SELECT data FROM customers WHERE uuid = ? AND uploaded = 0", uuid);
            if (customerJson == null)
                continue;
            JSONObject customer = new JSONObject(customerJson);
            String localImage = customer.optString("image");
            JSONObject body = contactToJson(customer);
            // Only photos still waiting for upload are sent inline
            JSONObject image;
            File file;
            // Only a local file whose name starts with pending- and that exists is sent inline, as
            // base64 with no line breaks.
            if (new File(localImage).getName().startsWith("pending-") && (file = store.photoFile(localImage)).exists())
                image = new JSONObject()
                        .put("image_data", Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP))
                        .put("image_name", file.getName());
            else
                image = null;
            if (image != null)
                body.put("image_data", image.getString("image_data")).put("image_name", image.getString("image_name"));
            ApiResult response = session.request("POST", "/api/terminals/" + terminal + "/customers/store/", body, ApiClient.INTERACTIVE_TIMEOUT, null);
            // These outcomes stop the whole run and return false, so the remaining rows wait for
            // the next run.
            if (ApiResponses.isRetryable(response.status) || response.status == 401 || !session.isEmailVerified())
                return false;
            JSONObject data = response.body.optJSONObject("data");
            JSONObject used = data == null ? null : data.optJSONObject("customer");
            if (!response.body.optBoolean("success") || used == null) {
                // Errors are stored and sent is reset only if the data is unchanged since it was
                // read, which the data = ? condition checks.
                database.execute("UPDATE customers SET upload_errors = ?, sent = 0 WHERE uuid = ? AND uploaded = 0 AND data = ?",
                        response.body.optJSONArray("errors") == null ? new JSONArray().toString() : response.body.optJSONArray("errors").toString(), uuid, customerJson);
                task.invoke();
                continue;
            }
            String serverImage = used.optString("image");
            String currentCustomerJson = database.queryString("SELECT data FROM customers WHERE uuid = ?", uuid);
            // The customer was deleted on the device during the upload. The server's photo is
            // kept, and a delete is queued unless one is already queued.
            if (currentCustomerJson == null) {
                store.keepPhoto(localImage, serverImage);
                List<OutboxEntry> pending = store.findOutboxByEntity("customer", uuid);
                boolean deleted = false;
                for (OutboxEntry entry : pending)
                    deleted = deleted || entry.action.equals("delete");
                if (!deleted)
                    store.queueCustomerChange(company, uuid, "delete", "", new JSONObject());
                task.invoke();
                continue;
            }
            JSONObject sent = contactToJson(customer);
            JSONObject existing = contactToJson(used);
            boolean hasChanges = false;
            // When an earlier attempt may have reached the server and the row is unchanged, the
            // local and server flattened forms are compared key by key. Any difference, or a photo
            // still pending, is queued as an update.
            if (attempted && currentCustomerJson.equals(customerJson)) {
                hasChanges = StringsKt.contains(localImage, "pending-", false);
                Iterator<String> keys = sent.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    hasChanges = hasChanges || !Intrinsics.areEqual(sent.opt(key), existing.opt(key));
                }
            }
            if (hasChanges) {
                sent.remove("uuid");
                String pendingImage = "";
                if (StringsKt.contains(localImage, "pending-", false))
                    pendingImage = StringsKt.substringAfterLast(localImage, '/', localImage);
                else if (localImage.length() == 0)
                    sent.put("image", "");
                // The row is marked uploaded and the differences are queued as an update carrying
                // the pending photo's file name.
                database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]' WHERE uuid = ?", uuid);
                store.queueCustomerChange(company, uuid, "update", pendingImage, sent);
                task.invoke();
            } else if (currentCustomerJson.equals(customerJson)) {
                store.keepPhoto(localImage, serverImage);
                database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]', data = ? WHERE uuid = ?",
                        used.toString(), uuid);
                task.invoke();
            } else {
                JSONObject local = new JSONObject(currentCustomerJson);
                sent = contactToJson(local);
                sent.remove("uuid");
                String existingImage = local.optString("image");
                String pendingImage = "";
                if (Intrinsics.areEqual(existingImage, localImage)) {
                    store.keepPhoto(localImage, serverImage);
                    local.put("image", serverImage);
                } else if (existingImage.length() == 0)
                    sent.put("image", "");
                else
                    pendingImage = StringsKt.substringAfterLast(existingImage, '/', existingImage);
                database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]', data = ? WHERE uuid = ?",
                        local.toString(), uuid);
                store.queueCustomerChange(company, uuid, "update", pendingImage, sent);
                task.invoke();
            }
        }
        return true;
    }

    /**
     * The shared first check for purchase, payment and return requests: the terminal is checked
     * first, then the uuid pattern. Null means both passed.
     */
    public JSONObject terminalOrUuidError(Object value, String companyUuid) {
        if (!this.store.hasTerminal(companyUuid)) {
            return ApiResponses.noTerminalError();
        }
        if (!ValidationUtils.matchesUuidPattern(value)) {
            return ValidationUtils.invalidIdentifierError();
        }
        return null;
    }

    /**
     * Converts an ISO instant to a local date in the company's zone. Example: in a zone three
     * hours ahead of UTC, 22:30 UTC on day D becomes day D+1.
     */
    public String localDateOf(String companyUuid, String utcInstant) throws JSONException {
        String timeZoneId;
        String[] args = {companyUuid};
        String raw = this.database.queryString("SELECT data FROM companies WHERE uuid = ?", args);
        if (raw != null) {
            JSONObject json = new JSONObject(raw);
            // The fallback zone is used when the company row or its time_zone key is missing. An
            // invalid zone id makes ZoneId.of throw. An empty one takes the fallback too.
            timeZoneId = json.optString("time_zone", "Asia/Riyadh");
        } else {
            timeZoneId = "Asia/Riyadh";
        }
        ZonedDateTime localDateTime = Instant.parse(utcInstant).atZone(ZoneId.of(timeZoneId.isEmpty() ? "Asia/Riyadh" : timeZoneId));
        String localDate = localDateTime.toLocalDate().toString();
        return localDate;
    }

    /**
     * Today's date in the company's zone, with the same fallback rules as localDateOf and
     * ApiResponses.currentTime() as the clock.
     */
    public String todayForCompany(String companyUuid) throws JSONException {
        String timeZoneId;
        String[] args = new String[1];
        args[0] = companyUuid;
        String raw = this.database.queryString("SELECT data FROM companies WHERE uuid = ?", args);
        if (raw != null) {
            JSONObject json = new JSONObject(raw);
            timeZoneId = json.optString("time_zone", "Asia/Riyadh");
        } else {
            timeZoneId = "Asia/Riyadh";
        }
        String today = Instant.ofEpochMilli(ApiResponses.currentTime().epochMillis).atZone(ZoneId.of(timeZoneId.isEmpty() ? "Asia/Riyadh" : timeZoneId)).toLocalDate().toString();
        return today;
    }

    /**
     * The unchecked cast to the type parameter lets a checked Throwable be thrown without
     * declaring it, and the return type lets callers write throw rethrow(t) so the compiler sees
     * the method end there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
