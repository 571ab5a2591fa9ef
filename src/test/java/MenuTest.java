/*
 * Runs the whole game through Host and checks the main menu from outside. The helpers read game
 * fields by name, and cursor() takes the row kept for the current menu depth. Each test boots or
 * starts the game and waits for a screen number. Keys go through Host one at a time, except in the
 * promotion test, which calls the promotion screen's own handlers by reflection. Options are
 * checked across a quit and a second boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Keys: -1 up, -2 down, -5 fire, -6 left soft key, -7 right soft key. The main menu with the promotion enabled is
// CAREER, EXTRAS, MORE GAMES, OPTIONS, HELP, ABOUT, EXIT.
public class MenuTest {
    private static void boot() throws Exception {
        Host.start();
        Host.waitForScreen(16);
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean)Host.get(name)).booleanValue();
    }

    /**
     * One cursor is kept per depth, so the main menu's row survives opening a submenu and coming
     * back.
     */
    private static int cursor() throws Exception {
        return ((int[])Host.get("menuCursor"))[Host.getInt("menuDepth")];
    }

    private static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Host.press(keyCode);
        }
    }

    @Test
    public void menusMoveWrapOpenAndGoBack() throws Exception {
        boot();
        Host.press(-1);
        // Up from row 0 wraps to the last of the seven rows.
        assertEquals(6, cursor());
        Host.press(-2);
        assertEquals(0, cursor());
        Host.press(-2);
        // Row 1 is EXTRAS, and the left soft key opens it one level deeper.
        Host.press(-6);
        Host.waitForScreen(20);
        assertEquals(1, Host.getInt("menuDepth"));
        Host.press(-7);
        Host.waitForScreen(16);
        // Back on the main menu, the cursor still stands on EXTRAS.
        assertEquals(1, cursor());
        // the quit confirm: its first row, NO, comes back
        press(-2, 5);
        Host.press(-5);
        Host.waitForScreen(17);
        Host.press(-5);
        Host.waitForScreen(16);
        assertTrue(Host.running());
    }

    @Test
    public void optionsAreToggledSavedAndFoundAgainAfterExitAndRestart() throws Exception {
        boot();
        press(-2, 3);
        Host.press(-5);
        Host.waitForScreen(19);
        // Fire is pressed on the first three rows in turn, switching sound and vibration off.
        Host.press(-5);
        Host.press(-2);
        Host.press(-5);
        Host.press(-2);
        Host.press(-5);
        assertFalse(flag("soundEnabled"));
        assertFalse(flag("vibrationEnabled"));
        assertTrue(flag("tutorialEnabled"));
        Host.press(-7);
        Host.waitForScreen(16);
        // The main menu reopens on OPTIONS, so three more rows reach EXIT; the confirm's second
        // row quits.
        press(-2, 3);
        Host.press(-5);
        Host.waitForScreen(17);
        Host.press(-2);
        Host.press(-5);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return !Host.running();
            }
        });

        boot();
        assertFalse(flag("soundEnabled"));
        assertFalse(flag("vibrationEnabled"));
        assertFalse(flag("tutorialEnabled"));
    }

    @Test
    public void aTextPageOpensAndCloses() throws Exception {
        boot();
        press(-2, 4);
        Host.press(-5);
        Host.waitForScreen(21);
        // the page's title, HELP, is drawn at the top of the panel
        assertEquals(0xFFFFFF, Host.pixel(20, 110));
        Host.press(-7);
        Host.waitForScreen(16);
        // Going back leaves the cursor on HELP, row 4.
        assertEquals(4, cursor());
    }

    @Test
    public void moreGamesOpensThePromotionAndComesBack() throws Exception {
        boot();
        press(-2, 2);
        Host.press(-5);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // The promotion replaces the game canvas with an instance of the game's KeyMap
                // class.
                return Host.display().getCurrent().getClass() == Host.game("KeyMap");
            }
        });
        Thread.sleep(300);
        // its title stands in the middle of the top line
        boolean title = false;
        for (int x = 100; x < 140; x++) {
            for (int y = 0; y < 14; y++) {
                title |= Host.pixel(x, y) == 0;
            }
        }
        assertTrue(title);
        // right pressed, up pressed and right let go between two of its frames: up moves to LAUNCH IGP
        Object menu = Host.display().getCurrent();
        Method pressed = menu.getClass().getDeclaredMethod("keyPressed", int.class);
        Method released = menu.getClass().getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        // The three handlers run back to back while this thread holds the menu object's lock.
        synchronized (menu) {
            pressed.invoke(menu, -4);
            pressed.invoke(menu, -1);
            released.invoke(menu, -4);
        }
        // Gives the promotion time to take the keys in before fire is pressed.
        Thread.sleep(150);
        Host.press(-5);
        // Fire on LAUNCH IGP sets state 2; the second fire sets state 1.
        assertEquals(2, ((Integer)Host.get("KeyMap", "state")).intValue());
        Host.press(-5);
        assertEquals(1, ((Integer)Host.get("KeyMap", "state")).intValue());
        Host.press(-7);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // Waits both for the game canvas to be current again and for the screen number
                // boot waits for.
                return Host.display().getCurrent() == Host.get("GloftDRIV", "canvas") && Host.getInt("screenMode") == 16;
            }
        });
        assertEquals(18, Host.getInt("currentMenu"));
    }

    @Test
    public void hidingTheGameStopsItAndShowingItRedrawsAndGoesOn() throws Exception {
        Host.start();
        Host.show(new Form("call"));
        // Hiding the canvas behind a Form pauses the game at once, and the frame counter then
        // stays put for 300 ms.
        assertTrue(flag("isPaused"));
        int frame = Host.getInt("animFrame");
        Thread.sleep(300);
        assertEquals(frame, Host.getInt("animFrame"));
        Host.show((Displayable)Host.get("GloftDRIV", "canvas"));
        Host.waitForScreen(16);

        Host.show(new Form("call"));
        // what the call leaves on the screen
        Graphics2D screen = Host.screen().createGraphics();
        screen.setColor(java.awt.Color.BLACK);
        // Blackens the whole 240 by 320 screen, so the pixels checked next can only come from a
        // redraw.
        screen.fillRect(0, 0, 240, 320);
        Host.show((Displayable)Host.get("GloftDRIV", "canvas"));
        // the menu is drawn again: EXTRAS in row 1 over the panel
        assertEquals(0xFFFFFF, Host.pixel(20, 164));
        assertTrue(Host.pixel(20, 174) != 0);
    }

    @Test
    public void aSaveRecordWithoutItsMagicByteLeavesTheSettings() throws Exception {
        boot();
        RecordStore store = RecordStore.openRecordStore("Driver", true);
        byte[] record = new byte[199];
        // Byte 4 is the only non-zero byte of the 199, so the record lacks the magic byte.
        record[4] = 1;
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            // Record ids in a RecordStore start at 1, so this overwrites the first record.
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
        Host.set("soundEnabled", Boolean.FALSE);
        // saveGame still reports success, and the sound setting made just before is not replaced
        // from the record.
        assertTrue(((Boolean)Host.call("saveGame", new Object[] {Boolean.FALSE})).booleanValue());
        assertFalse(flag("soundEnabled"));
    }
}
