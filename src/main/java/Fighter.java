/*
 * Models one combatant, player or foe, and turns its stat points, permanent item bonuses and
 * equipped-item sums into hp, mp, attack and defense power, crit and dodge values. recalcDerived
 * turns level into per-level gains, and recalcEquipment rebuilds the item sums. recalcStats reads
 * both, so those two must run first whenever their inputs change. recalcStats also refills hp and
 * mp to their limits, which is why the stat and item methods save and restore hp and mp around it.
 * Saved games go through writeState and readState, then restoreLoadedHpMp, and the draw methods
 * scale bars by hp, mp and exp against their limits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * getLevel returns charLevel and levelUp raises charLevel, so charLevel acts as the level; the level field
 * only scales the gains in recalcDerived.
 */
public class Fighter {
    /**
     * Set only by the Action constructor when the second param is not -1. An elite actor gets the
     * 220-wide bar and mode 2 in init's recalcStats, and ActorList.removeInactive never stops at
     * it.
     */
    boolean elite;

    /**
     * Points spent by the player or assigned at random in init; each total in recalcStats adds the
     * item bonus, the equipment sum and charLevel to one of these.
     */
    short attack, defense, agility;

    short charLevel;

    /**
     * expCurrent counts toward expLimit, and addExp carries any excess into the next level.
     */
    int moneyHeld,
            expCurrent;

    /**
     * barWidth is the exp bar's shown width in pixels, which drawExpBar grows by 4 per call toward
     * the real value. The Bonus fields are permanent item bonuses added by applyItemBonus, and
     * recalcEquipment never clears them.
     */
    short barWidth,
            statPoints,
            attackBonus,
            defenseBonus,
            agilityBonus,
            hpBonus,
            hpBonusRaw,
            magicBonus;

    /**
     * Saved hp waits here until restoreLoadedHpMp; readState never writes hp itself.
     */
    int loadedHp;

    short loadedMp;

    /**
     * Current hp, an int unlike the other stats, held at or below hpLimit by addHp.
     */
    int hp;

    short mp,
            atkPower,
            defPower,
            critBonusMin,
            critBonusMax,
            skillCritChance,
            skillPower,
            critChance,
            dodgeOdds;

    /**
     * Equal to hp right after recalcStats, or twice hp when state is 1 or 2; addHp, drawInfo and
     * drawBars all scale against it.
     */
    int hpLimit;

    short mpLimit;

    int expLimit;

    /**
     * Gains derived from level by recalcDerived and added to the base values by recalcStats.
     */
    short level,
            hpGain,
            mpGain,
            atkGain,
            defGain,
            skillCritGain,
            skillPowerGain,
            critChanceGain,
            speedDelay,
            firstSkillLevel,
            secondSkillLevel,
            thirdSkillLevel;

    /**
     * Filled by setSkillMpCosts as a copy, so later changes to the caller's array do not reach it.
     */
    short[] skillMpCosts;

    /**
     * speed holds the bar width passed to init, which drawInfo uses both to centre and to fill the
     * hp bar. killExp is charLevel*5+20 from init, and tickCounter is set to 24 by
     * resetTickCounter.
     */
    short speed,
            killExp,
            tickCounter;

    /**
     * Five equipment slots for actors built by the Fighter(short) constructor, null for the
     * others. equipItem, unequipItem, recalcEquipment and drawItemSlot index it directly.
     */
    Item[] items;

    /**
     * Equipment totals rebuilt from items by recalcEquipment and read by recalcStats.
     */
    short sumHp,
            sumMp,
            sumAtk,
            sumDef,
            sumAgility,
            sumDefPower,
            sumAtkPower,
            sumSkillCrit,
            sumDodge,
            sumSkillPower,
            sumCritChance;

    /**
     * Foe type taken from the Action, -1 otherwise; drawInfo draws a name only when
     * Level.typeIndex of it is at least 1.
     */
    int foeType;

    /**
     * recalcStats doubles hpLimit when this is 1 or 2; every constructor starts it at -1.
     */
    byte state;

    public Fighter() {
    }

    /**
     * Passes straight to GameCanvas.drawTextBlock with 0 as its sixth argument and returns that
     * call's result.
     */
    static int drawGlyphText(Graphics g, int color, byte[][] glyphRows, int x, int y, int lineWidth) {
        return GameCanvas.drawTextBlock(glyphRows, g, x, y, lineWidth, 0, color);
    }

    /**
     * The anchor argument is overwritten before use, so only glyphRows, x, y and lineWidth affect
     * the returned height.
     */
    static int measureGlyphText(Graphics g, int anchor, byte[][] glyphRows, int x, int y, int lineWidth) {
        anchor = GameCanvas.measureTextHeight(glyphRows, x, y, lineWidth, 0);
        return anchor;
    }

    // Sums character widths, skipping line breaks and the two-character colour tags.
    static int measureText(String input) {
        String text = new String(input);
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch;
            if ((ch = text.charAt(index)) == '\n')
                continue;
            // A tag is only recognised when at least one character follows it, so a "<R" in the
            // last two positions is measured as two ordinary characters.
            if (index + 2 < text.length()) {
                String pair;
                // The pair is exactly two characters, so endsWith means the pair equals the tag.
                // index++ plus the loop increment skips both of its characters, so "A<Rb" measures
                // only A and b.
                if ((pair = text.substring(index, index + 2)).endsWith("<R"))
                    index++;
                else if (pair.endsWith("<Y"))
                    index++;
                else if (pair.endsWith("<B"))
                    index++;
                else if (pair.endsWith("<G"))
                    index++;
                else if (pair.endsWith("<Z"))
                    index++;
                else
                    width += GameCanvas.fontCharWidth(ch);

                continue;
            }
            width += GameCanvas.fontCharWidth(ch);
        }
        return width;
    }

    /**
     * Writes 19 fields, 16 shorts and 3 ints (hp, moneyHeld and expCurrent), 44 bytes in all.
     * readState must read them back in this same order and with the same widths.
     */
    void writeState(DataOutputStream output) throws IOException {
        output.writeShort(this.attack);
        output.writeShort(this.defense);
        output.writeShort(this.agility);
        output.writeShort(this.charLevel);
        output.writeInt(this.hp);
        output.writeShort(this.mp);
        output.writeInt(this.moneyHeld);
        output.writeInt(this.expCurrent);
        output.writeShort(this.statPoints);
        output.writeShort(this.attackBonus);
        output.writeShort(this.defenseBonus);
        output.writeShort(this.agilityBonus);
        output.writeShort(this.hpBonus);
        output.writeShort(this.hpBonusRaw);
        output.writeShort(this.magicBonus);
        output.writeShort(this.level);
        output.writeShort(this.firstSkillLevel);
        output.writeShort(this.secondSkillLevel);
        output.writeShort(this.thirdSkillLevel);
    }

    /**
     * The saved hp lands in loadedHp and the saved mp in loadedMp; restoreLoadedHpMp moves them back into
     * hp and mp.
     */
    void readState(DataInputStream input) throws IOException {
        // Mirrors writeState field for field, so a change to either needs the same change to the
        // other.
        this.attack = input.readShort();
        this.defense = input.readShort();
        this.agility = input.readShort();
        this.charLevel = input.readShort();
        this.loadedHp = input.readInt();
        this.loadedMp = input.readShort();
        this.moneyHeld = input.readInt();
        this.expCurrent = input.readInt();
        this.statPoints = input.readShort();
        this.attackBonus = input.readShort();
        this.defenseBonus = input.readShort();
        this.agilityBonus = input.readShort();
        this.hpBonus = input.readShort();
        this.hpBonusRaw = input.readShort();
        this.magicBonus = input.readShort();
        this.level = input.readShort();
        this.firstSkillLevel = input.readShort();
        this.secondSkillLevel = input.readShort();
        this.thirdSkillLevel = input.readShort();
    }

    /**
     * init receives 0 and 0, so charLevel is clamped up to 1 and the bar width speed is 0.
     */
    Fighter(short speed, short length) {
        this.level = 1;
        this.firstSkillLevel = 0;
        this.secondSkillLevel = 0;
        this.thirdSkillLevel = 0;
        this.items = null;
        this.foeType = -1;
        this.state = -1;
        this.state = -1;
        init((short) 0, (short) 0);
        this.elite = false;
    }

    /**
     * init takes speed as charLevel and length as the bar width. An elite actor gets a 220-wide bar,
     * which drawInfo starts at x = 120 - 110 = 10.
     */
    Fighter(short speed, short length, Action data) {
        this.level = 1;
        this.firstSkillLevel = 0;
        this.secondSkillLevel = 0;
        this.thirdSkillLevel = 0;
        this.items = null;
        this.foeType = -1;
        this.state = -1;
        this.state = -1;
        this.elite = false;
        // An Action with fewer than two params, or with -1 in the second, yields a normal actor
        // with the given length.
        if (data.params != null && data.params.length >= 2 && data.params[1] != -1) {
            length = 220;
            this.elite = true;
        }
        this.foeType = data.type;
        init(speed, length);
    }

    /**
     * charLevel is clamped to 1..200, and killExp = charLevel*5+20, so charLevel 10 gives 70.
     */
    void init(short startLevel, short speed) {
        if (startLevel > 200)
            startLevel = 200;
        else if (startLevel <= 0)
            startLevel = 1;
        this.charLevel = startLevel;
        this.killExp = (short) (this.charLevel * 5 + 20);
        this.hpLimit = this.hp;
        this.speed = speed;
        int doubledLevel;
        Codec.randInt(doubledLevel = (startLevel << 1), doubledLevel + 5);
        if (this.elite)
            this.level = this.charLevel;
        else
            this.level = (short) Codec.randInt(0, this.charLevel >> 1);
        this.level = 0;
        // With level 0, recalcDerived sets every gain to 0 and speedDelay to 1005, so the gains
        // add nothing to this foe.
        recalcDerived();
        // For example, charLevel 10 gives 30 points, and defense is drawn from Codec.randInt(0, 7)
        // because 30 >> 2 is 7.
        this.statPoints = (short) (this.charLevel * 3);
        // Defense takes a random share of at most a quarter of the points. Attack takes a random
        // share of the rest, and agility gets what is left, so the three always sum to
        // statPoints.
        short defensePoints = (short) Codec.randInt(0, this.statPoints >> 2);

        this.defense = defensePoints;
        short restPoints = (short) (this.statPoints - defensePoints);
        this.agility = restPoints;
        // attack is assigned inside this expression before agility gets the remainder; restPoints
        // 25 with attack 10 leaves agility at 15.
        this.agility = (short) (restPoints - (this.attack = (short) Codec.randInt(0, restPoints)));
        if (this.elite)
            recalcStats((byte) 2);
        else
            recalcStats((byte) 1);
        // Skill power is halved after the recalculation, for example 75 becomes 37.
        this.skillPower >>= 1;
        // Taken after recalcStats so the limit matches the hp just computed.
        this.hpLimit = this.hp;
    }

    /**
     * Builds an actor with equipment slots. charLevel is used as given, without init's 1..200
     * clamp. Because level stays 1, recalcDerived gives level-1 gains such as hpGain 30 and
     * speedDelay 1000, and recalcStats uses the fixed base of 200.
     */
    Fighter(short startLevel) {
        this.level = 1;
        this.firstSkillLevel = 0;
        this.secondSkillLevel = 0;
        this.thirdSkillLevel = 0;
        this.items = null;
        this.foeType = -1;
        this.state = -1;
        this.charLevel = startLevel;
        this.state = -1;
        recalcDerived();
        recalcStats((byte) 0);
        // This gives (charLevel-1)*3 points: charLevel 1 gives 0 and charLevel 5 gives 12. items is allocated
        // only by this constructor.
        this.statPoints = (short) ((this.charLevel - 1) * 3);
        this.items = new Item[5];
    }

    /**
     * Copies slots, so the caller may reuse its array; a null array throws NullPointerException on
     * slots.length.
     */
    void setSkillMpCosts(short[] slots) {
        this.skillMpCosts = new short[slots.length];
        System.arraycopy(slots, 0, this.skillMpCosts, 0, this.skillMpCosts.length);
    }

    /**
     * Every total includes charLevel. With charLevel 1 and all else 0, each total is 1, hp is
     * 200+2+10=212, mp is 200+2+5=207, defPower is 2, skillPower is 5, critChance is 3 and dodgeOdds is 3.
     * The sums are cut to short, so they wrap past 32767.
     */
    void recalcStats(byte mode) {
        int attackTotal = this.attack + this.attackBonus + this.sumAtk + this.charLevel;
        int agilityTotal = this.agility + this.agilityBonus + this.sumAgility + this.charLevel;
        int defenseTotal = this.defense + this.defenseBonus + this.sumDef + this.charLevel;
        // Mode 0 uses a fixed 200 for the hp base. Modes 1 and 2, which init uses for normal and
        // elite foes, take it from GameCanvas.getPropertyValue(13, 0) and (13, 1).
        short baseHp = (short) (200 + (this.charLevel << 1) + attackTotal * 10);
        if (mode == 1)
            baseHp = (short) (GameCanvas.getPropertyValue(13, 0) + (this.charLevel << 1) + attackTotal * 10);
        else if (mode == 2)
            baseHp = (short) (GameCanvas.getPropertyValue(13, 1) + (this.charLevel << 1) + attackTotal * 10);
        short baseMp = (short) (200 + (this.charLevel << 1) + defenseTotal * 5 + (agilityTotal >> 1) + (attackTotal >> 1));
        short baseAtk = (short) ((attackTotal >> 1) + (agilityTotal >> 1));
        short baseDef = (short) ((attackTotal << 1) + (agilityTotal >> 1));
        short baseSkillPower = (short) ((agilityTotal >> 1) + defenseTotal * 5);
        short baseCritChance = (short) (agilityTotal * 3);
        short baseDodge = (short) (this.charLevel + (defenseTotal << 1));
        // critBonusMin and critBonusMax differ by agilityTotal; with all totals at 1 they are 1
        // and 2.
        this.critBonusMin = (short) ((attackTotal >> 1) + (agilityTotal >> 1) + attackTotal);
        this.critBonusMax = (short) ((attackTotal >> 1) + (agilityTotal >> 1) + attackTotal + agilityTotal);
        this.skillCritChance = (short) (agilityTotal + (attackTotal << 1) + this.skillCritGain + this.magicBonus + this.sumSkillCrit);
        // hp and mp are set to full here, so callers that must not heal save them before this call
        // and restore them after it.
        this.hp = baseHp + this.hpGain + this.sumHp;
        this.mp = (short) (baseMp + this.mpGain + this.sumMp);
        this.atkPower = (short) (baseAtk + this.atkGain + this.hpBonusRaw + this.sumAtkPower);
        this.defPower = (short) (baseDef + this.defGain + this.hpBonus + this.sumDefPower);
        this.skillPower = (short) (baseSkillPower + this.skillPowerGain + this.sumSkillPower);
        this.critChance = (short) (baseCritChance + this.critChanceGain + this.sumCritChance);
        this.dodgeOdds = (short) (baseDodge + this.sumDodge);
        // For example, hp 212 in state 1 gives hpLimit 424, so hp starts at half the limit.
        if (this.state == 1 || this.state == 2)
            this.hpLimit = this.hp << 1;
        else
            this.hpLimit = this.hp;
        this.mpLimit = this.mp;
        // charLevel 1 needs 100 exp and charLevel 10 needs 2800.
        this.expLimit = this.charLevel * 300 - 200;
    }

    /**
     * Turns level into the gains recalcStats adds, and must run before recalcStats. Level 2 gives
     * hpGain 60, mpGain 20, atkGain 4, defGain 20, skillPowerGain 30, skillCritGain 10,
     * critChanceGain 4 and speedDelay 995. speedDelay reaches its floor of 10 at level 199.
     */
    void recalcDerived() {
        this.hpGain = (short) (this.level * 30);
        this.mpGain = (short) (this.level * 10);
        this.atkGain = (short) (this.level << 1);
        this.defGain = (short) (this.level * 10);
        this.skillPowerGain = (short) (this.level * 15);
        this.skillCritGain = (short) (this.level * 5);
        this.critChanceGain = (short) (this.level << 1);
        this.speedDelay = (short) (1005 - this.level * 5);
        if (this.speedDelay < 10)
            this.speedDelay = 10;
    }

    /**
     * Call after readState; until then hp and mp keep the values they had before the load.
     */
    void restoreLoadedHpMp() {
        this.hp = this.loadedHp;
        this.mp = this.loadedMp;
    }

    /**
     * charLevel stops at 99, and no points are granted at the cap. recalcStats refills hp and mp, and
     * barWidth 0 makes the exp bar refill from empty.
     */
    void levelUp() {
        this.charLevel++;
        if (this.charLevel > 99)
            this.charLevel = 99;
        else
            this.statPoints += 3;
        // This recomputes expLimit for the new charLevel, which addExp compares against from then
        // on.
        recalcStats((byte) 0);
        this.barWidth = 0;
    }

    /**
     * Spends one stat point on attack, or returns false and changes nothing when none are left.
     * The limits rise with the new total, but hp and mp go back to their values from before the
     * call.
     */
    boolean addAttack() {
        if (this.statPoints <= 0)
            return false;
        this.statPoints--;
        this.attack++;
        int savedHp = this.hp;
        short savedMp = this.mp;
        recalcStats((byte) 0);
        this.hp = savedHp;
        this.mp = savedMp;
        return true;
    }

    /**
     * Same as addAttack, for defense.
     */
    boolean addDefense() {
        if (this.statPoints <= 0)
            return false;
        this.statPoints--;
        this.defense++;
        int savedHp = this.hp;
        short savedMp = this.mp;
        recalcStats((byte) 0);
        this.hp = savedHp;
        this.mp = savedMp;
        return true;
    }

    /**
     * Same as addAttack, for agility.
     */
    boolean addAgility() {
        if (this.statPoints <= 0)
            return false;
        this.statPoints--;
        this.agility++;
        int savedHp = this.hp;
        short savedMp = this.mp;
        recalcStats((byte) 0);
        this.hp = savedHp;
        this.mp = savedMp;
        return true;
    }

    /**
     * At charLevel 99 exp is pinned to expLimit and nothing is gained. Otherwise a sum above
     * expLimit carries the excess into the next level and returns true: at charLevel 1 (limit
     * 100), 90 plus 30 leaves 20 and levels up. A sum exactly equal to the limit does not level,
     * and one call levels at most once.
     */
    boolean addExp(int amount) {
        if (this.charLevel >= 99) {
            this.expCurrent = this.expLimit;
            return false;
        }
        if (this.expCurrent + amount > this.expLimit) {
            this.expCurrent = this.expCurrent + amount - this.expLimit;
            levelUp();
            return true;
        }
        this.expCurrent += amount;
        return false;
    }

    /**
     * Adds only positive item values to the permanent bonus fields, which recalcEquipment never
     * resets, so applying one item twice counts it twice. In recalcStats hpBonus raises defPower
     * and hpBonusRaw raises atkPower. hp and mp keep their values.
     */
    void applyItemBonus(Item item) {
        if (item.getAttack() > 0)
            this.attackBonus += item.getAttack();
        if (item.getDefense() > 0)
            this.defenseBonus += item.getDefense();
        if (item.getAgility() > 0)
            this.agilityBonus += item.getAgility();
        if (item.getHpBonus() > 0)
            this.hpBonus += item.getHpBonus();
        if (item.getHpBonusRaw() > 0)
            this.hpBonusRaw += item.getHpBonusRaw();
        if (item.getMagic() > 0)
            this.magicBonus += item.getMagic();
        int savedHp = this.hp;
        short savedMp = this.mp;
        recalcStats((byte) 0);
        this.hp = savedHp;
        this.mp = savedMp;
    }

    /**
     * Refunds charLevel*3 points, and recalcStats refills hp and mp.
     */
    void reset() {
        this.statPoints = (short) (this.charLevel * 3);
        this.attack = 0;
        this.defense = 0;
        this.agility = 0;
        recalcStats((byte) 0);
    }

    /**
     * Puts item in slot index, which must be within items. recalcEquipment runs before recalcStats
     * because recalcStats reads the sums it rebuilds, and hp and mp are kept.
     */
    void equipItem(byte index, Item item) {
        if (this.items[index] != null)
            this.items[index] = null;
        this.items[index] = item;
        recalcEquipment();
        int savedHp = this.hp;
        short savedMp = this.mp;
        recalcStats((byte) 0);
        this.hp = savedHp;
        this.mp = savedMp;
    }

    /**
     * Empties the slot, whether or not it held an item, then recomputes as equipItem does, keeping
     * hp and mp.
     */
    void unequipItem(byte index) {
        if (this.items[index] != null)
            this.items[index] = null;
        recalcEquipment();
        int savedHp = this.hp;
        short savedMp = this.mp;
        recalcStats((byte) 0);
        this.hp = savedHp;
        this.mp = savedMp;
    }

    /**
     * The sums are rebuilt from zero each call. In recalcStats, sumAgility feeds agilityTotal,
     * sumSkillCrit feeds skillCritChance, sumAtkPower feeds atkPower, sumDefPower feeds defPower, sumSkillPower feeds
     * skillPower and sumCritChance feeds critChance. A non-null bonuses array needs at least 8 entries.
     */
    void recalcEquipment() {
        this.sumHp = 0;
        this.sumMp = 0;
        this.sumAtk = 0;
        this.sumDef = 0;
        this.sumAgility = 0;
        this.sumDefPower = 0;
        this.sumAtkPower = 0;
        this.sumSkillCrit = 0;
        this.sumDodge = 0;
        this.sumSkillPower = 0;
        this.sumCritChance = 0;
        for (byte index = 0;
             index < this.items.length;
                index++) {
            if (this.items[index] != null) {
                short hpExtra = 0;
                short mpExtra = 0;
                short hpBonusExtra = 0;
                short hpBonusRawExtra = 0;
                short skillPowerExtra = 0;
                short magicExtra = 0;
                short critChanceExtra = 0;
                short bonusExtra = 0;
                if (this.items[index].bonuses != null) {
                    if (this.items[index].bonuses[0] > 0)
                        hpExtra = this.items[index].bonuses[0];
                    if (this.items[index].bonuses[1] > 0)
                        mpExtra = this.items[index].bonuses[1];
                    if (this.items[index].bonuses[2] > 0)
                        hpBonusExtra = this.items[index].bonuses[2];
                    if (this.items[index].bonuses[3] > 0)
                        hpBonusRawExtra = this.items[index].bonuses[3];
                    if (this.items[index].bonuses[4] > 0)
                        skillPowerExtra = this.items[index].bonuses[4];
                    if (this.items[index].bonuses[5] > 0)
                        magicExtra = this.items[index].bonuses[5];
                    if (this.items[index].bonuses[6] > 0)
                        critChanceExtra = this.items[index].bonuses[6];
                    if (this.items[index].bonuses[7] > 0)
                        bonusExtra = this.items[index].bonuses[7];
                }
                // An extra from bonuses counts only when the matching getter is positive: getHp 50
                // with bonuses[0] 10 adds 60 to sumHp, but getHp 0 drops the 10. bonuses[7] pairs
                // with getBonus for sumDodge, while entries 4 and 6 feed sumSkillPower and
                // sumCritChance alone.
                if (this.items[index].getHp() > 0)
                    this.sumHp += this.items[index].getHp() + hpExtra;
                if (this.items[index].getMp() > 0)
                    this.sumMp += this.items[index].getMp() + mpExtra;
                if (this.items[index].getAttack() > 0)
                    this.sumAtk += this.items[index].getAttack();
                if (this.items[index].getDefense() > 0)
                    this.sumDef += this.items[index].getDefense();
                if (this.items[index].getAgility() > 0)
                    this.sumAgility += this.items[index].getAgility();
                if (this.items[index].getHpBonus() > 0)
                    this.sumDefPower += this.items[index].getHpBonus() + hpBonusExtra;
                if (this.items[index].getHpBonusRaw() > 0)
                    this.sumAtkPower += this.items[index].getHpBonusRaw() + hpBonusRawExtra;
                if (this.items[index].getMagic() > 0)
                    this.sumSkillCrit += this.items[index].getMagic() + magicExtra;
                if (this.items[index].getBonus() > 0)
                    this.sumDodge += this.items[index].getBonus() + bonusExtra;
                if (skillPowerExtra > 0)
                    this.sumSkillPower += skillPowerExtra;
                if (critChanceExtra > 0)
                    this.sumCritChance += critChanceExtra;
            }
        }
    }

    /**
     * Draws the slot's item and returns true, or returns false for an empty slot.
     */
    boolean drawItemSlot(Graphics g, int x, int y, int index) {
        if (this.items[index] != null) {
            this.items[index].draw(g, x, y);
            return true;
        }
        return false;
    }

    short getFirstSkillLevel() {
        return this.firstSkillLevel;
    }

    short getSecondSkillLevel() {
        return this.secondSkillLevel;
    }

    short getThirdSkillLevel() {
        return this.thirdSkillLevel;
    }

    void drawInfo(Graphics g, int x, int y) {
        // Centres the bar on x 120 whatever x is; speed holds the bar width from init.
        int barX = 120 - (this.speed >> 1);
        // Scaling by 1000000 keeps precision through the integer division: width 220, hp 500 and
        // hpLimit 1000 give 220000000/1000*500 = 110000000, which divides back to 110 pixels.
        int fill = this.speed * 1000000 / this.hpLimit * this.hp;
        // The full-width bar is drawn first so the filled part lies on top of it.
        GameCanvas.drawHpBar(g, barX, y + 8, this.speed, (byte) 2);
        GameCanvas.drawHpBar(g, barX, y + 8, fill / 1000000, (byte) 3);
        int typeIndex;
        // A name is drawn only when Level.typeIndex gives at least 1. One less indexes
        // Level.typeNameIds, and the text is placed at the bar's middle, 5 pixels above it.
        if ((typeIndex = Level.typeIndex(this.foeType) - 1) >= 0) {
            typeIndex = Level.typeNameIds[typeIndex];
            GameCanvas.drawTextBlock(GameCanvas.loadingFont[typeIndex], g, barX + (this.speed >> 1), y + 3, 100, 2, 65280);
        }
    }

    void drawLevelAndBars(Graphics g, int x, int y) {
        g.setColor(16711680);
        // charLevel is drawn as a number at x+34, y-25 before the bars.
        GameCanvas.drawNumber(GameCanvas.numberImages[0], this.charLevel, x + 34, y - 25, 0, 0, g);
        drawBars(g, x, y);
    }

    /**
     * The same bars, without the level number.
     */
    void drawTargetBars(Graphics g, int x, int y) {
        drawBars(g, x, y);
    }

    void drawBars(Graphics g, int x, int y) {
        // The clip is as wide as the hp share of hpWidth, so only that part of the full image
        // shows: hpWidth 50 with hp 106 of 212 shows 24 pixels. The mp bar, 9 pixels lower, uses
        // mp and mpLimit the same way.
        g.setClip(x + 1, y + 1, GameCanvas.hpWidth * 1000000 / this.hpLimit * this.hp / 1000000, GameCanvas.hpHeight);
        GameCanvas.drawImageRegion(GameCanvas.hpImage, 0, 0, GameCanvas.hpWidth, GameCanvas.hpHeight, 0, x + 1, y + 1, 20);
        g.setClip(x + 1, y + 10, GameCanvas.mpWidth * 1000000 / this.mpLimit * this.mp / 1000000, GameCanvas.mpHeight);
        GameCanvas.drawImageRegion(GameCanvas.mpImage, 0, 0, GameCanvas.mpWidth, GameCanvas.mpHeight, 0, x + 1, y + 10, 20);
        // The clip is reset before the labels so they are drawn whole.
        GameCanvas.resetClip();
        GameCanvas.drawImageRegion(GameCanvas.hpMpLabelImage, 0, 0, GameCanvas.hpMpLabelWidth, GameCanvas.hpMpLabelHeight, 0, x + 7, y - 3, 20);
        GameCanvas.drawImageRegion(GameCanvas.hpMpLabelImage, 0, GameCanvas.hpMpLabelHeight, GameCanvas.hpMpLabelWidth, GameCanvas.hpMpLabelHeight, 0, x + 7, y + 10 - 1 - 3, 20);
    }

    /**
     * Drawn at the fixed position 10, 245 whatever x and y are. Each call grows barWidth by 4
     * while it is below the target and otherwise snaps to it, so a target of 12 from 0 shows 4, 8
     * and 12, and a smaller target snaps at once.
     */
    void drawExpBar(Graphics g, int x, int y) {
        if (this.charLevel >= 99)
            this.expCurrent = this.expLimit;
        int target = GameCanvas.expBarWidth * 1000000 / this.expLimit * this.expCurrent;
        if (this.barWidth < target / 1000000)
            this.barWidth = (short) (this.barWidth + 4);
        else
            this.barWidth = (short) (target / 1000000);
        // The body is clipped to barWidth minus 2, and a 2-pixel end piece taken from the image's
        // left edge fills the last 2 pixels.
        g.setClip(10, 245, this.barWidth - 2, GameCanvas.expHeight);
        GameCanvas.drawStretchedImage(GameCanvas.screenGraphics, GameCanvas.expImage, 10, 245, 224);
        g.setClip(10 + this.barWidth - 2, 245, 2, GameCanvas.expHeight);
        GameCanvas.drawImageRegion(GameCanvas.expImage, 0, 0, 2, GameCanvas.expHeight, 3, 10 + this.barWidth - 2, 245, 20);
        GameCanvas.resetClip();
    }

    /**
     * Sets the bar straight to its target width with no animation; expBarWidth 224 with expCurrent
     * 50 of 100 gives 112.
     */
    void updateExpBar() {
        this.barWidth = (short) (GameCanvas.expBarWidth * 1000000 / this.expLimit * this.expCurrent / 1000000);
    }

    public short getLevel() {
        return this.charLevel;
    }

    /**
     * These three totals match the ones recalcStats computes, each cut to short.
     */
    public short totalAttack() {
        return (short) (this.attack + this.attackBonus + this.sumAtk + this.charLevel);
    }

    public short totalAgility() {
        return (short) (this.agility + this.agilityBonus + this.sumAgility + this.charLevel);
    }

    public short totalDefense() {
        return (short) (this.defense + this.defenseBonus + this.sumDef + this.charLevel);
    }

    /**
     * ActorList.removeInactive stops at a non-elite actor with hp above 0 only while this counter
     * is nonzero.
     */
    public void resetTickCounter() {
        this.tickCounter = 24;
    }

    public short getTickCounter() {
        return this.tickCounter;
    }

    /**
     * Negative amounts are ignored, and healing stops at hpLimit: hp 200 plus 20 with limit 212
     * gives 212.
     */
    public void addHp(short amount) {
        if (amount < 0)
            return;
        if (this.hp + amount > this.hpLimit)
            this.hp = this.hpLimit;
        else
            this.hp += amount;
    }

    /**
     * Same rules as addHp, against mpLimit.
     */
    public void addMp(short amount) {
        if (amount < 0)
            return;
        if (this.mp + amount > this.mpLimit)
            this.mp = this.mpLimit;
        else
            this.mp += amount;
    }

    /**
     * No cap or check here; a negative amount lowers the money.
     */
    public void addMoney(int amount) {
        this.moneyHeld += amount;
    }

    public int getMoney() {
        return this.moneyHeld;
    }
}
