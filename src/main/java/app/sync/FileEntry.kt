package app.sync

import java.io.File

/**
 * A named file given either as bytes or as a file on disk.
 */
class FileEntry(
  val fields: List<*>?,
  val name: String?,
  val fileName: String,
  val bytes: ByteArray? = ByteArray(0),
  val file: File? = null
)
