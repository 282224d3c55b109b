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
    public final String mode;
    public final String oldDate;
    public final String recordId;

    public final Object request;
    public final Object validation;

    /**
     * Kind 0 saves an expense, with an optional payment terminal held in request.
     */
    public SaveRecordTask(EmployeeService employeeService, String companyUuid, String recordId, String oldDate, Triple validation, ReceiptFile request, String mode) {
        this.kind = 0;
        this.service = employeeService;
        this.companyUuid = companyUuid;
        this.recordId = recordId;
        this.oldDate = oldDate;
        this.validation = validation;
        this.request = request;
        this.mode = mode;
    }

    /**
     * Kind 1 saves a purchase return. The payload is kept in validation and the items in request.
     */
    public SaveRecordTask(EmployeeService employeeService, String companyUuid, String recordId, String oldDate, JSONObject payload, String mode, ArrayList items) {
        this.kind = 1;
        this.service = employeeService;
        this.companyUuid = companyUuid;
        this.recordId = recordId;
        this.oldDate = oldDate;
        this.validation = payload;
        this.mode = mode;
        this.request = items;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    EmployeeService employeeService = (EmployeeService) this.service;
                    Triple zatcaService = (Triple) this.validation;
                    ReceiptFile paymentTerminalService = (ReceiptFile) this.request;
                    OutboxStore outboxStore = employeeService.store;
                    String recordId = this.recordId;
                    JSONObject payload = (JSONObject) zatcaService.getFirst();
                    String reference;
                    // A missing terminal or a missing terminal reference is recorded as an empty
                    // string.
                    if (paymentTerminalService == null || (reference = (String) paymentTerminalService.store) == null) {
                        reference = "";
                    }
                    // The change is queued in the outbox before the local record is written.
                    outboxStore.recordChange(this.companyUuid, "expense", recordId, "", this.oldDate, payload, reference);
                    // The final flag is true only when a terminal service was given.
                    employeeService.saveExpense(this.companyUuid, this.oldDate, recordId, (JSONObject) zatcaService.getFirst(), this.mode, paymentTerminalService != null);
                    JSONObject result = new JSONObject().put("expense", employeeService.store.findRecord("expenses", this.companyUuid, recordId));
                    return ApiResponses.success(result);
                }
                default: {
                    EmployeeService employeeService = (EmployeeService) this.service;
                    JSONObject payload = (JSONObject) this.validation;
                    ArrayList items = (ArrayList) this.request;
                    OutboxStore outboxStore = employeeService.store;
                    // Unlike kind 0, oldDate is passed as the fourth argument and "create" as the
                    // fifth.
                    outboxStore.recordChange(this.companyUuid, "purchase_return", this.recordId, this.oldDate, "create", payload, "");
                    employeeService.savePurchaseReturn(this.companyUuid, this.oldDate, this.recordId, this.mode, payload);
                    // Item quantities are adjusted with factor 1 only after the return is saved.
                    employeeService.adjustQuantities(this.companyUuid, items, 1);
                    JSONObject result = new JSONObject().put("purchase", outboxStore.findRecord("purchases", this.companyUuid, this.oldDate));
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
