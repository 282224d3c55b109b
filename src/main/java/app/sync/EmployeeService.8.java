package app.sync;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service entry points for customers, purchase payments, purchase returns and employees. Every
 * write path validates its whole input before anything is stored or queued.
 */
public final class EmployeeService {
    public final int api;
    public final ApiClient session;
    public final LocalDatabaseHelper database;
    public final OutboxStore store;

    /**
     * Creates a customer only on a device that has a terminal row for the tenant. Without one it
     * fails before any row is written.
     */
    public JSONObject createCustomer(String tenantId, JSONObject raw) throws JSONException {
        if (this.database.queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", tenantId) == null) {
            return ApiResponses.failure(ApiResponses.noTerminalError());
        }
        String timestamp = DateFormats.now();
        // The toString round-trip copies raw, so the caller's object is left as it was. A fresh
        // random uuid replaces any uuid sent in, the image is cleared, and created_at equals
        // updated_at.
        JSONObject prepared = new JSONObject(raw.toString()).put("uuid", UUID.randomUUID().toString()).put("image", "").put("created_at", timestamp).put("updated_at", timestamp);
        try {
            LocalDatabaseHelper localDatabaseHelper = this.database;
            String string = prepared.getString("uuid");
            String preparedText = prepared.toString();
            JSONObject jSONObject = this.session.user;
            // With no signed-in user the row is stored with an empty created_by_uuid rather than
            // null.
            String str = "";
            if (jSONObject != null) {
                String optString = jSONObject.optString("uuid");
                if (optString != null) {
                    str = optString;
                }
            }
            // New rows start with uploaded = 0.
            localDatabaseHelper.execute("INSERT INTO customers (uuid, company_uuid, data, uploaded, created_by_uuid) VALUES (?, ?, ?, 0, ?)", string, tenantId, preparedText, str);
        } catch (Exception e) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("The customer could not be saved on this device.", "تعذر حفظ العميل على هذا الجهاز."));
        }
        JSONObject payload = new JSONObject().put("customer", prepared);
        return ApiResponses.success(payload);
    }

    public JSONObject runLocked(String tenantId, JSONObject payload) {
        // The result of session.runLocked is cast, so the task must produce a JSONObject.
        return (JSONObject) this.session.runLocked(new SyncTask(this, tenantId, payload, 0));
    }

    /**
     * Validation order matters: identifier, purchase, duplicates, input fields, purchase status,
     * then balance. Nothing is queued until every check passes.
     */
    public JSONObject addPayment(String tenantId, String purchaseUuid, JSONObject raw) throws JSONException {
        String optString;
        JSONObject currentPurchase = raw;
        if (currentPurchase == null) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        // The payment uuid comes from the caller and is checked against the tenant before it is
        // used as a key.
        JSONObject uuidError = validateUuid(currentPurchase.opt("uuid"), tenantId);
        if (uuidError != null) {
            return ApiResponses.failure(uuidError);
        }
        String paymentUuid = currentPurchase.getString("uuid");
        JSONObject currentPurchase2 = this.store.findRecord("purchases", tenantId, purchaseUuid);
        if (currentPurchase2 == null) {
            return ApiResponses.failure(MoneyUtils.purchaseNotFound());
        }
        JSONArray paymentHistory = currentPurchase2.optJSONArray("payments");
        if (paymentHistory == null) {
            paymentHistory = new JSONArray();
        }
        // A uuid already present in the purchase's payment history is refused.
        int historyLength = paymentHistory.length();
        for (int index = 0; index < historyLength; index++) {
            String id = paymentHistory.getJSONObject(index).optString("uuid");
            if (Objects.equals(id, paymentUuid)) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        }
        OutboxStore outboxStore = this.store;
        // A uuid still waiting in the outbox is refused too, so the same payment can never be
        // queued twice.
        if (!outboxStore.findOutboxByEntity("purchase_payment", paymentUuid).isEmpty()) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        // A missing kind defaults to "payment". Only values allowed by MoneyUtils.paymentKinds
        // pass.
        String normalizeOption = ValidationUtils.normalizeOption(currentPurchase.opt("kind"), "payment", MoneyUtils.paymentKinds);
        if (normalizeOption == null) {
            return ApiResponses.failure(ValidationUtils.notAllowedError(ApiResponses.bilingualMessage("Payment kind", "نوع الدفعة")));
        }
        // A method has no default: the empty fallback is treated as missing and rejected.
        String normalizeOption2 = ValidationUtils.normalizeOption(currentPurchase.opt("method"), "", MoneyUtils.paymentMethods);
        if (normalizeOption2 == null || normalizeOption2.length() == 0) {
            return ApiResponses.failure(ValidationUtils.notAllowedError(ApiResponses.bilingualMessage("Payment method", "طريقة الدفع")));
        }
        // The amount must lie between one cent and MoneyUtils.maxTotal. The signum test rejects
        // zero or negative values even if parsing reports them valid.
        ParsedMoney parseAmount = MoneyUtils.parseAmountInRange(currentPurchase.opt("amount"), BigInteger.ONE, MoneyUtils.maxTotal);
        BigInteger bigInteger = parseAmount.amount;
        if (!parseAmount.valid || bigInteger == null || bigInteger.signum() <= 0) {
            return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage("Amount", "المبلغ")));
        }
        ValueResult dateValidation = ValidationUtils.trimmedText(currentPurchase.opt("date"));
        // A missing or blank date falls back to the company's today. A non-text date still fails
        // the check below.
        String date = (!dateValidation.valid || ((String) dateValidation.value).length() <= 0) ? todayForCompany(tenantId) : (String) dateValidation.value;
        if (!dateValidation.valid || !MoneyUtils.isValidDate(date)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Payment date must be a valid date.", "يجب أن يكون حقل تاريخ الدفع تاريخًا صالحًا."));
        }
        ValueResult noteValidation = ValidationUtils.trimmedText(currentPurchase.opt("note"));
        if (!noteValidation.valid) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        }
        // The length limit is applied after trimming. Payment notes allow 255 characters, while
        // return notes allow 1000.
        if (((String) noteValidation.value).length() > 255) {
            return ApiResponses.failure(ValidationUtils.maxLengthError(255, ApiResponses.bilingualMessage("Note", "الملاحظة")));
        }
        // Status is checked only after the input itself is valid, so field errors are reported
        // first.
        if (!Objects.equals(currentPurchase2.optString("status"), "confirmed")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Confirm the purchase before paying it.", "أكّد المشتريات قبل دفعها."));
        }
        // A positive balance is owed to the supplier and a negative one is owed by the supplier.
        // For example, a balance of 5000 cents lets a payment go up to 5000 cents, and a balance
        // of -2000 cents lets a refund go up to 2000 cents.
        BigInteger cents = MoneyUtils.parseCents(currentPurchase2.optString("balance"));
        if (normalizeOption.equals("payment") && bigInteger.compareTo(cents) > 0) {
            if (cents.signum() <= 0) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("Nothing is owed on this purchase.", "لا يوجد مبلغ مستحق على هذه المشتريات."));
            }
            String balance = MoneyUtils.formatCents(cents);
            return ApiResponses.failure(ApiResponses.bilingualMessage(Messages.QueryBuilder.concat3("The amount is more than the balance of ", balance, "."), "المبلغ أكبر من الرصيد المتبقي " + balance + "."));
        }
        // Kinds other than payment and refund are not bounded by the balance.
        if (normalizeOption.equals("refund") && bigInteger.compareTo(cents.negate()) > 0) {
            if (cents.signum() >= 0) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("The supplier owes you nothing on this purchase.", "لا يدين لك المورد بشيء على هذه المشتريات."));
            }
            String balance2 = MoneyUtils.formatCents(cents.negate());
            return ApiResponses.failure(ApiResponses.bilingualMessage(Messages.QueryBuilder.concat3("The amount is more than the ", balance2, " the supplier owes you."), "المبلغ أكبر من " + balance2 + " الذي يدين لك به المورد."));
        }
        JSONObject currentUser = this.session.user;
        // The amount is re-formatted from cents, so the queued value uses the canonical format
        // whatever form the input took.
        return this.store.runRequest(new PurchaseTask(this, tenantId, paymentUuid, purchaseUuid, new JSONObject().put("kind", normalizeOption).put("method", normalizeOption2).put("amount", MoneyUtils.formatCents(bigInteger)).put("date", date).put("note", (String) noteValidation.value), (currentUser == null || (optString = currentUser.optString("uuid")) == null) ? "" : optString, 1));
    }

    public JSONObject addPurchaseReturn(String tenantId, String purchaseUuid, JSONObject raw) throws JSONException {
        String optString;
        JSONObject returnRaw2 = raw;
        if (returnRaw2 == null) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        JSONObject uuidError = validateUuid(returnRaw2.opt("uuid"), tenantId);
        if (uuidError != null) {
            return ApiResponses.failure(uuidError);
        }
        String returnUuid2 = returnRaw2.getString("uuid");
        JSONObject currentPurchase = this.store.findRecord("purchases", tenantId, purchaseUuid);
        if (currentPurchase == null) {
            return ApiResponses.failure(MoneyUtils.purchaseNotFound());
        }
        JSONArray returnHistory = currentPurchase.optJSONArray("returns");
        if (returnHistory == null) {
            returnHistory = new JSONArray();
        }
        int returnLength = returnHistory.length();
        for (int index = 0; index < returnLength; index++) {
            if (Objects.equals(returnHistory.getJSONObject(index).optString("uuid"), returnUuid2)) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        }
        OutboxStore outboxStore = this.store;
        if (!outboxStore.findOutboxByEntity("purchase_return", returnUuid2).isEmpty()) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }
        ValueResult dateValidation = ValidationUtils.trimmedText(returnRaw2.opt("date"));
        String date = (!dateValidation.valid || ((String) dateValidation.value).length() <= 0) ? todayForCompany(tenantId) : (String) dateValidation.value;
        if (!dateValidation.valid || !MoneyUtils.isValidDate(date)) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Return date must be a valid date.", "يجب أن يكون حقل تاريخ الإرجاع تاريخًا صالحًا."));
        }
        ValueResult noteValidation = ValidationUtils.trimmedText(returnRaw2.opt("note"));
        if (!noteValidation.valid) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Note must be text.", "يجب أن تكون القيمة نصًا: note."));
        }
        if (((String) noteValidation.value).length() > 1000) {
            return ApiResponses.failure(ValidationUtils.maxLengthError(1000, ApiResponses.bilingualMessage("Note", "الملاحظة")));
        }
        // Items must be a JSON array, and each entry must be an object.
        Object opt2 = returnRaw2.opt("items");
        JSONArray returnItemsArray = opt2 instanceof JSONArray ? (JSONArray) opt2 : null;
        if (returnItemsArray == null) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid returned items.", "الأصناف المرتجعة غير صالحة."));
        }
        JSONArray purchaseItems = currentPurchase.optJSONArray("items");
        if (purchaseItems == null) {
            purchaseItems = new JSONArray();
        }
        JSONArray returnItems = new JSONArray();
        ArrayList returnedUuids = new ArrayList();
        int requestedLength = returnItemsArray.length();
        for (int requestIndex = 0; requestIndex < requestedLength; requestIndex++) {
            Object requestedRaw = returnItemsArray.opt(requestIndex);
            JSONObject returnItemRaw = requestedRaw instanceof JSONObject ? (JSONObject) requestedRaw : null;
            if (returnItemRaw == null) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("Invalid returned items.", "الأصناف المرتجعة غير صالحة."));
            }
            int purchaseLength = purchaseItems.length();
            JSONObject purchaseItem = null;
            // the last purchase line with a matching uuid is taken
            for (int itemIndex = 0; itemIndex < purchaseLength; itemIndex++) {
                String id = purchaseItems.getJSONObject(itemIndex).optString("uuid");
                // A missing purchase_item_uuid compares as null. optString never returns null, so
                // such an entry never matches a line.
                Object opt3 = returnItemRaw.opt("purchase_item_uuid");
                if (Objects.equals(id, opt3 != null ? opt3.toString() : null)) {
                    purchaseItem = purchaseItems.getJSONObject(itemIndex);
                }
            }
            if (purchaseItem == null) {
                return ApiResponses.failure(ApiResponses.bilingualMessage("This item is not on the purchase.", "هذا الصنف ليس في المشتريات."));
            }
            String itemName = purchaseItem.optString("name");
            // Naming the same purchase line twice is refused, even when one of the entries has
            // quantity 0.
            if (returnedUuids.contains(purchaseItem.optString("uuid"))) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(Messages.QueryBuilder.concat(itemName, " is listed twice."), "الصنف " + itemName + " مذكور مرتين."));
            }
            String purchaseItemUuid = purchaseItem.optString("uuid");
            returnedUuids.add(purchaseItemUuid);
            // Quantity must be a whole number of at least 0. Zero is accepted but the line is left
            // out of the return.
            ParsedLong parsedQuantity = MoneyUtils.parseLongMin(0L, returnItemRaw.opt("quantity"));
            Long l = parsedQuantity.value;
            if (!parsedQuantity.valid || l == null) {
                return ApiResponses.failure(ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(Messages.QueryBuilder.join("Returned quantity of ", itemName), "الكمية المرتجعة من " + itemName)));
            }
            if (l.longValue() > 0) {
                returnItems.put(new JSONObject().put("purchase_item_uuid", purchaseItem.optString("uuid")).put("quantity", parsedQuantity.value.longValue()));
            }
        }
        // At least one line must carry a positive quantity.
        if (returnItems.length() == 0) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Enter the quantity to return for at least one item.", "أدخل الكمية المرتجعة لصنف واحد على الأقل."));
        }
        if (!Objects.equals(currentPurchase.optString("status"), "confirmed")) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("Only a confirmed purchase can be returned.", "يمكن إرجاع المشتريات المؤكدة فقط."));
        }
        String purchasedAt = currentPurchase.optString("date");
        // This is a plain string comparison. It orders dates correctly only when both use the same
        // fixed-width year-month-day form.
        if (date.compareTo(purchasedAt) < 0) {
            return ApiResponses.failure(ApiResponses.bilingualMessage("The return date cannot be before the purchase date.", "لا يمكن أن يكون تاريخ الإرجاع قبل تاريخ المشتريات."));
        }
        // buildReturnLines signals failure with null items. Its own message is used when it gives
        // one, otherwise a generic one.
        ResultHolder lineResult = buildReturnLines(currentPurchase, returnItems);
        List<LineItem> returnedLines = lineResult.items;
        if (returnedLines == null) {
            JSONObject jSONObject = lineResult.json;
            if (jSONObject == null) {
                jSONObject = ApiResponses.bilingualMessage("Invalid returned items.", "الأصناف المرتجعة غير صالحة.");
            }
            return ApiResponses.failure(jSONObject);
        }
        ArrayList stockChanges = new ArrayList();
        for (LineItem returnLine : returnedLines) {
            LineItem line = returnLine;
            // Lines with no item_uuid produce no stock change.
            if (!line.item.isNull("item_uuid")) {
                // returned stock leaves with a negative quantity
                stockChanges.add(new W.a_2(line.item.optString("item_uuid"), Integer.valueOf(-((int) line.quantity))));
            }
        }
        // returned_at records when the return was entered. This is separate from the date the user
        // chose.
        JSONObject returnPayload = new JSONObject().put("date", date).put("note", (String) noteValidation.value).put("items", returnItems).put("returned_at", DateFormats.now()).put("stock", toStockJson(stockChanges));
        JSONObject jSONObject2 = this.session.user;
        if (jSONObject2 == null || (optString = jSONObject2.optString("uuid")) == null) {
            optString = "";
        }
        return this.store.runRequest(new SaveTask(this, tenantId, returnUuid2, purchaseUuid, returnPayload, optString, stockChanges));
    }

    /**
     * Returns the signed-in user only when the uuid matches. Otherwise it returns JSONObject.NULL,
     * not null, so the result can go straight into JSON.
     */
    public Object findSessionByUuid(String userUuid) {
        JSONObject jSONObject = this.session.user;
        if (jSONObject != null) {
            if (Objects.equals(jSONObject.optString("uuid"), userUuid)) {
                return jSONObject;
            }
        }
        return JSONObject.NULL;
    }

    /**
     * Queues an update for another employee's record. The record must exist, and it must not be
     * the caller's own.
     */
    public JSONObject updateEmployee(String tenantId, String targetUuid) throws IOException, JSONException {
        OutboxStore outboxStore = this.store;
        JSONObject target = outboxStore.findRecord("employees", tenantId, targetUuid);
        if (target == null) {
            // reading the field initialises Amounts
            BigInteger base = Amounts.base;
            return ApiResponses.failure(ApiResponses.bilingualMessage("Employee not found.", "الموظف غير موجود."));
        }
        JSONObject currentEmployee = getCurrentEmployee(tenantId);
        // Editing one's own employee record is always refused here.
        if (isCurrentUser(currentEmployee, target)) {
            BigInteger base = Amounts.base;
            return ApiResponses.failure(ApiResponses.bilingualMessage("You cannot change your own employee record.", "لا يمكنك تعديل سجل الموظف الخاص بك."));
        }
        return outboxStore.runRequest(new SyncTask(this, tenantId, targetUuid, 1));
    }
}
