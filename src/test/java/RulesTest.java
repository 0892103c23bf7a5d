/*
 * Checks GameLogic's scoring rules on instances built without a screen, and the high score table
 * through the running MIDlet. The table test adds entries through the private addHighScore by
 * reflection, then opens the table with the keys and compares the text that is shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The scoring rules: time bonus, extra lives, stats of a game, the high score table. */
public class RulesTest {

    @Test
    public void timeBonusShrinksWithTheTimeTakenAndEndsAtParTime() {
        GameLogic world = new GameLogic(null);
        // 250 per unit under par plus par itself: 0 of 100 gives 25100, 50 gives 12600, par gives
        // 100, and over par gives 0.
        assertEquals(25100, world.scoreFor(0, 100));
        assertEquals(12600, world.scoreFor(50, 100));
        assertEquals(100, world.scoreFor(100, 100));
        assertEquals(0, world.scoreFor(101, 100));
    }

    @Test
    public void everyFiftyThousandPointsGiveALife() {
        GameLogic world = new GameLogic(null);
        world.lives = 3;
        // A quiet add raises the score without moving the shown score; the next loud add brings
        // displayScore up to the full total.
        world.addScore(49999, true);
        assertEquals(3, world.lives);
        assertEquals("a quiet score is shown later", 0, world.displayScore);
        world.addScore(1, false);
        assertEquals(4, world.lives);
        assertEquals(50000, world.displayScore);
        world.addScore(100000, false);
        assertEquals("two bands at once", 6, world.lives);
        // A negative amount leaves the score unchanged, and a frozen world gives no lives.
        world.addScore(-5, false);
        assertEquals(150000, world.score);
        world.frozen = true;
        world.addScore(50000, false);
        assertEquals(6, world.lives);
    }

    @Test
    public void mergeStatsAddsCountsAndKeepsTheBestCombo() {
        GameLogic world = new GameLogic(null);
        int[] total = {10, 1, 2, 3, 4, 2, 50, 7, 70};
        // Entries 0 to 4 are summed. 5 and 6 form a pair in which the larger 5 wins, or the larger
        // 6 on a tie. 7 and 8 form a pair kept only when 7 grows, so 99 is not taken with 6.
        world.mergeStats(total, new int[] {5, 1, 1, 1, 1, 2, 60, 6, 99});
        assertArrayEquals("same combo, more points", new int[] {15, 2, 3, 4, 5, 2, 60, 7, 70}, total);
        world.mergeStats(total, new int[] {0, 0, 0, 0, 0, 1, 900, 8, 80});
        assertArrayEquals("a longer run", new int[] {15, 2, 3, 4, 5, 2, 60, 8, 80}, total);
        world.mergeStats(total, new int[] {0, 0, 0, 0, 0, 3, 10, 0, 0});
        assertEquals(3, total[5]);
        assertEquals(10, total[6]);
    }

    @Test
    public void highScoresKeepTheirOrder() throws Exception {
        GameMidlet app = Phone.start();
        Method add = GameMidlet.class.getDeclaredMethod("addHighScore", String.class, int.class, int.class);
        add.setAccessible(true);
        // On an empty table 0 does not qualify but 1 does; once five entries fill it, 50, equal to
        // the lowest, does not.
        assertTrue(app.qualifiesForHighScore(1, 0));
        assertFalse(app.qualifiesForHighScore(0, 0));
        add.invoke(app, "BBB", 200, 0);
        add.invoke(app, "AAA", 300, 0);
        add.invoke(app, "CCC", 200, 0);
        add.invoke(app, "DDD", 100, 0);
        add.invoke(app, "EEE", 50, 0);
        assertFalse("the table is full", app.qualifiesForHighScore(50, 0));
        // 250 enters second and drops EEE; CCC, added after BBB at the same 200, stays below it.
        add.invoke(app, "FFF", 250, 0);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        // DOWN three times reaches the high scores item, which opens screen 30.
        Phone.press(Phone.FIRE, 30);
        assertEquals("High scores\n\n1. AAA\n    300\n----------\n2. FFF\n    250\n----------\n"
                + "3. BBB\n    200\n----------\n4. CCC\n    200\n----------\n5. DDD\n    100\n----------",
                Phone.shown());
    }
}
