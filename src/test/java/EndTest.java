/*
 * Drives whole rounds to their ends through the running app. Helpers force the ends without
 * playing: fillTheBar raises the score to the round's deadline, pushToTheEnd slides the chain to
 * the path end, and waitForDialog waits up to 60 seconds for screen 44, which the tests then read
 * with Phone.shown. After each end the tests press keys to move on and check stage, level, lives,
 * the dialog's numbers and what reaches the store s.dat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ends of a level and of the game: cleared, life lost, game over with the high score, game completed. */
public class EndTest {

    /** Fills the progress bar: the game then clears the chain and ends the round by itself. */
    static void fillTheBar(GameLogic world) {
        // Adds exactly deadline - score: with score 700 and deadline 2000 it adds 1300 and the
        // score lands on the deadline.
        Phone.run(() -> world.addScore(world.deadline - world.score, false));
    }

    /** Moves the whole chain on until its front piece stands at the end of the path. */
    static void pushToTheEnd(Traffic chain) {
        Phone.run(() -> {
            // The shift comes from the front piece, vehicles.last, and every piece gets the same
            // shift, so spacing is kept: front at 3000 and pathEnd at 5000 move all pieces by
            // 2000.
            int shift = chain.pathEnd - ((Sprite) chain.vehicles.last.value).angle;
            for (ListNode n = chain.vehicles.first; n != null; n = n.prev) {
                chain.placeAt((Sprite) n.value, ((Sprite) n.value).angle + shift);
            }
        });
    }

    static void waitForDialog(GameMidlet app) {
        Phone.waitFor("the dialog", () -> app.currentScreen == 44, 60000);
    }

    @Test
    public void aClearedLevelShowsItsStatsAndTheNextLevelFollows() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        fillTheBar(world);
        waitForDialog(app);
        // The dialog's score line is checked as scoreDelta less this bonus, and the bonus line as
        // the bonus itself.
        int bonus = world.scoreFor(world.roundStats[0], world.roundDuration());
        String dialog = Phone.shown();
        assertTrue(dialog, dialog.startsWith("Level completed\nScore: " + (world.scoreDelta() - bonus) + "\n"));
        // Only the minutes are checked, by integer division: a roundDuration of 150 shows as 2
        // before the colon.
        assertTrue(dialog, dialog.contains("Par time: " + world.roundDuration() / 60 + ":"));
        assertTrue(dialog, dialog.contains("Time bonus: " + bonus));
        assertTrue("the rest of the path gave points", world.scoreDelta() - bonus > 1500);
        Phone.press(Phone.FIRE, 24);
        Phone.waitFor("the next level", () -> world.phase == 1 && world.level == 1, 30000);
        // Stage and level are zero-based and shown one-based: stage 0, level 1 reads Level 1-2.
        assertEquals("Level 1-2", world.levelName);

        // the last level of the third stage: a bonus round, then the fourth stage
        Phone.run(() -> {
            world.stage = 2;
            world.level = 4;
        });
        fillTheBar(world);
        waitForDialog(app);
        Phone.press(Phone.FIRE, 24);
        // Between the stages the round scene reaches state 3 with bonusRound set, and play then
        // resumes on stage 3, shown as Level 4-1.
        Phone.waitFor("the caption of the stage", () -> world.roundScene.state == 3, 30000);
        assertTrue(world.roundScene.bonusRound);
        Phone.waitFor("the next stage", () -> world.phase == 1 && world.stage == 3, 30000);
        assertEquals("Level 4-1", world.levelName);
    }

    @Test
    public void thirtySecondsAfterTheBarIsFullTheChainSpeedsUp() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        Phone.run(() -> {
            // Backdating markTime by 3001 lets the change show within waitFor's 5000 ms instead of
            // after a real wait.
            world.markTime = world.elapsed - 3001;
            world.addScore(world.deadline - world.score + 1, false);
        });
        Phone.waitFor("the faster chain", () -> world.params[11] == 1 && world.params[22] == 500, 5000);
    }

    @Test
    public void aLostLifeRollsTheChainOffAndStartsTheLevelAgain() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        pushToTheEnd(world.traffic[0]);
        // Phase 2 with no pieces left is the roll-off; lives is then 2 and the level stays 0.
        Phone.waitFor("the chain rolled off", () -> world.phase == 2 && world.traffic[0].vehicles.size == 0);
        assertEquals(2, world.lives);
        Phone.waitFor("the count of lives", () -> world.roundScene.events.size > 0, 30000);
        StringBuilder shown = new StringBuilder();
        for (ListNode n = world.roundScene.events.first; n != null; n = n.prev) {
            // Slot 6 of each event indexes keyChars; joined, the characters read 2 left.
            shown.append(app.game.keyChars[((int[]) n.value)[6]]);
        }
        assertEquals("2 left", shown.toString());
        Phone.waitFor("the same level again", () -> world.phase == 1, 30000);
        assertEquals(0, world.level);
        assertEquals(2, world.lives);
    }

    @Test
    public void gameOverShowsTheSummaryAndTheNameGoesIntoTheTable() throws Exception {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        Phone.run(() -> {
            world.lives = 1;
            world.addScore(1234, false);
        });
        pushToTheEnd(world.traffic[0]);
        waitForDialog(app);
        assertTrue(Phone.shown(), Phone.shown().startsWith("Game over\nScore: 1234\n"));
        Phone.press(Phone.FIRE, 29);
        Phone.waitFor("the name form", () -> GameMidlet.display.getCurrent() instanceof Form);
        Form form = (Form) GameMidlet.display.getCurrent();
        ((TextField) form.get(0)).setString("ABC");
        // OK is delivered to the form's command handling through MIDletBridge rather than by a key
        // press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(app.okCommand, form);
        Phone.waitFor("the table", () -> app.currentScreen == 30);
        assertTrue(Phone.shown(), Phone.shown().startsWith("High scores\n\n1. ABC\n    1234\n"));
        // Record 2 of s.dat holds the table's first row, name then score.
        DataInputStream saved = GameScreen2.getRecordStream("s.dat", 2);
        assertEquals("ABC", saved.readUTF());
        assertEquals(1234, saved.readInt());
        Phone.press(Phone.FIRE, 1);
        // After the restart, three DOWN presses reach High scores, the fourth main-menu item, so
        // the table shown comes back from the store.
        Phone.restart();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 30);
        assertTrue(Phone.shown(), Phone.shown().startsWith("High scores\n\n1. ABC\n    1234\n"));
        Phone.press(Phone.FIRE, 1);

        // a game over without points goes straight to the table
        GameLogic next = PlayTest.play(GameMidlet.app);
        Phone.run(() -> next.lives = 1);
        pushToTheEnd(next.traffic[0]);
        waitForDialog(GameMidlet.app);
        Phone.press(Phone.FIRE, 30);
    }

    @Test
    public void theLastStageEndsTheGameAndSavesTheProgress() throws Exception {
        GameMidlet app = Phone.start();
        app.game.attempts = 11;
        app.game.credits = 3;
        app.game.game.stage = 12;
        app.game.game.lives = 3;
        // Saving these values as the game in record 4 lets Play and then Continue start on stage
        // 12.
        GameScreen2.writeRecord("s.dat", 4, app.game.serializeState(false, false));
        Phone.press(Phone.FIRE, 11);
        Phone.press(Phone.FIRE, 22);
        Phone.press(Phone.FIRE, 24);
        GameLogic world = app.game.game;
        Phone.waitFor("the last stage", () -> world.phase == 1 && world.traffic[0].vehicles.size > 3);
        assertEquals(12, world.stage);
        fillTheBar(world);
        waitForDialog(app);
        Phone.press(Phone.FIRE, 24);
        Phone.waitFor("the closing dialog", () -> app.currentScreen == 44, 60000);
        assertTrue(Phone.shown(), Phone.shown().startsWith("Game over\nScore: " + world.score));
        DataInputStream saved = GameScreen2.getRecordStream("s.dat", 4);
        // Two more than the 11 set in attempts above.
        assertEquals("the last stage and the game's end both count", 13, saved.readInt());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name form", () -> app.currentScreen == 29);
    }
}
