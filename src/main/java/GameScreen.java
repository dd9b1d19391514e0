import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas
implements Runnable
{
  private static String[]     labels;
  private static int          tickCount;
  private static short[]      groupIds;
  static int             keysPressed;
  static int            hasMap;
  static int               lastKey;
  static Image   bgImage;
  static Image   cursorImage2;
  static Graphics       screenGraphics; // 画笔
  private int           cursorIndex;
  private static int             bgOffsetX;
  private static int             bgScrollDir;
  private static int             bgOffsetY;
  private static int             menuIndex2;
  private static int             menuPage;
  private boolean        confirming;
  private static byte       itemCount;        // 项目数量
  private static byte                cursorRow2;       // 光标行
  private static byte           pendingAction;
  private static boolean        confirm;
  
  private static Button[]            spriteSets;
  private static int             timer;
  static Button                 currentScreen; 
  private static int             touchX;
  private static int             touchY;

  private static Image[]     sprites;
  
  
  static int[]          frameCols;        // 列数
  static int[]           frameRows;        // 行数
  static byte[][]        frameData;        // 帧数据
  private static int[]           frameWidthPx;     // 帧宽度(像素)
  private static int[]           frameHeightPx;    // 帧高度(像素)
  private static short[]         frameWidths;      // 帧宽度
  private static Image        boxImage2;        // 框图片
  private static Image       buttonImage;      // 按钮图片
  private static Image       arrowBig;
  private static int            buttonFocus;
  private boolean        exitPending;
  private static boolean            firstChoice;
   private static boolean           panelAClosing;
  static boolean            shakeOn;
   private static boolean          panelBClosing;
  private static int         screenState;
  private static int           cursorIndex3;
  private static int              listMode;
  private static int          leftCount;
  private static int          panelBOffset;
  private static int         arrowOffset;
  private static int           arrowTick;
  private static boolean          glowDirection;
  static short readShort2(DataInputStream f)
  {
    try
    {
      // Big-endian signed 16-bit value. The high byte keeps its sign and the low byte is masked.
      // Example: bytes 0xFF, 0x10 give -240.
      return (short)( ( (f.readByte() << 8) | (f.readByte() & 0xFF) ) );
    }
    catch (Throwable local)
    {
      throw rethrow(local);
    }
  }
  
  static int readInt(DataInputStream f)
  {
    try
    {
      // Big-endian 32-bit value. Every byte is masked so a negative byte cannot smear ones into
      // the higher bits. Example: 00 00 01 2C gives 300.
      return ((f.readByte() & 0xFF) << 24 | (f.readByte() & 0xFF) << 16 | (f.readByte() & 0xFF) << 8 | f
        .readByte() & 0xFF);
    }
    catch (Throwable local)
    {
      throw rethrow(local);
    }
  }
  
  static int readBytes(DataInputStream f, byte[] buf, int offset, int count)
  {
    // Returns -1 for a null buffer, for a count larger than the buffer, or for any read failure.
    // Otherwise it returns count, and a count of 0 returns 0.
    if (buf == null) {return -1;}
    // offset is not applied: bytes are always stored from index 0
    if (count > buf.length) {return -1;}
    int i = 0;
    for (; i < count; i++) {
      try{buf[i] = f.readByte();}
      catch (Exception e){return -1;}
    }
    return i;
  }
  public static void drawImageRegion(Image image, int xSrc, int ySrc, 
      int width, int height, int transform, int x, int y, int anchor)
    {
      try
      {
        screenGraphics.drawRegion(image, xSrc, ySrc, width, height, 
          transform, x, y, anchor);
        screenGraphics.drawRegion(image, xSrc, ySrc, width, height, 
          transform, x, y, anchor);
      }
      catch (Exception e) {
        return;
      }
  }
  private static void logException(String tag, Exception e)
  {
    // Red text with anchor 20 (TOP|LEFT). screenGraphics must already be set.
    screenGraphics.setColor(16711680);
    screenGraphics.drawString(tag, 10, 10, 20);
    screenGraphics.drawString(e.toString(), 0, 50, 20);
    System.out.println("Catch Exception in: " + tag);
    e.printStackTrace();
  }
  
  /**
   * Returns null when the image cannot be created, so callers must check the result.
   */
  private static Image loadImage(String name)
  {
    try
    {
      return Image.createImage(name);
    }
    catch (Exception e)
    {
      logException(new StringBuffer().append("CGame createImage=")
        .append(name).toString(), e);
    }
    return null;
  }
  public static void resetClip()
  {
    // The full 240 x 320 screen, restored after region draws have narrowed the clip.
    screenGraphics.setClip(0, 0, 240, 320);
  }
  
  private static void loadMainImages() {
    frameCols    = new int[3];
    frameRows    = new int[3];
    frameWidthPx  = new int[3];
    frameHeightPx = new int[3];
    frameWidths   = new short[3];
    sprites     = new Image[3];
    int i = 0;
    try { for (; i <= 0; i++)
        sprites[0] = Image.createImage("/jia.img");
    } catch (IOException e) {
      e.printStackTrace();
    }
    for (byte x = 0; x < 3; x = (byte)(x + 1)) {
      // All three frame entries are sized from the image in slot 0. A 480 px wide image gives 30
      // columns (480 px), and the fixed 20 rows give 320 px.
      frameCols[x]     = (sprites[0].getWidth() / 16);
      frameRows[x]     = 20;
      frameWidthPx[x]   = (frameCols[x] << 4);
      frameHeightPx[x]  = (frameRows[x] << 4);
    }
  }
  
  private static void loadMenuImages() {
    try {
      // Loads only when sprites is null, so an earlier loadMainImages call leaves its images in
      // place.
      if (sprites == null) {
        frameWidths = new short[3];
        sprites     = new Image[3];
        for (int i = 0; i < 2; i++)
          sprites[i] = Image.createImage("/maohao.img");
        for (int i = 0; i < 2; i++)
          frameWidths[i] = ((short)sprites[i].getWidth());
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Layout of the level file: one skipped byte, then for each of three layers a 2-byte column
   * count, a 2-byte row count, two skipped bytes and columns times rows cell bytes. Example: 10
   * columns by 8 rows takes 6 + 80 = 86 bytes before the next layer starts.
   */
  private static void loadLevelData2() throws IOException {
    DataInputStream stream = openResourceStream(new StringBuffer()
      .append("/p").append(hasMap).append(".bin").toString(), lastKey);
    
    int length = getOffsetDelta(lastKey);
    // readFully throws if the stream holds fewer than length bytes.
    byte[] data = new byte[length];
    stream.readFully(data, 0, length);
    stream.close();
    System.gc();
    
    int offset = 0;
    offset++;
    
    // The old arrays are dropped before the new ones are allocated, so both sets need not be held
    // at once.
    frameData    = null;
    frameCols    = null;
    frameRows    = null;
    frameWidthPx  = null;
    frameHeightPx = null;
    
    frameData    = new byte[3][];
    frameCols    = new int[3];
    frameRows    = new int[3];
    frameWidthPx  = new int[3];
    frameHeightPx = new int[3];
    for (int i = 0; i < 3; i++) {
      frameCols[i]     = readShort3(data, offset);
      offset += 2;
      frameRows[i]     = readShort3(data, offset);
      offset += 2;
      // Cells are 16 pixels square, so shifting by 4 gives the pixel size: 10 columns is 160 px
      // wide.
      frameWidthPx[i]   = (frameCols[i] << 4);
      frameHeightPx[i]  = (frameRows[i] << 4);
      
      offset++;
      offset++;
      
      frameData[i] = new byte[frameCols[i] * frameRows[i]];
      copyBytes(data, offset, frameData[i]);
      offset += frameData[i].length;
    }
    
    System.gc();
  }
  
  private void paintScreen(Graphics graphics) {
    int baseX;
    int baseY;
    drawMainFrame(graphics);
    if (hasMap==0){
    switch (screenState)
    {
    case -1:
     baseX = 32;
     baseY = 56;
    
    drawTitleBanner(screenGraphics);
    
    drawPanel(47, 99, 145, 140, 10243336);
    drawCountBar(screenGraphics, 2, 1,baseX, baseY);
    // Six button rows, 21 px apart. buttonImage is a strip of six equal-height frames. Rows 0 and
    // 1 use frames 0 and 1, row 2 uses frame 5, and rows 3 to 5 use frames 2 to 4. Example: row 4
    // is frame 3, drawn at y 191.
    for (int i = 0; i < 6; i++) {
      drawStretchedImage(screenGraphics, boxImage2, 76, 102 + i * 21,93);
      // Anchor 17 is TOP|HCENTER. Rows 0 to 2 centre at x 122 and rows 3 to 5 at x 132, before any
      // slide offset is added.
      int imageSrcY = 90;
      if (i >= 3) {
        imageSrcY += 10;
      }
      if ((firstChoice) || (shakeOn)) {
        switch (buttonFocus)
        {
        case 0:
        case 1:
        case 2:
        case 3:
          if (i == 3) {
            drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 
              imageSrcY + baseX + this.leftCount, 107 + i * 21, 17);
          } else if (shakeOn) {
            if (i == 4) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 
                imageSrcY + baseX + this.panelBOffset, 107 + i * 21, 17);
            }
            else if (i == 2) {
              drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
            }
            else if (i < 2) {
              drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
            }
            else if (i > 2) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
            }
          }
          else if (i == 2) {
            drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
          }
          else if (i < 2) {
            drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
          }
          else if (i > 2) {
            drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
          }
          // Runs once per row, so a closing panel loses 6 per paint, and the +2 below adds back
          // while firstChoice is still set. From 18 it reaches 0 in four paints, then firstChoice
          // is cleared and the music is updated.
          if (this.panelAClosing) {
            this.leftCount -= 1;
            if (this.leftCount <= 0) {
              this.leftCount = 0;
              firstChoice = false;
              this.panelAClosing = false;
              updateMusic();
            }
          } break;
        case 4:
        case 5: 
          
          if (i == 4) {
            drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 
              imageSrcY + baseX + this.panelBOffset, 107 + i * 21, 17);
          } else if (firstChoice) {
            if (i == 3) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 
                imageSrcY + baseX + this.leftCount, 107 + i * 21, 17);
            }
            else if (i == 2) {
              drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
            }
            else if (i < 2) {
              drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
            }
            else if (i > 2) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
            }
            
          }
          else if (i == 2) {
            drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
          }
          else if (i < 2) {
            drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
          }
          else if (i > 2) {
            drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
          }
          // Same closing slide for panel B, but only counted while buttonFocus is 4 or 5. On
          // reaching 0 it calls Main.setShake, the same call that opening makes.
          if (this.panelBClosing) {
            this.panelBOffset -= 1;
            if (this.panelBOffset <= 0) {
              this.panelBOffset = 0;
              shakeOn = false;
              this.panelBClosing = false;
              Main.setShake();
            }
          } break;
        }
      } else {
        if (i == 2) {
          drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
            buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
        }
        else if (i < 2) {
          drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
            buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
        }
        else if (i > 2) {
          drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
            buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, imageSrcY + baseX, 107 + i * 21, 17);
        }
      }
    }

    if (confirm == true) {
      // Transform 5 is Sprite.TRANS_ROT90 and anchor 20 is TOP|LEFT. The y value follows the
      // focused row at 21 px per step.
      drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 
        5, 58 + this.arrowOffset, 110 + buttonFocus * 21, 20);
      this.arrowTick += 1;
      // The offset moves one pixel every second paint. It rises until it passes 2 and falls until
      // it drops below 0, so it ranges from -1 to 3.
      if (this.arrowTick % 2 == 0) {
        if (!glowDirection) {
          this.arrowOffset += 1;
          if (this.arrowOffset > 2)
            glowDirection = true;
        } else {
          this.arrowOffset -= 1;
          if (this.arrowOffset < 0)
            glowDirection = false;
        }
      }
      if (this.arrowTick > 20) {
        this.arrowTick = 0;
      }
    }

    resetClip();
  
    // An opening panel slides 2 px per paint and is capped at 18, so it needs 9 paints from 0.
    if (firstChoice) {
      drawScoreA(32, baseY+11);
      this.leftCount += 2;
      if (this.leftCount > 18) {
        this.leftCount = 18;
      }
    }
    if (shakeOn) {
      drawScoreB(32, baseY+11);
      this.panelBOffset += 2;
      if (this.panelBOffset > 18) {
        this.panelBOffset = 18;
      }
    }
    if (exitPending) {
      drawDialog();
    }
    break;
    case 1:
      drawMainFrame(graphics);
      drawStageSelect(32,56);
      break;
    case 2:
      drawMainFrame(graphics);
      drawStageSelect(32,56);
      break;
    case 3:
    case 4:
      break;
    case 5: 
      drawMainFrame(graphics);
      drawMenuButtons(32, 56);
      if (exitPending) {
      drawDialog();}
      break;
    case 0:
      drawOptionsPanel(32,56);
      break;
    }}
    else{
      switch (screenState)
      {
      case -1:
          drawMainFrame(graphics);
          drawMenuButtons(32, 56);
          if (firstChoice) {
          drawScoreA(32,56);
            this.leftCount += 2;
            if (this.leftCount > 18) {
              this.leftCount = 18;
            }
          }
          if (shakeOn) {
            drawScoreB(32, 56);
            this.panelBOffset += 2;
            if (this.panelBOffset > 18) {
              this.panelBOffset = 18;
            }
          }
          if (exitPending) {
            drawDialog();
        }
        break;
       case 1:
        drawMainFrame(graphics);
        drawStageSelect(32,56);
        break;
        case 4:
        drawMainFrame(graphics);
        drawMenuButtons(32, 56);
        if (exitPending) {
        drawDialog();}
        break;
        case 0:
        drawOptionsPanel(32,56);
        break;
      }
    }
  }
  
  

  
  private void handleInput()
  {
    switch (screenState)
    {
    case -1:
      if (isHeld(65)) {
        if (exitPending == true) { return;
        }
        if (screenState != -1) { return;
        }
        // Focus cannot move while a panel is mid-slide. It moves only when each panel is fully
        // open (18) or fully closed (0).
        if ((firstChoice) && (!this.panelAClosing) && (this.leftCount < 18)) { return;
        }
        if ((this.panelAClosing) && (this.leftCount > 0)) { return;
        }
        if ((shakeOn) && (!this.panelBClosing) && (this.panelBOffset < 18)) { return;
        }
        if ((this.panelBClosing) && (this.panelBOffset > 0)) { return;
        }
        // Focus wraps over the five entries 0 to 4.
        buttonFocus -= 1;
        if (buttonFocus < 0) {
          buttonFocus = 4;
        }
      } else if (isHeld(4098)) {
        if (exitPending == true) { return;
        }
        if (screenState!= -1) { return;
        }
        if ((firstChoice) && (!this.panelAClosing) && (this.leftCount < 18)) { return;
        }
        if ((this.panelAClosing) && (this.leftCount > 0)) { return;
        }
        if ((shakeOn) && (!this.panelBClosing) && (this.panelBOffset < 18)) { return;
        }
        if ((this.panelBClosing) && (this.panelBOffset > 0)) { return;
        }
        buttonFocus += 1;
        if (buttonFocus > 4) {
          buttonFocus = 0;
        }
      }
      if ((isHeld(1114624))) {
        switch (buttonFocus)
        {
        case 0: 
          screenState = 0;
          break;
        case 1: 
          cursorIndex3 = 0;
          screenState = 1;
          break;
        case 2: 
          if (!firstChoice) {
            firstChoice = true;
            updateMusic();
          } else {
            panelAClosing = true;
            screenState = -1;
          }
          break;
        case 3: 
          if (!shakeOn) {
            shakeOn = true;
            Main.setShake();
          } else {
            this.panelBClosing = true;
            screenState = -1;
          }
          break;
        case 4: 
          screenState = -1;
          // Exit takes two presses. The first only raises the dialog and the second acts on it.
          if (!exitPending)
          {
            exitPending = true;
          } else {
            if (hasMap == 0) {
              releaseAllImages();
              changeScreen(19);
              if (exitPending)
                exitPending = false;
            } else {
               if (GameState.mode == 0) {
                exitPending = false;
                changeScreen(19);
                } else {
                exitPending = false;
                loadSlot(0);
                }
            }
          } break;
        }
      } else {
        if (isHeld(131072)) {
       // Back first dismisses an open exit dialog. Only with no dialog open does pendingAction
       // pick the next screen.
       if(exitPending) {exitPending=false; screenState=-1;}
          else {screenState =-1;
       switch (this.pendingAction) {
        case 0: 
          changeScreen(25);
          break;
        case 1: 
          confirm = false;
          changeScreen(9);
       break;
           }
          }
        }
      }
      break;
    case 0: 
      
      if (isHeld(131072)) {
        screenState = -1;

        return;
      }
      
      if (isHeld(260)) {
        // The row clamps at 0 going up and at itemCount - 1 going down. With 5 items the last row
        // is 4.
        cursorRow2 -= 1;
        if (cursorRow2 < 0) {
          cursorRow2 = 0;
          return;
        }        
      } else if (isHeld(1032)) {
        cursorRow2 += 1;
        if (cursorRow2 >= itemCount - 1) {
          cursorRow2 = (byte)(itemCount - 1);

          return;
        }
      }
      break;
    case 2:
      break;
    case 1:
      // The single | evaluates both tests, so the touch test runs even when the key is held.
      if ((isHeld(65)) | (pointInRect(touchX, touchY, 212, 46, 21, 13))) {
        if (this.listMode == 1) {
          cursorIndex3 -= 1;
          this.listMode = 0;
        }
        else {
          cursorIndex3 -= 1;
          if (cursorIndex3 < 0) {
            cursorIndex3 = 0;
          }
          
        }
        
      } else if  (((isHeld(4098)) | pointInRect(touchX, touchY, 212, 234, 25, 15))){
        if (this.listMode == 1) {
          this.listMode = 1;
        }
        else {
          cursorIndex3 += 1;
          // The cursor stops at 3. Moving down past that sets listMode to 1 instead of moving
          // further.
          if (cursorIndex3 > 2) {
            cursorIndex3 = 3;
            this.listMode += 1;
            if (this.listMode == 1) {
              this.listMode = 1;
            }
            
          }
        }
        
      } else if (isHeld(1114624)) {
        // A used slot loads and the list state is reset. An empty slot only toggles the confirming
        // flag.
        if (isSlotUsed(cursorIndex3)) {
          loadSlot(cursorIndex3);
          screenState = -1;
          cursorIndex3 = 0;
          this.listMode = 0;
          confirm = false;
          screenState = -1;
        }
        else if (!confirming) {
          confirming = true;
        } else {
          confirming = false;
        }
      }
      else
      {
        if (isHeld(131072)) {
          // Back first cancels a pending confirmation. It leaves the list only when nothing is
          // pending.
          if (this.confirming==true){ confirming=false;}
          else{cursorIndex3 = 0;
                         this.listMode=0;
          screenState=-1;}
        }
      }
      break;
    }
  }
  
}
