/*
 * Starts the moblet with gradients off, switches debug on by editing the root tag of the installed
 * manifest, and checks the debug line drawn over the banner, the flat selected row, and the star
 * key stepping through the display modes until mode 0 comes back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** A manifest with debug="true", and MRE-Show-Gradient "false". */
public class DebugTest extends MobletTestBase {

    @Test
    public void debugLineShowsAndStarCyclesItsModes() throws Exception {
        MIDPMoblet midlet = startWithServer("MRE-Show-Gradient: false\n");
        File manifest = new File(moblet, "manifest.mil");
        // Read and written as ISO-8859-1, so every byte of the file goes back unchanged apart from
        // the inserted attribute.
        Files.write(manifest.toPath(), new String(Files.readAllBytes(manifest.toPath()), "ISO-8859-1")
                .replace("<mil index=\"home\"", "<mil debug=\"true\" index=\"home\"").getBytes("ISO-8859-1"));
        install();
        waitForScreen("MRE Example");
        assertTrue(midlet.debugEnabled);
        int w = canvas().getWidth();
        int[] pixels = shot();
        // the debug line over the banner: white, with black text
        assertEquals(0xFFFFFF, pixels[1 * w + w - 2]);
        boolean text = false;
        for (int x = 0; x < w; x++) text |= pixels[6 * w + x] == 0;
        assertTrue(text);
        // no gradient on the selected row
        int row = canvas().getBannerHeight() + canvas().getTitleHeight();
        // Three quarters down the row still has the row's top colour, which a gradient would have
        // changed.
        assertEquals(0x3030A0, pixels[(row + FontUtil.getLineHeight() * 3 / 4) * w + w - 60]);

        assertEquals(1, MIDPMoblet.displayMode);
        assertTrue(midlet.toString().endsWith("% Used"));
        serially(() -> canvas().keyPressed(Canvas.KEY_STAR));
        assertEquals("Should Buffer: true", midlet.toString());
        serially(() -> canvas().keyPressed(Canvas.KEY_STAR));
        assertTrue(midlet.toString().startsWith("platform "));
        // At most 20 presses, so a cycle that never returns to mode 0 fails rather than loops; no
        // mode on the way may show an error text.
        for (int i = 0; i < 20 && MIDPMoblet.displayMode != 0; i++) {
            assertFalse(midlet.toString(), midlet.toString().startsWith("ERROR"));
            serially(() -> canvas().keyPressed(Canvas.KEY_STAR));
        }
        assertEquals("UserId: 1000", midlet.toString());
    }
}
