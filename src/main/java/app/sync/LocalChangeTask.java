/*
 * Runs one local database operation when invoked, chosen by kind and set up by the owner, the
 * input, three strings and extra given at construction. Kinds 0 to 6 record a user change: each
 * queues an outbox entry through OutboxStore.enqueue, and most then apply the change to local
 * records. All of kinds 0 to 6 return an ApiResponses.success body, most of them carrying the
 * updated record. Kind 7 applies a server change set to a local table and records its sync mark,
 * and any other kind stores an integration row once. Checked exceptions from the JSON and database
 * calls leave invoke unwrapped through sneakyThrow.
 */
package app.sync;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.zatca.ZatcaRepository;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

// Deferred local database work; `kind` selects which operation runs.
public final class LocalChangeTask implements Function0 {
    /**
     * first is the company uuid in every kind except 7, where it is the table name and second is
     * the company uuid.
     */
    public final int kind;
    /**
     * The service or store the work runs against; its type depends on kind and is cast in invoke.
     */
    public final Object owner;
    public final Object input;
    public final String first;
    public final String second;
    public final String third;
    /**
     * Extra input that differs by kind: an image-name holder, an image name, a name pair, a list
     * of lines, a collection name or an expiry time.
     */
    public final Object extra;

    /**
     * Builds the kind 7 task: owner holds the server's uuids and records, input supplies the
     * database and outbox, first is the local table, second the company uuid, third the outbox
     * entity name and extra the sync collection name.
     */
    public LocalChangeTask(ChangeSet owner, CompanySyncer input, String first, String second, String third, String extra) {
        kind = 7;
        this.owner = owner;
        this.input = input;
        this.first = first;
        this.second = second;
        this.third = third;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    {
                        EmployeeService service = (EmployeeService) this.owner;
                        JSONObject payload = (JSONObject) this.input;
                        // The holder's element is read when the task runs, not when it was built,
                        // so a file name set after construction is the one used.
                        Ref.ObjectRef imageRef = (Ref.ObjectRef) extra;
                        OutboxStore store = service.store;
                        String employeeUuid = this.second;
                        String imageFile = (String) imageRef.element;
                        String companyUuid = this.first;
                        String action = this.third;
                        // The outbox entry is queued with an empty parent uuid, and the local save
                        // then applies the same payload and image name.
                        store.enqueue(companyUuid, "employee", employeeUuid, "", action, payload, imageFile);
                        service.saveEmployee(companyUuid, action, employeeUuid, (String) imageRef.element, payload);
                        JSONObject result = new JSONObject().put("employee", service.store.findRecord("employees", companyUuid, employeeUuid));
                        return ApiResponses.success(result);
                    }
                case 1:
                    {
                        OutboxStore store = (OutboxStore) this.owner;
                        JSONObject payload = (JSONObject) this.input;
                        String imageFile = (String) extra;
                        // Customers are only queued here; no local record is saved, and the
                        // response body is empty.
                        store.enqueue(this.first, "customer", this.second, "", this.third, payload, imageFile);
                        return ApiResponses.success(new JSONObject());
                    }
                case 2:
                    {
                        OutboxStore store = (OutboxStore) this.owner;
                        String action = (String) this.input;
                        Pair name = (Pair) extra;
                        String valueUuid = this.second;
                        // Only the first part of the name pair is sent and saved, and the value is
                        // queued with its option's uuid as parent.
                        JSONObject payload = new JSONObject().put("name", name.getFirst());
                        String companyUuid = this.first;
                        String optionUuid = this.third;
                        store.enqueue(companyUuid, "option_value", valueUuid, optionUuid, action, payload, "");
                        JSONObject saved = new JSONObject().put("name", name.getFirst());
                        store.saveOptionValue(companyUuid, action, optionUuid, valueUuid, saved);
                        JSONObject result = new JSONObject();
                        Object option = store.findRecord("options", companyUuid, optionUuid);
                        // A missing option becomes JSON null, so the "option" key is still present
                        // in the response instead of being dropped by put.
                        JSONObject response = result.put("option", option == null ? JSONObject.NULL : option);
                        return ApiResponses.success(response);
                    }
                case 3:
                    {
                        OutboxStore store = (OutboxStore) this.owner;
                        JSONObject payload = (JSONObject) this.input;
                        Ref.ObjectRef imageRef = (Ref.ObjectRef) extra;
                        String itemUuid = this.second;
                        String imageFile = (String) imageRef.element;
                        String companyUuid = this.first;
                        String action = this.third;
                        store.enqueue(companyUuid, "item", itemUuid, "", action, payload, imageFile);
                        store.saveItem(companyUuid, action, itemUuid, payload, (String) imageRef.element, null);
                        JSONObject result = new JSONObject();
                        Object item = store.findRecord("items", companyUuid, itemUuid);
                        // Falls back to JSON null for a missing item, as kind 2 does for the
                        // option.
                        JSONObject response = result.put("item", item == null ? JSONObject.NULL : item);
                        return ApiResponses.success(response);
                    }
                case 4:
                    {
                        EmployeeService service = (EmployeeService) this.owner;
                        JSONObject payload = (JSONObject) this.input;
                        ArrayList items = (ArrayList) extra;
                        OutboxStore store = service.store;
                        String companyUuid = this.first;
                        String purchaseUuid = this.second;
                        // A purchase is always queued and saved as "confirm", and its lines go to
                        // adjustQuantities only after the purchase is saved.
                        store.enqueue(companyUuid, "purchase", purchaseUuid, "", "confirm", payload, "");
                        service.savePurchase(companyUuid, "confirm", purchaseUuid, this.third, payload);
                        service.adjustQuantities(companyUuid, items, 1);
                        JSONObject result = new JSONObject().put("purchase", store.findRecord("purchases", companyUuid, purchaseUuid));
                        return ApiResponses.success(result);
                    }
                case 5:
                    {
                        EmployeeService service = (EmployeeService) this.owner;
                        JSONObject payload = (JSONObject) this.input;
                        ArrayList items = (ArrayList) extra;
                        OutboxStore store = service.store;
                        String countUuid = this.second;
                        String companyUuid = this.first;
                        // Stock counts are always queued as "create" and saved with third as an
                        // extra argument before quantities are adjusted.
                        store.enqueue(companyUuid, "stock_count", countUuid, "", "create", payload, "");
                        service.saveStockCount(companyUuid, countUuid, this.third, payload);
                        service.adjustQuantities(companyUuid, items, 1);
                        JSONObject result = new JSONObject().put("stock_count", store.findRecord("stock_counts", companyUuid, countUuid));
                        return ApiResponses.success(result);
                    }
                case 6:
                    {
                        EmployeeService service = (EmployeeService) this.owner;
                        JSONObject payload = (JSONObject) this.input;
                        List items = (List) extra;
                        OutboxStore store = service.store;
                        String adjustmentUuid = this.second;
                        String companyUuid = this.first;
                        // No adjustment record is saved locally: the change is queued and the
                        // quantities adjusted, and the response carries the item named by third
                        // rather than the adjustment.
                        store.enqueue(companyUuid, "stock_adjustment", adjustmentUuid, "", "create", payload, "");
                        service.adjustQuantities(companyUuid, items, 1);
                        JSONObject result = new JSONObject();
                        OutboxStore itemStore = service.store;
                        String itemUuid = this.third;
                        JSONObject response = result.put("item", itemStore.findRecord("items", companyUuid, itemUuid));
                        return ApiResponses.success(response);
                    }
                case 7:
                    {
                        ChangeSet changes = (ChangeSet) this.owner;
                        CompanySyncer syncer = (CompanySyncer) this.input;
                        String collection = (String) extra;
                        // Set of every uuid the server reported for this table, used below to find
                        // local rows it no longer lists.
                        HashSet remoteUuids = new HashSet<>();
                        JSONArray uuids = changes.uuids;
                        JSONArray items = changes.items;
                        int length = uuids.length();
                        for (int i = 0; i < length; i++) {
                            remoteUuids.add(uuids.getString(i));
                        }
                        LocalDatabaseHelper database = syncer.database;
                        String table = this.first;
                        String query = QueryBuilder.concat("SELECT uuid FROM ", table, " WHERE company_uuid = ?");
                        String[] queryArgs = new String[1];
                        String companyUuid = this.second;
                        queryArgs[0] = companyUuid;
                        // Lists every local uuid for the company in the table; any not in the
                        // server set is deleted.
                        ArrayList localUuids = database.queryColumn(query, queryArgs);
                        int size = localUuids.size();
                        int i = 0;
                        while (i < size) {
                            Object value = localUuids.get(i);
                            i++;
                            String localUuid = (String) value;
                            if (!remoteUuids.contains(localUuid)) {
                                OutboxStore store = syncer.outbox;
                                // Rows still waiting to be created on the server are kept.
                                if (store.database.queryFirst("SELECT uuid FROM outbox WHERE entity = ? AND entity_uuid = ? AND action = 'create'",
                                        this.third, localUuid) == null) {
                                    database.execute(QueryBuilder.concat("DELETE FROM ", table, " WHERE uuid = ?"), localUuid);
                                }
                            }
                        }
                        int itemCount = items.length();
                        for (int index = 0; index < itemCount; index++) {
                            Object[] insertArgs = new Object[3];
                            Object[] deleteArgs = new Object[1];
                            JSONObject item = items.getJSONObject(index);
                            // Each server record replaces any local row with its uuid by a delete
                            // and then an insert, so the table holds one row per uuid, and the
                            // data column keeps the whole record as JSON text.
                            String deleteSql = QueryBuilder.concat("DELETE FROM ", table, " WHERE uuid = ?");
                            deleteArgs[0] = item.getString("uuid");
                            database.execute(deleteSql, deleteArgs);
                            String insertSql = "INSERT INTO " + table + " (uuid, company_uuid, data) VALUES (?, ?, ?)";
                            insertArgs[0] = item.getString("uuid");
                            insertArgs[1] = companyUuid;
                            insertArgs[2] = item.toString();
                            database.execute(insertSql, insertArgs);
                        }
                        // The sync mark for this company and collection is replaced the same way,
                        // leaving one row that holds the server's changedAt.
                        database.execute("DELETE FROM sync_marks WHERE company_uuid = ? AND collection = ?", companyUuid, collection);
                        database.execute("INSERT INTO sync_marks (company_uuid, collection, changed_at) VALUES (?, ?, ?)", companyUuid, collection,
                                changes.changedAt);
                        // Returns Unit as the Function0 result, since this kind builds no
                        // response.
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        ZatcaRepository repository = (ZatcaRepository) this.owner;
                        String[] lookupArgs = new String[3];
                        JSONObject integration = (JSONObject) this.input;
                        String expiresAt = (String) extra;
                        LocalDatabaseHelper database = repository.database;
                        String environment = integration.optString("environment");
                        String companyUuid = lookupArgs[0] = this.first;
                        String terminalUuid = lookupArgs[1] = this.second;
                        lookupArgs[2] = environment;
                        boolean inserted;
                        // An active row (deleted = 0) for the same company, terminal and
                        // environment means nothing is stored and false is returned.
                        if (database.queryFirst("SELECT uuid FROM zatca_integrations WHERE company_uuid = ? AND terminal_uuid = ? AND environment = ? AND deleted = 0",
                                lookupArgs) != null) {
                            inserted = false;
                        } else {
                            Object[] values = new Object[7];
                            // Copies the integration through its JSON text, so removing the key
                            // and adding created_at leave the caller's object unchanged. The
                            // private key is kept only in its own column, as the bytes KeyCodec
                            // returns.
                            JSONObject data = new JSONObject(integration.toString());
                            data.remove("private_key");
                            // created_at is the current time from ApiResponses.currentTime,
                            // written with the shared formatter.
                            data.put("created_at", DateFormats.FORMATTER.format(Instant.ofEpochMilli(ApiResponses.currentTime().epochMillis)));
                            String integrationEnvironment = integration.optString("environment");
                            String dataJson = data.toString();
                            String privateKey = integration.optString("private_key");
                            byte[] keyBytes = KeyCodec.toBytes(privateKey);
                            // third becomes the new row's uuid and extra its expires_at.
                            values[0] = this.third;
                            values[1] = companyUuid;
                            values[2] = terminalUuid;
                            values[3] = integrationEnvironment;
                            values[4] = dataJson;
                            values[5] = keyBytes;
                            values[6] = expiresAt;
                            database.execute("INSERT INTO zatca_integrations (uuid, company_uuid, terminal_uuid, environment, data, private_key, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                                    values);
                            inserted = true;
                        }
                        // True only when a new row was inserted.
                        return inserted;
                    }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure, checked ones included, without wrapping; the throw keyword is
            // there only for the compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the kind 6 task: first is the company uuid, second the adjustment uuid, third the
     * item uuid and extra the lines to adjust.
     */
    public LocalChangeTask(EmployeeService owner, String first, String second, JSONObject input, List extra, String third) {
        kind = 6;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.input = input;
        this.extra = extra;
        this.third = third;
    }

    /**
     * General constructor for the other kinds, with kind passed in and input taken as any object.
     */
    public LocalChangeTask(Object owner, String first, String second, String third, Object input, Serializable extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.input = input;
        this.extra = extra;
    }

    /**
     * Same as above, but with input typed as a JSONObject and given before third.
     */
    public LocalChangeTask(Object owner, String first, String second, JSONObject input, String third, Serializable extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.input = input;
        this.third = third;
        this.extra = extra;
    }

    // Rethrows checked exceptions from invoke(), which declares none.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is unchecked and erased, so the original throwable is thrown
        // as it is, while the compiler treats the call as throwing only an unchecked exception.
        throw (T) thrown;
    }
}
