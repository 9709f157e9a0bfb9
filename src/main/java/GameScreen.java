/*
 * Runs every screen of the game on one MIDP canvas as a state machine. The static byte state picks
 * what paint draws and how keyPressed reacts, and setState switches screens, resets the shared
 * counters index and pageIndex, and stores the previous state in backState. Drawing is deferred:
 * the helpers queue boxes, text and image regions into SceneRenderer with a depth value, and each
 * paint ends by sorting that queue by depth in flushSprites and rendering it. Many actions span
 * both entry points: a key handler raises a flag such as actionDone, saving or confirmed, and a
 * later paint carries the action out, while timed screens advance index once per paint. Save slots
 * and purchase flags live in one record store, with records 1 and 2 holding the two slots and
 * record 3 holding bufferBytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends javax.microedition.lcdui.Canvas {

	/**
	 * Shared game model, created once by the constructor. Every screen reaches the party, bag,
	 * item tables and battle through this static reference, so it must exist before the first
	 * paint or key event arrives.
	 */
	static GameMain game;
	// 特殊按键常量
	public static final int keyNone = -5;
	/**
	 * Back code that several states accept alongside -7: the system menu, sound settings,
	 * equipment, bag, skills and skill-training prompt. keyPressed tests the literal -11 rather
	 * than this constant.
	 */
	public static final int keyClear = -11;

	// 数字按键常量 (0-9)
	public static final byte digit0 = '0';
	/**
	 * Each digit constant holds its character code, so digitN equals the key code keyPressed
	 * receives for that keypad key. For example digit5 is 53, which keyPressed treats as confirm
	 * together with -5 and -6.
	 */
	public static final byte digit1 = '1';
	public static final byte digit2 = '2';
	public static final byte digit3 = '3';
	public static final byte digit4 = '4';
	public static final byte digit5 = '5';
	public static final byte digit6 = '6';
	public static final byte digit7 = '7';
	public static final byte digit8 = '8';
	public static final byte digit9 = '9';

	// 符号按键
	public static final byte starKey = '*'; // *键
	public static final byte hashKey = '#'; // #键

	// 软键和方向键
	protected static final byte keySoftLeft = -3;
	/**
	 * keyPressed tests raw codes rather than these constants. It treats -1 and digit2 as up, -2
	 * and digit8 as down, -3 and digit4 as left, -4 and digit6 as right, -5, -6 and digit5 as
	 * confirm, and -7 (in some states also -11) as back.
	 */
	protected static final byte keyLeftArrow = -2;
	protected static final byte keyUpArrow = -1;
	protected static final byte keyRightArrow = -4;
	protected static final byte keyDownArrow = -5;

	protected static final byte dirUp = 0;
	protected static final byte dirDown = 1;
	protected static final byte dirLeft = 2;
	protected static final byte dirRight = 3;
	protected static final byte actionCode4 = 4;
	protected static final byte actionCode5 = 5;
	protected static final byte actionCode6 = 6;

	// 屏幕尺寸常量（基于240x320分辨率）
	public static final int screenWidth = 240;
	/**
	 * Many draw calls hard-code 120 and 160 as the screen centre and 320 as the bottom edge, so
	 * changing these two constants alone does not move every layout.
	 */
	public static final int screenHeight = 320;

	// 额外按键定义 (负值区域)
	public static final int keyNoneAlt = -1;
	public static final int keyFireA = -2;
	public static final int keyFireB = -3;
	public static final int keyFireC = -4;
	public static final int keyFireD = -6;
	public static final int keyFireE = -7;

	// 菜单项标识 (33-57)
	protected static final byte menuItemA = 33;
	protected static final byte menuItemB = 34;
	protected static final byte menuItemC = 35;
	protected static final byte menuItemD = 37;

	protected static final byte menuItemE = 38;
	protected static final byte menuItemNeg = -50;
	protected static final byte menuItemG = 39;
	protected static final byte menuItemH = 40;
	protected static final byte menuItemI = 41;
	protected static final byte menuItemJ = 42;
	protected static final byte menuItemK = 43;
	// 注意: 跳过了 ', ' (逗号)
	protected static final byte menuItemL = 45;
	protected static final byte menuItemM = 46;
	protected static final byte menuItemN = 47;
	protected static final byte menuItemO = 48;
	protected static final byte menuItemP = 49;
	protected static final byte menuItemQ = 50;
	protected static final byte menuItemR = 51;

	protected static final byte menuItemS = 52;
	protected static final byte menuItemT = 53;
	protected static final byte menuItemU = 54;
	protected static final byte menuItemV = 55;
	protected static final byte menuItemW = 56;
	protected static final byte menuItemX = 57;

	// 帧标识 (7-32) - A到Z
	protected static final byte frameA = 7;
	protected static final byte frameB = 8;
	protected static final byte frameC = 9;
	protected static final byte frameD = 10;
	protected static final byte ITEMS_PER_PAGE = 11;
	protected static final byte frameF = 12;

	protected static final byte frameG = 13;
	protected static final byte frameH = 14;
	protected static final byte frameI = 15;

	protected static final byte frameJ = 16;

	protected static final byte frameK = 17;
	protected static final byte actionClose = 18;
	protected static final byte frameM = 19;
	protected static final byte frameN = 20;
	protected static final byte frameO = 21;
	protected static final byte frameP = 22;

	protected static final byte frameQ = 23;
	protected static final byte frameR = 24;

	protected static final byte frameS = 25;
	protected static final byte frameT = 26;
	protected static final byte frameU = 27;
	protected static final byte frameV = 28;
	protected static final byte frameW = 29;
	protected static final byte frameX = 30;
	protected static final byte frameY = 31;
	protected static final byte frameZ = 32;
	static final byte iconIndex = 15;
	/**
	 * 'A' is the colour code that parseCharSet and parseQuestText give every character until a '#'
	 * code changes it. colorForCode and drawQuestLog both draw 'A' characters in the plain text
	 * colour.
	 */
	protected static final byte defaultColor = 'A';

	static GameScreen instance;

	/**
	 * Prologue text for state 39. drawStoryScroll splits it into 11-character rows again on every
	 * paint, so replacing it mid-scroll changes both the rows and the scroll length at once.
	 */
	public static String message;

	public static final int stateIdle = 0;
	public static final int stateLoading = 7;
	static final byte speedTen = 10;
	static final byte speedTwo = 2;
	public static final int stateOne = 1;
	public static final int stateTwo = 2;
	public static final int stateThree = 3;
	public static final int stateFour = 4;
	public static final int stateFive = 5;
	public static final int stateSix = 6;
	public static final int stateSeven = 7;
	public static final int stateEight = 8;
	public static final int stateNine = 9;
	public static final int stateTen = 10;
	public static final int stateEleven = 11;
	public static final int stateTwelve = 12;
	public static byte currentMode = 0;
	// --- Font and UI Constants ---
	protected static final Font font = Font.getFont(0, 0, 8);
	/**
	 * In MIDP, font size 8 is SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE, face 0 is the
	 * system face and style 0 is plain. So font is the small system font, fontSmall the medium one
	 * and fontMedium the large one. paint only ever sets font.
	 */
	protected static final Font fontSmall = Font.getFont(0, 0, 0);
	protected static final Font fontMedium = Font.getFont(0, 0, 16);
	/**
	 * Row height is taken from the font's height when the class is loaded.
	 * Static fields initialise in textual order, so font must stay declared above this line;
	 * otherwise getHeight would be called on a null font during class loading.
	 */
	public static int lineHeight = font.getHeight(); // Line spacing/height
	protected static final byte charCodeC = 99, charCodeB = 98, charCodeS = 115;
	byte equipSlot2;
	int menuCursor = 0;
	int menuPage = 0;
	/**
	 * Set by keyPressed in states 10 and 20 when confirm is pressed. drawDialogBox reads it on the
	 * next paint, clears it, and either completes the page, turns to the next page, or closes the
	 * dialog.
	 */
	static boolean confirmed;
	/**
	 * Step counter of fadeTransition. It rises once per call while the columns uncover the screen
	 * and returns to 0 when the transition reports completion, ready for the next one.
	 */
	static byte fadeStep;
	/**
	 * True from a keyPressed until the matching keyReleased. Simulated presses from updateLoading
	 * also set it.
	 */
	static boolean keyHeld;
	/**
	 * Set when a new game starts from the title menu. When loading finishes with stage 0,
	 * drawSceneLoading opens the story dialog once and clears it; in every other case loading goes
	 * straight to the fade-in state 12.
	 */
	static boolean gameStarted;
	/**
	 * Frame counter of the sliding notice, used as an index into drawScroll's slideOffsets. In
	 * state 40 it holds at 4 until a key sets it to 10, after which the slide-out finishes.
	 */
	public static byte scrollStep;
	static int tickCount;
	static String titleText;
	static int textOffset;
	static String promptText;
	static String[] textLines;
	static boolean textVisible;
	static String[] pageLines;
	static char[] textChars;
	/**
	 * Index in charStrings of the first character on the current dialog page. drawDialogBox moves
	 * it forward by one page of 20 characters when the player confirms a fully shown page.
	 */
	static int pageStart;
	/**
	 * One past the last revealed dialog character. drawDialogBox raises it by one per paint up to
	 * the end of the page (pageStart + 20) or the end of the text, whichever comes first.
	 */
	static int revealEnd;
	static int rowCount;
	/**
	 * Portrait number minus one, so openDialog with portraitId 0 stores -1 and drawDialogBox draws
	 * no portrait. Otherwise the image named "head" plus this number is looked up.
	 */
	static int portraitIndex;
	/**
	 * 0 puts the portrait at the left edge. Any other value right-aligns it and draws it with
	 * transform 1.
	 */
	static int portraitSide;
	/**
	 * The first screen painted is state -4. state and backState both start at -4, the first screen
	 * handled in keyPressed.
	 */
	static byte state = -4;
	/**
	 * The state that was current before the last setState. Back keys call setState(backState),
	 * which stores the screen being left, so two back presses return to where you started rather
	 * than going two levels up.
	 */
	static byte backState = -4;
	/**
	 * Per-screen counter shared by most states: the highlighted entry in menus, the first help
	 * line in state 5, and a frame counter in timed screens such as loading, fades, progress bars
	 * and the prologue. setState zeroes it.
	 */
	static int index = 0;
	static int menuOffset = 0;
	/**
	 * Incremented once at the start of every paint. Blinking text, cursor corners, arrows and icon
	 * cycles all read it modulo a small period, such as % 3 for blinking and % 4 for arrow nudges.
	 */
	public static int animFrame = 0;
	/**
	 * Percentage applied to shop prices (buying, selling and the price shown in the item info). 100 leaves prices unchanged.
	 */
	static int priceRate = 100;

	/**
	 * Save slot highlighted in states 11 (save) and 41 (load). Up and down toggle it between 0 and
	 * 1 unless a save is running.
	 */
	byte archiveSelected;

	/**
	 * Counted down once per paint, and keyPressed drops every key while it is above zero. A
	 * successful level-cap purchase sets it to 17 so stray presses do not act during the following
	 * notice.
	 */
	static byte cooldown;
	/**
	 * Lines of the sliding notice drawn by drawScroll. setScrollText fills them only when no
	 * notice is showing; showMessages replaces them unconditionally.
	 */
	public static String[] noticeLines;
	/**
	 * True while a setScrollText notice slides. keyPressed ignores all keys until drawScroll
	 * clears it at the end of the slide.
	 */
	public static boolean noticeShowing;
	/**
	 * Page number within the current paged text: the item description, skill description, quest
	 * log or purchase text. setState resets it. The paged screens wrap it into 0..pageCount-1
	 * before use, and some key handlers step it directly.
	 */
	static byte pageIndex;
	/**
	 * Index into GameData.tasks for the quest log in state 65. It is saved and restored with each
	 * slot.
	 */
	static short taskId;
	/**
	 * One single-character string per visible dialog character, filled by parseCharSet. charColors
	 * holds the colour code at the same index.
	 */
	static String[] charStrings;
	static char[] charColors;
	/**
	 * Starts at 210 and is decremented by every drawSlideIn call. Nothing in this class resets it,
	 * so the slide plays once per run.
	 */
	static int slideOffset = 210;
	/**
	 * Eight 6x5 frames laid side by side in one strip of image 170.
	 * Each entry's first value grows by 6, equal to its third value, so the eight entries tile 0
	 * to 48 with no gap or overlap.
	 */
	static byte[][] particleFrames = {{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5},
			{30, 0, 6, 5}, {36, 0, 6, 5}, {42, 0, 6, 5}};

	/**
	 * Fifteen title-screen particles with seven values each: [0] x, [1] y, [2] frame in
	 * particleFrames, [3] fall per frame while drifting, [4] sideways spread during the burst, [5]
	 * sideways drift bias, [6] vertical burst value. updateParticles owns all of them.
	 */
	static short[][] particles = new short[15][7];
	/**
	 * Frame counter of the particle cycle. 0 spawns, 1 to 4 burst outward, later frames drift, and
	 * updateParticles returns it to 0 at a random length between roughly 80 and 160 frames.
	 */
	static int particlePhase = 0;
	/**
	 * Counted down once per paint, and keys are dropped while it is above zero. State 14 sets it
	 * to 3 when it hands over to the map, so a key held through loading does not act at once.
	 */
	static byte keyDelay = 0;
	static boolean loadingFlag = false;
	/**
	 * Cell edge in pixels for drawFadeOut's grid and column width for fadeTransition. At 15 the
	 * grid is 17 columns by 22 rows, one more each way than fits in 240x320, so the last partial
	 * cells are covered too.
	 */
	static byte fadeCellSize = 15;
	/**
	 * State 6 sizes its page count from this array's length: seven entries at 11 lines per page
	 * give exactly one page.
	 */
	private static final String[] creditsLines = {"示例公司发行", "www.publisher.example", "客服电话：010 - 55501234",
			"service@publisher.example", "内容提供：", "示例工作室", "游戏客服：010 - 55505678"};
	/**
	 * Six help topics, each a list of display lines. drawHelpPage shows topic helpTopic, uses
	 * index as the first visible line, and pairs each topic with the entry at the same position in
	 * sectionTitles.
	 */
	private static final String[][] helpPages = {{"     千年前，九幽魔神罗", "刹手持魔剑冷月，为将魔界", "引入人世，与人皇伏羲大战",
			"于混沌之中，天地之间一片", "昏暗。但最终，伏羲在女娲", "的帮助下，战胜了罗刹，并", "将其躯体封印于九幽之中，",
			"而魔剑冷月也长眠于人世。"},
			{"方向上键（数字2键）：", "-控制角色或光标上移", "方向下键（数字8键）：", "-控制角色或光标下移", "方向左键（数字4键）：",
			"-控制角色或光标左移", "方向右键（数字6键）：", "-控制角色或光标右移", "确定键（数字5键）：", "-角色对话或确定选择",
			"左软键：", "-角色属性菜单", "右软键：", "-返回或取消选择", "*键：", "-任务快捷键", "战斗中0号键：",
			"-自动战斗快捷键"},
			{"     角色可以用自身的", "修为在【招式】界面修", "炼技能等级，技能修炼",
					"后威力得到加强，但是", "消耗也会提高。"},
			{"     角色可以用自身的", "修为在【装备】界面给", "装备注灵，注灵之后装", "备等级提升，属性大幅",
					"度提高，每件装备总共", "可以注灵10次。", "     注灵时需要消耗角",
					"色大量的修为，装备等", "级越高，需要的修为就", "越多，把握注灵的时机",
					"是最为关键的。", "     每次注灵都需要消",
					"耗一块和装备同等级的", "灵石。灵石可以通过开", "宝箱和在商店购买获得。"},
			{"     角色学会【摄魂】", "技能后，可以在野外战", "斗时使用该技能摄取怪",
					"物魂魄，怪物的生命越", "少，摄魂的成功率越高。", "     怪物魂魄可以在", "【装备】界面给装备附",
					"魂，附魂后的装备属性", "得到加强。魂魄可以通", "过【摄魂】，【炼化】",
					"和商店购买获得。"},
			{"     【炼化】界面可以", "炼化更强大的魂魄，随", "着游戏进程的推进，完", "成一些事件或者任务，",
					"会获得新的炼化配方。"}};
	/**
	 * True while a confirm key (-6, -5 or digit5) is held. keyPressed sets it in every state, and
	 * keyReleased clears it.
	 */
	public static boolean okPressed = false;
	/**
	 * Number of save slots. Slot n is stored in record n + 1, so with two slots records 1 and 2
	 * are saves and record 3 is left for bufferBytes.
	 */
	static byte archiveCount = 2;
	/**
	 * Per slot: month (1-12), day of month, hour, minute. A day of 0 marks an empty slot for
	 * drawArchives and loadSlot, because a real save always writes a day of at least 1.
	 */
	static byte[][] archiveDates = new byte[archiveCount][4];
	/**
	 * Party member indices of each saved slot; archiveLevels holds their levels at the same
	 * positions. drawArchives uses both to draw portraits and level numbers without loading the
	 * whole save.
	 */
	static byte[][] archiveRoles = new byte[archiveCount][];
	static byte[][] archiveLevels = new byte[archiveCount][];
	/**
	 * Id of the offer currently shown or being bought, stored by queueSlot. It indexes the texts
	 * in drawShopPage, the flags in bufferBytes and the cases of finishPendingAction.
	 */
	static int cacheSize = 0;
	/**
	 * Twenty purchase flags, persisted in record 3 by saveRecords and read back during loading. A
	 * flag of 1 means bought: 0 and 12 unlock the story, 1 the level cap, 2-7 the experience and
	 * money multipliers, and 8 flying. queueSlot refuses an offer whose flag is already set.
	 */
	static byte[] bufferBytes = new byte[20];
	/**
	 * Number of shop entries drawShopMenu lists and state 98 cycles through. It starts at 2, so
	 * the third entry appears only once it reaches 3, and state 7 also uses a value of 3 or more
	 * to show the flying hint. It is saved with each slot.
	 */
	static byte borderWidth = 2;
	/**
	 * Tier that unlocks features, saved with each slot. Above 0 allows skill training, above 1 the
	 * equipment upgrade menu, above 2 attach and extract souls, above 3 crafting and a seventh
	 * menu row. Help shows featureLevel + 2 topics.
	 */
	static byte featureLevel = 0;
	/**
	 * Target tile position for the teleport in state 42. Key digit0 in state 7 sets it before
	 * entering that state.
	 */
	int teleportX;
	int teleportY;
	int cursorX3;
	int cursorY3;
	int posX;
	int posY;
	boolean percentage;
	/**
	 * Set by -6 on the last page of the purchase screen (99). While it is true, drawShopPage shows
	 * the sending box and advances the send sequence, and -7 no longer cancels. drawShopMenu
	 * clears it.
	 */
	boolean atLastItem;
	/**
	 * Recomputed on every paint by drawSkillList: true when the highlighted skill has a non-zero
	 * trainCost. State 23 reads it to choose between opening the training prompt and reporting the
	 * skill as fully trained.
	 */
	boolean skillTrainable;
	/**
	 * Where state 43 goes once it has cleared the image cache. It is always set immediately after
	 * setState(43).
	 */
	byte nextState;
	/**
	 * Highlighted cell in the bag, sell and shop grids (states 22, 32 and 34). Arrow keys keep it
	 * within 0..bagCapacity-1, moving by one column or one row of six cells.
	 */
	byte cellIndex;
	/**
	 * Entry highlighted in the slot popup of state 26. It wraps between 0 and lastActionIndex,
	 * which drawSlotPanel recomputes on every paint.
	 */
	byte actionIndex;
	byte lastActionIndex;
	/**
	 * Which of two buttons is highlighted in the yes/no bars drawn by drawTabs (states 27, 33 and
	 * 35). Left and right toggle it between 0 and 1.
	 */
	byte confirmIndex;
	/**
	 * Party member chosen as the item target in state 28. It wraps over partyIndices and is used
	 * only when the item's kind is 1.
	 */
	byte charIndex;
	/**
	 * Set by a key handler to ask the next paint to perform an action: use an item (28), sell (33)
	 * or buy (35). The drawing method that performs the action clears it, so each confirm acts
	 * once.
	 */
	boolean actionDone;
	/**
	 * Selected entry in the skill list. Skills are shown in pages of four, with skillSlot / 4 as
	 * the page and skillSlot % 4 as the row.
	 */
	byte skillSlot;

	/**
	 * Length of the current fighter's skill list, set by drawSkillList on every paint. The up and
	 * down keys in state 23 do nothing while it is 0.
	 */
	byte skillCount;
	/**
	 * Held-key flags for help scrolling. drawHelpPage moves one line per paint while either is
	 * set, and keyReleased clears both.
	 */
	boolean scrollUp;
	boolean scrollDown;
	/**
	 * Loading tip chosen once, on loading phase 1, and drawn on later phases in 11-character rows.
	 */
	String loadingHint;
	/**
	 * Offer id behind each shop entry, rebuilt by drawShopMenu on every paint. Confirm in state 98
	 * passes optionIds[index] to queueSlot.
	 */
	int[] optionIds;
	/**
	 * Screen to return to after the pause screen. hideNotify stores it when the canvas is hidden,
	 * and any key in state 9 restores it directly.
	 */
	byte pausedState;
	byte[] rowValues;
	byte[][] rowTable;
	byte[][] columnTable;
	byte[] columnValues;
	byte[][] slotTable;
	String[] optionTexts;
	/**
	 * Entry highlighted in the equipment upgrade menu (state 30). It is clamped to
	 * 0..actionNames.length-1 rather than wrapped.
	 */
	byte optionIndex;
	byte optionCount;
	byte optionStart;
	private byte selectIndex;
	private byte pageCursor;
	byte dialogStep;
	byte slotIndex;
	byte saveSlot;
	/**
	 * Refreshed on every saveSlot call. Only step 2 reads it, to stamp the slot with month, day,
	 * hour and minute.
	 */
	Calendar calendar;

	MusicPlayer musicPlayer = new MusicPlayer();
	/**
	 * Five entries, matching the wrap limit of 4 that state 3 hard-codes for index.
	 */
	String[] systemMenuItems = {"继续游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
	// --- Game Data Arrays ---
	/**
	 * The length of this array sets how many entries the in-game menu (31) wraps over.
	 */
	byte[] menuOrder = {0, 1, 2, 3, 4, 5};
	/**
	 * Indices into iconRegions. The equipment mark cycles cells 3-5 and the skill mark cells 6-8,
	 * while the level-up mark uses cells 0-2 directly.
	 */
	byte[] equipMarkFrames = {3, 4, 5};
	byte[] skillMarkFrames = {6, 7, 8};
	byte[][] cellRects = {{0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13}, {0, 13, 26, 13}, {26, 13, 26, 13},
			{52, 13, 26, 13}, {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}};
	/**
	 * The inventory grid is columns by rowsVisible, 6 x 4 = 24 cells per page. drawInventory and
	 * the grid key handlers both step the cursor by columns, so the two must agree.
	 */
	int columns = 6;
	int rowsVisible = 4;
	byte hintIndex = 0;
	/**
	 * Fourteen tips. drawSceneLoading draws from the first 9 + featureLevel of them, so later tips
	 * appear only at higher tiers.
	 */
	String[] hintTexts = {"定时保存游戏是个很好的习惯", "战斗中己方行动时按数字0号键可以自动战斗，再次按下取消",
			"当你忘了要做什么的时候，按下键盘*键可以查看当前任务", "购买商城中的功能可以帮您更好的驰骋游戏", "宝箱里面的道具有助于你的冒险，尽量不要放过任何一个宝箱",
			"战斗中也可以买恢复道具，但是价格要比平时贵点", "到达一定等级后角色会学会新的招式，到30级时每位主角会领悟到最终招式",
			"中毒后要及时解除掉，所有的BOSS都免疫毒", "战斗中发现敌人的等级是？？时，那是剧情安排的必输战斗，别浪费药了",
			"打怪获得的修为用处广泛，要合理的分配修为的用处", "修炼技能可以提升技能威力，但是技能消耗也会变大",
			"注灵需要和装备同等级的灵石，灵石可以通过开宝箱，跑剧情和商店购买获得", "怪物的血越低，摄魂技能的成功率越大，对BOSS使用摄魂技能是无效的",
			"炼化配方散落在世界的各个角落中"};
	// --- Story And Menu Text ---
	String storyText = "千年前，九幽魔神罗刹手持魔剑冷月，为将魔界引入人世，与人皇伏羲大战于混沌之中，天地之间一片昏暗。但最终，伏羲在女娲的帮助下，战胜了罗刹，并将其躯体封印于九幽之中，而魔剑冷月也长眠于人世。";
	/**
	 * Six titles, one per help topic, kept in the same order as helpPages.
	 */
	String[] sectionTitles = {"【故事背景】", "【操作介绍】", "【修炼】", "【注灵】", "【附魂】", "【炼化】"};
	/**
	 * One row only. State 4 changes the volume only while index is 0, and index never leaves 0
	 * there.
	 */
	String[] volumeLabels = {"音量"};
	boolean menuOpen = false;
	boolean exitRequested = false;
	boolean hintShown = false;
	int titleIndex = 0;
	/**
	 * promoTitles, subtitleTexts and promoImages each hold four entries, kept in step by position.
	 */
	String[] promoTitles = {"神女天魔剑", "魔仙剑缘-桃花劫", "风流武状元苏乞儿", "口袋西游-伏魔录"};
	/**
	 * Subtitle for each promo entry, wrapped to 10-character rows on the promo screen (115).
	 */
	String[] subtitleTexts = {"梦中情人,从天而降的小娘子将如何选择", "在华丽的游戏中领略那感人至深的故事",
			"爆笑喜剧，梦幻人生尽在风流苏乞儿", "09爆笑原创游戏强势登陆，让寒冬欢乐常在"};
	short[] promoImages = {179, 180, 181, 182};
	/**
	 * Rows per page for whichever paged text is being drawn. Each paged screen sets it just before
	 * computing pageCount, so the value left over from another screen never matters.
	 */
	int linesPerPage = 9;
	/**
	 * Current help topic, 0 to listSize - 1. Entering help from the system or title menu resets it
	 * to 0.
	 */
	int helpTopic = 0;

	// Prologue, system menu, popups, save writer and mall
	static int pageCount;
	/**
	 * Page count of the current paged text, recomputed by the drawing code on every paint. Key
	 * handlers compare pageIndex or index against the value from the previous paint.
	 */
	static String[] taskChars;
	/**
	 * Quest text split into single characters with their colour codes, rebuilt by drawQuestLog on
	 * every paint.
	 */
	static char[] taskColors;
	/**
	 * Record store handle. Each access opens it, uses it, and closes it again, so no handle stays
	 * open between frames.
	 */
	static RecordStore archive;
	/**
	 * Set by confirm in state 11. While it is true, drawArchives runs one saveSlot step per paint
	 * and the slot toggle and back key are ignored.
	 */
	boolean saving;
	/**
	 * Labels of the upgrade menu, rebuilt by drawSpiritMenu on every paint. State 30 uses its
	 * length for clamping and to decide what entry 1 does.
	 */
	String[] actionNames;
	/**
	 * Current step of saveSlot, from 0 to 8. It also sets the width of the save progress bar.
	 */
	byte saveStep;
	// Character status, dialog opener, item info, save reader and title menu
	static int scrollLine;
	/**
	 * Party-wide sums of current and maximum HP and spirit. useItemOn fills them only when an item
	 * could not be used on the chosen member, to tell whether the whole party is already full.
	 */
	int partyHpNow;
	int partySpiritNow;
	int partyHpMax;
	int partySpiritMax;
	/**
	 * Equipment slot 0-2 highlighted on the equipment page. Up and down wrap it, and every upgrade
	 * action reads creature.equipment[equipSlot].
	 */
	byte equipSlot;
	/**
	 * Ticks shown on the promo progress bar. After 51 paints it returns to 0 and the promo
	 * advances to the next title.
	 */
	byte promoTicks;
	// Equipment page, boot sequence, notices and record store
	byte[] eligibleSlots;
	byte[][] itemRows;
	/**
	 * Entry highlighted in the soul list (state 29), clamped to the list. The soul page shown is
	 * listIndex / 6.
	 */
	byte listIndex;
	// UI primitives, party list, crafting, save slots, dialog box and help pages
	protected static final byte DEFAULT_MODE = 11;
	/**
	 * Speaker name with a full-width colon appended. The string "null" means there is no speaker,
	 * and the name line is then skipped.
	 */
	static String speakerName;
	/**
	 * Choice highlighted in state 24, clamped to the menuItems range. Back sets it to -1 when
	 * backAllowed is true.
	 */
	static int selectedIndex;
	/**
	 * Text under the choice box. The string "null" suppresses it.
	 */
	static String hint;
	/**
	 * Options of the choice box in state 24. Its length sets both the box height and the down-key
	 * clamp.
	 */
	static String[] menuItems;
	public static boolean isDetail;
	/**
	 * Row highlighted in the main game menu (state 31). It wraps over menuOrder.length, which
	 * drawRoleList resets on every paint.
	 */
	byte menuIndex;
	/**
	 * Recipe highlighted in the crafting list. It wraps over knownRecipes and also selects the row
	 * of GameData.recipes.
	 */
	private byte recipeIndex;
	/**
	 * Number of help topics, set to featureLevel + 2 on every paint of the help page. The right
	 * key in state 5 clamps helpTopic to listSize - 1.
	 */
	private byte listSize;
	/**
	 * Nine 26x13 cells arranged 3 by 3 in image 276. Cells 0-2, 3-5 and 6-8 are the three
	 * animation frames of the level-up, equipment and skill marks.
	 */
	byte[][] iconRegions = {{0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13}, {0, 13, 26, 13}, {26, 13, 26, 13},
			{52, 13, 26, 13}, {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}};
	// Inventory grid and paint
	byte[][] itemTable;
	// Battle HUD, show/hide hooks, shop grid and skill list
	byte[][] battleItems;
	byte[] battleItemSlots;
	/**
	 * Quantity in the buy dialog (state 35). Up and down wrap it between 1 and 9.
	 */
	byte buyCount;
	// Key handling
	static boolean backAllowed;
	// Set by BattleScene's item screen: the selected battle-item cell is not empty.
	boolean cellHasItem;


	public GameScreen() {
		// Only in full screen mode is the canvas the whole 240x320 display.
		setFullScreenMode(true);
		// The static instance gives code outside the canvas a way to reach this screen; it is set
		// before GameMain is created.
		instance = this;
		// game is static and every screen method goes through it, so it has to be ready before the
		// first tick.
		game = new GameMain();
	}

	/**
	 * Called by the MIDlet's thread every frame. All frame logic runs in paint, so this only
	 * requests one repaint and waits until it has been served.
	 */
	public void tick() {
		repaint();
		// serviceRepaints blocks until the pending paint has run, so a tick never stacks frames,
		// and the caller's frame timing includes the time paint takes.
		serviceRepaints();
}


	// ---------------------------------------------------------------------------------------------
	// Prologue scroller, system menu, equipment and bag popups, title particles, sound settings, quest log, save writer, mall
	// ---------------------------------------------------------------------------------------------

	private static void drawStoryScroll(int x, int y)
{
		// Three black boxes are queued: the full-screen backdrop on layer 0 and 30-pixel bands at
		// the top and bottom on layer 10. The text rows sit on layer 2 between them, so each row
		// is hidden while it passes under either band.
		SceneRenderer.queueBox((byte) 1, x, y, screenWidth, screenHeight, true, SceneRenderer.TOP, 0, 0);
		SceneRenderer.queueBox((byte) 1, x, y, screenWidth, 30, true, SceneRenderer.TOP, 0, 10);
		SceneRenderer.queueBox((byte) 1, x, y + screenHeight - 30, screenWidth, 30, true, SceneRenderer.TOP, 0, 10);
        // Distance that moves the last line fully past the top edge. At two pixels per frame it
        // ends after scrollDistance / 2 frames; 10 lines give 530, so 265 frames.
        final int scrollDistance = screenHeight + 20 + splitText(message, 11).length * 19;
        // text scrolls upward by two pixels per frame
        for (int i = 0; i < splitText(message, 11).length; i++)
        {
			// Row i starts 20 pixels below the bottom edge plus 19 pixels per earlier row, and
			// rises 2 pixels for each frame counted in index. 0x78 is 120, the horizontal centre,
			// offset by the camera like the other coordinates.
			SceneRenderer.queueText((byte) 4, splitText(message, 11)[i], 0x78 + MapScene.scrollX, screenHeight + 0x14 + MapScene.scrollY + 0x13 * i - index * 2, SceneRenderer.anchorCenter, 0xFFF8A9, 0x02);
        }
        // The scroll timer is index, which setState zeroes on entry, so re-entering state 39
        // restarts the prologue from the bottom.
        if (++index >= scrollDistance / 2)
        {
            setState((byte) 7);
        }
		// In state 39 the -6 key jumps straight to state 7. digit8 or down lowers index and digit2
		// or up raises it, so each press shifts every row by 2 pixels.
		SceneRenderer.queueText((byte) 4, "跳过", x + 12, y + screenHeight - 10 + lineHeight / 2, SceneRenderer.BOTTOM, 0xFFFFFF, 20);
    }

	private void drawSystemMenu(int x, int y)
    {
        drawBackground();
        // index is the highlighted entry. State 3 wraps it over 0 to 4, one per systemMenuItems
        // entry, and confirm leads to state 7, save slots (11), help (5), sound (4) or state 17,
        // which returns to the title.
        drawOptionList(x, y, systemMenuItems, index, 3);
        drawSoftKeys(0, 1, false);
    }

    private void drawSpiritMenu(int x, int y)
    {
        // Above featureLevel 2 the four labels map to infuse, attach, extract and cancel in state
        // 30. Otherwise there are two, and entry 1 then acts as cancel, because state 30 only
        // opens the soul list when the array has more than two entries.
        if (featureLevel > 2)
        {
            actionNames = new String[]{"注灵", "附魂", "夺魂", "取消"};
        } else
        {
            actionNames = new String[]{"注灵", "取消"};
        }
        // Layer 10 puts the menu above the equipment page, which paint queues first in state 30.
        drawOptionList(x, y, actionNames, optionIndex, 10);
    }

    private void drawSlotPanel(int x, int y)
    {
        // A bag row is read as [0] count, [1] a flag (collectSoulItems and prepareItemList only
        // take rows where it is 1), and [2] item id. GameMain.bag, itemTable and battleItems all
        // use this three-byte layout.
        final int quantity = GameMain.bag[cellIndex][0];
        final int stackFlag = GameMain.bag[cellIndex][1];
        final int itemId = GameMain.bag[cellIndex][2];
        if (quantity != 0)
        {
            // Three actions only for an occupied second field whose item use mode is 1 or 3,
            // otherwise two. lastActionIndex is the highest selectable index.
            int count = stackFlag != 0 ? (game.items[itemId].useMode == 1 || game.items[itemId].useMode == 3) ? 3 : 2 : 2;
            lastActionIndex = (byte) (count - 1);
			// Cells in the last two columns open the popup 9 pixels to the left so it stays on
			// screen. Columns 0-3 open it 45 pixels to the right of the cell.
			final int xOff = cellIndex % columns < 4 ? 45 : -9;
            // The column moves up as entries are added so it stays near the cell: 61 for one
            // entry, 52 for two, 43 for three, with each entry 18 pixels tall.
            final int yOff = count == 1 ? 61 : count == 2 ? 52 : 43;
			int px = xOff + (x + 32) + cellIndex % columns * 22;
            int py = yOff + y + 58;
            for (int k = 0; k < count; k++)
            {
                drawOutline(px, py + k * 18, 10);
            }
            // The first entry always shows label row 0 of image 281, and the last always shows row
            // 22; the three-entry case adds row 11 in the middle. In state 26, entry 0 returns to
            // backState, the middle entry uses the item, and the last entry discards it.
            SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9, 0, 0, 23, 11, SceneRenderer.TOP, (byte) 0, 11);
            if (count == 2)
            {
                SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9 + 18, 0, 22, 23, 11, SceneRenderer.TOP, (byte) 0, 11);
            } else if (count == 3)
            {
                SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9 + 18, 0, 11, 23, 11, SceneRenderer.TOP, (byte) 0, 11);
                SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9 + 36, 0, 22, 23, 11, SceneRenderer.TOP, (byte) 0, 11);
            }
			// The highlight is a 26x14 box inset 2 pixels into the outline of entry actionIndex,
			// at 18 pixels per entry.
			SceneRenderer.queueBox((byte) 1, px + 2, actionIndex * 18 + py + 2, 26, 14, true, SceneRenderer.TOP, 0xF5FB, 10);
        } else
        {
            // A cell whose count is 0 closes the popup at once. Because setState records 26 as
            // backState, a further back from the bag would return here.
            setState(backState);
        }
    }

    static void drawSlideIn(int x, int y)
    {
        final int pw = 80;
        // The size comes from image 171 itself, so the slide adapts to that image. Layer 4800
        // keeps it above ordinary screen content.
        final int w = SceneRenderer.getImage(171).getWidth();
        final int h = SceneRenderer.getImage(171).getHeight();
        // slideOffset counts down once per call and is never reset here. The image slides left
        // until x + 110, is then cropped from its left side, and stops once the whole width is
        // cropped.
        if (--slideOffset > 0x6e - w)
        {
            // Trace with an image wider than 80: at slideOffset 150 the image sits at x + 150 and
            // shows its first 40 pixels (190 - 150). At 110 it sits at x + 110 and shows 80. At
            // 100 it stays at x + 110 but starts 10 pixels into the image.
            SceneRenderer.queueImageRegion(171, x + (slideOffset >= 0x6e ? slideOffset : 0x6e), y, Math.min(w, slideOffset >= 0x6e ? 0 : 0x6e - slideOffset),
                    0, 0xbe - slideOffset < pw ? 0xbe - slideOffset : pw, h, SceneRenderer.TOP, (byte) 0, 4800);
        }
    }

    public static int findSpiritStoneSlot(int level)
    {
        // Scans the bag for the first non-empty row whose item has category 3 and a kind equal to
        // level, and returns its index or -1. drawEquipment, canInfuse and infuseSoul pass the
        // equipment's current level, so a level-0 item needs a kind-0 stone.
        boolean found = false;
        int i;
        for (i = 0; i < GameMain.bag.length; i++)
        {
            final int quantity = GameMain.bag[i][0];
            final int itemId = GameMain.bag[i][2];
            if (quantity != 0 && game.items[itemId].category == 3)
            {
				if (game.items[itemId].kind == level)
                {
                    found = true;
                    break;
                }
            }
        }
        if (found)
        {
            return i;
        }
        return -1;
    }

    public static void updateParticles(int x, int y)
    {
        // phase 0 spawns the particles, phases 1-4 burst outward, later phases drift
        if (particlePhase == 0)
        {
            for (int i = 0; i < particles.length; i++)
            {
                // Every particle restarts at the given point. Its starting frame [2] comes from
                // nextInt(7), its drift-phase fall [3] from nextInt(5) + 1, its sideways spread
                // [4] from 120 - nextInt(240), and its drift bias [5] from 2 - nextInt(5).
                particles[i][0] = (short) x;
                particles[i][1] = (short) y;
                particles[i][2] = (short) game.nextInt(7);
                particles[i][3] = (short) (game.nextInt(5) + 1);
                particles[i][4] = (short) (120 - game.nextInt(240));
                particles[i][5] = (short) (2 - game.nextInt(5));
                // The vertical burst range narrows as the sideways spread grows. Its width is 121
                // - |[4]|, and the value is half that width minus a random amount below it, so a
                // particle thrown far sideways gets almost no vertical burst.
                particles[i][6] = (short) ((120 - Math.abs(particles[i][4]) + 1) / 2 - game.nextInt(120 - Math.abs(particles[i][4]) + 1));
            }
        } else if (particlePhase < 5)
        {
            for (int i = 0; i < particles.length; i++)
            {
                // For four frames each particle moves [4] / 4 pixels sideways, for example 15
                // pixels for a spread of 60. Vertically it moves [6] squared over 16 with [6]'s
                // sign, so a value of 8 moves 4 pixels down and -8 moves 4 pixels up.
                particles[i][0] += particles[i][4] / 4;
                particles[i][1] += (particles[i][6] > 0 ? 1 : -1) * (particles[i][6] * particles[i][6]) / 16;
            }
        } else
        {
            for (int i = 0; i < particles.length; i++)
            {
                // In the drift phase each particle moves right by [5] + 7 plus a small random
                // jitter, and falls [3] pixels per frame.
                particles[i][0] += particles[i][5] + 1 - game.nextInt(3) + 6 + game.nextInt(4);
                particles[i][1] += particles[i][3];
            }
        }
        if (particlePhase > 0)
        {
            for (int i = 0; i < particles.length; i++)
            {
                // Phase 0 only spawns, so nothing is drawn on the frame that resets the particles.
                SceneRenderer.queueImageFromData(170, particles[i][0], particles[i][1], particleFrames[particles[i][2]], SceneRenderer.TOP, (byte) 0, 11);
                // The frame index resets when it reaches particleFrames.length - 1, so the
                // animation cycles through frames 0 to 6.
                if (++particles[i][2] >= particleFrames.length - 1)
                {
                    particles[i][2] = 0;
                }
            }
        }
        // A new random bound is drawn on every frame, so the cycle ends on the first frame where
        // the counter exceeds that frame's bound. Phase 0 then respawns all particles at the
        // current point.
        if (++particlePhase > game.randomRange(80, 160))
        {
            particlePhase = 0;
        }
    }

    public static int getInfuseCost(int level)
    {
        // Experience cost of the next infusion for equipment at each level. For example, level 2
        // costs 1000. Level 10 and above give 0, but state 30 refuses infusion from level 10
        // anyway.
        return switch (level)
        {
            case 0 -> 50;
            case 1 -> 350;
            case 2 -> 1000;
            case 3 -> 2900;
            case 4 -> 7500;
            case 5 -> 12800;
            case 6 -> 23000;
            case 7 -> 45000;
            case 8 -> 67000;
            case 9 -> 99000;
            default -> 0;
        };
    }

    private void drawSoundSettings(int x, int y)
    {
        drawBackground();
        drawFrame(x, y, screenWidth, screenHeight, 0x443E, 0xE5D56F, 0);
        drawPanel(x + 120 - 50, y + 10, 100, 32, 1);
        drawPanel(x + 8, y + 50, 224, 254, 1);
		SceneRenderer.queueText((byte) 4, "声音设置", x + 120, y + 10 + 16, SceneRenderer.anchorCenter, 0, 1);
        for (int i = 0; i < volumeLabels.length; i++)
        {
			// Each label row is 30 pixels below the previous one. Only one row exists, so only
			// index 0 is ever drawn.
			SceneRenderer.queueText((byte) 4, volumeLabels[i], x + 20, y + 120 + 4 + i * 30 + (lineHeight / 2), SceneRenderer.BOTTOM, 0, 1);
        }
		// A volume of 0 shows the off label, and any other value shows as a percentage. State 4
		// changes the volume in steps of 20 and clamps it to 0..100.
		SceneRenderer.queueText((byte) 4, MusicPlayer.volume == 0 ? "关闭" : MusicPlayer.volume + "%", x + 120 + 30, y + 120 + 4, SceneRenderer.anchorCenter, 0, 1);
        // The arrows flank the value 35 pixels to each side and follow the selected row at 30
        // pixels per index.
        drawSelector(x + 120 + 30 - 35, y + 120 + 4 + index * 30, SceneRenderer.LEFT, 1);
        drawSelector(x + 120 + 30 + 35, y + 120 + 4 + index * 30, SceneRenderer.RIGHT, 1);
        drawSoftKeys(-1, 1, false);
    }

    private void drawQuestLog(int x, int y)
    {
		// The task text is split into 10-character pieces and joined again into one string.
		// expandTemplate then replaces its <int …> and <str …> tags, and parseQuestText turns '#'
		// colour codes into one colour per character. All of this runs again on every paint.
		final String[] lines = splitText(GameData.tasks[taskId], 10);
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
        {
            buffer.append(lines[i]);
        }
		parseQuestText(expandTemplate(buffer.toString()));
        drawBackground();
        drawFrame(x + 32, y + 58, 176, 204, 0x443E, 0xE5D56F, 0);
        // Banner title 4 is the quest-log title. The other pages use 0 (status), 1 and 7 (bag and
        // shop), 2 (equipment), 3 (skills) and 6 (crafting).
        drawBanner(y + 58 + 3, 4, 2);
        drawPanel(x + 32 + 4, y + 58 + 24, 168, 164, 1);
        // 7 x 7 characters per page
        pageCount = taskChars.length % 49 == 0 ? taskChars.length / 49 : taskChars.length / 49 + 1;
        final int startIndex = pageIndex * 7 * 7;
        for (int i = startIndex; i < (pageIndex + 1) * 7 * 7 && i < taskChars.length; i++)
        {
            final String s = taskChars[i];
            // One character per lineHeight-wide cell, seven per row. i % 7 gives the column and (i
            // - startIndex) / 7 the row within the page, so character 50 on page 1 lands at column
            // 1, row 0.
            final int px = x + 32 + 15 + i % 7 * lineHeight;
            final int py = y + 58 + 45 + (i - startIndex) / 7 * lineHeight;
            int color = 0;
            // Code 'B' is drawn red and 'A' black. Any other code keeps the initial 0, which is
            // also black.
            switch (taskColors[i])
            {
                case 'A' -> color = 0;
                case 'B' -> color = 0xFF0000;
            }
			SceneRenderer.queueText((byte) 4, s, px, py, SceneRenderer.BOTTOM, color, 1);
        }
        // The left arrow shows on every page but the first and the right arrow on every page but
        // the last. State 65 moves pageIndex with left and right, clamped to the same range.
        if (pageIndex != 0)
        {
            drawSelector(x + 32 + 78, y + 58 + 178, SceneRenderer.LEFT, 1);
        }
        if (pageIndex != pageCount - 1)
        {
            drawSelector(x + 32 + 98, y + 58 + 178, SceneRenderer.RIGHT, 1);
        }
        drawSoftKeys(-1, 1, true);
    }

    /**
     * Called once per paint by drawArchives while saving is set. Each call performs the step in
     * saveStep and advances it, and the call that finds step 8 returns true so drawArchives resets
     * saveStep and shows the success notice. A false return means the save is still running or,
     * after an exception, was abandoned with saving cleared.
     */
    private boolean saveSlot(int slot)
    {
        boolean result = false;
        calendar = Calendar.getInstance();
        // saving runs as a sequence of steps, one per call
        switch (saveStep)
        {
            // Steps 0, 1 and 5-7 only advance saveStep. The save therefore takes nine paints, with
            // the progress bar growing by 10 pixels each time before step 8 reports success.
            case 0:
            case 1:
                break;
            case 2:
				// setTarget copies the active NPC's position, direction and visibility into
				// game.targetX and its siblings. Step 4 writes those fields, and loadSlot reads
				// them back into GameMain.
				game.setTarget(game.npcs[game.activeIndex].getX(), game.npcs[game.activeIndex].getY(),
                        game.npcs[game.activeIndex].direction, game.npcs[game.activeIndex].visible);
                // Calendar.get(2) is MONTH, which counts from 0, hence the + 1. Calendar.get(5) is
                // DAY_OF_MONTH, which is at least 1, so a written slot never has the day 0 that
                // marks an empty slot.
                archiveDates[slot][0] = (byte) (calendar.get(2) + 1);
                archiveDates[slot][1] = (byte) calendar.get(5);
                archiveDates[slot][2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                archiveDates[slot][3] = (byte) calendar.get(Calendar.MINUTE);
                // The slot keeps a reference to game.partyIndices itself, not a copy. Later party
                // changes show in archiveRoles until the slot is loaded from the store again.
                archiveRoles[slot] = game.partyIndices;
                archiveLevels[slot] = new byte[game.partyIndices.length];
                for (int i = 0; i < game.partyIndices.length; i++)
                {
                    archiveLevels[slot][i] = game.fighters[game.partyIndices[i]].level;
                }
                break;
            case 3:
                openRecordStore();
                break;
            case 4:
                try
                {
                    // The write order below must match loadSlot's read order exactly: date, party
                    // count, roles, levels, 300 event flags, 10x3 NPC shorts, featureLevel, target
                    // x/y/dir, visibility, activeIndex, borderWidth, stage, taskId, banner
                    // x/y/map, gold, bag, recipes, party again, partyStats, then three fighters.
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    final DataOutputStream dos = new DataOutputStream(os);
                    for (int i = 0; i < archiveDates[slot].length; i++)
                    {
                        dos.writeByte(archiveDates[slot][i]);
                    }
                    dos.writeByte(archiveRoles[slot].length);
                    for (int i = 0; i < archiveRoles[slot].length; i++)
                    {
                        dos.writeByte(archiveRoles[slot][i]);
                    }
                    for (int i = 0; i < archiveLevels[slot].length; i++)
                    {
                        dos.writeByte(archiveLevels[slot][i]);
                    }
                    // The 300 event flags and the 10x3 NPC grid have fixed sizes. loadSlot reads
                    // the same counts and allocates arrays of exactly those sizes.
                    for (int i = 0; i < 300; i++)
                    {
						dos.writeByte(Config.eventFlags[i]);
                    }
                    for (int i = 0; i < 10; i++)
                    {
                        for (int j = 0; j < 3; j++)
                        {
							dos.writeShort(Config.npcInitPositions[i][j]);
                        }
                    }
                    dos.writeByte(featureLevel);
                    dos.writeShort(game.targetX);
                    dos.writeShort(game.targetY);
                    dos.writeShort(game.targetDir);
                    dos.writeBoolean(game.targetVisible);
                    dos.writeByte(game.activeIndex);
                    dos.writeByte(borderWidth);
                    dos.writeByte(game.stage);
                    dos.writeShort(taskId);
                    dos.writeShort(MapScene.bannerX);
                    dos.writeShort(MapScene.bannerY);
                    dos.writeByte(MapScene.bannerMapId);
                    dos.writeInt(game.gold);
                    for (int i = 0; i < game.bag.length; i++)
                    {
                        for (int j = 0; j < game.bag[i].length; j++)
                        {
                            dos.writeByte(game.bag[i][j]);
                        }
                    }
                    for (int i = 0; i < game.knownRecipes.length; i++)
                    {
                        dos.writeByte(game.knownRecipes[i]);
                    }
                    dos.writeByte(game.partyIndices.length);
                    for (int i = 0; i < game.partyIndices.length; i++)
                    {
                        dos.writeByte(game.partyIndices[i]);
                    }
					for (int i = 0; i < GameData.partyStats.length; i++)
                    {
						for (int j = 0; j < GameData.partyStats[i].length; j++)
                        {
							dos.writeShort(GameData.partyStats[i][j]);
                        }
                    }
                    // Three fighters are written whatever the party size, and loadSlot reads the
                    // same three back. Each record holds level, HP, spirit, qi, exp, equipment
                    // bytes, then the skill count and ids.
                    for (int i = 0; i < 3; i++)
                    {
                        dos.writeByte(game.fighters[i].level);
                        dos.writeShort(game.fighters[i].hpNow);
                        dos.writeShort(game.fighters[i].spiritNow);
                        dos.writeByte(game.fighters[i].qiNow);
                        dos.writeInt(game.fighters[i].exp);
                        for (int j = 0; j < game.fighters[i].equipment.length; j++)
                        {
                            for (int k = 0; k < game.fighters[i].equipment[j].length; k++)
                            {
                                dos.writeByte(game.fighters[i].equipment[j][k]);
                            }
                        }
                        // A null skill list is written as count 0. loadSlot then leaves that
                        // fighter's skillIds as they already were.
                        dos.writeByte(game.fighters[i].skillIds == null ? 0 : game.fighters[i].skillIds.length);
                        if (game.fighters[i].skillIds != null)
                        {
                            for (int j = 0; j < game.fighters[i].skillIds.length; j++)
                            {
                                dos.writeByte(game.fighters[i].skillIds[j]);
                            }
                        }
                    }
                    // The bytes are taken before the streams are closed. The record write that
                    // follows does not depend on the streams.
                    final byte[] bytes = os.toByteArray();
                    os.close();
                    dos.close();
                    // overwrite the slot's record, or add it when it does not exist yet
                    try
                    {
                        // Slot n lives in record n + 1, because RMS record ids start at 1. If
                        // setRecord throws, for example because the record does not exist yet, the
                        // bytes are appended with addRecord instead.
                        archive.setRecord(slot + 1, bytes, 0, bytes.length);
                    } catch (Exception ignored)
                    {
                        archive.addRecord(bytes, 0, bytes.length);
                    }
					archive.closeRecordStore();
                } catch (Exception e2)
                {
                    // Any failure closes the store, resets the step and clears saving, so
                    // drawArchives stops calling this method. The error notice replaces the
                    // success message.
                    e2.printStackTrace();
                    closeRecordStore();
                    saveStep = 0;
                    saving = false;
					setScrollText(new String[]{"保存出错！"});
                    return result;
                }
                break;
            case 8:
                return true;
        }
        // Every path that reaches this point moves to the next step. Only the failure branch and
        // step 8 return early.
        saveStep++;
        return result;
    }

    /**
     * Opens the purchase page (state 99) for offer slot only if its flag is still 0. A bought
     * offer does nothing, so the caller's screen stays as it was. Offers 9, 10 and 11 never set a
     * flag in drawShopPage, so they can be opened again.
     */
    public static void queueSlot(int slot)
    {
        if (bufferBytes[slot] == 0)
        {
            cacheSize = slot;
            setState((byte) 99);
        }
    }

    private void drawShopMenu(int x, int y)
    {
		SceneRenderer.queueBox((byte) 1, MapScene.scrollX, MapScene.scrollY, 240, 320, true, 20, 0, 0);
        // Each shop entry points to the next unbought tier. Entry 0 is offer 2 until that flag is
        // set, then 4, then 6, and entry 1 is 3, 5, then 7. The shopItems labels below follow the
        // same tiers.
        optionIds = new int[]{
            bufferBytes[2] == 0 ? 2 : bufferBytes[4] == 0 ? 4 : 6,
            bufferBytes[3] == 0 ? 3 : bufferBytes[5] == 0 ? 5 : 7,
            8};
        drawBackground();
        // Cleared so that opening an offer from here always starts the purchase page without the
        // sending box.
        atLastItem = false;
        final String[] shopItems = {
            bufferBytes[2] == 0 ? "双倍修为" : bufferBytes[4] == 0 ? "三倍修为" : "四倍修为",
            bufferBytes[3] == 0 ? "双倍金钱" : bufferBytes[5] == 0 ? "三倍金钱" : "四倍金钱",
            "驭剑飞行"
        };
        // Only the first borderWidth entries are drawn. State 98 wraps index over the same count,
        // which keeps the cursor off hidden entries.
        for (int i = 0; i < borderWidth; i++)
        {
            int px = x + 120 - 80;
            int py = y + 50 + i * 22;
            final int selected = index == i ? 1 : 0;
            // An entry gets the activated suffix only once its highest tier is bought: flag 6 for
            // entry 0, 7 for entry 1 and 8 for entry 2.
            final String s = shopItems[i] + (i == 0 && bufferBytes[6] == 1 ? "已开通" : i == 1 && bufferBytes[7] == 1 ? "已开通" : i == 2 && bufferBytes[8] == 1 ? "已开通" : "");
            drawPanel(px, py, 160, 20, 11);
            px += 160 / 2;
            py += 10;
			SceneRenderer.queueText((byte) 4, s, px + 1, py, 0x21, selected != 0 ? 0x0F41B2 : 0, 11);
        }
        // The corner cursor follows index at 22 pixels per entry, the same spacing as the panels.
        drawCorners(x + 120 - 80, y + 50 + index * 22, 160, 20, 1, true);
		SceneRenderer.queueText((byte) 4, "商   城", x + 120, y + 10, 0x21, 0xFDDF80, 1);
        // State 98 confirms with digit5, -5 or -6 through queueSlot, and -7 leaves to battle (18)
        // or the map (7).
        drawCaptions("查看", "取消");
    }

	// ---------------------------------------------------------------------------------------------
	// Text parsing, the paid-offer page (SMS) and the frame primitives
	// ---------------------------------------------------------------------------------------------

    private static void parseCharSet(String rawSet) {
        // Splits dialog text into one string per visible character plus one colour code per
        // character. Each '#' and the code after it are dropped, which is why every '#' takes two
        // from the count. For example "ab#Bcd" yields four characters: a and b with 'A', c and d
        // with 'B'. Each '#' must be followed by a code character.
        int totalLen = rawSet.length();
        int displayLen = totalLen;
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            if (rawSet.charAt(scanIdx) == '#') {
                displayLen -= 2;
            }
        }
        charStrings = new String[displayLen];
        charColors = new char[displayLen];
        int writeIdx = 0;
        char currentColor = 'A';
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            char currentChar = rawSet.charAt(scanIdx);
            if (currentChar == '#') {
                scanIdx++;
                currentColor = rawSet.charAt(scanIdx);
            } else {
                // A fresh one-character string is made for every character so the dialog can draw
                // each one at its own cell position.
                charStrings[writeIdx] = new StringBuffer().append(currentChar).toString();
                charColors[writeIdx] = currentColor;
                writeIdx++;
            }
        }
    }

    /**
     * Copies text outside angle brackets unchanged. Each <…> tag is split on spaces: "int name"
     * appends EventScript.evalInt(name), "str name" appends EventScript.translateString(name), and
     * any other tag is dropped. A '<' with no closing '>' drops the rest of the text.
     */
    private static String expandTemplate(String template) {
        StringBuffer buf = new StringBuffer();
        StringBuffer tagBuf = new StringBuffer();
        boolean outsideTag = true;
        for (int scanIdx = 0; scanIdx < template.length(); scanIdx++) {
            char currentChar = template.charAt(scanIdx);
            if (currentChar == '<') {
                outsideTag = false;
            } else if (currentChar == '>') {
                // Only the first two space-separated parts are read. A tag with one word and a
                // known keyword has no parts[1].
                String[] parts = EventScript.splitValues(tagBuf.toString(), " ");
                if (parts[0].equals("int")) {
                    buf.append(EventScript.evalInt(parts[1]));
                } else if (parts[0].equals("str")) {
                    buf.append(EventScript.translateString(parts[1]));
                }
                // A new buffer per tag keeps a previous tag's text out of the next one.
                tagBuf = new StringBuffer();
                outsideTag = true;
            } else if (outsideTag) {
                buf.append(currentChar);
            } else {
                tagBuf.append(currentChar);
            }
        }
        return buf.toString();
    }


    /**
     * Same colour-code format as parseCharSet, but fills taskChars and taskColors.
     */
    private static void parseQuestText(String rawSet) {
        int totalLen = rawSet.length();
        int displayLen = totalLen;
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            if (rawSet.charAt(scanIdx) == '#') {
                displayLen -= 2;
            }
        }
        // The arrays are sized after the '#' pairs have been discounted, so writeIdx ends exactly
        // at displayLen when every '#' has a code after it.
        taskChars = new String[displayLen];
        taskColors = new char[displayLen];
        int writeIdx = 0;
        char currentColor = 'A';
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            char currentChar = rawSet.charAt(scanIdx);
            if (currentChar == '#') {
                scanIdx++;
                currentColor = rawSet.charAt(scanIdx);
            } else {
                taskChars[writeIdx] = new StringBuffer().append(currentChar).toString();
                taskColors[writeIdx] = currentColor;
                writeIdx++;
            }
        }
    }



    /**
     * Purchase page for offer cacheSize. It pages through the offer text, and after -6 on the last
     * page (atLastItem) it drives the send sequence with index: sending starts at 5, the sequence
     * waits at 6 while SmsSender is busy, the result shows from 20, and at 40 the offer is applied
     * or undone. Each successful offer applies its reward, sets its flag and saves the flags.
     */
    private void drawShopPage(int x, int y) {
        drawBackground();
        String[] contents = new String[]{

                "神秘少女突然苏醒解救天赐，天赐能否逃出大师兄的追捕？天赐今后的命运又将如何？仅需2元开通全部游戏剧情，尽情享受曲折离奇梦幻般传奇故事。重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条，（不含通信费），是否发送？",
                "您的修为总量已经到达20万上限！一次花费2元永久冲破全员修为上限,更多精彩剧情等你加入！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "只需2元开启两倍修为，体验两倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "钱不太够用？只需2元开启两倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "只需2元开启三倍修为，体验三倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "钱不太够用？只需2元开启三倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "只需2元开启四倍修为，体验四倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "钱不太够用？只需2元开启四倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条（不含通信费），是否发送？",
                "驭剑超速飞行，避开恼人敌人，跑剧情的利器只需要2元。发送一条短信，信息费2元/条（不含通信费）。是否发送?",
                "一文钱难倒英雄汉？花费2元快速为自己充入3万两白花花的银子，让你想买什么就买什么。发送一条短信，信息费2元/条（不含通信费）。是否发送？",
                "胜败乃兵家常事，大侠无需重新来过，花2元钱，以精气神全满之势重返战斗。当前的敌人会变的非常弱，再赠送您8000两汤药费。发送一条短信，信息费2元/条（不含通信费）。是否发送？",
                "施展【驭兽术】秒杀当前所有敌人！只需2元便可驾驭神兽，另送8000两银子，推荐在BOSS战中使用。发送一条短信，信息费2元/条（不含通信费）。是否发送？",
                "惊现上古魔兽，天赐能否击败魔兽解开魔窟之谜？命运之轮再次转起，天赐又将何去何从？仅需2元开通剩余全部游戏剧情，体验感人至深的人世之情。重新开始游戏，此功能无需再付费，发送一条短信，信息费2元/条，（不含通信费），是否发送？"
        };
        linesPerPage = 9;
        // contents is indexed by cacheSize, so it must hold an entry for every offer id from 0 to
        // 12. Each text is split into 11-character rows.
        String[] lines = splitText(contents[cacheSize], 11);
        // Ceiling division: 20 rows at 9 per page give 19 / 9 + 1 = 3 pages.
        pageCount = (lines.length - 1) / linesPerPage + 1;

        if (pageIndex >= pageCount || pageIndex < 0) {
            // Wraps pageIndex into range. With 3 pages, -1 becomes 2 and 3 becomes 0.
            pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
        }
        int baseLine = pageIndex * linesPerPage;

        for (int lineNum = 0; lineNum < linesPerPage && baseLine + lineNum < lines.length; lineNum++) {
            // Nine rows 19 pixels apart, starting 30 pixels from the top.
            SceneRenderer.queueText((byte) 4, lines[baseLine + lineNum], x + 120, y + 30 + lineNum * 19, 17, 16775337, 10);
        }


        // The page arrows blink between white and red on a three-frame cycle. State 99 moves
        // pageIndex with left and right, clamped without wrapping.
        if (pageIndex != 0) {
			SceneRenderer.queueText((byte) 4, "<<", x + 120 - 1, y + 320 - 2, 40, animFrame % 3 == 0 ? 16777215 : 16711680, 10);
        }
        if (pageIndex != pageCount - 1) {
			SceneRenderer.queueText((byte) 4, ">>", x + 120 + 1, y + 320 - 2, 36, animFrame % 3 == 0 ? 16777215 : 16711680, 10);
        }

        // Three nested boxes give the status box a black edge, a coloured ring and a black inner
        // field on layer 1150, above the page text.
        if (atLastItem) {
            SceneRenderer.queueBox((byte) 1, x + 120 - 60, y + 160 - 10, 124, 28, true, 20, 0, 1150);
            SceneRenderer.queueBox((byte) 1, x + 120 - 60 + 1, y + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
            SceneRenderer.queueBox((byte) 1, x + 120 - 60 + 2, y + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);

            // Reached on the sixth paint after confirming, because index counts from 0. The send
            // runs in the background, and the index++ here moves on to 6, where the sequence
            // waits.
            if (index == 5) {
                SmsSender sender = new SmsSender();
                int smsIdx = cacheSize;
                sender.startSending();
                index++;
            } else if (index != 6 || SmsSender.idle) {
                index++;
            }

            String statusText;
            // Below 20 the box says to wait. From 20 it reports success or failure from
            // SmsSender.sendOk.
            if (index < 20) {
                statusText = "请稍候";
            } else {
                statusText = SmsSender.sendOk ? "发送成功" : "发送失败";
            }
            SceneRenderer.queueText((byte) 4, statusText, x + 120, y + 160 - 10 + 2, 17, 16777215, 1200);
            // atLastItem is cleared before applying. If the chosen state change keeps the page
            // open, the sequence does not run again.
            if (index >= 40) {
                atLastItem = false;
                if (SmsSender.sendOk) {
                    switch (cacheSize) {
                        case 0:
                            // Offers 0 and 12 only record the purchase and return to the map. The
                            // unlocked content is read from bufferBytes elsewhere.
                            bufferBytes[cacheSize] = 1;
                            setState((byte) 7);
                            break;
                        case 1:
                            // The level-cap flag is set, and cooldown swallows keys for 17 paints
                            // while the notice shows.
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"等级上限开放"});
                            cooldown = 17;
                            setState((byte) 7);
                            break;
                        case 2:
                            // Offers 2-7 set the battle experience or money multiplier to 2, 3 or
                            // 4 and return to the shop menu, where the entry now points to the
                            // next tier.
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"两倍修为状态开启"});
                            BattleScene.expGain = 2;
                            setState((byte) 98);
                            break;
                        case 3:
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"两倍金钱状态开启"});
                            BattleScene.moneyGain = 2;
                            setState((byte) 98);
                            break;
                        case 4:
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"三倍修为状态开启"});
                            BattleScene.expGain = 3;
                            setState((byte) 98);
                            break;
                        case 5:
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"三倍金钱状态开启"});
                            BattleScene.moneyGain = 3;
                            setState((byte) 98);
                            break;
                        case 6:
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"四倍修为状态开启"});
                            BattleScene.expGain = 4;
                            setState((byte) 98);
                            break;
                        case 7:
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"四倍金钱状态开启"});
                            BattleScene.moneyGain = 4;
                            setState((byte) 98);
                            break;
                        case 8:
                            // Offer 8 enables flying. State 7's digit7 handler checks this flag
                            // together with event flag 22.
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"您获得一个新功能", "[驭剑飞行]", "7号键开启/取消"});
                            setState((byte) 98);
                            break;
                        case 9:
                            // Offer 9 adds gold and returns either to the battle (state 18, with
                            // the battle in its state 12) or to the shop grid (34).
                            GameMain.gold += 30000;
                            setScrollText(new String[]{"获得30000两", "请尽快保存游戏"});
                            if (GameMain.inBattle) {
                                setState((byte) 18);
                                game.battle.setState((byte) 12);
                            } else {
                                setState((byte) 34);
                            }
                            break;
                        case 10:
                            // Offer 10 restores every ally's HP, spirit and qi, clears their state
                            // and effect timers, drops every enemy above 1 HP to 1, adds 10000
                            // gold and resumes the battle.
                            for (int i = 0; i < game.battle.allyUnits.length; i++) {
                                game.battle.allyUnits[i].hpNow = game.battle.allyUnits[i].hpMax;
                                game.battle.allyUnits[i].spiritNow = game.battle.allyUnits[i].spiritMax;
                                game.battle.allyUnits[i].qiNow = game.battle.allyUnits[i].qiMax;
                                game.battle.allyUnits[i].setState((byte) 0);
                                game.battle.allyUnits[i].effectTimers = new short[8][2];
                            }
                            for (int i2 = 0; i2 < BattleScene.enemyUnits.length; i2++) {
                                if (BattleScene.enemyUnits[i2].hpNow > 1) {
                                    BattleScene.enemyUnits[i2].hpNow = 1;
                                }
                            }
                            GameMain.gold += 10000;
                            setState((byte) 18);
                            break;
                        case 11:
                            // Offer 11 adds 8000 gold, then makes the current ally use skill 91 on
                            // its targets by switching the battle to its state 5 with phase 0.
                            GameMain.gold += 8000;
                            setScrollText(new String[]{"获得8000两"});
                            setState((byte) 18);
                            // loadSkill must run first because buildTargetList reads the targetMode
                            // it sets. Targets are then prepared for the current unit before the
                            // battle state changes.
                            game.battle.loadSkill(91);//驭兽术
                            game.battle.buildTargetList(game.battle.targetMode);
                            game.battle.prepareTargets(game.battle.allyUnits[game.battle.currentUnit]);
                            game.battle.setState((byte) 5);
                            BattleScene.phase = 0;
                            break;
                        case 12:
                            bufferBytes[cacheSize] = 1;
                            setState((byte) 7);
                            break;
                    }
                    // Reached after any successful offer. It writes bufferBytes to record 3, so
                    // even the repeatable offers save the flags.
                    saveRecords();
                } else {
					// A failed send takes the same path as declining the offer.
					// finishPendingAction decides which screen follows.
					finishPendingAction();
                }
            }
        } else {
            // The buy caption appears only on the last page, where -6 starts the purchase. The
            // cancel caption is always shown.
            if (pageIndex == pageCount - 1) {
                SceneRenderer.queueText((byte) 4, "购买", MapScene.scrollX + 2, MapScene.scrollY + 320 - 2, 36, 16775337, 500);
            }
            SceneRenderer.queueText((byte) 4, "放弃", MapScene.scrollX + 240 - 2, MapScene.scrollY + 320 - 2, 40, 16775337, 500);
        }
    }

    /**
     * 'B' maps to red. 'A' and every other code map to the plain dialog colour.
     */
    private static int colorForCode(char code) {
        switch (code) {
            case 'A':
                return 7208956;
            case 'B':
                return 16711680;
            default:
                return 7208956;
        }
    }


    /**
     * Queues a filled box and then an outline over the same rectangle, on one layer. Full pages
     * pass layer 0 or 1, and popups pass 10.
     */
    private static void drawFrame(int x, int y, int w, int h, int fillColor, int borderColor, int layer) {
        SceneRenderer.queueBox((byte) 1, x, y, w, h, true, SceneRenderer.TOP, 17470, layer);
        SceneRenderer.queueBox((byte) 1, x, y, w, h, false, SceneRenderer.TOP, 15062383, layer);
    }


    private static void drawCorners(int x, int y, int w, int h, int layer, boolean animate) {
        // The animated cursor cycles through corner frames 0, 0, 1, 1, 2, 2, 1, 1, an eight-paint
        // pulse. The static variant keeps frame 1.
        byte[] frame = new byte[]{0, 0, 1, 1, 2, 2, 1, 1};
        if (!animate) {
            frame = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
        }
		// One 8x8 corner cell of image 273 is reused for all four corners with transforms 0 to 3.
		// Each corner sits 2 pixels outside the rectangle.
		SceneRenderer.queueImageRegion(273, x - 2, y - 2, frame[animFrame % frame.length] * 8, 0, 8, 8, SceneRenderer.TOP, (byte) 0, layer);
		SceneRenderer.queueImageRegion(273, x + w - 6, y - 2, frame[animFrame % frame.length] * 8, 0, 8, 8, SceneRenderer.TOP, (byte) 1, layer);
		SceneRenderer.queueImageRegion(273, x - 2, y + h - 6, frame[animFrame % frame.length] * 8, 0, 8, 8, SceneRenderer.TOP, (byte) 2, layer);
		SceneRenderer.queueImageRegion(273, x + w - 6, y + h - 6, frame[animFrame % frame.length] * 8, 0, 8, 8, SceneRenderer.TOP, (byte) 3, layer);
}

	// ---------------------------------------------------------------------------------------------
	// Character status, dialog opener, item info, option list, info panel, promo page, item use, progress bar, save reader, title menu
	// ---------------------------------------------------------------------------------------------

	private void drawRolePanel(int x, int y, Creature creature)
{
		// Status page for one fighter: portrait and name, level, four stat badges (kinds 4-7), and
		// gauge rows for exp, HP, spirit and qi. Left and right in state 25 change activeMember,
		// and confirm opens the level-up prompt once exp is sufficient.
		drawBackground();
		drawFrame(x + 32, y + 58, 176, 204, 0x443E, 0xE5D56F, 0);
		drawPanel(x + 32 + 4, y + 58 + 24, 168, 76, 1);
		drawPanel(x + 32 + 4, y + 58 + 101, 168, 88, 1);
		drawBanner(y + 58 + 3, 0, 2);
		drawRoleBadge(x + 32 + 15, y + 58 + 38, creature, 1);
		SceneRenderer.queueImageRegion(272, x + 32 + 97, y + 58 + 27, 0, 52, 39, 13, SceneRenderer.TOP, (byte)0, 1);
		SceneRenderer.queueNumber(creature.level, 285, x + 32 + 136, y + 58 + 40, 8, 10, 1, 1, 1);
		// Badge kinds 4, 5, 6 and 7 pick the attack, defense, magic and resistance icons in images
		// 283 and 282. The number is drawn 60 pixels to the right.
		drawBadge(x + 32 + 80, y + 58 + 43, 4, 60, creature.attack, 1);
		drawBadge(x + 32 + 80, y + 58 + 57, 5, 60, creature.defense, 1);
		drawBadge(x + 32 + 80, y + 58 + 71, 6, 60, creature.magic, 1);
		drawBadge(x + 32 + 80, y + 58 + 85, 7, 60, creature.resistance, 1);
		// Gauge row col 0-3 selects the icon and the bar colour row. drawStats divides by the
		// maximum, so nextLevelExp, hpMax, spiritMax and qiMax must all be above zero.
		drawGaugeRow(x + 32 + 16, y + 58 + 106, 0, creature.exp, creature.nextLevelExp, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 122, 1, creature.hpNow, creature.hpMax, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 138, 2, creature.spiritNow, creature.spiritMax, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 154, 3, creature.qiNow, creature.qiMax, 1);
		// blinking marker once the first gauge is full
		if (creature.exp >= creature.nextLevelExp)
		{
			SceneRenderer.queueImageRegion(269, x + 32 + 88 - 20, y + 58 + 184, 0, animFrame % 3 == 0 ? 0 : 13, 64, 13, SceneRenderer.BOTTOM, (byte)0, 1);
		}
		// arrows to switch between party members
		if (GameMain.partyIndices.length > 1)
		{
			// The member-switching arrows appear only when there is more than one member to switch
			// to.
			drawSelector(x + 32 + 9, y + 58 + 74, SceneRenderer.LEFT, 1);
			drawSelector(x + 32 + 70, y + 58 + 74, SceneRenderer.RIGHT, 1);
		}
		// Left label rect -1 hides the left soft-key label. Right label 1 is drawn inside the
		// frame because inFrame is true.
		drawSoftKeys(-1, 1, true);
	}

	private static void drawRoleBadge(int x, int y, Creature creature, int layer)
	{
		// Frame image 268, then the face cut from image 13 at column kind * 39, and the name plate
		// from image 272 at row kind * 13. Row 52 of image 272 is the label drawn beside level
		// numbers elsewhere.
		SceneRenderer.queueImage(268, x, y, SceneRenderer.TOP, (byte)0, layer);
		SceneRenderer.queueImageRegion(13, x + 6, y + 6, creature.kind * 39, 0, 39, 31, SceneRenderer.TOP, (byte)0, layer);
		SceneRenderer.queueImageRegion(272, x + 7, y + 30, 0, creature.kind * 13, 37, 13, SceneRenderer.TOP, (byte)0, layer);
	}

	public static void openDialog(int portraitId, int side, String name, String text, boolean inBattle)
	{
		// A portraitId of 0 becomes -1, which drawDialogBox treats as no portrait.
		portraitIndex = portraitId - 1;
		portraitSide = side;
		pageStart = 0;
		scrollLine = 0;
		speakerName = name;
		// The string "null" means no speaker. Otherwise a full-width colon is appended for
		// display.
		if (!name.equals("null"))
		{
			speakerName += "\uFF1A";
		}
		// Starting revealEnd at pageStart makes drawDialogBox reveal the first page one character
		// per paint.
		revealEnd = pageStart;
		parseCharSet(text);
		// State 20 is used in battle and 10 for ordinary dialog.
		setState(inBattle ? ((byte)20) : ((byte)10));
	}

	private void drawItemInfo(int x, int y, byte[] slot, int layer)
	{
		// A null row or a count of 0 draws nothing, so empty grid cells leave the info area blank.
		if (slot != null)
		{
			byte itemId = slot[2];
			if (slot[0] != 0)
			{
				String itemName = game.items[itemId].name;
				// Integer percent scaling, so the result truncates: price 75 at priceRate 50 shows
				// 37.
				int price = game.items[itemId].price * priceRate / 100;
				// The description is split into 8-character rows, two per page. digit0 in the grid
				// states cycles pageIndex, and the wrap below keeps it in range.
				String[] lines = splitText(game.items[itemId].description, 8);
				linesPerPage = 2;
				pageCount = (lines.length - 1) / linesPerPage + 1;
				if (pageIndex >= pageCount || pageIndex < 0)
				{
					pageIndex = (byte)((pageIndex + pageCount) % pageCount);
				}
				int offset = pageIndex * linesPerPage;
				for (int i = 0; i < linesPerPage && (offset + i) < lines.length; i++)
				{
					SceneRenderer.queueText((byte)4, lines[offset + i], x + 3, y + 31 + (lineHeight / 2) + (i * 19), SceneRenderer.BOTTOM, 0, layer);
				}
				if (pageCount > 1)
				{
					// The page-key hint appears only when the description needs more than one
					// page.
					drawPageKeyHint(1, x + 152, y + 62, layer);
				}
				// Price icon (image 178) followed by the scaled price in the digit strip of image
				// 287.
				SceneRenderer.queueImage(178, x + 100, y + 16, SceneRenderer.BOTTOM, (byte)0, layer);
				SceneRenderer.queueNumber(price, 287, x + 114, y + 16, 6, 7, 1, 3, layer);
				SceneRenderer.queueText((byte)4, itemName, x + 3, (lineHeight / 2) + (y + 11), SceneRenderer.BOTTOM, 0x752D11, layer);
			}
		}
	}

	private void drawOptionList(int x, int y, String[] options, int selected, int layer)
	{
		// The box height is entries * 20 rounded down to a multiple of 16, plus 16, and the box is
		// centred vertically. For 5 entries that gives 112 pixels at y 104, with rows centred at
		// 120, 140 and so on.
		byte entryCount = (byte)options.length;
		short boxHeight = (short)((entryCount * 20 / 16 * 16 + 16));
		short boxTop = (short)((screenHeight - boxHeight) / 2);
		drawPanel(x + 72, y + boxTop, 96, boxHeight, layer);
		// The highlight is the only thing that moves. The selected text is drawn black, and the
		// rest brown.
		SceneRenderer.queueBox((byte)1, x + 72 + 3, y + boxTop + (boxHeight - entryCount * 20) / 2 + 10 + 10 + selected * 20, 90, 20, true, SceneRenderer.BOTTOM, 0XC3B34F, layer);

		for (int i = 0; i < options.length; i++)
		{
			SceneRenderer.queueText((byte)4, options[i], x + 72 + 48, y + boxTop + (boxHeight - entryCount * 20) / 2 + 10 + (i * 20), SceneRenderer.anchorCenter, selected == i ? 0 : 0X752D11, layer);
		}
	}

	private void drawInfoPanel(int x, int y, String[] lines, int[] colors, int layer)
	{
		// One extra row is reserved for the soft-key labels at the bottom. For example 2 lines
		// give 66 pixels, centred at y 127, with text rows centred at 140 and 160.
		int boxHeight = 6 + (20 * (lines.length + 1));
		int startY = (screenHeight - boxHeight) / 2;
		drawFrame(x + 36, y + startY, 168, boxHeight, 0X443E, 0XE5D56F, layer);
		for (int i = 0; i < lines.length; i++)
		{
			// A null colors array draws every line in the default pale yellow. Otherwise colors
			// needs one entry per line.
			SceneRenderer.queueText((byte)4, lines[i], x + 120, y + startY + 3 + 10 + (i * 20), SceneRenderer.anchorCenter, colors == null ? 0XFFF8A9 : colors[i], layer);
		}
		// The two label cells of image 266 (rows 0 and 22, as in drawSoftKeys) are drawn inside
		// the panel's bottom corners.
		SceneRenderer.queueImageRegion(266, x + 36 + 3, y + startY + boxHeight - 5, 0, 0, 23, 11, SceneRenderer.BOTTOM, (byte)0, layer);
		SceneRenderer.queueImageRegion(266, x + 36 + 168 - 23 - 3, y + startY + boxHeight - 5, 0, 22, 23, 11, SceneRenderer.BOTTOM, (byte)0, layer);

	}

	private static void fillScreen(Graphics graphics, int color)
	{
		// Draws straight to Graphics at once rather than queuing. It is painted before
		// flushSprites, so it always sits underneath the queued content.
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawMoreGames(Graphics graphics, int x, int y)
	{
		// Promo screen (state 115). It shows the image, title and subtitle of entry index, a strip
		// of four thumbnails, and a bar that moves to the next entry automatically. Left and right
		// in state 115 also change index.
		fillScreen(graphics, 0);
		// promoImages, promoTitles and subtitleTexts are read at the same index, so they must have at
		// least as many entries as promoTitles.
		SceneRenderer.queueImage(promoImages[index], x + 32, y + 30, SceneRenderer.TOP, (byte)0, 1);
		SceneRenderer.queueText((byte)4, promoTitles[index], x + 120, y + 60 + 30, 17, 0xFFFFFF, 1);
		String[] lines = splitText(subtitleTexts[index], 10);
		for (int i = 0; i < lines.length; i++)
		{
			SceneRenderer.queueText((byte)4, lines[i], x + 120, y + 60 + 50 + (i * 20), 17, 0xFFFFFF, 1);
		}
		SceneRenderer.queueText((byte)4, "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)", x + 120, y + 60 + 90, 17, 0xFFFFFF, 1);
		// Centres the thumbnail strip: 4 thumbnails of 29 pixels with 10-pixel gaps give (240 -
		// 155) / 2 = 42.
		int stripX = (screenWidth - (29 * promoTitles.length + 10 * promoTitles.length - 1)) / 2;

		for (int i = 0; i < promoTitles.length; i++)
		{
			// The selected thumbnail uses source row 0 and the others row 29, with each entry's
			// own column in image 186.
			SceneRenderer.queueImageRegion(186, x + stripX + (39 * i), y + 60 + 150, (29 * i), index == i ? 0 : 29, 29, 29, SceneRenderer.TOP, (byte)0, 1);
		}
		SceneRenderer.queueImage(185, x + 67, y + 60 + 195, SceneRenderer.TOP, (byte)0, 1);
		// The bar grows 2 pixels per tick, so it reaches 100 pixels just before the entry changes.
		SceneRenderer.queueBox((byte)1, x + 70, y + 60 + 198, promoTicks * 2, 3, true, SceneRenderer.TOP, 0XFF0000, 1);
		// The side arrows move 1 pixel outward on two of every four frames. The right one is drawn
		// with transform 1.
		SceneRenderer.queueImage(183, x + 3 + (animFrame % 4 < 2 ? 0 : -1), y + 60 + 160, SceneRenderer.TOP, (byte)0, 1);
		SceneRenderer.queueImage(183, x + screenWidth - 24 + 6 + (animFrame % 4 < 2 ? 0 : 1), y + 60 + 160, SceneRenderer.TOP, (byte)1, 1);
		// advance to the next title once the progress bar is full
		if (++promoTicks > 50)
		{
			promoTicks = 0;
			index = (index == promoTitles.length - 1 ? 0 : index + 1);
		}
		// In state 115, -6 opens the download page for entry index and -7 returns to the title
		// menu.
		drawCaptions("\u514D\u8D39\u4E0B\u8F7D", "\u8FD4\u56DE\u83DC\u5355");
	}

	private static void drawVitals(Creature creature, int x, int y, int layer)
	{
		// Three stacked bars, for HP, spirit and qi, each with a small separator icon above.
		for (int i = 0; i < 3; i++)
		{
			SceneRenderer.queueImageRegion(15, x + 0, y + 7 + (i * 11), 0, i * 4, 41, 4, SceneRenderer.TOP, (byte)0, layer);
			SceneRenderer.queueImageRegion(20, x + 17, y + (i * 11), 50, 0, 7, 7, SceneRenderer.TOP, (byte)0, layer);
		}
		// Each row shows current and maximum values side by side in the digit strip of image 20.
		SceneRenderer.queueNumber(creature.hpNow, 20, x + 11, y + 7, 5, 7, 0, 1, layer);
		SceneRenderer.queueNumber(creature.hpMax, 20, x + 25, y + 7, 5, 7, 0, 3, layer);

		SceneRenderer.queueNumber(creature.spiritNow, 20, x + 11, y + 18, 5, 7, 0, 1, layer);
		SceneRenderer.queueNumber(creature.spiritMax, 20, x + 25, y + 18, 5, 7, 0, 3, layer);

		SceneRenderer.queueNumber(creature.qiNow, 20, x + 11, y + 29, 5, 7, 0, 1, layer);
		SceneRenderer.queueNumber(creature.qiMax, 20, x + 25, y + 29, 5, 7, 0, 3, layer);
		// The fill width is current * 39 / max: 50 HP of 200 fills 9 pixels. Every maximum must be
		// above zero.
		SceneRenderer.queueImageRegion(15, x + 1, y + 8, 0, 12, (creature.hpNow * 39) / creature.hpMax, 2, SceneRenderer.TOP, (byte)0, layer);
		SceneRenderer.queueImageRegion(15, x + 1, y + 19, 0, 14, (creature.spiritNow * 39) / creature.spiritMax, 2, SceneRenderer.TOP, (byte)0, layer);
		SceneRenderer.queueImageRegion(15, x + 1, y + 30, 0, 16, (creature.qiNow * 39) / creature.qiMax, 2, SceneRenderer.TOP, (byte)0, layer);

	}

	/**
	 * Applies one item to one member. Category 0 restores HP or spirit and cures, category 1
	 * teaches the skill whose id is in item.amount, and category 5 raises a base stat in
	 * GameData.partyStats. Every path that takes effect consumes one unit from the bag cell
	 * cellIndex, and the values are clamped to their maxima at the end.
	 */
	private void useItemOn(Creature member, SpriteDef item)
	{
		switch (item.category)
		{
		case 0:
			// The HP restore is tried first. Spirit is restored only if HP is already full or the
			// item gives no HP. The item is used up only when something was restored.
			if (member.hpNow != member.hpMax && item.amount != 0)
			{
				// The restored amount is half of what game.percentOf returns for the item's
				// percentage, maximum and amount. Any overflow past hpMax is clamped at the end of
				// the method.
				member.hpNow += game.percentOf(item.hpPercent, member.hpMax, item.amount) / 2;
				game.cureStatus(item.cureKind, member);
				game.consumeBagItem(cellIndex, 1, (byte)22, true);
			}
			else
			{
				if (member.spiritNow != member.spiritMax && item.spiritAmount != 0)
				{
					member.spiritNow = (short)(member.spiritNow + game.percentOf(item.spiritPercent, member.spiritMax, item.spiritAmount) / 2);
					game.cureStatus(item.cureKind, member);
					game.consumeBagItem(cellIndex, 1, (byte)22, true);
				}
				else
				{
					partyHpNow = 0;
					partySpiritNow = 0;
					partyHpMax = 0;
					partySpiritMax = 0;
					// Sums the whole party only to choose the message: the full-status notice
					// appears only when every member's HP (or spirit) is already full.
					for (int i = 0; i < GameMain.partyIndices.length; i++)
					{
						partyHpNow += GameMain.fighters[GameMain.partyIndices[i]].hpNow;
						partySpiritNow += GameMain.fighters[GameMain.partyIndices[i]].spiritNow;
						partyHpMax += GameMain.fighters[GameMain.partyIndices[i]].hpMax;
						partySpiritMax += GameMain.fighters[GameMain.partyIndices[i]].spiritMax;
					}
					// If the party is not full, nothing is shown and no item is consumed. The
					// player can then pick another member.
					if (partyHpNow == partyHpMax && item.amount != 0)
					{
						setScrollText(new String[] { "状态已满" });
					}
					else if (partySpiritNow == partySpiritMax && item.spiritAmount != 0)
					{
						setScrollText(new String[] { "状态已满" });

					}
				}
			}
			break;
		case 1:
			// The item's amount field holds the skill id. A skill that is already known leaves the
			// item in the bag and only reports it.
			if (!game.hasSkill(member, item.amount))
			{
				game.grantSkill(member, item.amount);
				setScrollText(new String[] { new StringBuffer().append(member.name).append("学会").append(game.skills[item.amount].name).toString() });
				game.consumeBagItem(cellIndex, 1, (byte)22, true);
			}
			else
			{
				setScrollText(new String[] { new StringBuffer().append(member.name).append("已学会").append(game.skills[item.amount].name).toString() });
			}
			break;
		case 5:
			switch (item.id)
			{
			// Items 53-58 each add amount to one column (0-5) of the member's row in partyStats.
			// Any other category-5 id changes nothing but is still consumed below.
			case 53:
				GameData.partyStats[member.kind][0] += item.amount;
				setScrollText(new String[] { new StringBuffer().append(member.name).append("增加").append(item.amount).append("点精上限").toString() });
				break;
			case 54:
				GameData.partyStats[member.kind][1] += item.amount;
				setScrollText(new String[] { new StringBuffer().append(member.name).append("增加").append(item.amount).append("点神上限").toString() });
				break;
			case 55:
				GameData.partyStats[member.kind][2] += item.amount;
				setScrollText(new String[] { new StringBuffer().append(member.name).append("增加").append(item.amount).append("点武").toString() });
				break;
			case 56:
				GameData.partyStats[member.kind][3] += item.amount;
				setScrollText(new String[] { new StringBuffer().append(member.name).append("增加").append(item.amount).append("点防").toString() });
				break;
			case 57:
				GameData.partyStats[member.kind][4] += item.amount;
				setScrollText(new String[] { new StringBuffer().append(member.name).append("增加").append(item.amount).append("点仙").toString() });
				break;
			case 58:
				GameData.partyStats[member.kind][5] += item.amount;
				setScrollText(new String[] { new StringBuffer().append(member.name).append("增加").append(item.amount).append("点抗").toString() });
				break;
			}
			// loadStats runs after the stat change so the derived maxima include the new base
			// values before the clamp below.
			game.consumeBagItem(cellIndex, 1, (byte)22, true);
			member.loadStats();
			break;
		}
		// Clamping after every category keeps current values within the maxima, including when
		// loadStats has lowered a maximum.
		member.hpNow = Math.min(member.hpNow, member.hpMax);
		member.spiritNow = (short)Math.min(member.spiritNow, member.spiritMax);
		member.qiNow = (byte)Math.min(member.qiNow, member.qiMax);
		// Cleared here so drawTeam applies the item once per confirm. For party-wide items the
		// loop calls this method once for each member.
		actionDone = false;
	}

	private boolean drawProgress(int x, int y, String text, int layer)
	{
		boolean done = false;
		// index grows by 2 per call, so the bar finishes after 40 paints. The call that reaches 80
		// draws nothing and returns true, and callers then setState, which resets index.
		if ((index += 2) >= 80)
		{
			done = true;
		}
		else
		{
			drawFrame(x + 50, y + 137, 140, 46, 0X443E, 0XE5D56F, layer);
			SceneRenderer.queueTextOutlined((byte)4, text, x + 120, y + 137 + 3 + 10, SceneRenderer.anchorCenter, 0, 0X33FF33, layer);
			SceneRenderer.queueImageRegion(270, x + 50 + 70 - 42, y + 137 + 3 + 10 + 20 + 5, 0, 0, 84, 11, SceneRenderer.BOTTOM, (byte)0, layer);
			// The fill width equals index, from 2 up to 78 pixels inside the 84-pixel frame.
			SceneRenderer.queueImageRegion(270, x + 50 + 70 - 40, y + 137 + 3 + 10 + 20 + 3, 0, 11, Math.min(80, (index * 80) / 80), 7, SceneRenderer.BOTTOM, (byte)0, layer);
		}
		return done;
	}

	// Reads a save slot; with restore set, the whole game state is loaded from it.
	private static boolean loadSlot(int slot, boolean restore)
	{
		// The slot header (date, party and levels) is always read so the slot list can be drawn.
		// The full state is read only when restore is set.
		openRecordStore();
		try
		{
			// Slot n is record n + 1. A slot record created empty during loading holds only four
			// zero date bytes, so reading the party count throws, the method returns false, and
			// the dates stay zero.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(archive.getRecord(slot + 1));
			DataInputStream dataStream = new DataInputStream(byteStream);
			for (int i = 0; i < archiveDates[slot].length; i++)
			{
				archiveDates[slot][i] = dataStream.readByte();
			}
			// archiveRoles and archiveLevels share one signed byte count. A stored value above 127 comes
			// back negative and fails the array allocation.
			byte count = dataStream.readByte();
			archiveRoles[slot] = new byte[count];
			archiveLevels[slot] = new byte[count];
			for (int i = 0; i < archiveRoles[slot].length; i++)
			{
				archiveRoles[slot][i] = dataStream.readByte();
			}
			for (int i = 0; i < archiveLevels[slot].length; i++)
			{
				archiveLevels[slot][i] = dataStream.readByte();
			}
			// With restore set, the rest of the record is read in the exact order saveSlot wrote
			// it. Any change to one side must be made to the other.
			if (restore)
			{
				// an empty slot starts a new game instead
				if (archiveDates[slot][1] == 0)
				{
					game.initNewGame();
					byteStream.close();
					dataStream.close();
					archive.closeRecordStore();
					return false;
				}
				// Fresh arrays replace the global event flags and NPC positions, so references
				// held to the previous arrays no longer see game state.
				Config.eventFlags = new byte[300];
				for (int i = 0; i < 300; i++)
				{
					Config.eventFlags[i] = dataStream.readByte();
				}
				Config.npcInitPositions = new short[10][3];
				for (int i = 0; i < 10; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						Config.npcInitPositions[i][j] = dataStream.readShort();
					}
				}
				featureLevel = dataStream.readByte();
				GameMain.targetX = dataStream.readShort();
				GameMain.targetY = dataStream.readShort();
				GameMain.targetDir = dataStream.readShort();
				GameMain.targetVisible = dataStream.readBoolean();
				GameMain.activeIndex = dataStream.readByte();
				borderWidth = dataStream.readByte();
				GameMain.stage = dataStream.readByte();
				taskId = dataStream.readShort();
				MapScene.bannerX = dataStream.readShort();
				MapScene.bannerY = dataStream.readShort();
				MapScene.bannerMapId = dataStream.readByte();
				GameMain.gold = dataStream.readInt();
				for (int i = 0; i < GameMain.bag.length; i++)
				{
					for (int j = 0; j < GameMain.bag[i].length; j++)
					{
						GameMain.bag[i][j] = dataStream.readByte();
					}
				}
				for (int i = 0; i < GameMain.knownRecipes.length; i++)
				{
					GameMain.knownRecipes[i] = dataStream.readByte();
				}
				// The second party count, written after the recipes, sizes the restored
				// partyIndices.
				GameMain.partyIndices = new byte[dataStream.readByte()];
				for (int i = 0; i < GameMain.partyIndices.length; i++)
				{
					GameMain.partyIndices[i] = dataStream.readByte();
				}
				for (int i = 0; i < GameData.partyStats.length; i++)
				{
					for (int j = 0; j < GameData.partyStats[i].length; j++)
					{
						GameData.partyStats[i][j] = dataStream.readShort();
					}
				}
				for (int i = 0; i < 3; i++)
				{
					GameMain.fighters[i].level = dataStream.readByte();
					GameMain.fighters[i].hpNow = dataStream.readShort();
					GameMain.fighters[i].spiritNow = dataStream.readShort();
					GameMain.fighters[i].qiNow = dataStream.readByte();
					GameMain.fighters[i].exp = dataStream.readInt();
					for (int j = 0; j < GameMain.fighters[i].equipment.length; j++)
					{
						for (int k = 0; k < GameMain.fighters[i].equipment[j].length; k++)
						{
							GameMain.fighters[i].equipment[j][k] = dataStream.readByte();
						}
					}
					// A count of 0 leaves the fighter's existing skillIds untouched rather than
					// clearing them.
					byte frameCount = dataStream.readByte();
					if (frameCount != 0)
					{
						GameMain.fighters[i].skillIds = new byte[frameCount];
						for (int j = 0; j < GameMain.fighters[i].skillIds.length; j++)
						{
							GameMain.fighters[i].skillIds[j] = dataStream.readByte();
						}
					}
				}
			}
			// The streams are closed before the store, on both the header-only path and the full
			// restore.
			byteStream.close();
			dataStream.close();
			archive.closeRecordStore();
			return true;
		}
		catch (Exception ex)
		{
			// Any read error closes the store and returns false. Fields assigned before the failure
			// keep their newly loaded values.
			ex.printStackTrace();
			closeRecordStore();
			return false;
		}
	}

	private static void drawBackground()
	{
		// Black full-screen box at the camera position on layer 0, the lowest depth used, so it
		// sits under every page.
		SceneRenderer.queueBox((byte)1, MapScene.scrollX, MapScene.scrollY, screenWidth, screenHeight, true, SceneRenderer.TOP, 0, 0);
	}

	private void drawMainMenu()
	{
		// Particles spawn 60 pixels left of the camera and 50 below it, and the scroll is then
		// reset to 0,0, so the title image and menu are drawn at screen coordinates.
		updateParticles(MapScene.scrollX - 60, MapScene.scrollY + 50);
		MapScene.resetScroll(0, 0);
		SceneRenderer.queueImage(190, MapScene.scrollX, MapScene.scrollY, SceneRenderer.TOP, (byte)0, 0);
		// Menu label index is cut as a 12-pixel row of image 175. State 2 wraps index over 0..5,
		// so the image needs six rows.
		SceneRenderer.queueImageRegion(175, 90, 298, 0, index * 12, 64, 12, SceneRenderer.BOTTOM, (byte)0, 10);
		// The arrows are fixed around the label. Left and right in state 2 change index.
		drawSelector(83, 292, SceneRenderer.LEFT, 9);
		drawSelector(157, 292, SceneRenderer.RIGHT, 9);
	}

	// Bag slot holding the item needed to extract an enchantment, or -1.
	private static int findSoulPearlIndex()
	{
		// The first non-empty row holding a category-2 item with effectType 13. collectSoulItems
		// excludes the same effect type, so this item never appears as an attachable soul.
		for (int i = 0; i < GameMain.bag.length; i++)
		{
			byte count = GameMain.bag[i][0];
			byte itemId = GameMain.bag[i][2];
			if (count != 0 && GameMain.items[itemId].category == 2 && GameMain.items[itemId].effectType == 13)
			{
				return i;
			}
		}
		return -1;
	}

	private boolean canExtractSoul()
	{
		boolean result = false;
		// Extraction needs a soul on the selected equipment, meaning a non-zero byte [2], and at
		// least one extraction item in the bag. Each failure shows its own notice and returns
		// false.
		if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].equipment[equipSlot][2] == 0)
		{
			setScrollText(new String[] { "\u88C5\u5907\u4E0A\u6CA1\u6709\u9644\u9B42" });
		}
		else if (findSoulPearlIndex() == -1)
		{
			setScrollText(new String[] { "\u7F3A\u5C11\u593A\u9B42\u73E0" });
		}
		else
		{
			result = true;
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// Equipment page, level-up, soft keys, boot sequence, notices, fades, record store, sprite flush
	// ---------------------------------------------------------------------------------------------

	private void drawEquipment(int x, int y, Creature creature)
	{
		// Equipment page for one fighter, drawn in states 21, 29, 30, 50, 51 and 54. It shows
		// three equipment rows, the details of the selected slot in states 21, 30, 50 and 51, and
		// a six-cell soul strip that becomes the soul picker in state 29.
		drawBackground();
		drawFrame(x + 32, y + 58, 176, 204, 0x443e, 0xe5d56f, 0);
		drawPanel(x + 32 + 4, y + 58 + 24, 168, 70, 1);
		drawPanel(x + 32 + 4, y + 58 + 96, 168, 92, 1);
		drawHighlight(x + 32 + 9, y + 58 + 122, 1);
		drawBanner(y + 58 + 3, 2, 2);

		drawRoleBadge(x + 32 + 9, y + 58 + 36, creature, 1);
		
		for (int i = 0; i < creature.equipment.length; ++i)
		{						
			// An equipment row holds [0] the equipment index, [1] its level (0-10), and [2] the
			// item id of an attached soul, with 0 meaning none.
			byte equipId = creature.equipment[i][0];
			byte level = creature.equipment[i][1];			
			String name = GameMain.equipments[equipId].name;
			// At level 0, equipment ids 0, 3 and 6 show a different name than their table entry.
			// The same override is repeated for the detail panel below.
			if(level == 0)				
			{		
				switch(equipId)
				{
					case 0 :	name = "青锋剑";	break;
					case 3 : name = "牛皮铠";	break;
					case 6	:	name = "硬革靴";	break;
				}				
			}
			
			// Slot icon i is the 18-pixel cell at column i of image 64, one per slot.
			SceneRenderer.queueImageRegion(64, x + 32 + 66, y + 58 + 28 + i * 22, i * 18, 0, 18, 18, SceneRenderer.TOP, (byte)0, 1);			
			// The selected row is filled dark with light text, and the others light with brown
			// text.
			SceneRenderer.queueRect((byte)0, x + 32 + 86, y + 58 + 28 + i * 22, 82, 18, 4, 4, true, SceneRenderer.TOP, equipSlot == i ? 0x443e : 0xc3b34f, 1);
			SceneRenderer.queueText((byte)4, name, x + 32 + 88, y + 58 + 37 + i * 22 + lineHeight / 2, SceneRenderer.BOTTOM, equipSlot == i ? 0xe5d56f : 0x752d11, 1);			
						
			// This mark uses the same checks infuseSoul depends on: enough exp for the level
			// and a matching bag item.
			if(featureLevel > 1 && creature.exp >= getInfuseCost(level) && findSpiritStoneSlot(level) != -1)
			{
				drawUpgradeMark(x + 32 + 152, y + 58 + 45 + i * 22, 2);
			}
		}
				
		// Details are hidden in state 29 because the item info of the highlighted soul takes that
		// area, and in state 54 during extraction.
		if(state == 21 || state == 30 || state == 50 || state == 51)
		{
			int tx = x + 32 + 9, ty = y + 58 + 122;
			byte[] equipRow = creature.equipment[equipSlot];
			if(equipRow != null)
			{							
				byte equipId = equipRow[0];
				byte level = equipRow[1];
				byte soulId = equipRow[2];
				String name = GameMain.equipments[equipId].name;
				if(level == 0)
				{		
					switch(equipId)
					{
						case 0 :	name = "青锋剑";	break;
						case 3 : name = "牛皮铠";	break;
						case 6	:	name = "硬革靴";	break;
					}				
				}	
				
				SceneRenderer.queueText((byte)4, name, tx + 3, ty + 11 + lineHeight / 2, SceneRenderer.BOTTOM, 0x752d11, 1);
				
				SceneRenderer.queueImageRegion(272, tx + 102, ty + 4, 13, 52, 13, 13, SceneRenderer.TOP, (byte)0, 1);
				// Levels are stored from 0, so level + 1 is displayed.
				SceneRenderer.queueNumber(level + 1, 285, tx + 85, ty + 16, 8, 10, 0, 1, 1);
				
				// Group 0 shows attack and magic, group 1 defense and resistance, and group 2 HP
				// and spirit. Each is computed by GameMain.equipmentStat from the base value, the
				// growth and the level.
				switch(GameMain.equipments[equipId].group)
				{								
					case 0:										
						drawBadge(tx + 3, ty + 25, 4, 50, 
								GameMain.equipmentStat(GameMain.equipments[equipId].attackBase, GameMain.equipments[equipId].attackGrowth, level),
								1);
						drawBadge(tx + 83, ty + 25, 6, 50, 
								GameMain.equipmentStat(GameMain.equipments[equipId].magicBase, GameMain.equipments[equipId].magicGrowth, level),
								1);										
								
						SceneRenderer.queueText((byte)4, GameMain.describeItemEffect(soulId), tx + 3, ty + 51 + lineHeight / 2, SceneRenderer.BOTTOM, 0x0f41b2, 1);
					break;
					
					case 1:														
						drawBadge(tx + 3, ty + 25, 5, 50, 
								GameMain.equipmentStat(GameMain.equipments[equipId].defenseBase, GameMain.equipments[equipId].defenseGrowth, level),
								1);
						drawBadge(tx + 83, ty + 25, 7, 50, 
								GameMain.equipmentStat(GameMain.equipments[equipId].resistanceBase, GameMain.equipments[equipId].resistanceGrowth, level),
								1);										
								
						SceneRenderer.queueText((byte)4, GameMain.describeItemEffect(soulId), tx + 3, ty + 51 + lineHeight / 2, SceneRenderer.BOTTOM, 0x0f41b2, 1);
					break;
					
					case 2:										
						drawBadge(tx + 3, ty + 25, 1, 50, 
								GameMain.equipmentStat(GameMain.equipments[equipId].hpBase, GameMain.equipments[equipId].hpGrowth, level),
								1);
						drawBadge(tx + 83, ty + 25, 2, 50, 
								GameMain.equipmentStat(GameMain.equipments[equipId].spiritBase, GameMain.equipments[equipId].spiritGrowth, level),
								1);										
								
						SceneRenderer.queueText((byte)4, GameMain.describeItemEffect(soulId), tx + 3, ty + 51 + lineHeight / 2, SceneRenderer.BOTTOM, 0x0f41b2, 1);
					break;
				}
			}
			if(GameMain.partyIndices.length > 1)
			{
				drawSelector(x + 32 + 7, y + 58 + 60, SceneRenderer.LEFT, 1);
				drawSelector(x + 32 + 62, y + 58 + 60, SceneRenderer.RIGHT, 1);
			}
		}
		
		// The six soul cells are always drawn. Only state 29 fills them with icons.
		for (int i = 0; i < 6; ++i)		
			SceneRenderer.queueImage(278, x + 32 + 24 + i * 22, y + 58 + 100, SceneRenderer.TOP, (byte)0, 1);				
		
		// The slot cursor animates only in state 21. In the other states it stays still, showing
		// which slot the action applies to.
		drawCorners(x + 32 + 65, y + 58 + 27 + equipSlot * 22, 104, 20, 2, (state == 21));
		if(state == 29)
		{
			// A null list means no soul is eligible. The cursor and a notice are drawn, and the
			// method returns before the soul soft keys.
			if(itemRows == null)
			{
				drawCorners(x + 32 + 24 + listIndex % 6 * 22, y + 58 + 100, 18, 18, 2, true);
				SceneRenderer.queueText((byte)4, "没有合适的魂", x + 32 + 9 + 3, y + 58 + 122 + 11 + lineHeight / 2, 
						SceneRenderer.BOTTOM, 0x752d11, 1);	
				return;
			}
			// Shows the page of six that contains listIndex. For example listIndex 8 shows entries
			// 6 to 11, with the cursor in column 2.
			for(int i = listIndex / 6 * 6; i < Math.min(itemRows.length, listIndex / 6 * 6 + 6); ++i)
			{
				int iconFrame = GameMain.items[itemRows[i][2]].iconIndex;
				SceneRenderer.queueImageRegion(169, x + 32 + 24 + 1 + (i - listIndex / 6 * 6) * 22, y + 58 + 100 + 1, 
						iconFrame * 16, 0, 16, 16, SceneRenderer.TOP, (byte)0, 1);
			}			
			
			// The highlighted soul's info replaces the equipment details in this state.
			drawItemInfo(x + 32 + 9, y + 58 + 122, itemRows[listIndex], 1);
			
			drawCorners(x + 32 + 24 + listIndex % 6 * 22, y + 58 + 100, 18, 18, 2, true);
			
			// The left arrow appears from the second page on, and the right arrow while a further
			// page exists.
			if(listIndex / 6 * 6 != 0)
			{
				drawSelector(x + 32 + 14, y + 58 + 109, SceneRenderer.LEFT, 1);
			}
			if(itemRows.length > listIndex / 6 * 6 + 6)
			{
				drawSelector(x + 32 + 162, y + 58 + 109, SceneRenderer.RIGHT, 1);
			}
		}
		
		// Drawn inside the frame. With no eligible soul the method returns before reaching this,
		// so the soft keys are not drawn.
		drawSoftKeys(0, 1, true);
	}
			
	private void attachSoul(int x, int y, Creature creature, int layer)
	{
		// Runs the 40-paint progress bar and then applies the attachment once. attachSoul is
		// called on every paint of state 51.
		if(drawProgress(x, y, "附魂中", 10))
		{
			creature.equipment[equipSlot][2] = itemRows[listIndex][2];			
			
			// eligibleSlots is parallel to itemRows, so the same listIndex gives the bag row to
			// consume.
			int bagSlot = eligibleSlots[listIndex];
			GameMain.consumeBagItem(bagSlot, 1, (byte)21, true);
						
			creature.loadStats();									
			
			// Rebuilt because consuming the last unit may have removed the row. listIndex is reset
			// so it cannot point past the new list.
			collectSoulItems();
			listIndex = 0;								
			setScrollText(new String[]{"附魂成功！","装备属性得到加强！"});
			// Returning to 21 resets index, so the next visit starts a new progress run.
			setState((byte)21);				
		}		
	}
	
	private static void drawSoftKeys(int leftLabel, int rightLabel, boolean inFrame)
	{
		// Three 23x11 labels stacked in image 266. The leftLabel and rightLabel arguments pick a
		// row, and -1 skips that side.
		final byte labelRects[][] = 
		{
			{0, 0, 23, 11},
			{0, 11, 23, 11},
			{0, 22, 23, 11}
		};
		
		// Row 0 is for full-screen pages (bottom corners of the screen), and row 1 for the 176x204
		// framed pages (y 260, just inside the frame's bottom).
		final int labelPositions[][] =
		{
			{1, 319, 216, 319},
			{34, 260, 183, 260}
		};
		
		//labelPositions : left x, left y, right x, right y		
		if(leftLabel != -1)
		{
			SceneRenderer.queueImageFromData(266, labelPositions[inFrame ? 1 : 0][0] + MapScene.scrollX, 
					labelPositions[inFrame ? 1 : 0][1] + MapScene.scrollY, labelRects[leftLabel], SceneRenderer.BOTTOM, (byte)0, 9999);
		}
		if(rightLabel != -1)
		{
			SceneRenderer.queueImageFromData(266, labelPositions[inFrame ? 1 : 0][2] + MapScene.scrollX,
					labelPositions[!inFrame ? 0 : 1][3] + MapScene.scrollY, labelRects[rightLabel], SceneRenderer.BOTTOM, (byte)0, 9999);
		}
	}

	private void updateLoading(Graphics g, int status)
	{		
		// Drives the boot screens, one step per paint. -5 loads the game and then goes to the
		// title, -3 is a blank white screen that waits for a key, and -2 and -1 show images 261
		// and 24 for 20 and 30 paints. Each timed screen leaves by calling keyPressed(digit0),
		// which takes the next branch of keyPressed.
		switch (status)
		{
			case -5 :
			
				// index is 1 on the second paint, so the loading text has already been shown once
				// before the heavy table loads run here.
				if(index == 1)
				{										
					game.loadSprites();					
					game.loadFighters();	
					game.loadEquipment();
					game.loadItems();					
					game.loadSkills();
					GameMain.loadTasks();					
					game.createFighters();	
				}		
			
				// On the third paint the record store is prepared. An empty store gets two empty
				// slot records and the flag record, which keeps the slot numbering at 1, 2 and 3.
				if(index == 2)
				{					
					openRecordStore();					
					try
					{
						// When archive.getNumRecords() is not positive, three blocks are written in order:
						// two four-byte zero blocks, then bufferBytes.
						if(archive.getNumRecords() <= 0)
						{										
							byte[] emptyRecord = new byte[]{0, 0, 0, 0};										
							archive.addRecord(emptyRecord, 0, emptyRecord.length);		
							archive.addRecord(emptyRecord, 0, emptyRecord.length);
							archive.addRecord(bufferBytes, 0, bufferBytes.length);
						}	
						archive.closeRecordStore();
					}
					catch(Exception e){}
					// Reads only the slot headers so the load screen can list the saves. Empty
					// slots fail quietly and keep zero dates.
					loadSlot(0, false);										
					loadSlot(1, false);
					
					openRecordStore();
					
					try
					{
						// bufferBytes is filled from entry 3, and saveRecords writes the same
						// entry with archive.setRecord(3, …). Both sides rely on the same length of
						// bufferBytes.
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(archive.getRecord(3)));
						// read fills at most bufferBytes.length bytes. A shorter record leaves the
						// rest of bufferBytes as it was.
						dis.read(bufferBytes);	
						dis.close();
					}
					catch(InvalidRecordIDException e)
					{
						try
						{
							archive.addRecord(bufferBytes, 0, bufferBytes.length);
						}
						catch(RecordStoreException _e)
						{
							System.out.println("readSmsDB addRecord error!");
						}
					}	
					catch(Exception e){}finally
					{
						closeRecordStore();
					}
					
					// Asked for now so the particle strip is ready before the title screen, which
					// draws particles from its first paint.
					SceneRenderer.getImage(170);
				}						
				
				// Until index 15 the loading text is shown. After that the simulated key moves
				// state -5 to the title menu, and the same call is made on every later paint in
				// case a notice or delay swallows it.
				if(++index < 15)
				{
					fillScreen(g, 0);
					SceneRenderer.queueText((byte)4, "加载中", 120, 160, SceneRenderer.anchorCenter, 0xffffff, 10);
				}
				else
				{
					keyPressed(digit0);
				}
			break;
			
			case -3 :
				// State -3 only clears to white. keyPressed moves it on to -2 when any key
				// arrives.
				fillScreen(g, 0xffffff);
			break;
			
			case -2 :
				fillScreen(g, 0xffffff);				
				// The image is drawn centred, since anchor 3 is HCENTER | VCENTER in MIDP
				// Graphics. After 20 paints the simulated key moves on to -1, which also frees
				// image 261.
				if(++index < 20)
				{					
					g.drawImage(SceneRenderer.getImage(261), 120, 160, 3);
				}
				else
				{
					keyPressed(digit0);
				}
			break;
			
			case -1 :				
				// Same pattern as -2, for 30 paints with image 24, after which the key handler
				// opens the sound prompt (-4).
				if(++index < 30)
				{
					fillScreen(g, 0xffffff);				
					g.drawImage(SceneRenderer.getImage(24), 120, 160, 3);
				}
				else
				{
					keyPressed(digit0);
				}
			break;
		}
	}
	
	private void infuseSoul(Creature creature, int x, int y, int layer)
	{		
		// Level and cost are read before the progress finishes, so the stone's kind and the
		// experience charged both belong to the level the item had when infusion began.
		byte level = creature.equipment[equipSlot][1];
		int cost = getInfuseCost(level);		
				
		if(drawProgress(x, y, "注灵中", 10))
		{												
			final int stoneSlot = findSpiritStoneSlot(level);
			// The stone is looked up again at completion. canInfuse has already confirmed a
			// matching stone existed when the infusion started.
			GameMain.consumeBagItem(stoneSlot, 1, (byte)21, false);
			
			creature.exp -= cost;	
			creature.equipment[equipSlot][1]++;
			// Infusion raises the level by one and removes any attached soul, as the warning in
			// state 46 tells the player.
			creature.equipment[equipSlot][2] = 0;
			
			creature.loadStats();		
									
			setScrollText(new String[]{"注灵成功！","装备属性得到加强！"});			
			setState((byte)21);							
		}
	}
	
	public static void setScrollText(String[] text)
	{			
		// A notice that is still showing wins. Later calls during its slide are dropped rather
		// than queued.
		if(!noticeShowing)
		{
			scrollStep = 0;
			noticeLines = text;
			noticeShowing = true;
		}
	}
	
	public static String[] splitText(String text, int max)
	{						
		// Row count is the ceiling of length / max: 25 characters at 11 per row give rows of 11,
		// 11 and 3. An empty string gives an empty array. The count is cast to byte, so the text
		// must fit in 127 rows.
		String[] ret = new String[(byte)(text.length() / max + (text.length() % max == 0 ? 0 : 1))];
		for(int i = 0; i < ret.length; ++i)
		{
			ret[i] = text.substring(i * max, Math.min(i * max + max, text.length()));
		}
		
		return ret;
	}
	
	private void collectSoulItems()
	{			
		// Both lists start as null. A bag without eligible souls leaves them null, which state 29
		// and drawEquipment treat as an empty list.
		itemRows = null;
		eligibleSlots = null;
		
		for (int i = 0; i < GameMain.bag.length; ++i)
		{	
			// Only entries with a non-zero first byte, a second byte of 1, category 2 and effectType
			// other than 13 are listed. eligibleSlots holds each entry's bag index, in parallel
			// with itemRows.
			if(GameMain.bag[i][0] != 0 && GameMain.bag[i][1] == 1)
			{						
				if(GameMain.items[GameMain.bag[i][2]].category == 2 
						&& GameMain.items[GameMain.bag[i][2]].effectType != 13)
				{
					itemRows = GameMain.appendRow(itemRows, GameMain.bag[i]);	
					eligibleSlots = GameMain.appendByte(eligibleSlots, (byte)i);
				}
			}			
		}
	}
	
	private void drawEndingText()
	{
		MapScene.resetScroll(0, 0);
		drawBackground();
		
		// Closing lines, centred 20 pixels apart from y 130 on a black screen.
		String[] lines = new String[]{"辛苦了", "感谢使用！", "敬请期待下一部！"};
		for (int i = 0; i < lines.length; ++i)
		{
			SceneRenderer.queueText((byte)4, lines[i], 120, (i) * 20 + 130, SceneRenderer.anchorCenter, 0xffffff, 20);
		}
				
		// After 30 paints the game returns to the title through state 17.
		if(++index >= 30)
		{
			setState((byte)17);
		}
		
	}

	private void drawSceneLoading()
	{				
		// While runStep reports false, the loading screen is shown. The tip is chosen on phase 1
		// and drawn on the other phases.
		if(!game.runStep())			
		{
			MapScene.resetScroll(0, 0);
			if(game.phase == 1)
			{
				// The bound grows with featureLevel, so later entries of hintTexts only come into range at
				// higher tiers.
				loadingHint = hintTexts[GameMain.nextInt(hintTexts.length - 5 + featureLevel)];												
			}
			else
			{
				String[] lines = splitText(loadingHint, 11);
				for (int i = 0; i < lines.length; ++i)
				{
					SceneRenderer.queueText((byte)4, lines[i], 120, (i) * 20 + 30, SceneRenderer.anchorCenter, 0xfff8a9, 3);
				}
			}
			
			// Bar frame from image 173, with the fill cut from the same image at a width of 76 *
			// phase / 40, so it is full at phase 40.
			SceneRenderer.queueImageRegion(173, 60, 250, 0, 0, 120, 30, SceneRenderer.TOP, (byte)0, 3);
			SceneRenderer.queueImageRegion(173, 82, 260, 22, 30, 76 * game.phase / 40, 10, SceneRenderer.TOP, (byte)0, 3);
		}
		else
		{
			if(gameStarted)
			{			
				// A new game at stage 0 opens the story dialog instead of fading in. gameStarted
				// and phase are reset so this happens only once.
				if(GameMain.stage == 0)
				{
					GameMain.setDialogText(storyText);
					gameStarted = false;
					game.phase = 0;
				}
				else
				{
					setState((byte)12);
				}
			}
			else
			{
				setState((byte)12);
			}
			
			// Centres the camera on the active NPC, clamped by the view, before the map is first
			// drawn.
			MapScene.scrollX = GameMain.view.clampX(GameMain.npcs[GameMain.activeIndex].x + 8);
			MapScene.scrollY = GameMain.view.clampY(GameMain.npcs[GameMain.activeIndex].y - 8);				
		}
	}
	
	
	private static void drawFadeOut()
	{		
		// For nine frames each fadeCellSize cell shows a square growing by 2 pixels a side from its
		// centre. After that the whole screen is covered and the next state is chosen.
		if(index <= 8)
		{
			for (int y = 0; y < screenHeight / fadeCellSize + 1; ++y)
				for (int x = 0; x < screenWidth / fadeCellSize + 1; ++x)
					SceneRenderer.queueBox((byte)1, 
							MapScene.scrollX + fadeCellSize * x + fadeCellSize / 2 - index, MapScene.scrollY + fadeCellSize * y + fadeCellSize / 2 - index, index * 2, index * 2, 
							true, SceneRenderer.TOP, 0, 9999);
		}
		else
		{					
			SceneRenderer.queueBox((byte)1, 
					MapScene.scrollX, MapScene.scrollY, screenWidth, screenHeight, 
					true, SceneRenderer.TOP, 0, 9999);
			
			// After the fade: an ending goes to state 15. In battle, a hideLevels battle refills
			// the party and returns to the map via 38, a defeated party goes to game over (8), and
			// any other battle also returns via 38. Outside battle, state 1 loads the next scene.
			if(GameMain.endingRequested)
			{
				setState((byte)15);
			}
			else if(GameMain.inBattle)
			{
				if(BattleScene.hideLevels)
				{
					GameMain.refillFighters();	
					setState((byte)38);
				}
				else
				{
					if(GameScreen.game.battle.isPartyDefeated())
					{						
						setState((byte)8);
					}
					else
					{
						setState((byte)38);
					}
				}
			}
			else
			{
				setState((byte)1);
			}
		}					
		// The increment runs after setState has zeroed index, so the next state starts its first
		// paint with index 1.
		++index;
	}
	
	static boolean fadeTransition()
	{
		// There is one column per fadeCellSize pixels across the 240-pixel width, plus one. fadeCellSize must
		// not be zero. Column i starts shrinking i steps after column 0, and its width falls by 3
		// per step from 12.
		byte stripCount = (byte)(screenWidth / fadeCellSize + 1);				
		int increase = 3;
		// With fadeCellSize 15 there are 17 columns, and the loop runs while fadeStep is at most
		// 15 / 3 + 17 = 22. That is 23 paints of drawing, and the 24th call reports completion.
		if(fadeStep <= fadeCellSize / increase + stripCount)
		{
			for(int i = 0; i < stripCount; ++i)
			{
				if(fadeStep >= i)
				{										
					// Once a column starts, it moves 3 pixels right and loses 3 pixels of width
					// per step, from 12 down to 0 after four steps. Columns that have not started
					// stay fully black, so the screen is uncovered from left to right.
					SceneRenderer.queueBox((byte)1, (fadeStep - i) * increase + fadeCellSize * i + MapScene.scrollX,
							MapScene.scrollY, Math.max(0, 12 - 3 * (fadeStep - i)), screenHeight, true, SceneRenderer.TOP, 0, 9999);
				}
				else
				{
					SceneRenderer.queueBox((byte)1, fadeCellSize * i + MapScene.scrollX, MapScene.scrollY, fadeCellSize, screenHeight, true, SceneRenderer.TOP, 0, 9999);
				}
			}							
			++fadeStep;
		}
		else
		{
			// Completion resets fadeStep for the next transition and clears GameMain.showOverlay.
			fadeStep = 0;
			GameMain.showOverlay = false;
			return true;
		}
		
		return false;
	}
	
	private void drawScroll()
	{						
		if(noticeLines == null) return;
		
		// Panel height is 4 plus 20 pixels per line, centred on y 160.
		int lineCount = noticeLines.length;
		int h = 4 + lineCount * 20, ty = 0;
		// Horizontal offset per step. The notice enters from the right over steps 0-2, rests at 0
		// for steps 3-11, and leaves to the left over steps 12-14; the slide ends when the step
		// reaches 15.
		int[] slideOffsets = new int[]{120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240};
		
		drawPanel(slideOffsets[Math.min(scrollStep, slideOffsets.length - 1)] + MapScene.scrollX, 
				160 - h / 2 + MapScene.scrollY, screenWidth, h, 9999);
		for(int i = 0; i < lineCount; ++i)
		{			
			ty = 12 + i * 20;
			SceneRenderer.queueText((byte)4, noticeLines[i], 
					120 + slideOffsets[Math.min(scrollStep, slideOffsets.length - 1)] + MapScene.scrollX, 
					160 - h / 2 + ty + MapScene.scrollY, SceneRenderer.anchorCenter, 0x000000, 9999);
		}
		
		// In state 40 the step stays at 4, fully visible, until a key sets it to 10. That state is
		// entered through showMessages, which does not set noticeShowing, so keys still reach it.
		if(state == 40)
		{
			if(scrollStep >= 4 && scrollStep <= 4)
			{}
			else
			{
				++scrollStep;
			}
		}
		else
		{
			++scrollStep;
		}
		
		// Ending the slide clears noticeShowing, which also lets keys through again. A state-40
		// message then returns to the battle or the map.
		if(scrollStep >= slideOffsets.length - 1)
		{
			scrollStep = 0;
			noticeShowing = false;
			if(state == 40)
			{
				setState(GameMain.inBattle ? (byte)18 : (byte)7);
			}
		}
	}
	
	private static void openRecordStore()
	{
		try
		{
			// The store is created if it does not exist. A failure is only printed and leaves
			// archive unchanged.
			archive = RecordStore.openRecordStore("sg_jlqy", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void closeRecordStore()
	{
		try
		{
			archive.closeRecordStore();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveRecords()
	{											
		// Writes the purchase flags to record 3. If that record does not exist yet, the flags are
		// appended instead. The store is closed in every case.
		openRecordStore();		

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		
		try
		{
			dos.write(bufferBytes);						
			byte[] ret = os.toByteArray();
			// The record always holds the whole 20-byte array, matching what updateLoading reads
			// back.
			archive.setRecord(3, ret, 0, ret.length);
			
			os.close();
			dos.close();
		}
		catch(InvalidRecordIDException e)
		{
			try
			{
				archive.addRecord(bufferBytes, 0, bufferBytes.length);
			}
			catch(RecordStoreException _e)
			{
				System.out.println("writeSmsDB addRecord error!");
			}
		}	
		catch(Exception e){}finally
		{
			closeRecordStore();
		}
	}
	
	private static void finishPendingAction()
	{
		// Handles an offer that was declined or whose send failed. Offer 0 lowers each of the
		// first fighter's three equipment levels by one and reloads stats before the map. Battle
		// offers return to the battle, offer 10 goes through the fade-out (which checks for
		// defeat), and offers 2-8 return to the shop menu.
		switch(cacheSize)
		{
			case 0 :
				// This reduces the equipment levels by one with no check, so any caller expects
				// each level to be at least 1 here.
				GameMain.fighters[0].equipment[0][1]--;
				GameMain.fighters[0].equipment[1][1]--;
				GameMain.fighters[0].equipment[2][1]--;
				GameMain.fighters[0].loadStats();
				setState((byte)7);
			break;
			
			case 1 :
				setState((byte)7);
			break;
			
			case 9 :
				if(GameMain.inBattle)
				{
					setState((byte)18);
					game.battle.setState((byte)12);
				}
				else
				{
					setState((byte)34);
				}
			break;
			
			case 10 :
				setState((byte)13);
			break;
			
			case 11 :
				setState((byte)18);
			break;
			
			case 12 :
				setState((byte)7);
			break;
			
			default :
				setState((byte)98);
			break;
		}
	}
	
	private void flushSprites(Graphics g)
	{
		// insertion sort of the queued draw calls by depth
		for (int i = 1; i < SceneRenderer.queueCount; ++i)
		{
			// A strict comparison leaves equal depths in queue order, so later calls on the same
			// layer are drawn on top. Depths 5, 1, 5 render as the second call, then the first,
			// then the third.
			if(SceneRenderer.depth[SceneRenderer.queueOrder[i]] < SceneRenderer.depth[SceneRenderer.queueOrder[i - 1]])
			{				
				int temp = SceneRenderer.queueOrder[i];
				int j = i - 1;
				do
				{
					SceneRenderer.queueOrder[j + 1] = SceneRenderer.queueOrder[j];
				}while(--j >= 0 && SceneRenderer.depth[temp] < SceneRenderer.depth[SceneRenderer.queueOrder[j]]);
				SceneRenderer.queueOrder[j + 1] = temp;
			}
		}
		
		for (int i = 0; i < SceneRenderer.queueCount; ++i)
		{								
			// Renders in sorted depth order, so a call's position in the queue matters only
			// between calls of equal depth.
			SceneRenderer.renderQueued(g, SceneRenderer.queueOrder[i]);
		}
		
		// Emptying the queue here means each paint starts with no leftover draw calls.
		SceneRenderer.queueCount = 0;
	}
	
	private void drawTabs(int x, int y, int type, int cond, int layer)
	{
		// Two 30x18 buttons, at x + 85 and x + 125. The highlight box follows confirmIndex.
		for (int i = 0; i < 2; ++i)
		{
			drawOutline(x + 85 + i * 40, y, layer);
		}
		SceneRenderer.queueBox((byte)1, x + 85 + 2 + confirmIndex * 40, y + 2, 26, 14, true, SceneRenderer.TOP, 0xf5fb, layer);			

		// cond swaps which button gets label row 33. In state 27 it sits on index 1, the discard
		// action, and in states 33 and 35 on index 0, the confirm action, so that label always
		// marks the button that acts.
		SceneRenderer.queueImageRegion(281, x + 85 + 3, y + 3, 0, cond == 0 ? 33 : 0, 23, 11, SceneRenderer.TOP, (byte)0, layer);
		SceneRenderer.queueImageRegion(281, x + 85 + 3 + 40, y + 3, 0, cond == 0 ? 0 : 33, 23, 11, SceneRenderer.TOP, (byte)0, layer);
		
	}
	
	private void extractSoul(int x, int y, Creature creature, int layer)
	{
		// Runs the progress bar and then extracts once. The extraction item was already checked by
		// canExtractSoul before state 53.
		if(drawProgress(x, y, "夺魂中", 10))
		{
			int pearlSlot = findSoulPearlIndex();
			GameMain.consumeBagItem(pearlSlot, 1, (byte)21, false);
									
			// The soul returns to the bag as a new row of count 1 with flag 1, the form
			// collectSoulItems accepts.
			GameMain.addToBag(new byte[]{1, 1, creature.equipment[equipSlot][2]}, GameMain.bag);
			// The message reads the soul's item name before byte [2] is cleared on the next line.
			setScrollText(new String[]{"得到" + GameMain.items[creature.equipment[equipSlot][2]].name + "X1"});
			creature.equipment[equipSlot][2] = 0;
			
			creature.loadStats();						
			setState((byte)21);		
		}
	}
	
	private void tryLevelUp(Creature creature, int x, int y, int layer)
	{		
		// Runs the progress bar, then raises the level once. At the level cap it offers the
		// level-cap purchase instead.
		if(drawProgress(x, y, "升级中", 10))
		{
			if(creature.level < Creature.MAX_LEVEL)
			{
				// Experience is paid from the current nextLevelExp before the level changes.
				// loadStats below recomputes the derived values for the new level.
				creature.exp -= creature.nextLevelExp;	
				creature.level++;
				// The level never exceeds Creature.MAX_LEVEL.
				creature.level = (byte)Math.min(creature.level, Creature.MAX_LEVEL);
				
				// A skill tied to the new level is granted and announced together with the
				// level-up. Otherwise only the level is announced.
				if(GameMain.pickSkill(creature) != -1)
				{
					final byte skillId = GameMain.pickSkill(creature);
					GameMain.grantSkill(creature, skillId);						
					setScrollText(new String[]{creature.name + "提升到" + creature.level + "级", creature.name + "学会" + GameMain.skills[skillId].name});
					for(int i = 0; i < creature.skillIds.length; ++i)
					{
						System.out.println(i + " : " + creature.skillIds[i]);
					}
				}	
				else
				{
					setScrollText(new String[]{creature.name + "提升到" + creature.level + "级"});
				}
				
				creature.loadStats();
				// The refill follows loadStats so it uses the new maxima.
				creature.hpNow = creature.hpMax;		
				creature.spiritNow = creature.spiritMax;																				
				setState((byte)25);
			}									
			else
			{
				// At the cap, queueSlot opens the purchase page for offer 1 if it has not been
				// bought.
				queueSlot(1);
			}
		}		
	}

	public static void showMessages(String[] msg)
	{
		// Unlike setScrollText, this replaces any current notice and switches to state 40, which
		// holds the message until a key is pressed.
		scrollStep = 0;
		noticeLines = msg;
		setState((byte)40);
	}

	private static void drawScrollBar(int x, int y, int cur, int total, int layer)
	{
		// The thumb moves over 68 pixels of the 80-pixel track, and the last row pins it to the
		// bottom. With 8 rows, row 3 puts it at 68 / 7 * 3 = 27. total must be at least 2.
		int step = 68 / (total - 1);
		int end = cur == total - 1 ? 68 : step * cur;
		
		SceneRenderer.queueBox((byte)1, x, y, 3, 80, true, SceneRenderer.TOP, 0x443e, layer);
		SceneRenderer.queueBox((byte)1, x, y + end, 3, 12, true, SceneRenderer.TOP, 0xffcc, layer);
	}
	
	private void drawTrainInfo(Creature creature, int x, int y, int layer)
	{
		// The current skill's name and cost are shown, while the description comes from the next
		// id, which is what training turns the skill into.
		int cost = GameMain.skills[creature.skillIds[skillSlot]].trainCost;
		String name = GameMain.skills[creature.skillIds[skillSlot]].name;
		// Training turns the skill into id + 1, the next grade, so that grade's description is shown.
		String[] desc = splitText(GameMain.skills[creature.skillIds[skillSlot] + 1].description, 9);
		
		// Layout is a title, the description rows, the cost label and then the cost, so there are
		// desc.length + 3 lines.
		String[] lines = new String[desc.length + 3];
		lines[0] = "修炼【" + name + "】";
		for(int i = 0; i < desc.length; ++i)
		{
			lines[i + 1] = desc[i];
		}
		lines[desc.length + 1] = "需要修为";
		lines[desc.length + 2] = cost + "点";
		
		// description lines in red, title and cost lines in the default colour
		int[] colors = new int[lines.length];
		for(int i = 0; i < colors.length; ++i)
		{
			if(i != 0 && i != colors.length - 1 && i != colors.length - 2)
			{
				colors[i] = 0xff0000;
			}
			else
			{
				colors[i] = 0xfff8a9;
			}
		}
		
		drawInfoPanel(x, y, lines, colors, 1);
	}
	

	// ---------------------------------------------------------------------------------------------
	// setState and the UI primitives; skills, party list, bag header, crafting, save slots, choice box, dialog box, help pages
	// ---------------------------------------------------------------------------------------------

	public final void showMessage(String text) {
		// A single-line banner at the top of the screen on layer 9999, above all other content.
		drawPanel(MapScene.scrollX + 36, MapScene.scrollY + 5, 168, 30, 9999);
		SceneRenderer.queueText((byte) 4, text, MapScene.scrollX + 120, MapScene.scrollY + 17, SceneRenderer.anchorCenter, 0, 9999);
    }

	private static void drawPageKeyHint(int tab, int x, int y, int layerId) {
		// The hint alternates between two 12-pixel cells every three paints (animFrame % 6 > 2).
		SceneRenderer.queueImageRegion(189, x - 6, y, animFrame % 6 > 2 ? 0 : 12, 13, 12, 13, SceneRenderer.BOTTOM, (byte) 0, layerId);
    }

    public static void drawPanel(int x, int y, int width, int height, int layerId) {
		// Filled light box, dark outline, and a second light outline inset 2 pixels, all on one
		// layer.
		SceneRenderer.queueBox((byte) 1, x, y, width, height, true, SceneRenderer.TOP, 15062383, layerId);
		SceneRenderer.queueBox((byte) 1, x, y, width, height, false, SceneRenderer.TOP, 8086284, layerId);
		SceneRenderer.queueBox((byte) 1, x + 2, y + 2, width - 4, height - 4, false, SceneRenderer.TOP, 16774288, layerId);
    }

	private void drawSkillsPage(Creature creature, int startX, int startY, int layer) {

        drawBackground();

		// The panel is queued before the list, but both use the same layer, so queue order sets
		// which is on top.
		drawSkillPanel(creature, startX + 32, startY + 58, 1);

        drawSkillList(creature, startX + 32, startY + 58, 1);

        if (game.partyIndices.length > 1) {
            drawSelector(startX + 32 + 5, startY + 58 + 71, SceneRenderer.LEFT, 1);
            drawSelector(startX + 32 + 58, startY + 58 + 71, SceneRenderer.RIGHT, 1);
        }
    }

	private static void drawCaptions(String left, String right) {
        // A null string skips that side. The left caption is bottom-left aligned and the right one
        // bottom-right aligned at the screen corners.
        if (left != null) {
			SceneRenderer.queueText((byte) 4, left, MapScene.scrollX +
				2, MapScene.scrollY + screenHeight - 2, SceneRenderer.BOTTOM, 16775337, 500);
        }
        if (right != null) {
			SceneRenderer.queueText((byte) 4, right, MapScene.scrollX + screenWidth - 2, MapScene.scrollY + screenHeight - 2, 40, 16775337, 500);
        }
    }

	private static void drawSelector(int x, int y, int dir, int layerId) {
		int xOffset, yOffset;

		// directions 1 and 3 are horizontal, the others vertical
		if (dir == SceneRenderer.LEFT || dir == SceneRenderer.RIGHT) {
			// Horizontal arrows nudge 1 pixel outward on two of every four paints. RIGHT reuses
			// the LEFT image with transform 1.
			xOffset = (animFrame % 4 < 2) ? ((dir == SceneRenderer.LEFT) ? -1 : 1) : 0;
			SceneRenderer.queueImageRegion(174, x - 5 + xOffset, y + 5, 13, 1, 10, 11, SceneRenderer.BOTTOM, (dir == SceneRenderer.LEFT) ? (byte) 0 : (byte) 1, layerId);
			return;
		}

		x -= 5;
		y += 5;

		if(animFrame % 4 < 2) {
			yOffset = (dir == SceneRenderer.UP ? -1 : 1);
		}else {
			yOffset = 0;
		}

		// Vertical arrows come from image 264. UP uses transform 0 and every other direction
		// transform 2.
		SceneRenderer.queueImageRegion(264, x, y + yOffset, 10, 0, 11, 11, SceneRenderer.BOTTOM, (dir == SceneRenderer.UP) ? (byte) 0 : (byte) 2, layerId);
	}


	private void drawRoleList(int startX, int startY, int layer) {
		drawBackground();

        drawFrame(startX + 32, startY + 58, 176, 204, 17470, 15062383, 1);

		// One 130x58 panel per party member, 60 pixels apart, each with portrait, level, the three
		// vital bars and an exp gauge.
		for(int i = 0; i < game.partyIndices.length; i++) {
	        int x = startX + 32 + 3;
	        int y = startY + 58 + 3 + 60 * i;
			Creature creature = game.fighters[game.partyIndices[i]];

			drawPanel(x, y, 130, 58, 1);

			drawRoleBadge(x+3, y+4, creature, 1);

			// Level label row 52 of image 272, followed by the level number.
			SceneRenderer.queueImageRegion(272, x+62, y+4, 0, 52, 39, 13, SceneRenderer.TOP, (byte)0, 1);

			SceneRenderer.queueNumber(creature.level, 285, x+98, y+15, 8, 10, 1, 1, 1);

			drawVitals(creature, x + 60, y + 21, 1);

			// gauge filled in proportion to exp / nextLevelExp
			SceneRenderer.queueImageRegion(267, x + 115, y + 4, 0, 0, 9, 50, SceneRenderer.TOP, (byte)0, 1);
			// The filled height is exp over nextLevelExp scaled to 46 px, clamped so it never
			// exceeds the gauge. For example, exp 30 and nextLevelExp 60 fill 23 px, cut from
			// source y 23. nextLevelExp must be above zero.
			SceneRenderer.queueImageRegion(267, x + 117, y + 52, 9, 46 - Math.min(creature.exp, creature.nextLevelExp) * 46 / creature.nextLevelExp, 5, Math.min(creature.exp, creature.nextLevelExp) * 46 / creature.nextLevelExp, SceneRenderer.BOTTOM, (byte)0, 1);

		}

		// Each menu row is 15 px. Six rows need 96 px and seven need 111 px, so the panel grows
		// when featureLevel is above 3.
		drawPanel(startX + 32 + 135, startY + 58 + 3, 38, featureLevel > 3 ? 111 : 96 , 1);

		if(featureLevel > 3) {
			// Above featureLevel 3, entry 6 is inserted before entry 5, adding one menu row.
			menuOrder = new byte[] {0, 1, 2, 3, 4, 6, 5};
		}else {
			menuOrder = new byte[] {0, 1, 2, 3, 4, 5};
		}

		for (int i = 0; i < game.partyIndices.length; i++) {

			// Each mark is drawn if any member qualifies. All members draw at the same spot, so
			// one qualifying member is enough to show it.
			if(game.canLevelUp(game.fighters[game.partyIndices[i]])) {
				// Each status icon cycles through three cells of iconRegions: 0–2 for a possible level-up, 3–5
				// via equipMarkFrames and 6–8 via skillMarkFrames. They are drawn beside menu rows 0, 2 and
				// 3.
				SceneRenderer.queueImageFromData(276, startX + 32 + 141,startY+58+7, iconRegions[animFrame % 3], SceneRenderer.TOP, (byte)0, 2);
			}
			if(game.canUpgradeEquipment(game.fighters[game.partyIndices[i]])) {
				SceneRenderer.queueImageFromData(276, startX + 32 + 141, startY+58+7 + 30, iconRegions[equipMarkFrames[animFrame % 3]], SceneRenderer.TOP, (byte)0, 2);
			}
			if(game.canTrainSkill(game.fighters[game.partyIndices[i]])) {
				SceneRenderer.queueImageFromData(276, startX + 32 + 141, startY+58+7 + 45, iconRegions[skillMarkFrames[animFrame % 3]], SceneRenderer.TOP, (byte)0, 2);
			}
		}

		// Each menu row draws icon menuOrder[i] from image 274, the same sheet the page banners
		// use.
		for(int i = 0; i < menuOrder.length; i++) {
			SceneRenderer.queueImageRegion(274, startX + 32 + 141,startY+58+7 +(i*15), 0, 0 + ((menuOrder[i] )*13), 26, 13, SceneRenderer.TOP, (byte)0, 1);
		}

		// The selection frame follows menuIndex in 15 px steps.
		drawCorners(startX + 32 + 136, startY + 58 + 6 + (15 * menuIndex), 36, 15, 1, true);
		// Gold is drawn under the frame, at the same spot as in the inventory pages.
		drawGold(startX + 32 + 56, startY + 58 + 202, 1);
        drawSoftKeys(0, 1, true);
	}

	private void drawBagPage(int startX, int startY, int titleId, int layer) {
        // The bag page is the shared inventory grid over game.bag with a caller-chosen banner
        // title: 1 for using items and 7 for selling.
        drawInventory(startX + 32, startY + 58, game.bag, 2);
		drawBanner(startY + 58  + 3, titleId, 2);
	}

	static void drawBanner(int y, int titleId, int layerId) {
		// The banner is two halves of image 279, the second mirrored, with the title drawn as two
		// 13x13 glyph cells from row titleId of image 274.
		SceneRenderer.queueImage(279, MapScene.scrollX + 120 - 84, y, SceneRenderer.TOP, (byte) 0, layerId);
		SceneRenderer.queueImage(279, MapScene.scrollX + 120, y, SceneRenderer.TOP, (byte) 1, layerId);
		SceneRenderer.queueImageRegion(274, MapScene.scrollX + 120 - 20, y + 3, 0, titleId * 13, 13, 13, SceneRenderer.TOP, (byte) 0, layerId);
		SceneRenderer.queueImageRegion(274, MapScene.scrollX + 120 + 7, y + 3, 13, titleId * 13, 13, 13, SceneRenderer.TOP, (byte) 0, layerId);
    }


	private static void drawBadge(int x, int y, int kind, int numOffsetX, int badgeNum, int layerId) {
		// Icon and label come from images 283 and 282 at column kind. The value is drawn
		// numOffsetX pixels to the right.
		SceneRenderer.queueImageRegion(283, x + 0, y + 0, kind * 14, 0, 14, 12, SceneRenderer.TOP, (byte) 0, layerId);
		SceneRenderer.queueImageRegion(282, x + 17, y - 1, kind * 13, 0, 13, 13, SceneRenderer.TOP, (byte) 0, layerId);
		SceneRenderer.queueNumber(badgeNum, 286, x + numOffsetX, y + 10, 5, 8, 1, 1, layerId);
	}

	private static void drawUpgradeMark(int x, int y, int layerId) {
		// Four 17-pixel frames cycled by animFrame % 4.
		SceneRenderer.queueImageRegion(280, x, y, animFrame % 4 * 17, 0, 17, 15, SceneRenderer.BOTTOM, (byte) 0, layerId);
	}

	private static void drawStats(int x, int y, int kind, int current, int max, int layerId) {
		SceneRenderer.queueImageRegion(270, x, y + 1, 0, 0, 84, 11, SceneRenderer.TOP, (byte) 0, layerId);
		// Bar fill is current * 80 / max, using colour row 11 + kind * 7. For example 30 HP of 120
		// fills 20 pixels. max must be above zero.
		SceneRenderer.queueImageRegion(270, x + 2, y + 3, 0, 11 + (kind * 7), current * 80 / max, 7, SceneRenderer.TOP, (byte) 0, layerId);
		SceneRenderer.queueImageRegion(287, x + 42 - 3, y + 3, 60, 0, 6, 7, SceneRenderer.TOP, (byte) 0, layerId);

		SceneRenderer.queueNumber(current, 287, x + 32, y + 10, 6, 7, 0, 1, layerId);
		SceneRenderer.queueNumber(max, 287, x + 46, y + 10, 6, 7, 0, 3, layerId);
	}



	private void drawCraftingList(int startX, int startY, int layer) {
        // Crafting list on layer 10, with each recipe drawn as a 38x14 name cell from image 172.
        drawFrame(startX + 32, startY + 58, 176, 204, 17470, 15062383, 10);

        drawBanner(startY + 58 + 3, 6, 10);
		/*
		 * Inner panel
		 */
		drawPanel(startX + 32 +  43, startY + 58 + 24, 90, 168, 10);

		// Detail cursor
		SceneRenderer.queueBox((byte) 1, startX + 32 + 88 - 39, startY + 58 + 28 + recipeIndex * 16, 82, 17, true, SceneRenderer.TOP, 17470, 10);

		for (int i = 0; i < game.knownRecipes.length; i++) {
			// A recipe not yet learned draws row 10 of the strip, the unknown entry. A learned one draws row i.
			SceneRenderer.queueImageRegion(172, startX + 32 + 88 - 19, startY + 58 + 30 + i * 16,   0, game.knownRecipes[i] == 0 ? 10 * 14 : i * 14, 38, 14, SceneRenderer.TOP, (byte)0, 10);
		}

		drawCorners(startX + 32 + 88 - 40, startY + 58 + 29 + recipeIndex * 16, 80, 15, 10 , true);
        drawSoftKeys(0, 1, true);
	}

	private void drawGaugeRow(int x, int y, int col, int current, int max, int layerId) {
		// Icon and label are drawn like drawBadge's, then a value bar. Everything is queued on
		// layer 1.
		SceneRenderer.queueImageRegion(283, x, y, col * 14, 0, 14, 12, SceneRenderer.TOP, (byte) 0, 1);
		SceneRenderer.queueImageRegion(282, x + 17, y - 1, col * 13, 0, 13, 13, SceneRenderer.TOP, (byte) 0, 1);
        drawStats(x + 42, y + 1, col, current, max, 1);
    }




	/*
	 * Set State
	 */
	public static void setState(byte newState) {
		// Every screen change clears index, isDetail and pageIndex and stores the old state in
		// backState. Code that assigns state directly, such as the pause handling and hideNotify,
		// keeps index and backState unchanged.
		index = 0;
		backState = state;
		state = newState;
		isDetail = false;
		pageIndex = 0;
	}


	private void drawRecipe(int startX, int startY, int layer) {
		// A recipe row holds the product id at [0], followed by (ingredient id, amount) pairs.
		byte productId = GameData.recipes[recipeIndex][0];
		String productName = game.items[productId].name;

		byte[] recipe = GameData.recipes[recipeIndex];

		// after the product, ingredients are stored as (item, amount) pairs
		int pos = 1;
		int ingredientCount = (recipe.length - 1) / 2;

		String[] lines = new String[ingredientCount + 3];
		lines[0] = (new StringBuffer("炼化")).append(productName).toString();
		lines[1] = game.describeItemEffect(productId);
		lines[2] = "需要：";
		int line;

		for (line = 3; pos < ingredientCount * 2; ++line) {
			byte itemId = recipe[pos];
			byte amount = recipe[pos + 1];
			lines[line] = (new StringBuffer()).append(game.items[itemId].name).append("X").append(amount).toString();
			pos += 2;
		}

		drawInfoPanel(startX, startY, lines, null, 10);
	}


	private static void drawGold(int x, int y, int layerId) {
		// Gold icon from image 177 followed by the amount in the digit strip of image 285.
		SceneRenderer.queueImage(177, x, y, SceneRenderer.BOTTOM, (byte) 0, layerId);
		SceneRenderer.queueNumber(game.gold, 285, x + 16, y - 1, 8, 10, 0, 3, layerId);
	}

	// 检查注灵条件
	private boolean canInfuse(Creature creature) {
		boolean available = false;

		int level = creature.equipment[equipSlot][1];
		int expRequired = getInfuseCost(level);
		// Both the required experience and a stone of matching grade must be present. The message
		// shows level + 1 as the grade.
		if(creature.exp < expRequired) {
			setScrollText(new String[] { "角色修为不够！"});
		}else {
			if(findSpiritStoneSlot(level) == -1) {
				setScrollText(new String[] { "缺少" + (level +1) + "级灵石！"});
			}else {
				available = true;
			}
		}
		return available;
	}




	/**
	 * Returns from battle to the map (state 38): fighters are updated, the camera is centred on
	 * the active NPC, fallen fighters are revived with 1 HP, walking and flying are reset, and the
	 * map fades in through state 12.
	 */
	private void refresh() {

		game.updateFighters();
		// Requests a collection after the battle data is released. This is only a hint to the VM.
		System.gc();
		GameMain.inBattle = false;
		MapScene.scrollX = game.view.clampX(game.npcs[game.activeIndex].x + 8);
		MapScene.scrollY = game.view.clampY(game.npcs[game.activeIndex].y - 8);

        // encounterBattle must be read before it is cleared further down, so the music only restarts
        // after a battle that a map object started.
        if (game.encounterBattle) {
			MusicPlayer.play(MapScene.bgmId, -1);
    	}


		for(int i = 0; i < game.fighters.length; i++) {
			// A fighter at 0 HP or below leaves battle with 1 HP, so none start the map dead.
			if(game.fighters[i].hpNow <= 0) {
				game.fighters[i].hpNow = 1;
			}
		}
		game.restoreWalkingSprite();
		game.flying = false;
		game.encounterBattle = false;
		setState((byte) 12);
	}


	private static void drawHighlight(int x, int y, int layerId) {
		// Rounded 158x62 info area, filled and then outlined on one layer.
		SceneRenderer.queueRect((byte) 0, x + 0, y + 0, 158, 62, 4, 4, true, SceneRenderer.TOP, 12825423, layerId);
		SceneRenderer.queueRect((byte) 0, x + 0, y + 0, 158, 62, 4, 4, false, SceneRenderer.TOP, 8615979, layerId);
	}

	private static void drawOutline(int x, int y, int layerId) {
		// Three nested fills (black, dark and light) give the 30x18 button its edge.
		SceneRenderer.queueBox((byte) 1, x, y, 30, 18, true, SceneRenderer.TOP, 0, layerId);
		SceneRenderer.queueBox((byte) 1, x + 1, y + 1, 28, 16, true, SceneRenderer.TOP, 11631129, layerId);
		SceneRenderer.queueBox((byte) 1, x + 2, y + 2, 26, 14, true, SceneRenderer.TOP, 12825423, layerId);
	}


	private void drawTeam(int startX, int startY, int layer) {
		// The selected bag item's kind decides the targeting. Panels are 40 pixels apart and
		// centred vertically, for example 3 members start at y 100.
		byte kind = game.items[game.bag[cellIndex][2]].kind;
        int panelTop = (screenHeight - game.partyIndices.length * 40) / 2;
		for (int i = 0; i < game.partyIndices.length; i++) {
            drawPanel(startX + 45, startY + panelTop + i * 40, 150, 40, 10);
			SceneRenderer.queueImageRegion(272, startX + 45 + 7, startY + panelTop + 6 + i * 40, 0, game.fighters[game.partyIndices[i]].kind * 13, 37, 13, SceneRenderer.TOP, (byte) 0, 10);
			SceneRenderer.queueImageRegion(272, startX + 45 + 4, startY + panelTop + 22 + i * 40, 0, 52, 37, 13, SceneRenderer.TOP, (byte) 0, 10);
			SceneRenderer.queueNumber(game.fighters[game.partyIndices[i]].level, 285, startX + 45 + 39, startY + panelTop + 34 + i * 40, 8, 10, 1, 1, 10);
            drawStats(startX + 45 + 55, startY + panelTop + 4 + i * 40, 1, game.fighters[game.partyIndices[i]].hpNow, game.fighters[game.partyIndices[i]].hpMax, 10);
            drawStats(startX + 45 + 55, startY + panelTop + 15 + i * 40, 2, game.fighters[game.partyIndices[i]].spiritNow, game.fighters[game.partyIndices[i]].spiritMax, 10);
            drawStats(startX + 45 + 55, startY + panelTop + 26 + i * 40, 3, game.fighters[game.partyIndices[i]].qiNow, game.fighters[game.partyIndices[i]].qiMax, 10);
        }
		// kind 1 targets the selected member, kind 2 the whole party
		if(kind == 1) {
			drawCorners(startX + 45, startY + panelTop + charIndex*40, 150, 40, 10 , true);
		}else if(kind == 2) {
			for (int i = 0; i < game.partyIndices.length; i++) {
				drawCorners(startX + 45, startY + panelTop + i*40, 150, 40, 10 , true);
			}
		}

		if(actionDone && kind != 1 && kind == 2) {
			for (int i = 0; i < game.partyIndices.length; i++) {
			}
		}
		// Set by confirm in state 28. useItemOn clears it, so the item is applied once to the
		// chosen member, or once to each member for party items.
		if(actionDone) {
			if(kind == 1) {
				useItemOn(game.fighters[game.partyIndices[charIndex]], game.items[game.bag[cellIndex][2]]);
			}else if(kind == 2) {
				for (int i = 0; i < game.partyIndices.length; i++) {
					useItemOn(game.fighters[game.partyIndices[i]], game.items[game.bag[cellIndex][2]]);
				}
			}
		}
	}



	private void drawArchives(int startX, int startY, int layer) {
		// Save or load slot list (states 11 and 41). While saving, the progress box drives
		// saveSlot once per paint.
		drawBackground();
        drawFrame(startX + 32, startY + 58, 176, 204, 17470, 15062383, 10);

        for(int i = 0; i < archiveCount; i++) {
            drawPanel(startX + 32 + 4, startY + 58 + 5 + i * 98, 168, 96, 10);

            // A non-zero day marks a used slot. It shows up to the saved party's portraits with
            // levels and the save time, while an empty slot shows its number and an empty label.
            if(archiveDates[i][1] != 0) {
            	for(int j = 0; j < archiveRoles[i].length; j++) {
            		Creature creature = game.fighters[archiveRoles[i][j]];
            		drawRoleBadge(startX + 32 + 8 + (j * (54)), startY+58 + 10 + ((i * 98)), creature, 10);
					SceneRenderer.queueImageRegion(272, startX + 32 + 10 + (j * 54), startY+58+62 + ((i * 98)), 0, 52, 39, 13, SceneRenderer.TOP, (byte) 0, 10);
					SceneRenderer.queueNumber(archiveLevels[i][j], 285, startX + 32 + 47 + (j * 54), startY+58+74 + ((i * 98)), 8, 10, 1, 1, 10);
            	}

				SceneRenderer.queueTextOutlined((byte) 4, new StringBuffer().append(archiveDates[i][0]).append("月").append(archiveDates[i][1]).append("日").append(archiveDates[i][2]).append("时").append(archiveDates[i][3]).append("分").toString(), startX + 32 + 12, startY + 58 + 98 + ((i) * 98), SceneRenderer.BOTTOM, 14654, 16760832, 10);
            }else {
				SceneRenderer.queueTextOutlined((byte) 4, new StringBuffer("存档").append(i).append("： 空").toString(), startX + 32 + 12, startY + 58 + 32 + ((i) * 98), SceneRenderer.BOTTOM, 14654, 16760832, 10);
            }
        }

        // The cursor frames the whole 168x96 slot panel, 98 pixels per slot.
        drawCorners(startX + 32 + 4, startY + 58 + 5 + ((archiveSelected) * 98), 168, 96, 10 , true);

        if(saving) {
            drawPanel(startX + 70, startY + 140, 100, 40, 11);
			SceneRenderer.queueText((byte) 4, "保存中", startX+70+50, startY+140+14, SceneRenderer.anchorCenter, 0, 11);
            // The progress bar is saveStep eighths of 80 px, so phase 4 draws 40 px.
			SceneRenderer.queueBox((byte) 1, startX+70+10, startY+140+40-6, (saveStep*80/8), 3, true, SceneRenderer.TOP, 16711680, 11);
			SceneRenderer.queueBox((byte)1, startX+70+10, startY+140+40-6, 80, 3, false, SceneRenderer.TOP, 0, 11);

            // Runs one save step per paint. On completion the step and flag are reset here and the
            // success notice is shown.
            if(saveSlot(archiveSelected)) {
            	saveStep = 0;
            	saving = false;
            	setScrollText(new String[]{"保存成功！"});
            }
        }

        drawSoftKeys(0, 1, false);
	}


	private void drawChoiceBox(int startX, int startY, int layer) {
        String[] options = menuItems;
        // Box width is seven lineHeight cells plus 4, and height is one lineHeight per option,
        // centred on the screen.
        int optWidth = lineHeight * 7 + 4;
        int optHeight = options.length * lineHeight + 4;
        int box_x = (screenWidth - optWidth) / 2;
        int box_y = (screenHeight - optHeight) / 2;
        drawPanel(startX + box_x, startY + box_y, optWidth, optHeight, 0x12C0);
		SceneRenderer.queueBox((byte) 1, startX + box_x + 2, startY + box_y + 2 + (selectedIndex * lineHeight), optWidth - 4, lineHeight, true, SceneRenderer.TOP, 150095, 0x12C0);
        for (int i = 0; i < options.length; i++) {
			SceneRenderer.queueText((byte) 4, options[i], startX + box_x + optWidth / 2, startY + box_y + 2 + lineHeight / 2 + (i * lineHeight), SceneRenderer.anchorCenter, i == selectedIndex ? 16760832 : 0, 0x12C0);
        }
        // The string "null" means no hint. Otherwise it is wrapped every 10 characters in the
        // dialog frame at the bottom.
        if(!hint.equals("null")) {
        	drawDialogFrame(startX, startY + screenHeight, 0x12C0);
    		int textX = startX + 10;
    		int textY = startY + screenHeight - 54 + lineHeight / 2;
    		int row = 0;
            int len = hint.length();
            int start = 0;
            // wrap the hint every 10 characters
            do {
                int end = Math.min(start + 10, len);
				SceneRenderer.queueTextOutlined((byte) 4, hint.substring(start, end), textX, textY + (row++) * 22, SceneRenderer.BOTTOM, 3091200, 16777104, 0x12C0);
                start = end;
            } while(start < len);

        }
	}

	private static void drawDialogFrame(int x, int y, int layerId) {
		// The dialog frame is two halves of image 16, the second mirrored, filling the bottom 66
		// pixels.
		SceneRenderer.queueImage(16, x, y - 66, SceneRenderer.TOP, (byte) 0, layerId);
		SceneRenderer.queueImage(16, x + 120, y - 66, SceneRenderer.TOP, (byte) 1, layerId);
	}

	private static void drawDialogBox(int startX, int startY, int layer) {
		int endIndex = charStrings.length;
        if (confirmed) {
            confirmed = false;
            // A confirm after the whole text is revealed closes the dialog, clears the NPC flags
            // and returns to the map (state 7).
            if (revealEnd >= endIndex) {
            	game.clearNpcFlags();
	            setState((byte) 7);
	            return;

            }
            // A confirm while the page is still revealing shows the whole page at once. A confirm
            // on a fully shown page moves pageStart on to the next 20 characters, which is two
            // rows of 10.
            if (revealEnd < pageStart + 20) {
                revealEnd = Math.min(pageStart + 20, endIndex);
            } else {
                pageStart = revealEnd;
            }
        }

        drawDialogFrame(startX, startY + screenHeight, 0x1388);

        int textX = startX + 6;
        int titleY = startY + screenHeight - 34 + lineHeight / 2;

        // The string "null" hides the name line, which sits one row above the text.
        if (!speakerName.equals("null")) {
			SceneRenderer.queueTextOutlined((byte) 4, speakerName, textX, titleY - 20, SceneRenderer.BOTTOM, 3091200, 16777104, 0x1389);
        }

        int textY;
        short id;
        if (portraitIndex != -1) {
        	id = GameMain.findImageIndex(new StringBuffer("head").append(portraitIndex).toString());
        	// textY is reused here as the portrait's x offset. portraitSide 0 places it at 2, and
        	// anything else right-aligns it so it ends at 238.
			textY = portraitSide == 0 ? 2 : 238 - SceneRenderer.getImage(id).getWidth();
			SceneRenderer.queueImage(id, startX + textY, startY + screenHeight - 67, SceneRenderer.BOTTOM, portraitSide == 0 ? (byte) 0 : (byte) 1, 0x1388);
        }
        // rows of 10 characters, revealed one character per call
        int lineIndexStart = pageStart;
        int lineIndexEnd;
        // Rows of up to 10 characters, 20 pixels apart, stopping at revealEnd, so a partly
        // revealed page shows its rows growing.
        for(textY = 0; lineIndexStart < revealEnd; ++textY) {
            lineIndexEnd = Math.min(lineIndexStart + 10, revealEnd);
            for(int i = lineIndexStart; i < lineIndexEnd; ++i) {
                // Code 'A' characters are drawn plain. Any other code is drawn outlined in black
                // with colorForCode's colour.
                if (charColors[i] != 'A') {
					SceneRenderer.queueTextOutlined((byte) 4, charStrings[i], textX + (i - lineIndexStart) * lineHeight, titleY + textY * 20, SceneRenderer.BOTTOM, 0, colorForCode(charColors[i]), 0x1388);
                } else {
					SceneRenderer.queueText((byte) 4, charStrings[i], textX + (i - lineIndexStart) * lineHeight, titleY + textY * 20, SceneRenderer.BOTTOM, colorForCode('A'), 0x1388);
                }
            }

            lineIndexStart = lineIndexEnd;
        }

        // Reveals one more character per paint until the page of 20 characters or the text is
        // complete.
        if (revealEnd < Math.min(pageStart + 20, endIndex)) {
            ++revealEnd;
        }


	}


 	private void drawHelpPage(int startX, int startY, int layer) {
		drawBackground();

		// The footer shows featureLevel + 2 topics in total.
		listSize = (byte) (featureLevel + 2);
		linesPerPage = 11;

		// The page count here is the number of lines in the topic, and index is the first line
		// shown.
		int topicIndex = helpTopic;
		pageCount = helpPages[topicIndex].length;
        // Wraps index back into 0..pageCount-1, for example after a topic change to a shorter
        // topic.
        if (index >= pageCount || index < 0) {
        	index = (index + pageCount) % pageCount;
        }


		SceneRenderer.queueText((byte) 4, sectionTitles[topicIndex], startX + 120, startY + 30, SceneRenderer.anchorCenter, 3368703, 1);


		// Up to 11 lines of the topic from index on, 19 pixels apart.
		for (int lineIndex = 0; (lineIndex < linesPerPage) && (index + lineIndex < helpPages[topicIndex].length); lineIndex++) {
			SceneRenderer.queueText((byte) 4, helpPages[topicIndex][index + lineIndex], startX + 20, 50 + startY + 22 + (lineIndex * 19), SceneRenderer.BOTTOM, 15062383, 1);
        }

		// scroll bar
		if (pageCount > linesPerPage)
		{
			// The track appears only for topics longer than 11 lines. The thumb position scales
			// index against the pageCount - 11 lines that can scroll.
			SceneRenderer.queueBox((byte) 1, screenWidth + startX - 25, 50 + startY + 22 - lineHeight,5, lineHeight + 190, true,SceneRenderer.TOP, 0x333333, 1);
			SceneRenderer.queueBox((byte) 1, screenWidth + startX - 25, 50 + startY + 50 + 22  - lineHeight + (index * (lineHeight + 140) / (pageCount - linesPerPage)),5, 50, true,SceneRenderer.BOTTOM, 14213104, 1);
        }


		SceneRenderer.queueText((byte) 4, new StringBuffer("< ").append(helpTopic + 1).append(" / ").append(listSize).append(" >").toString(), startX + screenWidth / 2, startY + screenHeight - 15, SceneRenderer.anchorCenter, 16777215, 1);

        // While up or down is held, index moves one line per paint, within 0..pageCount - 11.
        if(scrollUp) {
        	if(index > 0) {
	        	index--;
	        }
        }
        if(scrollDown) {
        	if(index < pageCount - linesPerPage) {
	        	index++;
	        }
        }

        drawSoftKeys(-1, 1, false);
	}



	// ---------------------------------------------------------------------------------------------
	// Inventory grid and the paint dispatch on every state
	// ---------------------------------------------------------------------------------------------

    /**
     * Draw the inventory UI: frame, item grid, slots, highlight cursor, and info panel.
     *
     * @param x       panel X offset
     * @param y       panel Y offset
     * @param rows    array of item rows (null = empty inventory)
     * @param layer   render layer
     */
    final void drawInventory(int x, int y, byte[][] rows, int layer) {
        // The grid, icons, cursor and scroll bar all assume columns x rowsVisible cells per page
        // and two pages. rows must have more than cellIndex entries.
        drawBackground();
        drawFrame(x, y, 176, 204, 17470, 15062383, layer);
        drawPanel(x + 4, y + 24, 168, 92, layer);
        drawPanel(x + 4, y + 118, 168, 72, layer);
        drawHighlight(x + 9, y + 123, layer);

        int gridX = x + 24;
        int gridY = y + 28;

        // Slot backgrounds
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rowsVisible; row++) {
                SceneRenderer.queueImage(
                        278,
                        col * 22 + gridX,
                        row * 22 + gridY,
                        SceneRenderer.TOP, (byte) 0, layer);
            }
        }

        // Item icons + quantity
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                byte qty = rows[i][0];
                byte itemIdx = rows[i][2];
                if (qty == 0) continue;

                byte frameIdx = GameScreen.game.items[itemIdx].iconIndex;

                // Two pages of columns * rowsVisible cells (6 * 4 = 24). A cursor on the first
                // page draws items 0..23. Otherwise items from 24 on are drawn, shifted back by
                // 24, so item 25 lands at column 1, row 0.
                if (cellIndex < columns * rowsVisible) {
                    if (i < columns * rowsVisible) {
                        SceneRenderer.queueImageRegion(
                                169,
                                gridX + 1 + i % columns * 22,
                                gridY + 1 + (i / columns) * 22,
                                frameIdx * 16, 0, 16, 16,
                                SceneRenderer.TOP, (byte) 0, layer);
                        if (qty != 1) {
                            SceneRenderer.queueNumber(
                                    qty, 287,
                                    i % columns * 22 + (gridX + 11),
                                    i / columns * 22 + (gridY + 17),
                                    6, 7, 1, 1, layer);
                        }
                    }
                } else if (i >= columns * rowsVisible) {
                    SceneRenderer.queueImageRegion(
                            169,
                            gridX + 1 + (i - columns * rowsVisible) % columns * 22,
                            gridY + 1 + (i - columns * rowsVisible) / columns * 22,
                            frameIdx * 16, 0, 16, 16,
                            SceneRenderer.TOP, (byte) 0, layer);
                    if (qty != 1) {
                        SceneRenderer.queueNumber(
                                qty, 287,
                                (i - columns * rowsVisible) % columns * 22 + (gridX + 11),
                                (i - columns * rowsVisible) / columns * 22 + (gridY + 17),
                                6, 7, 1, 1, layer);
                    }
                }
            }
        }

        // Selected item info
        if (rows != null) {
            // Info for the cell under the cursor. drawItemInfo draws nothing for an empty row.
            drawItemInfo(x + 9, y + 123, rows[cellIndex], layer);
        }

        // Selection cursor
        int cursorCol = cellIndex % columns;
        // The cursor column is the same on both pages. The row subtracts the first page's 24 cells
        // when the cursor is on the second page, so cell 30 is column 0, row 1.
        int cursorRow = cellIndex < columns * rowsVisible
                ? cellIndex / columns
                : (cellIndex - columns * rowsVisible) / columns;
        // Cursor corners are 18x18, framing one slot at 22-pixel spacing.
        drawCorners(x + 24 + cursorCol * 22, y + 28 + cursorRow * 22, 18, 18, layer, true);

        // Scroll indicator
		drawScrollBar(x + 160, y + 30, cellIndex / columns, 8, layer);

        // Bottom caption
        drawGold(x + 56, y + 202, layer);

        // Navigation arrows
        drawSoftKeys(0, 1, true);
    }

    @Override
	protected final void paint(Graphics graphics) {

        // Both counters run down once per paint. keyPressed ignores keys while either is above
        // zero.
        if (cooldown > 0) {
            cooldown--;
        }

        graphics.setFont(font);

        // Advanced before any drawing, so every blink and cycle in this frame sees the same value.
        animFrame++;

        // keyDelay counts paints and stops at 0.
        if (keyDelay > 0) {
            keyDelay--;
        }

        // A notice from setScrollText is queued before the screen. Its layer 9999 still puts it on
        // top after the depth sort.
        if (noticeShowing) {
            drawScroll();
        }

        // Queued effects and the screen flash run before the state's drawing, on every state.
        EffectQueue.runQueue();
        GameMain.drawFlash();

        // Each case draws one screen. Timed cases count index and call setState when done, and the
        // queued content is flushed after the switch.
        switch (state) {
          // Exit screen: the message shows for ten more paints and then GameMIDlet.shutdown is
          // called.
          case 16:
            fillScreen(graphics, 0);

            drawBackground();

            drawPanel(MapScene.scrollX + 50, MapScene.scrollY + 148, 140, 24, 1);


            SceneRenderer.queueText((byte) 4, "正在退出游戏", MapScene.scrollX + 50 + 70, MapScene.scrollY + 148 + 12, SceneRenderer.anchorCenter, 0, 2);


            if (++index > 10) {

              GameMIDlet.shutdown();
            }

            break;
          // Return-to-title screen: on the paint with index 1 the scene images are released, and
          // once index passes 10 the title menu (2) opens and title track 0 starts.
          case 17:
            fillScreen(graphics, 0);

            drawBackground();

            drawPanel(MapScene.scrollX + 50, MapScene.scrollY + 148, 140, 24, 1);


            SceneRenderer.queueText((byte) 4, "正在返回主界面", MapScene.scrollX + 50 + 70, MapScene.scrollY + 148 + 12, SceneRenderer.anchorCenter, 0, 2);


            if (index == 1)
            {
              SceneRenderer.clearSceneImages(new int[0]);
            }
            if (++index > 10) {

              setState((byte) 2);
			  musicPlayer.play(0, -1);
            }
            break;


          // Battle: the battle scene updates and paints itself, and keys go to battle.handleKey.
          case 18:
            game.battle.update();

            game.battle.paint();
            break;
          // Modal message over either the battle or the map, whichever is active. drawScroll holds
          // it until a key.
          case 40:
            if (GameScreen.game.inBattle) {

              GameScreen.game.battle.paint();
            } else {
              GameScreen.game.drawAll(graphics);
            }

            drawScroll();
            break;

          // Teleport: the map keeps updating while fadeTransition uncovers the screen, and the
          // active NPC is set to stop after its step.
          case 42:
            GameScreen.game.updateMap();
            GameScreen.game.drawAll(graphics);
            GameScreen.game.npcs[GameScreen.game.activeIndex].stopAfterStep = true;

            if (index >= 0 && fadeTransition()) {
              setState((byte) 7);
            }
            // On the second paint the puzzle states are reset, the player is moved to the teleport
            // target, and the camera is re-centred.
            if (index == 1) {
              GameScreen.game.view.resetPuzzleStates();
              GameScreen.game.setTarget(this.teleportX, this.teleportY, 0, true);

              GameScreen.game.applyPendingTarget();
              MapScene.scrollX = GameScreen.game.view.clampX(GameScreen.game.npcs[GameScreen.game.activeIndex].x + 8);

              MapScene.scrollY = GameScreen.game.view.clampY(GameScreen.game.npcs[GameScreen.game.activeIndex].y - 8);
            }
            index++;
            break;
          case 43:
            GameScreen.game.fillView(0, 0);


            SceneRenderer.queueText((byte) 4, "请稍候", MapScene.scrollX + 120, MapScene.scrollY + 160, SceneRenderer.anchorCenter, 16777215, 1);



            if (index == 1)
            {
              SceneRenderer.clearImageCache(new int[0]);
            }
            // State 43 clears the image cache on the frame where index is 1, then moves on to the
            // state held in nextState once index reaches 2.
            if (++index >= 2) {
              setState(nextState);
            }
            break;
          // Shop menu listing the purchasable features.
          case 98:
            drawShopMenu(MapScene.scrollX, MapScene.scrollY);
            break;

          // Purchase page for offer cacheSize.
          case 99:
            drawShopPage(MapScene.scrollX, MapScene.scrollY);
            break;
          // Quest log, paged with left and right.
          case 65:
            drawQuestLog(MapScene.scrollX, MapScene.scrollY);
            break;


          // Level-up prompt showing the exp needed for the next level. Confirm goes to 49, back to
          // 25.
          case 45:
            fillScreen(graphics, 0);

            Creature creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
			drawInfoPanel(MapScene.scrollX, MapScene.scrollY, new String[]{(new StringBuffer()).append(creature.name).append("升到").append(creature.level + 1).append("级需要").toString(), (new StringBuffer("修为")).append(creature.nextLevelExp).append("点").toString()}, null, 1);
            break;

          // Infusion prompt: cost in exp, the stone grade needed, and the stats after infusion,
          // with the soul-loss warning in red.
          case 46:
            fillScreen(graphics, 0);
            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            byte equipId = creature.equipment[equipSlot][0];
            byte spiritLevel = creature.equipment[equipSlot][1];
            int expCost = getInfuseCost(spiritLevel);

            String equipName = GameScreen.game.equipments[equipId].name;
            String[] dialogText = new String[]{
              (new StringBuffer("注灵【")).append(equipName).append("】需").toString(),
              (new StringBuffer("修为")).append(expCost).toString(),
              (new StringBuffer()).append(spiritLevel + 1).append("级灵石×1").toString(),
              (new StringBuffer("【")).append(equipName).append("】提升为").toString(),
              "",
              "注灵后附魂消失"
            };
            // Height of the text box in this state: 6 lines give 6 * 20 + 6 = 126. The box is
            // centred on the 320-high screen with 20 extra, so boxY = (320 - 146) / 2 = 87.
            int boxHeight = dialogText.length * 20 + 6;
            int boxY = (screenHeight - (boxHeight + 20)) / 2;

			drawInfoPanel(MapScene.scrollX, MapScene.scrollY, dialogText, new int[]{16775337, 16775337, 16775337, 16775337, 16775337, 16711680}, 10);

            SceneRenderer.queueRect((byte) 0, MapScene.scrollX + 36 + 5, MapScene.scrollY + boxY + 3 + 80, 145 + 13, 20, 4, 4, true, SceneRenderer.TOP, 12825423, 10);
            SceneRenderer.queueRect((byte) 0, MapScene.scrollX + 36 + 5, MapScene.scrollY + boxY + 3 + 80, 145 + 13, 20, 4, 4, false, SceneRenderer.TOP, 8615979, 10);
            switch (GameScreen.game.equipments[equipId].group) {
              case 0:
                // Both badges pass spiritLevel + 1, so they show the values after infusion rather
                // than the current ones.
				drawBadge(MapScene.scrollX + 36 + 13, MapScene.scrollY + boxY + 4 + 3 + 80, 4, 50,
                        GameScreen.game.equipmentStat(GameScreen.game.equipments[equipId].attackBase, GameScreen.game.equipments[equipId].attackGrowth, spiritLevel + 1), 10);

				drawBadge(MapScene.scrollX + 36 + 13 + 80, MapScene.scrollY + boxY + 4 + 3 + 80, 6, 50,
                        GameScreen.game.equipmentStat(GameScreen.game.equipments[equipId].magicBase, GameScreen.game.equipments[equipId].magicGrowth, spiritLevel + 1), 10);
                // Each group branch flushes and returns itself, so the prompt is still rendered
                // although the method leaves before the flush at the end of paint.
                flushSprites(graphics);
                return;
              case 1:
				drawBadge(MapScene.scrollX + 36 + 13, MapScene.scrollY + boxY + 4 + 3 + 80, 5, 50,
                        GameScreen.game.equipmentStat(GameScreen.game.equipments[equipId].defenseBase, GameScreen.game.equipments[equipId].defenseGrowth, spiritLevel + 1), 10);

				drawBadge(MapScene.scrollX + 36 + 13 + 80, MapScene.scrollY + boxY + 4 + 3 + 80, 7, 50,
                        GameScreen.game.equipmentStat(GameScreen.game.equipments[equipId].resistanceBase, GameScreen.game.equipments[equipId].resistanceGrowth, spiritLevel + 1), 10);
                flushSprites(graphics);
                return;
              case 2:
				drawBadge(MapScene.scrollX + 36 + 13, MapScene.scrollY + boxY + 4 + 3 + 80, 1, 50,
                        GameScreen.game.equipmentStat(GameScreen.game.equipments[equipId].hpBase, GameScreen.game.equipments[equipId].hpGrowth, spiritLevel + 1), 10);

				drawBadge(MapScene.scrollX + 36 + 13 + 80, MapScene.scrollY + boxY + 4 + 3 + 80, 2, 50,
                        GameScreen.game.equipmentStat(GameScreen.game.equipments[equipId].spiritBase, GameScreen.game.equipments[equipId].spiritGrowth, spiritLevel + 1), 10);
                flushSprites(graphics);
                return;
              default:
                flushSprites(graphics);
                return;
            }
          // Shop grid over itemTable. Confirm opens the buy dialog (35).
          case 34:
            drawTable(MapScene.scrollX, MapScene.scrollY, itemTable, 10);
            break;
          // Buy dialog. The purchase happens in drawBuyDialog once actionDone is set.
          case 35:
            drawBuyDialog(MapScene.scrollX, MapScene.scrollY, 10);
            break;
          // Discard confirmation for the highlighted bag cell. confirmIndex 1 removes the whole
          // row.
          case 27:


            drawPanel(MapScene.scrollX + 70, MapScene.scrollY + 128, 100, 64, 2);


            byte amount = GameScreen.game.bag[cellIndex][0];

            byte itemId = GameScreen.game.bag[cellIndex][2];
            String itemText = (new StringBuffer()).append(GameScreen.game.items[itemId].name).append("X").append(amount).toString();



            SceneRenderer.queueText((byte) 4, "确定丢弃", MapScene.scrollX + 70 + 50, MapScene.scrollY + 128 + 12, SceneRenderer.anchorCenter, 0, 2);


            SceneRenderer.queueText((byte) 4, itemText, MapScene.scrollX + 70 + 50, MapScene.scrollY + 128 + 32, SceneRenderer.anchorCenter, 7679249, 2);



            drawTabs(MapScene.scrollX, MapScene.scrollY + 128 + 43, 10, 1, 2);
            break;

          // Sell confirmation over the bag page. Confirming sets actionDone, and the sale is done
          // below on the next paint.
          case 33:
            drawBagPage(MapScene.scrollX, MapScene.scrollY, 7, 2);

            amount = GameScreen.game.bag[cellIndex][0];
            itemId = GameScreen.game.bag[cellIndex][2];
			// Unit sale price is price scaled by priceRate percent, truncated. price 50 at the
            // default rate 100 gives 50, so 3 units show 150.
			int price = GameScreen.game.items[itemId].price * priceRate / 100;
            itemText = (new StringBuffer()).append(GameScreen.game.items[itemId].name).append("×").append(amount).toString();


            drawPanel(MapScene.scrollX + 48, MapScene.scrollY + 128, 144, 64, 10);


            SceneRenderer.queueText((byte) 4, (new StringBuffer("以")).append(price * amount).append("两出售").toString(), MapScene.scrollX + 120, MapScene.scrollY + 128 + 12, SceneRenderer.anchorCenter, 0, 10);


            SceneRenderer.queueText((byte) 4, itemText, MapScene.scrollX + 120, MapScene.scrollY + 128 + 32, SceneRenderer.anchorCenter, 7679249, 10);


            drawTabs(MapScene.scrollX, MapScene.scrollY + 128 + 43, 10, 0, 10);
            if (actionDone) {
              setScrollText(new String[]{(new StringBuffer("获得")).append(Math.max(1, price * amount)).append("两").toString()});

              // Math.max(1, ...) guarantees at least 1 gold when integer division has rounded the
			  // unit price to 0. For example, price 1 at priceRate 50 gives 0, but 1 is paid.
              GameScreen.game.gold += Math.max(1, price * amount);
              GameScreen.game.consumeBagItem(cellIndex, amount, (byte) 32, true);
              actionDone = false;
            }
            break;
          // Sell grid. Confirm opens the sale confirmation (33).
          case 32:
            drawBagPage(MapScene.scrollX, MapScene.scrollY, 7, 2);
            break;

          // Main game menu with the party list.
          case 31:
            drawRoleList(MapScene.scrollX, MapScene.scrollY, 1);
            break;
          // Equipment page with the upgrade menu on top.
          case 30:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);

            drawSpiritMenu(MapScene.scrollX, MapScene.scrollY);
            break;
          // Equipment page in soul-picker mode.
          case 29:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            break;
          // Bag page with the item-target panel. The chosen item is applied in drawTeam.
          case 28:
            drawBagPage(MapScene.scrollX, MapScene.scrollY, 1, 2);

            drawTeam(MapScene.scrollX, MapScene.scrollY, 10);
            break;

          // Action popup for the highlighted bag cell.
          case 26:
            drawSlotPanel(MapScene.scrollX, MapScene.scrollY);
            break;
          // Fighter status page.
          case 25:
            drawRolePanel(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            break;
          // Choice box drawn over whatever the map already queued.
          case 24:
            drawChoiceBox(MapScene.scrollX, MapScene.scrollY, 4800);
            break;

          // Skills page of the active member.
          case 23:
            drawSkillsPage(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 1);
            break;

          // Bag page for using items.
          case 22:
            drawBagPage(MapScene.scrollX, MapScene.scrollY, 1, 2);
            break;
          // Equipment page browsing mode.
          case 21:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            break;

          // Dialog over the battle scene, opened by openDialog with inBattle set.
          case 20:
            GameScreen.game.battle.paint();
            drawDialogBox(MapScene.scrollX, MapScene.scrollY, 5000);
            break;
          case 19:
            GameScreen.game.drawAll(graphics);
            // Sequence for state 19: the white flash starts when index is 1, the loading text is drawn
            // from index 6, and at index 7 the game moves to 37. State 37 then fades into 18.
            if (index == 1)
            {
              GameScreen.game.startFlash(2, 16777215);
            }
            if (index >= 6) {

              MapScene.resetScroll(0, 0);


              GameScreen.game.fillView(0, 9999);
              SceneRenderer.queueText((byte) 4, "请稍候", MapScene.scrollX + 120, MapScene.scrollY + screenHeight - 30, SceneRenderer.anchorCenter, 16777215, 9999);


              SceneRenderer.queueText((byte) 4, "0号键开启自动战斗", MapScene.scrollX + 120, MapScene.scrollY + 50, SceneRenderer.anchorCenter, 16777215, 9999);

              if (index == 7) {
                GameScreen.game.enterBattle();
                setState((byte) 37);
              }
            }
            index++;
            break;
          // Game over. Any key goes to state 17 and then to the title.
          case 8:
            fillScreen(graphics, 0);

            drawBackground();

            drawPanel(MapScene.scrollX + 80, MapScene.scrollY + 148, 80, 24, 1);


            SceneRenderer.queueText((byte) 4, "游戏失败", MapScene.scrollX + 120, MapScene.scrollY + 148 + 12, SceneRenderer.anchorCenter, 0, 2);



            SceneRenderer.queueText((byte) 4, "按任意键回主菜单", MapScene.scrollX + 120, MapScene.scrollY + screenHeight - 30, SceneRenderer.anchorCenter, (animFrame % 3 == 0) ? 16777215 : 12301493, 2);



            break;

          // Ending text on black.
          case 15:
            fillScreen(graphics, 0);
            drawEndingText();
            break;

          case 14:
            // Once hasReachedCap is false, the game moves to state 7 with keyDelay set to 3. The
            // map-name banner is restarted on every frame spent here.
            if (GameScreen.game.hasReachedCap()) {

              queueSlot(1);
            } else {

              setState((byte) 7);
              GameScreen.keyDelay = 3;
            }
            GameScreen.game.mapNameStep = 0;
            GameScreen.game.showingMapName = true;
            GameScreen.game.drawAll(graphics);
            break;

          // Fade to black that chooses the next state.
          case 13:
            drawFadeOut();
            break;

          // Map fade-in after loading. NPCs update underneath, and completion goes to 14 with the
          // loading phase reset.
          case 12:
            GameScreen.game.drawAll(graphics);
            GameScreen.game.updateNpcs();
            if (fadeTransition()) {

              setState((byte) 14);
              GameScreen.game.phase = 0;
            }
            break;

          // Save (11) and load (41) use the same slot list. Only the confirm key behaves
          // differently.
          case 11:
          case 41:
            drawArchives(MapScene.scrollX, MapScene.scrollY, 10);
            break;

          // Map dialog: the game keeps running underneath while the dialog reveals.
          case 10:
            GameScreen.game.run();
            GameScreen.game.drawAll(graphics);
            drawDialogBox(MapScene.scrollX, MapScene.scrollY, 5000);
            break;
          // Pause screen drawn straight to Graphics, with anchor 17 being HCENTER | TOP. Any key
          // restores pausedState.
          case 9:
            fillScreen(graphics, 0);

            graphics.setColor((animFrame % 3 == 0) ? 16711680 : 16777215);
            graphics.drawString("暂 停", 120, 160, 17);


            graphics.drawString("按任意键返回", 120, 180, 17);

            hintShown = false;
            break;

          // Normal map play: update and draw, with keys handled in state 7 of keyPressed.
          case 7:
            GameScreen.game.updateMap();
            GameScreen.game.drawAll(graphics);
            // This assigns the field directly rather than through setState. State 9 clears
            // hintShown, and nothing sets it, so this branch never runs.
            if (hintShown) {
              state = 9
                      ;
            }
            break;
          // About page. index is the page number here, and left and right in state 6 move it.
          case 6:
            drawBackground();
            drawFrame(MapScene.scrollX, MapScene.scrollY, screenWidth, screenHeight, 17470, 15062383, 0);
            drawPanel(MapScene.scrollX + 120 - 50, MapScene.scrollY + 10, 100, 32, 1);
            drawPanel(MapScene.scrollX + 8, MapScene.scrollY + 50, 224, 254, 1);
            this.linesPerPage = 11;

            pageCount = (creditsLines.length - 1) / this.linesPerPage + 1;
            // wrap the page number into range
            if (index >= pageCount || index < 0) {
              index = (index + pageCount) % pageCount;
            }


            SceneRenderer.queueText((byte) 4, "游戏关于", MapScene.scrollX + 120, MapScene.scrollY + 10 + 16, SceneRenderer.anchorCenter, 0, 1);




            SceneRenderer.queueText((byte) 4, "示例游戏代理发行  客服邮箱:support@publisher.example", MapScene.scrollX + 120, MapScene.scrollY + 150, SceneRenderer.anchorCenter, 0, 1);





            if (index != 0) {
              SceneRenderer.queueText((byte) 4, "<<", MapScene.scrollX + 120 - 4, MapScene.scrollY + screenHeight - 4, 40, ((animFrame % 3 == 0) ? 16777215 : 16711680), 9100);
            }




            if (index != pageCount - 1) {
              SceneRenderer.queueText((byte) 4, ">>", MapScene.scrollX + 120 + 4, MapScene.scrollY + screenHeight - 4, SceneRenderer.BOTTOM, ((animFrame % 3 == 0) ? 16777215 : 16711680), 9100);
            }

            drawSoftKeys(-1, 1, false);





            break;
          // Help pages.
          case 5:
            drawHelpPage(MapScene.scrollX, MapScene.scrollY, 1);
            break;
          case 4:
            drawSoundSettings(MapScene.scrollX, MapScene.scrollY);
            break;
          case 3:
            drawSystemMenu(MapScene.scrollX, MapScene.scrollY);
            break;
          case 2:
            fillScreen(graphics, 0);
            drawMainMenu();
            break;
          case 1:
            fillScreen(graphics, 0);
            drawSceneLoading();
            break;
          case -1:
            updateLoading(graphics, -1);
            break;
          case -2:
            updateLoading(graphics, -2);
            break;
          case -3:
            updateLoading(graphics, -3);
            break;
          // Opening sound prompt. Confirm starts the music, -7 starts it at volume 0, and both
          // continue to loading (-5).
          case -4:
            fillScreen(graphics, 0);

            SceneRenderer.queueText((byte) 4, "要打开声音吗？", MapScene.scrollX + screenWidth / 2, MapScene.scrollY + screenHeight / 2, SceneRenderer.anchorCenter, 16777215, 50);



            drawSoftKeys(0, 2, false);
            break;
          case -5:
            updateLoading(graphics, -5);
            break;

          // Prologue scroll.
          case 39:
            drawStoryScroll(MapScene.scrollX, MapScene.scrollY);
            break;
          // Battle fade-in. When it completes, the battle starts in its state 0 and the screen
          // switches to 18.
          case 37:
            GameScreen.game.battle.update();


            GameScreen.game.battle.paint();
            if (fadeTransition()) {

              setState((byte) 18);
              GameScreen.game.battle.setState((byte) 0);
            }
            break;
          // One paint of refresh, which returns from battle to the map.
          case 38:
            refresh();
            break;


          // Attach-soul confirmation: equipment, soul and effect, with the overwrite warning in
          // red.
          case 47:
            fillScreen(graphics, 0);


            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            byte soulEquipId = creature.equipment[equipSlot][0];

            equipName = GameScreen.game.equipments[soulEquipId].name;
            String soulName = GameScreen.game.items[itemRows[listIndex][2]].name;
            String[] warningLines = new String[]{(new StringBuffer("为【")).append(equipName).append("】").toString(), (new StringBuffer("附魂：")).append(soulName).toString(), GameScreen.game.describeItemEffect(itemRows[listIndex][2]), "会覆盖装备已有魂"};
			drawInfoPanel(MapScene.scrollX, MapScene.scrollY, warningLines, new int[]{16775337, 16775337, 16775337, 16711680}, 10);
            break;

          // Infusion in progress on the equipment page.
          case 50:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            infuseSoul(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 10);
            break;
          // Level-up in progress on the status page.
          case 49:
            drawRolePanel(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            tryLevelUp(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 10);
            break;
          // Training prompt for the selected skill.
          case 48:
            fillScreen(graphics, 0);
            drawTrainInfo(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 1);
            break;
          // Training in progress on the skills page. On completion the exp is charged and the
          // skill id moves to the next grade.
          case 52:
            drawSkillsPage(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 1);

            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];


            byte skillId = creature.skillIds[skillSlot];

			int trainingCost = (GameScreen.game.skills[skillId]).trainCost;
            String skillName = (GameScreen.game.skills[skillId]).name;
			if (drawProgress(MapScene.scrollX, MapScene.scrollY, "修炼中", 10)) {

              setScrollText(new String[]{"修炼成功！", (new StringBuffer()).append(skillName).append("等级上升！").toString()});

              // The cost is read from the current skillIds entry before that entry is
			  // incremented. Swapping these steps would charge the next entry's trainCost.
              creature.exp -= trainingCost;




              creature.skillIds[skillSlot]++;
              creature.loadStats();
              setState((byte) 23);
            }
            break;
          // Soul attachment in progress on the equipment page.
          case 51:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            attachSoul(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], 10);
            break;
          case 53:
            fillScreen(graphics, 0);


            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            soulEquipId = creature.equipment[equipSlot][0];

            // In an equipment row, [0] is the equipment index, [1] its level, and [2] the item id of
            // the attached soul.
            itemId = creature.equipment[equipSlot][2];
            equipName = GameScreen.game.equipments[soulEquipId].name;
            soulName = GameScreen.game.items[itemId].name;
            warningLines = new String[]{(new StringBuffer("夺取")).append(equipName).append("上的附魂").toString(), (new StringBuffer("生成一个")).append(soulName).toString(), "需要夺魂珠×1"};
			drawInfoPanel(MapScene.scrollX, MapScene.scrollY, warningLines, null, 10);
            break;
          // Soul extraction in progress on the equipment page.
          case 54:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            extractSoul(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], 10);
            break;
          // Crafting recipe list.
          case 55:
            fillScreen(graphics, 0);
            drawCraftingList(MapScene.scrollX, MapScene.scrollY, 10);
            break;
          // Recipe detail with product, effect and ingredients. Confirm checks the bag.
          case 56:
            fillScreen(graphics, 0);
            drawRecipe(MapScene.scrollX, MapScene.scrollY, 10);
            break;
          // Crafting in progress. When done, the ingredients are consumed, the product is added
          // and the list returns.
          case 57:
            fillScreen(graphics, 0);
            drawCraftingList(MapScene.scrollX, MapScene.scrollY, 10);
			if (drawProgress(MapScene.scrollX, MapScene.scrollY, "炼化中", 10)) {
              // consume each ingredient (item id, count) pair of the recipe
              for (int i = 1; i < (GameData.recipes[recipeIndex]).length; i += 2) {
                for (int slot = 0; slot < GameScreen.game.bag.length; slot++) {
                  if (GameScreen.game.bag[slot][2] == (GameData.recipes[recipeIndex])[i]) {
                    GameScreen.game.consumeBagItem(slot, (GameData.recipes[recipeIndex])[i + 1], (byte) 21, false);
                  }
                }
              }
              // The product is added as one unit with flag 1.
              GameScreen.game.addToBag(new byte[]{1, 1, (GameData.recipes[recipeIndex])[0]}, GameScreen.game.bag);

              setScrollText(new String[]{"炼化成功！", (new StringBuffer("得到")).append(GameScreen.game.items[(GameData.recipes[recipeIndex])[0]].name).append("X1").toString()});
              setState((byte) 55);
            }
            break;
          // Promo screen for other titles.
          case 115:
            drawMoreGames(graphics, MapScene.scrollX, MapScene.scrollY);
            break;
          default:
            break;
        }


        // Renders everything queued this paint, sorted by depth.
        flushSprites(graphics);


    }

	// ---------------------------------------------------------------------------------------------
	// Draws the slot, skill, and shop panels, and keeps the item table and the bag slot map. Show and hide hooks.
	// ---------------------------------------------------------------------------------------------

	final void drawSlot(final Creature creature, final int x, final int y, final int unitIndex, final int layer) {
		// Battle slot for one ally: portrait, a frame in two mirrored halves, and the vital bars,
		// all on layer 620.
		SceneRenderer.queueImageRegion(13, x + 5, y + 5, creature.kind * 39, 0, 39, 21, SceneRenderer.TOP, (byte)0, 620);
		final byte[] frameCycle = { 0, 1, 2, 1 };
		int cellFrame;
		// Only the unit whose turn it is animates its frame, using the cycle 0, 1, 2, 1. Other
		// units keep frame 0.
		if (GameScreen.game.battle.isCurrentUnit(unitIndex)) {
			cellFrame = frameCycle[GameScreen.animFrame % 4];
		}
		else {
			cellFrame = 0;
		}
		SceneRenderer.queueImageRegion(14, x, y + 2, 25 * cellFrame, 0, 25, 27, SceneRenderer.TOP, (byte)0, 620);
		SceneRenderer.queueImageRegion(14, x + 24, y + 2, 25 * cellFrame, 0, 25, 27, SceneRenderer.TOP, (byte)1, 620);
		drawVitals(creature, x + 4, y + 30, 620);
	}
	@Override
	public final void showNotify() {
		MusicPlayer.pauseOnShow();
		// Repaints so the screen is redrawn as soon as the canvas is shown again.
		this.repaint();
	}
	@Override
	public final void hideNotify() {
		// Any positive state other than 9 or 99 is kept as pausedState and replaced by 9. In state 99
		// (the purchase page) the music is paused.
		if (GameScreen.state > 0) {
			if (GameScreen.state != 9) {
				if (GameScreen.state != 99) {
					this.pausedState = GameScreen.state;
					GameScreen.state = 9;
				}
			}
		}
		if (GameScreen.state == 99) {
			MusicPlayer.pauseOnHide();
		}
		this.repaint();
	}
	public final void drawTable(int panelX, int panelY, byte[][] table, int layer) {
		// Same grid as the bag, over the given table, with banner title 7.
		drawInventory(panelX + 32, panelY + 58, table, layer);
		drawBanner(panelY + 58 + 3, 7, layer);
	}
	// Collects the bag entries whose item useMode is 2 or 3, together with their bag indices.
	final void prepareItemList() {
		// Both lists are cleared first, so a null bag leaves them null rather than stale.
		this.battleItems = null;
		this.battleItemSlots = null;
		if (GameMain.bag != null) {
			// The arrays are sized to the bag capacity. Unused entries keep count 0 or slot -1,
			// and callers use these values to find the end.
			this.battleItems = new byte[GameMain.bagCapacity][3];
			this.battleItemSlots = new byte[GameMain.bagCapacity];
			for (int i = 0; i < this.battleItemSlots.length; ++i) {
				this.battleItemSlots[i] = -1;
			}
			// Both arrays take their first free slot in bag order, so battleItems[k] and battleItemSlots[k]
			// always describe the same bag entry. A null bag leaves both arrays null.
			for (int j = 0; j < GameMain.bagCapacity; ++j) {
				if (GameMain.bag[j][0] != 0) {
					if (GameMain.bag[j][1] == 1) {
						// Only rows with count non-zero, flag 1 and an item useMode of 2 or 3
						// qualify.
						if (GameMain.items[GameMain.bag[j][2]].useMode != 2) {
							if (GameMain.items[GameMain.bag[j][2]].useMode != 3) {
								continue;
							}
						}
						for (int k = 0; k < this.battleItems.length; ++k) {
							if (this.battleItems[k][0] == 0) {
								this.battleItems[k][0] = GameMain.bag[j][0];
								this.battleItems[k][1] = GameMain.bag[j][1];
								this.battleItems[k][2] = GameMain.bag[j][2];
								break;
							}
						}
						int l = 0;
						while (l < this.battleItemSlots.length) {
							if (this.battleItemSlots[l] == -1) {
								this.battleItemSlots[l] = (byte)j;
								break;
							}
							else {
								++l;
							}
						}
					}
				}
			}
		}
	}
	final void drawSkillList(final Creature creature, final int ox, final int oy, final int layer) {
		// Portrait, then the page of four skills containing skillSlot. For skillSlot 5 that is
		// skills 4 to 7, with the cursor on row 1.
		drawRoleBadge(ox + 6, oy + 38 + 6, creature, layer);
		this.skillCount = 0;
		if (creature.skillIds != null) {
			// Trainable means the highlighted skill has a non-zero training cost. State 23 uses
			// this to open the prompt or report the skill as fully trained.
			this.skillTrainable = (GameMain.skills[creature.skillIds[this.skillSlot]].trainCost != 0);
			// Holds the skill count. It stays 0 when the creature has no skillIds.
			this.skillCount = (byte)creature.skillIds.length;
			for (int i = this.skillSlot / 4 * 4; i < Math.min(creature.skillIds.length, this.skillSlot / 4 * 4 + 4); ++i) {
				SceneRenderer.queueImageRegion(275, ox + 58 + 3, oy + 29 + (i - this.skillSlot / 4 * 4) * 22, GameMain.skills[creature.skillIds[i]].iconIndex * 16, 0, 16, 16, SceneRenderer.TOP, (byte)0, layer);
				SceneRenderer.queueText((byte)4, GameMain.skills[creature.skillIds[i]].name, ox + 82, oy + 38 - 1 + GameScreen.lineHeight / 2 + (i - this.skillSlot / 4 * 4) * 22, SceneRenderer.BOTTOM, (this.skillSlot == i) ? 15062383 : 7679249, layer);
				// The upgrade mark needs a positive featureLevel, a skill with a training cost that
				// exp meets, and inBattle clear.
				if (featureLevel > 0) {
					if (GameMain.skills[creature.skillIds[i]].trainCost != 0) {
						if (creature.exp >= GameMain.skills[creature.skillIds[i]].trainCost) {
							if (!GameMain.inBattle) {
								drawUpgradeMark(ox + 142, oy + 45 + (i - this.skillSlot / 4 * 4) * 22, layer);
							}
						}
					}
				}
			}
			// The scroll bar needs at least two skills, because drawScrollBar divides by total -
			// 1.
			if (creature.skillIds.length > 1) {
				drawScrollBar(ox + 163, oy + 4 + 26, this.skillSlot, creature.skillIds.length, layer);
			}
			drawCorners(ox + 58, oy + 26 + this.skillSlot % 4 * 22, 100, 22, layer, true);
			// The description is split into 8-character rows, three per page. digit0 in state 23
			// cycles pageIndex.
			final String[] descriptionLines = splitText(GameMain.skills[creature.skillIds[this.skillSlot]].description, 8);
			this.linesPerPage = 3;
			GameScreen.pageCount = (descriptionLines.length - 1) / this.linesPerPage + 1;
			if (GameScreen.pageIndex >= GameScreen.pageCount || GameScreen.pageIndex < 0) {
				GameScreen.pageIndex = (byte)((GameScreen.pageIndex + GameScreen.pageCount) % GameScreen.pageCount);
			}
			final int firstLine = GameScreen.pageIndex * this.linesPerPage;
			for (int j = 0; j < this.linesPerPage && firstLine + j < descriptionLines.length; ++j) {
				SceneRenderer.queueText((byte)4, descriptionLines[firstLine + j], ox + 12, oy + 135 + GameScreen.lineHeight / 2 + j * 19, SceneRenderer.BOTTOM, 0, layer);
			}
			if (GameScreen.pageCount > 1) {
				drawPageKeyHint(1, ox + 161, oy + 186, layer);
			}
		}
		else {
			this.skillTrainable = false;
		}
	}
	final void drawSkillPanel(final Creature creature, final int ox, final int oy, final int layer) {
		drawFrame(ox, oy, 176, 204, 17470, 15062383, layer);
		drawBanner(oy + 3, 3, layer);
		drawPanel(ox + 4, oy + 24, 168, 94, layer);
		drawPanel(ox + 4, oy + 120, 168, 69, layer);
		drawHighlight(ox + 9, oy + 120 + 4, layer);
		// Four skill rows with icon cells and name fields, 22 pixels apart. The selected row is
		// filled dark.
		for (int i = 0; i < 4; ++i) {
			SceneRenderer.queueImage(277, ox + 58 + 2, oy + 28 + i * 22, SceneRenderer.TOP, (byte)0, layer);
			// The selected skill's row is filled in another colour. Only applies when the creature
			// has skills.
			final int rowColor = (creature.skillIds != null && this.skillSlot % 4 == i) ? 17470 : 12825423;
			SceneRenderer.queueRect((byte)0, ox + 58 + 22, oy + 27 + i * 22, 76, 20, 4, 4, true, SceneRenderer.TOP, rowColor, layer);
		}
		drawSoftKeys(0, 1, true);
	}
	public final void drawBuyDialog(int ox, int oy, int layer) {
		// A count of 0 means an unused shop row, which closes the dialog at once and returns to
		// the grid.
		final byte count = this.itemTable[this.cellIndex][0];
		final byte itemId = this.itemTable[this.cellIndex][2];
		if (count == 0) {
			setState(GameScreen.backState);
		}
		else {
			// priceRate is a percentage and the division truncates: price 50 at rate 120 gives
			// 60.
			final int price = GameMain.items[itemId].price * GameScreen.priceRate / 100;
			final String name = GameMain.items[itemId].name;
			drawPanel(ox + 48, oy + 128, 144, 64, layer);
			// The total shown is buyCount times the scaled unit price.
			final String buyText = new StringBuffer("以").append(this.buyCount * price).append("两购买").toString();
			SceneRenderer.queueText((byte)4, buyText, ox + 120, oy + 128 + 12, SceneRenderer.anchorCenter, 0, layer);
			SceneRenderer.queueNumber(this.buyCount, 285, ox + 120 - 35, oy + 128 + 37, 8, 10, 0, 1, layer);
			drawSelector(ox + 120 - 20, oy + 128 + 32 - 5, SceneRenderer.UP, layer);
			drawSelector(ox + 120 - 20, oy + 128 + 32 + 5, SceneRenderer.DOWN, layer);
			SceneRenderer.queueText((byte)4, name, ox + 120 + 5, GameScreen.lineHeight / 2 + (oy + 128 + 32), SceneRenderer.BOTTOM, 7679249, layer);
			this.drawTabs(ox, oy + 128 + 43, 10, 0, layer);
			if (this.actionDone) {
				if (count == 0) {
					setState((byte)34);
					this.actionDone = false;
				}
				else {
					// A free bag slot is checked before the gold, so a full bag reports that even
					// when gold is short. Either failure keeps the dialog open.
					if (GameMain.hasFreeSlot(GameMain.bag)) {
						if (GameMain.gold >= this.buyCount * price) {
							GameMain.gold -= this.buyCount * price;
							GameMain.addToBag(new byte[] { this.buyCount, 1, itemId }, GameMain.bag);
							setScrollText(new String[] { new StringBuffer("买入 ").append(name).append("×").append(this.buyCount).toString() });
							// With inBattle set, the battle takes over in state 12. Otherwise
							// the screen moves to state 34.
							if (GameMain.inBattle) {
								GameScreen.game.battle.setState((byte)12);
							}
							else {
								setState((byte)34);
							}
						}
						else {
							setScrollText(new String[] { "钱不够了" });
						}
					}
					else {
						setScrollText(new String[] { "包裹已经满了" });
					}
					this.actionDone = false;
				}
			}
		}
	}
	public final void initItemTable(final byte[] shopItemIds) {
		// The table is sized to the bag capacity, so the shared grid and its cursor work
		// unchanged. shopItemIds must not be longer than bagCapacity, and the remaining rows stay
		// empty.
		this.itemTable = new byte[GameMain.bagCapacity][3];
		for (int i = 0; i < shopItemIds.length; ++i) {
			this.itemTable[i][0] = 1;
			this.itemTable[i][1] = 1;
			this.itemTable[i][2] = shopItemIds[i];
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Key handling for all menus and screens. The static byte `state` selects the screen, and `backState` is the target for the back key in many of them.
	// ---------------------------------------------------------------------------------------------

    @Override
	public final void keyPressed(int keyCode) {
        // Every key is dropped while keyDelay or cooldown is above zero, while a notice shows, or while
        // MapScene.trapCounter is positive. The check runs before okPressed and keyHeld are set, so a
        // swallowed key changes no state.
        if (GameScreen.keyDelay > 0 || GameScreen.cooldown > 0 || GameScreen.noticeShowing || MapScene.trapCounter > 0) {
            // The key is dropped entirely: okPressed and keyHeld are not set, and no state
            // changes.
            return;
        }

        // The left soft key, fire and 5 set okPressed in every state. Keypad digits arrive as
        // their character codes (48 = '0' ... 57 = '9'), as with MIDP's Canvas.KEY_NUM constants.
        switch (keyCode) {
            case -6:
            case digit5:
            case -5: {
                okPressed = true;
                break;
            }
        }

		// keyHeld stays true until keyReleased runs for the key release.
        keyHeld = true;
        // Each case handles one screen's keys. Most only move a cursor or call setState, and the
        // matching paint performs the work.
        switch (GameScreen.state) {
            // A real key skips the rest of loading once index reaches 5, after the data and
            // records (loaded at index 1 and 2) are in. The loader's own simulated key arrives at
            // index 15.
            case -5: {
                if (GameScreen.index >= 5) {
                    setState((byte) 2);
                    break;
                }

                break;
            }

            // Confirm starts the music and -7 starts it muted. Both continue to the loading
            // screen.
            case -4: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5:
						this.musicPlayer.play(0, -1);
                        setState((byte) (-5));
                        break;
                    case -7:
                        this.musicPlayer.setVolume(0);
						this.musicPlayer.play(0, -1);
                        setState((byte) (-5));
                        break;
                }

                break;
            }

            // Boot screens advance -3 to -2 to -1 to -4 on any key. The timed ones send digit0
            // themselves.
            case -3: {
                setState((byte) (-2));
                break;
            }
            case -2: {
                setState((byte) (-1));
                // Image 261 is shown only in state -2, so it is freed on leaving.
                SceneRenderer.clearImage(261);
                break;
            }
            case -1: {
                setState((byte) (-4));
                break;
            }

            // System menu: up and down wrap over five entries, and back (-7 or -11) returns to the
            // main game menu (31).
            case 3: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        GameScreen.index = ((GameScreen.index == 0) ? 4 : (GameScreen.index - 1));
                        break;
                    }
                    case digit8:
                    case -2: {
                        GameScreen.index = ((GameScreen.index == 4) ? 0 : (GameScreen.index + 1));
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 31);
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        switch (GameScreen.index) {
                            case 0: {
                                setState((byte) 7);
                                break;
                            }
                            case 1: {
                                // Saving starts on slot 0 each time the slot list is opened.
                                this.archiveSelected = 0;
                                setState((byte) 11);
                                break;
                            }
                            case 2: {
                                setState((byte) 5);
                                this.helpTopic = 0;
                                break;
                            }
                            case 3: {
                                setState((byte) 4);
                                break;
                            }
                            case 4: {
                                setState((byte) 17);
                                break;
                            }
                        }

                        break;
                    }
                }

                break;
            }

            // Sound settings: left and right change the volume by 20, clamped to 0..100, and apply
            // it at once. Back returns to whichever menu opened it.
            case 4: {
                switch (keyCode) {
                    case digit4:
                    case -3: {
                        if (GameScreen.index == 0) {
							MusicPlayer.volume = (byte) ((MusicPlayer.volume == 0) ? 0 : (MusicPlayer.volume - 20));
							this.musicPlayer.setVolume(MusicPlayer.volume);
                        }
                        break;
                    }
                    case digit6:
                    case -4: {
                        if (GameScreen.index == 0) {
							MusicPlayer.volume = (byte) ((MusicPlayer.volume == 100) ? 100 : (MusicPlayer.volume + 20));
							this.musicPlayer.setVolume(MusicPlayer.volume);
                        }
                        break;
                    }
                    case -7:
                    case -11: {
                        setState(backState);
                        break;
                    }
                }

                break;
            }

            // Battle keys are handled entirely by the battle scene.
            case 18: {
                game.battle.handleKey(keyCode);
                break;
            }

            // Title menu: left and right wrap over six entries, the labels in image 175.
            case 2: {
                switch (keyCode) {
                    case digit4:
                    case -3: {
                        GameScreen.index = ((GameScreen.index == 0) ? 5 : (GameScreen.index - 1));
                        break;
                    }
                    case digit6:
                    case -4: {
                        GameScreen.index = ((GameScreen.index == 5) ? 0 : (GameScreen.index + 1));
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        switch (GameScreen.index) {
                            case 0: {
                                this.archiveSelected = 0;
                                setState((byte) 41);
                                break;
                            }

                            // New game: the game is reset and state 1 loads the first scene.
                            // gameStarted makes the loader open the story dialog at stage 0.
                            case 1: {
                                GameScreen.game.initNewGame();
                                gameStarted = true;
                                setState((byte) 1);
                                GameMain.needsReload = true;
                                break;
                            }

                            case 2: {
                                setState((byte) 4);
                                break;
                            }
                            case 3: {
                                setState((byte) 5);
                                this.helpTopic = 0;
                                break;
                            }

                            case 4: {
                                setState((byte) 6);
                                break;
                            }

                            case 5: {
                                setState((byte) 16);
                                break;
                            }

                            case 6: {
                                GameMIDlet.instance.openAdPage();
                                break;
                            }
                        }

                        break;
                    }
                }

                break;
            }

            // Help: up and down only raise scroll flags for drawHelpPage, while left and right
            // change the topic.
            case 5: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
						// These flags only request a scroll. keyReleased clears them on release, so
                        // scrolling lasts while the key is held.
                        this.scrollUp = true;
                        break;
                    }
                    case digit8:
                    case -2: {
                        this.scrollDown = true;
                        break;
                    }
                    case digit4:
                    case -3: {
                        // Moving to another topic starts it from its first line. At the first
                        // topic, index is left as it is.
                        GameScreen.index = ((this.helpTopic == 0) ? GameScreen.index : 0);
                        this.helpTopic = ((this.helpTopic == 0) ? 0 : (this.helpTopic - 1));

                        break;

                    }
                    case digit6:
                    case -4: {
                        // The right edge clamps at listSize - 1, and index resets only when count
                        // moves.
                        // drawHelpPage sets listSize to featureLevel + 2 on every frame.
                        GameScreen.index = ((this.helpTopic == this.listSize - 1) ? GameScreen.index : 0);
                        this.helpTopic = ((this.helpTopic == this.listSize - 1) ? (this.listSize - 1) : (this.helpTopic + 1));

                        break;
                    }
                    case -7: {
                        setState(backState);
                        break;
                    }

                }

                break;
            }

            // About page: left and right move index between pages, clamped to the pageCount from
            // the last paint.
            case 6: {
                switch (keyCode) {
                    case -4:
                    case digit6: {
                        if (GameScreen.index < GameScreen.pageCount - 1) {
                            GameScreen.index++;
                            break;
                        }

                        break;
                    }
                    case -3:
                    case digit4: {
                        if (GameScreen.index > 0) {
                            GameScreen.index--;
                            break;
                        }
                        break;
                    }

                    case -7: {
                        setState(backState);
                        break;
                    }

                }

                break;
            }

            // Map: every key is first passed to the game. The menu, teleport, quest and flying
            // keys act only while Config.controlEnabled is set.
            case 7: {
                game.pressKey(keyCode);

                if (Config.controlEnabled) {
                    switch (keyCode) {
                        case -6: {
                            // nextState holds the state that state 43 moves to once the image cache is
                            // cleared. States 31, 65 and 7 all set it this way.
                            if (game.npcs[game.activeIndex].atRest) {
                                // The menu opens through state 43, which clears the image cache
                                // before switching to nextState.
                                setState((byte) 43);
                                nextState = 31;
                                break;
                            }
                            break;
                        }

                        // A teleport to tile position 32, 416 is offered only on map 103 with
                        // event flag 150 set and flag 152 still clear.
                        case digit0: {
							if (Config.eventFlags[150] == 1) {
                                if (game.view.mapId == 103) {
									if (Config.eventFlags[152] == 0) {
                                        this.teleportX = 32;
                                        this.teleportY = 416;
                                        setState((byte) 42);
                                    }
                                }
                            }
                            break;
                        }

                        // The * key opens the quest log through state 43, but only while the
                        // active NPC is at rest.
                        case starKey: {
                            if (game.npcs[game.activeIndex].atRest) {
                                setState((byte) 43);
                                nextState = 65;
                                break;
                            }
                            break;
                        }

                        case digit7: {
                            if (game.npcs[game.activeIndex].atRest) {
                                // The toggle is possible only while npcs[0].action is -1 and the
                                // active NPC is at rest.
                                if (game.npcs[0].action == -1) {
                                    // Key '7' toggles between the walking and the flying sprite
                                    // (flying). This needs bufferBytes[8] and flag 22
                                    // both equal to 1. Otherwise, once borderWidth is 3 or more, a
                                    // hint explains that the flying ability must first be bought
                                    // in the shop.
									if (GameScreen.bufferBytes[8] == 1 && Config.eventFlags[22] == 1) {
                                        if (GameMain.flying) {
                                            GameMain.restoreWalkingSprite();
                                            GameMain.flying = false;
                                            break;
                                        }
                                        GameMain.setFlyingSprite();
                                        GameMain.flying = true;

                                    } else if (GameScreen.borderWidth >= 3) {
                                        showMessages(new String[]{"您尚未学习到“驭", "剑飞行”口诀。您", "可以到【商城】中",
                                                "购买口诀后，开启", "“驭剑飞行”功能"});
                                    }
                                }
                            }
                            break;
                        }


                    }
                }
                break;
            }

            // Game over: any key leaves for the title.
            case 8: {
                setState((byte) 17);
                break;
            }

            // Any key ends the pause.
            case 9: {
                // This state returns straight to the state stored in pausedState without going
                // through setState, then resumes the music.
                GameScreen.state = this.pausedState;
                this.musicPlayer.resume();
                break;
            }

            // Dialogs advance only on digit5 or -5. drawDialogBox consumes the flag.
            case 10:
            case 20: {
                switch (keyCode) {
                    case digit5:
                    case -5: {
                        GameScreen.confirmed = true;
                        break;
                    }
                }

                break;
            }

            // Up and down toggle between the two slots, but not during a save.
            case 11:
            case 41: {
                switch (keyCode) {
                    case -2:
                    case -1:
                    case digit2:
                    case digit8: {
                        if (!this.saving) {
                            this.archiveSelected = ((this.archiveSelected == 0) ? (byte) 1 : 0);
                        }
                        break;
                    }

                    case -6:
                    case digit5:
                    case -5: {
                        // In state 11 the confirm key only raises saving. Slot switching
                        // and -7 are ignored while saving is set. In state 41 the chosen
                        // slot is loaded at once.
                        if (GameScreen.state == 11) {
                            this.saving = true;
                        } else if (GameScreen.state == 41) {
                            // Loading restores the whole game and reloads the scene through state
                            // 1. A failed read shows the no-record notice and stays on the list.
                            if (loadSlot(this.archiveSelected, true)) {
                                GameMain.needsReload = true;
                                setState((byte) 1);
                            } else {
                                setScrollText(new String[] { "没有记录" });
                            }
                        }
                        break;
                    }
                    case -7: {
                        if (!this.saving) {
                            setState(backState);
                            break;
                        }
                        break;
                    }
                }

                break;
            }

            // Equipment browsing: up and down wrap over the three slots, and left and right wrap
            // over the party.
            case 21: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        this.equipSlot = ((byte) ((this.equipSlot == 0) ? 2 : (this.equipSlot - 1)));
                        break;
                    }
                    case digit8:
                    case -2: {
                        this.equipSlot = ((byte) ((this.equipSlot == 2) ? 0 : (this.equipSlot + 1)));
                        break;
                    }
                    case digit4:
                    case -3: {
                        GameMain.activeMember = (byte) (((GameMain.activeMember == 0)
                                ? (GameMain.partyIndices.length - 1)
                                : (GameMain.activeMember - 1)));
                        break;
                    }
                    case digit6:
                    case -4: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == GameMain.partyIndices.length - 1)
                                ? 0 : (GameMain.activeMember + 1));
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        // The upgrade menu (30) opens only when featureLevel is above 1.
                        if (GameScreen.featureLevel > 1) {
                            setState((byte) 30);
                            this.optionIndex = 0;
                        }
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 31);
                        break;
                    }
                }

                break;
            }

            // Bag, sell and shop grids share cursor movement: up and down move six cells, left and
            // right one, clamped to the bag capacity. Each move resets the description page.
            case 22:
            case 32:
            case 34: {
                switch (keyCode) {
                    case -2:
                    case digit8: {
                        this.cellIndex = (byte) ((this.cellIndex + this.columns < GameMain.bagCapacity)
                                ? (this.cellIndex + this.columns) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case -1:
                    case digit2: {
                        this.cellIndex = (byte) ((this.cellIndex - this.columns >= 0)
                                ? (this.cellIndex - this.columns) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case digit4:
                    case -3: {
                        this.cellIndex = (byte) ((this.cellIndex - 1 >= 0) ? (this.cellIndex - 1) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case digit6:
                    case -4: {
                        this.cellIndex = (byte) ((this.cellIndex + 1 < GameMain.bagCapacity)
                                ? (this.cellIndex + 1) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case digit5:
                    case -6:
                    case -5: {
                        // Confirm opens a different screen per grid: the item actions (26), the
                        // sale confirmation (33) or the buy dialog (35).
                        if (GameScreen.state == 22) {
                            this.actionIndex = 0;
                            this.lastActionIndex = 0;
                            setState((byte) 26);
                        } else if (GameScreen.state == 32) {
                            setState((byte) 33);
                            this.confirmIndex = 0;
                        } else if (GameScreen.state == 34) {
                            this.buyCount = 1;
                            setState((byte) 35);
                        }

                        break;
                    }
                    case -11:
                    case -7: {
                        if (GameScreen.state == 22) {
                            // Back from the bag returns to battle (18) when inBattle is set,
                            // otherwise to the main menu (31). The shop (34) falls back to 7
                            // instead.
                            setState(GameMain.inBattle ? (byte) 18 : 31);
                        } else if (GameScreen.state == 32) {
                            setState((byte) 7);
                        } else if (GameScreen.state == 34) {
                            setState(GameMain.inBattle ? (byte) 18 : 7);
                        }
                        break;
                    }

                    // digit0 cycles the description page of the highlighted item.
                    case digit0: {
                        GameScreen.pageIndex = (byte) ((GameScreen.pageIndex == GameScreen.pageCount - 1)
                                ? 0 : (GameScreen.pageIndex + 1));
                        break;
                    }

                }

                break;
            }

            // Skills: up and down clamp skillSlot, and left and right change the fighter and reset
            // skillSlot to 0.
            case 23: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        // skillCount is the length of the skill list. With 0 skills, up and down do
                        // nothing. Otherwise skillSlot is clamped to 0..skillCount - 1 with no
                        // wrap.
                        if (this.skillCount != 0) {
                            this.skillSlot = ((byte) ((this.skillSlot == 0) ? 0 : (this.skillSlot - 1)));
                            GameScreen.pageIndex = 0;
                            break;
                        }

                        break;
                    }
                    case digit8:
                    case -2: {
                        if (this.skillCount != 0) {
                            this.skillSlot = (byte) ((this.skillSlot == this.skillCount - 1) ? (this.skillCount - 1) : (this.skillSlot + 1));
                            GameScreen.pageIndex = 0;
                            break;
                        }
                        break;
                    }
                    case digit4:
                    case -3: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == 0) ? (GameMain.partyIndices.length - 1) : (GameMain.activeMember - 1));
                        this.skillSlot = 0;
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case digit6:
                    case -4: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == GameMain.partyIndices.length - 1) ? 0 : (GameMain.activeMember + 1));
                        this.skillSlot = 0;
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 31);
                        break;
                    }

                    case -6:
                    case digit5:
                    case -5: {
                        // Training is offered only to fighters that have skill ids. When
                        // skillTrainable is false but featureLevel is above 0, the skill is reported as
                        // already maxed.
                        if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].skillIds != null) {
                            if (skillTrainable && GameScreen.featureLevel > 0) {
                                setState((byte) 48);
                            } else if (GameScreen.featureLevel > 0) {
                                setScrollText(new String[] { "该技能已经修炼满了" });
                            }
                        }
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    // digit0 cycles the skill description page.
                    case digit0: {
                        GameScreen.pageIndex = (byte) ((GameScreen.pageIndex == GameScreen.pageCount - 1)
                                ? 0 : (GameScreen.pageIndex + 1));
                        break;
                    }

                }

                break;
            }

            // Choice box: up and down clamp selectedIndex to the options. Confirm returns to the
            // map with the choice kept in selectedIndex.
            case 24: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        GameScreen.selectedIndex = Math.max(GameScreen.selectedIndex - 1, 0);
                        break;
                    }

                    case digit8:
                    case -2: {
                        GameScreen.selectedIndex = Math.min(GameScreen.selectedIndex + 1, GameScreen.menuItems.length - 1);
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        setState((byte) 7);
                        break;
                    }

                    case -7: {
                        if (GameScreen.backAllowed) {
                            setState((byte) 7);
                            GameScreen.selectedIndex = -1;
                        }
                        break;
                    }
                }

                break;
            }

            // Status page: left and right wrap over the party members.
            case 25: {
                switch (keyCode) {

                    case -4:
                    case digit6: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == GameMain.partyIndices.length - 1) ? 0 : (GameMain.activeMember + 1));
                        break;
                    }
                    case digit4:
                    case -3: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == 0) ? (GameMain.partyIndices.length - 1) : (GameMain.activeMember - 1));
                        break;
                    }
                    case -7: {
                        setState((byte) 31);
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        // Confirm advances to 45 only once exp has reached nextLevelExp.
                        if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].exp >=
                                GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].nextLevelExp) {
                            setState((byte) 45);
                        }

                        break;
                    }
                }

                break;
            }

            // Item action popup.
            case 26: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        // actionIndex runs from 0 to lastActionIndex inclusive, so lastActionIndex is the
                        // last index, not a length. With lastActionIndex 2 there are three entries,
                        // and up from 0 goes to 2.
                        this.actionIndex = (byte) ((this.actionIndex == 0) ? this.lastActionIndex : (this.actionIndex - 1));
                        break;
                    }
                    case -2:
                    case digit8: {
                        this.actionIndex = (byte) ((this.actionIndex == this.lastActionIndex) ? 0 : (this.actionIndex + 1));
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        switch (this.actionIndex) {
                            case 1: {
                                // When lastActionIndex is 1, entry 1 opens the discard confirmation
                                // (27) instead of "use". With more entries, entry 1 uses the item
                                // and entry 2 discards it.
                                if (this.lastActionIndex == 1) {
                                    setState((byte) 27);
                                    this.confirmIndex = 0;
                                    break;
                                }
								// Only item categories 0, 1 and 5 have a use path. Other
								// categories leave the popup open.
								switch (GameMain.items[GameMain.bag[this.cellIndex][2]].category) {
                                    case 1:
                                    case 5:
                                    case 0: {
                                        setState((byte) 28);
                                        this.charIndex = 0;
                                        this.actionDone = false;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0: {
                                setState(backState);
                                break;
                            }
                            case 2: {
                                setState((byte) 27);
                                this.confirmIndex = 0;
                                break;
                            }
                        }

                        break;
                    }
                    case -7: {
                        setState(backState);
                        break;
                    }
                }

                break;
            }

            // Discard confirmation: confirmIndex 0 keeps the item and 1 removes the whole row.
            // Both return to the bag.
            case 27: {
                switch (keyCode) {
                    case -4:
                    case -3:
                    case digit4:
                    case digit6: {
                        this.confirmIndex = ((this.confirmIndex == 0) ? (byte) 1 : 0);
                        break;
                    }
                    case digit5:
                    case -6:
                    case -5: {
                        switch (this.confirmIndex) {
                            case 0: {
                                setState((byte) 22);
                                break;
                            }
                            case 1: {
                                GameMain.removeBagRow(this.cellIndex, GameMain.bag);
                                setState((byte) 22);
                                break;
                            }
                        }

                        break;
                    }
                    case -7: {
                        setState((byte) 22);
                        break;
                    }
                }

                break;
            }

            // Item target: up and down wrap over the party, and confirm asks the next paint to
            // apply the item.
            case 28: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        this.charIndex = ((byte) ((this.charIndex == 0) ? (GameMain.partyIndices.length - 1) : (this.charIndex - 1)));
                        break;
                    }
                    case digit8:
                    case -2: {
                        this.charIndex = ((byte) ((this.charIndex == GameMain.partyIndices.length - 1) ? 0 : (this.charIndex + 1)));
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        if (GameScreen.state == 28) {
                            this.actionDone = true;
                            break;
                        }

                        break;
                    }

                    case -7: {
                        setState((byte) 22);
                        break;
                    }
                }

                break;
            }

            // Soul picker: left and right move through the list, and confirm goes to the attach
            // confirmation when the list exists.
            case 29: {
                switch (keyCode) {
                    case -4:
                    case digit6: {
                        if (this.itemRows != null) {
                            // listIndex is clamped to 0..itemRows.length - 1. The left step is undone when
                            // it would go below 0, which gives the same clamp as right.
                            this.listIndex = ((this.listIndex == this.itemRows.length - 1) ? (byte) (this.itemRows.length - 1) : (byte) (this.listIndex + 1));
                        }
                        break;
                    }
                    case -3:
                    case digit4: {
                        if (this.itemRows != null) {
                            this.listIndex -= 1;
                            if (this.listIndex < 0) {
                                this.listIndex += 1;
                            }
                        }
                        break;
                    }
                    case digit5:
                    case -6:
                    case -5: {
                        if (this.itemRows != null) {
                            setState((byte) 47);
                        }
                        break;
                    }

                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                    // digit0 cycles the highlighted soul's description page.
                    case digit0: {
                        GameScreen.pageIndex = (byte) ((GameScreen.pageIndex == GameScreen.pageCount - 1)
                                ? 0 : (GameScreen.pageIndex + 1));
                        break;
                    }
                }
                break;
            }

            // Upgrade menu.
            case 30: {
                switch (keyCode) {
                    case -2:
                    case digit8: {
                        this.optionIndex = ((this.optionIndex == this.actionNames.length - 1) ? (byte) (this.actionNames.length - 1) : (byte) (this.optionIndex + 1));
                        break;
                    }
                    case -1:
                    case digit2: {
                        this.optionIndex -= 1;
                        if (this.optionIndex < 0) {
                            this.optionIndex += 1;
                        }
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        switch (this.optionIndex) {
                            case 0: {
                                // Infusion is offered only below level 10. getInfuseCost has no
                                // cost beyond level 9.
                                if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].equipment[this.equipSlot][1] < 10) {
                                    setState((byte) 46);
                                } else {
                                    setScrollText(new String[] { "装备已升至顶级！" });
                                }
                                break;
                            }
                            case 1: {
                                // With only two entries, entry 1 is cancel and returns to
                                // browsing.
                                if (this.actionNames.length > 2) {
                                    collectSoulItems();
                                    this.listIndex = 0;
                                    setState((byte) 29);
                                    break;
                                }
                                setState((byte) 21);
                                break;
                            }
                            case 2: {
                                if (canExtractSoul()) {
                                    setState((byte) 53);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                setState((byte) 21);
                                break;
                            }
                        }
                        break;
                    }

                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                }
                break;
            }

            // Main game menu.
            case 31: {
                switch (keyCode) {
                    case -1:
                    case digit2: {
                        // menuIndex wraps over menuOrder.length (6 entries, or 7 once featureLevel is
                        // above 3). The entries are: 0 status, 1 bag, 2 equipment, 3 skills, 4 state
                        // 65, 5 crafting or state 3, 6 state 3.
                        this.menuIndex = (byte) ((this.menuIndex == 0) ? (this.menuOrder.length - 1) : (this.menuIndex - 1));
                        break;
                    }
                    case -2:
                    case digit8: {
                        this.menuIndex = (byte) ((this.menuIndex == this.menuOrder.length - 1) ? 0 : (this.menuIndex + 1));
                        break;
                    }


                    case digit5:
                    case -6:
                    case -5: {
                        switch (this.menuIndex) {
                            case 0: {
                                // selectActive is called with a different argument for status (0),
                                // equipment (1) and skills (2) before each page opens.
                                game.selectActive(0);
                                setState((byte) 25);
                                break;
                            }

                            case 2: {
                                game.selectActive(1);
                                setState((byte) 21);
                                this.listIndex = 0;
                                break;
                            }
                            case 1: {
                                setState((byte) 22);
                                this.cellIndex = 0;
                                break;
                            }
                            case 3: {
                                game.selectActive(2);
                                setState((byte) 23);
                                this.skillSlot = 0;
                                break;
                            }

                            // Entry 4 opens the quest log directly. On leaving, backState is 31
                            // rather than 43, so the log returns here.
                            case 4: {
                                setState((byte) 65);
                                break;
                            }
                            case 5: {
                                // Crafting (55) needs featureLevel above 3. Below that, entry 5 leads to
                                // state 3.
                                if (featureLevel > 3) {
                                    setState((byte) 55);
                                } else {
                                    setState((byte) 3);
                                }
                                break;
                            }

                            case 6: {
                                setState((byte) 3);
                                this.menuIndex = 0;
                                break;

                            }
                        }
                        break;
                    }

                    // Leaving the menu goes back to the map through state 43 so the image cache is
                    // cleared first.
                    case -7: {
                        setState((byte) 43);
                        this.nextState = 7;
                        this.menuIndex = 0;
                        break;
                    }
                }

                break;
            }

            // Sale (33) and buy (35) confirmations share keys: left and right toggle the buttons,
            // and confirmIndex 1 cancels back to the grid.
            case 33:
            case 35: {
                switch (keyCode) {
                    case -4:
                    case -3:
                    case digit4:
                    case digit6: {
                        this.confirmIndex = ((this.confirmIndex == 0) ? (byte) 1 : 0);
                        break;
                    }
                    case digit5:
                    case -6:
                    case -5: {
                        switch (this.confirmIndex) {
                            case 1: {
                                setState(backState);
                                this.confirmIndex = 0;
                                break;
                            }
                            case 0: {
                                this.actionDone = true;
                                break;
                            }
                        }

                        break;
                    }

                    case digit8:
                    case -2: {
                        if (GameScreen.state == 35) {
                            // Down lowers the quantity and wraps from 1 to 9, while up raises it
                            // and wraps from 9 to 1. Only the buy dialog has a quantity.
                            this.buyCount = (byte) ((this.buyCount == 1) ? 9 : (this.buyCount - 1));
                            break;
                        }
                        break;
                    }
                    case digit2:
                    case -1: {
                        if (GameScreen.state == 35) {
                            this.buyCount = (byte) ((this.buyCount == 9) ? 1 : (this.buyCount + 1));
                            break;
                        }
                        break;
                    }
                    case -7: {
                        setState(backState);
                        break;
                    }
                }

                break;
            }


            // Prologue: up and down shift the scroll, and -6 skips to the map.
            case 39: {
                switch (keyCode) {
                    case digit8:
                    case -2: {
                        GameScreen.index--;
                        break;
                    }
                    case digit2:
                    case -1: {
                        GameScreen.index++;
                        break;
                    }
                    case -6: { // Go to GameScreen.state = 7
                        setState((byte) 7);
                        break;
                    }
                }

                break;
            }

            // A key pressed while the modal message rests at step 4 moves it to step 10 so it
            // slides out.
            case 40: {
                if (GameScreen.scrollStep == 4) {
                    GameScreen.scrollStep = 10;
                    break;
                }
                break;
            }

            // Level-up prompt: confirm runs the level-up (49), and back returns to the status
            // page.
            case 45: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5: {
                        setState((byte) 49);

                        break;
                    }
                    case -7: {
                        setState((byte) 25);
                        break;
                    }
                }
                break;
            }
            // Infusion prompt: confirm starts only after canInfuse verifies exp and stone,
            // otherwise it shows why.
            case 46: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5: {
                        if (canInfuse(GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]])) {
                            setState((byte) 50);
                            break;
                        }
                        break;
                    }
                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                }

                break;
            }
            // Attach confirmation: confirm attaches (51), and back returns to the soul list.
            case 47: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5: {
                        setState((byte) 51);
                        break;
                    }
                    case -7: {
                        setState((byte) 29);
                        break;
                    }
                }

                break;
            }

            // Training prompt: the exp check here is what guards the charge in state 52.
            case 48: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5: {
                        boolean canTrain = true;
                        final Creature creature = GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]];
                        // The skill at skillIds[skillSlot] can be trained only when the
						// fighter's exp reaches that skill's trainCost. Otherwise a
                        // "cultivation too low" message is shown.
						if (creature.exp < GameMain.skills[creature.skillIds[this.skillSlot]].trainCost) {
                            canTrain = false;
                            setScrollText(new String[] { "角色修为不够" });
                        }
                        if (canTrain) {
                            setState((byte) 52);
                        }
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 23);
                        break;
                    }
                }

                break;
            }

            // Extraction confirmation: confirm extracts (54), and back returns to browsing.
            case 53: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5: {
                        setState((byte) 54);
                        break;
                    }
                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                }
                break;
            }

            // Crafting list navigation and selection.
            case 55: {
                switch (keyCode) {
                    case -2:
                    case digit8: {
                        // recipeIndex wraps over knownRecipes. An entry of 1 marks a learned
                        // recipe, and any other value shows "recipe not learned yet".
                        this.recipeIndex = (byte) ((this.recipeIndex == GameMain.knownRecipes.length - 1) ? 0 : (this.recipeIndex + 1));
                        break;
                    }
                    case -1:
                    case digit2: {
                        this.recipeIndex = (byte) ((this.recipeIndex == 0) ? GameMain.knownRecipes.length - 1 : (this.recipeIndex - 1));
                        break;
                    }

                    case digit5:
                    case -6:
                    case -5: {
                        if (GameMain.knownRecipes[this.recipeIndex] == 1) {
                            setState((byte) 56);
                            break;
                        }
                        setScrollText(new String[] { "尚未学会这个配方" });
                        break;
                    }
                    case -7: {
                        setState((byte) 31);
                        break;
                    }
                }

                break;
            }

            // Recipe detail confirm.
            case 56: {
                switch (keyCode) {
                    case digit5:
                    case -6:
                    case -5: {
                        // each recipe entry is an (item id, amount) pair that the bag must hold
                        boolean haveAll = true;
                        for (int i = 1; i < GameData.recipes[this.recipeIndex].length; i += 2) {
                            final byte itemId = GameData.recipes[this.recipeIndex][i];
                            final byte amount = GameData.recipes[this.recipeIndex][i + 1];
                            int row;
                            // Looks for any single bag row with this item id and at least amount
                            // units. Units spread over several rows do not add up.
                            for (row = 0; row < GameMain.bag.length; ++row) {
                                if (GameMain.bag[row][2] == itemId && GameMain.bag[row][0] >= amount) {
                                    break;
                                }
                            }
                            // The first missing ingredient is named and the check stops.
                            if (row == GameMain.bag.length) {
                                haveAll = false;
                                setScrollText(new String[] { new StringBuffer().append("缺少").append(GameMain.items[GameData.recipes[this.recipeIndex][i]].name).toString() });
                                break;
                            }
                        }
                        if (haveAll) {
                            setState((byte) 57);
                            break;
                        }
                        break;
                    }
                    case -7: {
                        setState((byte) 55);
                        break;
                    }
                }
                break;
            }

            // Quest log: left and right move pageIndex within the pageCount from the last paint.
            case 65: {
                switch (keyCode) {
                    case digit6:
                    case -4: {
                        if (GameScreen.pageIndex < GameScreen.pageCount - 1) {
                            GameScreen.pageIndex++;
                            break;
                        }
                        break;
                    }

                    case digit4:
                    case -3: {
                        if (GameScreen.pageIndex > 0) {
                            GameScreen.pageIndex--;
                            break;
                        }
                        break;
                    }


                    case -7: {
                        // Leaving 65 returns to the map view (43, nextState 7) when it was entered
                        // from there. Otherwise it returns to the main menu (31).
                        if (this.backState == 43) {
                            setState((byte) 43);
                            this.nextState = 7;
                            break;
                        }
                        setState((byte) 31);
                        break;
                    }
                }

                break;
            }

            // Shop menu: up and down wrap over borderWidth entries.
            case 98: {
                switch (keyCode) {
                    case digit2:
                    case -1: {
                        GameScreen.index = ((GameScreen.index == 0) ? (GameScreen.borderWidth - 1) : (GameScreen.index - 1));
                        break;
                    }
                    case digit8:
                    case -2: {
                        GameScreen.index = ((GameScreen.index == GameScreen.borderWidth - 1) ? 0 : (GameScreen.index + 1));
                        break;
                    }
                    case digit5:
                    case -6:
                    case -5: {
                        // An offer that is already bought does nothing here, because queueSlot
                        // returns without changing state.
                        queueSlot(this.optionIds[GameScreen.index]);
                        break;
                    }

                    case -7: {
                        setState((byte) (GameMain.inBattle ? 18 : 7));
                        break;
                    }
                }

                break;
            }

            // Purchase page: left and right page through the text. Back declines only before the
            // purchase starts, and -6 on the last page starts it.
            case 99: {
                switch (keyCode) {

                    case digit4:
                    case -3: {
                        if (GameScreen.pageIndex > 0) {
                            GameScreen.pageIndex--;
                            break;
                        }
                        break;
                    }
                    case digit6:
                    case -4: {
                        if (GameScreen.pageIndex < GameScreen.pageCount - 1) {
                            GameScreen.pageIndex++;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        if (!this.atLastItem) {
							finishPendingAction();
                        }
                        break;
                    }

                    case -6: {
                        if (GameScreen.pageIndex == GameScreen.pageCount - 1) {
                            this.atLastItem = true;
                            break;
                        }
                        break;
                    }
                }

                break;
            }

            // Promo: left and right wrap over the four titles.
            case 115: {
                switch (keyCode) {
                    case digit6:
                    case -4: {
                        this.equipSlot2 = 0;
                        // index wraps over the four promoTitles. Each move resets equipSlot2, and
                        // -6 opens the download page for the chosen entry.
                        GameScreen.index = ((GameScreen.index == this.promoTitles.length - 1) ? 0 : (GameScreen.index + 1));
                        break;
                    }

                    case digit4:
                    case -3: {
                        this.equipSlot2 = 0;
                        GameScreen.index = ((GameScreen.index == 0) ? (this.promoTitles.length - 1) : (GameScreen.index - 1));
                        break;
                    }

                    case -7: {
                        setState((byte) 2);
                        break;
                    }

                    case -6: {
                        GameMIDlet.instance.openDownloadPage(GameScreen.index);
                        break;
                    }
                }

                break;
            }
        }
    }

    @Override
	public final void keyReleased(int keyCode) {
        // Releasing any key clears every held and pressed flag, so help scrolling and okPressed
        // stop at once.
        keyHeld = false;
        this.menuOpen = false;
        this.exitRequested = false;
        okPressed = false;
        this.scrollUp = false;
        this.scrollDown = false;

        // In map play the game is also told the key was released, after pressKey told it the key
        // went down.
        switch (state) {
            case 7: {
                game.releaseKey();
                break;
            }
        }
    }
}
