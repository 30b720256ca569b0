/*
 * Builds a small document with the Mil builder, registers it in the resource store, and checks the
 * cursor's events and node numbers, attribute reads through inline, reference and binding values,
 * child lists, in-place attribute edits and reloading an encoded part as its own record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

public class DocumentTest extends MobletTestBase {
    private Document doc;

    @BeforeClass
    public static void start() throws Exception {
        startMidlet("");
    }

    /*
     * <mil index="home">                                  node 0
     *   <screen id="home" title="Hi $user">               node 1
     *     <textitem id="t" value="{home@title}"/>         node 2
     *     <hidden visible="false" active="false"/>        node 3
     *     <empty/>                                        node 4
     *     <p>text</p>                                     node 5
     *   </screen>
     *   <last id="z"/>                                    node 6
     * </mil>
     */
    @Before
    public void build() {
        // Element units are the ones Document reads: 196 for content with attributes, 132
        // attributes only, 4 neither, 68 content only.
        Mil mil = new Mil("mil.test");
        mil.element(196, "mil").attribute("index").inline("home").end();
        mil.element(196, "screen").attribute("id").inline("home").attribute("title").inline("Hi ").reference("user").end();
        mil.element(132, "textitem").attribute("id").inline("t").attribute("value").binding("home@title").end();
        mil.element(132, "hidden").attribute("visible").inline("false").attribute("active").inline("false").end();
        mil.element(4, "empty");
        mil.element(68, "p").inline("te").inline("xt").end();
        mil.end();
        mil.element(132, "last").attribute("id").inline("z").end();
        mil.end();
        doc = mil.document("mil.test");
        // "user" lets the title's reference read "Ann", the ".obj" key makes
        // Document.load("mil.test") return this instance, and the "home" entry makes the target
        // "home" resolve to node 1.
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        store.put("user", "Ann");
        store.put("mil.test.obj", doc);
        store.setEntry("home", new IndexedValue(1, doc));
    }

    private String events() {
        StringBuffer seen = new StringBuffer();
        // Rewinds first, so each call sees the full stream from event 0 to 1.
        doc.parse();
        seen.append(doc.getEventType());
        int type;
        do {
            type = doc.prepare();
            seen.append(' ').append(type);
            // Tags add name and node number and text adds its text and owner, so a shifted offset
            // shows up as a changed string.
            if (type == 2 || type == 3) seen.append(doc.getName()).append(doc.index);
            if (type == 4) seen.append(doc.getText()).append(doc.index);
        } while (type != 1);
        return seen.toString();
    }

    @Test
    public void eventsComeInDocumentOrderWithNodeNumbers() {
        assertEquals("0 2mil0 2screen1 2textitem2 3textitem2 2hidden3 3hidden3 2empty4 3empty4"
                + " 2p5 4text5 3p5 3screen1 2last6 3last6 3mil0 1", events());
        // After end of document prepare keeps returning 1.
        assertEquals(1, doc.prepare());
        doc.parse();
        assertEquals(2, doc.nextTag());
        assertEquals("home", doc.getAttribute("index"));
    }

    @Test
    public void attributesReadInlineReferenceAndBinding() {
        assertEquals("Hi Ann", doc.getAttribute(1, "title"));
        assertNull(doc.getAttribute(1, "missing"));
        doc.select(2);
        // The binding "home@title" reads node 1's title, which itself holds a reference, giving
        // "Hi Ann".
        assertEquals("Hi Ann", doc.getAttribute("value"));
        // the binding moved the cursor to node 1 and back
        assertEquals(2, doc.index);
        assertEquals(3, doc.prepare());
        assertEquals("textitem", doc.getName());
        doc.select(2);
        assertNotNull(doc.findBinding("value"));
        assertNull(doc.findBinding("id"));
        // "nowhere" is neither an entry nor a stored record, so resolve gives null and formatValue
        // "". "home/p" finds node 5 under node 1 by tag name, and its two inline units read as one
        // text run.
        assertEquals("", new Binding("nowhere/x", doc).formatValue(doc));
        assertEquals("text", new Binding("home/p", doc).formatValue(doc));
    }

    @Test
    public void childrenVisibilityAndActivity() {
        assertArrayEquals(new int[] {2, 3, 4, 5}, doc.getChildren(1));
        doc.parse();
        // parse then prepare makes node 0 current, whose children are 1 and 6.
        doc.prepare();
        assertArrayEquals(new int[] {1, 6}, doc.getChildIndices());
        assertArrayEquals(new int[0], doc.getChildren(4));
        assertFalse(doc.isActive(3));
        assertTrue(doc.isActive(2));
        doc.select(3);
        assertFalse(doc.isVisible());
        doc.select(5);
        assertTrue(doc.isVisible());
    }

    @Test
    public void elementWithoutContentGivesEndTagAtOnce() {
        doc.select(4);
        // A node without content reports its end tag at once; the next event is its sibling p,
        // node 5.
        assertEquals(3, doc.prepare());
        assertEquals("empty", doc.getName());
        assertEquals(2, doc.prepare());
        assertEquals(5, doc.index);
    }

    @Test
    public void setAttributeKeepsLaterNodesRight() {
        String before = events();
        // Replaces a binding with a longer string, adds attributes to a node with neither
        // attributes nor content (4) and to one with content only (5), and rewrites the root's
        // attribute, which shifts every later node; an unchanged event stream shows the tables
        // followed.
        doc.setAttribute(2, "value", "a value much longer than the binding was");
        doc.setAttribute(4, "added", "x");
        doc.setAttribute(5, "id", "pid");
        doc.setAttribute(0, "index", "h");
        assertEquals("a value much longer than the binding was", doc.getAttribute(2, "value"));
        assertEquals("t", doc.getAttribute(2, "id"));
        assertEquals("x", doc.getAttribute(4, "added"));
        assertEquals("pid", doc.getAttribute(5, "id"));
        assertEquals("z", doc.getAttribute(6, "id"));
        assertEquals("Hi Ann", doc.getAttribute(1, "title"));
        assertEquals("h", doc.getAttribute(0, "index"));
        assertEquals(before, events());
    }

    @Test
    public void encodedContentReadsBackAsSavedRecord() throws Exception {
        // as DownloadTask.cacheResult does it
        doc.select(1);
        // mark puts the position on node 1's END; select and prepare then put the cursor on node
        // 1's first child before encoding up to that position.
        doc.mark();
        int position = doc.getPosition();
        doc.select(1);
        doc.prepare();
        byte[] record = new RecordWriter(doc, false, true).encode(doc.data, position);
        MIDPMoblet.getInstance().getResourceStore().save("saved", record, false);

        Document saved = Document.load("saved");
        // The second load comes from the ".obj" cache.
        assertSame(saved, Document.load("saved"));
        // Nodes in the saved record are numbered from its own first element: textitem is 0 and p
        // is 3.
        assertEquals("Hi Ann", saved.getAttribute(0, "value"));
        assertEquals("textitem", saved.getTagName(0));
        assertEquals("p", saved.getTagName(3));
        assertEquals("t", new Binding("saved@id", saved).formatValue(saved));
        saved.parse();
        assertEquals(2, saved.nextTag());
        assertNull(Document.load("nothing"));
    }

    @Test(timeout = 10000)
    public void textAtTheEndOfTheDataWithoutItsTerminatorReadsToTheEnd() {
        assertEquals("ab", new ByteReader(new byte[] { 'a', 'b' }).readString());
        assertEquals("ab", new String(new ByteReader(new byte[] { 'a', 'b' }).readChars()));
    }
}
