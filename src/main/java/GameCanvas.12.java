import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen state is held in static fields, so every instance shares and changes the same state.
 */
public final class GameCanvas extends Canvas implements Runnable {

   private static int tickCount = 0;
   static Action[] slots;
   private static int frameCount;
   static int keysPressed;
   static boolean quitRequested = false;
   static int hasMap;
   private static short[][] buttonRegions = {{21, 303}, {97, 303}, {175, 303}};
   static Graphics screenGraphics;
   private static Image buttonSheet;
   private static byte activeTab;
   private static int bobCounter;
   private static int timer;
   private static byte actionMode;
   private static int currentNpc;
   static Vector entries;
   private static byte actionType;
   private static boolean confirmed;
   static Fighter[] items;
   private static Font labelFont;
   static byte[][][] loadingFont;
   private static Image cellSheet;
   private static byte cursorRow;
   private static byte drawMode;
   private static int listPadding;
   private static int listIndex2;
   private static boolean busy;
   private static byte hintValue;
   private static byte maxQuantity;
   private static boolean exitFlag;
   private static boolean actionBlocked;
   private static int costThreshold;
   private static boolean buyRetry;
   private static byte batchCount;
   private static byte maxBatch;
   private static byte nextState;
   private static byte maxSell;
   private static boolean altActionBlocked;
   private static int altTotalCost;
   private static boolean altLowCost;
   private static int[] buyIds;
   private static int[] sellIds;
   private static String[] menuLabels;
   private static int menuState;


   private static int drawSlotAt(int originX, int originY, int idx) {
      int dx = 0;
      switch (drawMode) {
         case 0: {
            // Slots before cursorRow sit 5 px left of a 25 px grid, and slots after it shift left
            // by one cell; idx equal to cursorRow leaves dx at 0, and that is what is returned.
            // With originX 100 and cursorRow 2: idx 0 gives 95, 1 gives 120, 3 gives 100, 4 gives
            // 125.
            if (idx < cursorRow) {
               dx = originX + idx * 25 - 5;
            } else if (idx > cursorRow) {
               dx = originX - (cursorRow * 25 + 25) + idx * 25;
            }
            // The sheet holds five equal frames side by side, picked by idx; anchor 20 is
            // TOP|LEFT.
            drawImageRegion(cellSheet, idx * cellSheet.getWidth() / 5, 0, cellSheet.getWidth() / 5, cellSheet.getHeight(), 0, dx, originY, 20);
            break;

         }
         case 1: {
            if (hasMap == 0) {
               if (idx < cursorRow) {
                  dx = originX + idx * 25 - 5;
               } else if (idx > cursorRow) {
                  dx = originX - (cursorRow * 25 + 25) + idx * 25;
               }
               int i1 = 0;
               // In mode 1, idx 3 draws frame 4, so frame 3 is never drawn here.
               if (idx == 3)
                  i1 = 1;
               drawImageRegion(cellSheet, (idx + i1) * cellSheet.getWidth() / 5, 0, cellSheet.getWidth() / 5, cellSheet.getHeight(), 0, dx, originY, 20);
               break;
            } else {
               if (idx < cursorRow) {
                  dx = originX + idx * 25 - 5;
               } else if (idx > cursorRow) {
                  dx = originX - (cursorRow * 25 + 25) + idx * 25;
               }
               int i1 = 0;
               if (idx == 3)
                  i1 = 1;
               drawImageRegion(cellSheet, (idx + i1) * cellSheet.getWidth() / 5, 0, cellSheet.getWidth() / 5, cellSheet.getHeight(), 0, dx, originY, 20);
               break;
            }
         }
      }
      return dx;
   }


   private static void drawList(Graphics g, int cx, int cy, int w, int[] source, int[] fromFun) {
      // The frame height grows with the entry count: fromFun.length * (charWidth + 2).
      drawFramedRect(g, cx, cy, 40, fromFun.length * (TextScroller.charWidth + 2));
      for (int i = 0; i < fromFun.length; i++) {
         int color;
         // The row whose index equals source[listIndex2] is drawn in the highlight colour, and
         // every other row in white.
         if (i == source[listIndex2])
            color = 8126447;
         else
            color = 0xffffff;
         drawTextBlock(loadingFont[fromFun[i]], g, cx + 5 + listPadding + 2, cy + 3 + i * listPadding, 50, 2, color);
      }
   }

   /**
    * One call handles one key event for the given state: 0 removes cards without points, 1 and 3
    * add cards for points, 2 removes cards for points. Key groups are tested in order, so only the
    * first held group acts.
    */
   private void processState(byte state) {
      switch (state) {
         case 0:
            // hintValue is kept within 1..maxQuantity, and a value of 0 makes confirm return
            // without acting.
            if (isHeld(260)) {
               hintValue--;
               if (hintValue <= 0) {
                  hintValue = 1;
               }
            } else if (isHeld(1032)) {
               hintValue++;
               if (hintValue > maxQuantity) {
                  hintValue = maxQuantity;
               }
            } else if (isHeld(1114624)) {
               if (hintValue == 0)
                  return;
               Cell cell = entryAt(currentNpc);
               Item card = cell.item;
               Fighter hand = items[activeTab];
               boolean handFull = false;
               // A card already placed in the active fighter's slots cannot be removed; bubble 16
               // is shown and counts stay untouched.
               for (int j = 0; j < hand.slots.length; j++) {
                  if (hand.slots[j] == card) {
                     handFull = true;
                     break;
                  }
               }
               if (!handFull) {
                  // An amount below the count just decrements it; otherwise the entry is removed
                  // and the filtered list is rebuilt for actionType.
                  if (cell.count > hintValue) {
                     for (int num = 0; num < hintValue; num++) {
                        cell.count--;
                     }
                     busy = false;
                     actionMode = 1;
                  } else {
                     if (cell.count <= hintValue) {
                        removeCard(cell.item);
                        filterCards(actionType);
                        busy = false;
                        actionMode = 1;
                     }
                  }
               } else {
                  Bubble.addAtCenter(120, 160, 16);
               }
            } else if (isHeld(131072)) {
               hintValue = 1;
               busy = false;
            }
            break;
         case 1:
            if (isHeld(260)) {
               batchCount--;
               if (batchCount <= 0) {
                  batchCount = 1;
               }
            } else if (isHeld(1032)) {
               batchCount++;
               if (batchCount > maxBatch) {
                  batchCount = maxBatch;
               }
            } else if (isHeld(1114624)) {
               if (batchCount == 0)
                  return;
               // While a notice is up, confirm only clears it; the purchase is not retried on the
               // same press.
               if (actionBlocked) {
                  if (buyRetry) {
                     buyRetry = false;
                     exitFlag = false;
                  }
                  actionBlocked = false;
                  exitFlag = false;
               } else {
                  Fighter[] allies = items;
                  Fighter hand = allies[0];
                  int available;
                  // The price is checked against items[0] whatever activeTab is; too few points
                  // only raises a notice (actionBlocked with buyRetry).
                  if ((available = hand.getPoints()) < costThreshold) {
                     actionBlocked = true;
                     buyRetry = true;
                  } else {
                     if (isTabFull(actionType)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     Item newCard = cardAt(currentNpc);
                     short newId = newCard.typeId;
                     byte newType = newCard.subtype;
                     Cell entry2;
                     // stackable kinds hold at most 999 per entry
                     for (short k = 0; k < entries.size(); k++) {
                        entry2 = (Cell) entries.elementAt(k);
                        // Worked case: 995 already held plus a batch of 5 gives 1000, so the batch
                        // is refused with bubble 6 before anything is added or charged.
                        if (entry2.item.typeId == newId && (newType == 0 || newType == 1 || newType == 2 || newType == 3 || newType == 5 || newType == 10) && entry2.count + batchCount > 999) {
                           Bubble.addAtCenter(120, 160, 6);
                           return;
                        }
                     }
                     if (isTabFull(actionType)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     actionBlocked = true;
                     buyRetry = false;
                     for (int i = 0; i < batchCount; i++) {
                        addCard(newCard);
                        if (isTabFull(actionType)) {
                           Bubble.addAtCenter(120, 160, 17);
                           // On a mid-batch full tab the charge is (costThreshold / batchCount) *
                           // i, where i is the loop index of the copy just added; integer division
                           // truncates, e.g. 100 over 3 copies filling at i=1 charges 33 * 1 = 33.
                           hand.addPoints(-((costThreshold / batchCount) * i));
                           return;
                        }
                     }

                     // Points are deducted only after every copy is added, so a completed batch
                     // always costs exactly costThreshold.
                     hand.addPoints(-costThreshold);
                  }
               }
            } else {
               if (isHeld(131072)) {
                  if (actionBlocked) {
                     if (buyRetry) {
                        buyRetry = false;
                        exitFlag = false;
                     }
                     actionBlocked = false;
                     exitFlag = false;
                  } else {
                     batchCount = 1;
                     exitFlag = false;
                  }
               }
            }
            break;
         case 2:
            if (isHeld(260)) {
               nextState--;
               if (nextState <= 0) {
                  nextState = 1;
               }
            } else if (isHeld(1032)) {
               nextState++;
               if (nextState >= maxSell) {
                  nextState = maxSell;
               }
            } else if (isHeld(1114624)) {
               if (nextState == 0)
                  return;
               if (!altActionBlocked) {
                  Fighter hand = items[0];
                  Cell cell = entryAt(currentNpc);
                  int count;
                  if ((count = cell.count) < nextState) {
                     altActionBlocked = true;
                     altLowCost = true;
                  } else {
                     // With actionType 1, one entry is removed via removeCardOnce whatever
                     // nextState is, and the screen goes back to mode 1.
                     if (actionType == 1) {
                        confirmed = false;
                        removeCardOnce(cell.item);
                        filterCards(actionType);
                        altActionBlocked = false;
                        exitFlag = false;
                        actionMode = 1;
                     } else {
                        // When the amount equals the count, the whole entry is removed instead, so
                        // no zero-count cell is left in entries.
                        if (cell.count > nextState) {
                           for (int num = 0; num < nextState; num++) {
                              cell.count--;
                           }
                           // A partial removal leaves altActionBlocked set, so the next confirm or
                           // cancel only dismisses it.
                           altActionBlocked = true;
                           altLowCost = false;
                        } else {
                           removeCard(cell.item);
                           filterCards(actionType);
                           altActionBlocked = false;
                           exitFlag = false;
                           actionMode = 1;
                        }
                     }
                     // altTotalCost is credited on every branch past the count check, including
                     // the actionType 1 path.
                     hand.addPoints(altTotalCost);
                  }
               } else {
                  if (altLowCost) {
                     altLowCost = false;
                     exitFlag = false;
                  }
                  altActionBlocked = false;
                  exitFlag = false;
               }
            } else {
               if (isHeld(131072)) {
                  if (altActionBlocked) {
                     if (altLowCost) {
                        altLowCost = false;
                        exitFlag = false;
                     }
                     altActionBlocked = false;
                     exitFlag = false;
                  } else {
                     nextState = 1;
                     exitFlag = false;
                  }
               }
            }
            break;
         case 3:
            if (isHeld(260)) {
               batchCount--;
               if (batchCount <= 0) {
                  batchCount = 1;
               }
            } else if (isHeld(1032)) {
               batchCount++;
               if (batchCount > maxBatch) {
                  batchCount = maxBatch;
               }
            } else if (isHeld(1114624)) {
               if (batchCount == 0)
                  return;
               if (actionBlocked) {
                  if (buyRetry) {
                     buyRetry = false;
                     exitFlag = false;
                  }
                  actionBlocked = false;
                  exitFlag = false;
               } else {
                  Item sample;
                  Fighter hand = items[0];
                  int available;
                  if ((available = hand.getPoints()) < costThreshold) {
                     actionBlocked = true;
                     buyRetry = true;
                  } else {
                     if (isTabFull(actionType)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     sample = null;
                     if (actionType == 0) {
                        if (0 < buyIds.length) {
                           sample = Item.fromId(buyIds[0]);
                        }
                     } else {
                        if (0 < sellIds.length) {
                           sample = Item.fromId(sellIds[0]);
                        }
                     }
                     // sample stays null when the chosen id array is empty, so state 3 needs
                     // buyIds (actionType 0) or otherwise sellIds to hold at least one id.
                     short newId = sample.typeId;
                     byte newType = sample.subtype;
                     Cell entry2;
                     for (short k = 0; k < entries.size(); k++) {
                        entry2 = (Cell) entries.elementAt(k);
                        if (entry2.item.typeId == newId && (newType == 0 || newType == 1 || newType == 2 || newType == 3 || newType == 5 || newType == 10) && entry2.count + batchCount > 999) {
                           Bubble.addAtCenter(120, 160, 6);
                           return;
                        }
                     }
                     if (isTabFull(actionType)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     actionBlocked = true;
                     buyRetry = false;
                     for (int num = 0; num < batchCount; num++) {
                        addCard(sample);
                        if (isTabFull(actionType)) {
                           Bubble.addAtCenter(120, 160, 17);
                           hand.addPoints(-((costThreshold / batchCount) * num));
                           return;
                        }
                     }
                     hand.addPoints(-costThreshold);
                  }
               }
            } else {
               if (isHeld(131072)) {
                  if (actionBlocked) {
                     if (buyRetry) {
                        buyRetry = false;
                        exitFlag = false;
                     }
                     actionBlocked = false;
                     exitFlag = false;
                  } else {
                     batchCount = 1;
                     exitFlag = false;
                  }
               }
            }
            break;
      }
   }

   private static void drawButtons(int left, int originY, int highlightedSlot) {
      // The highlighted button is skipped here and drawn last, so it sits on top of its
      // neighbours; the sheet stacks three equal rows vertically.
      for (int i = 0; i < 3; i++) {
         if (i == highlightedSlot)
            continue;
         drawImageRegion(buttonSheet, 0, i * (buttonSheet.getHeight() / 3), buttonSheet.getWidth(), buttonSheet.getHeight() / 3, 0, 92 + i * 22, 99, 20);
      }
      drawImageRegion(buttonSheet, 0, highlightedSlot * (buttonSheet.getHeight() / 3), buttonSheet.getWidth(), buttonSheet.getHeight() / 3, 0, 92 + highlightedSlot * 22, 99, 20);
   }

   private void drawMenu() {
      switch (menuState) {
         case 0:
            for (int i = 0; i < menuLabels.length; i++) {
               if (i == 0)
                  screenGraphics.setColor(16711680);
               else
                  screenGraphics.setColor(0);
               // Anchor 17 is TOP|HCENTER, so labels centre on x 120, 30 px apart, with the first
               // drawn in red.
               screenGraphics.drawString(menuLabels[i], 120, 76 + i * 30, 17);
            }
            screenGraphics.setColor(16777215);
            // The soft-key labels sit labelFont height plus 2 px above y 264; the right one is
            // right-aligned to x 208 minus 5 px by measuring its width.
            screenGraphics.drawString("确定", 37, 264 - labelFont.getHeight() - 2, 20);
            screenGraphics.drawString("返回", 208 - Fighter.measureText("返回") - 5, 264 - labelFont.getHeight() - 2, 20);
            break;

      }
   }

}
