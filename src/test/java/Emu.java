/*
 * Gives tests reflective access to the running MIDlet's statics, fields and methods through the
 * class loader captured at each start, and adds key presses and polling waits. start clears stored
 * records and calls restart, which launches the headless emulator and waits for a new MIDlet.
 * Every lookup by class name depends on the loader that restart records, and stop flags the game
 * and its sound to end. Waits poll every 50 ms and fail after 20 seconds.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator, in this process and without a display, and reaches into
 * its classes, which the emulator loads with its own class loader.
 */
final class Emu {

    /**
     * Key codes passed to the game's key handlers, all negative; typed characters reach the same
     * handlers as positive codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;
    /**
     * Set by restart; cls and every lookup by class name resolve through it.
     */
    static ClassLoader loader;

    /** A new start with no records. */
    static void start() throws Exception {
        // Recursively deletes everything inside the emulator's folder in the user's home, leaving
        // the folder itself.
        deleteRecords(new File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    private static void deleteRecords(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteRecords(files[i]);
            files[i].delete();
        }
    }

    /** Starts the MIDlet again; the record store (in user.home) stays as the last start left it. */
    static void restart() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
                "GloftMDPL", "--propertiesjad", System.getProperty("jad")});
        long end = System.currentTimeMillis() + 20000;
        // Polls until the current MIDlet is non-null and a different object from the one before,
        // so the old run is not mistaken for the new one.
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static void stop() throws Exception {
        // Before any start there is no loader to resolve the classes, so nothing is set; the pause
        // gives the game's threads time to see the flags.
        if (loader != null) {
            set("GloftMDPL", "exiting", Boolean.TRUE);
            set("SoundPlayer", "running", Boolean.FALSE);
            Thread.sleep(100);
        }
    }

    static Class cls(String name) throws Exception {
        // Initializes the class on first use, running its static initializers inside the
        // emulator's loader.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class type, String name) throws Exception {
        // Only fields declared directly on the given class are found, not inherited ones; for an
        // instance, that is its runtime class.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String type, String name) throws Exception {
        return field(cls(type), name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(cls(type), name).set(null, value);
    }

    static Object call(Object target, String type, String name, Object[] args) throws Exception {
        Method[] methods = cls(type).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matches by name and argument count only, so the first such declared method wins;
            // boxed Integer arguments unbox to int parameters on invoke.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String type, String name, Object[] args) throws Exception {
        return call(null, type, name, args);
    }

    static Object game() throws Exception {
        return get("GloftMDPL", "game");
    }

    /** The screen on top of the engine's stack. */
    static int top() throws Exception {
        int[] stack = (int[]) get(game(), "screenStack");
        // stackTop is the index of the top entry, not the stack's size.
        return stack[((Integer) get(game(), "stackTop")).intValue()];
    }

    static void press(int keyCode) throws Exception {
        call(game(), "GameEngine", "keyPressed", new Object[] {new Integer(keyCode)});
        call(game(), "GameEngine", "keyReleased", new Object[] {new Integer(keyCode)});
        // Both handlers run on the test thread; the pause lets the game loop act on the key before
        // the next step.
        Thread.sleep(150);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitForScreen(final int id) throws Exception {
        waitFor("screen " + id, new Check() {
            public boolean holds() throws Exception {
                return top() == id;
            }
        });
    }

    static int intOf(String type, String name) throws Exception {
        return ((Integer) get(type, name)).intValue();
    }

    /** Chooses the language in slot (0 English, 1 French) on a first run and waits for the menu. */
    static void toMenu(int slot) throws Exception {
        // Screen 87 lists the languages; slot DOWN presses move the cursor before choosing.
        waitForScreen(87);
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitForMenu();
    }

    static void waitForMenu() throws Exception {
        // The screen id comes up before the menu rows exist; chooseSprites being set marks them as
        // built.
        waitForScreen(89);
        waitFor("the menu rows", new Check() {
            public boolean holds() throws Exception {
                return get("ScreenManager", "chooseSprites") != null;
            }
        });
    }

    /** Scrolls the main menu one row at a time to the entry of the given mode, and selects it. */
    static void chooseMode(int mode) throws Exception {
        int[] entries = (int[]) get("ScreenManager", "menuEntries");
        int target = 0;
        // menuEntries holds pairs whose second element is the mode; a mode not in the list runs
        // past the end and throws.
        while (entries[target * 2 + 1] != mode) {
            target++;
        }
        while (intOf("ScreenManager", "chooseIndex") != target) {
            final int next = intOf("ScreenManager", "chooseIndex") + 1;
            press(DOWN);
            waitFor("the next row", new Check() {
                public boolean holds() throws Exception {
                    // The expected row wraps by the number of pairs: with six pairs, row 5 moves
                    // to 0.
                    return intOf("ScreenManager", "chooseIndex") == next % (((int[]) get("ScreenManager", "menuEntries")).length / 2);
                }
            });
        }
        press(SELECT);
    }

    static String text(int id) throws Exception {
        return (String) call("ScreenManager", "getText", new Object[] {new Integer(id)});
    }

    static void put(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static Integer n(int value) {
        return new Integer(value);
    }
}
