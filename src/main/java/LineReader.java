import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a resource of the game one line at a time. The text is UTF-8; a line ends at '\n', and a
 * '\r' before it is dropped.
 */
public final class LineReader {
   private Reader reader;

   public LineReader(String path) {
      InputStream in = this.getClass().getResourceAsStream(path);
      try {
         this.reader = new InputStreamReader(in, "UTF-8");
      } catch(IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Returns the next line without its line end, or null once the resource is used up.
    */
   public final String readLine() {
      StringBuffer line = new StringBuffer();
      try {
         int ch = this.reader.read();
         if(ch == -1) {
            return null;
         }

         while(ch != -1 && ch != '\n') {
            if(ch != '\r') {
               line.append((char)ch);
            }

            ch = this.reader.read();
         }
      } catch(IOException e) {
         return null;
      }

      return line.toString();
   }

   public final void close() {
      try {
         this.reader.close();
      } catch(IOException e) {
      }
   }
}
