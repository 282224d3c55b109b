// Stands in for the WebView's page rendering and its print adapter (android.webkit.WebView loading HTML and
// createPrintDocumentAdapter writing it as a PDF), which do not run under Robolectric. A Robolectric shadow: the
// page "finishes loading" on the main looper after loadDataWithBaseURL, and the print adapter writes a real PDF of
// the media size and margins it is laid out with, in which each line of the HTML's text is one black bar
// (6 pt per character, 14 pt per line), so that a rendered receipt has content where its text is.
package app.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HtmlPdfWebView extends ShadowWebView {
    /** Layout of the stand-in: a line of text is a bar this many points per character, line and bar height. */
    public static final double CHAR_WIDTH_PT = 6, LINE_HEIGHT_PT = 14, BAR_HEIGHT_PT = 8;

    @RealObject private WebView real;
    private String html = "";

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        html = data == null ? "" : data;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(real, baseUrl);
        });
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        final String page = html;
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                if (newAttributes == null || newAttributes.getMediaSize() == null) {
                    callback.onLayoutFailed("No media size");
                    return;
                }
                int pages = layOut(textLines(page), newAttributes).size();
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(pdf(layOut(textLines(page), attributes), attributes));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    /** The HTML's text, one entry a line: block ends and <br> break lines, other tags are dropped. */
    static List<String> textLines(String html) {
        String text = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|tr|li|table)>|<hr[^>]*>", "\n")
                .replaceAll("(?s)<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            String trimmed = line.trim().replaceAll("\\s+", " ");
            if (!trimmed.isEmpty()) lines.add(trimmed);
        }
        return lines;
    }

    /** Each page's bars as {x, y, width, height} in PDF points (origin bottom left). */
    static List<List<double[]>> layOut(List<String> lines, PrintAttributes attributes) {
        double width = attributes.getMediaSize().getWidthMils() * 72 / 1000.0;
        double height = attributes.getMediaSize().getHeightMils() * 72 / 1000.0;
        PrintAttributes.Margins m = attributes.getMinMargins() != null ? attributes.getMinMargins() : PrintAttributes.Margins.NO_MARGINS;
        double left = m.getLeftMils() * 72 / 1000.0, top = m.getTopMils() * 72 / 1000.0;
        double right = m.getRightMils() * 72 / 1000.0, bottom = m.getBottomMils() * 72 / 1000.0;
        List<List<double[]>> pages = new ArrayList<>();
        List<double[]> current = new ArrayList<>();
        double y = top;
        for (String line : lines) {
            if (y + LINE_HEIGHT_PT > height - bottom && !current.isEmpty()) {
                pages.add(current);
                current = new ArrayList<>();
                y = top;
            }
            double barWidth = Math.min(line.length() * CHAR_WIDTH_PT, width - left - right);
            current.add(new double[]{left, height - y - BAR_HEIGHT_PT, barWidth, BAR_HEIGHT_PT});
            y += LINE_HEIGHT_PT;
        }
        pages.add(current);
        return pages;
    }

    /** A PDF 1.4 file with one page per entry, each a MediaBox of the media size and its bars filled black. */
    static byte[] pdf(List<List<double[]>> pages, PrintAttributes attributes) throws IOException {
        double width = attributes.getMediaSize().getWidthMils() * 72 / 1000.0;
        double height = attributes.getMediaSize().getHeightMils() * 72 / 1000.0;
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null); // the page tree, once the kids are known
        for (List<double[]> bars : pages) {
            int pageObject = objects.size() + 1;
            StringBuilder content = new StringBuilder("0 g\n");
            for (double[] bar : bars) {
                content.append(String.format(Locale.ROOT, "%.2f %.2f %.2f %.2f re f\n", bar[0], bar[1], bar[2], bar[3]));
            }
            objects.add(String.format(Locale.ROOT, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] /Contents %d 0 R >>",
                    width, height, pageObject + 1));
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
            kids.append(pageObject).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
