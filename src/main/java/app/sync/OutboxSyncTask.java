package app.sync;

import android.bluetooth.BluetoothSocket;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.Pair;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * kind fixes what source and item must be: 0 a LocalDatabase and OutboxEntry; 1 a
 * CompanySyncRepository and a list of Pairs; 2 a repository and a company uuid; 3 a repository and
 * a JSONArray; 4 a PaymentTerminalService and a JSONObject; any other a byte[] and a holder of a
 * BluetoothSocket. A mismatch throws ClassCastException.
 */
public class OutboxSyncTask implements Function0 {
    public final Object item;
    public final int kind;
    public final Object source;

    public OutboxSyncTask(Object source, Object item, int kind) {
        this.kind = kind;
        this.source = source;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        try {
            String companyUuid;
            String entity;
            String action;
            String entityUuid;
            LocalDatabaseHelper helper;
            String imagePath;
            LocalDatabaseHelper helper2;
            int i;
            Object[] args2;
            switch (kind) {
                case 0:
                    OutboxStore db = (OutboxStore) source;
                    OutboxEntry entry = (OutboxEntry) item;
                    helper = db.database;
                    companyUuid = entry.companyUuid;
                    action = entry.action;
                    entityUuid = entry.entityUuid;
                    // Kind 0 discards an outbox entry, removing the row and its pending image
                    // first.
                    helper.execute("DELETE FROM outbox WHERE uuid = ?", entry.uuid);
                    imagePath = entry.imagePath;
                    db.deletePendingImage(imagePath);
                    LinkedHashMap handlers = db.handlers;
                    entity = entry.entity;
                    FieldHandler handler = (FieldHandler) handlers.get(entity);
                    // With no handler, only a "create" is rolled back locally. For other actions,
                    // only the outbox row is lost.
                    if (handler == null) {
                        if (action.equals("create")) {
                            // Undoing a create also drops every other outbox entry queued for the
                            // same entity uuid, so none is left without its create.
                            ArrayList related = db.findOutboxByEntity(entity, entityUuid);
                            int relatedCount = related.size();
                            for (int j = 0; j < relatedCount; j++) {
                                OutboxEntry relatedEntry = (OutboxEntry) related.get(j);
                                helper.execute("DELETE FROM outbox WHERE uuid = ?", relatedEntry.uuid);
                                db.deletePendingImage(relatedEntry.imagePath);
                            }
                            // Option values are addressed through their parent uuid. Options lose
                            // their values before the option itself.
                            if (entity.equals("option_value")) {
                                db.applyOptionValue(companyUuid, "delete", entry.parentUuid, entityUuid, new JSONObject());
                            } else if (entity.equals("option")) {
                                db.deleteOptionValues(entityUuid);
                                db.applyOption2(companyUuid, "delete", entityUuid, new JSONObject());
                            } else {
                                // References are removed before the record is deleted.
                                db.removeReferences(companyUuid, entity, entityUuid);
                                db.applyChange(entry, "delete", "{}", null);
                            }
                        }
                        return ApiResponses.success(new JSONObject());
                    }
                    if (action.equals("create")) {
                        ArrayList related = db.findOutboxByEntity(entity, entityUuid);
                        int relatedCount = related.size();
                        for (int j = 0; j < relatedCount; j++) {
                            OutboxEntry relatedEntry = (OutboxEntry) related.get(j);
                            helper.execute("DELETE FROM outbox WHERE uuid = ?", relatedEntry.uuid);
                            db.deletePendingImage(relatedEntry.imagePath);
                        }
                    }
                    // With a handler, the same related-entry cleanup runs for creates, and the
                    // entry is then passed to the handler.
                    handler.revert(entry);
                    return ApiResponses.success(new JSONObject());
                case 1:
                    CompanySyncer repository = (CompanySyncer) source;
                    helper2 = repository.database;
                    // Kind 1 unlists every company and then relists those in item. Companies
                    // absent from item, or all of them for an empty list, end with listed = 0.
                    helper2.execute("UPDATE companies SET listed = 0");
                    int i2 = 0;
                    while (true) {
                        ArrayList arrayList = (ArrayList) item;
                        if (i2 < arrayList.size()) {
                            // Each Pair.first must be a JSONObject with a "uuid". A missing one
                            // throws partway, after the reset has run.
                            helper2.execute("UPDATE companies SET listed = 1 WHERE uuid = ?", new Object[]{((JSONObject) ((Pair) arrayList.get(i2)).getFirst()).getString("uuid")});
                            i2++;
                        } else {
                            return Unit.INSTANCE;
                        }
                    }
                case 2:
                    CompanySyncer repository2 = (CompanySyncer) source;
                    companyUuid = (String) item;
                    helper2 = repository2.database;
                    // Kind 2 clears one company's cached data.
                    helper2.execute("DELETE FROM items WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM categories WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM units WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM options WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM modifiers WHERE company_uuid = ?", new Object[]{companyUuid});
                    // Customers not yet uploaded are kept.
                    helper2.execute("DELETE FROM customers WHERE company_uuid = ? AND uploaded = 1", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM nationalities WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM suppliers WHERE company_uuid = ?", new Object[]{companyUuid});
                    // Purchases, stock counts, expenses and employees with a pending "create" in
                    // the outbox are kept, so unsent local records survive.
                    helper2.execute("DELETE FROM purchases WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'purchase' AND action = 'create')", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM stock_counts WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'stock_count' AND action = 'create')", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM expense_categories WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM expenses WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'expense' AND action = 'create')", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM employees WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'employee' AND action = 'create')", new Object[]{companyUuid});
                    helper2.execute("DELETE FROM sync_marks WHERE company_uuid = ?", new Object[]{companyUuid});
                    helper2.execute("UPDATE companies SET synced_at = NULL WHERE uuid = ?", new Object[]{companyUuid});
                    return Unit.INSTANCE;
                case 3:
                    CompanySyncer repository3 = (CompanySyncer) source;
                    JSONArray array = (JSONArray) item;
                    LocalDatabaseHelper helper3 = repository3.database;
                    // Kind 3 replaces the whole countries table, keeping each entry's full JSON in
                    // data. An empty array leaves the table empty.
                    helper3.execute("DELETE FROM countries");
                    for (i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Object[] values = new Object[2];
                        values[0] = jsonObject.getString("uuid");
                        values[1] = jsonObject.toString();
                        helper3.execute("INSERT INTO countries (uuid, data) VALUES (?, ?)", values);
                    }
                    return Unit.INSTANCE;
                case 4:
                    PaymentTerminalService service = (PaymentTerminalService) source;
                    JSONObject jsonObject2 = (JSONObject) item;
                    LocalDatabaseHelper helper4 = (LocalDatabaseHelper) service.store;
                    args2 = new Object[2];
                    args2[0] = jsonObject2.toString();
                    args2[1] = jsonObject2.getString("uuid");
                    // Upsert: update first, and insert only when no row changed. The object must
                    // have a "uuid".
                    if (helper4.executeUpdate("UPDATE payment_terminals SET data = ? WHERE uuid = ?", args2) == 0) {
                        ((LocalDatabaseHelper) service.store).execute("INSERT INTO payment_terminals (uuid, data) VALUES (?, ?)", jsonObject2.getString("uuid"), jsonObject2.toString());
                    }
                    return Unit.INSTANCE;
                default:
                    byte[] data = (byte[]) source;
                    Ref.ObjectRef holder = (Ref.ObjectRef) item;
                    int i3 = 0;
                    while (i3 < data.length) {
                        // Writes go out in chunks of at most 1024 bytes. For example, 2500 bytes
                        // go as 1024, 1024 and 452. An empty array writes nothing but is still
                        // flushed.
                        int min = Math.min(1024, data.length - i3);
                        ((BluetoothSocket) holder.element).getOutputStream().write(data, i3, min);
                        i3 += min;
                    }
                    ((BluetoothSocket) holder.element).getOutputStream().flush();
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
