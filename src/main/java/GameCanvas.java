import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Displays the location or world map
 */
public final class GameCanvas extends FullCanvas {

    /**
     * true if the next walking frame alternates to the other side
     */
    public boolean alternate;

    /**
     * The fields parsed from the last CSV line that was split
     */
    public static Vector fields = new Vector(1);

    /**
     * The size of the tiles in the map
     */
    public static int tileSize = 16;

    /**
     * The width of the map in tiles
     */
    public static int mapWidth;

    /**
     * The height of the map in tiles
     */
    public static int mapHeight;

    /**
     * The tile codes of the current map
     */
    public static int[][] mapData;

    /**
     * The current game state (title=0, game map=1)
     */
    public int gameState;

    /**
     * The width of the screen in pixels
     */
    public int screenWidth;

    /**
     * The height of the screen in pixels
     */
    public int screenHeight;

    /**
     * The number of tiles wide in the view
     */
    public int viewCols;

    /**
     * Half of the number of tiles wide in the view
     */
    public int halfViewCols;

    /**
     * The leftmost player location in tiles where the screen will scroll
     * rather than keep the player in the center of the view
     */
    public int minViewX;

    /**
     * The rightmost player location in tiles that will prevent scrolling
     */
    public int maxViewX;

    /**
     * The topmost player location in tiles where the screen will scroll
     * rather than keep the player in the center of the view
     */
    public int minViewY;

    /**
     * The bottommost player location in tiles that will prevent scrolling
     */
    public int maxViewY;

    /**
     * The number of tiles high in the view
     */
    public int viewRows;

    /**
     * Half of the number of tiles high in the view
     */
    public int halfViewRows;

    /**
     * The X column in the tile map that appears at the left edge of the view
     */
    public int viewTileX;

    /**
     * The pixel offset to the leftmost tile in the view
     */
    public int viewPixelX;

    /**
     * The Y row in the tile map that appears at the top edge of the view
     */
    public int viewTileY;

    /**
     * The pixel offset to the topmost tile in the view
     */
    public int viewPixelY;

    /**
     * The player's location on the map in tiles
     */
    public int playerX;

    /**
     * The player's location on the map in tiles
     */
    public int playerY;

    /**
     * The direction the player is facing
     */
    public int facing;

    /**
     * The text of the dialog that is currently being displayed
     */
    public String dialogText;

    /**
     * The dialog text split into lines that fit on the screen
     */
    public String[] dialogPages;

    /**
     * true if the dialog is currently being shown to the user
     */
    public boolean dialogOpen;

    /**
     * true if the actor portrait is currently displayed
     */
    public boolean portraitShown;

    /**
     * The portrait of the person currently talking
     */
    public int portraitId;

    /**
     * The font used to draw text on the screen
     */
    public Font font;

    /**
     * The index of the first dialog line that is shown
     */
    public int dialogScroll;

    public static String heroName = "纳兰逸峰";

    /**
     * The hero's current HP
     */
    public int hp;

    /**
     * The hero's current MP
     */
    public int mp;

    /**
     * The hero's current EXP
     */
    public int exp;

    /**
     * The hero's amount of GOLD
     */
    public int gold;

    /**
     * The amount of experience needed to reach the next level
     */
    public int[] expThresholds = null;

    /**
     * The maximum HP for each level
     */
    public int[] maxHp = null;

    /**
     * The maximum MP for each level
     */
    public int[] maxMp = null;

    /**
     * The ATTACK value for each level
     */
    public int[] attackBase = null;

    /**
     * The DEFENSE value for each level
     */
    public int[] defenseBase = null;

    /**
     * The number of levels defined in the arrays
     */
    public int levelCount;

    /**
     * The player's current weapon index in the item name list
     */
    public int weaponIndex;

    /**
     * The player's current armor index in the item name list
     */
    public int armorIndex;

    /**
     * The skills that the player has learned
     */
    public Vector skillIds;

    /**
     * The items in the player's bag
     */
    public Vector itemIds;

    /**
     * The number of each item in the bag
     * Values at given indices correspond to the index from itemIds
     */
    public Vector itemCounts;

    /**
     * The index of the current map
     */
    public int mapIndex;

    /**
     * The name of the last loaded map
     */
    public String mapName;

    /**
     * The names of the locations that can be displayed
     */
    public String[] mapNames = new String[]{"Map1", "Map2", "Map3", "Map4", "Map5",
            "Map6", "Map7", "Map8", "Map9", "Map10", "Map11", "Map12", "Map13"};

    /**
     * Struct to store location/world map cell changes
     */
    public Vector changedCells;

    /**
     * Used to track the battle enemy strength
     */
    public int enemyTier;

    /**
     * True if a battle should be started when the player presses a key
     */
    public boolean pendingBattle;

    /**
     * Text to display in the message bar
     */
    public String messageText;

    /**
     * The image that contains the tile images
     */
    public Image tilesImage;

    /**
     * The image that contains the sprite images
     */
    public Image objectImage;

    /**
     * The image containing the actor portraits
     */
    public Image actorImage;

    /**
     * true if the images have been loaded
     * false to free up memory to change screens
     */
    public boolean loaded;

    /**
     * The number of times the player has moved on the current map
     * Used to track when a battle should be started
     */
    public int moveCount;

    /**
     * Indicates if the player should be able to encounter enemies in battle
     */
    public boolean encounterEnabled;

    /**
     * true if the startup story line is being shown
     */
    public boolean showingStory;

    /**
     * The story line text if <code>showingStory</code> is true
     */
    public String storyText;

    /**
     * The step of the story interludes that has been reached
     */
    public byte storyStep = 0;

    /**
     * false while the pause overlay is shown; set to true once a key resumes the game
     */
    public static boolean resumed = false;

    /**
     * Instantiates a GameCanvas to display the title screen
     * The images will not be loaded yet
     */
    public GameCanvas() {
        // start out locked on the title screen
        gameState = 0;

        // get the screen size
        screenWidth = getWidth();
        screenHeight = getHeight();

        // initialize variables
        changedCells = new Vector(8);

        // initialize the level data arrays
        levelCount = 20;

        // check if the level data has already been defined
        if (expThresholds == null) {
            // create the level data arrays
            expThresholds = new int[levelCount];
            maxHp = new int[levelCount];
            maxMp = new int[levelCount];
            attackBase = new int[levelCount];
            defenseBase = new int[levelCount];

            // set initial values for the level data
            for (int i = 0; i < levelCount; i++) {
                // Threshold for leaving level index i is 5 * (i + 1)^2: 5, 20, 45, up to 2000 for
                // index 19. The other tables grow linearly: HP 68 to 220, MP 36 to 150, attack 43
                // to 100, defense 24 to 100.
                expThresholds[i] = 5 * (i + 1) * (i + 1);
                maxHp[i] = 60 + 8 * (i + 1);
                maxMp[i] = 30 + 6 * (i + 1);
                attackBase[i] = 40 + 3 * (i + 1);
                defenseBase[i] = 20 + 4 * (i + 1);
            }
        }

        // initialize the dialog pages array
        dialogText = null;
        dialogPages = null;
        dialogOpen = false;

        // load the dialog font
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // initialize the skills list
        skillIds = new Vector(1);
        // Index 0 of the skill and item lists holds a 0 placeholder. saveGame skips it for items,
        // and loadGame and newGame put it back.
        skillIds.addElement(new Integer(0));

        // initialize the items array
        itemIds = new Vector(1);
        itemIds.addElement(new Integer(0));

        // initialize the item counts array
        itemCounts = new Vector(1);
        itemCounts.addElement(new Integer(0));

        // set an invalid current map index so the map is loaded when displaying
        mapIndex = -1;

        // set the loaded flag to indicate the images are not yet loaded
        loaded = false;
        moveCount = 0;
    }

    /**
     * Reads a field of the last split CSV line
     *
     * @param fieldIndex the index of the field to read
     * @return the contents read from the field
     */
    public static final String getField(int fieldIndex) {
        String value = "";

        if (fieldIndex >= 0) {
            // An out-of-range index gives an empty string, which parseFieldInt turns into -1.
            if (fieldIndex < fields.size()) {
                value = (String) fields.elementAt(fieldIndex);
            }
        }

        return value;
    }

    /**
     * Reads a numeric field of the last split CSV line
     *
     * @param fieldIndex the zero-based field number to read
     * @return the number in the field, or -1 if the field does not contain a number
     */
    public static final int parseFieldInt(int fieldIndex) {
        int value;
        try {
            // Any text that is not a whole number, including an empty field, gives -1. A stored -1
            // cannot be told apart from a bad field.
            value = Integer.parseInt(getField(fieldIndex).trim());
        } catch (Exception e) {
            value = -1;
        }

        return value;
    }

    /**
     * Retrieves a field from the current line of a CSV file
     *
     * @param line      the CSV file line to parse
     * @param fieldIndex the one-based index of the field to find
     * @return the value of the field at the index
     */
    public static final String getCsvField(String line, int fieldIndex) {
        return getCsvFieldSep(line, fieldIndex, ',');
    }

    /**
     * Retrieves a numeric field from the current line of a CSV file
     *
     * @param line      the CSV file line to parse
     * @param fieldIndex the one-based index of the field to find
     * @return the number of the field at the index, or -1 if data is invalid
     */
    public static final int parseCsvInt(String line, int fieldIndex) {
        int value;
        try {
            value = Integer.parseInt(getCsvField(line, fieldIndex).trim());
        } catch (Exception e) {
            value = -1;
        }

        return value;
    }

    /**
     * Retrieves a numeric field from the current line of a CSV file
     *
     * @param line      the CSV file line to parse
     * @param fieldIndex  the one-based index of the field to find
     * @param separator the value separator
     * @return the number of the field at the index, or -1 if data is invalid
     */
    public static final int parseCsvIntSep(String line, int fieldIndex,
                                            char separator) {
        int value;
        try {
            value = Integer.parseInt(getCsvFieldSep(line, fieldIndex, separator)
                    .trim());
        } catch (Exception e) {
            value = -1;
        }

        return value;
    }

    /**
     * Retrieves a field from the current line of a CSV file
     *
     * @param line      the CSV file line to parse
     * @param fieldIndex  the one-based index of the field to find
     * @param separator the value separator
     * @return the value of the field at the index
     */
    public static final String getCsvFieldSep(String line, int fieldIndex,
                                               char separator) {
        int fieldValueIndex;
        int lastFieldValueIndex;
        int newFieldValueIndex = -1;
        // Fields are one-based and empty fields count. In "a,b,,d", field 3 is "" and field 4 is
        // "d". An index of 0 or less, or past the last field, returns "".
        int currentFieldIndex = 1;
        while (true) {
            lastFieldValueIndex = newFieldValueIndex + 1;
            newFieldValueIndex = line.indexOf(separator, lastFieldValueIndex);

            if (fieldIndex == currentFieldIndex) {
                if (newFieldValueIndex != -1) {
                    fieldValueIndex = newFieldValueIndex;
                } else {
                    fieldValueIndex = line.length();
                }

                return line.substring(lastFieldValueIndex, fieldValueIndex);
            } else if (newFieldValueIndex == -1) {
                return "";
            } else {
                currentFieldIndex++;
            }
        }
    }

    /**
     * Splits a line into fields separated by the given separator
     *
     * @param line      the CSV file line to parse
     * @param separator the value separator
     * @return the number of fields that were found
     */
    public static final int splitCsv(String line, char separator) {
        // Replaces the shared static field list. getField and parseFieldInt read whatever line was
        // split last.
        fields.removeAllElements();

        int value;
        int lastFieldValueIndex;
        int currentFieldIndex = 0;
        int newFieldValueIndex = -1;

        do {

            currentFieldIndex++;
            lastFieldValueIndex = newFieldValueIndex + 1;
            newFieldValueIndex = line.indexOf(separator, lastFieldValueIndex);

            if (newFieldValueIndex == -1) {
                value = line.length();
                fields.addElement(line.substring(lastFieldValueIndex, value));
                break;
            }

            fields.addElement(line.substring(lastFieldValueIndex,
                    newFieldValueIndex));
        } while (true);

        // There is always at least one field. "" gives one empty field, and "a,b," gives three
        // fields, the last empty.
        return currentFieldIndex;
    }

    /**
     * Loads the images for the active game screen
     */
    public final void loadImages() {
        // only load the images if they have not been loaded yet
        if (!loaded) {
            // get the dimensions of the screen
            screenWidth = getWidth();
            screenHeight = getHeight();

            try {
                // Each image is created only while null, so images survive unloadImages and are
                // not read again. A failed load leaves that image null, and loaded is still set,
                // so it is not retried.
                if (tilesImage == null) {
                    tilesImage = Image.createImage("/h");
                }

                if (objectImage == null) {
                    objectImage = Image.createImage("/b");
                }
                if (actorImage == null){
                    actorImage =Image.createImage("/actor.png");
                }
            } catch (Exception e) {
                // loading failed
            }

            // mark the images as loaded so they are not loaded multiple times
            loaded = true;

            // clean up any resources leftover from the loading process
            System.gc();
        }
    }

    /**
     * Called when the canvas is shown to the user
     */
    public final void showNotify() {
    }

    /**
     * Called when the canvas is hidden
     * The pause overlay is shown until the next key press
     */
    public final void hideNotify() {
        // Leaving this screen arms the pause overlay. While resumed is false, paint draws only the
        // overlay, and handleKey uses the next key just to clear it.
        resumed = false;
    }

    /**
     * Paint the screen's graphics
     *
     * @param g the graphics object to write to
     */
    public final void paint(Graphics g) {

        // While resumed is false the overlay is drawn in place of the game. Nothing else is
        // painted until a key sets resumed to true.
        if(!resumed){
            int tmpCol = g.getColor();
            g.setFont(font);
            g.setColor(0x000000);
            // Covers the middle third of the screen and a bar at the bottom for the overlay text.
            // The previous color is restored afterwards.
            g.fillRect(0, getHeight()/3, getWidth(), getHeight()/3);
            g.fillRect(0, getHeight()- font.getHeight()-3,getWidth(), font.getHeight()+3);
            g.setColor(0xFFFFFF);
            g.drawString("暂停", getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("继续", 1, getHeight() - font.getHeight()-2, Graphics.LEFT | Graphics.TOP);
            g.setColor(tmpCol);
            return ;
        }
        if (!loaded) {
            // display a loading screen until the images are loaded
            // set the background color
            g.setColor(0x5F, 0x2A, 0x0F);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // cover the background with a bar
            g.setColor(136, 106, 23);
            g.fillRect(0, (screenHeight / 2) - 10, screenWidth, 20);

            // write the application title centered on the bar
            g.setColor(226, 95, 43);
            g.setFont(font);
            g.drawString(Tie.title, screenWidth / 2,
                    (screenHeight / 2) - (font.getHeight() / 2),
                    Graphics.HCENTER | Graphics.TOP);
        } else if (showingStory) {
            // show the story line

            // prepare for writing text
            int i;
            int topY;
            int leftX;
            int rectWidth;
            int rectHeight;
            String[] lines;

            // clear the background
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // check if there is a story line to be drawn
            if (storyText != null) {
                // display the story line

                // set the text color to white
                g.setColor(0xFFFFFF);

                // split the text into lines that fit the screen
                lines = Tie.wrapText(storyText, font,
                        screenWidth - 8);

                // get the dimensions of the dialog background
                rectWidth = screenWidth - 4;
                // The box height grows with the line count and the box is anchored to the bottom.
                // With a 12-pixel font, 3 lines give (16 * 3) - 2 = 46 pixels, starting 48 pixels
                // above the bottom.
                rectHeight =
                        ((font.getHeight() + 4) * lines.length) - 2;
                leftX = 0;
                topY = screenHeight - rectHeight - 2;

                // paint a white background for the text
                g.setColor(0xFFFFFF);
                g.fillRect(0 + 2, topY, rectWidth, rectHeight);

                // paint a black border around the text area
                g.setColor(0x000000);
                g.drawRect(0 + 2, topY, rectWidth, rectHeight);

                // set the initial text position at the top-left
                topY += 1;
                leftX += 4;

                // set the font for the dialog
                g.setFont(font);

                // loop through each line of text
                for (i = 0; i < lines.length; i++) {
                    // draw a line of text
                    g.drawString(lines[i], leftX, topY,
                            Graphics.TOP | Graphics.LEFT);

                    // advance to the next line of text
                    topY += font.getHeight() + 2;
                }
            }
        } else {
            // draw the map screen


            // draw the map
            if (gameState == 1) {

                // loop through each column in the view
                for (int col = 0; col < viewCols; col++) {

                    // loop through each row in the view
                    for (int row = 0; row < viewRows; row++) {
                        // get the tile at the current map position
                        int layerTile = mapData[viewTileX + col][viewTileY + row];
                        // Same packing as canMoveTo uses. The low two digits pick the ground tile
                        // and the next two the object tile drawn over it. The event digits are not
                        // drawn.
                        int tile = layerTile % 100;
                        int objectTile = (layerTile % 10000) / 100;

                        // write the tile image at the current view location
                        int x = viewPixelX + (col * tileSize);
                        int y = viewPixelY + (row * tileSize);

                        drawTile(tile, g, x, y, Graphics.LEFT | Graphics.TOP);

                        if (objectTile > 0) {
                            drawTile(objectTile, g, x, y,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // draw the player's sprite
                drawTileSprite(facing, g, viewPixelX + ((playerX - viewTileX) * tileSize),
                        viewPixelY + ((playerY - viewTileY) * tileSize));
            }

            // clear the view clipping area
            g.setClip(0, 0, screenWidth, screenHeight);

            // check if there is a dialog open
            if (dialogOpen) {
                int rectWidth;
                int rectHeight;
                int topY;
                int leftX;
                int currentPage;
                int nextPage;

                // show the dialog
                if (dialogPages == null) {
                    // With a portrait, the text wraps 60 pixels narrower to leave room for the
                    // 60-pixel portrait at the right.
                    if (portraitShown) {
                        dialogPages = Tie.wrapText(dialogText, font,
                                screenWidth - 5 - 60);
                    } else {
                        dialogPages = Tie.wrapText(dialogText, font,
                                screenWidth - 13);
                    }

                    dialogScroll = 0;
                }

                // get the dimensions of the dialog background
                rectWidth = screenWidth - 5;
                // The box is sized for the three lines shown per dialog page.
                rectHeight = (font.getHeight() * 3) + 4 + 2;
                topY = screenHeight - rectHeight - 2;
                leftX = 0;

                // paint a light background for the text
                g.setColor(255, 224, 180);
                g.fillRect(2, topY, rectWidth, rectHeight);

                // paint a brown border around the text area
                g.setColor(147, 74, 21);
                g.drawRect(2, topY, rectWidth, rectHeight);
                g.drawRect(1, topY - 1, rectWidth + 2, rectHeight + 2);

                // set the text color to black
                g.setColor(0x000000);

                // set the initial text position at the top-left
                topY += 3;
                leftX += 9;

                // check if NPC portrait is shown
                if (portraitShown) {
                    // check if there is an actor image
                    if (actorImage != null) {
                        // draw the actor portrait at the right of the dialog
                        switch (portraitId) {
                            case 35:
                                // The actor sheet is a grid of 60-pixel cells. The clip shows one
                                // cell at the right of the dialog, and the x and y offsets pick
                                // the cell. Id 35 moves the sheet 120 pixels left, showing column
                                // 2 of row 0. Ids not listed draw no portrait.
                                g.setClip(screenWidth - 60, topY - 2, 60,
                                        60);
                                g.drawImage(actorImage, screenWidth - 60 - 120,
                                        topY - 2 - 0,
                                        Graphics.LEFT | Graphics.TOP);
                                break;

                            case 37:
                                g.setClip(screenWidth - 60, topY - 2, 60,
                                        60);
                                g.drawImage(actorImage, screenWidth - 60 - 0,
                                        topY - 2 - 0,
                                        Graphics.LEFT | Graphics.TOP);
                                break;

                            case 100:
                                g.setClip(screenWidth - 60, topY - 2, 60,
                                        60);
                                g.drawImage(actorImage, screenWidth - 60 - 60,
                                        topY - 2 - 0,
                                        Graphics.LEFT | Graphics.TOP);
                                break;

                            case 39:
                                g.setClip(screenWidth - 60, topY - 2, 60,
                                        60);
                                g.drawImage(actorImage, screenWidth - 60 - 180,
                                        topY - 2 - 0,
                                        Graphics.LEFT | Graphics.TOP);
                                break;
                            case 41:
                                g.setClip(screenWidth - 60, topY - 2, 60,
                                        60);
                                // The extra 60 pixels up select row 1 of the sheet; 41 is column 0
                                // and 43 below is column 3.
                                g.drawImage(actorImage, screenWidth - 60,
                                        topY - 2 - 60,
                                        Graphics.LEFT | Graphics.TOP);
                                break;
                            case 43:
                                g.setClip(screenWidth - 60, topY - 2, 60,
                                        60);
                                g.drawImage(actorImage, screenWidth - 60 - 180,
                                        topY - 2 - 60,
                                        Graphics.LEFT | Graphics.TOP);
                                break;
                            default:
                                System.out.println("未指定人物头像");
                                break;
                        }
                    }

                    // reset the clipping area to the full screen
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                // set the font for the dialog
                g.setFont(font);

                // draw the next three lines of text
                currentPage = dialogScroll;
                // Draws at most three lines starting at dialogScroll; fewer show on the last page.
                nextPage = dialogScroll + 3;

                for (int i = currentPage; i < dialogPages.length; i++) {
                    if (i >= nextPage) {
                        break;
                    }
                    // draw a line of text
                    g.drawString(dialogPages[i], leftX, topY,
                            Graphics.TOP | Graphics.LEFT);

                    // advance to the next line of text
                    topY += font.getHeight() + 2;
                }
            } else {
                if (messageText != null) {
                    // show the message text to the user
                    // prepare for writing text
                    int i;
                    int topY;
                    int leftX;
                    int rectWidth;
                    int rectHeight;
                    String[] lines;

                    // split the text into lines that fit the screen
                    lines = Tie.wrapText(messageText, font,
                            screenWidth - 8);

                    // get the dimensions of the dialog background
                    rectWidth = screenWidth - 4;
                    rectHeight =
                            ((font.getHeight() + 4) * lines.length) - 2;
                    leftX = 0;
                    topY = screenHeight - rectHeight - 2;

                    // paint a white background for the text
                    g.setColor(0xFFFFFF);
                    g.fillRect(0 + 2, topY, rectWidth, rectHeight);

                    // paint a black border around the text area
                    g.setColor(0x000000);
                    g.drawRect(0 + 2, topY, rectWidth, rectHeight);

                    // set the initial text position at the top-left
                    topY += 2;
                    leftX += 4;

                    // set the font for the dialog
                    g.setFont(font);

                    // loop through each line of text
                    for (i = 0; i < lines.length; i++) {
                        // draw a line of text
                        g.drawString(lines[i], leftX, topY,
                                Graphics.TOP | Graphics.LEFT);

                        // advance to the next line of text
                        topY += font.getHeight() + 2;
                    }

                    // create a task to dismiss the message after 1.5 seconds
                    final GameCanvas gameCanvas = this;
                    // Each paint while a message is shown schedules another timer, which is
                    // cancelled when its task runs. Only the first caller of hideMessage finds
                    // the message, so later ones do nothing. run executes on the timer's thread,
                    // not in paint.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        // hide the message text
                        public final void run() {
                            timer.cancel();
                            if (gameCanvas.hideMessage()) {
                                // check for a pending command
                                if (Tie.eventScript.hasPending()) {
                                    // execute the pending command
                                    Tie.eventScript.execute();
                                }

                                // repaint the screen
                                gameCanvas.repaint();
                                gameCanvas.serviceRepaints();
                            }
                        }
                    };

                    // display the message for 1.5 seconds
                    timer.schedule(task, 1500L);
                }
            }
        }
    }


    /**
     * Handles a key press
     *
     * @param keyCode the code of the key that was pressed
     */
    public final void keyPressed(int keyCode) {
        // Keys are ignored while the loading screen is shown.
        if (!loaded) {
            // ignore the key because the images are not yet loaded
        } else {
            handleKey(keyCode);
        }

    }

    /**
     * Handles a repeated key (held down)
     *
     * @param keyCode the code of the key that was pressed
     */
    public final void keyRepeated(int keyCode) {
        // check if the key press can be handled
        if (!loaded) {
            // ignore the key because the images are not yet loaded
        } else {
            handleKey(keyCode);
        }
    }

    /**
     * Handle keypresses
     *
     * @param keyCode The code of the key that was pressed
     */
    public final void handleKey(int keyCode) {

        // The first key after the canvas was hidden only dismisses the overlay. It is not also
        // taken as a move or an action.
        if(!resumed){
            resumed = true;
            repaint();
            serviceRepaints();
            return;
        }

        // ignore the user's key input if the story is being shown
        if (showingStory) {
            // ignore the key press
            return;
        }

        // A key while a message is shown hides it at once, runs any pending command, and is not
        // used for anything else.
        // hide the message immediately
        if (hideMessage()) {
            // check for a pending command
            if (Tie.eventScript.hasPending()) {
                // execute the pending command
                Tie.eventScript.execute();
            }

            // redraw the screen to erase the hidden text
            repaint();
            serviceRepaints();

            // consume this key press
            return;
        }

        // SoftKey1=-6, SoftKey2=-7
        if (keyCode == -6) {
            // Both soft keys are ignored while a script entry is pending, so the queued command is
            // not dropped by leaving the map.
            if (Tie.eventScript.hasPending())
                return;

            // loaded is cleared and the title replaced before the forced repaint, so paint shows
            // the loading bar with the wait text while the splash screen loads.
            loaded = false;
            Tie.title = "请等待......";
            repaint();
            serviceRepaints();

            Tie.splashScreen.menuStart = 0;
            Tie.splashScreen.menuSelection = 0;
            // free up memory from the game graphics
            unloadImages();
            // reload the splash screen images
            Tie.splashScreen.loadButtonImages();
            Tie.splashScreen.loadCursorImage();
            Tie.splashScreen.screenState = 3;
            GameCanvas2.resumed = true;
            Tie.setScreen(Tie.splashScreen);
            return;
        } else if (keyCode == -7) {
            if (Tie.eventScript.hasPending())
                return;
            String detail = describeStatus();
            PauseCanvas pc = new PauseCanvas(detail, this);
            pc.layout();
            PauseCanvas.detailView = true;
            Tie.setScreen(pc);

            return;
        }

        // The position checks in the movement branches run before canMoveTo. canMoveTo reads
        // mapData without bounds checks, so it must only get coordinates inside the map.
        try {
            // get the game action for the key
            int action = getGameAction(keyCode);

            // check if a dialog is open
            if (dialogOpen) {
                // advance the dialog on FIRE
                if (action == Canvas.FIRE) {
                    // check for another page of dialog
                    dialogScroll += 3;
                    if (dialogScroll >= dialogPages.length) {
                        // last page of dialog has been shown
                        dialogOpen = false;
                        portraitShown = false;
                        // Clearing the wrapped lines makes paint rewrap the next dialogText, and
                        // it resets dialogScroll to 0.
                        dialogPages = null;

                        // check for a pending conversation command
                        if (Tie.eventScript.hasPending()) {
                            // execute the next command
                            Tie.eventScript.execute();
                        }
                    }

                    // check for a pending battle
                    if (pendingBattle) {
                        pendingBattle = false;

                        // free up memory from the game canvas
                        unloadImages();

                        // start the battle
                        Tie.title = "战斗开始";
                        repaint();
                        serviceRepaints();
                        Tie.battleCanvas.startBattle(enemyTier, mapIndex,
                                Tie.eventScript.x, Tie.eventScript.y);
                        BattleCanvas.resumed = true;
                        Tie.setScreen(Tie.battleCanvas);
                    } else {
                        // repaint to clear the dialog from the screen
                        repaint();
                        serviceRepaints();
                    }
                }
            }
                // check if the game has been started yet
            else if (gameState == 1) {
                // update the actor's position based on key presses
                // update the actor's walking frame (even if it is not moved)
                if (action == Canvas.UP) {
                    // Frames 9 to 11 face up, 0 to 2 down, 3 to 5 left and 6 to 8 right, with the
                    // middle frame of each triple as the standing pose. Holding one direction
                    // cycles the frames 10, 11, 10, 9, 10. Turning from another direction always
                    // starts at the middle frame.
                    if (facing == 9) {
                        facing = 10;
                        alternate = true;
                    } else if (facing == 10) {
                        // step to the frame on the alternating side
                        if (alternate) {
                            facing = 11;
                        } else {
                            facing = 9;
                        }
                    } else if (facing == 11) {
                        facing = 10;
                        alternate = false;
                    } else {
                        // start walking up
                        facing = 10;
                        alternate = true;
                    }

                    // check for walls
                    if (playerY > 0 && canMoveTo(playerX, playerY - 1)) {
                        // move the player
                        playerY--;
                        updateView();
                        moveCount++;
                    }
                } else if (action == Canvas.DOWN) {
                    if (facing == 0) {
                        facing = 1;
                        alternate = true;
                    } else if (facing == 1) {
                        // step to the frame on the alternating side
                        if (alternate) {
                            facing = 2;
                        } else {
                            facing = 0;
                        }
                    } else if (facing == 2) {
                        facing = 1;
                        alternate = false;
                    } else {
                        // start walking down
                        facing = 1;
                        alternate = true;
                    }

                    // check for walls
                    if (playerY < mapHeight - 1 && canMoveTo(playerX, playerY + 1)) {
                        // move the player
                        playerY++;
                        updateView();
                        moveCount++;
                    }
                } else if (action == Canvas.LEFT) {
                    if (facing == 3) {
                        facing = 4;
                        alternate = true;
                    } else if (facing == 4) {
                        // step to the frame on the alternating side
                        if (alternate) {
                            facing = 5;
                        } else {
                            facing = 3;
                        }
                    } else if (facing == 5) {
                        facing = 4;
                        alternate = false;
                    } else {
                        // start walking left
                        facing = 4;
                        alternate = true;
                    }

                    // check for walls
                    if (playerX > 0 && canMoveTo(playerX - 1, playerY)) {
                        // move the player
                        playerX--;
                        updateView();
                        moveCount++;
                    }
                } else if (action == Canvas.RIGHT) {
                    if (facing == 6) {
                        facing = 7;
                        alternate = true;
                    } else if (facing == 7) {
                        // step to the frame on the alternating side
                        if (alternate) {
                            facing = 8;
                        } else {
                            facing = 6;
                        }
                    } else if (facing == 8) {
                        facing = 7;
                        alternate = false;
                    } else {
                        // start walking right
                        facing = 7;
                        alternate = true;
                    }

                    // check for walls
                    if (playerX < mapWidth - 1 && canMoveTo(playerX + 1, playerY)) {
                        // move the player
                        playerX++;
                        updateView();
                        moveCount++;
                    }
                } else if (action == Canvas.FIRE) {
                    // get the position the user is trying to interact with
                    int x = playerX;
                    int y = playerY;

                    // The facing frame decides which neighbour is used. A facing outside 0 to 11
                    // leaves x and y on the player's own cell.
                    if (facing == 11 || facing == 10 || facing == 9) {
                        // find the tile to the north
                        y--;
                    } else if (facing == 0 || facing == 1 || facing == 2) {
                        // find the tile to the south
                        y++;
                    } else if (facing == 3 || facing == 4 || facing == 5) {
                        // find the tile to the west
                        x--;
                    } else if (facing == 6 || facing == 7 || facing == 8) {
                        // find the tile to the east
                        x++;
                    }

                    // check that the player is trying to interact with something
                    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                        // get the object at the interaction position
                        int objectTile = mapData[x][y];
                        // Only the event part of the packed cell matters for interaction. For
                        // 20305 this is 2, and the lower four digits are ignored.
                        int eventId = objectTile / 10000;

                        // check for an event
                        if (eventId != 0) {
                            // trigger the event
                            Tie.eventScript.trigger(eventId, x, y);
                        }
                    }
                }

                // check for a pending script entry
                if (Tie.eventScript.hasPending()) {
                    // execute the pending command
                    Tie.eventScript.execute();
                }

                // check for a random battle
                if (encounterEnabled && (moveCount >= 9)) {
                    // reset the move count
                    moveCount = 0;

                    // decide randomly whether a battle will be triggered
                    int range = 10;
                    int chance = Tie.randomInRange(0, range);

                    // Of the values randomInRange returns for 0 to 10, only those above 5 start a
                    // battle.
                    if (chance > 5) {
                        // start a random battle in cases where it is currently possible to start a battle
                        if (!pendingBattle) {
                            if (!Tie.eventScript.hasPending()) {
                                // determine the enemy tier
                                if (mapIndex < 10) {
                                    enemyTier = 0;
                                } else if ((mapIndex >= 10) && (mapIndex < 13)) {
                                    enemyTier = 1;
                                } else if (mapIndex == 13) {
                                    enemyTier = 2;
                                }

                                // free up memory from the game canvas
                                unloadImages();

                                // start the battle
                                Tie.title = "战斗开始";
                                repaint();
                                serviceRepaints();
                                Tie.battleCanvas.startBattle(enemyTier, mapIndex, 0, 0);
                                BattleCanvas.resumed = true;
                                Tie.setScreen(Tie.battleCanvas);
                            }
                        }
                    }
                }

                // check for a pending battle
                if (pendingBattle) {
                    pendingBattle = false;

                    // free up memory from the game canvas
                    unloadImages();

                    // start the battle
                    Tie.battleCanvas.startBattle(enemyTier, mapIndex,
                            Tie.eventScript.x, Tie.eventScript.y);
                    BattleCanvas.resumed = true;
                    Tie.setScreen(Tie.battleCanvas);
                } else {
                    // repaint to draw the actor's new position
                    repaint();
                    serviceRepaints();
                }
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Checks if a given location is accessible to the player
     *
     * @param newX the column to be checked
     * @param newY the row to be checked
     * @return true if the location can be walked on
     */
    public final boolean canMoveTo(int newX, int newY) {
        // used to track the tile the player is trying to move to
        int tile;
        int objectTile;
        int layerTile;

        // get the tile the player is trying to move to
        layerTile = mapData[newX][newY];
        tile = layerTile % 100;
        objectTile = (layerTile % 10000) / 100;
        // A cell packs three decimal layers: eventId * 10000 + objectTile * 100 + tile. For 20305
        // the event is 2, the object tile 3 and the ground tile 5.
        int eventId = layerTile / 10000;

        // check for an event on the next tile
        if (eventId != 0) {
            // trigger the event
            Tie.eventScript.trigger(eventId, newX, newY);

            // do not allow the player to walk on this tile
            return false;
        } else if (objectTile == 0 && ((tile == 1) || (tile == 4) || (tile == 5) || (tile == 6) || (tile == 9))) {
            // set the flag for whether the player can encounter enemies in battle
            if ((tile == 1) || (tile == 4) || (tile == 5)) {
                encounterEnabled = true;
            } else {
                encounterEnabled = false;
            }

            // allow the player to move
            return true;
        } else {
            // do not allow the player to move over this tile
            return false;
        }
    }

    /**
     * Loads the location data the player is entering and starts it
     *
     * @param line the CSV line of the location to enter
     */
    public final void loadState(String line) {
        // get the location name
        mapName = getCsvField(line, 1);

        // load the location's data
        loadMapData(mapName);

        // remember the index of the current map
        mapIndex = findMapIndex(mapName);

        // get the player's position and direction
        playerX = parseCsvInt(line, 2);
        playerY = parseCsvInt(line, 3);
        facing = parseCsvInt(line, 4);


        // setup the view for the current location
        updateView();

        // clean up any resources leftover from the loading process
        System.gc();
    }

    /**
     * Loads the map data from the game file
     *
     * @param mapName the name of the map
     */
    public final void loadMapData(String mapName) {
        // reads the current line of the text file
        String line;
        int mapIndex;

        // find the index of the map being loaded
        mapIndex = findMapIndex(mapName);

        // read the location's data from the game file
        LineReader reader = new LineReader(mapName);

        // read the map's size followed by its tile rows
        while ((line = reader.readLine()) != null) {
            // check for valid data
            line = line.trim();

            // File layout: the first line that is neither empty nor a comment holds width,height,
            // followed by height tile rows of width comma-separated packed values.
            if ((line.length() == 0) || (line.startsWith("#"))) {
                // ignore comments and empty lines
                continue;
            }

            // parse the width and height of the map
            mapWidth = parseCsvInt(line, 1);
            mapHeight = parseCsvInt(line, 2);

            // create a 2D array to store the map
            mapData = new int[mapWidth][mapHeight];

            // process the map tiles
            int row = 0;
            while (row < mapHeight) {
                // read the next line from the file
                line = reader.readLine().trim();

                if (line.length() != 0 && !line.startsWith("#")) {
                    // parse the tile data
                    splitCsv(line, ',');

                    // write the CSV fields to the current row in the map
                    for (int column = 0; column < mapWidth; column++) {
                        // A field missing from a short row reads back as -1 from parseFieldInt.
                        mapData[column][row] = parseFieldInt(column);
                    }

                    row++;
                }
            }
        }

        // close the reader
        reader.close();

        // check for any tile changes in the current map
        int total = changedCells.size();
        for (int i = 0; i < total; i++) {
            // get the tile changes
            CellChange change = (CellChange) changedCells.elementAt(i);

            // check if this information is for the current map
            if (mapIndex == change.mapIndex) {
                // apply the tile change
                mapData[change.x][change.y] = change.value;
            }
        }

        // setup the view area for the current mapView
        viewCols = screenWidth / tileSize;

        // The view gets one more column than fits whole, so a partial tile can show at the edge.
        // For a 176-pixel width, 176 / 16 = 11 becomes 12 columns. With 12 columns, halfViewCols
        // is 6, minViewX is 5 and maxViewX is mapWidth - 7.
        if (viewCols % tileSize != 0) {
            viewCols++;
        }

        halfViewCols = viewCols / 2;
        minViewX = halfViewCols - 1;
        maxViewX = mapWidth - halfViewCols - 1;

        viewRows = screenHeight / tileSize;

        // Same rounding as for columns. For a 208-pixel height, 13 rows become 14 and halfViewRows
        // is 7.
        if (viewRows % tileSize != 0) {
            viewRows++;
        }

        halfViewRows = viewRows / 2;
        minViewY = halfViewRows - 1;
        maxViewY = mapHeight - halfViewRows - 1;
    }

    /**
     * Determines the index of the map with the given name
     *
     * @param mapName the name of the map
     * @return the index of the corresponding map, or -1 if it is unknown
     */
    public final int findMapIndex(String mapName) {
        int mapIndex = -1;

        for (int i = 0, length = mapNames.length; i < length; i++) {
            if (mapName.equals(mapNames[i])) {
                // found the location
                mapIndex = i;
                break;
            }
        }

        return mapIndex;
    }

    /**
     * Calculates the screen scrolling when the screen is first drawn
     * or needs to be scrolled due to the player moving
     * Should be called when the player moves and the location is first entered
     */
    public final void updateView() {

        // check the x-position of the player for view scrolling
        if (playerX <= minViewX) {
            // scroll to the left edge of the map
            viewTileX = 0;
            viewPixelX = 0;
        } else if (playerX >= maxViewX) {
            // scroll to the right edge of the map
            viewTileX = mapWidth - viewCols;
            viewPixelX = screenWidth - (viewCols * tileSize);
        } else {
            // center the player at the position
            viewTileX = playerX - halfViewCols;
            viewPixelX = 0;
        }

        // check the y-position of the player for view scrolling
        if (playerY <= minViewY) {
            // scroll to the top edge of the map
            viewTileY = 0;
            viewPixelY = 0;
        } else if (playerY >= maxViewY) {
            // scroll to the bottom edge of the map
            viewTileY = mapHeight - viewRows;
            viewPixelY = screenHeight - (viewRows * tileSize);
        } else {
            // center the player at the position
            viewTileY = playerY - halfViewRows;
            viewPixelY = 0;
        }
    }

    /**
     * Gets the current level index
     *
     * @return the index of the current level (0, 1, 2 ...)
     */
    public final int getLevelIndex() {
        // Returns the first index whose threshold exp has not reached. exp 25 passes 5 and 20 but
        // not 45, so the index is 2, shown as level 3. exp of 2000 or more stays at the last
        // index, 19.
        int level = 0;

        // loop to find the level
        while (level < expThresholds.length) {
            // check if the player has this much experience
            if (exp < expThresholds[level]) {
                // this is the level
                break;
            }

            // try the next level
            level++;
        }

        // check for hitting the last level
        if (level == expThresholds.length) {
            // use the last level
            level--;
        }

        return level;
    }

    /**
     * Determines the attack strength of the hero
     *
     * @return the selected ATTACK value
     */
    public final int getAttack() {
        int level = getLevelIndex();
        int attack = attackBase[level];

        // Only weapons 4, 5 and 6 add attack (+10, +30, +60). Any other index uses the level value
        // alone. At index 2 with weapon 4 that is 49 + 10 = 59.
        switch (weaponIndex) {
            case 4:
                attack += 10;
                break;

            case 5:
                attack += 30;
                break;

            case 6:
                attack += 60;
                break;
        }

        return attack;
    }

    /**
     * Determines the defense of the hero
     *
     * @return the selected DEFENSE value
     */
    public final int getDefense() {
        int level = getLevelIndex();
        int defense = defenseBase[level];

        // Only armor 7, 8 and 9 add defense (+10, +30, +55).
        switch (armorIndex) {
            case 7:
                defense += 10;
                break;

            case 8:
                defense += 30;
                break;

            case 9:
                defense += 55;
                break;
        }

        return defense;
    }

    /**
     * Determines the maximum HP of the hero
     *
     * @return the calculated max HP
     */
    public final int getMaxHp() {
        int level = getLevelIndex();
        int maxValue = maxHp[level];

        return maxValue;
    }

    /**
     * Determines the maximum MP of the hero
     *
     * @return the calculated max MP
     */
    public final int getMaxMp() {
        int level = getLevelIndex();
        int maxValue = maxMp[level];

        return maxValue;
    }

    /**
     * Determines the EXP needed to go to the next level
     *
     * @return the EXP amount needed before the next level will be reached
     */
    public final int getExpToNextLevel() {
        int level = getLevelIndex();
        // exp 25 at index 2 needs 45 - 25 = 20 more. At the last level exp can pass the final
        // threshold, and the result is then clamped to 0.
        int nextLevelValue = expThresholds[level] - exp;

        // check if there is still EXP needed to reach the next level
        if (nextLevelValue > 0) {
            // more EXP is needed to go to the next level
        } else {
            // next level has already been reached and no more EXP is needed
            nextLevelValue = 0;
        }

        return nextLevelValue;
    }

    /**
     * Creates a string that describes the player's STATUS values
     *
     * @return a newline-separated string with the hero's STATUS information
     */
    public final String describeStatus() {
        StringBuffer sb = new StringBuffer();

        sb.append("级别:");
        sb.append(getLevelIndex() + 1);
        sb.append('\n');
        sb.append("生命值");
        sb.append('\n');
        sb.append(hp);
        sb.append('/');
        sb.append(getMaxHp());
        sb.append('\n');
        sb.append("内力值");
        sb.append('\n');
        sb.append(mp);
        sb.append('/');
        sb.append(getMaxMp());
        sb.append('\n');
        sb.append("攻击力");
        sb.append('\n');
        sb.append(getAttack());
        sb.append('\n');
        sb.append("防御力");
        sb.append('\n');
        sb.append(getDefense());
        sb.append('\n');
        sb.append("金钱");
        sb.append('\n');
        sb.append(gold);
        sb.append('\n');
        sb.append("经验值");
        sb.append('\n');
        sb.append(exp);
        sb.append('\n');
        sb.append("武器");
        sb.append('\n');
        sb.append(MenuCanvas.itemNames[weaponIndex]);
        sb.append('\n');
        sb.append("装备");
        sb.append('\n');
        sb.append(MenuCanvas.itemNames[armorIndex]);
        sb.append('\n');

        return sb.toString();
    }

    /**
     * Hides the message text. The key handler and the message timer both call this, and only the
     * one that finds the message showing gets true, so a pending command runs once.
     *
     * @return true if a message was showing
     */
    public final synchronized boolean hideMessage() {
        boolean showing = messageText != null;
        messageText = null;
        return showing;
    }

    /**
     * Store a cell change for a location
     * This is used to remember the states of cells when the map is reloaded.
     *
     * @param mapIndex the index of the map where the cell change is made
     * @param x        the column of the cell where the change is made
     * @param y        the row of the cell where the change is made
     * @param value    the new value for the cell
     */
    public final void setCell(int mapIndex, int x, int y, int value) {
        // check if this cell is for the currently loaded map, for a new or an updated change
        if (this.mapIndex == mapIndex) {
            // apply the change immediately
            mapData[x][y] = value;
        }

        // look for an existing change for the same cell
        for (int i = 0, total = changedCells.size(); i < total; i++) {
            // get the current saved cell change information
            CellChange nextChange = (CellChange) changedCells.elementAt(i);

            // check if this information is for the same cell
            if ((mapIndex == nextChange.mapIndex) && (x == nextChange.x) &&
                    (y == nextChange.y)) {
                // update the saved information
                nextChange.value = value;
                changedCells.setElementAt(nextChange, i);

                // do not check any further entries
                return;
            }
        }

        // keep track of the new cell change information
        changedCells.addElement(new CellChange(mapIndex, x, y, value));
    }

    /**
     * Clears all saved state and variables when starting a new game
     */
    public final void newGame() {

        // Changes from an earlier game are cleared before loadState, because loading the start map
        // applies every stored change.
        changedCells.removeAllElements();
        Tie.eventScript.reset();
        String line = Tie.eventScript.findEntry(0).argument;

        // load the location data
        loadState(line);

        // initialize the hero's HP, MP, and EXP values
        hp = maxHp[0];
        mp = maxMp[0];
        exp = 0;
        gold = 0;
        // The starting equipment matches the first bonus cases in getAttack and getDefense, giving
        // +10 to each.
        weaponIndex = 4;
        armorIndex = 7;

        // initialize the skills and items
        skillIds.removeAllElements();
        skillIds.addElement(new Integer(0));
        itemIds.removeAllElements();
        itemIds.addElement(new Integer(0));
        itemCounts.removeAllElements();
        itemCounts.addElement(new Integer(0));

        // clear the dialog text
        dialogText = null;
        dialogPages = null;
        dialogOpen = false;
        portraitShown = false;

        // clear the pending battle flag
        pendingBattle = false;

        // clear any message text
        messageText = null;

        // indicate that no story interlude has been shown yet
        storyStep = 0;

        // switch to the game map state
        gameState = 1;

    }

    /**
     * Save the current status to the file
     *
     * @return true if the file was saved successfully
     */
    public final boolean saveGame() {
        boolean saveSuccessful;

        try {
            // get the RMS for the game's status
            SaveStore rms = new SaveStore("game");

            // make sure there is enough room for the new entry
            if (rms.recordStore.getSizeAvailable() < 1024) {
                // not enough room, give up
                rms.close();
                return false;
            }

            // delete all other entries (in case fewer entries are used this time)
            rms.clear();

            // build the status line
            String line = "";
            // Status line fields in order: map name, x, y, facing, hp, mp, exp, gold, weapon index
            // and armor index. loadGame reads them back with the same one-based positions.
            line = mapName + "," + playerX + "," + playerY + "," + facing;
            line = line + "," + hp + "," + mp + "," + exp + "," + gold;
            line = line + "," + weaponIndex + "," + armorIndex;

            // add the status line to the file
            rms.writeString(line);

            // write all the skills the player has learned
            line = "";

            // generate the skills line
            int total = skillIds.size();
            // The 0 entry at index 0 is written too, so a loaded skill list starts with 0 as well.
            for (int i = 0; i < total; i++) {
                // get the next skill ID
                int nextSkillId = ((Integer) skillIds.elementAt(i)).intValue();

                if (line.length() > 0) {
                    line = line + ",";
                }

                // write the skill ID
                line = line + nextSkillId;
            }

            // write the skills line
            rms.writeString(line);

            // write all the items the player is carrying
            line = "";

            // generate the items line
            total = itemIds.size();
            // Starts at 1 to skip the 0 placeholder at index 0, which loadGame adds back itself.
            // With only the placeholder present, the line stays empty.
            for (int i = 1; i < total; i++) {
                // get the next item ID and count
                int nextItemId = ((Integer) itemIds.elementAt(i)).intValue();
                int nextItemCount =
                        ((Integer) itemCounts.elementAt(i)).intValue();

                if (line.length() > 0) {
                    line = line + ",";
                }

                // write the item ID and count
                line = line + nextItemId;
                line = line + ",";
                line = line + nextItemCount;
            }

            // write the items line
            rms.writeString(line);

            // write all the changed cells
            byte[] blob = new byte[4 + (7 * changedCells.size())];
            // Record layout: a 4-byte count, then 7 bytes per change holding map index, x,
            // y and a 4-byte value. Two changes take 4 + 14 = 18 bytes. Map index, x and y are
            // cut to one byte each and read back unsigned, so they must be between 0
            // and 255.
            SaveStore.writeInt(changedCells.size(), blob, 0);
            int index = 4;

            for (int i = 0; i < changedCells.size(); i++) {
                CellChange change = (CellChange) changedCells.elementAt(i);
                blob[index] = (byte) change.mapIndex;
                blob[index + 1] = (byte) change.x;
                blob[index + 2] = (byte) change.y;
                SaveStore.writeInt(change.value, blob, index + 3);
                index += 7;
            }


            // write the changed cell data
            rms.writeBytes(blob);

            // The fifth record reuses the same buffer with only its first byte replaced by the
            // story step. loadGame reads only that byte back.
            blob[0] = storyStep;
            rms.writeBytes(blob);


            // close the save file
            rms.close();

            // the data was saved successfully
            saveSuccessful = true;
        } catch (Exception e) {
            // data was not saved
            saveSuccessful = false;
        }

        // clean up temporary variables
        System.gc();

        return saveSuccessful;
    }

    /**
     * Load the hero's status from the file
     *
     * @return true if the file was loaded successfully
     */
    public final boolean loadGame() {
        // check for a pending command
        if (Tie.eventScript.hasPending()) {
            // clear the script queue
            Tie.eventScript.reset();
        }

        // load the hero's status
        try {
            // get the RMS for the game's status
            SaveStore rms = new SaveStore("game");

            // get the line with the player's calculated status
            String line = rms.readString(1);

            // check if there is any data
            if ((line == null) || (line.equals("new"))) {
                // there is no data available
                rms.close();

                // make the splash screen popup message
                Tie.splashScreen.popupMessage = "没有已存储的游戏\n    按任意键返回";

                return false;
            }

            // read the basic stats for the saved game
            mapName = getCsvField(line, 1);
            playerX = parseCsvInt(line, 2);
            playerY = parseCsvInt(line, 3);
            facing = parseCsvInt(line, 4);

            // get the current HP, MP, and EXP values for the hero
            hp = parseCsvInt(line, 5);
            mp = parseCsvInt(line, 6);
            exp = parseCsvInt(line, 7);
            gold = parseCsvInt(line, 8);
            weaponIndex = parseCsvInt(line, 9);
            armorIndex = parseCsvInt(line, 10);

            // read all the skills the player has learned
            line = rms.readString(2);

            int index = 0;
            int itemId;

            skillIds.removeAllElements();

            do {
                // get the next skill ID
                itemId = parseCsvInt(line, ++index);

                // Reading stops at the first negative or missing field, so an empty line gives an
                // empty list and a skill id of -1 cannot be stored.
                if (itemId >= 0) {
                    skillIds.addElement(new Integer(itemId));
                } else {
                    break;
                }
            } while (true);

            // read all the items the player is carrying
            line = rms.readString(3);
            itemIds.removeAllElements();
            itemIds.addElement(new Integer(0));
            itemCounts.removeAllElements();
            itemCounts.addElement(new Integer(0));

            if (line != null) {
                index = 0;

                do {
                    // get the next item value
                    // (item ID and item counts alternate)
                    itemId = parseCsvInt(line, ++index);
                    // Ids sit at odd positions and values at even ones. Reading stops at the first
                    // value that is 0 or less, so an item saved with a non-positive count ends the
                    // list there.
                    if (itemId > 0) {
                        if ((index & 0x01) == 1) {
                            // the value is an item ID
                            itemIds.addElement(new Integer(itemId));
                        } else {
                            // the value is an item count
                            itemCounts.addElement(new Integer(itemId));
                        }
                    } else {
                        break;
                    }
                } while (true);
            }


            // read info about the changed cells
            changedCells.removeAllElements();

            byte[] blob = rms.readBytes(4);
            int total = SaveStore.readInt(blob, 0);
            index = 4;

            for (int i = 0; i < total; i++) {
                changedCells.addElement(new CellChange(SaveStore.unsignedByte(blob[index]),
                        SaveStore.unsignedByte(blob[index + 1]),
                        SaveStore.unsignedByte(blob[index + 2]),
                        SaveStore.readInt(blob, index + 3)));
                index += 7;
            }


            blob = rms.readBytes(5);
            storyStep = blob[0];

            // close the file
            rms.close();

            // enter the saved location
            loadState(mapName + "," + playerX + "," + playerY + "," + facing);

            // clear any message text
            messageText = null;

            // clear the dialog text
            dialogText = null;
            dialogPages = null;
            dialogOpen = false;
            portraitShown = false;

            // clear the pending battle flag
            pendingBattle = false;


            // data was loaded successfully
            return true;
        } catch (RecordStoreNotOpenException rsno) {
            Tie.splashScreen.popupMessage = "RMS不存在";

            return false;
        } catch (InvalidRecordIDException ir) {
            Tie.splashScreen.popupMessage = "RMSid错误";

            return false;
        } catch (RecordStoreFullException rs) {
            Tie.splashScreen.popupMessage = "RMS已满";

            return false;
        } catch (RecordStoreException rse) {
            Tie.splashScreen.popupMessage = "RMS其他错误";

            return false;
        } catch (Exception e) {

            // data was not loaded successfully
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Draw a tile image on the screen at the given location
     *
     * @param tile   the tile index of the tile to draw (the offset into the tile image)
     * @param g      the graphics object to draw the tile on
     * @param x      the X location to draw the tile
     * @param y      the Y location to draw the tile
     * @param anchor the anchor point of the tile (position of the reference point)
     */
    private final void drawTile(int tile, Graphics g, int x, int y,
                                int anchor) {
        // set the clipping region for the tile
        g.setClip(x, y, tileSize, tileSize);

        // check whether a regular tile or a sprite should be written
        if (tile < 100) {
            // draw a regular tile
            y -= (tile / 9) * tileSize;
            x -= (tile % 9) * tileSize;

            if (tilesImage != null) {
                g.drawImage(tilesImage, x, y, anchor);
            }
        } else if (tile == 100) {
            // draw the sprite
            if (objectImage != null) {
                g.drawImage(objectImage, x, y, anchor);
            }
        } else if (tile == 109) {
            // draw the sprite
            if (objectImage != null) {
                g.drawImage(objectImage, x, y - tileSize, anchor);
            }
        }

        // reset the clipping region for the game map
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a sprite image from the object image
     * The previous clipping area is restored afterwards.
     *
     * @param direction the index of the sprite frame to draw
     * @param g         the Graphics object used on the current frame
     * @param x         the left X location of the sprite to draw
     * @param y         the Y location of the sprite to draw
     */
    private final void drawTileSprite(int direction, Graphics g, int x, int y) {
        // get the current clipping area
        int lastClipX = g.getClipX();
        int lastClipY = g.getClipY();
        int lastClipWidth = g.getClipWidth();
        int lastClipHeight = g.getClipHeight();

        // restrict the clipping area (but keep the anchor point)
        g.setClip(x, y - tileSize, tileSize, tileSize * 2);

        // draw the sprite
        g.drawImage(objectImage, x - (tileSize * direction), y,
                Graphics.VCENTER | Graphics.LEFT);

        // reset the clipping area
        g.setClip(lastClipX, lastClipY, lastClipWidth, lastClipHeight);
    }

    /**
     * Only clears the flag. paint then shows the loading screen and keys are ignored until
     * loadImages runs again.
     */
    public final void unloadImages() {
        loaded = false;

        // perform garbage collection to free up memory and reduce heap size
        System.gc();
    }

    /**
     * Returns to the map from another screen without the pause overlay. hideNotify cleared resumed
     * when this canvas was left, so it is set again before the screen switch.
     */
    public final void resume() {
        Tie.menuCanvas = null;
        System.gc();
        // loadImages reloads only images that are still null, so after unloadImages this just sets
        // loaded again.
        loadImages();
        resumed = true;
        Tie.setScreen(this);
    }

    /**
     * Add items to the player's bag
     *
     * @param itemId The index of the item in the item name list
     * @param amount The number of items to add
     */
    public final void addItem(int itemId, int amount) {
        Integer id = new Integer(itemId);
        // Adding an item the player already has adds to its count instead of creating a
        // second entry.
        if (itemIds.contains(id)) {
            // get the index of the item
            int index = itemIds.indexOf(id);

            // add to the count that was remaining
            int remainingCount = ((Integer) itemCounts.elementAt(index)).intValue();
            itemCounts.setElementAt(new Integer(remainingCount + amount), index);
        } else {
            itemIds.addElement(id);
            itemCounts.addElement(new Integer(amount));
        }
    }

    /**
     * Use items from the player's bag and remove the item once none is left
     *
     * @param itemId   The index of the item in the item name list
     * @param useValue The number of items that were used
     * @return true if the item's count has dropped to zero
     * and the item has been removed from the bag
     */
    public final boolean useItem(int itemId, int useValue) {
        // indicate whether the item was completely used up
        boolean zeroValue = false;

        Integer id = new Integer(itemId);
        if (!itemIds.contains(id)) {
            // can't consume any of this item because the player doesn't have it
        } else {
            // find the item
            int index = itemIds.indexOf(id);

            // get the item's remaining count and update it
            int remainingValue = ((Integer) itemCounts.elementAt(index)).intValue() -
                    useValue;

            // A use that takes the count to 0 or below removes the item. An id the player does not
            // have returns false and changes nothing.
            if (remainingValue <= 0) {
                // no more of the item is remaining
                itemIds.removeElementAt(index);
                itemCounts.removeElementAt(index);
                zeroValue = true;
            } else {
                // update the item's remaining count
                itemCounts.setElementAt(new Integer(remainingValue), index);
                zeroValue = false;
            }
        }

        return zeroValue;
    }


}
