/*
 * Deletes an expense category or an expense as a deferred task. Invoking it first queues a delete
 * change in the outbox store, then applies the same delete to the local records through
 * EmployeeService. It returns a success response with empty data.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class DeleteRecordTask implements Function0 {
    // Selects whether an expense category or an expense is deleted.
    public final int kind;
    public final String companyUuid;
    public final EmployeeService employees;
    public final String uuid;

    public DeleteRecordTask(EmployeeService employees, String companyUuid, String uuid, int kind) {
        this.kind = kind;
        this.employees = employees;
        this.companyUuid = companyUuid;
        this.uuid = uuid;
    }

    @Override
    public final Object invoke() {
        // Kind 0 is the expense category, and every other value, not only 1, deletes an expense.
        switch (this.kind) {
            case 0: {
                OutboxStore outboxStore = this.employees.store;
                JSONObject payload = new JSONObject();
                String companyUuid = this.companyUuid;
                String uuid = this.uuid;
                // The change is queued before the local delete, with empty strings and an empty
                // payload for its other fields.
                outboxStore.recordChange(companyUuid, "expense_category", uuid, "", "delete", payload, "");
                this.employees.saveExpenseCategory(this.companyUuid, "delete", this.uuid, new JSONObject());
                // Only the category path calls clearCategoryFromOutbox, and it does so after the
                // local delete.
                this.employees.clearCategoryFromOutbox(this.companyUuid, this.uuid);
                return ApiResponses.success(new JSONObject());
            }
            default: {
                OutboxStore outboxStore = this.employees.store;
                JSONObject payload = new JSONObject();
                String companyUuid = this.companyUuid;
                String uuid = this.uuid;
                outboxStore.recordChange(companyUuid, "expense", uuid, "", "delete", payload, "");
                // The last argument is false here, while SaveRecordTask passes true when a receipt
                // was given.
                this.employees.saveExpense(this.companyUuid, "delete", this.uuid, new JSONObject(), "", false);
                return ApiResponses.success(new JSONObject());
            }
        }
    }
}
