/*
 * MIDlet entry point: startApp fetches the Display once, and on its first call creates the game
 * canvas, shows it and runs it on a new thread. Later calls only show that same canvas again.
 * destroyApp simply ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPUBM extends MIDlet {
    static GloftPUBM instance;
    private static GameCanvas gameScreen;
    private static Display display;

    public GloftPUBM() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            display.setCurrent(gameScreen);
            new Thread(gameScreen).start();
        } else {
            display.setCurrent(gameScreen);
        }
    }

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
