/*
 * Checks, in one MIDlet started once for the whole class, the small rules the loading jobs rely
 * on. RecordStoreCache.parseConfig stores key=value assignments, and parseList deletes the keys it
 * names. A LoadTask's status resists being lowered and reports a failing next task. A DownloadTask
 * cancelled before it runs is only flagged. ObjectCache drops its oldest entry once its capacity
 * is used up.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** Rules the jobs rest on: assignments, key lists, task statuses and the download cache. */
public class RulesTest extends MobletTestBase {

    @BeforeClass
    public static void start() throws Exception {
        // Started once in @BeforeClass, because every test reads state from the running MIDPMoblet
        // instance.
        startMidlet("");
    }

    @Test
    public void assignmentsAndKeyLists() {
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        // Commas split assignments only outside braces, and only the first = splits key from
        // value. So d gets e=f, c keeps {p, q} whole, b keeps its inner space, and the space after
        // a comma does not become part of the next key.
        RecordStoreCache.parseConfig("a=1, b=x y,d=e=f,c={p, q}");
        assertEquals("1", store.load("a"));
        assertEquals("x y", store.load("b"));
        assertEquals("{p, q}", store.load("c"));
        assertEquals("e=f", store.load("d"));
        // A list with no = removes every key it names: a and c go, and b is untouched.
        RecordStoreCache.parseList("a,c");
        assertNull(store.load("a"));
        assertNull(store.load("c"));
        assertEquals("x y", store.load("b"));
    }

    /**
     * execute does nothing, so only the status and chain logic inherited from LoadTask is
     * exercised.
     */
    private static final class Task extends LoadTask {
        public void execute() {
        }
    }

    @Test
    public void taskStatusKeepsErrorsAndFollowsItsChain() {
        Task task = new Task();
        task.setStatus(5, "failed");
        // A lower status with no message, set after the error, is ignored, so getStatus still
        // gives 5.
        task.setStatus(4, null);
        assertEquals(5, task.getStatus());
        // 6 is above the stored 5, so it replaces the status and its message.
        task.setStatus(6, "fatal");
        assertEquals("fatal", task.getMessage());

        Task chain = new Task();
        chain.setStatus(1, "working");
        chain.next = new Task();
        chain.next.setStatus(5, "next failed");
        // The head's own status 1 is below its next task's 5, so getStatus and getMessage report
        // the next task's failure.
        assertEquals(5, chain.getStatus());
        assertEquals("next failed", chain.getMessage());
        // With its own status at 6, the head now outranks the next task's 5, and its own message
        // is reported.
        chain.setStatus(6, "own");
        assertEquals("own", chain.getMessage());

        // a download cancelled before it runs is only marked
        DownloadTask download = new DownloadTask(7, "extra", false);
        download.cancel();
        assertTrue(download.cancelled);
    }

    @Test
    public void downloadCacheEvictsTheOldestWhenFull() {
        ObjectCache cache = new ObjectCache();
        // Room for two entries, so the third putEntry must evict one.
        cache.capacityRemaining = 2;
        HttpDownloader a = new HttpDownloader(), b = new HttpDownloader(), c = new HttpDownloader();
        a.requestSuffix = "a";
        b.requestSuffix = "b";
        c.requestSuffix = "c";
        cache.putEntry(a, new byte[][] { { 1 } });
        cache.putEntry(b, new byte[][] { { 2 } });
        // c arrives with the cache full; a, put first, is the entry dropped.
        cache.putEntry(c, new byte[][] { { 3 } });
        assertFalse(cache.hasEntry(a));
        assertTrue(cache.hasEntry(b));
        assertEquals(3, cache.getEntry(c)[0][0]);
        // A downloader with no requestSuffix set matches none of the three entries.
        assertFalse(cache.hasEntry(new HttpDownloader()));
    }
}
