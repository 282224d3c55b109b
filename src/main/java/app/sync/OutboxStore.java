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
     * Maps an entity name to the FieldHandler that takes over its apply, upload body, endpoint,
     * display name and post-upload step. Its getOrder ranks it in syncPending and its getPage
     * names it in buildEntityOrderClause.
     */
    public final LinkedHashMap handlers;
    public final LocalDatabaseHelper database;
    public final ApiClient api;
    public final SupplierHandler storage;

    public OutboxStore(LocalDatabaseHelper localDatabaseHelper, ApiClient apiClient, SupplierHandler storage) {
        this.database = localDatabaseHelper;
        this.api = apiClient;
        this.storage = storage;
        this.handlers = new LinkedHashMap();
    }

    public static boolean hasModifier(String uuid, JSONObject item) {
        JSONArray modifiers = item.optJSONArray("modifiers");
        if (modifiers != null) {
            int length = modifiers.length();
            for (int i = 0; i < length; i++) {
                JSONObject modifier = modifiers.optJSONObject(i);
                if (Objects.equals(modifier != null ? modifier.optString("uuid") : null, uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only uuid and name. A null record gives JSON null. A record without a "uuid" makes
     * getString throw.
     */
    public static Object toReference(JSONObject record) throws JSONException {
        if (record == null) {
            return JSONObject.NULL;
        }
        return new JSONObject().put("uuid", record.getString("uuid")).put("name", record.optString("name"));
    }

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
     * Returns the name with a null error, or "" with an error. The name must be 1 to 255
     * characters.
     */
    public static Pair validateName(Object value, JSONObject requiredError, JSONObject label) throws JSONException {
        String name = ValidationUtils.text(value);
        if (name.length() == 0) {
            return new Pair("", requiredError);
        }
        if (name.length() > 255) {
            return new Pair("", ValidationUtils.tooLong(255, label));
        }
        return new Pair(name, null);
    }

    public final JSONObject deleteItem(String companyUuid, String uuid) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return fetchRecord("item", "items", companyUuid, uuid,
                ApiResponses.message("Item not found.", "الصنف غير موجود."),
                new ItemApplier(2, this));
    }

    public final JSONObject deleteModifier(String companyUuid, String uuid) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return fetchRecord("modifier", "modifiers", companyUuid, uuid,
                ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."),
                new ApplyReference(4, this, OutboxStore.class, "applyModifier", "applyModifier(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 1));
    }

    public final JSONObject deleteNationality(String companyUuid, String uuid) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return fetchRecord("nationality", "nationalities", companyUuid, uuid,
                ApiResponses.message("Nationality not found.", "الجنسية غير موجودة."),
                new ApplyReference(4, this, OutboxStore.class, "applyNationality", "applyNationality(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 2));
    }

    public final JSONObject deleteOption(String companyUuid, String uuid) throws JSONException {
        if (findRecord("options", companyUuid, uuid) == null) {
            Object unused = ValidationUtils.exemptionTaxCodes;
            return ApiResponses.failure(ApiResponses.message("Option not found.", "الخيار غير موجود."));
        }
        return runRequest(new RemovalTask(this, uuid, companyUuid, 1));
    }

    public final JSONObject deleteOptionValue(String companyUuid, String optionUuid, String valueUuid) throws JSONException {
        JSONObject option = findRecord("options", companyUuid, optionUuid);
        if (option == null) {
            Object unused = ValidationUtils.exemptionTaxCodes;
            return ApiResponses.failure(ApiResponses.message("Option not found.", "الخيار غير موجود."));
        }
        if (!hasOptionValue(valueUuid, option)) {
            Object unused = ValidationUtils.exemptionTaxCodes;
            return ApiResponses.failure(ApiResponses.message("Option value not found.", "قيمة الخيار غير موجودة."));
        }
        return runRequest(new PostingTask(this, companyUuid, valueUuid, optionUuid, 3));
    }

    /**
     * Drops every queued change to the values of one option.
     */
    public final void removeOptionValueChanges(String parentUuid) throws IOException {
        String[] args = {parentUuid};
        LocalDatabaseHelper localDatabaseHelper = database;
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
     * Only files whose name starts with "pending-" are deleted, so images already kept under their
     * server name are never removed here. An empty name is ignored, and a failed delete is only
     * logged.
     */
    public final void deletePendingImage(String fileName) {
        if (fileName.length() != 0) {
            String name = new File(fileName).getName();
            if (name.startsWith("pending-")) {
                try {
                    pendingFile(fileName).delete();
                } catch (Exception e) {
                    Log.w("Outbox", "The pending image " + fileName + " could not be deleted: " + e.getMessage());
                }
            }
        }
    }

    public final JSONObject deleteUnit(String companyUuid, String uuid) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return fetchRecord("unit", "units", companyUuid, uuid,
                ApiResponses.message("Unit not found.", "الوحدة غير موجودة."),
                new ApplyReference(4, this, OutboxStore.class, "applyUnit", "applyUnit(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 3));
    }

    /**
     * The uuid may be an outbox row or a customer that is not uploaded yet. Only when both are
     * missing does this report that the change is gone.
     */
    public final JSONObject discardChange(String uuid) {
        OutboxEntry entry = (OutboxEntry) CollectionsKt.firstOrNull(queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE uuid = ?",
                uuid));
        if (entry == null) {
            String[] args = {uuid};
            String data = database.queryString("SELECT data FROM customers WHERE uuid = ? AND uploaded = 0", args);
            if (data == null) {
                Object unused = ValidationUtils.exemptionTaxCodes;
                return ApiResponses.failure(ApiResponses.message(
                        "This change is not on this device anymore.",
                        "هذا التغيير لم يعد على هذا الجهاز."));
            }
            return runRequest(new RemovalTask(this, uuid, data, 0));
        }
        return runRequest(new ChangeDiscardTask(this, entry, 0));
    }

    /**
     * After a category, unit, modifier or nationality is removed (str2 names the kind, str3 its
     * uuid), queued non-delete changes of the company that still point at it are rewritten. Items
     * lose the category or unit uuid (set to "") or the modifier from their list, and customers
     * lose the nationality. A row is written only when something changed.
     */
    public final void removeReferences(String str, String str2, String str3) throws JSONException {
        ArrayList<OutboxEntry> outboxEntryQueryOutbox = queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND entity = 'item' AND action != 'delete'",
                str);
        int i = 0;
        for (int size = outboxEntryQueryOutbox.size(); i < size; size = size) {
            OutboxEntry outboxEntry = outboxEntryQueryOutbox.get(i);
            i++;
            OutboxEntry outboxEntry2 = outboxEntry;
            JSONObject jSONObject = new JSONObject(outboxEntry2.data);
            boolean zA = false;
            if (str2.equals("category") && jSONObject.optString("category_uuid").equals(str3)) {
                jSONObject.put("category_uuid", "");
                zA = true;
            }

            if (str2.equals("unit") && jSONObject.optString("unit_uuid").equals(str3)) {
                jSONObject.put("unit_uuid", "");
                zA = true;
            }
            JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("modifier_uuids");
            if (str2.equals("modifier") && jSONArrayOptJSONArray != null) {
                JSONArray jSONArray = new JSONArray();
                int length = jSONArrayOptJSONArray.length();
                for (int i2 = 0; i2 < length; i2++) {
                    if (!jSONArrayOptJSONArray.optString(i2).equals(str3)) {
                        jSONArray.put(jSONArrayOptJSONArray.optString(i2));
                    }

                }
                // A length difference means at least one uuid was removed. For example,
                // ["a","b","a"] without "a" gives ["b"].
                if (jSONArray.length() != jSONArrayOptJSONArray.length()) {
                    jSONObject.put("modifier_uuids", jSONArray);
                    zA = true;
                }

            }
            if (zA) {
                this.database.execute(
                        "UPDATE outbox SET data = ? WHERE uuid = ?",
                        jSONObject.toString(),
                        outboxEntry2.uuid);
            }
        }
        if (str2.equals("nationality")) {
            ArrayList<OutboxEntry> outboxEntryQueryOutbox2 = queryOutbox(
                    "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? AND entity = 'customer' AND action != 'delete'",
                    str);
            int size2 = outboxEntryQueryOutbox2.size();
            int i3 = 0;
            while (i3 < size2) {
                Object obj = outboxEntryQueryOutbox2.get(i3);
                i3++;
                OutboxEntry outboxEntry3 = (OutboxEntry) obj;
                JSONObject jSONObject2 = new JSONObject(outboxEntry3.data);
                if (jSONObject2.optString("nationality_uuid").equals(str3)) {
                    this.database.execute(
                            "UPDATE outbox SET data = ? WHERE uuid = ?",
                            jSONObject2.put("nationality_uuid", "").toString(),
                            outboxEntry3.uuid);
                }
            }
        }
    }

    public final boolean hasTerminal(String str) {
        return this.database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", str) != null;
    }

    /**
     * Runs the task through inTransaction. Any exception it throws becomes the generic "could not
     * be saved" failure after a log line.
     */
    public final JSONObject runRequest(Function0 task) {
        try {
            return (JSONObject) this.database.inTransaction(task);
        } catch (Exception e) {
            QueryBuilder.logWarning("The change could not be saved: ", e.getMessage(), "Outbox");
            Object unused = ValidationUtils.exemptionTaxCodes;
            return ApiResponses.failure(ApiResponses.message(
                    "The change could not be saved on this device.",
                    "تعذر حفظ التغيير على هذا الجهاز."));
        }
    }

    /**
     * Adds a new outbox row with a random uuid. The creator is the signed-in user, or "" when
     * none, which lets any user upload the row.
     */
    public final void insertOutbox(String str, String str2, String str3, String str4, String str5, JSONObject jSONObject, String str6) {
        LocalDatabaseHelper localDatabaseHelper = this.database;
        String string = UUID.randomUUID().toString();
        String string2 = jSONObject.toString();
        JSONObject jSONObject2 = this.api.user;
        String strOptString = jSONObject2 != null ? jSONObject2.optString("uuid") : null;
        if (strOptString == null) {
            strOptString = "";
        }

        localDatabaseHelper.execute(
                "INSERT INTO outbox (uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                string,
                str,
                str2,
                str3,
                str4,
                str5,
                string2,
                str6,
                strOptString);
    }

    public final JSONObject fetchInvoicesOnline(int i, String str, String str2) throws UnsupportedEncodingException, JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(
                str,
                ApiResponses.message(
                        "The invoices of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "فواتير كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                "/invoices/creators/?page=" + i + "&search=" + URLEncoder.encode(str2, "UTF-8"),
                null);
    }

    public final JSONObject fetchInvoiceDetail(String str, String str2) throws UnsupportedEncodingException, JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(
                str,
                ApiResponses.message(
                        "The invoices of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "فواتير كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.surround(
                        "/invoices/",
                        URLEncoder.encode(str2, "UTF-8"),
                        "/read/"),
                null);
    }

    /**
     * Every filter is sent, empty ones as "". For example, {"page":2,"search":"a b"} gives
     * "page=2&search=a+b&type=&date=...", because URLEncoder turns a space into "+". The page
     * defaults to "1".
     */
    public final JSONObject fetchInvoices(String str, JSONObject jSONObject) throws UnsupportedEncodingException, JSONException {
        if (jSONObject == null) {
            jSONObject = new JSONObject();
        }

        Object objOpt = jSONObject.opt("page");
        String page;
        if (objOpt == null || (page = objOpt.toString()) == null) {
            page = "1";
        }
        String query = QueryBuilder.join("page=", URLEncoder.encode(page, "UTF-8"));
        for (String str2 : (List<String>) CollectionsKt.listOf(new String[]{"search", "type", "date", "date_from", "date_to",
                "customer_uuid", "created_by_uuid"})) {
            query = query + "&" + str2 + "=" + URLEncoder.encode(jSONObject.optString(str2, ""), "UTF-8");
        }

        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(
                str,
                ApiResponses.message(
                        "The invoices of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "فواتير كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.join("/invoices/?", query),
                null);
    }

    /**
     * Runs after a successful upload. Handler entities leave all follow-up to their handler. For
     * items and customers with a pending image, the local file is moved to the server's name and
     * the stored record's image path is switched from the pending name to the server path.
     */
    public final void finishUpload(OutboxEntry outboxEntry, JSONObject jSONObject) throws JSONException {
        JSONObject jSONObjectOptJSONObject;
        String image;
        String str = outboxEntry.entity;
        String entityUuid = outboxEntry.entityUuid;
        String str2 = outboxEntry.imageFile;
        FieldHandler fieldHandler = (FieldHandler) this.handlers.get(str);

        if (fieldHandler != null) {
            fieldHandler.onUploaded(outboxEntry, jSONObject);
            return;
        }

        // The server path is read from the response data under the entity key, for example
        // data.item.image. It is "" when any part is missing.
        if (jSONObject == null
                || (jSONObjectOptJSONObject = jSONObject.optJSONObject(str)) == null
                || (image = jSONObjectOptJSONObject.optString("image")) == null) {
            image = "";
        }

        if (str2.length() != 0 && (str.equals("item") || str.equals("customer"))) {
            // Only a path under /media/ is acted on. For any other value the pending file and the
            // stored record are left untouched.
            if (image.startsWith("/media/")) {
                String str3 = StringsKt.substringAfterLast(image, '/', image);

                try {
                    File filePendingFile = pendingFile(str2);
                    File fileW = new File((File) storage.primary, str3);

                    // The pending file is renamed only when the target does not exist yet. If the
                    // target exists or the rename fails, the pending copy is deleted, so at most
                    // one copy is kept.
                    if (filePendingFile.exists() && !fileW.exists()) {
                        if (!filePendingFile.renameTo(fileW)) {
                            deletePendingImage(str2);
                        }
                    } else {
                        deletePendingImage(str2);
                    }
                } catch (Exception e) {
                    QueryBuilder.logWarning("The uploaded image could not be kept: ", e.getMessage(), "Outbox");
                }

                String str4 = (String) MapsKt.getValue((Map) ValidationUtils.entityTables, str);
                JSONObject jSONObjectFindRecord = findRecord(str4, outboxEntry.companyUuid, entityUuid);

                // The record is rewritten only while it still points at this pending file. If the
                // user chose another image in the meantime, the newer value stays.
                if (jSONObjectFindRecord != null
                        && jSONObjectFindRecord.optString("image").equals("/media/" + str2)) {
                    LocalDatabaseHelper localDatabaseHelper = this.database;

                    String sql = QueryBuilder.surround("UPDATE ", str4, " SET data = ? WHERE uuid = ?");
                    String strString = jSONObjectFindRecord.put("image", image).toString();

                    localDatabaseHelper.execute(sql, strString, entityUuid);
                }
            }
        }
    }

    /**
     * Same move as in finishUpload for a photo uploaded elsewhere. Only names starting with
     * "pending-" are handled. The pending file is deleted instead of moved when the server path is
     * not under /media/, the pending file is gone, or the target already exists.
     */
    public final void keepPhoto(String sourcePath, String uploadedPath) {
        File file = new File(sourcePath);
        String name = file.getName();
        if (name.startsWith("pending-")) {
            try {
                File filePendingFile = pendingFile(sourcePath);
                File fileW = new File((File) this.storage.primary, StringsKt.substringAfterLast(uploadedPath, '/', uploadedPath));
                if (!uploadedPath.startsWith("/media/") || !filePendingFile.exists() || fileW.exists()) {
                    deletePendingImage(sourcePath);
                } else if (!filePendingFile.renameTo(fileW)) {
                    deletePendingImage(sourcePath);
                }
            } catch (Exception e) {
                QueryBuilder.logWarning("The uploaded photo could not be kept: ", e.getMessage(), "Outbox");
            }
        }
    }

    /**
     * Lists un-uploaded customers from the customers table first, shown as creates, then the
     * outbox rows in the order they were queued.
     */
    public final JSONArray buildPendingChanges(String str) throws IOException, JSONException {
        JSONArray jSONArray = new JSONArray();
        LocalDatabaseHelper localDatabaseHelper = this.database;
        SQLiteDatabase readableDatabase = localDatabaseHelper.getReadableDatabase();
        String[] strArr = {str};
        Cursor cursorRawQuery = readableDatabase.rawQuery(
                "SELECT uuid, data, upload_errors FROM customers WHERE company_uuid = ? AND uploaded = 0 ORDER BY rowid",
                strArr);
        try {
            while (cursorRawQuery.moveToNext()) {
                JSONObject jSONObject = new JSONObject(cursorRawQuery.getString(1));
                jSONArray.put(new JSONObject().put("uuid", cursorRawQuery.getString(0)).put("entity", "customer").put("entity_uuid", cursorRawQuery.getString(0)).put("parent_uuid", "").put("action", "create").put("name", jSONObject.optString("first_name") + " " + jSONObject.optString("last_name")).put("upload_errors", new JSONArray(cursorRawQuery.getString(2))));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursorRawQuery, th);
            throw th;
        }
        cursorRawQuery.close();
        ArrayList<OutboxEntry> outboxEntryQueryOutbox = queryOutbox(
                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE company_uuid = ? ORDER BY rowid",
                str);
        int i = 0;
        for (int size = outboxEntryQueryOutbox.size(); i < size; size = size) {
            OutboxEntry outboxEntry = outboxEntryQueryOutbox.get(i);
            i++;
            OutboxEntry outboxEntry2 = outboxEntry;
            JSONObject jSONObjectPut = new JSONObject().put(
                    "uuid",
                    outboxEntry2.uuid).put(
                    "entity",
                    outboxEntry2.entity).put(
                    "entity_uuid",
                    outboxEntry2.entityUuid)
                    .put("parent_uuid", outboxEntry2.parentUuid)
                    .put("action", outboxEntry2.action);

            String str2 = outboxEntry2.companyUuid;
            String str3 = outboxEntry2.data;

            String name;
            String str4 = outboxEntry2.entity;
            FieldHandler fieldHandler = (FieldHandler) this.handlers.get(str4);

            if (fieldHandler != null) {
                name = fieldHandler.displayName(outboxEntry2);
            } else if (str4.equals("customer")) {
                JSONObject jSONObject2 = new JSONObject(str3);
                String str5 = outboxEntry2.entityUuid;
                LocalDatabaseHelper localDatabaseHelper2 = this.database;
                String strH = localDatabaseHelper2.queryString("SELECT data FROM customers WHERE uuid = ?", str5);
                JSONObject jSONObject3 = new JSONObject(strH == null ? "{}" : strH);
                // A name missing from the change is taken from the stored customer. The first and
                // last names are joined with a space.
                String strOptString = jSONObject2.has("first_name") ? jSONObject2.optString("first_name") : jSONObject3.optString("first_name");
                String strOptString2 = jSONObject2.has("last_name") ? jSONObject2.optString("last_name") : jSONObject3.optString("last_name");
                name = StringsKt.trim(strOptString + " " + strOptString2).toString();
            } else {
                // Uses a non-empty "name" in the change. Otherwise an option value takes its name
                // from the parent option, and other entities from the stored record, falling back
                // to "".
                Object objOpt = new JSONObject(str3).opt("name");
                if ((objOpt instanceof String) && ((CharSequence) objOpt).length() > 0) {
                    name = (String) objOpt;
                } else if (str4.equals("option_value")) {
                    name = "";
                    String str6 = outboxEntry2.parentUuid;
                    JSONObject jSONObjectFindRecord = findRecord("options", str2, str6);

                    if (jSONObjectFindRecord != null) {
                        JSONArray jSONArrayOptJSONArray = jSONObjectFindRecord.optJSONArray("values");

                        if (jSONArrayOptJSONArray != null) {
                            int length = jSONArrayOptJSONArray.length();
                            for (int i2 = 0; i2 < length; i2++) {
                                JSONObject jSONObjectJ = jSONArrayOptJSONArray.getJSONObject(i2);
                                if (Objects.equals(jSONObjectJ.optString("uuid"), outboxEntry2.entityUuid)) {
                                    name = jSONObjectJ.optString("name");
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    String str8 = (String) ((Map) ValidationUtils.entityTables).get(str4);
                    JSONObject jSONObjectFindRecord2;
                    if (str8 == null
                            || (jSONObjectFindRecord2 = findRecord(str8, str2, outboxEntry2.entityUuid)) == null
                            || (name = jSONObjectFindRecord2.optString("name")) == null) {
                        name = "";
                    }
                }
            }
            jSONArray.put(jSONObjectPut.put("name", name).put(
                    "upload_errors",
                    new JSONArray(outboxEntry2.uploadErrors)));
        }
        return jSONArray;
    }

    public final java.util.ArrayList<OutboxEntry> findOutboxByEntity(String entity, String entityUuid) {
        return queryOutbox("SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE entity = ? AND entity_uuid = ? ORDER BY rowid", entity, entityUuid);
    }

    /**
     * Only the last path segment is used, so any directory part of the stored name is dropped and
     * the file always resolves inside the directory held by storage.primary.
     */
    public final File pendingFile(String str) {
        File file = new File(str);
        return new File((File) this.storage.primary, file.getName());
    }

    /**
     * An update of an unknown category is ignored. A missing name keeps the stored one, or "" for
     * a new category. Each change is pushed into every item of the company through FieldReplacer
     * or FieldRemover.
     */
    public final void applyCategory(String str, String str2, String str3, JSONObject jSONObject) throws IOException, JSONException {
        String str4;
        if (str2.equals("delete")) {
            this.database.execute("DELETE FROM categories WHERE uuid = ? AND company_uuid = ?", str3, str);
            updateItems(str, new FieldRemover(str3, 2));
            return;
        }
        JSONObject jSONObjectFindRecord = findRecord("categories", str, str3);
        if (jSONObjectFindRecord == null && str2.equals("update")) {
            return;
        }

        JSONObject jSONObjectPut = jSONObjectFindRecord == null ? new JSONObject() : new JSONObject(jSONObjectFindRecord.toString());
        jSONObjectPut.put("uuid", str3);
        if (jSONObject.has("name")) {
            str4 = jSONObject.optString("name");
        } else {
            str4 = jSONObjectFindRecord != null ? jSONObjectFindRecord.optString("name") : null;
            if (str4 == null) {
                str4 = "";
            }

        }
        jSONObjectPut.put("name", str4);
        upsertRecord("categories", str, jSONObjectPut);
        updateItems(str, new FieldReplacer(str3, this, jSONObjectPut, 2));

    }

    /**
     * Scoped to the company, so a uuid stored under another company reads as not found.
     */
    public final JSONObject findRecord(String table, String companyUuid, String uuid) throws JSONException {
        String sql = QueryBuilder.surround(
                "SELECT data FROM ",
                table,
                " WHERE uuid = ? AND company_uuid = ?");

        String[] args = new String[]{uuid, companyUuid};
        String data = database.queryString(sql, args);

        if (data == null) {
            return null;
        } else {
            return new JSONObject(data);
        }
    }

    /**
     * Sends a queued change to the apply method of its entity. Deletes pass an empty image so no
     * image is applied. An entity with no built-in case and no handler is ignored.
     */
    public final void applyChange(OutboxEntry outboxEntry, String str, String str2, Map map) throws IOException, JSONException {
        String str3;
        String str4;
        JSONObject jSONObject = new JSONObject(str2);
        String str5 = outboxEntry.entity;
        switch (str5) {
            case "option":
                String str6 = outboxEntry.companyUuid;
                String str7 = outboxEntry.entityUuid;
                applyOption(str6, str, str7, jSONObject);
                return;
            case "modifier":
                String str8 = outboxEntry.companyUuid;
                String str9 = outboxEntry.entityUuid;
                applyModifier(str8, str, str9, jSONObject);
                return;
            case "item":
                String str17 = outboxEntry.companyUuid;
                String str18 = outboxEntry.entityUuid;
                String str19 = outboxEntry.imageFile;
                if (str.equals("delete")) {
                    str19 = "";
                }

                applyItem(str17, str, str18, jSONObject, str19, map);
                return;
            case "unit":
                str3 = outboxEntry.companyUuid;
                str4 = outboxEntry.entityUuid;
                applyUnit(str3, str, str4, jSONObject);
                return;
            case "category":
                str3 = outboxEntry.companyUuid;
                str4 = outboxEntry.entityUuid;
                applyCategory(str3, str, str4, jSONObject);
                return;
            case "nationality":
                str3 = outboxEntry.companyUuid;
                str4 = outboxEntry.entityUuid;
                applyNationality(str3, str, str4, jSONObject);
                return;
            case "customer":
                String str10 = outboxEntry.companyUuid;
                String str11 = outboxEntry.entityUuid;
                String str13 = "";
                if (!str.equals("delete")) {
                    str13 = outboxEntry.imageFile;
                }

                applyCustomer(str10, str, str11, str13, jSONObject);
                return;
            case "option_value":
                String str14 = outboxEntry.companyUuid;
                String str15 = outboxEntry.entityUuid;
                String str16 = outboxEntry.parentUuid;
                applyOptionValue(str14, str, str16, str15, jSONObject);
                return;
            default:
                FieldHandler fieldHandler = (FieldHandler) this.handlers.get(str5);
                if (fieldHandler != null) {
                    fieldHandler.apply(outboxEntry, jSONObject);
                    return;
                }
                return;
        }
    }

    /**
     * Queues a local change for upload, folding it into rows already queued for the same entity
     * and uuid. A delete discards what is queued. An update merges into the latest matching row of
     * the same user. A create always adds a row.
     */
    public final void recordChange(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject json, String image) {
        try {
            String companyId = companyUuid;
            String itemId = entityUuid;
            String categoryId = parentUuid;
            String itemName = action;
            String categoryName = entity;
            JSONObject jsonObject = json;
            String imageName = image;
            JSONObject userJson = api.user;
            String userUuid = userJson != null ? userJson.optString("uuid") : null;
            if (userUuid == null) {
                userUuid = "";
            }

            ArrayList<OutboxEntry> changes = findOutboxByEntity(categoryName, itemId);

            if (itemName.equals("delete")) {
                int changeIndex = 0;
                boolean willInsert = false;
                boolean existsOnServer = false;
                int changesCount = changes.size();
                while (changeIndex < changesCount) {
                    Object nextChange = changes.get(changeIndex);
                    changeIndex++;
                    OutboxEntry change = (OutboxEntry) nextChange;
                    if (change.action.equals("create")) {
                        willInsert = true;
                        // sent = 1 means an upload of the create was started, so the server may
                        // already hold the entity.
                        if (change.sent) {
                            existsOnServer = true;
                        }

                    }
                }
                int changesCount2 = changes.size();
                int deleteIndex = 0;
                while (deleteIndex < changesCount2) {
                    Object nextChange = changes.get(deleteIndex);
                    deleteIndex++;
                    OutboxEntry change = (OutboxEntry) nextChange;
                    // When a create is queued, every row for the entity is removed along with its
                    // pending image. Otherwise only update rows are removed.
                    if (willInsert || change.action.equals("update")) {
                        database.execute("DELETE FROM outbox WHERE uuid = ?", change.uuid);
                        deletePendingImage(change.imageFile);
                    }

                }
                // A create that was never sent exists only on this device, so removing its rows is
                // enough and no delete is queued. If it was sent, the delete row is still needed.
                if (willInsert && !existsOnServer) {
                    return;
                }

                JSONObject emptyJson = new JSONObject();
                insertOutbox(companyId, categoryName, itemId, categoryId, "delete", emptyJson, "");
            } else {
                if (itemName.equals("update")) {
                    OutboxEntry updateTarget = null;
                    int changesCount3 = changes.size();
                    int updateIndex = 0;
                    while (updateIndex < changesCount3) {
                        Object nextChange = changes.get(updateIndex);
                        updateIndex++;
                        OutboxEntry change = (OutboxEntry) nextChange;
                        boolean isUpdateTarget;
                        // An unsent create or any update can absorb the change. A create that was
                        // already sent is never merged into; syncPending handles edits to it
                        // separately.
                        if (change.action.equals("create") && !change.sent) {
                            isUpdateTarget = true;
                        } else {
                            isUpdateTarget = change.action.equals("update");
                        }

                        // The last matching row in rowid order wins. Rows queued by another user
                        // are never merged into, so each user's change is uploaded under its own
                        // creator.
                        if (isUpdateTarget && change.createdByUuid.equals(userUuid)) {
                            updateTarget = change;
                        }

                    }
                    boolean updateTargetExists = updateTarget != null;
                    if (updateTargetExists) {
                        JSONObject mergedJson = new JSONObject(updateTarget.data);
                        // The merge is shallow: keys in the new change overwrite, and other keys
                        // of the queued row stay. For example, {"name":"A","price":"1.00"} merged
                        // with {"price":"2.00"} gives {"name":"A","price":"2.00"}.
                        Iterator<String> keys = jsonObject.keys();
                        boolean imageCleared;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            mergedJson.put(key, jsonObject.get(key));
                        }
                        String currentImage = updateTarget.imageFile;
                        String targetImage;
                        // A new image replaces the queued one. The old pending file is deleted
                        // only when the name differs, so passing the same file name again keeps
                        // it.
                        if (imageName.length() > 0) {
                            targetImage = currentImage;
                            if (!currentImage.equals(imageName)) {
                                deletePendingImage(currentImage);
                                targetImage = imageName;
                            }

                        } else {
                            // An empty "image" or "receipt" clears the queued image. For a queued
                            // create the keys are removed entirely. For an update they stay as ""
                            // so the server clears its copy.
                            imageCleared = jsonObject.has("image") && Objects.equals(jsonObject.opt("image"), "");
                            boolean receiptCleared = jsonObject.has("receipt");
                            if (imageCleared || (receiptCleared && Objects.equals(jsonObject.opt("receipt"), ""))) {
                                deletePendingImage(currentImage);
                                if (updateTarget.action.equals("create")) {
                                    mergedJson.remove("image");
                                    mergedJson.remove("receipt");
                                }

                                targetImage = "";
                            } else {
                                targetImage = currentImage;
                            }

                        }
                        // While a file is queued, "image" and "receipt" are dropped from the body,
                        // because buildRequest sends the file as image_data instead.
                        if (targetImage.length() > 0) {
                            mergedJson.remove("image");
                            mergedJson.remove("receipt");
                        }

                        // Errors are reset so that later passes of syncPending, which skip rows
                        // with errors, send the merged row again. The sent flag is left as it was.
                        database.execute("UPDATE outbox SET data = ?, image_file = ?, upload_errors = '[]' WHERE uuid = ?", mergedJson.toString(), targetImage, updateTarget.uuid);
                        return;
                    }
                }

                insertOutbox(companyId, categoryName, itemId, categoryId, itemName, jsonObject, imageName);
            }
        } catch (Throwable th) {
            // Checked exceptions from JSON and database calls are rethrown unwrapped, so an
            // enclosing transaction sees the original exception.
            throw sneakyThrow(th);
        }
    }

    /**
     * Only updates a customer already stored in this company. When no row exists, the change is
     * ignored here, including a create.
     */
    public final void applyCustomer(String str, String str2, String str3, String str4, JSONObject jSONObject) throws JSONException {
        LocalDatabaseHelper localDatabaseHelper = this.database;
        if (str2.equals("delete")) {
            localDatabaseHelper.execute("DELETE FROM customers WHERE uuid = ? AND company_uuid = ?", str3, str);
            return;
        }
        String strH = localDatabaseHelper.queryString(
                "SELECT data FROM customers WHERE uuid = ? AND company_uuid = ?",
                str3,
                str);

        if (strH == null) {
            return;
        }

        JSONObject jSONObject2 = new JSONObject(strH);
        String string = mergeCustomer(str, jSONObject2, jSONObject, str4).toString();
        localDatabaseHelper.execute("UPDATE customers SET data = ? WHERE uuid = ?", string, str3);
    }

    public final void queueCustomerChange(String companyUuid, String customerUuid, String action, String imageFile, JSONObject body) {
        runRequest(new LocalChangeTask(this, companyUuid, customerUuid, action, body, imageFile, 1));
    }

    /**
     * Mirrors an item change into the local items table so it shows before upload. An update of an
     * unknown item is ignored. Defaults come first, then the stored fields, then the allowed keys
     * of the change.
     */
    public final void applyItem(String companyUuid, String action, String itemUuid, JSONObject changes, String imageFile, Map quantityDeltas) throws JSONException {
        if (action.equals("delete")) {
            database.execute("DELETE FROM items WHERE uuid = ? AND company_uuid = ?", itemUuid, companyUuid);
            return;
        }
        JSONObject existingItem = findRecord("items", companyUuid, itemUuid);
        if (existingItem == null && action.equals("update")) {
            return;
        }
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
        // This created_at survives only for new items. For existing items the stored value
        // overwrites it in the copy below.
        applied.put("created_at", updatedAt);
        if (existingItem != null) {
            Iterator<String> iterator = existingItem.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                applied.put(key, existingItem.get(key));
            }
        }
        // Set after the copy so the stored updated_at never wins.
        applied.put("updated_at", updatedAt);
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"name", "description", "price", "cost", "tax_percentage",
                "sku", "barcode", "unlimited", "active"})) {
            if (changes.has(key)) {
                applied.put(key, changes.get(key));
            }
        }
        // An empty uuid clears the reference. An unknown uuid also becomes null, because
        // toReference returns NULL for a missing record.
        if (changes.has("category_uuid")) {
            String uuid = changes.optString("category_uuid");
            applied.put("category", uuid.length() == 0 ? JSONObject.NULL : toReference(findRecord("categories", companyUuid, uuid)));
        }
        if (changes.has("unit_uuid")) {
            String uuid = changes.optString("unit_uuid");
            applied.put("unit", uuid.length() == 0 ? JSONObject.NULL : toReference(findRecord("units", companyUuid, uuid)));
        }
        // The modifier list is replaced as a whole, and uuids with no stored modifier are dropped.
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
        // New item: the given quantity plus this item's entry in quantityDeltas, unless it is
        // unlimited or has no entry. For example, 10 with a delta of -3 gives 7.
        if (existingItem == null) {
            int quantity = changes.optInt("quantity", 0);
            Integer delta = (Integer) (quantityDeltas != null ? quantityDeltas.get(itemUuid) : null);
            applied.put(
                    "quantity",
                    (applied.optBoolean("unlimited") || delta == null) ? quantity : quantity + delta);
        } else if (changes.has("quantity") && (existingItem.optBoolean("unlimited") || applied.optBoolean("unlimited"))) {
            if (existingItem.optBoolean("unlimited") && !applied.optBoolean("unlimited")) {
                applied.put("quantity", changes.optInt("quantity", 0));
            } else if (applied.optBoolean("unlimited")) {
                applied.put("quantity", changes.optInt("quantity", 0));
            }
        }
        // A pending image file wins over a request to clear the image.
        if (imageFile.length() > 0) {
            applied.put("image", "/media/" + imageFile);
        } else if (changes.has("image") && Objects.equals(changes.opt("image"), "")) {
            applied.put("image", "");
        }

        JSONObject zatcaInfo = null;
        // Exemption data is built only when the tax percentage is not above zero or gives no
        // number. A positive tax leaves zatcaInfo null, so "zatca" is removed below.
        String taxPercentage = applied.optString("tax_percentage");
        Double taxValue = StringsKt.toDoubleOrNull(taxPercentage);
        if (!((taxValue != null ? taxValue.doubleValue() : 0.0) > 0.0)) {
            String exemptionCode = ValidationUtils.text(changes.opt("zatca_exemption_code"));
            if (exemptionCode.length() > 0) {
                String timestamp = DateFormats.now();
                if (existingItem != null) {
                    JSONObject existingZatca = existingItem.optJSONObject("zatca");
                    if (existingZatca != null) {
                        zatcaInfo = existingZatca.optJSONObject("e_invoicing_item");
                    }
                }
                JSONObject json = new JSONObject();
                String uuid;
                // The stored e_invoicing_item uuid and created_at are reused, so repeated edits
                // keep the same id.
                if (zatcaInfo == null || (uuid = zatcaInfo.optString("uuid")) == null) {
                    uuid = UUID.randomUUID().toString();
                }
                json.put("uuid", uuid);
                json.put("tax_code", ((Map) ValidationUtils.exemptionTaxCodes).get(exemptionCode));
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
                zatcaInfo = existingItem.optJSONObject("zatca");
            }
        }
        if (zatcaInfo == null) {
            applied.remove("zatca");
        } else {
            applied.put("zatca", zatcaInfo);
        }

        upsertRecord("items", companyUuid, applied);
    }

    /**
     * Applies the callback to every customer of the company. A null result means the customer is
     * left unchanged.
     */
    public final void updateCustomers(String str, Function1 progressCallback) throws IOException, JSONException {
        ArrayList arrayList = new ArrayList();
        LocalDatabaseHelper localDatabaseHelper = this.database;
        SQLiteDatabase readableDatabase = localDatabaseHelper.getReadableDatabase();
        String[] strArr = {str};
        Cursor cursorRawQuery = readableDatabase.rawQuery("SELECT uuid, data FROM customers WHERE company_uuid = ?", strArr);
        try {
            while (cursorRawQuery.moveToNext()) {
                arrayList.add(new Pair(cursorRawQuery.getString(0), cursorRawQuery.getString(1)));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursorRawQuery, th);
            throw th;
        }
        cursorRawQuery.close();
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            Pair pair = (Pair) obj;
            String str2 = (String) pair.getFirst();
            JSONObject jSONObject = (JSONObject) progressCallback.invoke(new JSONObject((String) pair.getSecond()));
            if (jSONObject != null) {
                String string = jSONObject.toString();
                localDatabaseHelper.execute("UPDATE customers SET data = ? WHERE uuid = ?", string, str2);
            }
        }
    }

    /**
     * Same rules as applyCategory, with price and active also taken from the change.
     */
    public final void applyModifier(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        if (action.equals("delete")) {
            this.database.execute("DELETE FROM modifiers WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            updateItems(companyUuid, new FieldRemover(this, uuid));
        } else {

            JSONObject existingModifier = findRecord("modifiers", companyUuid, uuid);

            if (existingModifier == null) {
                if (action.equals("update")) return;
            }
            String timestamp = DateFormats.now();
            JSONObject updated = new JSONObject()
                    .put("uuid", uuid)
                    .put("name", "")
                    .put("price", "0.00")
                    .put("active", true)
                    .put("created_at", timestamp);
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
            updateItems(companyUuid, new FieldReplacer(this, uuid, updated));
        }
    }

    /**
     * Applies the callback to every item of the company. A null result means the item is left
     * unchanged.
     */
    public final void updateItems(String str, Function1 progressCallback) throws IOException, JSONException {
        ArrayList<JSONObject> jSONObjectArrayListLoadItems = loadItems(str);
        int size = jSONObjectArrayListLoadItems.size();
        int i = 0;
        while (i < size) {
            Object next = jSONObjectArrayListLoadItems.get(i);
            i++;
            JSONObject jSONObject = (JSONObject) next;
            JSONObject jSONObject2 = (JSONObject) progressCallback.invoke(jSONObject);
            if (jSONObject2 != null) {
                upsertRecord("items", str, jSONObject2);
            }
        }
    }

    /**
     * Like applyCategory, but the change is pushed into the company's customers instead of items.
     */
    public final void applyNationality(String str, String str2, String str3, JSONObject jSONObject) throws IOException, JSONException {
        if (str2.equals("delete")) {
            this.database.execute("DELETE FROM nationalities WHERE uuid = ? AND company_uuid = ?", str3, str);
            updateCustomers(str, new FieldRemover(str3, 0));
        } else {

            JSONObject existingNationality = findRecord("nationalities", str, str3);

            if (existingNationality == null) {
                if (str2.equals("update")) {
                    return;
                }
            }

            String str4 = DateFormats.now();
            JSONObject jSONObjectPut = existingNationality == null
                    ? new JSONObject().put("uuid", str3).put("name", "").put("created_at", str4)
                    : new JSONObject(existingNationality.toString());
            jSONObjectPut.put("updated_at", str4);
            if (jSONObject.has("name")) {
                jSONObjectPut.put("name", jSONObject.optString("name"));
            }

            upsertRecord("nationalities", str, jSONObjectPut);
            updateCustomers(str, new FieldReplacer(str3, jSONObjectPut, 0));
        }
    }

    /**
     * Reads a sale from the server and adds quantities from returns made on this device that are
     * not uploaded yet. When the call fails or lacks invoice or returned_amounts, the local copy
     * is returned if there is one, otherwise the server's response.
     */
    public final JSONObject fetchSale(String str, String str2) throws IOException, JSONException {
        String[] strArr = {str2, str};
        LocalDatabaseHelper localDatabaseHelper = this.database;
        String strH = localDatabaseHelper.queryString("SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?", strArr);
        Object unused = ValidationUtils.exemptionTaxCodes;
        JSONObject jSONObjectSendRequest = sendRequest(str, ApiResponses.message("The sales of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.", "مبيعات كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", QueryBuilder.surround("/invoices/sales/", URLEncoder.encode(str2, "UTF-8"), "/read/"), null);
        JSONObject jSONObjectOptJSONObject = jSONObjectSendRequest.optJSONObject("data");
        JSONObject jSONObjectOptJSONObject2 = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optJSONObject("invoice") : null;
        JSONObject jSONObjectOptJSONObject3 = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optJSONObject("returned_amounts") : null;
        if (!jSONObjectSendRequest.optBoolean("success") || jSONObjectOptJSONObject2 == null || jSONObjectOptJSONObject3 == null) {
            if (strH != null) {
                JSONObject jSONObjectPut = new JSONObject().put("invoice", new JSONObject(strH));
                return ApiResponses.success(jSONObjectPut);
            }
            return jSONObjectSendRequest;
        }
        // Totals, per sale line uuid, the quantities in local un-uploaded return invoices of this
        // sale. For example, two returns of 1 and 2 of line L give L → 3.
        HashMap map = new HashMap();
        ArrayList<String> arrayListI = localDatabaseHelper.queryStrings("SELECT data FROM invoices WHERE company_uuid = ? AND uploaded = 0", str);
        int size = arrayListI.size();
        int i = 0;
        while (i < size) {
            Object next = arrayListI.get(i);
            i++;
            String str3 = (String) next;
            JSONObject jSONObject = new JSONObject(str3);
            if (Objects.equals(jSONObject.optString("type"), "return")) {
                JSONObject jSONObjectOptJSONObject4 = jSONObject.optJSONObject("source");
                if (Objects.equals(jSONObjectOptJSONObject4 != null ? jSONObjectOptJSONObject4.optString("uuid") : null, str2)) {
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("items");
                    if (jSONArrayOptJSONArray == null) {
                        jSONArrayOptJSONArray = new JSONArray();
                    }

                    int length = jSONArrayOptJSONArray.length();
                    for (int i2 = 0; i2 < length; i2++) {
                        JSONObject jSONObjectJ = jSONArrayOptJSONArray.getJSONObject(i2);
                        String strOptString = jSONObjectJ.optString("source_uuid");
                        Integer num = (Integer) map.get(strOptString);
                        map.put(strOptString, Integer.valueOf(jSONObjectJ.optInt("quantity") + (num != null ? num.intValue() : 0)));
                    }
                }
            }
        }
        // The local invoice is preferred over the server's. Only returned quantities and
        // returned_amounts come from the server.
        JSONObject jSONObject2 = strH != null ? new JSONObject(strH) : jSONObjectOptJSONObject2;
        JSONArray jSONArrayOptJSONArray2 = jSONObject2.optJSONArray("items");
        if (jSONArrayOptJSONArray2 == null) {
            jSONArrayOptJSONArray2 = new JSONArray();
        }

        JSONArray jSONArrayOptJSONArray3 = jSONObjectOptJSONObject3.optJSONArray("items");
        if (jSONArrayOptJSONArray3 == null) {
            jSONArrayOptJSONArray3 = new JSONArray();
        }

        int length2 = jSONArrayOptJSONArray2.length();
        for (int i3 = 0; i3 < length2; i3++) {
            JSONObject jSONObjectJ2 = jSONArrayOptJSONArray2.getJSONObject(i3);
            int length3 = jSONArrayOptJSONArray3.length();
            for (int i4 = 0; i4 < length3; i4++) {
                JSONObject jSONObjectJ3 = jSONArrayOptJSONArray3.getJSONObject(i4);
                // The local total is added only where the server reports an Integer
                // returned_quantity for the same line. For example, 2 from the server plus 3 local
                // gives 5. Other lines keep their stored value.
                if (Objects.equals(jSONObjectJ3.optString("uuid"), jSONObjectJ2.optString("uuid")) && (jSONObjectJ3.opt("returned_quantity") instanceof Integer)) {
                    int i5 = jSONObjectJ3.getInt("returned_quantity");
                    Integer num2 = (Integer) map.get(jSONObjectJ2.optString("uuid"));
                    jSONObjectJ2.put("returned_quantity", i5 + (num2 != null ? num2.intValue() : 0));
                }
            }
        }

        jSONObject2.put("returned_amounts", jSONObjectOptJSONObject3);
        // An invoice stored on this device is updated in place. A sale from another device is
        // cached in foreign_sales, inserted when no row is updated.
        if (strH != null) {
            localDatabaseHelper.execute("UPDATE invoices SET data = ? WHERE uuid = ?", jSONObject2.toString(), str2);
        } else {
            SQLiteDatabase writableDatabase = localDatabaseHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", jSONObject2.toString());
            if (writableDatabase.update("foreign_sales", contentValues, "uuid = ?", new String[]{str2}) == 0) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("uuid", str2);
                contentValues2.put("company_uuid", str);
                contentValues2.put("data", jSONObject2.toString());
                writableDatabase.insertOrThrow("foreign_sales", null, contentValues2);
            }
        }
        JSONObject jSONObjectPut2 = new JSONObject().put("invoice", jSONObject2);
        return ApiResponses.success(jSONObjectPut2);
    }


    /**
     * Deleting an option removes only the option row, with no propagation to items. Existing
     * values are kept, and only the name can change.
     */
    public final void applyOption(String companyUuid, String action, String uuid, JSONObject body) throws JSONException {
        if (action.equals("delete")) {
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

    public final JSONObject fetchSales(String str, JSONObject jSONObject) throws UnsupportedEncodingException, JSONException {
        if (jSONObject == null) {
            jSONObject = new JSONObject();
        }
        Object objOpt = jSONObject.opt("page");
        String page;
        if (objOpt == null || (page = objOpt.toString()) == null) {
            page = "1";
        }
        String string = "page=" + URLEncoder.encode(page, "UTF-8") + "&search="
                + URLEncoder.encode(jSONObject.optString("search", ""), "UTF-8") + "&date="
                + URLEncoder.encode(jSONObject.optString("date", ""), "UTF-8");
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(str, ApiResponses.message("The sales of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.", "مبيعات كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", QueryBuilder.join("/invoices/sales/?", string), null);
    }

    /**
     * Rebuilds the option's value list in its existing order. A delete drops the value, any other
     * action renames it in place, and a create appends it only when it is absent. If the option is
     * missing, nothing happens.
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
        for (int index = 0; index < length; index++) {
            JSONObject value = existingValues.getJSONObject(index);
            if (!value.optString("uuid").equals(valueUuid)) {
                values.put(value);
            } else {
                valueFound = true;

                if (!action.equals("delete")) {
                    JSONObject updated = new JSONObject(value.toString());
                    Object newName = body.has("name") ? body.get("name") : value.optString("name");
                    updated.put("name", newName);
                    updated.put("updated_at", timestamp);
                    values.put(updated);
                }

            }
        }

        if (!valueFound && action.equals("create")) {
            values.put(new JSONObject()
                    .put("uuid", valueUuid)
                    .put("name", body.optString("name"))
                    .put("created_at", timestamp)
                    .put("updated_at", timestamp));
        }

        JSONObject updatedOption = new JSONObject(option.toString())
                .put("values", values)
                .put("updated_at", timestamp);

        upsertRecord("options", companyUuid, updatedOption);
    }

    public final JSONObject saveCategory(String str, String str2, JSONObject jSONObject) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return saveNamed(
                "category", "categories", str, jSONObject, str2,
                ApiResponses.message("Category name is required.", "اسم الفئة مطلوب."),
                ApiResponses.message("Category not found.", "الفئة غير موجودة."),
                ApiResponses.message("Category name", "اسم الفئة"),
                new ApplyReference(4, this, OutboxStore.class, "applyCategory", "applyCategory(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 4));
    }

    /**
     * Same rules as applyCategory, applied to the units table.
     */
    public final void applyUnit(String str, String str2, String str3, JSONObject jSONObject) throws IOException, JSONException {
        String str4;
        String str5;
        if (str2.equals("delete")) {
            this.database.execute("DELETE FROM units WHERE uuid = ? AND company_uuid = ?", str3, str);
            updateItems(str, new FieldRemover(str3, 3));
            return;
        }
        JSONObject jSONObjectFindRecord = findRecord("units", str, str3);
        if (jSONObjectFindRecord == null && str2.equals("update")) {
            return;
        }

        JSONObject jSONObjectPut = jSONObjectFindRecord == null ? new JSONObject() : new JSONObject(jSONObjectFindRecord.toString());
        jSONObjectPut.put("uuid", str3);
        if (jSONObject.has("name")) {
            str4 = jSONObject.optString("name");
        } else {
            str5 = jSONObjectFindRecord != null ? jSONObjectFindRecord.optString("name") : null;
            str4 = str5 == null ? "" : str5;
        }

        jSONObjectPut.put("name", str4);
        upsertRecord("units", str, jSONObjectPut);
        updateItems(str, new FieldReplacer(str3, this, jSONObjectPut, 3));
    }

    /**
     * Validates a customer change and returns the first error found. On create the uuid must be
     * unused by any customer row. On update the customer must exist in this company. On update
     * only the fields sent are checked.
     */
    public final JSONObject saveCustomer(String companyUuid, String action, JSONObject changes) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (changes != null && ValidationUtils.isUuid(changes.opt("uuid"))) {
            String uuid = changes.getString("uuid");
            boolean creating = action.equals("create");
            LocalDatabaseHelper db = database;
            if (creating && db.queryString("SELECT uuid FROM customers WHERE uuid = ?", uuid) != null) {
                return ApiResponses.failure(ValidationUtils.invalidUuid());
            }
            String existingData = db.queryString("SELECT data FROM customers WHERE uuid = ? AND company_uuid = ?", uuid, companyUuid);
            if (!creating && existingData == null) {
                return ApiResponses.failure(ApiResponses.message("Customer not found.", "العميل غير موجود."));
            }
            boolean uploaded = db.queryLong("SELECT uploaded FROM customers WHERE uuid = ?", uuid) == 1L;
            JSONObject validChanges = new JSONObject();
            JsonPair result;
            validation:
            {
                if (creating || changes.has("type")) {
                    String type = ValidationUtils.choice(changes.opt("type"), "individual", ValidationUtils.customerTypes);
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
                for (Triple field : (List<Triple>) CollectionsKt.listOf(nameFields)) {
                    String key = (String) field.getThird();
                    JSONObject requiredError = (JSONObject) field.getFirst();
                    JSONObject label = (JSONObject) field.getSecond();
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
                    String email = ValidationUtils.text(changes.opt("email")).toLowerCase(Locale.ROOT);
                    // The email is lower-cased first. An empty email is allowed; otherwise it must
                    // be at most 254 characters and match emailPattern.
                    if (email.length() > 0 && (email.length() > 254 || !ValidationUtils.emailPattern.matches(email))) {
                        result = new JsonPair(null, ApiResponses.message("Please enter a valid email address.", "يرجى إدخال بريد إلكتروني صالح."));
                        break validation;
                    }
                    validChanges.put("email", email);
                }
                if (creating || changes.has("phone_number")) {
                    String phoneNumber = ValidationUtils.text(changes.opt("phone_number"));
                    // An empty phone number is accepted only if phonePattern accepts it. The limit
                    // is 20 characters.
                    if (phoneNumber.length() > 20 || !ValidationUtils.phonePattern.matches(phoneNumber)) {
                        result = new JsonPair(null, ApiResponses.message("Please enter a valid phone number.", "يرجى إدخال رقم جوال صالح."));
                        break validation;
                    }
                    validChanges.put("phone_number", phoneNumber);
                }
                if (creating || changes.has("individual_identity_type")) {
                    String identityType = ValidationUtils.choice(changes.opt("individual_identity_type"), "national_id", ValidationUtils.identityTypes);
                    if (identityType == null) {
                        result = new JsonPair(null, ValidationUtils.invalidChoice(ApiResponses.message("Identity type", "نوع الهوية")));
                        break validation;
                    }
                    validChanges.put("individual_identity_type", identityType);
                }
                for (Triple field : (List<Triple>) ValidationUtils.customerTextFields) {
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
                    // A missing or null "active" stores true; only an explicit false stores false.
                    validChanges.put("active", !Objects.equals(active, Boolean.FALSE));
                }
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
            Ref.ObjectRef imageFile = new Ref.ObjectRef();
            imageFile.element = "";
            Object imageData = changes.opt("image_data");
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
                validated.remove("image");
            }
            // An update with no valid fields and no image returns the stored customer without
            // queuing anything.
            if (!creating && ((CharSequence) imageFile.element).length() == 0 && validated.length() == 0) {
                JSONObject unchanged = new JSONObject().put("customer", new JSONObject(existingData));
                return ApiResponses.success(unchanged);
            }
            JSONObject saveResult = runRequest(new CustomerSaveTask(creating, uuid, this, companyUuid, validated, imageFile, uploaded, existingData));
            // When the save fails, the image just written is removed so no pending file is left
            // behind.
            if (!saveResult.optBoolean("success") && ((CharSequence) imageFile.element).length() > 0) {
                deletePendingImage((String) imageFile.element);
            }
            return saveResult;
        }
        return ApiResponses.failure(ValidationUtils.invalidUuid());
    }

    public final JSONObject fetchCardPayments(String str, JSONObject jSONObject) throws UnsupportedEncodingException, JSONException {
        if (jSONObject == null) {
            jSONObject = new JSONObject();
        }

        Object objOpt = jSONObject.opt("page");
        String page;
        if (objOpt == null || (page = objOpt.toString()) == null) {
            page = "1";
        }
        String query = QueryBuilder.join("page=", URLEncoder.encode(page, "UTF-8"));
        for (String str2 : (List<String>) CollectionsKt.listOf(new String[]{"search", "kind", "date_from", "date_to",
                "payment_terminal_id"})) {
            query = query + "&" + str2 + "=" + URLEncoder.encode(jSONObject.optString(str2, ""), "UTF-8");
        }

        return sendRequest(
                str,
                ApiResponses.message(
                        "The card payments of every device are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "الدفعات بالبطاقة من كل الأجهزة محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.join("/card-payments/?", query),
                null);
    }

    /**
     * Validates an item change and returns the first error found. On create the uuid must be
     * unused in the items table and the outbox of any company. On update the item must exist in
     * this company.
     */
    public final JSONObject saveItem(String str, String str2, JSONObject jSONObject) throws IOException, JSONException {
        if (!hasTerminal(str)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (jSONObject != null && ValidationUtils.isUuid(jSONObject.opt("uuid"))) {
            String string = jSONObject.getString("uuid");
            if (str2.equals("create")) {
                if (recordExists("item", "items", string)) {
                    return ApiResponses.failure(ValidationUtils.invalidUuid());
                }
            }
            JSONObject jSONObjectFindRecord = findRecord("items", str, string);
            if (!str2.equals("create") && jSONObjectFindRecord == null) {
                return ApiResponses.failure(ApiResponses.message("Item not found.", "الصنف غير موجود."));
            }
            JSONObject jSONObjectPut = new JSONObject();
            // The name is required on create, and on update only when it is sent.
            if (jSONObjectFindRecord == null || jSONObject.has("name")) {
                Pair pairValidateName = validateName(jSONObject.opt("name"), ApiResponses.message("Item name is required.", "اسم الصنف مطلوب."), ApiResponses.message("Item name", "اسم الصنف"));
                Object name = pairValidateName.getSecond();
                if (name != null) {
                    return ApiResponses.failure((JSONObject) name);
                }
                jSONObjectPut.put("name", pairValidateName.getFirst());
            }
            if (jSONObject.has("description")) {
                Object objOpt = jSONObject.opt("description");
                String strI0 = objOpt instanceof String ? StringsKt.trim((String) objOpt).toString() : null;
                if (strI0 == null) {
                    strI0 = "";
                }
                jSONObjectPut.put("description", strI0);
            }
            if (jSONObject.has("category_uuid")) {
                String strB = ValidationUtils.text(jSONObject.opt("category_uuid"));
                if (strB.length() > 0 && findRecord("categories", str, strB) == null) {
                    return ApiResponses.failure(ApiResponses.message("Category not found.", "الفئة غير موجودة."));
                }
                jSONObjectPut.put("category_uuid", strB);
            }
            if (jSONObject.has("unit_uuid")) {
                String strB2 = ValidationUtils.text(jSONObject.opt("unit_uuid"));
                if (strB2.length() > 0 && findRecord("units", str, strB2) == null) {
                    return ApiResponses.failure(ApiResponses.message("Unit not found.", "الوحدة غير موجودة."));
                }
                jSONObjectPut.put("unit_uuid", strB2);
            }
            if (jSONObject.has("modifier_uuids")) {
                Object objOpt2 = jSONObject.opt("modifier_uuids");
                JSONArray jSONArray = objOpt2 instanceof JSONArray ? (JSONArray) objOpt2 : null;
                if (jSONArray == null) {
                    return ApiResponses.failure(ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."));
                }
                JSONArray jSONArray2 = new JSONArray();
                // Every uuid must be a stored modifier. Duplicates are dropped, keeping the first,
                // so ["a","b","a"] is kept as ["a","b"].
                Set linkedHashSet = new LinkedHashSet();
                int length = jSONArray.length();
                for (int i = 0; i < length; i++) {
                    String string2 = jSONArray.opt(i).toString();
                    if (findRecord("modifiers", str, string2) == null) {
                        return ApiResponses.failure(ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."));
                    }
                    if (linkedHashSet.add(string2)) {
                        jSONArray2.put(string2);
                    }
                }

                jSONObjectPut.put("modifier_uuids", jSONArray2);
            }
            Pair[] priceFields = new Pair[2];
            priceFields[0] = new Pair("price", ApiResponses.message("Price", "السعر"));
            priceFields[1] = new Pair("cost", ApiResponses.message("Cost", "التكلفة"));
            Iterator it = CollectionsKt.listOf(priceFields).iterator();
            while (true) {
                boolean zHasNext = it.hasNext();
                // An empty price or cost counts as "0", and the value is checked against the
                // 9.99999999999E09 limit.
                Object str5 = "0";
                if (!zHasNext) {
                    break;
                }
                Pair pair = (Pair) it.next();
                String str6 = (String) pair.getFirst();
                Object second = pair.getSecond();
                if (jSONObject.has(str6)) {
                    Object objOpt3 = jSONObject.opt(str6);
                    if (!Objects.equals(objOpt3, "")) {
                        str5 = objOpt3;
                    }
                    String strA = ValidationUtils.decimal(str5, 9.99999999999E09);
                    if (strA == null) {
                        return ApiResponses.failure(ValidationUtils.invalidNumber((JSONObject) second));
                    }
                    jSONObjectPut.put(str6, strA);
                }
            }
            if (jSONObject.has("tax_percentage")) {
                Object objOpt4 = jSONObject.opt("tax_percentage");
                if (Objects.equals(objOpt4, "")) {
                    objOpt4 = "0";
                }

                String str7 = ValidationUtils.decimal(objOpt4, 999.99d);
                if (str7 == null) {
                    return ApiResponses.failure(ValidationUtils.invalidNumber(ApiResponses.message("Tax percentage", "نسبة الضريبة")));
                }
                jSONObjectPut.put("tax_percentage", str7);
            }
            if (jSONObject.has("quantity")) {
                Object objOpt5 = jSONObject.opt("quantity");
                Object quantityValue = "0";
                if (!Objects.equals(objOpt5, "")) {
                    quantityValue = objOpt5;
                }

                // The quantity must match integerPattern and fit an int, from -2147483648 to
                // 2147483647. An empty value counts as 0.
                String obj = (quantityValue != null && !quantityValue.equals(JSONObject.NULL))
                        ? StringsKt.trim(quantityValue.toString()).toString()
                        : "";
                Long l = ValidationUtils.integerPattern.matches(obj) ? StringsKt.toLongOrNull(obj) : null;
                Integer numValueOf = (l == null || l.longValue() < -2147483648L || l.longValue() > 2147483647L) ? null : Integer.valueOf((int) l.longValue());
                if (numValueOf == null) {
                    return ApiResponses.failure(ValidationUtils.invalidNumber(ApiResponses.message("Quantity", "الكمية")));
                }
                jSONObjectPut.put("quantity", numValueOf.intValue());
            }
            Pair[] codeFields = new Pair[2];
            codeFields[0] = new Pair("sku", ApiResponses.message("SKU", "رمز الصنف"));
            codeFields[1] = new Pair("barcode", ApiResponses.message("Barcode", "الباركود"));
            for (Pair pair2 : (List<Pair>) CollectionsKt.listOf(codeFields)) {
                String str8 = (String) pair2.getFirst();
                Object second2 = pair2.getSecond();
                if (jSONObject.has(str8)) {
                    String strB3 = ValidationUtils.text(jSONObject.opt(str8));
                    if (strB3.length() > 100) {
                        return ApiResponses.failure(ValidationUtils.tooLong(100, (JSONObject) second2));
                    }
                    jSONObjectPut.put(str8, strB3);
                }
            }
            for (String str9 : (List<String>) CollectionsKt.listOf(new String[]{"unlimited", "active"})) {
                if (jSONObject.has(str9)) {
                    // Only a JSON true counts. Any other value, including the string "true",
                    // stores false.
                    jSONObjectPut.put(str9, Objects.equals(jSONObject.opt(str9), Boolean.TRUE));
                }
            }
            // The tax used for the exemption check is the new value, then the stored one, then
            // "0.00".
            String str4;
            if (jSONObjectPut.has("tax_percentage")) {
                str4 = jSONObjectPut.getString("tax_percentage");
            } else if (jSONObjectFindRecord != null) {
                str4 = jSONObjectFindRecord.optString("tax_percentage");
                if (str4 == null) {
                    str4 = "0.00";
                }

            } else {
                str4 = "0.00";
            }
            String strB4 = ValidationUtils.text(jSONObject.opt("zatca_exemption_code"));
            if (strB4.length() > 0) {
                LocalDatabaseHelper localDatabaseHelper = this.database;
                String[] strArr = {str};
                String strH = localDatabaseHelper.queryString("SELECT zatca FROM companies WHERE uuid = ?", strArr);
                JSONObject jSONObjectC2 = strH != null ? new JSONObject(strH) : null;
                JSONObject jSONObjectOptJSONObject = jSONObjectC2 != null ? jSONObjectC2.optJSONObject("e_invoicing") : null;
                // An exemption code is checked and kept only when the company's e_invoicing is
                // active in "phase-2" and the tax is zero. Otherwise it is dropped without an
                // error. The reason must be 1 to 127 characters.
                if (jSONObjectOptJSONObject != null && jSONObjectOptJSONObject.optBoolean("active") && Objects.equals(jSONObjectOptJSONObject.optString("phase"), "phase-2")) {
                    Double dN = StringsKt.toDoubleOrNull(str4);
                    if ((dN != null ? dN.doubleValue() : 0.0d) == 0.0d) {
                        if (!((Map) ValidationUtils.exemptionTaxCodes).containsKey(strB4)) {
                            return ApiResponses.failure(ApiResponses.message("Exemption reason is not one of the allowed values.", "قيمة حقل سبب الإعفاء ليست من القيم المسموح بها."));
                        }
                        String strB5 = ValidationUtils.text(jSONObject.opt("zatca_exemption_reason"));
                        if (strB5.length() == 0) {
                            return ApiResponses.failure(ApiResponses.message("The exemption reason text is required for ZATCA.", "نص سبب الإعفاء مطلوب لهيئة الزكاة والضريبة والجمارك."));
                        }
                        if (strB5.length() > 127) {
                            return ApiResponses.failure(ValidationUtils.tooLong(127, ApiResponses.message("Exemption reason text", "نص سبب الإعفاء")));
                        }
                        jSONObjectPut.put("zatca_exemption_code", strB4);
                        jSONObjectPut.put("zatca_exemption_reason", strB5);
                    }
                }
            }
            String strOptString = jSONObject.optString("uuid");
            // A barcode or SKU being set must be unique across this company's other stored items,
            // ignoring case with Locale.ROOT, so "ABC" conflicts with "abc". Empty values are not
            // checked.
            for (String str10 : (List<String>) CollectionsKt.listOf(new String[]{"barcode", "sku"})) {
                String string4 = jSONObjectPut.optString(str10);
                if (string4.length() > 0) {
                    Iterator it2 = loadItems(str).iterator();
                    while (it2.hasNext()) {
                        JSONObject jSONObject3 = (JSONObject) it2.next();
                        if (!Objects.equals(jSONObject3.optString("uuid"), strOptString)) {
                            String strOptString2 = jSONObject3.optString(str10);
                            if (strOptString2.length() > 0) {
                                String strOptString3 = jSONObject3.optString(str10);
                                Locale locale = Locale.ROOT;
                                String lowerCase = strOptString3.toLowerCase(locale);
                                String lowerCase2 = string4.toLowerCase(locale);
                                if (lowerCase.equals(lowerCase2)) {
                                    return ApiResponses.failure(Objects.equals(str10, "barcode") ? ApiResponses.message("Another item already has this barcode.", "يوجد صنف آخر بهذا الباركود.") : ApiResponses.message("Another item already has this SKU.", "يوجد صنف آخر برمز الصنف هذا."));
                                }
                            }
                        }
                    }
                }
            }
            if (jSONObject.has("image") && Objects.equals(jSONObject.opt("image"), "")) {
                jSONObjectPut.put("image", "");
            }
            Ref.ObjectRef valueHolder = new Ref.ObjectRef();
            valueHolder.element = "";
            Object objOpt6 = jSONObject.opt("image_data");
            if (objOpt6 != null && !objOpt6.equals(JSONObject.NULL) && !objOpt6.equals("")) {
                SupplierHandler storeImageResult;
                try {
                    storeImageResult = storeImage(objOpt6, jSONObject.opt("image_name"));
                } catch (Exception e) {
                    Log.w("Outbox", "The image could not be kept on this device: " + e.getMessage());
                    return ApiResponses.failure(ApiResponses.message("The change could not be saved on this device.", "تعذر حفظ التغيير على هذا الجهاز."));
                }
                JSONObject jSONObject4 = (JSONObject) storeImageResult.secondary;
                if (jSONObject4 != null) {
                    return ApiResponses.failure(jSONObject4);
                }
                valueHolder.element = (String) storeImageResult.primary;
                jSONObjectPut.remove("image");
            }
            // An update that changes nothing and brings no image returns the stored item without
            // queuing anything.
            if (str2.equals("create") || ((CharSequence) valueHolder.element).length() != 0 || jSONObjectPut.length() != 0) {

                // opened_at is stamped on create and whenever unlimited is sent.
                if (jSONObjectFindRecord == null || jSONObjectPut.has("unlimited")) {
                    jSONObjectPut.put("opened_at", DateFormats.now());
                }

                JSONObject saveItemResult = runRequest(new LocalChangeTask(this, str, string, str2, jSONObjectPut, valueHolder, 3));
                // When the save fails, the image just written is removed so no pending file is
                // left behind.
                if (!saveItemResult.optBoolean("success") && ((CharSequence) valueHolder.element).length() > 0) {
                    deletePendingImage((String) valueHolder.element);
                }

                return saveItemResult;
            }
            return ApiResponses.success(new JSONObject().put("item", jSONObjectFindRecord));

        }
        return ApiResponses.failure(ValidationUtils.invalidUuid());
    }

    /**
     * Remote calls need a connection mode other than "offline" (a missing setting counts as
     * "hybrid") and a terminal for the company. The offline message passed in is the failure
     * returned in offline mode. Only network errors are replaced with a connection error; server
     * failures come back as the server's body.
     */
    public final JSONObject sendRequest(String str, JSONObject jSONObject, String str2, String str3, JSONObject jSONObject2) throws JSONException {
        LocalDatabaseHelper localDatabaseHelper = this.database;
        if (localDatabaseHelper.getSetting("connection_mode", "hybrid").equals("offline")) {
            return ApiResponses.failure(jSONObject);
        }
        String strH = localDatabaseHelper.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", str);
        if (strH == null) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        ApiResult apiResultJ = str2.equals("GET")
                ? ApiClient.send(this.api, str2, QueryBuilder.surround("/api/terminals/", strH, str3), jSONObject2, 24)
                : (ApiResult) this.api.runAuthorized(new ModifierTask(this, str2, strH, str3, jSONObject2, 1));
        if (ApiResponses.isNetworkError(apiResultJ.status)) {
            return ApiResponses.failure(ValidationUtils.connectionError());
        }
        return apiResultJ.body;
    }

    /**
     * On update every field is replaced as well: the name is required each time and a missing
     * price becomes "0". "active" is sent only when it is a boolean.
     */
    public final JSONObject saveModifier(String str, String str2, JSONObject jSONObject) throws JSONException {
        if (!hasTerminal(str)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (jSONObject == null || !ValidationUtils.isUuid(jSONObject.opt("uuid"))) {
            return ApiResponses.failure(ValidationUtils.invalidUuid());
        }
        String string = jSONObject.getString("uuid");
        if (str2.equals("create")) {
            if (recordExists("modifier", "modifiers", string)) {
                return ApiResponses.failure(ValidationUtils.invalidUuid());
            }
        }
        if (!str2.equals("create")) {
            if (findRecord("modifiers", str, string) == null) {
                return ApiResponses.failure(ApiResponses.message("Modifier not found.", "الإضافة غير موجودة."));
            }
        }
        Pair pairValidateName = validateName(jSONObject.opt("name"), ApiResponses.message("Modifier name is required.", "اسم الإضافة مطلوب."), ApiResponses.message("Modifier name", "اسم الإضافة"));
        Object jSONObject2 = pairValidateName.getSecond();
        if (jSONObject2 != null) {
            return ApiResponses.failure((JSONObject) jSONObject2);
        }
        Object objOpt = jSONObject.opt("price");
        Object strA = !(objOpt == null || objOpt.equals(JSONObject.NULL) || objOpt.equals("")) ? objOpt : "0";
        String strA2 = ValidationUtils.decimal(strA, 9.99999999999E09);
        if (strA2 == null) {
            return ApiResponses.failure(ValidationUtils.invalidNumber(ApiResponses.message("Modifier price", "سعر الإضافة")));
        }
        JSONObject jSONObjectPut = new JSONObject().put("name", pairValidateName.getFirst()).put("price", strA2);
        Object objOpt2 = jSONObject.opt("active");
        if (objOpt2 instanceof Boolean) {
            jSONObjectPut.put("active", ((Boolean) objOpt2).booleanValue());
        }
        return runRequest(new ModifierTask(this, str, string, str2, jSONObjectPut, 0));
    }

    /**
     * A handler's body wins when it returns one. Otherwise the queued data is sent, with the
     * entity uuid added on create so the server keeps the id chosen on this device.
     */
    public final JSONObject buildRequest(OutboxEntry outboxEntry) throws IOException, JSONException {
        String entity = outboxEntry.entity;
        String imageFile = outboxEntry.imageFile;
        FieldHandler fieldHandler = (FieldHandler) this.handlers.get(entity);
        JSONObject handlerBody;
        if (fieldHandler != null) {
            handlerBody = fieldHandler.buildBody(outboxEntry);
        } else {
            handlerBody = null;
        }
        if (handlerBody != null) {
            return handlerBody;
        }
        JSONObject request = new JSONObject(outboxEntry.data);
        if (outboxEntry.action.equals("create")) {
            request.put("uuid", outboxEntry.entityUuid);
        }
        // The image goes as base64 with flag 2 (NO_WRAP), so the value has no line breaks. If the
        // pending file no longer exists, the data is sent without an image.
        if (imageFile.length() > 0) {
            File file = pendingFile(imageFile);
            if (file.exists()) {
                request.put("image_data", Base64.encodeToString(FilesKt.readBytes(file), 2));
                request.put("image_name", imageFile);
            }
        }
        return request;
    }

    /**
     * Shared save path for categories, nationalities, options and units. The uuid must be unused
     * on create and must exist in this company otherwise, and the name is always required.
     */
    public final JSONObject saveNamed(String entity, String table, String companyUuid, JSONObject body, String action,
            JSONObject requiredError, JSONObject notFoundError, JSONObject label, Function4 applyFunction) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        if (body != null && ValidationUtils.isUuid(body.opt("uuid"))) {
            String uuid = body.getString("uuid");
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
            return runRequest(new NamedSaveTask(this, companyUuid, entity, uuid, action, validatedName, applyFunction, table));
        }
        return ApiResponses.failure(ValidationUtils.invalidUuid());
    }

    /**
     * Builds the upload path for an outbox row. For an entity mapped to table name t and terminal
     * T, a create goes to "/api/terminals/T/t/store/" and any other action to
     * "/api/terminals/T/t/<uuid>/<action>/". Option values go under their parent option instead.
     */
    public final String endpointFor(String str, OutboxEntry outboxEntry) {
        String str2 = "/api/terminals/" + str;
        String str3 = outboxEntry.entity;
        String str4 = outboxEntry.entityUuid;
        String str5 = outboxEntry.parentUuid;
        String str6 = outboxEntry.action;
        FieldHandler fieldHandler = (FieldHandler) this.handlers.get(str3);
        if (fieldHandler != null) {
            return fieldHandler.endpoint(str2, outboxEntry);
        }
        if (str3.equals("option_value")) {
            if (str6.equals("create")) {
                return str2 + "/options/" + str5 + "/values/store/";
            }
            return str2 + "/options/" + str5 + "/values/" + str4 + "/" + str6 + "/";
        }
        String str7 = (String) MapsKt.getValue((Map) ValidationUtils.entityTables, str3);
        if (str6.equals("create")) {
            return str2 + "/" + str7 + "/store/";
        }
        return str2 + "/" + str7 + "/" + str4 + "/" + str6 + "/";
    }

    public final JSONObject saveNationality(String str, String str2, JSONObject jSONObject) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return saveNamed("nationality", "nationalities", str, jSONObject, str2, ApiResponses.message("Nationality name is required.", "اسم الجنسية مطلوب."), ApiResponses.message("Nationality not found.", "الجنسية غير موجودة."), ApiResponses.message("Nationality name", "اسم الجنسية"), new ApplyReference(4, this, OutboxStore.class, "applyNationality", "applyNationality(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 5));
    }

    /**
     * Every caller must select the eleven outbox columns in this exact order. The sent column is
     * true only for 1.
     */
    public final java.util.ArrayList<OutboxEntry> queryOutbox(String sql, String... args) {
        ArrayList arrayList = new ArrayList();

        SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
        Cursor cursorRawQuery = readableDatabase.rawQuery(sql, (String[]) Arrays.copyOf(args, args.length));

        try {
            while (cursorRawQuery.moveToNext()) {
                String string = cursorRawQuery.getString(0);
                String string2 = cursorRawQuery.getString(1);
                String string3 = cursorRawQuery.getString(2);
                String string4 = cursorRawQuery.getString(3);
                String string5 = cursorRawQuery.getString(4);
                String string6 = cursorRawQuery.getString(5);
                String string7 = cursorRawQuery.getString(6);
                String string8 = cursorRawQuery.getString(7);
                String string9 = cursorRawQuery.getString(8);
                String string10 = cursorRawQuery.getString(9);
                arrayList.add(new OutboxEntry(string, string2, string3, string4, string5, string6, string7, string8, string9, string10, cursorRawQuery.getInt(10) == 1));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursorRawQuery, th);
            throw th;
        }
        cursorRawQuery.close();
        return arrayList;
    }

    public final JSONObject saveOption(String str, String str2, JSONObject jSONObject) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return saveNamed("option", "options", str, jSONObject, str2, ApiResponses.message("Option name is required.", "اسم الخيار مطلوب."), ApiResponses.message("Option not found.", "الخيار غير موجود."), ApiResponses.message("Option name", "اسم الخيار"), new ApplyReference(4, this, OutboxStore.class, "applyOption", "applyOption(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 6));
    }

    /**
     * Maps each entity to the page it belongs to. Handler keys and page names are placed into the
     * SQL as quoted literals, so they must not contain a single quote. Unlisted entities fall to
     * 'items'.
     */
    public final String buildEntityOrderClause() {
        String str = "CASE WHEN entity IN ('option', 'option_value') THEN 'options' WHEN entity IN ('customer', 'nationality') THEN 'customers'";
        for (Map.Entry entry : (Set<Map.Entry>) this.handlers.entrySet()) {
            str = str + " WHEN entity = '" + (String) entry.getKey() + "' THEN '" + ((FieldHandler) entry.getValue()).getPage() + "'";
        }
        return QueryBuilder.concat(str, " ELSE 'items' END");
    }

    public final ArrayList loadItems(String companyUuid) throws IOException, JSONException {
        ArrayList arrayList = new ArrayList();
        String[] strArr = {companyUuid};
        ArrayList arrayListI = this.database.queryStrings("SELECT data FROM items WHERE company_uuid = ? ORDER BY rowid", strArr);
        int size = arrayListI.size();
        int i = 0;
        while (i < size) {
            Object next = arrayListI.get(i);
            i++;
            arrayList.add(new JSONObject((String) next));
        }
        return arrayList;
    }

    /**
     * The option must exist in this company. On create the value uuid must not already be in the
     * option or in any queued option_value row. Otherwise it must already be in the option.
     */
    public final JSONObject saveOptionValue(String companyUuid, String optionUuid, String action, JSONObject body) throws JSONException {
        if (!hasTerminal(companyUuid)) {
            return ApiResponses.failure(ApiResponses.noTerminal());
        }
        JSONObject listPage2 = findRecord("options", companyUuid, optionUuid);
        if (listPage2 == null) {
            Object unused = ValidationUtils.exemptionTaxCodes;
            return ApiResponses.failure(ApiResponses.message("Option not found.", "الخيار غير موجود."));
        }
        if (body == null || !ValidationUtils.isUuid(body.opt("uuid"))) {
            return ApiResponses.failure(ValidationUtils.invalidUuid());
        }
        String string = body.getString("uuid");
        boolean valueFound = hasOptionValue(string, listPage2);
        if (action.equals("create") && (valueFound || !findOutboxByEntity("option_value", string).isEmpty())) {
            return ApiResponses.failure(ValidationUtils.invalidUuid());
        }
        if (!action.equals("create") && !valueFound) {
            return ApiResponses.failure(ApiResponses.message("Option value not found.", "قيمة الخيار غير موجودة."));
        }
        Pair pairValidateName = validateName(body.opt("name"), ApiResponses.message("Option value name is required.", "اسم قيمة الخيار مطلوب."), ApiResponses.message("Option value name", "اسم قيمة الخيار"));
        Object nameError = pairValidateName.getSecond();
        if (nameError != null) {
            return ApiResponses.failure((JSONObject) nameError);
        }
        return runRequest(new LocalChangeTask(this, companyUuid, string, optionUuid, action, pairValidateName, 2));
    }

    public final JSONObject fetchItemsFromCompanies(String str) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(str, ApiResponses.message("Adding items from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة أصناف من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/items/copy/companies/", null);
    }

    public final JSONObject saveUnit(String str, String str2, JSONObject jSONObject) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return saveNamed("unit", "units", str, jSONObject, str2, ApiResponses.message("Unit name is required.", "اسم الوحدة مطلوب."), ApiResponses.message("Unit not found.", "الوحدة غير موجودة."), ApiResponses.message("Unit name", "اسم الوحدة"), new ApplyReference(4, this, OutboxStore.class, "applyUnit", "applyUnit(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 7));
    }

    /**
     * The server's response is returned even when keeping the copied items on this device fails;
     * that failure is only logged.
     */
    public final JSONObject copyItems(String str, String str2, JSONArray jSONArray) throws UnsupportedEncodingException, JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        JSONObject jSONObjectSendRequest = sendRequest(str, ApiResponses.message("Adding items from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة أصناف من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "POST", QueryBuilder.surround("/items/copy/companies/", URLEncoder.encode(str2, "UTF-8"), "/items/create/"), new JSONObject().put("item_uuids", jSONArray));
        JSONObject jSONObjectOptJSONObject = jSONObjectSendRequest.optJSONObject("data");
        JSONArray jSONArrayOptJSONArray = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optJSONArray("items") : null;
        if (jSONObjectSendRequest.optBoolean("success") && jSONArrayOptJSONArray != null) {
            try {
                this.database.inTransaction(new DataImportTask(jSONArrayOptJSONArray, this, str, 1));
            } catch (Exception e) {
                QueryBuilder.logWarning("The copied items could not be kept on this device: ", e.getMessage(), "Outbox");
            }
        }
        return jSONObjectSendRequest;
    }

    public final JSONObject fetchStockMovements(String str, JSONObject jSONObject) throws UnsupportedEncodingException, JSONException {
        if (jSONObject == null) {
            jSONObject = new JSONObject();
        }

        Object objOpt = jSONObject.opt("page");
        String page;
        if (objOpt == null || (page = objOpt.toString()) == null) {
            page = "1";
        }
        String query = QueryBuilder.join("page=", URLEncoder.encode(page, "UTF-8"));
        for (String str2 : (List<String>) CollectionsKt.listOf(new String[]{"search", "item_uuid", "kind", "date_from", "date_to"})) {
            query = query + "&" + str2 + "=" + URLEncoder.encode(jSONObject.optString(str2, ""), "UTF-8");
        }

        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(
                str,
                ApiResponses.message(
                        "Stock movements are kept on the website, so they need the connection. Switch the connection mode to Always online or Hybrid first.",
                        "حركات المخزون محفوظة في الموقع، لذلك تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."),
                "GET",
                QueryBuilder.join("/stock/movements/?", query),
                null);
    }

    public final JSONObject fetchCustomersFromCompany(String str, String str2, int i, String str3) throws UnsupportedEncodingException, JSONException {
        String strF = "page=" + i + "&search=" + URLEncoder.encode(str3, "UTF-8");
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(str, ApiResponses.message("Adding customers from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة عملاء من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/customers/copy/companies/" + URLEncoder.encode(str2, "UTF-8") + "/customers/?" + strF, null);
    }

    /**
     * Returns the pending file name with a null error, or "" with an error. The lower-cased
     * extension must be in imageExtensions. The data must be a String matching base64Pattern that
     * decodes to 1 to 5242880 bytes (5 × 1024 × 1024, the 5 MB in the message).
     */
    public final SupplierHandler storeImage(Object obj, Object obj2) throws IOException {
        String strB = ValidationUtils.text(obj2);
        String str;
        int iY = StringsKt.lastIndexOf(strB, '.', StringsKt.getLastIndex(strB), false);
        if (iY > 0) {
            String strSubstring = strB.substring(iY);
            str = strSubstring.toLowerCase(Locale.ROOT);
        } else {
            str = "";
        }
        if (!ValidationUtils.imageExtensions.contains(str)) {
            return new SupplierHandler("", ApiResponses.message("This file type is not supported. Please choose an image.", "نوع الملف غير مدعوم. يرجى اختيار صورة."));
        }

        if (obj instanceof String && ValidationUtils.base64Pattern.matches((CharSequence) obj)) {
            byte[] decode;
            try {
                decode = Base64.decode((String) obj, 0);
            } catch (IllegalArgumentException e) {
                return new SupplierHandler("", ApiResponses.message("The image is not valid.", "الصورة غير صالحة."));
            }

            int length = decode.length;
            if (length == 0) {
                return new SupplierHandler("", ApiResponses.message("The image is not valid.", "الصورة غير صالحة."));
            }
            if (length > 5242880) {
                return new SupplierHandler("", ApiResponses.message("The image is too large. The maximum size is 5 MB.", "حجم الصورة كبير جدًا. الحد الأقصى 5 ميجابايت."));
            }
            UUID uuidRandomUUID = UUID.randomUUID();
            // The "pending-" prefix is what deletePendingImage and keepPhoto check for, and the
            // random UUID keeps names unique. The extension is appended unchanged.
            String str2 = "pending-" + uuidRandomUUID + str;
            ((File) storage.primary).mkdirs();
            FilesKt.writeBytes(pendingFile(str2), decode);
            return new SupplierHandler(str2, null);
        }
        return new SupplierHandler("", ApiResponses.message("The image is not valid.", "الصورة غير صالحة."));
    }

    public final JSONObject fetchCompanyCustomers(String str) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(str, ApiResponses.message("Adding customers from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة عملاء من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/customers/copy/companies/", null);
    }

    /**
     * Uploads queued outbox rows one at a time and returns false as soon as the connection or
     * session is lost, so the caller can stop. It returns true when it is not connected or no user
     * is signed in, and also when every selected row was tried. Mode "first" picks non-delete
     * nationality rows, "changes" picks every other non-delete row, and any other mode picks
     * deletes. The first pass also retries rows that were rejected before.
     */
    public final boolean syncPending(boolean firstPass, String mode, Function0 onItemUploaded) {
        JSONObject user = api.user;
        if (api.isConnected() && user != null) {
            String scope = mode.equals("first")
                    ? "action != 'delete' AND entity = 'nationality'"
                    : mode.equals("changes")
                    ? "action != 'delete' AND entity != 'nationality'"
                    : "action = 'delete'";
            String direction = "";
            // Later passes take only rows whose last upload left no errors. A row the server
            // rejected is then retried only on a first pass or after recordChange clears its
            // errors.
            String successFilter = firstPass ? "" : " AND upload_errors = '[]'";
            // Deletes walk the ranking below backwards. Items (rank 1) are deleted before unranked
            // entities (rank 0) such as categories and units that items point to, while creates
            // and updates send those first.
            if (mode.equals("deletes")) {
                direction = " DESC";
            }
            // Items rank 1, each handler entity ranks by its getOrder(), and everything else ranks
            // 0. Handler keys are placed into the SQL as quoted literals, so they must not contain
            // a single quote. The trailing rowid keeps rows of the same rank in the order they
            // were queued.
            String order = "CASE entity WHEN 'item' THEN 1";
            for (Map.Entry handler : (Set<Map.Entry>) handlers.entrySet()) {
                order = order + " WHEN '" + (String) handler.getKey() + "' THEN " + ((FieldHandler) handler.getValue()).getOrder();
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
                Object obj = entries.get(i);
                i++;
                OutboxEntry entry = (OutboxEntry) obj;
                // This is checked before every row, so a connection or session lost during a long
                // run ends the loop instead of failing each remaining row.
                if (!api.isConnected() || !api.isSessionValid()) {
                    return false;
                }
                // Rows queued by another user on this device are left for that user. Rows with an
                // empty creator are sent by whoever is signed in.
                if (entry.createdByUuid.length() > 0 && !entry.createdByUuid.equals(user.optString("uuid"))) {
                    continue;
                }
                String terminalUuid = database.queryString(
                        "SELECT uuid FROM terminals WHERE company_uuid = ?",
                        entry.companyUuid);
                // Setting sent = 1 before the request is what lets recordChange know a create may
                // already exist on the server. When no row is updated, the row was removed in the
                // meantime and is skipped. Rows of a company with no terminal stay queued.
                if (terminalUuid == null || database.executeUpdate("UPDATE outbox SET sent = 1 WHERE uuid = ?", entry.uuid) == 0) {
                    continue;
                }
                // The row is read again after marking it, so the request uses the latest data and
                // the row carries sent = 1.
                OutboxEntry outboxEntry2 = (OutboxEntry) CollectionsKt.firstOrNull(queryOutbox(
                        "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE uuid = ?",
                        entry.uuid));
                if (outboxEntry2 == null) {
                    continue;
                }
                try {
                    ApiResult response = ApiClient.send(
                            api,
                            "POST",
                            endpointFor(terminalUuid, outboxEntry2),
                            buildRequest(outboxEntry2),
                            24);
                    // A network error, a 401 or a lost session aborts the whole run. The row keeps
                    // sent = 1 and its data, and it is picked up again by the next run.
                    if (ApiResponses.isNetworkError(response.status) || response.status == 401 || !api.isSessionValid()) {
                        return false;
                    }
                    if (response.body.optBoolean("success")) {
                        // The row is read once more after the response, because recordChange may
                        // have merged a newer edit into it while the request was in flight.
                        OutboxEntry outboxEntry3 = (OutboxEntry) CollectionsKt.firstOrNull(queryOutbox(
                                "SELECT uuid, company_uuid, entity, entity_uuid, parent_uuid, action, data, image_file, created_by_uuid, upload_errors, sent FROM outbox WHERE uuid = ?",
                                outboxEntry2.uuid));
                        // Only an unchanged row is removed. Removing an edited row would drop the
                        // edit made during the upload.
                        if (outboxEntry3 != null
                                && outboxEntry3.data.equals(outboxEntry2.data)
                                && outboxEntry3.imageFile.equals(outboxEntry2.imageFile)) {
                            database.execute(
                                    "DELETE FROM outbox WHERE uuid = ?",
                                    outboxEntry2.uuid);
                            finishUpload(
                                    outboxEntry2,
                                    response.body.optJSONObject("data"));
                        } else if (outboxEntry3 != null && outboxEntry2.action.equals("create")) {
                            database.execute(
                                    "UPDATE outbox SET action = 'update', upload_errors = '[]' WHERE uuid = ?",
                                    outboxEntry2.uuid);
                            finishUpload(
                                    outboxEntry2,
                                    response.body.optJSONObject("data"));
                        }
                    } else {
                        // Rejected rows store the server's errors and go back to sent = 0, so
                        // recordChange again treats an unsent create as absent from the server.
                        JSONArray errors = response.body.optJSONArray("errors");
                        if (errors == null) {
                            errors = new JSONArray();
                        }
                        database.execute(
                                "UPDATE outbox SET upload_errors = ?, sent = 0 WHERE uuid = ?",
                                errors.toString(),
                                outboxEntry2.uuid);
                    }
                } catch (Exception exception) {
                    Log.w(
                            "Outbox",
                            "Uploading the change " + entry.uuid + " failed: " + exception.getMessage());
                }
                // This runs after every attempted row, whether it succeeded or not. It does not
                // run for skipped rows.
                onItemUploaded.invoke();
            }
        }
        return true;
    }

    /**
     * The server's response is returned even when keeping the copied customers on this device
     * fails; that failure is only logged.
     */
    public final JSONObject copyCustomers(String str, String str2, JSONArray jSONArray) throws UnsupportedEncodingException, JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        JSONObject jSONObjectSendRequest = sendRequest(str, ApiResponses.message("Adding customers from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة عملاء من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "POST", QueryBuilder.surround("/customers/copy/companies/", URLEncoder.encode(str2, "UTF-8"), "/customers/create/"), new JSONObject().put("customer_uuids", jSONArray));
        JSONObject jSONObjectOptJSONObject = jSONObjectSendRequest.optJSONObject("data");
        JSONArray jSONArrayOptJSONArray = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optJSONArray("customers") : null;
        if (jSONObjectSendRequest.optBoolean("success") && jSONArrayOptJSONArray != null) {
            try {
                this.database.inTransaction(new DataImportTask(jSONArrayOptJSONArray, this, str, 0));
            } catch (Exception e) {
                QueryBuilder.logWarning("The copied customers could not be kept on this device: ", e.getMessage(), "Outbox");
            }
        }
        return jSONObjectSendRequest;
    }

    /**
     * Not scoped to a company, and it also counts queued outbox rows, so a uuid can never be
     * reused for a new record anywhere on this device.
     */
    public final boolean recordExists(String str, String str2, String str3) {
        String sql = QueryBuilder.surround("SELECT uuid FROM ", str2, " WHERE uuid = ?");
        String[] strArr = {str3};
        return this.database.queryString(sql, strArr) != null || !findOutboxByEntity(str, str3).isEmpty();
    }

    public final JSONObject fetchCompanyItems(String str, String str2, int i, String str3) throws UnsupportedEncodingException, JSONException {
        String strF = "page=" + i + "&search=" + URLEncoder.encode(str3, "UTF-8");
        Object unused = ValidationUtils.exemptionTaxCodes;
        return sendRequest(str, ApiResponses.message("Adding items from another company needs the connection. Switch the connection mode to Always online or Hybrid first.", "إضافة أصناف من شركة أخرى تحتاج إلى الاتصال. غيّر وضع الاتصال إلى متصل دائمًا أو هجين أولًا."), "GET", "/items/copy/companies/" + URLEncoder.encode(str2, "UTF-8") + "/items/?" + strF, null);
    }

    /**
     * Updates by uuid alone, so an existing row keeps its company_uuid. A new row is inserted with
     * this company. The record must have a "uuid" or getString throws.
     */
    public final void upsertRecord(String table, String companyUuid, JSONObject record) throws JSONException {
        SQLiteDatabase sqLiteDatabase = this.database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", record.toString());

        String[] whereArgs = {record.getString("uuid")};
        int updatedRows = sqLiteDatabase.update(table, contentValues, "uuid = ?", whereArgs);
        if (updatedRows == 0) {
            ContentValues values = new ContentValues();
            values.put("uuid", record.getString("uuid"));
            values.put("company_uuid", companyUuid);
            values.put("data", record.toString());
            sqLiteDatabase.insertOrThrow(table, null, values);
        }
    }

    public final JSONObject findCountry(String str) throws JSONException {
        String[] strArr = {str};
        String strH = this.database.queryString("SELECT data FROM countries WHERE uuid = ?", strArr);
        if (strH == null) {
            return null;
        }
        return new JSONObject(strH);
    }

    /**
     * Copies only the known customer fields from the change. Nationality and country uuids are
     * resolved to the stored records, and an empty or unknown uuid gives null.
     */
    public final JSONObject mergeCustomer(String str, JSONObject jSONObject, JSONObject jSONObject2, String str2) throws JSONException {
        Object jSONObjectFindRecord;
        JSONObject jSONObjectPut = new JSONObject(jSONObject.toString()).put("updated_at", DateFormats.now());
        for (String str3 : (List<String>) CollectionsKt.listOf(new String[]{"type", "first_name", "last_name", "email", "phone_number",
                "individual_identity_type", "active"})) {
            if (jSONObject2.has(str3)) {
                jSONObjectPut.put(str3, jSONObject2.get(str3));
            }
        }
        for (Triple fieldDef : (List<Triple>) ValidationUtils.customerTextFields) {
            if (jSONObject2.has((String) fieldDef.getThird())) {
                String key = (String) fieldDef.getThird();
                jSONObjectPut.put(key, jSONObject2.get(key));
            }
        }
        if (jSONObject2.has("nationality_uuid")) {
            String strB = jSONObject2.optString("nationality_uuid");
            if (strB.length() == 0 || (jSONObjectFindRecord = findRecord("nationalities", str, strB)) == null) {
                jSONObjectFindRecord = JSONObject.NULL;
            }

            jSONObjectPut.put("nationality", jSONObjectFindRecord);
        }
        if (jSONObject2.has("country_uuid")) {
            String strB2 = jSONObject2.optString("country_uuid");
            if (strB2.length() == 0 || (jSONObjectFindRecord = findCountry(strB2)) == null) {
                jSONObjectFindRecord = JSONObject.NULL;
            }

            jSONObjectPut.put("country", jSONObjectFindRecord);
        }
        if (str2.length() > 0) {
            jSONObjectPut.put("image", "/media/" + str2);
        } else if (jSONObject2.has("image") && Objects.equals(jSONObject2.opt("image"), "")) {
            jSONObjectPut.put("image", "");
        }
        return jSONObjectPut;
    }

    public final JSONObject fetchCategory(String str, String str2) throws JSONException {
        Object unused = ValidationUtils.exemptionTaxCodes;
        return fetchRecord("category", "categories", str, str2, ApiResponses.message("Category not found.", "الفئة غير موجودة."), new ApplyReference(4, this, OutboxStore.class, "applyCategory", "applyCategory(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 0));
    }

    /**
     * Looks up the customer in this company and, if found, runs DeleteCustomerTask with its
     * uploaded flag and stored data.
     */
    public final JSONObject getCustomerDetail(String companyUuid, String customerUuid) {
        String[] args = {customerUuid, companyUuid};
        LocalDatabaseHelper db = database;
        String data = db.queryString("SELECT data FROM customers WHERE uuid = ? AND company_uuid = ?", args);

        if (data == null) {
            Object unused = ValidationUtils.exemptionTaxCodes;
            return ApiResponses.failure(
                    ApiResponses.message("Customer not found.", "العميل غير موجود."));
        }

        boolean uploaded = db.queryLong("SELECT uploaded FROM customers WHERE uuid = ?", customerUuid) == 1L;
        return runRequest(new DeleteCustomerTask(uploaded, this, customerUuid, data, companyUuid));
    }

    /**
     * Fails with notFoundError when the record is not in this company. Otherwise it runs
     * PostingTask with the given apply function.
     */
    public final JSONObject fetchRecord(String entity, String table, String companyUuid, String itemUuid, JSONObject notFoundError, Function4 mergeRecord) throws JSONException {
        JSONObject jSONObjectFindRecord = findRecord(table, companyUuid, itemUuid);
        return jSONObjectFindRecord == null ? ApiResponses.failure(notFoundError) : runRequest(new DatabaseWriteTask(this, entity, itemUuid, companyUuid, mergeRecord, 1));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final void enqueue(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject json, String image) {
        recordChange(companyUuid, entity, entityUuid, parentUuid, action, json, image);
    }

    public final void saveEmployee(String companyUuid, String entity, String entityUuid, String parentUuid, String action, JSONObject json, String image) {
        recordChange(companyUuid, entity, entityUuid, parentUuid, action, json, image);
    }

    public final void saveItem(String companyUuid, String action, String itemUuid, JSONObject changes, String imageFile, Map quantityDeltas) throws JSONException {
        applyItem(companyUuid, action, itemUuid, changes, imageFile, quantityDeltas);
    }

    public final void saveOptionValue(String companyUuid, String action, String optionUuid, String valueUuid, JSONObject body) throws JSONException {
        applyOptionValue(companyUuid, action, optionUuid, valueUuid, body);
    }

    public final void saveCategory(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        applyCategory(companyUuid, action, uuid, changes);
    }

    public final void applyModifier2(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        applyModifier(companyUuid, action, uuid, changes);
    }

    public final void applyNationality2(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        applyNationality(companyUuid, action, uuid, changes);
    }

    public final void applyUnit2(String companyUuid, String action, String uuid, JSONObject changes) throws IOException, JSONException {
        applyUnit(companyUuid, action, uuid, changes);
    }

    public final void applyOption2(String companyUuid, String action, String uuid, JSONObject changes) throws JSONException {
        applyOption(companyUuid, action, uuid, changes);
    }

    public static boolean containsModifier(String uuid, JSONObject item) {
        return hasModifier(uuid, item);
    }

    public final void deleteOptionValues(String parentUuid) throws IOException {
        removeOptionValueChanges(parentUuid);
    }

    public final File photoFile(String name) {
        return pendingFile(name);
    }
}
