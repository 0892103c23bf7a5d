/*
 * Unit checks of FixedMath, ListNode and GameScreen2.fitCurve, run without the app. Values are
 * fixed point with 1024 as one: sin and cos take whole degrees and return the result times 1024,
 * and path coordinates are shifted left by 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point maths, the game's linked lists and the path's curve fitting. */
public class MathTest {

    @Test
    public void sinAndCosInAllQuadrants() {
        // Negative angles and angles past 360 are included; each result may be off by 8, so sin 30
        // must lie in 504 to 520.
        int[][] cases = {{0, 0}, {30, 512}, {90, 1024}, {150, 512}, {180, 0}, {210, -512}, {270, -1024}, {-90, -1024},
            {450, 1024}, {-30, -512}};
        for (int[] c : cases) {
            assertTrue("sin " + c[0] + " = " + FixedMath.sin(c[0]), Math.abs(FixedMath.sin(c[0]) - c[1]) <= 8);
        }
        assertEquals(1024, FixedMath.cos(0));
        assertEquals(-1024, FixedMath.cos(180));
        // Two full turns each way in 7-degree steps, against Math.sin times 1024, with 12 of
        // slack.
        for (int a = -720; a <= 720; a += 7) {
            double expected = Math.sin(Math.toRadians(a)) * 1024;
            assertTrue("sin " + a, Math.abs(FixedMath.sin(a) - expected) <= 12);
        }
    }

    @Test
    public void sqrtIsTheIntegerRootOverTheWholeRange() {
        // v grows by a quarter each step, so about a hundred values span the int range; long keeps
        // (root + 1) squared from overflowing near the top.
        for (long v = 0; v < Integer.MAX_VALUE; v = v * 5 / 4 + 1) {
            int root = FixedMath.sqrt((int) v);
            assertTrue("sqrt " + v + " = " + root, (long) root * root <= v && (long) (root + 1) * (root + 1) > v);
        }
        assertEquals(16, FixedMath.sqrt(256));
        assertEquals(1024, FixedMath.sqrt(1 << 20));
        // 3072 and 4096 are 3 and 4 times 1024, so the length is 5 x 1024.
        assertEquals(5120, FixedMath.length(new int[] {3072, 4096}));
    }

    @Test
    public void crossFollowsTheRightHandRule() {
        int[] out = new int[3];
        // Unit vectors of 1024: x cross y gives z and y cross z gives x; out is reused, so each
        // result is compared right after its call.
        assertArrayEquals(new int[] {0, 0, 1024}, FixedMath.cross(out, new int[] {1024, 0, 0}, new int[] {0, 1024, 0}));
        assertArrayEquals(new int[] {1024, 0, 0}, FixedMath.cross(out, new int[] {0, 1024, 0}, new int[] {0, 0, 1024}));
    }

    @Test
    public void listNodeKeepsOrderSizeAndOwner() {
        ListNode list = new ListNode();
        ListNode a = new ListNode();
        ListNode b = new ListNode();
        ListNode c = new ListNode();
        ListNode.insertFirst(list, a, "a");
        ListNode.insertFirst(list, b, "b");
        ListNode.insertLast(list, c, "c");
        assertEquals("bac", walk(list));
        assertEquals(3, list.size);
        assertSame(list, a.owner);
        assertSame(a, ListNode.find(list, null, null, "a"));
        assertNull(ListNode.find(list, null, null, "x"));

        ListNode.remove(a);
        assertEquals("bc", walk(list));
        assertNull(a.owner);
        assertSame(b, ListNode.removeFirst(list));
        assertEquals("c", walk(list));
        assertSame(c, list.last);
        ListNode.linkBefore(list, c, a, "a");
        ListNode.linkAfter(list, c, b, "b");
        // The walk follows prev, so linkBefore put a after c in walk order and linkAfter put b
        // ahead of it.
        assertEquals("bca", walk(list));
        ListNode.remove(a);
        assertSame(c, list.last);
        assertEquals(2, list.size);
        ListNode.reset(list);
        assertNull(ListNode.removeFirst(list));
    }

    private static String walk(ListNode list) {
        StringBuilder s = new StringBuilder();
        for (ListNode n = list.first; n != null; n = n.prev) {
            s.append(n.value);
        }
        return s.toString();
    }

    @Test
    public void fitCurveResamplesAPathIntoEvenSteps() {
        int[] input = new int[100];
        int n = 0;
        for (int i = 0; i < 12; i++) {       // along x, then down
            input[n++] = i * 16 << 10;
            input[n++] = 0;
        }
        for (int i = 1; i < 10; i++) {
            // 176 is 11 x 16, the x of the first leg's last point, so the legs meet at a corner.
            input[n++] = 176 << 10;
            input[n++] = i * 16 << 10;
        }
        int[] output = new int[1400];
        int count = GameScreen2.fitCurve(output, input, n);
        // The polyline is 176 + 144 = 320 units long, so steps of about 1024, one unit, give at
        // most some 320 points.
        assertTrue("points " + count, count > 200 && count < 340);
        for (int i = 1; i < count; i++) {
            int dx = output[2 * i] - output[2 * i - 2];
            int dy = output[2 * i + 1] - output[2 * i - 1];
            int step = FixedMath.length(new int[] {dx, dy});
            assertTrue("step " + i + " = " + step, step >= 1024 - 64 && step < 1024 + 320);
        }
        for (int i = 0; i < count; i++) {
            int x = output[2 * i] >> 10;
            int y = output[2 * i + 1] >> 10;
            assertTrue("near the polyline: " + x + "," + y, Math.min(Math.abs(y), Math.abs(176 - x)) <= 16);
        }
        // Six ints are three points.
        assertEquals("too few points make no path", 0, GameScreen2.fitCurve(output, input, 6));
    }
}
