import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static Level activeMenu = null;
    static Vector effects = new Vector();
    private static int frameCount = 0;
    private static String[] textLines;
    static LogoPart[] logoParts;
    static byte[] stateTable;
    static short[] valueTable;
    static Action[] actions;
    private static int counter;
    private static byte[] buffer;
    static int status;
    private static int x;
    private static int y;
    static boolean isGameRunning = false;
    static int hasMap;
    static int lastKey;
    private static int timer;
    static Graphics screenGraphics;
    private static Image banner;
    private static Button[] buttons;
    private static byte activeTab;
    private static Button actionButton;
    private static byte cursorX, columnOffset, columnSel;
    private static byte[][] tabLayout;
    private static short selectedItemId;
    private static byte actionMode2;
    private static byte dialogOption;
    private static boolean buyingMode;
    static Vector entries;
    private static short listCursor2;
    private static byte actionType;
    private static Vector allItems;
    private static Vector filteredCategories;
    private static boolean confirmed;
    static Fighter[] items;
    private static short[] levelCounts;
    private static int[] savedScores;
    private static byte[] hoursPart;
    private static byte[] minutesPart;
    private static byte[] savedHours;
    private static byte[] fracPart;
    private static int animTick3;
    private static Image cardImage;
    static Image[] numberImages;
    private static Image gaugeImage;
    private static Image footerImage;
    private static Image dialogImage;
    private static Image fontSheet;
    private static short[][] fontRects;
    private static Image cursorImage;
    private static short[][] layoutTable;
    private static int cursorX2;
    private static int cursorY;
    private static int[] popupOkRows;
    private static int[] popupOkCols;
    private static int[] popupFailRows;
    private static int[] popupFailCols;
    private static byte popupState;

    private static void drawProgressBar(Graphics graphics, int x, int y, int value, int max) {
        drawRoundBox(graphics, 49, 117, 136, 92, 1);
        drawRoundBox(graphics, 52, 114, 136, 92, 0);

        int k = 20;
        // k stays 20 once (max-4)>>1 reaches 10, i.e. for max of 24 and up.
        if (((max - 4) >> 1) < 10) {
            k = 20 - ((max - 4) >> 1);
        }
        int h = 70 - k;
        // Bar travel shrinks with max and the fill step is worked in hundredths to keep integer
        // precision. For max=10: (10-4)>>1=3, k=17, h=53; value=5 gives 5*(5300/10)/100=26, so
        // y1=140.
        int y1 = 114 + value * (h * 100 / max) / 100;
        // Truncation can leave the marker short of the end, so a full value snaps it to the bottom
        // of the track.
        if (value == max) {
            y1 = 114 + h;
        }
        drawPropsMoveBar(graphics, 194, 114, h + k, 0);
        drawPropsMoveBar(graphics, 193, y1, k, 1);

        for (byte i = 0; i < 3; i++) {
            for (byte j = 0; j < 6; j++) {
                graphics.drawImage(gaugeImage, 56 + j * 22, 118 + i * 22, 0);
            }
        }

        drawRoundBox(graphics, 56, 182, 128, 23, 1);
    }

    private static void drawTabs(
            Graphics graphics, int x, int y, int w, int h, int tabCount, int selected) {
        // Tabs step by tabW-2 so neighbours overlap by 2 px.
        int tabW = w / 3;
        x += 6;
        for (byte i = 0; i < 3; i++) {
            drawRoundBox(graphics, (x - 1) + i * (tabW - 2), y + 3, tabW, 25, 1);
        }

        // The selected tab is drawn after all three shadows so that it lies on top.
        for (byte i = 0; i < 3; i++) {

            if (selected == i) {
                drawRoundBox(graphics, x + i * (tabW - 2), y, tabW, 25, 0);
            }
        }
    }

    private int drawBattlePanel(Graphics g, boolean clear) {
        int runtime = allItems.size();
        // Grid is 6 cells wide; columnSel is the first visible row, so the id is an index into
        // allItems, not into entries.
        this.selectedItemId = (short) (this.cursorX * 6 + this.columnOffset + this.columnSel * 6);
        short itemIdx = this.selectedItemId;
        Fighter fighter = items[activeTab];
        // Counts rows beyond the two visible ones. For 20 items: 20/6-2=1, plus 1 for the partial
        // row, so 2.
        int pages = (runtime / 6) - 2;
        if (pages < 0) {
            pages = 0;
        }
        if (runtime > 6 && runtime % 6 != 0) {
            pages++;
        }
        if (clear) {
            drawMainFrame(g);
        }

        drawTitleBanner(g);
        drawTabs(g, 87, 98, 66, 25, 3, activeTab);

        switch (activeTab) {
            case 0:
                this.buttons[0].draw(g, 103 + activeTab * 20, 124);
                break;
            case 1:
                break;
            case 2:

                screenGraphics.drawImage(banner, 92 + activeTab * 20, 100, 20);
                break;
        }

        drawRoundBox(g, 44, 127, 152, 68, 1);
        for (byte i = 0; i < tabLayout.length; i++) {
            int xoffset = 0;
            int yoffset = 2;

            if (tabLayout[i][0] == 0) {
                xoffset = 2;
                yoffset = 0;
            }

            drawImageRegion(
                    footerImage,
                    0,
                    0,
                    footerImage.getWidth(),
                    footerImage.getHeight(),
                    xoffset,
                    44 + tabLayout[i][1],
                    127 + tabLayout[i][2],
                    20);

            if (actionMode2 == 1 && dialogOption == i) {

                g.drawImage(
                        cursorImage,
                        44 + tabLayout[dialogOption][1] - 2,
                        127 + tabLayout[dialogOption][2] - 2,
                        20);
            }

            // An empty slot falls back to the placeholder icon for slot i, taken from 11-px rows
            // of dialogImage.
            if (fighter.drawItemSlot(
                    g, 44 + tabLayout[i][1] + 2, 127 + tabLayout[i][2], i) == true) {
            } else {

                drawImageRegion(
                        dialogImage,
                        0,
                        0 + i * (11),
                        12,
                        11,
                        0,
                        44 + tabLayout[i][1] + 4 + yoffset,
                        127 + tabLayout[i][2] + 4,
                        20);
            }
        }

        drawInfoBar(g, (byte) 3, 73, 170, 94);
        drawImageRegion(
                fontSheet,
                0,
                fontRects[4][1] + activeTab * 11,
                fontRects[4][2],
                11,
                0,
                81,
                172,
                20);
        g.drawImage(cardImage, 148, 175, 20);
        short hp = fighter.hpMax;

        drawDigits(numberImages[0], hp, 148 + cardImage.getWidth() + 1, 175, 0, 0, g);
        drawWidget(g, activeTab, 124, 181);
        drawRoundBox(g, 41, 190, 158, 50, 0);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 6; j++) {
                g.drawImage(gaugeImage, 52 + j * 22, 195 + i * 22, 0);
            }
        }

        int d = 0;
        // Last row index for the scroll bar: 12 items give 12/6-1=1, 13 items give 13/6=2.
        if (runtime % 6 == 0) {
            d = 1;
        }
        drawScrollBar(g, 188, 195, 40, runtime / 6 - d, this.cursorX + this.columnSel, 2, 10);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 6; j++) {
                int x = 52 + j * 22;
                int y = 195 + i * 22;
                int n = i * 6 + j + this.columnSel * 6;
                Cell entry = entryAt(n);
                if (entry != null) {
                    entry.item.drawIcon(g, x, y);
                    if (entry.count > 1) {
                        Image image = numberImages[0];
                        int count = entry.count;

                        drawDigits(image, count, x, y, 0, 0, g);
                    }
                }
                if (itemIdx == n) {
                    if (actionMode2 == 2) {
                        g.drawImage(cursorImage, x - 3, y - 3, 20);
                    }
                }
            }
        }
        Cell card = null;
        // Detail is compared with the item already in the chosen slot when there is one.
        if (buyingMode == true && (card = entryAt(itemIdx)) != null) {
            drawFramedRect(g, 44, 97, 154, 96);
            card.item.drawIcon(g, 47, 102);

            g.setClip(69, 105, 120, 15);
            card.item.drawName(g, 69, 105, 120);
            resetClip();

            if (fighter.items[dialogOption] != null) {
                Item old = fighter.items[dialogOption];
                card.item.drawDetail(
                        old, card, g, 47, 127, 150, TextScroller.setMargin(4), 0, 20, 0xFFFFFF);
            } else {
                card.item.drawDetail(
                        card, g, 47, 127, 150, TextScroller.setMargin(4), 0, 20, 0xFFFFFF);
            }
        }

        drawCountBar(g, 2, 1, 32, 56);
        // The overlay controls are only set up on a full redraw.
        if (clear == true) {

            switch (actionMode2) {
                case 0:
                    if (Settings.thirdOn) {
                        if (activeTab == 0) {
                            actionButton.setIcon(5, false);
                        } else if (activeTab == 2) {
                            actionButton.setIcon(4, false);
                        }
                        actionButton.posX = 30464;
                        actionButton.posY = 27648;
                        actionButton.show();
                    }
                    break;
                case 1:
                    // The anchor stored in mode 1 is where the mode 3 popup is drawn.
                    cursorX2 = 44 + tabLayout[dialogOption][1] + 20;
                    cursorY = 127 + tabLayout[dialogOption][2];
                    break;
                case 3:
                    // The popup variant depends on whether the chosen slot is occupied, and
                    // popupState records which one was shown.
                    if (items[activeTab].items[dialogOption] != null) {
                        this.popupState = 1;
                        drawList(g, cursorX2, cursorY, 40, popupOkRows, popupOkCols);
                    } else {
                        this.popupState = 2;
                        drawList(g, cursorX2, cursorY, 40, popupFailRows, popupFailCols);
                    }
                    break;
            }
        }
        return pages;
    }

    private static void filterCards(byte option) {
        GameCanvas.allItems.removeAllElements();
        Vector t = new Vector();

        // sort the entries by item type before filtering
        for (byte i = 0; i < 11; i++) {
            int j = 0;
            while (j < GameCanvas.entries.size()) {
                Cell card = (Cell) GameCanvas.entries.elementAt(j);
                if (i == card.item.type) {
                    t.addElement(card);
                }

                j++;
            }
        }

        // Cards whose type is outside 0-10 are not copied back, so they leave the inventory here.
        // Order within one type is kept.
        GameCanvas.entries.removeAllElements();
        for (short i = 0; i < t.size(); i++) GameCanvas.entries.addElement(t.elementAt(i));

        t.removeAllElements();

        for (short i = 0; i < GameCanvas.entries.size(); i++) {
            Cell card = (Cell) GameCanvas.entries.elementAt(i);
            boolean ok = false;
            byte kind = card.item.type;

            // Any option other than 0-2 leaves allItems empty.
            if (option == 0) {
                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    ok = true;
                }
            } else if (option == 1) {
                if (Item.isConsumable(kind)) {
                    ok = true;
                }
            } else if (option == 2) {
                if (kind == 5 || kind == 10) {
                    ok = true;
                }
            }

            // allItems holds indexes into the reordered entries as decimal strings, which entryAt
            // parses back. It is only valid until entries changes again.
            if (ok) {
                GameCanvas.allItems.addElement("" + i);
            }
        }
    }

    private static void filterCardIndexes(byte option) {
        GameCanvas.filteredCategories.removeAllElements();
        Vector t = new Vector();

        for (byte i = 0; i < 11; i++) {
            int j = 0;
            while (j < GameCanvas.entries.size()) {
                Cell card = (Cell) GameCanvas.entries.elementAt(j);
                if (i == card.item.type) {
                    t.addElement(card);
                }

                j++;
            }
        }

        GameCanvas.entries.removeAllElements();
        for (short i = 0; i < t.size(); i++) GameCanvas.entries.addElement(t.elementAt(i));

        t.removeAllElements();

        for (short i = 0; i < GameCanvas.entries.size(); i++) {
            Cell card = (Cell) GameCanvas.entries.elementAt(i);
            boolean ok = false;
            byte kind = card.item.type;

            if (option == 0) {
                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    ok = true;
                }
            } else if (option == 1) {
                if (Item.isConsumable(kind)) {
                    ok = true;
                }
            } else if (option == 2) {
                if (kind == 5 || kind == 10) {
                    ok = true;
                }
            }

            if (ok) {
                GameCanvas.filteredCategories.addElement("" + i);
            }
        }
    }

    static int categoryOf(byte op) {
        for (short i = 0; i < Item.table.length; i++) {

            // The result depends only on op. The loop only decides whether these checks run, so
            // with an empty Item.table only the consumable check below can match. Type 10 is not
            // mapped to 2 here.
            if (op == 0 || op == 1 || op == 2 || op == 3) {
                return 0;
            }

            if (Item.isConsumable(op)) {
                return 1;
            }

            if (op == 5) {
                return 2;
            }
        }

        if (Item.isConsumable(op)) {
            return 1;
        }
        return -1;
    }

    private static void filterByKind(byte option, byte action) {
        GameCanvas.allItems.removeAllElements();
        Vector t = new Vector();

        for (byte i = 0; i < 11; i++) {
            int j = 0;
            while (j < GameCanvas.entries.size()) {
                Cell card = (Cell) GameCanvas.entries.elementAt(j);
                if (i == card.item.type) {
                    t.addElement(card);
                }
                j++;
            }
        }
        GameCanvas.entries.removeAllElements();
        for (short i = 0; i < t.size(); i++) {
            GameCanvas.entries.addElement(t.elementAt(i));
        }

        t.removeAllElements();

        for (short i = 0; i < GameCanvas.entries.size(); i++) {
            Cell card = (Cell) GameCanvas.entries.elementAt(i);
            boolean ok = false;
            byte kind = card.item.type;
            // Only types accepted by isConsumable are tested. Actions 3 and 4 both select type 9,
            // and other actions select nothing. option is not read.
            if (Item.isConsumable(kind)) {
                switch (action) {
                    case 0:
                        if (kind == 6) {
                            ok = true;
                        }
                        break;
                    case 1:
                        if (kind == 7) {
                            ok = true;
                        }
                        break;
                    case 2:
                        if (kind == 8) {
                            ok = true;
                        }
                        break;
                    case 3:
                        if (kind == 9) {
                            ok = true;
                        }
                        break;
                    case 4:
                        if (kind == 9) {
                            ok = true;
                        }
                        break;
                }
            }

            if (ok) {
                GameCanvas.allItems.addElement("" + i);
            }
        }
    }

    private static void filterKinds(byte option) {
        GameCanvas.allItems.removeAllElements();
        // Indexes come from the whole Item.table, not from the owned entries. Option 2 accepts
        // type 5 only, unlike filterCards.
        for (short i = 0; i < Item.table.length; i++) {
            Item card = Item.table[i];
            boolean ok = false;
            byte kind = card.type;

            if (option == 0) {
                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    ok = true;
                }
            } else if (option == 1) {
                if (Item.isConsumable(kind)) {
                    ok = true;
                }
            } else if (option == 2) {
                if (kind == 5) {
                    ok = true;
                }
            }

            if (ok) {
                GameCanvas.allItems.addElement("" + i);
            }
        }
    }

    static Cell findEntryById(int id) {
        for (short i = 0; i < entries.size(); i++) {
            Cell card = (Cell) entries.elementAt(i);

            if (card.item.id == id) {
                return card;
            }
        }
        return null;
    }

    static void addCard(Item item) {
        if (item == null) {
            return;
        }
        short id = item.id;
        byte type = item.type;
        // Caps the number of cells at 120. Checking the cap before the menu callback means a
        // rejected item is not reported.
        if (entries.size() >= 120) {
            return;
        }
        if (activeMenu != null) {
            activeMenu.onItemUsed(item);
        }
        for (short i = 0; i < entries.size(); i++) {
            Cell card = (Cell) entries.elementAt(i);

            if (card.item.id == id) {

                // Only these types stack. Other types get a fresh cell even when the id matches.
                if (type == 0 || type == 1 || type == 2 || type == 3 || type == 5 || type == 10) {

                    // A stack holds at most 999. A full stack shows a bubble and stays unchanged.
                    if (card.count + 1 > 999) {
                        effects.addElement(new Bubble(0, 73, item));
                        String txt = "<R已达到携带上限";
                        return;
                    }

                    card.count++;
                    Bubble.addNpcBubble(item);
                    return;
                }
            }
        }
        entries.addElement(new Cell(item, 1));
        Bubble.addNpcBubble(item);
    }

    static void removeCard(Item item) {
        if (item == null) {
            return;
        }
        // This reorders entries and rebuilds allItems before the search, so indexes into allItems
        // taken earlier no longer line up.
        filterCards(actionType);
        short id = item.id;
        if (entries.size() <= 0) {
            return;
        }
        // Drops whole cells that match the id, whatever their count, rather than one unit.
        for (short i = 0; i < entries.size(); i++) {
            Cell card = (Cell) entries.elementAt(i);

            if (card.item.id == id) {
                entries.removeElementAt(i);
            }
        }

        // The menu is told even when no cell matched, but not when entries was empty.
        if (activeMenu != null) {
            activeMenu.onItemUsed(item);
        }
    }

    private static void removeCardOnce(Item item) {
        if (item == null) {
            return;
        }
        short id = item.id;
        if (entries.size() <= 0) {
            return;
        }

        // confirmed limits this to removing one cell. Nothing here clears it, so once set, later
        // calls remove nothing and only notify the menu.
        if (confirmed == false) {
            for (short i = 0; i < entries.size(); i++) {
                Cell card = (Cell) entries.elementAt(i);

                if (card.item.id == id) {
                    if (confirmed == false) {
                        entries.removeElementAt(i);
                        confirmed = true;
                    }
                }
            }
        }

        if (activeMenu != null) {
            activeMenu.onItemUsed(item);
        }
    }

    private static Cell entryAt(int index) {
        // Returns null past the filtered list, and also when a stored index is stale because
        // entries shrank after filtering.
        if (index > allItems.size() - 1) {
            return null;
        }

        String s = (String) allItems.elementAt(index);
        int n = Integer.parseInt(s);
        if (n > entries.size() - 1) {
            return null;
        }

        Cell item = (Cell) entries.elementAt(n);
        return item;
    }

    /**
     * The stored index refers to Item.table, so this pairs with filterKinds, not with filterCards.
     */
    static Item cardAt(int index) {
        if (index > allItems.size() - 1) {
            return null;
        }

        String s = (String) allItems.elementAt(index);
        int n = Integer.parseInt(s);
        if (n > Item.table.length - 1) {
            return null;
        }

        Item item = (Item) Item.table[n];
        return item;
    }

    private static void drawEntryList(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        for (short i = 0; i < entries.size(); i++) {
            Cell item = (Cell) entries.elementAt(i);
            Item card = item.item;
            g.setColor(0xFFFFFF);
            if (listCursor2 == i) {
                g.setColor(0xFF0000);
            }

            g.drawString(
                    i + ":" + card.name + "/" + item.count, 2, 1 + i * 18 - listCursor2 * 18, 20);
        }

        // Rows are 18 px apart and scroll so the cursor row sits at the top. Up stops at 0.
        if (isHeld(1) || isClicked(1)) {
            listCursor2--;
            if (listCursor2 < 0) {
                listCursor2 = 0;
                return;
            }
        } else if (isHeld(2) || isClicked(2)) {
            listCursor2++;
            if (listCursor2 >= Item.table.length - 1) {
                listCursor2 = (short) (Item.table.length - 1);
            }
        }
    }

    /**
     * Returns 0 if cards remain, 1 when the stack is used up and 2 if the type does not match.
     */
    private static byte useCard(Cell card) {
        if (card.item.type != 0) {
            return 2;
        }
        short hp = card.item.hpValue();
        short mp = card.item.mpValue();

        items[0].addHp(hp);
        items[0].addMp(mp);

        // Members 1 and 2 are healed only when they are enabled and their Action slot is set.
        if (Settings.secondOn) {
            if (Action.bonus != null) {
                items[1].addHp(hp);
                items[1].addMp(mp);
            }
        }

        if (Settings.thirdOn) {
            if (Action.extra != null) {
                items[2].addHp(hp);
                items[2].addMp(mp);
            }
        }

        card.count--;
        if (card.count <= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    private static byte useSpell(Cell card) {
        if (card.item.type != 1) {
            return 2;
        }

        // Applies only to the first fighter.
        items[0].applyItemBonus(card.item);

        card.count--;
        if (card.count <= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Type 3 resets every enabled fighter.
     */
    private static byte useTrap(Cell card) {
        if (card.item.type != 3) {
            return 2;
        }

        items[0].reset();

        if (Settings.secondOn) {
            items[1].reset();
        }

        if (Settings.thirdOn) {
            items[2].reset();
        }

        card.count--;
        if (card.count <= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    private static byte takeFromDeck(byte idx, Fighter deck) {
        if (deck.items[idx] != null) {
            // The unequipped item becomes a new cell with count 1 instead of going through
            // addCard, so it skips the 120 cap and stacking.
            entries.addElement(new Cell(deck.items[idx], 1));
        }

        deck.unequipItem(idx);
        return 0;
    }

    private static void startBattle() {
        // The map and key for a new battle come from layoutTable row 8. The key is stored one
        // lower.
        hasMap = layoutTable[8][0];
        lastKey = layoutTable[8][1] - 1;
        Settings.mode = 0;
        Settings.thirdOn = true;
        Settings.secondOn = true;
        Settings.setMode((byte) 0);
        changeScreen(7);
        clearBackgroundImages();
    }

    private static void initDecks() {
        items = new Fighter[3];
        if (Settings.mode == 0) {
            createDecks((short) 1);
            // All three fighters get the first fighter's actionPoints/3 raises of each stat. For
            // example, 10 points give 3 each.
            int k = items[0].actionPoints / 3;
            for (byte i = 0; i < k; i++) {
                items[0].addAttack();
                items[0].addDefense();
                items[0].addAgility();

                items[1].addAttack();
                items[1].addDefense();
                items[1].addAgility();

                items[2].addAttack();
                items[2].addDefense();
                items[2].addAgility();
            }
            assignSlot(2, (byte) 2, (short) 1);
            assignSlot(3, (byte) 2, (short) 2);
            assignSlot(4, (byte) 2, (short) 3);
        } else {
            createDecks((short) 1);
        }
    }

    static void createDecks(short level) {
        items[0] = null;
        items[1] = null;
        items[2] = null;
        items[0] = new Fighter((short) 1);
        items[1] = new Fighter((short) 1);
        items[2] = new Fighter((short) 1);
        // Fighters 0-2 take their equipment slots from layoutTable rows 19-21.
        items[0].setEquipSlots(layoutTable[19]);
        items[1].setEquipSlots(layoutTable[20]);
        items[2].setEquipSlots(layoutTable[21]);
    }

    static void saveSlot(int k) {
        int slotId = k;

        levelCounts[slotId] = items[0].getLevel();
        // Stored as an absolute value, so a negative tick saves as positive.
        savedScores[slotId] = Math.abs(animTick3);
        Date today = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        calendar.get(Calendar.AM_PM);
        // HOUR is 0-11 and the AM_PM value above is discarded, so the saved time does not record
        // morning or afternoon.
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);

        // Despite the array names, these hold month, day, hour and minute in that order.
        hoursPart[slotId] = (byte) month;
        minutesPart[slotId] = (byte) day;
        savedHours[slotId] = (byte) hour;
        fracPart[slotId] = (byte) minute;
        // Record 1 is written before the slot record. Slots start at record 2, so slot k uses
        // record k+2.
        SaveStore.saveRecord(1);
        SaveStore.saveRecord(k + 2);
    }

    private static void loadSlot(int k) {
        // On a failed load no state changes and the screen stays.
        boolean success = SaveStore.loadRecord(k + 2);
        if (success) {
            byte m = (byte) k;
            hasMap = 0;
            lastKey = 0;
            // savedScores is filled by the load just above, so this must come after it.
            animTick3 = savedScores[m];
            setFlags(2);
            changeScreen(7);
        }
    }
}
