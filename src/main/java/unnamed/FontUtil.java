package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A class of utility methods and static fields for use with the
 * J2ME <code>Font</code> class.
 */
public final class FontUtil {

    /**
     * The plain proportional font at the default size.
     */
    public static Font plainFont = Font
            .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font
                    .getDefaultFont().getSize());

    /**
     * The bold proportional font at the default size, or the plain font
     * if bold text isn't wider than plain text.
     */
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.getDefaultFont().getSize());

    /**
     * The italic proportional font at the default size.
     */
    public static Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_ITALIC, Font.getDefaultFont().getSize());

    /**
     * The underlined proportional font at the default size.
     */
    public static Font underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_UNDERLINED, Font.getDefaultFont().getSize());

    /**
     * The cached maximum font height, or -1 if not yet computed.
     *
     * @see     #getLineHeight()
     */
    private static int lineHeight = -1;

    static {
        // Equal widths for 'W' are taken to mean the device has no distinct bold face, so the
        // plain font is used in its place.
        if ((boldFont.charWidth('W')) == (plainFont.charWidth('W'))) {
            boldFont = plainFont;
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the maximum pixel height of all font characters.
     *
     * @return  the maximum pixel height of all font characters.
     */
    public static int getLineHeight() {

        // The height is computed once from all four fonts and cached, so one line height fits any
        // of the styles.
        if (lineHeight == -1) {
            int plainFontHeight = plainFont.getHeight();
            int italicFontHeight = italicFont.getHeight();
            int boldFontHeight = boldFont.getHeight();
            int underlinedFontHeight = underlinedFont.getHeight();

            int plainItalicHeight = (plainFontHeight > italicFontHeight) ? plainFontHeight : italicFontHeight;
            int boldUnderlinedHeight = (boldFontHeight > underlinedFontHeight) ? boldFontHeight : underlinedFontHeight;

            lineHeight = (plainItalicHeight > boldUnderlinedHeight) ? plainItalicHeight : boldUnderlinedHeight;
        }
        return lineHeight;
    }

    /**
     * Fills a rectangle with the current colour, brightened gradually
     * across the rectangle when gradients are enabled; otherwise fills
     * it plainly.
     *
     * @param   g the Graphics instance on which to fill the gradient rectangle.
     * @param   x the x-coordinate representing the leftmost point of the rectangle.
     * @param   y the y-coordinate representing the topmost point of the rectangle.
     * @param   width the width of the gradient rectangle.
     * @param   height the height of the gradient rectangle.
     * @param   vertical whether the gradient should run vertically.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width,
            int height, boolean vertical) {

        // Gradients need both the MRE-Show-Gradient attribute and the current style to allow them.
        boolean gradient = MIDPMoblet.getInstance().showGradient()
                && Style.getStyle().isGradient();
        if (gradient) {
            int lastColor = g.getColor();
            int incR = 0, incG = 0, incB = 0;
            if (vertical) {
                // The loop runs from row y + height - 1 up to y, drawing height rows. Each row
                // adds 2 to every channel, so the bottom row is the base colour and rows lighten
                // upward. For example, with base red 0x33, the 11th row drawn has red 0x33 + 20 =
                // 0x47.
                for (int i = y + height - 1; i >= y; i--) {
                    // The alpha bits are kept, and each channel is capped at 0xff so it cannot
                    // carry into the next channel.
                    g.setColor((lastColor & 0xff000000)
                    + (Math.min(0xff, ((lastColor & 0x00ff0000) >> 16)
                            + incR) << 16) + (Math.min(0xff,
                            ((lastColor & 0x0000ff00) >> 8) + incG) << 8)
                            + Math.min(0xff, (lastColor & 0x000000ff) + incB));
                    g.fillRect(x, i, width, 1);
                    incR += 2;
                    incG += 2;
                    incB += 2;
                }
                // The caller's colour is restored and the top row is redrawn in it, giving a
                // base-colour edge.
                g.setColor(lastColor);
                g.fillRect(x, y, width, 1);
            } else {
                // This is the same scheme right to left but adds 20 per column, so a channel
                // starting at 0 saturates after 13 columns (13 × 20 = 260).
                for (int i = x + width - 1; i >= x; i--) {
                    g.setColor((lastColor & 0xff000000)
                    + (Math.min(0xff, ((lastColor & 0x00ff0000) >> 16)
                            + incR) << 16) + (Math.min(0xff,
                            ((lastColor & 0x0000ff00) >> 8) + incG) << 8)
                            + Math.min(0xff, (lastColor & 0x000000ff) + incB));
                    g.fillRect(i, y, 1, height);
                    incR += 20;
                    incG += 20;
                    incB += 20;
                }
                // The colour is restored and the left column is redrawn in the base colour.
                g.setColor(lastColor);
                g.fillRect(x, y, 1, height);
            }
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Draws the specified character array at a specific location,
     * wrapping characters across multiple lines if the rendered text
     * is wider than the bounds specified by the width parameter.
     *
     * @param   g the Graphics instance on which to draw the specified text.
     * @param   b the character array corresponding to the text to draw.
     * @param   x the x coordinate anchor for the text.
     * @param   y the y coordinate anchor for the text.
     * @param   width the width of the text being displayed
     * @param   captionDraw whether or not to actually draw the characters
     * specified by b, or simply to calculate the dimensions of the corresponding text.
     * @param   anchor specifies the effect that the x and y anchor should have on the text.
     *
     * @return  the height of the text.
     */
    public static int drawWrappedText(Graphics g, char[] b, int x, int y,
            int width, boolean captionDraw, int anchor) {

        int totalHeight = 0;
        // If we simply need a quick rendering of the full line.
        if ((g.getFont()).charsWidth(b, 0, b.length) < width) {
            if (captionDraw)
                g.drawChars(b, 0, b.length, x, y, anchor);
            return (g.getFont()).getHeight();
        }

        // Otherwise, we have to do some more intelligent word wrapping.
        int lineHeight = (g.getFont()).getHeight();
        // start and end are inclusive indices into b. A line ends at the last space that fits, or
        // at the last fitting character when there is no space to break on.
        int start = 0, end = 1, charCount = b.length;

        // While we aren't done with the entire character array.
        while (end < charCount - 1) {
            // Until we fill the space specified by the width of the line, or hit the end of the
            // character array, scan through the character array.
            int lastSpace = -1;
            // A line holds at least its first character.
            end = start;
            for (int i = start + 1; i < charCount; i++) {
                // Check the width of the current line so far, including the current character.
                int area = (g.getFont()).charsWidth(b, start, i + 1 - start);

                // If the calculated area still fits within the width of the line.
                if (area <= width) {
                    // If the current character is a space, remember this to possibly end the current line on.
                    if (b[i] == ' ')
                        lastSpace = i;
                    end = i;
                } else {
                    // If we've broken the line using the current character, adjust the end of
                    // the line to the previous instance of a space character.
                    if (lastSpace != -1 && lastSpace < charCount - 1) {
                        end = lastSpace;
                    }
                    break;
                }
            }

            // Render the current line if necessary.
            if (captionDraw) {
                // trim drops the space the line broke on and any leading space.
                g.drawString((new String(b, start, end - start + 1)).trim(), x,
                        y, anchor);
            }
            totalHeight += lineHeight;
            y += lineHeight;
            // The next line begins after the break character.
            start = end + 1;
        }
        return totalHeight;
    }
}
