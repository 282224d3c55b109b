/*
 * Function1 that takes a JSON record and returns a copy with one reference to uuid taken out, or
 * null when the record holds no such reference, so callers can tell changed records from unchanged
 * ones. kind selects the field: 0 sets nationality to JSON null, 1 drops matching modifiers, 2
 * sets category to JSON null, and any other value sets unit to JSON null. Copies are made by
 * reparsing the record's text, so the input object is left untouched.
 */
package app.sync;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FieldRemover implements Function1 {
    public final int kind;

    public final String uuid;

    /**
     * This constructor fixes kind 1, the modifier removal.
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
                    // Example: nationality {"uuid":"n1"} with uuid "n1" gives a copy with
                    // "nationality": null. A record without a nationality object compares null
                    // with uuid, so it matches only when uuid is null.
                    return (Intrinsics.areEqual(nationality != null ? nationality.optString("uuid") : null, this.uuid) ? new JSONObject(object.toString()).put("nationality", JSONObject.NULL) : null);
                case 1:
                    Intrinsics.checkNotNullParameter(object, "item");
                    String uuid = this.uuid;
                    JSONObject result;
                    if (!OutboxStore.containsModifier(uuid, object)) {
                        result = null;
                    } else {
                        JSONArray modifiers = object.getJSONArray("modifiers");
                        JSONArray kept = new JSONArray();
                        int length = modifiers.length();
                        // Every entry with the uuid is dropped, not just the first, and the rest
                        // keep their order: [{uuid:a},{uuid:b},{uuid:a}] with uuid a leaves
                        // [{uuid:b}].
                        for (int i = 0; i < length; i++) {
                            if (!Intrinsics.areEqual(modifiers.getJSONObject(i).optString("uuid"), uuid)) {
                                kept.put(modifiers.getJSONObject(i));
                            }
                        }
                        result = new JSONObject(object.toString()).put("modifiers", kept);
                    }

                    return result;
                case 2:
                    Intrinsics.checkNotNullParameter(object, "item");
                    JSONObject category = object.optJSONObject("category");
                    return (Intrinsics.areEqual(category != null ? category.optString("uuid") : null, this.uuid) ? new JSONObject(object.toString()).put("category", JSONObject.NULL) : null);
                default:
                    Intrinsics.checkNotNullParameter(object, "item");
                    JSONObject unit = object.optJSONObject("unit");
                    return (Intrinsics.areEqual(unit != null ? unit.optString("uuid") : null, this.uuid) ? new JSONObject(object.toString()).put("unit", JSONObject.NULL) : null);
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
