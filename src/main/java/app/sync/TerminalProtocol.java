/*
 * Provides the fixed tables for the payment-terminal protocol and turns a message key into a
 * bilingual failure response. All fields are static and are assigned once, in the static
 * initializer. They hold the input patterns, the request and response code sets, a map from each
 * financial request code to its numbered field positions and field names, and a table of thirty
 * keys, each paired with English and Arabic text. buildResponse delegates to
 * buildResponseWithData, which gets the text from buildMessage, passes it to ApiResponses.failure
 * and then attaches a data object. No method here writes to the tables, so lookups depend only on
 * what the initializer built.
 */
package app.sync;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

/** The pure vocabulary and assembly of the payment-terminal protocol. */
public abstract class TerminalProtocol {
    /**
     * Anchored at both ends, so the whole string must be five hex groups of 8, 4, 4, 4 and 12
     * characters joined by dashes. Either letter case is accepted.
     */
    public static final Regex uuidPattern = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Only lowercase hex is accepted after the "usb:" prefix, with one to four digits in each of
     * the two colon-separated parts. "usb:1a:2b" matches, while "usb:1A:2b" and "usb:12345:1" do
     * not.
     */
    public static final Regex usbIdPattern = new Regex("^usb:[0-9a-f]{1,4}:[0-9a-f]{1,4}$");
    /**
     * Group 1 captures one to ten whole digits and the optional group 2 captures one or two
     * decimal digits. So "12.5" yields "12" and "5", "12" leaves group 2 unmatched, and "12.",
     * ".5" and "1.234" all fail.
     */
    public static final Regex amountPattern = new Regex("^(\\d{1,10})(?:\\.(\\d{1,2}))?$");
    /**
     * Accepts a run of 6 to 20 digits and nothing else, so signs, spaces and separators fail, and
     * so do shorter or longer runs.
     */
    public static final Regex digitsPattern = new Regex("^\\d{6,20}$");
    /**
     * Exactly one uppercase letter followed by one digit; the request codes below, such as "A1",
     * have this shape.
     */
    public static final Regex letterDigitPattern = new Regex("^[A-Z]\\d$");
    /**
     * Maps an operation name to its two-character request code. "register" is the only name whose
     * code, A0, is left out of financialCodes and requestNames.
     */
    public static final Map<String, String> requestCodes = MapsKt.mapOf(new Pair("register", "A0"), new Pair("purchase", "A1"), new Pair("refund", "A2"), new Pair("reversal", "A5"));
    /**
     * The codes of the three financial requests, which are also exactly the keys of fieldsByCode.
     * It is typed as a raw Set, so contains accepts any object.
     */
    public static final Set financialCodes = SetsKt.setOf(new String[]{"A1", "A2", "A5"});
    /**
     * The reverse of requestCodes, for the financial codes only, so looking up "A0" gives null. It
     * is declared as Object, so callers must cast it to Map before a lookup.
     */
    public static final Object requestNames = MapsKt.mapOf(new Pair("A1", "purchase"), new Pair("A2", "refund"), new Pair("A5", "reversal"));
    /**
     * Membership is by exact string, so "00" and "000" are separate entries, and a code such as
     * "0" or "0000" is not in the set. No numeric normalizing happens here.
     */
    public static final Set approvedResponseCodes = SetsKt.setOf(new String[]{"000", "00", "001", "003", "007", "087", "089", "060", "061"});
    public static final Set responseCodes989To1001 = SetsKt.setOf(new String[]{"989", "993", "1001"});
    /**
     * Shares "00" and "000" with approvedResponseCodes, so one code can be a member of both sets.
     */
    public static final Set successResponseCodes = SetsKt.setOf(new String[]{"00", "000", "800", "1004"});
    public static final Set responseCodes985To1008 = SetsKt.setOf(new String[]{"985", "1003", "1008"});
    /**
     * Set in the static initializer with the pattern yyyy-MM-dd: a four-digit year, then a
     * two-digit month and day, separated by dashes.
     */
    public static final DateTimeFormatter dateFormatter;
    /**
     * Declared as Object. At runtime it holds a Map from request code to a Map of Integer field
     * position to field name, built in the static initializer.
     */
    public static final Object fieldsByCode;
    /**
     * Declared as Object. At runtime it holds a Map from message key to a Pair whose first value
     * is the English text and whose second is the Arabic, and buildMessage reads it.
     */
    public static final Object messages;

    static {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        dateFormatter = formatter;
        // Three slots, one per financial request code. The purchase and reversal field arrays are
        // sized 19 and 18 to match the number of pairs assigned into them.
        Pair[] entries = new Pair[3];
        Pair[] reversalFieldArray = new Pair[18];
        Pair[] purchaseFieldArray = new Pair[19];
        // Each Integer is a field position in the terminal's message, and each Pair maps that
        // position to the name used for it. The boxed positions are reused by the refund and
        // reversal layouts below.
        Integer field4 = 4;
        Pair cardField = new Pair(field4, "card");
        Integer field5 = 5;
        Pair amountField = new Pair(field5, "amount");
        Integer field6 = 6;
        Pair acquirerField = new Pair(field6, "acquirer");
        Integer field7 = 7;
        Pair stanField = new Pair(field7, "stan");
        Integer field8 = 8;
        Pair dateField = new Pair(field8, "date");
        Integer field9 = 9;
        Pair timeField = new Pair(field9, "time");
        Integer field10 = 10;
        Pair rrnField = new Pair(field10, "rrn");
        Integer field11 = 11;
        Pair approvalCodeField = new Pair(field11, "approval_code");
        Integer field12 = 12;
        Pair terminalIdField = new Pair(field12, "terminal_id");
        Integer field13 = 13;
        Pair merchantIdField = new Pair(field13, "merchant_id");
        Integer field15 = 15;
        Pair aidField = new Pair(field15, "aid");
        Integer field24 = 24;
        Pair entryModeField = new Pair(field24, "entry_mode");
        Integer field25 = 25;
        Pair mccField = new Pair(field25, "mcc");
        Integer field27 = 27;
        Pair schemeField = new Pair(field27, "scheme");
        Integer field29 = 29;
        Pair appVersionField = new Pair(field29, "app_version");
        Integer field30 = 30;
        Pair verificationField = new Pair(field30, "verification");
        Integer field31 = 31;
        Pair merchantNameField = new Pair(field31, "merchant_name");
        Integer field32 = 32;
        Pair merchantAddressField = new Pair(field32, "merchant_address");
        Integer field35 = 35;
        Pair ecrReferenceField = new Pair(field35, "ecr_reference");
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
        // Purchase fields sit at positions 4 to 13, 15, 24, 25, 27, 29 to 32 and 35. Positions in
        // between have no name, so a lookup for them returns null.
        Map purchaseFields = MapsKt.mapOf(purchaseFieldArray);
        Pair purchaseEntry = new Pair("A1", purchaseFields);
        // The refund layout differs from purchase: the same name sits at other positions, such as
        // terminal_id at 14 instead of 12 and ecr_reference at 37 instead of 35, and position 6
        // holds original_rrn. A field name must therefore be resolved through the map for the
        // request's own code, not taken from another code's map.
        Pair refundAmountField = new Pair(field5, "amount");
        Pair originalRrnField = new Pair(field6, "original_rrn");
        Pair refundRrnField = new Pair(field7, "rrn");
        Pair refundAcquirerField = new Pair(field8, "acquirer");
        Integer field14 = 14;
        Pair refundTerminalIdField = new Pair(field14, "terminal_id");
        Pair refundMerchantIdField = new Pair(field15, "merchant_id");
        Pair refundMccField = new Pair(field27, "mcc");
        Pair refundSchemeField = new Pair(field29, "scheme");
        Pair refundAppVersionField = new Pair(field31, "app_version");
        Integer field33 = 33;
        Pair refundMerchantNameField = new Pair(field33, "merchant_name");
        Integer field34 = 34;
        Pair refundMerchantAddressField = new Pair(field34, "merchant_address");
        Integer field37 = 37;
        // Twelve fields in all. Refund has no entries for card, stan, date, time, approval_code,
        // aid, entry_mode or verification.
        Map refundFields = MapsKt.mapOf(refundAmountField, originalRrnField, refundRrnField, refundAcquirerField, refundTerminalIdField, refundMerchantIdField, refundMccField, refundSchemeField, refundAppVersionField, refundMerchantNameField, refundMerchantAddressField, new Pair(field37, "ecr_reference"));
        Pair refundEntry = new Pair("A2", refundFields);
        // The reversal layout repeats the purchase layout position for position, except that
        // position 15 (aid) is absent, which gives 18 fields instead of 19.
        Pair reversalCardField = new Pair(field4, "card");
        Pair reversalAmountField = new Pair(field5, "amount");
        Pair reversalAcquirerField = new Pair(field6, "acquirer");
        Pair reversalStanField = new Pair(field7, "stan");
        Pair reversalDateField = new Pair(field8, "date");
        Pair reversalTimeField = new Pair(field9, "time");
        Pair reversalRrnField = new Pair(field10, "rrn");
        Pair reversalApprovalCodeField = new Pair(field11, "approval_code");
        Pair reversalTerminalIdField = new Pair(field12, "terminal_id");
        Pair reversalMerchantIdField = new Pair(field13, "merchant_id");
        Pair reversalEntryModeField = new Pair(field24, "entry_mode");
        Pair reversalMccField = new Pair(field25, "mcc");
        Pair reversalSchemeField = new Pair(field27, "scheme");
        Pair reversalAppVersionField = new Pair(field29, "app_version");
        Pair reversalVerificationField = new Pair(field30, "verification");
        Pair reversalMerchantNameField = new Pair(field31, "merchant_name");
        Pair reversalMerchantAddressField = new Pair(field32, "merchant_address");
        Pair reversalEcrReferenceField = new Pair(field35, "ecr_reference");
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
        Map reversalFields = MapsKt.mapOf(reversalFieldArray);
        Pair reversalEntry = new Pair("A5", reversalFields);
        entries[0] = purchaseEntry;
        entries[1] = refundEntry;
        entries[2] = reversalEntry;
        // A code outside A1, A2 and A5, including the register code A0, has no entry here, so a
        // lookup yields null rather than a field map.
        fieldsByCode = MapsKt.mapOf(entries);
        // Each index from 0 to 29 is assigned exactly once. Several Pairs are created a line or
        // more before the slot they land in, so the slot number, not the line order, fixes their
        // place in the array. mapOf keeps the last value for a repeated key, and every key here is
        // distinct.
        Pair[] messageEntries = new Pair[30];
        Pair notFoundText = new Pair("This payment terminal is not on this device anymore.", "جهاز الدفع هذا لم يعد على هذا الجهاز.");
        messageEntries[0] = new Pair("not-found", notFoundText);
        Pair busyText = new Pair("This payment terminal is already handling a request.", "جهاز الدفع هذا يعالج طلبًا آخر بالفعل.");
        messageEntries[1] = new Pair("busy", busyText);
        Pair notAnsweringText = new Pair("The payment terminal did not answer. Check the cable and that its screen says the ECR service is listening.", "لم يستجب جهاز الدفع. تحقق من الكابل ومن أن شاشته تقول إن خدمة ECR تستمع.");
        messageEntries[2] = new Pair("not-answering", notAnsweringText);
        Pair noAnswerText = new Pair("The payment terminal did not answer in time. If it still shows the amount, cancel it on the terminal, then read its last answer from the Payment terminals page before sending again; the card may already have been charged.", "لم يستجب جهاز الدفع في الوقت المحدد. إذا كان لا يزال يعرض المبلغ فألغِه من الجهاز ثم اقرأ آخر رد من صفحة أجهزة الدفع قبل الإرسال مرة أخرى؛ فقد يكون المبلغ خُصم من البطاقة بالفعل.");
        messageEntries[3] = new Pair("no-answer", noAnswerText);
        Pair notRegisteredText = new Pair("The payment terminal refused the registration.", "رفض جهاز الدفع التسجيل.");
        messageEntries[4] = new Pair("not-registered", notRegisteredText);
        Pair notSavedText = new Pair("The payment terminal could not be saved on this device.", "تعذر حفظ جهاز الدفع على هذا الجهاز.");
        messageEntries[5] = new Pair("not-saved", notSavedText);
        Pair nameRequiredText = new Pair("Enter a name for the payment terminal.", "أدخل اسمًا لجهاز الدفع.");
        messageEntries[6] = new Pair("name-required", nameRequiredText);
        Pair nameTooLongText = new Pair("The payment terminal name is too long.", "اسم جهاز الدفع طويل جدًا.");
        messageEntries[7] = new Pair("name-too-long", nameTooLongText);
        Pair portInvalidText = new Pair("Choose the terminal's cable from the list.", "اختر كابل الجهاز من القائمة.");
        messageEntries[8] = new Pair("port-invalid", portInvalidText);
        Pair notDeletedText = new Pair("The payment terminal could not be deleted on this device.", "تعذر حذف جهاز الدفع على هذا الجهاز.");
        messageEntries[9] = new Pair("not-deleted", notDeletedText);
        Pair invalidAmountText = new Pair("The amount is not valid.", "المبلغ غير صالح.");
        messageEntries[10] = new Pair("invalid-amount", invalidAmountText);
        Pair stillOnScreenText = new Pair("The terminal still shows a previous request. Finish or cancel it on the terminal, then try again. Nothing was charged for this sale.", "لا يزال الجهاز يعرض طلبًا سابقًا. أكمله أو ألغِه من الجهاز ثم حاول مرة أخرى. لم يُخصم شيء لهذه العملية.");
        messageEntries[11] = new Pair("still-on-screen", stillOnScreenText);
        Pair stillBusyText = new Pair("The terminal still shows a request. Finish or cancel it on the terminal, then read its last answer again.", "لا يزال الجهاز يعرض طلبًا. أكمله أو ألغِه من الجهاز ثم اقرأ آخر رد مرة أخرى.");
        messageEntries[12] = new Pair("still-busy", stillBusyText);
        // Both texts end with a colon because buildMessage appends a space and the caller's
        // suffix, such as a reference number, to each language.
        Pair previousChargedText = new Pair("The terminal answered a previous request that was approved, not this sale. Nothing was charged for this sale. Refund that approval from the Payment terminals page if it is not wanted, with this reference:", "رد الجهاز على طلب سابق تمت الموافقة عليه، وليس على هذه العملية. لم يُخصم شيء لهذه العملية. أعد مبلغ تلك الموافقة من صفحة أجهزة الدفع إن لم تكن مطلوبة، بهذا المرجع:");
        Pair previousChargedEntry = new Pair("previous-charged", previousChargedText);
        Pair previousRecordedText = new Pair("The terminal was still busy with a previous request that this device had already recorded. Try again.", "كان الجهاز مشغولًا بطلب سابق سجله هذا الجهاز بالفعل. حاول مرة أخرى.");
        messageEntries[13] = previousChargedEntry;
        Pair previousRecordedEntry = new Pair("previous-recorded", previousRecordedText);
        Pair previousEndedText = new Pair("The terminal was still busy with a previous request, which ended without a charge. Try again.", "كان الجهاز مشغولًا بطلب سابق انتهى بدون خصم. حاول مرة أخرى.");
        messageEntries[14] = previousRecordedEntry;
        Pair previousEndedEntry = new Pair("previous-ended", previousEndedText);
        Pair notChargedText = new Pair("The terminal did not answer and reports nothing pending. Nothing was charged.", "لم يستجب الجهاز ولا يوجد طلب معلق. لم يُخصم شيء.");
        messageEntries[15] = previousEndedEntry;
        Pair notChargedEntry = new Pair("not-charged", notChargedText);
        Pair notConnectedText = new Pair("The payment terminal is not connected to this device.", "جهاز الدفع غير موصول بهذا الجهاز.");
        messageEntries[16] = notChargedEntry;
        Pair notConnectedEntry = new Pair("not-connected", notConnectedText);
        Pair notAllowedText = new Pair("Access to the payment terminal over USB was not allowed.", "لم يُسمح بالوصول إلى جهاز الدفع عبر USB.");
        messageEntries[17] = notConnectedEntry;
        Pair notAllowedEntry = new Pair("not-allowed", notAllowedText);
        Pair cableDroppedText = new Pair("The cable dropped while talking to the payment terminal. If the terminal shows the amount, cancel it there, then read its last answer.", "انقطع الكابل أثناء التواصل مع جهاز الدفع. إذا كان الجهاز يعرض المبلغ فألغِه هناك ثم اقرأ آخر رد.");
        messageEntries[18] = notAllowedEntry;
        Pair cableDroppedEntry = new Pair("cable-dropped", cableDroppedText);
        Pair deviceErrorText = new Pair("Something went wrong on this device while talking to the payment terminal. Read its last answer before trying again.", "حدث خطأ على هذا الجهاز أثناء التواصل مع جهاز الدفع. اقرأ آخر رد قبل المحاولة مرة أخرى.");
        messageEntries[19] = cableDroppedEntry;
        Pair deviceErrorEntry = new Pair("device-error", deviceErrorText);
        Pair chargeNotFoundText = new Pair("This card payment is not on this device.", "هذه الدفعة بالبطاقة ليست على هذا الجهاز.");
        messageEntries[20] = deviceErrorEntry;
        Pair chargeNotFoundEntry = new Pair("charge-not-found", chargeNotFoundText);
        Pair chargeHasInvoiceText = new Pair("This card payment belongs to an invoice. Its money goes back by returning that invoice.", "هذه الدفعة بالبطاقة تابعة لفاتورة. يعود مبلغها بإرجاع تلك الفاتورة.");
        messageEntries[21] = chargeNotFoundEntry;
        Pair chargeHasInvoiceEntry = new Pair("charge-has-invoice", chargeHasInvoiceText);
        Pair chargeRefundedText = new Pair("This card payment was already refunded in full.", "أُعيد مبلغ هذه الدفعة بالبطاقة بالكامل بالفعل.");
        messageEntries[22] = chargeHasInvoiceEntry;
        Pair chargeRefundedEntry = new Pair("charge-refunded", chargeRefundedText);
        Pair rrnInvalidText = new Pair("This card payment has no valid reference number (RRN), so the terminal cannot refund it.", "لا يوجد لهذه الدفعة بالبطاقة رقم مرجعي صالح، لذلك لا يستطيع الجهاز إعادة مبلغها.");
        messageEntries[23] = chargeRefundedEntry;
        Pair rrnInvalidEntry = new Pair("rrn-invalid", rrnInvalidText);
        Pair saleNotFoundText = new Pair("The sale was not found on this device.", "فاتورة البيع غير موجودة على هذا الجهاز.");
        messageEntries[24] = rrnInvalidEntry;
        Pair saleNotFoundEntry = new Pair("sale-not-found", saleNotFoundText);
        Pair saleOnAnotherDeviceText = new Pair("This sale was paid on the payment terminal of another device, so this device cannot refund its card. Refund it in cash, or return it on the device that took the payment.", "دُفعت فاتورة البيع هذه على جهاز دفع لجهاز آخر، لذلك لا يستطيع هذا الجهاز إعادة مبلغ بطاقتها. أعده نقدًا، أو أرجعها على الجهاز الذي أخذ الدفعة.");
        messageEntries[25] = saleNotFoundEntry;
        Pair saleOnAnotherDeviceEntry = new Pair("sale-on-another-device", saleOnAnotherDeviceText);
        Pair saleNotSentText = new Pair("The sale invoice has not reached the server yet. Send it first, then return it.", "فاتورة البيع لم تصل إلى الخادم بعد. أرسلها أولًا ثم أرجعها.");
        messageEntries[26] = saleOnAnotherDeviceEntry;
        Pair saleNotSentEntry = new Pair("sale-not-sent", saleNotSentText);
        Pair saleNoCardPaymentText = new Pair("This sale has no card payment from a payment terminal to refund.", "لا توجد لفاتورة البيع هذه دفعة بالبطاقة من جهاز دفع لإعادة مبلغها.");
        messageEntries[27] = saleNotSentEntry;
        Pair saleNoCardPaymentEntry = new Pair("sale-no-card-payment", saleNoCardPaymentText);
        Pair refundTooMuchText = new Pair("The refund is more than what is left of the card payment of this sale.", "مبلغ الاسترداد أكبر من المتبقي من الدفعة بالبطاقة لهذه الفاتورة.");
        messageEntries[28] = saleNoCardPaymentEntry;
        messageEntries[29] = new Pair("refund-too-much", refundTooMuchText);
        // Iteration follows array order because mapOf keeps insertion order, but lookups by key do
        // not depend on that order.
        messages = MapsKt.mapOf(messageEntries);
    }

    /**
     * Builds the failure envelope from ApiResponses.failure around the message for code and text,
     * then adds data under the "data" key. JSONObject.put returns the same object, so the returned
     * response carries both.
     */
    public static final JSONObject buildResponseWithData(String code, String text, JSONObject data) throws JSONException {
        JSONObject response = ApiResponses.failure(TerminalProtocol.buildMessage(code, text)).put("data", data);
        return response;
    }

    /**
     * A shortcut for a response with no suffix and an empty data object. Every response built here
     * goes through ApiResponses.failure, so this serves failure replies.
     */
    public static JSONObject buildResponse(String code) throws JSONException {
        return TerminalProtocol.buildResponseWithData(code, "", new JSONObject());
    }

    /**
     * Resolves code to its English/Arabic pair and wraps both texts with
     * ApiResponses.bilingualMessage, each followed by suffix when one is given.
     */
    public static final JSONObject buildMessage(String code, String suffix) {
        Object messageTable = messages;
        Pair entry = (Pair) ((Map) messageTable).get(code);
        // Unknown codes fall back to the "device-error" text rather than failing. getValue would
        // throw if that key were missing, but the initializer always adds it.
        if (entry == null) {
            entry = (Pair) MapsKt.getValue((Map) messageTable, "device-error");
        }
        // suffix must not be null, because length() is called on it. An empty suffix returns the
        // texts unchanged, so no trailing space is added.
        if (suffix.length() == 0) {
            return ApiResponses.bilingualMessage((String) entry.getFirst(), (String) entry.getSecond());
        }
        // Both languages get one space and the same suffix. For "previous-charged" with the suffix
        // "123456", the English text ends "with this reference: 123456".
        return ApiResponses.bilingualMessage(entry.getFirst() + " " + suffix, entry.getSecond() + " " + suffix);
    }
}
