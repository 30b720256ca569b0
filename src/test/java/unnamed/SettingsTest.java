/*
 * Restarts the MIDlet with different moblet.properties and JAD attributes against the test server,
 * then checks what reaches the server and what is stored. fresh clears the resource store, cancels
 * all scheduled jobs and empties the server's request log before restarting. Each test therefore
 * begins with no record stores and counts only its own requests. restartWith on its own keeps
 * stored data, which is how tests check what survives a start. Requests are logged as text with
 * space-separated fields such as at=, uid= and rid=, which requested counts and firstRequest
 * matches.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** Server-driven state and the JAD settings; each test starts the MIDlet afresh. */
public class SettingsTest extends MobletTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("");
    }

    /** No record stores, these moblet.properties, and the MIDlet started with these attributes. */
    private static MIDPMoblet fresh(String properties, String attributes) throws Exception {
        // Replaced before the restart, so the new values apply from the first request on.
        Files.write(new File(moblet, "moblet.properties").toPath(), properties.getBytes("ISO-8859-1"));
        MIDPMoblet.getInstance().getResourceStore().clear();
        // Jobs are cancelled before the log is cleared, so no job left from an earlier test can
        // add a request afterwards.
        JobScheduler.cancelAll();
        server.requests.clear();
        return restartWith(attributes);
    }

    private static String firstRequest() {
        // Throws when no request has been logged.
        return server.requests.get(0);
    }

    @Test
    public void userIdFromTheServerIsStoredAndSentBack() throws Exception {
        fresh("version=1\n", "");
        install();
        waitForScreen("MRE Example");
        // With nothing stored yet, the first request of a fresh install carries no uid field.
        assertFalse(firstRequest(), firstRequest().matches(".* uid=\\d.*"));
        // The uid the server handed out is kept as bytes under uid.bytes.
        String uid = new String((byte[]) MIDPMoblet.getInstance().getResourceStore().load("uid.bytes"));
        assertEquals(1, requested("at=2 rid=banner.png uid=" + uid + " "));
        server.requests.clear();
        // restartWith keeps the store, so the same uid must appear on the extra.mil request after
        // the restart.
        restartWith("");
        install();
        waitForScreen("MRE Example");
        choose(3);
        waitForScreen("Extra module");
        assertTrue(firstRequest(), firstRequest().startsWith("at=1 tid=extra.mil uid=" + uid + " "));

        // A user id from the JAD is sent from the very first request.
        fresh("", "MRE-User-ID: 77\n");
        install();
        waitForScreen("MRE Example");
        assertTrue(firstRequest(), firstRequest().startsWith("at=4 uid=77 "));

        // A JAD user id of 0 counts as none, so getUserId gives null.
        assertNull(fresh("", "MRE-User-ID: 0\n").getUserId());
    }

    @Test
    public void newContentVersionDropsTheCacheOnTheNextStart() throws Exception {
        fresh("version=1\n", "MRE-Module-Count: 2\n");
        install();
        waitForScreen("MRE Example");
        // Written while the MIDlet runs, so the change can only take effect through a later reply
        // or start.
        Files.write(new File(moblet, "moblet.properties").toPath(), "version=2\n".getBytes());
        // an error reply brings version 2 and replaces nothing
        choose(0);
        waitForScreen("Second");
        choose(9);
        waitForScreen("Services");
        choose(6);
        waitFor("the error", () -> alert() != null);
        command("okCommand");
        waitForScreen("Services");
        // At this point only the install's at=4 request has been made.
        assertEquals(1, requested("at=4"));
        restartWith("MRE-Module-Count: 2\n");
        install();
        waitForScreen("MRE Example");
        // This start sees version 2 and drops the cache, so at=4 is requested a second time.
        assertEquals(2, requested("at=4"));
        restartWith("MRE-Module-Count: 2\n");
        install();
        waitForScreen("MRE Example");
        // A third start with an unchanged version keeps the cache, and the count stays at 2.
        assertEquals(2, requested("at=4"));
    }

    @Test
    public void expiryWarningShowsOnceWhenTheJadAsksForIt() throws Exception {
        // 84 hours from now is 3.5 days; the alert reports 3, so partial days are dropped.
        String expires = "version=1\nexpires=" + (System.currentTimeMillis() + 84L * 3600 * 1000) + "\n";
        // 3.5 days is under the JAD attribute's 5, so the warning must show.
        fresh(expires, "Moblet-Expiry-Warning: 5\n");
        install();
        waitFor("the warning", () -> alert() != null && alert().type == 0);
        assertEquals("This moblet expires in 3 days.", field(alert(), "message"));
        command("okCommand");
        waitForScreen("MRE Example");

        // Without the attribute, install goes straight to the index screen with no warning.
        fresh(expires, "");
        install();
        waitForScreen("MRE Example");
    }

    @Test
    public void exitOnTheExpiredAlertDuringAnActionClearsTheStoreAndEnds() throws Exception {
        fresh("version=1\n", "");
        install();
        waitForScreen("MRE Example");
        choose(0);
        waitForScreen("Second");
        choose(9);
        waitForScreen("Services");
        // expired=true is set just before a request, so the fatal alert arrives while the action
        // is still running.
        Files.write(new File(moblet, "moblet.properties").toPath(), "version=1\nexpired=true\n".getBytes());
        choose(2);
        waitFor("the fatal alert", () -> alert() != null && alert().type == 5);
        assertEquals("This moblet has expired.", field(alert(), "message"));
        // Stores exist before the exit, so their absence afterwards comes from exitCommand.
        assertNotNull(RecordStore.listRecordStores());
        final int[] exitStatus = { -1 };
        // System.exit is refused in this JVM and only recorded
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so the rest of the test runs unchanged.
            public void checkPermission(java.security.Permission permission) { }
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing keeps the JVM, and this test, alive after the exit call has been
                // recorded.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            command("exitCommand");
            waitFor("the program's end", () -> exitStatus[0] == 0);
        } finally {
            // Removed in finally so that later tests never run under the recording manager.
            System.setSecurityManager(null);
        }
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void urlAdditionGoesOnEveryRequest() throws Exception {
        fresh("version=1\n", "MRE-URL-Addition: &client=test\n");
        install();
        waitForScreen("MRE Example");
        // A fresh install here makes exactly three requests, and each must end with the JAD's
        // addition.
        assertEquals(3, server.requests.size());
        for (int i = 0; i < 3; i++) assertTrue(server.requests.get(i), server.requests.get(i).endsWith("&client=test"));
    }

    @Test
    public void me4seDownloadsTheManifestEachStartAndClearsStoresOnDestroy() throws Exception {
        // MicroEmulator answers microedition.platform itself (and its JAD reader takes no such
        // name), so the flag an ME4SE platform sets in the constructor is set here
        fresh("version=1\n", "").me4se = true;
        install();
        waitForScreen("MRE Example");
        ListItem before = screen();
        // A reinstall with me4se set fetches the manifest again rather than using the stored copy,
        // hence the second at=4.
        JobScheduler.schedule(new MilInstaller());
        waitFor("the index screen", () -> screen() != before && "MRE Example".equals(title()) && idle());
        assertEquals(2, requested("at=4"));
        assertNotNull(RecordStore.listRecordStores());
        restartWith("");
        // restartWith destroys the old instance, which with me4se set leaves no record stores
        // behind.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void catchKeyReleasedActsOnRelease() throws Exception {
        fresh("version=1\n", "MRE-Catch-Key-Released: true\n");
        install();
        waitForScreen("MRE Example");
        // Moves the focus to the first item, whose action opens the Second screen.
        select(0);
        int fire = canvas().getKeyCode(Canvas.FIRE), right = canvas().getKeyCode(Canvas.RIGHT);
        serially(() -> canvas().keyPressed(fire));
        serially(() -> canvas().keyPressed(right));
        // After both presses, ScreenCanvas has no forced refresh pending, so neither press has
        // acted yet.
        assertFalse(ScreenCanvas.isForceRefresh());
        // The FIRE release is what triggers the focused item.
        serially(() -> canvas().keyReleased(fire));
        waitForScreen("Second");
        command("backCommand");
        waitForScreen("MRE Example");
        // Releasing RIGHT opens the same screen as FIRE, so RIGHT also acts on release.
        serially(() -> canvas().keyReleased(right));
        waitForScreen("Second");
    }

    @Test
    public void withoutBufferingTheScreenIsPaintedStraightToTheCanvas() throws Exception {
        fresh("version=1\n", "MRE-Should-Buffer: false\n");
        install();
        waitForScreen("MRE Example");
        select(0);
        int w = canvas().getWidth();
        int[] pixels = shot();
        assertFalse(canvas().doubleBuffered);
        // Samples row y = banner height + title height, at x = w - 60; that pixel must be 0x3030A0
        // even though no back buffer is used.
        assertEquals(0x3030A0, pixels[(canvas().getBannerHeight() + canvas().getTitleHeight()) * w + w - 60]);
    }

    @Test
    public void bigDataIsSplitAcrossStoresAndDeletedWhole() throws Exception {
        RecordStoreCache store = fresh("version=1\n", "").getResourceStore();
        byte[] data = new byte[12000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // 12000 bytes saved with splitting turned on go into big, 2big and 3big.
        store.save("big", data, true);
        store.save("big.indexes", new byte[] { 1 }, true);
        store.put("big.obj", "object");
        // a value put over the split key, then data saved over that and over itself, keep the keys after it
        store.put("big", "small");
        assertArrayEquals(new byte[] { 1 }, (byte[]) store.load("big.indexes"));
        store.save("big", data, true);
        byte[] again = new byte[11000];
        for (int i = 0; i < again.length; i++) again[i] = (byte) (i * 3);
        store.save("big", again, true);
        assertEquals("object", store.load("big.obj"));
        assertArrayEquals(new byte[] { 1 }, (byte[]) store.load("big.indexes"));
        String[] stores = RecordStore.listRecordStores();
        java.util.Arrays.sort(stores);
        // 11000 bytes still take three stores, and big.obj, set with put, gets no record store of
        // its own.
        assertArrayEquals(new String[] { "2big", "3big", "big", "big.indexes" }, stores);
        assertArrayEquals(again, (byte[]) store.load("big"));
        // restartWith builds a new instance that must join the split stores back into the same
        // bytes.
        assertArrayEquals(again, (byte[]) restartWith("").getResourceStore().load("big"));
        // The instance changed on restart, so the store is fetched again from the new one.
        store = MIDPMoblet.getInstance().getResourceStore();
        store.put("big.obj", "object");
        // Deleting big also removes the derived keys big.obj and big.indexes, and every split
        // store.
        store.deleteKey("big");
        assertNull(store.load("big"));
        assertNull(store.load("big.obj"));
        assertNull(store.load("big.indexes"));
        assertNull(RecordStore.listRecordStores());
    }
}
