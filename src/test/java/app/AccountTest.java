package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, sign-in and the session, through the bridge and the app's ApiClient, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    @Test
    public void signUpSignInAndReadTheUser() throws Exception {
        PageHarness page = new PageHarness();
        JSONObject signedUp = (JSONObject) page.call("signUp", "Sara", "Ali", "sara@example.com", "secret-1");
        assertTrue(signedUp.toString(), signedUp.getBoolean("success"));
        assertTrue((Boolean) page.call("isSignedIn"));

        page.call("signOut");
        assertFalse((Boolean) page.call("isSignedIn"));
        JSONObject wrong = (JSONObject) page.call("signIn", "sara@example.com", "not-the-password");
        assertFalse(wrong.getBoolean("success"));
        JSONObject signedIn = (JSONObject) page.call("signIn", "sara@example.com", "secret-1");
        assertTrue(signedIn.toString(), signedIn.getBoolean("success"));

        JSONObject user = (JSONObject) page.call("readUser");
        assertEquals("sara@example.com", user.getJSONObject("data").getJSONObject("user").getString("email"));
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
