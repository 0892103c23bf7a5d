/*
 * Drives the scripted scenes around a round as a state machine in the state field: the start
 * captions, the life-lost sequence, the round-won schedule, the level caption and the moves
 * between levels. update and paint switch on the same state codes. Two timed queues feed the
 * scenes: slots holds the follower sprite's path segments, which advancePath plays one at a time,
 * and events holds glyph tracks borrowed from the game's track pool, which moveEvents ages and
 * paintEvents draws. The start methods set state, reset time and fill these queues, and the update
 * handlers then react when time crosses scheduled marks. Positions are fixed point with 10
 * fractional bits, and stage must be assigned before any of this runs.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Class RoundScene
 *
 * Scripted round start, caption, transition and exit scenes.
 */

public final class RoundScene {
    // fields
	public GameScreen2 game;
	public GameLogic stage;
	
    /**
     * Follower path segments, laid out as documented on addEvent; only the first slotCount are
     * live, and slotIndex points at the one now playing.
     */
    public int[][] slots;
    public int slotCount;
    /**
     * Head of the list of glyph tracks this scene holds; each one came from game.acquireTrack and
     * goes back through game.releaseTrack.
     */
    public ListNode events;
    public int slotIndex;
    /**
     * Follower angle captured when a life is lost; paintLifeLost adds time squared to it to spin
     * the follower.
     */
    public int phase;
    /**
     * Time at which the round-won schedule built by startRoundWon ends; updateRoundWon exits once
     * time passes it.
     */
    public int endTime;
    /**
     * Ticks since the current state began, summed from the dt values passed to update; the start
     * methods set it back to 0.
     */
    public int time;
    /**
     * Time at which the follower reaches the left edge of the continue prompt during the caption;
     * paintTitle and updateStageTitle count from it.
     */
    public int resultTime;
    /**
     * In state 1 this is the tick on which the round starts. In state 6 it is 0 while the chains
     * are still running, and afterwards the tick of the restart or exit.
     */
    public int gateTime;
    /**
     * Per-lane cue times with room for two lanes, so laneCount must not exceed 2 when begin or
     * startRoundWon fill them.
     */
    public int[] startTimes;
    public int[] endTimes;
    /**
     * Set from stage.isLastLevel when the round is won; paintNextLevel shows the continue prompt
     * only when it is true.
     */
    public boolean cleared;
    public boolean bonusRound;
    /**
     * Scene state: 1 begin, 2 round won, 3 level caption, 4 finish, 5 next level, 6 life lost, 7
     * after exitRound.
     */
    public int state;
    /**
     * Scratch clip rectangle shaped like stage.playRect, with row 1 passed to setClip as width and
     * height; paintTitle refills it on every call.
     */
    public int[][] clipRect;
    
    public RoundScene(GameScreen2 gscreen2) {
        this.slots = new int[20][6];
        this.events = new ListNode();
        this.startTimes = new int[2];
        this.endTimes = new int[2];
        this.clipRect = new int[2][2];
        this.game = gscreen2;
        // reset leaves stage null, so the owner must assign stage before begin, update or paint is
        // called.
        this.reset();
    }
    
    /** Resets animation state before round scripts are rebuilt. */
    public final void reset() {
        this.endTime = 0;
        this.state = 0;
        this.clearEvents();
        this.stage = null;
    }
    
    /** Releases all active event animation/text nodes. */
    public final void clearEvents() {
        ListNode next;
        for (ListNode node = this.events.first; node != null; node = next) {
        	// The successor is read before the track is released, so the walk does not rely on the
        	// node's links after release.
        	next = node.prev;
            int[] track = (int[])node.value;
            this.game.releaseTrack(track);
        }
        // Empties the list itself once every track has been handed back to the pool.
        ListNode.reset(this.events);
    }
    
    /** Clears queued events and resets scene-level timers. */
    public final void restart() {
        this.slotCount = 0;
        this.clearEvents();
        this.gateTime = 0;
        this.time = 0;
        this.phase = 0;
        this.state = 0;
    }
    
    /**
     * Queues one movement segment for the follower sprite.
     * Slot layout: [0] elapsed time (starts at -delay), [1] duration, [2..3] start, [4..5] end.
     */
    public final void addEvent(final int fromX, final int fromY, final int toX, final int toY, final int duration, final int delay) {
        // Callers keep slotCount below 20, the length of slots, and pass a positive duration
        // because advancePath divides by it. The negative start time makes advancePath hold this
        // segment for delay ticks before it moves.
        int[] slot;
        (slot = this.slots[this.slotCount])[0] = -delay;
        slot[2] = fromX;
        slot[3] = fromY;
        slot[4] = toX;
        slot[5] = toY;
        slot[1] = duration;
        ++this.slotCount;
    }
    
    /** Splits text into glyph events centered on the given screen coordinates. */
    public final void addString(final String s, int x, final int y, final int color, final int delay, final int reserved, final int lifetime) {
        // Moves x from the string's center to its left edge by half the pixel width, shifted into
        // fixed point. For a 30-pixel string centered at 60<<10 this gives 45<<10.
        x -= GameScreen.plainFont.stringWidth(s) >> 1 << 10;
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            final int charWidth = GameScreen.plainFont.charWidth(ch);
            // Passes each glyph's center. An 8-pixel glyph at 45<<10 gets 49<<10, and addChar
            // subtracts half the width again to reach the left edge 45<<10.
            this.addChar(ch, x + (charWidth >> 1 << 10), y, color, delay, reserved, lifetime);
            x += charWidth << 10;
        }
    }
    
    /**
     * Allocates one glyph track entry for overlaid text animation.
     * Track layout: [0] x, [1] y, [2] elapsed time (starts at -delay), [3] color, [5] lifetime, [6] track index.
     */
    public final void addChar(final char c, final int x, final int y, final int color, final int delay, final int reserved, final int lifetime) {
        final int[] track;
        // When the pool has no free track the glyph is skipped, so text can show with characters
        // missing.
        if ((track = this.game.acquireTrack()) == null) {
            return;
        }
        // track[6] is the track's pool index; it selects both the list node in game.tracks and the
        // character slot in game.keyChars.
        ListNode.insertLast(this.events, this.game.tracks[track[6]], track);
        final int height = GameScreen.plainFont.getHeight();
        final int charWidth = GameScreen.plainFont.charWidth(c);
        // paintEvents hides the glyph while this value is negative, and moveEvents measures
        // lifetime from 0. A glyph with delay 60 and lifetime 210 is therefore shown from tick 60
        // to tick 270.
        track[2] = -delay;
        this.game.keyChars[track[6]] = c;
        // Stores the top-left corner, because paintEvents draws with TOP|LEFT anchoring.
        track[0] = x - (charWidth >> 1 << 10);
        track[1] = y - (height >> 1 << 10);
        track[3] = color;
        // A lifetime of 0 or less keeps the glyph until clearEvents, since moveEvents only
        // releases tracks with a positive lifetime.
        track[5] = lifetime;
    }
    
    /** Enters the life-lost state and keeps the follower's current angle as the spin phase. */
    public final void startLifeLost() {
        this.restart();
        this.gateTime = 0;
        this.time = 0;
        // gateTime stays 0, which tells updateLifeLost that the chains are still running off.
        this.state = 6;
        this.phase = this.stage.follower.angle;
        this.stage.skipTicks = 5;
    }
    
    /** Schedules the points for the rest of each path and checks whether the stage is cleared. */
    public final void startRoundWon() {
        this.restart();
        // Builds a back-to-back schedule: the first lane starts at 20, each later lane starts 50
        // ticks after the previous lane's end, and each end comes from that lane's tickDistance.
        // Example with two lanes, where tickDistance(20) is 120 and tickDistance(170) is 260: the
        // starts are 20 and 170, the ends are 120 and 260, and endTime becomes 385.
        this.endTime = 20;
        for (int i = 0; i < this.stage.laneCount; ++i) {
            if (i != 0) {
                this.endTime += 50;
            }
            startTimes[i] = this.endTime;
            this.endTime = this.stage.traffic[i].tickDistance(this.endTime);
            endTimes[i] = this.endTime;
        }
        this.endTime += 125;
        this.state = 2;
        this.time = 0;
        this.cleared = this.stage.isLastLevel();
        // A bonus round needs a cleared stage whose 1-based number is a multiple of 3 or at least
        // 13. Stage 5 (number 6) qualifies; stage 6 (number 7) does not.
        this.bonusRound = (this.cleared && ((this.stage.stage + 1) % 3 == 0 || this.stage.stage + 1 >= 13));
    }
    
    /** Switches the scene into the move to the next level. */
    public final void startNextLevel() {
        this.state = 5;
        this.time = 0;
    }
    
    /** Builds the round start captions and the per-path sound cues. */
    public final void begin(final boolean withSound) {
        this.clearEvents();
        int cueTime = 50;
        // When params[28] is 0, each lane gets one cue whose start and end fall on the same tick:
        // 50 for the first lane, 150 for the second. Otherwise no lane cues are set, and
        // updateBegin does not read them either.
        if (this.stage.params[28] == 0) {
            for (int i = 0; i < this.stage.laneCount; ++i) {
                this.startTimes[i] = cueTime;
                this.endTimes[i] = cueTime;
                cueTime += 100;
            }
        }
        else {
            cueTime = 100;
        }
        if (withSound) {
            GameMidlet.playSoundEffect(0);
        }
        this.gateTime = cueTime;
        // The gate is at least 300 ticks; two lanes leave cueTime at 250, which is raised to 300.
        if (this.gateTime < 300) {
            this.gateTime = 300;
        }
        this.state = 1;
        this.time = 0;
        // Captions end 40 ticks before the gate. With a 300 gate, the level name shows from tick
        // 20 to 280 and the message from tick 60 to 270.
        final int lifetime = this.gateTime - 40;
        final int height = GameScreen.plainFont.getHeight();
        final int messageX = this.stage.limitX >> 1;
        final int messageY = this.stage.limitY >> 1;
        this.addString(this.game.message, messageX, messageY, 16777215, 60, 0, lifetime - 50);
        final int headlineX = this.stage.limitX >> 1;
        // The level name sits one line above the message, and both are centered on the play area.
        this.addString(this.stage.levelName, headlineX, messageY - (height << 10), 16777215, 20, 0, lifetime);
    }
    
    /** Returns the scene back to the world after round logic completes. */
    public final void exitRound() {
        this.time = 0;
        this.state = 7;
        // skipTicks becomes 1 while lives remain and 4 when none are left; updateClear picks up
        // state 7 on the next update.
        if (this.stage.lives > 0) {
            this.stage.skipTicks = 1;
            return;
        }
        this.stage.skipTicks = 4;
    }
    
    /** Builds the level caption animation and the follower path through its glyphs. */
    public final void showTitle() {
        this.stage.tooltip.clearTooltips();
        GameMidlet.playSoundEffect(10);
        this.time = 0;
        this.state = 3;
        // Restarts the path queue. The caption takes two slots per non-space character plus three
        // for the prompt, so with 20 slots it can hold at most 8 non-space characters.
        this.slotCount = 0;
        this.slotIndex = 0;
        final String s = Texts.levelPrefix + (this.stage.stage + 1);
        final int height = GameScreen.plainFont.getHeight();
        final int stringWidth = GameScreen.plainFont.stringWidth(s);
        // x walks along the caption's left edge in fixed point. y is the row the follower lands
        // on, lift below the glyph tops, which sit at a quarter of limitY.
        int x = (this.stage.limitX >> 1) - (stringWidth >> 1 << 10);
        final int lift = (height << 10) + this.stage.follower.spriteHeight;
        final int y = (this.stage.limitY >> 2) + lift;
        int prevX = this.stage.follower.centerX;
        int prevY = this.stage.follower.centerY;
        // delay applies only to the first hop. elapsed tracks when the follower lands on each
        // glyph, and that glyph is set to appear at that moment.
        int delay = 20;
        int elapsed = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            final int charWidth = GameScreen.plainFont.charWidth(ch);
            // Spaces only advance x and get no hop and no glyph.
            if (ch == ' ') {
                x += charWidth << 10;
            }
            else {
                // hop from the previous glyph to this one through a point below their midpoint
                this.addEvent(prevX, prevY, prevX + x >> 1, prevY + y + (height << 10) >> 1, 40, delay);
                // For the first glyph, elapsed reaches 60 here and 90 after the landing segment,
                // so that glyph appears at tick 90; each later glyph adds 70.
                elapsed += delay + 40;
                delay = 0;
                this.addEvent(prevX + x >> 1, prevY + y + (height << 10) >> 1, x, y, 30, 0);
                elapsed += 30;
                // Passing this center makes addChar put the glyph's top at y - lift, which is lift
                // above the follower's landing row.
                this.addChar(ch, x + (charWidth >> 1 << 10), y + (height >> 1 << 10) - lift, 16776960, elapsed, 0, 0);
                prevX = x;
                prevY = y;
                x += charWidth << 10;
            }
        }
        final String continueText = Texts.continueText;
        final int continueWidth = GameScreen.plainFont.stringWidth(continueText);
        // Three closing segments follow: 20 ticks to the prompt's left edge one line lower, 100
        // ticks along to its right edge, and 30 ticks down to the center. paintTitle reveals the
        // prompt behind the follower during the 100-tick sweep.
        this.addEvent(prevX, prevY, (this.stage.limitX >> 1) - (continueWidth >> 1 << 10), prevY + (height << 10), 20, 0);
        // The follower reaches the prompt's left edge 20 ticks after its last landing.
        this.resultTime = elapsed + 20;
        this.addEvent((this.stage.limitX >> 1) - (continueWidth >> 1 << 10), prevY + (height << 10), (this.stage.limitX >> 1) + (continueWidth >> 1 << 10), prevY + (height << 10), 100, 0);
        this.addEvent((this.stage.limitX >> 1) + (continueWidth >> 1 << 10), prevY + (height << 10), this.stage.limitX >> 1, prevY + (height << 1 << 10), 30, 0);
    }
    
    /** Queues the transition out of a cleared round. */
    public final void finishRound() {
        this.restart();
        GameMidlet.playSoundEffect(0);
        this.time = 0;
        // State 4 paints a black screen while updateExit prepares the next level.
        this.state = 4;
        this.stage.skipTicks = 2;
    }
    
    /** Advances the follower along the queued event path. */
    public final void advancePath(final int dt) {
        // There is nothing to play when the queue is empty or already finished.
        if (this.slotCount == 0 || this.slotIndex >= this.slotCount) {
            return;
        }
        final int[] slot = this.slots[this.slotIndex];
        slot[0] += dt;
        // The segment is still counting down its delay.
        if (slot[0] < 0) {
            return;
        }
        // ratio is progress in 1/1024 units. Ten ticks into a 40-tick segment it is 256, so the
        // position is three quarters of the start plus one quarter of the end.
        final int ratio = (slot[0] << 10) / slot[1];
        final int x;
        final int y;
        if (ratio < 1024) {
            x = ((1024 - ratio) * slot[2] >> 10) + (ratio * slot[4] >> 10);
            y = ((1024 - ratio) * slot[3] >> 10) + (ratio * slot[5] >> 10);
        }
        else {
            // Past the end, the follower is clamped to the end point.
            x = slot[4];
            y = slot[5];
        }
        this.stage.follower.setPosition(x, y);
        if (slot[0] >= slot[1]) {
            // Excess ticks carry into the next segment, possibly shortening its delay, so a large
            // dt does not stretch the total path time; still, only one segment moves per call.
            final int overflow = slot[0] - slot[1];
            ++this.slotIndex;
            if (this.slotIndex < this.slotCount) {
                this.slots[this.slotIndex][0] += overflow;
            }
        }
        this.stage.dirtyFlags = 255;
    }
    
    /** Advances every active glyph event and recycles finished entries. */
    public final void moveEvents(final int dt) {
        ListNode iteratedNode = this.events.first;
        while (null!= iteratedNode) {
        	
        	// The successor is read first, because the track may be released below.
        	final ListNode next = iteratedNode.prev;
            final int[] track = (int[])iteratedNode.value;
            track[2] += dt;
            // Tracks with no lifetime, or still inside it, stay; the rest return to the pool.
            // Elapsed time starts at -delay, so lifetime counts from when the glyph first shows.
            if (track[5] <= 0 || track[2] < track[5]) 
            {
            	iteratedNode = next;
                continue;
            }
            
            this.game.releaseTrack(track);
            iteratedNode = next;
        }
        
    }
    
    /** Plays the start cues and starts the round once the gate time has passed. */
    public final void updateBegin(final int dt) {
        // Once past the gate, the stage takes over. handleKey can force this by moving time to
        // gateTime + 1.
        if (this.time > this.gateTime) {
            this.stage.beginRound();
            return;
        }
        if (this.stage.params[28] == 0) {
            for (int i = 0; i < this.stage.laneCount; ++i) {
                
                // The test time - dt < t <= time holds only on the tick whose step crosses t, so
                // each cue sounds once. The break allows at most one sound per tick, which also
                // keeps an equal start and end time from playing twice.
                if (this.time - dt < startTimes[i] && this.time >= startTimes[i]) {
                    GameMidlet.playSoundEffect(0);
                    break;
                    
                }
                if (this.time - dt < endTimes[i] && this.time >= endTimes[i]) {
                    GameMidlet.playSoundEffect(0);
                    break;
                }
                
            }
        }
    }
    
    /** Runs the chains off their paths and shows how many lives are left once all of them have gone. */
    public final void updateLifeLost(final int dt) {
        // This is the second phase, after the lives text has been queued: one sound plays 200
        // ticks before the gate, and at the gate the round either restarts or exits.
        if (this.gateTime != 0) {
            if (this.time - dt < this.gateTime - 200 && this.time >= this.gateTime - 200) {
                if (this.stage.lives > 0) {
                    GameMidlet.playSoundEffect(0);
                    return;
                }
                GameMidlet.playSoundEffect(0);
                return;
            }
            else if (this.time - dt < this.gateTime && this.time >= this.gateTime) {
                if (this.stage.lives > 0) {
                    // With lives left, the stage restarts and the follower flies in over 100
                    // ticks. It starts at -100 pixels on both axes and ends at the level start
                    // point from levelData[2] and levelData[3].
                    this.stage.restart(false, true);
                    this.stage.follower.setPosition(-100 << 9 << 1, -100 << 9 << 1);
                    this.slotCount = 0;
                    this.slotIndex = 0;
                    this.addEvent(-100 << 9 << 1, -100 << 9 << 1, this.stage.levelData[2] << 10, this.stage.levelData[3] << 10, 100, 0);
                }
                else {
                    // With no lives left, control passes to state 7.
                    this.exitRound();
                }
                return;
            }
        }
        else {
            // First phase: every lane keeps advancing until no lane has vehicles left.
            int i = 0;
            int allFinished = 1;
            while (i < this.stage.laneCount) {
                this.stage.traffic[i].advance(dt);
                if (!this.stage.traffic[i].hasNoVehicles()) {
                    allFinished = 0;
                }
                ++i;
            }
            
            String text = null;
            // This needs every lane empty and at least 150 ticks passed. Setting gateTime nonzero
            // means this branch runs only once.
            if (allFinished != 0 && this.time > 150) {
                // The text appears 110 ticks later and lasts 160, so it is gone at 270, 30 ticks
                // before the gate.
                this.gateTime = this.time + 300;
                
                // Picks the message for no lives left, exactly one, or the count followed by
                // leftSuffix.
                if (this.stage.lives <= 0) {
                    text = Texts.noneLeftText;
                }
                else if (this.stage.lives != 1)
                {
                	text = this.stage.lives + Texts.leftSuffix;
                }
                else {
                	text = Texts.oneLeftText;
                }
               
                this.addString(text, this.stage.limitX >> 1, this.stage.limitY >> 1, 16777215, 110, 0, 160);
                // Moves the follower out of view while the text shows.
                this.stage.follower.setPosition(-100 << 9 << 1, -100 << 9 << 1);
                GameMidlet.playSoundEffect(0);
            }
        }
    }
    
    /** Plays the per-path cues and exits the round when the schedule has ended. */
    public final void updateRoundWon(final int dt) {
        // Once the schedule has run out, the current level is stored in savedLevel and the round
        // exits.
        if (this.time > this.endTime) {
            GameMidlet.playSoundEffect(0);
            this.stage.savedLevel = this.stage.level;
            this.exitRound();
            return;
        }
        for (int i = 0; i < this.stage.laneCount; ++i) {
            // A lane's start crossing plays a sound and its end crossing stops all sounds; the
            // first crossing found ends the tick.
            if (this.time - dt < startTimes[i] && this.time >= startTimes[i]) {
            	GameMidlet.playSoundEffect(0);
            	return;
            }
            else if (this.time - dt < endTimes[i] && this.time >= endTimes[i])
            {
            	GameMidlet.activeApp.stopSounds();
            	return;
            }
        }
    }
    
    /** Moves the follower toward its next target, or ends a bonus round. */
    public final void updateNextLevel(final int dt) {
        // This runs only on the tick that crosses 100: the follower flies from where it is to its
        // target in two 50-tick segments.
        if (this.time - dt < 100 && this.time >= 100) {
            this.clearEvents();
            final int centerX = this.stage.follower.centerX;
            final int centerY = this.stage.follower.centerY;
            final int targetX;
            final int targetY;
            // A bonus round aims at the center of the play area. Otherwise the stage is restarted
            // first and the target is the level's start point.
            if (this.bonusRound) {
                targetX = this.stage.limitX >> 1;
                targetY = this.stage.limitY >> 1;
            }
            else {
                this.stage.restart(false, false);
                targetX = this.stage.levelData[2] << 10;
                targetY = this.stage.levelData[3] << 10;
            }
            // intermediate point 30% of the way to the target
            final int midX = (7 * centerX + 3 * targetX) / 10;
            // Example: moving from x 0 toward 1000 gives a midpoint of 300; y is computed the same
            // way, and the division truncates.
            final int midY = (7 * centerY + 3 * targetY) / 10;
            this.stage.follower.setPosition(centerX, centerY);
            this.stage.follower.resetScale(3072);
            this.slotCount = 0;
            this.slotIndex = 0;
            this.addEvent(centerX, centerY, midX, midY, 50, 0);
            this.addEvent(midX, midY, targetX, targetY, 50, 0);
        }
        // A bonus round moves to the black finish screen at tick 300, after the follower arrived
        // at tick 200.
        if (this.bonusRound && this.time - dt < 300 && this.time >= 300) {
            this.finishRound();
        }
    }
    
    /** Opens the dialog once the caption animation has finished. */
    public final void updateStageTitle(final int dt) {
        // 125 ticks after the prompt sweep starts, the dialog flag is raised and the scene moves
        // to state 5 with time reset. updateNextLevel's 100-tick mark therefore counts from here.
        if (this.time > this.resultTime + 125) {
            this.game.showingDialog = true;
            this.startNextLevel();
        }
    }
    
    /** Sets follower motion into the next round position, or ends after the last level. */
    public final void updateExit(final int dt) {
        // Once the 1-based stage number reaches 13 there is no next round, and skipTicks is set to
        // 3 on every tick spent here.
        if (this.stage.stage + 1 >= 13) {
            this.stage.skipTicks = 3;
            return;
        }
        // Otherwise the stage restarts and the follower is placed at the level's start point with
        // scale 1024. This repeats on each tick while state stays 4.
        this.stage.restart(false, false);
        this.stage.follower.setPosition(this.stage.levelData[2] << 10, this.stage.levelData[3] << 10);
        this.stage.follower.resetScale(1024);
    }
    
    /** Checks round completion and shows the caption or moves on. */
    public final void updateClear(final int dt) {
        // Runs on the first update after exitRound. When isLastLevel is true, the dialog is hidden
        // and the level caption (state 3) starts; otherwise the scene goes straight to state 5.
        if (this.stage.isLastLevel()) {
            this.game.showingDialog = false;
            this.showTitle();
        }
        else {
            this.startNextLevel();
        }
    }
    
    /** Dispatches the update handler for the current round state. */
    public final void update(final int dt) {
        // time advances before the handlers run, so their crossing tests see this tick's step. The
        // path and glyphs move in every state, and a state change made by a handler takes effect
        // from the next call.
        this.time += dt;
        this.stage.follower.resetState();
        this.advancePath(dt);
        this.moveEvents(dt);
        // State 0 and any unlisted value only move the path and the glyphs.
        switch (this.state) {
        	case 7: {
                this.updateClear(dt);
                return;
            }
        	case 1: {
                this.updateBegin(dt);
                return;
            }
        	case 6: {
                this.updateLifeLost(dt);
                return;
            }
        	case 5: {
                this.updateNextLevel(dt);
                return;
            }
        	case 2: {
                this.updateRoundWon(dt);
                return;
            }
        	case 3: {
                this.updateStageTitle(dt);
                return;
            }
        	case 4: {
                this.updateExit(dt);
                return;
            }
            
        }
    }
    
    /** Renders queued glyph overlay events. */
    public final void paintEvents(final Graphics graphics) {
        ListNode next;
        for (ListNode node = this.events.first; node != null; node = next) {
            next = node.prev;
            final int[] track = (int[])node.value;
            // Glyphs still in their delay are not drawn.
            if (track[2] < 0) {
                continue;
            }
            // Track positions are fixed point relative to the play area. Shifting drops the 10
            // fractional bits, and playRect[0] adds the screen offset.
            final int x = (track[0] >> 10) + this.stage.playRect[0][0];
            final int y = (track[1] >> 10) + this.stage.playRect[0][1];
            graphics.setColor(track[3]);
            graphics.drawString(String.valueOf(this.game.keyChars[track[6]]), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /** Draws the follower sprite using the round's camera offset. */
    public final void paintStage(final Graphics graphics) {
        this.stage.follower.render(graphics, this.stage.playRect, false);
    }
    
    /** Renders the transition layers and message overlays. */
    public final void paintNextLevel(final Graphics graphics) {
        // A bonus round before stage number 13 turns black from tick 100, when the follower starts
        // its flight to the center.
        if (this.bonusRound && this.stage.stage + 1 < 13 && this.time >= 100) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.clipWidth, GameScreen.clipHeight);
        }
        else {
            this.stage.drawBackground(graphics);
            this.stage.drawLaneMarkers(graphics);
            this.stage.drawHud(graphics);
        }
        // The continue prompt from the caption stays up for the first 100 ticks when the stage was
        // cleared.
        if (this.cleared && this.time < 100) {
            this.paintTitle(graphics);
        }
        // Glyphs and then the follower are drawn last so they sit on top.
        this.paintEvents(graphics);
        this.paintStage(graphics);
    }
    
    /** Paints the continue prompt, clipped so that the follower reveals it during the caption. */
    public final void paintTitle(final Graphics graphics) {
        // Starts from the full play area on every call, so the narrowed width set below never
        // carries over.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.clipRect[i][j] = this.stage.playRect[i][j];
            }
        }
        // In the caption state, the prompt shows only from resultTime to resultTime + 150. For the
        // first 100 of those ticks the clip width follows the follower's x in pixels, so the text
        // is revealed as the follower sweeps across. In other states it is drawn in full.
        if (this.state == 3) {
            if (this.time < this.resultTime) {
                return;
            }
            if (this.time > this.resultTime + 150) {
                return;
            }
            if (this.time - this.resultTime < 100) {
                this.clipRect[1][0] = this.stage.follower.centerX >> 10;
            }
        }
        final String continueText = Texts.continueText;
        final int height = GameScreen.plainFont.getHeight();
        final int stringWidth = GameScreen.plainFont.stringWidth(continueText);
        // Centered horizontally, one line below the caption's glyph tops at a quarter of limitY,
        // offset into screen space by playRect[0].
        final int x = (this.stage.limitX >> 1 >> 10) - (stringWidth >> 1) + this.stage.playRect[0][0];
        final int y = (this.stage.limitY >> 2 >> 10) + height + this.stage.playRect[0][1];
        // The current clip is saved here and restored after drawing so later painting is not
        // clipped.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.clipRect[0][0], this.clipRect[0][1], this.clipRect[1][0], this.clipRect[1][1]);
        graphics.setColor(16776960);
        graphics.drawString(continueText, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /** Renders the world, HUD and caption state. */
    public final void paintStageTitle(final Graphics graphics) {
        this.stage.drawBackground(graphics);
        this.stage.drawLaneMarkers(graphics);
        this.stage.drawHud(graphics);
        this.paintTitle(graphics);
        this.paintEvents(graphics);
        this.paintStage(graphics);
    }
    
    /** Draws the chains running off, the target, the shots and the spinning follower. */
    public final void paintLifeLost(final Graphics graphics) {
        this.stage.drawBackground(graphics);
        this.stage.drawLaneMarkers(graphics);
        this.stage.drawHud(graphics);
        // Lanes are drawn when drawMode is 0 or when forceLanes is set.
        if (this.stage.drawMode == 0 || this.stage.forceLanes) {
            for (int i = 0; i < this.stage.laneCount; ++i) {
                this.stage.traffic[i].draw(graphics);
            }
        }
        this.stage.drawTarget(graphics);
        this.stage.drawTweens(graphics);
        // The follower spins while the chains run, and vanishes once the gate is 200 ticks or less
        // away.
        if (this.gateTime == 0 || this.gateTime - this.time > 200) {
            // The turn grows with time squared, so the spin speeds up. It is 100 degrees past
            // phase at tick 10 and 400 at tick 20, which the modulo wraps.
            this.stage.follower.setAngle((this.phase + this.time * this.time) % 360);
            this.stage.follower.render(graphics, this.stage.playRect, false);
        }
        this.paintEvents(graphics);
    }
    
    /** Renders the round start overlay. */
    public final void paintBegin(final Graphics graphics) {
        this.stage.drawBackground(graphics);
        this.stage.drawLaneMarkers(graphics);
        this.stage.drawHud(graphics);
        this.stage.follower.render(graphics, this.stage.playRect, false);
        this.paintEvents(graphics);
    }
    
    /** Renders the world with the glyph overlay and the follower. */
    public final void paintExit(final Graphics graphics) {
        this.stage.drawBackground(graphics);
        this.stage.drawLaneMarkers(graphics);
        this.stage.drawHud(graphics);
        this.paintEvents(graphics);
        this.paintStage(graphics);
    }
    
    /** Paints the active round scene state. */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 6: {
                this.paintLifeLost(graphics);
                return;
            }
            case 1: {
                this.paintBegin(graphics);
                return;
            }
            case 4: {
                // State 4 is a plain black screen.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.clipWidth, GameScreen.clipHeight);
                return;
            }
            case 5: {
                this.paintNextLevel(graphics);
                return;
            }
            case 3: {
                this.paintStageTitle(graphics);
                return;
            }
            // States 2 and 7, and any other value, draw the world with the glyphs and the
            // follower.
            default: {
                this.paintExit(graphics);
                return;
            }
        }
        
    }
    
    /** Skips the current timeline when a confirm key is pressed. */
    public final void handleKey(final int pressed, final int held, final int released, final int deltaMs) {
        // Key bit 16 or 512 in pressed skips ahead.
        if ((pressed & 16) != 0 || (pressed & 512) != 0) {
            if (this.state == 1) {
                // The next update sees time past gateTime and begins the round.
                this.time = this.gateTime + 1;
            }
            else if (this.state == 6 && this.gateTime > 0 && this.stage.lives > 0) {
                // This applies only once the lives text is queued and a life remains. The next
                // update crosses gateTime and restarts the round; with no lives left, the sequence
                // cannot be skipped.
                this.time = this.gateTime - 1;
            }
        }
    }
}
