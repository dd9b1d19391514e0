import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu canvas for the button column, the item list and the load and save slot lists. screenState
 * picks the input handler: -1 is the six-button column, 0 the item list, 1 loading and 2 saving.
 * Most state is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static String[] textLines;
   private static int counter;
   private static short[] shortTable;
   private static byte[] byteTable;
   static Item[] items;
   static Image[] numberImages;
   static Image colonImage;
   static Stage currentLevel2;
   static boolean shakeOn;
   static int hasMap;
   static byte[][][] loadingFont;
   static int keysPressed;
   private static long elapsedTicks = 0L;
   private int instanceCounter;
   private static int savedValue;
   private static int storedValue;
   private boolean confirming;
   private static int selection;
   private static int scrollValue;
   private static boolean bounceDirA;
   private static int listMode;
   private static int bannerTick;
   private static byte[] savedHours;
   private static int[] savedScores;
   private static byte itemCount;
   private static byte[][] digitRects;
   private static byte[] hoursPart;
   private static byte[] minutesPart;
   private static short[] levelCounts;
   private static byte cursorRow2;
   private static byte drawMode;
   private static boolean panelAClosing;
   private static boolean panelBClosing;
   private static boolean firstChoice;
   private boolean exitPending;
   private static int arrowOffset;
   private static int arrowTick;
   private static int buttonFocus;
   private static int cursorIndex3;
   private static int leftCount;
   private static short[][] slotRanges = new short[][]{{(short)21, (short)303}, {(short)97, (short)303}, {(short)175, (short)303}};
   private static boolean bannerDirection;
   private static Image hudBarImage;
   private static Image saveSelectBoxImage;
   private static Image boxImage2;
   private static Image blueArrowImage;
   private static Image buttonImage;
   private static Image itemIcon;
   private static Image[] iconFrames;
   private static Image iconImage;
   private static Image exitImage;
   private static byte[] fracPart;
   private static Image bottomStr;
   private static int screenState;
   private static int bounce;
   static Graphics screenGraphics;
   private static boolean confirm;
   private static int panelBOffset;
   private static byte pendingAction;
   private static byte cursorRow;
   private static int touchX;
   private static int touchY;
   private static int bounceTimer;
   private static int bannerOffset;
   private static Image musicShakeIcon;
   private static Font labelFont;
   private static Image arrowBig;

   /**
    * Handles one input step for the current screenState. Each branch acts on at most one key, and
    * the key checks are tested in order.
    */
   private void updateInput() {
      switch (screenState) {
         case -1:
            if (isHeld(65)) {
               // Focus cannot move while an exit is waiting for a second press, or while a panel
               // is still sliding. leftCount and panelBOffset must reach 18 when opening and 0
               // when closing.
               if (this.exitPending) {
                  return;
               }

               if (screenState != -1) {
                  return;
               }

               if (firstChoice && !panelAClosing && leftCount < 18) {
                  return;
               }

               if (panelAClosing && leftCount > 0) {
                  return;
               }

               if (shakeOn && !panelBClosing && panelBOffset < 18) {
                  return;
               }

               if (panelBClosing && panelBOffset > 0) {
                  return;
               }

               // buttonFocus wraps within 0..5, so pressing up on button 0 moves focus to 5.
               --buttonFocus;
               if (buttonFocus < 0) {
                  buttonFocus = 5;
               }
            } else if (isHeld(4098)) {
               if (this.exitPending) {
                  return;
               }

               if (screenState != -1) {
                  return;
               }

               if (firstChoice && !panelAClosing && leftCount < 18) {
                  return;
               }

               if (panelAClosing && leftCount > 0) {
                  return;
               }

               if (shakeOn && !panelBClosing && panelBOffset < 18) {
                  return;
               }

               if (panelBClosing && panelBOffset > 0) {
                  return;
               }

               ++buttonFocus;
               if (buttonFocus > 5) {
                  buttonFocus = 0;
               }
            }

            if (isHeld(1114624)) {
               switch (buttonFocus) {
                  case 0:
                     screenState = 0;
                     break;
                  case 1:
                     cursorIndex3 = 0;
                     screenState = 1;
                     break;
                  case 2:
                     cursorIndex3 = 0;
                     screenState = 2;
                     break;
                  case 3:
                     // The first select on button 3 or 4 turns that option on. A second select
                     // starts its slide-out, and the option is only turned off once the slide in
                     // drawMenuButtons finishes.
                     if (!firstChoice) {
                        firstChoice = true;
                        updateMusic();
                     } else {
                        panelAClosing = true;
                        screenState = -1;
                     }
                     break;
                  case 4:
                     if (!shakeOn) {
                        shakeOn = true;
                        Main.setShake();
                     } else {
                        panelBClosing = true;
                        screenState = -1;
                     }
                     break;
                  case 5:
                     // Exit takes two presses. The first only sets exitPending, and the second
                     // leaves in a way that depends on hasMap and GameState.mode.
                     screenState = -1;
                     if (!this.exitPending) {
                        this.exitPending = true;
                     } else if (hasMap == 0) {
                        releaseAllImages();
                        changeScreen(19);
                        if (this.exitPending) {
                           this.exitPending = false;
                        }
                     } else if (GameState.mode == 0) {
                        this.exitPending = false;
                        changeScreen(19);
                     } else {
                        this.exitPending = false;
                        loadSlot(0);
                     }
               }
            } else if (isHeld(131072)) {
               // Back first cancels a pending exit. Only when no exit is pending does it run
               // pendingAction.
               if (this.exitPending) {
                  this.exitPending = false;
                  screenState = -1;
                  return;
               }

               screenState = -1;
               switch (pendingAction) {
                  case 0:
                     changeScreen(25);
                     break;
                  case 1:
                     confirm = false;
                     changeScreen(9);
               }
            }
            break;
         case 0:
            if (isHeld(131072)) {
               screenState = -1;
               return;
            }

            if (isHeld(260)) {
               --cursorRow2;
               if (cursorRow2 < 0) {
                  cursorRow2 = 0;
               }
            } else if (isHeld(1032)) {
               ++cursorRow2;
               // Clamps cursorRow2 to 0..itemCount-1.
               if (cursorRow2 >= itemCount - 1) {
                  cursorRow2 = (byte)(itemCount - 1);
               }
            }
            break;
         case 1:
            // both the key and the touch test are evaluated
            if (isHeld(65) | pointInRect(touchX, touchY, 212, 46, 21, 13)) {
               // listMode 1 means the list is scrolled down by one row and the cursor sits on 3.
               // Up undoes the scroll, and down does nothing more.
               if (listMode == 1) {
                  --cursorIndex3;
                  listMode = 0;
                  return;
               }

               --cursorIndex3;
               if (cursorIndex3 < 0) {
                  cursorIndex3 = 0;
               }
            } else if (isHeld(4098) | pointInRect(touchX, touchY, 212, 234, 25, 15)) {
               if (listMode == 1) {
                  listMode = 1;
                  return;
               }

               ++cursorIndex3;
               // Moving past row 2 sets the cursor to 3 and scrolls the list once. listMode only
               // ever holds 0 or 1.
               if (cursorIndex3 > 2) {
                  cursorIndex3 = 3;
                  ++listMode;
                  if (listMode == 1) {
                     listMode = 1;
                     return;
                  }
               }
            } else if (isHeld(1114624)) {
               // A used slot loads at once. An empty slot only toggles the confirm message.
               if (isSlotUsed(cursorIndex3)) {
                  loadSlot(cursorIndex3);
                  confirm = false;
                  screenState = -1;
               } else if (!this.confirming) {
                  this.confirming = true;
               } else {
                  this.confirming = false;
               }
            } else if (isHeld(131072)) {
               // Back closes an open confirm message before it leaves the list.
               if (this.confirming) {
                  this.confirming = false;
                  return;
               }

               cursorIndex3 = 0;
               listMode = 0;
               screenState = -1;
            }
            break;
         case 2:
            if (isHeld(65) | pointInRect(touchX, touchY, 212, 46, 21, 13)) {
               if (listMode == 1) {
                  --cursorIndex3;
                  listMode = 0;
                  return;
               }

               --cursorIndex3;
               if (cursorIndex3 < 0) {
                  cursorIndex3 = 0;
               }
            } else if (isHeld(4098) | pointInRect(touchX, touchY, 212, 234, 25, 15)) {
               if (listMode == 1) {
                  listMode = 1;
                  return;
               }

               ++cursorIndex3;
               if (cursorIndex3 > 2) {
                  cursorIndex3 = 3;
                  ++listMode;
                  if (listMode == 1) {
                     listMode = 1;
                     return;
                  }
               }
            } else if (isHeld(1114624)) {
               // Saving over a used slot needs a second select. An empty slot saves on the first.
               if (isSlotUsed(cursorIndex3)) {
                  if (!this.confirming) {
                     this.confirming = true;
                  } else {
                     saveSlot(cursorIndex3);
                     this.confirming = false;
                  }
               } else {
                  saveSlot(cursorIndex3);
               }
            } else if (isHeld(131072)) {
               if (this.confirming) {
                  this.confirming = false;
                  return;
               }

               screenState = -1;
            }
      }

   }

   /**
    * bounce climbs until it passes 2 and then falls until it drops below 0, so it ranges over
    * -1..3. bounceTimer wraps after 20.
    */
   private static void updateAnimation() {
      ++bounceTimer;
      if (1 == 1) {
         if (!bounceDirA) {
            ++bounce;
            if (bounce > 2) {
               bounceDirA = true;
            }
         } else {
            --bounce;
            if (bounce < 0) {
               bounceDirA = false;
            }
         }
      }

      if (bounceTimer > 20) {
         bounceTimer = 0;
      }

   }

   /**
    * Draws the slot list, its selection arrows, the scroll bar and any confirm message.
    */
   private void drawStageSelect(int offsetX, int offsetY) {
      int rowY = 115;
      // When scrolled, rows start at countUsedSlots(). Otherwise the last countUsedSlots() rows
      // are left out. The highlighted row is cursorIndex3 + listMode.
      if (listMode == 1) {
         for (int row = countUsedSlots(); row < levelCounts.length; ++row) {
            rowY = drawLevelRow(screenGraphics, 44, rowY, row, cursorIndex3 + listMode, 137);
            rowY += 2;
         }

         int arrowY = 115;

         // This pass must add the same row heights as drawLevelRow, plus the same 2-pixel gap, or
         // the arrows drift off their rows. A row whose levelCounts entry is -1 uses the
         // iconFrames height.
         for (int row = countUsedSlots(); row < levelCounts.length; ++row) {
            if (cursorIndex3 == row) {
               // Anchor 33 is HCENTER|BOTTOM, so this arrow sits above the row. The top arrow
               // subtracts bounce and the lower one adds it, so the pair moves apart and back
               // together.
               screenGraphics.drawImage(arrowBig, 112, arrowY - bounce, 33);
               int rowHeight = iconFrames[0].getHeight();
               if (levelCounts[row] != -1) {
                  rowHeight = itemIcon.getHeight();
               }

               drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 112, arrowY + rowHeight + bounce, 17);
            }

            if (levelCounts[row] != -1) {
               arrowY += itemIcon.getHeight();
            } else {
               arrowY += iconFrames[0].getHeight();
            }

            arrowY += 2;
         }
      } else {
         for (int row = 0; row < levelCounts.length - countUsedSlots(); ++row) {
            rowY = drawLevelRow(screenGraphics, 44, rowY, row, cursorIndex3 + listMode, 137);
            rowY += 2;
         }

         int arrowY = 115;

         for (int row = 0; row < levelCounts.length - countUsedSlots(); ++row) {
            if (cursorIndex3 == row) {
               screenGraphics.drawImage(arrowBig, 112, arrowY - bounce, 33);
               int rowHeight = iconFrames[0].getHeight();
               if (levelCounts[row] != -1) {
                  rowHeight = itemIcon.getHeight();
               }

               drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 112, arrowY + rowHeight + bounce, 17);
            }

            if (levelCounts[row] != -1) {
               arrowY += itemIcon.getHeight();
            } else {
               arrowY += iconFrames[0].getHeight();
            }

            arrowY += 2;
         }
      }

      // The animation advances once per call, so the bounce speed follows the redraw rate.
      updateAnimation();
      drawScrollBar(screenGraphics, 194, 112, 100, 3, cursorIndex3, 3, 20);
      int arrowTop = 108;
      int arrowX = 192;
      drawImageRegion(blueArrowImage, 0, 0, blueArrowImage.getWidth(), blueArrowImage.getHeight(), 6, arrowX, arrowTop - bounce, 20);
      drawImageRegion(blueArrowImage, 0, 0, blueArrowImage.getWidth(), blueArrowImage.getHeight(), 5, arrowX, arrowTop + 108 + bounce, 20);
      drawCountBar(screenGraphics, 2, 1, 32, 56);
      if (hasMap == 0) {
         // The confirm text differs depending on whether hasMap is 0.
         if (this.confirming) {
            drawFramedPanel(screenGraphics, 0, 135, 240, 50);
            screenGraphics.setColor(16711680);
            drawTextBlock(loadingFont[46], screenGraphics, 120, 152, 215, 2, 16711680);
         }
      } else if (this.confirming) {
         drawFramedPanel(screenGraphics, 0, 135, 240, 50);
         screenGraphics.setColor(16711680);
         drawTextBlock(loadingFont[45], screenGraphics, 120, 152, 215, 2, 16711680);
      }

   }

   // Draws one row of the level list and returns the y position below it.
   private static int drawLevelRow(Graphics g, int x, int y, int row, int selectedRow, int anchor) {
      int textColor = 9079434;
      int rowHeight;
      // A levelCounts entry of -1 marks an empty row: only a label is drawn, and the row is
      // shorter. Any other value gets the full two-line entry.
      if (levelCounts[row] != -1) {
         if (row == selectedRow) {
            drawStretchedImage(screenGraphics, saveSelectBoxImage, x, y, 137);
         } else {
            drawStretchedImage(screenGraphics, itemIcon, x, y, 137);
         }

         drawTextBlock(loadingFont[33], g, x + 10, y + 3, 137, 0, 9079434);
         drawTextBlock(loadingFont[10], g, x + 60, y + 3, 137, 0, 9079434);
         // The stored score is divided by 12 before it is drawn as a time.
         Level.drawTime(g, x + 75, y + 3 + 2, savedScores[row] / 12, numberImages[2], colonImage);
         // Row 0 shows a fixed text in place of the date and time digits.
         if (row == 0) {
            drawTextBlock(loadingFont[38], g, x + 14, y + 18, 137, 0, 1703688);
         } else {
            int digitsY = y + 18 + 2;
            // Every field below 10 is padded to two digits, so 7 is drawn as "07".
            Level.drawDigits(numberImages[2], hoursPart[row] < 10 ? "0" + hoursPart[row] : "" + hoursPart[row], x + 10, digitsY, 0, 0, g);
            // The later pieces are placed from Level.cursorX, read after each drawDigits call,
            // rather than from fixed offsets.
            int dashX = Level.cursorX + 2;
            g.setColor(16777215);
            g.drawLine(dashX, digitsY + 4, dashX + 4, digitsY + 4);
            Level.drawDigits(numberImages[2], minutesPart[row] < 10 ? "0" + minutesPart[row] : "" + minutesPart[row], dashX + 5 + 1, digitsY, 0, 0, g);
            Level.drawDigits(numberImages[2], savedHours[row] < 10 ? "0" + savedHours[row] : "" + savedHours[row], Level.cursorX + 5, digitsY, 0, 0, g);
            g.drawImage(colonImage, Level.cursorX + 1, digitsY + 1, 20);
            String fraction = fracPart[row] < 10 ? "0" + fracPart[row] : "" + fracPart[row];
            Level.cursorX += 5;
            Level.drawDigits(numberImages[2], "" + fraction, Level.cursorX, digitsY, 0, 0, g);
         }

         drawTextBlock(loadingFont[36], g, x + 88, y + 18, 137, 0, 16713914);
         // The count is drawn without its sign.
         drawNumber(Math.abs(levelCounts[row]), g, x + 114, y + 18, 16713914);
         rowHeight = itemIcon.getHeight();
      } else {
         if (row == selectedRow) {
            drawStretchedImage(screenGraphics, iconFrames[1], x, y, 137);
            textColor = 16777215;
         } else {
            drawStretchedImage(screenGraphics, iconFrames[0], x, y, 137);
         }

         drawTextBlock(loadingFont[37], g, x + 68, y + 3, 137, 2, textColor);
         rowHeight = iconFrames[0].getHeight();
      }

      return y + rowHeight;
   }

   private void drawOptionsPanel(int offsetX, int offsetY) {
      this.drawTitleBanner(screenGraphics);
      // 10243336 is 0x9C4D08 as an RGB colour.
      drawPanel(47, 99, 145, 140, 10243336);
      Graphics g = screenGraphics;
      int top = 56;
      int left = 32;
      drawBottomBar(g, left + 7, top + 188, 162, 12, 1);
      drawImageRegion(bottomStr, digitRects[1][0], digitRects[1][1], digitRects[1][2], digitRects[1][3], 0, left + 7 + 162 - 3, top + 188, 24);
      drawStretchedImage(screenGraphics, boxImage2, 87, 113, 64);
      // buttonImage holds six frames of equal height stacked vertically. Only the top frame is
      // drawn here.
      drawImageRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 119, 118, 17);
      drawRoundBox(screenGraphics, 54, 140, -1, 135, 0, 16777215);
      // Shows the cursor as a 1-based position: row 0 of 5 items reads 1 of 5.
      drawDigitPair(numberImages[2], cursorRow2 + 1, itemCount, 109, 221, 0, 0, screenGraphics, 1);
      resetClip();
      drawArrows(32, 26, cursorRow2);
   }

   /**
    * Exit prompt. The text depends on hasMap and GameState.mode, matching the exit branches in
    * updateInput.
    */
   private static void drawDialog() {
      drawFramedPanel(screenGraphics, 0, 135, 238, 50);
      if (hasMap == 0) {
         drawTextBlock(loadingFont[43], screenGraphics, 120, 152, 215, 2, 16711680);
      } else {
         if (GameState.mode == 0) {
            drawTextBlock(loadingFont[43], screenGraphics, 120, 152, 215, 2, 16711680);
         } else {
            drawTextBlock(loadingFont[44], screenGraphics, 120, 152, 215, 2, 16711680);
         }

      }
   }

   private static void drawScoreA(int x, int y) {
      drawImageRegion(musicShakeIcon, 0, 0, musicShakeIcon.getWidth(), musicShakeIcon.getHeight() / 2, 0, 79 + leftCount, y + 104, 20);
   }

   private static void drawScoreB(int x, int y) {
      drawImageRegion(musicShakeIcon, 0, musicShakeIcon.getHeight() / 2, musicShakeIcon.getWidth(), musicShakeIcon.getHeight() / 2, 0, 79 + panelBOffset, y + 125, 20);
   }

   /**
    * Draws the five button labels. Buttons 2 and 3 slide by leftCount and panelBOffset while their
    * option is on.
    */
   private void drawMenuButtons(int offsetX, int offsetY) {
      this.drawTitleBanner(screenGraphics);
      drawPanel(47, 99, 145, 140, 10243336);
      drawCountBar(screenGraphics, 2, 1, 32, 56);

      for (int button = 0; button < 5; ++button) {
         drawStretchedImage(screenGraphics, boxImage2, 76, 113 + button * 21, 93);
         int labelX = 90;
         if (button >= 2) {
            labelX = 100;
         }

         // Each button label is one sixth of buttonImage, picked by the button index.
         int frameHeight = buttonImage.getHeight() / 6;
         if (!firstChoice && !shakeOn) {
            drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32, 118 + button * 21, 17);
         } else {
            // The slide-out step for panel A runs only while focus is on 0..2, and the step for
            // panel B only while focus is on 3..5.
            switch (buttonFocus) {
               case 0:
               case 1:
               case 2:
                  if (button == 2) {
                     drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32 + leftCount, 118 + button * 21, 17);
                  } else {
                     if (!shakeOn) {
                        drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32, 118 + button * 21, 17);
                     } else if (button == 3) {
                        drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32 + panelBOffset, 118 + button * 21, 17);
                     } else {
                        drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32, 118 + button * 21, 17);
                     }

                  }

                  // This runs inside the five-button loop, so leftCount falls by up to 5 per
                  // frame. From 18 it reaches 0 in four frames: 13, 8, 3, 0.
                  if (panelAClosing) {
                     --leftCount;
                     if (leftCount <= 0) {
                        leftCount = 0;
                        firstChoice = false;
                        panelAClosing = false;
                        // Called again once firstChoice is back to false, mirroring the call made
                        // when it was set.
                        updateMusic();
                     }
                  }
                  break;
               case 3:
               case 4:
               case 5:
                  if (button == 3) {
                     drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32 + panelBOffset, 118 + button * 21, 17);
                  } else if (!firstChoice) {
                     drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32, 118 + button * 21, 17);
                  } else if (button == 2) {
                     drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32 + leftCount, 118 + button * 21, 17);
                  } else {
                     drawImageRegion(buttonImage, 0, button * frameHeight, buttonImage.getWidth(), frameHeight, 0, labelX + 32, 118 + button * 21, 17);
                  }

                  // Same per-button stepping as panel A. Main.setShake() runs after shakeOn is
                  // cleared.
                  if (panelBClosing) {
                     --panelBOffset;
                     if (panelBOffset <= 0) {
                        panelBOffset = 0;
                        shakeOn = false;
                        panelBClosing = false;
                        Main.setShake();
                     }
                  }
            }
         }
      }

      if (confirm) {
         // Matches the 21-pixel button spacing, so the arrow follows buttonFocus. arrowOffset
         // cycles 0..2, stepping on every second tick.
         drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, 58 + arrowOffset, 121 + buttonFocus * 21, 20);
         ++arrowTick;
         if (arrowTick % 2 == 0) {
            ++arrowOffset;
            if (arrowOffset > 2) {
               arrowOffset = 0;
            }
         }

         if (arrowTick > 20) {
            arrowTick = 0;
         }
      }

   }

   /**
    * Draws the banner with its four slots, then its side arrows unless a confirm is showing.
    */
   private void drawTitleBanner(Graphics g) {
      drawStretchedImage(g, exitImage, 38, 62, 168);
      byte selected = cursorRow;
      // Slots are clipped to the banner area so they do not spill outside it.
      g.setClip(41, 48, 162, 40);
      switch (drawMode) {
         case 1:
            if (hasMap == 0) {
               g.setClip(41, 49, 162, 40);
               int slotEndX = drawPanelSlot(71 + selected * 25, 65);

               // Slots before the selected one are drawn at the left start, and the rest after the
               // selected slot's right edge.
               for (int slot = 0; slot < 4; ++slot) {
                  if (slot != selected) {
                     if (slot < selected) {
                        drawSlotAt(71, 63, slot);
                     } else if (slot >= selected) {
                        drawSlotAt(slotEndX, 63, slot);
                     }
                  }
               }

               // The selected slot is drawn again after the others so that it appears on top.
               drawPanelSlot(71 + selected * 25, 65);
               // When the selection is 3, digit frame 4 is shown rather than 3.
               if (selected == 3) {
                  drawPanelDigit(71 + selected * 25 + 3, 65, selected + 1);
               } else {
                  drawPanelDigit(71 + selected * 25 + 3, 65, selected);
               }

               resetClip();
            } else {
               g.setClip(41, 49, 162, 40);
               int slotEndX = drawPanelSlot(71 + selected * 25, 65);

               for (int slot = 0; slot < 4; ++slot) {
                  if (slot != selected) {
                     if (slot < selected) {
                        drawSlotAt(71, 63, slot);
                     } else if (slot > selected) {
                        drawSlotAt(slotEndX, 63, slot);
                     }
                  }
               }

               drawPanelSlot(71 + selected * 25, 65);
               if (selected == 3) {
                  drawPanelDigit(71 + selected * 25 + 3, 65, selected + 1);
               } else {
                  drawPanelDigit(71 + selected * 25 + 3, 65, selected);
               }

               resetClip();
            }
            break;
         default:
            break;
      }

      // Restores the full 240x320 clip before the arrows are drawn.
      g.setClip(0, 0, 240, 320);
      if (!confirm) {
         drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 6, 35 - bannerOffset, 69, 20);
         drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, 198 + bannerOffset, 69, 20);
         ++bannerTick;
         // bannerOffset moves every second tick and swings over -1..3. The two arrows move in
         // opposite directions.
         if (bannerTick % 2 == 0) {
            if (!bannerDirection) {
               ++bannerOffset;
               if (bannerOffset > 2) {
                  bannerDirection = true;
               }
            } else {
               --bannerOffset;
               if (bannerOffset < 0) {
                  bannerDirection = false;
               }
            }
         }

         if (bannerTick > 20) {
            bannerTick = 0;
         }
      }
   }

   /**
    * Returns the right edge of the 37-pixel-wide slot, which is where the following slots start.
    */
   private static int drawPanelSlot(int x, int y) {
      drawStretchedImage(screenGraphics, iconImage, x, y, 37);
      return x + 37;
   }

   private static int drawPanelDigit(int x, int y, int frame) {
      // hudBarImage is cut into five frames of equal height, so frame must be in 0..4.
      drawImageRegion(hudBarImage, 0, frame * (hudBarImage.getHeight() / 5), hudBarImage.getWidth(), hudBarImage.getHeight() / 5, 0, x, y + 2, 20);
      return x;
   }
}
