/*
 * Implements FieldHandler for two kinds of outbox entries chosen by kind: 0 posts to the
 * adjustments endpoint and any other value to the counts endpoint. Both kinds build their body and
 * stock-change list from the same EmployeeService helpers and report order 2. Only counts keep a
 * local stock_counts record: apply saves it from the request, revert deletes it after undoing
 * quantities, and onUploaded stores the stock_count object from the payload.
 */
package app.sync;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StockCountHandler implements FieldHandler {
    /**
     * 0 selects adjustment behaviour, and every other value, not just 1, selects count behaviour
     * in each method.
     */
    public final int kind;
    /**
     * Supplies body building, stock changes, quantity adjustment, the database and the local
     * record store for both kinds.
     */
    public final EmployeeService stockService;

    public StockCountHandler(EmployeeService employeeService, int kind) {
        this.kind = kind;
        this.stockService = employeeService;
    }

    private final void beforeSave(OutboxEntry entry, JSONObject data) {
    }

    @Override
    public final JSONObject buildBody(OutboxEntry entry) throws JSONException {
        // Both kinds share one body builder. kind only changes the endpoint, page, display text
        // and local record handling.
        switch (this.kind) {
            case 0:
                return EmployeeService.buildCreateBody(this.stockService, entry);
            default:
                return EmployeeService.buildCreateBody(this.stockService, entry);
        }
    }

    @Override
    public final List quantityChanges(OutboxEntry entry) throws JSONException {
        switch (this.kind) {
            case 0:
                return EmployeeService.stockChangesOf(this.stockService, entry);
            default:
                return EmployeeService.stockChangesOf(this.stockService, entry);
        }
    }

    @Override
    public final int getOrder() {
        switch (this.kind) {
            case 0:
                return 2;
            default:
                return 2;
        }
    }

    @Override
    public final String getPage() {
        switch (this.kind) {
            case 0:
                return "stock";
            default:
                return "stock-counts";
        }
    }

    // Undoes the entry's local stock changes; a stock count also drops its local record.
    @Override
    public final void revert(OutboxEntry entry) throws JSONException {
        switch (this.kind) {
            case 0: {
                String companyUuid = entry.companyUuid;
                EmployeeService employeeService = this.stockService;
                // Adjustments only reverse quantities by passing -1, and no local record is
                // touched.
                employeeService.adjustQuantities(companyUuid, EmployeeService.stockChangesOf(employeeService, entry), -1);
                return;
            }
            default: {
                Object[] args = new Object[2];
                String companyUuid = entry.companyUuid;
                EmployeeService employeeService = this.stockService;
                employeeService.adjustQuantities(companyUuid, EmployeeService.stockChangesOf(employeeService, entry), -1);
                // The delete matches both uuid and company, so a row with the same uuid under
                // another company stays.
                args[0] = entry.entityUuid;
                args[1] = companyUuid;
                employeeService.database.execute("DELETE FROM stock_counts WHERE uuid = ? AND company_uuid = ?", args);
                return;
            }
        }
    }

    @Override
    public final void onUploaded(OutboxEntry entry, JSONObject payload) throws JSONException {
        switch (this.kind) {
            case 0:
                break;
            default:
                // Nothing happens without a payload or without a stock_count object in it.
                // Adjustments ignore the payload.
                if (payload == null) {
                    return;
                }
                JSONObject data = payload.optJSONObject("stock_count");
                if (data == null) {
                    return;
                } else {
                    // Inserts or updates the returned count in stock_counts under the entry's
                    // company.
                    this.stockService.store.upsertRecord("stock_counts", entry.companyUuid, data);
                }
                break;
        }
    }

    @Override
    public final void apply(OutboxEntry entry, JSONObject request) throws JSONException {
        switch (this.kind) {
            case 0:
                break;
            default: {
                String companyUuid = entry.companyUuid;
                String uuid = entry.entityUuid;
                String actorUuid = entry.createdByUuid;
                // Counts bring the local record in line with the request, as queued by the entry's
                // author. Adjustments do nothing here.
                this.stockService.saveStockCount(companyUuid, uuid, actorUuid, request);
                break;
            }
        }
    }

    @Override
    public final String endpoint(String base, OutboxEntry entry) {
        switch (this.kind) {
            case 0:
                // base is joined as is, so a base ending in a slash yields a doubled slash.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(base, "base");
                return base.concat("/stock/adjustments/store/");
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(base, "base");
                return base.concat("/stock/counts/store/");
        }
    }

    @Override
    public final String displayName(OutboxEntry entry) throws JSONException {
        switch (this.kind) {
            case 0: {
                // entry.data must be JSON text, or a JSONException is thrown. The result is the
                // item name plus the change, with a plus sign when positive, giving "Flour +5" or
                // "Flour -3", or just "+5" when the item is not in the local items store.
                JSONObject json = new JSONObject(entry.data);
                OutboxStore store = this.stockService.store;
                String companyUuid = entry.companyUuid;
                String itemUuid = json.optString("item_uuid");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(itemUuid, "optString(...)");
                JSONObject item = store.findRecord("items", companyUuid, itemUuid);
                long quantityChange = json.optLong("quantity_change");
                String name;
                if (item == null || (name = item.optString("name")) == null) {
                    name = "";
                }
                return kotlin.text.StringsKt.trim(name + " " + (quantityChange > 0 ? "+" : "") + quantityChange).toString();
            }
            default: {
                // Shows the date text localDateOf returns for counted_at, followed by the note.
                // Trimming drops the trailing space when the note is empty.
                JSONObject json = new JSONObject(entry.data);
                String companyUuid = entry.companyUuid;
                String countedAt = json.optString("counted_at");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(countedAt, "optString(...)");
                return kotlin.text.StringsKt.trim(this.stockService.localDateOf(companyUuid, countedAt) + " " + json.optString("note")).toString();
            }
        }
    }

    private final void afterSave(OutboxEntry entry, JSONObject fallback) {
    }
}
