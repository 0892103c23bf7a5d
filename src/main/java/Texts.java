/*
 * Holds the game's UI strings and the resource-pack tables as static state. loadTexts fills every
 * string field from one DataInputStream in a fixed order, single strings first and then eight
 * arrays through readArray, so the stream must be written in exactly that order. flagBytes holds
 * one byte per resource of the non-empty groups back to back, so with resourceCounts group 5's run
 * begins at 26 (15 + 11) and group 6's at 156. A flag is a sum of bits: image 8's 100 is 64 + 32 +
 * 4, which is why MenuTest finds resources[1][8] as bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;

/*
 * Class Texts
 *
 * The game's texts, read from /lang.dat, and the tables of the resource pack.
 * lang.dat holds the strings in the order loadTexts reads them (writeUTF each);
 * a string array is a byte count followed by its strings.
 */

public final class Texts {

    // one flag byte per resource of groups 1..6: 64 = in the pack, 4 = read at start,
    // 32 = kept as bytes (not made an Image)
    public static final byte[] flagBytes = {
        // group 1: images 0..14
        0, 0, 68, 68, 68, 68, 68, 68, 100, 0, 0, 0, 0, 0, 68,
        // group 2: tones 0..10
        0, 0, 68, 68, 68, 68, 68, 68, 68, 68, 68,
        // group 5: level data 0..129: paths 14..27, level descriptors 28..40, stage tables 41..53,
        // level parameters 54..129; 41 and 54 are the read buffers of their ranges
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 64, 64, 64, 64, 64,
        64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
        64, 68, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 68, 64, 64, 64, 64, 64,
        64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
        64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
        64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
        64, 64, 64, 64, 64, 64, 64, 64, 64, 64,
        // group 6: piece palettes 0..5
        0, 68, 68, 68, 68, 68,
    };

    // resources per group; groups 0, 3 and 4 hold none
    public static final int[] resourceCounts = { 0, 15, 11, 0, 0, 130, 6 };

    /**
     * Each of these is null until loadTexts runs, then holds the string read at its turn in the
     * stream; names differing only in case, such as LEVEL_PREFIX and levelPrefix, are separate
     * entries with their own place in the stream.
     */
    public static String menuCommandLabel;
    public static String optionsCommandLabel;
    public static String okCommandLabel;
    public static String backCommandLabel;
    public static String playLabel;
    public static String scoresLabel;
    public static String settingsLabel;
    public static String aboutLabel;
    public static String optionsLabel;
    public static String resumeLabel;
    public static String returnLabel;
    public static String quitLabel;
    public static String playTitle;
    public static String mainMenuTitle;
    public static String pauseTitle;
    public static String statusTitle;
    public static String continueLabel;
    public static String nameTitle;
    public static String nameHint;
    public static String errorTitle;
    public static String errorText;
    public static String loadingText;
    public static String LOADING;
    public static String infoText;
    public static String aboutBody;
    public static String continueText;
    public static String newGameText;
    public static String LEVEL_LABEL;
    public static String LEVEL_PREFIX;
    public static String levelPrefix;
    public static String noneLeftText;
    public static String oneLeftText;
    public static String leftSuffix;
    public static String chainPrefix;
    public static String streakPrefix;
    public static String bonusSmall;
    public static String bonusMedium;
    public static String bonusLarge;
    public static String slowText;
    public static String aimText;
    public static String stopText;
    public static String REWARD_PREFIX;
    public static String LEVEL_COMPLETED_TITLE;
    public static String LEVEL_FAILED_TITLE;
    public static String GAME_COMPLETED_TITLE;
    public static String GAME_COMPLETED_TEXT;
    public static String SCORE_LABEL;
    public static String COLLECTED_LABEL;
    public static String HITS_LABEL;
    public static String MISSES_LABEL;
    public static String COMBO_LABEL;
    public static String TRIES_LABEL;
    public static String TIME_LABEL;
    public static String PAR_TIME_LABEL;
    public static String TIME_BONUS_LABEL;
    public static String NO_BONUS_LABEL;
    public static String TOTAL_TIME_LABEL;
    /**
     * Filled by readArray after all the single strings, in the order declared here; a count of
     * zero gives an empty array, not null.
     */
    public static String[] playItems;
    public static String[] pauseItems;
    public static String[] mainMenuItems;
    public static String[] confirmItems;
    public static String[] onLabels;
    public static String[] offLabels;
    public static String[] PACK_NAMES;
    public static String[] LEVEL_DESCRIPTIONS;

    /**
     * Each readUTF takes a two-byte length and then modified UTF-8, as writeUTF writes it. Only
     * the order tells one field from the next, so adding, dropping or swapping a line here shifts
     * every later field. If the stream ends early readUTF throws EOFException: fields read before
     * it keep their new values and the rest keep what they held.
     */
    public static final void loadTexts(DataInputStream in) throws IOException {
        menuCommandLabel = in.readUTF();
        optionsCommandLabel = in.readUTF();
        okCommandLabel = in.readUTF();
        backCommandLabel = in.readUTF();
        playLabel = in.readUTF();
        scoresLabel = in.readUTF();
        settingsLabel = in.readUTF();
        aboutLabel = in.readUTF();
        optionsLabel = in.readUTF();
        resumeLabel = in.readUTF();
        returnLabel = in.readUTF();
        quitLabel = in.readUTF();
        playTitle = in.readUTF();
        mainMenuTitle = in.readUTF();
        pauseTitle = in.readUTF();
        statusTitle = in.readUTF();
        continueLabel = in.readUTF();
        nameTitle = in.readUTF();
        nameHint = in.readUTF();
        errorTitle = in.readUTF();
        errorText = in.readUTF();
        loadingText = in.readUTF();
        LOADING = in.readUTF();
        infoText = in.readUTF();
        aboutBody = in.readUTF();
        continueText = in.readUTF();
        newGameText = in.readUTF();
        LEVEL_LABEL = in.readUTF();
        LEVEL_PREFIX = in.readUTF();
        levelPrefix = in.readUTF();
        noneLeftText = in.readUTF();
        oneLeftText = in.readUTF();
        leftSuffix = in.readUTF();
        chainPrefix = in.readUTF();
        streakPrefix = in.readUTF();
        bonusSmall = in.readUTF();
        bonusMedium = in.readUTF();
        bonusLarge = in.readUTF();
        slowText = in.readUTF();
        aimText = in.readUTF();
        stopText = in.readUTF();
        REWARD_PREFIX = in.readUTF();
        LEVEL_COMPLETED_TITLE = in.readUTF();
        LEVEL_FAILED_TITLE = in.readUTF();
        GAME_COMPLETED_TITLE = in.readUTF();
        GAME_COMPLETED_TEXT = in.readUTF();
        SCORE_LABEL = in.readUTF();
        COLLECTED_LABEL = in.readUTF();
        HITS_LABEL = in.readUTF();
        MISSES_LABEL = in.readUTF();
        COMBO_LABEL = in.readUTF();
        TRIES_LABEL = in.readUTF();
        TIME_LABEL = in.readUTF();
        PAR_TIME_LABEL = in.readUTF();
        TIME_BONUS_LABEL = in.readUTF();
        NO_BONUS_LABEL = in.readUTF();
        TOTAL_TIME_LABEL = in.readUTF();
        // The arrays come last and each carries its own count byte, so a three-entry playItems
        // takes one count byte and three UTF strings before pauseItems' count byte.
        playItems = readArray(in);
        pauseItems = readArray(in);
        mainMenuItems = readArray(in);
        confirmItems = readArray(in);
        onLabels = readArray(in);
        offLabels = readArray(in);
        PACK_NAMES = readArray(in);
        LEVEL_DESCRIPTIONS = readArray(in);
    }

    private static String[] readArray(DataInputStream in) throws IOException {
        // readByte is signed, so only counts 0 to 127 give an array; a stored byte of 200 reads as
        // -56 and the allocation throws NegativeArraySizeException.
        String[] texts = new String[in.readByte()];
        for (int i = 0; i < texts.length; i++) {
            // The first string after the count lands in texts[0].
            texts[i] = in.readUTF();
        }
        return texts;
    }
}
