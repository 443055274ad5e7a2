import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Holds every entry read from "/p" at construction. trigger() fills queue and execute() runs the
 * entry at position. A position of -1 means nothing is pending.
 */
public final class EventScript {
   public Vector entries;
   public Vector queue;
   public int position;
   public int x;
   public int y;

   public EventScript() {
      this.entries = new Vector(20, 10);
      this.loadScript("/p");
      this.position = -1;
   }

   public final void reset() {
      if(this.queue != null && this.queue.size() > 0) {
         this.queue.removeAllElements();
      }

      this.position = -1;
   }

   public final boolean hasPending() {
      // True only while position points inside the queue. reset() sets it to -1, which makes this
      // false.
      return this.position >= 0 && this.position < this.queue.size();
   }

   /**
    * Each non-blank line not starting with '#' becomes one entry, appended after any already
    * loaded. The queue is replaced with a fresh empty one on every call.
    */
   public final void loadScript(String path) {
      LineReader reader = new LineReader(path);
      String line;
      while((line = reader.readLine()) != null) {
         String trimmed = line.trim();
         // blank lines and lines starting with '#' are skipped
         if(trimmed.length() != 0 && !trimmed.startsWith("#")) {
            this.entries.addElement(new ScriptEntry(trimmed));
         }
      }

      reader.close();
      this.queue = new Vector(10, 5);
   }

   public final void execute() {
      // Caller must check hasPending() first, or elementAt throws for an out-of-range position.
      ScriptEntry entry = (ScriptEntry)this.queue.elementAt(this.position);
      switch(entry.type) {
      case 0:
         Tie.player.loadState(entry.argument);
         break;
      case 1:
         Tie.player.messageText = entry.argument;
         break;
      case 2: {
         // Uses the x and y stored by trigger(). For example, 123345 % 10000 gives 3345,
         // and 3345 / 100 is 33, so the cell becomes 45.
         int cell = GameCanvas.mapData[this.x][this.y] % 10000;
         // cells in the 33xx range fall back to their last two digits
         if(cell / 100 == 33) {
            cell %= 100;
         }

         // The player's stored map and the live mapData are both written so they stay in step.
         Tie.player.setCell(Tie.player.mapIndex, this.x, this.y, cell);
         GameCanvas.mapData[this.x][this.y] = cell;
         int amount = GameCanvas.parseCsvInt(entry.argument, 1);
         Tie.player.gold += amount;
         Tie.player.messageText = "发现" + amount + "两银子";
         break;
      }
      case 3: {
         // Field 1 is the item id, used directly as an index into itemNames. Field 2 is the
         // amount.
         int itemId = GameCanvas.parseCsvInt(entry.argument, 1);
         int amount = GameCanvas.parseCsvInt(entry.argument, 2);
         Tie.player.addItem(itemId, amount);
         String itemName = MenuCanvas.itemNames[itemId];
         Tie.player.messageText = "获得物品" + itemName + ".";
         int cell = GameCanvas.mapData[this.x][this.y] % 10000;
         // cells in the 33xx range fall back to their last two digits
         if(cell / 100 == 33) {
            cell %= 100;
         }

         Tie.player.setCell(Tie.player.mapIndex, this.x, this.y, cell);
         GameCanvas.mapData[this.x][this.y] = cell;
         break;
      }
      case 4:
         Tie.player.gameState = 2;
         break;
      case 5:
         Tie.player.unloadImages();
         Tie.menuCanvas = new MenuCanvas(Tie.player, 1);
         Tie.menuCanvas.inShop = true;
         MenuCanvas.resumed = true;
         Tie.setScreen(Tie.menuCanvas);
         break;
      case 6:
         Tie.player.messageText = "大门紧闭.";
         break;
      case 7:
         Tie.player.enemyTier = GameCanvas.parseCsvInt(entry.argument, 1);
         Tie.player.pendingBattle = true;
         break;
      case 8:
         Tie.player.portraitId = GameCanvas.parseCsvInt(entry.argument, 1);
         Tie.player.dialogText = GameCanvas.getCsvFieldSep(entry.argument, 2, ',');
         Tie.player.dialogOpen = true;
         Tie.player.portraitShown = true;
         break;
      case 12:
         Tie.player.hp = Tie.player.getMaxHp();
         Tie.player.mp = Tie.player.getMaxMp();
         Tie.player.messageText = "生命和内力恢复";
         break;
      case 16: {
         Tie.player.showingStory = true;
         Tie.player.playerX = GameCanvas.parseCsvInt(entry.argument, 1);
         Tie.player.playerY = GameCanvas.parseCsvInt(entry.argument, 2);
         Tie.player.facing = GameCanvas.parseCsvInt(entry.argument, 3);
         Tie.player.updateView();
         // The text is picked by storyStep before the increment below. Step 0 gets the first line,
         // step 1 the second, and later steps keep the current storyText.
         switch(Tie.player.storyStep) {
         case 0:
            Tie.player.storyText = "当天晚上－";
            break;
         case 1:
            Tie.player.storyText = "忽然间，赵师叔闯了进来－";
            break;
         default:
            break;
         }

         Tie.player.storyStep++;
         // position is advanced at the end of this call, before the task fires, so after 2.5 s the
         // task runs the following queued entry.
         // The timer is cancelled once its one task has run, which ends its thread.
         final Timer timer = new Timer();
         TimerTask storyTask = new TimerTask() {
            public final void run() {
               timer.cancel();
               if(EventScript.this.hasPending()) {
                  EventScript.this.execute();
               }

               Tie.player.showingStory = false;
               Tie.player.storyText = null;
               Tie.player.repaint();
               Tie.player.serviceRepaints();
            }
         };
         timer.schedule(storyTask, 2500L);
         break;
      }
      case 17:
         Tie.player.playerX = GameCanvas.parseCsvInt(entry.argument, 1);
         Tie.player.playerY = GameCanvas.parseCsvInt(entry.argument, 2);
         Tie.player.facing = GameCanvas.parseCsvInt(entry.argument, 3);
         Tie.player.updateView();
         break;
      case 97:
         Tie.splashScreen.screenState = 7;
         Tie.ready = false;
         Tie.player.unloadImages();
         Tie.splashScreen.loadButtonImages();
         Tie.splashScreen.loadCursorImage();
         GameCanvas2.resumed = true;
         Tie.setScreen(Tie.splashScreen);
         break;
      case 98: {
         int index = 1;

         // each '|' separated field is "map,x,y,value,keep"
         for(String change = GameCanvas.getCsvFieldSep(entry.argument, 1, '|'); change != null && !change.equals(""); change = GameCanvas.getCsvFieldSep(entry.argument, index, '|')) {
            String mapName = GameCanvas.getCsvFieldSep(change, 1, ',');
            int mapIndex = Tie.player.findMapIndex(mapName);
            int changeX = GameCanvas.parseCsvIntSep(change, 2, ',');
            int changeY = GameCanvas.parseCsvIntSep(change, 3, ',');
            int value = GameCanvas.parseCsvIntSep(change, 4, ',');
            if(GameCanvas.parseCsvIntSep(change, 5, ',') == 1) {
               Tie.player.setCell(mapIndex, changeX, changeY, value);
            }

            if(mapIndex == Tie.player.mapIndex) {
               GameCanvas.mapData[changeX][changeY] = value;
            }

            ++index;
         }

         // After 50 ms the next entry runs only if no message is showing. Otherwise nothing runs
         // here and the rest of the queue stays pending.
         final Timer timer = new Timer();
         TimerTask continueTask = new TimerTask() {
            public final void run() {
               timer.cancel();
               if(Tie.player.messageText == null) {
                  if(EventScript.this.hasPending()) {
                     EventScript.this.execute();
                  }

                  Tie.player.repaint();
                  Tie.player.serviceRepaints();
               }

            }
         };
         timer.schedule(continueTask, 50L);
         break;
      }
      default:
         break;
      }

      // Once the last queued entry has run, reset() empties the queue and sets position back to
      // -1.
      ++this.position;
      if(this.position >= this.queue.size()) {
         this.reset();
      }

   }

   /**
    * Records x and y for types 2 and 3 and queues the entry. A type 99 group is flattened
    * in order, and nested groups recurse. An unknown id returns false and leaves the queue and
    * position unchanged.
    */
   public final boolean trigger(int id, int x, int y) {
      this.x = x;
      this.y = y;
      ScriptEntry entry = this.findEntry(id);
      if(entry != null) {
         int childId;
         // type 99 is a group listing the ids of other entries
         if(entry.type == 99) {
            // The list ends at the first field that parses as -1. Ids with no matching entry are
            // skipped.
            for(int field = 1; (childId = GameCanvas.parseCsvInt(entry.argument, field)) != -1; ++field) {
               ScriptEntry child = this.findEntry(childId);
               if(child != null) {
                  if(child.type == 99) {
                     this.trigger(child.id, x, y);
                  } else {
                     this.queue.addElement(child);
                  }
               }
            }
         } else {
            this.queue.addElement(entry);
         }

         // Set to 0 even when new entries were appended to a non-empty queue, so execution
         // restarts from its first element.
         this.position = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear scan where the first entry with the id wins on duplicates. Returns null if none
    * matches.
    */
   public final ScriptEntry findEntry(int id) {
      int count = this.entries.size();

      for(int i = 0; i < count; ++i) {
         ScriptEntry entry;
         if((entry = (ScriptEntry)this.entries.elementAt(i)).id == id) {
            return entry;
         }
      }

      return null;
   }
}
