package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import org.json.JSONObject;

/**
 * Apply step for an item change, given as a 4-arg function (company, action, uuid, change): it
 * replays the change into the local items table with no pending image.
 */
public final class ItemApplier implements Function4 {
    public final int kind;

    public final OutboxStore store;

    public ItemApplier(int kind, OutboxStore store) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final Object invoke(Object companyUuid, Object action, Object uuid, Object changes) {
        try {
            store.applyItem((String) companyUuid, (String) action, (String) uuid, (JSONObject) changes, "", null);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
