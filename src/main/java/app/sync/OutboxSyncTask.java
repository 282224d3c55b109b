/*
 * Runs one of six actions chosen by kind, casting source and item to what that action needs. Kind
 * 0 drops an outbox entry and undoes its local effect. Kinds 1 to 3 use a CompanySyncer's database
 * to mark listed companies, wipe a company's synced data, or replace the countries table. Kind 4
 * upserts a payment terminal, and any other kind streams bytes to a Bluetooth socket. Checked
 * exceptions from any action escape unwrapped through sneakyThrow.
 */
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
 * The types of source and item depend on kind, so a mismatched pair fails with a
 * ClassCastException inside invoke.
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
            LocalDatabaseHelper database;
            String imagePath;
            LocalDatabaseHelper syncerDatabase;
            int i;
            Object[] args;
            switch (kind) {
                case 0:
                    OutboxStore store = (OutboxStore) source;
                    OutboxEntry entry = (OutboxEntry) item;
                    database = store.database;
                    companyUuid = entry.companyUuid;
                    action = entry.action;
                    entityUuid = entry.entityUuid;
                    // The entry's own row and pending image are removed first, whatever the entity
                    // or action, so even a non-create entry without a handler is dropped from the
                    // outbox.
                    database.execute("DELETE FROM outbox WHERE uuid = ?", entry.uuid);
                    imagePath = entry.imageFile;
                    store.deletePendingImage(imagePath);
                    LinkedHashMap handlers = store.handlers;
                    entity = entry.entity;
                    FieldHandler handler = (FieldHandler) handlers.get(entity);
                    // Without a registered FieldHandler, only "create" entries undo anything
                    // locally; other actions just lose their outbox row and image.
                    if (handler == null) {
                        if (action.equals("create")) {
                            // For a discarded create, every other outbox entry for the same entity
                            // and uuid is also deleted, together with its pending image.
                            ArrayList related = store.findOutboxByEntity(entity, entityUuid);
                            int relatedCount = related.size();
                            for (int j = 0; j < relatedCount; j++) {
                                OutboxEntry relatedEntry = (OutboxEntry) related.get(j);
                                database.execute("DELETE FROM outbox WHERE uuid = ?", relatedEntry.uuid);
                                store.deletePendingImage(relatedEntry.imageFile);
                            }
                            if (entity.equals("option_value")) {
                                // Option values are addressed through their parent, so
                                // entry.parentUuid is passed along with the value's own uuid.
                                store.applyOptionValue(companyUuid, "delete", entry.parentUuid, entityUuid, new JSONObject());
                            } else if (entity.equals("option")) {
                                // The option's values are deleted before the option itself is
                                // deleted.
                                store.deleteOptionValues(entityUuid);
                                store.applyOption(companyUuid, "delete", entityUuid, new JSONObject());
                            } else {
                                // Any other entity first has references to it removed, then its
                                // local record is deleted through applyChange with an empty JSON
                                // body.
                                store.removeReferences(companyUuid, entity, entityUuid);
                                store.applyChange(entry, "delete", "{}", null);
                            }
                        }
                        return ApiResponses.success(new JSONObject());
                    }
                    // With a handler, the same cleanup of related outbox entries runs for creates,
                    // and handler.revert then undoes the entry for every action.
                    if (action.equals("create")) {
                        ArrayList related = store.findOutboxByEntity(entity, entityUuid);
                        int relatedCount = related.size();
                        for (int j = 0; j < relatedCount; j++) {
                            OutboxEntry relatedEntry = (OutboxEntry) related.get(j);
                            database.execute("DELETE FROM outbox WHERE uuid = ?", relatedEntry.uuid);
                            store.deletePendingImage(relatedEntry.imageFile);
                        }
                    }
                    handler.revert(entry);
                    return ApiResponses.success(new JSONObject());
                case 1:
                    CompanySyncer syncer = (CompanySyncer) source;
                    syncerDatabase = syncer.database;
                    // Every company is reset to unlisted first, so any company missing from item
                    // stays at 0; an empty list leaves all companies unlisted.
                    syncerDatabase.execute("UPDATE companies SET listed = 0");
                    int index = 0;
                    while (true) {
                        ArrayList companies = (ArrayList) item;
                        if (index < companies.size()) {
                            // Each element is a Pair whose first value is a company JSONObject;
                            // getString throws if it has no "uuid" key, and the exception is
                            // rethrown.
                            syncerDatabase.execute("UPDATE companies SET listed = 1 WHERE uuid = ?", new Object[]{((JSONObject) ((Pair) companies.get(index)).getFirst()).getString("uuid")});
                            index++;
                        } else {
                            return Unit.INSTANCE;
                        }
                    }
                case 2:
                    CompanySyncer companySyncer = (CompanySyncer) source;
                    companyUuid = (String) item;
                    syncerDatabase = companySyncer.database;
                    // Clears the company's synced data and resets its sync state by deleting
                    // sync_marks and nulling synced_at.
                    syncerDatabase.execute("DELETE FROM items WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM categories WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM units WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM options WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM modifiers WHERE company_uuid = ?", new Object[]{companyUuid});
                    // Only uploaded customers are deleted, so customers still held only on this
                    // device survive the wipe.
                    syncerDatabase.execute("DELETE FROM customers WHERE company_uuid = ? AND uploaded = 1", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM nationalities WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM suppliers WHERE company_uuid = ?", new Object[]{companyUuid});
                    // Purchases, stock counts, expenses and employees that are still queued as
                    // outbox creates are kept, so unsent records are not lost.
                    syncerDatabase.execute("DELETE FROM purchases WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'purchase' AND action = 'create')", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM stock_counts WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'stock_count' AND action = 'create')", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM expense_categories WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM expenses WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'expense' AND action = 'create')", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM employees WHERE company_uuid = ? AND uuid NOT IN (SELECT entity_uuid FROM outbox WHERE entity = 'employee' AND action = 'create')", new Object[]{companyUuid});
                    syncerDatabase.execute("DELETE FROM sync_marks WHERE company_uuid = ?", new Object[]{companyUuid});
                    syncerDatabase.execute("UPDATE companies SET synced_at = NULL WHERE uuid = ?", new Object[]{companyUuid});
                    return Unit.INSTANCE;
                case 3:
                    CompanySyncer countriesSyncer = (CompanySyncer) source;
                    JSONArray array = (JSONArray) item;
                    LocalDatabaseHelper countriesDatabase = countriesSyncer.database;
                    // The countries table is replaced in full: every row is deleted, then each
                    // array element is inserted with its uuid and its whole JSON text.
                    countriesDatabase.execute("DELETE FROM countries");
                    for (i = 0; i < array.length(); i++) {
                        JSONObject country = array.getJSONObject(i);
                        Object[] values = new Object[2];
                        values[0] = country.getString("uuid");
                        values[1] = country.toString();
                        countriesDatabase.execute("INSERT INTO countries (uuid, data) VALUES (?, ?)", values);
                    }
                    return Unit.INSTANCE;
                case 4:
                    PaymentTerminalService service = (PaymentTerminalService) source;
                    JSONObject terminal = (JSONObject) item;
                    LocalDatabaseHelper terminalsDatabase = (LocalDatabaseHelper) service.store;
                    args = new Object[2];
                    args[0] = terminal.toString();
                    args[1] = terminal.getString("uuid");
                    // Works as an upsert: the UPDATE is tried first, and only when it changes zero
                    // rows is a new terminal row inserted with the same uuid and JSON.
                    if (terminalsDatabase.executeUpdate("UPDATE payment_terminals SET data = ? WHERE uuid = ?", args) == 0) {
                        ((LocalDatabaseHelper) service.store).execute("INSERT INTO payment_terminals (uuid, data) VALUES (?, ?)", terminal.getString("uuid"), terminal.toString());
                    }
                    return Unit.INSTANCE;
                default:
                    byte[] data = (byte[]) source;
                    Ref.ObjectRef holder = (Ref.ObjectRef) item;
                    int offset = 0;
                    // Writes in chunks of at most 1024 bytes; for 2500 bytes the chunks are 1024,
                    // 1024 and 452, and offset ends at 2500.
                    while (offset < data.length) {
                        int chunk = Math.min(1024, data.length - offset);
                        ((BluetoothSocket) holder.element).getOutputStream().write(data, offset, chunk);
                        offset += chunk;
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
