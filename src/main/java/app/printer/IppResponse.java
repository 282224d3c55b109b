/*
 * Holds a decoded IPP response: the status code and an insertion-ordered map from attribute name
 * to a list of raw byte[] values. The getters decode those bytes only when asked, as an integer or
 * as UTF-8 strings. getRawValues hands out the same map cast to its element types.
 */
package app.printer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

public final class IppResponse {
    public final int statusCode;
    public final LinkedHashMap attributes;

    public IppResponse(int statusCode, LinkedHashMap attributes) {
        this.statusCode = statusCode;
        this.attributes = attributes;
    }

    /** First value of the attribute read as a 32-bit big-endian integer, or null. */
    public final Integer getInteger(String name) {
        ArrayList integers = new ArrayList();
        List values = (List) attributes.get(name);
        for (byte[] bytes : (List<byte[]>) (values != null ? values : CollectionsKt.emptyList())) {
            // Values shorter than four bytes are skipped. The halves at offsets 0 and 2 are joined
            // with the first as the high half, so a name that has only short values gives null.
            if (bytes.length >= 4) {
                integers.add(Integer.valueOf(IppConstants.readUInt16(bytes, 2) | (IppConstants.readUInt16(bytes, 0) << 16)));
            }
        }
        return (Integer) CollectionsKt.firstOrNull(integers);
    }

    public final ArrayList<String> getStrings(String name) {
        ArrayList strings = new ArrayList();
        List values = (List) attributes.get(name);
        for (byte[] bytes : (List<byte[]>) (values != null ? values : CollectionsKt.emptyList())) {
            // Every value is decoded, empty ones included, so the list has one entry per value. A
            // name that is not present gives an empty list.
            strings.add(new String(bytes, Charsets.UTF_8));
        }
        return strings;
    }

    /** The raw byte[] values of each attribute, as the driver reads them. */
    @SuppressWarnings("unchecked")
    public final Map<String, List<byte[]>> getRawValues() {
        return (Map<String, List<byte[]>>) attributes;
    }
}
