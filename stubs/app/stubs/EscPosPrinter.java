// Stands in for the print head of an ESC/POS receipt printer (network, USB and Bluetooth receipt printers all take
// ESC/POS): it runs the commands it receives, as the printer would, into a printed image. It knows ESC @
// (initialize), GS v 0 (raster bit image, 1 bit a dot, MSB first, 1 = black), ESC d n (feed n lines) and GS V m
// (cut); any other byte outside a raster image is an error, as a printer would print it as garbage.
package app.stubs;

import java.io.ByteArrayOutputStream;

public final class EscPosPrinter {
    /** What a job printed: the raster image (rows of `widthDots` dots, true = black), the lines fed and the cuts. */
    public static final class Printout {
        public int widthDots = -1;
        public int rows;
        public int initializations;
        public int linesFed;
        public int cuts;
        private final ByteArrayOutputStream bits = new ByteArrayOutputStream();
        private byte[] image;

        public boolean black(int x, int row) {
            if (image == null) image = bits.toByteArray();
            int stride = (widthDots + 7) / 8;
            return (image[row * stride + x / 8] & (0x80 >> (x % 8))) != 0;
        }

        /** The rows that hold at least one black dot, as [first, last] bands of consecutive rows. */
        public java.util.List<int[]> blackBands() {
            java.util.List<int[]> bands = new java.util.ArrayList<>();
            int start = -1;
            for (int row = 0; row < rows; row++) {
                boolean any = false;
                for (int x = 0; x < widthDots && !any; x++) any = black(x, row);
                if (any && start < 0) start = row;
                if (!any && start >= 0) { bands.add(new int[]{start, row - 1}); start = -1; }
            }
            if (start >= 0) bands.add(new int[]{start, rows - 1});
            return bands;
        }
    }

    private EscPosPrinter() {
    }

    /** Runs the job's bytes; throws IllegalArgumentException at the first byte the printer does not understand. */
    public static Printout print(byte[] data) {
        Printout out = new Printout();
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            if (b == 0x1B && i + 1 < data.length && data[i + 1] == '@') {
                out.initializations++;
                i += 2;
            } else if (b == 0x1B && i + 2 < data.length && data[i + 1] == 'd') {
                out.linesFed += data[i + 2] & 0xFF;
                i += 3;
            } else if (b == 0x1D && i + 2 < data.length && data[i + 1] == 'V') {
                out.cuts++;
                int m = data[i + 2] & 0xFF;
                i += (m == 65 || m == 66) ? 4 : 3;
            } else if (b == 0x1D && i + 7 < data.length && data[i + 1] == 'v' && data[i + 2] == '0') {
                int m = data[i + 3] & 0xFF;
                if (m != 0 && m != 48) throw new IllegalArgumentException("Raster mode " + m + " is not normal size");
                int stride = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
                int rows = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                int width = stride * 8;
                if (out.widthDots >= 0 && out.widthDots != width) throw new IllegalArgumentException("Raster blocks of different widths");
                out.widthDots = width;
                i += 8;
                if (i + stride * rows > data.length) throw new IllegalArgumentException("Raster image cut short");
                out.bits.write(data, i, stride * rows);
                out.rows += rows;
                i += stride * rows;
            } else {
                throw new IllegalArgumentException(String.format("Unknown command byte 0x%02X at %d", b, i));
            }
        }
        return out;
    }
}
