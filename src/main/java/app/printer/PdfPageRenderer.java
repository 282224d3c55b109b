package app.printer;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;

/**
 * Renders every page of a PDF copy into fixed-size bitmaps, rasterizes each one, and always
 * deletes the copy afterwards.
 */
public final class PdfPageRenderer extends b0.g_2 implements i0.p_2 {
    public final File $copy;
    public final int $pageWidth;
    public final int $pageHeight;
    public final PrinterDriver this$0;

    public PdfPageRenderer(File file, int pageWidth, int pageHeight, PrinterDriver printerDriver, Z.c_2 completion) {
        super(2, completion);
        this.$copy = file;
        this.$pageWidth = pageWidth;
        this.$pageHeight = pageHeight;
        this.this$0 = printerDriver;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        return ((PdfPageRenderer) j((s0.s_2) obj, (Z.c_2) obj2)).k(W.g_2.a);
    }

    @Override
    public final Z.c_2 j(Object obj, Z.c_2 completion) {
        File file = this.$copy;
        return new PdfPageRenderer(file, this.$pageWidth, this.$pageHeight, this.this$0, completion);
    }

    @Override
    public final Object k(Object obj) {
        try {
            File file = this.$copy;
            y0.b_2.J(obj);
            try {
                ArrayList arrayList = new ArrayList<>();
                // 268435456 is ParcelFileDescriptor.MODE_READ_ONLY.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, 268435456);
                try {
                    PdfRenderer pdfRenderer = new PdfRenderer(descriptor);
                    try {
                        int pageCount = pdfRenderer.getPageCount();
                        for (int index = 0; index < pageCount; index++) {
                            PdfRenderer.Page page = pdfRenderer.openPage(index);
                            try {
                                int pageWidth = this.$pageWidth;
                                // Every page gets the same bitmap size whatever its own
                                // proportions; with no transform the page is scaled to fill it.
                                Bitmap bitmap = Bitmap.createBitmap(pageWidth, this.$pageHeight, Bitmap.Config.ARGB_8888);
                                // The bitmap starts opaque white, since rendering draws only page
                                // content and would otherwise leave transparent areas.
                                bitmap.eraseColor(-1);
                                // Mode 2 is PdfRenderer.Page.RENDER_MODE_FOR_PRINT.
                                page.render(bitmap, null, null, 2);
                                arrayList.add(PrinterDriver.rasterize(this.this$0, bitmap));
                                // rasterize must have finished with the bitmap before it is
                                // recycled here.
                                bitmap.recycle();
                            } catch (Throwable pageError) {
                                androidx.emoji2.text.k_2.g(page, pageError);
                                throw pageError;
                            }
                            androidx.emoji2.text.k_2.g(page, null);
                        }
                    } catch (Throwable rendererError) {
                        androidx.emoji2.text.k_2.g(pdfRenderer, rendererError);
                        throw rendererError;
                    }
                    androidx.emoji2.text.k_2.g(pdfRenderer, null);
                } catch (Throwable descriptorError) {
                    androidx.emoji2.text.k_2.f(descriptor, descriptorError);
                    throw descriptorError;
                }
                androidx.emoji2.text.k_2.f(descriptor, null);
                // A PDF with zero pages raises an error instead of returning an empty list.
                if (arrayList.isEmpty()) {
                    throw new PrinterException("The document has no pages.", "المستند لا يحتوي على صفحات.");
                }
                return arrayList;
            } finally {
                // The copy is deleted on success and on failure, so it cannot be reused after this
                // call.
                file.delete();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
