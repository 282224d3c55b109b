package app.sync;

import android.webkit.WebView;

import com.vallador.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * A callback that chooses its behaviour by kind; the type of target depends on kind.
 */
public final class CallbackFunction implements ProgressCallback {

    public final int kind;

    public final Object target;

    public CallbackFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            switch (kind) {
                case 0:
                    JSONObject progress = (JSONObject) input;
                    ActivityHost host = (ActivityHost) target;
                    Intrinsics.checkNotNullParameter(progress, "progress");

                    // Builds the envelope {"event":"sync-progress","payload":progress}. It is
                    // dropped when host.pendingJob is null and is otherwise posted to the
                    // WebView's thread.
                    JSONObject object = new JSONObject().put("event", "sync-progress").put("payload", progress);
                    Intrinsics.checkNotNullExpressionValue(object, "put(...)");
                    T.h proxy = host.pendingJob;
                    if (proxy != null) {
                        host.webView.post(new DeferredCallback(proxy, object, 0));
                    }
                    return Unit.INSTANCE;

                case 1:
                    androidx.activity.B_2 callback = (androidx.activity.B_2) input;
                    MainActivity activity = (MainActivity) target;
                    int defaultState = MainActivity.defaultState;
                    Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
                    WebView view = activity.webView;
                    // A webView that was never set throws UninitializedPropertyAccessException.
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The script evaluates to false when window.valladorBack is undefined, and
                    // JsResultCallback handles the result.
                    view.evaluateJavascript("window.valladorBack ? window.valladorBack() : false", new JsResultCallback(callback, activity));
                    return Unit.INSTANCE;

                case 2:
                    // The collection itself is rendered as a marker instead of recursing into its
                    // own toString.
                    return (input == (X.d) target ? "(this Collection)" : String.valueOf(input));

                default:
                    x0.c_2 mutex = (x0.c_2) target;
                    Throwable error = (Throwable) input;
                    // The error is ignored; mutex.e(null) runs regardless of it.
                    mutex.e(null);
                    return Unit.INSTANCE;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * owner is not stored; this constructor always selects kind 3.
     */
    public CallbackFunction(x0.c_2 mutex, x0.b_2 owner) {
        this.kind = 3;
        this.target = mutex;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
