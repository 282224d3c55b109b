/*
 * Unchecked printer failure whose getMessage is the English text; both language versions remain
 * readable through the public fields.
 */
package app.printer;

/** Printer failure carrying an English and an Arabic message. */
public final class PrinterException extends IllegalStateException {
    public final String englishMessage;
    public final String arabicMessage;

    public PrinterException(String en, String ar) {
        super(en);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(en, "en");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ar, "ar");
        this.englishMessage = en;
        this.arabicMessage = ar;
    }
}
