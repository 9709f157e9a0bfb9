/*
 * Holds the game's shared state as static fields and drives the field map: the party, bag, gold,
 * actors, pending enemies and loaded data tables live here and are read by the other screens.
 * runStep loads a stage over many calls, one phase per call, and returns true once loading is
 * done. While walking, updateMap runs the roaming map objects, which can start a random battle,
 * then run() moves the actors and the camera, and drawAll queues the frame. In battle,
 * processSkillEffects and playSkillEffect are called once per frame and share animFrame and
 * animLength as a timeline that ends by advancing BattleScene.phase. The load methods fill the
 * skill, item, fighter, equipment and sprite tables from data files, and the remaining static
 * helpers work on the bag, skills and random numbers.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;

public final class GameMain {

    /**
     * World point that run() passes to view.scrollTo each frame. It is recomputed from the active
     * actor unless cameraLocked is set.
     */
    public static int cameraY;
    public static int cameraX = 0;
    /**
     * Visibility that applyPendingTarget gives the active actor, stored by setTarget together with
     * targetX, targetY and targetDir.
     */
    static boolean targetVisible = false;
    /**
     * Largest count a stacked bag row reaches in addToBag; further units go to the next matching
     * row below this limit or to an empty row.
     */
    static final byte stackLimit = 99;
    public static final byte kindFourA = 4;
    public static final byte kindZeroA = 0;
    public static final byte kindOneA = 1;
    public static final byte kindTwoA = 2;
    public static final byte kindThreeA = 3;
    /**
     * Set by the constructor before the scene objects are built, so they can reach this object
     * through it.
     */
    public static GameMain instance;
    /**
     * Filled by loadEquipment from equip.dat, one entry per record in file order.
     */
    public static SpriteData[] equipments;
    /**
     * Filled by loadItems and indexed by item id in giveItem, getItemBonus, hasItemEffect and
     * describeItemEffect, so an id must be below the length read from item.dat.
     */
    public static SpriteDef[] items;
    /**
     * Filled by loadSkills. canTrainSkill uses each byte of a creature's skillIds as an index into
     * this table.
     */
    static Skill[] skills;
    static EffectQueue effects;
    /**
     * Set by loadNpcs; it stays null when no actors were given and is nulled again in runStep
     * phase 1. activeIndex picks the actor that keys, camera and setTarget act on.
     */
    static Actor[] npcs;
    public static MapScene view;
    static boolean isLoaded = false;
    public static byte activeIndex = 0;
    public static final byte kindOneB = 1;
    public static final byte kindTwoB = 2;
    public static final byte kindThreeB = 3;
    public static final byte kindFourB = 4;
    public static final byte kindFiveB = 5;
    public static final byte kindSixB = 6;
    public static final byte kindZeroC = 0;
    public static final byte kindOneC = 1;
    public static final byte kindTwoC = 2;
    public static final byte kindZeroD = 0;
    public static final byte kindOneD = 1;
    public static final int lineGap = 12;
    public static final int lineHeight = 31;
    public static final int padding = 4;
    public static final byte kindTen = 10;
    public static final byte kindZeroE = 0;
    public static final byte kindOneE = 1;
    public static final byte kindTwoE = 2;
    public static final byte kindThreeE = 3;
    public static final byte kindFourE = 4;
    public static final byte kindFiveE = 5;
    public static final byte kindSixE = 6;
    public static final byte kindSevenE = 7;
    public static final byte kindEightE = 8;
    public static final byte kindZeroF = 0;
    public static final byte kindOneF = 1;
    public static final byte kindTwoF = 2;
    public static final byte kindThreeF = 3;
    /**
     * enemyIds, enemyNames and enemyLevels are parallel arrays filled either by startPendingBattle
     * or by an encounter in updateMap. enterBattle passes enemyIds to BattleScene.loadUnits.
     */
    public static byte[] enemyIds;
    public static String[] enemyNames;
    public static byte[] enemyLevels;
    public static final int maxItems = 10;
    static boolean inBattle = false;
    static final byte speedLimit = 30;
    static final byte moveStep = 5;
    static final byte moveStepAlt = 5;
    /**
     * When set, updateMap skips the roaming map objects and drawAll does not draw them.
     */
    static boolean mapObjectsDisabled = false;
    /**
     * Set when a roaming map object starts the battle; enterBattle then replays
     * MusicPlayer.lastTrack.
     */
    static boolean encounterBattle = false;
    /**
     * Set by setStage and cleared at the end of runStep phase 35. Phase 20 loads the stage only
     * while it is set.
     */
    static boolean needsReload = false;
    /**
     * When set, drawAll calls GameScreen.fadeTransition each frame.
     */
    static boolean showOverlay = false;
    public static final byte kindSevenF = 7;
    public static final byte kindEightF = 8;
    public static final byte kindNineF = 9;
    public static final byte kindTenF = 10;
    public static final byte kindElevenF = 11;
    public static final byte kindTwelveF = 12;
    public static final byte kindThirteenF = 13;
    public static final byte kindFourteenF = 14;
    public static final byte kindFifteenF = 15;
    public static final byte kindSixteenF = 16;
    public static final byte kindSeventeenF = 17;
    public static final byte kindEighteenF = 18;
    public static final byte kindNineteenF = 19;
    public static final byte kindTwentyF = 20;
    public static final byte kindTwentyOneF = 21;
    public static final byte kindTwentyTwoF = 22;
    public static final byte kindTwentyThreeF = 23;
    public static final byte kindTwentyFourF = 24;
    /**
     * Three creatures built by createFighters; the array index equals the kind passed to setKind.
     * partyIndices holds indices into this array.
     */
    public static Creature[] fighters;
    /**
     * Ten {x, y} positions drawn by drawFloaters and moved by updateFloaters; floaterSpeeds holds
     * the matching per-point speeds.
     */
    public static short[][] floaters;
    public static byte[] floaterSpeeds;
    /**
     * Set from the encountering map object: true when that object's kind value is 1.
     */
    static boolean superBomb;
    /**
     * While set, updateMap leaves a trail effect behind npcs[0] every third frame and patrolling
     * map objects do not start to chase. restoreWalkingSprite acts only when it is set, and
     * runStep phase 35 clears it.
     */
    static boolean flying;
    public static final byte partyLimit = 3;
    static Random random = new Random();
    /**
     * Stage id that runStep phase 20 passes to Config.loadStage. initNewGame sets 118.
     */
    static byte stage = 5;
    public static boolean endingRequested = false;
    /**
     * Countdown read by updateShake. Only positive values count down and give a nonzero offset.
     */
    public static int shakeTimer = 0;
    /**
     * Starts at 200 but initNewGame sets it to 0. addGold changes it without any lower limit.
     */
    public static int gold = 200;
    /**
     * Number of bag rows. findEmptyRow returns this value for the bag when no row is empty, which
     * is how addToBag and hasFreeSlot detect a full bag.
     */
    static byte bagCapacity = 48;
    /**
     * Each row is {count, stack flag, item id}. A count of 0 marks an empty row, and removeBagRow
     * keeps all used rows ahead of the empty ones.
     */
    public static byte[][] bag;
    public static byte[] knownRecipes;
    /**
     * Indices into fighters of the current party members. Its length decides how many enemies a
     * random encounter brings, and averageLevel divides by it.
     */
    public static byte[] partyIndices;
    /**
     * Index into partyIndices, not into fighters, as set by selectActive.
     */
    public static byte activeMember;
    /**
     * When false, drawAll fills the view with colour 0 instead of drawing the map.
     */
    static boolean mapVisible;
    /**
     * targetX, targetY and targetDir use -1 to mean unset; applyPendingTarget needs all three set.
     */
    static short targetX;
    static short targetY;
    static short targetDir;
    /**
     * Frame countdown set by startFlash and decremented by drawFlash.
     */
    static byte flashFrames;
    static int flashColor;
    /**
     * When set, run() keeps the current cameraX and cameraY instead of following the active actor.
     */
    static boolean cameraLocked;
    /**
     * Queue of {enemy id, level} byte pairs added by addPendingEnemy and drained by
     * startPendingBattle.
     */
    private static Vector pendingEnemies;
    private static Vector pendingEnemyNames;
    /**
     * Each entry is an int[6] {startX, startY, endX, endY, facing, step}, added by queueEffect and
     * advanced by updateEffectQueue.
     */
    public static Vector effectQueue;
    public static int menuIndex;
    static {
        // The bag starts with 48 empty rows of three bytes; initNewGame builds the same shape
        // again.
        bag = new byte[GameMain.bagCapacity][3];
        knownRecipes = new byte[10];
        partyIndices = new byte[] {0};
        activeMember = 0;
        mapVisible = true;
        // Starting unset means applyPendingTarget leaves the actor alone until setTarget has been
        // called.
        targetX = -1;
        targetY = -1;
        targetDir = -1;
        flashFrames = 0;
        flashColor = 0;
        cameraLocked = false;
        pendingEnemies = new Vector();
        pendingEnemyNames = new Vector();
        effectQueue = new Vector();
        menuIndex = 0;
    }
    // per object: x, y, direction, state, step counter, animation frame, approach divisor, kind, respawn timer
    short[][] mapObjects;
    /**
     * Index into the banner offset table in drawAll; reset to 0 when the banner ends and in
     * runStep phase 10.
     */
    byte mapNameStep;
    boolean showingMapName;
    /**
     * animLength and animFrame form the timeline shared by processSkillEffects and
     * playSkillEffect. animFrame advances once per call; when it reaches animLength both go back
     * to 0 and BattleScene.phase moves on.
     */
    byte animLength;
    byte animFrame;
    /**
     * 25 entries of {x, y, index into petalFrames, upward speed}, built by initRisingLeaves around
     * one actor.
     */
    short[][] risingLeaves;
    /**
     * Clip rectangles of {x, y, width, height}. drawAll picks one with animFrame % 3 for the HUD
     * cursor.
     */
    byte[][] cursorFrames = { { 0, 0, 22, 33 }, { 22, 0, 22, 33 }, { 44, 0, 22, 33 } };
    /**
     * Loading step for runStep. It starts at 0 and only certain values do work; every other value
     * just moves on to the next.
     */
    int phase = 0;
    /**
     * 20 entries of {x, y, index into snowFrames}, placed by scatterSnow and moved by updateSnow.
     */
    short[][] snowflakes;
    byte[][] snowFrames;
    /**
     * Clip rectangles used for actor decorations: drawNpcIcons cycles entries 0 to 2 and
     * drawNpcShadow uses entry 3.
     */
    byte[][] effectFrames;
    byte[][] petalFrames;
    byte[][] sparkFrames;
    static byte[][] layoutTable = {
        {
            -5, 0, -13, -16, -31, -9, -40
        },
        {
            -36, -43, -4, -8, -2, -22, -20
        }
    };
    int screenWidth;
    int screenBaseY;
    GameScreen engine;
    BattleScene battle;
    
    /**
     * GameScreen.instance must already exist, and instance is assigned before MapScene,
     * BattleScene and EffectQueue receive this object.
     */
    public GameMain() {
        this.snowflakes = new short[20][3];
        this.snowFrames = new byte[][] { { 0, 0, 19, 19 }, { 19, 0, 13, 13 }, { 19, 13, 5, 5 } };
        this.effectFrames = new byte[][] { { 0, 0, 27, 76 }, { 27, 0, 27, 75 }, { 54, 0, 27, 79 }, { 81, 0, 34, 53 } };
        this.petalFrames = new byte[][] { { 0, 0, 5, 7 }, { 0, 16, 7, 11 }, { 7, 18, 5, 9 }, { 0, 8, 5, 7 } };
        this.sparkFrames = new byte[][] { { 0, 2, 1, 1 }, { 1, 1, 2, 2 }, { 3, 0, 3, 3 } };
        this.screenWidth = 320;
        this.screenBaseY = 0;
        GameMain.instance = this;
        this.engine = GameScreen.instance;
        GameMain.view = new MapScene(this, GameScreen.screenWidth, GameScreen.screenHeight);
        this.battle = new BattleScene(this);
        GameMain.effects = new EffectQueue(this);
    }
    
    /**
     * Reloads the stats of fighters 0 to 2, so fighters needs at least three entries; runStep
     * phase 25 calls it before the map is loaded.
     */
    static void updateFighters() {
        for (int i = 0; i < 3; ++i) {
            GameMain.fighters[i].loadStats();
        }
    }
    
    /**
     * Uses the same screen state 13 as setStage, and also sets endingRequested, which runStep
     * phase 10 clears.
     */
    public static void requestEnding() {
        GameScreen.setState((byte)13);
        GameMain.endingRequested = true;
    }
    
    /**
     * Forwards to the active actor; npcs must be loaded, as there is no null check. pressKey does
     * the same for key presses.
     */
    public static void releaseKey() {
        GameMain.npcs[GameMain.activeIndex].releaseKey();
    }
    
    /**
     * Runs only when all three target values have been set; -1 means unset. stopHere runs after
     * x and y are written, so the new position becomes the destination.
     */
    public static void applyPendingTarget() {
        if (GameMain.targetX != -1 && GameMain.targetY != -1 && GameMain.targetDir != -1) {
            GameMain.npcs[GameMain.activeIndex].x = GameMain.targetX;
            GameMain.npcs[GameMain.activeIndex].y = GameMain.targetY;
            GameMain.npcs[GameMain.activeIndex].baseDirection = GameMain.targetDir;
            GameMain.npcs[GameMain.activeIndex].moveDirection = GameMain.targetDir;
            GameMain.npcs[GameMain.activeIndex].direction = GameMain.targetDir;
            GameMain.npcs[GameMain.activeIndex].targetDirection = GameMain.targetDir;
            GameMain.npcs[GameMain.activeIndex].visible = GameMain.targetVisible;
            GameMain.npcs[GameMain.activeIndex].stopHere();
        }
    }
    
    /**
     * The null check lets this run before loadNpcs and after runStep phase 1 has cleared the
     * actors.
     */
    public static void updateNpcs() {
        if (GameMain.npcs != null) {
            for (int i = 0; i < GameMain.npcs.length; ++i) {
                GameMain.npcs[i].run();
            }
        }
    }
    
    public static void drawFlash() {
        // Decrements the counter every frame but draws only when the new value is odd, which gives
        // a flicker. For example, startFlash(3, v) sets 6 frames and draws at 5, 3 and 1.
        if (GameMain.flashFrames != 0 && --GameMain.flashFrames % 2 != 0) {
            SceneRenderer.queueBox((byte)1, MapScene.scrollX, MapScene.scrollY, MapScene.viewWidth, MapScene.viewHeight, true, SceneRenderer.TOP, GameMain.flashColor, 9999);
        }
    }
    
    /**
     * Runs at the end of drawAll. With shakeTimer 5 the calls give +2, -2, +2, -2 and then 0 as
     * the timer counts down to 0, so scrollY ends where it started, apart from clamping; with 4
     * the offsets are -2, +2, -2, 0, a net change of -2.
     */
    public static void updateShake() {
        if (GameMain.shakeTimer != 0) {
            if (GameMain.shakeTimer > 0) {
                --GameMain.shakeTimer;
            }
            MapScene.scrollY += shakeOffset();
            // After shaking, scrollY is kept between -2 and the map height minus the view height.
            MapScene.scrollY = (short)Math.max(MapScene.scrollY, -2);
            MapScene.scrollY = (short)Math.min(MapScene.scrollY, MapScene.mapSize[1] * MapScene.tileHeight - MapScene.viewHeight);
        }
    }
    
    /**
     * Even positive timers give +2 and odd ones -2; zero or negative timers give 0.
     */
    public static int shakeOffset() {
        int offset = 0;
        if (GameMain.shakeTimer > 0) {
            offset = ((GameMain.shakeTimer % 2 == 0) ? 2 : -2);
        }
        return offset;
    }
    
    /**
     * task.txt holds one task per line, and only the second space-separated field of each line is
     * kept. Every line therefore needs at least two fields, or the index 1 lookup throws.
     */
    public static void loadTasks() {
        final String[] lines = EventScript.split(Config.readText("/task.txt"), "\n");
        GameData.tasks = new String[lines.length];
        for (int i = 0; i < GameData.tasks.length; ++i) {
            GameData.tasks[i] = EventScript.split(lines[i], " ")[1];
        }
    }
    
    /**
     * Called by both effect timelines when animFrame reaches animLength.
     */
    static void advanceBattlePhase() {
        ++BattleScene.phase;
    }
    
    /**
     * Returns the party's mean level. The party must not be empty, or the division fails.
     * The sum is kept in a short.
     */
    static short averageLevel() {
        short levelSum = 0;
        for (int i = 0; i < GameMain.partyIndices.length; ++i) {
            levelSum += GameMain.fighters[GameMain.partyIndices[i]].level;
        }
        // Example: levels 5, 6 and 8 sum to 19, and 19 / 3 truncates to 6.
        return (short)(levelSum / GameMain.partyIndices.length);
    }
    
    /**
     * Refills every fighter: hpNow becomes hpMax and spiritNow becomes spiritMax.
     */
    static void refillFighters() {
        for (int i = 0; i < GameMain.fighters.length; ++i) {
            GameMain.fighters[i].hpNow = GameMain.fighters[i].hpMax;
            GameMain.fighters[i].spiritNow = GameMain.fighters[i].spiritMax;
        }
    }
    
    /**
     * Returns the first matching position, so duplicates report the earliest one. The index is
     * cast to byte, which suits arrays of at most 128 entries.
     */
    public static byte indexOf(final byte b, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (b == array[i]) {
                return (byte)i;
            }
        }
        return -1;
    }
    
    /**
     * Looks only at the count byte. It returns rows.length when every row is used, which for the
     * bag equals bagCapacity.
     */
    private static byte findEmptyRow(final byte[][] rows) {
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i][0] == 0) {
                return (byte)i;
            }
        }
        return (byte)rows.length;
    }
    
    /**
     * Multiplies before dividing so that small percentages are not truncated to zero. Example:
     * percentOf(30, 250, 5) is 7500 / 100 + 5 = 80.
     */
    static int percentOf(final int percent, final int value, final int offset) {
        return percent * value / 100 + offset;
    }
    
    /**
     * Each clear replaces a timer slot with a fresh zeroed short[2]. Kind 7 clears slots 4 and 2
     * and then falls through into case 3, so slot 3 is cleared as well. Kinds not listed change
     * nothing.
     */
    static void cureStatus(final byte cureKind, final Creature creature) {
        switch (cureKind) {
            case 1: {
                creature.setState((byte)0);
                break;
            }
            case 2: {
                creature.effectTimers[2] = new short[2];
                break;
            }
            case 7: {
                creature.effectTimers[4] = new short[2];
                creature.effectTimers[2] = new short[2];
            }
            case 3: {
                creature.effectTimers[3] = new short[2];
                break;
            }
            case 4: {
                creature.effectTimers[4] = new short[2];
                break;
            }
        }
    }
    
    public static void consumeBagItem(final int row, final int amount, final byte nextState, final boolean changeState) {
        // Subtracts amount from the row's count. At zero or below the row is deleted and later rows
        // shift up, so any stored row index past this row becomes stale. The screen state changes only
        // when changeState is set.
        GameMain.bag[row][0] -= amount;
        if (GameMain.bag[row][0] <= 0) {
            removeBagRow(row, GameMain.bag);
            if (changeState) {
                GameScreen.setState(nextState);
            }
        }
    }
    
    /**
     * Only stores the pose; it takes effect when applyPendingTarget runs in runStep phase 25.
     * Values are narrowed to short.
     */
    public static void setTarget(final int x, final int y, final int direction, final boolean visible) {
        GameMain.targetX = (short)x;
        GameMain.targetY = (short)y;
        GameMain.targetDir = (short)direction;
        GameMain.targetVisible = visible;
    }
    
    /**
     * Deletes the row by shifting every later row up one place and zeroing the last row. The bag
     * stays packed, which findEmptyRow relies on.
     */
    public static void removeBagRow(final int row, final byte[][] rows) {
        // When the last row is removed, nothing needs to shift and that row is simply zeroed.
        if (row == rows.length - 1) {
            for (int i = 0; i < rows[i].length; ++i) {
                rows[rows.length - 1][i] = 0;
            }
            return;
        }
        for (int j = row; j < rows.length - 1; ++j) {
            for (int k = 0; k < rows[j].length; ++k) {
                rows[j][k] = rows[j + 1][k];
            }
        }
        for (int l = 0; l < rows[l].length; ++l) {
            rows[rows.length - 1][l] = 0;
        }
    }
    
    /**
     * Spirit cost comes out of spiritNow and qi cost out of qiNow, and both are floored at 0.
     * hpNow is raised to at least 1.
     */
    static void applySkillCost(final Creature creature, final Skill skill) {
        creature.spiritNow -= skill.spiritCost;
        creature.qiNow -= skill.qiCost;
        creature.hpNow = Math.max(1, creature.hpNow);
        creature.spiritNow = (short)Math.max(0, creature.spiritNow);
        creature.qiNow = (byte)Math.max(0, creature.qiNow);
    }
    
    /**
     * Resets the selection to the first entry so a new menu never opens on a stale index.
     * backAllowed is written after the state change.
     */
    static void showChoice(final String hint, final String[] menuItems, final boolean backAllowed) {
        GameScreen.hint = hint;
        GameScreen.menuItems = menuItems;
        GameScreen.selectedIndex = 0;
        GameScreen.setState((byte)24);
        GameScreen.backAllowed = backAllowed;
    }
    
    /**
     * pendingEnemies and pendingEnemyNames must hold the same number of entries, added in matching order.
     * Both are emptied here. Passing noEscape as true disables escape.
     */
    public static void startPendingBattle(final boolean noEscape, final boolean hideLevels) {
        // The count is cast to byte, so the queue must hold fewer than 128 enemies.
        final byte count = (byte)GameMain.pendingEnemies.size();
        GameMain.enemyIds = new byte[count];
        GameMain.enemyLevels = new byte[count];
        GameMain.enemyNames = new String[count];
        for (int i = 0; i < count; ++i) {
            final byte[] enemy = (byte[])GameMain.pendingEnemies.elementAt(i);
            GameMain.enemyIds[i] = enemy[0];
            GameMain.enemyLevels[i] = enemy[1];
        }
        for (int j = 0; j < count; ++j) {
            GameMain.enemyNames[j] = (String)GameMain.pendingEnemyNames.elementAt(j);
        }
        GameMain.pendingEnemies.removeAllElements();
        GameMain.pendingEnemyNames.removeAllElements();
        BattleScene.canEscape = !noEscape;
        BattleScene.hideLevels = hideLevels;
        GameScreen.setState((byte)19);
    }
    
    /**
     * record is {count, stack flag, item id}; a count of 0 adds nothing. When no row is empty the
     * full-bag message is shown and nothing is added, even if a matching stack still has room.
     * With flag 0 the record is copied whole into the first empty row. With any other flag, units
     * are added one at a time as described below.
     */
    public static void addToBag(final byte[] record, final byte[][] rows) {
        if (record[0] == 0) {
            return;
        }
        if (findEmptyRow(rows) == GameMain.bagCapacity) {
            GameScreen.setScrollText(new String[] { "您的包裹满了！", "请清理包裹" });
        }
        else if (record[1] == 0) {
            final byte emptyRow = findEmptyRow(rows);
            if (emptyRow != rows.length && emptyRow < GameMain.bagCapacity) {
                for (int i = 0; i < rows[0].length; ++i) {
                    rows[emptyRow][i] = record[i];
                }
            }
        }
        else {
            // Each of the record's units goes to the first row that either holds the same flag and
            // id below 99 or is empty. Example: with row 0 at {98, 1, 5} and rows 1 up empty,
            // adding {3, 1, 5} brings row 0 to 99 and puts 2 units in row 1. A unit that finds no
            // row is dropped.
            for (int j = 0; j < record[0]; ++j) {
                for (int k = 0; k < rows.length; ++k) {
                    // Because the bag is kept packed, any matching rows come before the first
                    // empty row, so units fill existing stacks first.
                    if ((record[1] == rows[k][1] && record[2] == rows[k][2] && rows[k][0] < GameMain.stackLimit) || rows[k][0] == 0) {
                        ++rows[k][0];
                        rows[k][1] = record[1];
                        rows[k][2] = record[2];
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Returns true only when the skill's usage is 2 or 3 and the creature has enough spirit and qi
     * for both costs; usage 0 or any other value gives false.
     */
    public static boolean canUseSkill(final Creature creature, final Skill skill, final boolean b) {
        boolean usable = true;
        if (skill.usage == 0 || creature.spiritNow < skill.spiritCost || creature.qiNow < skill.qiCost) {
            usable = false;
        }
        else if (skill.usage != 3 && skill.usage != 2) {
            usable = false;
        }
        return usable;
    }
    
    /**
     * Returns a new array one element longer with value at the end; a null source gives a one-element
     * array.
     */
    public static byte[] appendByte(final byte[] source, final byte value) {
        byte[] result;
        if (source != null) {
            result = new byte[source.length + 1];
            for (int i = 0; i < result.length; ++i) {
                if (i < source.length) {
                    result[i] = source[i];
                }
                else {
                    result[i] = value;
                }
            }
        }
        else {
            result = new byte[] { value };
        }
        return result;
    }
    
    /**
     * The new outer array reuses the existing row references and appends row itself.
     */
    public static byte[][] appendRow(final byte[][] rows, final byte[] row) {
        byte[][] result = null;
        if (rows == null) {
            result = new byte[1][row.length];
            result[0] = row;
        }
        else {
            result = new byte[rows.length + 1][row.length];
            for (int i = 0; i < result.length; ++i) {
                if (i < rows.length) {
                    result[i] = rows[i];
                }
                else {
                    result[i] = row;
                }
            }
        }
        return result;
    }
    
    /**
     * True when the second value of fighter 0's first equipment entry is above 0; that value is
     * the level that hasReachedCap and canUpgradeEquipment read.
     */
    static boolean hasSpecialAbility() {
        return GameMain.fighters[0].equipment[0][1] > 0;
    }
    
    /**
     * Switches npcs[0] back to type 0 with image "s0" and speed 4, but only while flying is set.
     * It does not clear flying; runStep phase 35 does that right after calling it.
     */
    public static void restoreWalkingSprite() {
        if (GameMain.flying) {
            GameMain.npcs[0].type = 0;
            GameMain.npcs[0].imageIndex = findImageIndex("s0");
            GameMain.npcs[0].currentSpeed = 4;
            GameMain.npcs[0].speed = 4;
            GameMain.npcs[0].index = 0;
        }
    }

    /**
     * Puts npcs[0] on type 52 with image "s52" at speed 2. It does not set flying, so the caller
     * must do that for the trail and the chase rule in updateMap to apply.
     */
    public static void setFlyingSprite() {
        GameMain.npcs[0].type = 52;
        GameMain.npcs[0].imageIndex = findImageIndex("s52");
        GameMain.npcs[0].currentSpeed = 2;
        GameMain.npcs[0].speed = 2;
        GameMain.npcs[0].index = 0;
    }
    
    /**
     * Places each flake anywhere in the view; nextInt has an inclusive bound, so x runs from
     * scrollX to scrollX + viewWidth and the frame index from 0 to 2.
     */
    private void scatterSnow() {
        for (int i = 0; i < this.snowflakes.length; ++i) {
            this.snowflakes[i][0] = (short)(MapScene.scrollX + nextInt(MapScene.viewWidth));
            this.snowflakes[i][1] = (short)(MapScene.scrollY + nextInt(MapScene.viewHeight));
            this.snowflakes[i][2] = (short)nextInt(2);
        }
    }
    
    /**
     * Each entry moves along eight points: three steps of 4 px in x and 3 px in y from the start,
     * then three steps ending at the target. Example: start x 0, end x 40 gives x offsets 0, 4, 8,
     * 12, 28, 32, 36, 40. When end x equals start x, stepX is -4 and the offsets are 0, -4, -8,
     * -12, 12, 8, 4, 0.
     */
    static void updateEffectQueue() {
        for (int i = 0; i < GameMain.effectQueue.size(); ++i) {
            final int[] entry = (int[])GameMain.effectQueue.elementAt(i);
            int stepX;
            if (entry[2] - entry[0] > 0) {
                stepX = 4;
            }
            else {
                stepX = -4;
            }
            int stepY;
            if (entry[3] - entry[1] > 0) {
                stepY = 3;
            }
            else if (entry[3] - entry[1] == 0) {
                stepY = 0;
            }
            else {
                stepY = -3;
            }
            final int[][] offsets = { { 0, stepX, stepX * 2, stepX * 3, entry[2] - entry[0] - stepX * 3, entry[2] - entry[0] - stepX * 2, entry[2] - entry[0] - stepX, entry[2] - entry[0] }, { 0, stepY, stepY * 2, stepY * 3, entry[3] - entry[1] - stepY * 3, entry[3] - entry[1] - stepY * 2, entry[3] - entry[1] - stepY, entry[3] - entry[1] } };
            // Facing 0 shifts the image 49 px left and draws it unmirrored; any other facing
            // shifts it 20 px left and mirrors it. The depth follows the current y plus 31.
            SceneRenderer.queueImage(55, entry[0] + offsets[0][entry[5]] + ((entry[4] == 0) ? -49 : -20), entry[1] + offsets[1][entry[5]], SceneRenderer.BOTTOM, (entry[4] == 0) ? (byte)0 : (byte)1, entry[1] + offsets[1][entry[5]] + 31);
            if (++entry[5] < offsets[0].length) {
                continue;
            }
            // The entry is removed after its eighth point has been drawn. Decrementing i keeps the
            // following entry, which has moved down into this index, from being skipped.
            GameMain.effectQueue.removeElementAt(i);
            --i;
        }
    }
    
    /**
     * Speeds are 1 to 3 and the starting height is 50 to 199 pixels below scrollY.
     */
    public static void initFloaters() {
        GameMain.floaters = new short[10][2];
        GameMain.floaterSpeeds = new byte[10];
        for (int i = 0; i < 10; ++i) {
            GameMain.floaters[i][0] = (short)randomRange(90, 280);
            GameMain.floaters[i][1] = (short)(nextInt(9999) % 150 + MapScene.scrollY + 50);
            GameMain.floaterSpeeds[i] = (byte)(nextInt(9999) % 3 + 1);
        }
    }
    
    /**
     * Points drift up and to the left by their own speed each frame. The reset test adds the speed
     * back, so it uses x from before this frame's move: a point that started the frame at x 19
     * jumps to (116, 140) with a new speed from 1 to 3.
     */
    public static void updateFloaters() {
        for (int i = 0; i < 10; ++i) {
            GameMain.floaters[i][0] -= GameMain.floaterSpeeds[i];
            GameMain.floaters[i][1] -= GameMain.floaterSpeeds[i];
            if (GameMain.floaters[i][0] + GameMain.floaterSpeeds[i] < 20) {
                GameMain.floaters[i][0] = 116;
                GameMain.floaters[i][1] = 140;
                GameMain.floaterSpeeds[i] = (byte)(nextInt(9999) % 3 + 1);
            }
        }
    }
    
    /**
     * Clears paused on every actor; npcs must not be null.
     */
    static void clearNpcFlags() {
        for (int i = 0; i < GameMain.npcs.length; ++i) {
            GameMain.npcs[i].paused = false;
        }
    }
    
    /**
     * animFrame % 4 picks both the offset pair and the clip rectangle, so the bubble cycles
     * through four frames at a fixed depth.
     */
    static void drawBubble(final int x, final int y, final int depth) {
        final int frame = GameScreen.animFrame % 4;
        final byte[][] offsets = { { -7, -7, -6, -8 }, { 5, 8, 7, 7 } };
        final byte[][] clips = { { 0, 2, 15, 13 }, { 15, 0, 15, 17 }, { 30, 2, 13, 14 }, { 43, 1, 17, 15 } };
        SceneRenderer.queueImageFromData(43, x + offsets[0][frame], y + offsets[1][frame], clips[frame], SceneRenderer.BOTTOM, (byte)0, depth);
    }
    
    /**
     * New entries start at step 0, which is the start point.
     */
    static void queueEffect(final int startX, final int startY, final int endX, final int endY, final int facing) {
        GameMain.effectQueue.addElement(new int[] { startX, startY, endX, endY, facing, 0 });
    }
    
    /**
     * Draws a width × height shape centred on (x, y), at the given depth.
     */
    public static void drawShadow(final int x, final int y, final int width, final int height, final int n5, final int depth) {
        SceneRenderer.queueRect((byte)2, x - width / 2, y - height / 2, width, height, 0, 360, true, SceneRenderer.TOP, 0, depth);
    }
    
    /**
     * skillIds grows by one element through appendByte, so the array is replaced each time a skill
     * is added.
     */
    public static void grantSkill(final Creature creature, final int skillId) {
        // The duplicate check keeps each skill id in skillIds at most once.
        if (!hasSkill(creature, skillId)) {
            creature.skillIds = appendByte(creature.skillIds, (byte)skillId);
        }
    }
    
    /**
     * True while the bag has at least one empty row.
     */
    public static boolean hasFreeSlot(final byte[][] rows) {
        return findEmptyRow(rows) != GameMain.bagCapacity;
    }
    
    /**
     * Example: base=10, growth=4, level=2 gives (4×5×2 + 10) × (2×5 + 30) / 100 = 50 × 40 / 100 = 20. The
     * result is truncated to a short.
     */
    static short equipmentStat(final int base, final int growth, final int level) {
        return (short)((growth * 5 * level + base) * (level * 5 + 30) / 100);
    }
    
    /**
     * Spawns the effect only on the given frame. Calling it on every frame therefore schedules it exactly
     * once per animation.
     */
    private void drawEffect(final int frame, final int x, final int y, final int kind, final int mirror, final int layer) {
        if (this.animFrame == frame) {
            EffectQueue.enqueue(x, y, kind, mirror, layer);
        }
    }
    
    /**
     * The initial speeds are 2 to 6; a respawn gets 4 to 6.
     */
    private void initRisingLeaves(final Actor actor) {
        // Each leaf starts within 80 px left or right of the actor and between 100 px above and 20
        // px below it, with a petal frame from 0 to 2.
        this.risingLeaves = new short[25][4];
        for (int i = 0; i < this.risingLeaves.length; ++i) {
            this.risingLeaves[i][0] = (short)randomRange(actor.x - 80, actor.x + 80);
            this.risingLeaves[i][1] = (short)randomRange(actor.y - 100, actor.y + 20);
            this.risingLeaves[i][2] = (short)nextInt(3);
            this.risingLeaves[i][3] = (short)randomRange(2, 6);
        }
    }
    
    /**
     * skillIds holds the creature's skill ids. A null table means no skills.
     */
    public static boolean hasSkill(final Creature creature, final int skillId) {
        boolean found = false;
        if (creature.skillIds != null) {
            for (int i = 0; i < creature.skillIds.length; ++i) {
                if (creature.skillIds[i] == skillId) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    /**
     * Only in the field with more than one actor. It skips the active actor, types 46 to 48 and
     * invisible actors, and matches on destination rather than current position. Returns -1 when
     * nothing matches.
     */
    public static int findNpcAt(final int x, final int y) {
        if (GameMain.npcs.length > 1 && Config.inField) {
            for (int i = 0; i < GameMain.npcs.length; ++i) {
                if (i != GameMain.activeIndex && GameMain.npcs[i].type != 46 && GameMain.npcs[i].type != 47 && GameMain.npcs[i].type != 48 && GameMain.npcs[i].visible && x == GameMain.npcs[i].destX && y == GameMain.npcs[i].destY) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * npcs is nulled first, so an empty vector leaves it null. updateNpcs and drawAll check for
     * null, but run, pressKey and runStep phase 35 do not.
     */
    public static void loadNpcs(final Vector actors) {
        GameMain.npcs = null;
        if (actors.size() == 0) {
            System.out.println("Load npc Data Fail");
        }
        else {
            GameMain.npcs = new Actor[actors.size()];
            actors.copyInto(GameMain.npcs);
        }
    }
    
    /**
     * Acts only for actors of type 2, whose leaves runStep phase 35 builds. Each leaf rises by its
     * speed; once it reaches 100 px above the actor it is placed again with a speed of 4 to 6.
     * Every leaf is drawn at the actor's depth, y + 31.
     */
    public final void updateRisingLeaves(final Actor actor) {
        if (actor.type != 2) {
            return;
        }
        for (int i = 0; i < this.risingLeaves.length; ++i) {
            this.risingLeaves[i][1] -= this.risingLeaves[i][3];
            if (this.risingLeaves[i][1] <= actor.y - 100) {
                this.risingLeaves[i][0] = (short)randomRange(actor.x - 80, actor.x + 80);
                this.risingLeaves[i][1] = (short)randomRange(actor.y - 100, actor.y + 20);
                this.risingLeaves[i][2] = (short)nextInt(3);
                this.risingLeaves[i][3] = (short)randomRange(4, 6);
            }
            SceneRenderer.queueImageFromData(6, this.risingLeaves[i][0], this.risingLeaves[i][1], this.petalFrames[this.risingLeaves[i][2]], SceneRenderer.BOTTOM, (byte)0, actor.y + 31);
        }
    }
    
    /**
     * Returns 1 if any row holds item itemId with at least minCount units, and 0 otherwise. It is a yes/no
     * check, not a total count.
     */
    public static int hasBagItem(final int itemId, final int minCount) {
        int found = 0;
        for (int i = 0; i < GameMain.bag.length; ++i) {
            // Only the count and item id are checked, not the stack flag. With minCount 0 and
            // itemId 0, an empty row also matches.
            if (GameMain.bag[i][0] >= minCount && GameMain.bag[i][2] == itemId) {
                found = 1;
                break;
            }
        }
        return found;
    }
    
    /**
     * Adds count units as a stacking record, then shows the gain message with the item's name and
     * count whatever addToBag did, even when the bag was full.
     */
    public static void giveItem(final int itemId, final int count) {
        addToBag(new byte[] { (byte)count, 1, (byte)itemId }, GameMain.bag);
        GameScreen.showMessages(new String[] { "\u5f97\u5230" + GameMain.items[itemId].name + "X" + count });
    }
    
    public static void pressKey(final int keyCode) {
        GameMain.npcs[GameMain.activeIndex].onKey(keyCode);
    }

    static void startFlash(final int times, final int color) {
        // The frame count is doubled so that times is the number of visible flashes in drawFlash.
        // The byte cast limits times to 63.
        GameMain.flashFrames = (byte)(times * 2);
        GameMain.flashColor = color;
    }
    
    /**
     * Returns a value from min(a, b) to max(a, b) inclusive, in either argument order. For
     * example, randomRange(1, 2) gives 1 or 2. Equal bounds return that value without drawing a
     * random number.
     */
    public static int randomRange(int a, int b) {
        if (a != b) {
            // make a the upper and b the lower bound
            if (a <= b) {
                final int t = b;
                b = a;
                a = t;
            }
            // Example: randomRange(5, 2) keeps a = 5 and b = 2, then returns abs(nextInt()) % 4 +
            // 2, a value from 2 to 5.
            a = Math.abs(GameMain.random.nextInt()) % (a - b + 1) + b;
        }
        return a;
    }
    
    public static void addUnstackedItem(final int itemId) {
        // Adds one unit of item itemId as its own non-stacking row. It passes
        // {1, 0, itemId} to addToBag.
        addToBag(new byte[] { 1, 0, (byte)itemId }, GameMain.bag);
    }
    
    /**
     * Only from featureLevel 1 upward. True when any owned skill has a nonzero trainCost that exp
     * has reached. Each skillIds byte must be a valid index into skills.
     */
    public static boolean canTrainSkill(final Creature creature) {
        boolean ready = false;
        if (GameScreen.featureLevel > 0 && creature.skillIds != null) {
            for (int i = 0; i < creature.skillIds.length; ++i) {
                if (GameMain.skills[creature.skillIds[i]].trainCost != 0 && creature.exp >= GameMain.skills[creature.skillIds[i]].trainCost) {
                    ready = true;
                    break;
                }
            }
        }
        return ready;
    }
    
    /**
     * A negative amount shows the loss message with the amount made positive; zero or positive
     * amounts show the gain message.
     */
    public static void addGold(final int amount) {
        GameMain.gold += amount;
        if (amount < 0) {
            GameScreen.showMessages(new String[] { "\u5931\u53bb\u91d1\u94b1" + -amount + "\u4e24" });
        }
        else {
            GameScreen.showMessages(new String[] { "\u5f97\u5230\u91d1\u94b1" + amount + "\u4e24" });
        }
    }
    
    /**
     * Covers the view and 20 px beyond it above and below, at the given depth.
     */
    static void fillView(final int color, final int depth) {
        SceneRenderer.queueBox((byte)1, MapScene.scrollX, MapScene.scrollY - 20, MapScene.viewWidth, MapScene.viewHeight + 40, true, SceneRenderer.TOP, color, depth);
    }
    
    /**
     * Maps a map kind to a tier from 1 to 6; every kind not listed, such as 20, gives 0. Example:
     * 23 gives 4.
     */
    static byte mapKindToTier(final byte mapKind) {
        int tier = 0;
        switch (mapKind) {
            case 17: {
                tier = 1;
                break;
            }
            case 18:
            case 21: {
                tier = 2;
                break;
            }
            case 19: {
                tier = 3;
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                tier = 4;
                break;
            }
            case 26: {
                tier = 5;
                break;
            }
            case 27:
            case 28:
            case 29: {
                tier = 6;
                break;
            }
        }
        return (byte)tier;
    }
    
    /**
     * Switches to state 13 and marks the stage for reloading, so runStep phase 20 loads the stage.
     */
    public static void setStage(final int stageId) {
        GameScreen.setState((byte)13);
        GameMain.needsReload = true;
        GameMain.stage = (byte)stageId;
        EventScript.hasPendingScene = false;
    }
    
    /**
     * Values are cast to bytes. Each call must be paired with addPendingEnemyName in the same
     * order, because startPendingBattle reads both queues by index.
     */
    public static void addPendingEnemy(final int enemyId, final int level) {
        GameMain.pendingEnemies.addElement(new byte[] { (byte)enemyId, (byte)level });
    }
    
    /**
     * nextLevelExp is compared with current exp; drawAll and selectActive use this to flag members
     * that can level up.
     */
    public static boolean canLevelUp(final Creature creature) {
        return creature.exp >= creature.nextLevelExp;
    }
    
    /**
     * Returns the first non-empty row holding item itemId, or -1 if there is none.
     */
    public static byte findBagSlot(final int itemId) {
        byte row = -1;
        for (int i = 0; i < GameMain.bag.length; ++i) {
            if (GameMain.bag[i][0] != 0 && GameMain.bag[i][2] == itemId) {
                row = (byte)i;
                break;
            }
        }
        return row;
    }
    
    /**
     * For each kind, the tiers are checked in level order. The first tier whose level is reached
     * and none of whose ids the creature owns gives its first id. Example: a kind 1 creature at
     * level 20 that owns skill 26 gets 29. Other kinds, or no open tier, give -1.
     */
    static byte pickSkill(final Creature creature) {
        switch (creature.kind) {
            case 0: {
                if (creature.level >= 2 && !hasSkill(creature, 4) && !hasSkill(creature, 5) && !hasSkill(creature, 6) && !hasSkill(creature, 7) && !hasSkill(creature, 8)) {
                    return 4;
                }
                if (creature.level >= 7 && !hasSkill(creature, 9) && !hasSkill(creature, 10) && !hasSkill(creature, 11)) {
                    return 9;
                }
                if (creature.level >= 16 && !hasSkill(creature, 12) && !hasSkill(creature, 13) && !hasSkill(creature, 14)) {
                    return 12;
                }
                if (creature.level >= 28 && !hasSkill(creature, 15) && !hasSkill(creature, 16) && !hasSkill(creature, 17)) {
                    return 15;
                }
                if (creature.level >= 30 && !hasSkill(creature, 18) && !hasSkill(creature, 19) && !hasSkill(creature, 20)) {
                    return 18;
                }
                break;
            }
            case 1: {
                if (creature.level >= 8 && !hasSkill(creature, 26) && !hasSkill(creature, 27) && !hasSkill(creature, 28)) {
                    return 26;
                }
                if (creature.level >= 16 && !hasSkill(creature, 29) && !hasSkill(creature, 30) && !hasSkill(creature, 31)) {
                    return 29;
                }
                if (creature.level >= 28 && !hasSkill(creature, 32) && !hasSkill(creature, 33) && !hasSkill(creature, 34)) {
                    return 32;
                }
                if (creature.level >= 30 && !hasSkill(creature, 35) && !hasSkill(creature, 36) && !hasSkill(creature, 37)) {
                    return 35;
                }
                break;
            }
            case 2: {
                if (creature.level >= 16 && !hasSkill(creature, 46) && !hasSkill(creature, 47) && !hasSkill(creature, 48)) {
                    return 46;
                }
                if (creature.level >= 28 && !hasSkill(creature, 49) && !hasSkill(creature, 50) && !hasSkill(creature, 51)) {
                    return 49;
                }
                if (creature.level >= 30 && !hasSkill(creature, 52) && !hasSkill(creature, 53) && !hasSkill(creature, 54)) {
                    return 52;
                }
                break;
            }
            default: {
                break;
            }
        }
        return -1;
    }
    
    /**
     * Four bands share the base (level+1)×3 + (level-1)×4×level, which is doubled and then scaled by a band
     * percentage. Examples: level=2 gives 17×2 = 34. level=3 gives 36×2×101/100 = 72. level=15 gives
     * 888×2×125/100 = 2220. level=24 gives 2283×2×152/100 = 6940. Integer division truncates.
     */
    public static int expForLevel(final int level) {
        int base = 0;
        int exp = 0;
        if (level >= 24) {
            base = (level + 1) * 3 + (level - 1) * 4 * level;
            exp = base * 2 * ((level - 24) * 5 + 152) / 100;
        }
        else if (level >= 15) {
            exp = (level + 1) * 3 + (level - 1) * 4 * level;
            exp = exp * 2 * ((level - 15) * 3 + 125) / 100;
        }
        else if (level >= 3) {
            exp = (level + 1) * 3 + (level - 1) * 4 * level;
            exp = exp * 2 * ((level - 3) * 2 + 101) / 100;
        }
        else {
            // Levels 0 and 1 also take this branch: level 0 gives 3 × 2 = 6 and level 1 gives 6 ×
            // 2 = 12; hasReachedCap sums from level 0.
            exp = (level + 1) * 3 + (level - 1) * 4 * level;
            exp *= 2;
        }
        return exp;
    }
    
    /**
     * Sets the shake only on the given frame. The value is cast to a byte.
     */
    private void setShakeTimer(final int frame, final int duration) {
        if (this.animFrame == frame) {
            GameMain.shakeTimer = (byte)duration;
        }
    }
    
    /**
     * Item 0 means nothing is attached. The bonus is returned only when the item's effect type
     * equals effectType, and the bonus value is the item's amount.
     */
    static byte getItemBonus(final int itemId, final int effectType) {
        byte bonus = 0;
        if (itemId != 0) {
            final byte itemEffect = GameMain.items[itemId].effectType;
            if (itemEffect != 0 && effectType == itemEffect) {
                bonus = (byte)GameMain.items[itemId].amount;
            }
        }
        return bonus;
    }
    
    /**
     * Mode 0 moves each flake 6 px left and 12 px down; any other mode moves it 15 px left and 30
     * px down. A flake that leaves by the left edge or more than 20 px below the view is placed
     * again at random inside the view. All flakes draw at depth 600.
     */
    private void updateSnow(final int mode) {
        for (int i = 0; i < this.snowflakes.length; ++i) {
            this.snowflakes[i][0] += (mode == 0) ? -6 : -15;
            this.snowflakes[i][1] += (mode == 0) ? 12 : 30;
            if (this.snowflakes[i][0] <= MapScene.scrollX - 10 || this.snowflakes[i][1] >= MapScene.scrollY + MapScene.viewHeight + 20) {
                this.snowflakes[i][0] = (short)(MapScene.scrollX + nextInt(MapScene.viewWidth));
                this.snowflakes[i][1] = (short)(MapScene.scrollY + nextInt(MapScene.viewHeight));
                this.snowflakes[i][2] = (short)nextInt(2);
            }
            SceneRenderer.queueImageFromData(260, this.snowflakes[i][0], this.snowflakes[i][1], this.snowFrames[this.snowflakes[i][2]], SceneRenderer.BOTTOM, (byte)0, 600);
        }
    }
    
    /**
     * Item 0 gives fixed text. An item with effect type 0, type 13 or any unlisted type gives an
     * empty string. Types 7 to 10 give fixed text, and the others insert the item's amount.
     */
    public static String describeItemEffect(final int itemId) {
        String text;
        if (itemId == 0) {
            text = "无附魂";
        }
        else {
            final byte itemEffect = GameMain.items[itemId].effectType;
            if (itemEffect == 0) {
                text = "";
            }
            else {
                final short amount = GameMain.items[itemId].amount;
                switch (itemEffect) {
                    default: {
                        text = "";
                        break;
                    }
                    case 1: {
                        text = "\u6b66\u672f\u4f24\u5bb3+" + amount + "%";
                        break;
                    }
                    case 2: {
                        text = "\u5438\u6536" + amount + "%\u6b66\u672f\u4f24\u5bb3";
                        break;
                    }
                    case 3: {
                        text = "\u4ed9\u672f\u4f24\u5bb3+" + amount + "%";
                        break;
                    }
                    case 4: {
                        text = "\u5438\u6536" + amount + "%\u4ed9\u672f\u4f24\u5bb3";
                        break;
                    }
                    case 5: {
                        text = "\u653b\u51fb\u4f18\u5148+" + amount + "%";
                        break;
                    }
                    case 6: {
                        text = "\u7206\u51fb+" + amount + "%";
                        break;
                    }
                    case 7: {
                        text = "\u6012\u6c14\u79ef\u6512+50%";
                        break;
                    }
                    case 8: {
                        text = "30%\u51e0\u7387\u8fde\u51fb";
                        break;
                    }
                    case 9: {
                        text = "免疫一切不良状态";
                        break;
                    }
                    case 10: {
                        text = "战斗逃跑成功率100%";
                        break;
                    }
                    case 11: {
                        text = "反击率+" + amount + "%";
                        break;
                    }
                    case 12: {
                        text = "\u666e\u901a\u653b\u51fb\u5438\u53d6" + amount + "%\u7cbe";
                        break;
                    }
                    case 14: {
                        text = "\u6012\u6c14\u4e0a\u9650\u589e\u52a0" + amount + "\u70b9";
                        break;
                    }
                }
            }
        }
        return text;
    }
    
    /**
     * Same test as getItemBonus, answered as a boolean.
     */
    static boolean hasItemEffect(final int itemId, final int effectType) {
        boolean has = false;
        if (itemId != 0) {
            final byte itemEffect = GameMain.items[itemId].effectType;
            if (itemEffect != 0 && effectType == itemEffect) {
                has = true;
            }
        }
        return has;
    }
    
    /**
     * The bound is inclusive: nextInt(2) returns 0, 1 or 2.
     */
    public static int nextInt(final int max) {
        return Math.abs(GameMain.random.nextInt()) % (max + 1);
    }
    
    /**
     * Writes GameScreen.state directly instead of going through setState, and resets index to 0
     * for the new message.
     */
    public static void setDialogText(final String message) {
        GameScreen.index = 0;
        GameScreen.state = 39;
        GameScreen.message = message;
    }
    
    public static void addPendingEnemyName(final String name) {
        GameMain.pendingEnemyNames.addElement(new String(name));
    }
    
    /**
     * Linear search by exact name; returns -1 when no image has that name.
     */
    public static short findImageIndex(final String name) {
        short index = -1;
        for (int i = 0; i < SceneRenderer.imageNames.length; ++i) {
            if (name.equals(SceneRenderer.imageNames[i])) {
                index = (short)i;
                break;
            }
        }
        return index;
    }
    
    /**
     * File layout: a count byte, then for each motion its id byte, a frame-count byte and 7 bytes
     * per frame. The table has 15 slots indexed by motion id, so ids must stay below 15. A null
     * stream gives null; a read error leaves the motions read so far.
     */
    private byte[][][] loadMotions(final String path) {
        byte[][][] motions = null;
        final InputStream stream = MIDPHelper.C(path);
        if (stream != null) {
            final DataInputStream dataInputStream = new DataInputStream(stream);
            try {
                final byte count = dataInputStream.readByte();
                motions = new byte[15][][];
                for (int i = 0; i < count; ++i) {
                    final byte motionId = dataInputStream.readByte();
                    motions[motionId] = new byte[dataInputStream.readByte()][7];
                    for (int j = 0; j < motions[motionId].length; ++j) {
                        for (int k = 0; k < 7; ++k) {
                            motions[motionId][j][k] = dataInputStream.readByte();
                        }
                    }
                }
                dataInputStream.close();
            }
            catch (Exception ex) {
                System.out.println("not find file:" + path);
                ex.printStackTrace();
            }
        }
        return motions;
    }
    
    /**
     * File layout: a short count followed by four bytes per clip. Returns null when the stream is
     * null.
     */
    private byte[][] loadSpriteFrames(final String path) {
        byte[][] clips = null;
        final InputStream stream = MIDPHelper.C(path);
        if (stream == null) {
            return clips;
        }
        final DataInputStream dataInputStream = new DataInputStream(stream);
        try {
            clips = new byte[dataInputStream.readShort()][4];
            for (int i = 0; i < clips.length; ++i) {
                clips[i][0] = dataInputStream.readByte();
                clips[i][1] = dataInputStream.readByte();
                clips[i][2] = dataInputStream.readByte();
                clips[i][3] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("not find file:" + path);
            ex.printStackTrace();
        }
        return clips;
    }
    
    /**
     * File layout: a byte frame count, then for each frame a byte part count followed by five
     * bytes per part.
     */
    private byte[][] loadFrameData(final String path) {
        byte[][] frames = null;
        final InputStream stream = MIDPHelper.C(path);
        if (stream != null) {
            final DataInputStream dataInputStream = new DataInputStream(stream);
            try {
                frames = new byte[dataInputStream.readByte()][];
                for (int i = 0; i < frames.length; ++i) {
                    frames[i] = new byte[dataInputStream.readByte() * 5];
                    for (int j = 0; j < frames[i].length; ++j) {
                        frames[i][j] = dataInputStream.readByte();
                    }
                }
                dataInputStream.close();
            }
            catch (Exception ex) {
                System.out.println("not find file:" + path);
                ex.printStackTrace();
            }
        }
        return frames;
    }
    
    /**
     * The active actor's pose is saved with setTarget so runStep phase 25 can put it back after
     * the battle. The battle units are built from partyIndices and enemyIds, so enemyIds must be
     * filled before this call.
     */
    public final void enterBattle() {
        setTarget(GameMain.npcs[GameMain.activeIndex].x, GameMain.npcs[GameMain.activeIndex].y, GameMain.npcs[GameMain.activeIndex].direction, GameMain.npcs[GameMain.activeIndex].visible);
        SceneRenderer.clearImageCache(new int[0]);
        GameMain.view.preloadBattleBg();
        // encounterBattle is set when a map object starts a battle, so the previous track is played
        // again here.
        if (GameMain.encounterBattle) {
            MusicPlayer.play(MusicPlayer.lastTrack, -1);
        }
        this.battle.loadUnits(GameMain.partyIndices, GameMain.enemyIds);
        BattleScene.phase = 0;
        BattleScene.index = 0;
        this.battle.setState((byte)(-1));
    }
    
    /**
     * Map objects are stepped only in the field with no pending scene. Their state value means: 0
     * waits in place, 1 patrols, 2 chases the player, 3 has just started a battle, and 4 counts
     * down to respawn in slot 8. The actors and camera then move in run().
     */
    public final void updateMap() {
        Config.runEvents();
        if (this.mapObjects != null && Config.inField && !GameMain.mapObjectsDisabled && !EventScript.hasPendingScene) {
            // The player's reference point sits 8 px right of and 8 px above the actor's position,
            // and every range test below measures from it.
            final int playerX = GameMain.npcs[GameMain.activeIndex].x + 8;
            final int playerY = GameMain.npcs[GameMain.activeIndex].y - 8;
            for (int i = 0; i < this.mapObjects.length; ++i) {
                if (this.mapObjects[i][3] == 4) {
                    // Frames 288 and 293 of the 300-frame countdown each spawn effect 14 at the
                    // object's spot, just before it reappears.
                    if (this.mapObjects[i][8] == 288) {
                        EffectQueue.enqueue(this.mapObjects[i][0], this.mapObjects[i][1], 14, 0, this.mapObjects[i][1] + 30);
                    }
                    if (this.mapObjects[i][8] == 293) {
                        EffectQueue.enqueue(this.mapObjects[i][0], this.mapObjects[i][1], 14, 0, this.mapObjects[i][1] + 30);
                    }
                    // After 300 frames the object patrols again from where it was, with its old
                    // direction.
                    if (++this.mapObjects[i][8] >= 300) {
                        this.mapObjects[i][3] = 1;
                        this.mapObjects[i][8] = 0;
                    }
                }
                else {
                    switch (this.mapObjects[i][3]) {
                        case 0: {
                            // A waiting object starts chasing when the player is less than 31 px
                            // away on both axes; the approach divisor starts at 10.
                            if (Math.abs(this.mapObjects[i][0] - playerX) < 31 && Math.abs(this.mapObjects[i][1] - playerY) < 31) {
                                this.mapObjects[i][3] = 2;
                                this.mapObjects[i][6] = 10;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Direction 0 moves +x, 1 moves -x, 2 moves +y and 3 moves -y, 4 px
                            // per frame.
                            final int stepX = (this.mapObjects[i][2] == 0) ? 1 : ((this.mapObjects[i][2] == 1) ? -1 : 0);
                            final int stepY = (this.mapObjects[i][2] == 2) ? 1 : ((this.mapObjects[i][2] == 3) ? -1 : 0);
                            this.mapObjects[i][0] += stepX * 4;
                            this.mapObjects[i][1] += stepY * 4;
                            // After 13 frames the low bit of the direction flips, turning 0 into 1
                            // or 2 into 3, so each patrol leg is 52 px along the same axis.
                            if (++this.mapObjects[i][4] > 12) {
                                this.mapObjects[i][4] = 0;
                                this.mapObjects[i][2] ^= 0x1;
                            }
                            // A patrolling object does not start chasing while flying is set; a
                            // stationary one in state 0 does.
                            if (Math.abs(this.mapObjects[i][0] - playerX) < 31 && Math.abs(this.mapObjects[i][1] - playerY) < 31 && !GameMain.flying) {
                                this.mapObjects[i][3] = 2;
                                this.mapObjects[i][6] = 10;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (Math.abs(this.mapObjects[i][0] - playerX) < 31 && Math.abs(this.mapObjects[i][1] - playerY) < 31) {
                                final short objectX = this.mapObjects[i][0];
                                final short objectY = this.mapObjects[i][1];
                                final short divisor = this.mapObjects[i][6];
                                // Each frame the object covers distance / divisor, and the divisor
                                // drops by one down to 1, so it speeds up. Example: 30 px away
                                // gives 3 px, then 30 / 9 on the next frame. When both steps
                                // truncate to 0, it moves (1, 1).
                                final short[] step = { (short)((playerX - objectX) / divisor), (short)((playerY - objectY) / divisor) };
                                if (step[0] == 0 && step[1] == 0) {
                                    step[1] = 1;
                                    step[0] = 1;
                                }
                                if (this.mapObjects[i][6] > 1) {
                                    --this.mapObjects[i][6];
                                }
                                this.mapObjects[i][0] += step[0];
                                this.mapObjects[i][1] += step[1];
                                // the object touched the standing player: start a battle
                                if (Math.abs(this.mapObjects[i][0] - playerX) < 5 && Math.abs(this.mapObjects[i][1] - playerY) < 5 && GameScreen.state == 7 && GameMain.npcs[GameMain.activeIndex].x == GameMain.npcs[GameMain.activeIndex].destX && GameMain.npcs[GameMain.activeIndex].y == GameMain.npcs[GameMain.activeIndex].destY + 1) {
                                    this.mapObjects[i][3] = 3;
                                    GameMain.enemyIds = null;
                                    GameMain.enemyNames = null;
                                    GameMain.enemyLevels = null;
                                    int count;
                                    // A party of one meets 1 or 2 enemies; a larger party meets 2
                                    // or 3.
                                    switch (GameMain.partyIndices.length) {
                                        case 1: {
                                            count = randomRange(1, 2);
                                            break;
                                        }
                                        default: {
                                            count = randomRange(2, 3);
                                            break;
                                        }
                                    }
                                    GameMain.enemyIds = new byte[count];
                                    GameMain.enemyNames = new String[count];
                                    GameMain.enemyLevels = new byte[GameMain.enemyIds.length];
                                    for (int j = 0; j < GameMain.enemyIds.length; ++j) {
                                        // nextInt(length - 1) yields 0 to length - 1, so every
                                        // entry of enemyIds can be picked. The name comes from the
                                        // same index of enemyNames, so both arrays must have the
                                        // same length.
                                        final int enemyIndex = nextInt(GameMain.view.enemyIds.length - 1);
                                        GameMain.enemyIds[j] = GameMain.view.enemyIds[enemyIndex];
                                        GameMain.enemyNames[j] = GameMain.view.enemyNames[enemyIndex];
                                        GameMain.enemyLevels[j] = (byte)GameMain.view.enemyLevel;
                                    }
                                    GameMain.npcs[GameMain.activeIndex].setState(-1);
                                    BattleScene.canEscape = true;
                                    BattleScene.hideLevels = false;
                                    BattleScene.lastSkill = -1;
                                    BattleScene.paused = false;
                                    GameScreen.setState((byte)19);
                                    MusicPlayer.play(4, -1);
                                    GameMain.encounterBattle = true;
                                    // The kind from the map objects file decides superBomb for
                                    // this battle.
                                    GameMain.superBomb = this.mapObjects[i][7] == 1;
                                    break;
                                }
                                break;
                            }
                            else {
                                // Once the player is out of range the object returns to state 0
                                // and waits there, even if it had been patrolling.
                                this.mapObjects[i][3] = 0;
                                break;
                            }
                        }
                        // The triggering object enters the respawn countdown on its next update;
                        // slot 8 is 0 then, since it is only set back to 0.
                        case 3: {
                            this.mapObjects[i][3] = 4;
                            break;
                        }
                    }
                    // The animation frame cycles 0, 1, 2 for every state except the respawn state
                    // 4.
                    if (++this.mapObjects[i][5] >= 3) {
                        this.mapObjects[i][5] = 0;
                    }
                }
            }
        }
        this.run();
        if (GameMain.flying && GameScreen.animFrame % 3 == 0) {
            EffectQueue.enqueue(GameMain.npcs[0].x + 8, GameMain.npcs[0].y, 34, 0, GameMain.npcs[0].y + 29);
        }
    }
    
    /**
     * Each call does the work for the current phase and then advances it, so loading spreads over
     * many frames. Phase 40 returns without advancing until Config.isReady, starts the map music
     * and then returns true. Phase is not reset here.
     */
    public final boolean runStep() {
        boolean done = false;
        switch (this.phase) {
            case 1: {
                // Phase 1 drops the previous scene: actors, image caches, enemies, battle units,
                // map cache, config and queued effects.
                GameMain.npcs = null;
                SceneRenderer.clearImageCache(new int[0]);
                SceneRenderer.clearSceneImages(new int[0]);
                GameMain.enemyIds = null;
                this.battle.clearUnits();
                MapScene.clearMapCache();
                Config.reset();
                EffectQueue.events.removeAllElements();
                System.gc();
                break;
            }
            case 10: {
                this.mapNameStep = 0;
                GameMain.endingRequested = false;
                MapScene.resetScroll(0, 0);
                GameMain.activeMember = 0;
                GameMain.cameraLocked = false;
                BattleScene.hideLevels = false;
                MapScene.scrollSpeed = 10;
                BattleScene.canEscape = true;
                GameScreen.animFrame = 0;
                this.showingMapName = false;
                GameMain.activeIndex = 0;
                GameMain.inBattle = false;
                GameMain.mapObjectsDisabled = false;
                BattleScene.paused = false;
                MapScene.showPoem = false;
                GameScreen.slideOffset = 210;
                GameMain.mapVisible = true;
                System.gc();
                break;
            }
            case 15: {
                System.gc();
                break;
            }
            case 20: {
                // The current stage is loaded only after setStage has set
                // needsReload.
                if (GameMain.needsReload) {
                    Config.loadStage(GameMain.stage);
                }
                System.gc();
                break;
            }
            case 25: {
                updateFighters();
                // This runs after fighter stats are reloaded and before the map loads. It puts the
                // active actor back at the pose saved by setTarget, for example the one enterBattle
                // records before a battle.
                applyPendingTarget();
                System.gc();
                break;
            }
            case 30: {
                GameMain.view.loadMap();
                System.gc();
                break;
            }
            case 35: {
                this.mapObjects = null;
                // Each file row is {kind, x, y, direction}, and rows with a direction of -1 become
                // stationary objects.
                final short[][] fileRows = this.loadMapObjects("/data/b" + GameMain.view.mapId + ".bin");
                if (fileRows != null) {
                    this.mapObjects = new short[fileRows.length][9];
                    for (int i = 0; i < this.mapObjects.length; ++i) {
                        this.mapObjects[i][0] = fileRows[i][1];
                        this.mapObjects[i][1] = fileRows[i][2];
                        this.mapObjects[i][7] = fileRows[i][0];
                        if (fileRows[i][3] == -1) {
                            this.mapObjects[i][2] = 0;
                            this.mapObjects[i][3] = 0;
                        }
                        else {
                            this.mapObjects[i][2] = fileRows[i][3];
                            // File direction codes are remapped to the movement codes used in
                            // updateMap: 0 becomes 3, 1 becomes 0, 3 becomes 1, and 2 stays 2.
                            switch (this.mapObjects[i][2]) {
                                case 0: {
                                    this.mapObjects[i][2] = 3;
                                    break;
                                }
                                case 1: {
                                    this.mapObjects[i][2] = 0;
                                    break;
                                }
                                case 3: {
                                    this.mapObjects[i][2] = 1;
                                    break;
                                }
                            }
                            this.mapObjects[i][3] = 1;
                            // A random step count from 0 to 12 is given, and objects heading +x or
                            // +y are pushed that many 4 px steps ahead, so patrols start out of
                            // phase.
                            this.mapObjects[i][4] = (short)nextInt(12);
                            switch (this.mapObjects[i][2]) {
                                case 0: {
                                    this.mapObjects[i][0] += this.mapObjects[i][4] * 4;
                                    break;
                                }
                                case 2: {
                                    this.mapObjects[i][1] += this.mapObjects[i][4] * 4;
                                    break;
                                }
                            }
                        }
                        this.mapObjects[i][5] = (short)nextInt(2);
                    }
                }
                // npcs must already be loaded here; this loop dereferences it without a null
                // check. Leaf particles are built only for actors of type 2, matching the check in
                // updateRisingLeaves.
                for (int j = 0; j < GameMain.npcs.length; ++j) {
                    if (GameMain.npcs[j].type == 2) {
                        this.initRisingLeaves(GameMain.npcs[j]);
                    }
                }
                GameMain.needsReload = false;
                restoreWalkingSprite();
                GameMain.flying = false;
                break;
            }
            case 40: {
                if (Config.isReady()) {
                    MusicPlayer.play(MapScene.bgmId, -1);
                    done = true;
                }
                return done;
            }
        }
        ++this.phase;
        return done;
    }
    
    /**
     * createFighters must have run first, because every fighter is reset with setKind. The party
     * is reduced to fighter 0, which also becomes the active actor index, and the records are
     * saved at the end.
     */
    public final void initNewGame() {
        GameMain.targetX = GameMain.targetY = GameMain.targetDir = -1;
        GameMain.stage = 118;
        GameScreen.featureLevel = 0;
        MapScene.bannerX = 0;
        MapScene.bannerY = 0;
        MapScene.bannerMapId = -1;
        GameMain.knownRecipes = new byte[10];
        GameMain.endingRequested = false;
        GameMain.mapObjectsDisabled = false;
        this.mapNameStep = 0;
        GameScreen.borderWidth = 2;
        GameMain.bag = new byte[GameMain.bagCapacity][3];
        GameMain.flying = false;
        GameScreen.gameStarted = false;
        Config.eventFlags = new byte[300];
        Config.npcInitPositions = new short[10][3];
        GameMain.gold = 0;
        GameMain.partyIndices = new byte[] { 0 };
        GameMain.activeIndex = GameMain.partyIndices[0];
        BattleScene.paused = false;
        GameData.partyStats = new short[][] { { 254, 56, 64, 90, 65, 78, 1, 50 }, { 226, 60, 72, 76, 62, 72, 5, 60 }, { 204, 76, 42, 82, 76, 78, 12, 45 } };
        for (int i = 0; i < GameMain.fighters.length; ++i) {
            GameMain.fighters[i].setKind((byte)i);
        }
        GameScreen.bufferBytes[12] = 1;
        GameScreen.bufferBytes[0] = 1;
        GameScreen.bufferBytes[1] = 1;
        GameScreen.bufferBytes[8] = 1;
        GameScreen.saveRecords();
    }
    
    /**
     * Fighter i gets kind i, matching the indices partyIndices and pickSkill rely on.
     */
    public final void createFighters() {
        GameMain.fighters = new Creature[3];
        for (int i = 0; i < 3; ++i) {
            GameMain.fighters[i] = new Creature(this);
            GameMain.fighters[i].setKind((byte)i);
        }
    }
    
    /**
     * Each record stores strings as a short length followed by UTF-8 bytes. The text "NULL" marks
     * an absent hit-step or power list. An exception prints a message and leaves the remaining
     * entries null.
     */
    public final void loadSkills() {
        final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.C("skill.dat"));
        try {
            GameMain.skills = new Skill[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.skills.length; ++i) {
                GameMain.skills[i] = new Skill(this);
                GameMain.skills[i].category = dataInputStream.readByte();
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(nameBytes);
                GameMain.skills[i].name = new String(nameBytes, "UTF-8");
                final byte[] descriptionBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(descriptionBytes);
                GameMain.skills[i].description = new String(descriptionBytes, "UTF-8");
                GameMain.skills[i].trainCost = dataInputStream.readInt();
                GameMain.skills[i].iconIndex = dataInputStream.readByte();
                GameMain.skills[i].usage = dataInputStream.readByte();
                GameMain.skills[i].targetMode = dataInputStream.readByte();
                GameMain.skills[i].actionType = dataInputStream.readByte();
                GameMain.skills[i].effectId = dataInputStream.readByte();
                GameMain.skills[i].statusSlot = dataInputStream.readByte();
                GameMain.skills[i].chance = dataInputStream.readByte();
                GameMain.skills[i].statusStrength = dataInputStream.readShort();
                GameMain.skills[i].statusTurns = dataInputStream.readByte();
                final byte[] hitStepBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(hitStepBytes);
                final String hitStepText = new String(hitStepBytes, "UTF-8");
                if (hitStepText.equals("NULL")) {
                    GameMain.skills[i].hitSteps = null;
                }
                else {
                    final String[] hitStepValues = EventScript.split(hitStepText, ",");
                    GameMain.skills[i].hitSteps = new byte[hitStepValues.length];
                    for (int j = 0; j < hitStepValues.length; ++j) {
                        GameMain.skills[i].hitSteps[j] = (byte)EventScript.toInt(hitStepValues[j]);
                    }
                }
                final byte[] powerBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(powerBytes);
                final String powerText = new String(powerBytes, "UTF-8");
                if (powerText.equals("NULL")) {
                    GameMain.skills[i].powers = null;
                }
                else {
                    final String[] powerValues = EventScript.split(powerText, ",");
                    GameMain.skills[i].powers = new int[powerValues.length];
                    for (int k = 0; k < powerValues.length; ++k) {
                        GameMain.skills[i].powers[k] = EventScript.toInt(powerValues[k]);
                    }
                }
                GameMain.skills[i].cureKind = dataInputStream.readByte();
                GameMain.skills[i].spiritCost = dataInputStream.readShort();
                GameMain.skills[i].qiCost = dataInputStream.readByte();
                GameMain.skills[i].costMp = dataInputStream.readByte();
                final Skill skill = GameMain.skills[i];
                // append the cost to the description
                skill.description = new StringBuffer().append(skill.description).append(skill.spiritCost == 0 && skill.qiCost == 0 ? ""
                        : skill.spiritCost != 0 ? "\u9700" + skill.spiritCost + "\u70b9\u795e"
                        : "\u9700" + skill.qiCost + "\u70b9\u6c14").toString();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("skill data error!");
        }
    }
    
    /**
     * Fields are read in file order, with strings as a short length plus UTF-8 bytes; every item
     * also gets loop set to true.
     */
    public final void loadItems() {
        final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.C("item.dat"));
        try {
            GameMain.items = new SpriteDef[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.items.length; ++i) {
                GameMain.items[i] = new SpriteDef(this);
                GameMain.items[i].id = dataInputStream.readByte();
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(nameBytes);
                GameMain.items[i].name = new String(nameBytes, "UTF-8");
                final byte[] descriptionBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(descriptionBytes);
                GameMain.items[i].description = new String(descriptionBytes, "UTF-8");
                GameMain.items[i].category = dataInputStream.readByte();
                GameMain.items[i].kind = dataInputStream.readByte();
                GameMain.items[i].useMode = dataInputStream.readByte();
                GameMain.items[i].effectType = dataInputStream.readByte();
                GameMain.items[i].amount = dataInputStream.readShort();
                GameMain.items[i].spiritAmount = dataInputStream.readShort();
                GameMain.items[i].hpPercent = dataInputStream.readByte();
                GameMain.items[i].spiritPercent = dataInputStream.readByte();
                GameMain.items[i].cureKind = dataInputStream.readByte();
                GameMain.items[i].price = dataInputStream.readInt();
                GameMain.items[i].iconIndex = dataInputStream.readByte();
                GameMain.items[i].loop = true;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("item data error!");
        }
    }
    
    /**
     * The skill list sits between stat bytes 2 and 3 in each record. An absent list is stored
     * as null.
     */
    public final void loadFighters() {
        // Each record has 3 stat bytes, then a skill list as text, then 8 more stat bytes, giving
        // 11 stats per fighter.
        final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.C("fighter.dat"));
        try {
            final short count = dataInputStream.readShort();
            GameData.fighterSkills = new byte[count][];
            GameData.fighterStats = new byte[count][11];
            for (int i = 0; i < count; ++i) {
                GameData.fighterStats[i][0] = dataInputStream.readByte();
                GameData.fighterStats[i][1] = dataInputStream.readByte();
                GameData.fighterStats[i][2] = dataInputStream.readByte();
                final byte[] equipBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(equipBytes);
                final String equipText = new String(equipBytes, "UTF-8");
                if (equipText.equals("NULL")) {
                    GameData.fighterSkills[i] = null;
                }
                else {
                    final String[] equipValues = EventScript.split(equipText, ",");
                    GameData.fighterSkills[i] = new byte[equipValues.length];
                    for (int j = 0; j < equipValues.length; ++j) {
                        GameData.fighterSkills[i][j] = (byte)EventScript.toInt(equipValues[j]);
                    }
                }
                GameData.fighterStats[i][3] = dataInputStream.readByte();
                GameData.fighterStats[i][4] = dataInputStream.readByte();
                GameData.fighterStats[i][5] = dataInputStream.readByte();
                GameData.fighterStats[i][6] = dataInputStream.readByte();
                GameData.fighterStats[i][7] = dataInputStream.readByte();
                GameData.fighterStats[i][8] = dataInputStream.readByte();
                GameData.fighterStats[i][9] = dataInputStream.readByte();
                GameData.fighterStats[i][10] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("fighter data error!");
        }
    }
    
    /**
     * Each sprite and effect id loads three files ending in _c, _f and _m into arrays parallel to
     * spriteIds and effectIds. The three fighters load only _c and _f, and adjust0 to adjust2 use
     * the clip format. A missing file leaves a null entry.
     */
    public final void loadSprites() {
        if (GameData.spriteIds != null) {
            final int spriteCount = GameData.spriteIds.length;
            GameData.spriteClips = new byte[spriteCount][][];
            GameData.spriteFrames = new byte[spriteCount][][];
            GameData.spriteMotions = new byte[spriteCount][][][];
            for (int i = 0; i < spriteCount; ++i) {
                final byte spriteId = GameData.spriteIds[i];
                GameData.spriteClips[i] = this.loadSpriteFrames("/data/s" + spriteId + "_c.bin");
                GameData.spriteFrames[i] = this.loadFrameData("/data/s" + spriteId + "_f.bin");
                GameData.spriteMotions[i] = this.loadMotions("/data/s" + spriteId + "_m.bin");
            }
        }
        else {
            System.out.println("nothing sprite!!!");
        }
        GameData.fighterClips = new byte[3][][];
        GameData.fighterFrames = new byte[3][][];
        GameData.adjustData = new byte[3][][];
        for (int j = 0; j < 3; ++j) {
            GameData.fighterClips[j] = this.loadSpriteFrames("/data/f" + j + "_c.bin");
            GameData.fighterFrames[j] = this.loadFrameData("/data/f" + j + "_f.bin");
        }
        for (int index = 0; index < GameData.adjustData.length; ++index) {
            GameData.adjustData[index] = this.loadSpriteFrames("/data/adjust" + index + ".bin");
        }
        if (GameData.effectIds != null) {
            final int effectCount = GameData.effectIds.length;
            GameData.effectClips = new byte[effectCount][][];
            GameData.effectFrameData = new byte[effectCount][][];
            GameData.effectMotions = new byte[effectCount][][][];
            for (int k = 0; k < effectCount; ++k) {
                final byte effectId = GameData.effectIds[k];
                GameData.effectClips[k] = this.loadSpriteFrames("/data/e" + effectId + "_c.bin");
                GameData.effectFrameData[k] = this.loadFrameData("/data/e" + effectId + "_f.bin");
                GameData.effectMotions[k] = this.loadMotions("/data/e" + effectId + "_m.bin");
            }
        }
        else {
            System.out.println("nothing effect!!!");
        }
    }
    
    /**
     * After the state byte, name and group, the file holds six stat pairs, each a short base and a
     * byte growth, which equipmentStat combines with a level.
     */
    public final void loadEquipment() {
        final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.C("equip.dat"));
        try {
            GameMain.equipments = new SpriteData[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.equipments.length; ++i) {
                GameMain.equipments[i] = new SpriteData(this);
                GameMain.equipments[i].state = dataInputStream.readByte();
                final byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.read(nameBytes);
                GameMain.equipments[i].name = new String(nameBytes, "UTF-8");
                GameMain.equipments[i].group = dataInputStream.readByte();
                GameMain.equipments[i].attackBase = dataInputStream.readShort();
                GameMain.equipments[i].attackGrowth = dataInputStream.readByte();
                GameMain.equipments[i].magicBase = dataInputStream.readShort();
                GameMain.equipments[i].magicGrowth = dataInputStream.readByte();
                GameMain.equipments[i].defenseBase = dataInputStream.readShort();
                GameMain.equipments[i].defenseGrowth = dataInputStream.readByte();
                GameMain.equipments[i].resistanceBase = dataInputStream.readShort();
                GameMain.equipments[i].resistanceGrowth = dataInputStream.readByte();
                GameMain.equipments[i].hpBase = dataInputStream.readShort();
                GameMain.equipments[i].hpGrowth = dataInputStream.readByte();
                GameMain.equipments[i].spiritBase = dataInputStream.readShort();
                GameMain.equipments[i].spiritGrowth = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("equipment data error!");
        }
    }
    
    /**
     * Called once per battle frame. For each target, the chosen case sets animLength and schedules
     * effects on particular frames through drawEffect. With no targets, or an id that has no case,
     * animLength stays 0 after a finished timeline and the first call ends it at once.
     */
    public final void processSkillEffects(final int effectId, final Creature[] targets, final int casterFacesLeft) {
        for (int i = 0; i < targets.length; ++i) {
            switch (effectId) {
                case 2: {
                    this.animLength = 10;
                    this.drawEffect(1, targets[i].x + 130, targets[i].y - 20, 11, 0, targets[i].y + 31);
                    break;
                }
                case 4: {
                    this.animLength = 15;
                    this.drawEffect(1, targets[i].x, targets[i].y, 13, 0, targets[i].y + 31);
                    break;
                }
                case 5: {
                    this.animLength = 6;
                    this.drawEffect(1, targets[i].x, targets[i].y, 14, 0, targets[i].y + 31);
                    break;
                }
                case 6: {
                    this.animLength = 12;
                    this.drawEffect(1, targets[i].x, targets[i].y, 18, 0, targets[i].y + 31);
                    break;
                }
                case 7: {
                    this.animLength = 15;
                    this.drawEffect(1, targets[i].x, targets[i].y, 19, 0, targets[i].y + 31);
                    break;
                }
                case 8: {
                    this.animLength = 11;
                    this.drawEffect(1, targets[i].x - 15, targets[i].y - 10, 21, 0, targets[i].y + 31);
                    this.drawEffect(4, targets[i].x + 5, targets[i].y - 5, 21, 0, targets[i].y + 31);
                    this.drawEffect(6, targets[i].x - 3, targets[i].y + 2, 21, 0, targets[i].y + 31);
                    break;
                }
                case 9: {
                    this.animLength = 10;
                    this.drawEffect(1, targets[i].x, targets[i].y - 90, 22, 0, targets[i].y + 31);
                    this.drawEffect(3, targets[i].x, targets[i].y, 20, 0, targets[i].y + 31);
                    this.drawEffect(3, targets[i].x, targets[i].y, 20, 1, targets[i].y + 31);
                    this.setShakeTimer(3, 5);
                    break;
                }
                case 10: {
                    this.animLength = 9;
                    this.drawEffect(1, targets[i].x, targets[i].y - 15, 31, 0, targets[i].y + 31);
                    break;
                }
                case 11: {
                    this.animLength = 13;
                    this.drawEffect(1, targets[i].x, targets[i].y, 10, 1, targets[i].y + 31);
                    this.drawEffect(4, targets[i].x, targets[i].y, 10, 0, targets[i].y + 31);
                    this.drawEffect(8, targets[i].x, targets[i].y, 10, 1, targets[i].y + 31);
                    this.drawEffect(8, targets[i].x, targets[i].y, 10, 0, targets[i].y + 31);
                    break;
                }
                case 13: {
                    this.animLength = 10;
                    this.drawEffect(1, targets[i].x - 10, targets[i].y - 10, 15, 0, targets[i].y + 31);
                    this.drawEffect(1, targets[i].x - 10, targets[i].y - 10, 2, 1, targets[i].y + 31);
                    this.drawEffect(4, targets[i].x + 5, targets[i].y - 5, 15, 0, targets[i].y + 31);
                    this.drawEffect(4, targets[i].x + 5, targets[i].y - 5, 2, 1, targets[i].y + 31);
                    this.drawEffect(6, targets[i].x - 3, targets[i].y + 2, 15, 0, targets[i].y + 31);
                    this.drawEffect(6, targets[i].x - 3, targets[i].y + 2, 2, 1, targets[i].y + 31);
                    break;
                }
                case 14: {
                    this.animLength = 8;
                    this.drawEffect(1, targets[i].x, targets[i].y, 9, 1, targets[i].y + 31);
                    break;
                }
                case 15: {
                    this.animLength = 15;
                    // fillView runs on every frame of this timeline, so the view stays covered
                    // while the effect plays.
                    fillView(0, 15);
                    this.drawEffect(1, targets[i].x, targets[i].y, 16, 1, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x, targets[i].y, 16, 0, targets[i].y + 31);
                    this.drawEffect(5, targets[i].x, targets[i].y + 10, 16, 1, targets[i].y + 31);
                    this.drawEffect(6, targets[i].x, targets[i].y + 10, 16, 0, targets[i].y + 31);
                    this.drawEffect(10, 0, targets[i].y - 17, 3, 0, targets[i].y + 31);
                    this.drawEffect(10, 120, targets[i].y - 17, 3, 0, targets[i].y + 31);
                    this.drawEffect(10, targets[i].x, targets[i].y, 2, 1, targets[i].y + 31);
                    this.drawEffect(11, targets[i].x, targets[i].y, 2, 1, targets[i].y + 31);
                    this.drawEffect(12, targets[i].x, targets[i].y, 2, 1, targets[i].y + 31);
                    this.drawEffect(13, targets[i].x, targets[i].y, 2, 1, targets[i].y + 31);
                    break;
                }
                case 16: {
                    this.animLength = 58;
                    fillView(0, 15);
                    this.drawEffect(1, targets[i].x - 130, targets[i].y - 20, 11, 1, targets[i].y + 31);
                    this.drawEffect(9, MapScene.viewWidth - 100, 152, 25, 1, 233);
                    this.drawEffect(10, MapScene.viewWidth - 80, 90, 25, 1, 171);
                    this.drawEffect(10, MapScene.viewWidth - 130, 120, 25, 1, 201);
                    this.drawEffect(11, MapScene.viewWidth - 155, 160, 25, 1, 241);
                    this.drawEffect(12, MapScene.viewWidth - 80, 135, 25, 1, 216);
                    this.drawEffect(12, MapScene.viewWidth - 115, 110, 25, 1, 191);
                    this.drawEffect(13, MapScene.viewWidth - 170, 78, 25, 1, 159);
                    this.drawEffect(13, MapScene.viewWidth - 100, 78, 25, 1, 159);
                    this.drawEffect(14, MapScene.viewWidth - 156, 128, 25, 1, 209);
                    this.drawEffect(14, MapScene.viewWidth - 100, 135, 25, 1, 216);
                    this.drawEffect(15, MapScene.viewWidth - 100, 152, 25, 1, 233);
                    this.drawEffect(16, MapScene.viewWidth - 80, 90, 25, 1, 171);
                    this.drawEffect(16, MapScene.viewWidth - 130, 120, 25, 1, 201);
                    this.drawEffect(17, MapScene.viewWidth - 155, 160, 25, 1, 241);
                    this.drawEffect(17, MapScene.viewWidth - 80, 135, 25, 1, 216);
                    this.drawEffect(17, MapScene.viewWidth - 115, 110, 25, 1, 191);
                    this.drawEffect(18, MapScene.viewWidth - 160, 78, 25, 1, 159);
                    this.drawEffect(18, MapScene.viewWidth - 100, 78, 25, 1, 159);
                    this.drawEffect(19, MapScene.viewWidth - 156, 128, 25, 1, 209);
                    this.drawEffect(19, MapScene.viewWidth - 100, 135, 25, 1, 216);
                    this.setShakeTimer(11, 12);
                    this.drawEffect(25, targets[i].x, targets[i].y, 18, 0, targets[i].y + 31);
                    this.drawEffect(37, targets[i].x, targets[i].y - 90, 22, 0, targets[i].y + 31);
                    this.drawEffect(39, targets[i].x, targets[i].y, 20, 0, targets[i].y + 31);
                    this.drawEffect(39, targets[i].x, targets[i].y, 20, 1, targets[i].y + 31);
                    this.setShakeTimer(39, 5);
                    this.drawEffect(49, MapScene.viewWidth - 15, 140, 27, 1, 171);
                    this.drawEffect(49, MapScene.viewWidth + 10, 170, 27, 1, 201);
                    this.drawEffect(49, MapScene.viewWidth - 30, 210, 27, 1, 241);
                    break;
                }
                case 17: {
                    this.animLength = 11;
                    this.drawEffect(1, targets[i].x, targets[i].y, 16, 1, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x, targets[i].y, 16, 0, targets[i].y + 31);
                    this.drawEffect(5, targets[i].x, targets[i].y, 21, 0, targets[i].y + 31);
                    break;
                }
                case 19: {
                    this.animLength = 15;
                    this.drawEffect(1, 120, 140, 38, 0, 170);
                    this.drawEffect(3, targets[i].x, targets[i].y, 13, 0, targets[i].y + 31);
                    break;
                }
                case 23: {
                    this.animLength = 8;
                    fillView(0, 15);
                    this.drawEffect(1, targets[i].x, targets[i].y - 10, 16, 1, targets[i].y + 31);
                    this.drawEffect(1, targets[i].x, targets[i].y - 10, 16, 0, targets[i].y + 31);
                    this.drawEffect(1, targets[i].x, targets[i].y, 16, 1, targets[i].y + 31);
                    this.drawEffect(1, targets[i].x, targets[i].y, 16, 0, targets[i].y + 31);
                    this.drawEffect(1, targets[i].x, targets[i].y + 10, 16, 1, targets[i].y + 31);
                    this.drawEffect(1, targets[i].x, targets[i].y + 10, 16, 0, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x - 5, targets[i].y - 10, 2, 0, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x + 5, targets[i].y - 10, 2, 1, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x - 5, targets[i].y, 2, 0, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x + 5, targets[i].y, 2, 1, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x - 5, targets[i].y + 10, 2, 0, targets[i].y + 31);
                    this.drawEffect(2, targets[i].x + 5, targets[i].y + 10, 2, 1, targets[i].y + 31);
                    break;
                }
                case 24: {
                    this.animLength = 18;
                    // The effect starts 30 px to one side of the target and is mirrored according
                    // to which way the caster faces.
                    this.drawEffect(1, targets[i].x + ((casterFacesLeft == 0) ? 30 : -30), targets[i].y, 40, (casterFacesLeft == 0) ? 1 : 0, targets[i].y + 31);
                    this.drawEffect(16, targets[i].x, targets[i].y, 14, 0, targets[i].y + 31);
                    break;
                }
            }
        }
        // animFrame starts at 0, so effects scheduled for frame 1 appear on the second call.
        if (++this.animFrame >= this.animLength) {
            this.animLength = 0;
            this.animFrame = 0;
            advanceBattlePhase();
        }
    }
    
    /**
     * Only actors of type 0 are decorated; the image is mirrored on alternate frames.
     */
    public final void drawNpcShadow(final Actor actor) {
        if (actor.type != 0) {
            return;
        }
        final byte frame = (byte)(GameScreen.animFrame % 2);
        SceneRenderer.queueImageFromData(188, actor.x + 8 + ((frame == 0) ? -18 : -15), actor.y - 4, this.effectFrames[3], SceneRenderer.BOTTOM, (frame == 0) ? (byte)0 : (byte)1, actor.y + 29);
    }
    
    /**
     * A random spark clip is chosen on every call, at the fixed depth 4800.
     */
    public final void drawFloaters() {
        for (int i = 0; i < 10; ++i) {
            SceneRenderer.queueImageFromData(88, GameMain.floaters[i][0], GameMain.floaters[i][1], this.sparkFrames[nextInt(2)], SceneRenderer.BOTTOM, (byte)0, 4800);
        }
    }
    
    /**
     * Always false when bufferBytes[1] is 1. Otherwise, for each fighter it sums expForLevel over
     * levels 0 to level-2 and the per-sprite experience. It reports true as soon as exp plus
     * that sum plus 40000 reaches 240000.
     */
    public final boolean hasReachedCap() {
        boolean reached = false;
        if (GameScreen.bufferBytes[1] != 1) {
            for (int i = 0; i < GameMain.fighters.length; ++i) {
                int totalExp = 0;
                for (int j = 0; j < GameMain.fighters[i].level - 1; ++j) {
                    totalExp += expForLevel(j);
                }
                for (int k = 0; k < GameMain.fighters[i].equipment.length; ++k) {
                    for (int l = 0; l < GameMain.fighters[i].equipment[k][1]; ++l) {
                        totalExp += GameScreen.getInfuseCost(l);
                    }
                }
                if (GameMain.fighters[i].exp + totalExp + 40000 >= 240000) {
                    reached = true;
                    break;
                }
            }
        }
        return reached;
    }
    
    /**
     * Queues the frame in order: actors, the map or a fill of colour 0, the map-name banner, the
     * HUD, the map objects and the overlay. updateShake runs last, so the shake offset applies to
     * the next frame's scroll.
     */
    public final void drawAll(final Graphics g) {
        if (GameMain.npcs != null) {
            for (int i = 0; i < GameMain.npcs.length; ++i) {
                GameMain.npcs[i].render();
            }
        }
        if (GameMain.mapVisible) {
            GameMain.view.draw(g);
        }
        else {
            fillView(0, 10);
        }
        final int viewX = MapScene.scrollX;
        final int viewY = MapScene.scrollY;
        if (this.showingMapName) {
            // vertical offsets of the sliding map name banner
            final byte[] bannerOffsets = { -30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30 };
            // Panel width is 20 px per character plus 16. Example: a 3-character name gives 76 px,
            // with the text centred 38 px from the panel's left edge.
            final byte nameLength = (byte)GameMain.view.mapName.length();
            GameScreen.drawPanel(viewX + 2, 2 + viewY + bannerOffsets[this.mapNameStep], nameLength * 20 + 16, 24, 4000);
            SceneRenderer.queueText((byte)4, GameMain.view.mapName, (nameLength * 20 + 16) / 2 + (viewX + 2), viewY + 4 + 10 + bannerOffsets[this.mapNameStep], SceneRenderer.anchorCenter, 0, 4000);
            ++this.mapNameStep;
            // The 34 offsets slide the banner in, hold it and slide it out, after which the banner
            // is turned off.
            if (this.mapNameStep >= bannerOffsets.length) {
                this.mapNameStep = 0;
                this.showingMapName = false;
            }
        }
        // The HUD is shown only in screen state 7 in the field. Party slots are placed right to
        // left, 26 px apart, and each flagged member shows its kind's icon with the animated
        // cursor.
        if (GameScreen.state == 7 && Config.inField) {
            SceneRenderer.queueImageRegion(284, viewX + 2, MapScene.viewHeight + viewY - 2, 0, 0, 29, 15, SceneRenderer.BOTTOM, (byte)0, 9999);
            for (int j = 0; j < GameMain.partyIndices.length; ++j) {
                if (canLevelUp(GameMain.fighters[GameMain.partyIndices[j]]) || canUpgradeEquipment(GameMain.fighters[GameMain.partyIndices[j]]) || canTrainSkill(GameMain.fighters[GameMain.partyIndices[j]])) {
                    SceneRenderer.queueImageRegion(99, MapScene.viewWidth + viewX - 28 - j * 26, viewY + 5, GameMain.fighters[GameMain.partyIndices[j]].kind * 25, 0, 25, 19, SceneRenderer.TOP, (byte)0, 9999);
                    SceneRenderer.queueImageFromData(98, MapScene.viewWidth + viewX - 26 - j * 26, viewY - 5, this.cursorFrames[GameScreen.animFrame % 3], SceneRenderer.TOP, (byte)0, 9998);
                }
            }
        }
        if (this.mapObjects != null && !GameMain.mapObjectsDisabled) {
            for (int k = 0; k < this.mapObjects.length; ++k) {
                // Objects counting down to respawn are not drawn.
                if (this.mapObjects[k][3] != 4) {
                    // Kind 1 uses the larger 20 × 41 sprite and shadow; other kinds use 16 × 27.
                    // The frame value chooses the clip column.
                    if (this.mapObjects[k][7] == 1) {
                        drawShadow(this.mapObjects[k][0], this.mapObjects[k][1], 16, 8, 0, 30);
                        SceneRenderer.queueImageRegion(8, this.mapObjects[k][0] - 10, this.mapObjects[k][1] - 4, this.mapObjects[k][5] * 20, 0, 20, 41, SceneRenderer.BOTTOM, (byte)0, this.mapObjects[k][1] + 30);
                    }
                    else {
                        drawShadow(this.mapObjects[k][0], this.mapObjects[k][1], 14, 6, 0, 30);
                        SceneRenderer.queueImageRegion(7, this.mapObjects[k][0] - 8, this.mapObjects[k][1] - 4, this.mapObjects[k][5] * 16, 0, 16, 27, SceneRenderer.BOTTOM, (byte)0, this.mapObjects[k][1] + 30);
                    }
                }
            }
        }
        if (GameMain.showOverlay) {
            GameScreen.fadeTransition();
        }
        updateShake();
    }
    
    /**
     * Only actors of type 0 or 19 are decorated. Two halves are drawn 27 px apart, the second
     * mirrored, cycling frames 0 to 2.
     */
    public final void drawNpcIcons(final Actor actor) {
        if (actor.type != 0) {
            if (actor.type != 19) {
                return;
            }
        }
        final byte frame = (byte)(GameScreen.animFrame % 3);
        SceneRenderer.queueImageFromData(188, actor.x + 8 - 27, actor.y - 4, this.effectFrames[frame], SceneRenderer.BOTTOM, (byte)0, actor.y + 29);
        SceneRenderer.queueImageFromData(188, actor.x + 8, actor.y - 4, this.effectFrames[frame], SceneRenderer.BOTTOM, (byte)1, actor.y + 29);
    }
    
    /**
     * Only from featureLevel 2 upward. It needs both the experience threshold for a sprite's level and a
     * slot of that type found by GameScreen.
     */
    public final boolean canUpgradeEquipment(final Creature creature) {
        boolean ready = false;
        if (GameScreen.featureLevel > 1) {
            for (int i = 0; i < creature.equipment.length; ++i) {
                if (creature.exp >= GameScreen.getInfuseCost(creature.equipment[i][1]) && GameScreen.findSpiritStoneSlot(creature.equipment[i][1]) != -1) {
                    ready = true;
                    break;
                }
            }
        }
        return ready;
    }
    
    /**
     * Same frame-timeline scheme as processSkillEffects, but the positions do not depend on
     * targets. Here casterFacesLeft selects a mirrored side for case 22.
     */
    public final void playSkillEffect(final int effectId, final int casterFacesLeft) {
        // Cases 1 and 18 scatter the snow on frame 0 and move it on later frames; case 1 uses the
        // slower mode 0.
        switch (effectId) {
            case 1: {
                this.animLength = 35;
                if (this.animFrame == 0) {
                    this.scatterSnow();
                }
                else {
                    this.updateSnow(0);
                }
                this.drawEffect(5, 100, 152, 25, 0, 233);
                this.drawEffect(6, 80, 90, 25, 0, 171);
                this.drawEffect(6, 130, 120, 25, 0, 201);
                this.drawEffect(7, 155, 160, 25, 0, 241);
                this.drawEffect(8, 80, 135, 25, 0, 216);
                this.drawEffect(8, 115, 110, 25, 0, 191);
                this.drawEffect(9, 160, 78, 25, 0, 159);
                this.drawEffect(9, 100, 78, 25, 0, 159);
                this.drawEffect(10, 156, 128, 25, 0, 209);
                this.drawEffect(10, 100, 135, 25, 0, 216);
                this.drawEffect(11, 100, 152, 25, 0, 233);
                this.drawEffect(12, 80, 90, 25, 0, 171);
                this.drawEffect(12, 130, 120, 25, 0, 201);
                this.drawEffect(13, 155, 160, 25, 0, 241);
                this.drawEffect(14, 80, 135, 25, 0, 216);
                this.drawEffect(14, 115, 110, 25, 0, 191);
                this.drawEffect(15, 160, 78, 25, 0, 159);
                this.drawEffect(15, 100, 78, 25, 0, 159);
                this.drawEffect(16, 156, 128, 25, 0, 209);
                this.drawEffect(16, 100, 135, 25, 0, 216);
                this.drawEffect(25, 48, 210, 9, 0, 241);
                this.drawEffect(25, 55, 140, 9, 0, 171);
                this.drawEffect(25, 90, 184, 9, 0, 215);
                this.setShakeTimer(8, 12);
                this.setShakeTimer(27, 5);
                break;
            }
            case 3: {
                this.animLength = 22;
                fillView(0, 15);
                this.drawEffect(1, 114, 125, 12, 0, 171);
                this.drawEffect(5, 114, 158, 12, 0, 185);
                this.drawEffect(7, 114, 205, 12, 0, 241);
                break;
            }
            case 12: {
                this.animLength = 15;
                this.drawEffect(1, MapScene.viewWidth - Creature.slotPositions[0][0], Creature.slotPositions[0][1], 5, 1, Creature.slotPositions[0][1] + 29);
                this.drawEffect(3, MapScene.viewWidth - Creature.slotPositions[1][0], Creature.slotPositions[1][1], 5, 1, Creature.slotPositions[1][1] + 29);
                this.drawEffect(4, MapScene.viewWidth - Creature.slotPositions[2][0], Creature.slotPositions[2][1], 5, 1, Creature.slotPositions[2][1] + 29);
                this.drawEffect(5, MapScene.viewWidth - Creature.slotPositions[3][0], Creature.slotPositions[3][1], 5, 1, Creature.slotPositions[3][1] + 29);
                this.drawEffect(5, MapScene.viewWidth - Creature.slotPositions[4][0], Creature.slotPositions[4][1], 5, 1, Creature.slotPositions[4][1] + 29);
                this.drawEffect(5, MapScene.viewWidth - Creature.slotPositions[5][0], Creature.slotPositions[5][1], 5, 1, Creature.slotPositions[5][1] + 29);
                this.drawEffect(6, MapScene.viewWidth - Creature.slotPositions[6][0], Creature.slotPositions[6][1], 5, 1, Creature.slotPositions[6][1] + 29);
                this.drawEffect(7, MapScene.viewWidth - Creature.slotPositions[7][0], Creature.slotPositions[7][1], 5, 1, Creature.slotPositions[7][1] + 29);
                this.drawEffect(8, MapScene.viewWidth - Creature.slotPositions[8][0], Creature.slotPositions[8][1], 5, 1, Creature.slotPositions[8][1] + 29);
                this.drawEffect(9, MapScene.viewWidth - Creature.slotPositions[9][0], Creature.slotPositions[9][1], 5, 1, Creature.slotPositions[9][1] + 29);
                this.drawEffect(10, MapScene.viewWidth - Creature.slotPositions[10][0], Creature.slotPositions[10][1], 5, 1, Creature.slotPositions[10][1] + 29);
                break;
            }
            case 18: {
                this.animLength = 40;
                if (this.animFrame == 0) {
                    this.scatterSnow();
                }
                else {
                    this.updateSnow(1);
                }
                fillView(0, 15);
                // The two fixed images are held back until frame 3.
                if (this.animFrame > 2) {
                    SceneRenderer.queueImage(78, 100, 135, SceneRenderer.BOTTOM, (byte)0, 233);
                    SceneRenderer.queueImage(79, 100, 195, SceneRenderer.BOTTOM, (byte)0, 233);
                }
                this.drawEffect(10, 100, 152, 25, 0, 233);
                this.drawEffect(11, 80, 90, 25, 0, 171);
                this.drawEffect(11, 130, 120, 25, 0, 201);
                this.drawEffect(12, 155, 160, 25, 0, 241);
                this.drawEffect(13, 80, 135, 25, 0, 216);
                this.drawEffect(13, 115, 110, 25, 0, 191);
                this.drawEffect(14, 160, 78, 25, 0, 159);
                this.drawEffect(14, 100, 78, 25, 0, 159);
                this.drawEffect(15, 156, 128, 25, 0, 209);
                this.drawEffect(15, 100, 135, 25, 0, 216);
                this.drawEffect(16, 100, 152, 25, 0, 233);
                this.drawEffect(17, 80, 90, 25, 0, 171);
                this.drawEffect(17, 130, 120, 25, 0, 201);
                this.drawEffect(18, 155, 160, 25, 0, 241);
                this.drawEffect(19, 80, 135, 25, 0, 216);
                this.drawEffect(19, 115, 110, 25, 0, 191);
                this.drawEffect(20, 160, 78, 25, 0, 159);
                this.drawEffect(20, 100, 78, 25, 0, 159);
                this.drawEffect(21, 156, 128, 25, 0, 209);
                this.drawEffect(21, 100, 135, 25, 0, 216);
                this.drawEffect(30, 48, 210, 9, 0, 241);
                this.drawEffect(30, 55, 140, 9, 0, 171);
                this.drawEffect(30, 90, 184, 9, 0, 215);
                this.setShakeTimer(13, 12);
                this.setShakeTimer(32, 5);
                break;
            }
            case 20: {
                this.animLength = 20;
                fillView(0, 15);
                this.drawEffect(1, 210, 20, 22, 0, 141);
                this.drawEffect(3, 210, 110, 20, 0, 141);
                this.drawEffect(3, 210, 110, 20, 1, 141);
                this.drawEffect(5, 145, 50, 22, 0, 171);
                this.drawEffect(7, 145, 140, 20, 0, 171);
                this.drawEffect(7, 145, 140, 20, 1, 171);
                this.drawEffect(9, 180, 80, 22, 0, 201);
                this.drawEffect(10, 180, 170, 20, 0, 201);
                this.drawEffect(10, 180, 170, 20, 1, 201);
                this.drawEffect(11, 160, 115, 22, 0, 236);
                this.drawEffect(13, 160, 205, 20, 0, 236);
                this.drawEffect(13, 160, 205, 20, 1, 236);
                this.drawEffect(15, 215, 130, 22, 0, 251);
                this.drawEffect(17, 215, 220, 20, 0, 251);
                this.drawEffect(17, 215, 210, 20, 1, 251);
                this.setShakeTimer(3, 12);
                break;
            }
            case 21: {
                this.animLength = 17;
                fillView(0, 15);
                this.drawEffect(1, 175, 170, 18, 0, 201);
                this.drawEffect(3, 190, 155, 18, 0, 186);
                this.drawEffect(3, 155, 168, 18, 0, 199);
                this.drawEffect(3, 186, 186, 18, 0, 217);
                this.drawEffect(5, 185, 133, 18, 0, 164);
                this.drawEffect(5, 140, 180, 18, 0, 211);
                this.drawEffect(5, 210, 195, 18, 0, 226);
                this.drawEffect(7, 168, 120, 18, 0, 151);
                this.drawEffect(7, 150, 202, 18, 0, 233);
                this.drawEffect(7, 222, 173, 18, 0, 204);
                this.drawEffect(9, 145, 130, 18, 0, 161);
                this.drawEffect(9, 175, 207, 18, 0, 238);
                this.drawEffect(9, 210, 143, 18, 0, 174);
                break;
            }
            case 22: {
                this.animLength = 21;
                this.drawEffect(1, (casterFacesLeft == 0) ? 110 : 130, 150, 21, 0, 181);
                this.drawEffect(1, (casterFacesLeft == 0) ? 110 : 130, 200, 21, 0, 231);
                this.drawEffect(2, (casterFacesLeft == 0) ? 100 : 140, 152, 21, 0, 183);
                this.drawEffect(2, (casterFacesLeft == 0) ? 100 : 140, 197, 21, 0, 228);
                this.drawEffect(3, (casterFacesLeft == 0) ? 90 : 150, 154, 21, 0, 185);
                this.drawEffect(3, (casterFacesLeft == 0) ? 90 : 150, 194, 21, 0, 225);
                this.drawEffect(4, (casterFacesLeft == 0) ? 80 : 160, 156, 21, 0, 187);
                this.drawEffect(4, (casterFacesLeft == 0) ? 80 : 160, 191, 21, 0, 222);
                this.drawEffect(5, (casterFacesLeft == 0) ? 70 : 170, 158, 21, 0, 189);
                this.drawEffect(5, (casterFacesLeft == 0) ? 70 : 170, 188, 21, 0, 219);
                this.drawEffect(7, (casterFacesLeft == 0) ? 60 : 180, 160, 21, 0, 191);
                this.drawEffect(7, (casterFacesLeft == 0) ? 60 : 180, 185, 21, 0, 216);
                this.drawEffect(9, (casterFacesLeft == 0) ? 50 : 190, 162, 21, 0, 193);
                this.drawEffect(9, (casterFacesLeft == 0) ? 50 : 190, 182, 21, 0, 213);
                this.drawEffect(11, (casterFacesLeft == 0) ? 40 : 200, 164, 21, 0, 195);
                this.drawEffect(11, (casterFacesLeft == 0) ? 40 : 200, 179, 21, 0, 210);
                this.drawEffect(13, (casterFacesLeft == 0) ? 30 : 210, 166, 21, 0, 197);
                this.drawEffect(13, (casterFacesLeft == 0) ? 30 : 210, 176, 21, 0, 207);
                this.drawEffect(15, (casterFacesLeft == 0) ? 20 : 220, 168, 21, 0, 199);
                this.drawEffect(15, (casterFacesLeft == 0) ? 20 : 220, 173, 21, 0, 204);
                this.drawEffect(17, (casterFacesLeft == 0) ? 10 : 230, 170, 21, 0, 201);
                break;
            }
        }
        if (++this.animFrame >= this.animLength) {
            this.animLength = 0;
            this.animFrame = 0;
            advanceBattlePhase();
        }
    }
    
    /**
     * The break only leaves the switch, so the loop keeps going and the last matching member wins.
     * Example: if members 0 and 2 can both level up, activeMember becomes 2. With no match, or an
     * unknown mode, activeMember is unchanged.
     */
    public final void selectActive(final int mode) {
        for (int i = 0; i < GameMain.partyIndices.length; ++i) {
            switch (mode) {
                case 0: {
                    if (canLevelUp(GameMain.fighters[GameMain.partyIndices[i]])) {
                        GameMain.activeMember = (byte)i;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (canUpgradeEquipment(GameMain.fighters[GameMain.partyIndices[i]])) {
                        GameMain.activeMember = (byte)i;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (canTrainSkill(GameMain.fighters[GameMain.partyIndices[i]])) {
                        GameMain.activeMember = (byte)i;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * The camera follows the active actor's focus point, half a tile right and half a tile up,
     * unless cameraLocked holds it. npcs must be loaded.
     */
    public final void run() {
        updateNpcs();
        if (!GameMain.cameraLocked) {
            GameMain.cameraX = GameMain.npcs[GameMain.activeIndex].focusX + MapScene.tileWidth / 2;
            GameMain.cameraY = GameMain.npcs[GameMain.activeIndex].focusY - MapScene.tileWidth / 2;
        }
        GameMain.view.scrollTo(GameMain.cameraX, GameMain.cameraY);
    }
    
    /**
     * File layout: a short row count, then for each row a byte length followed by that many
     * shorts. runStep phase 35 reads the first four values of every row, so each row needs at
     * least four.
     */
    public final short[][] loadMapObjects(final String path) {
        short[][] rows = null;
        final InputStream stream = MIDPHelper.C(path);
        if (stream != null) {
            final DataInputStream dataInputStream = new DataInputStream(stream);
            try {
                final short count = dataInputStream.readShort();
                rows = new short[count][];
                for (int i = 0; i < count; ++i) {
                    rows[i] = new short[dataInputStream.readByte()];
                    for (int j = 0; j < rows[i].length; ++j) {
                        rows[i][j] = dataInputStream.readShort();
                    }
                }
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return rows;
    }
}
