/*
 * Implements the outbox upload handler for the expenses page. kind 0 handles expense categories
 * and kind 1 handles expenses that may carry a receipt image. For each outbox entry the caller
 * gets an endpoint and a request body, applies the change locally, and after upload either reverts
 * a failed create or copies the server's record back. Both kinds work through the shared
 * EmployeeService, its OutboxStore and its database.
 */
package app.sync;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Outbox handling on the expenses page: kind 0 for expense categories, kind 1 for expenses with an optional receipt image. */
public final class ExpenseSyncOperation implements FieldHandler {
    public final int kind;
    public final EmployeeService repository;

    public ExpenseSyncOperation(EmployeeService repository, int kind) {
        this.kind = kind;
        this.repository = repository;
    }

    @Override
    public final String getPage() {
        // Both kinds belong to the same page.
        switch (kind) {
            case 0:
                return "expenses";
            default:
                return "expenses";
        }
    }

    @Override
    public final int getOrder() {
        // Categories sort before expenses when entries are ordered by this value.
        switch (kind) {
            case 0:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public final String endpoint(String baseUrl, OutboxEntry entry) {
        // A create posts to the store path; other operations name the entity and the operation, so
        // an "update" of uuid u goes to baseUrl + "/expenses/u/update/".
        switch (kind) {
            case 0: {
                String op = entry.action;
                return op.equals("create") ? baseUrl.concat("/expenses/categories/store/") : baseUrl + "/expenses/categories/" + entry.entityUuid + "/" + op + "/";
            }
            default: {
                String op = entry.action;
                return op.equals("create") ? baseUrl.concat("/expenses/store/") : baseUrl + "/expenses/" + entry.entityUuid + "/" + op + "/";
            }
        }
    }

    @Override
    public final JSONObject buildBody(OutboxEntry entry) throws IOException, JSONException {
        // Categories send no body; only expenses build one here.
        switch (kind) {
            case 0:
                return null;
            default: {
                String imageName = entry.imageFile;
                // The body is a fresh copy parsed from the stored data, so removing or adding
                // fields does not change the entry itself.
                JSONObject data = new JSONObject(entry.data);
                // receipt_size is never sent, and uuid is added only for a create, because other
                // operations already carry the uuid in the path.
                data.remove("receipt_size");
                if (entry.action.equals("create")) {
                    data.put("uuid", entry.entityUuid);
                }
                // An empty image name skips the file lookup entirely.
                File file = imageName.length() == 0 ? null : repository.store.pendingFile(imageName);
                if (file != null && file.exists()) {
                    // The whole receipt is read into memory and sent inline as a single line of
                    // Base64, because NO_WRAP adds no line breaks. When the file is gone,
                    // receipt_name is dropped so the server is not told about a receipt that is
                    // not there.
                    data.put("receipt_data", Base64.encodeToString(kotlin.io.FilesKt.readBytes(file), Base64.NO_WRAP));
                } else {
                    data.remove("receipt_name");
                }
                return data;
            }
        }
    }

    @Override
    public final void apply(OutboxEntry entry, JSONObject expense) {
        switch (kind) {
            case 0: {
                String companyUuid = entry.companyUuid;
                String op = entry.action;
                String uuid = entry.entityUuid;
                // The entry's action is passed through, so the same call handles create, update
                // and delete locally.
                repository.saveExpenseCategory(companyUuid, op, uuid, expense);
                return;
            }
            default: {
                String companyUuid = entry.companyUuid;
                String op = entry.action;
                String uuid = entry.entityUuid;
                String actorUuid = entry.createdByUuid;
                // actorUuid is passed on as is, while hasImage depends only on imageFile being
                // non-empty.
                boolean hasImage = entry.imageFile.length() > 0;
                repository.saveExpense(companyUuid, op, uuid, expense, actorUuid, hasImage);
                return;
            }
        }
    }

    @Override
    public final List quantityChanges(OutboxEntry entry) {
        switch (kind) {
            case 0:
                return kotlin.collections.CollectionsKt.emptyList();
            default:
                return kotlin.collections.CollectionsKt.emptyList();
        }
    }

    @Override
    public final void revert(OutboxEntry entry) {
        // Only a failed create is undone; reverting any other action leaves local data unchanged.
        switch (kind) {
            case 0: {
                String uuid = entry.entityUuid;
                String companyUuid = entry.companyUuid;
                if (entry.action.equals("create")) {
                    JSONObject body = new JSONObject();
                    EmployeeService service = repository;
                    // A category create is undone by applying a local delete with an empty body.
                    // Any queued outbox entries for that category are then cleared, so later
                    // changes to it are not sent.
                    service.saveExpenseCategory(companyUuid, "delete", uuid, body);
                    service.clearCategoryFromOutbox(companyUuid, uuid);
                }
                return;
            }
            default:
                if (entry.action.equals("create")) {
                    String companyUuid = entry.companyUuid;
                    String uuid = entry.entityUuid;
                    JSONObject body = new JSONObject();
                    // An expense create is undone the same way, with no actor and no image.
                    repository.saveExpense(companyUuid, "delete", uuid, body, "", false);
                }
                return;
        }
    }

    @Override
    public final void onUploaded(OutboxEntry entry, JSONObject body) throws JSONException {
        switch (kind) {
            case 0: {
                String uuid = entry.entityUuid;
                if (body != null) {
                    JSONObject category = body.optJSONObject("expense_category");
                    if (category != null && !entry.action.equals("delete")) {
                        EmployeeService service = repository;
                        if (service.store.findOutboxByEntity("expense_category", uuid).isEmpty()) {
                            service.saveExpenseCategory(entry.companyUuid, "update", uuid, category);
                        }
                    }
                }
                return;
            }
            default: {
                EmployeeService service = repository;
                OutboxStore store = service.store;
                String uuid = entry.entityUuid;
                String imageFile = entry.imageFile;
                if (imageFile.length() > 0) {
                    // After upload, the image is detached from every outbox row of this expense
                    // that still names the same file, so later entries do not send it again. Rows
                    // that name a different image are left alone. The file itself is deleted only
                    // after that.
                    service.database.execute("UPDATE outbox SET image_file = '' WHERE entity_uuid = ? AND image_file = ?", uuid, imageFile);
                    store.deletePendingImage(imageFile);
                }
                if (body != null) {
                    JSONObject expense = body.optJSONObject("expense");
                    // Same rule as for categories: the server's record replaces the local one only
                    // when nothing more is queued for this expense.
                    if (expense != null && !entry.action.equals("delete") && store.findOutboxByEntity("expense", uuid).isEmpty()) {
                        store.upsertRecord("expenses", entry.companyUuid, expense);
                    }
                }
                return;
            }
        }
    }

    @Override
    public final String displayName(OutboxEntry entry) throws JSONException {
        switch (kind) {
            case 0: {
                String name = new JSONObject(entry.data).optString("name");
                // A blank name in the entry, which is common for updates that leave the name
                // unchanged, falls back to the stored record's name. If there is no record, the
                // result is an empty string.
                if (name.length() <= 0) {
                    JSONObject record = repository.store.findRecord("expense_categories", entry.companyUuid, entry.entityUuid);
                    if (record != null) {
                        String storedName = record.optString("name");
                        if (storedName != null) {
                            return storedName;
                        }
                    }
                    return "";
                }
                return name;
            }
            default: {
                JSONObject record = repository.store.findRecord("expenses", entry.companyUuid, entry.entityUuid);
                if (record == null) {
                    return "";
                }
                String number = record.optString("number");
                // The label uses the expense number, or the date when there is no number, followed
                // by the total. With neither number nor date only the total remains, because the
                // joined string is trimmed.
                if (number.length() <= 0) {
                    number = record.optString("date");
                }
                return kotlin.text.StringsKt.trim(number + " " + record.optString("total")).toString();
            }
        }
    }
}
