/*
 * Keeps a local outbox of catalogue and customer changes made on this device, keeps the local
 * SQLite tables in step with them, and later uploads the queued rows to the server. The save and
 * delete methods validate input and then hand a task object to runRequest. The apply methods write
 * the resulting records into the local tables and refresh the items or customers that embed them.
 * recordChange merges a new change into an earlier pending row for the same entity, or drops such
 * rows. syncPending reads the outbox in a fixed order, marks each row sent, and posts it using
 * endpointFor and buildRequest; finishUpload then moves pending images into place. The fetch and
 * copy methods go online through sendRequest, which refuses when connection_mode is "offline". The
 * handlers map lets extra entity kinds supply their own apply, body, endpoint, display name and
 * ordering.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import app.sync.QueryBuilder;
import app.supplier.SupplierHandler;

public final class OutboxStore {
    /**
     * Maps an entity name to an object cast to FieldHandler. applyChange (for unknown entities),
     * finishUpload, buildPendingChanges, buildRequest and endpointFor consult it before their
     * built-in logic, and buildEntityOrderClause and syncPending add one SQL WHEN clause per
     * entry. Being a LinkedHashMap, it emits those clauses in insertion order.
     */
    public final LinkedHashMap handlers;
    /**
     * Every table read and write in this class goes through this helper, either through its own
     * query methods or through the SQLiteDatabase it returns.
     */
    public final LocalDatabaseHelper database;
    /**
     * Its user JSON supplies the uuid stored as created_by_uuid and used to filter uploads.
     * syncPending also checks its connection and session state before and during each upload.
     */
    public final ApiClient api;
    /**
     * Only its primary value is read here, cast to File, as the directory that holds pending and
     * kept image files.
     */
    public final SupplierHandler storage;

    /**
     * The handlers map starts empty, so until entries are added every entity takes the built-in
     * paths.
     */
    public OutboxStore(LocalDatabaseHelper localDatabaseHelper, ApiClient apiClient, SupplierHandler storage) {
        this.database = localDatabaseHelper;
        this.api = apiClient;
        this.storage = storage;
        this.handlers = new LinkedHashMap();
    }

    /**
     * Scans the item's "modifiers" array for an object whose uuid equals the given one. A missing
     * array gives false.
     */
    public static boolean hasModifier(String uuid, JSONObject item) {
        JSONArray modifiers = item.optJSONArray("modifiers");
        if (modifiers != null) {
            int length = modifiers.length();
            for (int i = 0; i < length; i++) {
                JSONObject modifier = modifiers.optJSONObject(i);
                // A non-object entry compares as null, so it can match only when uuid itself is
                // null.
                if (Objects.equals(modifier != null ? modifier.optString("uuid") : null, uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reduces a stored record to the {uuid, name} reference embedded in items. A null record
     * becomes JSONObject.NULL, so a uuid with no stored record clears the reference instead of
     * failing.
     */
    public static Object toReference(JSONObject record) throws JSONException {
        if (record == null) {
            return JSONObject.NULL;
        }
        // getString throws JSONException when the record has no uuid. optString gives "" for a
        // missing name.
        return new JSONObject().put("uuid", record.getString("uuid")).put("name", record.optString("name"));
    }

    /**
     * Same scan as hasModifier, but over an option's "values" array. It is used to check that a
     * value belongs to its option before saving or deleting it.
     */
    public static boolean hasOptionValue(String uuid, JSONObject option) {
        JSONArray values = option.optJSONArray("values");
        if (values != null) {
            int length = values.length();
            for (int i = 0; i < length; i++) {
                JSONObject value = values.optJSONObject(i);
                if (Objects.equals(value != null ? value.optString("uuid") : null, uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a Pair of the cleaned name and an error; exactly one of them carries meaning. Text
     * of length 0 yields the required error, and text longer than 255 characters yields
     * tooLong(255, label). For example, 256 characters fail and 255 pass, returned as (name,
     * null).
     */
    public static Pair validateName(Object value, JSONObject requiredError, JSONObject label) throws JSONException {
        String name = ValidationUtils.text(value);
        if (name.length() == 0) {
            return new Pair("", requiredError);
        }
        // The limit is checked on the value returned by ValidationUtils.text, not on the raw
        // input.
        if (name.length() > 255) {
            return new Pair("", ValidationUtils.tooLong(255, label));
        }
        return new Pair(name, null);
    }

    /**
     * Each single-record delete for a named entity goes through deleteRecord, which checks that
     * the record exists in this company first. The last argument is the function handed to the
     * write task.
     */
    public final JSONObject deleteItem(String companyUuid, String uuid) throws JSONException {
        return deleteRecord("item", "items", companyUuid, uuid,
                ApiResponses.message("Item not found.", "الصنف غير موجود."),
                new ItemApplier(2, this));
    }

    public final JSONObject deleteModifier(String companyUuid, String uuid) throws JSONException {
        return deleteRecord("modifier", "modifiers", companyUuid, uuid,
                ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."),
                new ActionDispatcher(4, this, OutboxStore.class, "applyModifier", "applyModifier(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 1));
    }

    public final JSONObject deleteNationality(String companyUuid, String uuid) throws JSONException {
        return deleteRecord("nationality", "nationalities", companyUuid, uuid,
                ApiResponses.message("Nationality not found.", "الجنسية غير موجودة."),
                new ActionDispatcher(4, this, OutboxStore.class, "applyNationality", "applyNationality(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 2));
    }

    /**
     * An option is checked for existence here rather than in deleteRecord. The removal is then
     * left to RecordRemovalTask.
     */
    public final JSONObject deleteOption(String companyUuid, String uuid) throws JSONException {
        if (findRecord("options", companyUuid, uuid) == null) {
            return ApiResponses.failure(ApiResponses.message("Option not found.", "الخيار غير موجود."));
        }
        return runRequest(new RecordRemovalTask(this, uuid, companyUuid, 1));
    }

    /**
     * The option is checked before the value, so an unknown option reports "Option not found."
     * even when the value uuid is also unknown.
     */
    public final JSONObject deleteOptionValue(String companyUuid, String optionUuid, String valueUuid) throws JSONException {
        JSONObject option = findRecord("options", companyUuid, optionUuid);
        if (option == null) {
            return ApiResponses.failure(ApiResponses.message("Option not found.", "الخيار غير موجود."));
        }
        if (!hasOptionValue(valueUuid, option)) {
            return ApiResponses.failure(ApiResponses.message("Option value not found.", "قيمة الخيار غير موجودة."));
        }
        return runRequest(new PostingTask(this, companyUuid, valueUuid, optionUuid, 3));
    }

    /**
     * Removes every queued option_value row whose parent is the given option. The row uuids are
     * collected with one query and then deleted one by one by uuid.
     */
    public final void removeOptionValueChanges(String parentUuid) throws IOException {
        String[] args = {parentUuid};
        LocalDatabaseHelper localDatabaseHelper = database;
        // parent_uuid on option_value rows holds the option uuid, as insertOutbox stores it and
        // endpointFor reads it.
        ArrayList list = localDatabaseHelper.queryStrings("SELECT uuid FROM outbox WHERE entity = 'option_value' AND parent_uuid = ?", args);
        int size = list.size();
        int i = 0;
        while (i < size) {
            Object[] deleteArgs = new Object[1];
            Object next = list.get(i);
            i++;
            deleteArgs[0] = (String) next;
            localDatabaseHelper.execute("DELETE FROM outbox WHERE uuid = ?", deleteArgs);
        }
    }

    /**
     * Deletes a file only when the last path segment starts with "pending-". An empty name, or a
     * server path such as "/media/x.jpg", is left alone.
     */
    public final void deletePendingImage(String fileName) {
        if (fileName.length() != 0) {
            String name = new File(fileName).getName();
            // The test uses File.getName, so a directory prefix on a stored name does not block
            // the check.
            if (name.startsWith("pending-")) {
                try {
                    // pendingFile resolves the name inside the storage directory. The boolean
                    // result of delete is ignored, and a thrown error is only logged.
                    pendingFile(fileName).delete();
                } catch (Exception e) {
                    Log.w("Outbox", "The pending image " + fileName + " could not be deleted: " + e.getMessage());
                }
            }
        }
    }

    public final JSONObject deleteUnit(String companyUuid, String uuid) throws JSONException {
        return deleteRecord("unit", "units", companyUuid, uuid,
                ApiResponses.message("Unit not found.", "الوحدة غير موجودة."),
                new ActionDispatcher(4, this, OutboxStore.class, "applyUnit", "applyUnit(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 3));
    }

    /**
     * Looks for an outbox row with this uuid first. If there is none, the uuid is treated as a
     * customer that has not been uploaded yet, which matches how buildPendingChanges lists such
     * customers using their own uuid.
     */
    public final JSONObject discardChange(String uuid) {
        OutboxEntry entry = (OutboxEntry) CollectionsKt.firstOrNull(queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE uuid = ?",
                uuid));
        // No outbox row was found, so the customers table is the only remaining place this change
        // can live.
        if (entry == null) {
            String[] args = {uuid};
            // uploaded = 0 limits the fallback to customers not yet on the server. An uploaded
            // customer with no outbox row gives the "not on this device" failure.
            String data = database.queryString("SELECT data FROM customers WHERE uuid = ? AND uploaded = 0", args);
            if (data == null) {
                return ApiResponses.failure(ApiResponses.message(
                        "This change is not on this device anymore.",
                        "هذا التغيير لم يعد على هذا الجهاز."));
            }
            return runRequest(new RecordRemovalTask(this, uuid, data, 0));
        }
        return runRequest(new OutboxSyncTask(this, entry, 0));
    }

    /**
     * After a category, unit, modifier or nationality is removed (kind names the kind, uuid its
     * uuid), queued non-delete changes of the company that still point at it are rewritten. Items
     * lose the category or unit uuid (set to "") or the modifier from their list, and customers
     * lose the nationality. A row is written only when something changed.
     */
    public final void removeReferences(String companyUuid, String kind, String uuid) throws JSONException {
        // Reads queued item changes rather than the items table, so only payloads waiting to
        // upload are rewritten. Delete rows are skipped because their payload is an empty object.
        ArrayList<OutboxEntry> itemChanges = queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND entity = 'item' AND action != 'delete'",
                companyUuid);
        int i = 0;
        for (int size = itemChanges.size(); i < size; size = size) {
            OutboxEntry entry = itemChanges.get(i);
            i++;
            // Each payload is parsed from its stored text, and only the check matching kind can
            // fire. For example, kind "unit" never touches category_uuid.
            JSONObject payload = new JSONObject(entry.data);
            boolean changed = false;
            if (kind.equals("category") && payload.optString("category_uuid").equals(uuid)) {
                payload.put("category_uuid", "");
                changed = true;
            }

            if (kind.equals("unit") && payload.optString("unit_uuid").equals(uuid)) {
                payload.put("unit_uuid", "");
                changed = true;
            }
            JSONArray modifierUuids = payload.optJSONArray("modifier_uuids");
            // Drops every copy of the uuid. For example, ["a","b","a"] with uuid "a" becomes
            // ["b"]; the lengths differ (3 against 1), so the row is rewritten.
            if (kind.equals("modifier") && modifierUuids != null) {
                JSONArray kept = new JSONArray();
                int length = modifierUuids.length();
                for (int j = 0; j < length; j++) {
                    if (!modifierUuids.optString(j).equals(uuid)) {
                        kept.put(modifierUuids.optString(j));
                    }

                }
                // Comparing lengths detects a removal without tracking it in the loop. An array
                // without the uuid leaves changed as it was.
                if (kept.length() != modifierUuids.length()) {
                    payload.put("modifier_uuids", kept);
                    changed = true;
                }

            }
            if (changed) {
                this.database.execute(
                        "UPDATE outbox SET data = ? WHERE uuid = ?",
                        payload.toString(),
                        entry.uuid);
            }
        }
        // Nationalities are referenced only from customer payloads, so this second pass runs only
        // for that kind.
        if (kind.equals("nationality")) {
            ArrayList<OutboxEntry> customerChanges = queryOutbox(
                    "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND entity = 'customer' AND action != 'delete'",
                    companyUuid);
            int count = customerChanges.size();
            int index = 0;
            while (index < count) {
                Object next = customerChanges.get(index);
                index++;
                OutboxEntry entry = (OutboxEntry) next;
                JSONObject payload = new JSONObject(entry.data);
                if (payload.optString("nationality_uuid").equals(uuid)) {
                    this.database.execute(
                            "UPDATE outbox SET data = ? WHERE uuid = ?",
                            payload.put("nationality_uuid", "").toString(),
                            entry.uuid);
                }
            }
        }
    }

    /**
     * True when any terminal row exists for the company. The save methods require one, and
     * sendRequest and syncPending need its uuid to build their paths.
     */
    public final boolean hasTerminal(String companyUuid) {
        return this.database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", companyUuid) != null;
    }

    /**
     * Passes the task to database.inTransaction and casts the result to JSONObject. Any exception
     * is logged under "Outbox" and turned into a failure response, so callers always get a JSON
     * result and never an exception.
     */
    public final JSONObject runRequest(Function0 task) {
        try {
            return (JSONObject) this.database.inTransaction(task);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            QueryBuilder.logWarning("The change could not be saved: ", e.getMessage(), "Outbox");
            return ApiResponses.failure(ApiResponses.message(
                    "The change could not be saved on this device.",
                    "تعذر حفظ التغيير على هذا الجهاز."));
        }
    }

    /**
     * Writes one outbox row with a new random uuid, separate from the entity uuid, so one entity
     * can have several rows. upload_errors and sent are not set here.
     */
    public final void insertOutbox(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject payload, String imageFile) {
        LocalDatabaseHelper localDatabaseHelper = this.database;
        String uuid = UUID.randomUUID().toString();
        String payloadText = payload.toString();
        JSONObject user = this.api.user;
        // Without a logged-in user the creator is stored as "". syncPending uploads rows with an
        // empty creator for whichever user is signed in.
        String userUuid = user != null ? user.optString("uuid") : null;
        if (userUuid == null) {
            userUuid = "";
        }

        localDatabaseHelper.execute(
                "INSERT INTO outbox (uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uuid,
                companyUuid,
                entity,
                entityUuid,
                parentUuid,
                action,
                payloadText,
                imageFile,
                userUuid);
    }

    /**
     * The integer page goes in as is, while search is URL-encoded. For example, page 2 and search
     * "a b" give "/invoices/creators/?page=2&search=a+b".
     */
    public final JSONObject fetchInvoicesOnline(int page, String companyUuid, String search) throws UnsupportedEncodingException, JSONException {
        return sendRequest(
                companyUuid,
                ApiResponses.message(
                        "The invoices of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "فواتير كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                "/invoices/creators/?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8"),
                null);
    }

    /**
     * The invoice uuid is URL-encoded before it is passed to QueryBuilder.surround with
     * "/invoices/" and "/read/", so the uuid cannot add path segments or query parts.
     */
    public final JSONObject fetchInvoiceDetail(String companyUuid, String invoiceUuid) throws UnsupportedEncodingException, JSONException {
        return sendRequest(
                companyUuid,
                ApiResponses.message(
                        "The invoices of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "فواتير كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.surround(
                        "/invoices/",
                        URLEncoder.encode(invoiceUuid, "UTF-8"),
                        "/read/"),
                null);
    }

    /**
     * A null filters object is treated as empty, so page falls back to "1" and every filter is
     * sent empty.
     */
    public final JSONObject fetchInvoices(String companyUuid, JSONObject filters) throws UnsupportedEncodingException, JSONException {
        if (filters == null) {
            filters = new JSONObject();
        }

        Object pageValue = filters.opt("page");
        String page;
        // opt returns null for a missing page. Any other value, such as the number 3, is turned
        // into text with toString.
        if (pageValue == null || (page = pageValue.toString()) == null) {
            page = "1";
        }
        String query = QueryBuilder.join("page=", URLEncoder.encode(page, "UTF-8"));
        // All seven keys are always appended, missing ones as empty values. For example,
        // {"search":"x"} adds
        // "&search=x&type=&date=&date_from=&date_to=&customer_uuid=&created_by_uuid=".
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"search", "type", "date", "date_from", "date_to",
                "customer_uuid", "created_by_uuid"})) {
            query = query + "&" + key + "=" + URLEncoder.encode(filters.optString(key, ""), "UTF-8");
        }

        return sendRequest(
                companyUuid,
                ApiResponses.message(
                        "The invoices of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "فواتير كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.join("/invoices/?", query),
                null);
    }

    /**
     * Runs after the server accepts a row. It moves the pending image to its server name and
     * points the local record at the server path. A registered handler replaces all of this.
     */
    public final void finishUpload(OutboxEntry outboxEntry, JSONObject responseData) throws JSONException {
        JSONObject uploaded;
        String image;
        String entity = outboxEntry.entity;
        String entityUuid = outboxEntry.entityUuid;
        String imageFile = outboxEntry.imageFile;
        // When a handler exists it handles the entity in full, and the built-in image logic below
        // does not run.
        FieldHandler fieldHandler = (FieldHandler) this.handlers.get(entity);

        if (fieldHandler != null) {
            fieldHandler.onUploaded(outboxEntry, responseData);
            return;
        }

        // The image path is read from data[entity].image in the response. If any level is missing
        // the path is "" and nothing below changes.
        if (responseData == null
                || (uploaded = responseData.optJSONObject(entity)) == null
                || (image = uploaded.optString("image")) == null) {
            image = "";
        }

        // Only item and customer rows carry image files. Other entities, or rows without a pending
        // file, stop here.
        if (imageFile.length() != 0 && (entity.equals("item") || entity.equals("customer"))) {
            // Only a server path under /media/ is kept. Its last segment becomes the file name on
            // the device; for example, "/media/items/x.jpg" gives "x.jpg".
            if (image.startsWith("/media/")) {
                String serverName = StringsKt.substringAfterLast(image, '/', image);

                try {
                    File pending = pendingFile(imageFile);
                    File target = new File((File) storage.primary, serverName);

                    // The pending file is renamed only when it exists and the target name is free.
                    // Otherwise, or when the rename fails, the pending copy is deleted so it is
                    // not left behind.
                    if (pending.exists() && !target.exists()) {
                        if (!pending.renameTo(target)) {
                            deletePendingImage(imageFile);
                        }
                    } else {
                        deletePendingImage(imageFile);
                    }
                } catch (Exception e) {
                    QueryBuilder.logWarning("The uploaded image could not be kept: ", e.getMessage(), "Outbox");
                }

                String table = (String) MapsKt.getValue((Map) ValidationUtils.pluralNames, entity);
                JSONObject record = findRecord(table, outboxEntry.companyUuid, entityUuid);

                // The record is repointed only if it still refers to this pending file. For
                // example, "/media/pending-abc.jpg" becomes "/media/items/x.jpg". A newer image
                // chosen after the upload is left untouched.
                if (record != null
                        && record.optString("image").equals("/media/" + imageFile)) {
                    LocalDatabaseHelper localDatabaseHelper = this.database;

                    String sql = QueryBuilder.surround("UPDATE ", table, " SET data = ? WHERE uuid = ?");
                    String updatedData = record.put("image", image).toString();

                    localDatabaseHelper.execute(sql, updatedData, entityUuid);
                }
            }
        }
    }

    /**
     * Same keep-or-delete rule as finishUpload, for a caller that already has both paths. Names
     * not starting with "pending-" are ignored.
     */
    public final void keepPhoto(String sourcePath, String uploadedPath) {
        File file = new File(sourcePath);
        String name = file.getName();
        if (name.startsWith("pending-")) {
            try {
                File pending = pendingFile(sourcePath);
                File target = new File((File) this.storage.primary, StringsKt.substringAfterLast(uploadedPath, '/', uploadedPath));
                // The file is deleted instead of kept when the uploaded path is not under /media/,
                // the pending file is gone, or a file with the server name already exists.
                if (!uploadedPath.startsWith("/media/") || !pending.exists() || target.exists()) {
                    deletePendingImage(sourcePath);
                } else if (!pending.renameTo(target)) {
                    deletePendingImage(sourcePath);
                }
            } catch (Exception e) {
                QueryBuilder.logWarning("The uploaded photo could not be kept: ", e.getMessage(), "Outbox");
            }
        }
    }

    /**
     * Builds the list of pending changes for display. Customers not yet uploaded come first, shown
     * as creates, followed by every outbox row of the company in insertion order. Each entry
     * carries a resolved name and its upload errors as a JSON array.
     */
    public final JSONArray buildPendingChanges(String companyUuid) throws IOException, JSONException {
        JSONArray changes = new JSONArray();
        LocalDatabaseHelper localDatabaseHelper = this.database;
        SQLiteDatabase readableDatabase = localDatabaseHelper.getReadableDatabase();
        String[] args = {companyUuid};
        Cursor cursor = readableDatabase.rawQuery(
                "SELECT uuid, data, upload_errors FROM customers WHERE company_uuid = ? AND uploaded = 0 ORDER BY rowid",
                args);
        // If reading throws, closeFinally closes the cursor and the error is rethrown. On the
        // normal path the cursor is closed after the loop.
        try {
            while (cursor.moveToNext()) {
                JSONObject customer = new JSONObject(cursor.getString(1));
                // The change uuid is the customer uuid itself, which is why discardChange falls
                // back to the customers table. The name is first and last name joined by a space
                // and is not trimmed here.
                changes.put(new JSONObject().put("uuid", cursor.getString(0)).put("entity", "customer").put("entity_uuid", cursor.getString(0)).put("parent_uuid", "").put("action", "create").put("name", customer.optString("first_name") + " " + customer.optString("last_name")).put("upload_errors", new JSONArray(cursor.getString(2))));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        // Outbox rows are listed in rowid order, so the display follows the order in which changes
        // were made.
        ArrayList<OutboxEntry> entries = queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? ORDER BY rowid",
                companyUuid);
        int i = 0;
        for (int size = entries.size(); i < size; size = size) {
            OutboxEntry entry = entries.get(i);
            i++;
            JSONObject change = new JSONObject().put(
                    "uuid",
                    entry.uuid).put(
                    "entity",
                    entry.entity).put(
                    "entity_uuid",
                    entry.entityUuid)
                    .put("parent_uuid", entry.parentUuid)
                    .put("action", entry.action);

            String entryCompanyUuid = entry.companyUuid;
            String entryData = entry.data;

            String name;
            String entity = entry.entity;
            // Name lookup order: the handler's displayName, then customer fields, then the
            // payload's own name, then the option value or stored record. The first that applies
            // wins.
            FieldHandler fieldHandler = (FieldHandler) this.handlers.get(entity);

            if (fieldHandler != null) {
                name = fieldHandler.displayName(entry);
            } else if (entity.equals("customer")) {
                JSONObject changeData = new JSONObject(entryData);
                String customerUuid = entry.entityUuid;
                LocalDatabaseHelper db = this.database;
                String storedData = db.queryString("SELECT data FROM customers WHERE uuid = ?", customerUuid);
                JSONObject stored = new JSONObject(storedData == null ? "{}" : storedData);
                String firstName = changeData.has("first_name") ? changeData.optString("first_name") : stored.optString("first_name");
                String lastName = changeData.has("last_name") ? changeData.optString("last_name") : stored.optString("last_name");
                name = StringsKt.trim(firstName + " " + lastName).toString();
            } else {
                // A non-empty string name in the payload is used directly, so a renamed record
                // shows its new name before upload.
                Object changeName = new JSONObject(entryData).opt("name");
                if ((changeName instanceof String) && ((CharSequence) changeName).length() > 0) {
                    name = (String) changeName;
                } else if (entity.equals("option_value")) {
                    name = "";
                    String optionUuid = entry.parentUuid;
                    JSONObject option = findRecord("options", entryCompanyUuid, optionUuid);

                    if (option != null) {
                        JSONArray values = option.optJSONArray("values");

                        if (values != null) {
                            int length = values.length();
                            for (int index = 0; index < length; index++) {
                                JSONObject value = values.getJSONObject(index);
                                if (Objects.equals(value.optString("uuid"), entry.entityUuid)) {
                                    name = value.optString("name");
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Entities missing from pluralNames, or whose record no longer exists (for
                    // example after a delete), show an empty name.
                    String table = (String) ((Map) ValidationUtils.pluralNames).get(entity);
                    JSONObject record;
                    if (table == null
                            || (record = findRecord(table, entryCompanyUuid, entry.entityUuid)) == null
                            || (name = record.optString("name")) == null) {
                        name = "";
                    }
                }
            }
            // upload_errors must hold valid JSON array text; otherwise JSONArray throws and the
            // whole list fails.
            changes.put(change.put("name", name).put(
                    "upload_errors",
                    new JSONArray(entry.uploadErrors)));
        }
        return changes;
    }

    /**
     * Returns every outbox row for the entity and uuid in insertion order, across all companies.
     * recordChange, recordExists and saveOptionValue rely on it.
     */
    public final java.util.ArrayList<OutboxEntry> findOutboxByEntity(String entity, String entityUuid) {
        return queryOutbox("SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE entity = ? AND entity_uuid = ? ORDER BY rowid", entity, entityUuid);
    }

    /**
     * Only the last path segment is used, so any directory part of the stored name is dropped and
     * the file always resolves inside the directory held by storage.primary.
     */
    public final File pendingFile(String name) {
        File file = new File(name);
        return new File((File) this.storage.primary, file.getName());
    }

    /**
     * Writes a queued category change into the local tables. A delete removes the row and lets
     * FieldRemover update the items. Any other action upserts the category and lets FieldReplacer
     * update the items that embed it.
     */
    public final void applyCategory(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        String name;
        if (action.equals("delete")) {
            this.database.execute("DELETE FROM categories WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            updateItems(companyUuid, new FieldRemover(uuid, 2));
            return;
        }
        JSONObject existing = findRecord("categories", companyUuid, uuid);
        // An update for a category that no longer exists is dropped, so a late update cannot bring
        // a deleted category back.
        if (existing == null && action.equals("update")) {
            return;
        }

        // The name is the changed one if sent, otherwise the stored one, otherwise "". Any other
        // stored keys are carried over unchanged.
        JSONObject category = existing == null ? new JSONObject() : new JSONObject(existing.toString());
        category.put("uuid", uuid);
        if (changes.has("name")) {
            name = changes.optString("name");
        } else {
            name = existing != null ? existing.optString("name") : null;
            if (name == null) {
                name = "";
            }

        }
        category.put("name", name);
        upsertRecord("categories", companyUuid, category);
        // Runs after the upsert so the item pass sees the category as saved, and FieldReplacer
        // receives that same object.
        updateItems(companyUuid, new FieldReplacer(uuid, this, category, 2));

    }

    /**
     * Reads one record scoped to the company and parses its data. Returns null when there is no
     * row, and throws JSONException when the stored text is not an object.
     */
    public final JSONObject findRecord(String table, String companyUuid, String uuid) throws JSONException {
        String sql = QueryBuilder.surround(
                "SELECT data FROM ",
                table,
                " WHERE uuid = ? AND company_uuid = ?");

        // The table name is concatenated into the SQL, so callers pass fixed table names and only
        // the uuids are bound as arguments.
        String[] args = new String[]{uuid, companyUuid};
        String data = database.queryString(sql, args);

        if (data == null) {
            return null;
        } else {
            return new JSONObject(data);
        }
    }

    /**
     * Dispatches a queued row to the apply method for its entity, passing parsed payload data.
     * quantityDeltas is only used for items.
     */
    public final void applyChange(OutboxEntry outboxEntry, String action, String entryData, Map quantityDeltas) throws IOException, JSONException {
        String companyUuid;
        String entityUuid;
        JSONObject changes = new JSONObject(entryData);
        String entity = outboxEntry.entity;
        switch (entity) {
            case "option":
                String optionCompanyUuid = outboxEntry.companyUuid;
                String optionUuid = outboxEntry.entityUuid;
                applyOption(optionCompanyUuid, action, optionUuid, changes);
                return;
            case "modifier":
                String modifierCompanyUuid = outboxEntry.companyUuid;
                String modifierUuid = outboxEntry.entityUuid;
                applyModifier(modifierCompanyUuid, action, modifierUuid, changes);
                return;
            case "item":
                String itemCompanyUuid = outboxEntry.companyUuid;
                String itemUuid = outboxEntry.entityUuid;
                String itemImage = outboxEntry.imageFile;
                // A delete does not set an image, so the image file is cleared before applyItem.
                if (action.equals("delete")) {
                    itemImage = "";
                }

                applyItem(itemCompanyUuid, action, itemUuid, changes, itemImage, quantityDeltas);
                return;
            case "unit":
                companyUuid = outboxEntry.companyUuid;
                entityUuid = outboxEntry.entityUuid;
                applyUnit(companyUuid, action, entityUuid, changes);
                return;
            case "category":
                companyUuid = outboxEntry.companyUuid;
                entityUuid = outboxEntry.entityUuid;
                applyCategory(companyUuid, action, entityUuid, changes);
                return;
            case "nationality":
                companyUuid = outboxEntry.companyUuid;
                entityUuid = outboxEntry.entityUuid;
                applyNationality(companyUuid, action, entityUuid, changes);
                return;
            case "customer":
                String customerCompanyUuid = outboxEntry.companyUuid;
                String customerUuid = outboxEntry.entityUuid;
                // Same image rule as items: a delete gets "", and other actions pass the row's
                // file.
                String customerImage = "";
                if (!action.equals("delete")) {
                    customerImage = outboxEntry.imageFile;
                }

                applyCustomer(customerCompanyUuid, action, customerUuid, customerImage, changes);
                return;
            case "option_value":
                String valueCompanyUuid = outboxEntry.companyUuid;
                String valueUuid = outboxEntry.entityUuid;
                String parentOptionUuid = outboxEntry.parentUuid;
                applyOptionValue(valueCompanyUuid, action, parentOptionUuid, valueUuid, changes);
                return;
            // Entities not listed above go to a registered handler. Without one the change is
            // silently ignored.
            default:
                FieldHandler fieldHandler = (FieldHandler) this.handlers.get(entity);
                if (fieldHandler != null) {
                    fieldHandler.apply(outboxEntry, changes);
                    return;
                }
                return;
        }
    }

    /**
     * Queues a change and folds it into earlier pending rows for the same entity. Deletes drop the
     * rows they replace. Updates merge into the latest row by the same user that can still be
     * edited. Creates always add a new row. The image file travels with the row.
     */
    public final void recordChange(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject json, String image) {
        try {
            JSONObject userJson = api.user;
            String userUuid = userJson != null ? userJson.optString("uuid") : null;
            if (userUuid == null) {
                userUuid = "";
            }

            // Pending rows are found by entity and uuid in insertion order, whatever their
            // company.
            ArrayList<OutboxEntry> changes = findOutboxByEntity(entity, entityUuid);

            // Delete rules, traced. An unsent create plus an update: both removed and nothing
            // queued. A create already sent plus an update: both removed and a delete queued. Only
            // updates: they are removed and a delete queued.
            if (action.equals("delete")) {
                int changeIndex = 0;
                boolean willInsert = false;
                boolean existsOnServer = false;
                int changesCount = changes.size();
                // The first pass only finds out whether a create is pending and whether any create
                // has been sent, before anything is removed.
                while (changeIndex < changesCount) {
                    Object nextChange = changes.get(changeIndex);
                    changeIndex++;
                    OutboxEntry change = (OutboxEntry) nextChange;
                    if (change.action.equals("create")) {
                        willInsert = true;
                        if (change.sent) {
                            existsOnServer = true;
                        }

                    }
                }
                // With a pending create every row goes. Otherwise only update rows do, and earlier
                // delete rows stay. Each removed row's pending image is deleted with it.
                int deleteCount = changes.size();
                int deleteIndex = 0;
                while (deleteIndex < deleteCount) {
                    Object nextChange = changes.get(deleteIndex);
                    deleteIndex++;
                    OutboxEntry change = (OutboxEntry) nextChange;
                    // willInsert is fixed for the whole loop, so once a create exists every row is
                    // removed, whatever its action.
                    if (willInsert || change.action.equals("update")) {
                        database.execute("DELETE FROM outbox WHERE uuid = ?", change.uuid);
                        deletePendingImage(change.imageFile);
                    }

                }
                // The entity never reached the server, so deleting the local rows is enough and no
                // delete is queued.
                if (willInsert && !existsOnServer) {
                    return;
                }

                // A delete carries an empty payload and no image. endpointFor builds its path from
                // the uuid alone.
                JSONObject emptyJson = new JSONObject();
                insertOutbox(companyUuid, entity, entityUuid, parentUuid, "delete", emptyJson, "");
            } else {
                // Only updates merge. A create, or an update with no target found, falls through
                // to insertOutbox.
                if (action.equals("update")) {
                    OutboxEntry updateTarget = null;
                    int updateCount = changes.size();
                    int updateIndex = 0;
                    // An unsent create or an update by the current user can take the merge.
                    // Because the loop keeps overwriting, the last match in rowid order wins. A
                    // create already marked sent is skipped, so edits made during its upload get
                    // their own row.
                    while (updateIndex < updateCount) {
                        Object nextChange = changes.get(updateIndex);
                        updateIndex++;
                        OutboxEntry change = (OutboxEntry) nextChange;
                        boolean isUpdateTarget;
                        if (change.action.equals("create") && !change.sent) {
                            isUpdateTarget = true;
                        } else {
                            isUpdateTarget = change.action.equals("update");
                        }

                        // Rows by another user are never merged into, so each upload keeps its own
                        // creator.
                        if (isUpdateTarget && change.createdByUuid.equals(userUuid)) {
                            updateTarget = change;
                        }

                    }
                    // The merge target keeps its action, so an update folded into an unsent create
                    // is uploaded as part of that create.
                    boolean updateTargetExists = updateTarget != null;
                    if (updateTargetExists) {
                        JSONObject mergedJson = new JSONObject(updateTarget.data);
                        // New keys overwrite old ones and untouched keys stay. For example,
                        // {"name":"A","price":"1"} merged with {"price":"2"} gives
                        // {"name":"A","price":"2"}.
                        Iterator<String> keys = json.keys();
                        boolean imageCleared;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            mergedJson.put(key, json.get(key));
                        }
                        String currentImage = updateTarget.imageFile;
                        String targetImage;
                        // A new image replaces the row's file. The old pending file is deleted
                        // first unless it is the same name.
                        if (image.length() > 0) {
                            targetImage = currentImage;
                            if (!currentImage.equals(image)) {
                                deletePendingImage(currentImage);
                                targetImage = image;
                            }

                        } else {
                            // An image or receipt explicitly set to "" clears the pending file.
                            // For a create the keys are removed, since there is nothing on the
                            // server to clear yet.
                            imageCleared = json.has("image") && Objects.equals(json.opt("image"), "");
                            boolean receiptCleared = json.has("receipt");
                            if (imageCleared || (receiptCleared && Objects.equals(json.opt("receipt"), ""))) {
                                deletePendingImage(currentImage);
                                // For an update the "" marker is kept so the server clears its
                                // stored image.
                                if (updateTarget.action.equals("create")) {
                                    mergedJson.remove("image");
                                    mergedJson.remove("receipt");
                                }

                                targetImage = "";
                            } else {
                                targetImage = currentImage;
                            }

                        }
                        // When a file is attached, any image or receipt key in the payload is
                        // dropped so the uploaded file is not countered by a clear marker.
                        if (targetImage.length() > 0) {
                            mergedJson.remove("image");
                            mergedJson.remove("receipt");
                        }

                        // Merged rows get their upload errors reset to '[]', so syncPending
                        // retries them on a pass that filters on errors.
                        database.execute("UPDATE outbox SET data = ?, image_file = ?, upload_errors = '[]' WHERE uuid = ?", mergedJson.toString(), targetImage, updateTarget.uuid);
                        return;
                    }
                }

                // Reached for creates and for updates with no mergeable row.
                insertOutbox(companyUuid, entity, entityUuid, parentUuid, action, json, image);
            }
        } catch (Throwable th) {
            // sneakyThrow rethrows the original Throwable unchanged, so a checked JSONException
            // leaves this method even though it declares none.
            throw sneakyThrow(th);
        }
    }

    /**
     * Applies a queued customer change to the customers table. A delete removes the row. Any other
     * action merges into an existing customer, and a missing customer is left absent.
     */
    public final void applyCustomer(String companyUuid, String action, String uuid, String imageFile, JSONObject changes) throws JSONException {
        LocalDatabaseHelper localDatabaseHelper = this.database;
        if (action.equals("delete")) {
            localDatabaseHelper.execute("DELETE FROM customers WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            return;
        }
        String stored = localDatabaseHelper.queryString(
                "SELECT data FROM customers WHERE uuid = ? AND company_uuid = ?",
                uuid,
                companyUuid);

        // Customers are not created here; a change for a customer with no row has no effect.
        if (stored == null) {
            return;
        }

        JSONObject customer = new JSONObject(stored);
        String merged = mergeCustomer(companyUuid, customer, changes, imageFile).toString();
        // The row was already found with its company above, so matching on uuid alone updates that
        // same customer.
        localDatabaseHelper.execute("UPDATE customers SET data = ? WHERE uuid = ?", merged, uuid);
    }

    /**
     * Runs LocalChangeTask variant 1 through runRequest. The response it returns is not passed
     * back to the caller.
     */
    public final void queueCustomerChange(String companyUuid, String customerUuid, String action, String imageFile, JSONObject body) {
        runRequest(new LocalChangeTask(this, companyUuid, customerUuid, action, body, imageFile, 1));
    }

    /**
     * Builds the full stored item from defaults, the existing record and the validated changes.
     * References are resolved into embedded objects, quantity follows the unlimited rules, and the
     * zatca block is kept, rebuilt or removed. The result is upserted into items.
     */
    public final void applyItem(String companyUuid, String action, String itemUuid, JSONObject changes, String imageFile, Map quantityDeltas) throws JSONException {
        if (action.equals("delete")) {
            database.execute("DELETE FROM items WHERE uuid = ? AND company_uuid = ?", itemUuid, companyUuid);
            return;
        }
        JSONObject existingItem = findRecord("items", companyUuid, itemUuid);
        // As with categories, an update for an item no longer stored is dropped.
        if (existingItem == null && action.equals("update")) {
            return;
        }
        // One timestamp serves as created_at for new items and updated_at for all items. For an
        // existing item, the stored created_at overwrites the default below.
        String updatedAt = DateFormats.now();
        JSONObject applied = new JSONObject();
        applied.put("uuid", itemUuid);
        applied.put("image", "");
        applied.put("name", "");
        applied.put("category", JSONObject.NULL);
        applied.put("unit", JSONObject.NULL);
        applied.put("modifiers", new JSONArray());
        applied.put("description", "");
        applied.put("price", "0.00");
        applied.put("cost", "0.00");
        applied.put("tax_percentage", "0.00");
        applied.put("quantity", 0);
        applied.put("sku", "");
        applied.put("barcode", "");
        applied.put("unlimited", false);
        applied.put("active", true);
        applied.put("created_at", updatedAt);
        // Stored keys override the defaults, so fields added on the server survive even though
        // they are not listed here.
        if (existingItem != null) {
            Iterator<String> iterator = existingItem.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                applied.put(key, existingItem.get(key));
            }
        }
        // Only these keys are copied verbatim from changes. Keys such as quantity, image and the
        // *_uuid fields get special handling below.
        applied.put("updated_at", updatedAt);
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"name", "description", "price", "cost", "tax_percentage",
                "sku", "barcode", "unlimited", "active"})) {
            if (changes.has(key)) {
                applied.put(key, changes.get(key));
            }
        }
        // An empty uuid clears the reference. A uuid without a stored category also becomes NULL
        // through toReference(null).
        if (changes.has("category_uuid")) {
            String uuid = changes.optString("category_uuid");
            applied.put("category", uuid.length() == 0 ? JSONObject.NULL : toReference(findRecord("categories", companyUuid, uuid)));
        }
        if (changes.has("unit_uuid")) {
            String uuid = changes.optString("unit_uuid");
            applied.put("unit", uuid.length() == 0 ? JSONObject.NULL : toReference(findRecord("units", companyUuid, uuid)));
        }
        // Modifiers are stored as full records, not uuids. Uuids with no stored record are
        // skipped, and the rest are sorted with NameComparator before storing.
        JSONArray modifierUuids = changes.optJSONArray("modifier_uuids");
        if (modifierUuids != null) {
            ArrayList modifiers = new ArrayList();
            int length = modifierUuids.length();
            for (int i = 0; i < length; i++) {
                JSONObject record = findRecord("modifiers", companyUuid, modifierUuids.optString(i));
                if (record != null) {
                    modifiers.add(record);
                }

            }
            JSONArray ordered = new JSONArray();
            for (JSONObject modifier : (List<JSONObject>) CollectionsKt.sortedWith(modifiers, new NameComparator(0))) {
                ordered.put(modifier);
            }
            applied.put("modifiers", ordered);
        }
        // A new item starts at the sent quantity plus any delta for it, unless it is unlimited.
        // For example, quantity 5 and delta -2 give 3; an unlimited item keeps 5.
        if (existingItem == null) {
            int quantity = changes.optInt("quantity", 0);
            Integer delta = (Integer) (quantityDeltas != null ? quantityDeltas.get(itemUuid) : null);
            applied.put(
                    "quantity",
                    (applied.optBoolean("unlimited") || delta == null) ? quantity : quantity + delta);
        } else if (changes.has("quantity") && (existingItem.optBoolean("unlimited") || applied.optBoolean("unlimited"))) {
            // For an existing item the sent quantity counts only when the item was unlimited or is
            // now unlimited. A limited item that stays limited keeps its stored quantity: stored
            // 10 with a sent 4 stays 10.
            if (existingItem.optBoolean("unlimited") && !applied.optBoolean("unlimited")) {
                applied.put("quantity", changes.optInt("quantity", 0));
            } else if (applied.optBoolean("unlimited")) {
                applied.put("quantity", changes.optInt("quantity", 0));
            }
        }
        // A new pending file wins. Otherwise an explicit "" clears the image, and if neither
        // applies the stored image stays.
        if (imageFile.length() > 0) {
            applied.put("image", "/media/" + imageFile);
        } else if (changes.has("image") && Objects.equals(changes.opt("image"), "")) {
            applied.put("image", "");
        }

        // The zatca block matters only for untaxed items. A tax that does not parse counts as 0,
        // and any positive tax leaves zatcaInfo null so the block is removed.
        JSONObject zatcaInfo = null;
        String taxPercentage = applied.optString("tax_percentage");
        Double taxValue = StringsKt.toDoubleOrNull(taxPercentage);
        // For example, "15.00" skips this branch and removes zatca, while "0.00" or "abc" enters
        // it.
        if (!((taxValue != null ? taxValue.doubleValue() : 0.0) > 0.0)) {
            String exemptionCode = ValidationUtils.text(changes.opt("zatca_exemption_code"));
            if (exemptionCode.length() > 0) {
                String timestamp = DateFormats.now();
                // The existing e_invoicing_item is read so its uuid and created_at carry over when
                // the entry is rebuilt.
                if (existingItem != null) {
                    JSONObject existingZatca = existingItem.optJSONObject("zatca");
                    if (existingZatca != null) {
                        zatcaInfo = existingZatca.optJSONObject("e_invoicing_item");
                    }
                }
                JSONObject json = new JSONObject();
                String uuid;
                if (zatcaInfo == null || (uuid = zatcaInfo.optString("uuid")) == null) {
                    uuid = UUID.randomUUID().toString();
                }
                json.put("uuid", uuid);
                // tax_code is looked up from the exemption code in vatExemptions. saveItem has
                // checked that the code is a key there whenever phase-2 e-invoicing is active.
                json.put("tax_code", ((Map) ValidationUtils.vatExemptions).get(exemptionCode));
                json.put("exemption_code", exemptionCode);
                json.put("exemption_reason", changes.optString("zatca_exemption_reason"));
                String createdAt;
                if (zatcaInfo == null || (createdAt = zatcaInfo.optString("created_at")) == null) {
                    createdAt = timestamp;
                }
                json.put("created_at", createdAt);
                json.put("updated_at", timestamp);
                zatcaInfo = new JSONObject().put("e_invoicing_item", json);
            } else if (existingItem != null) {
                // With no code sent, an untaxed existing item keeps its stored zatca block.
                zatcaInfo = existingItem.optJSONObject("zatca");
            }
        }
        // A null block removes the key entirely instead of storing JSON null.
        if (zatcaInfo == null) {
            applied.remove("zatca");
        } else {
            applied.put("zatca", zatcaInfo);
        }

        upsertRecord("items", companyUuid, applied);
    }

    /**
     * Passes every customer of the company through update and writes back the non-null results. A
     * null result leaves that row unchanged.
     */
    public final void updateCustomers(String companyUuid, Function1 update) throws IOException, JSONException {
        ArrayList rows = new ArrayList();
        LocalDatabaseHelper localDatabaseHelper = this.database;
        SQLiteDatabase readableDatabase = localDatabaseHelper.getReadableDatabase();
        String[] args = {companyUuid};
        // All rows are read and the cursor closed before any write, so the updates do not run
        // against an open cursor.
        Cursor cursor = readableDatabase.rawQuery("SELECT uuid, data FROM customers WHERE company_uuid = ?", args);
        try {
            while (cursor.moveToNext()) {
                rows.add(new Pair(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        int size = rows.size();
        int i = 0;
        while (i < size) {
            Object next = rows.get(i);
            i++;
            Pair pair = (Pair) next;
            String uuid = (String) pair.getFirst();
            JSONObject updated = (JSONObject) update.invoke(new JSONObject((String) pair.getSecond()));
            // Writes match on uuid alone, using the uuid read from this company's rows.
            if (updated != null) {
                String updatedText = updated.toString();
                localDatabaseHelper.execute("UPDATE customers SET data = ? WHERE uuid = ?", updatedText, uuid);
            }
        }
    }

    /**
     * A delete removes the modifier and strips it from items through FieldRemover. Any other
     * action merges defaults, the stored record and the changed fields, then pushes the result
     * into embedding items through FieldReplacer.
     */
    public final void applyModifier(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        if (action.equals("delete")) {
            this.database.execute("DELETE FROM modifiers WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            // FieldRemover takes this object and the uuid here, unlike the category and unit calls
            // that pass a uuid and a number.
            updateItems(companyUuid, new FieldRemover(this, uuid));
        } else {

            JSONObject existingModifier = findRecord("modifiers", companyUuid, uuid);

            if (existingModifier == null) {
                // An update for a modifier that no longer exists is dropped.
                if (action.equals("update")) return;
            }
            String timestamp = DateFormats.now();
            JSONObject updated = new JSONObject()
                    .put("uuid", uuid)
                    .put("name", "")
                    .put("price", "0.00")
                    .put("active", true)
                    .put("created_at", timestamp);
            // Stored keys overwrite the defaults, including created_at, so only new modifiers get
            // a fresh created_at.
            if (existingModifier != null) {
                Iterator<String> existingKeys = existingModifier.keys();
                while (existingKeys.hasNext()) {
                    String key = existingKeys.next();
                    updated.put(key, existingModifier.get(key));
                }
            }
            updated.put("updated_at", timestamp);
            if (changes.has("name")) {
                updated.put("name", changes.get("name"));
            }

            if (changes.has("price")) {
                updated.put("price", changes.get("price"));
            }

            if (changes.has("active")) {
                updated.put("active", changes.get("active"));
            }

            upsertRecord("modifiers", companyUuid, updated);
            // Runs after the upsert so items receive the same saved object.
            updateItems(companyUuid, new FieldReplacer(this, uuid, updated));
        }
    }

    /**
     * Loads every item of the company in rowid order and upserts each non-null result of update.
     * Each call therefore costs one pass over the whole items table.
     */
    public final void updateItems(String companyUuid, Function1 update) throws IOException, JSONException {
        ArrayList<JSONObject> items = loadItems(companyUuid);
        int size = items.size();
        int i = 0;
        while (i < size) {
            Object next = items.get(i);
            i++;
            JSONObject item = (JSONObject) next;
            JSONObject updated = (JSONObject) update.invoke(item);
            if (updated != null) {
                upsertRecord("items", companyUuid, updated);
            }
        }
    }

    /**
     * Same pattern as applyModifier, except that the records that embed a nationality are
     * customers, refreshed through updateCustomers.
     */
    public final void applyNationality(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        if (action.equals("delete")) {
            this.database.execute("DELETE FROM nationalities WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            updateCustomers(companyUuid, new FieldRemover(uuid, 0));
        } else {

            JSONObject existingNationality = findRecord("nationalities", companyUuid, uuid);

            if (existingNationality == null) {
                if (action.equals("update")) {
                    return;
                }
            }

            String timestamp = DateFormats.now();
            // A copy of the stored record is kept as is, and only updated_at and a sent name
            // change.
            JSONObject nationality = existingNationality == null
                    ? new JSONObject().put("uuid", uuid).put("name", "").put("created_at", timestamp)
                    : new JSONObject(existingNationality.toString());
            nationality.put("updated_at", timestamp);
            if (changes.has("name")) {
                nationality.put("name", changes.optString("name"));
            }

            upsertRecord("nationalities", companyUuid, nationality);
            // FieldReplacer receives the saved nationality so customers embed the same object that
            // is stored.
            updateCustomers(companyUuid, new FieldReplacer(uuid, nationality, 0));
        }
    }

    /**
     * Reads one sale online and adds the returns still waiting on this device to the server's
     * returned quantities. The result is saved locally: into invoices if the sale is local,
     * otherwise into foreign_sales. When the server read fails, the local copy is returned if
     * there is one.
     */
    public final JSONObject fetchSale(String companyUuid, String saleUuid) throws IOException, JSONException {
        String[] args = {saleUuid, companyUuid};
        LocalDatabaseHelper localDatabaseHelper = this.database;
        // The local copy is read before the network call so it can stand in when the server read
        // fails.
        String localData = localDatabaseHelper.queryString("SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?", args);
        JSONObject response = sendRequest(companyUuid, ApiResponses.message("The sales of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.", "مبيعات كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", QueryBuilder.surround("/invoices/sales/", URLEncoder.encode(saleUuid, "UTF-8"), "/read/"), null);
        JSONObject responseData = response.optJSONObject("data");
        JSONObject serverInvoice = responseData != null ? responseData.optJSONObject("invoice") : null;
        JSONObject returnedAmounts = responseData != null ? responseData.optJSONObject("returned_amounts") : null;
        // Success needs both the invoice and returned_amounts. Otherwise a local copy is returned
        // as a success, and without one the server response, which may be a failure, is passed on.
        if (!response.optBoolean("success") || serverInvoice == null || returnedAmounts == null) {
            if (localData != null) {
                JSONObject result = new JSONObject().put("invoice", new JSONObject(localData));
                return ApiResponses.success(result);
            }
            return response;
        }
        HashMap localReturned = new HashMap();
        // Only invoices not yet uploaded are counted; uploaded returns are assumed to be in the
        // server's figures already.
        ArrayList<String> unsent = localDatabaseHelper.queryStrings("SELECT data FROM invoices WHERE company_uuid = ? AND uploaded = 0", companyUuid);
        int size = unsent.size();
        int i = 0;
        while (i < size) {
            Object next = unsent.get(i);
            i++;
            String json = (String) next;
            JSONObject invoice = new JSONObject(json);
            // A return is counted when its source uuid is this sale. Its lines are summed per
            // source_uuid, so two local returns of 1 and 2 on line L give L = 3.
            if (Objects.equals(invoice.optString("type"), "return")) {
                JSONObject source = invoice.optJSONObject("source");
                if (Objects.equals(source != null ? source.optString("uuid") : null, saleUuid)) {
                    JSONArray items = invoice.optJSONArray("items");
                    if (items == null) {
                        items = new JSONArray();
                    }

                    int length = items.length();
                    for (int j = 0; j < length; j++) {
                        JSONObject line = items.getJSONObject(j);
                        String sourceUuid = line.optString("source_uuid");
                        Integer count = (Integer) localReturned.get(sourceUuid);
                        // A missing quantity counts as 0 through optInt.
                        localReturned.put(sourceUuid, Integer.valueOf(line.optInt("quantity") + (count != null ? count.intValue() : 0)));
                    }
                }
            }
        }
        // The local record is preferred as the base so fields kept only on this device survive;
        // the server invoice is used when there is none.
        JSONObject sale = localData != null ? new JSONObject(localData) : serverInvoice;
        JSONArray saleItems = sale.optJSONArray("items");
        if (saleItems == null) {
            saleItems = new JSONArray();
        }

        JSONArray returnedItems = returnedAmounts.optJSONArray("items");
        if (returnedItems == null) {
            returnedItems = new JSONArray();
        }

        int saleItemCount = saleItems.length();
        for (int saleIndex = 0; saleIndex < saleItemCount; saleIndex++) {
            JSONObject saleItem = saleItems.getJSONObject(saleIndex);
            int returnedCount = returnedItems.length();
            for (int returnedIndex = 0; returnedIndex < returnedCount; returnedIndex++) {
                JSONObject returnedItem = returnedItems.getJSONObject(returnedIndex);
                // A line is adjusted only when the server reports an Integer returned_quantity for
                // the same line uuid. Other lines keep whatever returned_quantity they had.
                if (Objects.equals(returnedItem.optString("uuid"), saleItem.optString("uuid")) && (returnedItem.opt("returned_quantity") instanceof Integer)) {
                    int serverReturned = returnedItem.getInt("returned_quantity");
                    Integer localCount = (Integer) localReturned.get(saleItem.optString("uuid"));
                    // Server and local counts are added; for example, server 1 plus local 3 stores
                    // 4.
                    saleItem.put("returned_quantity", serverReturned + (localCount != null ? localCount.intValue() : 0));
                }
            }
        }

        sale.put("returned_amounts", returnedAmounts);
        // Sales made on this device stay in invoices. Sales from other devices go to
        // foreign_sales, updated by uuid and inserted when no row matched.
        if (localData != null) {
            localDatabaseHelper.execute("UPDATE invoices SET data = ? WHERE uuid = ?", sale.toString(), saleUuid);
        } else {
            SQLiteDatabase writableDatabase = localDatabaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("data", sale.toString());
            // update returns the number of rows changed; 0 means the sale is not stored yet, so it
            // is inserted with its company.
            if (writableDatabase.update("foreign_sales", values, "uuid = ?", new String[]{saleUuid}) == 0) {
                ContentValues insertValues = new ContentValues();
                insertValues.put("uuid", saleUuid);
                insertValues.put("company_uuid", companyUuid);
                insertValues.put("data", sale.toString());
                writableDatabase.insertOrThrow("foreign_sales", null, insertValues);
            }
        }
        JSONObject result = new JSONObject().put("invoice", sale);
        return ApiResponses.success(result);
    }


    /**
     * Applies an option change. The option's values live inside its record, so a delete removes
     * them along with it.
     */
    public final void applyOption(String companyUuid, String action, String uuid, JSONObject body) throws JSONException {
        if (action.equals("delete")) {
            // Queued option_value rows are not touched here; removeOptionValueChanges removes
            // those.
            database.execute("DELETE FROM options WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);

            return;
        }

        JSONObject existingOption = findRecord("options", companyUuid, uuid);
        if (existingOption == null && action.equals("update")) {

            return;
        }

        String timestamp = DateFormats.now();
        JSONObject updated = new JSONObject()
                .put("uuid", uuid)
                .put("name", "")
                .put("values", new JSONArray())
                .put("created_at", timestamp);

        // Stored keys, including the values array, overwrite the defaults, so renaming an option
        // keeps its values.
        if (existingOption != null) {
            Iterator<String> existingKeys = existingOption.keys();
            while (existingKeys.hasNext()) {
                String key = existingKeys.next();
                updated.put(key, existingOption.get(key));
            }
        }

        updated.put("updated_at", timestamp);

        if (body.has("name")) {
            updated.put("name", body.get("name"));
        }

        upsertRecord("options", companyUuid, updated);
    }

    /**
     * Only page, search and date are sent, each URL-encoded, with page defaulting to "1".
     */
    public final JSONObject fetchSales(String companyUuid, JSONObject filters) throws UnsupportedEncodingException, JSONException {
        if (filters == null) {
            filters = new JSONObject();
        }
        Object pageValue = filters.opt("page");
        String page;
        if (pageValue == null || (page = pageValue.toString()) == null) {
            page = "1";
        }
        String query = "page=" + URLEncoder.encode(page, "UTF-8") + "&search="
                + URLEncoder.encode(filters.optString("search", ""), "UTF-8") + "&date="
                + URLEncoder.encode(filters.optString("date", ""), "UTF-8");
        return sendRequest(companyUuid, ApiResponses.message("The sales of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.", "مبيعات كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", QueryBuilder.join("/invoices/sales/?", query), null);
    }

    /**
     * Rebuilds the option's values array with the one value changed, added or dropped, and upserts
     * the option. Nothing happens when the option is not stored.
     */
    public final void applyOptionValue(String companyUuid, String action, String optionUuid, String valueUuid, JSONObject body) throws JSONException {
        boolean valueFound;
        JSONObject option = findRecord("options", companyUuid, optionUuid);
        if (option == null) {
            return;
        }

        String timestamp = DateFormats.now();
        JSONArray values = new JSONArray();
        JSONArray existingValues = option.optJSONArray("values");
        if (existingValues == null) {
            existingValues = new JSONArray();
        }

        int length = existingValues.length();
        valueFound = false;
        // Values are copied in their stored order, so an edited value keeps its place and a
        // created one goes last.
        for (int index = 0; index < length; index++) {
            JSONObject value = existingValues.getJSONObject(index);
            if (!value.optString("uuid").equals(valueUuid)) {
                values.put(value);
            } else {
                valueFound = true;

                // A delete leaves the match out. Any other action copies it with the sent name, or
                // the stored name when none is sent, and a new updated_at.
                if (!action.equals("delete")) {
                    JSONObject updated = new JSONObject(value.toString());
                    Object newName = body.has("name") ? body.get("name") : value.optString("name");
                    updated.put("name", newName);
                    updated.put("updated_at", timestamp);
                    values.put(updated);
                }

            }
        }

        // A create adds the value only when no match was found, so repeating a create does not
        // duplicate it. An update for a missing value adds nothing.
        if (!valueFound && action.equals("create")) {
            values.put(new JSONObject()
                    .put("uuid", valueUuid)
                    .put("name", body.optString("name"))
                    .put("created_at", timestamp)
                    .put("updated_at", timestamp));
        }

        // The option is rewritten and its updated_at changes even when no value changed.
        JSONObject updatedOption = new JSONObject(option.toString())
                .put("values", values)
                .put("updated_at", timestamp);

        upsertRecord("options", companyUuid, updatedOption);
    }

    /**
     * Validation and queuing are shared through saveNamed; the last argument points the write at
     * applyCategory.
     */
    public final JSONObject saveCategory(String companyUuid, String action, JSONObject category) throws JSONException {
        return saveNamed(
                "category", "categories", companyUuid, category, action,
                ApiResponses.message("Category name is required.", "اسم الفئة مطلوب."),
                ApiResponses.message("Category not found.", "الفئة غير موجودة."),
                ApiResponses.message("Category name", "اسم الفئة"),
                new ActionDispatcher(4, this, OutboxStore.class, "applyCategory", "applyCategory(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 4));
    }

    /**
     * Same flow as applyCategory, for units. Deletes strip the unit from items, and other actions
     * push the saved unit into items.
     */
    public final void applyUnit(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        String name;
        String storedName;
        if (action.equals("delete")) {
            this.database.execute("DELETE FROM units WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            updateItems(companyUuid, new FieldRemover(uuid, 3));
            return;
        }
        JSONObject existing = findRecord("units", companyUuid, uuid);
        if (existing == null && action.equals("update")) {
            return;
        }

        JSONObject unit = existing == null ? new JSONObject() : new JSONObject(existing.toString());
        unit.put("uuid", uuid);
        if (changes.has("name")) {
            name = changes.optString("name");
        } else {
            storedName = existing != null ? existing.optString("name") : null;
            name = storedName == null ? "" : storedName;
        }

        unit.put("name", name);
        upsertRecord("units", companyUuid, unit);
        updateItems(companyUuid, new FieldReplacer(uuid, this, unit, 3));
    }

    /**
     * Validates a customer create or edit field by field, stores any uploaded photo as a pending
     * file, and hands the validated changes to CustomerSaver. A create validates every field with
     * defaults; an edit validates only the fields sent.
     */
    public final JSONObject saveCustomer(String companyUuid, String action, JSONObject changes) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        // A missing body or an invalid uuid is reported as an invalid uuid at the end of the
        // method.
        if (changes != null && ValidationUtils.isUuid(changes.opt("uuid"))) {
            String uuid = changes.getString("uuid");
            boolean creating = action.equals("create");
            LocalDatabaseHelper db = database;
            // A create is refused when the uuid exists in the customers table under any company.
            // Queued outbox rows are not checked here.
            if (creating && db.queryString("SELECT uuid FROM customers WHERE uuid = ?", uuid) != null) {
                return ApiResponses.failure(ValidationUtils.invalidUuid());
            }
            String existingData = db.queryString("SELECT data FROM customers WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            // Edits need the customer in this company; existingData also feeds the no-change reply
            // below.
            if (!creating && existingData == null) {
                return ApiResponses.failure(ApiResponses.message("Customer not found.", "العميل غير موجود."));
            }
            // The stored uploaded flag is passed to CustomerSaver along with the changes.
            boolean uploaded = db.queryLong("SELECT uploaded FROM customers WHERE uuid = ?", uuid) == 1L;
            JSONObject validChanges = new JSONObject();
            JsonPair result;
            // Each check that fails sets result and breaks out of this block, so the first failure
            // found is the only one reported.
            validation:
            {
                // The type defaults to "individual" when validating, and must be one of
                // entityTypes.
                if (creating || changes.has("type")) {
                    String type = ValidationUtils.choice(changes.opt("type"), "individual", ValidationUtils.entityTypes);
                    if (type == null) {
                        result = new JsonPair(null, ValidationUtils.invalidChoice(ApiResponses.message("Customer type", "نوع العميل")));
                        break validation;
                    }
                    validChanges.put("type", type);
                }
                Triple[] nameFields = new Triple[2];
                nameFields[0] = new Triple(
                        ApiResponses.message("First name is required.", "الاسم الأول مطلوب."),
                        ApiResponses.message("First name", "الاسم الأول"),
                        "first_name");
                nameFields[1] = new Triple(
                        ApiResponses.message("Last name is required.", "اسم العائلة مطلوب."),
                        ApiResponses.message("Last name", "اسم العائلة"),
                        "last_name");
                // On an edit, a name field not sent is skipped. When checked, it must be 1 to 150
                // characters: 150 passes, and 151 gives tooLong(150).
                for (Triple field : (List<Triple>) CollectionsKt.listOf(nameFields)) {
                    String key = (String) field.getThird();
                    JSONObject requiredError = (JSONObject) field.getFirst();
                    JSONObject label = (JSONObject) field.getSecond();
                    // On a create every name field is checked, so a missing first_name is reported
                    // as required.
                    if (!creating && !changes.has(key)) {
                        continue;
                    }
                    String value = ValidationUtils.text(changes.opt(key));
                    if (value.length() == 0) {
                        result = new JsonPair(null, requiredError);
                        break validation;
                    }
                    if (value.length() > 150) {
                        result = new JsonPair(null, ValidationUtils.tooLong(150, label));
                        break validation;
                    }
                    validChanges.put(key, value);
                }
                if (creating || changes.has("email")) {
                    // The email is lowercased with Locale.ROOT before checks. Empty is allowed;
                    // anything else must be at most 254 characters and match emailPattern.
                    String email = ValidationUtils.text(changes.opt("email")).toLowerCase(Locale.ROOT);
                    if (email.length() > 0 && (email.length() > 254 || !ValidationUtils.emailPattern.matches(email))) {
                        result = new JsonPair(null, ApiResponses.message("Please enter a valid email address.", "يرجى إدخال بريد إلكتروني صالح."));
                        break validation;
                    }
                    validChanges.put("email", email);
                }
                if (creating || changes.has("phone_number")) {
                    String phoneNumber = ValidationUtils.text(changes.opt("phone_number"));
                    // The phone is checked against phonePattern even when empty, so whether an
                    // empty phone passes depends on that pattern.
                    if (phoneNumber.length() > 20 || !ValidationUtils.phonePattern.matches(phoneNumber)) {
                        result = new JsonPair(null, ApiResponses.message("Please enter a valid phone number.", "يرجى إدخال رقم جوال صالح."));
                        break validation;
                    }
                    validChanges.put("phone_number", phoneNumber);
                }
                if (creating || changes.has("individual_identity_type")) {
                    String identityType = ValidationUtils.choice(changes.opt("individual_identity_type"), "national_id", ValidationUtils.idTypes);
                    if (identityType == null) {
                        result = new JsonPair(null, ValidationUtils.invalidChoice(ApiResponses.message("Identity type", "نوع الهوية")));
                        break validation;
                    }
                    validChanges.put("individual_identity_type", identityType);
                }
                // Each addressFields entry holds a maximum length, a pair of labels and the key.
                // Values over the maximum fail with tooLong, and no other format is checked.
                for (Triple field : (List<Triple>) ValidationUtils.addressFields) {
                    String key = (String) field.getThird();
                    int maxLength = ((Number) field.getFirst()).intValue();
                    Pair label = (Pair) field.getSecond();
                    if (!creating && !changes.has(key)) {
                        continue;
                    }
                    String value = ValidationUtils.text(changes.opt(key));
                    if (value.length() > maxLength) {
                        result = new JsonPair(null, ValidationUtils.tooLong(maxLength, ApiResponses.message((String) label.getFirst(), (String) label.getSecond())));
                        break validation;
                    }
                    validChanges.put(key, value);
                }
                if (creating || changes.has("nationality_uuid")) {
                    String nationalityUuid = ValidationUtils.text(changes.opt("nationality_uuid"));
                    // An empty nationality uuid clears it. A non-empty one must exist in this
                    // company; country uuids are looked up without a company.
                    if (nationalityUuid.length() > 0 && findRecord("nationalities", companyUuid, nationalityUuid) == null) {
                        result = new JsonPair(null, ApiResponses.message("Nationality not found.", "الجنسية غير موجودة."));
                        break validation;
                    }
                    validChanges.put("nationality_uuid", nationalityUuid);
                }
                if (creating || changes.has("country_uuid")) {
                    String countryUuid = ValidationUtils.text(changes.opt("country_uuid"));
                    if (countryUuid.length() > 0 && findCountry(countryUuid) == null) {
                        result = new JsonPair(null, ApiResponses.message("Country not found.", "الدولة غير موجودة."));
                        break validation;
                    }
                    validChanges.put("country_uuid", countryUuid);
                }
                if (creating || changes.has("active")) {
                    Object active = changes.opt("active");
                    if (active != null && !active.equals(JSONObject.NULL) && !(active instanceof Boolean)) {
                        result = new JsonPair(null, ApiResponses.message("Active must be true or false.", "يجب أن يكون حقل نشط صحيحًا أو خطأ."));
                        break validation;
                    }
                    // active is stored as true unless exactly false was sent, so a missing or null
                    // value turns a new customer active.
                    validChanges.put("active", !Objects.equals(active, Boolean.FALSE));
                }
                // Only edits can clear an image with ""; on a create there is nothing to clear.
                if (!creating && changes.has("image") && Objects.equals(changes.opt("image"), "")) {
                    validChanges.put("image", "");
                }
                result = new JsonPair(validChanges, null);
            }
            JSONObject validated = result.request;
            if (validated == null) {
                JSONObject error = result.response;
                return ApiResponses.failure(error == null
                        ? ApiResponses.message("The change could not be saved on this device.", "تعذر حفظ التغيير على هذا الجهاز.")
                        : error);
            }
            // The pending file name is held in a Ref so CustomerSaver receives the same holder.
            Ref.ObjectRef imageFile = new Ref.ObjectRef();
            imageFile.element = "";
            Object imageData = changes.opt("image_data");
            // A photo counts only when image_data is non-empty and not JSON null.
            if (imageData != null && !imageData.equals(JSONObject.NULL) && !imageData.equals("")) {
                SupplierHandler storeImageResult;
                try {
                    storeImageResult = storeImage(imageData, changes.opt("image_name"));
                } catch (Exception e) {
                    Log.w("Outbox", "The photo could not be kept on this device: " + e.getMessage());
                    return ApiResponses.failure(ApiResponses.message("The change could not be saved on this device.", "تعذر حفظ التغيير على هذا الجهاز."));
                }
                JSONObject imageError = (JSONObject) storeImageResult.secondary;
                if (imageError != null) {
                    return ApiResponses.failure(imageError);
                }
                imageFile.element = (String) storeImageResult.primary;
                // A new photo replaces any clear marker, so image "" is dropped from the changes.
                validated.remove("image");
            }
            // An edit with no valid field and no photo writes nothing and returns the stored
            // customer as a success.
            if (!creating && ((CharSequence) imageFile.element).length() == 0 && validated.length() == 0) {
                JSONObject unchanged = new JSONObject().put("customer", new JSONObject(existingData));
                return ApiResponses.success(unchanged);
            }
            JSONObject saveResult = runRequest(new CustomerSaver(creating, uuid, this, companyUuid, validated, imageFile, uploaded, existingData));
            // If saving failed, the photo written above is deleted so it is not left behind.
            if (!saveResult.optBoolean("success") && ((CharSequence) imageFile.element).length() > 0) {
                deletePendingImage((String) imageFile.element);
            }
            return saveResult;
        }
        return ApiResponses.failure(ValidationUtils.invalidUuid());
    }

    /**
     * Same shape as fetchInvoices, with five card-payment filters. Each is always sent, as "" when
     * missing.
     */
    public final JSONObject fetchCardPayments(String companyUuid, JSONObject filters) throws UnsupportedEncodingException, JSONException {
        if (filters == null) {
            filters = new JSONObject();
        }

        Object pageValue = filters.opt("page");
        String page;
        if (pageValue == null || (page = pageValue.toString()) == null) {
            page = "1";
        }
        String query = QueryBuilder.join("page=", URLEncoder.encode(page, "UTF-8"));
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"search", "kind", "date_from", "date_to",
                "payment_terminal_id"})) {
            query = query + "&" + key + "=" + URLEncoder.encode(filters.optString(key, ""), "UTF-8");
        }

        return sendRequest(
                companyUuid,
                ApiResponses.message(
                        "The card payments of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "الدفعات بالبطاقة من كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.join("/card-payments/?", query),
                null);
    }

    /**
     * Validates an item create or edit, checks references, numbers, code uniqueness and the zatca
     * fields, stores any photo, and hands the validated changes to LocalChangeTask variant 3. Any
     * failing check returns at once with a failure response.
     */
    public final JSONObject saveItem(String companyUuid, String action, JSONObject changes) throws IOException, JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (changes != null && ValidationUtils.isUuid(changes.opt("uuid"))) {
            String uuid = changes.getString("uuid");
            if (action.equals("create")) {
                // A create is refused when the uuid exists in items under any company or in any
                // queued item row.
                if (recordExists("item", "items", uuid)) {
                    return ApiResponses.failure(ValidationUtils.invalidUuid());
                }
            }
            JSONObject existing = findRecord("items", companyUuid, uuid);
            if (!action.equals("create") && existing == null) {
                return ApiResponses.failure(ApiResponses.message("Item not found.", "الصنف غير موجود."));
            }
            JSONObject validated = new JSONObject();
            // The name is required for new items and checked whenever sent.
            if (existing == null || changes.has("name")) {
                Pair validatedName = validateName(changes.opt("name"), ApiResponses.message("Item name is required.", "اسم الصنف مطلوب."), ApiResponses.message("Item name", "اسم الصنف"));
                Object nameError = validatedName.getSecond();
                if (nameError != null) {
                    return ApiResponses.failure((JSONObject) nameError);
                }
                validated.put("name", validatedName.getFirst());
            }
            if (changes.has("description")) {
                Object description = changes.opt("description");
                // A non-string description becomes "". Strings are trimmed but not limited in
                // length here.
                String descriptionText = description instanceof String ? StringsKt.trim((String) description).toString() : null;
                if (descriptionText == null) {
                    descriptionText = "";
                }
                validated.put("description", descriptionText);
            }
            if (changes.has("category_uuid")) {
                String categoryUuid = ValidationUtils.text(changes.opt("category_uuid"));
                if (categoryUuid.length() > 0 && findRecord("categories", companyUuid, categoryUuid) == null) {
                    return ApiResponses.failure(ApiResponses.message("Category not found.", "الفئة غير موجودة."));
                }
                validated.put("category_uuid", categoryUuid);
            }
            if (changes.has("unit_uuid")) {
                String unitUuid = ValidationUtils.text(changes.opt("unit_uuid"));
                if (unitUuid.length() > 0 && findRecord("units", companyUuid, unitUuid) == null) {
                    return ApiResponses.failure(ApiResponses.message("Unit not found.", "الوحدة غير موجودة."));
                }
                validated.put("unit_uuid", unitUuid);
            }
            // modifier_uuids must be an array whose every entry exists in this company. Duplicates
            // are dropped keeping the first, so ["m1","m2","m1"] becomes ["m1","m2"].
            if (changes.has("modifier_uuids")) {
                Object modifierValue = changes.opt("modifier_uuids");
                JSONArray requestedModifiers = modifierValue instanceof JSONArray ? (JSONArray) modifierValue : null;
                if (requestedModifiers == null) {
                    return ApiResponses.failure(ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."));
                }
                JSONArray modifierUuids = new JSONArray();
                Set seen = new LinkedHashSet();
                int length = requestedModifiers.length();
                for (int i = 0; i < length; i++) {
                    String modifierUuid = requestedModifiers.opt(i).toString();
                    if (findRecord("modifiers", companyUuid, modifierUuid) == null) {
                        return ApiResponses.failure(ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."));
                    }
                    // LinkedHashSet.add returns false for a repeat, which keeps the original order
                    // without duplicates.
                    if (seen.add(modifierUuid)) {
                        modifierUuids.put(modifierUuid);
                    }
                }

                validated.put("modifier_uuids", modifierUuids);
            }
            Pair[] priceFields = new Pair[2];
            priceFields[0] = new Pair("price", ApiResponses.message("Price", "السعر"));
            priceFields[1] = new Pair("cost", ApiResponses.message("Cost", "التكلفة"));
            Iterator it = CollectionsKt.listOf(priceFields).iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                // amount is reset to "0" on each pass, so a price or cost sent as "" is validated
                // as "0".
                Object amount = "0";
                if (!hasNext) {
                    break;
                }
                Pair pair = (Pair) it.next();
                String key = (String) pair.getFirst();
                Object label = pair.getSecond();
                if (changes.has(key)) {
                    Object sent = changes.opt(key);
                    if (!Objects.equals(sent, "")) {
                        amount = sent;
                    }
                    // A null from ValidationUtils.decimal means the value is rejected; otherwise
                    // its text is stored.
                    String decimal = ValidationUtils.decimal(amount, 9.99999999999E09);
                    if (decimal == null) {
                        return ApiResponses.failure(ValidationUtils.invalidNumber((JSONObject) label));
                    }
                    validated.put(key, decimal);
                }
            }
            if (changes.has("tax_percentage")) {
                Object taxValue = changes.opt("tax_percentage");
                if (Objects.equals(taxValue, "")) {
                    taxValue = "0";
                }

                // An empty tax percentage is treated as "0" before validation, like price.
                String taxPercentage = ValidationUtils.decimal(taxValue, 999.99d);
                if (taxPercentage == null) {
                    return ApiResponses.failure(ValidationUtils.invalidNumber(ApiResponses.message("Tax percentage", "نسبة الضريبة")));
                }
                validated.put("tax_percentage", taxPercentage);
            }
            if (changes.has("quantity")) {
                Object quantitySent = changes.opt("quantity");
                Object quantityValue = "0";
                if (!Objects.equals(quantitySent, "")) {
                    quantityValue = quantitySent;
                }

                String quantityText = (quantityValue != null && !quantityValue.equals(JSONObject.NULL))
                        ? StringsKt.trim(quantityValue.toString()).toString()
                        : "";
                // The trimmed text must match integerPattern and parse as a long. JSON null or ""
                // becomes "0" and is accepted.
                Long parsed = ValidationUtils.integerPattern.matches(quantityText) ? StringsKt.toLongOrNull(quantityText) : null;
                // Values outside int range are rejected. For example, "2147483647" passes and
                // "2147483648" fails.
                Integer quantity = (parsed == null || parsed.longValue() < Integer.MIN_VALUE || parsed.longValue() > Integer.MAX_VALUE) ? null : Integer.valueOf((int) parsed.longValue());
                if (quantity == null) {
                    return ApiResponses.failure(ValidationUtils.invalidNumber(ApiResponses.message("Quantity", "الكمية")));
                }
                validated.put("quantity", quantity.intValue());
            }
            Pair[] codeFields = new Pair[2];
            codeFields[0] = new Pair("sku", ApiResponses.message("SKU", "رمز الصنف"));
            codeFields[1] = new Pair("barcode", ApiResponses.message("Barcode", "الباركود"));
            for (Pair codeField : (List<Pair>) CollectionsKt.listOf(codeFields)) {
                String codeKey = (String) codeField.getFirst();
                Object codeLabel = codeField.getSecond();
                if (changes.has(codeKey)) {
                    String code = ValidationUtils.text(changes.opt(codeKey));
                    if (code.length() > 100) {
                        return ApiResponses.failure(ValidationUtils.tooLong(100, (JSONObject) codeLabel));
                    }
                    validated.put(codeKey, code);
                }
            }
            for (String flag : (List<String>) CollectionsKt.listOf(new String[]{"unlimited", "active"})) {
                if (changes.has(flag)) {
                    // Only a real true sets the flag; "true" as text, 1 or null all store false.
                    validated.put(flag, Objects.equals(changes.opt(flag), Boolean.TRUE));
                }
            }
            // The tax used for the zatca rule is the sent one, else the stored one, else "0.00".
            String effectiveTax;
            if (validated.has("tax_percentage")) {
                effectiveTax = validated.getString("tax_percentage");
            } else if (existing != null) {
                effectiveTax = existing.optString("tax_percentage");
                if (effectiveTax == null) {
                    effectiveTax = "0.00";
                }

            } else {
                effectiveTax = "0.00";
            }
            // Exemption fields are checked and kept only when the company has phase-2 e-invoicing
            // active and the tax is 0. In every other case they are not added to the changes.
            String exemptionCode = ValidationUtils.text(changes.opt("zatca_exemption_code"));
            if (exemptionCode.length() > 0) {
                LocalDatabaseHelper localDatabaseHelper = this.database;
                String[] args = {companyUuid};
                String zatcaData = localDatabaseHelper.queryString("SELECT zatca FROM companies WHERE uuid = ?", args);
                JSONObject zatca = zatcaData != null ? new JSONObject(zatcaData) : null;
                JSONObject eInvoicing = zatca != null ? zatca.optJSONObject("e_invoicing") : null;
                // The company's zatca column is parsed as JSON; a missing company row or missing
                // e_invoicing skips the check.
                if (eInvoicing != null && eInvoicing.optBoolean("active") && Objects.equals(eInvoicing.optString("phase"), "phase-2")) {
                    Double taxNumber = StringsKt.toDoubleOrNull(effectiveTax);
                    if ((taxNumber != null ? taxNumber.doubleValue() : 0.0d) == 0.0d) {
                        if (!((Map) ValidationUtils.vatExemptions).containsKey(exemptionCode)) {
                            return ApiResponses.failure(ApiResponses.message("Exemption reason is not one of the allowed values.", "قيمة حقل سبب الإعفاء ليست من القيم المسموح بها."));
                        }
                        String exemptionReason = ValidationUtils.text(changes.opt("zatca_exemption_reason"));
                        if (exemptionReason.length() == 0) {
                            return ApiResponses.failure(ApiResponses.message("The exemption reason text is required for ZATCA.", "نص سبب الإعفاء مطلوب لهيئة الزكاة والضريبة والجمارك."));
                        }
                        if (exemptionReason.length() > 127) {
                            return ApiResponses.failure(ValidationUtils.tooLong(127, ApiResponses.message("Exemption reason text", "نص سبب الإعفاء")));
                        }
                        validated.put("zatca_exemption_code", exemptionCode);
                        validated.put("zatca_exemption_reason", exemptionReason);
                    }
                }
            }
            String itemUuid = changes.optString("uuid");
            // Only a barcode or SKU being sent is compared. The comparison ignores case with
            // Locale.ROOT and skips the item itself, so "ABC" clashes with another item's "abc".
            for (String uniqueKey : (List<String>) CollectionsKt.listOf(new String[]{"barcode", "sku"})) {
                String value = validated.optString(uniqueKey);
                if (value.length() > 0) {
                    Iterator others = loadItems(companyUuid).iterator();
                    while (others.hasNext()) {
                        JSONObject other = (JSONObject) others.next();
                        if (!Objects.equals(other.optString("uuid"), itemUuid)) {
                            String otherValue = other.optString(uniqueKey);
                            if (otherValue.length() > 0) {
                                String otherText = other.optString(uniqueKey);
                                Locale locale = Locale.ROOT;
                                String otherLower = otherText.toLowerCase(locale);
                                String valueLower = value.toLowerCase(locale);
                                // The items table is reloaded for each key, and the first clash
                                // found ends the save.
                                if (otherLower.equals(valueLower)) {
                                    return ApiResponses.failure(Objects.equals(uniqueKey, "barcode") ? ApiResponses.message("Another item already has this barcode.", "يوجد صنف آخر بهذا الباركود.") : ApiResponses.message("Another item already has this SKU.", "يوجد صنف آخر برمز الصنف هذا."));
                                }
                            }
                        }
                    }
                }
            }
            if (changes.has("image") && Objects.equals(changes.opt("image"), "")) {
                validated.put("image", "");
            }
            Ref.ObjectRef imageFile = new Ref.ObjectRef();
            imageFile.element = "";
            Object imageData = changes.opt("image_data");
            if (imageData != null && !imageData.equals(JSONObject.NULL) && !imageData.equals("")) {
                SupplierHandler storeImageResult;
                try {
                    storeImageResult = storeImage(imageData, changes.opt("image_name"));
                } catch (Exception e) {
                    Log.w("Outbox", "The image could not be kept on this device: " + e.getMessage());
                    return ApiResponses.failure(ApiResponses.message("The change could not be saved on this device.", "تعذر حفظ التغيير على هذا الجهاز."));
                }
                JSONObject imageError = (JSONObject) storeImageResult.secondary;
                if (imageError != null) {
                    return ApiResponses.failure(imageError);
                }
                imageFile.element = (String) storeImageResult.primary;
                // A new photo overrides an image clear, as in saveCustomer.
                validated.remove("image");
            }
            // Something is queued only for creates or when a photo or a validated field exists;
            // otherwise the stored item is returned unchanged.
            if (action.equals("create") || ((CharSequence) imageFile.element).length() != 0 || validated.length() != 0) {

                // opened_at is stamped for new items and whenever unlimited is sent.
                if (existing == null || validated.has("unlimited")) {
                    validated.put("opened_at", DateFormats.now());
                }

                JSONObject saveItemResult = runRequest(new LocalChangeTask(this, companyUuid, uuid, action, validated, imageFile, 3));
                // A failed save deletes the photo written above.
                if (!saveItemResult.optBoolean("success") && ((CharSequence) imageFile.element).length() > 0) {
                    deletePendingImage((String) imageFile.element);
                }

                return saveItemResult;
            }
            // existing is the stored item here, since creates never reach this line.
            return ApiResponses.success(new JSONObject().put("item", existing));

        }
        return ApiResponses.failure(ValidationUtils.invalidUuid());
    }

    /**
     * Performs one online request for a company through its terminal. It fails with offlineMessage
     * in offline mode, with noTerminal when no terminal exists, and with connectionError on a
     * network error. Any other server body, success or failure, is returned as is.
     */
    public final JSONObject sendRequest(String companyUuid, JSONObject offlineMessage, String method, String path, JSONObject body) throws JSONException {
        LocalDatabaseHelper localDatabaseHelper = this.database;
        // A missing connection_mode counts as "hybrid", so only an explicit "offline" blocks the
        // request.
        if (localDatabaseHelper.getSetting("connection_mode", "hybrid").equals("offline")) {
            return ApiResponses.failure(offlineMessage);
        }
        String terminalUuid = localDatabaseHelper.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", companyUuid);
        if (terminalUuid == null) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        // GET paths are prefixed with "/api/terminals/<terminal uuid>" and sent directly. Other
        // methods are sent through api.runAuthorized with ModifierTask variant 1.
        ApiResult result = method.equals("GET")
                ? ApiClient.send(this.api, method, QueryBuilder.surround("/api/terminals/", terminalUuid, path), body, 24)
                : (ApiResult) this.api.runAuthorized(new ModifierTask(this, method, terminalUuid, path, body, 1));
        if (ApiResponses.isNetworkError(result.status)) {
            return ApiResponses.failure(ValidationUtils.connectionError());
        }
        // A request that reached the server returns its body, whatever the status.
        return result.body;
    }

    /**
     * Validates a modifier and hands name, price and optional active to ModifierTask variant 0.
     * Unlike saveItem, name and price are checked on every action, so an edit must send the name
     * again.
     */
    public final JSONObject saveModifier(String companyUuid, String action, JSONObject modifier) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (modifier == null || !ValidationUtils.isUuid(modifier.opt("uuid"))) {
            return ApiResponses.failure(ValidationUtils.invalidUuid());
        }
        String uuid = modifier.getString("uuid");
        if (action.equals("create")) {
            if (recordExists("modifier", "modifiers", uuid)) {
                return ApiResponses.failure(ValidationUtils.invalidUuid());
            }
        }
        if (!action.equals("create")) {
            if (findRecord("modifiers", companyUuid, uuid) == null) {
                return ApiResponses.failure(ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."));
            }
        }
        // validateName runs even for edits; a missing name gives the required error.
        Pair validatedName = validateName(modifier.opt("name"), ApiResponses.message("Modifier name is required.", "اسم الإضافة مطلوب."), ApiResponses.message("Modifier name", "اسم الإضافة"));
        Object nameError = validatedName.getSecond();
        if (nameError != null) {
            return ApiResponses.failure((JSONObject) nameError);
        }
        Object priceValue = modifier.opt("price");
        // A missing, null or empty price is treated as "0" before validation.
        Object priceInput = !(priceValue == null || priceValue.equals(JSONObject.NULL) || priceValue.equals("")) ? priceValue : "0";
        String price = ValidationUtils.decimal(priceInput, 9.99999999999E09);
        if (price == null) {
            return ApiResponses.failure(ValidationUtils.invalidNumber(ApiResponses.message("Modifier price", "سعر الإضافة")));
        }
        JSONObject validated = new JSONObject().put("name", validatedName.getFirst()).put("price", price);
        Object active = modifier.opt("active");
        if (active instanceof Boolean) {
            validated.put("active", ((Boolean) active).booleanValue());
        }
        // active is included only when it is a Boolean, so leaving it out keeps the stored flag.
        return runRequest(new ModifierTask(this, companyUuid, uuid, action, validated, 0));
    }

    /**
     * Builds the JSON body posted for a queued row. A handler's non-null body is used as is.
     * Otherwise the stored payload is used, with the entity uuid added on creates and the pending
     * image embedded as Base64.
     */
    public final JSONObject buildRequest(OutboxEntry outboxEntry) throws IOException, JSONException {
        String entity = outboxEntry.entity;
        String imageFile = outboxEntry.imageFile;
        FieldHandler fieldHandler = (FieldHandler) this.handlers.get(entity);
        JSONObject handlerBody;
        // A handler that returns null falls back to the built-in body.
        if (fieldHandler != null) {
            handlerBody = fieldHandler.buildBody(outboxEntry);
        } else {
            handlerBody = null;
        }
        if (handlerBody != null) {
            return handlerBody;
        }
        JSONObject request = new JSONObject(outboxEntry.data);
        // Only creates send the uuid in the body; other actions carry it in the path from
        // endpointFor.
        if (outboxEntry.action.equals("create")) {
            request.put("uuid", outboxEntry.entityUuid);
        }
        if (imageFile.length() > 0) {
            File file = pendingFile(imageFile);
            // A missing pending file is not an error; the row is sent without image_data and
            // image_name.
            if (file.exists()) {
                request.put("image_data", Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP));
                request.put("image_name", imageFile);
            }
        }
        return request;
    }

    /**
     * Shared by category, nationality, option and unit saves. It checks the terminal, the uuid and
     * the record's existence, validates the name, then runs ItemSaver with the apply function.
     */
    public final JSONObject saveNamed(String entity, String table, String companyUuid, JSONObject body, String action,
            JSONObject requiredError, JSONObject notFoundError, JSONObject label, Function4 applyFunction) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (body != null && ValidationUtils.isUuid(body.opt("uuid"))) {
            String uuid = body.getString("uuid");
            // A create is refused when the uuid exists in the table under any company or in any
            // queued row of this entity.
            if (action.equals("create")) {
                if (recordExists(entity, table, uuid)) {
                    return ApiResponses.failure(ValidationUtils.invalidUuid());
                }
            }
            if (!action.equals("create")) {
                if (findRecord(table, companyUuid, uuid) == null) {
                    return ApiResponses.failure(notFoundError);
                }
            }
            Pair validatedName = validateName(body.opt("name"), requiredError, label);
            Object nameError = validatedName.getSecond();
            if (nameError != null) {
                return ApiResponses.failure((JSONObject) nameError);
            }
            // Only the validated name is passed on; no other field of the body is saved for these
            // entities.
            return runRequest(new ItemSaver(this, companyUuid, entity, uuid, action, validatedName, applyFunction, table));
        }
        return ApiResponses.failure(ValidationUtils.invalidUuid());
    }

    /**
     * Builds the POST path for a queued row under "/api/terminals/<terminal uuid>". A registered
     * handler builds it instead.
     */
    public final String endpointFor(String terminalUuid, OutboxEntry outboxEntry) {
        String base = "/api/terminals/" + terminalUuid;
        String entity = outboxEntry.entity;
        String entityUuid = outboxEntry.entityUuid;
        String parentUuid = outboxEntry.parentUuid;
        String action = outboxEntry.action;
        FieldHandler fieldHandler = (FieldHandler) this.handlers.get(entity);
        if (fieldHandler != null) {
            return fieldHandler.endpoint(base, outboxEntry);
        }
        // Option values sit under their parent option. A create posts to
        // ".../options/<option>/values/store/", and other actions to
        // ".../options/<option>/values/<value>/<action>/".
        if (entity.equals("option_value")) {
            if (action.equals("create")) {
                return base + "/options/" + parentUuid + "/values/store/";
            }
            return base + "/options/" + parentUuid + "/values/" + entityUuid + "/" + action + "/";
        }
        // Other entities use their pluralNames table. For example, an update of a row whose table
        // is "units" posts to ".../units/<uuid>/update/". getValue throws when the entity has no
        // entry.
        String table = (String) MapsKt.getValue((Map) ValidationUtils.pluralNames, entity);
        if (action.equals("create")) {
            return base + "/" + table + "/store/";
        }
        return base + "/" + table + "/" + entityUuid + "/" + action + "/";
    }

    /**
     * Same saveNamed flow, using the nationalities table and applyNationality.
     */
    public final JSONObject saveNationality(String companyUuid, String action, JSONObject nationality) throws JSONException {
        return saveNamed("nationality", "nationalities", companyUuid, nationality, action, ApiResponses.message("Nationality name is required.", "اسم الجنسية مطلوب."), ApiResponses.message("Nationality not found.", "الجنسية غير موجودة."), ApiResponses.message("Nationality name", "اسم الجنسية"), new ActionDispatcher(4, this, OutboxStore.class, "applyNationality", "applyNationality(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 5));
    }

    /**
     * Runs an outbox query and maps each row to an OutboxEntry. The SQL must select the eleven
     * columns in the order used by every query here, since they are read by position.
     */
    public final java.util.ArrayList<OutboxEntry> queryOutbox(String sql, String... args) {
        ArrayList entries = new ArrayList();

        SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery(sql, (String[]) Arrays.copyOf(args, args.length));

        try {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                String companyUuid = cursor.getString(1);
                String entity = cursor.getString(2);
                String entityUuid = cursor.getString(3);
                String parentUuid = cursor.getString(4);
                String action = cursor.getString(5);
                String payload = cursor.getString(6);
                String imageFile = cursor.getString(7);
                String createdByUuid = cursor.getString(8);
                String uploadErrors = cursor.getString(9);
                // sent is true only when the column holds 1.
                entries.add(new OutboxEntry(uuid, companyUuid, entity, entityUuid, parentUuid, action, payload, imageFile, createdByUuid, uploadErrors, cursor.getInt(10) == 1));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        return entries;
    }

    /**
     * Same saveNamed flow, using the options table and applyOption.
     */
    public final JSONObject saveOption(String companyUuid, String action, JSONObject option) throws JSONException {
        return saveNamed("option", "options", companyUuid, option, action, ApiResponses.message("Option name is required.", "اسم الخيار مطلوب."), ApiResponses.message("Option not found.", "الخيار غير موجود."), ApiResponses.message("Option name", "اسم الخيار"), new ActionDispatcher(4, this, OutboxStore.class, "applyOption", "applyOption(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 6));
    }

    /**
     * Builds an SQL CASE that maps each outbox entity to a page name. option and option_value map
     * to 'options', customer and nationality to 'customers', each handler to its getPage(), and
     * anything else to 'items'.
     */
    public final String buildEntityOrderClause() {
        String clause = "CASE WHEN entity IN ('option', 'option_value') THEN 'options' WHEN entity IN ('customer', 'nationality') THEN 'customers'";
        for (Map.Entry entry : (Set<Map.Entry>) this.handlers.entrySet()) {
            // Handler keys and pages are spliced into the SQL unquoted, so they must be plain
            // names without quote characters.
            clause = clause + " WHEN entity = '" + entry.getKey() + "' THEN '" + ((FieldHandler) entry.getValue()).getPage() + "'";
        }
        return QueryBuilder.concat(clause, " ELSE 'items' END");
    }

    /**
     * Returns every item of the company as parsed JSON in rowid order; one malformed row makes the
     * whole call throw.
     */
    public final ArrayList loadItems(String companyUuid) throws IOException, JSONException {
        ArrayList items = new ArrayList();
        String[] args = {companyUuid};
        ArrayList rows = this.database.queryStrings("SELECT data FROM items WHERE company_uuid = ? ORDER BY rowid", args);
        int size = rows.size();
        int i = 0;
        while (i < size) {
            Object next = rows.get(i);
            i++;
            items.add(new JSONObject((String) next));
        }
        return items;
    }

    /**
     * Validates an option value and hands its name to LocalChangeTask variant 2. The option must
     * exist in this company, and the value uuid must be free for a create and present for other
     * actions.
     */
    public final JSONObject saveOptionValue(String companyUuid, String optionUuid, String action, JSONObject body) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        JSONObject option = findRecord("options", companyUuid, optionUuid);
        if (option == null) {
            return ApiResponses.failure(ApiResponses.message("Option not found.", "الخيار غير موجود."));
        }
        if (body == null || !ValidationUtils.isUuid(body.opt("uuid"))) {
            return ApiResponses.failure(ValidationUtils.invalidUuid());
        }
        String uuid = body.getString("uuid");
        boolean valueFound = hasOptionValue(uuid, option);
        // A create is also refused when any queued option_value row has this uuid, so a value
        // created but not yet applied cannot be created twice.
        if (action.equals("create") && (valueFound || !findOutboxByEntity("option_value", uuid).isEmpty())) {
            return ApiResponses.failure(ValidationUtils.invalidUuid());
        }
        if (!action.equals("create") && !valueFound) {
            return ApiResponses.failure(ApiResponses.message("Option value not found.", "قيمة الخيار غير موجودة."));
        }
        Pair validatedName = validateName(body.opt("name"), ApiResponses.message("Option value name is required.", "اسم قيمة الخيار مطلوب."), ApiResponses.message("Option value name", "اسم قيمة الخيار"));
        Object nameError = validatedName.getSecond();
        if (nameError != null) {
            return ApiResponses.failure((JSONObject) nameError);
        }
        return runRequest(new LocalChangeTask(this, companyUuid, uuid, optionUuid, action, validatedName, 2));
    }

    /**
     * Lists the companies that items can be copied from. It needs the connection, and the offline
     * message says so.
     */
    public final JSONObject fetchItemsFromCompanies(String companyUuid) throws JSONException {
        return sendRequest(companyUuid, ApiResponses.message("Adding items from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة أصناف من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/items/copy/companies/", null);
    }

    public final JSONObject saveUnit(String companyUuid, String action, JSONObject unit) throws JSONException {
        return saveNamed("unit", "units", companyUuid, unit, action, ApiResponses.message("Unit name is required.", "اسم الوحدة مطلوب."), ApiResponses.message("Unit not found.", "الوحدة غير موجودة."), ApiResponses.message("Unit name", "اسم الوحدة"), new ActionDispatcher(4, this, OutboxStore.class, "applyUnit", "applyUnit(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 7));
    }

    /**
     * Asks the server to copy the given items from another company. On success the returned items
     * are imported locally through DataImportTask variant 1 inside database.inTransaction.
     */
    public final JSONObject copyItems(String companyUuid, String sourceCompanyUuid, JSONArray itemUuids) throws UnsupportedEncodingException, JSONException {
        JSONObject response = sendRequest(companyUuid, ApiResponses.message("Adding items from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة أصناف من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "POST", QueryBuilder.surround("/items/copy/companies/", URLEncoder.encode(sourceCompanyUuid, "UTF-8"), "/items/create/"), new JSONObject().put("item_uuids", itemUuids));
        JSONObject responseData = response.optJSONObject("data");
        JSONArray items = responseData != null ? responseData.optJSONArray("items") : null;
        // The server response is returned even when the local import fails, and that failure is
        // only logged.
        if (response.optBoolean("success") && items != null) {
            try {
                this.database.inTransaction(new DataImportTask(items, this, companyUuid, 1));
            } catch (Exception e) {
                QueryBuilder.logWarning("The copied items could not be kept on this device: ", e.getMessage(), "Outbox");
            }
        }
        return response;
    }

    /**
     * Same filter pattern as fetchInvoices, with five stock filters, each always sent.
     */
    public final JSONObject fetchStockMovements(String companyUuid, JSONObject filters) throws UnsupportedEncodingException, JSONException {
        if (filters == null) {
            filters = new JSONObject();
        }

        Object pageValue = filters.opt("page");
        String page;
        if (pageValue == null || (page = pageValue.toString()) == null) {
            page = "1";
        }
        String query = QueryBuilder.join("page=", URLEncoder.encode(page, "UTF-8"));
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"search", "item_uuid", "kind", "date_from", "date_to"})) {
            query = query + "&" + key + "=" + URLEncoder.encode(filters.optString(key, ""), "UTF-8");
        }

        return sendRequest(
                companyUuid,
                ApiResponses.message(
                        "Stock movements are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "حركات المخزون محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.join("/stock/movements/?", query),
                null);
    }

    /**
     * Both the source company uuid and the search text are URL-encoded, and the integer page goes
     * in as is.
     */
    public final JSONObject fetchCustomersFromCompany(String companyUuid, String sourceCompanyUuid, int page, String search) throws UnsupportedEncodingException, JSONException {
        String query = "page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8");
        return sendRequest(companyUuid, ApiResponses.message("Adding customers from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة عملاء من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/customers/copy/companies/" + URLEncoder.encode(sourceCompanyUuid, "UTF-8") + "/customers/?" + query, null);
    }

    /**
     * Checks and stores a Base64 image as "pending-<random uuid><extension>" in the storage
     * directory. Returns a SupplierHandler of (stored name, null) or ("", error message). It
     * throws only on file write errors, which callers catch.
     */
    public final SupplierHandler storeImage(Object encoded, Object name) throws IOException {
        String fileName = ValidationUtils.text(name);
        String extension;
        // The extension is taken from the last dot when that dot is not the first character, then
        // lowercased. "Photo.JPG" gives ".jpg", while ".png" or "photo" give "".
        int dot = StringsKt.lastIndexOf(fileName, '.', StringsKt.getLastIndex(fileName), false);
        if (dot > 0) {
            String suffix = fileName.substring(dot);
            extension = suffix.toLowerCase(Locale.ROOT);
        } else {
            extension = "";
        }
        // The extension must be in imageExtensions, and this is checked before the data is
        // decoded.
        if (!ValidationUtils.imageExtensions.contains(extension)) {
            return new SupplierHandler("", ApiResponses.message("This file type is not supported. Please choose an image.", "نوع الملف غير مدعوم. يرجى اختيار صورة."));
        }

        // Only a string matching base64Pattern is decoded; any other value is reported as an
        // invalid image.
        if (encoded instanceof String && ValidationUtils.base64Pattern.matches((CharSequence) encoded)) {
            byte[] bytes;
            try {
                bytes = Base64.decode((String) encoded, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return new SupplierHandler("", ApiResponses.message("The image is not valid.", "الصورة غير صالحة."));
            }

            int length = bytes.length;
            if (length == 0) {
                return new SupplierHandler("", ApiResponses.message("The image is not valid.", "الصورة غير صالحة."));
            }
            // The limit is 5242880 bytes (5 × 1024 × 1024) of decoded data, so a file of exactly
            // that size passes.
            if (length > 5242880) {
                return new SupplierHandler("", ApiResponses.message("The image is too large. The maximum size is 5 MB.", "حجم الصورة كبير جدًا. الحد الأقصى 5 ميجابايت."));
            }
            UUID randomUuid = UUID.randomUUID();
            // The "pending-" prefix is what lets deletePendingImage, keepPhoto and finishUpload
            // recognise files not yet on the server.
            String storedName = "pending-" + randomUuid + extension;
            ((File) storage.primary).mkdirs();
            FilesKt.writeBytes(pendingFile(storedName), bytes);
            return new SupplierHandler(storedName, null);
        }
        return new SupplierHandler("", ApiResponses.message("The image is not valid.", "الصورة غير صالحة."));
    }

    /**
     * Lists the companies that customers can be copied from, and needs the connection.
     */
    public final JSONObject fetchCompanyCustomers(String companyUuid) throws JSONException {
        return sendRequest(companyUuid, ApiResponses.message("Adding customers from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة عملاء من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/customers/copy/companies/", null);
    }

    /**
     * Uploads queued rows for the signed-in user and returns false when the connection or session
     * drops midway. mode "first" sends non-delete nationality rows, "changes" sends other
     * non-delete rows, and any other mode sends deletes. onItemUploaded runs after each row that
     * was attempted.
     */
    public final boolean syncPending(boolean firstPass, String mode, Function0 onItemUploaded) {
        JSONObject user = api.user;
        if (api.isConnected() && user != null) {
            // Nationalities go first so customers that reference them are accepted. Deletes run in
            // their own pass.
            String scope = mode.equals("first")
                    ? "action != 'delete' AND entity = 'nationality'"
                    : mode.equals("changes")
                    ? "action != 'delete' AND entity != 'nationality'"
                    : "action = 'delete'";
            String direction = "";
            // On later passes rows that failed before (upload_errors not '[]') are skipped, so
            // they are retried only on the first pass or after recordChange resets them.
            String successFilter = firstPass ? "" : " AND upload_errors = '[]'";
            // Deletes use the reverse order, so records that reference others go before the
            // records they reference.
            if (mode.equals("deletes")) {
                direction = " DESC";
            }
            // Ranks are item 1, each handler its getOrder(), and everything else 0, ties broken by
            // rowid. In the "changes" mode categories and units (rank 0) go before items (rank 1);
            // for deletes items go first.
            String order = "CASE entity WHEN 'item' THEN 1";
            for (Map.Entry handler : (Set<Map.Entry>) handlers.entrySet()) {
                order = order + " WHEN '" + handler.getKey() + "' THEN " + ((FieldHandler) handler.getValue()).getOrder();
            }
            ArrayList entries = queryOutbox(
                    "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE "
                            + scope
                            + successFilter
                            + " ORDER BY "
                            + QueryBuilder.concat(order, " ELSE 0 END")
                            + direction
                            + ", rowid");
            int i = 0;
            int size = entries.size();
            while (i < size) {
                Object next = entries.get(i);
                i++;
                OutboxEntry entry = (OutboxEntry) next;
                // Checked before each row, so a dropped connection stops the loop with false and
                // leaves the remaining rows for later.
                if (!api.isConnected() || !api.isSessionValid()) {
                    return false;
                }
                // Rows made by another user are left for that user; rows with an empty creator are
                // sent by anyone.
                if (entry.createdByUuid.length() > 0 && !entry.createdByUuid.equals(user.optString("uuid"))) {
                    continue;
                }
                String terminalUuid = database.queryString(
                        "SELECT uuid FROM terminals WHERE company_uuid = ?",
                        entry.companyUuid);
                // Marking sent must change one row. 0 means the row was removed meanwhile, for
                // example by recordChange, so it is skipped.
                if (terminalUuid == null || database.executeUpdate("UPDATE outbox SET sent = 1 WHERE uuid = ?", entry.uuid) == 0) {
                    continue;
                }
                // The row is read again after marking, so the data sent is the latest, and a row
                // deleted in between is skipped.
                OutboxEntry current = (OutboxEntry) CollectionsKt.firstOrNull(queryOutbox(
                        "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE uuid = ?",
                        entry.uuid));
                if (current == null) {
                    continue;
                }
                try {
                    ApiResult response = ApiClient.send(
                            api,
                            "POST",
                            endpointFor(terminalUuid, current),
                            buildRequest(current),
                            24);
                    // A network error, a 401 or an ended session stops the run with false. The row
                    // stays marked sent and is picked up again on a later run, since the query
                    // does not filter on sent.
                    if (ApiResponses.isNetworkError(response.status) || response.status == 401 || !api.isSessionValid()) {
                        return false;
                    }
                    if (response.body.optBoolean("success")) {
                        OutboxEntry latest = (OutboxEntry) CollectionsKt.firstOrNull(queryOutbox(
                                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE uuid = ?",
                                current.uuid));
                        // If the row is unchanged since it was sent, the upload covered it, so it
                        // is deleted and its image kept by finishUpload.
                        if (latest != null
                                && latest.data.equals(current.data)
                                && latest.imageFile.equals(current.imageFile)) {
                            database.execute(
                                    "DELETE FROM outbox WHERE uuid = ?",
                                    current.uuid);
                            finishUpload(
                                    current,
                                    response.body.optJSONObject("data"));
                        } else if (latest != null && current.action.equals("create")) {
                            // A create that changed during upload has now reached the server, so
                            // the row becomes an update carrying the newer data. A changed update
                            // is left in place and sent again on a later pass.
                            database.execute(
                                    "UPDATE outbox SET action = 'update', upload_errors = '[]' WHERE uuid = ?",
                                    current.uuid);
                            finishUpload(
                                    current,
                                    response.body.optJSONObject("data"));
                        }
                    } else {
                        // A refusal stores the server's errors, or [] when none came back, and
                        // clears sent so the row can merge with new edits again.
                        JSONArray errors = response.body.optJSONArray("errors");
                        if (errors == null) {
                            errors = new JSONArray();
                        }
                        database.execute(
                                "UPDATE outbox SET upload_errors = ?, sent = 0 WHERE uuid = ?",
                                errors.toString(),
                                current.uuid);
                    }
                } catch (Exception exception) {
                    // Errors thrown while building or sending are logged, and the loop goes on
                    // with the next row.
                    Log.w(
                            "Outbox",
                            "Uploading the change " + entry.uuid + " failed: " + exception.getMessage());
                }
                // The callback also runs after failed or refused uploads, but not for skipped rows
                // or when the loop stops early.
                onItemUploaded.invoke();
            }
        }
        return true;
    }

    /**
     * Mirrors copyItems for customers: a POST to the server, then a local import through
     * DataImportTask variant 0, where an import failure is only logged.
     */
    public final JSONObject copyCustomers(String companyUuid, String sourceCompanyUuid, JSONArray customerUuids) throws UnsupportedEncodingException, JSONException {
        JSONObject response = sendRequest(companyUuid, ApiResponses.message("Adding customers from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة عملاء من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "POST", QueryBuilder.surround("/customers/copy/companies/", URLEncoder.encode(sourceCompanyUuid, "UTF-8"), "/customers/create/"), new JSONObject().put("customer_uuids", customerUuids));
        JSONObject responseData = response.optJSONObject("data");
        JSONArray customers = responseData != null ? responseData.optJSONArray("customers") : null;
        if (response.optBoolean("success") && customers != null) {
            try {
                this.database.inTransaction(new DataImportTask(customers, this, companyUuid, 0));
            } catch (Exception e) {
                QueryBuilder.logWarning("The copied customers could not be kept on this device: ", e.getMessage(), "Outbox");
            }
        }
        return response;
    }

    /**
     * True when the uuid is stored in the table under any company or queued in any outbox row of
     * the entity. Creates use it to refuse reused uuids.
     */
    public final boolean recordExists(String entity, String table, String uuid) {
        String sql = QueryBuilder.surround("SELECT uuid FROM ", table, " WHERE uuid = ?");
        String[] args = {uuid};
        return this.database.queryString(sql, args) != null || !findOutboxByEntity(entity, uuid).isEmpty();
    }

    public final JSONObject fetchCompanyItems(String companyUuid, String sourceCompanyUuid, int page, String search) throws UnsupportedEncodingException, JSONException {
        String query = "page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8");
        return sendRequest(companyUuid, ApiResponses.message("Adding items from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة أصناف من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/items/copy/companies/" + URLEncoder.encode(sourceCompanyUuid, "UTF-8") + "/items/?" + query, null);
    }

    /**
     * Writes a record keyed by its uuid field. It updates the existing row by uuid, or inserts a
     * new row with companyUuid when none matched. A record without a uuid throws JSONException.
     */
    public final void upsertRecord(String table, String companyUuid, JSONObject record) throws JSONException {
        SQLiteDatabase sqLiteDatabase = this.database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", record.toString());

        String[] whereArgs = {record.getString("uuid")};
        // The update matches on uuid alone and leaves company_uuid as stored; companyUuid is used
        // only when inserting.
        int updatedRows = sqLiteDatabase.update(table, contentValues, "uuid = ?", whereArgs);
        if (updatedRows == 0) {
            ContentValues values = new ContentValues();
            values.put("uuid", record.getString("uuid"));
            values.put("company_uuid", companyUuid);
            values.put("data", record.toString());
            sqLiteDatabase.insertOrThrow(table, null, values);
        }
    }

    /**
     * Countries are looked up by uuid alone, without a company scope. Returns null when the uuid
     * is unknown.
     */
    public final JSONObject findCountry(String uuid) throws JSONException {
        String[] args = {uuid};
        String stored = this.database.queryString("SELECT data FROM countries WHERE uuid = ?", args);
        if (stored == null) {
            return null;
        }
        return new JSONObject(stored);
    }

    /**
     * Returns a copy of the customer with validated changes applied and updated_at set. The passed
     * object is not changed.
     */
    public final JSONObject mergeCustomer(String companyUuid, JSONObject customer, JSONObject changes, String imageFile) throws JSONException {
        Object reference;
        JSONObject merged = new JSONObject(customer.toString()).put("updated_at", DateFormats.now());
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"type", "first_name", "last_name", "email", "phone_number",
                "individual_identity_type", "active"})) {
            if (changes.has(key)) {
                merged.put(key, changes.get(key));
            }
        }
        for (Triple fieldDef : (List<Triple>) ValidationUtils.addressFields) {
            if (changes.has((String) fieldDef.getThird())) {
                String key = (String) fieldDef.getThird();
                merged.put(key, changes.get(key));
            }
        }
        if (changes.has("nationality_uuid")) {
            String nationalityUuid = changes.optString("nationality_uuid");
            // An empty uuid or an unknown nationality stores JSON null. Otherwise the full stored
            // record is embedded, not just its uuid.
            if (nationalityUuid.length() == 0 || (reference = findRecord("nationalities", companyUuid, nationalityUuid)) == null) {
                reference = JSONObject.NULL;
            }

            merged.put("nationality", reference);
        }
        if (changes.has("country_uuid")) {
            String countryUuid = changes.optString("country_uuid");
            if (countryUuid.length() == 0 || (reference = findCountry(countryUuid)) == null) {
                reference = JSONObject.NULL;
            }

            merged.put("country", reference);
        }
        // Same image rule as applyItem: a pending file wins, and otherwise an explicit "" clears
        // the image.
        if (imageFile.length() > 0) {
            merged.put("image", "/media/" + imageFile);
        } else if (changes.has("image") && Objects.equals(changes.opt("image"), "")) {
            merged.put("image", "");
        }
        return merged;
    }

    /**
     * Same deleteRecord flow, using categories and applyCategory.
     */
    public final JSONObject deleteCategory(String companyUuid, String uuid) throws JSONException {
        return deleteRecord("category", "categories", companyUuid, uuid, ApiResponses.message("Category not found.", "الفئة غير موجودة."), new ActionDispatcher(4, this, OutboxStore.class, "applyCategory", "applyCategory(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 0));
    }

    /**
     * Deletes a customer of this company through DeleteCustomerTask, passing whether the server
     * already has it together with its stored data.
     */
    public final JSONObject deleteCustomer(String companyUuid, String customerUuid) {
        String[] args = {customerUuid, companyUuid};
        LocalDatabaseHelper db = database;
        String data = db.queryString("SELECT data FROM customers WHERE uuid = ? AND company_uuid = ?", args);

        if (data == null) {
            return ApiResponses.failure(
                    ApiResponses.message("Customer not found.", "العميل غير موجود."));
        }

        // The uploaded flag is read by uuid alone; the row was already found in this company
        // above.
        boolean uploaded = db.queryLong("SELECT uploaded FROM customers WHERE uuid = ?", customerUuid) == 1L;
        return runRequest(new DeleteCustomerTask(uploaded, this, customerUuid, data, companyUuid));
    }

    /**
     * Checks that the record exists in this company, then runs DatabaseWriteTask variant 1 with
     * the entity, uuid and apply function.
     */
    public final JSONObject deleteRecord(String entity, String table, String companyUuid, String uuid, JSONObject notFoundError, Function4 apply) throws JSONException {
        JSONObject existing = findRecord(table, companyUuid, uuid);
        return existing == null ? ApiResponses.failure(notFoundError) : runRequest(new DatabaseWriteTask(this, entity, uuid, companyUuid, apply, 1));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Delegates to recordChange with the same arguments.
     */
    public final void enqueue(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject json, String image) {
        recordChange(companyUuid, entity, entityUuid, parentUuid, action, json, image);
    }

    /**
     * Delegates to recordChange unchanged; nothing here is specific to employees.
     */
    public final void saveEmployee(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject json, String image) {
        recordChange(companyUuid, entity, entityUuid, parentUuid, action, json, image);
    }

    /**
     * Unlike the three-argument saveItem, this overload does no validation and writes straight
     * through applyItem.
     */
    public final void saveItem(String companyUuid, String action, String itemUuid, JSONObject changes, String imageFile, Map quantityDeltas) throws JSONException {
        applyItem(companyUuid, action, itemUuid, changes, imageFile, quantityDeltas);
    }

    /**
     * Applies the option value change directly through applyOptionValue, with no validation or
     * queuing.
     */
    public final void saveOptionValue(String companyUuid, String action, String optionUuid, String valueUuid, JSONObject body) throws JSONException {
        applyOptionValue(companyUuid, action, optionUuid, valueUuid, body);
    }

    /**
     * Applies the category change directly through applyCategory, with no validation or queuing.
     */
    public final void saveCategory(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        applyCategory(companyUuid, action, uuid, changes);
    }

    /**
     * Same result as hasModifier.
     */
    public static boolean containsModifier(String uuid, JSONObject item) {
        return hasModifier(uuid, item);
    }

    /**
     * Removes only the queued option_value rows of the option, through removeOptionValueChanges;
     * stored values are not touched.
     */
    public final void deleteOptionValues(String parentUuid) throws IOException {
        removeOptionValueChanges(parentUuid);
    }

    /**
     * Resolves the name inside the storage directory through pendingFile.
     */
    public final File photoFile(String name) {
        return pendingFile(name);
    }
}
