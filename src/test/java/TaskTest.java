import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The task list in the town: locks, entering a task, the result screen and its reward. The game
 * reaches the town as a new player does: new game, the two tutorial key presses of the prologue,
 * a few steps left to the exit and OK there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {
    private static boolean inTown;

    private static void toTaskList() throws Exception {
        if (!inTown) {
            Emulator.newGame(-6);
            Emulator.press(53); // the two tutorial steps of the prologue
            Emulator.press(53);
            walkLeftAndConfirm();
            inTown = true;
        }
        Emulator.toTaskList(30);
        Emulator.frames(3);
    }

    /** Walks from the start point into the left exit and presses OK there. */
    private static void walkLeftAndConfirm() throws Exception {
        Object hero = Emulator.get("Action", "hero");
        for (int i = 0; i < 20 && ((Integer) Emulator.get(hero, "xPos")).intValue() >> 8 > 12; i++) {
            Emulator.holdKey(-3, 2);
        }
        Emulator.press(-5);
    }

    private static Object task(int index) throws Exception {
        return ((Object[]) Emulator.get("Level", "levels"))[index];
    }

    private static int lock(int index) throws Exception {
        return ((Byte) Emulator.get(task(index), "lock")).intValue();
    }

    private static int num(Object target, String field) throws Exception {
        return ((Number) Emulator.get(target, field)).intValue();
    }

    /** The notice bubble (kind 7) the task list shows, or null. */
    private static Object notice() throws Exception {
        Vector effects = (Vector) Emulator.get("GameCanvas", "effects");
        for (int i = 0; i < effects.size(); i++) {
            if (num(effects.elementAt(i), "kind") == 7) {
                return effects.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void a_lockedTaskRefusesWithItsBubble() throws Exception {
        toTaskList();
        assertEquals(5, ((Object[]) Emulator.get("Level", "levels")).length);
        assertEquals(0, lock(0));
        for (int i = 1; i < 5; i++) {
            assertEquals("task " + (i + 1) + " waits for its link", 3, lock(i));
        }
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.frames(3);
        Object bubble = notice();
        assertTrue("no refusal bubble", bubble != null);
        assertEquals(12, num(bubble, "textIndex"));
        assertEquals(26, Emulator.screen());
        assertNull(Emulator.get("GameCanvas", "activeMenu"));
        Emulator.press(-5); // dismiss
        assertNull(notice());
        Emulator.press(-1);
    }

    @Test
    public void b_clearedTaskPaysItsRewardAndUnlocksTheNext() throws Exception {
        toTaskList();
        Object fighter = ((Object[]) Emulator.get("GameCanvas", "items"))[0];
        int money = num(fighter, "expTotal");
        int exp = num(fighter, "expCurrent");
        Emulator.press(-5); // task 1: kill 3 of type 1 and 2 of type 0 on map 1
        Emulator.waitScreen(8, 30);
        assertEquals(1, ((Integer) Emulator.get("GameCanvas", "hasMap")).intValue());
        Object level = Emulator.get("GameCanvas", "activeMenu");
        Method kill = Emulator.type("Level").getDeclaredMethod("handleEvent",
                new Class[] {Emulator.type("Level"), Emulator.type("Action")});
        kill.setAccessible(true);
        int[] types = {1, 1, 1, 0, 0};
        for (int i = 0; i < types.length; i++) {
            Object foe = Emulator.type("Action").newInstance();
            Field type = foe.getClass().getDeclaredField("type");
            type.setAccessible(true);
            type.setInt(foe, types[i]);
            kill.invoke(null, new Object[] {level, foe});
        }
        assertEquals(Boolean.TRUE, Emulator.get("Level", "cleared"));
        walkLeftAndConfirm();
        Emulator.waitScreen(46, 10);
        Emulator.frames(3);
        Emulator.press(-5); // OK on the result screen
        assertEquals(10, ((Integer) Emulator.get("Settings", "state")).intValue());
        Emulator.toTaskList(30); // the town's next tutorial step moves the state on to 15
        Method points = fighter.getClass().getDeclaredMethod("getPoints", new Class[0]);
        assertEquals(money + 100, ((Integer) points.invoke(fighter, new Object[0])).intValue());
        assertEquals(exp + 50, num(fighter, "expCurrent"));
        Vector bag = (Vector) Emulator.get("GameCanvas", "entries");
        assertEquals(1, bag.size()); // item 1
        assertEquals(1, num(Emulator.get(bag.elementAt(0), "item"), "id"));
        assertEquals(2, lock(0));
        assertEquals(0, lock(1));
        assertEquals(3, lock(2));
    }

    @Test
    public void c_doneOnceOnlyTaskRefuses() throws Exception {
        toTaskList();
        Emulator.press(-5); // task 1 again: done, and not repeatable
        Emulator.frames(3);
        Object bubble = notice();
        assertTrue("no refusal bubble", bubble != null);
        assertEquals(13, num(bubble, "textIndex"));
        assertEquals(26, Emulator.screen());
        Emulator.press(-5);
    }
}
