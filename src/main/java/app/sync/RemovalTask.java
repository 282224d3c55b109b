package app.sync;

/** The name OutboxStore gives DeleteRecordTask2. */
public final class RemovalTask extends DeleteRecordTask2 {
    public RemovalTask(OutboxStore store, String uuid, String payload, int kind) {
        super(store, uuid, payload, kind);
    }
}
