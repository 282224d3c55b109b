/*
 * Turns an HTML print job into printer data and sends it to a printer chosen by the prefix of the
 * job's printer name. A mutex lets one job run at a time. Terminal jobs go as 384-dot bitmaps
 * through a binder service whose connection is cached. USB, Bluetooth and TCP jobs get a 1-bit
 * raster byte stream. Any other name is treated as an IPP host: its attributes pick the paper
 * size, resolution and first accepted format, and with no IPP answer the data goes raw to port
 * 9100. Rendering always goes from HTML to a temporary PDF, then to raster pages.
 */
package app.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.RemoteException
import android.print.PrintAttributes
import app.printer.IppConstants.readUInt16
import app.supplier.SupplierHandler
import app.sync.BluetoothPrintJob
import app.sync.JobCoroutine
import app.sync.NameComparator
import app.sync.PrintTask
import app.sync.UsbPermissionRequest
import com.vallador.android.ValladorApplication
import com.vallador.android.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt
import app.webview.AppContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import recieptservice.com.recieptservice.PrinterInterface
import usb.deviceId
import usb.findPrinterInterface

/**
 * PrinterDriver sends print jobs to the terminal's built-in printer, to USB, Bluetooth and
 * network receipt printers, and to IPP printers.
 */
class PrinterDriver(@JvmField val activity: MainActivity) {
    // Only one job at a time.
    private val mutex = Mutex()
    /**
     * The cached terminal printer connection. connectTerminal reuses it while its binder is alive,
     * and printToTerminal clears it on a RemoteException so the next job reconnects.
     */
    @JvmField
    var remotePrinter: PrinterInterface? = null

    /** Connects to the terminal's receipt printer service, or returns the current connection. */
    suspend fun connectTerminal(address: String): PrinterInterface {
        // A live cached binder is returned at once; a dead one falls through to a fresh
        // connection.
        remotePrinter?.let { if (it.asBinder().isBinderAlive) return it }
        // Calls the two-argument connectTerminal overload and gives it 10 seconds. A timeout, or a
        // null result from that call, becomes a PrinterException.
        return withTimeoutOrNull(10_000) { connectTerminal(address, this@PrinterDriver) }
            ?: throw PrinterException(
                "The terminal printer did not answer.",
                "لم تستجب طابعة الجهاز."
            )
    }

    /** Sends the whole job to whatever printer the address names. */
    suspend fun printToAddress(job: PrintJob) {
        // Holding the lock for the whole job keeps two jobs' bytes from interleaving on one
        // printer or one cached terminal connection.
        mutex.withLock {
            // The prefixes are distinct, so at most one branch matches. A name with none of them,
            // such as a bare host name, goes to IPP.
            when {
                job.printerName.startsWith("terminal:") ->
                    printToTerminal(job.printerName.removePrefix("terminal:"), job)
                job.printerName.startsWith("usb:") ->
                    printToUsb(job.printerName.removePrefix("usb:"), buildEscPosRaster(job))
                job.printerName.startsWith("bluetooth:") -> {
                    val address = job.printerName.removePrefix("bluetooth:")
                    // The raster is built before switching to the IO dispatcher, so the
                    // rendering's own context switches happen first.
                    val data = buildEscPosRaster(job)
                    withContext(Dispatchers.IO) {
                        BluetoothPrintJob(this@PrinterDriver, address, data)
                    }
                }
                job.printerName.startsWith("tcp:") ->
                    printToNetwork(job.printerName.removePrefix("tcp:"), job)
                else -> printViaIpp(job.printerName, job)
            }
        }
    }

    /** Sends the receipt to a Wi-Fi/LAN ESC/POS printer over a raw TCP socket. */
    private suspend fun printToNetwork(address: String, job: PrintJob) {
        // A value with no colon gets port 9100. "x:abc" gives a null port, which the check below
        // rejects. Ports outside 1..65535 are rejected the same way.
        val hostPort = address.split(":")
        val host = hostPort[0].trim()
        val port = if (hostPort.size > 1) hostPort[1].trim().toIntOrNull() else 9100
        if (host.isEmpty() || port == null || port !in 1..65535) {
            throw PrinterException(
                "The network printer address is not valid.",
                "عنوان طابعة الشبكة غير صالح."
            )
        }
        // The width is converted from CSS pixels at 96 per inch to millimetres. For example, 302
        // px is 79.9 mm and passes, while an A4 width of 794 px is 210 mm and is refused.
        if (job.paperWidthPixels / 96.0 * 25.4 >= 150) {
            throw PrinterException(
                "A network receipt printer prints receipt paper only. Choose a thermal paper size.",
                "طابعة الإيصالات الشبكية تطبع على ورق الإيصالات فقط. اختر مقاس ورق حراري."
            )
        }
        // This runs on the IO dispatcher and finishes before rendering starts; if it throws,
        // nothing is rendered or sent.
        withContext(Dispatchers.IO, PrintTask(host, port, null, 2) as suspend CoroutineScope.() -> Unit)
        val data = buildEscPosRaster(job)
        withContext(Dispatchers.IO) { sendBytes(host, port, data) }
    }

    /** Prints over IPP when the printer answers, else sends raw data to its port 9100. */
    private suspend fun printViaIpp(name: String, job: PrintJob) {
        // The client is built for the bare name; the probe below decides whether IPP is used at
        // all.
        val client = IppClient(name, 5000)
        val attributes = withContext(Dispatchers.IO, PrinterProbeTask(client, null, 0) as suspend CoroutineScope.() -> IppResponse?)
        // A non-null attribute response means the printer speaks IPP, so the whole job goes
        // through buildPrintData and the raw fallback is skipped.
        if (attributes != null) {
            buildPrintData(client, attributes, job)
            return
        }
        val widthMm = job.paperWidthPixels / 96.0 * 25.4
        // With no IPP answer, paper of 150 mm or more gets PDF bytes on port 9100. Narrower paper
        // gets the receipt raster on the same port.
        if (widthMm >= 150) {
            // Wide paper gets the PDF itself.
            val pdf = renderPdf(job, selectPaperSize(null, widthMm))
            try {
                val data = pdf.readBytes()
                withContext(Dispatchers.IO) { sendBytes(name, 9100, data) }
            } finally {
                // The temporary PDF is removed whether or not the send succeeds.
                pdf.delete()
            }
            return
        }
        val data = buildEscPosRaster(job)
        withContext(Dispatchers.IO) { sendBytes(name, 9100, data) }
    }

    /** Auto-generates printer data for the printer's capabilities. */
    private suspend fun buildPrintData(
        client: IppClient,
        attributes: IppResponse,
        job: PrintJob
    ) {
        val widthMm = job.paperWidthPixels / 96.0 * 25.4
        val paperSize = selectPaperSize(attributes, widthMm)
        val colorModes = attributes.getStrings("print-color-mode-supported")
        // The flag is true only when the printer lists "monochrome" among its modes; it is passed
        // to each send.
        val monochrome = colorModes.contains("monochrome")
        val formats = attributes.getStrings("document-format-supported")

        var scaling: String? = null
        var earlierPages = emptyList<ByteArray>()
        val mimeType: String
        val data: ByteArray

        // Formats are tried in the order PWG raster, URF, PDF, JPEG, and the first one the printer
        // lists wins.
        if ("image/pwg-raster" in formats) {
            mimeType = "image/pwg-raster"
            val resolutions = ArrayList<Int>()
            for (raw in attributes.rawValues["pwg-raster-document-resolution-supported"] ?: emptyList()) {
                // IPP resolution values are 9 bytes. The first four, joined from two 16-bit reads,
                // hold the cross-feed resolution; shorter values are skipped.
                if (raw.size >= 9) resolutions += readUInt16(raw, 0).shl(16) or readUInt16(raw, 2)
            }
            // For example, a printer offering 150, 300 and 600 gets 300, and one offering only 600
            // also gets 300.
            val dpi = resolutions.closestResolution()
            val typeSupported = attributes.getStrings("pwg-raster-document-type-supported")
            // Color is used only when the printer lacks 8-bit gray and has 8-bit sRGB. A printer
            // listing both gets gray.
            val color = "sgray_8" !in typeSupported && "srgb_8" in typeSupported
            val pages = renderPages(job, paperSize, dpi)
            val channels = if (color) 3 else 1
            data = ByteArrayOutputStream().apply {
                // The stream starts with the 4-byte sync word, then one 1796-byte header and the
                // PackBits data for each page.
                write("RaS2".toByteArray())
                for (page in pages) {
                    val header = ByteArray(1796)
                    "PwgRaster".toByteArray().copyInto(header, 0, 0, minOf("PwgRaster".length, 63))
                    RasterEncoder.writeBigEndianInt(276, dpi, header)                       // HWResolution x
                    RasterEncoder.writeBigEndianInt(280, dpi, header)                       // HWResolution y
                    RasterEncoder.writeBigEndianInt(340, 1, header)                         // NumCopies
                    // Page sizes are in points. For example, A4 at 300 dpi is 2480 by 3508 dots,
                    // which gives 595 by 841 points after integer division.
                    RasterEncoder.writeBigEndianInt(352, page.width * 72 / dpi, header)     // PageSize x (points)
                    RasterEncoder.writeBigEndianInt(356, page.height * 72 / dpi, header)    // PageSize y (points)
                    RasterEncoder.writeBigEndianInt(372, page.width, header)                // Width
                    RasterEncoder.writeBigEndianInt(376, page.height, header)               // Height
                    RasterEncoder.writeBigEndianInt(384, 8, header)                         // BitsPerColor
                    RasterEncoder.writeBigEndianInt(388, channels * 8, header)              // BitsPerPixel
                    RasterEncoder.writeBigEndianInt(392, page.width * channels, header)     // BytesPerLine
                    RasterEncoder.writeBigEndianInt(400, if (color) 19 else 18, header)     // ColorSpace sRGB/sGray
                    RasterEncoder.writeBigEndianInt(420, channels, header)                  // NumColors
                    RasterEncoder.writeBigEndianInt(452, pages.size, header)                // TotalPageCount
                    RasterEncoder.writeBigEndianInt(456, 1, header)                         // CrossFeedTransform
                    RasterEncoder.writeBigEndianInt(460, 1, header)                         // FeedTransform
                    RasterEncoder.writeBigEndianInt(472, page.width, header)                // ImageBoxRight
                    RasterEncoder.writeBigEndianInt(476, page.height, header)               // ImageBoxBottom
                    RasterEncoder.writeBigEndianInt(480, 0xFFFFFF, header)                  // AlternatePrimary white
                    RasterEncoder.writeBigEndianInt(484, 4, header)                         // PrintQuality normal
                    // The paper size name is cut to at most 63 bytes, so it stays inside the
                    // header's 1796 bytes.
                    paperSize.name.toByteArray().copyInto(header, 1732, 0, minOf(paperSize.name.toByteArray().size, 63))
                    write(header)
                    RasterEncoder.writePackBits(page, channels, this)
                }
            }.toByteArray()
        } else if ("image/urf" in formats) {
            mimeType = "image/urf"
            val urfValues = attributes.getStrings("urf-supported")
            val resolutions = ArrayList<Int>()
            for (value in urfValues) {
                if (value.startsWith("RS")) {
                    // For example, "RS300-600" yields 300 and 600. Tokens that are not numbers are
                    // skipped.
                    for (token in value.removePrefix("RS").split("-")) {
                        token.toIntOrNull()?.let(resolutions::add)
                    }
                }
            }
            val dpi = resolutions.closestResolution()
            val pages = renderPages(job, paperSize, dpi)
            val colorSpace = if ("W8" in urfValues) 0 else 1   // gray vs sRGB
            // This is bytes per pixel: 1 for gray and 3 for sRGB. The header's bit count is eight
            // times it, and writePackBits gets the byte count.
            val bitsPerPixel = if ("W8" in urfValues) 1 else 3
            val totalPages = pages.size
            data = ByteArrayOutputStream().apply {
                write("UNIRAST".toByteArray())      // URF sync word
                write(0)                            // terminates the sync word
                // The page count is written once after the sync word as a 4-byte big-endian value,
                // before any page header.
                val pageCount = ByteArray(4)
                RasterEncoder.writeBigEndianInt(0, totalPages, pageCount)
                write(pageCount)
                for (page in pages) {
                    val header = ByteArray(32)
                    header[0] = (8 * bitsPerPixel).toByte() // BitsPerPixel: 8 for gray, 24 for sRGB
                    header[1] = colorSpace.toByte()         // ColorSpace: 0 = gray, 1 = sRGB
                    header[2] = 1                           // Duplex: one-sided
                    header[3] = 4                           // Quality: normal
                    RasterEncoder.writeBigEndianInt(12, page.width, header)   // PageWidth
                    RasterEncoder.writeBigEndianInt(16, page.height, header)  // PageHeight
                    RasterEncoder.writeBigEndianInt(20, dpi, header)          // HWResolution
                    write(header)
                    RasterEncoder.writePackBits(page, bitsPerPixel, this)
                }
            }.toByteArray()
        } else if ("application/pdf" in formats) {
            mimeType = "application/pdf"
            val pdf = renderPdf(job, paperSize)
            data = try { pdf.readBytes() } finally { pdf.delete() }
            // Ask the printer not to scale the document again where it supports that.
            if ("none" in attributes.getStrings("print-scaling-supported")) scaling = "none"
        } else if ("image/jpeg" in formats) {
            mimeType = "image/jpeg"
            // JPEG pages are always rendered at 300 dpi, since the printer reports no resolution
            // for this format here.
            val pages = renderPages(job, paperSize, 300)
            val images = pages.map { page ->
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.RGB_565)
                val line = IntArray(page.width)
                for (y in 0 until page.height) {
                    for (x in 0 until page.width) {
                        // Each 8-bit gray value is widened to equal red, green and blue for the
                        // RGB_565 bitmap. The mask turns the signed byte back into 0..255.
                        val value = page.pixels[y * page.width + x].toInt() and 0xFF
                        line[x] = Color.rgb(value, value, value)
                    }
                    bitmap.setPixels(line, 0, page.width, 0, y, page.width, 1)
                }
                ByteArrayOutputStream().run {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, this)
                    // The bitmap is recycled before toByteArray; this is allowed because compress
                    // has already written the JPEG bytes into the stream.
                    bitmap.recycle()
                    toByteArray()
                }
            }
            // A JPEG document holds one image, so the pages before the last go out as jobs of their own.
            earlierPages = images.dropLast(1)
            // The last page becomes the main document. With one page, earlierPages is empty and
            // just that page is sent.
            data = images.last()
        } else {
            throw PrinterException(
                "The printer accepts none of the document formats this app can send (${formats.joinToString()}).",
                "لا تقبل الطابعة أيًا من صيغ المستندات التي يرسلها هذا التطبيق (${formats.joinToString()})."
            )
        }
        withContext(Dispatchers.IO) {
            // Documents are sent one after another in page order. If one send throws, the later
            // ones are not sent.
            for (document in earlierPages + listOf(data)) {
                (PrintJobSender(client, mimeType, paperSize, monochrome, document, Ref.ObjectRef<String?>().apply { element = scaling }, null) as suspend CoroutineScope.() -> Unit)(this)
            }
        }
    }

    /** Renders the job's PDF into raster pages of a paper size at a resolution. */
    private suspend fun renderPages(job: PrintJob, size: PaperSize, dpi: Int): List<PrintPage> {
        // The pixel size comes from millimetres and dpi. For example, 210 mm at 300 dpi is 2480.3,
        // which rounds to 2480 dots.
        val width = (size.widthMm / 25.4 * dpi).roundToInt()
        val height = (size.heightMm / 25.4 * dpi).roundToInt()
        val pdf = renderPdf(job, size)
        return withContext(Dispatchers.IO, PdfPageRenderer(pdf, width, height, this@PrinterDriver, null) as suspend CoroutineScope.() -> List<PrintPage>)
    }

    /** Converts a rendered bitmap to an 8-bit grayscale page. */
    fun toGrayscalePage(bitmap: Bitmap): PrintPage {
        val pixels = ByteArray(bitmap.height * bitmap.width)
        val line = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(line, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in 0 until bitmap.width) {
                val color = line[x]
                pixels[bitmap.width * y + x] =
                    ((Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000).toByte()
            }
        }
        return PrintPage(bitmap.width, bitmap.height, pixels)
    }

    /** Renders the job for a printer that is the given number of dots wide. */
    private suspend fun renderForWidth(job: PrintJob, width: Int): List<PrintPage> {
        // The dpi is chosen so the job's CSS width fills the dot width. For example, 302 px over
        // 576 dots gives 183 dpi and a paper width of 79.95 mm. The 1000 mm height leaves room for
        // a long receipt.
        val dpi = (width.toDouble() / (job.paperWidthPixels / 96.0)).roundToInt()
        return renderPages(
            job,
            PaperSize("receipt", width.toDouble() / dpi * 25.4, 1000.0),
            dpi
        )
    }

    /** Renders the job's HTML to a PDF file of the given paper size. */
    private suspend fun renderPdf(job: PrintJob, paperSize: PaperSize): File {
        // PrintAttributes.Margins takes thousandths of an inch, so a 48 px margin at 96 per inch
        // becomes 500.
        val margins = PrintAttributes.Margins(
            (job.marginLeftPixels / 96.0 * 1000).roundToInt(),
            (job.marginTopPixels / 96.0 * 1000).roundToInt(),
            (job.marginRightPixels / 96.0 * 1000).roundToInt(),
            (job.marginBottomPixels / 96.0 * 1000).roundToInt()
        )
        // This creates the destination file. On success the caller owns it and must delete it; on
        // failure it is deleted below before the error is rethrown.
        val destination = withContext(Dispatchers.IO, PrinterProbeTask(this@PrinterDriver, null, 1) as suspend CoroutineScope.() -> File)
        try {
            val media = (activity.applicationContext as ValladorApplication).media
            val routes = media.buildRoutes(activity)
            val supplier = SupplierHandler(activity, routes)
            supplier.printToPdf(
                job.html,
                ceil(paperSize.widthMm / 25.4 * 1000).toInt(),
                ceil(paperSize.heightMm / 25.4 * 1000).toInt(),
                margins,
                destination
            )
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
        return destination
    }

    /** Rasterizes the job to 1-bit rows for a network/USB/Bluetooth receipt printer. */
    private suspend fun buildEscPosRaster(job: PrintJob): ByteArray {
        // Paper of 70mm and wider gets 576 dots, narrower paper 384.
        val width = if (job.paperWidthPixels / 96.0 * 25.4 >= 70) 576 else 384
        val pages = renderForWidth(job, width)
        // The bottom margin is scaled to dots. For example, 20 px on a 302 px page at 576 dots
        // gives 38 dots.
        val bottom = (job.marginBottomPixels.toDouble() * width / job.paperWidthPixels).roundToInt()
        return ByteArrayOutputStream().run {
            write(PrinterIo.resetCommand)
            for ((pageIndex, page) in pages.withIndex()) {
                // Only the last page is passed to RasterEncoder.contentHeight with the bottom
                // margin; earlier pages are sent at full height.
                val rows = if (pageIndex == pages.size - 1) {
                    RasterEncoder.contentHeight(page, bottom)
                } else {
                    page.height
                }
                // Each row is packed eight dots to a byte, rounding up. So 576 dots take 72 bytes
                // and 384 take 48.
                val stride = (page.width + 7) / 8
                // The image goes out in blocks of at most 256 rows.
                for (offset in 0 until rows step 256) {
                    // For example, 600 rows go out as blocks of 256, 256 and 88, each with its own
                    // header.
                    val blockRows = minOf(256, rows - offset)
                    // After the four command bytes, the header holds the bytes per row and the
                    // block's row count, each as low byte then high byte.
                    write(byteArrayOf(0x1D, 0x76, 0x30, 0, (stride and 0xFF).toByte(), (stride shr 8).toByte(), (blockRows and 0xFF).toByte(), (blockRows shr 8).toByte()))
                    for (row in offset until offset + blockRows) {
                        for (byteIndex in 0 until stride) {
                            var packed = 0
                            for (bit in 0 until 8) {
                                val x = byteIndex * 8 + bit
                                // A gray value under 128 sets the bit, the leftmost dot being
                                // 0x80. Dots past the page width in the last byte stay 0.
                                if (x < page.width && page.pixels[row * page.width + x].toInt() and 0xFF < 128) {
                                    packed = packed or (0x80 shr bit)
                                }
                            }
                            write(packed)
                        }
                    }
                }
            }
            // These two commands are written once, after all pages.
            write(byteArrayOf(0x1B, 0x64, 4))
            write(byteArrayOf(0x1D, 0x56, 1))
            toByteArray()
        }
    }

    /** Sends raw data to a USB printer, asking for access when it is not yet granted. */
    private suspend fun printToUsb(address: String, data: ByteArray) {
        val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        var device: UsbDevice? = null
        // An address under /dev/ names the device itself.
        if (address.startsWith("/dev/")) {
            // deviceList is keyed by device path, so a /dev/ address is looked up directly. A
            // missing path fails here with its own message.
            device = usb.deviceList[address] ?: throw PrinterException(
                "The USB printer is not connected. If it was unplugged or turned off and on, choose it again in the printer's settings.",
                "طابعة USB غير موصولة. إذا فُصلت أو أُعيد تشغيلها، فاخترها مرة أخرى من إعدادات الطابعة."
            )
        }
        // Otherwise look for the device whose address matches.
        for (candidate in usb.deviceList.values.sortedWith(NameComparator())) {
            if (device == null &&
                deviceId(candidate) == address && findPrinterInterface(candidate) != null
            ) {
                device = candidate
            }
        }
        val usbDevice = device ?: throw PrinterException(
            "The USB printer is not connected.",
            "طابعة USB غير موصولة."
        )
        // Permission is asked for only when it is missing, and a refusal stops the job before any
        // data is sent.
        if (!usb.hasPermission(usbDevice)) {
            val granted = requestUsbPermission(usb, usbDevice)
            if (!granted) {
                throw PrinterException(
                    "Access to the USB printer was not allowed.",
                    "لم يُسمح بالوصول إلى طابعة USB."
                )
            }
        }
        withContext(Dispatchers.IO, JobCoroutine(Ref.ObjectRef<UsbDevice>().apply { element = usbDevice }, usb, data, null, 1) as suspend CoroutineScope.() -> Unit)
    }

    /** Asks for access to a USB device; false when refused or when no answer comes within a minute. */
    private suspend fun requestUsbPermission(usb: UsbManager, device: UsbDevice): Boolean {
        // A timeout gives null, and "== true" turns both null and false into false.
        return withTimeoutOrNull(60_000) { UsbPermissionRequest(this@PrinterDriver, usb, device) } == true
    }

    /** Prints a job to the terminal's receipt printer through the recieptservice AIDL. */
    private suspend fun printToTerminal(address: String, job: PrintJob) {
        // Terminal jobs always render at 384 dots, whatever the job's paper width.
        val width = 384
        val pages = renderForWidth(job, width)
        // Pages are rendered before connecting, so a rendering failure never touches the service.
        val service = connectTerminal(address)
        try {
            service.printEpson(PrinterIo.resetCommand)
            for (page in pages) {
                // This gives the same value for every page; it is the bottom margin in dots passed
                // to RasterEncoder.toBitmap.
                val bottom = (job.marginBottomPixels.toDouble() * width / job.paperWidthPixels).roundToInt()
                val bitmap = RasterEncoder.toBitmap(page, bottom)
                try {
                    service.printBitmap(bitmap)
                } finally {
                    // Each bitmap is recycled even if printBitmap throws.
                    bitmap.recycle()
                }
            }
            service.nextLine(4)
        } catch (error: RemoteException) {
            remotePrinter = null   // a dead binder must not be cached
            throw PrinterException(
                "The terminal printer stopped answering.",
                "توقفت طابعة الجهاز عن الاستجابة."
            )
        }
    }

    /** The printers' hold on the app, for the printer listings and the network scan. */
    val appContext = AppContext(activity)

    /** Scans the local network for IPP printers and raw printers on port 9100. */
    suspend fun listNetworkPrinters(): List<InstalledPrinter> =
        withContext(Dispatchers.IO, PrinterProbeTask(appContext, null, 2) as suspend CoroutineScope.() -> List<InstalledPrinter>)

    // The entry points the compiled continuation frames (PrintToTerminalContinuation, RenderContinuation, ...)
    // re-enter, with their arguments untyped.
    suspend fun print(job: Any?): Unit = printToAddress(job as PrintJob)

    /**
     * Each of these Any? overloads casts its arguments and calls the typed method. Kotlin picks
     * the more specific typed overload for that call, so they do not call themselves. A wrong
     * argument type throws ClassCastException.
     */
    suspend fun printToTerminal(address: Any?, job: Any?): Unit = printToTerminal(address as String, job as PrintJob)

    suspend fun printToNetwork(address: Any?, job: Any?): Unit = printToNetwork(address as String, job as PrintJob)

    suspend fun printViaIpp(name: Any?, job: Any?): Unit = printViaIpp(name as String, job as PrintJob)

    suspend fun buildPrintData(client: Any?, attributes: Any?, job: Any?): Unit =
        buildPrintData(client as IppClient, attributes as IppResponse, job as PrintJob)

    suspend fun renderPages(job: Any?, size: Any?, dpi: Int): List<PrintPage> =
        renderPages(job as PrintJob, size as PaperSize, dpi)

    suspend fun renderPdf(job: Any?, paperSize: Any?): File = renderPdf(job as PrintJob, paperSize as PaperSize)

    suspend fun buildEscPosRaster(job: Any?): ByteArray = buildEscPosRaster(job as PrintJob)

    suspend fun printToUsb(address: Any?, data: Any?): Unit = printToUsb(address as String, data as ByteArray)

    suspend fun requestUsbPermission(usb: Any?, device: Any?): Boolean =
        requestUsbPermission(usb as UsbManager, device as UsbDevice)

    companion object {
        /**
         * Picks the named paper size for a standard width when the printer supports it, else the
         * printer's default size, else the fallback size.
         */
        fun selectPaperSize(attributes: IppResponse?, widthMm: Double): PaperSize {
            val supported = attributes?.getStrings("media-supported") ?: emptyList()
            // The width is rounded to whole millimetres. A4 is 210 and Letter is 215.9, which
            // rounds to 216; any other width has no standard name.
            val name = when (Math.round(widthMm)) {
                210L -> "iso_a4_210x297mm"
                216L -> "na_letter_8.5x11in"
                else -> null
            }
            return when {
                // A standard size is used when the printer lists no sizes or lists this one.
                name != null && (supported.isEmpty() || name in supported) ->
                    name.namedPaper() ?: throw PrinterException(
                        "The paper size $name is not valid.",
                        "مقاس الورق $name غير صالح."
                    )
                // Otherwise the printer's first default size is used. If it is absent or
                // namedPaper rejects it, A4 is used instead.
                attributes != null -> attributes
                    .getStrings("media-default").firstOrNull()
                    ?.let(String::namedPaper)
                else -> null
            } ?: "iso_a4_210x297mm".namedPaper() ?: throw PrinterException(
                "The paper size iso_a4_210x297mm is not valid.",
                ""
            )
        }

        /** The supported resolution closest to 300 DPI without exceeding it; 300 when there is none. */
        fun ArrayList<Int>.closestResolution(): Int {
            val target = 300
            var best = 300
            var bestDistance = Int.MAX_VALUE
            for (dpi in this) {
                // Only values at or under 300 count. For example, 200 and 600 give 200, and an
                // empty list keeps 300.
                if (dpi <= target && target - dpi < bestDistance) {
                    bestDistance = target - dpi
                    best = dpi
                }
            }
            return best
        }
    }
}
