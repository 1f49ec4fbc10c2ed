import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside licence/portal SDK, which is not part of this project. It never grants
 * a licence: verify always leaves valid false, so the demo's limits stay in force.
 */
public final class LicenseChecker {

    public static boolean valid;

    public static void verify(MIDlet midlet) {
        valid = false;
    }

    /** Shows the portal's message over the game, which comes back when it is dismissed. */
    public static void showMessage(String text, int language) {
        Display display = Display.getDisplay(GloftMDPL.instance);
        display.setCurrent(new Alert(null, text, null, AlertType.INFO), display.getCurrent());
    }
}
