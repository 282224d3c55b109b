/*
 * Converts between money text and integer cents, checks numeric, integer and date input, and
 * spreads a discount across taxed lines. The range parsers return a validity flag with an optional
 * value instead of throwing, and they treat absent or blank input as valid and empty.
 * allocateDiscount splits the discount in proportion to the line totals and works out each line's
 * tax with divideRoundUp. It checks every line total and the grand total against maxTotal.
 */
package app.sync;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MoneyUtils {

    /**
     * Inclusive upper limit for each line grand total and for the overall grand total in
     * allocateDiscount.
     */
    public static final BigInteger maxTotal = new BigInteger("999999999999");
    public static final BigInteger maxQuantity = new BigInteger("99999");
    public static final BigInteger maxPercentBase = new BigInteger("10000");
    /**
     * Percent values and tax rates are divided by this, so a value of 1500 takes 15% of its base.
     */
    public static final BigInteger basisPoints = new BigInteger("10000");
    public static final BigInteger centsPerUnit = new BigInteger("100");
    public static final BigInteger two = new BigInteger("2");

    public static final List transactionTypes = CollectionsKt.listOf(new String[]{"payment", "refund"});
    public static final List paymentMethods = CollectionsKt.listOf(new String[]{"cash", "bank_transfer", "card"});
    /**
     * Unsigned digits with an optional fraction of any length. Without a dot, group 2 is the empty
     * string.
     */
    public static final Regex decimalPattern = new Regex("^(\\d+)(?:\\.(\\d+))?$");
    /**
     * Exactly two decimals with an optional leading minus. Group 1 is the sign, group 2 the units
     * and group 3 the cents.
     */
    public static final Regex moneyPattern = new Regex("^(-?)(\\d+)\\.(\\d{2})$");
    public static final Regex integerPattern = new Regex("^-?\\d+$");
    public static final Regex datePattern = new Regex("^\\d{4}-\\d{2}-\\d{2}$");

    /**
     * Turns "-12.05" into -1205. Text that does not match moneyPattern, such as "12.5" or "12",
     * returns zero, the same result as "0.00".
     */
    public static final BigInteger parseCents(String text) {
        MatchResult match = moneyPattern.matchEntire(text);
        if (match == null) {
            BigInteger zero = BigInteger.ZERO;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(zero, "ZERO");
            return zero;
        }
        BigInteger cents = new BigInteger(match.getGroupValues().get(2)).multiply(centsPerUnit).add(new BigInteger(match.getGroupValues().get(3)));
        if (kotlin.jvm.internal.Intrinsics.areEqual(match.getGroupValues().get(1), "-")) {
            BigInteger negated = cents.negate();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(negated, "negate(...)");
            return negated;
        }
        kotlin.jvm.internal.Intrinsics.checkNotNull(cents);
        return cents;
    }

    /**
     * Reverses parseCents, so -1205 gives "-12.05". It works on the absolute value so that -5
     * prints as "-0.05", with the sign only in front.
     */
    public static final String formatCents(BigInteger cents) {
        boolean negative = cents.signum() < 0;
        BigInteger absolute = cents.abs();
        String sign = negative ? "-" : "";
        BigInteger units;
        units = absolute.divide(centsPerUnit);
        String fraction = absolute.mod(centsPerUnit).toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fraction, "toString(...)");
        String paddedFraction = StringsKt.padStart(fraction, 2, '0');
        return sign + units + "." + paddedFraction;
    }

    public static final JSONObject purchaseNotFound() {
        return ApiResponses.bilingualMessage("Purchase not found.", "المشتريات غير موجودة.");
    }

    public static final JSONObject notFoundError() {
        return purchaseNotFound();
    }

    /**
     * Fills in the fields of each TaxLine: subtotal gets the line's discount share, tax gets the
     * tax on the rest, and grandTotal gets the rest plus tax. Kind "fixed" uses value as an amount
     * capped at the line sum, and any other kind reads value as hundredths of a percent. On an
     * over-limit total it returns zeros with an error, and lines handled before that point keep
     * their new fields.
     */
    public static final DiscountAllocation allocateDiscount(List lines, String kind, BigInteger value) throws JSONException {
        BigInteger lineSum = BigInteger.ZERO;
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            lineSum = lineSum.add(((TaxLine) it.next()).total);
        }
        // For example, a line sum of 10000 with percent value 1500 gives divideRoundUp(15000000,
        // 10000) = 1500, while a fixed value of 12000 is capped to 10000.
        BigInteger discount = kind.equals("fixed") ? value.min(lineSum) : divideRoundUp(lineSum.multiply(value), basisPoints);
        ArrayList shares = new ArrayList();
        ArrayList remainders = new ArrayList();
        BigInteger allocated = BigInteger.ZERO;
        Iterator it2 = lines.iterator();
        while (it2.hasNext()) {
            TaxLine taxLine = (TaxLine) it2.next();
            // A zero line sum would make the division below throw, so every line then gets a zero
            // share.
            if (lineSum.signum() == 0) {
                BigInteger noShare = BigInteger.ZERO;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(noShare, "ZERO");
                shares.add(noShare);
                remainders.add(noShare);
            } else {
                // Each share is the floor of discount × line total / line sum. A discount of 100
                // over three lines of total 1 gives shares of 33 and 99 allocated.
                BigInteger weighted = discount.multiply(taxLine.total);
                BigInteger floorShare = weighted.divide(lineSum);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(floorShare, "divide(...)");
                shares.add(floorShare);
                BigInteger remainder = weighted.mod(lineSum);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(remainder, "mod(...)");
                remainders.add(remainder);
                allocated = allocated.add(weighted.divide(lineSum));
            }
        }
        // Hand out the cents lost to rounding one at a time, ordered by the lines' remainders.
        List byRemainder = CollectionsKt.sortedWith(new IntRange(0, lines.size() - 1), new IndexComparator(1, new IndexComparator(0, remainders)));
        // Each floor drops less than one cent, so the leftover is smaller than the line count and
        // each line gains at most one cent. In the example above, one line goes from 33 to 34.
        long leftover = discount.subtract(allocated).longValue();
        for (Number number : (List<Number>) byRemainder) {
            if (leftover <= 0) {
                break;
            }
            int index = number.intValue();
            BigInteger raised = ((BigInteger) shares.get(index)).add(BigInteger.ONE);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(raised, "add(...)");
            shares.set(index, raised);
            leftover--;
        }
        BigInteger zero = BigInteger.ZERO;
        BigInteger discountSum = zero;
        BigInteger taxSum = discountSum;
        int i = 0;
        for (TaxLine taxLine : (List<TaxLine>) lines) {
            BigInteger share = (BigInteger) shares.get(i);
            taxLine.getClass();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(share, "<set-?>");
            // Because subtotal holds the discount share, total minus subtotal is the taxable part.
            // With total 1000, share 100 and rate 1500, the tax is 135 and the line grand total is
            // 1035.
            taxLine.subtotal = share;
            BigInteger taxableTimesRate = taxLine.total.subtract(taxLine.subtotal).multiply(taxLine.taxHundredths);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(taxableTimesRate, "multiply(...)");
            BigInteger lineTax = divideRoundUp(taxableTimesRate, basisPoints);
            taxLine.tax = lineTax;
            BigInteger lineTotal = taxLine.total.subtract(taxLine.subtotal).add(lineTax);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lineTotal, "add(...)");
            taxLine.grandTotal = lineTotal;
            if (lineTotal.compareTo(maxTotal) > 0) {
                BigInteger none = BigInteger.ZERO;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(none, "ZERO");
                return new DiscountAllocation(none, none, none, none, ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Total of ".concat(taxLine.code), "إجمالي ".concat(taxLine.code))));
            }
            discountSum = discountSum.add(taxLine.subtotal);
            taxSum = taxSum.add(taxLine.tax);
            i++;
        }
        // Equals the sum of the line grand totals. When the line sum is nonzero, discountSum
        // equals the computed discount.
        BigInteger grandTotal = lineSum.subtract(discountSum).add(taxSum);
        if (grandTotal.compareTo(maxTotal) > 0) {
            BigInteger none = BigInteger.ZERO;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(none, "ZERO");
            return new DiscountAllocation(none, none, none, none, ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Purchase total", "إجمالي المشتريات")));
        }
        return new DiscountAllocation(lineSum, discountSum, taxSum, grandTotal, null);
    }

    /**
     * Parses an unsigned decimal into cents. min and max are in cents and are checked against the
     * exact value before rounding, so with min 1 the text "0.005" is rejected. Null,
     * JSONObject.NULL and blank text are valid with a null amount, while ".5" or "5." are invalid.
     */
    public static final AmountResult parseAmountInRange(Object value, BigInteger min, BigInteger max) {
        if (value == null || value.equals(JSONObject.NULL)) {
            return new AmountResult(true, null, false);
        }
        String trimmed = StringsKt.trim(value.toString()).toString();
        if (trimmed.length() == 0) {
            return new AmountResult(true, null, false);
        }
        MatchResult match = decimalPattern.matchEntire(trimmed);
        if (match == null) {
            return new AmountResult(false, null, false);
        }
        String fraction = match.getGroupValues().get(2);
        String allDigits = match.getGroupValues().get(1) + fraction;
        BigInteger scaled = new BigInteger(allDigits).multiply(centsPerUnit);
        BigInteger scale = BigInteger.TEN.pow(fraction.length());
        if (scaled.compareTo(min.multiply(scale)) < 0 || scaled.compareTo(max.multiply(scale)) > 0) {
            return new AmountResult(false, null, false);
        }
        // Keeps the first two fraction digits, padding short ones: "12.5" gives 1250, "12" gives
        // 1200, and "12.345" gives 1234 before rounding.
        String cents = fraction.concat("00").substring(0, 2);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cents, "substring(...)");
        BigInteger amount = new BigInteger(match.getGroupValues().get(1)).multiply(centsPerUnit).add(new BigInteger(cents));
        // Round half up on the third decimal digit (53 is '5').
        if (fraction.length() > 2) {
            // Only the third digit decides, so "12.345" becomes 1235 and "12.3449" stays 1234.
            // Since min and max are whole cents, rounding cannot leave the checked range.
            amount = kotlin.jvm.internal.Intrinsics.compare((int) fraction.charAt(2), 53) >= 0 ? amount.add(BigInteger.ONE) : amount;
        }
        return new AmountResult(true, amount, false);
    }

    /**
     * Absent or blank input is valid with a null value. Otherwise the value must be an integer
     * from min up to Integer.MAX_VALUE.
     */
    public static final ParsedLong parseLongMin(long min, Object input) {
        Long value;
        if (input == null || input.equals(JSONObject.NULL)) {
            return new ParsedLong(true, null);
        }
        String trimmed = StringsKt.trim(input.toString()).toString();
        if (trimmed.length() == 0) {
            return new ParsedLong(true, null);
        }
        if (!integerPattern.matches(trimmed)) {
            return new ParsedLong(false, null);
        }
        Long parsed = StringsKt.toLongOrNull(trimmed);
        if (parsed != null && (value = parsed) != null && value >= min && value.longValue() <= Integer.MAX_VALUE) {
            return new ParsedLong(true, parsed);
        }
        return new ParsedLong(false, null);
    }

    /**
     * The regex rejects other layouts first. LocalDate.parse throws for impossible days, and
     * comparing toString requires the text to equal LocalDate's own printed form.
     */
    public static final boolean isValidDate(String text) {
        if (datePattern.matches(text)) {
            try {
                return kotlin.jvm.internal.Intrinsics.areEqual(LocalDate.parse(text).toString(), text);
            } catch (DateTimeParseException e) {
                // not a real calendar date
            }
        }
        return false;
    }

    // Divides, rounding half up.
    public static final BigInteger divideRoundUp(BigInteger dividend, BigInteger divisor) {
        // Computes (2a + b) / 2b, which is a / b + 1/2 truncated, for a non-negative dividend and
        // positive divisor. For example, 7 / 2 gives 16 / 4 = 4 and 5 / 4 gives 14 / 8 = 1.
        BigInteger quotient = two.multiply(dividend).add(divisor).divide(two.multiply(divisor));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(quotient, "divide(...)");
        return quotient;
    }
}
