/*
 * Runs a turn-based battle screen: it keeps the opponent table, loads the battle images, draws the
 * scene with its HUD, moves a four-option menu cursor and resolves attacks, skills, items and
 * fleeing against Tie.player. startBattle must run before the battle is drawn, because paint reads
 * currentEnemy and the images it loads. After each player action, CountdownTask.running blocks
 * keys and scheduleRestart starts a delayed task. processTurn then either ends the battle, sending
 * the player to the Tie.player screen or, on defeat, to Tie.splashScreen, or lets the opponent
 * strike back. The static resumed flag, cleared when the canvas is hidden, makes paint show a
 * pause overlay until the next key press.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves every battle: resetBattle clears the per-battle state, and the static images
 * stay cached between battles.
 */
public final class BattleCanvas extends FullCanvas {
    /**
     * Loaded once in the static block. While it is null, paint skips the menu art and the cursor
     * sprite.
     */
    public static Image hudIconImage; // 小图片

    // 首先定义画布的宽度和高度
    public int screenWidth, screenHeight;
    /**
     * Open only while loadFrames reads a resource. The finally block there sets it back to null.
     */
    public InputStream loader;
    public Font font;
    /**
     * Index of the current opponent type. It also picks the opponent image "/p" + index + ".png",
     * limits which opponents show a result message, and decides whether fleeing can succeed.
     */
    public int opponentIndex;
    public int mapX;
    public int mapY;
    // 对手
    public int enemyTypeCount;
    public Enemy[] enemyTypes;
    public Enemy currentEnemy; // 当前战斗的对手
    public int enemyHp; // 对手当前血量

    // UI元素
    public static Image playerImage; // 玩家图片
    public Image opponentImage; // 对手图片
    public Image kungfuImage;

    /**
     * Each row is clipX, clipY, clipWidth, clipHeight, srcX, srcY. The icon image is drawn at clip
     * minus src, so the source area starting at (srcX, srcY) lands in the clip.
     */
    public int[][] hudClips;
    /**
     * Rows are x, y, width, height. Row 0 is the menu background, row 1 the back of the player's
     * bars, and row 2 supplies only the size of the box behind the enemy bar.
     */
    public int[][] hudRects;
    /**
     * Full-size rectangles for the player HP bar, the player MP bar and the enemy HP bar. The
     * drawn width is scaled by current value over maximum.
     */
    public int[][] barRects;
    /**
     * Per menu option, the x offset inside hudIconImage of the cursor sprite. Like cursorBoxWidths
     * and cursorBoxHeights, it is indexed by menuIndex, so all three need one entry per element of
     * menuYs.
     */
    public int[] spriteOffsetX;
    public int cursorOffsetY;
    public int cursorX;
    public int cursorY;
    public int[] cursorBoxWidths;
    public int[] cursorBoxHeights;
    public int cursorBoxX;
    /**
     * Top y of each menu highlight. Its length (4) sets how many options up and down cycle
     * through.
     */
    public int[] menuYs;
    public int menuIndex; // 指向当前选项的索引
    public int cursorBoxWidth;
    public int cursorBoxHeight;
    /**
     * scrollStep, scrollX and scrollY are scratch values used only by the ground-tiling loop in
     * paint.
     */
    public int scrollStep;
    public int scrollX;
    public int scrollY;

    /**
     * Static, so hideNotify in any instance resets it. The static block starts it as false, so the
     * first paint shows the pause overlay.
     */
    public static boolean resumed; // 控制战斗流程暂停继续的布尔值
    public String message; // 消息提示文字
    public int delayMs; // 延时
    public boolean enemyAttacked; // 对手是否已经攻击完毕
    public boolean playerAttacked; // 玩家是否已经攻击完毕
    public int playerAttack; // 玩家攻击力
    public int playerDefense; // 玩家防御力

    /**
     * Also gates keyPressed, so keys are ignored until loadImages has run. resetBattle and a
     * successful flee clear it.
     */
    private boolean imagesLoaded; // 战斗界面中的图片是否已经加载好了

    // 技能效果动画相关

    public static Image backgroundImage; // 背景
    public static Image groundImage; // 地面

    /**
     * While true, paint draws only drawSkillAnimation(skillFrame) instead of the fighters and the
     * HUD.
     */
    public boolean inSkillAnimation; // 当前是否正在显示技能动画
    public int skillFrame; // 当前技能动画效果帧

    /**
     * Indexed by frame. Each row is a run of triples (part number, x, y) read by
     * drawSkillAnimation.
     */
    public int[][] animationFrames; // 技能效果动画数据
    /**
     * Each row describes one part: type, srcX, srcY, width, height. Type -1 instead keeps an RGB
     * fill colour in columns 1 to 3.
     */
    public int[][] partResource; // 动画中用到的图素资源
    public int skillRows; // 技能动画帧行数
    public int[][] skillFrameData; // 技能动画帧数据(二维数组)

    // 构造方法，初始化界面布局和对手数据
    public BattleCanvas(Tie game) {
        loader = null; // 技能动画资源加载器
        // Row 0 clips a 106x57 area at (0,151) showing the image from its origin. Row 1 clips
        // (106,168) and draws the image at (1,151), so its source area starts at (105,17).
        hudClips = new int[][] { { 0, 151, 106, 57, 0, 0 }, { 106, 168, 70, 40, 105, 17 } }; // 界面图片剪切区域
        hudRects = new int[][] { { 47, 153, 48, 56 }, { 119, 173, 54, 25 }, { 123, 10, 51, 9 } }; // 各种矩形填充坐标
        barRects = new int[][] { { 120, 175, 52, 7 }, { 120, 189, 52, 7 }, { 125, 11, 48, 7 } }; // 颜色填充
        spriteOffsetX = new int[] { 105, 124, 140, 157 }; // 图片精灵
        cursorOffsetY = 0; // 偏移
        cursorX = 48; // 光标x轴
        cursorY = 170; // 光标y轴
        // Clip sizes of the cursor sprite for menu options 0 to 3.
        cursorBoxWidths = new int[] { 18, 16, 16, 17 }; // 光标
        cursorBoxHeights = new int[] { 17, 17, 18, 16 }; // 光标
        cursorBoxX = 47; // 光标x轴
        menuYs = new int[] { 153, 166, 181, 195 }; // 菜单光标坐标
        cursorBoxWidth = 49; // 菜单光标设置
        cursorBoxHeight = 13; // 菜单光标设置
        inSkillAnimation = false; // 动画效果默认为false
        animationFrames = null; // 存放动画数据
        partResource = null; // 动画资源
        skillRows = 0; // 存放条数
        skillFrameData = null; // 动画帧数据
        // Used both as the delay before the timer task in scheduleRestart and as the pause after
        // the enemy's attack in processTurn.
        delayMs = 1000; // 延时时间的设置
        // 获取画布的宽度和高度
        screenWidth = getWidth();
        screenHeight = getHeight();
        // 初始化所有类型的对手数组
        enemyTypeCount = 6;
        // The array has six slots, but only indices 0 to 2 are filled here, so startBattle's type
        // has to be one of those.
        enemyTypes = new Enemy[enemyTypeCount];
        enemyTypes[0] = new Enemy("狼", 76, 12, 20, 1, 61, 23, 8);
        enemyTypes[1] = new Enemy("女刺客", 260, 28, 40, 3, 155, 80, 11);
        enemyTypes[2] = new Enemy("山贼王", 550, 100, 2000, 2, 180, 128, 12);
        message = "";
        // 声明字体
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // 表示战斗界面中的文件默认暂未加载
        imagesLoaded = false;
    }

    // 加载界面中的图片
    public final void loadImages() {
        // Runs at most once per battle. Later calls return until resetBattle or a flee clears the
        // flag.
        if (imagesLoaded) {
            return;
        }
        menuIndex = 0; // 默认指向第一个选项
        // 加载失败时忽略
        try {
            // All four loads share one try, so a failure here skips the rest for this call. The
            // flag is still set afterwards, so they are not retried until it is cleared. Only
            // opponentImage is reset per battle; the three static images persist.
            if (opponentImage == null) {
                opponentImage = Image.createImage("/p" + opponentIndex + ".png");
            }
            if (playerImage == null) {
                playerImage = Image.createImage("/a");
            }
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/e1");
            }
            if (groundImage == null) {
                groundImage = Image.createImage("/e2");
            }
        } catch (Exception e) {
        }
        // A separate try, so a missing kungfu image does not stop the others, and the others do
        // not stop it.
        try {
            if (kungfuImage == null) {
                kungfuImage = Image.createImage("/kongfu.png");
            }
        } catch (Exception e) {
        }
        imagesLoaded = true; // 设定为图片已经加载
    }

    // 延时后启动倒计时任务
    public final void scheduleRestart() {
        // Each call creates a new Timer thread that runs one task after delayMs milliseconds.
        Timer battleTimer = new Timer();
        CountdownTask timerTask = new CountdownTask(0, true);
        battleTimer.schedule(timerTask, delayMs); // 延迟
    }

    // 主角使用技能（传入参数指示哪个技能，1~4）
    public final void useSkill(int skillIndex) {
        // 得到主角的攻击力
        playerAttack = Tie.player.getAttack();
        // 威力系数：1~4
        switch (skillIndex) {
        // Integer arithmetic truncates. For example, attack 37 with skill 1 gives 37*115/100 =
        // 4255/100 = 42. Against defense 28 that deals 14 damage.
        case 1:
            playerAttack = playerAttack * 115 / 100; // 威力1.15倍
            break;
        case 2:
            playerAttack = playerAttack * 125 / 100; // 威力1.25倍
            break;
        case 3:
            playerAttack = playerAttack * 140 / 100; // 威力1.4倍
            break;
        case 4:
            playerAttack = playerAttack * 150 / 100; // 威力1.5
            break;
        default:
            // 普通攻击：威力一倍不变
        }
        // 计算技能伤害
        int hurt = playerAttack - currentEnemy.defense;
        // The same floor as a normal attack, so a skill never heals the opponent.
        if (hurt <= 0) {
            hurt = 5;
        }
        // 使用技能会消耗内力
        Tie.player.mp -= MenuCanvas.skillCosts[skillIndex];
        // Unlike doPlayerAttack, this leaves playerAttacked and enemyAttacked unchanged.
        enemyHp -= hurt; // 伤血（根据算出的伤害）
        if (enemyHp <= 0) {
            enemyHp = 0; // 血量不能低于0
        }
    }

    // 普通攻击（主角攻击对手）
    public final void doPlayerAttack() {
        // 得到主角的攻击力
        playerAttack = Tie.player.getAttack();
        // 计算主角本次攻击的伤害=攻-防
        int hurt = playerAttack - currentEnemy.defense;
        // 防止出现0伤害的攻击
        if (hurt <= 0) {
            // Example: attack 30 against defense 40 gives -10, which is raised to 5. Every hit
            // therefore removes at least 5 HP.
            hurt = 5;
        }
        enemyHp -= hurt; // 伤血（根据算出的伤害）
        if (enemyHp <= 0) {
            enemyHp = 0;
        }
        // These flags choose the poses and the drawing order in paint. Here the hero is drawn
        // last, in the attack pose.
        playerAttacked = true;
        enemyAttacked = false;
    }

    // 对手攻击主角
    public final void doEnemyAttack() {
        // 得到主角的防御力
        playerDefense = Tie.player.getDefense();
        // 计算本次攻击对主角的伤害值
        int hurt = currentEnemy.attack - playerDefense;
        // 防止出现0伤害的攻击
        if (hurt <= 0) {
            // The same 5-point floor as the player's attacks. The enemy's attack is a fixed stat,
            // with no skills.
            hurt = 5;
        }
        Tie.player.hp -= hurt; // 伤血（根据算出的伤害）
        if (Tie.player.hp <= 0) {
            Tie.player.hp = 0;
        }
        // Sets the reverse pair to doPlayerAttack, so paint draws the opponent's attack pose on
        // top.
        enemyAttacked = true;
        playerAttacked = false;
    }

    /**
     * HP is clamped at 0 by the attack methods, so this is true exactly at 0 unless hp is set
     * below it elsewhere.
     */
    public final boolean isPlayerDead() {
        if (Tie.player.hp <= 0) {
            return true;
        }
        return false;
    }

    public final boolean isEnemyDead() {
        if (enemyHp <= 0) {
            return true;
        }
        return false;
    }

    // 界面绘制
    public final void paint(Graphics g) {
        // When resumed is false the pause overlay is drawn instead of the battle. Any key in
        // handleKey sets resumed to true again.
        if (!resumed) {
            // The overlay shades the middle third of the screen and a strip at the bottom, then
            // restores the caller's colour.
            int oldColor = g.getColor();
            g.setFont(font);
            // 画暂停字体
            g.setColor(0x000000);
            g.fillRect(0, getHeight() / 3, getWidth(), getHeight() / 3);
            g.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), font.getHeight() + 3);
            g.setColor(0xFFFFFF);
            g.drawString("暂停", (getWidth()) / 2, (getHeight() - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("继续", 1, getHeight() - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(oldColor);
            return;
        }
        try {
            // Before loadImages has run, a plain title screen showing Tie.title is drawn instead
            // of the battle.
            if (!imagesLoaded) {
                g.setColor(0x5F2A0F);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x886A17);
                g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                g.setColor(0xE25F2B);
                g.setFont(font);
                g.drawString(Tie.title, screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            // 否则先用黑色填充背景
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Both images are needed for the scene. Otherwise the screen is filled with plain
            // grey.
            if (backgroundImage != null && groundImage != null) {
                scrollStep = 0;
                scrollX = 0;
                scrollY = screenHeight;
                // Runs screenHeight minus two thirds of it times, e.g. 70 passes for a 208-pixel
                // screen. Each pass draws two tiles side by side and moves up one tile height. The
                // x shift alternates: with a 100-pixel tile, scrollX goes 0, -50, 0, -50.
                for (int i = screenHeight; i > (screenHeight * 2) / 3; i--) {
                    g.drawImage(groundImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(groundImage, scrollX + groundImage.getWidth(), scrollY, Graphics.TOP | Graphics.LEFT);
                    scrollStep = -scrollX;
                    scrollStep += 50;
                    scrollStep %= groundImage.getWidth();
                    scrollX = -scrollStep;
                    scrollY -= groundImage.getHeight();
                }
                // 绘制背景图片
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // 图片未加载成功就画一个方块
                int oldColor = g.getColor();
                g.setColor(120, 120, 120); // 灰色
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(oldColor);
            }
            // When no skill animation is playing, the normal scene is drawn: the fighters, the
            // names, the HUD and any message.
            if (!inSkillAnimation) {
                // 战斗双方
                if (playerAttacked) {
                    // The side that just attacked is drawn second, so it overlaps the other. With
                    // neither flag set, the opponent ends up on top.
                    drawOpponent(opponentIndex, enemyAttacked, g, 35, 37);
                    drawHero(playerAttacked, g, 137, 123);
                } else {
                    drawHero(playerAttacked, g, 137, 123);
                    drawOpponent(opponentIndex, enemyAttacked, g, 35, 37);
                }
                // 绘制对手名字
                g.setFont(font);
                g.setColor(0x000000);
                g.drawString(currentEnemy.name, 5, 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF0000);
                // 菜单背景
                g.setColor(168, 87, 62);
                // The HUD is laid out at fixed coordinates, so it assumes the screen size the
                // tables were built for.
                g.fillRect(hudRects[0][0], hudRects[0][1], hudRects[0][2], hudRects[0][3]);
                // 血条和内力条背景
                g.setColor(0xFFFD33);
                g.fillRect(hudRects[1][0], hudRects[1][1], hudRects[1][2], hudRects[1][3]);
                // 左上角对手名字背后
                g.fillRect(7 + font.stringWidth(currentEnemy.name), 5, hudRects[2][2], hudRects[2][3]);
                // 画光标所在的方框
                g.setColor(3, 12, 174);
                // The highlight box moves with menuIndex, using menuYs for its y and a fixed x and
                // size.
                g.fillRect(cursorBoxX, menuYs[menuIndex], cursorBoxWidth, cursorBoxHeight);
                int oldColor = g.getColor();
                // 绘制血条
                g.setColor(0xFF0000); // 红色
                // Bar width is value * fullWidth / max. For example, 50 of 100 HP on the 52-pixel
                // bar gives 26 pixels. A maximum of 0 throws, and the catch below ends the frame.
                g.fillRect(barRects[0][0], barRects[0][1], (Tie.player.hp * barRects[0][2]) / Tie.player.getMaxHp(), barRects[0][3]);
                // 绘制魔力值
                g.setColor(0x005AFF); // 蓝色
                g.fillRect(barRects[1][0], barRects[1][1], (Tie.player.mp * barRects[1][2]) / Tie.player.getMaxMp(), barRects[1][3]);
                // 绘制对手血量
                g.setColor(0xFF0000); // 红色
                // Positioned right after the opponent's name, one pixel inside the yellow box
                // drawn behind it.
                g.fillRect(8 + font.stringWidth(currentEnemy.name), 6, enemyHp * barRects[2][2] / currentEnemy.maxHp, barRects[2][3]);
                g.setColor(oldColor); // 恢复
                // Each draw clips first, so only the chosen part of the shared icon image appears.
                // The clip is reset to the full screen at the end.
                if (hudIconImage != null) {
                    // 绘制任何物体前都要先设置剪切区域
                    g.setClip(hudClips[0][0], hudClips[0][1], hudClips[0][2], hudClips[0][3]);
                    // 再画图片
                    g.drawImage(hudIconImage, hudClips[0][0] - hudClips[0][4], hudClips[0][1] - hudClips[0][5], Graphics.TOP | Graphics.LEFT);
                    g.setClip(hudClips[1][0], hudClips[1][1], hudClips[1][2], hudClips[1][3]);
                    g.drawImage(hudIconImage, hudClips[1][0] - hudClips[1][4], hudClips[1][1] - hudClips[1][5], Graphics.TOP | Graphics.LEFT);
                    // The cursor sprite for the current option. For example, menuIndex 2 draws the
                    // image at x 48-140 = -92, clipped to 16x18 at (48,170).
                    g.setClip(cursorX, cursorY, cursorBoxWidths[menuIndex], cursorBoxHeights[menuIndex]);
                    g.drawImage(hudIconImage, cursorX - spriteOffsetX[menuIndex], cursorY - cursorOffsetY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                g.setColor(0xFF0000); // 红色
                // The message is cleared after drawing, so it shows for a single frame.
                if (message != null) {
                    int textX = (screenWidth - font.stringWidth(message)) / 2;
                    int textY = (screenHeight - font.getHeight()) / 2;
                    g.drawString(message, textX, textY, Graphics.TOP | Graphics.LEFT);
                    message = null;
                }
            } else {
                // 在画完技能动画效果前不显示其他界面
                drawSkillAnimation(g, skillFrame); // 画动画
            }
        } catch (RuntimeException e) {
            // Any runtime exception while drawing ends the frame silently, leaving whatever has
            // been drawn so far.
            return;
        }
        return;
    }

    // 战斗开始，初始化战斗状态
    public final void startBattle(int type, int mapIndex, int x, int y) {
        // 选择对手，保存各种信息（type类型，x列索引，y行索引）
        currentEnemy = enemyTypes[type];
        // opponentIndex has to be set before loadImages, which builds the opponent image name from
        // it.
        opponentIndex = type;
        mapX = x;
        mapY = y;
        // 刚开始时候对手血量为最大血量
        enemyHp = currentEnemy.maxHp;
        // These stats are taken once at the start of the battle; each attack reads them again.
        playerAttack = Tie.player.getAttack();
        playerDefense = Tie.player.getDefense();
        menuIndex = 0;
        // 上一招没有人攻击
        enemyAttacked = false;
        playerAttacked = false;
        // 等级索引达到3时加载动画部件资源
        if (Tie.player.getLevelIndex() >= 3 && partResource == null) {
            // Loaded only once per battle. resetBattle clears it, so it is read again at the next
            // battle's start.
            partResource = loadFrames(0, "part");
        }
        // opponentImage was cleared by the last resetBattle, so this loads the new opponent's
        // picture.
        loadImages(); // 加载图片
    }

    // 一个战斗回合的处理
    public final void processTurn() {
        // 判断，如果对手死亡
        if (isEnemyDead()) {
            // 战斗结束
            StringBuffer buffer = new StringBuffer();
            // Read before any experience is added, so the level-up check below compares the reward
            // with the gap to the next level.
            int expToNext = Tie.player.getExpToNextLevel();
            int levelIndex = Tie.player.getLevelIndex();
            // Once experience has reached the last threshold it stays there, and only silver and
            // items are awarded.
            if (Tie.player.exp >= Tie.player.expThresholds[Tie.player.levelCount - 1]) {
                // 经验已经达到最高级
                Tie.player.exp = Tie.player.expThresholds[Tie.player.levelCount - 1];
                Tie.player.gold += currentEnemy.goldReward;
                buffer.append("获得").append(currentEnemy.goldReward).append("两银子");
                if (currentEnemy.itemIndex != 0) {
                    Tie.player.addItem(currentEnemy.itemIndex, 1);
                    buffer.append("，得到").append(MenuCanvas.itemNames[currentEnemy.itemIndex]); // 得到道具
                }
            } else {
                // 未达最高级
                Tie.player.exp += currentEnemy.expReward;
                Tie.player.gold += currentEnemy.goldReward;
                buffer.append("获得").append(currentEnemy.expReward).append("点经验值，")
                        .append(currentEnemy.goldReward).append("两银子");
                if (currentEnemy.itemIndex != 0) {
                    Tie.player.addItem(currentEnemy.itemIndex, 1);
                    buffer.append("，得到").append(MenuCanvas.itemNames[currentEnemy.itemIndex]); // 得到道具
                }
                // Example: with 15 points needed and a reward of 20, this counts as a level-up.
                // The skill switch uses the level index from before the reward.
                if (currentEnemy.expReward >= expToNext) {
                    if (levelIndex < Tie.player.levelCount - 1) {
                        buffer.append("，等级提升！");
                    } else {
                        buffer.append("达到本篇最高级别！");
                    }
                    // 如果等级达到一定值，可以增加新的技能
                    switch (levelIndex) {
                    // A skill is learned only when the level index before this win is 3, 7, 11 or
                    // 15. Skill ids 1 to 4 are added one per threshold.
                    case 3: // 4级
                        Tie.player.skillIds.addElement(new Integer(1));
                        buffer.append("学会新技能：").append(MenuCanvas.skillNames[1]);
                        break;
                    case 7: // 8级
                        Tie.player.skillIds.addElement(new Integer(2));
                        buffer.append("学会新技能：").append(MenuCanvas.skillNames[2]);
                        break;
                    case 11: // 12级
                        Tie.player.skillIds.addElement(new Integer(3));
                        buffer.append("学会新技能：").append(MenuCanvas.skillNames[3]);
                        break;
                    case 15: // 16级
                        Tie.player.skillIds.addElement(new Integer(4));
                        buffer.append("学会新技能：").append(MenuCanvas.skillNames[4]);
                        break;
                    default:
                    }
                    // 升级时候自动补满血
                    Tie.player.hp = Tie.player.getMaxHp();
                    // HP and MP are refilled only on this level-up path. The maxima are read after
                    // the new experience has been added.
                    Tie.player.mp = Tie.player.getMaxMp();
                }
            }
            // 只对前两种对手显示战斗结果
            if (opponentIndex < 2) {
                // Only opponent types 0 and 1 store the result text for the main screen to show.
                Tie.player.messageText = buffer.toString();
            }
            // Clears the battle state before the screen switches back to Tie.player and any
            // pending event script runs.
            resetBattle(); // 释放战斗资源
            Tie.title = "战斗结束";
            repaint();
            serviceRepaints();
            Tie.player.loadImages();
            GameCanvas.resumed = true;
            Tie.setScreen(Tie.player);
            if (Tie.eventScript.hasPending()) {
                Tie.eventScript.execute();
            }
            Tie.player.repaint();
            Tie.player.serviceRepaints();
        } else {
            // 对手攻击主角
            doEnemyAttack();
            repaint();
            serviceRepaints();
            // Blocks the calling thread for delayMs, so the enemy's attack pose stays on screen
            // before the turn goes back.
            sleepFor(delayMs);
            // 判断，如果主角死亡，标志游戏失败
            if (isPlayerDead()) {
                // 本次游戏失败
                Tie.splashScreen.screenState = 9;
                // On defeat, the script is reset, the map images are released, the splash images
                // are loaded and that screen is shown.
                Tie.ready = false;
                Tie.eventScript.reset();
                resetBattle();
                Tie.player.unloadImages();
                Tie.splashScreen.loadButtonImages();
                Tie.splashScreen.loadCursorImage();
                GameCanvas2.resumed = true;
                Tie.setScreen(Tie.splashScreen);
                System.gc();
            } else {
                // 进入主角的回合
                enemyAttacked = false;
                playerAttacked = false;
                repaint();
                serviceRepaints();
            }
        }
    }

    public final void sleepFor(int milliseconds) {
        // An interrupted sleep just returns early.
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Keys before loadImages, or after a reset, are dropped.
        if (imagesLoaded) {
            handleKey(keyCode);
        }
    }

    // 实现当按下控制键后光标跟着变化的功能
    public final void handleKey(int keyCode) {
        // A key while paused only dismisses the overlay. It does not also act on the menu.
        if (!resumed) {
            resumed = true;
            repaint();
            serviceRepaints();
            return;
        } else {
            // 暂停 继续
            if (CountdownTask.running) {
                // Set by confirmMenu before each delayed action, so input is ignored until
                // something clears it.
                return; // 如果在动画，按键则不接受
            }
            // Key code -7 is ignored, and -6 confirms like FIRE. Both are checked before
            // getGameAction maps the code.
            if (keyCode == -7) {
                return;
            } else if (keyCode == -6) {
                confirmMenu();
                return;
            }
            // 选择的时候 获得键值
            int keyValue = getGameAction(keyCode);
            // 游戏菜单的确认选择 Fire -> 8
            if (keyValue == Canvas.FIRE) {
                confirmMenu();
                return;
            }
            if (keyValue == Canvas.DOWN) {
                // 光标移到下一行，到最后一行之后再回到第一行
                menuIndex++;
                // Wraps downward: from option 3, DOWN gives 4 % 4 = 0.
                if (menuIndex >= menuYs.length) {
                    menuIndex = menuIndex % menuYs.length;
                }
                repaint();
                serviceRepaints();
                return;
            }
            if (keyValue == Canvas.UP) {
                menuIndex--;
                // Wraps upward: from option 0, UP gives -1 + 4 = 3.
                if (menuIndex < 0) {
                    menuIndex += menuYs.length;
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    // 当某个游戏菜单确定以后采取相应的动作
    private final void confirmMenu() {
        // Options 0 and 3 stay on this canvas and schedule a delayed task. Options 1 and 2 switch
        // to a new MenuCanvas, which comes back through exitBattle.
        switch (menuIndex) {
        case 0: // 普通攻击
            // Set before the attack and repaint so that keys are locked while the attack frame
            // shows and the timer runs.
            CountdownTask.running = true;
            doPlayerAttack();
            repaint();
            serviceRepaints();
            scheduleRestart();
            break;
        case 1: // 使用技能
            // returnToBattle is set so that the menu screen is a detour and the battle resumes
            // after it.
            Tie.menuCanvas = new MenuCanvas(this, 2);
            Tie.menuCanvas.inSkills = true;
            Tie.menuCanvas.returnToBattle = true;
            MenuCanvas.resumed = true;
            Tie.setScreen(Tie.menuCanvas);
            repaint();
            serviceRepaints();
            break;
        case 2: // 使用道具
            Tie.menuCanvas = new MenuCanvas(this, 3);
            Tie.menuCanvas.inShop = false;
            Tie.menuCanvas.returnToBattle = true;
            MenuCanvas.resumed = true;
            Tie.setScreen(Tie.menuCanvas);
            repaint();
            serviceRepaints();
            break;
        case 3: // 逃跑
            // 根据当前位置判断此次逃跑是否成功
            int eventId = GameCanvas.mapData[mapX][mapY] / 10000;
            // The map cell's value divided by 10000 gives an event id. Ids 117 and 138 block
            // fleeing entirely.
            if (eventId == 117 || eventId == 138) {
                // 如果在不可逃跑时，还是没能逃走
                message = "逃跑失败";
                CountdownTask.running = true;
                repaint();
                serviceRepaints();
                scheduleRestart();
                break;
            }
            // 按随机数判断本次逃跑是否成功
            if (opponentIndex < 2 && Tie.randomInRange(0, 10) <= 6) {
                // 也要退出战斗回到主界面
                Tie.eventScript.reset();
                // 逃跑时的台词
                Tie.player.messageText = "等我回去苦练功夫再和你算帐。";
                // A successful flee needs opponent type 0 or 1 and a roll of at most 6. It resets
                // the script, clears the flag so the title screen is drawn, and returns to the map
                // with no rewards.
                imagesLoaded = false;
                Tie.title = "战斗结束";
                repaint();
                serviceRepaints();
                resetBattle();
                Tie.player.loadImages();
                GameCanvas.resumed = true;
                Tie.setScreen(Tie.player);
                break;
            }
            // 如果未能逃跑成功
            message = "逃跑失败";
            CountdownTask.running = true;
            repaint();
            serviceRepaints();
            scheduleRestart();
            break;
        default:
            // 无
        }
    }

    /**
     * Return point from the skill or item menu. Setting resumed to true keeps the pause overlay
     * off.
     */
    public final void exitBattle() {
        Tie.menuCanvas = null;
        System.gc();
        loadImages();
        resumed = true;
        Tie.setScreen(this);
    }

    /**
     * Does nothing. Resuming is left to the pause overlay, which hideNotify arms.
     */
    public final void showNotify() {
    }

    public final void hideNotify() {
        // Any interruption pauses the battle, so coming back shows the overlay and waits for a
        // key.
        resumed = false;
    }

    private final void drawOpponent(int side, boolean enemyAttacked, Graphics g, int drawX, int drawY) {
        // 设置剪切区域
        if (!enemyAttacked) {
            // Idle pose: a 40x60 clip shows the left end of the opponent image.
            g.setClip(drawX, drawY, 40, 60);
            // 在对应的剪切区域画图，可以节省开销
            if (opponentImage != null) {
                g.drawImage(opponentImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Attack pose: a 56x60 clip moved 20 pixels right and down, with the image placed so
            // its column 40 starts at the clip's left edge.
            g.setClip(drawX + 20, drawY + 20, 56, 60);
            if (opponentImage != null) {
                g.drawImage(opponentImage, drawX - 40 + 20, drawY + 20, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 界面被剪切，可以能影响界面左上角的字以及其他图片
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private final void drawHero(boolean attacked, Graphics g, int drawX, int drawY) {
        // 设置剪切区域
        if (!attacked) {
            // Both inner branches draw the same 45x60 idle frame, whether or not the enemy has
            // just attacked.
            if (!enemyAttacked) {
                g.setClip(drawX - 20, drawY - 20, 45, 60);
                // 在对应的剪切区域画图，可以节省开销
                if (playerImage != null) {
                    g.drawImage(playerImage, drawX - 20, drawY - 20, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setClip(drawX - 20, drawY - 20, 45, 60);
                if (playerImage != null) {
                    g.drawImage(playerImage, drawX - 20, drawY - 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Attack pose: the clip moves 75 left and 40 up, and the image is placed so its column
            // 46 starts at the clip's left edge.
            g.setClip(drawX - 75, drawY - 40, 55, 60);
            if (playerImage != null) {
                g.drawImage(playerImage, drawX - 75 - 46, drawY - 40, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private final void resetBattle() {
        // 释放图片资源，当没有引用变量所指向它时，它会被自动释放
        opponentImage = null;
        // The static player, background and ground images are kept. Only per-battle data is
        // dropped before System.gc.
        partResource = null;
        animationFrames = null;
        imagesLoaded = false;
        System.gc();
    }

    /**
     * Walks the frame's triples. Each part's clip is placed at the triple's x and y, and its image
     * is drawn shifted back by the part's source offset so only that cell shows.
     */
    private final void drawSkillAnimation(Graphics g, int skillFrame) {
        int dx = 0;
        int dy = 0;
        int oldColor = 0;
        for (int i = 0; i < animationFrames[skillFrame].length; i += 3) {
            int part = animationFrames[skillFrame][i] - 1;
            // Part numbers in the data are 1-based, so a stored 999 becomes 998 here and is
            // skipped as a marker.
            if (part == 998) { // 跳过编号为998的部件
                continue;
            }
            int type = partResource[part][0];
            // Type -1 fills the whole screen with the part's RGB colour, like a flash.
            if (type == -1) {
                oldColor = g.getColor();
                g.setColor(partResource[part][1], partResource[part][2], partResource[part][3]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(oldColor);
            } else if (type == 1) {
                // Type 1 takes its cell from the player image, offset by (20,20). Type 2 uses the
                // kungfu image with no offset. Any other type uses the opponent image, offset by
                // (10,20).
                g.setClip(animationFrames[skillFrame][i + 1] + 20, animationFrames[skillFrame][i + 2] + 20, partResource[part][3], partResource[part][4]);
                if (playerImage != null) {
                    g.drawImage(playerImage, animationFrames[skillFrame][i + 1] + 20 - partResource[part][1], animationFrames[skillFrame][i + 2] + 20 - partResource[part][2], 0);
                }
            } else if (type == 2) {
                g.setClip(animationFrames[skillFrame][i + 1], animationFrames[skillFrame][i + 2], partResource[part][3], partResource[part][4]);
                if (kungfuImage != null)
                    g.drawImage(kungfuImage, animationFrames[skillFrame][i + 1] - partResource[part][1], animationFrames[skillFrame][i + 2] - partResource[part][2], 0);
            } else {
                g.setClip(animationFrames[skillFrame][i + 1] + 10, animationFrames[skillFrame][i + 2] + 20, partResource[part][3], partResource[part][4]);
                if (opponentImage != null) {
                    g.drawImage(opponentImage, animationFrames[skillFrame][i + 1] + 10 - partResource[part][1], animationFrames[skillFrame][i + 2] + 20 - partResource[part][2], 0);
                }
            }
            // The clip is reset after each part, so the next part and later drawing are not cut
            // off.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // 读取帧数据：首行为行数和列数，其后每行为逗号分隔的数字
    public final int[][] loadFrames(int skill, String filename) {
        // A nonzero skill loads "/skill" plus its number, and the filename is then unused.
        if (skill != 0) {
            // A missing resource gives a null loader. The first read then throws, the catch prints
            // the error, and null is returned.
            loader = getClass().getResourceAsStream("/skill" + skill);
        } else {
            loader = getClass().getResourceAsStream(filename);
        }
        // Numbers build up in one buffer, which is parsed and emptied only at a comma. Each
        // number, even the last on a line, must therefore end with a comma; otherwise it merges
        // with the next line's first number.
        StringBuffer buffer = new StringBuffer();
        int rows = 0;
        int cols = 0;
        skillFrameData = null;
        int arrayRow = 0;
        int arrayCol = 0;

        try {
            int nextChar = loader.read();
            while (nextChar != -1 && nextChar != '\n') {
                if (nextChar != ',') {
                    buffer.append((char) nextChar);
                } else {
                    // The first number on the header line becomes rows and any later one becomes
                    // cols. A header such as "5,9," gives a 5x9 array.
                    if (rows == 0) {
                        rows = Integer.parseInt(buffer.toString());
                    } else {
                        cols = Integer.parseInt(buffer.toString());
                    }
                    buffer.delete(0, buffer.length());
                }
                nextChar = loader.read();
            }
            skillRows = rows;
            // Cells not present in the data stay 0. A row or column beyond the header size throws,
            // and the array so far is returned.
            skillFrameData = new int[rows][cols];
            arrayRow = 0;
            arrayCol = 0;
            nextChar = loader.read();
            while (nextChar != -1) {
                // A newline moves to the next row and resets the column. A carriage return would
                // instead be added to the buffer and make the next parse throw.
                if (nextChar == '\n') {
                    arrayRow++;
                    arrayCol = 0;
                    nextChar = loader.read();
                } else {
                    if (nextChar != ',') {
                        buffer.append((char) nextChar);
                    } else {
                        skillFrameData[arrayRow][arrayCol] = Integer.parseInt(buffer.toString());
                        buffer.delete(0, buffer.length());
                        arrayCol++;
                    }
                    nextChar = loader.read();
                }
            }
        } catch (Exception e) {
            // Errors only print. The partly filled array, or null if nothing was allocated, is
            // still returned.
            System.out.println("readSkillFrameRes error " + e);
        } finally {
            try {
                // The close sits in its own try, because loader may be null here when the resource
                // was missing.
                loader.close();
            } catch (Exception e1) {
            }
            loader = null;
        }
        // The result is also kept in skillFrameData, with its row count in skillRows, so callers
        // can use either.
        System.gc();
        return skillFrameData;
    }

    static {
        // 小图片
        try {
            // Runs once at class load. A failure is swallowed and leaves the image null.
            hudIconImage = Image.createImage("/d"); // 在paint（）里面调用图片
        } catch (Throwable e) {
        }
        // The first battle therefore opens behind the pause overlay until a key is pressed.
        resumed = false; // 设置
    }
}
