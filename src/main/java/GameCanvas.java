import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Classes whose sort key is not recomputed each frame.
     */
    private static int[] hiddenTypes = new int[]{15, 10, 14, 16, 19, 18};
    /**
     * Classes kept active when they leave the view.
     */
    private static int[] playerTypes = new int[]{1, 0, 2, 3, 4, 5};
    static final int[] slotIcons = new int[]{8, 9, 6};
    private static int[] bonusTypes = new int[]{11, 12};
    static Menu activeMenu = null;
    static Vector effects = new Vector();
    static boolean gameOver;
    private static String[] labels;
    static byte imageCount;
    public static Image[] images;
    static short[] levelRects;
    static Actor[] slots;
    // next links of the actor slot lists (active list and free list)
    static short[] indexTable;
    // previous links of the actor slot lists
    private static short[] prevActive;
    static int activeHead;
    private static int freeHead;
    private static short[] drawNext;
    private static int nextSlot;
    private static int[] slotIds;
    private static int activeCount;
    private static int animStep2;
    private static short[] groupIds;
    private static byte[] cacheBytes;
    private static short[][] groupItemIds;
    static int activeGroup;
    static int groupStep;
    static int groupTimer;
    static int groupActorId;
    static Actor activeEntity;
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
    private static int actorCount;
    static int[] actorFlags;
    static boolean dirty = false;
    static int hasMap;
    static int lastKey;
    static short[] actorSlotMap;
    private static int animTick;
    private static int lockedSlot = -1;
    private static boolean shaking = false;
    private static int shakeCount = 0;
    private static int shakeStep = 4;
    static boolean quitRequested;
    private static long frameStart;
    private static long lastHideTime = 0L;
    static byte tipShown;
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
    private static byte animFrame;
    private static byte animDelay;
    private static byte animLimit;
    private static byte inventoryTab;
    private short[] keyMapNormal;
    private short[] keyMapAlt;
    private static byte pendingAction;
    private static boolean confirm;
    private static byte cursorX;
    private static byte columnOffset;
    private static byte columnSel;
    private static byte actionMode;
    static GameScreen currentScreen;
    private static byte actionType;
    private static int animTick3;
    private static Image gangStrImage;
    static Image bgImage2;
    private int keyIndex;
    static boolean needsRefresh;
    static int[] frameCols;
    static int[] frameRows;
    private static int[] frameWidthPx;
    private static int[] frameHeightPx;
    private static boolean clipDirty;
    private static Image bgTileA;
    private static Image bgTileB;
    private boolean exitPending;
    private static boolean firstChoice;
    private static byte cursorRow;
    private static byte actionCode;
    private int tickAccum;

    /**
     * This rebuilds all 60 slots as one free list 0..59, linked both ways through indexTable and
     * prevActive, and leaves the active list empty.
     */
    private static void resetActors() {
        activeCount = 0;

        for(int i = 0; i < 60; ++i) {
            indexTable[i] = (short)(i + 1);
            prevActive[i] = (short)(i - 1);
            slots[i].shellId = -1;
            if (slots[i].sprite != null && slots[i].sprite.frames != null) {
                slots[i].sprite.frames = null;
            }

            slots[i].reset();
            // Unnamed actors get negative ids: -(i + 64) keeps i in its low six bits, so slot 5
            // starts as -69, and 69 & 63 = 5.
            slotIds[i] = -i - 64;
        }

        prevActive[0] = -1;
        indexTable[59] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * This takes the free list head and pushes it onto the active list. It returns null when no
     * slot is free, when a map actor is already active and forceNew is false, or when attach
     * refuses. A negative actorId takes the slot's own negative id.
     */
    static Actor activateActor(int actorId, boolean forceNew) {
        (new StringBuffer()).append("actor #").append(actorId).append(" has been already activated.").toString();
        short slotIndex = (short)freeHead;
        if (slotIndex < 0) {
            return null;
        } else {
            boolean alreadyActive = actorId >= 0 && !forceNew && actorSlotMap[actorId] >= 0;
            if (!alreadyActive && slots[slotIndex].attach(slotIndex, actorId)) {
                if (actorId >= 0) {
                    actorSlotMap[actorId] = slotIndex;
                } else {
                    actorId = slots[slotIndex].actorId = slotIds[slotIndex];
                }

                freeHead = indexTable[slotIndex];
                if (freeHead >= 0) {
                    prevActive[freeHead] = -1;
                }

                indexTable[slotIndex] = (short)activeHead;
                if (activeHead >= 0) {
                    prevActive[activeHead] = slotIndex;
                }

                activeHead = slotIndex;
                ++activeCount;
                (new StringBuffer()).append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(slotIndex).append(", pos = (").append(slots[slotIndex].posX >> 8).append(", ").append(slots[slotIndex].posY >> 8).append(")").append(", class = ").append(actorId < 0 ? "unknown now" : (new StringBuffer()).append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](").append(0).append(")").toString()).toString();
                // Only map actors get onActivate.
                if (actorId >= 0) {
                    slots[slotIndex].onActivate();
                }

                return slots[slotIndex];
            } else {
                return null;
            }
        }
    }

    /**
     * This moves a slot from the active list to the head of the free list. It returns null if
     * canDeactivate refuses or if any exception is thrown.
     */
    static Actor deactivateActor(int slotIndex) {
        try {
            if (!slots[slotIndex].canDeactivate()) {
                return null;
            } else {
                int actorId = slots[slotIndex].actorId;
                if (actorId >= 0) {
                    actorSlotMap[actorId] = -1;
                } else {
                    // Moving the id down by 64 keeps its low six bits, so slot 5 goes from -69 to
                    // -133, and 133 & 63 is still 5. The old id then no longer matches in
                    // actorIdToSlot.
                    slotIds[slotIndex] -= 64;
                }

                if (prevActive[slotIndex] >= 0) {
                    indexTable[prevActive[slotIndex]] = indexTable[slotIndex];
                } else {
                    activeHead = indexTable[slotIndex];
                }

                if (indexTable[slotIndex] >= 0) {
                    prevActive[indexTable[slotIndex]] = prevActive[slotIndex];
                }

                prevActive[slotIndex] = -1;
                indexTable[slotIndex] = (short)freeHead;
                if (freeHead >= 0) {
                    prevActive[freeHead] = (short)slotIndex;
                }

                freeHead = slotIndex;
                --activeCount;
                (new StringBuffer()).append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(slotIndex).append(", pos = (").append(slots[slotIndex].posX >> 8).append(", ").append(slots[slotIndex].posY >> 8).append(")").append(", class = ").append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(").append(0).append(")").toString();
                return slots[slotIndex];
            }
        } catch (Exception e1) {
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
     * This returns the first of the first animStep2 groups that lists actorId, or -1. cacheBytes
     * gives each group's item count.
     */
    static int findLayerOf(int actorId) {
        for(int layerIndex = 0; layerIndex < animStep2; ++layerIndex) {
            for(int termIndex = 0; termIndex < cacheBytes[layerIndex]; ++termIndex) {
                if (groupItemIds[layerIndex][termIndex] == actorId) {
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
     * Slots are reset before actorSlotMap is cleared for ids 0..actorCount-1, so afterwards no map
     * entry points at a freed slot.
     */
    private static void resetGame() {
        clipDirty = true;
        resetActors();
        Actor.pending = false;
        animTick = 0;

        for(int i = 0; i < actorCount; ++i) {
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
        Actor.initStatics();

        for(int x = activeHead; x >= 0; x = nextSlot) {
            // The next link is read before the update because an actor that deactivates itself has
            // its indexTable entry rewritten to the old free list head.
            nextSlot = indexTable[x];
            Actor entity = slots[x];
            // With gameOver set during a group, only members of the active group tick. With
            // neither set, every actor updates. Any other mix leaves the actors idle.
            if (gameOver && entity.groupSlot >= 0 && groupActive) {
                for(int n = 0; n < cacheBytes[activeGroup]; ++n) {
                    if (groupItemIds[activeGroup][n] == entity.actorId) {
                        entity.tick();
                    }
                }
            } else if (!gameOver && !groupActive) {
                entity.update();
            }
        }

        if (activeGroup >= 0) {
            // A negative groupStep means the group has not started yet. Clear groupSlot on every
            // active actor, then bring in each member, forcing activation of map actors that have
            // no slot.
            if (groupStep < 0) {
                for(int x = activeHead; x >= 0; x = indexTable[x]) {
                    slots[x].groupSlot = -1;
                }

                groupStep = 0;
                groupTimer = 0;

                for(int x = 0; x < cacheBytes[activeGroup]; ++x) {
                    short actorId = groupItemIds[activeGroup][x];
                    Actor entity;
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

                    entity.groupSlot = x;
                    entity.stepIndex = 0;
                    entity.timer = 0;
                    entity.tick();
                }

                groupStep = 1;
                groupTimer = 3;
                groupActive = true;
                groupActive = true;
            } else {
                groupTimer += 3;
                // Step 1 is set on the starting frame. With groupIds 4 the group ends three frames
                // later, when groupStep reaches 4 and groupTimer is 12.
                if (++groupStep >= groupIds[activeGroup]) {
                    activeGroup = -1;
                    groupStep = -1;
                    short slot;
                    // groupActorId must be a valid map actor id here, because it indexes
                    // actorSlotMap and actorFlags.
                    if ((slot = actorSlotMap[groupActorId]) >= 0) {
                        actorFlags[groupActorId] |= 64;
                        deactivateActor(slots[slot].shellId);
                    }

                    groupActorId = -1;
                    activeEntity = null;
                    groupActive = false;
                    gameOver = false;
                    lockedSlot = -1;
                }
            }
        }

        // activate actors entering the view, release those leaving it
        for(int x = 0; x < actorCount; ++x) {
            int flags = actorFlags[x];
            if (actorSlotMap[x] < 0) {
                // && binds tighter than ||, so the locked actor is activated whatever its
                // visibility and flags 4, 8 and 16 are, as long as flag 1024 is clear.
                if (((flags & 16) != 0 || Codec.intersects(viewRect, readTileAttrs(x, Actor.rectBuffer))) && (flags & 4) == 0 && (flags & 1024) == 0 && (flags & 8) != 0 || lockedSlot == x && (flags & 1024) == 0) {
                    Actor entity = activateActor(x, false);
                    if (isFlagSet() && isPlayerType(entity)) {
                        deactivateActor(entity.shellId);
                    }
                }
            } else {
                int slotIndex;
                Actor entity;
                // Player classes stay active out of view. Other actors are released once their
                // rectangle leaves the view, unless flag 16 is set.
                if ((flags & 16) == 0 && !Codec.intersects(viewRect, readTileAttrs(x, Actor.rectBuffer)) && (slotIndex = actorIdToSlot(x)) >= 0 && !isPlayerType(entity = slots[slotIndex])) {
                    deactivateActor(entity.shellId);
                }
            }
        }

        if (hasMap != 0) {
            int camX;
            int camY;
            if (gameOver) {
                camX = focusPriorityX < 0 ? focusTargetX : activeEntity.posX >> 8;
                camY = focusPriorityY < 0 ? focusTargetY : activeEntity.posY >> 8;
            } else {
                camX = focusPriorityX < 0 ? focusTargetX : Actor.player.posX >> 8;
                camY = focusPriorityY < 0 ? focusTargetY : Actor.player.posY >> 8;
            }

            // Centre the 240-pixel-wide view on the target, then clamp it to the map. The upper
            // clamp runs last, so a map narrower than 240 pixels gives a negative camX. For
            // example, 40 columns of 16 pixels make 640, which keeps camX within 0..400.
            camX -= 120;
            if (camX <= 0) {
                camX = 0;
            }

            if (camX >= frameWidthPx[0] - 240) {
                camX = (frameCols[0] << 4) - 240;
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

            if (camY >= frameHeightPx[0] - Layout.viewHeight) {
                camY = (frameRows[0] << 4) - Layout.viewHeight;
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
            short next = indexTable[x];
            Actor entity = slots[x];
            x = next;
            if (isNotHiddenType(entity) && !needsRefresh && hasMap != 0) {
                // The sort key is screen-relative y plus 20. Hidden classes keep whatever key they
                // had.
                entity.sortKey = (entity.posY >> 8) - viewY + 20;
            }
        }

        if (!needsRefresh && hasMap != 0) {
            clipDirty = false;
            screenGraphics.setColor(4934475);
            screenGraphics.setClip(0, 0, 0, 0);
            screenGraphics.fillRect(0, 0, 0, 0);
        }

        if (activeEntity != null && groupActive) {
            int targetX = activeEntity.posX >> 8;
            // A lower priority value wins, so this request for the group's active entity is kept
            // only if nothing below -5 is pending. The camera reads it on the next frame.
            if (-5 < focusPriorityX) {
                focusPriorityX = -5;
                focusTargetX = targetX;
            }

            int targetY = activeEntity.posY >> 8;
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

    private static void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (!needsRefresh && hasMap != 0) {
            Graphics g = screenGraphics;
            screenGraphics.setClip(0, 0, 240, 100);
            // The tile count is the quotient plus one, unless the map is exactly one tile wide.
            // For example, a 640-pixel map over 320-wide tiles gives 3.
            int tiles = (frameCols[0] << 4) / bgTileA.getWidth();
            if (frameCols[0] << 4 != bgTileA.getWidth()) {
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
            Graphics g2 = screenGraphics;
            screenGraphics.setClip(0, 0, 240, 320);
            tiles = (frameCols[0] << 4) / bgTileB.getWidth();
            if (frameCols[0] << 4 != bgTileB.getWidth()) {
                ++tiles;
            }

            for(byte col = 0; col < tiles; ++col) {
                // The near layer scrolls with the view.
                drawX = 0 + col * bgTileB.getWidth() - viewX;
                if (drawX >= 0 - bgTileB.getWidth() && drawX <= 240) {
                    g2.drawImage(bgTileB, drawX, 0, 20);
                }
            }
        } else {
            tileImage(screenGraphics, bgImage2, 0, 0, 240, 320);
            ++animTick3;
        }

        // build the draw list of active actors ordered by sort key
        int head = -1;

        for(int slot = activeHead; slot >= 0; slot = indexTable[slot]) {
            int key = slots[slot].sortKey;
            if (key >= 0) {
                int cur = head;
                int prev = -1;

                // This inserts into a singly linked list sorted by ascending key. A new slot goes
                // in front of existing entries with the same key, and only keys of 0 or more enter
                // the list.
                for(; cur >= 0 && slots[cur].sortKey < key; cur = drawNext[cur]) {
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
            // A sortKey above 20 means the actor's y is below the view top. The tip is therefore
            // drawn once, between the actors at or above that line and the rest.
            if (slots[nextSlot].sortKey > 20 && tipDrawn == 0 && Actor.showTip) {
                Actor.drawTip(screenGraphics);
                tipDrawn = 1;
            }

            // Bonus classes keep their place in the draw list but are not drawn here.
            if (!isBonusType(slots[nextSlot].classId)) {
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
        Effect effect;
        for(short x = 0; x < effects.size(); ++x) {
            effect = (Effect)effects.elementAt(x);
            // Kinds 7 and 8 are never drawn here. Kinds 5 and 9 are handled by the second pass.
            if (effect.kind != 5 && effect.kind != 9 && effect.kind != 7 && effect.kind != 8) {
                effect.draw(screenGraphics);
                if (effect.isFinished()) {
                    effects.removeElementAt(x);
                }
            }
        }

        // only the first effect of kind 5 or 9 is drawn
        for(short n = 0; n < effects.size(); ++n) {
            effect = (Effect)effects.elementAt(n);
            if (effect.kind == 5 || effect.kind == 9) {
                effect.draw(screenGraphics);
                if (effect.isFinished()) {
                    effects.removeElementAt(n);
                }
                break;
            }
        }

    }

    static boolean isNotHiddenType(Actor entity) {
        for(byte i = 0; i < hiddenTypes.length; ++i) {
            if (entity.classId == hiddenTypes[i]) {
                return false;
            }
        }

        return true;
    }

    static boolean isPlayerType(Actor entity) {
        for(byte t = 0; t < playerTypes.length; ++t) {
            if (entity.classId == playerTypes[t]) {
                return true;
            }
        }

        return false;
    }

    static boolean isBonusType(int type) {
        for(byte i = 0; i < bonusTypes.length; ++i) {
            if (type == bonusTypes[i]) {
                return true;
            }
        }

        return false;
    }

    static boolean isSpecialType(int type) {
        for(byte i = 0; i < slotIcons.length; ++i) {
            if (type == slotIcons[i]) {
                return true;
            }
        }

        return false;
    }

    static boolean isFlagSet() {
        if ((0 & 1 << lastKey) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int tileIndexOf(int x, int y) {
        // This gives a row-major index into layer 2, or -1 outside it. With 30 columns, (4, 2)
        // gives 64.
        return x >= 0 && x < frameCols[2] && y >= 0 && y < frameRows[2] ? y * frameCols[2] + x : -1;
    }

    /**
     * levelRects holds four shorts per actor, so actor 3 reads entries 12 to 15.
     */
    static short[] readTileAttrs(int y, short[] attrs) {
        attrs[0] = levelRects[y << 2];
        attrs[1] = levelRects[(y << 2) + 1];
        attrs[2] = levelRects[(y << 2) + 2];
        attrs[3] = levelRects[(y << 2) + 3];
        return attrs;
    }

    public GameCanvas() {
        int[] keyCodes = new int[]{32, 128, 2048, 8192};
        this.cursorIndex = -1;
        this.firstRun = false;
        this.confirming = false;
        this.confirmPending = false;
        this.menuItems = new String[]{"新游戏", "继续游戏"};
        this.exitRequested = false;
        this.keyMapNormal = new short[]{30, 31, 39, 43};
        this.keyMapAlt = new short[]{30, 31, 39, 43};
        String[] stringArray = new String[]{"买", "卖"};
        this.keyIndex = 4;
        this.exitPending = false;
        this.tickAccum = 0;
        Records.loadRecords();

        for(int i = 0; i < Records.recordIds.length; ++i) {
            Records.recordIds[i] = i;
        }

        resetSlots();
        Records.loadRecord(1);
        this.loadResourceNames();
        loadProperties();
        Assets.load();
        gangStrImage = loadImage("/str_gang.img");
        loadLogoResources();
        initDecks();
        changeScreen(0);
        setFullScreenMode(true);
    }

    private void loadResourceNames() {
        DataInputStream dataInputStream = null;

        try {
            // The format is a short count followed by that many UTF strings. On failure, labels
            // and images may stay null or be partly filled.
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/sGLIName.bin"));
            short resourceNum = dataInputStream.readShort();
            labels = new String[resourceNum];
            // imageCount is a byte, so more than 127 names would wrap it while the arrays keep
            // their full size.
            images = new Image[imageCount = (byte)resourceNum];

            for(int index = 0; index < resourceNum; ++index) {
                labels[index] = dataInputStream.readUTF();
            }

            dataInputStream.close();
        } catch (Exception e1) {
            // missing or damaged name table: the stream is closed below
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

        }

    }

    /**
     * The pool is fixed at 60 actors and must exist before resetActors or activateActor runs. This
     * also starts the frame thread.
     */
    final void initActorPool() {
        slots = new Actor[60];
        indexTable = new short[60];
        prevActive = new short[60];
        drawNext = new short[60];
        slotIds = new int[60];

        for(int i = 0; i < 60; ++i) {
            slots[i] = new Actor();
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
                // gameOver, and only when state flag 1 is clear. Otherwise only the music stops.
                if (!gameOver || !groupActive) {
                    if (!isStateFlag(1)) {
                        // firstChoice is false while changeScreen runs and is restored afterwards.
                        boolean savedChoice = firstChoice;
                        stopMusic();
                        firstChoice = false;
                        changeScreen(9);
                        inventoryTab = 0;
                        cursorRow = 0;
                        actionCode = 0;
                        confirm = false;
                        pendingAction = 1;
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
                animDelay = 0;
                animFrame = 9;
                animLimit = 86;
                break;
            case 12:
                resetMenuCursor();
                break;
            case 26:
                Menu.updateLocks();
                break;
            default:
                break;
        }

        updateMusic();
        System.gc();
    }

    private static void resetToMenu() {
        initMenuSprites();
        actionType = 0;
        actionMode = 0;
        filterCards(actionType);
        cursorX = 0;
        columnOffset = 0;
        columnSel = 0;
        pendingAction = 0;
        changeScreen(25);
    }
}
