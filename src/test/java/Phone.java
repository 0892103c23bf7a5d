import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator (Headless, in this JVM) and presses its keys as a player would. */
final class Phone {
    /**
     * Raw codes handed straight to keyPressed. They are negative because they are not the digit
     * keys, whose codes are the characters' own values, as with Canvas.KEY_NUM0.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet on an empty record store and waits for the main menu, skipping both splashes with a key. */
    static GameMidlet start() {
        // Headless.main starts the emulator itself. Once a MIDlet has run, the emulator is reused,
        // and only the MIDlet is stopped and launched again.
        if (GameMidlet.app == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        } else {
            stop();
            // The record store is cleared between stop and launch, so the new MIDlet reads no
            // progress left by an earlier test.
            GameScreen2.deleteRecords("s.dat");
            launch();
        }
        return skipSplashes();
    }

    /** Ends the MIDlet and starts it again in the same emulator, on the same record store. */
    static GameMidlet restart() {
        stop();
        launch();
        return skipSplashes();
    }

    private static void stop() {
        // destroyApp is only called once display is set. app is cleared either way, so
        // skipSplashes waits for the new instance rather than the old one.
        if (GameMidlet.display != null) {
            GameMidlet.app.destroyApp(true);
        }
        GameMidlet.app = null;
    }

    private static void launch() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    private static GameMidlet skipSplashes() {
        // Checking the current displayable makes sure the key reaches the splash canvas and not a
        // screen left over from before.
        waitFor("the first splash", () -> GameMidlet.app != null && GameMidlet.app.gameScreen != null
                && GameMidlet.app.gameScreen.mode == 1 && GameMidlet.display.getCurrent() == GameMidlet.app.gameScreen);
        press(Canvas.KEY_NUM0);
        waitFor("the second splash", () -> GameMidlet.app.splashStep == 1);
        press(Canvas.KEY_NUM0);
        waitFor("the main menu", () -> GameMidlet.app.currentScreen == 1 && GameMidlet.display.getCurrent() == GameMidlet.app.menu);
        return GameMidlet.app;
    }

    static void press(int key) {
        // A press and a release, so the game sees a whole keystroke. settle then lets the queued
        // key events run before the caller checks anything.
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(key);
        keys.keyReleased(key);
        settle();
    }

    /** Presses a key and waits until the game's screen number is the expected one. */
    static void press(int key, int screen) {
        press(key);
        waitFor("screen " + screen, () -> GameMidlet.app.currentScreen == screen);
    }

    /** Runs the action on the game's event thread, between two frames, and waits for it. */
    static void run(Runnable action) {
        // An array so the lambda can hand the failure back to this thread.
        Throwable[] failure = new Throwable[1];
        GameMidlet.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        settle();
        // Errors, including failed asserts, are rethrown as they are, so JUnit reports them
        // directly. Other throwables are wrapped, because run declares no checked exception.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Lets the events already queued run. */
    static void settle() {
        // callSerially queues behind the events already pending, so the notify means those have
        // run.
        final Object done = new Object();
        Display display = GameMidlet.display;
        // Before the first start there is no display and nothing to wait for.
        if (display == null) {
            return;
        }
        // The lock is held from before callSerially until wait. Otherwise the notify could come
        // first and be lost, costing the whole 5 s. A timeout returns silently.
        synchronized (done) {
            display.callSerially(() -> {
                synchronized (done) {
                    done.notify();
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The title and the lines the menu canvas shows. */
    static String shown() {
        // A press can return before the new screen is shown, so this waits for the menu canvas
        // first.
        waitFor("the menu canvas", () -> GameMidlet.display.getCurrent() instanceof ListCanvas);
        Displayable d = GameMidlet.display.getCurrent();
        StringBuilder s = new StringBuilder(String.valueOf(field(d, "title")));
        for (String line : (String[]) field(d, "items")) {
            s.append('\n').append(line);
        }
        return s.toString();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField only finds fields declared in the object's exact class, not in its
            // superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
