/**
 * One cell of a map that differs from its file: GameCanvas keeps these in changedCells, applies
 * them whenever the map is loaded and writes them into the save.
 */
public final class CellChange {
   public int mapIndex;
   public int row;
   public int column;
   public int value;

   public CellChange(int mapIndex, int row, int column, int value) {
      this.mapIndex = mapIndex;
      this.row = row;
      this.column = column;
      this.value = value;
   }
}
