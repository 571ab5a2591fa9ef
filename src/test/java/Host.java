import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the MIDlet in MicroEmulator with no window, as org.microemu.app.Headless does: a 240x320 screen, memory RMS.
final class Host {
    static EmulatorContext context;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        Headless headless = new Headless();
        Common emulator = (Common)field(headless, "emulator");
        context = (EmulatorContext)field(headless, "context");
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "GloftDRIV"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() {
                return GloftDRIV.midlet != null && display().getCurrent() == GloftDRIV.canvas;
            }
        });
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == GloftDRIV.midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Presses and releases a key the way the host delivers it, leaving the game a few frames for each.
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(150);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static BufferedImage screen() {
        return (BufferedImage)((J2SEMutableImage)context.getDisplayComponent().getDisplayImage()).getImage();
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

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
