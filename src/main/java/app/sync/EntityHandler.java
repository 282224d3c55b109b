/*
 * Adapts two synced record types, employees when kind is 0 and suppliers otherwise, to the
 * FieldHandler operations called for each outbox entry. Each method switches on kind and casts
 * owner to the matching service: EmployeeService for employees and SupplierHandler for suppliers.
 * Records are read and written through that service's OutboxStore. Together the methods give the
 * upload URL, a display name, the local replay of an entry and the undoing of a local create. They
 * also merge the server's reply into local records without overwriting changes still waiting in
 * the outbox.
 */
package app.sync;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.supplier.SupplierHandler;
import kotlin.jvm.internal.Intrinsics;

public final class EntityHandler implements FieldHandler {

    /**
     * 0 selects employee behaviour; every other value selects supplier behaviour.
     */
    public final int kind;
    /**
     * Must be an EmployeeService when kind is 0 and a SupplierHandler otherwise, or the casts
     * below throw ClassCastException.
     */
    public final Object owner;

    public EntityHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final JSONObject buildBody(OutboxEntry entry) {
        // Both kinds return null here, and quantityChanges returns an empty list for both.
        switch (kind) {
            case 0:
                return null;
            default:
                return null;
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
    public final void revert(OutboxEntry entry) throws JSONException {
        switch (kind) {
            case 0:
                // Only a local create is undone, by deleting the record through the same save path
                // with an empty payload; entries with other actions are left as they are.
                if (entry.action.equals("create")) {
                    ((EmployeeService) this.owner).saveEmployee(entry.companyUuid, "delete", entry.entityUuid, "", new JSONObject());
                }
                return;
            default:
                if (entry.action.equals("create")) {
                    ((SupplierHandler) this.owner).saveSupplier(entry.companyUuid, "delete", entry.entityUuid, new JSONObject());
                }
                return;
        }
    }

    @Override
    public final String endpoint(String baseUrl, OutboxEntry entry) {
        switch (kind) {
            case 0:
                {
                    final String action = entry.action;
                    // A create goes to the store path; any other action is placed after the uuid,
                    // so an "update" of uuid "abc" against base "B" gives
                    // "B/employees/abc/update/".
                    if (action.equals("create")) return baseUrl.concat("/employees/store/");
                    return baseUrl + "/employees/" + entry.entityUuid + "/" + action + "/";
                }
            default:
                {
                    final String action = entry.action;
                    if (action.equals("create")) return baseUrl.concat("/suppliers/store/");
                    return baseUrl + "/suppliers/" + entry.entityUuid + "/" + action + "/";
                }
        }
    }

    @Override
    public final String displayName(OutboxEntry entry) throws JSONException {
        switch (kind) {
            case 0:
                {
                    String lastName;
                    // Each name part comes from the entry's payload when it has that key,
                    // otherwise from the stored record, otherwise empty. The parts are joined by a
                    // space and trimmed, so a payload with only first_name "A" and no stored
                    // record gives "A".
                    final JSONObject payload = new JSONObject(entry.data);
                    final JSONObject stored = ((EmployeeService) this.owner).store.findRecord("employees", entry.companyUuid, entry.entityUuid);

                    String firstName;
                    if (!payload.has("first_name")) {
                        if (stored != null) {
                            firstName = stored.optString("first_name");
                            if (firstName == null) firstName = "";
                        } else {
                            firstName = "";
                        }
                    } else {
                        firstName = payload.optString("first_name");
                    }
                    if (!payload.has("last_name")) {
                        if (stored != null) {
                            lastName = stored.optString("last_name");
                            if (lastName == null) lastName = "";
                        } else {
                            lastName = "";
                        }
                    } else {
                        lastName = payload.optString("last_name");
                    }
                    return kotlin.text.StringsKt.trim(firstName + " " + lastName).toString();
                }
            default:
                {
                    final JSONObject payload = new JSONObject(entry.data);
                    final Object name = payload.opt("name");
                    final String storedName;
                    // A missing, non-string or empty name in the payload falls back to the stored
                    // supplier's name, then to empty.
                    if (!(name instanceof String) || ((CharSequence) name).length() <= 0) {
                        final JSONObject stored = ((OutboxStore) ((SupplierHandler) this.owner).secondary).findRecord("suppliers", entry.companyUuid, entry.entityUuid);
                        storedName = stored == null ? "" : stored.optString("name");
                        if (storedName == null) {
                            return "";
                        }
                        return storedName;
                    }
                    return (String) name;
                }
        }
    }

    @Override
    public final void onUploaded(OutboxEntry entry, JSONObject data) throws JSONException {
        switch (kind) {
            case 0:
                {
                    final EmployeeService service = (EmployeeService) this.owner;
                    final OutboxStore store = service.store;
                    final String companyUuid = entry.companyUuid;
                    final String itemUuid = entry.entityUuid;
                    final String imageFile = entry.imageFile;
                    final JSONObject employee = data == null ? null : data.optJSONObject("employee");
                    // When this entry carried a local image, clears that file name from every
                    // outbox row for the same entity that still names it. It then passes the local
                    // file and the server's image path, or empty, to keepPhoto.
                    if (imageFile.length() > 0) {
                        service.database.execute("UPDATE outbox SET image_file = '' WHERE entity_uuid = ? AND image_file = ?", itemUuid, imageFile);
                        String uploadedImage;
                        if (employee == null || (uploadedImage = employee.optString("image")) == null) {
                            uploadedImage = "";
                        }
                        store.keepPhoto(imageFile, uploadedImage);
                    }
                    // Deletes, and replies without an employee record, change nothing more
                    // locally.
                    if (entry.action.equals("delete")) return;
                    if (employee == null) return;
                    // With no outbox entries still pending for this employee, the server copy
                    // replaces the local record; otherwise the local record keeps its pending
                    // edits.
                    if (store.findOutboxByEntity("employee", itemUuid).isEmpty()) {
                        store.upsertRecord("employees", companyUuid, employee);
                        return;
                    }
                    // While the local record still points at the local file, take the uploaded image path
                    final JSONObject current = store.findRecord("employees", companyUuid, itemUuid);
                    if (current == null) return;
                    // JSONObject.put returns the object it changed, so current itself is modified
                    // and then saved.
                    if (imageFile.length() > 0 && Intrinsics.areEqual(current.optString("image"), "/media/".concat(imageFile))) {
                        final JSONObject updated = current.put("image", employee.optString("image"));
                        store.upsertRecord("employees", companyUuid, updated);
                    }
                    return;
                }
            default:
                {
                    final OutboxStore outboxStore = (OutboxStore) ((SupplierHandler) this.owner).secondary;
                    if (data != null) {
                        final JSONObject supplier = data.optJSONObject("supplier");
                        // The server's supplier copy is saved only for actions other than delete,
                        // and only when no outbox entries for that supplier are still pending, so
                        // local edits waiting to upload are not overwritten.
                        if (supplier != null) {
                            if (entry.action.equals("delete")) return;
                            if (!outboxStore.findOutboxByEntity("supplier", entry.entityUuid).isEmpty()) {
                                return;
                            }
                            outboxStore.upsertRecord("suppliers", entry.companyUuid, supplier);
                            return;
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public final void apply(OutboxEntry entry, JSONObject payload) throws JSONException {
        switch (kind) {
            // Replays the entry against local records through the same save methods the services
            // use.
            case 0:
                ((EmployeeService) this.owner).saveEmployee(entry.companyUuid, entry.action, entry.entityUuid, entry.imageFile, payload);
                return;
            default:
                ((SupplierHandler) this.owner).saveSupplier(entry.companyUuid, entry.action, entry.entityUuid, payload);
                return;
        }
    }

    @Override
    public final int getOrder() {
        // Both kinds share order 0.
        switch (kind) {
            case 0:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    public final String getPage() {
        // Page key naming the records each kind handles.
        switch (kind) {
            case 0:
                return "employees";
            default:
                return "suppliers";
        }
    }
}
