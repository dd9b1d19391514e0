import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields. One paint call both reads input and advances whichever
 * screen gameState selects, so every frame's logic runs inside paint. Screen coordinates
 * throughout assume a fixed 240 by 320 canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static Level activeLevel = null;
    /**
     * Holds Bubble objects. paint casts each element to Bubble and picks them out by their kind
     * value (7, 8, 10, 11), so any other type added here would fail the cast inside the paint try
     * block.
     */
    static Vector effects = new Vector();
    private static int frameCount = 0;
    static boolean scriptRunning;
    private static String[] textLines;
    static byte sceneId;
    static Actor[] actors;
    static short[] tileData;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static short[] layerData;
    private static byte[] flagData;
    static int mapId;
    private static boolean scriptBlocking;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    static int heroX;
    private static int heroY;
    private static int heroDir;
    static int[] heroStats;
    static boolean battleMode = false;
    static int sceneType;
    private static int stepCounter;
    private static int moveSpeed = 4;
    static boolean redrawAll;
    private static long resumeTime = 0L;
    static byte chapter;
    static byte section;
    private static int commandIndex = 0;
    private static int loadStep;
    static int gameState;
    private static int frameDelay;
    private static byte returnState;
    static Graphics screenGraphics;
    private int lastState;
    private boolean paused;
    static boolean repaintNeeded;
    private static int endTimer;
    private static int menuTimer;
    private static boolean introPlayed;
    private static boolean inputLocked;
    private static int menuIndex2;
    private static int menuPage;
    private static int gradeIndex;
    private static int[][] revealGrid;
    private static Image bgImage3;
    private static Image okMainTitle;
    private static Image btnOk;
    private static Image btnBack;
    private static Image frameImage;
    private static Image arrowImage;
    static Image bannerImage;
    private static Image pigIcon;
    private static byte menuCursor;
    private static byte menuScroll;
    /**
     * Each entry is a gameState value that the main menu enters when that entry is confirmed.
     */
    private static short[] menuItems2;
    private static byte menuRow;
    private static int scrollIndex;
    private boolean firstRun;
    private static int[] scrollSteps;
    private boolean confirming;
    private boolean confirmPending;
    private static int menuIndex;
    private boolean exitRequested;
    private static byte helpPageCount;
    private static byte helpPage;
    private static byte itemCount;
    private static byte pageIndex;
    private static byte settingsCursor;
    private static byte subMenuCursor;
    private static byte returnMenu;
    private static boolean browsing;
    private static boolean isHelp;
    private static byte fighterIndex;
    private static int bannerOffset;
    private static byte gridColumn;
    private static byte gridRow;
    private static byte gridPage;
    private static byte bagMode;
    private static int selectedCell;
    static final byte[] equipSlots;
    private static byte slotCursor;
    private static short deckCellIndex;
    private static byte deckMode;
    private static byte deckItemIndex;
    private static byte deckItemCount;
    private static boolean choosingItem;
    static Vector bagItems;
    static Stage stage;
    private static short taskScroll;
    private static byte bagCategory;
    private static Vector visibleItems;
    private static boolean equipping;
    static Fighter[] fighters;
    /**
     * Save slot data is kept in six parallel arrays indexed by slot number; deleting a slot resets
     * all six at once.
     */
    private static short[] slotMapIds;
    private static int[] slotTimes;
    private static byte[] slotLevels;
    private static byte[] slotChapters;
    private static byte[] slotSections;
    private static byte[] slotFlags;
    private static Image logoImage;
    static Image[] numberImages;
    private static Font labelFont;
    private static int keysDown;
    private static int keysPressed;
    private static int doubleTapped;
    private static int pendingTap;
    private static int tapTimer;
    private static int keyState;
    private static int keysRepeated;
    /**
     * Ring buffer of six key states read in paint. Head equal to tail means empty, and both
     * indices wrap with modulo 6.
     */
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueHead;
    private static int lastTabIndex;
    private static int[][] tabRects;
    private static int objX;
    private static int objY;
    static byte[][][] textTable;
    private static Image buttonImage;
    private static Image pageArrow;
    private static boolean musicOn;
    private static boolean musicSliding;
    static boolean shakeOn;
    private static boolean shakeSliding;
    private static int arrowBounce;
    private static int saveSlotIndex;
    private static int saveListMode;
    private static int musicSlide;
    private static int shakeSlide;
    private static byte popupCursor;
    private static byte popupMode;
    private static int popupIndex;
    private static int[] useOptions;
    private static int[] equippedOptions;
    private static int[] keyItemOptions;
    private static int[] deckOptions;
    private static int[] emptyDeckOptions;
    private static byte popupType;
    private static boolean showInfo;
    private static boolean discardConfirm;
    private static byte discardAmount;
    private static byte deckPopupType;

    /**
     * Each frame decodes key edges, handles pause, dispatches on gameState and advances
     * frameDelay. It then replays the 65536 and 131072 masks as keyReleased(-6) and
     * keyReleased(-7). An exception inside the try is printed and ends that frame's work, but the
     * replay after the catch still runs.
     */
    protected final void paint(Graphics paintGraphics) {
        int i = 0;
        try {
            Graphics gfx;
            paintGraphics.setFont(labelFont);
            // The first Graphics handed to paint is kept and reused by all draw helpers. Later
            // frames still receive paintGraphics, and both are used side by side below.
            if (screenGraphics == null) {
                screenGraphics = paintGraphics;
            }
            // take the next queued key state, or the current one when the queue is empty
            int keys;
            if (keyQueueTail == keyQueueHead) {
                keys = keyState;
            } else {
                keys = keyQueue[keyQueueHead];
                // Example: with head at 5 the next read moves it to (5 + 1) % 6 = 0.
                keyQueueHead = (keyQueueHead + 1) % 6;
            }
            // Only bits that were up last frame and are down now count as pressed. Example:
            // keysDown 0b0100 and keys 0b0110 give keysPressed 0b0010.
            keysPressed = ~keysDown & keys;
            keysDown = keys;
            // tapTimer counts frames since the press that started a tap. It is reset to 0 below
            // and incremented here, so a second press one to three frames later sees a value of 1
            // to 3.
            ++tapTimer;
            if (keysPressed != 0) {
                // a second press of the same key within a few frames counts as a double tap
                if (pendingTap != 0 && tapTimer < 4 && pendingTap == keysPressed) {
                    // The match is on the whole mask, so pressing two keys together counts as a
                    // double tap only if the same pair is pressed again. pendingTap is cleared so
                    // a third press starts a new tap instead of chaining.
                    doubleTapped = keysPressed;
                    pendingTap = 0;
                } else {
                    tapTimer = 0;
                    doubleTapped = 0;
                    pendingTap = keysPressed;
                }
            } else if (keysDown != 0) {
                // Repeat starts once tapTimer is above 1, that is from the second frame after the
                // press while the key stays down. doubleTapped is left set as long as the key is
                // held.
                if (tapTimer > 1) {
                    keysRepeated = keysDown;
                } else {
                    keysRepeated = 0;
                }
            } else if (doubleTapped != 0) {
                // With no key down, only one flag is cleared per frame: doubleTapped first, then
                // keysRepeated on the next idle frame.
                doubleTapped = 0;
            } else if (keysRepeated != 0) {
                keysRepeated = 0;
            }
            // While paused nothing else in the frame runs. The early return also skips
            // frameDelay++, so logo and blink timers stop. A press matching 1049088 resumes music
            // and stamps resumeTime.
            if (this.paused) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(16777215);
                screenGraphics.drawString("按确定键继续", 120, 148, 17);
                if (auction(1049088)) {
                    this.paused = false;
                    playMusic();
                    resumeTime = System.currentTimeMillis();
                }
                if (auction(65536)) {
                    keyReleased(-6);
                } else if (auction(131072)) {
                    keyReleased(-7);
                }
                // Keys are cleared after the release replay above, so the resuming press is not
                // seen again by the paused state.
                resetKeys();
                return;
            }
            // Logs only on change, so the console gets one line per transition.
            if (this.lastState != gameState) {
                System.out.println(new StringBuffer().append("Staues=").append(gameState).toString());
                this.lastState = gameState;
            }
            switch (gameState) {
                case 0: {
                    paintGraphics.setColor(0);
                    paintGraphics.fillRect(0, 0, 240, 320);
                    // The logo is drawn for frameDelay 0 to 19. At exactly 20 only the black fill
                    // shows. Above 20 the state moves to 20 and the image reference is dropped.
                    if (frameDelay < 20) {
                        screenGraphics.drawImage(logoImage, 0, 160, 20);
                        break;
                    }
                    if (frameDelay > 20) {
                        setState(20);
                        logoImage = null;
                    }
                    break;
                }
                case 4: {
                    clearBackground(screenGraphics);
                    drawTallFrame(screenGraphics);
                    drawPanel(47, 141, 145, 140, 10243336);
                    drawStretchedImage(screenGraphics, arrowImage, 70, 154, 100);
                    drawImageRegion(frameImage, 0, frameImage.getHeight() / 3 << 1, frameImage.getWidth(), frameImage.getHeight() / 3, 0, 120, 156, 17);
                    drawTextArea(screenGraphics, 120, 185, 135, 2, 16777215);
                    screenGraphics.drawImage(bgImage3, 120, 10, 17);
                    // The page arrow is drawn with transform 3 at the bottom and 0 at the top. The
                    // first page shows only the lower arrow, the last page only the upper one, and
                    // pages in between show both. arrowBounce moves the two in opposite
                    // directions.
                    if (helpPage == 0) {
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 3, 120, 271 + arrowBounce, 17);
                    } else if (helpPage == (byte) (helpPageCount - 1)) {
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 0, 120, 146 - arrowBounce, 17);
                    } else {
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 0, 120, 146 - arrowBounce, 17);
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 3, 120, 271 + arrowBounce, 17);
                    }
                    drawHelpContent();
                    drawSoftKeys(1);
                    if (auction(131072)) {
                        setState(5);
                    } else if (auction(65) || pointInRect(objX, objY, 107, 144, 29, 8)) {
                        // Up keys or a tap on the upper arrow area step back a page. The index is
                        // clamped, not wrapped, at 0 and at helpPageCount - 1.
                        if (--helpPage < 0) helpPage = 0;
                    } else if (auction(4098) || pointInRect(objX, objY, 107, 270, 29, 8)) {
                        if (++helpPage >= helpPageCount - 1) helpPage = (byte) (helpPageCount - 1);
                    }
                    break;
                }
                case 18: {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.drawString("移动LOGO", 120, 160, 17);
                    if (frameDelay > 40) {
                        setState(0);
                    }
                    break;
                }
                case 19: {
                    // Loading is spread over frames, one loadStep per paint, so the loading screen
                    // redraws between steps. Steps 0 and 10 do only their own work. Every other
                    // step, including 30, 35 and 40 after their image loads, also calls
                    // loadResources with the step number.
                    if (loadStep == 0) {
                        initResources();
                    } else if (loadStep == 10) {
                        loadFontFromResource("/menufont.bin");
                    } else {
                        if (loadStep == 30) {
                            pigIcon = loadImage("/pigicon.img");
                        } else if (loadStep == 35) {
                            bgImage3 = loadImage("/largeTitle.img");
                            okMainTitle = loadImage("/okMainTitle.img");
                        } else if (loadStep == 40) {
                            btnOk = loadImage("/noTitleBox.img");
                            btnBack = loadImage("/okTitleBox.img");
                            frameImage = loadImage("/systemStr_main.img");
                            bannerImage = loadImage("/pointupdown.img");
                        }
                        loadResources(loadStep);
                    }
                    drawLoadingScreen(screenGraphics);
                    ++loadStep;
                    // After step 99 the counter reaches 100 and the title state 1 begins.
                    if (loadStep >= 100) setState(1);
                    break;
                }
                case 1: {
                    gfx = screenGraphics;
                    clearBackground(gfx);
                    // frameDelay also rises at the end of paint, so here it moves by 2 per frame
                    // and wraps to 0 past 200. The prompt shows while frameDelay % 20 is below 10,
                    // which with the double step is about five frames on and five off.
                    ++frameDelay;
                    if (frameDelay > 200) frameDelay = 0;
                    gfx.drawImage(bgImage3, 120, 60, 17);
                    if (Math.abs(frameDelay) % 20 < 10) {
                        gfx.setColor(16711680);
                        gfx.drawString("按任意键继续", 120, 272, 17);
                    }
                    boolean held = (keysPressed != 0);
                    // Any new press or a click leaves the title. Once introPlayed is set, later
                    // visits to state 1 pass straight to the main menu. Both branches do the same
                    // setup: grade 0 reveal, menu init, and input locked until the reveal ends.
                    if (held || introPlayed) {
                        gradeIndex = 0;
                        initMainMenu();
                        inputLocked = true;
                        setState(5);
                        if (!introPlayed) introPlayed = true;
                    } else if (consumeClick()) {
                        gradeIndex = 0;
                        initMainMenu();
                        inputLocked = true;
                        setState(5);
                        if (!introPlayed) introPlayed = true;
                    }
                    break;
                }
                case 5: {
                    clearBackground(screenGraphics);
                    gfx = screenGraphics;
                    // Reveal animation: each frame the pre-incremented menuIndex2 picks the next
                    // entry of revealGrid[gradeIndex] as menuPage. Input stays locked until the
                    // last entry is reached. menuPage offsets the frame by 3 per unit, the option
                    // list by 2 and the title by 1.
                    if (inputLocked) {
                        int[] group = revealGrid[gradeIndex];
                        ++menuIndex2;
                        menuPage = group[menuIndex2];
                        if (menuIndex2 >= revealGrid[gradeIndex].length - 1) inputLocked = false;
                    }
                    drawFrameWithTitle(gfx, menuPage * 3);
                    drawOptionList(menuPage << 1);
                    gfx.drawImage(bgImage3, 120, 10 + menuPage, 17);
                    // firstRun latches true once the reveal ends and is never cleared here.
                    // scrollSteps then advances one step per frame to its last index, and menu
                    // keys are accepted only after that.
                    if (!inputLocked) this.firstRun = true;
                    if (this.firstRun) {
                        if (scrollIndex < scrollSteps.length - 1) ++scrollIndex;
                        drawSoftKeys(2);
                    }
                    if (this.exitRequested) {
                        drawRoundBox(gfx, 0, 135, 238, 50);
                        drawTextBlock(textTable[42], gfx, 120, 152, 240, 2, 16711680);
                        drawSoftKeys(0);
                    }
                    if (scrollIndex >= scrollSteps.length - 1) {
                        // Choosing the last entry both switches state and raises the exit prompt.
                        // A second confirm while the prompt shows calls destroyApp.
                        if (auction(1114624)) {
                            if (this.exitRequested) {
                                Main.m_midlet.destroyApp(true);
                            } else {
                                menuIndex = 0;
                                resetMenuState();
                                setState(menuItems2[menuCursor]);
                                if (menuCursor == (byte) (menuItems2.length - 1)) this.exitRequested = true;
                            }
                        } else if (auction(65)) {
                            if (!this.exitRequested) {
                                --menuCursor;
                                --menuRow;
                                if (menuRow < 0) menuRow = 0;
                                // --menuScroll runs only after the first three tests pass. So the
                                // list scrolls up one entry exactly when the cursor sits on the
                                // top visible row with entries above it. Because menuScroll was
                                // above 0, it cannot go negative here.
                                if (menuScroll > 0 && menuCursor <= 1 && menuRow == 0 && --menuScroll < 0) {
                                    menuScroll = 0;
                                    menuCursor = 0;
                                } else {
                                    // Wrapping from the first entry to the last sets row 2 and
                                    // scroll 2. This lands on the last entry only when menuItems2
                                    // has five entries.
                                    if (menuCursor < 0 && menuScroll == 0) {
                                        menuCursor = (byte) (menuItems2.length - 1);
                                        menuRow = 2;
                                        menuScroll = 2;
                                    }
                                    if (menuCursor == 1 && menuScroll == 0 && menuRow == 0) {
                                        menuCursor = 1;
                                        menuScroll = 1;
                                    }
                                }
                            }
                        } else if (auction(4098)) {
                            if (!this.exitRequested) {
                                ++menuCursor;
                                ++menuRow;
                                if (menuRow > 2) menuRow = 2;
                                // Scrolling down starts once the cursor passes entry 2 while on
                                // the bottom row. Past the last entry, cursor, row and scroll all
                                // wrap to the top.
                                if (menuCursor > 2 && menuRow == 2) {
                                    ++menuScroll;
                                    if (menuScroll > 2) menuScroll = 2;
                                }
                                if (menuCursor > menuItems2.length - 1) {
                                    menuCursor = 0;
                                    menuRow = 0;
                                    menuScroll = 0;
                                }
                            }
                        } else if (auction(131072) && this.exitRequested) {
                            this.exitRequested = false;
                        }
                        // Tap areas above and below the list repeat the up and down key handling.
                        // They are tested independently of the keys, so a key and a tap in the
                        // same frame both move the cursor.
                        if (pointInRect(objX, objY, 104, 142, 31, 14)) {
                            if (!this.exitRequested) {
                                --menuCursor;
                                --menuRow;
                                if (menuRow < 0) menuRow = 0;
                                if (menuScroll > 0 && menuCursor <= 1 && menuRow == 0) {
                                    --menuScroll;
                                    if (menuScroll < 0) {
                                        menuScroll = 0;
                                        menuCursor = 0;
                                    }
                                } else if (menuCursor <= 0 && menuScroll == 0) {
                                    menuCursor = (byte) (menuItems2.length - 1);
                                    menuRow = 2;
                                    menuScroll = 2;
                                }
                            }
                        } else if (pointInRect(objX, objY, 104, 251, 31, 14)) {
                            if (!this.exitRequested) {
                                ++menuCursor;
                                ++menuRow;
                                if (menuRow > 2) menuRow = 2;
                                if (menuCursor > 2 && menuRow == 2) {
                                    ++menuScroll;
                                    if (menuScroll > 2) menuScroll = 2;
                                }
                                if (menuCursor > menuItems2.length - 1) {
                                    menuCursor = 0;
                                    menuRow = 0;
                                    menuScroll = 0;
                                }
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("" + loadStep, 0, 0, 0);
                    drawLoadingScreen(screenGraphics);
                    runLoadingStep();
                    i = 0;
                    while (true) {
                        // Only the first bubble of kind 10 is drawn and checked each frame. It is
                        // removed once finished, and any later kind-10 bubble waits for a
                        // following frame.
                        if (i >= effects.size()) break;
                        Bubble bubble = (Bubble) effects.elementAt(i);
                        if (bubble.kind == 10) {
                            bubble.draw(screenGraphics);
                            if (bubble.isFinished()) effects.removeElementAt(i);
                            break;
                        }
                        ++i;
                    }
                    break;
                }
                case 8: {
                    repaintNeeded = false;
                    // The update step runs before the map, sprites and effects are drawn.
                    // resetClip comes before drawEffects, so effects use the clip it sets rather
                    // than whatever the map and sprite drawing left.
                    if (isKeyDown(1)) updateInput();
                    if (repaintNeeded) repaintNeeded = false;
                    updateFrame();
                    drawGameScreen(paintGraphics);
                    drawSprites();
                    resetClip();
                    drawEffects();
                    i = 0;
                    while (i < effects.size()) {
                        Bubble bubble = (Bubble) effects.elementAt(i);
                        if (bubble.kind == 11) {
                            bubble.draw(screenGraphics);
                            if (bubble.isFinished()) effects.removeElementAt(i);
                            break;
                        }
                        ++i;
                    }
                    // Clearing these every gameplay frame makes the bag popup open with no info
                    // panel and no discard prompt the next time it is entered.
                    showInfo = false;
                    discardConfirm = false;
                    // While a blocking script runs, or Action is processing or locked, keys are
                    // thrown away rather than left for the menu checks below. No command fires
                    // from a press made during that time.
                    if ((scriptRunning && scriptBlocking) || Action.processing || Action.locked) {
                        resetKeys();
                        break;
                    }
                    // In scene type 0, the 131072 mask opens the game menu and 65536 runs the
                    // shortcut chosen by commandIndex. Other scene types only offer the menu, in
                    // state 9 with returnMenu 1.
                    if (sceneType == 0) {
                        if (auction(131072)) {
                            openGameMenu();
                            subMenuCursor = 0;
                            popupCursor = 0;
                            popupMode = 0;
                            browsing = false;
                            returnMenu = 0;
                        } else if (auction(65536)) {
                            switch (commandIndex) {
                                case 0:
                                    returnMenu = 2;
                                    setState(27);
                                    break;
                                case 1: {
                                    setState(29);
                                    break;
                                }
                                case 2:
                                    // Shortcut 2 needs Settings.score of at least 25. Below that,
                                    // only a shout bubble appears and the state does not change.
                                    if (Settings.score < 25) {
                                        Bubble.addShout();
                                        break;
                                    } else {
                                        setState(28);
                                        returnMenu = 1;
                                        break;
                                    }
                                case 3:
                                    taskScroll = 0;
                                    TextScroller.reset();
                                    setState(26);
                                    break;
                            }
                        }
                        break;
                    }
                    if (auction(131072)) {
                        setState(9);
                        subMenuCursor = 0;
                        popupCursor = 0;
                        popupMode = 0;
                        browsing = false;
                        returnMenu = 1;
                    }
                    break;
                }
                case 9: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    drawSprites();
                    resetClip();
                    drawMainMenu(paintGraphics);
                    updateMenu(screenGraphics);
                    break;
                }
                case 10: {
                    drawEffects();
                    i = 0;
                    while (true) {
                        if (i < effects.size()) {
                            Bubble bubble = (Bubble) effects.elementAt(i);
                            // Each confirm, or a tap in the top 240 by 240 pixels, advances one
                            // page of the kind-8 bubble. The touch point is zeroed so one tap
                            // advances only once. After the last page of Bubble.pages, the bubble
                            // is removed, Action.releasing is cleared and returnState resumes.
                            if (bubble.kind == 8) {
                                bubble.draw(screenGraphics);
                                boolean confirmed = auction(1049088);
                                if (!confirmed && pointInRect(objX, objY, 0, 0, 240, 240)) {
                                    objX = objY = 0;
                                    confirmed = true;
                                }
                                if (confirmed) {
                                    bubble.selected++;
                                    if (bubble.selected > Bubble.pages.length - 1) {
                                        Action.releasing = false;
                                        setState(returnState);
                                        effects.removeElementAt(i);
                                    }
                                }
                                break;
                            }
                        } else {
                            break;
                        }
                        ++i;
                    }
                    break;
                }
                case 11: {
                    drawSettings();
                    if (auction(131072))
                        setState(5);
                    else if (auction(1114624)) {
                        switch (settingsCursor) {
                            case 0:
                                // Confirm on an off switch turns it on at once. On a switch that
                                // is already on it only sets the sliding flag, and musicOn or
                                // shakeOn stays true here.
                                if (!musicOn) {
                                    musicOn = true;
                                    playMusic();
                                } else {
                                    musicSliding = true;
                                }
                                break;
                            case 1:
                                if (!shakeOn) {
                                    shakeOn = true;
                                    Main.setShake();
                                } else {
                                    shakeSliding = true;
                                }
                                break;
                        }
                    } else if (auction(65)) {  //上
                        // The cursor may move only while no switch is mid-animation. A switch that
                        // is on and not sliding must have its slide value at 18 or more, and a
                        // sliding switch must have reached 0 or less. The same test guards the two
                        // tap rows below.
                        if ((!musicOn || musicSliding || musicSlide >= 18)
                                && (!musicSliding || musicSlide <= 0)
                                && (!shakeOn || shakeSliding || shakeSlide >= 18)
                                && (!shakeSliding || shakeSlide <= 0)) {
                            --settingsCursor;
                            if (settingsCursor < 0) settingsCursor = 1;
                        }
                    } else if (auction(4098)) {  //下
                        if ((!musicOn || musicSliding || musicSlide >= 18)
                                && (!musicSliding || musicSlide <= 0)
                                && (!shakeOn || shakeSliding || shakeSlide >= 18)
                                && (!shakeSliding || shakeSlide <= 0)) {
                            ++settingsCursor;
                            if (settingsCursor > 1) settingsCursor = 0;
                        }
                    } else if (pointInRect(objX, objY, 78, 180, 90, 18)) {
                        if ((!musicOn || musicSliding || musicSlide >= 18)
                                && (!musicSliding || musicSlide <= 0)
                                && (!shakeOn || shakeSliding || shakeSlide >= 18)
                                && (!shakeSliding || shakeSlide <= 0)) {
                            if (settingsCursor != 0) {
                                settingsCursor = 0;
                            } else if (!musicOn) {
                                musicOn = true;
                                playMusic();
                            } else {
                                musicSliding = true;
                            }
                        }
                    } else if (pointInRect(objX, objY, 78, 210, 90, 18) &&
                            (!musicOn || musicSliding || musicSlide >= 18)
                            && (!musicSliding || musicSlide <= 0)
                            && (!shakeOn || shakeSliding || shakeSlide >= 18)
                            && (!shakeSliding || shakeSlide <= 0)) {
                        if (settingsCursor != 1) {
                            settingsCursor = 1;
                        } else if (!shakeOn) {
                            shakeOn = true;
                            Main.setShake();
                        } else {
                            shakeSliding = true;
                        }
                    }
                    break;
                }
                case 12: {
                    clearBackground(screenGraphics);
                    drawTallFrame(screenGraphics);
                    drawPanel(47, 141, 145, 140, 10243336);
                    drawStretchedImage(screenGraphics, arrowImage, 70, 154, 100);
                    drawImageRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 120, 156, 17);
                    drawTextPage(screenGraphics, 54, 180, -1, 135, 0, 16777215);
                    // The counter shows pageIndex + 1 so the first page reads as 1 of itemCount.
                    drawDigitPair(numberImages[2], pageIndex + 1, itemCount, 106, 267, 0, 0, screenGraphics, 1);
                    screenGraphics.drawImage(bgImage3, 120, 10, 17);
                    drawSoftKeys(1);

                    drawArrows(32, 56, pageIndex);
                    if (auction(131072))
                        setState(5);
                    else if (auction(260)) {
                        // Pages clamp to 0 and itemCount - 1 without wrapping.
                        if (--pageIndex < 0) pageIndex = 0;
                    } else if (auction(1032) && ++pageIndex >= itemCount - 1)
                        pageIndex = (byte) (itemCount - 1);
                    break;
                }

                case 20: {
                    paintGraphics.setColor(0);
                    paintGraphics.fillRect(0, 0, 240, 320);
                    gfx = screenGraphics;
                    gfx.setColor(16777215);
                    gfx.drawString("是否开启音乐！", 120, 134, 17);
                    gfx.drawString("是", 5, 300, 20);
                    gfx.drawString("否",
                            240 - Fighter.measureText("是") - 5, 300, 20);
                    // Both answers load the same three data lists before loading starts and differ
                    // only in musicOn: 65536 answers yes, 131072 no.
                    if (auction(65536)) {
                        Settings.loadList("/DramaList.bin");
                        Level.loadLevels("/TaskList.bin");
                        Item.loadList("/PropsList.bin");
                        setState(19); //场景加载
                        musicOn = true;
                    } else if (auction(131072)) {
                        Settings.loadList("/DramaList.bin");
                        Level.loadLevels("/TaskList.bin");
                        Item.loadList("/PropsList.bin");
                        musicOn = false;
                        setState(19);
                    }
                    break;
                }

                case 23: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("" + loadStep, 0, 0, 0);
                    drawLoadingScreen(screenGraphics);
                    advanceLoading();
                    break;
                }
                case 24: {
                    drawList(screenGraphics);
                    break;
                }

                case 26: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawTaskPanel(screenGraphics, true);
                    if (!isHelp) isHelp = true;
                    break;
                }
                case 27: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainMenu(paintGraphics);
                    drawShopScreen(screenGraphics);
                    break;
                }
                // Menu states here redraw the full map under their panel every frame, with
                // refreshGrid first.
                case 29:
                case 30: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainMenu(paintGraphics);
                    drawDetailPanel(screenGraphics, true);
                    break;
                }
                case 31: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainMenu(paintGraphics);
                    int pageCount = drawMainPanel(screenGraphics, true, (byte) 0);
                    drawMainFrame(paintGraphics);
                    // A kind-7 bubble is modal. While one exists it is drawn, a press matching
                    // 1245696 removes it, and all bag input below is skipped for that frame.
                    boolean noPopup = true;
                    i = 0;
                    while (i < effects.size()) {
                        Bubble bubble = (Bubble) effects.elementAt(i);
                        if (bubble.kind == 7) {
                            bubble.draw(screenGraphics);
                            if (auction(1245696)) effects.removeElementAt(i);
                            noPopup = false;
                            break;
                        }
                        ++i;
                    }
                    if (!noPopup) break;
                    switch (bagMode) {
                        case 0: {
                            // The non-short-circuit | makes isTabTouched run every frame even when
                            // the key already matched. Categories stay within 0 to 2. At either
                            // end the value is clamped and the bag is not reloaded.
                            if (auction(260) | isTabTouched(0, tabRects)) {
                                if (--bagCategory < 0) {
                                    bagCategory = 0;
                                } else {
                                    gridPage = 0;
                                    refreshBag(bagCategory);
                                }
                            } else if (auction(1032) | isTabTouched(lastTabIndex, tabRects)) {
                                if (++bagCategory > 2) {
                                    bagCategory = 2;
                                } else {
                                    gridPage = 0;
                                    refreshBag(bagCategory);
                                }
                            } else if (auction(1118722)) {
                                // Entering the grid always starts at column 0, row 0 of page 0.
                                bagMode = 1;
                                gridColumn = 0;
                                gridRow = 0;
                                gridPage = 0;
                            } else if (auction(131137)) {
                                // Backing out goes to state 25 or 9 by returnMenu; any other
                                // returnMenu value leaves the bag open.
                                switch (returnMenu) {
                                    case 0:
                                        setState(25);
                                        break;
                                    case 1:
                                        browsing = false;
                                        setState(9);
                                        break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // gridRow stays within 0 to 5 and gridColumn within 0 to 2. Stepping
                            // below column 0 turns back a page, and below page 0 returns focus to
                            // the category tabs. Stepping past column 2 turns forward up to
                            // pageCount from drawMainPanel.
                            if (auction(260)) {
                                if (--gridRow < 0) gridRow = 0;
                            } else if (auction(1032)) {
                                if (++gridRow > 5) gridRow = 5;
                            } else if (auction(65)) {
                                if (--gridColumn < 0) {
                                    gridColumn = 0;
                                    if (--gridPage < 0) {
                                        gridPage = 0;
                                        bagMode = 0;
                                    }
                                }
                            } else if (auction(4098)) {
                                if (++gridColumn > 2) {
                                    gridColumn = 2;
                                    if (++gridPage > pageCount) gridPage = (byte) pageCount;
                                }
                            } else if (auction(1114624)) {
                                TextScroller.reset();
                                // Selecting an empty cell does nothing, because selectedCell must
                                // index an entry of visibleItems.
                                if (selectedCell < visibleItems.size()) {
                                    popupIndex = 0;
                                    bagMode = 2;
                                }
                            } else if (auction(131072)) {
                                gridColumn = 0;
                                gridRow = 0;
                                gridPage = 0;
                                bagMode = 0;
                            }
                            break;
                        }
                        case 2: {
                            // While a discard prompt is open, handleDiscard takes all popup input,
                            // including the back key.
                            if (discardConfirm) {
                                this.handleDiscard((byte) 0);
                                break;
                            }
                            // The label lets an option leave the popup open. break popup skips the
                            // common close after the inner switch (showInfo false, bagMode 1), and
                            // only popupType 1 uses it.
                            popup:
                            switch (popupType) {
                                case 0: {
                                    if (auction(65)) {
                                        if (--popupIndex < 0) popupIndex = useOptions.length - 1;
                                    } else if (auction(4098)) {
                                        if (++popupIndex > useOptions.length - 1) popupIndex = 0;
                                    } else if (auction(1114624)) {
                                        TextScroller.reset();
                                        switch (popupIndex) {
                                            case 0: {
                                                BagCell cell = getItem(selectedCell);
                                                byte result = -1;
                                                // Items of type 2 only show a kind-7 bubble and are
                                                // never consumed. Types 0, 1 and 3 are used up only
                                                // when their use call returns 1. Any other type
                                                // leaves result at -1 and does nothing.
                                                if (cell.item.type == 0) {
                                                    result = useConsumable(cell);
                                                } else if (cell.item.type == 1) {
                                                    result = useEquipment(cell);
                                                } else if (cell.item.type == 3) {
                                                    result = useSpecial(cell);
                                                } else if (cell.item.type == 2) {
                                                    Bubble.show(120, 160, 7);
                                                }
                                                if (result == 1) {
                                                    consumeItem(cell.item);
                                                }
                                                bagMode = 1;
                                                // The bag is rebuilt after every use because a
                                                // consumed item can empty its cell.
                                                refreshBag(bagCategory);
                                                break;
                                            }
                                            case 1:
                                                showInfo = true;
                                                break;
                                            case 2:
                                                slotCursor = 0;
                                                bagMode = 3;
                                                break;
                                            case 3:
                                                discardConfirm = true;
                                                discardAmount = 1;
                                                break;
                                            case 4:
                                                showInfo = false;
                                                bagMode = 1;
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (auction(65)) {
                                        if (--popupIndex < 0) popupIndex = equippedOptions.length - 1;
                                    } else if (auction(4098)) {
                                        if (++popupIndex > equippedOptions.length - 1) popupIndex = 0;
                                    } else if (auction(1114624)) {
                                        TextScroller.reset();
                                        switch (popupIndex) {
                                            case 0:
                                                showInfo = true;
                                                break popup;
                                            case 1: {
                                                BagCell cell = getItem(selectedCell);
                                                equipping = false;
                                                unequipItem(cell.item);
                                                refreshBag(bagCategory);
                                                bagMode = 1;
                                                break;
                                            }
                                            // Option 2 does nothing itself but reaches the close
                                            // below. Only option 0 keeps the popup open to show
                                            // the info.
                                            case 2:
                                                break;
                                            default:
                                                break popup;
                                        }
                                        showInfo = false;
                                        bagMode = 1;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (auction(65)) {
                                        if (--popupIndex < 0) popupIndex = keyItemOptions.length - 1;
                                    } else if (auction(4098)) {
                                        if (++popupIndex > keyItemOptions.length - 1) popupIndex = 0;
                                    } else if (auction(1114624)) {
                                        TextScroller.reset();
                                        switch (popupIndex) {
                                            case 0:
                                                TextScroller.reset();
                                                showInfo = true;
                                                break;
                                            case 1:
                                                discardConfirm = true;
                                                discardAmount = 1;
                                                break;
                                            case 2:
                                                showInfo = false;
                                                bagMode = 1;
                                                break;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Back first closes the info panel; only a second back returns to the
                            // grid.
                            if (auction(131072)) {
                                if (showInfo) {
                                    showInfo = false;
                                } else {
                                    bagMode = 1;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (auction(260)) {
                                // slotCursor covers equipSlots.length - 3 positions and wraps at
                                // both ends, so the last three entries of equipSlots are never
                                // offered here.
                                if (--slotCursor < 0) slotCursor = (byte) (equipSlots.length - 1 - 3);
                            } else if (auction(1032)) {
                                if (++slotCursor > equipSlots.length - 1 - 3) slotCursor = 0;
                            } else if (auction(1114624)) {
                                BagCell cell = getItem(selectedCell);
                                // The stored value is offset by one from the item id; item id 0 is
                                // stored as 1.
                                assignSlot(slotCursor, (byte) 1, (short) (cell.item.id + 1));
                                bagMode = 1;
                            } else if (auction(131072)) {
                                bagMode = 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 37: {
                    screenGraphics.setColor(16777215);
                    gfx = screenGraphics;
                    resetSlideImage(gfx);
                    this.tick(screenGraphics);
                    if (++frameDelay > 200) frameDelay = 0;
                    if (Math.abs(frameDelay) % 20 < 10) {
                        screenGraphics.drawString("0键删除记录", 120, 290, 17);
                    }
                    if (this.confirmPending) {
                        drawRoundBox(gfx, 0, 135, 240, 50);
                        drawTextBlock(textTable[67], gfx, 120, 152, 240, 2, 16711680);
                    }
                    // Confirm handles, in order: a pending delete, loading a used slot, and
                    // otherwise flipping confirming for an empty slot.
                    if (auction(1114624)) {
                        if (this.confirmPending) {
                            this.confirmPending = false;
                            // A deleted slot gets -1 in slotMapIds and zero in the other five
                            // arrays.
                            i = saveSlotIndex;
                            slotMapIds[i] = -1;
                            slotTimes[i] = 0;
                            slotLevels[i] = 0;
                            slotChapters[i] = 0;
                            slotSections[i] = 0;
                            slotFlags[i] = 0;
                        } else if (isSlotUsed(saveSlotIndex)) {
                            loadSlot(saveSlotIndex);
                            clearBackgroundImages();
                        } else if (!this.confirming) this.confirming = true;
                        else this.confirming = false;
                    } else if (auction(131072)) {
                        // Back cancels a pending delete first, then a confirming flag, and only
                        // then leaves for state 47.
                        if (this.confirmPending) {
                            this.confirmPending = false;
                        } else if (this.confirming == false) {
                            setState(47);
                        } else {
                            this.confirming = false;
                        }
                    } else if (auction(65)) {
                        // Down from slot 2 moves to index 3 and switches saveListMode to 1. In
                        // that mode down does nothing, and up steps back to 2 and returns to mode
                        // 0. In mode 0 the index is clamped at 0.
                        if (saveListMode == 1) {
                            saveSlotIndex--;
                            saveListMode = 0;
                        } else {
                            --saveSlotIndex;
                            if (saveSlotIndex < 0) saveSlotIndex = 0;
                        }
                    } else if (auction(4098)) {
                        if (saveListMode == 1) {
                            saveListMode = 1;
                        } else {
                            saveSlotIndex++;
                            if (saveSlotIndex > 2) {
                                saveSlotIndex = 3;
                                saveListMode++;
                                if (saveListMode == 1) saveListMode = 1;
                            }
                        }
                    } else if (auction(16) ||
                            pointInRect(objX, objY, 80, 290, 77, 12)) {
                        // Slot 0 can never be deleted; it is the slot state 46 writes with
                        // saveSlot(0).
                        if (saveSlotIndex != 0 && isSlotUsed(saveSlotIndex))
                            this.confirmPending = true;
                    }
                    break;
                }

                case 39: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainMenu(paintGraphics);
                    int pageCount = drawBattlePanel(screenGraphics, true);
                    switch (deckMode) {
                        case 0: {
                            if (auction(260)) //上点击
                            {
                                // Fighter selection only moves between index 0 and 2, and only
                                // when avatarTypeOpened is set. Moving down also points
                                // bagCategory at the chosen fighter; moving up does not.
                                if (Settings.avatarTypeOpened && Settings.partylistTypeOpened) {
                                    fighterIndex = 0;
                                    if (fighterIndex < 0) fighterIndex = 0;
                                } else if (Settings.avatarTypeOpened &&
                                        !Settings.partylistTypeOpened) {
                                    if (fighterIndex == 2) fighterIndex = 0;
                                    else fighterIndex = 0;
                                }
                            } else if (auction(1032)) //下点击
                            {
                                if (Settings.avatarTypeOpened && Settings.partylistTypeOpened) {
                                    fighterIndex = 2;
                                    if (fighterIndex > fighters.length - 1)
                                        fighterIndex = (byte) (fighters.length - 1);
                                } else if (Settings.avatarTypeOpened &&
                                        !Settings.partylistTypeOpened) {
                                    fighterIndex = 2;
                                }
                                bagCategory = fighterIndex;
                            } else if (auction(131072)) {
                                fighterIndex = 0;
                                bagCategory = 0;
                                deckItemIndex = 0;
                                selectItems((byte) 1, deckItemIndex);
                                setState(25);
                            } else if (auction(1114624)) {
                                deckItemIndex = 0;
                                selectItems((byte) 1, deckItemIndex);
                                deckMode = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (auction(260)) //上点击
                            {
                                // selectItems is called with the new index before the range check
                                // and again after clamping. The last call in the frame always uses
                                // an index from 0 to deckItemCount - 1.
                                --deckItemIndex;
                                popupIndex = 0;
                                selectItems((byte) 1, deckItemIndex);
                                if (deckItemIndex < 0) {
                                    deckItemIndex = 0;
                                    selectItems((byte) 1, deckItemIndex);
                                }
                            } else if (auction(1032)) //下点击
                            {
                                ++deckItemIndex;
                                popupIndex = 0;
                                selectItems((byte) 1, deckItemIndex);
                                if (deckItemIndex > deckItemCount - 1) {
                                    deckItemIndex = (byte) (deckItemCount - 1);
                                    selectItems((byte) 1, deckItemIndex);
                                }
                            } else if (auction(131072)) {
                                deckMode = 0;
                                deckItemIndex = 0;
                                selectItems((byte) 1, deckItemIndex);
                            } else if (auction(1114624)) {
                                gridPage = 0;
                                gridColumn = 0;
                                gridRow = 0;
                                popupIndex = 0;
                                deckMode = 3;
                                TextScroller.reset();
                            }
                            break;
                        }
                        case 2: {
                            if (auction(260)) {
                                TextScroller.reset();
                                if (--gridRow < 0) gridRow = 0;
                            } else if (auction(1032)) {
                                TextScroller.reset();
                                if (++gridRow > 5) gridRow = 5;
                            } else if (auction(65)) {
                                TextScroller.reset();
                                if (--gridColumn < 0) {
                                    gridColumn = 0;
                                    --gridPage;
                                    if (gridPage < 0) gridPage = 0;
                                }
                            } else if (auction(4098)) {
                                TextScroller.reset();
                                ++gridColumn;
                                // Here gridColumn stays within 0 to 1 and gridRow within 0 to 5.
                                // The page does not advance when visibleItems has 7 to 11 entries;
                                // otherwise it advances up to pageCount from drawBattlePanel.
                                if (gridColumn > 1) {
                                    gridColumn = 1;
                                    if (visibleItems.size() > 6 &&
                                            visibleItems.size() < 12) {
                                    } else {
                                        ++gridPage;
                                        if (gridPage > pageCount) gridPage = (byte) pageCount;
                                    }
                                }
                            } else if (auction(131072)) {
                                gridPage = 0;
                                gridColumn = 0;
                                gridRow = 0;
                                choosingItem = false;
                                deckMode = 1;
                            } else if (auction(1114624)) {
                                gridPage = 0;
                                gridRow = 0;
                                gridColumn = 0;
                                BagCell cell = getItem(deckCellIndex);

                                // A null cell just closes the chooser without changing the
                                // fighter.
                                if (cell != null) {
                                    // The fighter's current item in this slot goes back first.
                                    // Then the chosen item takes its place and one unit leaves the
                                    // cell.
                                    returnItem(deckItemIndex, fighters[fighterIndex]);
                                    fighters[fighterIndex].setItem(deckItemIndex, cell.item);
                                    --cell.count;
                                    if (cell.count <= 0) {
                                        // visibleItems stores bag indices as Strings. An emptied
                                        // cell is removed from both vectors so they stay in step.
                                        short index = deckCellIndex;
                                        int itemIndex = Integer.parseInt((String) visibleItems.elementAt(index));
                                        bagItems.removeElementAt(itemIndex);
                                        visibleItems.removeElementAt(index);
                                    }
                                    selectItems((byte) 1, deckItemIndex);
                                }
                                choosingItem = false;
                                deckMode = 1;
                            }
                            break;
                        }
                        case 3: {
                            // deckPopupType 1 offers remove, replace and cancel; type 2 offers
                            // choose and cancel. Unlike the bag popup, these lists clamp at both
                            // ends instead of wrapping.
                            switch (deckPopupType) {
                                case 1: {
                                    if (auction(65)) {
                                        --popupIndex;
                                        if (popupIndex < 0) popupIndex = 0;
                                    } else if (auction(4098)) {
                                        ++popupIndex;
                                        if (popupIndex > deckOptions.length - 1)
                                            popupIndex = (byte) (deckOptions.length - 1);
                                    } else if (auction(1114624)) {
                                        switch (popupIndex) {
                                            case 0: {
                                                deckMode = 1;
                                                returnItem(deckItemIndex, fighters[fighterIndex]);
                                                selectItems((byte) 1, deckItemIndex);
                                                break;
                                            }
                                            case 1: {
                                                choosingItem = true;
                                                gridRow = 0;
                                                gridColumn = 0;
                                                deckMode = 2;
                                                break;
                                            }
                                            case 2: {
                                                popupIndex = 0;
                                                deckMode = 1;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if (auction(65)) {
                                        --popupIndex;
                                        if (popupIndex < 0) popupIndex = 0;
                                    } else if (auction(4098)) {
                                        ++popupIndex;
                                        if (popupIndex > emptyDeckOptions.length - 1)
                                            popupIndex = (byte) (emptyDeckOptions.length - 1);
                                    } else if (auction(1114624)) {
                                        switch (popupIndex) {
                                            case 0: {
                                                choosingItem = true;
                                                gridRow = 0;
                                                gridColumn = 0;
                                                deckMode = 2;
                                                break;
                                            }
                                            case 1: {
                                                popupIndex = 0;
                                                deckMode = 1;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Back closes either popup and returns to slot selection.
                            if (auction(131072)) deckMode = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    resetClip();
                    break;
                }
                // A default label placed before later cases changes nothing in Java; cases 25 to
                // 49 below are still matched by value.
                default: {
                    break;
                }
                case 25: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    drawMainMenu(paintGraphics);
                    resetClip();
                    browsing = false;
                    updateMenu(screenGraphics);
                    break;
                }
                case 41:
                case 42: {
                    // States 41 and 42 set browsing every frame, and state 25 clears it.
                    browsing = true;
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainMenu(paintGraphics);
                    drawEquipList(screenGraphics);
                    break;
                }
                case 43: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainMenu(paintGraphics);
                    drawQuestPanel(screenGraphics);
                    if (sceneType == 0) updateTaskInput();
                    else handleInput();
                    break;
                }
                case 44: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    drawTaskPanel(screenGraphics, true);
                    drawMainFrame(paintGraphics);
                    break;
                }
                case 45: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    drawShopScreen(paintGraphics);
                    if (auction(131072)) setState(8);
                    break;
                }
                case 46: {
                    updateFrame();
                    drawGameScreen(paintGraphics);
                    drawSprites();
                    if (activeLevel != null) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        activeLevel.drawScreen(screenGraphics, true);
                    }
                    if (auction(1049092)) {
                        // Keys are cleared first so the same press is not seen by the next state.
                        // Rewards, the move to the target and completion run once, because
                        // activeLevel is set to null before the slot 0 save.
                        resetKeys();
                        if (activeLevel != null) {
                            activeLevel.applyRewards();
                            activeLevel.goToTarget();
                            activeLevel.markComplete();
                            activeLevel = null;
                            saveSlot(0);
                            Bubble.addCloud();
                        }
                    }
                    break;
                }
                case 47: {
                    getLoadNamePng();
                    // The two entries wrap. Confirming entry 0 starts a new game through initDecks
                    // and state 49; entry 1 opens the save list at slot 0. A tap first selects an
                    // entry, and a second tap activates it.
                    if (auction(65)) {
                        --menuIndex;
                        if (menuIndex < 0) menuIndex = 1;
                    } else if (auction(4098)) {
                        ++menuIndex;
                        if (menuIndex > 1) menuIndex = 0;
                    } else if (auction(1114624)) {
                        if (menuIndex == 0) {
                            initDecks();
                            endTimer = 0;
                            setState(49);
                            System.out.println("5555566666");
                        } else {
                            saveSlotIndex = 0;
                            setState(37);
                        }
                    } else if (auction(131072)) {
                        setState(5);
                    } else if (pointInRect(objX, objY, 67, 176, 105, 19)) {
                        if (menuIndex != 0) {
                            menuIndex = 0;
                        } else {
                            endTimer = 0;
                            initDecks();
                            setState(49);
                        }
                    } else if (pointInRect(objX, objY, 67, 206, 105, 19)) {
                        if (menuIndex != 1) {
                            menuIndex = 1;
                        } else {
                            saveSlotIndex = 0;
                            setState(37);
                        }
                    }
                    break;
                }

                case 48: {
                    refreshGrid();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMenuBack(screenGraphics, 32, 56, 176, 208);
                    drawMenu();
                    break;
                }
                case 49: {
                    //游戏开始
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // The intro banner is clipped to the band from y 60 to 260 and scrolled by 260
                    // + endTimer. resetClip restores the clip before input is read.
                    screenGraphics.setClip(0, 60, 240, 200);
                    scrollBanner(260 + endTimer);
                    resetClip();
                    // The touch point is cleared every frame, so an earlier tap cannot reach the
                    // next state.
                    objY = objX = 0;

                    // The non-short-circuit | still calls consumeClick even when the key mask
                    // already matched.
                    if (auction(1049088) | consumeClick()) {
                        System.out.println("999999999999999999999");
                        startBattle();
                    }
                    break;
                }

            }
            // Runs for every state, on top of any increment inside a case. A paused frame or one
            // that threw skips it.
            frameDelay++;
        } catch (Exception exc) {
            // Printing and swallowing the exception keeps paint running on later frames; the rest
            // of this frame, including frameDelay++, is dropped.
            exc.printStackTrace();
        }

        // The same replay of 65536 and 131072 as in the pause branch, run after every frame,
        // including frames that threw.
        if (auction(65536)) keyReleased(-6);
        else if (auction(131072)) keyReleased(-7);
    }
}
