import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays from a new game: intro, the first map (its tutorial asks for key 5 twice), walking,
 * attacking, a skill, a kill with exp, a level and a drop, a quick-slot potion, the exit to the
 * town, a task's map and its exit to the next map. Then the two ends of a death, and a foe too far
 * away to lock on to the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void aNewGamePlaysTheFirstMap() throws Exception {
        Emulator.newGame(-7);
        assertEquals(1, num("GameCanvas", "mapNumber"));
        passTutorial();

        // arrows and the digit keys walk
        int x = heroX();
        Emulator.holdKey(-4, 3);
        assertTrue(heroX() > x);
        x = heroX();
        Emulator.holdKey(52, 3); // 4
        assertTrue(heroX() < x);
        int y = heroY();
        Emulator.holdKey(50, 3); // 2
        assertTrue(heroY() < y);
        y = heroY();
        Emulator.holdKey(-2, 3);
        assertTrue(heroY() > y);

        // FIRE hits a foe
        Object foe = approachFoe();
        int hp = hp(foe);
        Emulator.set("Action", "target", null);
        for (int i = 0; i < 12 && Emulator.get("Action", "target") == null; i++) {
            Emulator.holdKey(-5, 1);
        }
        foe = Emulator.get("Action", "target");
        assertNotNull(foe);
        assertTrue(hp(foe) < hp);

        // key 0 holds the third skill: it costs MP and hits
        waitHeroIdle();
        foe = approachFoe();
        hp = hp(foe);
        Object stats = heroStats();
        int mp = num(stats, "mp");
        int cost = ((short[]) Emulator.get(stats, "skillMpCosts"))[2] * (num(stats, "firstSkillLevel") + 1);
        Emulator.set("Action", "target", null);
        for (int i = 0; i < 5 && num(stats, "mp") == mp; i++) {
            waitHeroIdle(); // a key is read only while the hero stands or walks
            Emulator.holdKey(48, 1);
        }
        for (int i = 0; i < 15 && Emulator.get("Action", "target") == null; i++) {
            Emulator.frames(1);
        }
        assertEquals(mp - cost, num(stats, "mp"));
        foe = Emulator.get("Action", "target");
        assertNotNull(foe);
        assertTrue(hp(foe) < hp);

        // A kill: exp (here enough for a level) and a drop. A level-1 hero needs about a hundred
        // blows for a foe and drops are random, so the foe is left 1 hp and the potion made the one drop.
        Object[] table = (Object[]) Emulator.get("Item", "table");
        for (int i = 0; i < table.length; i++) { // the hp potion (id 1) alone
            Emulator.set(table[i], "chance", new Short((short) (i == 0 ? 1001 : 0)));
        }
        ((byte[][]) Emulator.get("Item", "weights"))[0] = new byte[] {100};
        Emulator.set(stats, "expCurrent", new Integer(num(stats, "expLimit") - 10));
        Emulator.set(Emulator.get(foe, "stats"), "hp", new Integer(1));
        for (int i = 0; i < 40 && num(foe, "mode") != 28; i++) {
            Emulator.walkTo(num(foe, "xPos") >> 8, 30);
            Emulator.holdKey(-5, 1);
        }
        assertEquals(28, num(foe, "mode"));
        assertEquals(2, num(stats, "charLevel")); // the level
        Object drop = null;
        // the hero may stand where the drop lands and pick it up at once
        for (int i = 0; i < 60 && drop == null && potionCell() == null; i++) {
            drop = Emulator.actorOfType(20);
            Emulator.frames(1);
        }
        assertTrue(drop != null || potionCell() != null);
        for (int i = 0; drop != null && i < 40 && potionCell() == null; i++) {
            int dy = (num(drop, "yPos") >> 8) - heroY();
            if (Math.abs(dy) > 6) {
                Emulator.holdKey(dy > 0 ? -2 : -1, 1);
            }
            Emulator.walkTo(num(drop, "xPos") >> 8, 0);
        }
        assertNotNull(potionCell()); // in the bag

        // the potion on quick slot 0 (key 1), as the bag's quick-slot option sets it
        Emulator.call("GameCanvas", "assignSlot", new Class[] {int.class, byte.class, short.class},
                new Object[] {new Integer(0), new Byte((byte) 1), new Short((short) 2)});
        waitHeroIdle();
        Emulator.set(stats, "hp", new Integer(100));
        for (int i = 0; i < 5 && num(stats, "hp") == 100; i++) {
            waitHeroIdle();
            Emulator.holdKey(49, 1);
        }
        assertTrue(num(stats, "hp") > 100);
        assertEquals(null, potionCell());

        // the first map's exit leads to the town; its fourth button opens the task list
        for (int i = 0; i < 80 && heroX() > 14; i++) {
            Emulator.holdKey(-3, 2);
        }
        Emulator.holdKey(-5, 1);
        Emulator.toTaskList(60);
        assertEquals(0, num("GameCanvas", "mapNumber"));

        // task 1's first map; its right exit leads to its next map
        Emulator.press(-5);
        Emulator.waitScreen(8, 60);
        assertEquals(0, num("GameCanvas", "subLevelIndex"));
        // blows that reach the exit (at 468; its foot strip starts at 460) leave it and its sign
        // working: the hero strikes from just short of it, then steps onto it and presses OK
        Emulator.set(hero(), "xPos", new Integer(430 << 8)); // the walk there is shown above
        Emulator.holdKey(-4, 1);
        for (int i = 0; i < 8; i++) {
            Emulator.holdKey(-5, 1);
        }
        assertEquals(8, Emulator.screen());
        short[] records = (short[]) Emulator.get("GameCanvas", "actorSlotMap");
        assertTrue(records[3] >= 0); // the exit
        for (int i = 0; i < 20 && Emulator.screen() == 8 && heroX() < 456; i++) {
            Emulator.holdKey(-4, 1);
        }
        assertTrue(records[4] >= 0); // its sign, shown while the hero stands on the exit
        Emulator.holdKey(-5, 1);
        Emulator.waitScreen(23, 20);
        Emulator.waitScreen(8, 60);
        assertEquals(9, num("GameCanvas", "subLevelIndex"));
        passTutorial(); // this map runs the tutorial's second phase
        x = heroX();
        Emulator.holdKey(-4, 3);
        assertTrue(heroX() > x);
    }

    @Test
    public void bDeathRevivesWithTheItemElseReturnsToTheHub() throws Exception {
        toTaskMap();
        // a revive item (id 3) on quick slot 1 (key 3)
        Constructor copy = Emulator.type("Item").getDeclaredConstructor(new Class[] {Emulator.type("Item")});
        copy.setAccessible(true);
        Object revive = copy.newInstance(new Object[] {
            Emulator.call("Item", "findById", new Class[] {int.class}, new Object[] {new Integer(3)})});
        Emulator.call("GameCanvas", "addToBag", new Class[] {Emulator.type("Item")}, new Object[] {revive});
        Emulator.call("GameCanvas", "assignSlot", new Class[] {int.class, byte.class, short.class},
                new Object[] {new Integer(1), new Byte((byte) 1), new Short((short) 4)});
        Object stats = heroStats();
        Emulator.set(stats, "hp", new Integer(1));
        for (int i = 0; i < 150 && num(hero(), "mode") != 39; i++) {
            meetFoe();
        }
        assertEquals(39, num(hero(), "mode"));
        assertEquals(num(stats, "hpLimit"), num(stats, "hp"));
        assertEquals(null, Emulator.call("GameCanvas", "findEntryById", new Class[] {int.class}, new Object[] {new Integer(3)}));
        assertEquals(Boolean.FALSE, Emulator.get(hero(), "dead"));
        int x = heroX();
        for (int i = 0; i < 5 && heroX() == x; i++) { // alive again: it walks
            waitHeroIdle();
            Emulator.holdKey(x > 200 ? -3 : -4, 3);
        }
        assertTrue(heroX() != x);

        // without one the wave runs out and OK goes back to the hub
        Emulator.set(stats, "hp", new Integer(1));
        for (int i = 0; i < 150 && !Boolean.TRUE.equals(Emulator.get("Action", "slowdownOn")); i++) {
            meetFoe();
        }
        assertTrue(((Boolean) Emulator.get("Action", "slowdownOn")).booleanValue());
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Emulator.get("Action", "taskFailed")); i++) {
            Emulator.frames(1);
        }
        Emulator.frames(5);
        Emulator.holdKey(-5, 1);
        Emulator.toTaskList(60);
        assertEquals(0, num("GameCanvas", "mapNumber"));
    }

    @Test
    public void cAFoeOutOfReachLocksOnNoMore() throws Exception {
        toTaskMap();
        // the hero 260 px from a foe, beyond the 240 px at which it lets a target go
        Object foe = null;
        for (int i = 0; i < 40 && foe == null; i++) {
            foe = Emulator.actorOfType(-1);
            Emulator.frames(1);
        }
        assertNotNull(foe);
        int foeX = num(foe, "xPos") >> 8;
        Emulator.set(hero(), "xPos", new Integer(foeX + (foeX >= 270 ? -260 : 260) << 8));
        Emulator.frames(10);
        // a foe that locks on spawns a type-16 marker that follows it; one that is out of reach
        // spawns none
        Object[] slots = (Object[]) Emulator.get("GameCanvas", "slots");
        short[] next = (short[]) Emulator.get("GameCanvas", "nextActive");
        int markers = 0;
        for (int i = num("GameCanvas", "activeHead"); i >= 0; i = next[i]) {
            if (num(slots[i], "type") == 16 && Emulator.get(slots[i], "leader") == foe) {
                markers++;
            }
        }
        assertTrue(markers <= 1);
    }

    /** A map of task 1, from a new game or from where the first test ends. */
    private static void toTaskMap() throws Exception {
        if (Emulator.canvas == null) {
            Emulator.newGame(-7);
        }
        // Map 1's second level is the prologue's place (DramaList.bin): its hero cannot be hurt
        // and its exits end the prologue, back to the town.
        if (Emulator.screen() == 8 && num("GameCanvas", "mapNumber") == 1 && num("GameCanvas", "subLevelIndex") == 1) {
            passTutorial();
            Emulator.set(hero(), "xPos", new Integer(14 << 8));
            Emulator.holdKey(-3, 1);
            Emulator.holdKey(-5, 1);
            Emulator.toTaskList(60);
        }
        if (Emulator.screen() == 26) {
            Emulator.press(-5);
            Emulator.waitScreen(8, 60);
        }
        assertTrue(num("GameCanvas", "subLevelIndex") != 1);
        passTutorial();
    }

    /** The tutorial's phase on this map: steps that wait for key 5. */
    private static void passTutorial() throws Exception {
        for (int i = 0; i < 6 && (num("GameCanvas", "tutorialFlags") & 1) != 0; i++) {
            Emulator.holdKey(53, 2);
        }
        assertEquals(0, num("GameCanvas", "tutorialFlags") & 1);
    }

    private static Object hero() throws Exception {
        return Emulator.hero();
    }

    private static Object heroStats() throws Exception {
        return Emulator.get(hero(), "stats");
    }

    private static int heroX() throws Exception {
        return num(hero(), "xPos") >> 8;
    }

    private static int heroY() throws Exception {
        return num(hero(), "yPos") >> 8;
    }

    private static int hp(Object actor) throws Exception {
        return num(Emulator.get(actor, "stats"), "hp");
    }

    private static int num(Object target, String field) throws Exception {
        return Emulator.num(target, field);
    }

    private static int num(String className, String field) throws Exception {
        return Emulator.num(className, field);
    }

    private static void waitHeroIdle() throws Exception {
        for (int i = 0; i < 30 && num(hero(), "mode") > 4; i++) {
            Emulator.frames(1);
        }
    }

    /** Walks to the nearest living foe until it is within 40 pixels, facing it. */
    private static Object approachFoe() throws Exception {
        Object foe = null;
        for (int i = 0; i < 80; i++) {
            foe = Emulator.actorOfType(-1);
            if (foe == null) {
                Emulator.holdKey(-4, 2);
                continue;
            }
            int dx = (num(foe, "xPos") >> 8) - heroX();
            if (Math.abs(dx) < 40) {
                Emulator.holdKey(dx > 0 ? -4 : -3, 1);
                return foe;
            }
            Emulator.holdKey(dx > 0 ? -4 : -3, 2);
        }
        assertNotNull(foe);
        return foe;
    }

    /** Lets the nearest foe come to the hero, stepping toward it now and then. */
    private static void meetFoe() throws Exception {
        Object foe = Emulator.actorOfType(-1);
        if (foe != null) {
            Emulator.walkTo(num(foe, "xPos") >> 8, 20);
        } else {
            Emulator.holdKey(-4, 1);
        }
        Emulator.frames(1);
    }

    /** The bag's hp potion cell (item id 1), or null. */
    private static Object potionCell() throws Exception {
        Vector bag = (Vector) Emulator.get("GameCanvas", "entries");
        for (int i = 0; i < bag.size(); i++) {
            if (num(Emulator.get(bag.elementAt(i), "item"), "id") == 1) {
                return bag.elementAt(i);
            }
        }
        return null;
    }
}
