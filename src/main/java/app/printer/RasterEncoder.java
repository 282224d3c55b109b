/*
 * Turns a PrintPage of 8-bit grey values into printer output. contentHeight finds how many rows
 * hold ink, toBitmap thresholds each pixel to black or white over those rows, and writePackBits
 * emits each group of identical rows as a repeat-count byte followed by one compressed row. In
 * that row every pixel byte is repeated once per channel. writeBigEndianInt stores a 32-bit number
 * into a byte array. The methods are static and the class keeps no state.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import kotlin.jvm.internal.Intrinsics;

public final class RasterEncoder {

    public static final RasterEncoder INSTANCE = new RasterEncoder();

    /**
     * extraRows is the number of extra rows kept below the last dark pixel. A low byte under 128
     * becomes opaque black, anything else white.
     */
    public static Bitmap toBitmap(PrintPage page, int extraRows) {
        Intrinsics.checkNotNullParameter(page, "page");
        // The bitmap is only as tall as the content, so trailing blank rows are dropped; the width
        // stays the full page width.
        int height = contentHeight(page, extraRows);
        int width = page.width;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        int[] rowPixels = new int[width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // & 255 reads the signed byte as 0..255. For example, byte -56 is 200 and becomes
                // white, while 100 becomes black.
                rowPixels[col] = (page.pixels[(width * row) + col] & 255) < 128 ? Color.BLACK : Color.WHITE;
            }
            // Copies one row from rowPixels per call, at row y = row.
            bitmap.setPixels(rowPixels, 0, page.width, 0, row, page.width, 1);
        }
        return bitmap;
    }

    /** Run-length encodes the page: repeated rows are counted, then each row is PackBits-compressed. */
    public static void writePackBits(PrintPage page, int channels, ByteArrayOutputStream stream) {
        int height = page.height;
        int row = 0;
        while (true) {
            byte[] pixels = page.pixels;
            int width = page.width;
            if (row >= height) {
                return;
            }
            // Counts how many following rows are byte-for-byte equal to this one, at most 256 in
            // total, so that rowCount - 1 fits one byte (0..255).
            int rowCount = 1;
            rows:
            while (rowCount < 256) {
                int nextRow = row + rowCount;
                if (nextRow >= height) {
                    break;
                }
                int start = row * width;
                int nextStart = nextRow * width;
                int col = 0;
                while (true) {
                    if (col >= width) {
                        rowCount++;
                        continue rows;
                    }
                    // The first differing byte ends the repeat group at the current rowCount.
                    if (pixels[start + col] != pixels[nextStart + col]) {
                        break;
                    }
                    col++;
                }
                break;
            }
            // The row-repeat byte: three identical rows write 2, and a unique row writes 0.
            stream.write(rowCount - 1);
            int rowStart = row * width;
            int col = 0;
            while (col < width) {
                int position = rowStart + col;
                byte value = pixels[position];
                int run;
                // Measures a run of equal bytes starting at col, capped at 128 and at the row end.
                for (run = 1; run < 128 && col + run < width && pixels[position + run] == value; run++) {
                }
                if (run > 1) {
                    // A repeat run is written as run - 1 (1..127) and then the value once per
                    // channel; for example, five equal bytes write 4 and then the value.
                    stream.write(run - 1);
                    for (int channel = 0; channel < channels; channel++) {
                        stream.write(value);
                    }
                    col += run;
                    continue;
                }
                int literal;
                // A literal grows until 128 bytes, the row end, or the start of an equal pair. For
                // bytes A B C C starting at A, the loop stops at literal 2, so A B are written as
                // a literal and C C as a run.
                for (literal = 1; literal < 128; literal++) {
                    int index = col + literal;
                    if (index >= width) {
                        break;
                    }
                    if (++index < width) {
                        int current = position + literal;
                        if (pixels[current] == pixels[current + 1]) {
                            break;
                        }
                    }
                }
                // A lone byte is written as count 0, a repeat of one, followed by the value per
                // channel.
                if (literal == 1) {
                    stream.write(0);
                    for (int channel = 0; channel < channels; channel++) {
                        stream.write(value);
                    }
                } else {
                    // 257 - literal gives 129..255 for literals of 2..128 bytes; a 2-byte literal
                    // writes 255 and then both bytes.
                    stream.write(257 - literal);
                    for (int offset = 0; offset < literal; offset++) {
                        for (int channel = 0; channel < channels; channel++) {
                            stream.write(pixels[position + offset]);
                        }
                    }
                }
                col += literal;
            }
            // Skips all rows already covered by the repeat byte.
            row += rowCount;
        }
    }

    /** Height up to the last row with a dark pixel, plus extra rows, capped at the page height. */
    public static int contentHeight(PrintPage page, int extraRows) {
        int height = page.height;
        int width = page.width;
        // Scans from the bottom row upward; the first row with a dark byte (below 128) sets the
        // height. For example, with height 1000, last dark row 599 and extraRows 24, the result is
        // 624.
        for (int row = height - 1; -1 < row; row--) {
            for (int col = 0; col < width; col++) {
                if ((page.pixels[row * width + col] & 255) < 128) {
                    return Math.min(height, row + 1 + extraRows);
                }
            }
        }
        // A page with no dark pixel gives max(1, extraRows), so at least one row is kept, still
        // capped at the page height.
        return Math.min(height, Math.max(1, extraRows));
    }

    public static void writeBigEndianInt(int offset, int value, byte[] bytes) {
        // Most significant byte first: 0x01020304 is stored as 01 02 03 04 from offset.
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }
}
