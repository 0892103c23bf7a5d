/*
 * Runs one play session: it loads a level's table, descriptor and parameters from data file 5,
 * converts the parameters into fixed-point units with 10 fractional bits, and then drives play
 * through a tick that adds up milliseconds into 10 ms steps and dispatches on phase. Phase 1 is
 * live play, handled here. Phases 2 to 4 are passed to roundScene for both update and paint.
 * restart chains loadLevelAndCount, loadLevelData, scaleParams and the per-lane loadLevel. tick
 * chains update, updateAim and decayTimers. paint draws the phase content, then the HUD, then
 * tooltips. The tween list, the colour counts and the HUD dirty bits are shared across these
 * paths. initObjects must run before resetState or restart, because both call into the sub-systems
 * it builds.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {

    public GameScreen2 screen;

    // ---- geometry ----
    public int[][] headerRect = new int[2][2];
    public int[][] playRect = new int[2][2]; // [0]=origin,[1]=size
    /**
     * Width and height of the play area as fixed-point values (pixels shifted left by 10);
     * handleTween uses them to decide when a tween has left the field.
     */
    public int limitX, limitY;
    /**
     * Set in resetState as sqrt(640000) shifted left by 10, divided by the square root of the
     * play-area diagonal squared, then divided by 3. A larger field gives a smaller scale.
     * scaleParams and the aim spawn offset divide by it.
     */
    public int scale;

    // ---- sub-systems ----
    public Traffic[] traffic = new Traffic[2];
    /**
     * Score popups and text overlays. tick advances it and paint draws it last, over everything
     * else.
     */
    public TooltipLayer tooltip;
    /**
     * Handles the intro, life-lost and round-won phases (4, 2 and 3). restart gives it this object
     * as its stage before calling begin.
     */
    public RoundScene roundScene;

    // ---- level data ----
    public int laneCount;
    /**
     * Filled by loadLevelData: [0] is read but not used here, [1] is the number of levels in the
     * stage, and [2..17] holds eight pairs, one pair per level.
     */
    public int[] levelTable   = new int[19];
    /**
     * Descriptor layout: [0] background id, [2],[3] follower start in pixels, [4] event count,
     * then four 5-int event records from [5] (x, y, and per-lane progress thresholds at +2 and
     * +3), [25] lane count, [26..27] lane ids, and [28..33] three ints per lane whose first two
     * give the lane marker position.
     */
    public int[] levelData    = new int[35];
    /**
     * Per-level tuning read from the params segment and then rescaled. Known uses: [13] score
     * target, [17] follower spawn offset, [19] round duration, [20] event cooldown and chance
     * divisor, and [27] the skip-reward byte. loadLevelAndCount replaces [7] after loading.
     */
    public int[] params       = new int[29];
    /**
     * The per-lane value passed as the first argument to Traffic.loadLevel.
     */
    public int[] laneSlots    = new int[2];

    // ---- gameplay state ----
    public int eventTick;
    /**
     * Counts frame steps while an event is shown; every 50 steps it rolls over into eventTick.
     */
    public int eventStep;
    /**
     * In 10 ms steps. It is set to elapsed + 1000 when an event appears, so the event expires 10 s
     * later, and it is also the base for the cooldown before the next event.
     */
    public int nextEventTime;
    public int score;
    /**
     * The score shown in the HUD. decayTimers moves it up toward score, so quiet additions count
     * up visibly.
     */
    public int displayScore;
    public int lives;
    /**
     * Frame steps of 10 ms since the current phase began; currentTime turns it into milliseconds.
     */
    public int elapsed;
    /**
     * Number of 10 ms steps taken in the current tick, from 1 to 6.
     */
    public int frameSteps;
    /**
     * Raw milliseconds of phase-1 play; loseLife and endRound store it divided by 1000 in
     * roundStats[0].
     */
    public int accumulated;
    /**
     * 1 = play, 2 = life lost, 3 = round won, 4 = round intro; tick and paint switch on it.
     */
    public int phase;
    /**
     * Lanes are drawn only when this is 0 or forceLanes is set.
     */
    public int drawMode;
    /**
     * elapsed value recorded once the score passes the deadline and exactly two colours remain;
     * update measures its 30 s timeout from here.
     */
    public int markTime;
    public int lastSoundTime;
    public int lastCollideTime;
    /**
     * Score needed to fill the progress bar. It is 0 when the level gives no target, and score +
     * 1000 in a bonus round.
     */
    public int deadline;
    /**
     * Score at the start of the level; the bar and the event reward are measured from it.
     */
    public int startScore;
    public int savedLevel;
    public int savedStage;
    /**
     * Progress bar fill in percent (0..100); decayTimers moves it one unit per step toward
     * barTarget.
     */
    public int barPos;
    public int barTarget;
    /**
     * Frame steps left to flash the bar; bit 5 of the value switches the bar display on and off.
     */
    public int flashTime;
    /**
     * Frame steps left to blink the lives count after an extra life.
     */
    public int blinkTime;
    /**
     * Steps left of the aiming period that starts after a kind-2 hit; when it reaches 0, aiming
     * turns off.
     */
    public int pauseTimer;
    /**
     * Four screen points in playfield pixels, in order: left edge, right edge, and two points
     * beside the target. drawPlay joins them into a closed outline.
     */
    public int[][] edgePoints       = new int[4][2];
    public int[]   zeroVec          = new int[3];

    // ---- flags ----
    public boolean aimVisible;
    /**
     * Aim lines are recomputed only while aimActive, aimVisible and aimDirty are all true.
     */
    public boolean aimActive;
    /**
     * Set by handleKey when the follower's angle changes, and cleared once updateAim has
     * recomputed the lines.
     */
    public boolean aimDirty;
    public boolean forceLanes;
    /**
     * While set, score milestones award no extra lives; restart clears it.
     */
    public boolean frozen;
    public boolean bonusRound;
    /**
     * Taken from params[27] == 1. When set, reaching the target pauses the lanes without marking
     * them.
     */
    public boolean skipReward;
    /**
     * Makes sure the target-reached reward in update fires only once per level.
     */
    public boolean rewardGiven;
    /**
     * Set by beginRound, and cleared once every lane reports slow or 5 s have passed.
     */
    public boolean waitingClear;

    // ---- stats ----
    public int runScore;
    /**
     * Paired with runScore; commitRoundStats copies both into roundStats[7..8] when runScore sets
     * a new best.
     */
    public int runDetail;
    /**
     * Nine stat slots: [0] seconds played, [2] event targets hit, [5]/[6] a pair kept by
     * mergeStats as a lexicographic maximum, [7]/[8] best run and its detail.
     */
    public int[] roundStats = new int[9];
    /**
     * Running totals across rounds, merged from roundStats by loseLife and endRound.
     */
    public int[] savedStats = new int[9];
    /**
     * Built in restart as the prefix text followed by "stage-level", both counted from 1.
     */
    public String levelName;

    // ---- scratch ----
    public int chainX;
    public int chainY;
    public int chainCount;
    public int hits;
    public int sumX;
    public int sumY;
    /**
     * Index of the event record on screen, or -1 when there is none.
     */
    public int activeEvent;
    /**
     * Last event index drawn at random by updateEvents.
     */
    public int nextEvent;

    // ---- shared object pool ----
    public Sprite[] sprites = new Sprite[80];

    // ---- tick & timer ----
    public int tickAccum;

    // ---- colours in the chains ----
    public int[] colorCounts = new int[6]; // pieces of each colour in the chains
    /**
     * Number of colour slots whose count is non-zero; countPiece keeps it in step with
     * colorCounts.
     */
    public int activeColors;
    /**
     * Moving tweens owned by this class. It is walked from first along prev links by clearTweens,
     * stepTweens and drawTweens.
     */
    public ListNode tweens = new ListNode(); // active tween list

    // ---- player ----
    public TrackFollower follower;
    /**
     * Stage and level are zero-based here; the data offsets and levelName add 1.
     */
    public int stage;
    public int level;
    /**
     * The follower angle as a fixed-point value (angle shifted left by 10), kept in the range 0 to
     * 368640, which is 360 << 10, so rotation keeps its fractional part between frames.
     */
    public int heading;
    /**
     * Any non-zero value makes tick return at once, freezing all updates.
     */
    public int skipTicks;
    /**
     * HUD repaint bits: 1 = bar, 2 = lives, 4 = score. 255 forces a full header redraw, and
     * drawHud clears all bits.
     */
    public int dirtyFlags;
    /**
     * 314572800 is 300 << 20, so this equals (300 << 20) / scale.
     */
    public int speedLimit;
    public int[] levelEntry = new int[2];
    /**
     * Fixed-point aim vectors built by updateAim: ray origin, the two edge starts, the unit
     * direction and the end point.
     */
    public int[] origin     = new int[3];
    public int[] leftEdge   = new int[3];
    public int[] rightEdge  = new int[3];
    public int[] direction  = new int[3];
    public int[] target     = new int[3];
    /**
     * A one-element array passed to each lane's nearestHit; after those calls updateAim reads
     * maxRange[0] as the ray length.
     */
    public int[] maxRange   = new int[1];
    /**
     * Milliseconds left over below one 10 ms step; carried into the next tick.
     */
    public int tickRemainder  = 0;
    /**
     * Scratch rectangle reused by drawHud for each clipped number or bar area.
     */
    public int[][] barRect  = new int[2][2];

    /**
     * Only stores the screen; initObjects must run before any method that touches the sub-systems.
     */
    public GameLogic(GameScreen2 screen) {
        this.screen = screen;
    }

    /**
     * Each elapsed step is 10 ms, so 37 steps give 370 ms.
     */
    public final int currentTime() {
        return elapsed * 10;
    }

    /**
     * Slot 5 starts at -1 so that mergeStats takes any real value of 0 or more on the first merge.
     */
    public final void resetStats(int[] stats) {
        for (int i = 0; i < 9; i++) {
            stats[i] = 0;
        }
        stats[5] = -1;
    }

    /**
     * Slots 0 to 4 are summed. Slots 5 and 6 are replaced as a pair when add is larger in 5, or
     * equal in 5 and larger in 6. For example, total (3,10) with add (3,12) becomes (3,12). Slots
     * 7 and 8 are replaced only when add[7] is strictly larger.
     */
    public final void mergeStats(int[] total, int[] add) {
        total[0] += add[0];
        total[1] += add[1];
        total[2] += add[2];
        total[4] += add[4];
        total[3] += add[3];
        if (add[5] > total[5] || add[5] == total[5] && add[6] > total[6]) {
            total[5] = add[5];
            total[6] = add[6];
        }
        if (add[7] > total[7]) {
            total[7] = add[7];
            total[8] = add[8];
        }
    }

    /** Create sub-systems and reset. Always returns true. */
    public final boolean initObjects() {
        // Each sub-system receives the screen. They must exist before resetComponents and
        // resetState, which call reset on them.
        follower = new TrackFollower(screen);
        traffic[0] = new Traffic(screen);
        // Only slot 0 is constructed; the loop fills the other slots with references to it.
        for (int i = 1; i < 2; i++) {
            traffic[i] = traffic[0]; // every slot shares the same instance
        }
        tooltip = new TooltipLayer(screen);
        roundScene = new RoundScene(screen);
        // resetState also resets these components and additionally reads screen bounds and image
        // sizes, so those must already be set.
        resetComponents();
        resetState();
        return true;
    }

    /** Reset all state data for a fresh game. */
    public final void resetState() {
        // The header covers the full screen width at the height of image 0.
        headerRect[0][0] = 0;
        headerRect[0][1] = 0;
        headerRect[1][0] = screen.screenBounds[1][0];
        headerRect[1][1] = screen.imageHeights[0];
        playRect[0][0] = 0;
        // The play area starts under the header and fills the rest of the screen height.
        playRect[0][1] = headerRect[1][1];
        playRect[1][0] = screen.screenBounds[1][0];
        playRect[1][1] = screen.screenBounds[1][1] - headerRect[1][1];
        limitX = playRect[1][0] << 10;
        limitY = playRect[1][1] << 10;
        // The square root of 640000 is shifted left by 10 before dividing by the diagonal, which
        // keeps the ratio's fraction.
        scale = (FixedMath.sqrt(640000) << 10) / FixedMath.sqrt(playRect[1][0] * playRect[1][0] + playRect[1][1] * playRect[1][1]) / 3;
        score = 0;
        displayScore = 0;
        stage = 0;
        level = 0;
        drawMode = 0;
        lastSoundTime = 0;
        lastCollideTime = 0;
        savedLevel = 0;
        savedStage = 0;
        startScore = 0;
        lives = 3;
        phase = 0;
        aimActive = false;
        aimVisible = false;
        FixedMath.zero(zeroVec);
        forceLanes = false;
        // Tweens go back to the screen pool before the lanes are reset.
        clearTweens();
        for (int i = 0; i < 2; i++) {
            traffic[i].reset();
        }
        tooltip.reset();
        roundScene.reset();
        follower.reset();
        laneCount = 0;
        bonusRound = false;
        tickAccum = 0;
        clearColorCounts();
        heading = 0;
        skipTicks = 0;
        // 255 makes the next drawHud repaint the whole header.
        dirtyFlags = 255;
        speedLimit = 314572800 / scale;
    }

    /** Reset all sub-component states. */
    public final boolean resetComponents() {
        follower.reset();
        for (int i1 = 0; i1 < 2; i1++) {
            traffic[i1].reset();
        }
        roundScene.reset();
        tooltip.reset();
        return true;
    }

    /** Load the level table, the level descriptor and the level params, then scale the params.
     Always returns true. */
    public final boolean loadLevelData() {
        // Any read error ends loading early and is caught here; the arrays keep whatever they
        // already held, and scaleParams and the lane loads still run.
        try {
            // Open file 5 and read level table
            DataInputStream levelTableStream = GameMidlet.app.getDataInput(5, GameScreen2.getPackOffset(stage + 1));
            levelTable[0] = levelTableStream.readInt();
            levelTable[1] = levelTableStream.readInt();
            // Eight level pairs are always read, whatever count is stored in levelTable[1].
            for (int k = 0; k < 8; k++) {
                levelTable[2 + k * 2 + 0] = levelTableStream.readInt();
                levelTable[2 + k * 2 + 1] = levelTableStream.readInt();
            }
            // The level is clamped to the last one in the stage; for example, with 3 levels a
            // requested level of 5 becomes 2.
            level = Math.min(levelTable[1] - 1, level);
            levelEntry[0] = levelTable[2 + level * 2 + 0];
            levelEntry[1] = levelTable[2 + level * 2 + 1];
            levelTableStream.close();

            // Read level descriptor
            DataInputStream levelDescStream = GameMidlet.app.getDataInput(5, GameScreen2.getRowOffset(levelEntry[0]));
            levelData[0] = levelDescStream.readInt();
            // The second field is a UTF string stored on the screen as its message, so
            // levelData[1] is not filled.
            screen.message = levelDescStream.readUTF();
            levelData[2] = levelDescStream.readInt();
            levelData[3] = levelDescStream.readInt();
            levelData[4] = levelDescStream.readInt();
            // Four event records are read; of each 5-int record only +0 to +3 come from the
            // stream.
            for (int j = 0; j < 4; j++) {
                levelData[5 + j * 5 + 0] = levelDescStream.readInt();
                levelData[5 + j * 5 + 1] = levelDescStream.readInt();
                for (int k = 0; k < 2; k++) {
                    levelData[5 + j * 5 + 2 + k] = levelDescStream.readInt();
                }
            }
            levelData[25] = levelDescStream.readInt();
            for (int j = 0; j < 2; j++) {
                levelData[26 + j] = levelDescStream.readInt();
            }
            for (int j = 0; j < 2; j++) {
                levelData[28 + j * 3 + 0] = levelDescStream.readInt();
                levelData[28 + j * 3 + 1] = levelDescStream.readInt();
                levelData[28 + j * 3 + 2] = levelDescStream.readInt();
            }
            levelDescStream.close();
            // traffic and laneSlots hold two entries, so the lane count read here must be at most
            // 2.
            laneCount = levelData[25];
            for (int j = 0; j < laneCount; j++) {
                screen.loadLevel(levelData[26 + j], j);
            }

            // Read level params
            DataInputStream settingsStream = GameMidlet.app.getDataInput(5, GameScreen2.getSegmentOffset(stage + 1, level + 1));
            params[0] = settingsStream.readInt();
            params[1] = settingsStream.readInt();
            params[2] = settingsStream.readInt();
            params[3] = settingsStream.readInt();
            params[4] = settingsStream.readInt();
            params[5] = settingsStream.readInt();
            params[6] = settingsStream.readInt();
            params[7] = settingsStream.readInt();
            params[8] = settingsStream.readInt();
            params[9] = settingsStream.readInt();
            params[10] = settingsStream.readInt();
            params[11] = settingsStream.readInt();
            params[12] = settingsStream.readInt();
            params[13] = settingsStream.readInt();
            // This raw value is stored halved.
            params[14] = settingsStream.readInt() / 2;
            params[15] = settingsStream.readInt();
            params[16] = settingsStream.readInt();
            params[17] = settingsStream.readInt();
            params[18] = settingsStream.readInt();
            params[19] = settingsStream.readInt();
            params[20] = settingsStream.readInt();
            params[21] = settingsStream.readInt();
            for (int k = 0; k < 4; k++) {
                // Four values stored at two thirds of the raw value; for example, 300 becomes 200.
                params[22 + k] = settingsStream.readInt() * 2 / 3;
            }
            // The last two fields are single bytes, sign-extended to int.
            params[27] = settingsStream.readByte();
            params[28] = settingsStream.readByte();
            settingsStream.close();
        } catch (Exception exception) {
        }

        // Scale params
        scaleParams(params, levelData, scale);
        for (int k = 0; k < laneCount; k++) {
            // Each active lane takes its slot value, the scaled params and its own index.
            traffic[k].loadLevel(laneSlots[k], params, k);
        }
        return true;
    }

    public final int scoreDelta() {
        return score - startScore;
    }

    public final void saveStats(int[] stats) {
        for (int i = 0; i < 9; i++) {
            savedStats[i] = stats[i];
        }
    }

    public final void clearSkip() {
        skipTicks = 0;
    }

    /** Check if we're on the last level of the current stage. */
    public final boolean isLastLevel() {
        boolean last = false;
        // True when the level index has reached the stage's count minus 1, or gone past it.
        if (level >= levelTable[1] - 1) {
            last = true;
        }
        return last;
    }

    /** Add points to score, handling milestone bonuses for extra lives. */
    public final void addScore(int amount, boolean quiet) {
        // Zero or negative amounts are ignored, so score never goes down here.
        if (amount <= 0) {
            return;
        }
        int before = score;
        score += amount;
        int oldBand;
        int newBand;
        // Every 50000 points crossed gives one extra life; for example, going from 49000 to 52000
        // moves from band 0 to band 1, giving +1 life. Jumping several bands at once gives several
        // lives. Nothing is awarded in a bonus round or while frozen.
        if ((newBand = score / 50000) > (oldBand = before / 50000) && !bonusRound && !frozen) {
            lives += newBand - oldBand;
            // 150 steps makes the lives count blink for 1.5 s.
            blinkTime = 150;
        }
        // A quiet addition leaves displayScore behind, so decayTimers counts it up.
        if (!quiet) {
            displayScore = score;
        }
    }

    /** Flush run stats into roundStats if the run score beats the record. */
    public final void commitRoundStats() {
        // Only a strictly higher run replaces the stored best. The run counters are cleared in
        // either case.
        if (runScore > roundStats[7]) {
            roundStats[7] = runScore;
            roundStats[8] = runDetail;
        }
        runScore = 0;
        runDetail = 0;
    }

    /** Release all tween actors back to pool. */
    public final void clearTweens() {
        // Each next link is read before the actor is released, so the walk does not depend on the
        // node once it has been returned.
        ListNode node = tweens.first;
        while (node != null) {
            Tween tween = (Tween) node.value;
            node = node.prev;
            screen.releaseActor(tween);
        }
        // Empties the list head after every actor has been released.
        ListNode.reset(tweens);
    }

    /** Load current level data and set params[7] from the stage. Delegates to loadLevelData(). */
    public final void loadLevelAndCount() {
        int i = 0;
        loadLevelData();
        // params[7] becomes 4 + stage / 3, capped at 6: stages 0 to 2 give 4, 3 to 5 give 5, and 6
        // onward gives 6. This overrides the value loaded from file.
        if ((i = 4 + stage / 3) > 6) {
            i = 6;
        }
        params[7] = i;
    }

    public final void setAiming(boolean aiming) {
        aimDirty = aiming;
        aimVisible = aiming;
        aimActive = aiming;
        if (aiming) {
            // 10485760 is 10 << 20, so while aiming the spawn offset is (10 << 20) / scale instead
            // of the level value.
            follower.spawnOffset = 10485760 / scale;
        } else {
            // Switching off ends any kind-2 aiming period and restores the level's spawn offset
            // from params[17].
            pauseTimer = 0;
            follower.spawnOffset = params[17];
        }
    }

    /** Full restart of the stage.
     restoreSaved — if true, reset score and saved stats and return to the saved stage/level
     reloadOnly — if true, reload the current level; otherwise advance to the next level unless restoreSaved */
    public final void restart(boolean restoreSaved, boolean reloadOnly) {
        // The dialog flag is painted immediately with repaint and serviceRepaints, so it is on
        // screen while the level loads.
        screen.showingDialog = true;
        screen.canvas.repaint();
        screen.canvas.serviceRepaints();
        elapsed = 0;
        frameSteps = 0;
        accumulated = 0;
        tooltip.release();
        clearTweens();
        // A full restart: stats, score and bar are cleared, and stage and level return to the
        // saved values.
        if (restoreSaved) {
            resetStats(savedStats);
            score = 0;
            displayScore = score;
            barPos = 0;
            stage = savedStage;
            level = savedLevel;
            // A bonus round gets a single life.
            lives = bonusRound ? 1 : 3;
            follower.resetState();
        }
        resetStats(roundStats);
        aimActive = false;
        aimVisible = false;
        aimDirty = false;
        FixedMath.zero(zeroVec);
        if (reloadOnly) {
            loadLevelAndCount();
        } else {
            // Without a restore, the game advances: after the last level of a stage it moves to
            // level 0 of the next stage, otherwise to the next level.
            if (!restoreSaved) {
                if (isLastLevel()) {
                    stage++;
                    level = 0;
                } else {
                    level++;
                }
            }
            loadLevelAndCount();
        }
        // Called after loading because it copies the freshly scaled params[17] into the follower.
        setAiming(false);
        // Rotation continues from the follower's current angle in fixed point.
        heading = follower.angle << 10;
        // The start point comes from the descriptor in pixels and is shifted to fixed point.
        follower.setPosition(levelData[2] << 10, levelData[3] << 10);
        follower.resetState();
        clearColorCounts();
        tooltip.world = this;
        for (int i = 0; i < laneCount; i++) {
            traffic[i].world = this;
            traffic[i].init();
        }
        // A positive params[13] sets the target relative to the current score; 0 or less means no
        // target.
        int i = params[13];
        skipReward = params[27] == 1;
        if (i > 0) {
            deadline = score + i;
        } else {
            deadline = 0;
        }
        if (bonusRound) {
            deadline = score + 1000;
        }
        levelName = Texts.LEVEL_PREFIX + (stage + 1) + "-" + (level + 1);
        rewardGiven = false;
        // Recorded after the deadline is set, so the bar and event reward span deadline minus
        // startScore.
        startScore = score;
        barTarget = 0;
        // No event is on screen, and the timers start fresh for the new level.
        activeEvent = -1;
        eventTick = 0;
        eventStep = 0;
        nextEventTime = 0;
        flashTime = 0;
        pauseTimer = 0;
        blinkTime = 0;
        runScore = 0;
        runDetail = 0;
        markTime = 0;
        frozen = false;
        // The level opens in the intro phase handled by roundScene.
        phase = 4;
        dirtyFlags = 255;
        tickAccum = 0;
        roundScene.stage = this;
        roundScene.begin(restoreSaved);
        screen.showingDialog = false;
    }

    /** Begin the player movement phase (transition to phase 1). */
    public final void beginRound() {
        // Moves from the intro into live play with elapsed reset, so event timing and the 5 s
        // waitingClear window start from zero.
        phase = 1;
        elapsed = 0;
        frameSteps = 0;
        tooltip.release();
        roundScene.restart();
        follower.spawnOffset = params[17];
        follower.setPosition(levelData[2] << 10, levelData[3] << 10);
        follower.resetScale(1024);
        GameMidlet.playSoundEffect(7);
        waitingClear = true;
    }

    /** Play a sound effect, throttled to at most once per 250ms. */
    public final void throttleSound(int id) {
        int now;
        // At most one sound per 250 ms: with lastSoundTime 1000, a request at 1200 ms is dropped
        // and one at 1260 ms plays.
        if ((now = currentTime()) - lastSoundTime > 250) {
            lastSoundTime = now;
            GameMidlet.playSoundEffect(id);
        }
    }

    /** Handle a sprite-sprite collision: play appropriate sound per kind and forward to all active lanes. */
    public final void onHit(Sprite sprite) {
        int kind;
        // Kind 0 has its own 250 ms throttle based on lastCollideTime; kinds 1 to 3 play sound 0
        // every time.
        if ((kind = Sprite.getKind(sprite)) == 0) {
            int now;
            if ((now = currentTime()) - lastCollideTime > 250) {
                lastCollideTime = now;
                GameMidlet.playSoundEffect(9);
            }
        } else if (kind == 3) {
            GameMidlet.playSoundEffect(0);
        } else if (kind == 1) {
            GameMidlet.playSoundEffect(0);
        } else if (kind == 2) {
            GameMidlet.playSoundEffect(0);
            // 2000 steps gives a 20 s aiming period before decayTimers turns it off.
            pauseTimer = 2000;
            setAiming(true);
        }
        // Every active lane is told about the hit, whatever its kind.
        for (int i = 0; i < laneCount; i++) {
            traffic[i].onHit(sprite);
        }
    }

    /** Get the round duration parameter. */
    public final int roundDuration() {
        return params[19];
    }

    /** Bonus score that shrinks linearly as value approaches limit; 0 when value exceeds limit. */
    public final int scoreFor(int value, int limit) {
        // At or below the limit, the value scales 25000 down linearly and adds 100. For example,
        // value 250 with limit 1000 gives 1000 - 250 = 750, 750 * 25 = 18750, plus 100 = 18850.
        // value = limit gives 100, and value 0 gives 25100.
        if (value > limit) {
            return 0;
        }
        return 100 + (1000 - 1000 * value / limit) * 25000 / 1000;
    }

    /** Handle losing a life during a round. Launches a fresh tween on the follower
     or resets the follower if the launch fails. Sets phase to 2 (life lost transition). */
    public final void loseLife() {
        // The run best is stored, play time is recorded in seconds, and the round is merged into
        // savedStats and cleared before the tweens are dropped.
        commitRoundStats();
        roundStats[0] = accumulated / 1000;
        mergeStats(savedStats, roundStats);
        resetStats(roundStats);
        clearTweens();
        // If the follower cannot launch, its state is reset instead.
        if (!follower.launch(false)) {
            follower.resetState();
        }
        for (int i = 0; i < laneCount; i++) {
            traffic[i].syncSpeeds();
        }
        phase = 2;
        elapsed = 0;
        frameSteps = 0;
        // Lives drop after the phase switch; drawHud adds one back in phase 2, so the count shown
        // there matches the new lives value.
        lives--;
        roundScene.startLifeLost();
    }

    /** End the current round and switch to phase 3. */
    public final void endRound(boolean won, boolean extra) {
        // The bar is set full at once.
        barTarget = 100;
        barPos = 100;
        commitRoundStats();
        roundStats[0] = accumulated / 1000;
        mergeStats(savedStats, roundStats);
        setAiming(false);
        for (int i = 0; i < laneCount; i++) {
            // All lane contents are cleared before the won scene starts.
            traffic[i].clearAll();
        }
        clearTweens();
        if (!follower.launch(false)) {
            follower.resetState();
        }
        phase = 3;
        roundScene.startRoundWon();
        elapsed = 0;
        frameSteps = 0;
    }

    /** Give the follower's current and next nodes a new random kind when their kind is no longer
     counted, then spawn follower nodes while the follower reports it is not paired. */
    public final void handleFollower() {
        // With no colour left in the chains there is nothing to pick from.
        if (activeColors == 0) {
            return;
        }
        Tween node;
        // A queued piece whose colour no longer appears in any chain gets a colour that is still
        // present.
        if ((node = follower.currentNode) != null && !hasColor(node)) {
            follower.setCurrentKind(pickColor());
        }
        if ((node = follower.nextNode) != null && !hasColor(node)) {
            follower.setNextKind(pickColor());
        }
        // The follower is refilled with present colours until it reports that it is paired.
        while (follower.isNotPaired()) {
            follower.spawnNext(pickColor(), true, 4);
        }
    }

    /** Handle a single lane-node tween: step it, check collision with event target,
     try to recycle into a traffic lane, and if not possible return to pool. */
    public final void handleTween(Tween tween) {
        // stepTweens can pass null node values, so they are skipped.
        if (tween == null) {
            return;
        }
        Tween.step(tween);
        int i;
        if (activeEvent >= 0) {
            // Offset from the event point; the record stores pixels, so they are shifted to fixed
            // point first.
            int dx = tween.worldX - (levelData[5 + activeEvent * 5 + 0] << 10);
            int dy = tween.worldY - (levelData[5 + activeEvent * 5 + 1] << 10);
            // A box test of 15 px (15360 = 15 << 10) comes first. Then a circle test in 1/32-pixel
            // units, where 480 equals 15 px; the shift keeps the squares small. For example, dx =
            // 10 px = 10240 gives 320, and 320² = 102400 < 230400, so it is a hit.
            if (Math.abs(dx) < 15360 && Math.abs(dy) < 15360 && (dx >> 5) * (dx >> 5) + (dy >> 5) * (dy >> 5) < 480 * 480) {
                roundStats[2]++;
                // The reward is the span divided by 600, with integer division, times 100. A span
                // of 30000 gives 5000, and 59999 gives 9900. The minimum is 500, or 200 in a bonus
                // round.
                int reward = (deadline - startScore) / 600 * 100;
                if (bonusRound) {
                    if (reward < 200) {
                        reward = 200;
                    }
                } else if (reward < 500) {
                    reward = 500;
                }
                tooltip.addText(Texts.REWARD_PREFIX + reward);
                tooltip.layoutTexts(levelData[5 + activeEvent * 5 + 0] << 10, levelData[5 + activeEvent * 5 + 1] << 10, 16776960, 0, 0, 100, false);
                // Added quietly, so the HUD score counts up to it.
                addScore(reward, true);
                GameMidlet.playSoundEffect(6);
                // The event is used up and the tween leaves play, so no lane sees it.
                activeEvent = -1;
                screen.releaseActor(tween);
                return;
            }
        }
        for (i = 0; i < laneCount; i++) {
            // The first lane that claims the tween takes it over, and the rest of the handling is
            // skipped.
            if (traffic[i].claimSlot(tween)) {
                return;
            }
        }
        // Offer the tween to every lane
        for (i = 0; i < laneCount; i++) {
            traffic[i].checkPathContact(tween);
        }
        // A tween stays alive while inside the field, with 5 px of slack (5120 = 5 << 10) past the
        // right and bottom edges only.
        if (tween.worldX >= 0 && tween.worldY >= 0 && tween.worldX - 5120 <= limitX && tween.worldY - 5120 <= limitY) {
            return;
        }
        // A tween that left the field ends the current run and is returned to the pool.
        commitRoundStats();
        screen.releaseActor(tween);
    }

    /** Walk the active tween list and handle each tween. */
    public final void stepTweens() {
        ListNode node = tweens.first;
        while (node != null) {
            Tween tween = (Tween) node.value;
            // handleTween may release the tween, so the next link is taken first.
            node = node.prev;
            handleTween(tween);
        }
    }

    /** When no tweens are left and the follower is not in phase 1: end the round if every lane
     is empty, otherwise lose a life if any lane allows it. */
    public final void checkRoundEnd() {
        // Nothing is decided while tweens are in flight or while the follower is in its phase 1.
        if (tweens.size <= 0 && follower.phase != 1) {
            int i;
            // After this empty loop, i equals laneCount only when every lane is empty, which is
            // also the case when there are no lanes.
            for (i = 0; i < laneCount && traffic[i].isEmpty(); i++) {
            }
            if (i == laneCount) {
                endRound(true, false);
                return;
            }
            // Stops at the first lane whose canEnd is true; if one is found, a life is lost.
            for (i = 0; i < laneCount && !traffic[i].canEnd(); i++) {
            }
            if (i != laneCount) {
                loseLife();
                return;
            }
            // Otherwise play continues.
            return;
        }
    }

    /** Update the aiming edge lines and target point when aim is active and dirty. */
    public final void updateAim() {
        Sprite hit = null;
        if (aimActive && aimVisible && aimDirty) {
            int angle;
            // The angle is turned back by 90 before taking sin and cos. The results are in
            // 1024ths, as the >> 10 after each multiplication shows.
            int sinA = FixedMath.sin(angle = follower.angle - 90);
            int cosA = FixedMath.cos(angle);
            int nx = sinA;
            int ny = cosA;
            // Half-width of the aim band: sin and cos shifted left by 3, which is up to 8 px in
            // fixed point.
            int wx = sinA << 3;
            int wy = cosA << 3;
            // Half the width of image 1 in fixed point; the ray starts this far from the follower
            // centre along the facing direction.
            int len = screen.imageWidths[1] >> 1 << 10;
            FixedMath.set(origin, follower.centerX + (len * cosA >> 10), follower.centerY - (len * sinA >> 10), 0);
            FixedMath.set(leftEdge, origin[0] - wx, origin[1] - wy, 0);
            FixedMath.set(rightEdge, origin[0] + wx, origin[1] + wy, 0);
            // Unit facing vector (cos, -sin), in 1024ths.
            FixedMath.set(direction, cosA, -sinA, 0);
            // The search starts at 1000 px (1024000 = 1000 << 10).
            maxRange[0] = 1024000;
            for (int t = 0; t < laneCount; t++) {
                Sprite found;
                // The left edge is tested first and the right edge second; a hit found on the
                // right replaces one found on the left.
                if ((found = traffic[t].nearestHit(leftEdge, direction, maxRange)) != null) {
                    hit = found;
                }
            }
            for (int t = 0; t < laneCount; t++) {
                Sprite found;
                if ((found = traffic[t].nearestHit(rightEdge, direction, maxRange)) != null) {
                    hit = found;
                }
            }
            if (hit == null) {
                // With no hit, the length is (100 << 20) divided by the direction length; if that
                // length is 1024, the ray is 102400, which is 100 px.
                maxRange[0] = 104857600 / FixedMath.length(direction);
            }
            target[0] = origin[0] + (direction[0] * maxRange[0] >> 10);
            target[1] = origin[1] + (direction[1] * maxRange[0] >> 10);
            target[2] = 0;
            aimVisible = true;
            aimDirty = false;
            // Each drawn edge point moves half the band width back toward the centre (4 px at
            // most), and >> 10 turns it into pixels. The addition is done before the shift.
            edgePoints[0][0] = leftEdge[0] + (wx >> 1) >> 10;
            edgePoints[0][1] = leftEdge[1] + (wy >> 1) >> 10;
            edgePoints[1][0] = rightEdge[0] - (wx >> 1) >> 10;
            edgePoints[1][1] = rightEdge[1] - (wy >> 1) >> 10;
            // The two far points sit to either side of the target, one sin-unit across (up to 1
            // px).
            edgePoints[2][0] = target[0] + nx >> 10;
            edgePoints[2][1] = target[1] + ny >> 10;
            edgePoints[3][0] = target[0] - nx >> 10;
            edgePoints[3][1] = target[1] - ny >> 10;
            return;
        }
    }

    /** Update the random-event target animation and timer. */
    public final void updateEvents() {
        if (activeEvent >= 0) {
            // Animation time advances 1 tick per 50 steps, that is every 0.5 s.
            eventStep += frameSteps;
            if (eventStep >= 50) {
                eventStep -= 50;
                eventTick++;
                if (eventTick >= 0) {
                    eventTick = 0;
                }
            }
            // An event disappears 1000 steps (10 s) after it appeared, with the same sound.
            if (elapsed > nextEventTime) {
                GameMidlet.playSoundEffect(6);
                activeEvent = -1;
                return;
            }
        } else if (score < deadline && levelData[4] > 0 && elapsed - nextEventTime > params[20] && GameScreen2.randomInt(params[20]) == 0) {
            // At most twice the event count random picks are tried before giving up on this tick.
            int r1 = levelData[4] << 1;
            for (int j = 0; j < r1; j++) {
                nextEvent = GameScreen2.randomInt(levelData[4]);
                activeEvent = nextEvent;
                for (int k = 0; k < laneCount; k++) {
                    // A non-zero threshold for a lane means that lane's progressPercent must have
                    // reached it; otherwise this event is rejected.
                    if (levelData[5 + activeEvent * 5 + 2 + k] != 0 && traffic[k].progressPercent() < levelData[5 + activeEvent * 5 + 2 + k]) {
                        activeEvent = -1;
                        break;
                    }
                }
                if (activeEvent >= 0) {
                    GameMidlet.playSoundEffect(6);
                    // The event is scheduled to expire 1000 steps (10 s) from now.
                    nextEventTime = elapsed + 1000;
                    eventTick = 0;
                    eventStep = 0;
                    return;
                }
            }
            return;
        }
    }

    /** Main per-frame update during phase 1 (active play): pop launch event, step traffic, run updateEvents(),
     check win/lose conditions, update the bar target. */
    public final void update() {
        Tween tween;
        // A tween that the follower has just launched is passed to Sprite.detachFrom with the
        // tween list, then the follower's queue is refreshed.
        if ((tween = follower.takeLaunched()) != null) {
            Sprite.detachFrom(tween, tweens);
            handleFollower();
        }

        // Step tweens and lanes once per frame step
        for (int i = 0; i < frameSteps; i++) {
            stepTweens();
            for (int j = 0; j < laneCount; j++) {
                traffic[j].update();
            }
        }

        // Update each traffic lane
        for (int i = 0; i < laneCount; i++) {
            // Lanes also get one call per tick with the total step count.
            traffic[i].step(frameSteps);
        }
        updateEvents();
        int i;
        if (waitingClear) {
            i = 0;
            for (int j = 0; j < laneCount; j++) {
                if (!traffic[j].isSlow()) {
                    i = 1;
                }
            }
            // The wait ends once no lane reports not-slow, or after 500 steps (5 s).
            if (i == 0 || elapsed > 500) {
                waitingClear = false;
            }
        }
        // Fires once the bar shows full and the score has reached the target. A bonus round ends
        // on the spot, while a normal round pauses and, unless skipReward is set, marks all lanes.
        if (!rewardGiven && barPos == 100 && score >= deadline) {
            flashTime = 224;
            GameMidlet.playSoundEffect(0);
            if (!bonusRound) {
                rewardGiven = true;
                for (i = 0; i < laneCount; i++) {
                    traffic[i].setPaused(true);
                    if (!skipReward) {
                        traffic[i].markAll();
                    }
                }
            } else {
                endRound(true, false);
            }
            if (!skipReward) {
                GameMidlet.playSoundEffect(9);
            }
        }
        int remaining;
        // The bar is only driven when there is a positive target span. For example, a span of
        // 10000 with 2500 still to go gives 100 - 75 = 25.
        if ((remaining = deadline - startScore) > 0) {
            int left;
            if ((left = deadline - score) < 0) {
                left = 0;
                // Past the target, the first time exactly two colours remain is stored; 3000 steps
                // (30 s) after that, params 22 to 25 and 11 are forced to fixed values.
                if (markTime == 0) {
                    if (activeColors == 2) {
                        markTime = elapsed;
                    }
                } else if (elapsed - markTime >= 3000) {
                    params[22] = 500;
                    params[23] = 0;
                    params[24] = 0;
                    params[25] = 0;
                    params[11] = 1;
                }
            }
            barTarget = 100 - 100 * left / remaining;
        }
        // Round end is checked after all stepping, so it sees this tick's final state.
        checkRoundEnd();
        // Follower refills are held off for the first 50 steps (0.5 s) of play.
        if (elapsed > 50) {
            handleFollower();
        }
    }

    /** Delegate phase 2 tick to roundScene. */
    public final void tickPhase2() {
        // Phases 2 to 4 differ only in the scene state roundScene was started with.
        roundScene.update(frameSteps);
    }

    /** Delegate phase 3 tick to roundScene. */
    public final void tickPhase3() {
        roundScene.update(frameSteps);
    }

    /** Delegate phase 4 tick to roundScene. */
    public final void tickPhase4() {
        roundScene.update(frameSteps);
    }

    /** Decay animated HUD timers: display score, bar position, flash, blink and pause timers. */
    public final void decayTimers() {
        // The shown score rises by 2 plus one fiftieth of the gap per step; with a gap of 1000 and
        // 1 step it rises by 22. It is then clamped so it never passes the score.
        if (displayScore != score) {
            dirtyFlags |= 4;
            if (displayScore < score) {
                displayScore += frameSteps * (2 + (score - displayScore) / 50);
            }
            if (displayScore > score) {
                displayScore = score;
            }
        }
        // The bar moves one percent per step and stops exactly on the target.
        if (barPos != barTarget) {
            dirtyFlags |= 1;
            if (barPos > barTarget) {
                barPos = Math.max(barPos - frameSteps, barTarget);
            } else {
                barPos = Math.min(barPos + frameSteps, barTarget);
            }
        }
        // Flash and blink simply count down to 0 and mark their HUD areas dirty while running.
        if (flashTime > 0) {
            dirtyFlags |= 1;
            flashTime -= frameSteps;
            if (flashTime <= 0) {
                flashTime = 0;
            }
        }
        if (blinkTime > 0) {
            dirtyFlags |= 2;
            blinkTime -= frameSteps;
            if (blinkTime <= 0) {
                blinkTime = 0;
            }
        }
        // When the aiming period runs out, aiming is switched off and the level spawn offset comes
        // back.
        if (pauseTimer > 0) {
            pauseTimer -= frameSteps;
            if (pauseTimer <= 0) {
                pauseTimer = 0;
                setAiming(false);
            }
        }
    }

    /** Core timer and phase dispatch. Accumulates delta-time, advances the fixed-step
     elapsed counter, delegates to phase-specific tick methods, and handles aim and timers. */
    public final void tick(int deltaMs) {
        // While skipTicks is set, time does not build up, so nothing catches up afterward.
        if (skipTicks != 0) {
            return;
        }
        tickRemainder += deltaMs;
        // Below one step, play time still adds up in phase 1, but nothing moves.
        if (tickRemainder < 10) {
            if (phase == 1) {
                accumulated += deltaMs;
            }
            return;
        }
        // At most 6 steps per tick. A 73 ms frame gives 7, capped to 6, and the remainder becomes
        // 3, so 10 ms is dropped rather than carried.
        frameSteps = Math.min(tickRemainder / 10, 6);
        tickRemainder %= 10;
        elapsed += frameSteps;
        // The follower and tooltips advance in every phase.
        follower.update(frameSteps);
        tooltip.advanceDirty(frameSteps);
        switch (phase) {
            case 1:
                accumulated += deltaMs;
                update();
                break;
            case 2:
                tickPhase2();
                break;
            case 3:
                tickPhase3();
                break;
            case 4:
                tickPhase4();
                break;
        }
        // The aim is recomputed after the phase update, so it reflects this tick's angle and
        // lanes.
        if (aimActive) {
            updateAim();
        }
        // HUD timers decay last, using this tick's frameSteps.
        decayTimers();
    }

    /** Draw a number digit by digit using the font sprite sheet, optionally right-aligned at x. */
    public final void drawNumber(Graphics graphics, int value, int[][] rect, int x, int y, boolean rightAlign) {
        // Counts decimal digits; 0 counts as one digit.
        int digits = 1;
        for (int v = value; v > 9; v /= 10) {
            digits++;
        }
        // Right alignment moves x left by the full width, with each glyph taking its width plus 1
        // px of spacing.
        if (rightAlign) {
            x -= (screen.imageWidths[4] + 1) * digits;
        }
        for (int d = digits - 1; d >= 0; d--) {
            int div = 1;
            // div = 10^d, so each pass takes the leading digit and keeps the rest.
            for (int e = 0; e < d; e++) {
                div *= 10;
            }
            int digit = value / div;
            value %= div;
            // The digit picks its glyph as a horizontal slice of image 4, offset by digit times
            // the glyph width.
            GameScreen2.drawClipped(graphics, screen.images[4], rect, x + (screen.imageWidths[4] + 1) * (digits - d - 1), y, screen.imageWidths[4], screen.imageHeights[4],
                    digit * screen.imageWidths[4], 0, 0);
        }
    }

    /** Draw the HUD bar: background, lives count, score, and progress bar.
     Driven by the dirtyFlags bitmask. */
    public final void drawHud(Graphics graphics) {
        Image image = screen.images[0];
        // Any set bit in the low byte repaints the whole header image before the sections are
        // drawn.
        if ((dirtyFlags & 0xff) != 0) {
            graphics.drawImage(image, headerRect[0][0], headerRect[0][1], Graphics.TOP | Graphics.LEFT);
        }
        if ((dirtyFlags & 0xff) != 0 || (dirtyFlags & 2) != 0) {
            if ((dirtyFlags & 0xff) == 0) {
                GameScreen2.drawClipped(graphics, image, headerRect, 30, 5, 20, 6, 30, 5, 0);
            }
            // Normally the count shown is reserve lives, lives - 1; during phase 2 the current
            // count is shown.
            int value = lives - 1;
            if (phase == 2) {
                value++;
            }
            // Bit 4 of blinkTime hides the digits for 16 steps, then shows them for 16, while
            // blinking.
            if ((blinkTime >> 4 & 1) == 0) {
                barRect[0][0] = headerRect[0][0] + 30;
                barRect[0][1] = headerRect[0][1] + 5;
                barRect[1][0] = 20;
                barRect[1][1] = 6;
                drawNumber(graphics, value, barRect, 0, 0, false);
            }
        }
        if ((dirtyFlags & 0xff) != 0 || (dirtyFlags & 4) != 0) {
            if ((dirtyFlags & 0xff) == 0) {
                GameScreen2.drawClipped(graphics, image, headerRect, 78, 5, 46, 6, 78, 5, 0);
            }
            barRect[0][0] = headerRect[0][0] + 78;
            barRect[0][1] = headerRect[0][1] + 5;
            barRect[1][0] = 46;
            barRect[1][1] = 6;
            // The score is drawn right-aligned against the 46 px width of its slot.
            drawNumber(graphics, displayScore, barRect, barRect[1][0], 0, true);
        }
        if ((dirtyFlags & 0xff) != 0 || (dirtyFlags & 1) != 0) {
            if ((dirtyFlags & 0xff) == 0) {
                GameScreen2.drawClipped(graphics, image, headerRect, 48, 5, 23, 6, 48, 5, 0);
            }
            int shown = barPos;
            // While flashing, bit 5 shows the bar as full for 32 steps at a time.
            if ((flashTime >> 5 & 1) != 0) {
                shown = 0;
            }
            // Black covers the unfilled right part of the 23 px bar. With barPos 25, the cover is
            // 23 * 75 / 100 = 17 px wide and starts 6 px in.
            barRect[1][0] = 23 * (100 - shown) / 100;
            barRect[1][1] = 6;
            barRect[0][0] = headerRect[0][0] + 48 + (23 - barRect[1][0]);
            barRect[0][1] = headerRect[0][1] + 5;
            if (barRect[1][0] > 0) {
                graphics.setColor(0);
                graphics.fillRect(barRect[0][0], barRect[0][1], barRect[1][0], barRect[1][1]);
            }
        }
        // All dirty bits are consumed, so the next call draws only what changes after this.
        dirtyFlags = 0;
    }

    /** Walk the tween list and draw each tween at its world position. */
    public final void drawTweens(Graphics graphics) {
        ListNode node = tweens.first;
        while (node != null) {
            Tween tween = (Tween) node.value;
            node = node.prev;
            // Tweens are drawn clipped to the play area.
            Tween.drawTween(graphics, tween, playRect);
        }
    }

    /** Draw the random-event target sprite (centered on target, animated frame). */
    public final void drawTarget(Graphics graphics) {
        if (activeEvent >= 0) {
            int w = screen.imageWidths[3];
            int h = screen.imageHeights[3];
            // Event records store pixels, so the sprite is centred there without shifting;
            // eventTick picks the frame row.
            GameScreen2.drawClipped(graphics, screen.images[3], playRect, levelData[5 + activeEvent * 5 + 0] - (w >> 1), levelData[5 + activeEvent * 5 + 1] - (h >> 1), w, h, 0,
                    eventTick * h, 0);
        }
    }

    /** Draw traffic lane start-point markers. */
    public final void drawLaneMarkers(Graphics graphics) {
        int w = screen.imageWidths[2];
        int h = screen.imageHeights[2];
        for (int i = 0; i < laneCount; i++) {
            // Each lane marker is centred on its descriptor point, with the lane's progress value
            // selecting the frame row.
            GameScreen2.drawClipped(graphics, screen.images[2], playRect, levelData[28 + i * 3 + 0] - (w >> 1), levelData[28 + i * 3 + 1] - (h >> 1), w, h, 0,
                    traffic[i].progress * h, 0);
        }
    }

    /** Draw the full play field during phase 1: background, markers, aim lines, traffic, target, follower, tweens. */
    public final void drawPlay(Graphics graphics) {
        // Layer order is background, markers, aim lines, lanes, event target, follower and tweens,
        // so tweens are drawn on top.
        drawBackground(graphics);
        drawLaneMarkers(graphics);
        if (aimVisible) {
            // The edge points are playfield pixels, so the header height is added; the max keeps
            // each line from rising into the header.
            int offset = screen.imageHeights[0];
            graphics.setColor(65280);
            int seg;
            // Joins points 0-1, 1-2 and 2-3; after the loop seg is 3, and the last line closes 3
            // back to 0.
            for (seg = 0; seg < 3; seg++) {
                graphics.drawLine(edgePoints[seg][0], Math.max(edgePoints[seg][1] + offset, offset), edgePoints[seg + 1][0],
                        Math.max(edgePoints[seg + 1][1] + offset, offset));
            }
            graphics.drawLine(edgePoints[0][0], Math.max(edgePoints[0][1] + offset, offset), edgePoints[seg][0], Math.max(edgePoints[seg][1] + offset, offset));
        }
        // Lanes are skipped when drawMode is non-zero, unless forceLanes is set.
        if (drawMode == 0 || forceLanes) {
            for (int i = 0; i < laneCount; i++) {
                traffic[i].draw(graphics);
            }
        }
        drawTarget(graphics);
        // The follower is told whether aiming is off.
        follower.render(graphics, playRect, !aimActive);
        drawTweens(graphics);
    }

    /** Delegate phase 2 (life lost) rendering to roundScene. */
    public final void drawPhase2(Graphics graphics) {
        roundScene.paint(graphics);
    }

    /** Delegate phase 3 (round complete) rendering to roundScene. */
    public final void drawPhase3(Graphics graphics) {
        roundScene.paint(graphics);
    }

    /** Delegate phase 4 (round intro) rendering to roundScene. */
    public final void drawPhase4(Graphics graphics) {
        roundScene.paint(graphics);
    }

    /** Main paint entry point: sets graphics, delegates to phase-specific paint,
     draws HUD and tooltips on top. */
    public final void paint(Graphics graphics) {
        // Sprites are given the current graphics before any phase drawing.
        Sprite.setGraphics(graphics);
        switch (phase) {
            case 1:
                drawPlay(graphics);
                break;
            case 2:
                drawPhase2(graphics);
                break;
            case 3:
                drawPhase3(graphics);
                break;
            case 4:
                drawPhase4(graphics);
                break;
        }
        // The HUD and tooltips are drawn after the phase content, so they overlay it.
        drawHud(graphics);
        drawTooltips(graphics);
    }

    /** Draw the level background image. */
    public final void drawBackground(Graphics graphics) {
        int bg = levelData[0];
        // The background id comes from levelData[0] and is drawn at the play-area origin.
        screen.paintBackground(graphics, bg, playRect[0][0], playRect[0][1]);
    }

   /** Grouped key-input handler. In phase 1 the pressed keys swap or launch;
     * other phases forward all arguments to roundScene. Rotation keys then turn the heading.
     * @param pressed keys pressed since the last frame
     * @param held keys held down, also checked for rotation
     * @param released keys released since the last frame, passed through to roundScene
     * @param deltaMs elapsed time used to scale the rotation */
    public final void handleKey(int pressed, int held, int released, int deltaMs) {
        if (phase == 1) {
            // Bit 1 or 0x40 swaps the current and next pieces and ends handling, so no rotation
            // applies in that frame.
            if ((pressed & 1) != 0 || (pressed & 0x40) != 0) {
                follower.swapCurrentAndNext(true);
                return;
            }
            if ((pressed & 0x10) != 0 || (pressed & 0x200) != 0) {
                // A launch is allowed only when every lane reports isFar; otherwise the key is
                // ignored.
                for (int k = 0; k < laneCount; k++) {
                    if (!traffic[k].isFar()) {
                        return;
                    }
                }
                if (follower.launch(true)) {
                    GameMidlet.playSoundEffect(0);
                }
                return;
            }
        } else {
            // Outside play, all inputs go to the scene, and rotation below still applies.
            roundScene.handleKey(pressed, held, released, deltaMs);
        }
        if ((pressed & 4) != 0 || (held & 4) != 0 || (pressed & 0x100) != 0 || (held & 0x100) != 0) {
            // 92160 is 90 << 10, so holding a turn key rotates 90 degrees per second; a 100 ms
            // frame turns 9216, which is 9 degrees.
            heading += deltaMs * 92160 / 1000;
        }
        if ((pressed & 8) != 0 || (held & 8) != 0 || (pressed & 0x400) != 0 || (held & 0x400) != 0) {
            heading -= deltaMs * 92160 / 1000;
        }
        if ((pressed & 2) != 0 || (pressed & 0x1000) != 0) {
            // Bit 2 or 0x1000 turns half a circle (184320 = 180 << 10).
            heading += 184320;
        }
        // The heading wraps into 0 to 368640 (360 << 10).
        while (heading < 0) {
            heading += 368640;
        }
        while (heading >= 368640) {
            heading -= 368640;
        }
        // The follower is updated, and the aim marked for recompute, only when the whole-degree
        // part changes.
        if (heading >> 10 != follower.angle) {
            follower.setAngle(heading >> 10);
            aimDirty = true;
        }
    }

    /** Draw tooltip overlays (score popups, messages). */
    public final void drawTooltips(Graphics graphics) {
        tooltip.render(graphics);
    }

    /** Count a piece in or out of the chain: increment/decrement the count for its colour (imageIndex).
     Updates activeColors when a count goes to/from zero. */
    public final void countPiece(Sprite piece, boolean add) {
        // The sprite's imageIndex is its colour slot; activeColors changes only when a slot goes
        // from zero to one, or from one to zero.
        int idx = piece.imageIndex;
        if (add) {
            if (colorCounts[idx] == 0) {
                activeColors++;
            }
            colorCounts[idx]++;
            return;
        }
        colorCounts[idx]--;
        if (colorCounts[idx] == 0) {
            activeColors--;
        }
    }

    /** Clear all colour counts and activeColors. */
    public final void clearColorCounts() {
        for (int i = 0; i < 6; i++) {
            colorCounts[i] = 0;
        }
        activeColors = 0;
    }

    /** True when the count for the sprite's imageIndex is non-zero. */
    public final boolean hasColor(Sprite piece) {
        int idx = piece.imageIndex;
        // A colour counts as present while at least one piece of it is in the chains.
        if (colorCounts[idx] != 0) {
            return true;
        }
        return false;
    }

    /** Pick a random index among the first five whose count is non-zero.
     Returns 0 when no colour is left. */
    public final int pickColor() {
        int i = 0;
        if (activeColors > 0) {
            // Draws a rank among the present colours and then walks the slots to the one at that
            // rank. For example, counts [0,3,0,2,1] with activeColors 3 and pick 1 skip slot 0,
            // step past slot 1 (pick becomes 0), skip slot 2, and return 3.
            int pick = GameScreen2.randomInt(activeColors);
            for (; i < 5 && (colorCounts[i] == 0 || pick > 0); i++) {
                if (colorCounts[i] > 0) {
                    pick--;
                }
            }
        }
        return i;
    }

    /**
     * Scale raw level params into fixed-point game units.
     * @param params   raw parameter array (from file)
     * @param levelData scene data (laneCount is at index 25)
     * @param scale    computed play-field scale factor (640000-based)
     */
    public final void scaleParams(int[] params, int[] levelData, int scale) {
        // With no duration given, it is taken from the target: 35 per 1000 points times the lane
        // count, rounded up to a multiple of 5. For example, a target of 3100 with 1 lane gives
        // 108, which rounds to 110.
        if (params[19] == 0) {
            params[19] = 35 * params[13] / 1000;
            params[19] *= levelData[25];
            params[19] = (params[19] + 4) / 5 * 5;
        }
        // params[8] is taken from the raw params[1] and params[9] before those are scaled below,
        // so this step must come first.
        if (params[9] != 0) {
            params[8] = (params[1] << 10) / params[9];
        }
        // Distance-like values are converted to fixed point and divided by the scale, with
        // different divisors per parameter.
        params[0] = (params[0] << 10) / (scale * 3);
        params[2] = (params[2] << 10) / (scale * 3 / 2);
        params[10] = (params[10] << 10) / (scale * 3);
        params[1] = (params[1] << 10) / (scale * 2);
        params[9] = (params[9] << 10) / scale;
        params[11] = (params[11] << 10) / scale;
        params[12] = (params[12] << 10) / scale;
        params[16] = (params[16] << 10) / scale;
        params[17] = (params[17] << 10) / scale;
        // Halved, with a floor of 1024.
        params[8] = Math.max(1024, params[8] >> 1);
        if (levelData[25] > 1) {
            // Multiplying by 819 and shifting by 10 scales by about 0.8; for example, 1000 becomes
            // 799.
            params[1] = params[1] * 819 >> 10;
            params[16] = params[16] * 819 >> 10;
            params[11] = params[11] * 819 >> 10;
            params[12] = params[12] * 819 >> 10;
        } else {
            params[1] = params[1] * 819 >> 10;
            params[16] = params[16] * 819 >> 10;
            params[11] = params[11] * 819 >> 10;
            params[12] = params[12] * 819 >> 10;
        }
        // The duration grows by a quarter and then by half of that result: 100 becomes 125, then
        // 187.
        params[19] += params[19] / 4;
        params[19] += params[19] / 2;
    }
}
