/*
 * Immutable value describing one print request: the printer name, the HTML to render, and the
 * paper width and four margins in pixels. equals, hashCode and toString each use all seven fields,
 * so two jobs with the same content compare equal and hash alike.
 */
package app.printer;

public final class PrintJob {
    public final String printerName;
    public final String html;
    public final double paperWidthPixels;
    public final double marginTopPixels;
    public final double marginBottomPixels;
    public final double marginLeftPixels;
    public final double marginRightPixels;

    public PrintJob(String printerName, String html, double paperWidthPixels, double marginTopPixels, double marginBottomPixels, double marginLeftPixels, double marginRightPixels) {
        this.printerName = printerName;
        this.html = html;
        this.paperWidthPixels = paperWidthPixels;
        this.marginTopPixels = marginTopPixels;
        this.marginBottomPixels = marginBottomPixels;
        this.marginLeftPixels = marginLeftPixels;
        this.marginRightPixels = marginRightPixels;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrintJob)) {
            return false;
        }
        PrintJob printJob = (PrintJob) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.printerName, printJob.printerName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.html, printJob.html)) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. This matches
        // Double.hashCode, so jobs that are equal also hash alike.
        if (Double.compare(this.paperWidthPixels, printJob.paperWidthPixels) != 0) {
            return false;
        }
        if (Double.compare(this.marginTopPixels, printJob.marginTopPixels) != 0) {
            return false;
        }
        if (Double.compare(this.marginBottomPixels, printJob.marginBottomPixels) != 0) {
            return false;
        }
        if (Double.compare(this.marginLeftPixels, printJob.marginLeftPixels) != 0) {
            return false;
        }
        return Double.compare(this.marginRightPixels, printJob.marginRightPixels) == 0;
    }

    @Override
    public final int hashCode() {
        // Both strings are dereferenced here, so a null printerName or html throws
        // NullPointerException, while equals tolerates nulls through areEqual.
        int nameHash = this.printerName.hashCode();
        int htmlHash = (this.html.hashCode() + (nameHash * 31)) * 31;
        // Folds each field in declaration order as hash = hash * 31 + fieldHash, starting from the
        // printerName hash.
        return Double.hashCode(this.marginRightPixels) + ((Double.hashCode(this.marginLeftPixels) + ((Double.hashCode(this.marginBottomPixels) + ((Double.hashCode(this.marginTopPixels) + ((Double.hashCode(this.paperWidthPixels) + htmlHash) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The full html is included, so the text grows with the document.
        return "PrintJob(printerName=" + this.printerName + ", html=" + this.html + ", paperWidthPixels=" + this.paperWidthPixels + ", marginTopPixels=" + this.marginTopPixels + ", marginBottomPixels=" + this.marginBottomPixels + ", marginLeftPixels=" + this.marginLeftPixels + ", marginRightPixels=" + this.marginRightPixels + ")";
    }
}
