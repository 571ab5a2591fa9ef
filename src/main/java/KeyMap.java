/*
 * A full-screen MIDP canvas that shows a small menu with a language choice and an entry that hands
 * control to Igp, driven by its own thread. The constructor makes the canvas current and starts
 * run(), which initializes Igp once and then loops update, repaint and serviceRepaints until
 * running is 0 or Igp.current is set, then gives the display back to GloftDRIV.canvas. Key events
 * are turned by mapKeyCode into internal codes and left in pressedKey, which update takes under
 * the instance lock. State 0 only moves to the menu (1), and state 2 forwards keys and painting to
 * Igp until Igp.handleKey returns true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyMap extends Canvas implements Runnable
{

    /**
     * States
     */
    static int state = 0;

    /** Menu selections **/
    static int selection = 0;

    static Graphics screenGraphics;

    /**
     * instance of the current active canvas
     */
    static KeyMap canvasInstance;

    /**
     * The run loop goes on while this is non-zero; the right soft key or a non-null Igp.current
     * sets it to 0.
     */
    static int running = 1;

    /**
     * Holds an internal code from mapKeyCode, with 0 meaning no key; the key handlers write it and
     * update clears it.
     */
    public static int pressedKey = 0;

    /**
     * Available languages
     */
    static String[] languages = {"EN"};

    /** Selected language index */
    static int languageIndex = 0;

    /** Off-screen image buffer */
    static Image backBuffer;

	/**
	 * Static, so a second KeyMap does not call Igp.init again.
	 */
	static boolean initialized = false;

    public KeyMap()
    {
        setFullScreenMode(true);
        canvasInstance = this;
        Display.getDisplay(GloftDRIV.midlet).setCurrent(this);
        new Thread(this).start();
        backBuffer = Image.createImage(240, 320);
        backBuffer.getGraphics();
    }

    /**
     * Pause
     * 
     * @param time
     */
    private static void pause(int time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * MIDP
     */
    public final void run()
    {
        try
        {
        if(!initialized) {
            Igp.init(GloftDRIV.midlet);
			initialized = true;
		}
        // serviceRepaints blocks until paint has run, so each frame paints the state that update
        // has just set.
        while (running != 0)
        {
            update();
            canvasInstance.repaint();
            canvasInstance.serviceRepaints();
            if (Igp.current != null)
            {
                running = 0;
                break;
            }
        }
        System.gc();
        pause(6);
        // hands the screen back to the game
        Display.getDisplay(GloftDRIV.midlet).setCurrent(GloftDRIV.canvas);
        } catch (Exception ex)
        {
        }
    }

    /**
     * MIDP
     */
    public static void update()
    {
        int keycode;
        int key;
        // takes the key that the event thread left in one step, so that a key pressed meanwhile waits for the next call
        synchronized (canvasInstance)
        {
            key = pressedKey;
            pressedKey = 0;
        }
        switch (state)
        {
        case 0:
            state = 1;
            break;
        case 1:
            switch (key)
            {
            case 21: /* Up, Key#2 */
            case 3:
                if (!Igp.disabled)
                {
                    selection++;
                    // Incrementing then taking modulo 2 toggles the row: 0 gives 1 and 1 gives 0.
                    selection %= 2;
                    selection = Math.abs(selection);
                }
                break;
            case 23: /* Left, Key#4 */
            case 5:
                if (selection == 0)
                {
                    // Adding length - 1 and then taking the modulo steps back one with wrap-around
                    // and never goes negative; with 3 languages, index 0 becomes 2, and with 1
                    // language it stays 0.
                    languageIndex += languages.length - 1;
                }
                languageIndex %= languages.length;
                break;
            case 24: /* Right, Key#6 */
            case 7:
                if (selection == 0)
                {
                    languageIndex++;
                }
                languageIndex %= languages.length;
                break;
            case 25: /* Select, left soft key, Key#5 */
            case 6:
                // Launch needs the launch row, which is only drawn when Igp is not disabled.
                if (!Igp.disabled && selection == 1)
                {
                    state = 2;
                    Igp.showLoading(new StringBuffer().append("Loading ").append(
                            languages[languageIndex]).toString());
                }
                break;
            case 26: /* Right soft key */
                // Ending the loop makes run hand the display back to the game.
                running = 0;
                break;
            case 32: /* Down, Key#8 */
            case 9:
                if (!Igp.disabled)
                {
                    // From 0 this gives -1, and -1 % 2 is -1 in Java, so Math.abs turns it into 1;
                    // from 1 it gives 0.
                    selection--;
                    selection %= 2;
                    selection = Math.abs(selection);
                }
                break;
            }
            break;

        case 2:
            // mapKeyCode yields only these codes or 0, so keycode ends up equal to key; anything
            // else reaches Igp as 0.
            keycode = 0;
            switch (key)
            {
            case 23: /* Left */
                keycode = 23;
                break;
            case 24: /* Right */
                keycode = 24;
                break;
            case 32: /* Down */
                keycode = 32;
                break;
            case 21: /* Up */
                keycode = 21;
                break;
            case 25: /* Select, left soft key */
                keycode = 25;
                break;
            case 26: /* Right soft key */
                keycode = 26;
                break;
            default:
                if (key == 11)
                {
                    keycode = 11;
                }
                else
                {
                    if (key >= 1 && key <= 10)
                    {
                        keycode = key;
                    }
                }
            }
            // Called on every frame in state 2, even with 0 when no key is waiting; a true result
            // returns to the menu.
            if (Igp.handleKey(keycode))
            {
                state = 1;
            }
        }
    }

    /**
     * MIDP Main Paint Routine
     * 
     * @param g
     */
    public final void paint(Graphics g)
    {
        // Kept for drawMenu and drawSoftKeys, which use it only within this paint call.
        screenGraphics = g;
        switch (state)
        {
        case 1:
            drawMenu();
            break;
        case 2:
            Igp.paint(g);
            break;
        }
    }

    /**
     * Draw Main Menu
     */
    private static void drawMenu()
    {
    	// Clears a fixed 240x320 area each frame, whatever the real canvas size is.
    	screenGraphics.setClip(0, 0, 240, 320);
    	screenGraphics.setColor(0xFFFFFF);
    	screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.drawString("MAIN MENU", 120, 0,
                Graphics.TOP | Graphics.HCENTER);
        screenGraphics.setColor(selection == 0 ? 0xff0000 : 0);
        screenGraphics.drawString("LANG : ", 20, 80, 0);
        screenGraphics.drawString(languages[languageIndex], 60, 80, 0);
        if (!Igp.disabled)
        {
            screenGraphics.setColor(selection == 1 ? 0xff0000 : 0);
            screenGraphics.drawString("LAUNCH IGP", 20, 160, 0);
        }
        // The right label comes first, so EXIT is drawn bottom right next to the right soft key
        // (26) and SELECT bottom left.
        drawSoftKeys("EXIT", "SELECT");
    }

    /**
     * Draw Soft Keys
     * 
     * @param rightLabel label drawn in the bottom right corner
     * @param leftLabel label drawn in the bottom left corner
     */
    private static void drawSoftKeys(String rightLabel, String leftLabel)
    {

        screenGraphics.setColor(0);
        screenGraphics.drawString(leftLabel, 1, 319, Graphics.BOTTOM
                | Graphics.LEFT);
        screenGraphics.drawString(rightLabel, 239, 319, Graphics.BOTTOM
                | Graphics.RIGHT);
    }

    /**
     * MIDP
     */
    protected final synchronized void keyPressed(int key)
    {
        // Synchronized on this, the same lock update takes, so the read-and-clear in update cannot
        // interleave with this write.
        pressedKey = mapKeyCode(key);
    }

    /**
     * MIDP
     */
    protected final synchronized void keyReleased(int key)
    {
        int keycode = mapKeyCode(key);
        // Clears only if no other key has replaced this one, so a key pressed and released before
        // update runs is never seen.
        if (pressedKey == keycode)
        {
            pressedKey = 0;
        }
    }

    /**
     * Maps a device key code to an internal key code, 0 if unknown.
     */
    public static int mapKeyCode(int key)
    {
        // Digits 0 to 9 give 1 to 10, and star and pound both give 11. The negative codes give the
        // directions and soft keys, and -5 and -6 both give 25, so those two keys act the same.
        switch (key)
        {
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 3;
        case KEY_NUM3:
            return 4;
        case KEY_NUM4:
            return 5;
        case KEY_NUM5:
            return 6;
        case KEY_NUM6:
            return 7;
        case KEY_NUM7:
            return 8;
        case KEY_NUM8:
            return 9;
        case KEY_NUM9:
            return 10;
        case KEY_STAR:
        case KEY_POUND:
            return 11;
        case -1:
            return 21;
        case -2:
            return 32;
        case -3:
            return 23;
        case -4:
            return 24;
        case -5:
            return 25;
        case -6:
            return 25;
        case -7:
            return 26;
        }
        // An unmapped key gives 0, which update treats as no key.
        return 0;
    }
}
