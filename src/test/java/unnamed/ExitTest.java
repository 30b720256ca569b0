/*
 * Installs the example, issues the canvas's exit command, waits until the bridge no longer reports
 * this MIDlet as current, then reads MIDlet's private destroyed flag by reflection to check it was
 * set.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.elravan.mre.midp.MIDPMoblet;

public class ExitTest extends MobletTestBase {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        MIDPMoblet midlet = startWithServer("");
        install();
        waitForScreen("MRE Example");
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        canvas().commandAction((javax.microedition.lcdui.Command) field(ScreenCanvas.class, "exitCommand"), canvas());
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
    }
}
