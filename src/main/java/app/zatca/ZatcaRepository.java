package app.zatca;

import android.database.Cursor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import app.sync.ApiResponses;
import app.sync.LocalDatabaseHelper;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The e-invoicing rows kept on this device: the company's e-invoicing settings, the device's
 * integrations and the attempts sent to the gateway. ZatcaService is this class with the server
 * client beside it.
 */
public class ZatcaRepository {
    public final LocalDatabaseHelper database;

    public ZatcaRepository(LocalDatabaseHelper database) {
        this.database = database;
    }

    /**
     * The company's e_invoicing settings (active, phase, environment) when phase 2 is active, else
     * null.
     */
    public JSONObject companySettings(String companyUuid) throws JSONException {
        String zatca = database.queryString("SELECT zatca FROM companies WHERE uuid = ?", companyUuid);
        JSONObject eInvoicing = zatca == null ? null : new JSONObject(zatca).optJSONObject("e_invoicing");
        if (eInvoicing == null || !eInvoicing.optBoolean("active") || !"phase-2".equals(eInvoicing.optString("phase"))) {
            return null;
        }
        return eInvoicing;
    }

    /**
     * The integration of this device's terminal for the company's current environment, expired or
     * not, or null.
     */
    public ZatcaIntegration findIntegration(String companyUuid) throws JSONException {
        JSONObject settings = companySettings(companyUuid);
        if (settings == null) {
            return null;
        }
        return CollectionsKt.firstOrNull(queryZatcaIntegrations(
                "SELECT * FROM zatca_integrations WHERE company_uuid = ? AND terminal_uuid = (SELECT uuid FROM terminals WHERE company_uuid = ?) AND environment = ? AND deleted = 0",
                companyUuid, companyUuid, settings.optString("environment")));
    }

    /** True once the trusted clock has reached expiresAt, an ISO-8601 time. */
    public static boolean isExpired(String expiresAt) {
        return !Instant.ofEpochMilli(ApiResponses.currentTime().wallClock).isBefore(Instant.parse(expiresAt));
    }

    /** Runs a query over zatca_attempts that selects every column. */
    public List<ZatcaAttempt> queryZatcaAttempts(String sql, String... arguments) {
        List<ZatcaAttempt> attempts = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) {
                attempts.add(new ZatcaAttempt(
                        cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("integration_uuid")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("answered")) == 1));
            }
        }
        return attempts;
    }

    /** Runs a query over zatca_integrations that selects every column. */
    public List<ZatcaIntegration> queryZatcaIntegrations(String sql, String... arguments) {
        List<ZatcaIntegration> integrations = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) {
                integrations.add(new ZatcaIntegration(
                        cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("expires_at")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) == 1));
            }
        }
        return integrations;
    }

    /**
     * The counter and invoice hash of the integration's last attempt, which the next signed
     * invoice continues from, or null before its first attempt.
     */
    public Pair<Long, String> findLastAttempt(String integrationUuid) {
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT invoice_counter, invoice_hash FROM zatca_attempts WHERE integration_uuid = ? ORDER BY invoice_counter DESC LIMIT 1",
                new String[]{integrationUuid})) {
            return cursor.moveToFirst() ? new Pair<>(cursor.getLong(0), cursor.getString(1)) : null;
        }
    }

    /**
     * Copies the invoice's attempts into its stored data (zatca.e_invoicing_invoice_phase_2_attempts,
     * oldest first) and returns the invoice, or null when it is not on this device.
     */
    public JSONObject refreshInvoiceJson(String invoiceUuid) throws JSONException {
        String data = database.queryString("SELECT data FROM invoices WHERE uuid = ?", invoiceUuid);
        if (data == null) {
            return null;
        }
        JSONObject invoice = new JSONObject(data);
        JSONArray attempts = new JSONArray();
        for (String attempt : database.queryStrings("SELECT data FROM zatca_attempts WHERE invoice_uuid = ? ORDER BY rowid", invoiceUuid)) {
            attempts.put(new JSONObject(attempt));
        }
        JSONObject zatca = invoice.optJSONObject("zatca");
        if (zatca == null) {
            zatca = new JSONObject();
            invoice.put("zatca", zatca);
        }
        zatca.put("e_invoicing_invoice_phase_2_attempts", attempts);
        database.execute("UPDATE invoices SET data = ? WHERE uuid = ?", invoice.toString(), invoiceUuid);
        return invoice;
    }
}
