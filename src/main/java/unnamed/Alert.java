package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;

/**
 * Small dialog that displays a message to the user, with an optional
 * title and icon.
 */

public final class Alert implements KeyHandler {
    /**
     * Values of the type attribute, indexed by alert type.
     */
    private static final String[] typeNames = {
        "info", "warning",
        "error", "confirmation",
        "progress", "fatal"
    };

    /**
     * Default titles, indexed by alert type.
     */
    private static final String[] typeTitles = {
        "INFO", "WARNING",
        "ERROR", "CONFIRM", "PLEASE WAIT", "FATAL ERROR"
    };
    
    /**
     * Alert title.
     */
    private String title = null;
    
    /**
     * Message to display to the user.
     */
    private String message = null;
    
    /**
     * Image to display alongside the message.
     */
    private AnimatedImage icon = null;
    
    /**
     * Alert dialogue type
     */
    public int type = 0;
    
    /**
     * Visibility timeout, -1 if none.
     */
    public int timeout = -1;
    
    /**
     * Most recent key pressed.
     */
    public int lastKey = 32;
    
    /**
     * Maximum height of the bubble.
     */
    public static int maxHeight;

    /**
     * Width of the bubble.
     */
    public int textWidth;

    /**
     * Content height, for text and images.
     */
    public int contentHeight;

    /**
     * Screen height
     */
    public static final int screenHeight = MIDPMoblet.getInstance().getMainCanvas().getHeight();

    /**
     * Screen width
     */
    public static final int screenWidth = MIDPMoblet.getInstance().getMainCanvas().getWidth();

    /**
     * Content might overflow screen
     */
    public boolean overflowing = true;
    
    /**
     * Height of displayed text (in pixels)
     */
    public int lineHeight;
    
    /**
     * Scrolling offset on larger pages
     */
    public int scrollOffset = 0;
    
    /**
     * Whether a progress alert takes the progress priority.
     */
    public boolean hasProgress = true;

    /**
     * The associated style
     */
    public Style style = Style.getStyle();

    /**
     * Markup source the alert was built from.
     */
    public Document source = null;

    
    /**
     * Creates an info alert with no message, title or icon.
     */
    public Alert() {
    }

    /**
     * Creates an alert from a markup node.
     * @param node module node index
     * @param xmldata XML data tree to read from
     */
    public Alert(final int node, final Document xmldata) {
        this.source = xmldata;
        
        String timeoutAttr = null, styleAttr = null, imageAttr = null, titleAttr = null, typeAttr = null;
        
        if (source != null) {
            // Attributes are read and the cursor advanced under the module's lock, so no other
            // reader moves the cursor in between.
            synchronized (source) {
                source.select(node);
                timeoutAttr = source.getAttribute("timeout");
                styleAttr = source.getAttribute("style");
                imageAttr = source.getAttribute("image");
                titleAttr = source.getAttribute("title");
                typeAttr = source.getAttribute("type");
                source.prepare();
                
                // Only when the event after the node is of type 4 does its trimmed text become the
                // message.
                if (source.getEventType() == 4) {
                    message = source.getText().trim();
                }
            }
        }
        
        // process event attributes
        if (timeoutAttr != null) {
            try {
                timeout = Integer.parseInt(timeoutAttr);
            } catch (NumberFormatException nfe) {
                // An unparsable timeout means no timeout.
                timeout = -1;
            }
        }
        
        if (styleAttr != null) {
            style = Style.loadStyle(styleAttr);
        }
        
        if (imageAttr != null) {
            try {
                icon = AnimatedImage.load(imageAttr);
            } catch (Exception ioe) {
                // On failure icon stays null, and measure then falls back to the style's icon for
                // the type.
                icon = null;
            }
        }
        
        if (titleAttr != null) { title = titleAttr; }

        // process type attribute
        if (typeAttr != null) {
            // An unknown type name leaves the type at 0, which is info.
            for (int t = 0; t < typeNames.length; t += 1) {
                if (typeAttr.equals(typeNames[t])) {
                    type = t;
                }
            }
        }
        
    }
    
    /**
     * Initialize an alert.
     * @param message alert text
     * @param image alert image
     * @param type alert display type
     */
    public Alert(final String message, final AnimatedImage image, final int type) {
        this.message = message;
        this.icon = image;
        this.type = type;
    }

    /**
     * Measures the height of the alert bubble.
     * @param g screen graphics context
     * @return height of the bubble
     */
    private int measure(final Graphics g) {
        lineHeight = g.getFont().getHeight();
        contentHeight = 0;
        
        // pick the style's icon for the type
        if (icon == null || icon.getFrameHeight() == 0) {
            String iconName = null;
            
            switch (type) {
            case 0:
                iconName = style.getValue("info");
                break;
            
            case 1:
                iconName = style.getValue("warning");
                break;
            
            case 2:
                iconName = style.getValue("error");
                break;
            
            case 4:
                iconName = style.getValue("progress");
                break;
            
            case 5:
                iconName = style.getValue("fatal");
                break;
            }
            
            if (iconName != null) {
                icon = AnimatedImage.load(iconName);
            }
        }
        
        if (icon != null) {
            contentHeight += icon.getFrameHeight() + 5;
        }
        
        // measure the title if we have one
        g.setFont(FontUtil.boldFont);
        
        if (title != null) {
            // Only the returned height is used here; it is added to the content height.
            contentHeight += FontUtil.drawWrappedText(g, title.toCharArray(), 9, 10, textWidth - 10, false, Graphics.TOP|Graphics.LEFT);
            contentHeight += 5;
        }
        
        g.setFont(FontUtil.plainFont);
        
        if (message != null) {
            contentHeight += FontUtil.drawWrappedText(g, message.toCharArray(), 9, 10, textWidth - 10, false, Graphics.TOP|Graphics.LEFT);
            contentHeight += 5;
        }
        
        // One extra line height is always added to the content.
        contentHeight += lineHeight;

        // Relies on paint having set maxHeight to the screen limit beforehand; overflowing content
        // is capped at that limit.
        if (contentHeight > maxHeight) {
            overflowing = true;
            return maxHeight;
        }

        return contentHeight + 5;
    }

    /**
     * Paints the alert bubble.
     * @param g screen graphics context
     */
    public final void paint(final Graphics g) {
        // An alert built from a node keeps the style it was built with, its style attribute's or
        // the display style then; others take the display style now.
        if (source == null) style = Style.getStyle();

        // Must be set before measure, which compares against it and whose result then replaces it.
        // On a 176x208 screen the limit is 198 and textWidth is 165.
        maxHeight = screenHeight - 10;
        textWidth = screenWidth - 10 - 1;
        
        maxHeight = measure(g);
        // Centres the bubble vertically: a 100-pixel bubble on a 208-pixel screen starts at y =
        // 54.
        final int yOffset = (screenHeight - maxHeight) / 2;
        
        final int cx = g.getClipX();
        final int cy = g.getClipY();

        final int ch = g.getClipHeight();
        final int cw = g.getClipWidth();
        
        g.setColor(style.getColor("alertbackground"));
        g.fillRoundRect(4, yOffset, textWidth, maxHeight, 10, 10);
        
        g.setColor(style.getColor("alertborder"));
        g.drawRoundRect(4, yOffset, textWidth, maxHeight, 10, 10);

        int yo = yOffset + 5;

        // Shrinks width and height to the area inside the border for the text below, so 165
        // becomes 155.
        textWidth -= 10;
        maxHeight -= 12;

        yo += scrollOffset;

        if (icon != null) {
            final int w = icon.getFrameWidth();
            final int h = icon.getFrameHeight();
            
            // Centres the icon within the text area, offset by the 4-pixel margin and 5-pixel
            // padding.
            final int tx = 4 + 5 + (textWidth / 2 - w / 2);
            g.translate(tx, yo);
            
            // This clip is relative to the translated origin; its -scrollOffset matches the clip
            // AnimatedImage.draw sets for the same offset.
            g.setClip(0, -scrollOffset, cw, ch);
            
            try {
                icon.draw(g, scrollOffset);
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
            
            g.translate(-tx, -yo);
            
            // Limits the text to the inside of the bubble while it is scrolled.
            g.setClip(0, yo - scrollOffset - 2, textWidth + 8, maxHeight + 4);
            yo += h + 5;
        } else {
            g.setClip(4 + 3, yo - scrollOffset - 2, textWidth + 4, maxHeight + 4);
        }
        
        g.setColor(style.getColor("alertforeground"));
        g.setFont(FontUtil.boldFont);

        final int lineHeight = g.getFont().getHeight();

        if (title != null) {
            if (g.getFont().stringWidth(title) > textWidth) {
                yo += FontUtil.drawWrappedText(g, title.toCharArray(), textWidth / 2 + 4 + 5, yo, textWidth, true, Graphics.TOP|Graphics.HCENTER);
            } else {
                g.drawString(title, textWidth / 2 + 4 + 5, yo, Graphics.TOP|Graphics.HCENTER);
                yo += lineHeight;
            }
        } else {
            // Without a title, a default title is chosen by type, so type must lie within 0 to 5.
            g.drawString(typeTitles[type], textWidth / 2 + 4 + 5, yo, Graphics.TOP|Graphics.HCENTER);
            yo += lineHeight;
        }
        g.setFont(FontUtil.plainFont);

        if (message != null) {
            int mw = g.getFont().stringWidth(message);

            if (mw > textWidth) {
                FontUtil.drawWrappedText(g, message.toCharArray(), textWidth / 2 + 4 + 5, yo, textWidth, true, Graphics.TOP|Graphics.HCENTER);
            } else {
                final char[] msg = message.toCharArray();
                g.drawChars(msg, 0, msg.length, textWidth / 2 + 4 + 5, yo, Graphics.TOP|Graphics.HCENTER);
            }
        }
        
        // The caller's clip is restored before the arrow, which lies below the text clip.
        g.setClip(cx, cy, cw, ch);
        
        // arrow showing that more content can be scrolled to
        if (overflowing && scrollOffset + contentHeight > maxHeight + 10) {
            final int yy = (screenHeight - maxHeight) / 2;
            
            for (int t = 0; t < 3; t++) {
                g.drawLine(4 + 5 + textWidth / 2 - 2 + t*2, yy + maxHeight + 2 + t,
                    4 + 5 + textWidth / 2 + 7 - t*2, yy + maxHeight + 2 + t);
            }
        }
        
        if (icon != null && icon.animated) {
            // An animated icon moves one frame per paint, with the next paint requested after 500
            // ms.
            icon.nextFrame();
            MIDPMoblet.getInstance().getMainCanvas().repaintLater(500);
        }
    }

    /**
     * Return the priority flags associated with this alert.
     * @return int priority level
     */
    public final int getPriority() {
        // Confirmation returns 544, which is 512 | 32. Info, warning and error return 32 only
        // while they have no timeout, and 0 otherwise.
        switch (type) {
        case 0:
        case 1:
        case 2:
            if (timeout == -1) {
                return 32;
            }
            break;
        
        case 3:
            return 544;
            
        case 4:
            if (hasProgress) {
                return 512;
            }
            break;
            
        case 5:
            return 2048;
        }

        return 0;
    }
    
    /**
     * Updates the type and message of this alert and shows it again.
     * Error, warning and fatal alerts keep their type and message.
     * @param type new alert type
     * @param txt new message
     */
    public final synchronized void update(final int type, final String txt) {
        // An identical update does nothing and does not show the alert again.
        if (this.type == type && this.message != null && this.message.equals(txt)) {
            return;
        }
        // Error, warning and fatal alerts keep their content, but their timeout is still cleared
        // and they are shown again below.
        if (this.type != 2 && this.type != 1 && this.type != 5) {
            this.type = type;
            this.message = txt;
        }
        this.timeout = -1;
        show();
    }

    /**
     * Display the alert.
     */
    public final void show() {
        MIDPMoblet.getInstance().getMainCanvas().pushScreen(this);
    }
    
    /**
     * Dismiss the present alert.
     */
    public final void dismiss() {
        MIDPMoblet.getInstance().getMainCanvas().removeScreen(this);
    }

    /**
     * Handles scrolling keys and dismissal of the alert.
     * @param key key code
     */
    public final void handleKey(final int key) {
        switch (key) {
        case 210:
            // scrollOffset is 0 or negative; scrolling up moves it back toward 0 one line at a
            // time.
            if (scrollOffset < 0) {
                scrollOffset += lineHeight;
                MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            }
            return;

        case 211:
            // Scrolling down is allowed only while content still reaches past the visible area.
            if (overflowing && scrollOffset + contentHeight > maxHeight + 10) {
                scrollOffset -= lineHeight;
                MIDPMoblet.getInstance().getMainCanvas().repaintLater(0);
            }
            return;
            
        case 512:
            // Cancels the running jobs, dismisses this alert, then falls through so the key is still
            // recorded.
            JobScheduler.cancelAll();
            dismiss();
            // falls through
            
        default:
            lastKey = key;
        }
    }
}
