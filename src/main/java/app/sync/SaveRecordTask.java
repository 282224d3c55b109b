package app.sync;

import java.util.ArrayList;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * One task class with two bodies. The constructor fixes kind, and request and validation hold
 * different types for each kind.
 */
public final class SaveRecordTask implements Function0 {
    // Selects which of the two task bodies run() executes.
    public final int kind;
    public final Object service;
    public final String companyUuid;
    public final String actorUuid;
    public final String actionOrPurchaseUuid;
    public final String recordId;

    public final Object receiptOrItems;
    public final Object validatedOrPayload;

    /**
     * Kind 0 saves an expense, with an optional receipt file held in receiptOrItems.
     */
    public SaveRecordTask(EmployeeService employeeService, String companyUuid, String recordId, String action, Triple validated, ReceiptFile receipt, String actorUuid) {
        this.kind = 0;
        this.service = employeeService;
        this.companyUuid = companyUuid;
        this.recordId = recordId;
        this.actionOrPurchaseUuid = action;
        this.validatedOrPayload = validated;
        this.receiptOrItems = receipt;
        this.actorUuid = actorUuid;
    }

    /**
     * Kind 1 saves a purchase return. The payload is kept in validatedOrPayload and the items in receiptOrItems.
     */
    public SaveRecordTask(EmployeeService employeeService, String companyUuid, String recordId, String purchaseUuid, JSONObject payload, String actorUuid, ArrayList items) {
        this.kind = 1;
        this.service = employeeService;
        this.companyUuid = companyUuid;
        this.recordId = recordId;
        this.actionOrPurchaseUuid = purchaseUuid;
        this.validatedOrPayload = payload;
        this.actorUuid = actorUuid;
        this.receiptOrItems = items;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    EmployeeService employeeService = (EmployeeService) this.service;
                    Triple validated = (Triple) this.validatedOrPayload;
                    ReceiptFile receipt = (ReceiptFile) this.receiptOrItems;
                    OutboxStore outboxStore = employeeService.store;
                    String recordId = this.recordId;
                    JSONObject payload = (JSONObject) validated.getFirst();
                    String imageFile;
                    // A missing receipt or a missing receipt reference is recorded as an empty
                    // string.
                    if (receipt == null || (imageFile = receipt.store) == null) {
                        imageFile = "";
                    }
                    // The change is queued in the outbox before the local record is written.
                    outboxStore.recordChange(this.companyUuid, "expense", recordId, "", this.actionOrPurchaseUuid, payload, imageFile);
                    // The final flag is true only when a receipt file was given.
                    employeeService.saveExpense(this.companyUuid, this.actionOrPurchaseUuid, recordId, (JSONObject) validated.getFirst(), this.actorUuid, receipt != null);
                    JSONObject result = new JSONObject().put("expense", employeeService.store.findRecord("expenses", this.companyUuid, recordId));
                    return ApiResponses.success(result);
                }
                default: {
                    EmployeeService employeeService = (EmployeeService) this.service;
                    JSONObject payload = (JSONObject) this.validatedOrPayload;
                    ArrayList items = (ArrayList) this.receiptOrItems;
                    OutboxStore outboxStore = employeeService.store;
                    // Unlike kind 0, actionOrPurchaseUuid is passed as the fourth argument and "create" as the
                    // fifth.
                    outboxStore.recordChange(this.companyUuid, "purchase_return", this.recordId, this.actionOrPurchaseUuid, "create", payload, "");
                    employeeService.savePurchaseReturn(this.companyUuid, this.actionOrPurchaseUuid, this.recordId, this.actorUuid, payload);
                    // Item quantities are adjusted with factor 1 only after the return is saved.
                    employeeService.adjustQuantities(this.companyUuid, items, 1);
                    JSONObject result = new JSONObject().put("purchase", outboxStore.findRecord("purchases", this.companyUuid, this.actionOrPurchaseUuid));
                    return ApiResponses.success(result);
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the JSON calls without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown as it is.
        throw (T) thrown;
    }
}
