package app.sync;

/**
 * An invoice or card payment stored while the clock was not yet confirmed, with the time since boot
 * at which it was made.
 */
public final class PendingRecord {
    public final String uuid;

    public final String companyUuid;

    public final String invoiceUuid;

    public final String data;

    public final long clockSinceBoot;

    public PendingRecord(String uuid, String companyUuid, String invoiceUuid, String data, long clockSinceBoot) {
        this.uuid = uuid;
        this.companyUuid = companyUuid;
        this.invoiceUuid = invoiceUuid;
        this.data = data;
        this.clockSinceBoot = clockSinceBoot;
    }
}
