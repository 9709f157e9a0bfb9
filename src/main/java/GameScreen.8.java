// Draws the slot, skill, and shop panels, and keeps the item table and the bag slot map.
public final class GameScreen extends EffectQueue {
	static GameMain game;
	static int pageCount;
	static byte pageIndex;
	public static int lineHeight;
	static byte state;
	static byte backState;
	public static int animFrame;
	static int priceRate;
	static byte tier;
	boolean needsLevel;
	byte[][] mapCols;
	byte[] mapFlags;
	byte cellIndex;
	byte[][] itemTable;
	byte buyCount;
	boolean actionDone;
	byte skillSlot;
	byte missCount;
	byte equipLevel;
	Cursor helper = new Cursor();
	int linesPerPage = 9;
	static {
		GameScreen.lineHeight = GameScreen.fillPaint.getHeight();
		GameScreen.state = -4;
		GameScreen.backState = -4;
		GameScreen.animFrame = 0;
		GameScreen.priceRate = 100;
	}
	final void drawSlot(final Creature creature, final int x, final int y, final int unitIndex, final int layer) {
		final int animX = x + 5;
		final int animY = y + 5;
		final int imageIndex = 13;
		// Each kind takes one 39-pixel column of sheet 13.
		final int imageWidth = creature.kind * 39;
		final int imageHeight = 0;
		final int regionWidth = 39;
		final int regionHeight = 21;
		final int transform = 0;
		final int anchor = 20;
		final int drawLayer = 620;
		SceneRenderer.queueImageRegion(imageIndex, animX, animY, imageWidth, imageHeight, regionWidth, regionHeight, anchor, (byte)transform, drawLayer);
		// A ping-pong cycle, 0,1,2,1, that only the unit whose turn it is plays. Every other unit
		// holds frame 0.
		final byte[] array = { 0, 1, 2, 1 };
		int cellFrame;
		if (GameScreen.game.battle.isCurrentUnit(unitIndex)) {
			cellFrame = array[GameScreen.animFrame % 4];
		}
		else {
			cellFrame = 0;
		}
		final int leftFrame = cellFrame;
		SceneRenderer.queueImageRegion(14, x, y + 2, 25 * leftFrame, 0, 25, 27, 20, (byte)0, 620);
		final int rightX = x + 24;
		final int rightY = y + 2;
		int cellFrame2;
		if (GameScreen.game.battle.isCurrentUnit(unitIndex)) {
			cellFrame2 = array[GameScreen.animFrame % 4];
		}
		else {
			cellFrame2 = 0;
		}
		// The right half reuses the same frame mirrored (transform 1) and sits 24 pixels to the
		// right.
		SceneRenderer.queueImageRegion(14, rightX, rightY, 25 * cellFrame2, 0, 25, 27, 20, (byte)1, 620);
		this.drawStatBars(creature, x + 4, y + 30, 620);
	}
	@Override
	public final void onEnter() {
		Cursor.reset();
		this.refreshScreen();
	}
	@Override
	public final void onUpdate() {
		// Any positive state other than 9 or 99 is kept as equipLevel and replaced by 9. State 99
		// advances the cursor on every update.
		if (GameScreen.state > 0) {
			if (GameScreen.state != 9) {
				if (GameScreen.state != 99) {
					this.equipLevel = GameScreen.state;
					GameScreen.state = 9;
				}
			}
		}
		if (GameScreen.state == 99) {
			Cursor.advance();
		}
		this.refreshScreen();
	}
	public final void drawTable(int panelX, int panelY, byte[][] table, int baseCol) {
		final int col = panelX + 32;
		final int row = panelY + 58;
		final int bannerY = panelY + 58 + 3;
		drawInventory(col, row, table, baseCol);
		drawBanner(bannerY, 7, baseCol);
	}
	// Collects the bag entries whose item sheet is 2 or 3, together with their bag indices.
	final void buildSlots() {
		this.mapCols = null;
		this.mapFlags = null;
		if (GameMain.bag != null) {
			final byte[][] mapCols = new byte[GameMain.bagCapacity][3];
			this.mapCols = mapCols;
			this.mapFlags = new byte[GameMain.bagCapacity];
			// Unused slots keep -1, so a caller can tell a real bag index from an empty entry.
			for (int i = 0; i < this.mapFlags.length; ++i) {
				this.mapFlags[i] = -1;
			}
			// Both arrays take their first free slot in bag order, so mapCols[k] and mapFlags[k]
			// always describe the same bag entry. A null bag leaves both arrays null.
			for (int j = 0; j < GameMain.bagCapacity; ++j) {
				if (GameMain.bag[j][0] != 0) {
					if (GameMain.bag[j][1] == 1) {
						if (GameMain.items[GameMain.bag[j][2]].sheet != 2) {
							if (GameMain.items[GameMain.bag[j][2]].sheet != 3) {
								continue;
							}
						}
						for (int k = 0; k < this.mapCols.length; ++k) {
							if (this.mapCols[k][0] == 0) {
								this.mapCols[k][0] = GameMain.bag[j][0];
								this.mapCols[k][1] = GameMain.bag[j][1];
								this.mapCols[k][2] = GameMain.bag[j][2];
								break;
							}
						}
						int l = 0;
						while (l < this.mapFlags.length) {
							if (this.mapFlags[l] == -1) {
								this.mapFlags[l] = (byte)j;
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
	final void drawSelection(final Creature creature, final int ox, final int oy, final int layer) {
		drawRoleBadge(ox + 6, oy + 38 + 6, creature, layer);
		this.missCount = 0;
		if (creature.frameTable != null) {
			this.needsLevel = (GameMain.skills[creature.frameTable[this.skillSlot]].requiredLevel != 0);
			// Holds the skill count. It stays 0 when the creature has no frameTable.
			this.missCount = (byte)creature.frameTable.length;
			// Shows the 4-row page that holds skillSlot. Slot 6 gives rows 4 to 7, with each row
			// 22 pixels below the last.
			for (int i = this.skillSlot / 4 * 4; i < Math.min(creature.frameTable.length, this.skillSlot / 4 * 4 + 4); ++i) {
				final int rowY = oy + 29 + (i - this.skillSlot / 4 * 4) * 22;
				final int imageIndex = 275;
				final int x = ox + 58 + 3;
				final int y = rowY;
				final int imageWidth = GameMain.skills[creature.frameTable[i]].iconIndex * 16;
				final int imageHeight = 0;
				final int regionWidth = 16;
				final int regionHeight = 16;
				final int transform = 0;
				final int anchor = 20;
				final int layer2 = layer;
				SceneRenderer.queueImageRegion(imageIndex, x, y, imageWidth, imageHeight, regionWidth, regionHeight, anchor, (byte)transform, layer2);
				SceneRenderer.queueText((byte)4, GameMain.skills[creature.frameTable[i]].name, ox + 82, oy + 38 - 1 + GameScreen.lineHeight / 2 + (i - this.skillSlot / 4 * 4) * 22, 36, (this.skillSlot == i) ? 15062383 : 7679249, layer);
				// The rank mark needs a positive tier, a skill with a level requirement that
				// moveBase meets, and loadedFlag clear.
				if (tier > 0) {
					if (GameMain.skills[creature.frameTable[i]].requiredLevel != 0) {
						if (creature.moveBase >= GameMain.skills[creature.frameTable[i]].requiredLevel) {
							if (!GameMain.loadedFlag) {
								drawRank(ox + 142, oy + 45 + (i - this.skillSlot / 4 * 4) * 22, layer);
							}
						}
					}
				}
			}
			if (creature.frameTable.length > 1) {
				final int lx = ox + 163;
				final int ty = oy + 4 + 26;
				final int currentIndex = this.skillSlot;
				final int count = creature.frameTable.length;
				final int layer3 = layer;
				drawBar(lx, ty, currentIndex, count, layer3);
			}
			final int regionWidth2 = 100;
			final int regionHeight2 = 22;
			final int transform2 = 1;
			final int cornerX = ox + 58;
			// The corners follow skillSlot's row within the current page of four.
			final int cornerY = oy + 26 + this.skillSlot % 4 * 22;
			final int layer4 = layer;
			drawCorners(cornerX, cornerY, regionWidth2, regionHeight2, layer4, transform2 != 0);
			final String[] array = splitText(GameMain.skills[creature.frameTable[this.skillSlot]].description, 8);
			this.linesPerPage = 3;
			// Rounds up: 7 lines give 3 pages. An empty description still gives 1 page, so the
			// modulo below never divides by zero.
			GameScreen.pageCount = (array.length - 1) / this.linesPerPage + 1;
			// Wraps one step past either end: with 3 pages, -1 becomes 2 and 3 becomes 0.
			if (GameScreen.pageIndex >= GameScreen.pageCount || GameScreen.pageIndex < 0) {
				GameScreen.pageIndex = (byte)((GameScreen.pageIndex + GameScreen.pageCount) % GameScreen.pageCount);
			}
			final int firstLine = GameScreen.pageIndex * this.linesPerPage;
			for (int j = 0; j < this.linesPerPage && firstLine + j < array.length; ++j) {
				final byte id = 4;
				final int textX = ox + 12;
				final int textY = oy + 135 + GameScreen.lineHeight / 2 + j * 19;
				final int layer5 = layer;
				SceneRenderer.queueText(id, array[firstLine + j], textX, textY, 36, 0, layer5);
			}
			if (GameScreen.pageCount > 1) {
				drawTab(1, ox + 161, oy + 186, layer);
			}
		}
		else {
			this.needsLevel = false;
		}
	}
	final void drawSkillPanel(final Creature creature, final int ox, final int oy, final int layer) {
		drawFrame(ox, oy, 176, 204, 17470, 15062383, layer);
		drawBanner(oy + 3, 3, layer);
		drawPanel(ox + 4, oy + 24, 168, 94, layer);
		drawPanel(ox + 4, oy + 120, 168, 69, layer);
		drawHighlight(ox + 9, oy + 120 + 4, layer);
		for (int i = 0; i < 4; ++i) {
			SceneRenderer.queueImage(277, ox + 58 + 2, oy + 28 + i * 22, 20, (byte)0, layer);
			final int regionWidth = 76;
			final int regionHeight = 20;
			final int corner = 4;
			final int fill = 4;
			final int anchor = 20;
			// Highlights the border of the selected skill's row. Only applies when the creature
			// has skills.
			final int border = (creature.frameTable != null && this.skillSlot % 4 == i) ? 17470 : 12825423;
			final int rectLayer = layer;
			SceneRenderer.queueRect((byte)0, ox + 58 + 22, oy + 27 + i * 22, regionWidth, regionHeight, corner, fill, true, anchor, border, rectLayer);
		}
		drawArrows(0, 1, true);
	}
	public final void drawBuyDialog(int ox, int oy, int layer) {
		final byte count = this.itemTable[this.cellIndex][0];
		final byte itemId = this.itemTable[this.cellIndex][2];
		// An empty cell returns to the screen that opened the dialog.
		if (count == 0) {
			setState(GameScreen.backState);
		}
		else {
			// priceRate is a percentage and the division truncates: pivotX 50 at rate 120 gives
			// 60.
			final int price = GameMain.items[itemId].pivotX * GameScreen.priceRate / 100;
			final String name = GameMain.items[itemId].name;
			drawPanel(ox + 48, oy + 128, 144, 64, layer);
			final String buyText = new StringBuffer("以").append(this.buyCount * price).append("两购买").toString();
			SceneRenderer.queueText((byte)4, buyText, ox + 120, oy + 128 + 12, 33, 0, layer);
			SceneRenderer.queueNumber(this.buyCount, 285, ox + 120 - 35, oy + 128 + 37, 8, 10, 0, 1, layer);
			drawSelector(ox + 120 - 20, oy + 128 + 32 - 5, 0, layer);
			drawSelector(ox + 120 - 20, oy + 128 + 32 + 5, 2, layer);
			SceneRenderer.queueText((byte)4, name, ox + 120 + 5, GameScreen.lineHeight / 2 + (oy + 128 + 32), 36, 7679249, layer);
			this.drawTabs(ox, oy + 128 + 43, 10, 0, layer);
			if (this.actionDone) {
				if (count == 0) {
					setState((byte)34);
					this.actionDone = false;
				}
				else {
					if (GameMain.hasFreeSlot(GameMain.bag)) {
						// The check covers the full total, buyCount times price, before any gold
						// is taken.
						if (GameMain.gold >= this.buyCount * price) {
							GameMain.gold -= this.buyCount * price;
							GameMain.addToBag(new byte[] { this.buyCount, 1, itemId }, GameMain.bag);
							setScrollText(new String[] { new StringBuffer("买入 ").append(name).append("×").append(this.buyCount).toString() });
							// With loadedFlag set, the battle takes over in state 12. Otherwise
							// the screen moves to state 34.
							if (GameMain.loadedFlag) {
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
					// Cleared so one confirmation buys only once, whether it succeeded or failed.
					this.actionDone = false;
				}
			}
		}
	}
	/**
	 * Each id becomes a single-count entry of type 1. Rows past the array stay zero, which reads
	 * as empty. An array longer than bagCapacity throws.
	 */
	public final void initItemTable(final byte[] array) {
		this.itemTable = new byte[GameMain.bagCapacity][3];
		for (int i = 0; i < array.length; ++i) {
			this.itemTable[i][0] = 1;
			this.itemTable[i][1] = 1;
			this.itemTable[i][2] = array[i];
		}
	}
}
