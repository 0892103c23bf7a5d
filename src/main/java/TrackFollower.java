/*
 * Runs a launcher that holds a loaded piece and a waiting piece, turns them with its aim and fires
 * the loaded one. phase and progress drive the animations: 2 slides a newly promoted piece into
 * the loaded slot, 1 pushes the fired piece out, and 0 is idle. update advances the timers and
 * progress, and updatePositions then places both pieces and the front, rear and aim points by
 * rotating fixed offsets about the centre. The pieces come from game.acquireActor and are returned
 * with releaseActor, except a fired piece, which takeLaunched passes to the caller.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackFollower {
	// positions (fixed point)
	public int centerX;
	public int centerY;
	public int frontX;
	public int frontY;
	public int rearX;
	public int rearY;
	public int sideX;
	public int sideY;
	/**
	 * Rest position; startX and startY hold the point the launcher kicks back to after a shot.
	 */
	public int targetX;
	public int targetY;
	public int startX;
	public int startY;

	/**
	 * Recoil clock set by launch; update moves the centre while it runs down from 20 to 0.
	 */
	public int returnTimer;
	public int spriteWidth;
	public int spriteHeight;
	public int angle;
	public int scale;
	/**
	 * One of 16 aim sectors, each 22.5 degrees wide.
	 */
	public int headingIndex;

	public Tween currentNode;
	public Tween nextNode;

	/**
	 * 0 idle, 1 firing, 2 loading; progress runs from 0 to 1024 in each phase.
	 */
	public int phase;
	public int progress;

	public int blinkTimer;

	public int spawnOffset;

	public GameScreen2 game;

	/**
	 * Scratch point reused by updatePositions for every rotation.
	 */
	public int[] tmpPoint = new int[2];

	public int[][] markerRect = new int[2][2];

	public TrackFollower(GameScreen2 gs) {
		game = gs;
		reset();
	}

	// rotates the point about (cx, cy); sin and cos are 10-bit fixed point
	public final void rotatePoint(int[] p, int cx, int cy, int ang) {
		int x = p[0] - cx;
		int y = p[1] - cy;
		int cosA = FixedMath.cos(ang);
		int sinA = FixedMath.sin(ang);
		p[0] = cx + ((x * cosA) >> 10) + ((y * sinA) >> 10);
		p[1] = cy + ((y * cosA) >> 10) - ((x * sinA) >> 10);
	}

	public final void reset() {
		centerX = 0;
		centerY = 0;
		frontX = 0;
		frontY = 0;
		rearX = 0;
		rearY = 0;
		sideX = 0;
		sideY = 0;

		// Launcher image size, converted to 10-bit fixed point.
		spriteWidth = (game.imageWidths[1] << 10);
		spriteHeight = (game.imageHeights[1] << 10);

		headingIndex = 0;
		angle = 0;
		scale = 1024;

		returnTimer = 0;
		blinkTimer = 0;

		spawnOffset = 0;

		phase = 0;
		resetState();
	}

	public final void resetScale(int i) {
		scale = 1024;
	}

	public final void setPosition(int x, int y) {
		centerX = x;
		centerY = y;
		targetX = centerX;
		targetY = centerY;
		updatePositions();
	}

	public final void setCurrentKind(int kind) {
		if (currentNode != null) {
			currentNode.imageIndex = kind;
		}
	}

	public final void setNextKind(int i) {
		if (nextNode != null) {
			nextNode.imageIndex = i;
		}
	}

	/**
	 * If the pool is empty nothing changes. Otherwise the old loaded piece is released, the
	 * waiting piece becomes loaded, and the new one waits. When active, phase 2 slides the loaded
	 * piece in; when not, progress 1024 puts it straight in its slot.
	 */
	public final void spawnNext(int kind, boolean active, int sprite) {
		Tween tw = game.acquireActor();
		if (tw == null) {
			return;
		}

		tw.imageIndex = kind;
		Sprite.setKind(tw, sprite, false);
		advanceNode();

		nextNode = tw;
		phase = 2;
		progress = 0;
		if (!active) {
			progress = 1024;
			phase = 0;
		}
		updatePositions();
	}

	/**
	 * Swaps only when idle, with both pieces present and of different colours; sound 4 plays only
	 * when activate is set.
	 */
	public final void swapCurrentAndNext(boolean activate) {
		if (phase != 0) {
			return;
		}
		if (currentNode == null || nextNode == null) {
			return;
		}
		if (currentNode.imageIndex == nextNode.imageIndex) {
			return;
		}
		if (activate) {
			GameMidlet.playSoundEffect(4);
		}
		Tween tw = currentNode;
		currentNode = nextNode;
		nextNode = tw;
		updatePositions();
	}

	/**
	 * Releases both pieces: advanceNode promotes the already null nextNode, so currentNode ends up
	 * null too.
	 */
	public final void resetState() {
		phase = 0;
		releaseNext();
		advanceNode();
	}

	public final void advanceNode() {
		if (currentNode != null) {
			game.releaseActor(currentNode);
		}
		currentNode = nextNode;
		nextNode = null;
	}

	public final void releaseNext() {
		if (nextNode != null) {
			game.releaseActor(nextNode);
			nextNode = null;
		}
	}

	public final boolean isNotPaired() {
		return nextNode == null || currentNode == null;
	}

	public final void startBlink(boolean flag) {
		blinkTimer = 25;
	}

	/**
	 * Fails unless idle and loaded. Snaps the centre back to rest, gives the piece a velocity of
	 * spawnOffset along the aim, and moves it back half a launcher length.
	 */
	public final boolean launch(boolean deploy) {
		if (phase != 0) {
			return false;
		}

		if (currentNode == null) {
			return false;
		}

		progress = 0;
		phase = 1;

		centerX = targetX;
		centerY = targetY;

		Tween tw = currentNode;
		int cosA = FixedMath.cos(angle - 90);
		int sinA = FixedMath.sin(angle - 90);
		// The sine is negated because screen y grows downward.
		sinA = -sinA;
		int speed = 2560;

		Tween.setVelocity(tw, (spawnOffset * cosA) >> 10, (spawnOffset * sinA) >> 10);
		tw.worldX -= (((spriteWidth >> 1) * cosA) >> 10);
		tw.worldY -= (((spriteHeight >> 1) * sinA) >> 10);
		
		targetX = centerX;
		targetY = centerY;
		// Recoil point 2.5 pixels behind the centre, against the firing direction.
		startX = centerX - ((speed * cosA) >> 10);
		startY = centerY - ((speed * sinA) >> 10);

		if (deploy) {
			returnTimer = 25;
		}

		startBlink(false);
		updatePositions();
		return true;
	}

	/**
	 * Hands the fired piece over only once phase 1 has reached 1024; it is no longer held here, so
	 * resetState will not release it.
	 */
	public final Tween takeLaunched() {
		if (phase != 1) {
			return null;
		}

		if (progress < 1024) {
			return null;
		}

		Tween tw = currentNode;
		currentNode = null;
		phase = 0;
		return tw;
	}

    public final void updatePositions() {
        // Adding 11 rounds to the nearest sector. Example: angle 180 gives 461 * 16 / 360 = 20,
        // which wraps to 4, so heading is 90 + 90 = 180.
        headingIndex = (angle - 90 + 11 + 360) * 16 / 360;
        while (headingIndex < 0) {
            headingIndex += 16;
        }
        while (headingIndex >= 16) {
            headingIndex -= 16;
        }
        int heading = 90 + headingIndex * 360 / 16;

        if (currentNode != null) {
            // Offsets in pixels: the waiting slot is 8 behind the centre, the loaded slot 10
            // ahead, and the midpoint 5 ahead.
            int startY = centerY - 8192;
            int midY = centerY + 5120;
            int endY = centerY + 10240;
            int cx = centerX;
            int cy;
            if (phase == 0) {
                cy = endY;
            } else if (phase == 2) {
                cy = startY + ((endY - startY) * progress >> 10);
            } else {
                // While firing, the piece is pulled from the loaded slot toward the midpoint until
                // progress reaches 614.
                if (progress <= 614) {
                    cy = endY + (midY - endY) * progress / 614;
                } else {
                    // After that the piece moves only by Tween.step, and this call returns without
                    // updating the front, rear and aim points.
                    return;
                }
            }
            tmpPoint[0] = cx;
            tmpPoint[1] = cy;
            rotatePoint(tmpPoint, centerX, centerY, heading);
            currentNode.worldX = tmpPoint[0];
            currentNode.worldY = tmpPoint[1];
        }

        if (nextNode != null) {
            int cx = centerX;
            int cy = centerY - 8192;
            tmpPoint[0] = cx;
            tmpPoint[1] = cy;
            rotatePoint(tmpPoint, centerX, centerY, heading);
            nextNode.worldX = tmpPoint[0];
            nextNode.worldY = tmpPoint[1];
        }

        frontX = centerX;
        frontY = centerY + ((scale * 10240) >> 10);
        tmpPoint[0] = frontX;
        tmpPoint[1] = frontY;
        rotatePoint(tmpPoint, centerX, centerY, heading);
        frontX = tmpPoint[0];
        frontY = tmpPoint[1];

        rearX = centerX;
        rearY = centerY - ((scale * 8192) >> 10);
        tmpPoint[0] = rearX;
        tmpPoint[1] = rearY;
        rotatePoint(tmpPoint, centerX, centerY, heading);
        rearX = tmpPoint[0];
        rearY = tmpPoint[1];

        sideX = centerX;
        // The aim point lies 40 pixels out, times scale, and is rotated by the exact angle, not
        // the 16-sector heading.
        sideY = centerY + ((scale * 40960) >> 10);
        tmpPoint[0] = sideX;
        tmpPoint[1] = sideY;
        rotatePoint(tmpPoint, centerX, centerY, angle);
        sideX = tmpPoint[0];
        sideY = tmpPoint[1];
    }

	public final void setAngle(int a) {
		angle = a;
		updatePositions();
	}

	/**
	 * Recoil: from 20 to 15 the centre moves out to start, and from 15 to 0 it eases back to
	 * target. Between 25 and 20 nothing moves.
	 */
	public final void update(int dt) {
		if (returnTimer > 0) {
			returnTimer -= dt;
			if (returnTimer <= 20) {
				if (returnTimer <= 0) {
					centerX = targetX;
					centerY = targetY;
				} else {
					if (returnTimer < 15) {
						centerX = targetX + ((startX - targetX) * returnTimer / 15);
						centerY = targetY + ((startY - targetY) * returnTimer / 15);
					} else {
						int tmp = returnTimer - 15;
						centerX = startX + (((targetX - startX) * tmp) / 5);
						centerY = startY + (((targetY - startY) * tmp) / 5);
					}
				}
			}
		}

		if (blinkTimer > 0) {
			blinkTimer -= dt;
		}

		if (phase == 1) {
			// Firing progress reaches 614 after 5 units (765) and 1024 after 7 (1071); the piece
			// then moves by its own steps. Loading takes 15 units at 71 each.
			progress += (153 * dt);
			if (progress > 614) {
				Tween.step(currentNode);
			}
		} else {
			progress += (71 * dt);
		}

		// Progress is clamped; reaching the end of loading returns to idle, while firing stays in
		// phase 1 until takeLaunched.
		if (progress > 1024) {
			progress = 1024;
			if (phase == 2) {
				phase = 0;
			}
		}

		updatePositions();
	}

    public final void render(Graphics g, int[][] a, boolean showAim) {
        int imgW = game.imageWidths[1];
        int imgH = game.imageHeights[1];

        if (nextNode != null) {
            Tween.drawTween(g, nextNode, a);
        }

        // While firing, the loaded piece is drawn after the launcher so it shows on top; otherwise
        // it is drawn underneath.
        if (phase != 1) {
            if (currentNode != null) {
                Tween.drawTween(g, currentNode, a);
            }
        }

        // headingIndex / 4 picks a quarter turn and % 4 picks one of four frames in the strip,
        // taken in reverse order for 180 and 270. Example: index 6 gives rotation 90 and frame 2.
        int rot = headingIndex / 4 * 90;
        int frame = headingIndex % 4;

        int srcX = 0;
        int srcY = 0;
        if (rot == 0) {
            srcY = frame * game.imageHeights[1];
        }
        if (rot == 90) {
            srcX = frame * game.imageWidths[1];
        } else if (rot == 180) {
            srcY = (3 - frame) * game.imageHeights[1];
        } else if (rot == 270) {
            srcX = (3 - frame) * game.imageWidths[1];
        }

        int dx = (centerX - (spriteWidth >> 1)) >> 10;
        int dy = (centerY - (spriteHeight >> 1)) >> 10;
        GameScreen2.drawClipped(g, game.images[1], a, dx, dy, imgW, imgH, srcX, srcY, rot);

        if (phase == 1 && currentNode != null) {
            Tween.drawTween(g, currentNode, a);
        }

        if (showAim) {
            // A 4-pixel white square centred on the aim point, offset by the play field corner.
            markerRect[0][0] = a[0][0] + (sideX >> 10) - 2;
            markerRect[0][1] = a[0][1] + (sideY >> 10) - 2;
            markerRect[1][0] = 4;
            markerRect[1][1] = 4;
            g.setColor(0xFF_FF_FF);
            g.fillRect(markerRect[0][0], markerRect[0][1], markerRect[1][0], markerRect[1][1]);
        }
    }
}
