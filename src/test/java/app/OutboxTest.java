/*
 * Tests the offline outbox through PageHarness. Changes saved offline become queued rows that
 * merge or disappear before upload, go up after a switch to hybrid mode, are checked against save
 * rules, and are kept with upload_errors when the server refuses them. Each test builds a fresh
 * page and a subscribed company, then compares pendingChanges and the local outbox table with the
 * records the shared server stores. The settled helper polls until every remaining row carries
 * errors. Two tests hold a server request or start the upload job directly, to check the lock
 * between download and upload and the retry job's scheduling.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.vallador.android.UploadJob;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The outbox: changes queued on this device, their rules, and their upload to the server. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    /**
     * Runs once per class, so the server exists and the host properties point at it before the
     * first MainActivity starts.
     */
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    /**
     * With a null name the key is left out, so an update carries only the uuid and the changed
     * price.
     */
    private static JSONObject item(String uuid, String name, String price) throws Exception {
        JSONObject item = new JSONObject().put("uuid", uuid).put("price", price);
        return name == null ? item : item.put("name", name);
    }

    /**
     * The pending changes once the upload has settled: no row left unsent without errors. When a
     * row still waits after two seconds, the upload job's body runs here, as the scheduler would
     * run it.
     */
    private static JSONArray settled(PageHarness page, String company) throws Exception {
        long start = System.currentTimeMillis();
        while (true) {
            JSONArray pending = (JSONArray) page.call("pendingChanges", company);
            boolean waiting = false;
            for (int i = 0; i < pending.length(); i++) {
                // A row still waits while its upload_errors array is empty; a refused row that
                // holds errors does not keep the loop going.
                waiting |= pending.getJSONObject(i).getJSONArray("upload_errors").length() == 0;
            }
            long waited = System.currentTimeMillis() - start;
            // After 20 seconds the rows are returned as they stand, so the caller's length
            // assertion reports what is stuck instead of hanging.
            if (!waiting || waited > 20_000) return pending;
            // From two seconds on, each 50 ms pass calls uploadPending directly, doing what the
            // scheduled upload job would do.
            if (waited > 2_000) page.app.getInvoices().uploadPending();
            Thread.sleep(50);
        }
    }

    /** Back online: a change saved in hybrid mode starts the upload of everything queued. */
    private static void backOnline(PageHarness page, String company) throws Exception {
        // The saved category is one more queued row that also goes up, which is why callers count
        // only items on the server.
        page.call("setConnectionMode", "hybrid");
        page.call("saveCategory", company, "create", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "Drinks"));
    }

    /**
     * Read from the server's own store, not through the app, so it shows what the upload actually
     * sent.
     */
    private static JSONArray serverItems(String company) throws Exception {
        return new JSONArray(PageHarness.server().store().records(company, "items"));
    }

    @Test
    public void anUpdateMergesIntoTheUnsentCreate() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        page.call("setConnectionMode", "offline");
        String tea = UUID.randomUUID().toString();
        assertTrue(((JSONObject) page.call("saveItem", c, "create", item(tea, "Tea", "5"))).getBoolean("success"));
        // Offline, this price-only update is folded into the still-unsent create rather than
        // queued as a row of its own.
        assertTrue(((JSONObject) page.call("saveItem", c, "update", item(tea, null, "6"))).getBoolean("success"));

        JSONArray pending = (JSONArray) page.call("pendingChanges", c);
        assertEquals(1, pending.length());
        assertEquals("create", pending.getJSONObject(0).getString("action"));
        // Nothing reaches the server while offline.
        assertEquals(0, serverItems(c).length());

        backOnline(page, c);
        assertEquals(0, settled(page, c).length());
        JSONArray uploaded = serverItems(c);
        assertEquals(1, uploaded.length());
        // The merged create uploads the updated price, and the server stores it with two decimals.
        assertEquals("6.00", uploaded.getJSONObject(0).getString("price"));
    }

    @Test
    public void aDeleteDropsTheQueuedRowsOfAnUnsentRecord() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        page.call("setConnectionMode", "offline");
        String tea = UUID.randomUUID().toString();
        page.call("saveItem", c, "create", item(tea, "Tea", "5"));
        page.call("saveItem", c, "update", item(tea, null, "7"));
        // Deleting a record that was never uploaded drops its create and update rows instead of
        // queueing a delete, so nothing remains pending.
        assertTrue(((JSONObject) page.call("deleteItem", c, tea)).getBoolean("success"));
        assertEquals(0, ((JSONArray) page.call("pendingChanges", c)).length());

        backOnline(page, c);
        settled(page, c);
        assertEquals(0, serverItems(c).length());
    }

    @Test
    public void theUploadSendsWhatOthersNeedFirstAndKeepsARefusedChange() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        String gone = UUID.randomUUID().toString();
        // Coffee is created online and settled, so it exists on the server before this device goes
        // offline.
        page.call("saveItem", c, "create", item(gone, "Coffee", "9"));
        settled(page, c);
        assertEquals(1, serverItems(c).length());
        // Another device deletes the item on the server while this one is offline.
        String terminal = page.app.getDatabase().queryString("SELECT uuid FROM terminals WHERE company_uuid = ?", c);
        // The delete goes straight to the server through the API client, not the outbox, so
        // nothing local records it.
        page.app.getApi().request("POST", "/api/terminals/" + terminal + "/items/" + gone + "/delete/", new JSONObject(), 30000, null);

        page.call("setConnectionMode", "offline");
        String tea = UUID.randomUUID().toString();
        page.call("saveItem", c, "create", item(tea, "Tea", "5"));
        // This update targets the item now gone on the server, the change the server is expected
        // to refuse.
        page.call("saveItem", c, "update", item(gone, null, "10"));
        page.call("saveCategory", c, "create", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "Drinks"));
        page.call("setConnectionMode", "hybrid");

        JSONArray left = settled(page, c);
        // Only the refused update is left, holding its errors; the tea create and the category
        // went through.
        assertEquals(1, left.length());
        JSONObject refused = left.getJSONObject(0);
        assertEquals(gone, refused.getString("entity_uuid"));
        assertTrue(refused.getJSONArray("upload_errors").length() > 0);
        // The category, queued last, went up before the items that may use it.
        JSONObject drinks = PageHarness.server().store().records(c, "categories").get(0);
        // Coffee is gone on the server, so the one stored item must be tea.
        JSONObject teaOnServer = serverItems(c).getJSONObject(0);
        assertEquals(tea, teaOnServer.getString("uuid"));
        // The created_at values are compared as text: the category's must not sort after the
        // tea's.
        assertTrue(drinks.getString("created_at").compareTo(teaOnServer.getString("created_at")) <= 0);
    }

    @Test
    public void saveRulesRefuseBadValuesWithTheirOwnMessage() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        page.call("setConnectionMode", "offline");

        // A name of only a space counts as missing.
        assertError("Item name is required.", page.call("saveItem", c, "create", item(UUID.randomUUID().toString(), " ", "5")));
        assertFalse(((JSONObject) page.call("saveItem", c, "create", item(UUID.randomUUID().toString(), "Tea", "five"))).getBoolean("success"));
        // The uuid must have UUID form.
        assertFalse(((JSONObject) page.call("saveItem", c, "create", item("not-a-uuid", "Tea", "5"))).getBoolean("success"));
        // An update needs a record that already exists.
        assertError("Item not found.", page.call("saveItem", c, "update", item(UUID.randomUUID().toString(), "Tea", "5")));
        String tea = UUID.randomUUID().toString();
        page.call("saveItem", c, "create", item(tea, "Tea", "5"));
        assertFalse("a uuid is used once", ((JSONObject) page.call("saveItem", c, "create", item(tea, "Tea", "5"))).getBoolean("success"));
        // A company uuid unknown on this device is refused.
        assertFalse(((JSONObject) page.call("saveItem", UUID.randomUUID().toString(), "create", item(UUID.randomUUID().toString(), "Tea", "5"))).getBoolean("success"));
        // Only the valid Tea create was queued; each refused save left no row.
        assertEquals(1, ((JSONArray) page.call("pendingChanges", c)).length());
    }

    @Test
    public void goingBackOnlineUploadsWhatWasQueuedOffline() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        page.call("setConnectionMode", "offline");
        page.call("saveItem", c, "create", item(UUID.randomUUID().toString(), "Tea", "5"));

        page.call("setConnectionMode", "hybrid");
        long deadline = System.currentTimeMillis() + 20_000;
        while (serverItems(c).length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertEquals(1, serverItems(c).length());
    }

    @Test
    public void theUploadWaitsWhileADownloadStoresWhatItFetched() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        String tea = UUID.randomUUID().toString();
        page.call("saveItem", c, "create", item(tea, "Tea", "10"));
        settled(page, c);
        page.call("setConnectionMode", "offline");
        // This update stays queued in the outbox, the one row the test watches.
        page.call("saveItem", c, "update", item(tea, null, "11.50"));

        // The download is held after it fetched the items (10.00), before it stores them.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        PageHarness.server().onRequest(request -> {
            // The held count limits the hold to the first categories request; later requests pass
            // through.
            if (request.endsWith("/categories/get-all/") && held.getCount() > 0) {
                held.countDown();
                await(release);
            }
        });
        try {
            // post returns the request id at once, so the test can act while the sync is held.
            String download = page.post("syncCompany", c);
            assertTrue(held.await(20, TimeUnit.SECONDS));
            page.call("setConnectionMode", "hybrid");
            // The upload that going online starts has either run or waits for the download.
            Semaphore loads = page.app.getSync().loadLock;
            long deadline = System.currentTimeMillis() + 20_000;
            while (!loads.hasQueuedThreads() && outboxRows(page) > 0 && System.currentTimeMillis() < deadline) Thread.sleep(5);
            // The queued update is still there, so no upload was sent while the download was held.
            assertEquals(1, outboxRows(page));
            // The sync loop's setBusy(false) after its download leaves that run's guard, so
            // another run returns at once instead of waiting too.
            page.app.getInvoices().setBusy(false);
            FutureTask<Boolean> another = new FutureTask<>(() -> page.app.getInvoices().sync(false));
            new Thread(another).start();
            while (!another.isDone() && loads.getQueueLength() < 2) Thread.sleep(5);
            assertTrue(another.isDone());
            assertFalse(another.get());
            // Releasing lets the held download store what it fetched and answer with success.
            release.countDown();
            assertTrue(page.await("id", download).getJSONObject("result").getBoolean("success"));
        } finally {
            // Counting down an already-open latch does nothing, so this only matters when an
            // assertion failed first; clearing the hook keeps it out of later tests.
            release.countDown();
            PageHarness.server().onRequest(null);
        }
        assertEquals(0, settled(page, c).length());
        assertEquals("11.50", serverItems(c).getJSONObject(0).getString("price"));
        // The local row also reads 11.50, so the fetched older price did not overwrite the queued
        // change.
        assertEquals("11.50", new JSONObject(page.app.getDatabase().queryString("SELECT data FROM items WHERE uuid = ?", tea)).getString("price"));
    }

    @Test
    public void aRefusedChangeAloneKeepsTheRetryJobScheduled() throws Exception {
        PageHarness page = new PageHarness();
        String c = page.subscribedCompany();
        // The owner loses the company on the server, which then refuses the change (403).
        JSONObject owner = PageHarness.server().store().company(c).getJSONObject("owner");
        PageHarness.server().patchCompany(c, new JSONObject().put("owner", new JSONObject().put("uuid", UUID.randomUUID().toString())));
        page.call("saveCategory", c, "create", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "Drinks"));
        // settled returns the one row because the refusal gave it upload_errors.
        assertEquals(1, settled(page, c).length());
        // A run of its own ends with the job arranged for what is left.
        while (!page.app.getInvoices().sync(false)) Thread.sleep(10);
        JobScheduler scheduler = page.app.getSystemService(JobScheduler.class);
        // Job id 1 is the upload retry job the test checks before and after.
        assertNotNull("A refused change must keep the retry job scheduled", scheduler.getPendingJob(1));

        PageHarness.server().patchCompany(c, new JSONObject().put("owner", owner));
        UploadJob job = Robolectric.setupService(UploadJob.class);
        // After the owner is restored, onStartJob is called directly with JobParameters made
        // through a shadow, as the scheduler would start it.
        job.onStartJob(Shadow.newInstanceOf(JobParameters.class));
        long deadline = System.currentTimeMillis() + 20_000;
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The job finished without asking for a reschedule, the category reached the server, and
        // job 1 is no longer pending once nothing is left.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(0, ((JSONArray) page.call("pendingChanges", c)).length());
        assertEquals(1, PageHarness.server().store().records(c, "categories").size());
        assertNull(scheduler.getPendingJob(1));
    }

    private static long outboxRows(PageHarness page) {
        // Counts every outbox row across all companies, straight from the database rather than
        // through pendingChanges.
        return page.app.getDatabase().queryLong("SELECT COUNT(*) FROM outbox");
    }

    private static void await(CountDownLatch latch) {
        try {
            // An interrupt becomes an AssertionError, so the wait fails loudly instead of going on
            // as if released.
            latch.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertError(String english, Object answer) throws Exception {
        JSONObject result = (JSONObject) answer;
        assertFalse(result.getBoolean("success"));
        // Only the first error's English text is compared.
        assertEquals(english, result.getJSONArray("errors").getJSONObject(0).getString("en"));
    }
}
