/*
 * Checked exception whose message and reason hold a short failure code, such as not-connected,
 * busy or cable-dropped.
 */
package app.sync;

public final class TerminalException extends Exception {
    public final String reason;

    public TerminalException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
