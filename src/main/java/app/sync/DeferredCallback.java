/*
 * Runnable that, for kind 0, sends a JSON object's text to a web page through a
 * JavaScriptReplyProxy; other kinds do nothing. The constructor takes target and argument before
 * kind.
 */
package app.sync;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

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
                JavaScriptReplyProxy proxy = (JavaScriptReplyProxy) target;
                JSONObject message = (JSONObject) argument;
                try {
                    String text = message.toString();
                    // getClass() throws NullPointerException when proxy is null, before any text
                    // is sent.
                    proxy.getClass();
                    proxy.postMessage(text);
                } catch (IllegalStateException e) {
                    QueryBuilder.logWarning("The page went away before the message: ", e.getMessage(), "Bridge");
                }
                return;
        }
    }
}
