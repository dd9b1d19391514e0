import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Classes whose sort key is not recomputed each frame.
     */
    private static int[] fixedOrderTypes = new int[]{15, 10, 14, 16, 19, 18};
    /**
     * Classes kept active when they leave the view.
     */
    private static int[] foeTypes = new int[]{1, 0, 2, 3, 4, 5};
    static final int[] partyTypes = new int[]{8, 9, 6};
    private static int[] portraitTypes = new int[]{11, 12};
    static Level activeTask = null;
    static Vector effects = new Vector();
    private static String[] sheetNames;
    static byte sheetCount;
    public static Image[] images;
    static short[] actorRects;
    static Action[] slots;
    // next links of the actor slot lists (active list and free list)
    static short[] nextActive;
    // previous links of the actor slot lists
    private static short[] prevActive;
    static int activeHead;
    private static int freeHead;
    private static short[] drawNext;
    private static int nextSlot;
    private static int[] slotIds;
    private static int activeCount;
    private static int groupCount;
    private static short[] groupLengths;
    private static byte[] groupMemberCounts;
    private static short[][] groupMemberIds;
    static int activeGroup;
    static int groupStep;
    static int groupTimer;
    static int groupActorId;
    static Action activeEntity;
    private static boolean groupActive;
    private static int focusTargetX;
    private static int focusTargetY;
    private static int focusPriorityX;
    private static int focusPriorityY;
    static int viewX;
    static int viewY;
    private static short[] viewRect = new short[4];
    private static int centerX;
    private static int centerY;
    static int[] actorFlags;
    static boolean dirty = false;
    static short[] actorSlotMap;
    private static int lockedActorId = -1;
    private static boolean shaking = false;
    private static int shakeCount = 0;
    private static int shakeStep = 4;
    private static long frameStart;
    private static long lastHideTime = 0L;
    static byte mpHeight;
    private static int loadStep;
    static int screenId;
    private static int frameDelay;
    private static byte previousScreen;
    static Graphics screenGraphics;
    private int cursorIndex;
    private boolean paused;
    private static int endTimer;
    private static int bgOffsetX;
    private boolean firstRun;
    private boolean confirming;
    private boolean confirmPending;
    private String[] menuItems;
    private boolean exitRequested;
    private static byte helpPageTotal;
    private static byte helpFirstPage;
    private static byte helpClipHeight;
    private static byte gameMenuTab;
    private short[] townTabScreens;
    private short[] mapTabScreens;
    private static boolean confirm;
    private static byte cursorX;
    private static byte columnOffset;
    private static byte columnSel;
    private static byte actionMode;
    static Button currentScreen;
    private static byte gridTab;
    private static int playTimeFrames;
    private static Image gangStrImage;
    static Image backTileImage;
    private int keyIndex;
    static boolean needsRefresh;
    static int[] layerCols;
    static int[] layerRows;
    private static int[] layerWidthPx;
    private static int[] layerHeightPx;
    private static boolean clipDirty;
    private static Image bgTileA;
    private static Image bgTileB;
    private boolean exitPending;
    private static boolean firstChoice;
    private static byte cursorRow;
    private static byte actionCode;
    private int tickAccum;

    /**
     * This rebuilds all 60 slots as one free list 0..59, linked both ways through nextActive and
     * prevActive, and leaves the active list empty.
     */
    private static void resetActors() {
        activeCount = 0;

        for(int i = 0; i < 60; ++i) {
            nextActive[i] = (short)(i + 1);
            prevActive[i] = (short)(i - 1);
            slots[i].id = -1;
            if (slots[i].anim != null && slots[i].anim.frames != null) {
                slots[i].anim.frames = null;
            }

            slots[i].clearState();
            // Unnamed actors get negative ids: -(i + 64) keeps i in its low six bits, so slot 5
            // starts as -69, and 69 & 63 = 5.
            slotIds[i] = -i - 64;
        }

        prevActive[0] = -1;
        nextActive[59] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * This takes the free list head and pushes it onto the active list. It returns null when no
     * slot is free, when a map actor is already active and forceNew is false, or when load
     * refuses. A negative actorId takes the slot's own negative id.
     */
    static Action activateActor(int actorId, boolean forceNew) {
        short slotIndex = (short)freeHead;
        if (slotIndex < 0) {
            return null;
        } else {
            boolean alreadyActive = actorId >= 0 && !forceNew && actorSlotMap[actorId] >= 0;
            if (!alreadyActive && slots[slotIndex].load(slotIndex, actorId)) {
                if (actorId >= 0) {
                    actorSlotMap[actorId] = slotIndex;
                } else {
                    actorId = slots[slotIndex].spawnIndex = slotIds[slotIndex];
                }

                freeHead = nextActive[slotIndex];
                if (freeHead >= 0) {
                    prevActive[freeHead] = -1;
                }

                nextActive[slotIndex] = (short)activeHead;
                if (activeHead >= 0) {
                    prevActive[activeHead] = slotIndex;
                }

                activeHead = slotIndex;
                ++activeCount;
                // Only map actors get initState.
                if (actorId >= 0) {
                    slots[slotIndex].initState();
                }

                return slots[slotIndex];
            } else {
                return null;
            }
        }
    }

    /**
     * This moves a slot from the active list to the head of the free list. It returns null if
     * reset refuses or if any exception is thrown.
     */
    static Action deactivateActor(int slotIndex) {
        try {
            if (!slots[slotIndex].reset()) {
                return null;
            } else {
                int actorId = slots[slotIndex].spawnIndex;
                if (actorId >= 0) {
                    actorSlotMap[actorId] = -1;
                } else {
                    // Moving the id down by 64 keeps its low six bits, so slot 5 goes from -69 to
                    // -133, and 133 & 63 is still 5. The old id then no longer matches in
                    // actorIdToSlot.
                    slotIds[slotIndex] -= 64;
                }

                if (prevActive[slotIndex] >= 0) {
                    nextActive[prevActive[slotIndex]] = nextActive[slotIndex];
                } else {
                    activeHead = nextActive[slotIndex];
                }

                if (nextActive[slotIndex] >= 0) {
                    prevActive[nextActive[slotIndex]] = prevActive[slotIndex];
                }

                prevActive[slotIndex] = -1;
                nextActive[slotIndex] = (short)freeHead;
                if (freeHead >= 0) {
                    prevActive[freeHead] = (short)slotIndex;
                }

                freeHead = slotIndex;
                --activeCount;
                return slots[slotIndex];
            }
        } catch (Exception unloadFailure) {
            return null;
        }
    }

    private static int actorIdToSlot(int actorId) {
        if (actorId >= 0) {
            return actorSlotMap[actorId];
        } else {
            // negative ids encode the slot index in their low six bits
            int i = -actorId & 63;
            // A stale negative id from an earlier use of the same slot fails this check and gives
            // -1.
            if (actorId == slotIds[i]) {
                return i;
            }

            return -1;
        }
    }

    /**
     * This returns the first of the first groupCount groups that lists actorId, or -1. groupMemberCounts
     * gives each group's item count.
     */
    static int findGroupOf(int actorId) {
        for(int layerIndex = 0; layerIndex < groupCount; ++layerIndex) {
            for(int termIndex = 0; termIndex < groupMemberCounts[layerIndex]; ++termIndex) {
                if (groupMemberIds[layerIndex][termIndex] == actorId) {
                    return layerIndex;
                }
            }
        }

        return -1;
    }

    private static void resetCamera() {
        focusPriorityX = 0;
        focusPriorityY = 0;
        focusTargetX = -1;
        focusTargetY = -1;
        viewX = 0;
        viewY = 0;
    }

    /**
     * Slots are reset before actorSlotMap is cleared for ids 0..levelActorCount-1, so afterwards no map
     * entry points at a freed slot.
     */
    private static void resetGame() {
        clipDirty = true;
        resetActors();
        Action.finished = false;
        animTick = 0;

        for(int i = 0; i < levelActorCount; ++i) {
            actorSlotMap[i] = -1;
        }

        activeGroup = -1;
        groupStep = -1;
        groupActorId = -1;
        activeEntity = null;
        groupActive = false;
        resetCamera();
        shaking = false;
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
    }

    private static void updateFrame() {
        Action.tickSlowdown();

        for(int x = activeHead; x >= 0; x = nextSlot) {
            // The next link is read before the update because an actor that deactivates itself has
            // its nextActive entry rewritten to the old free list head.
            nextSlot = nextActive[x];
            Action entity = slots[x];
            // With sceneRunning set during a group, only members of the active group tick. With
            // neither set, every actor updates. Any other mix leaves the actors idle.
            if (sceneRunning && entity.groupMember >= 0 && groupActive) {
                for(int n = 0; n < groupMemberCounts[activeGroup]; ++n) {
                    if (groupMemberIds[activeGroup][n] == entity.spawnIndex) {
                        entity.followPath();
                    }
                }
            } else if (!sceneRunning && !groupActive) {
                entity.update();
            }
        }

        if (activeGroup >= 0) {
            // A negative groupStep means the group has not started yet. Clear groupMember on every
            // active actor, then bring in each member, forcing activation of map actors that have
            // no slot.
            if (groupStep < 0) {
                for(int x = activeHead; x >= 0; x = nextActive[x]) {
                    slots[x].groupMember = -1;
                }

                groupStep = 0;
                groupTimer = 0;

                for(int x = 0; x < groupMemberCounts[activeGroup]; ++x) {
                    short actorId = groupMemberIds[activeGroup][x];
                    Action entity;
                    int slotIndex = actorIdToSlot(actorId);
                    if (slotIndex < 0) {
                        if (actorId >= 0) {
                            entity = activateActor(actorId, true);
                        } else {
                            entity = null;
                        }
                    } else {
                        entity = slots[slotIndex];
                    }
                    // a member that could not be brought in (no free slot, a stale id) sits the group out
                    if (entity == null) {
                        continue;
                    }

                    entity.groupMember = x;
                    entity.keyframe = 0;
                    entity.stepTimer = 0;
                    entity.followPath();
                }

                groupStep = 1;
                groupTimer = 3;
                groupActive = true;
                groupActive = true;
            } else {
                groupTimer += 3;
                // Step 1 is set on the starting frame. With groupLengths 4 the group ends three frames
                // later, when groupStep reaches 4 and groupTimer is 12.
                if (++groupStep >= groupLengths[activeGroup]) {
                    activeGroup = -1;
                    groupStep = -1;
                    short slot;
                    // groupActorId must be a valid map actor id here, because it indexes
                    // actorSlotMap and actorFlags.
                    if ((slot = actorSlotMap[groupActorId]) >= 0) {
                        actorFlags[groupActorId] |= 64;
                        deactivateActor(slots[slot].id);
                    }

                    groupActorId = -1;
                    activeEntity = null;
                    groupActive = false;
                    sceneRunning = false;
                    lockedActorId = -1;
                }
            }
        }

        // activate actors entering the view, release those leaving it
        for(int x = 0; x < levelActorCount; ++x) {
            int flags = actorFlags[x];
            if (actorSlotMap[x] < 0) {
                // && binds tighter than ||, so the locked actor is activated whatever its
                // visibility and flags 4, 8 and 16 are, as long as flag 1024 is clear.
                if (((flags & 16) != 0 || Codec.intersects(viewRect, readActorRect(x, Action.scratchBox))) && (flags & 4) == 0 && (flags & 1024) == 0 && (flags & 8) != 0 || lockedActorId == x && (flags & 1024) == 0) {
                    Action entity = activateActor(x, false);
                    if (isFlagSet() && isFoeType(entity)) {
                        deactivateActor(entity.id);
                    }
                }
            } else {
                int slotIndex;
                Action entity;
                // Foe types stay active out of view. Other actors are released once their
                // rectangle leaves the view, unless flag 16 is set.
                if ((flags & 16) == 0 && !Codec.intersects(viewRect, readActorRect(x, Action.scratchBox)) && (slotIndex = actorIdToSlot(x)) >= 0 && !isFoeType(entity = slots[slotIndex])) {
                    deactivateActor(entity.id);
                }
            }
        }

        if (mapNumber != 0) {
            int camX;
            int camY;
            if (sceneRunning) {
                camX = focusPriorityX < 0 ? focusTargetX : activeEntity.xPos >> 8;
                camY = focusPriorityY < 0 ? focusTargetY : activeEntity.yPos >> 8;
            } else {
                camX = focusPriorityX < 0 ? focusTargetX : Action.hero.xPos >> 8;
                camY = focusPriorityY < 0 ? focusTargetY : Action.hero.yPos >> 8;
            }

            // Centre the 240-pixel-wide view on the target, then clamp it to the map. The upper
            // clamp runs last, so a map narrower than 240 pixels gives a negative camX. For
            // example, 40 columns of 16 pixels make 640, which keeps camX within 0..400.
            camX -= 120;
            if (camX <= 0) {
                camX = 0;
            }

            if (camX >= layerWidthPx[0] - 240) {
                camX = (layerCols[0] << 4) - 240;
            }

            if (screenId != 17) {
                // Except on screen 17, the vertical centre sits 19 pixels below half the view.
                // With viewHeight 200 the offset is 119 instead of 100.
                camY -= (Layout.viewHeight + 38) / 2;
            } else {
                camY -= Layout.viewHeight / 2;
            }

            if (camY <= 0) {
                camY = 0;
            }

            if (camY >= layerHeightPx[0] - Layout.viewHeight) {
                camY = (layerRows[0] << 4) - Layout.viewHeight;
            }

            viewX = camX;
            viewY = camY;
            if (shaking) {
                // shake() sets a count of 4, which gives five frames of offset (-4, +4, -4, +4,
                // -4) before shaking turns false.
                shaking = --shakeCount >= 0;
                shakeStep = -shakeStep;
                viewY += shakeStep;
            }

            // The view rectangle is taken after the shake, so the next frame's visibility test
            // uses the shaken view.
            viewRect[0] = (short)viewX;
            viewRect[1] = (short)viewY;
            viewRect[2] = (short)(viewX + 240);
            viewRect[3] = (short)(viewY + Layout.viewHeight);
            centerX = viewX + 120;
            centerY = viewY + Layout.viewHeight / 2;
            viewRect[0] = (short)viewX;
            viewRect[1] = (short)viewY;
            viewRect[2] = (short)(viewX + 240);
            viewRect[3] = (short)(viewY + Layout.viewHeight);
            centerX = viewX + 120;
            centerY = viewY + Layout.viewHeight / 2;
            // Focus requests last one frame. A caller must set a negative priority every frame for
            // focusTargetX and focusTargetY to steer the camera.
            focusPriorityX = 0;
            focusPriorityY = 0;
            focusTargetX = -1;
            focusTargetY = -1;
        }

        int x = activeHead;
        while (x >= 0) {
            short next = nextActive[x];
            Action entity = slots[x];
            x = next;
            if (isDepthSorted(entity) && !needsRefresh && mapNumber != 0) {
                // The sort key is screen-relative y plus 20. Hidden classes keep whatever key they
                // had.
                entity.displayId = (entity.yPos >> 8) - viewY + 20;
            }
        }

        if (!needsRefresh && mapNumber != 0) {
            clipDirty = false;
            screenGraphics.setColor(4934475);
            screenGraphics.setClip(0, 0, 0, 0);
            screenGraphics.fillRect(0, 0, 0, 0);
        }

        if (activeEntity != null && groupActive) {
            int targetX = activeEntity.xPos >> 8;
            // A lower priority value wins, so this request for the group's active entity is kept
            // only if nothing below -5 is pending. The camera reads it on the next frame.
            if (-5 < focusPriorityX) {
                focusPriorityX = -5;
                focusTargetX = targetX;
            }

            int targetY = activeEntity.yPos >> 8;
            if (-5 < focusPriorityY) {
                focusPriorityY = -5;
                focusTargetY = targetY;
            }
        }

        animTick++;
    }

    static void shake() {
        viewX = 0;
        shakeStep = 4;
        shaking = true;
        shakeCount = 4;
        Main.setShake();
    }

    private static void drawGameScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (!needsRefresh && mapNumber != 0) {
            Graphics g = screenGraphics;
            screenGraphics.setClip(0, 0, 240, 100);
            // The tile count is the quotient plus one, unless the map is exactly one tile wide.
            // For example, a 640-pixel map over 320-wide tiles gives 3.
            int tiles = (layerCols[0] << 4) / bgTileA.getWidth();
            if (layerCols[0] << 4 != bgTileA.getWidth()) {
                ++tiles;
            }

            int drawX;
            for(byte col = 0; col < tiles; ++col) {
                // The far layer scrolls at half the view speed and is clipped to the top 100 rows.
                // Tiles entirely outside 0..240 are skipped, and anchor 20 is TOP | LEFT.
                drawX = 0 + col * bgTileA.getWidth() - (viewX >> 1);
                if (drawX >= 0 - bgTileA.getWidth() && drawX <= 240) {
                    g.drawImage(bgTileA, drawX, 0, 20);
                }
            }

            resetClip();
            screenGraphics.setClip(0, 0, 240, 320);
            tiles = (layerCols[0] << 4) / bgTileB.getWidth();
            if (layerCols[0] << 4 != bgTileB.getWidth()) {
                ++tiles;
            }

            for(byte col = 0; col < tiles; ++col) {
                // The near layer scrolls with the view.
                drawX = 0 + col * bgTileB.getWidth() - viewX;
                if (drawX >= 0 - bgTileB.getWidth() && drawX <= 240) {
                    screenGraphics.drawImage(bgTileB, drawX, 0, 20);
                }
            }
        } else {
            tileImage(screenGraphics, backTileImage, 0, 0, 240, 320);
            ++playTimeFrames;
        }

        // build the draw list of active actors ordered by sort key
        int head = -1;

        for(int slot = activeHead; slot >= 0; slot = nextActive[slot]) {
            int key = slots[slot].displayId;
            if (key >= 0) {
                int cur = head;
                int prev = -1;

                // This inserts into a singly linked list sorted by ascending key. A new slot goes
                // in front of existing entries with the same key, and only keys of 0 or more enter
                // the list.
                for(; cur >= 0 && slots[cur].displayId < key; cur = drawNext[cur]) {
                    prev = cur;
                }

                if (prev < 0) {
                    head = slot;
                } else {
                    drawNext[prev] = (short)slot;
                }

                drawNext[slot] = (short)cur;
            }
        }

        nextSlot = head;
        int tipDrawn = 0;

        while (nextSlot >= 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            // A displayId above 20 means the actor's y is below the view top. The flash is therefore
            // drawn once, between the actors at or above that line and the rest.
            if (slots[nextSlot].displayId > 20 && tipDrawn == 0 && Action.flashPending) {
                Action.drawFlash(screenGraphics);
                tipDrawn = 1;
            }

            // Bonus classes keep their place in the draw list but are not drawn here.
            if (!isPortraitType(slots[nextSlot].type)) {
                slots[nextSlot].draw(graphics);
            }

            nextSlot = drawNext[nextSlot];
        }

        resetClip();
        if (screenId != 8 && screenId != 10) {
            drawEffects();
        }

    }

    private static void drawEffects() {
        Bubble effect;
        for(short x = 0; x < effects.size(); ++x) {
            effect = (Bubble)effects.elementAt(x);
            // Kinds 7 and 8 are never drawn here. Kinds 5 and 9 are handled by the second pass.
            if (effect.kind != 5 && effect.kind != 9 && effect.kind != 7 && effect.kind != 8) {
                effect.draw(screenGraphics);
                if (effect.isFinished()) {
                    effects.removeElementAt(x--);
                }
            }
        }

        // only the first effect of kind 5 or 9 is drawn
        for(short n = 0; n < effects.size(); ++n) {
            effect = (Bubble)effects.elementAt(n);
            if (effect.kind == 5 || effect.kind == 9) {
                effect.draw(screenGraphics);
                if (effect.isFinished()) {
                    effects.removeElementAt(n);
                }
                break;
            }
        }

    }

    static boolean isDepthSorted(Action entity) {
        for(byte i = 0; i < fixedOrderTypes.length; ++i) {
            if (entity.type == fixedOrderTypes[i]) {
                return false;
            }
        }

        return true;
    }

    static boolean isFoeType(Action entity) {
        for(byte t = 0; t < foeTypes.length; ++t) {
            if (entity.type == foeTypes[t]) {
                return true;
            }
        }

        return false;
    }

    static boolean isPortraitType(int type) {
        for(byte i = 0; i < portraitTypes.length; ++i) {
            if (type == portraitTypes[i]) {
                return true;
            }
        }

        return false;
    }

    static boolean isPartyType(int type) {
        for(byte i = 0; i < partyTypes.length; ++i) {
            if (type == partyTypes[i]) {
                return true;
            }
        }

        return false;
    }

    static boolean isFlagSet() {
        if ((0 & 1 << subLevelIndex) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int tileIndexOf(int x, int y) {
        // This gives a row-major index into layer 2, or -1 outside it. With 30 columns, (4, 2)
        // gives 64.
        return x >= 0 && x < layerCols[2] && y >= 0 && y < layerRows[2] ? y * layerCols[2] + x : -1;
    }

    /**
     * actorRects holds four shorts per actor, so actor 3 reads entries 12 to 15.
     */
    static short[] readActorRect(int actorId, short[] rect) {
        rect[0] = actorRects[actorId << 2];
        rect[1] = actorRects[(actorId << 2) + 1];
        rect[2] = actorRects[(actorId << 2) + 2];
        rect[3] = actorRects[(actorId << 2) + 3];
        return rect;
    }

    public GameCanvas() {
        this.cursorIndex = -1;
        this.firstRun = false;
        this.confirming = false;
        this.confirmPending = false;
        this.menuItems = new String[]{"新游戏", "继续游戏"};
        this.exitRequested = false;
        this.townTabScreens = new short[]{30, 31, 39, 43};
        this.mapTabScreens = new short[]{30, 31, 39, 43};
        this.keyIndex = 4;
        this.exitPending = false;
        this.tickAccum = 0;
        SaveStore.loadRecords();
        resetSlots();
        SaveStore.loadRecord(1);
        this.loadResourceNames();
        loadProperties();
        gangStrImage = loadImage("/str_gang.img");
        slashImage = gangStrImage;
        loadLogoResources();
        setUpParty();
        changeScreen(0);
        setFullScreenMode(true);
    }

    private void loadResourceNames() {
        DataInputStream dataInputStream = null;

        try {
            // The format is a short count followed by that many UTF strings. On failure, sheetNames
            // and images may stay null or be partly filled.
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/sGLIName.bin"));
            short resourceNum = dataInputStream.readShort();
            sheetNames = new String[resourceNum];
            // sheetCount is a byte, so more than 127 names would wrap it while the arrays keep
            // their full size.
            images = new Image[sheetCount = (byte)resourceNum];

            for(int index = 0; index < resourceNum; ++index) {
                sheetNames[index] = dataInputStream.readUTF();
            }

            dataInputStream.close();
        } catch (Exception readFailure) {
            // missing or damaged name table: the stream is closed below
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException closeFailure) {
                    closeFailure.printStackTrace();
                }
            }

        }

    }

    /**
     * The pool is fixed at 60 actors and must exist before resetActors or activateActor runs. This
     * also starts the frame thread.
     */
    final void initActorPool() {
        slots = new Action[60];
        nextActive = new short[60];
        prevActive = new short[60];
        drawNext = new short[60];
        slotIds = new int[60];

        for(int i = 0; i < 60; ++i) {
            slots[i] = new Action();
        }

        resetActors();
        loadStep = 0;
        (new Thread(this)).start();
    }

    public final void run() {
        while(!quitRequested) {
            frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();

            // Each frame takes at least 80 ms. The wait also ends if the clock goes backwards.
            do {
                Thread.yield();
            } while(System.currentTimeMillis() < frameStart + 80L && System.currentTimeMillis() >= frameStart);
        }

        Main.m_midlet.destroyApp(true);
    }

    protected final void hideNotify() {
        this.paused = true;
        long time = System.currentTimeMillis();
        // A hide within 2000 ms of the last handled one only sets paused.
        if (time - lastHideTime > 2000L) {
            if (screenId == 8) {
                // The game pauses to screen 9 only from screen 8, outside a group running with
                // sceneRunning, and only when state flag 1 is clear. Otherwise only the music stops.
                if (!sceneRunning || !groupActive) {
                    if (!isFlagSet(1)) {
                        // firstChoice is false while changeScreen runs and is restored afterwards.
                        boolean savedChoice = firstChoice;
                        stopMusic();
                        firstChoice = false;
                        changeScreen(9);
                        gameMenuTab = 0;
                        cursorRow = 0;
                        actionCode = 0;
                        confirm = false;
                        menuChoice = 1;
                        firstChoice = savedChoice;
                    } else {
                        stopMusic();
                    }
                } else {
                    stopMusic();
                }
            } else {
                stopMusic();
            }

            lastHideTime = time;
        }

    }

    protected final void showNotify() {
    }

    /**
     * This keeps the previous screen, restarts the frame delay and load step, runs the per-screen
     * setup, and then updates the music.
     */
    static void changeScreen(int newScreen) {
        previousScreen = (byte)screenId;
        screenId = newScreen;
        frameDelay = 0;
        loadStep = 0;
        switch(screenId) {
            case 4:
                helpFirstPage = 0;
                helpPageTotal = 9;
                helpClipHeight = 86;
                lineCount = helpPageTotal;
                helpPageCount = helpPageTotal;
                clipHeight = helpClipHeight;
                helpPage = helpFirstPage;
                break;
            case 9:
            case 25:
            case 29:
                initStatusSprites();
                break;
            case 12:
                resetHelpTextPage();
                break;
            case 26:
                Level.updateLocks();
                break;
            default:
                break;
        }

        updateMusic();
        System.gc();
    }

    private static void resetToMenu() {
        initStatusSprites();
        gridTab = 0;
        actionMode = 0;
        listBagTab(gridTab);
        cursorX = 0;
        columnOffset = 0;
        columnSel = 0;
        menuChoice = 0;
        changeScreen(25);
    }

    private static int tickCount = 0;
    private static String[] texts;
    static int[] mapValues;
    static short[] entityOrder;
    private static int levelIndex;
    private static int levelTimer;
    private static short[] tileBuffer;
    private static int scrollOffset;
    private static short[] lastTargetRect = new short[4];
    static short selectedIndex = -1;
    static short[] scratchRect;
    static Image hpImage;
    static byte hpWidth;
    static byte hpHeight;
    static Image mpImage;
    static byte mpWidth;
    static Image hpMpLabelImage;
    static byte hpMpLabelWidth;
    static byte hpMpLabelHeight;
    static Image expImage;
    static short expBarWidth;
    static short expHeight;
    static Image numberImage;
    static Image critNumberImage;
    static Image partyHitNumberImage;
    static Action portrait;
    // Screen positions of the HUD frames and of their stat bars
    private static short[][] portraitPositions = {{21, 303}, {97, 303}, {175, 303}};
    private static short[][] barPositions = {{33, 285}, {112, 285}, {190, 285}};
    static Image missImage;
    private static Image monsterHpImage;
    private static byte monsterHpCapWidth;
    private static byte monsterHpHeight;
    private static Image monsterHpBackImage;
    private static Image bossHpImage;
    private static byte bossHpCapWidth;
    private static byte bossHpHeight;
    private static Image bossHpBackImage;
    static Image[] taskOverImages;
    static Image[] messageBoxImages;
    static boolean drawingHud;
    private static int menuSelection = 0;
    private static byte blinkCounter;
    private static byte menuBounce;
    private static boolean menuBounceDown;
    private static byte targetAnimState;
    private static boolean eventTriggered;
    // X position right after the last number drawn
    private static int numberEndX;
    static int subState;
    private static Image targetMarkerImage;
    private static byte menuChoice;
    private static Button[] hudAnimations;
    private static Button[] effectAnimations;
    private static Button cursorAnimation;
    // Pairs of (slot type, id + 1) for every quick slot
    static short[] quickSlots;
    static Button activeAnimation;
    private static short menuTimer;
    static StatusTimer[] statusTimers;
    private static int menuFrame;
    private static Image slashImage;
    private static Image alertImage;
    private static Image hudFrameImage;
    static Image[] digitImages;
    private static byte slotWidth;
    private static Image[] slotBackImages;
    private static Image skillIcons;
    private static int touchX;
    private static int touchY;
    private static int[][] menuButtons;
    private static String[] eventArgs;
    static boolean hudHidden;
    static byte[][][] hudFrameData;
    private static Image softKeyImage;

    static void runEvent(int index) {
        int eventIndex = Integer.parseInt(eventArgs[index]);
        Settings.eventRunning = true;
        ScriptEvent event;
        switch ((event = Settings.events[eventIndex]).type) {
            case 0:
                {
                    int x = -1;
                    short y = -1;
                    int group = ScriptEvent.resolveGroup(event.target);
                    boolean facingLeft = false;
                    if (group != -1) {
                        short next;
                        // When several entities share the group, the last one in list order sets
                        // the position. x and y stay -1 when none match or the target has no
                        // group.
                        for (int current = activeHead; current >= 0; current = next) {
                            next = nextActive[current];
                            Action entity;
                            if ((entity = slots[current]).type == group) {
                                entity.getBox(0, Action.scratchBox);
                                // Entity x is fixed point with 8 fraction bits, so shifting right
                                // by 8 gives pixels; 0x1400 becomes 20.
                                x = entity.xPos >> 8;
                                y = Action.scratchBox[1];
                                facingLeft = entity.flipX;
                            }
                        }
                    }
                    // x comes from the entity origin, but y is the top of its bounds, so the
                    // dialogue anchors above the speaker.
                    Bubble dialogue = new Bubble(event.script, event.point, x, y, facingLeft);
                    effects.addElement(dialogue);
                    // This returns rather than breaks, and Settings.eventRunning was already set
                    // above.
                    changeScreen(10);
                    return;
                }
            case 1:
                if (event.overlayId() != -1) {
                    // The overlay is created, stored and shown before the map change, so it is
                    // already on screen while the new map loads.
                    Level.startTask(activeTask = Level.findById(event.overlayId()));
                }
                // The stored entry point is passed one lower, so a stored 1 selects index 0.
                setPendingStage(event.mapId, event.point - 1);
                break;
            default:
                break;
        }
    }

    private void unloadHud() {
        resetGame(true);
        hpImage = null;
        mpImage = null;
        hpMpLabelImage = null;
        expImage = null;
        numberImage = null;
        critNumberImage = null;
        partyHitNumberImage = null;
        missImage = null;
        monsterHpImage = null;
        monsterHpBackImage = null;
        bossHpImage = null;
        bossHpBackImage = null;
        clearArray(taskOverImages);
        taskOverImages = null;
        clearArray(hudAnimations);
        hudAnimations = null;
        clearArray(effectAnimations);
        effectAnimations = null;
        cursorAnimation = null;
        activeAnimation = null;
        hudFrameData = null;
    }

    private static void loadHud() {
        // Scene type 0 uses no HUD art, so nothing is loaded. paintHud takes the menu path for
        // that scene and never touches these images.
        if (mapNumber == 0) {
            return;
        }
        // Widths and heights are kept in bytes, so values above 127 wrap negative. The HP and MP
        // strips hold three stacked rows, so one row is a third of the height.
        hpWidth = (byte) (hpImage = loadImage("/Play_HP.img")).getWidth();
        hpHeight = (byte) (hpImage.getHeight() / 3);
        mpWidth = (byte) (mpImage = loadImage("/Play_MP.img")).getWidth();
        mpHeight = (byte) (mpImage.getHeight() / 3);
        hpMpLabelWidth = (byte) (hpMpLabelImage = loadImage("/Play_HPMPSTR.img")).getWidth();
        // The label strip holds two stacked rows.
        hpMpLabelHeight = (byte) (hpMpLabelImage.getHeight() >> 1);
        expImage = loadImage("/Play_Exp.img");
        expBarWidth = 222;
        expHeight = (short) expImage.getHeight();
        // All three number slots share the one image; replacing one does not change the others.
        critNumberImage = numberImage = loadImage("/Num_3.img");
        partyHitNumberImage = numberImage;
        missImage = loadImage("/Miss.img");
        monsterHpCapWidth = (byte) (monsterHpImage = loadImage("/Monset_Hp.img")).getWidth();
        monsterHpHeight = (byte) monsterHpImage.getHeight();
        monsterHpBackImage = loadImage("/Monset_Hp_Back.img");
        bossHpCapWidth = (byte) (bossHpImage = loadImage("/boss_HP.img")).getWidth();
        bossHpHeight = (byte) bossHpImage.getHeight();
        bossHpBackImage = loadImage("/boss_HP_Back.img");
        hudFrameImage = loadImage("/Play_Frame.img");
        alertImage = loadImage("/Play_Alert.img");
        taskOverImages = new Image[3];
        for (byte i = 0; i < taskOverImages.length; i++) {
            // TaskOver files are numbered from 1, while the Msg_B files below start at 0.
            taskOverImages[i] = loadImage(new StringBuffer().append("/TaskOver_").append(i + 1).append(".img").toString());
        }
        messageBoxImages = new Image[3];
        for (byte i = 0; i < messageBoxImages.length; i++) {
            messageBoxImages[i] = loadImage(new StringBuffer().append("/Msg_B_").append(i).append(".img").toString());
        }
    }

    private static void initHud() {
        prepareScene();
        if (mapNumber == 0) {
            return;
        }
        // Screen coordinates are shifted left by 8 into entity fixed point; 21 becomes 5376.
        portrait = Action.create(11, 0, portraitPositions[0][0] << 8, portraitPositions[0][1] << 8, false);
    }

    /**
     * Starts the HUD of a newly loaded scene: a target kept from the last scene would point at a
     * recycled slot, and the frame alert timers (0 player, 2 target) start cleared.
     */
    private static void prepareScene() {
        Action.target = null;
        targetAnimState = 0;
        statusTimers = new StatusTimer[portraitPositions.length];
        for (byte i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = new StatusTimer();
        }
    }

    private void paintHud() {
        if (needsRefresh) {
            return;
        }
        if (mapNumber == 0) {
            if (screenId == 8) {
                // menuBounce ping-pongs between 0 and 4, reversing at each end.
                if (!menuBounceDown) {
                    if (++menuBounce > 4) {
                        menuBounce = 4;
                        menuBounceDown = !menuBounceDown;
                    }
                } else if (--menuBounce < 0) {
                    menuBounce = 0;
                    menuBounceDown = !menuBounceDown;
                }
            }
            short index = 0;
            // Only the first dialogue of kind 10 is drawn each frame, and the loop stops there. It
            // is removed once finished, and the next one shows on a later frame.
            while (index < effects.size()) {
                Bubble dialogue;
                if ((dialogue = (Bubble) effects.elementAt(index)).kind != 10) {
                    index++;
                    continue;
                }
                dialogue.draw(screenGraphics);
                if (dialogue.isFinished()) {
                    effects.removeElementAt(index);
                }
                break;
            }
            if (screenId == 8) {
                // Key 260 or the area at 69,292 steps the selection down, and key 1032 or the area
                // at 149,292 steps it up. Both wrap within 0..3, and the confirm key is only
                // checked when neither moved.
                if (!isHeld(260) && !pointInRect(touchX, touchY, 69, 292, 22, 18)) {
                    if (!isHeld(1032) && !pointInRect(touchX, touchY, 149, 292, 22, 18)) {
                        if (isHeld(1049088)) {
                            switch (menuSelection) {
                                case 0:
                                    menuChoice = 2;
                                    changeScreen(27);
                                    break;
                                case 1:
                                    changeScreen(29);
                                    break;
                                case 2:
                                    // Option 2 needs story state 25. Below that it shows the locked
                                    // dialogue and keeps the current mode.
                                    if (Settings.state < 25) {
                                        Bubble.addLockedNotice();
                                        break;
                                    }
                                    changeScreen(28);
                                    menuChoice = 1;
                                    break;
                                case 3:
                                    menuTimer = 0;
                                    TextScroller.reset();
                                    changeScreen(26);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (++menuSelection > 3) {
                        menuSelection = 0;
                    }
                } else if (--menuSelection < 0) {
                    menuSelection = 3;
                }
                // Tapping a button selects it first; tapping it again activates it
                if (pointInRect(touchX, touchY, menuButtons[0][0], menuButtons[0][1], menuButtons[0][2], menuButtons[0][3])) {
                    if (menuSelection != 0) {
                        menuSelection = 0;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                changeScreen(27);
                                break;
                            case 1:
                                changeScreen(29);
                                break;
                            case 2:
                                if (Settings.state < 25) {
                                    Bubble.addLockedNotice();
                                    break;
                                }
                                changeScreen(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                TextScroller.reset();
                                changeScreen(26);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (pointInRect(touchX, touchY, menuButtons[1][0], menuButtons[1][1], menuButtons[1][2], menuButtons[1][3])) {
                    if (menuSelection != 1) {
                        menuSelection = 1;
                    } else {
                        // menuSelection is 1 here, so only case 1 can run. The same holds for each
                        // tapped button below.
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                changeScreen(27);
                                break;
                            case 1:
                                changeScreen(29);
                                break;
                            case 2:
                                changeScreen(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                TextScroller.reset();
                                changeScreen(26);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (pointInRect(touchX, touchY, menuButtons[2][0], menuButtons[2][1], menuButtons[2][2], menuButtons[2][3])) {
                    if (menuSelection != 2) {
                        menuSelection = 2;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                changeScreen(27);
                                break;
                            case 1:
                                changeScreen(29);
                                break;
                            case 2:
                                if (Settings.state < 25) {
                                    Bubble.addLockedNotice();
                                    break;
                                }
                                changeScreen(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                TextScroller.reset();
                                changeScreen(26);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (pointInRect(touchX, touchY, menuButtons[3][0], menuButtons[3][1], menuButtons[3][2], menuButtons[3][3])) {
                    if (menuSelection != 3) {
                        menuSelection = 3;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                changeScreen(27);
                                break;
                            case 1:
                                changeScreen(29);
                                break;
                            case 2:
                                changeScreen(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                TextScroller.reset();
                                changeScreen(26);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // menuFrame advances only while screenId is 8.
                menuFrame++;
            }
            return;
        }
        drawingHud = true;
        // Scene type 1 with subtype 2 or 10 never keeps the target display on.
        if (mapNumber == 1 && (subLevelIndex == 2 || subLevelIndex == 10) && Settings.showTarget) {
            Settings.showTarget = false;
        }
        // blinkCounter is a byte, so it wraps past 127 and is reset to 0. The alerts below show on
        // frames where counter % 10 is 5..9, half of every ten frames.
        if (++blinkCounter < 0) {
            blinkCounter = 0;
        }
        screenGraphics.setColor(16764779);
        screenGraphics.fillRoundRect(0, 243, 240, 85, 8, 8);
        screenGraphics.setColor(6763042);
        screenGraphics.fillRoundRect(8, 244, 226, 10, 4, 4);
        screenGraphics.setColor(577370);
        screenGraphics.fillRoundRect(5, 258, 78, 45, 4, 4);
        screenGraphics.setColor(13532473);
        screenGraphics.fillRoundRect(163, 283, 76, 19, 4, 4);
        screenGraphics.setColor(5909512);
        screenGraphics.fillRoundRect(33, 285, 42, 6, 4, 4);
        screenGraphics.fillRoundRect(33, 295, 42, 6, 4, 4);
        screenGraphics.fillRoundRect(190, 285, 42, 6, 4, 4);
        screenGraphics.fillRoundRect(190, 295, 42, 6, 4, 4);
        screenGraphics.setColor(10243336);
        screenGraphics.fillRoundRect(182, 303, 58, 17, 4, 4);
        if (Action.hero != null) {
            Action.hero.stats.drawBars(screenGraphics, 0 + barPositions[0][0], 0 + barPositions[0][1]);
            Action.hero.stats.drawExpBar(screenGraphics, 10, 245);
            Graphics graphics = screenGraphics;
            for (byte slot = 0; slot < quickSlotDigits.length; slot++) {
                // Slot x steps by slotWidth + 1. With slotWidth 24, slot 2 draws its back at 87 +
                // 50 + 9 = 146.
                graphics.drawImage(slotBackImages[0], 87 + slot * (slotWidth + 1) + 9, 258, 20);
                drawNumber(digitImages[3], quickSlotDigits[slot], 89 + slot * (slotWidth + 1), 260, 0, 0, graphics);
                // Each slot uses two entries: type at slot*2 and id + 1 at slot*2 + 1. An id of 0
                // means the slot is empty.
                if (quickSlots[(slot << 1) + 1] != 0) {
                    int id = quickSlots[(slot << 1) + 1] - 1;
                    // Type 1 is an inventory item. Any other type draws a 20x20 cell from a
                    // vertical icon strip, so id 3 reads from y = 60.
                    if (quickSlots[slot << 1] == 1) {
                        Cell bagCell;
                        if ((bagCell = findEntryById(id)) == null) {
                            // The item is gone, so the slot is cleared
                            quickSlots[slot << 1] = 0;
                            quickSlots[(slot << 1) + 1] = 0;
                        } else {
                            bagCell.item.draw(graphics, 96 + slot * (slotWidth + 1), 258);
                            // A stack count is shown only above 1, right-aligned so it ends at x
                            // 115 plus the slot offset.
                            if (bagCell.count > 1) {
                                drawNumber(digitImages[0], bagCell.count, 115 + slot * (slotWidth + 1), 271, 0, 1, graphics);
                            }
                        }
                    } else {
                        drawImageRegion(skillIcons, 0, 0 + id * 20, 20, 20, 0, 96 + slot * (slotWidth + 1), 258, 0);
                    }
                }
            }
            if (Action.taskFailed) {
                portrait.setAction(0, false);
            }
            portrait.draw(screenGraphics);
            screenGraphics.drawImage(hudFrameImage, 50, 260, 20);
            // statusTimers[0] blinks the alert beside the player frame, and statusTimers[2] blinks
            // it on the target side.
            if (statusTimers[0].remaining > 0 && blinkCounter % 10 > 4) {
                screenGraphics.drawImage(alertImage, 23, 294, 20);
            }
        }
        if (Settings.showTarget && Action.target != null) {
            Action.target.stats.drawTargetBars(screenGraphics, 0 + barPositions[2][0], 0 + barPositions[2][1]);
            screenGraphics.drawImage(targetMarkerImage, portraitPositions[2][0] - 10, portraitPositions[2][1] - 10 - 10 - 5, 20);
            Action.target.getBox(0, Action.scratchBoxB);
            if (!Codec.sameRect(lastTargetRect, Action.scratchBoxB)) {
                Math.abs(Action.scratchBoxB[3] - Action.scratchBoxB[1]);
            }
        }
        if (statusTimers[2].remaining > 0 && blinkCounter % 10 > 4) {
            screenGraphics.drawImage(alertImage, 180, 294, 20);
        }
        // Only the lower half of the soft key image is drawn, placed 15 pixels from the right edge
        // and 2 from the bottom of the 240x320 screen.
        drawImageRegion(softKeyImage, 0, softKeyImage.getHeight() / 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 2, 0,
                240 - softKeyImage.getWidth() - 15, 320 - softKeyImage.getHeight() / 2 - 2, 20);
        if (activeTask != null) {
            activeTask.drawScreen(screenGraphics, false);
        }
        if (Action.comboCount > 1) {
            switch (targetAnimState) {
                case 1:
                    if (((Button) null).finished) {
                        ((Button) null).setFrame(((Button) null).frameCount - 1, false);
                        targetAnimState = 2;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A combo count of 1 or less resets the state, so restartTargetAnim then has no effect
            // until something else sets it again.
            targetAnimState = 0;
        }
        if (isFlagSet(1)) {
            drawTutorialText(screenGraphics);
        }
        if (Action.taskFailed) {
            screenGraphics.drawImage(taskOverImages[2], 120, 160, 3);
        }
        ActorList.removeInactive();
        drawingHud = false;
    }

    static void restartTargetAnim() {
        // This only restarts an animation already in state 1 or 2; state 0 is left alone.
        if (targetAnimState == 2 || targetAnimState == 1) {
            targetAnimState = 1;
        }
    }

    static void markEvent(byte id) {
        if (!eventTriggered) {
            eventTriggered = true;
        }
    }

    // style: 0 monster back, 1 monster bar, 2 boss back, 3 boss bar
    static void drawHpBar(Graphics graphics, int x, int y, int width, byte style) {
        switch (style) {
            case 0:
                if (width > monsterHpCapWidth) {
                    graphics.drawImage(monsterHpBackImage, x, y, 20);
                    drawImageRegion(monsterHpBackImage, 0, 0, monsterHpCapWidth, monsterHpHeight, 2, x + width - monsterHpCapWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + monsterHpCapWidth, y, width - (monsterHpCapWidth << 1), monsterHpHeight);
                    graphics.setColor(5909512);
                    graphics.fillRect(x + monsterHpCapWidth, y + 1, width - (monsterHpCapWidth << 1), monsterHpHeight - 2);
                    return;
                }
                drawImageRegion(monsterHpBackImage, 0, 0, width, monsterHpHeight, 0, x, y, 20);
                return;
            case 1:
                if (width > monsterHpCapWidth) {
                    graphics.drawImage(monsterHpImage, x, y, 20);
                    drawImageRegion(monsterHpImage, 0, 0, monsterHpCapWidth, monsterHpHeight, 2, x + width - monsterHpCapWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + monsterHpCapWidth, y, width - (monsterHpCapWidth << 1), monsterHpHeight);
                    graphics.setColor(16735611);
                    graphics.fillRect(x + monsterHpCapWidth, y + 1, width - (monsterHpCapWidth << 1), monsterHpHeight - 2);
                    graphics.setColor(14550040);
                    graphics.fillRect(x + monsterHpCapWidth, y + 2, width - (monsterHpCapWidth << 1), monsterHpHeight - 4);
                    return;
                }
                drawImageRegion(monsterHpImage, 0, 0, width, monsterHpHeight, 0, x, y, 20);
                return;
            case 2:
                if (width > bossHpCapWidth) {
                    graphics.drawImage(bossHpBackImage, x, y, 20);
                    drawImageRegion(bossHpBackImage, 0, 0, bossHpCapWidth, bossHpHeight, 2, x + width - bossHpCapWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + bossHpCapWidth, y, width - (bossHpCapWidth << 1), bossHpHeight);
                    graphics.setColor(16764779);
                    graphics.fillRect(x + bossHpCapWidth, y + 1, width - (bossHpCapWidth << 1), bossHpHeight - 2);
                    graphics.setColor(525320);
                    graphics.fillRect(x + bossHpCapWidth, y + 2, width - (bossHpCapWidth << 1), bossHpHeight - 4);
                    return;
                }
                drawImageRegion(bossHpBackImage, 0, 0, width, bossHpHeight, 0, x, y, 20);
                return;
            case 3:
                if (width > bossHpCapWidth) {
                    graphics.drawImage(bossHpImage, x, y, 20);
                    drawImageRegion(bossHpImage, 0, 0, bossHpCapWidth, bossHpHeight, 2, x + width - bossHpCapWidth, y, 20);
                    graphics.setColor(525320);
                    graphics.fillRect(x + bossHpCapWidth, y, width - (bossHpCapWidth << 1), bossHpHeight);
                    graphics.setColor(16764779);
                    graphics.fillRect(x + bossHpCapWidth, y + 1, width - (bossHpCapWidth << 1), bossHpHeight - 2);
                    graphics.setColor(15689083);
                    graphics.fillRect(x + bossHpCapWidth, y + 2, width - (bossHpCapWidth << 1), bossHpHeight - 4);
                    graphics.setColor(14550057);
                    // The boss bar adds two fixed bands at rows 3..11 and 12..13, so its image is
                    // expected to be at least 14 pixels tall.
                    graphics.fillRect(x + bossHpCapWidth, y + 3, width - (bossHpCapWidth << 1), 9);
                    graphics.setColor(12387352);
                    graphics.fillRect(x + bossHpCapWidth, y + 12, width - (bossHpCapWidth << 1), 2);
                    return;
                }
                drawImageRegion(bossHpImage, 0, 0, width, bossHpHeight, 0, x, y, 20);
                break;
            default:
                break;
        }
    }

    // Draws a number from a strip of ten digit glyphs; align 0 = left, 1 = right, 2 = centered
    static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        if (align == 0) {
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                // The whole strip is drawn shifted left by digit * digitWidth, and the clip shows
                // just the one cell. Digit 7 with width 8 draws the strip at x - 56.
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            for (int i = digits.length() - 1; i >= 0; i--) {
                // Right alignment walks digits from last to first, with x as the right edge, so
                // the number ends at x.
                int left = x - digitWidth;
                int digit = digits.charAt(i) - 48;
                graphics.setClip(left, y, digitWidth, height);
                graphics.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (align == 2) {
            // Centering shifts by half the glyph width only, without spacing. Three digits 8 wide
            // start 12 left of x.
            x -= digits.length() * digitWidth / 2;
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        // For left and centered numbers this is the right end plus one spacing. For right-aligned
        // numbers it is the left end minus one spacing.
        numberEndX = x;
        // The clip is reset to the full 240x320 screen, so any clip the caller had set is lost.
        graphics.setClip(0, 0, 240, 320);
    }

    static void drawNumberClipped(Image image, int value, int x, int y, int spacing, int align, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        // Digits are copied as regions left to right with a fixed 1-pixel gap, and the clip is
        // left unchanged.
        for (int i = 0; i < digits.length(); i++) {
            drawImageRegion(image, (digits.charAt(i) - 48) * digitWidth, 0, digitWidth, height, 0, x, y, 0);
            x += digitWidth + 1;
        }
        numberEndX = x;
    }

    // Draws "current / max" with the slash image between the two numbers
    static int drawFraction(Image image, int current, int max, int x, int y, int spacing, int style, Graphics graphics, int slashOffsetY) {
        drawNumber(image, current, x, y, spacing, 0, graphics);
        // This leaves one more pixel before the slash. max starts one pixel after the slash, and
        // the result is the x right after max.
        numberEndX++;
        graphics.drawImage(slashImage, numberEndX, y + slashOffsetY, 20);
        drawNumber(image, max, numberEndX + slashImage.getWidth() + 1, y, spacing, 0, graphics);
        return numberEndX;
    }

    static int drawFractionText(int current, int max, int x, int y, int spacing, Graphics graphics) {
        String text = new StringBuffer().append("").append(current).append("/").append(max).toString();
        graphics.drawString(text, x, y, 20);
        return x + graphics.getFont().stringWidth(text);
    }

    private static int frameCount = 0;
    static boolean scriptRunning;
    private static String[] textLines;
    static byte sceneId;
    static Action[] actors;
    static short[] tileData;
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
    private static int stepCounter;
    private static int moveSpeed = 4;
    static boolean redrawAll;
    private static long resumeTime = 0L;
    static byte chapter;
    static byte section;
    private static byte returnState;
    private int lastState;
    static boolean repaintNeeded;
    private static boolean introPlayed;
    private static boolean inputLocked;
    private static int revealStep;
    private static int menuPage;
    private static int gradeIndex;
    private static int[][] revealGrid;
    private static Image largeTitleImage;
    private static Image okMainTitle;
    private static Image btnOk;
    private static Image btnBack;
    private static Image frameImage;
    private static Image arrowImage;
    static Image upDownArrowImage;
    private static Image pigIcon;
    private static byte menuCursor;
    private static byte menuScroll;
    /**
     * Each entry is a screen id that the main menu enters when that entry is confirmed.
     */
    private static short[] mainMenuScreens;
    private static byte menuRow;
    private static int scrollIndex;
    private static int[] scrollSteps;
    private static byte helpPageCount;
    private static byte helpPage;
    private static byte itemCount;
    private static byte pageIndex;
    private static byte settingsCursor;
    private static byte subMenuCursor;
    private static boolean browsing;
    private static boolean isHelp;
    private static byte fighterIndex;
    private static int bannerOffset;
    private static byte gridCursorRow;
    private static byte gridCursorColumn;
    private static byte gridPage;
    private static byte bagMode;
    private static int selectedCell;
    private static byte slotCursor;
    private static short deckCellIndex;
    private static byte equipMode;
    private static byte equipSlotIndex;
    private static byte equipSlotCount;
    private static boolean choosingItem;
    static Vector bagItems;
    static Stage stage;
    private static short taskScroll;
    private static byte bagCategory;
    private static Vector visibleItems;
    private static boolean equipping;
    static Fighter[] heroes;
    /**
     * Save slot data is kept in six parallel arrays indexed by slot number; deleting a slot resets
     * all six at once.
     */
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
    private static int[] eventQueue;
    private static int queueTail;
    private static int queueFront;
    private static int lastTabIndex;
    private static int[][] tabRects;
    static byte[][][] textTable;
    private static Image buttonImage;
    private static Image pageArrow;
    private static boolean panelAClosing;
    static boolean shakeOn;
    private static boolean panelBClosing;
    private static int arrowBounce;
    private static int saveSlotCursor;
    private static int listMode;
    private static int leftCount;
    private static int panelBOffset;
    private static byte popupCursor;
    private static byte popupMode;
    private static int popupIndex;
    private static int[] useOptions;
    private static int[] equippedOptions;
    private static int[] keyItemOptions;
    private static int[] filledSlotOptions;
    private static int[] emptySlotOptions;
    private static byte popupType;
    private static boolean showInfo;
    private static boolean discardConfirm;
    private static byte discardAmount;
    private static byte equipPopupType;

    /**
     * Each frame decodes key edges, handles pause, dispatches on screenId and advances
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
            if (queueTail == queueFront) {
                keys = keyState;
            } else {
                keys = eventQueue[queueFront];
                // Example: with head at 5 the next read moves it to (5 + 1) % 6 = 0.
                queueFront = (queueFront + 1) % 6;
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
                if (isHeld(1049088)) {
                    this.paused = false;
                    updateMusic();
                    resumeTime = System.currentTimeMillis();
                }
                if (isHeld(65536)) {
                    keyReleased(-6);
                } else if (isHeld(131072)) {
                    keyReleased(-7);
                }
                // Keys are cleared after the release replay above, so the resuming press is not
                // seen again by the paused state.
                resetInputState();
                return;
            }
            // Logs only on change, so the console gets one line per transition.
            if (this.lastState != screenId) {
                System.out.println(new StringBuffer().append("Staues=").append(screenId).toString());
                this.lastState = screenId;
            }
            switch (screenId) {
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
                        changeScreen(20);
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
                    drawStoryText(screenGraphics, 120, 185, 135, 2, 16777215);
                    screenGraphics.drawImage(largeTitleImage, 120, 10, 17);
                    // The page arrow is drawn with transform 3 at the bottom and 0 at the top. The
                    // first page shows only the lower arrow, the last page only the upper one, and
                    // pages in between show both. arrowBounce moves the two in opposite
                    // directions.
                    if (helpPage == 0) {
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 3, 120, 271 + bounce, 17);
                    } else if (helpPage == (byte) (helpPageCount - 1)) {
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 0, 120, 146 - bounce, 17);
                    } else {
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 0, 120, 146 - bounce, 17);
                        drawImageRegion(pageArrow, 0, 0, pageArrow.getWidth(), pageArrow.getHeight(), 3, 120, 271 + bounce, 17);
                    }
                    updateBounce();
                    drawSoftKeys(1);
                    if (isHeld(131072)) {
                        changeScreen(5);
                    } else if (isHeld(65) || pointInRect(touchX, touchY, 107, 144, 29, 8)) {
                        // Up keys or a tap on the upper arrow area step back a page. The index is
                        // clamped, not wrapped, at 0 and at helpPageCount - 1.
                        if (--helpPage < 0) helpPage = 0;
                    } else if (isHeld(4098) || pointInRect(touchX, touchY, 107, 270, 29, 8)) {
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
                        changeScreen(0);
                    }
                    break;
                }
                case 19: {
                    // Loading is spread over frames, one loadStep per paint, so the loading screen
                    // redraws between steps. Steps 0 and 10 do only their own work. Every other
                    // step, including 30, 35 and 40 after their image loads, also calls
                    // loadResources with the step number.
                    if (loadStep == 0) {
                        unloadHud();
                    } else if (loadStep == 10) {
                        loadFontFromResource("/menufont.bin");
                    } else {
                        if (loadStep == 30) {
                            pigIcon = loadImage("/pigicon.img");
                            banner = pigIcon;
                        } else if (loadStep == 35) {
                            largeTitleImage = loadImage("/largeTitle.img");
                            okMainTitle = loadImage("/okMainTitle.img");
                        } else if (loadStep == 40) {
                            btnOk = loadImage("/noTitleBox.img");
                            btnBack = loadImage("/okTitleBox.img");
                            frameImage = loadImage("/systemStr_main.img");
                            upDownArrowImage = loadImage("/pointupdown.img");
                            targetMarkerImage = upDownArrowImage;
                        }
                        loadImagesFor(loadStep);
                    }
                    drawLoadingScreen(screenGraphics);
                    ++loadStep;
                    // After step 99 the counter reaches 100 and the title state 1 begins.
                    if (loadStep >= 100) changeScreen(1);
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
                    gfx.drawImage(largeTitleImage, 120, 60, 17);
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
                        changeScreen(5);
                        if (!introPlayed) introPlayed = true;
                    } else if (consumeClick()) {
                        gradeIndex = 0;
                        initMainMenu();
                        inputLocked = true;
                        changeScreen(5);
                        if (!introPlayed) introPlayed = true;
                    }
                    break;
                }
                case 5: {
                    clearBackground(screenGraphics);
                    gfx = screenGraphics;
                    // Reveal animation: each frame the pre-incremented revealStep picks the next
                    // entry of revealGrid[gradeIndex] as menuPage. Input stays locked until the
                    // last entry is reached. menuPage offsets the frame by 3 per unit, the option
                    // list by 2 and the title by 1.
                    if (inputLocked) {
                        int[] group = revealGrid[gradeIndex];
                        ++revealStep;
                        menuPage = group[revealStep];
                        if (revealStep >= revealGrid[gradeIndex].length - 1) inputLocked = false;
                    }
                    drawMenuFrameAt(gfx, menuPage * 3);
                    drawMainMenuRows(menuPage << 1);
                    gfx.drawImage(largeTitleImage, 120, 10 + menuPage, 17);
                    // firstRun latches true once the reveal ends and is never cleared here.
                    // scrollSteps then advances one step per frame to its last index, and menu
                    // keys are accepted only after that.
                    if (!inputLocked) this.firstRun = true;
                    if (this.firstRun) {
                        if (scrollIndex < scrollSteps.length - 1) ++scrollIndex;
                        drawSoftKeys(2);
                    }
                    if (this.exitRequested) {
                        drawFramedPanel(gfx, 0, 135, 238, 50);
                        drawTextBlock(textTable[42], gfx, 120, 152, 240, 2, 16711680);
                        drawSoftKeys(0);
                    }
                    if (scrollIndex >= scrollSteps.length - 1) {
                        // Choosing the last entry both switches state and raises the exit prompt.
                        // A second confirm while the prompt shows calls destroyApp.
                        if (isHeld(1114624)) {
                            if (this.exitRequested) {
                                Main.m_midlet.destroyApp(true);
                            } else {
                                menuIndex = 0;
                                resetMenuReveal();
                                changeScreen(mainMenuScreens[menuCursor]);
                                if (menuCursor == (byte) (mainMenuScreens.length - 1)) this.exitRequested = true;
                            }
                        } else if (isHeld(65)) {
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
                                    // scroll 2. This lands on the last entry only when mainMenuScreens
                                    // has five entries.
                                    if (menuCursor < 0 && menuScroll == 0) {
                                        menuCursor = (byte) (mainMenuScreens.length - 1);
                                        menuRow = 2;
                                        menuScroll = 2;
                                    }
                                    if (menuCursor == 1 && menuScroll == 0 && menuRow == 0) {
                                        menuCursor = 1;
                                        menuScroll = 1;
                                    }
                                }
                            }
                        } else if (isHeld(4098)) {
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
                                if (menuCursor > mainMenuScreens.length - 1) {
                                    menuCursor = 0;
                                    menuRow = 0;
                                    menuScroll = 0;
                                }
                            }
                        } else if (isHeld(131072) && this.exitRequested) {
                            this.exitRequested = false;
                        }
                        // Tap areas above and below the list repeat the up and down key handling.
                        // They are tested independently of the keys, so a key and a tap in the
                        // same frame both move the cursor.
                        if (pointInRect(touchX, touchY, 104, 142, 31, 14)) {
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
                                } else if (menuCursor < 0 && menuScroll == 0) {
                                    menuCursor = (byte) (mainMenuScreens.length - 1);
                                    menuRow = 2;
                                    menuScroll = 2;
                                }
                            }
                        } else if (pointInRect(touchX, touchY, 104, 251, 31, 14)) {
                            if (!this.exitRequested) {
                                ++menuCursor;
                                ++menuRow;
                                if (menuRow > 2) menuRow = 2;
                                if (menuCursor > 2 && menuRow == 2) {
                                    ++menuScroll;
                                    if (menuScroll > 2) menuScroll = 2;
                                }
                                if (menuCursor > mainMenuScreens.length - 1) {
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
                case 28: // the town's third button and its tutorial phase: no page of its own, the town goes on
                    changeScreen(8);
                case 8: {
                    repaintNeeded = false;
                    // The update step runs before the map, sprites and effects are drawn.
                    // resetClip comes before drawEffects, so effects use the clip it sets rather
                    // than whatever the map and sprite drawing left.
                    if (isFlagSet(1)) checkTutorialInput();
                    if (repaintNeeded) repaintNeeded = false;
                    updateFrame();
                    drawGameScreen(paintGraphics);
                    paintHud();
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
                    if ((sceneRunning && groupActive) || Action.slowdownOn || Action.taskFailed) {
                        resetInputState();
                        break;
                    }
                    // In scene type 0, the 131072 mask opens the game menu and 65536 runs the
                    // shortcut chosen by commandIndex. Other scene types only offer the menu, in
                    // state 9 with menuChoice 1.
                    if (mapNumber == 0) {
                        if (isHeld(131072)) {
                            resetToMenu();
                            subMenuCursor = 0;
                            popupCursor = 0;
                            popupMode = 0;
                            browsing = false;
                            menuChoice = 0;
                        } else if (isHeld(65536)) {
                            switch (menuSelection) {
                                case 0:
                                    menuChoice = 2;
                                    changeScreen(27);
                                    break;
                                case 1: {
                                    changeScreen(29);
                                    break;
                                }
                                case 2:
                                    // Shortcut 2 needs Settings.state of at least 25. Below that,
                                    // only a shout bubble appears and the state does not change.
                                    if (Settings.state < 25) {
                                        Bubble.addLockedNotice();
                                        break;
                                    } else {
                                        changeScreen(28);
                                        menuChoice = 1;
                                        break;
                                    }
                                case 3:
                                    taskScroll = 0;
                                    TextScroller.reset();
                                    changeScreen(26);
                                    break;
                            }
                        }
                        break;
                    }
                    if (isHeld(131072)) {
                        changeScreen(9);
                        subMenuCursor = 0;
                        popupCursor = 0;
                        popupMode = 0;
                        browsing = false;
                        menuChoice = 1;
                    }
                    break;
                }
                case 9: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    paintHud();
                    resetClip();
                    drawMainFrame(paintGraphics);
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
                                boolean confirmed = isHeld(1049088);
                                if (!confirmed && pointInRect(touchX, touchY, 0, 0, 240, 240)) {
                                    touchX = touchY = 0;
                                    confirmed = true;
                                }
                                if (confirmed) {
                                    bubble.selected++;
                                    if (bubble.selected > Bubble.pages.length - 1) {
                                        Action.finished = false;
                                        changeScreen(previousScreen);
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
                    drawOptionsMenu();
                    if (isHeld(131072))
                        changeScreen(5);
                    else if (isHeld(1114624)) {
                        switch (settingsCursor) {
                            case 0:
                                // Confirm on an off switch turns it on at once. On a switch that
                                // is already on it only sets the sliding flag, and musicOn or
                                // shakeOn stays true here.
                                if (!firstChoice) {
                                    firstChoice = true;
                                    updateMusic();
                                } else {
                                    panelAClosing = true;
                                }
                                break;
                            case 1:
                                if (!shakeOn) {
                                    shakeOn = true;
                                    Main.setShake();
                                } else {
                                    panelBClosing = true;
                                }
                                break;
                        }
                    } else if (isHeld(65)) {  //上
                        // The cursor may move only while no switch is mid-animation. A switch that
                        // is on and not sliding must have its slide value at 18 or more, and a
                        // sliding switch must have reached 0 or less. The same test guards the two
                        // tap rows below.
                        if ((!firstChoice || panelAClosing || leftCount >= 18)
                                && (!panelAClosing || leftCount <= 0)
                                && (!shakeOn || panelBClosing || panelBOffset >= 18)
                                && (!panelBClosing || panelBOffset <= 0)) {
                            --settingsCursor;
                            if (settingsCursor < 0) settingsCursor = 1;
                        }
                    } else if (isHeld(4098)) {  //下
                        if ((!firstChoice || panelAClosing || leftCount >= 18)
                                && (!panelAClosing || leftCount <= 0)
                                && (!shakeOn || panelBClosing || panelBOffset >= 18)
                                && (!panelBClosing || panelBOffset <= 0)) {
                            ++settingsCursor;
                            if (settingsCursor > 1) settingsCursor = 0;
                        }
                    } else if (pointInRect(touchX, touchY, 78, 180, 90, 18)) {
                        if ((!firstChoice || panelAClosing || leftCount >= 18)
                                && (!panelAClosing || leftCount <= 0)
                                && (!shakeOn || panelBClosing || panelBOffset >= 18)
                                && (!panelBClosing || panelBOffset <= 0)) {
                            if (settingsCursor != 0) {
                                settingsCursor = 0;
                            } else if (!firstChoice) {
                                firstChoice = true;
                                updateMusic();
                            } else {
                                panelAClosing = true;
                            }
                        }
                    } else if (pointInRect(touchX, touchY, 78, 210, 90, 18) &&
                            (!firstChoice || panelAClosing || leftCount >= 18)
                            && (!panelAClosing || leftCount <= 0)
                            && (!shakeOn || panelBClosing || panelBOffset >= 18)
                            && (!panelBClosing || panelBOffset <= 0)) {
                        if (settingsCursor != 1) {
                            settingsCursor = 1;
                        } else if (!shakeOn) {
                            shakeOn = true;
                            Main.setShake();
                        } else {
                            panelBClosing = true;
                        }
                    }
                    break;
                }
                case 12: {
                    clearBackground(screenGraphics);
                    drawTallFrame(screenGraphics);
                    drawPanel(47, 141, 145, 140, 10243336);
                    drawStretchedImage(screenGraphics, arrowImage, 70, 154, 100);
                    // This screen's pageIndex is the page that resetHelpTextPage resets and drawHelpText
                    // reads as helpTextPage.
                    pageIndex = helpTextPage;
                    drawImageRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 120, 156, 17);
                    drawHelpText(screenGraphics, 54, 180, -1, 135, 0, 16777215);
                    // The counter shows pageIndex + 1 so the first page reads as 1 of itemCount.
                    drawFraction(numberImages[2], pageIndex + 1, itemCount, 106, 267, 0, 0, screenGraphics, 1);
                    screenGraphics.drawImage(largeTitleImage, 120, 10, 17);
                    drawSoftKeys(1);

                    drawArrows(32, 56, pageIndex);
                    if (isHeld(131072))
                        changeScreen(5);
                    else if (isHeld(260)) {
                        // Pages clamp to 0 and itemCount - 1 without wrapping.
                        if (--pageIndex < 0) pageIndex = 0;
                    } else if (isHeld(1032) && ++pageIndex >= itemCount - 1)
                        pageIndex = (byte) (itemCount - 1);
                    helpTextPage = pageIndex;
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
                    if (isHeld(65536)) {
                        Settings.loadList("/DramaList.bin");
                        Level.loadTasks("/TaskList.bin");
                        Item.loadList("/PropsList.bin");
                        changeScreen(19); //场景加载
                        firstChoice = true;
                    } else if (isHeld(131072)) {
                        Settings.loadList("/DramaList.bin");
                        Level.loadTasks("/TaskList.bin");
                        Item.loadList("/PropsList.bin");
                        firstChoice = false;
                        changeScreen(19);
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
                    drawEntryList(screenGraphics);
                    break;
                }

                case 26: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawTaskPanel(screenGraphics, true);
                    if (!isHelp) isHelp = true;
                    break;
                }
                case 27: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainFrame(paintGraphics);
                    drawShopMenu(screenGraphics);
                    break;
                }
                // Menu states here redraw the full map under their panel every frame, with
                // refreshGrid first.
                case 29:
                case 30: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainFrame(paintGraphics);
                    drawStatusPage(screenGraphics, true);
                    break;
                }
                case 31: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainFrame(paintGraphics);
                    int pageCount = drawItemGrid(screenGraphics, true, (byte) 0);
                    drawTitleBanner(paintGraphics);
                    // A kind-7 bubble is modal. While one exists it is drawn, a press matching
                    // 1245696 removes it, and all bag input below is skipped for that frame.
                    boolean noPopup = true;
                    i = 0;
                    while (i < effects.size()) {
                        Bubble bubble = (Bubble) effects.elementAt(i);
                        if (bubble.kind == 7) {
                            bubble.draw(screenGraphics);
                            if (isHeld(1245696)) effects.removeElementAt(i);
                            noPopup = false;
                            break;
                        }
                        ++i;
                    }
                    if (!noPopup) break;
                    switch (bagMode) {
                        case 0: {
                            // The non-short-circuit | makes hitTestArea run every frame even when
                            // the key already matched. Categories stay within 0 to 2. At either
                            // end the value is clamped and the bag is not reloaded.
                            if (isHeld(260) | hitTestArea(0, tabRects)) {
                                if (--bagCategory < 0) {
                                    bagCategory = 0;
                                } else {
                                    gridPage = 0;
                                    listBagTab(bagCategory);
                                }
                            } else if (isHeld(1032) | hitTestArea(lastTabIndex, tabRects)) {
                                if (++bagCategory > 2) {
                                    bagCategory = 2;
                                } else {
                                    gridPage = 0;
                                    listBagTab(bagCategory);
                                }
                            } else if (isHeld(1118722)) {
                                // Entering the grid always starts at column 0, row 0 of page 0.
                                bagMode = 1;
                                gridCursorRow = 0;
                                gridCursorColumn = 0;
                                gridPage = 0;
                            } else if (isHeld(131137)) {
                                // Backing out goes to state 25 or 9 by menuChoice; any other
                                // menuChoice value leaves the bag open.
                                switch (menuChoice) {
                                    case 0:
                                        changeScreen(25);
                                        break;
                                    case 1:
                                        browsing = false;
                                        changeScreen(9);
                                        break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // gridCursorColumn stays within 0 to 5 and gridCursorRow within 0 to 2. Stepping
                            // below row 0 turns back a page, and below page 0 returns focus to
                            // the category tabs. Stepping past row 2 turns forward up to
                            // pageCount from drawItemGrid.
                            if (isHeld(260)) {
                                if (--gridCursorColumn < 0) gridCursorColumn = 0;
                            } else if (isHeld(1032)) {
                                if (++gridCursorColumn > 5) gridCursorColumn = 5;
                            } else if (isHeld(65)) {
                                if (--gridCursorRow < 0) {
                                    gridCursorRow = 0;
                                    if (--gridPage < 0) {
                                        gridPage = 0;
                                        bagMode = 0;
                                    }
                                }
                            } else if (isHeld(4098)) {
                                if (++gridCursorRow > 2) {
                                    gridCursorRow = 2;
                                    if (++gridPage > pageCount) gridPage = (byte) pageCount;
                                }
                            } else if (isHeld(1114624)) {
                                TextScroller.reset();
                                // Selecting an empty cell does nothing, because selectedCell must
                                // index an entry of visibleItems.
                                if (selectedSlot < visibleItems.size()) {
                                    popupIndex = 0;
                                    bagMode = 2;
                                }
                            } else if (isHeld(131072)) {
                                gridCursorRow = 0;
                                gridCursorColumn = 0;
                                gridPage = 0;
                                bagMode = 0;
                            }
                            break;
                        }
                        case 2: {
                            // While a discard prompt is open, handleAmountInput takes all popup input,
                            // including the back key.
                            if (discardConfirm) {
                                this.handleAmountInput((byte) 0);
                                break;
                            }
                            // The label lets an option leave the popup open. break popup skips the
                            // common close after the inner switch (showInfo false, bagMode 1), and
                            // only popupType 1 uses it.
                            popup:
                            switch (bagMenuTab) {
                                case 0: {
                                    if (isHeld(65)) {
                                        if (--popupIndex < 0) popupIndex = useOptions.length - 1;
                                    } else if (isHeld(4098)) {
                                        if (++popupIndex > useOptions.length - 1) popupIndex = 0;
                                    } else if (isHeld(1114624)) {
                                        TextScroller.reset();
                                        switch (popupIndex) {
                                            case 0: {
                                                Cell cell = getListEntry(selectedSlot);
                                                byte result = -1;
                                                // Items of type 2 only show a kind-7 bubble and are
                                                // never consumed. Types 0, 1 and 3 are used up only
                                                // when their use call returns 1. Any other type
                                                // leaves result at -1 and does nothing.
                                                if (cell.item.type == 0) {
                                                    result = usePotion(cell);
                                                } else if (cell.item.type == 1) {
                                                    result = useStatPill(cell);
                                                } else if (cell.item.type == 3) {
                                                    result = useStatReset(cell);
                                                } else if (cell.item.type == 2) {
                                                    Bubble.addAtCenter(120, 160, 7);
                                                }
                                                if (result == 1) {
                                                    removeFromBag(cell.item);
                                                }
                                                bagMode = 1;
                                                // The bag is rebuilt after every use because a
                                                // consumed item can empty its cell.
                                                listBagTab(bagCategory);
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
                                                amountToDiscard = 1;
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
                                    if (isHeld(65)) {
                                        if (--popupIndex < 0) popupIndex = equippedOptions.length - 1;
                                    } else if (isHeld(4098)) {
                                        if (++popupIndex > equippedOptions.length - 1) popupIndex = 0;
                                    } else if (isHeld(1114624)) {
                                        TextScroller.reset();
                                        switch (popupIndex) {
                                            case 0:
                                                showInfo = true;
                                                break popup;
                                            case 1: {
                                                Cell cell = getListEntry(selectedSlot);
                                                equipping = false;
                                                discardFromBag(cell.item);
                                                listBagTab(bagCategory);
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
                                    if (isHeld(65)) {
                                        if (--popupIndex < 0) popupIndex = keyItemOptions.length - 1;
                                    } else if (isHeld(4098)) {
                                        if (++popupIndex > keyItemOptions.length - 1) popupIndex = 0;
                                    } else if (isHeld(1114624)) {
                                        TextScroller.reset();
                                        switch (popupIndex) {
                                            case 0:
                                                TextScroller.reset();
                                                showInfo = true;
                                                break;
                                            case 1:
                                                discardConfirm = true;
                                                amountToDiscard = 1;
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
                            if (isHeld(131072)) {
                                if (showInfo) {
                                    showInfo = false;
                                } else {
                                    bagMode = 1;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (isHeld(260)) {
                                // slotCursor covers quickSlotDigits.length - 3 positions and wraps at
                                // both ends, so the last three entries of quickSlotDigits are never
                                // offered here.
                                if (--slotCursor < 0) slotCursor = (byte) (quickSlotDigits.length - 1 - 3);
                            } else if (isHeld(1032)) {
                                if (++slotCursor > quickSlotDigits.length - 1 - 3) slotCursor = 0;
                            } else if (isHeld(1114624)) {
                                Cell cell = getListEntry(selectedSlot);
                                // The stored value is offset by one from the item id; item id 0 is
                                // stored as 1.
                                assignSlot(slotCursor, (byte) 1, (short) (cell.item.id + 1));
                                bagMode = 1;
                            } else if (isHeld(131072)) {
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
                    clearScreen(gfx);
                    this.drawLoadList(screenGraphics);
                    if (++frameDelay > 200) frameDelay = 0;
                    if (Math.abs(frameDelay) % 20 < 10) {
                        screenGraphics.drawString("0键删除记录", 120, 290, 17);
                    }
                    if (this.confirmPending) {
                        drawFramedPanel(gfx, 0, 135, 240, 50);
                        drawTextBlock(textTable[67], gfx, 120, 152, 240, 2, 16711680);
                    }
                    // Confirm handles, in order: a pending delete, loading a used slot, and
                    // otherwise flipping confirming for an empty slot.
                    if (isHeld(1114624)) {
                        if (this.confirmPending) {
                            this.confirmPending = false;
                            // A deleted slot gets -1 in slotHeroLevels and zero in the other five
                            // arrays, in memory and in the store.
                            i = saveSlotCursor;
                            slotHeroLevels[i] = -1;
                            savedPlayTimes[i] = 0;
                            savedMonths[i] = 0;
                            savedDays[i] = 0;
                            savedHours[i] = 0;
                            savedMinutes[i] = 0;
                            SaveStore.saveRecord(1);
                        } else if (isSlotUsed(saveSlotCursor)) {
                            loadSlot(saveSlotCursor);
                            clearBackgroundImages();
                        } else if (!this.confirming) this.confirming = true;
                        else this.confirming = false;
                    } else if (isHeld(131072)) {
                        // Back cancels a pending delete first, then a confirming flag, and only
                        // then leaves for state 47.
                        if (this.confirmPending) {
                            this.confirmPending = false;
                        } else if (this.confirming == false) {
                            changeScreen(47);
                        } else {
                            this.confirming = false;
                        }
                    } else if (isHeld(65)) {
                        // Down from slot 2 moves to index 3 and switches listMode to 1. In
                        // that mode down does nothing, and up steps back to 2 and returns to mode
                        // 0. In mode 0 the index is clamped at 0.
                        if (listMode == 1) {
                            saveSlotCursor--;
                            listMode = 0;
                        } else {
                            --saveSlotCursor;
                            if (saveSlotCursor < 0) saveSlotCursor = 0;
                        }
                    } else if (isHeld(4098)) {
                        if (listMode == 1) {
                            listMode = 1;
                        } else {
                            saveSlotCursor++;
                            if (saveSlotCursor > 2) {
                                saveSlotCursor = 3;
                                listMode++;
                                if (listMode == 1) listMode = 1;
                            }
                        }
                    } else if (isHeld(16) ||
                            pointInRect(touchX, touchY, 80, 290, 77, 12)) {
                        // Slot 0 can never be deleted; it is the slot state 46 writes with
                        // saveSlot(0).
                        if (saveSlotCursor != 0 && isSlotUsed(saveSlotCursor))
                            this.confirmPending = true;
                    }
                    break;
                }

                case 39: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainFrame(paintGraphics);
                    int pageCount = drawEquipmentScreen(screenGraphics, true);
                    switch (equipMode) {
                        case 0: {
                            if (isHeld(260)) //上点击
                            {
                                // Fighter selection only moves between index 0 and 2, and only
                                // when thirdHeroJoined is set. Moving down also points
                                // bagCategory at the chosen fighter; moving up does not.
                                if (Settings.thirdHeroJoined && Settings.secondHeroJoined) {
                                    fighterIndex = 0;
                                    if (fighterIndex < 0) fighterIndex = 0;
                                } else if (Settings.thirdHeroJoined &&
                                        !Settings.secondHeroJoined) {
                                    if (fighterIndex == 2) fighterIndex = 0;
                                    else fighterIndex = 0;
                                }
                            } else if (isHeld(1032)) //下点击
                            {
                                if (Settings.thirdHeroJoined && Settings.secondHeroJoined) {
                                    fighterIndex = 2;
                                    if (fighterIndex > heroes.length - 1)
                                        fighterIndex = (byte) (heroes.length - 1);
                                } else if (Settings.thirdHeroJoined &&
                                        !Settings.secondHeroJoined) {
                                    fighterIndex = 2;
                                }
                                bagCategory = fighterIndex;
                            } else if (isHeld(131072)) {
                                fighterIndex = 0;
                                bagCategory = 0;
                                equipSlotIndex = 0;
                                listEquipmentForSlot((byte) 1, equipSlotIndex);
                                changeScreen(25);
                            } else if (isHeld(1114624)) {
                                equipSlotIndex = 0;
                                listEquipmentForSlot((byte) 1, equipSlotIndex);
                                equipMode = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (isHeld(260)) //上点击
                            {
                                // listEquipmentForSlot is called with the new index before the range check
                                // and again after clamping. The last call in the frame always uses
                                // an index from 0 to equipSlotCount - 1.
                                --equipSlotIndex;
                                popupIndex = 0;
                                listEquipmentForSlot((byte) 1, equipSlotIndex);
                                if (equipSlotIndex < 0) {
                                    equipSlotIndex = 0;
                                    listEquipmentForSlot((byte) 1, equipSlotIndex);
                                }
                            } else if (isHeld(1032)) //下点击
                            {
                                ++equipSlotIndex;
                                popupIndex = 0;
                                listEquipmentForSlot((byte) 1, equipSlotIndex);
                                if (equipSlotIndex > equipSlotCount - 1) {
                                    equipSlotIndex = (byte) (equipSlotCount - 1);
                                    listEquipmentForSlot((byte) 1, equipSlotIndex);
                                }
                            } else if (isHeld(131072)) {
                                equipMode = 0;
                                equipSlotIndex = 0;
                                listEquipmentForSlot((byte) 1, equipSlotIndex);
                            } else if (isHeld(1114624)) {
                                gridPage = 0;
                                gridCursorRow = 0;
                                gridCursorColumn = 0;
                                popupIndex = 0;
                                equipMode = 3;
                                TextScroller.reset();
                            }
                            break;
                        }
                        case 2: {
                            if (isHeld(260)) {
                                TextScroller.reset();
                                if (--gridCursorColumn < 0) gridCursorColumn = 0;
                            } else if (isHeld(1032)) {
                                TextScroller.reset();
                                if (++gridCursorColumn > 5) gridCursorColumn = 5;
                            } else if (isHeld(65)) {
                                TextScroller.reset();
                                if (--gridCursorRow < 0) {
                                    gridCursorRow = 0;
                                    --gridPage;
                                    if (gridPage < 0) gridPage = 0;
                                }
                            } else if (isHeld(4098)) {
                                TextScroller.reset();
                                ++gridCursorRow;
                                // Here gridCursorRow stays within 0 to 1 and gridCursorColumn within 0 to 5.
                                // The page does not advance when visibleItems has 7 to 11 entries;
                                // otherwise it advances up to pageCount from drawEquipmentScreen.
                                if (gridCursorRow > 1) {
                                    gridCursorRow = 1;
                                    if (visibleItems.size() > 6 &&
                                            visibleItems.size() < 12) {
                                    } else {
                                        ++gridPage;
                                        if (gridPage > pageCount) gridPage = (byte) pageCount;
                                    }
                                }
                            } else if (isHeld(131072)) {
                                gridPage = 0;
                                gridCursorRow = 0;
                                gridCursorColumn = 0;
                                choosingItem = false;
                                equipMode = 1;
                            } else if (isHeld(1114624)) {
                                gridPage = 0;
                                gridCursorColumn = 0;
                                gridCursorRow = 0;
                                Cell cell = getListEntry(equipChoiceIndex);

                                // A null cell just closes the chooser without changing the
                                // fighter.
                                if (cell != null) {
                                    // The fighter's current item in this slot goes back first.
                                    // Then the chosen item takes its place and one unit leaves the
                                    // cell.
                                    unequipToBag(equipSlotIndex, heroes[fighterIndex]);
                                    heroes[fighterIndex].equipItem(equipSlotIndex, cell.item);
                                    --cell.count;
                                    if (cell.count <= 0) {
                                        // visibleItems stores bag indices as Strings. An emptied
                                        // cell is removed from both vectors so they stay in step.
                                        short index = equipChoiceIndex;
                                        int itemIndex = Integer.parseInt((String) visibleItems.elementAt(index));
                                        bagItems.removeElementAt(itemIndex);
                                        visibleItems.removeElementAt(index);
                                    }
                                    listEquipmentForSlot((byte) 1, equipSlotIndex);
                                }
                                choosingItem = false;
                                equipMode = 1;
                            }
                            break;
                        }
                        case 3: {
                            // popupState 1 offers remove, replace and cancel; type 2 offers
                            // choose and cancel. Unlike the bag popup, these lists clamp at both
                            // ends instead of wrapping.
                            switch (popupState) {
                                case 1: {
                                    if (isHeld(65)) {
                                        --popupIndex;
                                        if (popupIndex < 0) popupIndex = 0;
                                    } else if (isHeld(4098)) {
                                        ++popupIndex;
                                        if (popupIndex > filledSlotOptions.length - 1)
                                            popupIndex = (byte) (filledSlotOptions.length - 1);
                                    } else if (isHeld(1114624)) {
                                        switch (popupIndex) {
                                            case 0: {
                                                equipMode = 1;
                                                unequipToBag(equipSlotIndex, heroes[fighterIndex]);
                                                listEquipmentForSlot((byte) 1, equipSlotIndex);
                                                break;
                                            }
                                            case 1: {
                                                choosingItem = true;
                                                gridCursorColumn = 0;
                                                gridCursorRow = 0;
                                                equipMode = 2;
                                                break;
                                            }
                                            case 2: {
                                                popupIndex = 0;
                                                equipMode = 1;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if (isHeld(65)) {
                                        --popupIndex;
                                        if (popupIndex < 0) popupIndex = 0;
                                    } else if (isHeld(4098)) {
                                        ++popupIndex;
                                        if (popupIndex > emptySlotOptions.length - 1)
                                            popupIndex = (byte) (emptySlotOptions.length - 1);
                                    } else if (isHeld(1114624)) {
                                        switch (popupIndex) {
                                            case 0: {
                                                choosingItem = true;
                                                gridCursorColumn = 0;
                                                gridCursorRow = 0;
                                                equipMode = 2;
                                                break;
                                            }
                                            case 1: {
                                                popupIndex = 0;
                                                equipMode = 1;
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
                            if (isHeld(131072)) equipMode = 1;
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
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    drawMainFrame(paintGraphics);
                    resetClip();
                    browsing = false;
                    updateMenu(screenGraphics);
                    break;
                }
                case 41:
                case 42: {
                    // States 41 and 42 set browsing every frame, and state 25 clears it.
                    browsing = true;
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainFrame(paintGraphics);
                    drawShop(screenGraphics);
                    break;
                }
                case 38: // the last hub phase of the tutorial opens the system menu
                case 43: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    resetClip();
                    drawMainFrame(paintGraphics);
                    drawSystemMenu(screenGraphics);
                    if (mapNumber == 0) updateMenuInput();
                    else updateSystemMenuOnMap();
                    break;
                }
                case 44: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    drawTaskPanel(screenGraphics, true);
                    drawTitleBanner(paintGraphics);
                    break;
                }
                case 45: {
                    requestRedraw();
                    drawGameScreen(paintGraphics);
                    drawShopMenu(paintGraphics);
                    if (isHeld(131072)) changeScreen(8);
                    break;
                }
                case 46: {
                    updateFrame();
                    drawGameScreen(paintGraphics);
                    paintHud();
                    if (activeTask != null) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        activeTask.drawScreen(screenGraphics, true);
                    }
                    if (isHeld(1049092)) {
                        // Keys are cleared first so the same press is not seen by the next state.
                        // Rewards, the move to the target and completion run once, because
                        // activeLevel is set to null before the slot 0 save.
                        resetInputState();
                        if (activeTask != null) {
                            activeTask.applyRewards();
                            activeTask.goToTarget();
                            activeTask.markComplete();
                            activeTask = null;
                            saveSlot(0);
                            Bubble.addSavedNotice();
                        }
                    }
                    break;
                }
                case 47: {
                    drawStartMenu();
                    // The two entries wrap. Confirming entry 0 starts a new game through setUpParty
                    // and state 49; entry 1 opens the save list at slot 0. A tap first selects an
                    // entry, and a second tap activates it.
                    if (isHeld(65)) {
                        --menuIndex;
                        if (menuIndex < 0) menuIndex = 1;
                    } else if (isHeld(4098)) {
                        ++menuIndex;
                        if (menuIndex > 1) menuIndex = 0;
                    } else if (isHeld(1114624)) {
                        if (menuIndex == 0) {
                            setUpParty();
                            endTimer = 0;
                            changeScreen(49);
                            System.out.println("5555566666");
                        } else {
                            saveSlotCursor = 0;
                            changeScreen(37);
                        }
                    } else if (isHeld(131072)) {
                        changeScreen(5);
                    } else if (pointInRect(touchX, touchY, 67, 176, 105, 19)) {
                        if (menuIndex != 0) {
                            menuIndex = 0;
                        } else {
                            endTimer = 0;
                            setUpParty();
                            changeScreen(49);
                        }
                    } else if (pointInRect(touchX, touchY, 67, 206, 105, 19)) {
                        if (menuIndex != 1) {
                            menuIndex = 1;
                        } else {
                            saveSlotCursor = 0;
                            changeScreen(37);
                        }
                    }
                    break;
                }

                case 48: {
                    requestRedraw();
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
                    touchY = touchX = 0;

                    // The non-short-circuit | still calls consumeClick even when the key mask
                    // already matched.
                    if (isHeld(1049088) | consumeClick()) {
                        System.out.println("999999999999999999999");
                        startNewGame();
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
        if (isHeld(65536)) keyReleased(-6);
        else if (isHeld(131072)) keyReleased(-7);
    }

    private static int cameraShake;
    static int countdown;
    private static int fadeLevel;
    private static int patrolTick;
    private static int frameCounter;
    static int animTick;
    private static int exitCountdown;
    private static long elapsedTicks = 0L;
    private static int holdTimer;
    private static int panelMode;
    private static int animStep;
    private static byte lineCount;
    private static byte scrollLine;
    private static byte clipHeight;
    private static byte helpTextPage;
    private static byte buttonMode;
    private static short listTop;
    private static short listCursor;
    private static Image starIcon;
    private static Image taskStateStrips;
    private static byte filterIndex;
    private static byte activeTab;
    private static byte dialogOption;
    private static short[] slotHeroLevels;
    private static int rightArrowIndex;
    private static int[][] tabArrowRects;
    static byte[][][] fontData;
    static byte[][][] loadingFont;
    private static Image arrowBig;
    private static Image saveListBoxImage;
    private static Image[] emptySlotImages;
    private static int bounce;
    private static int bounceTimer;
    private static boolean bounceDecreasing;
    private static int arrowOffset;
    private static int arrowTick;
    private static boolean arrowOffsetDecreasing;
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
            startNewGame();
        }
    }

    static int fontCharWidth(char c) {
        return screenGraphics.getFont().charWidth(c);
    }

    private static void resetMenuReveal() {
        inputLocked = false;
        GameCanvas.revealStep = 0;
        panelMode = 0;
    }

    /**
     * Makes the main menu start over each time the title is left: the slide and run-in replay and
     * the cursor is back on the first entry.
     */
    private void initMainMenu() {
        revealStep = 0;
        scrollIndex = 0;
        this.firstRun = false;
        menuCursor = 0;
        menuRow = 0;
        menuScroll = 0;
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

    private static void drawTitleBox(int x, int y, int mode) {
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

    private void drawMainMenuRows(int offset) {
        int rowIndex;
        for(rowIndex = 0; rowIndex < 3; ++rowIndex) {
            if(rowIndex != menuCursor) {
                // During the offset animation, row 0 moves by 2 * offset, row 1 by offset and row
                // 2 stays in place.
                drawTitleBox(40, 161 + rowIndex * 31 + offset * (2 - rowIndex), 0);
                // okMainTitle is split into 6 equal strips. Row rowIndex + menuRow picks a strip, so
                // menuRow must keep menuRow + 2 within 0..5.
                drawImageRegion(okMainTitle, 0, (rowIndex + menuRow) * okMainTitle.getHeight() / 6, okMainTitle.getWidth(), okMainTitle.getHeight() / 6, 0, 120, 163 + rowIndex * 31 + offset * (2 - rowIndex), 17);
            }
        }

        // The selected row is drawn after the others, so it lies on top, 2 pixels higher and moved
        // by 2 * offset.
        drawTitleBox(40, 161 + menuCursor * 31 - 2 + (offset << 1), 1);
        drawImageRegion(okMainTitle, 0, (menuCursor + menuRow) * okMainTitle.getHeight() / 6, okMainTitle.getWidth(), okMainTitle.getHeight() / 6, 0, 120, 163 + menuCursor * 31 - 2 + (offset << 1), 17);
    }

    private static void drawMenuFrameAt(Graphics graphics, int offset) {
        drawMenuBack(graphics, 32, 56 + offset, 176, 208);
    }

    private static void drawTallFrame(Graphics graphics) {
        drawMenuBack(graphics, 32, 56, 176, 230);
    }

    private void drawLoadList(Graphics graphics) {
        clearBackground(screenGraphics);
        drawMenuFrameAt(screenGraphics, 0);
        int rowTop = 150;
        int boxHeight;
        int i;
        if(listMode == 1) {
            for(i = countUsedSlots(); i < slotHeroLevels.length; ++i) {
                // drawSaveSlotRow returns the next row's y. Both list modes cover the same number of
                // rows, slotHeroLevels.length - countUsedSlots(), but listMode 1 indexes from the end of
                // the used slots.
                rowTop = drawSaveSlotRow(screenGraphics, 51, rowTop, i, saveSlotCursor, 137);
                rowTop += 2;
            }
        } else {
            for(i = 0; i < slotHeroLevels.length - countUsedSlots(); ++i) {
                rowTop = drawSaveSlotRow(screenGraphics, 51, rowTop, i, saveSlotCursor, 137);
                rowTop += 2;
            }
        }

        // A second pass walks the rows again to place the arrows above and below the selected row.
        // Its row heights (icon when a slot is filled, frame otherwise, plus 2) must match what
        // drawSaveSlotRow advanced by.
        rowTop = 150;
        if(listMode == 1) {
            for(i = countUsedSlots(); i < slotHeroLevels.length; ++i) {
                if(saveSlotCursor == i) {
                    screenGraphics.drawImage(arrowBig, 119, rowTop - bounce, 33);
                    boxHeight = emptySlotImages[0].getHeight();
                    if(slotHeroLevels[i] != -1) {
                        boxHeight = saveListBoxImage.getHeight();
                    }

                    drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 119, rowTop + boxHeight + bounce, 17);
                }

                if(slotHeroLevels[i] != -1) {
                    rowTop += saveListBoxImage.getHeight();
                } else {
                    rowTop += emptySlotImages[0].getHeight();
                }

                rowTop += 2;
            }
        } else {
            for(i = 0; i < slotHeroLevels.length - countUsedSlots(); ++i) {
                if(saveSlotCursor == i) {
                    screenGraphics.drawImage(arrowBig, 119, rowTop - bounce, 33);
                    boxHeight = emptySlotImages[0].getHeight();
                    if(slotHeroLevels[i] != -1) {
                        boxHeight = saveListBoxImage.getHeight();
                    }

                    drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 119, rowTop + boxHeight + bounce, 17);
                }

                if(slotHeroLevels[i] != -1) {
                    rowTop += saveListBoxImage.getHeight();
                } else {
                    rowTop += emptySlotImages[0].getHeight();
                }

                rowTop += 2;
            }
        }

        updateBounce();
        screenGraphics.drawImage(largeTitleImage, 120, 10, 17);
        drawSoftKeys(0);
        // The confirmation panel is drawn last so it covers the list.
        if(this.confirming) {
            drawFramedPanel(graphics, 0, 135, 240, 50);
            graphics.setColor(16711680);
            drawTextBlock(loadingFont[45], screenGraphics, 120, 152, 215, 2, 16711680);
        }

    }

    private void drawStartMenu() {
        clearBackground(screenGraphics);
        drawMenuFrameAt(screenGraphics, 0);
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
        screenGraphics.drawImage(largeTitleImage, 120, 10, 17);
        drawSoftKeys(0);
        drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, 73 + arrowOffset, 180 + menuIndex * 30, 20);
        ++arrowTick;

        // the cursor bobs back and forth between 0 and 3
        if(!arrowOffsetDecreasing) {
            ++arrowOffset;
            if(arrowOffset > 2) {
                arrowOffsetDecreasing = true;
            }
        } else {
            --arrowOffset;
            if(arrowOffset < 0) {
                arrowOffsetDecreasing = false;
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
        int lineY = 185 - helpPage * 14;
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
        resetClip();
    }

    private static void resetHelpTextPage() {
        helpTextPage = 0;
        // With 6 items, helpTextPage stays within 0..5, which drawHelpText turns into font entries
        // 99..104.
        itemCount = 6;
    }

    private static void drawHelpText(Graphics graphics, int x, int y, int w, int h, int a, int b) {
        drawTextBlock(loadingFont[99 + helpTextPage], graphics, x, y, 135, 0, 16777215);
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
        if(!bounceDecreasing) {
            ++bounce;
            if(bounce > 2) {
                bounceDecreasing = true;
            }
        } else {
            --bounce;
            if(bounce < 0) {
                bounceDecreasing = false;
            }
        }

        if(bounceTimer > 20) {
            bounceTimer = 0;
        }

    }

    private void drawOptionsMenu() {
        clearBackground(screenGraphics);
        drawMenuFrameAt(screenGraphics, 0);
        drawPanel(47, 116, 145, 140, 10243336);

        int i;
        for(i = 0; i < 2; ++i) {

            drawStretchedImage(screenGraphics, arrowImage, 76, 179 + i * 30, 93);
            if(!firstChoice && !shakeOn) {
                drawImageRegion(buttonImage, 0, (i + 2) * (buttonImage.getHeight() / 6), buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 132, 121 + (i + 2) * 30, 17);
            } else {
                switch(settingsCursor) {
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
            drawMusicIcon(32, 77);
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
            drawShakeIcon(32, 86);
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

        screenGraphics.drawImage(largeTitleImage, 120, 10, 17);
        drawSoftKeys(0);
        drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 5, 58 + arrowOffset, 184 + settingsCursor * 30, 20);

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
        if(mapNumber == 0) {
            switch(gameMenuTab) {
                case 0:
                    drawStatusPage(graphics, false);
                    break;
                case 1:
                    gridTab = 0;
                    bagCategory = 0;
                    listBagTab((byte)0);
                    drawItemGrid(graphics, false, (byte)0);
                    break;
                case 2:
                    activeTab = 0;
                    listEquipmentForSlot((byte) 1, equipSlotIndex);
                    drawEquipmentScreen(graphics, false);
                    break;
                case 3:
                    focusIndex = 0;
                    resetHelpTextPage();
                    drawSystemMenu(graphics);
            }
        } else {
            switch(gameMenuTab) {
                case 0:
                    drawStatusPage(graphics, false);
                    break;
                case 1:
                    gridTab = 0;
                    bagCategory = 0;
                    listBagTab((byte)0);
                    drawItemGrid(graphics, false, (byte)0);
                    break;
                case 2:
                    activeTab = 0;
                    listEquipmentForSlot((byte) 1, equipSlotIndex);
                    drawEquipmentScreen(graphics, false);
                    break;
                case 3:
                    focusIndex = 0;
                    resetHelpTextPage();
                    drawSystemMenu(graphics);
            }
        }

        drawTitleBanner(graphics);
        // The tutorial text is drawn and input is read only with flag 1 set, on map 1 and with subLevelIndex
        // equal to 9.
        if(isFlagSet(1) && mapNumber == 1 && subLevelIndex == 9) {
            drawTutorialText(screenGraphics);
            checkTutorialInput();
        }

        if(mapNumber == 0) {
            // A single | rather than || means hitTestArea runs every frame, even when the key is
            // already held.
            if(isHeld(260) | hitTestArea(0, tabArrowRects)) {
                // cursorRow and gameMenuTab always move together and stay within 0..3. That range
                // is the index into townTabScreens and mapTabScreens, so both arrays need at least four
                // entries.
                --cursorRow;
                --gameMenuTab;
                if(cursorRow < 0) {
                    cursorRow = 0;
                    gameMenuTab = 0;
                }
            } else if(isHeld(1032) | hitTestArea(rightArrowIndex, tabArrowRects)) {
                ++cursorRow;
                ++gameMenuTab;
                if(cursorRow > 3) {
                    cursorRow = 3;
                    gameMenuTab = 3;
                }
            }
        } else if(isHeld(260) | hitTestArea(0, tabArrowRects)) {
            --cursorRow;
            --gameMenuTab;
            if(cursorRow < 0) {
                cursorRow = 0;
                gameMenuTab = 0;
            }
        } else if(isHeld(1032) | hitTestArea(rightArrowIndex, tabArrowRects)) {
            ++cursorRow;
            ++gameMenuTab;
            if(cursorRow > 3) {
                cursorRow = 3;
                gameMenuTab = 3;
            }
        }

        if(mapNumber == 0) {
            // Without a map the text scroller is reset before going back to menu 8; with a map the
            // code goes back without a reset.
            if(!isHeld(1114624)) {
                if(isHeld(131072)) {
                    TextScroller.reset();
                    changeScreen(8);
                }
                return;
            }
            confirm = true;
            // The confirm key opens the menu mapped to the current tab, from townTabScreens without
            // a map or mapTabScreens with one.
            changeScreen(this.townTabScreens[gameMenuTab]);
        } else {
            if(isHeld(1114624)) {
                confirm = true;
                changeScreen(this.mapTabScreens[gameMenuTab]);
                return;
            }
            if(isHeld(131072)) {
                changeScreen(8);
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
                y = drawListRow(level, graphics, 43, y, true);
                byte stars = level.stars;
                byte lockType = level.lock;
                // Takes the row that drawListRow just finished, which assumes a row at least 20
                // pixels tall. The bar strip is 11 pixels high, and the lock type picks the strip
                // at y 0, 11 or 22.
                int rowY = y - 20;
                int width = taskStateStrips.getWidth();
                if(lockType == 2) {
                    drawImageRegion(taskStateStrips, 0, 0, width, 11, 0, 45, rowY + 3, 20);

                    // Stars are drawn only for lock type 2, one fill image per star starting at x
                    // 73.
                    for(int k = 0; k < stars; ++k) {
                        graphics.drawImage(starIcon, 73 + k * starIcon.getWidth(), rowY, 20);
                    }
                } else if(lockType == 0) {
                    drawImageRegion(taskStateStrips, 0, 11, width, 11, 0, 45, rowY + 3, 20);
                } else if(lockType == 3) {
                    drawImageRegion(taskStateStrips, 0, 22, width, 11, 0, 45, rowY + 3, 20);
                }
            } else {
                y = drawListRow(level, graphics, 43, y, false);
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
                        gameMenuTab = 0;
                        cursorRow = 0;
                        sortCycle = 0;
                        menuChoice = 0;
                        confirm = false;
                        changeScreen(25);
                        return;
                    }

                    if(isHeld(65536)) {
                        filterIndex = 0;
                        changeScreen(27);
                    }
                } else {
                    Level chosen;
                    // A lock of 3 never enters; it only shows bubble 12. A lock of 2 on an open
                    // level shows bubble 13. Any other state enters and travels to the level.
                    if((chosen = Level.levels[listTop + listCursor]).lock == 3) {
                        Bubble.addAtCenter(120, 160, 12);
                    } else {
                        if(chosen.lock != 2 || !chosen.isOnceOnly()) {
                            activeTask = chosen;
                            Level.startTask(chosen);
                            Level.travel(activeTask);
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

    static Item selectedItem = null;
    static Vector popups = new Vector<>();
    static short[] shortValues;
    private static int scrollX;
    private static byte[] saveData;
    static int screenState;
    private static int scrollY;
    private static int blinkTimer;
    private static int waitTimer;
    static int lastScreen;
    static int[] keyStates;
    private static int statusArrowX;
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
    private static byte gridScroll;
    private static byte shopState;
    private static int selectedItemIndex;
    static Button effectSprite;
    private static byte shopTab;
    private static Vector shopItems;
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
    private static int confirmCursor;
    private static int[] shopFirstTabOrder;
    private static int[] shopSecondTabOrder;
    private static int[] shopThirdTabOrder;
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
     * Draws one task list row and returns the y of the next row. A selected non-null level takes
     * two 18-px rows with background style 2; every other row takes one.
     */
    private static int drawListRow(Level level, Graphics graphics, int x, int y, boolean selected) {
        int width = 148;
        if (selected && level != null) {
            drawRoundBox(graphics, 43, y, 148, 36, 2);
            if (level != null) {
                // An open task narrows the text to 109 px so it does not run under the task
                // icon at x 152.
                if (level.isOnceOnly()) {
                    width = 109;
                    graphics.drawImage(checkIcon, 152, y + 3, 20);
                }
                level.drawTaskName(graphics, 45, y + 3, width - 4);
            }
            // a selected row takes double height
            return y + 18 + 18;
        }
        drawRoundBox(graphics, 43, y, 148, 18, 1);
        if (level != null) {
            if (level.isOnceOnly()) {
                width = 109;
                graphics.drawImage(checkIcon, 152, y + 3, 20);
            }
            level.drawTaskName(graphics, 45, y + 3, width - 4);
        }
        return y + 18;
    }

    /**
     * Buy/sell choice screen. shopCursor 0 leads to the buy list on screen 41, and 1 to the sell
     * list on screen 42.
     */
    private void drawShopMenu(Graphics graphics) {
        Fighter hero = heroes[0];
        drawMainFrame(graphics);
        graphics.setColor(10243336);
        graphics.fillRect(36, 68, 168, 21);
        graphics.setColor(16711680);
        graphics.drawString("\u5546\u5e97", 120, 71, 17);
        drawTabs(graphics, 82, 94, 70, 25, 3, shopTab);
        drawGridFrame(graphics, 32, 56, gridCursorRow + gridPage, 2);
        drawButtons(27, 56, shopTab);
        drawQuickSlots(graphics, 48, 212);
        drawStretchedImage(graphics, moneyBarImage, 40, 233, 162);
        graphics.drawImage(frameCorners[0], 41, 232, 20);
        graphics.drawImage(frameCorners[1], 192, 233, 20);
        drawNumber(digitFonts[2], hero.getMoney(), 190, 233, 0, 1, graphics);
        short[] targetScreens = {41, 42};
        drawFramedPanel(graphics, 89, 151, 64, 30);
        for (byte option = 0; option < targetScreens.length; option++) {
            // Every option is first drawn from the lower half of the sheet. For a sheet of height
            // h, option 1 starts at h/2 + h/4 = 3h/4.
            drawImageRegion(shopButtons, 0, shopButtons.getHeight() / 2 + option * (shopButtons.getHeight() / 4),
                    shopButtons.getWidth(), shopButtons.getHeight() / 4, 0, 100 + option * 30, 160, 20);
        }
        // highlight the selected option
        drawImageRegion(shopButtons, 0, shopCursor * (shopButtons.getHeight() / 4), shopButtons.getWidth(),
                shopButtons.getHeight() / 4, 0, 100 + shopCursor * 30, 160, 20);
        drawInfoBar(graphics, 2, 1, 32, 56);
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
            // the grid's tab sprite (menuSprite) is otherwise made only when the game menu opens
            initStatusSprites();
            shopTab = 0;
            shopState = 0;
            if (shopCursor == 0) {
                listBuyTab(shopTab);
            } else {
                listBagTab(shopTab);
            }
            gridCursorRow = 0;
            gridCursorColumn = 0;
            gridPage = 0;
            changeScreen(targetScreens[shopCursor]);
        }
    }

    /**
     * Shop list screen. shopState 0 picks a tab, 1 moves through the item grid, and 2 shows the
     * option popup of the chosen item.
     */
    private void drawShop(Graphics graphics) {
        int maxScroll = drawItemGrid(graphics, true, (byte) 1);
        graphics.setColor(10243336);
        graphics.fillRect(36, 68, 168, 21);
        graphics.setColor(16711680);
        graphics.drawString("\u5546\u5e97", 120, 71, 17);
        // an open message popup takes all input
        for (short index = 0; index < popups.size(); index++) {
            Bubble popup;
            if ((popup = (Bubble) popups.elementAt(index)).kind == 7) {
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
                    gridPage = 0;
                    if (shopCursor == 0) {
                        listBuyTab(shopTab);
                        return;
                    }
                    listBagTab(shopTab);
                    return;
                }
                if (isHeld(1032) | hitTestArea(lastAreaIndex, shopTabAreas)) {
                    if (++shopTab > 2) {
                        shopTab = 2;
                        return;
                    }
                    gridPage = 0;
                    if (shopCursor == 0) {
                        listBuyTab(shopTab);
                        return;
                    }
                    listBagTab(shopTab);
                    return;
                }
                if (isHeld(1118722)) {
                    shopState = 1;
                    gridCursorRow = 0;
                    gridCursorColumn = 0;
                    gridPage = 0;
                    return;
                }
                if (isHeld(131137)) {
                    changeScreen(27);
                    return;
                }
                break;
            case 1:
                if (isHeld(260)) {
                    if (--gridCursorColumn < 0) {
                        gridCursorColumn = 0;
                        return;
                    }
                    break;
                }
                if (isHeld(1032)) {
                    if (++gridCursorColumn > 5) {
                        gridCursorColumn = 5;
                        return;
                    }
                    break;
                }
                // Moving past the first row scrolls the grid back one step. At row 0 with no
                // scroll left, focus returns to the tab row.
                if (isHeld(65)) {
                    if (--gridCursorRow < 0) {
                        gridCursorRow = 0;
                        if (--gridPage < 0) {
                            gridPage = 0;
                            shopState = 0;
                            return;
                        }
                    }
                    break;
                }
                // Moving past the last row scrolls forward, up to the maxScroll returned by
                // drawItemGrid.
                if (isHeld(4098)) {
                    if (++gridCursorRow > 2) {
                        gridCursorRow = 2;
                        if (++gridPage > maxScroll) {
                            gridPage = (byte) maxScroll;
                            return;
                        }
                    }
                    break;
                }
                if (isHeld(1114624)) {
                    // Confirming an empty cell past the end of the list does nothing.
                    if (selectedSlot < shopItems.size()) {
                        confirmCursor = 0;
                        shopState = 2;
                        return;
                    }
                    break;
                }
                if (isHeld(131072)) {
                    gridCursorRow = 0;
                    gridCursorColumn = 0;
                    gridPage = 0;
                    shopState = 0;
                    return;
                }
                break;
            case 2:
                {
                    // A pending transaction takes every frame: type 1 while buying, type 2 while
                    // selling, with menu input ignored until it clears.
                    if (tradeOpen) {
                        if (shopCursor == 0) {
                            this.handleAmountInput((byte) 1);
                            return;
                        }
                        this.handleAmountInput((byte) 2);
                        return;
                    }
                    // shopMenuTab selects which option list the cursor walks; the cursor wraps at
                    // both ends. Option 0 opens the confirmation, 1 starts the transaction, and 2
                    // returns to the grid.
                    switch (shopMenuTab) {
                        case 0:
                            if (isHeld(65)) {
                                if (--confirmCursor < 0) {
                                    confirmCursor = shopFirstTabOrder.length - 1;
                                }
                                break;
                            }
                            if (isHeld(4098)) {
                                if (++confirmCursor > shopFirstTabOrder.length - 1) {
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
                                        amountToBuy = 1;
                                        amountToSell = 1;
                                        tradeOpen = true;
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
                                    confirmCursor = shopSecondTabOrder.length - 1;
                                }
                                break;
                            }
                            if (isHeld(4098)) {
                                if (++confirmCursor > shopSecondTabOrder.length - 1) {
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
                                        amountToBuy = 1;
                                        amountToSell = 1;
                                        tradeOpen = true;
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
                                    confirmCursor = shopThirdTabOrder.length - 1;
                                }
                                break;
                            }
                            if (isHeld(4098)) {
                                if (++confirmCursor > shopThirdTabOrder.length - 1) {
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
                                        amountToBuy = 1;
                                        amountToSell = 1;
                                        tradeOpen = true;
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
        menuSprite = statusSprite;
        actionButton = statusSprite;
        if (heroSprites == null) {
            heroSprites = new Button[3];
        }
        buttons = heroSprites;
        if (portraitSprites == null) {
            portraitSprites = new Button[3];
        }
        spriteSets = portraitSprites;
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
        statusArrowX = 135;
    }

    /**
     * Draws one hero's status page. With interactive false it skips the background, the party
     * sprite, the cursor, the stat arrows and all key handling, so it can be drawn under another
     * screen.
     */
    private void drawStatusPage(Graphics graphics, boolean interactive) {
        Fighter hero = heroes[heroIndex];
        if (interactive) {
            drawMainFrame(graphics);
        }
        drawTitleBanner(graphics);
        drawInfoBar(graphics, (byte) 3, 39, 140, 94);
        // Hero name labels are stacked 11-px strips in the label sheet, indexed by heroIndex.
        drawImageRegion(labelSheet, 0, labelRects[4][1] + heroIndex * 11, labelRects[4][2], 11, 0, 44, 142, 20);
        graphics.drawImage(levelLabel, 111, 145, 20);
        drawNumber(digitFonts[0], hero.charLevel, 111 + levelLabel.getWidth() + 1, 145, 0, 0, graphics);
        drawPortrait(graphics, heroIndex, 88, 151);
        // The party sprite only appears once a second or third hero has joined; its animation
        // index depends on which heroes are present and which one is shown.
        if (interactive && (Settings.thirdHeroJoined || Settings.secondHeroJoined)) {
            if (Settings.thirdHeroJoined && Settings.secondHeroJoined) {
                if (heroIndex == 0) {
                    statusSprite.setAction(2, false);
                } else if (heroIndex == 1) {
                    statusSprite.setAction(0, false);
                } else {
                    statusSprite.setAction(1, false);
                }
            } else if (Settings.secondHeroJoined && !Settings.thirdHeroJoined) {
                if (heroIndex == 0) {
                    statusSprite.setAction(2, false);
                } else if (heroIndex == 1) {
                    statusSprite.setAction(1, false);
                }
            } else if (Settings.thirdHeroJoined && !Settings.secondHeroJoined) {
                if (heroIndex == 0) {
                    statusSprite.setAction(2, false);
                } else if (heroIndex == 2) {
                    statusSprite.setAction(1, false);
                }
            }
            // The sprite is positioned and advanced only when the third hero has joined.
            if (Settings.thirdHeroJoined) {
                statusSprite.x = 21760;
                statusSprite.y = 33792;
                statusSprite.update();
            }
        }
        drawInfoBar(graphics, (byte) 0, 135, 96, 66);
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
            drawInfoBar(graphics, (byte) boxStyle, 135, 112 + (row << 4), 66);
            drawImageRegion(labelSheet, 0, labelRects[1][1] + row * 11, labelRects[1][2], 11, 0, 138, 113 + (row << 4), 20);
            if (row == 0) {
                value = hero.totalAttack();
            } else if (row == 1) {
                value = hero.totalDefense();
            } else if (row == 2) {
                value = hero.totalAgility();
            }
            if (value < 100) {
                drawNumber(digitFonts[1], value, 198, 113 + (row << 4), 0, 1, graphics);
            } else {
                drawNumber(digitFonts[2], value, 198, 113 + (row << 4) + 2, -1, 1, graphics);
            }
            if (statCursor == row && interactive) {
                // Anchor 24 is top-right, so the arrow ends one pixel left of statusArrowX.
                graphics.drawImage(cursorArrow, statusArrowX - 1, 113 + (row << 4) + 2, 24);
            }
        }
        drawPanel(graphics, 39, 161, 162, 80, 1);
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
                maxValue = hero.hpLimit;
                // Above level 99 the HP bar always shows full, while the fraction still prints
                // maxHp over maxHp.
                if (hero.charLevel > 99) {
                    value = hero.hpLimit;
                }
            } else if (row == 1) {
                value = hero.mp;
                maxValue = hero.mpLimit;
            } else if (row == 2) {
                value = hero.expCurrent;
                maxValue = hero.expLimit;
            }
            byte barStyle = row;
            int barY = 169 + (row << 4) + offsetY;
            int barX = offsetX + 72;
            // empty bar background
            graphics.drawImage(hpBarBacks[0], barX, barY, 20);
            graphics.setColor(0);
            // The fill spans only the gap between the two end caps, barWidth minus twice
            // barCapWidth. The right cap below reuses the left cap strip with transform 2,
            // anchored at the bar's last pixel.
            graphics.fillRect(barX + barCapWidth, barY, barWidth - (barCapWidth << 1), barHeight);
            graphics.setColor(2693912);
            graphics.fillRect(barX + barCapWidth, barY + 1, barWidth - (barCapWidth << 1), barHeight - 2);
            drawImageRegion(hpBarBacks[0], 0, 0, barCapWidth, barHeight, 2, barX + barWidth - 1, barY, 24);
            // clip the filled bar to the current / maximum ratio
            graphics.setClip(barX, barY, barWidth * 1000000 / maxValue * value / 1000000, barHeight);
            // Style 0 is drawn with image 1, so the HP and MP bars share one image and the warm
            // colour set; only row 2 (experience) uses image 2 and the second colour set.
            if (barStyle == 0) {
                barStyle = 1;
            }
            graphics.drawImage(hpBarBacks[barStyle], barX, barY, 20);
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
            drawImageRegion(hpBarBacks[barStyle], 0, 0, barCapWidth, barHeight, 2, barX + barWidth - 1, barY, 24);
            // The clip set for the filled part must be undone here, or the fraction text and every
            // later draw would be cut to the bar's fill width.
            resetClip();
            drawFraction(digitFonts[0], value, maxValue, offsetX + 74, 166 + (row << 4) + offsetY, 0, 0, graphics, 0);
        }
        // Entries 0 and 1 are never read, because row 0 takes its labels from labelRects[3] at
        // the row 0 branch below. Entries 2 to 5 pick the label rows for the remaining four stats.
        int[] labelIds = {3, 3, 9, 11, 10, 12};
        int[] statValues = {hero.atkPower, hero.defPower, hero.critChance, hero.skillCritChance, hero.skillPower, hero.speed};
        for (byte row = 0; row < 3; row++) {
            for (byte column = 0; column < 2; column++) {
                // Two cells per row, 64 px apart. For example, row 2, column 1 gives statIndex 5
                // (speed) at x 126.
                int statIndex = (row << 1) + column;
                drawInfoBar(graphics, (byte) 4, 62 + (column << 6), 199 + row * 13, 51);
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
        drawInfoBar(graphics, 2, 1, 32, 56);
        // The tutorial hint is drawn and advanced only at stage 1, step 9, while hint 1 is
        // enabled.
        if (isFlagSet(1) && mapNumber == 1 && subLevelIndex == 9) {
            drawTutorialText(screenGraphics);
            checkTutorialInput();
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
                    hero.addAttack();
                    return;
                }
                if (statCursor == 1) {
                    hero.addDefense();
                    return;
                }
                if (statCursor == 2) {
                    hero.addAgility();
                    return;
                }
            } else if (isHeld(260) | hitTestArea(0, statusAreas)) {
                if (Settings.thirdHeroJoined && Settings.secondHeroJoined) {
                    if (--heroIndex < 0) {
                        heroIndex = 0;
                        return;
                    }
                } else if (Settings.thirdHeroJoined) {
                    if (heroIndex == 2) {
                        heroIndex = 0;
                        return;
                    }
                    heroIndex = 0;
                    return;
                }
            } else if (isHeld(1032) | hitTestArea(lastAreaIndex, statusAreas)) {
                if (Settings.thirdHeroJoined && Settings.secondHeroJoined) {
                    if (++heroIndex > heroes.length - 1) {
                        heroIndex = (byte) (heroes.length - 1);
                        return;
                    }
                } else if (Settings.thirdHeroJoined) {
                    if (heroIndex == 0) {
                        heroIndex = 2;
                        return;
                    }
                    heroIndex = 2;
                    return;
                }
            } else if (isHeld(131072)) {
                // Leaving always resets to the first hero. menuChoice picks the screen to return
                // to: 0 goes to screen 25, and 1 also closes the menu before going to screen 9.
                heroIndex = 0;
                switch (menuChoice) {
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

    private static int counter = 0;
    public static Image[] imgUI;
    static short[] imgLevelpos;
    static Action[] actionCanvas;
    static boolean refreshPending = false;
    private static Image moneyBarImage;
    private static Button[] spriteSets;
    private static Button menuSprite;
    /**
     * Vertical offset of the bobbing pointer, ranging from -4 to 1.
     */
    private static int bobOffset;
    private static int bobCounter;
    private static boolean bobDown;
    private static byte cursorColumn;
    private static byte scrollRow;
    private static byte focusState;
    private static int selectedSlot;
    /**
     * Horizontal swing of the side arrows, ranging from -1 to 4.
     */
    private static byte sideArrowOffset;
    private static byte arrowCounter;
    private static boolean arrowOut;
    private static int maxScrollFirstTab;
    private static int maxScrollSecondTab;
    private static int maxScrollThirdTab;
    /**
     * One key per shortcut slot. quickSlotPairs must hold at least two shorts per entry.
     */
    static final byte[] quickSlotDigits;
    private static byte selectedShortcut;
    // pairs of (entry type, entry id + 1) for each shortcut slot
    static short[] quickSlotPairs;
    private static byte currentTab;
    private static Vector displayList;
    private static Vector propsList;
    private static Image[] arrowImages;
    private static byte propsItemSpacing;
    private static Image scrollBarImage;
    private static Image cursorImage;
    private static byte[][] scrollBarRegions;
    private static Image skillIconSheet;
    private static Image sideArrowImage;
    private static Image sideImage;
    private static int tipX;
    private static int tipY;
    private static int[] bagFirstTabOptions;
    private static int[] bagFirstTabValues;
    private static int[] bagSecondTabOptions;
    private static int[] bagSecondTabValues;
    private static int[] bagThirdTabOptions;
    private static int[] bagThirdTabValues;
    private static int[] buyFirstTabOptions;
    private static int[] buyFirstTabValues;
    private static int[] buySecondTabOptions;
    private static int[] buySecondTabValues;
    private static int[] buyThirdTabOptions;
    private static int[] buyThirdTabValues;
    private static int[] sellFirstTabOptions;
    private static int[] sellFirstTabValues;
    private static int[] sellSecondTabOptions;
    private static int[] sellSecondTabValues;
    private static int[] sellThirdTabOptions;
    private static int[] sellThirdTabValues;
    private static byte bagMenuTab;
    private static boolean showBagDetail;
    private static boolean showQuantityDialog;
    private static byte quantityValue;
    private static byte shopMenuTab;
    private static boolean showShopDetail;
    private static boolean showTradeDialog;
    private static boolean buyRefused;
    private static int buyTotal;
    private static boolean buyNotice;
    private static byte buyAmount;
    private static byte sellAmount;
    private static byte sellMax;
    private static boolean sellRefused;
    private static int sellTotal;
    private static boolean sellNotice;

    private static void drawUpArrow(int x, int y) {
        // Only the left half of the banner image is drawn, shifted vertically by the bob offset.
        drawImageRegion(upDownArrowImage, 0, 0, upDownArrowImage.getWidth() / 2, upDownArrowImage.getHeight(), 0, x, y + bobOffset, 20);
        if (++bobCounter % 3 == 0) {
            if (!bobDown) {
                // Every third call moves the offset one step. It rises until it passes -3
                // (reaching -4), then sinks until it passes 0 (reaching 1), so the pointer bobs
                // between y - 4 and y + 1.
                if (--bobOffset < -3) {
                    bobDown = true;
                }
            } else if (++bobOffset > 0) {
                bobDown = false;
            }
        }
        // The counter wraps after 21 calls, which keeps the modulo test cycling.
        if (bobCounter > 20) {
            bobCounter = 0;
        }
    }

    private static void drawPortrait(Graphics graphics, int index, int x, int y) {
        spriteSets[index].draw(graphics, x, y);
    }

    static int getSelectedSlot() {
        return selectedSlot;
    }

    // Draws the item grid of the bag (mode != 1) or the shop (mode == 1); returns the maximum scroll row
    private int drawItemGrid(Graphics graphics, boolean drawFull, byte mode) {
        // The bag (paint state 31) and the shop (drawShop, mode 1) keep the tab, the focus and
        // the option cursor under their own names; the menu preview has set gridTab.
        if (mode == 1) {
            gridTab = shopTab;
            focusState = shopState;
            popupIndex = confirmCursor;
        } else if (drawFull) {
            gridTab = bagCategory;
            focusState = bagMode;
        }
        currentTab = gridTab;
        int listSize = displayList.size();
        // The selected index is (gridCursorRow + gridPage) * 6 + gridCursorColumn. It is set before the
        // grid loop because the cursor test and the focus-state overlays below read it. Row 1,
        // column 2 with scroll 3 gives slot 26.
        selectedSlot = gridCursorRow * 6 + gridCursorColumn + gridPage * 6;
        int maxScroll;
        if (screenId == 31) {
            // The scroll limit is listSize / 6 - 1, clamped at 0, plus one more row when a partial
            // row exists past the first. For example, 20 entries give 3 - 1 = 2, then 3 because 20
            // % 6 is 2. On screen 31 the result is then capped by the current tab's maximum.
            if ((maxScroll = listSize / 6 - 3 + 2) < 0) {
                maxScroll = 0;
            }
            if (listSize > 6 && listSize % 6 != 0) {
                maxScroll++;
            }
            if (currentTab == 0) {
                if (maxScroll >= maxScrollFirstTab) {
                    maxScroll = maxScrollFirstTab;
                }
            } else if (currentTab == 1) {
                if (maxScroll >= maxScrollSecondTab) {
                    maxScroll = maxScrollSecondTab;
                }
            } else if (maxScroll >= maxScrollThirdTab) {
                maxScroll = maxScrollThirdTab;
            }
        } else {
            if ((maxScroll = listSize / 6 - 3 + 2) < 0) {
                maxScroll = 0;
            }
            if (listSize > 6 && listSize % 6 != 0) {
                maxScroll++;
            }
        }
        Fighter hero = heroes[0];
        if (drawFull) {
            drawMainFrame(graphics);
        }
        drawTabs(graphics, 82, 94, 70, 25, 3, currentTab);
        // The track receives the absolute row of the cursor and the last row index (maxScroll +
        // 2).
        drawGridFrame(graphics, 32, 56, gridCursorRow + gridPage, maxScroll + 3 - 1);
        drawButtons(27, 56, currentTab);
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 6; col++) {
                int cellX = 56 + col * 22;
                int cellY = 118 + row * 22;
                int slot = row * 6 + col + gridPage * 6;
                if (mode != 1) {
                    Cell cell;
                    if ((cell = getListEntry(slot)) != null) {
                        cell.item.draw(graphics, cellX, cellY);
                        if (cell.count > 1) {
                            drawNumber(numberImages[0], cell.count, cellX, cellY, 0, 0, graphics);
                        }
                    }
                } else if (shopCursor == 0) {
                    Item item;
                    if ((item = getShopItem(slot)) != null) {
                        item.draw(graphics, cellX, cellY);
                    }
                } else {
                    Cell cell;
                    if ((cell = getListEntry(slot)) != null) {
                        cell.item.draw(graphics, cellX, cellY);
                        if (cell.count > 1) {
                            drawNumber(numberImages[0], cell.count, cellX, cellY, 0, 0, graphics);
                        }
                    }
                }
                if (focusState == 1 && selectedSlot == slot) {
                    graphics.drawImage(cursorImage, cellX - 3, cellY - 3, 20);
                    // The tip position is just right of the focused cell. It is captured here so
                    // the option menu drawn later for focus state 2 opens beside the cursor.
                    tipX = cellX + 22 + 2;
                    tipY = cellY;
                }
            }
        }
        drawQuickSlots(graphics, 48, 212);
        drawInfoBar(graphics, 2, 1, 32, 56);
        drawStretchedImage(graphics, moneyBarImage, 40, 233, 162);
        graphics.drawImage(arrowImages[0], 41, 232, 20);
        graphics.drawImage(arrowImages[1], 192, 233, 20);
        drawNumber(numberImages[2], hero.getMoney(), 190, 233, 0, 1, graphics);
        if (drawFull) {
            switch (focusState) {
                case 0:
                    if (currentTab == 0) {
                        menuSprite.setAction(5, false);
                    } else if (currentTab == 1) {
                        menuSprite.setAction(3, false);
                    } else {
                        menuSprite.setAction(4, false);
                    }
                    menuSprite.x = 30720;
                    menuSprite.y = 26880;
                    menuSprite.update();
                    break;
                case 1:
                    {
                        if (mode != 1) {
                            Cell cell;
                            if ((cell = getListEntry(selectedSlot)) != null) {
                                screenGraphics.setClip(56, 191, 130, 15);
                                // The name is centred in a 176-pixel span starting at 32, using 12
                                // pixels per character. The shift applies to the whole difference,
                                // so 5 characters give 32 + (176 - 60) / 2 = 90.
                                cell.item.drawName(graphics, 32 + (176 - cell.item.getNameChars().length * 12 >> 1), 191, 130);
                                resetClip();
                            }
                            break;
                        }
                        if (shopCursor == 0) {
                            Item item;
                            if ((item = getShopItem(selectedSlot)) != null) {
                                screenGraphics.setClip(56, 191, 130, 15);
                                item.drawName(graphics, 32 + (176 - item.getNameChars().length * 12 >> 1), 191, 130);
                                resetClip();
                            }
                            break;
                        }
                        Cell cell;
                        if ((cell = getListEntry(selectedSlot)) != null) {
                            screenGraphics.setClip(56, 191, 130, 15);
                            cell.item.drawName(graphics, 32 + (176 - cell.item.getNameChars().length * 12 >> 1), 191, 130);
                            resetClip();
                        }
                        break;
                    }
                case 2:
                    {
                        if (mode != 1) {
                            if (getListEntry(selectedSlot) != null) {
                                // This records which tab the option menu was opened on.
                                bagMenuTab = currentTab;
                                switch (currentTab) {
                                    case 0:
                                        drawOptionMenu(graphics, tipX, tipY, 40, bagFirstTabOptions, bagFirstTabValues);
                                        break;
                                    case 1:
                                        drawOptionMenu(graphics, tipX, tipY, 40, bagSecondTabOptions, bagSecondTabValues);
                                        break;
                                    case 2:
                                        drawOptionMenu(graphics, tipX, tipY, 40, bagThirdTabOptions, bagThirdTabValues);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (shopCursor == 0) {
                            if (getShopItem(selectedSlot) != null) {
                                // This records which tab the buy menu was opened on.
                                shopMenuTab = currentTab;
                                switch (currentTab) {
                                    case 0:
                                        drawOptionMenu(graphics, tipX, tipY, 40, buyFirstTabOptions, buyFirstTabValues);
                                        break;
                                    case 1:
                                        drawOptionMenu(graphics, tipX, tipY, 40, buySecondTabOptions, buySecondTabValues);
                                        break;
                                    case 2:
                                        drawOptionMenu(graphics, tipX, tipY, 40, buyThirdTabOptions, buyThirdTabValues);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (getListEntry(selectedSlot) != null) {
                            // This records which tab the sell menu was opened on.
                            shopMenuTab = currentTab;
                            switch (currentTab) {
                                case 0:
                                    drawOptionMenu(graphics, tipX, tipY, 40, sellFirstTabOptions, sellFirstTabValues);
                                    break;
                                case 1:
                                    drawOptionMenu(graphics, tipX, tipY, 40, sellSecondTabOptions, sellSecondTabValues);
                                    break;
                                case 2:
                                    drawOptionMenu(graphics, tipX, tipY, 40, sellThirdTabOptions, sellThirdTabValues);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 3:
                    // The cursor marks the shortcut slot selected for assignment, and the side
                    // arrows bracket it.
                    for (byte index = 0; index < quickSlotDigits.length; index++) {
                        if (index == slotCursor) {
                            graphics.drawImage(cursorImage, 54 + index * (propsItemSpacing + 1), 210, 20);
                        }
                    }
                    drawSideArrows(graphics, sideArrowImage, 54 + slotCursor * (propsItemSpacing + 1) - 5, 219, 30);
                    break;
                default:
                    break;
            }
        }
        // The detail, quantity and trade panels are drawn after the grid and the bars so that they
        // cover them.
        Cell cell;
        if (showInfo && (cell = getListEntry(selectedSlot)) != null) {
            drawFramedPanel(graphics, 12, 118, 215, 105);
            cell.item.draw(graphics, 15, 123);
            graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
            cell.item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
            resetClip();
            cell.item.drawDescription(cell, graphics, 15, 146, 212, TextScroller.setMargin(4), 0, 20, 16777215);
        }
        if (confirmOpen) {
            if (shopCursor == 0) {
                Item item;
                if ((item = getShopItem(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    item.draw(graphics, 15, 123);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    item.drawDescription(item, graphics, 15, 146, 212, TextScroller.setMargin(4), 0, 20, 16777215);
                }
            } else {
                Cell entry;
                if ((entry = getListEntry(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    entry.item.draw(graphics, 15, 123);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    entry.item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    entry.item.drawDescription(entry, graphics, 15, 146, 212, TextScroller.setMargin(4), 0, 20, 16777215);
                }
            }
        }
        if (mode != 1) {
            if (discardConfirm && getListEntry(selectedSlot) != null) {
                drawFramedPanel(graphics, 58, 118, 123, 86);
                drawTextBlock(loadingFont[54], graphics, 120, 146, 100, 2, 16777215);
                drawNumber(numberImages[1], amountToDiscard, 120, 166, 1, 2, graphics);
                drawSideArrows(graphics, sideArrowImage, 103, 168, 30);
            }
        } else if (shopCursor == 0) {
            if (tradeOpen && !buyResultShown) {
                Item item;
                if ((item = getShopItem(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    drawFramedPanel(graphics, 12, 225, 101, 24);
                    drawFramedPanel(graphics, 125, 225, 101, 24);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    item.drawDescription(item, graphics, 14, 146, 210, TextScroller.setMargin(4), 0, 20, 16777215);
                    graphics.drawImage(arrowImages[0], 127, 231, 20);
                    item.draw(graphics, 15, 123);
                    drawImageRegion(sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight() / 2, 0, 14, 230, 20);
                    drawNumber(numberImages[2], amountToBuy, 72, 232, 1, 2, graphics);
                    // The total is recomputed on every draw, so it always matches the amount
                    // currently shown. It is a byte amount times an int price.
                    buyCost = amountToBuy * item.getPrice();
                    drawNumber(numberImages[2], buyCost, 215, 232, 0, 1, graphics);
                    drawSideArrows(graphics, sideArrowImage, 50, 231, 40);
                }
            } else if (moneyShort) {
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[49], graphics, 120, 161, 240, 2, 16711680);
            }
            // The refusal message shows only once the notice is no longer up, so the two never
            // overlap.
            if (buyResultShown && !moneyShort) {
                getShopItem(selectedSlot);
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[50], graphics, 120, 136, 240, 2, 16711680);
            }
        } else {
            if (tradeOpen && !sellResultShown) {
                Cell entry;
                if ((entry = getListEntry(selectedSlot)) != null) {
                    drawFramedPanel(graphics, 12, 118, 215, 105);
                    drawFramedPanel(graphics, 12, 225, 101, 24);
                    drawFramedPanel(graphics, 125, 225, 101, 24);
                    graphics.setClip(37, 126, TextScroller.charWidth * 10, 18);
                    entry.item.drawName(graphics, 37, 126, TextScroller.charWidth * 10);
                    resetClip();
                    entry.item.drawDescription(entry, graphics, 14, 146, 210, TextScroller.setMargin(4), 0, 20, 16777215);
                    graphics.drawImage(arrowImages[0], 127, 231, 20);
                    entry.item.draw(graphics, 15, 123);
                    drawImageRegion(sideImage, 0, 0, sideImage.getWidth(), sideImage.getHeight() / 2, 0, 14, 230, 20);
                    // The cast keeps the entry count only while it fits in a byte (up to 127). The
                    // sell amount is bounded by this value elsewhere.
                    maxAmountToSell = (byte) entry.count;
                    drawNumber(numberImages[2], amountToSell, 72, 232, 1, 2, graphics);
                    // items sell for a tenth of their price
                    sellTotal = amountToSell * (entry.item.getPrice() / 10);
                    sellIncome = sellTotal;
                    drawNumber(numberImages[2], sellTotal, 215, 232, 0, 1, graphics);
                    // On the second tab the amount arrows are not drawn.
                    if (currentTab != 1) {
                        drawSideArrows(graphics, sideArrowImage, 50, 231, 40);
                    }
                }
            } else if (sellTooMany) {
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[51], graphics, 120, 161, 240, 2, 16711680);
            }
            if (sellResultShown && !sellTooMany) {
                getShopItem(selectedSlot);
                drawFramedPanel(graphics, 12, 118, 215, 105);
                drawTextBlock(loadingFont[52], graphics, 120, 161, 240, 2, 16711680);
            }
        }
        return maxScroll;
    }

    // Draws the image mirrored on the left and plain on the right, swinging both outwards and back
    private static void drawSideArrows(Graphics graphics, Image image, int x, int y, int gap) {
        // Transform 2 mirrors the left copy. Both copies move apart by the offset, which runs up
        // to 4 and back down to -1, one step per call.
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x - sideArrowOffset, y, 20);
        graphics.drawImage(image, x + gap + sideArrowOffset, y, 20);
        resetClip();
        arrowCounter++;
        if (!arrowOut) {
            if (++sideArrowOffset > 3) {
                arrowOut = true;
            }
        } else if (--sideArrowOffset < 0) {
            arrowOut = false;
        }
        if (arrowCounter > 20) {
            arrowCounter = 0;
        }
    }

    // Loads the list of the given tab and tells whether it has reached its capacity
    static boolean isTabFull(int tab) {
        boolean full = false;
        switch (tab) {
            case 0:
                listBagTabToCount((byte) 0);
                // The capacity is (max + 4) * 6 - 6, which equals (max + 3) * 6. A tab maximum of
                // 5 allows 48 entries. Loading the list is a side effect: propsList is left
                // holding this tab's contents. Tab numbers outside 0 to 2 always return false.
                if (propsList.size() >= (maxScrollFirstTab + 4) * 6 - 6) {
                    full = true;
                }
                break;
            case 1:
                listBagTabToCount((byte) 1);
                System.out.println(new StringBuffer().append("s_PropsList2.size():").append(propsList.size()).toString());
                if (propsList.size() >= (maxScrollSecondTab + 4) * 6 - 6) {
                    full = true;
                }
                break;
            case 2:
                listBagTabToCount((byte) 2);
                if (propsList.size() >= (maxScrollThirdTab + 4) * 6 - 6) {
                    full = true;
                }
                break;
            default:
                break;
        }
        return full;
    }

    private static void drawInfoBar(Graphics graphics, int unused1, int unused2, int x, int y) {
        drawPanel(graphics, x + 7, y + 188, 162, 12, 1);
        drawImageRegion(scrollBarImage, scrollBarRegions[2][0], scrollBarRegions[2][1], scrollBarRegions[2][2], scrollBarRegions[2][3], 0, x + 7 + 2, y + 188, 20);
        // The right end cap is anchored by its right edge (anchor 24), 3 pixels inside the
        // 162-pixel gauge.
        drawImageRegion(scrollBarImage, scrollBarRegions[1][0], scrollBarRegions[1][1], scrollBarRegions[1][2], scrollBarRegions[1][3], 0, x + 7 + 162 - 3, y + 188, 24);
    }

    // Tiles the image over the full screen width and the given height
    static void tileImage(Graphics graphics, Image image, int unused1, int unused2, int unused3, int height) {
        int width = image.getWidth();
        int tileHeight = image.getHeight();
        // Tiles cover the 240-pixel width plus one extra column. Tiles crossing the right or
        // bottom edge are drawn cropped. A 50-pixel-wide image gives 5 columns, and the last one
        // at x = 200 is cut to 40 pixels.
        int columns = 240 / width + 1;
        int rows = height / tileHeight + 1;
        for (byte row = 0; row < rows; row++) {
            for (byte col = 0; col < columns; col++) {
                int clipWidth = width;
                int clipHeight = tileHeight;
                if (0 + col * width + width <= 240 && 0 + row * tileHeight + tileHeight <= height + 0) {
                    // Anchor 20 is top-left.
                    graphics.drawImage(image, 0 + col * width, 0 + row * tileHeight, 20);
                } else {
                    if (col * width + width > 240) {
                        clipWidth = width - (col * width + width - 240);
                    }
                    if (row * tileHeight + tileHeight > height) {
                        clipHeight = tileHeight - (row * tileHeight + tileHeight - height);
                    }
                    drawImageRegion(image, 0, 0, clipWidth, clipHeight, 0, 0 + col * width, 0 + row * tileHeight, 20);
                }
            }
        }
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void drawFramedRect(Graphics graphics, int x, int y, int width, int height) {
        // The outer fill shows only as a one-pixel border around the black inner fill.
        graphics.setColor(7463634);
        graphics.fillRoundRect(x, y, width, height, 4, 4);
        graphics.setColor(0);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
        resetClip();
    }

    static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height) {
        // The outer fill shows only as a one-pixel border around the black inner fill.
        graphics.setColor(7463634);
        graphics.fillRoundRect(x, y, width, height, 4, 4);
        graphics.setColor(0);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
        resetClip();
    }

    private static void drawQuickSlots(Graphics graphics, int unused1, int unused2) {
        int extra = 0;
        // On these screens the last three shortcut slots are not drawn.
        if (((screenId == 31 ? 1 : 0) | (screenId == 25 ? 1 : 0) | (screenId == 9 ? 1 : 0) | (screenId == 42 ? 1 : 0) | (screenId == 41 ? 1 : 0)
                | (screenId == 27 ? 1 : 0)) != 0) {
            extra = 3;
        }
        for (byte slot = 0; slot < quickSlotDigits.length - extra; slot++) {
            graphics.drawImage(barImages[0], 48 + slot * (propsItemSpacing + 1) + 9, 212, 20);
            drawNumber(numberImages[3], quickSlotDigits[slot], 50 + slot * (propsItemSpacing + 1), 214, 0, 0, graphics);
            // A second value of 0 marks an empty slot. Otherwise it holds the id plus one.
            if (quickSlotPairs[(slot << 1) + 1] != 0) {
                int slotIndex = quickSlotPairs[(slot << 1) + 1] - 1;
                if (quickSlotPairs[slot << 1] == 1) {
                    Cell cell;
                    // A stale bag shortcut is cleared while drawing, so later frames and useSlot
                    // see an empty slot.
                    if ((cell = findEntryById(slotIndex)) == null) {
                        quickSlotPairs[slot << 1] = 0;
                        quickSlotPairs[(slot << 1) + 1] = 0;
                    } else {
                        cell.item.draw(graphics, 57 + slot * (propsItemSpacing + 1), 212);
                        if (cell.count > 1) {
                            drawNumber(numberImages[0], cell.count, 76 + slot * (propsItemSpacing + 1), 225, 0, 1, graphics);
                        }
                    }
                } else {
                    // Non-bag shortcuts show row slotIndex of the skill icon sheet, with each row 20
                    // pixels tall.
                    drawImageRegion(skillIconSheet, 0, 0 + slotIndex * 20, 20, 20, 0, 57 + slot * (propsItemSpacing + 1), 212, 0);
                }
            }
        }
    }

    /**
     * A shortcut holds a (type, value) pair at most once. Any other slot already holding the same
     * pair is emptied first. The value uses the stored encoding (id + 1), not the raw id. If the
     * target slot already held the pair, it is cleared and then rewritten.
     */
    private static void assignSlot(int slot, byte type, short value) {
        for (byte i = 0; i < quickSlotDigits.length; i++) {
            if (quickSlotPairs[(i << 1) + 1] != 0) {
                short other = quickSlotPairs[(i << 1) + 1];
                if (quickSlotPairs[i << 1] != 0 && quickSlotPairs[i << 1] == type && other == value) {
                    quickSlotPairs[i << 1] = 0;
                    quickSlotPairs[(i << 1) + 1] = 0;
                }
            }
        }
        quickSlotPairs[slot << 1] = type;
        quickSlotPairs[(slot << 1) + 1] = value;
    }

    /**
     * Only the first slot whose key equals id is considered. The method returns after that slot
     * whether or not anything was used.
     */
    static void useSlot(Action action, int id) {
        for (byte i = 0; i < quickSlotDigits.length; i++) {
            if (quickSlotDigits[i] == id) {
                if (quickSlotPairs[(i << 1) + 1] != 0) {
                    int slot = quickSlotPairs[(i << 1) + 1] - 1;
                    // Type 1 is a bag entry found by id. Kinds 0, 1 and 3 dispatch to their use
                    // method. Any other kind leaves the result at -1, and nothing is used or
                    // removed.
                    if (quickSlotPairs[i << 1] == 1) {
                        Cell cell;
                        if ((cell = findEntryById(slot)) != null) {
                            byte result = -1;
                            if (cell.item.type == 0) {
                                result = usePotion(cell);
                            } else if (cell.item.type == 1) {
                                result = useStatPill(cell);
                            } else if (cell.item.type == 3) {
                                result = useStatReset(cell);
                            }
                            if (result == 1) {
                                // A result of 1 means the use consumed the item.
                                removeFromBag(cell.item);
                            }
                            return;
                        }
                        // The entry behind this shortcut no longer exists, so the slot is cleared
                        // rather than kept pointing at nothing.
                        quickSlotPairs[i << 1] = 0;
                        quickSlotPairs[(i << 1) + 1] = 0;
                    } else {
                        // Other shortcut types store a skill index 0 to 2. Any other index does
                        // nothing.
                        if (slot == 0) {
                            action.summon();
                            return;
                        }
                        if (slot == 1) {
                            action.castSecondSkill();
                            return;
                        }
                        if (slot == 2) {
                            action.castThirdSkill();
                        }
                    }
                }
                return;
            }
        }
    }

    static LogoPart[] logoParts;
    static byte[] stateTable;
    static short[] valueTable;
    static Action[] actions;
    private static byte[] buffer;
    static int status;
    private static int x;
    private static int y;
    static boolean isGameRunning = false;
    private static Image banner;
    private static Button[] buttons;
    private static Button actionButton;
    private static byte[][] equipSlotPositions;
    private static short equipChoiceIndex;
    private static byte actionMode2;
    private static boolean buyingMode;
    static Vector entries;
    private static short entryListCursor;
    private static Vector allItems;
    private static Vector filteredCategories;
    private static boolean confirmed;
    private static int[] savedPlayTimes;
    private static byte[] savedMonths;
    private static byte[] savedDays;
    private static byte[] savedHours;
    private static byte[] savedMinutes;
    private static Image levelLabelImage;
    private static Image cellBackImage;
    private static Image dialogImage;
    private static Image fontSheet;
    private static short[][] fontRects;
    private static short[][] propertiesTable;
    private static int popupX;
    private static int popupY;
    private static int[] filledSlotPopupOrder;
    private static int[] filledSlotPopupTextIds;
    private static int[] emptySlotPopupOrder;
    private static int[] emptySlotPopupTextIds;
    private static byte popupState;

    private static void drawGridFrame(Graphics graphics, int x, int y, int value, int max) {
        drawRoundBox(graphics, 49, 117, 136, 92, 1);
        drawRoundBox(graphics, 52, 114, 136, 92, 0);

        int k = 20;
        // k stays 20 once (max-4)>>1 reaches 10, i.e. for max of 24 and up.
        if (((max - 4) >> 1) < 10) {
            k = 20 - ((max - 4) >> 1);
        }
        int h = 70 - k;
        // Bar travel shrinks with max and the fill step is worked in hundredths to keep integer
        // precision. For max=10: (10-4)>>1=3, k=17, h=53; value=5 gives 5*(5300/10)/100=26, so
        // markerY=140.
        int markerY = 114 + value * (h * 100 / max) / 100;
        // Truncation can leave the marker short of the end, so a full value snaps it to the bottom
        // of the track.
        if (value == max) {
            markerY = 114 + h;
        }
        drawPropsMoveBar(graphics, 194, 114, h + k, 0);
        drawPropsMoveBar(graphics, 193, markerY, k, 1);

        for (byte i = 0; i < 3; i++) {
            for (byte j = 0; j < 6; j++) {
                graphics.drawImage(cellBackImage, 56 + j * 22, 118 + i * 22, 0);
            }
        }

        drawRoundBox(graphics, 56, 182, 128, 23, 1);
    }

    private static void drawTabs(
            Graphics graphics, int x, int y, int w, int h, int tabCount, int selected) {
        // Tabs step by tabW-2 so neighbours overlap by 2 px.
        int tabW = w / 3;
        x += 6;
        for (byte i = 0; i < 3; i++) {
            drawRoundBox(graphics, (x - 1) + i * (tabW - 2), y + 3, tabW, 25, 1);
        }

        // The selected tab is drawn after all three shadows so that it lies on top.
        for (byte i = 0; i < 3; i++) {

            if (selected == i) {
                drawRoundBox(graphics, x + i * (tabW - 2), y, tabW, 25, 0);
            }
        }
    }

    private int drawEquipmentScreen(Graphics g, boolean clear) {
        int listedCount = allItems.size();
        // Screen 39's input keeps the hero and the grid cursor under its own names.
        activeTab = fighterIndex;
        cursorX = gridCursorRow;
        columnOffset = gridCursorColumn;
        columnSel = gridPage;
        // Grid is 6 cells wide; columnSel is the first visible row, so the id is an index into
        // allItems, not into entries.
        this.equipChoiceIndex = (short) (this.cursorX * 6 + this.columnOffset + this.columnSel * 6);
        short itemIdx = this.equipChoiceIndex;
        Fighter fighter = heroes[activeTab];
        // Counts rows beyond the two visible ones. For 20 items: 20/6-2=1, plus 1 for the partial
        // row, so 2.
        int pages = (listedCount / 6) - 2;
        if (pages < 0) {
            pages = 0;
        }
        if (listedCount > 6 && listedCount % 6 != 0) {
            pages++;
        }
        if (clear) {
            drawMainFrame(g);
        }

        drawTitleBanner(g);
        drawTabs(g, 87, 98, 66, 25, 3, activeTab);

        switch (activeTab) {
            case 0:
                this.buttons[0].draw(g, 103 + activeTab * 20, 124);
                break;
            case 1:
                break;
            case 2:

                screenGraphics.drawImage(banner, 92 + activeTab * 20, 100, 20);
                break;
        }

        drawRoundBox(g, 44, 127, 152, 68, 1);
        for (byte i = 0; i < equipSlotPositions.length; i++) {
            int xoffset = 0;
            int yoffset = 2;

            if (equipSlotPositions[i][0] == 0) {
                xoffset = 2;
                yoffset = 0;
            }

            drawImageRegion(
                    footerImage,
                    0,
                    0,
                    footerImage.getWidth(),
                    footerImage.getHeight(),
                    xoffset,
                    44 + equipSlotPositions[i][1],
                    127 + equipSlotPositions[i][2],
                    20);

            if (equipMode == 1 && equipSlotIndex == i) {

                g.drawImage(
                        cursorImage,
                        44 + equipSlotPositions[equipSlotIndex][1] - 2,
                        127 + equipSlotPositions[equipSlotIndex][2] - 2,
                        20);
            }

            // An empty slot falls back to the placeholder icon for slot i, taken from 11-px rows
            // of dialogImage.
            if (fighter.drawItemSlot(
                    g, 44 + equipSlotPositions[i][1] + 2, 127 + equipSlotPositions[i][2], i) == true) {
            } else {

                drawImageRegion(
                        dialogImage,
                        0,
                        0 + i * (11),
                        12,
                        11,
                        0,
                        44 + equipSlotPositions[i][1] + 4 + yoffset,
                        127 + equipSlotPositions[i][2] + 4,
                        20);
            }
        }

        drawInfoBar(g, (byte) 3, 73, 170, 94);
        drawImageRegion(
                fontSheet,
                0,
                fontRects[4][1] + activeTab * 11,
                fontRects[4][2],
                11,
                0,
                81,
                172,
                20);
        g.drawImage(levelLabelImage, 148, 175, 20);

        drawNumber(numberImages[0], fighter.charLevel, 148 + levelLabelImage.getWidth() + 1, 175, 0, 0, g);
        drawPortrait(g, activeTab, 124, 181);
        drawRoundBox(g, 41, 190, 158, 50, 0);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 6; j++) {
                g.drawImage(cellBackImage, 52 + j * 22, 195 + i * 22, 0);
            }
        }

        int fullRow = 0;
        // Last row index for the scroll bar: 12 items give 12/6-1=1, 13 items give 13/6=2.
        if (listedCount % 6 == 0) {
            fullRow = 1;
        }
        drawScrollBar(g, 188, 195, 40, listedCount / 6 - fullRow, this.cursorX + this.columnSel, 2, 10);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 6; j++) {
                int x = 52 + j * 22;
                int y = 195 + i * 22;
                int n = i * 6 + j + this.columnSel * 6;
                Cell entry = getListEntry(n);
                if (entry != null) {
                    entry.item.draw(g, x, y);
                    if (entry.count > 1) {
                        drawNumber(numberImages[0], entry.count, x, y, 0, 0, g);
                    }
                }
                if (itemIdx == n) {
                    if (equipMode == 2) {
                        g.drawImage(cursorImage, x - 3, y - 3, 20);
                    }
                }
            }
        }
        Cell bagCell = null;
        // Detail is compared with the item already in the chosen slot when there is one.
        if (choosingItem == true && (bagCell = getListEntry(itemIdx)) != null) {
            drawFramedRect(g, 44, 97, 154, 96);
            bagCell.item.draw(g, 47, 102);

            g.setClip(69, 105, 120, 15);
            bagCell.item.drawName(g, 69, 105, 120);
            resetClip();

            if (fighter.items[equipSlotIndex] != null) {
                Item old = fighter.items[equipSlotIndex];
                bagCell.item.drawDetail(
                        old, bagCell, g, 47, 127, 150, TextScroller.setMargin(4), 0, 20, 0xFFFFFF);
            } else {
                bagCell.item.drawDescription(
                        bagCell, g, 47, 127, 150, TextScroller.setMargin(4), 0, 20, 0xFFFFFF);
            }
        }

        drawInfoBar(g, 2, 1, 32, 56);
        // The overlay controls are only set up on a full redraw.
        if (clear == true) {

            switch (equipMode) {
                case 0:
                    if (Settings.thirdHeroJoined) {
                        if (activeTab == 0) {
                            actionButton.setAction(5, false);
                        } else if (activeTab == 2) {
                            actionButton.setAction(4, false);
                        }
                        actionButton.x = 30464;
                        actionButton.y = 27648;
                        actionButton.update();
                    }
                    break;
                case 1:
                    // The anchor stored in mode 1 is where the mode 3 popup is drawn.
                    popupX = 44 + equipSlotPositions[equipSlotIndex][1] + 20;
                    popupY = 127 + equipSlotPositions[equipSlotIndex][2];
                    break;
                case 3:
                    // The popup variant depends on whether the chosen slot is occupied, and
                    // popupState records which one was shown.
                    if (heroes[activeTab].items[equipSlotIndex] != null) {
                        this.popupState = 1;
                        drawOptionMenu(g, popupX, popupY, 40, filledSlotPopupOrder, filledSlotPopupTextIds);
                    } else {
                        this.popupState = 2;
                        drawOptionMenu(g, popupX, popupY, 40, emptySlotPopupOrder, emptySlotPopupTextIds);
                    }
                    break;
            }
        }
        return pages;
    }

    private static void listBagTab(byte option) {
        GameCanvas.allItems.removeAllElements();
        Vector t = new Vector();

        // sort the entries by item type before filtering
        for (byte i = 0; i < 11; i++) {
            int j = 0;
            while (j < GameCanvas.entries.size()) {
                Cell bagCell = (Cell) GameCanvas.entries.elementAt(j);
                if (i == bagCell.item.type) {
                    t.addElement(bagCell);
                }

                j++;
            }
        }

        // Cards whose type is outside 0-10 are not copied back, so they leave the inventory here.
        // Order within one type is kept.
        GameCanvas.entries.removeAllElements();
        for (short i = 0; i < t.size(); i++) GameCanvas.entries.addElement(t.elementAt(i));

        t.removeAllElements();

        for (short i = 0; i < GameCanvas.entries.size(); i++) {
            Cell bagCell = (Cell) GameCanvas.entries.elementAt(i);
            boolean ok = false;
            byte kind = bagCell.item.type;

            // Any option other than 0-2 leaves allItems empty.
            if (option == 0) {
                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    ok = true;
                }
            } else if (option == 1) {
                if (Item.isEquipment(kind)) {
                    ok = true;
                }
            } else if (option == 2) {
                if (kind == 5 || kind == 10) {
                    ok = true;
                }
            }

            // allItems holds indexes into the reordered entries as decimal strings, which getListEntry
            // parses back. It is only valid until entries changes again.
            if (ok) {
                GameCanvas.allItems.addElement("" + i);
            }
        }
    }

    private static void listBagTabToCount(byte option) {
        GameCanvas.filteredCategories.removeAllElements();
        Vector t = new Vector();

        for (byte i = 0; i < 11; i++) {
            int j = 0;
            while (j < GameCanvas.entries.size()) {
                Cell bagCell = (Cell) GameCanvas.entries.elementAt(j);
                if (i == bagCell.item.type) {
                    t.addElement(bagCell);
                }

                j++;
            }
        }

        GameCanvas.entries.removeAllElements();
        for (short i = 0; i < t.size(); i++) GameCanvas.entries.addElement(t.elementAt(i));

        t.removeAllElements();

        for (short i = 0; i < GameCanvas.entries.size(); i++) {
            Cell bagCell = (Cell) GameCanvas.entries.elementAt(i);
            boolean ok = false;
            byte kind = bagCell.item.type;

            if (option == 0) {
                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    ok = true;
                }
            } else if (option == 1) {
                if (Item.isEquipment(kind)) {
                    ok = true;
                }
            } else if (option == 2) {
                if (kind == 5 || kind == 10) {
                    ok = true;
                }
            }

            if (ok) {
                GameCanvas.filteredCategories.addElement("" + i);
            }
        }
    }

    static int bagTabOfType(byte op) {
        for (short i = 0; i < Item.table.length; i++) {

            // The result depends only on op. The loop only decides whether these checks run, so
            // with an empty Item.table only the consumable check below can match. Type 10 is not
            // mapped to 2 here.
            if (op == 0 || op == 1 || op == 2 || op == 3) {
                return 0;
            }

            if (Item.isEquipment(op)) {
                return 1;
            }

            if (op == 5) {
                return 2;
            }
        }

        if (Item.isEquipment(op)) {
            return 1;
        }
        return -1;
    }

    private static void listEquipmentForSlot(byte option, byte slot) {
        GameCanvas.allItems.removeAllElements();
        Vector t = new Vector();

        for (byte i = 0; i < 11; i++) {
            int j = 0;
            while (j < GameCanvas.entries.size()) {
                Cell bagCell = (Cell) GameCanvas.entries.elementAt(j);
                if (i == bagCell.item.type) {
                    t.addElement(bagCell);
                }
                j++;
            }
        }
        GameCanvas.entries.removeAllElements();
        for (short i = 0; i < t.size(); i++) {
            GameCanvas.entries.addElement(t.elementAt(i));
        }

        t.removeAllElements();

        for (short i = 0; i < GameCanvas.entries.size(); i++) {
            Cell bagCell = (Cell) GameCanvas.entries.elementAt(i);
            boolean ok = false;
            byte kind = bagCell.item.type;
            // Only types accepted by isEquipment are tested. Slots 3 and 4 both select type 9,
            // and other slots select nothing. option is not read.
            if (Item.isEquipment(kind)) {
                switch (slot) {
                    case 0:
                        if (kind == 6) {
                            ok = true;
                        }
                        break;
                    case 1:
                        if (kind == 7) {
                            ok = true;
                        }
                        break;
                    case 2:
                        if (kind == 8) {
                            ok = true;
                        }
                        break;
                    case 3:
                        if (kind == 9) {
                            ok = true;
                        }
                        break;
                    case 4:
                        if (kind == 9) {
                            ok = true;
                        }
                        break;
                }
            }

            if (ok) {
                GameCanvas.allItems.addElement("" + i);
            }
        }
    }

    private static void listBuyTab(byte option) {
        GameCanvas.allItems.removeAllElements();
        // Indexes come from the whole Item.table, not from the owned entries. Option 2 accepts
        // type 5 only, unlike listBagTab.
        for (short i = 0; i < Item.table.length; i++) {
            Item tableItem = Item.table[i];
            boolean ok = false;
            byte kind = tableItem.type;

            if (option == 0) {
                if (kind == 0 || kind == 1 || kind == 2 || kind == 3) {
                    ok = true;
                }
            } else if (option == 1) {
                if (Item.isEquipment(kind)) {
                    ok = true;
                }
            } else if (option == 2) {
                if (kind == 5) {
                    ok = true;
                }
            }

            if (ok) {
                GameCanvas.allItems.addElement("" + i);
            }
        }
    }

    static Cell findEntryById(int id) {
        for (short i = 0; i < entries.size(); i++) {
            Cell cell = (Cell) entries.elementAt(i);

            if (cell.item.id == id) {
                return cell;
            }
        }
        return null;
    }

    static void addToBag(Item item) {
        if (item == null) {
            return;
        }
        short id = item.id;
        byte type = item.type;
        // Caps the number of cells at 120; an item that only adds to a stack it has still goes in.
        // Checking the cap before the menu callback means a rejected item is not reported.
        if (entries.size() >= 120 && (findEntryById(id) == null || !(type == 0 || type == 1 || type == 2 || type == 3 || type == 5 || type == 10))) {
            return;
        }
        if (activeTask != null) {
            activeTask.onItemUsed(item);
        }
        for (short i = 0; i < entries.size(); i++) {
            Cell bagCell = (Cell) entries.elementAt(i);

            if (bagCell.item.id == id) {

                // Only these types stack. Other types get a fresh cell even when the id matches.
                if (type == 0 || type == 1 || type == 2 || type == 3 || type == 5 || type == 10) {

                    // A stack holds at most 999. A full stack shows a bubble and stays unchanged.
                    if (bagCell.count + 1 > 999) {
                        effects.addElement(new Bubble(0, 73, item));
                        String txt = "<R已达到携带上限";
                        return;
                    }

                    bagCell.count++;
                    Bubble.addItemNotice(item);
                    return;
                }
            }
        }
        entries.addElement(new Cell(item, 1));
        Bubble.addItemNotice(item);
    }

    static void removeFromBag(Item item) {
        if (item == null) {
            return;
        }
        // This reorders entries and rebuilds allItems before the search, so indexes into allItems
        // taken earlier no longer line up.
        listBagTab(gridTab);
        short id = item.id;
        if (entries.size() <= 0) {
            return;
        }
        // Drops whole cells that match the id, whatever their count, rather than one unit.
        for (short i = 0; i < entries.size(); i++) {
            Cell bagCell = (Cell) entries.elementAt(i);

            if (bagCell.item.id == id) {
                entries.removeElementAt(i--);
            }
        }

        // The menu is told even when no cell matched, but not when entries was empty.
        if (activeTask != null) {
            activeTask.onItemUsed(item);
        }
    }

    private static void removeOneCell(Item item) {
        if (item == null) {
            return;
        }
        if (entries.size() <= 0) {
            return;
        }

        // confirmed limits this to removing one cell. Nothing here clears it, so once set, later
        // calls remove nothing and only notify the menu.
        if (confirmed == false) {
            for (short i = 0; i < entries.size(); i++) {
                Cell bagCell = (Cell) entries.elementAt(i);

                if (bagCell.item == item) {
                    if (confirmed == false) {
                        entries.removeElementAt(i);
                        confirmed = true;
                    }
                }
            }
        }

        if (activeTask != null) {
            activeTask.onItemUsed(item);
        }
    }

    private static Cell getListEntry(int index) {
        // Returns null past the filtered list, and also when a stored index is stale because
        // entries shrank after filtering.
        if (index > allItems.size() - 1) {
            return null;
        }

        String s = (String) allItems.elementAt(index);
        int n = Integer.parseInt(s);
        if (n > entries.size() - 1) {
            return null;
        }

        Cell item = (Cell) entries.elementAt(n);
        return item;
    }

    /**
     * The stored index refers to Item.table, so this pairs with listBuyTab, not with listBagTab.
     */
    static Item getShopItem(int index) {
        if (index > allItems.size() - 1) {
            return null;
        }

        String s = (String) allItems.elementAt(index);
        int n = Integer.parseInt(s);
        if (n > Item.table.length - 1) {
            return null;
        }

        Item item = Item.table[n];
        return item;
    }

    private static void drawEntryList(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        for (short i = 0; i < entries.size(); i++) {
            Cell item = (Cell) entries.elementAt(i);
            Item cellItem = item.item;
            g.setColor(0xFFFFFF);
            if (entryListCursor == i) {
                g.setColor(0xFF0000);
            }

            g.drawString(
                    i + ":" + cellItem.id + "/" + item.count, 2, 1 + i * 18 - entryListCursor * 18, 20);
        }

        // Rows are 18 px apart and scroll so the cursor row sits at the top. Up stops at 0.
        if (isHeld(1) || isClicked(1)) {
            entryListCursor--;
            if (entryListCursor < 0) {
                entryListCursor = 0;
                return;
            }
        } else if (isHeld(2) || isClicked(2)) {
            entryListCursor++;
            if (entryListCursor >= Item.table.length - 1) {
                entryListCursor = (short) (Item.table.length - 1);
            }
        }
    }

    /**
     * Returns 0 if some remain, 1 when the stack is used up and 2 if the type does not match.
     */
    private static byte usePotion(Cell bagCell) {
        if (bagCell.item.type != 0) {
            return 2;
        }
        short hp = bagCell.item.hpValue();
        short mp = bagCell.item.mpValue();

        heroes[0].addHp(hp);
        heroes[0].addMp(mp);

        // Members 1 and 2 are healed only when they are enabled and their Action slot is set.
        if (Settings.secondHeroJoined) {
            if (Action.companionOne != null) {
                heroes[1].addHp(hp);
                heroes[1].addMp(mp);
            }
        }

        if (Settings.thirdHeroJoined) {
            if (Action.companionTwo != null) {
                heroes[2].addHp(hp);
                heroes[2].addMp(mp);
            }
        }

        bagCell.count--;
        if (bagCell.count <= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    private static byte useStatPill(Cell bagCell) {
        if (bagCell.item.type != 1) {
            return 2;
        }

        // Applies only to the first fighter.
        heroes[0].applyItemBonus(bagCell.item);

        bagCell.count--;
        if (bagCell.count <= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Type 3 resets every enabled fighter.
     */
    private static byte useStatReset(Cell bagCell) {
        if (bagCell.item.type != 3) {
            return 2;
        }

        heroes[0].reset();

        if (Settings.secondHeroJoined) {
            heroes[1].reset();
        }

        if (Settings.thirdHeroJoined) {
            heroes[2].reset();
        }

        bagCell.count--;
        if (bagCell.count <= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    private static byte unequipToBag(byte idx, Fighter wearer) {
        if (wearer.items[idx] != null) {
            // The unequipped item becomes a new cell with count 1 instead of going through
            // addToBag, so it skips the 120 cap and stacking.
            entries.addElement(new Cell(wearer.items[idx], 1));
        }

        wearer.unequipItem(idx);
        return 0;
    }

    /**
     * The bag's equipment tab discard (its option 1 is text 58, the discard of the other tabs).
     * An item some party member wears is refused with bubble 16, as handleAmountInput(0) does; else
     * one cell of it leaves the bag.
     */
    private static void discardFromBag(Item item) {
        for (byte f = 0; f < heroes.length; f++) {
            for (byte slot = 0; heroes[f] != null && slot < heroes[f].items.length; slot++) {
                if (heroes[f].items[slot] == item) {
                    Bubble.addAtCenter(120, 160, 16);
                    return;
                }
            }
        }
        confirmed = false;
        removeOneCell(item);
    }

    private static void startNewGame() {
        // The map and sub-level of a new game come from propertiesTable row 8. The sub-level is stored one
        // lower.
        mapNumber = propertiesTable[8][0];
        subLevelIndex = propertiesTable[8][1] - 1;
        Settings.state = 0;
        Settings.thirdHeroJoined = true;
        Settings.secondHeroJoined = true;
        Settings.setState((byte) 0);
        changeScreen(7);
        clearBackgroundImages();
    }

    private static void setUpParty() {
        heroes = new Fighter[3];
        if (Settings.state == 0) {
            createHeroes((short) 1);
            // All three fighters get the first fighter's statPoints/3 raises of each stat. For
            // example, 10 points give 3 each.
            int k = heroes[0].statPoints / 3;
            for (byte i = 0; i < k; i++) {
                heroes[0].addAttack();
                heroes[0].addDefense();
                heroes[0].addAgility();

                heroes[1].addAttack();
                heroes[1].addDefense();
                heroes[1].addAgility();

                heroes[2].addAttack();
                heroes[2].addDefense();
                heroes[2].addAgility();
            }
            assignSlot(2, (byte) 2, (short) 1);
            assignSlot(3, (byte) 2, (short) 2);
            assignSlot(4, (byte) 2, (short) 3);
        } else {
            createHeroes((short) 1);
        }
    }

    static void createHeroes(short level) {
        heroes[0] = null;
        heroes[1] = null;
        heroes[2] = null;
        heroes[0] = new Fighter((short) 1);
        heroes[1] = new Fighter((short) 1);
        heroes[2] = new Fighter((short) 1);
        // Fighters 0-2 take their skill MP costs from propertiesTable rows 19-21.
        heroes[0].setSkillMpCosts(propertiesTable[19]);
        heroes[1].setSkillMpCosts(propertiesTable[20]);
        heroes[2].setSkillMpCosts(propertiesTable[21]);
    }

    static void saveSlot(int k) {
        int slotId = k;

        slotHeroLevels[slotId] = heroes[0].getLevel();
        // Stored as an absolute value, so a negative tick saves as positive.
        savedPlayTimes[slotId] = Math.abs(playTimeFrames);
        Date today = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        calendar.get(Calendar.AM_PM);
        // HOUR_OF_DAY is 0-23, so the saved time tells morning from afternoon.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        savedMonths[slotId] = (byte) month;
        savedDays[slotId] = (byte) day;
        savedHours[slotId] = (byte) hour;
        savedMinutes[slotId] = (byte) minute;
        // Record 1 is written before the slot record. Slots start at record 2, so slot k uses
        // record k+2.
        SaveStore.saveRecord(1);
        SaveStore.saveRecord(k + 2);
    }

    private static void loadSlot(int k) {
        // On a failed load no state changes and the screen stays.
        boolean success = SaveStore.loadRecord(k + 2);
        if (success) {
            byte m = (byte) k;
            mapNumber = 0;
            subLevelIndex = 0;
            // savedPlayTimes is filled by the load just above, so this must come after it.
            playTimeFrames = savedPlayTimes[m];
            setTutorialFlags(2);
            changeScreen(7);
        }
    }

  static LogoPart[] animationSets;
  private static int animationSetCount;
  static int cameraY;
  private static int levelActorCount;
  private static int focusIndex = 0;
  private static int gridStep = 4;
  private static int menuIndex = 0;
  private static int flagMask;
  private static int tutorialFlags;
  private static int maxSteps;
  private static Image[] menuBackImages;
  private static byte menuBackWidth;
  private static byte menuBackHeight;
  private static Image[] cornerImages;
  private static Image[] boxImages;
  private static byte boxCornerW;
  private static byte boxCornerH;
  static Image colonImage;
  private static Image[] tipImages;
  static int[][] quickSlotRects;
  private static byte[] animationSetFlags;
  private static DataInputStream dataStream;
  private static Image saveSelectBoxImage;
  private static Image musicShakeIcon;
  
  private static boolean isSlotUsed(int slot)
  {
    boolean used = false;
    if (slotHeroLevels[slot] != -1) {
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
    for (int slot = 0; slot < slotHeroLevels.length; slot++) {
      if (slotHeroLevels[slot] != -1) {
        count++;
      }
    }
    if (count >= 2) {
      return 1;
    }
    return 0;
  }
  
  /**
   * -1 in slotHeroLevels marks an empty slot. isSlotUsed and countUsedSlots test for exactly that value.
   */
  static void resetSlots()
  {
    for (byte slot = 0; slot < slotHeroLevels.length; slot = (byte)(slot + 1))
    {
      slotHeroLevels[slot] = -1;
      savedPlayTimes[slot] = 0;
      savedMonths[slot] = 0;
      savedDays[slot] = 0;
      savedHours[slot] = 0;
      savedMinutes[slot] = 0;
    }
  }
  
  /**
   * Each slot takes 10 bytes: a short id, an int score and four single bytes. loadSlots reads the
   * same layout, and both loop over slotHeroLevels.length, so the stored slot count must equal the array
   * length.
   */
  static void saveSlots(DataOutputStream stream)
  {
    try
    {
      for (byte slot = 0; slot < slotHeroLevels.length; slot = (byte)(slot + 1))
      {
        stream.writeShort(slotHeroLevels[slot]);
        stream.writeInt(savedPlayTimes[slot]);
        stream.writeByte(savedMonths[slot]);
        stream.writeByte(savedDays[slot]);
        stream.writeByte(savedHours[slot]);
        stream.writeByte(savedMinutes[slot]);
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
      for (byte slot = 0; slot < slotHeroLevels.length; slot = (byte)(slot + 1))
      {
        slotHeroLevels[slot] = stream.readShort();
        savedPlayTimes[slot] = stream.readInt();
        savedMonths[slot] = stream.readByte();
        savedDays[slot] = stream.readByte();
        savedHours[slot] = stream.readByte();
        savedMinutes[slot] = stream.readByte();
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }
  
  /**
   * The write order here must match loadGame read for read. It writes the first three fighters,
   * then the entry count and the cells, then the level count and records, then quickSlotPairs, the
   * settings, and last the item slots.
   */
  static void saveGame(DataOutputStream stream)
  {
    try
    {
      for (byte b = 0; b < 3; b = (byte)(b + 1)) {
        heroes[b].writeState(stream);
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
      for (byte b = 0; b < quickSlotPairs.length; b = (byte)(b + 1)) {
        stream.writeShort(quickSlotPairs[b]);
      }
      stream.writeInt(Settings.state);
      stream.writeBoolean(Settings.secondHeroJoined);
      stream.writeBoolean(Settings.thirdHeroJoined);
      for (byte f = 0; f < heroes.length; f = (byte)(f + 1)) {
        for (byte s = 0; s < heroes[f].items.length; s = (byte)(s + 1))
        {
          boolean present = false;
          if (heroes[f].items[s] != null) {
            present = true;
          }
          stream.writeBoolean(present);
          if (present) {
            heroes[f].items[s].write(stream);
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
        heroes[b].readState(stream);
        heroes[b].recalcDerived();
        heroes[b].recalcStats((byte)0);
        heroes[b].restoreLoadedHpMp();
      }
      entries.removeAllElements();
      int entryCount = stream.readInt();
      for (byte b = 0; b < entryCount; b = (byte)(b + 1))
      {
        // This read order of id, item body and int amount has to match what Cell.write emits in
        // saveGame.
        short itemId = stream.readShort();
        Item template = Item.findById(itemId);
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
      for (byte b = 0; b < quickSlotPairs.length; b = (byte)(b + 1)) {
        quickSlotPairs[b] = stream.readShort();
      }
      Settings.state = stream.readInt();
      Settings.secondHeroJoined = stream.readBoolean();
      Settings.thirdHeroJoined = stream.readBoolean();
      for (byte f = 0; f < heroes.length; f = (byte)(f + 1)) {
        for (byte s = 0; s < heroes[f].items.length; s = (byte)(s + 1))
        {
          // A false flag means the slot was null when saved. No item data follows it, and the slot
          // is cleared; either way the fighter's stats are worked out again.
          boolean present = stream.readBoolean();
          if (present)
          {
            short itemId = stream.readShort();
            Item template = Item.findById(itemId);
            heroes[f].equipItem(s, new Item(template, stream));
          }
          else
          {
            heroes[f].unequipItem(s);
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
  private static void setTutorialFlags(int flags)
  {
    tutorialFlags = 0;
    tutorialFlags |= flags;
  }
  
  static boolean isFlagSet(int flag)
  {
    if ((tutorialFlags & 0x1) != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Each state's steps follow the previous state's steps, with lengths taken from column 0 of
   * propertiesTable rows 14 to 18. For example, if rows 14 to 16 hold 5, 3 and 4, state 10 starts at
   * step 8 and stops before maxSteps 12.
   */
  private static void startTutorialPhase()
  {
    if (Settings.isState((byte)0))
    {
      if ((mapNumber == 1) && (subLevelIndex == 1))
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setTutorialFlags(1);
        Stage.step = 0;
        maxSteps = propertiesTable[14][0];
      }
      else if ((mapNumber == 1) && (subLevelIndex == 9))
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setTutorialFlags(1);
        Stage.step = propertiesTable[14][0];
        maxSteps = (Stage.step + propertiesTable[15][0]);
      }
    }
    if (Settings.isState((byte)10))
    {
      if (mapNumber == 0)
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setTutorialFlags(1);
        Stage.step = (propertiesTable[14][0] + propertiesTable[15][0]);
        maxSteps = (Stage.step + propertiesTable[16][0]);
      }
    }
    else if (Settings.isState((byte)20))
    {
      if (mapNumber == 0)
      {
        Stage.active = true;
        Settings.inputEnabled = false;
        setTutorialFlags(1);
        Stage.step = (propertiesTable[14][0] + propertiesTable[15][0] + propertiesTable[16][0]);
        maxSteps = (Stage.step + propertiesTable[17][0]);
        menuSelection = 2;
        changeScreen(28);
        menuChoice = 1;
      }
    }
    else if ((Settings.isState((byte)30)) && 
      (mapNumber == 0))
    {
      Stage.active = true;
      Settings.inputEnabled = false;
      setTutorialFlags(1);
      Stage.step = (propertiesTable[14][0] + propertiesTable[15][0] + propertiesTable[16][0] + propertiesTable[17][0]);
      maxSteps = (Stage.step + propertiesTable[18][0]);
      resetToMenu();
      gameMenuTab = 0;
      cursorRow = 0;
      actionCode = 0;
      menuChoice = 0;
      cursorRow = 3;
      changeScreen(38);
    }
  }
  
  private static void drawTutorialText(Graphics graphics)
  {
    if ((!Stage.active) || (sceneRunning) || (groupActive)) {
      return;
    }
    Stage stage = Stage.current();
    int lines = 12 * stage.text.length / 120;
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
  private static void checkTutorialInput()
  {
    if ((!Stage.active) || (sceneRunning) || (groupActive)) {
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
        if ((action = Action.hero) != null)
        {
          if ((!isHeld(65)) && (!isPressed(65))) {
            resetInputState();
          } else if ((action.mode == 3) && (action.animDone)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target == 8))
      {
        Action action;
        if ((action = Action.hero) != null)
        {
          if ((!isHeld(4098)) && (!isPressed(4098))) {
            resetInputState();
          } else if ((action.mode == 4) && (action.animDone)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target == 4))
      {
        Action action;
        if ((action = Action.hero) != null)
        {
          if ((!isHeld(260)) && (!isPressed(260))) {
            resetInputState();
          } else if ((action.mode == 1) && (action.animDone)) {
            advanceStep();
          }
        }
      }
      else if ((stage.target >= 0) && (stage.target == 6))
      {
        Action action;
        if ((action = Action.hero) != null)
        {
          if ((!isHeld(1032)) && (!isPressed(1032))) {
            resetInputState();
          } else if ((action.mode == 2) && (action.animDone)) {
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
          if (hitTestArea(2, quickSlotRects))
          {
            advanceStep();
            useSlot(Action.hero, 7);
          }
          else
          {
            resetInputState();
          }
        }
        else if (stage.target == 9)
        {
          if (hitTestArea(3, quickSlotRects))
          {
            advanceStep();
            useSlot(Action.hero, 9);
          }
          else
          {
            resetInputState();
          }
        }
        else if (stage.target == 0)
        {
          if (hitTestArea(4, quickSlotRects))
          {
            advanceStep();
            useSlot(Action.hero, 0);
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
    else if ((Action.hero != null) && (Action.hero.action == stage.target))
    {
      advanceStep();
    }
  }
  
  /**
   * The step is clamped at maxSteps - 1, so the stage stays on its last step when the run ends.
   * The run ends when stepping past maxSteps - 1. Ending it turns input back on, clears bit 0 of
   * tutorialFlags, moves state 10 to 15, 30 to 35 and 20 to 25, and saves slot 0 in each of those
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
      tutorialFlags &= 0xFFFFFFFE;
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
    logoImage = loadImage("/logoMegafun.img");
    try
    {
      // The leading slash makes the path absolute, so the resource resolves from the archive root
      // whichever class is used to look it up.
      dataStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
      // An unsigned short count sizes all four arrays. After it come count pairs of a flag byte
      // and a long key, then one record for each entry.
      animationSetFlags = new byte[animationSetCount = dataStream.readUnsignedShort()];
      LogoPart.levelMasks = new long[animationSetCount];
      for (int i = 0; i < animationSetCount; i++)
      {
        animationSetFlags[i] = dataStream.readByte();
        LogoPart.levelMasks[i] = dataStream.readLong();
      }
      animationSets = new LogoPart[animationSetCount];
      LogoPart.values = new int[animationSetCount];
      for (int i = 0; i < animationSetCount; i++) {
        // a set high bit marks an entry that reuses an earlier part
        if ((animationSetFlags[i] & 0x80) != 0)
        {
          // The low 7 bits index an earlier entry, which shares the same part object. That index
          // must be lower than i, or the shared slot is still null.
          animationSets[i] = animationSets[(animationSetFlags[i] & 0x7F)];
          LogoPart.values[i] = dataStream.readInt();
        }
        else
        {
          // This short is read only to keep the stream aligned before the part body.
          dataStream.readUnsignedShort();
          LogoPart part = new LogoPart();
          animationSets[i] = part;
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
        digitFonts = numberImages;
        digitImages = numberImages;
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
        pageArrow = arrowBig;
        if (saveListBoxImage == null) {
          saveListBoxImage = loadImage("/saveListBox.img");
        }
        if (saveSelectBoxImage == null) {
          saveSelectBoxImage = loadImage("/saveSelectBox.img");
        }
      }
      else if (group == 80)
      {
        if (emptySlotImages == null) {
          emptySlotImages = new Image[2];
        }
        if (emptySlotImages[0] == null) {
          emptySlotImages[0] = loadImage("/savenull_0.img");
        }
        if (emptySlotImages[1] == null) {
          emptySlotImages[1] = loadImage("/savenull_1.img");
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

    static byte[] levelData;

    static int cameraX;

    private static short[] clipRect = new short[4];

    static boolean isActive;

    static Image cursorImage2;
    private static Image boxImage;
    private static Image[] moveBarImages;
    private static Image headerImage;
    static Image iconSheet;
    private static int animTick2;
    private static int cursorOffset;
    private static Image bannerBack;
    private static Image taskSystemNameImage;
    private static int idleFrames;
    private static byte barInset;
    private static Image blueArrowImage;
    private static Image buttonBack;
    private static Image scoreImage;
    private static Image bottomStr;
    private static Image addIconImage;
    private static Image[] buttonImages;
    private static Image panelBackground;
    private static Image checkIcon;
    private static Image hudBarImage;
    private static Image cellSheet;
    private static Image iconImage;

    /**
     * The image supplies both caps: one at the top and one at y + height - capHeight. The body
     * between them is filled with color. Index 1 adds a one-pixel dark edge on each side, and any
     * other index draws only the caps. If height is below two cap heights, fillRect gets a
     * negative height and draws nothing.
     */
    private static void drawPropsMoveBar(Graphics graphics, int x, int y, int height, int index) {
        graphics.drawImage(moveBarImages[index], x, y, 20);
        int width = moveBarImages[index].getWidth();
        int capHeight = moveBarImages[index].getHeight();
        if (index == 0) {
            graphics.setColor(4858888);
            graphics.fillRect(x, y + capHeight, width, height - (capHeight << 1));
        } else if (index == 1) {
            graphics.setColor(0);
            graphics.fillRect(x, y + capHeight, width, height - (capHeight << 1));
            graphics.setColor(16756281);
            graphics.fillRect(x + 1, y + capHeight, width - 2, height - (capHeight << 1));
        }
        drawImageRegion(moveBarImages[index], 0, 0, width, capHeight, 3, x, y + height - capHeight, 20);
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int trackHeight, int total, int position, int visible, int thumbHeight) {
        // Shift binds looser than subtraction, so this is (total - visible) / 2. For example,
        // total 30 and visible 20 shrink the thumb by 5. When visible exceeds total, the value is
        // negative and the thumb grows.
        if (total - visible >> 1 < 10) {
            thumbHeight -= total - visible >> 1;
        }
        if (total <= 0) {
            return;
        }
        int range;
        // Fixed-point step with two decimals. For example, track 100, thumb 20 and total 30 give
        // range 80 and step 266, so position 15 puts the thumb at y + 39.
        int thumbY = y + position * ((range = trackHeight - thumbHeight) * 100 / total) / 100;
        // Truncation would leave the end position short: 30 * 266 / 100 is 79, not 80. Snapping
        // here makes the thumb reach the bottom.
        if (position == total) {
            thumbY = y + range;
        }
        // The track is drawn with height range + thumbHeight, which equals trackHeight.
        GameCanvas.drawPropsMoveBar(graphics, x, y, range + thumbHeight, 0);
        GameCanvas.drawPropsMoveBar(graphics, x - 1, thumbY, thumbHeight, 1);
    }
    private static Image[] hpBarBacks;
    private static Image[] infoBarImages;

private static void drawInfoBar(Graphics graphics, byte type, int x, int y, int width) {
        // The bar needs room for both caps. Type must be 0 to 4 to match the five loaded images.
        if (width < GameCanvas.infoBarImages[type].getWidth() << 1) {
            return;
        }
        graphics.drawImage(GameCanvas.infoBarImages[type], x, y, 20);
        // Anchor 24 is TOP|RIGHT, so the right cap ends at x + width - 1.
        GameCanvas.drawImageRegion(GameCanvas.infoBarImages[type], 0, 0, GameCanvas.infoBarImages[type].getWidth(), GameCanvas.infoBarImages[type].getHeight(), 2, x + width - 1, y, 24);
        int color = 4858888;
        if (type == 1) {
            color = 10243336;
        } else if (type == 2) {
            color = 11867931;
        } else if (type == 3) {
            color = 565100;
        } else if (type == 4) {
            color = 2691848;
        }
        graphics.setColor(color);
        graphics.fillRect(x + GameCanvas.infoBarImages[type].getWidth(), y, width - (GameCanvas.infoBarImages[type].getWidth() << 1), GameCanvas.infoBarImages[type].getHeight());
        if (type == 3) {
            graphics.setColor(577371);
            graphics.fillRect(x + GameCanvas.infoBarImages[type].getWidth(), y + 1, width - (GameCanvas.infoBarImages[type].getWidth() << 1), GameCanvas.infoBarImages[type].getHeight() - 3);
            graphics.setColor(565100);
            graphics.fillRect(x + GameCanvas.infoBarImages[type].getWidth(), y + 6, width - (GameCanvas.infoBarImages[type].getWidth() << 1), 7);
        }
    }

    private static Image buttonSheet;
    private static Image buyOrSellImage;

    /**
     * Draws a left cap, a right cap ending at x + width - 1, and a middle between them. There is
     * no minimum-width check: if width is under two cap widths, the loop does not run and the caps
     * overlap.
     */
    static void drawStretchedImage(Graphics graphics, Image image, int x, int y, int width) {
        int capWidth = image.getWidth();
        int capHeight = image.getHeight();
        graphics.drawImage(image, x, y, 20);
        GameCanvas.drawImageRegion(image, 0, 0, capWidth, capHeight, 2, x + width - capWidth - 1, y, 20);
        int startX = x + capWidth;
        int middleWidth = width - (capWidth << 1);
        // the middle is filled by repeating the last pixel column of the cap
        for (short offset = 0; offset < middleWidth; ++offset) {
            GameCanvas.drawImageRegion(image, capWidth - 1, 0, 1, capHeight, 0, startX + offset, y, 20);
        }
    }
    private static int currentLevel;
    private static int indexCount;
    private static byte[] indexData;
    private static String[] stringTable;
    static byte[][][] groupMemberKeyframes;
    /**
     * actorOffsets gives the start of each actor record in levelData. actorRects holds four values per
     * actor.
     */
    static int[] actorOffsets;
    private static int nextStageId;
    private static int nextStageLevel;
    private static int[][] softKeyAreas;

    private static void resetInputState() {
        keysDown = 0;
        keysPressed = 0;
        doubleTapped = 0;
        pendingTap = 0;
        tapTimer = 0;
        keyState = 0;
        keysRepeated = 0;
        for (int i = 0; i < 6; ++i) {
            eventQueue[i] = 0;
        }
        queueFront = 0;
        queueTail = 0;
        touchY = -1;
        touchX = -1;
    }

    // Ring buffer of six key states; one slot stays free to tell a full queue from an empty one.
    private static boolean enqueueEvent(int state) {
        if ((queueTail + 1) % 6 == queueFront) {
            // A full queue drops the event. Callers ignore the result, so at most five states wait
            // at once.
            return false;
        }
        eventQueue[queueTail] = state;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    static boolean isPressed(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isClicked(int mask) {
        return (keysRepeated & mask) != 0;
    }

    static boolean isHeld(int mask) {
        return (keysPressed & mask) != 0;
    }

    protected final void keyPressed(int keyCode) {
        int flag = GameCanvas.keyCodeToFlag(keyCode);
        // The whole accumulated key mask is queued, not the single key, so each entry is a
        // snapshot of all keys held. Unmapped codes give flag 0 and queue an unchanged snapshot.
        GameCanvas.enqueueEvent(keyState |= flag);
    }

    protected final void keyReleased(int keyCode) {
        GameCanvas.enqueueEvent(keyState &= ~GameCanvas.keyCodeToFlag(keyCode));
    }

    static boolean hitTestArea(int index, int[][] areas) {
        if (pointInRect(touchX, touchY, areas[index][0], areas[index][1], areas[index][2], areas[index][3])) {
            System.out.println("PPPPPPPPPP");
            // Clearing the touch makes one tap match only once.
            touchY = 0;
            touchX = 0;
            return true;
        }
        return false;
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        switch (GameCanvas.screenId) {
            case 20:
                // Fixed pixel rectangles, each 40 by 20, at the bottom of the layout. Both buttons
                // load the same three lists and differ only in firstChoice.
                if (GameCanvas.pointInRect(GameCanvas.touchX, GameCanvas.touchY, 0, 300, 40, 20)) {
                    Settings.loadList("/DramaList.bin");
                    Level.loadTasks("/TaskList.bin");
                    Item.loadList("/PropsList.bin");
                    GameCanvas.changeScreen(19);
                    firstChoice = true;
                } else if (GameCanvas.pointInRect(GameCanvas.touchX, GameCanvas.touchY, 200, 300, 40, 20)) {
                    Settings.loadList("/DramaList.bin");
                    Level.loadTasks("/TaskList.bin");
                    Item.loadList("/PropsList.bin");
                    firstChoice = false;
                    GameCanvas.changeScreen(19);
                }
                break;
            default:
                break;
        }
    }

    public final void pointerReleased(int x, int y) {
        touchY = 0;
        touchX = 0;
        // -99 maps to flag 0, so a release outside every area queues the current state unchanged.
        int keyCode = -99;
        int i = 0;
        while (i < GameCanvas.softKeyAreas.length) {
            if (GameCanvas.pointInRect(x, y, GameCanvas.softKeyAreas[i][0], GameCanvas.softKeyAreas[i][1], GameCanvas.softKeyAreas[i][2], GameCanvas.softKeyAreas[i][3])) {
                // The first matching row wins. Each row holds x, y, width and height, and column
                // keyIndex holds the key code to release.
                keyCode = GameCanvas.softKeyAreas[i][this.keyIndex];
                break;
            }
            ++i;
        }
        keyReleased(keyCode);
    }

    private static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
        // All edges are inclusive, so a 40-pixel-wide rectangle at x 0 accepts x 0 through 40.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean consumeClick() {
        // 0 marks a consumed touch, so a tap at x 0 or y 0 is never reported.
        // resetInputState leaves -1, which is no touch either.
        if (touchX > 0 && touchY > 0) {
            touchY = 0;
            touchX = 0;
            return true;
        }
        return false;
    }

    /**
     * 1, 6, 2 and 5 equal Canvas.UP, DOWN, LEFT and RIGHT. 48 to 57 equal KEY_NUM0 to KEY_NUM9 and
     * get one bit each, from 16 up to 8192. 35 and 42 are KEY_POUND and KEY_STAR. Unknown codes
     * give 0.
     */
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -1: 
            case 1: {
                return 1;
            }
            case -2: 
            case 6: {
                return 2;
            }
            case -4: 
            case 5: {
                return 8;
            }
            case -3: 
            case 2: {
                return 4;
            }
            case -5: 
            case 20: {
                return 0x100000;
            }
            case Canvas.KEY_POUND: {
                return 32768;
            }
            case Canvas.KEY_STAR: {
                return 16384;
            }
            case -6: 
            case 21: {
                return 65536;
            }
            case -7: 
            case 22: {
                return 131072;
            }
            case Canvas.KEY_NUM0: {
                return 16;
            }
            case Canvas.KEY_NUM1: {
                return 32;
            }
            case Canvas.KEY_NUM2: {
                return 64;
            }
            case Canvas.KEY_NUM3: {
                return 128;
            }
            case Canvas.KEY_NUM4: {
                return 256;
            }
            case Canvas.KEY_NUM5: {
                return 512;
            }
            case Canvas.KEY_NUM6: {
                return 1024;
            }
            case Canvas.KEY_NUM7: {
                return 2048;
            }
            case Canvas.KEY_NUM8: {
                return 4096;
            }
            case Canvas.KEY_NUM9: {
                return 8192;
            }
        }
        return 0;
    }

    private static void loadLevelData() throws IOException {
        DataInputStream dataInputStream = openResourceStream("/c.bin", currentLevel);
        // readFully throws EOFException if the entry is shorter than this length.
        GameCanvas.levelData = new byte[GameCanvas.getEntrySize(currentLevel)];
        dataInputStream.readFully(GameCanvas.levelData, 0, GameCanvas.levelData.length);
        dataInputStream.close();
        System.gc();
    }

    // Layout: actor count, one record per actor, then an optional block of item groups.
    private static void parseLevelData() {
        // Offsets are byte positions in levelData. Offset 2 skips the two-byte actor count at the
        // start.
        int offset = 2;
        GameCanvas.levelActorCount = GameCanvas.readUnsigned(GameCanvas.levelData, 0, 2);
        GameCanvas.actorOffsets = new int[GameCanvas.levelActorCount];
        GameCanvas.actorRects = new short[GameCanvas.levelActorCount << 2];
        GameCanvas.actorFlags = new int[GameCanvas.levelActorCount];
        for (int i = 0; i < GameCanvas.levelActorCount; ++i) {
            GameCanvas.actorOffsets[i] = offset;
            // Four bytes are read, but the cast keeps only the low 16 bits, sign-extended, before
            // storing into the int array.
            GameCanvas.actorFlags[i] = (short) GameCanvas.readUnsigned(GameCanvas.levelData, offset + 4, 4);
            // The rectangle is four two-byte values at record offsets 14, 16, 18 and 20.
            GameCanvas.actorRects[i << 2] = (short) GameCanvas.readUnsigned(GameCanvas.levelData, offset + 0xA + 3 + 1, 2);
            GameCanvas.actorRects[(i << 2) + 1] = (short) GameCanvas.readUnsigned(GameCanvas.levelData, offset + 0xC + 3 + 1, 2);
            GameCanvas.actorRects[(i << 2) + 2] = (short) GameCanvas.readUnsigned(GameCanvas.levelData, offset + 0xE + 3 + 1, 2);
            GameCanvas.actorRects[(i << 2) + 3] = (short) GameCanvas.readUnsigned(GameCanvas.levelData, offset + 0x10 + 3 + 1, 2);
            // The first two bytes of a record give its length beyond a six-byte prefix. For
            // example, a value of 20 puts the next record 26 bytes further on.
            offset += 6 + GameCanvas.readUnsigned(GameCanvas.levelData, offset, 2);
        }
        // The group count is one signed byte, and zero means the level has no groups. A byte of
        // 128 or more reads as negative and makes the array allocation throw.
        if ((GameCanvas.groupCount = GameCanvas.levelData[offset]) != 0) {
            ++offset;
            GameCanvas.groupLengths = new short[GameCanvas.groupCount];
            GameCanvas.groupMemberCounts = new byte[GameCanvas.groupCount];
            GameCanvas.groupMemberIds = new short[GameCanvas.groupCount][];
            GameCanvas.groupMemberKeyframes = new byte[GameCanvas.groupCount][][];
            for (int i = 0; i < GameCanvas.groupCount; ++i) {
                GameCanvas.groupLengths[i] = GameCanvas.readSignedShortAt(GameCanvas.levelData, offset);
                // offset first steps past the two-byte group id, then the item count byte is read
                // and skipped.
                GameCanvas.groupMemberCounts[i] = GameCanvas.levelData[offset += 2];
                ++offset;
                GameCanvas.groupMemberIds[i] = new short[GameCanvas.groupMemberCounts[i]];
                GameCanvas.groupMemberKeyframes[i] = new byte[GameCanvas.groupMemberCounts[i]][];
                for (int j = 0; j < GameCanvas.groupMemberCounts[i]; ++j) {
                    GameCanvas.groupMemberIds[i][j] = GameCanvas.readSignedShortAt(GameCanvas.levelData, offset);
                    // The byte after the item id gives the data length in 8-byte units. For
                    // example, 3 copies 24 bytes. As with the counts, values of 128 or more read
                    // as negative.
                    GameCanvas.groupMemberKeyframes[i][j] = new byte[GameCanvas.levelData[offset += 2] << 3];
                    GameCanvas.copyBytes(GameCanvas.levelData, ++offset, GameCanvas.groupMemberKeyframes[i][j]);
                    offset += GameCanvas.groupMemberKeyframes[i][j].length;
                }
            }
        }
    }

    private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
        System.arraycopy(source, offset, target, 0, target.length);
        return target;
    }

    /**
     * Big-endian signed 16-bit value: the high byte keeps its sign and the low byte is masked. For
     * example, 0x01 0xFF gives 511 and 0xFF 0xFF gives -1.
     */
    private static short readSignedShortAt(byte[] data, int offset) {
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xFF));
    }

    // Reads the offset index at the head of the file and skips to the entry's data.
    private static DataInputStream openResourceStream(String path, int entry) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        GameCanvas.indexData = new byte[(GameCanvas.indexCount = dataInputStream.readUnsignedShort()) << 2];
        dataInputStream.readFully(GameCanvas.indexData, 0, GameCanvas.indexCount << 2);
        int skip = 0;
        if (entry > 0) {
            // entry - 1 << 2 is (entry - 1) * 4. For example, entry 2 reads index bytes 4 to 7.
            skip = GameCanvas.readUnsigned(GameCanvas.indexData, entry - 1 << 2, 4);
        }
        dataInputStream.readFully(new byte[skip]);
        return dataInputStream;
    }

    private static void loadStringTable() {
        try {
            DataInputStream dataInputStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            // Format is an unsigned short count, then that many readUTF strings.
            GameCanvas.stringTable = new String[dataInputStream.readUnsignedShort()];
            GameCanvas.eventArgs = GameCanvas.stringTable;
            for (int i = 0; i < GameCanvas.stringTable.length; ++i) {
                GameCanvas.stringTable[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs one loading step per call and returns loadStep as the progress value, which reaches
     * 100. An exception is logged and swallowed. Steps that set loadStep after their work, such as
     * 2 and 93, are retried on the next call. Steps that set it first, such as 91, 92 and the
     * phase below 89, are not retried.
     */
    private int runLoadingStep() {
        // Pending screen values are copied only once per load; the flag is cleared on every call.
        if (GameCanvas.needsRefresh) {
            GameCanvas.mapNumber = GameCanvas.nextStageId;
            GameCanvas.subLevelIndex = GameCanvas.nextStageLevel;
        }
        GameCanvas.needsRefresh = false;
        try {
            // Step 1 releases old images before loading the font. The null checks in later steps
            // reuse any image that is still held.
            if (GameCanvas.loadStep <= 0) {
                GameCanvas.loadStep = 1;
                GameCanvas.frameCount = 0;
            } else if (GameCanvas.loadStep < 2) {
                unloadHud();
                GameCanvas.loadFontFromResource("/gamefont.bin");
                GameCanvas.loadStep = 2;
            } else if (GameCanvas.loadStep < 3) {
                if (hudBarImage == null) {
                    hudBarImage = loadImage("/themeName.img");
                }
                if (cellSheet == null) {
                    cellSheet = loadImage("/themeIcon.img");
                }
                if (iconImage == null) {
                    iconImage = loadImage("/themeMoveBar.img");
                }
                if (bannerBack == null) {
                    bannerBack = loadImage("/themeBarBack.img");
                }
                if (buttonBack == null) {
                    buttonBack = loadImage("/strBoxBack.img");
                }
                if (blueArrowImage == null) {
                    blueArrowImage = loadImage("/blueArrow.img");
                }
                sideArrowImage = blueArrowImage;
                if (scoreImage == null) {
                    scoreImage = loadImage("/systemStr2.img");
                }
                softKeyImage = scoreImage;
                if (sideImage == null) {
                    sideImage = loadImage("/systemStr3.img");
                }
                if (buttonSheet == null) {
                    buttonSheet = loadImage("/shopTypeTitle.img");
                }
                if (buyOrSellImage == null) {
                    buyOrSellImage = loadImage("/buyorsell.img");
                }
                shopButtons = buyOrSellImage;
                if (panelBackground == null) {
                    panelBackground = loadImage("/moneyBack.img");
                }
                moneyBarImage = panelBackground;
                if (checkIcon == null) {
                    checkIcon = loadImage("/task_zhuxian.img");
                }
                computeLevelIndex();
                GameCanvas.loadStep = 3;
            } else if (GameCanvas.loadStep < 3 + GameCanvas.images.length) {
                int i = GameCanvas.loadStep - 3;
                GameCanvas.loadImageFor(i);
                if (++GameCanvas.loadStep < 3 + GameCanvas.images.length) {
                    i = GameCanvas.loadStep - 3;
                    GameCanvas.loadImageFor(i);
                }
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep < 89) {
                ++GameCanvas.loadStep;
                if (taskSystemNameImage == null) {
                    taskSystemNameImage = loadImage("/taskSystemName.img");
                }
                quarterIcons = taskSystemNameImage;
                if (iconSheet == null) {
                    iconSheet = loadImage("/jia.img");
                }
                if (starIcon == null) {
                    starIcon = loadImage("/colorStar.img");
                }
                slotImage = starIcon;
                if (taskStateStrips == null) {
                    taskStateStrips = loadImage("/taskOKstr.img");
                }
                if (GameCanvas.cornerImages == null) {
                    GameCanvas.cornerImages = new Image[3];
                }
                for (int i = 0; i < GameCanvas.cornerImages.length; ++i) {
                    if (GameCanvas.cornerImages[i] != null) continue;
                    GameCanvas.cornerImages[i] = GameCanvas.loadImage(new StringBuffer().append("/MenuSamllBack_").append(i + 1).append(".img").toString());
                }
                if (GameCanvas.boxImage == null) {
                    GameCanvas.boxImage = GameCanvas.loadImage("/probar.img");
                    GameCanvas.barIcon = GameCanvas.boxImage;
                }
                if (GameCanvas.infoBarImages == null) {
                    GameCanvas.infoBarImages = new Image[5];
                }
                for (int i = 0; i < GameCanvas.infoBarImages.length; ++i) {
                    if (GameCanvas.infoBarImages[i] != null) continue;
                    GameCanvas.infoBarImages[i] = GameCanvas.loadImage(new StringBuffer().append("/infobar_").append(i).append(".img").toString());
                }
                if (GameCanvas.fontSheet == null) {
                    GameCanvas.fontSheet = GameCanvas.loadImage("/MenuStr_1.img");
                    GameCanvas.labelSheet = GameCanvas.fontSheet;
                }
                if (GameCanvas.gangStrImage == null) {
                    GameCanvas.gangStrImage = GameCanvas.loadImage("/str_gang.img");
                }
                if (GameCanvas.addIconImage == null) {
                    GameCanvas.addIconImage = GameCanvas.loadImage("/addicon.img");
                    GameCanvas.cursorArrow = GameCanvas.addIconImage;
                }
                if (GameCanvas.levelLabelImage == null) {
                    GameCanvas.levelLabelImage = GameCanvas.loadImage("/Lv.img");
                    GameCanvas.levelLabel = GameCanvas.levelLabelImage;
                }
                if (GameCanvas.buttonImages == null) {
                    GameCanvas.buttonImages = new Image[3];
                }
                for (int i = 0; i < GameCanvas.buttonImages.length; ++i) {
                    if (GameCanvas.buttonImages[i] != null) continue;
                    GameCanvas.buttonImages[i] = GameCanvas.loadImage(new StringBuffer().append("/MenuBack3_").append(i + 1).append(".img").toString());
                }
                GameCanvas.buttonImages[0].getWidth();
                GameCanvas.buttonImages[0].getHeight();
                if (GameCanvas.boxImages == null) {
                    GameCanvas.boxImages = new Image[3];
                }
                for (int i = 0; i < GameCanvas.boxImages.length; ++i) {
                    if (GameCanvas.boxImages[i] != null) continue;
                    GameCanvas.boxImages[i] = GameCanvas.loadImage(new StringBuffer().append("/MenuBack4_").append(i + 1).append(".img").toString());
                }
                GameCanvas.boxCornerW = (byte) GameCanvas.boxImages[0].getWidth();
                GameCanvas.boxCornerH = (byte) GameCanvas.boxImages[0].getHeight();
                if (GameCanvas.arrowImages == null) {
                    GameCanvas.arrowImages = new Image[2];
                    GameCanvas.frameCorners = GameCanvas.arrowImages;
                }
                for (int i = 0; i < GameCanvas.arrowImages.length; ++i) {
                    if (GameCanvas.arrowImages[i] != null) continue;
                    GameCanvas.arrowImages[i] = GameCanvas.loadImage(new StringBuffer().append("/Money_").append(i + 1).append(".img").toString());
                }
                GameCanvas.propsItemSpacing = 28;
                GameCanvas.slotWidth = GameCanvas.propsItemSpacing;
                if (GameCanvas.cellBackImage == null) {
                    GameCanvas.cellBackImage = GameCanvas.loadImage("/MenuPropsItemback.img");
                }
                if (GameCanvas.moveBarImages == null) {
                    GameCanvas.moveBarImages = new Image[2];
                }
                for (int i = 0; i < GameCanvas.moveBarImages.length; ++i) {
                    if (GameCanvas.moveBarImages[i] != null) continue;
                    GameCanvas.moveBarImages[i] = GameCanvas.loadImage(new StringBuffer().append("/PropsItemMoveBar_").append(i + 1).append(".img").toString());
                }
                if (GameCanvas.backTileImage == null) {
                    GameCanvas.backTileImage = GameCanvas.loadImage("/PropsTipBack.img");
                }
                GameCanvas.backTileImage.getWidth();
                GameCanvas.backTileImage.getHeight();
                if (GameCanvas.headerImage == null) {
                    GameCanvas.headerImage = GameCanvas.loadImage("/PropsMoneyBack.img");
                }
                GameCanvas.headerImage.getWidth();
                GameCanvas.headerImage.getHeight();
                if (GameCanvas.footerImage == null) {
                    GameCanvas.footerImage = GameCanvas.loadImage("/zhuagnbeiBox.img");
                }
                if (GameCanvas.dialogImage == null) {
                    GameCanvas.dialogImage = GameCanvas.loadImage("/zhuagnbeiStr.img");
                }
                if (GameCanvas.barImages == null) {
                    GameCanvas.barImages = new Image[1];
                }
                for (int i = 0; i < GameCanvas.barImages.length; ++i) {
                    if (GameCanvas.barImages[i] != null) continue;
                    GameCanvas.barImages[i] = GameCanvas.loadImage(new StringBuffer().append("/skillbackbox").append(i + 1).append(".img").toString());
                }
                GameCanvas.slotBackImages = GameCanvas.barImages;
                if (GameCanvas.bottomStr == null) {
                    GameCanvas.bottomStr = GameCanvas.loadImage("/BottomStr.img");
                }
                GameCanvas.scrollBarImage = GameCanvas.bottomStr;
                if (GameCanvas.hpBarBacks == null) {
                    GameCanvas.hpBarBacks = new Image[3];
                }
                for (int i = 0; i < GameCanvas.hpBarBacks.length; ++i) {
                    if (GameCanvas.hpBarBacks[i] != null) continue;
                    GameCanvas.hpBarBacks[i] = GameCanvas.loadImage(new StringBuffer().append("/HpbarBack_").append(i).append(".img").toString());
                }
                GameCanvas.barInset = (byte) GameCanvas.hpBarBacks[0].getWidth();
                GameCanvas.barCapWidth = GameCanvas.barInset;
                GameCanvas.barHeight = (byte) GameCanvas.hpBarBacks[0].getHeight();
                if (GameCanvas.cursorImage == null) {
                    GameCanvas.cursorImage = GameCanvas.loadImage("/selectSetKey.img");
                }
                if (GameCanvas.skillIconSheet == null) {
                    GameCanvas.skillIconSheet = GameCanvas.loadImage("/skill_Icon.img");
                }
                GameCanvas.skillIcons = GameCanvas.skillIconSheet;
            } else if (GameCanvas.loadStep == 90) {
                // Map tiles load only when the pending screen has a map.
                if (GameCanvas.mapNumber != 0) {
                    if (GameCanvas.bgTileB == null) {
                        GameCanvas.bgTileB = GameCanvas.loadImage("/mapback.img");
                    }
                    if (GameCanvas.bgTileA == null) {
                        GameCanvas.bgTileA = GameCanvas.loadImage("/map_back_1.img");
                    }
                }
                GameCanvas.loadStep = 91;
            } else if (GameCanvas.loadStep == 91) {
                GameCanvas.loadStep = 92;
                GameCanvas.loadHud();
            } else if (GameCanvas.loadStep == 92) {
                GameCanvas.loadStep = 93;
                if (GameCanvas.mapNumber != 0) {
                    GameCanvas.loadMapImages();
                    GameCanvas.loadMapLayers();
                } else {
                    GameCanvas.loadTownLayers();
                }
            } else if (GameCanvas.loadStep == 93) {
                // A failure here leaves loadStep at 93, so the read is retried.
                GameCanvas.loadLevelData();
                GameCanvas.loadStep = 94;
            } else if (GameCanvas.loadStep == 94) {
                GameCanvas.loadStep = 95;
            } else if (GameCanvas.loadStep == 95) {
                GameCanvas.loadStep = 96;
            } else if (GameCanvas.loadStep == 96) {
                GameCanvas.loadStep = 97;
            } else if (GameCanvas.loadStep == 97) {
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep < 99) {
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep == 99) {
                // This must come after step 93, which fills levelData. actorSlotMap is sized from the
                // actor count parsed here, and resetGame runs only after that.
                GameCanvas.parseLevelData();
                GameCanvas.actorSlotMap = new short[GameCanvas.levelActorCount];
                GameCanvas.resetGame();
                ++GameCanvas.loadStep;
            } else if (GameCanvas.loadStep == 100) {
                GameCanvas.initHud();
                GameCanvas.startTutorialPhase();
                GameCanvas.updateFrame();
                if (GameCanvas.mapNumber != 0) {
                    GameCanvas.setUpPartyActors(true);
                }
                GameCanvas.changeScreen(8);
                GameCanvas.startTutorialPhase();
                Stage.list = null;
                if (isFlagSet(1)) {
                    Stage.loadList("/trainingList.bin");
                }
            }
            System.gc();
        } catch (Exception e) {
            GameCanvas.logException("CGame LoadLevel", e);
        }
        return GameCanvas.loadStep;
    }


	
	/**
	 * Ids kept on stage 0 even without a forced load.
	 */
	private static int[] alwaysLoadIds = { 12, 8, 9, 6, 11 };
	/**
	 * Ids that always take the forced load path.
	 */
	private static int[] forcedLoadIds = new int[0];
	static boolean sceneRunning = false;
	static byte[] cachedData;
	static int xx;
	static short heroEntryX = (short) -1;
	static short heroEntryY = (short) -1;
	static int mapNumber = 0;
	static int subLevelIndex = 0;
	private static int speed = 4;
	private static long lastTime;
	static byte stateByte;
	static Action currentLevel2;
	private static Button hud;
	static Image bottomStr2;
	private static boolean soundEnabled;
	private static byte[] stageSizes;
	private static int[] effectSheetIds;
	static boolean companionOneGone;
	static boolean companionTwoGone;
	private static int currentTrack;
	private static Player musicPlayer;
	private static String[] trackNames;
	private static int volume;
	private static Image[] sprites;
	
	/**
	 * Runs one loading step per call so the loading screen can repaint between steps; the returned
	 * loadStep is the progress number drawn on screen. Image steps run from 3 to 3+images.length,
	 * two images per call, then jump to 90.
	 */
	private int advanceLoading() {
		// A pending stage from setPendingStage is copied in before any step so every step sees the
		// new stage.
		if (needsRefresh) {
			mapNumber = nextStageId;
			subLevelIndex = nextStageLevel;
		}
		needsRefresh = false;

		try {
	        if (loadStep <= 0 ) {

	            loadStep = 1;

	        } else if (loadStep < 2) {

	            resetGame(false);
	            loadStep = 2;

	        } else if (loadStep < 3) {

	            // Must run after resetGame, which zeroes currentLevel, and before any image step,
	            // which tests level masks against currentLevel.
	            computeLevelIndex();

	            loadStep = 3;

	        } else if (loadStep < 3 + images.length) {

	            loadImageFor(loadStep - 3);

	            loadStep++;

	            if (loadStep < 3 + images.length) {
	            
	                loadImageFor(loadStep - 3);

	            }

	            loadStep++;

	        } else if (loadStep < 3 + images.length + 2) {
	        
	            loadStep = 90;

	        } else if (loadStep == 90) {

	        	if (mapNumber != 0) {
	                loadMapLayers();
	            }

	            loadLevelData();

	            loadStep = 92;

	        } else if (loadStep == 92) {

	            parseLevelData();

	            loadStep = 93;

	        } else if (loadStep == 93) {

	            // Sized from levelActorCount as it stands after parsing, so this step must stay after
	            // parseLevelData.
	            actorSlotMap = new short[levelActorCount];

	            resetGame();

	            loadStep = 100;

	        } else if (loadStep == 100) {

	            initHud();

	            startTutorialPhase();

	            updateFrame();

	            startTutorialPhase();
	            // As in runLoadingStep: a tutorial phase that starts here needs its steps.
	            Stage.list = null;
	            if (isFlagSet(1)) {
	                Stage.loadList("/trainingList.bin");
	            }

	            setUpPartyActors(false);

		        changeScreen(8);
	        }
		} catch(Exception ex) {
			System.out.print("loadingScrene:" + loadStep);
			ex.printStackTrace();
		}
		return loadStep;
	}
	
	private static void drawLoadingScreen(Graphics gr) {
		gr.setColor(0);
		gr.fillRect(0, 0, 240, 320);
		screenGraphics.setColor(0xffffff);
        // Anchor 0x11 is HCENTER|TOP, centred on the 240x320 screen.
        screenGraphics.drawString("\u8f7d\u5165..." + loadStep, 120, 160, 0x11);
	}

	private static void clearBackgroundImages() {
		largeTitleImage = null;
		okMainTitle = null;
		btnOk = null;
		btnBack = null;
		frameImage = null;
	}

	private static void releaseAllImages() {
		entries.removeAllElements();
		hudBarImage = null;
		cellSheet = null;
		iconImage = null;
		bannerBack = null;
		buttonBack = null;
		blueArrowImage = null;
		scoreImage = null;
		sideImage = null;
		buttonSheet = null;
		buyOrSellImage = null;
		panelBackground = null;
		checkIcon = null;
		taskSystemNameImage = null;
		iconSheet = null;
		starIcon = null;
		taskStateStrips = null;
		clearArray(cornerImages);
		cornerImages = null;
		boxImage = null;
		infoBarImages = null;
		clearArray((Object[]) null);
		infoBarImages = null;
		dialogImage = null;
		addIconImage = null;
		levelLabelImage = null;
		clearArray(buttonImages);
		buttonImages = null;
		clearArray(boxImages);
		boxImages = null;
		clearArray(arrowImages);
		cellBackImage = null;
		clearArray(moveBarImages);
		bottomStr2 = null;
		backTileImage = null;
		headerImage = null;
		footerImage = null;
		clearArray(barImages);
		barImages = new Image[1];
		bottomStr = null;
		clearArray(hpBarBacks);
		cursorImage = null;
		skillIconSheet = null;
		// Runs after all references are nulled so the collector can reclaim the images.
		System.gc();
	}

	/**
	 * Ids 8, 6 and 20, excluded ids, bonus types and ids in effectSheetIds take the forced path; every
	 * other id is loaded or dropped by its level mask.
	 */
	private static void loadImageFor(int id) {
		// load only level-relevant gli resources
		try {
			if (id != 8 && id != 6 && id != 20) {
				boolean found = false;
				
				int target = id;
				for (int i = 0; i < forcedLoadIds.length; i++) {
					if (target == forcedLoadIds[i]) {
						found = true;
						break;
					}
				}
				if (!found && !isPortraitType(id) ) {
					found = false;
					target = id;
					for (int i = 0; i < effectSheetIds.length; i++) {
						if (target == effectSheetIds[i]) {
							found = true;
							break;
						}
					}
					if (!found) {
						updateImage(id, false);
						return;
					}
				}
			}
			
			// On stage 0 only this fixed set is forced; other ids reaching here stay as they are.
			if (mapNumber == 0) {
				if (id == 8 || id == 6 || id == 20 || id == 12 || id == 11) {
					updateImage(id, true);
				}
			}
			else {
				updateImage(id, true);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void setUpPartyActors(final boolean refill) {
		if (Action.hero == null) {
			// Positions are shifted left 8 into fixed point: cursor 10 becomes 2560.
			final Action created = Action.create(8, 0, GameCanvas.heroEntryX << 8, GameCanvas.heroEntryY << 8, GameCanvas.dirty);
			created.setMode(0);
			created.flipX = GameCanvas.dirty;
		}
		// Follows on from Action.hero being set by create above when it was null.
		Action.hero.stats = null;

		Action.hero.stats = heroes[0];
		Action.hero.stats.updateExpBar();
		if (Settings.secondHeroJoined) {
			// Refill restores full hp and mp and clears the reset flag, which lets ally2 be
			// created again below.
			if (refill) {
				heroes[1].hp = heroes[1].hpLimit;
				heroes[1].mp = heroes[1].mpLimit;
				companionOneGone = false;
			}
			if (Action.companionOne != null) {
				Action.companionOne.stats = null;

				Action.companionOne.stats = heroes[1];
				Action.companionOne.index = 0;
				Action.companionOne.markDead();
			}
		}
		if (Settings.thirdHeroJoined) {
			if (refill) {
				heroes[2].hp = heroes[2].hpLimit;
				heroes[2].mp = heroes[2].mpLimit;
				companionTwoGone = false;
			}
			if (!companionTwoGone && Action.companionTwo == null) {
				Action.create(6, 0, Action.hero.xPos, Action.hero.yPos, false).setMode(0);
			}
			if (Action.companionTwo != null) {
				Action.companionTwo.stats = null;

				Action.companionTwo.stats = heroes[2];
				Action.companionTwo.index = 0;
				Action.companionTwo.markDead();
			}
		}
		
		return;
	}

	public static void setPendingStage(final int nextStageId, final int nextStageLevel) {
		// Reads mapNumber before it changes, so re-entering the current stage picks screen 23 and
		// leaving stage 0 refills both allies.
		if (nextStageId == GameCanvas.mapNumber) {
			changeScreen(23);
		} else {
			changeScreen(7);
		}
		GameCanvas.nextStageId = nextStageId;
		GameCanvas.nextStageLevel = nextStageLevel;
		needsRefresh = true;
		if (mapNumber == 0) {
			heroes[1].hp = heroes[1].hpLimit;
			heroes[1].mp = heroes[1].mpLimit;
			heroes[2].hp = heroes[2].hpLimit;
			heroes[2].mp = heroes[2].mpLimit;
		}
	}

	private static void loadProperties() {
		// read properties.bin
		try {
			final DataInputStream stream = new DataInputStream("/properties.bin".getClass().getResourceAsStream("/properties.bin"));
			// Format: an unsigned 16-bit row count, then per row a 16-bit length and that many
			// 16-bit values; values over 32767 become negative shorts.
			final int n = (GameCanvas.propertiesTable = new short[stream.readUnsignedShort()][]).length;
			for (int i = 0; i < n; ++i) {
				final int rowLength = stream.readUnsignedShort();
				GameCanvas.propertiesTable[i] = new short[rowLength];
				for (int j = 0; j < rowLength; ++j) {
					GameCanvas.propertiesTable[i][j] = (short)stream.readUnsignedShort();
				}
			}
			stream.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static short[] getProperty(final int n) {
		return GameCanvas.propertiesTable[n];
	}

	public static short getPropertyValue(final int rowIndex, final int columnIndex) {
		return GameCanvas.propertiesTable[rowIndex][columnIndex];
	}

	public static short getPropertyHead(final int n) {
		return GameCanvas.propertiesTable[n][0];
	}

	/**
	 * Any later lookup of row n throws until the table is reloaded.
	 */
	public static void clearProperty(final int n) {
		GameCanvas.propertiesTable[n] = null;
	}

	private static void loadFontData() {
		try {
			loadingFont = null;
			
			final DataInputStream stream = new DataInputStream("/loadingfont.bin".getClass().getResourceAsStream("/loadingfont.bin"));
			// Format: a short count, then per entry a count byte and that many 18-byte glyphs; the
			// count byte is signed, so an entry holds at most 127 glyphs.
			loadingFont = new byte[stream.readShort()][][];
			textTable = loadingFont;
			
			for (int i = loadingFont.length, j = 0; j < i; ++j) {
				final byte value = stream.readByte();
				loadingFont[j] = new byte[value][18];
				for (int glyphIndex = 0; glyphIndex < value; ++glyphIndex) {
					stream.readFully(loadingFont[j][glyphIndex], 0, 18);
				}
			}
			stream.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static void loadFontFromResource(String name) {
		try {
			fontData = null;
			
			final DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
			fontData = new byte[stream.readShort()][][];
			for (int i = 0; i < fontData.length; ++i) {
				final byte value = stream.readByte();
				fontData[i] = new byte[value][18];
				for (int glyphIndex = 0; glyphIndex < value; ++glyphIndex) {
					stream.readFully(fontData[i][glyphIndex], 0, 18);
				}
			}
			stream.close();
		}
		catch (IOException ex) {
			
		}
	}

	private static int drawNumber(int a, Graphics gr, int ax, int ay, int color) {
		int digitX = ax;
		int i = 0;
		// Each decimal digit indexes loadingFont, so the font needs at least ten entries and a
		// must not be negative. Returns the x after the last digit: 305 at x 0 gives 36.
		for (String str = a + ""; i < str.length(); ++i) {
			drawTextBlock(loadingFont[Integer.parseInt(str.substring(i, i + 1))], gr, digitX, ay, -1, 0, 16713914);
			digitX += 12;
		}
		return digitX;
	}

	static int drawTextBlock(byte[][] data, Graphics gr, int ax, int ay, int pivotX, int align, int color) {
		if (align == 0) {
			final int lineStartX = ax;
			for (int i = 0; i < data.length; ++i) {
				drawGlyph(data[i], gr, ax, ay, color);
				// Wraps when the next glyph would pass pivotX; -1 turns wrapping off. Example:
				// pivotX 36 fits three glyphs per line.
				if ((ax += 12) - lineStartX + 12 > pivotX && pivotX != -1) {
					ay += 14;
					ax = lineStartX;
				}
			}
		}
		else if (align == 2) {
			// pivotX must be at least 12 or this divides by zero. Example: pivotX 48 and 10 glyphs
			// give two full rows of 4, then 2 glyphs centred starting at ax - 12.
			final int glyphsPerRow = pivotX / 12;
			final int fullRowCount = data.length / glyphsPerRow;
			final int remainder = data.length % glyphsPerRow;
			int rowIndex = 0;
			final int startX = ax - (pivotX >> 1);
			for (int j = 0; j < fullRowCount; ++j) {
				int glyphX = startX;
				for (int k = 0; k < glyphsPerRow; ++k) {
					drawGlyph(data[k + rowIndex * glyphsPerRow], gr, glyphX, ay, color);
					glyphX += 12;
				}
				ay += 14;
				++rowIndex;
			}
			if (remainder != 0) {
				int tailX = ax - (remainder * 12 >> 1);
				for (int i = data.length - remainder; i < data.length; ++i) {
					drawGlyph(data[i], gr, tailX, ay, color);
					tailX += 12;
				}
			}
		}
		return ay;
	}

	/**
	 * Repeats the align 0 wrap rule of drawTextBlock without drawing, so both must change
	 * together.
	 */
	static int measureTextHeight(final byte[][] array, int penX, int penY, final int wrapWidth, final int alignMode) {
		final int lineStartX = penX;
		for (int i = 0; i < array.length; ++i) {
			if ((penX += 12) - lineStartX + 12 > wrapWidth && wrapWidth != -1) {
				penY += 14;
				penX = lineStartX;
			}
		}
		return penY;
	}

	private static void drawGlyph(final byte[] glyph, final Graphics gr, final int ax, final int ay, final int color) {
		if (ax < 240) {
			if (ay < 320) {
				gr.setColor(color);
				int bitIndex = 7;
				int byteIndex = 0;
				int pixelX = ax;
				int pixelY = ay;
				// 12x12 bitmap, one bit per pixel, high bit first
				for (int i = 0; i < 12; ++i) {
					for (int j = 0; j < 12; ++j) {
						final int glyphByte;
						// Glyphs are 12x12 bits read high bit first as one continuous stream of 18
						// bytes, so rows cross byte edges: row 0 uses byte 0 and the high four
						// bits of byte 1.
						if (((glyphByte = (glyph[byteIndex] & 0xFF)) & 1 << bitIndex) != 0x0) {
							gr.drawLine(pixelX, pixelY, pixelX, pixelY);
						}
						--bitIndex;
						if (bitIndex < 0) {
							bitIndex = 7;
							++byteIndex;
						}
						++pixelX;
					}
					++pixelY;
					pixelX = ax;
				}
			}
		}
	}

	private static void resetGame(boolean cacheFlag) {
		sceneRunning = false;
		Action.elapsed = 0;
		Action.resetSlowdown();
		// Keeps only kind 10 effects; the index steps back after a removal so the element shifted
		// into place is still checked.
		for (short i = 0; i < effects.size(); ++i) {
			final Bubble bubble;
			if ((bubble = (Bubble) effects.elementAt(i)).kind != 10) {
				effects.removeElementAt(i);
				--i;
			}
		}
		currentLevel = 0;

		actorFlags = null;
		actorSlotMap = null;
		groupLengths = null;
		groupMemberCounts = null;
		groupMemberIds = null;
		groupMemberKeyframes = null;
		activeGroup = -1;
		groupStep = -1;
		groupActorId = -1;
		groupActive = false;
		resetInputState();
		clipDirty = true;
		resetActors();
		Action.hero = null;
		Action.companionTwo = null;
		Action.companionOne = null;
		currentLevel2 = null;
		hud = null;
		animTick = 0;

		activeGroup = -1;
		groupStep = -1;
		groupActorId = -1;
		activeEntity = null;
		groupActive = false;
		resetCamera();
		shaking = false;
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		System.gc();
		// Only a full reset drops loaded images and cached data; a normal stage load keeps them
		// for reuse.
		if (cacheFlag) {
			if (sprites != null) {
				for (byte i = 0; i < sprites.length; ++i) {
					sprites[i] = null;
				}
			}
			sprites = null;
			for (int j = 0; j < images.length; ++j) {
				images[j] = null;
			}
			for (int k = 0; k < GameCanvas.animationSets.length; ++k) {
				GameCanvas.animationSets[k].sheetCache = null;
			}
			GameCanvas.cachedData = null;
		}
		System.gc();
	}

	private static void updateImage(int id, boolean force) {
		boolean wanted = false;
		final int target = id;
		if (mapNumber == 0) {
			for (short i = 0; i < alwaysLoadIds.length; ++i) {
				if (alwaysLoadIds[i] == target) {
					wanted = true;
					break;
				}
			}
		} else {
			wanted = true;
		}
		// On stage 0 only alwaysLoadIds pass unless forced; id 10 is never loaded here.
		if (!wanted && !force) {
			return;
		}
		if (id == 10) {
			return;
		}
		try {
			if (force) {
				if (images[id] == null) {
					 if (id == 23) {
	                        images[id] = Image.createImage(
	                        		"/baifenbi.img");
					 } else {
						 images[id] = Image.createImage("/" + sheetNames[id]);
					 }
				}
			}
			else {
				// each image carries a bit mask of the levels that use it
				if ((LogoPart.levelMasks[id] & 1L << currentLevel) != 0L) {
					if (images[id] == null) {
						 if (id == 23) {
		                        images[id] = Image.createImage(
		                        		"/baifenbi.img");
						 } else {
							 images[id] = Image.createImage("/" + sheetNames[id]);
						 }
					}
				}
				else if (images[id] != null) {
					images[id] = null;
				}
			}
		}
		catch (IOException ex) {
		}
	}

	/**
	 * Turns stage and sub-level into one global level index, which updateImage uses as a bit
	 * position in a 64-bit mask. Example: stageSizes {3,4,5}, mapNumber 2, subLevelIndex 1 gives 3+4+1 = 8.
	 */
	private static void computeLevelIndex() {
		for (int i = 0; i < GameCanvas.stageSizes.length; ++i) {
			if (i < mapNumber) {
				currentLevel += GameCanvas.stageSizes[i];
			}
		}
		currentLevel += subLevelIndex;
	}

	/**
	 * Big-endian read of n bytes. Example: 0x01 0x02 gives 258; with n = 4 a set top bit gives a
	 * negative int.
	 */
	static int readUnsigned(final byte[] data, final int offset, final int n) {
		int readValue = 0;
		for (int i = 0; i < n; ++i) {
			readValue = (readValue << 8 | (data[offset + i] & 0xFF));
		}
		return readValue;
	}

	/**
	 * The high byte keeps its sign, so 0xFF 0xFF gives -1.
	 */
	static short toShort(final byte highByte, final byte lowByte) {
		return (short)(highByte << 8 | (lowByte & 0xFF));
	}

	/**
	 * indexData holds 4-byte big-endian cumulative end offsets, so entry n's size is its end minus
	 * the previous end; entry 0 starts at 0. Example: ends 100 and 250 give 150 for entry 1.
	 */
	private static int getEntrySize(final int n) {
		int entryStart;
		if (n > 0) {
			entryStart = readUnsigned(indexData, n - 1 << 2, 4);
		}
		else {
			entryStart = 0;
		}
		return readUnsigned(indexData, n << 2, 4) - entryStart;
	}

	private static void updateMusic() {
		if (GameCanvas.firstChoice) {
			int n = -1;
			switch (screenId) {
			case 1:
			case 4:
			case 5:
			case 11:
			case 12:
			case 37:
			case 47: {
				n = 1;
				break;
			}
			case 7: case 8: case 9: case 10: case 23: case 24: case 25: case 26: case 27:
			case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35:
			case 36: case 38: case 39: case 40: case 41: case 42: case 43: case 44:
			case 45: case 46: case 48: {
				if (mapNumber == 0) {
					n = 3;
					break;
				}
				switch (mapNumber) {
				case 0: n = 4; break;
				case 1: n = 4; break;
				case 2: n = 6; break;
				case 3: n = 4; break;
				case 4: n = 7; break;
				case 5: n = 8; break;
				case 6: n = 4; break;
				case 7: {
					if (sceneRunning && subLevelIndex == 2) {
						n = 2;
						break;
					}
					if (sceneRunning && subLevelIndex == 0) {
						n = 0;
						break;
					}
					n = 5;
					break;
				}
				case 8: n = 7; break;
				case 9: n = 6; break;
				case 10: n = 4; break;
				case 11: n = 8; break;
				case 12: {
					n = 8;
					break;
				}
				default:
					break;
				}
				break;
			}
			case 49: {
				n = 0;
				break;
			}
			}
			if (n != -1) {
				final int track = n;
				if (!GameCanvas.soundEnabled) {
					return;
				}
				try {
					// The player restarts only when the track changes, so this can run every frame
					// without restarting the music.
					if (track >= 0 && GameCanvas.currentTrack != track) {
						stopMusic();
						GameCanvas.currentTrack = track;
						String resourceName = trackNames[track] + ".mid";
						InputStream in = "".getClass().getResourceAsStream(resourceName);
						(GameCanvas.musicPlayer = Manager.createPlayer(in, "audio/midi")).realize();
						GameCanvas.musicPlayer.prefetch();
						GameCanvas.currentTrack = track;
						int vol = GameCanvas.volume;
						GameCanvas.musicPlayer.setLoopCount(-1);
						GameCanvas.musicPlayer.start();
						VolumeControl control = (VolumeControl) GameCanvas.musicPlayer.getControl("VolumeControl");
						// VolumeControl takes 0 to 100, so volume runs 0 to 5.
						control.setLevel(vol * 20);
					}
				}
				catch (Exception ex) {
					System.out.println("playsound=" + ex.toString());
					return;
				}
			}
			else {
				stopMusic();
			}
			return;
		}
		stopMusic();
	}

	public static void stopMusic() {
		// Resetting to -1 makes the next updateMusic call start its track anew.
		GameCanvas.currentTrack = -1;
		try {
			if (GameCanvas.musicPlayer != null) {
				GameCanvas.musicPlayer.stop();
				GameCanvas.musicPlayer.close();
				GameCanvas.musicPlayer = null;
				System.gc();
			}
		}
		catch (Exception ex) {}
	}

	static byte signed(DataInputStream dis) {
		try {
			return dis.readByte();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	static int unsigned(DataInputStream dis) {
		try {
			return dis.readByte() & 255;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Big-endian unsigned 16-bit value: 0x12 0x34 gives 4660.
	 */
	static int u16(DataInputStream dis) {
		try {
			return (dis.readByte() & 255) << 8 |
				   (dis.readByte() & 255);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Lets the stream helpers pass a checked exception on as an unchecked one.
	static RuntimeException rethrow(Throwable t) {
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
	}

   private static short[] shortTable;
   private static byte[] byteTable;
   private int instanceCounter;
   private static int savedValue;
   private static int storedValue;
   private static int selection;
   private static int scrollValue;
   private static int bannerTick;
   private static byte[][] digitRects;
   private static int buttonFocus;
   private static short[][] slotRanges = new short[][]{{(short)21, (short)303}, {(short)97, (short)303}, {(short)175, (short)303}};
   private static boolean bannerDirection;

   /**
    * Handles one input step for the current screenState. Each branch acts on at most one key, and
    * the key checks are tested in order.
    */
   private void updateMenuInput() {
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
                     saveSlotCursor = 0;
                     screenState = 1;
                     break;
                  case 2:
                     saveSlotCursor = 0;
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
                     // leaves in a way that depends on mapNumber and Settings.state.
                     screenState = -1;
                     if (!this.exitPending) {
                        this.exitPending = true;
                     } else if (mapNumber == 0) {
                        releaseAllImages();
                        changeScreen(19);
                        if (this.exitPending) {
                           this.exitPending = false;
                        }
                     } else if (Settings.state == 0) {
                        this.exitPending = false;
                        changeScreen(19);
                     } else {
                        this.exitPending = false;
                        loadSlot(0);
                     }
               }
            } else if (isHeld(131072)) {
               // Back first cancels a pending exit. Only when no exit is pending does it run
               // menuChoice.
               if (this.exitPending) {
                  this.exitPending = false;
                  screenState = -1;
                  return;
               }

               screenState = -1;
               switch (menuChoice) {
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
               --helpTextPage;
               if (helpTextPage < 0) {
                  helpTextPage = 0;
               }
            } else if (isHeld(1032)) {
               ++helpTextPage;
               // Clamps helpTextPage to 0..itemCount-1.
               if (helpTextPage >= itemCount - 1) {
                  helpTextPage = (byte)(itemCount - 1);
               }
            }
            break;
         case 1:
            // both the key and the touch test are evaluated
            if (isHeld(65) | pointInRect(touchX, touchY, 212, 46, 21, 13)) {
               // listMode 1 means the list is scrolled down by one row and the cursor sits on 3.
               // Up undoes the scroll, and down does nothing more.
               if (listMode == 1) {
                  --saveSlotCursor;
                  listMode = 0;
                  return;
               }

               --saveSlotCursor;
               if (saveSlotCursor < 0) {
                  saveSlotCursor = 0;
               }
            } else if (isHeld(4098) | pointInRect(touchX, touchY, 212, 234, 25, 15)) {
               if (listMode == 1) {
                  listMode = 1;
                  return;
               }

               ++saveSlotCursor;
               // Moving past row 2 sets the cursor to 3 and scrolls the list once. listMode only
               // ever holds 0 or 1.
               if (saveSlotCursor > 2) {
                  saveSlotCursor = 3;
                  ++listMode;
                  if (listMode == 1) {
                     listMode = 1;
                     return;
                  }
               }
            } else if (isHeld(1114624)) {
               // A used slot loads at once. An empty slot only toggles the confirm message.
               if (isSlotUsed(saveSlotCursor)) {
                  loadSlot(saveSlotCursor);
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

               saveSlotCursor = 0;
               listMode = 0;
               screenState = -1;
            }
            break;
         case 2:
            if (isHeld(65) | pointInRect(touchX, touchY, 212, 46, 21, 13)) {
               if (listMode == 1) {
                  --saveSlotCursor;
                  listMode = 0;
                  return;
               }

               --saveSlotCursor;
               if (saveSlotCursor < 0) {
                  saveSlotCursor = 0;
               }
            } else if (isHeld(4098) | pointInRect(touchX, touchY, 212, 234, 25, 15)) {
               if (listMode == 1) {
                  listMode = 1;
                  return;
               }

               ++saveSlotCursor;
               if (saveSlotCursor > 2) {
                  saveSlotCursor = 3;
                  ++listMode;
                  if (listMode == 1) {
                     listMode = 1;
                     return;
                  }
               }
            } else if (isHeld(1114624)) {
               // Saving over a used slot needs a second select. An empty slot saves on the first.
               if (isSlotUsed(saveSlotCursor)) {
                  if (!this.confirming) {
                     this.confirming = true;
                  } else {
                     saveSlot(saveSlotCursor);
                     this.confirming = false;
                  }
               } else {
                  saveSlot(saveSlotCursor);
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
   private static void updateBounce() {
      ++bounceTimer;
      if (1 == 1) {
         if (!bounceDecreasing) {
            ++bounce;
            if (bounce > 2) {
               bounceDecreasing = true;
            }
         } else {
            --bounce;
            if (bounce < 0) {
               bounceDecreasing = false;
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
   private void drawSaveSlotList(int offsetX, int offsetY) {
      int rowY = 115;
      // When scrolled, rows start at countUsedSlots(). Otherwise the last countUsedSlots() rows
      // are left out. The highlighted row is saveSlotCursor + listMode.
      if (listMode == 1) {
         for (int row = countUsedSlots(); row < slotHeroLevels.length; ++row) {
            rowY = drawSaveSlotRow(screenGraphics, 44, rowY, row, saveSlotCursor + listMode, 137);
            rowY += 2;
         }

         int arrowY = 115;

         // This pass must add the same row heights as drawSaveSlotRow, plus the same 2-pixel gap, or
         // the arrows drift off their rows. A row whose slotHeroLevels entry is -1 uses the
         // emptySlotImages height.
         for (int row = countUsedSlots(); row < slotHeroLevels.length; ++row) {
            if (saveSlotCursor == row) {
               // Anchor 33 is HCENTER|BOTTOM, so this arrow sits above the row. The top arrow
               // subtracts bounce and the lower one adds it, so the pair moves apart and back
               // together.
               screenGraphics.drawImage(arrowBig, 112, arrowY - bounce, 33);
               int rowHeight = emptySlotImages[0].getHeight();
               if (slotHeroLevels[row] != -1) {
                  rowHeight = saveListBoxImage.getHeight();
               }

               drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 112, arrowY + rowHeight + bounce, 17);
            }

            if (slotHeroLevels[row] != -1) {
               arrowY += saveListBoxImage.getHeight();
            } else {
               arrowY += emptySlotImages[0].getHeight();
            }

            arrowY += 2;
         }
      } else {
         for (int row = 0; row < slotHeroLevels.length - countUsedSlots(); ++row) {
            rowY = drawSaveSlotRow(screenGraphics, 44, rowY, row, saveSlotCursor + listMode, 137);
            rowY += 2;
         }

         int arrowY = 115;

         for (int row = 0; row < slotHeroLevels.length - countUsedSlots(); ++row) {
            if (saveSlotCursor == row) {
               screenGraphics.drawImage(arrowBig, 112, arrowY - bounce, 33);
               int rowHeight = emptySlotImages[0].getHeight();
               if (slotHeroLevels[row] != -1) {
                  rowHeight = saveListBoxImage.getHeight();
               }

               drawImageRegion(arrowBig, 0, 0, arrowBig.getWidth(), arrowBig.getHeight(), 3, 112, arrowY + rowHeight + bounce, 17);
            }

            if (slotHeroLevels[row] != -1) {
               arrowY += saveListBoxImage.getHeight();
            } else {
               arrowY += emptySlotImages[0].getHeight();
            }

            arrowY += 2;
         }
      }

      // The animation advances once per call, so the bounce speed follows the redraw rate.
      updateBounce();
      drawScrollBar(screenGraphics, 194, 112, 100, 3, saveSlotCursor, 3, 20);
      int arrowTop = 108;
      int arrowX = 192;
      drawImageRegion(blueArrowImage, 0, 0, blueArrowImage.getWidth(), blueArrowImage.getHeight(), 6, arrowX, arrowTop - bounce, 20);
      drawImageRegion(blueArrowImage, 0, 0, blueArrowImage.getWidth(), blueArrowImage.getHeight(), 5, arrowX, arrowTop + 108 + bounce, 20);
      drawInfoBar(screenGraphics, 2, 1, 32, 56);
      if (mapNumber == 0) {
         // The confirm text differs depending on whether mapNumber is 0.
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
   private static int drawSaveSlotRow(Graphics g, int x, int y, int row, int selectedRow, int anchor) {
      int textColor = 9079434;
      int rowHeight;
      // A slotHeroLevels entry of -1 marks an empty row: only a label is drawn, and the row is
      // shorter. Any other value gets the full two-line entry.
      if (slotHeroLevels[row] != -1) {
         if (row == selectedRow) {
            drawStretchedImage(screenGraphics, saveSelectBoxImage, x, y, 137);
         } else {
            drawStretchedImage(screenGraphics, saveListBoxImage, x, y, 137);
         }

         drawTextBlock(loadingFont[33], g, x + 10, y + 3, 137, 0, 9079434);
         drawTextBlock(loadingFont[10], g, x + 60, y + 3, 137, 0, 9079434);
         // The stored score is divided by 12 before it is drawn as a time.
         Level.drawTime(g, x + 75, y + 3 + 2, savedPlayTimes[row] / 12, numberImages[2], colonImage);
         // Row 0 shows a fixed text in place of the date and time digits.
         if (row == 0) {
            drawTextBlock(loadingFont[38], g, x + 14, y + 18, 137, 0, 1703688);
         } else {
            int digitsY = y + 18 + 2;
            // Every field below 10 is padded to two digits, so 7 is drawn as "07".
            Level.drawDigits(numberImages[2], savedMonths[row] < 10 ? "0" + savedMonths[row] : "" + savedMonths[row], x + 10, digitsY, 0, 0, g);
            // The later pieces are placed from Level.cursorX, read after each drawDigits call,
            // rather than from fixed offsets.
            int dashX = Level.cursorX + 2;
            g.setColor(16777215);
            g.drawLine(dashX, digitsY + 4, dashX + 4, digitsY + 4);
            Level.drawDigits(numberImages[2], savedDays[row] < 10 ? "0" + savedDays[row] : "" + savedDays[row], dashX + 5 + 1, digitsY, 0, 0, g);
            Level.drawDigits(numberImages[2], savedHours[row] < 10 ? "0" + savedHours[row] : "" + savedHours[row], Level.cursorX + 5, digitsY, 0, 0, g);
            g.drawImage(colonImage, Level.cursorX + 1, digitsY + 1, 20);
            String fraction = savedMinutes[row] < 10 ? "0" + savedMinutes[row] : "" + savedMinutes[row];
            Level.cursorX += 5;
            Level.drawDigits(numberImages[2], "" + fraction, Level.cursorX, digitsY, 0, 0, g);
         }

         drawTextBlock(loadingFont[36], g, x + 88, y + 18, 137, 0, 16713914);
         // The count is drawn without its sign.
         drawNumber(Math.abs(slotHeroLevels[row]), g, x + 114, y + 18, 16713914);
         rowHeight = saveListBoxImage.getHeight();
      } else {
         if (row == selectedRow) {
            drawStretchedImage(screenGraphics, emptySlotImages[1], x, y, 137);
            textColor = 16777215;
         } else {
            drawStretchedImage(screenGraphics, emptySlotImages[0], x, y, 137);
         }

         drawTextBlock(loadingFont[37], g, x + 68, y + 3, 137, 2, textColor);
         rowHeight = emptySlotImages[0].getHeight();
      }

      return y + rowHeight;
   }

   private void drawHelpPage(int offsetX, int offsetY) {
      this.drawTitleBanner(screenGraphics);
      // 10243336 is 0x9C4D08 as an RGB colour.
      drawPanel(47, 99, 145, 140, 10243336);
      Graphics g = screenGraphics;
      int top = 56;
      int left = 32;
      drawPanel(g, left + 7, top + 188, 162, 12, 1);
      drawImageRegion(bottomStr, digitRects[1][0], digitRects[1][1], digitRects[1][2], digitRects[1][3], 0, left + 7 + 162 - 3, top + 188, 24);
      drawStretchedImage(screenGraphics, buttonBack, 87, 113, 64);
      // buttonImage holds six frames of equal height stacked vertically. Only the top frame is
      // drawn here.
      drawImageRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 119, 118, 17);
      drawHelpText(screenGraphics, 54, 140, -1, 135, 0, 16777215);
      // Shows the cursor as a 1-based position: row 0 of 5 items reads 1 of 5.
      drawFraction(numberImages[2], helpTextPage + 1, itemCount, 109, 221, 0, 0, screenGraphics, 1);
      resetClip();
      drawArrows(32, 26, helpTextPage);
   }

   /**
    * Exit prompt. The text depends on mapNumber and Settings.state, matching the exit branches in
    * updateMenuInput.
    */
   private static void drawExitPrompt() {
      drawFramedPanel(screenGraphics, 0, 135, 238, 50);
      if (mapNumber == 0) {
         drawTextBlock(loadingFont[43], screenGraphics, 120, 152, 215, 2, 16711680);
      } else {
         if (Settings.state == 0) {
            drawTextBlock(loadingFont[43], screenGraphics, 120, 152, 215, 2, 16711680);
         } else {
            drawTextBlock(loadingFont[44], screenGraphics, 120, 152, 215, 2, 16711680);
         }

      }
   }

   private static void drawMusicIcon(int x, int y) {
      drawImageRegion(musicShakeIcon, 0, 0, musicShakeIcon.getWidth(), musicShakeIcon.getHeight() / 2, 0, 79 + leftCount, y + 104, 20);
   }

   private static void drawShakeIcon(int x, int y) {
      drawImageRegion(musicShakeIcon, 0, musicShakeIcon.getHeight() / 2, musicShakeIcon.getWidth(), musicShakeIcon.getHeight() / 2, 0, 79 + panelBOffset, y + 125, 20);
   }

   /**
    * Draws the five button labels. Buttons 2 and 3 slide by leftCount and panelBOffset while their
    * option is on.
    */
   private void drawMenuButtons(int offsetX, int offsetY) {
      this.drawTitleBanner(screenGraphics);
      drawPanel(47, 99, 145, 140, 10243336);
      drawInfoBar(screenGraphics, 2, 1, 32, 56);

      for (int button = 0; button < 5; ++button) {
         drawStretchedImage(screenGraphics, buttonBack, 76, 113 + button * 21, 93);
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
      drawStretchedImage(g, bannerBack, 38, 62, 168);
      byte selected = cursorRow;
      // Slots are clipped to the banner area so they do not spill outside it.
      g.setClip(41, 48, 162, 40);
      switch (drawMode) {
         case 1:
            if (mapNumber == 0) {
               g.setClip(41, 49, 162, 40);
               int slotEndX = drawTabHighlight(71 + selected * 25, 65);

               // Slots before the selected one are drawn at the left start, and the rest after the
               // selected slot's right edge.
               for (int slot = 0; slot < 4; ++slot) {
                  if (slot != selected) {
                     if (slot < selected) {
                        drawTabIcon(71, 63, slot);
                     } else if (slot >= selected) {
                        drawTabIcon(slotEndX, 63, slot);
                     }
                  }
               }

               // The selected slot is drawn again after the others so that it appears on top.
               drawTabHighlight(71 + selected * 25, 65);
               // When the selection is 3, digit frame 4 is shown rather than 3.
               if (selected == 3) {
                  drawTabName(71 + selected * 25 + 3, 65, selected + 1);
               } else {
                  drawTabName(71 + selected * 25 + 3, 65, selected);
               }

               resetClip();
            } else {
               g.setClip(41, 49, 162, 40);
               int slotEndX = drawTabHighlight(71 + selected * 25, 65);

               for (int slot = 0; slot < 4; ++slot) {
                  if (slot != selected) {
                     if (slot < selected) {
                        drawTabIcon(71, 63, slot);
                     } else if (slot > selected) {
                        drawTabIcon(slotEndX, 63, slot);
                     }
                  }
               }

               drawTabHighlight(71 + selected * 25, 65);
               if (selected == 3) {
                  drawTabName(71 + selected * 25 + 3, 65, selected + 1);
               } else {
                  drawTabName(71 + selected * 25 + 3, 65, selected);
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
   private static int drawTabHighlight(int x, int y) {
      drawStretchedImage(screenGraphics, iconImage, x, y, 37);
      return x + 37;
   }

   private static int drawTabName(int x, int y, int frame) {
      // hudBarImage is cut into five frames of equal height, so frame must be in 0..4.
      drawImageRegion(hudBarImage, 0, frame * (hudBarImage.getHeight() / 5), hudBarImage.getWidth(), hudBarImage.getHeight() / 5, 0, x, y + 2, 20);
      return x;
   }

   static boolean quitRequested = false;
   private static short[][] buttonRegions = {{21, 303}, {97, 303}, {175, 303}};
   private static int currentNpc;
   private static int listPadding;
   private static int listIndex2;
   private static boolean busy;
   private static byte amountToDiscard;
   private static byte maxAmountToDiscard;
   private static boolean tradeOpen;
   private static boolean buyResultShown;
   private static int buyCost;
   private static boolean moneyShort;
   private static byte amountToBuy;
   private static byte maxAmountToBuy;
   private static byte amountToSell;
   private static byte maxAmountToSell;
   private static boolean sellResultShown;
   private static int sellIncome;
   private static boolean sellTooMany;
   private static int[] buyIds;
   private static int[] sellIds;
   private static String[] menuLabels;
   private static int menuState;


   private static int drawTabIcon(int originX, int originY, int idx) {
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
            if (mapNumber == 0) {
               if (idx < cursorRow) {
                  dx = originX + idx * 25 - 5;
               } else if (idx > cursorRow) {
                  dx = originX - (cursorRow * 25 + 25) + idx * 25;
               }
               int frameShift = 0;
               // In mode 1, idx 3 draws frame 4, so frame 3 is never drawn here.
               if (idx == 3)
                  frameShift = 1;
               drawImageRegion(cellSheet, (idx + frameShift) * cellSheet.getWidth() / 5, 0, cellSheet.getWidth() / 5, cellSheet.getHeight(), 0, dx, originY, 20);
               break;
            } else {
               if (idx < cursorRow) {
                  dx = originX + idx * 25 - 5;
               } else if (idx > cursorRow) {
                  dx = originX - (cursorRow * 25 + 25) + idx * 25;
               }
               int frameShift = 0;
               if (idx == 3)
                  frameShift = 1;
               drawImageRegion(cellSheet, (idx + frameShift) * cellSheet.getWidth() / 5, 0, cellSheet.getWidth() / 5, cellSheet.getHeight(), 0, dx, originY, 20);
               break;
            }
         }
      }
      return dx;
   }


   private static void drawOptionMenu(Graphics g, int cx, int cy, int w, int[] rowOrder, int[] textIds) {
      // The frame height grows with the entry count: textIds.length * (charWidth + 2).
      drawFramedRect(g, cx, cy, 40, textIds.length * (TextScroller.charWidth + 2));
      for (int i = 0; i < textIds.length; i++) {
         int color;
         // The row whose index equals rowOrder[popupIndex] is drawn in the highlight colour, and
         // every other row in white.
         if (i == rowOrder[popupIndex])
            color = 8126447;
         else
            color = 0xffffff;
         drawTextBlock(loadingFont[textIds[i]], g, cx + 5 + listPadding + 2, cy + 3 + i * listPadding, 50, 2, color);
      }
   }

   /**
    * One call handles one key event for the given state: 0 discards bag items, 1 and 3 buy items
    * for money, 2 sells items for money. Key groups are tested in order, so only the
    * first held group acts.
    */
   private void handleAmountInput(byte state) {
      switch (state) {
         case 0:
            // amountToDiscard is kept within 1..maxAmountToDiscard, and a value of 0 makes confirm return
            // without acting.
            if (isHeld(260)) {
               amountToDiscard--;
               if (amountToDiscard <= 0) {
                  amountToDiscard = 1;
               }
            } else if (isHeld(1032)) {
               amountToDiscard++;
               if (amountToDiscard > maxAmountToDiscard) {
                  amountToDiscard = maxAmountToDiscard;
               }
            } else if (isHeld(1114624)) {
               if (amountToDiscard == 0)
                  return;
               Cell cell = getListEntry(selectedSlot);
               Item discardedItem = cell.item;
               Fighter wearer = heroes[activeTab];
               boolean worn = false;
               // An item that the hero of the equipment page wears is refused; bubble 16
               // is shown and counts stay untouched.
               for (int j = 0; j < wearer.items.length; j++) {
                  if (wearer.items[j] == discardedItem) {
                     worn = true;
                     break;
                  }
               }
               if (!worn) {
                  // An amount below the count just decrements it; otherwise the entry is removed
                  // and the filtered list is rebuilt for gridTab.
                  if (cell.count > amountToDiscard) {
                     for (int num = 0; num < amountToDiscard; num++) {
                        cell.count--;
                     }
                     discardConfirm = false;
                     actionMode = 1;
                     bagMode = 1;
                  } else {
                     if (cell.count <= amountToDiscard) {
                        removeFromBag(cell.item);
                        listBagTab(gridTab);
                        discardConfirm = false;
                        actionMode = 1;
                        bagMode = 1;
                     }
                  }
               } else {
                  Bubble.addAtCenter(120, 160, 16);
               }
            } else if (isHeld(131072)) {
               amountToDiscard = 1;
               discardConfirm = false;
            }
            break;
         case 1:
            if (isHeld(260)) {
               amountToBuy--;
               if (amountToBuy <= 0) {
                  amountToBuy = 1;
               }
            } else if (isHeld(1032)) {
               amountToBuy++;
               if (amountToBuy > maxAmountToBuy) {
                  amountToBuy = maxAmountToBuy;
               }
            } else if (isHeld(1114624)) {
               if (amountToBuy == 0)
                  return;
               // While a notice is up, confirm only clears it; the purchase is not retried on the
               // same press.
               if (buyResultShown) {
                  if (moneyShort) {
                     moneyShort = false;
                     tradeOpen = false;
                  }
                  buyResultShown = false;
                  tradeOpen = false;
               } else {
                  Fighter buyer = heroes[0];
                  int available;
                  // The price is checked against heroes[0] whatever activeTab is; too few points
                  // only raises a notice (buyResultShown with moneyShort).
                  if ((available = buyer.getMoney()) < buyCost) {
                     buyResultShown = true;
                     moneyShort = true;
                  } else {
                     if (isTabFull(gridTab)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     Item boughtItem = getShopItem(selectedSlot);
                     short newId = boughtItem.id;
                     byte newType = boughtItem.type;
                     Cell heldCell;
                     // stackable kinds hold at most 999 per entry
                     for (short k = 0; k < entries.size(); k++) {
                        heldCell = (Cell) entries.elementAt(k);
                        // Worked case: 995 already held plus a batch of 5 gives 1000, so the batch
                        // is refused with bubble 6 before anything is added or charged.
                        if (heldCell.item.id == newId && (newType == 0 || newType == 1 || newType == 2 || newType == 3 || newType == 5 || newType == 10) && heldCell.count + amountToBuy > 999) {
                           Bubble.addAtCenter(120, 160, 6);
                           return;
                        }
                     }
                     if (isTabFull(gridTab)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     buyResultShown = true;
                     moneyShort = false;
                     for (int i = 0; i < amountToBuy; i++) {
                        addToBag(boughtItem);
                        if (isTabFull(gridTab)) {
                           Bubble.addAtCenter(120, 160, 17);
                           // On a mid-batch full tab the charge is (buyCost / amountToBuy) *
                           // (i + 1), one price for each copy added, the one just added included.
                           buyer.addMoney(-((buyCost / amountToBuy) * (i + 1)));
                           return;
                        }
                     }

                     // Points are deducted only after every copy is added, so a completed batch
                     // always costs exactly buyCost.
                     buyer.addMoney(-buyCost);
                  }
               }
            } else {
               if (isHeld(131072)) {
                  if (buyResultShown) {
                     if (moneyShort) {
                        moneyShort = false;
                        tradeOpen = false;
                     }
                     buyResultShown = false;
                     tradeOpen = false;
                  } else {
                     amountToBuy = 1;
                     tradeOpen = false;
                  }
               }
            }
            break;
         case 2:
            if (isHeld(260)) {
               amountToSell--;
               if (amountToSell <= 0) {
                  amountToSell = 1;
               }
            } else if (isHeld(1032)) {
               amountToSell++;
               if (amountToSell >= maxAmountToSell) {
                  amountToSell = maxAmountToSell;
               }
            } else if (isHeld(1114624)) {
               if (amountToSell == 0)
                  return;
               if (!sellResultShown) {
                  Fighter seller = heroes[0];
                  Cell cell = getListEntry(selectedSlot);
                  int count;
                  if ((count = cell.count) < amountToSell) {
                     sellResultShown = true;
                     sellTooMany = true;
                  } else {
                     // With gridTab 1, one entry is removed via removeOneCell whatever
                     // amountToSell is, and the screen goes back to mode 1.
                     if (gridTab == 1) {
                        confirmed = false;
                        removeOneCell(cell.item);
                        listBagTab(gridTab);
                        sellResultShown = false;
                        tradeOpen = false;
                        actionMode = 1;
                     } else {
                        // When the amount equals the count, the whole entry is removed instead, so
                        // no zero-count cell is left in entries.
                        if (cell.count > amountToSell) {
                           for (int num = 0; num < amountToSell; num++) {
                              cell.count--;
                           }
                           // A partial removal leaves sellResultShown set, so the next confirm or
                           // cancel only dismisses it.
                           sellResultShown = true;
                           sellTooMany = false;
                        } else {
                           removeFromBag(cell.item);
                           listBagTab(gridTab);
                           sellResultShown = false;
                           tradeOpen = false;
                           actionMode = 1;
                        }
                     }
                     // sellIncome is credited on every branch past the count check, including
                     // the gridTab 1 path.
                     seller.addMoney(sellIncome);
                  }
               } else {
                  if (sellTooMany) {
                     sellTooMany = false;
                     tradeOpen = false;
                  }
                  sellResultShown = false;
                  tradeOpen = false;
               }
            } else {
               if (isHeld(131072)) {
                  if (sellResultShown) {
                     if (sellTooMany) {
                        sellTooMany = false;
                        tradeOpen = false;
                     }
                     sellResultShown = false;
                     tradeOpen = false;
                  } else {
                     amountToSell = 1;
                     tradeOpen = false;
                  }
               }
            }
            break;
         case 3:
            if (isHeld(260)) {
               amountToBuy--;
               if (amountToBuy <= 0) {
                  amountToBuy = 1;
               }
            } else if (isHeld(1032)) {
               amountToBuy++;
               if (amountToBuy > maxAmountToBuy) {
                  amountToBuy = maxAmountToBuy;
               }
            } else if (isHeld(1114624)) {
               if (amountToBuy == 0)
                  return;
               if (buyResultShown) {
                  if (moneyShort) {
                     moneyShort = false;
                     tradeOpen = false;
                  }
                  buyResultShown = false;
                  tradeOpen = false;
               } else {
                  Item listedItem;
                  Fighter buyer = heroes[0];
                  int available;
                  if ((available = buyer.getMoney()) < buyCost) {
                     buyResultShown = true;
                     moneyShort = true;
                  } else {
                     if (isTabFull(gridTab)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     listedItem = null;
                     if (gridTab == 0) {
                        if (0 < buyIds.length) {
                           listedItem = Item.findById(buyIds[0]);
                        }
                     } else {
                        if (0 < sellIds.length) {
                           listedItem = Item.findById(sellIds[0]);
                        }
                     }
                     // listedItem stays null when the chosen id array is empty, so state 3 needs
                     // buyIds (gridTab 0) or otherwise sellIds to hold at least one id.
                     short newId = listedItem.id;
                     byte newType = listedItem.type;
                     Cell heldCell;
                     for (short k = 0; k < entries.size(); k++) {
                        heldCell = (Cell) entries.elementAt(k);
                        if (heldCell.item.id == newId && (newType == 0 || newType == 1 || newType == 2 || newType == 3 || newType == 5 || newType == 10) && heldCell.count + amountToBuy > 999) {
                           Bubble.addAtCenter(120, 160, 6);
                           return;
                        }
                     }
                     if (isTabFull(gridTab)) {
                        Bubble.addAtCenter(120, 160, 17);
                        return;
                     }
                     buyResultShown = true;
                     moneyShort = false;
                     for (int num = 0; num < amountToBuy; num++) {
                        addToBag(listedItem);
                        if (isTabFull(gridTab)) {
                           Bubble.addAtCenter(120, 160, 17);
                           buyer.addMoney(-((buyCost / amountToBuy) * (num + 1)));
                           return;
                        }
                     }
                     buyer.addMoney(-buyCost);
                  }
               }
            } else {
               if (isHeld(131072)) {
                  if (buyResultShown) {
                     if (moneyShort) {
                        moneyShort = false;
                        tradeOpen = false;
                     }
                     buyResultShown = false;
                     tradeOpen = false;
                  } else {
                     amountToBuy = 1;
                     tradeOpen = false;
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


  private static int             bgScrollDir;
  private static int             bgOffsetY;        // 行数
  static byte[][]        layerCells;    // 帧高度(像素)
  private static short[]         frameWidths;
  static short readSignedShort(DataInputStream f)
  {
    try
    {
      // Big-endian signed 16-bit value. The high byte keeps its sign and the low byte is masked.
      // Example: bytes 0xFF, 0x10 give -240.
      return (short)( ( (f.readByte() << 8) | (f.readByte() & 0xFF) ) );
    }
    catch (Throwable caught)
    {
      throw rethrow(caught);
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
    catch (Throwable caught)
    {
      throw rethrow(caught);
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
  
  private static void loadTownLayers() {
    layerCols    = new int[3];
    layerRows    = new int[3];
    layerWidthPx  = new int[3];
    layerHeightPx = new int[3];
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
      layerCols[x]     = (sprites[0].getWidth() / 16);
      layerRows[x]     = 20;
      layerWidthPx[x]   = (layerCols[x] << 4);
      layerHeightPx[x]  = (layerRows[x] << 4);
    }
  }
  
  private static void loadMapImages() {
    try {
      // Loads only when sprites is null, so an earlier loadTownLayers call leaves its images in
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
  private static void loadMapLayers() throws IOException {
    DataInputStream stream = openResourceStream(new StringBuffer()
      .append("/p").append(mapNumber).append(".bin").toString(), subLevelIndex);
    
    int length = getEntrySize(subLevelIndex);
    // readFully throws if the stream holds fewer than length bytes.
    byte[] data = new byte[length];
    stream.readFully(data, 0, length);
    stream.close();
    System.gc();
    
    int offset = 0;
    offset++;
    
    // The old arrays are dropped before the new ones are allocated, so both sets need not be held
    // at once.
    layerCells    = null;
    layerCols    = null;
    layerRows    = null;
    layerWidthPx  = null;
    layerHeightPx = null;
    
    layerCells    = new byte[3][];
    layerCols    = new int[3];
    layerRows    = new int[3];
    layerWidthPx  = new int[3];
    layerHeightPx = new int[3];
    for (int i = 0; i < 3; i++) {
      layerCols[i]     = readSignedShortAt(data, offset);
      offset += 2;
      layerRows[i]     = readSignedShortAt(data, offset);
      offset += 2;
      // Cells are 16 pixels square, so shifting by 4 gives the pixel size: 10 columns is 160 px
      // wide.
      layerWidthPx[i]   = (layerCols[i] << 4);
      layerHeightPx[i]  = (layerRows[i] << 4);
      
      offset++;
      offset++;
      
      layerCells[i] = new byte[layerCols[i] * layerRows[i]];
      copyBytes(data, offset, layerCells[i]);
      offset += layerCells[i].length;
    }
    
    System.gc();
  }
  
  private void drawSystemMenu(Graphics graphics) {
    int baseX;
    int baseY;
    drawMainFrame(graphics);
    if (mapNumber==0){
    switch (screenState)
    {
    case -1:
     baseX = 32;
     baseY = 56;
    
    drawTitleBanner(screenGraphics);
    
    drawPanel(47, 99, 145, 140, 10243336);
    drawInfoBar(screenGraphics, 2, 1,baseX, baseY);
    // Six button rows, 21 px apart. buttonImage is a strip of six equal-height frames. Rows 0 and
    // 1 use frames 0 and 1, row 2 uses frame 5, and rows 3 to 5 use frames 2 to 4. Example: row 4
    // is frame 3, drawn at y 191.
    for (int i = 0; i < 6; i++) {
      drawStretchedImage(screenGraphics, buttonBack, 76, 102 + i * 21,93);
      // Anchor 17 is TOP|HCENTER. Rows 0 to 2 centre at x 122 and rows 3 to 5 at x 132, before any
      // slide offset is added.
      int rowOffsetX = 90;
      if (i >= 3) {
        rowOffsetX += 10;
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
              rowOffsetX + baseX + this.leftCount, 107 + i * 21, 17);
          } else if (shakeOn) {
            if (i == 4) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 
                rowOffsetX + baseX + this.panelBOffset, 107 + i * 21, 17);
            }
            else if (i == 2) {
              drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
            }
            else if (i < 2) {
              drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
            }
            else if (i > 2) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
            }
          }
          else if (i == 2) {
            drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
          }
          else if (i < 2) {
            drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
          }
          else if (i > 2) {
            drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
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
              rowOffsetX + baseX + this.panelBOffset, 107 + i * 21, 17);
          } else if (firstChoice) {
            if (i == 3) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, 
                rowOffsetX + baseX + this.leftCount, 107 + i * 21, 17);
            }
            else if (i == 2) {
              drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
            }
            else if (i < 2) {
              drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
            }
            else if (i > 2) {
              drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
                buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
            }
            
          }
          else if (i == 2) {
            drawImageRegion(buttonImage, 0, 5 * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
          }
          else if (i < 2) {
            drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
          }
          else if (i > 2) {
            drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
              buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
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
            buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
        }
        else if (i < 2) {
          drawImageRegion(buttonImage, 0, i * (buttonImage.getHeight() / 6), 
            buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
        }
        else if (i > 2) {
          drawImageRegion(buttonImage, 0, (i - 1) * (buttonImage.getHeight() / 6), 
            buttonImage.getWidth(), buttonImage.getHeight() / 6, 0, rowOffsetX + baseX, 107 + i * 21, 17);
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
        if (!arrowOffsetDecreasing) {
          this.arrowOffset += 1;
          if (this.arrowOffset > 2)
            arrowOffsetDecreasing = true;
        } else {
          this.arrowOffset -= 1;
          if (this.arrowOffset < 0)
            arrowOffsetDecreasing = false;
        }
      }
      if (this.arrowTick > 20) {
        this.arrowTick = 0;
      }
    }

    resetClip();
  
    // An opening panel slides 2 px per paint and is capped at 18, so it needs 9 paints from 0.
    if (firstChoice) {
      drawMusicIcon(32, baseY+11);
      this.leftCount += 2;
      if (this.leftCount > 18) {
        this.leftCount = 18;
      }
    }
    if (shakeOn) {
      drawShakeIcon(32, baseY+11);
      this.panelBOffset += 2;
      if (this.panelBOffset > 18) {
        this.panelBOffset = 18;
      }
    }
    if (exitPending) {
      drawExitPrompt();
    }
    break;
    case 1:
      drawMainFrame(graphics);
      drawSaveSlotList(32,56);
      break;
    case 2:
      drawMainFrame(graphics);
      drawSaveSlotList(32,56);
      break;
    case 3:
    case 4:
      break;
    case 5: 
      drawMainFrame(graphics);
      drawMenuButtons(32, 56);
      if (exitPending) {
      drawExitPrompt();}
      break;
    case 0:
      drawHelpPage(32,56);
      break;
    }}
    else{
      switch (screenState)
      {
      case -1:
          drawMainFrame(graphics);
          drawMenuButtons(32, 56);
          if (firstChoice) {
          drawMusicIcon(32,56);
            this.leftCount += 2;
            if (this.leftCount > 18) {
              this.leftCount = 18;
            }
          }
          if (shakeOn) {
            drawShakeIcon(32, 56);
            this.panelBOffset += 2;
            if (this.panelBOffset > 18) {
              this.panelBOffset = 18;
            }
          }
          if (exitPending) {
            drawExitPrompt();
        }
        break;
       case 1:
        drawMainFrame(graphics);
        drawSaveSlotList(32,56);
        break;
        case 4:
        drawMainFrame(graphics);
        drawMenuButtons(32, 56);
        if (exitPending) {
        drawExitPrompt();}
        break;
        case 0:
        drawHelpPage(32,56);
        break;
      }
    }
  }
  
  

  
  private void updateSystemMenuOnMap()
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
          saveSlotCursor = 0;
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
            if (mapNumber == 0) {
              releaseAllImages();
              changeScreen(19);
              if (exitPending)
                exitPending = false;
            } else {
               if (Settings.state == 0) {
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
       // Back first dismisses an open exit dialog. Only with no dialog open does menuChoice
       // pick the next screen.
       if(exitPending) {exitPending=false; screenState=-1;}
          else {screenState =-1;
       switch (menuChoice) {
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
        helpTextPage -= 1;
        if (helpTextPage < 0) {
          helpTextPage = 0;
          return;
        }        
      } else if (isHeld(1032)) {
        helpTextPage += 1;
        if (helpTextPage >= itemCount - 1) {
          helpTextPage = (byte)(itemCount - 1);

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
          saveSlotCursor -= 1;
          this.listMode = 0;
        }
        else {
          saveSlotCursor -= 1;
          if (saveSlotCursor < 0) {
            saveSlotCursor = 0;
          }
          
        }
        
      } else if  (((isHeld(4098)) | pointInRect(touchX, touchY, 212, 234, 25, 15))){
        if (this.listMode == 1) {
          this.listMode = 1;
        }
        else {
          saveSlotCursor += 1;
          // The cursor stops at 3. Moving down past that sets listMode to 1 instead of moving
          // further.
          if (saveSlotCursor > 2) {
            saveSlotCursor = 3;
            this.listMode += 1;
            if (this.listMode == 1) {
              this.listMode = 1;
            }
            
          }
        }
        
      } else if (isHeld(1114624)) {
        // A used slot loads and the list state is reset. An empty slot only toggles the confirming
        // flag.
        if (isSlotUsed(saveSlotCursor)) {
          loadSlot(saveSlotCursor);
          screenState = -1;
          saveSlotCursor = 0;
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
          else{saveSlotCursor = 0;
                         this.listMode=0;
          screenState=-1;}
        }
      }
      break;
    }
  }
  

    static {
        quickSlotDigits = MainCanvas.shortcutKeys;
        MainCanvas.initGameCanvas();
    }

/**
 * Initial values for GameCanvas fields: the static block sets them and initGameCanvas hands them
 * over. Nothing creates a MainCanvas, and most of its fields are never read.
 */
static final class MainCanvas {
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
   static Action[] actors;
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
   static byte[][][] frameSets;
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
   private static int cursorPosY;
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
   private static int lastKeyCode = -1;
   private static boolean keysDown = false;
   private static int keyRepeatCount = 0;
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
   static Image[] portraitSheetImages;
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
   private static int[][] menuRevealOffsets;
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
   private static short[] mainMenuScreens;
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
   private static int firstTabMaxScroll;
   private static int secondTabMaxScroll;
   private static int thirdTabMaxScroll;
   /**
    * This is a blank final. It must be assigned exactly once, in the static block below, or the
    * class will not compile. Only the reference is final; its elements can still be changed.
    */
   static final byte[] shortcutKeys;
   private static byte shortcutIndex;
   static short[] quickSlotPairs;
   private static byte[][] equipSlotPositions;
   private static short shortcutTimer;
   private static byte shortcutSelection;
   private static byte shortcutState;
   private static byte equipSlotCount;
   private static boolean shortcutOpen;
   static Vector bagCells;
   static Button confirmButton;
   private static short messageTimer;
   private static byte messageType;
   private static Vector tabCellIndexes;
   private static Vector tabCountIndexes;
   private static boolean popupVisible;
   static Bubble[] effects;
   private static short[] slotHeroLevels;
   private static int[] slotPlayTimes;
   private static byte[] slotMonths;
   private static byte[] slotDays;
   private static byte[] slotHours;
   private static byte[] slotMinutes;
   private static int slotIndex;
   private static int slotOffset;
   private static int slotCount;
   private static Image slotImage;
   private static Image[] slotIconImages;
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
   private static byte[][] scrollBarClips;
   private static Image[] badgeImages;
   private static byte badgeWidth;
   private static byte badgeHeight;
   private static Image shopImage;
   private static Font smallFont;
   private static boolean soundOnAtStart;
   private static int inputState;
   private static int inputIndex;
   private static int inputLength;
   private static int inputCursor;
   private static int inputTimer;
   private static int inputMode;
   private static int inputResult;
   private static int[] keyEventQueue;
   private static int connectState;
   private static int connectTimer;
   private static int confirmIndex;
   private static int rightArrowIndex;
   private static int[][] statusArrowRects;
   private static int[][] gridTabArrowRects;
   private static int[][] arrowButtonRects;
   private static int[][] shopMenuRects;
   static int[][] quickSlotRects;
   private static int tabIndex;
   private static int tabScroll;
   private static int[][] mapRegionRects;
   private int pressedRegion;
   private static int[][] softKeyRects;
   private static byte[] subLevelCounts;
   private static int tabActionIndex;
   private static byte[] questFlags;
   private static int questIndex;
   private static String[] questTexts;
   private static byte[] questStates;
   private static int[] effectSheetIds;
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
   private static int startVolume;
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
   private static boolean gameEnded;
   private static boolean gameWon;
   static boolean exitRequested;
   private static boolean restartRequested;
   private static int systemMenuStartState;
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
   private static int[] bagFirstTabOrder;
   private static int[] bagFirstTabTextIds;
   private static int[] bagSecondTabOrder;
   private static int[] bagSecondTabTextIds;
   private static int[] bagThirdTabOrder;
   private static int[] bagThirdTabTextIds;
   private static int[] buyFirstTabOrder;
   private static int[] buyFirstTabTextIds;
   private static int[] buySecondTabOrder;
   private static int[] buySecondTabTextIds;
   private static int[] buyThirdTabOrder;
   private static int[] buyThirdTabTextIds;
   private static int[] sellFirstTabOrder;
   private static int[] sellFirstTabTextIds;
   private static int[] sellSecondTabOrder;
   private static int[] sellSecondTabTextIds;
   private static int[] sellThirdTabOrder;
   private static int[] sellThirdTabTextIds;
   private static int[] filledSlotMenuOrder;
   private static int[] filledSlotMenuTextIds;
   private static int[] emptySlotMenuOrder;
   private static int[] emptySlotMenuTextIds;
   private static byte menuType;
   private static boolean menuChanged;
   private static boolean menuLocked;
   private static byte amountToDiscard;
   private static byte maxAmountToDiscard;
   private static byte buyAmount;
   private static boolean buyConfirmed;
   private static boolean buyFailed;
   private static boolean buyDone;
   private static int buyPrice;
   private static boolean sellMode;
   private static byte amountToBuy;
   private static byte maxAmountToBuy;
   private static byte sellAmount;
   private static byte sellIndex;
   private static boolean sellConfirmed;
   private static int sellIncome;
   private static boolean pageChanged;
   private static byte itemCategory;
   private static int paidItemIndex;
   private static int[] buyItemIds;
   private static int[] sellItemIds;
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
      menuRevealOffsets = new int[][]{{-90, -60, -30, 10, 0, 5, 2, 5, 2, 0}, new int[0], new int[0]};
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
      mainMenuScreens = new short[]{47, 11, 12, 4, 5};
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
      firstTabMaxScroll = 5;
      secondTabMaxScroll = 10;
      thirdTabMaxScroll = 5;
      // There are five quick-slot keys; the equipment page also has five slots, see
      // equipSlotCount.
      shortcutKeys = new byte[]{1, 3, 7, 9, 0};
      shortcutIndex = 0;
      // This must come after shortcutKeys is assigned in the static block. It holds two shorts per
      // key: 5 keys << 1 gives 10 entries. Adding a key grows it automatically.
      quickSlotPairs = new short[shortcutKeys.length << 1];
      // There are five rows of three bytes each, one row per equipment slot.
      equipSlotPositions = new byte[][]{{0, 6, 5}, {0, 30, 5}, {1, 126, 5}, {0, 5, 30}, {1, 126, 30}};
      shortcutSelection = 0;
      shortcutState = 0;
      equipSlotCount = 5;
      shortcutOpen = false;
      bagCells = new Vector();
      messageTimer = 0;
      messageType = 0;
      tabCellIndexes = new Vector();
      tabCountIndexes = new Vector();
      popupVisible = false;
      // All six slot arrays have four entries, so valid slot indexes are 0 to 3 and they must be
      // resized together.
      slotHeroLevels = new short[4];
      slotPlayTimes = new int[4];
      slotMonths = new byte[4];
      slotDays = new byte[4];
      slotHours = new byte[4];
      slotMinutes = new byte[4];
      slotIndex = 0;
      short[][] labelClips = {{0, 0, 48, 13}, {0, 13, 25, 13}, {0, 26, 25, 13}, {0, 39, 25, 13}, {0, 52, 38, 11},
              {0, 63, 16, 14}};
      // Each row here has three values, while each row of scrollBarClips has four. Code reading one
      // table must not assume the other's layout.
      panelClips = new short[][]{{0, 0, 41}, {0, 11, 21}, {0, 44, 21}, {0, 77, 21}, {0, 99, 21}, {0, 132, 11}, {0, 143, 31},
              {0, 154, 21}, {0, 165, 21}, {21, 11, 21}, {21, 22, 21}, {21, 33, 21}, {21, 44, 21}};
      scrollBarClips = new byte[][]{{0, 0, 22, 11}, {0, 11, 22, 11}, {0, 22, 22, 11}, {0, 33, 22, 11}, {0, 44, 22, 11}};
      // The arguments are Font.FACE_SYSTEM (0), Font.STYLE_PLAIN (0) and Font.SIZE_SMALL (8).
      smallFont = Font.getFont(0, 0, 8);
      Font.getFont(0, 1, 16);
      soundOnAtStart = true;
      String[] promptTexts = {"\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
              "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
              "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
              "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
      keyEventQueue = new int[6];
      confirmIndex = 0;
      // rightArrowIndex (1) is the index of the right rect in each two-rect table below; the left
      // rect is index 0.
      rightArrowIndex = 1;
      statusArrowRects = new int[][]{{42, 115, 25, 27}, {105, 115, 25, 27}};
      gridTabArrowRects = new int[][]{{61, 96, 25, 17}, {156, 96, 25, 17}};
      int[][] soundButtonAltRects = {{67, 99, 25, 20}, {160, 99, 25, 20}};
      int[][] confirmButtonAltRects = {{39, 109, 21, 25}, {111, 109, 21, 25}};
      arrowButtonRects = new int[][]{{26, 64, 17, 25}, {200, 64, 17, 25}};
      shopMenuRects = new int[][]{{92, 154, 27, 25}, {122, 154, 27, 25}};
      quickSlotRects = new int[][]{{95, 258, 20, 20}, {124, 258, 20, 20}, {152, 258, 20, 20}, {182, 258, 20, 20},
              {212, 258, 20, 20}};
      tabIndex = 0;
      tabScroll = 0;
      mapRegionRects = new int[][]{{41, 107, 28, 48}, {77, 109, 36, 41}, {119, 82, 53, 40}, {183, 197, 36, 38}};
      // 每行末尾为对应的软键键值
      softKeyRects = new int[][]{{0, 290, 54, 33, -6}, {185, 290, 54, 33, -7}, {2, 304, 55, 14, -6}, {183, 304, 55, 14, -7},
              {38, 242, 27, 16, -6}, {174, 242, 26, 16, -7}, {3, 284, 55, 32, -6}, {180, 284, 55, 32, -7}};
      // There are four entries, the same count as effectSheetIds.
      subLevelCounts = new byte[]{1, 10, 9, 11};
      byte[] tabOffsets = {16, 10, 5, 0};
      effectSheetIds = new int[]{17, 16, 18, 19};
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
      startVolume = 2;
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
      gameEnded = false;
      gameWon = false;
      exitRequested = false;
      restartRequested = false;
      // -1 is the system menu's button column.
      systemMenuStartState = -1;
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
      bagFirstTabOrder = new int[]{0, 1, 2, 3, 4};
      bagFirstTabTextIds = new int[]{56, 55, 57, 58, 59};
      bagSecondTabOrder = new int[]{0, 1, 2};
      bagSecondTabTextIds = new int[]{55, 58, 59};
      bagThirdTabOrder = new int[]{0, 1, 2};
      bagThirdTabTextIds = new int[]{55, 58, 59};
      buyFirstTabOrder = new int[]{0, 1, 2};
      buyFirstTabTextIds = new int[]{55, 60, 59};
      buySecondTabOrder = new int[]{0, 1, 2};
      buySecondTabTextIds = new int[]{55, 60, 59};
      buyThirdTabOrder = new int[]{0, 1, 2};
      buyThirdTabTextIds = new int[]{55, 60, 59};
      sellFirstTabOrder = new int[]{0, 1, 2};
      sellFirstTabTextIds = new int[]{55, 61, 59};
      sellSecondTabOrder = new int[]{0, 1, 2};
      sellSecondTabTextIds = new int[]{55, 61, 59};
      sellThirdTabOrder = new int[]{0, 1, 2};
      sellThirdTabTextIds = new int[]{55, 61, 59};
      int[] extraMenuOrder = {0, 1, 2};
      int[] extraMenuTextIds = {55, 57, 59};
      int[] shortMenuOrder = {0, 1};
      int[] shortMenuTextIds = {55, 59};
      int[] longMenuOrder = {0, 1, 2, 3};
      int[] longMenuTextIds = {55, 62, 57, 59};
      int[] miscMenuOrder = {0, 1, 2};
      int[] miscMenuTextIds = {55, 62, 59};
      filledSlotMenuOrder = new int[]{0, 1, 2};
      // This menu's first two text ids differ from the others, but it keeps the shared last id 59.
      filledSlotMenuTextIds = new int[]{63, 64, 59};
      emptySlotMenuOrder = new int[]{0, 1};
      emptySlotMenuTextIds = new int[]{65, 59};
      int[] spareMenuOrder = {0, 1, 2};
      int[] spareMenuTextIds = {55, 60, 59};
      menuType = 0;
      menuChanged = false;
      menuLocked = false;
      // amountToDiscard and maxAmountToDiscard are bytes, so any bound above 127 needs a cast and would wrap. buyAmount
      // starts at 0, below amountToDiscard.
      amountToDiscard = 1;
      maxAmountToDiscard = 10;
      buyAmount = 0;
      buyConfirmed = false;
      buyFailed = false;
      buyDone = false;
      buyPrice = 0;
      sellMode = false;
      // sellAmount starts at 1. The limit of 99 fits in a byte, whose maximum is 127.
      amountToBuy = 1;
      maxAmountToBuy = 99;
      sellAmount = 1;
      sellIndex = 0;
      sellConfirmed = false;
      sellIncome = 1;
      pageChanged = false;
      itemCategory = 0;
      String[] itemCategoryNames = {"\u836f", "\u88c5", "\u6750"};
      paidItemIndex = 0;
      // The three arrays have different lengths (14 and 8 item ids, 3 names). An index that is
      // valid for the first can fall outside the other two.
      buyItemIds = new int[]{4, 1, 2, 6, 4, 5, 10, 4, 8, 9, 4, 5, 6, 4};
      sellItemIds = new int[]{1, 2, 3, 4, 5, 6, 9, 10};
      paidItemNames = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u53cc\u500d\u7ecf\u9a8c", "\u4eba\u7269\u5347\u7ea7"};
      // At -1 no paid result has been recorded yet.
      paidResult = -1;
   }

   // Hands the initial values above to the GameCanvas fields that stand for them.
   static void initGameCanvas() {
      GameCanvas.revealGrid = menuRevealOffsets;
      GameCanvas.mainMenuScreens = mainMenuScreens;
      GameCanvas.scrollSteps = bounceOffsets;
      GameCanvas.maxScrollFirstTab = firstTabMaxScroll;
      GameCanvas.maxScrollSecondTab = secondTabMaxScroll;
      GameCanvas.maxScrollThirdTab = thirdTabMaxScroll;
      GameCanvas.quickSlotPairs = quickSlotPairs;
      GameCanvas.quickSlots = quickSlotPairs;
      GameCanvas.equipSlotPositions = equipSlotPositions;
      GameCanvas.equipSlotCount = equipSlotCount;
      GameCanvas.entries = bagCells;
      GameCanvas.bagItems = bagCells;
      GameCanvas.allItems = tabCellIndexes;
      GameCanvas.visibleItems = tabCellIndexes;
      GameCanvas.shopItems = tabCellIndexes;
      GameCanvas.displayList = tabCellIndexes;
      GameCanvas.propsList = tabCountIndexes;
      GameCanvas.filteredCategories = tabCountIndexes;
      GameCanvas.slotHeroLevels = slotHeroLevels;
      GameCanvas.savedPlayTimes = slotPlayTimes;
      GameCanvas.savedMonths = slotMonths;
      GameCanvas.savedDays = slotDays;
      GameCanvas.savedHours = slotHours;
      GameCanvas.savedMinutes = slotMinutes;
      GameCanvas.labelRects = panelClips;
      GameCanvas.fontRects = panelClips;
      GameCanvas.scrollBarRegions = scrollBarClips;
      GameCanvas.digitRects = scrollBarClips;
      GameCanvas.labelFont = smallFont;
      GameCanvas.soundEnabled = soundOnAtStart;
      GameCanvas.eventQueue = keyEventQueue;
      GameCanvas.lastTabIndex = rightArrowIndex;
      GameCanvas.lastAreaIndex = rightArrowIndex;
      GameCanvas.rightArrowIndex = rightArrowIndex;
      GameCanvas.statusAreas = statusArrowRects;
      GameCanvas.tabRects = gridTabArrowRects;
      GameCanvas.shopTabAreas = gridTabArrowRects;
      GameCanvas.tabArrowRects = arrowButtonRects;
      GameCanvas.shopMenuAreas = shopMenuRects;
      GameCanvas.quickSlotRects = quickSlotRects;
      GameCanvas.menuButtons = mapRegionRects;
      GameCanvas.softKeyAreas = softKeyRects;
      GameCanvas.stageSizes = subLevelCounts;
      GameCanvas.effectSheetIds = effectSheetIds;
      GameCanvas.currentTrack = currentMusic;
      GameCanvas.trackNames = levelResourceNames;
      GameCanvas.volume = startVolume;
      GameCanvas.screenState = systemMenuStartState;
      GameCanvas.listPadding = listRowHeight;
      GameCanvas.useOptions = bagFirstTabOrder;
      GameCanvas.bagFirstTabOptions = bagFirstTabOrder;
      GameCanvas.bagFirstTabValues = bagFirstTabTextIds;
      GameCanvas.equippedOptions = bagSecondTabOrder;
      GameCanvas.bagSecondTabOptions = bagSecondTabOrder;
      GameCanvas.bagSecondTabValues = bagSecondTabTextIds;
      GameCanvas.keyItemOptions = bagThirdTabOrder;
      GameCanvas.bagThirdTabOptions = bagThirdTabOrder;
      GameCanvas.bagThirdTabValues = bagThirdTabTextIds;
      GameCanvas.shopFirstTabOrder = buyFirstTabOrder;
      GameCanvas.buyFirstTabOptions = buyFirstTabOrder;
      GameCanvas.buyFirstTabValues = buyFirstTabTextIds;
      GameCanvas.shopSecondTabOrder = buySecondTabOrder;
      GameCanvas.buySecondTabOptions = buySecondTabOrder;
      GameCanvas.buySecondTabValues = buySecondTabTextIds;
      GameCanvas.shopThirdTabOrder = buyThirdTabOrder;
      GameCanvas.buyThirdTabOptions = buyThirdTabOrder;
      GameCanvas.buyThirdTabValues = buyThirdTabTextIds;
      GameCanvas.sellFirstTabOptions = sellFirstTabOrder;
      GameCanvas.sellFirstTabValues = sellFirstTabTextIds;
      GameCanvas.sellSecondTabOptions = sellSecondTabOrder;
      GameCanvas.sellSecondTabValues = sellSecondTabTextIds;
      GameCanvas.sellThirdTabOptions = sellThirdTabOrder;
      GameCanvas.sellThirdTabValues = sellThirdTabTextIds;
      GameCanvas.filledSlotOptions = filledSlotMenuOrder;
      GameCanvas.filledSlotPopupTextIds = filledSlotMenuTextIds;
      GameCanvas.filledSlotPopupOrder = filledSlotMenuOrder;
      GameCanvas.emptySlotOptions = emptySlotMenuOrder;
      GameCanvas.emptySlotPopupTextIds = emptySlotMenuTextIds;
      GameCanvas.emptySlotPopupOrder = emptySlotMenuOrder;
      GameCanvas.amountToDiscard = amountToDiscard;
      GameCanvas.maxAmountToDiscard = maxAmountToDiscard;
      GameCanvas.amountToBuy = amountToBuy;
      GameCanvas.maxAmountToBuy = maxAmountToBuy;
      GameCanvas.amountToSell = sellAmount;
      GameCanvas.sellIncome = sellIncome;
      GameCanvas.buyIds = buyItemIds;
      GameCanvas.sellIds = sellItemIds;
      GameCanvas.menuLabels = paidItemNames;
      GameCanvas.menuState = paidResult;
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
}
