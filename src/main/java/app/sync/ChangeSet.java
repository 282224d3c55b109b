package app.sync;

import org.json.JSONArray;

/**
 * One incremental fetch of a collection: the records changed since the last mark, the uuids of all
 * records still on the server, the new mark, and whether the server refused the request (403).
 */
public final class ChangeSet {
    public final JSONArray items;

    public final JSONArray uuids;

    public final String changedAt;

    public final boolean forbidden;

    public ChangeSet(JSONArray items, JSONArray uuids, String changedAt, boolean forbidden) {
        this.items = items;
        this.uuids = uuids;
        this.changedAt = changedAt;
        this.forbidden = forbidden;
    }
}
