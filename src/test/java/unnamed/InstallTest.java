/*
 * Installs the example moblet from a served copy with MRE-Module-Count 2 and follows one install
 * through: the requests made, the entries and style stored, the index screen built and the
 * history. It then schedules a second installer and shows that it uses the cached data without any
 * new request. Finally it marks an install as unfinished with the ins key, and the next installer
 * downloads again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

public class InstallTest extends MobletTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("MRE-Module-Count: 2\n");
    }

    @Test
    public void installShowsTheIndexScreenAndUsesTheCacheAfter() throws Exception {
        install();
        waitFor("the index screen", () -> screen() != null && "MRE Example".equals(title()));
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        // In the first install, the index request and each of the two image resources is asked for
        // exactly once.
        assertTrue(requested("at=4") == 1);
        assertTrue(requested("at=2 rid=banner.png") == 1);
        assertTrue(requested("at=2 rid=icon.png") == 1);
        assertNotNull(store.load("resource.icon"));
        assertEquals("screen", store.getEntry("second").value.getTagName(store.getEntry("second").index));
        assertEquals("alert", store.getEntry("confirm").value.getTagName(store.getEntry("confirm").index));
        assertNotNull(store.getEntry("news"));
        assertNotNull(store.getEntry("greet"));
        assertNotNull(store.getEntry("save"));
        assertNotNull(store.load("main.style"));
        assertEquals(0xE0E0FF, Style.getStyle().getColor("background"));

        ListItem form = screen();
        assertEquals("form", form.tagName);
        assertEquals(11, form.childIndices.length);
        assertEquals("Second screen", form.document.getAttribute(form.childIndices[0], "label"));
        assertEquals("datepickeritem", form.document.getTagName(form.childIndices[8]));
        assertEquals(1, canvas().historyCount);
        // Once the install is over, ins is gone and no alert shows, and version must then be
        // stored.
        waitFor("the install to end", () -> store.load("ins") == null && alert() == null);
        assertNotNull(store.load("version"));

        int requests = server.requests.size();
        JobScheduler.schedule(new MilInstaller());
        waitFor("the index screen again", () -> screen() != form && canvas().historyCount == 1);
        waitFor("the install to end", () -> alert() == null);
        // The second installer made no request, so everything it showed came from the record
        // store.
        assertEquals(requests, server.requests.size());

        // an install that did not finish is done again on the next start
        store.save("ins", "true".getBytes(), true);
        ListItem cached = screen();
        JobScheduler.schedule(new MilInstaller());
        waitFor("the index screen again", () -> screen() != cached && canvas().historyCount == 1);
        waitFor("the install to end", () -> store.load("ins") == null && alert() == null);
        // A second at=4 request proves that the unfinished install was repeated over the network.
        assertEquals(2, requested("at=4"));
    }
}
