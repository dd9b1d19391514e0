import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Almost all game state is held in static fields, so every MainCanvas instance shares one map, one
 * set of actors and one set of menus. Only the few non-static fields are per instance.
 */
public final class MainCanvas
        extends Canvas
        implements Runnable {
   /**
    * Both arrays have six entries. primaryActionOrder holds each value from 0 to 5 exactly once,
    * so it stays a full permutation only while the lengths match.
    */
   private static int[] primaryActionIds = new int[]{15, 10, 14, 16, 19, 18};
   private static int[] primaryActionOrder = new int[]{1, 0, 2, 3, 4, 5};
   /**
    * The reference is final, but the elements can still be changed.
    */
   static final int[] specialActionIds = new int[]{8, 9, 6};
   static final int[] singleActionIds = new int[]{7};
   /**
    * This holds every entry of specialActionIds (8, 9, 6) plus both entries of pairedActionIds
    * (12, 11).
    */
   private static int[] secondaryActionIds = new int[]{12, 8, 9, 6, 11};
   /**
    * This starts empty, so it excludes no action ids.
    */
   private static int[] excludedActionIds = new int[]{};
   private static int[] pairedActionIds = new int[]{11, 12};
   private static boolean actionListsLocked = false;
   /**
    * This starts empty, so isListedAction returns false for every action until it is replaced.
    */
   private static int[] listedActionIds = new int[]{};
   static Level currentLevel = null;
   /**
    * Vector methods are synchronized, so single add and remove calls are atomic. Iterating while
    * another thread changes the list is not covered by that.
    */
   static Vector eventList = new Vector();
   private static int tickCount = 0;
   static boolean paused;
   private static String[] messages;
   static byte gameState;
   public static Image[] images;
   static Actor[] actors;
   static byte[] mapData;
   static int[] tileIndices;
   static short[] tileFlags;
   private static int mapWidth;
   static Action[] actions;
   static short[] actionParams;
   private static short[] objectParams;
   static int mapHeight;
   private static int mapColumns;
   private static short[] layerData;
   private static int mapRows;
   private static int[] collisionData;
   private static int viewX;
   private static int viewY;
   private static short[] eventData;
   private static byte[] eventFlags;
   private static short[][] pathPoints;
   static byte[][][] frameData;
   static int cameraX;
   static int cameraY;
   static int targetX;
   static int targetY;
   static Action currentAction;
   private static boolean scrolling;
   private static int scrollX;
   private static int scrollY;
   private static int scrollSpeedX;
   private static int scrollSpeedY;
   static int offsetX;
   static int offsetY;
   /**
    * This is a fixed buffer of four shorts, created once and reused rather than allocated on each
    * use.
    */
   private static short[] rectBuffer = new short[4];
   private static int cursorX;
   private static int cursorY;
   private static boolean cursorVisible = false;
   private static int cursorIndex;
   static int[] counters;
   /**
    * Both start at -1, which can never be a valid array index.
    */
   static short selectedItem = -1;
   static short selectedTarget = -1;
   static boolean targetLocked = false;
   static int focusX;
   static int focusY;
   static short[] itemCounts;
   private static int menuIndex;
   /**
    * At -1 no key has been recorded, and no key code compared against it can match.
    */
   private static int lastKey = -1;
   private static boolean keyHeld = false;
   private static int keyRepeat = 0;
   private static int keyDelay = 4;
   static boolean running;
   private static long lastFrameTime;
   private static long startTime = 0L;
   static Image dialogImage;
   static byte dialogFrameWidth;
   static byte dialogFrameHeight;
   static Image arrowImage;
   static byte arrowWidth;
   static byte arrowHeight;
   static Image numberImage;
   static byte numberWidth;
   static byte numberHeight;
   static Image barImage;
   static short barWidth;
   static short barHeight;
   static Image frameImage;
   static Image cornerImage;
   static Image borderImage;
   static Action pendingAction;
   private static short[][] softKeyPositions = new short[][]{{21, 303}, {97, 303}, {175, 303}};
   private static short[][] softKeyLabelPositions = new short[][]{{33, 285}, {112, 285}, {190, 285}};
   static Image softKeyImage;
   private static Image iconImage;
   private static byte iconWidth;
   private static byte iconHeight;
   private static Image faceImage;
   private static Image nameImage;
   private static byte faceWidth;
   private static byte faceHeight;
   private static Image portraitImage;
   static Image[] portraitImages;
   private static Button activeButton;
   static Image[] effectImages;
   static boolean effectsLoaded;
   private static int effectFrame = 0;
   private static byte effectType;
   private static byte effectStep;
   private static boolean shaking;
   private static byte shakeCount;
   private static boolean flashing;
   private static int flashTimer;
   private static int flashColor;
   static int score;
   private static int bonusScore;
   private static byte difficulty;
   static Graphics graphics;
   static int frameCount;
   /**
    * This field and the other non-static fields belong to one canvas object, unlike the shared
    * static state.
    */
   private int keyState;
   private boolean keyPressed;
   static boolean soundEnabled;
   private static int musicIndex;
   static int volume;
   private static int transitionStep;
   private static int transitionX;
   private static int transitionY;
   private static int transitionType;
   private static boolean transitionActive;
   private static boolean transitionDone;
   private static int fadeLevel;
   private static int fadeStep;
   private static int fadeTarget;
   private static int[][] shakeOffsets;
   private static Image menuBackImage;
   private static Image menuTitleImage;
   private static Image menuItemImage;
   private static Image menuCursorImage;
   private static Image menuFrameImage;
   private static Image menuArrowImage;
   static Image logoImage;
   private static Image splashImage;
   private static byte menuSelection;
   private static byte menuPage;
   private static short[] menuItemIds;
   private static byte menuState;
   private static int menuTimer;
   private boolean menuOpen;
   private static int[] bounceOffsets;
   private boolean textScrolling;
   private boolean textFinished;
   private String[] textLines;
   private static int textLineIndex;
   private boolean textPaused;
   private static byte dialogState;
   private static byte dialogSpeaker;
   private static byte dialogLine;
   private static byte dialogPage;
   private static byte dialogPageCount;
   private static byte dialogCharIndex;
   private static byte dialogDelay;
   private short[] dialogIds;
   private short[] dialogParams;
   private static byte dialogMode;
   private static boolean dialogVisible;
   private static short dialogX;
   private static short dialogY;
   private static boolean dialogWaiting;
   private static Image dialogBoxImage;
   static Image dialogArrowImage;
   private static Image dialogNameImage;
   private static Image dialogFaceImage;
   private static byte dialogFaceIndex;
   private static Image statusImage;
   private static Image statusBarImage;
   private static Image statusIconImage;
   private static Button[] menuButtons;
   private static Button[] gameButtons;
   private static byte buttonIndex;
   private static byte buttonCount;
   private static Button pressedButton;
   private static int touchX;
   private static int touchY;
   private static boolean touchDown;
   private static byte touchState;
   private static byte dragState;
   private static byte dragIndex;
   private static byte dragTarget;
   private static int dragDistance;
   private static byte swipeDirection;
   private static byte swipeCount;
   private static boolean dragging;
   private static int minDragDistance;
   private static int maxDragDistance;
   private static int dragThreshold;
   /**
    * This is a blank final. It must be assigned exactly once, in the static block below, or the
    * class will not compile. Only the reference is final; its elements can still be changed.
    */
   static final byte[] shortcutKeys;
   private static byte shortcutIndex;
   static short[] shortcutPositions;
   private static byte[][] shortcutLayout;
   private static short shortcutTimer;
   private static byte shortcutSelection;
   private static byte shortcutState;
   private static byte shortcutSlots;
   private static boolean shortcutOpen;
   static Vector messageQueue;
   static Button confirmButton;
   private static short messageTimer;
   private static byte messageType;
   private static Vector popupQueue;
   private static Vector floatTexts;
   private static boolean popupVisible;
   static Effect[] effects;
   private static short[] slotIds;
   private static int[] slotValues;
   private static byte[] slotTypes;
   private static byte[] slotStates;
   private static byte[] slotFrames;
   private static byte[] slotTimers;
   private static int slotIndex;
   private static int slotOffset;
   private static int slotCount;
   private static Image slotImage;
   private static Image[] slotIcons;
   private static byte slotIconWidth;
   private static byte slotIconHeight;
   private static Image[] heroImages;
   private static Image heroShadowImage;
   private static Image[] enemyImages;
   private static Image bulletImage;
   private static Image explosionImage;
   private static Image hitImage;
   static Image[] itemImages;
   private static Image[] weaponImages;
   private static Image[] armorImages;
   private static byte weaponFrame;
   private static byte armorFrame;
   private static Image[] skillImages;
   private static byte skillFrame;
   private static Image skillBackImage;
   private static Image[] digitImages;
   static Image goldImage;
   private static Image expImage;
   static Image hpImage;
   private static Image mpImage;
   private static Image levelImage;
   private static Image panelImage;
   private static short[][] panelClips;
   private static Image[] tabImages;
   private static Image[] tabSelectedImages;
   private static Image tabBackImage;
   private static Image tabFrameImage;
   private static byte[][] tabClips;
   private static Image[] badgeImages;
   private static byte badgeWidth;
   private static byte badgeHeight;
   private static Image shopImage;
   private static Font smallFont;
   private static boolean useSmallFont;
   private static int inputState;
   private static int inputIndex;
   private static int inputLength;
   private static int inputCursor;
   private static int inputTimer;
   private static int inputMode;
   private static int inputResult;
   private static int[] inputDigits;
   private static int connectState;
   private static int connectTimer;
   private static int confirmIndex;
   private static int confirmCount;
   private static int[][] confirmButtonRects;
   private static int[][] soundButtonRects;
   private static int[][] arrowButtonRects;
   private static int[][] pageButtonRects;
   static int[][] tabButtonRects;
   private static int tabIndex;
   private static int tabScroll;
   private static int[][] mapRegionRects;
   private int pressedRegion;
   private static int[][] softKeyRects;
   private static byte[] tabActionIds;
   private static int tabActionIndex;
   private static byte[] questFlags;
   private static int questIndex;
   private static String[] questTexts;
   private static byte[] questStates;
   private static int[] bossActionIds;
   static boolean bossActive;
   static boolean bossDefeated;
   static boolean levelCleared;
   private static int levelTimer;
   private static int levelScore;
   private static short[][] spawnPoints;
   static byte[][][] animationFrames;
   static byte[][][] animationClips;
   private static DataInputStream dataStream;
   private static int currentMusic;
   private static Player player;
   private static String[] levelResourceNames;
   private static int loadStep;
   private static Image[] backgroundImages;
   static int[] layerOffsets;
   static int[] layerSpeeds;
   static byte[][] layerMap;
   private static int[] parallaxX;
   private static int[] parallaxY;
   private static boolean backgroundLoaded;
   static int currentMap;
   private static Image mapBackImage;
   private static short[] mapObjects;
   private static String[][] mapBackFiles;
   private static Image pauseImage;
   private static Image pauseTitleImage;
   private static Image pauseItemImage;
   private static Image pauseCursorImage;
   private static Image resultImage;
   private static Image resultTitleImage;
   private static Image[] resultDigitImages;
   private static Image winImage;
   private static Image loseImage;
   private static Image starImage;
   private static Image rankImage;
   private static Image retryImage;
   private static int resultTimer;
   private boolean resultShown;
   private static boolean gameOver;
   private static boolean gameWon;
   static boolean exitRequested;
   private static boolean restartRequested;
   private static int resultSelection;
   private static int resultStars;
   private static int resultRank;
   private static boolean upgradeOpen;
   private static int upgradeIndex;
   private static int upgradeCost;
   private static int upgradeLevel;
   private static int upgradeTimer;
   private static int upgradeX;
   private static int upgradeY;
   private static boolean upgradeConfirmed;
   private static Image upgradeImage;
   private static Image upgradeFrameImage;
   private static Image upgradeIconImage;
   private static Image upgradeArrowImage;
   private static byte upgradeTab;
   private static byte upgradeRow;
   private static byte upgradeColumn;
   private static int upgradeScroll;
   private static int upgradeMax;
   private static boolean upgradeDirty;
   private static int listRowHeight;
   private static int listTop;
   private static int listOffset;
   private static int listCount;
   private static int[] mainMenuOrder;
   private static int[] mainMenuTextIds;
   private static int[] pauseMenuOrder;
   private static int[] pauseMenuTextIds;
   private static int[] optionMenuOrder;
   private static int[] optionMenuTextIds;
   private static int[] shopMenuOrder;
   private static int[] shopMenuTextIds;
   private static int[] itemMenuOrder;
   private static int[] itemMenuTextIds;
   private static int[] equipMenuOrder;
   private static int[] equipMenuTextIds;
   private static int[] skillMenuOrder;
   private static int[] skillMenuTextIds;
   private static int[] taskMenuOrder;
   private static int[] taskMenuTextIds;
   private static int[] systemMenuOrder;
   private static int[] systemMenuTextIds;
   private static int[] confirmMenuOrder;
   private static int[] confirmMenuTextIds;
   private static int[] backMenuOrder;
   private static int[] backMenuTextIds;
   private static byte menuType;
   private static boolean menuChanged;
   private static boolean menuLocked;
   private static byte buyMin;
   private static byte buyMax;
   private static byte buyAmount;
   private static boolean buyConfirmed;
   private static boolean buyFailed;
   private static boolean buyDone;
   private static int buyPrice;
   private static boolean sellMode;
   private static byte sellMin;
   private static byte sellMax;
   private static byte sellAmount;
   private static byte sellIndex;
   private static boolean sellConfirmed;
   private static int pageCount;
   private static boolean pageChanged;
   private static byte itemCategory;
   private static int paidItemIndex;
   private static int[] paidItemPrices;
   private static int[] paidItemLevels;
   private static String[] paidItemNames;
   private int paidSelection;
   private static int paidResult;

   static {
      int[][] markerPoints = {{45, 115}, {107, 118}, {160, 97}, {180, 220}};
      // Static fields already default to 0, false or null. Most assignments in this block restate
      // those defaults, and the ones that matter are those with other values. Field initializers
      // above run first, in textual order, before this block.
      shakeCount = 0;
      flashing = false;
      flashColor = 0;
      bonusScore = 0;
      frameCount = 0;
      soundEnabled = false;
      musicIndex = 0;
      volume = 0;
      transitionStep = 0;
      transitionX = 0;
      transitionY = 0;
      transitionType = 0;
      transitionDone = false;
      fadeLevel = 0;
      fadeStep = 0;
      fadeTarget = 0;
      // Only the first row has values (ten of them). The second and third rows have length zero,
      // so any index into them throws.
      shakeOffsets = new int[][]{{-90, -60, -30, 10, 0, 5, 2, 5, 2, 0}, new int[0], new int[0]};
      menuBackImage = null;
      menuTitleImage = null;
      menuItemImage = null;
      menuCursorImage = null;
      menuFrameImage = null;
      menuArrowImage = null;
      logoImage = null;
      splashImage = null;
      menuSelection = 0;
      menuPage = 0;
      menuItemIds = new short[]{47, 11, 12, 4, 5};
      menuState = 0;
      menuTimer = 0;
      // The sequence falls from 30 through 0 to -5 and ends at 0. The final entry leaves no
      // offset.
      bounceOffsets = new int[]{30, 20, 10, 0, -5, -2, 0};
      textLineIndex = 0;
      dialogCharIndex = 0;
      dialogDelay = 0;
      dialogMode = 0;
      dialogVisible = false;
      dialogX = 0;
      dialogY = 0;
      dialogWaiting = false;
      dialogBoxImage = null;
      dialogArrowImage = null;
      dialogNameImage = null;
      dialogFaceImage = null;
      dialogFaceIndex = 0;
      statusImage = null;
      statusBarImage = null;
      statusIconImage = null;
      buttonIndex = 0;
      buttonCount = 0;
      touchX = 0;
      touchY = 0;
      touchDown = false;
      touchState = 0;
      dragState = 0;
      dragIndex = 0;
      dragTarget = 0;
      dragDistance = 0;
      swipeDirection = 0;
      swipeCount = 0;
      dragging = false;
      minDragDistance = 5;
      maxDragDistance = 10;
      dragThreshold = 5;
      // There are five keys, matching the five rows of shortcutLayout and the value of
      // shortcutSlots.
      shortcutKeys = new byte[]{1, 3, 7, 9, 0};
      shortcutIndex = 0;
      // This must come after shortcutKeys is assigned in the static block. It holds two shorts per
      // key: 5 keys << 1 gives 10 entries. Adding a key grows it automatically.
      shortcutPositions = new short[shortcutKeys.length << 1];
      // There are five rows of three bytes each, one row per entry of shortcutKeys.
      shortcutLayout = new byte[][]{{0, 6, 5}, {0, 30, 5}, {1, 126, 5}, {0, 5, 30}, {1, 126, 30}};
      shortcutSelection = 0;
      shortcutState = 0;
      shortcutSlots = 5;
      shortcutOpen = false;
      messageQueue = new Vector();
      messageTimer = 0;
      messageType = 0;
      popupQueue = new Vector();
      floatTexts = new Vector();
      popupVisible = false;
      // All six slot arrays have four entries, so valid slot indexes are 0 to 3 and they must be
      // resized together.
      slotIds = new short[4];
      slotValues = new int[4];
      slotTypes = new byte[4];
      slotStates = new byte[4];
      slotFrames = new byte[4];
      slotTimers = new byte[4];
      slotIndex = 0;
      short[][] labelClips = {{0, 0, 48, 13}, {0, 13, 25, 13}, {0, 26, 25, 13}, {0, 39, 25, 13}, {0, 52, 38, 11},
              {0, 63, 16, 14}};
      // Each row here has three values, while each row of tabClips has four. Code reading one
      // table must not assume the other's layout.
      panelClips = new short[][]{{0, 0, 41}, {0, 11, 21}, {0, 44, 21}, {0, 77, 21}, {0, 99, 21}, {0, 132, 11}, {0, 143, 31},
              {0, 154, 21}, {0, 165, 21}, {21, 11, 21}, {21, 22, 21}, {21, 33, 21}, {21, 44, 21}};
      tabClips = new byte[][]{{0, 0, 22, 11}, {0, 11, 22, 11}, {0, 22, 22, 11}, {0, 33, 22, 11}, {0, 44, 22, 11}};
      // The arguments are Font.FACE_SYSTEM (0), Font.STYLE_PLAIN (0) and Font.SIZE_SMALL (8).
      smallFont = Font.getFont(0, 0, 8);
      Font.getFont(0, 1, 16);
      useSmallFont = true;
      String[] promptTexts = {"\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
              "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
              "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
              "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
      inputDigits = new int[6];
      confirmIndex = 0;
      // With confirmCount at 1 and confirmIndex at 0, only the first of the two confirmButtonRects
      // entries starts as reachable.
      confirmCount = 1;
      confirmButtonRects = new int[][]{{42, 115, 25, 27}, {105, 115, 25, 27}};
      soundButtonRects = new int[][]{{61, 96, 25, 17}, {156, 96, 25, 17}};
      int[][] soundButtonAltRects = {{67, 99, 25, 20}, {160, 99, 25, 20}};
      int[][] confirmButtonAltRects = {{39, 109, 21, 25}, {111, 109, 21, 25}};
      arrowButtonRects = new int[][]{{26, 64, 17, 25}, {200, 64, 17, 25}};
      pageButtonRects = new int[][]{{92, 154, 27, 25}, {122, 154, 27, 25}};
      tabButtonRects = new int[][]{{95, 258, 20, 20}, {124, 258, 20, 20}, {152, 258, 20, 20}, {182, 258, 20, 20},
              {212, 258, 20, 20}};
      tabIndex = 0;
      tabScroll = 0;
      mapRegionRects = new int[][]{{41, 107, 28, 48}, {77, 109, 36, 41}, {119, 82, 53, 40}, {183, 197, 36, 38}};
      // 每行末尾为对应的软键键值
      softKeyRects = new int[][]{{0, 290, 54, 33, -6}, {185, 290, 54, 33, -7}, {2, 304, 55, 14, -6}, {183, 304, 55, 14, -7},
              {38, 242, 27, 16, -6}, {174, 242, 26, 16, -7}, {3, 284, 55, 32, -6}, {180, 284, 55, 32, -7}};
      // There are four entries, the same count as bossActionIds.
      tabActionIds = new byte[]{1, 10, 9, 11};
      byte[] tabOffsets = {16, 10, 5, 0};
      bossActionIds = new int[]{17, 16, 18, 19};
      bossActive = false;
      bossDefeated = false;
      levelCleared = false;
      // At -1 no track is selected. The value cannot equal any array index.
      currentMusic = -1;
      // This stays null until a Player is created, so any use must check for null first.
      player = null;
      // There are nine entries, and several levels share the same resource name, so those levels
      // read the same data.
      levelResourceNames = new String[]{"/lv1", "/lv4", "/lv3", "/lv3", "/lv1", "/lv2", "/lv3", "/lv4", "/lv3"};
      loadStep = 2;
      String[] backgroundFiles = {"/background1_1", "/background1_2", "/background2_1", "/background2_2", "/wuli_32x32"};
      currentMap = 0;
      mapBackImage = null;
      // There is one row per map index, 14 rows in all. Row 0 is empty, and rows 2 and 8 list two
      // files. These names have no leading slash, unlike levelResourceNames.
      mapBackFiles = new String[][]{new String[0], {"map_back_1.img"}, {"map_back_1.img", "map_back_1.img"},
              {"map_back_1.img"}, {"map_back_1.img"}, {"map_back_1.img"}, {"map_back_1.img"}, {"map_back_1.img"},
              {"map_back_1.img", "map_back_1.img"}, {"map_back_1.img"}, {"map_back_1.img"}, {"map_back_1.img"},
              {"map_back_1.img"}, {"map_back_1.img"}};
      String[][] mapBackAltFiles = {new String[0], {"mapback.img"}, {"mapback.img", "mapback.img"}, {"mapback.img"},
              {"mapback.img"}, {"mapback.img"}, {"mapback.img"}, {"mapback.img"}, {"mapback.img", "mapback.img"},
              {"mapback.img"}, {"mapback.img"}, {"mapback.img"}, {"mapback.img"}, {"mapback.img"}};
      pauseImage = null;
      pauseTitleImage = null;
      pauseItemImage = null;
      pauseCursorImage = null;
      resultImage = null;
      resultTitleImage = null;
      resultDigitImages = null;
      winImage = null;
      loseImage = null;
      starImage = null;
      rankImage = null;
      retryImage = null;
      int[][] listRowRects = {{77, 106, 90, 17}, {77, 128, 90, 17}, {77, 150, 90, 17}, {77, 172, 90, 17}, {77, 194, 90, 17},
              {77, 216, 90, 17}};
      resultTimer = 0;
      gameOver = false;
      gameWon = false;
      exitRequested = false;
      restartRequested = false;
      // At -1 no result entry is selected.
      resultSelection = -1;
      resultStars = 0;
      resultRank = 0;
      upgradeOpen = false;
      upgradeIndex = 0;
      upgradeCost = 0;
      upgradeLevel = 0;
      upgradeTimer = 0;
      upgradeX = 0;
      upgradeY = 0;
      upgradeConfirmed = false;
      upgradeImage = null;
      upgradeFrameImage = null;
      upgradeIconImage = null;
      upgradeArrowImage = null;
      int[] defaultOrder = {0, 1, 2, 3, 4, 5, 6};
      int[] defaultOrderCopy = {0, 1, 2, 3, 4, 5, 6};
      upgradeTab = 0;
      upgradeRow = 0;
      upgradeColumn = 0;
      upgradeScroll = 0;
      upgradeMax = 0;
      upgradeDirty = false;
      listRowHeight = 16;
      listTop = 0;
      listOffset = 0;
      listCount = 0;
      // Each menu pairs an order array of 0 to n-1 with a text id array of the same length.
      // Changing one without the other leaves an order value with no text id, or a text id that is
      // never reached.
      mainMenuOrder = new int[]{0, 1, 2, 3, 4};
      mainMenuTextIds = new int[]{56, 55, 57, 58, 59};
      pauseMenuOrder = new int[]{0, 1, 2};
      pauseMenuTextIds = new int[]{55, 58, 59};
      optionMenuOrder = new int[]{0, 1, 2};
      optionMenuTextIds = new int[]{55, 58, 59};
      shopMenuOrder = new int[]{0, 1, 2};
      shopMenuTextIds = new int[]{55, 60, 59};
      itemMenuOrder = new int[]{0, 1, 2};
      itemMenuTextIds = new int[]{55, 60, 59};
      equipMenuOrder = new int[]{0, 1, 2};
      equipMenuTextIds = new int[]{55, 60, 59};
      skillMenuOrder = new int[]{0, 1, 2};
      skillMenuTextIds = new int[]{55, 61, 59};
      taskMenuOrder = new int[]{0, 1, 2};
      taskMenuTextIds = new int[]{55, 61, 59};
      systemMenuOrder = new int[]{0, 1, 2};
      systemMenuTextIds = new int[]{55, 61, 59};
      int[] extraMenuOrder = {0, 1, 2};
      int[] extraMenuTextIds = {55, 57, 59};
      int[] shortMenuOrder = {0, 1};
      int[] shortMenuTextIds = {55, 59};
      int[] longMenuOrder = {0, 1, 2, 3};
      int[] longMenuTextIds = {55, 62, 57, 59};
      int[] miscMenuOrder = {0, 1, 2};
      int[] miscMenuTextIds = {55, 62, 59};
      confirmMenuOrder = new int[]{0, 1, 2};
      // This menu's first two text ids differ from the others, but it keeps the shared last id 59.
      confirmMenuTextIds = new int[]{63, 64, 59};
      backMenuOrder = new int[]{0, 1};
      backMenuTextIds = new int[]{65, 59};
      int[] spareMenuOrder = {0, 1, 2};
      int[] spareMenuTextIds = {55, 60, 59};
      menuType = 0;
      menuChanged = false;
      menuLocked = false;
      // buyMin and buyMax are bytes, so any bound above 127 needs a cast and would wrap. buyAmount
      // starts at 0, below buyMin.
      buyMin = 1;
      buyMax = 10;
      buyAmount = 0;
      buyConfirmed = false;
      buyFailed = false;
      buyDone = false;
      buyPrice = 0;
      sellMode = false;
      // sellAmount starts at sellMin. The limit of 99 fits in a byte, whose maximum is 127.
      sellMin = 1;
      sellMax = 99;
      sellAmount = 1;
      sellIndex = 0;
      sellConfirmed = false;
      pageCount = 1;
      pageChanged = false;
      itemCategory = 0;
      String[] itemCategoryNames = {"\u836f", "\u88c5", "\u6750"};
      paidItemIndex = 0;
      // The three paid-item arrays have different lengths (14 prices, 8 levels, 3 names). An index
      // that is valid for prices can fall outside the other two.
      paidItemPrices = new int[]{4, 1, 2, 6, 4, 5, 10, 4, 8, 9, 4, 5, 6, 4};
      paidItemLevels = new int[]{1, 2, 3, 4, 5, 6, 9, 10};
      paidItemNames = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u53cc\u500d\u7ecf\u9a8c", "\u4eba\u7269\u5347\u7ea7"};
      // At -1 no paid result has been recorded yet.
      paidResult = -1;
   }

   // 始终返回 false
   static boolean isEnabled() {
      return false;
   }

   // 判断动作的类型是否在列表中
   static boolean isListedAction(Action action) {
      // The counter is a byte, so the list must stay under 128 entries. At 127 the increment wraps
      // to -128, and if the list is longer the next array access throws
      // ArrayIndexOutOfBoundsException.
      for (byte i = 0; i < listedActionIds.length; i++) {
         if (listedActionIds[i] == action.type)
            return true;
      }
      return false;
   }
}
