package app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.stubs.ApiServer;
import app.stubs.KeyStoreStandIn;

import com.vallador.android.MainActivity;
import com.vallador.android.ValladorApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays the page for the tests: starts the stand-in server once and points every host's setting at
 * it, boots MainActivity, and hands each request to the activity's own web-message listener, as the
 * page's script would. Answers and events come back through the reply proxy it gives the listener.
 */
public final class PageHarness {
    private static ApiServer server;

    public final MainActivity activity;
    public final ValladorApplication app;
    /** Every message the app posted to the page, answers and events, in order. */
    public final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String message) {
            try {
                posted.add(new JSONObject(message));
            } catch (Exception e) {
                throw new AssertionError("The app posted a message that is not JSON: " + message, e);
            }
        }

        @Override
        public void postMessage(byte[] message) {
            throw new AssertionError("The app posted bytes to the page");
        }
    };
    private int nextId;

    /** The stand-in server; call it before the app starts (a test class's @BeforeClass). */
    public static ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError("The stand-in server did not start", e);
            }
            for (String host : new String[]{"vallador.api", "vallador.updates", "vallador.service", "vallador.media", "vallador.gateway"}) {
                System.setProperty(host, server.baseUrl());
            }
            KeyStoreStandIn.install();
        }
        return server;
    }

    public PageHarness() {
        server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ValladorApplication) activity.getApplication();
    }

    /** Signs a new user up, creates a company on the server and syncs it down; returns its uuid. The company is not
     * subscribed, so the sync brings no terminal nor terminal data (see subscribedCompany). */
    public String signedInCompany() throws Exception {
        String email = "owner" + System.nanoTime() + "@example.com";
        call("signUp", "Test", "Owner", email, "secret-pass");
        JSONObject created = (JSONObject) call("createCompany", new JSONObject().put("name", "Shop"));
        String company = created.getJSONObject("data").getJSONObject("company").getString("uuid");
        JSONObject synced = (JSONObject) call("syncAll");
        if (!synced.optBoolean("success")) throw new AssertionError("The sync failed: " + synced);
        return company;
    }

    /** Subscribes the company on the server (merging active_subscription into its private fields): the app syncs a
     * company's terminal and terminal data (items, customers, invoices, ...) only while it is subscribed. */
    public static void subscribe(String company) throws Exception {
        server().patchCompany(company, new JSONObject().put("active_subscription", true));
    }

    /** As signedInCompany, then subscribed and synced again, so that it comes down with its terminal and terminal data. */
    public String subscribedCompany() throws Exception {
        String company = signedInCompany();
        subscribe(company);
        JSONObject synced = (JSONObject) call("syncCompany", company);
        if (!synced.optBoolean("success")) throw new AssertionError("The sync failed: " + synced);
        return company;
    }

    /** Sends one request as the page does and waits for its answer: {id, result} or {id, error}. */
    public JSONObject request(String channel, Object... args) throws Exception {
        return await("id", post(channel, args));
    }

    /** Sends one request as the page does without waiting for its answer; returns its id (see await). */
    public String post(String channel, Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) array.put(arg == null ? JSONObject.NULL : arg);
        JSONObject message = new JSONObject().put("id", "r" + (++nextId)).put("channel", channel).put("args", array);
        activity.getPageListener().onPostMessage(activity.webView, new WebMessageCompat(message.toString()),
                Uri.parse(MainActivity.PAGE_ORIGIN), true, page);
        return message.getString("id");
    }

    /** Hands one page message {id, channel, args} to the activity's listener and waits for its answer. */
    public JSONObject send(JSONObject message) throws Exception {
        activity.getPageListener().onPostMessage(activity.webView, new WebMessageCompat(message.toString()),
                Uri.parse(MainActivity.PAGE_ORIGIN), true, page);
        return await("id", message.getString("id"));
    }

    /** The result of a request that must succeed at the bridge. */
    public Object call(String channel, Object... args) throws Exception {
        JSONObject answer = request(channel, args);
        if (answer.has("error")) throw new AssertionError(channel + " failed: " + answer.getString("error"));
        return answer.get("result");
    }

    /** Waits for the first posted message whose key has this value (an answer's id, an event's name). */
    public JSONObject await(String key, String value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject message : posted) {
                if (value.equals(message.optString(key, null))) return message;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Nothing posted with " + key + " = " + value + "; posted: " + posted);
    }
}
