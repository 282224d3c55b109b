package app.sync;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

// Creates, replaces or patches a customer record and returns the stored customer.
public class CustomerSaver implements Function0 {
    public final boolean create;

    public final String uuid;

    public final OutboxStore repository;

    public final String companyUuid;

    public final JSONObject customerData;

    public final Ref.ObjectRef session;

    public final boolean isPatch;

    public final String rawJson;

    public CustomerSaver(boolean create, String uuid, OutboxStore repository, String companyUuid, JSONObject customerData, Ref.ObjectRef session, boolean isPatch, String rawJson) {
        this.create = create;
        this.uuid = uuid;
        this.repository = repository;
        this.companyUuid = companyUuid;
        this.customerData = customerData;
        this.session = session;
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
            Ref.ObjectRef session = this.session;
            boolean isPatch = this.isPatch;
            String rawJson = this.rawJson;
            // Create path: builds a fresh record with the given uuid, an empty image, null
            // nationality and country, and identical created_at and updated_at values, then merges
            // customerData over it.
            if (create) {
                String now = Clock.now();
                JSONObject object = new JSONObject().put("uuid", uuid);
                String createdBy = "";
                JSONObject object1 = object.put("image", "");
                Object nul = JSONObject.NULL;
                JSONObject object2 = object1.put("nationality", nul).put("country", nul).put("created_at", now)
                        .put("updated_at", now);
                Intrinsics.checkNotNull(object2);
                JSONObject object3 = repository.mergeCustomer(companyUuid, object2, customerData, (String) session.element);
                LocalDatabaseHelper database = repository.database;
                String json = object3.toString();

                // created_by_uuid stays an empty string when handlers is null or has no "uuid"
                // entry.
                JSONObject handlers = repository.api.user;
                if (handlers != null) {
                    String s3 = handlers.optString("uuid");
                    if (s3 != null) {
                        createdBy = s3;
                    }
                }

                // Rows start with uploaded = 0, so a new customer is pending upload until the flag
                // is changed.
                database.execute("INSERT INTO customers (uuid, company_uuid, data, uploaded, created_by_uuid) VALUES (?, ?, ?, 0, ?)",
                        uuid, companyUuid, json, createdBy);
                JSONObject object4 = new JSONObject().put("customer", object3);
                Intrinsics.checkNotNullExpressionValue(object4, "put(...)");
                return ResponseFactory.success(object4);
            }

            // Replace path: rawJson must be non-null here and is parsed as the record that
            // customerData is merged into.
            if (!isPatch) {
                Intrinsics.checkNotNull(rawJson);
                JSONObject object = new JSONObject(rawJson);
                String image = object.optString("image");
                // A "pending-" image file is deleted only when session.element is non-empty or
                // customerData carries an "image" key; session.element must be non-null for this check.
                if (((CharSequence) session.element).length() > 0 || customerData.has("image")) {
                    String name = new File(image).getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    if (name.startsWith("pending-")) {
                        Intrinsics.checkNotNull(image);
                        repository.deletePendingImage(image);
                    }
                }
                Object[] params = new Object[2];
                JSONObject object1 = repository.mergeCustomer(companyUuid, object, customerData, (String) session.element);
                LocalDatabaseHelper database = repository.database;
                params[0] = object1.toString();
                params[1] = uuid;
                // upload_errors is reset to an empty JSON array; the uploaded flag is left
                // unchanged.
                database.execute("UPDATE customers SET data = ?, upload_errors = '[]' WHERE uuid = ?", params);
                JSONObject object2 = new JSONObject().put("customer", object1);
                Intrinsics.checkNotNullExpressionValue(object2, "put(...)");
                return ResponseFactory.success(object2);
            }

            // Patch path: the change is recorded before it is applied, and the stored row is then
            // read back so the response shows the merged result.
            Intrinsics.checkNotNull(uuid);
            repository.recordChange(companyUuid, "customer", uuid, "", "update", customerData, (String) session.element);
            repository.applyCustomer(companyUuid, "update", uuid, (String) session.element, customerData);
            JSONObject object = new JSONObject();
            String json = repository.database.queryString("SELECT data FROM customers WHERE uuid = ?", uuid);
            // A missing row yields an empty "customer" object instead of a failure.
            String json1 = json == null ? "{}" : json;

            JSONObject object1 = object.put("customer", new JSONObject(json1));
            Intrinsics.checkNotNullExpressionValue(object1, "put(...)");
            return ResponseFactory.success(object1);
        } catch (Throwable t) {
            // Every Throwable, checked or not, is rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
