import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import com.game.engine.storage.SaveStore;

public final class GameScreen extends EffectQueue
{
    static GameMain game;
    public static String message;
    static int pageCount;
    static byte pageIndex;
    static short pendingScore;
    static String[] items;
    static char[] itemColors;
    static SaveStore archive;
    public static int lineHeight = GameScreen.font.getHeight();
    static byte backState = -4;
    static int index = 0;
    static int layoutHeight = 210;
    /**
     * Eight 6x5 frames laid side by side in one strip of image 170.
     */
    static byte[][] buttonRects = {{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5}, {30, 0, 6, 5},
            {36, 0, 6, 5}, {42, 0, 6, 5}};
    static short[][] gridValues;
    static int gridOffset;
    static byte[][] archiveDates;
    static byte[][] archiveRoles;
    static byte[][] archiveLevels;
    static int cacheSize;
    static byte[] bufferBytes;
    static byte borderWidth;
    static byte tier;
    byte cellIndex;
    byte actionIndex;
    byte actionCount;
    boolean actionPending;
    String[] actionNames;
    byte optionIndex;
    int[] optionIds;
    boolean atLastItem;
    Calendar calendar;
    byte clockPhase;

    String[] mainMenuItems = {"继续游戏", "保存游戏", "游戏帮助", "游戏设置", "回主菜单"};
    int COLS = 6;
    String[] volumeLabels = {"音量"};

    private static void drawCredits(int x, int y)
    {
        SceneRenderer.fillRect((byte) 1, x, y, 240, 320, true, 20, 0, 0);
        SceneRenderer.fillRect((byte) 1, x, y, 240, 30, true, 20, 0, 10);
        SceneRenderer.fillRect((byte) 1, x, y + 320 - 30, 240, 30, true, 20, 0, 10);
        // Distance that moves the last line fully past the top edge. At two pixels per frame it
        // ends after e / 2 frames; 10 lines give e = 530, so 265 frames.
        final int e = 320 + 20 + splitText(message, 11).length * 19;
        // text scrolls upward by two pixels per frame
        for (int i = 0; i < splitText(message, 11).length; i++)
        {
            SceneRenderer.drawText((byte) 4, splitText(message, 11)[i], 0x78 + MapScene.scrollX, 0x140 + 0x14 + MapScene.scrollY + 0x13 * i - index * 2, 0x21, 0xFFF8A9, 0x02);
        }
        if (++index >= e / 2)
        {
            setState((byte) 7);
        }
        SceneRenderer.drawText((byte) 4, "跳过", x + 12, y + 320 - 10 + lineHeight / 2, 0x24, 0xFFFFFF, 20);
    }

    private void drawMainMenu(int x, int y)
    {
        drawBackground();
        drawOptionList(x, y, mainMenuItems, index, 3);
        drawArrows(0, 1, false);
    }

    private void drawSpiritMenu(int x, int y)
    {
        // Tiers above 2 unlock the two extra soul actions.
        if (tier > 2)
        {
            actionNames = new String[]{"注灵", "附魂", "夺魂", "取消"};
        } else
        {
            actionNames = new String[]{"注灵", "取消"};
        }
        drawOptionList(x, y, actionNames, optionIndex, 10);
    }

    private void drawSlotPanel(int x, int y)
    {
        final int b1 = GameMain.bag[cellIndex][0];
        final int b2 = GameMain.bag[cellIndex][1];
        final int b3 = GameMain.bag[cellIndex][2];
        if (b1 != 0)
        {
            // Three actions only for an occupied second field whose item use mode is 1 or 3,
            // otherwise two. actionCount is the highest selectable index.
            int count = b2 != 0 ? (game.items[b3].useMode == 1 || game.items[b3].useMode == 3) ? 3 : 2 : 2;
            actionCount = (byte) (count - 1);
            // Columns 0 to 3 open the popup to the right of the cell, columns 4 and 5 to the left.
            final int xOff = cellIndex % COLS < 4 ? 45 : -9;
            final int yOff = count == 1 ? 61 : count == 2 ? 52 : 43;
            int px = xOff + (x + 32) + cellIndex % COLS * 22;
            int py = yOff + y + 58;
            for (int k = 0; k < count; k++)
            {
                drawOutline(px, py + k * 18, 10);
            }
            SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9, 0, 0, 23, 11, 20, (byte) 0, 11);
            if (count == 2)
            {
                SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9 + 18, 0, 22, 23, 11, 20, (byte) 0, 11);
            } else if (count == 3)
            {
                SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9 + 18, 0, 11, 23, 11, 20, (byte) 0, 11);
                SceneRenderer.queueImageRegion(281, px - 11 + 15, py - 5 + 9 + 36, 0, 22, 23, 11, 20, (byte) 0, 11);
            }
            SceneRenderer.fillRect((byte) 1, px + 2, actionIndex * 18 + py + 2, 26, 14, true, 20, 0xF5FB, 10);
        } else
        {
            setState(backState);
        }
    }

    static void drawSlideIn(int x, int y)
    {
        final int pw = 80;
        final int w = SceneRenderer.getImage(171).getWidth();
        final int h = SceneRenderer.getImage(171).getHeight();
        // layoutHeight counts down once per call and is never reset here. The image slides left
        // until x + 110, is then cropped from its left side, and stops once the whole width is
        // cropped.
        if (--layoutHeight > 0x6e - w)
        {
            SceneRenderer.queueImageRegion(171, x + (layoutHeight >= 0x6e ? layoutHeight : 0x6e), y, Math.min(w, layoutHeight >= 0x6e ? 0 : 0x6e - layoutHeight),
                    0, 0xbe - layoutHeight < pw ? 0xbe - layoutHeight : pw, h, 20, (byte) 0, 4800);
        }
    }

    public static int findSlotByType(int type)
    {
        boolean found = false;
        int i;
        for (i = 0; i < GameMain.bag.length; i++)
        {
            final int b1 = GameMain.bag[i][0];
            final int b3 = GameMain.bag[i][2];
            if (b1 != 0 && game.items[b3].category == 3)
            {
                if (game.items[b3].subtype == type)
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
        if (gridOffset == 0)
        {
            for (int i = 0; i < gridValues.length; i++)
            {
                gridValues[i][0] = (short) x;
                gridValues[i][1] = (short) y;
                gridValues[i][2] = (short) game.nextInt(7);
                gridValues[i][3] = (short) (game.nextInt(5) + 1);
                gridValues[i][4] = (short) (120 - game.nextInt(240));
                gridValues[i][5] = (short) (2 - game.nextInt(5));
                // Vertical burst range narrows as horizontal speed grows. With a horizontal speed
                // of 100 the range is 21 values, so this gives -10 to 10.
                gridValues[i][6] = (short) ((120 - Math.abs(gridValues[i][4]) + 1) / 2 - game.nextInt(120 - Math.abs(gridValues[i][4]) + 1));
            }
        } else if (gridOffset < 5)
        {
            for (int i = 0; i < gridValues.length; i++)
            {
                gridValues[i][0] += gridValues[i][4] / 4;
                // Squaring drops the sign, so it is put back by hand; a zero value moves nothing.
                gridValues[i][1] += (gridValues[i][6] > 0 ? 1 : -1) * (gridValues[i][6] * gridValues[i][6]) / 16;
            }
        } else
        {
            for (int i = 0; i < gridValues.length; i++)
            {
                // This net step is drift plus 5 to 10. Drift is at least -2, so particles always
                // move right by 3 or more.
                gridValues[i][0] += gridValues[i][5] + 1 - game.nextInt(3) + 6 + game.nextInt(4);
                gridValues[i][1] += gridValues[i][3];
            }
        }
        if (gridOffset > 0)
        {
            for (int i = 0; i < gridValues.length; i++)
            {
                SceneRenderer.queueImageFromData(170, gridValues[i][0], gridValues[i][1], buttonRects[gridValues[i][2]], 20, (byte) 0, 11);
                // Frames cycle 0 to 6 only. The last strip rectangle is never drawn, matching the
                // 0 to 6 range chosen at spawn.
                if (++gridValues[i][2] >= buttonRects.length - 1)
                {
                    gridValues[i][2] = 0;
                }
            }
        }
        // The bound is redrawn every call, so the burst's lifetime varies from one run to the
        // next.
        if (++gridOffset > game.randomRange(80, 160))
        {
            gridOffset = 0;
        }
    }

    public static int getExpForLevel(int level)
    {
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
            // Levels outside 0 to 9 need no experience.
            default -> 0;
        };
    }

    private void drawSoundSettings(int x, int y)
    {
        drawBackground();
        drawFrame(x, y, 240, 320, 0x443E, 0xE5D56F, 0);
        drawPanel(x + 120 - 50, y + 10, 100, 32, 1);
        drawPanel(x + 8, y + 50, 224, 254, 1);
        SceneRenderer.drawText((byte) 4, "声音设置", x + 120, y + 10 + 16, 0x21, 0, 1);
        for (int i = 0; i < volumeLabels.length; i++)
        {
            SceneRenderer.drawText((byte) 4, volumeLabels[i], x + 20, y + 120 + 4 + i * 30 + (lineHeight / 2), 0x24, 0, 1);
        }
        // Volume 0 shows the off label instead of a percentage.
        SceneRenderer.drawText((byte) 4, Cursor.volume == 0 ? "关闭" : Cursor.volume + "%", x + 120 + 30, y + 120 + 4, 0x21, 0, 1);
        drawSelector(x + 120 + 30 - 35, y + 120 + 4 + index * 30, 3, 1);
        drawSelector(x + 120 + 30 + 35, y + 120 + 4 + index * 30, 1, 1);
        drawArrows(-1, 1, false);
    }

    private void drawItemList(int x, int y)
    {
        final String[] lines = splitText(GameData.texts[pendingScore], 10);
        final StringBuffer buffer = new StringBuffer();
        // Lines are joined with no separator before template expansion and layout.
        for (int i = 0; i < lines.length; i++)
        {
            buffer.append(lines[i]);
        }
        layoutText(expandTemplate(buffer.toString()));
        drawBackground();
        drawFrame(x + 32, y + 58, 176, 204, 0x443E, 0xE5D56F, 0);
        drawBanner(y + 58 + 3, 4, 2);
        drawPanel(x + 32 + 4, y + 58 + 24, 168, 164, 1);
        // 7 x 7 characters per page
        pageCount = items.length % 49 == 0 ? items.length / 49 : items.length / 49 + 1;
        final int startIndex = pageIndex * 7 * 7;
        for (int i = startIndex; i < (pageIndex + 1) * 7 * 7 && i < items.length; i++)
        {
            final String s = items[i];
            // startIndex is a multiple of 49, so i % 7 is already the column within the page.
            final int px = x + 32 + 15 + i % 7 * lineHeight;
            final int py = y + 58 + 45 + (i - startIndex) / 7 * lineHeight;
            int color = 0;
            // 'A' draws black and 'B' red. Any other code leaves the text black.
            switch (itemColors[i])
            {
                case 'A' -> color = 0;
                case 'B' -> color = 0xFF0000;
            }
            SceneRenderer.drawText((byte) 4, s, px, py, 0x24, color, 1);
        }
        if (pageIndex != 0)
        {
            drawSelector(x + 32 + 78, y + 58 + 178, 3, 1);
        }
        if (pageIndex != pageCount - 1)
        {
            drawSelector(x + 32 + 98, y + 58 + 178, 1, 1);
        }
        drawArrows(-1, 1, true);
    }

    private boolean saveSlot(int slot)
    {
        boolean result = false;
        calendar = Calendar.getInstance();
        // saving runs as a sequence of steps, one per call
        switch (clockPhase)
        {
            case 0:
            case 1:
                break;
            case 2:
                game.storePosition(game.npcs[game.activeIndex].getX(), game.npcs[game.activeIndex].getY(),
                        game.npcs[game.activeIndex].direction, game.npcs[game.activeIndex].visible);
                // Calendar field 2 is the zero-based month, hence the +1, and field 5 is the day
                // of the month.
                archiveDates[slot][0] = (byte) (calendar.get(2) + 1);
                archiveDates[slot][1] = (byte) calendar.get(5);
                archiveDates[slot][2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                archiveDates[slot][3] = (byte) calendar.get(Calendar.MINUTE);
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
                    // The write order below is the record layout, so any reader must consume
                    // fields in exactly this order. Levels carry no count of their own because
                    // they match the role count written just before them.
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
                    for (int i = 0; i < 300; i++)
                    {
                        dos.writeByte(Config.flags[i]);
                    }
                    for (int i = 0; i < 10; i++)
                    {
                        for (int j = 0; j < 3; j++)
                        {
                            dos.writeShort(Config.counters[i][j]);
                        }
                    }
                    dos.writeByte(tier);
                    dos.writeShort(game.targetX);
                    dos.writeShort(game.targetY);
                    dos.writeShort(game.targetDir);
                    dos.writeBoolean(game.forceMove);
                    dos.writeByte(game.activeIndex);
                    dos.writeByte(borderWidth);
                    dos.writeByte(game.stage);
                    dos.writeShort(pendingScore);
                    dos.writeShort(MapScene.bannerX);
                    dos.writeShort(MapScene.bannerY);
                    dos.writeByte(MapScene.bannerId);
                    dos.writeInt(game.gold);
                    for (int i = 0; i < game.bag.length; i++)
                    {
                        for (int j = 0; j < game.bag[i].length; j++)
                        {
                            dos.writeByte(game.bag[i][j]);
                        }
                    }
                    for (int i = 0; i < game.inventorySlots.length; i++)
                    {
                        dos.writeByte(game.inventorySlots[i]);
                    }
                    dos.writeByte(game.partyIndices.length);
                    for (int i = 0; i < game.partyIndices.length; i++)
                    {
                        dos.writeByte(game.partyIndices[i]);
                    }
                    for (int i = 0; i < GameData.progress.length; i++)
                    {
                        for (int j = 0; j < GameData.progress[i].length; j++)
                        {
                            dos.writeShort(GameData.progress[i][j]);
                        }
                    }
                    for (int i = 0; i < 3; i++)
                    {
                        dos.writeByte(game.fighters[i].level);
                        dos.writeShort(game.fighters[i].hpNow);
                        dos.writeShort(game.fighters[i].speedBase);
                        dos.writeByte(game.fighters[i].defMax);
                        dos.writeInt(game.fighters[i].moveBase);
                        for (int j = 0; j < game.fighters[i].sprites.length; j++)
                        {
                            for (int k = 0; k < game.fighters[i].sprites[j].length; k++)
                            {
                                dos.writeByte(game.fighters[i].sprites[j][k]);
                            }
                        }
                        // A null frame table is stored as length 0 with no entries, so it reads
                        // back as empty. Only fighters 0 to 2 are written.
                        dos.writeByte(game.fighters[i].frameTable == null ? 0 : game.fighters[i].frameTable.length);
                        if (game.fighters[i].frameTable != null)
                        {
                            for (int j = 0; j < game.fighters[i].frameTable.length; j++)
                            {
                                dos.writeByte(game.fighters[i].frameTable[j]);
                            }
                        }
                    }
                    final byte[] bytes = os.toByteArray();
                    os.close();
                    dos.close();
                    // overwrite the slot's record, or add it when it does not exist yet
                    try
                    {
                        archive.setRecord(slot + 1, bytes, 0, bytes.length);
                    } catch (Exception ignored)
                    {
                        archive.addRecord(bytes, 0, bytes.length);
                    }
                    archive.closeStore();
                } catch (Exception e2)
                {
                    e2.printStackTrace();
                    clockPhase = 0;
                    actionPending = false;
                    openDialog(new String[]{"保存出错！"});
                    return result;
                }
                break;
            case 8:
                return true;
        }
        clockPhase++;
        return result;
    }

    public static void queueSlot(int slot)
    {
        // A slot is queued only while its flag is 0. The slot is kept in cacheSize for state 99.
        if (bufferBytes[slot] == 0)
        {
            cacheSize = slot;
            setState((byte) 99);
        }
    }

    private void drawShopMenu(int x, int y)
    {
        SceneRenderer.fillRect((byte) 1, MapScene.scrollX, MapScene.scrollY, 240, 320, true, 20, 0, 0);
        optionIds = new int[]{
            bufferBytes[2] == 0 ? 2 : bufferBytes[4] == 0 ? 4 : 6,
            bufferBytes[3] == 0 ? 3 : bufferBytes[5] == 0 ? 5 : 7,
            8};
        drawBackground();
        atLastItem = false;
        final String[] shopItems = {
            bufferBytes[2] == 0 ? "双倍修为" : bufferBytes[4] == 0 ? "三倍修为" : "四倍修为",
            bufferBytes[3] == 0 ? "双倍金钱" : bufferBytes[5] == 0 ? "三倍金钱" : "四倍金钱",
            "驭剑飞行"
        };
        // borderWidth sets the row count and must not exceed the three entries in shopItems.
        for (int i = 0; i < borderWidth; i++)
        {
            int px = x + 120 - 80;
            int py = y + 50 + i * 22;
            final int c = index == i ? 1 : 0;
            // Flags 6, 7 and 8 mark rows 0, 1 and 2 as already enabled.
            final String s = shopItems[i] + (i == 0 && bufferBytes[6] == 1 ? "已开通" : i == 1 && bufferBytes[7] == 1 ? "已开通" : i == 2 && bufferBytes[8] == 1 ? "已开通" : "");
            drawPanel(px, py, 160, 20, 11);
            px += 160 / 2;
            py += 10;
            SceneRenderer.drawText((byte) 4, s, px + 1, py, 0x21, c != 0 ? 0x0F41B2 : 0, 11);
        }
        drawCorners(x + 120 - 80, y + 50 + index * 22, 160, 20, 1, true);
        SceneRenderer.drawText((byte) 4, "商   城", x + 120, y + 10, 0x21, 0xFDDF80, 1);
        drawCaptions("查看", "取消");
    }
}
