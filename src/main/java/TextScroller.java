/*
 * Draws glyph text inside a clipped box and, when the text runs past the box, scrolls it upward in
 * timed bursts, then restarts it from below once it has scrolled out. All state is static and
 * shared by every caller. reset clears it, setMargin sets the allowed height, and each draw call
 * feeds the previous call's lastEnd into the wrap step before drawing again. The timing counts
 * calls, not time. drawForCell, drawWithSource and drawPlain first draw an item's stat lines and
 * place the text below them.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
   /**
    * Allowed text height in pixels; the overflow tests compare a text's end against y + margin.
    */
   private static short margin = 0;
   private static short offsetX = 0;
   private static short wobble = 0;
   private static short scrollOffset = 0;
   /**
    * Counts calls while text is past the threshold. Calls whose count modulo period exceeds half a
    * period move the scroll.
    */
   private static int frameCounter = 1;
   /**
    * Line height and scroll unit in pixels; each jump moves half of it, 7 pixels.
    */
   public static int charWidth = 14;
   /**
    * End position returned by the last drawGlyphText call, which the next call's wrap step uses.
    */
   private static int lastEnd = 0;
   /**
    * Jumps taken in the current period, capped at twice the box's line count.
    */
   private static int jumpCount = 0;
   private static int period = 30;
   /**
    * End of the item's stat lines from layoutEnd; the overflow test adds the text's height below
    * it.
    */
   private static int textEnd = 0;
   /**
    * Latched by drawWithSource; only reset clears it.
    */
   private static boolean finished;

   /**
    * Converts a row count to pixels, so 3 rows give a margin of 42.
    */
   public static int setMargin(int rows) {
      return margin = (short)(rows * charWidth);
   }

   /**
    * Must run before new text is shown; otherwise the previous text's scroll state carries over.
    */
   public static void reset() {
      jumpCount = 0;
      lastEnd = 0;
      scrollOffset = 0;
      frameCounter = 1;
      margin = 0;
      offsetX = 0;
      wobble = 0;
      finished = false;
   }

   // Advances the scroll offset once the text end reaches the box.
   private static boolean advanceWrap(int end, int top, int lines, int height) {
      // With period 30, counts 16 to 29 each add 7 pixels until jumpCount reaches lines * 2. For a
      // 56-pixel box that is 8 jumps, or 56 pixels per burst.
      if(end + charWidth > top - margin) {
         if(++frameCounter % period > period / 2 && jumpCount < lines << 1) {
            scrollOffset += charWidth / 2;
            ++jumpCount;
            // Once the text end is at or above the box top, the text has scrolled out. It restarts
            // a full box height below y, and setting the counter to 15 makes jumps resume on the
            // next call.
            if(end <= top) {
               lastEnd = 0;
               jumpCount = 0;
               scrollOffset = (short)(0 - height);
               frameCounter = period / 2;
            }
         }

         // jumpCount resets at each period boundary, which allows a new burst.
         if(frameCounter % period == 0) {
            jumpCount = 0;
         }

         return true;
      } else {
         return false;
      }
   }

   public static void drawScrolling(Graphics g, byte[][] text, int x, int y, int width, int height, int mode, int color) {
      switch(mode) {
      // Mode 0 draws one line. Only a negative width takes the clipped branch, where wobble grows
      // by 2 per call and jumps to -(width + 20) once it passes 10.
      case 0: {
         offsetX = (short)width;
         byte clipped = 0;
         if(offsetX < 0) {
            wobble += 2;
            if(wobble > 10) {
               wobble = (short)(- (offsetX + 20));
            }

            clipped = 1;
         }

         if(clipped == 0) {
            Fighter.drawGlyphText(g, color, text, x + text.length * 12 / 2, y, width);
            // No clip was set, so returning here skips resetClip.
            return;
         } else {
            g.setClip(x, y, width, height);
            int textX = x - wobble;
            Fighter.drawGlyphText(g, color, text, textX, y, text.length * 12);
         }
         break;
      }
      case 1: {
         // Repeats advanceWrap's step inline, with lastEnd as the end and y as the top.
         int lines = height / charWidth;
         int end = lastEnd;
         byte overflow = 0;
         if(end + charWidth > y) {
            if(++frameCounter % period > period / 2 && jumpCount < lines << 1) {
               scrollOffset += charWidth / 2;
               ++jumpCount;
               if(end <= y) {
                  jumpCount = 0;
                  lastEnd = 0;
                  scrollOffset = (short)(0 - height);
                  frameCounter = period / 2;
               }
            }

            if(frameCounter % period == 0) {
               jumpCount = 0;
            }
         }

         // Measured 500 pixels to the right, and only the returned end is used. Overflowing text
         // is drawn shifted up by scrollOffset; otherwise it is drawn at y.
         int measured = Fighter.measureGlyphText(g, 16777215, text, x + 500, y, width);
         if(measured + charWidth > margin + y) {
            overflow = 1;
         }

         g.setClip(x, y, width, height);
         if(overflow == 0) {
            lastEnd = Fighter.drawGlyphText(g, color, text, x, y, width);
         } else {
            lastEnd = Fighter.drawGlyphText(g, color, text, x, y - scrollOffset, width);
         }
         break;
      }
      default:
         return;
      }

      GameCanvas.resetClip();
   }

   /**
    * True when the stats height (textEnd - y) plus the text's end and one more line exceeds y +
    * margin.
    */
   private static boolean overflows(Graphics g, byte[][] text, int x, int y, int width) {
      return textEnd - y + Fighter.measureGlyphText(g, 16777215, text, x, y, width) + charWidth > margin + y;
   }

   /**
    * Draws the cell item's stat lines, then the text from where they end, inside the clip box.
    * When the item has stat lines, Item.measuredStatsTop gives the top for measuring and
    * Item.drawnStatsTop gives it for drawing.
    */
   public static void drawForCell(Cell scene, Graphics g, byte[][] text, int x, int y, int width, int height) {
      int lines = height / charWidth;
      byte overflow = 0;
      // Runs on the previous call's lastEnd, so the scroll used below lags one call behind.
      advanceWrap(lastEnd, y, lines, height);
      if(scene.item.statLineCount() != 0) {
         int column = Item.measuredStatsTop(y);
         textEnd = scene.item.layoutEnd(g, column);
      } else {
         textEnd = scene.item.layoutEnd(g, y);
      }

      int measured = Fighter.measureGlyphText(g, 16777215, text, x + 500, y, width);
      if(textEnd - y + measured + charWidth > margin + y) {
         overflow = 1;
      }

      g.setClip(x, y, width, height);
      if(overflow == 0) {
         if(scene.item.statLineCount() != 0) {
            int row = Item.drawnStatsTop(y);
            // The text starts where drawStatLines leaves off, so it follows the item. A non-zero
            // statLineCount maps y through Item.drawnStatsTop first.
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawStatLines(g, x + 5, row, scene.item), width);
         } else {
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawStatLines(g, x + 5, y, scene.item), width);
         }
      } else {
         // Scrolling moves the stats and the text up together by scrollOffset.
         if(scene.item.statLineCount() != 0) {
            int row = Item.drawnStatsTop(y - scrollOffset);
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawStatLines(g, x + 5, row, scene.item), width);
         } else {
            int scrolledY = y - scrollOffset;
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawStatLines(g, x + 5, scrolledY, scene.item), width);
         }
      }

      GameCanvas.resetClip();
   }

   /**
    * Follows drawForCell, but the stats are compared against source and measuring starts 2 pixels
    * lower.
    */
   public static void drawWithSource(Item source, Cell scene, Graphics g, byte[][] text, int x, int y, int width, int height) {
      int lines = height / charWidth;
      advanceWrap(lastEnd, y, lines, height);
      if(scene.item.statLineCount() != 0) {
         int column = Item.measuredStatsTop(y + 2);
         textEnd = scene.item.layoutEnd(g, column);
      } else {
         textEnd = scene.item.layoutEnd(g, y + 2);
      }

      boolean overflow = overflows(g, text, x + 500, y, width);
      g.setClip(x, y, width, height);
      if(!overflow) {
         if(scene.item.statLineCount() != 0) {
            int shifted = Item.comparedStatsTop(y);
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawComparedStatLines(g, x + 5, shifted, source), width);
         } else {
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawComparedStatLines(g, x + 5, y, source), width);
         }
      } else {
         if(scene.item.statLineCount() != 0) {
            int shifted = Item.comparedStatsTop(y - scrollOffset);
            textEnd = scene.item.drawComparedStatLines(g, x + 5, shifted, source);
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, textEnd, width);
         } else {
            lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, scene.item.drawComparedStatLines(g, x + 5, y - scrollOffset, source), width);
         }
      }

      // With y 100, height 56 and charWidth 14, this latches when lastEnd is 142, one line above
      // the box bottom.
      if(!finished && lastEnd - y == height - charWidth) {
         finished = true;
      }

      GameCanvas.resetClip();
   }

   /**
    * Same flow for the shop item in GameCanvas's selected slot.
    */
   public static void drawPlain(Graphics g, byte[][] text, int x, int y, int width, int height) {
      int lines = height / charWidth;
      advanceWrap(lastEnd, y, lines, height);
      Item shopItem = GameCanvas.getShopItem(GameCanvas.getSelectedSlot());
      if(shopItem.statLineCount() != 0) {
         textEnd = shopItem.layoutEnd(g, Item.measuredStatsTop(y));
      } else {
         textEnd = shopItem.layoutEnd(g, y);
      }

      boolean overflow = overflows(g, text, x + 500, y, width);
      // Text no wider than the box at 12 pixels per glyph never scrolls, so 10 glyphs in a
      // 120-pixel box stay still.
      if(text.length * 12 <= width) {
         overflow = false;
      }

      g.setClip(x, y, width, height);
      if(!overflow) {
         lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, shopItem.drawStatLines(g, x + 5, Item.drawnStatsTop(y), shopItem), width);
      } else if(shopItem.statLineCount() != 0) {
         textEnd = shopItem.drawStatLines(g, x + 5, Item.drawnStatsTop(y - scrollOffset), shopItem);
         lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, textEnd, width);
         GameCanvas.resetClip();
      } else {
         textEnd = shopItem.drawStatLines(g, x + 5, y - scrollOffset, shopItem);
         lastEnd = Fighter.drawGlyphText(g, 16777215, text, x, textEnd, width);
      }

      GameCanvas.resetClip();
   }
}
