package app.sync

import java.io.File

/** A multipart upload for [ApiClient.request]: the text [parts] (name, content), then one file
 * part named [fieldName] with the file name [fileName], read from [file] when set, else [bytes]. */
class PrinterBridge(
    val parts: List<Pair<String, String>>,
    val fieldName: String,
    val fileName: String,
    val bytes: ByteArray?,
    val file: File?
) {
    /** As Java builds it: the last argument is the default-argument mask it passes, and is not used. */
    constructor(parts: List<Pair<String, String>>, fieldName: String, fileName: String, bytes: ByteArray?, file: File?, defaults: Int) :
        this(parts, fieldName, fileName, bytes, file)
}
