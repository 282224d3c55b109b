/*
 * Builds an IPP request body in memory. The constructor writes the version, the operation and the
 * request id, then opens the operation attributes group. Each add call then appends one attribute
 * as a tag byte, a 16-bit name length, the name, a 16-bit value length and the value bytes. Every
 * 16-bit number goes into buffer high byte first, so callers read the finished request from buffer
 * after the last attribute.
 */
package app.printer;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class IppRequest {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public IppRequest(int version, int operation, int requestId) {
        writeUint16(version);
        writeUint16(operation);
        // The 32-bit request id is split into two 16-bit halves, high half first; for example
        // 0x00010002 writes 00 01 and then 00 02.
        writeUint16(requestId >> 16);
        writeUint16(65535 & requestId);
        // Start of the operation attributes group.
        buffer.write(1);
    }

    public final void addAttribute(int type, String name, String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        writeAttribute(type, name, bytes);
    }

    /** Only the first value carries the attribute name; the rest are additional values of it. */
    public final void addRequestedAttributes(List values) {
        Intrinsics.checkNotNullParameter(values, "values");
        Iterator it = values.iterator();
        int i = 0;
        while (it.hasNext()) {
            int next = i + 1;
            String value = (String) it.next();
            String name = i == 0 ? "requested-attributes" : "";
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            writeAttribute(68, name, bytes);
            i = next;
        }
    }

    public final void writeAttribute(int type, String name, byte[] value) {
        // write(byte[]) is inherited from OutputStream and declares IOException, so the body is
        // wrapped and any throwable is rethrown undeclared.
        try {
            byte[] bytes = name.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            ByteArrayOutputStream out = buffer;
            out.write(type);
            // The length is the UTF-8 byte count, not the character count. An empty name writes a
            // length of 0, which is how addRequestedAttributes marks additional values.
            writeUint16(bytes.length);
            out.write(bytes);
            writeUint16(value.length);
            out.write(value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void writeUint16(int value) {
        ByteArrayOutputStream out = buffer;
        // ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so 0x1234 writes
        // 0x12 and then 0x34, and bits above 16 are lost.
        out.write(value >> 8);
        out.write(value & 255);
    }

    /** Rethrows any throwable without wrapping it, checked or not. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
