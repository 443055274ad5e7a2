/*
 * Shows a full-screen pause banner, and the first key press turns it into a detail page. That page
 * shows the hero name and icon, then the wrapped text. On the detail page, the left soft key opens
 * the item menu and the right soft key returns to the parent screen. Other keys page the selection
 * by visibleRows. The detailView flag is static and is cleared whenever the canvas is hidden, so
 * every showing starts at the banner. layout() sets visibleRows and listY and should run before
 * paging or drawing the detail page.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PauseCanvas extends FullCanvas {
   /**
    * Width and height are read once at construction and used for text wrapping and the detail
    * page; the banner asks for its size again at paint time.
    */
   private int width = this.getWidth();
   private int height = this.getHeight();
   public String[] lines;
   public Font font;
   public int textWidth;
   public int margin;
   public int listY;
   public int visibleRows;
   public int selected;
   public Displayable parent;
   public static boolean detailView = false;

   public PauseCanvas(String text, Displayable parent) {
      this.margin = 13;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Wrapping leaves 8 pixels of slack. lines[0] is drawn beside the hero name, and the
      // remaining lines are drawn as label/value pairs.
      this.textWidth = this.width - 8;
      this.lines = Tie.wrapText(text, this.font, this.textWidth);
      this.parent = parent;
   }

   public final void showNotify() {
   }

   public final void hideNotify() {
      // Reset here so that the next time the canvas is shown it starts at the banner again.
      detailView = false;
   }

   public final void paint(Graphics g) {
      if(!detailView) {
         int color = g.getColor();
         g.setFont(this.font);
         g.setColor(0);
         // The dark band covers the middle third of the screen; a height of 208 gives a band from
         // y 69 that is 69 pixels tall.
         g.fillRect(0, this.getHeight() / 3, this.getWidth(), this.getHeight() / 3);
         g.fillRect(0, this.getHeight() - this.font.getHeight() - 3, this.getWidth(), this.font.getHeight() + 3);
         g.setColor(255, 255, 255);
         g.drawString("暂停", this.getWidth() / 2, (this.getHeight() - this.font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
         g.drawString("继续", 1, this.getHeight() - this.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
         g.setColor(color);
      } else {
         g.setColor(113, 26, 24);
         g.fillRect(0, 0, this.width, this.height);
         g.setColor(255, 195, 163);
         g.fillRect(11, 8, 154, 173);
         g.setColor(0xFFFFFF);
         g.drawRect(11, 8, 154, 42);
         g.drawRect(11, 50, 154, 131);
         g.drawRect(11, 8, 14, 7);
         g.drawRect(11, 8, 7, 14);
         g.drawRect(151, 8, 14, 7);
         g.drawRect(158, 8, 7, 14);
         g.setColor(0);
         // The clip offset against the image origin (35−30, 12−0) shows only a 28×34 piece of the
         // icon image, starting at (5, 12) inside it.
         g.setClip(35, 12, 28, 34);
         g.drawImage(BattleCanvas.hudIconImage, 30, 0, Graphics.TOP | Graphics.LEFT);
         // The full clip is restored so that the text below is not cut to the icon window.
         g.setClip(0, 0, this.width, this.height);
         g.setFont(this.font);
         g.drawString(GameCanvas.heroName, 74, 12, Graphics.TOP | Graphics.LEFT);
         g.drawString(this.lines[0], 74, 12 + this.font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
         // listY comes from layout(), which fixes it at 52, just under the header box that ends at
         // y 50.
         int y = this.listY;

         // remaining lines are drawn in pairs: left-aligned label, right-aligned value
         for(int i = 1; i < this.lines.length; i += 2) {
            g.drawString(this.lines[i], this.margin, y, Graphics.TOP | Graphics.LEFT);
            // an even number of lines leaves the last label without a value
            if(i + 1 < this.lines.length) {
               g.drawString(this.lines[i + 1], this.width - this.margin, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += this.font.getHeight();
         }

         g.drawString("道具", 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString("返回", this.width, this.height, Graphics.BOTTOM | Graphics.RIGHT);
      }

   }

   public final void keyPressed(int keyCode) {
      this.handleKey(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      this.handleKey(keyCode);
   }

   private final void handleKey(int keyCode) {
      if(!detailView) {
         // The first key press of any kind only switches pages and does nothing else.
         detailView = true;
         this.repaint();
         this.serviceRepaints();
      } else {
         // Soft keys are checked before game actions. -6 frees the map images and opens the menu
         // in mode 3 as a non-shop menu.
         if(keyCode == -6) {
            Tie.player.unloadImages();
            Tie.menuCanvas = new MenuCanvas(Tie.player, 3);
            Tie.menuCanvas.inShop = false;
            MenuCanvas.resumed = true;
            Tie.setScreen(Tie.menuCanvas);
            return;
         }

         if(keyCode == -7) {
            GameCanvas.resumed = true;
            Tie.display.setCurrent(this.parent);
            return;
         }

         switch(this.getGameAction(keyCode)) {
         // UP and DOWN move by a page. A move down that would pass the last line is undone rather
         // than clamped.
         case Canvas.UP:
            this.selected -= this.visibleRows;
            if(this.selected < 0) {
               this.selected = 0;
            }
            break;
         // With 10 lines and visibleRows 8, selected goes from 0 to 8, and a second press would
         // reach 16, so it stays at 8.
         case Canvas.DOWN:
            int previous = this.selected;
            this.selected += this.visibleRows;
            if(this.selected >= this.lines.length) {
               this.selected = previous;
            }
            break;
         default:
            break;
         }

         this.repaint();
         this.serviceRepaints();
      }

   }

   public final void layout() {
      int fontHeight = this.font.getHeight();
      // Two rows are kept back for the header and soft-key labels; a height of 208 with a 16-pixel
      // font gives 13 − 2 = 11 rows.
      this.visibleRows = this.height / fontHeight;
      this.visibleRows -= 2;
      this.listY = (this.height - this.visibleRows * fontHeight) / 2;
      this.listY -= fontHeight - 4;
      this.listY = 52;
      // Each layout starts the selection back at the first line.
      this.selected = 0;
   }
}
