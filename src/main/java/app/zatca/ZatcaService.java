package app.zatca;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import app.sync.ApiClient;
import app.sync.ApiResponses;
import app.sync.DatabaseWriteTask;
import app.sync.DateFormats;
import app.sync.LocalDatabaseHelper;
import app.sync.LocalChangeTask;
import app.sync.ZatcaConstants;
import kotlin.collections.CollectionsKt;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The e-invoicing service the application shares: the device's e-invoicing rows (see
 * ZatcaRepository) together with the server client.
 */
public final class ZatcaService extends ZatcaRepository {
    public final ApiClient api;

    public ZatcaService(LocalDatabaseHelper database, ApiClient api) {
        super(database);
        this.api = api;
    }

    /**
     * The page's integration of this device's terminal for the company (LocalChangeTask's last kind):
     * stored once per company, terminal and environment. data.stored tells whether it was new,
     * data.uuid is the stored integration's uuid, which the page sends back with each attempt.
     */
    public JSONObject storeIntegration(String companyUuid, JSONObject integration, String expiresAt) {
        try {
            String terminalUuid = database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", companyUuid);
            if (terminalUuid == null) {
                return ApiResponses.failure(ApiResponses.noTerminalError());
            }
            Object stored = database.runInTransaction(new LocalChangeTask(this, companyUuid, terminalUuid, UUID.randomUUID().toString(), integration, expiresAt, 8));
            String uuid = database.queryString("SELECT uuid FROM zatca_integrations WHERE company_uuid = ? AND terminal_uuid = ? AND environment = ? AND deleted = 0",
                    companyUuid, terminalUuid, integration.optString("environment"));
            return ApiResponses.success(new JSONObject().put("stored", stored).put("uuid", uuid));
        } catch (Exception error) {
            return failed(error);
        }
    }

    /**
     * The page's next attempt to send a signed invoice to the gateway (DatabaseWriteTask kind 4):
     * checked against the integration and the attempt chain, recorded, then sent to the gateway
     * and its answer stored. While the invoice's last attempt waits for an answer, that attempt is
     * sent again instead; once it is answered the page gets the refreshed invoice.
     */
    public JSONObject resendInvoice(String companyUuid, String invoiceUuid, JSONObject request, String subtype) {
        try {
            String waiting = database.queryString("SELECT uuid FROM zatca_attempts WHERE invoice_uuid = ? AND answered = 0 AND rowid = (SELECT MAX(rowid) FROM zatca_attempts WHERE invoice_uuid = ?)", invoiceUuid, invoiceUuid);
            if (waiting != null && sendAttempt(waiting)) {
                return ApiResponses.success(new JSONObject().put("invoice", refreshInvoiceJson(invoiceUuid)));
            }
            JSONObject answer = (JSONObject) database.runInTransaction(new DatabaseWriteTask(this, companyUuid, request, invoiceUuid, subtype));
            if (answer.optBoolean("success") && sendAttempt(request.optString("uuid"))) {
                answer.getJSONObject("data").put("invoice", refreshInvoiceJson(invoiceUuid));
            }
            return answer;
        } catch (Exception error) {
            return failed(error);
        }
    }

    /**
     * Posts a recorded attempt to the gateway of its integration's environment, as the gateway
     * takes it: the clearance endpoint for a standard invoice (0100000), else the reporting one;
     * HTTP Basic from the integration's binary_security_token and secret. The answer goes into the
     * attempt, which is uploaded again. False when nothing was sent (offline mode, the integration
     * deleted or expired) or no answer came; the attempt then stays unanswered.
     */
    public boolean sendAttempt(String attemptUuid) throws JSONException {
        String data = database.queryString("SELECT data FROM zatca_attempts WHERE uuid = ?", attemptUuid);
        ZatcaIntegration integration = CollectionsKt.firstOrNull(queryZatcaIntegrations(
                "SELECT * FROM zatca_integrations WHERE uuid = (SELECT integration_uuid FROM zatca_attempts WHERE uuid = ?)", attemptUuid));
        if (data == null || integration == null || integration.deleted || isExpired(integration.expiresAt)
                || "offline".equals(database.getSetting("connection_mode", "hybrid"))) {
            return false;
        }
        JSONObject attempt = new JSONObject(data);
        JSONObject credentials = new JSONObject(database.queryString("SELECT data FROM zatca_integrations WHERE uuid = ?", integration.uuid));
        String invoiceUuid = database.queryString("SELECT invoice_uuid FROM zatca_attempts WHERE uuid = ?", attemptUuid);
        JSONObject zatca = new JSONObject(database.queryString("SELECT data FROM invoices WHERE uuid = ?", invoiceUuid)).optJSONObject("zatca");
        JSONObject eInvoice = zatca == null ? null : zatca.optJSONObject("e_invoicing_invoice");
        boolean clearance = eInvoice != null && "0100000".equals(eInvoice.optString("type"));
        Map endpoints = (Map) ZatcaConstants.ENDPOINTS.get(database.queryString("SELECT environment FROM zatca_integrations WHERE uuid = ?", integration.uuid));
        String signed = attempt.optString("invoice_xml_after_signing");
        JSONObject body = new JSONObject().put("invoiceHash", attempt.optString("invoice_hash")).put("uuid", invoiceUuid)
                .put("invoice", Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8)));
        String basic = credentials.optString("binary_security_token") + ":" + credentials.optString("secret");
        int status;
        String text;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) endpoints.get(clearance ? "standard_invoices" : "simplified_invoices")).openConnection();
            connection.setConnectTimeout(ApiClient.INTERACTIVE_TIMEOUT);
            connection.setReadTimeout(ApiClient.INTERACTIVE_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Version", "V2");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            connection.disconnect();
        } catch (IOException error) {
            Log.w("Zatca", "The gateway could not be reached: " + error.getMessage());
            return false;
        }
        // A server error or too many requests is no answer on the invoice.
        if (status < 200 || status >= 500 || status == 429) {
            return false;
        }
        JSONObject response;
        try {
            response = new JSONObject(text);
        } catch (JSONException notJson) {
            response = new JSONObject().put("status", status);
        }
        // Reported or cleared with warnings is a success too.
        boolean success = "REPORTED".equals(response.optString("reportingStatus")) || "CLEARED".equals(response.optString("clearanceStatus"));
        String finalXml = clearance && success ? new String(Base64.getDecoder().decode(response.optString("clearedInvoice")), StandardCharsets.UTF_8) : signed;
        Matcher qr = ZatcaConstants.QR_PATTERN.toPattern().matcher(finalXml);
        String answeredAt = DateFormats.FORMATTER.format(Instant.ofEpochMilli(ApiResponses.currentTime().wallClock));
        attempt.put("answered", true).put("success", success).put("response", response).put("final_invoice_xml", finalXml)
                .put("final_qr_code", qr.find() ? qr.group(1).trim() : "").put("updated_at", answeredAt);
        database.execute("UPDATE zatca_attempts SET data = ?, answered = 1, success = ?, uploaded = 0, upload_errors = '[]' WHERE uuid = ?",
                attempt.toString(), success ? 1 : 0, attemptUuid);
        return true;
    }

    private static JSONObject failed(Exception error) {
        Log.w("Zatca", "The e-invoicing change could not be saved: " + error.getMessage());
        return ApiResponses.failure(ApiResponses.bilingualMessage("The change could not be saved on this device.", "تعذر حفظ التغيير على هذا الجهاز."));
    }
}
