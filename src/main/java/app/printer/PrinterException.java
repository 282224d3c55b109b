package app.printer;

/** Printer failure carrying an English and an Arabic message. */
public final class PrinterException extends IllegalStateException {
    public final String englishMessage;
    public final String arabicMessage;

    /**
     * The exception message is the English text; both texts stay available for display.
     */
    public PrinterException(String en, String ar) {
        super(en);
        j0.g_2.e(en, "en");
        j0.g_2.e(ar, "ar");
        this.englishMessage = en;
        this.arabicMessage = ar;
    }
}
