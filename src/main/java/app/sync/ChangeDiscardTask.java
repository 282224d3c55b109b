package app.sync;

/** The name OutboxStore gives OutboxSyncTask kind 0, which discards one queued change. */
public final class ChangeDiscardTask extends OutboxSyncTask {
    public ChangeDiscardTask(OutboxStore store, OutboxEntry entry, int kind) {
        super(store, entry, kind);
    }
}
