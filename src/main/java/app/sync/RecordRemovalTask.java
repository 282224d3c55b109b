/*
 * Removes one record for the outbox in one of two ways, chosen by kind. Kind 0 deletes a customer
 * that was never uploaded, along with its pending image. Any other kind deletes an option and its
 * values, then records and applies that deletion. Both return an empty success response.
 */
package app.sync;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public class RecordRemovalTask implements Function0 {
    public final String payload;
    public final OutboxStore outbox;
    public final int kind;
    public final String uuid;

    public RecordRemovalTask(OutboxStore outbox, String uuid, String payload, int kind) {
        this.kind = kind;
        this.outbox = outbox;
        this.uuid = uuid;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    LocalDatabaseHelper database = outbox.database;
                    // The uploaded = 0 condition leaves an uploaded customer's row in place, but
                    // the image named in the payload is still deleted.
                    database.execute("DELETE FROM customers WHERE uuid = ? AND uploaded = 0", uuid);
                    String image = new JSONObject(payload).optString("image");
                    outbox.deletePendingImage(image);
                    return ApiResponses.success(new JSONObject());
                default:
                    // In this branch payload holds the company uuid, not JSON, and is passed as
                    // the first argument to both recordChange and applyOption.
                    outbox.deleteOptionValues(uuid);
                    outbox.recordChange(payload, "option", uuid, "", "delete", new JSONObject(), "");
                    outbox.applyOption(payload, "delete", uuid, new JSONObject());
                    return ApiResponses.success(new JSONObject());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
