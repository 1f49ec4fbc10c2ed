/*
 * Drives matches from New game (mode 2) through character screen 52 to table screen 63, then steps
 * the game by hand. potting pauses the loop, forces the shot phase and fires a shot; pot and
 * endShot are then called directly in the order the physics would call them. Checks turn passing,
 * per-side ball lists, the cue ball's respot, loss and win with the saved prize, the back prompts,
 * and typed codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A match from New game to its result, the prompts of back, and the cheat codes. */
public class MatchTest {

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    private static Object game() throws Exception {
        return Emu.game();
    }

    private static int phase() throws Exception {
        // The tests see 1 while aiming, 2 after the first SELECT, 3 while a shot runs and 4 on the
        // result.
        return Emu.intOf(game(), "phase");
    }

    private static void toMatch() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(2);
        Emu.waitForScreen(52);
        Emu.waitForScreen(63);
    }

    private static void waitForPhase(final int phase) throws Exception {
        Emu.waitFor("phase " + phase, new Emu.Check() {
            public boolean holds() throws Exception {
                return phase() == phase;
            }
        });
    }

    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Each character is passed as its own code: '#' is 35 and digits are 48 to 57.
            Emu.press(keys.charAt(i));
        }
    }

    /** Holds the loop and pots balls as the physics would, in the middle of side 0's shot. */
    private static Object[] potting() throws Exception {
        // Pausing and the 200 ms sleep let the running frame end, so the loop does not move balls
        // while the test sets state.
        Emu.set("GloftMDPL", "paused", Boolean.TRUE);
        Thread.sleep(200);
        Emu.put(game(), "phase", Emu.n(3));
        Emu.call("GameEngine", "takeShot", new Object[] {Emu.n(1500)});
        Object[] balls = (Object[]) Emu.get("GameEngine", "balls");
        // Stopping the cue ball keeps the shot from reaching other balls; balls[0] is the cue
        // ball, as the respot test shows.
        Emu.put(balls[0], "speed", Emu.n(0));
        return balls;
    }

    private static void pot(Object ball) throws Exception {
        Emu.put(ball, "pocketed", Boolean.TRUE);
        // onPocketed is always given a ball already marked as pocketed.
        Emu.call("GameEngine", "onPocketed", new Object[] {ball});
    }

    @Test
    public void newGameShowsBothCharactersThenTheTableWithTheAimLine() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        Emu.chooseMode(2);
        Emu.waitForScreen(52);
        final String[] names = (String[]) Emu.get("GameEngine", "labelStrings");
        Emu.waitFor("the names", new Emu.Check() {
            public boolean holds() {
                // names is the engine's own array, so the check sees its later writes without
                // fetching it again.
                return names[1] != null;
            }
        });
        assertEquals("Ace", names[0]);
        assertEquals("Blaze", names[1]);
        Emu.waitForScreen(63);
        assertEquals(8, Emu.intOf("ScreenManager", "currentScreen"));
        waitForPhase(1);
        Thread.sleep(300);
        // aimed straight up the table, the line meets the apex ball of the rack
        Object[] balls = (Object[]) Emu.get("GameEngine", "balls");
        assertSame(balls[1], Emu.get("GameEngine", "hitActor"));
        // Positions are fixed point with 14 fractional bits, and y is stored negated. The minus
        // applies before the shift, so posY -163840 gives 10 and a target of 22.
        int apexY = -Emu.intOf(balls[1], "posY") >> 14;
        assertEquals(apexY + 12, Emu.intOf("GameEngine", "targetY"));
    }

    @Test
    public void playerAimsAndShootsAndAMissPassesTheTurn() throws Exception {
        toMatch();
        waitForPhase(1);
        int angle = Emu.intOf("GameEngine", "aimAngle");
        Emu.press(Emu.LEFT);
        // Each LEFT press turns the aim by 2.
        assertEquals(angle + 2, Emu.intOf("GameEngine", "aimAngle"));
        // down the table, away from the rack, softly
        Emu.call("GameEngine", "aimAt", new Object[] {Emu.n(192)});
        Emu.press(Emu.SELECT);
        // Each SELECT moves one phase on, from 1 to 2 and then to 3, which starts the shot.
        assertEquals(2, phase());
        Emu.press(Emu.SELECT);
        assertTrue(phase() == 3);
        Emu.waitFor("the opponent's turn", new Emu.Check() {
            public boolean holds() throws Exception {
                return Emu.intOf("GameEngine", "orientation") == 1;
            }
        });
        assertTrue(((Boolean) Emu.get("ScreenManager", "animating")).booleanValue());
        // the opponent shoots by itself
        waitForPhase(3);
    }

    @Test
    public void potKeepsTheTurnAndEachBallGoesToItsSidesList() throws Exception {
        toMatch();
        waitForPhase(1);
        Object[] balls = potting();
        pot(balls[3]);
        pot(balls[11]);
        int[][] lists = (int[][]) Emu.get("ScreenManager", "slotLists");
        // Index 16 of each side's list holds its count and index 0 its first ball, so ball 3 goes
        // to side 0 and ball 11 to side 1.
        assertEquals(1, lists[0][16]);
        assertEquals(3, lists[0][0]);
        assertEquals(1, lists[1][16]);
        assertEquals(11, lists[1][0]);
        Emu.call(game(), "GameEngine", "endShot", new Object[0]);
        // A potted ball keeps the turn with side 0, back at phase 1.
        assertEquals(0, Emu.intOf("GameEngine", "orientation"));
        assertEquals(1, phase());
    }

    @Test
    public void pottedCueBallGoesBackToItsSpotThePlayPassesAndFramesGoOn() throws Exception {
        toMatch();
        waitForPhase(1);
        Object[] balls = potting();
        int[] spot = (int[]) Emu.get("GameEngine", "startupState");
        // Moving the cue ball first shows that the respot sets its place rather than keeping the
        // old one.
        Emu.put(balls[0], "posX", Emu.n(5 << 14));
        pot(balls[0]);
        Emu.call(game(), "GameEngine", "endShot", new Object[0]);
        assertFalse(((Boolean) Emu.get(balls[0], "pocketed")).booleanValue());
        // startupState holds the spot in whole units; the ball is set to it shifted by 14 bits,
        // with y negated.
        assertEquals(spot[0] << 14, Emu.intOf(balls[0], "posX"));
        assertEquals(-(spot[1] << 14), Emu.intOf(balls[0], "posY"));
        assertEquals(1, Emu.intOf("GameEngine", "orientation"));
        // a frame draws the layers and the table through to the end
        Emu.call(game(), "GameEngine", "frame", new Object[0]);
        Emu.call(game(), "GameEngine", "frame", new Object[0]);
    }

    @Test
    public void earlyEightBallLosesAndTheResultLeadsBackToTheMenu() throws Exception {
        toMatch();
        waitForPhase(1);
        Object[] balls = potting();
        pot(balls[8]);
        Emu.call(game(), "GameEngine", "endShot", new Object[0]);
        // Stage 3 is the loss, shown on screen 83 while the loop is still paused.
        assertEquals(3, ((Byte) Emu.get("GameEngine", "stage")).intValue());
        assertEquals(83, Emu.top());
        Emu.set("GloftMDPL", "paused", Boolean.FALSE);
        Emu.waitForScreen(63);
        // Unpausing goes on to the table in phase 4; two SELECTs pass screen 67 and reach the
        // menu, current screen 2.
        assertEquals(4, phase());
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(67);
        Emu.press(Emu.SELECT);
        Emu.waitForMenu();
        assertEquals(2, Emu.intOf("ScreenManager", "currentScreen"));
    }

    @Test
    public void eightBallAfterTheGroupWinsAndThePrizeIsSaved() throws Exception {
        toMatch();
        waitForPhase(1);
        Object[] balls = potting();
        int[] groups = (int[]) Emu.get("GameEngine", "groups");
        // Assigns group 0 to side 0 and group 1 to side 1, and marks balls 1 to 7 pocketed without
        // onPocketed, so only the 8 ball is potted in this shot.
        groups[0] = 0;
        groups[1] = 1;
        for (int i = 1; i < 8; i++) {
            Emu.put(balls[i], "pocketed", Boolean.TRUE);
        }
        pot(balls[8]);
        Emu.call(game(), "GameEngine", "endShot", new Object[0]);
        assertEquals(2, ((Byte) Emu.get("GameEngine", "stage")).intValue());
        int[][] stats = (int[][]) Emu.get("GameEngine", "levelStats");
        // Stage 2 is the win; 3500 lands in entry 3 of row 0 of the stats.
        assertEquals(3500, stats[0][3]);
        Emu.stop();
        // The record store survives restart, so the unlock read after it comes from saved data.
        Emu.restart();
        Emu.waitForMenu();
        assertTrue(((Boolean) Emu.call("GameEngine", "isUnlocked", new Object[] {Emu.n(0)})).booleanValue());
    }

    @Test
    public void backOffersSettingsAndQuitWithAConfirmation() throws Exception {
        toMatch();
        waitForPhase(1);
        Emu.press(Emu.BACK);
        // Screen 64 is the back prompt. Its first entry opens settings (91) with two options
        // shown, and BACK returns to the table. Its second opens confirmation 65, where BACK
        // returns to the prompt and SELECT quits to the menu.
        Emu.waitForScreen(64);
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(91);
        assertEquals(2, Emu.intOf("ScreenManager", "visibleOptions"));
        Emu.press(Emu.BACK);
        Emu.waitForScreen(63);
        Emu.press(Emu.BACK);
        Emu.waitForScreen(64);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(65);
        Emu.press(Emu.BACK);
        Emu.waitForScreen(64);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.SELECT);
        Emu.waitForScreen(65);
        Emu.press(Emu.SELECT);
        Emu.waitForMenu();
        assertEquals(2, Emu.intOf("ScreenManager", "currentScreen"));
    }

    @Test
    public void cheatCodesToggleAndTheFirstMakesTheShooterWin() throws Exception {
        Emu.start();
        Emu.toMenu(0);
        // in the demo the code is taken but forces no result
        type("#946");
        // The first code toggles flag 0; typed in the menu, it leaves stage at 0.
        assertTrue(((Boolean) Emu.call("ScreenManager", "isFlagSet", new Object[] {Emu.n(0)})).booleanValue());
        assertEquals(0, ((Byte) Emu.get("GameEngine", "stage")).intValue());
        type("#946");
        assertFalse(((Boolean) Emu.call("ScreenManager", "isFlagSet", new Object[] {Emu.n(0)})).booleanValue());
        type("#852");
        Thread.sleep(200);
        // The second code sets all ten low bits of cheatMask, which makes isUnlocked(2) true, and
        // typing it again clears them; each sleep lets the game apply the code.
        assertEquals(1023, Emu.intOf("GameEngine", "cheatMask"));
        assertTrue(((Boolean) Emu.call("GameEngine", "isUnlocked", new Object[] {Emu.n(2)})).booleanValue());
        type("#852");
        Thread.sleep(200);
        assertEquals(0, Emu.intOf("GameEngine", "cheatMask"));
        Emu.chooseMode(2);
        Emu.waitForScreen(63);
        waitForPhase(1);
        type("#946");
        // Typed during a match, the first code ends it with stage 2 on result screen 83.
        Emu.waitForScreen(83);
        assertEquals(2, ((Byte) Emu.get("GameEngine", "stage")).intValue());
    }
}
