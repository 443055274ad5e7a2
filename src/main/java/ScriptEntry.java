/**
 * Splits one script line on '@' into its numeric id, its numeric type and a third argument field.
 */
public final class ScriptEntry {
   public int id;
   public int type;
   public String argument;

   public ScriptEntry(String line) {
      this.id = GameCanvas.parseCsvIntSep(line, 1, '@');
      this.type = GameCanvas.parseCsvIntSep(line, 2, '@');
      this.argument = GameCanvas.getCsvFieldSep(line, 3, '@');
   }
}
