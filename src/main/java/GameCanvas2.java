import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the loading bar (state 1), splash (0), intro animation (2), main menu
 * (3), help (5), credits (6), ending texts (7, 9), record code (11) and wait screen (10).
 * screenState selects the branch in both paint and keyPressed.
 */
public final class GameCanvas2 extends FullCanvas implements Runnable {

	/**
	 * Set once the intro has ended, either by the left soft key or when the curtain finishes; both
	 * paths check it so the switch to state 3 and loadCursorImage happen only once.
	 */
	private boolean introSkipped = false;
	/**
	 * Set by loadButtonImages and cleared by releaseAssets; menu keys are ignored while it is
	 * false.
	 */
	public boolean menuReady;

	/**
	 * While false, drawButtons grows curtainHeight on each frame; once true it draws the finished
	 * bars and calls drawCurtain. loadCursorImage forces it to true.
	 */
	public boolean sceneReady; // 场景开始标志

	public boolean animationDone; // 动画播放完毕标志

	public boolean titleDone; // 标题显示完毕标志

	// 主菜单（字符串数组）
	public String[] menuItems = { "继续游戏", "开始游戏", "读取进度", "存储进度",
			"帮助信息", "公司信息", "退出游戏" };

	// 菜单起始选项
	public int menuStart = 1;

	// 当前选中的菜单项
	public int menuSelection = 1;

	// 载入界面图片
	public Image loadingImage;

	// 启动闪屏图片
	public Image splashImage;
	// 鸟动画图片
	public static Image birdImage;
	
	// 菜单光标图片
	public static Image cursorImage;
	// 按钮与边框图片
	public static Image buttonImage;

	/**
	 * Static and shared with later screens; loaded by loadBirdImages, drawn behind the intro and
	 * the menu only when non-null, and nulled by releaseAssets.
	 */
	public static Image backgroundImage;
	// 第二张按钮图片
	public static Image buttonImage2;

	// 游戏介绍文本（注意'\n'的用法）
	public String gameIntroText = "游戏介绍：\n" + "江湖风云多变幻，赫赫有名的峨嵋派，丐帮"
			+ "数月内被神秘门派倾覆。武林浩劫仿佛就在眼前，但华山派" + "依然如世外桃源般平和、安逸，但背后的真相又如何呢？也许这要从他开始说起....."
			+ "\n" + "按键说明：\n"
			+ "在游戏中，使用方向键或2，4，6，8键控制主角移动，按通话键或5键确定，左软键返回主选单，右软键显示主角状态。" + "\n \n";

	// 公司信息文本行
	public String[] creditsLines;

	// 开场故事文本行
	public String[] openingLines = null;

	/**
	 * Lines are separated by '\n'; the text is wrapped into creditsLines only on the first visit
	 * to the credits screen.
	 */
	public String companyInfoText = "SAMPLENET 网络集团" + "\n示例标语 敬请关注" + "\n" + "www.publisher.example"
			+ "\n" + "客服电话：010-00000000" + "\n" + "service@publisher.example"
			+ "\n" + "内容提供：" + "\n" + "Sample Studio inc." + "\n" + "示例软件工作室"
			+ "\n" + "www.studio.example" + "\n";

	// 游戏结尾文本
	public String storyEndingText = "纳兰逸峰终于明白师傅的死因，但赵师叔勾结魔教，势力庞大。"
			+ "纳兰逸峰能否为师复仇，与小师妹会如何发展。江湖还将延续,"
			+ "故事还没有完结。敬请期待铁血艳情录第二部。" + "\n" + "\n游戏结束";

	// 故事开头文本
	public String openingStoryText = "    江湖风云多变幻，赫赫有名的峨嵋派，丐帮数月内被神秘门派倾覆。"
			+ "\n\n    武林浩劫仿佛就在眼前，华山派却依然如世外桃源般平和、安逸，背后的真相又如何呢？"
			+ "\n\n    也许这要从他开始说起.....";
	// 结束提示文本
	public String endingText = "胜负不过一线之差，不要放弃，更多精彩还在等你去发现。";

	// 记录码信息
	public String recordHeaderText = "    铁血艳情录第一部完结，请记录下面的数字串，在铁血艳情录第二部中输入此数字串"
			+ "您将会继续现有的状态。" + "\n" + "\n";

	// 生成的记录码
	public String recordCode;

	// 显示的弹出窗口
	public String popupMessage;

	// 绘图字体
	public Font font;

	// 帮助信息文本行
	public Vector introLines;

	/**
	 * Y of the first help or credits line. DOWN subtracts one line step and UP adds one, clamped
	 * to the range minScroll to maxScroll.
	 */
	public int scrollY = 0;

	/**
	 * Extra pixels between text lines; it is part of the scroll step, the line spacing and the
	 * vertical centering of the ending texts.
	 */
	public int lineGap = 3;

	/**
	 * Lowest allowed scrollY, recomputed by activateSelection whenever help or credits is opened.
	 */
	public int minScroll = 0;

	/**
	 * Set to the starting scrollY, so text can never be scrolled lower than where it first
	 * appears.
	 */
	public int maxScroll = 0;
	// 游戏屏幕宽度和高度
	public int screenWidth;

	/**
	 * Cached once in the constructor; all layout uses it except the pause overlay, which calls
	 * getHeight directly.
	 */
	public int screenHeight;

	// 加载进度（百分比）

	public int loadProgress;
	// 当前显示状态
	public int screenState;
	// 按钮动画高度

	public int curtainHeight;
	// 开始序列文本位置和偏移量
	public int textY;
	/**
	 * Drops by 2 on each title frame, and textY restarts from it, so the opening story scrolls up
	 * 2 px per paint; the title stage ends once it falls below -200.
	 */
	public int textScroll;
	// 按钮坐标
	public int buttonX = 61;
	/**
	 * Top of the upper bar. drawCurtain moves it up 5 px per frame from 80, and it settles at 7;
	 * loadCursorImage sets 7 directly.
	 */
	public int buttonY = 80;

	/**
	 * Same x for the lower bar; its y moves down 5 px per frame until it settles at 164.
	 */
	public int buttonX2 = 61;
	public int buttonY2 = 92;

	// 颜色带位置和尺寸
	public int[][] curtainBands = { { 73, 81 }, { 77, 73 }, { 80, 67 } };

	// 鸟动画索引
	public int birdFrame;
	// 动画计数器
	public int frameCounter;
	// 鸟动画帧和图像区域定义
	public int[][] birdRectsA = { { 69, 72, 39, 24, 342, 20, 3 },
			{ 91, 79, 30, 31, 343, 44, 3 }, { 70, 62, 39, 24, 342, 20, 3 },
			{ 60, 71, 30, 31, 343, 44, 3 }, { 76, 55, 39, 24, 342, 20, 3 },
			{ 85, 76, 30, 31, 343, 44, 3 }, { 85, 65, 39, 24, 342, 20, 3 },
			{ 65, 107, 30, 31, 395, 21, 3 } };

	/**
	 * Each row of the three bird tables is one of eight frames, indexed by birdFrame: clip x, y,
	 * width and height on screen, then the source x and y inside birdImage. The image is drawn at
	 * (x - srcX, y - srcY) so only that region shows through the clip; the seventh value is not
	 * read here.
	 */
	public int[][] birdRectsB = { { 93, 91, 37, 20, 395, 21, 3 },
			{ 77, 100, 40, 12, 383, 52, 3 }, { 120, 68, 37, 20, 395, 21, 3 },
			{ 85, 81, 40, 12, 383, 52, 3 }, { 138, 99, 37, 20, 395, 21, 3 },
			{ 138, 86, 40, 12, 383, 52, 3 }, { 92, 88, 37, 20, 395, 21, 3 },
			{ 46, 96, 40, 12, 383, 52, 3 } };

	/**
	 * In the first row the clip spans y -100 to -21, wholly above the screen, so this layer draws
	 * nothing on frame 0.
	 */
	public int[][] birdRectsC = { { -100, -100, 176, 79, 0, 0, 3 },
			{ 0, 100, 176, 79, 0, 0, 3 }, { 10, 76, 165, 68, 176, 0, 3 },
			{ 52, 96, 86, 20, 342, 0, 3 }, { 63, 69, 48, 19, 429, 0, 3 },
			{ 77, 50, 36, 17, 442, 23, 3 }, { 48, 101, 33, 15, 444, 44, 3 },
			{ 119, 89, 36, 17, 343, 44, 3 } };

	// 闪屏开始时间
	private long splashStartTime;

	/**
	 * Sampled on each splash paint and compared with splashStartTime, which setLoadProgress
	 * records when progress reaches 100.
	 */
	private long currentTime;

	// 为false时显示暂停画面；隐藏时置为false，按任意键后恢复
	public static boolean resumed = false;

	// 绘制线程

	public Thread gameThread;
	/**
	 * Scratch values that drawMenu rewrites on every call; they carry nothing between frames.
	 */
	public int textX;
	public int menuTextY;
	public int menuBaseY;
	public int menuItemHeight;


	// 构造函数，初始化
	public GameCanvas2() {
		// Starts on the loading screen, which paint keeps showing until setLoadProgress reaches
		// 100.
		screenState = 1;

		screenWidth = getWidth();

		screenHeight = getHeight();

		// 初始化游戏线程

		gameThread = new Thread(this);// 新线程

		// The thread starts before the images load, but it repaints only states 0, 2, 3 and 4, so
		// the loading screen in state 1 is redrawn only by setLoadProgress.
		gameThread.start();
		// 加载闪屏图片和载入图片

		try {

			// A load failure is caught and ignored and leaves the field null; the splash paint
			// skips a null splashImage.
			if (splashImage == null) {
				splashImage = Image.createImage("/spl");
			}

			if (loadingImage == null) {
				loadingImage = Image.createImage("/i");

			}

		}

		catch (Exception e) {

		}

		// The one font used for all screen text and for the scroll step (font height plus
		// lineGap).
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// 初始化弹出消息为空
		popupMessage = null;
	}

	// 键盘事件处理
	public final void keyPressed(int keyCode) {

		// After hideNotify, the first key only removes the pause overlay and is consumed; it never
		// reaches the screen logic.
		if (!resumed) {
			resumed = true;
			repaint();// 重绘
			serviceRepaints();

			return;
		}

		// 开场动画中按左软键跳过
		if (screenState == 2) {

			// Key code -6 acts as the left soft key. introSkipped stops a second skip, and it also
			// stops a skip after the curtain has already ended the intro.
			if ((keyCode == -6) && !introSkipped) {
				// 开始游戏界面
				screenState = 3;
				// Sets the stage flags and the final bar positions, so the next paint goes
				// straight to the finished menu.
				loadCursorImage();

				repaint();
				serviceRepaints();

				// The loading image is no longer drawn once the menu is reached, so it is released
				// here and a collection is requested.
				loadingImage = null;

				introSkipped = true;

				System.gc();
			}

			// All other keys are ignored while the intro plays.
			return;

		}

		if (screenState == 3) {
			// Keys are ignored until loadButtonImages has marked the menu ready.
			if (!menuReady) {
				return;
			}
			// 存在弹出消息、按任意键关闭并返回主菜单,消除当前界面
			if (popupMessage != null) {
				// While a popup shows, any key closes it and is consumed, so it cannot also move
				// the cursor.
				popupMessage = null;
				repaint();
				serviceRepaints();

				return;
			}

			// 选择按钮，激活菜单选项
			if (keyCode == -6) {
				activateSelection();
				return;
			}
			// 右软键不处理
			if (keyCode == -7) {
				return;
			}

			// 其余按键，处理游戏动作（方向键等）
			int gameAction = getGameAction(keyCode);// 键盘动作方向键

			// 上键，选择上一项
			if (gameAction == Canvas.UP) {
				// The cursor stops at menuStart; with menuStart 1, item 0 can never be selected.
				if (menuSelection > menuStart) {
					menuSelection--;
				}

				repaint();
				serviceRepaints();

				return;
			}

			// 下键，选择下一项
			if (gameAction == Canvas.DOWN) {

				// The cursor stops at the last index, which is the exit item.
				if (menuSelection < (menuItems.length - 1)) {
					menuSelection++;
				}

				repaint();
				serviceRepaints();

				return;
			}

			// 动作键，激活当前选项
			if (gameAction == Canvas.FIRE) {

				activateSelection();
			}

			return;
		}

		// 帮助信息屏幕,按右软键返回主界面
		if (screenState == 5) {

			// Help ignores the left soft key; the right soft key (-7) returns to the menu and
			// UP/DOWN scroll the text.
			if (keyCode == -6) {
				return;
			}

			if (keyCode == -7) {
				// 返回开始游戏界面
				screenState = 3;
				repaint();
				serviceRepaints();

			} else {

				int gameAction = getGameAction(keyCode);
				// 下键向上滚动文本
				if (gameAction == Canvas.DOWN) {
					// For example, with a font height of 12 and lineGap 3 the step is 15, so DOWN
					// moves the text up 15 px until scrollY reaches minScroll.
					scrollY -= font.getHeight() + lineGap;
					if (scrollY < minScroll) {
						scrollY = minScroll;
					}

					repaint();
					serviceRepaints();

					return;
				}

				if (gameAction == Canvas.UP) {
					scrollY += font.getHeight() + lineGap;
					if (scrollY > maxScroll) {
						scrollY = maxScroll;
					}

					repaint();
					serviceRepaints();

					return;
				}
			}
		}

		// 公司信息屏幕
		if (screenState == 6) {

			if (keyCode == -6) {
				return;
			}

			if (keyCode == -7) {
				screenState = 3;
				// 释放公司信息文本行
				creditsLines = null;
				repaint();
				serviceRepaints();

			} else {

				int gameAction = getGameAction(keyCode);
				if (gameAction == Canvas.DOWN) {
					scrollY -= font.getHeight() + lineGap;
					if (scrollY < minScroll) {
						scrollY = minScroll;
					}

					repaint();
					serviceRepaints();

					return;
				}

				if (gameAction == Canvas.UP) {
					scrollY += font.getHeight() + lineGap;
					if (scrollY > maxScroll) {
						scrollY = maxScroll;
					}

					repaint();
					serviceRepaints();
					return;
				}
			}
		}

		// 结尾屏幕
		if ((screenState == 7) || (screenState == 9)) {

			// In state 7 a key builds the record code and shows it in state 11; in state 9 a key
			// returns to the menu.
			if (screenState == 7) {

				StringBuffer sbCode = new StringBuffer();

				// 金钱：补足四位，最多1500
				if (Tie.player.gold > 1500) {
					// Gold is capped and zero-padded to four digits, for example 1800 becomes
					// "1500" and 42 becomes "0042"; negative gold matches no branch and adds
					// nothing.
					sbCode.append(1500);
				} else if (Tie.player.gold <= 1500 && Tie.player.gold >= 1000) {
					sbCode.append(Tie.player.gold);
				} else if (Tie.player.gold < 1000 && Tie.player.gold >= 100) {
					sbCode.append("0" + Tie.player.gold);
				} else if (Tie.player.gold < 100 && Tie.player.gold >= 10) {
					sbCode.append("00" + Tie.player.gold);
				} else if (Tie.player.gold < 10 && Tie.player.gold >= 0) {
					sbCode.append("000" + Tie.player.gold);
				}
				// 经验
				sbCode.append(Tie.player.exp);
				// 技能数量
				sbCode.append(Tie.player.skillIds.size() - 1);
				// 武器
				sbCode.append(Tie.player.weaponIndex);
				// 防具，补足两位
				if (Tie.player.armorIndex < 10) {
					// The armor index is padded to two digits, so 5 becomes "05".
					sbCode.append("0" + Tie.player.armorIndex);
				} else if (Tie.player.armorIndex >= 10) {
					sbCode.append(Tie.player.armorIndex);
				}

				// 生成记录码
				recordCode = Tie.transposeDigits(sbCode.toString().trim());

				// 显示记录码
				screenState = 11;
			} else if (screenState == 9) {

				// Frees the player's images, reloads the menu images (which releaseAssets cleared)
				// and resets the cursor, so the menu starts again at item 1.
				Tie.player.unloadImages();
				loadButtonImages();
				loadCursorImage();
				menuStart = 1;
				menuSelection = 1;
				// set start menu
				screenState = 3;
			}

			repaint();
			serviceRepaints();

			return;
		}

		// 显示记录屏幕
		if (screenState == 11) {

			// 只响应右软键
			if (keyCode == -7) {

				// Same return path as state 9: frees the player's images, restores the menu images
				// and resets the cursor before state 3.
				Tie.player.unloadImages();

				loadButtonImages();

				loadCursorImage();

				menuStart = 1;

				menuSelection = 1;
				// 设置主界面为开始菜单
				screenState = 3;
				repaint();
				serviceRepaints();

			}
		}
	}

	// 激活当前选项
	private final void activateSelection() {

		// The last item (index 6) quits through Tie.quit(true).
		if (menuSelection == (menuItems.length - 1)) {
			Tie.quit(true);

			return;
		}

		// Help starts half a font height down. minScroll = screenHeight - (lines + 1) * step; with
		// height 208, 20 lines and a step of 15 it is 208 - 315 = -107.
		if (menuSelection == 4) {
			// 帮助信息屏幕
			screenState = 5;
			scrollY = font.getHeight() / 2;// 设置当前屏幕信息位置
			// 设置滚动参数（基于屏幕高度动态计算）

			maxScroll = scrollY;

			minScroll = screenHeight
					- ((introLines.size() + 1) * (font.getHeight() + lineGap));

			repaint();
			serviceRepaints();

			return;
		}

		if (menuSelection == 5) {
			// 公司信息屏幕
			screenState = 6;

			// 懒加载：首次进入时格式化文本
			if (creditsLines == null) {
				// Wrapped to screenWidth - 2 on the first visit only; minScroll below is computed
				// the same way as for help.
				creditsLines = Tie.wrapText(companyInfoText, font, screenWidth - 2);
			}

			scrollY = font.getHeight() / 2;

			maxScroll = scrollY;

			minScroll = screenHeight
					- ((creditsLines.length + 1) * (font.getHeight() + lineGap));

			repaint();
			serviceRepaints();

			return;
		}

		if (menuSelection == 0) {
			// 继续游戏
			releaseAssets();

			Tie.player.loadImages();
			Tie.player.loaded = true;
			GameCanvas.resumed = true;

			Tie.setScreen(Tie.player);

			return;
		}

		if (menuSelection == 1) {
			// 开始新游戏
			screenState = 10;

			repaint();
			serviceRepaints();

			Tie.player.loadImages();

			Tie.player.newGame();

			GameCanvas.resumed = true;

			Tie.setScreen(Tie.player);

			// Tie.ready is what lets the save item work later, and it is set only on the new-game
			// and load paths.
			Tie.ready = true;
			// 释放多余资源

			releaseAssets();

			return;
		}

		if (menuSelection == 2) {

			// 读取游戏进度
			if (!Tie.player.loadGame()) {
				popupMessage = "没有已存储的游戏\n    按任意键返回";
				repaint();
				serviceRepaints();

				return;
			}

			screenState = 10;

			repaint();
			serviceRepaints();
			// The player's gameState is set to 1 before control passes to it.
			Tie.player.gameState = 1;

			Tie.player.loadImages();

			GameCanvas.resumed = true;

			Tie.setScreen(Tie.player);

			Tie.ready = true;

			releaseAssets();

			return;
		}

		if (menuSelection == 3) {

			// 存储游戏进度
			if (!Tie.ready) {
				popupMessage = "您现在还没有进行游戏\n    按任意键返回";

			} else if (Tie.player.saveGame()) {
				popupMessage = "游戏已保存\n    按任意键返回";

			} else {
				popupMessage = "保存失败，请检查手机存储空间。";
			}

			// The popup is drawn by the state 3 paint and closed by the next key.
			repaint();

			serviceRepaints();
		}
	}

	public final void showNotify() {

	}

	/**
	 * Clearing resumed makes paint show the pause overlay until the next key.
	 */
	public final void hideNotify() {
		resumed = false;
	}

	// 游戏主绘制函数
	public final void paint(Graphics g) {

		// The overlay is drawn over whatever is already on screen: two black bands with white
		// labels, and the previous colour is restored afterwards.
		if (!resumed) {
			int originalColor = g.getColor();

			g.setFont(font);
			// 绘制暂停界面
			g.setColor(0);

			g.fillRect(0, getHeight() / 3, getWidth(), getHeight() / 3);

			g.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(),
					font.getHeight() + 3);

			g.setColor(255, 255, 255);

			g
					.drawString("暂停", getWidth() / 2, (getHeight() - font
							.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);

			g.drawString("继续", 1, getHeight() - font.getHeight() - 2,
					Graphics.LEFT | Graphics.TOP);

			g.setColor(originalColor);
			return;
		}

		// 屏幕状态1：加载界面
		if (screenState == 1) {
			// 保存当前颜色，初始化绘制环境
			int oldColor = g.getColor();

			// Loading screen: white background, the loading image centred just above the middle,
			// and a progress bar 15 px in from each side.
			g.setColor(255, 255, 255);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(oldColor);

			int x = screenWidth / 2;

			int y = (screenHeight / 3) + 20;

			// loadingImage是游戏一开始的画面
			g.drawImage(loadingImage, x, y, Graphics.VCENTER | Graphics.HCENTER);

			x = 15;

			int width = screenWidth - 30;

			y = screenHeight - (screenHeight / 4) + 15;

			// 进度条
			int height = 10;

			// 进度条边框
			g.drawRect(x, y, width, height);

			g.setColor(0, 0, 0);
			// 填充进度条
			g.fillRect(x, y, (width * loadProgress) / 100, height);

			g.setColor(oldColor);

			return;
		}

		// 屏幕状态0：闪屏
		if (screenState == 0) {

			// The first splash paint after 2000 ms loads the intro images and switches
			// Tie.splashScreen to state 2 instead of drawing anything.
			currentTime = System.currentTimeMillis();
			// 屏幕停留时间>2000ms
			if ((currentTime - splashStartTime) > 2000) {
				loadBirdImages();
				loadButtonImages();

				Tie.splashScreen.screenState = 2;

				Tie.splashScreen.repaint();
				Tie.splashScreen.serviceRepaints();

				loadingImage = null;

				System.gc();
			} else if (splashImage != null) {

				g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

			return;
		}

		// 屏幕状态2：开场动画
		if (screenState == 2) {

			int oldColor = g.getColor();

			g.setColor(255, 255, 255);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(oldColor);

			// The clip is reset before and after the animation chain, because each stage narrows
			// it with setClip.
			g.setClip(0, 0, screenWidth, screenHeight);

			if (backgroundImage != null) {

				g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

			// 绘制鸟类动画效果

			drawBirdAnimation(g);

			g.setClip(0, 0, screenWidth, screenHeight);

			g.setFont(font);
			// 绘制左下角消息
			drawSoftKeys(g, 2);

			return;
		}

		// 屏幕状态3：选择主菜单
		if (screenState == 3) {

			g.setClip(0, 0, screenWidth, screenHeight);

			// The menu reuses the intro chain: with every stage flag set, drawBirdAnimation
			// reaches drawMenu through the title, button and curtain stages.
			g.setColor(0x7A0026);
			// 改变背景颜色
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(0);
			// 绘制鸟类动画效果

			drawBirdAnimation(g);

			g.setFont(font);
			// 绘制提示消息框
			if (popupMessage != null) {

				// The box is 4 px narrower than the screen and the text wraps 4 px narrower still.
				// With screenWidth 176 and two lines of height 12, the box is 172 px wide and 2 *
				// 13 + 3 = 29 px tall.
				Font msgFont = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);

				int y = screenHeight / 2;

				// 左右各留2像素边距
				int width = (screenWidth - 2) - 2;

				String[] lines = Tie.wrapText(popupMessage, msgFont,
						width - 4);

				int totalHeight = (lines.length * (msgFont.getHeight() + 1)) + 3;

				// The clip keeps the box and its text inside the box area.
				g.setClip(2, y, width, totalHeight);

				g.setColor(0xfed197);
				// 背景填充

				g.fillRect(2, y, width, totalHeight);

				g.setColor(0xffffff);
				// 绘制边框

				g.drawRect(2, y, width, totalHeight);

				g.setFont(msgFont);

				int yPos = 0;
				// 绘制消息文本
				yPos = (screenHeight / 2) + 2;

				for (int i = 0; i < lines.length; i++) {

					g.drawString(lines[i], 4, yPos,
							Graphics.LEFT | Graphics.TOP);

					yPos += msgFont.getHeight() + 1;
				}
			}

			// The clip is reset so drawSoftKeys can draw at the bottom corners.
			g.setClip(0, 0, screenWidth, screenHeight);

			drawSoftKeys(g, 3);

			return;
		}

		// 屏幕状态5：帮助信息屏幕
		if (screenState == 5) {

			// Lines are drawn at scrollY + i * (lineHeight + lineGap) from x 4; lines pushed off
			// screen by scrolling are clipped away.
			g.setColor(0x7A0026);
			// 绘制背景
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xffffff);

			g.setFont(font);
			// 逐行绘制文本
			int lineCount = introLines.size();

			int lineHeight = font.getHeight();

			for (int i = 0; i < lineCount; i++) {

				String line = (String) introLines.elementAt(i);

				g.drawString(line, 4, scrollY + ((lineHeight + lineGap) * i),
						Graphics.LEFT | Graphics.TOP);

			}

			drawSoftKeys(g, 5);

			return;
		}
		// 屏幕状态6：公司信息屏幕
		if (screenState == 6) {

			g.setColor(0x7A0026);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xffffff);

			g.setFont(font);

			int lineHeight = font.getHeight();

			int totalLines = creditsLines.length;

			for (int i = 0; i < totalLines; i++) {

				g.drawString(creditsLines[i], 4, scrollY
						+ ((lineHeight + lineGap) * i), Graphics.LEFT
						| Graphics.TOP);
			}

			// 绘制软键提示
			drawSoftKeys(g, 6);

			return;
		}

		// 结束界面
		if ((screenState == 7) || (screenState == 9)) {

			// State 7 shows the story ending and state 9 shows the encouragement text, both
			// wrapped to screenWidth - 10.
			String[] lines = null;
			// 如果屏幕状态是 7，将文本按屏幕宽度和字体格式化为行
			if (screenState == 7) {
				lines = Tie.wrapText(storyEndingText, font,
						screenWidth - 10);
			} else if (screenState == 8) {// 如果屏幕状态是 8，将文本按屏幕宽度和字体格式化为行
				lines = Tie.wrapText(openingStoryText,
						font, screenWidth - 4);
			} else {
				lines = Tie.wrapText(endingText, font, screenWidth - 10);
			}

			int lineHeight = font.getHeight();
			// 绘制背景
			g.setColor(0x7A0026);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xB8C180);

			g.setFont(font);
			// 计算垂直居中位置
			int startY = (screenHeight / 2)
					- (((lines.length * (lineHeight + lineGap)) + lineGap) / 2);

			int startX = 0;

			int yPos = 0;
			// 逐行绘制文本
			for (int i = 0; i < lines.length; i++) {
				startX = 10;
				yPos = startY + ((lineHeight + lineGap) * i);
				g.drawString(lines[i], startX, yPos, Graphics.LEFT
						| Graphics.TOP);
			}

			return;
		}

		// 记录码界面（描述部分）
		if (screenState == 11) {
			// 创建包含记录码header text的数组
			String[] lines = Tie.wrapText(recordHeaderText + recordCode,
					font, screenWidth - 10);

			int lineHeight = font.getHeight();

			// 绘制背景
			g.setColor(0x7A0026);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xB8C180);

			g.setFont(font);
			// 计算垂直居中位置，并且逐行显示
			int startY = (screenHeight / 2) - (((lines.length * (lineHeight + lineGap)) + lineGap) / 2);

			int startX = 0;

			for (int i = 0; i < lines.length; i++) {

				startX = 10;

				int yPos = startY + (lineHeight + lineGap) * i;

				g.drawString(lines[i], startX, yPos,
						Graphics.LEFT | Graphics.TOP);

			}
			// 绘制左下角和右下角消息
			drawSoftKeys(g, 11);

			return;
		}

		// 载入等待界面
		if (screenState == 10) {

			// The wait screen is static; state 10 is not in the run loop's list, so it is drawn
			// only on request.
			g.setColor(0x5F2A0F);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0x886A17);

			g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);

			g.setColor(0xE25F2B);

			g.setFont(font);

			g.drawString("请等待......", screenWidth / 2, screenHeight / 2
					- font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

		}
	}

	// 装载文本
	public final void loadText() {

		try {

			// Progress goes to 25%, then the opening story is wrapped to 4/5 of the width for
			// drawTitleScene.
			setLoadProgress(25);
			// 格式化开场故事文本为行
			openingLines = Tie.wrapText(openingStoryText, font, 4
					* screenWidth / 5);

			Thread.sleep(100);
			setLoadProgress(50);

			// 载入游戏介绍文本，按照屏幕宽度+'\n'切割为行

			int widthLimit = screenWidth - 8;
			// 使用动态数组
			introLines = new Vector(10, 5);
			// 逐字符构建行

			StringBuffer currentLine = new StringBuffer();

			for (int i = 0; i < gameIntroText.length(); i++) {

				char currentChar = gameIntroText.charAt(i);
				// 处理换行符
				if (currentChar == '\n') {

					introLines.addElement(currentLine.toString());
					currentLine.delete(0, currentLine.length());
				} else {
					// 检查是否超过屏幕宽度
					if ((font.stringWidth(currentLine.toString()) + font
							.charWidth(currentChar)) > widthLimit) {
						// 添加当前行到数组，并重置

						introLines.addElement(currentLine.toString());

						currentLine.delete(0, currentLine.length());

						if (loadProgress < 90) {
							setLoadProgress(loadProgress + 4);
						}
					}

					currentLine.append(currentChar);
				}
			}

			System.gc();
			// Reaching 100 after the pause starts the splash through setLoadProgress.
			Thread.sleep(1000);
			setLoadProgress(100);
		}

		catch (Exception e) {
			// Any exception, including an interrupted sleep, is only printed; progress then stays
			// below 100 and the splash is never triggered from here.
			System.out.println("prepare() error" + e);
		}
	}

	// 进度条设置
	public final void setLoadProgress(int v) {

		// Values of 100 or more are clamped to 100. The splash start time is stored before the
		// state change, so the 2 s splash delay is measured from this call.
		if (v >= 100) {

			loadProgress = 100;

			splashStartTime = System.currentTimeMillis();

			Tie.splashScreen.screenState = 0;

			Tie.splashScreen.repaint();
			Tie.splashScreen.serviceRepaints();
		} else {
			loadProgress = v;
		}
		repaint();
		serviceRepaints();
	}

	// 结束开场动画并加载光标图片
	public final void loadCursorImage() {
		try {

			// Setting all three stage flags and the final bar positions (7 and 164, the values
			// drawCurtain settles on) sends the next paint straight to the finished menu.
			animationDone = true;
			titleDone = true;
			sceneReady = true;

			buttonY = 7;
			buttonY2 = 164;
			if (cursorImage == null) {
				cursorImage = Image.createImage("/f");
			}
		}

		catch (IOException e) {
		}
	}

	// 加载按钮图片
	public final void loadButtonImages() {
		// Returns early once ready. menuReady is set even if an image fails to load, and those
		// draws then skip the null image.
		if (menuReady) {
			return;
		}
		try {
			if (buttonImage == null) {
				buttonImage = Image.createImage("/n1");
			}
			if (buttonImage2 == null) {
				buttonImage2 = Image.createImage("/n3");
			}
		}

		catch (IOException e) {
		}
		menuReady = true;
	}

	// 加载鸟动画相关图片
	private final void loadBirdImages() {
		// Loads the bird sheet and the background only if they are absent; a failure leaves them
		// null, and the drawing code checks for that.
		try {
			if (birdImage == null) {
				birdImage = Image.createImage("/bird");
			}
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/n2");
			}
		}

		catch (IOException e) {
		}
	}

	// 资源释放
	public final void releaseAssets() {
		// Clears menu readiness and the intro images and frame tables so memory is free for the
		// game screen. State 8 is not one of the states the run loop repaints.
		menuReady = false;
		screenState = 8;
		cursorImage = null;

		birdImage = null;
		backgroundImage = null;
		buttonImage = null;

		if (birdRectsA != null) {
			birdRectsA = null;
		}

		if (birdRectsB != null) {
			birdRectsB = null;
		}

		if (birdRectsC != null) {
			birdRectsC = null;
		}

		System.gc();
	}

	// 绘制软键提示
	public final void drawSoftKeys(Graphics g, int state) {
		// Black labels are placed at the bottom-left and bottom-right corners; " " fills an empty
		// side, and states with no case draw nothing. The original colour is restored.
		int originalColor = g.getColor();
		// 左右两边
		g.setColor(0);

		switch (state) {
		//未跳过
		case 2:
			g.drawString("跳过", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(" ", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			break;

		case 3:
			g.drawString("确定", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(" ", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

			break;
		case 4:
			
			g.drawString("更改", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

			break;
		case 5:
		case 6:
		case 11:
			
			g.drawString(" ", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

			break;

		case 8:
			
			g.drawString("确定", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(" ", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

			break;

		}

		g.setColor(originalColor);
	}

	// 线程运行方法
	public final void run() {
		// Runs for the canvas's whole life with a 100 ms tick, and each repaint it drives moves
		// the intro counters forward one step.
		while (true) {
			// 根据屏幕状态决定是否重绘
			if (screenState == 0 // 闪屏
					|| screenState == 2 // 开场动画
					|| screenState == 3 // 选择主菜单
					|| screenState == 4) {
				repaint();
				serviceRepaints();
			}

			try {
				Thread.sleep(100);
			}

			catch (Exception ex) {
				System.out.println(ex);
			}
		}
	}

	// 按钮动画绘制
	private final void drawButtons(Graphics g) {

		// Growing phase: the clip height rises by 30 per paint, 0, 30, 60, 90, 120, and then
		// sceneReady is set when it reaches 150. The 100 ms sleep happens inside paint.
		if (!sceneReady) {
			// 分阶段绘制动画
			g.setClip(7, 15, 29, curtainHeight);

			if (buttonImage != null) {
				g.drawImage(buttonImage, 7, 15, Graphics.LEFT | Graphics.TOP);
			}

			try {
				Thread.sleep(100);
			}
			// 增加时间间隔（每100ms）
			catch (Exception ex) {
				System.out.println(ex);
			}
			// 动画阶段逻辑

			curtainHeight += 30;

			if (curtainHeight >= 150) {
				sceneReady = true;
			}
		} else {

			g.setClip(7, 15, 29, 154);

			if (buttonImage != null) {
				g.drawImage(buttonImage, 7, 15, Graphics.LEFT | Graphics.TOP);
			}

			g.setClip(30, 161, 25, 25);

			if (buttonImage2 != null) {
				g.drawImage(buttonImage2, 30, 161, Graphics.LEFT | Graphics.TOP);
			}

			// 绘制颜色带

			drawCurtain(g);
		}

		// Each bar is made of four pieces cut from buttonImage: a clip of the target rectangle
		// plus an offset draw that brings source rows 171, 157 or 189 into view, at x offsets 0,
		// 29, 59 and 73.
		g.setClip(buttonX, buttonY, 29, 17);

		if (buttonImage != null) {
			g.drawImage(buttonImage, buttonX - 0, buttonY - 171,
					Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(buttonX + 29, buttonY + 2, 30, 13);

		if (buttonImage != null) {
			g.drawImage(buttonImage, (buttonX + 29) - 0, (buttonY + 2) - 157,
					Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(buttonX + 59, buttonY + 2, 30, 13);

		if (buttonImage != null) {
			g.drawImage(buttonImage, (buttonX + 59) - 0, (buttonY + 2) - 157,
					Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(buttonX + 73, buttonY, 31, 17);

		if (buttonImage != null) {
			g.drawImage(buttonImage, (buttonX + 73) - 0, buttonY - 189,
					Graphics.LEFT | Graphics.TOP);
		}

		// The lower bar repeats the same four pieces at buttonY2.
		g.setClip(buttonX2, buttonY2, 29, 17);

		if (buttonImage != null) {
			g.drawImage(buttonImage, buttonX2 - 0, buttonY2 - 171,
					Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(buttonX2 + 29, buttonY2 + 2, 30, 13);

		if (buttonImage != null) {
			g.drawImage(buttonImage, (buttonX2 + 29) - 0, (buttonY2 + 2) - 157,
					Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(buttonX2 + 59, buttonY2 + 2, 30, 13);

		if (buttonImage != null) {
			g.drawImage(buttonImage, (buttonX2 + 59) - 0, (buttonY2 + 2) - 157,
					Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(buttonX2 + 73, buttonY2, 31, 17);

		if (buttonImage != null) {
			g.drawImage(buttonImage, (buttonX2 + 73) - 0, buttonY2 - 189,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	// 绘制标题场景

	private final void drawTitleScene(Graphics g) {

		if (!titleDone) {

			// Each line is drawn at 4/5 of the height plus textY, and textY grows by one line for
			// each line drawn. Starting from 0, textScroll falls below -200 after 101 frames,
			// ending the scroll.
			g.setClip((screenWidth / 6) - 12, screenHeight * 1 / 6, ((screenHeight * 2) / 3) + 17, screenHeight * 2 / 3);

			g.setColor(0xff6101);
			// 绘制文本行并更新位置
			g.setFont(font);

			for (int i = 0; i < openingLines.length; i++) {

				g.drawString(openingLines[i], (screenWidth / 6) - 7,
						(screenHeight * 4 / 5) + textY, 0);

				textY += font.getHeight() + 2;
			}

			// textY restarts from textScroll - 1 so the next frame draws the whole block 2 px
			// higher.
			textY = textScroll - 1;

			textScroll -= 2;
			// 达到一定高度后结束动画
			if (textScroll < -200) {
				titleDone = true;
			}
		} else {

			g.setColor(0, 0, 0);

			// An empty clip is set here; drawButtons sets its own clip for every piece it draws.
			g.setClip(0, 0, 0, 0);
			// 调用 绘制按钮场景
			drawButtons(g);

		}
	}

	// 绘制颜色帘
	private final void drawCurtain(Graphics g) {
		// Fills three bands from buttonY + 10 with height buttonY2 - buttonY, so they lengthen as
		// the bars part.
		g.setClip(curtainBands[0][0], buttonY + 10, 81, buttonY2 - buttonY);

		for (int j = 0; j < curtainBands.length; j++) {

			switch (j) {

			case 0:

				g.setColor(0x936A29);

				break;
			case 1:
				g.setColor(0xfed197);
				break;
			case 2:
				g.setColor(0xfff6bf);
				break;
			}
			// 绘制颜色带
			g.fillRect(curtainBands[j][0], buttonY + 10, curtainBands[j][1],
					buttonY2 - buttonY);
		}

		// From 80 the bars take 15 steps of 5 px until buttonY reaches 5; the next frame snaps
		// them to 7 and 164 and takes the else branch.
		if (buttonY >= 8) {

			buttonY -= 5;
			buttonY2 += 5;
		} else {
			buttonY = 7;
			buttonY2 = 164;
			// 动画完成后，恢复屏幕并绘制菜单
			g.setClip(0, 0, screenWidth, screenHeight);

			// At the final size the bands are redrawn with a full clip, and the menu is drawn on
			// top of them.
			for (int j = 0; j < curtainBands.length; j++) {

				switch (j) {

				case 0:

					g.setColor(0x936A29);

					break;
				case 1:
					g.setColor(0xfed197);
					break;
				case 2:
					g.setColor(0xfff6bf);
					break;
				}

				g.fillRect(curtainBands[j][0], buttonY + 10, curtainBands[j][1],
						buttonY2 - buttonY);
			}

			drawMenu(g);

			// 开场动画结束，进入主菜单
			if (!introSkipped) {
				introSkipped = true;

				loadCursorImage();

				screenState = 3;

				repaint();
				serviceRepaints();

				loadingImage = null;

				System.gc();
			}
		}
	}

	// 主菜单绘制：
	private final void drawMenu(Graphics g) {
		g.setFont(font);
		// 起始坐标
		textX = 114;
		menuBaseY = 0;

		// 根据菜单起始索引确定 Y 坐标
		if (menuStart == 1) {
			menuBaseY = 35;
		} else if (menuStart == 0) {
			menuBaseY = 24;
		}

		// 逐行绘制菜单项
		menuTextY = menuBaseY;
		menuItemHeight = font.getHeight();
		// 重新设置颜色
		g.setColor(0, 0, 0);

		for (int i = menuStart; i < menuItems.length; i++) {

			g.drawString(menuItems[i], textX, menuTextY,
					Graphics.HCENTER | Graphics.TOP);

			menuTextY += menuItemHeight + 2;
		}

		// 光标位置
		menuTextY = menuBaseY + ((menuSelection - menuStart) * (menuItemHeight + 2)) +
			(menuItemHeight / 2);
		
		int textWidth = font.stringWidth(menuItems[menuSelection]);

		// Gives the left edge of the centred label minus 1, because 228 / 2 = 114; a label 48 px
		// wide gives 89, and the cursor is right-anchored there.
		textX = ((228 - textWidth) / 2) - 1;

		if (cursorImage != null)
			g.drawImage(cursorImage, textX, menuTextY, Graphics.VCENTER | Graphics.RIGHT);
	}

	// 绘制鸟动画
	private final void drawBirdAnimation(Graphics g) {

		// frameCounter grows by 100 per paint, so the frame advances once every three paints;
		// after frame 7 has been drawn once, animationDone hands over to the title stage.
		if ((frameCounter / 100) == 3) {

			if (!animationDone) {
				// 下一帧

				birdFrame++;
			}

			frameCounter = 0;
		}

		if (!animationDone) {

			// Each frame draws three layers from birdImage using tables A, B and C, each through
			// the clip-and-offset scheme in the tables.
			g.setClip(birdRectsA[birdFrame][0], birdRectsA[birdFrame][1],
					birdRectsA[birdFrame][2], birdRectsA[birdFrame][3]);

			if (birdImage != null)
				g.drawImage(birdImage, birdRectsA[birdFrame][0]
						- birdRectsA[birdFrame][4], birdRectsA[birdFrame][1]
						- birdRectsA[birdFrame][5], Graphics.LEFT | Graphics.TOP);

			// setClip replaces the clip rather than intersecting it, so it is widened again before
			// each layer sets its own rectangle.
			g.setClip(0, 0, screenWidth, screenHeight);

			g.setClip(birdRectsB[birdFrame][0], birdRectsB[birdFrame][1],
					birdRectsB[birdFrame][2], birdRectsB[birdFrame][3]);

			if (birdImage != null)
				g.drawImage(birdImage, birdRectsB[birdFrame][0]
						- birdRectsB[birdFrame][4], birdRectsB[birdFrame][1]
						- birdRectsB[birdFrame][5], Graphics.LEFT | Graphics.TOP);

			g.setClip(0, 0, screenWidth, screenHeight);

			g.setClip(birdRectsC[birdFrame][0], birdRectsC[birdFrame][1],
					birdRectsC[birdFrame][2], birdRectsC[birdFrame][3]);

			if (birdImage != null)
				g.drawImage(birdImage, birdRectsC[birdFrame][0]
						- birdRectsC[birdFrame][4], birdRectsC[birdFrame][1]
						- birdRectsC[birdFrame][5], Graphics.LEFT | Graphics.TOP);

			g.setClip(0, 0, screenWidth, screenHeight);

			if (birdFrame == 7) {
				animationDone = true;
			}

			frameCounter += 100;
		} else {
			// 绘制标题场景

			drawTitleScene(g);
		}
	}
}
