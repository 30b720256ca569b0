/*
 * Drives the example moblet's screens with keys and commands once it is installed with a module
 * count of 2. It covers slides and history, assignments and flushes, confirmations, dialing,
 * alerts, back and home. The class start waits for the install to end, and each test begins from
 * the index screen with one history entry. holdRepaints freezes a slide so that its mode can be
 * read before it finishes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

public class NavigationTest extends MobletTestBase {
    private static RecordStoreCache store;

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("MRE-Module-Count: 2\n");
        install();
        store = MIDPMoblet.getInstance().getResourceStore();
        waitForScreen("MRE Example");
        // ins is still present while the install writes the store, so tests start only after it is
        // gone.
        waitFor("the install to end", () -> store.load("ins") == null);
    }

    @Before
    public void home() throws Exception {
        // Waits first for whatever screen shows to settle, so home is not pressed during a slide
        // or load; home is pressed only when history is deeper than the index.
        waitForScreen(title());
        if (canvas().historyCount > 1) command("homeCommand");
        waitForScreen("MRE Example");
        assertEquals(1, canvas().historyCount);
    }

    private static int transition() throws Exception {
        // Reads the private transitionMode by reflection; the tests wait for it to be nonzero
        // while repaints are held.
        return ((Integer) field(canvas(), "transitionMode")).intValue();
    }

    @Test
    public void actionSlidesInItsTargetAndPushesHistory() throws Exception {
        // Repaints are held so the slide cannot end before its mode is read; the finally releases
        // them even when the test fails, or the repaint timer would stay blocked for later tests.
        CountDownLatch hold = holdRepaints();
        try {
            choose(0);
            waitFor("the second screen", () -> "Second".equals(title()) && transition() != 0);
            assertEquals(1, transition());
            // a key during the slide is dropped
            int row = screen().selectedIndex;
            key(Canvas.DOWN);
            key(Canvas.UP);
            assertEquals(row, screen().selectedIndex);
        } finally {
            hold.countDown();
        }
        waitForScreen("Second");
        assertEquals("yes", store.load("visited"));
        assertEquals(2, canvas().historyCount);
        assertEquals("second", canvas().historyNames[1]);
        int row = screen().selectedIndex;
        // Moves toward a row that exists, down from row 0 and up otherwise, so the second press
        // must change the selection.
        int move = (row == 0) ? Canvas.DOWN : Canvas.UP;
        // With force refresh set, the key is held back and the selection stays; clearing it lets
        // the same key move the selection.
        ScreenCanvas.setForceRefresh(true);
        key(move);
        assertEquals(row, screen().selectedIndex);
        ScreenCanvas.setForceRefresh(false);
        key(move);
        assertNotEquals(row, screen().selectedIndex);

        command("homeCommand");
        waitForScreen("MRE Example");
        hold = holdRepaints();
        try {
            choose(2);
            waitFor("the text screen", () -> "Text".equals(title()) && transition() != 0);
            assertEquals(2, transition());
        } finally {
            hold.countDown();
        }
    }

    @Test
    public void assignmentsRunInOrderAndFlushAfter() throws Exception {
        choose(0);
        waitForScreen("Second");
        // an action without a target flushes its keys after its service too
        assertEquals("yes", store.load("visited"));
        // Row 10 of Second runs the action that flushes visited, and the wait ends once the key is
        // gone.
        choose(10);
        waitFor("the flush", () -> store.load("visited") == null);
        waitForScreen("Second");
        CountDownLatch hold = holdRepaints();
        try {
            choose(1);
            waitFor("the deep screen", () -> "Deep".equals(title()) && !ScreenCanvas.isForceRefresh());
            // Deep comes in with mode 0 even though repaints are held.
            assertEquals(0, transition());
        } finally {
            hold.countDown();
        }
        waitForScreen("Deep");
        assertEquals("target", store.load("step"));
        assertEquals("x y", store.load("t"));
        assertNull(store.load("o"));
        // the saveservice ran after onservice and before ontarget
        assertEquals("service", new Binding("saved/step", null).formatValue(null));
    }

    @Test
    public void confirmationOkGoesOnAndCancelStops() throws Exception {
        choose(1);
        // Row 1 of the index first asks with an alert of type 3; cancel leaves the title and
        // history as they were.
        waitFor("the confirmation", () -> alert() != null && alert().type == 3);
        assertEquals("Go on to the second screen?", field(alert(), "message"));
        command("cancelCommand");
        waitFor("the action to stop", () -> alert() == null && !ScreenCanvas.isForceRefresh());
        assertEquals("MRE Example", title());
        assertEquals(1, canvas().historyCount);

        choose(1);
        waitFor("the confirmation", () -> alert() != null && alert().type == 3);
        command("okCommand");
        waitForScreen("Second");
    }

    @Test
    public void moduleIsDownloadedOnce() throws Exception {
        choose(3);
        waitForScreen("Extra module");
        // The module is fetched once and takes the first module slot.
        assertTrue(requested("at=1 tid=extra.mil") == 1);
        assertEquals("mil.extra", store.modules[0]);
        assertNotNull(store.getEntry("extra"));
        reopenExtraModuleWithoutRequests();
    }

    @Test
    public void telShowsDialingAlertAndCancelDoesNothing() throws Exception {
        choose(0);
        waitForScreen("Second");
        choose(2);
        waitFor("the dialing alert", () -> alert() != null);
        assertEquals("Dialing not supported.", field(alert(), "message"));
        command("okCommand");
        waitForScreen("Second");
        // Row 3 of Second leaves Second showing, with history still at two.
        choose(3);
        waitForScreen("Second");
        assertEquals(2, canvas().historyCount);
    }

    @Test
    public void alertTargetShowsTitleMessageAndStyleIcon() throws Exception {
        choose(0);
        waitForScreen("Second");
        choose(4);
        waitFor("the note", () -> alert() != null);
        Alert note = alert();
        assertEquals(0, note.type);
        assertEquals("Saved.", field(note, "message"));
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas().getWidth(), canvas().getHeight());
        // The note is painted into an offscreen image before its icon is compared with the one
        // AnimatedImage.load returns for "icon".
        note.paint(image.getGraphics());
        assertSame(AnimatedImage.load("icon"), field(note, "icon"));
        command("okCommand");
        waitForScreen("Second");
    }

    @Test
    public void backSlidesBackRewindsToBacktargetAndDoesNothingAtRoot() throws Exception {
        // key() returns only after keyPressed has run on the event thread, so title and history
        // can be checked at once, with no wait.
        key(Canvas.LEFT);
        assertEquals("MRE Example", title());
        assertEquals(1, canvas().historyCount);

        choose(0);
        waitForScreen("Second");
        CountDownLatch hold = holdRepaints();
        try {
            command("backCommand");
            waitFor("the index screen", () -> "MRE Example".equals(title()) && transition() != 0);
            assertEquals(2, transition());
        } finally {
            hold.countDown();
        }
        waitForScreen("MRE Example");
        assertEquals(1, canvas().historyCount);

        choose(0);
        waitForScreen("Second");
        choose(1);
        waitForScreen("Deep");
        assertEquals(3, canvas().historyCount);
        // step is set to before just ahead of going back. From Deep, with history at three, LEFT
        // rewinds to the index; step ends as back while saved/step holds before.
        store.put("step", "before");
        key(Canvas.LEFT);
        waitForScreen("MRE Example");
        assertEquals(1, canvas().historyCount);
        assertEquals("back", store.load("step"));
        assertEquals("before", new Binding("saved/step", null).formatValue(null));
    }

    @Test
    public void homeShowsTheIndexScreenAndStartsHistoryOver() throws Exception {
        choose(0);
        waitForScreen("Second");
        command("homeCommand");
        waitForScreen("MRE Example");
        assertEquals(1, canvas().historyCount);
        assertEquals("home", canvas().historyNames[0]);

        // a banner that is no image fails the load with an error, and the canvas paints on
        byte[] png = (byte[]) store.load("resource.banner");
        store.deleteKey("resource.banner");
        store.put("resource.banner", new byte[] { 1, 2, 3 });
        command("homeCommand");
        waitFor("the error", () -> alert() != null && alert().type == 2);
        assertFalse((Boolean) field(canvas(), "paused"));
        store.deleteKey("resource.banner");
        // The real banner goes back before the alert is dismissed, so the last home command loads
        // a good image and leaves later tests a working index.
        store.put("resource.banner", png);
        command("okCommand");
        waitFor("the alert to go", () -> alert() == null);
        command("homeCommand");
        waitForScreen("MRE Example");
    }
}
