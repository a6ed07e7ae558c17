import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a display, once in each test class's JVM, and drives
 * it as a player does.
 */
public abstract class Harness {

    static QBrickMIDlet midlet;
    static BrickCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "QBrickMIDlet"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (QBrickMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() != null);
        game = (BrickCanvas) get(midlet, "game");
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static int state() {
        return (Integer) get(game, "state");
    }

    static void toMenu() throws Exception {
        Thread running = (Thread) get(game, "thread");
        midlet.showMenu();
        waitFor(() -> current() == get(midlet, "menu"));
        // showMenu stops the game thread; a frame it is still running must end before a new game.
        if (running != null) {
            running.join();
        }
    }

    /** Highlights a main menu item and presses Select. */
    static void choose(int item) {
        MenuList menu = (MenuList) get(midlet, "menu");
        menu.setSelectedIndex(item, true);
        menu.commandAction((Command) get(menu, "selectCommand"), menu);
    }

    /**
     * Waits for a level intro to be set up: choosing a game clears the overlay, and changeState(50)
     * loads it again once the board is built.
     */
    static void intro() throws Exception {
        waitFor(() -> state() == 50 && get(game, "overlayImage") != null);
    }

    /** A new game from the menu, waited on until its level intro is set up. */
    static void newGame() throws Exception {
        toMenu();
        choose(0);
        intro();
    }

    /**
     * A new game, waited on until play begins: the game thread has finished entering state 60
     * once it has brought out the first piece.
     */
    static void play() throws Exception {
        newGame();
        waitFor(() -> state() == 60 && (Integer) get(game, "movingPiece") != 0);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
