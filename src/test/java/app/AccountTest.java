/*
 * Checks, under Robolectric, that the server rejecting the app's token ends the session. After a
 * sign-up, the ApiClient token is overwritten, so readUser fails, a session-expired event follows
 * and isSignedIn turns false. The harness server starts once per class.
 */
package app;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session, through the bridge and the app's ApiClient, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Starts the shared harness server once before any test in the class; each test then builds
     * its own PageHarness.
     */
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    @Test
    public void aRejectedTokenEndsTheSession() throws Exception {
        PageHarness page = new PageHarness();
        page.call("signUp", "Omar", "Said", "omar@example.com", "secret-2");
        page.app.getApi().token = "revoked-token";

        JSONObject answer = (JSONObject) page.call("readUser");
        assertFalse(answer.getBoolean("success"));
        page.await("event", "session-expired");
        assertFalse((Boolean) page.call("isSignedIn"));
    }
}
