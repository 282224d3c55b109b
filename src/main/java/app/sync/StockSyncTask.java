/*
 * Each instance runs one of three sync steps for a company when invoke is called as a Kotlin
 * Function0, chosen by kind. Kind 0 adjusts received item stock by local unsent usage and queues
 * the items for storing, kind 1 writes returned quantities and amounts into stored invoices, and
 * any other value replaces uploaded customers. All three read JSON kept in the data columns of the
 * syncer's database, and step 0 also walks the syncer's outbox through its per-entity handlers.
 */
package app.sync;

import java.util.HashMap;

/// Applies stock counts, returned quantities and customers received for a
/// company to the local database.
public final class StockSyncTask implements kotlin.jvm.functions.Function0 {

    // Selects which of the three task bodies runs.
    public final int kind;

    /**
     * The syncer's database serves the invoice and customer queries; its outbox serves the
     * outbox.
     */
    public final CompanySyncer syncer;
    public final String companyUuid;
    /**
     * Items, invoices or customers from the sync, depending on kind.
     */
    public final org.json.JSONArray items;

    public StockSyncTask(CompanySyncer syncer, String companyUuid,
                         org.json.JSONArray items, int kind) {
        this.kind = kind;
        this.syncer = syncer;
        this.companyUuid = companyUuid;
        this.items = items;
    }

    @Override
    public Object invoke() {
        try {
            return switch (kind) {
                case 0 -> subtractLocalUsage(syncer, companyUuid, items);
                case 1 -> reconcileReturnedQuantities(syncer, companyUuid, items);
                default -> replaceCustomers(syncer, companyUuid, items);
            };
        } catch (org.json.JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Builds a net quantity per item uuid from unsent invoices and from outbox changes, then adds
     * it to each received item's quantity. Example: an unsent sale of 3 and an unsent return of 1
     * give -2, so a received quantity of 10 is queued as 8. The returned map holds the combined
     * net for each item.
     */
    private static HashMap<String, Integer> subtractLocalUsage(
            CompanySyncer syncer, String companyUuid, org.json.JSONArray items) throws org.json.JSONException {
        final var used = new HashMap<String, Integer>();

        for (final var json : syncer.database.queryStrings("SELECT data FROM invoices WHERE company_uuid = ? AND uploaded = 0", companyUuid)) {
            final var invoice = new org.json.JSONObject(json);
            // A sale burns stock, a return restocks it, anything else leaves it
            // alone.
            final int direction;
            if ("sale".equals(invoice.optString("type"))) {
                direction = -1;
            } else if ("return".equals(invoice.optString("type"))) {
                direction = 1;
            } else {
                direction = 0;
            }

            final var invoiceItems = invoice.getJSONArray("items");
            for (int m = 0, n = invoiceItems.length(); m < n; m++) {
                final var invoiceItem = invoiceItems.getJSONObject(m);
                // isNull is true for a missing key as well as a JSON null, so either kind of line
                // is skipped.
                if (invoiceItem.isNull("item_uuid")) continue;
                final var itemUuid = invoiceItem.getString("item_uuid");
                final var prev = used.get(itemUuid);
                // Lines of invoices with other types still add 0, so their items appear in the map
                // with a net of zero.
                used.put(itemUuid, (prev != null ? prev : 0)
                        + direction * invoiceItem.getInt("quantity"));
            }
        }

        // Also count the quantity changes still waiting in the outbox.
        final var outbox = syncer.outbox;
        final var pending = new HashMap<String, Integer>();
        // Outbox rows are read in insertion order, and the handler for each row's entity turns it
        // into pairs of item uuid and quantity change.
        for (final var record : outbox.queryOutbox("SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? ORDER BY rowid", companyUuid)) {
            final var handler = (FieldHandler) outbox.handlers.get(record.entity);
            // Entities without a handler add nothing.
            if (handler == null) continue;
            for (final var change : handler.quantityChanges(record)) {
                final var itemUuid = (String) ((kotlin.Pair) change).getFirst();
                final var prev = pending.get(itemUuid);
                pending.put(itemUuid, (prev != null ? prev : 0) + ((Number) ((kotlin.Pair) change).getSecond()).intValue());
            }
        }
        // The outbox totals are merged after the invoice totals, so an item carries both sums.
        for (final var entry : pending.entrySet()) {
            final var prev = used.get(entry.getKey());
            used.put(entry.getKey(), (prev != null ? prev : 0) + entry.getValue());
        }

        final var subtracted = new org.json.JSONArray();
        for (int m = 0, n = items.length(); m < n; m++) {
            final var item = items.getJSONObject(m);
            final var quantity = used.get(item.getString("uuid"));
            // Unlimited items have no stock count to adjust.
            if (item.optBoolean("unlimited") || quantity == null) {
                // Items missing from the map are also passed on unchanged.
                subtracted.put(item);
            } else {
                // The item is copied through its string form, so the received array is not
                // altered.
                final var copy = new org.json.JSONObject(item.toString());
                subtracted.put(copy.put("quantity", item.getInt("quantity") + quantity));
            }
        }
        syncer.queueStore("items", companyUuid, subtracted);
        return used;
    }

    /**
     * Sums return quantities per source_uuid over unsent return invoices. Then, for each received
     * invoice that is also stored locally, it sets returned_quantity on the matching lines to the
     * received value plus that local sum. Example: a received 2 plus local unsent returns of 1 and
     * 1 gives 4.
     */
    private static Object reconcileReturnedQuantities(
            CompanySyncer syncer, String companyUuid, org.json.JSONArray invoices) throws org.json.JSONException {
        final var totalsBySoldItem = new HashMap<String, Integer>();
        for (final var json : syncer.database.queryStrings("SELECT data FROM invoices WHERE company_uuid = ? AND uploaded = 0", companyUuid)) {
            final var invoice = new org.json.JSONObject(json);
            if (!"return".equals(invoice.optString("type"))) continue;

            final var returnItems = invoice.getJSONArray("items");
            for (int k = 0, l = returnItems.length(); k < l; k++) {
                final var returnItem = returnItems.getJSONObject(k);
                // optString gives an empty string when source_uuid is missing, so those lines are
                // summed under the empty key.
                final var sold = returnItem.optString("source_uuid");
                final var sum = totalsBySoldItem.get(sold);
                totalsBySoldItem.put(sold, (sum != null ? sum : 0)
                        + returnItem.getInt("quantity"));
            }
        }

        for (int i = 0, j = invoices.length(); i < j; i++) {
            final var invoice = invoices.getJSONObject(i);
            final var returnItems =
                    invoice.optJSONArray("items");
            if (returnItems == null) continue;

            final var invoiceUuid = invoice.optString("uuid");
            final var sql = "SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?";
            final var json = syncer.database.queryString(sql, invoiceUuid, companyUuid);
            // Received invoices that are not stored for this company are skipped.
            if (json == null) continue;

            final var invoiceFull = new org.json.JSONObject(json);
            final var items = invoiceFull.getJSONArray("items");
            for (int k = 0, l = items.length(); k < l; k++) {
                final var item = items.getJSONObject(k);

                for (int m = 0, n = returnItems.length(); m < n; m++) {
                    final var returnItem = returnItems.getJSONObject(m);
                    if (!returnItem.optString("uuid").equals(item.getString("uuid"))) continue;
                    // Only integer returned_quantity values are applied; a line without one keeps
                    // its stored value.
                    if (!(returnItem.opt("returned_quantity") instanceof Integer)) continue;

                    final int returnedQuantity = returnItem.getInt("returned_quantity");
                    final var prev = totalsBySoldItem.get(item.getString("uuid"));
                    item.put("returned_quantity", returnedQuantity + (prev != null ? prev : 0));
                }
            }

            final var returningUuids = invoice.optJSONArray("return_uuids");
            final var taxRates = invoice.optJSONArray("tax_rates");
            // returned_amounts is replaced only when both arrays are present, and its items are
            // the received lines.
            if (returningUuids != null && taxRates != null) {
                invoiceFull.put("returned_amounts", new org.json.JSONObject()
                        .put("return_uuids", returningUuids)
                        .put("items", returnItems)
                        .put("tax_rates", taxRates));
            }

            // The full stored invoice is written back even when no line matched.
            syncer.database.execute("UPDATE invoices SET data = ? WHERE uuid = ?", invoiceFull.toString(), invoiceUuid);
        }

        return kotlin.Unit.INSTANCE;
    }

    /**
     * Deletes only customers already uploaded, which keeps local ones not yet sent. Then it
     * upserts each received customer by uuid, marked as uploaded.
     */
    private static Object replaceCustomers(
            CompanySyncer syncer, String companyUuid, org.json.JSONArray customers) throws org.json.JSONException {
        syncer.database.execute("DELETE FROM customers WHERE company_uuid = ? AND uploaded = 1", companyUuid);
        for (int i = 0, j = customers.length(); i < j; i++) {
            final var customer = customers.getJSONObject(i);
            // The UPDATE matches by uuid alone, so a local unsent customer with the same uuid as a
            // received one is overwritten and marked as uploaded with an empty error list.
            final int rows = syncer.database.executeUpdate("UPDATE customers SET data = ?, uploaded = 1, upload_errors = '[]' WHERE uuid = ?", customer.toString(), customer.getString("uuid"));
            if (rows == 0) {
                syncer.database.execute("INSERT INTO customers (uuid, company_uuid, data, uploaded) VALUES (?, ?, ?, 1)", customer.getString("uuid"), companyUuid, customer.toString());
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    // Lets the checked JSONException leave the task unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased and T is inferred as RuntimeException, so the JSONException is thrown
        // as is, without a wrapper.
        throw (T) thrown;
    }
}
