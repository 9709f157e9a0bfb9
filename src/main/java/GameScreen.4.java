import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import com.game.core.storage.RecordArchive;
import com.game.core.ui.EffectQueue;
import com.game.core.ui.GameGraphics;

public final class GameScreen extends EffectQueue
{
	static GameMain gameMain;
	static int pageCount;
	static String speakerName;
	static int lineStart;
	static int scrollLine;
	static int revealIndex;
	static int portraitIndex;
	static int portraitImage;
	static byte pageIndex;
	static short pendingScore;
	static RecordArchive archive;
	/**
	 * This is read once at class initialisation, so the font must already exist by then.
	 */
	public static int fontHeight = GameScreen.font.getHeight();
	static int index = 0;
	public static int animFrame = 0;
	static int priceRate = 100;
	static byte[][] slotHeaders;
	static byte[][] slotKeys;
	static byte[][] slotValues;
	static byte savedMapId;
	static byte savedChapter;
	int partyHpNow;
	int partySpeedBase;
	int partyHpMax;
	int partyAtkMax;
	byte selectedItemSlot;
	boolean actionDone;
	byte equipSlot;
	byte promoTicks;
	int linesPerPage = 9;

	/**
	 * gameTitles and itemIds are parallel arrays and must stay the same length.
	 */
	String[] gameTitles = new String[] { "\u795E\u5973\u5929\u9B54\u5251", "\u9B54\u4ED9\u5251\u7F18-\u6843\u82B1\u52AB", "\u98CE\u6D41\u6B66\u72B6\u5143\u82CF\u4E5E\u513F", "\u53E3\u888B\u897F\u6E38-\u4F0F\u9B54\u5F55" };
	short[] itemIds = new short[] { 179, 180, 181, 182 };

	private void drawCharacterStatus(int x, int y, Creature creature)
	{
		clearScreen();
		drawFrame(x + 32, y + 58, 176, 204, 0x443E, 0xE5D56F, 0);
		drawPanel(x + 32 + 4, y + 58 + 24, 168, 76, 1);
		drawPanel(x + 32 + 4, y + 58 + 101, 168, 88, 1);
		drawHeader(y + 58 + 3, 0, 2);
		drawPortrait(x + 32 + 15, y + 58 + 38, creature, 1);
		SceneRenderer.queueImageRegion(272, x + 32 + 97, y + 58 + 27, 0, 52, 39, 13, 20, (byte)0, 1);
		SceneRenderer.queueNumber(creature.level, 285, x + 32 + 136, y + 58 + 40, 8, 10, 1, 1, 1);
		drawStatRow(x + 32 + 80, y + 58 + 43, 4, 60, creature.attack, 1);
		drawStatRow(x + 32 + 80, y + 58 + 57, 5, 60, creature.defense, 1);
		drawStatRow(x + 32 + 80, y + 58 + 71, 6, 60, creature.spirit, 1);
		drawStatRow(x + 32 + 80, y + 58 + 85, 7, 60, creature.resistance, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 106, 0, creature.moveBase, creature.moveCap, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 122, 1, creature.hpNow, creature.hpMax, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 138, 2, creature.speedBase, creature.atkMax, 1);
		drawGaugeRow(x + 32 + 16, y + 58 + 154, 3, creature.defMax, creature.statScale, 1);
		// blinking marker once the first gauge is full
		if (creature.moveBase >= creature.moveCap)
		{
			// The marker uses source row 0 on every third frame and row 13 on the others, which
			// makes it blink.
			SceneRenderer.queueImageRegion(269, x + 32 + 88 - 20, y + 58 + 184, 0, animFrame % 3 == 0 ? 0 : 13, 64, 13, 36, (byte)0, 1);
		}
		// arrows to switch between party members
		if (GameMain.partyIndices.length > 1)
		{
			drawArrow(x + 32 + 9, y + 58 + 74, 3, 1);
			drawArrow(x + 32 + 70, y + 58 + 74, 1, 1);
		}
		drawSoftKeys(-1, 1, true);
	}

	private static void drawPortrait(int x, int y, Creature creature, int layer)
	{
		SceneRenderer.queueImage(268, x, y, 20, (byte)0, layer);
		SceneRenderer.queueImageRegion(13, x + 6, y + 6, creature.kind * 39, 0, 39, 31, 20, (byte)0, layer);
		SceneRenderer.queueImageRegion(272, x + 7, y + 30, 0, creature.kind * 13, 37, 13, 20, (byte)0, layer);
	}

	public static void showDialog(int id, int imgx, String soulName, String soulDesc, boolean isSoul)
	{
		// The id is 1-based, and the portrait index is 0-based.
		portraitIndex = id - 1;
		portraitImage = imgx;
		lineStart = 0;
		scrollLine = 0;
		speakerName = soulName;
		// The literal text "null" means there is no speaker, so no separator is appended.
		if (!soulName.equals("null"))
		{
			speakerName += "\uFF1A";
		}
		revealIndex = lineStart;
		parseCharSet(soulDesc);
		// State 20 is used for the isSoul variant and 10 for ordinary dialog.
		setState(isSoul ? ((byte)20) : ((byte)10));
	}

	private void drawItemInfo(int x, int y, byte[] slot, int layer)
	{
		if (slot != null)
		{
			// Byte 0 of a slot is the count and byte 2 is the item id. A zero count draws nothing.
			byte itemId = slot[2];
			if (slot[0] != 0)
			{
				String itemName = gameMain.items[itemId].name;
				// priceRate is a percentage and integer division truncates. For example, a price
				// of 250 at rate 80 shows 200.
				int price = gameMain.items[itemId].price * priceRate / 100;
				String[] lines = splitText(gameMain.items[itemId].description, 8);
				// This overwrites the field, so later users of linesPerPage see 2, not the initial
				// 9.
				linesPerPage = 2;
				// This is a ceiling division. For example, 5 lines at 2 per page gives (5 - 1) / 2
				// + 1 = 3 pages, and 0 lines still gives 1 page.
				pageCount = (lines.length - 1) / linesPerPage + 1;
				if (pageIndex >= pageCount || pageIndex < 0)
				{
					// This wraps a page index that has stepped one past either end. With 3 pages,
					// -1 becomes 2 and 3 becomes 0.
					pageIndex = (byte)((pageIndex + pageCount) % pageCount);
				}
				int offset = pageIndex * linesPerPage;
				for (int i = 0; i < linesPerPage && (offset + i) < lines.length; i++)
				{
					SceneRenderer.queueText((byte)4, lines[offset + i], x + 3, y + 31 + (fontHeight / 2) + (i * 19), 36, 0, layer);
				}
				if (pageCount > 1)
				{
					drawScrollArrow(1, x + 152, y + 62, layer);
				}
				SceneRenderer.queueImage(178, x + 100, y + 16, 36, (byte)0, layer);
				SceneRenderer.queueNumber(price, 287, x + 114, y + 16, 6, 7, 1, 3, layer);
				SceneRenderer.queueText((byte)4, itemName, x + 3, (fontHeight / 2) + (y + 11), 36, 0x752D11, layer);
			}
		}
	}

	private void selectItem(int x, int y, String[] var3, int var4, int var5)
	{
		byte var6 = (byte)var3.length;
		// Panel height is rounded down to a multiple of 16 and then padded by 16. For example, 3
		// entries give 60 / 16 * 16 + 16 = 64.
		short var7 = (short)((var6 * 20 / 16 * 16 + 16));
		// The panel is centred on the 320-pixel-high screen, so 64 high starts at 128.
		short var8 = (short)((320 - var7) / 2);
		drawPanel(x + 72, y + var8, 96, var7, var5);
		SceneRenderer.queueLine((byte)1, x + 72 + 3, y + var8 + (var7 - var6 * 20) / 2 + 10 + 10 + var4 * 20, 90, 20, true, 0X24, 0XC3B34F, var5);

		for (int i = 0; i < var3.length; i++)
		{
			SceneRenderer.queueText((byte)4, var3[i], x + 72 + 48, y + var8 + (var7 - var6 * 20) / 2 + 10 + (i * 20), 33, var4 == i ? 0 : 0X752D11, var5);
		}
	}

	private void drawInfoPanel(int x, int y, String[] var3, int[] var4, int var5)
	{
		// There is one row per line, one extra row and a 6-pixel border. For example, 3 lines give
		// 86, centred at (320 - 86) / 2 = 117.
		int hei = 6 + (20 * (var3.length + 1));
		int startY = (320 - hei) / 2;
		drawFrame(x + 36, y + startY, 168, hei, 0X443E, 0XE5D56F, var5);
		for (int i = 0; i < var3.length; i++)
		{
			// A null colour array draws every line in the default colour. Otherwise it needs at
			// least one entry per line.
			SceneRenderer.queueText((byte)4, var3[i], x + 120, y + startY + 3 + 10 + (i * 20), 33, var4 == null ? 0XFFF8A9 : var4[i], var5);
		}
		int posY = y + startY;
		SceneRenderer.queueImageRegion(266, x + 36 + 3, posY + hei - 5, 0, 0, 23, 11, 36, (byte)0, var5);
		SceneRenderer.queueImageRegion(266, x + 36 + 168 - 23 - 3, posY + hei - 5, 0, 22, 23, 11, 36, (byte)0, var5);

	}

	private static void fillScreen(GameGraphics graphics, int var2)
	{
		graphics.setColor(var2);
		graphics.fillRect(0, 0, 240, 320);
	}

	private void drawHelpIntro(GameGraphics graphics, int x, int y)
	{
		fillScreen(graphics, 0);
		// itemIds, gameTitles and subtitleTexts are read at the same index, so they must have at
		// least as many entries as gameTitles.
		SceneRenderer.queueImage(itemIds[index], x + 32, y + 30, 20, (byte)0, 1);
		SceneRenderer.queueText((byte)4, gameTitles[index], x + 120, y + 60 + 30, 17, 0xFFFFFF, 1);
		String[] lines = splitText(subtitleTexts[index], 10);
		for (int i = 0; i < lines.length; i++)
		{
			SceneRenderer.queueText((byte)4, lines[i], x + 120, y + 60 + 50 + (i * 20), 17, 0xFFFFFF, 1);
		}
		SceneRenderer.queueText((byte)4, "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)", x + 120, y + 60 + 90, 17, 0xFFFFFF, 1);
		// Icons are 29 wide and 39 apart. The strip for 4 titles is 29*4 + 10*4 - 1 = 155 wide, so
		// it starts at (240 - 155) / 2 = 42.
		int var9 = (240 - (29 * gameTitles.length + 10 * gameTitles.length - 1)) / 2;

		for (int i = 0; i < gameTitles.length; i++)
		{
			SceneRenderer.queueImageRegion(186, x + var9 + (39 * i), y + 60 + 150, (29 * i), index == i ? 0 : 29, 29, 29, 20, (byte)0, 1);
		}
		SceneRenderer.queueImage(185, x + 67, y + 60 + 195, 20, (byte)0, 1);
		// The bar grows 2 pixels per call until promoTicks resets after passing 50.
		SceneRenderer.queueLine((byte)1, x + 70, y + 60 + 198, promoTicks * 2, 3, true, 20, 0XFF0000, 1);
		SceneRenderer.queueImage(183, x + 3 + (animFrame % 4 < 2 ? 0 : -1), y + 60 + 160, 20, (byte)0, 1);
		SceneRenderer.queueImage(183, x + 240 - 24 + 6 + (animFrame % 4 < 2 ? 0 : 1), y + 60 + 160, 20, (byte)1, 1);
		// advance to the next title once the progress bar is full
		if (++promoTicks > 50)
		{
			promoTicks = 0;
			// index is shared with drawProgress and drawMainMenu, so this cycling also changes
			// what those draw.
			index = (index == gameTitles.length - 1 ? 0 : index + 1);
		}
		drawCaptions("\u514D\u8D39\u4E0B\u8F7D", "\u8FD4\u56DE\u83DC\u5355");
	}

	private static void drawVitals(Creature var0, int x, int y, int var3)
	{
		for (int i = 0; i < 3; i++)
		{
			SceneRenderer.queueImageRegion(15, x + 0, y + 7 + (i * 11), 0, i * 4, 41, 4, 20, (byte)0, var3);
			SceneRenderer.queueImageRegion(20, x + 17, y + (i * 11), 50, 0, 7, 7, 20, (byte)0, var3);
		}
		SceneRenderer.queueNumber(var0.hpNow, 20, x + 11, y + 7, 5, 7, 0, 1, var3);
		SceneRenderer.queueNumber(var0.hpMax, 20, x + 25, y + 7, 5, 7, 0, 3, var3);

		SceneRenderer.queueNumber(var0.speedBase, 20, x + 11, y + 18, 5, 7, 0, 1, var3);
		SceneRenderer.queueNumber(var0.atkMax, 20, x + 25, y + 18, 5, 7, 0, 3, var3);

		SceneRenderer.queueNumber(var0.defMax, 20, x + 11, y + 29, 5, 7, 0, 1, var3);
		SceneRenderer.queueNumber(var0.statScale, 20, x + 25, y + 29, 5, 7, 0, 3, var3);
		// Bar width is scaled to 39 pixels. For example, 50 of 200 HP gives 9. Each max value must
		// be non-zero.
		SceneRenderer.queueImageRegion(15, x + 1, y + 8, 0, 12, (var0.hpNow * 39) / var0.hpMax, 2, 20, (byte)0, var3);
		SceneRenderer.queueImageRegion(15, x + 1, y + 19, 0, 14, (var0.speedBase * 39) / var0.atkMax, 2, 20, (byte)0, var3);
		SceneRenderer.queueImageRegion(15, x + 1, y + 30, 0, 16, (var0.defMax * 39) / var0.statScale, 2, 20, (byte)0, var3);

	}

	private void applyAction(Creature var1, SpriteDef var2)
	{
		switch (var2.group)
		{
		case 0:
			// The HP restore is tried first. Speed is restored only if HP is already full or the
			// item gives no HP. The item is used up only when something was restored.
			if (var1.hpNow != var1.hpMax && var2.sourceX != 0)
			{
				var1.hpNow += gameMain.percentOf(var2.cols, var1.hpMax, var2.sourceX) / 2;
				gameMain.setFighterSlots(var2.pivot, var1);
				gameMain.damageBagItem(selectedItemSlot, 1, (byte)22, true);
			}
			else
			{
				if (var1.speedBase != var1.atkMax && var2.sourceY != 0)
				{
					var1.speedBase = (short)(var1.speedBase + gameMain.percentOf(var2.rows, var1.atkMax, var2.sourceY) / 2);
					gameMain.setFighterSlots(var2.pivot, var1);
					gameMain.damageBagItem(selectedItemSlot, 1, (byte)22, true);
				}
				else
				{
					// The party totals are computed only to decide whether to show the "already
					// full" message.
					partyHpNow = 0;
					partySpeedBase = 0;
					partyHpMax = 0;
					partyAtkMax = 0;
					for (int var3 = 0; var3 < GameMain.partyIndices.length; var3++)
					{
						partyHpNow += GameMain.fighters[GameMain.partyIndices[var3]].hpNow;
						partySpeedBase += GameMain.fighters[GameMain.partyIndices[var3]].speedBase;
						partyHpMax += GameMain.fighters[GameMain.partyIndices[var3]].hpMax;
						partyAtkMax += GameMain.fighters[GameMain.partyIndices[var3]].atkMax;
					}
					if (partyHpNow == partyHpMax && var2.sourceX != 0)
					{
						setScrollText(new String[] { "状态已满" });
					}
					else if (partySpeedBase == partyAtkMax && var2.sourceY != 0)
					{
						setScrollText(new String[] { "状态已满" });

					}
				}
			}
			break;
		case 1:
			if (!gameMain.hasSkill(var1, var2.sourceX))
			{
				gameMain.grantSkill(var1, var2.sourceX);
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("学会").append(gameMain.skills[var2.sourceX].name).toString() });
				gameMain.damageBagItem(selectedItemSlot, 1, (byte)22, true);
			}
			else
			{
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("已学会").append(gameMain.skills[var2.sourceX].name).toString() });
			}
			break;
		case 5:
			switch (var2.layer)
			{
			case 53:
				StatTables.statBonus[var1.kind][0] += var2.sourceX;
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("增加").append(var2.sourceX).append("点精上限").toString() });
				break;
			case 54:
				StatTables.statBonus[var1.kind][1] += var2.sourceX;
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("增加").append(var2.sourceX).append("点神上限").toString() });
				break;
			case 55:
				StatTables.statBonus[var1.kind][2] += var2.sourceX;
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("增加").append(var2.sourceX).append("点武").toString() });
				break;
			case 56:
				StatTables.statBonus[var1.kind][3] += var2.sourceX;
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("增加").append(var2.sourceX).append("点防").toString() });
				break;
			case 57:
				StatTables.statBonus[var1.kind][4] += var2.sourceX;
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("增加").append(var2.sourceX).append("点仙").toString() });
				break;
			case 58:
				StatTables.statBonus[var1.kind][5] += var2.sourceX;
				setScrollText(new String[] { new StringBuffer().append(var1.name).append("增加").append(var2.sourceX).append("点抗").toString() });
				break;
			}
			gameMain.damageBagItem(selectedItemSlot, 1, (byte)22, true);
			// Stats are reloaded so the bonus just added takes effect.
			var1.loadStats();
			break;
		}
		// Every branch ends with the current values clamped to their maximums, and then narrowed
		// back to the field types.
		var1.hpNow = Math.min(var1.hpNow, var1.hpMax);
		var1.speedBase = (short)Math.min(var1.speedBase, var1.atkMax);
		var1.defMax = (byte)Math.min(var1.defMax, var1.statScale);
		actionDone = false;
	}

	private boolean drawProgress(int var1, int var2, String var3, int var4)
	{
		boolean var5 = false;
		// index advances 2 per call, so the bar fills after 40 calls. It is not reset here, so the
		// caller must reset it before the next use.
		if ((index += 2) >= 80)
		{
			var5 = true;
		}
		else
		{
			drawFrame(var1 + 50, var2 + 137, 140, 46, 0X443E, 0XE5D56F, var4);
			SceneRenderer.queueTextOutlined((byte)4, var3, var1 + 120, var2 + 137 + 3 + 10, 33, 0, 0X33FF33, var4);
			SceneRenderer.queueImageRegion(270, var1 + 50 + 70 - 42, var2 + 137 + 3 + 10 + 20 + 5, 0, 0, 84, 11, 36, (byte)0, var4);
			// (index * 80) / 80 equals index, so the bar is index pixels wide and capped at 80.
			SceneRenderer.queueImageRegion(270, var1 + 50 + 70 - 40, var2 + 137 + 3 + 10 + 20 + 3, 0, 11, Math.min(80, (index * 80) / 80), 7, 36, (byte)0, var4);
		}
		return var5;
	}

	// Reads a save slot; with restore set, the whole game state is loaded from it.
	private static boolean loadSlot(int slot, boolean restore)
	{
		openRecordStore();
		try
		{
			// Slot n is stored in record n + 1, so slot 0 reads record 1.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(archive.readRecord(slot + 1));
			DataInputStream dataStream = new DataInputStream(byteStream);
			// The header length comes from the array already allocated for this slot, not from the
			// record, so it must match what the writer emitted.
			for (int i = 0; i < slotHeaders[slot].length; i++)
			{
				slotHeaders[slot][i] = dataStream.readByte();
			}
			// The key and value arrays share one signed byte count. A stored value above 127 comes
			// back negative and fails the array allocation.
			byte count = dataStream.readByte();
			slotKeys[slot] = new byte[count];
			slotValues[slot] = new byte[count];
			for (int i = 0; i < slotKeys[slot].length; i++)
			{
				slotKeys[slot][i] = dataStream.readByte();
			}
			for (int i = 0; i < slotValues[slot].length; i++)
			{
				slotValues[slot][i] = dataStream.readByte();
			}
			if (restore)
			{
				// an empty slot starts a new game instead
				if (slotHeaders[slot][1] == 0)
				{
					gameMain.initNewGame();
					byteStream.close();
					dataStream.close();
					archive.close();
					return false;
				}
				// Everything from here on must be read in exactly the order it was written.
				// Adding, removing or resizing any field shifts every field after it.
				WorldState.eventFlags = new byte[300];
				for (int i = 0; i < 300; i++)
				{
					WorldState.eventFlags[i] = dataStream.readByte();
				}
				int[] dimensions = new int[] { 10, 3 };
				WorldState.markers = (short[][])Array.newInstance(short.class, dimensions);
				for (int i = 0; i < 10; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						WorldState.markers[i][j] = dataStream.readShort();
					}
				}
				savedChapter = dataStream.readByte();
				GameMain.targetX = dataStream.readShort();
				GameMain.targetY = dataStream.readShort();
				GameMain.targetDir = dataStream.readShort();
				GameMain.forceMove = dataStream.readBoolean();
				GameMain.activeIndex = dataStream.readByte();
				savedMapId = dataStream.readByte();
				GameMain.stage = dataStream.readByte();
				pendingScore = dataStream.readShort();
				MapScene.bannerX = dataStream.readShort();
				MapScene.bannerY = dataStream.readShort();
				MapScene.bannerId = dataStream.readByte();
				GameMain.gold = dataStream.readInt();
				for (int i = 0; i < GameMain.bag.length; i++)
				{
					for (int j = 0; j < GameMain.bag[i].length; j++)
					{
						GameMain.bag[i][j] = dataStream.readByte();
					}
				}
				for (int i = 0; i < GameMain.inventorySlots.length; i++)
				{
					GameMain.inventorySlots[i] = dataStream.readByte();
				}
				// Party size is read from the stream, so the number of party entries that follow
				// depends on this byte.
				GameMain.partyIndices = new byte[dataStream.readByte()];
				for (int i = 0; i < GameMain.partyIndices.length; i++)
				{
					GameMain.partyIndices[i] = dataStream.readByte();
				}
				for (int i = 0; i < StatTables.statBonus.length; i++)
				{
					for (int j = 0; j < StatTables.statBonus[i].length; j++)
					{
						StatTables.statBonus[i][j] = dataStream.readShort();
					}
				}
				// Only the first three fighters are restored.
				for (int i = 0; i < 3; i++)
				{
					GameMain.fighters[i].level = dataStream.readByte();
					GameMain.fighters[i].hpNow = dataStream.readShort();
					GameMain.fighters[i].speedBase = dataStream.readShort();
					GameMain.fighters[i].defMax = dataStream.readByte();
					GameMain.fighters[i].moveBase = dataStream.readInt();
					for (int j = 0; j < GameMain.fighters[i].sprites.length; j++)
					{
						for (int k = 0; k < GameMain.fighters[i].sprites[j].length; k++)
						{
							GameMain.fighters[i].sprites[j][k] = dataStream.readByte();
						}
					}
					byte frameCount = dataStream.readByte();
					// A zero frame count keeps the fighter's existing frame table unchanged.
					if (frameCount != 0)
					{
						GameMain.fighters[i].frameTable = new byte[frameCount];
						for (int j = 0; j < GameMain.fighters[i].frameTable.length; j++)
						{
							GameMain.fighters[i].frameTable[j] = dataStream.readByte();
						}
					}
				}
			}
			byteStream.close();
			dataStream.close();
			archive.close();
			return true;
		}
		catch (Exception ex)
		{
			// Any read error returns false. Fields assigned before the failure keep their newly
			// loaded values.
			ex.printStackTrace();
			return false;
		}
	}

	private static void clearScreen()
	{
		SceneRenderer.queueLine((byte)1, MapScene.viewX, MapScene.viewY, 240, 320, true, 20, 0, 0);
	}

	private void drawMainMenu()
	{
		drawBackground(MapScene.viewX - 60, MapScene.viewY + 50);
		MapScene.setView(0, 0);
		SceneRenderer.queueImage(190, MapScene.viewX, MapScene.viewY, 20, (byte)0, 0);
		// The lookup table has 7 entries, so index must stay within 0 to 6 here.
		SceneRenderer.queueImageRegion(175, 90, 298, 0, (new byte[] { 0, 1, 2, 3, 4, 5, 6 })[index] * 12, 64, 12, 36, (byte)0, 10);
		drawArrow(83, 292, 3, 9);
		drawArrow(157, 292, 1, 9);
	}

	// Bag slot holding the item needed to extract an enchantment, or -1.
	private static int findSoulOrbSlot()
	{
		for (int i = 0; i < GameMain.bag.length; i++)
		{
			byte count = GameMain.bag[i][0];
			byte itemId = GameMain.bag[i][2];
			if (count != 0 && GameMain.items[itemId].group == 2 && GameMain.items[itemId].effectType == 13)
			{
				return i;
			}
		}
		return -1;
	}

	private boolean canExtractEnchant()
	{
		boolean result = false;
		// An equipped slot whose byte 2 is zero is rejected before the bag is searched.
		if (GameMain.fighters[GameMain.partyIndices[GameMain.partyCursor]].sprites[equipSlot][2] == 0)
		{
			setScrollText(new String[] { "\u88C5\u5907\u4E0A\u6CA1\u6709\u9644\u9B42" });
		}
		else if (findSoulOrbSlot() == -1)
		{
			setScrollText(new String[] { "\u7F3A\u5C11\u593A\u9B42\u73E0" });
		}
		else
		{
			result = true;
		}
		return result;
	}
}
