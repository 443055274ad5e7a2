/*
 * Drives battle timing on the shared battle canvas. In blocking mode, each run processes one turn
 * and holds the static running flag true while it does. In non-blocking mode, each run advances
 * the skill animation frame and repaints. When the frame reaches total, it ends the animation,
 * processes a turn and cancels itself.
 */
import java.util.TimerTask;

public final class CountdownTask extends TimerTask {
   public int remaining;
   public int total;
   public static boolean running = false;
   public boolean blocking = true;

   public CountdownTask(int frames, boolean blocking) {
      this.remaining = frames;
      this.blocking = blocking;
      this.total = frames;
   }

   public final void run() {
      if(this.blocking) {
         running = true;
         Tie.battleCanvas.processTurn();
         running = false;
      } else {
         Tie.battleCanvas.skillFrame = this.elapsed();
         if(Tie.battleCanvas.skillFrame >= this.total) {
            Tie.battleCanvas.skillFrame = 0;
            Tie.battleCanvas.inSkillAnimation = false;
            Tie.battleCanvas.processTurn();
            running = false;
            this.cancel();
         }

         Tie.battleCanvas.repaint();
         Tie.battleCanvas.serviceRepaints();
      }
   }

   /**
    * Each call uses up one frame and returns how many have passed, so with total 5 the calls
    * return 1, 2, 3, 4, 5.
    */
   public final int elapsed() {
      --this.remaining;
      return this.total - this.remaining;
   }
}
