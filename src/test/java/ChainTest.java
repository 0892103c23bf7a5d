/*
 * Checks the chain's colour-run rules at two levels. findChain and the Tween gap list are
 * exercised on bare objects; the other tests start the app, enter play through PlayTest.play,
 * rebuild the front of the live chain with front inside Phone.run, then fire and wait for the game
 * to react. Both helpers use imageIndex as the colour and nearby as whether a piece touches its
 * neighbour toward the front, so a run stops at a piece whose nearby is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chain's rules: finding a run of one colour, clearing it, inserting a shot piece. */
public class ChainTest {

    /** Pieces linked as on a path, front first; a colour below 0 marks a piece that does not touch the one before it. */
    private static Sprite[] chain(ListNode list, int... colours) {
        // Math.abs gives the colour, so -2 is colour 2 cut off from its predecessor; colour 0
        // cannot be marked this way because -0 is 0.
        Sprite[] pieces = new Sprite[colours.length];
        for (int i = 0; i < colours.length; i++) {
            pieces[i] = new Sprite(null);
            pieces[i].imageIndex = Math.abs(colours[i]);
            pieces[i].nearby = colours[i] >= 0;
            Sprite.attach(pieces[i], list);
        }
        return pieces;
    }

    @Test
    public void findChainCountsTheTouchingRunOfOneColour() {
        Traffic traffic = new Traffic(null);
        Sprite[] ends = new Sprite[2];
        Sprite[] pieces = chain(new ListNode(), 1, 2, 2, 2, 3);
        // In 1, 2, 2, 2, 3, starting from the middle piece, pieces 1 to 3 match, so the count is 3
        // and ends gets the outermost match on each side, front side first.
        assertEquals(3, traffic.findChain(pieces[2], 2, ends));
        assertSame(pieces[1], ends[0]);
        assertSame(pieces[3], ends[1]);
        // The start piece itself must have the colour, so the result is 0 even though pieces[0]
        // has colour 1.
        assertEquals("another colour", 0, traffic.findChain(pieces[2], 1, ends));

        pieces = chain(new ListNode(), 2, 2, -2, 2);
        // In 2, 2, -2, 2 the third piece does not touch the second: from piece 1 only pieces 0 and
        // 1 count, from piece 2 only pieces 2 and 3.
        assertEquals("a gap ends the run", 2, traffic.findChain(pieces[1], 2, ends));
        assertEquals(2, traffic.findChain(pieces[2], 2, ends));
    }

    /** Recolours the front of the live chain, keeping the world's colour counts, and returns its first pieces. */
    static Sprite[] front(Traffic traffic, int... colours) {
        Sprite[] pieces = new Sprite[colours.length];
        // The front of the live chain is the last node of vehicles; getNext(piece, false) steps
        // from it toward the tail.
        Sprite piece = (Sprite) traffic.vehicles.last.value;
        for (int i = 0; i < colours.length; i++) {
            pieces[i] = piece;
            // Taking the piece out of the world's count before recolouring and adding it back
            // afterwards keeps the counts in step with the chain.
            traffic.world.countPiece(piece, false);
            piece.imageIndex = colours[i];
            traffic.world.countPiece(piece, true);
            piece.nearby = i + 1 < colours.length;
            piece = Sprite.getNext(piece, false);
        }
        return pieces;
    }

    @Test
    public void tryClearRemovesThreeOrMoreAndCountsCombos() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        Traffic traffic = world.traffic[0];
        Phone.run(() -> {
            int score = world.score;
            Sprite[] pieces = front(traffic, 0, 1, 1, 2, 3);
            // Two pieces of colour 1 are too few: false, and mode stays 0, while cleared pieces
            // get a mode above 0.
            assertFalse("two are not enough", traffic.tryClear(pieces[1]));
            assertEquals(0, pieces[1].mode);

            pieces = front(traffic, 0, 1, 1, 1, 2, 3);
            pieces[3].nearby = false;
            assertFalse("a gap splits the run", traffic.tryClear(pieces[1]));

            pieces[3].nearby = true;
            pieces[2].offsetX = 1;
            for (int kind = 1; kind <= 3; kind++) {
                // The three pieces of the run get kinds 1, 2 and 3; clearing them yields the Slow,
                // Stop and Aim pop-ups and sets slowTimer, stopTimer and aimActive, all checked
                // below.
                Sprite.setKind(pieces[kind], kind, false);
            }
            assertTrue(traffic.tryClear(pieces[2]));
            for (int i = 1; i <= 3; i++) {
                assertTrue("vanishing", pieces[i].mode > 0);
            }
            assertEquals(0, pieces[0].mode);
            assertEquals(0, pieces[4].mode);
            assertEquals("3 x 10 and a combo of 100", 130, world.score - score);
            assertEquals(1, world.roundStats[4]);
            assertEquals(1, world.roundStats[5]);
            StringBuilder popUps = new StringBuilder();
            // Pop-up entries are int arrays whose slot 9 indexes slotNames; the walk runs from
            // first along prev.
            for (ListNode n = world.tooltip.entries.first; n != null; n = n.prev) {
                popUps.append(app.game.slotNames[((int[]) n.value)[9]]).append(' ');
            }
            assertEquals("+130 Chain x2 Slow! Stop! Aim! ", popUps.toString());
            assertEquals("slow piece", 800, traffic.slowTimer);
            assertEquals("stop piece", 150, traffic.stopTimer);
            assertTrue("aim piece", world.aimActive);
        });
    }

    @Test
    public void aShotForgetsTheGapItLandsInAndKeepsTheNarrowestOfTheRest() {
        Tween shot = new Tween(null);
        for (int key = 1; key <= 5; key++) {
            assertTrue(Tween.addEntry(shot, 0, 100 * key, key));
        }
        Tween.removeEntry(shot, 5);
        assertEquals(100, Tween.minRemaining(shot));
        assertTrue("room for another gap", Tween.addEntry(shot, 0, 600, 6));
        assertEquals(5, shot.entryCount);
        assertFalse("no room for a sixth", Tween.addEntry(shot, 0, 700, 7));
    }

    @Test
    public void aShotThroughAGapEarnsMoreTheNarrowerTheGap() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        Traffic traffic = world.traffic[0];
        int[] before = new int[1];
        Phone.run(() -> {
            int colour = world.follower.currentNode.imageIndex;
            // The run becomes other, colour, colour, other2 and the shot is aimed at the first
            // colour piece, so it lands as a third; (colour + 1) % 3 and (colour + 2) % 3 differ
            // from colour for colours 0 to 2.
            PlayTest.aimAt(world, front(traffic, (colour + 1) % 3, colour, colour, (colour + 2) % 3)[1]);
            // as if on its way the shot had crossed the path over a gap: half way from the narrowest to the widest, half of 500
            Tween.addEntry(world.follower.currentNode, 0, traffic.scoreLimit + world.speedLimit / 2, -2);
            // An array lets the lambda pass a value out; the gain after FIRE is then 3 x 10 + 250
            // = 280.
            before[0] = world.score;
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", () -> world.score > before[0]);
        assertEquals("three pieces at ten points and a gap bonus of 250", 280, world.score - before[0]);
    }

    @Test
    public void aShotPieceIsInsertedIntoTheChain() {
        GameMidlet app = Phone.start();
        GameLogic world = PlayTest.play(app);
        Traffic traffic = world.traffic[0];
        int[] before = new int[1];
        Phone.run(() -> {
            int colour = world.follower.currentNode.imageIndex;
            int other = (colour + 1) % 3;
            // For colours 0 to 2 neither other nor other + 1 equals colour (colour 1 gives 2 and
            // 3), so the shot cannot complete a run here.
            Sprite[] pieces = front(traffic, other, other + 1, other, other + 1);
            Sprite tail = (Sprite) traffic.vehicles.first.value;
            world.countPiece(tail, false);
            tail.imageIndex = colour;   // the chain holds the shot's colour, so the shooter keeps it
            world.countPiece(tail, true);
            PlayTest.aimAt(world, pieces[1]);
            before[0] = traffic.vehicles.size;
            // Packs the chain size into bits 0 to 7, the score into bits 8 to 23 and the colour
            // from bit 24: size 40, score 0 and colour 2 give 2 << 24 | 40. Adding equals OR only
            // while size is below 256 and score below 65536.
            before[0] += world.score << 8 | colour << 24;
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the insertion", () -> traffic.vehicles.size > (before[0] & 0xff) && traffic.mounts.size == 0);
        Phone.run(() -> {
            int colour = before[0] >> 24;
            boolean found = false;
            Sprite piece = (Sprite) traffic.vehicles.last.value;
            for (int i = 0; i < 5 && piece != null; i++) {
                found |= piece.imageIndex == colour;
                Sprite next = Sprite.getNext(piece, false);
                if (next != null && next.nearby) {
                    assertTrue("pieces do not overlap", piece.angle - next.angle >= 10240 - 1024);
                }
                piece = next;
            }
            assertTrue("the shot sits among the front pieces", found);
            assertEquals("no match, no points", (before[0] >> 8) & 0xffff, world.score);
        });
    }
}
