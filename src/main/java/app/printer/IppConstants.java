/*
 * Holds shared IPP tables and a byte helper: the candidate printer paths IppClient probes in
 * order, keyword lists for attributes and reasons, a map from error status codes to short texts,
 * and a big-endian 16-bit reader used when parsing answers.
 */
package app.printer;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.List;

public abstract class IppConstants {
    /**
     * Order matters, because findPrinter stops at the first path that answers; the empty last
     * entry makes the URI end at the port.
     */
    public static final List printerPaths = CollectionsKt.listOf(new String[]{"/ipp/print", "/ipp", "/ipp/printer", "/printers/printer", ""});
    public static final List attentionReasons = CollectionsKt.listOf(new String[]{"empty", "jam", "open", "error", "missing", "low"});
    
    public static final List printerAttributes = CollectionsKt.listOf(new String[]{
        "printer-name", "printer-info", "printer-make-and-model", "printer-state", 
        "printer-state-reasons", "document-format-supported", "media-supported", 
        "media-default", "pwg-raster-document-resolution-supported", 
        "pwg-raster-document-type-supported", "urf-supported", 
        "print-color-mode-supported", "print-scaling-supported"
    });
    
    /**
     * Keys are decimal forms of hex codes, for example 1283 is 0x0503; the map is typed as Object,
     * so callers must cast it.
     */
    public static final Object statusTexts = MapsKt.mapOf(new Pair[]{
        new Pair(1024, "bad request"), 
        new Pair(1025, "forbidden"), 
        new Pair(1026, "not authenticated"), 
        new Pair(1027, "not authorized"), 
        new Pair(1030, "not found"), 
        new Pair(1034, "document format not supported"), 
        new Pair(1280, "internal error"), 
        new Pair(1281, "operation not supported"), 
        new Pair(1282, "service unavailable"), 
        new Pair(1283, "version not supported"), 
        new Pair(1284, "device error"), 
        new Pair(1285, "temporary error"), 
        new Pair(1286, "not accepting jobs"), 
        new Pair(1287, "busy"), 
        new Pair(1288, "job canceled")
    });

    // Reads a big-endian unsigned 16-bit value.
    public static final int readUInt16(byte[] buffer, int index) {
        // There is no bounds check, so index + 1 must lie inside buffer; the bytes 0x05 and 0x03
        // give 1283.
        return ((buffer[index] & 255) << 8) | (buffer[index + 1] & 255);
    }
}
