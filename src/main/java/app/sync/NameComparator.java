/*
 * kind is fixed at construction and selects the cast in compare, so handing a comparator elements
 * of the other type throws ClassCastException. Both branches delegate to compareValues, which
 * places null before any non-null value.
 */
package app.sync;

import android.hardware.usb.UsbDevice;

import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

/** Orders JSON entries by lower-cased "name" (kind 0) or USB devices by device name. */
public final class NameComparator implements Comparator {

    public final int kind;

    public NameComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // optString gives an empty string when "name" is missing, so unnamed entries sort
                // ahead of named ones.
                String firstName = ((JSONObject) first).optString("name");
                Intrinsics.checkNotNullExpressionValue(firstName, "optString(...)");
                // Locale.ROOT keeps lower-casing independent of the device language; "ITEM"
                // becomes "item" even under a Turkish locale.
                Locale locale = Locale.ROOT;
                String firstLower = firstName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(firstLower, "toLowerCase(...)");
                String secondName = ((JSONObject) second).optString("name");
                Intrinsics.checkNotNullExpressionValue(secondName, "optString(...)");
                String secondLower = secondName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(secondLower, "toLowerCase(...)");
                return ComparisonsKt.compareValues(firstLower, secondLower);
            default:
                // getDeviceName is compared as is, case-sensitively.
                return ComparisonsKt.compareValues(((UsbDevice) first).getDeviceName(), ((UsbDevice) second).getDeviceName());
        }
    }
}
