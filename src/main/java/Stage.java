import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tutorial steps from /trainingList.bin. The five phases are consecutive runs of steps whose
 * lengths are propertiesTable rows 14 to 18; GameCanvas.startTutorialPhase sets step to a phase start and
 * advanceStep moves it on.
 */
final class Stage {
    static boolean active;
    static int step;
    static Stage[] list;

    // Glyph text shown in the panel.
    byte[][] text;
    // 0: wait for the key or action named by target; else wait for Action.current.code == target.
    int mode;
    int target;
    // 1 or -1: input is reset after every check.
    int state;

    private Stage(DataInputStream in) throws IOException {
        text = new byte[in.readByte()][18];
        for (int i = 0; i < text.length; i++) {
            in.readFully(text[i]);
        }
        mode = in.readByte();
        target = in.readByte();
        state = in.readByte();
    }

    /**
     * The step being shown, clamped to the list; null when no list is loaded.
     */
    static Stage current() {
        if (list == null || list.length == 0) {
            return null;
        }
        int index = step;
        if (index < 0) {
            index = 0;
        } else if (index > list.length - 1) {
            index = list.length - 1;
        }
        return list[index];
    }

    static int stepIndex() {
        return step;
    }

    /**
     * Layout: u16 count, then count records of s8 rows, rows x 18 glyph bytes, s8 mode,
     * s8 target, s8 state.
     */
    static void loadList(String name) {
        try {
            DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
            Stage[] steps = new Stage[in.readUnsignedShort()];
            for (int i = 0; i < steps.length; i++) {
                steps[i] = new Stage(in);
            }
            list = steps;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
