/*
 * invoke picks one of three paths from the create and isPatch flags, and all of them work through
 * the shared OutboxStore. The create path builds a default record, merges customerData and the
 * image through mergeCustomer, and inserts the result as a new row. The replace path merges into
 * the record parsed from rawJson and overwrites its row. The patch path records an update change,
 * applies it, and reads the row back. create is checked first, so it wins when isPatch is also
 * true.
 */
package app.sync;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

// Creates, replaces or patches a customer record and returns the stored customer.
public class CustomerSaver implements Function0 {
    /**
     * When true, isPatch and rawJson are never read.
     */
    public final boolean create;

    public final String uuid;

    public final OutboxStore repository;

    public final String companyUuid;

    public final JSONObject customerData;

    /**
     * Holds the image path as a String; every path casts element to String before passing it on.
     */
    public final Ref.ObjectRef imageFile;

    /**
     * Chooses between the patch path and the replace path when create is false.
     */
    public final boolean isPatch;

    /**
     * Stored customer JSON used as the merge base on the replace path only; it must be non-null
     * there or checkNotNull throws.
     */
    public final String rawJson;

    public CustomerSaver(boolean create, String uuid, OutboxStore repository, String companyUuid, JSONObject customerData, Ref.ObjectRef imageFile, boolean isPatch, String rawJson) {
        this.create = create;
        this.uuid = uuid;
        this.repository = repository;
        this.companyUuid = companyUuid;
        this.customerData = customerData;
        this.imageFile = imageFile;
        this.isPatch = isPatch;
        this.rawJson = rawJson;
    }

    @Override
    public final Object invoke() {
        try {
            boolean create = this.create;
            String uuid = this.uuid;
            OutboxStore repository = this.repository;
            String companyUuid = this.companyUuid;
            JSONObject customerData = this.customerData;
            Ref.ObjectRef imageFile = this.imageFile;
            boolean isPatch = this.isPatch;
            String rawJson = this.rawJson;
            if (create) {
                String now = DateFormats.now();
                JSONObject object = new JSONObject().put("uuid", uuid);
                String createdBy = "";
                JSONObject withImage = object.put("image", "");
                Object jsonNull = JSONObject.NULL;
                // Defaults for a new record: empty image, JSON null nationality and country, and
                // created_at and updated_at set to the same stamp from a single now() call.
                JSONObject fresh = withImage.put("nationality", jsonNull).put("country", jsonNull).put("created_at", now)
                        .put("updated_at", now);
                Intrinsics.checkNotNull(fresh);
                JSONObject customer = repository.mergeCustomer(companyUuid, fresh, customerData, (String) imageFile.element);
                LocalDatabaseHelper database = repository.database;
                String customerJson = customer.toString();

                // created_by_uuid stays an empty string when user is null or has no "uuid"
                // entry.
                JSONObject user = repository.api.user;
                if (user != null) {
                    String userUuid = user.optString("uuid");
                    if (userUuid != null) {
                        createdBy = userUuid;
                    }
                }

                // The new row starts with uploaded = 0, and its data column holds the merged JSON
                // text, not the defaults alone.
                database.execute("INSERT INTO customers (uuid, company_uuid, data, uploaded, created_by_uuid) VALUES (?, ?, ?, 0, ?)",
                        uuid, companyUuid, customerJson, createdBy);
                JSONObject response = new JSONObject().put("customer", customer);
                Intrinsics.checkNotNullExpressionValue(response, "put(...)");
                return ApiResponses.success(response);
            }

            if (!isPatch) {
                Intrinsics.checkNotNull(rawJson);
                // Parsing rawJson gives mergeCustomer a fresh object that no caller holds.
                JSONObject object = new JSONObject(rawJson);
                String image = object.optString("image");
                // A "pending-" image file is deleted only when imageFile.element is non-empty or
                // customerData carries an "image" key; imageFile.element must be non-null for this check.
                if (((CharSequence) imageFile.element).length() > 0 || customerData.has("image")) {
                    // getName drops the directory, so "/files/pending-a.jpg" gives
                    // "pending-a.jpg", which matches; deletePendingImage still receives the full
                    // path held in image.
                    String name = new File(image).getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    if (name.startsWith("pending-")) {
                        Intrinsics.checkNotNull(image);
                        repository.deletePendingImage(image);
                    }
                }
                Object[] params = new Object[2];
                // The pending file is deleted before this merge and the UPDATE run, so a failure
                // in either leaves the file already removed.
                JSONObject merged = repository.mergeCustomer(companyUuid, object, customerData, (String) imageFile.element);
                LocalDatabaseHelper database = repository.database;
                params[0] = merged.toString();
                params[1] = uuid;
                // Only data and upload_errors change: upload_errors goes back to the empty JSON
                // array text and the uploaded flag keeps its value.
                database.execute("UPDATE customers SET data = ?, upload_errors = '[]' WHERE uuid = ?", params);
                JSONObject response = new JSONObject().put("customer", merged);
                Intrinsics.checkNotNullExpressionValue(response, "put(...)");
                return ApiResponses.success(response);
            }

            Intrinsics.checkNotNull(uuid);
            // The change is recorded first and then applied locally, both with the same
            // customerData and image path.
            repository.recordChange(companyUuid, "customer", uuid, "", "update", customerData, (String) imageFile.element);
            repository.applyCustomer(companyUuid, "update", uuid, (String) imageFile.element, customerData);
            JSONObject object = new JSONObject();
            // The response shows the row as applyCustomer left it, not customerData itself; a
            // missing row gives "{}", so the customer in the response is an empty object.
            String stored = repository.database.queryString("SELECT data FROM customers WHERE uuid = ?", uuid);
            String customerJson = stored == null ? "{}" : stored;

            JSONObject response = object.put("customer", new JSONObject(customerJson));
            Intrinsics.checkNotNullExpressionValue(response, "put(...)");
            return ApiResponses.success(response);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
