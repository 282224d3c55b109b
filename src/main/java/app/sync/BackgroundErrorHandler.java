package app.sync;

import logging.Logs;

/** Logs failures of background coroutines. */
public final class BackgroundErrorHandler extends Z.a_2 implements s0.r_2 {
    public BackgroundErrorHandler(Z.g_2 key) {
        super(key);
    }

    @Override
    public final void p(Throwable error) {
        // Only the message is reported, and the error is not rethrown.
        Logs.report("Background work failed: ", error.getMessage(), "ValladorApplication");
    }
}
