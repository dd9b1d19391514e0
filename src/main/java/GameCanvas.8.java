import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static int frameCount = 0;
  static boolean gameOver;
  private static String[] labels;
  static LogoPart[] items2;
  private static int frameTimer;
  private static int tickCount;
  private static short[] levelCounts;
  private static byte[] cacheBytes;
  static int cameraY;
  private static boolean groupActive;
  static int keysPressed;
  private static int actorSlots;
  static int hasMap;
  static int lastKey;
  private static int animTick;
  private static int lockedSlot = -1;
  private static int focusIndex = 0;
  private static int gridStep = 4;
  private static long elapsedTicks = 0L;
  private static int menuIndex = 0;
  private static int loadStep;
  private static int flagMask;
  private static Image arrowImage;
  private static byte inventoryTab;
  private static byte pendingAction;
  static short[] cursorMap;
  static Vector entries;
  static Button currentScreen;
  static Fighter[] items;
  private static short[] groupIds;
  private static int[] savedScores;
  private static byte[] hoursPart;
  private static byte[] minutesPart;
  private static byte[] savedHours;
  private static byte[] fracPart;
  private static int screenFlags;
  private static int maxSteps;
  private static Image backgroundImage;
  private static Image[] menuBackImages;
  private static byte menuBackWidth;
  private static byte menuBackHeight;
  private static Image[] cornerImages;
  static Image[] numberImages;
  private static Image[] boxImages;
  private static byte boxCornerW;
  private static byte boxCornerH;
  static Image colonImage;
  private static Image[] tipImages;
  static int[][] levelTable;
  private static byte[] logoFlags;
  private static short[][] layoutTable;
  private static DataInputStream dataStream;
  private static Image buttonImage;
  private static Image arrowBig;
  private static Image itemIcon;
  private static Image[] iconFrames;
  private static Image saveSelectBoxImage;
  private static Image musicShakeIcon;
  private static byte cursorRow;
  private static byte actionCode;
  
  private static boolean isSlotUsed(int slot)
  {
    boolean used = false;
    if (groupIds[slot] != -1) {
      used = true;
    }
    return used;
  }
  
  /**
   * Returns 1 when at least two slots are used and 0 otherwise, not the count itself.
   */
  private static int countUsedSlots()
  {
    int count = 0;
    for (int slot = 0; slot < groupIds.length; slot++) {
      if (groupIds[slot] != -1) {
        count++;
      }
    }
    if (count >= 2) {
      return 1;
    }
    return 0;
  }
  
  /**
   * -1 in groupIds marks an empty slot. isSlotUsed and countUsedSlots test for exactly that value.
   */
  static void resetSlots()
  {
    for (byte slot = 0; slot < groupIds.length; slot = (byte)(slot + 1))
    {
      groupIds[slot] = -1;
      savedScores[slot] = 0;
      hoursPart[slot] = 0;
      minutesPart[slot] = 0;
      savedHours[slot] = 0;
      fracPart[slot] = 0;
    }
  }
  
  /**
   * Each slot takes 10 bytes: a short id, an int score and four single bytes. loadSlots reads the
   * same layout, and both loop over groupIds.length, so the stored slot count must equal the array
   * length.
   */
  static void saveSlots(DataOutputStream stream)
  {
    try
    {
      for (byte slot = 0; slot < groupIds.length; slot = (byte)(slot + 1))
      {
        stream.writeShort(groupIds[slot]);
        stream.writeInt(savedScores[slot]);
        stream.writeByte(hoursPart[slot]);
        stream.writeByte(minutesPart[slot]);
        stream.writeByte(savedHours[slot]);
        stream.writeByte(fracPart[slot]);
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  static void loadSlots(DataInputStream stream)
  {
    try
    {
      for (byte slot = 0; slot < groupIds.length; slot = (byte)(slot + 1))
      {
        groupIds[slot] = stream.readShort();
        savedScores[slot] = stream.readInt();
        hoursPart[slot] = stream.readByte();
        minutesPart[slot] = stream.readByte();
        savedHours[slot] = stream.readByte();
        fracPart[slot] = stream.readByte();
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * The write order here must match loadGame read for read. It writes the first three fighters,
   * then the entry count and the cells, then the level count and records, then cursorMap, the
   * settings, and last the item slots.
   */
  static void saveGame(DataOutputStream stream)
  {
    try
    {
      for (byte b = 0; b < 3; b = (byte)(b + 1)) {
        items[b].writeState(stream);
      }
      stream.writeInt(entries.size());
      for (byte b = 0; b < entries.size(); b = (byte)(b + 1))
      {
        Cell cell = (Cell)entries.elementAt(b);
        cell.write(stream);
      }
      // only levels with a non-zero lock value are stored
      int count = 0;
      // This counting pass runs first because the count is written ahead of the records. That way
      // the loader knows how many 4-byte records follow, each a short id plus two bytes.
      for (short s = 0; s < Level.levels.length; s = (short)(s + 1)) {
        if (Level.levels[s].lock != 0) {
          count++;
        }
      }
      stream.writeInt(count);
      for (short s = 0; s < Level.levels.length; s = (short)(s + 1)) {
        if (Level.levels[s].lock != 0)
        {
          stream.writeShort(Level.levels[s].levelId);
          stream.writeByte(Level.levels[s].lock);
          stream.writeByte(Level.levels[s].stars);
        }
      }
      for (byte b = 0; b < cursorMap.length; b = (byte)(b + 1)) {
        stream.writeShort(cursorMap[b]);
      }
      stream.writeInt(Settings.savedCounter);
      stream.writeBoolean(Settings.primaryFlag);
      stream.writeBoolean(Settings.secondaryFlag);
      for (byte f = 0; f < items.length; f = (byte)(f + 1)) {
        for (byte s = 0; s < items[f].items.length; s = (byte)(s + 1))
        {
          boolean present = false;
          if (items[f].items[s] != null) {
            present = true;
          }
          stream.writeBoolean(present);
          if (present) {
            items[f].items[s].write(stream);
          }
        }
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  static void loadGame(DataInputStream stream)
  {
    try
    {
      for (byte b = 0; b < 3; b = (byte)(b + 1))
      {
        items[b].readState(stream);
        items[b].recalcDerived();
        items[b].recalcStats((byte)0);
        items[b].restoreExp();
      }
      // Cells are appended to entries without clearing it. Loading into a non-empty list keeps the
      // cells already there.
      int entryCount = stream.readInt();
      for (byte b = 0; b < entryCount; b = (byte)(b + 1))
      {
        // This read order of id, item body and int amount has to match what Cell.write emits in
        // saveGame.
        short itemId = stream.readShort();
        Item template = Item.byId(itemId);
        Item item = new Item(template, stream);
        int amount = stream.readInt();
        Cell cell = new Cell(item, amount);
        entries.addElement(cell);
      }
      int levelCount = stream.readInt();
      for (short s = 0; s < levelCount; s = (short)(s + 1))
      {
        short levelId = stream.readShort();
        byte lock = stream.readByte();
        byte stars = stream.readByte();
        Level level;
        // A record whose id findById cannot resolve has already been read in full, so the stream
        // stays aligned and the record is simply dropped.
        if ((level = Level.findById(levelId)) != null)
        {
          level.lock = lock;
          level.stars = stars;
        }
      }
      for (byte b = 0; b < cursorMap.length; b = (byte)(b + 1)) {
        cursorMap[b] = stream.readShort();
      }
      Settings.savedCounter = stream.readInt();
      Settings.primaryFlag = stream.readBoolean();
      Settings.secondaryFlag = stream.readBoolean();
      for (byte f = 0; f < items.length; f = (byte)(f + 1)) {
        for (byte s = 0; s < items[f].items.length; s = (byte)(s + 1))
        {
          // A false flag means the slot was null when saved. No item data follows it, and the slot
          // is left as it is, not cleared.
          boolean present = stream.readBoolean();
          if (present)
          {
            short itemId = stream.readShort();
            Item template = Item.byId(itemId);
            items[f].items[s] = new Item(template, stream);
          }
        }
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Replaces every flag rather than adding to them. Bit 0 is set when a stage run starts and
   * cleared again in advanceStep.
   */
  private static void setFlags(int flags)
  {
    screenFlags = 0;
    screenFlags |= flags;
  }
  
  static boolean isFlagSet(int flag)
  {
    if ((screenFlags & 0x1) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Each state's steps follow the previous state's steps, with lengths taken from column 0 of
   * layoutTable rows 14 to 18. For example, if rows 14 to 16 hold 5, 3 and 4, state 10 starts at
   * step 8 and stops before maxSteps 12.
   */
  private static void updateStep()
  {
    if (Settings.isState((byte)0))
    {
      if ((hasMap == 1) && (lastKey == 1))
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setFlags(1);
        Stage.step = 0;
        maxSteps = layoutTable[14][0];
      }
      else if ((hasMap == 1) && (lastKey == 9))
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setFlags(1);
        Stage.step = layoutTable[14][0];
        maxSteps = (Stage.step + layoutTable[15][0]);
      }
    }
    if (Settings.isState((byte)10))
    {
      if (hasMap == 0)
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setFlags(1);
        Stage.step = (layoutTable[14][0] + layoutTable[15][0]);
        maxSteps = (Stage.step + layoutTable[16][0]);
      }
    }
    else if (Settings.isState((byte)20))
    {
      if (hasMap == 0)
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setFlags(1);
        Stage.step = (layoutTable[14][0] + layoutTable[15][0] + layoutTable[16][0]);
        maxSteps = (Stage.step + layoutTable[17][0]);
        menuIndex = 2;
        changeScreen(28);
        pendingAction = 1;
      }
    }
    else if ((Settings.isState((byte)30)) && 
      (hasMap == 0))
    {
      Stage.active = true;
      Settings.inputEnabled = false;
      setFlags(1);
      Stage.step = (layoutTable[14][0] + layoutTable[15][0] + layoutTable[16][0] + layoutTable[17][0]);
      maxSteps = (Stage.step + layoutTable[18][0]);
      resetToMenu();
      inventoryTab = 0;
      cursorRow = 0;
      actionCode = 0;
      pendingAction = 0;
      cursorRow = 3;
      changeScreen(38);
    }
  }
  
  private static void drawLabels(Graphics graphics)
  {
    if ((!Stage.active) || (gameOver) || (groupActive)) {
      return;
    }
    Stage stage = Stage.current();
    int lines = 12 * stage.text.length / 112;
    int rest = 12 * stage.text.length % 120;
    if ((rest != 0) || (lines == 0)) {
      lines++;
    }
    // The panel is 14 pixels per line plus 8. For example, 3 lines give a 50-pixel panel.
    drawFramedPanel(graphics, 56, 56, 128, lines * 14 + 8);
    // 16777215 is 0xFFFFFF, white text.
    drawTextBlock(stage.text, graphics, 120, 60, 120, 2, 16777215);
  }
  
  /**
   * In mode 0 the held keys are checked against the stage target. In any other mode the step
   * advances only when the current action's code equals the target.
   */
  private static void updateInput()
  {
    if ((!Stage.active) || (gameOver) || (groupActive)) {
      return;
    }
    Stage stage = Stage.current();
    if (stage.mode == 0)
    {
      // For targets 2, 8, 4 and 6, letting go of the key resets input. The step waits until the
      // matching action kind reports done.
      if ((stage.target >= 0) && (stage.target == 2))
      {
        Action action;
        if ((action = Action.current) != null)
        {
          if ((!isHeld(65)) && (!isPressed(65))) {
            resetInputState();
          } else if ((action.kind == 3) && (action.done)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target == 8))
      {
        Action action;
        if ((action = Action.current) != null)
        {
          if ((!isHeld(4098)) && (!isPressed(4098))) {
            resetInputState();
          } else if ((action.kind == 4) && (action.done)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target == 4))
      {
        Action action;
        if ((action = Action.current) != null)
        {
          if ((!isHeld(260)) && (!isPressed(260))) {
            resetInputState();
          } else if ((action.kind == 1) && (action.done)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target == 6))
      {
        Action action;
        if ((action = Action.current) != null)
        {
          if ((!isHeld(1032)) && (!isPressed(1032))) {
            resetInputState();
          } else if ((action.kind == 2) && (action.done)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target <= 9))
      {
        // The shift parses as 1 << (4 + stage.target) because + binds tighter than <<. For
        // example, target 3 tests bit 7, the value 128.
        if (isHeld(1 << 4 + stage.target)) {
          advanceStep();
        } else if ((stage.target == 2) && (isHeld(1))) {
          advanceStep();
        } else if ((stage.target == 8) && (isHeld(2))) {
          advanceStep();
        } else if ((stage.target == 4) && (isHeld(4))) {
          advanceStep();
        } else if ((stage.target == 6) && (isHeld(8))) {
          advanceStep();
        } else if ((stage.target == 5) && (isHeld(1048576))) {
          advanceStep();
        } else if (stage.target == 7)
        {
          if (hitTestArea(2, levelTable))
          {
            advanceStep();
            useSlot(Action.current, 7);
          }
          else
          {
            resetInputState();
          }
        }
        else if (stage.target == 9)
        {
          if (hitTestArea(3, levelTable))
          {
            advanceStep();
            useSlot(Action.current, 9);
          }
          else
          {
            resetInputState();
          }
        }
        else if (stage.target == 0)
        {
          if (hitTestArea(4, levelTable))
          {
            advanceStep();
            useSlot(Action.current, 0);
          }
          else
          {
            resetInputState();
          }
        }
        else {
          resetInputState();
        }
      }
      else if (stage.target == 10)
      {
        if (isHeld(16384)) {
          advanceStep();
        } else {
          resetInputState();
        }
      }
      else if (stage.target == 11)
      {
        if (isHeld(32768)) {
          advanceStep();
        } else {
          resetInputState();
        }
      }
      else if (stage.target == 12)
      {
        // Target 12 can advance only while stepIndex is between 12 and 21 inclusive.
        if ((Stage.stepIndex() < 12) || (Stage.stepIndex() > 21) || (!isHeld(1245696))) {
          resetInputState();
        } else {
          advanceStep();
        }
      }
      else if (stage.target == 13)
      {
        if (isHeld(131072)) {
          advanceStep();
        } else {
          resetInputState();
        }
      }
      // This runs after every branch above, so state 1 or -1 resets input even on a frame that
      // advanced.
      if ((stage.state == 1) || (stage.state == -1)) {
        resetInputState();
      }
    }
    else if ((Action.current != null) && (Action.current.code == stage.target))
    {
      advanceStep();
    }
  }
  
  /**
   * The step is clamped at maxSteps - 1, so the stage stays on its last step when the run ends.
   * The run ends when stepping past maxSteps - 1. Ending it turns input back on, clears bit 0 of
   * screenFlags, moves state 10 to 15, 30 to 35 and 20 to 25, and saves slot 0 in each of those
   * cases.
   */
  private static void advanceStep()
  {
    Stage.step += 1;
    if (Stage.step > maxSteps - 1)
    {
      Stage.step = (maxSteps - 1);
      Stage.active = false;
      Settings.inputEnabled = true;
      screenFlags &= 0xFFFFFFFE;
      if (Settings.isState((byte)10))
      {
        Settings.setState((byte)15);
        saveSlot(0);
      }
      else if (Settings.isState((byte)30))
      {
        Settings.setState((byte)35);
        saveSlot(0);
      }
      else if (Settings.isState((byte)30))
      {
        Settings.setState((byte)35);
        saveSlot(0);
      }
      else if (Settings.isState((byte)20))
      {
        Settings.setState((byte)25);
        saveSlot(0);
      }
      resetInputState();
    }
  }
  
  private static void loadLogoResources()
  {
    backgroundImage = loadImage("/logoMegafun.img");
    try
    {
      // The leading slash makes the path absolute, so the resource resolves from the archive root
      // whichever class is used to look it up.
      dataStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
      // An unsigned short count sizes all four arrays. After it come count pairs of a flag byte
      // and a long key, then one record for each entry.
      logoFlags = new byte[frameTimer = dataStream.readUnsignedShort()];
      LogoPart.keys = new long[frameTimer];
      for (int i = 0; i < frameTimer; i++)
      {
        logoFlags[i] = dataStream.readByte();
        LogoPart.keys[i] = dataStream.readLong();
      }
      items2 = new LogoPart[frameTimer];
      LogoPart.values = new int[frameTimer];
      for (int i = 0; i < frameTimer; i++) {
        // a set high bit marks an entry that reuses an earlier part
        if ((logoFlags[i] & 0x80) != 0)
        {
          // The low 7 bits index an earlier entry, which shares the same part object. That index
          // must be lower than i, or the shared slot is still null.
          items2[i] = items2[(logoFlags[i] & 0x7F)];
          LogoPart.values[i] = dataStream.readInt();
        }
        else
        {
          // This short is read only to keep the stream aligned before the part body.
          dataStream.readUnsignedShort();
          LogoPart part = new LogoPart();
          items2[i] = part;
          part.read(dataStream);
          LogoPart.values[i] = part.value;
        }
      }
      dataStream.close();
      dataStream = null;
      loadStringTable();
      loadFontData();
    }
    catch (Exception exception)
    {
      // Failures are only logged. Arrays filled before the failure stay partly populated, and the
      // string and font tables may not be loaded.
      logException("CGame LoadingLogoRes", exception);
    }
  }
  
  /**
   * Each group loads its images only where the field is still null, so repeat calls skip what is
   * loaded. Group 65 reloads the tip images every time, and group 70 loads nothing.
   */
  private static void loadImagesFor(int group)
  {
    if (group == 50)
    {
      if (menuBackImages == null) {
        menuBackImages = new Image[4];
      }
      for (byte b = 0; b < menuBackImages.length; b = (byte)(b + 1)) {
        if (menuBackImages[b] == null) {
          menuBackImages[b] = loadImage(new StringBuffer().append("/MenubigBack_").append(b + 1).append(".img").toString());
        }
      }
      menuBackWidth = (byte)menuBackImages[0].getWidth();
      menuBackHeight = (byte)menuBackImages[0].getHeight();
    }
    else if (group == 60)
    {
      if (numberImages == null) {
        numberImages = new Image[6];
      }
      for (byte b = 0; b < numberImages.length; b = (byte)(b + 1)) {
        if (numberImages[b] == null) {
          // Slots map to Num_1, Num_5, Num_6 and Num_7. Slots 4 and 5 reuse slots 1 and 2, which
          // this same pass has already filled.
          if (b == 0) {
            numberImages[b] = loadImage("/Num_1.img");
          } else if (b == 4) {
            numberImages[b] = numberImages[1];
          } else if (b == 5) {
            numberImages[b] = numberImages[2];
          } else if (b == 2) {
            numberImages[b] = loadImage("/Num_6.img");
          } else {
            numberImages[b] = loadImage(new StringBuffer().append("/Num_").append(b + 5 - 1).append(".img").toString());
          }
        }
      }
    }
    else if (group == 65)
    {
      if (colonImage == null) {
        colonImage = loadImage("/maohao.img");
      }
      if (musicShakeIcon == null) {
        musicShakeIcon = loadImage("/musicShakeIcon.img");
      }
      if (tipImages == null) {
        tipImages = new Image[2];
      }
      tipImages[0] = loadImage("/TipAngle.img");
      tipImages[1] = loadImage("/TipBack.img");
      tipImages[1].getWidth();
      tipImages[1].getHeight();
    }
    else if (group != 70)
    {
      if (group == 75)
      {
        if (arrowBig == null) {
          arrowBig = loadImage("/saveArrow.img");
        }
        if (itemIcon == null) {
          itemIcon = loadImage("/saveListBox.img");
        }
        if (saveSelectBoxImage == null) {
          saveSelectBoxImage = loadImage("/saveSelectBox.img");
        }
      }
      else if (group == 80)
      {
        if (iconFrames == null) {
          iconFrames = new Image[2];
        }
        if (iconFrames[0] == null) {
          iconFrames[0] = loadImage("/savenull_0.img");
        }
        if (iconFrames[1] == null) {
          iconFrames[1] = loadImage("/savenull_1.img");
        }
        if (buttonImage == null) {
          buttonImage = loadImage("/systemStr_01.img");
        }
      }
      else if ((group == 85) && 
        (arrowImage == null)) {
        arrowImage = loadImage("/mainBox.img");
      }
    }
  }
  
  private static void clearArray(Object[] array)
  {
    if (array == null) {
      return;
    }
    for (byte b = 0; b < array.length; b = (byte)(b + 1)) {
      array[b] = null;
    }
  }
  
  /**
   * The frame is always drawn 176 pixels wide, from x 32 to 207, with corners at y and y + height
   * - 1. It is skipped when height is less than twice the corner height.
   */
  static void drawMenuBack(Graphics graphics, int x, int y, int width, int height)
  {
    if ((176 < menuBackWidth << 1) || (height < menuBackHeight << 1)) {
      return;
    }
    graphics.setColor(16764779);
    graphics.fillRect(36, y + 4, 168, height - 8);
    // Anchors 20, 24, 36 and 40 are the MIDP TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT
    // combinations, one for each corner.
    graphics.drawImage(menuBackImages[0], 32, y, 20);
    
    graphics.drawImage(menuBackImages[1], 207, y, 24);
    
    graphics.drawImage(menuBackImages[2], 32, y + height - 1, 36);
    
    graphics.drawImage(menuBackImages[3], 207, y + height - 1, 40);
    
    graphics.setColor(0);
    // The edge strips fill the gap between corners. For example, with 8-pixel corners the top edge
    // is 160 pixels wide, starting at x 40.
    graphics.fillRect(32 + menuBackWidth, y, 176 - (menuBackWidth << 1), 2);
    
    graphics.fillRect(32, y + menuBackHeight, 2, height - (menuBackHeight << 1));
    
    graphics.fillRect(206, y + menuBackHeight, 2, height - (menuBackHeight << 1));
    
    graphics.fillRect(32 + menuBackWidth, y + height - 2, 176 - (menuBackWidth << 1), 2);
    
    graphics.setColor(16775101);
    graphics.fillRect(32 + menuBackWidth, y + 2, 176 - (menuBackWidth << 1), 2);
    
    graphics.fillRect(34, y + menuBackHeight, 2, height - (menuBackHeight << 1));
    
    graphics.setColor(15707738);
    graphics.fillRect(204, y + menuBackHeight, 2, height - (menuBackHeight << 1));
    
    graphics.fillRect(32 + menuBackWidth, y + height - 2 - 2, 176 - (menuBackWidth << 1), 2);
  }
  
  /**
   * The panel is a fixed 162 pixels wide, and anything shorter than 12 pixels is not drawn.
   */
  private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style)
  {
    if (height < 12) {
      return;
    }
    graphics.drawImage(cornerImages[0], x, y, 20);
    
    drawImageRegion(cornerImages[0], 0, 0, 4, 4, 2, x + 162 - 1, y, 24);
    
    graphics.drawImage(cornerImages[1], x, y + height - 1, 36);
    
    drawImageRegion(cornerImages[1], 0, 0, 6, 6, 2, x + 162 - 1, y + height - 1, 40);
    
    graphics.setColor(10243336);
    graphics.fillRect(x + 4, y, 154, height - 2);
    graphics.fillRect(x, y + 4, 4, height - 8);
    graphics.fillRect(x + 162 - 4, y + 4, 4, height - 8);
    
    graphics.setColor(13532473);
    graphics.fillRect(x + 6, y + height - 2, 150, 2);
  }
  
  /**
   * The rounded fill is always drawn. Corners and edge strips are added only when the box is at
   * least twice the corner size in each direction.
   */
  static void drawRoundBox(Graphics graphics, int x, int y, int width, int height, int style)
  {
    graphics.setColor(10243336);
    graphics.fillRoundRect(x, y, width, height, 4, 4);
    if ((width < boxCornerW << 1) || (height < boxCornerH << 1)) {
      return;
    }
    graphics.drawImage(boxImages[style], x, y, 20);
    
    drawImageRegion(boxImages[style], 0, 0, boxCornerW, boxCornerH, 2, x + width - 1, y, 24);
    
    drawImageRegion(boxImages[style], 0, 0, boxCornerW, boxCornerH, 1, x, y + height - 1, 36);
    
    drawImageRegion(boxImages[style], 0, 0, boxCornerW, boxCornerH, 3, x + width - 1, y + height - 1, 40);
    // Styles other than 0 to 2 keep the fill color set above for the edges.
    if (style == 0) {
      graphics.setColor(13532729);
    } else if (style == 1) {
      graphics.setColor(10243336);
    } else if (style == 2) {
      graphics.setColor(4793353);
    }
    graphics.fillRect(x + boxCornerW, y, width - (boxCornerH << 1), boxCornerH);
    
    graphics.fillRect(x, y + boxCornerW, boxCornerW, height - (boxCornerH << 1));
    
    graphics.fillRect(x + width - boxCornerW, y + boxCornerW, boxCornerW, height - (boxCornerH << 1));
    
    graphics.fillRect(x + boxCornerW, y + height - boxCornerH, width - (boxCornerH << 1), boxCornerH);
    
    graphics.fillRect(x + boxCornerW, y + boxCornerH, width - (boxCornerW << 1), height - (boxCornerH << 1));
  }
}
