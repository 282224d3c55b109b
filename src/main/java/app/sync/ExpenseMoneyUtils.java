/*
 * Works with amounts as BigInteger cents throughout. validateAmount turns loose input into cents
 * with range checks, parseCents reads the strict stored form with exactly two decimals,
 * formatCents writes that same form back, and splitAmounts works out VAT and total from a net
 * amount and a rate in basis points. The aliases near the end forward unchanged to these methods,
 * and regionMatches compares a byte signature at an offset.
 */
package app.sync;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Amounts in cents: parsing, validation, formatting and VAT, with related patterns. */
public abstract class ExpenseMoneyUtils {
    /** Receipt file extensions and their MIME types. */
    public static final Map IMAGE_TYPES = MapsKt.mapOf(new Pair(".jpg", "image/jpeg"), new Pair(".jpeg", "image/jpeg"), new Pair(".png", "image/png"), new Pair(".webp", "image/webp"), new Pair(".gif", "image/gif"), new Pair(".bmp", "image/bmp"), new Pair(".pdf", "application/pdf"));
    /**
     * The three accepted payment method codes, in a fixed order.
     */
    public static final List PAYMENT_METHODS = CollectionsKt.listOf(new String[]{"cash", "bank_transfer", "card"});
    /**
     * Loose input: digits with an optional fractional part. There is no sign, so "-5" does not
     * match, and "5." and ".5" fail too.
     */
    public static final Regex NUMBER_PATTERN = new Regex("^(\\d+)(?:\\.(\\d+))?$");
    /**
     * Stored form: an optional minus and exactly two decimals, as formatCents produces.
     */
    public static final Regex AMOUNT_PATTERN = new Regex("^(-?)(\\d+)\\.(\\d{2})$");
    /**
     * Checks only the layout of four, two and two digits, not whether the month or day exists.
     */
    public static final Regex DATE_PATTERN = new Regex("^\\d{4}-\\d{2}-\\d{2}$");
    /**
     * Needs at least one Base64 character and allows up to two trailing '=' signs; it does not
     * check that the length is a multiple of four.
     */
    public static final Regex BASE64_PATTERN = new Regex("^[A-Za-z0-9+/]+={0,2}$");
    /** Amount limits and factors; amounts are in cents. */
    public static final BigInteger MAX_AMOUNT = new BigInteger("999999999999");
    public static final BigInteger MAX_SMALL_AMOUNT = new BigInteger("99999");
    public static final BigInteger CENTS_PER_UNIT = new BigInteger("100");
    /**
     * Basis points per whole: a rate of 1500 means 15%.
     */
    public static final BigInteger TEN_THOUSAND = new BigInteger("10000");
    public static final BigInteger TWO = new BigInteger("2");

    /** The VAT on a net amount at a rate in basis points, rounded to the nearest cent, and the resulting total; an error when the total is too large. */
    public static Triple splitAmounts(BigInteger net, BigInteger rate) throws JSONException {
        // Rounds half up in integers: (2·net·rate + 10000) / 20000 equals net·rate/10000 + ½,
        // truncated. For net 333 and rate 1500 this is 1009000 / 20000 = 50, where the exact VAT
        // is 49.95.
        BigInteger numerator = TWO.multiply(net).multiply(rate).add(TEN_THOUSAND);
        BigInteger vat = numerator.divide(TWO.multiply(TEN_THOUSAND));
        BigInteger total = net.add(vat);
        // MAX_AMOUNT is in cents. When the total passes it, the first two elements are empty
        // strings and the third holds the error, so callers must check the third element before
        // using the amounts.
        if (total.compareTo(MAX_AMOUNT) > 0) {
            return new Triple("", "", ValidationUtils.fieldError(ApiResponses.text("Expense total", "إجمالي المصروف")));
        }
        String vatText = formatCents(vat);
        String totalText = formatCents(total);
        return new Triple(vatText, totalText, (JSONObject) null);
    }

    /** Parses an amount with exactly two decimals into cents; anything else gives zero. */
    public static BigInteger parseCents(String input) {
        MatchResult match = AMOUNT_PATTERN.matchEntire(input);
        if (match == null) {
            return BigInteger.ZERO;
        }
        // "-12.34" gives 12·100 + 34 = 1234, which the next line negates to -1234. "12.3" does not
        // match and gives zero.
        BigInteger cents = new BigInteger(match.getGroupValues().get(2)).multiply(CENTS_PER_UNIT).add(new BigInteger(match.getGroupValues().get(3)));
        return Intrinsics.areEqual(match.getGroupValues().get(1), "-") ? cents.negate() : cents;
    }

    /** Checks that a value is a number between min and max (both in cents) and converts it to cents; past two decimals it rounds half up. Empty values are valid without an amount. */
    public static AmountResult validateAmount(Object value, BigInteger min, BigInteger max) {
        if (value == null || value.equals(JSONObject.NULL)) {
            return new AmountResult(true, null, false);
        }
        // The value goes through toString first, so JSON numbers and strings are both accepted:
        // the Integer 5 becomes "5".
        String trimmed = StringsKt.trim(value.toString()).toString();
        if (trimmed.length() == 0) {
            return new AmountResult(true, null, false);
        }
        MatchResult match = NUMBER_PATTERN.matchEntire(trimmed);
        if (match == null) {
            return new AmountResult(false, null, false);
        }
        // Kotlin fills an unmatched group with an empty string, so "7" gives fraction "" and
        // digits "7".
        String fraction = match.getGroupValues().get(2);
        String digits = match.getGroupValues().get(1) + fraction;
        BigInteger scaled = new BigInteger(digits).multiply(CENTS_PER_UNIT);
        BigInteger scale = BigInteger.TEN.pow(fraction.length());
        // The range is checked on the exact value, before rounding, by scaling both sides by 10^k.
        // For "12.345" the scaled value is 1234500, compared with min·1000 and max·1000.
        if (scaled.compareTo(min.multiply(scale)) < 0 || scaled.compareTo(max.multiply(scale)) > 0) {
            return new AmountResult(false, null, false);
        }
        BigInteger whole = new BigInteger(match.getGroupValues().get(1)).multiply(CENTS_PER_UNIT);
        // The first two fraction digits, padded with zeros: "" becomes "00" and "5" becomes "50",
        // so "7" gives 700 cents.
        String firstTwo = fraction.concat("00").substring(0, 2);
        BigInteger cents = whole.add(new BigInteger(firstTwo));
        // 53 is the character '5'. A third decimal of 5 or more rounds up, so "12.345" gives 1234
        // + 1 = 1235 cents. Digits after the third are ignored.
        if (fraction.length() > 2 && Intrinsics.compare(fraction.charAt(2), 53) >= 0) {
            cents = cents.add(BigInteger.ONE);
        }
        return new AmountResult(true, cents, false);
    }

    public static String formatCents(BigInteger cents) {
        // The sign is handled apart from the magnitude, so -5 cents formats as "-0.05" and not
        // "0.-5".
        boolean negative = cents.signum() < 0;
        BigInteger magnitude = cents.abs();
        BigInteger whole = magnitude.divide(CENTS_PER_UNIT);
        String fraction = StringsKt.padStart(magnitude.mod(CENTS_PER_UNIT).toString(), 2, '0');
        return (negative ? "-" : "") + whole + "." + fraction;
    }

    /** Whether other occurs in bytes at the given offset. */
    public static boolean regionMatches(byte[] bytes, byte[] other, int offset) {
        // Returns false before the loop when other would run past the end of bytes, so the
        // indexing cannot go out of range. An empty other matches at any offset up to
        // bytes.length.
        if (bytes.length < other.length + offset) {
            return false;
        }
        int i = 0;
        for (int length = other.length; i < length; i += 1) {
            if (bytes[offset + i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like the other methods below, this forwards unchanged to the implementation above.
     */
    public static Triple checkTotals(BigInteger net, BigInteger rate) throws JSONException {
        return splitAmounts(net, rate);
    }

    public static Triple calculateTax(BigInteger net, BigInteger rate) throws JSONException {
        return splitAmounts(net, rate);
    }

    public static BigInteger parseAmount(String input) {
        return parseCents(input);
    }

    public static BigInteger parseStoredAmount(String input) {
        return parseCents(input);
    }

    public static AmountResult parseAmount(Object value, BigInteger min, BigInteger max) {
        return validateAmount(value, min, max);
    }

    public static String formatAmount(BigInteger cents) {
        return formatCents(cents);
    }

    public static boolean hasSignature(byte[] bytes, byte[] other, int offset) {
        return regionMatches(bytes, other, offset);
    }
}
