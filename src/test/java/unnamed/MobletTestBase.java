package unnamed;

import java.io.File;
import java.io.FileWriter;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * Starts the MIDlet under MicroEmulator's Headless with a test JAD. The licence check refuses, so
 * tests begin behind it.
 */
public abstract class MobletTestBase {

    /** Starts the MIDlet once per JVM with these JAD attributes, one "Name: value" a line. */
    protected static MIDPMoblet startMidlet(String attributes) throws Exception {
        if (MIDPMoblet.getInstance() != null) return MIDPMoblet.getInstance();
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: MRE\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n" + attributes);
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "com.elravan.mre.midp.MIDPMoblet", "--propertiesjad", jad.getPath()});
        for (int i = 0; i < 100 && MIDPMoblet.getInstance() == null; i++) Thread.sleep(50);
        return MIDPMoblet.getInstance();
    }
}
