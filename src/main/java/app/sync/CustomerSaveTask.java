package app.sync;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/** The name OutboxStore gives CustomerSaver. */
public final class CustomerSaveTask extends CustomerSaver {
    public CustomerSaveTask(boolean create, String uuid, OutboxStore repository, String companyUuid, JSONObject customerData, Ref.ObjectRef imageFile, boolean isPatch, String rawJson) {
        super(create, uuid, repository, companyUuid, customerData, imageFile, isPatch, rawJson);
    }
}
