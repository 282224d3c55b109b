/*
 * Writes a company received during sync into the local companies table and marks it listed. invoke
 * first tries an UPDATE by uuid and, when no row matched, inserts a new row with the same values.
 * Only the nested "company" object of the payload is stored as data, and the two booleans become 0
 * or 1. The caller runs the task through Function0.invoke, which returns Unit.
 */
package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CompanySaveTask implements Function0 {
    public final CompanySyncer syncer;
    public final org.json.JSONObject companyPayload;
    public final org.json.JSONObject permissions;
    public final boolean activeSubscription;
    public final boolean owned;
    public final String zatca;
    public final String uuid;

    public CompanySaveTask(CompanySyncer syncer, org.json.JSONObject companyPayload,
                           org.json.JSONObject permissions, boolean activeSubscription,
                           boolean owned, String zatca, String uuid) {
        this.syncer = syncer;
        this.companyPayload = companyPayload;
        this.permissions = permissions;
        this.activeSubscription = activeSubscription;
        this.owned = owned;
        this.zatca = zatca;
        this.uuid = uuid;
    }

    @Override
    public Object invoke() {
        try {
            // getJSONObject throws when the payload has no "company" object, before anything is
            // written, and that checked JSONException leaves through rethrow.
            final var updated = syncer.database.executeUpdate(
                    "UPDATE companies SET data = ?, permissions = ?, active_subscription = ?, owned = ?, zatca = ?, listed = 1 WHERE uuid = ?",
                    companyPayload.getJSONObject("company").toString(),
                    permissions.toString(),
                    activeSubscription ? 1 : 0,
                    owned ? 1 : 0,
                    zatca,
                    uuid
            );
            // Zero updated rows means the uuid has no local row yet, so the same values are
            // inserted; listed is 1 on both paths.
            if (updated == 0) {
                syncer.database.execute(
                        "INSERT INTO companies (uuid, data, permissions, active_subscription, owned, zatca, listed) VALUES (?, ?, ?, ?, ?, ?, 1)",
                        uuid,
                        companyPayload.getJSONObject("company").toString(),
                        permissions.toString(),
                        activeSubscription ? 1 : 0,
                        owned ? 1 : 0,
                        zatca
                );
            }
            return Unit.INSTANCE;
        } catch (org.json.JSONException e) {
            throw rethrow(e);
        }
    }

    // Lets the checked JSONException leave the task unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original exception object is thrown without wrapping; the return type only lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
