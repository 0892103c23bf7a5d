/*
 * Checks that play stands still while paused, that the pause menu's items lead back to it, and
 * that a game saved after a cleared stage resumes after a restart. quit() picks the fourth pause
 * item; its confirm list returns to the pause menu on the first item and to the main menu on the
 * second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu, and the saved game that Play continues. */
public class PauseTest {

    @Test
    public void pauseHoldsTheGameAndItsMenuLeadsBackToIt() throws Exception {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        Phone.press(Phone.SOFT_LEFT, 25);
        assertEquals("Paused\nResume\nOptions\nInstructions\nQuit", Phone.shown());
        // Kept to compare after Resume; half a second with no change in distance shows the chain
        // is held.
        int[] held = {world.traffic[0].distance, world.score, world.level};
        Thread.sleep(500);
        assertEquals("the chain stands", held[0], world.traffic[0].distance);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 4);
        Phone.press(Phone.FIRE, 25);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 22);
        Phone.press(Phone.FIRE, 25);
        Phone.press(Phone.FIRE, 24);
        Phone.waitFor("the chain rolls on", () -> world.traffic[0].distance > held[0]);
        assertEquals(held[1], world.score);
        assertEquals(held[2], world.level);

        // Putting another screen on the display pauses the game, as the wait below checks.
        Phone.run(() -> GameMidlet.display.setCurrent(new Form("call")));
        Phone.waitFor("a pause on leaving the screen", () -> app.currentScreen == 25 && app.gameScreen.paused);
        quit();
        Phone.press(Phone.FIRE, 25);
        quit();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 1);
        assertTrue(Phone.shown().startsWith("Marbles\nPlay"));
    }

    /** Chooses Quit in the pause menu. */
    private static void quit() {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 0);
    }

    @Test
    public void aDialogHoldsOffThePause() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        // With showingDialog set, and then with skipTicks at 5 as well, the left soft key leaves
        // screen 24 and does not pause.
        Phone.run(() -> app.game.showingDialog = true);
        Phone.press(Phone.SOFT_LEFT);
        Phone.run(() -> world.skipTicks = 5);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(24, app.currentScreen);
        assertFalse(app.gameScreen.paused);
        Phone.run(() -> {
            app.game.showingDialog = false;
            // Clearing both lets the next press open the pause menu, screen 25.
            world.skipTicks = 0;
        });
        Phone.press(Phone.SOFT_LEFT, 25);
    }

    @Test
    public void aGameSavedAfterAClearedStageContinuesAfterARestart() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        // Level 4 is the last of the stage, so filling the bar ends the stage.
        Phone.run(() -> world.level = 4);
        EndTest.fillTheBar(world);
        EndTest.waitForDialog(app);
        int score = world.score;

        app = Phone.restart();
        Phone.press(Phone.FIRE, 11);
        assertEquals("Play\nContinue\nNew game", Phone.shown());
        Phone.press(Phone.FIRE, 22);
        Phone.press(Phone.FIRE, 24);
        GameLogic resumed = app.game.game;
        Phone.waitFor("the next stage", () -> resumed.phase == 1);
        assertEquals(1, resumed.stage);
        assertEquals(0, resumed.level);
        assertEquals(score, resumed.score);
        assertEquals(3, resumed.lives);
        // Continuing used one of three credits; New game later shows 3 again.
        assertEquals("a credit used", 2, app.game.credits);

        Phone.press(Phone.SOFT_LEFT, 25);
        quit();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 1);
        Phone.press(Phone.FIRE, 11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 12);
        Phone.press(Phone.FIRE, 14);
        assertEquals(3, app.game.credits);
        // The chooser now opens showing << Stage 2.
        assertTrue(Phone.shown(), Phone.shown().contains("<< Stage 2     \n\nRed Shore\n\nSlow and steady wins."));
    }
}
