package app.sync;

import kotlin.Pair;
import kotlin.jvm.functions.Function4;

/** The name OutboxStore gives ItemSaver. */
public final class NamedSaveTask extends ItemSaver {
    public NamedSaveTask(OutboxStore repository, String companyUuid, String key, String uuid, String entityType, Pair value, Function4 notifier, String query) {
        super(repository, companyUuid, key, uuid, entityType, value, notifier, query);
    }
}
