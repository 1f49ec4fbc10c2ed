/*
 * Tests the pool table's simulation by holding the game's frame loop and advancing the physics one
 * GameNode.step at a time from the test thread. Each test starts the game at menu 0. lay pauses
 * the loop and calls setup with a pixel layout, roll sets a ball's direction and speed, and step
 * or settle advance the world. Positions are fixed point with 14 fraction bits and a negated y
 * axis, so a ball at pixel row 190 has posY -(190 << 14), and a direction component of 16384 is
 * one unit. The tests cover the demo behind the menu, a head-on hit, a cushion bounce, pocketing
 * and the aim prediction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The table's bodies, their physics, the aim prediction and the demo behind the menu. */
public class TableTest {

    // pixels from the felt's top left corner: the cue ball, ball 1, and the others kept apart
    private static final int[] LAYOUT = {84, 190, 84, 100, 20, 20, 40, 20, 60, 20, 80, 20, 100, 20, 120, 20,
            140, 20, 20, 40, 40, 40, 60, 40, 80, 40, 100, 40, 120, 40, 140, 40};

    /**
     * The demo behind menu 0 keeps playing until a test calls lay.
     */
    @Before
    public void menu() throws Exception {
        Emu.start();
        Emu.toMenu(0);
    }

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /** Holds the frame loop and lays the table; the test moves the balls itself. */
    private static Object[] lay(int[] layout) throws Exception {
        Emu.set("GloftMDPL", "paused", Boolean.TRUE);
        // The sleep gives a frame already under way time to end before setup replaces the balls,
        // so that afterwards only the test steps them.
        Thread.sleep(200);
        Emu.call("GameEngine", "setup", new Object[] {layout});
        return (Object[]) Emu.get("GameEngine", "balls");
    }

    private static void roll(Object ball, int dx, int dy, int speed) throws Exception {
        // The ball's own direction array is written in place, not replaced.
        int[] direction = (int[]) Emu.get(ball, "direction");
        direction[0] = dx;
        direction[1] = dy;
        Emu.put(ball, "speed", Emu.n(speed));
    }

    private static int step() throws Exception {
        // Advances from searchRoot with 0 and false, where the prediction passes 1000 and true;
        // settle treats a result of 0 or less as a table at rest.
        return ((Integer) Emu.call("GameNode", "step", new Object[] {Emu.get("GameNode", "searchRoot"), Emu.n(0),
                Boolean.FALSE})).intValue();
    }

    private static void settle() throws Exception {
        // The 2000 cap stops a table that never comes to rest from hanging the test.
        for (int i = 0; i < 2000 && step() > 0; i++) {
        }
    }

    @Test
    public void demoPlaysItsShotsOneAfterAnother() throws Exception {
        // demoShot is read first and the test waits for it to grow, which shows the demo goes on
        // to a next shot.
        final int first = Emu.intOf("GameEngine", "demoShot");
        Emu.waitFor("the next shot of the demo", new Emu.Check() {
            public boolean holds() throws Exception {
                return Emu.intOf("GameEngine", "demoShot") > first;
            }
        });
        Object[] balls = (Object[]) Emu.get("GameEngine", "balls");
        assertEquals(16, balls.length);
        assertEquals(6, ((Object[]) Emu.get("GameEngine", "pockets")).length);
        assertNotNull(Emu.get("GameNode", "searchRoot"));
    }

    @Test
    public void headOnHitPassesTheSpeedOn() throws Exception {
        Object[] balls = lay(LAYOUT);
        // The cue ball at pixel (84, 190) rolls straight at ball 1 at (84, 100); a positive
        // direction[1] heads towards smaller pixel rows.
        roll(balls[0], 0, 16384, 100000);
        int before = 0;
        // before keeps the cue's speed from the last step before contact, so the checks use the
        // speed at impact, not the starting 100000. For example, with before at 90000 the cue must
        // drop below 9000 and ball 1 must rise above 72000.
        while (Emu.intOf(balls[1], "speed") == 0) {
            before = Emu.intOf(balls[0], "speed");
            step();
        }
        assertTrue(Emu.intOf(balls[0], "speed") < before / 10);
        assertTrue(Emu.intOf(balls[1], "speed") > before * 8 / 10);
        // Ball 1 leaves almost straight ahead, with more than 16000 of a 16384 unit along the
        // line.
        assertTrue(((int[]) Emu.get(balls[1], "direction"))[1] > 16000);
    }

    @Test
    public void cushionSendsTheBallBack() throws Exception {
        Object[] balls = lay(LAYOUT);
        // Ball 1 is moved to pixel column 150 and sent in +x at 60000; within 20 steps it must
        // meet the cushion and turn back.
        Emu.put(balls[1], "posX", Emu.n(150 << 14));
        roll(balls[1], 16384, 0, 60000);
        for (int i = 0; i < 20; i++) {
            step();
        }
        assertTrue(((int[]) Emu.get(balls[1], "direction"))[0] < 0);
        assertTrue(Emu.intOf(balls[1], "posX") < 150 << 14);
        // Hitting the cushion must not count as a pocket.
        assertFalse(((Boolean) Emu.get(balls[1], "pocketed")).booleanValue());
    }

    @Test
    public void ballReachingAPocketLeavesTheTable() throws Exception {
        Object[] balls = lay(LAYOUT);
        // ball 1 towards the bottom right corner pocket
        int[] u = {11585, -11585};
        Emu.put(balls[1], "posX", Emu.n(120 << 14));
        Emu.put(balls[1], "posY", Emu.n(-(180 << 14)));
        roll(balls[1], u[0], u[1], 80000);
        settle();
        assertTrue(((Boolean) Emu.get(balls[1], "pocketed")).booleanValue());
        assertEquals(4, Emu.intOf(Emu.get("GameNode", "hitNode"), "kind"));
        assertEquals(0, Emu.intOf(balls[1], "speed"));
    }

    @Test
    public void predictionNamesTheFirstBallMovesNothingAndMatchesTheRealPath() throws Exception {
        Object[] balls = lay(LAYOUT);
        Object cue = balls[0];
        // The probe is the focus actor's body, a body separate from the cue ball, so a prediction
        // can move it while the real balls stay put.
        Object probe = Emu.get(Emu.get("GameEngine", "focusActor"), "body");
        // aimed a little to the left of ball 1's centre
        int[] aim = (int[]) Emu.get("GameEngine", "cameraPos");
        // (-600, 16373) has a length of about 16384, so this is a unit vector leaning slightly
        // towards -x.
        aim[0] = -600;
        aim[1] = 16373;
        Emu.call("GameEngine", "aimProbe", new Object[] {probe, Boolean.TRUE});
        int before1 = Emu.intOf(balls[1], "posY");
        // With true, the step moves the probe instead of the balls. The checks below confirm that
        // ball 1's posY and the cue's pixel row 190 are unchanged and that hitBall names ball 1.
        int distance = ((Integer) Emu.call("GameNode", "step", new Object[] {Emu.get("GameNode", "searchRoot"),
                Emu.n(1000), Boolean.TRUE})).intValue();
        assertTrue(distance > 0);
        assertSame(balls[1], Emu.get("GameNode", "hitBall"));
        assertEquals(before1, Emu.intOf(balls[1], "posY"));
        assertEquals(190, -Emu.intOf(cue, "posY") >> 14);
        int predictedX = Emu.intOf(probe, "posX") >> 14;
        int predictedY = -Emu.intOf(probe, "posY") >> 14;
        // The sign of ball 1's direction after the prediction gives the side it would leave to,
        // and is compared with the real shot below.
        int leaves = ((int[]) Emu.get(balls[1], "direction"))[0];
        // the real shot along the same line
        Emu.call("GameEngine", "shoot", new Object[] {Emu.n(aim[0]), Emu.n(aim[1]), Emu.n(12000)});
        while (Emu.intOf(balls[1], "speed") == 0) {
            step();
        }
        // At contact the cue must lie within 3 pixels of the probe's predicted position on each
        // axis.
        assertTrue(Math.abs((Emu.intOf(cue, "posX") >> 14) - predictedX) <= 3);
        assertTrue(Math.abs((-Emu.intOf(cue, "posY") >> 14) - predictedY) <= 3);
        // ball 1 leaves to the side that the prediction showed
        assertEquals(leaves > 0, ((int[]) Emu.get(balls[1], "direction"))[0] > 0);
    }
}
