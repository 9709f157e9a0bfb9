/*
 * Runs event scripts. parseLine takes header lines and numbered command lines, compileScript turns
 * the command lines into a tree of nested blocks, and run or stepAndCheckEnd then walk that tree
 * one step per call. Each block is a Vector whose first three slots hold its mode, its state and
 * its cursor as strings; each command entry is a String array of line text, state and a path of
 * slot indexes from the root. executeBlock picks the entries to run, executeCommand performs one
 * command and calls advanceState with that entry's path, and updateBlockState follows the path to
 * mark the entry ended and to update cursors and block states upward. Commands that hand the
 * script and path to an NPC or the view return without advancing, so that part of the tree waits
 * until advanceState is called with the path. Conditions and integer expressions are read from the
 * script text by evalCondition, evalExpr and evalInt, which read and write game state held in
 * static fields of other classes.
 */
import java.util.Vector;

/**
 * Instance fields belong to one event, while the static fields are shared by every script, so a
 * pending scene, wait count or battle flag set by one event is seen by all of them.
 */
public final class EventScript {
    static final String IF_TOKEN = "if";
    static final String ELSE_TOKEN = "else";
    static final String END_IF_TOKEN = "endIf";
    static final String SYNC_TOKEN = "sync";
    static final String END_SYNC_TOKEN = "endSync";
    static final String LOOP_TOKEN = "loop";
    static final String END_LOOP_TOKEN = "endLoop";
    /**
     * An entry or block is "ready" before it starts, "go" after executeCommand has started it, and
     * "end" once updateBlockState has finished it; the code compares these as string literals.
     */
    static final String READY_STATE = "ready";
    static final String GO_STATE = "go";
    static final String END_STATE = "end";
    /**
     * Block slot 0 holds the mode as a decimal string. "0" runs every inner entry on each step and
     * ends when all of them have ended; "1" runs only the entry at the cursor and moves on in
     * order. Only sync lines build mode 0 blocks, and the root and every other nested block use
     * mode 1.
     */
    static final int MODE_SYNC = 0;
    static final int MODE_ASYNC = 1;
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_WAIT = 3;
    /**
     * Set by the wait and shake commands; this class only writes it.
     */
    static int waitTicks;
    /**
     * Filled by setScene and applied by the next complete command, which passes the position,
     * direction and visibility to GameMain.setTarget before switching the stage to pendingSceneId.
     */
    static int pendingSceneId;
    static int pendingSceneX;
    static int pendingSceneY;
    static int pendingSceneDir;
    static boolean hasPendingScene;
    static boolean pendingSceneVisible;
    /**
     * Set by breakBattle together with a battle result of 1, and cleared by the next complete.
     */
    static boolean breakBattleFlag;
    /**
     * Text of the command most recently started by executeCommand.
     */
    static String lastCommand = "null";
    /**
     * Scratch flags for the recursive evaluators. Each call copies its value to a local right
     * after computing it, because nested calls overwrite the shared field.
     */
    private static boolean negatePending = false;
    private static boolean negateSign = false;
    public String scriptType;
    /**
     * Set by parseLine: 0 for area, 1 for sprite, 2 for null, 3 for nextArea and -1 for any other
     * kind; run chooses its trigger test by this value.
     */
    private int conditionType;
    /**
     * NPC indexes from a sprite condition; run tests the probe point against each visible one.
     */
    private int[] conditionSprites;
    /**
     * Four values from an area or nextArea condition, the first lowered by one, passed to
     * SceneRenderer.pointInRect as the rectangle tested against the probe point.
     */
    private int[] conditionArea;
    /**
     * True while run is executing the script; set by the trigger check and cleared when the tree
     * ends or a complete command stores a positive result.
     */
    boolean triggered;
    /**
     * Set by a keyOK line. A sprite condition sets it to false when that line is parsed, so a
     * keyOK line takes effect only if it comes after the condition.
     */
    public boolean requiresKey;
    /**
     * Index into Config.eventFlags; a negative id stores nothing, and the script can run again
     * after every finish.
     */
    public int id;
    /**
     * Root block; it stays empty until compileScript builds it, and run and stepAndCheckEnd read
     * its state slot.
     */
    private Vector scriptTree = new Vector();
    /**
     * Starts true, so an area event does not fire until the probe point has been outside the area
     * at least once; run sets it again after each trigger that needs no key.
     */
    boolean awaitingExit = true;
    /**
     * Command text collected by parseLine in arrival order; compileScript consumes it and sets the
     * field to null.
     */
    Vector scriptLines = null;

    public EventScript() {
        this.scriptLines = new Vector();
    }

    /**
     * Searches only the direct String entries from slot 3 on, so an else inside a nested if, which
     * lives in a child Vector, is never matched. Returns the first else slot, or -1 when there is
     * none.
     */
    private int findElseIndex(final Vector block) {
        for (int i = 3; i < block.size(); ++i) {
            final Object element = block.elementAt(i);
            if (!(element instanceof Vector)) {
                if (compareStrings(firstWord(((String[])element)[0]), "else") == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts at the opening line itself, so depth becomes 1 there, and returns the line where
     * depth drops back to 0. Only the given pair is counted, so other block words inside make no
     * difference. For the lines if, if, endIf, endIf starting at 0 the result is 3. Returns -1
     * when the block never closes.
     */
    private int findClosingIndex(final String[] lines, int i, final String open, final String close) {
        int depth = 0;
        while (i < lines.length) {
            final String word = firstWord(lines[i]);
            if (compareStrings(word, open) == 0) {
                ++depth;
            }
            else if (compareStrings(word, close) == 0 && --depth == 0) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Copies text outside angle brackets and replaces each bracketed tag. With typed set, a tag is
     * 'int' or 'str', then a space and a value: "Gold <int money>" becomes "Gold " followed by
     * GameMain.gold, and a tag of any other kind adds nothing. Without typed, the whole tag goes
     * to evalInt. Text after a '<' that has no closing '>' is dropped.
     */
    private static String expandPlaceholders(final String s, final boolean typed) {
        final StringBuffer result = new StringBuffer();
        StringBuffer tag = new StringBuffer();
        boolean literal = true;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '<') {
                literal = false;
            }
            else if (c == '>') {
                if (typed) {
                    // evalInt reads a single value here, so the tag can hold a number, a named
                    // value or an array reference, but not arithmetic.
                    final String[] parts = splitValues(tag.toString(), " ");
                    if (parts[0].equals("int")) {
                        result.append(evalInt(parts[1]));
                    }
                    else if (parts[0].equals("str")) {
                        result.append(translateString(parts[1]));
                    }
                    tag = new StringBuffer();
                    literal = true;
                }
                else {
                    result.append(evalInt(tag.toString()));
                    tag = new StringBuffer();
                    literal = true;
                }
            }
            else if (literal) {
                result.append(c);
            }
            else {
                tag.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Follows a path such as "|4|5": the first segment picks the slot in this block and the rest
     * is passed to the child at that slot. It marks the finished entry "end", advances async
     * cursors and writes the block's new state into slot 1, then returns that state so each parent
     * can update itself in turn.
     */
    private String updateBlockState(final Vector block, final String path) {
        String state = "end";
        if (block.size() <= 0) {
            state = "end";
        }
        else {
            // The next '|' after the leading one ends the first segment; when there is none, the
            // whole remainder is the slot, as at the last level of the path.
            int index = path.indexOf('|', 1);
            if (index == -1) {
                index = path.length();
            }
            final int mode = evalInt((String)block.elementAt(0));
            final int target = evalInt(path.substring(1, index));
            switch (mode) {
                case MODE_SYNC: {
                    state = "end";
                    // Slot 3 is the sync line and the last slot is its endSync, so only the
                    // entries between them count. The block stays ready while any of them is not
                    // yet end.
                    for (int i = 4; i < block.size() - 1; ++i) {
                        final Object element = block.elementAt(i);
                        if (element instanceof Vector) {
                            if (i == target) {
                                // The finished child's updated state decides here; a child that
                                // returns end leaves the state as computed so far.
                                state = (updateBlockState((Vector)element, path.substring(index, path.length())).equals("end") ? state : "ready");
                            }
                            else if (!((String)((Vector)element).elementAt(1)).equals("end")) {
                                state = "ready";
                            }
                        }
                        else {
                            final String[] entry = (String[])element;
                            if (i == target) {
                                entry[1] = "end";
                            }
                            if (!entry[1].equals("end")) {
                                state = "ready";
                            }
                        }
                    }
                    // Stored before returning, so that executeBlock skips the block once every
                    // inner entry has ended.
                    block.setElementAt(state, 1);
                    break;
                }
                // Async blocks finish their entries in order, so the cursor moves on by one from
                // its stored value rather than being set from the target. Reaching the last slot,
                // which in a nested block is its closing line, ends the block.
                case MODE_ASYNC: {
                    final Object element = block.elementAt(target);
                    if (element instanceof Vector) {
                        if (updateBlockState((Vector)element, path.substring(index, path.length())).equals("end")) {
                            // The cursor moves past a child block only once that child reports
                            // end; otherwise it keeps pointing at the child, so the next step
                            // resumes inside it.
                            block.setElementAt(new StringBuffer().append(evalInt((String)block.elementAt(2)) + 1).toString(), 2);
                            if (target == block.size() - 1) {
                                state = "end";
                                block.setElementAt(state, 1);
                            }
                            else {
                                state = "ready";
                            }
                        }
                        else {
                            state = "ready";
                        }
                    }
                    else {
                        // Example: cursor "4" becomes "5", and if slot 4 was the last slot the
                        // block is marked end.
                        block.setElementAt(new StringBuffer().append(evalInt((String)block.elementAt(2)) + 1).toString(), 2);
                        ((String[])block.elementAt(target))[1] = "end";
                        if (target == block.size() - 1) {
                            state = "end";
                            block.setElementAt(state, 1);
                        }
                        else {
                            state = "ready";
                        }
                    }
                    break;
                }
                default: {
                    state = "end";
                    break;
                }
            }
        }
        return state;
    }

    // A block holds its mode, its state and its cursor, followed by its entries from index 3 on.
    private Vector buildBlock(final String[] lines, int i, final int end, final String path, final int mode) {
        // slot tracks the index the next element will take. Every line or nested block adds
        // exactly one element, so the paths stored in entries match the real slot positions.
        int slot = 3;
        final Vector block = new Vector();
        block.addElement(new StringBuffer().append(mode).toString());
        block.addElement("ready");
        // The cursor starts at slot 3, which is the first command of the root or the opening line
        // of a nested block; executeBlock interprets that line first.
        block.addElement("3");
        // a nested block keeps its opening line as its first entry
        if (i > 0) {
            final String[] header = new String[3];
            header[0] = lines[i - 1];
            header[1] = "ready";
            slot = 4;
            // The opening line's path ends in |3. The root, built with i of 0, has no such entry
            // and starts its commands at slot 3.
            header[2] = new StringBuffer().append(path).append("|").append(3).toString();
            block.addElement(header);
        }
        while (i < end) {
            // Example: with path "|4", the first child after the header is "|4|4" and the next is
            // "|4|5".
            final String childPath = new StringBuffer().append(path).append("|").append(slot).toString();
            final int nextSlot = slot + 1;
            final String word = firstWord(lines[i]);
            if (compareStrings(word, "{") == 0) {
                // The nested block covers the lines after the opening line up to and including its
                // closer, so the closer becomes the block's last element, and execution relies on
                // that. i then jumps to the closer, and the ++i below moves past it.
                final int closingIndex = findClosingIndex(lines, i, "{", "}");
                block.addElement(buildBlock(lines, i + 1, closingIndex + 1, childPath, MODE_ASYNC));
                i = closingIndex;
            }
            else if (compareStrings(word, "if") == 0) {
                final int closingIndex = findClosingIndex(lines, i, "if", "endIf");
                block.addElement(buildBlock(lines, i + 1, closingIndex + 1, childPath, MODE_ASYNC));
                i = closingIndex;
            }
            else if (compareStrings(word, "loop") == 0) {
                final int closingIndex = findClosingIndex(lines, i, "loop", "endLoop");
                block.addElement(buildBlock(lines, i + 1, closingIndex + 1, childPath, MODE_ASYNC));
                i = closingIndex;
            }
            else if (compareStrings(word, "sync") == 0) {
                final int closingIndex = findClosingIndex(lines, i, "sync", "endSync");
                // sync is the only opener that builds a MODE_SYNC block.
                block.addElement(buildBlock(lines, i + 1, closingIndex + 1, childPath, MODE_SYNC));
                i = closingIndex;
            }
            else {
                block.addElement(new String[] { lines[i], "ready", childPath });
            }
            ++i;
            slot = nextSlot;
        }
        return block;
    }

    /**
     * Acts only on a ready entry. It marks the entry go first, so repeated steps do not start it
     * twice, then runs the command named by the first word. Most branches end at advanceState with
     * the entry's path. The move, step, showAction and setCamera branches, and setFace with a face
     * from 0 to 6, return early and leave the entry at go until advanceState is called with that
     * path. Unknown words only advance.
     */
    private void executeCommand(final String[] entry) {
        if (entry[1].equals("ready")) {
            EventScript.lastCommand = entry[0];
            entry[1] = "go";
            final String word = firstWord(entry[0]);
            if (word.equals("ctrl")) {
                // Arguments are the second space-separated word, so they must contain no spaces;
                // ctrl takes a flag word such as true or false.
                Config.controlEnabled = evalFlag(split(entry[0], " ")[1]);
                resetPendingMove();
            }
            else if (word.equals("set")) {
                // The form is set target,expression: the target is event[n] or temp, and the
                // expression goes through evalExpr.
                final String[] args = split(split(entry[0], " ")[1], ",");
                setVariable(args[0], args[1]);
            }
            else if (word.equals("setNpcInitPos")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                // The NPC index is the expression between the brackets of the first argument, such
                // as npc[2]; the three values are parsed as plain short numbers, not as
                // expressions.
                final int open = args[0].indexOf("[");
                final int close = args[0].indexOf("]");
                final int npc = evalInt(args[0].substring(open + 1, close));
                Config.npcInitPositions[npc][0] = Short.parseShort(args[1]);
                Config.npcInitPositions[npc][1] = Short.parseShort(args[2]);
                Config.npcInitPositions[npc][2] = Short.parseShort(args[3]);
            }
            else if (word.equals("debug")) {
                // The text is everything after the first space, so debug and aside lines may
                // contain spaces, unlike commands read through split.
                final String text = entry[0].substring(entry[0].indexOf(" "), entry[0].length()).trim();
                GameScreen.showMessages(new String[] { expandPlaceholders(text, true) });
            }
            else if (word.equals("complete")) {
                final int result = evalInt(split(entry[0], " ")[1]);
                // The result is stored as a byte in the event's flag. A positive value also stops
                // run from continuing or re-triggering this event, because run works only while
                // that flag is 0.
                if (this.id >= 0) {
                    Config.eventFlags[this.id] = (byte)result;
                    if (result > 0) {
                        this.triggered = false;
                    }
                }
                // A scene stored by setScene is applied only here.
                // GameMain.setStage clears hasPendingScene, so a later complete does not apply it again.
                if (EventScript.hasPendingScene) {
                    GameMain.setTarget(EventScript.pendingSceneX, EventScript.pendingSceneY, EventScript.pendingSceneDir, EventScript.pendingSceneVisible);
                    GameMain.setStage(EventScript.pendingSceneId);
                }
                if (EventScript.breakBattleFlag) {
                    EventScript.breakBattleFlag = false;
                }
                GameMain.clearNpcFlags();
            }
            else if (word.equals("move")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                final int npc = evalInt(args[0]);
                final int x = evalInt(args[1]);
                final int y = evalInt(args[2]);
                // The NPC receives this script and the entry's path. The entry stays go, so it is
                // not restarted while the NPC moves toward x, y.
                GameMain.npcs[npc].attach(this, entry[2]);
                GameMain.npcs[npc].moveToward(x, y);
                // commands handed to an NPC return without advancing the script state
                return;
            }
            else if (word.equals("wait")) {
                // The tick count is the second comma-separated argument, so wait 0,30 gives 30;
                // the entry still advances at once at the end of this method.
                EventScript.waitTicks = evalInt(split(split(entry[0], " ")[1], ",")[1]);
            }
            else if (word.equals("npcAppear")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                // The NPC index comes first, then x, y and a direction name in the third to fifth
                // positions; the NPC's state is set to -1 before it is placed.
                final int npc = evalInt(args[0]);
                final int x = evalInt(args[2]);
                final int y = evalInt(args[3]);
                final int direction = Actor.indexOfDirection(args[4]);
                GameMain.npcs[npc].setState(-1);
                GameMain.npcs[npc].place(x, y, direction);
            }
            else if (word.equals("npcDisappear")) {
                GameMain.npcs[evalInt(split(split(entry[0], " ")[1], ",")[0])].hide();
            }
            else if (word.equals("setDir")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                GameMain.npcs[evalInt(args[0])].setDirection(Actor.indexOfDirection(args[1]));
            }
            else if (word.equals("setFace")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                final int npc = evalInt(args[0]);
                final int face = evalInt(args[1]);
                // A face outside 0 to 6 is not shown, and the entry advances at once instead of
                // waiting on the NPC.
                if (face >= 0 && face <= 6) {
                    GameMain.npcs[npc].showFace(face);
                    GameMain.npcs[npc].attach(this, entry[2]);
                    return;
                }
            }
            else if (word.equals("step")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                int npc = evalInt(args[0]);
                final boolean forward = evalFlag(args[1]);
                final int steps = evalInt(args[2]);
                // When the fourth flag is true, the active NPC moves instead of the one named in
                // the first argument.
                if (evalFlag(args[3])) {
                    npc = GameMain.activeIndex;
                }
                GameMain.npcs[npc].setTarget(forward, steps);
                GameMain.npcs[npc].attach(this, entry[2]);
                return;
            }
            else if (word.equals("showAction")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                final int npc = evalInt(args[0]);
                final byte action = (byte)evalInt(args[1]);
                GameMain.npcs[npc].setAction(action);
                GameMain.npcs[npc].attach(this, entry[2]);
                return;
            }
            else if (word.equals("showText")) {
                final String[] args = split(split(entry[0], " ")[1], ",");
                final byte speaker = (byte)evalInt(args[0]);
                final byte portraitSide = (byte)evalInt(args[1]);
                final String name = args[2];
                final StringBuffer sb = new StringBuffer();
                // The comma split cut the message apart, so the parts from the fourth on are
                // joined again with commas: showText 1,0,Name,Hi,there gives "Hi,there". Empty
                // parts were dropped by split and are not restored.
                for (int i = 3; i < args.length; ++i) {
                    sb.append(args[i]);
                    if (i != args.length - 1) {
                        sb.append(",");
                    }
                }
                GameScreen.openDialog(speaker, portraitSide, name, expandPlaceholders(sb.toString(), true), false);
                resetPendingMove();
            }
            else if (word.equals("showBattleText")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final int speaker = evalInt(args[0]);
                final byte portraitSide = (byte)evalInt(args[1]);
                final String name = args[2];
                final StringBuffer sb = new StringBuffer();
                for (int j = 3; j < args.length; ++j) {
                    sb.append(args[j]);
                    if (j != args.length - 1) {
                        sb.append(",");
                    }
                }
                // Same layout as showText, but the final flag is true and resetPendingMove is not
                // called.
                GameScreen.openDialog(speaker, portraitSide, name, expandPlaceholders(sb.toString(), true), true);
            }
            else if (word.equals("showChoice")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final boolean backAllowed = evalFlag(args[0]);
                // Only the question is expanded, in untyped mode, so its tags are plain evalInt
                // values; the options from the third argument on are passed as written.
                final String question = expandPlaceholders(args[1], false);
                final String[] options = new String[args.length - 2];
                for (int k = 0; k < options.length; ++k) {
                    options[k] = args[k + 2];
                }
                GameMain.showChoice(question, options, backAllowed);
                resetPendingMove();
            }
            else if (word.equals("setScene")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final int sceneId = evalInt(args[0]);
                final int x = evalInt(args[1]);
                final int y = evalInt(args[2]);
                final int direction = Actor.indexOfDirection(args[3]);
                final boolean visible = evalFlag(args[4]);
                // Nothing changes stage yet; the scene is applied by the next complete command.
                EventScript.pendingSceneId = sceneId;
                EventScript.pendingSceneX = x;
                EventScript.pendingSceneY = y;
                EventScript.pendingSceneDir = direction;
                EventScript.hasPendingScene = true;
                EventScript.pendingSceneVisible = visible;
                resetPendingMove();
            }
            else if (word.equals("setCamera")) {
                // One argument makes the camera follow that NPC index; two fix the camera at x, y
                // and lock it. The view receives this script and path and the method returns, so
                // the entry waits at go.
                GameMain.cameraLocked = false;
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                if (args.length == 1) {
                    GameMain.activeIndex = (byte)evalInt(args[0]);
                }
                else {
                    final int x = evalInt(args[0]);
                    final int y = evalInt(args[1]);
                    GameMain.cameraX = x;
                    GameMain.cameraY = y;
                    GameMain.cameraLocked = true;
                }
                GameMain.view.setListener(this, entry[2]);
                MapScene.scrolling = true;
                resetPendingMove();
                return;
            }
            else if (word.equals("gameOver")) {
                GameMain.requestEnding();
            }
            else if (word.equals("showPoem")) {
                MapScene.showPoem = true;
            }
            else if (word.equals("setTeam")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                // The first listed index becomes the active NPC, and member 0 becomes the active
                // member.
                final byte[] partyIndices = new byte[args.length];
                for (int l = 0; l < partyIndices.length; ++l) {
                    partyIndices[l] = (byte)evalInt(args[l]);
                }
                GameMain.partyIndices = partyIndices;
                GameMain.activeMember = 0;
                GameMain.activeIndex = partyIndices[0];
            }
            else if (word.equals("initEmy")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final int enemyKind = evalInt(args[0]);
                final int enemyLevel = evalInt(args[1]);
                final String name = args[2];
                GameMain.addPendingEnemy(enemyKind, enemyLevel);
                GameMain.addPendingEnemyName(name);
            }
            else if (word.equals("setBattle")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final boolean noEscape = evalFlag(args[0]);
                final boolean hideLevels = evalFlag(args[1]);
                // A third argument of "null" stores -1 as the last skill; any other value is cast
                // to a byte.
                if (args[2].equals("null")) {
                    BattleScene.lastSkill = -1;
                }
                else {
                    BattleScene.lastSkill = (byte)evalInt(args[2]);
                }
                GameMain.startPendingBattle(noEscape, hideLevels);
                resetPendingMove();
            }
            else if (word.equals("breakBattle")) {
                EventScript.breakBattleFlag = true;
                BattleScene.battleResult = 1;
            }
            else if (word.equals("addLog")) {
                GameScreen.taskId = (short)evalInt(splitValues(entry[0], " ")[1]);
            }
            else if (word.equals("delLog")) {
                splitValues(entry[0], " ");
            }
            else if (word.equals("changeSkill")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                args[0].equals("true");
                final int fighter = evalInt(args[1]);
                final int skill = evalInt(args[2]);
                GameMain.grantSkill(GameMain.fighters[fighter], skill);
            }
            else if (word.equals("changeEquip")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                if (args[0].equals("add")) {
                    final int equip = evalInt(args[1]);
                    evalInt(args[2]);
                    GameMain.addUnstackedItem(equip);
                }
            }
            else if (word.equals("changeItem")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final boolean add = args[0].equals("add");
                final int item = evalInt(args[1]);
                final int count = evalInt(args[2]);
                if (add) {
                    GameMain.giveItem(item, count);
                }
                else {
                    // Removal takes count from the bag slot holding the item and shows a scroll
                    // message made of a fixed prefix, the item's name, X and the count.
                    GameMain.consumeBagItem(GameMain.findBagSlot(item), count, (byte)0, false);
                    GameScreen.setScrollText(new String[] { new StringBuffer("\u5931\u53bb").append(GameMain.items[item].name).append("X").append(count).toString() });
                }
            }
            else if (word.equals("changeExp")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                if (args[0].equals("add")) {
                    final int fighter = evalInt(args[1]);
                    final int amount = evalInt(args[2]);
                    final Creature creature = GameMain.fighters[fighter];
                    // fullExp in evalFlag compares this same exp against nextLevelExp.
                    creature.exp = amount + creature.exp;
                }
            }
            else if (word.equals("changeMoney")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final boolean add = args[0].equals("add");
                final int amount = evalInt(args[1]);
                // Any first word other than add subtracts the amount.
                GameMain.addGold(add ? amount : (-amount));
            }
            else if (word.equals("showEffect")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final int effect = evalInt(args[0]);
                // The effect point is moved right by half a tile and up by half a tile. The last
                // value passed is that y plus 40, and the fourth argument becomes 1 when it is
                // nonzero.
                final int x = evalInt(args[1]) + MapScene.tileWidth / 2;
                final int y = evalInt(args[2]) - MapScene.tileWidth / 2;
                EffectQueue.enqueue(x, y, effect, (evalInt(args[3]) != 0) ? 1 : 0, y + 40);
            }
            else if (word.equals("random")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                int value = evalInt(args[1]);
                int other = evalInt(args[2]);
                if (value != other) {
                    if (value <= other) {
                        final int swap = other;
                        other = value;
                        value = swap;
                    }
                    // The bounds are ordered so that value is the larger one, and the unsigned
                    // shift makes the random number non-negative before the modulo. random
                    // temp,1,6 swaps to value 6 and other 1, then gives 1 to 5; the larger bound
                    // itself is never drawn, and equal bounds give that bound.
                    value = (GameMain.random.nextInt() >>> 1) % (value - other) + other;
                }
                setVariable(args[0], new StringBuffer().append(value).toString());
            }
            else if (word.equals("showCG")) {
                final int cg = evalInt(splitValues(splitValues(entry[0], " ")[1], ",")[0]);
                SceneRenderer.clearImageCache(new int[0]);
                MapScene.cgMode = (byte)cg;
                MapScene.cgShowing = true;
            }
            else if (word.equals("CGEnd")) {
                MapScene.cgShowing = false;
            }
            else if (word.equals("aside")) {
                final String text = entry[0].substring(entry[0].indexOf(" "), entry[0].length()).trim();
                // The expanded text is split by GameScreen.splitText with 8 before it is shown.
                GameScreen.showMessages(GameScreen.splitText(expandPlaceholders(text, true), 8));
            }
            else if (word.equals("changeSpeed")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final int npc = evalInt(args[0]);
                final int speed = evalInt(args[1]);
                GameMain.npcs[npc].setSpeedLevel(speed);
            }
            else if (word.equals("changeFrequency")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                final int npc = evalInt(args[0]);
                final int frequency = evalInt(args[1]);
                GameMain.npcs[npc].setSpeedLevel(frequency);
            }
            else if (word.equals("buyItem")) {
                final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                // Each argument is an item id cast to a byte, kept in order for the shop table.
                final byte[] itemTable = new byte[args.length];
                for (int n = 0; n < args.length; ++n) {
                    itemTable[n] = (byte)evalInt(args[n]);
                }
                GameScreen.instance.initItemTable(itemTable);
                GameScreen.setState((byte)34);
                GameScreen.instance.cellIndex = 0;
                resetPendingMove();
            }
            else if (word.equals("sellItem")) {
                GameScreen.setState((byte)32);
                GameScreen.instance.cellIndex = 0;
                resetPendingMove();
            }
            else if (!word.equals("rest")) {
                if (word.equals("save")) {
                    GameScreen.setState((byte)11);
                }
                else if (!word.equals("action")) {
                    if (word.equals("changeLevel")) {
                        final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                        final int fighter = evalInt(args[0]);
                        final int level = evalInt(args[1]);
                        GameMain.fighters[fighter].level = (byte)level;
                    }
                    else if (word.equals("changeBGM")) {
                        final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                        final int track = evalInt(args[0]);
                        final int mode = evalInt(args[1]);
                        // Mode 0 stops the current music; any other mode plays the track with that
                        // mode.
                        if (mode == 0) {
                            MusicPlayer.stopBgm();
                        }
                        else {
                            MusicPlayer.play(track, mode);
                        }
                    }
                    else if (!word.equals("randomEquip") && !word.equals("randomItem")) {
                        if (word.equals("chargePoint")) {
                            final int point = evalInt(splitValues(entry[0], " ")[1]);
                            // Slot 0 is queued only when the first buffer byte and the point
                            // argument are both 0.
                            if (GameScreen.bufferBytes[0] == 0 && point == 0) {
                                GameScreen.queueSlot(0);
                            }
                        }
                        else if (word.equals("showGame")) {
                            GameMain.mapVisible = evalFlag(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("screenFlash")) {
                            GameMain.showOverlay = evalFlag(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("setStatus")) {
                            final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                            final int npc = evalInt(args[0]);
                            final byte status = (byte)evalInt(args[1]);
                            GameMain.npcs[npc].setState(status);
                        }
                        else if (word.equals("changeBomb")) {
                            GameMain.mapObjectsDisabled = !evalFlag(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("screenWhite")) {
                            final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                            // The second argument picks the colour: 0 gives the first constant and
                            // anything else the second.
                            GameMain.startFlash(evalInt(args[0]), (evalInt(args[1]) == 0) ? 16777215 : 16711680);
                        }
                        else if (word.equals("setPricePro")) {
                            GameScreen.priceRate = evalInt(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("shake")) {
                            final int duration = evalInt(splitValues(entry[0], " ")[1]);
                            // -1 sets a large shake timer without a wait; any other value shakes
                            // and waits for the same count.
                            if (duration != -1) {
                                GameMain.shakeTimer = duration;
                                EventScript.waitTicks = duration;
                            }
                            else {
                                GameMain.shakeTimer = 99999999;
                            }
                        }
                        else if (word.equals("stopBattle")) {
                            BattleScene.paused = evalFlag(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("fullHp")) {
                            GameMain.refillFighters();
                        }
                        else if (word.equals("shopMax")) {
                            GameScreen.borderWidth = (byte)evalInt(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("setSpriteIndex")) {
                            GameMain.activeIndex = (byte)evalInt(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("setFunctionMax")) {
                            GameScreen.featureLevel = (byte)evalInt(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("getMix")) {
                            final int recipe = evalInt(splitValues(entry[0], " ")[1]);
                            // Marks the recipe as known, and the message names the item at the
                            // first position of that recipe's row.
                            GameMain.knownRecipes[recipe] = 1;
                            GameScreen.showMessages(new String[] { new StringBuffer("\u83b7\u5f97\u914d\u65b9\uff1a").append(GameMain.items[GameData.recipes[recipe][0]].name).toString() });
                        }
                        else if (word.equals("equipUp")) {
                            splitValues(entry[0], " ");
                            // Raises the second value of each of fighter 0's first three equipment
                            // rows by one and reloads the stats; equipDown does the reverse.
                            GameMain.fighters[0].equipment[0][1]++;
                            GameMain.fighters[0].equipment[1][1]++;
                            GameMain.fighters[0].equipment[2][1]++;
                            GameMain.fighters[0].loadStats();
                        }
                        else if (word.equals("equipDown")) {
                            splitValues(entry[0], " ");
                            GameMain.fighters[0].equipment[0][1]--;
                            GameMain.fighters[0].equipment[1][1]--;
                            GameMain.fighters[0].equipment[2][1]--;
                            GameMain.fighters[0].loadStats();
                        }
                        else if (word.equals("setGameState")) {
                            GameScreen.setState((byte)evalInt(splitValues(entry[0], " ")[1]));
                        }
                        else if (word.equals("isSuperBomb")) {
                            GameMain.superBomb = evalFlag(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("checkOwn")) {
                            final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                            // checkOwn and checkMoney put their result in temp, where later
                            // conditions and expressions read it.
                            Config.tempValue = GameMain.hasBagItem(evalInt(args[0]), evalInt(args[1]));
                        }
                        else if (word.equals("checkMoney")) {
                            Config.tempValue = GameMain.averageLevel() * 40;
                        }
                        else if (word.equals("drawStone")) {
                            final boolean enabled = evalFlag(splitValues(entry[0], " ")[1]);
                            // Turning particles on rebuilds them; turning them off drops them.
                            if (enabled) {
                                MapScene.initParticles();
                            }
                            else {
                                MapScene.particles = null;
                            }
                            MapScene.particlesActive = enabled;
                        }
                        else if (word.equals("drawLight")) {
                            MapScene.lightNpc = (byte)evalInt(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("drawFengYing")) {
                            MapScene.fengYingNpc = (byte)evalInt(splitValues(entry[0], " ")[1]);
                        }
                        else if (word.equals("setInfo")) {
                            final String[] args = splitValues(splitValues(entry[0], " ")[1], ",");
                            MapScene.bannerMapId = evalInt(args[0]);
                            MapScene.bannerX = evalInt(args[1]);
                            MapScene.bannerY = evalInt(args[2]);
                        }
                        else if (word.equals("changeMapBGM")) {
                            MapScene.bgmId = (byte)evalInt(splitValues(entry[0], " ")[1]);
                        }
                    }
                }
            }
            // Reached by every branch that did not return early, including unknown words.
            this.advanceState(entry[2]);
        }
    }

    /**
     * Does nothing for an empty or ended block. A sync block runs each inner entry on every call.
     * An async block interprets the element at its cursor, where control words move the cursor and
     * recurse, so one call can pass through several of them before it reaches a command.
     */
    private void executeBlock(final Vector block) {
        if (block.size() > 0 && !((String)block.elementAt(1)).equals("end")) {
            switch (evalInt((String)block.elementAt(0))) {
                case MODE_SYNC: {
                    // Inner entries that have already started are skipped by executeCommand, and
                    // ended child blocks by this method's own state check.
                    for (int i = 4; i < block.size() - 1; ++i) {
                        final Object element = block.elementAt(i);
                        if (element instanceof Vector) {
                            this.executeBlock((Vector)element);
                        }
                        else {
                            this.executeCommand((String[])element);
                        }
                    }
                    break;
                }
                case MODE_ASYNC: {
                    // The cursor is kept as a decimal string in slot 2 and parsed again on each
                    // step.
                    final int cursor = evalInt((String)block.elementAt(2));
                    final Object element = block.elementAt(cursor);
                    if (element instanceof Vector) {
                        this.executeBlock((Vector)element);
                        break;
                    }
                    final String line = ((String[])element)[0];
                    final String word = firstWord(line);
                    // On a true condition, the whole loop body is reset to ready and the cursor
                    // moves past the loop line. On a false one, the cursor goes to endLoop and
                    // advanceState marks it, which ends the block.
                    if (word.equals("loop")) {
                        if (evalCondition(stripSpaces(extractArgs(line)))) {
                            this.resetBlock(block);
                            block.setElementAt(new StringBuffer().append(cursor + 1).toString(), 2);
                            this.executeBlock(block);
                            break;
                        }
                        final int last = block.size() - 1;
                        block.setElementAt(new StringBuffer().append(last).toString(), 2);
                        this.advanceState(((String[])block.elementAt(last))[2]);
                        break;
                    }
                    if (word.equals("if")) {
                        int next;
                        // A false condition continues after the block's own else, found by
                        // findElseIndex; with no else, the block ends just as a loop does on a
                        // false condition.
                        if (evalCondition(stripSpaces(extractArgs(line)))) {
                            next = cursor + 1;
                        }
                        else {
                            next = this.findElseIndex(block);
                            if (next == -1) {
                                final int last = block.size() - 1;
                                block.setElementAt(new StringBuffer().append(last).toString(), 2);
                                this.advanceState(((String[])block.elementAt(last))[2]);
                                break;
                            }
                            ++next;
                        }
                        block.setElementAt(new StringBuffer().append(next).toString(), 2);
                        this.executeBlock(block);
                        break;
                    }
                    // A { line is skipped, and execution continues at the next slot in the same
                    // call.
                    if (!word.equals("sync") && !word.equals("{")) {
                        // The cursor reaches an else only after the true branch has finished, so
                        // the else branch is skipped by ending the block.
                        if (word.equals("else")) {
                            final int last = block.size() - 1;
                            block.setElementAt(new StringBuffer().append(last).toString(), 2);
                            this.advanceState(((String[])block.elementAt(last))[2]);
                            break;
                        }
                        if (!word.equals("endSync") && !word.equals("}") && !word.equals("endIf")) {
                            // endLoop returns to the loop line at slot 3, so the condition is
                            // tested again in the same call.
                            if (word.equals("endLoop")) {
                                block.setElementAt(new StringBuffer().append(3).toString(), 2);
                                this.executeBlock(block);
                                break;
                            }
                            this.executeCommand((String[])element);
                            break;
                        }
                        // A closing line ends its block: advanceState on the closer's path marks
                        // the last slot, and the parent then moves past the block.
                        block.setElementAt(new StringBuffer().append(evalInt((String)block.elementAt(2)) + 1).toString(), 2);
                        this.advanceState(((String[])element)[2]);
                        break;
                    }
                    block.setElementAt(new StringBuffer().append(evalInt((String)block.elementAt(2)) + 1).toString(), 2);
                    this.executeBlock(block);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the block and every entry under it back to ready and each cursor to 3, recursively,
     * leaving the modes alone. It runs before each loop pass, and in run after a finished script
     * whose flag is still 0.
     */
    private void resetBlock(final Vector block) {
        for (int i = 0; i < block.size(); ++i) {
            final Object element = block.elementAt(i);
            switch (i) {
                case 0: {
                    break;
                }
                case 1: {
                    block.setElementAt("ready", 1);
                    break;
                }
                case 2: {
                    block.setElementAt("3", 2);
                    break;
                }
                default: {
                    if (element instanceof Vector) {
                        this.resetBlock((Vector)element);
                        break;
                    }
                    ((String[])element)[1] = "ready";
                    break;
                }
            }
        }
    }

    /**
     * Only event[n] and temp are written, with the value from evalExpr. Event flags are bytes, so
     * 300 is stored as 44. Other array names print an error and change nothing.
     */
    private void setVariable(final String target, final String expression) {
        final String[] ref = parseArrayRef(target);
        final int value = evalExpr(expression);
        if (ref != null) {
            final String name = ref[0];
            final int index = evalInt(ref[1]);
            if (name.equals("event")) {
                Config.eventFlags[index] = (byte)value;
            }
            else {
                System.out.println(new StringBuffer("set array value error !!!    ").append(name).toString());
            }
        }
        else if (target.equals("temp")) {
            Config.tempValue = evalExpr(expression);
        }
        else if (target.equals("cd")) {}
    }

    /**
     * Parts are trimmed and empty ones dropped, so split("a, ,b", ",") gives a and b, and an empty
     * string gives no parts. The search restarts one character after each match, so the separator
     * is a single character. Callers index the result directly, so a missing argument throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] split(final String s, final String separator) {
        boolean done = false;
        final Vector<String> parts = new Vector<String>();
        int start = 0;
        while (!done) {
            int index = s.indexOf(separator, start);
            if (index == -1) {
                index = s.length();
                done = true;
            }
            // a carriage return before the separator is dropped
            final String part = s.substring(start, (index > 0 && s.charAt(index - 1) == '\r') ? index - 1 : index).trim();
            if (!part.equals("")) {
                parts.addElement(part);
            }
            start = index + 1;
        }
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int toInt(final String s) {
        return evalInt(s);
    }

    public static String[] splitValues(final String s, final String separator) {
        return split(s, separator);
    }

    /**
     * Returns 0 on an exact match and 1 otherwise; it gives no ordering.
     */
    private static int compareStrings(final String word, final String token) {
        return word.equals(token) ? 0 : 1;
    }

    private static String stripSpaces(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c != ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text up to the first space, or the whole string when there is none; stored lines
     * are trimmed, so the command word starts at index 0.
     */
    private static String firstWord(final String s) {
        return (s.indexOf(' ') != -1) ? s.substring(0, s.indexOf(' ')) : s;
    }

    /**
     * Returns the text from the first space, including that space, up to a carriage return or the
     * end. Callers pass it through stripSpaces, so "if temp = 1" becomes "temp=1".
     */
    private static String extractArgs(final String s) {
        final int index = s.indexOf(' ');
        final int end = s.indexOf('\r');
        return s.substring(index, (end == -1) ? s.length() : end);
    }

    /**
     * With no operator, the text is a flag word, optionally negated by '!'. Otherwise the last of
     * '>', '<', '=' and '~' found splits the text and both sides go to evalInt, with '~' meaning
     * not equal: event[3]~0 is true when that flag is nonzero. Each operator is a single
     * character.
     */
    private static boolean evalSimpleCondition(final String s) {
        boolean result = false;
        int operatorIndex = -1;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '>' || c == '<' || c == '=' || c == '~') {
                operatorIndex = i;
            }
        }
        if (operatorIndex == -1) {
            final boolean negated = s.indexOf('!') != -1;
            if (negated) {
                if (!evalFlag(s.substring(1, s.length()))) {
                    result = true;
                }
            }
            else {
                result = evalFlag(s);
            }
        }
        else {
            final String left = s.substring(0, operatorIndex);
            final String right = s.substring(operatorIndex + 1, s.length());
            switch (s.charAt(operatorIndex)) {
                case '>':
                    if (evalInt(left) > evalInt(right)) {
                        result = true;
                    }
                    break;
                case '<':
                    if (evalInt(left) < evalInt(right)) {
                        result = true;
                    }
                    break;
                case '=':
                    if (evalInt(left) == evalInt(right)) {
                        result = true;
                    }
                    break;
                case '~':
                    if (evalInt(left) != evalInt(right)) {
                        result = true;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    // '&' is "and", '@' is "or", a leading '!' negates.
    public static synchronized boolean evalCondition(String s) {
        boolean result = false;
        EventScript.negatePending = false;
        int bangs = 0;
        // Counts the leading '!' characters.
        for (int i = 0; i < s.length() && s.charAt(i) == '!' && i == bangs; ++i, ++bangs) {}
        // A group in parentheses that spans the rest of the text is unwrapped. An even number of
        // '!' is dropped along with the parentheses; an odd number keeps the group and sets
        // negatePending, so "!(a&b)" is evaluated as the negation of "(a&b)".
        if (s.charAt(bangs) == '(') {
            int depth = 1;
            int closeIndex = bangs + 1;
            while (closeIndex < s.length()) {
                final char c = s.charAt(closeIndex);
                if (c == '(') {
                    ++depth;
                }
                else if (c == ')') {
                    --depth;
                }
                // The loop stops early only when the group closes before the last character;
                // closing at the last character lets closeIndex run to the end, which is the
                // unwrap test below.
                if (depth == 0 && closeIndex < s.length() - 1) {
                    break;
                }
                ++closeIndex;
            }
            // only a parenthesis closing at the very end is unwrapped
            if (closeIndex >= s.length()) {
                EventScript.negatePending = (bangs % 2 != 0);
                if (EventScript.negatePending) {
                    s = s.substring(bangs, s.length());
                }
                else {
                    s = s.substring(bangs + 1, s.length() - 1);
                }
            }
        }
        // Copied now because the recursive calls below reset negatePending. When it is true, s is
        // a single group, so no operator is found at depth 0 and the compound branch applies the
        // negation.
        final boolean negate = EventScript.negatePending;
        int operatorIndex = -1;
        int depth = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '(') {
                ++depth;
            }
            else if (c == ')') {
                --depth;
            }
            // The first '&' or '@' outside parentheses splits the text, and the right side is
            // evaluated recursively. Both operators have equal weight and group to the right, so
            // a&b@c means a && (b || c). Both sides are always evaluated.
            if (i > 0 && depth == 0 && (c == '&' || c == '@')) {
                operatorIndex = i;
                break;
            }
        }
        if (operatorIndex != -1) {
            final boolean left = evalCondition(s.substring(0, operatorIndex));
            final char operator = s.charAt(operatorIndex);
            final boolean right = evalCondition(s.substring(operatorIndex + 1, s.length()));
            switch (operator) {
                case '&': {
                    if (left && right) {
                        result = true;
                    }
                    break;
                }
                case '@': {
                    if (left || right) {
                        result = true;
                    }
                    break;
                }
                default:
                    break;
            }
            return result;
        }
        // Any '(' left here belongs to a group kept for negation; it is evaluated again, and the
        // result is inverted when negate is set.
        boolean compound = false;
        for (int j = 0; j < s.length(); ++j) {
            final char c = s.charAt(j);
            if (c == '&' || c == '@' || c == '(') {
                compound = true;
                break;
            }
        }
        if (compound) {
            if (negate) {
                if (!evalCondition(s)) {
                    result = true;
                }
            }
            else {
                result = evalCondition(s);
            }
        }
        else if (negate) {
            if (!evalSimpleCondition(s)) {
                result = true;
            }
        }
        else {
            result = evalSimpleCondition(s);
        }
        return result;
    }

    // A leading '^' negates the value.
    private static synchronized int evalExpr(String s) {
        EventScript.negateSign = false;
        int carets = 0;
        // Counts the leading carets; any number of them negates once.
        for (int i = 0; i < s.length() && s.charAt(i) == '^' && i == carets; ++i, ++carets) {
            EventScript.negateSign = true;
        }
        // As in evalCondition, a negated group keeps its parentheses for the recursive call, an
        // unnegated group loses them, and a plain operand loses its carets.
        if (s.charAt(carets) == '(') {
            int depth = 1;
            int closeIndex = carets + 1;
            while (closeIndex < s.length()) {
                final char c = s.charAt(closeIndex);
                if (c == '(') {
                    ++depth;
                }
                else if (c == ')') {
                    --depth;
                }
                if (depth == 0 && closeIndex < s.length() - 1) {
                    break;
                }
                ++closeIndex;
            }
            // only a parenthesis closing at the very end is unwrapped
            if (closeIndex >= s.length()) {
                if (EventScript.negateSign) {
                    s = s.substring(carets, s.length());
                }
                else {
                    s = s.substring(carets + 1, s.length() - 1);
                }
            }
        }
        else if (EventScript.negateSign) {
            s = s.substring(carets, s.length());
        }
        final boolean negate = EventScript.negateSign;
        int result = 0;
        int operatorIndex = -1;
        int depth = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '(') {
                ++depth;
            }
            else if (c == ')') {
                --depth;
            }
            // The first operator outside parentheses splits the text and the right side recurses,
            // so there is no precedence and operators group to the right: 2*3+4 gives 14 and
            // 10-2-3 gives 11. A leading '-' would be taken as this operator, so negative values
            // are written with '^'.
            if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
                operatorIndex = i;
                break;
            }
        }
        if (operatorIndex != -1) {
            // Example: ^5+3 arrives here as 5+3 with negate set, so left becomes -5 and the result
            // is -2. ^(2+3)*4 keeps its caret in the left part, which evaluates to -5, giving -20.
            int left = evalExpr(s.substring(0, operatorIndex));
            // A plain first operand lost its carets above, so its sign is applied here; a
            // negated group keeps them and its operand negates itself.
            if (negate && s.charAt(0) != '^') {
                left = -left;
            }
            final char operator = s.charAt(operatorIndex);
            final int right = evalExpr(s.substring(operatorIndex + 1, s.length()));
            switch (operator) {
                case '+': {
                    result = left + right;
                    break;
                }
                case '-': {
                    result = left - right;
                    break;
                }
                case '*': {
                    result = left * right;
                    break;
                }
                case '/': {
                    // Integer division truncates toward zero, and a zero divisor throws
                    // ArithmeticException.
                    result = left / right;
                    break;
                }
                case '%': {
                    result = left % right;
                    break;
                }
                default:
                    break;
            }
            return result;
        }
        boolean compound = false;
        for (int j = 0; j < s.length(); ++j) {
            final char c = s.charAt(j);
            if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(') {
                compound = true;
                break;
            }
        }
        // Only a group can remain after the operator search; it is evaluated again and negated
        // here if carets were present.
        if (compound) {
            if (negate) {
                result = -evalExpr(s);
            }
            else {
                result = evalExpr(s);
            }
        }
        else if (negate) {
            result = -evalInt(s);
        }
        else {
            result = evalInt(s);
        }
        return result;
    }

    /**
     * Unknown words read as false. KEY_OK reads GameScreen.okPressed.
     */
    private static boolean evalFlag(final String s) {
        boolean result = false;
        final String trimmed = s.trim();
        if (trimmed.equals("true")) {
            result = true;
        }
        else if (trimmed.equals("false")) {
            result = false;
        }
        else if (trimmed.equals("KEY_OK")) {
            result = GameScreen.okPressed;
        }
        else if (trimmed.equals("isWin")) {
            // isWin is true for a battle result of 1, the value breakBattle also sets.
            if (BattleScene.battleResult == 1) {
                result = true;
            }
        }
        else if (trimmed.equals("fullExp")) {
            // fullExp checks fighter 0 only.
            if (GameMain.fighters[0].exp >= GameMain.fighters[0].nextLevelExp) {
                result = true;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    public static String translateString(final String s) {
        // Only the key ac is known; any other key yields a fixed error text.
        return s.trim().equals("ac") ? "str1" : "!!!error string!!!";
    }

    /**
     * Splits name[index] into the name and the unevaluated index text, and returns null when there
     * is no '['. Text after ']' is ignored.
     */
    public static String[] parseArrayRef(final String s) {
        final int index = s.indexOf("[");
        String[] result;
        if (index == -1) {
            result = null;
        }
        else {
            result = new String[] { s.substring(0, index), s.substring(index + 1, s.indexOf("]")) };
        }
        return result;
    }

    /**
     * Tries a plain integer first, then the named values. An array index is itself passed to
     * evalInt, so event[temp] reads the flag numbered by temp. Any unknown name prints a message
     * and yields Integer.MAX_VALUE, which comparisons and arithmetic then use as it is.
     */
    public static int evalInt(final String s) {
        int value = Integer.MAX_VALUE;
        final String trimmed = s.trim();
        try {
            value = Integer.parseInt(trimmed);
        }
        catch (NumberFormatException ex) {
            final String[] ref = parseArrayRef(trimmed);
            if (ref != null) {
                final String name = ref[0];
                final int index = evalInt(ref[1]);
                if (name.equals("event")) {
                    value = Config.eventFlags[index];
                }
                else if (name.equals("roleLevel")) {
                    value = GameMain.fighters[index].level;
                }
                else if (name.equals("emyHp")) {
                    value = BattleScene.enemyUnits[index].hpNow;
                }
                else if (name.equals("pp")) {
                    value = GameScreen.bufferBytes[index];
                }
                else {
                    System.out.println(new StringBuffer("get array value error !!!   ").append(name).toString());
                }
            }
            else if (trimmed.equals("temp")) {
                value = Config.tempValue;
            }
            else if (trimmed.toLowerCase().equals("choice")) {
                value = GameScreen.selectedIndex;
            }
            else if (trimmed.equals("battleResult")) {
                value = BattleScene.battleResult;
            }
            else if (trimmed.equals("money")) {
                value = GameMain.gold;
            }
            else {
                System.out.println(new StringBuffer("get int value error !!!     ").append(trimmed).toString());
            }
        }
        return value;
    }

    /**
     * When the active NPC's action is -2, sets its state to -1 and its index to 0. It is called by
     * ctrl, showText, showChoice, setScene, setCamera, setBattle, buyItem and sellItem.
     */
    private static void resetPendingMove() {
        if (GameMain.npcs[GameMain.activeIndex].action == -2) {
            GameMain.npcs[GameMain.activeIndex].setState(-1);
            GameMain.npcs[GameMain.activeIndex].index = 0;
        }
    }

    /**
     * Runs one step with no trigger check; when the root has ended, it clears Config.activeEvent
     * and returns true. Unlike run, it does not reset the tree.
     */
    public final boolean stepAndCheckEnd() {
        this.executeBlock(this.scriptTree);
        if (((String)this.scriptTree.elementAt(1)).equals("end")) {
            Config.activeEvent = null;
            return true;
        }
        return false;
    }

    /**
     * Reads one line of an event definition. type, id, condition and keyOK lines set fields. A
     * line whose first word contains a dot, such as "3. ctrl false", adds the text after its first
     * space to scriptLines. Other lines are ignored.
     */
    public final void parseLine(final String s) {
        final String word = firstWord(s);
        if (word.equals("type")) {
            this.scriptType = split(s, " ")[1].trim();
        }
        else if (word.equals("id")) {
            this.id = evalInt(split(s, " ")[1]);
        }
        else if (word.equals("condition")) {
            final String condition = split(s, " ")[1];
            // The condition word was split out at spaces, so indexOf finds no space and the whole
            // word is read as comma-separated values, such as area,3,10,20,2.
            final String[] args = split(condition.substring(condition.indexOf(' ') + 1, condition.length()), ",");
            final String kind = args[0];
            if (kind.equals("area")) {
                this.conditionType = 0;
                this.conditionArea = new int[] { evalInt(args[1]) - 1, evalInt(args[2]), evalInt(args[3]), evalInt(args[4]) };
            }
            else if (kind.equals("nextArea")) {
                this.conditionType = 3;
                this.conditionArea = new int[] { evalInt(args[1]) - 1, evalInt(args[2]), evalInt(args[3]), evalInt(args[4]) };
            }
            else {
                if (kind.equals("sprite")) {
                    this.conditionSprites = new int[args.length - 1];
                    for (int i = 0; i < this.conditionSprites.length; ++i) {
                        this.conditionSprites[i] = evalInt(args[i + 1]);
                    }
                    this.conditionType = 1;
                    this.requiresKey = false;
                    return;
                }
                if (kind.equals("null")) {
                    this.conditionType = 2;
                }
                else {
                    this.conditionType = -1;
                }
            }
        }
        else if (word.equals("keyOK")) {
            this.requiresKey = split(s, " ")[1].equals("true");
        }
        else if (word.indexOf(".") != -1) {
            // If the line has no space, indexOf gives -1 and the whole line is kept.
            final String text = s.substring(s.indexOf(" ") + 1, s.length()).trim();
            if (!text.equals("")) {
                this.scriptLines.addElement(text);
            }
        }
    }

    /**
     * Applies updateBlockState from the root; the returned root state is not kept here because it
     * is also stored in the root's slot 1.
     */
    public final void advanceState(final String s) {
        this.updateBlockState(this.scriptTree, s);
    }

    /**
     * Called repeatedly. The trigger is checked only while the flag is 0 or the id is negative,
     * the event is not running, control is enabled and the active NPC stands exactly on its grid
     * position. Once triggered, each call runs one step.
     * Actor keeps gridY one above the tile's bottom edge, so standing on it is y == gridY + 1.
     */
    public final void run() {
        // With a non-negative id, any nonzero flag disables the event completely, including a
        // script that is still running.
        if (this.id < 0 || Config.eventFlags[this.id] == 0) {
            if (!this.triggered && Config.controlEnabled) {
                int px = GameMain.npcs[GameMain.activeIndex].gridX;
                int py = GameMain.npcs[GameMain.activeIndex].gridY;
                if (GameMain.npcs[GameMain.activeIndex].x == px && GameMain.npcs[GameMain.activeIndex].y == py + 1) {
                    // shift the probe point by the facing direction
                    if (this.conditionType == 1 || this.conditionType == 3 || this.requiresKey) {
                        switch (GameMain.npcs[GameMain.activeIndex].direction) {
                            case SceneRenderer.UP: {
                                px += 8;
                                py -= 24;
                                break;
                            }
                            case SceneRenderer.RIGHT: {
                                px += 24;
                                py -= 8;
                                break;
                            }
                            case SceneRenderer.DOWN: {
                                px += 8;
                                py += 8;
                                break;
                            }
                            case SceneRenderer.LEFT: {
                                px -= 8;
                                py -= 8;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    switch (this.conditionType) {
                        case 0:
                        case 3: {
                            // While awaitingExit is set, the probe must leave the area first; each
                            // such call also restores the walking sprite and ends flying.
                            if (this.awaitingExit) {
                                if (!SceneRenderer.pointInRect(px, py, 0, 0, this.conditionArea[0], this.conditionArea[1], this.conditionArea[2], this.conditionArea[3])) {
                                    this.awaitingExit = false;
                                }
                                GameMain.restoreWalkingSprite();
                                GameMain.flying = false;
                                break;
                            }
                            if (SceneRenderer.pointInRect(px, py, 0, 0, this.conditionArea[0], this.conditionArea[1], this.conditionArea[2], this.conditionArea[3])) {
                                GameMain.restoreWalkingSprite();
                                GameMain.flying = false;
                                // Without a key requirement, the event fires on entry and
                                // awaitingExit is set again, so it cannot fire a second time until
                                // the probe leaves. With a key requirement, it fires whenever OK
                                // is pressed inside the area.
                                if (!this.requiresKey) {
                                    this.awaitingExit = true;
                                    this.triggered = true;
                                    break;
                                }
                                if (GameScreen.okPressed) {
                                    this.triggered = true;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Fires on OK when the probe lies in a 16 by 16 square at a visible
                            // listed NPC's x, y, and the first match wins. The player's NPC stops
                            // after its step and the target NPC is paused; an NPC of type 50 also
                            // gets state 7.
                            if (this.conditionSprites != null && GameScreen.okPressed) {
                                for (int i = 0; i < this.conditionSprites.length; ++i) {
                                    if (GameMain.npcs[this.conditionSprites[i]].visible && SceneRenderer.pointInRect(px, py, 0, 0, GameMain.npcs[this.conditionSprites[i]].x, GameMain.npcs[this.conditionSprites[i]].y, 16, 16)) {
                                        this.triggered = true;
                                        if (GameMain.npcs[this.conditionSprites[i]].type == 50) {
                                            GameMain.npcs[this.conditionSprites[i]].setState(7);
                                        }
                                        GameMain.npcs[GameMain.activeIndex].action = -1;
                                        GameMain.npcs[GameMain.activeIndex].stopAfterStep = true;
                                        GameMain.npcs[this.conditionSprites[i]].paused = true;
                                        GameMain.restoreWalkingSprite();
                                        GameMain.flying = false;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            // A null condition fires on the first call that passes the checks
                            // above.
                            this.triggered = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            if (this.triggered) {
                // Runs in the same call as the trigger.
                this.executeBlock(this.scriptTree);
                if (((String)this.scriptTree.elementAt(1)).equals("end")) {
                    this.triggered = false;
                    // After a complete with a positive result, the tree stays ended, and because
                    // the flag is no longer 0, run does nothing more for this event; otherwise the
                    // tree is reset so the event can fire again.
                    if (this.id < 0 || Config.eventFlags[this.id] == 0) {
                        this.resetBlock(this.scriptTree);
                    }
                }
            }
        }
    }

    /**
     * Turns the collected script lines into the block tree and drops the line list, so parseLine
     * must not receive more script lines afterwards. With no lines the tree stays empty.
     */
    public final void compileScript() {
        if (this.scriptLines.size() == 0) {
            System.out.println("script error!!!");
        }
        else {
            final String[] lines = new String[this.scriptLines.size()];
            this.scriptLines.copyInto(lines);
            this.scriptLines.removeAllElements();
            this.scriptLines = null;
            // The root covers every line, has no opening entry and starts from an empty path, so
            // child paths look like |3 or |4|5.
            this.scriptTree = this.buildBlock(lines, 0, lines.length, "", MODE_ASYNC);
        }
    }
}
