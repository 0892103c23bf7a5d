/*
 * Holds one coloured piece of a chain: its place in a linked list, its position along the path and
 * on screen, its state flags and timers, and how it draws itself. Pieces are kept in ListNode
 * lists; getNext, getPrevious and the nearby flag let callers walk only the runs of pieces that
 * touch. setKind, update and getKind run a timed change into a special kind and back to plain
 * (kind 4). All drawing goes through drawFrame, which uses the static frame data and
 * DirectGraphics wrapper, so bindAssets and setGraphics must run before any draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Links this piece into at most one list; its owner is null while it is unlinked.
	 */
	public ListNode node = new ListNode();
	// serial number from the pool; keys the gaps a shot crosses
	public int serial;

	// colour: which frames are drawn
	public int imageIndex;

	// position along the path (fixed point)
	public int angle;

	// screen position in the play field (fixed point)
	public int worldX;
	public int worldY;

	// touches the piece before it
	public boolean nearby;

	// waits to close a match; counts towards the streak
	public boolean visible;

	// shot being inserted next to this piece
	public Tween target;

	// 0 in the chain; above 0, time since it was matched
	public int mode;

	public int bounceTimer;
	public int hitTimer;
	public int flashCount;

	// combo count and combo score
	public int offsetX;
	public int offsetY;

	// special kind: how long it stays, and the change to it
	public int holdTimer;
	public int transitionTimer;

	// gap bonus of the shot that placed it, and the gaps that shot crossed
	public int pivotX;
	public int pivotY;

	// animation clock
	public int animTick;

	// special kind: 0..3, 4 when plain
	public int currentKind;

	// special kind it changes to
	public int pendingKind;

	/**
	 * Frame size in pixels; each frame takes frameWidth * frameHeight shorts in spriteFrames.
	 */
	public static int frameWidth;

	public static int frameHeight;

	public static DirectGraphics directGraphics;

	/**
	 * One pixel array per imageIndex, holding its frames back to back.
	 */
	public static short[][] spriteFrames;

	/**
	 * Row 0 is the top-left of the play field in pixels and is added to every draw position.
	 */
	public static int[][] anchor;

	public Sprite(GameScreen2 gs) {
		reset(this);
	}

	/**
	 * drawFrame draws only through this static wrapper, so this must be called with the current
	 * Graphics before drawing.
	 */
	public static final void setGraphics(Graphics g) {
		directGraphics = null;
		directGraphics = DirectUtils.getDirectGraphics(g);
	}

	public static final void bindAssets(GameScreen2 gs) {
		spriteFrames = gs.framePixels;
		anchor = gs.game.playRect;
	}

	public static final void setOffset(Sprite s, int x, int y) {
		s.offsetX = x;
		s.offsetY = y;
	}

	public static final void setPivot(Sprite s, int x, int y) {
		s.pivotX = x;
		s.pivotY = y;
	}

	/**
	 * Detaches the node first, so a pooled piece that is reused never stays in its old list; kinds
	 * go back to 4, plain.
	 */
	public static final void reset(Sprite s) {
		ListNode.detach(s.node);
		s.serial = -1;
		s.worldX = 0;
		s.worldY = 0;
		s.imageIndex = 0;
		s.target = null;
		s.nearby = false;
		s.bounceTimer = 0;
		s.mode = 0;
		s.hitTimer = 0;
		s.flashCount = 0;
		s.offsetX = 0;
		s.offsetY = 0;
		s.visible = false;
		s.angle = 0;
		s.currentKind = 4;
		s.pendingKind = 4;
		s.holdTimer = 0;
		s.transitionTimer = 0;
		s.pivotX = 0;
		s.pivotY = 0;
		s.animTick = 0;
	}

	public static final void setSerial(Sprite s, int index) {
		s.serial = index;
	}

	/**
	 * With transition the kind only becomes pending and takes effect when update has counted 100
	 * time units down; without it the change is immediate. Asking for the current kind does
	 * nothing.
	 */
	public static final void setKind(Sprite s, int kind, boolean transition) {
		if (kind == s.currentKind) {
			return;
		}
		if (transition) {
			s.pendingKind = kind;
			s.transitionTimer = 100;
		} else {
			s.pendingKind = 4;
			s.currentKind = kind;
		}
	}

	/**
	 * Example of a timed change: setKind(s, 2, true) switches to kind 2 after 100 units, holds it
	 * 2000 units, then sets a pending change back to 4 that lands 100 units later. animTick wraps
	 * within 0..99.
	 */
	public static final void update(Sprite s, int dt) {
		if (s.transitionTimer > 0) {
			s.transitionTimer -= dt;
			if (s.transitionTimer <= 0) {
				s.currentKind = s.pendingKind;
				s.pendingKind = 4;
				if (s.currentKind != 4) {
					s.holdTimer = 2000;
				}
			}
		}
		if (s.holdTimer > 0) {
			s.holdTimer -= dt;
			if (s.holdTimer <= 0) {
				setKind(s, 4, true);
			}
		}
		s.animTick += dt;
		if (s.animTick >= 100) {
			s.animTick -= 100;
		}
	}

	/**
	 * During a change from plain the pending kind is reported, so a piece counts as special as
	 * soon as the change starts.
	 */
	public static final int getKind(Sprite s) {
		if (s.currentKind != 4) {
			return s.currentKind;
		}

		return s.pendingKind;
	}

	/**
	 * Puts the piece at the front of head's list.
	 */
	public static final void attach(Sprite s, ListNode head) {
		ListNode.insertFirst(head, s.node, s);
	}

	public static final void linkNeighbor(Sprite s, ListNode head, Sprite other, boolean before) {
		if (before) {
			ListNode.linkBefore(head, other.node, s.node, s);
			return;
		}
		ListNode.linkAfter(head, other.node, s.node, s);
	}

	/**
	 * Appends the piece at the end of head's list.
	 */
	public static final void detachFrom(Sprite s, ListNode head) {
		ListNode.insertLast(head, s.node, s);
	}

	/**
	 * With requireNear, returns null unless the next piece touches this one, which is recorded in
	 * that piece's own nearby flag.
	 */
	public static final Sprite getNext(Sprite s, boolean requireNear) {
		if (s.node.owner == null) {
			return null;
		}
		ListNode n = s.node.next;
		if (n == null) {
			return null;
		}
		Sprite r = (Sprite) n.value;
		if (requireNear && !r.nearby) {
			return null;
		}
		return r;
	}

	public static final Sprite getPrevious(Sprite s, boolean requireNear) {
		if (s.node.owner == null) {
			return null;
		}
		ListNode n = s.node.prev;
		if (n == null) {
			return null;
		}
		Sprite r = (Sprite) n.value;
		// The link to the predecessor is recorded in this piece's flag, not the predecessor's.
		if (requireNear && !s.nearby) {
			return null;
		}
		return r;
	}

	/**
	 * Starts the count only from 0, so a piece already counting is not restarted.
	 */
	public static final void activate(Sprite s) {
		if (s.mode != 0) {
			return;
		}
		s.mode = 1;
	}

	public static final void setMode(Sprite s, int mode) {
		s.mode = mode;
	}

	public static final void draw(Graphics g, Sprite s, int[][] rect) {
		int frame = 0;
		// Blinks: frame 2 for the first half of each 100-unit animTick cycle, frame 0 for the
		// second.
		frame += (s.animTick < 50) ? 2 : 0;
		drawFrame(g, s, frame);
	}

	public static final void drawFrame(Graphics g, Sprite s, int frame) {
		// worldX and worldY are 10-bit fixed point; shifting by 10 gives pixels, and half a frame
		// is taken off to centre the image.
		int x = (s.worldX >> 10) - (frameWidth >> 1);
		int y = (s.worldY >> 10) - (frameHeight >> 1);
		DirectGraphics dg = Sprite.directGraphics;
		short[] pixels = spriteFrames[s.imageIndex];
		int offset = frameWidth * frameHeight * frame;
		int scanlength = frameWidth;
		int dx = x + anchor[0][0];
		// Clamps so the frame never starts above the top of the play field.
		int dy = Math.max(y + anchor[0][1], anchor[0][1]);
		dg.drawPixels(pixels, true, offset, scanlength, dx, dy, frameWidth, frameHeight, 0, 4444);
	}

	public static final void drawFrameOffset(Graphics g, Sprite s, int[][] rect, int frame) {
		// Example: kind 2 at animTick 30 draws frame 4, and at animTick 70 draws frame 0.
		frame = (s.animTick < 50) ? 2 + frame : 0;
		drawFrame(g, s, frame);
	}

	public static final void drawByKind(Graphics g, Sprite s, int[][] rect) {
		// Kind 0 blinks between frames 2 and 0, kinds 1 to 3 between 2+kind and 0; any other kind
		// draws nothing here.
		switch (s.currentKind) {
		case 0: {
			draw(g, s, rect);
			return;
		}

		case 1:
		case 2:
		case 3: {
			drawFrameOffset(g, s, rect, s.currentKind);
			return;
		}

		default: {
			break;
		}
		}

	}

	public static final void drawAlt(Graphics g, Sprite s, int[][] rect) {
		int off = 0;
		drawFrame(g, s, 1 + off);
	}

	public static final void drawCurrent(Graphics g, Sprite s, int[][] rect) {
		if (s.currentKind != 4) {
			drawByKind(g, s, rect);
			return;
		}
		int off = 0;
		drawFrame(g, s, 0 + off);
	}

	/**
	 * A piece with a nonzero mode draws frame 1; otherwise it is drawn by its kind, or with frame
	 * 0 when plain.
	 */
	public static final void drawAny(Graphics g, Sprite s, int[][] rect) {
		if (s.mode != 0) {
			drawAlt(g, s, rect);
			return;
		}
		drawCurrent(g, s, rect);
	}

	public static final boolean isNear(Sprite a, Sprite b, int extra) {
		int dx = b.worldX - a.worldX;
		int dy = b.worldY - a.worldY;
		// Threshold is twice (5 + extra) in fixed point. Values are shifted right by 5 before
		// squaring so the products fit in an int. Example, extra 0: th = 10240 and lim = 320² =
		// 102400; dx = 8192 and dy = 0 give 256² = 65536, so the pieces are near.
		int th = (5 * 1024) + extra;
		th = (th << 1);
		if (Math.abs(dx) > th) {
			return false;
		}
		if (Math.abs(dy) > th) {
			return false;
		}
		int dst = (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5);
		int lim = (th >> 5) * (th >> 5);
		return dst < lim;
	}

	public static final boolean isNearAngle(Sprite a, Sprite b, int extra) {
		// Same threshold as isNear, measured along the path instead of on screen.
		int da = Math.abs(FixedMath.alignTo1024(a.angle) - FixedMath.alignTo1024(b.angle));
		int th = (5 * 1024) + extra;
		th = (th << 1);
		return da < th;
	}

	// intersects the ray with a circle of radius 5 (fixed point) round the piece; the ray parameter goes to outT[0]
	public static final boolean intersectRay(Sprite s, int[] a, int[] b, int[] outT) {
		int rx = a[0] - s.worldX;
		int ry = a[1] - s.worldY;
		// These are the terms of a quadratic in t: d2 is |b|², dc is 2 b·r and rr is |r|² − 5²,
		// each shifted down to keep products within an int.
		int d2 = (b[0] >> 5) * (b[0] >> 5) + (b[1] >> 5) * (b[1] >> 5);
		int dc = (b[0] >> 5) * (rx >> 5) + (b[1] >> 5) * (ry >> 5);
		dc = (dc << 1);
		int r2 = 5 * 1024;
		int rr = ((rx >> 5) * (rx >> 5) + (ry >> 5) * (ry >> 5) - (r2 >> 5) * (r2 >> 5)) >> 5;
		// A negative discriminant means the ray misses the circle.
		int disc = (dc >> 5) * (dc >> 5) - (((d2 >> 5) * rr) << 2);
		if (disc < 0) {
			return false;
		}
		int sq = FixedMath.sqrt(disc) << 5;
		// Takes the smaller root, the first point where the ray enters the circle, scaled back to
		// 10-bit fixed point.
		int t = ((-dc) - sq) << 10;
		t /= (d2 << 1);
		outT[0] = t;
		return true;
	}

	/**
	 * Recomputes the contact flags on both sides of s. The first piece in its list always gets
	 * false, because nothing is before it.
	 */
	public static final void updateNeighbors(Sprite s, int extra) {
		Sprite n = getNext(s, false);
		Sprite p = getPrevious(s, false);
		if (n != null) {
			n.nearby = isNearAngle(n, s, extra);
		}
		if (p != null) {
			s.nearby = isNearAngle(p, s, extra);
		} else {
			s.nearby = false;
		}
	}

	/**
	 * Sets the contact flag of the piece after s, the flag that covers its link to s.
	 */
	public static final void setNeighborFlag(Sprite s, boolean on) {
		Sprite n = getNext(s, false);
		if (n != null) {
			n.nearby = on;
		}
	}

	public static final void unlink(Sprite a) {
		ListNode.remove(a.node);
	}

	public static final void setTarget(Sprite s, Tween tw) {
		s.target = tw;
	}
}
