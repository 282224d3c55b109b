/*
 * A deferred action run through invoke. It queues a change in OutboxStore, applies the same change
 * locally through EmployeeService, and then returns a success response holding the stored
 * purchase. Kind 0 performs a purchase action; any other kind creates a payment on a purchase.
 * Checked exceptions escape unwrapped.
 */
package app.sync;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseTask implements Function0 {
    public final int kind;
    public final String companyId;
    public final String actorUuid;
    public final String entityUuid;
    public final JSONObject payload;
    /**
     * Holds the purchase action for kind 0 and the parent purchase uuid for every other kind.
     */
    public final String actionOrPurchaseUuid;
    public final EmployeeService service;

    public PurchaseTask(EmployeeService employeeService, String companyId, String entityUuid, String actionOrPurchaseUuid, JSONObject payload, String actorUuid, int kind) {
        this.kind = kind;
        this.service = employeeService;
        this.companyId = companyId;
        this.entityUuid = entityUuid;
        this.actionOrPurchaseUuid = actionOrPurchaseUuid;
        this.payload = payload;
        this.actorUuid = actorUuid;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    EmployeeService employeeService = this.service;
                    OutboxStore outboxStore = employeeService.store;
                    String uuid = this.entityUuid;
                    Intrinsics.checkNotNull(uuid);
                    String company = this.companyId;
                    // The change is queued before the local save. For purchases the parent slot is
                    // empty and the action goes into the action slot.
                    outboxStore.recordChange(company, "purchase", uuid, "", this.actionOrPurchaseUuid, this.payload, "");
                    employeeService.savePurchase(company, this.actionOrPurchaseUuid, this.entityUuid, this.actorUuid, this.payload);
                    // The purchase is read back after the save, so the reply reflects local state.
                    // If findRecord returns null, org.json's put drops the key and the reply
                    // carries an empty object.
                    JSONObject result = new JSONObject().put("purchase", employeeService.store.findRecord("purchases", company, this.entityUuid));
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return ApiResponses.success(result);
                default:
                    EmployeeService paymentService = this.service;
                    OutboxStore paymentStore = paymentService.store;
                    String paymentUuid = this.entityUuid;
                    Intrinsics.checkNotNull(paymentUuid);
                    JSONObject paymentPayload = this.payload;
                    // Payments require a payload and throw without one. The purchase branch passes
                    // its payload through unchecked.
                    Intrinsics.checkNotNull(paymentPayload);
                    String paymentCompany = this.companyId;
                    // For payments the purchase uuid fills the parent slot, and the action is
                    // always "create".
                    paymentStore.recordChange(paymentCompany, "purchase_payment", paymentUuid, this.actionOrPurchaseUuid, "create", paymentPayload, "");
                    paymentService.savePurchasePayment(paymentCompany, "create", this.actionOrPurchaseUuid, this.entityUuid, paymentPayload, this.actorUuid);
                    // The response carries the parent purchase, found by actionOrPurchaseUuid, rather than
                    // the payment itself.
                    JSONObject paymentResult = new JSONObject().put("purchase", paymentService.store.findRecord("purchases", paymentCompany, this.actionOrPurchaseUuid));
                    Intrinsics.checkNotNullExpressionValue(paymentResult, "put(...)");
                    return ApiResponses.success(paymentResult);
            }
        } catch (Throwable thrown) {
            // Every Throwable is caught, including runtime ones, and the same object is rethrown.
            // The throw keyword here only marks the statement as never completing normally.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never raises ClassCastException. The
        // original exception propagates as it is.
        throw (T) thrown;
    }
}
