/*
 * Transient on-screen pop-ups: floating hit, critical and miss numbers, item-name banners, centred
 * notices, and paged speech boxes with a pointer icon. The static factories and constructors
 * choose a kind, position, lifetime and lift limit, and the factories queue the bubble on
 * GameCanvas.effects. Each draw call renders the bubble by kind. It then counts lifetime down to a
 * floor of 0 and doubles bob up to limit, and isFinished becomes true once lifetime reaches 0.
 * Paged message text lives in the static pages array, which each new message bubble rebuilds, so
 * every kind-8 bubble draws from the latest split.
 */
import javax.microedition.lcdui.Graphics;

public final class Bubble {
   /**
    * World coordinates for kinds 0 to 4, 6 and non-centred kind 8, which subtract the camera when
    * drawn; the other kinds use it directly as screen coordinates.
    */
   private short posX;
   private short posY;
   /**
    * Picks the branch in draw: 0 to 2 are number images, 3 and 4 are fixed labels, 5 and 9 are
    * item-name banners, 6 is the miss image, 7 is framed text, 8 is a paged message, and 10 and 11
    * are centred notices.
    */
   byte kind;
   private int shownNumber;
   /**
    * Frames left to live, which draw decrements and clamps at 0. Constructors that keep the -1
    * start finish after a single draw, because -2 is clamped to 0.
    */
   private short lifetime = -1;
   /**
    * Upward lift, or the slide-in offset for kind 5, that draw doubles each frame up to limit.
    * Starting at 5 with limit 60, it runs 5, 10, 20, 40, 60. A start of 0 stays 0.
    */
   private short bob = 0;
   private short limit;
   /**
    * Item name glyphs for kinds 5 and 9, each drawn 12 pixels wide.
    */
   private byte[][] text = (byte[][])null;
   private int textIndex = 0;
   /**
    * Page index for kind 8. Kind 10 reuses it as the fontData index of its notice.
    */
   int selected = 0;
   /**
    * 0 centres the message box across the screen; any other value anchors it to a point with a
    * pointer icon.
    */
   private int mode;
   /**
    * Shared by every message bubble. Each kind-8 constructor replaces it, so an older message
    * bubble shows the newest text.
    */
   public static byte[][][] pages = (byte[][][])null;
   /**
    * Transform passed to drawIcon: 2 when the alternate flag is set, otherwise 0.
    */
   private int style;


   static void addItemNotice(Item item) {
      Bubble bubble = new Bubble(0, 73, item, (byte)0);
      GameCanvas.effects.addElement(bubble);
   }

   /**
    * Kind 10 notice showing fontData[15]; addLockedNotice differs only in showing fontData[18].
    */
   static void addSavedNotice() {
      Bubble bubble = new Bubble((short)120, (short)160, 15);
      GameCanvas.effects.addElement(bubble);
   }

   static void addLockedNotice() {
      Bubble bubble = new Bubble((short)120, (short)160, 18);
      GameCanvas.effects.addElement(bubble);
   }

   /**
    * Pops a number at the centre of the action's first box. highlight overrides bubbleKind with 1,
    * the critical style with the higher 80-pixel lift.
    */
   static void addAtRect(Action action, boolean highlight, byte bubbleKind, int number) {
      action.getBox(0, Action.scratchBox);
      // Midpoint of scratchBox, read as left, top, right, bottom.
      int centerX = Action.scratchBox[0] + (Action.scratchBox[2] - Action.scratchBox[0] >> 1);
      int centerY = Action.scratchBox[1] + (Action.scratchBox[3] - Action.scratchBox[1] >> 1);
      if(highlight) {
         bubbleKind = 1;
      }

      Bubble bubble = new Bubble(centerX, centerY, bubbleKind, number);
      GameCanvas.effects.addElement(bubble);
   }

   /**
    * setLimit reads kind, so it must run after kind is assigned. The random offset from
    * Codec.randInt(0, 10) spreads numbers spawned at the same point vertically.
    */
   private Bubble(int x, int y, byte kind, int numberToShow) {
      this.posX = (short)x;
      this.posY = (short)y;
      this.kind = kind;
      this.shownNumber = numberToShow;
      this.setLimit();
      this.posY += Codec.randInt(0, 10);
      this.lifetime = 6;
      this.bob = 5;
   }

   /**
    * Kind 5 banner at y 73 that starts one name width left of the screen. Because limit equals
    * that width, the doubling bob slides it right until it stops at x 0. For example, 8 glyphs
    * give a width of 96 and posX -96.
    */
   private Bubble(int x, int y, Item item, byte variant) {
      this.posX = 0;
      this.posY = 73;
      this.kind = 5;
      this.setLimit();
      this.text = item.getNameChars();
      int width = this.text.length * 12;
      this.posX = (short)(this.posX - width);
      this.lifetime = 12;
      this.limit = (short)width;
      this.bob = 5;
   }

   /**
    * Kind 9 banner. Draw ignores posX and bob for this kind and draws the name from x 0 with a red
    * label after it.
    */
   Bubble(int x, int y, Item item) {
      this.posX = 0;
      this.posY = 73;
      this.kind = 9;
      this.setLimit();
      this.text = item.getNameChars();
      int width = this.text.length * 12;
      this.posX = (short)(this.posX - width);
      this.lifetime = 12;
      this.limit = (short)width;
      this.bob = 5;
   }

   static void addAtCenter(int x, int y, int textIndex) {
      Bubble bubble = new Bubble(120, 160, textIndex);
      GameCanvas.effects.addElement(bubble);
   }

   private Bubble(int x, int y, int textIndex) {
      this.posX = (short)x;
      this.posY = (short)y;
      this.kind = 7;
      this.textIndex = textIndex;
   }

   /**
    * Splitting rebuilds the static pages, so a second message discards the first one's pages.
    * Outside mode 0, the box is raised by the pointer image's height so the pointer ends near (x,
    * y).
    */
   Bubble(byte[][] message, byte mode, int x, int y, boolean alternate) {
      this.selected = 0;
      pages = (byte[][][])null;
      this.mode = mode;
      this.style = alternate?2:0;
      splitPages(message, 158, 46);
      if(this.mode == 0) {
         this.posX = 120;
         this.posY = 160;
      } else {
         this.posX = (short)x;
         this.posY = (short)(y - GameCanvas.messageBoxImages[0].getHeight());
      }

      this.kind = 8;
   }

   /**
    * Kind 10 notice centred on (120, 160). selected holds the fontData index to show.
    */
   private Bubble(short x, short y, int selected) {
      this.posX = 120;
      this.posY = 160;
      this.lifetime = 12;
      this.selected = selected;
      this.kind = 10;
   }

   Bubble(short x, short y) {
      this.posX = 120;
      this.posY = 160;
      this.lifetime = 12;
      this.kind = 11;
   }

   /**
    * Draws a white panel with black and light-grey borders. The 11 by 11 corners come from images,
    * and the right-hand ones are drawn with transform 2. If either side is under 22, nothing is
    * drawn, because the two corners would not fit.
    */
   private static void drawFrame(Graphics g, int x, int y, int width, int height) {
      if(width >= 22 && height >= 22) {
         g.setColor(16777215);
         g.fillRect(x + 11, y + 11, width - 22, height - 22);
         g.drawImage(GameCanvas.messageBoxImages[1], x, y, 20);
         GameCanvas.drawImageRegion(GameCanvas.messageBoxImages[1], 0, 0, 11, 11, 2, x + width - 1, y, 24);
         g.drawImage(GameCanvas.messageBoxImages[2], x, y + height - 1, 36);
         GameCanvas.drawImageRegion(GameCanvas.messageBoxImages[2], 0, 0, 11, 11, 2, x + width - 1, y + height - 1, 40);
         g.setColor(0);
         // The top edge gets only a black line and white fill, with no grey band like the other
         // three sides.
         g.fillRect(x + 11, y, width - 22, 2);
         g.setColor(16777215);
         g.fillRect(x + 11, y + 2, width - 22, 9);
         g.setColor(0);
         g.fillRect(x, y + 11, 2, height - 22);
         g.setColor(14608350);
         g.fillRect(x + 2, y + 11, 2, height - 22);
         g.setColor(16777215);
         g.fillRect(x + 4, y + 11, 7, height - 22);
         g.setColor(0);
         g.fillRect(x + width - 2, y + 11, 2, height - 22);
         g.setColor(14608350);
         g.fillRect(x + width - 4, y + 11, 2, height - 22);
         g.setColor(16777215);
         g.fillRect(x + width - 11, y + 11, 7, height - 22);
         g.setColor(0);
         g.fillRect(x + 11, y + height - 2, width - 22, 2);
         g.setColor(14608350);
         g.fillRect(x + 11, y + height - 4, width - 22, 2);
         g.setColor(16777215);
         g.fillRect(x + 11, y + height - 11, width - 22, 7);
         return;
      }
   }

   /**
    * Draws the pointer image anchored at its top centre on (x, y), with the given transform.
    */
   private static void drawIcon(int x, int y, int transform) {
      GameCanvas.drawImageRegion(GameCanvas.messageBoxImages[0], 0, 0, GameCanvas.messageBoxImages[0].getWidth(), GameCanvas.messageBoxImages[0].getHeight(), transform, x, y, 17);
   }

   // Splits the text into pages of up to 39 glyphs (three rows of 13).
   private static void splitPages(byte[][] message, int width, int height) {
      pages = (byte[][][])null;
      // With 13 glyphs per row and at least one row, 50 glyphs give 4 rows and 2 pages holding 39
      // and 50 - 39 = 11 glyphs; the last page holds what is left, none for an empty message.
      int rows = message.length / 13;
      if(message.length % 13 != 0 || rows == 0) {
         ++rows;
      }

      pages = new byte[rows / 3 + (rows % 3 == 0?0:1)][][];

      for(byte page = 0; page < pages.length; ++page) {
         int count = 39;
         if(page == pages.length - 1) {
            count = message.length - page * 39;
         }

         pages[page] = new byte[count][];
         // Page 1 copies from glyph 39 and page 2 from glyph 78; only the last page can be short.
         System.arraycopy(message, 0 + page * 13 * 3, pages[page], 0, count);
      }

   }

   /**
    * Critical numbers (kind 1) rise up to 80 pixels and other kinds up to 60. Kinds 5 and 9
    * overwrite limit afterwards with their name width.
    */
   private void setLimit() {
      if(this.kind == 1) {
         this.limit = 80;
      } else {
         this.limit = 60;
      }

   }

   public final void draw(Graphics g) {
      switch(this.kind) {
      case 0:
         if(GameCanvas.numberImage != null) {
            // Subtracting the camera (GameCanvas.viewX, viewY) gives screen coordinates, and bob
            // lifts the number.
            GameCanvas.drawNumber(GameCanvas.numberImage, this.shownNumber, this.posX - GameCanvas.viewX, this.posY - GameCanvas.viewY - this.bob, 0, 2, g);
         }
         break;
      case 1:
         if(GameCanvas.critNumberImage != null) {
            GameCanvas.drawNumber(GameCanvas.critNumberImage, this.shownNumber, this.posX - GameCanvas.viewX, this.posY - GameCanvas.viewY - this.bob, 0, 2, g);
         }
         break;
      case 2:
         if(GameCanvas.partyHitNumberImage != null) {
            GameCanvas.drawNumber(GameCanvas.partyHitNumberImage, this.shownNumber, this.posX - GameCanvas.viewX, this.posY - GameCanvas.viewY - this.bob, 0, 2, g);
         }
         break;
      case 3:
         GameCanvas.drawTextBlock(GameCanvas.fontData[0], g, this.posX - GameCanvas.viewX, this.posY - GameCanvas.viewY - this.bob, 240, 0, 16777215);
         break;
      // Red label from fontData[1], followed by the number placed right after it at 12 pixels per
      // glyph.
      case 4: {
         int textX = this.posX - GameCanvas.viewX;
         GameCanvas.drawTextBlock(GameCanvas.fontData[1], g, this.posX - GameCanvas.viewX, this.posY - GameCanvas.viewY - this.bob, 240, 0, 16711680);
         int digitsX = textX + GameCanvas.fontData[1].length * 12;
         GameCanvas.drawNumber(GameCanvas.numberImages[0], this.shownNumber, digitsX, this.posY - GameCanvas.viewY - this.bob, -1, 0, g);
         break;
      }
      case 5:
         // Drawn only while GameCanvas.mapNumber is non-zero, but the frame still counts toward
         // the lifetime.
         if(GameCanvas.mapNumber != 0) {
            int labelX = this.posX + this.bob;
            GameCanvas.drawTextBlock(GameCanvas.loadingFont[40], g, labelX, this.posY, 240, 0, 16777215);
            int textX = labelX + GameCanvas.loadingFont[40].length * 12;
            Fighter.drawGlyphText(g, 16774796, this.text, textX, this.posY, 240);
         }
         break;
      case 6:
         g.drawImage(GameCanvas.missImage, this.posX - GameCanvas.viewX, this.posY - GameCanvas.viewY - this.bob, 20);
         break;
      case 7: {
         byte[][] message = GameCanvas.fontData[this.textIndex];
         short y = this.posY;
         int left = this.posX - 83;
         int bottom;
         // lift is half the measured text height including the last line, so the panel, 8 pixels
         // taller than the text, sits centred on posY.
         int lift = (bottom = Fighter.measureGlyphText(g, 16777215, message, left, y, 158)) + g.getFont().getHeight() - y >> 1;
         GameCanvas.drawFramedPanel(g, left, y - lift, 166, bottom + g.getFont().getHeight() - y + 8);
         int textX = left;
         // When the measure returns y unchanged, the text is treated as one line and centred about
         // left + 88.
         if(bottom == y) {
            textX = left + 88 - (message.length * 12 >> 1);
         }

         Fighter.drawGlyphText(g, 16777215, message, textX + 4, y - lift + 4 + 3, 158);
         break;
      }
      case 8: {
         int width = 166;
         // Counts 154-pixel lines, rounded up and at least one. For example, 20 glyphs are 240
         // pixels, giving 2 lines and a box 2 * 14 + 12 = 40 high.
         int lines = pages[this.selected].length * 12 / 154;
         if(pages[this.selected].length * 12 % 154 != 0 || lines == 0) {
            ++lines;
         }

         // A single line shrinks the box to the text plus 6 pixels on each side.
         if(lines == 1) {
            width = pages[this.selected].length * 12 + 12;
         }

         int shift;
         // shift is how far left of the pointer the frame starts. A 166-wide frame at screen x 100
         // would end at 266, so shift is 266 - 240 + 16 = 42 and the frame spans 63 to 229.
         // Otherwise the frame starts 24 pixels left of the pointer.
         if(this.posX - GameCanvas.viewX + width > 240) {
            shift = this.posX - GameCanvas.viewX + width - 240 + 5 + 11;
         } else {
            shift = 24;
         }

         int height = lines * 14 + 12;
         // Centred mode forces the position to (120, 120) and draws a 262-wide frame from x -11,
         // so its side borders fall outside the 240-pixel screen.
         if(this.mode == 0) {
            this.posX = 120;
            this.posY = 120;
            int half = 83;
            drawFrame(g, -11, this.posY, 262, height);
            if(lines == 1) {
               half = pages[this.selected].length * 12 >> 1;
            }

            Fighter.drawGlyphText(g, 0, pages[this.selected], this.posX - half + 6, this.posY + 6, width - 12);
         } else {
            // On screen, the frame top is posY - height + 2. For posY 30 below the view top and
            // height 40, the top would be -8, so push = 10 moves it to 2.
            if(this.posY - height + 2 - GameCanvas.viewY < 0) {
               // Push the frame, icon and text down so they stay on screen.
               int push = -(this.posY - height + 2 - GameCanvas.viewY) + 2;
               drawFrame(g, 5 + this.posX - shift - GameCanvas.viewX, this.posY - height + 2 - GameCanvas.viewY + push, width, height);
               drawIcon(5 + this.posX - GameCanvas.viewX, this.posY - 2 - GameCanvas.viewY + push, this.style);
               int tipX = this.posX + 5;
               Fighter.drawGlyphText(g, 0, pages[this.selected], tipX + 6 - shift - GameCanvas.viewX, this.posY - height + 2 + 6 - GameCanvas.viewY + push, width - 12);
            } else {
               drawFrame(g, 5 + this.posX - shift - GameCanvas.viewX, this.posY - height + 2 - GameCanvas.viewY, width, height);
               drawIcon(5 + this.posX - GameCanvas.viewX, this.posY - 2 - GameCanvas.viewY, this.style);
               int tipX = this.posX + 5;
               Fighter.drawGlyphText(g, 0, pages[this.selected], tipX + 6 - shift - GameCanvas.viewX, this.posY - height + 2 + 6 - GameCanvas.viewY, width - 12);
            }
         }
         break;
      }
      case 9: {
         Fighter.drawGlyphText(g, 16777215, this.text, 0, this.posY, 240);
         int labelX = 0 + this.text.length * 12;
         GameCanvas.drawTextBlock(GameCanvas.loadingFont[39], g, labelX, this.posY, 240, 0, 16711680);
         break;
      }
      case 10: {
         int textWidth = GameCanvas.fontData[this.selected].length * 12;
         GameCanvas.drawFramedPanel(g, this.posX - (textWidth + 6 >> 1), this.posY - 3, textWidth + 6, 20);
         GameCanvas.drawTextBlock(GameCanvas.fontData[this.selected], g, this.posX, this.posY, 240, 2, 16777215);
         break;
      }
      case 11: {
         int textWidth = GameCanvas.fontData[17].length * 12;
         GameCanvas.drawFramedPanel(g, this.posX - (textWidth + 6 >> 1), this.posY - 3, textWidth + 6, 20);
         GameCanvas.drawTextBlock(GameCanvas.fontData[17], g, this.posX, this.posY, 240, 2, 16777215);
         break;
      }
      default:
         break;
      }

      // Lifetime and bob advance once per draw call, after drawing, for every kind.
      --this.lifetime;
      if(this.lifetime <= 0) {
         this.lifetime = 0;
      }

      this.bob = (short)(this.bob + this.bob);
      if(this.bob >= this.limit) {
         this.bob = this.limit;
      }

   }

   /**
    * A new bubble with lifetime 6 or 12 needs that many draw calls before this returns true.
    */
   public final boolean isFinished() {
      return this.lifetime == 0;
   }
}
