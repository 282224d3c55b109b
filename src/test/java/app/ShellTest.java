/*
 * Checks the activity's WebView shell under Robolectric, with one fresh PageHarness per test and
 * the harness server started once for the class. The tests check that the page loads from the
 * app's page origin and that the WebViewClient's interceptor serves it. They check that bridge
 * requests return a result and that an unknown channel returns an error. They also check that the
 * back button first asks the page's window.valladorBack hook and finishes the activity only when
 * the page declines.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.vallador.android.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The screen: the page from the assets, the bridge, events and the back button. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Runs once before any test in the class, so the harness server exists before the first
     * PageHarness builds a page.
     */
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    @Test
    public void thePageComesFromTheAssetsThroughTheLoader() throws Exception {
        PageHarness page = new PageHarness();
        ShadowWebView web = shadowOf(page.activity.webView);
        // The last URL the WebView was told to load must be the page origin followed by the
        // renderer's index path.
        String url = web.getLastLoadedUrl();
        assertEquals(MainActivity.PAGE_ORIGIN + "/renderer/index.html", url);

        // Calls the interceptor directly with a synthetic GET. A non-null response means the
        // loader serves this URL, and its body must contain the back hook that
        // backAsksThePageBeforeLeaving relies on.
        WebResourceResponse response = web.getWebViewClient().shouldInterceptRequest(page.activity.webView, request(url));
        assertNotNull(response);
        assertTrue(read(response.getData()).contains("valladorBack"));
        // A URL outside the page origin gets null, which leaves the request to the WebView's
        // normal loading.
        assertNull(web.getWebViewClient().shouldInterceptRequest(page.activity.webView, request("https://elsewhere.example/x")));
    }

    @Test
    public void aRequestIsAnsweredAndAnUnknownChannelIsAnError() throws Exception {
        PageHarness page = new PageHarness();
        // A fresh page reports the hybrid connection mode.
        assertEquals("hybrid", page.call("connectionMode"));
        // request returns the whole reply rather than its result, so the test can check that an
        // unknown channel carries an error key and no result key.
        JSONObject unknown = page.request("noSuchChannel");
        assertTrue(unknown.has("error"));
        assertFalse(unknown.has("result"));
    }

    @Test
    public void backAsksThePageBeforeLeaving() throws Exception {
        PageHarness page = new PageHarness();
        ShadowWebView web = shadowOf(page.activity.webView);

        // The back press goes through the dispatcher, and the activity must evaluate script that
        // calls the page's hook.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.valladorBack"));
        // The callback's "true" means the page handled back itself. Idling the main looper runs
        // anything the callback posted before the activity state is checked.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.activity.isFinishing());

        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // The answer "false" means the page did not handle back, so the activity must finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.activity.isFinishing());
    }

    /**
     * A minimal main-frame GET with no headers, so the interceptor can route on the URL alone.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Copies the response stream whole and decodes it as UTF-8, so the body can be searched as
     * text.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
