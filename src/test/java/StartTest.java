import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start: loader, language list on a first run, the menu scene and the main menu. */
public class StartTest {

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    @Test
    public void startReachesTheMainMenuAndItsSelectionMoves() throws Exception {
        Emu.start();
        Emu.waitForScreen(87);
        // the loader ran for the shared scene and finished it
        assertTrue(((Boolean) Emu.get("ScreenManager", "progressDone")).booleanValue());
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(89);
        Emu.waitFor("the menu rows", new Emu.Check() {
            public boolean holds() throws Exception {
                return Emu.get("ScreenManager", "chooseSprites") != null;
            }
        });
        assertEquals(2, ((Integer) Emu.get("ScreenManager", "currentScreen")).intValue());
        Emu.press(Emu.DOWN);
        Emu.waitFor("the selection to move", new Emu.Check() {
            public boolean holds() throws Exception {
                return ((Integer) Emu.get("ScreenManager", "chooseIndex")).intValue() == 1;
            }
        });
    }
}
