import java.util.Random;

/**
 * Small static helpers: random numbers, rectangles and number lists. A rectangle is short[4]
 * left, top, right, bottom, the right and bottom edges excluded.
 */
final class Codec {
    private static Random random = new Random();

    /**
     * Uniform in lo..hi, both included; lo when hi is not above lo.
     */
    static int randInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    static void offsetBox(short[] box, int dx, int dy) {
        box[0] = (short) (box[0] + dx);
        box[1] = (short) (box[1] + dy);
        box[2] = (short) (box[2] + dx);
        box[3] = (short) (box[3] + dy);
    }

    /**
     * True when the two rectangles share at least one pixel.
     */
    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean sameRect(short[] a, short[] b) {
        return a[0] == b[0] && a[1] == b[1] && a[2] == b[2] && a[3] == b[3];
    }

    /**
     * Comma-separated numbers, e.g. "1,2,3" (spaces around them are allowed); null for a null or
     * empty string.
     */
    static short[] parseShorts(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        int count = 1;
        for (int i = text.indexOf(','); i >= 0; i = text.indexOf(',', i + 1)) {
            count++;
        }
        short[] values = new short[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            values[n] = (short) Integer.parseInt(text.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }
}
