/*
 * Drives the installed example through the canvas as a user would and checks screens, form items
 * and drawn pixels. The moblet starts once for the class and each test begins back on the home
 * screen; manifest, the home screen's document, is where choices, text input and the date picker
 * write their values, so values set in one test stay for the next. Pixel checks read shot()
 * screenshots row by row.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elravan.mre.midp.MIDPMoblet;

/** Form items and what the canvas draws, with MRE-Triple-Menus on. */
public class FormTest extends MobletTestBase {
    private static Document manifest;

    @BeforeClass
    public static void start() throws Exception {
        startWithServer("MRE-Triple-Menus: true\nMRE-Module-Count: 2\n");
        install();
        waitForScreen("MRE Example");
        // Waits until the store drops "ins", so no test runs while the install is still writing.
        waitFor("the install to end", () -> MIDPMoblet.getInstance().getResourceStore().load("ins") == null);
        manifest = screen().document;
    }

    @Before
    public void home() throws Exception {
        waitForScreen(title());
        // More than one history entry means a deeper screen is open; homeCommand returns straight
        // to the home screen.
        if (canvas().historyCount > 1) command("homeCommand");
        waitForScreen("MRE Example");
    }

    private static int at(int[] pixels, int x, int y) {
        // Row-major index: y rows of canvas width, then x.
        return pixels[y * canvas().getWidth() + x];
    }

    private static int count(int[] pixels, int color) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) if (pixels[i] == color) n++;
        return n;
    }

    private static Displayable current() {
        return MIDPMoblet.getInstance().getDisplay().getCurrent();
    }

    /**
     * Index among the choice's children of the first one with selected="true", or -1 when none is.
     */
    private static int selectedOption(int choice) {
        int[] options = manifest.getChildren(choice);
        for (int i = 0; i < options.length; i++) {
            if ("true".equals(manifest.getAttribute(options[i], "selected"))) return i;
        }
        return -1;
    }

    @Test
    public void arrowsMoveTheSelectionScrollAndSetTheRowsCommands() throws Exception {
        choose(0);
        waitForScreen("Second");
        choose(7);
        waitForScreen("Long");
        shot();
        ListItem list = screen();
        assertEquals(0, list.firstVisible);
        // Selecting the row just past the last visible one scrolls by one, so firstVisible becomes
        // 1; going up to row 1, still visible, does not scroll, and row 0 scrolls back.
        select(list.visibleCount);
        assertEquals(1, list.firstVisible);
        assertTrue(list.isSelectedVisible());
        key(Canvas.UP);
        assertEquals(1, list.firstVisible);
        select(0);
        assertEquals(0, list.firstVisible);
        // text rows take no command of their own
        shot();
        assertEquals(0, canvas().lastCommand);

        command("homeCommand");
        waitForScreen("MRE Example");
        select(0);
        shot();
        assertEquals(16, canvas().lastCommand);
        for (int row = 0; row < 4; row++) key(Canvas.DOWN);
        shot();
        assertEquals(64, canvas().lastCommand);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        shot();
        assertEquals(64, canvas().lastCommand);
    }

    @Test
    public void choiceCyclesInPlaceOrOpensItsOptionList() throws Exception {
        // Node number of home row 4's choice; its options are that node's children, read through
        // selectedOption.
        int size = screen().childIndices[4];
        shot();
        int first = selectedOption(size);
        choose(4);
        // One press moves to the next of its three options, wrapping; two more presses make three
        // in all and bring it back to the first.
        assertEquals((first + 1) % 3, selectedOption(size));
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        assertEquals(first, selectedOption(size));

        int color = screen().childIndices[5];
        choose(5);
        // Row 5 opens its options as a list instead; choosing row 2 marks option 2 selected and
        // returns to the form, while cancel leaves the selection alone.
        waitFor("the option list", () -> ((FormScreen) screen()).optionsOpen && idle());
        assertEquals(5, screen().childIndices.length);
        shot();
        assertEquals(528, canvas().lastCommand);
        ListItem options = screen();
        choose(2);
        waitFor("the form", () -> screen() != options);
        waitForScreen("MRE Example");
        assertFalse(((FormScreen) screen()).optionsOpen);
        assertEquals(2, selectedOption(color));
        assertEquals("Blue", manifest.getAttribute(manifest.getChildren(color)[2], "label"));

        ListItem form = screen();
        choose(5);
        waitFor("the option list", () -> ((FormScreen) screen()).optionsOpen && idle());
        command("cancelCommand");
        waitFor("the form", () -> screen() != form);
        waitForScreen("MRE Example");
        assertEquals(2, selectedOption(color));
    }

    @Test
    public void textInputOpensATextBoxAndDoneWritesItsText() throws Exception {
        // Node of the text-input row; its value attribute is what done writes.
        int user = screen().childIndices[7];
        choose(7);
        waitFor("the text box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        assertEquals("User", box.getTitle());
        assertEquals("Ann", box.getString());
        assertEquals(20, box.getMaxSize());
        assertEquals(TextField.ANY, box.getConstraints());
        box.setString("Bob");
        command(ScreenCanvas.doneCommand, box);
        waitFor("the canvas", () -> current() == canvas());
        assertEquals("Bob", manifest.getAttribute(user, "value"));
        // the closed box writes nothing more: Left on another row leaves that row alone
        int size = screen().childIndices[4];
        choose(4);
        key(Canvas.LEFT);
        assertNull(manifest.getAttribute(size, "value"));

        choose(7);
        waitFor("the text box", () -> current() instanceof TextBox);
        box = (TextBox) current();
        box.setString("Zed");
        command(ScreenCanvas.cancelCommand, box);
        waitFor("the canvas", () -> current() == canvas());
        assertEquals("Bob", manifest.getAttribute(user, "value"));

        int pin = screen().childIndices[9];
        String[] names = { "numeric", "password", "url", "phonenumber", "email" };
        int[] constraints = { TextField.NUMERIC, TextField.PASSWORD, TextField.URL, TextField.PHONENUMBER, TextField.EMAILADDR };
        // Each constraint name set on the node maps to its TextField constant; the value is
        // cleared before each box is opened.
        for (int i = 0; i < names.length; i++) {
            manifest.setAttribute(pin, "constraint", names[i]);
            manifest.setAttribute(pin, "value", "");
            choose(9);
            waitFor("the text box", () -> current() instanceof TextBox);
            assertEquals(names[i], constraints[i], ((TextBox) current()).getConstraints());
            command(ScreenCanvas.cancelCommand, current());
            waitFor("the canvas", () -> current() == canvas());
        }
        // a password shows as stars
        manifest.setAttribute(pin, "constraint", "password");
        manifest.setAttribute(pin, "value", "1234");
        int[] digits = shot();
        manifest.setAttribute(pin, "value", "****");
        // With constraint password, "1234" and "****" draw the same pixels; with any, the digits
        // draw differently.
        assertArrayEquals(digits, shot());
        manifest.setAttribute(pin, "value", "1234");
        manifest.setAttribute(pin, "constraint", "any");
        assertFalse(java.util.Arrays.equals(digits, shot()));
    }

    private static String day(Calendar c) {
        // Calendar months count from 0, so January prints as 1, as in "1/15/2026".
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR);
    }

    @Test
    public void datePickerMovesByDayAndWeekAndWritesTheDateBack() throws Exception {
        int date = screen().childIndices[8];
        manifest.setAttribute(date, "value", "1/15/2026");
        choose(8);
        waitFor("the calendar", () -> screen() instanceof CalendarView && idle());
        Calendar calendar = ((CalendarView) screen()).calendar;
        assertEquals("1/15/2026", day(calendar));
        shot();
        // UP and DOWN move by a week and LEFT and RIGHT by a day: three weeks back from 1/15/2026
        // is 12/25/2025, a week on is 1/1/2026, a day back 12/31/2025, two days on 1/2/2026.
        key(Canvas.UP);
        key(Canvas.UP);
        key(Canvas.UP);
        assertEquals("12/25/2025", day(calendar));
        key(Canvas.DOWN);
        assertEquals("1/1/2026", day(calendar));
        key(Canvas.LEFT);
        assertEquals("12/31/2025", day(calendar));
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        assertEquals("1/2/2026", day(calendar));
        // FIRE writes the date back as month/day/year and returns to the form; cancel below
        // discards the moved day.
        key(Canvas.FIRE);
        waitForScreen("MRE Example");
        assertTrue(screen() instanceof FormScreen);
        assertEquals("1/2/2026", manifest.getAttribute(date, "value"));

        choose(8);
        waitFor("the calendar", () -> screen() instanceof CalendarView && idle());
        key(Canvas.RIGHT);
        command("cancelCommand");
        waitForScreen("MRE Example");
        assertEquals("1/2/2026", manifest.getAttribute(date, "value"));

        // February of a leap year has 29 days
        manifest.setAttribute(date, "value", "2/28/2028");
        choose(8);
        waitFor("the calendar", () -> screen() instanceof CalendarView && idle());
        key(Canvas.RIGHT);
        assertEquals("2/29/2028", day(((CalendarView) screen()).calendar));
        key(Canvas.RIGHT);
        assertEquals("3/1/2028", day(((CalendarView) screen()).calendar));
        command("cancelCommand");
        waitForScreen("MRE Example");

        choose(10);
        waitFor("the calendar", () -> screen() instanceof CalendarView && idle());
        // Row 10 opens on today's date.
        assertEquals(day(Calendar.getInstance()), day(((CalendarView) screen()).calendar));
        command("cancelCommand");
    }

    @Test
    public void textAreaLaysOutStyledWrappedTextAndScrolls() throws Exception {
        choose(2);
        waitForScreen("Text");
        shot();
        FormScreen text = (FormScreen) screen();
        assertTrue(new String(text.textBuffer).startsWith("Plain words, bold, italic, underlined."));
        int flags = 0;
        // Every third entry of spanInfo, from index 2, holds a span's style flags; together they
        // must cover five bits.
        for (int i = 2; i < text.spanCount; i += 3) flags |= text.spanInfo[i];
        assertEquals(1 | 2 | 4 | 8 | 16, flags);
        int visible = canvas().getHeight() - canvas().getBannerHeight() - canvas().getTitleHeight();
        assertTrue(text.contentHeight > visible);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        // scrollPosition goes negative as the content moves up, and UP stops at 0.
        assertTrue(text.scrollPosition < 0);
        key(Canvas.UP);
        key(Canvas.UP);
        assertEquals(0, text.scrollPosition);
        key(Canvas.UP);
        assertEquals(0, text.scrollPosition);
        key(Canvas.LEFT);
        waitForScreen("MRE Example");

        choose(0);
        waitForScreen("Second");
        choose(8);
        waitForScreen("About");
        shot();
        assertEquals("Saved.", new String(((FormScreen) screen()).textBuffer).trim());
        command("backCommand");
        waitForScreen("Second");
    }

    @Test
    public void canvasDrawsBannerTitleSelectionIconsScrollbarAndStyles() throws Exception {
        select(0);
        int[] home = shot();
        int w = canvas().getWidth();
        int banner = canvas().getBannerHeight(), title = canvas().getTitleHeight();
        assertEquals(0x000080, at(home, 0, 1));
        assertEquals(0x0000A0, at(home, w / 2, 1));
        assertEquals(0xFFFFFF, at(home, w / 2, 6));
        boolean text = false;
        for (int x = 0; x < w; x++) text |= at(home, x, banner + title / 2) == 0;
        assertTrue("title text", text);
        assertEquals(0xE0E0FF, at(home, 1, banner + 1));
        // the selected first row: gradient from activebackground, icon frame 0 (red)
        int row = banner + title;
        // A row is taken as one and a half line heights; at its middle the colour must differ from
        // the top edge's.
        int rowHeight = FontUtil.getLineHeight() * 3 / 2;
        assertEquals(0x3030A0, at(home, w - 60, row));
        assertNotEquals(0x3030A0, at(home, w - 60, row + rowHeight / 2));
        assertEquals(0xFF0000, at(home, 4 + 2, row + rowHeight / 2));
        // the scrollbar of the longer list
        assertEquals(0x000000, at(home, w - 2, row + 140));
        // the alert's icon, the same strip, moves to its next frame (green) as it is repainted
        Alert note = new Alert(MIDPMoblet.getInstance().getResourceStore().getEntry("note").index, manifest);
        Image first = Image.createImage(w, canvas().getHeight());
        Image next = Image.createImage(w, canvas().getHeight());
        serially(() -> {
            note.paint(first.getGraphics());
            note.paint(next.getGraphics());
        });
        assertEquals(0, count(pixels(first), 0x00C800));
        assertTrue(count(pixels(next), 0x00C800) > 0);
        // a frame picked by index shows on the image's first load too
        MIDPMoblet.getInstance().getResourceStore().deleteKey("resource.icon.multi");
        AnimatedImage indexed = AnimatedImage.load("icon[1]");
        Image frame = Image.createImage(10, 10);
        serially(() -> indexed.draw(frame.getGraphics(), 0));
        assertTrue(count(pixels(frame), 0x00C800) > 0);

        // a style named on the node overrides the manifest's; no gradient without it in the style
        Style.setStyleName("alt");
        choose(0);
        waitForScreen("Second");
        select(0);
        int[] second = shot();
        row = canvas().getBannerHeight() + canvas().getTitleHeight();
        assertEquals(0xFFE0E0, at(second, 1, row + rowHeight * 4));
        assertEquals(0x000000, at(second, w - 60, row + rowHeight / 2));
        // Puts the style back so later tests draw with "main".
        Style.setStyleName("main");
    }

    @Test(timeout = 20000)
    public void wrappedTextBreaksALongWordOnceAtAnyWidth() throws Exception {
        javax.microedition.lcdui.Graphics g = Image.createImage(10, 10).getGraphics();
        char[] word = "MMMMMMMMMM".toCharArray();
        int m = g.getFont().charWidth('M'), line = g.getFont().getHeight();
        // Ten Ms at a width of three Ms wrap as 3, 3, 3 and 1, four lines; at one M each line
        // holds a single M. The return value is the height used; the timeout fails a wrap that
        // makes no progress.
        assertEquals(4 * line, FontUtil.drawWrappedText(g, word, 0, 0, 3 * m, false, 0));
        assertEquals(10 * line, FontUtil.drawWrappedText(g, word, 0, 0, m, false, 0));
    }

    private static void show(Alert alert) throws Exception {
        // show runs on its own thread so the test can go on; the wait ends when the canvas reports
        // this alert.
        new Thread(() -> alert.show()).start();
        waitFor("the alert", () -> alert() == alert);
    }

    @Test
    public void alertsDrawOverTheScreenWithTheirCommandsAndScroll() throws Exception {
        // Expected command value for each alert type 0 to 5.
        int[] commands = { 32, 32, 32, 544, 512, 2048 };
        int w = canvas().getWidth(), h = canvas().getHeight();
        for (int type = 0; type < 6; type++) {
            Alert alert = new Alert("Message", null, type);
            show(alert);
            int[] pixels = shot();
            assertEquals(commands[type], canvas().lastCommand);
            // The alert box is centred: its height is maxHeight plus 12, and the title line sits 5
            // pixels below its top.
            int top = (h - (Alert.maxHeight + 12)) / 2;
            assertEquals(0xFFFFFF, at(pixels, 6, h / 2));
            if (type > 0) {
                boolean title = false;
                for (int x = 0; x < w; x++) title |= at(pixels, x, top + 5 + FontUtil.getLineHeight() / 2) == 0;
                assertTrue("default title of type " + type, title);
            }
            // Wakes any thread waiting on the alert's monitor before it is dismissed.
            synchronized (alert) {
                alert.notifyAll();
            }
            alert.dismiss();
            waitFor("the alert to go", () -> alert() == null);
        }

        StringBuffer text = new StringBuffer();
        // Forty sentences make a message taller than the alert so it can scroll; UP at the top
        // stays at 0.
        for (int i = 0; i < 40; i++) text.append("A long message line ").append(i).append(". ");
        Alert alert = new Alert(text.toString(), null, 1);
        show(alert);
        shot();
        key(Canvas.UP);
        assertEquals(0, alert.scrollOffset);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertTrue(alert.scrollOffset < 0);
        key(Canvas.UP);
        key(Canvas.UP);
        assertEquals(0, alert.scrollOffset);
        command("okCommand");
        waitFor("the alert to go", () -> alert() == null);

        // an alert with a timeout goes by itself
        choose(0);
        waitForScreen("Second");
        // Row 6 of the second screen shows an alert that goes by itself; the test expects type 1
        // and priority 0.
        choose(6);
        waitFor("the flash", () -> alert() != null);
        assertEquals(1, alert().type);
        assertEquals(0, alert().getPriority());
        waitForScreen("Second");
    }
}
