/*
 * MIDlet entry point: the constructor stores itself and a new GameEngine in static fields,
 * startApp resumes that engine, pauseApp reports the pause and raises the shared paused flag, and
 * destroyApp clears the display before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMDPL extends MIDlet {

    public static GloftMDPL instance;
    public static GameEngine game;
    public static volatile boolean paused;
    public volatile boolean active;
    public static volatile boolean exiting = false;

    public GloftMDPL() {
        instance = this;
        game = new GameEngine();
        Display.getDisplay(this);
    }

    public void startApp() {
        if (game != null) {
            game.resume();
        }

    }

    public void pauseApp() {
        notifyPaused();
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
