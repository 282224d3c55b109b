package app.sync;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Records a name change for one entity, notifies the listener and returns the current stored
 * record under key.
 */
public class ItemSaver implements Function0 {
    public final OutboxStore repository;

    public final String companyUuid;

    public final String key;

    public final String uuid;

    public final String entityType;

    public final Pair value;

    public final FunctionReferenceImpl notifier;

    public final String query;

    public ItemSaver(OutboxStore repository, String companyUuid, String key, String uuid, String entityType, Pair value, Function4 notifier, String query) {
        this.repository = repository;
        this.companyUuid = companyUuid;
        this.key = key;
        this.uuid = uuid;
        this.entityType = entityType;
        this.value = value;
        this.notifier = (FunctionReferenceImpl) notifier;
        this.query = query;
    }

    @Override
    public final Object invoke() {
        try {
            String uuid = this.uuid;
            // uuid must be non-null; otherwise a NullPointerException is thrown before anything is
            // recorded.
            Intrinsics.checkNotNull(uuid);
            JSONObject object = new JSONObject().put("name", value.getFirst());
            Intrinsics.checkNotNullExpressionValue(object, "put(...)");
            repository.recordChange(companyUuid, key, uuid, "", entityType, object, "");
            // The listener gets its own object, separate from the one passed to recordChange.
            JSONObject object1 = new JSONObject().put("name", value.getFirst());

            Intrinsics.checkNotNullExpressionValue(object1, "put(...)");
            ((Function4) notifier).invoke(companyUuid, entityType, uuid, object1);
            JSONObject object2 = new JSONObject();
            Object obj = repository.findRecord(query, companyUuid, uuid);
            // JSONObject.NULL keeps the key in the response when no record is found; putting a
            // plain null would drop the key.
            if (obj == null) {
                obj = JSONObject.NULL;
            }
            JSONObject object3 = object2.put(key, obj);
            Intrinsics.checkNotNullExpressionValue(object3, "put(...)");
            return ResponseFactory.success(object3);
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
