/*
 * Base for drawable items bound to one node of a Document. bind records the node and picks its
 * style, then collects the visible child node indices, the initially selected child and the first
 * visible row. Subclasses implement paint and can use shared helpers for the background, a
 * proportional scrollbar and a marquee that scrolls overlong text. Document access works by
 * select, which moves a cursor on the shared document, so select-then-read steps run inside
 * synchronized (document) blocks.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for item drawing.
 */
public abstract class ListItem 
{
	// Index of this item in the document
	public int itemIndex = -1;
	public String tagName = null;
	public Document document = null;
	public int[] childIndices;
	/**
	 * Screen size is captured once when the class loads, so later canvas size changes are not
	 * reflected here.
	 */
	public static final int width = MIDPMoblet.getInstance().getMainCanvas().getWidth();
	public static final int height = MIDPMoblet.getInstance().getMainCanvas().getHeight();	
	public Style styleSheet = Style.getStyle();
	// used for list views to ensure the selected item is in view
	public int firstVisible = -1;
	public int visibleCount = -1;
	
	// used for the listing of moblets for indexing highlighted item
	public int selectedIndex = -1;

    /**
     * Content height.
     */
    public int contentHeight = -1;

    public ListItem()
    {
    	MIDPMoblet.getInstance().getResourceStore();
    }
    
    /**
     * Draw the label and possible children.
     */
    public abstract void paint(Graphics g);
    
    /** The last time that marquee was updated, in ms */
    private long lastMarqueeTime = 0;
        
    /** Marquee scroll offsets */
    public static int marqueeOffset = 0;
    /**
     * Both offsets are static and shared by all items; highlighted text uses marqueeAltOffset, and
     * whichever item draws steps both.
     */
    public static int marqueeAltOffset = 0;
    public static void resetMarqueeOffset(){
    	ListItem.marqueeOffset = 0;
    }
    public boolean marqueeActive = false;
    public final void stopMarquee() {
    	marqueeAltOffset = 0;
    	marqueeActive = false;
    }
    
    /** if true, this item can be selected */
    public boolean isInteractive() {return true;}
    
    /**
     * The clip is reset to the whole screen first because other helpers leave a narrower clip
     * behind.
     */
    public final void paintBackground(Graphics g)
    {
    	// ensure that the clip is the entire screen
    	g.setClip(0, 0, width, height);
    	g.setColor(styleSheet.getColor("background"));
    	g.fillRect(0, 0, width, height);
    }
    
    public int scrollPosition = 0;
    public int scrollbarWidth = 4;
    
    public final boolean needsScrollbar() {
    	ScreenCanvas canvas = MIDPMoblet.getInstance().getMainCanvas();
    	// Available height is the canvas minus the banner and title. An item with no children also
    	// reports true.
    	int totalHeight = canvas.getHeight() - (canvas.getBannerHeight() + canvas.getTitleHeight());
    	if (this.contentHeight > totalHeight || this.childIndices.length == 0)
    		return true;
    	return false;
    }
    
    public final void paintScrollbar(Graphics g)
    {
	 	if (this.needsScrollbar())
	 	{
	 	    ScreenCanvas canvas = MIDPMoblet.getInstance().getMainCanvas();
		 	g.setClip(0, -1, canvas.getWidth(), canvas.getHeight());
		 	int totalHeight = canvas.getHeight() - (canvas.getBannerHeight() + canvas.getTitleHeight());
		 	// With no children and content that fits, nothing is drawn even though needsScrollbar
		 	// returned true.
		 	if (this.childIndices.length == 0 && this.contentHeight <= totalHeight)
		 		return;
		 	final int viewableHeight = totalHeight; 
	        
	        //Calculate the ratios and dimensions
		 	int scrollbarX = canvas.getWidth() - scrollbarWidth;
	        int scrollBarHeight = viewableHeight - 2;
	        // The slider height is computed through an integer percentage: viewable height 200
	        // gives a bar of 198; with contentHeight 400 that is 49 percent, so 49 * 198 / 100 =
	        // 97.
	        int sliderHeight = scrollBarHeight * 100 / this.contentHeight;
	        sliderHeight = sliderHeight * (scrollBarHeight) / 100;
	        int scrollbarY = 0;
	        int sliderWidth = scrollbarWidth;
	        int currentScrollPositionRatio = scrollPosition * 100 / (this.contentHeight - viewableHeight - 2);
	        if (currentScrollPositionRatio > 100)
	        	currentScrollPositionRatio = 100;
	        // The ratio is negated, so a negative scrollPosition moves the slider down. With the
	        // numbers above, scrollPosition -99 gives a ratio of -50, and scrollerY = 50 * (200 -
	        // 97) / 100 = 51.
	        int scrollerY = -currentScrollPositionRatio * (viewableHeight - sliderHeight) / 100;
	        // Keeps the slider's bottom edge from passing the bottom of the bar.
	        if (scrollerY > (viewableHeight - sliderHeight) )
	            scrollerY = (viewableHeight - sliderHeight) ;
            
            //Draw the scroll bar, first the background
            g.setColor(styleSheet.getColor("scrollbarbackground"));
            g.fillRect(scrollbarX, scrollbarY, scrollbarWidth, viewableHeight);
            
            //Now draw a gradient filled rectangle and a border around it to
            //represent the "slider"
            g.setColor(styleSheet.getColor("scrollbarforeground"));
            FontUtil.fillGradientRect(g,
                    scrollbarX,
                    scrollbarY+scrollerY,
                    sliderWidth,
                    sliderHeight, false);
            g.setColor(styleSheet.getColor("scrollbarborder"));
            g.drawRect(scrollbarX, scrollbarY-1, scrollbarWidth, viewableHeight);
	 	}
    }
    
    public synchronized void bind(int itemIndex, Document document)
    {
		this.itemIndex = itemIndex;
		this.document = document;
		
		// get the tag name
		tagName = document.getTagName(this.itemIndex);
		
		// A node without a style attribute uses the default style.
		String styleName = document.getAttribute(itemIndex, "style");
		if (styleName == null)
			this.styleSheet = Style.getStyle();
		else
 			this.styleSheet = Style.loadStyle(styleName);

        
 		this.contentHeight = -1;
        
		// get the direct child items and store their locations
		
        this.childIndices = null;
        // loadChildren fills childIndices and sets selectedIndex and firstVisible from a child
        // marked selected.
        this.loadChildren(document, itemIndex);

        //Item was loaded, seek to this item to read its attributes
        if (this.childIndices != null && this.childIndices.length > 0)
        {
        	// firstVisible is reset to 0 here, replacing the position loadChildren took from a
        	// selected child.
        	firstVisible = 0;
        	synchronized (this.document) {
        		document.select(itemIndex);
        	}
        	
        	// previously selected moblet needs be the active moblet when restoring the parent list
        	if (selectedIndex !=  -1)
        	{
	        	synchronized (this.document) {
	        		// seek to item
	        		document.select(itemIndex);
	        		// The stored topItem restores the scroll row. With topItem 2, visibleCount 5
	        		// and selectedIndex 4, 7 exceeds 4, so firstVisible becomes 4. A non-numeric
	        		// topItem leaves firstVisible at 0.
	        		String topItem = document.getAttribute("topItem");
	        		if (topItem != null)
	        		{
	        			try {
	        				firstVisible = Integer.parseInt(topItem);
	        				if ((firstVisible + this.visibleCount) > this.selectedIndex)
	        					firstVisible = this.selectedIndex;
	        			} catch (NumberFormatException	e) {
	        			}
	        		}
	        	}
        	}
        	
        	// default to the first item when no child is marked selected
        	if (selectedIndex == -1)        		
				selectedIndex = 0;  
        }
        System.gc();
    }

	public boolean isFocusable() {
		return true;
	}

	/*
	 * utility method for drawing marquee effect
	 */
	public final void drawMarquee(Graphics g, String text, int offset, int y, int maxWidth, boolean highlighted) {
		int textWidth = g.getFont().stringWidth(text);
		int spaceWidth = 30;
		// The gap cycles with period textWidth + offset + 26. With textWidth 100, offset 10 and
		// marqueeOffset -8, gap = 22 % 136 = 22, so the copies start at x = 2 and x = 132, clipped
		// to maxWidth.
		int gap = highlighted ? (this.marqueeAltOffset + spaceWidth) % ((textWidth + offset + spaceWidth) - 4)
				: (this.marqueeOffset + spaceWidth) % ((textWidth + offset + spaceWidth) - 4);
		int screenHeight = MIDPMoblet.getInstance().getMainCanvas().getHeight();
		g.setClip(offset, 0, maxWidth, screenHeight);
		g.drawString(text, offset + gap - spaceWidth, y,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offset + gap + textWidth, y,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, MIDPMoblet.getInstance().getMainCanvas().getWidth(), screenHeight);
		// Offsets step by 4 pixels at most once every 300 ms, however often paint runs.
		if (System.currentTimeMillis() - lastMarqueeTime >= 300) {
			lastMarqueeTime = System.currentTimeMillis();
			marqueeAltOffset -= 4;
			marqueeOffset -= 4;
		}
	}
	
	// true if the selected item lies within the visible range
	public final boolean isSelectedVisible() {
		// Visible means within the half-open range firstVisible to firstVisible + visibleCount.
		if (this.selectedIndex < this.firstVisible)
			return false;
		else if (this.selectedIndex >= (this.firstVisible + this.visibleCount))
			return false;
		else
			return true;
	}
    
    private void loadChildren(Document document, int nodeID)
    {
    	firstVisible = -1;
    	selectedIndex = -1;
    	int[] children = null;
    	int visibleChildren = 0;
        // Select moves the document cursor, so the whole walk holds the document lock to keep
        // other threads from moving it.
        synchronized (document) {
            document.select(nodeID);
            
	        children = document.getChildIndices();
	        this.childIndices = new int[children.length];
	        for (int x = 0; x < children.length ; x++) {
	    	    int child = children[x];
	    	    document.select(child);
					
				//Hide any items which are not visible (indicated by document definition)
				if (document.isVisible()) {
					// Visible children are packed from index 0, so selectedIndex counts only
					// visible children; only the first child with selected="true" is used.
					this.childIndices[visibleChildren] = child;
					// selected refers to the position among the visible children
					if (selectedIndex == -1)
					{
						document.select(child);
						String selectedAttr = document.getAttribute("selected");
						if (selectedAttr != null && selectedAttr.equals("true"))
						{
							selectedIndex = visibleChildren;
							firstVisible = visibleChildren;
						}
					}
					visibleChildren++;
				}
			}
	    }
        // The array was sized for all children and is trimmed when some were hidden.
        if (visibleChildren < children.length)
        {
        	int[] visibleOnly = new int[visibleChildren];
        	System.arraycopy(this.childIndices, 0, visibleOnly, 0, visibleChildren);
        	this.childIndices = visibleOnly;
        }
    }
}
