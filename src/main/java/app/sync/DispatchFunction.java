/*
 * Small function objects chosen by a kind fixed at construction. Kinds 0–3 ignore their input,
 * kind 4 returns a new Object, kind 5 adds the printer attribute list to an IppRequest, and any
 * other kind returns a random number.
 */
package app.sync;

import app.printer.IppConstants;
import app.printer.IppRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Small function objects selected by kind. */
public final class DispatchFunction implements Function1 {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        // Kinds 0 to 3 do nothing with value and return Unit, so any input, null included, is
        // accepted.
        switch (kind) {
            case 0:
                return Unit.INSTANCE;
            case 1:
                return Unit.INSTANCE;
            case 2:
                return Unit.INSTANCE;
            case 3:
                return Unit.INSTANCE;
            case 4:
                return new Object();
            case 5:
                // Kind 5 needs an IppRequest; any other value fails the cast with
                // ClassCastException.
                IppRequest request = (IppRequest) value;
                request.addRequestedAttributes(IppConstants.printerAttributes);
                return Unit.INSTANCE;
            case 6:
            default:
                // A random number from 65536 up to Integer.MAX_VALUE.
                return kotlin.random.Random.Default.nextInt(2147418112) + 65536;
        }
    }
}
