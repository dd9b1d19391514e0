import org.junit.Test;
public class ExploreTest {
    @Test public void explore() throws Exception {
        Emulator.start();
        String[] steps = System.getProperty("steps", "").split(",");
        for (int i = 0; i < steps.length; i++) {
            String s = steps[i].trim();
            if (s.length() == 0) continue;
            if (s.startsWith("w")) Emulator.frames(Integer.parseInt(s.substring(1)));
            else Emulator.press(Integer.parseInt(s));
            System.out.println("STEP " + s + " -> screen " + Emulator.screen() + " keyState=" + Emulator.get("GameCanvas","keyState") + " qh=" + Emulator.get("GameCanvas","queueHead") + " qh2=" + Emulator.get("GameCanvas","queueHead2") + " held=" + Emulator.get("GameCanvas","heldFlags") + " paused=" + Emulator.get(Emulator.canvas,"paused") + " fd=" + Emulator.get("GameCanvas","frameDelay"));
        }
        System.out.println("FINAL screen " + Emulator.screen());
    }
}
