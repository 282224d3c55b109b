/*
 * Drives the card terminal channels through the page bridge as the page calls them, with
 * CardTerminal plugged in on a USB port, and checks three things: the bridge's answers, the rows
 * in card_payments and the messages the terminal received. Answers are envelopes. A success
 * carries data, and a refusal carries errors whose first entry holds the English text. The helpers
 * unwrap both kinds and map a refusal text back to its TerminalProtocol message code. The Config
 * swaps in the listed shadow classes for the terminal connection and the USB permission dialog.
 * The tests cover saving, registering, charging and refunding, recovering lost answers with ENQ,
 * and busy, unplugged and refused terminals.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.stubs.CardTerminal;
import app.stubs.CardTerminalConnection;
import app.stubs.UsbPermissionDialog;
import app.stubs.UsbPrinter;
import app.sync.TerminalProtocol;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card terminal on USB, played as the page plays it, against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CardTerminalConnection.class, UsbPermissionDialog.class})
public class TerminalTest {
    // Runs once before the class's tests, so every PageHarness in them talks to the same server.
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    /** Saves a terminal on the plugged-in cable and returns its uuid. */
    private static String saveTerminal(PageHarness page) throws Exception {
        // Without a uuid, saveTerminal creates a new entry. The port must be one the cable list
        // offers. The whole answer is the assertion message, so a refusal shows its reason.
        JSONObject saved = (JSONObject) page.call("saveTerminal", new JSONObject().put("name", "Till 1").put("port", CardTerminal.PORT));
        assertTrue(saved.toString(), saved.getBoolean("success"));
        // The new terminal's uuid is found under data.payment_terminal.
        return saved.getJSONObject("data").getJSONObject("payment_terminal").getString("uuid");
    }

    private static String registeredTerminal(PageHarness page) throws Exception {
        String uuid = saveTerminal(page);
        // Registration needs the cable plugged in and the user's leave, as
        // aTerminalWithoutItsCableIsNotConnected and aTerminalTheUserRefusesIsNotUsed show.
        JSONObject registered = (JSONObject) page.call("registerTerminal", uuid);
        assertTrue(registered.toString(), registered.getBoolean("success"));
        return uuid;
    }

    // Fails with the whole answer as its message unless success is true, and otherwise returns
    // only the data object.
    private static JSONObject succeeded(Object answer) throws Exception {
        JSONObject object = (JSONObject) answer;
        assertTrue(object.toString(), object.getBoolean("success"));
        return object.getJSONObject("data");
    }

    /** The English text of a refusal, which names its reason. */
    private static String refusal(Object answer) throws Exception {
        JSONObject object = (JSONObject) answer;
        assertFalse(object.toString(), object.getBoolean("success"));
        // Only the first error's English text is read. Other errors and other languages are
        // ignored.
        return object.getJSONArray("errors").getJSONObject(0).getString("en");
    }

    private static List<String> cardPayments(PageHarness page, String company) {
        // Ordering by rowid returns the rows in insert order, so index 0 is the oldest card
        // payment.
        return page.app.getDatabase().queryStrings("SELECT data FROM card_payments WHERE company_uuid = ? ORDER BY rowid", company);
    }

    @Test
    public void aTerminalIsSavedOnACableListedAndDeleted() throws Exception {
        PageHarness page = new PageHarness();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        // With only CardTerminal plugged in, exactly one cable is offered, at CardTerminal.PORT.
        JSONArray cables = (JSONArray) page.call("terminalCables");
        assertEquals(1, cables.length());
        assertEquals(CardTerminal.PORT, cables.getJSONObject(0).getString("port"));

        // A name of only a space is refused as if empty, so the name must be checked after
        // trimming.
        assertEquals("Enter a name for the payment terminal.", refusal(page.call("saveTerminal", new JSONObject().put("name", " ").put("port", CardTerminal.PORT))));
        // A port that is not in the cable list is refused, even when the name is valid.
        assertEquals("Choose the terminal's cable from the list.", refusal(page.call("saveTerminal", new JSONObject().put("name", "Till").put("port", "usb:1209"))));
        String uuid = saveTerminal(page);
        // Passing the existing uuid updates that terminal in place: the listing below still has
        // one entry, now named "Front till".
        succeeded(page.call("saveTerminal", new JSONObject().put("uuid", uuid).put("name", "Front till").put("port", CardTerminal.PORT)));

        JSONArray listed = succeeded(page.call("listTerminals")).getJSONArray("payment_terminals");
        assertEquals(1, listed.length());
        assertEquals("Front till", listed.getJSONObject(0).getString("name"));
        // connected follows whether the saved port is plugged in right now. After unplugging, it
        // turns false and the cable list empties, while the saved terminal stays.
        assertTrue(listed.getJSONObject(0).getBoolean("connected"));
        terminal.unplug();
        assertFalse(succeeded(page.call("listTerminals")).getJSONArray("payment_terminals").getJSONObject(0).getBoolean("connected"));
        assertEquals(0, ((JSONArray) page.call("terminalCables")).length());

        // The first delete succeeds. A second delete of the same uuid is refused because the entry
        // is gone, and the listing is then empty.
        succeeded(page.call("deleteTerminal", uuid));
        assertEquals("This payment terminal is not on this device anymore.", refusal(page.call("deleteTerminal", uuid)));
        assertEquals(0, succeeded(page.call("listTerminals")).getJSONArray("payment_terminals").length());
    }

    @Test
    public void aUsbPrinterIsNotOfferedAsATerminalCable() throws Exception {
        PageHarness page = new PageHarness();
        CardTerminal.plugIn(page.app, true);
        // A printer is attached next to the terminal, yet the cable list still offers only the
        // terminal's port.
        UsbPrinter.attach(page.app, "/dev/bus/usb/001/009", 0x0fe6, 0x811e, "Receipt80", true);
        JSONArray cables = (JSONArray) page.call("terminalCables");
        assertEquals(1, cables.length());
        assertEquals(CardTerminal.PORT, cables.getJSONObject(0).getString("port"));
    }

    @Test
    public void registeringStoresTheTerminalIdTheTerminalAnswers() throws Exception {
        PageHarness page = new PageHarness();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = saveTerminal(page);
        JSONObject data = succeeded(page.call("registerTerminal", uuid));
        // The terminal must have produced an id, and the same id must appear in the register
        // result, in the saved terminal record and in the later listing.
        assertNotNull(terminal.terminalId());
        assertEquals(terminal.terminalId(), data.getJSONObject("result").getString("terminal_id"));
        assertEquals(terminal.terminalId(), data.getJSONObject("payment_terminal").getString("terminal_id"));
        JSONObject listed = succeeded(page.call("listTerminals")).getJSONArray("payment_terminals").getJSONObject(0);
        assertEquals(terminal.terminalId(), listed.getString("terminal_id"));
    }

    @Test
    public void anApprovedChargeIsStoredAsTheCompanysCardPayment() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);

        // An amount with three decimals, such as 12.505, is refused before anything reaches the
        // terminal. The amount "12.5" is accepted and stored as "12.50".
        assertEquals("invalid-amount", refusalCode(page.call("chargeCard", company, uuid, "12.505")));
        JSONObject data = succeeded(page.call("chargeCard", company, uuid, "12.5"));
        assertTrue(data.getJSONObject("result").getBoolean("approved"));
        JSONObject payment = data.getJSONObject("card_payment");
        assertEquals("12.50", payment.getString("amount"));
        assertEquals("purchase", payment.getString("kind"));
        assertEquals(uuid, payment.getString("payment_terminal_id"));
        // The terminal was asked for its last answer first, then got the amount in cents.
        List<List<String>> heard = terminal.heard;
        // Each heard entry is one message split into fields. The second-to-last is a bare ENQ. The
        // last carries the amount in cents, zero-padded to 12 digits: 12.50 becomes 1250, then
        // "000000001250".
        assertEquals(List.of("ENQ"), heard.get(heard.size() - 2));
        assertEquals("000000001250", heard.get(heard.size() - 1).get(1));

        List<String> stored = cardPayments(page, company);
        assertEquals(1, stored.size());
        // The stored row's data JSON must carry the same rrn as the answer, which links the row to
        // this charge.
        assertEquals(payment.getString("rrn"), new JSONObject(stored.get(0)).getString("rrn"));
    }

    @Test
    public void aSaleIsRefundedOnlyUpToWhatItsCardPaymentCharged() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);
        JSONObject payment = succeeded(page.call("chargeCard", company, uuid, "11.50")).getJSONObject("card_payment");

        // One line of 10.00 plus 15% tax, 1.50, gives 11.50, which equals the charged amount and
        // the attached card payment. That total is the ceiling for refunds.
        JSONObject line = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("item_uuid", JSONObject.NULL)
                .put("name", "Tea").put("quantity", 1).put("price", "10.00").put("tax_percentage", "15")
                .put("subtotal", "10.00").put("tax", "1.50").put("total", "11.50").put("returned_quantity", 0);
        JSONObject invoice = new JSONObject().put("type", "sale").put("items", new JSONArray().put(line))
                .put("subtotal", "10.00").put("discount", "0.00").put("tax", "1.50").put("total", "11.50")
                .put("payment_method", "card").put("payments", new JSONArray().put(new JSONObject().put("method", "card").put("amount", "11.50")))
                .put("card_payments", new JSONArray().put(payment))
                .put("company", new JSONObject().put("time_zone", "Asia/Riyadh"));
        // After posting, the test polls every 20 ms for up to 20 seconds until the sale's row
        // shows uploaded = 1, and only then starts refunding.
        String sale = succeeded(page.call("postInvoice", company, invoice, "")).getJSONObject("invoice").getString("uuid");
        long deadline = System.currentTimeMillis() + 20_000;
        while (page.app.getDatabase().queryLong("SELECT uploaded FROM invoices WHERE uuid = ?", sale) != 1L) {
            assertTrue("The sale was never uploaded", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }

        // 11.51 is refused because it is more than the 11.50 charged. Tracing the rest: 5 refunded
        // leaves 6.50, so 6.51 is refused and 6.50 passes; after that nothing, not even 0.01, may
        // be refunded.
        assertEquals("refund-too-much", refusalCode(page.call("refundSale", company, uuid, sale, "11.51")));
        // A refund is stored as its own card payment of kind refund, and its original_rrn points
        // to the charge.
        JSONObject refund = succeeded(page.call("refundSale", company, uuid, sale, "5")).getJSONObject("card_payment");
        assertEquals("refund", refund.getString("kind"));
        assertEquals("5.00", refund.getString("amount"));
        assertEquals(payment.getString("rrn"), refund.getString("original_rrn"));
        assertEquals("refund-too-much", refusalCode(page.call("refundSale", company, uuid, sale, "6.51")));
        succeeded(page.call("refundSale", company, uuid, sale, "6.50"));
        assertEquals("refund-too-much", refusalCode(page.call("refundSale", company, uuid, sale, "0.01")));
        // One charge and two refunds give three rows. The refused attempts stored nothing.
        assertEquals(3, cardPayments(page, company).size());
    }

    @Test
    public void aCardChargeIsRefundedInFullOnce() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);
        JSONObject payment = succeeded(page.call("chargeCard", company, uuid, "20")).getJSONObject("card_payment");

        // refundCardCharge finds the charge by its card payment uuid and refunds all 20.00.
        // Refunding it again gives charge-refunded, and an unknown uuid gives charge-not-found.
        JSONObject refund = succeeded(page.call("refundCardCharge", company, uuid, payment.getString("uuid"))).getJSONObject("card_payment");
        assertEquals("20.00", refund.getString("amount"));
        assertEquals(payment.getString("rrn"), refund.getString("original_rrn"));
        assertEquals("charge-refunded", refusalCode(page.call("refundCardCharge", company, uuid, payment.getString("uuid"))));
        assertEquals("charge-not-found", refusalCode(page.call("refundCardCharge", company, uuid, UUID.randomUUID().toString())));
        assertEquals(2, cardPayments(page, company).size());
        // Tied to no invoice, the charge and its refund go up on their own in the upload run the refund starts.
        long deadline = System.currentTimeMillis() + 20_000;
        while (PageHarness.server().store().records(company, "card_payments").size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // Both records must reach the server, which the loop above allows up to 20 seconds for.
        assertEquals(2, PageHarness.server().store().records(company, "card_payments").size());
        // The listing's first page holds both payments. Comparing them as sets lets the listing
        // use any order.
        JSONArray listed = succeeded(page.call("cardPayments", company, new JSONObject().put("page", 1))).getJSONArray("card_payments");
        assertEquals(2, listed.length());
        assertEquals(Set.of(payment.getString("uuid"), refund.getString("uuid")),
                Set.of(listed.getJSONObject(0).getString("uuid"), listed.getJSONObject(1).getString("uuid")));
    }

    @Test
    public void aLostAnswerComesBackThroughEnqAndIsStoredOnce() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);

        // Even when the terminal's next answer is lost, the charge must still succeed. The last
        // message sent is ENQ, so the answer was fetched again by asking for it.
        terminal.loseNextAnswer();
        JSONObject payment = succeeded(page.call("chargeCard", company, uuid, "30")).getJSONObject("card_payment");
        assertEquals("30.00", payment.getString("amount"));
        assertEquals(List.of("ENQ"), terminal.heard.get(terminal.heard.size() - 1));

        // Read again: the terminal has nothing unsent; the saved answer comes back, stored already.
        JSONObject read = succeeded(page.call("readTerminalResult", company, uuid));
        // stored is true because the charge already saved this rrn, and the count staying at 1
        // shows the second read did not store it twice.
        assertTrue(read.getBoolean("stored"));
        assertEquals(payment.getString("rrn"), read.getJSONObject("result").getString("rrn"));
        assertEquals(1, cardPayments(page, company).size());
    }

    @Test
    public void anAnswerMadeAfterTheAppGaveUpIsReadFromTheTerminal() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);

        // The terminal now waits for a card, so the first charge gets no answer. A second charge
        // finds the first still on screen, and a read finds the terminal still busy. Nothing is
        // stored.
        terminal.cardOnRequest();
        assertEquals("no-answer", refusalCode(page.call("chargeCard", company, uuid, "40")));
        assertEquals("still-on-screen", refusalCode(page.call("chargeCard", company, uuid, "40")));
        assertEquals("still-busy", refusalCode(page.call("readTerminalResult", company, uuid)));
        assertEquals(0, cardPayments(page, company).size());

        terminal.presentCard();
        // Once the card is shown, the first read stores the late approval of 40.00 and reports
        // stored false. The next read reports stored true, and only one row exists.
        JSONObject read = succeeded(page.call("readTerminalResult", company, uuid));
        assertFalse(read.getBoolean("stored"));
        assertEquals("40.00", read.getJSONObject("card_payment").getString("amount"));
        assertTrue(succeeded(page.call("readTerminalResult", company, uuid)).getBoolean("stored"));
        assertEquals(1, cardPayments(page, company).size());
    }

    @Test
    public void aSecondRequestWhileTheTerminalWorksIsRefusedAsBusy() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);

        terminal.cardOnRequest();
        // post sends the charge without waiting and returns its message id. awaitOnScreen holds
        // the test until the terminal shows that request, so the calls below are made while it
        // works.
        String first = page.post("chargeCard", company, uuid, "15");
        terminal.awaitOnScreen();
        // While the first request is on screen, both a new charge and a read are refused as busy.
        assertEquals("busy", refusalCode(page.call("chargeCard", company, uuid, "16")));
        assertEquals("busy", refusalCode(page.call("readTerminalResult", company, uuid)));
        terminal.presentCard();
        // After the card is shown, the reply to the first request arrives, found by its id. Its
        // result is the charge envelope.
        JSONObject charged = page.await("id", first).getJSONObject("result");
        assertEquals("15.00", succeeded(charged).getJSONObject("card_payment").getString("amount"));
        assertEquals(1, cardPayments(page, company).size());

        // Another program holding the terminal's data interface makes it busy too.
        terminal.dataInterfaceTaken(true);
        // No request is in progress now, yet the read is still refused as busy once the data
        // interface is taken.
        assertEquals("busy", refusalCode(page.call("readTerminalResult", company, uuid)));
    }

    @Test
    public void aChargeFirstCollectsAnApprovalTheAppNeverReadAndChargesNothing() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = registeredTerminal(page);

        terminal.cardOnRequest();
        // This leaves an approval of 40 on the terminal that the app never read.
        assertEquals("no-answer", refusalCode(page.call("chargeCard", company, uuid, "40")));
        terminal.presentCard();
        int heard = terminal.heard.size();
        // Before charging, the app sends ENQ, finds the unread approval and stores it, then
        // refuses the 50 with previous-charged. The collected 40.00 payment comes back in data,
        // and the refusal text ends with a space and its rrn.
        JSONObject previous = (JSONObject) page.call("chargeCard", company, uuid, "50");
        assertEquals("previous-charged", refusalCode(previous));
        JSONObject collected = previous.getJSONObject("data").getJSONObject("card_payment");
        assertEquals("40.00", collected.getString("amount"));
        assertTrue(refusal(previous).endsWith(" " + collected.getString("rrn")));
        // Only the ENQ went out: the 50 was never sent.
        assertEquals(List.of(List.of("ENQ")), terminal.heard.subList(heard, terminal.heard.size()));
        assertEquals(1, cardPayments(page, company).size());
    }

    @Test
    public void aTerminalWithoutItsCableIsNotConnected() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        CardTerminal terminal = CardTerminal.plugIn(page.app, true);
        String uuid = saveTerminal(page);
        terminal.unplug();

        // With the cable unplugged, registering and charging are both refused as not-connected. An
        // unknown terminal uuid is refused as not-found. The terminal hears nothing.
        assertEquals("not-connected", refusalCode(page.call("registerTerminal", uuid)));
        assertEquals("not-connected", refusalCode(page.call("chargeCard", company, uuid, "10")));
        assertEquals("not-found", refusalCode(page.call("chargeCard", company, UUID.randomUUID().toString(), "10")));
        assertTrue(terminal.heard.isEmpty());
    }

    @Test
    public void aTerminalTheUserRefusesIsNotUsed() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.signedInCompany();
        // The terminal is plugged in without leave to use it, so the test sets the user's choice
        // itself.
        CardTerminal terminal = CardTerminal.plugIn(page.app, false);
        String uuid = saveTerminal(page);

        terminal.userAllows(false);
        // Once the user refuses, both registering and charging are refused and nothing is sent.
        // After the user allows, the same calls succeed.
        assertEquals("not-allowed", refusalCode(page.call("registerTerminal", uuid)));
        assertEquals("not-allowed", refusalCode(page.call("chargeCard", company, uuid, "10")));
        assertTrue(terminal.heard.isEmpty());

        terminal.userAllows(true);
        succeeded(page.call("registerTerminal", uuid));
        succeeded(page.call("chargeCard", company, uuid, "10"));
    }

    /** The message code of a refusal, found by its English text (and any suffix) in the app's terminal messages. */
    private static String refusalCode(Object answer) throws Exception {
        // Builds each message in TerminalProtocol.messages with an empty argument and compares its
        // English text with the refusal. An exact match counts, and so does a match followed by a
        // space and extra text, such as an rrn. The first key that matches wins. With no match,
        // the raw text is returned so a failed assertEquals shows it.
        String text = refusal(answer);
        for (Object code : ((Map<?, ?>) TerminalProtocol.messages).keySet()) {
            String en = TerminalProtocol.buildMessage((String) code, "").getString("en");
            if (text.equals(en) || text.startsWith(en + " ")) return (String) code;
        }
        return text;
    }
}
