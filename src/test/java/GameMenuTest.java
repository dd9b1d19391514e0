import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu (25 in the hub, 9 on a map) and its status, bag and equipment pages. The bag and
 * equipment tests run on the first map, then the status test and a discard from the bag, in the hub.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    private static Object hero;

    /** Starts a new game and plays the two tutorial steps of the first map. */
    private static void onMap() throws Exception {
        if (hero != null) {
            return;
        }
        Emulator.newGame(-6);
        Emulator.frames(10);
        key(-5);
        key(-5);
        hero = ((Object[]) Emulator.get("GameCanvas", "heroes"))[0];
    }

    private static void key(int code) throws Exception {
        Emulator.press(code);
        Emulator.frames(1);
    }

    private static int num(Object target, String field) throws Exception {
        return ((Number) Emulator.get(target, field)).intValue();
    }

    private static void setHp(int hp) throws Exception {
        Field f = hero.getClass().getDeclaredField("hp");
        f.setAccessible(true);
        f.setInt(hero, hp);
    }

    /** Adds items by Item.table index through the game's own addToBag. */
    private static void addToBag(int index, int times) throws Exception {
        addToBag(((Object[]) Emulator.get("Item", "table"))[index], times);
    }

    /** A copy of the Item.table entry, as a drop is one. */
    private static Object drop(int index) throws Exception {
        Constructor copy = Emulator.type("Item").getDeclaredConstructor(new Class[] {Emulator.type("Item")});
        copy.setAccessible(true);
        return copy.newInstance(new Object[] {((Object[]) Emulator.get("Item", "table"))[index]});
    }

    private static void addToBag(Object item, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.call("GameCanvas", "addToBag", new Class[] {Emulator.type("Item")}, new Object[] {item});
        }
    }

    /** From the game menu's bag tab: the bag's equipment tab, the sword in this column, discard. */
    private static void discardSword(int column) throws Exception {
        key(-5);
        Emulator.waitScreen(31, 5);
        key(-4); // equipment tab of the bag
        key(-2);
        for (int i = 0; i < column; i++) {
            key(-4);
        }
        key(-5);
        key(-2); // discard
        key(-5);
    }

    /** Count of the bag cells holding the item with this id, and their total count. */
    private static int[] bag(int id) throws Exception {
        Vector entries = (Vector) Emulator.get("GameCanvas", "entries");
        int[] found = new int[2];
        for (int i = 0; i < entries.size(); i++) {
            Object cell = entries.elementAt(i);
            if (num(Emulator.get(cell, "item"), "id") == id) {
                found[0]++;
                found[1] += num(cell, "count");
            }
        }
        return found;
    }

    @Test
    public void a_bagUsesAPotionPutsItInAQuickSlotAndDiscards() throws Exception {
        onMap();
        addToBag(0, 4); // hp potion, id 1
        setHp(10);
        key(-7);
        Emulator.waitScreen(9, 5);
        key(-4); // bag tab
        key(-5);
        Emulator.waitScreen(31, 5);
        key(-2); // into the grid, first cell
        key(-5); // popup
        key(-5); // use
        assertTrue(num(hero, "hp") > 10);
        assertEquals(3, bag(1)[1]);

        key(-5);
        key(-2);
        key(-2); // put in a quick slot
        key(-5);
        assertEquals(3, num("GameCanvas", "bagMode"));
        key(-5); // the first slot, key 1

        key(-5);
        key(-2);
        key(-2);
        key(-2); // discard
        key(-5);
        assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "discardConfirm"));
        key(-4); // amount 2
        key(-5);
        assertEquals(1, bag(1)[1]);
        assertEquals(1, num("GameCanvas", "bagMode"));

        key(-7);
        key(-7);
        Emulator.waitScreen(9, 5);
        key(-7);
        Emulator.waitScreen(8, 5);
        setHp(10);
        key(49); // quick slot key 1 on the map
        assertTrue(num(hero, "hp") > 10);
        assertEquals(0, bag(1)[0]);
    }

    private static int num(String className, String field) throws Exception {
        return ((Number) Emulator.get(className, field)).intValue();
    }

    @Test
    public void b_equipmentEquipsAndRemovesASword() throws Exception {
        onMap();
        // two swords, id 9, one cell each, with the skill power and crit chance bonuses a drop may roll
        Object sword = drop(8);
        Emulator.set(sword, "bonuses", new short[] {0, 0, 0, 0, 5, 0, 3, 0});
        addToBag(sword, 2);
        int attack = num(hero, "atkPower");
        int skillPower = num(hero, "skillPower");
        int critChance = num(hero, "critChance");
        key(-7);
        Emulator.waitScreen(9, 5);
        key(-3);
        key(-3);
        key(-3);
        key(-4);
        key(-4); // equipment tab
        key(-5);
        Emulator.waitScreen(39, 5);
        key(-5); // hero 0
        key(-5); // slot 0, the weapon
        key(-5); // choose
        key(-5); // the first sword of the grid
        assertTrue(num(hero, "atkPower") > attack);
        assertEquals(skillPower + 5, num(hero, "skillPower"));
        assertEquals(critChance + 3, num(hero, "critChance"));
        assertEquals(1, bag(9)[0]);

        // The spare sword is the item worn: the bag refuses to discard it.
        key(-7);
        key(-7);
        Emulator.waitScreen(25, 5);
        key(-3); // bag tab
        discardSword(0);
        assertEquals(1, bag(9)[0]);
        Vector effects = (Vector) Emulator.get("GameCanvas", "effects");
        Object notice = effects.lastElement();
        assertEquals(7, num(notice, "kind"));
        assertEquals(16, num(notice, "textIndex"));
        key(-5); // dismiss the notice
        key(-7);
        key(-7);
        Emulator.waitScreen(9, 5);

        key(-4);
        key(-5);
        Emulator.waitScreen(39, 5);
        key(-5);
        key(-5); // the occupied weapon slot
        key(-5); // remove
        assertEquals(attack, num(hero, "atkPower"));
        assertEquals(skillPower, num(hero, "skillPower"));
        assertEquals(2, bag(9)[0]);
        key(-7);
        key(-7);
        Emulator.waitScreen(25, 5);
        key(-7);
        Emulator.waitScreen(8, 5);
    }

    @Test
    public void c_statusInTheHubSpendsAPoint() throws Exception {
        onMap();
        Emulator.call("GameCanvas", "setPendingStage", new Class[] {int.class, int.class},
                new Object[] {new Integer(0), new Integer(0)});
        // The town's task list; its right soft key is the game menu.
        Emulator.toTaskList(60);
        assertEquals(0, num("GameCanvas", "mapNumber"));
        Field points = hero.getClass().getDeclaredField("statPoints");
        points.setAccessible(true);
        points.setShort(hero, (short) 2);
        int hpLimit = num(hero, "hpLimit");
        Emulator.frames(5);
        key(-7);
        Emulator.waitScreen(25, 5);
        key(-5); // status tab
        Emulator.waitScreen(30, 5);
        key(-5); // strength
        assertEquals(1, num(hero, "attack"));
        assertEquals(hpLimit + 10, num(hero, "hpLimit"));
        key(-2);
        key(-5); // vitality
        assertEquals(1, num(hero, "defense"));
        assertEquals(0, num(hero, "statPoints"));
        key(-5); // no point left
        assertEquals(1, num(hero, "defense"));
        key(-7);
        Emulator.waitScreen(25, 5);
        key(-7);
        Emulator.waitScreen(8, 5);
    }

    @Test
    public void d_bagDiscardsTheChosenSwordAlone() throws Exception {
        onMap();
        // three drops of the same sword, each its own copy; the bag holds them alone
        Vector entries = (Vector) Emulator.get("GameCanvas", "entries");
        entries.removeAllElements();
        Object[] swords = new Object[3];
        for (int i = 0; i < 3; i++) {
            swords[i] = drop(8);
            addToBag(swords[i], 1);
        }
        Emulator.toTaskList(60); // the town's task list; its right soft key is the game menu
        key(-7);
        Emulator.waitScreen(25, 5);
        key(-4); // bag tab
        discardSword(1); // the second sword
        assertEquals(2, entries.size());
        assertSame(swords[0], Emulator.get(entries.elementAt(0), "item"));
        assertSame(swords[2], Emulator.get(entries.elementAt(1), "item"));
        key(-7);
        key(-7);
        Emulator.waitScreen(25, 5);
    }
}
