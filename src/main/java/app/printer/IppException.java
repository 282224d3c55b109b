/*
 * IOException subtype that findPrinter treats as "try the next path".
 */
package app.printer;

import java.io.IOException;

public final class IppException extends IOException {
    public IppException(String message) {
        super(message);
    }
}
