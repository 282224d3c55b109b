// Stands in for the terminal's built-in receipt printer service (package recieptservice.com.recieptservice, service
// .service.PrinterService), reached over Binder through the app's AIDL interface
// recieptservice.com.recieptservice.PrinterInterface. A local Binder (the interface's own Stub) that runs the calls
// it gets as the printer would: printEpson runs the ESC/POS bytes (EscPosPrinter), printBitmap prints the bitmap's
// dark pixels as dots on its 384-dot head, nextLine feeds paper. install() registers it with Robolectric's package
// manager and bindService, so an explicit bind to the component reaches it.
package app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import recieptservice.com.recieptservice.PrinterInterface;

public final class ReceiptPrinterService extends PrinterInterface.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");
    public static final int HEAD_DOTS = 384;

    /** One printed bitmap, as dots: width, height and which dots are black. */
    public static final class PrintedImage {
        public final int width, height;
        public final boolean[] black;

        PrintedImage(int width, int height, boolean[] black) {
            this.width = width;
            this.height = height;
            this.black = black;
        }

        public int blackDots() {
            int n = 0;
            for (boolean b : black) if (b) n++;
            return n;
        }
    }

    /** Everything the service was asked to do, in order: EscPosPrinter.Printout, PrintedImage or Integer (lines fed). */
    public final List<Object> printed = new CopyOnWriteArrayList<>();

    public static ReceiptPrinterService install(Application application) {
        ReceiptPrinterService service = new ReceiptPrinterService();
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, service);
        return service;
    }

    @Override
    public void printEpson(byte[] data) {
        printed.add(EscPosPrinter.print(data));
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) throw new IllegalArgumentException("No bitmap to print");
        if (bitmap.getWidth() > HEAD_DOTS) throw new IllegalArgumentException("The bitmap is wider than the print head");
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        boolean[] black = new boolean[width * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                black[y * width + x] = Color.alpha(c) >= 128 && luma < 128;
            }
        }
        printed.add(new PrintedImage(width, height, black));
    }

    @Override
    public void nextLine(int lines) {
        if (lines < 0) throw new IllegalArgumentException("Cannot feed backwards");
        printed.add(lines);
    }
}
