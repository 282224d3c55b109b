package app.sync;

import android.hardware.usb.UsbDevice;

import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

/** Orders JSON entries by lower-cased "name" (kind 0) or USB devices by device name. */
public final class NameComparator implements Comparator {

    /**
     * 0 compares JSON entries; every other value compares UsbDevice instances.
     */
    public final int kind;

    public NameComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // optString yields an empty string when "name" is missing.
                String firstName = ((JSONObject) first).optString("name");
                j0.g_2.d(firstName, "optString(...)");
                // ROOT keeps lower-casing independent of the device locale, so the order is the
                // same on every device.
                Locale locale = Locale.ROOT;
                String firstLower = firstName.toLowerCase(locale);
                j0.g_2.d(firstLower, "toLowerCase(...)");
                String secondName = ((JSONObject) second).optString("name");
                j0.g_2.d(secondName, "optString(...)");
                String secondLower = secondName.toLowerCase(locale);
                j0.g_2.d(secondLower, "toLowerCase(...)");
                return y0.b_2.i(firstLower, secondLower);
            default:
                // Device names are compared exactly as returned, without case folding.
                return y0.b_2.i(((UsbDevice) first).getDeviceName(), ((UsbDevice) second).getDeviceName());
        }
    }
}
