/*
 * Drives the game through the Emulator helper to test save slots: key presses, waits for screen
 * numbers, and reflective reads and writes of game fields. Each save test writes a recognisable
 * state with mark, saves it, overwrites the live state with mark(1, 0, 0), reloads, and checks the
 * result with checkMarked. restartStore replays the start-up reads so that slot data is checked as
 * it comes back from the record store. The emulator and game carry over between tests, so
 * toMainMenu works both from a fresh start and from a running game. markedAttack is set by mark(7,
 * …) and later read by checkMarked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

/**
 * Save slots in the record store: save in the hub, quit, restart the store as the constructor does,
 * continue from the main menu and load from the in-game system menu; delete a slot; an empty slot.
 */
public class SaveTest {
    @Test
    public void aSaveSurvivesARestartAndContinueRestoresIt() throws Exception {
        toMainMenu();
        Emulator.press(-5);
        Emulator.waitScreen(47, 10);
        Emulator.press(-5); // new game
        Emulator.waitScreen(49, 10);
        Emulator.press(-5);
        Emulator.waitScreen(8, 60);
        // the prologue's exit actor sends the party to the hub this way
        int[] next = (int[]) Emulator.get("Settings", "nextPos");
        call("setPendingStage", new Class[] {int.class, int.class}, new Object[] {new Integer(next[0]), new Integer(next[1] - 1)});
        waitHub();
        // Level 5, a bag cell of five of item 5, task lock 2 with one star, and state 10; no
        // sword, because n is not 7.
        mark(5, 1, 10);
        systemMenu(2); // save
        Emulator.press(-2);
        // One step down puts the focus on slot 1.
        Emulator.press(-5); // slot 1 is empty: saved at once
        assertEquals(5, slotLevel(1));
        // This is the state that checkMarked expects: level 7, 700 money, seven of item 7, lock 2,
        // two stars, state 15, and the sword worn.
        mark(7, 2, 15);
        Emulator.press(-5); // a used slot asks first
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.canvas, "confirming"));
        // Backing out of the question leaves slot 1 at level 5; the two presses after the check
        // choose the slot again and confirm.
        Emulator.press(-7);
        assertEquals(5, slotLevel(1));
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(7, slotLevel(1));
        Emulator.press(-7);
        quitToTitle();

        // Resetting the live state first means checkMarked can only pass if the load really
        // brought back the saved values.
        mark(1, 0, 0);
        restartStore();
        assertEquals(7, slotLevel(1));
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, so one is added; index 1 of the saved dates is slot 1.
        assertEquals(now.get(Calendar.MONTH) + 1, ((byte[]) Emulator.get("GameCanvas", "savedMonths"))[1]);
        assertEquals(now.get(Calendar.DATE), ((byte[]) Emulator.get("GameCanvas", "savedDays"))[1]);
        toMainMenu();
        toLoadList();
        Emulator.press(-2);
        Emulator.press(-5);
        waitHub();
        checkMarked();

        // The state is reset again so the load from the in-game menu is tested on its own.
        mark(1, 0, 0);
        systemMenu(1); // load
        Emulator.press(-2);
        Emulator.press(-5);
        waitHub();
        checkMarked();
        // Opens the system menu without pressing a button, so quitToTitle can focus exit.
        systemMenu(-1);
        quitToTitle();
    }

    @Test
    public void aDeletedSlotStaysEmptyAfterARestart() throws Exception {
        toMainMenu();
        // Writes slot 2 directly, without going through the menus.
        call("saveSlot", new Class[] {int.class}, new Object[] {new Integer(2)});
        restartStore();
        short[] levels = (short[]) Emulator.get("GameCanvas", "slotHeroLevels");
        // The check after deletion reads this same array, so it passes only if deleting writes -1
        // into this array.
        assertTrue(levels[2] != -1);
        toLoadList();
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(48); // key 0 asks to delete
        Emulator.press(-5);
        assertEquals(-1, levels[2]);
        restartStore();
        // After a restart, -1 can only come from the store, so the record is gone and not just
        // hidden.
        assertEquals(-1, ((short[]) Emulator.get("GameCanvas", "slotHeroLevels"))[2]);
        Emulator.press(-7);
        Emulator.waitScreen(47, 10);
        Emulator.press(-7);
        Emulator.waitScreen(5, 10);
    }

    @Test
    public void anEmptySlotRefusesWithItsNotice() throws Exception {
        toMainMenu();
        toLoadList();
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2); // slot 3, never saved
        assertEquals(-1, ((short[]) Emulator.get("GameCanvas", "slotHeroLevels"))[3]);
        Emulator.press(-5);
        // A few frames let the notice appear before the screen and the confirming flag are read.
        Emulator.frames(3);
        assertEquals(37, Emulator.screen());
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.canvas, "confirming"));
        Emulator.press(-7); // closes the notice
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.canvas, "confirming"));
        Emulator.press(-1);
        Emulator.press(-7);
        Emulator.waitScreen(47, 10);
        Emulator.press(-7);
        Emulator.waitScreen(5, 10);
    }

    /** What the constructor does on start-up: open the store, clear the slot table, read it. */
    private static void restartStore() throws Exception {
        // Each read's boolean result is asserted, so a failed read stops the test here and not at
        // a later slot check.
        Emulator.set("SaveStore", "recordIds", new int[6]);
        assertEquals(Boolean.TRUE, Emulator.call("SaveStore", "loadRecords", new Class[0], new Object[0]));
        call("resetSlots", new Class[0], new Object[0]);
        assertEquals(Boolean.TRUE, Emulator.call("SaveStore", "loadRecord", new Class[] {int.class}, new Object[] {new Integer(1)}));
    }

    private static void toMainMenu() throws Exception {
        // A null canvas means no game is running yet, so the emulator is started up to the main
        // menu; otherwise the game goes from the title (screen 1) to the menu (screen 5).
        if (Emulator.canvas == null) {
            Emulator.toMainMenu(-7); // music: no
        } else if (Emulator.screen() != 5) {
            Emulator.waitScreen(1, 60);
            Emulator.press(-5);
            Emulator.waitScreen(5, 10);
        }
        // Waits up to ten seconds for the menu's scroll steps to reach their last entry before any
        // key is sent to it.
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) Emulator.get("GameCanvas", "scrollIndex")).intValue()
                < ((int[]) Emulator.get("GameCanvas", "scrollSteps")).length - 1) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(40);
        }
    }

    /** From the main menu: start game, then continue, to the load list. */
    private static void toLoadList() throws Exception {
        Emulator.press(-5);
        Emulator.waitScreen(47, 10);
        Emulator.press(-2);
        Emulator.press(-5); // continue
        Emulator.waitScreen(37, 10);
    }

    /** From the hub: game menu (the hub's right soft key), system tab, then a button (-1: none). */
    private static void systemMenu(int button) throws Exception {
        // Jumps to the game menu (screen 25); three presses right reach the system tab, whose page
        // is screen 43.
        call("resetToMenu", new Class[0], new Object[0]);
        Emulator.waitScreen(25, 10);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitScreen(43, 10);
        if (button >= 0) {
            focusButton(button);
            Emulator.press(-5);
        }
    }

    /** The system menu's exit button, pressed twice: reload, then the title. */
    private static void quitToTitle() throws Exception {
        // Button 5 is exit.
        focusButton(5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitScreen(1, 60);
    }

    private static int slotLevel(int slot) throws Exception {
        return ((short[]) Emulator.get("GameCanvas", "slotHeroLevels"))[slot];
    }

    private static void waitHub() throws Exception {
        Emulator.toTaskList(60);
        assertEquals(0, ((Integer) Emulator.get("GameCanvas", "mapNumber")).intValue());
    }

    private static void focusButton(int button) throws Exception {
        // Presses down with no limit until buttonFocus equals the wanted button.
        while (((Integer) Emulator.get("GameCanvas", "buttonFocus")).intValue() != button) {
            Emulator.press(-2);
        }
    }

    /**
     * Attack power read right after the sword is equipped, so checkMarked also shows that the worn
     * sword was restored.
     */
    private static int markedAttack;

    /**
     * Party level and exp, one bag cell of n items, a task's lock and stars, the story state; at 7
     * the hero wears a sword, else nothing.
     */
    private static void mark(int n, int stars, int state) throws Exception {
        Object hero = Array.get(Emulator.get("GameCanvas", "heroes"), 0);
        Object task = task();
        set(hero, "charLevel", new Short((short) n));
        Method equip = hero.getClass().getDeclaredMethod("equipItem", new Class[] {byte.class, Emulator.type("Item")});
        equip.setAccessible(true);
        // Equipment slot 0 gets table entry 8 when n is 7; any other n passes null there.
        equip.invoke(hero, new Object[] {new Byte((byte) 0), n == 7 ? Array.get(Emulator.get("Item", "table"), 8) : null});
        if (n == 7) {
            markedAttack = ((Number) Emulator.get(hero, "atkPower")).intValue();
        }
        set(hero, "moneyHeld", new Integer(100 * n));
        Vector bag = (Vector) Emulator.get("GameCanvas", "entries");
        // The bag is emptied first, so afterwards it holds exactly one cell, item n with count n.
        bag.removeAllElements();
        Object item = Array.get(Emulator.get("Item", "table"), n);
        // Takes the first declared constructor, with arguments (item, count).
        Constructor cell = Emulator.type("Cell").getDeclaredConstructors()[0];
        cell.setAccessible(true);
        bag.addElement(cell.newInstance(new Object[] {item, new Integer(n)}));
        set(task, "lock", new Byte((byte) (stars == 0 ? 0 : 2)));
        set(task, "stars", new Byte((byte) stars));
        Emulator.set("Settings", "state", new Integer(state));
    }

    private static void checkMarked() throws Exception {
        Object hero = Array.get(Emulator.get("GameCanvas", "heroes"), 0);
        Object task = task();
        assertEquals(new Short((short) 7), Emulator.get(hero, "charLevel"));
        assertEquals(new Integer(700), Emulator.get(hero, "moneyHeld"));
        assertEquals(markedAttack, ((Number) Emulator.get(hero, "atkPower")).intValue());
        Vector bag = (Vector) Emulator.get("GameCanvas", "entries");
        assertEquals(1, bag.size());
        assertEquals(new Integer(7), Emulator.get(bag.elementAt(0), "count"));
        // Compares ids, not the item objects, because a loaded cell may hold a different object
        // for the same item.
        assertEquals(Emulator.get(Array.get(Emulator.get("Item", "table"), 7), "id"),
                Emulator.get(Emulator.get(bag.elementAt(0), "item"), "id"));
        assertEquals(new Byte((byte) 2), Emulator.get(task, "lock"));
        assertEquals(new Byte((byte) 2), Emulator.get(task, "stars"));
        assertEquals(new Integer(15), Emulator.get("Settings", "state"));
    }

    /** A task that no other task's lock rules touch (Level.updateLocks). */
    private static Object task() throws Exception {
        Object levels = Emulator.get("Level", "levels");
        int i = 0;
        // Stops at the first level whose linkId is negative; there is no bound on i.
        while (((Short) Emulator.get(Array.get(levels, i), "linkId")).shortValue() >= 0) {
            i++;
        }
        return Array.get(levels, i);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField only sees fields declared on the object's own class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object call(String name, Class[] types, Object[] args) throws Exception {
        return Emulator.call("GameCanvas", name, types, args);
    }
}
