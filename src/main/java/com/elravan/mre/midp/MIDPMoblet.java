package com.elravan.mre.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppConfig;
import unnamed.Alert;
import unnamed.LicenseCheck;
import unnamed.ObjectCache;
import unnamed.RecordStoreCache;
import unnamed.ScreenCanvas;
import unnamed.JobScheduler;
import unnamed.MilInstaller;
import unnamed.Style;

/**
 * The MIDlet entry point for Java ME MIDP platforms.
 */
public class MIDPMoblet extends MIDlet {

    /**
     * The singleton MIDPMoblet instance for this process.
     */
    private static MIDPMoblet currentInstance = null;

    /**
     * The RecordStoreCache system used on all MIDP platforms.
     */
    public RecordStoreCache resourceStore;

    /**
     * The ObjectCache system used on all MIDP platforms.
     */
    public ObjectCache objectCache;

    /**
     * The ScreenCanvas used on all MIDP platforms.
     */
    private ScreenCanvas mainCanvas;

    /**
     * The main AppConfig instance used on all MIDP platforms.
     */
    public AppConfig config;

    /**
     * Whether or not we're in debug mode.
     */
    public boolean debugEnabled = false;

    /**
     * Whether or not the Moblet has been started.
     */
    public static boolean started = false;

    /**
     * The current debug displayMode. Starts out as 1 (memory usage).
     */
    public static int displayMode = 1;

    /**
     * A list of names and System properties used when rendering debug messages.
     *
     * @see     #nextDisplayMode
     */
    private static final String[] propertyLabels = {
                        "microedition.platform", "platform",
                        "microedition.encoding", "encoding",
                        "microedition.configuration", "conf",
                        "microedition.profiles", "profiles",
                        "microedition.locale", "locale",
                        "microedition.io.file.FileConnection.version", "FileConnection",
                        "microedition.pim.version", "PIM",
                        "microedition.location.version", "ALI",
                        "microedition.sip.version", "SIP",
                        "microedition.m3g.version", "M3g",
                        "microedition.jtwi.version", "JTWI",
                        "wireless.messaging.sms.smsc", "smsc",
                        "microedition.hostname", "hostname",
                        "wireless.messaging.mms.mmsc", "mmsc"
    };

    /**
     * Cached "microedition.platform" attribute. It is null until getPlatform first runs, then
     * holds the value, or "" when absent, and is never null again.
     */
    private String platform = null;

    /**
     * Our User ID, or null if no User ID is set.
     */
    public String userId;

    /**
     * Tracks whether or not the MRE-Show-Gradient MIDlet
     * attribute is present and false.
     */
    public byte gradientState = -1;

    /**
     * The base URL for this Moblet, or null if no base URL is set.
     */
    public String baseUrl;

    /**
     * Tracks whether or not the MRE-Should-Buffer MIDlet
     * attribute is present and false.
     */
    public byte bufferState = -1;

    /**
     * Tracks whether or not the MRE-Catch-Key-Released MIDlet
     * attribute is false or unspecified.
     */
    public byte catchKeyState = -1;

    /**
     * The total number of modules in this Moblet.
     */
    public int moduleCount;

    /**
     * Whether or not this Moblets should always display three menu buttons.
     */
    public byte tripleMenuState = -1;

    /**
     * Extra information added to URL's sent by this Moblet.
     */
    public String urlAddition = null;

    /**
     * The style of this moblet.
     *
     * @see     Style
     */
    private static Style displaySettings = null;

    /**
     * Whether or not we're running on an ME4SE platform.
     */
    public boolean me4se = false;

    // -------------------------------------------------------------------------

    /**
     * Constructs the singleton MIDPMoblet instance for this process.
     */
    public MIDPMoblet() {

        // Initialize the singleton.
        currentInstance = this;

        // Load the Moblet base URL and module count if set; also,
        // load and save the user id.
        baseUrl = getAppProperty("MRE-Base-URL");
        // moduleCount stays 0 when the attribute is absent or empty. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        String moduleCountString = getAppProperty("MRE-Module-Count");
        if (moduleCountString != null && !moduleCountString.equals("")) {
            moduleCount = Integer.parseInt(moduleCountString);
        }

        // A user id already in the resource store wins over the MRE-User-ID attribute. setUserId
        // ignores a null or "0" attribute value.
        if (getUserId() == null) {
            String loadedUserId = getAppProperty("MRE-User-ID");
            setUserId(loadedUserId);
        }

        // getPlatform never returns null, so equals needs no null check here.
        if (getPlatform().equals("ME4SE")) me4se = true;
    }

    // -------------------------------------------------------------------------

    /**
     * Initializes the main MIDlet.
     */
    public final void startApp() throws MIDletStateChangeException {

        // The platform calls startApp again after each pause, and this flag keeps the canvas and
        // installer from being set up twice. A failed license check leaves it false, so the next
        // startApp checks again.
        if (started) return;

        int attemptCount = 0;
        boolean valid = false;
        // Only show the main canvas and schedule the installer if the license check passes.
        valid = LicenseCheck.check();
        if (valid) {
            getDisplay().setCurrent(getMainCanvas());
            JobScheduler.schedule(new MilInstaller());
            started = true;
        }
    }

    /**
     * Tells the application to pause.
     */
    public final void pauseApp() {

        // Nothing is released and started stays true, so resuming only reaches startApp's early
        // return.
        notifyPaused();
    }

    /**
     * Tells the application to terminate.
     *
     * @param   unconditional Whether or not to terminate the Moblet unconditionally.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

        // Clear the RMS on ME4SE.
        if (me4se) {
            // Deletion walks the key array read here. Null slots are skipped, and a failing key is
            // ignored so the remaining keys are still tried.
            String[] resourceKeys = getResourceStore().keys;
            for (int i = 0; i < resourceKeys.length; i++) {
                try {
                    if (resourceKeys[i] != null) {
                        getResourceStore().deleteKey(resourceKeys[i]);
                    }
                } catch (Exception e) { }
            }
            JobScheduler.cancelAll();
        }
        notifyDestroyed();
        // started is static, so it is reset for any later instance in the same VM.
        started = false;
    }

    /**
     * Terminates this MIDlet.
     */
    public final void exit() {

        try {
            // The call is always unconditional, so the state-change exception is not expected and
            // is dropped.
            destroyApp(true);
        } catch (MIDletStateChangeException msce) {
            // ignore
        }
    }

    /**
     * Retrieves the Display instance for this MIDlet.
     *
     * @return the current Display instance for this MIDlet
     */
    public final Display getDisplay() {

        return Display.getDisplay(this);
    }

    /**
     * Retrieves an Image by its resource key name. The image is loaded
     * from the RecordStoreCache, first as a cached Image instance and
     * otherwise from its stored byte[] form, which is then converted
     * and cached as an Image.
     *
     * @param   imageKey The name of the image to load.
     * @return  the specified image, or null if the image doesn't exist.
     * @see     RecordStoreCache
     */
    public final Image loadImage(String imageKey) {

        if (imageKey == null) return null;

        // Attempt to load the cached Image instance.
        RecordStoreCache resourceCache = getResourceStore();
        // Each image uses two keys: "resource.<key>.obj" holds a decoded Image and
        // "resource.<key>" holds the raw encoded bytes.
        Image image = (Image) resourceCache.load("resource." + imageKey + ".obj");
        if (image != null) {
            return image;
        } else {
            // If the image isn't cached as an Image object, attempt to
            // load the resource as a byte[] (the native stored representation).
            Object resource = resourceCache.load("resource." + imageKey);
            if (resource != null) {
                // The raw entry is assumed to be a byte[]. Bytes that are not a decodable image
                // make createImage throw IllegalArgumentException.
                image = Image.createImage((byte[]) resource, 0, ((byte[]) resource).length);
                // Cache the Image instance to avoid having to convert from
                // the native storage representation repeatedly.
                resourceCache.put("resource." + imageKey + ".obj", image);
                return image;
            }
            // If the image isn't even available as a resource, return null.
            return null;
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the singleton MIDPMoblet instance for this process.
     *
     * @return  the singleton <code>MIDPMoblet</code> instance for this process.
     */
    public final static MIDPMoblet getInstance() {

        return MIDPMoblet.currentInstance;
    }

    // -------------------------------------------------------------------------

    /**
     * Returns the RecordStoreCache system used on all MIDP platforms.
     *
     * @return  the RecordStoreCache system used on all MIDP platforms.
     */
    public final RecordStoreCache getResourceStore() {

        if (resourceStore == null) resourceStore = new RecordStoreCache();
        return resourceStore;
    }

    /**
     * Returns the ScreenCanvas currently used on all MIDP platforms.
     *
     * @return  the canvas used on all MIDP platforms.
     */
    public final ScreenCanvas getMainCanvas() {

        if (mainCanvas == null) mainCanvas = new ScreenCanvas();
        return mainCanvas;
    }

    /**
     * Returns the ObjectCache system used on all MIDP platforms.
     *
     * @return  the ObjectCache system used on all MIDP platforms.
     */
    public final ObjectCache getObjectCache() {

        if (objectCache == null) objectCache = new ObjectCache();
        return objectCache;
    }

    /**
     * Returns the AppConfig instance used on all MIDP platforms.
     *
     * @return  the main AppConfig instance used on all MIDP platforms.
     */
    public final AppConfig getConfig() {

        if (config == null) config = new AppConfig();
        return config;
    }

    /**
     * Sets whether or not the debugEnabled flag is set.
     *
     * @param   debugEnabledString the <code>true</code> or <code>false</code> String.
     */
    public final void setDebugEnabled(String debugEnabledString) {

        // Only the exact, case-sensitive string "true" enables debugging; null or anything else
        // disables it.
        debugEnabled = (debugEnabledString == null) ? false : (debugEnabledString.equals("true")) ? true : false;
    }

    /**
     * Returns the debug information for the current display mode.
     *
     * @return  the debug information for the current display mode.
     */
    public final String toString() {

        try {
            // Modes 0 to 2 are fixed. From mode 3 on, mode n shows propertyLabels[2(n-3)] with its
            // label at [2(n-3)+1], so mode 3 shows "platform".
            switch (displayMode) {
                case 0:
                     return "UserId: " + getUserId();
                case 1:
                     return memoryInfo();
                case 2:
                     return "Should Buffer: " + shouldBuffer();
                default:
                    String key, label;
                    key = propertyLabels[2 * (displayMode - 3)];
                    label = propertyLabels[2 * (displayMode - 3) + 1];
                    // An unset property appears as the text "null".
                    return label + " " + System.getProperty(key);
            }
        } catch (Exception e) {
            // Any failure becomes a one-line message, so the debug display still has text to show.
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        }
    }

    /**
     * Returns the "microedition.platform" application property, or an
     * empty string if it isn't available.
     *
     * @return  the "microedition.platform" application property.
     */
    public final String getPlatform() {

        if (platform == null) {
            try {
                // This is read as an application attribute through getAppProperty, not through
                // System.getProperty.
                String devplatform = getAppProperty("microedition.platform");
                platform = (devplatform != null) ? devplatform : "";
            } catch (Exception e) {
                platform = "";
            }
        }
        return platform;
    }

    /**
     * Tells the MIDPMoblet to cycle the debug display to the next mode.
     *
     * @see     #propertyLabels
     */
    public final static void nextDisplayMode() {

        // propertyLabels holds 28 entries, which is 14 pairs shown by modes 3 to 16, so the mode
        // after 16 is 0.
        if (displayMode == 2 + (propertyLabels.length) / 2) {
            displayMode = 0;
        } else {
            displayMode++;
        }
    }

    /**
     * Returns a String describing the current usage of heap memory.
     *
     * @return  a string describing the current usage of heap memory.
     * @see     #displayMode
     */
    public static final String memoryInfo() {

            long freeMemory, totalMemory;
            freeMemory = Runtime.getRuntime().freeMemory();
            totalMemory = Runtime.getRuntime().totalMemory();
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            sb.append(freeMemory/1024);
            sb.append("k/");
            sb.append(totalMemory/1024);
            sb.append("k) ");
            // The multiply comes before the divide so integer division does not truncate to 0. For
            // example, 524288 free of 2097152 total gives "(512k/2048k) 75% Used".
            sb.append(((totalMemory - freeMemory) * 100)/totalMemory);
            sb.append("% Used");
            return sb.toString();
    }

    /**
     * Sets the user id.
     *
     * @param userId the new user id.
     */
    public final void setUserId(String userId) {

        // "0" counts as no user id, so nothing is stored or changed.
        if (userId == null || userId.equals("0")) return;

        String existingId = getUserId();
        // The id is written only when it changes, which spares a record store write on repeated
        // calls.
        if (existingId == null || !existingId.equals(userId)) {
            try {
                // The id is encoded with the platform default charset, the same one getUserId
                // decodes with. A failed save is ignored, and the id still changes in memory.
                getResourceStore().save("uid.bytes", userId.getBytes(), true);
            } catch (RecordStoreException e) {
            }
            getResourceStore().put("uid", userId);
            this.userId = userId;
        }
    }

    /**
     * Returns the userId value.
     *
     * @return the user id.
     */
    public final String getUserId() {

        // The id is read from the store only while null; once set, it is never reloaded.
        if (userId == null) {
            byte[] uid = (byte[]) getResourceStore().load("uid.bytes");
            if (uid != null) {
                userId = new String(uid);
            }
        }
        return userId;
    }

    /**
     * Returns whether or not to draw gradients on this moblet.
     *
     * @return whether or not to draw gradients on the Moblet.
     */
    public final boolean showGradient() {

        // Tri-state cache: -1 means not yet read, 0 means off, 1 means on. Only a trimmed "false"
        // turns gradients off; an absent or any other value leaves them on.
        if (gradientState == -1) {
            String showGradient = getInstance().getAppProperty(
                    "MRE-Show-Gradient");
            if (showGradient != null && showGradient.trim().equals("false")) {
                gradientState = 0;
            } else {
                gradientState = 1;
            }
        }

        if (gradientState == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether or not this Moblet should buffer.
     *
     * @return whether or not this Moblet should buffer.
     */
    public final boolean shouldBuffer() {

        // Same tri-state as gradientState: only a trimmed "false" disables buffering.
        if (bufferState == -1) {
            String shouldBuffer = getInstance().getAppProperty(
                    "MRE-Should-Buffer");
            if (shouldBuffer != null && shouldBuffer.trim().equals("false")) {
                bufferState = 0;
            } else {
                bufferState = 1;
            }
        }

        if (bufferState == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether or not this Moblet should catch key release events.
     *
     * @return whether or not this Moblet should catch key release events.
     */
    public final boolean isCatchKeyReleased() {

        // This has the opposite default to the two above. Only a trimmed "true" enables it, and an
        // absent attribute means off.
        if (catchKeyState == -1) {
            String catchKeyReleased = getInstance().getAppProperty(
                    "MRE-Catch-Key-Released");
            if (catchKeyReleased != null &&
                 catchKeyReleased.trim().equals("true")) {
                catchKeyState = 1;
            } else {
                catchKeyState = 0;
            }
        }

        if (catchKeyState == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether or not this moblet should always display three buttons.
     *
     * @return whether or not this Moblet should always display three buttons.
     */
    public final boolean isTripleMenus() {

        // Only a trimmed "true" enables triple menus; an absent attribute means off.
        if (tripleMenuState == -1) {
            String tripleMenus = getInstance().getAppProperty(
                    "MRE-Triple-Menus");
            if (tripleMenus != null &&
                 tripleMenus.trim().equals("true")) {
                tripleMenuState = 1;
            } else {
                tripleMenuState = 0;
            }
        }

        if (tripleMenuState == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the additional data to send with URLs on this Moblet.
     *
     * @return the additional data to send with URLs.
     */
    public final String getUrlAddition() {

        // An absent attribute is cached as "", so the attribute is read only once.
        if (urlAddition == null) {
            urlAddition = getInstance().getAppProperty("MRE-URL-Addition");
            if (urlAddition != null) {
                urlAddition = urlAddition.trim();
            } else {
                urlAddition = "";
            }
        }
        return urlAddition;
    }

    /**
     * Returns the singleton Style instance for this Moblet.
     *
     * @return the singleton Style instance for this Moblet.
     */
    public final static Style getDisplaySettings() {

        // The field is static, so one Style is shared by every instance.
        if (displaySettings == null) displaySettings = new Style();
        return displaySettings;
    }

    /**
     * Tells the user that the current Moblet has expired, clears the
     * resource store and exits.
     *
     * @see     #getExpiration
     * @see     #setExpiration
     */
    public final void showExpired(Alert alert) {

        // The message is posted before the store is cleared and the VM exits; update waits until
        // Exit on this alert releases it.
        expiredAlert = alert;
        alert.update(5, "This moblet has expired.");
        getResourceStore().clear();
        System.exit(0);
    }

    /**
     * Returns the expiration time of the current Moblet.
     *
     * @return  the expiration time of the current Moblet, in milliseconds
     *          since the epoch, or 0 if none is stored.
     * @see     #setExpiration
     */
    public final long getExpiration() {

        // -1 means not yet loaded and 0 means nothing stored. The 8 bytes are big-endian, each
        // masked with 0xff to stop sign extension; for example, 00 00 00 00 00 00 01 2C decodes to
        // 300. A record shorter than 8 bytes throws ArrayIndexOutOfBoundsException.
        if (expiration == -1) {
            byte[] expbytes = (byte[]) getResourceStore().load("moblet_expiration");
            if (expbytes != null) {
                // The stored bytes are big-endian.
                expiration = ((((((((long) expbytes[0] & 0xff) << 8 | ((long) expbytes[1] & 0xff)) << 8
                             | ((long) expbytes[2] & 0xff)) << 8 | ((long) expbytes[3] & 0xff)) << 8
                             | ((long) expbytes[4] & 0xff)) << 8 | ((long) expbytes[5] & 0xff)) << 8
                             | ((long) expbytes[6] & 0xff)) << 8 | ((long) expbytes[7] & 0xff);
            } else {
                expiration = 0;
            }
        }
        return expiration;
    }

    /**
     * Sets the expiration time of the current Moblet.
     *
     * @param   expiration the expiration time, in milliseconds since the epoch.
     * @see     #getExpiration
     */
    public final void setExpiration(long expiration) {

        // getExpiration loads the stored value first, so an unchanged value causes no write.
        if (getExpiration() != expiration) {
            // The field is set before the parameter is shifted below, so it keeps the full value.
            // A failed save leaves the field updated but the store unchanged.
            this.expiration = expiration;
            byte[] expbytes = new byte[8];
            // The lowest byte goes last, matching getExpiration's big-endian order. For example,
            // 300 gives bytes[6] = 0x01 and bytes[7] = 0x2C.
            expbytes[7] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[6] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[5] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[4] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[3] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[2] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[1] = (byte) (expiration);
            expiration = expiration >>> 8;
            expbytes[0] = (byte) (expiration);
            try {
                getResourceStore().save("moblet_expiration", expbytes, true);
            } catch (RecordStoreException rse) {
            }
        }
    }

    /**
     * Displays a warning to the user if the current moblet has an upcoming expiration date.
     *
     * @param   alert The Alert instance on which to display the error message.
     * @see     #getExpiration
     * @see     #setExpiration
     */
    public final void warnIfExpiring(Alert alert) {

        // The warning is shown at most once per instance. The flag is set only when a warning is
        // actually posted, so later calls keep checking until one is due.
        if (!expiryWarningShown) {
            long expiration = getExpiration();
            long current = System.currentTimeMillis();
            // 0 means no expiration is stored, so no warning is given.
            if (expiration != 0) {
                String expiryWarning = ((MIDlet) getInstance())
                        .getAppProperty("Moblet-Expiry-Warning");
                if (expiryWarning != null) {
                    expiryWarning = expiryWarning.trim();
                }
                if (expiryWarning != null && !expiryWarning.equals("")) {
                    int warningDays = 0;
                    try {
                        // An unparseable value is reported and leaves warningDays at 0, so the
                        // warning comes only once the expiration time has passed.
                        warningDays = Integer.parseInt(expiryWarning);
                    } catch (Exception e) {
                        alert.update(2, e.getClass().getName()
                                + " " + e.getMessage());
                    }
                    final int MILLIS_IN_DAY = 60 * 60 * 24 * 1000;
                    // The long cast keeps warningDays * MILLIS_IN_DAY from overflowing int; 30
                    // days is 2,592,000,000, which is above Integer.MAX_VALUE.
                    if ((current + ((long) warningDays * MILLIS_IN_DAY)) > expiration) {
                        // Integer division truncates toward zero. 36 hours left gives 1 day, while
                        // 20 hours left or a past expiration gives 0 or less, shown as "today".
                        int daysLeft = (int) ((expiration - current)
                                / MILLIS_IN_DAY);
                        String msg = "This moblet expires";
                        if (daysLeft > 0) {
                            if (daysLeft == 1)
                                msg += " in 1 day.";
                            else
                                msg += " in " + daysLeft + " days.";
                        } else
                            msg += " today.";

                        alert.update(0, msg);
                        expiryWarningShown = true;
                    }
                }
            }
        }
    }

    /**
     * -1 marks the expiration as not yet loaded; see getExpiration.
     */
    public long expiration = -1;
    public boolean expiryWarningShown = false;

    /**
     * The alert showExpired waits on, or null.
     */
    public Alert expiredAlert = null;
}
