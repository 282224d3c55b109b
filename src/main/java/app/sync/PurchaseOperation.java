/*
 * Adapts three kinds of outbox entry to FieldHandler: kind 0 for purchases, 1 for purchase
 * returns, and any other value for purchase payments. Body building, stock parsing, local saves
 * and applying server replies are all delegated to the shared EmployeeService. Upload paths are
 * built from the entry's uuids and action. revert undoes on the local store the effects an entry
 * already had, reversing stock with factor -1 and then removing or resetting the records.
 */
package app.sync;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseOperation implements FieldHandler {
    public final int kind;
    public final EmployeeService service;

    public PurchaseOperation(EmployeeService employeeService, int kind) {
        this.kind = kind;
        this.service = employeeService;
    }

    @Override
    public final JSONObject buildBody(OutboxEntry outboxEntry) throws JSONException {
        // Purchases and returns share buildConfirmBody. Payments yield a null body.
        int kind = this.kind;
        if (kind == 0) {
            return EmployeeService.buildConfirmBody(this.service, outboxEntry);
        }
        if (kind != 1) {
            return null;
        }
        return EmployeeService.buildConfirmBody(this.service, outboxEntry);
    }

    @Override
    public final List quantityChanges(OutboxEntry outboxEntry) throws JSONException {
        // Payments never produce stock changes. Purchases and returns read theirs from the entry.
        int kind = this.kind;
        if (kind == 0) {
            return EmployeeService.parseStockChanges(outboxEntry);
        }
        if (kind != 1) {
            return CollectionsKt.emptyList();
        }
        return EmployeeService.parseStockChanges(outboxEntry);
    }

    @Override
    public final void revert(OutboxEntry outboxEntry) throws JSONException {
        int kind = this.kind;
        int index = 0;
        EmployeeService employeeService = this.service;
        switch (kind) {
            case 0:
                OutboxStore outboxStore = employeeService.store;
                String uuid = outboxEntry.entityUuid;
                String companyId = outboxEntry.companyUuid;
                String operation = outboxEntry.action;
                // Reverting a create reverses stock only if the stored purchase was already
                // confirmed; a draft never moved stock. The local record is then deleted through
                // savePurchase.
                if (operation.equals("create")) {
                    JSONObject purchase = outboxStore.findRecord("purchases", companyId, uuid);
                    if (purchase != null && Intrinsics.areEqual(purchase.optString("status"), "confirmed")) {
                        employeeService.adjustQuantities(companyId, EmployeeService.parseItemQuantities(purchase), -1);
                    }
                    EmployeeService.processOutbox(employeeService, companyId, uuid);
                    employeeService.savePurchase(companyId, "delete", uuid, "", new JSONObject());
                    return;
                }
                // Reverting a confirm reverses the entry's own stock changes, then puts the stored
                // purchase back into draft form.
                if (operation.equals("confirm")) {
                    employeeService.adjustQuantities(companyId, EmployeeService.parseStockChanges(outboxEntry), -1);
                    EmployeeService.processOutbox(employeeService, companyId, uuid);
                    JSONObject draftPurchase = outboxStore.findRecord("purchases", companyId, uuid);
                    if (draftPurchase != null) {
                        // JSONObject.put returns the same object, so updated and draftPurchase are
                        // one record. The totals below are therefore computed after the reset.
                        JSONObject updated = draftPurchase.put("status", "draft");
                        // JSONObject.NULL keeps the keys present with an explicit null, whereas
                        // put with a Java null would remove them.
                        Object nullValue = JSONObject.NULL;
                        updated.put("confirmed_at", nullValue).put("confirmed_by", nullValue).put("returns", new JSONArray())
                                .put("payments", new JSONArray());
                        EmployeeService.computeReturnTotals(draftPurchase);
                        outboxStore.upsertRecord("purchases", companyId, draftPurchase);
                        return;
                    }
                    return;
                }
                // Any other purchase action, such as delete, has nothing local to undo.
                return;
            case 1:
                // Reverting a return reverses its stock and drops it from the parent purchase's
                // returns. Example: returns [A, B] with entity B leaves [A], and the totals are
                // then recomputed.
                String returnCompanyId = outboxEntry.companyUuid;
                List stockChanges = EmployeeService.parseStockChanges(outboxEntry);
                employeeService.adjustQuantities(returnCompanyId, stockChanges, -1);
                OutboxStore returnStore = employeeService.store;
                JSONObject returnPurchase = returnStore.findRecord("purchases", returnCompanyId, outboxEntry.parentUuid);
                if (returnPurchase != null) {
                    JSONArray returns = returnPurchase.optJSONArray("returns");
                    // A missing returns array is treated as empty, so the purchase is saved with
                    // an empty array.
                    if (returns == null) {
                        returns = new JSONArray();
                    }
                    JSONArray remaining = new JSONArray();
                    int length = returns.length();
                    while (index < length) {
                        JSONObject entry = returns.getJSONObject(index);
                        if (!Intrinsics.areEqual(entry.optString("uuid"), outboxEntry.entityUuid)) {
                            remaining.put(entry);
                        }
                        index++;
                    }
                    JSONObject updatedPurchase = returnPurchase.put("returns", remaining);
                    Intrinsics.checkNotNullExpressionValue(updatedPurchase, "put(...)");
                    EmployeeService.computeReturnTotals(updatedPurchase);
                    returnStore.upsertRecord("purchases", returnCompanyId, updatedPurchase);
                    return;
                }
                return;
            default:
                // For payments only a create is undone, by deleting the local payment. Other
                // actions leave local state as it is.
                if (outboxEntry.action.equals("create")) {
                    employeeService.savePurchasePayment(outboxEntry.companyUuid, "delete", outboxEntry.parentUuid, outboxEntry.entityUuid, new JSONObject(), "");
                    return;
                }
                return;
        }
    }

    @Override
    public final String endpoint(String base, OutboxEntry outboxEntry) {
        String url;
        int kind = this.kind;
        // Examples: for a purchase, create gives base + "/purchases/store/" and confirm on uuid u
        // gives base + "/purchases/u/confirm/". A return always posts to
        // ".../purchases/p/returns/store/", whatever its action.
        if (kind != 0) {
            if (kind == 1) {
                // checkNotNullParameter throws at once if base is null.
                Intrinsics.checkNotNullParameter(base, "base");
                String parentUuid = outboxEntry.parentUuid;
                url = base + "/purchases/" + parentUuid + "/returns/store/";
            } else {
                Intrinsics.checkNotNullParameter(base, "base");
                String parentUuid = outboxEntry.parentUuid;
                String operation = outboxEntry.action;
                // Any payment action other than create is sent to the delete path of that payment
                // under its parent purchase.
                if (operation.equals("create")) {
                    url = base + "/purchases/" + parentUuid + "/payments/store/";
                } else {
                    url = base + "/purchases/" + parentUuid + "/payments/" + outboxEntry.entityUuid + "/delete/";
                }
            }
        } else {
            Intrinsics.checkNotNullParameter(base, "base");
            String operation = outboxEntry.action;
            String uuid = outboxEntry.entityUuid;
            if (operation.equals("create")) {
                url = base.concat("/purchases/store/");
            } else {
                url = base + "/purchases/" + uuid + "/" + operation + "/";
            }
        }
        return url;
    }

    @Override
    public final String displayName(OutboxEntry outboxEntry) throws JSONException {
        int kind = this.kind;
        if (kind == 0) {
            return EmployeeService.purchaseReference(this.service, outboxEntry.companyUuid, outboxEntry.entityUuid);
        }
        if (kind != 1) {
            // The amount is prefixed only when it is stored as a JSON string. Example: "150" gives
            // "150 " followed by the parent reference; a numeric amount gives the reference alone.
            Object amount = new JSONObject(outboxEntry.data).opt("amount");
            String companyId = outboxEntry.companyUuid;
            String parentUuid = outboxEntry.parentUuid;
            String reference = EmployeeService.purchaseReference(this.service, companyId, parentUuid);
            return amount instanceof String ? amount + " " + reference : reference;
        }
        return EmployeeService.purchaseReference(this.service, outboxEntry.companyUuid, outboxEntry.parentUuid);
    }

    @Override
    public final void onUploaded(OutboxEntry outboxEntry, JSONObject response) throws JSONException {
        int kind = this.kind;
        if (kind == 0) {
            // Server replies to purchase deletes are not applied locally. Every return and payment
            // reply is applied.
            if (!outboxEntry.action.equals("delete")) {
                EmployeeService.applyPurchaseResponse(this.service, outboxEntry, response);
                return;
            }
            return;
        }
        if (kind != 1) {
            EmployeeService.applyPurchaseResponse(this.service, outboxEntry, response);
        } else {
            EmployeeService.applyPurchaseResponse(this.service, outboxEntry, response);
        }
    }

    @Override
    public final void apply(OutboxEntry outboxEntry, JSONObject payload) throws JSONException {
        int kind = this.kind;
        if (kind == 0) {
            // Purchases and payments pass the entry's action through. Returns are saved without an
            // action.
            this.service.savePurchase(outboxEntry.companyUuid, outboxEntry.action, outboxEntry.entityUuid, outboxEntry.createdByUuid, payload);
        } else if (kind == 1) {
            this.service.savePurchaseReturn(outboxEntry.companyUuid, outboxEntry.parentUuid, outboxEntry.entityUuid, outboxEntry.createdByUuid, payload);
        } else {
            this.service.savePurchasePayment(outboxEntry.companyUuid, outboxEntry.action, outboxEntry.parentUuid, outboxEntry.entityUuid, payload, outboxEntry.createdByUuid);
        }
    }

    @Override
    public final int getOrder() {
        // Purchases report order 2, and returns and payments report order 3.
        return this.kind != 0 ? 3 : 2;
    }

    @Override
    public final String getPage() {
        return "purchases";
    }
}
