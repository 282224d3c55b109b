package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.stubs.BluetoothPrinter;
import app.stubs.EscPosPrinter;
import app.stubs.HtmlPdfWebView;
import app.stubs.IppPrinter;
import app.stubs.PdfRendererStandIn;
import app.stubs.PrintSpooler;
import app.stubs.RawPrinter;
import app.stubs.ReceiptPrinterService;
import app.stubs.UsbPrinter;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Printing through the bridge: every kind of printer the app drives, the listings and the saved printer settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HtmlPdfWebView.class, PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class,
        UsbPrinter.class, PrintSpooler.class})
public class PrintingTest {
    /** Two lines of text: the stand-in renderer draws each as one bar. */
    private static final String RECEIPT = "<html><body><p>Receipt 42</p><p>Total 10.00</p></body></html>";

    // Starts the shared server before any test boots the app.
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    // Side margins are always zero; paper width and the top and bottom margins, all in CSS pixels,
    // vary by test.
    private static JSONObject job(String printer, double paperWidth, double marginTop, double marginBottom) throws Exception {
        return new JSONObject().put("printer_name", printer).put("html", RECEIPT).put("paper_width_pixels", paperWidth)
                .put("margin_top_pixels", marginTop).put("margin_bottom_pixels", marginBottom)
                .put("margin_left_pixels", 0).put("margin_right_pixels", 0);
    }

    // The answer is put into the message, so a failure shows the app's error.
    private static void assertPrinted(JSONObject answer) throws Exception {
        assertTrue("print failed: " + answer, answer.getBoolean("success"));
    }

    /** A receipt as ESC/POS raster: reset, one image `dots` wide with a band per text line, cut to content + margin, fed and cut. */
    private static void assertReceipt(EscPosPrinter.Printout printout, int dots, int bottomMarginDots) {
        // Exactly one ESC/POS initialize, the reset sent before the image.
        assertEquals(1, printout.initializations);
        assertEquals(dots, printout.widthDots);
        List<int[]> bands = printout.blackBands();
        assertEquals("one black band per line of text", 2, bands.size());
        // The second band's end row plus one is where the text stops, so the image height is that
        // row plus one plus the bottom margin in dots.
        assertEquals("the image ends at the last text plus the bottom margin",
                bands.get(1)[1] + 1 + bottomMarginDots, printout.rows);
        // Four lines are fed after the image, then exactly one cut.
        assertEquals(4, printout.linesFed);
        assertEquals(1, printout.cuts);
    }

    @Test
    public void aReceiptGoesToARawNetworkPrinterAsEscPosRaster() throws Exception {
        PageHarness page = new PageHarness();
        // Port 0 is passed, and the port actually in use is read back with port() to build the
        // tcp: printer name.
        try (RawPrinter printer = RawPrinter.start("127.0.0.1", 0)) {
            // 302 px is 80 mm paper: a 576-dot head; 10 px bottom margin = 19 dots at 576/302.
            assertPrinted((JSONObject) page.call("printHtml", job("tcp:127.0.0.1:" + printer.port(), 302, 20, 10)));
            // Waits up to 5000 ms for the raw bytes; null means no job arrived.
            byte[] data = printer.nextJob(5000);
            assertNotNull("the printer got no job", data);
            EscPosPrinter.Printout printout = EscPosPrinter.print(data);
            assertReceipt(printout, 576, 19);
            // The first line starts below the top margin: 20 px = 38 dots.
            assertTrue(printout.blackBands().get(0)[0] >= 38);
        }
    }

    @Test
    public void aReceiptGoesToAnIppPrinterAsPwgRaster() throws Exception {
        PageHarness page = new PageHarness();
        // The printer offers both PWG raster and PDF; the format assertion shows which one the app
        // chose.
        try (IppPrinter printer = IppPrinter.start("127.0.0.1", "Stand-in Laser 9", "image/pwg-raster", "application/pdf")) {
            // 794 px is A4 width (210 mm).
            assertPrinted((JSONObject) page.call("printHtml", job("127.0.0.1", 794, 0, 0)));

            assertEquals(1, printer.jobs.size());
            IppPrinter.Job job = printer.jobs.get(0);
            // State 9 is the IPP completed job state, the one the Get-Job-Attributes polling waits
            // for.
            assertEquals(9, job.state);
            assertEquals("image/pwg-raster", job.format());
            assertEquals("iso_a4_210x297mm", job.request.jobAttribute("media"));
            assertEquals("monochrome", job.request.jobAttribute("print-color-mode"));
            assertEquals(1, job.pages.size());
            IppPrinter.RasterPage raster = job.pages.get(0);
            assertEquals(300, raster.xDpi);
            assertEquals(2480, raster.width);
            // At 300 dpi, A4 is 210 / 25.4 * 300 = 2480.3 by 297 / 25.4 * 300 = 3507.9 dots,
            // rounded to 2480 by 3508.
            assertEquals(3508, raster.height);
            assertEquals(18, raster.colorSpace); // sGray
            assertEquals(8, raster.bitsPerPixel);
            assertEquals("iso_a4_210x297mm", raster.mediaName);
            // With zero margins, text begins near the top-left corner, while the far corner stays
            // white.
            assertTrue("the first line of text is printed", raster.dark(10, 20));
            assertFalse(raster.dark(raster.width - 10, raster.height - 10));
            // Get-Printer-Attributes, Print-Job, then Get-Job-Attributes until the job completed.
            List<Integer> operations = new ArrayList<>();
            for (IppPrinter.Request request : printer.requests) operations.add(request.operation);
            // Exactly one Get-Job-Attributes is in the list, so the job reported completion on the
            // first poll.
            assertEquals(List.of(0x0B, 0x02, 0x09), operations);
        }
    }

    @Test
    public void aTwoPageDocumentGoesToAJpegOnlyIppPrinterAsAJobAPage() throws Exception {
        PageHarness page = new PageHarness();
        // 70 lines at 14 pt do not fit on one A4 page (842 pt).
        StringBuilder html = new StringBuilder("<html><body>");
        // 70 paragraphs at 14 pt take 980 pt, more than the 842 pt page height.
        for (int line = 1; line <= 70; line++) html.append("<p>Line ").append(line).append("</p>");
        try (IppPrinter printer = IppPrinter.start("127.0.0.1", "Stand-in Photo 2", "image/jpeg")) {
            assertPrinted((JSONObject) page.call("printHtml", job("127.0.0.1", 794, 0, 0).put("html", html + "</body></html>")));
            // The printer accepts only JPEG, so each page goes as a job of its own: two pages, two
            // jobs.
            assertEquals(2, printer.jobs.size());
            for (IppPrinter.Job job : printer.jobs) {
                assertEquals("image/jpeg", job.format());
                assertEquals(9, job.state);
            }
        }
    }

    @Test
    public void aReceiptGoesToTheBuiltInPrinterService() throws Exception {
        PageHarness page = new PageHarness();
        ReceiptPrinterService service = ReceiptPrinterService.install(page.app);
        assertPrinted((JSONObject) page.call("printHtml", job("terminal:recieptservice.com.recieptservice", 219, 0, 0)));

        // The service records its calls in order: the reset, the image, then the number of lines
        // fed.
        assertEquals(3, service.printed.size());
        EscPosPrinter.Printout reset = (EscPosPrinter.Printout) service.printed.get(0);
        assertEquals(1, reset.initializations);
        ReceiptPrinterService.PrintedImage image = (ReceiptPrinterService.PrintedImage) service.printed.get(1);
        // The 219 px page maps onto the 384-dot head.
        assertEquals(384, image.width);
        assertTrue(image.blackDots() > 0);
        // The third record is the count 4, the same feed assertReceipt expects.
        assertEquals(4, service.printed.get(2));
    }

    @Test
    public void aReceiptGoesToAUsbPrinter() throws Exception {
        PageHarness page = new PageHarness();
        UsbPrinter.attach(page.app, "/dev/bus/usb/001/002", 0x1a86, 0x7523, "Receipt58", true);
        // 219 px is 58 mm paper: a 384-dot head.
        assertPrinted((JSONObject) page.call("printHtml", job("usb:1a86:7523", 219, 0, 0)));
        // The bytes written to that device path decode as a receipt with no bottom margin.
        assertReceipt(EscPosPrinter.print(UsbPrinter.received("/dev/bus/usb/001/002")), 384, 0);
    }

    @Test
    public void aReceiptGoesToABluetoothPrinter() throws Exception {
        PageHarness page = new PageHarness();
        // Both Bluetooth permissions are granted first, since the app needs them to reach paired
        // devices.
        shadowOf(page.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrinter printer = BluetoothPrinter.pair(page.app, "00:11:22:33:44:55", "PT-210");
        assertPrinted((JSONObject) page.call("printHtml", job("bluetooth:00:11:22:33:44:55", 219, 0, 0)));
        assertReceipt(EscPosPrinter.print(printer.received()), 384, 0);
    }

    @Test
    public void pairedBluetoothPrintersAreListed() throws Exception {
        PageHarness page = new PageHarness();
        shadowOf(page.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrinter.pair(page.app, "00:11:22:33:44:55", "PT-210");
        JSONArray printers = (JSONArray) page.call("listBluetoothPrinters");
        assertEquals(1, printers.length());
        JSONObject printer = printers.getJSONObject(0);
        assertEquals("00:11:22:33:44:55", printer.getString("address"));
        assertEquals("PT-210", printer.getString("name"));
        assertTrue(printer.getBoolean("printer"));
        // The paired device is listed as a printer and reported as not connected.
        assertFalse(printer.getBoolean("connected"));
    }

    @Test
    public void labelsGoToTheSystemPrintDialogOnTheirLabelSize() throws Exception {
        PageHarness page = new PageHarness();
        JSONObject labels = new JSONObject().put("html", "<p>Coffee 250 g</p>").put("width_millimeters", 50).put("height_millimeters", 30);
        assertPrinted((JSONObject) page.call("printLabels", labels));
        page.await("id", "r1"); // idles the main looper, where the page finishes loading and the job is printed
        assertEquals(1, PrintSpooler.jobs.size());
        PrintSpooler.Job job = PrintSpooler.jobs.get(0);
        assertNull(job.error);
        assertEquals("Shop labels", job.name);
        assertEquals("acme-label-50x30", job.attributes.getMediaSize().getId());
        // ISO-8859-1 maps each byte to one char, so the parser sees the PDF bytes unchanged.
        List<PdfRendererStandIn.PageData> pages = PdfRendererStandIn.parse(new String(job.pdf, StandardCharsets.ISO_8859_1));
        assertEquals(1, pages.size());
        assertEquals(50 / 25.4 * 72, pages.get(0).width, 0.1);
        // 50 mm is 50 / 25.4 * 72 = 141.7 pt and 30 mm is 85.0 pt, each checked within 0.1 pt.
        assertEquals(30 / 25.4 * 72, pages.get(0).height, 0.1);
    }

    @Test
    public void aPrinterSettingIsSavedOncePerPrinterAndListedForItsCompany() throws Exception {
        PageHarness page = new PageHarness();
        JSONObject printer = new JSONObject().put("uuid", "0d6f2b8e-3c55-4f0e-9d3a-1b2c3d4e5f60").put("name", "Counter").put("printer_name", "tcp:10.0.0.9");
        page.call("savePrinter", "company-1", printer);
        // A copy with a new name but the same uuid, so saving replaces the setting rather than
        // adding one.
        JSONObject renamed = new JSONObject(printer.toString()).put("name", "Front counter");
        JSONObject answer = (JSONObject) page.call("savePrinter", "company-1", renamed);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // The answer echoes the saved printer, compared as JSON text.
        assertEquals(renamed.toString(), answer.getJSONObject("data").getJSONObject("printer").toString());
        // Another company's printer must not appear in company-1's list.
        page.call("savePrinter", "company-2", new JSONObject().put("uuid", "5a1e7c2d-8b9f-4e3a-a6d0-2f4e6a8c0b13").put("name", "Kitchen"));

        JSONArray printers = ((JSONObject) page.call("printers", "company-1")).getJSONObject("data").getJSONArray("printers");
        // One entry, because the rename replaced the first save.
        assertEquals(1, printers.length());
        assertEquals(renamed.toString(), printers.getJSONObject(0).toString());
    }

    @Test
    public void everyKindOfPrinterIsListed() throws Exception {
        // Checked before the page exists, so no scan starts outside the namespace.
        assertOnlyThePrivateLan();
        PageHarness page = new PageHarness();
        ReceiptPrinterService.install(page.app);
        UsbPrinter.attach(page.app, "/dev/bus/usb/001/003", 0x0fe6, 0x811e, "Receipt80", true);
        try (IppPrinter ipp = IppPrinter.start("10.77.0.1", "Stand-in Laser 9", "application/pdf");
             RawPrinter raw = RawPrinter.start("10.77.0.2", 9100)) {
            JSONArray printers = (JSONArray) page.call("listPrinters");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < printers.length(); i++) names.add(printers.getJSONObject(i).getString("name"));
            // The order is built-in service, USB, IPP, then raw; USB ids are hex without leading
            // zeros, so 0x0fe6 becomes fe6.
            assertEquals(List.of("terminal:recieptservice.com.recieptservice", "usb:fe6:811e", "10.77.0.1", "10.77.0.2"), names);
            assertEquals("Stand-in Laser 9", printers.getJSONObject(2).getString("display_name"));
            // Only the raw port-9100 printer counts as a receipt printer, not the IPP one.
            assertFalse(printers.getJSONObject(2).getBoolean("receipt"));
            assertTrue(printers.getJSONObject(3).getBoolean("receipt"));
            assertEquals("Network printer 10.77.0.2 (port 9100)", printers.getJSONObject(3).getString("description"));
        }
    }

    /** The LAN scan must see only the private namespace's 10.77.0.0/30 (see .ci/netns/bin/java); anything else stops the test. */
    private static void assertOnlyThePrivateLan() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces that are down and loopback interfaces are skipped; loopback is where the
            // other tests' printers listen.
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                if (!(address.getAddress() instanceof Inet4Address)) continue;
                byte[] ip = address.getAddress().getAddress();
                if (!(ip[0] == 10 && ip[1] == 77 && ip[2] == 0 && address.getNetworkPrefixLength() == 30)) {
                    fail("Not in the private network namespace: " + nic.getName() + " has " + address + "; the scan would reach a real network");
                }
            }
        }
    }
}
