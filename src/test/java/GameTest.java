import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless mode and drives it by keys, as a
 * player does. Surefire forks one JVM per test class.
 */
public abstract class GameTest {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    /** A key with no game action: it only clears what a key clears. */
    static final int ANY = Canvas.KEY_NUM0;

    interface Check {
        boolean ok();
    }

    @BeforeClass
    public static void boot() {
        if (Tie.instance == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Tie"});
        }
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Displayable current() {
        return Tie.display.getCurrent();
    }

    static void waitForScreen(Displayable screen) {
        waitFor("screen " + screen, () -> current() == screen);
    }

    /** Presses a raw key code on the current screen. */
    static void key(int code) {
        Displayable screen = current();
        try {
            screen.getClass().getMethod("keyPressed", int.class).invoke(screen, code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the key of a game action (UP, DOWN, LEFT, RIGHT, FIRE) on the current screen. */
    static void press(int action) {
        key(((Canvas) current()).getKeyCode(action));
    }

    static void press(int action, int times) {
        for (int i = 0; i < times; i++) {
            press(action);
        }
    }

    /** The main menu, from the intro or the map. */
    static void toMenu() {
        GameCanvas2 splash = Tie.splashScreen;
        waitFor("intro or map", () -> current() == Tie.player || (current() == splash && splash.screenState >= 2));
        if (current() == Tie.player) {
            key(ANY);
            key(LEFT_SOFT);
            waitForScreen(splash);
        }
        if (splash.screenState == 2) {
            key(LEFT_SOFT);
        }
        waitFor("main menu", () -> splash.screenState == 3 && splash.menuReady);
    }

    static void choose(int item) {
        while (Tie.splashScreen.menuSelection > item) {
            press(UP);
        }
        while (Tie.splashScreen.menuSelection < item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** 开始游戏 from the main menu, landing on the map at script entry 0. */
    static GameCanvas newGame() {
        toMenu();
        choose(1);
        waitForScreen(Tie.player);
        return Tie.player;
    }

    /** Waits for a message on the map, then clears it with a key that does nothing else. */
    static void clearMessage() {
        waitFor("message", () -> Tie.player.messageText != null);
        key(ANY);
    }

    /** Pages an open dialog to its end by FIRE. */
    static void pageDialog(GameCanvas map) {
        waitFor("dialog", () -> map.dialogPages != null);
        for (int i = 0; i < 20 && map.dialogOpen; i++) {
            press(FIRE);
        }
    }

    /** From the start of a new game to Map2, picking up the 济命丹 on the way. */
    static void toMap2() {
        press(DOWN, 4);
        press(LEFT, 2);
        clearMessage();
        press(RIGHT, 13);
        waitFor("Map2", () -> "Map2".equals(Tie.player.mapName));
    }

    /** Walks on Map2's grass until a random battle starts. */
    static BattleCanvas meetWolf() {
        press(DOWN);
        for (int i = 0; i < 400 && current() != Tie.battleCanvas; i++) {
            press(i % 2 == 0 ? DOWN : UP);
        }
        waitForScreen(Tie.battleCanvas);
        return Tie.battleCanvas;
    }

    /** Chooses the battle menu entry and waits for the turn to end. */
    static void battle(int entry) {
        BattleCanvas b = Tie.battleCanvas;
        waitFor("battle keys", () -> current() == b && !CountdownTask.running);
        while (b.menuIndex != entry) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("turn", () -> !CountdownTask.running);
    }
}
