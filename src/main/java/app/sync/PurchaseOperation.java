package app.sync;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Outbox handler on the "purchases" page. Kind 0 handles purchases, kind 1 purchase returns, and
 * any other kind purchase payments.
 */
public final class PurchaseOperation implements FieldHandler {
    public final int kind;
    public final EmployeeService store;

    public PurchaseOperation(EmployeeService employeeService, int kind) {
        this.kind = kind;
        this.store = employeeService;
    }

    @Override
    public final JSONObject buildBody(OutboxEntry outboxEntry) throws JSONException {
        int i = this.kind;
        if (i == 0) {
            return EmployeeService.buildConfirmBody(this.store, outboxEntry);
        }
        // Payments build no confirm body, so null is returned for them.
        if (i != 1) {
            return null;
        }
        return EmployeeService.buildConfirmBody(this.store, outboxEntry);
    }

    @Override
    public final List quantityChanges(OutboxEntry outboxEntry) throws JSONException {
        int i = this.kind;
        if (i == 0) {
            return EmployeeService.parseStockChanges(outboxEntry);
        }
        // Payments carry no stock changes, so their list is always empty.
        if (i != 1) {
            return CollectionsKt.emptyList();
        }
        return EmployeeService.parseStockChanges(outboxEntry);
    }

    @Override
    public final void revert(OutboxEntry outboxEntry) throws JSONException {
        int i = this.kind;
        int index = 0;
        EmployeeService employeeService = this.store;
        switch (i) {
            case 0:
                OutboxStore outboxStore = employeeService.store;
                String uuid = outboxEntry.entityUuid;
                String companyId = outboxEntry.companyId;
                String operation = outboxEntry.operation;
                if (operation.equals("create")) {
                    JSONObject purchase = outboxStore.findRecord("purchases", companyId, uuid);
                    // Only a confirmed purchase has moved stock, so only then are its quantities
                    // reversed (-1) before the local purchase is deleted.
                    if (purchase != null && Intrinsics.areEqual(purchase.optString("status"), "confirmed")) {
                        employeeService.adjustQuantities(companyId, EmployeeService.parseItemQuantities(purchase), -1);
                    }
                    EmployeeService.processOutbox(employeeService, companyId, uuid);
                    // The local purchase is removed by saving it with the "delete" operation.
                    employeeService.savePurchase(companyId, "delete", uuid, "", new JSONObject());
                    return;
                }
                if (operation.equals("confirm")) {
                    // Stock is reversed using the changes recorded in the entry. The purchase then
                    // returns to draft with its returns and payments cleared, and its totals are
                    // recomputed.
                    employeeService.adjustQuantities(companyId, EmployeeService.parseStockChanges(outboxEntry), -1);
                    EmployeeService.processOutbox(employeeService, companyId, uuid);
                    JSONObject draftPurchase = outboxStore.findRecord("purchases", companyId, uuid);
                    if (draftPurchase != null) {
                        JSONObject updated = draftPurchase.put("status", "draft");
                        Object nullValue = JSONObject.NULL;
                        updated.put("confirmed_at", nullValue).put("confirmed_by", nullValue).put("returns", new JSONArray())
                                .put("payments", new JSONArray());
                        EmployeeService.computeReturnTotals(draftPurchase);
                        outboxStore.upsertRecord("purchases", companyId, draftPurchase);
                        return;
                    }
                    return;
                }
                // Other operations leave local data untouched.
                return;
            case 1:
                String returnCompanyId = outboxEntry.companyId;
                List stockChanges = EmployeeService.parseStockChanges(outboxEntry);
                // The return's stock is reversed, then that return is dropped from the parent's
                // "returns" array by uuid. A missing array counts as empty.
                employeeService.adjustQuantities(returnCompanyId, stockChanges, -1);
                OutboxStore returnStore = employeeService.store;
                JSONObject returnPurchase = returnStore.findRecord("purchases", returnCompanyId, outboxEntry.parentUuid);
                if (returnPurchase != null) {
                    JSONArray returns = returnPurchase.optJSONArray("returns");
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
                // Only a created payment is removed locally. A deleted payment is not restored.
                if (outboxEntry.operation.equals("create")) {
                    employeeService.savePurchasePayment(outboxEntry.companyId, "delete", outboxEntry.parentUuid, outboxEntry.entityUuid, new JSONObject(), "");
                    return;
                }
                return;
        }
    }

    @Override
    public final String endpoint(String base, OutboxEntry outboxEntry) {
        String url;
        int i = this.kind;
        if (i != 0) {
            if (i == 1) {
                Intrinsics.checkNotNullParameter(base, "base");
                String parentUuid = outboxEntry.parentUuid;
                url = base + "/purchases/" + parentUuid + "/returns/store/";
            } else {
                Intrinsics.checkNotNullParameter(base, "base");
                String parentUuid = outboxEntry.parentUuid;
                String operation = outboxEntry.operation;
                if (operation.equals("create")) {
                    url = base + "/purchases/" + parentUuid + "/payments/store/";
                } else {
                    url = base + "/purchases/" + parentUuid + "/payments/" + outboxEntry.entityUuid + "/delete/";
                }
            }
        } else {
            Intrinsics.checkNotNullParameter(base, "base");
            String operation = outboxEntry.operation;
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
        int i = this.kind;
        if (i == 0) {
            return EmployeeService.purchaseReference(this.store, outboxEntry.companyId, outboxEntry.entityUuid);
        }
        if (i != 1) {
            Object amount = new JSONObject(outboxEntry.payload).opt("amount");
            String companyId = outboxEntry.companyId;
            String parentUuid = outboxEntry.parentUuid;
            String reference = EmployeeService.purchaseReference(this.store, companyId, parentUuid);
            // The amount is prefixed only when stored as a string, e.g. "150.00 " followed by the
            // purchase reference.
            return amount instanceof String ? amount + " " + reference : reference;
        }
        return EmployeeService.purchaseReference(this.store, outboxEntry.companyId, outboxEntry.parentUuid);
    }

    @Override
    public final void onUploaded(OutboxEntry outboxEntry, JSONObject jSONObject) throws JSONException {
        int i = this.kind;
        if (i == 0) {
            // A delete has no purchase left to update, so its response is not applied.
            if (!outboxEntry.operation.equals("delete")) {
                EmployeeService.applyPurchaseResponse(this.store, outboxEntry, jSONObject);
                return;
            }
            return;
        }
        if (i != 1) {
            EmployeeService.applyPurchaseResponse(this.store, outboxEntry, jSONObject);
        } else {
            EmployeeService.applyPurchaseResponse(this.store, outboxEntry, jSONObject);
        }
    }

    @Override
    public final void apply(OutboxEntry outboxEntry, JSONObject jSONObject) throws JSONException {
        int i = this.kind;
        if (i == 0) {
            this.store.savePurchase(outboxEntry.companyId, outboxEntry.operation, outboxEntry.entityUuid, outboxEntry.extra, jSONObject);
        } else if (i == 1) {
            this.store.savePurchaseReturn(outboxEntry.companyId, outboxEntry.parentUuid, outboxEntry.entityUuid, outboxEntry.extra, jSONObject);
        } else {
            this.store.savePurchasePayment(outboxEntry.companyId, outboxEntry.operation, outboxEntry.parentUuid, outboxEntry.entityUuid, jSONObject, outboxEntry.extra);
        }
    }

    @Override
    public final int getOrder() {
        // Purchases get order 2. Returns and payments, which refer to a parent purchase, share
        // order 3.
        return this.kind != 0 ? 3 : 2;
    }

    @Override
    public final String getPage() {
        return "purchases";
    }
}
