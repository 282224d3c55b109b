package app.sync;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Swaps a reference whose uuid matches for the replacement. It returns a modified copy, or null
 * when nothing matches, and the input object is never mutated.
 */
public final class FieldReplacer implements Function1 {

    public final int kind;

    public final Object target;
    public final Object replacement;


    /**
     * store is not kept; the caller chooses kind.
     */
    public FieldReplacer(String uuid, OutboxStore store, JSONObject replacementData, int kind) {
        this.kind = kind;
        this.target = uuid;
        this.replacement = replacementData;
    }

    /**
     * This constructor always selects kind 1, modifier replacement.
     */
    public FieldReplacer(OutboxStore store, String uuid, JSONObject replacementData) {
        kind = 1;
        this.target = uuid;
        this.replacement = replacementData;
    }

    public FieldReplacer(Object target, Object replacement, int kind) {
        this.kind = kind;
        this.target = target;
        this.replacement = replacement;
    }


    @Override
    public final Object invoke(Object input) {
        try {
            switch (kind) {
                case 0:
                    String target0 = (String) target;
                    JSONObject replacement0 = (JSONObject) replacement;
                    JSONObject object0 = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(object0, "customer");
                    JSONObject object1 = object0.optJSONObject("nationality");
                    // The nationality gets its own copy of the replacement, so later changes to
                    // replacement do not reach the result.
                    return (Intrinsics.areEqual(object1 != null ? object1.optString("uuid") : null, target0) ? new JSONObject(object0.toString()).put("nationality", new JSONObject(replacement0.toString())) : null);
                case 1:
                    String target1 = (String) target;
                    JSONObject replacement1 = (JSONObject) replacement;
                    JSONObject object2 = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(object2, "item");
                    JSONObject object3;
                    if (!OutboxStore.containsModifier(target1, object2)) {
                        object3 = null;
                    } else {
                        JSONArray jsonArray1 = object2.getJSONArray("modifiers");
                        JSONArray array2 = new JSONArray();
                        int length2 = jsonArray1.length();
                        for (int j = 0; j < length2; j++) {
                            if (Intrinsics.areEqual(jsonArray1.getJSONObject(j).optString("uuid"), target1)) {
                                // Unlike nationality, every matching modifier receives the same
                                // replacement instance. For example, two matches in [a, b, a] both
                                // refer to one object. The order of the list is kept.
                                array2.put(replacement1);
                            } else {
                                array2.put(jsonArray1.getJSONObject(j));
                            }
                        }
                        object3 = new JSONObject(object2.toString()).put("modifiers", array2);
                    }
                    return object3;
                case 2:
                    String target3 = (String) target;
                    JSONObject replacement3 = (JSONObject) replacement;
                    JSONObject inputObj3 = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(inputObj3, "item");
                    JSONObject object8 = inputObj3.optJSONObject("category");
                    // Category and unit store the result of OutboxStore.toReference, not the full
                    // replacement object.
                    return (Intrinsics.areEqual(object8 != null ? object8.optString("uuid") : null, target3) ? new JSONObject(inputObj3.toString()).put("category", OutboxStore.toReference(replacement3)) : null);
                case 3:
                default:
                    String target2 = (String) target;
                    JSONObject replacement2 = (JSONObject) replacement;
                    JSONObject object4 = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(object4, "item");
                    JSONObject object5 = object4.optJSONObject("unit");
                    return (Intrinsics.areEqual(object5 != null ? object5.optString("uuid") : null, target2) ? new JSONObject(object4.toString()).put("unit", OutboxStore.toReference(replacement2)) : null);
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
