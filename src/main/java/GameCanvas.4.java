import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static Level activeMenu = null;
    static Vector effects = new Vector();
    private static String[] labels;
    static byte imageCount;
    static Actor[] items;
    private static int cameraX;
    private static int centerX;
    private static int cameraShake;
    static int countdown;
    private static int fadeLevel;
    private static int patrolTick;
    private static int frameCounter;
    static int animTick;
    private static int exitCountdown;
    static int hasMap;
    static int lastKey;
    private static int stepCounter;
    private static long elapsedTicks = 0L;
    static int screenId;
    static Graphics screenGraphics;
    static boolean repaintNeeded;
    private static int endTimer;
    private static int holdTimer;
    private static boolean inputLocked;
    private static int menuIndex2;
    private static int panelMode;
    private static Image bgImage3;
    private static Image okMainTitle;
    private static Image btnOk;
    private static Image btnBack;
    private static Image frameImage;
    private static Image arrowImage;
    private static byte menuRow;
    private static byte menuCursor;
    private boolean confirming;
    private String[] menuItems;
    private static int animStep;
    private static byte lineCount;
    private static byte scrollLine;
    private static byte clipHeight;
    private static byte itemCount;
    private static byte cursorRow2;
    private static byte buttonMode;
    private static byte inventoryTab;
    private short[] keyMapNormal;
    private short[] keyMapAlt;
    private static boolean confirm;
    private static short listTop;
    private static short listCursor;
    private static Image barFill;
    private static Image barFrame;
    private static byte filterIndex;
    private static byte activeTab;
    private static byte dialogOption;
    static Screen currentScreen;
    private static byte actionType;
    static Fighter[] items2;
    private static short[] slotIds;
    private static int keyRepeat;
    private static int[][] padMap;
    private static int touchX;
    private static int touchY;
    static byte[][][] fontData;
    static byte[][][] loadingFont;
    private static Image buttonImage;
    private static Image arrowBig;
    private static Image itemIcon;
    private static Image[] rowFrames;
    private static int focusIndex;
    private static boolean firstChoice;
    private static boolean panelAClosing;
    static boolean shakeOn;
    private static boolean panelBClosing;
    private static int bounce;
    private static int bounceTimer;
    private static boolean bounceDirA;
    private static int selectedSlot;
    private static int listMode;
    private static int leftCount;
    private static int panelBOffset;
    private static int arrowOffset;
    private static int arrowTick;
    private static boolean glowDirection;
    private static byte tabCursor;
    private static byte drawMode;
    private static byte sortCycle;

    private static void requestRedraw() {
        if (!repaintNeeded) {
            repaintNeeded = true;
        }
    }

    private static void scrollBanner(int y) {
        int cur = y;
        for(int n = 0; n < 2; n++){
            // The two banner lines are font entries 68 and 69, stacked with a 20-pixel gap.
            cur = drawTextBlock(loadingFont[n+68], screenGraphics, 120, cur, 200, 2, 16762702);
            cur += 20;
        }
        endTimer -= 2;
        // cur is the y below the second block plus 20. The battle starts only once the whole
        // banner has scrolled at least 50 pixels above the top edge.
        if(cur <= -50) {
            System.out.println("33333333333333333333333333");
            startBattle();
        }
    }

    static int charWidth2(char c) {
        return screenGraphics.getFont().charWidth(c);
    }

    private static void resetInput() {
        inputLocked = false;
        GameCanvas.menuIndex2 = 0;
        panelMode = 0;
    }

    private static void drawSoftKeys(int mode) {
        screenGraphics.setColor(16777215);
        switch(mode) {
            case 0:
                screenGraphics.drawString("确认", 5, 290, 20);
                // The right soft key is right-aligned with a 5-pixel margin from the 240-pixel
                // screen edge. Modes other than 0, 1 and 2 draw nothing.
                screenGraphics.drawString("返回", 240 - Fighter.measureText("返回") - 5, 290, 20);
                break;
            case 1:
                screenGraphics.drawString("返回", 240 - Fighter.measureText("返回") - 5, 290, 20);
                break;
            case 2:
                screenGraphics.drawString("确认", 5, 290, 20);
        }

    }

    private static void drawSoftKeyIcon(int x, int y, int mode) {
        switch(mode) {
            case 0:
            	// The icon is always drawn at x 40 whatever x is passed. Mode 0 is 160 wide and
            	// mode 1 is 162 wide.
            	drawStretchedImage(screenGraphics, btnOk, 40, y, 160);
                break;
            case 1:
            	drawStretchedImage(screenGraphics, btnBack, 40, y, 162);
        }

    }

    private void drawOptionList(int offset) {
        int height;
        for(height = 0; height < 3; ++height) {
            if(height != menuCursor) {
                // During the offset animation, row 0 moves by 2 * offset, row 1 by offset and row
                // 2 stays in place.
                drawSoftKeyIcon(40, 161 + height * 31 + offset * (2 - height), 0);
                // okMainTitle is split into 6 equal strips. Row height + menuRow picks a strip, so
                // menuRow must keep menuRow + 2 within 0..5.
                drawImageRegion(okMainTitle, 0, (height + menuRow) * okMainTitle.getHeight() / 6, okMainTitle.getWidth(), okMainTitle.getHeight() / 6, 0, 120, 163 + height * 31 + offset * (2 - height), 17);
            }
        }

        // The selected row is drawn after the others, so it lies on top, 2 pixels higher and moved
        // by 2 * offset.
        drawSoftKeyIcon(40, 161 + menuCursor * 31 - 2 + (offset << 1), 1);
        drawImageRegion(okMainTitle, 0, (menuCursor + menuRow) * okMainTitle.getHeight() / 6, okMainTitle.getWidth(), okMainTitle.getHeight() / 6, 0, 120, 163 + menuCursor * 31 - 2 + (offset << 1), 17);
    }

    private static void drawFrameWithTitle(Graphics graphics, int offset) {
        drawMenuBack(graphics, 32, 56 + offset, 176, 208);
    }

    private static void drawTallFrame(Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 230);
    }

    private void drawTaskList(Graphics graphics) {
        clearBackground(screenGraphics);
        drawFrameWithTitle(screenGraphics, 0);
        int filtered = 150;
        int rowY;
        int i;
        if(listMode == 1) {
            for(i = countUsedSlots(); i < slotIds.length; ++i) {
                // drawLevelRow returns the next row's y. Both list modes cover the same number of
                // rows, slotIds.length - countUsedSlots(), but listMode 1 indexes from the end of
                // the used slots.
                filtered = drawLevelRow(screenGraphics, 51, filtered, i, selectedSlot, 137);
                filtered += 2;
            }
        } else {
            for(i = 0; i < slotIds.length - countUsedSlots(); ++i) {
                filtered = drawLevelRow(screenGraphics, 51, filtered, i, selectedSlot, 137);
                filtered += 2;
            }
        }

        // A second pass walks the rows again to place the arrows above and below the selected row.
        // Its row heights (icon when a slot is filled, frame otherwise, plus 2) must match what
        // drawLevelRow advanced by.
        filtered = 150;
        if(listMode == 1) {
            for(i = countUsedSlots(); i < slotIds.length; ++i) {
                if(selectedSlot == i) {
                    screenGraphics.drawImage(arrowBig, 119, filtered - bounce, 33);
                    rowY = rowFrames[0].getHeight();
                    if(slotIds[i] != -1) {
                        rowY = itemIcon.getHeight();
                    }

                    drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 119, filtered + rowY + bounce, 17);
                }

                if(slotIds[i] != -1) {
                    filtered += itemIcon.getHeight();
                } else {
                    filtered += rowFrames[0].getHeight();
                }

                filtered += 2;
            }
        } else {
            for(i = 0; i < slotIds.length - countUsedSlots(); ++i) {
                if(selectedSlot == i) {
                    screenGraphics.drawImage(arrowBig, 119, filtered - bounce, 33);
                    rowY = rowFrames[0].getHeight();
                    if(slotIds[i] != -1) {
                        rowY = itemIcon.getHeight();
                    }

                    drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 119, filtered + rowY + bounce, 17);
                }

                if(slotIds[i] != -1) {
                    filtered += itemIcon.getHeight();
                } else {
                    filtered += rowFrames[0].getHeight();
                }

                filtered += 2;
            }
        }

        updateAnimation();
        screenGraphics.drawImage(bgImage3, 120, 10, 17);
        drawSoftKeys(0);
        // The confirmation panel is drawn last so it covers the list.
        if(this.confirming) {
            drawFramedPanel(graphics, 0, 135, 240, 50);
            graphics.setColor(16711680);
            drawTextBlock(loadingFont[45], screenGraphics, 120, 152, 215, 2, 16711680);
        }

    }

    private void drawMainMenu() {
        clearBackground(screenGraphics);
        drawFrameWithTitle(screenGraphics, 0);
        drawPanel(47, 116, 145, 140, 10243336);

        int i;
        for(i = 0; i < this.menuItems.length; ++i) {
            drawStretchedImage(screenGraphics, arrowImage, 67, 176 + i * 30, 105);
            if (frameImage == null){
                frameImage = loadImage("/systemStr_main.img");
            }
            // frameImage holds three stacked labels, one per menu row, each a third of its height.
            // It is loaded on first use and kept.
            drawImageRegion(frameImage, 0, 0 + i * (frameImage.getHeight() / 3), frameImage.getWidth(),frameImage.getHeight() / 3, 0, 120, 176 + i * 30 + 2, 17);
        }
        screenGraphics.drawImage(bgImage3, 120, 10, 17);
        drawSoftKeys(0);
        drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, 73 + arrowOffset, 180 + animStep * 30, 20);
        ++arrowTick;

        // the cursor bobs back and forth between 0 and 3
        if(!glowDirection) {
            ++arrowOffset;
            if(arrowOffset > 2) {
                glowDirection = true;
            }
        } else {
            --arrowOffset;
            if(arrowOffset < 0) {
                glowDirection = false;
            }
        }

        if(arrowTick > 20) {
            arrowTick = 0;
        }

    }

    private static int clearBackground(Graphics graphics) {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        // This second fill covers the white one, so the screen always ends up this color. The
        // method always returns 0.
        graphics.setColor(4182783);
        graphics.fillRect(0, 0, 240, 320);
        return 0;
    }

    private static void drawStoryText(Graphics graphics, int x, int y, int w, int h, int color) {
        // Each step of scrollLine moves all text up by one 14-pixel line; the clip below starts at
        // y 185, so lines scrolled above it are hidden.
        int lineY = 185 - scrollLine * 14;
        // The clip starts at x 53 with width 135, matching the left edge of the 135-wide centred
        // text column.
        graphics.setClip(53, 185, 135, clipHeight - 2);
        for(byte line = 0; line < lineCount; line++) {
            // Lines 3 and 7 skip drawTextBlock and are drawn glyph by glyph; line 5 is centred at
            // x 125 with a narrower 81-pixel width.
            if(line != 3 && line != 7) {
                if(line == 5) {
                    lineY = drawTextBlock(fontData[line], graphics, 125, lineY, 81, 2, 16777215);
                } else {
                    lineY = drawTextBlock(fontData[line], graphics, 120, lineY, 135, 2, 16777215);
                }
            } else {
                // lines 3 and 7 are laid out glyph by glyph
                byte[][] glyphs = fontData[line];
                int layout = 2;
                int maxWidth = 135;
                int rowY = lineY;
                int colX = 120;
                if(layout == 0) {
                    int startX = colX;
                    for(int k = 0; k < glyphs.length; k++) {
                        drawGlyph(glyphs[k], graphics, colX, rowY, 16777215);
                        colX += 6;
                        if(colX - startX + 6 > maxWidth && maxWidth != -1) {
                            rowY += 14;
                            colX = startX;
                        }
                    }
                } else if(layout == 2) {
                    // Each row holds maxWidth / 6 glyphs, so a 135-pixel line takes 22 glyphs; 50
                    // glyphs give two full rows starting at x 53 (120 - 67) and a last row of 6
                    // glyphs centred at 120 - 18.
                    int perRow = maxWidth / 6;
                    int fullRows = glyphs.length / perRow;
                    int rest = glyphs.length % perRow;
                    int row = 0;
                    int left = colX - (maxWidth >> 1);
                    for(int r = 0; r < fullRows; r++) {
                        int gx = left;
                        for(int c = 0; c < perRow; c++) {
                            drawGlyph(glyphs[c + row * perRow], graphics, gx, rowY, 16777215);
                            gx += 6;
                        }
                        rowY += 14;
                        row++;
                    }
                    if(rest != 0) {
                        int gx = colX - (rest * 6 >> 1);
                        for(int k = glyphs.length - rest; k < glyphs.length; k++) {
                            drawGlyph(glyphs[k], graphics, gx, rowY, 16777215);
                            gx += 6;
                        }
                    }
                }
                // Continue below the last glyph row so the following line does not overlap this
                // one.
                lineY = rowY;
            }
            lineY += 14;
        }
        restoreClip();
    }

    private static void resetMenuCursor() {
        cursorRow2 = 0;
        // With 6 items, cursorRow2 stays within 0..5, which drawMark turns into font entries
        // 99..104.
        itemCount = 6;
    }

    private static void drawMark(Graphics graphics, int x, int y, int w, int h, int a, int b) {
        drawTextBlock(loadingFont[99 + cursorRow2], graphics, x, y, 135, 0, 16777215);
    }

    private static void drawPanel(int x, int y, int w, int h, int color) {
        screenGraphics.setClip(x, y, 145, 140);
        screenGraphics.setColor(10243336);
        screenGraphics.fillRoundRect(x, y, 145, 140, 8, 8);
        // The clip is reset to the full 240x320 screen, so any clip the caller set before this
        // call is lost.
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawArrows(int x, int y, int index) {
        // The first item shows only the right arrow and the last item, itemCount - 1, only the
        // left one; items in between show both.
        if(index == 0) {
            drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, x + bounce + 15 + 140, y + 153, 20);
        } else if(index == (byte) (itemCount - 1)) {
            drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 6, x - bounce + 15, y + 153, 20);
        } else {
            drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, x + bounce + 15 + 140, y + 153, 20);
            drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 6, x - bounce + 15, y + 153, 20);
        }

        ++bounceTimer;

        // bounce turns around only after passing the limits, so it runs 0, 1, 2, 3, 2, 1, 0, -1
        // and then rises again.
        if(!bounceDirA) {
            ++bounce;
            if(bounce > 2) {
                bounceDirA = true;
            }
        } else {
            --bounce;
            if(bounce < 0) {
                bounceDirA = false;
            }
        }

        if(bounceTimer > 20) {
            bounceTimer = 0;
        }

    }

    private void drawOptionsMenu() {
        clearBackground(screenGraphics);
        drawFrameWithTitle(screenGraphics, 0);
        drawPanel(47, 116, 145, 140, 10243336);

        int i;
        for(i = 0; i < 2; ++i) {

            drawStretchedImage(screenGraphics, arrowImage, 76, 179 + i * 30, 93);
            if(!firstChoice && !shakeOn) {
                drawImageRegion(buttonImage, 0, (i + 2) * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132, 121 + (i + 2) * 30, 17);
            } else {
                switch(buttonMode) {
                    case 0:
                        if(i == 0) {
                            drawImageRegion(buttonImage, 0, 2 * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132 + leftCount, 181, 17);
                            break;
                        } else if(shakeOn) {
                            if(i == 1) {
                                drawImageRegion(buttonImage, 0, 3 * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132 + panelBOffset, 211, 17);
                            } else {
                                drawImageRegion(buttonImage, 0, (i + 2) * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132, 121 + (i + 2) * 30, 17);
                            }
                        } else {
                            drawImageRegion(buttonImage, 0, (i + 2) * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132, 121 + (i + 2) * 30, 17);
                        }
                        break;
                    case 1:
                        if(i == 1) {
                            drawImageRegion(buttonImage, 0, 3 * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132 + panelBOffset, 211, 17);
                        } else if(firstChoice) {
                            if(i == 0) {
                                drawImageRegion(buttonImage, 0, 2 * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132 + leftCount, 181, 17);
                            } else {
                                drawImageRegion(buttonImage, 0, (i + 2) * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132, 121 + (i + 2) * 30, 17);
                            }
                        } else {
                            drawImageRegion(buttonImage, 0, (i + 2) * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132, 121 + (i + 2) * 30, 17);
                        }
                }
            }
        }

        if(firstChoice && !panelAClosing) {
            drawScoreA(32, 77);
            // The first panel slides in 2 pixels per frame and stops at 18, which takes 9 frames.
            leftCount += 2;
            if(leftCount > 18) {
                leftCount = 18;
            }
        }

        if(panelAClosing) {
            // On closing, the panel slides back; at 0 both its flags clear and the music is
            // updated once.
            leftCount -= 2;
            if(leftCount <= 0) {
                leftCount = 0;
                firstChoice = false;
                panelAClosing = false;
                updateMusic();
            }
        }

        if(shakeOn && !panelBClosing) {
            drawScoreB(32, 86);
            panelBOffset += 2;
            if(panelBOffset > 18) {
                panelBOffset = 18;
            }
        }

        if(panelBClosing) {
            // The second panel closes the same way and calls Main.setShake once when it reaches 0.
            panelBOffset -= 2;
            if(panelBOffset <= 0) {
                panelBOffset = 0;
                shakeOn = false;
                panelBClosing = false;
                Main.setShake();
            }
        }

        screenGraphics.drawImage(bgImage3, 120, 10, 17);
        drawSoftKeys(0);
        drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, 58 + arrowOffset, 184 + buttonMode * 30, 20);

        // Here the cursor steps every other frame through 0, 1, 2 and jumps back to 0, unlike the
        // back-and-forth motion of the main menu.
        if((++arrowTick % 2) == 0) {
            ++arrowOffset;
            if(arrowOffset > 2) {
                arrowOffset=0;
            }
        }

        if(arrowTick > 20) {
            arrowTick = 0;
        }

    }

    private static void drawMainFrame(Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 208);
    }

    private void updateMenu(Graphics graphics) {
        drawMode = 1;
        drawMainFrame(graphics);
        if(hasMap == 0) {
            switch(inventoryTab) {
                case 0:
                    drawDetailPanel(graphics, false);
                    break;
                case 1:
                    actionType = 0;
                    filterCards((byte)0);
                    drawMainPanel(graphics, false, (byte)0);
                    break;
                case 2:
                    activeTab = 0;
                    filterByKind((byte) 1, dialogOption);
                    drawBattlePanel(graphics, false);
                    break;
                case 3:
                    focusIndex = 0;
                    resetMenuCursor();
                    paintScreen(graphics);
            }
        } else {
            switch(inventoryTab) {
                case 0:
                    drawDetailPanel(graphics, false);
                    break;
                case 1:
                    actionType = 0;
                    filterCards((byte)0);
                    drawMainPanel(graphics, false, (byte)0);
                    break;
                case 2:
                    activeTab = 0;
                    filterByKind((byte) 1, dialogOption);
                    drawBattlePanel(graphics, false);
                    break;
                case 3:
                    focusIndex = 0;
                    resetMenuCursor();
                    paintScreen(graphics);
            }
        }

        drawTitleBanner(graphics);
        // The labels are drawn and input is read only with flag 1 set, a map present and lastKey
        // equal to 9.
        if(isFlagSet(1) && hasMap == 1 && lastKey == 9) {
            drawLabels(screenGraphics);
            updateInput();
        }

        if(hasMap == 0) {
            // A single | rather than || means hitTestArea runs every frame, even when the key is
            // already held.
            if(isHeld(260) | hitTestArea(0, padMap)) {
                // tabCursor and inventoryTab always move together and stay within 0..3. That range
                // is the index into keyMapNormal and keyMapAlt, so both arrays need at least four
                // entries.
                --tabCursor;
                --inventoryTab;
                if(tabCursor < 0) {
                    tabCursor = 0;
                    inventoryTab = 0;
                }
            } else if(isHeld(1032) | hitTestArea(keyRepeat, padMap)) {
                ++tabCursor;
                ++inventoryTab;
                if(tabCursor > 3) {
                    tabCursor = 3;
                    inventoryTab = 3;
                }
            }
        } else if(isHeld(260) | hitTestArea(0, padMap)) {
            --tabCursor;
            --inventoryTab;
            if(tabCursor < 0) {
                tabCursor = 0;
                inventoryTab = 0;
            }
        } else if(isHeld(1032) | hitTestArea(keyRepeat, padMap)) {
            ++tabCursor;
            ++inventoryTab;
            if(tabCursor > 3) {
                tabCursor = 3;
                inventoryTab = 3;
            }
        }

        if(hasMap == 0) {
            // Without a map the text scroller is reset before going back to menu 8; with a map the
            // code goes back without a reset.
            if(!isHeld(1114624)) {
                if(isHeld(131072)) {
                    TextScroller.reset();
                    changeMenu(8);
                }
                return;
            }
            confirm = true;
            // The confirm key opens the menu mapped to the current tab, from keyMapNormal without
            // a map or keyMapAlt with one.
            changeMenu(this.keyMapNormal[inventoryTab]);
        } else {
            if(isHeld(1114624)) {
                confirm = true;
                changeMenu(this.keyMapAlt[inventoryTab]);
                return;
            }
            if(isHeld(131072)) {
                changeMenu(8);
            }
        }
    }

    private void drawTaskPanel(Graphics graphics, boolean flag) {
        short count = (short)Level.levels.length;
        drawMainFrame(graphics);
        // The header bar is drawn only when screenId is 26.
        if(screenId == 26) {
            screenGraphics.setColor(10243336);
            screenGraphics.fillRect(36, 68, 168, 21);
            graphics.setColor(65280);
            screenGraphics.drawString("任务列表", 120, 71, 17);
        }

        int y = 95;

        byte i;
        Level level;
        for(i = 0; i < 5; ++i) {
            level = null;
            if(listTop + i < count) {
                level = Level.levels[listTop + i];
            }

            if(i == listCursor) {
                y = drawItemRow(level, graphics, 43, y, true);
                byte stars = level.stars;
                byte lockType = level.lock;
                // Takes the row that drawItemRow just finished, which assumes a row at least 20
                // pixels tall. The bar strip is 11 pixels high, and the lock type picks the strip
                // at y 0, 11 or 22.
                int rowY = y - 20;
                int width = barFrame.getWidth();
                if(lockType == 2) {
                    drawImageRegion(barFrame, 0, 0, width, 11, 0, 45, rowY + 3, 20);

                    // Stars are drawn only for lock type 2, one fill image per star starting at x
                    // 73.
                    for(int k = 0; k < stars; ++k) {
                        graphics.drawImage(barFill, 73 + k * barFill.getWidth(), rowY, 20);
                    }
                } else if(lockType == 0) {
                    drawImageRegion(barFrame, 0, 11, width, 11, 0, 45, rowY + 3, 20);
                } else if(lockType == 3) {
                    drawImageRegion(barFrame, 0, 22, width, 11, 0, 45, rowY + 3, 20);
                }
            } else {
                y = drawItemRow(level, graphics, 43, y, false);
            }

            y += 2;
        }

        // The bar height is the total height of the five rows just drawn, and the position is the
        // absolute index of the selected level.
        drawScrollBar(graphics, 193, 95, y - 95, count - 1, listTop + listCursor, 5, 20);
        drawFramedPanel(graphics, 39, 215, 162, 40);
        // The selected level is always listTop + listCursor, so the level list must not be empty
        // here.
        Level selected = Level.levels[listTop + listCursor];
        selected.drawBanner(graphics, 47, 222, 153, TextScroller.setMargin(2), 1, 20, 16777215);
        screenGraphics.setColor(16777215);
        screenGraphics.drawString("商店", 5, 300, 20);
        screenGraphics.drawString("菜单", 240 - Fighter.measureText("系统") - 5, 300, 20);
        boolean acceptInput = true;

        // a pending notice of kind 7 is shown and takes the input first
        short index = 0;
        // Only the first pending bubble of kind 7 is drawn. While one exists, every other key and
        // touch action is skipped for this frame, even in the frame where it is dismissed.
        while(index < effects.size()) {
            Bubble bubble;
            if((bubble = (Bubble)effects.elementAt(index)).kind != 7) {
                index++;
                continue;
            }
            bubble.draw(screenGraphics);
            // The bubble is removed only on this key mask or a consumed click; otherwise it stays
            // and keeps blocking the list.
            if(isHeld(1245696) || consumeClick()) {
                effects.removeElementAt(index);
            }

            acceptInput = false;
            break;
        }

        if(!acceptInput) {
            return;
        }

        if(!isHeld(65) && !isClicked(65) && !pointInRect(touchX, touchY, 257, 104, 10, 10)) {
            if(!isHeld(4098) && !isClicked(4098) && !pointInRect(touchX, touchY, 257, 259, 10, 10)) {
                if(!isHeld(1049088) && !pointInRect(touchX, touchY, 84, 278, 71, 25)) {
                    if(isHeld(131072)) {
                        inventoryTab = 0;
                        tabCursor = 0;
                        sortCycle = 0;
                        confirm = false;
                        changeMenu(25);
                        return;
                    }

                    if(isHeld(65536)) {
                        filterIndex = 0;
                        changeMenu(27);
                    }
                } else {
                    Level chosen;
                    // A lock of 3 never enters; it only shows bubble 12. A lock of 2 on an open
                    // level shows bubble 13. Any other state enters and travels to the level.
                    if((chosen = Level.levels[listTop + listCursor]).lock == 3) {
                        Bubble.addAtCenter(120, 160, 12);
                    } else {
                        if(chosen.lock != 2 || !chosen.isOpen()) {
                            activeMenu = chosen;
                            Level.enterLevel(chosen);
                            Level.travel(activeMenu);
                            return;
                        }

                        Bubble.addAtCenter(120, 160, 13);
                    }
                }
            } else {
                TextScroller.reset();
                // The cursor stays within rows 0..4; past the last row the window scrolls instead.
                // listTop stops at count - 5, so with 12 levels the last window shows levels
                // 7..11.
                ++listCursor;
                if(listCursor > 4) {
                    listCursor = 4;
                    ++listTop;
                    if(listTop > count - listCursor - 1) {
                        listTop = (short)(count - listCursor - 1);
                        return;
                    }
                }
            }
        } else {
            TextScroller.reset();
            --listCursor;
            // Moving up past the top row scrolls the window back, and listTop stops at 0.
            if(listCursor < 0) {
                listCursor = 0;
                --listTop;
                if(listTop < 0) {
                    listTop = 0;
                    return;
                }
            }
        }
    }
}
