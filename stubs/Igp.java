// Stand-in for the in-game promotion ("more games"), an ad service that is not rebuilt here. It opens no
// connection: it is enabled, shows a plain page of its own and closes on the select or back key.
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Igp {
    static boolean disabled;
    // what the promotion hands back to the game when it ends the game; this stand-in never does
    static Object current;
    private static String title;

    static void init(MIDlet midlet) {
        disabled = false;
        current = null;
    }

    // Opens the promotion's page.
    static void showLoading(String text) {
        title = text;
    }

    // Takes a KeyMap key code; true once the page is closed (25 select / left soft key, 26 right soft key).
    static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        g.drawString("MORE GAMES", 120, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawString(title, 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.drawString("BACK", 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
