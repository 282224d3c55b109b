package app.sync;

/**
 * An expense receipt waiting to be written and sent: its bytes, the pending file name it is
 * stored under (also read as store), and the name shown to the user.
 */
public final class ReceiptFile {
    public final byte[] content;
    public final String storedName;
    public final String store;
    public final String displayName;
    public final Object extra;

    public ReceiptFile(byte[] content, String storedName, String displayName, Object extra) {
        this.content = content;
        this.storedName = storedName;
        this.store = storedName;
        this.displayName = displayName;
        this.extra = extra;
    }
}
