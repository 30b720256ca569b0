/*
 * Opens the extra module with a module count of 1, then a second module, and checks that the
 * second module takes slot 0. The first module then leaves both the record store and
 * Document.load.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** With MRE-Module-Count 1, a second module replaces the first in the last slot. */
public class ModuleSlotTest extends MobletTestBase {

    @Test
    public void moduleBeyondTheCountReplacesTheLastSlot() throws Exception {
        startWithServer("MRE-Module-Count: 1\n");
        install();
        waitForScreen("MRE Example");
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        choose(3);
        waitForScreen("Extra module");
        assertEquals("mil.extra", store.modules[0]);
        assertNotNull(store.load("mil.extra"));
        command("homeCommand");
        waitForScreen("MRE Example");
        // Row 0 of the index opens Second, whose row 5 leads to the second module.
        choose(0);
        waitForScreen("Second");
        choose(5);
        waitForScreen("Second module");
        assertEquals(1, store.moduleCount);
        assertEquals("mil.extra2", store.modules[0]);
        assertNull(store.load("mil.extra"));
        assertNull(Document.load("mil.extra"));
    }
}
