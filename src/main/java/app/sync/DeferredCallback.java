package app.sync;

import android.graphics.Typeface;

import org.json.JSONObject;

/**
 * A Runnable that chooses one of several deferred actions by kind, so that one class can be posted
 * to a handler or view for each of them.
 */
public final class DeferredCallback implements Runnable {
    // Selects which deferred action run() performs.
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredCallback(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0:
                T.h proxy = (T.h) target;
                JSONObject message = (JSONObject) argument;
                // IllegalStateException is logged and dropped; UnsupportedOperationException from
                // the feature check is rethrown.
                try {
                    String s = message.toString();
                    proxy.getClass();
                    if (!T.m_2.c.b()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    proxy.a.postMessage(s);
                } catch (IllegalStateException e) {
                    M.d.e("The page went away before the message: ", e.getMessage(), "Bridge");
                }
                return;
            case 1:
                g.i_2 dispatcher = (g.i_2) target;
                androidx.activity.A_2 callback3 = (androidx.activity.A_2) argument;
                int flags = androidx.activity.l_2.s;
                dispatcher.a.a(new androidx.activity.g_2(callback3, dispatcher));
                return;
            case 2:
                g.m_2 lock4 = (g.m_2) target;
                Runnable runnable5 = (Runnable) argument;
                lock4.getClass();
                // lock4.a() runs in finally, so it happens even when the runnable throws.
                try {
                    runnable5.run();
                } finally {
                    lock4.a();
                }
                return;
            case 3:
                ProgressTracker tracker5 = (ProgressTracker) target;
                tracker5.applyTypeface((Typeface) argument);
                return;
            // Any kind outside 0 to 3 takes this branch.
            default:
                ((s0.f_2)target).F((t0.d) argument);
                return;
        }
    }
}
