import com.game.engine.ui.BaseScreen;

public final class GameScreen extends BaseScreen {

	static GameMain game;
	protected static final byte DEFAULT_MODE = 11;
	static int pageCount;
	static String title;
	static int selectedIndex;
	static String hint;
	static String[] menuItems;
	static String[] charStrings;
	static char[] charColors;
	static int lineCount;
	static int columnCount;
	static int cursorX;
	static int cursorY;
	static boolean confirmed;
	static byte pageIndex;
	/**
	 * Row height is taken from the font's height when the class is loaded.
	 */
	public static int lineHeight = GameScreen.fillPaint.getHeight();
	static byte state = -4;
	static byte backState = -4;
	static int index = 0;
	public static int animFrame = 0;
	private static final String[][] pages;
	public static boolean isDetail;
	static byte archiveCount;
	static byte[][] archiveDates;
	static byte[][] archiveRoles;
	static byte[][] archiveLevels;
	static byte tier;

	byte cellIndex;
	byte charIndex;
	boolean actionDone;
	byte archiveSelected;
	boolean actionPending;
	byte actionId;
	byte skillSlot;
	private byte recipeIndex;
	boolean scrollUp;
	boolean scrollDown;
	private byte listSize;
	byte clockPhase;
	Audio audio = new Audio();
	byte[] menuOrder = {0, 1, 2, 3, 4, 5};
	byte[] menuGroupA = {3, 4, 5};
	byte[] menuGroupB = {6, 7, 8};
	/**
	 * Nine 26×13 cells laid out in a 3×3 grid on the icon sheet.
	 */
	byte[][] iconRegions = {{0, 0, 26, 13}, {26, 0, 26, 13}, {52, 0, 26, 13}, {0, 13, 26, 13}, {26, 13, 26, 13},
			{52, 13, 26, 13}, {0, 26, 26, 13}, {26, 26, 26, 13}, {52, 26, 26, 13}};
	int linesPerPage = 9;
	int order = 0;

	public final void showMessage(String text) {
        // The 168 px box starting at 36 is centred on x 120, where the text is drawn.
        drawPanel(Viewport.scrollX + 36, Viewport.scrollY + 5, 168, 30, 9999);
        Cursor.addDrawText((byte) 4, text, Viewport.scrollX + 120, Viewport.scrollY + 17, 33, 0, 9999);
    }

	private static void drawTab(int tab, int x, int y, int layerId) {
		// Shows the second 12 px frame for half of every 6-frame cycle.
		Cursor.addDrawImage(189, x - 6, y, animFrame % 6 > 2 ? 0 : 12, 13, 12, 13, 36, (byte) 0, layerId);
    }

    /**
     * The panel is a filled rectangle, an outer border and a second border inset by 2 px.
     */
    public static void drawPanel(int x, int y, int width, int height, int layerId) {
        Cursor.drawRect((byte) 1, x, y, width, height, true, 20, 15062383, layerId);
        Cursor.drawRect((byte) 1, x, y, width, height, false, 20, 8086284, layerId);
        Cursor.drawRect((byte) 1, x + 2, y + 2, width - 4, height - 4, false, 20, 16774288, layerId);
    }

	private void drawRoleCard(Creature creature, int startX, int startY, int mode) {

        drawBackground();

        drawRoleDetail(creature, startX + 32, startY + 58, 1);

        drawSelection(creature, startX + 32, startY + 58, 1);

        if (game.partyIndices.length > 1) {
            drawSelector(startX + 32 + 5, startY + 58 + 71, 3, 1);
            drawSelector(startX + 32 + 58, startY + 58 + 71, 1, 1);
        }
    }

	private static void drawCaptions(String left, String right) {
        if (left != null) {
            Cursor.addDrawText((byte) 4, left, Viewport.scrollX +
                2, Viewport.scrollY + 320 - 2, 36, 16775337, 500);
        }
        if (right != null) {
            Cursor.addDrawText((byte) 4, right, Viewport.scrollX + 240 - 2, Viewport.scrollY + 320 - 2, 40, 16775337, 500);
        }
    }

	private static void drawSelector(int x, int y, int dir, int layerId) {
		int xOffset, yOffset;

		// directions 1 and 3 are horizontal, the others vertical
		if (dir == 3 || dir == 1) {
			// Moves the arrow 1 px outward for two frames out of every four.
			xOffset = (animFrame % 4 < 2) ? ((dir == 3) ? -1 : 1) : 0;
			Cursor.addDrawImage(174, x - 5 + xOffset, y + 5, 13, 1, 10, 11, 36, (dir == 3) ? (byte) 0 : (byte) 1, layerId);
			return;
		}

		x -= 5;
		y += 5;

		if(animFrame % 4 < 2) {
			yOffset = (dir == 0 ? -1 : 1);
		}else {
			yOffset = 0;
		}

		Cursor.addDrawImage(264, x, y + yOffset, 10, 0, 11, 11, 36, (dir == 0) ? (byte) 0 : (byte) 2, layerId);
	}


	private void drawRoleList(int startX, int startY, int mode) {
		drawBackground();

        drawFrame(startX + 32, startY + 58, 176, 204, 17470, 15062383, 1);

		for(int i = 0; i < game.partyIndices.length; i++) {
	        int x = startX + 32 + 3;
	        int y = startY + 58 + 3 + 60 * i;
			Creature creature = game.fighters[game.partyIndices[i]];

			drawPanel(x, y, 130, 58, 1);

			drawRoleBadge(x+3, y+4, creature, 1);

			Cursor.addDrawImage(272, x+62, y+4, 0, 52, 39, 13, 20, (byte)0, 1);

			Cursor.addDrawNumber(creature.level, 285, x+98, y+15, 8, 10, 1, 1, 1);

			drawRoleStats(creature, x + 60, y + 21, 1);

			// gauge filled in proportion to moveBase / levelSkill
			Cursor.addDrawImage(267, x + 115, y + 4, 0, 0, 9, 50, 20, (byte)0, 1);
			// The filled height is moveBase over levelSkill scaled to 46 px, clamped so it never
			// exceeds the gauge. For example, moveBase 30 and levelSkill 60 fill 23 px, cut from
			// source y 23. levelSkill must be above zero.
			Cursor.addDrawImage(267, x + 117, y + 52, 9, 46 - Math.min(creature.moveBase, creature.levelSkill) * 46 / creature.levelSkill, 5, Math.min(creature.moveBase, creature.levelSkill) * 46 / creature.levelSkill, 36, (byte)0, 1);

		}

		// Each menu row is 15 px. Six rows need 96 px and seven need 111 px, so the panel grows
		// when tier is above 3.
		drawPanel(startX + 32 + 135, startY + 58 + 3, 38, tier > 3 ? 111 : 96 , 1);

		if(tier > 3) {
			// Above tier 3, entry 6 is inserted before entry 5, adding one menu row.
			menuOrder = new byte[] {0, 1, 2, 3, 4, 6, 5};
		}else {
			menuOrder = new byte[] {0, 1, 2, 3, 4, 5};
		}

		for (int i = 0; i < game.partyIndices.length; i++) {

			if(game.isHpFull(game.fighters[game.partyIndices[i]])) {
				// Each status icon cycles through three cells of iconRegions: 0–2 for full HP, 3–5
				// via menuGroupA and 6–8 via menuGroupB. They are drawn beside menu rows 0, 2 and
				// 3.
				Cursor.addDrawImageRegion(276, startX + 32 + 141,startY+58+7, iconRegions[animFrame % 3], 20, (byte)0, 2);
			}
			if(game.isReadySkill(game.fighters[game.partyIndices[i]])) {
				Cursor.addDrawImageRegion(276, startX + 32 + 141, startY+58+7 + 30, iconRegions[menuGroupA[animFrame % 3]], 20, (byte)0, 2);
			}
			if(game.hasSkillReady(game.fighters[game.partyIndices[i]])) {
				Cursor.addDrawImageRegion(276, startX + 32 + 141, startY+58+7 + 45, iconRegions[menuGroupB[animFrame % 3]], 20, (byte)0, 2);
			}
		}

		for(int i = 0; i < menuOrder.length; i++) {
			Cursor.addDrawImage(274, startX + 32 + 141,startY+58+7 +(i*15), 0, 0 + ((menuOrder[i] )*13), 26, 13, 20, (byte)0, 1);
		}

		// The selection frame follows actionId in 15 px steps.
		drawCorners(startX + 32 + 136, startY + 58 + 6 + (15 * actionId), 36, 15, 1, true);
		drawCaption(startX + 32 + 56, startY + 58 + 202, 1);
        drawArrows(0, 1, true);
	}

	private void drawHeader(int startX, int startY, int selectedTab, int mode) {
        drawInventory(startX + 32, startY + 58, game.bag, 2);
		drawBanner(startY + 58  + 3, selectedTab, 2);
	}

	static void drawBanner(int y, int sprite1, int layerId) {
        Cursor.addDrawWholeImage(279, Viewport.scrollX + 120 - 84, y, 20, (byte) 0, layerId);
        Cursor.addDrawWholeImage(279, Viewport.scrollX + 120, y, 20, (byte) 1, layerId);
        Cursor.addDrawImage(274, Viewport.scrollX + 120 - 20, y + 3, 0, sprite1 * 13, 13, 13, 20, (byte) 0, layerId);
        Cursor.addDrawImage(274, Viewport.scrollX + 120 + 7, y + 3, 13, sprite1 * 13, 13, 13, 20, (byte) 0, layerId);
    }


	private static void drawBadge(int x, int y, int kind, int numOffsetX, int badgeNum, int layerId) {
		Cursor.addDrawImage(283, x + 0, y + 0, kind * 14, 0, 14, 12, 20, (byte) 0, layerId);
		Cursor.addDrawImage(282, x + 17, y - 1, kind * 13, 0, 13, 13, 20, (byte) 0, layerId);
		Cursor.addDrawNumber(badgeNum, 286, x + numOffsetX, y + 10, 5, 8, 1, 1, layerId);
	}

	private static void drawRank(int x, int y, int layerId) {
		Cursor.addDrawImage(280, x, y, animFrame % 4 * 17, 0, 17, 15, 36, (byte) 0, layerId);
	}

	private static void drawStats(int x, int y, int kind, int current, int max, int layerId) {
		Cursor.addDrawImage(270, x, y + 1, 0, 0, 84, 11, 20, (byte) 0, layerId);
		// The fill width is current over max scaled to 80 px. For example, 50 of 200 gives 20 px.
		// max must be nonzero.
		Cursor.addDrawImage(270, x + 2, y + 3, 0, 11 + (kind * 7), current * 80 / max, 7, 20, (byte) 0, layerId);
		Cursor.addDrawImage(287, x + 42 - 3, y + 3, 60, 0, 6, 7, 20, (byte) 0, layerId);

		Cursor.addDrawNumber(current, 287, x + 32, y + 10, 6, 7, 0, 1, layerId);
		Cursor.addDrawNumber(max, 287, x + 46, y + 10, 6, 7, 0, 3, layerId);
	}



	private void drawDetail(int startX, int startY, int mode) {
        drawFrame(startX + 32, startY + 58, 176, 204, 17470, 15062383, 10);

        drawBanner(startY + 58 + 3, 6, 10);
		/*
		 * Inner panel
		 */
		drawPanel(startX + 32 +  43, startY + 58 + 24, 90, 168, 10);

		// Detail cursor
		Cursor.drawRect((byte) 1, startX + 32 + 88 - 39, startY + 58 + 28 + recipeIndex * 16, 82, 17, true, 20, 17470, 10);

		for (int i = 0; i < game.inventorySlots.length; i++) {
			// An empty inventory slot draws row 10 of the strip. A filled slot draws row i.
			Cursor.addDrawImage(172, startX + 32 + 88 - 19, startY + 58 + 30 + i * 16,   0, game.inventorySlots[i] == 0 ? 10 * 14 : i * 14, 38, 14, 20, (byte)0, 10);
		}

		drawCorners(startX + 32 + 88 - 40, startY + 58 + 29 + recipeIndex * 16, 80, 15, 10 , true);
        drawArrows(0, 1, true);
	}

	private void drawItemRow(int x, int y, int col, int current, int max, int layerId) {
        Cursor.addDrawImage(283, x, y, col * 14, 0, 14, 12, 20, (byte) 0, 1);
        Cursor.addDrawImage(282, x + 17, y - 1, col * 13, 0, 13, 13, 20, (byte) 0, 1);
        drawStats(x + 42, y + 1, col, current, max, 1);
    }




	/*
	 * Set State
	 */
	public static void setState(byte newState) {
		// Records the previous state in backState and resets the list position, page and detail
		// flag, so every new screen starts at the top.
		index = 0;
		backState = state;
		state = newState;
		isDetail = false;
		pageIndex = 0;
	}


	private void drawRecipe(int startX, int startY, int mode) {
		byte productId = RecipeBook.recipes[recipeIndex][0];
		String productName = game.items[productId].name;

		byte[] recipe = RecipeBook.recipes[recipeIndex];

		// after the product, ingredients are stored as (item, amount) pairs
		int pos = 1;
		// Each ingredient takes two bytes after the product byte, so a 7-byte recipe has 3
		// ingredients and 6 display lines. With an odd length, the trailing byte is ignored.
		int ingredientCount = (recipe.length - 1) / 2;

		String[] lines = new String[ingredientCount + 3];
		lines[0] = (new StringBuffer("炼化")).append(productName).toString();
		lines[1] = game.describeItemEffect(productId);
		lines[2] = "需要：";
		int line;

		// The loop stops once pos passes the last pair. Starting at 1, pos takes 1, 3 and 5 for
		// three ingredients.
		for (line = 3; pos < ingredientCount * 2; ++line) {
			byte itemId = recipe[pos];
			byte amount = recipe[pos + 1];
			lines[line] = (new StringBuffer()).append(game.items[itemId].name).append("X").append(amount).toString();
			pos += 2;
		}

		drawOptionList(startX, startY, lines, null, 10);
	}


	private static void drawCaption(int x, int y, int layerId) {
		Cursor.addDrawWholeImage(177, x, y, 36, (byte) 0, layerId);
		Cursor.addDrawNumber(game.gold, 285, x + 16, y - 1, 8, 10, 0, 3, layerId);
	}

	// 检查等级
	private boolean checkLevel(Creature creature) {
		boolean available = false;

		int slotIndex = creature.sprites[skillSlot][1];
		int expRequired = getExpForLevel(slotIndex);
		// Both the required experience and a stone of matching grade must be present. The message
		// shows slotIndex + 1 as the grade.
		if(creature.moveBase < expRequired) {
			setScrollText(new String[] { "角色修为不够！"});
		}else {
			if(findSlotByType(slotIndex) == -1) {
				setScrollText(new String[] { "缺少" + (slotIndex +1) + "级灵石！"});
			}else {
				available = true;
			}
		}
		return available;
	}




	private void refresh() {

		game.updateFighters();
		System.gc();
		GameMain.loadedFlag = false;
		// The camera is centred 8 px right of and 8 px above the active NPC, clamped to the map.
		Viewport.scrollX = game.view.clampX(game.npcs[game.activeIndex].x + 8);
        Viewport.scrollY = game.view.clampY(game.npcs[game.activeIndex].y - 8);

        // endPending must be read before it is cleared further down, so the music only restarts
        // for a pending ending.
        if (game.endPending) {
        	Audio.playMusic(Viewport.bgmId, -1);
    	}


		// Any fighter at zero or negative HP is brought back to 1 HP.
		for(int i = 0; i < game.fighters.length; i++) {
			if(game.fighters[i].hpNow <= 0) {
				game.fighters[i].hpNow = 1;
			}
		}
		game.initPlayerNpc();
		game.isTalking = false;
		game.endPending = false;
		setState((byte) 12);
	}


	private static void drawHighlight(int x, int y, int layerId) {
		Cursor.drawRoundRect((byte) 0, x + 0, y + 0, 158, 62, 4, 4, true, 20, 12825423, layerId);
		Cursor.drawRoundRect((byte) 0, x + 0, y + 0, 158, 62, 4, 4, false, 20, 8615979, layerId);
	}

	private static void drawOutline(int x, int y, int layerId) {
		Cursor.drawRect((byte) 1, x, y, 30, 18, true, 20, 0, layerId);
		Cursor.drawRect((byte) 1, x + 1, y + 1, 28, 16, true, 20, 11631129, layerId);
		Cursor.drawRect((byte) 1, x + 2, y + 2, 26, 14, true, 20, 12825423, layerId);
	}


	private void drawTeam(int startX, int startY, int mode) {
		byte kind = game.items[game.bag[cellIndex][2]].kind;
        // Vertically centres the member rows on a 320 px screen. For example, 3 members of 40 px
        // start at y 100.
        int panelHeight = (320 - game.partyIndices.length * 40) / 2;
		for (int i = 0; i < game.partyIndices.length; i++) {
            drawPanel(startX + 45, startY + panelHeight + i * 40, 150, 40, 10);
            Cursor.addDrawImage(272, startX + 45 + 7, startY + panelHeight + 6 + i * 40, 0, game.fighters[game.partyIndices[i]].kind * 13, 37, 13, 20, (byte) 0, 10);
            Cursor.addDrawImage(272, startX + 45 + 4, startY + panelHeight + 22 + i * 40, 0, 52, 37, 13, 20, (byte) 0, 10);
            Cursor.addDrawNumber(game.fighters[game.partyIndices[i]].level, 285, startX + 45 + 39, startY + panelHeight + 34 + i * 40, 8, 10, 1, 1, 10);
            drawStats(startX + 45 + 55, startY + panelHeight + 4 + i * 40, 1, game.fighters[game.partyIndices[i]].hpNow, game.fighters[game.partyIndices[i]].hpMax, 10);
            drawStats(startX + 45 + 55, startY + panelHeight + 15 + i * 40, 2, game.fighters[game.partyIndices[i]].speedBase, game.fighters[game.partyIndices[i]].atkMax, 10);
            drawStats(startX + 45 + 55, startY + panelHeight + 26 + i * 40, 3, game.fighters[game.partyIndices[i]].defMax, game.fighters[game.partyIndices[i]].statScale, 10);
        }
		// kind 1 targets the selected member, kind 2 the whole party
		if(kind == 1) {
			drawCorners(startX + 45, startY + panelHeight + charIndex*40, 150, 40, 10 , true);
		}else if(kind == 2) {
			for (int i = 0; i < game.partyIndices.length; i++) {
				drawCorners(startX + 45, startY + panelHeight + i*40, 150, 40, 10 , true);
			}
		}

		if(actionDone && kind != 1 && kind == 2) {
			for (int i = 0; i < game.partyIndices.length; i++) {
			}
		}
		// While actionDone is set, the item is applied on every call to this method.
		if(actionDone) {
			if(kind == 1) {
				applyAction(game.fighters[game.partyIndices[charIndex]], game.items[game.bag[cellIndex][2]]);
			}else if(kind == 2) {
				for (int i = 0; i < game.partyIndices.length; i++) {
					applyAction(game.fighters[game.partyIndices[i]], game.items[game.bag[cellIndex][2]]);
				}
			}
		}
	}



	private void drawArchives(int startX, int startY, int mode) {
		drawBackground();
        drawFrame(startX + 32, startY + 58, 176, 204, 17470, 15062383, 10);

        for(int i = 0; i < archiveCount; i++) {
            drawPanel(startX + 32 + 4, startY + 58 + 5 + i * 98, 168, 96, 10);

            // A zero in field 1 marks a slot that has never been saved.
            if(archiveDates[i][1] != 0) {
            	for(int j = 0; j < archiveRoles[i].length; j++) {
            		Creature creature = game.fighters[archiveRoles[i][j]];
            		drawRoleBadge(startX + 32 + 8 + (j * (54)), startY+58 + 10 + ((i * 98)), creature, 10);
                	Cursor.addDrawImage(272, startX + 32 + 10 + (j * 54), startY+58+62 + ((i * 98)), 0, 52, 39, 13, 20, (byte) 0, 10);
                	Cursor.addDrawNumber(archiveLevels[i][j], 285, startX + 32 + 47 + (j * 54), startY+58+74 + ((i * 98)), 8, 10, 1, 1, 10);
            	}

            	Cursor.addDrawTextOutlined((byte) 4, new StringBuffer().append(archiveDates[i][0]).append("月").append(archiveDates[i][1]).append("日").append(archiveDates[i][2]).append("时").append(archiveDates[i][3]).append("分").toString(), startX + 32 + 12, startY + 58 + 98 + ((i) * 98), 36, 14654, 16760832, 10);
            }else {
                Cursor.addDrawTextOutlined((byte) 4, new StringBuffer("存档").append(i).append("： 空").toString(), startX + 32 + 12, startY + 58 + 32 + ((i) * 98), 36, 14654, 16760832, 10);
            }
        }

        drawCorners(startX + 32 + 4, startY + 58 + 5 + ((archiveSelected) * 98), 168, 96, 10 , true);

        if(actionPending) {
            drawPanel(startX + 70, startY + 140, 100, 40, 11);
            Cursor.addDrawText((byte) 4, "保存中", startX+70+50, startY+140+14, 33, 0, 11);
            // The progress bar is clockPhase eighths of 80 px, so phase 4 draws 40 px.
            Cursor.drawRect((byte) 1, startX+70+10, startY+140+40-6, (clockPhase*80/8), 3, true, 20, 16711680, 11);
            Cursor.drawRect((byte)1, startX+70+10, startY+140+40-6, 80, 3, false, 20, 0, 11);

            // saveSlot is called on every draw while a save is pending. Once it returns true, the
            // progress phase and the pending flag are reset, and the success text is shown.
            if(saveSlot(archiveSelected)) {
            	clockPhase = 0;
            	actionPending = false;
            	setScrollText(new String[]{"保存成功！"});
            }
        }

        drawArrows(0, 1, false);
	}


	private void drawMessageBox(int startX, int startY, int mode) {
        String[] options = menuItems;
        int optWidth = lineHeight * 7 + 4;
        int optHeight = options.length * lineHeight + 4;
        // Centres the option box on a 240×320 screen. With a lineHeight of 16, the box is 116 px
        // wide and starts at x 62.
        int box_x = (240 - optWidth) / 2;
        int box_y = (320 - optHeight) / 2;
        drawPanel(startX + box_x, startY + box_y, optWidth, optHeight, 0x12C0);
        Cursor.drawRect((byte) 1, startX + box_x + 2, startY + box_y + 2 + (selectedIndex * lineHeight), optWidth - 4, lineHeight, true, 20, 150095, 0x12C0);
        for (int optionIndex = 0; optionIndex < options.length; optionIndex++) {
            Cursor.addDrawText((byte) 4, options[optionIndex], startX + box_x + optWidth / 2, startY + box_y + 2 + lineHeight / 2 + (optionIndex * lineHeight), 33, optionIndex == selectedIndex ? 16760832 : 0, 0x12C0);
        }
        // The hint is compared with the literal text "null", not with a null reference, so hint
        // itself must be set.
        if(!hint.equals("null")) {
        	drawIcons(startX, startY + 320, 0x12C0);
    		String remaining = hint;
    		int textX = startX + 10;
    		int textY = startY + 320 - 54 + lineHeight / 2;
    		int row = 0;
            int len = remaining.length();
            int start = 0;
            // wrap the hint every 10 characters
            do {
                int end = Math.min(start + 10, len);
                Cursor.addDrawTextOutlined((byte) 4, remaining.substring(start, end), textX, textY + (row++) * 22, 36, 3091200, 16777104, 0x12C0);
                start = end;
            } while(start < len);

        }
	}

	private static void drawIcons(int x, int y, int layerId) {
		Cursor.addDrawWholeImage(16, x, y - 66, 20, (byte) 0, layerId);
		Cursor.addDrawWholeImage(16, x + 120, y - 66, 20, (byte) 1, layerId);
	}

	private static void drawCredits(int startX, int startY, int mode) {
		int endIndex = charStrings.length;
        if (confirmed) {
            confirmed = false;
            // Once every character has been revealed, a confirm ends the text and switches to
            // state 7.
            if (columnCount >= endIndex) {
            	game.clearNpcFlags();
	            setState((byte) 7);
	            return;

            }
            // A confirm while the page is still revealing shows the whole page at once. A confirm
            // on a fully shown page moves lineCount on to the next 20 characters, which is two
            // rows of 10.
            if (columnCount < lineCount + 20) {
                columnCount = Math.min(lineCount + 20, endIndex);
            } else {
                lineCount = columnCount;
            }
        }

        drawIcons(startX, startY + 320, 0x1388);

        int textX = startX + 6;
        int titleY = startY + 320 - 34 + lineHeight / 2;

        if (!title.equals("null")) {
            Cursor.addDrawTextOutlined((byte) 4, title, textX, titleY - 20, 36, 3091200, 16777104, 0x1389);
        }

        int textY;
        short id;
        if (cursorX != -1) {
        	id = GameMain.findStringIndex(new StringBuffer("head").append(cursorX).toString());
        	// textY is reused here as the portrait's x offset. cursorY 0 places it at 2, and
        	// anything else right-aligns it so it ends at 238.
        	textY = cursorY == 0 ? 2 : 238 - Cursor.getImage(id).getWidth();
            Cursor.addDrawWholeImage(id, startX + textY, startY + 320 - 67, 36, cursorY == 0 ? (byte) 0 : (byte) 1, 0x1388);
        }
        // rows of 10 characters, revealed one character per call
        int lineIndexStart = lineCount;
        int lineIndexEnd;
        for(textY = 0; lineIndexStart < columnCount; ++textY) {
            lineIndexEnd = Math.min(lineIndexStart + 10, columnCount);
            for(int i = lineIndexStart; i < lineIndexEnd; ++i) {
                // Code 'A' draws plain text. Every other code is drawn outlined in the colour from
                // colorForCode.
                if (charColors[i] != 'A') {
                    Cursor.addDrawTextOutlined((byte) 4, charStrings[i], textX + (i - lineIndexStart) * lineHeight, titleY + textY * 20, 36, 0, colorForCode(charColors[i]), 0x1388);
                } else {
                    Cursor.addDrawText((byte) 4, charStrings[i], textX + (i - lineIndexStart) * lineHeight, titleY + textY * 20, 36, colorForCode('A'), 0x1388);
                }
            }

            lineIndexStart = lineIndexEnd;
        }

        // Reveals one more character per call, up to the end of the current 20-character page or
        // the end of the text.
        if (columnCount < Math.min(lineCount + 20, endIndex)) {
            ++columnCount;
        }


	}


 	private void drawPageList(int startX, int startY, int mode) {
		drawBackground();

		// The footer shows tier + 2 topics in total.
		listSize = (byte) (tier + 2);
		// The fixed page length of 11 replaces whatever linesPerPage held before this screen was
		// drawn.
		linesPerPage = 11;

		int topicIndex = order;
        pageCount = pages[topicIndex].length;
        if (index >= pageCount || index < 0) {
        	// Wraps an out-of-range index back into the list. For example, -1 with 5 lines gives
        	// 4, and 7 gives 2.
        	index = (index + pageCount) % pageCount;
        }
		int lineStart = index;


        Cursor.addDrawText((byte) 4, topicTitles[topicIndex], startX + 120, startY + 30, 33, 3368703, 1);


        for (int lineIndex = 0; (lineIndex < linesPerPage) && (lineStart + lineIndex < pages[topicIndex].length); lineIndex++) {
            Cursor.addDrawText((byte) 4, pages[topicIndex][lineStart + lineIndex], startX + 20, 50 + startY + 22 + (lineIndex * 19), 36, 15062383, 1);
        }

		// scroll bar
		if (pageCount > linesPerPage)
		{
            Cursor.drawRect((byte) 1, 240 + startX - 25, 50 + startY + 22 - lineHeight,5, lineHeight + 190, true,20, 0x333333, 1);
            // The thumb moves in proportion to index over the scrollable range, pageCount -
            // linesPerPage.
            Cursor.drawRect((byte) 1, 240 + startX - 25, 50 + startY + 50 + 22  - lineHeight + (index * (lineHeight + 140) / (pageCount - linesPerPage)),5, 50, true,36, 14213104, 1);
        }


        Cursor.addDrawText((byte) 4, new StringBuffer("< ").append(order + 1).append(" / ").append(listSize).append(" >").toString(), startX + 240 / 2, startY + 320 - 15, 33, 16777215, 1);

        if(scrollUp) {
        	if(index > 0) {
	        	index--;
	        }
        }
        if(scrollDown) {
        	// Scrolling down stops at pageCount - linesPerPage, so the last screen stays full.
        	// With 15 lines and 11 per screen, index runs from 0 to 4.
        	if(index < pageCount - linesPerPage) {
	        	index++;
	        }
        }

        drawArrows(-1, 1, false);
	}


}
