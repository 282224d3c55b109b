/*
 * Sends IPP requests to a printer on port 631 and parses each binary answer into a status code and
 * a map of attribute values. Each sendOperation call adds the charset, language and printer URI
 * attributes, lets a callback add operation attributes, appends the end marker and any document
 * data, and runs the exchange under a two-minute deadline. findPrinter probes candidate paths and
 * leaves path at the last one tried, which is the answering one on success.
 * sendWithVersionFallback may lower version, and path, version and requestId all carry over to
 * later calls on the same instance.
 */
package app.printer;

import android.util.Log;
import kotlin.io.CloseableKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.sync.DispatchFunction;
import app.sync.SyncTask;
import kotlin.text.Charsets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class IppClient {
    public final String host;
    /** The connect timeout in milliseconds. */
    public final int connectTimeout;
    /**
     * Path part of the printer URI; it starts at the first candidate and findPrinter overwrites it
     * while probing.
     */
    public String path;
    /**
     * Version written into each request; it starts at 512 and drops to 257 at most once, through
     * sendWithVersionFallback.
     */
    public int version;
    /**
     * Bumped after every request so consecutive requests carry distinct ids.
     */
    public int requestId;

    public IppClient(String host, int connectTimeout) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.connectTimeout = connectTimeout;
        this.path = (String) IppConstants.printerPaths.get(0);
        this.version = 512;
        this.requestId = 1;
    }

    /**
     * Loops because one read may return fewer bytes than asked, returning only once exactly length
     * bytes are buffered; a length of 0 returns an empty array at once.
     */
    public static byte[] readFully(BufferedInputStream input, int length) throws IOException {
        byte[] buffer = new byte[length];
        int totalRead = 0;
        while (totalRead < length) {
            int read = input.read(buffer, totalRead, length - totalRead);
            if (read < 0) {
                throw new IOException("The printer closed the connection before finishing its answer.");
            }
            totalRead += read;
        }
        return buffer;
    }

    /**
     * Reads one LF-terminated line as ISO-8859-1 and drops its trailing CR characters, so
     * "OK\r\r\n" yields "OK". At end of stream it returns null if nothing was read, otherwise the
     * partial line untrimmed.
     */
    public static String readLine(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            int next = input.read();
            if (next < 0) {
                if (output.size() == 0) {
                    return null;
                }
                return new String(output.toByteArray(), Charsets.ISO_8859_1);
            }
            if (next == 10) {
                String line = new String(output.toByteArray(), Charsets.ISO_8859_1);
                Intrinsics.checkNotNullExpressionValue(line, "String(...)");
                char[] chars = {'\r'};
                int endIndex = line.length() - 1;
                while (endIndex >= 0) {
                    char currentChar = line.charAt(endIndex);
                    boolean isCharFound = false;
                    for (char targetChar : chars) {
                        if (currentChar == targetChar) {
                            isCharFound = true;
                            break;
                        }
                    }
                    if (!isCharFound) {
                        return line.subSequence(0, endIndex + 1).toString();
                    }
                    endIndex--;
                }
                return "";
            }
            output.write(next);
        }
    }

    /**
     * Tries each candidate path in order and returns the first answer with a status below 0x0100.
     * A path that raises IppException or answers with a higher status is skipped; any other
     * IOException ends the search with null, since the host is taken as not speaking IPP.
     */
    public final IppResponse findPrinter() {
        IppResponse response;
        String host = this.host;
        Iterator<String> it = IppConstants.printerPaths.iterator();
        while (it.hasNext()) {
            this.path = it.next();
            try {
                response = sendWithVersionFallback(11, null, new DispatchFunction(5));
            } catch (IppException e) {
                // Try the next path.
                continue;
            } catch (IOException e) {
                Log.i("IppClient", host + ":631 is not an IPP printer: " + e.getMessage());
                return null;
            }
            if (response.statusCode < 0x0100) {
                Log.i("IppClient", host + ":631 answers IPP on '" + this.path + "' as " + ((String) CollectionsKt.firstOrNull(response.getStrings("printer-make-and-model"))));
                return response;
            }
        }
        return null;
    }

    /**
     * Retries once with version 257 only when the answer is 1283, which statusTexts names "version
     * not supported", and the version is still 512.
     */
    public final IppResponse sendWithVersionFallback(int operation, byte[] data, Function1 callback) throws IOException {
        IppResponse response = sendOperation(operation, data, callback);
        if (response.statusCode != 1283 || this.version != 512) {
            return response;
        }
        this.version = 257;
        return sendOperation(operation, data, callback);
    }

    public final IppResponse sendOperation(int operation, byte[] data, Function1 callback) throws IOException {
        IppRequest ippRequest = new IppRequest(this.version, operation, this.requestId);
        // Advanced before sending, so a failed exchange still uses up its id.
        this.requestId++;
        ippRequest.addAttribute(71, "attributes-charset", "utf-8");
        ippRequest.addAttribute(72, "attributes-natural-language", "en");
        // The port is fixed at 631; with the empty candidate path the URI ends right after the
        // port.
        ippRequest.addAttribute(69, "printer-uri", "ipp://" + this.host + ":631" + this.path);
        // The callback writes after these three attributes, so they always come first in the
        // request.
        callback.invoke(ippRequest);
        ByteArrayOutputStream buffer = ippRequest.buffer;
        // Tag 3 ends the attributes; document data must follow it, so data is appended only after
        // this byte.
        buffer.write(0x03);
        if (data != null) {
            buffer.write(data);
        }
        byte[] request = buffer.toByteArray();
        Intrinsics.checkNotNullExpressionValue(request, "toByteArray(...)");
        Socket socket = new Socket();
        byte[] reply;
        try {
            // The deadline closes the socket after 120000 ms, so a stalled exchange fails instead
            // of blocking indefinitely.
            reply = (byte[]) PrinterIo.runWithTimeout(socket, 120000L, new SyncTask(socket, this, request, 9));
        } catch (Throwable e) {
            // On failure the socket is closed with the original exception kept as primary, then
            // rethrown; on success it is closed right after.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(socket, e);
            }
        }
        socket.close();
        // Requires the 8-byte header plus at least one byte, so the status read at offset 2 stays
        // in bounds.
        if (reply.length < 9) {
            throw new IOException("The printer sent an incomplete IPP answer.");
        }
        // Attributes start after the 8-byte header; tag 3 ends them, tags below 16 open a new group.
        int pos = 8;
        LinkedHashMap attributes = new LinkedHashMap();
        List currentValues = null;
        while (pos < reply.length) {
            int tag = reply[pos] & 255;
            int lengthPos = pos + 1;
            if (tag == 3) {
                break;
            }
            if (tag < 16) {
                // A group tag clears the continuation target, so an empty-name value right after
                // it is dropped.
                currentValues = null;
                pos = lengthPos;
            } else {
                // Each attribute is a tag, a 2-byte name length, the name, a 2-byte value length
                // and the value. For example, at pos 9 with the 9-byte name "job-state", nameStart
                // is 12, the value length is read at 21, valueStart is 23, and a 4-byte value
                // gives valueEnd 27.
                int nameStart = pos + 3;
                // These bounds checks stop at a truncated answer and keep the attributes parsed so
                // far instead of throwing.
                if (nameStart > reply.length) {
                    break;
                }
                int nameLength = IppConstants.readUInt16(reply, lengthPos);
                int valueStart = nameStart + nameLength + 2;
                if (valueStart > reply.length) {
                    break;
                }
                String name = new String(reply, nameStart, nameLength, Charsets.UTF_8);
                int valueEnd = IppConstants.readUInt16(reply, nameStart + nameLength) + valueStart;
                if (valueEnd > reply.length) {
                    break;
                }
                byte[] value = ArraysKt.copyOfRange(reply, valueStart, valueEnd);
                if (name.length() == 0) {
                    // An empty name adds another value to the previous attribute.
                    if (currentValues != null) {
                        currentValues.add(value);
                    }
                } else {
                    // Keyed by name alone, so one name appearing in several groups collects all
                    // its values in one list, in arrival order.
                    Object values = attributes.get(name);
                    if (values == null) {
                        values = new ArrayList();
                        attributes.put(name, values);
                    }
                    List valueList = (List) values;
                    valueList.add(value);
                    currentValues = valueList;
                }
                pos = valueEnd;
            }
        }
        // The status sits at bytes 2 and 3 of the header.
        int status = IppConstants.readUInt16(reply, 2);
        IppResponse ippResponse = new IppResponse(status, attributes);
        Log.i("IppClient", this.host + " answered operation 0x" + Integer.toHexString(operation) + " with status 0x" + Integer.toHexString(status));
        return ippResponse;
    }
}
