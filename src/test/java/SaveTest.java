/*
 * Round-trips GameScreen2's saved-game record between serializeState and restoreState on instances
 * without a MIDlet, and checks through the emulator that a store failing its check is rebuilt on
 * start. The helper fills a game with known values, so every field that comes back can be
 * compared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The saved game's record and the save store's first start. */
public class SaveTest {

    private static GameScreen2 game(int stage, int level, int score, int lives, int credits, int attempts) {
        GameScreen2 game = new GameScreen2(null);
        game.game.stage = stage;
        game.game.level = level;
        // Score goes in through addScore, so score and displayScore agree as in play.
        game.game.addScore(score, false);
        game.game.lives = lives;
        game.credits = credits;
        game.attempts = attempts;
        for (int i = 0; i < 9; i++) {
            game.game.savedStats[i] = i * 11;
        }
        // Five levels in the stage, so level index 4 is the last one.
        game.game.levelTable[1] = 5;
        return game;
    }

    private static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void aSavedGameComesBackAsItWas() {
        byte[] saved = game(4, 2, 7777, 2, 3, 5).serializeState(false, false);
        GameScreen2 loaded = new GameScreen2(null);
        assertTrue(loaded.restoreState(in(saved), true));
        assertEquals(4, loaded.game.stage);
        assertEquals(2, loaded.game.level);
        assertEquals(7777, loaded.game.score);
        assertEquals(2, loaded.game.lives);
        assertEquals(3, loaded.credits);
        assertEquals(5, loaded.attempts);
        assertFalse(loaded.levelCompleted);
        assertArrayEquals(new int[] {0, 11, 22, 33, 44, 55, 66, 77, 88}, loaded.game.savedStats);

        GameScreen2 peek = new GameScreen2(null);
        // With false the stage stays 0 and only whether a game exists is reported, though attempts
        // are still read back.
        assertTrue("Play only asks whether there is a game", peek.restoreState(in(saved), false));
        assertEquals(0, peek.game.stage);
        assertEquals(5, peek.attempts);
    }

    @Test
    public void clearingAStageUnlocksTheNextAndNoCreditsLeaveNoGame() {
        GameScreen2 cleared = game(4, 4, 100, 3, 1, 4);
        // Saving a cleared last level adds one to attempts, 4 to 5, and stores full credits.
        byte[] saved = cleared.serializeState(false, true);
        assertEquals(5, cleared.attempts);
        GameScreen2 loaded = new GameScreen2(null);
        assertTrue(loaded.restoreState(in(saved), true));
        assertTrue(loaded.levelCompleted);
        assertEquals("credits are renewed", 3, loaded.credits);

        GameScreen2 notLast = game(4, 3, 100, 3, 3, 4);
        // Level 3 of 5 is not the last, so attempts stay at 4.
        notLast.serializeState(false, true);
        assertEquals(4, notLast.attempts);

        // No game is found with no credits, with no lives, or when the first flag was set on
        // saving.
        assertFalse(new GameScreen2(null).restoreState(in(game(1, 1, 1, 3, 0, 1).serializeState(false, false)), true));
        assertFalse(new GameScreen2(null).restoreState(in(game(1, 1, 1, 0, 3, 1).serializeState(false, false)), true));
        assertFalse(new GameScreen2(null).restoreState(in(game(1, 1, 1, 3, 3, 1).serializeState(true, false)), true));
    }

    @Test
    public void theStoreIsMadeAnewWhenItsMarkIsWrong() {
        Phone.start();
        GameScreen2.writeRecord("s.dat", 2, new byte[] {0, 3, 'Z', 'Z', 'Z', 0, 0, 0, 9});
        GameScreen2.writeRecord("s.dat", 1, new byte[] {1, 1, 1, 0});
        Phone.restart();
        // After the restart record 1 reads {1,1,1,1}, record 4 is 80 bytes long, and the table
        // holds only its starting entry.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen2.readRecord("s.dat", 1));
        assertEquals(80, GameScreen2.readRecord("s.dat", 4).length);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 30);
        assertTrue(Phone.shown(), Phone.shown().startsWith("High scores\n\n1. XXX\n    0\n"));
    }
}
