package app.sync;
import android.util.Base64;

import common.ValueTriple;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmployeeService {
  public final int mode;
  public final LocalDatabaseHelper database;
  public final ApiClient session;
  public final OutboxStore store;

  /** Validates and stores an expense locally before queuing the server request. */
  public JSONObject saveExpense(String employee, String operation, JSONObject values)
      throws IOException, JSONException {
    if (!store.hasTerminal(employee)) return ApiResponses.failure(ApiResponses.noTerminalError());

    if (values == null || !ValidationUtils.isNonBlank(values.opt("uuid"))) {
      return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
    }

    String uuid = values.optString("uuid");
    boolean create = operation.equals("create");
    if (create) {
      if (database.queryString("SELECT uuid FROM expenses WHERE uuid = ?", uuid) != null
          || !store.findOutboxByEntity("expense", uuid).isEmpty()) {
        return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
      }
    }

    JSONObject existing = create ? null : store.findRecord("expenses", employee, uuid);
    if (!create && existing == null) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Expense not found.", "المصروف غير موجود."));
    }

    // On create every field is validated; on update only the fields that were sent.
    JSONObject changes = new JSONObject();
    if (create || values.has("category_uuid")) {
      TextResult categoryText = ValidationUtils.readText(values.opt("category_uuid"));
      String categoryUuid = (String) categoryText.value;
      if (!categoryText.valid) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Category uuid must be text.",
            "\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0627\u0644\u0642\u064a\u0645\u0629 \u0646\u0635\u064b\u0627: category_uuid."));
      }
      if (categoryUuid.length() > 0
          && store.findRecord("expense_categories", employee, categoryUuid) == null) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Category not found.", "الفئة غير موجودة."));
      }
      changes.put("category_uuid", categoryUuid);
    }

    if (create || values.has("date")) {
      TextResult dateText = ValidationUtils.readText(values.opt("date"));
      String date = (String) dateText.value;
      boolean isText = dateText.valid;
      if (isText && date.length() == 0 && create) {
        // An empty date on create defaults to today in the company's time zone.
        String companyData = database.queryString("SELECT data FROM companies WHERE uuid = ?", employee);
        String timeZone = companyData != null
            ? new JSONObject(companyData).optString("time_zone", "")
            : "";
        date = Instant.ofEpochMilli(ApiResponses.now().epochMillis)
            .atZone(ZoneId.of(timeZone)).toLocalDate().toString();
      }
      boolean validDate = false;
      if (isText && ExpenseValidation.DATE_PATTERN.matches(date)) {
        try {
          LocalDate.parse(date);
          validDate = true;
        } catch (DateTimeParseException e) {
          validDate = false;
        }
      }
      if (!validDate) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Expense date must be a valid date.",
            "\u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u062d\u0642\u0644 \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0645\u0635\u0631\u0648\u0641 \u062a\u0627\u0631\u064a\u062e\u064b\u0627 \u0635\u0627\u0644\u062d\u064b\u0627."));
      }
      changes.put("date", date);
    }

    if (values.has("paid_to")) {
      TextResult paidToText = ValidationUtils.readText(values.opt("paid_to"));
      String paidTo = (String) paidToText.value;
      if (!paidToText.valid) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("Paid to must be text.",
            "\u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0644\u0647 \u0646\u0635\u064b\u0627."));
      }
      if (paidTo.length() > 255) {
        return ApiResponses.failure(ValidationUtils.maxLengthError(255,
            ApiResponses.bilingualMessage("Paid to", "\u0627\u0644\u0645\u062f\u0641\u0648\u0639 \u0644\u0647")));
      }
      changes.put("paid_to", paidTo);
    }

    if (create || values.has("method")) {
      String method = ValidationUtils.optionOrDefault(
          values.opt("method"), "cash", ExpenseValidation.PAYMENT_METHODS);
      if (method == null) {
        return ApiResponses.failure(ValidationUtils.invalidOptionError(
            ApiResponses.bilingualMessage("Payment method", "\u0637\u0631\u064a\u0642\u0629 \u0627\u0644\u062f\u0641\u0639")));
      }
      changes.put("method", method);
    }

    if (create || values.has("subtotal")) {
      AmountResult subtotal = ExpenseValidation.parseAmount(
          values.opt("subtotal"), BigInteger.ONE, ExpenseValidation.MAX_AMOUNT);
      BigInteger amount = subtotal.value;
      if (!subtotal.valid || amount == null || amount.signum() <= 0) {
        return ApiResponses.failure(ValidationUtils.invalidAmountError(ApiResponses.bilingualMessage(
            "Amount before tax", "\u0627\u0644\u0645\u0628\u0644\u063a \u0642\u0628\u0644 \u0627\u0644\u0636\u0631\u064a\u0628\u0629")));
      }
      changes.put("subtotal", ExpenseValidation.formatAmount(amount));
    }

    if (create || values.has("tax_percentage")) {
      AmountResult tax = ExpenseValidation.parseAmount(
          values.opt("tax_percentage"), BigInteger.ZERO, ExpenseValidation.MAX_PERCENTAGE);
      BigInteger percentage = tax.value;
      if (!tax.valid || percentage == null) {
        return ApiResponses.failure(ValidationUtils.invalidAmountError(ApiResponses.bilingualMessage(
            "Tax percentage", "\u0646\u0633\u0628\u0629 \u0627\u0644\u0636\u0631\u064a\u0628\u0629")));
      }
      changes.put("tax_percentage", ExpenseValidation.formatAmount(percentage));
    }

    if (values.has("note")) {
      TextResult noteText = ValidationUtils.readText(values.opt("note"));
      String note = (String) noteText.value;
      if (!noteText.valid) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The note must be text.",
            "\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0627\u0644\u0645\u0644\u0627\u062d\u0638\u0629 \u0646\u0635\u064b\u0627."));
      }
      if (note.length() > 1000) {
        return ApiResponses.failure(ValidationUtils.maxLengthError(1000,
            ApiResponses.bilingualMessage("Note", "")));
      }
      changes.put("note", note);
    }

    // Totals are checked against the new values, falling back to the stored expense.
    String subtotalText = changes.has("subtotal")
        ? changes.getString("subtotal")
        : existing.optString("subtotal");
    String taxText = changes.has("tax_percentage")
        ? changes.getString("tax_percentage")
        : existing.optString("tax_percentage");
    BigInteger subtotalAmount = ExpenseValidation.parseStoredAmount(subtotalText);
    JSONObject totalsError = (JSONObject) ExpenseValidation.checkTotals(
        subtotalAmount, ExpenseValidation.parseStoredAmount(taxText)).third;
    if (totalsError != null) return ApiResponses.failure(totalsError);

    Object receiptData = values.opt("receipt_data");
    ReceiptFile receipt;
    if (receiptData instanceof String && ((CharSequence) receiptData).length() > 0) {
      CharSequence encoded = (CharSequence) receiptData;
      String originalName = (String) ValidationUtils.readText(values.opt("receipt_name")).value;
      int dot = originalName.lastIndexOf('.');
      String extension = dot > 0 ? originalName.substring(dot).toLowerCase(Locale.ROOT) : "";
      String mimeType = (String) ExpenseValidation.RECEIPT_TYPES.get(extension);
      if (mimeType == null) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The receipt must be an image or a PDF.",
            "\u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u0635\u0648\u0631\u0629 \u0623\u0648 \u0645\u0644\u0641 PDF."));
      }
      if (!ExpenseValidation.BASE64_PATTERN.matches(encoded)) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The receipt is not valid.",
            "\u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d."));
      }
      byte[] content;
      try {
        content = Base64.decode((String) receiptData, 0);
      } catch (IllegalArgumentException e) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("The receipt is not valid.",
            "\u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d."));
      }
      if (content.length > 10 * 1024 * 1024) {
        return ApiResponses.failure(ApiResponses.bilingualMessage(
            "The receipt is too large. The maximum size is 10 MB.",
            "\u062d\u062c\u0645 \u0627\u0644\u0625\u064a\u0635\u0627\u0644 \u0643\u0628\u064a\u0631 \u062c\u062f\u064b\u0627. \u0627\u0644\u062d\u062f \u0627\u0644\u0623\u0642\u0635\u0649 10 \u0645\u064a\u062c\u0627\u0628\u0627\u064a\u062a."));
      }

      // The leading bytes must match the signature of the type named by the extension.
      boolean signatureMatches;
      switch (mimeType) {
        case "image/jpeg":
          signatureMatches = ExpenseValidation.hasSignature(content, new byte[] {}, 0);
          break;
        case "image/webp":
          signatureMatches =
              ExpenseValidation.hasSignature(content, "RIFF".getBytes(StandardCharsets.UTF_8), 0)
                  && ExpenseValidation.hasSignature(content, "".getBytes(StandardCharsets.UTF_8), 8);
          break;
        case "image/bmp":
          signatureMatches =
              ExpenseValidation.hasSignature(content, "".getBytes(StandardCharsets.UTF_8), 0);
          break;
        case "image/gif":
          signatureMatches =
              ExpenseValidation.hasSignature(content, "".getBytes(StandardCharsets.UTF_8), 0)
                  || ExpenseValidation.hasSignature(content, "".getBytes(StandardCharsets.UTF_8), 0);
          break;
        case "image/png":
          signatureMatches = ExpenseValidation.hasSignature(content, new byte[] {}, 0);
          break;
        default:
          signatureMatches =
              ExpenseValidation.hasSignature(content, "".getBytes(StandardCharsets.UTF_8), 0);
          break;
      }
      if (!signatureMatches) {
        return ApiResponses.failure(ApiResponses.bilingualMessage("This file is not a real image or PDF.",
            "\u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0641 \u0644\u064a\u0633 \u0635\u0648\u0631\u0629 \u0623\u0648 \u0645\u0644\u0641 PDF \u062d\u0642\u064a\u0642\u064a\u064b\u0627."));
      }
      String storedName = "pending-" + UUID.randomUUID() + extension;
      String displayName = originalName.length() > 255 ? originalName.substring(0, 255) : originalName;
      receipt = new ReceiptFile(content, storedName, displayName, null);
      changes.put("receipt_name", (String) receipt.displayName);
      changes.put("receipt_size", ((byte[]) receipt.content).length);
    } else {
      // An empty "receipt" on update removes the stored receipt.
      if (!create && values.has("receipt") && "".equals(values.opt("receipt"))) {
        changes.put("receipt", "");
      }
      receipt = null;
    }
    ValueTriple prepared = new ValueTriple(changes, receipt, null);

    if (!create && changes.length() == 0) {
      return ApiResponses.success(
          new JSONObject().put("expense", existing));
    }

    // Receipt files are written only after validation succeeds and are deleted again if the
    // request fails.
    if (receipt != null) {
      File file = store.pendingFile((String) receipt.storedName);
      File directory = file.getParentFile();
      if (directory != null) directory.mkdirs();
      androidx.emoji2.text.k_2.L(file, (byte[]) receipt.content);
    }

    JSONObject user = session.user;
    String userUuid = user == null ? "" : user.optString("uuid");
    JSONObject result = store.runRequest(
        new SaveRecordTask(this, employee, uuid, operation, prepared, receipt, userUuid));
    if (!result.optBoolean("success") && receipt != null) {
      store.deletePendingImage((String) receipt.storedName);
    }
    return result;
  }

  /** Validates and stores an expense category locally before queuing the server request. */
  public JSONObject saveExpenseCategory(String employee, String operation, JSONObject values)
      throws JSONException {
    if (!store.hasTerminal(employee)) return ApiResponses.failure(ApiResponses.noTerminalError());
    if (values == null || !ValidationUtils.isNonBlank(values.opt("uuid"))) {
      return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
    }

    String uuid = values.optString("uuid");
    boolean create = operation.equals("create");
    if (create
        && (database.queryString("SELECT uuid FROM expense_categories WHERE uuid = ?", uuid) != null
            || !store.findOutboxByEntity("expense_category", uuid).isEmpty())) {
      return ApiResponses.failure(ValidationUtils.invalidIdentifierError());
    }
    if (!create && store.findRecord("expense_categories", employee, uuid) == null) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Category not found.", "الفئة غير موجودة."));
    }

    TextResult nameText = ValidationUtils.readText(values.opt("name"));
    String name = (String) nameText.value;
    if (!nameText.valid) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Name must be text.",
          "\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0627\u0644\u0642\u064a\u0645\u0629 \u0646\u0635\u064b\u0627: name."));
    }
    if (name.length() == 0) {
      return ApiResponses.failure(ApiResponses.bilingualMessage("Category name is required.",
          "\u0627\u0633\u0645 \u0627\u0644\u0641\u0626\u0629 \u0645\u0637\u0644\u0648\u0628."));
    }
    if (name.length() > 255) {
      return ApiResponses.failure(ValidationUtils.maxLengthError(255,
          ApiResponses.bilingualMessage("Category name", "اسم الفئة")));
    }
    JSONObject rawValues = new JSONObject().put("name", name);
    return store.runRequest(new DatabaseWriteTask(
        this, employee, uuid, operation, rawValues, 0));
  }
}
