/*
 * Exercises the web cache, folder cleanup, chapter sorting and page-fetch helpers under
 * Robolectric, checking what they leave on disk and what they return. The cache test runs one
 * sequence on a single cache instance: it saves, waits for the entries to load, ages the files by
 * moving their modification times back, and then removes, clears and sanitizes, so each step works
 * on the files the step before left. The fetch tests count the requests that reach the test's
 * sites and stop them to make a host unreachable, then start them again in a finally block so
 * later tests still have them.
 */
package misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarel.clases.Chapter;
import misarel.clases.Globals;
import misarel.clases.Pics;
import misarel.clases.WebCache;
import misarel.fetcher.FetcherJSoup;
import misarel.fetcher.JSoupResponse;

/** Job 20: the helpers no screen calls yet. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTest {

    /**
     * One day in milliseconds, the unit File.setLastModified takes: 24 * 60 * 60 = 86,400, and
     * times 1000L gives 86,400,000 as a long.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void webCacheSavesLoadsExpiresRemovesClearsAndSanitizes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WebCache cache = WebCache.get();
        // Initialising with the application context must create the wcache folder under the
        // external cache directory, which the next assertion checks.
        cache.init(app);
        File folder = new File(app.getExternalCacheDir(), "wcache");
        assertTrue(folder.isDirectory());

        Pics pics = new Pics();
        pics.add("http://a/1.png");
        cache.save("http://a/", pics);
        cache.save("http://b/", "b");
        // Polls until both keys load instead of asserting straight after saving, so the checks
        // below never race a write that has not yet landed.
        Apps.waitUntil("the saved files", () -> cache.load("http://a/") != null && cache.load("http://b/") != null);
        assertEquals(pics, cache.load("http://a/"));

        // a day-old entry is expired by default, not for a longer time
        for (File f : folder.listFiles()) assertTrue(f.setLastModified(System.currentTimeMillis() - DAY - 60000));
        assertNull(cache.load("http://a/"));
        // With a maximum age of 2 * 24 * 60 = 2880, the same entry the default call just rejected
        // still loads.
        assertEquals(pics, cache.load("http://a/", 2 * 24 * 60));

        cache.remove("http://a/");
        assertNull(cache.load("http://a/", 2 * 24 * 60));
        // After removing the first key only the second key's file remains, so clearing reports
        // exactly one file deleted.
        assertEquals(1, cache.clearCacheFolder());
        assertEquals(0, folder.listFiles().length);

        // sanitize drops what is a week old or empty
        File old = new File(folder, "old"), empty = new File(folder, "empty"), fresh = new File(folder, "fresh");
        Files.writeString(old.toPath(), "x");
        Files.writeString(fresh.toPath(), "x");
        // The empty file has zero length, and the fresh one has content and the current time, so
        // only the fresh one may survive.
        assertTrue(empty.createNewFile());
        // Eight days back puts this file past the week limit.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * DAY));
        cache.sanitize();
        assertEquals(List.of("fresh"), List.of(folder.list()));
    }

    @Test
    public void sanitizeFolderDropsFilesAWeekOldOrEmpty() throws Exception {
        File folder = Files.createTempDirectory("sanitize").toFile();
        File old = new File(folder, "old"), empty = new File(folder, "empty"), recent = new File(folder, "recent");
        Files.writeString(old.toPath(), "x");
        Files.writeString(recent.toPath(), "x");
        assertTrue(empty.createNewFile());
        // Seven days and a minute is just over a week, while six days is under it, so the two
        // files bracket the limit from both sides.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 7 * DAY - 60000));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 6 * DAY));
        Globals.sanitizeFolder(folder);
        assertEquals(List.of("recent"), List.of(folder.list()));
    }

    @Test
    public void chapterComparadorSortsTheNewestFirst() {
        List<Chapter> chapters = new ArrayList<>();
        // The dates are yyyy-MM-dd and out of order, so after sorting the newest, 2016-03-09, must
        // lead and 2016-01-30 must come last.
        for (String added : new String[] {"2016-03-02", "2016-03-09", "2016-01-30"}) {
            Chapter c = new Chapter();
            c.setAdded(added);
            chapters.add(c);
        }
        Collections.sort(chapters, new Globals.ChapterComparador());
        assertEquals("2016-03-09", chapters.get(0).getAdded());
        assertEquals("2016-01-30", chapters.get(2).getAdded());
    }

    @Test
    public void fetcherJSoupGetsAPageAndRetriesAnHttpErrorBeforeReportingIt() {
        JSoupResponse page = FetcherJSoup.fetch("http://www.taadd.com/search/?wd=moss and");
        assertNull(page.error);
        assertEquals(200, page.response.statusCode());
        assertTrue(page.response.body().contains("Moss and Meteor"));

        // Clears the request log so the count below covers only the fetch of the missing page.
        sites.requests.clear();
        String missing = "http://www.taadd.com/no-such-page";
        JSoupResponse error = FetcherJSoup.fetch(missing);
        assertEquals("HTTP Error 404 -> url:" + missing, error.error);
        assertEquals(404, error.response.statusCode());
        // Three requests for one fetch show the 404 is retried before the error is reported, while
        // the 404 response stays attached.
        assertEquals(3, sites.requests.size());
    }

    @Test
    public void fetcherJSoupReportsASiteItCannotReach() throws Exception {
        // With the sites stopped the connection is refused, so the error text must start with the
        // ConnectException name and no response is attached.
        sites.stop();
        try {
            JSoupResponse down = FetcherJSoup.fetch("http://www.taadd.com/");
            assertTrue(down.error, down.error.startsWith("JSoupResponse error:java.net.ConnectException"));
            assertNull(down.response);
        } finally {
            // Starts the sites again even when an assertion above fails, so the tests after this
            // one can still fetch.
            sites = Apps.startSites();
        }
    }
}
