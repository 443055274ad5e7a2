/*
 * Stand-in for the handset's own canvas extension (com.alcatelonetouchx.CanvasPlus), which no
 * registry serves. The game only asks it for the font to draw with.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Font;

public class CanvasPlus {

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
