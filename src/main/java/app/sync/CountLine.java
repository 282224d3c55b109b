package app.sync;

/** One counted item of a stock count: the system quantity and the counted quantity. */
public final class CountLine {
    public final String itemUuid;
    public final String name;
    public final long systemQuantity;
    public final long countedQuantity;

    public CountLine(String itemUuid, String name, long systemQuantity, long countedQuantity) {
        this.itemUuid = itemUuid;
        this.name = name;
        this.systemQuantity = systemQuantity;
        this.countedQuantity = countedQuantity;
    }
}
