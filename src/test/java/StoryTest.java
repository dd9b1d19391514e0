import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The guided tutorial of a new game and the hub, and a story group's dialogue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame(-7);
    }

    private static int step() throws Exception {
        return ((Integer) Emulator.get("Stage", "step")).intValue();
    }

    private static Object active() throws Exception {
        return Emulator.get("Stage", "active");
    }

    private static void enter(int map, int subLevel) throws Exception {
        Emulator.call("GameCanvas", "setPendingStage", new Class[] {int.class, int.class},
                new Object[] {new Integer(map), new Integer(subLevel)});
        for (int i = 0; i < 300 && (Emulator.screen() == 7 || Emulator.screen() == 23); i++) {
            Emulator.frames(1);
        }
    }

    @Test
    public void a_tutorialStepsWaitForTheirKeyAndThePhaseAutosaves() throws Exception {
        // new game, first map: phase one (two steps), each waiting for key 5 or fire
        assertEquals(Boolean.TRUE, active());
        assertEquals(0, step());
        Object stage = Emulator.call("Stage", "current", new Class[0], new Object[0]);
        assertEquals(5, ((Integer) Emulator.get(stage, "target")).intValue());
        Emulator.press(52); // not the key asked for
        assertEquals(0, step());
        Emulator.press(53);
        assertEquals(1, step());
        Emulator.press(-5);
        assertEquals(Boolean.FALSE, active());
        // task 1 done: the hub starts the next phase, which ends on the next press and autosaves
        Emulator.set("Settings", "state", new Integer(10));
        enter(0, 0);
        assertEquals(Boolean.TRUE, active());
        assertEquals(3, step());
        // the step shows in the town and ends on the key it asks
        Emulator.waitScreen(8, 30);
        Array.setByte(Emulator.get("GameCanvas", "savedMonths"), 0, (byte) -1);
        Emulator.press(53);
        assertEquals(Boolean.FALSE, active());
        assertEquals(15, ((Integer) Emulator.get("Settings", "state")).intValue());
        assertTrue(Array.getByte(Emulator.get("GameCanvas", "savedMonths"), 0) != -1);
    }

    @Test
    public void c_theLastHubPhaseOpensTheSystemMenuThenRunsInTheTown() throws Exception {
        Emulator.set("Settings", "state", new Integer(30));
        enter(0, 0);
        Emulator.waitScreen(38, 5); // the frame that loads the town goes through 8 and 25 to 38
        assertEquals(3, ((Number) Emulator.get("GameCanvas", "cursorRow")).intValue()); // banner: system
        Emulator.press(-7); // back to the game menu, then to the town
        assertEquals(25, Emulator.screen());
        Emulator.press(-7);
        assertEquals(8, Emulator.screen());
        for (int i = 0; i < 8 && Boolean.TRUE.equals(active()); i++) {
            Emulator.press(53);
        }
        assertEquals(35, ((Integer) Emulator.get("Settings", "state")).intValue());
    }

    @Test
    public void b_storyGroupPlaysItsDialogueAndReturnsToPlay() throws Exception {
        enter(1, 2); // map 1, third sub-level: a scene actor stands in view
        for (int i = 0; i < 100 && Emulator.screen() == 8; i++) {
            Emulator.frames(1);
        }
        assertEquals(10, Emulator.screen());
        assertEquals(2, ((Object[]) Emulator.get("Bubble", "pages")).length);
        Emulator.press(-5);
        assertEquals(10, Emulator.screen());
        Emulator.press(-5);
        Emulator.waitScreen(8, 10);
        for (int i = 0; i < 50 && Boolean.TRUE.equals(Emulator.get("GameCanvas", "sceneRunning")); i++) {
            Emulator.frames(1);
        }
        assertFalse(((Boolean) Emulator.get("GameCanvas", "groupActive")).booleanValue());
        assertEquals(-1, ((Integer) Emulator.get("GameCanvas", "activeGroup")).intValue());
    }

    @Test
    public void d_theTutorialPhaseOfTheThirdButtonEndsAndTheTownAnswers() throws Exception {
        Emulator.set("Settings", "state", new Integer(20));
        enter(0, 0);
        Emulator.waitScreen(8, 5); // screen 28 has no page of its own: the town goes on
        assertEquals(Boolean.TRUE, active());
        assertEquals(4, step());
        Array.setByte(Emulator.get("GameCanvas", "savedMonths"), 0, (byte) -1);
        Emulator.press(53);
        assertEquals(Boolean.FALSE, active());
        assertEquals(25, ((Integer) Emulator.get("Settings", "state")).intValue());
        assertTrue(Array.getByte(Emulator.get("GameCanvas", "savedMonths"), 0) != -1);
        // the third button, open from state 25, leaves the town answering: its fourth button
        // opens the task list, and the right soft key the game menu
        assertEquals(2, ((Integer) Emulator.get("GameCanvas", "menuSelection")).intValue());
        Emulator.press(-5);
        Emulator.frames(2);
        assertEquals(8, Emulator.screen());
        Emulator.toTaskList(5);
        Emulator.press(-7);
        assertEquals(25, Emulator.screen());
    }
}
