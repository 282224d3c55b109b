package app.zatca;

import android.util.Log;

import java.util.UUID;

import app.sync.ApiClient;
import app.sync.ApiResponses;
import app.sync.DatabaseWriteTask;
import app.sync.LocalDatabaseHelper;
import app.sync.SyncTask2;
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
     * The page's integration of this device's terminal for the company (SyncTask2's last kind):
     * stored once per company, terminal and environment. data.stored tells whether it was new.
     */
    public JSONObject storeIntegration(String companyUuid, JSONObject integration, String expiresAt) {
        try {
            String terminalUuid = database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", companyUuid);
            if (terminalUuid == null) {
                return ApiResponses.failure(ApiResponses.noTerminalError());
            }
            Object stored = database.runInTransaction(new SyncTask2(this, companyUuid, terminalUuid, UUID.randomUUID().toString(), integration, expiresAt, 8));
            return ApiResponses.success(new JSONObject().put("stored", stored));
        } catch (Exception error) {
            return failed(error);
        }
    }

    /**
     * The page's next attempt to send a signed invoice to the gateway (DatabaseWriteTask kind 4):
     * checked against the integration and the attempt chain, then recorded.
     */
    public JSONObject resendInvoice(String companyUuid, String invoiceUuid, JSONObject request, String subtype) {
        try {
            return (JSONObject) database.runInTransaction(new DatabaseWriteTask(this, companyUuid, request, invoiceUuid, subtype));
        } catch (Exception error) {
            return failed(error);
        }
    }

    private static JSONObject failed(Exception error) {
        Log.w("Zatca", "The e-invoicing change could not be saved: " + error.getMessage());
        return ApiResponses.failure(ApiResponses.bilingualMessage("The change could not be saved on this device.", "تعذر حفظ التغيير على هذا الجهاز."));
    }
}
