package app.sync;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The pure vocabulary and assembly of the payment-terminal protocol. */
public abstract class TerminalProtocol {
    /**
     * Accepts hex digits in either case, grouped 8-4-4-4-12 with hyphens, and nothing before or
     * after the groups.
     */
    public static final r0.e_2 uuidPattern = new r0.e_2("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Hex digits must be lowercase, one to four per part, so "usb:1a86:7523" matches but
     * "usb:1A86:7523" does not.
     */
    public static final r0.e_2 usbIdPattern = new r0.e_2("^usb:[0-9a-f]{1,4}:[0-9a-f]{1,4}$");
    /**
     * Up to ten whole digits and an optional one or two decimals. "12.5" and "12" match. "12.345",
     * ".5" and "12." do not.
     */
    public static final r0.e_2 amountPattern = new r0.e_2("^(\\d{1,10})(?:\\.(\\d{1,2}))?$");
    /**
     * Only six to twenty digits, with no sign, spaces or separators.
     */
    public static final r0.e_2 digitsPattern = new r0.e_2("^\\d{6,20}$");
    /**
     * Exactly one uppercase letter and one digit, the same shape as the request codes below.
     */
    public static final r0.e_2 letterDigitPattern = new r0.e_2("^[A-Z]\\d$");
    /**
     * Register ("A0") appears only here. It is missing from financialCodes and requestNames, so it
     * never counts as a money request.
     */
    public static final Object requestCodes = X.s_2.R(new W.a_2("register", "A0"), new W.a_2("purchase", "A1"), new W.a_2("refund", "A2"), new W.a_2("reversal", "A5"));
    public static final Set financialCodes = y0.b_2.H(new String[]{"A1", "A2", "A5"});
    public static final Object requestNames = X.s_2.R(new W.a_2("A1", "purchase"), new W.a_2("A2", "refund"), new W.a_2("A5", "reversal"));
    /**
     * Codes are matched as exact strings, so "00" and "000" are both listed. A code with a
     * different number of leading zeros will not match.
     */
    public static final Set approvedResponseCodes = y0.b_2.H(new String[]{"000", "00", "001", "003", "007", "087", "089", "060", "061"});
    public static final Set responseCodes989To1001 = y0.b_2.H(new String[]{"989", "993", "1001"});
    /**
     * "00" and "000" also appear in approvedResponseCodes. Changing one set does not change the
     * other.
     */
    public static final Set successResponseCodes = y0.b_2.H(new String[]{"00", "000", "800", "1004"});
    public static final Set responseCodes985To1008 = y0.b_2.H(new String[]{"985", "1003", "1008"});
    public static final DateTimeFormatter dateFormatter;
    public static final Object fieldsByCode;
    public static final Object messages;

    static {
        // Four-digit year, two-digit month and two-digit day, joined by hyphens.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        dateFormatter = formatter;
        W.a_2[] entries = new W.a_2[3];
        // The array sizes must equal the number of slots filled below. An unfilled slot stays null
        // inside the array passed on.
        W.a_2[] reversalFieldArray = new W.a_2[18];
        W.a_2[] purchaseFieldArray = new W.a_2[19];
        // Field numbers are shared by purchase and reversal. Refund reuses some of the same
        // numbers for different names.
        Integer field4 = 4;
        W.a_2 cardField = new W.a_2(field4, "card");
        Integer field5 = 5;
        W.a_2 amountField = new W.a_2(field5, "amount");
        Integer field6 = 6;
        W.a_2 acquirerField = new W.a_2(field6, "acquirer");
        Integer field7 = 7;
        W.a_2 stanField = new W.a_2(field7, "stan");
        Integer field8 = 8;
        W.a_2 dateField = new W.a_2(field8, "date");
        Integer field9 = 9;
        W.a_2 timeField = new W.a_2(field9, "time");
        Integer field10 = 10;
        W.a_2 rrnField = new W.a_2(field10, "rrn");
        Integer field11 = 11;
        W.a_2 approvalCodeField = new W.a_2(field11, "approval_code");
        Integer field12 = 12;
        W.a_2 terminalIdField = new W.a_2(field12, "terminal_id");
        Integer field13 = 13;
        W.a_2 merchantIdField = new W.a_2(field13, "merchant_id");
        Integer field15 = 15;
        W.a_2 aidField = new W.a_2(field15, "aid");
        Integer field24 = 24;
        W.a_2 entryModeField = new W.a_2(field24, "entry_mode");
        Integer field25 = 25;
        W.a_2 mccField = new W.a_2(field25, "mcc");
        Integer field27 = 27;
        W.a_2 schemeField = new W.a_2(field27, "scheme");
        Integer field29 = 29;
        W.a_2 appVersionField = new W.a_2(field29, "app_version");
        Integer field30 = 30;
        W.a_2 verificationField = new W.a_2(field30, "verification");
        Integer field31 = 31;
        W.a_2 merchantNameField = new W.a_2(field31, "merchant_name");
        Integer field32 = 32;
        W.a_2 merchantAddressField = new W.a_2(field32, "merchant_address");
        Integer field35 = 35;
        W.a_2 ecrReferenceField = new W.a_2(field35, "ecr_reference");
        purchaseFieldArray[0] = cardField;
        purchaseFieldArray[1] = amountField;
        purchaseFieldArray[2] = acquirerField;
        purchaseFieldArray[3] = stanField;
        purchaseFieldArray[4] = dateField;
        purchaseFieldArray[5] = timeField;
        purchaseFieldArray[6] = rrnField;
        purchaseFieldArray[7] = approvalCodeField;
        purchaseFieldArray[8] = terminalIdField;
        purchaseFieldArray[9] = merchantIdField;
        purchaseFieldArray[10] = aidField;
        purchaseFieldArray[11] = entryModeField;
        purchaseFieldArray[12] = mccField;
        purchaseFieldArray[13] = schemeField;
        purchaseFieldArray[14] = appVersionField;
        purchaseFieldArray[15] = verificationField;
        purchaseFieldArray[16] = merchantNameField;
        purchaseFieldArray[17] = merchantAddressField;
        purchaseFieldArray[18] = ecrReferenceField;
        Map purchaseFields = X.s_2.R(purchaseFieldArray);
        W.a_2 purchaseEntry = new W.a_2("A1", purchaseFields);
        // In refund, field 6 is original_rrn, 7 is rrn, 8 is acquirer and 15 is merchant_id. In
        // purchase those numbers are acquirer, stan, date and aid. Always look fields up by
        // request code first.
        W.a_2 refundAmountField = new W.a_2(field5, "amount");
        W.a_2 originalRrnField = new W.a_2(field6, "original_rrn");
        W.a_2 refundRrnField = new W.a_2(field7, "rrn");
        W.a_2 refundAcquirerField = new W.a_2(field8, "acquirer");
        Integer field14 = 14;
        W.a_2 refundTerminalIdField = new W.a_2(field14, "terminal_id");
        W.a_2 refundMerchantIdField = new W.a_2(field15, "merchant_id");
        W.a_2 refundMccField = new W.a_2(field27, "mcc");
        W.a_2 refundSchemeField = new W.a_2(field29, "scheme");
        W.a_2 refundAppVersionField = new W.a_2(field31, "app_version");
        Integer field33 = 33;
        W.a_2 refundMerchantNameField = new W.a_2(field33, "merchant_name");
        Integer field34 = 34;
        W.a_2 refundMerchantAddressField = new W.a_2(field34, "merchant_address");
        Integer field37 = 37;
        // Refund has no card, stan, date, time, approval code, entry mode or verification field.
        Map refundFields = X.s_2.R(refundAmountField, originalRrnField, refundRrnField, refundAcquirerField, refundTerminalIdField, refundMerchantIdField, refundMccField, refundSchemeField, refundAppVersionField, refundMerchantNameField, refundMerchantAddressField, new W.a_2(field37, "ecr_reference"));
        W.a_2 refundEntry = new W.a_2("A2", refundFields);
        // Reversal uses the same numbers and names as purchase, except that aid (field 15) is left
        // out.
        W.a_2 reversalCardField = new W.a_2(field4, "card");
        W.a_2 reversalAmountField = new W.a_2(field5, "amount");
        W.a_2 reversalAcquirerField = new W.a_2(field6, "acquirer");
        W.a_2 reversalStanField = new W.a_2(field7, "stan");
        W.a_2 reversalDateField = new W.a_2(field8, "date");
        W.a_2 reversalTimeField = new W.a_2(field9, "time");
        W.a_2 reversalRrnField = new W.a_2(field10, "rrn");
        W.a_2 reversalApprovalCodeField = new W.a_2(field11, "approval_code");
        W.a_2 reversalTerminalIdField = new W.a_2(field12, "terminal_id");
        W.a_2 reversalMerchantIdField = new W.a_2(field13, "merchant_id");
        W.a_2 reversalEntryModeField = new W.a_2(field24, "entry_mode");
        W.a_2 reversalMccField = new W.a_2(field25, "mcc");
        W.a_2 reversalSchemeField = new W.a_2(field27, "scheme");
        W.a_2 reversalAppVersionField = new W.a_2(field29, "app_version");
        W.a_2 reversalVerificationField = new W.a_2(field30, "verification");
        W.a_2 reversalMerchantNameField = new W.a_2(field31, "merchant_name");
        W.a_2 reversalMerchantAddressField = new W.a_2(field32, "merchant_address");
        W.a_2 reversalEcrReferenceField = new W.a_2(field35, "ecr_reference");
        reversalFieldArray[0] = reversalCardField;
        reversalFieldArray[1] = reversalAmountField;
        reversalFieldArray[2] = reversalAcquirerField;
        reversalFieldArray[3] = reversalStanField;
        reversalFieldArray[4] = reversalDateField;
        reversalFieldArray[5] = reversalTimeField;
        reversalFieldArray[6] = reversalRrnField;
        reversalFieldArray[7] = reversalApprovalCodeField;
        reversalFieldArray[8] = reversalTerminalIdField;
        reversalFieldArray[9] = reversalMerchantIdField;
        reversalFieldArray[10] = reversalEntryModeField;
        reversalFieldArray[11] = reversalMccField;
        reversalFieldArray[12] = reversalSchemeField;
        reversalFieldArray[13] = reversalAppVersionField;
        reversalFieldArray[14] = reversalVerificationField;
        reversalFieldArray[15] = reversalMerchantNameField;
        reversalFieldArray[16] = reversalMerchantAddressField;
        reversalFieldArray[17] = reversalEcrReferenceField;
        Map reversalFields = X.s_2.R(reversalFieldArray);
        W.a_2 reversalEntry = new W.a_2("A5", reversalFields);
        entries[0] = purchaseEntry;
        entries[1] = refundEntry;
        entries[2] = reversalEntry;
        // Keyed by the financial request codes, so register ("A0") has no field map.
        fieldsByCode = X.s_2.R(entries);
        // All 30 slots, 0 through 29, must be filled. From slot 13 on, each entry is stored one
        // step after the next text is built, so the slot order does not follow the line order.
        W.a_2[] messageEntries = new W.a_2[30];
        // In each entry the English text comes first and the Arabic text second. buildMessage
        // passes them in that order.
        W.a_2 notFoundText = new W.a_2("This payment terminal is not on this device anymore.", "جهاز الدفع هذا لم يعد على هذا الجهاز.");
        messageEntries[0] = new W.a_2("not-found", notFoundText);
        W.a_2 busyText = new W.a_2("This payment terminal is already handling a request.", "جهاز الدفع هذا يعالج طلبًا آخر بالفعل.");
        messageEntries[1] = new W.a_2("busy", busyText);
        W.a_2 notAnsweringText = new W.a_2("The payment terminal did not answer. Check the cable and that its screen says the ECR service is listening.", "لم يستجب جهاز الدفع. تحقق من الكابل ومن أن شاشته تقول إن خدمة ECR تستمع.");
        messageEntries[2] = new W.a_2("not-answering", notAnsweringText);
        W.a_2 noAnswerText = new W.a_2("The payment terminal did not answer in time. If it still shows the amount, cancel it on the terminal, then read its last answer from the Payment terminals page before sending again; the card may already have been charged.", "لم يستجب جهاز الدفع في الوقت المحدد. إذا كان لا يزال يعرض المبلغ فألغِه من الجهاز ثم اقرأ آخر رد من صفحة أجهزة الدفع قبل الإرسال مرة أخرى؛ فقد يكون المبلغ خُصم من البطاقة بالفعل.");
        messageEntries[3] = new W.a_2("no-answer", noAnswerText);
        W.a_2 notRegisteredText = new W.a_2("The payment terminal refused the registration.", "رفض جهاز الدفع التسجيل.");
        messageEntries[4] = new W.a_2("not-registered", notRegisteredText);
        W.a_2 notSavedText = new W.a_2("The payment terminal could not be saved on this device.", "تعذر حفظ جهاز الدفع على هذا الجهاز.");
        messageEntries[5] = new W.a_2("not-saved", notSavedText);
        W.a_2 nameRequiredText = new W.a_2("Enter a name for the payment terminal.", "أدخل اسمًا لجهاز الدفع.");
        messageEntries[6] = new W.a_2("name-required", nameRequiredText);
        W.a_2 nameTooLongText = new W.a_2("The payment terminal name is too long.", "اسم جهاز الدفع طويل جدًا.");
        messageEntries[7] = new W.a_2("name-too-long", nameTooLongText);
        W.a_2 portInvalidText = new W.a_2("Choose the terminal's cable from the list.", "اختر كابل الجهاز من القائمة.");
        messageEntries[8] = new W.a_2("port-invalid", portInvalidText);
        W.a_2 notDeletedText = new W.a_2("The payment terminal could not be deleted on this device.", "تعذر حذف جهاز الدفع على هذا الجهاز.");
        messageEntries[9] = new W.a_2("not-deleted", notDeletedText);
        W.a_2 invalidAmountText = new W.a_2("The amount is not valid.", "المبلغ غير صالح.");
        messageEntries[10] = new W.a_2("invalid-amount", invalidAmountText);
        W.a_2 stillOnScreenText = new W.a_2("The terminal still shows a previous request. Finish or cancel it on the terminal, then try again. Nothing was charged for this sale.", "لا يزال الجهاز يعرض طلبًا سابقًا. أكمله أو ألغِه من الجهاز ثم حاول مرة أخرى. لم يُخصم شيء لهذه العملية.");
        messageEntries[11] = new W.a_2("still-on-screen", stillOnScreenText);
        W.a_2 stillBusyText = new W.a_2("The terminal still shows a request. Finish or cancel it on the terminal, then read its last answer again.", "لا يزال الجهاز يعرض طلبًا. أكمله أو ألغِه من الجهاز ثم اقرأ آخر رد مرة أخرى.");
        messageEntries[12] = new W.a_2("still-busy", stillBusyText);
        // This text ends with "reference:" and expects the reference to be passed as the suffix in
        // buildMessage.
        W.a_2 previousChargedText = new W.a_2("The terminal answered a previous request that was approved, not this sale. Nothing was charged for this sale. Refund that approval from the Payment terminals page if it is not wanted, with this reference:", "رد الجهاز على طلب سابق تمت الموافقة عليه، وليس على هذه العملية. لم يُخصم شيء لهذه العملية. أعد مبلغ تلك الموافقة من صفحة أجهزة الدفع إن لم تكن مطلوبة، بهذا المرجع:");
        W.a_2 previousChargedEntry = new W.a_2("previous-charged", previousChargedText);
        W.a_2 previousRecordedText = new W.a_2("The terminal was still busy with a previous request that this device had already recorded. Try again.", "كان الجهاز مشغولًا بطلب سابق سجله هذا الجهاز بالفعل. حاول مرة أخرى.");
        messageEntries[13] = previousChargedEntry;
        W.a_2 previousRecordedEntry = new W.a_2("previous-recorded", previousRecordedText);
        W.a_2 previousEndedText = new W.a_2("The terminal was still busy with a previous request, which ended without a charge. Try again.", "كان الجهاز مشغولًا بطلب سابق انتهى بدون خصم. حاول مرة أخرى.");
        messageEntries[14] = previousRecordedEntry;
        W.a_2 previousEndedEntry = new W.a_2("previous-ended", previousEndedText);
        W.a_2 notChargedText = new W.a_2("The terminal did not answer and reports nothing pending. Nothing was charged.", "لم يستجب الجهاز ولا يوجد طلب معلق. لم يُخصم شيء.");
        messageEntries[15] = previousEndedEntry;
        W.a_2 notChargedEntry = new W.a_2("not-charged", notChargedText);
        W.a_2 notConnectedText = new W.a_2("The payment terminal is not connected to this device.", "جهاز الدفع غير موصول بهذا الجهاز.");
        messageEntries[16] = notChargedEntry;
        W.a_2 notConnectedEntry = new W.a_2("not-connected", notConnectedText);
        W.a_2 notAllowedText = new W.a_2("Access to the payment terminal over USB was not allowed.", "لم يُسمح بالوصول إلى جهاز الدفع عبر USB.");
        messageEntries[17] = notConnectedEntry;
        W.a_2 notAllowedEntry = new W.a_2("not-allowed", notAllowedText);
        W.a_2 cableDroppedText = new W.a_2("The cable dropped while talking to the payment terminal. If the terminal shows the amount, cancel it there, then read its last answer.", "انقطع الكابل أثناء التواصل مع جهاز الدفع. إذا كان الجهاز يعرض المبلغ فألغِه هناك ثم اقرأ آخر رد.");
        messageEntries[18] = notAllowedEntry;
        W.a_2 cableDroppedEntry = new W.a_2("cable-dropped", cableDroppedText);
        W.a_2 deviceErrorText = new W.a_2("Something went wrong on this device while talking to the payment terminal. Read its last answer before trying again.", "حدث خطأ على هذا الجهاز أثناء التواصل مع جهاز الدفع. اقرأ آخر رد قبل المحاولة مرة أخرى.");
        messageEntries[19] = cableDroppedEntry;
        W.a_2 deviceErrorEntry = new W.a_2("device-error", deviceErrorText);
        W.a_2 chargeNotFoundText = new W.a_2("This card payment is not on this device.", "هذه الدفعة بالبطاقة ليست على هذا الجهاز.");
        messageEntries[20] = deviceErrorEntry;
        W.a_2 chargeNotFoundEntry = new W.a_2("charge-not-found", chargeNotFoundText);
        W.a_2 chargeHasInvoiceText = new W.a_2("This card payment belongs to an invoice. Its money goes back by returning that invoice.", "هذه الدفعة بالبطاقة تابعة لفاتورة. يعود مبلغها بإرجاع تلك الفاتورة.");
        messageEntries[21] = chargeNotFoundEntry;
        W.a_2 chargeHasInvoiceEntry = new W.a_2("charge-has-invoice", chargeHasInvoiceText);
        W.a_2 chargeRefundedText = new W.a_2("This card payment was already refunded in full.", "أُعيد مبلغ هذه الدفعة بالبطاقة بالكامل بالفعل.");
        messageEntries[22] = chargeHasInvoiceEntry;
        W.a_2 chargeRefundedEntry = new W.a_2("charge-refunded", chargeRefundedText);
        W.a_2 rrnInvalidText = new W.a_2("This card payment has no valid reference number (RRN), so the terminal cannot refund it.", "لا يوجد لهذه الدفعة بالبطاقة رقم مرجعي صالح، لذلك لا يستطيع الجهاز إعادة مبلغها.");
        messageEntries[23] = chargeRefundedEntry;
        W.a_2 rrnInvalidEntry = new W.a_2("rrn-invalid", rrnInvalidText);
        W.a_2 saleNotFoundText = new W.a_2("The sale was not found on this device.", "فاتورة البيع غير موجودة على هذا الجهاز.");
        messageEntries[24] = rrnInvalidEntry;
        W.a_2 saleNotFoundEntry = new W.a_2("sale-not-found", saleNotFoundText);
        W.a_2 saleOnAnotherDeviceText = new W.a_2("This sale was paid on the payment terminal of another device, so this device cannot refund its card. Refund it in cash, or return it on the device that took the payment.", "دُفعت فاتورة البيع هذه على جهاز دفع لجهاز آخر، لذلك لا يستطيع هذا الجهاز إعادة مبلغ بطاقتها. أعده نقدًا، أو أرجعها على الجهاز الذي أخذ الدفعة.");
        messageEntries[25] = saleNotFoundEntry;
        W.a_2 saleOnAnotherDeviceEntry = new W.a_2("sale-on-another-device", saleOnAnotherDeviceText);
        W.a_2 saleNotSentText = new W.a_2("The sale invoice has not reached the server yet. Send it first, then return it.", "فاتورة البيع لم تصل إلى الخادم بعد. أرسلها أولًا ثم أرجعها.");
        messageEntries[26] = saleOnAnotherDeviceEntry;
        W.a_2 saleNotSentEntry = new W.a_2("sale-not-sent", saleNotSentText);
        W.a_2 saleNoCardPaymentText = new W.a_2("This sale has no card payment from a payment terminal to refund.", "لا توجد لفاتورة البيع هذه دفعة بالبطاقة من جهاز دفع لإعادة مبلغها.");
        messageEntries[27] = saleNotSentEntry;
        W.a_2 saleNoCardPaymentEntry = new W.a_2("sale-no-card-payment", saleNoCardPaymentText);
        W.a_2 refundTooMuchText = new W.a_2("The refund is more than what is left of the card payment of this sale.", "مبلغ الاسترداد أكبر من المتبقي من الدفعة بالبطاقة لهذه الفاتورة.");
        messageEntries[28] = saleNoCardPaymentEntry;
        messageEntries[29] = new W.a_2("refund-too-much", refundTooMuchText);
        messages = X.s_2.R(messageEntries);
    }

    /**
     * Builds a failure response carrying the message for the code, then adds the given data object
     * under "data". The put returns the same object.
     */
    public static final JSONObject buildResponseWithData(String code, String text, JSONObject data) throws JSONException {
        JSONObject response = ApiResponses.failure(TerminalProtocol.buildMessage(code, text)).put("data", data);
        return response;
    }

    /**
     * Uses no suffix and an empty data object, so the response always has a "data" key.
     */
    public static JSONObject buildResponse(String code) throws JSONException {
        return TerminalProtocol.buildResponseWithData(code, "", new JSONObject());
    }

    /**
     * Looks up the English and Arabic text for the code and optionally adds the same suffix to
     * both.
     */
    public static final JSONObject buildMessage(String code, String suffix) {
        Object messageTable = messages;
        W.a_2 entry = (W.a_2) ((Map) messageTable).get(code);
        // Any code missing from the table gets the "device-error" text instead of failing, so a
        // misspelled code still produces a message.
        if (entry == null) {
            entry = (W.a_2) X.s_2.P((Map) messageTable, "device-error");
        }
        // With an empty suffix the stored texts are returned unchanged. A null suffix throws here,
        // so callers pass "" when there is nothing to add.
        if (suffix.length() == 0) {
            return ApiResponses.bilingualMessage((String) entry.a, (String) entry.b);
        }
        // The suffix is added after one space and is not translated. For example,
        // "previous-charged" with suffix "123456" ends with "reference: 123456" in English and
        // "بهذا المرجع: 123456" in Arabic.
        return ApiResponses.bilingualMessage(entry.a + " " + suffix, entry.b + " " + suffix);
    }
}
