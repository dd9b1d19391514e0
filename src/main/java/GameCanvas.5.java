import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static Item selectedItem = null;
    static Vector popups = new Vector<>();
    private static int tickCount = 0;
    private static String[] texts;
    private static int menuTimer;
    static short[] shortValues;
    private static int loadStep;
    private static int scrollX;
    private static byte[] saveData;
    static int screenState;
    private static int scrollY;
    private static int animFrame;
    private static int blinkTimer;
    private static int waitTimer;
    static int lastScreen;
    static int[] keyStates;
    static int tutorialStage;
    static int tutorialStep;
    private static int frameDelay;
    private static int cursorX;
    static Graphics screenGraphics;
    private static byte statusOrigin;
    private static boolean menuOpen;
    private static Image quarterIcons;
    private static Image slotImage;
    private static byte shopCursor;
    private static Image footerImage;
    private static Image shopButtons;
    private static Button[] heroSprites;
    private static Button[] portraitSprites;
    private static byte statCursor;
    private static byte heroIndex;
    private static Button statusSprite;
    private static byte gridColumn;
    private static byte gridRow;
    private static byte gridScroll;
    private static byte shopState;
    private static int selectedItemIndex;
    static Button effectSprite;
    private static byte shopTab;
    private static Vector shopItems;
    static Hero[] heroes;
    private static Image barIcon;
    private static Image cursorArrow;
    private static Image levelLabel;
    static Image[] digitFonts;
    private static Image[] frameCorners;
    private static Image labelSheet;
    private static short[][] labelRects;
    private static Image[] barImages;
    private static byte barCapWidth;
    private static byte barHeight;
    private static int lastAreaIndex;
    private static int[][] statusAreas;
    private static int[][] shopTabAreas;
    private static int[][] shopMenuAreas;
    private static Image equippedIcon;
    private static int confirmCursor;
    private static int[] buyOptions;
    private static int[] sellOptions;
    private static int[] equipOptions;
    private static byte confirmMode;
    private static boolean confirmOpen;
    private static boolean transactionPending;
    private static byte transactionStep;
    private static byte transactionStage;

    static void drawSlots(Graphics graphics, int x, int y, int width, int count) {
        for (int slot = 0; slot < count; slot++) {
            graphics.drawImage(slotImage, 110 + slot * slotImage.getWidth(), 189, 20);
        }
    }

    /**
     * The sheet holds four frames stacked vertically; frame is expected in 0..3. For example, a
     * 64-px-high sheet with frame 2 draws rows 32 to 47.
     */
    static void drawQuarterIcon(int x, int y, int frame) {
        drawImageRegion(quarterIcons, 0, frame * quarterIcons.getHeight() / 4, quarterIcons.getWidth(),
                quarterIcons.getHeight() / 4, 0, x, y, 20);
    }

    /**
     * Draws one list row and returns the y of the next row. A selected non-null item takes two
     * 18-px rows with background style 2; every other row takes one.
     */
    private static int drawListRow(Item item, Graphics graphics, int x, int y, boolean selected) {
        int width = 148;
        if (selected && item != null) {
            drawRowBackground(graphics, 43, y, 148, 36, 2);
            if (item != null) {
                // An equipped item narrows the text to 109 px so it does not run under the
                // equipped icon at x 152.
                if (item.isEquipped()) {
                    width = 109;
                    graphics.drawImage(equippedIcon, 152, y + 3, 20);
                }
                item.draw(graphics, 45, y + 3, width - 4);
            }
            // a selected row takes double height
            return y + 18 + 18;
        }
        drawRowBackground(graphics, 43, y, 148, 18, 1);
        if (item != null) {
            if (item.isEquipped()) {
                width = 109;
                graphics.drawImage(equippedIcon, 152, y + 3, 20);
            }
            item.draw(graphics, 45, y + 3, width - 4);
        }
        return y + 18;
    }

    /**
     * Buy/sell choice screen. shopCursor 0 leads to the buy list on screen 41, and 1 to the sell
     * list on screen 42.
     */
    private void drawShopMenu(Graphics graphics) {
        Hero hero = heroes[0];
        drawBackground(graphics);
        graphics.setColor(10243336);
        graphics.fillRect(36, 68, 168, 21);
        graphics.setColor(16711680);
        graphics.drawString("\u5546\u5e97", 120, 71, 17);
        drawTabs(graphics, 82, 94, 70, 25, 3, shopTab);
        drawScrollBar(graphics, 32, 56, gridColumn + gridScroll, 2);
        drawTabMarker(27, 56, shopTab);
        drawHint(graphics, 48, 212);
        drawStretched(graphics, footerImage, 40, 233, 162);
        graphics.drawImage(frameCorners[0], 41, 232, 20);
        graphics.drawImage(frameCorners[1], 192, 233, 20);
        drawNumber(digitFonts[2], hero.getGold(), 190, 233, 0, 1, graphics);
        short[] targetScreens = {41, 42};
        drawPanel(graphics, 89, 151, 64, 30);
        for (byte option = 0; option < targetScreens.length; option++) {
            // Every option is first drawn from the lower half of the sheet. For a sheet of height
            // h, option 1 starts at h/2 + h/4 = 3h/4.
            drawImageRegion(shopButtons, 0, shopButtons.getHeight() / 2 + option * (shopButtons.getHeight() / 4),
                    shopButtons.getWidth(), shopButtons.getHeight() / 4, 0, 100 + option * 30, 160, 20);
        }
        // highlight the selected option
        drawImageRegion(shopButtons, 0, shopCursor * (shopButtons.getHeight() / 4), shopButtons.getWidth(),
                shopButtons.getHeight() / 4, 0, 100 + shopCursor * 30, 160, 20);
        drawSoftKeys(graphics, 2, 1, 32, 56);
        if (isHeld(131072)) {
            TextScroller.reset();
            changeScreen(26);
            return;
        }
        // The non-short-circuit | evaluates hitTestArea on every frame, even when a key is already
        // held.
        if (isHeld(260) | hitTestArea(0, shopMenuAreas)) {
            // The cursor clamps at both ends instead of wrapping.
            if (--shopCursor < 0) {
                shopCursor = 0;
                return;
            }
        } else if (isHeld(1032) | hitTestArea(lastAreaIndex, shopMenuAreas)) {
            if (++shopCursor > targetScreens.length - 1) {
                shopCursor = (byte) (targetScreens.length - 1);
                return;
            }
        } else if (isHeld(1114624)) {
            // Tab, shop state and grid position are reset before the screen change, so the list
            // always opens on the first tab at the top-left cell.
            shopTab = 0;
            shopState = 0;
            if (shopCursor == 0) {
                loadBuyList(shopTab);
            } else {
                loadSellList(shopTab);
            }
            gridColumn = 0;
            gridRow = 0;
            gridScroll = 0;
            changeScreen(targetScreens[shopCursor]);
        }
    }

    /**
     * Shop list screen. shopState 0 picks a tab, 1 moves through the item grid, and 2 shows the
     * buy/sell/equip confirmation.
     */
    private void drawShop(Graphics graphics) {
        int maxScroll = drawShopGrid(graphics, true, (byte) 1);
        graphics.setColor(10243336);
        graphics.fillRect(36, 68, 168, 21);
        graphics.setColor(16711680);
        graphics.drawString("\u5546\u5e97", 120, 71, 17);
        // an open message popup takes all input
        for (short index = 0; index < popups.size(); index++) {
            Bubble popup;
            if ((popup = (Bubble) popups.elementAt(index)).type == 7) {
                popup.draw(screenGraphics);
                if (isHeld(1245696)) {
                    popups.removeElementAt(index);
                }
                return;
            }
        }
        switch (shopState) {
            case 0:
                if (isHeld(260) | hitTestArea(0, shopTabAreas)) {
                    if (--shopTab < 0) {
                        shopTab = 0;
                        return;
                    }
                    // Changing tab restarts the scroll and reloads the list. shopCursor still
                    // decides between buy and sell.
                    gridScroll = 0;
                    if (shopCursor == 0) {
                        loadBuyList(shopTab);
                        return;
                    }
                    loadSellList(shopTab);
                    return;
                }
                if (isHeld(1032) | hitTestArea(lastAreaIndex, shopTabAreas)) {
                    if (++shopTab > 2) {
                        shopTab = 2;
                        return;
                    }
                    gridScroll = 0;
                    if (shopCursor == 0) {
                        loadBuyList(shopTab);
                        return;
                    }
                    loadSellList(shopTab);
                    return;
                }
                if (isHeld(1118722)) {
                    shopState = 1;
                    gridColumn = 0;
                    gridRow = 0;
                    gridScroll = 0;
                    return;
                }
                if (isHeld(131137)) {
                    changeScreen(27);
                    return;
                }
                break;
            case 1:
                if (isHeld(260)) {
                    if (--gridRow < 0) {
                        gridRow = 0;
                        return;
                    }
                    break;
                }
                if (isHeld(1032)) {
                    if (++gridRow > 5) {
                        gridRow = 5;
                        return;
                    }
                    break;
                }
                // Moving past the first column scrolls the grid back one step. At column 0 with no
                // scroll left, focus returns to the tab row.
                if (isHeld(65)) {
                    if (--gridColumn < 0) {
                        gridColumn = 0;
                        if (--gridScroll < 0) {
                            gridScroll = 0;
                            shopState = 0;
                            return;
                        }
                    }
                    break;
                }
                // Moving past the last column scrolls forward, up to the maxScroll returned by
                // drawShopGrid.
                if (isHeld(4098)) {
                    if (++gridColumn > 2) {
                        gridColumn = 2;
                        if (++gridScroll > maxScroll) {
                            gridScroll = (byte) maxScroll;
                            return;
                        }
                    }
                    break;
                }
                if (isHeld(1114624)) {
                    // Confirming an empty cell past the end of the list does nothing.
                    if (selectedItemIndex < shopItems.size()) {
                        confirmCursor = 0;
                        shopState = 2;
                        return;
                    }
                    break;
                }
                if (isHeld(131072)) {
                    gridColumn = 0;
                    gridRow = 0;
                    gridScroll = 0;
                    shopState = 0;
                    return;
                }
                break;
            case 2:
                {
                    // A pending transaction takes every frame: type 1 while buying, type 2 while
                    // selling, with menu input ignored until it clears.
                    if (transactionPending) {
                        if (shopCursor == 0) {
                            this.performTransaction((byte) 1);
                            return;
                        }
                        this.performTransaction((byte) 2);
                        return;
                    }
                    // confirmMode selects which option list the cursor walks; the cursor wraps at
                    // both ends. Option 0 opens the confirmation, 1 starts the transaction, and 2
                    // returns to the grid.
                    switch (confirmMode) {
                        case 0:
                            if (isHeld(65)) {
                                if (--confirmCursor < 0) {
                                    confirmCursor = buyOptions.length - 1;
                                }
                                break;
                            }
                            if (isHeld(4098)) {
                                if (++confirmCursor > buyOptions.length - 1) {
                                    confirmCursor = 0;
                                }
                                break;
                            }
                            if (isHeld(1114624)) {
                                TextScroller.reset();
                                switch (confirmCursor) {
                                    case 0:
                                        confirmOpen = true;
                                        break;
                                    case 1:
                                        transactionStep = 1;
                                        transactionStage = 1;
                                        transactionPending = true;
                                        break;
                                    case 2:
                                        confirmOpen = false;
                                        shopState = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 1:
                            if (isHeld(65)) {
                                if (--confirmCursor < 0) {
                                    confirmCursor = sellOptions.length - 1;
                                }
                                break;
                            }
                            if (isHeld(4098)) {
                                if (++confirmCursor > sellOptions.length - 1) {
                                    confirmCursor = 0;
                                }
                                break;
                            }
                            if (isHeld(1114624)) {
                                TextScroller.reset();
                                switch (confirmCursor) {
                                    case 0:
                                        confirmOpen = true;
                                        break;
                                    case 1:
                                        transactionStep = 1;
                                        transactionStage = 1;
                                        transactionPending = true;
                                        break;
                                    case 2:
                                        confirmOpen = false;
                                        shopState = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if (isHeld(65)) {
                                if (--confirmCursor < 0) {
                                    confirmCursor = equipOptions.length - 1;
                                }
                                break;
                            }
                            if (isHeld(4098)) {
                                if (++confirmCursor > equipOptions.length - 1) {
                                    confirmCursor = 0;
                                }
                                break;
                            }
                            if (isHeld(1114624)) {
                                TextScroller.reset();
                                switch (confirmCursor) {
                                    case 0:
                                        confirmOpen = true;
                                        break;
                                    case 1:
                                        transactionStep = 1;
                                        transactionStage = 1;
                                        transactionPending = true;
                                        break;
                                    case 2:
                                        confirmOpen = false;
                                        shopState = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Back closes an open confirmation first; a second press returns to the grid.
                    if (isHeld(131072)) {
                        if (confirmOpen) {
                            confirmOpen = false;
                            return;
                        }
                        shopState = 1;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sprites are created only on first use and kept afterwards. Every call resets the stat cursor
     * and the hero index, so the status page opens on the first hero and first stat.
     */
    private static void initStatusSprites() {
        if (statusSprite == null) {
            statusSprite = new Button(12, 2, false);
        }
        if (heroSprites == null) {
            heroSprites = new Button[3];
        }
        if (portraitSprites == null) {
            portraitSprites = new Button[3];
        }
        if (heroSprites[0] == null) {
            heroSprites[0] = new Button(8, 0, false);
        }
        // Slot 2 is created only while slots 1 and 2 are both empty, so slot 1 stays null here.
        if (heroSprites[1] == null && heroSprites[2] == null) {
            heroSprites[2] = new Button(6, 0, false);
        }
        for (byte index = 0; index < heroSprites.length; index++) {
            if (portraitSprites[index] == null) {
                // Portrait sprites use ids 11, 12 and 13 for heroes 0, 1 and 2.
                portraitSprites[index] = new Button(index + 11, 0, false);
            }
        }
        if (effectSprite == null) {
            effectSprite = new Button(20, 0, false);
        }
        statCursor = 0;
        heroIndex = 0;
    }

    /**
     * Draws one hero's status page. With interactive false it skips the background, the party
     * sprite, the cursor, the stat arrows and all key handling, so it can be drawn under another
     * screen.
     */
    private void drawStatus(Graphics graphics, boolean interactive) {
        Hero hero = heroes[heroIndex];
        if (interactive) {
            drawBackground(graphics);
        }
        drawStatusFrame(graphics);
        drawBox(graphics, (byte) 3, 39, 140, 94);
        // Hero name labels are stacked 11-px strips in the label sheet, indexed by heroIndex.
        drawImageRegion(labelSheet, 0, labelRects[4][1] + heroIndex * 11, labelRects[4][2], 11, 0, 44, 142, 20);
        graphics.drawImage(levelLabel, 111, 145, 20);
        short level = hero.level;
        drawNumber(digitFonts[0], level, 111 + levelLabel.getWidth() + 1, 145, 0, 0, graphics);
        drawHeroPortrait(graphics, heroIndex, 88, 151);
        // The party sprite only appears once a second or third hero has joined; its animation
        // index depends on which heroes are present and which one is shown.
        if (interactive && (Progress.thirdHeroJoined || Progress.secondHeroJoined)) {
            if (Progress.thirdHeroJoined && Progress.secondHeroJoined) {
                if (heroIndex == 0) {
                    statusSprite.setAnimation(2, false);
                } else if (heroIndex == 1) {
                    statusSprite.setAnimation(0, false);
                } else {
                    statusSprite.setAnimation(1, false);
                }
            } else if (Progress.secondHeroJoined && !Progress.thirdHeroJoined) {
                if (heroIndex == 0) {
                    statusSprite.setAnimation(2, false);
                } else if (heroIndex == 1) {
                    statusSprite.setAnimation(1, false);
                }
            } else if (Progress.thirdHeroJoined && !Progress.secondHeroJoined) {
                if (heroIndex == 0) {
                    statusSprite.setAnimation(2, false);
                } else if (heroIndex == 2) {
                    statusSprite.setAnimation(1, false);
                }
            }
            // The sprite is positioned and advanced only when the third hero has joined.
            if (Progress.thirdHeroJoined) {
                statusSprite.x = 21760;
                statusSprite.y = 33792;
                statusSprite.update();
            }
        }
        drawBox(graphics, (byte) 0, 135, 96, 66);
        drawImageRegion(labelSheet, 0, labelRects[0][1], labelRects[0][2], 11, 0, 138, 97, 20);
        int value;
        // The x offset depends on the value: zero is drawn closer to the label (+10) than other
        // values (+19). Values of 100 and over switch to digitFonts[2], one pixel lower and with
        // spacing -1.
        if ((value = hero.statPoints) == 0) {
            drawNumber(digitFonts[1], value, 138 + labelRects[0][2] + 10, 97, 0, 1, graphics);
        } else if (value < 100) {
            drawNumber(digitFonts[1], value, 138 + labelRects[0][2] + 19, 97, 0, 1, graphics);
        } else {
            drawNumber(digitFonts[2], value, 138 + labelRects[0][2] + 19, 98, -1, 1, graphics);
        }
        for (byte row = 0; row < 3; row++) {
            int boxStyle = 1;
            if (statCursor == row && interactive) {
                boxStyle = 2;
            }
            // row << 4 spaces the three base-stat boxes 16 px apart, at y 112, 128 and 144.
            drawBox(graphics, (byte) boxStyle, 135, 112 + (row << 4), 66);
            drawImageRegion(labelSheet, 0, labelRects[1][1] + row * 11, labelRects[1][2], 11, 0, 138, 113 + (row << 4), 20);
            if (row == 0) {
                value = hero.getStrength();
            } else if (row == 1) {
                value = hero.getVitality();
            } else if (row == 2) {
                value = hero.getAgility();
            }
            if (value < 100) {
                drawNumber(digitFonts[1], value, 198, 113 + (row << 4), 0, 1, graphics);
            } else {
                drawNumber(digitFonts[2], value, 198, 113 + (row << 4) + 2, -1, 1, graphics);
            }
            if (statCursor == row && interactive) {
                // Anchor 24 is top-right, so the arrow ends one pixel left of cursorX.
                graphics.drawImage(cursorArrow, cursorX - 1, 113 + (row << 4) + 2, 24);
            }
        }
        drawFrame(graphics, 39, 161, 162, 80, 1);
        int maxValue = 0;
        // Rows 0 and 1 sit at barY 169 and 185. Row 2 is moved 84 px right and 16 px up, so it
        // shares barY 185 with row 1 and is narrowed to 40 px to fit beside it.
        for (byte row = 0; row < 3; row++) {
            int offsetX = 0;
            int offsetY = 0;
            int barWidth = 50;
            if (row == 2) {
                offsetX = 84;
                offsetY = -16;
                barWidth = 40;
            } else if (row == 1) {
                barWidth = 50;
            }
            graphics.drawImage(barIcon, offsetX + 39, 165 + (row << 4) + offsetY, 20);
            drawImageRegion(labelSheet, 0, labelRects[2][1] + row * 11, labelRects[2][2], 11, 0, offsetX + 46,
                    166 + (row << 4) + offsetY, 20);
            if (row == 0) {
                value = hero.hp;
                maxValue = hero.maxHp;
                // Above level 99 the HP bar always shows full, while the fraction still prints
                // maxHp over maxHp.
                if (hero.level > 99) {
                    value = hero.maxHp;
                }
            } else if (row == 1) {
                value = hero.mp;
                maxValue = hero.maxMp;
            } else if (row == 2) {
                value = hero.exp;
                maxValue = hero.nextExp;
            }
            byte barStyle = row;
            int barY = 169 + (row << 4) + offsetY;
            int barX = offsetX + 72;
            // empty bar background
            graphics.drawImage(barImages[0], barX, barY, 20);
            graphics.setColor(0);
            // The fill spans only the gap between the two end caps, barWidth minus twice
            // barCapWidth. The right cap at line 542 reuses the left cap strip with transform 2,
            // anchored at the bar's last pixel.
            graphics.fillRect(barX + barCapWidth, barY, barWidth - (barCapWidth << 1), barHeight);
            graphics.setColor(2693912);
            graphics.fillRect(barX + barCapWidth, barY + 1, barWidth - (barCapWidth << 1), barHeight - 2);
            drawImageRegion(barImages[0], 0, 0, barCapWidth, barHeight, 2, barX + barWidth - 1, barY, 24);
            // clip the filled bar to the current / maximum ratio
            graphics.setClip(barX, barY, barWidth * 1000000 / maxValue * value / 1000000, barHeight);
            // Style 0 is drawn with image 1, so the HP and MP bars share one image and the warm
            // colour set; only row 2 (experience) uses image 2 and the second colour set.
            if (barStyle == 0) {
                barStyle = 1;
            }
            graphics.drawImage(barImages[barStyle], barX, barY, 20);
            graphics.setColor(0);
            graphics.fillRect(barX + barCapWidth, barY, barWidth - (barCapWidth << 1), barHeight);
            if (barStyle != 2) {
                graphics.setColor(16694974);
                // Each band overpaints part of the one before, so the order matters. The 3-px band
                // at barY + 4 is mostly covered by the 2-px band below, leaving one row of it
                // showing at barY + 6.
                graphics.fillRect(barX + barCapWidth, barY + 1, barWidth - (barCapWidth << 1), barHeight - 2);
                graphics.setColor(14680840);
                graphics.fillRect(barX + barCapWidth, barY + 2, barWidth - (barCapWidth << 1), 2);
                graphics.setColor(16729658);
                graphics.fillRect(barX + barCapWidth, barY + 4, barWidth - (barCapWidth << 1), 3);
                graphics.setColor(16587798);
                graphics.fillRect(barX + barCapWidth, barY + 4, barWidth - (barCapWidth << 1), 2);
            } else {
                graphics.setColor(13424894);
                graphics.fillRect(barX + barCapWidth, barY + 1, barWidth - (barCapWidth << 1), barHeight - 2);
                graphics.setColor(607456);
                graphics.fillRect(barX + barCapWidth, barY + 2, barWidth - (barCapWidth << 1), 2);
                graphics.setColor(3702783);
                graphics.fillRect(barX + barCapWidth, barY + 4, barWidth - (barCapWidth << 1), 3);
                graphics.setColor(613886);
                graphics.fillRect(barX + barCapWidth, barY + 4, barWidth - (barCapWidth << 1), 2);
            }
            drawImageRegion(barImages[barStyle], 0, 0, barCapWidth, barHeight, 2, barX + barWidth - 1, barY, 24);
            // The clip set for the filled part must be undone here, or the fraction text and every
            // later draw would be cut to the bar's fill width.
            resetClip();
            drawFraction(digitFonts[0], value, maxValue, offsetX + 74, 166 + (row << 4) + offsetY, 0, 0, graphics, 0);
        }
        // Entries 0 and 1 are never read, because row 0 takes its labels from labelRects[3] at
        // line 608. Entries 2 to 5 pick the label rows for the remaining four stats.
        int[] labelIds = {3, 3, 9, 11, 10, 12};
        int[] statValues = {hero.attack, hero.defense, hero.hitRate, hero.dodgeRate, hero.critRate, hero.speed};
        for (byte row = 0; row < 3; row++) {
            for (byte column = 0; column < 2; column++) {
                // Two cells per row, 64 px apart. For example, row 2, column 1 gives statIndex 5
                // (speed) at x 126.
                int statIndex = (row << 1) + column;
                drawBox(graphics, (byte) 4, 62 + (column << 6), 199 + row * 13, 51);
                if (interactive) {
                    int rowY = 199 + row * 13;
                    int arrowX = 62 + (column << 6) + 53;
                    // mark the derived stats that the selected base stat raises
                    switch (statCursor) {
                        case 0:
                            if (statIndex != 0 && statIndex != 1 && statIndex != 4) {
                                break;
                            }
                            drawUpArrow(arrowX, rowY);
                            break;
                        case 1:
                            if (statIndex != 2 && statIndex != 3) {
                                break;
                            }
                            drawUpArrow(arrowX, rowY);
                            break;
                        case 2:
                            if (statIndex != 0 && statIndex != 1 && statIndex != 3 && statIndex != 4 && statIndex != 5) {
                                break;
                            }
                            drawUpArrow(arrowX, rowY);
                            break;
                        default:
                            break;
                    }
                }
                if (row == 0) {
                    drawImageRegion(labelSheet, 0, labelRects[3][1] + column * 11, labelRects[3][2], 11, 0,
                            62 + (column << 6) + 3 + 15, 199 + row * 13 - 2, 24);
                } else {
                    drawImageRegion(labelSheet, labelRects[labelIds[statIndex]][0], labelRects[labelIds[statIndex]][1],
                            labelRects[labelIds[statIndex]][2], 11, 0, 62 + (column << 6) + 3 + 15,
                            199 + row * 13 - 2, 24);
                }
                // The two tests cover every int, so exactly one branch draws; values of 100 and
                // over use digitFonts[2].
                if (statValues[statIndex] <= 99) {
                    drawNumber(digitFonts[1], statValues[statIndex], 62 + (column << 6) + 51, 199 + row * 13 - 2, 0, 1,
                            graphics);
                } else if (statValues[statIndex] >= 100) {
                    drawNumber(digitFonts[2], statValues[statIndex], 62 + (column << 6) + 51, 199 + row * 13 - 2, 0, 1,
                            graphics);
                }
            }
        }
        drawSoftKeys(graphics, 2, 1, 32, 56);
        // The tutorial hint is drawn and advanced only at stage 1, step 9, while hint 1 is
        // enabled.
        if (isHintEnabled(1) && tutorialStage == 1 && tutorialStep == 9) {
            drawTutorialHint(screenGraphics);
            advanceTutorial();
        }
        if (interactive) {
            if (isHeld(65)) {
                if (--statCursor < 0) {
                    statCursor = 0;
                    return;
                }
            } else if (isHeld(4098)) {
                if (++statCursor > 2) {
                    statCursor = 2;
                    return;
                }
            } else if (isHeld(1114624)) {
                // Confirm spends on the base stat under the cursor; the cursor is clamped to 0..2
                // without wrapping.
                if (statCursor == 0) {
                    hero.addStrength();
                    return;
                }
                if (statCursor == 1) {
                    hero.addVitality();
                    return;
                }
                if (statCursor == 2) {
                    hero.addAgility();
                    return;
                }
            } else if (isHeld(260) | hitTestArea(0, statusAreas)) {
                if (Progress.thirdHeroJoined && Progress.secondHeroJoined) {
                    heroIndex = 0;
                    if (0 < 0) {
                        heroIndex = 0;
                        return;
                    }
                } else if (Progress.thirdHeroJoined) {
                    if (heroIndex == 2) {
                        heroIndex = 0;
                        return;
                    }
                    heroIndex = 0;
                    return;
                }
            } else if (isHeld(1032) | hitTestArea(lastAreaIndex, statusAreas)) {
                if (Progress.thirdHeroJoined && Progress.secondHeroJoined) {
                    heroIndex = 2;
                    if (2 > heroes.length - 1) {
                        heroIndex = (byte) (heroes.length - 1);
                        return;
                    }
                } else if (Progress.thirdHeroJoined) {
                    if (heroIndex == 0) {
                        heroIndex = 2;
                        return;
                    }
                    heroIndex = 2;
                    return;
                }
            } else if (isHeld(131072)) {
                // Leaving always resets to the first hero. statusOrigin picks the screen to return
                // to: 0 goes to screen 25, and 1 also closes the menu before going to screen 9.
                heroIndex = 0;
                switch (statusOrigin) {
                    case 0:
                        changeScreen(25);
                        return;
                    case 1:
                        menuOpen = false;
                        changeScreen(9);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
