/*
 * Runs the example moblet's services against the test server and checks what they fetch, post,
 * save and show. The class setup rewrites manifest.mil so that the mil element with index="home"
 * calls note on install, calls save as a service, and sets step through its onservice binding. It
 * then installs and waits once for the note's alert, and the first test checks that flag. Before
 * each test, the Services screen is reached from home by choosing item 0 and then item 9, and each
 * test picks a service by its position in that list. Results are read through Bindings and from
 * the results screen's children; lastCall gives the server's newest call as method and path, SOAP
 * action and body.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** Services, their results shown through bindings; the manifest runs save after install, and note on a fresh one. */
public class ServiceTest extends MobletTestBase {
    private static boolean noteAfterInstall;

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("MRE-Module-Count: 2\n");
        File manifest = new File(moblet, "manifest.mil");
        // The manifest is decoded and encoded as ISO-8859-1 both ways, so every byte survives the
        // round trip through a String.
        Files.write(manifest.toPath(), new String(Files.readAllBytes(manifest.toPath()), "ISO-8859-1")
                .replace("<mil index=\"home\"", "<mil onInstall=\"note\" service=\"save\" onservice=\"step=installed\" index=\"home\"")
                .getBytes("ISO-8859-1"));
        install();
        // Waiting for the alert whose message is Saved. proves that the onInstall handler ran on
        // this fresh install.
        waitFor("the note", () -> alert() != null && "Saved.".equals(field(alert(), "message")));
        noteAfterInstall = true;
        // Dismissing the note lets the index screen appear, which every @Before step starts from.
        command("okCommand");
        waitForScreen("MRE Example");
    }

    @Before
    public void services() throws Exception {
        // Lets the current screen settle before deciding whether any navigation is needed.
        waitForScreen(title());
        if (!"Services".equals(title())) {
            // With a history of one screen, no homeCommand is sent, and the index screen is
            // expected to be current already.
            if (canvas().historyCount > 1) command("homeCommand");
            waitForScreen("MRE Example");
            choose(0);
            waitForScreen("Second");
            choose(9);
            waitForScreen("Services");
        }
    }

    /** Sets the value of the index screen's User item. */
    private static void setUser(String value) {
        IndexedValue home = MIDPMoblet.getInstance().getResourceStore().getEntry("home");
        int[] children = home.value.getChildren(home.index);
        // The User item is taken as the eighth child of the home entry's last child, so index 7
        // ties this helper to the example manifest's layout.
        home.value.setAttribute(home.value.getChildren(children[children.length - 1])[7], "value", value);
    }

    private static String user() {
        // Reads the same item back through a binding path of entry, item id and attribute.
        return new Binding("home/user@value", null).formatValue(null);
    }

    /** The value a textitem of the results screen shows. */
    private static String shown(String id) throws Exception {
        ListItem results = screen();
        // Only direct children of the results screen are searched, matched on their id attribute;
        // null means no such item.
        for (int i = 0; i < results.childIndices.length; i++) {
            if (id.equals(results.document.getAttribute(results.childIndices[i], "id"))) {
                return results.document.getAttribute(results.childIndices[i], "value");
            }
        }
        return null;
    }

    private static String[] lastCall() {
        // Throws when the server has recorded no call yet.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void manifestServicesRunAfterInstallAndOnInstallOnlyAfterAFreshOne() throws Exception {
        assertTrue(noteAfterInstall);
        assertEquals("installed", new Binding("saved/step", null).formatValue(null));
        setUser("Zoe");
        ListItem before = screen();
        // Scheduling a MilInstaller reinstalls over an existing install, which must run save again
        // but not note.
        JobScheduler.schedule(new MilInstaller());
        // screen() != before makes sure a newly built index screen is current, not the old one
        // still showing.
        waitFor("the index screen", () -> screen() != before && "MRE Example".equals(title()) && idle());
        // Zoe was set just before the reinstall, so finding it in saved/user shows that save ran
        // after this install.
        assertEquals("Zoe", new Binding("saved/user", null).formatValue(null));
        // The pause gives a late note alert time to appear before its absence is asserted.
        Thread.sleep(500);
        assertNull(alert());
    }

    @Test
    public void httpServiceGetsWithItsActivePropertiesAndCachesItsResult() throws Exception {
        // The expected request line carries the current user value, and the & characters inside
        // q's value a&b&c are sent as %26.
        String url = "GET /news.xml?user=" + user() + "&q=a%26b%26c";
        choose(0);
        waitForScreen("Results");
        assertEquals(1, requested(url));
        assertEquals(1, requested("at=7"));
        assertEquals("First news", shown("newsitem"));
        // The HTTP result is kept as raw bytes under the key headlines.
        assertTrue(MIDPMoblet.getInstance().getResourceStore().load("headlines") instanceof byte[]);
        command("backCommand");
        waitForScreen("Services");
        choose(1);
        waitForScreen("News");
        // The at=7 count stays at one, so the News screen reuses the cached headlines instead of
        // fetching again.
        assertEquals(1, requested("at=7"));
        // Painting runs through serially on the UI side and fills textBuffer, which the next line
        // reads.
        serially(() -> screen().paint(javax.microedition.lcdui.Image.createImage(10, 10).getGraphics()));
        assertEquals("First news", new String(((FormScreen) screen()).textBuffer).trim());
        // without a path the request goes to the host itself
        command("backCommand");
        waitForScreen("Services");
        choose(9);
        waitForScreen("Results");
        assertEquals("GET /", lastCall()[0]);
    }

    @Test
    public void httpServicePostsItsBodyWithBindingsFilledIn() throws Exception {
        choose(2);
        waitForScreen("Results");
        String[] call = lastCall();
        assertEquals("POST /post", call[0]);
        // The posted body must have user and uid 1000 filled in from their bindings.
        assertTrue(call[2], call[2].contains("<request><query><user>" + user() + "</user><uid>1000</uid></query></request>"));
        assertEquals("Got it", shown("reply"));
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        // The reply is kept parsed under reply.obj, and no raw record remains under reply.
        assertTrue(store.load("reply.obj") instanceof Document);
        assertNull(store.load("reply"));
    }

    @Test
    public void namedWebServiceAnswersFromTheFormValuesAndSaveRunsAfterIt() throws Exception {
        setUser("Bob");
        choose(3);
        waitForScreen("Results");
        // Both values come from the one just set: greeting from the web service's answer, and
        // saveduser from save running after it.
        assertEquals("Hello Bob", shown("greeting"));
        assertEquals("Bob", shown("saveduser"));
    }

    @Test
    public void webServicePostsToItsEndpointWithItsSoapAction() throws Exception {
        choose(4);
        waitForScreen("Results");
        String[] call = lastCall();
        assertEquals("POST /soap", call[0]);
        // The second field of a recorded call holds the SOAP action header.
        assertEquals("urn:hello", call[1]);
        assertTrue(call[2], call[2].contains("<hello><name>" + user() + "</name></hello>"));
        assertEquals("Got it", shown("reply"));
    }

    @Test
    public void saveServiceKeepsItsRecordAcrossARestart() throws Exception {
        choose(5);
        waitForScreen("Results");
        assertEquals(user(), shown("saveduser"));
        assertTrue(MIDPMoblet.getInstance().getResourceStore().load("saved") instanceof byte[]);
        String saved = user();
        restartMidlet();
        // Read before install, so the value can only come from the record saved before the
        // restart.
        assertEquals(saved, new Binding("saved/user", null).formatValue(null));
        // Reinstalls so that the next test's @Before finds the index screen.
        install();
        waitForScreen("MRE Example");
    }

    @Test
    public void serverErrorShowsItsTextAndStopsTheAction() throws Exception {
        choose(6);
        waitFor("the error", () -> alert() != null && alert().type == 2);
        // The alert message carries the server's error text, which names nosuch.xsl.
        assertTrue((String) field(alert(), "message"), ((String) field(alert(), "message")).contains("nosuch.xsl"));
        command("okCommand");
        waitForScreen("Services");
    }

    @Test
    public void aliHostnameSendsNothingAndGoesOn() throws Exception {
        // Request count taken before the service runs; it must not grow.
        int requests = server.requests.size();
        choose(7);
        waitForScreen("Results");
        assertEquals(requests, server.requests.size());
        // with cache="true" as well
        IndexedValue ali = MIDPMoblet.getInstance().getResourceStore().getEntry("ali");
        // cache is set directly on the loaded ali entry, so the second run takes the caching path.
        ali.value.setAttribute(ali.index, "cache", "true");
        command("backCommand");
        waitForScreen("Services");
        choose(7);
        waitForScreen("Results");
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void cancelOnTheProgressAlertStopsTheAction() throws Exception {
        choose(8);
        waitFor("the progress alert", () -> alert() != null && alert().type == 4);
        command("cancelCommand");
        // Three seconds give the slow request time to finish; if its result still took effect, the
        // Results screen would replace Services.
        Thread.sleep(3000);
        assertEquals("Services", title());
        // The request did go out before the cancel; only its result is discarded.
        assertEquals("GET /slow", lastCall()[0]);
    }
}
