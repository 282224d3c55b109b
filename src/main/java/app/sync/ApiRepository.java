/*
 * Wraps the website's account, company, ZATCA e-invoicing, currency and support-ticket endpoints
 * in methods that each return a JSONObject, either the server's body or a local failure built by
 * ApiResponses. Every network call goes through one of three senders: sendTicketRequest,
 * sendRequest or postRequest. Each sender reads the connection_mode setting and refuses in offline
 * mode with an English and Arabic message, then calls the shared ApiClient with the background
 * timeout. Account and company deletions count unsent local rows first and refuse while any
 * remain. Profile and company edits check an optional Base64 image and send either a JSON body or
 * a file upload, and successful profile and password changes are written back into the ApiClient
 * session and persisted.
 */
package app.sync;

import android.util.Base64;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRepository {
    /**
     * Local store that supplies the connection mode and counts the rows still marked as not
     * uploaded.
     */
    public final LocalDatabaseHelper settings;
    /**
     * Shared client that performs every request and holds the token and user that changePassword
     * and updateUser replace.
     */
    public final ApiClient session;

    public ApiRepository(LocalDatabaseHelper settings, ApiClient session) {
        this.settings = settings;
        this.session = session;
    }

    public JSONObject createSupportTicket(JSONObject payload) throws JSONException {
        if (payload == null) {
            // With no payload, subject and message fall back to optString's empty string and the
            // ticket request is still sent.
            payload = new JSONObject();
        }
        JSONObject body = new JSONObject()
                .put("subject", payload.optString("subject"))
                .put("message", payload.optString("message"));
        return sendTicketRequest("POST", "/api/support/tickets/create/", body);
    }

    public JSONObject listSupportTickets(int page) throws JSONException {
        // Pages below 1 are clamped, so page 0 or -3 requests "?page=1".
        return sendTicketRequest("GET", "/api/support/tickets/?page=" + (page > 0 ? page : 1), null);
    }

    public JSONObject readSupportTicket(String ticketId) throws UnsupportedEncodingException, JSONException {
        // The id is URL-encoded as UTF-8 so characters such as "/" cannot change the path, and a
        // space becomes "+".
        return sendTicketRequest("GET", QueryBuilder.build("/api/support/tickets/", URLEncoder.encode(ticketId, "UTF-8"), "/read/"), null);
    }

    public JSONObject deleteSupportTicket(String ticketId) throws UnsupportedEncodingException, JSONException {
        // An empty JSON object is sent as the body, where the GET calls send null.
        return sendTicketRequest("POST", QueryBuilder.build("/api/support/tickets/", URLEncoder.encode(ticketId, "UTF-8"), "/delete/"), new JSONObject());
    }

    /**
     * Sender for the ticket methods; unlike sendRequest it never carries a file upload.
     */
    public JSONObject sendTicketRequest(String method, String path, JSONObject body) throws JSONException {
        // Support tickets are kept on the website, so the request is refused in offline mode.
        if (settings.getSetting("connection_mode", "hybrid").equals("offline")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage(
                    "Support tickets are kept on the website, so this needs the connection. "
                            + "Switch the connection mode to Always online or Hybrid first.",
                    "تذاكر الدعم محفوظة في الموقع، لذلك يحتاج هذا إلى الاتصال. "
                            + "غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."
            ));
        }
        ApiResult result = session.request(method, path, body, ApiClient.BACKGROUND_TIMEOUT, null);
        // Any status that isRetryable accepts is turned into the unreachable-site failure, and
        // every other status returns the server body as it is.
        return ApiResponses.isRetryable(result.status)
                ? ApiResponses.failure(ValidationUtils.unreachableSiteError())
                : result.body;
    }

    public JSONObject changePassword(String currentPassword, String newPassword) throws JSONException {
        JSONObject body = new JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword);
        JSONObject response = postRequest("/api/user/change-password/", body, null);
        JSONObject data = response.optJSONObject("data");
        // optString already gives "" for a missing token, so null arises only when the reply has
        // no data object; both cases end as "".
        String token = data != null ? data.optString("token") : null;
        if (token == null) {
            token = "";
        }
        // Only a successful reply with a non-empty token replaces the session token, and
        // persistSession runs after the assignment so the stored session holds the new one. In
        // that case the caller gets a success with empty data instead of the server's data; any
        // other reply is returned unchanged.
        if (response.optBoolean("success") && token.length() != 0) {
            session.token = token;
            session.persistSession();
            response = ApiResponses.success(new JSONObject());
        }
        return response;
    }

    public JSONObject updateUser(JSONObject payload) throws JSONException {
        if (payload == null) {
            // A null payload gets the same invalid-image failure that bad image data gets.
            return ApiResponses.failure(ApiResponses.bilingualMessage("The image is not valid.", "الصورة غير صالحة."));
        }
        JSONObject response;
        ArrayList<Pair<String, String>> fields = new ArrayList<>();
        // Only these three keys are copied: JSON nulls are skipped and other values are turned
        // into text with toString, so 5 becomes "5".
        for (String name : ArraysKt.asList(new String[]{"first_name", "last_name", "phone_number"})) {
            if (payload.has(name) && !payload.isNull(name)) {
                CharSequence value = payload.get(name).toString();
                fields.add(new Pair(name, value));
            }
        }
        Object imageData = payload.opt("image_data");
        CharSequence base64;
        // An image_data value that is not a string, or is empty, skips the upload and leads to a
        // plain JSON update.
        if (imageData instanceof String && (base64 = (CharSequence) imageData).length() > 0) {
            // The regex must match the whole string: letters, digits, "+" and "/", then at most
            // two "=". So "abc+/==" passes, while "ab c" or "ab===" fails.
            if (!Base64Patterns.base64Pattern.matches(base64)) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("The image is not valid.", "الصورة غير صالحة."));
            }
            byte[] imageBytes;
            try {
                // Flag 0 is Base64.DEFAULT. Decoding can still throw for input the regex allows,
                // such as a single character, and that is also reported as an invalid image.
                imageBytes = Base64.decode((String) imageData, 0);
            } catch (IllegalArgumentException e) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("The image is not valid.", "الصورة غير صالحة."));
            }
            String extension = Patterns.extractExtension(payload.optString("image_name"));
            // The file is named "image" plus whatever extractExtension returns for image_name, and
            // the text fields travel inside the same FileEntry with no JSON body.
            response = postRequest("/api/user/update/", null, new FileEntry(fields, "image", "image".concat(extension), imageBytes, null));
        } else {
            JSONObject body = new JSONObject();
            for (Pair field : fields) {
                body.put((String) field.getFirst(), (String) field.getSecond());
            }
            // Other values of the image key are dropped; only an empty string is forwarded with
            // the text fields.
            if (payload.has("image") && Objects.equals(payload.opt("image"), "")) {
                body.put("image", "");
            }
            response = postRequest("/api/user/update/", body, null);
        }
        JSONObject data = response.optJSONObject("data");
        JSONObject user = data != null ? data.optJSONObject("user") : null;
        // The cached session user is replaced and persisted only when the reply succeeds and holds
        // data.user; a success without it leaves the session untouched.
        if (response.optBoolean("success") && user != null) {
            session.user = user;
            session.persistSession();
        }
        return response;
    }

    public JSONObject deleteAccount() throws JSONException {
        // Each query counts one table's rows still waiting to be sent, and the outbox is counted
        // whole. The first non-zero count returns a failure before any request, so with 2 unsent
        // invoices the server is never contacted.
        for (String sql : ArraysKt.asList(new String[]{"SELECT COUNT(*) FROM invoices WHERE uploaded = 0", "SELECT COUNT(*) FROM outbox", "SELECT COUNT(*) FROM customers WHERE uploaded = 0", "SELECT COUNT(*) FROM card_payments WHERE uploaded = 0", "SELECT COUNT(*) FROM zatca_integrations WHERE uploaded = 0", "SELECT COUNT(*) FROM zatca_attempts WHERE uploaded = 0"})) {
            if (settings.queryLong(sql) > 0) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("This device still has sales or changes waiting to be sent. Send them before deleting your account, because nothing is sent once you are gone.", "لا تزال على هذا الجهاز مبيعات أو تغييرات بانتظار الإرسال. أرسلها قبل حذف حسابك، لأن شيئًا لا يُرسل بعد حذفه."));
            }
        }
        return postRequest("/api/user/delete/", new JSONObject(), null);
    }

    public JSONObject createCompany(JSONObject payload) throws JSONException {
        // The Triple holds a JSON body, a file upload and an error. buildCompanyRequest sets
        // exactly one of them, so past the error check exactly one of body and upload reaches
        // sendRequest.
        Triple request = buildCompanyRequest(payload);
        JSONObject error = (JSONObject) request.getThird();
        if (error != null) {
            return ApiResponses.failure(error);
        }
        return sendRequest("POST", "/api/companies/create/", (JSONObject) request.getFirst(), (FileEntry) request.getSecond());
    }

    public JSONObject updateCompany(String uuid, JSONObject payload) throws UnsupportedEncodingException, JSONException {
        Triple request = buildCompanyRequest(payload);
        JSONObject error = (JSONObject) request.getThird();
        if (error != null) {
            return ApiResponses.failure(error);
        }
        return sendRequest("POST", QueryBuilder.build("/api/companies/", URLEncoder.encode(uuid, "UTF-8"), "/update/"), (JSONObject) request.getFirst(), (FileEntry) request.getSecond());
    }

    public JSONObject deleteCompany(String uuid) throws UnsupportedEncodingException, JSONException {
        for (String sql : ArraysKt.asList(new String[]{"SELECT COUNT(*) FROM invoices WHERE company_uuid = ? AND uploaded = 0", "SELECT COUNT(*) FROM outbox WHERE company_uuid = ?", "SELECT COUNT(*) FROM customers WHERE company_uuid = ? AND uploaded = 0", "SELECT COUNT(*) FROM card_payments WHERE company_uuid = ? AND uploaded = 0", "SELECT COUNT(*) FROM zatca_integrations WHERE company_uuid = ? AND uploaded = 0", "SELECT COUNT(*) FROM zatca_attempts WHERE company_uuid = ? AND uploaded = 0"})) {
            // Each count binds this company's uuid to the "?" parameter, so unsent rows of other
            // companies do not block the deletion.
            if (settings.queryLong(sql, uuid) > 0) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("This device still has sales or changes of this company waiting to be sent. Send them before deleting the company.", "لا تزال على هذا الجهاز مبيعات أو تغييرات لهذه الشركة بانتظار الإرسال. أرسلها قبل حذف الشركة."));
            }
        }
        return sendRequest("POST", QueryBuilder.build("/api/companies/", URLEncoder.encode(uuid, "UTF-8"), "/delete/"), new JSONObject(), null);
    }

    public JSONObject readCompanyZatca(String uuid) throws UnsupportedEncodingException, JSONException {
        // The encoded uuid is joined to the prefix once and reused for both reads.
        String base = QueryBuilder.start("/api/companies/", URLEncoder.encode(uuid, "UTF-8"));
        JSONObject eInvoicing = sendRequest("GET", QueryBuilder.append(base, "/zatca/e-invoicing/read/"), null, null);
        // The two reads run in order; a failed first read is returned as it is and the second is
        // never made.
        if (!eInvoicing.optBoolean("success")) {
            return eInvoicing;
        }
        JSONObject currency = sendRequest("GET", QueryBuilder.append(base, "/zatca/e-invoicing/currency/read/"), null, null);
        if (!currency.optBoolean("success")) {
            return currency;
        }
        // getJSONObject throws JSONException when a successful reply lacks data, whereas a missing
        // inner key gives null from opt, and put with null leaves that key out of the result.
        JSONObject currencyData = currency.getJSONObject("data");
        JSONObject result = new JSONObject()
                .put("e_invoicing", eInvoicing.getJSONObject("data").opt("e_invoicing"))
                .put("currency", currencyData.opt("currency"))
                .put("e_invoicing_currency", currencyData.opt("e_invoicing_currency"));
        return ApiResponses.success(result);
    }

    /**
     * The settings parameter hides the database-helper field inside this method; sendRequest still
     * reads the field for the connection mode.
     */
    public JSONObject updateZatcaSettings(String uuid, JSONObject settings) throws UnsupportedEncodingException, JSONException {
        if (settings == null) {
            // A null argument sends active false and empty phase and environment, the optBoolean
            // and optString defaults.
            settings = new JSONObject();
        }
        JSONObject body = new JSONObject()
                .put("active", settings.optBoolean("active"))
                .put("phase", settings.optString("phase"))
                .put("environment", settings.optString("environment"));
        return sendRequest("POST", QueryBuilder.build("/api/companies/", URLEncoder.encode(uuid, "UTF-8"), "/zatca/e-invoicing/update/"), body, null);
    }

    public JSONObject updateExchangeRate(String uuid, String rate) throws UnsupportedEncodingException, JSONException {
        // The rate is sent as the caller's string, with no parsing or range check.
        JSONObject body = new JSONObject().put("exchange_rate", rate);
        return sendRequest("POST", QueryBuilder.build("/api/companies/", URLEncoder.encode(uuid, "UTF-8"), "/zatca/e-invoicing/currency/update/"), body, null);
    }

    /**
     * Sender for the company, ZATCA and currency calls. The upload is null for plain JSON
     * requests.
     */
    public JSONObject sendRequest(String method, String path, JSONObject body, FileEntry upload) throws JSONException {
        // Companies are created and changed on the website, so the request is refused in offline mode.
        if (settings.getSetting("connection_mode", "hybrid").equals("offline")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage(
                    "Companies are created and changed on the website, so this needs the connection. "
                            + "Switch the connection mode to Always online or Hybrid first.",
                    "تُنشأ الشركات وتُعدّل في الموقع، لذلك يحتاج هذا إلى الاتصال. "
                            + "غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."
            ));
        }
        ApiResult result = session.request(method, path, body, ApiClient.BACKGROUND_TIMEOUT, upload);
        return ApiResponses.isRetryable(result.status)
                ? ApiResponses.failure(ValidationUtils.unreachableSiteError())
                : result.body;
    }

    public JSONObject readCurrenciesAndTimeZones() throws JSONException {
        // Runs through sendRequest, so in offline mode the refusal uses the company wording.
        JSONObject currencies = sendRequest("GET", "/api/currencies/", null, null);
        if (!currencies.optBoolean("success")) {
            return currencies;
        }
        // Time zones are fetched only after currencies succeed, and either failure is returned as
        // it is.
        JSONObject timeZones = sendRequest("GET", "/api/companies/time-zones/", null, null);
        if (!timeZones.optBoolean("success")) {
            return timeZones;
        }
        JSONObject result = new JSONObject()
                .put("currencies", currencies.getJSONObject("data").optJSONArray("currencies"))
                .put("time_zones", timeZones.getJSONObject("data").optJSONArray("time_zones"));
        return ApiResponses.success(result);
    }

    /**
     * Sender for the account methods. It always uses POST, and its offline refusal speaks of the
     * account.
     */
    public JSONObject postRequest(String path, JSONObject body, FileEntry upload) throws JSONException {
        if (settings.getSetting("connection_mode", "hybrid").equals("offline")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Your account is kept on the website, so changing it needs the connection. Switch the connection mode to Always online or Hybrid first.", "حسابك محفوظ في الموقع، لذلك يحتاج تعديله إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."));
        }
        ApiResult result = session.request("POST", path, body, ApiClient.BACKGROUND_TIMEOUT, upload);
        return ApiResponses.isRetryable(result.status) ? ApiResponses.failure(ValidationUtils.unreachableSiteError()) : result.body;
    }

    public static Triple buildCompanyRequest(JSONObject payload) throws JSONException {
        if (payload == null) {
            // A null payload yields the invalid-image error, so the callers return a failure.
            return new Triple(null, null, ApiResponses.bilingualMessage("The image is not valid.", "الصورة غير صالحة."));
        }
        ArrayList<Pair<String, String>> fields = new ArrayList<>();
        // ProfileFields.fieldNames decides which keys are copied; nulls are skipped and other
        // values become text.
        for (String name : ProfileFields.fieldNames) {
            if (payload.has(name) && !payload.isNull(name)) {
                CharSequence value = payload.get(name).toString();
                fields.add(new Pair(name, value));
            }
        }
        Object imageData = payload.opt("image_data");
        if (imageData instanceof String) {
            CharSequence base64 = (CharSequence) imageData;
            if (base64.length() > 0) {
                // This check uses ProfileFields.base64Pattern, not Base64Patterns, and runs before
                // decoding as in updateUser.
                if (!ProfileFields.base64Pattern.matches(base64)) {
                    return new Triple(null, null, ApiResponses.bilingualMessage("The image is not valid.", "الصورة غير صالحة."));
                }
                byte[] imageBytes;
                try {
                    imageBytes = Base64.decode((String) imageData, 0);
                } catch (IllegalArgumentException e) {
                    return new Triple(null, null, ApiResponses.bilingualMessage("The image is not valid.", "الصورة غير صالحة."));
                }
                String extension = Patterns.extractExtension(payload.optString("image_name"));
                FileEntry upload = new FileEntry(fields, "image", "image".concat(extension), imageBytes, null);
                // With an upload, the body slot stays null because the text fields ride inside the
                // FileEntry.
                return new Triple(null, upload, null);
            }
        }
        JSONObject body = new JSONObject();
        for (Pair field : fields) {
            String value = (String) field.getSecond();
            body.put((String) field.getFirst(), value);
        }
        // As in updateUser, only an empty-string image is kept in the JSON body.
        if (payload.has("image") && Objects.equals(payload.opt("image"), "")) {
            body.put("image", "");
        }
        return new Triple(body, null, null);
    }
}
