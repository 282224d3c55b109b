/*
 * Validation helpers for incoming values: fixed lookup tables and regular expressions, normalizers
 * for raw JSON values, and builders of bilingual English and Arabic error messages. Most
 * normalizers treat null and JSONObject.NULL as absent and return a cleaned string, a default or
 * null for rejection. Error builders read a field label from a JSONObject with en and ar keys and
 * pass both texts to ApiResponses.bilingualMessage. The short-named methods after maxLengthError
 * only forward to the earlier helpers.
 */
package app.sync;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import app.sync.QueryBuilder;
import kotlin.Triple;
import kotlin.Pair;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class ValidationUtils {
   /**
    * Maps each exemption reason code to one of three single letters: E, Z or O.
    */
   public static final Object vatExemptions;
   public static final List imageExtensions;
   /**
    * Maps a singular entity name to its plural, for seven names.
    */
   public static final Object pluralNames;
   public static final List entityTypes;
   public static final List idTypes;
   public static final Regex emailPattern;
   public static final Regex phonePattern;
   public static final List addressFields;
   public static final Regex uuidPattern;
   public static final Regex decimalPattern;
   public static final Regex integerPattern;
   public static final Regex base64Pattern;

   static {
      vatExemptions = MapsKt.mapOf(
         new Pair[]{
            new Pair("VATEX-SA-29", "E"),
            new Pair("VATEX-SA-29-7", "E"),
            new Pair("VATEX-SA-30", "E"),
            new Pair("VATEX-SA-32", "Z"),
            new Pair("VATEX-SA-33", "Z"),
            new Pair("VATEX-SA-34-1", "Z"),
            new Pair("VATEX-SA-34-2", "Z"),
            new Pair("VATEX-SA-34-3", "Z"),
            new Pair("VATEX-SA-34-4", "Z"),
            new Pair("VATEX-SA-34-5", "Z"),
            new Pair("VATEX-SA-35", "Z"),
            new Pair("VATEX-SA-36", "Z"),
            new Pair("VATEX-SA-EDU", "Z"),
            new Pair("VATEX-SA-HEA", "Z"),
            new Pair("VATEX-SA-MLTRY", "Z"),
            new Pair("VATEX-SA-OOS", "O")
         }
      );
      imageExtensions = CollectionsKt.listOf(new String[]{".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp", ".heic", ".heif"});
      pluralNames = MapsKt.mapOf(
         new Pair[]{
            new Pair("category", "categories"),
            new Pair("unit", "units"),
            new Pair("modifier", "modifiers"),
            new Pair("option", "options"),
            new Pair("item", "items"),
            new Pair("nationality", "nationalities"),
            new Pair("customer", "customers")
         }
      );
      entityTypes = CollectionsKt.listOf(new String[]{"individual", "company"});
      idTypes = CollectionsKt.listOf(new String[]{"national_id", "iqama_id"});
      emailPattern = new Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
      // Allows only digits, +, spaces, hyphens and parentheses. The * also lets the empty string
      // match.
      phonePattern = new Regex("^[+0-9 \\-()]*$");
      // maximum length, bilingual label and key of each field
      Triple[] fieldDefs = new Triple[]{
         new Triple(20, new Pair("National ID", "رقم الهوية الوطنية"), "national_id"),
         new Triple(20, new Pair("Iqama ID", "رقم الإقامة"), "iqama_id"),
         new Triple(20, new Pair("Passport ID", "رقم جواز السفر"), "passport_id"),
         new Triple(20, new Pair("Commercial registration number", "السجل التجاري"), "commercial_registration_number"),
         new Triple(20, new Pair("Tax registration number", "الرقم الضريبي"), "tax_registration_number"),
         new Triple(100, new Pair("Region", "المنطقة"), "region"),
         new Triple(100, new Pair("City", "المدينة"), "city"),
         new Triple(100, new Pair("District", "الحي"), "district"),
         new Triple(10, new Pair("Postal code", "الرمز البريدي"), "postal_code"),
         new Triple(255, new Pair("Street name", "اسم الشارع"), "street_name"),
         new Triple(255, new Pair("Additional street name", "اسم الشارع الإضافي"), "additional_street_name"),
         new Triple(10, new Pair("Building number", "رقم المبنى"), "building_number"),
         new Triple(10, new Pair("Secondary number", "الرقم الإضافي"), "secondary_number"),
         new Triple(20, new Pair("Short address", "العنوان المختصر"), "short_address")
      };
      // The array order is kept, so callers that iterate addressFields see national_id first and
      // short_address last.
      addressFields = CollectionsKt.listOf(fieldDefs);
      // Requires the 8-4-4-4-12 grouping of hex digits in either case; version bits are not
      // checked.
      uuidPattern = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
      // Group 1 is the whole part and group 2 the optional fraction. Signs, exponents and a
      // leading or trailing bare dot are rejected.
      decimalPattern = new Regex("^(\\d+)(?:\\.(\\d+))?$");
      // Unlike decimalPattern, this pattern allows a leading minus.
      integerPattern = new Regex("^-?\\d+$");
      base64Pattern = new Regex("^[A-Za-z0-9+/]+={0,2}$");
   }


   /**
    * Converts a non-negative decimal to a two-decimal string using exact BigInteger hundredths. It
    * returns null when the text is not a plain decimal or is above maxAmount. Example: "12.345"
    * with max 100 gives 1200 + 34 = 1234; the third digit 5 rounds this to 1235, so the result is
    * "12.35".
    */
   public static final String formatAmount(Object value, double maxAmount) {
      // Non-strings are read through toString, so the number 3.5 is handled like the text "3.5".
      // null and JSONObject.NULL become empty text, which fails the pattern.
      String text = value != null && !value.equals(JSONObject.NULL) ? StringsKt.trim(value.toString()).toString() : "";
      MatchResult match = decimalPattern.matchEntire(text);
      if (match != null) {
         String fraction = match.getGroupValues().get(2);
         BigInteger hundred = BigInteger.valueOf(100L);
         String whole = match.getGroupValues().get(1);
         BigInteger wholeHundredths = new BigInteger(whole).multiply(hundred);
         // Kotlin gives an unmatched group as empty text, so "7" yields "00". Padding also turns
         // the fraction "5" into "500", which gives 50 hundredths. Digits after the third are
         // ignored, so 0.0049 gives 0.00.
         String cents = (fraction + "00").substring(0, 2);
         Intrinsics.checkNotNullExpressionValue(cents, "substring(...)");
         BigInteger hundredths = wholeHundredths.add(new BigInteger(cents));
         // round half up on the third decimal digit (53 is '5')
         if (fraction.length() > 2 && Intrinsics.compare(fraction.charAt(2), 53) >= 0) {
            hundredths = hundredths.add(BigInteger.ONE);
         }

         // The limit is maxAmount rounded to whole hundredths, and equality passes. With max 100,
         // "100.004" gives 10000 and is accepted; "100.005" rounds to 10001 and is rejected.
         if (hundredths.compareTo(BigInteger.valueOf(Math.round(maxAmount * 100))) <= 0) {
            BigInteger units = hundredths.divide(hundred);
            String remainder = hundredths.mod(hundred).toString();
            Intrinsics.checkNotNullExpressionValue(remainder, "toString(...)");
            // Restores two cent digits, so 1205 hundredths becomes 12 and "5", printed as "12.05".
            String paddedRemainder = StringsKt.padStart(remainder, 2, '0');
            return units + "." + paddedRemainder;
         }
      }

      return null;
   }

   /**
    * Only String values are trimmed; null, JSONObject.NULL, numbers and other types all yield an
    * empty string.
    */
   public static final String trimString(Object value) {
      String result;
      if (value instanceof String) {
         result = StringsKt.trim((String)value).toString();
      } else {
         result = "";
      }

      return result;
   }

   public static final JSONObject invalidIdentifierError() {
      return ApiResponses.bilingualMessage(
         "The identifier is not valid.", "المعرّف غير صالح."
      );
   }

   public static final JSONObject unreachableSiteError() {
      return ApiResponses.bilingualMessage(
         "Could not reach the website. Try again when the connection returns.",
         "تعذر الوصول إلى الموقع. حاول مرة أخرى عند عودة الاتصال."
      );
   }

   /**
    * getString throws JSONException if name lacks en or ar; the same holds for the other builders
    * that read name.
    */
   public static final JSONObject notAllowedError(JSONObject name) throws JSONException {
      return ApiResponses.bilingualMessage(
         QueryBuilder.concat(name.getString("en"), " is not one of the allowed values."),
         "قيمة حقل " + name.getString("ar") + " ليست من القيم المسموح بها."
      );
   }

   public static final JSONObject invalidNumberError(JSONObject name) throws JSONException {
      Intrinsics.checkNotNullParameter(name, "name");
      return ApiResponses.bilingualMessage(
         QueryBuilder.concat(name.getString("en"), " must be a valid number within the allowed range."),
         "يجب أن يكون حقل " + name.getString("ar") + " رقمًا صالحًا ضمن النطاق المسموح به."
      );
   }

   /**
    * Returns defaultValue for null, JSONObject.NULL or blank text. Otherwise it returns the
    * trimmed, lower-cased string if allowed contains it, or null. Non-strings give null. Example
    * with entityTypes: " Company " gives "company", and "firm" gives null.
    */
   public static final String normalizeOption(Object value, String defaultValue, List allowed) {
      Intrinsics.checkNotNullParameter(allowed, "allowed");
      String result;
      if (value != null && !value.equals(JSONObject.NULL)) {
         if (!(value instanceof String)) {
            result = null;
         } else {
            // Locale.ROOT makes lower-casing the same on every device locale, so "ID" always
            // becomes "id".
            result = StringsKt.trim((String)value).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(result, "toLowerCase(...)");
            if (result.length() == 0) {
               return defaultValue;
            }

            if (!allowed.contains(result)) {
               result = null;
            }
         }

         return result;
      } else {
         return defaultValue;
      }
   }

   /**
    * Builds a ValueResult for three cases. null or JSONObject.NULL give true with "", a String
    * gives true with the trimmed text, and any other type gives false with "". This lets callers
    * tell a wrong type from absent input.
    */
   public static final StringResult trimmedText(Object value) {
      ValueResult result;
      if (value != null && !value.equals(JSONObject.NULL)) {
         if (!(value instanceof String)) {
            result = new ValueResult(false, "");
         } else {
            result = new ValueResult(true, StringsKt.trim((String)value).toString());
         }
      } else {
         result = new ValueResult(true, "");
      }

      return new StringResult(result);
   }

   public static final JSONObject maxLengthError(int maxLength, JSONObject name) throws JSONException {
      Intrinsics.checkNotNullParameter(name, "name");
      return ApiResponses.bilingualMessage(
         name.getString("en") + " must be at most " + maxLength + " characters.",
         "الحد الأقصى لحقل " + name.getString("ar") + " هو " + maxLength + " حرفًا."
      );
   }

   /**
    * Non-strings, null among them, return false before the regex runs.
    */
   public static final boolean matchesUuidPattern(Object value) {
      if (value instanceof String) {
         CharSequence text = (CharSequence)value;
         if (uuidPattern.matches(text)) {
            return true;
         }
      }

      return false;
   }

   public static final String text(Object value) {
      return trimString(value);
   }

   public static final JSONObject tooLong(int maxLength, JSONObject name) throws JSONException {
      return maxLengthError(maxLength, name);
   }

   public static final boolean isUuid(Object value) {
      return matchesUuidPattern(value);
   }

   public static final JSONObject invalidUuid() {
      return invalidIdentifierError();
   }

   public static final String decimal(Object value, double maxAmount) {
      return formatAmount(value, maxAmount);
   }

   public static final JSONObject invalidNumber(JSONObject name) throws JSONException {
      return invalidNumberError(name);
   }

   /**
    * fieldError and invalidAmountError both return the invalid-number message from
    * invalidNumberError.
    */
   public static final JSONObject fieldError(JSONObject name) throws JSONException {
      return invalidNumberError(name);
   }

   public static final JSONObject invalidAmountError(JSONObject name) throws JSONException {
      return invalidNumberError(name);
   }

   public static final JSONObject connectionError() {
      return unreachableSiteError();
   }

   /**
    * choice and optionOrDefault behave exactly like normalizeOption, including null for a value
    * that allowed does not contain.
    */
   public static final String choice(Object value, String defaultValue, List allowed) {
      return normalizeOption(value, defaultValue, allowed);
   }

   public static final String optionOrDefault(Object value, String defaultValue, List allowed) {
      return normalizeOption(value, defaultValue, allowed);
   }

   public static final JSONObject invalidChoice(JSONObject name) throws JSONException {
      return notAllowedError(name);
   }

   public static final JSONObject invalidOptionError(JSONObject name) throws JSONException {
      return notAllowedError(name);
   }

   /**
    * Passes the StringResult from trimmedText into the constructor of a further StringResult.
    */
   public static final StringResult readText(Object value) {
      return new StringResult(trimmedText(value));
   }
}
