/*
 * Stand-in for the servers the app talks to, all on one loopback HTTP server (their paths don't
 * collide), answering from an in-memory Store:
 * - the API server https://nimbo.example (ApiClient.SERVER): every /api/... call the app makes,
 *   answered as {"success", "errors", "data"} with a Date header
 *   (RFC 1123); a Bearer token is needed except for sign-up, sign-in and forgot-password;
 *   purchases and expenses are answered with the figures it works out from what they were sent
 *   (line and purchase amounts, returns, paid and balance; an expense's tax and total);
 * - the update server https://updates.example: GET /api/applications/android/latest/ (404 when no
 *   build is published) and GET /api/applications/<uuid>/download/ (the raw file);
 * - the sign-out host https://service.example: POST /api/user/sign-out/;
 * - the media host https://sample.example: GET /media/<file> (raw bytes);
 * - the e-invoicing gateway (ZatcaConstants): POST .../invoices/clearance/single and
 *   .../invoices/reporting/single, checking the credentials, hash, uuid and chain of each
 *   invoice it receives from the units onboarded through onboardGateway.
 * Tests call start(0) and point each host's setting at baseUrl(); run alone with
 * `java app.stubs.ApiServer [port]` (default 8080). Needs org.json (android-all) on the class path.
 */
package app.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.*;

public final class ApiServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final int PAGE_SIZE = 20;
    private static final String TERMINAL = "/api/terminals/{t}";
    /** Path of each per-terminal collection -> {store key, singular}; longer paths first. */
    private static final Map<String, String[]> COLLECTIONS = new LinkedHashMap<>();
    static {
        for (String[] c : new String[][]{
                {"expenses/categories", "expense_categories", "expense_category"}, {"stock/counts", "stock_counts", "stock_count"},
                {"items", "items", "item"}, {"categories", "categories", "category"}, {"units", "units", "unit"},
                {"options", "options", "option"}, {"modifiers", "modifiers", "modifier"}, {"customers", "customers", "customer"},
                {"nationalities", "nationalities", "nationality"}, {"suppliers", "suppliers", "supplier"},
                {"employees", "employees", "employee"}, {"expenses", "expenses", "expense"}, {"purchases", "purchases", "purchase"}})
            COLLECTIONS.put(c[0], new String[]{c[1], c[2]});
    }
    /** The company fields the app sends (ProfileFields.fieldNames). */
    private static final List<String> COMPANY_FIELDS = List.of("name", "time_zone", "currency_uuid", "email", "phone_number",
            "commercial_registration_number", "tax_registration_number", "country_uuid", "region", "city", "district",
            "postal_code", "street_name", "additional_street_name", "building_number", "secondary_number", "short_address");
    /** Company keys the server keeps that are answered apart from data.company. */
    private static final List<String> COMPANY_PRIVATE = List.of("active_subscription", "discount", "e_invoicing", "exchange_rate");
    /** Related records shown inside a record: {collection, uuid field, related collection, key}. */
    private static final String[][] EMBEDS = {
            {"items", "category_uuid", "categories", "category"}, {"items", "unit_uuid", "units", "unit"},
            {"items", "modifier_uuids", "modifiers", "modifiers"}, {"customers", "nationality_uuid", "nationalities", "nationality"},
            {"employees", "nationality_uuid", "nationalities", "nationality"}, {"purchases", "supplier_uuid", "suppliers", "supplier"},
            {"expenses", "category_uuid", "expense_categories", "category"}};
    /** Collections whose new records get the company's next sequence and number. */
    private static final Set<String> NUMBERED = Set.of("purchases", "expenses", "stock_counts");
    /** Base64 fields of a body that become a media file: {data key, name key, field set to /media/<file>}. */
    private static final String[][] FILES = {{"image_data", "image_name", "image"}, {"receipt_data", "receipt_name", "receipt"}};

    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile java.util.function.Consumer<String> onRequest;
    /** While not 0, the status every request is answered with (an outage). */
    private volatile int outage;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        routes();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    /** For example http://127.0.0.1:18080, without a trailing slash. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    // ---- Test hooks ----

    /** The store, for assertions (its public reads return copies). */
    public Store store() { return store; }

    /** Publishes a build as the latest (a null version withdraws it); returns its data.application. */
    public JSONObject putLatestBuild(String version, byte[] bytes) {
        synchronized (store) {
            store.build = version == null ? null : obj("uuid", uuid(), "version", version, "file_size", bytes.length,
                    "file_sha512", Base64.getEncoder().encodeToString(sha512(bytes)), "download_link_type", "internal", "created_at", now());
            store.buildBytes = version == null ? null : bytes.clone();
            return Store.copy(store.build);
        }
    }

    /** Serves the bytes at /media/<file>. */
    public void putMedia(String file, byte[] bytes) {
        synchronized (store) { store.media.put(file, bytes.clone()); }
    }

    /** Marks the user with this e-mail address verified or not. */
    public void setVerified(String email, boolean verified) throws JSONException {
        synchronized (store) {
            JSONObject user = store.userByEmail(email);
            if (user == null) throw new IllegalArgumentException("No user " + email);
            user.put("email_verified", verified);
        }
    }

    /** Runs hook with "METHOD /path" on each request's thread before it is answered (a test may hold it there); null for none. */
    public void onRequest(java.util.function.Consumer<String> hook) { onRequest = hook; }

    /** Answers every request with this status (503: the host is down) until called with 0. */
    public void outage(int status) { outage = status; }

    /**
     * Onboards an e-invoicing unit with the gateway in an environment, as the page does outside the
     * app: returns its credentials {binarySecurityToken, secret}; its chain starts at counter 0 and
     * the initial previous hash, Base64 of the hex SHA-256 of "0".
     */
    public JSONObject onboardGateway(String environment) {
        synchronized (store) {
            // Credentials here come at once from random bytes and a fresh uuid. The real gateway's
            // onboarding needs a certificate signing request and a one-time password, then
            // compliance checks, before it issues credentials.
            byte[] token = new byte[32];
            new java.security.SecureRandom().nextBytes(token);
            JSONObject unit = obj("binarySecurityToken", Base64.getEncoder().encodeToString(token), "secret", uuid(), "environment", environment,
                    "counter", 0, "hash", Base64.getEncoder().encodeToString(HexFormat.of().formatHex(sha256("0".getBytes(UTF_8))).getBytes(UTF_8)));
            store.gatewayUnits.put(unit.optString("binarySecurityToken"), unit);
            return obj("binarySecurityToken", unit.optString("binarySecurityToken"), "secret", unit.optString("secret"));
        }
    }

    /** Merges fields into a company, private ones included (e.g. active_subscription, discount).
     * A company is created without a subscription: only this sets active_subscription. */
    public void patchCompany(String companyUuid, JSONObject fields) throws JSONException {
        synchronized (store) { copyInto(store.companies.get(companyUuid), fields); }
    }

    // ---- Routes ----

    private void routes() {
        open("POST", "/api/user/sign-up/", this::signUp);
        open("POST", "/api/user/sign-in/", this::signIn);
        open("POST", "/api/user/forgot-password/", (r, g) -> {
            require(r.body, "email");
            store.passwordResets.add(r.body.optString("email").trim().toLowerCase(Locale.ROOT));
            return ok();
        });
        api("POST", "/api/user/sign-out/", (r, g) -> { store.tokens.remove(r.token); return ok(); });
        api("GET", "/api/user/read/", (r, g) -> ok("user", r.user));
        api("POST", "/api/user/update/", this::updateUser);
        api("POST", "/api/user/change-password/", this::changePassword);
        api("POST", "/api/user/delete/", this::deleteUser);

        api("POST", "/api/support/tickets/create/", (r, g) -> {
            require(r.body, "subject", "message");
            JSONObject ticket = obj("id", uuid(), "subject", r.body.optString("subject").trim(), "message", r.body.optString("message").trim(),
                    "status", "open", "user_uuid", r.user.optString("uuid"), "created_at", now());
            store.tickets.add(ticket);
            return ok("ticket", ticket);
        });
        api("GET", "/api/support/tickets/", (r, g) -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject t : store.tickets) if (t.optString("user_uuid").equals(r.user.optString("uuid"))) mine.add(0, t);
            return ok(page(mine, r, "tickets"));
        });
        api("GET", "/api/support/tickets/{id}/read/", (r, g) -> ok("ticket", ticket(r, g[0])));
        api("POST", "/api/support/tickets/{id}/delete/", (r, g) -> { store.tickets.remove(ticket(r, g[0])); return ok(); });

        api("GET", "/api/currencies/", (r, g) -> ok("currencies", new JSONArray(Store.CURRENCIES)));
        api("GET", "/api/companies/time-zones/", (r, g) -> ok("time_zones", new JSONArray(Store.TIME_ZONES)));
        api("GET", "/api/countries/", (r, g) -> ok("countries", new JSONArray(Store.COUNTRIES)));

        api("GET", "/api/companies/", this::listCompanies);
        api("POST", "/api/companies/create/", (r, g) -> saveCompany(r, null));
        api("GET", "/api/companies/{c}/read/", this::readCompany);
        api("POST", "/api/companies/{c}/update/", (r, g) -> saveCompany(r, company(r, g[0], true)));
        api("POST", "/api/companies/{c}/delete/", (r, g) -> { deleteCompany(company(r, g[0], true)); return ok(); });
        api("GET", "/api/companies/{c}/permissions/", (r, g) -> {
            company(r, g[0], false);
            JSONArray sections = new JSONArray();
            for (Map.Entry<String, List<String>> s : store.permissionSections.entrySet()) {
                JSONArray codes = new JSONArray();
                for (String code : s.getValue()) codes.put(obj("code", code));
                sections.put(obj("key", s.getKey(), "codes", codes));
            }
            return ok("sections", sections);
        });
        api("GET", "/api/companies/{c}/zatca/e-invoicing/read/", (r, g) -> ok("e_invoicing", company(r, g[0], false).get("e_invoicing")));
        api("POST", "/api/companies/{c}/zatca/e-invoicing/update/", this::updateEInvoicing);
        api("GET", "/api/companies/{c}/zatca/e-invoicing/currency/read/", (r, g) -> {
            JSONObject c = company(r, g[0], false);
            return ok("currency", Store.find(Store.CURRENCIES, "uuid", c.optString("currency_uuid")), "e_invoicing_currency", eInvoicingCurrency(c));
        });
        api("POST", "/api/companies/{c}/zatca/e-invoicing/currency/update/", (r, g) -> {
            JSONObject c = company(r, g[0], true);
            BigDecimal rate;
            try { rate = new BigDecimal(r.body.optString("exchange_rate").trim()); } catch (NumberFormatException e) { rate = BigDecimal.ZERO; }
            if (rate.signum() <= 0) throw fail(422, "The exchange rate must be a number above zero.", "يجب أن يكون سعر الصرف رقمًا أكبر من صفر.");
            c.put("exchange_rate", rate.toPlainString());
            return ok("e_invoicing_currency", eInvoicingCurrency(c));
        });
        api("POST", "/api/companies/{c}/terminals/create/", (r, g) -> {
            company(r, g[0], false);
            int number = 0;
            for (JSONObject t : store.terminals.values()) if (t.optString("company_uuid").equals(g[0])) number = Math.max(number, t.optInt("number"));
            JSONObject terminal = obj("uuid", uuid(), "number", number + 1, "platform", r.body.optString("platform"),
                    "company_uuid", g[0], "created_at", now());
            store.terminals.put(terminal.getString("uuid"), terminal);
            return ok("terminal", terminal);
        });

        api("GET", TERMINAL + "/read/", (r, g) -> {
            Ctx ctx = terminal(r, g[0]);
            long last = 0;
            for (JSONObject i : store.col(ctx.cid, "invoices").values())
                if (i.optString("terminal_uuid").equals(g[0])) last = Math.max(last, i.optLong("sequence"));
            return ok("terminal", Store.copy(ctx.terminal).put("last_sequence", last), "discount", ctx.company.optJSONObject("discount"));
        });
        api("POST", TERMINAL + "/invoices/store/", this::storeInvoice);
        api("GET", TERMINAL + "/invoices/returned-quantities/", (r, g) -> {
            Ctx ctx = terminal(r, g[0]);
            JSONArray out = new JSONArray();
            for (String uuid : r.q("invoice_uuids").split(",")) {
                JSONObject sale = store.col(ctx.cid, "invoices").get(uuid);
                if (sale != null && "sale".equals(sale.optString("type"))) out.put(returned(ctx.cid, sale));
            }
            return ok("invoices", out);
        });
        api("GET", TERMINAL + "/invoices/", (r, g) ->
                ok(page(filter(store.col(terminal(r, g[0]).cid, "invoices").values(), r, "type", "customer_uuid", "created_by_uuid"), r, "invoices")));
        api("GET", TERMINAL + "/invoices/creators/", (r, g) -> {
            Map<String, JSONObject> creators = new LinkedHashMap<>();
            for (JSONObject i : store.col(terminal(r, g[0]).cid, "invoices").values()) {
                JSONObject by = i.optJSONObject("created_by");
                if (by != null && matches(by, r.q("search"))) creators.put(by.optString("uuid"), by);
            }
            return ok(page(new ArrayList<>(creators.values()), r, "creators"));
        });
        api("GET", TERMINAL + "/invoices/sales/", (r, g) -> {
            List<JSONObject> sales = new ArrayList<>();
            for (JSONObject i : store.col(terminal(r, g[0]).cid, "invoices").values()) if ("sale".equals(i.optString("type"))) sales.add(i);
            return ok(page(filter(sales, r), r, "invoices"));
        });
        api("GET", TERMINAL + "/invoices/sales/{u}/read/", (r, g) -> {
            Ctx ctx = terminal(r, g[0]);
            JSONObject sale = store.col(ctx.cid, "invoices").get(g[1]);
            if (sale == null || !"sale".equals(sale.optString("type"))) throw fail(404, "Invoice not found.", "الفاتورة غير موجودة.");
            JSONObject amounts = returned(ctx.cid, sale), invoice = Store.copy(sale);
            JSONArray lines = invoice.optJSONArray("items"), counts = amounts.getJSONArray("items");
            for (int i = 0; lines != null && i < lines.length(); i++)
                lines.getJSONObject(i).put("returned_quantity", counts.getJSONObject(i).getInt("returned_quantity"));
            amounts.remove("uuid");
            return ok("invoice", invoice, "returned_amounts", amounts);
        });
        api("GET", TERMINAL + "/invoices/{u}/read/", (r, g) -> {
            JSONObject invoice = store.col(terminal(r, g[0]).cid, "invoices").get(g[1]);
            if (invoice == null) throw fail(404, "Invoice not found.", "الفاتورة غير موجودة.");
            return ok("invoice", invoice);
        });
        api("GET", TERMINAL + "/card-payments/", (r, g) -> {
            String cid = terminal(r, g[0]).cid;
            // Kept by uuid: a charge uploaded on its own before its sale comes again with the invoice.
            Map<String, JSONObject> payments = new LinkedHashMap<>(store.col(cid, "card_payments"));
            for (JSONObject i : store.col(cid, "invoices").values()) {
                JSONArray cards = i.optJSONArray("card_payments");
                for (int k = 0; cards != null && k < cards.length(); k++) {
                    JSONObject p = Store.copy(cards.getJSONObject(k)).put("invoice_uuid", i.optString("uuid"));
                    if (!p.has("date")) p.put("date", i.optString("date"));
                    payments.put(p.optString("uuid"), p);
                }
            }
            return ok(page(filter(payments.values(), r, "kind", "payment_terminal_id"), r, "card_payments"));
        });
        api("POST", TERMINAL + "/zatca/e-invoicing/integrations/store/", (r, g) -> keep(r, g, "zatca_integrations", "integration"));
        api("POST", TERMINAL + "/zatca/e-invoicing/attempts/store/", (r, g) -> keep(r, g, "zatca_attempts", "attempt"));
        api("POST", TERMINAL + "/card-payments/store/", (r, g) -> keep(r, g, "card_payments", "card_payment"));
        api("GET", TERMINAL + "/stock/movements/", (r, g) ->
                ok(page(filter(store.col(terminal(r, g[0]).cid, "stock_movements").values(), r, "item_uuid", "kind"), r, "stock_movements")));
        api("POST", TERMINAL + "/stock/adjustments/store/", this::storeAdjustment);

        api("GET", TERMINAL + "/{kind}/copy/companies/", (r, g) -> {
            Ctx ctx = terminal(r, g[0]);
            JSONArray out = new JSONArray();
            for (JSONObject c : store.companies.values())
                if (!c.optString("uuid").equals(ctx.cid) && isMember(c, r.user)) out.put(companyView(c));
            return ok("companies", out);
        });
        api("GET", TERMINAL + "/{kind}/copy/companies/{c}/{kind}/", (r, g) -> {
            terminal(r, g[0]);
            company(r, g[2], false);
            List<JSONObject> views = new ArrayList<>();
            for (JSONObject rec : store.col(g[2], g[1]).values()) views.add(view(g[2], g[1], rec));
            return ok(page(filter(views, r), r, g[1]));
        });
        api("POST", TERMINAL + "/{kind}/copy/companies/{c}/{kind}/create/", this::copyRecords);

        api("POST", TERMINAL + "/options/{o}/values/store/", this::optionValue);
        api("POST", TERMINAL + "/options/{o}/values/{v}/{action}/", this::optionValue);
        api("POST", TERMINAL + "/purchases/{p}/returns/store/", (r, g) -> purchasePart(r, g, "returns"));
        api("POST", TERMINAL + "/purchases/{p}/payments/store/", (r, g) -> purchasePart(r, g, "payments"));
        api("POST", TERMINAL + "/purchases/{p}/payments/{u}/delete/", (r, g) -> purchasePart(r, g, "payments"));
        api("GET", TERMINAL + "/{col}/get-all/", this::getAll);
        api("POST", TERMINAL + "/{col}/store/", (r, g) -> {
            Ctx ctx = terminal(r, g[0]);
            String[] c = COLLECTIONS.get(g[1]);
            return ok(c[1], view(ctx.cid, c[0], save(ctx, c[0], r, null)));
        });
        api("POST", TERMINAL + "/{col}/{u}/{action}/", this::recordAction);

        open("GET", "/api/applications/android/latest/", (r, g) -> {
            if (store.build == null) throw fail(404, "No build has been published.", "لم يُنشر أي إصدار.");
            return ok("application", store.build);
        });
        open("GET", "/api/applications/{u}/download/", (r, g) -> {
            if (store.build == null || !store.build.optString("uuid").equals(g[0])) throw fail(404, "Build not found.", "الإصدار غير موجود.");
            return new Resp(200, "application/vnd.android.package-archive", store.buildBytes);
        });
        open("GET", "/media/{file}", (r, g) -> {
            byte[] bytes = store.media.get(g[0]);
            if (bytes == null) throw fail(404, "File not found.", "الملف غير موجود.");
            return new Resp(200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(g[0]), "application/octet-stream"), bytes);
        });
        open("POST", "/e-invoicing/{env}/invoices/clearance/single", (r, g) -> gateway(r, g[0], true));
        open("POST", "/e-invoicing/{env}/invoices/reporting/single", (r, g) -> gateway(r, g[0], false));
    }

    // ---- User ----

    private Resp signUp(Req r, String[] g) throws Exception {
        require(r.body, "first_name", "last_name", "email", "password");
        String email = r.body.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "The email must be a valid email address.", "يجب أن يكون البريد الإلكتروني صالحًا.");
        if (store.userByEmail(email) != null) throw fail(422, "The email has already been taken.", "البريد الإلكتروني مستخدم بالفعل.");
        JSONObject user = obj("uuid", uuid(), "first_name", r.body.optString("first_name").trim(), "last_name", r.body.optString("last_name").trim(),
                "email", email, "phone_number", "", "image", "", "email_verified", store.newUsersVerified, "created_at", now());
        store.users.put(user.getString("uuid"), user);
        store.passwords.put(user.getString("uuid"), r.body.optString("password"));
        return ok("user", user, "token", issueToken(user));
    }

    private Resp signIn(Req r, String[] g) throws Exception {
        require(r.body, "email", "password");
        JSONObject user = store.userByEmail(r.body.optString("email"));
        if (user == null || !store.passwords.get(user.getString("uuid")).equals(r.body.optString("password")))
            throw fail(422, "These credentials do not match our records.", "بيانات الدخول هذه لا تطابق سجلاتنا.");
        return ok("user", user, "token", issueToken(user));
    }

    private Resp updateUser(Req r, String[] g) throws Exception {
        for (String key : List.of("first_name", "last_name")) if (r.body.has(key)) require(r.body, key);
        for (String key : List.of("first_name", "last_name", "phone_number"))
            if (r.body.has(key)) r.user.put(key, r.body.optString(key).trim());
        if (r.files.containsKey("image")) r.user.put("image", saveMedia(r.files.get("image"), r.fileNames.get("image")));
        else if ("".equals(r.body.opt("image"))) r.user.put("image", "");
        r.user.put("updated_at", now());
        return ok("user", r.user);
    }

    private Resp changePassword(Req r, String[] g) throws Exception {
        require(r.body, "current_password", "new_password");
        String uuid = r.user.getString("uuid");
        if (!store.passwords.get(uuid).equals(r.body.optString("current_password")))
            throw fail(422, "The current password is not correct.", "كلمة المرور الحالية غير صحيحة.");
        store.passwords.put(uuid, r.body.optString("new_password"));
        store.tokens.values().removeIf(uuid::equals);
        return ok("token", issueToken(r.user));
    }

    private Resp deleteUser(Req r, String[] g) throws Exception {
        String uuid = r.user.getString("uuid");
        for (JSONObject c : new ArrayList<>(store.companies.values())) if (isOwner(c, r.user)) deleteCompany(c);
        store.users.remove(uuid);
        store.passwords.remove(uuid);
        store.tokens.values().removeIf(uuid::equals);
        store.tickets.removeIf(t -> t.optString("user_uuid").equals(uuid));
        return ok();
    }

    private String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, user.optString("uuid"));
        return token;
    }

    private JSONObject ticket(Req r, String id) {
        for (JSONObject t : store.tickets)
            if (t.optString("id").equals(id) && t.optString("user_uuid").equals(r.user.optString("uuid"))) return t;
        throw fail(404, "Ticket not found.", "التذكرة غير موجودة.");
    }

    // ---- Companies ----

    private Resp listCompanies(Req r, String[] g) {
        JSONArray owner = new JSONArray(), employee = new JSONArray();
        for (JSONObject c : store.companies.values()) {
            if (isOwner(c, r.user)) owner.put(companyView(c));
            else if (isMember(c, r.user)) employee.put(companyView(c));
        }
        return ok("companies", obj("owner", owner, "employee", employee));
    }

    private Resp saveCompany(Req r, JSONObject c) throws Exception {
        JSONObject b = r.body;
        if (c == null || b.has("name")) require(b, "name");
        String timeZone = b.optString("time_zone"), currency = b.optString("currency_uuid"), country = b.optString("country_uuid");
        if (!timeZone.isEmpty() && !Store.TIME_ZONES.contains(timeZone)) throw fail(422, "The time zone is not valid.", "المنطقة الزمنية غير صالحة.");
        if (!currency.isEmpty() && Store.find(Store.CURRENCIES, "uuid", currency) == null) throw fail(422, "The currency is not valid.", "العملة غير صالحة.");
        if (!country.isEmpty() && Store.find(Store.COUNTRIES, "uuid", country) == null) throw fail(422, "The country is not valid.", "الدولة غير صالحة.");
        if (c == null) {
            c = obj("uuid", uuid(), "image", "", "owner", person(r.user), "created_at", now(), "active_subscription", false,
                    "discount", new JSONObject(), "e_invoicing", obj("active", false, "phase", "", "environment", ""), "exchange_rate", null);
            for (String field : COMPANY_FIELDS) c.put(field, "");
            store.companies.put(c.getString("uuid"), c);
        }
        for (String field : COMPANY_FIELDS) if (b.has(field)) c.put(field, b.optString(field).trim());
        if (r.files.containsKey("image")) c.put("image", saveMedia(r.files.get("image"), r.fileNames.get("image")));
        else if ("".equals(b.opt("image"))) c.put("image", "");
        c.put("updated_at", now());
        return ok("company", companyView(c));
    }

    private Resp readCompany(Req r, String[] g) throws Exception {
        JSONObject c = company(r, g[0], false), permissions = new JSONObject();
        if (isOwner(c, r.user)) {
            for (Map.Entry<String, List<String>> s : store.permissionSections.entrySet()) permissions.put(s.getKey(), new JSONArray(s.getValue()));
        } else {
            permissions = Objects.requireNonNullElse(employee(g[0], r.user).optJSONObject("permissions"), permissions);
        }
        return ok("company", companyView(c), "permissions", permissions, "active_subscription", c.optBoolean("active_subscription"),
                "zatca", obj("e_invoicing", c.get("e_invoicing"), "e_invoicing_currency", eInvoicingCurrency(c)));
    }

    private Resp updateEInvoicing(Req r, String[] g) throws Exception {
        JSONObject c = company(r, g[0], true);
        boolean active = r.body.optBoolean("active");
        String environment = r.body.optString("environment");
        if (active && !List.of("simulation", "core").contains(environment))
            throw fail(422, "The environment must be simulation or core.", "يجب أن تكون البيئة simulation أو core.");
        c.put("e_invoicing", obj("active", active, "phase", r.body.optString("phase"), "environment", environment));
        return ok("e_invoicing", c.get("e_invoicing"));
    }

    private JSONObject eInvoicingCurrency(JSONObject c) {
        return obj("currency", Store.find(Store.CURRENCIES, "code", "SAR"), "exchange_rate", c.opt("exchange_rate"));
    }

    private void deleteCompany(JSONObject c) {
        String uuid = c.optString("uuid");
        store.companies.remove(uuid);
        store.records.remove(uuid);
        store.terminals.values().removeIf(t -> t.optString("company_uuid").equals(uuid));
    }

    /** The company, when the user owns it (ownerOnly) or owns it or is one of its employees. */
    private JSONObject company(Req r, String uuid, boolean ownerOnly) {
        JSONObject c = store.companies.get(uuid);
        if (c == null) throw fail(404, "Company not found.", "الشركة غير موجودة.");
        if (ownerOnly ? !isOwner(c, r.user) : !isMember(c, r.user))
            throw fail(403, "You do not have permission to do this.", "ليس لديك صلاحية للقيام بذلك.");
        return c;
    }

    private static boolean isOwner(JSONObject c, JSONObject user) {
        return c.optJSONObject("owner").optString("uuid").equals(user.optString("uuid"));
    }

    private boolean isMember(JSONObject c, JSONObject user) {
        return isOwner(c, user) || employee(c.optString("uuid"), user) != null;
    }

    /** The company's employee record with the user's e-mail address, or null. */
    private JSONObject employee(String companyUuid, JSONObject user) {
        for (JSONObject e : store.col(companyUuid, "employees").values())
            if (e.optString("email").equalsIgnoreCase(user.optString("email"))) return e;
        return null;
    }

    private static JSONObject companyView(JSONObject c) {
        JSONObject view = Store.copy(c);
        for (String key : COMPANY_PRIVATE) view.remove(key);
        return view;
    }

    // ---- Terminal collections ----

    private record Ctx(JSONObject terminal, JSONObject company, String cid) {}

    private Ctx terminal(Req r, String uuid) {
        JSONObject t = store.terminals.get(uuid);
        if (t == null) throw fail(404, "Terminal not found.", "الجهاز الطرفي غير موجود.");
        return new Ctx(t, company(r, t.optString("company_uuid"), false), t.optString("company_uuid"));
    }

    private Resp getAll(Req r, String[] g) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        String[] c = COLLECTIONS.get(g[1]);
        Instant since = null;
        try { if (!r.q("changed_after").isEmpty()) since = OffsetDateTime.parse(r.q("changed_after")).toInstant(); }
        catch (RuntimeException e) { throw fail(422, "changed_after is not a valid time.", "قيمة changed_after ليست وقتًا صالحًا."); }
        JSONArray list = new JSONArray(), uuids = new JSONArray();
        for (JSONObject rec : store.col(ctx.cid, c[0]).values()) {
            uuids.put(rec.getString("uuid"));
            String updated = rec.optString("updated_at");
            if (since == null || updated.isEmpty() || Instant.parse(updated).isAfter(since)) list.put(view(ctx.cid, c[0], rec));
        }
        return ok(c[0], list, c[1] + "_uuids", uuids, "changed_at", now());
    }

    /** Stores the body as a record: uuid null creates the body's uuid (a repeated uuid updates it),
     * else updates the record with that uuid. */
    private JSONObject save(Ctx ctx, String col, Req r, String uuid) throws Exception {
        Map<String, JSONObject> records = store.col(ctx.cid, col);
        JSONObject rec = uuid == null ? null : records.get(uuid);
        boolean created = false;
        if (uuid == null) {
            require(r.body, "uuid");
            uuid = r.body.getString("uuid");
            rec = records.get(uuid);
            created = rec == null;
            if (created) {
                rec = obj("uuid", uuid, "created_by", person(r.user), "created_at", now());
                if (NUMBERED.contains(col)) {
                    long sequence = 1;
                    for (JSONObject o : records.values()) sequence = Math.max(sequence, o.optLong("sequence") + 1);
                    rec.put("sequence", sequence).put("number", String.valueOf(sequence));
                }
                if (col.equals("purchases")) rec.put("status", "draft").put("returns", new JSONArray()).put("payments", new JSONArray());
                if (col.equals("items")) rec.put("quantity", 0).put("cost", "0.00");
                // An employee starts with each discount (item, invoice) off, of any type, limited to 10.00.
                if (col.equals("employees"))
                    for (String scope : List.of("item", "invoice"))
                        rec.put(scope + "_discount", false).put(scope + "_discount_type", "all").put(scope + "_discount_unlimited", false)
                                .put(scope + "_discount_percentage_limit", "10.00").put(scope + "_discount_fixed_limit", "10.00");
            }
        } else if (rec == null) throw fail(404, "Record not found.", "السجل غير موجود.");
        merge(rec, r);
        rec.put("uuid", uuid).put("updated_at", now());
        JSONArray lines = rec.optJSONArray("items");
        if (col.equals("purchases") && lines != null)
            for (int i = 0; i < lines.length(); i++) if (!lines.getJSONObject(i).has("uuid")) lines.getJSONObject(i).put("uuid", uuid());
        if (col.equals("purchases")) purchaseFigures(ctx.cid, rec);
        if (col.equals("expenses")) expenseFigures(rec);
        records.put(uuid, rec);
        if (created && col.equals("stock_adjustments")) move(ctx, rec.optString("item_uuid"), rec.optLong("quantity_change"), "adjustment", uuid);
        if (created && col.equals("stock_counts") && lines != null)
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i), item = store.col(ctx.cid, "items").get(line.optString("item_uuid"));
                if (item == null) continue;
                line.put("name", item.optString("name")).put("system_quantity", item.optLong("quantity"))
                        .put("difference", line.optLong("counted_quantity") - item.optLong("quantity"));
                move(ctx, item.getString("uuid"), line.optLong("difference"), "count", uuid);
            }
        return rec;
    }

    private Resp recordAction(Req r, String[] g) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        String[] c = COLLECTIONS.get(g[1]);
        String uuid = g[2];
        if (g[3].equals("delete")) {
            store.col(ctx.cid, c[0]).remove(uuid);
            return ok();
        }
        if (!g[3].equals("confirm")) return ok(c[1], view(ctx.cid, c[0], save(ctx, c[0], r, uuid)));
        JSONObject purchase = store.col(ctx.cid, "purchases").get(uuid);
        if (!c[0].equals("purchases") || purchase == null) throw fail(404, "Purchase not found.", "المشتريات غير موجودة.");
        if (!"confirmed".equals(purchase.optString("status"))) {
            merge(purchase, r);
            purchase.put("status", "confirmed").put("confirmed_by", person(r.user)).put("updated_at", now());
            purchaseFigures(ctx.cid, purchase);
            JSONArray lines = purchase.optJSONArray("items");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i), item = store.col(ctx.cid, "items").get(line.optString("item_uuid"));
                move(ctx, line.optString("item_uuid"), line.optLong("quantity"), "purchase", uuid);
                // Each line sets its item's unit cost to (subtotal - discount) / quantity.
                if (item != null && line.optLong("quantity") > 0)
                    item.put("cost", money(decimal(line, "subtotal").subtract(decimal(line, "discount"))
                            .divide(BigDecimal.valueOf(line.optLong("quantity")), 2, RoundingMode.HALF_UP))).put("updated_at", now());
            }
        }
        return ok("purchase", view(ctx.cid, "purchases", purchase));
    }

    /** Stores ("store"), updates or deletes an entry of a list kept inside a parent record
     * (option values in an option, returns and payments in a purchase). */
    private JSONObject nested(Req r, JSONObject parent, String key, String uuid, String action) throws Exception {
        if (parent.optJSONArray(key) == null) parent.put(key, new JSONArray());
        JSONArray list = parent.getJSONArray(key);
        if (action.equals("store")) {
            require(r.body, "uuid");
            uuid = r.body.getString("uuid");
        }
        int at = indexOf(list, uuid);
        if (at < 0 && !action.equals("store") && !action.equals("delete")) throw fail(404, "Not found.", "غير موجود.");
        JSONObject entry = at >= 0 ? list.getJSONObject(at) : obj("uuid", uuid, "created_by", person(r.user), "created_at", now());
        parent.put("updated_at", now());
        if (action.equals("delete")) {
            if (at >= 0) list.remove(at);
            return entry;
        }
        merge(entry, r);
        if (at < 0) list.put(entry.put("uuid", uuid));
        return entry.put("updated_at", now());
    }

    /** .../options/<o>/values/store/ and .../values/<v>/<update|delete>/. */
    private Resp optionValue(Req r, String[] g) throws Exception {
        JSONObject option = store.col(terminal(r, g[0]).cid, "options").get(g[1]);
        if (option == null || (g.length > 2 && g[3].equals("confirm"))) throw fail(404, "Option not found.", "الخيار غير موجود.");
        return ok("option_value", nested(r, option, "values", g.length > 2 ? g[2] : null, g.length > 2 ? g[3] : "store"), "option", option);
    }

    /** .../purchases/<p>/returns/store/, .../payments/store/ and .../payments/<u>/delete/: the answer is the purchase. */
    private Resp purchasePart(Req r, String[] g, String part) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        JSONObject purchase = store.col(ctx.cid, "purchases").get(g[1]);
        if (purchase == null) throw fail(404, "Purchase not found.", "المشتريات غير موجودة.");
        if (part.equals("returns") && indexOf(purchase.optJSONArray("returns"), r.body.optString("uuid")) < 0) applyReturn(ctx, purchase, r.body);
        JSONObject entry = nested(r, purchase, part, g.length > 2 ? g[2] : null, g.length > 2 ? "delete" : "store");
        if (part.equals("returns")) returnFigures(purchase, entry);
        purchaseFigures(ctx.cid, purchase);
        return ok("purchase", view(ctx.cid, "purchases", purchase));
    }

    private static int indexOf(JSONArray list, String uuid) {
        for (int i = 0; list != null && i < list.length(); i++) if (list.optJSONObject(i).optString("uuid").equals(uuid)) return i;
        return -1;
    }

    /** Checks every returned line ({purchase_item_uuid, quantity}) of the body before any stock moves. */
    private void applyReturn(Ctx ctx, JSONObject purchase, JSONObject body) throws Exception {
        if (!"confirmed".equals(purchase.optString("status")))
            throw fail(422, "Only a confirmed purchase can be returned.", "يمكن إرجاع المشتريات المؤكدة فقط.");
        JSONArray returned = Objects.requireNonNullElse(body.optJSONArray("items"), new JSONArray()), lines = purchase.optJSONArray("items");
        List<JSONObject[]> pairs = new ArrayList<>();
        for (int i = 0; i < returned.length(); i++) {
            JSONObject back = returned.getJSONObject(i), line = lines == null ? null : lines.optJSONObject(indexOf(lines, back.optString("purchase_item_uuid")));
            if (line == null || back.optLong("quantity") <= 0 || back.optLong("quantity") > line.optLong("quantity") - line.optLong("returned_quantity"))
                throw fail(422, "You cannot return more than the remaining quantity.", "لا يمكن إرجاع أكثر من الكمية المتبقية.");
            pairs.add(new JSONObject[]{back, line});
        }
        // returned_quantity of each line follows once the return is stored (purchaseFigures).
        for (JSONObject[] p : pairs) move(ctx, p[1].optString("item_uuid"), -p[0].optLong("quantity"), "purchase_return", body.optString("uuid"));
    }

    private Resp storeAdjustment(Req r, String[] g) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        JSONObject item = store.col(ctx.cid, "items").get(r.body.optString("item_uuid"));
        if (item == null) throw fail(404, "Item not found.", "الصنف غير موجود.");
        return ok("stock_adjustment", save(ctx, "stock_adjustments", r, null), "item", view(ctx.cid, "items", item));
    }

    /** Changes the stock of a limited item and records the movement. */
    private void move(Ctx ctx, String itemUuid, long change, String kind, String sourceUuid) throws Exception {
        JSONObject item = store.col(ctx.cid, "items").get(itemUuid);
        if (item == null || item.optBoolean("unlimited") || change == 0) return;
        long after = item.optLong("quantity") + change;
        item.put("quantity", after).put("updated_at", now());
        String zone = ctx.company.optString("time_zone");
        JSONObject movement = obj("uuid", uuid(), "item_uuid", itemUuid, "item_name", item.optString("name"), "kind", kind,
                "quantity_change", change, "quantity_after", after, "source_uuid", sourceUuid, "terminal_uuid", ctx.terminal.optString("uuid"),
                "date", LocalDate.now(zone.isEmpty() ? ZoneOffset.UTC : ZoneId.of(zone)).toString(), "created_at", now());
        store.col(ctx.cid, "stock_movements").put(movement.getString("uuid"), movement);
    }

    // ---- Purchase and expense figures ----
    // Amounts are kept as text with two decimals ("12.50"); percentages too ("15.00"). Every amount
    // worked out here is rounded to the cent, half up.

    /** An amount or percentage the body gave as text or a number; absent or blank is zero. */
    private static BigDecimal decimal(JSONObject o, String key) {
        String text = o.isNull(key) ? "" : o.optString(key).trim();
        if (text.isEmpty()) return BigDecimal.ZERO;
        try { return new BigDecimal(text); }
        catch (NumberFormatException e) { throw fail(422, "The " + key + " field must be a number.", "يجب أن يكون الحقل " + key + " رقمًا."); }
    }

    private static String money(BigDecimal amount) { return amount.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    /** The tax at a percentage on a net amount, to the cent. */
    private static BigDecimal taxOn(BigDecimal net, BigDecimal percentage) {
        return net.multiply(percentage).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /** An expense's tax and total from its subtotal and tax percentage. */
    private static void expenseFigures(JSONObject expense) throws JSONException {
        BigDecimal subtotal = decimal(expense, "subtotal"), tax = taxOn(subtotal, decimal(expense, "tax_percentage"));
        expense.put("tax", money(tax)).put("total", money(subtotal.add(tax)));
    }

    /**
     * A purchase's figures from its lines, discount, returns and payments. Each line is cost x
     * quantity (subtotal); the discount ("fixed": at most the lines' sum; otherwise a percentage of
     * that sum, to the cent) is shared over the lines in proportion to their subtotals, each share
     * cut down to the cent and the cents left over given one each to the lines with the largest cut
     * (the earlier line first on a tie); each line's tax is its percentage of subtotal - discount.
     * The purchase adds the lines up; returned and returned_tax add up its returns, paid and
     * refunded its payments (kind "refund" or not), and balance = total - returned - paid + refunded.
     */
    private void purchaseFigures(String cid, JSONObject purchase) throws JSONException {
        JSONArray lines = Objects.requireNonNullElse(purchase.optJSONArray("items"), new JSONArray());
        int count = lines.length();
        BigDecimal[] subtotals = new BigDecimal[count];
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            JSONObject line = lines.getJSONObject(i);
            subtotals[i] = decimal(line, "cost").multiply(BigDecimal.valueOf(line.optLong("quantity"))).setScale(2, RoundingMode.HALF_UP);
            sum = sum.add(subtotals[i]);
            JSONObject item = line.isNull("item_uuid") ? null : store.col(cid, "items").get(line.optString("item_uuid"));
            if (item != null) line.put("name", item.optString("name"));
            else if (!line.has("name")) line.put("name", "");
        }
        BigDecimal value = decimal(purchase, "discount_value");
        BigDecimal discount = "fixed".equals(purchase.optString("discount_type")) ? value.min(sum).setScale(2, RoundingMode.HALF_UP)
                : sum.multiply(value).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        // Each share cut down to the cent; what was cut off, over the lines' sum, orders the leftover cents.
        BigDecimal[] shares = new BigDecimal[count], cutOff = new BigDecimal[count];
        BigDecimal handedOut = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            BigDecimal exact = discount.multiply(subtotals[i]);
            shares[i] = sum.signum() == 0 ? BigDecimal.ZERO.setScale(2) : exact.divide(sum, 2, RoundingMode.DOWN);
            cutOff[i] = sum.signum() == 0 ? BigDecimal.ZERO : exact.subtract(shares[i].multiply(sum));
            handedOut = handedOut.add(shares[i]);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < count; i++) order.add(i);
        order.sort((a, b) -> cutOff[b].compareTo(cutOff[a]));
        BigDecimal cent = new BigDecimal("0.01");
        for (int k = 0; k < count && handedOut.compareTo(discount) < 0; k++, handedOut = handedOut.add(cent))
            shares[order.get(k)] = shares[order.get(k)].add(cent);

        Map<String, Long> returnedQuantities = new HashMap<>();
        BigDecimal returned = BigDecimal.ZERO, returnedTax = BigDecimal.ZERO, paid = BigDecimal.ZERO, refunded = BigDecimal.ZERO;
        JSONArray returns = Objects.requireNonNullElse(purchase.optJSONArray("returns"), new JSONArray());
        for (int i = 0; i < returns.length(); i++) {
            JSONObject ret = returns.getJSONObject(i);
            returned = returned.add(decimal(ret, "total"));
            returnedTax = returnedTax.add(decimal(ret, "tax"));
            JSONArray back = Objects.requireNonNullElse(ret.optJSONArray("items"), new JSONArray());
            for (int k = 0; k < back.length(); k++)
                returnedQuantities.merge(back.getJSONObject(k).optString("purchase_item_uuid"), back.getJSONObject(k).optLong("quantity"), Long::sum);
        }
        JSONArray payments = Objects.requireNonNullElse(purchase.optJSONArray("payments"), new JSONArray());
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if ("refund".equals(payment.optString("kind"))) refunded = refunded.add(decimal(payment, "amount"));
            else paid = paid.add(decimal(payment, "amount"));
        }

        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            JSONObject line = lines.getJSONObject(i);
            BigDecimal lineTax = taxOn(subtotals[i].subtract(shares[i]), decimal(line, "tax_percentage"));
            tax = tax.add(lineTax);
            line.put("subtotal", money(subtotals[i])).put("discount", money(shares[i])).put("tax", money(lineTax))
                    .put("total", money(subtotals[i].subtract(shares[i]).add(lineTax)))
                    .put("returned_quantity", returnedQuantities.getOrDefault(line.optString("uuid"), 0L));
        }
        BigDecimal total = sum.subtract(discount).add(tax);
        purchase.put("subtotal", money(sum)).put("discount", money(discount)).put("tax", money(tax)).put("total", money(total))
                .put("returned", money(returned)).put("returned_tax", money(returnedTax)).put("paid", money(paid)).put("refunded", money(refunded))
                .put("balance", money(total.subtract(returned).subtract(paid).add(refunded)));
    }

    /**
     * The figures of a return stored in a purchase, from the purchase's lines and the returns
     * stored before it. What has been returned of a line so far (this return included) is priced as
     * a whole: all of the line's remainder takes the line's own subtotal, discount and tax;
     * otherwise cost x quantity, the line's discount times quantity over the quantity bought, and
     * the tax on the difference. Each returned line is that less what earlier returns took, with
     * total = subtotal - discount + tax; the return adds its lines up.
     */
    private static void returnFigures(JSONObject purchase, JSONObject ret) throws JSONException {
        JSONArray lines = Objects.requireNonNullElse(purchase.optJSONArray("items"), new JSONArray());
        JSONArray returns = purchase.getJSONArray("returns");
        // Per purchase line: quantity, subtotal, discount and tax returned before this return.
        Map<String, BigDecimal[]> before = new HashMap<>();
        for (int i = 0; i < returns.length() && !returns.getJSONObject(i).optString("uuid").equals(ret.optString("uuid")); i++) {
            JSONArray back = Objects.requireNonNullElse(returns.getJSONObject(i).optJSONArray("items"), new JSONArray());
            for (int k = 0; k < back.length(); k++) {
                JSONObject b = back.getJSONObject(k);
                BigDecimal[] sofar = before.computeIfAbsent(b.optString("purchase_item_uuid"),
                        key -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                sofar[0] = sofar[0].add(BigDecimal.valueOf(b.optLong("quantity")));
                sofar[1] = sofar[1].add(decimal(b, "subtotal"));
                sofar[2] = sofar[2].add(decimal(b, "discount"));
                sofar[3] = sofar[3].add(decimal(b, "tax"));
            }
        }
        BigDecimal subtotal = BigDecimal.ZERO, discount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        JSONArray back = Objects.requireNonNullElse(ret.optJSONArray("items"), new JSONArray());
        for (int k = 0; k < back.length(); k++) {
            JSONObject b = back.getJSONObject(k);
            int at = indexOf(lines, b.optString("purchase_item_uuid"));
            if (at < 0) continue;
            JSONObject line = lines.getJSONObject(at);
            BigDecimal[] sofar = before.getOrDefault(line.optString("uuid"), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            long bought = line.optLong("quantity"), quantity = b.optLong("quantity"), upTo = sofar[0].longValue() + quantity;
            BigDecimal lineSubtotal = decimal(line, "subtotal"), lineDiscount = decimal(line, "discount"), lineTax = decimal(line, "tax");
            if (upTo != bought) {
                lineSubtotal = decimal(line, "cost").multiply(BigDecimal.valueOf(upTo));
                lineDiscount = bought == 0 ? BigDecimal.ZERO
                        : lineDiscount.multiply(BigDecimal.valueOf(upTo)).divide(BigDecimal.valueOf(bought), 2, RoundingMode.HALF_UP);
                lineTax = taxOn(lineSubtotal.subtract(lineDiscount), decimal(line, "tax_percentage"));
            }
            lineSubtotal = lineSubtotal.subtract(sofar[1]);
            lineDiscount = lineDiscount.subtract(sofar[2]);
            lineTax = lineTax.subtract(sofar[3]);
            b.put("subtotal", money(lineSubtotal)).put("discount", money(lineDiscount)).put("tax", money(lineTax))
                    .put("total", money(lineSubtotal.subtract(lineDiscount).add(lineTax)));
            subtotal = subtotal.add(lineSubtotal);
            discount = discount.add(lineDiscount);
            tax = tax.add(lineTax);
        }
        ret.put("subtotal", money(subtotal)).put("discount", money(discount)).put("tax", money(tax))
                .put("total", money(subtotal.subtract(discount).add(tax)));
    }

    // ---- Invoices ----

    private Resp storeInvoice(Req r, String[] g) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        require(r.body, "uuid");
        Map<String, JSONObject> invoices = store.col(ctx.cid, "invoices");
        String uuid = r.body.getString("uuid");
        if (invoices.containsKey(uuid)) throw fail(409, "This invoice has already been received.", "هذه الفاتورة مستلمة بالفعل.");
        JSONObject invoice = Store.copy(r.body).put("terminal_uuid", ctx.terminal.optString("uuid")).put("received_at", now());
        if (!invoice.has("created_by")) invoice.put("created_by", person(r.user));
        invoices.put(uuid, invoice);
        int direction = switch (invoice.optString("type")) { case "sale" -> -1; case "return" -> 1; default -> 0; };
        JSONArray lines = invoice.optJSONArray("items");
        for (int i = 0; direction != 0 && lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (!line.isNull("item_uuid")) move(ctx, line.optString("item_uuid"), direction * line.optLong("quantity"), invoice.optString("type"), uuid);
        }
        return ok("invoice", invoice);
    }

    /**
     * Keeps a row the device uploads on its own (an e-invoicing integration or attempt, a card
     * payment of no invoice) under its uuid; the same row sent again replaces it.
     */
    private Resp keep(Req r, String[] g, String col, String key) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        require(r.body, "uuid");
        JSONObject row = Store.copy(r.body).put("terminal_uuid", ctx.terminal.optString("uuid")).put("received_at", now());
        store.col(ctx.cid, col).put(row.getString("uuid"), row);
        return ok(key, row);
    }

    /** What was returned of a sale: per sale line the quantity in stored returns whose source is the sale. */
    private JSONObject returned(String cid, JSONObject sale) {
        Map<String, Long> quantities = new HashMap<>();
        JSONArray returnUuids = new JSONArray(), items = new JSONArray();
        Set<String> rates = new LinkedHashSet<>();
        for (JSONObject inv : store.col(cid, "invoices").values()) {
            JSONObject source = inv.optJSONObject("source");
            String sourceUuid = source != null ? source.optString("uuid") : inv.optString("source_uuid");
            if (!"return".equals(inv.optString("type")) || !sourceUuid.equals(sale.optString("uuid"))) continue;
            returnUuids.put(inv.optString("uuid"));
            JSONArray lines = inv.optJSONArray("items");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                quantities.merge(line.optString("source_uuid"), line.optLong("quantity"), Long::sum);
                if (!line.optString("tax_percentage").isEmpty()) rates.add(line.optString("tax_percentage"));
            }
        }
        JSONArray lines = sale.optJSONArray("items");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            String line = lines.optJSONObject(i).optString("uuid");
            items.put(obj("uuid", line, "returned_quantity", quantities.getOrDefault(line, 0L).intValue()));
        }
        return obj("uuid", sale.optString("uuid"), "items", items, "return_uuids", returnUuids, "tax_rates", new JSONArray(rates));
    }

    // ---- Copy between companies ----

    private Resp copyRecords(Req r, String[] g) throws Exception {
        Ctx ctx = terminal(r, g[0]);
        String kind = g[1], from = g[2], key = kind.equals("items") ? "item_uuids" : "customer_uuids";
        company(r, from, false);
        JSONArray uuids = r.body.optJSONArray(key);
        if (uuids == null) throw fail(422, "The " + key + " field is required.", "الحقل " + key + " مطلوب.");
        JSONArray out = new JSONArray();
        for (int i = 0; i < uuids.length(); i++) {
            JSONObject source = store.col(from, kind).get(uuids.optString(i));
            if (source == null) continue;
            JSONObject copy = Store.copy(source).put("uuid", uuid()).put("created_by", person(r.user)).put("created_at", now()).put("updated_at", now());
            if (kind.equals("items")) copy.put("quantity", 0);
            for (String[] e : EMBEDS) {
                if (!e[0].equals(kind) || !copy.has(e[1])) continue;
                copy.remove(e[3]);
                if (copy.get(e[1]) instanceof JSONArray related) {
                    JSONArray mapped = new JSONArray();
                    for (int k = 0; k < related.length(); k++) mapped.put(copyRelated(from, ctx.cid, e[2], related.optString(k)));
                    copy.put(e[1], mapped);
                } else copy.put(e[1], copyRelated(from, ctx.cid, e[2], copy.optString(e[1])));
            }
            store.col(ctx.cid, kind).put(copy.getString("uuid"), copy);
            out.put(view(ctx.cid, kind, copy));
        }
        return ok(kind, out);
    }

    /** The uuid in company `to` of the same-named record as `uuid` in `from`, copied there when missing. */
    private String copyRelated(String from, String to, String col, String uuid) throws Exception {
        JSONObject source = store.col(from, col).get(uuid);
        if (source == null) return "";
        for (JSONObject o : store.col(to, col).values()) if (o.optString("name").equals(source.optString("name"))) return o.getString("uuid");
        JSONObject copy = Store.copy(source).put("uuid", uuid()).put("created_at", now()).put("updated_at", now());
        store.col(to, col).put(copy.getString("uuid"), copy);
        return copy.getString("uuid");
    }

    // ---- E-invoicing gateway ----

    /**
     * Checks an invoice as the gateway does, and answers REPORTED / CLEARED, or NOT_REPORTED /
     * NOT_CLEARED with the errors found (401 for unknown credentials). It checks: the HTTP Basic
     * credentials (binarySecurityToken:secret) of a unit onboarded for this environment;
     * Accept-Version V2; the type code (01... for clearance, 02... for reporting); invoiceHash =
     * Base64 of the SHA-256 of the UTF-8 bytes of the decoded document with its signature
     * (ext:UBLExtensions, cac:Signature) and its QR reference cut out; uuid = the document's
     * first cbc:UUID; the chain: counter (ICV) one past the unit's last and previous hash (PIH)
     * the unit's last invoiceHash, received with its credentials; a reported invoice's QR (tag 6
     * = invoiceHash). A cleared invoice comes back with the gateway's own QR in place of any.
     */
    private Resp gateway(Req r, String env, boolean clearance) throws Exception {
        store.gatewayRequests.add(obj("kind", clearance ? "clearance" : "reporting", "body", r.body));
        // The only checks made are the ones listed above. The XML signature in ext:UBLExtensions
        // and cac:Signature is never verified, and no schema or business rules are applied, so
        // documents the real gateway would refuse for those reasons pass here.
        JSONArray errors = new JSONArray();
        JSONObject unit = gatewayUnit(r.authorization, env);
        if (unit == null) errors.put(gatewayError("invalid-credentials", "The credentials are not those of a unit onboarded for " + env + "."));
        if (!"V2".equals(r.acceptVersion)) errors.put(gatewayError("invalid-version", "Accept-Version must be V2."));
        String xml = "", hash = r.body.optString("invoiceHash");
        try { xml = new String(Base64.getDecoder().decode(r.body.optString("invoice")), UTF_8); }
        catch (IllegalArgumentException e) { errors.put(gatewayError("invalid-invoice", "The invoice is not Base64.")); }
        String type = find(xml, "<cbc:InvoiceTypeCode name=\"(\\d+)\"");
        if (!type.startsWith(clearance ? "01" : "02"))
            errors.put(gatewayError("invalid-invoice-type", "The invoice type " + type + " is not " + (clearance ? "cleared" : "reported") + " here."));
        // The hash is taken over the document's text as sent, with the signature and QR parts cut
        // out by pattern. The real gateway canonicalizes the XML (C14N) before hashing, so a
        // document that differs only in attribute order or namespace layout gets a different hash
        // here than it would there.
        String unsigned = xml.replaceAll("(?s)<ext:UBLExtensions>.*?</ext:UBLExtensions>|<cac:Signature>.*?</cac:Signature>|" + reference("QR"), "");
        if (!Base64.getEncoder().encodeToString(sha256(unsigned.getBytes(UTF_8))).equals(hash))
            errors.put(gatewayError("invalid-invoice-hash", "The invoiceHash is not the hash of the invoice."));
        if (!find(xml, "<cbc:UUID>([^<]*)</cbc:UUID>").equals(r.body.optString("uuid")))
            errors.put(gatewayError("invalid-uuid", "The uuid is not the invoice's cbc:UUID."));
        String counter = find(find(xml, reference("ICV")), "<cbc:UUID>([^<]*)</cbc:UUID>"), object = "<cbc:EmbeddedDocumentBinaryObject[^>]*>([^<]*)<";
        if (unit != null && (!counter.equals(String.valueOf(unit.optLong("counter") + 1)) || !find(find(xml, reference("PIH")), object).equals(unit.optString("hash"))))
            errors.put(gatewayError("invalid-chain", "The counter and previous hash do not continue the unit's last invoice."));
        Map<Integer, String> qr = tlv(find(find(xml, reference("QR")), object));
        if (!clearance && !hash.equals(qr.get(6))) errors.put(gatewayError("invalid-qr", "The QR code is missing or does not hold the invoice hash."));
        if (unit != null && counter.matches("\\d+")) unit.put("counter", Long.parseLong(counter)).put("hash", hash);
        boolean pass = errors.length() == 0;
        JSONObject result = obj("validationResults", obj("infoMessages", new JSONArray(), "warningMessages", new JSONArray(),
                "errorMessages", errors, "status", pass ? "PASS" : "ERROR"));
        if (clearance) result.put("clearanceStatus", pass ? "CLEARED" : "NOT_CLEARED")
                .put("clearedInvoice", pass ? Base64.getEncoder().encodeToString(cleared(xml, hash, unit).getBytes(UTF_8)) : null);
        else result.put("reportingStatus", pass ? "REPORTED" : "NOT_REPORTED");
        return new Resp(unit == null ? 401 : pass ? 200 : 400, JSON, result.toString().getBytes(UTF_8));
    }

    /** The unit onboarded for env whose Basic credentials these are, or null. */
    private JSONObject gatewayUnit(String authorization, String env) {
        try {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), UTF_8).split(":", 2);
            JSONObject unit = store.gatewayUnits.get(pair[0]);
            return unit != null && pair.length == 2 && unit.optString("secret").equals(pair[1]) && unit.optString("environment").equals(env) ? unit : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The cleared document: its QR reference, if any, replaced by the gateway's own after the last
     * reference: seller name, VAT number, time, total with VAT and VAT read from the document, the
     * hash, and the gateway's stamp (SHA-256 of the hash and the unit's secret).
     */
    private static String cleared(String xml, String hash, JSONObject unit) {
        String[] values = {find(xml, "<cbc:RegistrationName>([^<]*)<"), find(xml, "<cbc:CompanyID>([^<]*)<"),
                find(xml, "<cbc:IssueDate>([^<]*)<") + "T" + find(xml, "<cbc:IssueTime>([^<]*)<"), find(xml, "<cbc:TaxInclusiveAmount[^>]*>([^<]*)<"),
                find(xml, "<cbc:TaxAmount[^>]*>([^<]*)<"), hash, Base64.getEncoder().encodeToString(sha256((hash + unit.optString("secret")).getBytes(UTF_8)))};
        java.io.ByteArrayOutputStream qr = new java.io.ByteArrayOutputStream();
        for (int tag = 1; tag <= values.length; tag++) {
            byte[] value = values[tag - 1].getBytes(UTF_8);
            qr.write(tag);
            qr.write(value.length);
            qr.write(value, 0, value.length);
        }
        String document = xml.replaceAll(reference("QR"), ""), end = "</cac:AdditionalDocumentReference>";
        int at = document.lastIndexOf(end) + end.length();
        return document.substring(0, at) + "<cac:AdditionalDocumentReference><cbc:ID>QR</cbc:ID><cac:Attachment><cbc:EmbeddedDocumentBinaryObject mimeCode=\"text/plain\">"
                + Base64.getEncoder().encodeToString(qr.toByteArray()) + "</cbc:EmbeddedDocumentBinaryObject></cac:Attachment>" + end + document.substring(at);
    }

    /** The pattern of the document's cac:AdditionalDocumentReference whose cbc:ID is id; group 1 is its content. */
    private static String reference(String id) {
        return "(?s)<cac:AdditionalDocumentReference>\\s*<cbc:ID>" + id + "</cbc:ID>(.*?)</cac:AdditionalDocumentReference>";
    }

    /** Group 1 of the first match of regex in text, trimmed, or "". */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    /** A QR code's tag-length-value fields (one byte each for tag and length) by tag; empty when it is not Base64. */
    private static Map<Integer, String> tlv(String base64) {
        Map<Integer, String> fields = new HashMap<>();
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            for (int i = 0; i + 1 < bytes.length && i + 2 + (bytes[i + 1] & 0xFF) <= bytes.length; i += 2 + (bytes[i + 1] & 0xFF))
                fields.put(bytes[i] & 0xFF, new String(bytes, i + 2, bytes[i + 1] & 0xFF, UTF_8));
        } catch (IllegalArgumentException e) {
            return fields;
        }
        return fields;
    }

    private static JSONObject gatewayError(String code, String message) {
        return obj("type", "ERROR", "code", code, "category", "validation", "message", message, "status", "ERROR");
    }

    // ---- Records: merging bodies, media, views ----

    /** Copies the body into the record; image_data / receipt_data (Base64) and multipart "image"
     * parts are kept as media files and the record gets image / receipt = /media/<file>. */
    private void merge(JSONObject rec, Req r) throws Exception {
        JSONObject body = Store.copy(r.body);
        for (String[] f : FILES) {
            Object data = body.remove(f[0]);
            if (f[0].equals("image_data")) body.remove(f[1]);
            if (!(data instanceof String) || ((String) data).isEmpty()) continue;
            try { body.put(f[2], saveMedia(Base64.getDecoder().decode((String) data), r.body.optString(f[1]))); }
            catch (IllegalArgumentException e) { throw fail(422, "The file is not valid.", "الملف غير صالح."); }
        }
        if (r.files.containsKey("image")) body.put("image", saveMedia(r.files.get("image"), r.fileNames.get("image")));
        copyInto(rec, body);
    }

    private String saveMedia(byte[] bytes, String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String file = uuid() + (dot < 0 ? "" : fileName.substring(dot).toLowerCase(Locale.ROOT));
        store.media.put(file, bytes);
        return "/media/" + file;
    }

    /** A copy of the record with its related records (category, unit, modifiers, nationality, supplier, country, an employee's user) inside. */
    private JSONObject view(String cid, String col, JSONObject rec) throws Exception {
        JSONObject view = Store.copy(rec);
        for (String[] e : EMBEDS) {
            if (!e[0].equals(col) || !view.has(e[1])) continue;
            Map<String, JSONObject> related = store.col(cid, e[2]);
            if (view.get(e[1]) instanceof JSONArray uuids) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < uuids.length(); i++) if (related.containsKey(uuids.optString(i))) list.put(related.get(uuids.optString(i)));
                view.put(e[3], list);
            } else view.put(e[3], related.containsKey(view.optString(e[1])) ? related.get(view.optString(e[1])) : JSONObject.NULL);
        }
        // A country (customers, suppliers, employees) is one of the server's reference list.
        if (view.has("country_uuid")) view.put("country", Objects.requireNonNullElse(Store.find(Store.COUNTRIES, "uuid", view.optString("country_uuid")), JSONObject.NULL));
        // An employee is linked to the user account with the employee's e-mail address, once there is one.
        if (col.equals("employees")) {
            JSONObject user = store.userByEmail(view.optString("email"));
            view.put("user", user == null ? JSONObject.NULL : person(user));
        }
        return view;
    }

    private static JSONObject person(JSONObject user) {
        return obj("uuid", user.optString("uuid"), "first_name", user.optString("first_name"), "last_name", user.optString("last_name"),
                "email", user.optString("email"));
    }

    // ---- Lists ----

    /** Keeps the records matching date, date_from, date_to (on "date"), search (any text value) and
     * each named exact filter (a field, or the uuid of the object <name without _uuid>); newest first. */
    private static List<JSONObject> filter(Collection<JSONObject> all, Req r, String... exact) {
        List<JSONObject> out = new ArrayList<>();
        next:
        for (JSONObject o : all) {
            String day = o.optString("date");
            if ((!r.q("date").isEmpty() && !day.equals(r.q("date"))) || (!r.q("date_from").isEmpty() && day.compareTo(r.q("date_from")) < 0)
                    || (!r.q("date_to").isEmpty() && day.compareTo(r.q("date_to")) > 0) || !matches(o, r.q("search"))) continue;
            for (String f : exact) {
                JSONObject nested = f.endsWith("_uuid") ? o.optJSONObject(f.substring(0, f.length() - 5)) : null;
                String value = o.has(f) ? o.optString(f) : nested != null ? nested.optString("uuid") : "";
                if (!r.q(f).isEmpty() && !r.q(f).equals(value)) continue next;
            }
            out.add(o);
        }
        Collections.reverse(out);
        return out;
    }

    private static boolean matches(JSONObject o, String search) {
        if (search.isEmpty()) return true;
        for (String key : keys(o)) {
            Object v = o.opt(key);
            if (v instanceof String s && s.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) return true;
            if (v instanceof JSONObject nested && matches(nested, search)) return true;
        }
        return false;
    }

    private static JSONObject page(List<JSONObject> all, Req r, String key) {
        int page = 1;
        try { page = Math.max(1, Integer.parseInt(r.q("page"))); } catch (NumberFormatException ignored) { }
        int total = all.size(), from = Math.min(total, (page - 1) * PAGE_SIZE);
        return obj(key, new JSONArray(all.subList(from, Math.min(total, from + PAGE_SIZE))), "pagination", obj("current_page", page,
                "last_page", Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE), "per_page", PAGE_SIZE, "total", total));
    }

    // ---- HTTP plumbing ----

    private interface Handler { Resp handle(Req r, String[] groups) throws Exception; }

    private record Route(String method, Pattern pattern, boolean open, Handler handler) {}

    private record Resp(int status, String type, byte[] bytes) {}

    /** Thrown to answer with an error status; caught in handle(). */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        final JSONObject data;
        final JSONArray errors;

        Fail(int status, JSONObject data, JSONArray errors) { super(null, null, false, false); this.status = status; this.data = data; this.errors = errors; }
    }

    private static Fail fail(int status, String en, String ar) {
        return new Fail(status, new JSONObject(), new JSONArray().put(obj("en", en, "ar", ar)));
    }

    /** Fails with 422 naming every key that is missing or blank. */
    private static void require(JSONObject body, String... keys) {
        JSONArray errors = new JSONArray();
        for (String key : keys)
            if (body.isNull(key) || body.optString(key).trim().isEmpty())
                errors.put(obj("en", "The " + key + " field is required.", "ar", "الحقل " + key + " مطلوب."));
        if (errors.length() > 0) throw new Fail(422, new JSONObject(), errors);
    }

    private static final class Req {
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final String authorization;
        final String acceptVersion;
        JSONObject body = new JSONObject();
        JSONObject user;
        String token = "";

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            acceptVersion = ex.getRequestHeaders().getFirst("Accept-Version");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            try {
                if (type.startsWith("multipart/form-data")) parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9));
                else if (raw.length > 0 && new JSONTokener(new String(raw, UTF_8)).nextValue() instanceof JSONObject o) body = o;
                else if (raw.length > 0) throw fail(400, "The body must be a JSON object.", "يجب أن يكون المحتوى كائن JSON.");
            } catch (JSONException e) {
                throw fail(400, "The body is not valid JSON.", "المحتوى ليس JSON صالحًا.");
            }
        }

        /** Text parts become body fields; file parts go to files (by part name) and fileNames. */
        private void parseMultipart(byte[] raw, String boundary) throws JSONException {
            Pattern name = Pattern.compile("(?<!file)name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
            for (String part : new String(raw, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || head < 0 || !part.endsWith("\r\n")) continue;
                String headers = part.substring(0, head);
                byte[] content = part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1);
                Matcher n = name.matcher(headers), f = fileName.matcher(headers);
                if (!n.find()) continue;
                if (f.find()) { files.put(n.group(1), content); fileNames.put(n.group(1), f.group(1)); }
                else body.put(n.group(1), new String(content, UTF_8));
            }
        }

        String q(String name) { return query.getOrDefault(name, ""); }
    }

    private void open(String method, String path, Handler h) { route(method, path, true, h); }

    private void api(String method, String path, Handler h) { route(method, path, false, h); }

    /** {col} matches a collection path, {action} update|delete|confirm, {kind} items|customers, others one segment. */
    private void route(String method, String path, boolean open, Handler h) {
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append(switch (m.group(1)) {
                case "col" -> "(" + String.join("|", COLLECTIONS.keySet()) + ")";
                case "action" -> "(update|delete|confirm)";
                case "kind" -> "(items|customers)";
                default -> "([^/]+)";
            });
            last = m.end();
        }
        routes.add(new Route(method, Pattern.compile(regex.append(Pattern.quote(path.substring(last))).toString()), open, h));
    }

    private void handle(HttpExchange ex) throws IOException {
        java.util.function.Consumer<String> hook = onRequest;
        if (hook != null) hook.accept(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath());
        Resp resp;
        try {
            if (outage != 0) throw new Fail(outage, new JSONObject(), new JSONArray());
            resp = dispatch(new Req(ex));
        } catch (Fail f) {
            resp = envelope(f.status, f.errors, f.data);
        } catch (Exception e) {
            resp = envelope(500, new JSONArray().put(obj("en", String.valueOf(e), "ar", String.valueOf(e))), new JSONObject());
        }
        ex.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(resp.bytes); }
    }

    private Resp dispatch(Req r) throws Exception {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!route.method.equals(r.method) || !m.matches()) continue;
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++) groups[i] = decode(m.group(i + 1));
            synchronized (store) {
                if (!route.open) authenticate(r);
                return route.handler.handle(r, groups);
            }
        }
        throw fail(404, "Not found.", "غير موجود.");
    }

    /** Unknown token: 401. An unverified user may only use /api/user/...: else 403 asking for verification. */
    private void authenticate(Req r) {
        String auth = Objects.toString(r.authorization, "");
        r.token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String uuid = store.tokens.get(r.token);
        r.user = uuid == null ? null : store.users.get(uuid);
        if (r.user == null) throw fail(401, "Unauthenticated.", "يجب تسجيل الدخول.");
        if (!r.user.optBoolean("email_verified") && !r.path.startsWith("/api/user/"))
            throw new Fail(403, obj("email_verification_required", true), new JSONArray().put(obj("en",
                    "Verify your email address before you start using your account.", "ar", "أكّد بريدك الإلكتروني قبل أن تبدأ باستخدام حسابك.")));
    }

    private static Resp envelope(int status, JSONArray errors, JSONObject data) {
        return new Resp(status, JSON, obj("success", status < 400, "errors", errors, "data", data).toString().getBytes(UTF_8));
    }

    private static Resp ok(JSONObject data) { return envelope(200, new JSONArray(), data); }

    private static Resp ok(Object... keysAndValues) { return ok(obj(keysAndValues)); }

    // ---- Small helpers ----

    /** A JSONObject of key, value pairs; null becomes JSON null. */
    static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                o.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyInto(JSONObject target, JSONObject fields) throws JSONException {
        for (String key : keys(fields)) target.put(key, fields.get(key));
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static String decode(String s) { return URLDecoder.decode(s, UTF_8); }

    private static String uuid() { return UUID.randomUUID().toString(); }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }

    private static byte[] sha256(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] sha512(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-512").digest(bytes); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
