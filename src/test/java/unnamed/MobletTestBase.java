/*
 * Shared fixture for the moblet tests. It copies the stub moblet into a temporary folder served by
 * MobletServer, starts a loopback HTTP endpoint that records service calls, writes a JAD pointing
 * at the server and boots the MIDlet headless, once per JVM. Helpers read private canvas state by
 * reflection, poll conditions, run input and paints on the display's event thread, and count the
 * server's requests. Tests call startWithServer, then install(), then drive keys and commands. All
 * state is static, so every test class in one JVM shares it.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import com.elravan.mre.midp.MIDPMoblet;

import mobletserver.MobletServer;

/**
 * Starts the moblet server stand-in on the example moblet and the MIDlet under MicroEmulator's
 * Headless with a test JAD. The licence check refuses, so tests begin behind it: install() does
 * what startApp does after the check.
 */
public abstract class MobletTestBase {
    protected static MobletServer server;
    protected static File moblet;

    /** The endpoint services call out to: it keeps each request ("METHOD path", SOAPAction, body). */
    protected static com.sun.net.httpserver.HttpServer endpoint;
    /**
     * Written from the endpoint's pool threads, so the list is synchronized; entries are never
     * removed, so it grows across every test in the JVM.
     */
    protected static final java.util.List<String[]> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<String[]>());

    private static void startEndpoint() throws Exception {
        // Port 0 binds any free port on the loopback address; startWithServer later writes the
        // port it got into the moblet files.
        endpoint = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        endpoint.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        endpoint.createContext("/", exchange -> {
            java.io.InputStream in = exchange.getRequestBody();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) body.write(b);
            calls.add(new String[] { exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("SOAPAction"), body.toString("ISO-8859-1") });
            // A /slow call holds its reply for 2.5 seconds; every path gets the same small XML
            // reply.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                }
            }
            byte[] reply = "<reply><text>Got it</text></reply>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        endpoint.start();
    }

    private static File jad;

    private static void writeJad(String attributes) throws Exception {
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: MRE\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n" + attributes);
        out.close();
    }

    /** Starts the MIDlet once per JVM with these JAD attributes, one "Name: value" a line. */
    protected static MIDPMoblet startMidlet(String attributes) throws Exception {
        // Once a MIDlet runs, later calls return it and ignore their attributes, so only the first
        // start in a JVM sets the JAD.
        if (MIDPMoblet.getInstance() != null) return MIDPMoblet.getInstance();
        jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        writeJad(attributes);
        // The system class loader makes the MIDlet's classes the same ones the tests use, so
        // static state such as MIDPMoblet.getInstance() is shared.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "com.elravan.mre.midp.MIDPMoblet", "--propertiesjad", jad.getPath()});
        waitFor("the MIDlet", () -> MIDPMoblet.getInstance() != null);
        return MIDPMoblet.getInstance();
    }

    /**
     * Serves a copy of the example moblet, its localhost:8080 pointed at the server's own port,
     * and starts the MIDlet with MRE-Base-URL at it.
     */
    protected static MIDPMoblet startWithServer(String attributes) throws Exception {
        moblet = Files.createTempDirectory("moblet").toFile();
        server = new MobletServer(moblet, 0);
        startEndpoint();
        // Every stub file is copied. All but PNG images are read as ISO-8859-1, so each byte
        // round-trips, and both example hosts are pointed at the real ports: 8080 at the moblet
        // server and 8081 at the endpoint.
        File[] files = new File("stubs/moblet").listFiles();
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(files[i].toPath());
            if (!files[i].getName().endsWith(".png")) {
                bytes = new String(bytes, "ISO-8859-1").replace("localhost:8080", "localhost:" + server.getPort())
                        .replace("localhost:8081", "localhost:" + endpoint.getAddress().getPort()).getBytes("ISO-8859-1");
            }
            Files.write(new File(moblet, files[i].getName()).toPath(), bytes);
        }
        return startMidlet("MRE-Base-URL: http://127.0.0.1:" + server.getPort() + "/\n" + attributes);
    }

    /** Starts the MIDlet again with these JAD attributes beside MRE-Base-URL, its record stores kept. */
    protected static MIDPMoblet restartWith(String attributes) throws Exception {
        writeJad("MRE-Base-URL: http://127.0.0.1:" + server.getPort() + "/\n" + attributes);
        return restartMidlet();
    }

    /** Starts the MIDlet again in the same emulator, its record stores kept. */
    protected static MIDPMoblet restartMidlet() throws Exception {
        MIDPMoblet old = MIDPMoblet.getInstance();
        ((org.microemu.app.Common) field(org.microemu.app.Common.class, "instance")).initMIDlet(true);
        waitFor("the new MIDlet", () -> MIDPMoblet.getInstance() != old);
        return MIDPMoblet.getInstance();
    }

    /** The pixels of an image, 0xRRGGBB, row by row. */
    protected static int[] pixels(javax.microedition.lcdui.Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // getRGB gives ARGB values; masking off alpha lets the pixels compare with plain 0xRRGGBB
        // constants.
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    /** Paints the canvas, on the event thread, into an image and returns its pixels. */
    protected static int[] shot() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas().getWidth(), canvas().getHeight());
        // The paint goes through serially, so it happens on the event thread like the device's own
        // paints.
        serially(() -> canvas().paint(image.getGraphics()));
        return pixels(image);
    }

    /** How many requests the server got that start with the prefix. */
    protected static int requested(String prefix) {
        int n = 0;
        synchronized (server.requests) {
            // The count matches by prefix: requested("at=2") counts both "at=2 rid=banner.png" and
            // "at=2 rid=icon.png".
            for (int i = 0; i < server.requests.size(); i++) if (server.requests.get(i).startsWith(prefix)) n++;
        }
        return n;
    }

    /** What startApp does after the licence check. */
    protected static void install() {
        MIDPMoblet midlet = MIDPMoblet.getInstance();
        // The canvas is made current first, and the MilInstaller job then runs on JobScheduler, so
        // install() returns before the install ends and tests must wait for its screens.
        midlet.getDisplay().setCurrent(midlet.getMainCanvas());
        JobScheduler.schedule(new MilInstaller());
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds plus the time the checks take, and
        // fails with the name of what never came; an exception from the condition ends the wait at
        // once.
        for (int i = 0; i < 200; i++) {
            if (condition.call().booleanValue()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // A Class as owner reads a static field of that class, and any other object reads an
        // instance field of its own runtime class; getDeclaredField looks only in that one class,
        // not in its superclasses.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    protected static ScreenCanvas canvas() {
        return MIDPMoblet.getInstance().getMainCanvas();
    }

    protected static ListItem screen() throws Exception {
        return (ListItem) field(canvas(), "currentScreen");
    }

    protected static String title() throws Exception {
        return (String) field(canvas(), "title");
    }

    /** The alert on top of the canvas, or null. */
    protected static Alert alert() throws Exception {
        Stack stack = (Stack) field(canvas(), "screenStack");
        // Whatever is on top of screenStack is taken as an Alert, and an empty stack gives null.
        return stack.isEmpty() ? null : (Alert) stack.peek();
    }

    /** Holds every repaint, and so every slide frame, until the returned latch counts down. */
    protected static java.util.concurrent.CountDownLatch holdRepaints() {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // The blocking task is scheduled after repaintLater(0). A java.util.Timer runs its tasks
        // one at a time on a single thread, so every later task on repaintTimer waits until the
        // latch counts down.
        canvas().repaintLater(0);
        canvas().repaintTimer.schedule(new java.util.TimerTask() {
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
            }
        }, 0);
        return latch;
    }

    /** True when no screen is loading, no slide runs, no input is held back and no alert shows. */
    protected static boolean idle() throws Exception {
        return !((Boolean) field(canvas(), "paused")).booleanValue() && !canvas().isTransitioning()
                && !ScreenCanvas.isForceRefresh() && alert() == null;
    }

    protected interface Action {
        void run() throws Exception;
    }

    /** Runs an action on the display's event thread, as the device runs input and paints. */
    protected static void serially(final Action action) throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Holds an exception from the action so the test thread can rethrow it; Errors such as a
        // failed assertion inside the action are not caught here and so are not carried over.
        final Exception[] failure = new Exception[1];
        MIDPMoblet.getInstance().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        // Waits at most 10 seconds; on a timeout the action stays queued and the test fails.
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("the event thread is busy");
        if (failure[0] != null) throw failure[0];
    }

    /** Waits until a screen with this title shows, its slide done and no input held back. */
    protected static void waitForScreen(String title) throws Exception {
        waitFor("the screen " + title, () -> title.equals(title()) && idle());
    }

    /** Moves the selection to a row with DOWN and UP. */
    protected static void select(int row) throws Exception {
        // Each direction is tried at most 50 times, so a row past the end stops after 50 keys, and
        // a row that is never reached is not reported.
        for (int i = 0; i < 50 && screen().selectedIndex < row; i++) key(javax.microedition.lcdui.Canvas.DOWN);
        for (int i = 0; i < 50 && screen().selectedIndex > row; i++) key(javax.microedition.lcdui.Canvas.UP);
    }

    /** Moves the selection to a row, then presses FIRE. */
    protected static void choose(int row) throws Exception {
        select(row);
        key(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Presses a soft command of the canvas, named by its field, such as "okCommand". */
    protected static void command(String name) throws Exception {
        // The command is read from a static field of ScreenCanvas and handed to commandAction as
        // if it had been pressed on the canvas.
        command((Command) field(ScreenCanvas.class, name), canvas());
    }

    protected static void command(final Command command, final javax.microedition.lcdui.Displayable on) throws Exception {
        serially(() -> canvas().commandAction(command, on));
    }

    /** Presses the key of a game action, such as Canvas.FIRE. */
    protected static void key(int gameAction) throws Exception {
        // getKeyCode turns the game action into the device's key code, which keyPressed then
        // receives like a real key press.
        serially(() -> canvas().keyPressed(canvas().getKeyCode(gameAction)));
    }

    /** Goes home, opens the extra module again and checks the server saw no new request. */
    protected static void reopenExtraModuleWithoutRequests() throws Exception {
        command("homeCommand");
        waitForScreen("MRE Example");
        int requests = server.requests.size();
        // Row 3 of the index screen opens the extra module; an unchanged request count shows that
        // the second open needed no download.
        choose(3);
        waitForScreen("Extra module");
        org.junit.Assert.assertEquals(requests, server.requests.size());
    }
}
