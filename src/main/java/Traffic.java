/*
 * Moves a chain of colored pieces along a polyline path, where a position is a fixed-point path
 * index (index << 10, so 1024 units per path point). Pieces wait in the waiting list, enter
 * vehicles at point 1 through updateHead, are pushed forward from the rear by updateSpeed at 10240
 * units apart, and are pulled back by updateTailChain and updateDelays. Flying pieces in mounts
 * are seated by claimSlot and dropMount, and tryClear then scores runs of three or more. update
 * moves the chain; step runs timers, culling, gap closing and removals; advance runs every piece
 * on toward pathEnd. In vehicles, first is the piece nearest the path start and each node's prev
 * leads toward vehicles.last; Sprite.getNext returns the piece behind, getPrevious the one ahead.
 */
import javax.microedition.lcdui.Graphics;

// Moves the chain of pieces along the level path, feeds new pieces in and resolves matches
public final class Traffic
{
    public GameScreen2 screen;
    public GameLogic world;
    public int[] params;            // Level parameters
    public int levelIndex;
    public ListNode mounts = new ListNode();           // Flying pieces that are being inserted
    public ListNode vehicles = new ListNode();         // Pieces on the path
    public ListNode waiting = new ListNode();   // Pieces queued before the start of the path

    /**
     * Time of the last kind change per request slot, indexed like params[22..25].
     */
    public int[] lastReleaseTime = new int[4];

    /**
     * Counts down in step; tick raises it to 40 and updateTailChain to 20; while nonzero
     * updateSpeed does not move the rear piece, and speed is zeroed when it expires.
     */
    public int pauseTimer;
    public int slowTimer;          // While nonzero, the target speed is quartered
    /**
     * While nonzero, updateTailChain pushes the head piece back by gapLarge on every call, and
     * canEnd refuses to finish.
     */
    public int stopTimer;

    public int spawnCount;
    public int accel;

    /**
     * Distance the rear piece is moved per updateSpeed call, in 1/1024 path-point units.
     */
    public int speed;
    /**
     * Position of the front of the touching run that starts at the rear piece, as found by
     * updateSpeed; computeSpeed and the slowdown near targetPos read it.
     */
    public int nearestPos;
    /**
     * Set by updateTailChain when it pushed pieces back; the next updateSpeed then leaves the rear
     * piece where it is.
     */
    public boolean alerted;
    public boolean anyActive;
    /**
     * Position past which the chain slows down and the warning sound plays; set in loadLevel.
     */
    public int targetPos;

    public int nextSpawnTime;
    /**
     * Position of the last piece that arrived, read by tickDistance.
     */
    public int lastPos;
    /**
     * Set by arrive when a special piece fired; award then plays no sound.
     */
    public boolean changed;
    public boolean paused;

    /**
     * Time of the last warning sound, for the interval check in updateSpeed.
     */
    public int nextEvent;
    public int progress;
    /**
     * Head position of the chain, written by setProgress.
     */
    public int distance;

    /**
     * Which special kinds 0 to 3 were hit during the current clear; award shows a text for kinds
     * 1, 2 and 3.
     */
    public boolean[] hitFlags = new boolean[4];

    /**
     * The gap and step fields below are derived from world.scale in init, all but the last two
     * held at a minimum of 1.
     */
    public int gapLarge;
    public int gapMid;
    public int brakeStep;
    public int gapSmall;
    public int accelStep;
    public int scoreLimit;
    public int waitLimit;
    /**
     * Scratch vectors for claimSlot, reused to avoid allocating each call.
     */
    public int[] tmpA = new int[3];
    public int[] tmpB = new int[3];
    public int[] tmpC = new int[3];
    /**
     * Receives the ray distance from Sprite.intersectRay in nearestHit.
     */
    public int[] cellBuf = new int[1];
    public int[] pathPoints = null; // Path points as x, y pairs
    public int pathLength = 0;    // Number of path points
    /**
     * Position of the last path point, (pathLength - 1) << 10.
     */
    public int pathEnd = 0;
    /**
     * One past the last point, pathLength << 10; ratios of progress are taken against it.
     */
    public int pathLimit = 0;

    public Traffic(GameScreen2 g)
    {
        screen = g;
        reset();
    }

    /**
     * Empties every list and drops the world link; loadLevel and init must run again before the
     * chain is used.
     */
    public final void reset()
    {
        clearAll();
        world = null;
    }

    /**
     * Each loop reads the node's value and steps to prev before the piece is removed, because
     * removal can unlink that node; the lists are then reset as well.
     */
    public final void clearAll()
    {
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            removeVehicle(s);
        }

        node = waiting.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            removeVehicle(s);
        }
        node = mounts.first;
        while (node != null)
        {
            Tween t = (Tween) node.value;
            node = node.prev;
            removeMount(t);
        }
        ListNode.reset(mounts);
        ListNode.reset(vehicles);
        ListNode.reset(waiting);
    }

    /**
     * Loads the path from level data slot 26 + idx, with roadIndex as the point count. Example:
     * 200 points give pathLimit 204800; params[0] = 51200 puts targetPos at 153600, point 150. A
     * params[0] of zero or less would put targetPos at or past pathLimit, so the last point is
     * used instead.
     */
    public final void loadLevel(int roadIndex, int[] p, int idx)
    {
        setPath(screen.getLevelData(screen.game.levelData[26 + idx]), roadIndex);
        params = p;
        levelIndex = idx;
        targetPos = pathLimit - params[0];
        if (targetPos >= pathLimit)
        {
            targetPos = pathLimit - 1024;
        }
    }

    /**
     * Needs world, params and a path already set. The event time is set far in the past so the
     * first warning sound is not held back, and each request slot starts as if last used 1000
     * earlier.
     */
    public final void init()
    {
        nextSpawnTime = 0;
        nextEvent = world.currentTime() - 1000000;
        lastPos = 0;
        for (int i = 0; i < 4; i++)
        {
            lastReleaseTime[i] = world.elapsed - 1000;
        }
        progress = 0;
        clearAll();
        int spawn;
        // A zero params[4] also means endless feeding in updateHead; the queue then starts with 10
        // pieces.
        if ((spawn = params[4]) == 0)
        {
            spawn = 10;
        }
        for (int i = 0; i < spawn; i++)
        {
            spawn();
        }
        pauseTimer = 0;
        slowTimer = 0;
        stopTimer = 0;
        spawnCount = params[4];
        paused = false;
        nearestPos = 0;
        alerted = false;
        accel = params[12];
        speed = 0;
        distance = 0;
        // With a scale of 1024 these come out as 1024, 1536, 102, 512, 5, 65536 and 51200.
        gapLarge = Math.max(1, 1048576 / world.scale);
        gapMid = Math.max(1, 1572864 / world.scale);
        brakeStep = Math.max(1, 104448 / world.scale);
        gapSmall = Math.max(1, 524288 / world.scale);
        accelStep = Math.max(1, 5120 / world.scale);
        scoreLimit = 67108864 / world.scale;
        waitLimit = 52428800 / world.scale;
        computeSpeed();
    }

    /**
     * Sets the starting speed from params[1] plus a term taken from the positive root of a
     * quadratic in b, a budget derived from params[2] and the path length. When nearestPos is set,
     * its share of the path is taken off b first; if nothing is left, only params[1] is used.
     */
    public final void computeSpeed()
    {
        int sec = params[2];
        int limit = pathLimit;
        int b = (limit >> 5) * (sec >> 5) / 100;
        if (nearestPos > 0 && (b -= (nearestPos << 10) / limit) <= 0)
        {
            speed = params[1];
            return;
        }
        int aa = 20480 + params[1];
        // Fixed-point form of (-aa + sqrt(aa*aa + 80*b)) / 2; the shifts by 5 keep the square
        // within int range.
        int d = -aa + (FixedMath.sqrt(((aa >> 5) * aa >> 5) - (-20 * b << 2)) << 5) >> 1;
        d += 18874368 / world.scale;
        // Only about a tenth (102/1024) of the root term is added to the base speed.
        speed = params[1] + (d * 102 >> 10);
    }

    /**
     * Releases every flying piece and gives each chain piece a bounceTimer of speed / 256; for
     * example a speed of 1024 gives 4.
     */
    public final void syncSpeeds()
    {
        ListNode node = mounts.first;
        while (node != null)
        {
            Tween t = (Tween) node.value;
            node = node.prev;
            removeMount(t);
        }
        node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            s.bounceTimer = (speed << 2) >> 10;
        }
    }

    /**
     * Null is ignored so callers can pass a piece's target field directly.
     */
    public final void removeMount(Tween t)
    {
        if (t == null)
        {
            return;
        }
        screen.releaseActor(t);
    }

    /**
     * If a flying piece is still bound to this piece, it is snapped to its target and, when still
     * in mounts, finished through dropMount before being released, so no tween is left pointing at
     * a freed block.
     */
    public final void removeVehicle(Sprite s)
    {
        if (s == null)
        {
            return;
        }
        Tween t;
        if ((t = s.target) != null)
        {
            Tween.snapToTarget(t);
            if (ListNode.find(mounts, null, null, t) != null)
            {
                dropMount(t);
            }
        }
        removeMount(t);
        Sprite.setNeighborFlag(s, false);
        screen.releaseBlock(s);
    }

    /**
     * Returns the length of the same-color run containing s and stores its frontmost piece in
     * arr[0] and rearmost in arr[1]. If s is not of the given color it returns 0 and leaves arr
     * untouched. Example: colors A A B B B A with s on a B give 3.
     */
    public final int findChain(Sprite s, int color, Sprite[] arr)
    {
        if (s.imageIndex != color)
        {
            return 0;
        }
        int count = 1;
        Sprite n = s;
        Sprite begin = n;
        Sprite end = s;
        while ((n = Sprite.getPrevious(begin, true)) != null && n.imageIndex == color)
        {
            begin = n;
            count++;
        }

        while ((n = Sprite.getNext(end, true)) != null && n.imageIndex == color)
        {
            end = n;
            count++;
        }

        arr[0] = begin;
        arr[1] = end;

        return count;
    }

    /**
     * Pulls every idle piece within 15360 of s into the current clear: it takes the chain's
     * offset, is recorded in world.sprites for tryClear to update later, and arrives. Relies on
     * tryClear having reset chainCount.
     */
    public final void mergeNearby(Sprite s)
    {
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s2 = (Sprite) node.value;
            node = node.prev;
            if (s2.mode == 0 && Sprite.isNear(s2, s, 15360))
            {
                Sprite.setOffset(s2, world.chainX, world.chainY);
                world.sprites[world.chainCount++] = s2;
                arrive(s2);
            }
        }
    }

    /**
     * Reacts to a special piece by its kind and records the kind for award's texts.
     */
    public final void onHit(Sprite s)
    {

        int kind = Sprite.getKind(s);
        hitFlags[kind] = true;
        if (kind == 0)
        {
            mergeNearby(s);
        }
        else if (kind == 3)
        {
            if (vehicles.size > 0)
            {
                stopTimer = 150;
            }
        }
        else if (kind == 1)
        {
            // The slow timer is set to 800 only while below 1000, so a longer slow already running
            // is not cut short.
            if (slowTimer < 1000)
            {
                slowTimer = 800;
            }
        }
    }

    /**
     * Puts every idle piece into its removal countdown, which tick then advances, and takes it out
     * of the world's piece count.
     */
    public final void markAll()
    {
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            if (s.mode == 0)
            {
                s.mode = 1;
                world.countPiece(s, false);
            }
        }
    }

    /**
     * Head position as a percentage of the path; for pathLimit 204800 and distance 102400 this
     * gives 50.
     */
    public final int progressPercent()
    {
        return distance * 100 / pathLimit;
    }

    /**
     * Only idle pieces (mode 0 or less) count; each adds to the hit count and to the position sums
     * award averages for the tooltip. Kind 4 is the plain piece and does not trigger the world's
     * hit handling.
     */
    public final void arrive(Sprite s)
    {
        if (s.mode > 0)
        {
            return;
        }

        world.countPiece(s, false);
        world.roundStats[1]++;
        world.hits++;
        world.sumX += s.worldX;
        world.sumY += s.worldY;
        lastPos = s.angle;
        Sprite.activate(s);
        if (Sprite.getKind(s) != 4)
        {
            world.onHit(s);
            changed = true;
        }
    }

    /**
     * Score for a clear is hits * 10 + pivotX + 100 * chain. Example: 3 hits, chain 0, no bonus
     * gives 30; with runScore 7 and chain 0 a streak bonus of 100 + 10 * 2 = 120 makes it 150. The
     * total is also added to chainY, which tryClear keeps as the chain's running score.
     */
    public final void award(Sprite s, int hits, int chain, int pivotX, int pivotY)
    {
        if (hits == 0)
        {
            return;
        }
        int total = hits * 10 + pivotX + 100 * chain;
        boolean streak = false;
        if (world.runScore > 4 && chain == 0)
        {
            streak = true;
            int bonus = 100 + 10 * (world.runScore - 5);
            total += bonus;
            world.runDetail += bonus;
        }
        world.chainY += total;
        world.addScore(total, true);
        if (chain > 0)
        {
            world.roundStats[4]++;
        }
        if (pivotX > 0)
        {
            world.roundStats[3]++;
        }
        String scoreStr = "+" + total;
        world.tooltip.addText(scoreStr);
        if (chain > 0)
        {
            scoreStr = Texts.chainPrefix + (chain + 1);
            world.tooltip.addText(scoreStr);
        }
        if (pivotX > 0)
        {
            // pivotY holds the largest gap count carried by a cleared piece; one gap gives the
            // small text, two the medium, more the large.
            if (pivotY > 1)
            {
                if (pivotY > 2)
                {
                    scoreStr = Texts.bonusLarge;
                }
                else
                {
                    scoreStr = Texts.bonusMedium;
                }
            }
            else
            {
                scoreStr = Texts.bonusSmall;
            }
            world.tooltip.addText(scoreStr);
        }
        if (streak)
        {
            scoreStr = Texts.streakPrefix + world.runScore;
            world.tooltip.addText(scoreStr);
        }
        if (hitFlags[1])
            world.tooltip.addText(Texts.slowText);
        if (hitFlags[3])
            world.tooltip.addText(Texts.stopText);
        if (hitFlags[2])
            world.tooltip.addText(Texts.aimText);

        int textColor = GameScreen2.PIECE_COLORS[s.imageIndex];
        // hits is at least 1 here because zero returned early.
        int avgX = world.sumX / hits;
        int avgY = world.sumY / hits;
        world.tooltip.layoutTexts(avgX, avgY, textColor, 0, 0, 100, false);

        // When a special piece fired its own handling runs instead, so no clear sound is played;
        // otherwise the bonus sound wins over the streak sound, and a plain clear uses sound 8 +
        // chain up to chain 3.
        if (changed)
        {
        }
        else if (pivotX > 0)
        {
            GameMidlet.playSoundEffect(0);
        }
        else if (streak && world.runScore >= 5)
        {
            GameMidlet.playSoundEffect(5);
        }
        else
        {
            if (chain <= 3)
            {
                GameMidlet.playSoundEffect(8 + chain);
            }
            else
            {
                GameMidlet.playSoundEffect(8);
            }
        }
    }

    /**
     * Clears the run through base if it has at least three pieces and returns whether it did.
     * base.offsetX carries the combo level reached by earlier closing gaps and offsetY its running
     * score; both are handed to award and then written to every removed piece.
     */
    public final boolean tryClear(Sprite base)
    {
        Sprite[] chain = new Sprite[2];
        changed = false;
        int combo = base.offsetX;
        int hits = findChain(base, base.imageIndex, chain);
        Sprite begin = chain[0];
        Sprite end = chain[1];

        if (hits >= 3)
        {
            world.hits = 0;
            world.sumX = 0;
            world.sumY = 0;
            world.chainX = combo;
            world.chainY = base.offsetY;
            world.chainCount = 0;
            for (int i = 0; i < 4; i++)
                hitFlags[i] = false;
            int pivotX = 0;
            int pivotY = 0;
            Sprite walk = end;
            // The walk runs from the rearmost piece forward until it passes the frontmost, so stop
            // is the piece ahead of the run or null.
            Sprite stop = Sprite.getPrevious(begin, false);
            while (walk != stop)
            {
                Sprite p = walk;
                // A visible piece was waiting on a pending result; clearing it here adds to the
                // run score.
                if (p.visible)
                {
                    p.visible = false;
                    world.runScore++;
                }
                arrive(p);
                pivotX += p.pivotX;
                if (p.pivotY > pivotY)
                {
                    pivotY = p.pivotY;
                }
                Sprite.setPivot(p, 0, 0);
                walk = Sprite.getPrevious(walk, false);
            }
            Sprite walk2 = end;
            award(base, world.hits, combo, pivotX, pivotY);
            // Keeps the best combo in roundStats[5] and its score in roundStats[6], comparing the
            // combo first and the score only on a tie.
            if (world.chainX > world.roundStats[5] || world.chainX == world.roundStats[5] && world.chainY >= world.roundStats[6])
            {
                world.roundStats[5] = world.chainX;
                world.roundStats[6] = world.chainY;
            }
            while (walk2 != stop)
            {
                Sprite p = walk2;
                Sprite.setOffset(p, combo, world.chainY);
                walk2 = Sprite.getPrevious(walk2, false);
            }
            // Pieces pulled in by mergeNearby get the same final offset as the run itself.
            for (int i = 0; i < world.chainCount; i++)
            {
                Sprite p = world.sprites[i];
                Sprite.setOffset(p, combo, world.chainY);
            }
            world.chainCount = 0;
            world.chainX = 0;
            world.chainY = 0;
            return true;
        }
        return false;
    }

    /**
     * Timers are reloaded from params[14] and params[15] when the head is past half the path, on
     * both entering and leaving the paused state. Entering it releases every queued piece.
     */
    public final void setPaused(boolean v)
    {
        if (paused == v)
        {
            return;
        }

        if (progressPercent() > 50)
        {
            stopTimer = params[14];
            slowTimer = params[15];
        }
        paused = v;

        if (v)
        {
            ListNode node = waiting.first;
            while (node != null)
            {
                Sprite s = (Sprite) node.value;
                node = node.prev;
                screen.releaseBlock(s);
            }
        }

    }

    /**
     * Walks the colors from the newest queued piece back through the queue and then from the rear
     * of the chain forward, and counts runs of exactly one piece that end at a color change. It
     * stops once more than max runs have begun. Example: A B B C counts 1, from the single A; a
     * run still open at the end is not counted.
     */
    public final int countGroups(int max)
    {
        int count = 0;
        int prevColor = -1;
        int run = 0;
        int groups = 0;
        ListNode node = waiting.last;
        while (node != null && count <= max)
        {
            Sprite s = (Sprite) node.value;
            node = node.next;
            int color = s.imageIndex;
            if (color != prevColor)
            {
                if (run == 1)
                {
                    groups++;
                }
                run = 1;
                count++;
                prevColor = color;
            }
            else
            {
                run++;
            }
        }
        node = vehicles.first;
        while (node != null && count <= max)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            int color = s.imageIndex;
            if (color != prevColor)
            {
                if (run == 1)
                {
                    groups++;
                }
                run = 1;
                count++;
                prevColor = color;
            }
            else
            {
                run++;
            }
        }
        return groups;
    }

    /**
     * Queues one new piece whose color either repeats the newest piece's color or differs from it.
     * Needs params[7] of at least 2, since otherwise no different color can be found.
     */
    public final void spawn()
    {
        Sprite s = screen.acquireBlock();
        if (s != null)
        {
            int typeCount = params[7];
            int color;
            if (waiting.size > 0)
            {
                Sprite tail = (Sprite) waiting.last.value;
                color = tail.imageIndex;
            }
            else if (vehicles.size > 0)
            {
                Sprite head = (Sprite) vehicles.first.value;
                color = head.imageIndex;
            }
            else
            {
                // typeCount is out of range, so the check below replaces it with a random color.
                color = typeCount;
            }
            if (color >= typeCount)
            {
                color = GameScreen2.randomInt(typeCount);
            }
            int maxBunching = params[6];
            int picked;
            // First chance: repeat the color when randomInt(100) is at most params[5].
            if (GameScreen2.randomInt(100) <= params[5])
            {
                picked = color;
            }
            else if (maxBunching < 10 && countGroups(1) == 1 && (maxBunching == 0 || countGroups(10) > maxBunching))
            {
                picked = color;
            }
            else
            {
                do
                {
                    picked = GameScreen2.randomInt(typeCount);
                } while (picked == color);
            }
            s.imageIndex = picked;
            Sprite.detachFrom(s, waiting);
        }
    }

    /**
     * Feeds the next queued piece onto the path at point 1 (position 1024). With an empty queue a
     * new piece is spawned only when params[4] is 0 and the chain is not paused. The piece joins
     * the chain only if it is not ahead of or touching the rear piece, so entries stay spaced.
     */
    public final void updateHead()
    {
        if (waiting.size == 0)
        {
            if (params[4] != 0 || paused)
            {
                return;
            }
            spawn();
        }
        ListNode node = waiting.first;
        if (node == null)
        {
            return;
        }
        Sprite s = (Sprite) node.value;
        placeAt(s, 1024);
        if (vehicles.size > 0)
        {
            Sprite lead = (Sprite) vehicles.first.value;
            if (s.angle > lead.angle || Sprite.isNearAngle(s, lead, 0))
            {
                return;
            }
        }
        world.countPiece(s, true);
        Sprite.unlink(s);
        Sprite.attach(s, vehicles);
        Sprite.updateNeighbors(s, 1706 + speed);
        s.hitTimer = 0;
        s.bounceTimer = 0;
        Sprite.setPivot(s, 0, 0);
        Sprite.setOffset(s, 0, 0);
    }

    /**
     * Advances each chain piece and each flying piece's own animation by dt.
     */
    public final void shiftAll(int dt)
    {
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite p = (Sprite) node.value;
            node = node.prev;
            Sprite.update(p, dt);
        }
        node = mounts.first;
        while (node != null)
        {
            Tween p = (Tween) node.value;
            node = node.prev;
            Sprite.update(p, dt);
        }
    }

    /**
     * Adds points for the stretch of path left after lastPos, 100 per fortieth of the path.
     * Example: pathLimit 204800 gives step 5120; lastPos 100000 leaves 104800, whose remainder
     * 2400 moves dist to 102400, worth 100 * 102400 / 5120 = 2000. dt is returned unchanged.
     */
    public final int tickDistance(int dt)
    {
        int dist = lastPos;
        int limit = pathLimit;
        int step = limit / 40;
        int rem = 0;
        if ((rem = (limit - dist) % step) != 0)
        {
            dist += rem;
        }
        int pts = 100 * (limit - dist) / step;
        world.addScore(pts, false);
        return dt;
    }

    /**
     * Eases speed toward a target and pushes the chain forward from its rear piece, then finds
     * nearestPos and plays the warning sound.
     */
    public final void updateSpeed()
    {
        if (vehicles.size == 0)
        {
            return;
        }
        int target = params[1];
        // A nonzero params[11] makes accel grow on every call, raising the target up to
        // params[16].
        if (params[11] != 0)
        {
            accel += params[11];
            if ((target += accel) > params[16])
            {
                target = params[16];
            }
        }
        if (slowTimer != 0)
        {
            target >>= 2;
        }
        // Within params[10] of targetPos the target is blended toward target * 1024 / params[8].
        // Example: params[10] 10240, nearestPos 5120 short gives f = 512; with target 1000 and
        // params[8] 2048 the result is 500 + 250 = 750.
        if (nearestPos >= targetPos - params[10])
        {
            if (nearestPos < targetPos)
            {
                int f = (nearestPos - (targetPos - params[10]) << 10) / params[10];
                target = ((1024 - f) * target >> 10) + f * target / params[8];
            }
            else
            {
                target = (target << 10) / params[8];
            }
        }
        int delta = 0;
        // Braking can drop below the target; the acceleration step below then adds accelStep and
        // clamps back to the target.
        if (speed > target)
        {
            delta = -brakeStep;
            speed += delta;
        }
        if (speed < target)
        {
            delta = accelStep;
            speed += delta;
            if (speed >= target)
            {
                speed = target;
            }
        }
        int newPos = speed;
        Sprite lead = (Sprite) vehicles.first.value;
        // This local shadows the lastPos field.
        int lastPos = lead.angle;
        if (!alerted && pauseTimer == 0)
        {
            placeAt(lead, lastPos + newPos);
        }

        Sprite blocker = null;
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite front = (Sprite) node.value;
            node = node.prev;
            Sprite back;

            // The last piece has no piece ahead of it to push.
            if (node == null)
            {
                break;
            }
            back = (Sprite) node.value;

            int frontPos = back.angle;
            lastPos = front.angle;
            // A piece ahead closer than 10240 is pushed to exactly 10240 past its follower. The
            // follower is then marked as touching, with a throttled sound the first time.
            if (lastPos > frontPos - 5120 - 5120)
            {
                placeAt(back, lastPos + 5120 + 5120);
                if (!front.nearby)
                {
                    front.nearby = true;
                    world.throttleSound(3);
                }
            }

            // blocker becomes the first piece of the walk that does not touch the one ahead, which
            // is the front of the touching run starting at the rear piece.
            if (blocker == null)
            {
                if (!front.nearby)
                {
                    blocker = front;
                }
                else if (Sprite.getPrevious(back, false) == null)
                {
                    blocker = back;
                }
            }
        }

        if (blocker == null) blocker = (Sprite)vehicles.last.value;
        nearestPos = blocker.angle;
        if (nearestPos >= targetPos)
        {
            int now = world.currentTime();
            // Warning interval shrinks from 4100 at targetPos to 100 at the end of the path;
            // halfway between them it is 2100.
            int interval = 100 + 4000 * (pathLimit - nearestPos) / (pathLimit - targetPos);
            if (world.elapsed >= nextSpawnTime && now - nextEvent >= interval)
            {
                GameMidlet.playSoundEffect(2);
                nextEvent = now;
            }
        }

    }

    /**
     * Walks from the head toward the rear. A piece with hitTimer set moves back by flashCount, and
     * touching pieces behind it move back by the same amount. A non-touching piece is pushed back
     * only if now closer than 10240, by its overlap. If anything moved, alerted is set and
     * pauseTimer kept at 20 or more.
     */
    public final void updateTailChain()
    {
        alerted = false;
        ListNode node = vehicles.last;
        if (node == null)
        {
            return;
        }
        Sprite front = (Sprite) node.value;
        if (stopTimer != 0)
        {
            // An active stop timer kicks the head piece back by gapLarge on this call.
            front.flashCount = gapLarge;
            front.hitTimer = 1;
        }
        boolean dirty = false;
        int last = 0;

        while (true)
        {
            Sprite h = (Sprite) node.value;
            node = node.next;
            int kick;
            if ((kick = h.hitTimer) > 0)
            {
                int jam;
                placeAt(h, h.angle - (jam = h.flashCount));
                last = jam;
                h.hitTimer = kick - 1;
                dirty = true;
            }
            if (node == null)
            {
                if (dirty)
                {
                    alerted = true;
                    if (pauseTimer < 20)
                    {
                        pauseTimer = 20;
                    }
                }
                return;
            }
            // Nothing was pushed, so there is no reason to move the piece behind.
            if (!dirty)
            {
                continue;
            }
            Sprite f;
            if ((f = (Sprite) node.value).nearby)
            {
                placeAt(f, f.angle - last);
            }
            else
            {
                int gap = h.angle - 5120 - 5120;
                if (f.angle > gap)
                {
                    dirty = true;
                    if (!f.nearby)
                    {
                        f.nearby = true;
                        world.throttleSound(3);
                    }
                    last = f.angle - gap;
                    placeAt(f, gap);
                }
                else
                {
                    // A gap was left, so the push stops spreading behind this point.
                    dirty = false;
                }
            }
        }
    }

    /**
     * Settles pending pieces from f toward the rear: each visible one is cleared, its round stats
     * committed and its pivot bonus dropped. Once a piece that does not touch the one ahead is
     * passed, it stops at the first piece whose bounceTimer is still running.
     */
    public final void wakeChain(Sprite f)
    {
        boolean linked = true;
        while (f != null)
        {
            Sprite g = f;
            if (g.visible)
            {
                g.visible = false;
                world.commitRoundStats();
                Sprite.setPivot(g, 0, 0);
            }
            f = Sprite.getNext(f, false);
            if (f == null)
            {
                break;
            }
            if (!f.nearby)
            {
                linked = false;
            }
            // Past the touching run, stop at the first piece that is still moving
            if (!linked && f.bounceTimer != 0)
            {
                break;
            }
        }
    }

    /**
     * Closes gaps: a piece with positive bounceTimer slides backward, with its touching run ahead,
     * by bounceTimer / 8 whole points. The timer then grows by dt so the slide speeds up; from 16
     * it moves 2 points (2048 units). When the piece behind comes within 10240 the gap is closed.
     */
    public final void updateDelays(int dt)
    {
        Sprite join = null;
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            int elapsed = s.bounceTimer;
            if (elapsed > 0)
            {
                // Moves s and each piece ahead while they touch; join ends as the frontmost piece
                // moved, and node is left past it for the outer loop.
                while (node != null)
                {
                    Sprite d = (Sprite) node.value;
                    node = node.prev;
                    join = d;
                    d.bounceTimer = 0;
                    placeAt(d, d.angle - (elapsed >> 3 << 10));
                    Tween m = d.target;
                    // A piece with a flying piece bound to it also carries that piece's pushed
                    // child along.
                    if (m != null)
                    {
                        Sprite g;
                        if ((g = Tween.takeChild(m)) != null)
                        {
                            moveNear(g, m, false, 0);
                        }
                        Tween.saveBase(m);
                    }
                    if (!d.nearby)
                    {
                        break;
                    }
                }
                elapsed += dt;
                s.bounceTimer = elapsed;
                Sprite next;
                if ((next = Sprite.getNext(s, false)) != null)
                {
                    boolean join2 = false;
                    int limit = s.angle - 5120 - 5120;
                    if (next.angle > limit)
                    {
                        join2 = true;
                        placeAt(next, limit);
                    }
                    if (join2)
                    {
                        world.throttleSound(3);
                        next.nearby = true;
                        s.bounceTimer = 0;
                        // Closing a gap may clear a run at the combo level in s.offsetX; if not,
                        // the combo resets.
                        if (!tryClear(s))
                        {
                            Sprite.setOffset(s, 0, 0);
                        }
                        // The moved run gets a 30-call knock-back for updateTailChain, scaled by
                        // combo: gapMid * offsetX / 1024, at least gapSmall. With 1536, combo 2
                        // and 512 that is 512.
                        if (join.hitTimer <= 0)
                        {
                            join.hitTimer = 30;
                            int jam = gapMid * s.offsetX >> 10;
                            jam = jam <= gapSmall ? gapSmall : jam;
                            join.flashCount = jam;
                        }
                        wakeChain(join);
                    }
                }
                else
                {
                    s.bounceTimer = 0;
                }
            }
            else
            {
                node = node.prev;
            }
        }
    }

    /**
     * Advances each removal countdown by dt and removes pieces once it reaches 15; from mode 1
     * with dt 5 the piece goes 6, 11, 16 and is removed. When pieces on both sides match, the
     * piece ahead is made to slide back with combo offsetX + 1; removing the rear piece stops the
     * chain for a while.
     */
    public final void tick(int dt)
    {
        Sprite base = null;
        anyActive = false;
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            if (base == null)
            {
                base = s;
            }
            int mode = s.mode;
            if (mode > 0)
            {
                anyActive = true;
            }
            if (mode >= 15)
            {
                Sprite leftN = Sprite.getPrevious(s, false);
                Sprite rightN = Sprite.getNext(s, false);
                if (leftN != null && leftN.mode == 0 && rightN != null && leftN.imageIndex == rightN.imageIndex)
                {
                    leftN.bounceTimer = 10;
                    Sprite.setOffset(leftN, s.offsetX + 1, s.offsetY);
                }
                if (s == base)
                {
                    speed = 0;
                    if (pauseTimer < 40)
                    {
                        pauseTimer = 40;
                    }
                }
                removeVehicle(s);
            }
            else if (mode > 0)
            {
                Sprite.setMode(s, mode + dt);
            }
        }
    }

    /**
     * Pieces pushed back before point 1 leave the path; the walk ends at the first piece at or
     * past 1024 because those ahead are further on. Idle pieces go back to the queue unless
     * paused, all others are released.
     */
    public final void cull()
    {
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            if (s.angle >= 1024)
            {
                break;
            }
            removeMount(s.target);
            Sprite.unlink(s);
            if (s.mode == 0)
            {
                world.countPiece(s, false);
            }
            if (s.mode == 0 && !paused)
            {
                Sprite.attach(s, waiting);
            }
            else
            {
                screen.releaseBlock(s);
            }
        }
    }

    /**
     * Runs one frame of a flying piece's insertion next to its parent: it is placed beside the
     * parent, its progress advanced, and any child it pushes is moved ahead. At progress 1024 it
     * becomes a chain piece carrying a timing bonus and is released.
     */
    public final void dropMount(Tween t)
    {
        Sprite p;

        if (t == null)
        {
            return;
        }
        Tween.tryAttach(t);
        p = t.parent;
        Sprite pos = p;
        placeAt(t, pos.angle);
        Sprite reset = pos;
        // Steps the flying piece along the path from its parent until it no longer overlaps,
        // forward or backward by followParent.
        moveNear(pos, t, t.followParent, 0);
        Tween.setTarget(t, t.worldX, t.worldY);
        Tween.step(t);
        Sprite added;
        if ((added = Tween.takeChild(t)) != null)
        {
            // The child is pushed forward out of overlap with a negative offset of half the
            // remaining spacing, and may lead by at most 10240 * progress² / 1024². At progress
            // 512, max is 2560, so the opening widens as insertion completes.
            int shift = FixedMath.alignTo1024(-(5120 * (1024 - t.progress) >> 10) >> 1);
            int base = added.angle;
            int gain = t.progress * t.progress >> 10;
            int max = 10240 * gain >> 10;
            moveNear(t, added, true, shift);
            if (added.angle - t.angle > max)
            {
                int v;
                if ((v = t.angle + max) > base)
                {
                    placeAt(added, v);
                }
                else
                {
                    placeAt(added, base);
                }
            }
        }
        if (t.progress >= 1024)
        {
            boolean flipped = t.followParent;
            Sprite p1;
            if ((p1 = screen.acquireBlock()) != null)
            {
                p1.imageIndex = t.imageIndex;
                Sprite.setKind(p1, t.currentKind, false);
                placeAt(p1, t.angle);
                Sprite.linkNeighbor(p1, vehicles, reset, flipped);
                world.countPiece(p1, true);
                int tip = Tween.minRemaining(t);
                int gaps = t.entryCount;
                spawnCount++;
                Sprite na = Sprite.getNext(p1, false);
                Sprite pa = Sprite.getPrevious(p1, false);
                Sprite.updateNeighbors(p1, 1706);
                // Bonus from timing: tip minus scoreLimit (floor 0) is compared with
                // world.speedLimit. Example: speedLimit 100000 and tip 40000 after the subtraction
                // give 300, rounded down to tens with a floor of 10, then doubled for two gaps to
                // 600. tryClear sums this pivot.
                if (tip > 0)
                {
                    if ((tip -= scoreLimit) < 0)
                    {
                        tip = 0;
                    }
                    int log = world.speedLimit;
                    int v, m;
                    if ((m = (v = 500 * (log - tip) / log) / 10 * 10) < 10)
                    {
                        m = 10;
                    }
                    if (m > 0)
                    {
                        if (gaps > 1)
                        {
                            m *= gaps;
                        }
                        Sprite.setPivot(p1, m, gaps);
                    }
                }
                // runScore is raised so a clear counts the new piece and taken back if none
                // happened.
                world.runScore++;
                if (!tryClear(p1))
                {
                    world.runScore--;
                    // A matching idle piece behind, not touching and not a target, makes the new
                    // piece slide back to meet it; a matching piece ahead makes that piece slide
                    // back instead. Either way the result stays pending through the visible flag.
                    if (na != null && !na.nearby && na.imageIndex == p1.imageIndex && na.target == null && na.mode == 0)
                    {
                        p1.visible = true;
                        p1.bounceTimer = 1;
                    }
                    else if (pa != null && !p1.nearby && pa.imageIndex == p1.imageIndex && pa.target == null && pa.mode == 0)
                    {
                        p1.visible = true;
                        if (pa.bounceTimer <= 0)
                        {
                            pa.bounceTimer = 1;
                        }
                    }
                    else
                    {
                        world.commitRoundStats();
                        Sprite.setPivot(p1, 0, 0);
                    }
                }
            }
            removeMount(t);
        }
    }

    /**
     * The next node is taken before dropMount because finishing a piece releases it.
     */
    public final void updateMounts()
    {
        ListNode node = mounts.first;
        while (node != null)
        {
            Tween t = (Tween) node.value;
            node = node.prev;
            dropMount(t);
        }
    }

    /**
     * Each of four slots with a positive period p in params[22 + i] fires with chance about dt / p
     * per call, but never twice within p.
     */
    public final void tryRequests(int dt)
    {
        if (vehicles.size == 0)
        {
            return;
        }
        int now = world.elapsed;
        for (int i = 0; i < 4; i++)
        {
            int p = params[22 + i];
            if (p <= 0)
            {
                continue;
            }
            if (GameScreen2.randomInt(p) < dt && now - lastReleaseTime[i] > p)
            {
                releaseAt(i);
                lastReleaseTime[i] = now;
            }
        }
    }

    /**
     * Needs a non-empty chain. Only a plain piece (current and pending kind both 4) receives the
     * new kind.
     */
    public final void releaseAt(int style)
    {
        int pick = GameScreen2.randomInt(vehicles.size);
        int c = pick;
        ListNode node = vehicles.first;
        while (c > 0)
        {
            c--;
            node = node.prev;
        }
        Sprite s = (Sprite) node.value;
        if (s.currentKind == 4 && s.pendingKind == 4)
        {
            Sprite.setKind(s, style, true);
        }
    }

    /**
     * Order matters: a new piece enters before the chain is pushed forward, and updateTailChain's
     * alerted result is read by the next call's updateSpeed.
     */
    public final void update()
    {
        updateHead();
        updateMounts();
        updateSpeed();
        updateTailChain();
    }

    public final void step(int dt)
    {
        Sprite base = null;
        Sprite best = null;
        // Until the head passes waitLimit, any running pause, slow or stop timer is cleared at
        // once.
        boolean passive = distance < waitLimit;
        int inst = pauseTimer;
        if (inst > 0)
        {
            inst -= dt;
            if (passive || inst < 0)
            {
                inst = 0;
            }
            pauseTimer = inst;
            if (inst <= 0)
            {
                speed = 0;
            }
        }
        int cool = slowTimer;
        if (cool > 0)
        {
            cool -= dt;
            if (passive || cool < 0)
            {
                cool = 0;
            }
            slowTimer = cool;
        }
        int hold = stopTimer;
        if (hold > 0)
        {
            hold -= dt;
            if (passive || hold < 0)
            {
                hold = 0;
            }
            stopTimer = hold;
        }
        cull();
        shiftAll(dt);
        updateDelays(dt);
        tick(dt);
        tryRequests(dt);
        ListNode node = vehicles.last;
        if (node != null)
        {
            Sprite s = (Sprite) node.value;
            int head = s.angle;
            setProgress(head);
        }
        else
        {
            setProgress(0);
        }
    }

    /**
     * Runs every piece on toward pathEnd, with bounceTimer as a growing speed of bounceTimer / 4
     * whole points per call. A piece at the end counts a negative timer up to zero before it is
     * released; the timer is cleared on reaching the end.
     */
    public final void advance(int dt)
    {
        int end = pathEnd;
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            if (s.angle >= end)
            {
                int v;
                if ((v = s.bounceTimer) < 0)
                {
                    s.bounceTimer = v + dt;
                }
                else
                {
                    screen.releaseBlock(s);
                }
            }
            else
            {
                int lift = s.bounceTimer;
                placeAt(s, s.angle + (lift >> 2 << 10));
                s.bounceTimer = lift + dt;
                if (s.angle >= end)
                {
                    s.bounceTimer = 0;
                }
            }
        }
        ListNode node2 = vehicles.last;
        if (node2 != null)
        {
            Sprite s = (Sprite) node2.value;
            int head = s.angle;
            setProgress(head);
        }
    }

    /**
     * Stores the head position and sets progress to 1 once the head has covered at least half of
     * the stretch from targetPos (clamped at 0) to pathLimit, else 0; el runs 0 to 1024 over that
     * stretch.
     */
    public final void setProgress(int d)
    {
        distance = d;
        int start = targetPos;
        start = start < 0 ? 0 : start;
        int el = 0;
        if (d >= start)
        {
            el = d - start << 10;
            el /= pathLimit - start;
        }
        progress = 2 * el >> 10;
        progress = Math.min(progress, 1);
    }

    /**
     * t[0] is in and out: on entry the largest distance accepted, on return the distance to the
     * nearest piece hit, which is returned; only positive distances count.
     */
    public final Sprite nearestHit(int[] ray, int[] dir, int[] t)
    {
        Sprite nearest = null;
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite b = (Sprite) node.value;
            node = node.prev;
            if (Sprite.intersectRay(b, ray, dir, cellBuf) && cellBuf[0] < t[0] && cellBuf[0] > 0)
            {
                nearest = b;
                t[0] = cellBuf[0];
            }
        }
        return nearest;
    }

    /**
     * Flying pieces are drawn after the chain so they appear on top.
     */
    public final void draw(Graphics g)
    {
        ListNode node = vehicles.first;
        while (node != null)
        {
            Sprite s = (Sprite) node.value;
            node = node.prev;
            Sprite.drawAny(g, s, world.playRect);
        }

        node = mounts.first;
        while (node != null)
        {
            Tween t = (Tween) node.value;
            node = node.prev;
            Tween.drawTween(g, t, world.playRect);
        }
    }

    public final void setPath(int[] points, int count)
    {
        pathPoints = points;
        pathLength = count;
        pathLimit = pathLength << 10;
        pathEnd = pathLength - 1 << 10;
    }

    /**
     * Interpolates between point i and i + 1 with fraction f out of 1024. At the last point both
     * ends are the same point, so the result stays there. A negative position clamps i to 0 and
     * extrapolates back along the first segment. The unclamped position is stored.
     */
    public final void placeAt(Sprite s, int angle)
    {
        if (pathLength == 0)
        {
            return;
        }
        int i = FixedMath.alignTo1024(angle) >> 10;
        if (i < 0)
        {
            i = 0;
        }
        else
        {
            if (i >= pathLength)
            {
                i = pathLength - 1;
            }
        }
        int i0 = i;
        int i1 = i;
        if (i + 1 < pathLength)
        {
            i1 = i + 1;
        }
        int f = angle - (i << 10);
        s.worldX = (f * (pathPoints[i1 << 1] - pathPoints[i0 << 1]) >> 10) + pathPoints[i0 << 1];
        s.worldY = (f * (pathPoints[(i1 << 1) + 1] - pathPoints[(i0 << 1) + 1]) >> 10) + pathPoints[(i0 << 1) + 1];
        s.angle = angle;
    }

    /**
     * Coordinates come from the clamped point but the stored position keeps the given index, so an
     * index past either end stays out of range.
     */
    public final void placeAtIndex(Sprite s, int index)
    {
        if (pathLength == 0)
        {
            return;
        }
        int i = index;
        if (index < 0)
        {
            i = 0;
        }
        else
        {
            if (i >= pathLength)
            {
                i = pathLength - 1;
            }
        }
        s.worldX = pathPoints[i << 1];
        s.worldY = pathPoints[(i << 1) + 1];
        s.angle = index << 10;
    }

    /**
     * Starting at the later (forward) or earlier (backward) of the two pieces' points, steps
     * target one point at a time until it no longer overlaps s by offset. Then it snaps target to
     * that point, which may be one past either end of the path.
     */
    public final void moveNear(Sprite s, Sprite target, boolean preferForward, int offset)
    {
        final int step = preferForward ? 1 : -1;
        int i = s.angle >> 10;
        if (preferForward && target.angle > i << 10)
        {
            i = target.angle >> 10;
        }
        else if (!preferForward && target.angle < i << 10)
        {
            i = target.angle >> 10;
        }
        for (; i >= 0 && i < pathLength; i += step)
        {
            target.worldX = pathPoints[i << 1];
            target.worldY = pathPoints[(i << 1) + 1];
            if (!Sprite.isNear(s, target, offset))
            {
                break;
            }
        }
        placeAtIndex(target, i);
    }

    /**
     * Writes the unit normal of the segment at angle, (dy, -dx) from the current point to the
     * next; at the last point the previous point is used instead.
     */
    public final void computeDirection(int[] out, int angle)
    {
        int cur = angle >> 10;
        int other = cur + 1 < pathLength ? cur + 1 : cur - 1;
        out[0] = pathPoints[(other << 1) + 1] - pathPoints[(cur << 1) + 1];
        out[1] = pathPoints[cur << 1] - pathPoints[other << 1];
        out[2] = 0;
        FixedMath.normalize(out, out);
    }

    /**
     * Tries to bind the flying piece t to the chain. Any flying piece it overlaps is finished
     * first. The first idle, untargeted chain piece it touches is chosen, unless the neighbor on
     * the chosen side already has a flying piece bound. Returns whether t was bound.
     */
    public final boolean claimSlot(Tween t)
    {
        Sprite s = null;
        boolean front = false;
        Tween bounce;
        Sprite old;
        ListNode node = mounts.first;
        while (node != null)
        {
            bounce = (Tween) node.value;
            node = node.prev;
            if (Sprite.isNear(t, bounce, 0))
            {
                Tween.step(bounce);
                dropMount(bounce);
                break;
            }
        }
        node = vehicles.first;
        while (node != null)
        {
            Sprite ms = (Sprite) node.value;
            node = node.prev;
            if (!Sprite.isNear(ms, t, 0))
            {
                continue;
            }
            if (ms.target != null)
            {
                continue;
            }
            if (ms.mode == 0)
            {
                FixedMath.set(tmpA, t.worldX - ms.worldX, t.worldY - ms.worldY, 0);
                computeDirection(tmpB, ms.angle);
                // The sign of the cross product's z tells which side of the path normal t lies on;
                // negative means inserting ahead of ms.
                FixedMath.cross(tmpC, tmpA, tmpB);
                if ((front = tmpC[2] < 0))
                {
                    old = Sprite.getPrevious(ms, true);
                    if (old != null && old.target != null)
                    {
                        continue;
                    }
                    s = ms;
                }
                else
                {
                    old = Sprite.getNext(ms, true);
                    if (old != null && old.target != null)
                    {
                        continue;
                    }
                    s = ms;
                }
                break;
            }
        }
        if (s != null)
        {
            old = Sprite.getPrevious(s, false);
            Tween.attach(t, s, front);
            t.speed = params[3];
            // Drops the gap entry keyed by the serial of the piece ahead of the gap being filled:
            // s when inserting behind it, the piece ahead when inserting in front.
            if (!front)
            {
                Tween.removeEntry(t, s.serial);
            }
            else if (old != null)
            {
                Tween.removeEntry(t, old.serial);
            }
            GameMidlet.playSoundEffect(3);
            Sprite.unlink(t);
            Sprite.detachFrom(t, mounts);
            return true;
        }
        return false;
    }

    /**
     * Records when a flying piece passes over the path. A contact is a point within 5120 of it:
     * the box test limits the sizes, and (dx/32)² + (dy/32)² < 25600 means dx² + dy² below 5120².
     * Only every tenth point from 1 is tested, and the point last touched is ignored until the
     * piece leaves it.
     */
    public final boolean checkPathContact(Tween t)
    {
        int x = t.worldX;
        int y = t.worldY;
        int[] points = pathPoints;
        int count = pathLength;
        int index;
        if ((index = Tween.getValue(t, levelIndex)) > 0 && index < count)
        {
            int dx = points[index << 1] - x;
            int dy = points[(index << 1) + 1] - y;
            // Still close to the path point it last touched
            if (Math.abs(dx) < 5120 && Math.abs(dy) < 5120 && (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5) < 25600)
            {
                return false;
            }
            Tween.setValue(t, levelIndex, 0);
        }
        for (int i = 1; i < count; i += 10)
        {
            int dx = points[i << 1] - x;
            int dy = points[(i << 1) + 1] - y;
            if (Math.abs(dx) < 5120 && Math.abs(dy) < 5120 && (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5) < 25600)
            {
                int gap = 0;
                int pending = 0;
                Tween.setValue(t, levelIndex, i);
                // Finds the first piece past the contact point and the gap behind it; addEntry
                // records that gap with the serial of the piece ahead.
                ListNode node = vehicles.first;
                while (node != null)
                {
                    Sprite s = (Sprite) node.value;
                    node = node.prev;
                    if (s.angle <= i << 10)
                    {
                        continue;
                    }
                    Sprite next;
                    if ((next = Sprite.getNext(s, false)) != null)
                    {
                        gap = s.angle - next.angle;
                        pending = s.serial;
                    }
                    break;
                }
                if (gap > 0)
                {
                    return Tween.addEntry(t, levelIndex, gap, pending);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True only when nothing is being removed, the chain is non-empty, nothing is flying, no stop
     * is active, the head has reached pathEnd, and no piece is still sliding back.
     */
    public final boolean canEnd()
    {
        if (!anyActive && vehicles.size != 0 && mounts.size <= 0 && stopTimer <= 0)
        {
            ListNode node = vehicles.last;
            Sprite s = (Sprite) node.value;
            if (s.angle < pathEnd)
            {
                return false;
            }
            while (s != null)
            {
                if (s.bounceTimer > 0)
                {
                    return false;
                }
                s = Sprite.getNext(s, true);
            }
            return true;
        }
        return false;
    }

    public final boolean isEmpty()
    {
        return vehicles.size == 0 && waiting.size == 0;
    }

    public final boolean hasNoVehicles()
    {
        return vehicles.size == 0;
    }

    /**
     * True while speed is less than brakeStep above the base speed params[1].
     */
    public final boolean isSlow()
    {
        return speed - params[1] < brakeStep;
    }

    public final boolean isFar()
    {
        return distance < pathEnd;
    }
}
