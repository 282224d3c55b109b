package app.sync

import android.hardware.usb.UsbDevice
import org.json.JSONObject

/**
 * PrinterFinderTask's names for an InstalledPrinter's fields: the key it is printed under, its
 * display name, its description, and whether it is a receipt printer.
 */
internal fun InstalledPrinter(key: String, name: String, detail: String, usable: Boolean) =
    app.printer.InstalledPrinter(key, name, detail, usable)

/** The printer bridge's names for a PrintJob's fields; the address is the printer name. */
internal fun PrintJob(
    address: String,
    html: String,
    paperWidthPixels: Double,
    marginTopPixels: Double,
    marginBottomPixels: Double,
    marginLeftPixels: Double,
    marginRightPixels: Double
) = app.printer.PrintJob(address, html, paperWidthPixels, marginTopPixels, marginBottomPixels, marginLeftPixels, marginRightPixels)

/** The driver's order for USB devices: by device name (NameComparator kind 1). */
@Suppress("UNCHECKED_CAST")
internal fun NameComparator(): Comparator<UsbDevice> = NameComparator(1) as Comparator<UsbDevice>

/** The printer bridge's bilingual messages, under the parameter names its calls use. */
internal object BridgeMessages {
    fun bilingualMessage(englishMessage: String, arabicMessage: String): JSONObject =
        ApiResponses.bilingualMessage(englishMessage, arabicMessage)
}
