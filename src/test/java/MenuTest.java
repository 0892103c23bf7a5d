/*
 * Drives the menus by key presses on the started app and reads the screen with Phone.shown. Tests
 * start on the main menu of Play, Options, Help, High scores and About, so the number of DOWN
 * presses picks the item; some checks also read the store s.dat or fields of app.menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start, main menu, options, help, about, high scores and quit, played through the keys. */
public class MenuTest {

    @Test
    public void startLoadsTheResourcesAndShowsTheMainMenu() throws Exception {
        GameMidlet app = Phone.start();
        assertEquals("Marbles\nPlay\nOptions\nHelp\nHigh scores\nAbout", Phone.shown());
        // Image 4 of group 1 becomes an Image, while image 8, flagged 100 in Texts.flagBytes with
        // bit 32 set, stays a byte array.
        assertTrue(app.resources[1][4] instanceof Image);
        assertTrue("the piece sheet stays bytes", app.resources[1][8] instanceof byte[]);
        assertNotNull(app.sounds[10]);
        // the save store: marker in record 1, options in 3, an empty saved game in 4
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen2.readRecord("s.dat", 1));
        assertEquals(80, GameScreen2.readRecord("s.dat", 4).length);
        assertEquals(3, GameScreen2.readRecord("s.dat", 3).length);
    }

    @Test
    public void mainMenuLabelsLeadToTheirScreensAndQuitAsks() {
        GameMidlet app = Phone.start();
        // screens[0] belongs to Play and is skipped, as the loop starts at Options.
        int[] screens = {14, 4, 6, 30, 9};
        for (int i = 1; i < screens.length; i++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE, screens[i]);
            Phone.press(Phone.SOFT_LEFT, 1);
            // This counts on the main menu reopening at its first item after Back: i presses
            // return to item i, and the next round's DOWN reaches i + 1.
            for (int down = 0; down < i; down++) {
                Phone.press(Phone.DOWN);
            }
        }
        Phone.start();
        Phone.press(Phone.FIRE, 14);
        assertTrue(Phone.shown().startsWith("Choose a stage\n     Stage 1     \n\nRed Shore"));

        app = Phone.start();
        // FIRE on No returns to screen 1; DOWN to Yes ends the app, seen as display becoming null.
        Phone.press(Phone.SOFT_RIGHT, 0);
        assertEquals("Quit?\nNo\nYes", Phone.shown());
        Phone.press(Phone.FIRE, 1);
        Phone.press(Phone.SOFT_RIGHT, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game's end", () -> GameMidlet.display == null);
    }

    @Test
    public void soundOptionFlipsIsSavedAndBackRestoresIt() throws Exception {
        GameMidlet app = Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 4);
        assertEquals("Options\nSound: on", Phone.shown());
        Phone.press(Phone.RIGHT);
        assertEquals("Options\nSound: off", Phone.shown());
        // Two LEFT presses from off land on off again, so each press flips the option.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("Options\nSound: off", Phone.shown());
        // Back undoes the flip, and record 3's first boolean still reads true.
        Phone.press(Phone.SOFT_RIGHT, 1);
        assertTrue("Back restores the sound", app.optionFlags[0]);
        DataInputStream saved = GameScreen2.getRecordStream("s.dat", 3);
        assertTrue(saved.readBoolean());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 4);
        Phone.press(Phone.RIGHT);
        // FIRE keeps the flip, and the restart reads it back from record 3.
        Phone.press(Phone.FIRE, 1);
        assertFalse(app.optionFlags[0]);
        app = Phone.restart();
        assertFalse("read back at the next start", app.optionFlags[0]);
    }

    @Test
    public void helpAndAboutWrapAndScroll() {
        GameMidlet app = Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 6);
        String[] lines = (String[]) Phone.field(app.menu, "items");
        assertTrue("wrapped into lines", lines.length > 10);
        for (String line : lines) {
            assertTrue(line, GameScreen.boldFont.stringWidth(line) <= app.menu.canvasWidth);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // DOWN and UP move selectedIndex by one line each.
        assertEquals(2, Phone.field(app.menu, "selectedIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.field(app.menu, "selectedIndex"));
        Phone.press(Phone.FIRE, 1);

        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 9);
        assertTrue(Phone.shown(), Phone.shown().startsWith("About\nMarbles\nVersion 1.0"));
        Phone.press(Phone.SOFT_LEFT, 1);
    }

    @Test
    public void aListOfMoreLinesThanTheScreenScrollsToItsLastItem() {
        GameMidlet app = Phone.start();
        String[] items = new String[16];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + i;
        }
        Phone.run(() -> {
            app.menu.showList("Items", items, false);
            // Sixteen items exceed the screen, so reaching Item 15 takes scrolling.
            app.menu.layoutList(true);
        });
        for (int i = 0; i < 15; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("Item 15", app.menu.getSelectedText());
    }

    @Test
    public void highScoresOfANewStore() {
        Phone.start();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, 30);
        StringBuilder table = new StringBuilder("High scores\n");
        for (int i = 1; i <= 5; i++) {
            table.append(i).append(". XXX\n    0\n----------\n");
        }
        // Blank lines are collapsed and a trailing newline added before comparing with five XXX
        // rows of 0, each followed by a dashed line.
        assertEquals(table.toString(), Phone.shown().replace("\n\n", "\n") + "\n");
        Phone.press(Phone.FIRE, 1);
    }
}
