/*
 * Runs one game session on a MIDP handset, driving a small state machine (loading, play, level
 * completed, level failed, game completed, back to menu). tick() runs each frame: it first applies
 * any state change queued by setState through enterState, then during play runs update(), and
 * paint() draws according to the current state. Entering the loading state once calls loadImages,
 * which converts sprite sheets to ARGB 4444 pixel arrays and builds pools of blocks, actors, slot
 * arrays and track arrays kept on free lists. loadLevel resamples level point data into evenly
 * spaced fixed-point curve points, with 1024 standing for 1.0. Progress is serialized to a byte
 * array and stored through the record-store helpers at the end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen2
{
    /**
     * Pool sizes used by initPools and resetPools; each slot array has MAX_SLOT_SIZE ints, and
     * element 9 keeps its own row index.
     */
    private static final int MAX_SLOTS = 20;
    private static final int MAX_SLOT_SIZE = 10;
    private static final int MAX_BLOCKS = 80;
    private static final int MAX_ACTORS = 5;
    /**
     * Number of track arrays; each has 7 ints, and element 6 keeps its own row index.
     */
    private static final int MAX_TRACKS = 50;

    /**
     * State codes tested by tick, enterState, handleCommand and paint; they are not contiguous, so
     * only these exact values have meaning.
     */
    public static final int STATE_LOADING          = 0x0C;
    public static final int STATE_MENU             = 0x01;
    public static final int STATE_GAME             = 0x02;
    public static final int STATE_GAME_COMPLETED   = 0x07;
    public static final int STATE_LEVEL_COMPLETED  = 0x08;
    public static final int STATE_LEVEL_FAILED     = 0x09;
    public static final int STATE_BACK_TO_MENU     = 0x05;

    public long startTime;
    /**
     * Read by update as the raw elapsed milliseconds, then overwritten with the same value clamped
     * to 100..250.
     */
    public long frameDelay;
    public int frameCount;
    public int stage;
    public int level;
    public int score;
    public int lives;
    public boolean levelCompleted;
    public int credits;
    public int attempts;
    public GameLogic game;
    /**
     * Cleared after the first loadImages, so later visits to the loading state skip asset loading.
     */
    public boolean needsInit = true;
    public int selectedLevel;
    public int levelIndex;
    /**
     * While true, paint draws the game with a centred loading box instead of the normal view.
     */
    public boolean showingDialog = false;
    /**
     * One-shot request, only honoured while showingDialog is set, for paint to clear the whole
     * screen.
     */
    public boolean backgroundDirty = false;
    /**
     * One-shot flag: the next game paint sets game.dirtyFlags to 0xff and then clears it.
     */
    public boolean fadeIn = false;
    public GameScreen canvas;
    private DataOutputStream dos;
    private ByteArrayOutputStream bos;
    /**
     * Row 0 is the drawing origin and row 1 the width and height of the drawable area; setCanvas
     * fills it, and drawClipped takes it as its matrix.
     */
    public int[][] screenBounds;
    private GameMidlet midlet;

    /**
     * One pixel array per phase sheet, in ARGB 4444 form, filled by loadImages.
     */
    public short[][] framePixels = new short[6][];
    public Object lock = new Object();

    /**
     * Caches the last level loaded, stored as resource id minus 14; -1 means none, so the first
     * loadLevel always reads.
     */
    public int loadedLevel = -1;
    /**
     * A single 1400-int buffer of resampled x,y pairs, reused by every level load.
     */
    public int[][] levelData = new int[1][];
    /**
     * Raw x,y pairs read from a level resource, at most 50 pairs.
     */
    public int[] tempData = new int[100];
    public int pointCount = 0;

    /**
     * Indexed by a 1-based colour number from the level table, minus one, in paintBackground.
     */
    public static final int[] BACKGROUND_COLORS = {
        0x663300, 0x330066, 0x663300, 0x003333, 0x003333, 0x003333, 0x330066, 0x663300, 0x330066, 0x330066, 0x003333, 0x663300, 0x000000
    };

    /**
     * enterState compares this with state so that each dialog is shown only on an actual change.
     */
    public int previousState;
    public int state;
    /**
     * Set by setState and cleared by tick after enterState runs.
     */
    public boolean stateChanged;

    public int keysPressed;
    public int keysHeld;
    public int keysReleased;

    /**
     * Mode 1 returns to screen 1; any other mode goes to the high-score check.
     */
    public int exitMode;

    /**
     * Static scratch points for computeControlPoints, shared by every call and every instance.
     */
    public static int[] pointA = new int[2];
    public static int[] pointB = new int[2];
    public static int[] pointC = new int[2];
    public static int[] pointD = new int[2];
    public static int[] pointE = new int[2];
    public static int[] pointF = new int[2];
    public static int[] pointG = new int[2];
    public static int[] pointH = new int[2];
    public static int[] pointI = new int[2];
    public static int[] pointJ = new int[2];
    public static int[] pointK = new int[2];
    public static int[] pointL = new int[2];
    public static int[] pointM = new int[2];

    /**
     * Summed by getSegmentOffset to skip over earlier groups.
     */
    public static final int[] SEGMENT_LENGTHS = { 5, 5, 5, 6, 6, 6, 7, 7, 7, 7, 7, 7, 1 };

    public static final int[] PIECE_COLORS = {
        0xFF0000, 0xF9EE00, 0x00F900, 0x0000FF, 0xD200E9, 0xDBDBDB,
    };

    public String message = null;

    /**
     * slots[i] is the list node paired with slotData[i]; tracks works the same way with trackData.
     */
    public ListNode[] slots = new ListNode[MAX_SLOTS];
    public String[] slotNames = new String[MAX_SLOTS];
    public ListNode[] tracks = new ListNode[MAX_TRACKS];
    public char[] keyChars = new char[50];
    public Image[] images = new Image[13];
    public int[] imageWidths = new int[13];
    public int[] imageHeights = new int[13];

    public Sprite[] blocks;
    public Tween[] actors;
    public int[][] slotData;
    public int[][] trackData;

    /**
     * Heads of the free lists; resetPools puts every pooled object back on them.
     */
    public ListNode freeBlocks = new ListNode();
    public ListNode freeActors = new ListNode();
    public ListNode freeSlotData = new ListNode();
    public ListNode freeTrackData = new ListNode();

    /**
     * Serial source for acquireBlock; it is zeroed only in initPools.
     */
    public int blockCount;

    /**
     * Created on first use in randomInt and seeded from the clock.
     */
    private static Random random = null;

    /**
     * Only stores the midlet and creates the game logic with a back reference; screenBounds stays
     * zero until setCanvas runs.
     */
    public GameScreen2(GameMidlet midlet)
    {
        this.midlet = midlet;

        screenBounds = new int[2][2];

        game = new GameLogic(this);
    }

    /**
     * Loads five single images and six phase sheets, then converts each sheet to pixels and drops
     * the Image. Afterwards it computes frame sizes, builds the pools and game objects, and gives
     * Sprite its frame size and assets. The game pools are only usable after this runs.
     */
    public final void loadImages() {

        Image mi = null;
        Graphics g = null;

        images[0] = GameMidlet.app.getImage(6, 0);
        images[1] = GameMidlet.app.getImage(4, 0);
        images[2] = GameMidlet.app.getImage(5, 0);
        images[3] = GameMidlet.app.getImage(7, 0);
        images[4] = GameMidlet.app.getImage(14, 0);

        final int MAX_PHASE = 6;

        for (int i = 0; i < MAX_PHASE; i++) {
            images[5 + i] = GameMidlet.app.getImage(8, i);

            int width = images[5 + i].getWidth();
            int height = images[5 + i].getHeight();
            // One scratch image is created at the first sheet's size, and every later sheet is
            // drawn into it.
            if (mi == null) {
                mi = Image.createImage(width, height);
                g = mi.getGraphics();
            }

            // The magenta fill makes empty sheet areas come out as the key colour that is replaced
            // below.
            g.setColor(0xff00ff);
            g.fillRect(0, 0, width, height);
            g.drawImage(images[5 + i], 0, 0, Graphics.TOP | Graphics.LEFT);

            // Each sheet holds 6 frames stacked vertically, so one frame is a sixth of the height.
            imageHeights[5 + i] = height / MAX_PHASE;
            imageWidths[5 + i] = width;

            framePixels[i] = new short[width * height];
            DirectUtils.getDirectGraphics(g).getPixels(framePixels[i], 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);

            // turn the magenta key colour into a transparent pixel
            int count = framePixels[i].length;
            for (int px = 0; px < count; px++) {
                // In ARGB 4444, 0xff0f is opaque magenta; 0x0f0f keeps the colour with alpha 0.
                if (framePixels[i][px] == (short) 0xff0f) {
                    framePixels[i][px] = 0xf0f;
                }
            }
            // The Image is dropped once its pixels are copied, so releaseResource and gc can
            // reclaim the sheet.
            images[5 + i] = null;
        }

        GameMidlet.app.releaseResource(1, 8);
        System.gc();

        // Sets default sizes for the images still held; the lines after it override the sheets
        // that hold several frames.
        for (int i = 0; i <= images.length - 1; ++i) {

            if (images[i] != null) {
                imageWidths[i] = images[i].getWidth();
                if (i >= 5 && i <= 10) {
                    imageHeights[i] = images[i].getHeight() / 6;
                } else {
                    imageHeights[i] = images[i].getHeight();
                }
            }
        }
        // Image 4 holds 10 frames side by side; images 1 and 2 hold 4 and 2 rows.
        imageWidths[4] = images[4].getWidth() / 10;
        imageHeights[1] = images[1].getHeight() / 4;
        imageHeights[2] = images[2].getHeight() / 2;
        imageHeights[3] = images[3].getHeight() / 1;

        initPools();
        game.initObjects();

        // Sprite takes its frame size from the first phase sheet.
        Sprite.frameWidth = imageWidths[5];
        Sprite.frameHeight = imageHeights[5];
        Sprite.bindAssets(this);
    }

    /**
     * Must run before drawing, because drawClipped and paint rely on screenBounds and canvas.
     */
    public final void setCanvas(GameScreen canvas) {
        this.canvas = canvas;

        screenBounds[0][0] = 0;
        screenBounds[0][1] = 0;
        screenBounds[1][0] = GameScreen.clipWidth;
        screenBounds[1][1] = GameScreen.clipHeight;
    }

    /**
     * Clears the frame counter, delay and all three key masks; the flag argument is not read.
     */
    public final void reset(final boolean b) {
        this.frameCount = 0;
        this.frameDelay = 0L;
        this.keysPressed = 0;
        this.keysHeld = 0;
        this.keysReleased = 0;
    }

    /**
     * Sends the raw elapsed time to game.tick but the clamped value to handleKey; for example, 40
     * ms gives tick(40) and handleKey(..., 100). It then acts on the status code in
     * game.skipTicks.
     */
    public final void update()
    {
        int deltaMs = (int) frameDelay;
        frameDelay = Math.max(frameDelay, 100L);
        frameDelay = Math.min(frameDelay, 250L);

        try {
            game.tick(deltaMs);
            game.handleKey(this.keysPressed, this.keysHeld, this.keysReleased, (int) frameDelay);

            // Status 1 scores the round and opens a result dialog, 2 and 5 clear the status (5
            // also saves), and 3 and 4 store the score and fail the level.
            int status = game.skipTicks;
            switch (status) {
                case 1: {
                    int[] stats = this.game.roundStats;
                    final int rawScore = stats[0];
                    final int duration = this.game.roundDuration();
                    final int n = this.game.scoreFor(rawScore, duration);
                    this.game.addScore(n, false);

                    // When the midlet save reports false, the game-completed dialog is chosen;
                    // handleCommand later moves on from it to the level-completed dialog.
                    if (!this.midlet.saveGame(true)) {
                        this.setState(STATE_GAME_COMPLETED);
                        break;
                    }
                    this.setState(STATE_LEVEL_COMPLETED);
                    break;
                }

                case 2: {
                    this.game.clearSkip();
                    break;
                }

                case 3:
                case 4: {
                    this.score = this.game.score;
                    // Only status 3 counts an attempt and saves through the midlet; both 3 and 4
                    // write the local record.
                    if (status == 3) {
                        ++this.attempts;
                        this.midlet.saveGame(false);
                    }

                    this.saveGame();
                    this.setState(STATE_LEVEL_FAILED);
                    break;
                }

                case 5: {
                    this.midlet.saveGame(false);
                    this.game.clearSkip();
                    break;
                }

                default:
                    break;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Pauses the canvas before asking the midlet for screen 44 with the given text and title.
     */
    public final void showInfo(String msg, boolean soft, String title) {
        canvas.pause();
        midlet.showScreenWithDetail(44, msg, soft, title);
    }

    /**
     * Pending state entry runs before the dispatch, so a state set during one tick takes effect on
     * the next tick.
     */
    public final void tick() {

        if (stateChanged) {
            enterState();
            stateChanged = false;
        }

        switch (state) {
            case STATE_MENU:
                return;
            case STATE_GAME:
                update();
                // Pressed and released are one-frame edge masks, cleared after each update;
                // keysHeld persists until reset.
                keysPressed = 0;
                keysReleased = 0;
                canvas.repaint();
                break;
            case STATE_LOADING:
                // The loading state lasts a single tick before play is requested.
                setState(STATE_GAME);
                return;
            default:
                break;
        }
    }

    /**
     * Stores the mode and releases the canvas before picking the next screen.
     */
    public final void leaveGame(int mode) {
        this.exitMode = mode;
        canvas.release();
        if (this.exitMode == 1) {
            midlet.setScreen(1);
            return;
        }
        // Any mode other than 1 picks screen 29 when the score qualifies for the high-score table,
        // and screen 30 otherwise.
        if (midlet.qualifiesForHighScore(score, levelIndex)) {
            midlet.setScreen(29);
            return;
        }
        midlet.setScreen(30);
    }

    /**
     * Returns 24 only when dismissing the level-completed dialog, which resumes play behind a
     * loading box. In every other case it returns -1 and runs enterState at once.
     */
    public final int handleCommand(int command) {
        int next = -1;
        switch (state) {
            case STATE_GAME_COMPLETED:
                setState(STATE_LEVEL_COMPLETED);
                break;
            case STATE_LEVEL_COMPLETED:
                showingDialog = true;
                GameMidlet.activeApp.stopSounds();
                game.clearSkip();
                setState(STATE_GAME);
                next = 24;
                break;
            case STATE_LEVEL_FAILED:
                game.clearSkip();
                setState(STATE_BACK_TO_MENU);
                break;
            default:
                break;
        }
        if (next == -1) {
            enterState();
        }
        return next;
    }

    /**
     * A repeat request for the state already pending is ignored, so previousState is not
     * overwritten. For example, from GAME, setState(LEVEL_FAILED) twice before tick leaves
     * previousState as GAME.
     */
    public final void setState(int newState) {
        if (!stateChanged || newState != state) {
            previousState = state;
            state = newState;
            stateChanged = true;
        }
    }

    /**
     * Result dialogs open only when state differs from previousState. Entering play clears all key
     * masks, and entering loading loads assets once before handing control back to the midlet.
     */
    public final void enterState() {
        boolean changed = state != previousState;
        switch (state) {
            case STATE_GAME:
                keysPressed = 0;
                keysHeld = 0;
                keysReleased = 0;
                return;
            case STATE_BACK_TO_MENU:
                leaveGame(0);
                break;
            case STATE_GAME_COMPLETED:
                if (changed) {
                    showInfo(Texts.GAME_COMPLETED_TEXT, false, Texts.GAME_COMPLETED_TITLE);
                    return;
                }
                break;
            case STATE_LEVEL_COMPLETED:
                if (changed) {
                    showInfo(buildStatsText(), false, Texts.LEVEL_COMPLETED_TITLE);
                    return;
                }
                break;
            case STATE_LEVEL_FAILED:
                if (changed) {
                    showInfo(buildSummaryText(), false, Texts.LEVEL_FAILED_TITLE);
                    return;
                }
                break;
            case STATE_LOADING:
                if (needsInit) {
                    loadImages();
                    needsInit = false;
                }
                midlet.leaveGame();
                return;
            default:
                break;
        }
    }

    /**
     * The left arrow appears past the first level, and the right arrow while selectedLevel <
     * min(attempts, 11), so levels run 0..11. The pack is selectedLevel / (12 / pack count); for
     * example, with 4 packs, level 7 falls in pack 2.
     */
    public final String buildLevelText() {
        String s = selectedLevel > 0 ? "<< " : "     ";
        s += Texts.LEVEL_LABEL + " " + (selectedLevel + 1);
        s += selectedLevel < Math.min(attempts, 11) ? " >>" : "     ";
        s += "\n\n" + Texts.PACK_NAMES[selectedLevel / (12 / Texts.PACK_NAMES.length)];
        s += "\n\n" + Texts.LEVEL_DESCRIPTIONS[selectedLevel];
        return s;
    }

    /**
     * Always returns the shared buffer, whatever index is passed.
     */
    public final int[] getLevelData(int index) {
        return levelData[0];
    }

    /**
     * Maps the level number to a resource id and returns early when that level is already cached,
     * leaving laneSlots unchanged. Otherwise it reads int pairs after a 2-byte skip, resamples
     * them into levelData[0], and stores the point count in game.laneSlots[index].
     */
    public final void loadLevel(int level, int index)
    {
        DataInputStream is = null;
        int elements = 0;
        int realIndex = toLevelIndex(level);
        if (loadedLevel == realIndex - 0x000e)
            return;

        loadedLevel = realIndex - 0x000e;
        is = GameMidlet.app.getDataInput(5, realIndex);

        try
        {
            is.skip(2);
            if (levelData[0] == null)
                levelData[0] = new int[1400];
            // reads coordinate pairs until the stream runs out
            while (true)
            {
                // The loop ends only through an exception: end of stream, or passing the 100 ints
                // of tempData.
                tempData[elements] = is.readInt();
                tempData[elements + 1] = is.readInt();
                elements += 2;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception ec)
            {
            }
        }
        // elements counts ints, not pairs; fitCurve halves it itself.
        pointCount = fitCurve(levelData[0], tempData, elements);
        game.laneSlots[index] = pointCount;
    }

    public final void paint(Graphics g)
    {
        // During loading, only a black screen with red loading text is drawn.
        if (state == STATE_LOADING) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameScreen.clipWidth, GameScreen.clipHeight);
            g.setColor(0xff0000);
            g.drawString(Texts.LOADING, GameScreen.clipWidth >> 1, GameScreen.clipHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        if (showingDialog) {
            g.setColor(0x000000);
            if (backgroundDirty) {
                g.fillRect(0, 0, GameScreen.clipWidth, GameScreen.clipHeight);
                backgroundDirty = false;
            }

            game.paint(g);
            final int textWidth = GameScreen.plainFont.stringWidth(Texts.LOADING);
            final int textHeight = GameScreen.plainFont.getHeight();
            // Black box, 10 px larger than the text in each direction, centred on screen.
            g.fillRect(GameScreen.clipWidth / 2 - (textWidth + 10) / 2, GameScreen.clipHeight / 2 - (textHeight + 10) / 2,
                    textWidth + 10, textHeight + 10);
            g.setColor(0xff0000);
            g.drawString(Texts.LOADING, GameScreen.clipWidth >> 1, (GameScreen.clipHeight >> 1) - textHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // Result dialogs keep the game drawn beneath them.
        if (state == STATE_GAME || state == STATE_LEVEL_FAILED || state == STATE_LEVEL_COMPLETED) {
            game.paint(g);
            if (fadeIn) {
                game.dirtyFlags = 0xff;
                fadeIn = false;
            }
        }
    }

    /**
     * Colour number comes from levelTable[2 + level*2]; the fill starts below the height of image
     * 0. The x, y and width arguments are not read.
     */
    public final void paintBackground(final Graphics g, int x, int y, int width) {
        g.setColor(BACKGROUND_COLORS[game.levelTable[2 + game.level * 2 + 0] - 1]);
        g.fillRect(0, imageHeights[0], GameScreen.clipWidth, GameScreen.clipHeight);
    }

    /**
     * Passes gameOver=true, so record 4 of s.dat receives only attempts, credits and marker 41.
     */
    public final void saveGame()
    {
        writeRecord("s.dat", 4, serializeState(true, false));
    }

    /**
     * Layout: attempts, credits, then marker 41 alone or marker 42 followed by score, 9 stats,
     * stage, level, lives and the completed flag. That is 12 or 65 bytes, and restoreState reads
     * fields in the same order.
     */
    public final byte[] serializeState(boolean gameOver, boolean completed)
    {
        byte[] data = null;

        try
        {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            // Clearing the last level raises attempts only when stage + 1 exceeds it.
            if (completed && game.isLastLevel() && game.stage + 1 > attempts)
                ++attempts;

            dos.writeInt(attempts);
            if (completed)
                credits = 3;
            dos.writeInt(credits);

            // A save that is not a completion switches to the game-over form once credits or lives
            // reach zero or below.
            if (!completed && (credits <= 0 || game.lives <= 0))
                gameOver = true;

            if (!gameOver)
            {
                dos.writeInt(42);

                // The fields are copied from the game only when a full save is written.
                stage = game.stage;
                level = game.level;
                score = game.score;
                lives = game.lives;
                levelCompleted = completed;

                dos.writeInt(score);
                int[] stats = game.savedStats;
                for (int i = 0; i < 9; i++)
                    dos.writeInt(stats[i]);

                dos.writeInt(stage);
                dos.writeInt(level);
                dos.writeInt(lives);
                dos.writeBoolean(levelCompleted);
            }
            else
                dos.writeInt(41);
        }
        catch (IOException e)
        {
        }
        data = bos.toByteArray();
        return data;
    }

    /**
     * Always reads attempts and credits, and applies the rest to the game only when the marker is
     * 42 and restore is true. It returns true for marker 42 even when restore is false, so callers
     * can check for a save without applying it. An IOException may leave fields partly updated.
     */
    public final boolean restoreState(DataInputStream dis, boolean restore)
    {
        boolean savedData = false;

        try
        {
            attempts = dis.readInt();
            credits = dis.readInt();

            int i = dis.readInt();

            if (i == 42)
            {
                if (restore)
                {
                    score = dis.readInt();
                    int[] stats = game.savedStats;
                    for (i = 0; i < 9; i++)
                        stats[i] = dis.readInt();

                    stage = dis.readInt();
                    level = dis.readInt();
                    lives = dis.readInt();
                    levelCompleted = dis.readBoolean();

                    game.stage = stage;
                    game.level = level;
                    game.addScore(score, false);
                    game.lives = lives;

                    game.saveStats(stats);
                }

                savedData = true;
            }
        }
        catch (IOException e)
        {
        }

        return savedData;
    }

    // Resamples the curve through the input points into points about 1024 (fixed point) apart.
    public static final int fitCurve(int[] output, int[] input, int length) {
        final int[] a = new int[2], b = new int[2], ab = new int[2];
        int maxIndex = length / 2;
        int count = 0;

        if (input == null || maxIndex < 4)
            return count;

        int start = 3072;
        computeControlPoints(a, length, input, 3, 3072 - FixedMath.alignTo1024(3072));

        int t;
        for (; start < maxIndex << 10; start = t)
        {
            int len = 0;
            t = start;
            // Steps forward one whole unit at a time until the chord from a reaches 1024 or the
            // end is hit; at the end, no point is emitted and the outer loop stops.
            for (; len < 1024 && t < maxIndex << 10; len = FixedMath.length(ab))
            {
                if ((t += 1024) > maxIndex << 10)
                    t = maxIndex << 10;
                computeControlPoints(b, length, input, t >> 10, t - FixedMath.alignTo1024(t));
                FixedMath.subtract(ab, b, a);
            }

            if (len >= 1024)
            {
                // binary search for the position whose distance is close to 1024
                int step = t - start >> 1;
                int mid = start + step;
                while (step > 0)
                {
                    step >>= 1;
                    computeControlPoints(b, length, input, mid >> 10, mid - FixedMath.alignTo1024(mid));
                    FixedMath.subtract(ab, b, a);
                    int dist = FixedMath.length(ab);
                    if (dist > 1024 && dist - 1024 < 256)
                        break;
                    if (dist > 1024)
                    {
                        mid -= step;
                        continue;
                    }
                    mid += step;
                }

                computeControlPoints(b, length, input, mid >> 10, mid - FixedMath.alignTo1024(mid));
                output[count << 1] = b[0];
                output[(count << 1) + 1] = b[1];
                count++;

                a[0] = b[0];
                a[1] = b[1];
                // The next search begins at the emitted position, and a moves to that point.
                t = mid;
            }
        }

        return count;
    }

    /**
     * Blends four consecutive points, pts[base-6..base+1], in fixed steps, with threshold/1024 as
     * the position in the segment. Nothing is written to dst when base >= nPoints + 2, so dst
     * keeps its previous value.
     */
    public static final void computeControlPoints(int[] dst, int nPoints, int[] pts, int segment, int threshold) {
        int base = segment * 2;
        if (base >= nPoints + 2)
            return;

        // 682 and 341 are about 2/3 and 1/3 of 1024.
        interpSubVector(pointA, pts[base - 6], pts[base - 5], pts[base - 4], pts[base - 3], 682);

        pointB[0] = pts[base - 4];
        pointB[1] = pts[base - 3];

        interpSubVector(pointC, pts[base - 4], pts[base - 3], pts[base - 2], pts[base - 1], 341);
        interpSubVector(pointD, pts[base - 4], pts[base - 3], pts[base - 2], pts[base - 1], 682);

        pointE[0] = pts[base - 2];
        pointE[1] = pts[base - 1];

        interpSubVector(pointF, pts[base - 2], pts[base - 1], pts[base], pts[base + 1], 341);

        interpSubVector(pointG, pointA[0], pointA[1], pointB[0], pointB[1], threshold);
        interpSubVector(pointH, pointC[0], pointC[1], pointD[0], pointD[1], threshold);
        interpSubVector(pointI, pointE[0], pointE[1], pointF[0], pointF[1], threshold);
        // The 512 weights take exact midpoints between neighbouring blended points.
        interpSubVector(pointL, pointG[0], pointG[1], pointH[0], pointH[1], 512);
        interpSubVector(pointM, pointH[0], pointH[1], pointI[0], pointI[1], 512);
        interpSubVector(pointJ, pointL[0], pointL[1], pointH[0], pointH[1], threshold);
        interpSubVector(pointK, pointH[0], pointH[1], pointM[0], pointM[1], threshold);

        interpSubVector(dst, pointJ[0], pointJ[1], pointK[0], pointK[1], threshold);
    }

    /**
     * Linear blend: dst = first + multiplier*(second - first) >> 10, so 0 gives the first point
     * and 1024 the second. For example, from 100 to 400 with 341: 100 + (102300 >> 10) = 199. The
     * shift rounds toward negative infinity.
     */
    public static final void interpSubVector(final int[] dst, final int currentX, final int currentY, final int lastIndex, final int lastPosition, final int multiplier)
    {
        dst[0] = currentX + (((multiplier) * (lastIndex - currentX)) >> 10);
        dst[1] = currentY + (((multiplier) * (lastPosition - currentY)) >> 10);
    }

    /**
     * Trims the destination rectangle to the area in matrix, moving the source offsets when x or y
     * is negative. For example, x=-5 and width=20 become x=0, width=15 and xOffs=5. It then limits
     * the result to the image, with dimensions swapped for 90 and 270. The previous clip is always
     * restored, even when img is null.
     */
    public static final void drawClipped(Graphics g, Image img, int[][] matrix, int x, int y, int width, int height, int xOffs, int yOffs, int trans) {

        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();

        if (img != null) {
            if (x < 0) {
                width += x;
                xOffs -= x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                yOffs -= y;
                y = 0;
            }

            if (x + width > matrix[1][0]) {
                width = matrix[1][0] - x;
            }
            if (y + height > matrix[1][1]) {
                height = matrix[1][1] - y;
            }

            int imageWidth = img.getWidth();
            int imageHeight = img.getHeight();

            if (trans == 90 || trans == 270) {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }

            if (xOffs + width > imageWidth) {
                width = imageWidth - xOffs;
            }
            if (yOffs + height > imageHeight) {
                height = imageHeight - yOffs;
            }

            if (width > 0 && height > 0) {
                g.setClip(matrix[0][0] + x, matrix[0][1] + y, width, height);
                GameScreen.drawImageDirect(g, img, matrix[0][0] + x - xOffs, matrix[0][1] + y - yOffs, Graphics.TOP | Graphics.LEFT, trans);
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Adds 13 plus the last decimal digit to the leading digits, plus one when they exceed 5 and
     * one more when they exceed 9. For example, 72 gives 15 + 7 + 1 = 23. A single-digit level
     * throws NumberFormatException because the leading part is empty.
     */
    public static final int toLevelIndex(final int level) {
        final String n = "" + level;
        final int offset = 13 + Integer.parseInt(n.substring(n.length() - 1));

        int levelIndex = offset;
        final int t = Integer.parseInt(n.substring(0, n.length() - 1));
        levelIndex += t;
        if (t > 5) {
            levelIndex++;
        }
        if (t > 9) {
            levelIndex++;
        }
        return levelIndex;
    }

    /**
     * Ids start at 1, so id 1 maps to 28; getPackOffset does the same from 41.
     */
    public static final int getRowOffset(int id) {
        return 28 + id - 1;
    }

    public static final int getPackOffset(int id) {
        return 41 + id - 1;
    }

    /**
     * Adds the lengths of groups before p; for example, p=3 and v=2 give 54 + 5 + 5 + 1 = 65.
     */
    public static final int getSegmentOffset(final int p, final int v) {
        int offs = 54;
        for (int i = 0; i < p - 1; i++) {
            offs += SEGMENT_LENGTHS[i];
        }
        return offs + v - 1;
    }

    /**
     * The score line subtracts the time bonus, which is listed on its own line. Times are seconds
     * formatted m:ss, so 125 shows as 2:05, and tries display stats[5] + 1.
     */
    public final String buildStatsText()
    {
        String s = "";
        int[] stats = this.game.roundStats;
        final int time = stats[0];
        final int parTime = this.game.roundDuration();
        final int bonus = this.game.scoreFor(time, parTime);
        s += Texts.SCORE_LABEL + (this.game.scoreDelta() - bonus) + "\n";
        s += Texts.COLLECTED_LABEL + stats[4] + "\n";
        s += Texts.HITS_LABEL + stats[2] + "\n";
        s += Texts.MISSES_LABEL + stats[3] + "\n";
        s += Texts.COMBO_LABEL + stats[7] + "\n";
        s += Texts.TRIES_LABEL + (stats[5] + 1) + "\n\n";
        s += Texts.TIME_LABEL + time / 60 + ":" + (time % 60 < 10 ? "0" : "") + time % 60 + "\n";
        s += Texts.PAR_TIME_LABEL + parTime / 60 + ":" + (parTime % 60 < 10 ? "0" : "") + parTime % 60 + "\n";
        if (bonus > 0) {
            s += Texts.TIME_BONUS_LABEL + bonus + "\n\n";
        }
        else {
            s += Texts.NO_BONUS_LABEL + "\n\n";
        }
        return s;
    }

    /**
     * Uses the saved totals and the game's running score rather than the last round's figures.
     */
    public final String buildSummaryText() {
        String s = "";
        int[] stats = game.savedStats;
        final int time = stats[0];

        s += Texts.SCORE_LABEL + game.score + "\n";
        s += Texts.COLLECTED_LABEL + stats[4] + "\n";
        s += Texts.HITS_LABEL + stats[2] + "\n";
        s += Texts.MISSES_LABEL + stats[3] + "\n";
        s += Texts.COMBO_LABEL + stats[7] + "\n";
        s += Texts.TRIES_LABEL + (stats[5] + 1) + "\n\n";
        s += Texts.TOTAL_TIME_LABEL + time / 60 + ":" + (time % 60 < 10 ? "0" : "") + time % 60 + "\n\n";

        return s;
    }

    /**
     * Allocates every pooled object and list node, then lets resetPools link them; it always
     * returns true.
     */
    public final boolean initPools()
    {
        blocks = new Sprite[MAX_BLOCKS];
        actors = new Tween[MAX_ACTORS];
        slotData = new int[MAX_SLOTS][MAX_SLOT_SIZE];
        trackData = new int[MAX_TRACKS][7];

        for (int i = 0; i < MAX_BLOCKS; ++i) {
            blocks[i] = new Sprite(this);
        }
        for (int i = 0; i < MAX_ACTORS; ++i) {
            actors[i] = new Tween(this);
        }
        for (int i = 0; i < MAX_SLOTS; ++i) {
            slots[i] = new ListNode();
        }
        for (int i = 0; i < MAX_TRACKS; ++i) {
            tracks[i] = new ListNode();
        }

        resetPools();
        blockCount = 0;

        return true;
    }

    /**
     * Returns null when the free list is empty; the serial counter advances on every call either
     * way.
     */
    public final Sprite acquireBlock() {
        Sprite block = null;
        ListNode node;
        if ((node = ListNode.removeFirst(freeBlocks)) != null) {
            block = (Sprite) node.value;
        }
        blockCount++;
        Sprite.setSerial(block, blockCount);
        return block;
    }

    /**
     * Unlinks the block from its current list before resetting it and putting it back on the free
     * list.
     */
    public final void releaseBlock(Sprite l) {
        if (l != null) {
            Sprite.unlink(l);
            Sprite.reset(l);
            Sprite.attach(l, freeBlocks);
        }
    }

    /**
     * Returns null when all MAX_ACTORS actors are in use; nothing else tracks how many are taken.
     */
    public final Tween acquireActor() {
        Tween actor = null;
        ListNode node;
        if ((node = ListNode.removeFirst(freeActors)) != null) {
            actor = (Tween) node.value;
        }

        return actor;
    }

    public final void releaseActor(Tween actor)
    {
        if (actor != null)
        {
            Sprite.unlink(actor);
            Tween.init(actor);
            Sprite.attach(actor, freeActors);
        }
    }

    /**
     * Returns null once all MAX_SLOTS arrays are taken.
     */
    public final int[] acquireSlot() {
        int[] slot = null;
        ListNode node;
        if ((node = ListNode.removeFirst(freeSlotData)) != null) {
            slot = (int[]) node.value;
        }

        return slot;
    }

    /**
     * Element 9 is kept while the rest is zeroed, because the same index is needed afterwards to
     * reinsert the array with its own node.
     */
    public final void releaseSlot(int[] actor) {
        if (actor != null)
        {
            ListNode.remove(slots[actor[9]]);

            // element 9 holds the slot's own index
            for (int i = 0; i < MAX_SLOT_SIZE; ++i) {
                if (i != 9) {
                    actor[i] = 0;
                }
            }

            ListNode.insertFirst(freeSlotData, slots[actor[9]], actor);
        }
    }

    /**
     * Returns null once all MAX_TRACKS arrays are taken.
     */
    public final int[] acquireTrack() {
        int[] track = null;
        ListNode node;
        if ((node = ListNode.removeFirst(freeTrackData)) != null) {
            track = (int[]) node.value;
        }

        return track;
    }

    /**
     * Element 6 survives the clearing, so the array goes back on the free list with its own node.
     */
    public final void releaseTrack(int[] track) {
        if (track != null) {
            ListNode.remove(tracks[track[6]]);

            // element 6 holds the track's own index
            for (int i = 0; i < 7; ++i) {
                if (i != 6) {
                    track[i] = 0;
                }
            }

            ListNode.insertFirst(freeTrackData, tracks[track[6]], track);
        }
    }

    /**
     * Clears every pooled object, stamps each slot and track array with its row index, empties the
     * free lists and refills them with all objects. It does not reset blockCount.
     */
    public final void resetPools()
    {
        int i;

        for (i = 0; i < MAX_BLOCKS; i++) {
            Sprite.reset(blocks[i]);
        }
        for (i = 0; i < MAX_ACTORS; i++) {
            Tween.init(actors[i]);
        }

        for (i = 0; i < MAX_SLOTS; i++) {
            for (int j = 0; j < MAX_SLOT_SIZE; ++j) {
                if (j != 9) {
                    slotData[i][j] = 0;
                } else {
                    slotData[i][j] = i;
                }
            }
        }
        for (i = 0; i < MAX_TRACKS; ++i) {
            for (int j = 0; j < 7; ++j) {
                if (j != 6) {
                    trackData[i][j] = 0;
                } else {
                    trackData[i][j] = i;
                }
            }
        }

        ListNode.reset(freeBlocks);
        ListNode.reset(freeActors);
        ListNode.reset(freeSlotData);
        ListNode.reset(freeTrackData);

        for (i = 0; i < MAX_BLOCKS; ++i) {
            Sprite.attach(blocks[i], freeBlocks);
        }

        for (i = 0; i < MAX_ACTORS; ++i) {
            Sprite.attach(actors[i], freeActors);
        }

        for (i = 0; i < MAX_SLOTS; ++i) {
            ListNode.insertFirst(freeSlotData, slots[i], slotData[i]);
        }

        for (i = 0; i < MAX_TRACKS; ++i) {
            ListNode.insertFirst(freeTrackData, tracks[i], trackData[i]);
        }
    }

    /**
     * max must be positive; zero throws ArithmeticException.
     */
    public static final int randomInt(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Record ids start at 1, so the store is padded with one-byte records until index exists; for
     * example, index 4 on an empty store adds four. It returns false after any exception and still
     * closes the store.
     */
    public static final boolean writeRecord(String name, int index, byte[] data) {
        boolean ok = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] filler = {0};
            // make sure the record exists before overwriting it
            while (store.getNumRecords() < index) {
                store.addRecord(filler, 0, filler.length);
            }
            store.setRecord(index, data, 0, data.length);
            store.closeRecordStore();
            return ok;
        } catch (Exception e) {
            ok = false;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closing) {
            }
        }
        return ok;
    }

    /**
     * Opening with create set makes an absent store empty, so a missing record ends in an
     * exception and a null result.
     */
    public static final byte[] readRecord(String name, int index) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            data = new byte[store.getRecordSize(index)];
            byte[] record = store.getRecord(index);
            System.arraycopy(record, 0, data, 0, data.length);
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Errors are ignored, including a store that does not exist.
     */
    public static final void deleteRecords(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the record cannot be read.
     */
    public static final DataInputStream getRecordStream(String name, int index) {
        DataInputStream stream = null;
        byte[] data;
        if ((data = readRecord(name, index)) != null) {
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }
        return stream;
    }

    /**
     * Opens without creating the store, so a missing store, like any other error, gives -1.
     */
    public static final int getAvailableSize(String name) {
        int size = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            size = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return size;
    }
}
