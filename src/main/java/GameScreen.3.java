import com.game.engine.ui.BaseCanvas;

public final class GameScreen extends BaseCanvas {


    static GameMain game;

    int linesPerPage = 9;

    protected static final byte ITEMS_PER_PAGE = 11;
    protected static final byte actionClose = 18;

    static int pageCount;

    static String[] charStrings;
    static char[] charColors;

    static byte cooldown;

    static byte pageIndex;

    static String[] items;
    static char[] itemColors;

    static int index = 0;



    public static int animTick = 0;

    static int cacheSize;

    static byte[] bufferBytes;

    boolean atLastItem;





    /**
     * Splits a coloured string into one-character cells. Each '#' consumes itself and the
     * following character as a colour code, so '#' must not be last. Example: "ab#Bc" gives three
     * cells: a and b with code 'A', c with code 'B'.
     */
    private static void parseCharSet(String rawSet) {
        int totalLen = rawSet.length();
        int displayLen = totalLen;
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            if (rawSet.charAt(scanIdx) == '#') {
                // Each '#' removes both the marker and its code from the output count.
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
                charStrings[writeIdx] = new StringBuffer().append(currentChar).toString();
                charColors[writeIdx] = currentColor;
                writeIdx++;
            }
        }
    }

    /**
     * Copies text outside <...> as is. A tag holds "kind argument" separated by a space: "int"
     * appends evalInt(argument), "str" appends translateString(argument), and other kinds expand
     * to nothing. A tag with no closing '>' is dropped.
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
                String[] parts = EventScript.splitValues(tagBuf.toString(), " ");
                if (parts[0].equals("int")) {
                    buf.append(EventScript.evalInt(parts[1]));
                } else if (parts[0].equals("str")) {
                    buf.append(EventScript.translateString(parts[1]));
                }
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
     * Same colour-code format as parseCharSet, but fills items and itemColors.
     */
    private static void parseTagSet(String rawSet) {
        int totalLen = rawSet.length();
        int displayLen = totalLen;
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            if (rawSet.charAt(scanIdx) == '#') {
                displayLen -= 2;
            }
        }
        items = new String[displayLen];
        itemColors = new char[displayLen];
        int writeIdx = 0;
        char currentColor = 'A';
        for (int scanIdx = 0; scanIdx < totalLen; scanIdx++) {
            char currentChar = rawSet.charAt(scanIdx);
            if (currentChar == '#') {
                scanIdx++;
                currentColor = rawSet.charAt(scanIdx);
            } else {
                items[writeIdx] = new StringBuffer().append(currentChar).toString();
                itemColors[writeIdx] = currentColor;
                writeIdx++;
            }
        }
    }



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
        // Reset on every draw because linesPerPage is a mutable instance field.
        linesPerPage = 9;
        // cacheSize selects the offer text and must be 0..12. The same value picks the reward
        // branch once sending succeeds.
        String[] lines = splitText(contents[cacheSize], 11);
        // Ceiling of lines / linesPerPage: 20 lines give 3 pages. An empty text still gives 1
        // page, since -1 / 9 truncates to 0.
        pageCount = (lines.length - 1) / linesPerPage + 1;

        if (pageIndex >= pageCount || pageIndex < 0) {
            // Wraps an index only one step out of range, as left/right paging produces: with 3
            // pages, -1 becomes 2 and 3 becomes 0.
            pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
        }
        int baseLine = pageIndex * linesPerPage;

        for (int lineNum = 0; lineNum < linesPerPage && baseLine + lineNum < lines.length; lineNum++) {
            // Lines are 19 px apart, so a full page of 9 spans y + 30 to y + 182.
            SceneRenderer.queueText((byte) 4, lines[baseLine + lineNum], x + 120, y + 30 + lineNum * 19, 17, 16775337, 10);
        }


        // Arrows appear only when there is a page in that direction. They blink white on every
        // third tick and are red otherwise.
        if (pageIndex != 0) {
            SceneRenderer.queueText((byte) 4, "<<", x + 120 - 1, y + 320 - 2, 40, animTick % 3 == 0 ? 16777215 : 16711680, 10);
        }
        if (pageIndex != pageCount - 1) {
            SceneRenderer.queueText((byte) 4, ">>", x + 120 + 1, y + 320 - 2, 36, animTick % 3 == 0 ? 16777215 : 16711680, 10);
        }

        if (atLastItem) {
            // Three nested rectangles, each inset by 1 px, form the bordered status box.
            SceneRenderer.queueLine((byte) 1, x + 120 - 60, y + 160 - 10, 124, 28, true, 20, 0, 1150);
            SceneRenderer.queueLine((byte) 1, x + 120 - 60 + 1, y + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
            SceneRenderer.queueLine((byte) 1, x + 120 - 60 + 2, y + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);

            // index works as a frame counter for the purchase: sending starts at 5, and 6 holds
            // until SmsSender.idle is set. Up to 20 a wait message shows, then the result, and at
            // 40 the result is applied.
            if (index == 5) {
                SmsSender sender = new SmsSender();
                int smsIdx = cacheSize;
                sender.startSending();
                index++;
            } else if (index != 6 || SmsSender.idle) {
                index++;
            }

            String statusText;
            if (index < 20) {
                statusText = "请稍候";
            } else {
                statusText = SmsSender.sendOk ? "发送成功" : "发送失败";
            }
            SceneRenderer.queueText((byte) 4, statusText, x + 120, y + 160 - 10 + 2, 17, 16777215, 1200);
            if (index >= 40) {
                atLastItem = false;
                // Offers that set bufferBytes[cacheSize] are recorded as unlocked. Cases 9, 10 and
                // 11 grant one-off gold or battle effects and set no flag.
                if (SmsSender.sendOk) {
                    switch (cacheSize) {
                        case 0:
                            bufferBytes[cacheSize] = 1;
                            setState((byte) 7);
                            break;
                        case 1:
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"等级上限开放"});
                            cooldown = 17;
                            setState((byte) 7);
                            break;
                        case 2:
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
                            bufferBytes[cacheSize] = 1;
                            setScrollText(new String[]{"您获得一个新功能", "[驭剑飞行]", "7号键开启/取消"});
                            setState((byte) 98);
                            break;
                        case 9:
                            GameMain.gold += 30000;
                            setScrollText(new String[]{"获得30000两", "请尽快保存游戏"});
                            if (GameMain.loadedFlag) {
                                setState((byte) 18);
                                game.battle.setState((byte) 12);
                            } else {
                                setState((byte) 34);
                            }
                            break;
                        case 10:
                            // Resets each ally's current values from their max counterparts and
                            // clears all effect timers before the enemies are weakened.
                            for (int i = 0; i < game.battle.allyUnits.length; i++) {
                                game.battle.allyUnits[i].hpNow = game.battle.allyUnits[i].hpMax;
                                game.battle.allyUnits[i].speedBase = game.battle.allyUnits[i].atkMax;
                                game.battle.allyUnits[i].defMax = game.battle.allyUnits[i].statScale;
                                game.battle.allyUnits[i].setState((byte) 0);
                                game.battle.allyUnits[i].effectTimers = new short[8][2];
                            }
                            for (int i2 = 0; i2 < BattleScene.enemyUnits.length; i2++) {
                                // Enemies at 1 HP or below keep their value, so this never raises
                                // HP.
                                if (BattleScene.enemyUnits[i2].hpNow > 1) {
                                    BattleScene.enemyUnits[i2].hpNow = 1;
                                }
                            }
                            GameMain.gold += 10000;
                            setState((byte) 18);
                            break;
                        case 11:
                            GameMain.gold += 8000;
                            setScrollText(new String[]{"获得8000两"});
                            setState((byte) 18);
                            // loadSkill must run first because buildTargetList reads the skillType
                            // it sets. Targets are then prepared for the current unit before the
                            // battle state changes.
                            game.battle.loadSkill(91);//驭兽术
                            game.battle.buildTargetList(game.battle.skillType);
                            game.battle.prepareTargets(game.battle.allyUnits[game.battle.currentUnit]);
                            game.battle.setState((byte) 5);
                            BattleScene.phase = 0;
                            break;
                        case 12:
                            bufferBytes[cacheSize] = 1;
                            setState((byte) 7);
                            break;
                    }
                    // Saves after every successful purchase, including the one-off rewards, so
                    // unlocks and gold persist.
                    saveRecords();
                } else {
                    // On failure no reward is granted and control returns to the menu.
                    dispatchMenuChoice();
                }
            }
        } else {
            // The buy option appears only on the last page, so the full text must be paged through
            // first.
            if (pageIndex == pageCount - 1) {
                SceneRenderer.queueText((byte) 4, "购买", MapScene.scrollX + 2, MapScene.scrollY + 320 - 2, 36, 16775337, 500);
            }
            SceneRenderer.queueText((byte) 4, "放弃", MapScene.scrollX + 240 - 2, MapScene.scrollY + 320 - 2, 40, 16775337, 500);
        }
    }

    /**
     * 'A' and any unknown code share the default colour. 'B' is pure red.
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


    private static void drawFrame(int x, int y, int w, int h, int colorTop, int colorBottom, int alpha) {
        SceneRenderer.queueLine((byte) 1, x, y, w, h, true, 20, 17470, alpha);
        SceneRenderer.queueLine((byte) 1, x, y, w, h, false, 20, 15062383, alpha);
    }


    /**
     * Tiles are 8 px square from image 273. They sit 2 px outside the box, so each overlaps 6 px
     * inward. When animated, the tile column follows 0,0,1,1,2,2,1,1, advancing every two ticks
     * and swinging back. Otherwise it stays on tile 1.
     */
    private static void drawCorners(int x, int y, int w, int h, int anchor, boolean animate) {
        byte[] frame = new byte[]{0, 0, 1, 1, 2, 2, 1, 1};
        if (!animate) {
            frame = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
        }
        SceneRenderer.queueImageRegion(273, x - 2, y - 2, frame[animTick % frame.length] * 8, 0, 8, 8, 20, (byte) 0, anchor);
        SceneRenderer.queueImageRegion(273, x + w - 6, y - 2, frame[animTick % frame.length] * 8, 0, 8, 8, 20, (byte) 1, anchor);
        SceneRenderer.queueImageRegion(273, x - 2, y + h - 6, frame[animTick % frame.length] * 8, 0, 8, 8, 20, (byte) 2, anchor);
        SceneRenderer.queueImageRegion(273, x + w - 6, y + h - 6, frame[animTick % frame.length] * 8, 0, 8, 8, 20, (byte) 3, anchor);
    }
}
