import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From start-up to the main menu: logo, music prompt, loading, title, menu. */
public class StartupTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitScreen(20, 20);
        Emulator.press(-6); // music: yes
        Emulator.waitScreen(1, 30);
        Emulator.press(-5);
        Emulator.waitScreen(5, 10);
        assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "firstChoice"));
        assertEquals(1, ((Integer) Emulator.get("GameCanvas", "currentTrack")).intValue());
        Emulator.frames(20);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitScreen(11, 10); // the second entry: settings
    }
}
