package app.printer;

import java.io.ByteArrayOutputStream;

/** The ESC/POS raster's name for its output buffer. */
public final class RasterOutput extends ByteArrayOutputStream {
}
