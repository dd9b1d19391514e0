/*
 * Loads a table of task records from a resource into the static levels array and tracks progress
 * of the one task being played. startTask sizes the per-task counters and resets shared static
 * state (cleared flag, timer, combo and kill tallies, banner scroll). The hooks onFoeKilled,
 * onItemUsed, checkTrigger and setSwitch each act for one task kind and may set cleared, after
 * which markComplete sets lock to 2. drawScreen draws the scrolling objective banner while the
 * task runs, or the results panel once cleared; computeStars, applyRewards and goToTarget finish
 * the task. steps, index, travel, stepBack and stepForward pick sub-stages of the task's group
 * through GameCanvas.setPendingStage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Filled by loadTasks; findById and updateLocks index it directly, so loadTasks must run
     * before them.
     */
    static Level[] levels;
    /**
     * Counts drawScreen calls while running; drawScreen and computeStars divide it by 12 to get
     * seconds.
     */
    private static int elapsed = 0;
    static int bestCombo = 0;
    static int foeKills = 0;
    static int eliteKills = 0;
    /**
     * True from startTask until the full summary is drawn; elapsed only grows while it is set.
     */
    private static boolean running = false;
    /**
     * Indexed by a kind 0 condition value minus 1 to pick the loadingFont entry drawn as that
     * foe's name.
     */
    static final int[] typeNameIds = new int[]{0x46, 0x48, 0x49, 0x4A, 0x4D, 
            0x4E, 0x51, 0x52, 0x53, 0x54};
    /**
     * Maps a condition value minus 1 to an actor type; typeIndex does the reverse lookup and
     * returns the position plus 1.
     */
    private static int[] typeMap = new int[]{0x01, 0x00, 0x02, 0x03, 0x04, 
            0x05, 0x09, 0x06, 0x07, 0x08};
    short levelId;
    private byte[][] nameGlyphs;
    private byte[][] banner;
    /**
     * Selects which hook counts progress: 0 foe kills, 1 item use, 2 checkTrigger, 3 setSwitch.
     */
    private byte kind;
    private byte status;
    private short foeBaseLevel;
    private byte group;
    /**
     * Id of another level that gates this one in updateLocks; a negative value means no link.
     */
    private short linkId;
    /**
     * Always four shorts after loading; kinds 0 to 2 read them as two (id, required) pairs, kind 3
     * as four switch ids where -1 marks an empty slot.
     */
    private short[] conditions = null;
    private int reward;
    private String itemList;
    /**
     * 1-based stage numbers within group; index selects the current one, and each use subtracts 1
     * before setPendingStage.
     */
    private short[] steps;
    short index;
    private int expReward;
    /**
     * 0 after loading, 2 once completed through markComplete, 3 while updateLocks holds it locked.
     */
    byte lock;
    /**
     * Progress per condition pair, or per slot for kind 3; created and zeroed by startTask, so the
     * hooks need startTask first.
     */
    private short[] counters;
    /**
     * Static, so it describes whichever task was last started rather than this instance.
     */
    private static boolean cleared;
    byte stars = 0;
    /**
     * Map and 1-based stage used by goToTarget.
     */
    private byte[] target = new byte[2];
    /**
     * Stays null when the record's alternate map byte is -1; otherwise travel uses it instead of
     * steps.
     */
    private byte[] altStart;
    private int height;
    private static int scrollWidth;
    private static int scrollX = 0;
    /**
     * startTask sets it to 60, canAdvance needs it at 0 or below, and the full summary in
     * drawScreen zeroes it.
     */
    private static short cooldown = 0;
    /**
     * Holds the x just past the last drawDigits call so drawTime can place colons after each
     * group.
     */
    static int cursorX;

    /**
     * Linear search over levels; returns null when no id matches, and updateLocks dereferences the
     * result directly, so every linkId must name a loaded level.
     */
    static Level findById(int targetId) {
        for (short idx = 0; idx < levels.length; idx++) {
            if (levels[idx].levelId == targetId) {
                return levels[idx];
            }
        }

        return null;
    }

    /**
     * A linked level that is complete (lock 2) unlocks a level held at 3 back to 0 and leaves
     * other values alone; any other lock on the linked level forces this one to 3. Example: link
     * at 0 makes this 3, and once the link reaches 2 the next call turns this 3 into 0.
     */
    static void updateLocks() {
        for (short idx = 0; idx < levels.length; idx++) {
            short linkId;

            if ((linkId = levels[idx].linkId) >= 0) {
                Level ref;

                if ((ref = findById(linkId)).lock == 2) {
                    if (levels[idx].lock == 3) {
                        levels[idx].lock = 0;
                    }
                }
                else {
                    levels[idx].lock = 3;
                }
            }
        }
    }

    /**
     * Returns the 1-based position of actorType in typeMap, or -1 when absent; checkTrigger
     * compares this with the second value of a pair.
     */
    static short typeIndex(int actorType) {
        byte idx;

        for (idx = 0; idx < typeMap.length; idx++) {
            if (typeMap[idx] == actorType) {
                return (short) (idx + 1);
            }
        }

        return -1;
    }

    /**
     * Reads an unsigned short record count, then for each record a leading unsigned short followed
     * by the record body; on an exception the trace is printed and levels keeps the records
     * already read.
     */
    static void loadTasks(String filePath) {
        try {
            String resourcePath = filePath;
            DataInputStream in = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            levels = new Level[in.readUnsignedShort()];

            for (int idx = 0; idx < levels.length; idx++) {
                // per-record id, not used
                in.readUnsignedShort();
                levels[idx] = new Level(in);
            }

            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Level(DataInputStream in) {
        try {
            // Field order must match the record layout: id, name rows, banner rows, kind, status,
            // a skipped byte, foe base level, a skipped int, group, link, four conditions, reward,
            // item list, steps, exp reward, target, and alternate target.
            levelId = in.readShort();
            // The row count is a signed byte and each row holds 18 glyph bytes.
            nameGlyphs = new byte[in.readByte()][18];

            for (int idx = 0; idx < nameGlyphs.length; idx++) {
                in.readFully(nameGlyphs[idx], 0, 18);
            }

            banner = new byte[in.readByte()][18];

            for (int idx = 0; idx < banner.length; idx++) {
                in.readFully(banner[idx], 0, 18);
            }

            kind = in.readByte();
            status = in.readByte();
            in.readByte();
            foeBaseLevel = in.readShort();
            in.readInt();
            group = in.readByte();
            linkId = in.readShort();
            conditions = new short[4];

            for (byte idx = 0; idx < conditions.length; idx++) {
                conditions[idx] = in.readShort();
            }

            reward = in.readInt();
            itemList = in.readUTF();
            String subLevelText;
            subLevelText = in.readUTF();
            // The step text becomes the stage list through Codec.parseShorts.
            steps = Codec.parseShorts(subLevelText);
            expReward = in.readInt();
            target[0] = in.readByte();
            target[1] = in.readByte();
            altStart = null;
            // The map and sub-level bytes are both read before deciding, so the stream stays
            // aligned even when there is no alternate start.
            byte altMap = in.readByte();
            byte altSubLevel = in.readByte();

            if (altMap != -1) {
                altStart = new byte[2];
                altStart[0] = altMap;
                altStart[1] = altSubLevel;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        lock = 0;
        // Each row is 12 px tall, e.g. 3 rows give 36; drawTaskName skips drawing when this exceeds
        // maxRows.
        height = nameGlyphs.length * 12;
    }

    /**
     * True only when status is 0.
     */
    final boolean isOnceOnly() {
        if (status == 0) {
            return true;
        }

        return false;
    }

    /**
     * Promotes lock to 2 only when the shared cleared flag is set; the hooks call it after every
     * update, so a call before clearing leaves lock as it is.
     */
    final void markComplete() {
        if (cleared) {
            lock = 2;
        }
    }

    /**
     * Kind 3 needs one counter per condition slot (four); every other kind needs one per pair
     * (two).
     */
    static void startTask(Level l) {
        int size = l.conditions.length / 2;

        switch (l.kind) {
        case 0:
        case 1:
        case 2:
        default:

            break;

        case 3:
            size = l.conditions.length;

            break;
        }

        l.counters = new short[size];

        for (byte idx = 0; idx < l.counters.length; idx++) {
            l.counters[idx] = 0;
        }

        // Resets all shared per-task state; because these fields are static, starting a task
        // discards the progress of any previous one.
        cooldown = 60;
        cleared = false;
        running = true;
        elapsed = 0;
        bestCombo = 0;
        foeKills = 0;
        eliteKills = 0;
        l.index = 0;
        // Banner width at 12 px per row; kind 0 and 1 objectives are added on so the scroll runs
        // past the whole line.
        scrollWidth = l.banner.length * 12;
        int extraWidth = 0;

        switch (l.kind) {
        case 1:
            extraWidth = 0;

            // For kind 1 the width comes back from drawFractionText, which starts after the item
            // name plus 3 px, and each valid pair then adds a 10 px gap.
            for (byte idx = 0; idx < l.conditions.length; idx += 2) {
                short condItemId;

                if ((condItemId = l.conditions[idx]) >= 0) {
                    int width = extraWidth + Item.findById(condItemId).nameGlyphs.length * 12 + 3;
                    extraWidth = GameCanvas.drawFractionText(l.counters[idx / 2], l.conditions[idx + 1], width, 0, 0, GameCanvas.screenGraphics);
                    extraWidth += 10;
                }
            }

            break;

        case 0:
            extraWidth = 0;

            // For kind 0 only the 10 px gap per valid pair is added. Example: 3 banner rows and
            // two valid pairs give 36 + 20 = 56.
            for (byte idx = 0; idx < l.conditions.length; idx += 2) {
                short cond;

                if ((cond = l.conditions[idx]) >= 0) {
                    extraWidth += 10;
                }
            }

            break;
        }

        scrollWidth = scrollWidth + extraWidth;
        // drawScreen draws the banner at 240 - scrollX, so -120 starts it at x 360, to the right
        // of the 240-wide strip.
        scrollX = -120;

        // Saves to slot 0 and queues a saved notice unless Settings is in state 0.
        if (!Settings.isState((byte) 0)) {
            GameCanvas.saveSlot(0);
            Bubble.addSavedNotice();
        }

        // Refills the first hero's hp and mp to their limits at each task start.
        GameCanvas.heroes[0].hp = GameCanvas.heroes[0].hpLimit;
        GameCanvas.heroes[0].mp = GameCanvas.heroes[0].mpLimit;

        // Level 26 clears this flag here and sets it again in applyRewards.
        if (l.levelId == 26) {
            Settings.secondHeroJoined = false;
        }
    }

    /**
     * The alternate start wins over steps; otherwise the current step is used, and a step value of
     * 0 or less gives index -1 and requests no stage.
     */
    static void travel(Level linkedLevel) {
        if (linkedLevel.altStart != null) {
            GameCanvas.setPendingStage(linkedLevel.altStart[0], linkedLevel.altStart[1] - 1);
        }
        else {
            int index;

            if ((index = linkedLevel.steps[linkedLevel.index] - 1) >= 0) {
                GameCanvas.setPendingStage(linkedLevel.group, index);
                return;
            }

            return;
        }
    }

    /**
     * At the first step index is clamped to 0 and no stage is requested; otherwise the previous
     * step becomes pending. Example: index 1 becomes 0 and requests steps[0] - 1.
     */
    final void stepBack() {
        index--;

        if (index < 0) {
            index = 0;

            return;
        }

        GameCanvas.setPendingStage(group, steps[index] - 1);
    }

    /**
     * Mirrors stepBack at the last step: index is clamped to steps.length - 1 and no stage is
     * requested.
     */
    final void stepForward() {
        index++;

        if (index > steps.length - 1) {
            index = (short) (steps.length - 1);

            return;
        }

        GameCanvas.setPendingStage(group, steps[index] - 1);
    }

    /**
     * A cleared task returns 1 before any other check; with no steps, or one step at index 0, it
     * returns 3. Example with three steps: index 0 gives 1, index 1 gives 0, index 2 gives 2.
     */
    final byte getStepState() {
        if (cleared) {
            return 1;
        }

        if (steps == null || steps.length <= 0 || index == 0 && steps.length == 1) {
            return 3;
        }

        if (index == 0) {
            return 1;
        }

        if (index == steps.length - 1) {
            return 2;
        }

        return 0;
    }

    /**
     * Acts only for kind 0; a condition value c matches a victim whose type equals typeMap[c - 1],
     * and the first loop only decides whether any pair matches.
     */
    static void onFoeKilled(Level l, Action victim) {
        boolean isTarget = false;
        int typeId = victim.type;

        if (l != null && l.kind == 0) {
            for (byte idx = 0; idx < l.conditions.length; idx += 2) {
                short cond;

                if ((cond = l.conditions[idx]) >= 0 && typeId == typeMap[cond - 1]) {
                    isTarget = true;

                    break;
                }
            }
        }

        if (isTarget) {
            switch (l.kind) {
            case 0:
                boolean isValid = true;

                // Every pair is re-checked after counting: a pair with a negative required value
                // never blocks clearing, a count below required does, and a count that reached
                // required is clamped to it. Example: required 3, count 2, one more kill gives 3
                // and the pair passes.
                for (byte idx = 0; idx < l.conditions.length; idx += 2) {
                    short cond;

                    if ((cond = l.conditions[idx]) >= 0 && victim.type == typeMap[cond - 1]) {
                        l.counters[idx / 2]++;
                    }

                    short required;

                    if ((required = l.conditions[idx + 1]) < 0) {
                        continue;
                    }

                    if (l.counters[idx / 2] < required) {
                        isValid = false;

                        continue;
                    }

                    l.counters[idx / 2] = l.conditions[idx + 1];
                }

                cleared = isValid;
                l.markComplete();

                break;

            case 1:
            case 2:
            default:

                break;
            }
        }
    }

    /**
     * Same counting and clamping as onFoeKilled, but for kind 1 and matched on item id rather than
     * actor type.
     */
    final void onItemUsed(Item u) {
        switch (kind) {
        case 0:
        case 2:
        default:

            break;

        case 1:
            boolean isValid = true;

            for (byte idx = 0; idx < conditions.length; idx += 2) {
                short cond;

                if ((cond = conditions[idx]) >= 0 && u.id == conditions[idx]) {
                    counters[idx / 2]++;
                }

                short required;

                if ((required = conditions[idx + 1]) < 0) {
                    continue;
                }

                if (counters[idx / 2] < required) {
                    isValid = false;

                    continue;
                }

                counters[idx / 2] = conditions[idx + 1];
            }

            cleared = isValid;
            markComplete();

            break;

        case 3:
            break;
        }
    }

    /**
     * Draws only when the name's pixel height (rows times 12) fits within maxRows.
     */
    final void drawTaskName(Graphics out, int x, int y, int maxRows) {
        if (height <= maxRows) {
            Fighter.drawGlyphText(out, 0xFFFFFF, nameGlyphs, x, y, maxRows);
        }
    }

    /**
     * Draws the banner rows with TextScroller at a fixed position, scrolled by targetX, in white;
     * draws nothing when banner is null.
     */
    final void drawBanner(Graphics out, int x, int y, int width, int targetX, int targetY, int currentLocation, int format) {
        if (banner != null) {
            TextScroller.drawScrolling(out, banner, 47, 222, 153, targetX, 1, 0xFFFFFF);
        }
    }

    final void checkTrigger(Action frame) {
        switch (kind) {
        case 0:
        case 1:
        default:

            break;

        case 2:
            // Acts only for kind 2; the count restarts at 0 on each call, so matches never add up
            // across calls.
            int count = 0;

            for (byte idx = 0; idx < conditions.length; idx += 2) {
                short cond;

                // A pair matches when its first value equals subLevelIndex+1 and its second equals
                // typeIndex of the frame type. At least two pairs must match in the same call.
                if ((cond = conditions[idx]) >= 0 && cond == GameCanvas.subLevelIndex + 1 && typeIndex(frame.type) == conditions[idx + 1]) {
                    count++;
                }
            }

            if (count >= 2) {
                cleared = true;
            }

            markComplete();

            break;
        }
    }

    /**
     * Kind 3 marks every slot equal to cond and clears when the marked count equals the count of
     * non -1 slots. Example: {7, 9, -1, -1} needs setSwitch(7) and setSwitch(9), in either order;
     * repeat calls keep a slot at 1.
     */
    final void setSwitch(int cond) {
        switch (kind) {
        case 0:
        case 1:
        case 2:
        default:

            break;

        case 3:
            int usedSlots = 0;

            for (byte idx = 0; idx < conditions.length; idx++) {
                if (conditions[idx] != -1) {
                    usedSlots++;

                    if (conditions[idx] == cond) {
                        counters[idx] = 1;
                    }
                }
            }

            int doneSlots = 0;

            for (byte idx = 0; idx < counters.length; idx++) {
                if (counters[idx] == 1) {
                    doneSlots++;
                }
            }

            if (doneSlots == usedSlots) {
                cleared = true;
            }

            markComplete();

            break;
        }
    }

    /**
     * Compares only the first value of each pair with the item id.
     */
    final boolean requiresItem(Item selectedItem) {
        for (byte idx = 0; idx < conditions.length; idx += 2) {
            if (conditions[idx] == selectedItem.id) {
                return true;
            }
        }

        return false;
    }

    /**
     * The first pair whose id matches decides: below its required count a drop is spawned and true
     * returned, otherwise false; with no matching pair it also returns false.
     */
    final boolean tryUse(Action action, Item selectedItem) {
        for (byte idx = 0; idx < conditions.length; idx += 2) {
            if (conditions[idx] == selectedItem.id) {
                if (counters[idx / 2] < conditions[idx + 1]) {
                    Action.spawnDrop(action, selectedItem);

                    return true;
                }

                return false;
            }
        }

        return false;
    }

    static boolean isCleared() {
        return cleared;
    }

    final short getFoeBaseLevel() {
        return foeBaseLevel;
    }

    /**
     * Money and exp are added only when positive, and the item list only when it is non-empty.
     */
    final void applyRewards() {
        Fighter fighter;

        // Rewards go to the hero's stats when a hero exists, otherwise to heroes[0].
        if (Action.hero != null) {
            fighter = Action.hero.stats;
        }
        else {
            fighter = GameCanvas.heroes[0];
        }

        if (fighter != null) {
            if (reward > 0) {
                fighter.addMoney(reward);
            }

            if (itemList != null && !itemList.equals("")) {
                short[] rewardItemIds = Codec.parseShorts(itemList);

                for (short idx = 0; idx < rewardItemIds.length; idx++) {
                    GameCanvas.addToBag(Item.findById(rewardItemIds[idx]));
                }
            }

            if (expReward > 0) {
                fighter.addExp(expReward);
            }
        }

        // Levels 5 and 18 replace heroes[2] and heroes[1] with new Fighters built from
        // heroes[0].charLevel.
        if (levelId == 5) {
            Settings.thirdHeroJoined = true;
            short heroLevel = GameCanvas.heroes[0].charLevel;
            GameCanvas.heroes[2] = null;
            GameCanvas.heroes[2] = new Fighter(heroLevel);
            GameCanvas.heroes[2].setSkillMpCosts(GameCanvas.getProperty(21));
        }
        else if (levelId == 18) {
            Settings.secondHeroJoined = true;
            short heroLevel = GameCanvas.heroes[0].charLevel;
            GameCanvas.heroes[1] = null;
            GameCanvas.heroes[1] = new Fighter(heroLevel);
            GameCanvas.heroes[1].setSkillMpCosts(GameCanvas.getProperty(20));
        }
        else if (levelId == 26) {
            Settings.secondHeroJoined = true;
        }
        else if (levelId == 1) {
            // Each state change fires only from one exact prior state, e.g. level 3 moves state 15
            // to 20 and leaves any other state alone.
            if (Settings.isState((byte) 0)) {
                Settings.setState((byte) 10);
            }
        }
        else if (levelId == 3) {
            if (Settings.isState((byte) 15)) {
                Settings.setState((byte) 20);
            }
        }
        else if (levelId == 4) {
            if (Settings.isState((byte) 25)) {
                Settings.setState((byte) 30);
            }
        }
    }

    /**
     * target[1] is 1-based, so 1 is subtracted before setPendingStage.
     */
    final void goToTarget() {
        GameCanvas.setPendingStage(target[0], target[1] - 1);
    }

    /**
     * Needs an active task, the shared cleared flag and an expired cooldown.
     */
    static boolean canAdvance() {
        if (GameCanvas.activeTask != null && cleared && cooldown <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Cleared without fullSummary draws only the task-over image; cleared with fullSummary draws
     * the whole results panel, zeroes cooldown and stops the timer; not cleared, and with
     * Settings.state non-zero, it counts a frame and draws the scrolling banner with the live
     * counters.
     */
    final void drawScreen(Graphics out, boolean fullSummary) {
        if (cleared) {
            if (!fullSummary) {
                out.drawImage(GameCanvas.taskOverImages[0], 120, 56, 17);
            }
            else {
                GameCanvas.tileImage(out, GameCanvas.backTileImage, 0, 0, 240, 320);
                cooldown = 0;
                GameCanvas.drawMenuBack(out, 32, 66, 176, 178);
                out.drawImage(GameCanvas.taskOverImages[0], 120, 56, 17);
                GameCanvas.drawRoundBox(out, 39, 107, 162, 123, 0);
                GameCanvas.drawRoundBox(out, 41, 116, 62, 10, 1);
                GameCanvas.drawRoundBox(out, 44, 136, 56, 11, 2);
                GameCanvas.drawRoundBox(out, 44, 152, 56, 11, 2);
                GameCanvas.drawRoundBox(out, 44, 168, 56, 11, 2);
                GameCanvas.drawRoundBox(out, 53, 186, 18, 18, 2);
                GameCanvas.drawRoundBox(out, 74, 186, 18, 18, 2);
                GameCanvas.drawQuarterIcon(53, 113, 0);
                GameCanvas.drawQuarterIcon(49, 135, 1);
                out.drawImage(GameCanvas.iconSheet, 70, 139, 20);
                GameCanvas.drawQuarterIcon(49, 150, 2);
                out.drawImage(GameCanvas.iconSheet, 70, 154, 20);
                GameCanvas.drawQuarterIcon(49, 165, 3);
                GameCanvas.drawImageRegion(GameCanvas.taskOverImages[1], 0, 0, GameCanvas.taskOverImages[1].getWidth(), 14, 0, 132, 113, 20);
                // elapsed / 12 converts counted calls to seconds for the hh:mm:ss display.
                Level.drawTime(out, 130, 131, elapsed / 12, GameCanvas.numberImages[2], GameCanvas.colonImage);
                GameCanvas.drawImageRegion(GameCanvas.taskOverImages[1], 0, 14, GameCanvas.taskOverImages[1].getWidth(), 14, 0, 132, 143, 20);
                GameCanvas.drawNumber(GameCanvas.numberImages[2], bestCombo, 156, 161, 0, 2, out);
                GameCanvas.drawImageRegion(GameCanvas.taskOverImages[1], 0, 28, GameCanvas.taskOverImages[1].getWidth(), 14, 0, 132, 173, 20);
                GameCanvas.drawSlots(out, 110, 189, 5, stars);
                GameCanvas.drawNumber(GameCanvas.numberImages[0], reward, 75, 138, 1, 0, out);
                GameCanvas.drawNumber(GameCanvas.numberImages[0], expReward, 75, 153, 1, 0, out);
                int iconX = 53;
                int iconY = 185;

                if (itemList != null && !itemList.equals("")) {
                    short[] ids;

                    if ((ids = Codec.parseShorts(itemList)) != null) {
                        // Reward icons sit 21 px apart and drawing stops at the first id that
                        // findById does not resolve.
                        for (short slot = 0; slot < ids.length && Item.findById(ids[slot]) != null; slot++) {
                            Item.findById(ids[slot]).draw(out, iconX + slot * 21, iconY);
                        }
                    }
                }

                running = false;

                return;
            }
        }
        else {
            if (Settings.state != 0) {
                if (running) {
                    elapsed++;
                }

                GameCanvas.tileImage(out, GameCanvas.backTileImage, 0, 0, 240, 18);
                GameCanvas.drawTextBlock(banner, out, 240 - scrollX, 3, scrollWidth, 0, 0xFFFFFF);
                // conditions follow the scrolling banner text
                int startX = banner.length * 12 + 10 + 240 - scrollX;
                int x;
                int dx;

                switch (kind) {
                case 0:
                    out.setColor(0xFFFF00);
                    x = startX;

                    for (byte idx = 0; idx < conditions.length; idx += 2) {
                        short cond;

                        if ((cond = conditions[idx]) >= 0) {
                            // A kind 0 pair draws the foe name from typeNameIds[cond - 1] in red,
                            // then its count as a fraction 3 px after the name.
                            GameCanvas.drawTextBlock(GameCanvas.loadingFont[typeNameIds[cond - 1]], out, x, 3, GameCanvas.loadingFont[typeNameIds[cond - 1]].length * 12, 0, 0xFF0000);
                            dx = x + GameCanvas.loadingFont[typeNameIds[cond - 1]].length * 12 + 3;
                            x = GameCanvas.drawFraction(GameCanvas.numberImages[0], counters[idx / 2], conditions[idx + 1], dx, 6, -1, 0, out, 0);
                            x += 10;
                        }
                    }

                    break;

                case 1:
                    out.setColor(0xFFFF00);
                    x = startX;

                    for (byte idx = 0; idx < conditions.length; idx += 2) {
                        short cond;

                        if ((cond = conditions[idx]) >= 0) {
                            Item item;
                            GameCanvas.drawTextBlock((item = Item.findById(cond)).nameGlyphs, out, x, 3, 100, 0, 0xFF0000);
                            dx = x + item.nameGlyphs.length * 12 + 3;
                            out.setColor(0xFFFFFF);
                            x = GameCanvas.drawFraction(GameCanvas.numberImages[0], counters[idx / 2], conditions[idx + 1], dx, 6, -1, 0, out, 0);
                            x += 10;
                        }
                    }

                    break;

                case 2:
                    out.setColor(0xFFFF00);

                    break;
                }

                // Scrolls 5 px per call and wraps to 0, not -120, once the text has moved 240 +
                // scrollWidth. Example: scrollWidth 56 wraps at 296.
                scrollX += 5;

                if (scrollX >= 240 + scrollWidth) {
                    scrollX = 0;
                }
            }

            return;
        }
    }

    final void computeStars() {
        int secondsTaken = elapsed / 12;
        int k;
        // Combo score: a best combo above 15 gives 1000, 11 to 15 gives 500, otherwise 300.
        int comboScore = (k = bestCombo) > 15 ? 1000 : (k > 10 ? 500 : 300);
        // Less time scores more: over 180 s gives 200, 151 to 180 gives 500, 121 to 150 gives
        // 1000, 91 to 120 gives 1500, 61 to 90 gives 2000, and 60 s or less scores the seconds
        // themselves, e.g. 45 s gives 45.
        int timeScore = secondsTaken > 180 ? 200 : (secondsTaken > 150 ? 500 : (secondsTaken > 120 ? 1000 : (secondsTaken > 90 ? 1500 : (secondsTaken > 60 ? 2000 : secondsTaken))));
        // Time counts twice. Example: 100 s and a combo of 12 give 1500+500+1500 = 3500, which is 4
        // stars; 30 s and a combo of 5 give 360, which is 1 star.
        int totalScore = timeScore + comboScore + timeScore;
        // Above 4000 is 5 stars, above 3000 is 4, above 2000 is 3, above 1000 is 2, otherwise 1.
        int starCount = totalScore > 4000 ? 5 : (totalScore > 3000 ? 4 : (totalScore > 2000 ? 3 : (totalScore > 1000 ? 2 : 1)));
        stars = (byte) starCount;
    }

    /**
     * Splits seconds into hours, minutes and seconds, each padded to two digits. Example: 3725 s
     * is 62 min 5 s, and 62 min is 1 h 2 min, giving 01:02:05; hours above 99 print wider.
     */
    static void drawTime(Graphics out, int x, int y, int seconds, Image digits, Image colon) {
        int totalMinutes = seconds / 60;
        int secs = seconds % 60;
        int hrs = totalMinutes / 60;
        int mins = totalMinutes % 60;
        String hrsText = hrs > 9 ? new StringBuffer().append("").append(hrs).toString() : new StringBuffer().append("0").append(hrs).toString();
        String minsText = mins > 9 ? new StringBuffer().append("").append(mins).toString() : new StringBuffer().append("0").append(mins).toString();
        String secsText = secs > 9 ? new StringBuffer().append("").append(secs).toString() : new StringBuffer().append("0").append(secs).toString();
        Level.drawDigits(digits, new StringBuffer().append("").append(hrsText).toString(), x, y, 0, 0, out);
        // Uses the cursorX left by drawDigits, puts the colon 1 px right of it and then skips 5
        // px.
        out.drawImage(colon, cursorX + 1, y + 1, 20);
        cursorX += 5;
        Level.drawDigits(digits, new StringBuffer().append("").append(minsText).toString(), cursorX, y, 0, 0, out);
        out.drawImage(colon, cursorX + 1, y + 1, 20);
        cursorX += 5;
        Level.drawDigits(digits, new StringBuffer().append("").append(secsText).toString(), cursorX, y, 0, 0, out);
    }

    /**
     * The digit image is a strip of ten equal cells; each character minus '0' selects a cell, and
     * the clip shows only that cell while the strip is shifted left. Example: cell width 8 and
     * digit 3 draw the strip at x - 24.
     */
    static void drawDigits(Image digits, String str, int x, int y, int anchor, int direction, Graphics g) {
        int cellWidth = digits.getWidth() / 10;
        int cellHeight = digits.getHeight();
        String digitText = str;

        for (int charIndex = 0; charIndex < digitText.length(); charIndex++) {
            int shiftX;

            g.setClip(x, y, cellWidth, cellHeight);
            g.drawImage(digits, x + (shiftX = -(digitText.charAt(charIndex) - 48) * cellWidth), y, 0);
            x += cellWidth;
        }

        // Stores the end position for drawTime, then restores the full 240 by 320 clip.
        cursorX = x;
        g.setClip(0, 0, 240, 320);
    }
}
