/*
 * The in-memory store behind the stand-in servers (ApiServer): users and their passwords and
 * tokens, companies, terminals, per-company collections of records, support tickets, media files,
 * the latest app build and what the e-invoicing gateway received. Nothing here is a fixed answer:
 * every answer of ApiServer is computed from what was stored through it (or through its test hooks).
 * The reference lists (currencies, countries, time zones) come from the JDK's own data.
 */
package app.stubs;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Every request ApiServer handles runs while holding this object's lock, and so do these reads. */
public final class Store {
    /** Whether users created by sign-up start with a verified e-mail address. */
    public volatile boolean newUsersVerified = true;

    final Map<String, JSONObject> users = new LinkedHashMap<>();      // user uuid -> user
    final Map<String, String> passwords = new HashMap<>();            // user uuid -> password
    final Map<String, String> tokens = new HashMap<>();               // token -> user uuid
    /** company uuid -> company; ApiServer.COMPANY_PRIVATE keys are kept here but not shown as data.company. */
    final Map<String, JSONObject> companies = new LinkedHashMap<>();
    final Map<String, JSONObject> terminals = new LinkedHashMap<>();  // terminal uuid -> terminal (with company_uuid)
    /** company uuid -> collection (items, invoices, stock_movements, ...) -> record uuid -> record. */
    final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> records = new HashMap<>();
    final List<JSONObject> tickets = new ArrayList<>();               // each with the owner's user_uuid
    final Map<String, byte[]> media = new HashMap<>();                // file name -> bytes
    final List<String> passwordResets = new ArrayList<>();            // e-mail addresses asked for
    final List<JSONObject> gatewayRequests = new ArrayList<>();       // {kind: clearance|reporting, body}
    /** The gateway's onboarded units: binarySecurityToken -> {secret, environment, counter, hash} (their chain so far). */
    final Map<String, JSONObject> gatewayUnits = new HashMap<>();
    JSONObject build;                                                 // data.application of the latest build
    byte[] buildBytes;
    /** Permission sections: key -> codes. The owner of a company holds all of them. */
    final Map<String, List<String>> permissionSections =
            new LinkedHashMap<>(Map.of("point-of-sale", List.of("companies-point-of-sale-read")));

    static final List<JSONObject> CURRENCIES = new ArrayList<>();
    static final List<JSONObject> COUNTRIES = new ArrayList<>();
    static final List<String> TIME_ZONES = new ArrayList<>(new TreeSet<>(ZoneId.getAvailableZoneIds()));

    static {
        TreeSet<Currency> currencies = new TreeSet<>(Comparator.comparing(Currency::getCurrencyCode));
        currencies.addAll(Currency.getAvailableCurrencies());
        for (Currency c : currencies)
            CURRENCIES.add(ApiServer.obj("uuid", fixedUuid("currency:" + c.getCurrencyCode()), "code", c.getCurrencyCode(),
                    "name", c.getDisplayName(Locale.ENGLISH), "symbol", c.getSymbol(Locale.ENGLISH),
                    "decimal_places", c.getDefaultFractionDigits()));
        for (String code : Locale.getISOCountries())
            COUNTRIES.add(ApiServer.obj("uuid", fixedUuid("country:" + code), "code", code,
                    "name", new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
    }

    private static String fixedUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    /** The live collection of a company, created when first used. */
    LinkedHashMap<String, JSONObject> col(String companyUuid, String collection) {
        return records.computeIfAbsent(companyUuid, k -> new HashMap<>()).computeIfAbsent(collection, k -> new LinkedHashMap<>());
    }

    JSONObject userByEmail(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static JSONObject copy(JSONObject o) {
        try { return o == null ? null : new JSONObject(o.toString()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // Reads for assertions: copies, so a test cannot change the store by accident.

    /** The user with this e-mail address, or null. */
    public synchronized JSONObject user(String email) { return copy(userByEmail(email)); }

    /** The company with all the keys the server keeps (active_subscription, discount, e_invoicing, exchange_rate). */
    public synchronized JSONObject company(String uuid) { return copy(companies.get(uuid)); }

    /** The records of one collection of a company in the order stored: items, categories, units,
     * options, modifiers, customers, nationalities, suppliers, employees, expense_categories,
     * expenses, purchases, stock_counts, stock_adjustments, invoices, stock_movements. */
    public synchronized List<JSONObject> records(String companyUuid, String collection) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : col(companyUuid, collection).values()) out.add(copy(o));
        return out;
    }

    /** The bytes of a media file (served at /media/<file>), or null. */
    public synchronized byte[] media(String file) {
        byte[] bytes = media.get(file);
        return bytes == null ? null : bytes.clone();
    }

    public synchronized List<String> passwordResets() { return new ArrayList<>(passwordResets); }

    /** What the e-invoicing gateway received: {kind: "clearance"|"reporting", body}. */
    public synchronized List<JSONObject> gatewayRequests() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : gatewayRequests) out.add(copy(o));
        return out;
    }
}
