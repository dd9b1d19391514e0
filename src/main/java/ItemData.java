import java.io.DataInputStream;
import java.io.IOException;

/**
 * Read in this order: type, level, rank, row count, that many 18-byte skill rows, count, checksum.
 */
final class ItemData {
    private static int[] lookupTable = new int[]{ 8, 9, 6, 5, 4};

    ItemData(DataInputStream data) throws IOException {
        try {
            this.type = data.readByte();
            this.level = data.readByte();
            this.rank = data.readByte();
            byte len = data.readByte();
            // A negative row count throws NegativeArraySizeException, which the IOException
            // handler does not catch; a short or failing stream throws to the caller too.
            this.skills = new byte[len][18];
            for (byte i = 0;
                 i < this.skills.length;
                    i++)
                data.readFully(this.skills[i], 0, 18);
            this.count = data.readByte();
            this.checksum = data.readShort();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    byte type;
    byte level;
    byte rank;
    byte[][] skills;
    byte count;
    private short checksum;

    final short getChecksum() {
        return this.checksum;
    }

    static int lookupValue(int index) {
        if (index < 0 || index > lookupTable.length - 1)
            return -1;
        return lookupTable[index];
    }
}
