// Stands in for android.graphics.pdf.PdfRenderer (and its Page), whose native PDF engine Robolectric lacks. A
// Robolectric shadow that reads the PDF it is given: the page tree's pages in order, each page's MediaBox as its
// size, and its uncompressed content stream, of which it draws the filled rectangles ("g", "re", "f") into the
// bitmap, scaled from the MediaBox to the bitmap as PdfRenderer does with no transform. Anything it cannot read
// fails as PdfRenderer does, with an IOException from the constructor.
package app.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    /** One page: its MediaBox size in points and its filled rectangles {x, y, w, h, gray} in points. */
    public static final class PageData {
        public final double width, height;
        public final List<double[]> fills;

        PageData(double width, double height, List<double[]> fills) {
            this.width = width;
            this.height = height;
            this.fills = fills;
        }
    }

    @RealObject private PdfRenderer real;
    private List<PageData> pages;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        in.transferTo(bytes);
        pages = parse(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected int getPageCount() {
        // Unlike PdfRenderer, which throws IllegalStateException here once it is closed, this stub
        // still returns the count after close().
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // PdfRenderer also throws IllegalStateException while another page is still open; this
        // stub lets any number of pages be open at once.
        if (closed) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ((PageStandIn) Shadow.extract(page)).data = pages.get(index);
        return page;
    }

    @Implementation
    protected void close() {
        // Unlike PdfRenderer, this close() does not close the given file descriptor, and a second
        // call does not throw.
        closed = true;
    }

    public static List<PageData> parse(String pdf) throws IOException {
        if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Map<Integer, String> objects = new HashMap<>();
        Matcher object = Pattern.compile("(?s)(\\d+)\\s+0\\s+obj\\b(.*?)endobj").matcher(pdf);
        while (object.find()) objects.put(Integer.parseInt(object.group(1)), object.group(2));
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+0\\s+R").matcher(pdf);
        if (!root.find()) throw new IOException("The PDF has no document catalog");
        String catalog = objects.get(Integer.parseInt(root.group(1)));
        Matcher pagesRef = Pattern.compile("/Pages\\s+(\\d+)\\s+0\\s+R").matcher(catalog == null ? "" : catalog);
        if (!pagesRef.find()) throw new IOException("The PDF has no page tree");
        List<PageData> result = new ArrayList<>();
        collect(objects, Integer.parseInt(pagesRef.group(1)), result);
        return result;
    }

    private static void collect(Map<Integer, String> objects, int id, List<PageData> into) throws IOException {
        String node = objects.get(id);
        if (node == null) throw new IOException("Missing object " + id);
        if (node.matches("(?s).*/Type\\s*/Pages\\b.*")) {
            Matcher kids = Pattern.compile("(?s)/Kids\\s*\\[(.*?)\\]").matcher(node);
            if (!kids.find()) throw new IOException("A page tree node has no kids");
            Matcher ref = Pattern.compile("(\\d+)\\s+0\\s+R").matcher(kids.group(1));
            while (ref.find()) collect(objects, Integer.parseInt(ref.group(1)), into);
            return;
        }
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(node);
        if (!box.find()) throw new IOException("A page has no MediaBox");
        double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
        double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
        List<double[]> fills = new ArrayList<>();
        Matcher contents = Pattern.compile("/Contents\\s+(\\d+)\\s+0\\s+R").matcher(node);
        if (contents.find()) {
            String stream = objects.get(Integer.parseInt(contents.group(1)));
            if (stream == null) throw new IOException("Missing content stream");
            if (stream.contains("/Filter")) throw new IOException("The stand-in reads uncompressed content streams only");
            Matcher body = Pattern.compile("(?s)stream\\r?\\n(.*?)endstream").matcher(stream);
            if (body.find()) interpret(body.group(1), fills);
        }
        into.add(new PageData(width, height, fills));
    }

    /** Runs the content stream's gray fill, rectangle and fill operators; other operators are ignored. */
    private static void interpret(String content, List<double[]> fills) {
        List<Double> operands = new ArrayList<>();
        List<double[]> path = new ArrayList<>();
        double gray = 0;
        for (String token : content.trim().split("\\s+")) {
            if (token.matches("[-+]?\\d*\\.?\\d+")) {
                operands.add(Double.parseDouble(token));
                continue;
            }
            switch (token) {
                case "g": if (!operands.isEmpty()) gray = operands.get(operands.size() - 1); break;
                case "re":
                    if (operands.size() >= 4) {
                        int n = operands.size();
                        path.add(new double[]{operands.get(n - 4), operands.get(n - 3), operands.get(n - 2), operands.get(n - 1), 0});
                    }
                    break;
                case "f": case "F": case "f*":
                    for (double[] rect : path) { rect[4] = gray; fills.add(rect); }
                    path.clear();
                    break;
                case "n": path.clear(); break;
                default: break;
            }
            operands.clear();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        PageData data;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        /** Page size in points, as PdfRenderer gives it (1/72 inch). */
        @Implementation
        protected int getWidth() {
            return (int) Math.round(data.width);
        }

        @Implementation
        protected int getHeight() {
            return (int) Math.round(data.height);
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (closed) throw new IllegalStateException("Already closed");
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                throw new IllegalArgumentException("Unsupported render mode");
            }
            // PdfRenderer applies any affine transform given here; this stub throws instead and
            // draws only when there is none.
            if (transform != null) throw new UnsupportedOperationException("The stand-in draws without a transform only");
            int bw = destination.getWidth(), bh = destination.getHeight();
            double sx = bw / data.width, sy = bh / data.height;
            for (double[] fill : data.fills) {
                int level = (int) Math.round(Math.max(0, Math.min(1, fill[4])) * 255);
                int color = 0xFF000000 | (level << 16) | (level << 8) | level;
                int x0 = clamp((int) Math.round(fill[0] * sx), bw), x1 = clamp((int) Math.round((fill[0] + fill[2]) * sx), bw);
                // PDF y runs up from the bottom; bitmap rows run down from the top.
                int y0 = clamp((int) Math.round((data.height - fill[1] - fill[3]) * sy), bh);
                int y1 = clamp((int) Math.round((data.height - fill[1]) * sy), bh);
                // With no transform, PdfRenderer fits the page into destClip and throws
                // IllegalArgumentException for a clip outside the bitmap; this stub scales the
                // page to the whole bitmap and only cuts away what falls outside the clip.
                if (destClip != null) {
                    x0 = Math.max(x0, destClip.left); x1 = Math.min(x1, destClip.right);
                    y0 = Math.max(y0, destClip.top); y1 = Math.min(y1, destClip.bottom);
                }
                if (x1 <= x0) continue;
                int[] row = new int[x1 - x0];
                java.util.Arrays.fill(row, color);
                for (int y = y0; y < y1; y++) destination.setPixels(row, 0, row.length, x0, y, row.length, 1);
            }
        }

        @Implementation
        protected void close() {
            // Unlike PdfRenderer.Page, which throws on a second close(), this stub only sets the
            // flag again.
            closed = true;
        }

        private static int clamp(int value, int max) {
            return Math.max(0, Math.min(max, value));
        }
    }
}
