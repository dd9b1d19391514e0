import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The task list in the town: locks, a task played through its own sub-levels and left by the exit
 * of the last one, the result screen and its reward, and the task that brings the second hero. The
 * game reaches the town as a new player does: new game, the two tutorial key presses of the
 * prologue, a few steps left to the exit and OK there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {
    private static boolean inTown;

    private static void toTaskList() throws Exception {
        if (!inTown) {
            Emulator.newGame(-6);
            Emulator.press(53); // the two tutorial steps of the prologue
            Emulator.press(53);
            Object hero = Emulator.hero();
            for (int i = 0; i < 20 && num(hero, "xPos") >> 8 > 12; i++) {
                Emulator.holdKey(-3, 2);
            }
            Emulator.press(-5);
            inTown = true;
            // no random drops: the bag then holds the rewards alone
            Object[] table = (Object[]) Emulator.get("Item", "table");
            for (int i = 0; i < table.length; i++) {
                Emulator.set(table[i], "chance", new Short((short) 0));
            }
        }
        Emulator.toTaskList(30);
        Emulator.frames(3);
    }

    private static Object task(int index) throws Exception {
        return ((Object[]) Emulator.get("Level", "levels"))[index];
    }

    private static int lock(int index) throws Exception {
        return ((Byte) Emulator.get(task(index), "lock")).intValue();
    }

    private static int num(Object target, String field) throws Exception {
        return Emulator.num(target, field);
    }

    private static int num(String className, String field) throws Exception {
        return Emulator.num(className, field);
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

    /**
     * Fights the foes of this sub-level with FIRE, walking right to meet them, until none is left
     * between the hero and the right exit, or the task is cleared. The hero's blows are made
     * strong enough to kill at once.
     */
    private static void fight() throws Exception {
        for (int i = 0; i < 400 && !Boolean.TRUE.equals(Emulator.get("Level", "cleared")); i++) {
            Object hero = Emulator.hero();
            Emulator.set(Emulator.get(hero, "stats"), "atkPower", new Short((short) 5000));
            Object foe = Emulator.actorOfType(-1);
            if (foe == null) {
                if (num(hero, "xPos") >> 8 > 430) {
                    return;
                }
                Emulator.holdKey(-4, 2);
                continue;
            }
            int dy = (num(foe, "yPos") - num(hero, "yPos")) >> 8;
            int dx = (num(foe, "xPos") - num(hero, "xPos")) >> 8;
            if (Math.abs(dy) > 8) {
                Emulator.holdKey(dy > 0 ? -2 : -1, 1);
            } else {
                Emulator.walkTo(num(foe, "xPos") >> 8, 30);
                if (Math.abs(dx) <= 30) {
                    Emulator.holdKey(-5, 1);
                }
            }
        }
    }

    /** Walks onto the right exit, at the height of its foot strip, and presses FIRE there. */
    private static void takeRightExit() throws Exception {
        Object hero = Emulator.hero();
        for (int i = 0; i < 40 && Math.abs((num(hero, "yPos") >> 8) - 182) > 4; i++) {
            Emulator.holdKey(num(hero, "yPos") >> 8 > 182 ? -1 : -2, 1);
        }
        for (int i = 0; i < 60 && num(hero, "xPos") >> 8 < 456; i++) {
            Emulator.holdKey(-4, 2);
        }
        Emulator.holdKey(-5, 1);
    }

    /** Moves the task list's cursor down to the task with this id. */
    private static void select(int id) throws Exception {
        for (int i = 0; i < 7 && selectedId() != id; i++) {
            Emulator.press(-2);
        }
        assertEquals(id, selectedId());
    }

    private static int selectedId() throws Exception {
        return num(task(num("GameCanvas", "listTop") + num("GameCanvas", "listCursor")), "levelId");
    }

    /**
     * Fights this sub-level's foes and leaves by its right exit: to the task's next sub-level, or
     * to the result screen once the task is cleared.
     */
    private static void clearAndLeave(boolean cleared) throws Exception {
        fight();
        assertEquals(Boolean.valueOf(cleared), Emulator.get("Level", "cleared"));
        takeRightExit();
        if (cleared) {
            Emulator.waitScreen(46, 10);
            Emulator.frames(3);
        } else {
            Emulator.waitScreen(23, 20);
            Emulator.waitScreen(8, 60);
        }
    }

    @Test
    public void a_lockedTaskRefusesWithItsBubble() throws Exception {
        toTaskList();
        assertEquals(7, ((Object[]) Emulator.get("Level", "levels")).length);
        assertEquals(0, lock(0));
        for (int i = 1; i < 7; i++) {
            assertEquals("task " + num(task(i), "levelId") + " waits for its link", 3, lock(i));
        }
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.frames(3);
        Object bubble = notice();
        assertTrue("no refusal bubble", bubble != null);
        assertEquals(12, num(bubble, "textIndex"));
        assertEquals(26, Emulator.screen());
        assertNull(Emulator.get("GameCanvas", "activeTask"));
        Emulator.press(-5); // dismiss
        assertNull(notice());
        Emulator.press(-1);
    }

    @Test
    public void b_taskOneIsClearedOnItsOwnSubLevelsAndPaysItsReward() throws Exception {
        toTaskList();
        Object fighter = ((Object[]) Emulator.get("GameCanvas", "heroes"))[0];
        int money = num(fighter, "moneyHeld");
        // task 1: kill 3 of type 1 and 2 of type 0 on map 1's sub-levels 1 and 10
        Emulator.press(-5);
        Emulator.waitScreen(8, 60);
        assertEquals(0, num("GameCanvas", "subLevelIndex"));
        clearAndLeave(false);
        assertEquals(9, num("GameCanvas", "subLevelIndex"));
        // the tutorial's second phase: one step that waits for key 5
        assertEquals(Boolean.TRUE, Emulator.get("Stage", "active"));
        assertEquals(2, num("Stage", "step"));
        Emulator.press(53);
        assertEquals(Boolean.FALSE, Emulator.get("Stage", "active"));
        clearAndLeave(true);
        int exp = num(fighter, "expCurrent");
        int level = num(fighter, "charLevel");
        Emulator.press(-5); // OK on the result screen
        assertEquals(10, num("Settings", "state"));
        Emulator.toTaskList(30); // the town's next tutorial step moves the state on to 15
        assertEquals(15, num("Settings", "state"));
        assertEquals(money + 100, num(fighter, "moneyHeld"));
        assertEquals(level, num(fighter, "charLevel"));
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

    @Test
    public void d_taskEighteenBringsTheSecondHeroAndTaskTwentySixSendsHimAway() throws Exception {
        toTaskList();
        // tasks 1 to 5 done (a task stays open while the one it links to is done), and task 5's
        // reward paid: the third hero has joined
        for (int i = 0; i <= 4; i++) {
            Emulator.set(task(i), "lock", new Byte((byte) 2));
        }
        Object five = task(4);
        java.lang.reflect.Method reward = five.getClass().getDeclaredMethod("applyRewards", new Class[0]);
        reward.setAccessible(true);
        reward.invoke(five, new Object[0]);
        Emulator.call("Level", "updateLocks", new Class[0], new Object[0]);
        assertEquals(0, lock(5));
        assertEquals(3, lock(6));
        select(18);
        Emulator.press(-5);
        Emulator.waitScreen(8, 60);
        assertEquals(4, num("GameCanvas", "subLevelIndex"));
        clearAndLeave(false);
        assertEquals(5, num("GameCanvas", "subLevelIndex"));
        clearAndLeave(true);
        Emulator.press(-5);
        // back in the town: the status page (second button) turns to the second hero's page
        Emulator.toTaskList(60);
        assertEquals(Boolean.TRUE, Emulator.get("Settings", "secondHeroJoined"));
        assertEquals(0, lock(6));
        Emulator.press(-7); // the game menu, then the town
        Emulator.press(-7);
        Emulator.waitScreen(8, 5);
        while (num("GameCanvas", "menuSelection") != 1) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        Emulator.waitScreen(29, 5);
        Emulator.press(-4);
        assertEquals(1, num("GameCanvas", "heroIndex"));
        assertTrue(((Object[]) Emulator.get("GameCanvas", "heroes"))[1] != null);
        // task 26 goes without him
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.toTaskList(10);
        select(26);
        Emulator.press(-5);
        Emulator.waitScreen(8, 60);
        assertEquals(2, num("GameCanvas", "mapNumber"));
        assertEquals(Boolean.FALSE, Emulator.get("Settings", "secondHeroJoined"));
    }
}
