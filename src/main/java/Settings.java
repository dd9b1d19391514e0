import java.io.DataInputStream;

/**
 * Story progress and global switches, all static. The progress state goes 0, 10, 15, 20, 25,
 * 30, 35: tasks 1, 3 and 4 move it from 0, 15 and 25 (Level.applyRewards), the tutorial phases
 * from 10, 20 and 30 (GameCanvas.advanceStep). 0 is the prologue; from 25 on the third hub
 * option is open. The state and the two hero flags are saved with the game.
 */
final class Settings {
    // Progress state, see above.
    static int state;
    // Hero 2 (heroes[1], companion type 9) and hero 3 (heroes[2], companion type 6) are in the
    // party.
    static boolean secondHeroJoined;
    static boolean thirdHeroJoined;
    // Off while a tutorial step waits for its input.
    static boolean inputEnabled = true;
    // Enemy AI runs; hits lower hp (bubbles show either way).
    static boolean aiEnabled = true;
    static boolean combatOn = true;
    // HUD shows the target's bars.
    static boolean showTarget;
    // Set when a story event starts.
    static boolean eventRunning;
    static ScriptEvent[] events = new ScriptEvent[0];
    // Prologue exit: in the prologue (state 0), on map startPos[0], sub-level startPos[1]
    // (1-based), the exit actor sends to nextPos (same form). Read from /DramaList.bin.
    static int[] startPos = new int[]{-1, 0};
    static int[] nextPos = new int[]{0, 1};

    static boolean isState(byte value) {
        return state == value;
    }

    static void setState(byte value) {
        state = value;
    }

    /**
     * Layout: s8 startMap, s8 startSub, s8 nextMap, s8 nextSub, u16 count, then count event
     * records (see ScriptEvent).
     */
    static void loadList(String name) {
        try {
            DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
            startPos[0] = in.readByte();
            startPos[1] = in.readByte();
            nextPos[0] = in.readByte();
            nextPos[1] = in.readByte();
            ScriptEvent[] list = new ScriptEvent[in.readUnsignedShort()];
            for (int i = 0; i < list.length; i++) {
                list[i] = new ScriptEvent(in);
            }
            events = list;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
