/*
 * Deletes one customer and records the change for sync, along one of two paths set by wasSent.
 * When wasSent is false, the local row and its pending image are removed, and a delete change is
 * recorded only if the row was already marked sent. When wasSent is true, a delete change is
 * recorded and then applied through applyCustomer. Both paths return an empty success response.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class DeleteCustomerTask implements Function0 {
    public final String payload;
    public final boolean wasSent;
    public final String uuid;
    public final OutboxStore outbox;
    public final String companyUuid;

    public DeleteCustomerTask(boolean wasSent, OutboxStore outbox, String uuid, String payload, String companyUuid) {
        this.wasSent = wasSent;
        this.outbox = outbox;
        this.uuid = uuid;
        this.payload = payload;
        this.companyUuid = companyUuid;
    }

    @Override
    public final Object invoke() {
        try {
            String image;
            boolean wasSent = this.wasSent;
            OutboxStore outbox = this.outbox;
            String uuid = this.uuid;
            if (!wasSent) {
                // The sent flag must be read before the row is deleted, because the DELETE below
                // removes it.
                long sent = outbox.database.queryLong("SELECT sent FROM customers WHERE uuid = ?", uuid);
                outbox.database.execute("DELETE FROM customers WHERE uuid = ?", uuid);
                // optString returns an empty string when the payload has no "image" key, and that
                // value is still passed to deletePendingImage.
                image = new JSONObject(this.payload).optString("image");
                outbox.deletePendingImage(image);
                if (sent == 1) {
                    outbox.recordChange(this.companyUuid, "customer", uuid, "", "delete", new JSONObject(), "");
                }
            } else {
                String companyUuid = this.companyUuid;
                outbox.recordChange(companyUuid, "customer", uuid, "", "delete", new JSONObject(), "");
                outbox.applyCustomer(companyUuid, "delete", uuid, "", new JSONObject());
            }
            return ApiResponses.success(new JSONObject());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
