import java.io.DataInputStream;
import java.io.IOException;

/**
 * One story event of /DramaList.bin, run by GameCanvas.runEvent. Type 0 shows a speech bubble
 * with script at the speaker resolved from target (point is the bubble mode); type 1 changes the
 * map to mapId, entry point point (1-based), first showing the task overlayId when it is not -1.
 * The record itself is read by ItemData, whose fields are, in order: type, level = target,
 * eventPoint = point, scriptGlyphs = script, count = mapId, overlayTaskId = overlay id.
 */
final class ScriptEvent {
    byte type;
    byte target;
    byte point;
    byte[][] script;
    byte mapId;
    private short overlay;

    ScriptEvent(DataInputStream in) throws IOException {
        ItemData record = new ItemData(in);
        type = record.type;
        target = record.level;
        point = record.eventPoint;
        script = record.scriptGlyphs;
        mapId = record.count;
        overlay = record.getOverlayTaskId();
    }

    /**
     * Task id of the overlay shown before a map change, or -1 for none.
     */
    final int overlayId() {
        return overlay;
    }

    /**
     * Actor group (type) of the speaker: 0 hero 8, 1 and 2 companions 9 and 6, 3 and 4 types 5
     * and 4; -1 for any other value, which leaves the bubble without a speaker position.
     */
    static int resolveGroup(int target) {
        return ItemData.speakerType(target);
    }
}
