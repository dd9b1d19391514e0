import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Music and vibration switches, help and about pages, pause on an interruption, and the exits.
 * The methods share one emulator and run in name order, each starting where the last one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu(-6);
    }

    private static Object field(String name) throws Exception {
        return Emulator.get("GameCanvas", name);
    }

    private static int track() throws Exception {
        return ((Integer) field("currentTrack")).intValue();
    }

    /** Waits until a boolean field of GameCanvas has the value, or fails. */
    private static void waitFlag(String name, boolean value) throws Exception {
        for (int i = 0; i < 50 && !Boolean.valueOf(value).equals(field(name)); i++) {
            Emulator.frames(1);
        }
        assertEquals(name, Boolean.valueOf(value), field(name));
    }

    @Test
    public void a_switchesTurnMusicAndVibrationOnAndOff() throws Exception {
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitScreen(11, 10);
        assertEquals(1, track());
        Emulator.press(-5); // music off: the switch slides out, then the track stops
        waitFlag("firstChoice", false);
        assertEquals(-1, track());
        Emulator.press(-5); // music on again
        waitFlag("firstChoice", true);
        assertEquals(1, track());
        Emulator.frames(10);
        Emulator.press(-2);
        Emulator.press(-5); // vibration on
        waitFlag("shakeOn", true);
        Emulator.frames(10);
        Emulator.press(-5);
        waitFlag("shakeOn", false);
        Emulator.press(-7);
        Emulator.waitScreen(5, 10);
    }

    @Test
    public void b_helpAndAboutPagesTurn() throws Exception {
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitScreen(12, 10);
        assertEquals(0, ((Number) field("helpTextPage")).intValue());
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-3);
        // the page drawn (drawHelpText reads helpTextPage) is the page turned to
        assertEquals(1, ((Number) field("helpTextPage")).intValue());
        Emulator.press(-7);
        Emulator.waitScreen(5, 10);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitScreen(4, 10);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-1);
        assertEquals(1, ((Number) field("helpPage")).intValue());
        Emulator.press(-7);
        Emulator.waitScreen(5, 10);
    }

    @Test
    public void c_hidingTheCanvasPausesThenShowsThePauseMenu() throws Exception {
        for (int i = 0; i < 3; i++) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitScreen(47, 10);
        Emulator.press(-5);
        Emulator.waitScreen(49, 10);
        Emulator.press(-5);
        Emulator.waitScreen(8, 30);
        // The pause menu is held back while a tutorial step waits: finish the first phase.
        for (int i = 0; i < 10 && Boolean.TRUE.equals(Emulator.get("Stage", "active")); i++) {
            Emulator.press(53);
        }
        int mapTrack = track();
        Emulator.call("GameCanvas", "hideNotify", new Class[0], new Object[0]);
        Emulator.call("GameCanvas", "showNotify", new Class[0], new Object[0]);
        Emulator.frames(3);
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.canvas, "paused"));
        assertEquals(-1, track());
        Emulator.press(-5); // "press OK to continue"
        assertEquals(Boolean.FALSE, Emulator.get(Emulator.canvas, "paused"));
        assertEquals(9, Emulator.screen());
        assertEquals(mapTrack, track());
    }

    @Test
    public void d_exitsReturnToTheTitleAndEndTheProgram() throws Exception {
        Emulator.waitScreen(9, 10);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-4); // to the system tab
        }
        Emulator.press(-5);
        Emulator.waitScreen(43, 10);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2); // to the exit button
        }
        Emulator.press(-5);
        Emulator.press(-5); // confirm: the prologue has no autosave, so back to the title
        Emulator.waitScreen(1, 30);
        Emulator.press(-5);
        Emulator.waitScreen(5, 10);
        Emulator.frames(20);
        Emulator.press(-1); // wraps to the last entry: exit
        Emulator.press(-5);
        Emulator.press(-5);
        waitFlag("quitRequested", true);
        assertTrue(Boolean.TRUE.equals(field("quitRequested")));
    }
}
