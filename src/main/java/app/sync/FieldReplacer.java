/*
 * Function1 that returns a copy of a JSON record with its reference to the target uuid replaced by
 * data built from replacement, or null when the record does not reference that uuid. kind 0 swaps
 * nationality, 1 swaps matching modifiers, 2 swaps category, and any other value swaps unit. The
 * record is copied by reparsing its text, so the input object stays as it was. Callers can take a
 * null result to mean nothing changed.
 */
package app.sync;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FieldReplacer implements Function1 {

    public final int kind;

    /**
     * The uuid to match; every branch casts it to String.
     */
    public final Object target;
    /**
     * The JSONObject that takes the matched entry's place; every branch casts it to JSONObject.
     */
    public final Object replacement;


    public FieldReplacer(String uuid, OutboxStore store, JSONObject replacementData, int kind) {
        this.kind = kind;
        this.target = uuid;
        this.replacement = replacementData;
    }

    /**
     * This constructor fixes kind 1, the modifier replacement.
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
                    String nationalityUuid = (String) target;
                    JSONObject nationality = (JSONObject) replacement;
                    JSONObject customer = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(customer, "customer");
                    JSONObject currentNationality = customer.optJSONObject("nationality");
                    // The new nationality is a copy reparsed from the replacement's text, so later
                    // edits to replacement do not reach the returned record.
                    return (Intrinsics.areEqual(currentNationality != null ? currentNationality.optString("uuid") : null, nationalityUuid) ? new JSONObject(customer.toString()).put("nationality", new JSONObject(nationality.toString())) : null);
                case 1:
                    String modifierUuid = (String) target;
                    JSONObject modifier = (JSONObject) replacement;
                    JSONObject item = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(item, "item");
                    JSONObject result;
                    if (!OutboxStore.containsModifier(modifierUuid, item)) {
                        result = null;
                    } else {
                        JSONArray modifiers = item.getJSONArray("modifiers");
                        JSONArray replaced = new JSONArray();
                        int length = modifiers.length();
                        // Each matching slot gets the replacement and the others stay in place:
                        // [{uuid:a,name:x},{uuid:b}] with uuid a and replacement {uuid:a,name:y}
                        // gives [{uuid:a,name:y},{uuid:b}]. Unlike nationality, the replacement
                        // object itself is inserted here, not a reparsed copy.
                        for (int j = 0; j < length; j++) {
                            if (Intrinsics.areEqual(modifiers.getJSONObject(j).optString("uuid"), modifierUuid)) {
                                replaced.put(modifier);
                            } else {
                                replaced.put(modifiers.getJSONObject(j));
                            }
                        }
                        result = new JSONObject(item.toString()).put("modifiers", replaced);
                    }
                    return result;
                case 2:
                    String categoryUuid = (String) target;
                    JSONObject category = (JSONObject) replacement;
                    JSONObject itemWithCategory = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(itemWithCategory, "item");
                    JSONObject currentCategory = itemWithCategory.optJSONObject("category");
                    // Category and unit hold what OutboxStore.toReference builds from the
                    // replacement, not the replacement object itself.
                    return (Intrinsics.areEqual(currentCategory != null ? currentCategory.optString("uuid") : null, categoryUuid) ? new JSONObject(itemWithCategory.toString()).put("category", OutboxStore.toReference(category)) : null);
                case 3:
                default:
                    String unitUuid = (String) target;
                    JSONObject unit = (JSONObject) replacement;
                    JSONObject itemWithUnit = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(itemWithUnit, "item");
                    JSONObject currentUnit = itemWithUnit.optJSONObject("unit");
                    return (Intrinsics.areEqual(currentUnit != null ? currentUnit.optString("uuid") : null, unitUuid) ? new JSONObject(itemWithUnit.toString()).put("unit", OutboxStore.toReference(unit)) : null);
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
