/*
 * A coroutine exception handler that logs the message of each uncaught failure as a warning and
 * does nothing else. It is registered in a context under the key given to its constructor.
 */
package app.sync;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/** Logs failures of background coroutines. */
public final class BackgroundErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public BackgroundErrorHandler(CoroutineContext.Key<?> key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable error) {
        QueryBuilder.logWarning("Background work failed: ", error.getMessage(), "ValladorApplication");
    }
}
