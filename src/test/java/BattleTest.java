/*
 * Drives whole battles by keys and checks hit points, rewards and the screen shown after each
 * turn. Each test starts a new game and walks to Map2 or to a scripted foe. It then works the
 * battle menu through battle() and openList(), and both first wait until the turn's countdown has
 * stopped, so a key lands on an idle menu. Entry 0 attacks and entry 3 flees, while entries 1 and
 * 2 open the skill and item lists on a MenuCanvas, and closeList() leads back. Damage here is
 * attack minus defence: the hero deals 53 - 23 = 30 to the wolf and takes 61 - 34 = 27.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Battles from random encounters and from the script. A new hero has attack 53, defence 34 and
 * 68 HP; the wolf has 76 HP, attack 61 and defence 23.
 */
public class BattleTest extends GameTest {

    private static int potions(GameCanvas map) {
        // itemIds and itemCounts run in parallel, so the count of item id 1 sits at the index of 1
        // in itemIds. With no such entry the hero has 0.
        int index = map.itemIds.indexOf(Integer.valueOf(1));
        return index < 0 ? 0 : ((Integer) map.itemCounts.elementAt(index)).intValue();
    }

    /** Opens the battle's skill (1) or item (2) list. */
    private static MenuCanvas openList(int entry) {
        // Keys sent while CountdownTask runs fall into the turn in progress, so the menu is only
        // worked once it has stopped.
        waitFor("battle keys", () -> current() == Tie.battleCanvas && !CountdownTask.running);
        while (Tie.battleCanvas.menuIndex != entry) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("list", () -> Tie.menuCanvas != null && current() == Tie.menuCanvas);
        return Tie.menuCanvas;
    }

    private static void closeList() {
        // A message shown by the list takes the next key, so it is cleared first. RIGHT_SOFT then
        // leaves the list.
        if (Tie.menuCanvas.message != null) {
            key(ANY);
        }
        key(RIGHT_SOFT);
        waitForScreen(Tie.battleCanvas);
    }

    @Test
    public void wolfMetOnGrassIsBeatenForExpGoldItemAndLevel() {
        GameCanvas map = newGame();
        toMap2();
        BattleCanvas b = meetWolf();
        assertEquals("狼", b.currentEnemy.name);
        // The menu wraps: UP from entry 0 lands on 3, and DOWN from 3 lands back on 0, so there
        // are four entries.
        press(UP);
        assertEquals(3, b.menuIndex);
        press(DOWN);
        assertEquals(0, b.menuIndex);
        battle(0);
        // After one attack the wolf has 76 - 30 = 46 left, and its reply leaves the hero 68 - 27 =
        // 41.
        assertEquals(46, b.enemyHp);
        assertEquals(41, map.hp);
        // The third hit takes 46 - 30 - 30 below zero, so the battle ends there and the map shows
        // the rewards.
        battle(0);
        battle(0);
        waitForScreen(map);
        assertEquals("获得20点经验值，12两银子，得到济命丹，等级提升！", map.messageText);
        assertEquals(20, map.exp);
        assertEquals(12, map.gold);
        // There were 2 potions after the walk to Map2, and the wolf's item adds one.
        assertEquals(3, potions(map));
        // At 20 exp the level index is 2, and hp then reads 84, above the starting 68.
        assertEquals(2, map.getLevelIndex());
        assertEquals(84, map.hp);
        assertEquals(map.getMaxMp(), map.mp);
    }

    @Test
    public void winAtLevelIndexThreeTeachesTheFirstSkill() {
        GameCanvas map = newGame();
        toMap2();
        // 60 exp plus the wolf's 20 gives 80, which reaches level index three and the skill it
        // teaches.
        map.exp = 60;
        BattleCanvas b = meetWolf();
        // Not current() == b: the map comes a moment after the win, and a FIRE then clears its message.
        for (int i = 0; i < 5 && b.enemyHp > 0; i++) {
            battle(0);
        }
        waitForScreen(map);
        assertTrue(map.messageText.endsWith("学会新技能：凤舞九天"));
        // skillIds keeps a 0 at index 0, so the number of skills is size - 1.
        assertEquals(1, map.skillIds.size() - 1);
        assertEquals(1, ((Integer) map.skillIds.elementAt(1)).intValue());
    }

    @Test
    public void ambushDialogEndsInAFightThatIsLostToGameOver() {
        GameCanvas map = newGame();
        toMap2();
        // Nine steps right and one up reach the assassin, whose dialog with portrait 41 leads into
        // the fight.
        press(RIGHT, 9);
        press(UP);
        assertEquals(41, map.portraitId);
        pageDialog(map);
        waitForScreen(Tie.battleCanvas);
        assertEquals("女刺客", Tie.battleCanvas.currentEnemy.name);
        // A skill's 53 * 115 / 100 = 60 against defence 80 still does the least damage, 5.
        map.skillIds.addElement(Integer.valueOf(1));
        // 150 HP outlasts one of the assassin's 121-point hits but not two, so the next turn ends
        // the game.
        map.hp = 150;
        openList(1);
        press(FIRE);
        // The assassin has 260 HP, and the skill's damage is taken before its animation ends.
        assertEquals(260 - 5, Tie.battleCanvas.enemyHp);
        waitForScreen(Tie.battleCanvas);
        waitFor("skill animation and the assassin's turn", () -> !CountdownTask.running);
        assertEquals(150 - 121, map.hp);
        battle(0);
        GameCanvas2 splash = Tie.splashScreen;
        waitForScreen(splash);
        // The lost battle shows screenState 9, and Tie.ready false shows the map is no longer in
        // play.
        assertEquals(9, splash.screenState);
        assertEquals(0, map.hp);
        assertFalse(Tie.ready);
        key(ANY);
        // The key leads to the main menu starting at entry 1, as after the intro, not at 0 as when
        // it is reached from the map.
        assertEquals(3, splash.screenState);
        assertEquals(1, splash.menuStart);
        assertEquals(1, splash.menuSelection);
    }

    @Test
    public void skillsAndItemsInBattle() {
        GameCanvas map = newGame();
        toMap2();
        // 80 exp puts the hero at level index three, and the skill is added by hand.
        map.exp = 80;
        map.mp = map.getMaxMp();
        map.skillIds.addElement(Integer.valueOf(1));
        BattleCanvas b = meetWolf();

        map.hp = 10;
        MenuCanvas bag = openList(2);
        // The potion brings the hero to 10 + 80 = 90 HP, and the two potions drop to one.
        press(FIRE);
        assertEquals("生命值增加", bag.message);
        assertEquals(90, map.hp);
        assertEquals(1, potions(map));
        closeList();

        MenuCanvas skills = openList(1);
        press(FIRE);
        // The skill leaves 45 mp and hits the wolf for 51, more than a plain attack at this level
        // does.
        assertEquals(45, map.mp);
        assertEquals(76 - 51, b.enemyHp);
        assertTrue(76 - b.enemyHp > map.getAttack() - b.currentEnemy.defense);
        // The hit lands before the animation, which runs with inSkillAnimation set and its frames
        // loaded.
        assertTrue(b.inSkillAnimation);
        assertEquals(4, b.skillRows);
        assertEquals(5, b.partResource.length);
        waitForScreen(b);
        waitFor("skill animation and the wolf's turn", () -> !CountdownTask.running);
        assertFalse(b.inSkillAnimation);
        // The wolf's reply is now 11, against 27 on a new hero.
        assertEquals(90 - 11, map.hp);

        // With 10 mp the skill is refused, and with no skill left the list says so. Neither
        // attempt spends mp, as the final 10 shows.
        map.mp = 10;
        skills = openList(1);
        press(FIRE);
        assertEquals("内力不足", skills.message);
        closeList();

        map.skillIds.removeElementAt(1);
        skills = openList(1);
        press(FIRE);
        assertEquals("没有技能可以使用", skills.message);
        closeList();
        assertEquals(10, map.mp);

        // One attack ends the battle, since the wolf has only 25 HP left.
        battle(0);
        waitForScreen(map);
    }

    @Test
    public void fleeingSucceedsOrFailsAndTheWolfStrikes() {
        GameCanvas map = newGame();
        toMap2();
        // The huge HP keeps the wolf from ending the loop with a loss, however many flights fail.
        map.hp = 100000;
        boolean fled = false;
        boolean failed = false;
        // Flight is random, so up to 40 turns are tried until both outcomes have happened and the
        // hero is back on the map.
        for (int i = 0; i < 40 && !(fled && failed && current() == map); i++) {
            if (current() != Tie.battleCanvas) {
                meetWolf();
            }
            int hp = map.hp;
            battle(3);
            // A successful flight returns to the map with its message, while a failed one leaves
            // messageText null.
            if (map.messageText != null) {
                fled = true;
                waitForScreen(map);
                assertEquals("等我回去苦练功夫再和你算帐。", map.messageText);
                assertEquals(hp, map.hp);
                // Clearing the message matters, because the next turn reads messageText to tell a
                // flight from a failure.
                key(ANY);
            } else {
                failed = true;
                assertEquals(Tie.battleCanvas, current());
                // A failed flight lets the wolf strike for 27. No win raises the hero's level in
                // this test.
                assertEquals(hp - 27, map.hp);
            }
        }
        assertTrue(fled && failed);
    }

    @Test
    public void bossIsNeverFledAndItsWinRunsTheEndingThenTheRecordCode() {
        GameCanvas map = newGame();
        // 1999 exp plus the boss's 2000 gives the 3999 checked at the end.
        map.exp = 1999;
        map.weaponIndex = 6;
        map.armorIndex = 9;
        map.hp = 100000;
        // The walk from the start to the boss clears one message on the way, and portrait 43 shows
        // that the boss's dialog has begun.
        press(UP);
        press(RIGHT, 9);
        press(UP);
        clearMessage();
        press(RIGHT, 2);
        press(DOWN, 5);
        press(RIGHT);
        press(RIGHT, 26);
        assertEquals(43, map.portraitId);
        pageDialog(map);
        BattleCanvas b = Tie.battleCanvas;
        waitForScreen(b);
        assertEquals("山贼王", b.currentEnemy.name);
        // A shorter turn delay speeds the battle. finally restores 1000 even when an assertion
        // fails, since later tests in this JVM share the canvas.
        b.delayMs = 50;
        try {
            for (int i = 0; i < 3; i++) {
                // Fleeing the boss never works: the battle stays current and no flight message
                // appears.
                battle(3);
                assertEquals(b, current());
                assertNull(map.messageText);
            }
            // Up to 40 attacks are made, stopping once the boss's HP reaches 0.
            for (int i = 0; i < 40 && b.enemyHp > 0; i++) {
                battle(0);
            }
        } finally {
            b.delayMs = 1000;
        }
        GameCanvas2 splash = Tie.splashScreen;
        waitForScreen(splash);
        // This win shows screenState 7 rather than the map, and the map is no longer in play.
        assertEquals(7, splash.screenState);
        assertFalse(Tie.ready);
        assertEquals(3999, map.exp);
        assertEquals(100, map.gold);
        key(ANY);
        // The key leads to screenState 11, which shows the record code.
        assertEquals(11, splash.screenState);
        // gold 0100, exp 3999, no skill, weapon 6, armour 09, read column by column
        assertEquals("030196090099", splash.recordCode);
        // RIGHT_SOFT leaves for the main menu, which starts at entry 1.
        key(RIGHT_SOFT);
        assertEquals(3, splash.screenState);
        assertEquals(1, splash.menuStart);
    }
}
