package app.sync;

import app.printer.IppConstants;
import app.printer.IppRequest;

/** Small function objects selected by kind. */
public final class DispatchFunction implements i0.l_2 {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object i(Object value) {
        switch (kind) {
            case 0:
                return W.g_2.a;
            case 1:
                return W.g_2.a;
            case 2:
                return W.g_2.a;
            case 3:
                return W.g_2.a;
            case 4:
                // Kind 4 returns a distinct new object on every call.
                return new Object();
            case 5:
                IppRequest request = (IppRequest) value;
                request.setAttributes(IppConstants.printerAttributes);
                return W.g_2.a;
            // The bound plus the offset is exactly 2^31, so the largest result is
            // Integer.MAX_VALUE and never overflows.
            case 6:
                // A random number from 65536 up to Integer.MAX_VALUE.
                return m0.e_2.b.a().nextInt(2147418112) + 65536;
            default:
                // Returns the value only when it is an s0.p_2, otherwise null.
                Z.f_2 candidate = (Z.f_2) value;
                return candidate instanceof s0.p_2 ? (s0.p_2) candidate : null;
        }
    }
}
