import java.util.Calendar;

import com.engine.core.res.Resource;
import com.engine.core.ui.BaseCanvas;
import com.engine.core.ui.GameFont;

public final class GameScreen extends BaseCanvas {

	static GameMain game;
	// 特殊按键常量
	public static final int keyNone = -5;
	/**
	 * Shares the value -5 with keyDownArrow, so the two cannot both be case labels in one switch.
	 */
	public static final int keyClear = -11;

	// 数字按键常量 (0-9)
	public static final byte digit0 = '0';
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
	/**
	 * Same value as frameI.
	 */
	static final byte iconIndex = 15;
	protected static final byte defaultColor = 'A';

	static GameScreen instance;

	public static String message;

	public static final int stateIdle = 0;
	/**
	 * Same value as stateSeven, so any test against one also matches the other.
	 */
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
	protected static final GameFont fillPaint = GameFont.getFont(0, 0, 8);
	protected static final GameFont fontSmall = GameFont.getFont(0, 0, 0);
	protected static final GameFont fontMedium = GameFont.getFont(0, 0, 16);
	/**
	 * Static fields initialise in textual order, so fillPaint must stay declared above this line;
	 * otherwise getHeight would be called on a null font during class loading.
	 */
	public static int lineHeight = fillPaint.getHeight(); // Line spacing/height
	/**
	 * Lower-case letter codes as byte values, 'c', 'b' and 's'.
	 */
	protected static final byte charCodeC = 99, charCodeB = 98, charCodeS = 115;
	byte equipSlot2;
	int menuCursor = 0;
	int menuPage = 0;
	static boolean confirmed;
	static byte fadeStep;
	static boolean active;
	static boolean gameStarted;
	public static byte scrollStep;
	static int tickCount;
	static String titleText;
	static int textOffset;
	static String promptText;
	static String[] textLines;
	static boolean textVisible;
	static String[] pageLines;
	static char[] textChars;
	static int lineCount;
	static int columnCount;
	static int rowCount;
	static int cursorX;
	static int cursorY;
	static byte state = -4;
	static byte backState = -4;
	static int index = 0;
	static int menuOffset = 0;
	public static int animFrame = 0;
	static int priceRate = 100;

	byte archiveSelected;

	static byte cooldown;
	public static String[] helpLines;
	public static boolean autoMode;
	static byte pageIndex;
	static short pendingScore;
	static String[] charStrings;
	static char[] charColors;
	static Resource resource;
	static int layoutHeight = 210;
	/**
	 * Each entry's first value grows by 6, equal to its third value, so the eight entries tile 0
	 * to 48 with no gap or overlap.
	 */
	static byte[][] buttonRects = {{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5},
			{30, 0, 6, 5}, {36, 0, 6, 5}, {42, 0, 6, 5}};

	/**
	 * Zero-filled at class load: 15 rows of 7 shorts.
	 */
	static short[][] gridValues = new short[15][7];
	static int gridOffset = 0;
	static byte animTimer = 0;
	static boolean loadingFlag = false;
	static byte maxHp = 15;
	private static final String[] creditsLines = {"示例公司发行", "www.publisher.example", "客服电话：010 - 55501234",
			"service@publisher.example", "内容提供：", "示例工作室", "游戏客服：010 - 55505678"};
	/**
	 * Six pages, the same count as sectionTitles. Page lengths differ, from 5 to 18 lines.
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
	public static boolean dirty = false;
	/**
	 * archiveCount is read once, when the three arrays below are created. Changing it later does
	 * not resize them.
	 */
	static byte archiveCount = 2;
	static byte[][] archiveDates = new byte[archiveCount][4];
	/**
	 * Only the outer array exists here; each row stays null until assigned, unlike archiveDates
	 * whose rows are four bytes each.
	 */
	static byte[][] archiveRoles = new byte[archiveCount][];
	static byte[][] archiveLevels = new byte[archiveCount][];
	static int cacheSize = 0;
	static byte[] bufferBytes = new byte[20];
	static byte borderWidth = 2;
	static byte tier = 0;
	int cursorX2;
	int cursorY2;
	int cursorX3;
	int cursorY3;
	int posX;
	int posY;
	boolean percentage;
	boolean atLastItem;
	boolean needsLevel;
	byte mapId;
	byte cellIndex;
	byte actionIndex;
	byte actionCount;
	byte confirmIndex;
	byte charIndex;
	boolean actionDone;
	byte skillSlot;

	byte missCount;
	boolean scrollUp;
	boolean scrollDown;
	String pendingText;
	int[] optionIds;
	byte equipLevel;
	byte[] rowValues;
	byte[][] rowTable;
	byte[][] columnTable;
	byte[] columnValues;
	byte[][] slotTable;
	String[] optionTexts;
	byte optionIndex;
	byte optionCount;
	byte optionStart;
	private byte selectIndex;
	private byte pageCursor;
	byte dialogStep;
	byte slotIndex;
	byte saveSlot;
	Calendar calendar;

	Cursor helper = new Cursor();
	String[] mainMenuItems = {"继续游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
	// --- Game Data Arrays ---
	byte[] menuOrder = {0, 1, 2, 3, 4, 5};
	byte[] menuGroupA = {3, 4, 5};
	byte[] menuGroupB = {6, 7, 8};
	/**
	 * A 3 by 3 grid of 26 by 13 cells covering 78 by 39, listed row by row.
	 */
	byte[][] cellRects = {{0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13}, {0, 13, 26, 13}, {26, 13, 26, 13},
			{52, 13, 26, 13}, {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}};
	int columns = 6;
	int colsVisible = 4;
	byte hintIndex = 0;
	String[] hintTexts = {"定时保存游戏是个很好的习惯", "战斗中己方行动时按数字0号键可以自动战斗，再次按下取消",
			"当你忘了要做什么的时候，按下键盘*键可以查看当前任务", "购买商城中的功能可以帮您更好的驰骋游戏", "宝箱里面的道具有助于你的冒险，尽量不要放过任何一个宝箱",
			"战斗中也可以买恢复道具，但是价格要比平时贵点", "到达一定等级后角色会学会新的招式，到30级时每位主角会领悟到最终招式",
			"中毒后要及时解除掉，所有的BOSS都免疫毒", "战斗中发现敌人的等级是？？时，那是剧情安排的必输战斗，别浪费药了",
			"打怪获得的修为用处广泛，要合理的分配修为的用处", "修炼技能可以提升技能威力，但是技能消耗也会变大",
			"注灵需要和装备同等级的灵石，灵石可以通过开宝箱，跑剧情和商店购买获得", "怪物的血越低，摄魂技能的成功率越大，对BOSS使用摄魂技能是无效的",
			"炼化配方散落在世界的各个角落中"};
	// --- Story And Menu Text ---
	String storyText = "千年前，九幽魔神罗刹手持魔剑冷月，为将魔界引入人世，与人皇伏羲大战于混沌之中，天地之间一片昏暗。但最终，伏羲在女娲的帮助下，战胜了罗刹，并将其躯体封印于九幽之中，而魔剑冷月也长眠于人世。";
	String[] sectionTitles = {"【故事背景】", "【操作介绍】", "【修炼】", "【注灵】", "【附魂】", "【炼化】"};
	String[] volumeLabels = {"音量"};
	boolean menuOpen = false;
	boolean exitRequested = false;
	boolean hintShown = false;
	int titleIndex = 0;
	/**
	 * menuTitles, subtitleTexts and itemIds each hold four entries, kept in step by position.
	 */
	String[] menuTitles = {"神女天魔剑", "魔仙剑缘-桃花劫", "风流武状元苏乞儿", "口袋西游-伏魔录"};
	String[] subtitleTexts = {"梦中情人,从天而降的小娘子将如何选择", "在华丽的游戏中领略那感人至深的故事",
			"爆笑喜剧，梦幻人生尽在风流苏乞儿", "09爆笑原创游戏强势登陆，让寒冬欢乐常在"};
	short[] itemIds = {(short) 179, (short) 180, (short) 181, (short) 182};
	int linesPerPage = 9;
	int count = 0;


	/**
	 * instance is set before GameMain is built, so anything reached through GameScreen.instance
	 * during that construction already sees this object. Constructing another GameScreen replaces
	 * both static references.
	 */
	public GameScreen() {
		instance = this;
		game = new GameMain();
	}

}
