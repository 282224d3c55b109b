/*
 * Wraps one of six units of work as a Kotlin Function0. The kind field picks the branch in invoke,
 * and owner plus three untyped slots carry the service and the arguments that branch casts back.
 * Kind 1 creates an invoice through InvoiceService and tries to upload it at once. Kind 2
 * validates, numbers and stores a new invoice locally, with its ZATCA block and card-payment rows.
 * Kinds 0, 3 and 4 upsert a printer or delete an option value or a purchase payment, and any other
 * kind replaces a company's rows in a named table. Each branch returns Unit or a JSON body built
 * with ApiResponses, and any throwable is rethrown unchanged through sneakyThrow.
 */
package app.sync;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.zatca.ZatcaIntegration;
import app.zatca.ZatcaService;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONObject;

public final /* synthetic */ class PostingTask implements Function0 {
   /**
    * Selects the branch in invoke: 0 to 4 name specific cases, and every other value falls to the
    * table-replace branch.
    */
   public final /* synthetic */ int kind;
   /**
    * The receiver each branch casts first: LocalDatabaseHelper for kind 0, InvoiceService for 1
    * and 2, OutboxStore for 3, EmployeeService for 4, and CompanySyncer otherwise.
    */
   public final /* synthetic */ Object owner;
   /**
    * first, second and third hold the branch arguments, and their types depend on kind; a wrong
    * type shows only as a ClassCastException when invoke runs.
    */
   public final /* synthetic */ Object first;
   public final /* synthetic */ Object second;
   public final /* synthetic */ Object third;

   /**
    * Takes kind as given, so the caller must put each argument in the slot the chosen branch
    * casts, such as a printer JSONObject, a ChannelBridge and a JSONArray for kind 0.
    */
   public /* synthetic */ PostingTask(Object owner, Object first, Object second, Object third, int kind) {
       this.kind = kind;
       this.owner = owner;
       this.first = first;
       this.second = second;
       this.third = third;
   }

   /**
    * Fixes kind 1 and puts the invoice in first and the company uuid in second, the order the kind
    * 1 branch reads them back in; an empty e-invoice type leaves the invoice as sent.
    */
   public PostingTask(InvoiceService invoiceService, String companyUuid, JSONObject invoice, String eInvoiceType) {
       this.kind = 1;
       this.owner = invoiceService;
       this.second = companyUuid;
       this.first = invoice;
       this.third = eInvoiceType;
   }

   /**
    * Fixes kind 2; third holds the terminal JSON that the invoice is numbered against, so this
    * branch does not look the terminal up the way kind 1 does.
    */
   public PostingTask(JSONObject invoice, InvoiceService invoiceService, String companyUuid, JSONObject terminal) {
       this.kind = 2;
       this.first = invoice;
       this.owner = invoiceService;
       this.second = companyUuid;
       this.third = terminal;
   }

   @Override
   public final Object invoke() {
       // Every branch runs inside this try, so the catch below can pass any throwable on without
       // wrapping it.
       try {
           switch (this.kind) {
               case 0: {
                   LocalDatabaseHelper database = (LocalDatabaseHelper) this.owner;
                   JSONObject printer = (JSONObject) this.first;
                   ChannelBridge channelBridge = (ChannelBridge) this.second;
                   // The result of executeUpdate is used as a count of changed rows: zero means no
                   // printer with this uuid exists yet, so the row is inserted; otherwise the
                   // stored data has been replaced and the insert is skipped.
                   if (database.executeUpdate("UPDATE printers SET data = ? WHERE uuid = ?", printer.toString(), printer.getString("uuid")) == 0) {
                       channelBridge.getClass();
                       // The company uuid for the new row comes from index 0 of the array in
                       // third, read through ChannelBridge.optStringOrEmpty.
                       database.execute("INSERT INTO printers (uuid, company_uuid, data) VALUES (?, ?, ?)", printer.getString("uuid"), ChannelBridge.optStringOrEmpty((JSONArray) this.third, 0), printer.toString());
                   }
                   return Unit.INSTANCE;
               }
               case 1: {
                   InvoiceService invoiceService = (InvoiceService) this.owner;
                   String companyUuid = (String) this.second;
                   JSONObject invoice = (JSONObject) this.first;
                   String eInvoiceType = (String) this.third;
                   // Without a terminal for the company no invoice can be created, so the branch
                   // stops before createInvoice is called.
                   JSONObject terminal = invoiceService.findTerminal(companyUuid);
                   if (terminal == null) {
                       return ApiResponses.failure(ApiResponses.noTerminalError());
                   }
                   if (eInvoiceType.length() > 0) {
                       // Rebuilding the object from toString gives a separate copy, so the
                       // caller's invoice object does not gain the zatca_e_invoice_type key.
                       invoice = new JSONObject(invoice.toString()).put("zatca_e_invoice_type", eInvoiceType);
                   }
                   JSONObject created = invoiceService.createInvoice(companyUuid, terminal, invoice);
                   // A failed creation response is passed back unchanged and nothing is uploaded.
                   if (!created.optBoolean("success")) {
                       return created;
                   }
                   JSONObject savedInvoice = created.getJSONObject("data").getJSONObject("invoice");
                   String invoiceUuid = savedInvoice.getString("uuid");
                   String terminalUuid = terminal.getString("uuid");
                   // uploadPath picks the server endpoint from the terminal uuid and the saved
                   // invoice. Null means the document type has no endpoint; the invoice created
                   // above stays stored locally.
                   String path = InvoiceService.uploadPath(terminalUuid, savedInvoice);
                   if (path == null) {
                       return ApiResponses.failure(ApiResponses.bilingualMessage("This document type is not known on this device.", "نوع المستند هذا غير معروف على هذا الجهاز."));
                   }
                   // The uuid sits in pendingUploads until the outcome is stored; an upload run
                   // that claimed it first sends it instead.
                   Set pendingUploads = invoiceService.pendingUploads;
                   // Set.add returns false when another run already holds this uuid. This return
                   // sits before the try, so the finally below does not remove that other run's
                   // claim.
                   if (!pendingUploads.add(invoiceUuid)) {
                       return ApiResponses.success(new JSONObject().put("invoice", savedInvoice).put("kept", true));
                   }
                   Pair payload;
                   ApiResult response;
                   try {
                   // buildUploadPayload yields a Pair: its first element is sent as the request
                   // body now, and its second, a List, is handed to applyUploadedInvoice on
                   // success.
                   payload = invoiceService.buildUploadPayload(savedInvoice);
                   response = invoiceService.apiClient.request("POST", path, (JSONObject) payload.getFirst(), ApiClient.INTERACTIVE_TIMEOUT, null);
                   // Only a definite server answer is acted on here. A retryable status, a client
                   // that is not ready, or a 401 all fall through to the kept path below.
                   if (!ApiResponses.isRetryable(response.status) && invoiceService.apiClient.isReady() && response.status != 401) {
                       int status = response.status;
                       // A 409 is treated as a refusal: the server's errors array, or an empty
                       // one, is stored in upload_errors and listeners are notified before a
                       // failure body marked refused is returned.
                       if (status == 409) {
                           LocalDatabaseHelper database = invoiceService.database;
                           JSONArray errors = response.body.optJSONArray("errors");
                           if (errors == null) {
                               errors = new JSONArray();
                           }
                           database.execute("UPDATE invoices SET upload_errors = ? WHERE uuid = ?", errors.toString(), invoiceUuid);
                           invoiceService.changeNotifier.notifyChanged();
                           JSONObject refusalStart = new JSONObject().put("success", false);
                           JSONArray refusedErrors = response.body.optJSONArray("errors");
                           // The errors array is read again from the body and defaults to empty
                           // the same way as the stored copy, so the reply and the stored column
                           // carry the same list.
                           JSONObject refusal = refusalStart.put("errors", refusedErrors == null ? new JSONArray() : refusedErrors).put("data", new JSONObject().put("invoice", savedInvoice).put("refused", true));
                           return refusal;
                       }
                       JSONObject data = response.body.optJSONObject("data");
                       JSONObject uploaded = data == null ? null : data.optJSONObject("invoice");
                       // A success needs both the success flag and data.invoice; if either is
                       // missing, the answer drops to the sync-task path.
                       if (response.body.optBoolean("success") && uploaded != null) {
                           JSONObject applied = invoiceService.applyUploadedInvoice(invoiceUuid, savedInvoice, uploaded, (List) payload.getSecond());
                           // When applyUploadedInvoice yields null, the reply still carries the
                           // saved invoice, merged with the server's copy by mergeInvoice.
                           if (applied == null) {
                               applied = InvoiceService.mergeInvoice(savedInvoice, uploaded);
                           }
                           JSONObject body = new JSONObject().put("invoice", applied);
                           return ApiResponses.success(body);
                       }
                       try {
                           // Any other definite answer runs SyncTask in a database transaction. An
                           // exception from it is swallowed, so the server's body still reaches
                           // the caller.
                           invoiceService.database.runInTransaction(new SyncTask(invoiceService, savedInvoice, companyUuid));
                       } catch (Exception ignored) {
                       }
                       return response.body;
                   }
                   // A kept invoice keeps the retry job scheduled, which sends it once the server answers.
                   invoiceService.onLimitReached.invoke(true);
                   JSONObject keptBody = new JSONObject().put("invoice", savedInvoice).put("kept", true);
                   return ApiResponses.success(keptBody);
                   } finally {
                       // Runs on every exit after the claim, including an exception from the
                       // request, so a later upload run can pick the uuid up again.
                       invoiceService.pendingUploads.remove(invoiceUuid);
                   }
               }
               case 2: {
                   JSONObject invoice = (JSONObject) this.first;
                   InvoiceService invoiceService = (InvoiceService) this.owner;
                   LocalDatabaseHelper database = invoiceService.database;
                   String companyUuid = (String) this.second;
                   JSONObject terminal = (JSONObject) this.third;
                   // Only returns go through the checks in the labelled block. Each failed check
                   // sets returnError and breaks out, and reaching the end of the block sets it to
                   // null.
                   if (Intrinsics.areEqual(invoice.optString("type"), "return")) {
                       JSONObject returnError;
                       returnCheck: {
                           JSONObject source = invoice.optJSONObject("source");
                           if (source == null) {
                               returnError = ApiResponses.bilingualMessage("The sale invoice was not found on this device.", "فاتورة البيع غير موجودة على هذا الجهاز.");
                               break returnCheck;
                           }
                           String sourceUuid = source.getString("uuid");
                           // The sale is looked up first in this company's own invoices, then in
                           // foreign_sales; a sale found only in foreign_sales skips the uploaded
                           // check below.
                           String saleData = database.queryString("SELECT data FROM invoices WHERE uuid = ? AND company_uuid = ?", sourceUuid, companyUuid);
                           // Only a sale stored in invoices has to have reached the server before it can be returned.
                           boolean localSale = saleData != null;
                           if (!localSale) {
                               saleData = database.queryString("SELECT data FROM foreign_sales WHERE uuid = ? AND company_uuid = ?", sourceUuid, companyUuid);
                               if (saleData == null) {
                                   returnError = ApiResponses.bilingualMessage("The sale invoice was not found on this device.", "فاتورة البيع غير موجودة على هذا الجهاز.");
                                   break returnCheck;
                               }
                           }
                           // uploaded must equal exactly 1. Any other stored value, such as 0,
                           // blocks the return until the sale has been sent.
                           if (localSale && database.queryLong("SELECT uploaded FROM invoices WHERE uuid = ?", sourceUuid) != 1L) {
                               returnError = ApiResponses.bilingualMessage("The sale invoice has not reached the server yet. Send it first, then return it.", "فاتورة البيع لم تصل إلى الخادم بعد. أرسلها أولًا ثم أرجعها.");
                               break returnCheck;
                           }
                           JSONObject sale = new JSONObject(saleData);
                           if (!Intrinsics.areEqual(sale.optString("type"), "sale")) {
                               returnError = ApiResponses.bilingualMessage("Only a sale invoice can be returned.", "يمكن إرجاع فاتورة البيع فقط.");
                               break returnCheck;
                           }
                           // Collects the RRNs of the sale's purchase card payments, leaving out
                           // empty ones, so that refunds can be matched against them.
                           ArrayList purchaseRrns = new ArrayList();
                           JSONArray saleCardPayments = sale.optJSONArray("card_payments");
                           if (saleCardPayments == null) {
                               saleCardPayments = new JSONArray();
                           }
                           int saleCardCount = saleCardPayments.length();
                           for (int i = 0; i < saleCardCount; i++) {
                               JSONObject cardPayment = saleCardPayments.getJSONObject(i);
                               if (Intrinsics.areEqual(cardPayment.optString("kind"), "purchase")) {
                                   String rrn = cardPayment.optString("rrn");
                                   if (rrn.length() > 0) {
                                       String purchaseRrn = cardPayment.optString("rrn");
                                       purchaseRrns.add(purchaseRrn);
                                   }
                               }
                           }
                           JSONArray refunds = invoice.optJSONArray("card_payments");
                           if (refunds == null) {
                               refunds = new JSONArray();
                           }
                           int refundCount = refunds.length();
                           for (int i = 0; i < refundCount; i++) {
                               JSONObject refund = refunds.getJSONObject(i);
                               // Each refund must sit on an invoice whose payment_method is card,
                               // be of kind refund, and point at one of those purchase RRNs. A
                               // return with no card_payments passes whatever its payment method.
                               if (!Intrinsics.areEqual(invoice.optString("payment_method"), "card") || !Intrinsics.areEqual(refund.optString("kind"), "refund") || !purchaseRrns.contains(refund.optString("original_rrn"))) {
                                   returnError = ApiResponses.bilingualMessage("This card refund does not belong to a card payment of the returned sale.", "هذا الاسترداد بالبطاقة لا يخص دفعة بالبطاقة لفاتورة البيع المرتجعة.");
                                   break returnCheck;
                               }
                           }
                           JSONArray saleItems = sale.getJSONArray("items");
                           JSONArray returnItems = invoice.getJSONArray("items");
                           int returnItemCount = returnItems.length();
                           // The quantity asked back so far for each sale line, over all return lines.
                           JSONObject requested = new JSONObject();
                           // Quantities add up per source_uuid across return lines. Example: a
                           // sale line of 5 with 2 already returned leaves 3; two return lines of
                           // 2 for it give running totals of 2 and then 4, and 4 > 3 fails.
                           for (int i = 0; i < returnItemCount; i++) {
                               JSONObject returnItem = returnItems.getJSONObject(i);
                               int quantity = returnItem.getInt("quantity") + requested.optInt(returnItem.optString("source_uuid"));
                               requested.put(returnItem.optString("source_uuid"), quantity);
                               int saleItemCount = saleItems.length();
                               JSONObject saleItem = null;
                               // The scan does not stop at a match, so if two sale lines share a
                               // uuid, the last one is the one checked.
                               for (int j = 0; j < saleItemCount; j++) {
                                   if (Intrinsics.areEqual(saleItems.getJSONObject(j).getString("uuid"), returnItem.optString("source_uuid"))) {
                                       saleItem = saleItems.getJSONObject(j);
                                   }
                               }
                               // A return line whose source_uuid matches no sale line also fails
                               // here, with the same remaining-quantity message.
                               if (saleItem == null || quantity > saleItem.getInt("quantity") - saleItem.getInt("returned_quantity")) {
                                   returnError = ApiResponses.bilingualMessage("You cannot return more than the remaining quantity.", "لا يمكن إرجاع أكثر من الكمية المتبقية.");
                                   break returnCheck;
                               }
                           }
                           returnError = null;
                       }
                       if (returnError != null) {
                           return ApiResponses.failure(returnError);
                       }
                   }
                   // One clock reading supplies issued_at, created_at, updated_at and the clock
                   // columns stored with the row.
                   ClockReading currentTime = ApiResponses.currentTime();
                   String issuedAt = DateFormats.FORMATTER.format(Instant.ofEpochMilli(currentTime.wallClock));
                   String terminalUuid = terminal.getString("uuid");
                   // The next sequence is one past the larger of the terminal's highest stored
                   // sequence and the last_sequence in its terminal data. Example: MAX 41 and
                   // last_sequence 45 give 46, so terminal number 3 yields "3-46"; with neither
                   // value present the sequence is 1.
                   long maxSequence = database.queryLong("SELECT COALESCE(MAX(sequence), 0) FROM invoices WHERE terminal_uuid = ?", terminalUuid);
                   String terminalData = database.queryString("SELECT data FROM terminals WHERE uuid = ?", terminalUuid);
                   long sequence = Math.max(maxSequence, terminalData == null ? 0L : new JSONObject(terminalData).optLong("last_sequence")) + 1L;
                   // The copy again leaves the caller's invoice untouched, and the new invoice
                   // gets a fresh random uuid.
                   JSONObject numbered = new JSONObject(invoice.toString()).put("uuid", UUID.randomUUID().toString()).put("sequence", sequence).put("number", terminal.getInt("number") + "-" + sequence).put("issued_at", issuedAt);
                   JSONObject company = invoice.optJSONObject("company");
                   // optString gives an empty string for a missing key, so timeZone is null only
                   // when there is no company object, and that case is turned into an empty string
                   // as well.
                   String timeZone = company == null ? null : company.optString("time_zone");
                   if (timeZone == null) {
                       timeZone = "";
                   }
                   JSONObject newInvoice = numbered.put("date", InvoiceService.localDate(issuedAt, timeZone)).put("created_at", issuedAt).put("updated_at", issuedAt);
                   // A zatca block from zatcaData is overwritten further down when the ZATCA check
                   // below produces a block of its own.
                   JSONObject zatca = invoiceService.zatcaData(companyUuid, newInvoice);
                   if (zatca != null) {
                       newInvoice.put("zatca", zatca);
                   }
                   ZatcaService zatcaService = invoiceService.zatcaService;
                   zatcaService.getClass();
                   JsonPair jsonPair;
                   // The block fills jsonPair with either a zatca block or an error message. When
                   // the company has no ZATCA settings both stay null, and the invoice is stored
                   // without a new e-invoice block.
                   zatcaCheck: {
                       if (zatcaService.companySettings(companyUuid) == null) {
                           jsonPair = new JsonPair(null, null);
                           break zatcaCheck;
                       }
                       ZatcaIntegration integration = zatcaService.findIntegration(companyUuid);
                       if (integration == null) {
                           jsonPair = new JsonPair(null, ApiResponses.bilingualMessage("This device is not integrated with ZATCA for the company's current environment. Integrate it from the ZATCA page on this device.", "هذا الجهاز غير مربوط مع هيئة الزكاة والضريبة والجمارك في البيئة الحالية للشركة. اربطه من صفحة الهيئة على هذا الجهاز."));
                           break zatcaCheck;
                       }
                       if (ZatcaService.isExpired(integration.expiresAt)) {
                           jsonPair = new JsonPair(null, ApiResponses.bilingualMessage("The ZATCA integration of this device has expired. Delete it and integrate again from the ZATCA page on this device.", "انتهت صلاحية ربط هذا الجهاز مع الهيئة. احذفه واربط مرة أخرى من صفحة الهيئة على هذا الجهاز."));
                           break zatcaCheck;
                       }
                       JSONObject currency = newInvoice.optJSONObject("currency");
                       String exchangeRate;
                       // A missing currency or SAR uses the rate 1.000000. Any other code needs an
                       // exchange rate from the company's zatca settings, with e_invoicing active
                       // in phase-2 and e_invoicing_currency naming the same currency code.
                       if (currency != null && !Intrinsics.areEqual(currency.optString("code"), "SAR")) {
                           exchangeRate = null;
                           String companyZatca = database.queryString("SELECT zatca FROM companies WHERE uuid = ?", companyUuid);
                           if (companyZatca != null) {
                               JSONObject invoiceCurrency = newInvoice.optJSONObject("currency");
                               if (invoiceCurrency != null) {
                                   JSONObject zatcaSettings = new JSONObject(companyZatca);
                                   JSONObject eInvoicing = zatcaSettings.optJSONObject("e_invoicing");
                                   if (eInvoicing != null) {
                                       JSONObject eInvoicingCurrency = zatcaSettings.optJSONObject("e_invoicing_currency");
                                       if (eInvoicingCurrency != null && eInvoicing.optBoolean("active") && Intrinsics.areEqual(eInvoicing.optString("phase"), "phase-2")) {
                                           JSONObject rateCurrency = eInvoicingCurrency.optJSONObject("currency");
                                           if (Intrinsics.areEqual(rateCurrency == null ? null : rateCurrency.optString("code"), invoiceCurrency.optString("code"))) {
                                               String rate = eInvoicingCurrency.optString("exchange_rate");
                                               // An empty exchange_rate counts as missing and leads
                                               // to the error below.
                                               if (rate.length() != 0) {
                                                   exchangeRate = rate;
                                               }
                                           }
                                       }
                                   }
                               }
                           }
                           if (exchangeRate == null) {
                               jsonPair = new JsonPair(null, ApiResponses.bilingualMessage("The company currency has no exchange rate to the Saudi riyal for ZATCA. Set it on the website's ZATCA page, then refresh the data.", "لا يوجد سعر صرف لعملة الشركة مقابل الريال السعودي لهيئة الزكاة والضريبة والجمارك. اضبطه من صفحة الهيئة في الموقع ثم حدّث البيانات."));
                               break zatcaCheck;
                           }
                       } else {
                           exchangeRate = "1.000000";
                       }
                       // The type string is "0100000" when zatca_e_invoice_type is standard and
                       // "0200000" otherwise, unless the return branch below replaces it.
                       String invoiceType = Intrinsics.areEqual(newInvoice.optString("zatca_e_invoice_type"), "standard") ? "0100000" : "0200000";
                       if (Intrinsics.areEqual(newInvoice.optString("type"), "return")) {
                           String sourceUuid = newInvoice.getJSONObject("source").getString("uuid");
                           String sourceData = database.queryString("SELECT data FROM invoices WHERE uuid = ?", sourceUuid);
                           JSONObject sourceZatca;
                           JSONObject sourceEInvoice;
                           // A return takes the e-invoice type of its sale.
                           if (sourceData == null || (sourceZatca = new JSONObject(sourceData).optJSONObject("zatca")) == null || (sourceEInvoice = sourceZatca.optJSONObject("e_invoicing_invoice")) == null || (invoiceType = sourceEInvoice.optString("type")) == null) {
                               // Any missing link in this chain, or an empty type, falls back to
                               // "0200000". This lookup is not limited to the company, and a sale
                               // kept only in foreign_sales finds no row here.
                               invoiceType = "";
                           }
                           if (invoiceType.length() == 0) {
                               invoiceType = "0200000";
                           }
                           if (invoiceType.equals("0100000")) {
                               // A return of a "0100000" sale also needs at least one successful
                               // zatca_attempts row for that sale.
                               if (zatcaService.database.queryString("SELECT uuid FROM zatca_attempts WHERE invoice_uuid = ? AND success = 1 LIMIT 1", sourceUuid) == null) {
                                   jsonPair = new JsonPair(null, ApiResponses.bilingualMessage("ZATCA has not cleared this sale yet. Send it first, then return it.", "لم تعتمد هيئة الزكاة والضريبة والجمارك هذه الفاتورة بعد. أرسلها أولًا ثم أرجعها."));
                                   break zatcaCheck;
                               }
                           }
                       }
                       String createdAt = newInvoice.getString("issued_at");
                       // The e-invoice gets its own random uuid, separate from the invoice uuid,
                       // and takes both timestamps from issued_at; its list of attempts starts
                       // empty.
                       JSONObject eInvoice = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("phase", "phase-2").put("type", invoiceType).put("exchange_rate", exchangeRate).put("signed_by_terminal", true).put("created_at", createdAt).put("updated_at", createdAt);
                       JSONObject zatcaBlock = new JSONObject().put("e_invoicing_invoice", eInvoice).put("e_invoicing_invoice_phase_2_attempts", new JSONArray());
                       jsonPair = new JsonPair(zatcaBlock, null);
                   }
                   JSONObject zatcaError = jsonPair.response;
                   // An error from the check ends the branch before anything is written.
                   if (zatcaError != null) {
                       return ApiResponses.failure(zatcaError);
                   }
                   JSONObject zatcaInvoice = jsonPair.request;
                   if (zatcaInvoice != null) {
                       newInvoice.put("zatca", zatcaInvoice);
                   }
                   JSONArray cardPayments = newInvoice.optJSONArray("card_payments");
                   if (cardPayments == null) {
                       cardPayments = new JSONArray();
                   }
                   int cardCount = cardPayments.length();
                   for (int i = 0; i < cardCount; i++) {
                       JSONObject cardPayment = cardPayments.getJSONObject(i);
                       // The card-payment checks run before the invoice insert, so a refused
                       // payment means this branch writes nothing. A payment whose stored row
                       // already names an invoice is refused.
                       if (database.queryString("SELECT invoice_uuid FROM card_payments WHERE uuid = ?", cardPayment.getString("uuid")) != null) {
                           return ApiResponses.failure(ApiResponses.bilingualMessage("This card payment already belongs to another invoice.", "هذه الدفعة بالبطاقة تابعة لفاتورة أخرى بالفعل."));
                       }
                       String storedPayment = database.queryString("SELECT data FROM card_payments WHERE uuid = ?", cardPayment.getString("uuid"));
                       // paid_at and date are taken from the stored row and override what the
                       // request sent. The array belongs to newInvoice, so these values end up in
                       // the stored invoice data.
                       if (storedPayment != null) {
                           JSONObject stored = new JSONObject(storedPayment);
                           cardPayment.put("paid_at", stored.optString("paid_at"));
                           cardPayment.put("date", stored.optString("date"));
                       }
                   }
                   // Next to the full JSON, the invoice row stores the clock's boot id, its time
                   // since boot, and whether the clock was confirmed.
                   database.execute("INSERT INTO invoices (uuid, company_uuid, terminal_uuid, sequence, number, issued_at, data, clock_boot_id, clock_since_boot_milliseconds, clock_confirmed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", newInvoice.getString("uuid"), companyUuid, terminal.getString("uuid"), Long.valueOf(newInvoice.getLong("sequence")), newInvoice.getString("number"), issuedAt, newInvoice.toString(), currentTime.bootId, currentTime.sinceBoot, Integer.valueOf(currentTime.confirmed ? 1 : 0));
                   int insertCount = cardPayments.length();
                   for (int i = 0; i < insertCount; i++) {
                       JSONObject cardPayment = cardPayments.getJSONObject(i);
                       // INSERT OR IGNORE keeps a row that already exists. The UPDATE then links
                       // it to this invoice only if it has no invoice yet, so a payment already
                       // linked elsewhere is not moved.
                       database.execute("INSERT OR IGNORE INTO card_payments (uuid, company_uuid, invoice_uuid, kind, rrn, payment_terminal_id, data) VALUES (?, ?, ?, ?, ?, ?, ?)", cardPayment.getString("uuid"), companyUuid, newInvoice.getString("uuid"), cardPayment.optString("kind"), cardPayment.optString("rrn"), cardPayment.optString("payment_terminal_id"), cardPayment.toString());
                       database.execute("UPDATE card_payments SET invoice_uuid = ? WHERE uuid = ? AND invoice_uuid IS NULL", newInvoice.getString("uuid"), cardPayment.getString("uuid"));
                   }
                   if (Intrinsics.areEqual(newInvoice.optString("type"), "return")) {
                       String sourceUuid = newInvoice.getJSONObject("source").getString("uuid");
                       JSONArray items = newInvoice.getJSONArray("items");
                       // For returns, the sale uuid and the returned items are passed to
                       // addReturnedQuantities once the invoice row exists.
                       invoiceService.addReturnedQuantities(sourceUuid, items, 1);
                   }
                   // Listeners learn of the new invoice only after all rows are written, and the
                   // response carries the stored invoice JSON.
                   invoiceService.publishChange(InvoiceService.changeKind(newInvoice), companyUuid, newInvoice);
                   JSONObject body = new JSONObject().put("invoice", newInvoice);
                   return ApiResponses.success(body);
               }
               case 3: {
                   OutboxStore outboxStore = (OutboxStore) this.owner;
                   String companyUuid = (String) this.first;
                   String optionValueUuid = (String) this.second;
                   String optionUuid = (String) this.third;
                   // The delete is recorded in the outbox before it is applied locally, and the
                   // option is then read back so the reply shows it after the change.
                   outboxStore.recordChange(companyUuid, "option_value", optionValueUuid, optionUuid, "delete", new JSONObject(), "");
                   outboxStore.applyOptionValue(companyUuid, "delete", optionUuid, optionValueUuid, new JSONObject());
                   Object option = outboxStore.findRecord("options", companyUuid, optionUuid);
                   // A missing option is sent as JSONObject.NULL, which keeps the option key in
                   // the body as JSON null.
                   JSONObject body = new JSONObject().put("option", option == null ? JSONObject.NULL : option);
                   return ApiResponses.success(body);
               }
               case 4: {
                   EmployeeService employeeService = (EmployeeService) this.owner;
                   String companyUuid = (String) this.first;
                   String paymentUuid = (String) this.second;
                   String purchaseUuid = (String) this.third;
                   // Same order as kind 3: the change is recorded, savePurchasePayment applies the
                   // delete, and the purchase is then read back for the reply.
                   employeeService.store.recordChange(companyUuid, "purchase_payment", paymentUuid, purchaseUuid, "delete", new JSONObject(), "");
                   employeeService.savePurchasePayment(companyUuid, "delete", purchaseUuid, paymentUuid, new JSONObject(), "");
                   JSONObject body = new JSONObject().put("purchase", employeeService.store.findRecord("purchases", companyUuid, purchaseUuid));
                   return ApiResponses.success(body);
               }
               default: {
                   CompanySyncer companySyncer = (CompanySyncer) this.owner;
                   String table = (String) this.first;
                   String companyUuid = (String) this.second;
                   JSONArray records = (JSONArray) this.third;
                   // All of the company's rows in the table are deleted before the given records
                   // are inserted, so afterwards the table holds just those records, each stored
                   // whole as data under its uuid; an empty array only clears them.
                   companySyncer.database.execute(QueryBuilder.build("DELETE FROM ", table, " WHERE company_uuid = ?"), companyUuid);
                   int recordCount = records.length();
                   for (int i = 0; i < recordCount; i++) {
                       JSONObject record = records.getJSONObject(i);
                       companySyncer.database.execute(QueryBuilder.build("INSERT INTO ", table, " (uuid, company_uuid, data) VALUES (?, ?, ?)"), record.getString("uuid"), companyUuid, record.toString());
                   }
                   return Unit.INSTANCE;
               }
           }
       } catch (Throwable thrown) {
           // sneakyThrow never returns; the throw keyword is there only to satisfy the compiler's
           // control-flow check.
           throw sneakyThrow(thrown);
       }
   }

   // Lets checked exceptions such as JSONException leave call() without being declared.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
       // The cast to T is unchecked and erased at run time, so the original throwable is thrown as
       // is, with its type and stack trace unchanged.
       throw (T) thrown;
   }

}
