package app.printer;

import java.io.Closeable;
import java.io.IOException;

/** Closes a resource when a deadline fires (kind 1), so a task blocked on it fails. */
public final class CloseAction implements Runnable {
    public final int kind;
    public final Closeable closeable;

    public CloseAction(int kind, Closeable closeable) {
        this.kind = kind;
        this.closeable = closeable;
    }

    @Override
    public final void run() {
        try {
            this.closeable.close();
        } catch (IOException e) {
            // Already closed or broken: the blocked task fails either way.
        }
    }
}
