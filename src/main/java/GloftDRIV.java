import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the one GameCanvas, shows it and starts its frame loop.
public final class GloftDRIV extends MIDlet {
    static GloftDRIV midlet;
    static GameCanvas canvas;

    public final void startApp() {
        // startApp runs again after a pause: the canvas and its thread are made once
        if (midlet == this) {
            return;
        }
        midlet = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
