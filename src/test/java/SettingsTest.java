/*
 * Drives the running game through Emu key presses and checks its state by reading fields by name:
 * the settings option table, the sound flag, the cursor, the language list, the menu music player
 * and vibration. Most tests begin with toSettings, which starts the game, passes menu 0, picks
 * mode 8 and waits for screen 91. The @After hook stops the emulator after every test, so each
 * test begins from a fresh launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Settings, the records that keep them, sound and vibration. */
public class SettingsTest {

    /**
     * Runs even when a test fails, so the next test starts with the emulator stopped.
     */
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * As the tests read it, row r holds one option and column 1 holds that option's current value;
     * row 0 is the sound row.
     */
    private static int[][] options() throws Exception {
        return (int[][]) Emu.get("ScreenManager", "optionTable");
    }

    private static boolean flag(String type, String name) throws Exception {
        return ((Boolean) Emu.get(type, name)).booleanValue();
    }

    private static void toSettings() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(8);
        Emu.waitForScreen(91);
    }

    @Test
    public void soundRowTurnsSoundOffAndItStaysOffAfterARestart() throws Exception {
        toSettings();
        // The cursor starts on row 0, so RIGHT moves sound from 0 to 1, which turns soundOn off.
        Emu.press(Emu.RIGHT);
        assertEquals(1, options()[0][1]);
        assertFalse(flag("GameEngine", "soundOn"));
        Emu.press(Emu.BACK);
        Emu.waitForMenu();
        // After a full stop and restart, both the flag and row 0 still read 1, so the off value
        // outlives the running game.
        Emu.stop();
        Emu.restart();
        Emu.waitForMenu();
        assertFalse(flag("GameEngine", "soundOn"));
        Emu.chooseMode(8);
        Emu.waitForScreen(91);
        assertEquals(1, options()[0][1]);
    }

    @Test
    public void valuesAndTheCursorWrapAndALockedRowDoesNotChange() throws Exception {
        toSettings();
        // Row 0 wraps between 0 and 1: LEFT from 0 gives 1 and RIGHT from 1 gives 0.
        Emu.press(Emu.LEFT);
        assertEquals(1, options()[0][1]);
        Emu.press(Emu.RIGHT);
        assertEquals(0, options()[0][1]);
        Emu.press(Emu.DOWN);
        assertEquals(1, Emu.intOf("ScreenManager", "selectedOption"));
        // Row 1 is locked: neither RIGHT nor SELECT moves its value off 0.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.SELECT);
        assertEquals(0, options()[1][1]);
        // The first UP returns to row 0 and the second wraps to the last visible row,
        // visibleOptions - 1.
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        assertEquals(Emu.intOf("ScreenManager", "visibleOptions") - 1, Emu.intOf("ScreenManager", "selectedOption"));
    }

    @Test
    public void languageRowOpensTheListAndComesBack() throws Exception {
        toSettings();
        // From row 0 the cursor wraps up to the last visible row and then moves to the one above
        // it, the row that opens the list on SELECT.
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(87);
        // DOWN then SELECT picks the next entry in the list, which goes back to screen 91, where
        // text 203 must read Options.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(91);
        assertEquals("Options", Emu.text(203));
    }

    @Test
    public void menuMusicIsCreatedAndStartedAndSoundOffReleasesIt() throws Exception {
        toSettings();
        Emu.press(Emu.BACK);
        Emu.waitForMenu();
        // The player object is read once, and every later check reads its players, currentIndex
        // and loadedCount fields on that same object.
        final Object player = Emu.get("GameEngine", "soundPlayer");
        Emu.waitFor("the menu music", new Emu.Check() {
            public boolean holds() throws Exception {
                // Slot 3 of players holds the menu music; it may still be null or not yet started
                // just after the menu appears, so the test polls.
                Player music = (Player) ((Object[]) Emu.get(player, "players"))[3];
                return music != null && music.getState() == Player.STARTED;
            }
        });
        Emu.chooseMode(8);
        Emu.waitForScreen(91);
        // RIGHT on the sound row turns sound off; the test then polls until currentIndex reads -1
        // instead of checking at once.
        Emu.press(Emu.RIGHT);
        Emu.waitFor("the player released", new Emu.Check() {
            public boolean holds() throws Exception {
                return ((Integer) Emu.get(player, "currentIndex")).intValue() == -1;
            }
        });
        // Releasing the music also empties slot 3.
        assertNull(((Object[]) Emu.get(player, "players"))[3]);
        // every player that was closed is counted off
        assertEquals(0, ((Byte) Emu.get(player, "loadedCount")).intValue());
    }

    @Test
    public void vibrationAsksTheDeviceOnlyWhenEnabled() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        // the emulated device has no vibrator and answers false
        Emu.set("GameEngine", "vibrateOn", Boolean.TRUE);
        // With vibrateEnabled false, vibrate does not reach the device, so vibrateOn stays true.
        Emu.set("GameEngine", "vibrateEnabled", Boolean.FALSE);
        Emu.call("GameEngine", "vibrate", new Object[] {new Integer(100)});
        assertTrue(flag("GameEngine", "vibrateOn"));
        // Once vibration is enabled, vibrate asks the device, gets false and clears vibrateOn.
        Emu.set("GameEngine", "vibrateEnabled", Boolean.TRUE);
        Emu.call("GameEngine", "vibrate", new Object[] {new Integer(100)});
        assertFalse(flag("GameEngine", "vibrateOn"));
    }
}
