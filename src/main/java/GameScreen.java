/*
 * A full-screen canvas that either shows a timed splash image or drives the game, chosen by mode:
 * 1 is splash, 2 draws the game, and 0 ignores keys. run serves two roles. As the splash thread it
 * waits, then calls suspend to advance midlet.splashStep. As the frame loop it ticks the game and
 * requeues itself through Display.callSerially until paused. Key events become bit masks in the
 * game's keysPressed, keysHeld and keysReleased fields. The two soft keys send stored commands to
 * midlet.commandAction and are drawn as labels along the bottom of the game area.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    public GameScreen2 game;
    private GameMidlet midlet;
    private Graphics graphics;
    public boolean paused;
    /**
     * 0 idle, 1 splash, 2 game; read by run, paint and both key handlers.
     */
    public int mode = 0;
    private int soundIndex;
    private int waitMillis;
    public Image splashImage = null;
    public int softKeyColor = 5788499;
    public int softKeyTextColor = 0xFFFF00;
    /**
     * Game drawing area, static so every instance shares it; drawSoftKeys places the labels from
     * clipWidth and clipHeight.
     */
    public static int clipWidth;
    public static int clipHeight;
    public static int clipX;
    public static int clipY;
    /**
     * Counts soft-key paints since the last addCommand; drawSoftKeys uses it to slide the labels
     * away on screen 24.
     */
    public int tickCounter = 0;
    public static int screenWidth;
    public static int screenHeight;
    public Font font;
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Command leftCommand;
    private Command rightCommand;
    private Command activeCommand;

    
    /**
     * Screen size comes from the canvas itself, while the passed clip size bounds game drawing and
     * the soft-key bar; game stays null when none is given.
     */
    public GameScreen(GameScreen2 game, GameMidlet midlet, int clipWidth, int clipHeight) {
    	this.font = boldFont;

        // Initialize screen dimensions
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameScreen.clipWidth = clipWidth;
        GameScreen.clipHeight = clipHeight;
        clipY = 0;
        clipX = 0;
        
        this.midlet = midlet;
        
        // Set game reference if provided
        if (game != null) {
            this.game = game;
        }
    }
    
    public final int getHeight()
    {
	 return super.getHeight();
    }
    
    public final void activate() {
        game.reset(true);
        game.setCanvas(this);
    }
    
    /**
     * Splash sequence keyed on midlet.splashStep. At 0 it moves to 1 and shows image (2, 0) for
     * 3000 ms without sound. At 1 it sets -1, wakes a splash thread waiting in run, and resets the
     * game. At -1 it does nothing, so later calls from a timer or a key have no effect.
     */
    public final void suspend() {
        if (midlet.splashStep == 0) {
            midlet.splashStep++;
            
            splashImage = GameMidlet.app.getImage(2, 0);
            show(-1, 3000);
        } else if (midlet.splashStep == -1)
        {	// do nothing
        } else {
            midlet.splashStep = -1;
            
            try {
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception e) {
            }
            midlet.resetGame();
        }
    }
    
    public final void run() {
        // repaint plus serviceRepaints puts the image on screen before the wait, which notifyAll
        // in suspend can cut short. If a key already skipped the splash, the flag is consumed
        // instead of advancing the sequence again.
        if (mode == 1) {
            try {
                if (soundIndex >= 0) {
                    GameMidlet.playSoundEffect(soundIndex);
                }

                repaint();
                serviceRepaints();
                synchronized (this) {
                    wait(waitMillis);
                }
                if (midlet.splashSkipped) {
                    midlet.splashSkipped = false;
                } else {
                    suspend();
                }
            } catch (Exception e) {
            }
            return;
        }
        
        try {
            // frameDelay becomes the time since the previous frame; then tick runs and the next
            // frame is queued unless paused.
            long currentTime = System.currentTimeMillis();
            game.frameDelay = currentTime - game.startTime;
            game.startTime = currentTime;
            game.frameCount++;
            game.tick();
            if (!paused) {
                GameMidlet.display.callSerially(this);
            }
        } catch (Exception e) {
            // A throwing frame still requeues while unpaused, except in mode 0, so after release a
            // failing tick ends the loop.
            if (!paused && mode != 0) {
                GameMidlet.display.callSerially(this);
            }
        }
    }
    
    public final void pause() {
        if (game != null) {
            // Clearing the masks keeps keys held at pause time from reading as held after resume.
            game.keysPressed = 0;
            game.keysHeld = 0;
            game.keysReleased = 0;
        }
        paused = true;
    }
    
    public final void resume() {
        if (paused) {
            // Restarting the clock keeps the paused time out of the first frameDelay.
            game.startTime = System.currentTimeMillis();
            resumeLoop();
        }
    }
    
    /**
     * Each call starts another chain of callSerially frames, so it belongs where no chain is
     * running, as after pause.
     */
    public final void resumeLoop() {
        paused = false;
        GameMidlet.display.callSerially(this);
    }
    
    public final void paint(Graphics g) {
        if (mode == 1) {
        	g.setColor(0xCD0000);
        	g.fillRect(0,0,screenWidth, screenHeight);
            // Mode 1 returns after the splash, so no soft keys are drawn over it.
            g.drawImage(splashImage, super.getWidth() >> 1,
                           super.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (mode == 2) {
            graphics = g;
            // Game drawing is clipped to the game area. The clip is then widened to the whole
            // screen for the soft keys, which are drawn in every mode except 1.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            game.paint(graphics);
            graphics.setColor(0xFF0000);
        }
        
        g.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys(g);
    }
    
    public static final void drawImageDirect(Graphics g, Image image, int x, int y, int anchor, int dgFlags) {
        // The Nokia DirectGraphics extension lets dgFlags flip or rotate the image.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, x, y, anchor, dgFlags);
    }
    
    public final void release() {
        paused = false;
        // Mode 0 makes the key handlers ignore input and lets a failing frame end the loop.
        mode = 0;
        System.gc();
    }
    
    public final void hideNotify() {
        midlet.pauseApp();
    }
    
    /**
     * Soft keys are checked first, so they work while paused and during the splash; any other key
     * in mode 1 skips the splash. Both the game action and the raw key code are tested, so a digit
     * that getGameAction maps to a direction sets both bits.
     */
    public final void keyPressed(int keyCode) {
        if (dispatchSoftKey(keyCode, this)) {
            return;
        }
        if (paused) {
            return;
        }
        
        if (mode == 1) {
            midlet.splashSkipped = true;
            suspend();
            return;
        }
        
        if (mode == 1 || mode == 0) {
            return;
        }
        
        int gameAction = getGameAction(keyCode);
        
        // Pound also stops sounds and toggles sound, besides setting its 0x8000 bit below.
        if (keyCode == KEY_POUND) {
            GameMidlet.activeApp.stopSounds();
            midlet.toggleSound(true);
        }
        
        // Direction and fire bits are 0x1 up, 0x2 down, 0x4 left, 0x8 right and 0x10 fire.
        // keysHeld stays set until keyReleased clears the bit.
        switch (gameAction) {
        case UP:
            game.keysPressed |= 0x1;
            game.keysHeld |= 0x1;
            break;
        case RIGHT:
            game.keysPressed |= 0x8;
            game.keysHeld |= 0x8;
            break;
        case DOWN:
            game.keysPressed |= 0x2;
            game.keysHeld |= 0x2;
            break;
        case LEFT:
            game.keysPressed |= 0x4;
            game.keysHeld |= 0x4;
            break;
        case FIRE:
            game.keysPressed |= 0x10;
            game.keysHeld |= 0x10;
            break;
        default:
            break;
        }
        
        // Digits 1 to 9 take 0x20 through 0x2000; 0 takes 0x4000, pound 0x8000 and star 0x10000.
        switch (keyCode) {
        case KEY_NUM0:
            game.keysPressed |= 0x4000;
            game.keysHeld |= 0x4000;
            break;
        case KEY_NUM1:
            game.keysPressed |= 0x20;
            game.keysHeld |= 0x20;
            break;
        case KEY_NUM2:
            game.keysPressed |= 0x40;
            game.keysHeld |= 0x40;
            break;
        case KEY_NUM3:
            game.keysPressed |= 0x80;
            game.keysHeld |= 0x80;
            break;
        case KEY_NUM4:
            game.keysPressed |= 0x100;
            game.keysHeld |= 0x100;
            break;
        case KEY_NUM5:
            game.keysPressed |= 0x200;
            game.keysHeld |= 0x200;
            break;
        case KEY_NUM6:
            game.keysPressed |= 0x400;
            game.keysHeld |= 0x400;
            break;
        case KEY_NUM7:
            game.keysPressed |= 0x800;
            game.keysHeld |= 0x800;
            break;
        case KEY_NUM8:
            game.keysPressed |= 0x1000;
            game.keysHeld |= 0x1000;
            break;
        case KEY_NUM9:
            game.keysPressed |= 0x2000;
            game.keysHeld |= 0x2000;
            break;
        case KEY_STAR:
            game.keysPressed |= 0x10000;
            game.keysHeld |= 0x10000;
            break;
        case KEY_POUND:
            game.keysPressed |= 0x8000;
            game.keysHeld |= 0x8000;
            break;
        default:
            break;
        }
    }
    
    public final void keyReleased(int keyCode) {
        if (mode == 1 || mode == 0) {
            return;
        }
        
        // Unlike keyPressed, paused is not checked, so releases are still recorded; the masks
        // change only while game.lock is held.
        synchronized (game.lock) {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
            case UP:
                game.keysReleased |= 0x1;
                game.keysHeld &= ~0x1;
                break;
            case RIGHT:
                game.keysReleased |= 0x8;
                game.keysHeld &= ~0x8;
                break;
            case DOWN:
                game.keysReleased |= 0x2;
                game.keysHeld &= ~0x2;
                break;
            case LEFT:
                game.keysReleased |= 0x4;
                game.keysHeld &= ~0x4;
                break;
            case FIRE:
                game.keysReleased |= 0x10;
                game.keysHeld &= ~0x10;
                break;
            default:
                break;
            }
            
            switch (keyCode) {
            case KEY_NUM0:
                game.keysReleased |= 0x4000;
                game.keysHeld &= ~0x4000;
                break;
            case KEY_NUM1:
                game.keysReleased |= 0x20;
                game.keysHeld &= ~0x20;
                break;
            case KEY_NUM2:
                game.keysReleased |= 0x40;
                game.keysHeld &= ~0x40;
                break;
            case KEY_NUM3:
                game.keysReleased |= 0x80;
                game.keysHeld &= ~0x80;
                break;
            case KEY_NUM4:
                game.keysReleased |= 0x100;
                game.keysHeld &= ~0x100;
                break;
            case KEY_NUM5:
                game.keysReleased |= 0x200;
                game.keysHeld &= ~0x200;
                break;
            case KEY_NUM6:
                game.keysReleased |= 0x400;
                game.keysHeld &= ~0x400;
                break;
            case KEY_NUM7:
                game.keysReleased |= 0x800;
                game.keysHeld &= ~0x800;
                break;
            case KEY_NUM8:
                game.keysReleased |= 0x1000;
                game.keysHeld &= ~0x1000;
                break;
            case KEY_NUM9:
                game.keysReleased |= 0x2000;
                game.keysHeld &= ~0x2000;
                break;
            case KEY_STAR:
                game.keysReleased |= 0x10000;
                game.keysHeld &= ~0x10000;
                break;
            case KEY_POUND:
                game.keysReleased |= 0x8000;
                game.keysHeld &= ~0x8000;
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * A positive duration starts a thread that runs run; with zero or less the splash stays until
     * a key press calls suspend.
     */
    public final void show(int soundIndex, int duration) {
        Display.getDisplay(midlet).setCurrent(this);
        this.soundIndex = soundIndex;
        waitMillis = duration;
        mode = 1;
        if (duration > 0) {
            new Thread(this).start();
        }
    }
    
    public final void clearCommands() {
        leftCommand = null;
        rightCommand = null;
    }
    
    public final void addCommand(Command command) {
        int priority;
        // Reset even for null, so the labels reappear on screen 24. Priority 1 replaces the left
        // command and 2 the right; other priorities are dropped.
        tickCounter = 0;
        if (command != null) {
            priority = command.getPriority();
            if (priority == 1) {
                leftCommand = command;
            } else if (priority == 2) {
                rightCommand = command;
            }
        }
    }
    
    public final void setCommand(Command command, boolean param2) {
        addCommand(command);
    }
    
    public final void removeCommand(Command command) {
        // Matched by reference, so only the same Command object is cleared.
        if (leftCommand == command) {
            leftCommand = null;
        }
        if (rightCommand == command) {
            rightCommand = null;
        }
    }
    
    /**
     * Empty because dispatchSoftKey sends commands straight to midlet.commandAction.
     */
    public final void setCommandListener(CommandListener listener) {
    }
    
    public final void clearCommand(Command command, boolean param2) {
        removeCommand(command);
    }
    
    public final boolean dispatchSoftKey(int keyCode, Displayable displayable) {
        Command command = null;
        switch (keyCode) {
        case KEY_SOFTLEFT:
            command = leftCommand;
            break;
        case KEY_SOFTRIGHT:
            command = rightCommand;
            break;
        default:
            break;
        }
        
        // activeCommand blocks a nested dispatch while commandAction runs. True is returned only
        // when a command was sent, which ends keyPressed.
        if (command != null && activeCommand == null) {
            activeCommand = command;
            midlet.commandAction(activeCommand, displayable);
            activeCommand = null;
            return true;
        }
        return false;
    }
    
    public final void drawSoftKeys(Graphics g) {
        // A 16-pixel bar with a 2-pixel gap below it, at the bottom of the game area.
        int y = (clipHeight - 16 - 2);

        // With clipHeight 208, y starts at 190. The 22nd paint moves the bar to 192, each later
        // paint moves it one pixel further, and from the 39th paint on nothing is drawn.
        if (midlet.currentScreen == 24) {
            if (tickCounter++ > 20) {
                y += tickCounter - 20;
            }
            if (y > clipHeight) {
                return;
            }
        }
        
        String leftLabel = null;
        String rightLabel = null;
        
        if (leftCommand != null) {
            leftLabel = leftCommand.getLabel().toUpperCase();
        }
        if (rightCommand != null) {
            rightLabel = rightCommand.getLabel().toUpperCase();
        }
        
        // The clip confines drawing to the 18-pixel strip and stays set after return.
        g.setClip(0, y, clipWidth, 18);
        
        // Each box is 6 pixels wider than its label, with the text inset 3 pixels. The left box
        // starts at x 2; the right box ends 2 pixels before clipWidth, with its text
        // right-aligned.
        if (leftLabel != null) {
            // left soft key
            int width = font.stringWidth(leftLabel) + 6;
            g.setColor(softKeyColor);
            g.fillRect(2, y, width, 16);
            g.setFont(font);
            g.setColor(softKeyTextColor);
            g.drawString(leftLabel, 5, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        
        if (rightLabel != null) {
            // right soft key
            int width = font.stringWidth(rightLabel) + 6;
            g.setColor(softKeyColor);
            g.fillRect(clipWidth - 2 - width, y, width, 16);
            g.setFont(font);
            g.setColor(softKeyTextColor);
            g.drawString(rightLabel, clipWidth - 3 - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
