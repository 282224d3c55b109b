// Stands in for Android's print system (PrintManager and the print spooler behind the system print dialog), which
// Robolectric does not provide. A Robolectric shadow of PrintManager: print() takes the job as the spooler does,
// runs the document adapter (onStart, onLayout with the job's attributes, onWrite of all pages, onFinish) into a
// PDF file (through android.print.PdfWriter, since the adapter's callbacks can only be made in android.print), keeps the job (its name, attributes and PDF) and returns a queued PrintJob.
package app.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class PrintSpooler {
    /** A spooled job: its name, the attributes it was printed with, the document's page count and its PDF. */
    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;
        public final byte[] pdf;
        public final String error;

        Job(String name, PrintAttributes attributes, byte[] pdf, String error) {
            this.name = name;
            this.attributes = attributes;
            this.pdf = pdf;
            this.error = error;
        }
    }

    public static final List<Job> jobs = new CopyOnWriteArrayList<>();

    @RealObject private PrintManager real;

    @Resetter
    public static void reset() {
        jobs.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        if (printJobName == null || printJobName.isEmpty()) throw new IllegalArgumentException("printJobName cannot be empty");
        if (adapter == null) throw new IllegalArgumentException("documentAdapter cannot be null");
        PrintAttributes used = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        String[] error = {null};
        byte[] pdf = null;
        try {
            File file = File.createTempFile("spooled", ".pdf");
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                // The spooler runs the adapter as Android's does: start, lay out with the job's attributes, write all
                // pages, finish. Its callbacks can only be made inside android.print, so the app's PdfWriter runs it.
                android.print.PdfWriter.write(adapter, used, out, new CancellationSignal(), e -> error[0] = e == null ? null : e.toString());
            }
            pdf = Files.readAllBytes(file.toPath());
            file.delete();
        } catch (Exception e) {
            error[0] = String.valueOf(e);
        }
        jobs.add(new Job(printJobName, used, pdf, error[0]));
        PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
        info.setLabel(printJobName);
        info.setAttributes(used);
        info.setState(error[0] == null ? PrintJobInfo.STATE_QUEUED : PrintJobInfo.STATE_FAILED);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, real));
    }
}
