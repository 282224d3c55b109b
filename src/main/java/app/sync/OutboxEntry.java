/*
 * Holds one row of the outbox table as final fields, one per column in the same order, set once by
 * the constructor and never changed; it does no reading or checking of its own.
 */
package app.sync;

/**
 * One row of the outbox table: a local change waiting to be uploaded.
 */
public final class OutboxEntry {

    public final String uuid;

    public final String companyUuid;

    public final String entity;

    public final String entityUuid;

    /**
     * The column is NOT NULL with default '', so a row with no parent reads back as an empty
     * string.
     */
    public final String parentUuid;

    public final String action;

    public final String data;

    public final String imageFile;

    public final String createdByUuid;

    /**
     * JSON text; the column defaults to '[]', an empty array.
     */
    public final String uploadErrors;

    /**
     * Stands for the table's integer sent column, which starts at 0 for new rows and for rows
     * carried over by onUpgrade.
     */
    public final boolean sent;

    public OutboxEntry(String uuid, String companyUuid, String entity, String entityUuid, String parentUuid, String action,
                       String data, String imageFile, String createdByUuid, String uploadErrors, boolean sent) {
        this.uuid = uuid;
        this.companyUuid = companyUuid;
        this.entity = entity;
        this.entityUuid = entityUuid;
        this.parentUuid = parentUuid;
        this.action = action;
        this.data = data;
        this.imageFile = imageFile;
        this.createdByUuid = createdByUuid;
        this.uploadErrors = uploadErrors;
        this.sent = sent;
    }
}
