/*
 * Draws a paused overlay until a key press, then a framed list with the hero name, a gold or level
 * line, a highlighted row and the wrapped description of the selected entry. keyPressed moves
 * cursor inside a window of rowsVisible rows that begins at topIndex, and pages that window up or
 * down. The soft key and FIRE both call activateSelected, which buys an item, starts a skill
 * through the battle canvas, or uses or equips an item, and then sets message. A non-null message
 * is drawn as a box, and the next key press clears it. The static resumed flag is shared by every
 * instance and is cleared by hideNotify.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One canvas serves three lists. inShop shows every itemNames entry, inSkills shows the player's
 * skillIds, and neither shows the player's itemIds with counts from itemCounts. Entry 0 of each
 * list is skipped, which is why topIndex starts at 1 and a size of 1 counts as empty.
 */
public final class MenuCanvas extends FullCanvas {

    public int screenWidth;
    public int screenHeight;
    private int menuType;
    public String message;
    public boolean returnToBattle;
    public boolean skillUsed;
    public boolean inShop;
    public boolean inSkills;
    private Font font;
    /**
     * Number of list rows shown in one window; paging in keyPressed moves topIndex by this amount.
     */
    private int rowsVisible;
    /**
     * Maximum number of wrapped description lines drawn under the list.
     */
    private int linesVisible;
    private int colTextX;
    private int colTextY;
    private int nameX;
    private int rowY;
    public int panelX;
    /**
     * Assigned once, in the constructor, as 161; the highlight and the right-aligned prices both
     * end at panelX + panelWidth - 1.
     */
    public final int panelWidth;
    public int listY;
    public int listHeight;
    public int listX;
    public int listBottom;
    /**
     * List position of the first visible row; the selected entry is topIndex + cursor.
     */
    private int topIndex;
    /**
     * Row within the visible window, from 0 to rowsVisible - 1.
     */
    private int cursor;
    /**
     * Static, so it is shared across instances; while false, paint draws only the pause overlay.
     */
    public static boolean resumed = false;

    public static String[] itemNames = {"", "济命丹", "回天散", "小还丹", "碧水",
            "巨阙", "啸风", "武士服", "龙王甲", "十界袍"};
    /**
     * Prices share their index with itemNames, and a shop row index is the item id itself.
     * activateSelected treats ids 1 to 3 as restoratives, 4 to 6 as weapons and 7 to 9 as armour.
     */
    public static int[] itemPrices = {0, 10, 30, 30, 200, 500, 730, 200, 360, 450};
    public static String[] itemDescriptions = {"", "聚天地五行之精华短时间内回复气力。", "华佗秘方炼制，有起死回生之功效。",
            "道家以元气修炼而成，使人精足气满。",
            "华山弟子佩剑，色似山泉，故曰碧水。",
            "天下名剑，因其杀气太重，封于后山。",
            "辽东万马堂至宝，不知因何流入民间。",
            "普通侠客装束，使人显得高大挺拔。",
            "牛皮薄铁以鳞片状嵌于衣内。",
            "天蚕丝编制，因其坚韧，为侠客欢迎。"};
    public static String[] skillNames = {"", "凤舞九天", "迅雷刃杀", "纵横天下", "风雷九州"};
    /**
     * Inner-power cost per skill id; activateSelected compares it with player.mp.
     */
    public static int[] skillCosts = {0, 15, 25, 45, 55};
    public static String[] skillDescriptions = 
{"", "华山派入门剑法，取苍鹰回翔之剑意。", "华山剑宗绝技，对决之间，瞬间杀敌。", "梅花点点，却暗藏无限杀机。",
            "华山失传绝技，风雷之势，威震江湖。"};

    public MenuCanvas(Displayable disp, int mnuType) {
        topIndex = 1;
        cursor = 0;
        returnToBattle = false;
        skillUsed = false;
        menuType = mnuType;
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int nameHeight = font.getHeight();
        // The description area is five font lines plus 5 pixels, so a 12-pixel font reserves 65
        // pixels below the list.
        int descriptionHeight = 5 * nameHeight + 5;
        listX = 2;
        listBottom = screenHeight - descriptionHeight;
        listY = 2;
        listHeight = listBottom - listY - 2;
        linesVisible = 3;
        // Rows that fit at one pixel of spacing each; for example, a listHeight of 130 with a
        // 12-pixel font gives 130 / 13 = 10.
        rowsVisible = listHeight / (nameHeight + 1);
        nameX = panelX + 1;
        rowY = listY + (listHeight - rowsVisible * (nameHeight + 1));
        colTextX = listX + 1;
        colTextY = listBottom + 1;
        // Fixed layout values replace the computed ones.
        panelX = 8;
        panelWidth = 161;
        nameX = 10;
        rowY = 52;
        colTextX = 10;
        colTextY = 141;
        rowsVisible = 5;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // Clearing the shared flag makes paint show the pause overlay again when the canvas
        // returns, and the first key press there only resumes.
        resumed = false;
    }

    public final void paint(Graphics gfx) {
        // While resumed is false only this overlay is drawn; the next key press in keyPressed sets
        // resumed and shows the list.
        if (!resumed) {
            // The caller's colour is saved here and restored before the early return, so later
            // drawing keeps it.
            int color = gfx.getColor();
            gfx.setFont(font);
            
            gfx.setColor(0);
            // Two black bands are drawn, one across the middle third for the title and one along
            // the bottom for the soft-key label.
            gfx.fillRect(0, getHeight()/3, getWidth(), getHeight()/3);
            gfx.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), font.getHeight() + 3);
            gfx.setColor(0xffffff);
            gfx.drawString("暂停", getWidth()/2, (getHeight()-font.getHeight())/2, Graphics.TOP|Graphics.HCENTER);
            gfx.drawString("继续", 1, getHeight() - font.getHeight() - 2, Graphics.TOP|Graphics.LEFT);

            gfx.setColor(color);
            return;
        }

        Vector inv;
        int lineHeight = font.getHeight();
        gfx.setFont(font);
        drawFrame(gfx);
        // The clip shows only a 28 by 34 window of hudIconImage; because the image is drawn at x
        // 30, the window covers image columns 5 to 32. The clip is then reset to the full screen.
        gfx.setClip(35, 12, 28, 34);
        gfx.drawImage(BattleCanvas.hudIconImage, 30, 0, Graphics.TOP|Graphics.LEFT);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setFont(font);
        gfx.drawString(GameCanvas.heroName, 74, 12, Graphics.TOP|Graphics.LEFT);
        if (inSkills) {
            int lvl = 1 + Tie.player.getLevelIndex();
            gfx.drawString("级别:" + lvl, 74, 12 + font.getHeight() + 3, Graphics.TOP|Graphics.LEFT);
        } else if (inShop) {
            gfx.drawString("金钱:" + Tie.player.gold, 74, 12 + font.getHeight() + 3, Graphics.TOP|Graphics.LEFT);
        } else {
            gfx.drawString("金钱:" + Tie.player.gold, 74, 12 + font.getHeight() + 3, Graphics.TOP|Graphics.LEFT);
        }
        // The highlight is drawn only when there is a real entry: always in the shop, and
        // otherwise only when the list holds more than the skipped entry 0. Its y is rowY +
        // (lineHeight + 1) * cursor, so with a 12-pixel font and cursor 2 it starts at 52 + 26 - 1
        // = 77.
        if ((inShop) || ((!inShop) && (!inSkills) && (Tie.player.itemIds.size() > 1)) || ((inSkills) && (Tie.player.skillIds.size() > 1))) {
            gfx.setColor(255, 222, 89);
            int rowOffset = rowY + (lineHeight + 1) * cursor;
            gfx.fillRect(panelX, rowOffset - 1, panelWidth, lineHeight);
        }
        int nameY = rowY;
        gfx.setColor(0);
        if (inShop) {
            int limit = itemNames.length;
            // The loop stops at rowsVisible rows or at the end of the list, whichever comes first,
            // so the last page can be short.
            for (int i = 0; (i < rowsVisible) && (topIndex + i < limit); i++) {
                gfx.drawString(itemNames[(topIndex + i)], nameX, nameY, Graphics.TOP|Graphics.LEFT);
                gfx.drawString(itemPrices[(topIndex + i)] + "两", panelX + panelWidth - 1, nameY, Graphics.TOP|Graphics.RIGHT);
                nameY += lineHeight + 1;
            }
            // In the shop the list position is the item id, so the description is indexed
            // directly; topIndex is never below 1, so the empty entry 0, for which wrapText would
            // return null, is never reached here.
            String[] description = Tie.wrapText(itemDescriptions[(topIndex + cursor)], font, panelWidth - 2);
            int lineCount = description.length;
            int descY = colTextY + 1;
            for (int i = 0; (i < linesVisible) && (i < lineCount); i++) {
                gfx.drawString(description[i], colTextX, descY, Graphics.TOP|Graphics.LEFT);
                descY += lineHeight + 1;
            }
        } else if (inSkills) {
            inv = Tie.player.skillIds;
            int limit = inv.size();
            for (int i = 0; (i < rowsVisible) && (topIndex + i < limit); i++) {
                // skillIds holds Integer skill ids, and the name and cost are looked up by that
                // id.
                int id = ((Integer) inv.elementAt(topIndex + i)).intValue();
                gfx.drawString(skillNames[id], nameX, nameY, Graphics.TOP|Graphics.LEFT);
                gfx.drawString(String.valueOf(skillCosts[id]), 166, nameY, Graphics.TOP|Graphics.RIGHT);
                nameY += lineHeight + 1;
            }
            // A description is drawn only when a real skill exists; with only entry 0 there is
            // nothing to select.
            if (limit > 1) {
                int id = ((Integer) inv.elementAt(topIndex + cursor)).intValue();
                String[] description = Tie.wrapText(skillDescriptions[id], font, panelWidth - 2);
                int lineCount = description.length;
                int descY = colTextY;
                for (int i = 0; (i < linesVisible) && (i < lineCount); i++) {
                    gfx.drawString(description[i], colTextX, descY, Graphics.TOP|Graphics.LEFT);
                    descY += lineHeight + 1;
                }
            }
        } else {
            Vector ids = Tie.player.itemIds;
            Vector values = Tie.player.itemCounts;
            int limit = ids.size();
            for (int i = 0; (i < rowsVisible) && (topIndex + i < limit); i++) {
                int id = ((Integer) ids.elementAt(topIndex + i)).intValue();
                gfx.drawString(itemNames[id], nameX, nameY, Graphics.TOP|Graphics.LEFT);
                // itemCounts is read at the same position as itemIds, so the two vectors must stay
                // aligned.
                gfx.drawString(values.elementAt(topIndex + i) + "个", panelX + panelWidth - 1, nameY, Graphics.TOP|Graphics.RIGHT);
                nameY += lineHeight + 1;
            }
            if (limit > 1) {
                int id = ((Integer) ids.elementAt(topIndex + cursor)).intValue();
                String[] description = Tie.wrapText(itemDescriptions[id], font, panelWidth - 2);
                int lineCount = description.length;
                int descY = colTextY;
                for (int i = 0; (i < linesVisible) && (i < lineCount); i++) {
                    gfx.drawString(description[i], colTextX, descY, Graphics.TOP|Graphics.LEFT);
                    descY += lineHeight + 1;
                }
            }
        }
        if (message != null) {
            // The message box is two text lines tall and sits just above the vertical centre; for
            // a 208-pixel screen and a 12-pixel font, y = 104 - 13 = 91 and the height is 27.
            int messageY = screenHeight / 2 - lineHeight - 1;
            int messageHeight = lineHeight * 2 + 3;
            int messageWidth = screenWidth - 10;
            gfx.setColor(0xffffff);
            gfx.fillRect(5, messageY, messageWidth, messageHeight);
            gfx.setColor(0);
            gfx.drawRect(5, messageY, messageWidth, messageHeight);
            gfx.drawString(message, 6, messageY + 1, Graphics.TOP|Graphics.LEFT);
            gfx.drawString("按任意键继续", 6, messageY + lineHeight + 2, Graphics.TOP|Graphics.LEFT);
        }
        // menuType chooses the soft-key labels, which are drawn last so that they sit on top of
        // the list.
        drawSoftKeys(gfx, menuType);
    }

    public final void keyPressed(int keyCode) {
        // The first key after the pause overlay only resumes, and the key is not otherwise acted
        // on.
        if (!resumed) {
            resumed = true;
            repaint();
            serviceRepaints();
            return;
        }
        // A pending message eats one key press, whatever the key is.
        if (message != null) {
            message = null;
            repaint();
            serviceRepaints();
            return;
        }
        // FullCanvas reports the right soft key as -7. It leaves to the battle through exitBattle
        // when returnToBattle is set; otherwise it calls player.resume() in both the shop and
        // non-shop cases.
        if (keyCode == -7) {
            if (returnToBattle) {
                Tie.battleCanvas.exitBattle();
                return;
            }
            if (inShop) {
                Tie.player.resume();
                return;
            }
            Tie.player.resume();
            return;
        }
        if (keyCode == -6) {
            activateSelected();
            return;
        }
        int gameKey;
        // On the first page the cursor stops at row 0. On a later page, moving above row 0 jumps
        // to the last row of the previous page; for example, topIndex 6 and cursor 0 become
        // topIndex 1 and cursor 4.
        if ((gameKey = getGameAction(keyCode)) == Canvas.UP) {
            if (topIndex == 1) {
                cursor -= 1;
                if (cursor < 0) {
                    cursor = 0;
                }
            } else {
                cursor -= 1;
                if (cursor < 0) {
                    cursor = rowsVisible - 1;
                    topIndex -= rowsVisible;
                }
            }
            repaint();
            serviceRepaints();
            return;
        }
        // When the window already reaches the end of the list, the cursor steps down but is taken
        // back if it would land on index size; otherwise, stepping past the last row turns the
        // page. For example, with 10 shop entries, topIndex 1 pages to 6 after cursor 4, and there
        // the cursor stops at 3 (entry 9).
        if (gameKey == Canvas.DOWN) {
            int size = topIndex + rowsVisible;
            int maxCount;
            if ((inShop) && (size >= itemNames.length)) {
                cursor += 1;
                maxCount = itemNames.length;
                if (topIndex + cursor == maxCount) {
                    cursor -= 1;
                }
            } else if ((!inShop) && (size >= Tie.player.itemIds.size()) && (!inSkills)) {
                cursor += 1;
                maxCount = Tie.player.itemIds.size();
                if (topIndex + cursor == maxCount) {
                    cursor -= 1;
                }
            } else if ((inSkills) && (size >= Tie.player.skillIds.size())) {
                cursor += 1;
                maxCount = Tie.player.skillIds.size();
                if (topIndex + cursor == maxCount) {
                    cursor -= 1;
                }
            } else {
                cursor += 1;
                if (cursor == rowsVisible) {
                    cursor = 0;
                    topIndex += rowsVisible;
                }
            }
            repaint();
            serviceRepaints();
            return;
        }
        if (gameKey == Canvas.FIRE) {
            activateSelected();
            return;
        }
    }

    private final void activateSelected() {
        // The position in the current list; in the shop this equals the item id.
        int choiceIndex = topIndex + cursor;
        if (inShop) {
            // A purchase deducts the price and adds one unit; otherwise only the message changes.
            if (Tie.player.gold >= itemPrices[choiceIndex]) {
                Tie.player.gold -= itemPrices[choiceIndex];
                Tie.player.addItem(choiceIndex, 1);
                message = "购入" + itemNames[choiceIndex];
            } else {
                message = "没有足够的金钱";
            }
        } else if (inSkills) {
            // A size of 1 means only the skipped placeholder is present.
            if (Tie.player.skillIds.size() <= 1) {
                message = "没有技能可以使用";
            } else if (!skillUsed) {
                int skillId = ((Integer) Tie.player.skillIds.elementAt(choiceIndex)).intValue();
                if (Tie.player.mp >= skillCosts[skillId]) {
                    skillUsed = true;
                    CountdownTask.running = true;
                    Tie.battleCanvas.inSkillAnimation = true;
                    Tie.battleCanvas.useSkill(skillId);
                    Tie.battleCanvas.animationFrames = Tie.battleCanvas.loadFrames(skillId, "s");
                    if (Tie.battleCanvas.animationFrames != null) {
                        // The countdown runs every 300 ms after a 100 ms delay, and it is
                        // scheduled only when loadFrames returned frames.
                        new Timer().schedule(new CountdownTask(Tie.battleCanvas.skillRows, false), 100L, 300L);
                    }
                    Tie.battleCanvas.exitBattle();
                } else {
                    message = "内力不足";
                }
            }
        } else if (Tie.player.itemIds.size() <= 1) {
            message = "没有物品可以使用";
        } else {
            int selection;
            // Ids below 4 restore hp or mp, 4 to 6 replace the weapon and 7 to 9 replace the
            // armour.
            if ((selection = ((Integer) Tie.player.itemIds.elementAt(choiceIndex)).intValue()) < 4) {
                int maxHp = Tie.player.getMaxHp();
                int maxMp = Tie.player.getMaxMp();
                if (selection < 5) {
                    if (selection == 1) {
                        Tie.player.hp += 80;
                        message = "生命值增加";
                    } else if (selection == 2) {
                        Tie.player.hp += 180;
                        message = "生命值增加";
                    } else if (selection == 3) {
                        Tie.player.mp += 80;
                        message = "内力值增加";
                    }
                    // Restored values are capped at the maxima read before the change; for
                    // example, hp 150 with a maximum of 200 plus 80 ends at 200, not 230.
                    if (Tie.player.hp > maxHp) {
                        Tie.player.hp = maxHp;
                    }
                    if (Tie.player.mp > maxMp) {
                        Tie.player.mp = maxMp;
                    }
                }
            } else if (selection < 7) {
                // The weapon being replaced goes back into the inventory before useItem removes
                // one unit of the new weapon.
                int oldWeapon = Tie.player.weaponIndex;
                Tie.player.weaponIndex = selection;
                Tie.player.addItem(oldWeapon, 1);
                message = "装备" + itemNames[selection];
            } else if (selection < 10) {
                int oldArmor = Tie.player.armorIndex;
                Tie.player.armorIndex = selection;
                Tie.player.addItem(oldArmor, 1);
                message = "装备" + itemNames[selection];
            }
            // Every branch consumes one unit of the selected id.
            Tie.player.useItem(selection, 1);
            // If the selected position now equals the list size, the last entry has gone, so the
            // cursor moves up one row, paging back when needed. It clamps to topIndex 1 and cursor
            // 0 at the start.
            if (choiceIndex == Tie.player.itemIds.size()) {
                cursor -= 1;
                if (cursor < 0) {
                    cursor = rowsVisible - 1;
                    topIndex -= rowsVisible;
                    if (topIndex < 1) {
                        topIndex = 1;
                        cursor = 0;
                    }
                }
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Fills the background and the inner panel, then draws white borders, corner marks and the
     * divider at y 140 just above the description text at colTextY 141. It leaves the colour black
     * for the text drawn next.
     */
    private final void drawFrame(Graphics gfx) {
        gfx.setColor(176, 118, 35);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.setColor(255, 190, 50);
        gfx.fillRect(7, 7, 7 + 154, 7 + 163);

        gfx.setColor(0xffffff);
        gfx.drawRect(7, 7, 7 + 154, 7 + 163);
        gfx.drawRect(7, 7, 7 + 154, 7 + 35);
        gfx.drawRect(7, 7, 7, 7);
        gfx.drawRect(162, 7, 6, 6);
        gfx.drawLine(9, 9, 9, 20);
        gfx.drawLine(9, 9, 20, 9);
        gfx.drawLine(7, 140, 168, 140);
        gfx.drawLine(168 - 12, 9, 168 - 2, 9);
        gfx.drawLine(168 - 2, 9, 168 - 2, 9 + 11);

        gfx.setColor(0);
    }

    /**
     * Types 1, 2 and 3 draw bottom-corner labels (types 2 and 3 share the same pair); any other
     * value draws nothing.
     */
    public final void drawSoftKeys(Graphics gfx, int softType)
    {
        // Contain the original color value of graphics.
        int origColor = gfx.getColor();
        
        // Set the drawing color to black.
        gfx.setColor(0);
        switch (softType)
        {
            case 1:
            {
                gfx.drawString("购买", 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
                gfx.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
            }break;
            
            case 2:
            {
                gfx.drawString("使用", 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
                gfx.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
            }break;
                
            case 3:
            {
                gfx.drawString("使用", 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
                gfx.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
            }
        }
        
        // Return the original color of graphics.
        gfx.setColor(origColor);
    }
}
