/*
 * Starts fresh runs and checks the menu's wrapping and locked entries, the full-version request,
 * and the locked and settings modes. It also checks how a chosen or forced language is loaded and
 * remembered across a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** The main menu's entries and the language list. */
public class MenuTest {

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    private static int index() throws Exception {
        // The highlighted row of the menu.
        return Emu.intOf("ScreenManager", "chooseIndex");
    }

    @Test
    public void menuWrapsBothWaysAndLocksTheDemoEntries() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        int[] entries = (int[]) Emu.get("ScreenManager", "menuEntries");
        // the licence stand-in refuses, so "more games" (214) is trimmed away
        for (int i = 0; i < entries.length; i += 2) {
            assertTrue(entries[i] != 214);
        }
        final int last = entries.length / 2 - 1;
        // UP from row 0 wraps to the last row, and DOWN from there wraps back to row 0; with five
        // pairs, the last row is 4.
        Emu.press(Emu.UP);
        Emu.waitFor("the wrap to the last entry", new Emu.Check() {
            public boolean holds() throws Exception {
                return index() == last;
            }
        });
        Emu.press(Emu.DOWN);
        Emu.waitFor("the wrap back to the first entry", new Emu.Check() {
            public boolean holds() throws Exception {
                return index() == 0;
            }
        });
        // the bottom row (sprite 4) shows entry 2, locked in the demo, with its lock icon
        Object[] locks = (Object[]) Emu.get("ScreenManager", "lockSprites");
        assertTrue(((Boolean) Emu.call(locks[4], "RenderTarget", "isRegistered", new Object[0])).booleanValue());
    }

    @Test
    public void fullVersionEntryRequestsTheDescriptorUrl() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        // The first row is highlighted as the menu opens; choosing it records the requested
        // address in lastUrl while the menu stays on top.
        Emu.press(Emu.SELECT);
        Emu.waitFor("the request", new Emu.Check() {
            public boolean holds() throws Exception {
                return Emu.get("ScreenManager", "lastUrl") != null;
            }
        });
        assertEquals("http://127.0.0.1:8080/full-version", Emu.get("ScreenManager", "lastUrl"));
        assertEquals(89, Emu.top());
    }

    @Test
    public void lockedModeShowsTheFullVersionScreenAndNeverStarts() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(3);
        Emu.waitForScreen(201);
        // The locked mode shows screen 201 while both current and next screen stay at 2, the menu,
        // so the mode is never entered.
        assertEquals(2, Emu.intOf("ScreenManager", "currentScreen"));
        assertEquals(2, Emu.intOf("ScreenManager", "nextScreen"));
        Emu.press(Emu.BACK);
        Emu.waitForMenu();
    }

    @Test
    public void settingsEntryOpensSettings() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(8);
        Emu.waitForScreen(91);
    }

    @Test
    public void chosenLanguageLoadsItsTextsAndSkipsTheListNextTime() throws Exception {
        Emu.start();
        Emu.toMenu(1);
        // Text 205 is read in French after choosing slot 1, and again after a restart, which finds
        // the saved choice and skips the language list.
        assertEquals("Jeu complet", Emu.text(205));
        Emu.stop();
        Emu.restart();
        Emu.waitForMenu();
        assertFalse(((Boolean) Emu.get("ScreenManager", "firstRun")).booleanValue());
        assertEquals("Jeu complet", Emu.text(205));
    }

    @Test
    public void forcedLanguageChoosesAndDropsTheLanguageRow() throws Exception {
        String jad = System.getProperty("jad");
        // The new descriptor goes in target, four directories above the original descriptor's
        // folder, with one attribute line appended.
        File forced = new File(new File(jad).getParentFile().getParentFile().getParentFile().getParentFile(),
                "target/forced.jad");
        write(forced, new String(Files.readAllBytes(Paths.get(jad)), "ISO-8859-1") + "Force-Language: FR\n");
        // start reads the descriptor path from this property; the finally block puts the old path
        // back so later tests use the original.
        System.setProperty("jad", forced.getPath());
        try {
            Emu.start();
            // No language list is awaited, because the forced language leads straight to the menu,
            // which then has 4 options.
            Emu.waitForMenu();
            assertEquals("Jeu complet", Emu.text(205));
            assertEquals(4, Emu.intOf("ScreenManager", "optionCount"));
        } finally {
            System.setProperty("jad", jad);
        }
    }

    private static void write(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        out.write(text);
        // close flushes the text before the descriptor is read.
        out.close();
    }
}
