/*
 * Opens the extra module with a module count of 0 and checks that Document.load finds it while no
 * record store key holds it. startMidlet ignores attributes once a MIDlet runs, so the count takes
 * effect only when this test starts the JVM's MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** With MRE-Module-Count 0, a module is kept in memory only. */
public class ModuleMemoryTest extends MobletTestBase {

    @Test
    public void moduleIsKeptInMemoryOnly() throws Exception {
        startWithServer("MRE-Module-Count: 0\n");
        install();
        waitForScreen("MRE Example");
        RecordStoreCache store = MIDPMoblet.getInstance().getResourceStore();
        choose(3);
        waitForScreen("Extra module");
        assertNull(store.load("mil.extra"));
        assertNull(store.load("mil.extra.indexes"));
        assertNotNull(Document.load("mil.extra"));
        reopenExtraModuleWithoutRequests();
    }
}
