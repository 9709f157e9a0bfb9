import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameScreen extends com.a.a.d.b
{		
	static GameMain game;
	static byte fadeStep;
	static boolean gameStarted;
	public static byte scrollStep;
	public static String[] helpLines;
	public static boolean autoMode;
	static com.a.a.f.b archive;
	public static int lineHeight = GameScreen.font.getHeight();
	static byte state = -4;
	static int index = 0;	
	static byte maxHp;
	static int cacheSize;
	static byte[] bufferBytes;
	static byte tier;
	byte[] eligibleSlots;
	byte[][] itemRows;
	byte confirmIndex;
	byte skillIndex;
	byte equipSlot;
	byte listIndex;
	String pendingText;

	private void drawEquipment(int x, int y, Creature enm)
	{
		drawBackground();
		drawFrame(x + 32, y + 58, 176, 204, 0x443e, 0xe5d56f, 0);
		drawPanel(x + 32 + 4, y + 58 + 24, 168, 70, 1);
		drawPanel(x + 32 + 4, y + 58 + 96, 168, 92, 1);
		drawHighlight(x + 32 + 9, y + 58 + 122, 1);
		drawBanner(y + 58 + 3, 2, 2);

		drawRoleBadge(x + 32 + 9, y + 58 + 36, enm, 1);
		
		for (int i = 0; i < enm.sprites.length; ++i)
		{						
			byte t = enm.sprites[i][0];
			byte lv = enm.sprites[i][1];			
			String name = GameMain.equipments[t].name;
			if(lv == 0)				
			{		
				switch(t)
				{
					case 0 :	name = "青锋剑";	break;
					case 3 : name = "牛皮铠";	break;
					case 6	:	name = "硬革靴";	break;
				}				
			}
			
			SceneRenderer.queueImageRegion(64, x + 32 + 66, y + 58 + 28 + i * 22, i * 18, 0, 18, 18, 20, (byte)0, 1);			
			SceneRenderer.queueRect((byte)0, x + 32 + 86, y + 58 + 28 + i * 22, 82, 18, 4, 4, true, 20, equipSlot == i ? 0x443e : 0xc3b34f, 1);
			SceneRenderer.queueText((byte)4, name, x + 32 + 88, y + 58 + 37 + i * 22 + lineHeight / 2, 36, equipSlot == i ? 0xe5d56f : 0x752d11, 1);			
						
			// This mark uses the same checks infuseSoul depends on: enough moveBase for the level
			// and a matching bag item.
			if(tier > 1 && enm.moveBase >= getExpForLevel(lv) && findSlotByType(lv) != -1)
			{
				drawRank(x + 32 + 152, y + 58 + 45 + i * 22, 2);
			}
		}
				
		if(state == 21 || state == 30 || state == 50 || state == 51)
		{
			int tx = x + 32 + 9, ty = y + 58 + 122;
			byte[] tmp = enm.sprites[equipSlot];
			if(tmp != null)
			{							
				byte t = tmp[0];
				byte lv = tmp[1];
				byte soulSlot = tmp[2];
				String name = GameMain.equipments[t].name;
				if(lv == 0)
				{		
					switch(t)
					{
						case 0 :	name = "青锋剑";	break;
						case 3 : name = "牛皮铠";	break;
						case 6	:	name = "硬革靴";	break;
					}				
				}	
				
				SceneRenderer.queueText((byte)4, name, tx + 3, ty + 11 + lineHeight / 2, 36, 0x752d11, 1);
				
				SceneRenderer.queueImageRegion(272, tx + 102, ty + 4, 13, 52, 13, 13, 20, (byte)0, 1);
				// Levels are stored from zero, so one is added for display.
				SceneRenderer.queueNumber(lv + 1, 285, tx + 85, ty + 16, 8, 10, 0, 1, 1);
				
				// Only groups 0, 1 and 2 show stats. Any other group draws nothing here.
				switch(GameMain.equipments[t].group)
				{								
					case 0:										
						drawBadge(tx + 3, ty + 25, 4, 50, 
								GameMain.calcDamage(GameMain.equipments[t].angle, GameMain.equipments[t].priority, lv),
								1);
						drawBadge(tx + 83, ty + 25, 6, 50, 
								GameMain.calcDamage(GameMain.equipments[t].offsetX, GameMain.equipments[t].align, lv),
								1);										
								
						SceneRenderer.queueText((byte)4, GameMain.describeItemEffect(soulSlot), tx + 3, ty + 51 + lineHeight / 2, 36, 0x0f41b2, 1);
					break;
					
					case 1:														
						drawBadge(tx + 3, ty + 25, 5, 50, 
								GameMain.calcDamage(GameMain.equipments[t].timer, GameMain.equipments[t].mode, lv),
								1);
						drawBadge(tx + 83, ty + 25, 7, 50, 
								GameMain.calcDamage(GameMain.equipments[t].offsetY, GameMain.equipments[t].flip, lv),
								1);										
								
						SceneRenderer.queueText((byte)4, GameMain.describeItemEffect(soulSlot), tx + 3, ty + 51 + lineHeight / 2, 36, 0x0f41b2, 1);
					break;
					
					case 2:										
						drawBadge(tx + 3, ty + 25, 1, 50, 
								GameMain.calcDamage(GameMain.equipments[t].width, GameMain.equipments[t].visible, lv),
								1);
						drawBadge(tx + 83, ty + 25, 2, 50, 
								GameMain.calcDamage(GameMain.equipments[t].height, GameMain.equipments[t].layer, lv),
								1);										
								
						SceneRenderer.queueText((byte)4, GameMain.describeItemEffect(soulSlot), tx + 3, ty + 51 + lineHeight / 2, 36, 0x0f41b2, 1);
					break;
				}
			}
			if(GameMain.partyIndices.length > 1)
			{
				drawSelector(x + 32 + 7, y + 58 + 60, 3, 1);
				drawSelector(x + 32 + 62, y + 58 + 60, 1, 1);
			}
		}
		
		for (int i = 0; i < 6; ++i)		
			SceneRenderer.queueImage(278, x + 32 + 24 + i * 22, y + 58 + 100, 20, (byte)0, 1);				
		
		drawCorners(x + 32 + 65, y + 58 + 27 + equipSlot * 22, 104, 20, 2, (state == 21));
		if(state == 29)
		{
			// collectSoulItems leaves itemRows null when no soul qualifies, so this branch must
			// return before any indexing.
			if(itemRows == null)
			{
				drawCorners(x + 32 + 24 + listIndex % 6 * 22, y + 58 + 100, 18, 18, 2, true);
				SceneRenderer.queueText((byte)4, "没有合适的魂", x + 32 + 9 + 3, y + 58 + 122 + 11 + lineHeight / 2, 
						36, 0x752d11, 1);	
				return;
			}
			// listIndex / 6 * 6 is the first entry of the current page of six. For example,
			// listIndex 8 shows entries 6 to 11 with the cursor in column 2.
			for(int i = listIndex / 6 * 6; i < Math.min(itemRows.length, listIndex / 6 * 6 + 6); ++i)
			{
				int gd = GameMain.items[itemRows[i][2]].flags;
				SceneRenderer.queueImageRegion(169, x + 32 + 24 + 1 + (i - listIndex / 6 * 6) * 22, y + 58 + 100 + 1, 
						gd * 16, 0, 16, 16, 20, (byte)0, 1);
			}			
			
			drawItemInfo(x + 32 + 9, y + 58 + 122, itemRows[listIndex], 1);
			
			drawCorners(x + 32 + 24 + listIndex % 6 * 22, y + 58 + 100, 18, 18, 2, true);
			
			if(listIndex / 6 * 6 != 0)
			{
				drawSelector(x + 32 + 14, y + 58 + 109, 3, 1);
			}
			if(itemRows.length > listIndex / 6 * 6 + 6)
			{
				drawSelector(x + 32 + 162, y + 58 + 109, 1, 1);
			}
		}
		
		drawArrows(0, 1, true);
	}
			
	private void attachSoul(int x, int y, Creature enm, int offset)
	{
		if(canTargetText(x, y, "附魂中", 10))
		{
			// The soul id is read from itemRows before the bag item is consumed, while listIndex
			// still matches the old list.
			enm.sprites[equipSlot][2] = itemRows[listIndex][2];			
			
			int index = eligibleSlots[listIndex];
			GameMain.damageBagItem(index, 1, (byte)21, true);
						
			enm.loadStats();									
			
			// The bag has changed, so itemRows and eligibleSlots are rebuilt. listIndex goes back
			// to 0 so it cannot point past the shorter list.
			collectSoulItems();
			listIndex = 0;								
			setScrollText(new String[]{"附魂成功！","装备属性得到加强！"});
			setState((byte)21);				
		}		
	}
	
	private static void drawArrows(int dist, int max, boolean type)
	{
		final byte conds[][] = 
		{
			{0, 0, 23, 11},
			{0, 11, 23, 11},
			{0, 22, 23, 11}
		};
		
		final int conds2[][] =
		{
			{1, 319, 216, 319},
			{34, 260, 183, 260}
		};
		
		//cond2 : x, py, x2, py2		
		if(dist != -1)
		{
			SceneRenderer.queueImageFromData(266, conds2[type ? 1 : 0][0] + MapScene.scrollX, 
					conds2[type ? 1 : 0][1] + MapScene.scrollY, conds[dist], 36, (byte)0, 9999);
		}
		// Passing -1 for either argument skips that arrow.
		if(max != -1)
		{
			SceneRenderer.queueImageFromData(266, conds2[type ? 1 : 0][2] + MapScene.scrollX,
					conds2[!type ? 0 : 1][3] + MapScene.scrollY, conds[max], 36, (byte)0, 9999);
		}
	}

	private void updateLoading(com.a.a.d.h g, int status)
	{		
		switch (status)
		{
			case -5 :
			
				// index counts frames. Data loads on frame 1, the store is prepared on frame 2,
				// and the loading text shows until frame 15.
				if(index == 1)
				{										
					game.loadSprites();					
					game.loadFighters();	
					game.loadEquipment();
					game.loadItems();					
					game.loadSkills();
					GameMain.loadTasks();					
					game.finishLoading();	
				}		
			
				if(index == 2)
				{					
					openRecordStore();					
					try
					{
						// When archive.aV() is not positive, three blocks are written in order:
						// two four-byte zero blocks, then bufferBytes.
						if(archive.aV() <= 0)
						{										
							byte[] cache = new byte[]{0, 0, 0, 0};										
							archive.e(cache, 0, cache.length);		
							archive.e(cache, 0, cache.length);
							archive.e(bufferBytes, 0, bufferBytes.length);
							
							archive.aU();
						}	
					}
					catch(Exception e){}
					loadSlot(0, false);										
					loadSlot(1, false);
					
					openRecordStore();
					
					try
					{
						// bufferBytes is filled from entry 3, and saveRecords writes the same
						// entry with archive.a(3, …). Both sides rely on the same length of
						// bufferBytes.
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(archive.E(3)));
						dis.read(bufferBytes);	
						dis.close();
					}
					catch(com.a.a.f.a e)
					{
						try
						{
							archive.e(bufferBytes, 0, bufferBytes.length);
						}
						catch(com.a.a.f.c _e)
						{
							System.out.println("readSmsDB addRecord error!");
						}
					}	
					catch(Exception e){}finally
					{
						closeRecordStore();
					}
					
					SceneRenderer.getImage(170);
				}						
				
				if(++index < 15)
				{
					fillScreen(g, 0);
					SceneRenderer.queueText((byte)4, "加载中", 120, 160, 33, 0xffffff, 10);
				}
				else
				{
					handleKey(48);
				}
			break;
			
			case -3 :
				fillScreen(g, 0xffffff);
			break;
			
			case -2 :
				fillScreen(g, 0xffffff);				
				if(++index < 20)
				{					
					g.a(SceneRenderer.getImage(261), 120, 160, 3);
				}
				else
				{
					handleKey(48);
				}
			break;
			
			case -1 :				
				if(++index < 30)
				{
					fillScreen(g, 0xffffff);				
					g.a(SceneRenderer.getImage(24), 120, 160, 3);
				}
				else
				{
					handleKey(48);
				}
			break;
		}
	}
	
	private void infuseSoul(Creature enm, int x, int y, int offset)
	{		
		// The cost and the bag slot are both taken from the level before the increment below.
		// Reading them afterwards would charge and consume for the next level.
		byte blvl = enm.sprites[equipSlot][1];
		int rexp = getExpForLevel(blvl);		
				
		if(canTargetText(x, y, "注灵中", 10))
		{												
			final int gs = findSlotByType(blvl);
			GameMain.damageBagItem(gs, 1, (byte)21, false);
			
			enm.moveBase -= rexp;	
			enm.sprites[equipSlot][1]++;
			// Raising the level clears any attached soul.
			enm.sprites[equipSlot][2] = 0;
			
			enm.loadStats();		
									
			setScrollText(new String[]{"注灵成功！","装备属性得到加强！"});			
			setState((byte)21);							
		}
	}
	
	public static void setScrollText(String[] text)
	{			
		// New text is dropped while a message is still scrolling. showMessages has no such guard.
		if(!autoMode)
		{
			scrollStep = 0;
			helpLines = text;
			autoMode = true;
		}
	}
	
	public static String[] splitText(String text, int max)
	{						
		// The count is a rounded-up division, cast to byte, so it must stay at or below 127. For
		// example, 23 characters with max 11 give 2 + 1 = 3 lines of 11, 11 and 1 characters.
		// Empty text gives an empty array.
		String[] ret = new String[(byte)(text.length() / max + (text.length() % max == 0 ? 0 : 1))];
		for(int i = 0; i < ret.length; ++i)
		{
			ret[i] = text.substring(i * max, Math.min(i * max + max, text.length()));
		}
		
		return ret;
	}
	
	private void collectSoulItems()
	{			
		itemRows = null;
		eligibleSlots = null;
		
		for (int i = 0; i < GameMain.bag.length; ++i)
		{	
			// Only entries with a non-zero first byte, a second byte of 1, item group 2 and row
			// other than 13 are listed. eligibleSlots holds each entry's bag index, in parallel
			// with itemRows.
			if(GameMain.bag[i][0] != 0 && GameMain.bag[i][1] == 1)
			{						
				if(GameMain.items[GameMain.bag[i][2]].group == 2 
						&& GameMain.items[GameMain.bag[i][2]].row != 13)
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
		
		String[] lines = new String[]{"辛苦了", "感谢使用！", "敬请期待下一部！"};
		for (int i = 0; i < lines.length; ++i)
		{
			SceneRenderer.queueText((byte)4, lines[i], 120, (i) * 20 + 130, 33, 0xffffff, 20);
		}
				
		if(++index >= 30)
		{
			setState((byte)17);
		}
		
	}

	private void drawContinue()
	{				
		if(!game.runStep())			
		{
			MapScene.resetScroll(0, 0);
			if(game.phase == 1)
			{
				// The bound grows with tier, so later entries of hintTexts only come into range at
				// higher tiers.
				pendingText = hintTexts[GameMain.nextInt(hintTexts.length - 5 + tier)];												
			}
			else
			{
				String[] lines = splitText(pendingText, 11);
				for (int i = 0; i < lines.length; ++i)
				{
					SceneRenderer.queueText((byte)4, lines[i], 120, (i) * 20 + 30, 33, 0xfff8a9, 3);
				}
			}
			
			SceneRenderer.queueImageRegion(173, 60, 250, 0, 0, 120, 30, 20, (byte)0, 3);
			// The bar fills in proportion to phase out of 40. For example, phase 20 draws 38 of 76
			// pixels.
			SceneRenderer.queueImageRegion(173, 82, 260, 22, 30, 76 * game.phase / 40, 10, 20, (byte)0, 3);
		}
		else
		{
			if(gameStarted)
			{			
				// The story text is shown only on the first start at stage 0. Clearing gameStarted
				// and phase sends the next completion to state 12.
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
			
			// The camera is centred on the active NPC, clamped to the view.
			MapScene.scrollX = GameMain.view.clampX(GameMain.npcs[GameMain.activeIndex].x + 8);
			MapScene.scrollY = GameMain.view.clampY(GameMain.npcs[GameMain.activeIndex].y - 8);				
		}
	}
	
	
	private static void drawFadeIn()
	{		
		// For nine frames each maxHp cell shows a square growing by 2 pixels a side from its
		// centre. After that the whole screen is covered and the next state is chosen.
		if(index <= 8)
		{
			for (int y = 0; y < 320 / maxHp + 1; ++y)
				for (int x = 0; x < 240 / maxHp + 1; ++x)
					SceneRenderer.queueLine((byte)1, 
							MapScene.scrollX + maxHp * x + maxHp / 2 - index, MapScene.scrollY + maxHp * y + maxHp / 2 - index, index * 2, index * 2, 
							true, 20, 0, 9999);
		}
		else
		{					
			SceneRenderer.queueLine((byte)1, 
					MapScene.scrollX, MapScene.scrollY, 240, 320, 
					true, 20, 0, 9999);
			
			if(GameMain.exitRequested)
			{
				setState((byte)15);
			}
			else if(GameMain.loadedFlag)
			{
				if(BattleScene.hideLevels)
				{
					GameMain.syncFighterStats();	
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
		++index;
	}
	
	static boolean fadeTransition()
	{
		// There is one column per maxHp pixels across the 240-pixel width, plus one. maxHp must
		// not be zero. Column i starts shrinking i steps after column 0, and its width falls by 3
		// per step from 12.
		byte splitNum = (byte)(240 / maxHp + 1);				
		int increase = 3;
		if(fadeStep <= maxHp / increase + splitNum)
		{
			for(int i = 0; i < splitNum; ++i)
			{
				if(fadeStep >= i)
				{										
					SceneRenderer.queueLine((byte)1, (fadeStep - i) * increase + maxHp * i + MapScene.scrollX,
							MapScene.scrollY, Math.max(0, 12 - 3 * (fadeStep - i)), 320, true, 20, 0, 9999);
				}
				else
				{
					SceneRenderer.queueLine((byte)1, maxHp * i + MapScene.scrollX, MapScene.scrollY, maxHp, 320, true, 20, 0, 9999);
				}
			}							
			++fadeStep;
		}
		else
		{
			// The method returns true exactly once when the sweep ends. fadeStep is reset here so
			// the next transition starts from the first column.
			fadeStep = 0;
			GameMain.showOverlay = false;
			return true;
		}
		
		return false;
	}
	
	private void drawScroll()
	{						
		if(helpLines == null) return;
		
		int lineCount = helpLines.length;
		int h = 4 + lineCount * 20, ty = 0;
		// These are horizontal offsets per step: the panel slides in from the right, holds at 0,
		// then leaves to the left. The message ends when the step reaches the last index, 15.
		int[] stp = new int[]{120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240};
		
		drawPanel(stp[Math.min(scrollStep, stp.length - 1)] + MapScene.scrollX, 
				160 - h / 2 + MapScene.scrollY, 240, h, 9999);
		for(int i = 0; i < lineCount; ++i)
		{			
			ty = 12 + i * 20;
			SceneRenderer.queueText((byte)4, helpLines[i], 
					120 + stp[Math.min(scrollStep, stp.length - 1)] + MapScene.scrollX, 
					160 - h / 2 + ty + MapScene.scrollY, 33, 0x000000, 9999);
		}
		
		if(state == 40)
		{
			// In state 40 the slide stops at step 4, where the offset is 0 and the panel is
			// centred. The slide goes on only once scrollStep has moved past 4.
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
		
		if(scrollStep >= stp.length - 1)
		{
			scrollStep = 0;
			autoMode = false;
			if(state == 40)
			{
				setState(GameMain.loadedFlag ? (byte)18 : (byte)7);
			}
		}
	}
	
	private static void openRecordStore()
	{
		try
		{
			archive = com.a.a.f.b.b("sg_jlqy", true);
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
			archive.aU();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveRecords()
	{											
		openRecordStore();		

		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bais);
		
		try
		{
			dos.write(bufferBytes);						
			byte[] ret = bais.toByteArray();
			archive.a(3, ret, 0, ret.length);
			
			bais.close();
			dos.close();
		}
		catch(com.a.a.f.a e)
		{
			try
			{
				archive.e(bufferBytes, 0, bufferBytes.length);
			}
			catch(com.a.a.f.c _e)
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
		switch(cacheSize)
		{
			case 0 :
				// Case 0 lowers the level of the first three equipment slots of the lead member by
				// one and reloads the stats.
				GameMain.party[0].sprites[0][1]--;
				GameMain.party[0].sprites[1][1]--;
				GameMain.party[0].sprites[2][1]--;
				GameMain.party[0].loadStats();
				setState((byte)7);
			break;
			
			case 1 :
				setState((byte)7);
			break;
			
			case 9 :
				if(GameMain.loadedFlag)
				{
					setState((byte)18);
					game.battle.changeState((byte)12);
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
	
	private void flushSprites(com.a.a.d.h g)
	{
		// insertion sort of the queued draw calls by depth
		for (int i = 1; i < SceneRenderer.queueCount; ++i)
		{
			if(SceneRenderer.depth[SceneRenderer.queueOrder[i]] < SceneRenderer.depth[SceneRenderer.queueOrder[i - 1]])
			{				
				int temp = SceneRenderer.queueOrder[i];
				int j = i - 1;
				// The loop shifts with a strict less-than, so draw calls of equal depth keep their
				// queue order. Later-queued calls at the same depth therefore still draw on top.
				do
				{
					SceneRenderer.queueOrder[j + 1] = SceneRenderer.queueOrder[j];
				}while(--j >= 0 && SceneRenderer.depth[temp] < SceneRenderer.depth[SceneRenderer.queueOrder[j]]);
				SceneRenderer.queueOrder[j + 1] = temp;
			}
		}
		
		for (int i = 0; i < SceneRenderer.queueCount; ++i)
		{								
			SceneRenderer.renderQueued(g, SceneRenderer.queueOrder[i]);
		}
		
		SceneRenderer.queueCount = 0;
	}
	
	private void drawTabs(int x, int y, int type, int cond, int layer)
	{
		for (int i = 0; i < 2; ++i)
		{
			drawOutline(x + 85 + i * 40, y, layer);
		}
		SceneRenderer.queueLine((byte)1, x + 85 + 2 + confirmIndex * 40, y + 2, 26, 14, true, 20, 0xf5fb, layer);			

		// cond swaps which tab uses row 0 or row 33 of image 281. The highlight moves 40 pixels
		// per confirmIndex.
		SceneRenderer.queueImageRegion(281, x + 85 + 3, y + 3, 0, cond == 0 ? 33 : 0, 23, 11, 20, (byte)0, layer);
		SceneRenderer.queueImageRegion(281, x + 85 + 3 + 40, y + 3, 0, cond == 0 ? 0 : 33, 23, 11, 20, (byte)0, layer);
		
	}
	
	private void absorbSoul(int x, int y, Creature enm, int offset)
	{
		if(canTargetText(x, y, "夺魂中", 10))
		{
			int index = findSoulPearlIndex();
			GameMain.damageBagItem(index, 1, (byte)21, false);
									
			// The soul id is copied into the bag and the message before the slot is cleared to 0.
			GameMain.addToBag(new byte[]{1, 1, enm.sprites[equipSlot][2]}, GameMain.bag);
			setScrollText(new String[]{"得到" + GameMain.items[enm.sprites[equipSlot][2]].name + "X1"});
			enm.sprites[equipSlot][2] = 0;
			
			enm.loadStats();						
			setState((byte)21);		
		}
	}
	
	private void tryLevelUp(Creature enm, int x, int y, int offset)
	{		
		if(canTargetText(x, y, "升级中", 10))
		{
			if(enm.level < Creature.DEFAULT_HEIGHT)
			{
				enm.moveBase -= enm.levelSkill;	
				enm.level++;
				// The level never exceeds Creature.DEFAULT_HEIGHT.
				enm.level = (byte)Math.min(enm.level, Creature.DEFAULT_HEIGHT);
				
				// pickSkill is called again below and must return the same index both times.
				if(GameMain.pickSkill(enm) != -1)
				{
					final byte index = GameMain.pickSkill(enm);
					GameMain.grantSkill(enm, index);						
					setScrollText(new String[]{enm.name + "提升到" + enm.level + "级", enm.name + "学会" + GameMain.skills[index].name});
					for(int i = 0; i < enm.frameTable.length; ++i)
					{
						System.out.println(i + " : " + enm.frameTable[i]);
					}
				}	
				else
				{
					setScrollText(new String[]{enm.name + "提升到" + enm.level + "级"});
				}
				
				// Stats are reloaded before hpNow is refilled, so it takes the new hpMax.
				enm.loadStats();
				enm.hpNow = enm.hpMax;		
				enm.speedBase = enm.atkMax;																				
				setState((byte)25);
			}									
			else
			{
				queueSlot(1);
			}
		}		
	}

	public static void showMessages(String[] msg)
	{
		scrollStep = 0;
		helpLines = msg;
		setState((byte)40);
	}

	private static void drawBar(int x, int y, int cur, int total, int layer)
	{
		// total must be at least 2, or this divides by zero. The last position is pinned to 68
		// because the step truncates. For example, total 6 gives a step of 13, and 5 * 13 = 65
		// would stop short of the end.
		int step = 68 / (total - 1);
		int end = cur == total - 1 ? 68 : step * cur;
		
		SceneRenderer.queueLine((byte)1, x, y, 3, 80, true, 20, 0x443e, layer);
		SceneRenderer.queueLine((byte)1, x, y + end, 3, 12, true, 20, 0xffcc, layer);
	}
	
	private void showTrainingInfo(Creature enm, int x, int y, int offset)
	{
		int cost = GameMain.skills[enm.frameTable[skillIndex]].trainCost;
		String name = GameMain.skills[enm.frameTable[skillIndex]].name;
		String[] desc = splitText(GameMain.skills[enm.frameTable[skillIndex] + 1].description, 9);
		int count = desc.length;
		
		String[] lines = new String[count + 3];
		lines[0] = "修炼【" + name + "】";
		for(int i = 0; i < desc.length; ++i)
		{
			lines[i + 1] = desc[i];
		}
		lines[count + 1] = "需要修为";
		lines[count + 2] = cost + "点";
		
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
		
		showColoredLines(x, y, lines, colors, 1);
	}
	
}
