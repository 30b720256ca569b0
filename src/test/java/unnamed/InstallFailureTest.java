package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstallFailureTest extends MobletTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("");
        server.stop();
    }

    @Test
    public void installWithTheServerStoppedShowsTheInstallersError() throws Exception {
        install();
        waitFor("an error alert", () -> alert() != null && alert().type == 2);
        assertEquals("Failed to load Manifest.", field(alert(), "message"));
        assertNull(screen());
        serially(() -> canvas().paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics()));
        assertEquals(32, canvas().lastCommand);
        command("okCommand");
        waitFor("the alert to go", () -> alert() == null);
        assertNull(screen());
    }
}
