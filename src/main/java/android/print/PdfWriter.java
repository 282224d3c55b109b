package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

/**
 * Lays out and writes a print document into a file descriptor. It lives in android.print because
 * the layout and write callbacks can only be subclassed from this package.
 */
public final class PdfWriter {
    /** Called once: with null when the document was written, else with the reason it was not. */
    public interface Done {
        void finished(CharSequence error);
    }

    private PdfWriter() {
    }

    /** Runs onStart, onLayout and onWrite of the adapter for all pages, then onFinish. */
    public static void write(final PrintDocumentAdapter adapter, PrintAttributes attributes,
                             final ParcelFileDescriptor output, final CancellationSignal cancel, final Done done) {
        adapter.onStart();
        adapter.onLayout(null, attributes, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, cancel, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        adapter.onFinish();
                        done.finished(null);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        adapter.onFinish();
                        done.finished(error != null ? error : "The document could not be written.");
                    }

                    @Override
                    public void onWriteCancelled() {
                        adapter.onFinish();
                        done.finished("Writing the document was cancelled.");
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                done.finished(error != null ? error : "The document could not be laid out.");
            }

            @Override
            public void onLayoutCancelled() {
                adapter.onFinish();
                done.finished("Laying out the document was cancelled.");
            }
        }, new Bundle());
    }
}
