import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the MIDlet in MicroEmulator with no window, as org.microemu.app.Headless does: a 240x320 screen, memory RMS.
// The host loads the game's classes anew for each start, as a phone does; the game's state is reached through them.
final class Host {
    static Common emulator;
    static EmulatorContext context;
    static MIDlet midlet;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        if (midlet != null && running()) {
            // ends the game that a test before left running: its frame loop stops and destroys the MIDlet
            set("screenMode", new Integer(-1));
            waitFor(new Condition() {
                public boolean holds() {
                    return !running();
                }
            });
        }
        if (emulator == null) {
            Headless headless = new Headless();
            emulator = (Common)field(Headless.class, "emulator").get(headless);
            context = (EmulatorContext)field(Headless.class, "context").get(headless);
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "GloftDRIV"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet.getClass().getName().equals("GloftDRIV") && display().getCurrent() == get("GloftDRIV", "canvas");
            }
        });
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // A static field of the game's class.
    static Object get(String className, String name) throws Exception {
        return field(game(className), name).get(null);
    }

    static Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    static int getInt(String name) throws Exception {
        return ((Integer)get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game("GameCanvas"), name).set(null, value);
    }

    // Calls a static method of the game's GameCanvas; the argument types are the primitive types of the boxed arguments.
    static Object call(String name, Object[] args) throws Exception {
        return call(game("GameCanvas"), name, args);
    }

    static Object call(Class owner, String name, Object[] args) throws Exception {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Class game(String className) throws Exception {
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    // Presses and releases a key the way the host delivers it, leaving the game a few frames for each.
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(150);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    // Shows another screen over the game, as an incoming call does, or the game again.
    static void show(Displayable displayable) throws Exception {
        display().setCurrent(displayable);
        Thread.sleep(300);
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("screenMode") == screen;
            }
        });
        Thread.sleep(200);
    }

    // The career at a mission of the save: city, mission, objective; through the loading and the banner to the drive.
    static void drive(int city, int mission, int objective) throws Exception {
        Host.start();
        Host.waitForScreen(16);
        Host.set("stage", new Integer(city));
        Host.set("currentStage", new Integer(mission));
        Host.set("currentLevel", new Integer(objective));
        Host.press(-5);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("screenMode") == 66 || Host.getInt("screenMode") == 65;
            }
        });
        if (Host.getInt("screenMode") == 66) {
            // the briefing: a page on, then skipped
            Host.press(-5);
            Host.press(-7);
        }
        Host.passTheBanner();
    }

    // The objective's banner has dropped and waits for select: select starts the drive, after the intro that fire
    // skips.
    static void passTheBanner() throws Exception {
        waitForScreen(65);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("phase") == 145;
            }
        });
        press(-5);
        if (getInt("screenMode") == 74) {
            press(-5);
        }
        waitForScreen(85);
    }

    // An int field of the player's car.
    static int player(String name) throws Exception {
        Object player = get("player");
        Field field = player.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Integer)field.get(player)).intValue();
    }

    static BufferedImage screen() {
        return (BufferedImage)((J2SEMutableImage)context.getDisplayComponent().getDisplayImage()).getImage();
    }

    static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static Field field(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
