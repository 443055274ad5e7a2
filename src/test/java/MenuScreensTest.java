/*
 * Drives the shop, the status page and the bag by keys and checks gold, hp, attack, defence and
 * the item lists after each choice. The shop opens when the hero steps DOWN into it from the map.
 * The bag opens by RIGHT_SOFT to the status page and then LEFT_SOFT, and RIGHT_SOFT goes back to
 * the map with resumed set. itemIds and itemCounts keep a 0 at index 0, and the bag's items follow
 * it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shop, the status page and the bag. */
public class MenuScreensTest extends GameTest {

    private static MenuCanvas openShop() {
        press(DOWN);
        waitFor("shop", () -> Tie.menuCanvas != null && current() == Tie.menuCanvas);
        assertTrue(Tie.menuCanvas.inShop);
        return Tie.menuCanvas;
    }

    private static void backToMap() {
        key(RIGHT_SOFT);
        waitForScreen(Tie.player);
        assertTrue(GameCanvas.resumed);
    }

    private static MenuCanvas openBag() {
        key(RIGHT_SOFT);
        waitFor("status", () -> current() instanceof PauseCanvas);
        key(LEFT_SOFT);
        waitFor("bag", () -> Tie.menuCanvas != null && current() == Tie.menuCanvas);
        return Tie.menuCanvas;
    }

    /** Chooses the entry under the cursor and clears the message it shows. */
    private static String choose(MenuCanvas list) {
        press(FIRE);
        // The message is read before ANY clears it, since a shown message takes the next key.
        String message = list.message;
        key(ANY);
        return message;
    }

    @Test
    public void shopSellsForGoldAndRefusesWithoutEnough() {
        GameCanvas map = newGame();
        // The gold find gives 50, and after its message is cleared the walk leads to the shop.
        press(DOWN, 2);
        press(LEFT, 2);
        key(ANY);
        press(DOWN, 6);
        press(RIGHT, 3);
        MenuCanvas shop = openShop();
        // The first ware costs 10 (50 to 40) and the next costs 30 (40 to 10). With 10 left, the
        // second is refused and the gold stays.
        assertEquals("购入济命丹", choose(shop));
        assertEquals(40, map.gold);
        press(DOWN);
        assertEquals("购入回天散", choose(shop));
        assertEquals(10, map.gold);
        assertEquals("没有足够的金钱", choose(shop));
        assertEquals(10, map.gold);
        // The bought ids 1 and 2 follow the 0 at index 0.
        assertEquals("[0, 1, 2]", map.itemIds.toString());
        backToMap();
    }

    @Test
    public void statusPageShowsTheHerosValues() {
        GameCanvas map = newGame();
        key(RIGHT_SOFT);
        waitFor("status", () -> current() instanceof PauseCanvas);
        assertTrue(PauseCanvas.detailView);
        assertEquals("级别:1|生命值|68/68|内力值|36/36|攻击力|53|防御力|34|金钱|0|经验值|0|武器|碧水|装备|武士服",
                String.join("|", ((PauseCanvas) current()).lines));
        backToMap();
    }

    @Test
    public void bagUsesPotionsUpToTheMaximumAndSwapsEquipment() {
        GameCanvas map = newGame();
        assertEquals("没有物品可以使用", choose(openBag()));
        backToMap();

        // This walk picks up two of item 1, and 2000 gold pays for the two wares further down the
        // list.
        press(DOWN, 4);
        press(LEFT, 2);
        key(ANY);
        map.gold = 2000;
        press(DOWN, 4);
        press(RIGHT, 3);
        MenuCanvas shop = openShop();
        press(DOWN, 4);
        assertEquals("购入巨阙", choose(shop));
        press(DOWN, 3);
        assertEquals("购入龙王甲", choose(shop));
        backToMap();

        map.hp = 10;
        MenuCanvas bag = openBag();
        // The first potion raises 10 to the maximum of 68. The second is used up too but changes
        // nothing, so item 1 leaves the list.
        assertEquals("生命值增加", choose(bag));
        assertEquals(68, map.hp);
        choose(bag);
        assertEquals(68, map.hp);
        assertEquals("[0, 5, 8]", map.itemIds.toString());
        // Equipping swaps in place: 巨阙 lifts attack from 53 to 73 and 龙王甲 lifts defence from 34 to
        // 54. The worn items, ids 4 and 7, take the bought items' entries.
        assertEquals("装备巨阙", choose(bag));
        assertEquals(73, map.getAttack());
        assertEquals("装备龙王甲", choose(bag));
        assertEquals(54, map.getDefense());
        assertEquals("[0, 4, 7]", map.itemIds.toString());
        assertEquals("[0, 1, 1]", map.itemCounts.toString());
        backToMap();
    }
}
