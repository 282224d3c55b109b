/*
 * Function1 whose kind picks one of three behaviours, and each branch casts input and target to
 * its own types. Kind 0 wraps a sync-progress JSON object in an event envelope and hands it to
 * DeferredCallback so it reaches the page. Kind 1 runs the page's back-handler script and passes
 * the answer to JsResultCallback. Kind 2 turns a collection element into text. Kinds 0 and 1
 * return Unit.INSTANCE, and kind 2 returns the string.
 */
package app.sync;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.JavaScriptReplyProxy;

import com.vallador.android.MainActivity;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class CallbackFunction implements Function1 {

    /**
     * Kinds other than 0 and 2 run the back-press branch, because case 1 shares its body with
     * default.
     */
    public final int kind;

    /**
     * Holds the host MainActivity for kinds 0 and 1 and the AbstractCollection for kind 2; a
     * mismatched type throws ClassCastException at the cast.
     */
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
                    MainActivity host = (MainActivity) target;
                    // A null progress throws here, before any envelope is built.
                    Intrinsics.checkNotNullParameter(progress, "progress");

                    // Builds the envelope {"event":"sync-progress","payload":progress}. It is
                    // dropped when host.pageReplyProxy is null and is otherwise posted to the
                    // WebView's thread.
                    JSONObject object = new JSONObject().put("event", "sync-progress").put("payload", progress);
                    Intrinsics.checkNotNullExpressionValue(object, "put(...)");
                    JavaScriptReplyProxy proxy = host.pageReplyProxy;
                    if (proxy != null) {
                        // DeferredCallback kind 0 later turns the envelope into text and sends it
                        // through the proxy captured now, so a proxy field cleared after this
                        // point still gets this one message.
                        host.webView.post(new DeferredCallback(proxy, object, 0));
                    }
                    return Unit.INSTANCE;

                case 1:
                default:
                    OnBackPressedCallback callback = (OnBackPressedCallback) input;
                    MainActivity activity = (MainActivity) target;
                    Intrinsics.checkNotNullParameter(callback, "$this$addCallback");
                    WebView view = activity.webView;
                    // A missing webView raises the uninitialized-property exception; the throw
                    // null after it is never reached because that call always throws.
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The script evaluates to false when window.valladorBack is undefined, and
                    // JsResultCallback handles the result.
                    view.evaluateJavascript("window.valladorBack ? window.valladorBack() : false", new JsResultCallback(callback, activity));
                    return Unit.INSTANCE;

                case 2:
                    // Identity, not equals, decides the placeholder: only the target instance
                    // itself prints "(this Collection)". Any other value goes through
                    // String.valueOf, which gives "null" for null.
                    return (input == (AbstractCollection) target ? "(this Collection)" : String.valueOf(input));
            }
        } catch (Throwable t) {
            // Exceptions leave invoke as they were thrown, checked ones included, with no
            // wrapping.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
