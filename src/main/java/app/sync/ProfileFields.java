/*
 * Lists the seventeen profile field keys, from name to short_address. It also holds a base64
 * pattern: one or more characters from A–Z, a–z, 0–9, + and /, followed by at most two = signs. An
 * empty string never matches.
 */
package app.sync;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public abstract class ProfileFields {
   public static final List<String> fieldNames = CollectionsKt.listOf(
      new String[]{
         "name",
         "time_zone",
         "currency_uuid",
         "email",
         "phone_number",
         "commercial_registration_number",
         "tax_registration_number",
         "country_uuid",
         "region",
         "city",
         "district",
         "postal_code",
         "street_name",
         "additional_street_name",
         "building_number",
         "secondary_number",
         "short_address"
      }
   );
   public static final Regex base64Pattern = new Regex("^[A-Za-z0-9+/]+={0,2}$");
}
