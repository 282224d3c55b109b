package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.stubs.BluetoothPrinter;
import app.stubs.CardTerminal;
import app.stubs.CardTerminalConnection;
import app.stubs.HtmlPdfWebView;
import app.stubs.IppPrinter;
import app.stubs.PdfRendererStandIn;
import app.stubs.PrintSpooler;
import app.stubs.RawPrinter;
import app.stubs.ReceiptPrinterService;
import app.stubs.UsbPermissionDialog;
import app.stubs.UsbPrinter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example run (not part of the test suite): boots the app and its screen against the stand-in
 * server and the stand-in devices, as the tests set them up (the built-in printer service, a USB
 * and a paired Bluetooth printer, an IPP printer on 10.77.0.1 and a raw printer on 10.77.0.2:9100,
 * the card terminal on USB), then plays the page with the requests in the file named by -Drequests
 * (one JSON {id, channel, args} a line), printing every answer and event the app posts back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HtmlPdfWebView.class, PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class,
        PrintSpooler.class, CardTerminalConnection.class, UsbPermissionDialog.class})
public class PageExample {
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("requests", "example/requests.jsonl")));
        PageHarness page = new PageHarness();
        ReceiptPrinterService.install(page.app);
        UsbPrinter.attach(page.app, "/dev/bus/usb/001/002", 0x1a86, 0x7523, "Receipt58", true);
        shadowOf(page.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrinter.pair(page.app, "00:11:22:33:44:55", "PT-210");
        CardTerminal.plugIn(page.app, true);
        try (IppPrinter ipp = IppPrinter.start("10.77.0.1", "Stand-in Laser 9", "image/pwg-raster", "application/pdf");
             RawPrinter raw = RawPrinter.start("10.77.0.2", 9100)) {
            int shown = 0;
            for (String line : lines) {
                if (line.isBlank()) continue;
                System.out.println("page> " + line);
                page.send(new JSONObject(line));
                for (; shown < page.posted.size(); shown++) System.out.println("app>  " + page.posted.get(shown));
            }
        }
    }
}
