import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int counter = 0;
    public static Image[] imgUI;
    static short[] imgLevelpos;
    static Action[] actionCanvas;
    private static int subState;
    static boolean refreshPending = false;
    static int screenId;
    static Graphics screenGraphics;
    static Image bannerImage;
    // 0 = buy from the shop, otherwise sell from the bag
    private static byte shopTab;
    private static Image moneyBarImage;
    private static Animation[] spriteSets;
    private static Animation menuSprite;
    /**
     * Vertical offset of the bobbing pointer, ranging from -4 to 1.
     */
    private static int timer;
    private static int bobCounter;
    private static boolean bobDown;
    private static byte cursorRow;
    private static byte cursorColumn;
    private static byte scrollRow;
    private static byte focusState;
    private static int selectedSlot;
    /**
     * Horizontal swing of the side arrows, ranging from -1 to 4.
     */
    private static byte arrowOffset;
    private static byte arrowCounter;
    private static boolean arrowOut;
    private static int maxScrollFirstTab;
    private static int maxScrollSecondTab;
    private static int maxScrollThirdTab;
    /**
     * One key per shortcut slot. cursorMap must hold at least two shorts per entry.
     */
    static final byte[] itemIds;
    private static byte selectedShortcut;
    // pairs of (entry type, entry id + 1) for each shortcut slot
    static short[] cursorMap;
    private static byte currentTab;
    private static Vector displayList;
    private static Vector propsList;
    static Hero[] heroes;
    static Image[] numberImages;
    private static Image[] arrowImages;
    private static byte propsItemSpacing;
    private static Image[] barImages;
    private static Image scrollBarImage;
    private static Image cursorImage;
    private static byte[][] scrollBarRegions;
    private static Image itemSheet;
    static byte[][][] loadingFont;
    private static Image sideArrowImage;
    private static Image sideImage;
    private static int tipX;
    private static int tipY;
    private static int[] bagFirstTabOptions;
    private static int[] bagFirstTabValues;
    private static int[] bagSecondTabOptions;
    private static int[] bagSecondTabValues;
    private static int[] bagThirdTabOptions;
    private static int[] bagThirdTabValues;
    private static int[] buyFirstTabOptions;
    private static int[] buyFirstTabValues;
    private static int[] buySecondTabOptions;
    private static int[] buySecondTabValues;
    private static int[] buyThirdTabOptions;
    private static int[] buyThirdTabValues;
    private static int[] sellFirstTabOptions;
    private static int[] sellFirstTabValues;
    private static int[] sellSecondTabOptions;
    private static int[] sellSecondTabValues;
    private static int[] sellThirdTabOptions;
    private static int[] sellThirdTabValues;
    private static byte bagMenuTab;
    private static boolean showBagDetail;
    private static boolean showQuantityDialog;
    private static byte quantityValue;
    private static byte shopMenuTab;
    private static boolean showShopDetail;
    private static boolean showTradeDialog;
    private static boolean buyRefused;
    private static int buyTotal;
    private static boolean buyNotice;
    private static byte buyAmount;
    private static byte sellAmount;
    private static byte sellMax;
    private static boolean sellRefused;
    private static int sellTotal;
    private static boolean sellNotice;

    private static void drawBobbingPointer(int x, int y) {
        // Only the left half of the banner image is drawn, shifted vertically by the bob offset.
        drawImageRegion(bannerImage, 0, 0, bannerImage.getWidth() / 2, bannerImage.getHeight(), 0, x, y + timer, 20);
        if (++bobCounter % 3 == 0) {
            if (!bobDown) {
                // Every third call moves the offset one step. It rises until it passes -3
                // (reaching -4), then sinks until it passes 0 (reaching 1), so the pointer bobs
                // between y - 4 and y + 1.
                if (--timer < -3) {
                    bobDown = true;
                }
            } else if (++timer > 0) {
                bobDown = false;
            }
        }
        // The counter wraps after 21 calls, which keeps the modulo test cycling.
        if (bobCounter > 20) {
            bobCounter = 0;
        }
    }

    private static void drawWidget(Graphics graphics, int index, int x, int y) {
        spriteSets[index].draw(graphics, x, y);
    }

    static int getSelectedSlot() {
        return selectedSlot;
    }

    // Draws the item grid of the bag (mode != 1) or the shop (mode == 1); returns the maximum scroll row
    private int drawItemPanel(Graphics graphics, boolean drawFull, byte mode) {
        int listSize = displayList.size();
        // The selected index is (cursorRow + scrollRow) * 6 + cursorColumn. It is set before the
        // grid loop because the cursor test and the focus-state overlays below read it. Row 1,
        // column 2 with scroll 3 gives slot 26.
        selectedSlot = cursorRow * 6 + cursorColumn + scrollRow * 6;
        int maxScroll;
        if (screenId == 31) {
            // The scroll limit is listSize / 6 - 1, clamped at 0, plus one more row when a partial
            // row exists past the first. For example, 20 entries give 3 - 1 = 2, then 3 because 20
            // % 6 is 2. On screen 31 the result is then capped by the current tab's maximum.
            if ((maxScroll = listSize / 6 - 3 + 2) < 0) {
                maxScroll = 0;
            }
            if (listSize > 6 && listSize % 6 != 0) {
                maxScroll++;
            }
            if (currentTab == 0) {
                if (maxScroll >= maxScrollFirstTab) {
                    maxScroll = maxScrollFirstTab;
                }
            } else if (currentTab == 1) {
                if (maxScroll >= maxScrollSecondTab) {
                    maxScroll = maxScrollSecondTab;
                }
            } else if (maxScroll >= maxScrollThirdTab) {
                maxScroll = maxScrollThirdTab;
            }
        } else {
            if ((maxScroll = listSize / 6 - 3 + 2) < 0) {
                maxScroll = 0;
            }
            if (listSize > 6 && listSize % 6 != 0) {
                maxScroll++;
            }
        }
        Hero hero = heroes[0];
        if (drawFull) {
            drawPanelBackground(graphics);
        }
        drawTabButtons(graphics, 82, 94, 70, 25, 3, currentTab);
        // The track receives the absolute row of the cursor and the last row index (maxScroll +
        // 2).
        drawScrollTrack(graphics, 32, 56, cursorRow + scrollRow, maxScroll + 3 - 1);
        drawTabTitle(27, 56, currentTab);
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 6; col++) {
                int cellX = 56 + col * 22;
                int cellY = 118 + row * 22;
                int slot = row * 6 + col + scrollRow * 6;
                if (mode != 1) {
                    Cell cell;
                    if ((cell = getListEntry(slot)) != null) {
                        cell.item.draw(graphics, cellX, cellY);
                        if (cell.count > 1) {
                            Image image = numberImages[0];
                            drawDigits(image, cell.count, cellX, cellY, 0, 0, graphics);
                        }
                    }
                } else if (shopTab == 0) {
                    ItemData item;
                    if ((item = getShopItem(slot)) != null) {
                        item.draw(graphics, cellX, cellY);
                    }
                } else {
                    Cell cell;
                    if ((cell = getListEntry(slot)) != null) {
                        cell.item.draw(graphics, cellX, cellY);
                        if (cell.count > 1) {
                            Image image = numberImages[0];
                            drawDigits(image, cell.count, cellX, cellY, 0, 0, graphics);
                        }
                    }
                }
                if (focusState == 1 && selectedSlot == slot) {
                    graphics.drawImage(cursorImage, cellX - 3, cellY - 3, 20);
                    // The tip position is just right of the focused cell. It is captured here so
                    // the option menu drawn later for focus state 2 opens beside the cursor.
                    tipX = cellX + 22 + 2;
                    tipY = cellY;
                }
            }
        }
        drawBottomBar(graphics, 48, 212);
        drawInfoBar(graphics, 2, 1, 32, 56);
        drawStretchedBar(graphics, moneyBarImage, 40, 233, 162);
        graphics.drawImage(arrowImages[0], 41, 232, 20);
        graphics.drawImage(arrowImages[1], 192, 233, 20);
        drawDigits(numberImages[2], hero.getMoney(), 190, 233, 0, 1, graphics);
        if (drawFull) {
            switch (focusState) {
                case 0:
                    if (currentTab == 0) {
                        menuSprite.setAction(5, false);
                    } else if (currentTab == 1) {
                        menuSprite.setAction(3, false);
                    } else {
                        menuSprite.setAction(4, false);
                    }
                    menuSprite.x = 30720;
                    menuSprite.y = 26880;
                    menuSprite.update();
                    break;
                case 1:
                    {
                        if (mode != 1) {
                            Cell cell;
                            if ((cell = getListEntry(selectedSlot)) != null) {
                                screenGraphics.setClip(56, 191, 130, 15);
                                ItemData item = cell.item;
                                // The name is centred in a 176-pixel span starting at 32, using 12
                                // pixels per character. The shift applies to the whole difference,
                                // so 5 characters give 32 + (176 - 60) / 2 = 90.
                                item.drawName(graphics, 32 + (176 - cell.item.getNameChars().length * 12 >> 1), 191, 130);
                                resetClip();
                            }
                            break;
                        }
                        if (shopTab == 0) {
                            ItemData item;
                            if ((item = getShopItem(selectedSlot)) != null) {
                                screenGraphics.setClip(56, 191, 130, 15);
                                item.drawName(graphics, 32 + (176 - item.getNameChars().length * 12 >> 1), 191, 130);
                                resetClip();
                            }
                            break;
                        }
                        Cell cell;
                        if ((cell = getListEntry(selectedSlot)) != null) {
                            screenGraphics.setClip(56, 191, 130, 15);
                            ItemData item = cell.item;
                            item.drawName(graphics, 32 + (176 - cell.item.getNameChars().length * 12 >> 1), 191, 130);
                            resetClip();
                        }
                        break;
                    }
                case 2:
                    {
                        if (mode != 1) {
                            if (getListEntry(selectedSlot) != null) {
                                // This records which tab the option menu was opened on.
                                bagMenuTab = currentTab;
                                switch (currentTab) {
                                    case 0:
                                        drawOptionMenu(graphics, tipX, tipY, 40, bagFirstTabOptions, bagFirstTabValues);
                                        break;
                                    case 1:
                                        drawOptionMenu(graphics, tipX, tipY, 40, bagSecondTabOptions, bagSecondTabValues);
                                        break;
                                    case 2:
                                        drawOptionMenu(graphics, tipX, tipY, 40, bagThirdTabOptions, bagThirdTabValues);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (shopTab == 0) {
                            if (getShopItem(selectedSlot) != null) {
                                // This records which tab the buy menu was opened on.
                                shopMenuTab = currentTab;
                                switch (currentTab) {
                                    case 0:
                                        drawOptionMenu(graphics, tipX, tipY, 40, buyFirstTabOptions, buyFirstTabValues);
                                        break;
                                    case 1:
                                        drawOptionMenu(graphics, tipX, tipY, 40, buySecondTabOptions, buySecondTabValues);
                                        break;
                                    case 2:
                                        drawOptionMenu(graphics, tipX, tipY, 40, buyThirdTabOptions, buyThirdTabValues);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (getListEntry(selectedSlot) != null) {
                            // This records which tab the sell menu was opened on.
                            shopMenuTab = currentTab;
                            switch (currentTab) {
                                case 0:
                                    drawOptionMenu(graphics, tipX, tipY, 40, sellFirstTabOptions, sellFirstTabValues);
                                    break;
                                case 1:
                                    drawOptionMenu(graphics, tipX, tipY, 40, sellSecondTabOptions, sellSecondTabValues);
                                    break;
                                case 2:
                                    drawOptionMenu(graphics, tipX, tipY, 40, sellThirdTabOptions, sellThirdTabValues);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 3:
                    // The cursor marks the shortcut slot selected for assignment, and the side
                    // arrows bracket it.
                    for (byte index = 0; index < itemIds.length; index++) {
                        if (index == selectedShortcut) {
                            graphics.drawImage(cursorImage, 54 + index * (propsItemSpacing + 1), 210, 20);
                        }
                    }
                    drawSideArrows(graphics, sideArrowImage, 54 + selectedShortcut * (propsItemSpacing + 1) - 5, 219, 30);
                    break;
                default:
                    break;
            }
        }
        // The detail, quantity and trade panels are drawn after the grid and the bars so that they
        // cover them.
        Cell cell;
        if (showBagDetail && (cell = getListEntry(selectedSlot)) != null) {
            drawFramedPanel(graphics, 12, 118, 215, 105);
            cell.item.draw(graphics, 15, 123);
            graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
            cell.item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
            resetClip();
            cell.item.drawDescription(cell, graphics, 15, 146, 212, TextScroller.getLineHeight(4), 0, 20, 16777215);
        }
        if (showShopDetail) {
            if (shopTab == 0) {
                ItemData item;
                if ((item = getShopItem(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    item.draw(graphics, 15, 123);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    item.drawDescription(item, graphics, 15, 146, 212, TextScroller.getLineHeight(4), 0, 20, 16777215);
                }
            } else {
                Cell entry;
                if ((entry = getListEntry(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    entry.item.draw(graphics, 15, 123);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    entry.item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    entry.item.drawDescription(entry, graphics, 15, 146, 212, TextScroller.getLineHeight(4), 0, 20, 16777215);
                }
            }
        }
        if (mode != 1) {
            if (showQuantityDialog && getListEntry(selectedSlot) != null) {
                drawFramedPanel(graphics, 58, 118, 123, 86);
                drawTextBlock(loadingFont[54], graphics, 120, 146, 100, 2, 16777215);
                drawDigits(numberImages[1], quantityValue, 120, 166, 1, 2, graphics);
                drawSideArrows(graphics, sideArrowImage, 103, 168, 30);
            }
        } else if (shopTab == 0) {
            if (showTradeDialog && !buyRefused) {
                ItemData item;
                if ((item = getShopItem(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    drawFramedPanel(graphics, 12, 225, 101, 24);
                    drawFramedPanel(graphics, 125, 225, 101, 24);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    item.drawDescription(item, graphics, 14, 146, 210, TextScroller.getLineHeight(4), 0, 20, 16777215);
                    graphics.drawImage(arrowImages[0], 127, 231, 20);
                    item.draw(graphics, 15, 123);
                    drawImageRegion(sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight() / 2, 0, 14, 230, 20);
                    drawDigits(numberImages[2], buyAmount, 72, 232, 1, 2, graphics);
                    // The total is recomputed on every draw, so it always matches the amount
                    // currently shown. It is a byte amount times an int price.
                    buyTotal = buyAmount * item.getPrice();
                    drawDigits(numberImages[2], buyTotal, 215, 232, 0, 1, graphics);
                    drawSideArrows(graphics, sideArrowImage, 50, 231, 40);
                }
            } else if (buyNotice) {
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[49], graphics, 120, 161, 240, 2, 16711680);
            }
            // The refusal message shows only once the notice is no longer up, so the two never
            // overlap.
            if (buyRefused && !buyNotice) {
                getShopItem(selectedSlot);
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[50], graphics, 120, 136, 240, 2, 16711680);
            }
        } else {
            if (showTradeDialog && !sellRefused) {
                Cell entry;
                if ((entry = getListEntry(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    drawFramedPanel(graphics, 12, 225, 101, 24);
                    drawFramedPanel(graphics, 125, 225, 101, 24);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    entry.item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    entry.item.drawDescription(entry, graphics, 14, 146, 210, TextScroller.getLineHeight(4), 0, 20, 16777215);
                    graphics.drawImage(arrowImages[0], 127, 231, 20);
                    entry.item.draw(graphics, 15, 123);
                    drawImageRegion(sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight() / 2, 0, 14, 230, 20);
                    // The cast keeps the entry count only while it fits in a byte (up to 127). The
                    // sell amount is bounded by this value elsewhere.
                    sellMax = (byte) entry.count;
                    drawDigits(numberImages[2], sellAmount, 72, 232, 1, 2, graphics);
                    byte amount = sellAmount;
                    // items sell for a tenth of their price
                    sellTotal = amount * (entry.item.getPrice() / 10);
                    drawDigits(numberImages[2], sellTotal, 215, 232, 0, 1, graphics);
                    // On the second tab the amount arrows are not drawn.
                    if (currentTab != 1) {
                        drawSideArrows(graphics, sideArrowImage, 50, 231, 40);
                    }
                }
            } else if (sellNotice) {
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[51], graphics, 120, 161, 240, 2, 16711680);
            }
            if (sellRefused && !sellNotice) {
                getShopItem(selectedSlot);
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[52], graphics, 120, 161, 240, 2, 16711680);
            }
        }
        return maxScroll;
    }

    // Draws the image mirrored on the left and plain on the right, swinging both outwards and back
    private static void drawSideArrows(Graphics graphics, Image image, int x, int y, int gap) {
        // Transform 2 mirrors the left copy. Both copies move apart by the offset, which runs up
        // to 4 and back down to -1, one step per call.
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x - arrowOffset, y, 20);
        graphics.drawImage(image, x + gap + arrowOffset, y, 20);
        resetClip();
        arrowCounter++;
        if (0 == 0) {
            if (!arrowOut) {
                if (++arrowOffset > 3) {
                    arrowOut = true;
                }
            } else if (--arrowOffset < 0) {
                arrowOut = false;
            }
        }
        if (arrowCounter > 20) {
            arrowCounter = 0;
        }
    }

    // Loads the list of the given tab and tells whether it has reached its capacity
    static boolean isTabFull(int tab) {
        boolean full = false;
        switch (tab) {
            case 0:
                loadTabList((byte) 0);
                // The capacity is (max + 4) * 6 - 6, which equals (max + 3) * 6. A tab maximum of
                // 5 allows 48 entries. Loading the list is a side effect: propsList is left
                // holding this tab's contents. Tab numbers outside 0 to 2 always return false.
                if (propsList.size() >= (maxScrollFirstTab + 4) * 6 - 6) {
                    full = true;
                }
                break;
            case 1:
                loadTabList((byte) 1);
                System.out.println(new StringBuffer().append("s_PropsList2.size():").append(propsList.size()).toString());
                if (propsList.size() >= (maxScrollSecondTab + 4) * 6 - 6) {
                    full = true;
                }
                break;
            case 2:
                loadTabList((byte) 2);
                if (propsList.size() >= (maxScrollThirdTab + 4) * 6 - 6) {
                    full = true;
                }
                break;
            default:
                break;
        }
        return full;
    }

    private static void drawInfoBar(Graphics graphics, int unused1, int unused2, int x, int y) {
        drawGaugeFrame(graphics, x + 7, y + 188, 162, 12, 1);
        drawImageRegion(scrollBarImage, scrollBarRegions[2][0], scrollBarRegions[2][1], scrollBarRegions[2][2], scrollBarRegions[2][3], 0, x + 7 + 2, y + 188, 20);
        // The right end cap is anchored by its right edge (anchor 24), 3 pixels inside the
        // 162-pixel gauge.
        drawImageRegion(scrollBarImage, scrollBarRegions[1][0], scrollBarRegions[1][1], scrollBarRegions[1][2], scrollBarRegions[1][3], 0, x + 7 + 162 - 3, y + 188, 24);
    }

    // Tiles the image over the full screen width and the given height
    static void tileImage(Graphics graphics, Image image, int unused1, int unused2, int unused3, int height) {
        int width = image.getWidth();
        int tileHeight = image.getHeight();
        // Tiles cover the 240-pixel width plus one extra column. Tiles crossing the right or
        // bottom edge are drawn cropped. A 50-pixel-wide image gives 5 columns, and the last one
        // at x = 200 is cut to 40 pixels.
        int columns = 240 / width + 1;
        int rows = height / tileHeight + 1;
        for (byte row = 0; row < rows; row++) {
            for (byte col = 0; col < columns; col++) {
                int clipWidth = width;
                int clipHeight = tileHeight;
                if (0 + col * width + width <= 240 && 0 + row * tileHeight + tileHeight <= height + 0) {
                    // Anchor 20 is top-left.
                    graphics.drawImage(image, 0 + col * width, 0 + row * tileHeight, 20);
                } else {
                    if (col * width + width > 240) {
                        clipWidth = width - (col * width + width - 240);
                    }
                    if (row * tileHeight + tileHeight > height) {
                        clipHeight = tileHeight - (row * tileHeight + tileHeight - height);
                    }
                    drawImageRegion(image, 0, 0, clipWidth, clipHeight, 0, 0 + col * width, 0 + row * tileHeight, 20);
                }
            }
        }
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void drawFramedRect(Graphics graphics, int x, int y, int width, int height) {
        // The outer fill shows only as a one-pixel border around the black inner fill.
        graphics.setColor(7463634);
        graphics.fillRoundRect(x, y, width, height, 4, 4);
        graphics.setColor(0);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
        resetClip();
    }

    static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height) {
        // The outer fill shows only as a one-pixel border around the black inner fill.
        graphics.setColor(7463634);
        graphics.fillRoundRect(x, y, width, height, 4, 4);
        graphics.setColor(0);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
        resetClip();
    }

    private static void drawBottomBar(Graphics graphics, int unused1, int unused2) {
        int extra = 0;
        // On these screens the last three shortcut slots are not drawn.
        if (((screenId == 31 ? 1 : 0) | (screenId == 25 ? 1 : 0) | (screenId == 9 ? 1 : 0) | (screenId == 42 ? 1 : 0) | (screenId == 41 ? 1 : 0)
                | (screenId == 27 ? 1 : 0)) != 0) {
            extra = 3;
        }
        for (byte slot = 0; slot < itemIds.length - extra; slot++) {
            graphics.drawImage(barImages[0], 48 + slot * (propsItemSpacing + 1) + 9, 212, 20);
            drawDigits(numberImages[3], itemIds[slot], 50 + slot * (propsItemSpacing + 1), 214, 0, 0, graphics);
            // A second value of 0 marks an empty slot. Otherwise it holds the id plus one.
            if (cursorMap[(slot << 1) + 1] != 0) {
                int slotIndex = cursorMap[(slot << 1) + 1] - 1;
                if (cursorMap[slot << 1] == 1) {
                    Cell cell;
                    // A stale bag shortcut is cleared while drawing, so later frames and useSlot
                    // see an empty slot.
                    if ((cell = findEntryById(slotIndex)) == null) {
                        cursorMap[slot << 1] = 0;
                        cursorMap[(slot << 1) + 1] = 0;
                    } else {
                        cell.item.draw(graphics, 57 + slot * (propsItemSpacing + 1), 212);
                        if (cell.count > 1) {
                            Image image = numberImages[0];
                            drawDigits(image, cell.count, 76 + slot * (propsItemSpacing + 1), 225, 0, 1, graphics);
                        }
                    }
                } else {
                    // Non-bag shortcuts show row slotIndex of the item sheet, with each row 20
                    // pixels tall.
                    drawImageRegion(itemSheet, 0, 0 + slotIndex * 20, 20, 20, 0, 57 + slot * (propsItemSpacing + 1), 212, 0);
                }
            }
        }
    }

    /**
     * A shortcut holds a (type, value) pair at most once. Any other slot already holding the same
     * pair is emptied first. The value uses the stored encoding (id + 1), not the raw id. If the
     * target slot already held the pair, it is cleared and then rewritten.
     */
    private static void assignSlot(int slot, byte type, short value) {
        for (byte i = 0; i < itemIds.length; i++) {
            if (cursorMap[(i << 1) + 1] != 0) {
                short other = cursorMap[(i << 1) + 1];
                if (cursorMap[i << 1] != 0 && cursorMap[i << 1] == type && other == value) {
                    cursorMap[i << 1] = 0;
                    cursorMap[(i << 1) + 1] = 0;
                }
            }
        }
        cursorMap[slot << 1] = (short) type;
        cursorMap[(slot << 1) + 1] = value;
    }

    /**
     * Only the first slot whose key equals id is considered. The method returns after that slot
     * whether or not anything was used.
     */
    static void useSlot(Action action, int id) {
        for (byte i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == id) {
                if (cursorMap[(i << 1) + 1] != 0) {
                    int slot = cursorMap[(i << 1) + 1] - 1;
                    // Type 1 is a bag entry found by id. Kinds 0, 1 and 3 dispatch to their use
                    // method. Any other kind leaves the result at -1, and nothing is used or
                    // removed.
                    if (cursorMap[i << 1] == 1) {
                        Cell cell;
                        if ((cell = findEntryById(slot)) != null) {
                            byte result = -1;
                            if (cell.item.kind == 0) {
                                result = useCard(cell);
                            } else if (cell.item.kind == 1) {
                                result = useSpell(cell);
                            } else if (cell.item.kind == 3) {
                                result = useTrap(cell);
                            }
                            if (result == 1) {
                                // A result of 1 means the use consumed the card.
                                removeCard(cell.item);
                            }
                            return;
                        }
                        // The entry behind this shortcut no longer exists, so the slot is cleared
                        // rather than kept pointing at nothing.
                        cursorMap[i << 1] = 0;
                        cursorMap[(i << 1) + 1] = 0;
                    } else {
                        // Other shortcut types store a skill index 0 to 2. Any other index does
                        // nothing.
                        if (slot == 0) {
                            action.castFirstSkill();
                            return;
                        }
                        if (slot == 1) {
                            action.castSecondSkill();
                            return;
                        }
                        if (slot == 2) {
                            action.castThirdSkill();
                        }
                    }
                }
                return;
            }
        }
    }
}
