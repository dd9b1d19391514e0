import java.io.DataInputStream;
import java.io.IOException;

/**
 * Read in this order: type, level, eventPoint, row count, that many 18-byte script rows, count, overlayTaskId.
 */
final class ItemData {
    private static int[] speakerTypes = new int[]{ 8, 9, 6, 5, 4};

    ItemData(DataInputStream data) throws IOException {
        try {
            this.type = data.readByte();
            this.level = data.readByte();
            this.eventPoint = data.readByte();
            byte len = data.readByte();
            // A negative row count throws NegativeArraySizeException, which the IOException
            // handler does not catch; a short or failing stream throws to the caller too.
            this.scriptGlyphs = new byte[len][18];
            for (byte i = 0;
                 i < this.scriptGlyphs.length;
                    i++)
                data.readFully(this.scriptGlyphs[i], 0, 18);
            this.count = data.readByte();
            this.overlayTaskId = data.readShort();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    byte type;
    byte level;
    byte eventPoint;
    byte[][] scriptGlyphs;
    byte count;
    private short overlayTaskId;

    final short getOverlayTaskId() {
        return this.overlayTaskId;
    }

    static int speakerType(int index) {
        if (index < 0 || index > speakerTypes.length - 1)
            return -1;
        return speakerTypes[index];
    }
}
