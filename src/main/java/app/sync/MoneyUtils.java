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

/**
 * Money amounts are BigInteger counts of cents throughout, so sums and products never lose
 * precision.
 */
public abstract class MoneyUtils {

    /**
     * Upper limit in cents for any line or purchase total; going over it makes allocateDiscount
     * return an error.
     */
    public static final BigInteger maxTotal = new BigInteger("999999999999");
    public static final BigInteger maxQuantity = new BigInteger("99999");
    public static final BigInteger maxPercentBase = new BigInteger("10000");
    /**
     * Divisor for rates given in hundredths of a percent: 10000 stands for 100%.
     */
    public static final BigInteger basisPoints = new BigInteger("10000");
    public static final BigInteger centsPerUnit = new BigInteger("100");
    public static final BigInteger two = new BigInteger("2");

    public static final List transactionTypes = CollectionsKt.listOf(new String[]{"payment", "refund"});
    public static final List paymentMethods = CollectionsKt.listOf(new String[]{"cash", "bank_transfer", "card"});
    public static final Regex decimalPattern = new Regex("^(\\d+)(?:\\.(\\d+))?$");
    public static final Regex moneyPattern = new Regex("^(-?)(\\d+)\\.(\\d{2})$");
    public static final Regex integerPattern = new Regex("^-?\\d+$");
    public static final Regex datePattern = new Regex("^\\d{4}-\\d{2}-\\d{2}$");
    // The same values under the names the purchase code reads.
    public static final BigInteger MAX_AMOUNT = maxTotal;
    public static final List paymentKinds = transactionTypes;

    /**
     * Reads a signed amount with exactly two decimals, e.g. "-12.34" -> -1234. Any other shape
     * yields zero rather than an error.
     */
    public static final BigInteger parseCents(String str) {
        MatchResult match = moneyPattern.matchEntire(str);
        if (match == null) {
            BigInteger bigIntegerZero = BigInteger.ZERO;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerZero, "ZERO");
            return bigIntegerZero;
        }
        BigInteger bigIntegerAdd = new BigInteger((String) match.getGroupValues().get(2)).multiply(centsPerUnit).add(new BigInteger((String) match.getGroupValues().get(3)));
        if (kotlin.jvm.internal.Intrinsics.areEqual(match.getGroupValues().get(1), "-")) {
            BigInteger bigIntegerNegate = bigIntegerAdd.negate();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerNegate, "negate(...)");
            return bigIntegerNegate;
        }
        kotlin.jvm.internal.Intrinsics.checkNotNull(bigIntegerAdd);
        return bigIntegerAdd;
    }

    /**
     * Splits the absolute value so that the quotient and remainder are both non-negative, then
     * prefixes the sign once. For -1234, "-" + 12 + "." + the padded "34".
     */
    public static final String formatCents(BigInteger bigInteger) {
        boolean z = bigInteger.signum() < 0;
        BigInteger bigIntegerAbs = bigInteger.abs();
        String str = z ? "-" : "";
        BigInteger bigIntegerDivide;
        bigIntegerDivide = bigIntegerAbs.divide(centsPerUnit);
        String fraction = bigIntegerAbs.mod(centsPerUnit).toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(fraction, "toString(...)");
        String paddedFraction = StringsKt.padStart(fraction, 2, '0');
        return str + bigIntegerDivide + "." + paddedFraction;
    }

    public static final JSONObject purchaseNotFound() {
        return ApiResponses.bilingualMessage("Purchase not found.", "المشتريات غير موجودة.");
    }

    public static final JSONObject notFoundError() {
        return purchaseNotFound();
    }

    /**
     * Spreads a "fixed" discount (cents, capped at the line sum) or a rate in hundredths of a
     * percent over the lines in proportion to their totals. It then computes each line's tax on
     * the discounted amount. On an overflow it returns all zeros plus an error.
     */
    public static final DiscountAllocation allocateDiscount(List list, String str, BigInteger bigInteger) throws JSONException {
        BigInteger bigInteger2 = BigInteger.ZERO;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            bigInteger2 = bigInteger2.add(((TaxLine) it.next()).total);
        }
        // Example rate: a sum of 10000 with 1250 gives 10000*1250/10000 = 1250 cents.
        BigInteger bigIntegerMin = str.equals("fixed") ? bigInteger.min(bigInteger2) : divideRoundUp(bigInteger2.multiply(bigInteger), basisPoints);
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        BigInteger bigInteger3 = BigInteger.ZERO;
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            TaxLine taxLine = (TaxLine) it2.next();
            // With a zero sum every share is zero, which avoids dividing by zero.
            if (bigInteger2.signum() == 0) {
                BigInteger bigInteger4 = BigInteger.ZERO;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigInteger4, "ZERO");
                arrayList.add(bigInteger4);
                arrayList2.add(bigInteger4);
            } else {
                // Floor share = discount*total/sum. The remainder is kept so the lost cents can be
                // handed out afterwards.
                BigInteger bigIntegerMultiply = bigIntegerMin.multiply(taxLine.total);
                BigInteger bigIntegerDivide = bigIntegerMultiply.divide(bigInteger2);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerDivide, "divide(...)");
                arrayList.add(bigIntegerDivide);
                BigInteger bigIntegerMod = bigIntegerMultiply.mod(bigInteger2);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerMod, "mod(...)");
                arrayList2.add(bigIntegerMod);
                bigInteger3 = bigInteger3.add(bigIntegerMultiply.divide(bigInteger2));
            }
        }
        // Hand out the cents lost to rounding one at a time, ordered by the lines' remainders.
        List collectionSortedWith = CollectionsKt.sortedWith(new IntRange(0, list.size() - 1), new IndexComparator(1, new IndexComparator(0, arrayList2)));
        // The leftover is below the line count because each floor loses less than one cent, so it
        // fits in a long. Example: 100 over three equal lines gives 33 each with 1 cent left.
        long jLongValue = bigIntegerMin.subtract(bigInteger3).longValue();
        for (Number number : (List<Number>) collectionSortedWith) {
            if (jLongValue <= 0) {
                break;
            }
            int iIntValue = number.intValue();
            BigInteger bigIntegerAdd = ((BigInteger) arrayList.get(iIntValue)).add(BigInteger.ONE);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerAdd, "add(...)");
            arrayList.set(iIntValue, bigIntegerAdd);
            jLongValue--;
        }
        BigInteger bigInteger5 = BigInteger.ZERO;
        BigInteger bigInteger6 = bigInteger5;
        BigInteger bigInteger7 = bigInteger6;
        int i = 0;
        // Here subtotal receives the line's discount share.
        for (TaxLine taxLine2 : (List<TaxLine>) list) {
            BigInteger bigInteger8 = (BigInteger) arrayList.get(i);
            taxLine2.getClass();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bigInteger8, "<set-?>");
            taxLine2.subtotal = bigInteger8;
            // Example: total 10000, share 1000, taxHundredths 1500 -> tax 9000*1500/10000 = 1350,
            // grandTotal 10350.
            BigInteger bigIntegerDivide2 = taxLine2.total.subtract(taxLine2.subtotal).multiply(taxLine2.taxHundredths);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerDivide2, "multiply(...)");
            BigInteger bigIntegerDivideRoundUp = divideRoundUp(bigIntegerDivide2, basisPoints);
            taxLine2.tax = bigIntegerDivideRoundUp;
            BigInteger bigIntegerAdd2 = taxLine2.total.subtract(taxLine2.subtotal).add(bigIntegerDivideRoundUp);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerAdd2, "add(...)");
            taxLine2.grandTotal = bigIntegerAdd2;
            if (bigIntegerAdd2.compareTo(maxTotal) > 0) {
                BigInteger bigInteger9 = BigInteger.ZERO;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigInteger9, "ZERO");
                return new DiscountAllocation(bigInteger9, bigInteger9, bigInteger9, bigInteger9, ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Total of ".concat(taxLine2.code), "إجمالي ".concat(taxLine2.code))));
            }
            bigInteger6 = bigInteger6.add(taxLine2.subtotal);
            bigInteger7 = bigInteger7.add(taxLine2.tax);
            i++;
        }
        // The purchase can exceed the cap even when every line is within it, so the total is
        // checked again.
        BigInteger bigIntegerAdd3 = bigInteger2.subtract(bigInteger6).add(bigInteger7);
        if (bigIntegerAdd3.compareTo(maxTotal) > 0) {
            BigInteger bigInteger10 = BigInteger.ZERO;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigInteger10, "ZERO");
            return new DiscountAllocation(bigInteger10, bigInteger10, bigInteger10, bigInteger10, ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Purchase total", "إجمالي المشتريات")));
        }
        return new DiscountAllocation(bigInteger2, bigInteger6, bigInteger7, bigIntegerAdd3, null);
    }

    /**
     * Absent, JSON null or blank input is valid with a null amount. Bounds are in cents and are
     * compared against the exact unrounded value.
     */
    public static final AmountResult parseAmountInRange(Object obj, BigInteger bigInteger, BigInteger bigInteger2) {
        if (obj == null || obj.equals(JSONObject.NULL)) {
            return new AmountResult(true, null, false);
        }
        String strTrim = StringsKt.trim(obj.toString()).toString();
        if (strTrim.length() == 0) {
            return new AmountResult(true, null, false);
        }
        MatchResult match = decimalPattern.matchEntire(strTrim);
        if (match == null) {
            return new AmountResult(false, null, false);
        }
        String str = (String) match.getGroupValues().get(2);
        String strConcat = match.getGroupValues().get(1) + str;
        BigInteger bigInteger3 = centsPerUnit;
        BigInteger bigIntegerMultiply = new BigInteger(strConcat).multiply(bigInteger3);
        BigInteger bigIntegerPow = BigInteger.TEN.pow(str.length());
        // Both sides are scaled by 10^digits so no rounding happens: "12.345" compares 1234500
        // with bound*1000.
        if (bigIntegerMultiply.compareTo(bigInteger.multiply(bigIntegerPow)) < 0 || bigIntegerMultiply.compareTo(bigInteger2.multiply(bigIntegerPow)) > 0) {
            return new AmountResult(false, null, false);
        }
        // Only two fraction digits are kept, padded with zeros: "12.3" -> 1230.
        String cents = str.concat("00").substring(0, 2);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cents, "substring(...)");
        BigInteger bigIntegerAdd = new BigInteger((String) match.getGroupValues().get(1)).multiply(bigInteger3).add(new BigInteger(cents));
        // Round half up on the third decimal digit (53 is '5').
        if (str.length() > 2) {
            // Only the third digit counts: "12.345" -> 1235, "0.0049" -> 0.
            bigIntegerAdd = kotlin.jvm.internal.Intrinsics.compare((int) str.charAt(2), 53) >= 0 ? bigIntegerAdd.add(BigInteger.ONE) : bigIntegerAdd;
        }
        return new AmountResult(true, bigIntegerAdd, false);
    }

    /**
     * Absent or blank input is valid with a null value. Otherwise the value must be an integer
     * from j up to Integer.MAX_VALUE.
     */
    public static final ParsedLong parseLongMin(long j, Object obj) {
        Long value;
        if (obj == null || obj.equals(JSONObject.NULL)) {
            return new ParsedLong(true, null);
        }
        String strTrim = StringsKt.trim(obj.toString()).toString();
        if (strTrim.length() == 0) {
            return new ParsedLong(true, null);
        }
        if (!integerPattern.matches(strTrim)) {
            return new ParsedLong(false, null);
        }
        Long lTakeIf = StringsKt.toLongOrNull(strTrim);
        if (lTakeIf != null && (value = lTakeIf) != null && value >= j && value.longValue() <= 2147483647L) {
            return new ParsedLong(true, lTakeIf);
        }
        return new ParsedLong(false, null);
    }

    /**
     * The shape check alone would accept a day past the month's end. Parsing rejects that, and the
     * string comparison requires the canonical form.
     */
    public static final boolean isValidDate(String str) {
        if (datePattern.matches(str)) {
            try {
                return kotlin.jvm.internal.Intrinsics.areEqual(LocalDate.parse(str).toString(), str);
            } catch (DateTimeParseException e) {
                // not a real calendar date
            }
        }
        return false;
    }

    // Divides, rounding half up.
    public static final BigInteger divideRoundUp(BigInteger bigInteger, BigInteger bigInteger2) {
        // (2a + b) / 2b. Examples: 7/2 -> 16/4 = 4, 5/4 -> 14/8 = 1. The divisor must be non-zero.
        BigInteger bigIntegerDivide = two.multiply(bigInteger).add(bigInteger2).divide(two.multiply(bigInteger2));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bigIntegerDivide, "divide(...)");
        return bigIntegerDivide;
    }
}
