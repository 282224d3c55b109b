/*
 * Robolectric tests drive the app through its page bridge with PageHarness, against one shared
 * test server whose Store the assertions read back. Each test builds a fresh harness. call sends a
 * channel request and waits for its answer, post sends one and returns its id, and await waits for
 * a message whose given field has the given value. ok and refused check the answer envelope of
 * success, errors and data. Because every test shares the server, accounts get unique emails, and
 * the one test that installs a request hook removes it in finally.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.stubs.Store;

import com.vallador.android.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account, support, company, connection-mode, damaged-database and media jobs, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * These fixed bytes are uploaded as a photo and as a logo, then compared byte for byte with
     * what the store keeps, what the sync caches and what the page is served, which must be
     * image/png.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};

    @BeforeClass
    public static void server() {
        // Starts the shared server once before any test; store() later reaches the same instance.
        PageHarness.server();
    }

    private static Store store() {
        return PageHarness.server().store();
    }

    private static String email() {
        // nanoTime keeps addresses unique across tests that all sign up on the same server.
        return "user" + System.nanoTime() + "@example.com";
    }

    private static JSONObject ok(Object answer) throws Exception {
        JSONObject result = (JSONObject) answer;
        // The whole answer is the failure message, so a failed check shows its errors.
        assertTrue(result.toString(), result.getBoolean("success"));
        return result;
    }

    private static JSONObject refused(Object answer) throws Exception {
        JSONObject result = (JSONObject) answer;
        assertFalse(result.toString(), result.getBoolean("success"));
        // A refusal must also carry at least one error, not only success false.
        assertTrue(result.toString(), result.getJSONArray("errors").length() > 0);
        return result;
    }

    @Test
    public void aChangedPasswordReplacesTheOldOneAndAForgottenOneIsAskedFor() throws Exception {
        PageHarness page = new PageHarness();
        String email = email();
        page.call("signUp", "Nora", "Aziz", email, "old-pass-1");

        // The wrong current password is refused, and the next call still succeeds with the old
        // one, so the refusal changed nothing.
        refused(page.call("changePassword", "not-the-password", "new-pass-2"));
        ok(page.call("changePassword", "old-pass-1", "new-pass-2"));
        // The server retired every earlier token: the app carries on with the one it got back.
        ok(page.call("readUser"));
        assertTrue((Boolean) page.call("isSignedIn"));

        page.call("signOut");
        assertFalse((Boolean) page.call("isSignedIn"));
        // After signing out, only the new password signs in.
        refused(page.call("signIn", email, "old-pass-1"));
        ok(page.call("signIn", email, "new-pass-2"));

        ok(page.call("forgotPassword", email));
        // The reset request is checked on the server side, through the store's record for that
        // email.
        assertTrue(store().passwordResets().contains(email));
    }

    @Test
    public void aUserReadForTheLastAccountDoesNotReplaceTheNextOne() throws Exception {
        PageHarness page = new PageHarness();
        String other = email();
        page.call("signUp", "Hala", "Nasser", other, "other-pass-1");
        // Signed up second, this account holds the session when readUser starts below.
        page.call("signUp", "Sami", "Fahd", email(), "first-pass-1");
        Semaphore held = new Semaphore(0);
        CountDownLatch release = new CountDownLatch(1);
        // The hook blocks the server's user-read handler: it releases held so the test knows the
        // request arrived, then waits on release.
        PageHarness.server().onRequest(request -> {
            if (!request.equals("GET /api/user/read/")) return;
            held.release();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            String reading = page.post("readUser");
            // A 20-second limit makes the test fail rather than hang when the read never reaches
            // the server.
            assertTrue(held.tryAcquire(20, TimeUnit.SECONDS));
            // The other account signs in while the first account's user is still on its way.
            ok(page.call("signIn", other, "other-pass-1"));
            release.countDown();
            // Waits for the delayed readUser answer so the checks below run after it has been
            // handled.
            page.await("id", reading);
        } finally {
            // Counting down again in finally frees a still-blocked server thread when an assertion
            // fails; clearing the hook keeps it from catching later tests' requests.
            release.countDown();
            PageHarness.server().onRequest(null);
        }
        // Both the page's user and the session row still hold the account signed in during the
        // wait, so the late answer for the earlier account was dropped.
        assertEquals("Hala", ((JSONObject) page.call("user")).getString("first_name"));
        assertEquals("Hala", new JSONObject(page.app.getDatabase().queryString("SELECT user FROM session")).getString("first_name"));
    }

    @Test
    public void theUserIsUpdatedWithAPhoto() throws Exception {
        PageHarness page = new PageHarness();
        page.call("signUp", "Reem", "Saleh", email(), "secret-1");

        // The name ends in upper-case .PNG, while the stored path checked below ends in lower-case
        // .png.
        JSONObject photo = new JSONObject().put("first_name", "Reema").put("last_name", "Saleh").put("phone_number", "0500000001")
                .put("image_data", Base64.encodeToString(PNG, Base64.NO_WRAP)).put("image_name", "Me.PNG");
        ok(page.call("updateUser", photo));
        JSONObject user = (JSONObject) page.call("user");
        assertEquals("Reema", user.getString("first_name"));
        assertEquals("0500000001", user.getString("phone_number"));
        String image = user.getString("image");
        assertTrue(image, image.startsWith("/media/") && image.endsWith(".png"));
        // The part of the path after /media/ is the key the store keeps the file under.
        assertArrayEquals(PNG, store().media(image.substring("/media/".length())));

        // An image that is not Base64 is refused before anything is sent.
        refused(page.call("updateUser", new JSONObject().put("first_name", "X").put("image_data", "not base64!")));
        // The store still has the name from the first update, so the refused one sent nothing.
        assertEquals("Reema", store().user(user.getString("email")).getString("first_name"));
    }

    @Test
    public void supportTicketsAreCreatedListedReadAndDeleted() throws Exception {
        PageHarness page = new PageHarness();
        page.call("signUp", "Hala", "Omar", email(), "secret-1");

        JSONObject created = ok(page.call("createSupportTicket", new JSONObject().put("subject", "Printer").put("message", "It jams.")));
        String id = created.getJSONObject("data").getJSONObject("ticket").getString("id");
        // Lists page 1, which here holds exactly the one ticket created.
        JSONArray listed = ok(page.call("listSupportTickets", 1)).getJSONObject("data").getJSONArray("tickets");
        assertEquals(1, listed.length());
        assertEquals(id, listed.getJSONObject(0).getString("id"));
        assertEquals("It jams.", ok(page.call("readSupportTicket", id)).getJSONObject("data").getJSONObject("ticket").getString("message"));

        ok(page.call("deleteSupportTicket", id));
        assertEquals(0, ok(page.call("listSupportTickets", 1)).getJSONObject("data").getJSONArray("tickets").length());
        // A deleted ticket can no longer be read.
        refused(page.call("readSupportTicket", id));
    }

    @Test
    public void anUnverifiedUserIsAskedToVerifyAndRefused() throws Exception {
        PageHarness page = new PageHarness();
        String email = email();
        page.call("signUp", "Sami", "Nasser", email, "secret-1");
        // Verification is withdrawn on the server after sign-up, so the next server call finds the
        // user unverified.
        PageHarness.server().setVerified(email, false);

        JSONObject answer = refused(page.call("createCompany", new JSONObject().put("name", "Shop")));
        // The refusal says why in its data, emits session-verification-required, marks the local
        // user unverified and also refuses syncAll.
        assertTrue(answer.getJSONObject("data").getBoolean("email_verification_required"));
        page.await("event", "session-verification-required");
        assertFalse(((JSONObject) page.call("user")).getBoolean("email_verified"));
        assertTrue(refused(page.call("syncAll")).getJSONObject("data").getBoolean("email_verification_required"));

        // Once verified on the website, the next sync reads the user again and goes ahead.
        PageHarness.server().setVerified(email, true);
        // Nothing is called between these lines, so this succeeds only because syncAll reads the
        // user again.
        ok(page.call("syncAll"));
    }

    @Test
    public void aCompanyIsUpdatedWithALogoSyncedAndItsLogoServedToThePage() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.signedInCompany();

        JSONObject company = new JSONObject().put("name", "Corner Shop").put("time_zone", "Asia/Riyadh")
                .put("image_data", Base64.encodeToString(PNG, Base64.NO_WRAP)).put("image_name", "logo.png");
        String image = ok(page.call("updateCompany", c, company)).getJSONObject("data").getJSONObject("company").getString("image");
        String file = image.substring("/media/".length());
        assertEquals("Corner Shop", store().company(c).getString("name"));

        ok(page.call("syncCompany", c));
        assertTrue(page.app.getDatabase().queryString("SELECT data FROM companies WHERE uuid = ?", c).contains("Corner Shop"));
        // await returns the whole message, here a sync-progress event that carries a payload.
        assertTrue(page.await("event", "sync-progress").has("payload"));
        // Without a subscription the sync brings no terminal, nor the terminal data and its media.
        File cached = new File(page.app.getFilesDir(), "media/" + file);
        assertNull(page.app.getDatabase().queryString("SELECT data FROM terminals WHERE company_uuid = ?", c));
        assertFalse(cached.exists());
        // Once the company is subscribed, the same sync brings the terminal and caches the logo.
        PageHarness.subscribe(c);
        ok(page.call("syncCompany", c));
        assertNotNull(page.app.getDatabase().queryString("SELECT data FROM terminals WHERE company_uuid = ?", c));
        assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));

        // A cached file is served from the device with a MIME type matching its extension.
        WebResourceResponse served = load(page, "/media/" + file);
        assertEquals("image/png", served.getMimeType());
        assertArrayEquals(PNG, served.getData().readAllBytes());
        // A file on neither the device nor the server gives 404.
        assertEquals(404, load(page, "/media/" + UUID.randomUUID() + ".png").getStatusCode());

        // A file the sync has not fetched is fetched from the media host when the page first asks for it.
        String photo = UUID.randomUUID() + ".jpg";
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3};
        PageHarness.server().putMedia(photo, jpeg);
        // The first request fetches the file from the server, serves it as image/jpeg and caches
        // it on the device.
        WebResourceResponse fetched = load(page, "/media/" + photo);
        assertEquals("image/jpeg", fetched.getMimeType());
        assertArrayEquals(jpeg, fetched.getData().readAllBytes());
        assertTrue(new File(page.app.getFilesDir(), "media/" + photo).exists());
    }

    @Test
    public void eInvoicingSettingsTheExchangeRateAndTheReferenceLists() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.signedInCompany();

        JSONObject lists = ok(page.call("readCurrenciesAndTimeZones")).getJSONObject("data");
        assertTrue(lists.getJSONArray("currencies").toString().contains("\"code\":\"SAR\""));
        JSONArray zones = lists.getJSONArray("time_zones");
        boolean riyadh = false;
        // The zone list is scanned for one known entry, since its full contents are not fixed
        // here.
        for (int i = 0; i < zones.length(); i++) riyadh |= zones.getString(i).equals("Asia/Riyadh");
        assertTrue(riyadh);

        // The phase is sent as "2", and the exchange rate below as text.
        ok(page.call("updateZatcaSettings", c, new JSONObject().put("active", true).put("phase", "2").put("environment", "simulation")));
        ok(page.call("updateExchangeRate", c, "3.75"));
        JSONObject zatca = ok(page.call("readCompanyZatca", c)).getJSONObject("data");
        assertTrue(zatca.getJSONObject("e_invoicing").getBoolean("active"));
        assertEquals("simulation", zatca.getJSONObject("e_invoicing").getString("environment"));
        // The rate reads back as the same text under e_invoicing_currency, apart from the
        // settings.
        assertEquals("3.75", zatca.getJSONObject("e_invoicing_currency").getString("exchange_rate"));
    }

    @Test
    public void aCompanyAndTheAccountAreDeletedOnlyOnceNothingWaitsToBeSent() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        String email = ((JSONObject) page.call("user")).getString("email");
        page.call("setConnectionMode", "offline");
        // In offline mode the change stays queued on the device, and while it waits both deletes
        // below are refused and the server keeps the company and the user.
        page.call("saveCategory", c, "create", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "Drinks"));

        refused(page.call("deleteCompany", c));
        refused(page.call("deleteAccount"));
        assertNotNull(store().company(c));
        assertNotNull(store().user(email));

        // The first pending change of the company, which is the category just queued.
        String change = ((JSONArray) page.call("pendingChanges", c)).getJSONObject(0).getString("uuid");
        ok(page.call("discardChange", change));
        // Going online uploads what waits, so the change is discarded while offline.
        page.call("setConnectionMode", "online");
        ok(page.call("deleteCompany", c));
        assertNull(store().company(c));
        ok(page.call("deleteAccount"));
        assertNull(store().user(email));
    }

    @Test
    public void offlineModeKeepsAccountCompanyAndTicketCallsOnTheDevice() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.signedInCompany();
        String email = ((JSONObject) page.call("user")).getString("email");

        // An unknown mode is refused and leaves the mode at hybrid, the mode in force before any
        // change here.
        assertFalse((Boolean) page.call("setConnectionMode", "airplane"));
        assertEquals("hybrid", page.call("connectionMode"));
        assertTrue((Boolean) page.call("setConnectionMode", "offline"));
        assertEquals("offline", page.call("connectionMode"));

        // Each of these needs the server, so offline mode refuses them.
        refused(page.call("changePassword", "secret-pass", "other-pass"));
        refused(page.call("updateCompany", c, new JSONObject().put("name", "Renamed")));
        refused(page.call("createSupportTicket", new JSONObject().put("subject", "Hi").put("message", "There")));
        refused(page.call("deleteAccount"));

        page.call("setConnectionMode", "online");
        // Switching modes emits a connection-state event whose payload is the new mode.
        assertEquals("online", page.await("event", "connection-state").getString("payload"));
        // The server still has the company's name from before, so the refused rename never reached
        // it.
        assertEquals("Shop", store().company(c).getString("name"));
        assertEquals(0, ok(page.call("listSupportTickets", 1)).getJSONObject("data").getJSONArray("tickets").length());
        page.call("signOut");
        // The old password still works, so the refused password change had no effect.
        ok(page.call("signIn", email, "secret-pass"));
    }

    @Test
    public void aDamagedDatabaseIsSetAsideAndStartingFreshNeedsTheConfirmationWord() throws Exception {
        PageHarness page = new PageHarness();
        // request returns the whole answer message; a null result means no damage is known.
        assertEquals(JSONObject.NULL, page.request("damagedDatabaseError").get("result"));

        // The database file is damaged while the app is closed to it; the next use reopens it.
        File file = page.app.getDatabasePath("vallador.sqlite");
        // The database is closed and its -wal and -shm files deleted, so the next open reads only
        // the overwritten file.
        page.app.getDatabase().close();
        new File(file.getPath() + "-wal").delete();
        new File(file.getPath() + "-shm").delete();
        byte[] junk = new byte[8192];
        java.util.Arrays.fill(junk, (byte) 0x5a);
        // The file becomes 8192 copies of one filler byte, which the next open cannot read as a
        // database.
        Files.write(file.toPath(), junk);

        JSONObject damaged = (JSONObject) page.call("damagedDatabaseError");
        // The English text names where the damaged file was set aside, its path plus .broken- and
        // a suffix.
        assertTrue(damaged.toString(), damaged.getString("en").contains(file.getPath() + ".broken-"));
        // Other calls answer with exactly this error while the database stays damaged.
        assertEquals(damaged.toString(), refused(page.call("signIn", "nobody@example.com", "x")).getJSONArray("errors").getJSONObject(0).toString());

        // Only the confirmation word is accepted, in any case and with surrounding spaces trimmed.
        refused(page.call("startFresh", "yes"));
        JSONObject fresh = ok(page.call("startFresh", "  Start Fresh "));
        String kept = fresh.getJSONObject("data").getString("file");
        // The answer's file is the set-aside copy, which still exists after starting fresh.
        assertTrue(kept, kept.startsWith(file.getPath() + ".broken-") && new File(kept).exists());
        assertEquals(JSONObject.NULL, page.request("damagedDatabaseError").get("result"));
        // With no damage left, starting fresh is refused even with the right word.
        refused(page.call("startFresh", "start fresh"));
    }

    /**
     * Builds a bare GET request for a page path and hands it to the screen's WebViewClient, the
     * route the page's own media requests take.
     */
    private static WebResourceResponse load(PageHarness page, String path) {
        Uri url = Uri.parse(MainActivity.PAGE_ORIGIN + path);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // shadowOf gives Robolectric's view of the WebView, which exposes the client the activity
        // installed.
        return shadowOf(page.activity.webView).getWebViewClient().shouldInterceptRequest(page.activity.webView, request);
    }
}
