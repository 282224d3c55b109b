// Stands in for a network printer that speaks IPP/2.0 over HTTP (RFC 8010/8011) on port 631. It parses every
// request it gets (HTTP POST of application/ipp, then the IPP header, attribute groups and document) and answers
// Get-Printer-Attributes from the attributes it holds, Print-Job by checking the job's attributes against them and
// reading the document (a PWG raster document, PWG 5102.4, is decoded page by page), and Get-Job-Attributes from
// the jobs it keeps. Only the printer's path answers IPP; other paths get HTTP 404.
package app.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One daemon thread accepts connections one after another, and each connection carries a single
 * request that is answered with Connection: close and then shut. Each request that parses is kept
 * in requests, and each Print-Job in jobs, where they can be read while the server runs. The
 * printer's attributes are fixed in the constructor and only read afterwards.
 */
public final class IppPrinter implements Closeable {
    public static final int PORT = 631;
    public static final String PATH = "/ipp/print";

    /** One attribute: its value tag and values (strings for text-like tags, Integer for integer/enum, byte[] else). */
    public static final class Attribute {
        public final int tag;
        public final List<Object> values = new ArrayList<>();

        Attribute(int tag) {
            this.tag = tag;
        }

        public String string() {
            return values.isEmpty() ? null : String.valueOf(values.get(0));
        }
    }

    /** A parsed request: version, operation, request id, the attribute groups (tag → attributes) and the document. */
    public static final class Request {
        public int version, operation, requestId;
        public final Map<Integer, Map<String, Attribute>> groups = new LinkedHashMap<>();
        public final List<String> operationAttributeOrder = new ArrayList<>();
        public byte[] document;
        public String path;

        public String operationAttribute(String name) {
            Attribute a = groups.getOrDefault(0x01, Map.of()).get(name);
            return a == null ? null : a.string();
        }

        public String jobAttribute(String name) {
            Attribute a = groups.getOrDefault(0x02, Map.of()).get(name);
            return a == null ? null : a.string();
        }
    }

    /** A page of a PWG raster document: its header fields and its decoded pixels. */
    public static final class RasterPage {
        public int width, height, bitsPerPixel, colorSpace, xDpi, yDpi;
        public String mediaName;
        public byte[] pixels;

        public boolean dark(int x, int y) {
            int bytes = bitsPerPixel / 8;
            return (pixels[(y * width + x) * bytes] & 0xFF) < 128;
        }
    }

    /** A job the printer took: its attributes, its document and, for PWG raster, the decoded pages. */
    public static final class Job {
        public final int id;
        public final Request request;
        public final List<RasterPage> pages = new ArrayList<>();
        public volatile int state; // 3 pending, 5 processing, 7 canceled, 8 aborted, 9 completed
        public volatile String stateReason;

        Job(int id, Request request) {
            this.id = id;
            this.request = request;
        }

        public String format() {
            return request.operationAttribute("document-format");
        }
    }

    private final ServerSocket server;
    private final String host;
    private final Map<String, Attribute> attributes = new LinkedHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<Job> jobs = new CopyOnWriteArrayList<>();

    private IppPrinter(ServerSocket server, String host, String makeAndModel, List<String> formats) {
        this.server = server;
        this.host = host;
        // The stub holds neither printer-uri-supported nor operations-supported, though RFC 8011
        // requires a printer to report both.
        text(0x42, "printer-name", "standin");
        text(0x41, "printer-info", "Stand-in IPP printer");
        text(0x41, "printer-make-and-model", makeAndModel);
        integer(0x23, "printer-state", 3);
        text(0x44, "printer-state-reasons", "none");
        text(0x49, "document-format-supported", formats.toArray(new String[0]));
        text(0x44, "media-supported", "iso_a4_210x297mm", "na_letter_8.5x11in", "iso_a5_148x210mm");
        text(0x44, "media-default", "iso_a4_210x297mm");
        Attribute resolution = new Attribute(0x32);
        resolution.values.add(new byte[]{0, 0, 1, 44, 0, 0, 1, 44, 3}); // 300x300 dots per inch
        resolution.values.add(new byte[]{0, 0, 0, (byte) 150, 0, 0, 0, (byte) 150, 3});
        attributes.put("pwg-raster-document-resolution-supported", resolution);
        text(0x44, "pwg-raster-document-type-supported", "sgray_8", "srgb_8");
        text(0x44, "urf-supported", "W8", "RS300", "CP1");
        text(0x44, "print-color-mode-supported", "monochrome", "color");
        text(0x44, "print-scaling-supported", "none", "fit", "auto");
        Thread accept = new Thread(this::serve, "ipp-printer");
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on host:631, holding the given document formats. */
    public static IppPrinter start(String host, String makeAndModel, String... formats) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), PORT));
        return new IppPrinter(server, host, makeAndModel, List.of(formats));
    }

    private void text(int tag, String name, String... values) {
        Attribute a = new Attribute(tag);
        a.values.addAll(List.of(values));
        attributes.put(name, a);
    }

    private void integer(int tag, String name, int value) {
        Attribute a = new Attribute(tag);
        a.values.add(value);
        attributes.put(name, a);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(30_000);
                exchange(socket);
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void exchange(Socket socket) throws IOException {
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String requestLine = line(in);
        if (requestLine == null) return;
        Map<String, String> headers = new LinkedHashMap<>();
        for (String header; (header = line(in)) != null && !header.isEmpty(); ) {
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        String[] parts = requestLine.split(" ");
        byte[] body = readBody(in, headers);
        if (parts.length != 3 || !parts[0].equals("POST")) {
            http(out, 405, "Method Not Allowed", new byte[0]);
            return;
        }
        if (!parts[1].equals(PATH)) {
            http(out, 404, "Not Found", new byte[0]);
            return;
        }
        if (!"application/ipp".equals(headers.get("content-type"))) {
            http(out, 415, "Unsupported Media Type", new byte[0]);
            return;
        }
        Request request;
        try {
            request = parse(body);
        } catch (IllegalArgumentException e) {
            http(out, 400, "Bad Request", new byte[0]);
            return;
        }
        request.path = parts[1];
        requests.add(request);
        http(out, 200, "OK", answer(request));
    }

    private static byte[] readBody(BufferedInputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                int size = Integer.parseInt(line(in).split(";")[0].trim(), 16);
                if (size == 0) { line(in); return body.toByteArray(); }
                body.write(in.readNBytes(size));
                line(in);
            }
        }
        String length = headers.get("content-length");
        if (length == null) throw new IOException("A request body needs a length");
        byte[] body = in.readNBytes(Integer.parseInt(length));
        if (body.length != Integer.parseInt(length)) throw new IOException("The request body was cut short");
        return body;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void http(OutputStream out, int status, String reason, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/ipp\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Parses an IPP request (RFC 8010 §3.1): header, attribute groups up to end-of-attributes, then the document. */
    static Request parse(byte[] b) {
        if (b.length < 9) throw new IllegalArgumentException("Too short for an IPP request");
        Request r = new Request();
        r.version = u16(b, 0);
        r.operation = u16(b, 2);
        r.requestId = (u16(b, 4) << 16) | u16(b, 6);
        int pos = 8;
        Map<String, Attribute> group = null;
        Attribute last = null;
        while (true) {
            if (pos >= b.length) throw new IllegalArgumentException("No end-of-attributes tag");
            int tag = b[pos] & 0xFF;
            if (tag == 0x03) { pos++; break; }
            if (tag < 0x10) {
                group = r.groups.computeIfAbsent(tag, k -> new LinkedHashMap<>());
                last = null;
                pos++;
                continue;
            }
            if (group == null) throw new IllegalArgumentException("An attribute outside a group");
            int nameLength = u16(b, pos + 1);
            String name = new String(b, pos + 3, nameLength, StandardCharsets.UTF_8);
            int valueLength = u16(b, pos + 3 + nameLength);
            int valueStart = pos + 5 + nameLength;
            if (valueStart + valueLength > b.length) throw new IllegalArgumentException("An attribute runs past the end");
            byte[] value = java.util.Arrays.copyOfRange(b, valueStart, valueStart + valueLength);
            Object decoded = (tag == 0x21 || tag == 0x23) && valueLength == 4
                    ? (Object) ((value[0] & 0xFF) << 24 | (value[1] & 0xFF) << 16 | (value[2] & 0xFF) << 8 | (value[3] & 0xFF))
                    : (tag >= 0x40 && tag < 0x50 ? new String(value, StandardCharsets.UTF_8) : value);
            if (name.isEmpty()) {
                if (last == null) throw new IllegalArgumentException("An additional value with no attribute");
                last.values.add(decoded);
            } else {
                last = new Attribute(tag);
                last.values.add(decoded);
                group.put(name, last);
                if (group == r.groups.get(0x01)) r.operationAttributeOrder.add(name);
            }
            pos = valueStart + valueLength;
        }
        r.document = java.util.Arrays.copyOfRange(b, pos, b.length);
        return r;
    }

    private byte[] answer(Request r) {
        Response response = new Response(r.requestId);
        if (r.version != 0x0200 && r.version != 0x0101) return response.status(0x0503).bytes(); // version not supported
        // RFC 8011 §4.1.4: charset, natural language, then the target, in that order.
        if (r.operationAttributeOrder.size() < 3 || !r.operationAttributeOrder.get(0).equals("attributes-charset")
                || !r.operationAttributeOrder.get(1).equals("attributes-natural-language")) {
            return response.status(0x0400).bytes(); // bad request
        }
        String uri = r.operationAttribute("printer-uri");
        // Only printer-uri is taken as the target, and it must match this exact host spelling. A
        // request that names its job by job-uri, as RFC 8011 allows for job operations, gets
        // client-error-bad-request here.
        if (uri == null || !uri.equals("ipp://" + host + ":" + PORT + PATH)) return response.status(0x0400).bytes();
        switch (r.operation) {
            case 0x000B: { // Get-Printer-Attributes
                Attribute requested = r.groups.get(0x01).get("requested-attributes");
                response.group(0x04);
                for (Map.Entry<String, Attribute> e : attributes.entrySet()) {
                    // Only the keyword all widens the answer here. Group names such as
                    // printer-description, which a real printer expands into its attributes, match
                    // nothing in this stub.
                    if (requested == null || requested.values.contains("all") || requested.values.contains(e.getKey())) {
                        response.attribute(e.getKey(), e.getValue());
                    }
                }
                return response.status(0).bytes();
            }
            case 0x0002: { // Print-Job
                String format = r.operationAttribute("document-format");
                if (format == null) format = "application/octet-stream";
                if (!attributes.get("document-format-supported").values.contains(format)) {
                    return response.status(0x040A).bytes(); // document-format-not-supported
                }
                for (String name : new String[]{"media", "print-color-mode", "print-scaling"}) {
                    String value = r.jobAttribute(name);
                    Attribute supported = attributes.get(name.equals("media") ? "media-supported" : name + "-supported");
                    // In this stub a single unsupported value rejects the whole job, and no
                    // unsupported-attributes group comes back. An RFC 8011 printer instead ignores
                    // or substitutes the value and answers
                    // successful-ok-ignored-or-substituted-attributes, unless
                    // ipp-attribute-fidelity is true.
                    if (value != null && !supported.values.contains(value)) return response.status(0x040B).bytes(); // attributes-or-values-not-supported
                }
                Job job = new Job(jobs.size() + 1, r);
                job.state = 5;
                try {
                    if (format.equals("image/pwg-raster")) job.pages.addAll(decodePwgRaster(r.document));
                    else if (format.equals("application/pdf") && !new String(r.document, 0, Math.min(5, r.document.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                        throw new IllegalArgumentException("Not a PDF");
                    }
                    job.stateReason = "job-completed-successfully";
                } catch (RuntimeException e) {
                    job.stateReason = "document-format-error";
                }
                jobs.add(job);
                response.group(0x02);
                response.integer(0x21, "job-id", job.id);
                response.string(0x45, "job-uri", "ipp://" + host + ":" + PORT + "/jobs/" + job.id);
                response.integer(0x23, "job-state", job.state);
                // The job is printed once taken: it ends completed, or aborted when its document is broken.
                job.state = job.stateReason.equals("document-format-error") ? 8 : 9;
                return response.status(0).bytes();
            }
            case 0x0009: { // Get-Job-Attributes
                Attribute id = r.groups.get(0x01).get("job-id");
                Job job = null;
                for (Job j : jobs) if (id != null && Integer.valueOf(j.id).equals(id.values.get(0))) job = j;
                if (job == null) return response.status(0x0406).bytes(); // not-found
                response.group(0x02);
                response.integer(0x21, "job-id", job.id);
                response.integer(0x23, "job-state", job.state);
                // These three attributes come back whatever requested-attributes asks for, unlike
                // a real printer, which returns the requested ones.
                response.string(0x44, "job-state-reasons", job.stateReason);
                return response.status(0).bytes();
            }
            default:
                return response.status(0x0501).bytes(); // operation-not-supported
        }
    }

    /** Decodes a PWG raster document (PWG 5102.4): "RaS2", then per page a 1796-byte header and PackBits lines. */
    public static List<RasterPage> decodePwgRaster(byte[] d) {
        if (d.length < 4 || !new String(d, 0, 4, StandardCharsets.US_ASCII).equals("RaS2")) {
            throw new IllegalArgumentException("No PWG raster sync word");
        }
        List<RasterPage> pages = new ArrayList<>();
        int pos = 4;
        while (pos < d.length) {
            if (pos + 1796 > d.length) throw new IllegalArgumentException("A page header is cut short");
            if (!new String(d, pos, 9, StandardCharsets.US_ASCII).equals("PwgRaster")) throw new IllegalArgumentException("Not a PwgRaster header");
            RasterPage page = new RasterPage();
            page.xDpi = i32(d, pos + 276);
            page.yDpi = i32(d, pos + 280);
            page.width = i32(d, pos + 372);
            page.height = i32(d, pos + 376);
            int bitsPerColor = i32(d, pos + 384);
            page.bitsPerPixel = i32(d, pos + 388);
            int bytesPerLine = i32(d, pos + 392);
            page.colorSpace = i32(d, pos + 400);
            int end = pos + 1732;
            while (end < pos + 1796 && d[end] != 0) end++;
            page.mediaName = new String(d, pos + 1732, end - pos - 1732, StandardCharsets.US_ASCII);
            // Only 8 bits per color is decoded. Pages with 16 bits per color, which PWG raster
            // defines, fail here as an inconsistent header, and the job ends aborted.
            if (bitsPerColor != 8 || page.bitsPerPixel % 8 != 0 || bytesPerLine != page.width * page.bitsPerPixel / 8) {
                throw new IllegalArgumentException("Inconsistent raster header");
            }
            int bytes = page.bitsPerPixel / 8;
            page.pixels = new byte[page.width * page.height * bytes];
            pos += 1796;
            int y = 0;
            while (y < page.height) {
                int repeat = (d[pos++] & 0xFF) + 1;
                byte[] line = new byte[bytesPerLine];
                int x = 0;
                while (x < page.width) {
                    int control = d[pos++] & 0xFF;
                    if (control == 128) { // the rest of the line is white
                        java.util.Arrays.fill(line, x * bytes, bytesPerLine, (byte) 0xFF);
                        x = page.width;
                    } else if (control < 128) {
                        int count = control + 1;
                        if (x + count > page.width) throw new IllegalArgumentException("A run goes past the line");
                        for (int k = 0; k < count; k++) System.arraycopy(d, pos, line, (x + k) * bytes, bytes);
                        pos += bytes;
                        x += count;
                    } else {
                        int count = 257 - control;
                        if (x + count > page.width) throw new IllegalArgumentException("Literal pixels go past the line");
                        System.arraycopy(d, pos, line, x * bytes, count * bytes);
                        pos += count * bytes;
                        x += count;
                    }
                }
                for (int k = 0; k < repeat; k++) {
                    if (y >= page.height) throw new IllegalArgumentException("Lines go past the page");
                    System.arraycopy(line, 0, page.pixels, y * bytesPerLine, bytesPerLine);
                    y++;
                }
            }
            pages.add(page);
        }
        return pages;
    }

    private static int u16(byte[] b, int i) {
        if (i + 1 >= b.length) throw new IllegalArgumentException("Cut short");
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static int i32(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    /** An IPP response under construction: version 2.0, status, request id, groups. */
    private static final class Response {
        private final ByteArrayOutputStream attrs = new ByteArrayOutputStream();
        private final int requestId;
        private int status;

        Response(int requestId) {
            this.requestId = requestId;
            group(0x01);
            string(0x47, "attributes-charset", "utf-8");
            string(0x48, "attributes-natural-language", "en");
        }

        Response status(int status) {
            this.status = status;
            return this;
        }

        Response group(int tag) {
            attrs.write(tag);
            return this;
        }

        void string(int tag, String name, String value) {
            value(tag, name, value.getBytes(StandardCharsets.UTF_8));
        }

        void integer(int tag, String name, int value) {
            value(tag, name, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        }

        void attribute(String name, Attribute a) {
            boolean first = true;
            for (Object v : a.values) {
                byte[] bytes = v instanceof byte[] ? (byte[]) v : v instanceof Integer
                        ? new byte[]{(byte) ((int) v >> 24), (byte) ((int) v >> 16), (byte) ((int) v >> 8), (byte) (int) v}
                        : v.toString().getBytes(StandardCharsets.UTF_8);
                value(a.tag, first ? name : "", bytes);
                first = false;
            }
        }

        private void value(int tag, String name, byte[] value) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            attrs.write(tag);
            attrs.write(n.length >> 8); attrs.write(n.length);
            attrs.write(n, 0, n.length);
            attrs.write(value.length >> 8); attrs.write(value.length);
            attrs.write(value, 0, value.length);
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(2); out.write(0);
            out.write(status >> 8); out.write(status);
            out.write(requestId >> 24); out.write(requestId >> 16); out.write(requestId >> 8); out.write(requestId);
            byte[] a = attrs.toByteArray();
            out.write(a, 0, a.length);
            out.write(0x03);
            return out.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
