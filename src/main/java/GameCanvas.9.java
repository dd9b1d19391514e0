import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so there is one shared input queue, one image set and one level buffer per
 * process.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int frameCount = 0;
    private static String[] labels;
    public static Image[] images;
    static byte[] flags;
    private static short[] groupIds;

    static int cameraX;

    static int cameraY;

    static int keysPressed;

    static int[] actorFlags;

    private static short[] clipRect = new short[4];

    static int subScreen;

    static boolean isActive;

    private static int gridStep = 4;

    static Image cursorImage2;

    static int screenId;

    static Image bgImage2;
    private static Image[] cornerImages;
    private static Image boxImage;
    private static Image gaugeImage;
    private static Image[] portraitImages;
    private static Image headerImage;
    private static Image footerImage;
    private static Image dialogImage;
    private static Image sideImage;
    private static Image fontSheet;
    private static boolean firstChoice;
    private static Image cardImage;
    static Image iconSheet;
    private static byte propsItemSpacing;
    private static int loadStep;
    private static int animTick2;
    private static int tickCount = 0;
    private static int menuIndex;
    private static int cursorOffset;
    private static int menuIndex2;
    private static Image barFill;
    private static Image barFrame;
    private static Image gangStrImage;
    private static Image exitImage;
    private static Image arrowImage2;
    private static int menuPage;
    static int hasMap;
    private static Image bgTileA;
    private static Image bgTileB;
    private static int frameTimer;
    static boolean needsRefresh;
    private static int idleFrames;
    private static byte barHeight;
    private static byte barInset;
    private static Image blueArrowImage;
    private static Image boxImage2;
    private static Image scoreImage;
    private static Image bottomStr;
    private static Image addIconImage;
    private static Image[] buttonImages;
    private static Image[] boxImages;
    private static Image panelBackground;
    static short[] actorSlotMap;
    static Panel panel;
    private static Image cursorImage;
    private static Image checkIcon;
    private static Image hudBarImage;
    private static Image cellSheet;
    private static Image iconImage;

    /**
     * The image supplies both caps: one at the top and one at y + height - capHeight. The body
     * between them is filled with color. Index 1 adds a one-pixel dark edge on each side, and any
     * other index draws only the caps. If height is below two cap heights, fillRect gets a
     * negative height and draws nothing.
     */
    private static void drawPropsMoveBar(Graphics graphics, int x, int y, int height, int index) {
        graphics.drawImage(portraitImages[index], x, y, 20);
        int width = portraitImages[index].getWidth();
        int capHeight = portraitImages[index].getHeight();
        if (index == 0) {
            graphics.setColor(4858888);
            graphics.fillRect(x, y + capHeight, width, height - (capHeight << 1));
        } else if (index == 1) {
            graphics.setColor(0);
            graphics.fillRect(x, y + capHeight, width, height - (capHeight << 1));
            graphics.setColor(16756281);
            graphics.fillRect(x + 1, y + capHeight, width - 2, height - (capHeight << 1));
        }
        drawImageRegion(portraitImages[index], 0, 0, width, capHeight, 3, x, y + height - capHeight, 20);
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int trackHeight, int total, int position, int visible, int thumbHeight) {
        // Shift binds looser than subtraction, so this is (total - visible) / 2. For example,
        // total 30 and visible 20 shrink the thumb by 5. When visible exceeds total, the value is
        // negative and the thumb grows.
        if (total - visible >> 1 < 10) {
            thumbHeight -= total - visible >> 1;
        }
        if (total <= 0) {
            return;
        }
        int range;
        // Fixed-point step with two decimals. For example, track 100, thumb 20 and total 30 give
        // range 80 and step 266, so position 15 puts the thumb at y + 39.
        int thumbY = y + position * ((range = trackHeight - thumbHeight) * 100 / total) / 100;
        // Truncation would leave the end position short: 30 * 266 / 100 is 79, not 80. Snapping
        // here makes the thumb reach the bottom.
        if (position == total) {
            thumbY = y + range;
        }
        // The track is drawn with height range + thumbHeight, which equals trackHeight.
        GameCanvas.drawPropsMoveBar(graphics, x, y, range + thumbHeight, 0);
        GameCanvas.drawPropsMoveBar(graphics, x - 1, thumbY, thumbHeight, 1);
    }
private static Image[] arrowImages;
    private static byte boxCornerW;
    private static byte boxCornerH;
    private static Image[] barImages;
    private static Image itemSheet;
    private static Image[] barImages2;
    private static Image[] infoBarImages;

private static void drawInfoBar(Graphics graphics, byte type, int x, int y, int width) {
        // The bar needs room for both caps. Type must be 0 to 4 to match the five loaded images.
        if (width < GameCanvas.infoBarImages[type].getWidth() << 1) {
            return;
        }
        graphics.drawImage(GameCanvas.infoBarImages[type], x, y, 20);
        // Anchor 24 is TOP|RIGHT, so the right cap ends at x + width - 1.
        GameCanvas.drawImageRegion(GameCanvas.infoBarImages[type], 0, 0, GameCanvas.infoBarImages[type].getWidth(), GameCanvas.infoBarImages[type].getHeight(), 2, x + width - 1, y, 24);
        int color = 4858888;
        if (type == 1) {
            color = 10243336;
        } else if (type == 2) {
            color = 11867931;
        } else if (type == 3) {
            color = 565100;
        } else if (type == 4) {
            color = 2691848;
        }
        graphics.setColor(color);
        graphics.fillRect(x + GameCanvas.infoBarImages[type].getWidth(), y, width - (GameCanvas.infoBarImages[type].getWidth() << 1), GameCanvas.infoBarImages[type].getHeight());
        if (type == 3) {
            graphics.setColor(577371);
            graphics.fillRect(x + GameCanvas.infoBarImages[type].getWidth(), y + 1, width - (GameCanvas.infoBarImages[type].getWidth() << 1), GameCanvas.infoBarImages[type].getHeight() - 3);
            graphics.setColor(565100);
            graphics.fillRect(x + GameCanvas.infoBarImages[type].getWidth(), y + 6, width - (GameCanvas.infoBarImages[type].getWidth() << 1), 7);
        }
    }

    private static Image buttonSheet;
    private static Image buttonSheet2;

    /**
     * Draws a left cap, a right cap ending at x + width - 1, and a middle between them. There is
     * no minimum-width check: if width is under two cap widths, the loop does not run and the caps
     * overlap.
     */
    static void drawStretchedImage(Graphics graphics, Image image, int x, int y, int width) {
        int capWidth = image.getWidth();
        int capHeight = image.getHeight();
        graphics.drawImage(image, x, y, 20);
        GameCanvas.drawImageRegion(image, 0, 0, capWidth, capHeight, 2, x + width - capWidth - 1, y, 20);
        int startX = x + capWidth;
        int middleWidth = width - (capWidth << 1);
        // the middle is filled by repeating the last pixel column of the cap
        for (short offset = 0; offset < middleWidth; ++offset) {
            GameCanvas.drawImageRegion(image, capWidth - 1, 0, 1, capHeight, 0, startX + offset, y, 20);
        }
    }

    private static int keyHeld;
    private static int heldFlags;
    private static int keyReleasedEdge;
    private static int pressFlags;
    private static int comboFlags;
    private static int keyState;
    private static int clickedFlags;
    private static int[] eventQueue;
    private static int queueHead2;
    private static int queueHead;
    private static int touchX;
    private static int touchY;
    private int keyIndex;
    private static int currentLevel;
    private static int indexCount;
    private static byte[] indexData;
    private static String[] stringTable;
    private static int animStep2;
    private static short[][] groupItemIds;
    private static byte[] cacheBytes;
    static byte[][][] groupItemData;
    /**
     * levelOffsets gives the start of each actor record in flags. levelRects holds four values per
     * actor.
     */
    static int[] levelOffsets;
    private static int actorSlots;
    static short[] levelRects;
    private static int nextScreen;
    private static int nextSubScreen;
    private static int[][] hitAreas2;

    private static void resetInputState() {
        keyHeld = 0;
        heldFlags = 0;
        keyReleasedEdge = 0;
        pressFlags = 0;
        comboFlags = 0;
        keyState = 0;
        clickedFlags = 0;
        for (int i = 0; i < 6; ++i) {
            eventQueue[i] = 0;
        }
        queueHead2 = 0;
        queueHead = 0;
        touchY = -1;
        touchX = -1;
    }

    // Ring buffer of six key states; one slot stays free to tell a full queue from an empty one.
    private static boolean enqueueEvent(int state) {
        if ((queueHead + 1) % 6 == queueHead2) {
            // A full queue drops the event. Callers ignore the result, so at most five states wait
            // at once.
            return false;
        }
        eventQueue[queueHead] = state;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    static boolean isPressed(int mask) {
        if ((keyHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isClicked(int mask) {
        return (clickedFlags & mask) != 0;
    }

    static boolean isHeld(int mask) {
        return (heldFlags & mask) != 0;
    }

    protected final void keyPressed(int keyCode) {
        int flag = GameCanvas.keyCodeToFlag(keyCode);
        // The whole accumulated key mask is queued, not the single key, so each entry is a
        // snapshot of all keys held. Unmapped codes give flag 0 and queue an unchanged snapshot.
        GameCanvas.enqueueEvent(keyState |= flag);
    }

    protected final void keyReleased(int keyCode) {
        GameCanvas.enqueueEvent(keyState &= ~GameCanvas.keyCodeToFlag(keyCode));
    }

    static boolean hitTestArea(int index, int[][] areas) {
        if (pointInRect(touchX, touchY, areas[index][0], areas[index][1], areas[index][2], areas[index][3])) {
            System.out.println("PPPPPPPPPP");
            // Clearing the touch makes one tap match only once.
            touchY = 0;
            touchX = 0;
            return true;
        }
        return false;
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        switch (GameCanvas.screenId) {
            case 20:
                // Fixed pixel rectangles, each 40 by 20, at the bottom of the layout. Both buttons
                // load the same three lists and differ only in firstChoice.
                if (GameCanvas.pointInRect(GameCanvas.touchX, GameCanvas.touchY, 0, 300, 40, 20)) {
                    Settings.loadList("/DramaList.bin");
                    Level.loadList("/TaskList.bin");
                    Item.loadList("/PropsList.bin");
                    GameCanvas.changeScreen(19);
                    firstChoice = true;
                } else if (GameCanvas.pointInRect(GameCanvas.touchX, GameCanvas.touchY, 200, 300, 40, 20)) {
                    Settings.loadList("/DramaList.bin");
                    Level.loadList("/TaskList.bin");
                    Item.loadList("/PropsList.bin");
                    firstChoice = false;
                    GameCanvas.changeScreen(19);
                }
                break;
            default:
                break;
        }
    }

    public final void pointerReleased(int x, int y) {
        touchY = 0;
        touchX = 0;
        // -99 maps to flag 0, so a release outside every area queues the current state unchanged.
        int keyCode = -99;
        int i = 0;
        while (i < GameCanvas.hitAreas2.length) {
            if (GameCanvas.pointInRect(x, y, GameCanvas.hitAreas2[i][0], GameCanvas.hitAreas2[i][1], GameCanvas.hitAreas2[i][2], GameCanvas.hitAreas2[i][3])) {
                // The first matching row wins. Each row holds x, y, width and height, and column
                // keyIndex holds the key code to release.
                keyCode = GameCanvas.hitAreas2[i][this.keyIndex];
                break;
            }
            ++i;
        }
        keyReleased(keyCode);
    }

    private static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
        // All edges are inclusive, so a 40-pixel-wide rectangle at x 0 accepts x 0 through 40.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean consumeClick() {
        // 0 marks a consumed touch, so a tap at x 0 or y 0 is never reported.
        if (touchX != 0 && touchY != 0) {
            touchY = 0;
            touchX = 0;
            return true;
        }
        return false;
    }

    /**
     * 1, 6, 2 and 5 equal Canvas.UP, DOWN, LEFT and RIGHT. 48 to 57 equal KEY_NUM0 to KEY_NUM9 and
     * get one bit each, from 16 up to 8192. 35 and 42 are KEY_POUND and KEY_STAR. Unknown codes
     * give 0.
     */
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -1: 
            case 1: {
                return 1;
            }
            case -2: 
            case 6: {
                return 2;
            }
            case -4: 
            case 5: {
                return 8;
            }
            case -3: 
            case 2: {
                return 4;
            }
            case -5: 
            case 20: {
                return 0x100000;
            }
            case 35: {
                return 32768;
            }
            case 42: {
                return 16384;
            }
            case -6: 
            case 21: {
                return 65536;
            }
            case -7: 
            case 22: {
                return 131072;
            }
            case 48: {
                return 16;
            }
            case 49: {
                return 32;
            }
            case 50: {
                return 64;
            }
            case 51: {
                return 128;
            }
            case 52: {
                return 256;
            }
            case 53: {
                return 512;
            }
            case 54: {
                return 1024;
            }
            case 55: {
                return 2048;
            }
            case 56: {
                return 4096;
            }
            case 57: {
                return 8192;
            }
        }
        return 0;
    }

    private static void loadLevelData() throws IOException {
        DataInputStream dataInputStream = openResourceStream("/c.bin", currentLevel);
        // readFully throws EOFException if the entry is shorter than this length.
        GameCanvas.flags = new byte[GameCanvas.getOffsetDelta(currentLevel)];
        dataInputStream.readFully(GameCanvas.flags, 0, GameCanvas.flags.length);
        dataInputStream.close();
        System.gc();
    }

    // Layout: actor count, one record per actor, then an optional block of item groups.
    private static void parseLevelData() {
        // Offsets are byte positions in flags. Offset 2 skips the two-byte actor count at the
        // start.
        int offset = 2;
        GameCanvas.actorSlots = GameCanvas.readUnsigned(GameCanvas.flags, 0, 2);
        GameCanvas.levelOffsets = new int[GameCanvas.actorSlots];
        GameCanvas.levelRects = new short[GameCanvas.actorSlots << 2];
        GameCanvas.actorFlags = new int[GameCanvas.actorSlots];
        for (int i = 0; i < GameCanvas.actorSlots; ++i) {
            GameCanvas.levelOffsets[i] = offset;
            // Four bytes are read, but the cast keeps only the low 16 bits, sign-extended, before
            // storing into the int array.
            GameCanvas.actorFlags[i] = (short) GameCanvas.readUnsigned(GameCanvas.flags, offset + 4, 4);
            // The rectangle is four two-byte values at record offsets 14, 16, 18 and 20.
            GameCanvas.levelRects[i << 2] = (short) GameCanvas.readUnsigned(GameCanvas.flags, offset + 0xA + 3 + 1, 2);
            GameCanvas.levelRects[(i << 2) + 1] = (short) GameCanvas.readUnsigned(GameCanvas.flags, offset + 0xC + 3 + 1, 2);
            GameCanvas.levelRects[(i << 2) + 2] = (short) GameCanvas.readUnsigned(GameCanvas.flags, offset + 0xE + 3 + 1, 2);
            GameCanvas.levelRects[(i << 2) + 3] = (short) GameCanvas.readUnsigned(GameCanvas.flags, offset + 0x10 + 3 + 1, 2);
            // The first two bytes of a record give its length beyond a six-byte prefix. For
            // example, a value of 20 puts the next record 26 bytes further on.
            offset += 6 + GameCanvas.readUnsigned(GameCanvas.flags, offset, 2);
        }
        // The group count is one signed byte, and zero means the level has no groups. A byte of
        // 128 or more reads as negative and makes the array allocation throw.
        if ((GameCanvas.animStep2 = GameCanvas.flags[offset]) != 0) {
            ++offset;
            GameCanvas.groupIds = new short[GameCanvas.animStep2];
            GameCanvas.cacheBytes = new byte[GameCanvas.animStep2];
            GameCanvas.groupItemIds = new short[GameCanvas.animStep2][];
            GameCanvas.groupItemData = new byte[GameCanvas.animStep2][][];
            for (int i = 0; i < GameCanvas.animStep2; ++i) {
                GameCanvas.groupIds[i] = GameCanvas.readShort3(GameCanvas.flags, offset);
                // offset first steps past the two-byte group id, then the item count byte is read
                // and skipped.
                GameCanvas.cacheBytes[i] = GameCanvas.flags[offset += 2];
                ++offset;
                GameCanvas.groupItemIds[i] = new short[GameCanvas.cacheBytes[i]];
                GameCanvas.groupItemData[i] = new byte[GameCanvas.cacheBytes[i]][];
                for (int j = 0; j < GameCanvas.cacheBytes[i]; ++j) {
                    GameCanvas.groupItemIds[i][j] = GameCanvas.readShort3(GameCanvas.flags, offset);
                    // The byte after the item id gives the data length in 8-byte units. For
                    // example, 3 copies 24 bytes. As with the counts, values of 128 or more read
                    // as negative.
                    GameCanvas.groupItemData[i][j] = new byte[GameCanvas.flags[offset += 2] << 3];
                    GameCanvas.copyBytes(GameCanvas.flags, ++offset, GameCanvas.groupItemData[i][j]);
                    offset += GameCanvas.groupItemData[i][j].length;
                }
            }
        }
    }

    private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
        System.arraycopy(source, offset, target, 0, target.length);
        return target;
    }

    /**
     * Big-endian signed 16-bit value: the high byte keeps its sign and the low byte is masked. For
     * example, 0x01 0xFF gives 511 and 0xFF 0xFF gives -1.
     */
    private static short readShort3(byte[] data, int offset) {
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xFF));
    }

    // Reads the offset index at the head of the file and skips to the entry's data.
    private static DataInputStream openResourceStream(String path, int entry) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        GameCanvas.indexData = new byte[(GameCanvas.indexCount = dataInputStream.readUnsignedShort()) << 2];
        dataInputStream.readFully(GameCanvas.indexData, 0, GameCanvas.indexCount << 2);
        int skip = 0;
        if (entry > 0) {
            // entry - 1 << 2 is (entry - 1) * 4. For example, entry 2 reads index bytes 4 to 7.
            skip = GameCanvas.readUnsigned(GameCanvas.indexData, entry - 1 << 2, 4);
        }
        dataInputStream.skip(skip);
        return dataInputStream;
    }

    private static void loadStringTable() {
        try {
            DataInputStream dataInputStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            // Format is an unsigned short count, then that many readUTF strings.
            GameCanvas.stringTable = new String[dataInputStream.readUnsignedShort()];
            for (int i = 0; i < GameCanvas.stringTable.length; ++i) {
                GameCanvas.stringTable[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs one loading step per call and returns loadStep as the progress value, which reaches
     * 100. An exception is logged and swallowed. Steps that set loadStep after their work, such as
     * 2 and 93, are retried on the next call. Steps that set it first, such as 91, 92 and the
     * phase below 89, are not retried.
     */
    private int runLoadingStep() {
        // Pending screen values are copied only once per load; the flag is cleared on every call.
        if (GameCanvas.needsRefresh) {
            GameCanvas.hasMap = GameCanvas.nextScreen;
            GameCanvas.subScreen = GameCanvas.nextSubScreen;
        }
        GameCanvas.needsRefresh = false;
        try {
            // Step 1 releases old images before loading the font. The null checks in later steps
            // reuse any image that is still held.
            if (GameCanvas.loadStep <= 0) {
                GameCanvas.loadStep = 1;
                GameCanvas.frameCount = 0;
            } else if (GameCanvas.loadStep < 2) {
                releaseImages();
                GameCanvas.loadFontFromResource("/gamefont.bin");
                GameCanvas.loadStep = 2;
            } else if (GameCanvas.loadStep < 3) {
                if (hudBarImage == null) {
                    hudBarImage = loadImage("/themeName.img");
                }
                if (cellSheet == null) {
                    cellSheet = loadImage("/themeIcon.img");
                }
                if (iconImage == null) {
                    iconImage = loadImage("/themeMoveBar.img");
                }
                if (exitImage == null) {
                    exitImage = loadImage("/themeBarBack.img");
                }
                if (boxImage2 == null) {
                    boxImage2 = loadImage("/strBoxBack.img");
                }
                if (blueArrowImage == null) {
                    blueArrowImage = loadImage("/blueArrow.img");
                }
                if (scoreImage == null) {
                    scoreImage = loadImage("/systemStr2.img");
                }
                if (sideImage == null) {
                    sideImage = loadImage("/systemStr3.img");
                }
                if (buttonSheet == null) {
                    buttonSheet = loadImage("/shopTypeTitle.img");
                }
                if (buttonSheet2 == null) {
                    buttonSheet2 = loadImage("/buyorsell.img");
                }
                if (panelBackground == null) {
                    panelBackground = loadImage("/moneyBack.img");
                }
                if (checkIcon == null) {
                    checkIcon = loadImage("/task_zhuxian.img");
                }
                addLoadProgress();
                GameCanvas.loadStep = 3;
            } else if (GameCanvas.loadStep < 3 + GameCanvas.images.length) {
                int i = GameCanvas.loadStep - 3;
                GameCanvas.loadImageFor(i);
                if (++GameCanvas.loadStep < 3 + GameCanvas.images.length) {
                    i = GameCanvas.loadStep - 3;
                    GameCanvas.loadImageFor(i);
                }
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep < 89) {
                ++GameCanvas.loadStep;
                if (arrowImage2 == null) {
                    arrowImage2 = loadImage("/taskSystemName.img");
                }
                if (iconSheet == null) {
                    iconSheet = loadImage("/jia.img");
                }
                if (barFill == null) {
                    barFill = loadImage("/colorStar.img");
                }
                if (barFrame == null) {
                    barFrame = loadImage("/taskOKstr.img");
                }
                if (GameCanvas.cornerImages == null) {
                    GameCanvas.cornerImages = new Image[3];
                }
                for (int i = 0; i < GameCanvas.cornerImages.length; ++i) {
                    if (GameCanvas.cornerImages[i] != null) continue;
                    GameCanvas.cornerImages[i] = GameCanvas.loadImage(new StringBuffer().append("/MenuSamllBack_").append(i + 1).append(".img").toString());
                }
                if (GameCanvas.boxImage == null) {
                    GameCanvas.boxImage = GameCanvas.loadImage("/probar.img");
                }
                if (GameCanvas.infoBarImages == null) {
                    GameCanvas.infoBarImages = new Image[5];
                }
                for (int i = 0; i < GameCanvas.infoBarImages.length; ++i) {
                    if (GameCanvas.infoBarImages[i] != null) continue;
                    GameCanvas.infoBarImages[i] = GameCanvas.loadImage(new StringBuffer().append("/infobar_").append(i).append(".img").toString());
                }
                if (GameCanvas.fontSheet == null) {
                    GameCanvas.fontSheet = GameCanvas.loadImage("/MenuStr_1.img");
                }
                if (GameCanvas.gangStrImage == null) {
                    GameCanvas.gangStrImage = GameCanvas.loadImage("/str_gang.img");
                }
                if (GameCanvas.addIconImage == null) {
                    GameCanvas.addIconImage = GameCanvas.loadImage("/addicon.img");
                }
                if (GameCanvas.cardImage == null) {
                    GameCanvas.cardImage = GameCanvas.loadImage("/Lv.img");
                }
                if (GameCanvas.buttonImages == null) {
                    GameCanvas.buttonImages = new Image[3];
                }
                for (int i = 0; i < GameCanvas.buttonImages.length; ++i) {
                    if (GameCanvas.buttonImages[i] != null) continue;
                    GameCanvas.buttonImages[i] = GameCanvas.loadImage(new StringBuffer().append("/MenuBack3_").append(i + 1).append(".img").toString());
                }
                GameCanvas.buttonImages[0].getWidth();
                GameCanvas.buttonImages[0].getHeight();
                if (GameCanvas.boxImages == null) {
                    GameCanvas.boxImages = new Image[3];
                }
                for (int i = 0; i < GameCanvas.boxImages.length; ++i) {
                    if (GameCanvas.boxImages[i] != null) continue;
                    GameCanvas.boxImages[i] = GameCanvas.loadImage(new StringBuffer().append("/MenuBack4_").append(i + 1).append(".img").toString());
                }
                GameCanvas.boxCornerW = (byte) GameCanvas.boxImages[0].getWidth();
                GameCanvas.boxCornerH = (byte) GameCanvas.boxImages[0].getHeight();
                if (GameCanvas.arrowImages == null) {
                    GameCanvas.arrowImages = new Image[2];
                }
                for (int i = 0; i < GameCanvas.arrowImages.length; ++i) {
                    if (GameCanvas.arrowImages[i] != null) continue;
                    GameCanvas.arrowImages[i] = GameCanvas.loadImage(new StringBuffer().append("/Money_").append(i + 1).append(".img").toString());
                }
                GameCanvas.propsItemSpacing = 28;
                if (GameCanvas.gaugeImage == null) {
                    GameCanvas.gaugeImage = GameCanvas.loadImage("/MenuPropsItemback.img");
                }
                if (GameCanvas.portraitImages == null) {
                    GameCanvas.portraitImages = new Image[2];
                }
                for (int i = 0; i < GameCanvas.portraitImages.length; ++i) {
                    if (GameCanvas.portraitImages[i] != null) continue;
                    GameCanvas.portraitImages[i] = GameCanvas.loadImage(new StringBuffer().append("/PropsItemMoveBar_").append(i + 1).append(".img").toString());
                }
                if (GameCanvas.bgImage2 == null) {
                    GameCanvas.bgImage2 = GameCanvas.loadImage("/PropsTipBack.img");
                }
                GameCanvas.bgImage2.getWidth();
                GameCanvas.bgImage2.getHeight();
                if (GameCanvas.headerImage == null) {
                    GameCanvas.headerImage = GameCanvas.loadImage("/PropsMoneyBack.img");
                }
                GameCanvas.headerImage.getWidth();
                GameCanvas.headerImage.getHeight();
                if (GameCanvas.footerImage == null) {
                    GameCanvas.footerImage = GameCanvas.loadImage("/zhuagnbeiBox.img");
                }
                if (GameCanvas.dialogImage == null) {
                    GameCanvas.dialogImage = GameCanvas.loadImage("/zhuagnbeiStr.img");
                }
                if (GameCanvas.barImages == null) {
                    GameCanvas.barImages = new Image[1];
                }
                for (int i = 0; i < GameCanvas.barImages.length; ++i) {
                    if (GameCanvas.barImages[i] != null) continue;
                    GameCanvas.barImages[i] = GameCanvas.loadImage(new StringBuffer().append("/skillbackbox").append(i + 1).append(".img").toString());
                }
                if (GameCanvas.bottomStr == null) {
                    GameCanvas.bottomStr = GameCanvas.loadImage("/BottomStr.img");
                }
                if (GameCanvas.barImages2 == null) {
                    GameCanvas.barImages2 = new Image[3];
                }
                for (int i = 0; i < GameCanvas.barImages2.length; ++i) {
                    if (GameCanvas.barImages2[i] != null) continue;
                    GameCanvas.barImages2[i] = GameCanvas.loadImage(new StringBuffer().append("/HpbarBack_").append(i).append(".img").toString());
                }
                GameCanvas.barInset = (byte) GameCanvas.barImages2[0].getWidth();
                GameCanvas.barHeight = (byte) GameCanvas.barImages2[0].getHeight();
                if (GameCanvas.cursorImage == null) {
                    GameCanvas.cursorImage = GameCanvas.loadImage("/selectSetKey.img");
                }
                if (GameCanvas.itemSheet == null) {
                    GameCanvas.itemSheet = GameCanvas.loadImage("/skill_Icon.img");
                }
            } else if (GameCanvas.loadStep == 90) {
                // Map tiles load only when the pending screen has a map.
                if (GameCanvas.hasMap != 0) {
                    if (GameCanvas.bgTileB == null) {
                        GameCanvas.bgTileB = GameCanvas.loadImage("/mapback.img");
                    }
                    if (GameCanvas.bgTileA == null) {
                        GameCanvas.bgTileA = GameCanvas.loadImage("/map_back_1.img");
                    }
                }
                GameCanvas.loadStep = 91;
            } else if (GameCanvas.loadStep == 91) {
                GameCanvas.loadStep = 92;
                GameCanvas.loadHudImages();
            } else if (GameCanvas.loadStep == 92) {
                GameCanvas.loadStep = 93;
                if (GameCanvas.hasMap != 0) {
                    GameCanvas.loadMenuImages();
                    GameCanvas.loadLevelData2();
                } else {
                    GameCanvas.loadMainImages();
                }
            } else if (GameCanvas.loadStep == 93) {
                // A failure here leaves loadStep at 93, so the read is retried.
                GameCanvas.loadLevelData();
                GameCanvas.loadStep = 94;
            } else if (GameCanvas.loadStep == 94) {
                GameCanvas.loadStep = 95;
            } else if (GameCanvas.loadStep == 95) {
                GameCanvas.loadStep = 96;
            } else if (GameCanvas.loadStep == 96) {
                GameCanvas.loadStep = 97;
            } else if (GameCanvas.loadStep == 97) {
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep < 99) {
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep == 99) {
                // This must come after step 93, which fills flags. actorSlotMap is sized from the
                // actor count parsed here, and resetGame runs only after that.
                GameCanvas.parseLevelData();
                GameCanvas.actorSlotMap = new short[GameCanvas.actorSlots];
                GameCanvas.resetGame();
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep == 100) {
                GameCanvas.initHud();
                GameCanvas.updateStep();
                GameCanvas.updateFrame();
                if (GameCanvas.hasMap != 0) {
                    GameCanvas.initPlayers(true);
                }
                GameCanvas.changeScreen(8);
                GameCanvas.updateStep();
                Stage.list = null;
                if (isFlagSet(1)) {
                    Stage.loadList("/trainingList.bin");
                }
            }
            System.gc();
            new StringBuffer().append("loading level ").append(GameCanvas.loadStep).append("%, : ").toString();
        } catch (Exception e) {
            GameCanvas.logException("CGame LoadLevel", e);
        }
        return GameCanvas.loadStep;
    }

}
