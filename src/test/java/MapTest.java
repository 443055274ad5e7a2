/*
 * Walks a new game around Map1 and onto Map2 by keys and checks position, facing and scrolling. It
 * also checks what the script's events do: messages, dialogs, finds, healing, a story interlude
 * and cells changed by a script group. Positions are tile coordinates read back through assertAt,
 * and GameCanvas.mapData is indexed [x][y]. facing reads 1 after DOWN, 7 after RIGHT and 4 after
 * LEFT. Each test starts from newGame(), so its presses count from (3,3).
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A new game on the map: walking and the script's events. Map1 starts at (3,3), facing down. */
public class MapTest extends GameTest {

    private static void assertAt(GameCanvas map, int x, int y) {
        assertEquals("x", x, map.playerX);
        assertEquals("y", y, map.playerY);
    }

    @Test
    public void newGameStartsAtEntryZeroWithStartingStats() {
        GameCanvas map = newGame();
        assertEquals("Map1", map.mapName);
        assertEquals(0, map.mapIndex);
        assertAt(map, 3, 3);
        assertEquals(1, map.facing);
        assertEquals("68/68", map.hp + "/" + map.getMaxHp());
        assertEquals("36/36", map.mp + "/" + map.getMaxMp());
        assertEquals("碧水", MenuCanvas.itemNames[map.weaponIndex]);
        assertEquals("武士服", MenuCanvas.itemNames[map.armorIndex]);
        // Tie.ready is true while the map is in play, and the battle tests see it drop.
        assertTrue(Tie.ready);
    }

    @Test
    public void walkingMovesTurnsScrollsAndIsStoppedByWallsAndTheEdge() {
        GameCanvas map = newGame();
        press(RIGHT);
        assertAt(map, 4, 3);
        // One press both steps and turns: RIGHT moves and sets facing 7, and DOWN sets 1.
        assertEquals(7, map.facing);
        press(DOWN);
        assertAt(map, 4, 4);
        assertEquals(1, map.facing);
        // The view scrolls by tiles: after four more steps right, to x 8, it has moved 2 tiles.
        assertEquals(0, map.viewTileX);
        press(RIGHT, 4);
        assertAt(map, 8, 4);
        assertEquals(2, map.viewTileX);
        // Five UP presses from y 4 stop at y 0, because the top edge holds the hero.
        press(UP, 5);
        assertAt(map, 8, 0);
        // A blocked step still turns the hero, so facing becomes 7 while x stays 8.
        press(RIGHT);
        assertAt(map, 8, 0);
        assertEquals(7, map.facing);
        press(DOWN, 2);
        // Eight LEFT presses end at x 1, one tile short of the left edge.
        press(LEFT, 8);
        assertAt(map, 1, 2);
    }

    @Test
    public void messageAndClosedDoorAreShownAndClearedByAKey() {
        GameCanvas map = newGame();
        // The third UP is refused at the closed door, whose message appears while the hero stays
        // at (3,1).
        press(UP, 3);
        assertAt(map, 3, 1);
        assertEquals("大门紧闭.", map.messageText);
        // While a message is shown, a key only clears it, so this RIGHT does not move the hero.
        press(RIGHT);
        assertNull(map.messageText);
        assertAt(map, 3, 1);
        press(RIGHT);
        // FIRE shows a message for the tile the hero faces. Left alone, it clears by itself after
        // a timeout.
        press(FIRE);
        assertEquals("华山弟子当勤练剑法，不可懈怠。", map.messageText);
        waitFor("message timeout", () -> map.messageText == null);
    }

    @Test
    public void dialogIsPagedByFireWithItsPortrait() {
        GameCanvas map = newGame();
        press(RIGHT, 3);
        // dialogPages is filled a little later, once the text is wrapped, hence the wait.
        press(FIRE);
        assertTrue(map.dialogOpen);
        assertTrue(map.portraitShown);
        assertEquals(35, map.portraitId);
        waitFor("wrapped dialog", () -> map.dialogPages != null);
        assertTrue(map.dialogPages.length > 3);
        // Each FIRE moves three lines on, and the press after the last window closes. With 7
        // lines, FIRE gives scroll 3, then 6, then closes: 1 + (7 - 1) / 3 presses.
        press(FIRE);
        assertTrue(map.dialogOpen);
        assertEquals(3, map.dialogScroll);
        press(FIRE, (map.dialogPages.length - 1) / 3);
        assertFalse(map.dialogOpen);
        assertFalse(map.portraitShown);
        // Closing the dialog also hides the portrait, and the hero has not moved.
        assertAt(map, 6, 3);
    }

    @Test
    public void findsEmptyTheirCellsForGoodAndMapsChangeBothWays() {
        GameCanvas map = newGame();
        // The second LEFT meets the gold at (1,5): it is found but not stepped on, and after the
        // message that cell lets the hero through.
        press(DOWN, 2);
        press(LEFT, 2);
        assertEquals("发现50两银子", map.messageText);
        assertEquals(50, map.gold);
        key(ANY);
        press(LEFT);
        assertAt(map, 1, 5);
        press(RIGHT);
        press(DOWN, 2);
        press(LEFT);
        assertEquals("获得物品济命丹.", map.messageText);
        // Item 1 now counts 2, and its cell (1,7) now reads 9.
        assertEquals(2, map.itemCounts.elementAt(map.itemIds.indexOf(Integer.valueOf(1))));
        assertEquals(9, GameCanvas.mapData[1][7]);
        key(ANY);
        // Thirteen steps right cross into Map2 at (1,7), and one LEFT returns to Map1 at (14,7),
        // facing 4.
        press(RIGHT, 13);
        assertEquals("Map2", map.mapName);
        assertAt(map, 1, 7);
        press(LEFT);
        assertEquals("Map1", map.mapName);
        assertAt(map, 14, 7);
        assertEquals(4, map.facing);
        // Reloading Map1 keeps both emptied cells at 9 and the gold at 50, so nothing is found
        // twice.
        assertEquals(9, GameCanvas.mapData[1][5]);
        assertEquals(9, GameCanvas.mapData[1][7]);
        assertEquals(50, map.gold);
    }

    @Test
    public void healRestoresHpAndMp() {
        GameCanvas map = newGame();
        // hp and mp are set low so that the heal's return to 68 and 36 shows.
        map.hp = 3;
        map.mp = 0;
        press(DOWN, 6);
        press(LEFT, 2);
        assertEquals("生命和内力恢复", map.messageText);
        assertEquals(68, map.hp);
        assertEquals(36, map.mp);
    }

    @Test
    public void storyInterludeIsFollowedByTheQueuedDialog() {
        GameCanvas map = newGame();
        press(DOWN, 7);
        press(RIGHT, 6);
        press(UP);
        // Stepping up starts the story at storyStep 1. Keys are ignored while it shows, so RIGHT
        // leaves the hero at (2,11).
        assertTrue(map.showingStory);
        assertEquals("当天晚上－", map.storyText);
        assertEquals(1, map.storyStep);
        assertAt(map, 2, 11);
        press(RIGHT);
        assertAt(map, 2, 11);
        assertFalse(map.dialogOpen);
        // The dialog queued by the story opens by itself once the interlude ends, without a key.
        waitFor("queued dialog", () -> map.dialogOpen);
        assertFalse(map.showingStory);
        assertEquals(37, map.portraitId);
    }

    @Test
    public void moveHeroThenGroupChangesCellsBeforeItsMessage() {
        GameCanvas map = newGame();
        press(DOWN, 8);
        press(RIGHT, 7);
        press(DOWN);
        assertAt(map, 12, 3);
        assertEquals(1, map.facing);
        // The script changes cell (12,1) to 9 at once, while the group's message comes later,
        // hence the wait.
        press(UP, 2);
        assertEquals(9, GameCanvas.mapData[12][1]);
        waitFor("group's message", () -> "远处传来一声巨响，后山的石门打开了。".equals(map.messageText));
        key(ANY);
        // After the message, one UP reaches (12,1), the changed cell.
        press(UP);
        assertAt(map, 12, 1);
        press(RIGHT, 2);
        press(DOWN, 6);
        press(RIGHT);
        assertEquals("Map2", map.mapName);
        // The group also changed a Map2 cell: (20,7) reads 6, and twenty RIGHT presses carry the
        // hero past it to (21,7).
        assertEquals(6, GameCanvas.mapData[20][7]);
        press(RIGHT, 20);
        assertAt(map, 21, 7);
    }

    @Test
    public void leftSoftKeyGoesToMenuWhereContinueReturns() {
        GameCanvas map = newGame();
        press(RIGHT);
        key(LEFT_SOFT);
        waitForScreen(Tie.splashScreen);
        // Reached from the map, the menu starts at entry 0, and the cursor is on the continue
        // entry.
        assertEquals(0, Tie.splashScreen.menuStart);
        assertEquals("继续游戏", Tie.splashScreen.menuItems[Tie.splashScreen.menuSelection]);
        press(FIRE);
        waitForScreen(map);
        // resumed is set when the map comes back, and the position from before the menu is kept.
        assertTrue(GameCanvas.resumed);
        assertAt(map, 4, 3);
        press(RIGHT);
        assertAt(map, 5, 3);
    }

    @Test
    public void pauseOverlayAfterTheMapWasHiddenIsClearedByAKey() {
        GameCanvas map = newGame();
        // Showing another screen and then the map again leaves the map paused, with resumed false.
        Form other = new Form("");
        Tie.display.setCurrent(other);
        waitForScreen(other);
        Tie.display.setCurrent(map);
        waitForScreen(map);
        assertFalse(GameCanvas.resumed);
        // The first key only clears the pause, so position and facing stay as they were, and the
        // next RIGHT walks.
        press(RIGHT);
        assertTrue(GameCanvas.resumed);
        assertAt(map, 3, 3);
        assertEquals(1, map.facing);
        press(RIGHT);
        assertAt(map, 4, 3);
    }
}
