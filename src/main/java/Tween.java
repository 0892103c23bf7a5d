/*
 * Moves a sprite in one of two ways. Free, it adds dx and dy to its world position on each step;
 * bound to a parent sprite, it eases from a saved base point to a target in 1/1024 steps. init,
 * attach and tryAttach keep the parent's back-link in step through propagate, clearing the old
 * parent's link before a new parent is set. Alongside, it keeps a small keyed table of entries and
 * two spare values that callers read and write by index.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Class Tween
 *
 * Sprite that moves by a fixed velocity, or interpolates toward a target
 * while attached to a parent sprite.
 */

public final class Tween extends Sprite 
{
    // fields
    public int dx;
    public int dy;
    public Sprite parent;
    public boolean followParent;
    /**
     * Set when tryAttach has moved the tween on to the next sprite; once set, it blocks any
     * further moves.
     */
    public boolean detached;
    public int baseX;
    public int baseY;
    public int targetX;
    public int targetY;
    /**
     * Interpolation progress in 1/1024 units; step clamps it at 1024.
     */
    public int progress;
    /**
     * Added to progress on each step. At 51 per step, 20 steps give 1020, so the target is reached
     * on the 21st.
     */
    public int speed;
    /**
     * Up to 5 entries of [key, target, remaining]; only the first entryCount are live.
     */
    public int[][] entries;
    public int entryCount;
    public int[] values;
    
    public Tween(GameScreen2 game) {
    	super(game);
        this.entries = new int[5][3];
        this.values = new int[2];
        init(this);
    }
    
    /**
     * Clears the old parent's link to this tween before dropping the parent. detached,
     * followParent, base and target keep their values.
     */
    public static final void init(final Tween tween) {
        Sprite.reset(tween);
        tween.dx = 0;
        tween.dy = 0;
        propagate(tween, null);
        tween.parent = null;
        tween.progress = 0;
        tween.speed = 51;
        tween.entryCount = 0;
        for (int i = 0; i < 2; ++i) {
            tween.values[i] = 0;
        }
    }
    
    public static final void setVelocity(final Tween tween, final int dx, final int dy) {
        tween.dx = dx;
        tween.dy = dy;
    }
    
    public static final void setValue(final Tween tween, final int index, final int value) {
        tween.values[index] = value;
    }
    
    public static final int getValue(final Tween tween, final int index) {
        return tween.values[index];
    }
    
    /** Adds an entry unless one with the same key exists or the table is full. Entry layout: [0] key, [1] target, [2] remaining. */
    public static final boolean addEntry(final Tween tween, final int target, final int remaining, final int key) {
        for (int i = 0; i < tween.entryCount; ++i) {
            if (tween.entries[i][0] == key) {
                return false;
            }
        }
        // With five entries the table is full.
        if (tween.entryCount == tween.entries.length) {
            return false;
        }
        final int[] entry;
        (entry = tween.entries[tween.entryCount++])[0] = key;
        entry[1] = target;
        entry[2] = remaining;
        return true;
    }
    
    /**
     * Keys are unique because addEntry refuses duplicates, so at most one entry matches. It is
     * cleared and swapped with the last live entry, which keeps live entries packed at the front
     * and keeps the cleared array for reuse.
     */
    public static final void removeEntry(final Tween tween, final int key) {
        for (int i = 0; i < tween.entryCount; ++i) {
            if (tween.entries[i][0] == key) {
                tween.entries[i][0] = -1;
                tween.entries[i][1] = -1;
                tween.entries[i][2] = 0;
                final int[] entry = tween.entries[i];
                tween.entries[i] = tween.entries[--tween.entryCount];
                tween.entries[tween.entryCount] = entry;
            }
        }
    }
    
    /**
     * Returns 0 when there are no entries.
     */
    public static final int minRemaining(final Tween tween) {
        int min = 0;
        for (int i = 0; i < tween.entryCount; ++i) {
            if (min == 0 || tween.entries[i][2] < min) {
                min = tween.entries[i][2];
            }
        }
        return min;
    }
    
    /**
     * Unlinks from the old parent first, then starts a fresh interpolation from the current
     * position.
     */
    public static final void attach(final Tween tween, final Sprite parent, final boolean followParent) {
        propagate(tween, null);
        tween.detached = false;
        tween.parent = parent;
        tween.baseX = tween.worldX;
        tween.baseY = tween.worldY;
        tween.progress = 0;
        tween.followParent = followParent;
        propagate(tween, tween);
    }
    
    /**
     * Picks the parent, or with followParent the sprite that getPrevious gives for it. That sprite
     * is returned only when isNear holds with margin 0; otherwise, or without a parent, the result
     * is null.
     */
    public static final Sprite takeChild(final Tween tween) {
    	
        if (tween.parent == null) {
            return null;
        }
        final Sprite sprite;
        if (!tween.followParent) {
        	sprite = tween.parent;
        }
        else {
        	sprite = Sprite.getPrevious(tween.parent, false);
        }
        if (sprite != null && Sprite.isNear(sprite, tween, 0)) {
            return sprite;
        }
        return null;
    }
    
    /**
     * Moves on at most once, since detached blocks later calls. When the parent's next sprite is
     * near and its mode is 0, the tween rebinds to it and restarts from its current position.
     */
    public static final void tryAttach(final Tween tween) {
        if (tween.detached || tween.parent == null) {
            return;
        }
        final Sprite next;
        if ((next = Sprite.getNext(tween.parent, false)) == null) {
            return;
        }
        if (Sprite.isNear(next, tween, 0) && next.mode == 0) {
            tween.detached = true;
            propagate(tween, null);
            tween.parent = next;
            tween.followParent = true;
            tween.baseX = tween.worldX;
            tween.baseY = tween.worldY;
            tween.progress = 0;
            propagate(tween, tween);
        }
    }
    
    /**
     * Points the current parent's target at the given tween, or clears it when given null; without
     * a parent nothing happens.
     */
    public static final void propagate(final Tween tween, final Tween target) {
    	
        if (tween.parent != null) {
            Sprite.setTarget(tween.parent, target);
        }
    }
    
    public static final void saveBase(final Tween tween) {
        tween.baseX = tween.worldX;
        tween.baseY = tween.worldY;
    }
    
    public static final void setTarget(final Tween tween, final int x, final int y) {
        tween.targetX = x;
        tween.targetY = y;
    }
    
    /** Moves freely by velocity, or interpolates from the base to the target while attached. */
    public static final void step(final Tween tween) {
    	
        if (tween.parent == null) {
            tween.worldX += tween.dx;
            tween.worldY += tween.dy;
            return;
        }
        // While attached, the tween only moves when its mode is 0.
        if (tween.mode == 0) {
            tween.progress += tween.speed;
            if (tween.progress > 1024) {
                tween.progress = 1024;
            }
            // Example: base 0, target 2048 and progress 512 give 1024, halfway there.
            tween.worldX = tween.baseX + (tween.progress * (tween.targetX - tween.baseX) >> 10);
            tween.worldY = tween.baseY + (tween.progress * (tween.targetY - tween.baseY) >> 10);
        }
    }
    
    /**
     * With a parent and mode 0, this places the tween exactly on its target. Without a parent it
     * applies one velocity step instead.
     */
    public static final void snapToTarget(final Tween tween) {
        tween.progress = 1024;
        step(tween);
    }
    
    /** Draws the tween unrotated, restoring its angle afterwards. */
    public static final void drawTween(final Graphics graphics, final Tween tween, final int[][] offset) {
        final int angle = tween.angle;
        tween.angle = 0;
        Sprite.drawAny(graphics, tween, offset);
        tween.angle = angle;
    }
}
