/*
 * Runs the installer against a moblet server that the class start stops right after
 * startWithServer, so every install request fails. It checks the alert the canvas shows, the
 * screen and the stored manifest. A second test uses the endpoint, which is still running, to
 * drive HttpDownloader by POST and checks that a short reply fails.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

public class InstallFailureTest extends MobletTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("");
        server.stop();
    }

    @Test
    public void installWithTheServerStoppedShowsTheInstallersFatalError() throws Exception {
        install();
        // Polls until the top of the canvas stack is an alert of type 5, the kind this wait names
        // a fatal alert.
        waitFor("a fatal alert", () -> alert() != null && alert().type == 5);
        assertEquals("Install Failed: Network unavailable", field(alert(), "message"));
        assertNull(screen());
        assertNull(MIDPMoblet.getInstance().getResourceStore().load("mil.manifest"));
        serially(() -> canvas().paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics()));
        assertEquals(2048, canvas().lastCommand);
    }

    @Test
    public void postWithoutHeadersSendsItsBodyAndAReplyThatEndsEarlyFails() throws Exception {
        final String[] body = new String[1];
        endpoint.createContext("/short", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            // A length of 0 makes the JDK server send the body chunked, so the reply has no
            // Content-Length and only the size in its own header tells how long it should be.
            exchange.sendResponseHeaders(200, 0);
            // version 0, user 1000, lversion 1, no expiry, 100 bytes announced and 10 sent
            exchange.getResponseBody().write(new byte[] { 0, 0, 3, (byte) 0xE8, 0, 0, 1, 0, 0, 0, 100, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
            exchange.close();
        });
        HttpDownloader request = new HttpDownloader();
        request.setBaseUrl("http://127.0.0.1:" + endpoint.getAddress().getPort() + "/short");
        request.requestMethod = "POST";
        request.requestBody = "hello".getBytes();
        try {
            assertThrows(java.io.IOException.class, () -> request.download(false));
        } finally {
            // Runs even when the assertion fails, so an lversion key the download may have saved
            // does not reach later tests.
            MIDPMoblet.getInstance().getResourceStore().deleteKey("lversion");
        }
        assertEquals("hello", body[0]);
    }
}
