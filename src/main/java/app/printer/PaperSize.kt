package app.printer

/** A paper size: its PWG 5101.1 media name and its width and height in millimetres. */
class PaperSize(@JvmField val name: String, val widthMm: Double, val heightMm: Double)

/** The size of a PWG self-describing media name ("iso_a4_210x297mm", "na_letter_8.5x11in"), or null. */
fun String.namedPaper(): PaperSize? {
    val match = Regex("""_(\d+(?:\.\d+)?)x(\d+(?:\.\d+)?)(mm|in)$""").find(this) ?: return null
    val scale = if (match.groupValues[3] == "in") 25.4 else 1.0
    return PaperSize(this, match.groupValues[1].toDouble() * scale, match.groupValues[2].toDouble() * scale)
}
