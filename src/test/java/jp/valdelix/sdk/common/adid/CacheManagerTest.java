/*
 * Tests CacheManager.fetchInBackground and its index against b201.png served by AdServer,
 * comparing the cached bytes with the file under stubs. Each test uses its own v tag in the URL
 * and its own path under rulestest, so downloads(tag) counts only that test's FILE requests and
 * the cache entries do not collide. Entries expose url, filePath, size and an expiry in seconds;
 * tests read or change them through findEntry or readIndex and then fetch again to see whether the
 * file is downloaded a second time.
 */
package jp.valdelix.sdk.common.adid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;
import jp.obririx.unity.valdelix.plugin.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download cache and its index: hits, expiry, broken files, escaping of "::". */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private AdServer server;
    /**
     * The expected bytes of every cached copy of the image.
     */
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        server = GameHost.server();
        GameHost.initializedPlugin(GameHost.startGame(null));
        served = Files.readAllBytes(Paths.get("stubs/adserver/data/img/banner/b201.png"));
    }

    private String url(String tag) {
        return server.getBaseUrl() + "/img/banner/b201.png?v=" + tag;
    }

    /** Downloads of b201.png that carried this tag. */
    private int downloads(String tag) {
        // Counts FILE records whose v parameter equals tag exactly, so tags that share a prefix
        // are counted apart.
        return Collections.frequency(server.values("FILE", "v"), tag);
    }

    /** The path the callback reports, or "error: ..." */
    private static String fetch(String url, String path) throws InterruptedException {
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The callback may run on another thread; the one-element array and the latch carry the
        // result back to the test thread.
        CacheManager.fetchInBackground(url, path, new CacheManager.CacheCallback() {
            public void onSuccess(String u, String p) {
                result[0] = p;
                done.countDown();
            }

            public void onError(String u, Exception e) {
                result[0] = "error: " + e;
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 15 seconds, rather than returning
        // null.
        assertTrue("no callback for " + url, done.await(15, TimeUnit.SECONDS));
        return result[0];
    }

    private static long now() {
        // In seconds, the unit the test compares entry expiry against.
        return System.currentTimeMillis() / 1000;
    }

    private static File cached(String path) {
        return new File(CacheManager.getCacheDir(), path);
    }

    @Test
    public void intactFileIsServedFromCacheAndEachHitMovesItsExpiry() throws Exception {
        String url = url("rules-hit");
        String path = "rulestest/hit.png";
        assertEquals(CacheManager.getCacheDir() + "/" + path, fetch(url, path));
        assertEquals(1, downloads("rules-hit"));
        assertArrayEquals(served, Files.readAllBytes(cached(path).toPath()));
        CacheManager.Entry entry = CacheManager.findEntry(url);
        assertEquals(path, entry.filePath);
        assertEquals(served.length, entry.size);

        // Shortened to one minute but still valid, so the next fetch is a cache hit. The assertion
        // below then shows that a hit pushes the expiry more than an hour ahead.
        entry.expiry = now() + 60;
        assertEquals(CacheManager.getCacheDir() + "/" + path, fetch(url, path));
        assertEquals("a valid entry is not downloaded again", 1, downloads("rules-hit"));
        assertTrue("the hit moves the expiry forward", CacheManager.findEntry(url).expiry > now() + 3600);
    }

    @Test
    public void brokenFileIsDownloadedAgainAndThenServedFromCache() throws Exception {
        String url = url("rules-broken");
        String path = "rulestest/broken.png";
        fetch(url, path);
        // Overwrites the cached copy with other bytes; the next fetch downloads it again, and the
        // third fetch is served from cache, for two downloads in all.
        Files.write(cached(path).toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        assertEquals(CacheManager.getCacheDir() + "/" + path, fetch(url, path));
        assertArrayEquals(served, Files.readAllBytes(cached(path).toPath()));
        fetch(url, path);
        assertEquals("downloaded again once, then cached", 2, downloads("rules-broken"));
    }

    @Test
    public void expiredFileIsDownloadedAgainAndKept() throws Exception {
        String url = url("rules-old");
        String path = "rulestest/old.png";
        fetch(url, path);
        // Setting the expiry 5 seconds in the past makes the next fetch download again, giving a
        // count of 2.
        CacheManager.findEntry(url).expiry = now() - 5;
        assertEquals(CacheManager.getCacheDir() + "/" + path, fetch(url, path));
        assertEquals(2, downloads("rules-old"));
        assertTrue("the file is where the callback says", cached(path).exists());
        assertTrue("the entry is valid again", CacheManager.findEntry(url).expiry > now());
    }

    @Test
    public void downloadThatCannotBeWrittenReportsOnlyTheError() throws Exception {
        String url = url("rules-unwritable");
        File folder = cached("rulestest/unwritable.png");
        folder.mkdirs(); // a folder stands where the file would be written
        try {
            String result = fetch(url, "rulestest/unwritable.png");
            assertTrue(result, result.startsWith("error: "));
            // Gives the background work time to add an entry if it would, before checking that
            // none exists.
            Thread.sleep(300);
            assertNull("no entry for a file that was not written", CacheManager.findEntry(url));
        } finally {
            folder.delete();
        }
    }

    @Test
    public void urlAndPathContainingTheSeparatorComeBackFromTheIndex() throws Exception {
        // Both the URL tag and the path contain the :: separator used in the index, and they must
        // come back unchanged from readIndex.
        String url = url("a::b");
        String path = "rules::escape/b.png";
        assertEquals(CacheManager.getCacheDir() + "/" + path, fetch(url, path));
        assertEquals(1, downloads("a::b"));
        assertTrue(CacheManager.hasCacheFile("/" + path));

        CacheManager.Entry read = find(CacheManager.readIndex(), url);
        assertNotNull("entry missing from the index", read);
        assertEquals(url, read.url);
        assertEquals(path, read.filePath);
        assertEquals(served.length, read.size);
    }

    @Test
    public void readingTheIndexDropsExpiredEntriesWithTheirOwnFileAndSkipsBrokenLines() throws Exception {
        // The index is saved here and written back in finally, because the test appends lines to
        // the shared file.
        File index = new File(CacheManager.getCacheDir(), "cacheindex.txt");
        byte[] original = Files.readAllBytes(index.toPath());
        File expired = cached("rulestest/expired.png");
        File kept = cached("rulestest/kept.png");
        expired.getParentFile().mkdirs();
        Files.write(expired.toPath(), new byte[] {1, 2, 3});
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        // Each line has five ::-separated fields: URL, path, expiry, size and a fifth. expired is
        // 100 s past and is dropped with its file; kept is 1000 s ahead; unset has expiry 0, which
        // counts as not expired; short has only three fields and is skipped.
        String lines = "http://rules.test/expired.png::rulestest/expired.png::" + (now() - 100) + "::3::0\n"
                + "http://rules.test/kept.png::rulestest/kept.png::" + (now() + 1000) + "::3::0\n"
                + "http://rules.test/unset.png::rulestest/kept.png::0::3::0\n"
                + "http://rules.test/short.png::rulestest/kept.png::3\n";
        try {
            Files.write(index.toPath(), (new String(original, StandardCharsets.UTF_8) + lines).getBytes(StandardCharsets.UTF_8));
            List<CacheManager.Entry> entries = CacheManager.readIndex();
            assertNull(find(entries, "http://rules.test/expired.png"));
            assertFalse("the expired entry's file is deleted", expired.exists());
            assertTrue("other files stay", kept.exists());
            assertTrue("the index stays", index.exists());
            assertEquals("rulestest/kept.png", find(entries, "http://rules.test/kept.png").filePath);
            assertNotNull("an expiry of 0 is not expired", find(entries, "http://rules.test/unset.png"));
            assertNull(find(entries, "http://rules.test/short.png"));
        } finally {
            Files.write(index.toPath(), original);
            kept.delete();
        }
    }

    /**
     * Matches on the exact URL and returns the first such entry or null.
     */
    private static CacheManager.Entry find(List<CacheManager.Entry> entries, String url) {
        for (CacheManager.Entry entry : entries) {
            if (entry.url.equals(url)) {
                return entry;
            }
        }
        return null;
    }
}
