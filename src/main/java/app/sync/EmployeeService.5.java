package app.sync;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates purchase creates and edits for one company and hands each accepted change to the
 * outbox store as a PurchaseTask. Every rejection returns through ApiResponses.failure instead of
 * throwing.
 */
public final class EmployeeService {

    public final ApiClient session;
    public final LocalDatabaseHelper database;
    public final OutboxStore store;

    public final int mode;

    /**
     * Validates a purchase create or edit request and queues the resulting change.
     */
    public JSONObject updatePurchase(
            String companyId,
            String purchaseUuid,
            JSONObject payload
    ) throws JSONException {
        if (payload == null) {
            return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
        }

        // The payload uuid goes through permissionError before it is read, because getString
        // throws JSONException when the key is absent.
        JSONObject uuidPermissionError = permissionError(payload.opt("uuid"), companyId);
        if (uuidPermissionError != null) {
            return ApiResponses.failure(uuidPermissionError);
        }
        String uuid = payload.getString("uuid");

        // purchaseUuid must not be null. It only tells create from edit and is passed on to the
        // task. The record itself is always looked up by the uuid in the payload.
        boolean creating = purchaseUuid.equals("create");

        JSONObject purchase = null;
        if (creating) {
            String existingRecord = database.queryString(
                    "SELECT uuid FROM purchases WHERE uuid = ?", uuid
            );
            // A create is refused if the uuid is already stored or is still pending in the outbox,
            // so a queued create that has not synced yet also counts as taken.
            if (existingRecord != null || !store.findOutboxByEntity("purchase", uuid).isEmpty()) {
                return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
            }
        } else {
            purchase = store.findRecord("purchases", companyId, uuid);
            if (purchase == null) {
                return ApiResponses.failure(MoneyUtils.purchaseNotFound());
            }
            // optString gives "" for a missing status, and "" is not "draft". A purchase with no
            // status therefore counts as confirmed and cannot be edited.
            boolean confirmed = !purchase.optString("status").equals("draft")
                    || findConfirmation(uuid) != null;
            if (confirmed) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "A confirmed purchase cannot be changed.",
                        "لا يمكن تعديل المشتريات بعد تأكيدها."
                ));
            }
        }

        JSONObject body = new JSONObject();

        // On create the supplier is required even when the key is absent. On edit it is checked
        // only when the payload sends it.
        if (creating || payload.has("supplier_uuid")) {
            JSONObject supplier = store.findRecord(
                    "suppliers",
                    companyId,
                    ValidationUtils.trimmedText(payload.opt("supplier_uuid")).value
            );
            if (supplier == null) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Choose the supplier.",
                        "اختر المورد."
                ));
            }
            // An inactive supplier is only accepted when the purchase already uses it.
            boolean keepsPreviousSupplier = purchase != null
                    && supplier.getString("uuid").equals(
                    purchase.optJSONObject("supplier") == null
                            ? null : purchase.optJSONObject("supplier").optString("uuid")
            );
            // A supplier without an "active" flag counts as active, because the default here is
            // true.
            if (!supplier.optBoolean("active", true) && !keepsPreviousSupplier) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "This supplier is inactive.",
                        "هذا المورد غير نشط."
                ));
            }
            body.put("supplier_uuid", supplier.getString("uuid"));
        }

        // On create, an empty date falls back to the company's current day. A date that is not
        // text still fails at the next check, because dateField.valid is tested again there.
        if (creating) {
            JsonResult dateField = ValidationUtils.trimmedText(payload.opt("date"));
            String purchaseDate = dateField.value;
            if (!dateField.valid || purchaseDate.length() <= 0) {
                purchaseDate = todayForCompany(companyId);
            }
            if (!dateField.valid || !MoneyUtils.isValidDate(purchaseDate)) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Purchase date must be a valid date.",
                        "يجب أن يكون حقل تاريخ المشتريات تاريخًا صالحًا."
                ));
            }
            body.put("date", purchaseDate);
        } else if (payload.has("date")) {
            JsonResult dateField = ValidationUtils.trimmedText(payload.opt("date"));
            String purchaseDate = dateField.value;
            if (!dateField.valid || !MoneyUtils.isValidDate(purchaseDate)) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Purchase date must be a valid date.",
                        "يجب أن يكون حقل تاريخ المشتريات تاريخًا صالحًا."
                ));
            }
            body.put("date", purchaseDate);
        }

        if (creating || payload.has("supplier_invoice_number")) {
            JsonResult invoiceField = ValidationUtils.trimmedText(
                    payload.opt("supplier_invoice_number")
            );
            String supplierInvoiceNumber = invoiceField.value;
            if (!invoiceField.valid) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Supplier invoice number must be text.",
                        "يجب أن تكون القيمة نصًا: supplier_invoice_number."
                ));
            }
            // The 50-character limit applies to the trimmed text.
            if (supplierInvoiceNumber.length() > 50) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(
                        50,
                        ApiResponses.bilingualMessage(
                                "Supplier invoice number",
                                "رقم فاتورة المورد"
                        )
                ));
            }
            body.put("supplier_invoice_number", supplierInvoiceNumber);
        }

        if (creating || payload.has("note")) {
            JsonResult noteField = ValidationUtils.trimmedText(payload.opt("note"));
            if (!noteField.valid) {
                return ApiResponses.failure(ApiResponses.bilingualMessage(
                        "Note must be text.",
                        "يجب أن تكون القيمة نصًا: note."
                ));
            }
            String note = noteField.value;
            if (note.length() > 1000) {
                return ApiResponses.failure(ValidationUtils.maxLengthError(
                        1000, ApiResponses.bilingualMessage("Note", "الملاحظة")
                ));
            }
            body.put("note", note);
        }

        // On edit, a discount field the payload leaves out keeps its stored value, so a new type
        // can be checked against the old value and the reverse.
        if (creating || payload.has("discount_type") || payload.has("discount_value")) {
            Object discountType = purchase != null ? purchase.optString("discount_type") : null;
            Object discountValue = purchase != null ? purchase.optString("discount_value") : null;
            if (creating || payload.has("discount_type")) {
                discountType = payload.opt("discount_type");
            }
            if (creating || payload.has("discount_value")) {
                discountValue = payload.opt("discount_value");
            }
            Outcomes.Pair result;
            // With no type (null, JSON null or ""), the discount becomes a zero percentage and any
            // sent value is ignored. On create this is also what happens when discount_type is
            // omitted.
            if (discountType == null
                    || discountType.equals(JSONObject.NULL)
                    || discountType.equals("")) {
                result = new Outcomes.Pair(null, new Outcomes.Pair("percentage", BigInteger.ZERO));
            } else if (!discountType.equals("fixed") && !discountType.equals("percentage")) {
                JSONObject message = ApiResponses.bilingualMessage(
                        "Invalid discount.",
                        "الخصم غير صالح."
                );
                result = new Outcomes.Pair(message, null);
            } else {
                AmountResult valueField = MoneyUtils.parseAmountInRange(
                        discountValue, BigInteger.ZERO, MoneyUtils.maxTotal
                );
                if (!valueField.valid) {
                    result = new Outcomes.Pair(
                            ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                    "Discount value",
                                    "قيمة الخصم"
                            )),
                            null
                    );
                } else {
                    // An accepted value with no amount counts as zero.
                    BigInteger discountValueCents =
                            valueField.amount != null ? valueField.amount : BigInteger.ZERO;
                    // A fixed discount is bounded only by maxTotal. A percentage must also stay
                    // within maxPercentBase.
                    if (discountType.equals("percentage")
                            && discountValueCents.compareTo(MoneyUtils.maxPercentBase) > 0) {
                        JSONObject message = ApiResponses.bilingualMessage(
                                "Invalid discount.",
                                "الخصم غير صالح."
                        );
                        result = new Outcomes.Pair(message, null);
                    } else {
                        result = new Outcomes.Pair(
                                null,
                                new Outcomes.Pair((String) discountType, discountValueCents)
                        );
                    }
                }
            }

            // result.first holds the error message and result.second holds the (type, cents) pair.
            // Exactly one of them is non-null.
            JSONObject discountError = (JSONObject) result.first;
            Outcomes.Pair discount = (Outcomes.Pair) result.second;
            if (discount == null) {
                return ApiResponses.failure(discountError);
            }
            body.put("discount_type", discount.first);
            body.put(
                    "discount_value",
                    MoneyUtils.formatCents((BigInteger) discount.second)
            );
        }

        // This is the discount in effect after the merge: the body value first, then the stored
        // one, then percentage and "0.00". The item checks below test it against the lines.
        String discountType = body.has("discount_type")
                ? body.getString("discount_type")
                : purchase != null ? purchase.optString("discount_type")
                : "percentage";
        String discountValueText = body.has("discount_value")
                ? body.getString("discount_value")
                : purchase != null ? purchase.optString("discount_value")
                : "0.00";
        BigInteger discountValue = MoneyUtils.parseCents(discountValueText);

        // Items are checked in order, and the first failing line stops the loop with its own
        // message. An empty array is rejected.
        if (creating || payload.has("items")) {
            ResultHolder itemsResult = null;
            Object itemsValue = payload.opt("items");
            if (!(itemsValue instanceof JSONArray)) {
                itemsResult = new ResultHolder(
                        null,
                        ApiResponses.bilingualMessage(
                                "Invalid purchase items.",
                                "أصناف المشتريات غير صالحة."
                        )
                );
            } else if (((JSONArray) itemsValue).length() == 0) {
                itemsResult = new ResultHolder(
                        null,
                        ApiResponses.bilingualMessage(
                                "Add at least one item to the purchase.",
                                "أضف صنفًا واحدًا على الأقل إلى المشتريات."
                        )
                );
            } else {
                List<TaxLine> lines = new ArrayList<TaxLine>();
                JSONArray payloadItemsForValidation = (JSONArray) itemsValue;
                Set<String> uuids = new HashSet<String>();
                for (int index = 0; index < payloadItemsForValidation.length(); index++) {
                    Object itemValue = payloadItemsForValidation.opt(index);
                    JSONObject input = itemValue instanceof JSONObject
                            ? (JSONObject) itemValue : null;
                    if (input == null) {
                        itemsResult = new ResultHolder(
                                null,
                                ApiResponses.bilingualMessage(
                                        "Invalid purchase items.",
                                        "أصناف المشتريات غير صالحة."
                                )
                        );
                        break;
                    }

                    JSONObject item = store.findRecord(
                            "items",
                            companyId,
                            ValidationUtils.trimmedText(input.opt("item_uuid")).value
                    );
                    if (item == null) {
                        itemsResult = new ResultHolder(
                                null,
                                ApiResponses.bilingualMessage(
                                        "Item not found.",
                                        "الصنف غير موجود."
                                )
                        );
                        break;
                    }
                    String itemName = item.optString("name");
                    // The quantity must be a whole number of at least 1.
                    ParsedLong quantity = MoneyUtils.parseLongMin(1L, input.opt("quantity"));
                    if (!quantity.valid || quantity.value == null) {
                        itemsResult = new ResultHolder(
                                null,
                                ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                        Messages.UrlBuilder.join("Quantity of ", itemName),
                                        "كمية " + itemName
                                ))
                        );
                        break;
                    }

                    // The cost defaults to the item's stored cost. A cost sent in the request
                    // overrides it and must lie between zero and maxTotal.
                    BigInteger cost = MoneyUtils.parseCents(item.optString("cost"));
                    if (input.has("cost")) {
                        AmountResult costField = MoneyUtils.parseAmountInRange(
                                input.opt("cost"),
                                BigInteger.ZERO,
                                MoneyUtils.maxTotal
                        );
                        if (!costField.valid || costField.amount == null) {
                            itemsResult = new ResultHolder(
                                    null,
                                    ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                            Messages.UrlBuilder.join("Cost of ", itemName),
                                            "تكلفة " + itemName
                                    ))
                            );
                            break;
                        }
                        cost = costField.amount;
                    }

                    // The tax percentage defaults the same way. A sent value is bounded by
                    // maxQuantity, not maxTotal.
                    BigInteger taxPercentage = MoneyUtils.parseCents(item.optString("tax_percentage"));
                    if (input.has("tax_percentage")) {
                        AmountResult taxField = MoneyUtils.parseAmountInRange(
                                input.opt("tax_percentage"),
                                BigInteger.ZERO,
                                MoneyUtils.maxQuantity
                        );
                        if (!taxField.valid || taxField.amount == null) {
                            itemsResult = new ResultHolder(
                                    null,
                                    ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                            Messages.UrlBuilder.join("Tax percentage of ", itemName),
                                            "نسبة ضريبة " + itemName
                                    ))
                            );
                            break;
                        }
                        taxPercentage = taxField.amount;
                    }

                    // This is the line total before discount and tax, in cents. For example, a
                    // cost of 1250 (12.50) times quantity 3 gives 3750. It must not exceed
                    // maxTotal.
                    BigInteger total = cost.multiply(BigInteger.valueOf(quantity.value));
                    if (total.compareTo(MoneyUtils.maxTotal) > 0) {
                        itemsResult = new ResultHolder(
                                null,
                                ValidationUtils.invalidNumberError(ApiResponses.bilingualMessage(
                                        Messages.UrlBuilder.join("Total of ", itemName),
                                        "إجمالي " + itemName
                                ))
                        );
                        break;
                    }

                    // Each line needs its own non-blank uuid, unique within the request.
                    String rowUuid = ValidationUtils.trimmedText(input.opt("uuid")).value;
                    if (!ValidationUtils.isNonBlank(rowUuid) || !uuids.add(rowUuid)) {
                        itemsResult = new ResultHolder(null, ValidationUtils.invalidIdentifierError());
                        break;
                    }
                    lines.add(new TaxLine(
                            rowUuid,
                            item.getString("uuid"),
                            itemName,
                            quantity.value,
                            cost,
                            taxPercentage,
                            total,
                            null
                    ));
                }
                if (itemsResult == null) {
                    itemsResult = new ResultHolder(lines, null);
                }
            }
            if (itemsResult.items == null) {
                return ApiResponses.failure(itemsResult.json);
            }

            List<TaxLine> lines = itemsResult.items;

            // Only the allocation error is used, to reject a discount the lines cannot take. The
            // body still carries the undiscounted cost of each line.
            JSONObject allocationError = (JSONObject) MoneyUtils.allocateDiscount(
                    lines, discountType, discountValue
            ).error;
            if (allocationError != null) {
                return ApiResponses.failure(allocationError);
            }

            JSONArray itemsPayload = new JSONArray();
            for (TaxLine line : lines) {
                // Only the identifiers, quantity, cost and tax percentage are sent. Name and total
                // are not part of the queued body.
                itemsPayload.put(new JSONObject()
                        .put("uuid", line.uuid)
                        .put("item_uuid", line.itemUuid != null ? line.itemUuid : JSONObject.NULL)
                        .put("quantity", line.quantity)
                        .put("cost", MoneyUtils.formatCents(line.cost))
                        .put("tax_percentage", MoneyUtils.formatCents(line.taxPercentage)));
            }
            body.put("items", itemsPayload);
        } else if (body.has("discount_type")) {
            // The discount changed without new items: check it against the stored lines.
            List<TaxLine> storedLines = new ArrayList<TaxLine>();
            // A purchase with no stored items is checked against an empty list.
            JSONArray storedItems = purchase != null ? purchase.optJSONArray("items") : null;
            if (storedItems == null) {
                storedItems = new JSONArray();
            }
            int storedCount = storedItems.length();
            for (int index = 0; index < storedCount; index++) {
                // getJSONObject throws if a stored entry is not an object.
                JSONObject storedItem = storedItems.getJSONObject(index);
                // Stored lines use their saved subtotal as the total. optLong gives 0 for a
                // missing quantity.
                storedLines.add(new TaxLine(
                        storedItem.optString("uuid"),
                        null,
                        storedItem.optString("name"),
                        storedItem.optLong("quantity"),
                        MoneyUtils.parseCents(storedItem.optString("cost")),
                        MoneyUtils.parseCents(storedItem.optString("tax_percentage")),
                        MoneyUtils.parseCents(storedItem.optString("subtotal")),
                        null
                ));
            }
            JSONObject allocationError = (JSONObject) MoneyUtils.allocateDiscount(
                    storedLines, discountType, discountValue
            ).error;
            if (allocationError != null) {
                return ApiResponses.failure(allocationError);
            }
        }

        // An edit that changes nothing returns the stored purchase without queueing anything. A
        // create always reaches the queue.
        if (body.length() == 0 && !creating) {
            return ApiResponses.success(new JSONObject()
                    .put("purchase", purchase));
        }

        JSONObject user = session.user;
        // Without a session user, the task is queued with an empty user uuid.
        String userUuid = user != null ? user.optString("uuid", "") : "";
        return store.runRequest(new PurchaseTask(
                this, companyId, uuid, purchaseUuid, body, userUuid, 0
        ));
    }
}
