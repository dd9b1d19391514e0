import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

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
        tap(119, 149); // the arrow above the list: from the second entry up to the first
        assertEquals(0, ((Number) Emulator.get("GameCanvas", "menuCursor")).intValue());
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitScreen(11, 10); // the second entry: settings
    }

    /**
     * Touches the screen through the host. The game reads a touch in every frame while it lasts,
     * so it is lifted on the host's event thread, which paints the frames, right after the first
     * frame that moved the menu's cursor.
     */
    private static void tap(final int x, final int y) throws Exception {
        final Object cursor = Emulator.get("GameCanvas", "menuCursor");
        final Display host = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final CountDownLatch lifted = new CountDownLatch(1);
        final long end = System.currentTimeMillis() + 10000;
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        host.callSerially(new Runnable() {
            public void run() {
                try {
                    if (cursor.equals(Emulator.get("GameCanvas", "menuCursor")) && System.currentTimeMillis() < end) {
                        host.callSerially(this);
                        return;
                    }
                    Emulator.call("GameCanvas", "pointerReleased", new Class[] {int.class, int.class},
                            new Object[] {new Integer(x), new Integer(y)});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                lifted.countDown();
            }
        });
        lifted.await(15, TimeUnit.SECONDS);
    }
}
