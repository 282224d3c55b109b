package app.sync;

/** The name OutboxStore gives RecordRemovalTask. */
public final class RemovalTask extends RecordRemovalTask {
    public RemovalTask(OutboxStore store, String uuid, String payload, int kind) {
        super(store, uuid, payload, kind);
    }
}
