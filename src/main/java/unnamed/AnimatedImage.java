package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles animated images. One instance of each image is kept in
 * the resource store.
 */
public final class AnimatedImage {
    /**
     * Number of frames in the image.
     */
    private int frameCount = 1;

    /**
     * This image has multiple animation frames.
     */
    private int multiFrame = 0;
    
    private int frameIndex = 0;
    
    private Image image;
    
    private String resourceName;

    private int cachedWidth = -1;
    private int cachedHeight = -1;
    
    /**
     * TRUE if the image is animated.
     */
    public boolean animated = true;
    
    /**
     * Factory method to load an image by resource name.
     * A cache is used so the same image is shared. A name of the
     * form name[index] selects a single frame.
     * @param name name of the resource file to load
     * @return Image object if found
     */
    public static AnimatedImage load(final String name) {
        int bracketIndex;
        String resource = null;
        
        // determine loading style by identifying a frame index
        // of a multiple-frame image
        bracketIndex = name.indexOf('[');
        // "logo[2]" gives resource "logo" and frame 2; a name without '[' is used whole.
        if (bracketIndex != -1) {
            resource = name.substring(0, bracketIndex);
        } else {
            resource = name;
        }
        
        AnimatedImage ai = null;
        // One instance per resource is shared, so setting frameIndex or animated below affects
        // every holder of it.
        ai = (AnimatedImage) MIDPMoblet.getInstance().getResourceStore().load("resource." + resource + ".multi");

        if (ai == null) {
            // A first load creates the instance; the [index] is applied to it as to a stored one.
            ai = new AnimatedImage(resource);
            
        }
        int frameIndex = 0;
            
        if (bracketIndex > 0) {
            try {
                // A non-numeric index leaves the frame at 0.
                frameIndex = Integer.parseInt(name.substring(bracketIndex + 1, name.indexOf (']')));
            } catch (NumberFormatException nfe) {}
        }
            
        ai.frameIndex = frameIndex;
        
        // Animated only when no single frame was picked and the image has more than one frame; the
        // flag reflects the most recent load call.
        ai.animated = (bracketIndex == -1 && ai.multiFrame == 1);
        return ai;
    }

    /**
     * Simple constructor that loads a single image.
     * The Image instance is preserved in the resource store under
     * the same name as this Image for future retrieval.
     * @param name resource name to load
     */
    private AnimatedImage(final String name) {
        resourceName = name;
        loadImage();
        
        // cache for later lookups
        MIDPMoblet.getInstance().getResourceStore().put("resource." + name + ".multi", this);
    }
    
    /**
     * Load a single image, if the resource has a node entry.
     */
    private void loadImage() {
        // Loading happens once; later calls do nothing.
        if (image != null) { return; }
        
        final MIDPMoblet application = MIDPMoblet.getInstance();
        // the frame count comes from the resource's node attributes
        IndexedValue iv = application.getResourceStore().getEntry("resource." + resourceName + ".node");

        // Without a node entry the image stays null and the frame count stays 1.
        if (iv != null) {
            final int ix = iv.index;
            final Document xmldata = iv.value;
            String attrData;
            attrData = xmldata.getAttribute(ix, "frames");
            
            if (attrData != null) {
                try {
                    frameCount = Integer.parseInt(attrData);
                    // A count of 1 or less keeps a single frame; an unparsable count resets it to
                    // 1.
                    if (frameCount > 1) { multiFrame = 1; }
                } catch (NumberFormatException nfe) {
                    frameCount = 1;
                }
            }
            
            image = application.loadImage(resourceName);
        }
    }

    /**
     * Draw this image using the scroll offset provided to display the
     * appropriate animation frame. Clipping is used to hide the actual
     * drawing area.
     * @param g graphics context
     * @param offset vertical scrolling offset
     */
    public final void draw(final Graphics g, final int offset) {
        // A missing image is retried here, but nothing is drawn on this call.
        if (image == null) {
            loadImage();
            return;
        }
        
        final int width = getFrameWidth();
        final int height = getFrameHeight();
        
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        
        // Frames sit side by side in one strip. The clip shows one frame and the strip is shifted
        // left: a 90-pixel strip with 3 frames gives width 30, and frame 2 is drawn at x = -60.
        g.setClip(0, -offset, width, height);
        final int tx = width * frameIndex;
        g.drawImage(image, -tx, 0, Graphics.TOP|Graphics.LEFT);
        
        g.setClip(cx, cy, cw, ch);
    }
    
    /**
     * Get the width of this image.
     * @return integer width of image
     */
    public final int getFrameWidth() {
        if (image != null) {
            // Computed once; integer division drops the remainder, so a 100-pixel strip with 3
            // frames gives 33.
            if (cachedWidth == -1) { cachedWidth = image.getWidth() / frameCount; }
            return cachedWidth;
        }
        
        return 0;
    }
    
    /**
     * Get the height of this image.
     * @return integer height of image
     */
    public final int getFrameHeight() {
        if (image != null) {
            if (cachedHeight == -1) { cachedHeight = image.getHeight(); }
            return cachedHeight;
        }
        
        return 0;
    }

    /**
     * Move this image to its next animated frame.
     */
    public final void nextFrame() {
        frameIndex++;
        // Wraps back to the first frame after the last one.
        if (frameIndex >= frameCount) { frameIndex = 0; }
    }
}
