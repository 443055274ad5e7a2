/*
 * Runs the load and save entries of the main menu, first without a game and then with one. The
 * game is saved twice, and loading over a fresh game must restore the second save. snapshot()
 * packs the map, place, facing, stats, equipment, skill and item lists and story step into one
 * string, so one comparison covers them all.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Saving and loading through the main menu, in the emulator's memory RMS of a fresh JVM. */
public class SaveLoadTest extends GameTest {

    private static String popupAfter(int item) {
        choose(item);
        String popup = Tie.splashScreen.popupMessage;
        key(ANY);
        return popup;
    }

    private static String snapshot(GameCanvas map) {
        return map.mapName + " " + map.playerX + "," + map.playerY + " " + map.facing + " hp" + map.hp
                + " mp" + map.mp + " exp" + map.exp + " gold" + map.gold + " " + map.weaponIndex + "/"
                + map.armorIndex + " " + map.skillIds + map.itemIds + map.itemCounts + " story" + map.storyStep;
    }

    @Test
    public void secondSaveComesBackWithItsMapPlaceStatsCellsAndStoryStep() {
        toMenu();
        // Entry 2 with nothing saved, and entry 3 before any game, only show a popup.
        assertEquals("没有已存储的游戏\n    按任意键返回", popupAfter(2));
        assertEquals("您现在还没有进行游戏\n    按任意键返回", popupAfter(3));

        GameCanvas map = newGame();
        press(DOWN, 2);
        press(LEFT, 2);
        key(ANY);
        press(DOWN, 5);
        press(RIGHT, 7);
        press(UP);
        waitFor("dialog after the story", () -> map.dialogOpen);
        pageDialog(map);
        map.hp = 40;
        map.mp = 20;
        map.exp = 100;
        map.weaponIndex = 5;
        map.armorIndex = 8;
        map.skillIds.addElement(Integer.valueOf(1));
        map.addItem(2, 3);
        toMenu();
        assertEquals("游戏已保存\n    按任意键返回", popupAfter(3));

        choose(0);
        waitForScreen(map);
        // Continue, then walk to Map2 at (2,7), so the second save differs from the first in map
        // and place.
        press(UP, 4);
        press(RIGHT, 14);
        String saved = snapshot(map);
        assertEquals("Map2 2,7 8 hp40 mp20 exp100 gold50 5/8 [0, 1][0, 2][0, 3] story1", saved);
        toMenu();
        assertEquals("游戏已保存\n    按任意键返回", popupAfter(3));

        newGame();
        // A new game gives (1,5) back its value from the map file, and the loaded save must set
        // the emptied cell to 9 again.
        assertEquals(43309, GameCanvas.mapData[1][5]);
        toMenu();
        choose(2);
        waitForScreen(map);
        assertEquals(saved, snapshot(map));
        press(LEFT, 2);
        assertEquals("Map1", map.mapName);
        assertEquals(9, GameCanvas.mapData[1][5]);
    }
}
