package app.sync

import android.util.Log
import android.webkit.WebView
import app.device.DeviceService
import app.printer.InstalledPrinter
import app.printer.PrintJob
import app.printer.PrinterDriver
import app.printer.PrinterException
import com.vallador.android.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Lists the printers the device can reach and prints HTML on one of them,
 * answering in JSON with English and Arabic error messages.
 */
class PrinterBridge(
  private val context: MainActivity,
  private val permissionBridge: BluetoothPermissionBridge
) {
  private val deviceService = DeviceService(context)
  private val printer = PrinterDriver(context)

  /** The activity, for the label printing (PrintTask). */
  @JvmField val activity: MainActivity = context

  /** The hidden WebView of the last label job, kept until the next one replaces it. */
  @JvmField var labelView: WebView? = null

  /** The printers' hold on the app, for the printer listings and the background network scan. */
  val appContext get() = printer.appContext

  // The driver's printer listings of the terminal, USB and Bluetooth printers, made by the
  // finder through this bridge's hold on the app.
  private suspend fun PrinterDriver.listTerminalPrinters() = PrinterFinderTask(this@PrinterBridge).builtInPrinters()

  private suspend fun PrinterDriver.listUsbPrinters() = PrinterFinderTask(this@PrinterBridge).usbPrinters()

  private suspend fun PrinterDriver.listBluetoothPrinters() = PrinterFinderTask(this@PrinterBridge).bluetoothPrinters()

  /**
   * Lists the Bluetooth printers once Bluetooth access is granted.
   * @return The printers found, or an empty array when access is refused.
   */

  suspend fun listBluetoothPrinters(): JSONArray {
    val result = JSONArray()
    // A refused permission gives the same empty array as finding no printers.
    if (!permissionBridge.ensurePermissions()) return result

    // The prefix is removed from the address, "printer" is true only for an exact description
    // match, and "connected" is always false.
    listPrinters("Bluetooth") { printer.listBluetoothPrinters() }.forEach { device ->
      result.put(
        JSONObject()
          .put("address", device.name.removePrefix("bluetooth:"))
          .put("name", device.displayName)
          .put("printer", device.description == "Bluetooth printer")
          .put("connected", false)
      )
    }
    return result
  }

  /**
   * Runs one printer lookup and logs its failure instead of passing it on.
   * @param label Kind of printers, used in the log message.
   * @param loader Lookup that returns the printers.
   * @return The printers found, or an empty list when the lookup failed.
   */

  private suspend fun listPrinters(
    label: String,
    loader: suspend () -> List<InstalledPrinter>
  ): List<InstalledPrinter> {
    return try {
      loader()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      Log.w("Printers", "The $label printers could not be listed: ${exception.message}")
      emptyList()
    }
  }

  /**
   * Lists the terminal, USB and network printers together.
   * @return All printers found.
   */

  suspend fun listAllPrinters(): JSONArray {
    val allPrinters = ArrayList<InstalledPrinter>()
    // Each lookup fails on its own, so a failing kind adds nothing while the others are still
    // listed. The output lists terminal printers first, then USB, then network.
    allPrinters += listPrinters("terminal") { printer.listTerminalPrinters() }
    allPrinters += listPrinters("USB") { printer.listUsbPrinters() }
    allPrinters += listPrinters("network") { printer.listNetworkPrinters() }

    val result = JSONArray()
    allPrinters.forEach { device ->
      result.put(
        JSONObject()
          .put("name", device.name)
          .put("display_name", device.displayName)
          .put("description", device.description)
          .put("is_default", false)
          .put("receipt", device.receipt)
      )
    }
    return result
  }

  /**
   * Checks a print job and prints its HTML on the named printer.
   * @param payload Print job with the printer name, the HTML, the paper width and the margins.
   * @return The success flag and, on failure, the error message.
   */

  suspend fun printHtml(payload: JSONObject?): JSONObject {
    // Every failure overwrites "error". On success "error" keeps the empty bilingual message and
    // only "success" changes.
    val result = JSONObject().put("success", false).put("error", BridgeMessages.bilingualMessage("", ""))
    if (payload == null) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The print job is not valid.",
          arabicMessage = "مهمة الطباعة غير صالحة."
        )
      )
    }

    val address = payload.optString("printer_name")
    if (address.isEmpty()) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The printer name is required.",
          arabicMessage = "اسم الطابعة مطلوب."
        )
      )
    }

    val html = payload.optString("html")
    if (html.isEmpty()) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The HTML to print is required.",
          arabicMessage = "محتوى الطباعة مطلوب."
        )
      )
    }

    // Missing values come back as NaN and fail these checks.
    val paperWidth = payload.optDouble("paper_width_pixels")
    // Written as a negated comparison because NaN fails every comparison, so "paperWidth <= 0.0"
    // would let a missing width through. Accepted widths run above 0 up to 1200 inclusive.
    if (!(paperWidth > 0.0) || paperWidth > 1200.0) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The paper width is not valid.",
          arabicMessage = "عرض الورق غير صالح."
        )
      )
    }
    val marginTop = payload.optDouble("margin_top_pixels")
    // Margins may be zero; the accepted range is 0 to 200 inclusive.
    if (!(marginTop >= 0.0) || marginTop > 200.0) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The top margin is not valid.",
          arabicMessage = "الهامش العلوي غير صالح."
        )
      )
    }
    val marginBottom = payload.optDouble("margin_bottom_pixels")
    if (!(marginBottom >= 0.0) || marginBottom > 200.0) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The bottom margin is not valid.",
          arabicMessage = "الهامش السفلي غير صالح."
        )
      )
    }
    val marginLeft = payload.optDouble("margin_left_pixels")
    if (!(marginLeft >= 0.0) || marginLeft > 200.0) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The left margin is not valid.",
          arabicMessage = "الهامش الأيسر غير صالح."
        )
      )
    }
    val marginRight = payload.optDouble("margin_right_pixels")
    if (!(marginRight >= 0.0) || marginRight > 200.0) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The right margin is not valid.",
          arabicMessage = "الهامش الأيمن غير صالح."
        )
      )
    }

    // Only addresses with the "bluetooth:" prefix ask for Bluetooth access; others go straight to
    // printing.
    if (address.startsWith("bluetooth:") && !permissionBridge.ensurePermissions()) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "Access to Bluetooth was not allowed.",
          arabicMessage = "لم يُسمح بالوصول إلى البلوتوث."
        )
      )
    }

    try {
      printer.printToAddress(
        PrintJob(
          address = address,
          html = html,
          paperWidthPixels = paperWidth,
          marginTopPixels = marginTop,
          marginBottomPixels = marginBottom,
          marginLeftPixels = marginLeft,
          marginRightPixels = marginRight
        )
      )
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: SecurityException) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "Access to nearby devices was not allowed.",
          arabicMessage = "لم يُسمح بالوصول إلى الأجهزة القريبة."
        )
      )
    } catch (exception: OutOfMemoryError) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          englishMessage = "The page is too large to print on this device.",
          arabicMessage = "الصفحة أكبر من أن تُطبع على هذا الجهاز."
        )
      )
    } catch (exception: PrinterException) {
      return result.put(
        "error",
        BridgeMessages.bilingualMessage(
          exception.englishMessage,
          exception.arabicMessage
        )
      )
    } catch (exception: Exception) {
      // The exception text is used for both languages as is. A null message falls back to the
      // fixed text.
      return result.put(
        "error",
        exception.message?.let { message ->
          BridgeMessages.bilingualMessage(message, message)
        } ?: BridgeMessages.bilingualMessage(
          englishMessage = "Printing failed.",
          arabicMessage = "فشلت الطباعة."
        )
      )
    }
    return result.put("success", true)
  }

  /** The entry point the compiled frame ListPrintersContinuation re-enters, with its arguments untyped. */
  @Suppress("UNCHECKED_CAST")
  suspend fun listPrinters(label: Any?, loader: Any?): List<InstalledPrinter> =
    listPrinters(label as String, loader as suspend () -> List<InstalledPrinter>)
}
