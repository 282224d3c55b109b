/*
 * Robolectric tests drive the app through the page's calls to PageHarness (postInvoice,
 * uploadInvoice, setConnectionMode and others) and check the result in two places: the device's
 * invoices table and the records the harness's server keeps. Each test builds its own PageHarness
 * and subscribed company, while every test reaches the server through the static
 * PageHarness.server(). Tests that bend the server (outage, onRequest, patchCompany) put it back
 * afterwards, and those that use outage or onRequest do so in finally blocks. The helpers below
 * build sale and return bodies, read rows with raw SQL, poll with 20-second deadlines and run
 * UploadJob the way the scheduler would.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.provider.Settings;

import com.vallador.android.UploadJob;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The invoice rules, played as the page plays them: numbering offline, refused and kept uploads
 * and their retry, removing unsent invoices, and confirming a time taken before the server clock
 * was known.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
    @BeforeClass
    public static void server() {
        // Reaching the server once before any test lets every later PageHarness.server() call find
        // it.
        PageHarness.server();
    }

    @Test
    public void anInvoiceMadeOfflineTakesTheTerminalsNextSequenceAndStaysQueued() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        // The terminal's stored data gives its uuid for the server path and its number for invoice
        // numbers such as "<number>-41".
        JSONObject terminal = new JSONObject(page.app.getDatabase().queryString("SELECT data FROM terminals WHERE company_uuid = ?", company));
        // The server holds invoice 41 of this terminal, which this device does not have; the sync brings its last_sequence.
        serverPost(page, "/api/terminals/" + terminal.getString("uuid") + "/invoices/store/",
                sale(null, 1).put("uuid", UUID.randomUUID().toString()).put("sequence", 41).put("number", terminal.getInt("number") + "-41"));
        // The sync has to succeed before going offline, because offline numbering is expected to
        // continue from the synced last_sequence of 41.
        JSONObject synced = (JSONObject) page.call("syncCompany", company);
        assertTrue(synced.toString(), synced.optBoolean("success"));

        // setConnectionMode answers a Boolean, and true means the mode was taken.
        assertTrue((Boolean) page.call("setConnectionMode", "offline"));
        JSONObject first = post(page, company, sale(null, 1));
        JSONObject second = post(page, company, sale(null, 2));

        String prefix = terminal.getInt("number") + "-";
        // Worked: the server's 41 plus one gives 42 for the first offline sale and 43 for the
        // second; with terminal number 3 the numbers would be "3-42" and "3-43".
        assertEquals(42, first.getJSONObject("invoice").getLong("sequence"));
        assertEquals(prefix + "42", first.getJSONObject("invoice").getString("number"));
        assertEquals(43, second.getJSONObject("invoice").getLong("sequence"));
        assertEquals(prefix + "43", second.getJSONObject("invoice").getString("number"));
        // Each offline invoice must come back kept, stay at uploaded 0 in its row, and be absent
        // from the server.
        for (JSONObject queued : new JSONObject[]{first, second}) {
            String uuid = queued.getJSONObject("invoice").getString("uuid");
            assertTrue(queued.toString(), queued.optBoolean("kept"));
            assertEquals(0, row(page, uuid).getInt("uploaded"));
            assertNull(onServer(company, uuid));
        }
    }

    @Test
    public void aRefusedUploadKeepsItsErrorsAndTheRetryJobSendsIt() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        // Going offline first stores the sale locally, so it is not uploaded before the owner
        // changes.
        page.call("setConnectionMode", "offline");
        String uuid = post(page, company, sale(null, 1)).getJSONObject("invoice").getString("uuid");

        // The owner loses the company on the server, which then refuses the upload (403).
        JSONObject owner = PageHarness.server().store().company(company).getJSONObject("owner");
        // A random owner uuid is what makes the server refuse with 403; the saved owner object is
        // put back later to lift the refusal.
        PageHarness.server().patchCompany(company, new JSONObject().put("owner", new JSONObject().put("uuid", UUID.randomUUID().toString())));
        page.call("setConnectionMode", "hybrid");
        // The upload that going online starts has ended when a run of its own completes.
        while (!page.app.getInvoices().sync(false)) Thread.sleep(10);
        // The refusal shows in two places: data.refused, and the server's errors with an "en" text
        // for each.
        JSONObject refused = (JSONObject) page.call("uploadInvoice", company, uuid);
        assertTrue(refused.toString(), refused.getJSONObject("data").optBoolean("refused"));
        JSONArray errors = refused.getJSONArray("errors");
        assertEquals("You do not have permission to do this.", errors.getJSONObject(0).getString("en"));
        assertEquals(0, row(page, uuid).getInt("uploaded"));
        // Comparing the column with the array's JSON text checks that the errors were stored
        // exactly as the server sent them.
        assertEquals(errors.toString(), row(page, uuid).getString("upload_errors"));
        assertNull(onServer(company, uuid));

        // The server takes the owner back. A plain upload run leaves the refused invoice to the retry job.
        PageHarness.server().patchCompany(company, new JSONObject().put("owner", owner));
        // Even with the owner back, this plain run leaves the refused row alone: the errors stay,
        // and the retry job with id 1 stays pending.
        page.app.getInvoices().sync(false);
        JobScheduler scheduler = page.app.getSystemService(JobScheduler.class);
        assertNotNull("A refused invoice must keep the retry job scheduled", scheduler.getPendingJob(1));
        assertEquals(errors.toString(), row(page, uuid).getString("upload_errors"));

        // Only the job's run uploads the refused invoice, resets upload_errors to "[]", and leaves
        // no job pending.
        runUploadJob();
        assertEquals(1, row(page, uuid).getInt("uploaded"));
        assertEquals("[]", row(page, uuid).getString("upload_errors"));
        assertNotNull(onServer(company, uuid));
        assertNull(scheduler.getPendingJob(1));
    }

    @Test
    public void aSaleKeptWhileTheServerIsDownIsSentByTheRetryJob() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        String first, second;
        // While outage(503) holds, the server answers 503; the finally block sets it back to 0 so
        // that a failed assertion does not leave later tests facing a down server.
        PageHarness.server().outage(503);
        try {
            // No offline mode is set here: the post still succeeds, and the sale is kept locally
            // instead of being refused.
            JSONObject kept = post(page, company, sale(null, 1));
            assertTrue(kept.toString(), kept.getBoolean("kept"));
            first = kept.getJSONObject("invoice").getString("uuid");
            second = post(page, company, sale(null, 2)).getJSONObject("invoice").getString("uuid");
        } finally {
            PageHarness.server().outage(0);
        }
        JobScheduler scheduler = page.app.getSystemService(JobScheduler.class);
        assertNotNull("A kept sale must keep the retry job scheduled", scheduler.getPendingJob(1));

        // A single job run has to send both kept sales.
        runUploadJob();
        assertNotNull(onServer(company, first));
        assertNotNull(onServer(company, second));
        assertNull(scheduler.getPendingJob(1));
    }

    @Test
    public void onlyAnUnsentInvoiceCanBeRemovedAndItsStockComesBack() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        page.call("setConnectionMode", "offline");
        String item = UUID.randomUUID().toString();
        // The item starts with a stock of 10, so the stock left shows how much each sale took.
        JSONObject saved = (JSONObject) page.call("saveItem", company, "create", new JSONObject().put("uuid", item).put("name", "Tea")
                .put("price", "10.00").put("cost", "4.00").put("tax_percentage", "15").put("quantity", 10));
        assertTrue(saved.toString(), saved.getBoolean("success"));

        page.call("setConnectionMode", "hybrid");
        // The sale made online is expected to reach the server, while the one made after switching
        // back to offline stays unsent.
        JSONObject sent = post(page, company, sale(item, 2)).getJSONObject("invoice");
        page.call("setConnectionMode", "offline");
        JSONObject unsent = post(page, company, sale(item, 3)).getJSONObject("invoice");
        // The sale may be kept for the upload run that going online started; it is sent once that run marks it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (row(page, sent.getString("uuid")).getInt("uploaded") != 1 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertNotNull(onServer(company, sent.getString("uuid")));
        // Worked: 10 minus 2 sold online minus 3 sold offline leaves 5.
        assertEquals(5, stock(page, item));

        // A sent invoice answers removed false, and its row keeps uploaded 1.
        JSONObject kept = (JSONObject) page.call("removeUnsentInvoice", company, sent.getString("uuid"));
        assertFalse(kept.toString(), kept.getJSONObject("data").getBoolean("removed"));
        assertEquals(1, row(page, sent.getString("uuid")).getInt("uploaded"));
        JSONObject removed = (JSONObject) page.call("removeUnsentInvoice", company, unsent.getString("uuid"));
        assertTrue(removed.toString(), removed.getJSONObject("data").getBoolean("removed"));
        assertNull(row(page, unsent.getString("uuid")));
        // Worked: removing the unsent sale of 3 gives its stock back, 5 + 3 = 8, while the 2 from
        // the sent sale stay taken.
        assertEquals(8, stock(page, item));
    }

    @Test
    public void aTimeTakenBeforeTheServerClockIsKnownIsConfirmedFromIt() throws Exception {
        PageHarness page = new PageHarness();
        // Robolectric started the app before the test could give the device a boot count.
        restart(page, 1);
        String company = page.subscribedCompany();
        page.call("setConnectionMode", "offline");

        // The device reboots; the app starts offline, and the clock anchor of boot 1 no longer holds.
        restart(page, 2);
        // The sale made after the reboot has no anchor for boot 2, so it is stored unconfirmed and
        // tagged with boot 2.
        JSONObject pending = post(page, company, sale(null, 1)).getJSONObject("invoice");
        String uuid = pending.getString("uuid");
        JSONObject before = row(page, uuid);
        assertEquals(0, before.getInt("clock_confirmed"));
        assertEquals(2, before.getInt("clock_boot_id"));

        // Five minutes later the app's first answer teaches it the server clock, and the page goes online.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // readUser is used here only for its answer, which carries the server time.
        page.call("readUser");
        page.call("setConnectionMode", "hybrid");

        JSONObject anchor = new JSONObject(page.app.getDatabase().getSetting("clock_anchor", "{}"));
        // The sale's time is the anchor's server time minus the since-boot time that passed
        // between the sale and the anchor; e.g. server 1,000,000 ms at since-boot 400,000 ms, sale
        // at since-boot 100,000 ms gives 1,000,000 − 300,000 = 700,000 ms.
        Instant confirmed = Instant.ofEpochMilli(anchor.getLong("server_milliseconds")
                - (anchor.getLong("since_boot_milliseconds") - before.getLong("clock_since_boot_milliseconds")));
        JSONObject after = row(page, uuid);
        assertEquals(1, after.getInt("clock_confirmed"));
        // The confirmed time must be written both to the issued_at column and inside the row's
        // data JSON, and must differ from the time the sale was first given.
        assertEquals(confirmed, Instant.parse(after.getString("issued_at")));
        assertEquals(confirmed, Instant.parse(new JSONObject(after.getString("data")).getString("issued_at")));
        assertNotEquals(pending.getString("issued_at"), after.getString("issued_at"));
        // The upload run that follows sends the confirmed time.
        assertEquals(confirmed, Instant.parse(awaitOnServer(company, uuid).getString("issued_at")));
    }

    @Test
    public void anInvoiceTwoUploadsTakeUpIsSentOnce() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        page.call("setConnectionMode", "offline");
        String uuid = post(page, company, sale(null, 1)).getJSONObject("invoice").getString("uuid");
        // The category saved offline stays queued, so any upload that sends queued records first
        // has to post it.
        page.call("saveCategory", company, "create", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "Drinks"));

        // The first two posts of the queued category are held: the run that going online starts,
        // then the page's upload of the invoice, which sends what the invoice may need first.
        Semaphore held = new Semaphore(0);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger categoryPosts = new AtomicInteger(), invoicePosts = new AtomicInteger();
        // The hook runs on the server side of each request: it counts invoice POSTs and blocks the
        // first two category POSTs until release opens, while any later category POSTs pass
        // straight through.
        PageHarness.server().onRequest(request -> {
            if (request.startsWith("POST") && request.endsWith("/invoices/store/")) invoicePosts.incrementAndGet();
            if (request.startsWith("POST") && request.contains("/categories/") && categoryPosts.incrementAndGet() <= 2) {
                held.release();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        JSONObject first;
        try {
            page.call("setConnectionMode", "hybrid");
            // The first permit shows that the run started by going online is now held inside its
            // category post.
            assertTrue(held.tryAcquire(20, TimeUnit.SECONDS));
            // page.post starts the call without waiting and returns an id whose result is
            // collected later with page.await.
            String firstId = page.post("uploadInvoice", company, uuid);
            // The second permit shows that the page's upload is held too, before it could post the
            // invoice.
            assertTrue(held.tryAcquire(20, TimeUnit.SECONDS));
            // A third upload made while both others are held answers kept instead of sending the
            // invoice a second time.
            JSONObject second = (JSONObject) page.call("uploadInvoice", company, uuid);
            assertTrue(second.toString(), second.getJSONObject("data").getBoolean("kept"));
            release.countDown();
            first = page.await("id", firstId).getJSONObject("result");
        } finally {
            // Counting down again is harmless once the latch is open, and it frees held server
            // threads if an assertion failed earlier; onRequest(null) removes the hook.
            release.countDown();
            PageHarness.server().onRequest(null);
        }
        assertFalse(first.toString(), first.getJSONObject("data").getBoolean("kept"));
        // Across all three uploads, exactly one invoice POST may reach the server.
        assertEquals(1, invoicePosts.get());
        assertEquals(1, row(page, uuid).getInt("uploaded"));
        assertEquals("[]", row(page, uuid).getString("upload_errors"));
    }

    @Test
    public void aReturnTakesBackNoMoreThanTheSaleLineHoldsOverAllItsLines() throws Exception {
        PageHarness page = new PageHarness();
        String company = page.subscribedCompany();
        // This sale of 3 is posted without setting a mode, and the test waits for its row to be
        // marked uploaded before making any return.
        JSONObject sold = post(page, company, sale(null, 3)).getJSONObject("invoice");
        long deadline = System.currentTimeMillis() + 20_000;
        while (row(page, sold.getString("uuid")).getInt("uploaded") != 1 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The sold line's uuid is what the return lines point at through source_uuid.
        String line = sold.getJSONArray("items").getJSONObject(0).getString("uuid");

        // Return lines of 2 and 2 add up to 4 against a line that sold 3, so the return is refused
        // even though each line alone would fit.
        JSONObject refused = (JSONObject) page.call("postInvoice", company, returnOf(sold.getString("uuid"), line, 2, 2), "");
        assertFalse(refused.toString(), refused.getBoolean("success"));
        assertEquals("You cannot return more than the remaining quantity.", refused.getJSONArray("errors").getJSONObject(0).getString("en"));
        // Lines of 2 and 1 add up to exactly 3, and post() asserts that this return succeeds.
        post(page, company, returnOf(sold.getString("uuid"), line, 2, 1));
    }

    // ---- Helpers ----

    /** A cash sale of one line: the invoice the page sends. A null item is a line without a stock item. */
    private static JSONObject sale(String itemUuid, int quantity) throws Exception {
        // Worked, at 10.00 with 15% tax: a quantity of 3 gives a subtotal of 30.00, tax of 4.50
        // and a total of 34.50.
        String subtotal = String.format("%.2f", 10.0 * quantity), tax = String.format("%.2f", 1.5 * quantity), total = String.format("%.2f", 11.5 * quantity);
        // JSONObject.NULL keeps item_uuid in the body as a JSON null, because org.json drops a key
        // that is put with a plain null.
        JSONObject line = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("item_uuid", itemUuid == null ? JSONObject.NULL : itemUuid)
                .put("name", "Tea").put("quantity", quantity).put("price", "10.00").put("tax_percentage", "15")
                .put("subtotal", subtotal).put("tax", tax).put("total", total).put("returned_quantity", 0);
        // The invoice's totals equal those of its one line, with no discount and one cash payment
        // of the whole total.
        return new JSONObject().put("type", "sale").put("items", new JSONArray().put(line))
                .put("subtotal", subtotal).put("discount", "0.00").put("tax", tax).put("total", total)
                .put("payment_method", "cash").put("payments", new JSONArray().put(new JSONObject().put("method", "cash").put("amount", total)))
                .put("company", new JSONObject().put("time_zone", "Asia/Riyadh"));
    }

    /** A cash return of a sale's line, in lines of these quantities. */
    private static JSONObject returnOf(String saleUuid, String lineUuid, int... quantities) throws Exception {
        JSONArray lines = new JSONArray();
        // Each return line comes from a fresh one-line sale, so it gets its own uuid and amounts,
        // and source_uuid ties it to the sold line.
        for (int quantity : quantities) lines.put(sale(null, quantity).getJSONArray("items").getJSONObject(0).put("source_uuid", lineUuid));
        // The totals are those of a sale of the summed quantity: lines of 2 and 1 give the totals
        // for 3, 34.50, before items is replaced with the separate lines.
        return sale(null, IntStream.of(quantities).sum()).put("type", "return")
                .put("source", new JSONObject().put("uuid", saleUuid)).put("items", lines);
    }

    /** Posts the invoice as the page does and returns the answer's data. */
    private static JSONObject post(PageHarness page, String company, JSONObject invoice) throws Exception {
        JSONObject answer = (JSONObject) page.call("postInvoice", company, invoice, "");
        // A failed post stops the test, and the whole answer becomes the failure message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** Runs the background upload job as the scheduler would, and waits for it to end with nothing left to retry. */
    private static void runUploadJob() throws InterruptedException {
        // The service is created through Robolectric, and its JobParameters come from
        // Shadow.newInstanceOf rather than a constructor.
        UploadJob job = Robolectric.setupService(UploadJob.class);
        job.onStartJob(Shadow.newInstanceOf(JobParameters.class));
        long deadline = System.currentTimeMillis() + 20_000;
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
        // A finished job that asks for no reschedule is what shows that nothing was left to retry.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    /** The invoice's row on this device, its columns as keys, or null. */
    private static JSONObject row(PageHarness page, String uuid) throws Exception {
        // Every column is read as text or JSONObject.NULL, so callers' getInt on columns such as
        // uploaded parses the string, and a missing uuid gives null.
        try (Cursor cursor = page.app.getDatabase().getReadableDatabase().rawQuery("SELECT * FROM invoices WHERE uuid = ?", new String[]{uuid})) {
            if (!cursor.moveToFirst()) return null;
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
            }
            return row;
        }
    }

    private static int stock(PageHarness page, String item) throws Exception {
        // Stock is the quantity field inside the item's stored data JSON, not a column of its own.
        return new JSONObject(page.app.getDatabase().queryString("SELECT data FROM items WHERE uuid = ?", item)).getInt("quantity");
    }

    private static JSONObject onServer(String company, String uuid) {
        // The server's records for the company are searched one by one, and null means the invoice
        // never arrived.
        for (JSONObject invoice : PageHarness.server().store().records(company, "invoices")) {
            if (uuid.equals(invoice.optString("uuid"))) return invoice;
        }
        return null;
    }

    private static JSONObject awaitOnServer(String company, String uuid) throws InterruptedException {
        // The server is polled every 10 ms until the invoice appears; after 20 seconds the test
        // fails with the uuid in its message.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject invoice = onServer(company, uuid);
            if (invoice != null) return invoice;
            Thread.sleep(10);
        }
        throw new AssertionError("The invoice " + uuid + " never reached the server");
    }

    /** The process ends and the app starts again, in the device's boot number boot. */
    private static void restart(PageHarness page, int boot) {
        // The database is closed before onCreate runs again, and the boot_count written here is
        // the number the app later stores as clock_boot_id.
        page.app.getDatabase().close();
        Settings.Global.putInt(page.app.getContentResolver(), "boot_count", boot);
        page.app.onCreate();
    }

    /** Sends a request to the stand-in server as another install of the signed-in user would. */
    private static void serverPost(PageHarness page, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PageHarness.server().baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        // The request carries the signed-in app's own token, so the server treats it as coming
        // from the same user; any answer other than 200 fails the test.
        connection.setRequestProperty("Authorization", "Bearer " + page.app.getApi().token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
