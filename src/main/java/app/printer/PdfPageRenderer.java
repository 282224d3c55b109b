/*
 * Renders every page of a PDF file into a bitmap of one fixed size, hands each bitmap to the
 * driver's toGrayscalePage and collects the results in page order. create copies the file, width,
 * height and driver into a fresh instance for each run, and invoke runs that instance at once. The
 * file is opened read-only and deleted when rendering ends, whether it succeeded, found no pages
 * or failed, so it must not be needed after this runs. A document with zero pages becomes a
 * PrinterException carrying an English and an Arabic message.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PdfPageRenderer extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File copy;
    public final int pageWidth;
    public final int pageHeight;
    public final PrinterDriver driver;

    public PdfPageRenderer(File file, int pageWidth, int pageHeight, PrinterDriver driver, Continuation completion) {
        super(2, completion);
        this.copy = file;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.driver = driver;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Returns invokeSuspend's value directly, which is the list of converted pages.
        return ((PdfPageRenderer) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PdfPageRenderer(this.copy, this.pageWidth, this.pageHeight, this.driver, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            File file = this.copy;
            // A failed prior result is rethrown here, before any file is opened.
            ResultKt.throwOnFailure(result);
            try {
                ArrayList pages = new ArrayList<>();
                // If opening fails, the exception still passes through the outer finally, so the
                // file is deleted.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    PdfRenderer pdfRenderer = new PdfRenderer(descriptor);
                    try {
                        int pageCount = pdfRenderer.getPageCount();
                        for (int index = 0; index < pageCount; index++) {
                            PdfRenderer.Page page = pdfRenderer.openPage(index);
                            try {
                                // Every page gets a bitmap of the same pageWidth by pageHeight,
                                // whatever the page's own size.
                                Bitmap bitmap = Bitmap.createBitmap(this.pageWidth, this.pageHeight, Bitmap.Config.ARGB_8888);
                                // A new ARGB bitmap starts transparent; filling it with white
                                // first makes areas the page does not paint come out white.
                                bitmap.eraseColor(Color.WHITE);
                                // With a null clip and a null transform the whole page is scaled
                                // to fill the bitmap; print mode draws the content meant for
                                // printing.
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                pages.add(this.driver.toGrayscalePage(bitmap));
                                // toGrayscalePage must have finished with the bitmap before it is
                                // recycled here.
                                bitmap.recycle();
                            } catch (Throwable pageError) {
                                // closeFinally closes the page and attaches any close failure to
                                // the original error, so the page is closed on both paths and the
                                // first error is the one thrown.
                                AutoCloseableKt.closeFinally(page, pageError);
                                throw pageError;
                            }
                            AutoCloseableKt.closeFinally(page, null);
                        }
                    } catch (Throwable rendererError) {
                        AutoCloseableKt.closeFinally(pdfRenderer, rendererError);
                        throw rendererError;
                    }
                    AutoCloseableKt.closeFinally(pdfRenderer, null);
                } catch (Throwable descriptorError) {
                    CloseableKt.closeFinally(descriptor, descriptorError);
                    throw descriptorError;
                }
                // Resources close in reverse order of opening: each page, then the renderer, then
                // the descriptor.
                CloseableKt.closeFinally(descriptor, null);
                // Checked only after everything is closed, so an empty document still releases its
                // resources before the exception.
                if (pages.isEmpty()) {
                    throw new PrinterException("The document has no pages.", "المستند لا يحتوي على صفحات.");
                }
                return pages;
            } finally {
                // The result of delete is ignored; a file that cannot be deleted does not change
                // the outcome.
                file.delete();
            }
        } catch (Throwable thrown) {
            // Any Throwable, including checked ones such as an IOException from opening the file,
            // leaves unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
