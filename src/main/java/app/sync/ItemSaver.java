/*
 * Saves a name change for the entity type named by key. It records the change in the OutboxStore,
 * tells listeners through the four-argument notifier, then loads the stored record from table. The
 * record is returned under key through ApiResponses.success, and the name comes from the first
 * element of value.
 */
package app.sync;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public class ItemSaver implements Function0 {
    public final OutboxStore repository;

    public final String companyUuid;

    public final String key;

    public final String uuid;

    public final String action;

    public final Pair value;

    public final Function4 notifier;

    public final String table;

    public ItemSaver(OutboxStore repository, String companyUuid, String key, String uuid, String action, Pair value, Function4 notifier, String table) {
        this.repository = repository;
        this.companyUuid = companyUuid;
        this.key = key;
        this.uuid = uuid;
        this.action = action;
        this.value = value;
        this.notifier = notifier;
        this.table = table;
    }

    @Override
    public final Object invoke() {
        try {
            String uuid = this.uuid;
            // A null uuid throws here, before anything is recorded or announced.
            Intrinsics.checkNotNull(uuid);
            JSONObject object = new JSONObject().put("name", value.getFirst());
            Intrinsics.checkNotNullExpressionValue(object, "put(...)");
            repository.recordChange(companyUuid, key, uuid, "", action, object, "");
            // The notifier gets a separate object with the same content, not the instance passed
            // to recordChange.
            JSONObject listenerChange = new JSONObject().put("name", value.getFirst());

            Intrinsics.checkNotNullExpressionValue(listenerChange, "put(...)");
            // Arguments go in the order company, action, uuid, change; this runs after
            // recordChange, so listeners hear only of changes already recorded.
            notifier.invoke(companyUuid, action, uuid, listenerChange);
            JSONObject response = new JSONObject();
            Object record = repository.findRecord(table, companyUuid, uuid);
            // A missing record becomes JSON null, so for key "unit" the response is {"unit": null}
            // instead of lacking the key.
            if (record == null) {
                record = JSONObject.NULL;
            }
            JSONObject filled = response.put(key, record);
            Intrinsics.checkNotNullExpressionValue(filled, "put(...)");
            return ApiResponses.success(filled);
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
