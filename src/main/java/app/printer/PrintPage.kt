package app.printer

/** One rendered page: [pixels] are 8-bit gray, row by row, [width] to a row; below 128 is dark. */
class PrintPage(@JvmField val width: Int, @JvmField val height: Int, @JvmField val pixels: ByteArray)
