import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item. Item.table holds the templates read from /PropsList.bin. Drops, bag cells and
 * equipped items are copies of a template; a dropped piece of equipment may carry rolled
 * bonuses.
 *
 * type: 0 restores hp/mp, 1 raises stats for good, 2 revives, 3 resets stat points,
 * 5 and 10 task items, 6-9 equipment.
 *
 * /PropsList.bin, big-endian:
 *   u16 n                      number of items
 *   s16 totalWeight            drop roll range (chance out of totalWeight)
 *   u8 G; G x { u8 k; k x s8 } weights[group][count], percent per drop count (G >= 5)
 *   u8 L; L x s8               levelWeights, percent for bonus level 1..L
 *   8 x s16                    bonusSteps, bonus per level for bonus slots 0..7
 *   11 x glyphs                stat labels of the description lines 0..10
 *   n x record:
 *     s16 id; s8 type; glyphs name; glyphs description; s8 icon; s32 price;
 *     9 x s16 stats (hp, mp, attack, defense, agility, hpBonus, hpBonusRaw, magic, bonus);
 *     s16 minLevel, maxLevel (-1 = never dropped), chance, requiredType; s8 maxBonuses
 *   glyphs = s8 g; g x byte[18]
 *
 * Saved item (write / Item(Item, DataInputStream)): s16 id; s8 k (0 = no bonuses); k x s16.
 */
final class Item {
    static Item[] table = new Item[0];
    static int totalWeight;
    static byte[][] weights = new byte[0][];
    private static byte[] levelWeights = new byte[0];
    private static short[] bonusSteps = new short[8];
    private static byte[][][] statLabels = new byte[11][0][];
    // colour of the stat labels, taken from the last description call
    private static int statColor = 0xFFFFFF;

    // GLI image drawn as a column of 20x20 icons; actor type 20 (the drop) uses the same sheet
    private static final int ICON_SHEET = 20;
    private static final int ICON_SIZE = 20;
    private static final int LINE_HEIGHT = 14;
    // name colour by number of rolled bonuses: none, 1, 2, 3 or more
    private static final int[] NAME_COLORS = {0xFFFFFF, 0x00FF00, 0x00A0FF, 0xFFA000};
    private static final byte[][] NO_TEXT = new byte[0][];

    // Description line -> stats index and bonuses index (-1 none). Fighter.recalcEquipment adds
    // bonuses 0, 1, 2, 3, 5, 7 only when the stat is positive, and 4 (skill power) and 6 (crit
    // chance) always.
    private static final byte[] LINE_STAT = {0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -1};
    private static final byte[] LINE_BONUS = {0, 1, -1, -1, -1, 2, 3, 5, 7, 4, 6};
    // bonuses index -> stats index it depends on (-1 none)
    private static final byte[] BONUS_STAT = {0, 1, 5, 6, -1, 7, -1, 8};

    short id;
    byte type;
    byte[][] nameGlyphs = NO_TEXT;
    byte[][] description = NO_TEXT;
    byte icon;
    int price;
    private short[] stats = new short[9];
    short minLevel = -1, maxLevel = -1, chance, requiredType = -1;
    byte maxBonuses;
    short[] bonuses;

    private Item(DataInputStream in) throws IOException {
        id = in.readShort();
        type = in.readByte();
        nameGlyphs = readGlyphs(in);
        description = readGlyphs(in);
        icon = in.readByte();
        price = in.readInt();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readShort();
        }
        minLevel = in.readShort();
        maxLevel = in.readShort();
        chance = in.readShort();
        requiredType = in.readShort();
        maxBonuses = in.readByte();
    }

    Item(Item template) {
        copyFrom(template);
        if (template.bonuses != null) {
            bonuses = new short[template.bonuses.length];
            System.arraycopy(template.bonuses, 0, bonuses, 0, bonuses.length);
        }
    }

    /**
     * A dropped copy with count bonuses of the given level, each on a different slot that
     * Fighter would count for this item.
     */
    Item(Item template, byte count, byte level) {
        copyFrom(template);
        byte[] open = new byte[8];
        int free = 0;
        for (byte k = 0; k < 8; k++) {
            if (bonusSteps[k] > 0 && (BONUS_STAT[k] < 0 || stats[BONUS_STAT[k]] > 0)) {
                open[free++] = k;
            }
        }
        short[] rolled = new short[8];
        boolean any = false;
        for (; count > 0 && free > 0 && level > 0; count--) {
            int pick = Codec.randInt(0, free - 1);
            int k = open[pick];
            open[pick] = open[--free];
            rolled[k] = (short) (level * bonusSteps[k]);
            any = true;
        }
        if (any) {
            bonuses = rolled;
        }
    }

    /**
     * Reads the body written by write after its id. The body is read in full even when the id
     * had no template, so the save stream stays aligned.
     */
    Item(Item template, DataInputStream in) throws IOException {
        int count = in.readByte();
        short[] read = null;
        if (count > 0) {
            read = new short[count < 8 ? 8 : count];
            for (int i = 0; i < count; i++) {
                read[i] = in.readShort();
            }
        }
        if (template != null) {
            copyFrom(template);
        }
        bonuses = read;
    }

    private void copyFrom(Item t) {
        id = t.id;
        type = t.type;
        nameGlyphs = t.nameGlyphs;
        description = t.description;
        icon = t.icon;
        price = t.price;
        stats = t.stats;
        minLevel = t.minLevel;
        maxLevel = t.maxLevel;
        chance = t.chance;
        requiredType = t.requiredType;
        maxBonuses = t.maxBonuses;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(id);
        if (bonuses == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(bonuses.length);
        for (int i = 0; i < bonuses.length; i++) {
            out.writeShort(bonuses[i]);
        }
    }

    static void loadList(String filePath) {
        try {
            DataInputStream in = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
            Item[] list = new Item[in.readUnsignedShort()];
            totalWeight = in.readShort();
            weights = new byte[in.readUnsignedByte()][];
            for (int g = 0; g < weights.length; g++) {
                weights[g] = new byte[in.readUnsignedByte()];
                in.readFully(weights[g]);
            }
            levelWeights = new byte[in.readUnsignedByte()];
            in.readFully(levelWeights);
            for (int k = 0; k < bonusSteps.length; k++) {
                bonusSteps[k] = in.readShort();
            }
            for (int line = 0; line < statLabels.length; line++) {
                statLabels[line] = readGlyphs(in);
            }
            for (int i = 0; i < list.length; i++) {
                list[i] = new Item(in);
            }
            table = list;
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[][] readGlyphs(DataInputStream in) throws IOException {
        byte[][] glyphs = new byte[in.readByte()][18];
        for (int i = 0; i < glyphs.length; i++) {
            in.readFully(glyphs[i]);
        }
        return glyphs;
    }

    static Item findById(int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].id == id) {
                return table[i];
            }
        }
        return null;
    }

    /**
     * True for the equipment types 6-9: these go to the equipment tab and slots, and only
     * these roll bonuses when dropped.
     */
    static boolean isEquipment(byte type) {
        return type >= 6 && type <= 9;
    }

    /**
     * Number of bonuses a drop of this template gets, 0..maxBonuses.
     */
    static byte countFor(Item template) {
        if (template.maxBonuses <= 0) {
            return 0;
        }
        return (byte) Codec.randInt(0, template.maxBonuses);
    }

    /**
     * Bonus level from levelWeights: a roll of 0..99 against the running sum; level 1 when the
     * weights sum to less than the roll.
     */
    static byte rollLevel() {
        int roll = Codec.randInt(0, 99);
        int sum = 0;
        for (int i = 0; i < levelWeights.length; i++) {
            if ((sum += levelWeights[i]) > roll) {
                return (byte) (i + 1);
            }
        }
        return 1;
    }

    short getHp() {
        return stats[0];
    }

    short getMp() {
        return stats[1];
    }

    short getAttack() {
        return stats[2];
    }

    short getDefense() {
        return stats[3];
    }

    short getAgility() {
        return stats[4];
    }

    short getHpBonus() {
        return stats[5];
    }

    short getHpBonusRaw() {
        return stats[6];
    }

    short getMagic() {
        return stats[7];
    }

    short getBonus() {
        return stats[8];
    }

    // Type 0 items keep the amounts they restore in the hp and mp columns.
    short hpValue() {
        return stats[0];
    }

    short mpValue() {
        return stats[1];
    }

    int getPrice() {
        return price;
    }

    byte[][] getNameChars() {
        return nameGlyphs;
    }

    /**
     * True when a party member wears this very item.
     */
    boolean isEquipped() {
        Fighter[] party = GameCanvas.heroes;
        if (party == null) {
            return false;
        }
        for (int f = 0; f < party.length; f++) {
            if (party[f] == null || party[f].items == null) {
                continue;
            }
            for (int s = 0; s < party[f].items.length; s++) {
                if (party[f].items[s] == this) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Icon in a 20x20 cell at x, y: cell icon of the column of icons in GLI image 20.
     */
    void draw(Graphics g, int x, int y) {
        Image[] images = GameCanvas.images;
        Image sheet;
        if (images == null || images.length <= ICON_SHEET || (sheet = images[ICON_SHEET]) == null) {
            return;
        }
        if (icon >= 0 && (icon + 1) * ICON_SIZE <= sheet.getHeight()) {
            g.drawRegion(sheet, 0, icon * ICON_SIZE, ICON_SIZE, ICON_SIZE, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One line of name, cut at width.
     */
    void draw(Graphics g, int x, int y, int width) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, LINE_HEIGHT);
        GameCanvas.drawTextBlock(nameGlyphs, g, x, y, -1, 0, nameColor());
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Name wrapped at width; callers clip it to one line.
     */
    void drawName(Graphics g, int x, int y, int width) {
        GameCanvas.drawTextBlock(nameGlyphs, g, x, y, width, 0, nameColor());
    }

    private int nameColor() {
        int count = 0;
        if (bonuses != null) {
            for (int k = 0; k < bonuses.length; k++) {
                if (bonuses[k] > 0) {
                    count++;
                }
            }
        }
        return NAME_COLORS[count < NAME_COLORS.length ? count : NAME_COLORS.length - 1];
    }

    /**
     * Stat lines of the cell's item, then the description scrolling in the box. mode and anchor
     * are 0 and TOP|LEFT in every caller; color is used for the stat labels.
     */
    void drawDescription(Cell cell, Graphics g, int x, int y, int width, int height, int mode, int anchor, int color) {
        statColor = color;
        TextScroller.drawForCell(cell, g, description, x, y, width, height);
    }

    /**
     * Shop version: TextScroller takes the stat lines from the selected shop item
     * (GameCanvas.getShopItem of the selected slot), which is this item.
     */
    void drawDescription(Item item, Graphics g, int x, int y, int width, int height, int mode, int anchor, int color) {
        statColor = color;
        TextScroller.drawPlain(g, item.description, x, y, width, height);
    }

    /**
     * Like drawDescription, with each stat line marked better or worse than old's.
     */
    void drawDetail(Item old, Cell cell, Graphics g, int x, int y, int width, int height, int mode, int anchor, int color) {
        statColor = color;
        TextScroller.drawWithSource(old, cell, g, description, x, y, width, height);
    }

    /**
     * Number of stat lines (stats above 0, bonuses included); 0 = description text only.
     */
    int statLineCount() {
        int lines = 0;
        for (int line = 0; line < LINE_STAT.length; line++) {
            if (lineValue(line) > 0) {
                lines++;
            }
        }
        return lines;
    }

    // The stat lines start 2 px below the box top; the compared lines 2 px lower still.
    static int measuredStatsTop(int y) {
        return y + 2;
    }

    static int drawnStatsTop(int y) {
        return y + 2;
    }

    static int comparedStatsTop(int y) {
        return y + 4;
    }

    /**
     * Where the text below the stat lines starts, measured without drawing.
     */
    int layoutEnd(Graphics g, int y) {
        return y + statLineCount() * LINE_HEIGHT;
    }

    int drawStatLines(Graphics g, int x, int y, Item item) {
        return item.drawStats(g, x, y, null);
    }

    int drawComparedStatLines(Graphics g, int x, int y, Item source) {
        return drawStats(g, x, y, source);
    }

    /**
     * One line per positive stat: label, value, and when compared with source an up (green) or
     * down (red) mark where the values differ. Returns the y below the last line.
     */
    private int drawStats(Graphics g, int x, int y, Item source) {
        for (int line = 0; line < LINE_STAT.length; line++) {
            int value = lineValue(line);
            if (value <= 0) {
                continue;
            }
            byte[][] label = statLabels[line];
            GameCanvas.drawTextBlock(label, g, x, y, -1, 0, statColor);
            int valueX = x + label.length * 12 + 4;
            String digits = Integer.toString(value);
            for (int i = 0; i < digits.length(); i++) {
                GameCanvas.drawTextBlock(GameCanvas.loadingFont[digits.charAt(i) - '0'], g, valueX, y, -1, 0, 0xFFFF00);
                valueX += 12;
            }
            if (source != null && source != this) {
                int old = source.lineValue(line);
                if (value > old) {
                    g.setColor(0x00FF00);
                    g.fillTriangle(valueX + 2, y + 10, valueX + 10, y + 10, valueX + 6, y + 2);
                } else if (value < old) {
                    g.setColor(0xFF0000);
                    g.fillTriangle(valueX + 2, y + 2, valueX + 10, y + 2, valueX + 6, y + 10);
                }
            }
            y += LINE_HEIGHT;
        }
        return y;
    }

    private int lineValue(int line) {
        int extra = 0;
        if (bonuses != null && LINE_BONUS[line] >= 0 && bonuses[LINE_BONUS[line]] > 0) {
            extra = bonuses[LINE_BONUS[line]];
        }
        if (LINE_STAT[line] < 0) {
            return extra;
        }
        int base = stats[LINE_STAT[line]];
        return base > 0 ? base + extra : 0;
    }
}
