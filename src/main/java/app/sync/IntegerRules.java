package app.sync;

import org.json.JSONObject;

public abstract class IntegerRules {

    public static final r0.e_2 INTEGER_PATTERN = new r0.e_2("^-?\\d+$");

    /**
     * Null, JSON null or empty text is valid with no value. Otherwise the text must be a whole
     * number from min to 2147483647 (Integer.MAX_VALUE), or the result is invalid.
     */
    public static final ParsedLong parseIntInRange(long min, Object value) {
        if (value == null || value.equals(JSONObject.NULL)) {
            return new ParsedLong(true, null);
        }
        String raw = r0.f_2.i0(value.toString()).toString();
        if (raw.length() == 0) return new ParsedLong(true, null);
        if (!INTEGER_PATTERN.c(raw)) return new ParsedLong(false, null);
        Long parsed = r0.m_2.P(raw);
        if (parsed == null) return new ParsedLong(false, null);
        long longValue = parsed;
        if (longValue < min || longValue > 2147483647L) return new ParsedLong(false, null);
        return new ParsedLong(true, parsed);
    }
}
