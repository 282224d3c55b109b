package app.printer;

import collections.CollectionUtils;
import collections.Lists;
import core.KeyValuePair;

import java.util.List;

public abstract class IppConstants {
    /**
     * findPrinter tries these in order, and IppClient starts at the first. The empty path comes
     * last and gives a printer URI with no path.
     */
    public static final List printerPaths = Lists.listOf(new String[]{"/ipp/print", "/ipp", "/ipp/printer", "/printers/printer", ""});
    public static final List printerStates = Lists.listOf(new String[]{"empty", "jam", "open", "error", "missing", "low"});
    
    public static final List printerAttributes = Lists.listOf(new String[]{
        "printer-name", "printer-info", "printer-make-and-model", "printer-state", 
        "printer-state-reasons", "document-format-supported", "media-supported", 
        "media-default", "pwg-raster-document-resolution-supported", 
        "pwg-raster-document-type-supported", "urf-supported", 
        "print-color-mode-supported", "print-scaling-supported"
    });
    
    /**
     * Keys are IPP status codes written in decimal; for example, 1283 is 0x0503.
     */
    public static final Object statusTexts = CollectionUtils.mapOf(new KeyValuePair[]{
        new KeyValuePair(1024, "bad request"), 
        new KeyValuePair(1025, "forbidden"), 
        new KeyValuePair(1026, "not authenticated"), 
        new KeyValuePair(1027, "not authorized"), 
        new KeyValuePair(1030, "not found"), 
        new KeyValuePair(1034, "document format not supported"), 
        new KeyValuePair(1280, "internal error"), 
        new KeyValuePair(1281, "operation not supported"), 
        new KeyValuePair(1282, "service unavailable"), 
        new KeyValuePair(1283, "version not supported"), 
        new KeyValuePair(1284, "device error"), 
        new KeyValuePair(1285, "temporary error"), 
        new KeyValuePair(1286, "not accepting jobs"), 
        new KeyValuePair(1287, "busy"), 
        new KeyValuePair(1288, "job canceled")
    });

    // Reads a big-endian unsigned 16-bit value.
    public static final int readUInt16(byte[] buffer, int index) {
        // Masking with 255 stops sign extension. For example, {0x05, 0x03} gives 1283, and a 0x80
        // byte counts as 128, not -128.
        return ((buffer[index] & 255) << 8) | (buffer[index + 1] & 255);
    }
}
