/*
 * Static constants for invoice submission. ENVIRONMENTS names the two environments, and ENDPOINTS
 * maps each environment to a URL for standard and simplified invoices. QR_PATTERN extracts a QR
 * attachment from invoice XML.
 */
package app.sync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.text.Regex;

public abstract class ZatcaConstants {
    public static final List ENVIRONMENTS = CollectionsKt.listOf(new String[]{"simulation", "core"});
    /**
     * The same list object as ENVIRONMENTS, exposed under a second name.
     */
    public static final List environments = ENVIRONMENTS;
    public static final LinkedHashMap ENDPOINTS;
    // Captures the embedded QR attachment of a UBL invoice.
    public static final Regex QR_PATTERN;

    static {
        Pair[] entries = new Pair[2];
        // Standard invoices use the clearance path and simplified invoices the reporting path; the
        // base address is read from a system property with a built-in default, once per URL when
        // the class loads.
        Map simulation = MapsKt.mapOf(new Pair("standard_invoices", System.getProperty("vallador.gateway", "https://gw-fatoora.zatca.gov.sa") + "/e-invoicing/simulation/invoices/clearance/single"), new Pair("simplified_invoices", System.getProperty("vallador.gateway", "https://gw-fatoora.zatca.gov.sa") + "/e-invoicing/simulation/invoices/reporting/single"));
        entries[0] = new Pair("simulation", simulation);
        Map core = MapsKt.mapOf(new Pair("standard_invoices", System.getProperty("vallador.gateway", "https://gw-fatoora.zatca.gov.sa") + "/e-invoicing/core/invoices/clearance/single"), new Pair("simplified_invoices", System.getProperty("vallador.gateway", "https://gw-fatoora.zatca.gov.sa") + "/e-invoicing/core/invoices/reporting/single"));
        entries[1] = new Pair("core", core);
        // A LinkedHashMap keeps the entries in order, simulation before core, when ENDPOINTS is
        // iterated.
        LinkedHashMap endpoints = new LinkedHashMap<>(MapsKt.mapCapacity(2));
        MapsKt.putAll(endpoints, entries);
        ENDPOINTS = endpoints;
        // Group 1 is the text inside EmbeddedDocumentBinaryObject; the ID match ignores case and
        // surrounding whitespace, and the pattern stops at the first "<", so any nested tag there
        // prevents a match.
        QR_PATTERN = new Regex("<cbc:ID>\\s*[Qq][Rr]\\s*</cbc:ID>\\s*<cac:Attachment>\\s*<cbc:EmbeddedDocumentBinaryObject[^>]*>([^<]*)</cbc:EmbeddedDocumentBinaryObject>");
    }
}
