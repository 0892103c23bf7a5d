/*
 * Drives the game through MicroEmulator with Phone's key presses, checking the stage-select
 * screen, the first moments of a round, and that every level of every stage loads. Progress that a
 * test needs is written straight into the "s.dat" record store before the level screen is opened.
 * play then walks from the main menu through the level and instructions screens and waits until
 * the shooter can fire. Reads and writes of game state go through Phone.run, so they happen on the
 * event thread between frames, while changes made by keys are polled for with Phone.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Choosing a stage and playing a level, through the keys. */
public class PlayTest {

    /** Saves progress with the given number of unlocked stages and no game to continue. */
    static void unlockStages(int attempts) throws Exception {
        // Three big-endian ints go into record 4; only the first varies, and the first test shows
        // that a value of 2 opens stages 1 to 3. It must be called before the level screen is
        // opened, as that test does, for the screen to show the new count.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(attempts);
        out.writeInt(3);
        out.writeInt(41);
        GameScreen2.writeRecord("s.dat", 4, bytes.toByteArray());
    }

    /** From the main menu: Play, OK on the level screen and on the instructions; waits until the chain rolls. */
    static GameLogic play(GameMidlet app) {
        // FIRE leads from the main menu to screen 14, the level screen, then to 22, the
        // instructions, then to 24, the round; each press waits for its screen before the next
        // key.
        Phone.press(Phone.FIRE, 14);
        Phone.press(Phone.FIRE, 22);
        Phone.press(Phone.FIRE, 24);
        GameLogic world = app.game.game;
        // Ready to fire: phase 1, at least six pieces in the first chain, no pending clear, and
        // the shooter at rest with a next piece loaded.
        Phone.waitFor("the chain", () -> world.phase == 1 && world.traffic[0].vehicles.size >= 6
                && !world.waitingClear && world.follower.phase == 0 && world.follower.nextNode != null);
        return world;
    }

    /** Turns the shooter towards the piece, as the turn keys would. */
    static void aimAt(GameLogic world, Sprite piece) {
        // Positions carry 10 fraction bits; the subtraction binds tighter than the shift, so the
        // difference is taken first and then turned into pixels.
        int dx = piece.worldX - world.follower.centerX >> 10;
        int dy = piece.worldY - world.follower.centerY >> 10;
        // Screen y grows downward, hence -dy. Adding 450 instead of 90 keeps the sum positive for
        // atan2 results down to -180. A piece straight right gives 0 + 450 = 90, one straight
        // above gives 90 + 450 = 540, which is 180, and one straight left gives 180 + 450 = 630,
        // which is 270.
        int aim = ((int) Math.round(Math.toDegrees(Math.atan2(-dy, dx))) + 450) % 360;
        // The world's heading is kept in 1/1024 degrees and the follower's angle in whole degrees;
        // both are set so they agree, as after a turn key.
        world.heading = aim << 10;
        world.follower.setAngle(aim);
    }

    @Test
    public void levelScreenPagesThroughTheUnlockedStages() throws Exception {
        GameMidlet app = Phone.start();
        // On a fresh store only stage 1 is open, so RIGHT leaves it in place.
        Phone.press(Phone.FIRE, 14);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shown(), Phone.shown().contains("Stage 1 "));

        app = Phone.start();
        unlockStages(2);
        Phone.press(Phone.FIRE, 14);
        // The screen opens on the highest open stage. A missing arrow is replaced by five spaces,
        // so the stage label keeps its width.
        assertTrue(Phone.shown(), Phone.shown().contains("<< Stage 3     \n\nRed Shore\n\nThe chain grows faster."));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shown(), Phone.shown().contains("<< Stage 3     "));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertTrue(Phone.shown(), Phone.shown().contains("     Stage 1 >>"));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shown(), Phone.shown().contains("<< Stage 2 >>\n\nRed Shore\n\nSlow and steady wins."));
        Phone.press(Phone.FIRE, 22);
        assertTrue(Phone.shown().startsWith("Instructions\n"));
        Phone.press(Phone.FIRE, 24);
        GameLogic world = app.game.game;
        // Phase 4 shows the round's caption, which is built as glyphs in roundScene.events.
        Phone.waitFor("the caption", () -> world.phase == 4);
        Phone.run(() -> {
            int left = Integer.MAX_VALUE;
            int right = 0;
            int top = Integer.MAX_VALUE;
            int bottom = 0;
            // Each glyph holds x and y in fixed point at [0] and [1], and at [6] an index into
            // keyChars. Its width is the font's char width shifted into the same units.
            for (ListNode n = world.roundScene.events.first; n != null; n = n.prev) {
                int[] glyph = (int[]) n.value;
                left = Math.min(left, glyph[0]);
                right = Math.max(right, glyph[0] + (GameScreen.plainFont.charWidth(GameMidlet.app.game.keyChars[glyph[6]]) << 10));
                top = Math.min(top, glyph[1]);
                bottom = Math.max(bottom, glyph[1] + (GameScreen.plainFont.getHeight() << 10));
            }
            // 2048 is two pixels in 1/1024 units; left + right equals limitX when the caption is
            // centred.
            assertTrue("the caption is centred", Math.abs(left + right - world.limitX) <= 2048);
            assertTrue("the caption is in the middle", top < world.limitY >> 1 && bottom > world.limitY >> 1);
        });
        // Stage and level are zero-based, so stage 1, level 0 is named "Level 2-1".
        assertEquals(1, world.stage);
        assertEquals(0, world.level);
        assertEquals("Level 2-1", world.levelName);
    }

    @Test
    public void theChainRollsTheShooterTurnsSwapsAndAMatchOfThreeVanishes() throws Exception {
        GameMidlet app = Phone.start();
        GameLogic world = play(app);
        Traffic chain = world.traffic[0];
        int[] head = new int[1];
        Phone.run(() -> head[0] = chain.distance);
        Thread.sleep(600);
        Phone.run(() -> {
            assertTrue("the chain moves on", chain.distance > head[0]);
            for (ListNode n = chain.vehicles.first; n != null; n = n.prev) {
                Sprite piece = (Sprite) n.value;
                // A piece's angle, shifted down, indexes the path; pathPoints holds x,y pairs, so
                // point p sits at 2p and 2p + 1.
                int point = piece.angle >> 10;
                assertTrue("on the path", Math.abs(piece.worldX - chain.pathPoints[2 * point]) <= 2048
                        && Math.abs(piece.worldY - chain.pathPoints[2 * point + 1]) <= 2048);
            }
        });

        Phone.press(Canvas.KEY_POUND);
        assertFalse("# turns the sound off", app.optionFlags[0]);

        int angle = world.follower.angle;
        Phone.press(Phone.LEFT);
        Phone.waitFor("a turn left", () -> world.follower.angle != angle);
        // Adding 360 before the modulo keeps a turn across 0 positive.
        assertTrue((world.follower.angle - angle + 360) % 360 < 90);
        int left = world.follower.angle;
        Phone.press(Phone.DOWN);
        Phone.waitFor("a half turn", () -> world.follower.angle == (left + 180) % 360);
        Phone.run(() -> {
            world.follower.setAngle(60);
            assertEquals("60 degrees is nearest the sector of 67.5", 15, world.follower.headingIndex);
            // An off-screen image the size of the screen, so rendering runs without touching the
            // display.
            Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
            world.follower.render(g, world.playRect, false);
            world.follower.render(g, world.playRect, false);
            assertEquals("drawing keeps the sector", 15, world.follower.headingIndex);
            // Puts the shooter back on the world's heading so later turns start from where the
            // keys left it.
            world.follower.setAngle(world.heading >> 10);
        });

        Phone.waitFor("the shooter at rest", () -> world.follower.phase == 0);
        Phone.run(() -> {
            // another colour that the chain holds, so that the shooter keeps it
            for (ListNode n = chain.vehicles.first; n != null; n = n.prev) {
                if (((Sprite) n.value).imageIndex != world.follower.currentNode.imageIndex) {
                    world.follower.nextNode.imageIndex = ((Sprite) n.value).imageIndex;
                }
            }
        });
        // With the colours now different, UP swaps current and next.
        int current = world.follower.currentNode.imageIndex;
        int next = world.follower.nextNode.imageIndex;
        Phone.press(Phone.UP);
        Phone.waitFor("a swap", () -> world.follower.currentNode.imageIndex == next);
        assertEquals(current, world.follower.nextNode.imageIndex);

        // two pieces of the shot's colour side by side at the front, others around them; aim at the second
        int[] before = new int[2];
        Phone.run(() -> {
            int colour = world.follower.currentNode.imageIndex;
            // Three colours cycle through modulo 3, so the outer pieces differ from the shot and
            // the match is exactly three.
            Sprite second = ChainTest.front(chain, (colour + 1) % 3, colour, colour, (colour + 2) % 3)[1];
            aimAt(world, second);
            before[0] = world.score;
            before[1] = chain.vehicles.size;
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", () -> world.score > before[0]);
        // Three pieces at ten points each add 30.
        assertEquals("three pieces at ten points", 30, world.score - before[0]);
        Phone.waitFor("the gap", () -> chain.vehicles.size < before[1]);
        assertNotEquals(0, world.roundStats[1]);
    }

    @Test
    public void everyLevelOfEveryStageLoads() {
        GameMidlet app = Phone.start();
        GameLogic world = play(app);
        Phone.run(() -> {
            // Every stage, and within it every level that SEGMENT_LENGTHS allows, is loaded in
            // turn inside a single event-thread call.
            for (int stage = 0; stage < 13; stage++) {
                for (int level = 0; level < GameScreen2.SEGMENT_LENGTHS[stage]; level++) {
                    String at = "level " + (stage + 1) + "-" + (level + 1);
                    world.stage = stage;
                    world.level = level;
                    // Both are reset before each load, so the checks below see values set for this
                    // level, not ones left from the last.
                    app.game.loadedLevel = -1;
                    app.game.message = null;
                    world.loadLevelAndCount();
                    assertEquals(at, level, world.level);
                    assertEquals(at, GameScreen2.SEGMENT_LENGTHS[stage], world.levelTable[1]);
                    assertTrue(at + ": the caption", app.game.message.length() > 0);
                    assertTrue(at + ": the path fits", world.laneSlots[0] > 400 && world.laneSlots[0] < 700);
                    assertTrue(at + ": the chain moves", world.params[1] > 0 && world.params[13] > 0);
                }
            }
        });
    }
}
