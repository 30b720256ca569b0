package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Hashtable;

/**
 * Represents a colour and icon display style.
 */
public final class Style {
    /**
     * Default color values, in hexadecimal format.
     */
    private static Hashtable defaults = new Hashtable();
    /**
     * Colours are six hex digits with no prefix, read base 16 by getColor; "CCCCCC", for example,
     * becomes 13421772 (0xCCCCCC).
     */
    static
    {
        defaults.put("background", "CCCCCC");
        defaults.put("foreground", "000000");
        defaults.put("label", "000000");
        defaults.put("border", "000000");
        defaults.put("activebackground", "000000");
        defaults.put("activeforeground", "FFFFFF");
        defaults.put("activelabel", "FFFFFF");
        defaults.put("bannerbackground", "FFFFFF");
        defaults.put("scrollbarbackground", "000000");
        defaults.put("scrollbarforeground", "000000");
        defaults.put("scrollbarborder", "000000");
        defaults.put("alertbackground", "FFFFFF");
        defaults.put("alertforeground", "000000");
        defaults.put("alertborder", "000000");
    }
    
    /**
     * Colour and icon values for the style.
     */
    private Hashtable values = new Hashtable();    

    /**
     * Current style.
     */
    public static Style current = null;

    /**
     * Current style name.
     */
    public static String currentName = null;

    /**
     * ID for the style during parsing.
     */
    private String styleId;

    /**
     * Requested style name.
     */
    private static String requestedName = null;

    /**
     * Sets the name of the style to load as the default.
     * @param name name of the style to load
     */
    public static void setStyleName(final String name) {
        // Clearing the cache makes the next getStyle load the newly requested name instead of
        // returning the style cached for the old one.
        requestedName = name;
        current = null;
        currentName = null;
    }
    
    /**
     * Gets the default style, using the application setting.
     * @return Style object representing the default style
     */
    public static Style getStyle() {
        return loadStyle(requestedName);
    }
    
    /**
     * Loads a style object.
     * @param name name of the style to load
     * @return complete Style object
     */
    public static Style loadStyle(final String name) {
        // A null name reuses the cache only when that cache was also filled for a null name; a
        // style cached under a real name is not returned here.
        if (name == null && currentName == null && current != null) {
            return current;
        }
        
        if (name != null && name.equals(currentName)) {
            return current;
        }
        
        Style style = null;
        
        if (name != null) {
            final MIDPMoblet application = MIDPMoblet.getInstance();
            style = (Style) application.getResourceStore().load(name + ".style");
        }
        
        // Used when no name is given or the resource store has nothing under name + ".style".
        if (style == null) {
            style = MIDPMoblet.getDisplaySettings();
        }
        
        // The fallback is also cached under the requested name, so later calls with that name
        // return it without asking the store again.
        current = style;
        currentName = name;
        
        return style;
    }
    
    /**
     * Parse a style node. 
     * @param node module node index
     * @param xmldata XML data tree to parse from 
     */
    public static void parseStyle(final int node, final Document xmldata)
    {
        final Style style = new Style();
        final String id = xmldata.getAttribute(node, "id");
        
        style.styleId = id;
        
        // seek and next move the module's shared cursor, so it stays locked for the whole walk;
        // the Alert constructor locks the same object.
        synchronized (xmldata)
        {
            xmldata.select(node);
            
            boolean continueReading = true;
            
            do
            {
                xmldata.prepare();
                int eventType = xmldata.getEventType();
                
                try
                {
                    // Only event types 2 and 3 reach the "style" check below; any other event
                    // skips to the next one through continue.
                    switch (eventType) {
                    case 2:
                        if (xmldata.getName().equals("color")) {
                            style.putColor(xmldata.getAttribute("name"),
                                xmldata.getAttribute("value"));
                        } else if (xmldata.getName().equals("icon")) {
                            style.putIcon(xmldata.getAttribute("name"),
                                xmldata.getAttribute("value"));
                        }
                        break;
                    
                    case 3:
                        break;

                    default:
                        continue;
                    }

                    // a "style" tag ends the node
                    if (xmldata.getName().equals("style")) { continueReading = false; }
                } catch (Exception pe) {
                    // A failure is shown as a type 1 alert and reading goes on with the next
                    // event.
                    Alert alert = new Alert(pe.getMessage(), null, 1);
                    alert.show();
                }
            }
            while (continueReading);
        }
        
        final MIDPMoblet application = MIDPMoblet.getInstance();
        // Stored under the key that loadStyle looks up, so loadStyle(id) finds this style.
        application.getResourceStore().put(style.styleId + ".style", style);
        // Drops the cached style so a style reparsed under the current name is loaded again.
        current = null;
        currentName = null;
    }

    /**
     * Store a color.
     * @param name color name
     * @param data encoded color value
     */
    private void putColor(final String name, final String data) throws Exception {
        values.put(name, data);
    }

    /**
     * Get color value of item.
     * @param name color name
     * @return integer color value
     */
    public final int getColor(final String name) {
        String data = (String) values.get(name);
        
        // A name in neither table leaves data null, and Integer.parseInt then throws
        // NumberFormatException.
        if (data == null) {
            data = (String) defaults.get(name);
        }
        
        return Integer.parseInt(data, 16);
    }

    /**
     * Is this a gradient-filled style?
     * @return boolean gradient value
     */
    public final boolean isGradient() {
        final String gradient = (String) values.get("gradient");
        if (gradient == null) return false;
        // Only the exact value "on" counts; a missing or differently cased value gives false.
        return values.get("gradient").equals("on");
    }
    
    /**
     * Get a value from the style.
     * @param name data value to retrieve
     * @return string value for the item
     */
    public final String getValue(final String name) {
        return (String) values.get(name);
    }

    /**
     * Store an icon.
     * @param name icon name
     * @param data encoded icon value
     */
    private void putIcon(final String name, final String data) {
        // Icons and colours share one table, so a colour and an icon with the same name overwrite
        // each other and the last one parsed wins.
        values.put(name, data);
    }
}
