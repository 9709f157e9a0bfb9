import com.port.midp.ui.ScreenCanvas;
import com.port.midp.ui.UiFont;
import com.port.midp.ui.UiGraphics;

public final class GameScreen extends ScreenCanvas {

    static GameMain game;

    protected static final byte ITEMS_PER_PAGE = 11;

    static int pageCount;
    static byte cooldown;

    public static boolean autoMode;

    protected static final UiFont fillPaint = UiFont.getFont(0, 0, 8);

    /**
     * The first screen painted is state -4.
     */
    static byte state = -4;
    static int index = 0;
    static byte animTimer;

    private static final String[] creditsLines;


    byte mapId;
    byte[][] itemRows;
    byte cellIndex;
    byte[][] itemTable;
    boolean actionDone;
    byte skillSlot;
    byte equipSlot;
    byte listIndex;
    private byte recipeIndex;
    int cursorX2;
    int cursorY2;

    Cursor helper = new Cursor();
    public static int animFrame = 0;
    /**
     * Percentage applied to item sale prices. 100 leaves pivotX unchanged.
     */
    static int priceRate = 100;
    int columns = 6;
    int colsVisible = 4;
    int linesPerPage = 9;
    boolean hintShown = false;

    /**
     * Draw the inventory UI: frame, item grid, slots, highlight cursor, and info panel.
     *
     * @param x       panel X offset
     * @param y       panel Y offset
     * @param rows    array of item rows (null = empty inventory)
     * @param tint    render layer
     */
    final void drawInventory(int x, int y, byte[][] rows, int tint) {
        drawBackground();
        drawFrame(x, y, 176, 204, 17470, 15062383, tint);
        drawPanel(x + 4, y + 24, 168, 92, tint);
        drawPanel(x + 4, y + 118, 168, 72, tint);
        drawHighlight(x + 9, y + 123, tint);

        byte bagSlots = GameScreen.game.bagCapacity;

        int gridX = x + 24;
        int gridY = y + 28;

        // Slot backgrounds
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < colsVisible; row++) {
                SceneRenderer.queueImage(
                        278,
                        col * 22 + gridX,
                        row * 22 + gridY,
                        20, (byte) 0, tint);
            }
        }

        // Item icons + quantity
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                byte qty = rows[i][0];
                byte itemIdx = rows[i][2];
                // Rows with quantity 0 are skipped but still hold their grid position, which
                // leaves a gap.
                if (qty == 0) continue;

                byte frameIdx = GameScreen.game.items[itemIdx].flags;

                // Two pages of columns * colsVisible cells (6 * 4 = 24). A cursor on the first
                // page draws items 0..23. Otherwise items from 24 on are drawn, shifted back by
                // 24, so item 25 lands at column 1, row 0.
                if (cellIndex < columns * colsVisible) {
                    if (i < columns * colsVisible) {
                        SceneRenderer.queueImageRegion(
                                169,
                                gridX + 1 + i % columns * 22,
                                gridY + 1 + (i / columns) * 22,
                                frameIdx * 16, 0, 16, 16,
                                20, (byte) 0, tint);
                        // A count is drawn only for stacks other than 1.
                        if (qty != 1) {
                            SceneRenderer.queueNumber(
                                    qty, 287,
                                    i % columns * 22 + (gridX + 11),
                                    i / columns * 22 + (gridY + 17),
                                    6, 7, 1, 1, tint);
                        }
                    }
                } else if (i >= columns * colsVisible) {
                    SceneRenderer.queueImageRegion(
                            169,
                            gridX + 1 + (i - columns * colsVisible) % columns * 22,
                            gridY + 1 + (i - columns * colsVisible) / columns * 22,
                            frameIdx * 16, 0, 16, 16,
                            20, (byte) 0, tint);
                    if (qty != 1) {
                        SceneRenderer.queueNumber(
                                qty, 287,
                                (i - columns * colsVisible) % columns * 22 + (gridX + 11),
                                (i - columns * colsVisible) / columns * 22 + (gridY + 17),
                                6, 7, 1, 1, tint);
                    }
                }
            }
        }

        // Selected item info
        if (rows != null) {
            drawItemInfo(x + 9, y + 123, rows[cellIndex], tint);
        }

        // Selection cursor
        int cursorCol = cellIndex % columns;
        // The cursor row uses the same page split as the icons, so it stays on the visible page.
        int cursorRow = cellIndex < columns * colsVisible
                ? cellIndex / columns
                : (cellIndex - columns * colsVisible) / columns;
        drawCorners(x + 24 + cursorCol * 22, y + 28 + cursorRow * 22, 18, 18, tint, true);

        // Scroll indicator
        drawScrollBar(x + 160, y + 30, cellIndex / columns, 8, tint);

        // Bottom caption
        drawCaption(x + 56, y + 202, tint);

        // Navigation arrows
        drawArrows(0, 1, true);
    }

    @Override
    protected final void paint(UiGraphics graphics) {

        // cooldown counts paints and stops at 0.
        if (cooldown > 0) {
            cooldown--;
        }

        graphics.setFont(fillPaint);

        // animFrame % 3 == 0 is used for blinking, one frame in three. The test still holds every
        // third frame after the int wraps negative, since Java's % then yields -2, -1 or 0.
        animFrame++;

        // animTimer counts paints and stops at 0.
        if (animTimer > 0) {
            animTimer--;
        }

        if (autoMode) {
            drawScroll();
        }

        EffectQueue.runQueue();
        GameMain.drawHitEffect();

        switch (state) {
          case 16:
            fillScreen(graphics, 0);
            int scrollX17 = MapScene.scrollX;

            int scrollY18 = MapScene.scrollY;

            drawBackground();

            drawPanel(scrollX17 + 50, scrollY18 + 148, 140, 24, 1);


            // Text is centred in the 140 x 24 panel: x offset 50 + 70 and y offset 148 + 12.
            SceneRenderer.queueText((byte) 4, "正在退出游戏", scrollX17 + 50 + 70, scrollY18 + 148 + 12, 33, 0, 2);


            // The exit message stays up for frames while index counts past 10, then the MIDlet
            // shuts down.
            if (++index > 10) {

              GameMIDlet.shutdown();
            }

            break;
          case 17:
            fillScreen(graphics, 0);
            int scrollX15 = MapScene.scrollX;

            int scrollY16 = MapScene.scrollY;

            drawBackground();

            drawPanel(scrollX15 + 50, scrollY16 + 148, 140, 24, 1);


            SceneRenderer.queueText((byte) 4, "正在返回主界面", scrollX15 + 50 + 70, scrollY16 + 148 + 12, 33, 0, 2);


            // The scene images are cleared once, on the frame where index is 1, before index is
            // incremented below.
            if (index == 1)
            {
              SceneRenderer.clearSceneImages(new int[0]);
            }
            // After the message frames, the game returns to state 2, which draws the main menu.
            if (++index > 10) {

              setState((byte) 2);
              helper.select(0, -1);
            }
            break;


          case 18:
            game.battle.update();

            game.battle.paint();
            break;
          case 40:
            if (GameScreen.game.loadedFlag) {

              GameScreen.game.battle.paint();
            } else {
              GameScreen.game.drawAll(graphics);
            }

            drawScroll();
            break;

          case 42:
            GameScreen.game.updateMap();
            GameScreen.game.drawAll(graphics);
            GameScreen.game.npcs[GameScreen.game.activeIndex].pendingFlag = true;

            // Short-circuit: fadeTransition is not called while index is negative.
            if (index >= 0 && fadeTransition()) {
              setState((byte) 7);
            }
            // On the second frame of this state, the target is applied and the view is re-centred
            // on the active NPC, clamped to the map by clampX and clampY.
            if (index == 1) {
              GameScreen.game.view.updateSceneStates();
              GameScreen.game.setTarget(this.cursorX2, this.cursorY2, 0, true);

              GameScreen.game.applyPendingTarget();
              MapScene.scrollX = GameScreen.game.view.clampX(GameScreen.game.npcs[GameScreen.game.activeIndex].x + 8);

              MapScene.scrollY = GameScreen.game.view.clampY(GameScreen.game.npcs[GameScreen.game.activeIndex].y - 8);
            }
            index++;
            break;
          case 43:
            GameScreen.game.drawSkillEffect(0, 0);


            SceneRenderer.queueText((byte) 4, "请稍候", MapScene.scrollX + 120, MapScene.scrollY + 160, 33, 16777215, 1);



            if (index == 1)
            {
              SceneRenderer.clearImageCache(new int[0]);
            }
            // State 43 clears the image cache on the frame where index is 1, then moves on to the
            // state held in mapId once index reaches 2.
            if (++index >= 2) {
              setState((byte) mapId);
            }
            break;
          case 98:
            drawShopMenu(MapScene.scrollX, MapScene.scrollY);
            break;

          case 99:
            drawShopPage(MapScene.scrollX, MapScene.scrollY);
            break;
          case 65:
            drawItemList(MapScene.scrollX, MapScene.scrollY);
            break;


          case 45:
            fillScreen(graphics, 0);

            Creature creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            // The message shows level + 1, the level being reached.
            drawTextBox(MapScene.scrollX, MapScene.scrollY, new String[]{(new StringBuffer()).append(creature.name).append("升到").append(creature.level + 1).append("级需要").toString(), (new StringBuffer("修为")).append(creature.levelSkill).append("点").toString()}, null, 1);
            break;

          case 46:
            fillScreen(graphics, 0);
            int scrollX73 = MapScene.scrollX;
            int scrollY74 = MapScene.scrollY;
            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            byte spiritType = creature.sprites[equipSlot][0];
            byte spiritLevel = creature.sprites[equipSlot][1];
            int expCost = getExpForLevel(spiritLevel);

            String spiritName = GameScreen.game.equipments[spiritType].name;
            String[] dialogText = new String[]{
              (new StringBuffer("注灵【")).append(spiritName).append("】需").toString(),
              (new StringBuffer("修为")).append(expCost).toString(),
              (new StringBuffer()).append(spiritLevel + 1).append("级灵石×1").toString(),
              (new StringBuffer("【")).append(spiritName).append("】提升为").toString(),
              "",
              "注灵后附魂消失"
            };
            // Height of the text box in this state: 6 lines give 6 * 20 + 6 = 126. The box is
            // centred on the 320-high screen with 20 extra, so boxY74 = (320 - 146) / 2 = 87.
            int textBoxHeight74 = dialogText.length * 20 + 6;
            int boxY74 = (320 - (textBoxHeight74 + 20)) / 2;

            drawTextBox(scrollX73, scrollY74, dialogText, new int[]{16775337, 16775337, 16775337, 16775337, 16775337, 16711680}, 10);

            SceneRenderer.queueRect((byte) 0, scrollX73 + 36 + 5, scrollY74 + boxY74 + 3 + 80, 145 + 13, 20, 4, 4, true, 20, 12825423, 10);
            SceneRenderer.queueRect((byte) 0, scrollX73 + 36 + 5, scrollY74 + boxY74 + 3 + 80, 145 + 13, 20, 4, 4, false, 20, 8615979, 10);
            // Every branch flushes and returns itself, so the flushSprites after the switch is
            // never reached for this state.
            switch (GameScreen.game.equipments[spiritType].group) {
              case 0:
                // Both bars pass spiritLevel + 1, so they show the values after infusion rather
                // than the current ones.
                drawBar(scrollX73 + 36 + 13, scrollY74 + boxY74 + 4 + 3 + 80, 4, 50,
                        GameScreen.game.calcDamage(GameScreen.game.equipments[spiritType].angle, GameScreen.game.equipments[spiritType].priority, spiritLevel + 1), 10);

                drawBar(scrollX73 + 36 + 13 + 80, scrollY74 + boxY74 + 4 + 3 + 80, 6, 50,
                        GameScreen.game.calcDamage(GameScreen.game.equipments[spiritType].offsetX, GameScreen.game.equipments[spiritType].align, spiritLevel + 1), 10);
                flushSprites(graphics);
                return;
              case 1:
                drawBar(scrollX73 + 36 + 13, scrollY74 + boxY74 + 4 + 3 + 80, 5, 50,
                        GameScreen.game.calcDamage(GameScreen.game.equipments[spiritType].timer, GameScreen.game.equipments[spiritType].mode, spiritLevel + 1), 10);

                drawBar(scrollX73 + 36 + 13 + 80, scrollY74 + boxY74 + 4 + 3 + 80, 7, 50,
                        GameScreen.game.calcDamage(GameScreen.game.equipments[spiritType].offsetY, GameScreen.game.equipments[spiritType].flip, spiritLevel + 1), 10);
                flushSprites(graphics);
                return;
              case 2:
                drawBar(scrollX73 + 36 + 13, scrollY74 + boxY74 + 4 + 3 + 80, 1, 50,
                        GameScreen.game.calcDamage(GameScreen.game.equipments[spiritType].width, GameScreen.game.equipments[spiritType].visible, spiritLevel + 1), 10);

                drawBar(scrollX73 + 36 + 13 + 80, scrollY74 + boxY74 + 4 + 3 + 80, 2, 50,
                        GameScreen.game.calcDamage(GameScreen.game.equipments[spiritType].height, GameScreen.game.equipments[spiritType].layer, spiritLevel + 1), 10);
                flushSprites(graphics);
                return;
              default:
                flushSprites(graphics);
                return;
            }
          case 34:
            drawTable(MapScene.scrollX, MapScene.scrollY, itemTable, 10);
            break;
          case 35:
            drawBuyDialog(MapScene.scrollX, MapScene.scrollY, 10);
            break;
          case 27:
            int scrollX128 = MapScene.scrollX;

            int scrollY129 = MapScene.scrollY;


            drawPanel(scrollX128 + 70, scrollY129 + 128, 100, 64, 2);


            byte amount = GameScreen.game.bag[cellIndex][0];

            byte itemId = GameScreen.game.bag[cellIndex][2];
            String message = (new StringBuffer()).append(GameScreen.game.items[itemId].name).append("X").append(amount).toString();



            SceneRenderer.queueText((byte) 4, "确定丢弃", scrollX128 + 70 + 50, scrollY129 + 128 + 12, 33, 0, 2);


            SceneRenderer.queueText((byte) 4, message, scrollX128 + 70 + 50, scrollY129 + 128 + 32, 33, 7679249, 2);



            drawTabs(scrollX128, scrollY129 + 128 + 43, 10, 1, 2);
            break;

          case 33:
            drawHeader(MapScene.scrollX, MapScene.scrollY, 7, 2);
            int scrollX130 = MapScene.scrollX;

            int scrollY131 = MapScene.scrollY;

            amount = GameScreen.game.bag[cellIndex][0];
            itemId = GameScreen.game.bag[cellIndex][2];
            // Unit sale price is pivotX scaled by priceRate percent, truncated. pivotX 50 at the
            // default rate 100 gives 50, so 3 units show 150.
            int price = GameScreen.game.items[itemId].pivotX * priceRate / 100;
            message = (new StringBuffer()).append(GameScreen.game.items[itemId].name).append("×").append(amount).toString();


            drawPanel(scrollX130 + 48, scrollY131 + 128, 144, 64, 10);


            SceneRenderer.queueText((byte) 4, (new StringBuffer("以")).append(price * amount).append("两出售").toString(), scrollX130 + 120, scrollY131 + 128 + 12, 33, 0, 10);


            SceneRenderer.queueText((byte) 4, message, scrollX130 + 120, scrollY131 + 128 + 32, 33, 7679249, 10);


            drawTabs(scrollX130, scrollY131 + 128 + 43, 10, 0, 10);
            // actionDone is cleared right after the sale so gold and bag change once per
            // confirmation, not on every repaint of this state.
            if (actionDone) {
              setScrollText(new String[]{(new StringBuffer("获得")).append(Math.max(1, price * amount)).append("两").toString()});

              // Math.max(1, ...) guarantees at least 1 gold when integer division has rounded the
              // unit price to 0. For example, pivotX 1 at priceRate 50 gives 0, but 1 is paid.
              GameScreen.game.gold += Math.max(1, price * amount);
              // The bag row is changed only after the caption text and the gold have been computed
              // from it.
              GameScreen.game.damageBagItem(cellIndex, amount, (byte) 32, true);
              actionDone = false;
            }
            break;
          case 32:
            drawHeader(MapScene.scrollX, MapScene.scrollY, 7, 2);
            break;

          case 31:
            drawRoleList(MapScene.scrollX, MapScene.scrollY, 1);
            break;
          case 30:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);

            drawSpiritMenu(MapScene.scrollX, MapScene.scrollY);
            break;
          case 29:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            break;
          case 28:
            drawHeader(MapScene.scrollX, MapScene.scrollY, 1, 2);

            drawTeam(MapScene.scrollX, MapScene.scrollY, 10);
            break;

          case 26:
            drawSlotPanel(MapScene.scrollX, MapScene.scrollY);
            break;
          case 25:
            drawRolePanel(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            break;
          case 24:
            drawMessageBox(MapScene.scrollX, MapScene.scrollY, 4800);
            break;

          case 23:
            drawRoleCard(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 1);
            break;

          case 22:
            drawHeader(MapScene.scrollX, MapScene.scrollY, 1, 2);
            break;
          case 21:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            break;

          case 20:
            GameScreen.game.battle.paint();
            drawCredits(MapScene.scrollX, MapScene.scrollY, 5000);
            break;
          case 19:
            GameScreen.game.drawAll(graphics);
            // Sequence for state 19: the shake starts when index is 1, the loading text is drawn
            // from index 6, and at index 7 the game moves to 37. State 37 then fades into 18.
            if (index == 1)
            {
              GameScreen.game.startShake(2, 16777215);
            }
            if (index >= 6) {

              MapScene.resetScroll(0, 0);


              GameScreen.game.drawSkillEffect(0, 9999);
              SceneRenderer.queueText((byte) 4, "请稍候", MapScene.scrollX + 120, MapScene.scrollY + 320 - 30, 33, 16777215, 9999);


              SceneRenderer.queueText((byte) 4, "0号键开启自动战斗", MapScene.scrollX + 120, MapScene.scrollY + 50, 33, 16777215, 9999);

              if (index == 7) {
                GameScreen.game.drawFrame();
                setState((byte) 37);
              }
            }
            index++;
            break;
          case 8:
            fillScreen(graphics, 0);
            int scrollX99 = MapScene.scrollX;

            int scrollY100 = MapScene.scrollY;

            drawBackground();

            drawPanel(scrollX99 + 80, scrollY100 + 148, 80, 24, 1);


            SceneRenderer.queueText((byte) 4, "游戏失败", scrollX99 + 120, scrollY100 + 148 + 12, 33, 0, 2);



            SceneRenderer.queueText((byte) 4, "按任意键回主菜单", scrollX99 + 120, scrollY100 + 320 - 30, 33, (animFrame % 3 == 0) ? 16777215 : 12301493, 2);



            break;

          case 15:
            fillScreen(graphics, 0);
            drawEndingText();
            break;

          case 14:
            // Once hasReachedCap is false, the game moves to state 7 with animTimer set to 3. The
            // wobble is restarted on every frame spent here.
            if (GameScreen.game.hasReachedCap()) {

              queueSlot(1);
            } else {

              setState((byte) 7);
              GameScreen.animTimer = 3;
            }
            GameScreen.game.wobbleStep = 0;
            GameScreen.game.wobbling = true;
            GameScreen.game.drawAll(graphics);
            break;

          case 13:
            drawFadeIn();
            break;

          case 12:
            GameScreen.game.drawAll(graphics);
            GameScreen.game.updateNpcs();
            // After the fade completes, state 12 hands over to 14 and resets the phase.
            if (fadeTransition()) {

              setState((byte) 14);
              GameScreen.game.phase = 0;
            }
            break;

          case 11:
          case 41:
            drawArchives(MapScene.scrollX, MapScene.scrollY, 10);
            break;

          case 10:
            GameScreen.game.run();
            GameScreen.game.drawAll(graphics);
            drawCredits(MapScene.scrollX, MapScene.scrollY, 5000);
            break;
          case 9:
            fillScreen(graphics, 0);

            graphics.setColor((animFrame % 3 == 0) ? 16711680 : 16777215);
            graphics.drawString("暂 停", 120, 160, 17);


            graphics.drawString("按任意键返回", 120, 180, 17);

            hintShown = false;
            break;

          case 7:
            GameScreen.game.updateMap();
            GameScreen.game.drawAll(graphics);
            // This assigns the field directly rather than through setState. State 9 clears
            // hintShown, so the pause is entered once per hint.
            if (hintShown) {
              state = 9
                      ;
            }
            break;
          case 6:
            int scrollX0 = MapScene.scrollX;
            int scrollY0 = MapScene.scrollY;
            drawBackground();
            drawFrame(scrollX0, scrollY0, 240, 320, 17470, 15062383, 0);
            drawPanel(scrollX0 + 120 - 50, scrollY0 + 10, 100, 32, 1);
            drawPanel(scrollX0 + 8, scrollY0 + 50, 224, 254, 1);
            this.linesPerPage = 11;

            // Ceiling division of the line count by the page size. 23 lines at 11 per page gives
            // (22 / 11) + 1 = 3 pages. An empty list gives (-1 / 11) + 1 = 1, because Java
            // division truncates toward zero, so the modulo below never divides by zero.
            pageCount = (creditsLines.length - 1) / this.linesPerPage + 1;
            // wrap the page number into range
            if (index >= pageCount || index < 0) {
              // Wraps a page index that has stepped one past either end: -1 becomes pageCount - 1
              // and pageCount becomes 0. An index below -pageCount would stay negative.
              index = (index + pageCount) % pageCount;
            }
            int page = index;
            int perPage = this.linesPerPage;


            SceneRenderer.queueText((byte) 4, "游戏关于", scrollX0 + 120, scrollY0 + 10 + 16, 33, 0, 1);




            SceneRenderer.queueText((byte) 4, "示例游戏代理发行  客服邮箱:support@publisher.example", scrollX0 + 120, scrollY0 + 150, 33, 0, 1);





            if (index != 0) {
              // The arrows sit 4 px either side of the screen centre (120). Each is shown only
              // when a page exists in that direction.
              SceneRenderer.queueText((byte) 4, "<<", MapScene.scrollX + 120 - 4, MapScene.scrollY + 320 - 4, 40, ((animFrame % 3 == 0) ? 16777215 : 16711680), 9100);
            }




            if (index != pageCount - 1) {
              SceneRenderer.queueText((byte) 4, ">>", MapScene.scrollX + 120 + 4, MapScene.scrollY + 320 - 4, 36, ((animFrame % 3 == 0) ? 16777215 : 16711680), 9100);
            }

            drawArrows(-1, 1, false);





            break;
          case 5:
            drawPageList(MapScene.scrollX, MapScene.scrollY, 1);
            break;
          case 4:
            drawSoundSettings(MapScene.scrollX, MapScene.scrollY);
            break;
          case 3:
            drawMenuSelect(MapScene.scrollX, MapScene.scrollY);
            break;
          case 2:
            fillScreen(graphics, 0);
            drawMainMenu();
            break;
          case 1:
            fillScreen(graphics, 0);
            drawContinue();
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
          case -4:
            fillScreen(graphics, 0);

            SceneRenderer.queueText((byte) 4, (new String[]{"要打开声音吗？"})[0], MapScene.scrollX + 240 / 2, MapScene.scrollY + 320 / 2, 33, 16777215, 50);



            drawArrows(0, 2, false);
            break;
          case -5:
            updateLoading(graphics, -5);
            break;

          case 39:
            drawInfoPage(MapScene.scrollX, MapScene.scrollY);
            break;
          case 37:
            GameScreen.game.battle.update();


            GameScreen.game.battle.paint();
            if (fadeTransition()) {

              // The battle's own state is reset to 0 together with the switch to 18.
              setState((byte) 18);
              GameScreen.game.battle.setState((byte) 0);
            }
            break;
          case 38:
            refresh();
            break;


          case 47:
            fillScreen(graphics, 0);
            int scrollX75 = MapScene.scrollX;

            int scrollY76 = MapScene.scrollY;


            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            byte oldSoul = creature.sprites[equipSlot][0];

            spiritName = GameScreen.game.equipments[oldSoul].name;
            String soulName = GameScreen.game.items[itemRows[listIndex][2]].name;
            String[] warningLines = new String[]{(new StringBuffer("为【")).append(spiritName).append("】").toString(), (new StringBuffer("附魂：")).append(soulName).toString(), (new StringBuffer()).append(GameScreen.game.describeItemEffect(itemRows[listIndex][2])).toString(), "会覆盖装备已有魂"};
            drawTextBox(scrollX75, scrollY76, warningLines, new int[]{16775337, 16775337, 16775337, 16711680}, 10);
            break;

          case 50:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            infuseSoul(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 10);
            break;
          case 49:
            drawRolePanel(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            tryLevelUp(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 10);
            break;
          case 48:
            fillScreen(graphics, 0);
            drawTrainInfo(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 1);
            break;
          case 52:
            drawRoleCard(GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], MapScene.scrollX, MapScene.scrollY, 1);

            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];

            int slotX77 = MapScene.scrollX;
            int slotY78 = MapScene.scrollY;

            byte skillId = creature.frameTable[skillSlot];

            int moveCost = (GameScreen.game.skills[skillId]).trainCost;
            String skillName = (GameScreen.game.skills[skillId]).name;
            if (drawLoadingBar(slotX77, slotY78, "修炼中", 10)) {

              setScrollText(new String[]{"修炼成功！", (new StringBuffer()).append(skillName).append("等级上升！").toString()});

              // The cost is read from the current frameTable entry before that entry is
              // incremented. Swapping these steps would charge the next entry's trainCost.
              creature.moveBase -= moveCost;




              creature.frameTable[skillSlot]++;
              // Stats are rebuilt after the increment so they reflect the new entry.
              creature.loadStats();
              setState((byte) 23);
            }
            break;
          case 51:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            attachSoul(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], 10);
            break;
          case 53:
            fillScreen(graphics, 0);
            int scrollX79 = MapScene.scrollX;

            int scrollY80 = MapScene.scrollY;


            creature = GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]];
            oldSoul = creature.sprites[equipSlot][0];

            // In a sprites row, [0] is the equipment index, [1] its level, and [2] the item id of
            // the attached soul.
            itemId = creature.sprites[equipSlot][2];
            spiritName = GameScreen.game.equipments[oldSoul].name;
            soulName = GameScreen.game.items[itemId].name;
            warningLines = new String[]{(new StringBuffer("夺取")).append(spiritName).append("上的附魂").toString(), (new StringBuffer("生成一个")).append(soulName).toString(), "需要夺魂珠×1"};
            drawTextBox(scrollX79, scrollY80, warningLines, null, 10);
            break;
          case 54:
            drawEquipment(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]]);
            absorbSoul(MapScene.scrollX, MapScene.scrollY, GameScreen.game.fighters[GameScreen.game.partyIndices[GameScreen.game.activeMember]], 10);
            break;
          case 55:
            fillScreen(graphics, 0);
            drawDetail(MapScene.scrollX, MapScene.scrollY, 10);
            break;
          case 56:
            fillScreen(graphics, 0);
            drawRecipe(MapScene.scrollX, MapScene.scrollY, 10);
            break;
          case 57:
            fillScreen(graphics, 0);
            drawDetail(MapScene.scrollX, MapScene.scrollY, 10);
            if (drawLoadingBar(MapScene.scrollX, MapScene.scrollY, "炼化中", 10)) {
              // consume each ingredient (item id, count) pair of the recipe
              for (int i = 1; i < (GameData.recipes[recipeIndex]).length; i += 2) {
                for (int slot = 0; slot < GameScreen.game.bag.length; slot++) {
                  if (GameScreen.game.bag[slot][2] == (GameData.recipes[recipeIndex])[i]) {
                    GameScreen.game.damageBagItem(slot, (GameData.recipes[recipeIndex])[i + 1], (byte) 21, false);
                  }
                }
              }
              // The new row uses the bag layout read elsewhere in this class, with [0] as quantity
              // and [2] as item id. One unit of the recipe result is added.
              GameScreen.game.addToBag(new byte[]{1, 1, (GameData.recipes[recipeIndex])[0]}, GameScreen.game.bag);

              setScrollText(new String[]{"炼化成功！", (new StringBuffer("得到")).append(GameScreen.game.items[(GameData.recipes[recipeIndex])[0]].name).append("X1").toString()});
              setState((byte) 55);
            }
            break;
          case 115:
            drawHelpScreen(graphics, MapScene.scrollX, MapScene.scrollY);
            break;
          default:
            break;
        }


        // A single flush per frame, after every state has queued its drawing. State 46 flushes on
        // its own before returning.
        flushSprites(graphics);


    }
}
