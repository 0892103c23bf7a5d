/*
 * Runs the whole game as a MIDlet. It loads the language texts and two packed resource files,
 * shows a progress form while loading, and then builds the game canvas and its state object.
 * Navigation uses numbered screen codes: setScreen builds each screen, mostly inside one shared
 * ListCanvas, and commandAction maps each command on the current screen to the next code.
 * previousScreen records where back should lead. High scores, option flags and the saved game are
 * kept in record store "s.dat": record 1 holds an init marker, 2 the scores and player name, 3 the
 * options and 4 the game state.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Listens for commands from every displayed screen, so commandAction must tell screens apart by
 * currentScreen rather than by which displayable sent the command.
 */
public final class GameMidlet extends MIDlet implements CommandListener, Runnable {

    public int splashStep;
    public boolean splashSkipped;
    /**
     * Screen code last passed to setScreen. Its starting value of -4 and the loading code -3 make
     * commandAction ignore all commands.
     */
    public int currentScreen;
    /**
     * Screen that the back command returns to. setScreen saves the old code here only when the
     * screen changes, and several screens then overwrite it with a fixed parent.
     */
    private int previousScreen;

    /**
     * Static and non-null once initApp has run, which is how startApp knows a later call is a
     * resume. releaseGame clears it.
     */
    public static Display display;
    public GameScreen gameScreen;
    public GameScreen2 game;
    public static GameMidlet app;
    /**
     * Set only in startGame, so playSoundEffect stays silent until loading has finished.
     */
    public static GameMidlet activeApp;
    public ListCanvas menu;

    private TextField nameField;

    public Command menuCommand;
    public Command optionsCommand;
    public Command okCommand;
    public Command backCommand;
    public Command decreaseCommand;
    public Command increaseCommand;

    /**
     * Result of the last loadGame(false) from the Play entry. It decides whether screen 11 leads
     * to the continue screen 12 or straight to level selection.
     */
    private boolean hasSavedGame;
    /**
     * True when the first entry of screen 11 was chosen; leaveGame branches on it.
     */
    public boolean newGame;

    /**
     * Message shown by screens 34, 35 and 44, filled by the showScreenWith methods just before
     * setScreen.
     */
    public String pendingText;
    public String pendingTitle;

    /**
     * Index 0 is the sound switch checked by playSound. Only that entry is listed on the options
     * screen, but every entry is stored in record 3.
     */
    public boolean[] optionFlags;
    /**
     * Copy of the first option taken when options opens from screen 1 or 25. Back restores it to
     * undo toggles.
     */
    public boolean[] optionBackup;

    private String playerName;
    private String[] highNames;
    private int[] highScores;
// jar res
    public Object[][] resources;
    /**
     * One flag byte per resource, found at resourceOffsets[group] + id. Bit 64 marks data present
     * in the pack, bit 4 means load at startup, and bit 32 keeps a group 1 entry as raw bytes.
     */
    public byte[] resourceFlags = Texts.flagBytes;
    /**
     * Start index of each group's flags; slot 0 ends up holding the total count. For counts
     * {0,3,5} the result is [8,0,3].
     */
    public int[] resourceOffsets = new int[Texts.resourceCounts.length];
    /**
     * Per group, entry j+1 minus entry j gives the size of resource j. readResourceBytes skips
     * entry res bytes from the start of /2.rpk. Index 0 of each row stays 0.
     */
    public int[][] resourceOffsetTable;
    /**
     * Eleven slots, but loadSounds fills only 2 to 10.
     */
    public Sound[] sounds;

    /**
     * Set by the constructor so destroyApp can call notifyDestroyed; cleared afterwards.
     */
    private static GameMidlet midletInstance;

    public GameMidlet() {
        splashStep = 0;
        splashSkipped = false;
        optionFlags = new boolean[]{true, true, false};
        optionBackup = new boolean[optionFlags.length];
        hasSavedGame = false;
        // -4 keeps commandAction inert until the first real screen is set.
        currentScreen = -4;
        sounds = new Sound[11];

        midletInstance = this;
    }

    public final void startApp() {
        // A second startApp after a pause must not reload texts or resources.
        if (display != null) {
            return;
        }
        try {
            DataInputStream textStream = null;
            InputStream resourceStream = null;
            resourceStream = getClass().getResourceAsStream("/lang.dat");
            // The texts must load before initCommands, which takes its labels from Texts. Any
            // failure is swallowed, and startup goes on with whatever Texts already holds.
            Texts.loadTexts(textStream = new DataInputStream(resourceStream));
            textStream.close();
        } catch (Exception e) {
        }
        initCommands();
        initApp();
    }

    public final void initCommands() {
        this.menuCommand = new Command(Texts.menuCommandLabel, Command.CANCEL, 2);
        this.optionsCommand = new Command(Texts.optionsCommandLabel, Command.EXIT, 1);
        this.okCommand = new Command(Texts.okCommandLabel, Command.OK, 1);
        this.backCommand = new Command(Texts.backCommandLabel, Command.BACK, 2);
        // These two commands have empty labels; commandAction uses them to step options and the
        // level selection.
        this.decreaseCommand = new Command("", Command.SCREEN, 1);
        this.increaseCommand = new Command("", Command.SCREEN, 2);
    }

    public final void initApp() {
        display = Display.getDisplay(this);
        app = this;
        menu = new ListCanvas(this);
        // The arrays must exist before ensureSaveFile, which may fill them with defaults.
        // readHighScores then overwrites them from the store.
        highNames = new String[5];
        highScores = new int[5];
        ensureSaveFile();
        readHighScores();
        // Blocks while the progress form is shown, and ends by calling startGame.
        app.loadResources();
    }

    public final void pauseApp() {
        if (this.game != null) {
            // Clearing the key state keeps keys from seeming stuck after the resume.
            this.game.keysPressed = 0;
            this.game.keysHeld = 0;
            this.game.keysReleased = 0;
            // During the back-to-menu state, loading or a dialog, the game is not paused; only a
            // background redraw is requested.
            if (this.game.state == GameScreen2.STATE_BACK_TO_MENU || this.game.state == GameScreen2.STATE_LOADING || this.game.showingDialog) {
                this.game.backgroundDirty = true;
                return;
            }
        }
        // Only running gameplay (mode 2, not yet paused) is paused and sent to pause menu 25.
        if (this.gameScreen == null || this.gameScreen.paused || this.gameScreen.mode != 2) {
            return;
        }
        this.gameScreen.pause();
        setScreen(25);
    }

    public final void destroyApp(boolean unconditional) {
        releaseGame();
        // The call goes through midletInstance, which is then cleared.
        midletInstance.notifyDestroyed();
        midletInstance = null;
    }

    public final void releaseGame() {
        if (this.gameScreen != null) {
            this.gameScreen.release();
            this.gameScreen = null;
        }
        display = null;
    }

    /**
     * Maps the selected main menu label to a screen code and returns -1 for an unknown label. Play
     * resets the level index and frame count, then probes the saved game without restoring it. If
     * a save exists it goes to confirm screen 11; otherwise it goes to level select 14 with the
     * selection preset to min(attempts, 11), so 4 attempts preselect level 4.
     */
    private int screenForLabel(String label) {
        int target = -1;
        if (label.equals(Texts.playLabel)) {
            this.newGame = false;
            this.game.levelIndex = 0;
            this.game.frameCount = 0;
            this.hasSavedGame = loadGame(false);
            if (this.hasSavedGame) {
                target = 11;
            } else {
                this.game.selectedLevel = Math.min(this.game.attempts, 11);
                target = 14;
            }
        } else if (label.equals(Texts.aboutLabel)) {
            target = 9;
        } else if (label.equals(Texts.scoresLabel)) {
            target = 30;
        } else if (label.equals(Texts.settingsLabel)) {
            target = 6;
        } else if (label.equals(Texts.optionsLabel)) {
            target = 4;
        } else if (label.equals(Texts.menuCommandLabel)) {
            target = 0;
        }
        return target;
    }

    public final void showScreenWithText(int target, String message) {
        this.pendingText = message;
        setScreen(target);
    }

    /**
     * The title is kept for screen 44, which shows it as the heading.
     */
    public final void showScreenWithDetail(int target, String text, boolean ok, String title) {
        this.pendingText = text;
        this.pendingTitle = title;
        setScreen(target);
    }

    /**
     * Builds the screen for a code. List items or text go into the shared menu canvas, code 24
     * shows the game canvas, and codes 29 and 30 set the display themselves. With switchto false
     * the menu is refilled without setCurrent, because it is already on screen. validate is passed
     * to layoutList. Back, options and menu compete for the single exit slot in that order.
     */
    public final void setScreen(int screen) {
        String[] items = null;
        Displayable d = null;
        Displayable gameView = null;
        String subtitle = null;
        String text = null;
        boolean displaySet = false;
        boolean switchto = true;
        boolean showOk = false;
        boolean validate = true;
        boolean leftAligned = true;
        boolean showMenu = false;
        boolean showOptions = false;
        boolean showBack = true;
        // Redisplaying the same screen must not overwrite the back target with itself.
        if (screen != this.currentScreen) {
            this.previousScreen = this.currentScreen;
        }
        menu.close();

        switch (screen) {
            case -3:
                text = Texts.loadingText;
                break;
            case 0:
                items = Texts.mainMenuItems;
                subtitle = Texts.mainMenuTitle;
                showOk = true;
                // Coming back from the pause menu lays the menu out without validation.
                validate = this.currentScreen != 25;
                break;
            case 1:
                subtitle = Texts.playTitle;
                items = Texts.playItems;
                showMenu = true;
                showOk = true;
                showBack = false;
                break;
            case 4:
                subtitle = Texts.optionsLabel;
                // The refresh after each toggle re-enters with currentScreen 4, so the snapshot
                // keeps the values from before any toggle.
                if (this.currentScreen == 1 || this.currentScreen == 25) {
                    for (int i = 0; i < 1; i++) {
                        this.optionBackup[i] = this.optionFlags[i];
                    }
                }
                if (this.gameScreen.paused) {
                    validate = false;
                }
                // The menu canvas is already current when coming from screen 1 or 25, so it is
                // refilled in place.
                switchto = false;
                items = new String[1];
                for (int i = 0; i < 1; i++) {
                    // Each entry shows the on or off label matching its flag.
                    items[i] = this.optionFlags[i] ? Texts.onLabels[i] : Texts.offLabels[i];
                }
                showOk = true;
                showBack = true;
                break;
            case 6:
                text = Texts.infoText;
                subtitle = Texts.settingsLabel;
                // Info, about, confirm, level select and error screens all point back at main menu
                // 1, whatever screen came before.
                this.previousScreen = 1;
                showOk = true;
                break;
            case 9:
                text = Texts.aboutBody;
                subtitle = Texts.aboutLabel;
                this.previousScreen = 1;
                showOk = true;
                break;
            case 11:
                items = Texts.confirmItems;
                subtitle = Texts.playLabel;
                this.previousScreen = 1;
                showOk = true;
                break;
            case 12:
                text = Texts.continueText;
                subtitle = Texts.continueLabel;
                // The continue and new game texts both lead back to confirm screen 11.
                this.previousScreen = 11;
                showOk = true;
                break;
            case 13:
                text = Texts.newGameText;
                subtitle = Texts.continueLabel;
                this.previousScreen = 11;
                showOk = true;
                break;
            case 14:
                subtitle = Texts.statusTitle;
                text = game.buildLevelText();
                // The level text built by the game is centred instead of left aligned.
                leftAligned = false;
                this.previousScreen = 1;
                showOk = true;
                break;

            case 22:
                subtitle = Texts.returnLabel;
                text = Texts.infoText;
                // Reached from the pause menu, the screen is refilled in place and offers only OK,
                // which returns to 25.
                if (this.previousScreen == 25) {
                    validate = false;
                    switchto = false;

                    showOk = true;
                    showBack = false;
                } else {
                    showOk = true;
                    showBack = true;
                }
                break;

            case 24:

                // A fresh start enters the loading state, restarts the loop and sets mode 2, the
                // mode pauseApp checks. A paused game is simply resumed.
                if (!this.gameScreen.paused) {
                    this.game.setState(GameScreen2.STATE_LOADING);
                    this.gameScreen.resumeLoop();
                    this.gameScreen.mode = 2;
                } else {
                    this.gameScreen.resume();
                }
                gameView = this.gameScreen;
                // 255 sets every dirty flag, forcing a full redraw.
                this.game.game.dirtyFlags = 255;

                // The options command serves as the pause key during play.
                showOptions = true;
                showBack = false;
                break;
            case 25:
                items = Texts.pauseItems;
                subtitle = Texts.pauseTitle;
                this.previousScreen = 24;
                showOk = true;
                // Only the step from gameplay 24 needs setCurrent; returning from options refills
                // the menu in place.
                switchto = this.currentScreen == 24;
                validate = false;
                break;

            case 29:
                Form form = new Form(Texts.nameTitle);
                // Name entry allows at most 3 characters with constraint 0, prefilled with the
                // last name entered.
                nameField = new TextField("", playerName, 3, 0);
                form.append(nameField);
                form.append(Texts.nameHint);
                form.addCommand(this.okCommand);
                form.setCommandListener(this);
                display.setCurrent(form);
                displaySet = true;
                break;
            case 30:
                showHighScores(true);
                displaySet = true;
                break;
            case 34:

                subtitle = Texts.errorTitle;
                this.previousScreen = 1;
                // Error screen 34 has no OK; its only command is back, leading to main menu 1.
                text = this.pendingText;
                break;
            case 35:
                text = this.pendingText;
                subtitle = Texts.errorTitle;
                showBack = false;
                // Screen 35 offers only the menu command, which commandAction turns into exiting
                // the app.
                showMenu = true;
                break;

            case 44:
                text = this.pendingText;
                subtitle = this.pendingTitle;
                showOk = true;
                // Back is offered on dialog 44 only while the game is in state 11.
                showBack = this.game.state == 11;
                validate = false;
                break;
        }

        if (!displaySet) {
            if (items != null || text != null) {
                menu.leftAligned = leftAligned;
                if (items != null) {
                    menu.showList(subtitle, items, false);
                } else {
                    menu.showText(subtitle, text);
                }
                // Layout is redone only on a screen change or in game state 11, so a plain refresh
                // skips it.
                if (screen != this.currentScreen || this.game.state == 11) {
                    menu.layoutList(validate);
                }
                Command exit = showBack ? this.backCommand : showOptions ? this.optionsCommand : showMenu ? this.menuCommand : null;
                menu.setCommands(exit, showOk ? this.okCommand : null);
                d = menu;
            } else if (gameView != null) {
                d = gameView;
                if (showOk) {
                    d.addCommand(this.okCommand);
                } else {
                    d.removeCommand(this.okCommand);
                }
                if (showBack) {
                    d.addCommand(this.backCommand);
                } else {
                    d.removeCommand(this.backCommand);
                }
                if (showOptions) {
                    d.addCommand(this.optionsCommand);
                } else {
                    d.removeCommand(this.optionsCommand);
                }
                if (showMenu) {
                    d.addCommand(this.menuCommand);
                } else {
                    d.removeCommand(this.menuCommand);
                }
            }
            if (switchto) {
                this.currentScreen = screen;
                display.setCurrent(d);
                if (d == menu) {
                    menu.serviceRepaints();
                }
                if (this.game != null) {
                    // Every real display switch asks the game to fade in.
                    this.game.fadeIn = true;
                }
            }
            d.setCommandListener(this);
        }
        // Updated even when switchto is false, so later commands act on the refilled screen.
        this.currentScreen = screen;
    }

    /**
     * Synchronized so commands are handled one at a time. OK and SELECT act by screen, decrease
     * and increase step values, and then back, options or menu override the target. repeated set
     * to true means no setScreen call follows. Exceptions end the handling silently.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (this.currentScreen == -3 || this.currentScreen == -4) {
            return;
        }
        try {
            boolean repeated = false;
            int target = this.currentScreen;
            // The index and text come from whichever list type sent the command, or are -1 and
            // null otherwise.
            int idx = displayable instanceof List ? ((List) displayable).getSelectedIndex()
                    : (displayable instanceof ListCanvas ? ((ListCanvas) displayable).getItemIndex() : -1);
            String selected = displayable instanceof List ? ((List) displayable).getString(idx)
                    : (displayable instanceof ListCanvas ? ((ListCanvas) displayable).getSelectedText() : null);
            if (command != this.okCommand && command != List.SELECT_COMMAND) {

                if (command != this.decreaseCommand) {
                    if (command != this.increaseCommand) {

                    } else {
                        // Increase toggles an option, or raises the level selection to at most
                        // min(attempts, 11); with 3 attempts, levels 0 to 3 are reachable.
                        switch (this.currentScreen) {
                            case 4:
                                toggleOption(idx, -1);
                                break;

                            case 14:
                                if (game.selectedLevel < Math.min(game.attempts, 11)) {
                                    game.selectedLevel++;
                                }
                                break;
                            default:
                                repeated = true;
                                break;
                        }
                    }
                } else {
                    // Decrease also toggles on the options screen, and on level select it stops at
                    // 0.
                    switch (this.currentScreen) {
                        case 4:
                            toggleOption(idx, -1);
                            break;

                        case 14:
                            if (game.selectedLevel > 0) {
                                game.selectedLevel--;
                            }
                            break;
                        default:
                            repeated = true;
                            break;
                    }
                }
            } else {
                switch (this.currentScreen) {
                    case 0:
                        // Entry 0 acts as back. Any other entry exits the app when the back target
                        // is 1; otherwise it releases the game and goes to main menu 1.
                        if (idx == 0) {
                            command = this.backCommand;
                        } else {
                            if (this.previousScreen == 1) {
                                destroyApp(true);
                                repeated = true;
                            } else {
                                this.gameScreen.release();
                                target = 1;
                            }
                        }
                        break;
                    case 1:
                        target = screenForLabel(selected);
                        break;
                    case 4:
                        // OK on options keeps the toggles already saved and returns to the pause
                        // menu or to main menu 1.
                        if (this.previousScreen == 25) {
                            target = this.previousScreen;
                        } else {
                            target = 1;
                        }
                        break;
                    case 6:

                    case 9:
                        target = 1;
                        break;
                    case 11:
                        // The first entry starts a new game from the restored save, going to 13
                        // when credits are at most 1 and to 22 otherwise.
                        if (idx == 0) {
                            this.newGame = true;
                            loadGame(true);
                            if (game.credits <= 1) {
                                target = 13;
                            } else {
                                target = 22;
                            }

                        } else {
                            this.newGame = false;
                            if (this.hasSavedGame) {
                                target = 12;
                            } else {
                                this.game.selectedLevel = Math.min(this.game.attempts, 11);
                                target = 14;
                            }
                        }
                        break;
                    case 12:
                            // Continuing refills credits to 3 and saves both here and in the game
                            // before level selection.
                            this.game.credits = 3;
                            saveGame(false);
                            this.game.saveGame();
                            this.game.selectedLevel = Math.min(this.game.attempts, 11);
                            target = 14;
                        break;
                    case 13:
                    case 14:

                        target = 22;
                        break;
                    case 22:

                        // From the pause menu, OK returns there; otherwise sounds are stopped and
                        // gameplay 24 starts.
                        if (this.previousScreen == 25) {
                            target = this.previousScreen;
                        } else {
                            GameMidlet.activeApp.stopSounds();
                            target = 24;
                        }

                        break;
                    case 25:
                        // Pause entries are matched by text. Resume becomes back, which returns to
                        // 24 as set by case 25.
                        if (selected.equals(Texts.resumeLabel)) {
                            command = this.backCommand;
                        } else if (selected.equals(Texts.optionsLabel)) {
                            target = 4;
                        } else if (selected.equals(Texts.quitLabel)) {
                            target = 0;
                        } else if (selected.equals(Texts.returnLabel)) {
                            target = 22;
                        }
                        break;
                    case 29:
                        // Success shows the table; a failed save shows error 34.
                        if (addHighScore(this.nameField.getString(), this.game.score, this.game.levelIndex)) {
                            target = 30;
                        } else {
                            showScreenWithText(34, Texts.errorText);
                        }
                        break;
                    case 30:
                        target = 1;
                        break;
                    case 44:
                        // The game decides the result; only 24 and 25 trigger setScreen here, and
                        // any other code is left to the game.
                        if ((target = this.game.handleCommand(-1)) != 24 && target != 25) {
                            repeated = true;
                        }
                        break;
                    default:
                        repeated = true;
                        break;
                }
            }
            if (command == this.backCommand) {
                target = this.previousScreen;
                switch (this.currentScreen) {
                    case 4:
                        // Back from options restores the snapshot and saves it again, undoing
                        // toggles that toggleOption had already saved.
                        for (int i = 0; i < 1; i++) {
                            this.optionFlags[i] = this.optionBackup[i];
                        }
                        saveOptions();
                        break;
                    case 44:
                        // In game state 11 back builds the stats, releases the canvas and goes to
                        // main menu 1.
                        if (this.game.state == 11) {
                            this.game.buildStatsText();
                            this.gameScreen.release();
                            target = 1;
                        }
                        break;
                }
            } else if (command == this.optionsCommand) {
                // Pausing is refused while loading, during a dialog or while skipTicks is
                // non-zero.
                if (this.game.state != GameScreen2.STATE_LOADING && !this.game.showingDialog && this.game.game.skipTicks == 0) {
                    this.gameScreen.pause();
                    this.game.game.dirtyFlags = 255;
                    target = 25;
                } else {
                    repeated = true;
                }
            } else if (command == this.menuCommand) {
                // On fatal error screen 35 the menu command exits.
                if (this.currentScreen == 35) {
                    repeated = true;
                    destroyApp(true);
                } else {
                    target = 0;
                }
            }
            if (!repeated) {
                setScreen(target);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Restarts play after a level ends. A non-new game first records the selected level as
     * savedStage. A new game reloads the save, restarts with the second argument set to
     * !levelCompleted, uses up one credit and also calls game.saveGame once credits reach 0.
     * Otherwise credits are reset to 3. Errors are swallowed.
     */
    public final void leaveGame() {
        try {
            if (!this.newGame) {
                this.game.game.savedStage = this.game.selectedLevel;
                this.game.game.savedLevel = 0;
            }
            this.game.game.restart(true, false);
            if (this.newGame) {
                loadGame(true);
                this.game.game.restart(false, !this.game.levelCompleted);
                game.credits--;
                saveGame(false);

                if (game.credits <= 0) {
                    game.saveGame();
                }
            } else {
                game.credits = 3;
                saveGame(false);
                game.saveGame();
            }
            this.game.game.dirtyFlags = 255;
            gameScreen.activate();
        } catch (Exception exception) {
        }
    }

    /**
     * Builds a text table with, for each of five entries, a numbered name, the indented score and
     * a divider, such as "1. ABC", "    120", "----------". The menu is made current only when
     * coming from name entry 29 or gameplay 24.
     */
    private void showHighScores(boolean value) {
        String[] highScoreName = null;
        int[] highScoreValue = null;
        String title = null;
        if (value) {
            title = Texts.scoresLabel;
            highScoreName = this.highNames;
            highScoreValue = this.highScores;
        }

        String text = "\n";
        int totalItems = 5;
        for (int i = 0; i < totalItems; i++) {
            text += (i + 1) + ". " + highScoreName[i] + "\n";

            text += "    " + highScoreValue[i] + "\n----------\n";

        }
        menu.showText(title, text);
        menu.layoutList(true);
        menu.setCommands(null, this.okCommand);
        if (this.previousScreen == 29 || this.previousScreen == 24) {
            display.setCurrent(this.menu);
        }
    }

    /**
     * Flips the sound flag only when forced; toggleOption passes false, so nothing changes there.
     */
    public final void toggleSound(boolean forced) {
        if (forced) {
            this.optionFlags[0] = !this.optionFlags[0];
        }
    }

    /**
     * If record 1 is not four bytes all equal to 1, the store is wiped and rebuilt. It gets
     * default scores ("XXX", 0), an empty name, the options and an 80-byte empty game record. The
     * marker is written last, so an interrupted setup is retried on the next start. The result is
     * false when under 5120 bytes remain.
     */
    private boolean ensureSaveFile() {
        boolean value = false;
        byte[] data = null;
        // record 1 holds a 4-byte marker of an initialised store
        if ((data = GameScreen2.readRecord("s.dat", 1)) == null || data.length != 4 || data[0] != 1 || data[1] != 1 || data[2] != 1 || data[3] != 1) {
            GameScreen2.deleteRecords("s.dat");
            for (int i = 0; i < 5; i++) {
                this.highNames[i] = "XXX";
                this.highScores[i] = 0;
            }
            this.playerName = "";
            if (saveHighScores() && saveOptions()) {
                if (GameScreen2.writeRecord("s.dat", 4, new byte[80])) {
                    data = new byte[4];
                    data[3] = 1;
                    data[2] = 1;
                    data[1] = 1;
                    data[0] = 1;
                    if (GameScreen2.writeRecord("s.dat", 1, data)) {
                        value = true;
                    }
                }
            }
        } else {
            value = true;
        }
        if (value && GameScreen2.getAvailableSize("s.dat") < 5120) {
            value = false;
        }
        return value;
    }

    private void readHighScores() {
        try {
            // The format matches saveHighScores: five UTF name and int score pairs, then the
            // player name. Any read error keeps the current values.
            DataInputStream playerData = GameScreen2.getRecordStream("s.dat", 2);
            for (int i = 0; i < 5; i++) {
                this.highNames[i] = playerData.readUTF();
                this.highScores[i] = playerData.readInt();
            }
            this.playerName = playerData.readUTF();
            playerData.close();
        } catch (Exception exception) {
        }
    }

    /**
     * A score qualifies only by strictly beating the fifth, lowest score; with 50 as the lowest,
     * 50 does not qualify.
     */
    public final boolean qualifiesForHighScore(int score, int level) {
        int idx = 4;

        if (score > this.highScores[idx]) {
            return true;
        }
        return false;
    }

    private boolean addHighScore(String name, int score, int level) {
        int pos = 0;
        String[] names = null;
        int[] scores = null;
        names = this.highNames;
        scores = this.highScores;
        // Equal scores stay ahead of the new one. With scores [90,70,50,30,10], a new 50 lands at
        // index 3, and the entries below shift to give [90,70,50,50,30].
        for (; pos < 5 && score <= scores[pos]; pos++) {}
        for (int i = 4; i > pos; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        this.playerName = name;
        names[pos] = name;
        scores[pos] = score;
        return saveHighScores();
    }

    private boolean saveHighScores() {
        boolean value = false;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            for (int i = 0; i < 5; i++) {
                dos.writeUTF(this.highNames[i]);
                dos.writeInt(this.highScores[i]);
            }
            dos.writeUTF(this.playerName);
            // The result is the write status; an exception while serializing gives false.
            return GameScreen2.writeRecord("s.dat", 2, os.toByteArray());
        } catch (Exception exception) {
            return value;
        }
    }

    public final boolean saveOptions() {
        boolean value = false;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Writes every flag in array order, the order readOptions expects.
            for (int i = 0; i < this.optionFlags.length; i++) {
                dos.writeBoolean(this.optionFlags[i]);
            }
            return GameScreen2.writeRecord("s.dat", 3, os.toByteArray());
        } catch (Exception exception) {
            return value;
        }
    }

    private void readOptions() {
        try {
            DataInputStream pref = null;
            // A missing record leaves the constructor defaults.
            if ((pref = GameScreen2.getRecordStream("s.dat", 3)) != null) {
                for (int i = 0; i < this.optionFlags.length; i++) {
                    this.optionFlags[i] = pref.readBoolean();
                }
                pref.close();
            }
        } catch (Exception exception) {
        }
    }

    private boolean loadGame(boolean restore) {
        // Record 4 holds the state; restore is passed through to the game.
        return this.game.restoreState(GameScreen2.getRecordStream("s.dat", 4), restore);
    }

    public final boolean saveGame(boolean levelCompleted) {
        boolean saved = false;
        saved = GameScreen2.writeRecord("s.dat", 4, game.serializeState(false, levelCompleted));
        return saved;
    }

    public final void run() {
        return;
    }

    private void toggleOption(int index, int value) {
        // The second argument is not used to step; each call only flips the flag, then persists
        // all options.
        if (index < this.optionFlags.length) {
            this.optionFlags[index] = !this.optionFlags[index];
        }
        if (index == 0) {
            toggleSound(false);
        }
        saveOptions();
    }

    public final void startGame(int theme, String playerName) {
        // Group 1 entry 1 is freed before the game objects are built.
        this.app.releaseResource(1, 1);
        this.game = new GameScreen2(this);
        // The game canvas takes its size from the menu canvas.
        this.gameScreen = new GameScreen(this.game, this, this.menu.canvasWidth, this.menu.canvasHeight);
        this.game.setCanvas(this.gameScreen);
        // Options are reloaded after the game exists, so the stored sound flag applies to sounds
        // loaded next.
        readOptions();
        activeApp = this;
        activeApp.loadSounds(null, null);
        this.gameScreen.splashImage = app.getImage(3, 0);
        this.gameScreen.show(0, 3000);
    }

    public static final void playSoundEffect(int type) {
        // Negative types are ignored, and so is any call made before startGame sets activeApp.
        if (type >= 0 && activeApp != null) {
            activeApp.playSound(type, 0);
        }
    }

    public final void resetGame() {
        // Frees group 1 images 2 and 3, clears the splash and sets mode 0 so pauseApp no longer
        // pauses, then shows main menu 1.
        app.releaseResource(1, 2);
        app.releaseResource(1, 3);
        this.gameScreen.splashImage = null;
        this.gameScreen.mode = 0;
        setScreen(1);
        System.gc();
    }

    /**
     * Runs once at startup. It computes flag offsets and reads the per-group offset table from
     * /1.rpk: a count, then per entry an int and one skipped byte. It shows a form with the
     * background, loading text and a gauge whose maximum is the total count. It then reads /2.rpk
     * in order and, when done, starts the game. Any exception stops loading silently.
     */
    private void loadResources() {
        int total = 0;
        int last = Texts.resourceCounts.length;

        // Group 0 is skipped; its slot receives the grand total.
        for (int i = 1; i < last; ++i) {
            resourceOffsets[i] = total;
            total += Texts.resourceCounts[i];
        }
        resourceOffsets[0] = total;

        resources = new Object[last][];

        try {
            int i = 0;
            byte rb[] = null;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/1.rpk"));
            resourceOffsetTable = new int[last][];
            for (i = 1; i < last; ++i) {
                int size = in.readInt();
                resourceOffsetTable[i] = new int[size + 1];
                for (int j = 1; j <= size; ++j) {
                    resourceOffsetTable[i][j] = in.readInt();
                    in.readByte();
                }
            }
            in.close();

            int progress = 0;
            Gauge gauge = new Gauge(null, false, resourceOffsets[0], 0);

            Image background = Image.createImage("/1.png");

            ImageItem bgItem = new ImageItem(null, background, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER, null);

            Form f = new Form(null);
            f.append(bgItem);
            f.append(Texts.loadingText);
            f.append(gauge);

            display.setCurrent(f);

            in = new DataInputStream(getClass().getResourceAsStream("/2.rpk"));

            for (i = 1; i < last; i++) {

                int count = Texts.resourceCounts[i];
                resources[i] = new Object[count];
                for (int j = 0; j < count; j++) {
                    byte flags = resourceFlags[resourceOffsets[i] + j];
                    // Only resources flagged 64 occupy bytes in the stream, so only they are read
                    // or skipped to stay aligned.
                    if ((flags & 64) != 0) {
                        int size = resourceOffsetTable[i][j + 1] - resourceOffsetTable[i][j];
                        if ((flags & 4) != 0) {
                            byte[] bb = new byte[size];
                            in.readFully(rb = bb, 0, size);

                            resources[i][j] = rb;

                            // Group 1 entries without bit 32 are decoded to an Image at once; with
                            // bit 32 they stay raw for getImage.
                            if (i == 1 && (flags & 32) == 0) {
                                resources[i][j] = Image.createImage(rb, 0, size);
                            }
                        } else {
                            in.skipBytes(size);
                        }
                        gauge.setValue(++progress);
                        // Yielding lets the form repaint the gauge between reads.
                        Thread.yield();
                    }
                }
            }

            in.close();

            startGame(0, null);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an unloaded id. Theme 0 returns the stored Image, or decodes raw bytes on
     * every call. Other themes copy the raw bytes, overwrite them from offset 41 with group 6
     * entry theme, and decode a new Image, so they need the entry held as bytes.
     */
    public final Image getImage(int id, int theme) {
        Image img = null;
        byte[] bb = null;
        if (resources[1][id] == null) {
            return null;
        } else {
            if (theme == 0) {
                try {
                    img = (Image) resources[1][id];
                } catch (ClassCastException e) {
                    img = Image.createImage((byte[]) resources[1][id], 0, ((byte[]) resources[1][id]).length);
                }
            } else {
                bb = new byte[((byte[]) resources[1][id]).length];
                System.arraycopy((byte[]) resources[1][id], 0, bb, 0, bb.length);
                byte[] cc = (byte[]) resources[6][theme];
                System.arraycopy(cc, 0, bb, 41, cc.length);
                img = Image.createImage(bb, 0, bb.length);
            }
        }
        return img;
    }

    public final DataInputStream getDataInput(int group, int res) {
        return new DataInputStream(new ByteArrayInputStream(getResourceBytes(group, res)));
    }

    /**
     * Ids 41 and 54 are never served from the cache; every request rereads them.
     */
    public final byte[] getResourceBytes(int group, int res) {
        if (resources[group][res] != null && res != 41 && res != 54) {
            return (byte[]) resources[group][res];
        } else {
            return readResourceBytes(group, res);
        }
    }

    /**
     * Opens /2.rpk again, skips to the resource's offset and reads its size. In group 5, ids 41 to
     * 53 reuse the array held at id 41 and ids from 54 reuse the one at 54, overwriting it and
     * relying on it being large enough. Otherwise a new array is cached under the id. On error it
     * returns whatever array was chosen, possibly null.
     */
    public final byte[] readResourceBytes(int group, int res) {
        byte[] bytes = null;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/2.rpk"));
            int size = resourceOffsetTable[group][res + 1] - resourceOffsetTable[group][res];
            if (group == 5) {
                if (res >= 41 && res < 54) {
                    bytes = (byte[]) resources[5][41];
                } else if (res >= 54) {
                    bytes = (byte[]) resources[5][54];
                }
            }
            if (bytes == null) {
                bytes = new byte[size];
                resources[group][res] = bytes;
            }
            in.skipBytes(resourceOffsetTable[group][res]);
            in.readFully(bytes, 0, size);
            in.close();
        } catch (Exception e) {
        }

        return bytes;
    }

    public final void releaseResource(int group, int res) {
        // Collection runs right away to reclaim the freed memory.
        resources[group][res] = null;
        System.gc();
    }

    public final void loadSounds(int[] res, int[] loop) {
        int i;
        // Builds a tone sound from group 2 resource i for every type from 2 to 10.
        for (i = 2; i < 11; i++) {
            sounds[i] = new Sound(getResourceBytes(2, i), Sound.FORMAT_TONE);
        }
    }

    public final void playSound(int type, int theme) {
        // Plays once, and only when the sound option is on and the type is in the loaded range 2
        // to 10.
        if (optionFlags[0]) {
            if (type >= 2 && type < 11) {
                sounds[type].play(1);
            }
        }
    }

    public final void stopSounds() {
        int i;
        // Requires loadSounds to have filled slots 2 to 10.
        for (i = 2; i < 11; i++) {
            sounds[i].stop();
        }
    }
}
