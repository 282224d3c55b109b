package app.sync;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clears a reference whose uuid matches. It returns a modified copy, or null when the input holds
 * no such reference. The input object is never mutated.
 */
public final class FieldRemover implements Function1 {
    public final int kind;

    public final String uuid;

    /**
     * This constructor always selects kind 1, modifier removal.
     */
    public FieldRemover(OutboxStore store, String targetUuid) {
        this.kind = 1;
        this.uuid = targetUuid;
    }

    public FieldRemover(String targetUuid, int kind) {
        this.kind = kind;
        this.uuid = targetUuid;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            int kind = this.kind;
            JSONObject object = (JSONObject) input;
            switch (kind) {
                case 0:
                    Intrinsics.checkNotNullParameter(object, "customer");
                    JSONObject nationality = object.optJSONObject("nationality");
                    // An absent nationality compares as null, so it matches only when uuid is
                    // null; a nationality without a "uuid" key compares as "".
                    return (Intrinsics.areEqual(nationality != null ? nationality.optString("uuid") : null, this.uuid) ? new JSONObject(object.toString()).put("nationality", JSONObject.NULL) : null);
                case 1:
                    Intrinsics.checkNotNullParameter(object, "item");
                    String uuid = this.uuid;
                    JSONObject object1;
                    if (!OutboxStore.containsModifier(uuid, object)) {
                        object1 = null;
                    } else {
                        JSONArray jsonArray = object.getJSONArray("modifiers");
                        JSONArray array = new JSONArray();
                        int length = jsonArray.length();
                        // Every modifier with the uuid is removed, duplicates included, and the
                        // rest keep their order. For example, [a, b, a] with a removed becomes
                        // [b].
                        for (int i = 0; i < length; i++) {
                            if (!Intrinsics.areEqual(jsonArray.getJSONObject(i).optString("uuid"), uuid)) {
                                array.put(jsonArray.getJSONObject(i));
                            }
                        }
                        // The toString round trip copies the item, so the caller's object keeps
                        // its modifiers.
                        object1 = new JSONObject(object.toString()).put("modifiers", array);
                    }

                    return object1;
                case 2:
                    Intrinsics.checkNotNullParameter(object, "item");
                    JSONObject object2 = object.optJSONObject("category");
                    return (Intrinsics.areEqual(object2 != null ? object2.optString("uuid") : null, this.uuid) ? new JSONObject(object.toString()).put("category", JSONObject.NULL) : null);
                default:
                    Intrinsics.checkNotNullParameter(object, "item");
                    JSONObject object3 = object.optJSONObject("unit");
                    return (Intrinsics.areEqual(object3 != null ? object3.optString("uuid") : null, this.uuid) ? new JSONObject(object.toString()).put("unit", JSONObject.NULL) : null);
            }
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
