import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The shop from the task list: left soft opens it (27), buy (41) or sell (42), a tab, its first
 * item, "trade", an amount, confirm. Money is the first hero's expTotal; a potion costs 20.
 */
public class ShopTest {
    @Test
    public void buysTwoPotionsAndSellsOne() throws Exception {
        openTrade(-3, 0); // buy
        int money = 1000;
        setMoney(money);
        int held = potions();
        Emulator.press(-4); // amount 2
        Emulator.press(-5);
        int price = ((Integer) Emulator.get(potion(), "price")).intValue();
        assertEquals(money - 2 * price, money());
        assertEquals(held + 2, potions());
        Emulator.press(-5); // dismisses the notice

        openTrade(-4, 0); // sell
        Emulator.press(-5); // amount 1
        assertEquals(money - 2 * price + price / 10, money());
        assertEquals(held + 1, potions());
    }

    @Test
    public void tooLittleMoneyRefusesAndChangesNothing() throws Exception {
        openTrade(-3, 0);
        setMoney(19);
        int before = potions();
        Emulator.press(-5);
        assertTrue(((Boolean) Emulator.get("GameCanvas", "moneyShort")).booleanValue()); // the notice
        assertEquals(19, money());
        assertEquals(before, potions());
    }

    @Test
    public void aStackOver999Refuses() throws Exception {
        openTrade(-3, 0);
        setMoney(1000);
        Emulator.press(-5); // one potion, so the bag holds a stack
        Field count = potionCell().getClass().getDeclaredField("count");
        count.setAccessible(true);
        count.setInt(potionCell(), 999);
        Emulator.press(-5); // dismisses the notice
        openTrade(-3, 0);
        Emulator.press(-5);
        int held = potions();
        count.setInt(potionCell(), 1);
        assertEquals(999, held);
        assertEquals(1000 - 20, money());
    }

    @Test
    public void theCopyThatFillsTheEquipmentTabIsPaidFor() throws Exception {
        // the equipment tab holds 78 cells: 76 swords already, so the second of two bought fills it
        toTaskList();
        Vector bag = (Vector) Emulator.get("GameCanvas", "entries");
        Vector before = (Vector) bag.clone();
        Object sword = ((Object[]) Emulator.get("Item", "table"))[8];
        Emulator.call("GameCanvas", "addToBag", new Class[] {Emulator.type("Item")}, new Object[] {sword});
        Object cell = Emulator.call("GameCanvas", "findEntryById", new Class[] {int.class}, new Object[] {new Integer(9)});
        for (int i = 1; i < 76; i++) {
            bag.addElement(cell); // the one sword's cell stands for all 76
        }
        openTrade(-3, 1); // buy, the equipment tab: the sword
        setMoney(1000);
        Emulator.press(-4); // amount 2
        Emulator.press(-5);
        int added = bag.size() - before.size();
        bag.retainAll(before);
        Emulator.press(-5); // ends the trade
        toTaskList();
        Emulator.press(-5); // dismisses the full tab's notice
        assertEquals(78, added);
        assertEquals(1000 - 2 * ((Integer) Emulator.get(sword, "price")).intValue(), money());
    }

    /**
     * From the task list (reached from a new game's first map sent back to the hub) into the trade
     * panel of the first item of the tab (0 the first, 1 the equipment).
     */
    private static void openTrade(int side, int tab) throws Exception {
        toTaskList();
        Emulator.press(-6); // task list: shop
        Emulator.waitScreen(27, 5);
        Emulator.press(side); // buy (left) or sell (right)
        Emulator.press(-5);
        Emulator.waitScreen(side == -3 ? 41 : 42, 5);
        for (int i = 0; i < tab; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-2); // into the grid
        Emulator.press(-5); // first item: options
        Emulator.press(-2); // "trade"
        Emulator.press(-5);
        assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "tradeOpen"));
    }

    private static void toTaskList() throws Exception {
        if (Emulator.canvas == null) {
            Emulator.newGame(-7);
            // back to the hub as loadSlot goes there (the first map would have to be cleared first)
            Emulator.set("GameCanvas", "mapNumber", new Integer(0));
            Emulator.set("GameCanvas", "subLevelIndex", new Integer(0));
            Emulator.call("GameCanvas", "changeScreen", new Class[] {int.class}, new Object[] {new Integer(7)});
            Emulator.toTaskList(60);
        }
        for (int i = 0; i < 8 && Emulator.screen() != 26 && Emulator.screen() != 8; i++) {
            Emulator.press(-7);
        }
        if (Emulator.screen() == 8) {
            Emulator.toTaskList(5);
        }
        Emulator.waitScreen(26, 5);
    }

    /** The bag's potion cell (item id 1), or null. */
    private static Object potionCell() throws Exception {
        Vector bag = (Vector) Emulator.get("GameCanvas", "entries");
        for (int i = 0; i < bag.size(); i++) {
            Object item = Emulator.get(bag.elementAt(i), "item");
            if (((Short) Emulator.get(item, "id")).shortValue() == 1) {
                return bag.elementAt(i);
            }
        }
        return null;
    }

    private static Object potion() throws Exception {
        return Emulator.get(potionCell(), "item");
    }

    private static int potions() throws Exception {
        Object cell = potionCell();
        return cell == null ? 0 : ((Integer) Emulator.get(cell, "count")).intValue();
    }

    private static Object hero() throws Exception {
        return ((Object[]) Emulator.get("GameCanvas", "heroes"))[0];
    }

    private static int money() throws Exception {
        return ((Integer) Emulator.get(hero(), "moneyHeld")).intValue();
    }

    private static void setMoney(int value) throws Exception {
        Field f = hero().getClass().getDeclaredField("moneyHeld");
        f.setAccessible(true);
        f.setInt(hero(), value);
    }
}
