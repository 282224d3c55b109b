package app.sync;

import android.database.Cursor;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sync.Pair;
import tasks.Task;

/** Sync service backed by local SQL records and the local outbox. */
public final class EmployeeService {
    public final LocalDatabaseHelper database;
    public final int mode;
    public final ApiClient session;
    public final OutboxStore store;

    /**
     * Records a manual stock change for one item through the outbox. Every check runs before
     * anything is queued, so a rejected request leaves no local trace.
     */
    public JSONObject adjustStock(String term, JSONObject item) throws JSONException {
        if (!store.hasTerminal(term))
            return ApiResponses.failure(ApiResponses.noTerminalError());
        if (item == null || !ValidationUtils.isNonBlank(item.opt("uuid")))
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String uuid = item.optString("uuid");
        // A uuid already waiting in the outbox is rejected, so resending the same adjustment
        // cannot apply its change twice.
        if (!store.findOutboxByEntity("stock_adjustment", uuid).isEmpty())
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String adjustmentUuid = item.optString("uuid");
        JSONObject record = store.findRecord("items", term, (String) ValidationUtils.trimmedText(item.opt("item_uuid")).value);
        if (record == null)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Item not found.", "الصنف غير موجود."));
        if (record.optBoolean("unlimited"))
            return ApiResponses.failure(ApiResponses.bilingualMessage("This item has unlimited stock, so its stock cannot be adjusted.", "مخزون هذا الصنف غير محدود، لذلك لا يمكن تعديله."));
        ParsedLong change = IntegerRules.parseIntInRange(-2147483648L, item.opt("quantity_change"));
        // A missing value or a change of zero is rejected, because it would move no stock.
        if (!change.valid || change.value == null || change.value == 0)
            return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Quantity change", "تغيير الكمية")));
        ValueResult note = ValidationUtils.trimmedText(item.opt("note"));
        String reason = (String) note.value;
        if (!note.valid)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        // A reason is required here, while a stock count accepts an empty note.
        if (reason.length() == 0)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Write the reason for the adjustment.", "اكتب سبب التعديل."));
        if (reason.length() > 255)
            return ApiResponses.failure(ValidationUtils.maxLengthError(255, ApiResponses.bilingualMessage("Reason", "السبب")));
        long difference = change.value;
        // The new stock must fit in an int. For example, quantity 2147483000 with change +1000 is
        // rejected.
        if (record.optLong("quantity") + difference < -2147483648L || record.optLong("quantity") + difference > 2147483647L)
            return ApiResponses.failure(ApiResponses.bilingualMessage("The stock of " + record.optString("name") + " would go out of the allowed range.", "سيخرج مخزون " + record.optString("name") + " عن النطاق المسموح به."));
        String item_uuid = record.optString("uuid");
        List pair = y0.b_2.v(new Pair<String, Integer>(item_uuid, (int) difference));
        JSONArray delta = new JSONArray().put(new JSONObject().put("item_uuid", item_uuid).put("quantity_change", difference));
        JSONObject json = new JSONObject()
                .put("item_uuid", item_uuid)
                .put("quantity_change", difference)
                .put("note", reason)
                .put("moved_at", DateFormats.currentTimestamp())
                .put("stock", delta);
        return store.runRequest(new OutboxTask(this, term, adjustmentUuid, json, pair, item_uuid));
    }

    /**
     * Validates the whole count before building any output, so one bad line fails the count with
     * nothing queued.
     */
    public JSONObject submitStockCount(String term, JSONObject json) throws JSONException {
        if (!store.hasTerminal(term))
            return ApiResponses.failure(ApiResponses.noTerminalError());
        if (json == null || !ValidationUtils.isNonBlank(json.opt("uuid")))
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String countUuid = json.optString("uuid");
        // The uuid must be new both among stored counts and in the outbox.
        if (store.findRecord("stock_counts", term, countUuid) != null || !store.findOutboxByEntity("stock_count", json.optString("uuid")).isEmpty())
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        String uuid = json.optString("uuid");
        ValueResult note = ValidationUtils.trimmedText(json.opt("note"));
        if (!note.valid)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        if (((String) note.value).length() > 255)
            return ApiResponses.failure(ValidationUtils.maxLengthError(255, ApiResponses.bilingualMessage("Note", "الملاحظة")));

        Object entries = json.opt("items");
        if (!(entries instanceof JSONArray))
            return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid counted items.", "الأصناف المجرودة غير صالحة."));
        JSONArray list = (JSONArray) entries;
        if (list.length() == 0)
            return ApiResponses.failure(ApiResponses.bilingualMessage("Count at least one item.", "اجرد صنفًا واحدًا على الأقل."));

        ArrayList<CountLine> lines = new ArrayList<CountLine>();
        ArrayList<String> seen = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            Object line = list.opt(i);
            if (!(line instanceof JSONObject))
                return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid counted items.", "الأصناف المجرودة غير صالحة."));
            JSONObject entry = (JSONObject) line;
            JSONObject record = store.findRecord("items", term, (String) ValidationUtils.trimmedText(entry.opt("item_uuid")).value);
            if (record == null)
                return ApiResponses.failure(ApiResponses.bilingualMessage("Item not found.", "الصنف غير موجود."));
            String name = record.optString("name");
            if (record.optBoolean("unlimited"))
                return ApiResponses.failure(ApiResponses.bilingualMessage(name + " has unlimited stock and cannot be counted.", "مخزون " + name + " غير محدود ولا يمكن جرده."));
            String itemUuid = record.optString("uuid");
            // Duplicates are detected on the matched record's uuid, not on the raw input, so
            // identifiers that trim to the same item still count as one item.
            if (seen.contains(itemUuid))
                return ApiResponses.failure(ApiResponses.bilingualMessage(name + " is listed twice.", "الصنف " + name + " مذكور مرتين."));
            seen.add(itemUuid);
            // Counted quantities start at 0. Negative counts are invalid.
            ParsedLong counted = IntegerRules.parseIntInRange(0L, entry.opt("counted_quantity"));
            if (!counted.valid || counted.value == null)
                return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Counted quantity of " + name, "الكمية المجرودة من " + name)));
            // The difference counted minus system must fit in an int, because it is narrowed to
            // int for the stock pairs. For example, system -10 with counted 2147483647 gives
            // 2147483657, which is rejected.
            if (counted.value - record.optLong("quantity") < -2147483648L || counted.value - record.optLong("quantity") > 2147483647L)
                return ApiResponses.failure(ApiResponses.bilingualMessage("The stock change of " + name + " is out of the allowed range.", "تغيير مخزون " + name + " خارج النطاق المسموح به."));
            lines.add(new CountLine(itemUuid, name, record.optLong("quantity"), counted.value));
        }

        JSONArray items = new JSONArray();
        JSONArray lineResults = new JSONArray();
        JSONArray stockUpdates = new JSONArray();
        ArrayList<Pair<String, Integer>> stock = new ArrayList<Pair<String, Integer>>();
        for (CountLine line : lines) {
            items.put(new JSONObject().put("item_uuid", line.itemUuid).put("counted_quantity", line.countedQuantity));
            lineResults.put(new JSONObject()
                    .put("item_uuid", line.itemUuid)
                    .put("name", line.name)
                    .put("system_quantity", line.systemQuantity)
                    .put("counted_quantity", line.countedQuantity));
            stockUpdates.put(new JSONObject().put("item_uuid", line.itemUuid).put("quantity_change", line.countedQuantity - line.systemQuantity));
            stock.add(new Pair<String, Integer>(line.itemUuid, (int) (line.countedQuantity - line.systemQuantity)));
        }

        JSONObject body = new JSONObject()
                .put("note", (String) note.value)
                .put("items", items)
                .put("counted_at", DateFormats.currentTimestamp())
                .put("lines", lineResults)
                .put("stock", stockUpdates);
        String user = session.user == null ? "" : session.user.optString("uuid");
        return store.runRequest(new OutboxTask(this, term, uuid, body, user, stock, 5));
    }

    /**
     * Returns false when a response means the run should stop, leaving the remaining customers for
     * a later run. Returns true after the whole queue has been processed.
     */
    public boolean uploadCustomers(boolean includePreviouslyFailed, Task task) throws IOException, JSONException {
        String user = session.user == null ? "" : session.user.optString("uuid");
        HashSet<String> customersWithExportedInvoices = new HashSet<String>();
        // Customers on this user's not-yet-uploaded invoices are uploaded even when another user
        // created them. Invoices with no creator never match.
        for (Object row : database.queryStrings("SELECT data FROM invoices WHERE uploaded = 0")) {
            String json = (String) row;
            JSONObject invoice = new JSONObject(json);
            JSONObject customer = invoice.optJSONObject("customer");
            String uuid = customer == null ? "" : customer.optString("customer_uuid");
            JSONObject creator = invoice.optJSONObject("created_by");
            String createdBy = creator == null ? null : creator.optString("uuid");
            if (Intrinsics.areEqual(createdBy, user) && uuid.length() > 0)
                customersWithExportedInvoices.add(uuid);
        }
        ArrayList<Pair<String, String>> queue = new ArrayList<Pair<String, String>>();
        HashMap<String, String> owners = new HashMap<String, String>();
        // Without includePreviouslyFailed, rows that already hold upload errors are skipped. '[]'
        // means no errors.
        String sql = includePreviouslyFailed
                ? "SELECT uuid, company_uuid, created_by_uuid FROM customers WHERE uploaded = 0 ORDER BY rowid"
                : "SELECT uuid, company_uuid, created_by_uuid FROM customers WHERE uploaded = 0 AND upload_errors = '[]' ORDER BY rowid";
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                queue.add(new Pair<String, String>(cursor.getString(0), cursor.getString(1)));
                owners.put(cursor.getString(0), cursor.getString(2));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                androidx.emoji2.text.k_2.f(cursor, e);
            }
        }
        // All rows are read before any request is made, so no cursor stays open across network
        // calls and updates.
        cursor.close();
        for (Pair<String, String> pair : queue) {
            String uuid = pair.first;
            String company = pair.second;
            String owner = owners.get(uuid);
            if (owner == null)
                owner = "";
            // Upload only customers with no owner, owned by this user, or on one of this user's
            // pending invoices.
            if (!(owner.length() == 0 || owner.equals(user) || customersWithExportedInvoices.contains(uuid)))
                continue;
            // A customer whose company has no terminal is skipped and stays unuploaded.
            String terminal = database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", company);
            if (terminal == null)
                continue;
            // This is read before sent is set, so attempted tells whether an earlier send had
            // already started and its outcome was never recorded.
            boolean attempted = database.queryLong("SELECT sent FROM customers WHERE uuid = ? AND uploaded = 0", uuid) == 1L;
            // Zero rows updated means the customer was uploaded or removed since the queue was
            // read.
            if (database.update("UPDATE customers SET sent = 1 WHERE uuid = ? AND uploaded = 0", uuid) == 0)
                continue;
            // Snapshot of the data actually sent. It is compared later to detect edits made while
            // the request was in flight.
            String customerJson = database.queryString("SELECT data FROM customers WHERE uuid = ? AND uploaded = 0", uuid);
            if (customerJson == null)
                continue;
            JSONObject customer = new JSONObject(customerJson);
            String localImage = customer.optString("image");
            JSONObject body = contactToJson(customer);
            // Only photos still waiting for upload are sent inline
            JSONObject image;
            File file;
            if (new File(localImage).getName().startsWith("pending-") && (file = store.photoFile(localImage)).exists())
                image = new JSONObject()
                        .put("image_data", Base64.encodeToString(androidx.emoji2.text.k_2.G(file), Base64.NO_WRAP))
                        .put("image_name", file.getName());
            else
                image = null;
            if (image != null)
                body.put("image_data", image.getString("image_data")).put("image_name", image.getString("image_name"));
            ApiResult response = ApiClient.request(session, "POST", "/api/terminals/" + terminal + "/customers/store/", body, 24);
            // This customer keeps sent = 1, so the next run treats it as already attempted.
            if (ApiResponses.isRetryable(response.status) || response.status == 401 || !session.isEmailVerified())
                return false;
            JSONObject data = response.body.optJSONObject("data");
            JSONObject used = data == null ? null : data.optJSONObject("customer");
            if (!response.body.optBoolean("success") || used == null) {
                // Errors are stored only if the data still matches what was sent. Edits made
                // during the request are not tagged with errors from the older version.
                database.execute("UPDATE customers SET upload_errors = ?, sent = 0 WHERE uuid = ? AND uploaded = 0 AND data = ?",
                        response.body.optJSONArray("errors") == null ? new JSONArray().toString() : response.body.optJSONArray("errors").toString(), uuid, customerJson);
                task.onProgress();
                continue;
            }
            String serverImage = used.optString("image");
            String currentCustomerJson = database.queryString("SELECT data FROM customers WHERE uuid = ?", uuid);
            // The customer was deleted locally while the server was creating it, so a delete is
            // queued unless one is already pending.
            if (currentCustomerJson == null) {
                store.keepPhoto(localImage, serverImage);
                List<OutboxEntry> pending = store.findOutboxByEntity("customer", uuid);
                boolean deleted = false;
                for (OutboxEntry entry : pending)
                    deleted = deleted || entry.action.equals("delete");
                if (!deleted)
                    store.queueCustomerChange(company, uuid, "delete", "", new JSONObject());
                task.onProgress();
                continue;
            }
            JSONObject sent = contactToJson(customer);
            JSONObject existing = contactToJson(used);
            boolean hasChanges = false;
            // After an earlier unrecorded attempt, the server may return an older copy. Any field
            // that differs from what was sent is pushed again as an update.
            if (attempted && currentCustomerJson.equals(customerJson)) {
                hasChanges = r0.f_2.T(localImage, "pending-");
                Iterator<String> keys = sent.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    hasChanges = hasChanges || !Intrinsics.areEqual(sent.opt(key), existing.opt(key));
                }
            }
            if (hasChanges) {
                // The uuid identifies the row and is not part of the update payload.
                sent.remove("uuid");
                String pendingImage = "";
                if (r0.f_2.T(localImage, "pending-"))
                    pendingImage = r0.f_2.f0(localImage, '/', localImage);
                else if (localImage.length() == 0)
                    sent.put("image", "");
                // The row is marked uploaded first, and the remaining differences go through the
                // outbox as an update.
                database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]' WHERE uuid = ?", uuid);
                store.queueCustomerChange(company, uuid, "update", pendingImage, sent);
                task.onProgress();
            } else if (currentCustomerJson.equals(customerJson)) {
                store.keepPhoto(localImage, serverImage);
                database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]', data = ? WHERE uuid = ?",
                        used.toString(), uuid);
                task.onProgress();
            } else {
                JSONObject local = new JSONObject(currentCustomerJson);
                sent = contactToJson(local);
                sent.remove("uuid");
                String existingImage = local.optString("image");
                String pendingImage = "";
                if (Intrinsics.areEqual(existingImage, localImage)) {
                    store.keepPhoto(localImage, serverImage);
                    local.put("image", serverImage);
                } else if (existingImage.length() == 0)
                    sent.put("image", "");
                else
                    pendingImage = r0.f_2.f0(existingImage, '/', existingImage);
                database.execute("UPDATE customers SET uploaded = 1, upload_errors = '[]', data = ? WHERE uuid = ?",
                        local.toString(), uuid);
                store.queueCustomerChange(company, uuid, "update", pendingImage, sent);
                task.onProgress();
            }
        }
        return true;
    }

    /**
     * Keeps only roles found in the permission map whose value is an array. From each array it
     * keeps the allowed strings, once each and in the order given. Roles with nothing accepted are
     * left out. A payload that is not an object gives an empty result.
     */
    public JSONObject filterAllowedValues(Object payload) throws JSONException {
        JSONObject source = payload instanceof JSONObject ? (JSONObject) payload : null;
        JSONObject filtered = new JSONObject();
        if (source == null) return filtered;
        LinkedHashMap permissions = loadPermissionMap();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String role = keys.next();
            List allowedPermissions = (List) permissions.get(role);
            if (allowedPermissions == null) continue;
            Object raw = source.opt(role);
            JSONArray requested = raw instanceof JSONArray ? (JSONArray) raw : null;
            if (requested == null) continue;
            ArrayList<Object> accepted = new ArrayList<Object>();
            for (int i = 0; i < requested.length(); i++) {
                Object item = requested.opt(i);
                if (item instanceof String
                        && allowedPermissions.contains(item)
                        && !accepted.contains(item))
                    accepted.add(item);
            }
            if (!accepted.isEmpty()) filtered.put(role, new JSONArray(accepted));
        }
        return filtered;
    }
}
