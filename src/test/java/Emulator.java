import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet Main in MicroEmulator's headless host, as the README's start command
 * does in a window. The host loads the game's classes in its own class loader, so the tests reach
 * them by name.
 */
final class Emulator {
    static Displayable canvas;
    private static Display host;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "Main"});
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            host = midlet == null ? null : Display.getDisplay(midlet);
            Displayable current = host == null ? null : host.getCurrent();
            if (current != null && current.getClass().getName().equals("GameCanvas")) {
                canvas = current;
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GameCanvas never became the current displayable");
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, String name, Class[] types, Object[] args) throws Exception {
        Method m = type(className).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
    }

    static int screen() throws Exception {
        return ((Integer) get("GameCanvas", "screenId")).intValue();
    }

    /**
     * Presses and releases one key through the host's display, as a real key comes; each returns
     * once the frame that read it has been painted to its end.
     */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        waitKeyRead(display);
        display.keyReleased(keyCode);
        waitKeyRead(display);
    }

    /**
     * Waits until the host has handed the game the keys sent so far (its event thread runs them
     * in order), the game has taken them off its queue, and the frame that did has ended.
     */
    private static void waitKeyRead(DisplayAccess display) throws Exception {
        CountDownLatch handed = new CountDownLatch(1);
        host.callSerially(handed::countDown);
        long end = System.currentTimeMillis() + 10000;
        while (!handed.await(5, TimeUnit.MILLISECONDS)
                || !get("GameCanvas", "queueTail").equals(get("GameCanvas", "queueFront"))) {
            if (Boolean.TRUE.equals(get("GameCanvas", "quitRequested"))) {
                return; // the program has ended: no frame will read it
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never read the key");
            }
        }
        // the host paints under the lock that this waits for: it returns once the paint has ended
        display.serviceRepaints();
    }

    /** Waits until the game has begun this many new frames, the ones before them painted to their end. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Object start = get("GameCanvas", "frameStart");
            long end = System.currentTimeMillis() + 2000;
            while (start.equals(get("GameCanvas", "frameStart")) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    /** Waits until the game shows the given screen, or fails. */
    static void waitScreen(int id, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " instead of " + id);
            }
            Thread.sleep(40);
        }
    }

    /** Holds one key down through the host's display for the given number of frames. */
    static void holdKey(int keyCode, int count) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        waitKeyRead(display);
        frames(count);
        display.keyReleased(keyCode);
        waitKeyRead(display);
    }

    /** Sets an instance field (a Fighter's hp, an Action's position) of a game object. */
    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    static int num(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    static Object hero() throws Exception {
        return get("Action", "hero");
    }

    /** An active actor of the type, or null, the nearest to the hero. -1: a living foe (types 0 to 5). */
    static Object actorOfType(int type) throws Exception {
        Object[] slots = (Object[]) get("GameCanvas", "slots");
        short[] next = (short[]) get("GameCanvas", "nextActive");
        Object best = null;
        for (int i = ((Integer) get("GameCanvas", "activeHead")).intValue(); i >= 0; i = next[i]) {
            Object a = slots[i];
            int t = num(a, "type");
            boolean fits = type < 0 ? t <= 5 && get(a, "stats") != null && num(a, "mode") != 28 : t == type;
            if (fits && (best == null
                    || Math.abs(num(a, "xPos") - num(hero(), "xPos")) < Math.abs(num(best, "xPos") - num(hero(), "xPos")))) {
                best = a;
            }
        }
        return best;
    }

    /** One step toward x; within the margin only a turn to face it. */
    static void walkTo(int x, int margin) throws Exception {
        int dx = x - (num(hero(), "xPos") >> 8);
        boolean left = ((Boolean) get(hero(), "flipX")).booleanValue();
        if (Math.abs(dx) > margin || dx != 0 && left != dx < 0) {
            holdKey(dx > 0 ? -4 : -3, 1);
        }
    }

    /** Waits for the town's button bar and opens the task list through its fourth button. */
    static void toTaskList(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        if (screen() == 26) {
            return;
        }
        while (screen() != 8 || ((Integer) get("GameCanvas", "mapNumber")).intValue() != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " instead of the town");
            }
            Thread.sleep(40);
        }
        // a tutorial step shown in the town takes the keys until its own key (5) is pressed
        for (int i = 0; i < 5 && Boolean.TRUE.equals(get("Stage", "active")); i++) {
            press(53);
        }
        for (int i = 0; i < 4 && ((Integer) get("GameCanvas", "menuSelection")).intValue() != 3; i++) {
            press(-3);
        }
        press(-5);
        waitScreen(26, 5);
    }

    /** Starts the MIDlet and goes through the music prompt (-6 yes, -7 no) and the title. */
    static void toMainMenu(int musicKey) throws Exception {
        start();
        waitScreen(20, 20);
        press(musicKey);
        waitScreen(1, 30);
        press(-5);
        waitScreen(5, 10);
        frames(20);
    }

    /** From start-up through the main menu's new game and the intro to the first map. */
    static void newGame(int musicKey) throws Exception {
        toMainMenu(musicKey);
        press(-5); // start game
        waitScreen(47, 10);
        press(-5); // new game
        waitScreen(49, 10);
        frames(10);
        press(-5); // skip the intro
        waitScreen(8, 60);
    }
}
