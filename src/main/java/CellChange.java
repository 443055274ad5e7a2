/**
 * One cell of a map that differs from its file: GameCanvas keeps these in changedCells, applies
 * them whenever the map is loaded and writes them into the save.
 */
public final class CellChange {
   public int mapIndex;
   public int x;
   public int y;
   public int value;

   public CellChange(int mapIndex, int x, int y, int value) {
      this.mapIndex = mapIndex;
      this.x = x;
      this.y = y;
      this.value = value;
   }
}
