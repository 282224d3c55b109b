/*
 * Checks the app update flow against the shared harness server. A test publishes a build, and the
 * page's downloadUpdate fetches it into the cache's updates folder, posting update-progress and
 * then update-available events. pendingUpdate reports the version, and installUpdate opens either
 * the unknown-sources setting or an install intent for the package. Events are read from
 * page.posted. A published build stays on the shared server until the After method withdraws it,
 * so each test starts with none.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app update: a build published on the update server is downloaded, offered to the page and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Starts the shared server once before the class's tests, so putLatestBuild has a server to
     * publish to.
     */
    @BeforeClass
    public static void server() {
        PageHarness.server();
    }

    /**
     * A null version with no bytes withdraws the published build, so a build from one test is not
     * offered in the next.
     */
    @After
    public void withdraw() {
        PageHarness.server().putLatestBuild(null, new byte[0]);
    }

    /**
     * The same seed always gives the same bytes, so seeds 2 and 3 give two different packages of
     * the same size.
     */
    private static byte[] build(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * The test expects the downloaded package at updates/App-Android-<version>.apk in the cache
     * directory.
     */
    private static File apk(PageHarness page, String version) {
        return new File(page.app.getCacheDir(), "updates/App-Android-" + version + ".apk");
    }

    /** Waits for an event posted after the first {@code from} messages. */
    private static JSONObject awaitAfter(PageHarness page, int from, String event) throws Exception {
        // For up to 30 seconds, the loop idles the main looper so main-thread posts reach
        // page.posted. It then scans only from index from onward, so an older event with the same
        // name cannot match.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = from; i < page.posted.size(); i++) {
                if (event.equals(page.posted.get(i).optString("event", null))) return page.posted.get(i);
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No " + event + " after message " + from + ": " + page.posted);
    }

    @Test
    public void aPublishedBuildIsDownloadedOfferedAndInstalled() throws Exception {
        PageHarness page = new PageHarness();
        byte[] bytes = build(300_000, 1);
        PageHarness.server().putLatestBuild("2.16.0", bytes);

        page.call("downloadUpdate");
        // The event's payload and pendingUpdate both give the version, and the cached file must
        // match the published bytes exactly.
        assertEquals("2.16.0", page.await("event", "update-available").getString("payload"));
        assertEquals("2.16.0", page.call("pendingUpdate"));
        assertArrayEquals(bytes, Files.readAllBytes(apk(page, "2.16.0").toPath()));

        // The progress payloads are collected in posting order. The last must be 100, and each
        // must be strictly higher than the one before, so no percentage is repeated.
        List<Integer> progress = new ArrayList<>();
        for (JSONObject message : page.posted) {
            if ("update-progress".equals(message.optString("event"))) progress.add(message.getInt("payload"));
        }
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));

        // Without leave to install packages the page's install request opens that setting first.
        page.call("installUpdate");
        // The started activity is the system setting for leave to install unknown apps, not an
        // installer.
        Intent settings = shadowOf(page.app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());

        // Once leave is granted, installUpdate must start ACTION_VIEW on a content URI with the
        // package MIME type. It must also grant read permission on that URI so the installer can
        // open the cached file.
        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        page.call("installUpdate");
        Intent install = shadowOf(page.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/App-Android-2.16.0.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aTamperedPackageIsFetchedAgainAndAWithdrawnBuildIsNoLongerOffered() throws Exception {
        PageHarness page = new PageHarness();
        byte[] bytes = build(70_000, 2);
        PageHarness.server().putLatestBuild("3.0", bytes);
        // A package of the right size left from an earlier run, but not the published one.
        File stale = apk(page, "3.0");
        stale.getParentFile().mkdirs();
        // A leftover file at the same path has the right size of 70,000 bytes but different
        // content. After downloading, the file holds the published bytes, so size alone does not
        // count as already downloaded.
        Files.write(stale.toPath(), build(70_000, 3));

        page.call("downloadUpdate");
        assertEquals("3.0", page.await("event", "update-available").getString("payload"));
        assertArrayEquals(bytes, Files.readAllBytes(stale.toPath()));

        // After the build is withdrawn, the test records how many messages were posted. This makes
        // awaitAfter match only the new update-available, whose payload is empty, and
        // pendingUpdate then returns empty too.
        PageHarness.server().putLatestBuild(null, new byte[0]);
        int seen = page.posted.size();
        page.call("downloadUpdate");
        assertEquals("", awaitAfter(page, seen, "update-available").getString("payload"));
        assertEquals("", page.call("pendingUpdate"));
    }

    @Test
    public void theBackgroundCheckStaysQuietOfflineAndRunsOnReturningToHybrid() throws Exception {
        PageHarness page = new PageHarness();
        // In offline mode, publishing a build and waiting 500 ms must neither mark an update
        // pending nor write the file.
        page.call("setConnectionMode", "offline");
        byte[] bytes = build(20_000, 5);
        PageHarness.server().putLatestBuild("2.15.1", bytes);
        Thread.sleep(500);
        assertEquals("", page.call("pendingUpdate"));
        assertFalse(apk(page, "2.15.1").exists());

        // downloadUpdate is never called here, so switching back to hybrid alone must start the
        // check that downloads and offers 2.15.1.
        page.call("setConnectionMode", "hybrid");
        assertEquals("2.15.1", page.await("event", "update-available").getString("payload"));
        assertArrayEquals(bytes, Files.readAllBytes(apk(page, "2.15.1").toPath()));
    }
}
