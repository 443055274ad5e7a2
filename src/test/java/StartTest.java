/*
 * Checks the intro, moving through the main menu, the two scrolling text screens and quitting, all
 * on GameCanvas2. The tests run in name order. The boot test comes first because only a fresh
 * start shows the intro at screenState 2. The quit test comes last because it ends the MIDlet, and
 * boot() starts it only while Tie.instance is null.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, main menu, help, company information and exit. The intro runs first, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    @Test
    public void bootPlaysIntroAndLeftSoftKeySkipsToMenu() {
        GameCanvas2 splash = Tie.splashScreen;
        waitFor("intro", () -> splash.screenState == 2);
        assertEquals(splash, current());
        key(LEFT_SOFT);
        // LEFT_SOFT skips the intro straight to the menu in state 3, starting at entry 1 with the
        // cursor on the start-game entry.
        assertEquals(3, splash.screenState);
        assertEquals(1, splash.menuStart);
        assertEquals("开始游戏", splash.menuItems[splash.menuSelection]);
    }

    @Test
    public void companyInfoScrollsWithinBoundsAndRightSoftKeyReturns() {
        showScreenAndScroll(5, 6);
        assertTrue(String.join("", Tie.splashScreen.creditsLines).contains("客服电话"));
        key(RIGHT_SOFT);
        assertEquals(3, Tie.splashScreen.screenState);
    }

    @Test
    public void helpScrollsWithinBoundsAndRightSoftKeyReturns() {
        showScreenAndScroll(4, 5);
        assertTrue(Tie.splashScreen.introLines.toString().contains("按键说明"));
        key(RIGHT_SOFT);
        assertEquals(3, Tie.splashScreen.screenState);
    }

    /**
     * Entries 4 and 5 open states 5 and 6. Each screen opens at maxScroll, 20 DOWN presses reach
     * minScroll and 20 UP presses go back, with scrollY kept in range after every press.
     */
    private void showScreenAndScroll(int item, int state) {
        toMenu();
        GameCanvas2 splash = Tie.splashScreen;
        choose(item);
        assertEquals(state, splash.screenState);
        assertEquals(splash.maxScroll, splash.scrollY);
        // minScroll may be the larger bound, hence the min and max.
        int low = Math.min(splash.minScroll, splash.maxScroll);
        int high = Math.max(splash.minScroll, splash.maxScroll);
        for (int i = 0; i < 40; i++) {
            press(i < 20 ? DOWN : UP);
            assertTrue(splash.scrollY >= low && splash.scrollY <= high);
            if (i == 19) {
                assertEquals(splash.minScroll, splash.scrollY);
            }
        }
        assertEquals(splash.maxScroll, splash.scrollY);
    }

    @Test
    public void menuCursorMovesWithinItsBounds() {
        toMenu();
        GameCanvas2 splash = Tie.splashScreen;
        // Unlike the battle menu, the cursor stops at the ends: UP from 1 stays at 1, and DOWN
        // stops at 6.
        press(UP, 3);
        assertEquals(1, splash.menuSelection);
        press(DOWN, 2);
        assertEquals(3, splash.menuSelection);
        press(DOWN, 10);
        assertEquals(6, splash.menuSelection);
        assertEquals(3, splash.screenState);
    }

    @Test
    public void quitEndsTheMidlet() {
        toMenu();
        // Entry 6 quits, which shows as MIDletBridge no longer reporting a Tie.
        choose(6);
        waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Tie));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Tie);
    }
}
