/*
 * Draws the current form screen with an optional banner and title, stacks modal alerts above it,
 * and turns key presses and soft commands into integer codes. loadScreen builds a FormScreen from
 * a document's children and passes it to setScreen, which sets the slide mode that paint then
 * animates across two off-screen buffers. Keys and commands go through dispatchCommand to the top
 * alert or, when no alert is stacked, to the screen. The soft-key set is rebuilt from the priority
 * code of whichever of those two is on top. A separate array of history names, resolved through
 * the resource store, tracks screen depth and decides between Exit, Back and Home.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas extends Canvas implements CommandListener{
    /**
     * The form being shown; paint and key handling use it, and loadScreen or setScreen replaces
     * it.
     */
    private ListItem currentScreen = null;
    /**
     * Alerts drawn above the current screen; the top one receives keys and supplies the command
     * set.
     */
    private Stack screenStack = new Stack();
    private String title = null;
    private int titleHeight = 0;
    /**
     * 0 draws normally; 1 and 2 slide the new screen in from the right or from the left, one step
     * per paint, and paint resets it to 0 when the slide ends.
     */
    private int transitionMode = 0;
    /**
     * Pixels slid so far, from 0 up to the canvas width.
     */
    private int transitionOffset = 0;
    /**
     * Two full-canvas buffers. paint picks one by the parity of historyCount, so the old screen
     * stays in one while the new screen is drawn into the other.
     */
    private Image backBuffer = null;
    private Image frontBuffer = null;
    private Graphics backGraphics = null;
    private Graphics frontGraphics = null;
    /**
     * Command code and history depth last applied by updateCommandSet; they are used to skip
     * rebuilding a soft-key set that has not changed.
     */
    public int lastCommand = -1;
    public int lastStackDepth = -1;
    /**
     * Static flag that is false only while a sliding screen is first rendered into its buffer and
     * is set true by normal painting. The title marquee is drawn only when it is true.
     */
    public static boolean screenDrawing = false;
    
    private FormScreen formBuilder;

    /**
     * Soft commands. commandAction maps each one to the same code that addCommandFor and
     * removeCommandFor map back, e.g. Back is 1024 and Exit is 2048.
     */
    private static final Command selectCommand = new Command("Select", Command.ITEM, 1);
    private static final Command changeCommand = new Command("Change", Command.ITEM, 1);
    public static final Command doneCommand= new Command("Done", Command.SCREEN, 2);
    private static final Command backCommand= new Command("Back", Command.BACK, 1);
    public static final Command cancelCommand= new Command("Cancel", Command.CANCEL, 1);
    private static final Command exitCommand= new Command("Exit", Command.EXIT, 1);
    private static final Command okCommand= new Command("OK", Command.OK, 1);
    private static final Command homeCommand= new Command("Home", Command.ITEM, 2);

    private Image bannerImage = null;
    /**
     * Created by the first repaintLater and reused for every later delayed repaint.
     */
    public Timer repaintTimer;
    /**
     * Set on the first paint from MIDPMoblet.shouldBuffer. When false, the screen is also painted
     * straight to the display.
     */
    public boolean doubleBuffered;
    /**
     * While true, paint draws nothing; loadScreen sets it so a half-built screen is never painted.
     */
    public boolean paused;
    private static ScreenCanvas instance = null;
    /**
     * While true, dispatchCommand drops keys that are not meant for an alert. Home sets it and
     * BackAction clears it when it finishes.
     */
    public static boolean forceRefresh=false;

    /**
     * Starts with room for 10 history names, registers itself as its own command listener and
     * becomes the instance returned by getInstance.
     */
    public ScreenCanvas() {
        super();
        doubleBuffered = true;
        paused = false;
        historyNames=new String[10];
        historyCount= 0;
   
        setCommandListener(this);

        instance=this;
       
        
    }

    public static ScreenCanvas getInstance() {
        return instance;
    }

    public final boolean hasScreens() {
        if (screenStack.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares by identity with the top of the alert stack; an empty stack gives false.
     */
    public final boolean isTopScreen(Alert alert) {
        if (screenStack.isEmpty()) {
            return false;
        }

        if (screenStack.peek() == alert) {
            return true;
        }

        return false;
    }

    /**
     * Each call schedules one more one-shot task, so paint paths that call this with 0 keep
     * repainting as fast as the timer runs them.
     */
    public final void repaintLater(int delay) {
        if (repaintTimer == null) {
            repaintTimer = new Timer();
        }
        repaintTimer.schedule(new TimerTask() {
            private final Canvas canvas;
            {
                canvas = ScreenCanvas.this;
            }

            public final void run() {
                canvas.repaint();
            }
        }, delay);
    }

    public final void paint(Graphics g) {
      
        if (paused) return;  
               
        try {
            final int WIDTH = getWidth();
            final int HEIGHT = getHeight();
    
            // Both buffers are made once, at the size of the first paint, and each gets its own
            // Graphics.
            if (backBuffer == null) {
                doubleBuffered = MIDPMoblet.getInstance().shouldBuffer();
    
                backBuffer = Image.createImage(WIDTH, HEIGHT);
                frontBuffer = Image.createImage(WIDTH, HEIGHT);
                backGraphics = backBuffer.getGraphics();
                frontGraphics = frontBuffer.getGraphics();
            }
    
            // With historyCount 3 the result is 0 (back buffer), and with 4 it is 1 (front
            // buffer). A count of 0 gives -1, which also takes the back buffer. Pushing or popping
            // one screen therefore draws into the other buffer and keeps the previous frame for a
            // slide.
            int frameNum = (historyCount - 1) % 2;
            // what happens if we want to translate graphics, or do all
            // constructs have optimized translation graphics?  We may need to
            // draw the images manually, in which case external knowledge is
            // required of the size of the drawn widgets
            
            // Draw the banner centered at 0,0
            Style style = Style.getStyle();
    
            Image banner;
            
            // The banner appears only over focusable screens and only when a style exists.
            // Afterwards the origin moves below it so later drawing starts under the banner.
            if ((banner = bannerImage) != null 
                    && currentScreen != null 
                    && currentScreen.isFocusable() 
                    && style != null) {
                g.setColor(style.getColor("bannerbackground"));
                g.fillRect(0, 0, WIDTH, bannerImage.getHeight());
    
                g.drawImage(banner, WIDTH / 2, 0, Graphics.HCENTER | Graphics.TOP);
    
                // draw a border line if the background and border are not the same
                if (style.getColor("bannerbackground") != style.getColor("border")) {
                    g.setColor(style.getColor("border"));
                    g.drawLine(0, banner.getHeight() -1, WIDTH, banner.getHeight()-1);
                }
    
                // Translate
                g.translate(0, banner.getHeight());
            }
    
            // Draw the title at 0, bannerHeight
            if (title != null && currentScreen != null && currentScreen.isInteractive() && style != null) {
                // The title is drawn only over interactive screens, in a bold proportional font at
                // the default size; its height is stored for getTitleHeight.
                Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.getDefaultFont().getSize());
                
                final int TITLE_HEIGHT = titleFont.getHeight();
                g.setColor(style.getColor("background"));
                g.fillRect(0, 0, WIDTH, TITLE_HEIGHT);
                g.setFont(titleFont);
                g.setColor(style.getColor("foreground"));
                this.titleHeight = TITLE_HEIGHT;
                
                // if the text's width exceeds the width of the screen, use a marquee 
                if (titleFont.stringWidth(title) > WIDTH) {
                    // A title wider than the canvas scrolls as a marquee, only in mode 0 and only
                    // while screenDrawing is set. With no alert stacked, it asks for another
                    // repaint 300 ms later to keep the text moving.
                    if (transitionMode == 0 && screenDrawing) {
                        currentScreen.drawMarquee(g, title, 0, 0, WIDTH, true);
                        currentScreen.marqueeActive = true;
                        if (!hasScreens()) {
                            MIDPMoblet.getInstance().getMainCanvas().repaintLater(300);
                        }
                    }
                } else {
                    // Centered: at width 240 a 100-pixel title starts at x 70.
                    g.drawString(title, WIDTH / 2 - titleFont.stringWidth(title) / 2, 0, Graphics.LEFT | Graphics.TOP);
                }
                
                // draw a border line if the background and border are not the same
                if (style.getColor("background") != style.getColor("border")) {
                    g.setColor(style.getColor("border"));
                    g.drawLine(0, titleHeight-1, WIDTH, titleHeight-1);
                }
    
                g.translate(0, TITLE_HEIGHT);
            }
            
            // Commands are refreshed on each paint so they follow alert pushes and screen changes.
            updateCommands();
    
            switch (transitionMode) {
                case 0: {
                    screenDrawing = true;
                    Graphics bufferGraphics = null;
                    Image buffer = null;
                    // In mode 0 the screen is painted into the buffer for this depth and then
                    // copied to the display, or also painted directly when unbuffered. With no
                    // screen, the buffer is only filled with the background colour.
                    if (frameNum == 1) {
                        bufferGraphics = frontGraphics;
                        buffer = frontBuffer;
                    } else {
                        bufferGraphics = backGraphics;
                        buffer = backBuffer;
                    }
                    if (currentScreen != null) {
                        currentScreen.paint(bufferGraphics);
                        if (doubleBuffered == false) {
                            currentScreen.paint(g);
                        }
                    } else {
                        bufferGraphics.setColor(style.getColor("background"));
                        bufferGraphics.fillRect(0, 0, WIDTH, HEIGHT);
                    }
                    
                    if (doubleBuffered) {
                        g.drawImage(buffer, 0, 0, 0);
                    }
                    
                    // draw any prompts/modals on top
                    if (!screenStack.isEmpty()) {
                        // Alerts are drawn last, with translation undone and the clip reset to the
                        // whole canvas. They therefore use screen coordinates and sit above the
                        // banner, title and screen.
                        updateCommands();
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.setClip(0, 0, WIDTH, HEIGHT);
                        
                        Alert topScreen;
                        topScreen = (Alert) screenStack.peek();
                        topScreen.paint(g);
                    }
                    break;
                }
    
                case 1:
                    // On the first step the new screen is painted once into its buffer; later
                    // steps only move the two images.
                    if (transitionOffset == 0) {
                        screenDrawing = false;
                        if (frameNum == 1) {
                            currentScreen.paint(frontGraphics);
                        } else {
                            currentScreen.paint(backGraphics);
                        }
                        screenDrawing = true;
                    }
                    // Each step is a tenth of the width, clamped to the width: at width 240 the
                    // offset runs 24, 48, and so on up to 240, which takes ten frames.
                    transitionOffset += WIDTH / 10;
                    transitionOffset = (transitionOffset) > WIDTH ? WIDTH : transitionOffset;
    
                    // The outgoing image moves left and the incoming one enters from the right
                    // edge. Once the offset equals the width, the outgoing image is no longer
                    // drawn.
                    if (frameNum == 1) {
                        if (transitionOffset != WIDTH) {
                            g.drawImage(backBuffer, -transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(frontBuffer, WIDTH - transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (transitionOffset != WIDTH) {
                            g.drawImage(frontBuffer, -transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(backBuffer, WIDTH - transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // At full width the slide returns to mode 0, and the repaint requested below
                    // paints the finished screen normally.
                    if (transitionOffset == WIDTH) {
                        transitionMode = 0;
                        transitionOffset = 0;
                    }
                    repaintLater(0);
                    break;
    
                case 2:
                    if (transitionOffset == 0) {
                        screenDrawing = false;
                        if (frameNum == 1) {
                            currentScreen.paint(frontGraphics);
                        } else {
                            currentScreen.paint(backGraphics);
                        }
                        screenDrawing = true;
                    }
                    transitionOffset += WIDTH / 10;
                    transitionOffset = (transitionOffset) > WIDTH ? WIDTH : transitionOffset;
    
                    // Mirror of mode 1: the outgoing image moves right and the incoming one enters
                    // from the left, starting at x equal to minus the width.
                    if (frameNum == 0) {
                        if (transitionOffset != WIDTH) {
                            g.drawImage(frontBuffer, transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(backBuffer, -WIDTH + transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (transitionOffset != WIDTH) {
                            g.drawImage(backBuffer, transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(frontBuffer, -WIDTH + transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (transitionOffset == WIDTH) {
                        transitionMode = 0;
                        transitionOffset = 0;
                    }
                    repaintLater(0);
                    break;
                default:
                    break;
            }
    
            // Undoes the banner and title translations so the debug line starts at the origin.
            if (bannerImage != null && currentScreen != null && currentScreen.isFocusable()) {
                g.translate(0, -bannerImage.getHeight());
            }
            if (title != null && currentScreen != null && currentScreen.isInteractive()) {
                g.translate(0, -getTitleHeight());
            }
    
            // debugger
            if (MIDPMoblet.getInstance().debugEnabled) {
                // With debugging enabled, the moblet's toString is written on a white strip along
                // the top edge.
                g.clipRect(0, 0, getWidth(), g.getFont().getHeight());
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), g.getFont().getHeight());
                g.setColor(0);
                g.drawString(MIDPMoblet.getInstance().toString(), 0, 0, Graphics.TOP | Graphics.LEFT );
            }
        }
        catch(Throwable t){
            
            // Any failure while painting is printed as class name and message, and the rest of the
            // frame is skipped.
            System.out.println(t.getClass().getName()+":"+t.getMessage());
            
        }
    }
    
    /**
     * This method updates the current commands based on the list of pre-set
     * commands.  If there are any popups, then those pop-up commands are used
     * over the current screen's commands.  Otherwise, Screen's commands are
     * used.
     */
    private synchronized void updateCommands() {
        // The top alert's priority code takes precedence. If no alert is stacked and the screen is
        // not a KeyHandler, the commands stay as they are.
        if (!screenStack.isEmpty()) {
            Alert modalScreen = (Alert) screenStack.peek();
            updateCommandSet(modalScreen.getPriority());
        } else {
            if (currentScreen instanceof KeyHandler) {
                final KeyHandler screen = (KeyHandler) currentScreen;
                updateCommandSet(screen.getPriority());
            }
        }
    }

    /**
     * Each soft command becomes its code: Back 1024, Cancel 512, Change 64, Done 13, Exit 2048, OK
     * 32, Select 16, Home 4096.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == ScreenCanvas.backCommand) {
            dispatchCommand(1024);
        } else if (c == ScreenCanvas.cancelCommand) {
            dispatchCommand(512);
         } else if (c == ScreenCanvas.changeCommand) {
            dispatchCommand(64);
        } else if (c == ScreenCanvas.doneCommand) {
            dispatchCommand(13);
        } else if (c == ScreenCanvas.exitCommand) {
            dispatchCommand(2048);
        } else if (c == ScreenCanvas.okCommand) {
            dispatchCommand(32);
        } else if (c == ScreenCanvas.selectCommand) {
            dispatchCommand(16);
        } else if (c == ScreenCanvas.homeCommand) {
            dispatchCommand(4096);
        }
    }

    public final void keyPressed(int keyCode) {
        try {
        	switch (keyCode) {
            // Star cycles the display mode and repaints instead of reaching the screen.
            case Canvas.KEY_STAR: {
                MIDPMoblet.nextDisplayMode();
                repaintLater(0);
                return;
            }
    
            // Digit keys leave the switch and are then sent as their raw key code.
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                break;
    
            case 63:
                return;
    
            default: {
                // Other keys go by game action: up, down, left and right become 210, 211, 212 and
                // 213, and fire becomes 256. Any other key is sent as its raw code.
                switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    dispatchCommand(210);
                    return;
        
                case Canvas.LEFT:
                    dispatchCommand(212);
                    return;
        
                // When the moblet catches key releases, right and fire are sent from keyReleased
                // instead, so each is dispatched once per press.
                case Canvas.RIGHT: {
                    if (!MIDPMoblet.getInstance().isCatchKeyReleased())
                        dispatchCommand(213);
                    return;
                }
        
                case Canvas.DOWN:
                    dispatchCommand(211);
                    return;
        
                case Canvas.FIRE: {
                    if (!MIDPMoblet.getInstance().isCatchKeyReleased())
                        dispatchCommand(256);        
                    return;
                }
        
                default:
                    dispatchCommand(keyCode);
                    return;
                }        		
        	}
        }
            dispatchCommand(keyCode);
        }
        catch (Exception e) {
        }
    }

    /**
     * Sends only right and fire, and only when release catching is on, matching the presses that
     * keyPressed holds back.
     */
    public final void keyReleased(int keyCode) {
        if(MIDPMoblet.getInstance().isCatchKeyReleased()){
            try{
                switch(getGameAction(keyCode)){
                    case Canvas.RIGHT:{
                       dispatchCommand(213);
                       break;
                    }
                    case Canvas.FIRE:{
                       dispatchCommand(256);
                       break;
                    }
                } 
                    
            }
            catch(Exception ex){

            }
        }
    }

    /**
     * Maps a single command code to its soft command; codes without a mapping, such as combined
     * codes, add nothing.
     */
    private void addCommandFor(int command) {
        switch (command) {
            case 13: {
                addCommand(doneCommand);
                break;
            }
            case 16: {
                addCommand(selectCommand);
                break;
            }
            case 64: {
                addCommand(changeCommand);
                break;
            }
            case 1024: {
                addCommand(backCommand);
                break;
            }
            case 512: {
                addCommand(cancelCommand);
                break;
            }
            case 4096: {
                addCommand(homeCommand);
                break;
            }
            case 2048: {
                addCommand(exitCommand);
                break;
            }
            case 32: {
                addCommand(okCommand);
                break;
            }
        }
    }

    private void removeCommandFor(int command) {
        switch (command) {
            case 13: {
                removeCommand(doneCommand);
                break;
            }
            case 16: {
                removeCommand(selectCommand);
                break;
            }
            case 64: {
                removeCommand(changeCommand);
                break;
            }
            case 1024: {
                removeCommand(backCommand);
                break;
            }
            case 512: {
                removeCommand(cancelCommand);
                break;
            }
            case 4096: {
                removeCommand(homeCommand);
                break;
            }
            case 2048: {
                removeCommand(exitCommand);
                break;
            }
            case 32: {
                removeCommand(okCommand);
                break;
            }
        }
    }

    public final int getBannerHeight() {
        if (bannerImage == null) {
            return 0;
        }
        return bannerImage.getHeight();
    }

    public final int getTitleHeight() {
        if (title == null) {
            return 0;
        }
        return titleHeight;
    }

    /**
     * The code is either one command or the sum of two. 77 is Change 64 plus Done 13, 29 is Done
     * plus Select 16, 544 is Cancel 512 plus OK 32, and 528 is Cancel plus Select. Any code not
     * listed throws.
     */
    private void updateCommandSet(final int commands) {
        //we may need to update the command set if the stack or some other
        //thing has changed
        boolean forceHome=false;
        // A repeated code keeps the current set. The exception is codes 0, 16 and 64 after the
        // history depth has changed, because they choose between Exit and Back by depth.
        if (commands == lastCommand) {
            if (lastStackDepth == historyCount ||
                ((commands != 16)
                    && (commands != 64)
                    && (commands != 0))) {
                return;
            }
        }
        // All eight soft commands are removed before the new set is added.
        this.lastCommand = commands;
        lastStackDepth = historyCount;
        removeCommandFor(16);
        removeCommandFor(64);
        removeCommandFor(13);
        removeCommandFor(1024);
        removeCommandFor(512);
        removeCommandFor(2048);
        removeCommandFor(32);
        removeCommandFor(4096);

        switch (commands) {
            // Code 0 adds nothing while an alert is stacked. Otherwise it adds Exit on the first
            // screen, plus Select when triple menus are on, and Back on deeper screens.
            case 0: {
                if (screenStack.isEmpty()) {
                    if (historyCount==1)
                    {
                            addCommandFor(2048);
                            if (MIDPMoblet.getInstance().isTripleMenus()) {
                                addCommandFor(16);
                            }
                    }
                    else
                            addCommandFor(1024);
                }
                break;
            }
            case 13: {
                if (MIDPMoblet.getInstance().isTripleMenus()) {
                    addCommandFor(16);
                }
                addCommandFor(13);
                forceHome=true;
                break;
            }
            case 16: {
                if (historyCount==1)
                    addCommandFor(2048);
                else
                    addCommandFor(1024);

                addCommandFor(16);
                break;
            }
            case 64: {
                if (historyCount==1)
                    addCommandFor(2048);
                else
                    addCommandFor(1024);

                addCommandFor(64);
                break;
            }
            case 77: {
                addCommandFor(64);
                addCommandFor(13);
                break;
            }
            case 29: {
                addCommandFor(13);
                addCommandFor(16);
                break;
            }
            case 32: {
                addCommandFor(32);
                forceHome=true;
                break;
            }
            case 544: {
                addCommandFor(32);
                addCommandFor(512);
                forceHome=true;
                break;
            }
            case 528: {
                addCommandFor(512);
                addCommandFor(16);
                forceHome=true;
                break;
            }
            // Cancel alone returns before Home is considered.
            case 512: {
                addCommandFor(512);
                return;
            }
            case 2048: {
                addCommandFor(2048);
                break;
            }
            default: {
                //unknown flag values are rejected
                throw new RuntimeException("Invalid Command Pair");
            }
        }
        // Home is added on any screen below the first unless the code set forceHome; Done, OK and
        // the Cancel pairs set it.
        if ((historyCount > 1)&&(!forceHome))
        {
            addCommandFor(4096);            
        }
        
    }

    // Load a screen document starting at the given index
    public final void loadScreen(final int index,final  Document doc, final int mode) throws IOException {
        // Painting is paused while the screen is rebuilt. Title and banner are cleared, so a
        // document without those tags shows neither.
        paused = true;
        this.title = null;
        bannerImage = null;

        int[] children = null;
        // The document is selected at the index and its children are read under its lock; the loop
        // below reads tags outside the lock.
        synchronized (doc) {
            doc.select(index);
            children = doc.getChildren(index);

        }
        try {
            // Children are read in order: banner loads an image, form, list and textarea each
            // build a new FormScreen, and title sets the label. If there are several forms, the
            // last one becomes the screen.
            for (int j = 0; j < children.length; j++) {
                int childIndex =children[j];
                String tag = doc.getTagName(childIndex);
                if (tag.equals("banner")) {
                    final String imageResourceName = doc.getAttribute(childIndex, "resource");
                    bannerImage = MIDPMoblet.getInstance().loadImage(imageResourceName);
                } else if (tag.equals("form") || tag.equals("list")) {
                    currentScreen = createForm(childIndex, doc);
                } else if (tag.equals("textarea")) {
                    currentScreen = createForm(childIndex, doc);
                } else if (tag.equals("title")) {
                    title = doc.getAttribute(childIndex, "label");
                }
            }
        } catch (RuntimeException e) {
            // A failed load, such as a banner that is no image, lets painting go on with the
            // previous screen before the error is passed on.
            paused = false;
            throw e;
        }
        // If no form child was found, the previous screen is shown again with the new mode.
        setScreen(currentScreen, mode);
    }

    public final void setScreen(ListItem screen, final int mode) {
        //sets the current screen and the transition used to show it
        this.transitionMode = mode;
        this.currentScreen = screen;

        // Only mode 0 updates the commands at once; during a slide they are updated by paint.
        if (mode == 0) {
            updateCommands();
        }
        paused = false;
        this.repaintLater(0);
    }

    /**
     * Scans from the bottom of the stack for the first alert of type 2, 3 or 5. Finding one
     * empties the whole stack and returns that alert; otherwise it returns null and the stack is
     * kept.
     */
    private Alert takeModalScreen()
    {
        int i;
        Alert s;
        for (i=0;i<screenStack.size();i++)
        {
            s=(Alert)screenStack.elementAt(i);
            switch (s.type){ 
                case 2:
                case 5:    
                case 3:   
                {
                    screenStack.removeAllElements();
                    return s;
                }
                
                default:break;
            }
            
        }
        return null;
    }
    
    public final void pushScreen(Alert screen) {
        if (screen == null) {
            return;
        }
        
        Alert previousScreen;
        
        // If a type 2, 3 or 5 alert was stacked, that alert is pushed back alone in place of the
        // new one. The caller blocks below until the alert is dismissed or times out.
        previousScreen=takeModalScreen();
        if (previousScreen!=null)
            screen=previousScreen;
                
        //Lock the screen so we can't get swapped out...
        synchronized (screen) {
            screenStack.push(screen); 
            this.repaintLater(0);

            // Type 4 returns at once without waiting.
            if (screen.type==4)
                return;
            
            // Type 3, or a timeout of -1, waits until dispatchCommand notifies after OK or Cancel.
            // Other types wait at most the timeout in milliseconds and then remove themselves. An
            // interrupt ends the wait without removing the alert.
            if (screen.type==3 || screen.timeout==-1) {
                try {
                    screen.wait();
                } catch (InterruptedException e) {
                }
            } else {
                try {
                    screen.wait(screen.timeout);
                    removeScreen(screen);
                } catch (InterruptedException e) {
                	
                }
            }
        }
    }

    /**
     * Removes every copy of the alert, since the same alert can be stacked more than once.
     */
    public final void removeScreen(Alert screen) {
        while(screenStack.removeElement(screen));
        this.repaintLater(0);
    }

    public final boolean isTransitioning() {
        if (this.transitionMode != 0) {
            return true;
        }
        return false;
    }

    private FormScreen createForm(int index, Document doc) {
        // The built form is kept in formBuilder as well as returned.
        formBuilder = new FormScreen();
        formBuilder.loadNode(index, doc);
        return formBuilder;
    }

    public static void setForceRefresh(boolean aForceRefresh) {
        forceRefresh = aForceRefresh;
    }

    public static boolean isForceRefresh() {
        return forceRefresh;
    }

    /**
     * Exit, and any key with no alert stacked, go to the screen; otherwise only the top alert sees
     * the key. Everything here, Exit too, is dropped while a refresh is pending or a slide runs,
     * except Exit on the expired alert, which releases showExpired to clear the store and end.
     */
    private synchronized void dispatchCommand(int key) {
        Alert expired = MIDPMoblet.getInstance().expiredAlert;
        if (key == 2048 && isTopScreen(expired)) {
            synchronized (expired) {
                expired.notifyAll();
            }
            return;
        }
        if ((key == 2048)
            || screenStack.isEmpty()) {
            if (isForceRefresh() || this.transitionMode != 0) {
                return;
            }

            //Key handling method
            KeyHandler screen=null;
            
            if (currentScreen!=null) screen=(KeyHandler) currentScreen;

            switch (key) {
            
                case 2048: {
                    MIDPMoblet.getInstance().exit();
                    return;
                }
                case 4096:    
                {
                    // Home reloads the manifest document, reads its "index" attribute as the start
                    // screen name and schedules an ActionHandler for it. forceRefresh is set
                    // first, so keys are dropped until it is cleared.
                    Document rootDoc = Document.load("mil.manifest");
                    synchronized (rootDoc) {
                        rootDoc.parse();
                        rootDoc.prepare();
                        String startScreenName=rootDoc.getAttribute("index");
                        
                        ScreenCanvas.setForceRefresh(true);
                        JobScheduler.schedule( new ActionHandler(startScreenName,2));
                    }
                    break;
                }
                default:
                {
                    if (screen!=null)
                        screen.handleKey(key);
                }
            }
            return;
        }

        // The top alert handles the key first. OK and Cancel then wake any thread blocked in
        // pushScreen on that alert and remove it.
        Alert s = (Alert) screenStack.peek();
        s.handleKey(key);
        switch (key) {
            case 32:
            case 512: {
                synchronized (s) {
                    //release the lock on the screen...
                    if (s!=null)
                        s.notifyAll();
                    removeScreen(s);
                }
                break;
            }
        }
    }

    /**
     * Screen names, oldest first; historyCount is the number in use, and each entry is looked up
     * by name in the resource store.
     */
    public String[] historyNames;
    public int historyCount;
    
    public final void pushHistory(final String name){
        
        // A full array doubles before the name is added, e.g. from 10 to 20.
        if (historyCount==historyNames.length){
            final String[] temp=new String[historyNames.length*2];
            System.arraycopy(historyNames, 0, temp, 0, historyCount);
            historyNames=temp;
        }        
        historyNames[historyCount]=name;
        historyCount++;
    }

    /**
     * Removes the top name and returns its resource store entry; the caller must make sure the
     * history is not empty.
     */
    public final IndexedValue popHistory(){
        
        historyCount--;
        final String name = historyNames[historyCount];
        final IndexedValue entry = MIDPMoblet.getInstance().getResourceStore().getEntry(name);
        historyNames[historyCount]=null;
        return entry;
    }

    /**
     * With history A, B, C, D and name B, D and C are cleared and the count stops at 2 with B on
     * top. The loop never tests the first name: if nothing matched, the count ends at 1 and the
     * name is pushed unless the first name equals it, so rewinding A, B to a missing C gives A, C.
     * The entry for the name is returned.
     */
    public final IndexedValue rewindHistoryTo(final String name){
        boolean found=false;
        while((historyCount>1)&&(!found)){
            
            historyCount--;
            if (historyNames[historyCount].equals(name))
            {
                historyCount++;
                found=true;
            }
            else
            {
                historyNames[historyCount]=null;
            }
        }
        if ((historyCount==1) && (!historyNames[historyCount-1].equals(name))){
            pushHistory(name);
        }
        return MIDPMoblet.getInstance().getResourceStore().getEntry(name);
    
    
    }

    public final IndexedValue peekHistory(){
        return peekHistoryAt(1);
    }

    /**
     * Offset 1 is the top name and 2 the one below it; the offset must be between 1 and
     * historyCount.
     */
    public final IndexedValue peekHistoryAt(final int offset){
        final String name = historyNames[historyCount-offset];
        return MIDPMoblet.getInstance().getResourceStore().getEntry(name);
    
    }
       
    /**
     * Empties the history and nulls every slot without shrinking the array.
     */
    public final void clearHistory(){
        historyCount= 0;
        for (int i=0;i<historyNames.length;i++){
            historyNames[i]=null;
        }
    }    

}
