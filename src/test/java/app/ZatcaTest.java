package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sync.ZatcaConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E-invoicing phase 2, played as the page plays it: the page onboards the device with the gateway
 * and stores the integration, signs each invoice, and the app sends the attempt to the gateway
 * stand-in, keeps its answer and uploads the e-invoicing rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ZatcaTest {
    /** The previous hash of a unit's first invoice: Base64 of the hex SHA-256 of "0". */
    private static final String FIRST_PIH = "NWZlY2ViNjZmZmM4NmYzOGQ5NTI3ODZjNmQ2OTZjNzljMmRiYzIzOWRkNGU5MWI0NjcyOWQ3M2EyN2ZiNTdlOQ==";

    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    @Test
    public void signedSalesAreReportedAndClearedInOneChainAndTheirRowsUploaded() throws Exception {
        PageHarness page = new PageHarness();
        String company = phase2Company(page);
        String integration = integrate(page, company);

        JSONObject simplified = post(page, company, invoice(null), "simplified");
        JSONObject first = sign(simplified, integration, 1, FIRST_PIH);
        JSONObject reported = attempt(send(page, company, simplified, first), 0);
        assertTrue(reported.toString(), reported.getBoolean("answered") && reported.getBoolean("success"));
        assertEquals("REPORTED", reported.getJSONObject("response").getString("reportingStatus"));
        assertEquals(first.getString("qr_code"), reported.getString("final_qr_code"));

        // A standard sale can be returned only once cleared; it continues the chain of the simplified one.
        JSONObject standard = post(page, company, invoice(null), "standard");
        JSONObject refusedReturn = (JSONObject) page.call("postInvoice", company, invoice(standard), "");
        assertEquals("ZATCA has not cleared this sale yet. Send it first, then return it.", refusedReturn.getJSONArray("errors").getJSONObject(0).getString("en"));
        JSONObject cleared = attempt(send(page, company, standard, sign(standard, integration, 2, first.getString("invoice_hash"))), 0);
        assertTrue(cleared.toString(), cleared.getBoolean("answered") && cleared.getBoolean("success"));
        assertEquals("CLEARED", cleared.getJSONObject("response").getString("clearanceStatus"));
        String clearedXml = new String(Base64.getDecoder().decode(cleared.getJSONObject("response").getString("clearedInvoice")), StandardCharsets.UTF_8);
        assertEquals(clearedXml, cleared.getString("final_invoice_xml"));
        Matcher qr = ZatcaConstants.QR_PATTERN.toPattern().matcher(clearedXml);
        assertTrue(clearedXml, qr.find());
        assertEquals(qr.group(1), cleared.getString("final_qr_code"));
        post(page, company, invoice(standard), "");
    }

    @Test
    public void theIntegrationAndAnAnsweredAttemptAreUploadedWithNoFurtherRequest() throws Exception {
        PageHarness page = new PageHarness();
        String company = phase2Company(page);
        String integration = integrate(page, company);
        JSONObject sale = post(page, company, invoice(null), "simplified");
        send(page, company, sale, sign(sale, integration, 1, FIRST_PIH));

        // The upload that storing and sending started takes both rows up, with no request of the page's own.
        long deadline = System.currentTimeMillis() + 20_000;
        while (page.app.getDatabase().queryLong("SELECT COUNT(*) FROM zatca_attempts WHERE uploaded = 0") > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(PageHarness.server().store().records(company, "zatca_attempts").get(0).getBoolean("answered"));
        assertEquals(integration, PageHarness.server().store().records(company, "zatca_integrations").get(0).getString("uuid"));
        JSONObject deleted = (JSONObject) page.call("deleteCompany", company);
        assertTrue(deleted.toString(), deleted.getBoolean("success"));
    }

    @Test
    public void aRefusedAttemptIsStoredAnsweredWithTheGatewaysErrors() throws Exception {
        PageHarness page = new PageHarness();
        String company = phase2Company(page);
        String integration = integrate(page, company);
        JSONObject sale = post(page, company, invoice(null), "simplified");

        // The document is changed after signing, so its hash no longer matches it.
        JSONObject signed = sign(sale, integration, 1, FIRST_PIH);
        signed.put("invoice_xml_after_signing", signed.getString("invoice_xml_after_signing").replace(">11.50<", ">1.15<"));
        JSONObject refused = attempt(send(page, company, sale, signed), 0);
        assertTrue(refused.toString(), refused.getBoolean("answered"));
        assertFalse(refused.getBoolean("success"));
        assertEquals("NOT_REPORTED", refused.getJSONObject("response").getString("reportingStatus"));
        JSONArray errors = refused.getJSONObject("response").getJSONObject("validationResults").getJSONArray("errorMessages");
        assertEquals(errors.toString(), 1, errors.length());
        assertEquals("invalid-invoice-hash", errors.getJSONObject(0).getString("code"));

        // Answered, the refused attempt lets the page sign the sale again, the chain going on from it.
        JSONObject again = attempt(send(page, company, sale, sign(sale, integration, 2, signed.getString("invoice_hash"))), 1);
        assertTrue(again.toString(), again.getBoolean("success"));
    }

    // ---- Helpers ----

    /** A company of a new user in phase 2 on the simulation environment, synced with its terminal. */
    private static String phase2Company(PageHarness page) throws Exception {
        String company = page.signedInCompany();
        PageHarness.subscribe(company);
        JSONObject settings = (JSONObject) page.call("updateZatcaSettings", company,
                new JSONObject().put("active", true).put("phase", "phase-2").put("environment", "simulation"));
        assertTrue(settings.toString(), settings.getBoolean("success"));
        JSONObject synced = (JSONObject) page.call("syncCompany", company);
        assertTrue(synced.toString(), synced.optBoolean("success"));
        return company;
    }

    /** The page onboards the device with the gateway and stores the integration; returns its uuid, the same when stored again. */
    private static String integrate(PageHarness page, String company) throws Exception {
        JSONObject credentials = PageHarness.server().onboardGateway("simulation");
        JSONObject integration = new JSONObject().put("environment", "simulation").put("private_key", "device key")
                .put("binary_security_token", credentials.getString("binarySecurityToken")).put("secret", credentials.getString("secret"));
        JSONObject stored = ((JSONObject) page.call("storeZatcaIntegration", company, integration, "2100-01-01T00:00:00.000Z")).getJSONObject("data");
        assertTrue(stored.getBoolean("stored"));
        JSONObject again = ((JSONObject) page.call("storeZatcaIntegration", company, integration, "2100-01-01T00:00:00.000Z")).getJSONObject("data");
        assertFalse(again.getBoolean("stored"));
        assertEquals(stored.getString("uuid"), again.getString("uuid"));
        return stored.getString("uuid");
    }

    /** A cash sale of one line of 10.00 + 15% VAT, or the return of the sale's line when a sale is given. */
    private static JSONObject invoice(JSONObject sale) throws Exception {
        JSONObject line = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("item_uuid", JSONObject.NULL).put("name", "Tea")
                .put("quantity", 1).put("price", "10.00").put("tax_percentage", "15").put("subtotal", "10.00").put("tax", "1.50")
                .put("total", "11.50").put("returned_quantity", 0);
        JSONObject invoice = new JSONObject().put("type", "sale").put("items", new JSONArray().put(line)).put("subtotal", "10.00")
                .put("discount", "0.00").put("tax", "1.50").put("total", "11.50").put("payment_method", "cash")
                .put("payments", new JSONArray().put(new JSONObject().put("method", "cash").put("amount", "11.50")))
                .put("company", new JSONObject().put("time_zone", "Asia/Riyadh"));
        if (sale != null) {
            line.put("source_uuid", sale.getJSONArray("items").getJSONObject(0).getString("uuid"));
            invoice.put("type", "return").put("source", new JSONObject().put("uuid", sale.getString("uuid")));
        }
        return invoice;
    }

    /** Posts the invoice as the page does and returns the stored invoice. */
    private static JSONObject post(PageHarness page, String company, JSONObject invoice, String eInvoiceType) throws Exception {
        JSONObject answer = (JSONObject) page.call("postInvoice", company, invoice, eInvoiceType);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getJSONObject("invoice");
    }

    /**
     * Signs the invoice as the page does, into the request resendZatcaInvoice takes: the UBL
     * document with its uuid, type, counter (ICV) and previous hash (PIH); its hash, Base64 of the
     * SHA-256 of the document's UTF-8 bytes without a QR; for a simplified invoice, the QR (seller,
     * VAT number, time, total, VAT, hash) then put into the document.
     */
    private static JSONObject sign(JSONObject invoice, String integration, long counter, String pih) throws Exception {
        String type = invoice.getJSONObject("zatca").getJSONObject("e_invoicing_invoice").getString("type");
        String issuedAt = invoice.getString("issued_at"), reference = "<cac:AdditionalDocumentReference><cbc:ID>%s</cbc:ID>%s</cac:AdditionalDocumentReference>";
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Invoice xmlns=\"urn:oasis:names:specification:ubl:schema:xsd:Invoice-2\""
                + " xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\""
                + " xmlns:cbc=\"urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2\">"
                + "<cbc:ProfileID>reporting:1.0</cbc:ProfileID><cbc:ID>" + invoice.getString("number") + "</cbc:ID><cbc:UUID>" + invoice.getString("uuid") + "</cbc:UUID>"
                + "<cbc:IssueDate>" + issuedAt.substring(0, 10) + "</cbc:IssueDate><cbc:IssueTime>" + issuedAt.substring(11, 19) + "</cbc:IssueTime>"
                + "<cbc:InvoiceTypeCode name=\"" + type + "\">388</cbc:InvoiceTypeCode><cbc:DocumentCurrencyCode>SAR</cbc:DocumentCurrencyCode>"
                + String.format(reference, "ICV", "<cbc:UUID>" + counter + "</cbc:UUID>") + String.format(reference, "PIH", attachment(pih));
        String tail = "<cac:AccountingSupplierParty><cac:Party><cac:PartyTaxScheme><cbc:CompanyID>300000000000003</cbc:CompanyID></cac:PartyTaxScheme>"
                + "<cac:PartyLegalEntity><cbc:RegistrationName>Shop</cbc:RegistrationName></cac:PartyLegalEntity></cac:Party></cac:AccountingSupplierParty>"
                + "<cac:TaxTotal><cbc:TaxAmount currencyID=\"SAR\">" + invoice.getString("tax") + "</cbc:TaxAmount></cac:TaxTotal>"
                + "<cac:LegalMonetaryTotal><cbc:TaxInclusiveAmount currencyID=\"SAR\">" + invoice.getString("total") + "</cbc:TaxInclusiveAmount></cac:LegalMonetaryTotal></Invoice>";
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((head + tail).getBytes(StandardCharsets.UTF_8)));
        String qr = "";
        if (type.startsWith("02")) {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            String[] values = {"Shop", "300000000000003", issuedAt, invoice.getString("total"), invoice.getString("tax"), hash};
            for (int tag = 1; tag <= values.length; tag++) {
                byte[] value = values[tag - 1].getBytes(StandardCharsets.UTF_8);
                tlv.write(tag);
                tlv.write(value.length);
                tlv.write(value, 0, value.length);
            }
            qr = Base64.getEncoder().encodeToString(tlv.toByteArray());
        }
        return new JSONObject().put("uuid", UUID.randomUUID().toString()).put("e_invoicing_integration_uuid", integration).put("type", type)
                .put("invoice_xml_before_signing", head + tail).put("invoice_xml_after_signing", head + (qr.isEmpty() ? "" : String.format(reference, "QR", attachment(qr))) + tail)
                .put("invoice_hash", hash).put("qr_code", qr).put("invoice_counter", counter).put("invoice_pih", pih).put("invoice_uuid", invoice.getString("uuid"));
    }

    private static String attachment(String base64) {
        return "<cac:Attachment><cbc:EmbeddedDocumentBinaryObject mimeCode=\"text/plain\">" + base64 + "</cbc:EmbeddedDocumentBinaryObject></cac:Attachment>";
    }

    /** Sends the signed invoice as the page does; returns the refreshed invoice. */
    private static JSONObject send(PageHarness page, String company, JSONObject invoice, JSONObject request) throws Exception {
        JSONObject answer = (JSONObject) page.call("resendZatcaInvoice", company, invoice.getString("uuid"), request, "388");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getJSONObject("invoice");
    }

    private static JSONObject attempt(JSONObject invoice, int index) throws Exception {
        return invoice.getJSONObject("zatca").getJSONArray("e_invoicing_invoice_phase_2_attempts").getJSONObject(index);
    }
}
