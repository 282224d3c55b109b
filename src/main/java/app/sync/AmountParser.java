/*
 * Parses and formats money amounts held as BigInteger cents, reads loose boolean, bounded-decimal
 * and JSON input values, and holds the shared tables for address fields and discount scopes.
 * Amount parsing matches the text against one of the class's regexes. It then builds cents from
 * the whole units times one hundred plus exactly two decimal digits. parseBoolean,
 * parseBoundedAmount and parseJson return a result object pairing a flag with a value, so callers
 * can tell a blank input that fell back to a default from text that was rejected. All state is
 * static and set once in the initializer.
 */
package app.sync;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class AmountParser {

    public static final BigInteger MAX_AMOUNT = new BigInteger("999999999999"); // 12 digits
    public static final BigInteger HUNDRED = new BigInteger("100");
    public static final BigInteger TEN_THOUSAND = new BigInteger("10000");
    public static final BigInteger THOUSAND = new BigInteger("1000");
    /**
     * Cents per unit; every parse and format here multiplies or divides by this, so 12.34 becomes
     * 1234.
     */
    public static final BigInteger SCALE = new BigInteger("100");
    /** Bounds and default of an employee's discount limits, in cents: 0 to 100.00, default 10.00. */
    public static final BigInteger PERCENTAGE_MIN = BigInteger.ZERO;
    public static final BigInteger PERCENTAGE_MAX = TEN_THOUSAND;
    public static final BigInteger DISCOUNT_LIMIT_DEFAULT = THOUSAND;
    public static final List ADDRESS_FIELDS;
    public static final List DISCOUNT_SCOPES;
    public static final List DISCOUNT_TYPES;
    public static final List DISCOUNT_KINDS;
    /**
     * An unsigned decimal with any number of fraction digits; group 2 is empty when there is no
     * point, which the parsers treat as zero decimals.
     */
    public static final Regex DECIMAL_PATTERN;
    /**
     * The same shape but with at most two fraction digits, so "1.234" does not match.
     */
    public static final Regex TWO_DECIMAL_PATTERN;
    /**
     * Checks only the four-two-two digit layout with dashes, not whether the month or day exists.
     */
    public static final Regex DATE_PATTERN;

    static {
        // The three lengths are assigned inside the first triples and reused: 100 for region, city
        // and district, 10 for postal code, building and secondary number, and 255 for both street
        // names.
        Integer mediumLength;
        Integer shortLength;
        Integer longLength;
        // Address fields: (maximum length, English/Arabic label, key)
        ADDRESS_FIELDS = CollectionsKt.listOf(new Triple[]{new Triple(mediumLength = 100,
                new Pair("Region", "\u0627\u0644\u0645\u0646\u0637\u0642\u0629"), "region"),
                new Triple(mediumLength, new Pair("City", "\u0627\u0644\u0645\u062f\u064a\u0646\u0629"), "city"),
                new Triple(mediumLength, new Pair("District", "\u0627\u0644\u062d\u064a"), "district"),
                new Triple(shortLength = 10,
                new Pair("Postal code", "\u0627\u0644\u0631\u0645\u0632 \u0627\u0644\u0628\u0631\u064a\u062f\u064a"),
                "postal_code"),
                new Triple(longLength = 255,
                new Pair("Street name", "\u0627\u0633\u0645 \u0627\u0644\u0634\u0627\u0631\u0639"), "street_name"),
                new Triple(longLength,
                new Pair("Additional street name",
                "\u0627\u0633\u0645 \u0627\u0644\u0634\u0627\u0631\u0639 \u0627\u0644\u0625\u0636\u0627\u0641\u064a"),
                "additional_street_name"),
                new Triple(shortLength,
                new Pair("Building number", "\u0631\u0642\u0645 \u0627\u0644\u0645\u0628\u0646\u0649"),
                "building_number"),
                new Triple(shortLength,
                new Pair("Secondary number",
                "\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0625\u0636\u0627\u0641\u064a"), "secondary_number"),
                new Triple(20,
                new Pair("Short address",
                "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u062e\u062a\u0635\u0631"),
                "short_address")});
        DISCOUNT_SCOPES = CollectionsKt.listOf(new Triple[]{new Triple(new Pair("Item discount",
                "\u062e\u0635\u0645 \u0627\u0644\u0635\u0646\u0641"),
                new Pair("You cannot give item discounts beyond your own.",
                "\u0644\u0627 \u064a\u0645\u0643\u0646\u0643 \u0645\u0646\u062d \u062e\u0635\u0648\u0645\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u0623\u0635\u0646\u0627\u0641 \u0623\u0643\u0628\u0631 \u0645\u0646 \u062e\u0635\u0648\u0645\u0627\u062a\u0643."),
                "item"),
                new Triple(new Pair("Invoice discount",
                "\u062e\u0635\u0645 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629"),
                new Pair("You cannot give invoice discounts beyond your own.",
                "\u0644\u0627 \u064a\u0645\u0643\u0646\u0643 \u0645\u0646\u062d \u062e\u0635\u0648\u0645\u0627\u062a \u0639\u0644\u0649 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629 \u0623\u0643\u0628\u0631 \u0645\u0646 \u062e\u0635\u0648\u0645\u0627\u062a\u0643."),
                "invoice")});
        DISCOUNT_KINDS = CollectionsKt.listOf(new String[]{"fixed", "percentage", "all"});
        // The scopes again as (key, label, message), the order the employee code reads them in.
        ArrayList scopeTypes = new ArrayList();
        for (Triple scope : (List<Triple>) DISCOUNT_SCOPES) {
            scopeTypes.add(new Triple(scope.getThird(), scope.getFirst(), scope.getSecond()));
        }
        DISCOUNT_TYPES = scopeTypes;
        DECIMAL_PATTERN = new Regex("^(\\d+)(?:\\.(\\d+))?$");
        TWO_DECIMAL_PATTERN = new Regex("^(\\d+)(?:\\.(\\d{1,2}))?$");
        DATE_PATTERN = new Regex("^\\d{4}-\\d{2}-\\d{2}$");
    }

    // --- parsing ---

    public static final BigInteger parseCents(String value) {
        // The whole string must match and it is not trimmed, so surrounding spaces, a sign or a
        // third decimal digit give zero rather than an error.
        MatchResult match = TWO_DECIMAL_PATTERN.matchEntire(value);
        if (match == null) {
            return java.math.BigInteger.ZERO;
        }

        String units = match.getGroupValues().get(1);
        java.math.BigInteger rounded = new BigInteger(units).multiply(SCALE);
        // Pads the fraction on the right and keeps two digits: "12.5" gives "50" and 1200 + 50 =
        // 1250, while "12" gives "00" and 1200.
        String substring = (match.getGroupValues().get(2) + "00").substring(0, 2);
        return rounded.add(new BigInteger(substring));

    }

    // --- Formatting ---

    // Formats an amount in cents as "units.cents".
    public static final String formatDecimal(java.math.BigInteger cents) {
        BigInteger scale = SCALE;
        // Whole units come from integer division, and the remainder is left-padded to two digits:
        // 1250 gives "12.50" and 5 gives "0.05".
        java.math.BigInteger divide = cents.divide(scale);
        String s = cents.mod(scale).toString();
        String paddedDecimals = StringsKt.padStart(s, 2, '0');
        return divide + "." + paddedDecimals;
    }

    /**
     * The first value of the result is false only for text that is not recognized; in that case,
     * and for null, JSON null or blank text, the second value is the fallback. Words are compared
     * after trimming and lowercasing with the root locale, so " YES " reads as true.
     */
    public static final FlagPair parseBoolean(Object value, boolean fallback) {
        if (value == null) return new FlagPair(true, fallback);
        if (value.equals(JSONObject.NULL)) return new FlagPair(true, fallback);
        if (value instanceof Boolean) {
            return new FlagPair(true, (Boolean) value);
        }
        final String text = StringsKt.trim(value.toString()).toString().toLowerCase(Locale.ROOT);
        switch (text) {
            case "1":
            case "true":
            case "yes":
                return new FlagPair(true, true);
            case "0":
            case "false":
            case "no":
                return new FlagPair(true, false);
            case "":
                return new FlagPair(true, fallback);
            default:
                return new FlagPair(false, fallback);
        }
    }

    /**
     * Parses a non-negative decimal into cents, with min and max also in cents. Null, JSON null
     * and blank text are accepted and give the fallback, while text that does not match or is out
     * of range gives the fallback marked as rejected.
     */
    public static final AmountResult parseBoundedAmount(Object value, BigInteger min, BigInteger max, BigInteger fallback) {
        if (value == null || value.equals(JSONObject.NULL)) {
            return new AmountResult(true, fallback);
        }
        String text = StringsKt.trim(value.toString()).toString();
        if (text.length() == 0) {
            return new AmountResult(true, fallback);
        }
        MatchResult match = DECIMAL_PATTERN.matchEntire(text);
        if (match == null) {
            return new AmountResult(false, fallback);
        }
        String decimals = match.getGroupValues().get(2);
        // The range check runs on the exact value before rounding: the digits are joined without
        // the point and scaled so the amount and the limits share one power of ten. For "12.5"
        // against max 10000, 125 × 100 = 12500 is compared with 10000 × 10 = 100000 and passes.
        BigInteger cents = new BigInteger(match.getGroupValues().get(1) + decimals).multiply(SCALE);
        BigInteger scaleFactor = BigInteger.TEN.pow(decimals.length());
        BigInteger minLimit = min.multiply(scaleFactor);
        BigInteger maxLimit = max.multiply(scaleFactor);
        if (cents.compareTo(minLimit) < 0 || cents.compareTo(maxLimit) > 0) {
            return new AmountResult(false, fallback);
        }
        java.math.BigInteger units = new BigInteger(match.getGroupValues().get(1)).multiply(SCALE);
        // Keeps the first two decimal digits: "12.5" gives 1200 + 50 = 1250, and "1.237" gives 100
        // + 23 = 123 before rounding.
        String substring = decimals.concat("00").substring(0, 2);
        java.math.BigInteger result = units.add(new BigInteger(substring));
        // Round half up on the third decimal digit
        if (decimals.length() > 2 && Intrinsics.compare(decimals.charAt(2), 53) >= 0) {
            result = result.add(java.math.BigInteger.valueOf(1));
        }
        return new AmountResult(true, result);
    }

    /**
     * Non-string values pass through unchanged as accepted, so an object or number that is already
     * parsed is not read again. Blank text gives null as accepted, and text the tokener cannot
     * read gives null marked as rejected.
     */
    public static final ValueResult parseJson(Object value) {
        if (!(value instanceof String)) {
            return new ValueResult(value, true);
        }
        String text = StringsKt.trim((String) value).toString();
        if (text.length() == 0) return new ValueResult(null, true);
        try {
            return new ValueResult(new JSONTokener(text).nextValue(), true);
        } catch (JSONException e) {
            return new ValueResult(null, false);
        }
    }
}
