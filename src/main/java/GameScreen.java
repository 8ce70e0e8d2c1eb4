/*
 * Runs a rhythm-driven side-scrolling game on a MIDP Canvas. A frame thread advances whichever
 * screen the byte state selects, and paint draws that same screen. Loading, the main menu, help,
 * settings, difficulty, the stage title and the exit prompt are small state machines driven by
 * keyPressed. State 8 is the play loop: four key presses made on the beat are matched against five
 * fixed patterns to make the party walk, attack, retreat, release a skill or act. Level data comes
 * from binary resources, progress is kept in one RecordStore record, and the script object's
 * update runs each frame while screenFlag is 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and Runnable at once: the constructor starts a thread on this object, so run works on the
 * same fields as the event callbacks keyPressed, paint and hideNotify. Most game state is static
 * so that other classes can reach it through the public static members and methods.
 */
public final class GameScreen extends Canvas implements Runnable {
	private static GameMIDlet midlet;
	private TextDialog dialog;
	/**
	 * Created at load step 65. selectStage and play(0) are called on it for each new level, and
	 * run calls its update only while screenFlag is 0.
	 */
	private static SoundPlayer script;
	/**
	 * Current screen: 0 logo, 1 music prompt, 2 main menu, 3 help, 4 about, 5 settings, 6
	 * difficulty, 7 loading (see subState), 8 play, 9 player status, 10 options, 11 handled by
	 * handleSlotKey with nothing drawn, 12 stage title, 13 exit prompt. run, paint and keyPressed
	 * all switch on it.
	 */
	private static byte state;
	/**
	 * Play sub-mode: 0 waits for input, 1 walks forward, 2 attacks, 3 walks back, 4 skill, 5 the
	 * pattern-E action, 6 modal dialog. keyPressed in state 8 also sends 9, 10 and 13 to the
	 * options, status and slot handlers. New key sequences are only collected while it is 0.
	 */
	public static byte attackState;
	private boolean running;
	/**
	 * run calls script.update only when this is 0. showDialog, showText and selectRhythm set it to
	 * 2, and the stage title leaves 1 for a loaded game, so any nonzero value holds the script.
	 */
	public static byte screenFlag;
	/**
	 * World x of the goal. winSprite is drawn at distance + scrollX, and a walk that ends with
	 * player 0 past that point plays savedSpecial. Every level sets it to 40000.
	 */
	public static int distance;
	private boolean hazardActive;
	/**
	 * HP taken from a player for each frame its sprite overlaps a fire effect while hazardActive
	 * is set.
	 */
	private int hpLoss = 30;
	/**
	 * Origin of the beat clock: the beat phase is (time - startTime) mod beatPeriod. It is reset
	 * each time a level or saved game finishes loading.
	 */
	public static long startTime;
	private static long now;
	/**
	 * Time of the last play-mode key minus 20 ms. If more than two beat periods pass without
	 * another, run clears the partial input sequence.
	 */
	private static long lastInput;
	private int beatPeriod = 520;
	/**
	 * A key is on the beat when its phase is below this value or above beatPeriod minus this
	 * value. Difficulty sets 260, 250, 230 or 200, and rhythm mode forces 255 until its pattern is
	 * done.
	 */
	private static int hitWindow = 250;
	private int frameCounter;
	private Sprite skillSprite;
	private Sprite rightEffectSprite;
	private Sprite leftEffectSprite;
	private static Sprite yaoSprite;
	public static Sprite addSprite;
	private boolean leftEffectActive;
	private boolean rightEffectActive;
	private static Sprite winSprite;
	public static Sprite dieSprite;
	/**
	 * Fixed pool of 50 effects. addEffect fills the first null slot, and paint frees a slot once
	 * its effect reports it is no longer alive.
	 */
	private static Effect[] effects;

	/**
	 * Number of occupied effect slots, kept in step by addEffect and paint.
	 */
	public static int effectCount;
	private Image noteImgA;
	private Image noteImgB;
	private Image noteImgC;
	private Image note3ImgA;
	private Image note3ImgB;
	private Image note3ImgC;
	private Image jyImage;
	private Image lubiaoImage;
	public static Image jiezImage;
	public static Image jiezImage2;
	/**
	 * True while a level is running. Back from help or settings then goes to the options screen
	 * (state 10) instead of the main menu.
	 */
	private static boolean inGame = false;
	private Image[] bgImages;
	private Image[] uiImages;
	private static Image[] uiAll;
	private Image[] helpImages;
	private Image[] optionImages;
	public static Image[] bossHpImages;
	public static FxSprite music;
	public static Player[] players;
	public static Enemy[] enemies;
	public static boolean noteShown = false;
	/**
	 * Level number starting at 1. It picks the background pair, the lubiao image and the spawn
	 * file, and stageNames is indexed with level - 1.
	 */
	private static int level = 1;
	private static int mode = 0;

	private LogoScreen logo;
	private String[][] dialogTexts = {
			{ "我们是害虫！", "前进前进向前进！" },
			{ "江湖险恶，不行就撤！", "以退为进，能伸能屈！" },
			{ "为了酱油！冲啊！",
					"我们要代表月亮惩罚你！" },
			{ "哎呦！", "疼啊！" }, { "放大啦，收尸去吧！", "额米豆腐！" },
			{ "淡定！", "听节奏！" }, { "听节奏，按指令！", "要记住指令哦！" } };

	private String[] mainMenuItems = { "开始游戏", "继续游戏", "更多精彩", "游戏设置",
			"游戏帮助", "游戏关于", "退出游戏" };
	private String helpText = "玩家配合节奏输入按钮指示进行操纵，就能一边前进、一边进行攻击敌人，上跳和后退可以躲开怪物的攻击，技能释放需要左上方4个酱油瓶子 每连续按对指令才能涨酱油瓶。唐三藏死亡则游戏失败，其它角色死亡后一段时间会复活。\n游戏指令：\n前进4-4-4-6（左-左-左-右）  \n攻击6-6-4-6（右-右-左-右）  \n后退6-4-6-4（右-左-右-左）  \n上跳4-4-2-2（左-左-上-上）  \n集气4-4-6-6（左-左-右-右） ";
	private String aboutText = "开发商：示例开发工作室\n客服电话：4000000000\n客服邮箱：service@studio.example\n示例开发工作室为节拍西游游戏的软件著作权人。授权示范运营工作室在中国大陆从事本游戏的商业运营。示范运营工作室同时负责处理本游戏运营的相关客户服务及技术支持。";
	private String[] difficultyNames = { "简单", "标准", "困难", "挑战" };
	private String[] difficultyDescs = { "体验、熟悉指令的最好选择！", "加入节奏模式，需要一定的节奏感！",
			"困难节奏模式，需要很强的节奏感！", "这会是个恶梦！" };
	private static EnemyTable enemyTable;
	/**
	 * Set by clearEntities when play is torn down. The next new game from the menu then rebuilds
	 * players, enemies and the script before showing the difficulty screen.
	 */
	private boolean needRestart = false;
	/**
	 * Players and ground-level sprites stand at screen height minus this value.
	 */
	public static int groundOffset = 55;
	/**
	 * Camera offset that is never positive, because scrollBy only applies a move that leaves it at
	 * or below 0. A world x plus scrollX gives a screen x, so -scrollX is the distance travelled.
	 */
	public static int scrollX;
	public static int scrollY;

	private int leftEffectX;
	private int rightEffectX;
	private String[] optionItems = { "存储进度", "读取进度 ", "游戏设置", "游戏帮助", "返回主菜单" };
	private boolean showReturnDialog = false;
	private boolean showSaveDialog = false;
	private boolean showLoadDialog = false;
	private int keyCounter = 0;
	private boolean exitPending = false;
	private boolean keyLocked = false;
	private int keyHold = 0;
	/**
	 * Chooses the sequence state 7 runs: 0 first start, 1 entering a level, 2 tearing play down
	 * back to the menu, 3 continuing from the saved record.
	 */
	private static byte subState = 0;
	/**
	 * Raised by 5 each frame in state 7. Each multiple of 5 can trigger one loading step, and the
	 * sequence ends on the frame it passes 100, so 105 is the largest value it reaches and it fits
	 * in a byte.
	 */
	private static byte loadProgress = 0;
	private boolean waitingAnyKey;
	private int menuIndex;
	private String[] textLines;
	/**
	 * Volume setting from 0 to 7. keyPressed maps it to music.volume 0, 30, 40, 50, 60, 70, 80 or
	 * 100, and the settings slider shows sfxVolume sevenths of its width.
	 */
	private static int sfxVolume = 4;
	private int difficultyIndex = 1;
	private int scrollIndex;
	private int scrollMax = 0;
	/**
	 * Script index played when a walk ends with player 0 past the goal. It is set to -1 after it
	 * plays.
	 */
	private static byte savedSpecial = -1;
	/**
	 * Frames left in a walk (attackState 1) or retreat (3). Each one starts at 20.
	 */
	private byte skillTimer = 0;
	private int damage = 0;
	private int randomSeed;
	private int leftEffectShift;
	/**
	 * For each of the five patterns, how many positions of the current inputs match it. A value of
	 * 4 means a full match.
	 */
	private byte[] hitCounts = new byte[5];
	private int beatPos;
	private int borderGrey;
	/**
	 * Only shapes the border shading in run; it does not affect hit timing.
	 */
	private int beatWindow = 230;
	/**
	 * Number of full matches that were not pattern D, capped at 4 and drawn as that many jyImage
	 * icons. A full pattern D match releases the skill only when this is 4 and then resets it to
	 * 0.
	 */
	private static int combo = 0;
	private int lastKey = 9999;
	/**
	 * Up to four inputs coded 2 for KEY_NUM4 or -2, 4 for KEY_NUM6 or -5, and 8 for KEY_NUM2 or
	 * -1. A 0 marks an empty slot.
	 */
	private byte[] inputKeys = new byte[4];
	/**
	 * The five command sequences in that coding. A full match of A, B, C, D or E selects
	 * attackState 1, 2, 3, 4 or 5, and D also needs combo 4.
	 */
	private byte[] patternA = { 2, 2, 2, 4 };
	private byte[] patternB = { 4, 4, 2, 4 };
	private byte[] patternC = { 4, 2, 4, 2 };
	private byte[] patternD = { 2, 2, 4, 4 };
	private byte[] patternE = { 2, 2, 8, 8 };
	private int inputCount = 0;
	private boolean onBeat = true;
	private int beatOffsetCur;
	/**
	 * Paint calls left for each recorded input to stay on screen. recordInput sets 8 and drawNotes
	 * counts it down.
	 */
	private byte[] noteTimers = new byte[4];
	private byte[] noteKinds = new byte[4];
	private static boolean dialogMode = false;
	private int bgColor = 12880936;
	/**
	 * Spawn list for the level. Each row holds an enemyTable index and a world x, and spawnEnemies
	 * sets the x to -1000 once that row has spawned.
	 */
	private static int[][] addEnemies;
	/**
	 * spawnEnemies starts its scan here and adds 1 per spawn. loadLevel resets it to 0.
	 */
	public static int enemyIndex = 0;
	private int slotIndex;
	private Vector pendingList;
	/**
	 * pendingType is played as a script index once -scrollX reaches pendingValue. Both must be
	 * positive to arm it, and firing sets them to -1 and 0.
	 */
	private int pendingValue;
	private byte pendingType;
	/**
	 * Drops left by defeated enemies. Each carries maxHp / 5 of its enemy and is removed when a
	 * living player touches it during a walk.
	 */
	private static Vector bullets;
	/**
	 * While rhythmActive is set, only rhythmPattern is scored, as pattern number rhythmType.
	 * Finishing the matching action clears the mode and restores hitWindow from savedHitWindow.
	 */
	private byte rhythmType;
	private boolean rhythmActive;
	private byte[] rhythmPattern;
	private int savedHitWindow;
	private Image currentNote;
	private boolean spareFlag;
	private int tickCounter;
	private boolean gameOver;
	/**
	 * Set by setTarget. Once an enemy of this kind drops to 0 hp, run plays script index
	 * targetEnemyIndex and resets both to -1. A value of 0 or less means no target.
	 */
	private int targetEnemyKind;
	private int targetEnemyIndex;
	private String[] stageNames;
	/**
	 * True when play was entered from the saved record. The stage title then leaves screenFlag at
	 * 1 instead of starting the script.
	 */
	private boolean fromSave;
	/**
	 * While set, paint shows only a prompt and the next key only clears it.
	 */
	private boolean pausedFlag;
	/**
	 * Music mode stored by pause and handed back to music.setMode by resume.
	 */
	private byte savedTrack;
	private Image[] exitImages;
	/**
	 * Page of the exit prompt: 0 is the confirmation and 1 the page that follows it.
	 */
	private byte exitPage;

	/**
	 * Sets state 7 while subState still holds its initial 0, so the thread started at the end
	 * begins the first load sequence. The logo's run is called on the caller's thread before that
	 * thread exists.
	 */
	public GameScreen(GameMIDlet midlet) {
		int[] bgColors = { 12880936, 12622759, 16753443, 7762321, 1900497, 1900497 };
		this.slotIndex = 0;
		this.pendingValue = -1;
		this.pendingType = -1;
		this.rhythmType = 0;
		this.rhythmActive = false;
		this.spareFlag = false;
		this.tickCounter = 0;
		this.gameOver = false;
		this.targetEnemyKind = -1;
		this.targetEnemyIndex = -1;
		this.stageNames = new String[] { "五指山", "高老庄", "流沙河", "火焰山", "车迟国",
				"车迟国" };
		this.fromSave = false;
		this.pausedFlag = false;
		GameScreen.midlet = midlet;
		setFullScreenMode(true);
		ResourceLoader.getInstance().load("font");
		music = new FxSprite();
		running = true;
		state = 7;

		this.logo = new LogoScreen(midlet, this);
		this.logo.run();

		new Thread(this).start();

	}


	/**
	 * Loads the main-menu background into uiImages[0] and optionImages 2 and 3, which the settings
	 * screen draws as the volume slider. Teardown calls this again to restore the menu art that
	 * loadSprites drops.
	 */
	private void loadImages() {
		uiImages = new Image[1];
		int i = 0;
		while (i < uiImages.length) {
			uiImages[i] = ImageUtil
					.loadImage(new StringBuffer("/ui/m_").append(i).append(
							".png").toString());
			i++;
		}
		optionImages = new Image[4];
		i = 2;
		while (i < optionImages.length) {
			optionImages[i] = ImageUtil.loadImage(new StringBuffer("/ui/s_")
					.append(i).append(".png").toString());
			i++;
		}
	}

	/**
	 * Draws the screen for state, or only a prompt while paused. The anchors are Graphics
	 * constants: 33 is HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM, 20 TOP|LEFT, 24 TOP|RIGHT
	 * and 17 HCENTER|TOP, and 0 acts as TOP|LEFT. Soft-key labels change sides when
	 * GameConfig.softKeysSwapped is set.
	 */
	protected final void paint(Graphics g) {
		if (pausedFlag) {
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.width, GameConfig.height);
			g.setColor(16777215);
			g.drawString("按任意键继续", GameConfig.width >> 1,
					GameConfig.height >> 1, 33);
		} else
			switch (state) {
			case 0:
				logo.paint(g);
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.width, GameConfig.height);
				g.setColor(16777215);
				g.setFont(GameConfig.font);
				ImageUtil.drawText(g, "是否开启音乐？", GameConfig.width >> 1,
						GameConfig.height >> 1, 33);
				if (!GameConfig.softKeysSwapped) {
					ImageUtil.drawText(g, "是", 0, GameConfig.height - 2, 36);
					ImageUtil.drawText(g, "否", GameConfig.width,
							GameConfig.height - 2, 40);
				} else {
					ImageUtil.drawText(g, "否", 0, GameConfig.height - 2, 36);
					ImageUtil.drawText(g, "是", GameConfig.width,
							GameConfig.height - 2, 40);
				}
				break;
			case 2:
				// The first main-menu frame after loading shows only the background and a
				// press-any-key line, until keyPressed clears waitingAnyKey.
				if (waitingAnyKey) {
					g.drawImage(uiImages[0], 0, 0, 0);
					g.setColor(16777215);
					g.drawString("按任意键继续", GameConfig.width >> 1,
							GameConfig.height - 20, 33);
					return;
				}
				g.drawImage(uiImages[0], 0, 0, 0);
				g.setColor(12026897);
				g.fillRect(0, GameConfig.height - 30, GameConfig.width, 20);
				g.setColor(4007289);
				ImageUtil.drawText(g, mainMenuItems[menuIndex],
						GameConfig.width >> 1, GameConfig.height - 13, 33);
				break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.width, GameConfig.height);
				g.setColor(1118481);
				g.fillRect(0, 25, GameConfig.width, 227);
				g.setColor(12026897);
				g.drawLine(0, 25, GameConfig.width, 25);
				g.drawLine(0, 190, GameConfig.width, 190);
				ImageUtil.drawText(g, "游戏帮助", GameConfig.width >> 1, 23, 33);
				if (!GameConfig.softKeysSwapped)
					ImageUtil.drawText(g, "返回", GameConfig.width,
							GameConfig.height, 40);
				else
					ImageUtil.drawText(g, "返回", 0, GameConfig.height, 36);
				g.setClip(3, 30, 176, 85);
				for (int idx = 0; idx < textLines.length; idx++)
					ImageUtil.drawText(g, textLines[idx], 5,
							31 + idx * 17 - scrollIndex * 85, 20);

				g.setClip(0, 0, GameConfig.width, GameConfig.height);
				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.width, GameConfig.height);
				g.setColor(1118481);
				g.fillRect(0, 25, GameConfig.width, 185);
				g.setColor(12026897);
				g.drawLine(0, 25, GameConfig.width, 25);
				g.drawLine(0, 192, GameConfig.width, 192);
				ImageUtil.drawText(g, "游戏关于", GameConfig.width >> 1, 24, 33);
				if (!GameConfig.softKeysSwapped)
					ImageUtil.drawText(g, "返回", GameConfig.width,
							GameConfig.height, 40);
				else
					ImageUtil.drawText(g, "返回", 0, GameConfig.height, 36);
				// Same paging as the help screen: the about text is wrapped by keyPressed and
				// shown five lines at a time.
				g.setClip(3, 30, 176, 85);
				for (int idx = 0; idx < textLines.length; idx++)
					ImageUtil.drawText(g, textLines[idx], 5,
							31 + idx * 17 - scrollIndex * 85, 20);

				g.setClip(0, 0, GameConfig.width, GameConfig.height);
				break;
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.width, GameConfig.height);
				g.setColor(1118481);
				g.fillRect(0, 25, GameConfig.width, 108);
				g.setColor(12026897);
				g.drawLine(0, 25, GameConfig.width, 25);
				g.drawLine(0, 190, GameConfig.width, 190);
				int 音效滑块 = 110;
				if (!GameConfig.softKeysSwapped)
					ImageUtil.drawText(g, "返回", GameConfig.width,
							GameConfig.height, 40);
				else
					ImageUtil.drawText(g, "返回", 0, GameConfig.height, 36);
				ImageUtil.drawText(g, "游戏设置", GameConfig.width >> 1, 23, 33);
				// The shift binds more loosely than the minus, so x is (width - image width) / 2
				// and the track is centred. The first sfxVolume/7 of optionImages[2] is drawn over
				// it: at volume 4 with a 140-pixel image, that is 80 pixels.
				g.drawImage(optionImages[3], GameConfig.width
						- optionImages[3].getWidth() >> 1, 音效滑块, 20);
				if (sfxVolume > 0) {
					g.drawRegion(optionImages[2], 0, 0, (sfxVolume
							* optionImages[2].getWidth() / 7), optionImages[2]
							.getHeight(), 0, GameConfig.width
							- optionImages[3].getWidth() >> 1, 音效滑块, 20);
				}

				break;
			case 6:
				drawDifficultyMenu(g);
				break;
			case 7:
				// Every load sequence shows its progress as a percentage. Sequences 1 to 3 skip
				// the text on the single frame where the value is above 100.
				switch (subState) {
				case 0:
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.width, GameConfig.height);
					g.setColor(16777215);
					g.setFont(GameConfig.font);
					ImageUtil.drawText(g,
							new StringBuffer(String.valueOf(loadProgress))
									.append("%").toString(), GameConfig.width >> 1,
							GameConfig.height, 33);
					break;
				case 1:
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.width, GameConfig.height);
					if (loadProgress <= 100) {
						g.setColor(16777215);
						g.setFont(GameConfig.font);
						ImageUtil.drawText(g,
								new StringBuffer(String.valueOf(loadProgress))
										.append("%").toString(), GameConfig.width >> 1,
								GameConfig.height, 33);
					}
					break;
				case 2:
				case 3:
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.width, GameConfig.height);
					if (loadProgress <= 100) {
						g.setColor(16777215);
						g.setFont(GameConfig.font);
						ImageUtil.drawText(g,
								new StringBuffer(String.valueOf(loadProgress))
										.append("%").toString(), GameConfig.width >> 1,
								GameConfig.height, 33);
					}
					break;
				}
				break;
			case 8:
				g.setClip(0, 0, GameConfig.width, GameConfig.height);
				g.setColor(this.bgColor);
				g.fillRect(0, 0, GameConfig.width, GameConfig.height);
				// Two copies of each layer tile the width. bgImages[1] moves at half speed over a
				// period of 3*width/2, and bgImages[3] at full speed over 2*width. Java's % keeps
				// the sign of a scrollX that is never positive, so the first copy lies in
				// (-period, 0] and the second one period further right. Example: width 240 and
				// scrollX -800 give -400 % 360 = -40, so the copies sit at -40 and 320.
				g.drawImage(bgImages[1], scrollX / 2
						% (3 * GameConfig.width / 2)
						+ 3 * GameConfig.width / 2, GameConfig.height
						- groundOffset, 36);
				g.drawImage(bgImages[1], scrollX / 2
						% (3 * GameConfig.width / 2), GameConfig.height
						- groundOffset, 36);
				// Levels 3 and 4 raise the near layer 72 and 42 pixels above the ground line; the
				// other levels use 25.
				if (level == 3) {
					g.drawImage(bgImages[3], scrollX % (GameConfig.width << 1)
							+ (GameConfig.width << 1), GameConfig.height
							- groundOffset - 72, 20);
					g.drawImage(bgImages[3], scrollX % (GameConfig.width << 1),
							GameConfig.height - groundOffset - 72, 20);
				} else if (level == 4) {
					g.drawImage(bgImages[3], scrollX % (GameConfig.width << 1)
							+ (GameConfig.width << 1), GameConfig.height
							- groundOffset - 42, 20);
					g.drawImage(bgImages[3], scrollX % (GameConfig.width << 1),
							GameConfig.height - groundOffset - 42, 20);
				} else {
					g.drawImage(bgImages[3], scrollX % (GameConfig.width << 1)
							+ (GameConfig.width << 1), GameConfig.height
							- groundOffset - 25, 20);
					g.drawImage(bgImages[3], scrollX % (GameConfig.width << 1),
							GameConfig.height - groundOffset - 25, 20);
				}
				// The lubiao image stays at world x 180 and is drawn only until 300 pixels have
				// been travelled.
				if (-scrollX < 300) {
					g.drawImage(lubiaoImage, 180 + scrollX, GameConfig.height
							- groundOffset, 36);
				}
				// The goal animation is drawn and advanced only once its screen x is below 250.
				if (distance + scrollX < 250) {
					winSprite.drawAt(g, distance + scrollX, GameConfig.height
							- groundOffset);
					winSprite.update();

				}

				// Bullet x is a world position shifted by scrollX; y is used as stored.
				for (int idx = 0; idx < bullets.size(); idx++) {
					Bullet bullet = (Bullet) bullets.elementAt(idx);
					if (bullet.sprite != null) {
						bullet.sprite.setPosition((bullet.x + scrollX), bullet.y);
						bullet.sprite.draw(g);
						bullet.sprite.update();
					}
				}
				Enemy[] shown = enemies;
				for (int idx = 0; idx < shown.length; idx++)
					if (shown[idx] != null) {
						Enemy enemy = shown[idx];
						if (!enemy.dead) {
							enemy.sprite.setPosition(enemy.posX + scrollX,
									enemy.posY + scrollY);
							enemy.sprite.draw(g);
							enemy.sprite.update();
							// The clamp keeps the bar maths below from giving a negative source x
							// or a width larger than the image.
							if (enemy.hp < 0)
								enemy.hp = 0;
							// 普通敌人在头顶显示血条，其余在右上角显示血条
							if (enemy.state == 0) {
								// The part of jiezImage2 that lies past the current hp fraction is
								// drawn right-anchored at the frame's right edge. Source x is
								// hp*W/maxHp and the width is W minus that. Example: W 50 with hp
								// 30 of 100 gives source x 15 and width 35.
								g.drawImage(jiezImage, enemy.posX + scrollX - 25,
										enemy.posY - 75 + scrollY, 0);
								g.drawRegion(jiezImage2, enemy.hp
										* jiezImage2.getWidth() / enemy.maxHp, 0,
										jiezImage2.getWidth() - enemy.hp
												* jiezImage2.getWidth() / enemy.maxHp,
										jiezImage2.getHeight(), 0, enemy.posX
												+ scrollX - 25 + jiezImage2.getWidth(),
										enemy.posY - 75 + scrollY, 24);
							} else if (enemy.state > 0 && enemy.state < 4
									|| enemy.state == 6) {
								// States 1 to 3 and 6 use the top-right bar at its base height.
								// States 4 and 5 move it down 35 pixels, other states below 8 move
								// it 70, and states 8 and up draw no bar.
								g.setColor(16728128);
								ImageUtil.drawText(g, enemy.name,
										GameConfig.width - 2, 2, 24);
								g.drawImage(bossHpImages[0], GameConfig.width - 2
										- bossHpImages[0].getWidth(), 22, 0);
								g.drawRegion(bossHpImages[1], enemy.hp
										* bossHpImages[1].getWidth() / enemy.maxHp, 0,
										bossHpImages[1].getWidth() - enemy.hp
												* bossHpImages[1].getWidth() / enemy.maxHp,
										bossHpImages[1].getHeight(), 0,
										GameConfig.width - 4, 24, 24);
							} else if (enemy.state != 4 && enemy.state != 5) {
								if (enemy.state < 8) {
									enemy.barOffset = 70;
									g.setColor(16728128);
									ImageUtil.drawText(g, enemy.name,
											GameConfig.width - 2, 2 + enemy.barOffset, 24);
									g.drawImage(bossHpImages[0], GameConfig.width - 2
											- bossHpImages[0].getWidth(),
											22 + enemy.barOffset, 0);
									g.drawRegion(bossHpImages[1], enemy.hp
											* bossHpImages[1].getWidth() / enemy.maxHp, 0,
											bossHpImages[1].getWidth() - enemy.hp
													* bossHpImages[1].getWidth() / enemy.maxHp,
											bossHpImages[1].getHeight(), 0,
											GameConfig.width - 4,
											4 + enemy.barOffset + 20, 24);
								}
							} else {
								enemy.barOffset = 35;
								g.setColor(16728128);
								ImageUtil.drawText(g, enemy.name,
										GameConfig.width - 2, 2 + enemy.barOffset, 24);
								g.drawImage(bossHpImages[0], GameConfig.width - 2
										- bossHpImages[0].getWidth(),
										22 + enemy.barOffset, 0);
								g.drawRegion(bossHpImages[1], enemy.hp
										* bossHpImages[1].getWidth() / enemy.maxHp, 0,
										bossHpImages[1].getWidth() - enemy.hp
												* bossHpImages[1].getWidth() / enemy.maxHp,
										bossHpImages[1].getHeight(), 0,
										GameConfig.width - 4,
										4 + enemy.barOffset + 20, 24);
							}
						}

						// dieSprite is one shared static sprite, played at each enemy whose drop
						// is pending. When it finishes, the drop is decided once by passing 25 +
						// 2*level to ImageUtil.chance (31 on level 3). A true result leaves a
						// Bullet worth maxHp/5 with its own copy of yaoSprite.
						if (enemy.dropPending)
							if (!dieSprite.isFinished()) {
								dieSprite.drawAt(g, enemy.posX + scrollX,
										enemy.posY);
								dieSprite.update();
							} else {
								enemy.dropPending = false;
								System.out.println(new StringBuffer("maxhp:").append(
										enemy.maxHp).toString());
								if (ImageUtil.chance(25 + (level << 1))) {
									Bullet bullet = new Bullet(enemy.posX, enemy.posY,
											enemy.maxHp / 5);
									bullet.sprite = new Sprite(yaoSprite);
									bullets.addElement(bullet);
								}
							}
						// rewardTimer counts down once per paint and the text rises with it: y is
						// posY - 40 - (20 - rewardTimer), so at 20 it sits 40 pixels above and at
						// 5 it sits 55 above. A null reward clears the flag instead.
						if (enemy.showReward) {
							if (enemy.rewardTimer > 0) {
								if (enemy.reward != null) {
									g.setColor(16777215);
									ImageUtil.drawText(g, new StringBuffer("获得")
															.append(enemy.reward)
															.toString(), enemy.posX
															+ scrollX - 20, enemy.posY
															- 40 - (20 - enemy.rewardTimer),
													0);
									enemy.rewardTimer--;
								} else {
									enemy.showReward = false;
									enemy.rewardTimer = 0;
								}
							}
						}
					}

				for (int idx = 0; idx < players.length; idx++) {
					players[idx].draw(g);
				}
				// The right fire is drawn at a fixed world x. The left one slides 15 pixels
				// further left each paint. Each returns to frame 0 and clears its flag when
				// finished, so the next trigger replays it from the start.
				if (hazardActive) {
					if (rightEffectActive) {
						if (!rightEffectSprite.isFinished()) {
							rightEffectSprite.setPosition(rightEffectX + scrollX,
									GameConfig.height - groundOffset);
							rightEffectSprite.draw(g);
							rightEffectSprite.update();
						} else {
							rightEffectActive = false;
							rightEffectSprite.setFrame(0);
						}
					}
					if (leftEffectActive) {
						if (!leftEffectSprite.isFinished()) {
							leftEffectSprite.setPosition(leftEffectX - leftEffectShift
									+ scrollX, GameConfig.height - groundOffset);
							leftEffectShift += 15;
							leftEffectSprite.draw(g);
							leftEffectSprite.update();
						} else {
							leftEffectActive = false;
							leftEffectSprite.setFrame(0);
							leftEffectShift = 0;
						}
					}
				}
				// 游戏底部UI
				g.setColor(0);
				g.fillRect(0, GameConfig.height - 40, GameConfig.width, 40);
				// The bottom 40-pixel strip holds the soft-key images uiAll[0] and uiAll[1], which
				// change sides when softKeysSwapped is set.
				g.drawImage(uiAll[12], 0, GameConfig.height - 20, 36);
				if (!GameConfig.softKeysSwapped) {
					g.drawImage(uiAll[0], 0, GameConfig.height, 36);
					g.drawImage(uiAll[1], GameConfig.width, GameConfig.height, 40);
				} else {
					g.drawImage(uiAll[1], 0, GameConfig.height, 36);
					g.drawImage(uiAll[0], GameConfig.width, GameConfig.height, 40);

				}

				// Players with portrait 2 or 4 use fixed slots at x 36 and 104, and the others use
				// 2 + i*34. A dead player shows its revive timer followed by "s" instead of a bar,
				// except portrait 1, which shows nothing.
				for (int i = 0; i < players.length; i++)
					if (!players[i].dead) {
						// 绘制血条
						if (players[i].portrait != 2 && players[i].portrait != 4) {
							g.drawImage(uiAll[i + 3], 2 + i * 34, 5, 0);
							// Same bar maths as the enemy bars, using uiAll[7] right-anchored at
							// 30 + i*34.
							g.drawRegion(uiAll[7], players[i].hp
									* uiAll[7].getWidth() / players[i].maxHp,
									0, uiAll[7].getWidth()
											- (players[i].hp
													* uiAll[7].getWidth() / players[i].maxHp),
									uiAll[7].getHeight(), 0, 0 + i * 34 + 30, 23, 24);

						}
						else if (players[i].portrait == 4) {
							g.drawImage(uiAll[i + 3], 104, 5, 0);
							g.drawRegion(uiAll[7], players[i].hp
									* uiAll[7].getWidth() / players[i].maxHp,
									0, uiAll[7].getWidth()
											- (players[i].hp
													* uiAll[7].getWidth() / players[i].maxHp),
									uiAll[7].getHeight(), 0, 132, 23, 24);

						}

						else if (players[i].portrait == 2) {
							g.drawImage(uiAll[i + 3], 36, 5, 0);
							g.drawRegion(uiAll[7], players[i].hp
									* uiAll[7].getWidth() / players[i].maxHp,
									0, uiAll[7].getWidth()
											- (players[i].hp
													* uiAll[7].getWidth() / players[i].maxHp),
									uiAll[7].getHeight(), 0, 64, 23, 24);
						}
					} else if (players[i].portrait != 2 && players[i].portrait != 4) {
						g.setColor(16777215);
						if (players[i].portrait != 1)
							ImageUtil
									.drawText(
											g,
											new StringBuffer(String.valueOf(players[i].timer))
													.append("s").toString(), 2 + i * 34, 5,
											0);

					} else if (players[i].portrait == 2) {
						g.setColor(16777215);
						ImageUtil.drawText(
								g,
								new StringBuffer(String.valueOf(players[i].timer))
										.append("s").toString(), 36, 5, 0);
					} else if (players[i].portrait == 4) {
						g.setColor(16777215);
						ImageUtil.drawText(
								g,
								new StringBuffer(String.valueOf(players[i].timer))
										.append("s").toString(), 104, 5, 0);
					}

				// Effects draw themselves. Once one reports not alive, its slot is freed here so
				// addEffect can reuse it.
				for (int i = 0; i < effects.length; i++)
					if (effects[i] != null) {
						effects[i].draw(g);
						if (!effects[i].alive) {
							effects[i] = null;
							effectCount--;
						}
					}
				// One jyImage per combo point, 25 pixels apart, so at most four are drawn.
				for (int idx = 0; idx < combo; idx++) {
					g.drawImage(jyImage, 10 + idx * 25, 30, 0);
				}
				drawNotes(g);

				// In skill mode the skill sprite appears only once run has moved player 0 from the
				// gathering pose 5 to pose 9. It is placed a screen width ahead of player 0, less
				// its own width.
				switch (attackState) {
				case 4:
					if (players[0].sprite.getState() == 9) {
						skillSprite.setPosition(players[0].posX
								+ GameConfig.width - skillSprite.getWidth(),
								GameConfig.height - groundOffset);
						skillSprite.draw(g);
						skillSprite.update();
					}
					break;

				case 6:
					// showText leaves dialogMode false and gets drawBase; showDialog sets it true
					// and gets drawContent.
					if (!dialogMode)
						dialog.drawBase(g);
					else
						dialog.drawContent(g);
					break;

				default:
					break;
				}
				// borderGrey comes from the beat phase in run, so the double border pulses with
				// the beat.
				g.setColor(borderGrey, borderGrey, borderGrey);
				g.drawRect(0, 0, GameConfig.width - 1, GameConfig.height - 1);
				g.drawRect(1, 1, GameConfig.width - 3, GameConfig.height - 3);
				break;

			// Shows the stats of players[menuIndex]. The middle third of the three-part uiAll[11]
			// strip is drawn in the soft-key corner.
			case 9:
				g.setFont(GameConfig.font);
				drawFrame(g, 0, 0, GameConfig.width, GameConfig.height);
				g.setColor(4007289);
				g.drawString(players[menuIndex].name, GameConfig.width >> 1, 20,
						33);
				g.setColor(15265003);
				ImageUtil.drawText(g, new StringBuffer("等级:").append(
						players[menuIndex].level).toString(), 20, 46, 0);
				ImageUtil.drawText(g, new StringBuffer("体力:").append(
						players[menuIndex].hp).toString(), 20, 66, 0);
				ImageUtil.drawText(g, new StringBuffer("攻击:").append(
						players[menuIndex].atk).toString(), 20, 86, 0);
				ImageUtil.drawText(g, new StringBuffer("防御:").append(
						players[menuIndex].def).toString(), 20, 106, 0);
				if (!GameConfig.softKeysSwapped)
					g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0,
							uiAll[11].getWidth() / 3, uiAll[11].getHeight(), 0,
							GameConfig.width - 14, GameConfig.height - 8, 40);
				else
					g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0,
							uiAll[11].getWidth() / 3, uiAll[11].getHeight(), 0,
							14, GameConfig.height - 8, 36);

				break;
			case 10:
				drawMenu(g);
				break;
			case 11:
				break;
			// The stage title names the level from stageNames[level - 1] and shows the lubiao
			// image until a confirm key starts play.
			case 12:
				g.setColor(0);
				g.fillRect(0, GameConfig.height - 30, GameConfig.width, 30);
				g.setColor(2500236);
				g.drawLine(0, GameConfig.height - 30, GameConfig.width,
						GameConfig.height - 30);
				g.setColor(12026897);
				g
						.drawString(stageNames[level - 1],
								GameConfig.width >> 1, 30, 33);
				g.drawImage(lubiaoImage, (GameConfig.width >> 1),
						GameConfig.height - 30, 33);
				break;
			// Page 0 shows exitImages 0 and 1 as soft-key labels, and page 1 shows images 2 and 3.
			// Both pairs change sides when softKeysSwapped is set.
			case 13:
				g.setColor(0);
				g.fillRect(0, 0, GameConfig.width, GameConfig.height);
				switch (exitPage) {
				case 0:
					g.setColor(16777215);
					g.setFont(GameConfig.font);
					g.drawString("确认退出?", GameConfig.width >> 1,
							GameConfig.height >> 1, 33);
					if (!GameConfig.softKeysSwapped) {
						g.drawImage(exitImages[0], 0, GameConfig.height, 36);
						g.drawImage(exitImages[1], GameConfig.width,
								GameConfig.height, 40);
					} else {
						g.drawImage(exitImages[1], 0, GameConfig.height, 36);
						g.drawImage(exitImages[0], GameConfig.width,
								GameConfig.height, 40);
					}
					break;
				case 1:
					g.setColor(16777215);
					g.drawString("更多精彩游戏", GameConfig.width >> 1, 20, 17);
					g.drawString("尽在游戏频道", GameConfig.width >> 1, 40, 17);
					g.drawString("www.games.example", GameConfig.width >> 1, 60, 17);
					if (!GameConfig.softKeysSwapped) {
						g.drawImage(exitImages[3], 0, GameConfig.height, 36);
						g.drawImage(exitImages[2], GameConfig.width,
								GameConfig.height, 40);
					} else {
						g.drawImage(exitImages[2], 0, GameConfig.height, 36);
						g.drawImage(exitImages[3], GameConfig.width,
								GameConfig.height, 40);
					}
					break;
				}
				break;
			}
	}

	/**
	 * The highlight bar sits behind row menuIndex, 18 pixels per row from y 35. The load, return
	 * and save overlays share one frame and draw the first and middle thirds of uiAll[11] in the
	 * soft-key corners, swapping sides when softKeysSwapped is set.
	 */
	private void drawMenu(Graphics g) {
		drawFrame(g, 0, 0, GameConfig.width, GameConfig.height);
		g.setColor(16777215);
		g.fillRect(20, 35 + menuIndex * 18, GameConfig.width - 40, 18);
		g.setColor(4007289);
		for (int idx = 0; idx < optionItems.length; idx++) {
			ImageUtil.drawText(g, optionItems[idx], GameConfig.width >> 1,
					35 + idx * 18, 17);
		}
		if (!GameConfig.softKeysSwapped) {
			g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0,
					uiAll[11].getWidth() / 3, uiAll[11].getHeight(), 0,
					GameConfig.width - 14, GameConfig.height - 8, 40);
		} else {
			g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0,
					uiAll[11].getWidth() / 3, uiAll[11].getHeight(), 0, 14,
					GameConfig.height - 8, 36);
		}
		if (showReturnDialog) {
			drawFrame(g, 0, GameConfig.height >> 1, GameConfig.width, 50);
			g.setColor(0);
			g.setFont(GameConfig.font);
			if (!GameConfig.softKeysSwapped) {
				g.drawRegion(uiAll[11], 0, 0, uiAll[11].getWidth() / 3, uiAll[11]
						.getHeight(), 0, 14,
						(GameConfig.height / 2 + 50 - 12), 36);
				g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0, uiAll[11]
						.getWidth() / 3, uiAll[11].getHeight(), 0, 0
						+ GameConfig.width - 14,
						(GameConfig.height / 2 + 50 - 12), 40);
			} else {
				g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0, uiAll[11]
						.getWidth() / 3, uiAll[11].getHeight(), 0, 14,
						(GameConfig.height / 2 + 50 - 12), 36);
				g.drawRegion(uiAll[11], 0, 0, uiAll[11].getWidth() / 3, uiAll[11]
						.getHeight(), 0, 0 + GameConfig.width - 14,
						(GameConfig.height / 2 + 50 - 12), 40);
			}
			ImageUtil.drawText(g, "返回主菜单？", GameConfig.width >> 1, GameConfig.height
					/ 2 + 15, 17);
		}
		if (showLoadDialog) {
			drawFrame(g, 0, GameConfig.height >> 1, GameConfig.width, 50);
			g.setColor(0);
			g.setFont(GameConfig.font);
			if (!GameConfig.softKeysSwapped) {
				g.drawRegion(uiAll[11], 0, 0, uiAll[11].getWidth() / 3, uiAll[11]
						.getHeight(), 0, 14,
						(GameConfig.height / 2 + 50 - 12), 36);
				g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0, uiAll[11]
						.getWidth() / 3, uiAll[11].getHeight(), 0, 0
						+ GameConfig.width - 14,
						(GameConfig.height / 2 + 50 - 12), 40);
			} else {
				g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0, uiAll[11]
						.getWidth() / 3, uiAll[11].getHeight(), 0, 14,
						(GameConfig.height / 2 + 50 - 12), 36);
				g.drawRegion(uiAll[11], 0, 0, uiAll[11].getWidth() / 3, uiAll[11]
						.getHeight(), 0, 0 + GameConfig.width - 14,
						(GameConfig.height / 2 + 50 - 12), 40);
			}
			ImageUtil.drawText(g, "确定读取进度？", GameConfig.width >> 1,
					GameConfig.height / 2 + 15, 17);
		}
		// The save is written before this flag is seen by paint, and a failed save clears the
		// flag, so this overlay only appears after a save that completed.
		if (showSaveDialog) {
			drawFrame(g, 0, GameConfig.height >> 1, GameConfig.width, 50);
			g.setColor(0);
			g.setFont(GameConfig.font);
			if (!GameConfig.softKeysSwapped) {
				g.drawRegion(uiAll[11], 0, 0, uiAll[11].getWidth() / 3, uiAll[11]
						.getHeight(), 0, 14,
						(GameConfig.height / 2 + 50 - 12), 36);
				g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0, uiAll[11]
						.getWidth() / 3, uiAll[11].getHeight(), 0, 0
						+ GameConfig.width - 14,
						(GameConfig.height / 2 + 50 - 12), 40);
			} else {
				g.drawRegion(uiAll[11], uiAll[11].getWidth() / 3, 0, uiAll[11]
						.getWidth() / 3, uiAll[11].getHeight(), 0, 14,
						(GameConfig.height / 2 + 50 - 12), 36);
				g.drawRegion(uiAll[11], 0, 0, uiAll[11].getWidth() / 3, uiAll[11]
						.getHeight(), 0, 0 + GameConfig.width - 14,
						(GameConfig.height / 2 + 50 - 12), 40);
			}
			ImageUtil.drawText(g, "储存成功！", GameConfig.width >> 1,
					GameConfig.height / 2 + 15, 17);
		}
	}

	/**
	 * Open overlays take priority, checked in the order load, save, return. Only when none is open
	 * do keys move the wrapping cursor or choose an item. Throughout, -22 and -20 confirm and -21
	 * cancels.
	 */
	private void handleOptionsKey(int keyCode) {
		if (showLoadDialog)
			switch (keyCode) {
			case -21:
				showLoadDialog = false;
				break;
			case -22:
			case -20:
				showLoadDialog = false;
				// Loads the record straight from the options screen. loadGame leaves state 8, so
				// play resumes without the stage title.
				loadGame();
				break;
			}
		else if (showSaveDialog)
			switch (keyCode) {
			case -21:
			case -22:
			case -20:
				showSaveDialog = false;
				break;
			}
		else if (showReturnDialog)
			switch (keyCode) {
			case -22:
			case -20:
				// closeOptions calls reset on every player before load sequence 2 tears play down.
				closeOptions();
				showReturnDialog = false;
				attackState = 0;
				state = 7;
				subState = 2;
				break;
			case -21:
				showReturnDialog = false;
				break;
			}
		else
			switch (keyCode) {
			case -22:
			case -20:
			case KEY_NUM5:
				switch (menuIndex) {
				case 2:
					state = 5;
					break;
				case 3:
					textLines = ImageUtil.wrapText(helpText,
							GameConfig.width - 20);
					// Five lines make one 85-pixel page, so scrollMax is the last page index.
					scrollMax = textLines.length / 5;
					scrollIndex = 0;
					state = 3;
					break;
				case 1:
					if (!showLoadDialog)
						showLoadDialog = true;
					System.out.println("读取进度");
					break;
				// Counts are written before each list. Players and enemies use one byte each and
				// are read back signed, so each list must stay within 127 entries. The spawn list
				// uses an int. All of GameConfig.addRecords is written after addCount.
				case 0:
					if (!this.showSaveDialog) {
						this.showSaveDialog = true;
						try {
							GameConfig.recordStore = RecordStore.openRecordStore(
									GameConfig.recordName, true);
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(buffer);

							dos.writeByte(level);
							dos.writeByte(sfxVolume);
							dos.writeByte(combo);
							dos.writeInt(scrollX);
							dos.writeInt(hitWindow);
							dos.writeByte(savedSpecial);
							dos.writeInt(distance);
							dos.writeByte(this.pendingType);
							dos.writeInt(this.pendingValue);
							dos.writeInt(this.targetEnemyKind);
							dos.writeInt(this.targetEnemyIndex);
							dos.writeBoolean(this.hazardActive);
							// 保存玩家
							dos.writeByte(players.length);
							for (int idx = 0; idx < players.length; idx++) {
								dos.writeInt(players[idx].posX);
								dos.writeInt(players[idx].level);
								dos.writeInt(players[idx].hp);
								dos.writeInt(players[idx].maxHp);
								dos.writeInt(players[idx].atk);
								dos.writeInt(players[idx].def);
								dos.writeInt(players[idx].growth);
								dos.writeByte(players[idx].lane);
								dos.writeByte(players[idx].rank);
								dos.writeBoolean(players[idx].dead);
								dos.writeInt(players[idx].timer);
							}
							dos.writeInt(addEnemies.length);
							for (int idx = 0; idx < addEnemies.length; idx++) {
								dos.writeInt(addEnemies[idx][0]);
								dos.writeInt(addEnemies[idx][1]);
							}
							dos.writeByte(enemies.length);
							for (int idx = 0; idx < enemies.length; idx++) {
								dos.writeByte(enemies[idx].kind);
								dos.writeByte(enemies[idx].type);
								dos.writeInt(enemies[idx].posX);
								dos.writeInt(enemies[idx].hp);
								dos.writeInt(enemies[idx].maxHp);
								dos.writeInt(enemies[idx].def);
								dos.writeBoolean(enemies[idx].dead);
								dos.writeBoolean(enemies[idx].frozen);
								dos.writeByte(enemies[idx].state);
							}
							dos.writeInt(GameConfig.addCount);
							for (int i = 0; i < GameConfig.addRecords.length; i++)
								dos.writeInt(GameConfig.addRecords[i]);

							byte[] data = buffer.toByteArray();
							buffer.close();
							// Record IDs start at 1, so the first save adds record 1 and later
							// saves overwrite it in place.
							if (GameConfig.recordStore.getNumRecords() != 0)
								GameConfig.recordStore.setRecord(1, data, 0,
										data.length);
							else
								GameConfig.recordStore.addRecord(data, 0,
										data.length);
							GameConfig.recordStore.closeRecordStore();
						} catch (Exception e) {
							e.printStackTrace();
							this.showSaveDialog = false;
							try {
								GameConfig.recordStore.closeRecordStore();
							} catch (Exception e1) {
							}
						}
						System.out.println("储存进度");
					}
					break;
				case 4:
					if (!showReturnDialog)
						showReturnDialog = true;
					break;
				}
				break;
			// Back closes the options and returns to play, with the cursor reset to the first
			// item.
			case -21:
				closeOptions();
				attackState = 0;
				state = 8;
				menuIndex = 0;
				break;
			case -1:
			case KEY_NUM2:
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = optionItems.length - 1;
				break;
			case -6:
			case KEY_NUM8:
				if (menuIndex < optionItems.length - 1)
					menuIndex++;
				else
					menuIndex = 0;
				break;
			}
	}

	/**
	 * When keyLocked is set, one key is swallowed and the lock and its counters are cleared.
	 * Otherwise the KEY_NUM6 pair steps menuIndex down and the KEY_NUM4 pair steps it up, wrapping
	 * over the players. -21 returns to play.
	 */
	private void handleStatusKey(int keyCode) {
		if (keyLocked) {
			keyCounter = 0;
			keyHold = 0;
			keyLocked = false;
		} else
			switch (keyCode) {
			case KEY_NUM6:
			case -5:
				if (menuIndex > 0) {
					menuIndex--;
					return;
				}
				menuIndex = players.length - 1;
				break;
			case KEY_NUM4:
			case -2:
				if (menuIndex < players.length - 1) {
					menuIndex++;
					return;
				}
				menuIndex = 0;
				break;
			case -21:
				attackState = 0;
				state = 8;
				menuIndex = 0;
				// loadHelpImages released the player sprites on entry, so the help images are
				// dropped and reset is called on each player before state 8 is resumed.
				if (helpImages != null) {
					for (int idx = 0; idx < helpImages.length; idx++)
						helpImages[idx] = null;
					helpImages = null;
				}
				resetSprites();
				break;
			case -22:
			case -20:
			case KEY_NUM5:
				break;
			}
	}

	/**
	 * Runs on every frame of load sequences 1 and 3 but acts only at progress 10, 15 and 20. The
	 * null checks let a second level reuse sprites already loaded. Progress 10 also drops the menu
	 * images, which teardown reloads through loadImages.
	 */
	private void loadSprites() {
		switch (loadProgress) {
		case 10:
			if (uiImages != null)
				for (int idx = 0; idx < uiImages.length; idx++)
					uiImages[idx] = null;
			uiImages = null;
			if (optionImages != null) {
				for (int idx = 0; idx < optionImages.length; idx++)
					optionImages[idx] = null;
				optionImages = null;
			}
			if (winSprite == null)
				winSprite = new Sprite("/spx/win.sprite", "/spx/win.png");
			if (dieSprite == null)
				dieSprite = new Sprite("/spx/die.sprite", "/spx/die.png");
			break;
		case 20:
			if (addSprite == null)
				addSprite = new Sprite("/spx/add2.sprite", "/spx/add2.png");
			if (skillSprite == null)
				skillSprite = new Sprite("/spx/skill.sprite",
						"/spx/skill.png");
			break;
		case 15:
			if (yaoSprite == null)
				yaoSprite = new Sprite("/spx/yao.sprite", "/spx/yao.png");
			if (rightEffectSprite == null)
				rightEffectSprite = new Sprite("/spx/fire_r.sprite", "/spx/fire_r.png");
			if (leftEffectSprite == null)
				leftEffectSprite = new Sprite("/spx/fire_l.sprite", "/spx/fire_l.png");
			break;

		}
	}

	/**
	 * Performs one loading step per frame for the sequence chosen by subState. The inner switch
	 * acts by progress value, not by the order of its cases. The enemy table (10) and spawn list
	 * (15) must exist before enemies spawn at 25, and the players (20) before they are positioned
	 * at 35. At progress 5 every sequence stops the music.
	 */
	private void advanceState() {
		loadProgress += 5;
		switch (subState) {
		case 0:
			if (loadProgress == 5)
				music.stop();
			switch (loadProgress) {

			case 10:

				level = 1;

				enemyTable = new EnemyTable();
				// Each of the 24 records is: byte kind, UTF name, int hp, atk, def and exp, then
				// bytes moveSpeed, attackRange and type. A failed read is printed and the loop
				// goes on, leaving that template partly filled.
				enemyTable.templates = new Enemy[24];
				InputStream in = enemyTable.getClass().getResourceAsStream(
						"/bin/enemy.bin");
				DataInputStream dis = new DataInputStream(in);
				for (int idx = 0; idx < enemyTable.templates.length; idx++) {
					try {
						enemyTable.templates[idx] = new Enemy();
						enemyTable.templates[idx].kind = dis.readByte();
						enemyTable.templates[idx].name = dis.readUTF();
						enemyTable.templates[idx].hp = dis.readInt();
						enemyTable.templates[idx].atk = dis.readInt();
						enemyTable.templates[idx].def = dis.readInt();
						enemyTable.templates[idx].exp = dis.readInt();
						enemyTable.templates[idx].moveSpeed = dis.readByte();
						enemyTable.templates[idx].attackRange = dis.readByte();
						enemyTable.templates[idx].type = dis.readByte();
						// state is derived from the type as read, while the hp halving below tests
						// the type after remapping. Example: a type 21 record with hp 400 ends
						// with state 3, not frozen, type 6 and hp 200. The chained tests send 4,
						// 5, 8, 9, 21, 22 and 25 to 6, and 3 and 7 to 2.
						if (enemyTable.templates[idx].type < 19) {
							enemyTable.templates[idx].state = 0;
							enemyTable.templates[idx].frozen = true;
						} else {
							enemyTable.templates[idx].state = (byte) (enemyTable.templates[idx].type - 18);
							enemyTable.templates[idx].frozen = false;
						}
						if (enemyTable.templates[idx].type == 3
								|| enemyTable.templates[idx].type == 7) {
							enemyTable.templates[idx].type = 2;
						}
						if (enemyTable.templates[idx].type == 5) {
							enemyTable.templates[idx].type = 4;
						}
						if (enemyTable.templates[idx].type == 8
								|| enemyTable.templates[idx].type == 9)
							enemyTable.templates[idx].type = 4;
						if (enemyTable.templates[idx].type == 21
								|| enemyTable.templates[idx].type == 25
								|| enemyTable.templates[idx].type == 22
								|| enemyTable.templates[idx].type == 4)
							enemyTable.templates[idx].type = 6;
						if (enemyTable.templates[idx].type < 19)
							enemyTable.templates[idx].hp /= 2;
						// maxHp is taken after halving, so the bars treat the halved hp as full.
						enemyTable.templates[idx].maxHp = enemyTable.templates[idx].hp;
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				try {

					in.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
				pendingList = new Vector();
				bullets = new Vector();

				break;
			case 75:
				distance =40000; //关卡距离

				note3ImgA = ImageUtil.loadImage("/pata3.png");
				note3ImgB = ImageUtil.loadImage("/pon3.png");
				note3ImgC = ImageUtil.loadImage("/ka3.png");
				this.pendingType = -1;
				break;
			case 20:
				// Two players start 25 pixels apart at x 30 and 55 on the ground line.
				players = new Player[2];
				for (int idx = 0; idx < players.length; idx++) {
					players[idx] = new Player(idx + 1, 30 + idx * 25,
							GameConfig.height - groundOffset, 1);
					players[idx].reset();
				}
				break;
			case 25:
				enemies = new Enemy[0];
				// Spawning needs the enemy table from step 10 and the spawn list from step 15.
				// Step 15 clears hazardActive, so this always runs during first load.
				if (!hazardActive) {
					spawnEnemies();
				}
				break;
			case 30:
				jiezImage = ImageUtil.loadImage("/jiez.png");
				jiezImage2 = ImageUtil.loadImage("/jiez2.png");
				break;
			case 15:
				inGame = false;
				loadAddEnemies(1);
				hazardActive = false;
				gameOver = false;
				break;
			case 35:
				for (int idx = 0; idx < players.length; idx++) {
					players[idx].sprite.setState(0);
					players[idx].sprite.setPosition(30 + idx * 25,
							GameConfig.height - groundOffset);
				}
				music.mode = 1;
				break;
			case 40:
				// loadLevel writes entries 1 and 3 into this array, so it has to be allocated
				// before any level loads.
				bgImages = new Image[4];
				bossHpImages = new Image[2];
				for (int idx = 0; idx < bossHpImages.length; idx++) {
					bossHpImages[idx] = ImageUtil
							.loadImage(new StringBuffer("/ui/boss_hp").append(
									idx + 1).append(".png").toString());
				}
				break;
			case 45:
				loadImages();
				break;
			case 50:
				noteImgA = ImageUtil.loadImage("/pata1.png");
				noteImgB = ImageUtil.loadImage("/pon1.png");
				noteImgC = ImageUtil.loadImage("/ka1.png");
				break;
			case 55:
				uiAll = new Image[13];
				for (int idx = 0; idx < uiAll.length; idx++)
					uiAll[idx] = ImageUtil.loadImage(new StringBuffer(
							"/ui/ui_").append(idx).append(".png").toString());
				break;
			case 60:
				GameConfig.numImgA = ImageUtil.loadImage("/num01.png");
				GameConfig.numImgB = ImageUtil.loadImage("/num02.png");
				effects = new Effect[50];

				dialog = new TextDialog();
				break;
			case 65:
				// The script starts on stage 1 at index 0 here, but it is only stepped once
				// screenFlag becomes 0 in play.
				script = new SoundPlayer();
				script.selectStage(1);
				script.play((byte) 0);
				break;
			case 70:
				this.jyImage = ImageUtil.loadImage("/ui/jy.png");

				// The menu first shows a press-any-key prompt. The first key then also preselects
				// continue when a saved record exists.
				waitingAnyKey = true;
				hazardActive = false;
				break;

			default:
				break;
			}
			// On the frame that reaches 105 the menu takes over, with music mode 3.
			if (loadProgress > 100) {
				state = 2;
				music.setMode(3);
				loadProgress = 0;
			}
			break;
		case 1:
			if (loadProgress == 5)
				music.stop();
			loadSprites();

			if (loadProgress > 100) {
				// loadLevel itself enters this sequence for the level it loads, so only a new game
				// at level 1 is loaded here. The state 7 it sets is replaced by the stage title
				// below.
				if (level == 1) {
					loadLevel(level);
				}
				fromSave = false;
				inGame = true;
				// screenFlag 1 holds the script until the title is dismissed. The beat clock
				// starts from this moment.
				state = 12;
				screenFlag = 1;
				music.setMode(3);
				startTime = System.currentTimeMillis();
				loadProgress = 0;
			}
			break;
		case 3:
			if (loadProgress == 5)
				music.stop();
			loadSprites();
			if (loadProgress > 100) {
				System.out.println("读档进来的");
				// Sprites are loaded first because loadGame rebuilds players and enemies. The
				// state 8 that loadGame sets is replaced by the stage title, and fromSave keeps
				// the script held after the title.
				loadGame();
				inGame = true;
				gameOver = false;
				fromSave = true;
				state = 12;
				screenFlag = 1;
				music.setMode(3);
				startTime = System.currentTimeMillis();
				loadProgress = 0;
			}
			break;
		case 2:
			// On the first frame, teardown releases the static sprites, clears the background
			// images and the slot table, and drops players and enemies through clearEntities,
			// which sets needRestart. It then reloads the menu art.
			if (loadProgress == 5) {
				music.stop();
				if (winSprite != null)
					winSprite.release();
				winSprite = null;
				if (dieSprite != null)
					dieSprite.release();
				dieSprite = null;
				if (yaoSprite != null)
					yaoSprite.release();
				yaoSprite = null;
				if (addSprite != null)
					addSprite.release();
				addSprite = null;
				if (skillSprite != null)
					skillSprite.release();
				skillSprite = null;
				if (rightEffectSprite != null)
					rightEffectSprite.release();
				rightEffectSprite = null;
				if (leftEffectSprite != null)
					leftEffectSprite.release();
				leftEffectSprite = null;

				if (bgImages != null) {
					for (int idx = 0; idx < bgImages.length; idx++)
						bgImages[idx] = null;

				}
				for (int i = 0; i < GameConfig.slotData[0].length; i++) {
					GameConfig.slotData[0][i] = 0;

					GameConfig.slotData[1][i] = 0;
				}

				lubiaoImage = null;
				clearEntities();
				loadImages();
			}
			if (loadProgress > 100) {
				state = 2;
				menuIndex = 0;
				inGame = false;
				music.setMode(3);
				loadProgress = 0;
			}
			break;
		}
	}

	/**
	 * The selected difficulty is drawn in white. Its description comes from textLines, which
	 * keyPressed wraps again whenever the selection changes.
	 */
	private void drawDifficultyMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.width, GameConfig.height);
		g.setColor(1118481);
		g.fillRect(0, 25, GameConfig.width, 108);
		g.setColor(12026897);
		g.drawLine(0, 25, GameConfig.width, 25);
		g.drawLine(0, 190, GameConfig.width, 190);
		if (!GameConfig.softKeysSwapped) 
			ImageUtil.drawText(g, "确定", 0, GameConfig.height, 36);
		else
			ImageUtil.drawText(g, "确定", GameConfig.width, GameConfig.height,
					40);
		ImageUtil.drawText(g, "难度设置", GameConfig.width >> 1, 24, 33);
		for (int idx = 0; idx < difficultyNames.length; idx++) {
			if (idx != difficultyIndex)
				g.setColor(12026897);
			else
				g.setColor(16777215);
			ImageUtil.drawText(g, difficultyNames[idx], GameConfig.width >> 1,
					30 + idx * 17, 17);
		}
		g.setColor(12026897);
		for (int idx = 0; idx < textLines.length; idx++) {
			ImageUtil.drawText(g, textLines[idx], GameConfig.width >> 1,
					100 + idx * 17, 17);
		}
	}

	/**
	 * Fixed-step loop: one logic step for the current state, a repaint, then a sleep for what is
	 * left of GameConfig.frameMillis. The frame label lets blocked walks and bullet pickups end
	 * the state-8 step early with break frame; the rest of that step is skipped but the repaint
	 * still runs. Only InterruptedException is caught, so any other exception ends the loop.
	 */
	public final void run() {

		long start;
		while (running) {
			try {
				start = System.currentTimeMillis();
				frame: switch (state) {
				case 7:
					advanceState();
					break;
				case 8:
				
					// Each frame of overlap costs hpLoss. The effect number is placed in world
					// coordinates by subtracting scrollX from the sprite's screen x.
					if (this.hazardActive) {
						for (int idx = 0; idx < players.length; idx++)
							if (!players[idx].dead) {
								if (players[idx].sprite.collidesWith(rightEffectSprite, 1, 0, 1)) {
									players[idx].hp -= hpLoss;
									addEffect(hpLoss, rightEffectSprite.x - scrollX,
											rightEffectSprite.y, 1);
									players[idx].update();
								}
								if (players[idx].sprite.collidesWith(leftEffectSprite, 1, 0, 1)) {
									players[idx].hp -= hpLoss;
									addEffect(hpLoss, leftEffectSprite.x - scrollX,
											leftEffectSprite.y, 1);
									players[idx].update();
								}
							}
					}
					// When any enemy of the target kind has hp 0 or less, the script jumps to
					// targetEnemyIndex and resumes with screenFlag 0. The target is then cleared,
					// so this fires once per setTarget.
					if (this.targetEnemyKind > 0) {
						for (int i = 0; i < enemies.length; i++)
							if (enemies[i].kind == this.targetEnemyKind
									&& enemies[i].hp <= 0) {
								script.play((byte) this.targetEnemyIndex);
								screenFlag = 0;
								for (int idx = 0; idx < players.length; idx++) {
									players[idx].sprite.setState(0);
								}
								enemies[i].sprite.setState(0);
								this.targetEnemyKind = -1;
								this.targetEnemyIndex = -1;
							}
					}
					// Distance-triggered script step. Firing also ends any current action:
					// attackState returns to 0, every pose resets and skillTimer is cleared.
					if (this.pendingType > 0 && this.pendingValue > 0) {
						if (-scrollX >= this.pendingValue) {
							script.play(this.pendingType);
							screenFlag = 0;
							this.pendingType = -1;
							this.pendingValue = 0;
							attackState = 0;
							for (int idx = 0; idx < players.length; idx++)
								players[idx].sprite.setState(0);
							this.skillTimer = 0;
						}
					}
					// A dead player counts its timer down by one per frame unless its portrait is
					// 1. When the timer is at 0 it revives with full hp. A portrait-1 player with
					// time left therefore stays dead.
					for (int i = 0; i < players.length; i++) {
						// 复活
						if (players[i].dead)
							if (players[i].timer > 0) {// 不是唐三藏
								if (players[i].portrait != 1)
									players[i].timer--;
							} else {// 复活
								players[i].hp = players[i].maxHp;
								players[i].dead = false;
								players[i].timer = 0;
							}
					}
					now = System.currentTimeMillis();
					// The border is shaded by beat phase. With period 520 and window 230, phases
					// below 90 or above 430 give 255, and 90 to 229 give 200. Phases 230 to 290
					// give 100, and above 290 the shade fades: phase 300 gives 200*(230-10)/230 =
					// 191, and phase 430 gives 78.
					this.beatPos = (int) ((now - startTime) % this.beatPeriod);
					if (this.beatPos >= 90 && this.beatPos <= this.beatPeriod - 90) {
						if (this.beatPos < this.beatWindow) {
							if (this.beatPos > 0)
								this.borderGrey = 200;
						} else if (this.beatPos > this.beatPeriod - this.beatWindow) {
							if (this.beatPos > 0)
								this.borderGrey = ((200 * (this.beatWindow - (this.beatPos - (this.beatPeriod - this.beatWindow)))) / this.beatWindow);
						} else
							this.borderGrey = 100;
					} else
						borderGrey = 255;

					// The right fire triggers in the first 100 ms of every 8 seconds, and the left
					// one 4 seconds later. They are placed 20 and 200 pixels right of the screen's
					// left edge in world x. The flag can be set on several frames of the same
					// window.
					if (((now - startTime) % 8000) < 100 && hazardActive) {
						rightEffectActive = true;
						rightEffectX = (-scrollX + 20);
					}
					if ((((now - startTime) + 4000) % 8000) < 100 && hazardActive) {
						leftEffectActive = true;
						leftEffectX = (-scrollX + 200);
					}

					// After 1040 ms (two beats) with no key, the partial sequence and its scores
					// are discarded.
					if (now - lastInput > (beatPeriod << 1)) {
						for (int idx = 0; idx < this.hitCounts.length; idx++)
							this.hitCounts[idx] = 0;
						for (int idx = 0; idx < this.inputKeys.length; idx++)
							this.inputKeys[idx] = 0;
						this.inputCount = 0;
					}
					// Runs once four inputs are in. A sequence starting with code 8 is rejected.
					// In rhythm mode only the chosen pattern is scored. Otherwise every pattern is
					// scored position by position, and because the patterns all differ, at most
					// one reaches 4. Example: inputs 2,2,4,4 score A 3, B 1, C 2, D 4 and E 2, so
					// D fires.
					if (this.inputCount > 3) {
						if (this.inputKeys[0] == 2 || this.inputKeys[0] == 4) {
							if (this.rhythmActive) {
								for (int idx = 0; idx < this.inputKeys.length; idx++) {
									if (this.inputKeys[idx] == this.rhythmPattern[idx])
										this.hitCounts[this.rhythmType]++;
								}
							} else {
								for (int idx = 0; idx < this.inputKeys.length; idx++) {
									if (this.inputKeys[idx] == this.patternA[idx])
										this.hitCounts[0]++;
									if (this.inputKeys[idx] == this.patternB[idx])
										this.hitCounts[1]++;
									if (this.inputKeys[idx] == this.patternC[idx])
										this.hitCounts[2]++;
									if (this.inputKeys[idx] == this.patternD[idx])
										this.hitCounts[3]++;
									if (this.inputKeys[idx] == this.patternE[idx])
										this.hitCounts[4]++;
								}
							}
							// 命中
							for (int idx = 0; idx < this.hitCounts.length; idx++) {

								// Every full match except pattern D adds one combo point, up to 4.
								if (this.hitCounts[idx] == 4) {
									if (idx != 3)
										if (combo < 4) {
											combo++;
										}

									switch (idx) {
									// Pattern A starts a 20-frame walk with all players in pose 1.
									case 0:
										this.randomSeed = ImageUtil
												.randomInt(2);
										ImageUtil
												.randomRange(1,
														players.length - 1);
										this.skillTimer = 20;
										attackState = 1;
										for (int idx1 = 0; idx1 < players.length; idx1++)
											players[idx1].sprite.setState(1);

										break;
									// Pattern B starts the attack with pose 4. It runs until the
									// animation of the player index named in attackState 2
									// finishes.
									case 1:
										this.randomSeed = ImageUtil
												.randomInt(2);
										ImageUtil
												.randomRange(1,
														players.length - 1);
										for (int idx1 = 0; idx1 < players.length; idx1++)
											players[idx1].sprite.setState(4);
										attackState = 2;
										break;
									// Pattern C starts a 20-frame retreat with pose 2.
									case 2:
										this.randomSeed = ImageUtil
												.randomInt(2);
										ImageUtil
												.randomRange(1,
														players.length - 1);
										for (int idx1 = 0; idx1 < players.length; idx1++)
											players[idx1].sprite.setState(2);
										attackState = 3;
										this.skillTimer = 20;

										break;
									case 3:
										// 集气
										if (combo >= 4) {
											this.randomSeed = ImageUtil
													.randomInt(2);
											ImageUtil
													.randomRange(
															1,
															players.length - 1);
											for (int idx1 = 0; idx1 < players.length; idx1++)
												players[idx1].sprite.setState(5);
											attackState = 4;
											combo = 0;

										} else {

											ImageUtil
													.randomRange(
															1,
															players.length - 1);

										}
										break;
									// Pattern E uses pose 9 and ends when player 0's animation
									// finishes.
									case 4:
										for (int idx1 = 0; idx1 < players.length; idx1++)
											players[idx1].sprite.setState(9);
										attackState = 5;
										this.skillTimer = 20;
										break;

									}
								}
							}
						} else {
							// A sequence that starts with code 8 only leaves the party idle.
							attackState = 0;

						}

						// Inputs and scores are cleared after every evaluation, whatever its
						// outcome.
						for (int idx = 0; idx < this.hitCounts.length; idx++)
							this.hitCounts[idx] = 0;// 重置命中数组
						for (int idx = 0; idx < this.inputKeys.length; idx++)
							this.inputKeys[idx] = 0;
						this.inputCount = 0;

					}

					// Poses 6, 7 and 8 come from single on-beat key presses in keyPressed, and
					// they return to pose 0 once their animation finishes.
					for (int idx = 0; idx < players.length; idx++)
						if (players[idx].sprite != null) {
							if (((players[idx].sprite.getState() == 6) || players[idx].sprite
									.getState() == 7)
									|| players[idx].sprite.getState() == 8) {
								if (players[idx].sprite.isFinished())
									players[idx].sprite.setState(0);
							}
						}
					switch (attackState) {
					case 1:
						// skillTimer is decremented before the collision test, so a blocked walk
						// still ends after 20 frames. A frame that scrolls moves GameConfig.step
						// pixels and checks the spawn list.
						if (this.skillTimer > 0) {
							this.skillTimer--;
							// 碰到未死亡的敌人时本帧不再前进
							for (int idx = 0; idx < enemies.length; idx++)
								for (int idx1 = 0; idx1 < players.length; idx1++)
									if (players[1].sprite.collidesWith(
											enemies[idx].sprite, 0, 0, 1)
											&& !enemies[idx].dead)
										break frame;

							scrollBy(GameConfig.step, 0);
							spawnEnemies();
						}

						else {
							for (int idx = 0; idx < players.length; idx++)
								players[idx].sprite.setState(0);
							// Compares player 0's posX with the goal's screen x, distance +
							// scrollX.
							if (players[0].posX > distance + scrollX) {
								script.play(savedSpecial);
								screenFlag = 0;
								savedSpecial = -1;
							}
							attackState = 0;
							if (rhythmActive) {
								switch (rhythmType) {
								case 0:
									rhythmActive = false;
									hitWindow = savedHitWindow;
									screenFlag = 0;
								}
							}
						}
						// On pickup, takeDamage is called on every player with the bullet's
						// amount. The bullet is removed and the rest of the frame is skipped.
						for (int idx = 0; idx < bullets.size(); idx++) {
							for (int idx1 = 0; idx1 < players.length; idx1++)
								if (!players[idx1].dead
										&& players[idx1].sprite
												.collidesWith(
														((Bullet) bullets
																.elementAt(idx)).sprite,
														0, 0, 1)) {
									for (int idx2 = 0; idx2 < players.length; idx2++)
										players[idx2]
												.takeDamage(((Bullet) bullets
														.elementAt(idx)).damage);
									bullets.removeElementAt(idx);
									break frame;
								}
						}
						break;
					case 2:
						// The attack ends with the animation of player index 1, or index 3 when
						// there are more than three players. Until then, each frame of overlap
						// deals damage again.
						int lastPlayer = 1;
						if (players.length > 3) {
							lastPlayer = 3;
						}
						for (int idx = 0; idx < players.length; idx++) {
							if (players[lastPlayer].sprite.isFinished()) {// 结束了
								attackState = 0;
								for (int idx2 = 0; idx2 < players.length; idx2++) {

									players[idx2].sprite.setState(0);
								}
								if (rhythmActive) {
									switch (rhythmType) {
									case 1:
										rhythmActive = false;
										hitWindow = savedHitWindow;
										screenFlag = 0;
									}
								}
							} else
								for (int idx1 = 0; idx1 < enemies.length; idx1++) {
									if (players[idx].sprite
											.collidesWith(
													enemies[idx1].sprite, 0, 1,
													1)
											&& !players[idx].dead
											&& !enemies[idx1].dead) {
										// Damage is attack minus defence, at least 1; e.g. atk 20
										// against def 25 deals 1. An enemy that is not frozen and
										// whose state is above 0 takes 0.
										damage = (players[idx].atk - enemies[idx1].def);
										if (damage <= 0)
											damage = 1;

										if (!enemies[idx1].frozen
												&& enemies[idx1].state > 0) {
											damage = 0;
										}
										enemies[idx1].hp -= damage;
										addEffect(damage,
												enemies[idx1].posX,
												enemies[idx1].posY, 1);

									}
								}
						}
						break;
					case 3:
						if (this.skillTimer > 0) {

							// scrollBy ignores a step that would make scrollX positive, so a
							// retreat cannot go back past the start.
							scrollBy(-GameConfig.step, 0);
							this.skillTimer--;
						} else {
							for (int idx = 0; idx < players.length; idx++) {
								players[idx].sprite.setState(0);
								attackState = 0;
							}
							if (rhythmActive) {

								switch (rhythmType) {
								case 2:
									rhythmActive = false;
									hitWindow = savedHitWindow;
									screenFlag = 0;
								}
							}
						}
						break;
					case 4:
						// Phase one waits for player 0's gathering pose 5 to finish, then switches
						// it to pose 9 at frame 3 and restarts the skill sprite. Phase two deals
						// damage until the skill sprite finishes.
						if (players[0].sprite.getState() == 5) {
							if (players[0].sprite.isFinished()) {

								players[0].sprite.setState(9);
								players[0].sprite.setFrame(3);
								skillSprite.setFrame(0);
								skillSprite.setState(0);
							}

						} else {
							if (skillSprite.isFinished()) {// 结束了
								attackState = 0;
								for (int idx = 0; idx < players.length; idx++)
									players[idx].sprite.setState(0);
								if (rhythmActive) {

									switch (rhythmType) {
									case 3:
										rhythmActive = false;
										hitWindow = savedHitWindow;
										screenFlag = 0;
									}
								}
							} else
								for (int idx1 = 0; idx1 < enemies.length; idx1++)
									if (skillSprite.collidesWith(
											enemies[idx1].sprite, 0, 1, 1)
											&& !enemies[idx1].dead) {
										// Skill damage is twice attack minus defence, at least 1,
										// e.g. atk 30 against def 25 gives 35, with the same
										// immunity rule as the attack.
										damage = (players[0].atk << 1);
										damage = damage - enemies[idx1].def;
										if (damage <= 0)
											damage = 1;

										if (!enemies[idx1].frozen
												&& enemies[idx1].state > 0) {
											damage = 0;
										}
										enemies[idx1].hp -= damage;
										addEffect(damage,
												enemies[idx1].posX,
												enemies[idx1].posY, 1);
										enemies[idx1].checkDead();

									}
						}
						break;
					case 5:
						if (players[0].sprite.isFinished()) {
							attackState = 0;
							for (int idx = 0; idx < players.length; idx++)
								players[idx].sprite.setState(0);
							if (rhythmActive) {

								switch (rhythmType) {
								case 4:
									rhythmActive = false;
									hitWindow = savedHitWindow;
									screenFlag = 0;
								}
							}
						}
						break;
					}

					// Removes enemies whose checkDead returns true and that are neither waiting on
					// their drop nor in state 1 or 2. It clears the first slot whose row 1 holds
					// this index, releases the sprite and rebuilds the array without the enemy.
					for (int idx = 0; idx < enemies.length; idx++) {
						if (enemies[idx].checkDead()) {
							if (!enemies[idx].dropPending)
								if (enemies[idx].state != 1
										&& enemies[idx].state != 2) {
									System.out
											.println(new StringBuffer("一处敌人：")
													.append(idx).toString());

									for (int slot = 0; slot < GameConfig.slotData[0].length; slot++) {
										if (GameConfig.slotData[1][slot] == idx) {
											GameConfig.slotData[0][slot] = 0;

											GameConfig.slotData[1][slot] = 0;
											break;
										}
									}
									Vector list = new Vector();
									for (int i1 = 0; i1 < enemies.length; i1++) {
										if (i1 == idx) {
											if (enemies[i1].sprite != null) {
												enemies[i1].sprite.release();
											}
											enemies[i1].sprite = null;

										} else {
											list.addElement(enemies[i1]);
										}
									}
									enemies = new Enemy[list.size()];
									for (int i1 = 0; i1 < enemies.length; i1++) {
										enemies[i1] = (Enemy) list
												.elementAt(i1);
									}
								}
						}
					}

					// Only enemies with hp left are updated.
					for (int idx = 0; idx < enemies.length; idx++)
						if (enemies[idx] != null && enemies[idx].hp > 0)
							enemies[idx].update();
					// showDialog sets attackState 6, so the game-over dialog opens once. The next
					// key while gameOver is set closes it and tears play down in keyPressed.
					if ((players[0].dead) && (attackState != 6)) {
						gameOver = true;
						music.setMode(2);
						showDialog((byte) 0, 1, 1, (byte) 0, "唐三藏",
								"茫茫的西天路啊！师傅只能含恨了！");
					}
					if (screenFlag == 0)
						script.update(this);

					break;

				default:
					break;
				}

				repaint();

				long elapsed = System.currentTimeMillis() - start;
				if (elapsed < GameConfig.frameMillis)
					Thread.sleep(GameConfig.frameMillis - elapsed);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * When all 50 slots are taken, the number is not shown.
	 */
	public static void addEffect(int num, int posX, int posY, int type) {
		for (int idx = 0; idx < effects.length; idx++) {
			if (effects[idx] == null) {
				effects[idx] = new Effect(num, posX, posY, 1);
				effectCount++;
				break;
			}
		}
	}

	protected final void pointerPressed(int x, int y) {

	}

	protected final void pointerReleased(int x, int y) {
		keyReleased(lastKey);
		lastKey = 9999;
	}

	/**
	 * Routes a key by state. While paused, any key only unpauses. pausedFlag is cleared before
	 * resume because resume does nothing while it is set.
	 */
	public final void keyPressed(int code) {
		if (!pausedFlag) {
			switch (state) {
			case 0:
				break;

			// Both answers start load sequence 0. They differ only in music volume (60 or 0) and
			// mode (1 or 0).
			case 1:
				switch (code) {
				case -22:
				case -20:
					state = 7;
					subState = 0;
					music.volume = 60;
					music.mode = 1;
					break;

				case -21:
					state = 7; // 不开音乐就进游戏了oi。。。
					subState = 0;
					music.volume = 0;
					music.mode = 0;
					break;
				}
				break;
			case 2:
				if (waitingAnyKey) {
					waitingAnyKey = false;
					if (hasSavedRecord()) {
						menuIndex = 1;
					}

					return;
				}
				// KEY_NUM4 and -2 step the item back and KEY_NUM6 and -5 step it forward, wrapping
				// at both ends. Only one item is shown at a time.
				switch (code) {
				case -2:
				case KEY_NUM4:
					if (menuIndex > 0) {
						menuIndex--;
						return;
					}
					menuIndex = mainMenuItems.length - 1;
					break;
				case -5:
				case KEY_NUM6:
					if (menuIndex < mainMenuItems.length - 1) {
						menuIndex++;
						return;
					}
					menuIndex = 0;
					break;
				case -22:
				case -20:
				case KEY_NUM5:
					switch (menuIndex) {
					case 0:
						System.out.println(" 新游戏");
						// After a teardown, players and enemies are null. They are rebuilt in the
						// order the first load uses, collected items and combo are cleared, the
						// script restarts at stage 1, and loadLevel(1) runs against the bgImages
						// array that teardown kept.
						if (needRestart) {
							players = new Player[2];
							for (int idx = 0; idx < players.length; idx++) {
								players[idx] = new Player(idx + 1,
										30 + idx * 25,
										GameConfig.height - groundOffset, 1);
								players[idx].reset();
							}
							enemies = new Enemy[0];
							if (!hazardActive) {
								spawnEnemies();
							}
							for (int idx = 0; idx < players.length; idx++) {
								players[idx].sprite.setState(0);
								players[idx].sprite.setPosition(30 + idx
										* 25, GameConfig.height - groundOffset);
							}
							for (int idx = 0; idx < GameConfig.addRecords.length; idx++) {
								GameConfig.addRecords[idx] = 0;

							}
							GameConfig.addCount = 0;
							combo = 0;

							script.selectStage(1);
							script.play((byte) 0);
							gameOver = false;
							level = 1;
							hazardActive = false;
							scrollX = 0;
							distance =  40000;
							pendingType = -1;
							loadLevel(1);

						}
						// A new game always passes through the difficulty screen, which then
						// starts load sequence 1.
						state = 6;
						textLines = ImageUtil
								.wrapText(
										difficultyDescs[difficultyIndex],
										GameConfig.width - 40);
						break;
					case 1:
						if (hasSavedRecord()) {
							state = 7;
							subState = 3;
						}
						System.out.println(" 继续游戏");
						break;
					case 2:
						// Opens GameConfig.upgradeUrl through the platform, then ends the MIDlet
						// whether or not the request succeeded.
						try {
							midlet.platformRequest(GameConfig.upgradeUrl);
						} catch (ConnectionNotFoundException e) {

							e.printStackTrace();
						}
						try {
							midlet.destroyApp(true);
						} catch (MIDletStateChangeException e) {

							e.printStackTrace();
						}
						midlet.notifyDestroyed();
						System.out.println(" 更多精彩");
						break;
					case 3:
						System.out.println(" 游戏设置");
						state = 5;
						break;
					case 4:
						System.out.println(" 游戏帮助");
						textLines = ImageUtil.wrapText(helpText,
								GameConfig.width - 20);
						scrollMax = textLines.length / 5;
						scrollIndex = 0;
						state = 3;
						break;
					case 5:
						System.out.println(" 游戏关于");
						textLines = ImageUtil.wrapText(aboutText,
								GameConfig.width - 20);
						scrollMax = textLines.length / 5;
						scrollIndex = 0;
						state = 4;
						break;
					case 6:
						try {
							// The exit prompt's four soft-key images are loaded only when it
							// opens, and handleExitKey releases them when it goes back.
							exitImages = new Image[4];
							for (int idx = 0; idx < exitImages.length; idx++) {
								exitImages[idx] = ImageUtil.loadImage(new StringBuffer(
										"/logo/a_").append(idx).append(".png")
										.toString());
							}
							state = 13;
							exitPage = 0;

						} catch (Exception e) {

							e.printStackTrace();
						}
						System.out.println(" 退出游戏");
						break;
					}
					return;
				}
				return;

			// Scrolling is limited to pages 0 to scrollMax. Back returns to the options screen
			// during play and to the menu otherwise.
			case 3:
				switch (code) {
				case -6:
				case KEY_NUM8:
					if (scrollIndex < scrollMax)
						scrollIndex++;
					break;
				case -21:
					if (!inGame) {
						state = 2;
						return;
					}
					state = 10;
					break;
				case -1:
				case KEY_NUM2:
					if (scrollIndex > 0)
						scrollIndex--;
				}
				break;
			// The about screen is only reachable from the main menu, so back always returns there.
			case 4:
				switch (code) {
				case -21:
					state = 2;
					break;
				case -6:
				case KEY_NUM8:
					if (scrollIndex < scrollMax)
						scrollIndex++;
					break;
				case -1:
				case KEY_NUM2:
					if (scrollIndex > 0)
						scrollIndex--;
					break;
				}
				break;
			case 5:
				switch (code) {
				// Volume up stops at 7; e.g. from 4 it becomes 5 and music.volume becomes 70
				// before apply is called.
				case KEY_NUM6:
				case -5:
					if (sfxVolume < 7)
						sfxVolume++;
					switch (sfxVolume) {
					case 0:
						music.volume = 0;
						break;
					case 1:
						music.volume = 30;
						break;
					case 2:
						music.volume = 40;
						break;
					case 3:
						music.volume = 50;
						break;
					case 4:
						music.volume = 60;
						break;
					case 5:
						music.volume = 70;
						break;
					case 6:
						music.volume = 80;
						break;
					case 7:
						music.volume = 100;
						break;
					}
					music.apply();
					break;
				case KEY_NUM4:
				case -2:
					// The 10 subtracted here is then replaced by the table value for the new
					// level.
					if (sfxVolume > 0) {
						sfxVolume--;
						music.volume -= 10;
					} else {
						music.volume = 0;
					}
					switch (sfxVolume) {
					case 0:
						music.volume = 0;
						break;
					case 1:
						music.volume = 30;
						break;
					case 2:
						music.volume = 40;
						break;
					case 3:
						music.volume = 50;
						break;
					case 4:
						music.volume = 60;
						break;
					case 5:
						music.volume = 70;
						break;
					case 6:
						music.volume = 80;
						break;
					case 7:
						music.volume = 100;
						break;
					}
					music.apply();
					break;
				// Back goes to the options screen during play and to the main menu otherwise.
				case -21:
					if (!inGame) {
						state = 2;
						return;
					}
					state = 10;
					return;
				case -6:
				case KEY_NUM8:
					if (scrollIndex < 2)
						scrollIndex++;
					break;
				case -1:
				case KEY_NUM2:
					if (scrollIndex > 0)
						scrollIndex--;
					break;
				}
				return;
			// Selection is clamped to 0 to 3, and each move sets hitWindow. The off-beat band is
			// beatPeriod - 2*hitWindow wide: at 260 only phase 260 is off the beat, and at 200
			// phases 200 to 320 are.
			case 6:
				switch (code) {
				case -6:
				case KEY_NUM8:
					if (difficultyIndex < 3) {
						difficultyIndex++;
					}
					switch (difficultyIndex) {
					case 0:
						hitWindow = 260;
						break;
					case 1:
						hitWindow = 250;
						break;
					case 2:
						hitWindow = 230;
						break;
					case 3:
						hitWindow = 200;
						break;
					}
					textLines = ImageUtil.wrapText(
							difficultyDescs[difficultyIndex],
							GameConfig.width - 40);
					break;
				case -1:
				case KEY_NUM2:
					if (difficultyIndex > 0) {
						difficultyIndex--;
					}
					switch (difficultyIndex) {
					case 0:
						hitWindow = 260;
						break;
					case 1:
						hitWindow = 250;
						break;
					case 2:
						hitWindow = 230;
						break;
					case 3:
						hitWindow = 200;
						break;
					}
					textLines = ImageUtil.wrapText(difficultyDescs[difficultyIndex],
							GameConfig.width - 40);
					break;
				// Confirm starts load sequence 1 with the hitWindow already set by this screen.
				case -22:
				case -20:
				case KEY_NUM5:
					state = 7;
					subState = 1;
					break;
				}
				break;
			case 8:
				// Modal modes take every key. A dialog gets menu or content keys depending on
				// dialogMode, and while gameOver is set, the key that reaches the dialog also
				// starts teardown to the menu.
				if ((attackState == 6 || attackState == 9) || attackState == 10 || attackState == 13
						|| attackState == 15) {
					switch (attackState) {
					case 6:
						if(!gameOver){
						if (!dialogMode) {
							dialog.handleMenuKey(code);
							return;
						}
						dialog.handleKey(code);
						return;
						}else{
							dialog.handleKey(code);
							attackState=0;
							state = 7;
							screenFlag = 1;
							subState = 2;
							return;
						}
					case 9:
						handleOptionsKey(code);
						break;
					case 10:
						handleStatusKey(code);
						break;
					case 13:
						handleSlotKey(code);
						break;

					}
					break;
				}
				// New inputs are only taken while no action or dialog is running.
				if (attackState == 0) {
					// lastInput is taken 20 ms before now. The key is on the beat when that phase
					// is below hitWindow or above beatPeriod - hitWindow. Example: at 250, only
					// phases 250 to 270 are off the beat.
					int pressDelay = 20;
					lastInput = System.currentTimeMillis() - pressDelay;
					beatOffsetCur = (int) ((lastInput - startTime) % beatPeriod);
					if (code == KEY_NUM2 || code == KEY_NUM4 || code == KEY_NUM6
							|| code == -2 || code == -1 || code == -5) {
						// An on-beat direction key restarts the matching pose: 8 for KEY_NUM2, 6
						// for KEY_NUM4 and 7 for KEY_NUM6.
						if(beatOffsetCur < hitWindow || beatOffsetCur > beatPeriod - hitWindow){
						for (int idx = 0; idx < players.length; idx++) {

							players[idx].sprite.setFrame(0);
							if (code == KEY_NUM2 || code == -1) {
								players[idx].sprite.setState(8);
							} else if (code == KEY_NUM4 || code == -2) {
								players[idx].sprite.setState(6);}
							else if (code == KEY_NUM6|| code == -5) {
								players[idx].sprite.setState(7);
							} 
						}
						this.onBeat = true;
					} else
							this.onBeat = false;
					} else
						this.onBeat = false;

					// Soft keys open status or options only outside rhythm mode. In rhythm mode
					// they fall through, count as off the beat and clear the sequence.
					if (!rhythmActive) {
						if (code == -22) {

							state = 9;
							loadHelpImages();
							return;

						} else if (code == -21) {
							state = 10;
							openOptions();
							return;

						}
					}
					// An on-beat key is stored at the next position and shown by recordInput. run
					// evaluates the sequence once four are in.
					if (this.inputCount < 4) {
						if (this.onBeat) {

							switch (code) {
							case -5:
							case KEY_NUM6:
								this.inputKeys[this.inputCount] = 4;
								recordInput(this.inputCount, 4);
								break;
							case -2:
							case KEY_NUM4:
								this.inputKeys[this.inputCount] = 2;
								recordInput(this.inputCount, 2);
								break;
							case -1:
							case KEY_NUM2:
								this.inputKeys[this.inputCount] = 8;
								recordInput(this.inputCount, 8);
								break;
							}
							this.inputCount++;
						} else {// 不在节拍就重置

							// The off-beat key is still recorded so it is shown, then the whole
							// sequence is cleared. Any off-beat press, including a non-direction
							// key, restarts the command.
							switch (code) {
							case -5:
							case KEY_NUM6:// 右
								this.inputKeys[this.inputCount] = 4;
								recordInput(this.inputCount, 4);
								break;
							case -2:
							case KEY_NUM4:// 左
								this.inputKeys[this.inputCount] = 2;
								recordInput(this.inputCount, 2);
								break;

							case -1:
							case KEY_NUM2:// 上
								this.inputKeys[this.inputCount] =8;
								recordInput(this.inputCount, 8);
								break;

							}

							if (this.inputKeys[0] != 0) {

								this.randomSeed = ImageUtil.randomInt(2);
							
									ImageUtil.randomRange(1,
											players.length - 1);
							
							}
							for (int idx = 0; idx < this.inputKeys.length; idx++) {
								this.inputKeys[idx] = 0;
							}
							this.inputCount = 0;
							this.onBeat = true;
							attackState = 0;

						}
					}

				}
				break;
			case 7:
				break;
			case 9:
				handleStatusKey(code);
				break;
			case 10:
				handleOptionsKey(code);
				break;
			case 11:
				handleSlotKey(code);
				break;
			case 12:
				switch (code) {
				case -22:
				case -20:
				case KEY_NUM5:
					state = 8;
					if (!fromSave) {
						screenFlag = 0;
						return;
					}
					screenFlag = 1;
					break;
				}
				break;
			case 13:
				handleExitKey(code);
				break;
			}

		} else {
			pausedFlag = false;
			resume();
		}
	}


	/**
	 * Shows input num at position idx for the next 8 paint calls.
	 */
	private void recordInput(int idx, int num) {
		noteTimers[idx] = 8;
		noteKinds[idx] = (byte) num;
	}

	/**
	 * Outside rhythm mode, recent inputs show while their timers last: code 2 on the left, code 4
	 * on the right and code 8 across the top. In rhythm mode the target pattern is drawn with the
	 * note3 images, and drawPattern overlays what matches.
	 */
	private void drawNotes(Graphics g) {
		if (frameCounter >= 1000)
			frameCounter = 0;
		else
			frameCounter++;
		if (!this.rhythmActive) {
			for (int idx = 0; idx < 4; idx++) {
				if (noteTimers[idx] > 0) {
					if (noteKinds[idx] == 2)
						g.drawImage(noteImgA, 20, 10 + idx
								* (noteImgA.getHeight() - 3), 0);
					else if (noteKinds[idx] == 4)
						g.drawImage(noteImgB, GameConfig.width - 20, 10 + idx
								* (noteImgB.getHeight() - 3), 24);
					else if (noteKinds[idx] == 8)
						g.drawImage(noteImgC, idx * noteImgC.getWidth() - 3,
								30, 0);
					noteTimers[idx]--;
				}
			}

		} else {
			for (int idx = 0; idx < this.rhythmPattern.length; idx++) {
				if (this.rhythmPattern[idx] == 2)
					this.currentNote = this.note3ImgA;
				else if (this.rhythmPattern[idx] == 4)
					currentNote = this.note3ImgB;
				else if (this.rhythmPattern[idx] == 8)
					this.currentNote = this.note3ImgC;
				g.drawImage(this.currentNote, 30 + idx * 30, 70, 17);
			}
			// While idle, correct inputs so far are highlighted. While the chosen pattern's own
			// action runs (attackState is rhythmType + 1), the whole pattern is highlighted.
			if (attackState == 0)
				drawPattern(g, this.inputKeys);
			else if (attackState - 1 == this.rhythmType) {
				drawPattern(g, this.rhythmPattern);
			}
		}
	}

	/**
	 * Applies dx only if scrollX stays at or below 0. Example: scrollX -3 with a retreat of step 5
	 * would give 2, so it stays -3.
	 */
	private static void scrollBy(int dx, int df) {
		if (scrollX - dx <= 0)
			scrollX -= dx;
	}

	/**
	 * Text-only dialog: dialogMode false sends paint to drawBase and keys to handleMenuKey. It
	 * holds the script with screenFlag 2.
	 */
	public final void showText(String text, boolean flag) {

		this.dialog.reset();
		this.dialog.clear();
		this.dialog.show(text, true);
		
		dialogMode = false;
		screenFlag = 2;
		attackState = 6;

	}

	/**
	 * This dialog is modal. attackState 6 routes keys to it, and screenFlag 2 stops the script
	 * update in run.
	 */
	public final void showDialog(byte type, int rhythm1, int rhythm2, byte nextMode,
			String label, String desc) {
		this.dialog.reset();
		this.dialog.clear();
		this.dialog
				.show(type, rhythm1, label, desc);
		// True sends paint to drawContent and keys to handleKey.
		dialogMode = true;

		noteShown = false;
		screenFlag = 2;
		attackState = 6;
	}

	/**
	 * Resets everything tied to a level and loads its art and spawn list. bgImages must already be
	 * allocated at load step 40 and script must exist. It ends by entering load sequence 1, which
	 * callers may replace with their own state. distance is zeroed first and set to 40000 at the
	 * end.
	 */
	public final void loadLevel(int levelNum) {
		System.out.println(new StringBuffer("关卡：").append(levelNum).toString());
		level = levelNum;
		enemyIndex = 0;
		script.selectStage(levelNum);
		script.play((byte) 0);
		if (players != null) {
			for (int idx = 0; idx < players.length; idx++)
				players[idx].hp = players[idx].maxHp;
		}
		combo = 0;
		scrollX = 0;
		distance = 0;
		pendingType = -1;
		if (enemies != null) {
			for (int idx = 0; idx < enemies.length; idx++) {
				if (enemies[idx].sprite != null) {
					enemies[idx].sprite.release();
					enemies[idx].sprite = null;
				}
				enemies[idx] = null;

			}
		}
		enemies = new Enemy[0];
		if (bgImages != null) {
			for (int idx = 0; idx < bgImages.length; idx++)
				bgImages[idx] = null;
		}
		for (int idx = 0; idx < GameConfig.slotData[0].length; idx++) {

			GameConfig.slotData[0][idx] = 0;

			GameConfig.slotData[1][idx] = 0;

		}
		lubiaoImage = null;
		addEnemies = null;
		// Levels 1 and 2 share one background pair, and levels 3 and 4 share another.
		if (level == 1 || level == 2) {
			bgImages[1] = ImageUtil.loadImage("/bg/bg0_2.png");
			bgImages[3] = ImageUtil.loadImage("/bg/bg1_4.png");
		}
		if (level == 3 || level == 4) {
			bgImages[1] = ImageUtil.loadImage("/bg/bg2_2.png");
			bgImages[3] = ImageUtil.loadImage("/bg/bg2_4.png");
		}

		// lubiao file numbers start at 0, so level 1 loads l_0.
		lubiaoImage = ImageUtil.loadImage(new StringBuffer("/lubiao/l_")
				.append(level - 1).append(".png").toString());
		loadAddEnemies(level);
		spawnEnemies();
		attackState = 0;
		state = 7;
		subState = 1;
		distance =  40000;
	}

	/**
	 * Reads /bin/adde<levelNum>.bin: an int count, then count pairs of ints, the enemyTable index
	 * and the world x of each spawn.
	 */
	private void loadAddEnemies(int levelNum) {
		InputStream in = getClass().getResourceAsStream(
				new StringBuffer("/bin/adde").append(levelNum)
						.append(".bin").toString());
		DataInputStream dis = new DataInputStream(in);
		try {
			addEnemies = new int[dis.readInt()][2];
		} catch (IOException e) {

			e.printStackTrace();
		}
		for (int idx = 0; idx < addEnemies.length; idx++)
			try {
				addEnemies[idx][0] = dis.readInt();
				addEnemies[idx][1] = dis.readInt();
			} catch (IOException e) {

				e.printStackTrace();
			}
		try {
			in.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An entry spawns when its screen x, world x plus scrollX, lies between 190 and 300. Example:
	 * world x 600 at scrollX -350 gives 250, so it spawns and its x becomes -1000, which keeps it
	 * out of that range afterwards. The enemy array is rebuilt with the new enemy last.
	 */
	private static void spawnEnemies() {

		for (int idx = enemyIndex; idx < addEnemies.length; idx++) {

			if (addEnemies[idx][1] + scrollX <= 300 && addEnemies[idx][1]+scrollX >=190) {
					enemyIndex++;
				System.out.println(new StringBuffer("家敌人啊:").append(addEnemies[idx][1]).append("enemyIndex:").append(enemyIndex).toString());

				Enemy enemy = new Enemy(
						enemyTable.get(addEnemies[idx][0]),
						addEnemies[idx][1]);
				addEnemies[idx][1] = -1000;
				Vector list = new Vector();
				for (int i = 0; i < enemies.length; i++)
					list.addElement(enemies[i]);
				list.addElement(enemy);
				enemies = new Enemy[list.size()];

				for (int i = 0; i < enemies.length; i++)
					enemies[i] = (Enemy) list.elementAt(i);

			}
		}
	}

	/**
	 * Fills the inside, then tiles the uiAll[10] edge every 10 pixels down both sides and uiAll[9]
	 * across the top and bottom, and puts uiAll[8] in each corner. The drawRegion transforms are
	 * the Sprite TRANS values: 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180, 5 ROT90 and 6 ROT270. Example:
	 * height 50 gives 2 side tiles, and width 240 gives 20 across.
	 */
	public static void drawFrame(Graphics g, int posX, int posY, int w, int h) {
		g.setColor(4096067);
		g.fillRect(posX + 2, posY + 2, w - 4, h - 4);

		for (int idx = 0; idx < (h - 40) / 10 + 1; idx++) {
			g.drawImage(uiAll[10], posX + 2, posY + 24 + idx * 10, 36);
			g.drawRegion(uiAll[10], 0, 0, uiAll[10].getWidth(), uiAll[10].getHeight(),
					3, posX + w - 2, posY + 24 + idx * 10, 24);
		}
		for (int idx = 0; idx < (w - 40) / 10; idx++) {
			g.drawRegion(uiAll[9], 0, 0, uiAll[9].getWidth(), uiAll[9].getHeight(),
					6, posX + 24 + idx * 10, posY + 2, 20);
			g.drawRegion(uiAll[9], 0, 0, uiAll[9].getWidth(), uiAll[9].getHeight(),
					5, posX + 24 + idx * 10, posY + h - 2, 36);
		}
		g.drawImage(uiAll[8], posX + w, posY + h, 40);
		g.drawRegion(uiAll[8], 0, 0, uiAll[8].getWidth(), uiAll[8].getHeight(), 2,
				posX, posY + h, 36);
		g.drawRegion(uiAll[8], 0, 0, uiAll[8].getWidth(), uiAll[8].getHeight(), 1,
				posX + w, posY, 24);
		g.drawRegion(uiAll[8], 0, 0, uiAll[8].getWidth(), uiAll[8].getHeight(), 3,
				posX, posY, 20);
	}

	/**
	 * Opening with createIfNecessary true makes an empty store when none exists, and this then
	 * returns false.
	 */
	private static boolean hasSavedRecord() {
		try {
			GameConfig.recordStore = RecordStore.openRecordStore(
					GameConfig.recordName, true);
			if (GameConfig.recordStore.getNumRecords() != 0) {
				GameConfig.recordStore.closeRecordStore();
				return true;
			}

			GameConfig.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The fields are read in exactly the order the save in handleOptionsKey writes them. Changing
	 * one side without the other breaks old records.
	 */
	private void loadGame() {
		byte[] data = null;
		try {
			GameConfig.recordStore = RecordStore.openRecordStore(
					GameConfig.recordName, true);
			if (GameConfig.recordStore.getNumRecords() != 0) {
				data = GameConfig.recordStore.getRecord(1);
				ByteArrayInputStream buffer = new ByteArrayInputStream(data);
				DataInputStream ds = new DataInputStream(buffer);
				try {
					level = ds.readByte();
					// loadLevel runs right after the level byte so that its resets come first and
					// the saved scroll, distance, pending and target values overwrite them.
					loadLevel(level);
					sfxVolume = ds.readByte();

					combo = ds.readByte();
					scrollX = ds.readInt();
					hitWindow = ds.readInt();
					savedSpecial = ds.readByte();
					distance = ds.readInt();
					this.pendingType = ds.readByte();
					this.pendingValue = ds.readInt();
					this.targetEnemyKind = ds.readInt();
					this.targetEnemyIndex = ds.readInt();
					this.hazardActive = ds.readBoolean();

					// Old player sprites are released before the players are replaced. Each new
					// player's reset is called only after its saved fields are set.
					if (players != null) {
						for (int idx = 0; idx < players.length; idx++) {
							if (players[idx].sprite != null) {
								players[idx].sprite.release();
							}
							players[idx].sprite = null;
							players[idx] = null;

						}
					}

					players = new Player[ds.readByte()];
					for (int idx = 0; idx < players.length; idx++) {
						players[idx] = new Player(idx + 1, 30 + idx
								* 25, GameConfig.height - groundOffset, 1);
						players[idx].posX = ds.readInt();
						players[idx].level = ds.readInt();
						players[idx].hp = ds.readInt();
						players[idx].maxHp = ds.readInt();
						players[idx].atk = ds.readInt();
						players[idx].def = ds.readInt();
						players[idx].growth = ds.readInt();
						players[idx].lane = ds.readByte();
						players[idx].rank = ds.readByte();
						players[idx].dead = ds.readBoolean();
						players[idx].timer = ds.readInt();
						players[idx].reset();
					}
					for (int idx = 0; idx < GameConfig.slotData[0].length; idx++) {
						GameConfig.slotData[0][idx] = 0;

						GameConfig.slotData[1][idx] = 0;

					}
					addEnemies = new int[ds.readInt()][2];
					for (int idx = 0; idx < addEnemies.length; idx++) {
						addEnemies[idx][0] = ds.readInt();
						addEnemies[idx][1] = ds.readInt();
					}
					// spawnEnemies runs against the restored spawn list and scroll before the
					// saved enemy array replaces enemies.
					spawnEnemies();
					enemies = new Enemy[ds.readByte()];

					for (int idx = 0; idx < enemies.length; idx++) {
						byte kind = ds.readByte();
						byte type = ds.readByte();
						enemies[idx] = new Enemy(
								enemyTable.get(kind), type);
						enemies[idx].posX = ds.readInt();
						enemies[idx].hp = ds.readInt();
						enemies[idx].maxHp = ds.readInt();
						enemies[idx].def = ds.readInt();
						enemies[idx].dead = ds.readBoolean();
						enemies[idx].frozen = ds.readBoolean();
						enemies[idx].state = ds.readByte();
						System.out.println(new StringBuffer("canmove:")
								.append(enemies[idx].canMove).toString());
					}
					GameConfig.addCount = ds.readInt();
					for (int i = 0; i < GameConfig.addRecords.length; i++) {
						GameConfig.addRecords[i] = ds.readInt();

					}

					// Play resumes at once. When sequence 3 called this, advanceState switches to
					// the stage title next. rhythmType -1 matches no pattern number.
					state = 8;
					attackState = 0;
					screenFlag = 1;

					this.rhythmActive = false;
					gameOver = false;
					this.rhythmType = -1;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("没有记录");
			}
			GameConfig.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the kind until GameConfig.addRecords is full; later calls are ignored.
	 */
	public static void addRecord(int addKind) {
		if (GameConfig.addCount < GameConfig.addRecords.length) {
			GameConfig.addRecords[GameConfig.addCount] = addKind;

			GameConfig.addCount++;
		}
	}

	/**
	 * Moves slotIndex over the addCount entries with wrap-around. With addCount 0, down leaves 0
	 * and up gives -1.
	 */
	private void handleSlotKey(int code) {
		switch (code) {
		case -6:
		case KEY_NUM8:
			if (slotIndex < GameConfig.addCount - 1) {
				slotIndex++;
				return;
			}
			slotIndex = 0;
			break;
		case -1:
		case KEY_NUM2:
			if (slotIndex > 0) {
				slotIndex--;
				return;
			}
			slotIndex = GameConfig.addCount - 1;
			break;
		case -21:
			state = 10;
			break;
		}
	}

	/**
	 * Stored until a walk ends with player 0 past the goal.
	 */
	public static void setSavedSpecial(byte num) {
		savedSpecial = num;
	}

	/**
	 * Arms the distance trigger in run: type plays once -scrollX reaches num, and only when both
	 * are positive.
	 */
	public final void setPending(int num, byte type) {

		this.pendingType = type;

		this.pendingValue = num;
	}

	public static void setDistance(int num) {

		distance = num;
	}

	/**
	 * Starts rhythm mode: only pattern num is scored, hitWindow is saved and set to 255, and the
	 * script is held until that pattern's action finishes. Choosing 3 also fills combo to 4 so the
	 * skill can fire.
	 */
	public final void selectRhythm(int num) {
		this.rhythmType = (byte) num;
		switch (num) {
		case 0:
			this.rhythmPattern = this.patternA;
			break;
		case 1:
			this.rhythmPattern = this.patternB;
			break;
		case 2:
			this.rhythmPattern = this.patternC;
			break;
		case 3:
			this.rhythmPattern = this.patternD;
			combo = 4;
			break;
		case 4:
			this.rhythmPattern = this.patternE;
			break;
		}
		this.rhythmActive = true;
		this.savedHitWindow = hitWindow;
		hitWindow = 255;
		screenFlag = 2;
	}

	/**
	 * Draws a note image over each position where seq matches the chosen pattern. It also clears
	 * every note timer, so old inputs do not reappear when rhythm mode ends.
	 */
	private void drawPattern(Graphics g, byte[] seq) {
		for (int idx = 0; idx < 4; idx++) {
			if (seq[idx] == this.rhythmPattern[idx]) {
				if (this.rhythmPattern[idx] == 2) {

					g.drawImage(noteImgA, 30 + idx * 30, 70, 17);
				} else if (this.rhythmPattern[idx] == 4) {
					g.drawImage(noteImgB, 30 + idx * 30, 70, 17);
				} else if (this.rhythmPattern[idx] == 8) {
					g.drawImage(noteImgC, 30 + idx * 30, 70, 17);
				}
			}
			this.noteTimers[idx] = 0;
		}
	}


	/**
	 * Codes other than 0 and 1 leave the hazard unchanged.
	 */
	public final void setHazardActive(byte code) {
		if (code == 0) {
			hazardActive = false;
		} else if (code == 1) {
			hazardActive = true;
		}
	}

	/**
	 * Despite its name, it starts load sequence 2, which tears play down and returns to the main
	 * menu.
	 */
	public static void startGame() {
		music.setMode(1);
		attackState = 0;
		state = 7;
		subState = 2;
	}

	/**
	 * Within this class, frozen only matters for damage: a frozen enemy is hit even when its state
	 * is above 0.
	 */
	public static void freezeEnemies() {
		for (int i = 0; i < enemies.length; i++) {

			enemies[i].frozen = true;
		}
	}

	/**
	 * Unfrozen enemies with a state above 0 take no damage from attacks or the skill.
	 */
	public static void unfreezeEnemies() {
		for (int i = 0; i < enemies.length; i++) {

			enemies[i].frozen = false;
		}
	}

	/**
	 * Also unfreezes every enemy, so enemies with a state above 0 ignore damage until frozen
	 * again.
	 */
	public final void setTarget(int kind, int index) {

		this.targetEnemyKind = kind;
		this.targetEnemyIndex = index;
		for (int i = 0; i < enemies.length; i++) {

			enemies[i].frozen = false;
		}
	}

	/**
	 * The first enemy of the kind makes the array get rebuilt without every enemy of that kind.
	 * Later passes of the outer loop scan the rebuilt array, which holds none, so this happens
	 * once. The first slot whose row 1 equals the kind is also cleared.
	 */
	public final void killEnemiesOfKind(int kind) {
		for (int j = 0; j < enemies.length; j++)
			if (enemies[j].kind == kind) {
				System.out.println(new StringBuffer("一处敌人：").append(kind).toString());

				for (int idx = 0; idx < GameConfig.slotData[0].length; idx++) {
					if (GameConfig.slotData[1][idx] == kind) {
						GameConfig.slotData[0][idx] = 0;

						GameConfig.slotData[1][idx] = 0;
						break;
					}
				}
				Vector list = new Vector();

				for (int i1 = 0; i1 < enemies.length; i1++) {
					if (enemies[i1].kind == kind) {

						enemies[i1].dead = false;
					} else {
						list.addElement(enemies[i1]);
					}
				}
				enemies = new Enemy[list.size()];

				for (int i1 = 0; i1 < enemies.length; i1++) {

					enemies[i1] = (Enemy) list.elementAt(i1);
				}
			}

	}

	/**
	 * Every player and enemy must still hold a sprite here, since release is called without a null
	 * check. Setting needRestart makes the next new game rebuild the lists.
	 */
	private void clearEntities() {
		int idx;
		if (players != null) {
			for (idx = 0; idx < players.length; idx++) {
				players[idx].sprite.release();
				players[idx].sprite = null;

				players[idx] = null;

			}

		}
		players = null;
		if (enemies != null) {
			for (idx = 0; idx < enemies.length; idx++) {
				enemies[idx].sprite.release();
				enemies[idx].sprite = null;

				enemies[idx] = null;

			}
		}
		enemies = null;
		needRestart = true;
	}

	/**
	 * Player sprites are released while the options screen is open, and closeOptions calls reset
	 * on each player again. Images 1 to 3 are loaded, including the slider pair the settings
	 * screen draws.
	 */
	private void openOptions() {
		releaseSprites();
		optionImages = new Image[4];
		for (int idx = 1; idx < optionImages.length; idx++) {
			optionImages[idx] = ImageUtil.loadImage(new StringBuffer("/ui/s_")
					.append(idx).append(".png").toString());
		}
	}

	private void closeOptions() {
		if (optionImages != null) {
			for (int idx = 0; idx < optionImages.length; idx++)
				optionImages[idx] = null;
			optionImages = null;
		}
		resetSprites();
	}

	private void loadHelpImages() {
		releaseSprites();
		helpImages = new Image[1];
		for (int idx = 0; idx < helpImages.length; idx++) {
			helpImages[idx] = ImageUtil
					.loadImage(new StringBuffer("/ui/sx_").append(idx).append(
							".png").toString());
		}
	}

	/**
	 * Releases and nulls each player's sprite, to be followed by resetSprites before play uses
	 * them again.
	 */
	private static void releaseSprites() {
		for (int idx = 0; idx < players.length; idx++) {
			if (players[idx].sprite != null) {
				players[idx].sprite.release();
				players[idx].sprite=null;
			}
		}
	}

	private static void resetSprites() {
		for (int idx = 0; idx < players.length; idx++) {
			players[idx].reset();
		}
	}

	/**
	 * The current music track is saved so resume can restore it.
	 */
	public final void pause() {
		this.pausedFlag = true;
		music.stop();
		this.savedTrack = (byte) music.savedMode;
	}

	/**
	 * Does nothing while paused or before music exists. Otherwise it restores the music mode
	 * stored by pause.
	 */
	public final void resume() {
		if (!pausedFlag)
			if (music!=null)
		music.setMode(this.savedTrack);
	}

	/**
	 * Pauses only when softKeysSwapped is false; with it set, hiding the canvas leaves the game
	 * running.
	 */
	protected final void hideNotify() {
		if (!GameConfig.softKeysSwapped) {
			super.hideNotify();
			pause();
		}
	}

	/**
	 * Back on the first page returns to the menu and frees exitImages. On the second page either
	 * key ends the MIDlet, and confirm first opens GameConfig.upgradeUrl.
	 */
	private void handleExitKey(int code) {
		switch (code) {
		case -22:
		case -20:
			switch (exitPage) {
			case 0:
				// In the exit prompt, confirm goes to the promotion page and back returns to the
				// menu. From that page, either key exits.
				exitPage++;
				break;
			case 1:
				try {
					midlet.platformRequest(GameConfig.upgradeUrl);
				} catch (ConnectionNotFoundException e) {

					e.printStackTrace();
				}
				try {
					midlet.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				midlet.notifyDestroyed();
				break;

			}
			break;
		case -21:
			switch (exitPage) {
			case 0:
				state = 2;
				for (int i = 0; i < exitImages.length; i++) {
					exitImages[i] = null;
				}
				exitImages = null;
				break;
			case 1:
				try {
					midlet.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				midlet.notifyDestroyed();
				break;

			}
			break;
		}
	}
}
