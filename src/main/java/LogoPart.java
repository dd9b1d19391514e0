import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One animation set (the body of an /a.bin entry): frames cut from sheet images, per-frame
 * boxes, and per-action step sequences and velocity records. Entry i of /a.bin animates actor
 * type i (GameCanvas.animationSets[type]).
 *
 * Body read by read(), big-endian:
 *   s32 value                      GLI id of the sheet this set is drawn from (values[i])
 *   u16 F                          frame count
 *   F x { s8 box[12]; u8 P; P x piece }
 *        piece = s8 sheet (-1 = the bound sheet, sheetIndex + layer; else a GLI id),
 *                s16 srcX, srcY, w, h, offX, offY (offset of the piece's top-left corner
 *                from the frame origin, unflipped)
 *   u8  V; V x { s16 velX, velY, accelX, accelY }
 *   u8  A; A x { s8 velIndex; u8 steps (1..127); steps x u16 (frame << 5 | hold) }
 */
final class LogoPart {

    /** Per /a.bin entry: bit k set = the entry's image is needed in global level k. */
    static long[] levelMasks;
    /** Per /a.bin entry: the sheet (GLI id) that actor type draws from. */
    static int[] values;

    int value;
    /** Sheet drawn by pieces whose sheet is -1; actors bind it to their type's sheet. */
    int sheetIndex;
    /** 12 signed bytes per frame: body l,t,r,b; attack l,t,r,b; third box l,t,r,b. */
    byte[] boxes;
    byte[] actionMap;
    short[] velocities;
    byte[] frameCounts;
    byte[][] sequences;

    /** Raw piece records of each frame, 13 bytes per piece as stored in the file. */
    private byte[][] pieceData;
    /** Cache: pieces of each frame decoded to 7 shorts (sheet, srcX, srcY, w, h, offX, offY). */
    short[][] frames;
    /** Cache: sheet images by GLI id, taken from GameCanvas.images on first use. */
    Image[] sheetCache;

    void read(DataInputStream in) throws IOException {
        value = in.readInt();
        sheetIndex = value;
        int frameTotal = in.readUnsignedShort();
        boxes = new byte[frameTotal * 12];
        pieceData = new byte[frameTotal][];
        for (int f = 0; f < frameTotal; f++) {
            in.readFully(boxes, f * 12, 12);
            pieceData[f] = new byte[in.readUnsignedByte() * 13];
            in.readFully(pieceData[f]);
        }
        int recordCount = in.readUnsignedByte();
        velocities = new short[recordCount << 2];
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] = in.readShort();
        }
        int actionCount = in.readUnsignedByte();
        actionMap = new byte[actionCount];
        frameCounts = new byte[actionCount];
        sequences = new byte[actionCount][];
        for (int a = 0; a < actionCount; a++) {
            actionMap[a] = in.readByte();
            int steps = in.readUnsignedByte();
            frameCounts[a] = (byte) steps;
            sequences[a] = new byte[steps << 1];
            in.readFully(sequences[a]);
        }
        frames = null;
        sheetCache = null;
    }

    private short[] decodeFrame(int frame) {
        byte[] raw = pieceData[frame];
        short[] pieces = new short[raw.length / 13 * 7];
        for (int r = 0, p = 0; r < raw.length; r += 13, p += 7) {
            pieces[p] = raw[r];
            for (int k = 1; k < 7; k++) {
                int at = r + (k << 1) - 1;
                pieces[p + k] = (short) ((raw[at] << 8) | (raw[at + 1] & 0xff));
            }
        }
        return pieces;
    }

    private Image sheet(int id) {
        Image[] table = GameCanvas.images;
        if (table == null || id < 0 || id >= table.length) {
            return null;
        }
        if (sheetCache == null || sheetCache.length != table.length) {
            sheetCache = new Image[table.length];
        }
        if (sheetCache[id] == null) {
            sheetCache[id] = table[id];
        }
        return sheetCache[id];
    }

    /**
     * Draws frame with its origin at screen (x, y). Flipping mirrors each piece and its offset
     * about the origin. layer shifts the bound sheet (0 = sheetIndex itself).
     */
    void drawAnimFrame(int layer, int frame, int x, int y, boolean flipX, boolean flipY) {
        if (pieceData == null || frame < 0 || frame >= pieceData.length) {
            return;
        }
        if (frames == null) {
            frames = new short[pieceData.length][];
        }
        short[] p = frames[frame];
        if (p == null) {
            p = frames[frame] = decodeFrame(frame);
        }
        // Sprite.TRANS_MIRROR 2, TRANS_MIRROR_ROT180 1, TRANS_ROT180 3
        int transform = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
        for (int i = 0; i < p.length; i += 7) {
            Image image = sheet(p[i] < 0 ? sheetIndex + layer : p[i]);
            if (image == null) {
                continue;
            }
            int w = p[i + 3];
            int h = p[i + 4];
            int dx = flipX ? x - p[i + 5] - w : x + p[i + 5];
            int dy = flipY ? y - p[i + 6] - h : y + p[i + 6];
            GameCanvas.drawImageRegion(image, p[i + 1], p[i + 2], w, h, transform, dx, dy, 20);
        }
    }
}
