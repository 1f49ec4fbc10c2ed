/*
 * Walks from the English menu into modes 10, 11 and 12. It checks the help text's wrapping and
 * scroll limit, the about text's automatic scroll and wrap-around, and the picture screen, each
 * returning to the menu with BACK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Help, about and the picture screen of mode 12. */
public class HelpTest {

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    private static int helpOffset() throws Exception {
        return Emu.intOf("ScreenManager", "helpLineOffset");
    }

    @Test
    public void helpWrapsToThePanelScrollsToItsLastTenLinesAndGoesBack() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(10);
        Emu.waitForScreen(29);
        String[] lines = (String[]) Emu.get("ScreenManager", "helpLines");
        assertTrue(lines.length > 10);
        for (int i = 0; i < lines.length; i++) {
            int width = ((Integer) Emu.call("GameEngine", "textWidth", new Object[] {lines[i]})).intValue();
            assertTrue(lines[i], width <= 220);
        }
        for (int i = 0; i < lines.length; i++) {
            Emu.press(Emu.DOWN);
        }
        // Scrolling stops with ten lines still shown: fourteen lines stop at offset 4, and one UP
        // gives 3.
        assertEquals(lines.length - 10, helpOffset());
        Emu.press(Emu.UP);
        assertEquals(lines.length - 11, helpOffset());
        Emu.press(Emu.BACK);
        Emu.waitForMenu();
    }

    @Test
    public void aboutShowsTheVersionScrollsAndStartsAgainFromTheBottom() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(11);
        Emu.waitForScreen(93);
        String[] lines = (String[]) Emu.get("ScreenManager", "aboutLines");
        assertEquals("Version 1.0.0", lines[1]);
        final int start = Emu.intOf("ScreenManager", "aboutScroll");
        Emu.waitFor("the text to scroll", new Emu.Check() {
            public boolean holds() throws Exception {
                // The offset falls over time, so a drop of more than 30 shows the text moving up.
                return Emu.intOf("ScreenManager", "aboutScroll") < start - 30;
            }
        });
        // Pushes the offset past the end: with ten lines it becomes -240. The loop is then
        // expected to start the text again from below, above 250.
        Emu.set("ScreenManager", "aboutScroll", new Integer(-18 * lines.length - 60));
        Emu.waitFor("the text to start again", new Emu.Check() {
            public boolean holds() throws Exception {
                return Emu.intOf("ScreenManager", "aboutScroll") > 250;
            }
        });
        Emu.press(Emu.BACK);
        Emu.waitForMenu();
    }

    @Test
    public void modeTwelveShowsItsPictureAndGoesBack() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(12);
        Emu.waitForScreen(28);
        // The picture screen keeps 234 as its pending screen while shown.
        assertEquals(234, Emu.intOf("GameEngine", "pendingScreen"));
        Emu.press(Emu.BACK);
        Emu.waitForMenu();
    }
}
