/*
 * Validates integer input from JSON or text, treating null, JSON null and blank text as an
 * accepted empty value.
 */
package app.sync;

import org.json.JSONObject;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class IntegerRules {

    public static final Regex INTEGER_PATTERN = new Regex("^-?\\d+$");

    public static final ParsedLong parseIntInRange(long min, Object value) {
        if (value == null || value.equals(JSONObject.NULL)) {
            return new ParsedLong(true, null);
        }
        String raw = StringsKt.trim(value.toString()).toString();
        if (raw.length() == 0) return new ParsedLong(true, null);
        if (!INTEGER_PATTERN.matches(raw)) return new ParsedLong(false, null);
        Long parsed = StringsKt.toLongOrNull(raw);
        if (parsed == null) return new ParsedLong(false, null);
        long longValue = parsed;
        // Accepts only min through Integer.MAX_VALUE; text beyond the long range has already
        // failed above, so "2147483648", and "0" with min 1, are both rejected.
        if (longValue < min || longValue > Integer.MAX_VALUE) return new ParsedLong(false, null);
        return new ParsedLong(true, parsed);
    }
}
