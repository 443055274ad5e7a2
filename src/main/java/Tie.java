/*
 * Serves as the MIDlet entry point and keeps static references to the display, the player canvas,
 * the battle canvas, the menu and the event script, which the other classes reach through this
 * class. The constructor builds the script, the player and the splash screen; startApp then builds
 * the battle canvas, gets the display and shows the splash. It also holds helpers for text
 * wrapping, random ranges and digit reordering.
 */
import com.nokia.mid.sound.Sound;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Tie extends MIDlet {

    public static String title = "";
    public static BattleCanvas battleCanvas;
    public static EventScript eventScript;
    public static GameCanvas player;
    public static GameCanvas2 splashScreen;
    public static MenuCanvas menuCanvas;
    public static Tie instance;
    public static Display display;
    public static boolean ready = false;
    public static Sound sound;
    private static Random random;

    public Tie() {
        instance = this;
        eventScript = new EventScript();
        player = new GameCanvas();
        splashScreen = new GameCanvas2();
        random = new Random();
    }

    public static final void quit(boolean flag) {
        if (sound != null) {
            sound = null;
        }
        instance.notifyDestroyed();
    }

    // Splits the text into lines no wider than maxWidth, also breaking at '\n'.
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector(10, 5);
        StringBuffer line = new StringBuffer();
        int length = text.length();
        int index;
        for (index = 0; index < length; index++) {
            char ch = text.charAt(index);
            if (ch == '\n') {
                lines.addElement(line.toString());
                line.delete(0, line.length());
            } else {
                // A line is ended just before the character that would push its width past
                // maxWidth.
                if (font.stringWidth(line.toString()) + font.charWidth(ch) > maxWidth) {
                    lines.addElement(line.toString());
                    line.delete(0, line.length());
                }
                line.append(ch);
            }
        }
        if ((index == length) && (line.length() > 0)) {
            lines.addElement(line.toString());
        }
        int count;
        if ((count = lines.size()) > 0) {
            String[] result = new String[count];
            for (int i = 0; i < count; i++) {
                result[i] = ((String) lines.elementAt(i));
            }
            return result;
        }
        // Returns null only when text is empty; a lone '\n' still yields one empty line.
        return null;
    }

    public static final int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        }
        // The result runs from min up to max - 1; for example, (3, 7) gives 3 to 6, and equal
        // bounds return min.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Reads 12 digits as three groups of four into the columns of a 4x3 grid, then writes the grid
     * out row by row, so input position j*4+i moves to output i*3+j. For example, "123456789012"
     * becomes "159260371482". Input shorter than 12 characters or holding a non-digit throws.
     */
    public static final String transposeDigits(String digits) {
        int[][] grid = new int[4][3];
        StringBuffer buffer = new StringBuffer();
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 4; i++) {
                grid[i][j] = Integer.parseInt(digits.substring(j * 4 + i, j * 4 + 1 + i));
            }
        }
        for (int k = 0; k < 4; k++) {
            for (int m = 0; m < 3; m++) {
                buffer.append(String.valueOf(grid[k][m]));
            }
        }
        return buffer.toString();
    }

    public final void startApp() {
        battleCanvas = new BattleCanvas(instance);
        display = Display.getDisplay(instance);
        // The flag is set before the splash is shown, so it is already in place when the splash is
        // displayed.
        GameCanvas2.resumed = true;
        Tie.setScreen(splashScreen);
        splashScreen.loadText();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static final void setScreen(Displayable disp) {
        display.setCurrent(disp);
    }
}
