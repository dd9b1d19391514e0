import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] SLOT_IDS = {8, 9, 6};
    static Overlay overlay = null;
    static Vector dialogues = new Vector<>();
    private static int tickCount = 0;
    private static String[] texts;
    static int[] mapValues;
    static short[] entityOrder;
    private static int levelIndex;
    static Entity[] entities;
    // Linked list of live entities: firstEntity is the head, nextEntity[i] the successor of i
    static short[] nextEntity;
    static int firstEntity;
    private static int levelTimer;
    private static short[] tileBuffer;
    private static int scrollOffset;
    static int viewX;
    private static short[] lastTargetRect = new short[4];
    static short selectedIndex = -1;
    static int sceneType;
    static int sceneSubType;
    static short[] scratchRect;
    static Image hpImage;
    static byte hpWidth;
    static byte hpHeight;
    static Image mpImage;
    static byte mpWidth;
    static byte mpHeight;
    static Image hpMpLabelImage;
    static byte hpMpLabelWidth;
    static byte hpMpLabelHeight;
    static Image expImage;
    static short expBarWidth;
    static short expHeight;
    static Image numberImage;
    static Image numberImage2;
    static Image numberImage3;
    static Entity portrait;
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
    static Graphics screenGraphics;
    private static Image targetMarkerImage;
    private static byte menuChoice;
    private static Animation[] hudAnimations;
    private static Animation[] effectAnimations;
    private static Animation cursorAnimation;
    static final byte[] quickSlotKeys;
    // Pairs of (slot type, id + 1) for every quick slot
    static short[] quickSlots;
    static Animation activeAnimation;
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
    private static int pointerX;
    private static int pointerY;
    private static int[][] menuButtons;
    private static String[] eventArgs;
    static boolean hudHidden;
    static byte[][][] frameData;
    private static Image softKeyImage;

    static void runEvent(int index) {
        int eventIndex = Integer.parseInt(eventArgs[index]);
        GameState.eventRunning = true;
        ScriptEvent event;
        switch ((event = GameState.events[eventIndex]).type) {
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
                        for (int current = firstEntity; current >= 0; current = next) {
                            next = nextEntity[current];
                            Entity entity;
                            if ((entity = entities[current]).group == group) {
                                entity.getBounds(0, Entity.tempRect);
                                // Entity x is fixed point with 8 fraction bits, so shifting right
                                // by 8 gives pixels; 0x1400 becomes 20.
                                x = entity.x >> 8;
                                y = Entity.tempRect[1];
                                facingLeft = entity.facingLeft;
                            }
                        }
                    }
                    // x comes from the entity origin, but y is the top of its bounds, so the
                    // dialogue anchors above the speaker.
                    Dialogue dialogue = new Dialogue(event.script, event.point, x, y, facingLeft);
                    dialogues.addElement(dialogue);
                    // This returns rather than breaks, and GameState.eventRunning was already set
                    // above.
                    setMode(10);
                    return;
                }
            case 1:
                if (event.overlayId() != -1) {
                    // The overlay is created, stored and shown before the map change, so it is
                    // already on screen while enterMap runs.
                    Overlay.show(overlay = Overlay.create(event.overlayId()));
                }
                // The stored entry point is passed one lower, so a stored 1 selects index 0.
                enterMap(event.mapId, event.point - 1);
                break;
            default:
                break;
        }
    }

    private void unloadHud() {
        clearScene(true);
        hpImage = null;
        mpImage = null;
        hpMpLabelImage = null;
        expImage = null;
        numberImage = null;
        numberImage2 = null;
        numberImage3 = null;
        missImage = null;
        monsterHpImage = null;
        monsterHpBackImage = null;
        bossHpImage = null;
        bossHpBackImage = null;
        releaseImages(taskOverImages);
        taskOverImages = null;
        releaseAnimations(hudAnimations);
        hudAnimations = null;
        releaseAnimations(effectAnimations);
        effectAnimations = null;
        cursorAnimation = null;
        activeAnimation = null;
        frameData = null;
    }

    private static void loadHud() {
        // Scene type 0 uses no HUD art, so nothing is loaded. paintHud takes the menu path for
        // that scene and never touches these images.
        if (sceneType == 0) {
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
        numberImage2 = numberImage = loadImage("/Num_3.img");
        numberImage3 = numberImage;
        missImage = loadImage("/Miss.img");
        monsterHpCapWidth = (byte) (monsterHpImage = loadImage("/Monset_Hp.img")).getWidth();
        monsterHpHeight = (byte) monsterHpImage.getHeight();
        monsterHpBackImage = loadImage("/Monset_Hp_Back.img");
        bossHpCapWidth = (byte) (bossHpImage = loadImage("/boss_HP.img")).getWidth();
        bossHpHeight = (byte) bossHpImage.getHeight();
        bossHpBackImage = loadImage("/boss_HP_Back.img");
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
        if (sceneType == 0) {
            return;
        }
        // Screen coordinates are shifted left by 8 into entity fixed point; 21 becomes 5376.
        portrait = Entity.create(11, 0, portraitPositions[0][0] << 8, portraitPositions[0][1] << 8, false);
    }

    private void paintHud() {
        if (hudHidden) {
            return;
        }
        if (sceneType == 0) {
            setMode(26);
            if (subState == 8) {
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
            while (index < dialogues.size()) {
                Dialogue dialogue;
                if ((dialogue = (Dialogue) dialogues.elementAt(index)).kind != 10) {
                    index++;
                    continue;
                }
                dialogue.draw(screenGraphics);
                if (dialogue.isFinished()) {
                    dialogues.removeElementAt(index);
                }
                break;
            }
            if (subState == 8) {
                // Key 260 or the area at 69,292 steps the selection down, and key 1032 or the area
                // at 149,292 steps it up. Both wrap within 0..3, and the confirm key is only
                // checked when neither moved.
                if (!isKeyPressed(260) && !isInRect(pointerX, pointerY, 69, 292, 22, 18)) {
                    if (!isKeyPressed(1032) && !isInRect(pointerX, pointerY, 149, 292, 22, 18)) {
                        if (isKeyPressed(1049088)) {
                            switch (menuSelection) {
                                case 0:
                                    menuChoice = 2;
                                    setMode(27);
                                    break;
                                case 1:
                                    setMode(29);
                                    break;
                                case 2:
                                    // Option 2 needs level 25. Below that it shows the locked
                                    // dialogue and keeps the current mode.
                                    if (GameState.level < 25) {
                                        Dialogue.showLocked();
                                        break;
                                    }
                                    setMode(28);
                                    menuChoice = 1;
                                    break;
                                case 3:
                                    menuTimer = 0;
                                    Session.reset();
                                    setMode(26);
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
                if (isInRect(pointerX, pointerY, menuButtons[0][0], menuButtons[0][1], menuButtons[0][2], menuButtons[0][3])) {
                    if (menuSelection != 0) {
                        menuSelection = 0;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                setMode(27);
                                break;
                            case 1:
                                setMode(29);
                                break;
                            case 2:
                                if (GameState.level < 25) {
                                    Dialogue.showLocked();
                                    break;
                                }
                                setMode(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                Session.reset();
                                setMode(26);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (isInRect(pointerX, pointerY, menuButtons[1][0], menuButtons[1][1], menuButtons[1][2], menuButtons[1][3])) {
                    if (menuSelection != 1) {
                        menuSelection = 1;
                    } else {
                        // menuSelection is 1 here, so only case 1 can run. The same holds for each
                        // tapped button below.
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                setMode(27);
                                break;
                            case 1:
                                setMode(29);
                                break;
                            case 2:
                                setMode(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                Session.reset();
                                setMode(26);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (isInRect(pointerX, pointerY, menuButtons[2][0], menuButtons[2][1], menuButtons[2][2], menuButtons[2][3])) {
                    if (menuSelection != 2) {
                        menuSelection = 2;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                setMode(27);
                                break;
                            case 1:
                                setMode(29);
                                break;
                            case 2:
                                if (GameState.level < 25) {
                                    Dialogue.showLocked();
                                    break;
                                }
                                setMode(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                Session.reset();
                                setMode(26);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (isInRect(pointerX, pointerY, menuButtons[3][0], menuButtons[3][1], menuButtons[3][2], menuButtons[3][3])) {
                    if (menuSelection != 3) {
                        menuSelection = 3;
                    } else {
                        switch (menuSelection) {
                            case 0:
                                menuChoice = 2;
                                setMode(27);
                                break;
                            case 1:
                                setMode(29);
                                break;
                            case 2:
                                setMode(28);
                                menuChoice = 1;
                                break;
                            case 3:
                                menuTimer = 0;
                                Session.reset();
                                setMode(26);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // menuFrame advances only while subState is 8.
                menuFrame++;
            }
            return;
        }
        renderWorld();
        drawingHud = true;
        // Scene type 1 with subtype 2 or 10 never keeps the target display on.
        if (sceneType == 1 && (sceneSubType == 2 || sceneSubType == 10) && GameState.showTarget) {
            GameState.showTarget = false;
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
        if (Entity.player != null) {
            Entity.player.stats.drawBars(screenGraphics, 0 + barPositions[0][0], 0 + barPositions[0][1]);
            Entity.player.stats.drawExp(screenGraphics, 10, 245);
            Graphics graphics = screenGraphics;
            for (byte slot = 0; slot < quickSlotKeys.length; slot++) {
                // Slot x steps by slotWidth + 1. With slotWidth 24, slot 2 draws its back at 87 +
                // 50 + 9 = 146.
                graphics.drawImage(slotBackImages[0], 87 + slot * (slotWidth + 1) + 9, 258, 20);
                drawNumber(digitImages[3], quickSlotKeys[slot], 89 + slot * (slotWidth + 1), 260, 0, 0, graphics);
                // Each slot uses two entries: type at slot*2 and id + 1 at slot*2 + 1. An id of 0
                // means the slot is empty.
                if (quickSlots[(slot << 1) + 1] != 0) {
                    int id = quickSlots[(slot << 1) + 1] - 1;
                    // Type 1 is an inventory item. Any other type draws a 20x20 cell from a
                    // vertical icon strip, so id 3 reads from y = 60.
                    if (quickSlots[slot << 1] == 1) {
                        InventoryItem item;
                        if ((item = findItem(id)) == null) {
                            // The item is gone, so the slot is cleared
                            quickSlots[slot << 1] = 0;
                            quickSlots[(slot << 1) + 1] = 0;
                        } else {
                            item.icon.draw(graphics, 96 + slot * (slotWidth + 1), 258);
                            // A stack count is shown only above 1, right-aligned so it ends at x
                            // 115 plus the slot offset.
                            if (item.count > 1) {
                                Image digits = digitImages[0];
                                drawNumber(digits, item.count, 115 + slot * (slotWidth + 1), 271, 0, 1, graphics);
                            }
                        }
                    } else {
                        drawImageRegion(skillIcons, 0, 0 + id * 20, 20, 20, 0, 96 + slot * (slotWidth + 1), 258, 0);
                    }
                }
            }
            if (Entity.taskCompleted) {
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
        if (GameState.showTarget && Entity.target != null) {
            Entity.target.stats.drawTargetBars(screenGraphics, 0 + barPositions[2][0], 0 + barPositions[2][1]);
            screenGraphics.drawImage(targetMarkerImage, portraitPositions[2][0] - 10, portraitPositions[2][1] - 10 - 10 - 5, 20);
            Entity.target.getBounds(0, Entity.targetRect);
            if (!Geometry.sameRect(lastTargetRect, Entity.targetRect)) {
                Math.abs(Entity.targetRect[3] - Entity.targetRect[1]);
            }
        }
        if (statusTimers[2].remaining > 0 && blinkCounter % 10 > 4) {
            screenGraphics.drawImage(alertImage, 180, 294, 20);
        }
        // Only the lower half of the soft key image is drawn, placed 15 pixels from the right edge
        // and 2 from the bottom of the 240x320 screen.
        drawImageRegion(softKeyImage, 0, softKeyImage.getHeight() / 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 2, 0,
                240 - softKeyImage.getWidth() - 15, 320 - softKeyImage.getHeight() / 2 - 2, 20);
        if (overlay != null) {
            overlay.draw(screenGraphics, false);
        }
        if (Entity.comboCount > 1) {
            switch (targetAnimState) {
                case 1:
                    if (((Animation) null).finished) {
                        ((Animation) null).setFrame(((Animation) null).frameCount - 1, false);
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
        if (isLayerVisible(1)) {
            drawLayer(screenGraphics);
        }
        if (Entity.taskCompleted) {
            screenGraphics.drawImage(taskOverImages[2], 120, 160, 3);
        }
        Transition.update();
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
        graphics.drawString(new StringBuffer().append("").append(current).append("/").append(max).toString(), x, 0, 20);
        return numberEndX;
    }
}
