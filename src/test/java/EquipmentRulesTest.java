/*
 * Sets the hero's slots directly, fills the bag, then works the equipment page of the in-game menu
 * (entry 2) by keys. Afterwards it checks the slots, the bag rows, the cultivation points and the
 * stats. Each test begins with hero(...), which returns to the map and reloads the stats, so the
 * asserted deltas start from the slots given. featureLevel 3 is set once for the whole class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Infusing equipment and attaching and taking souls, by keys on the equipment page of the hero,
 * whose slots are {equipment, level, soul}: 0 青锋剑, 3 牛皮铠, 6 硬革靴. Items: 38 and 39 the
 * stones of levels 0 and 1, 19 虎魂 (+10 of stat 1), 21 狐魂 (+10 of stat 3), 24 夺魂珠.
 */
public class EquipmentRulesTest {

	@BeforeClass
	public static void field() {
		Player.newGame();
		GameScreen.featureLevel = 3;
	}

	@Test
	public void infusingTakesTheCultivationAndAStoneOfTheSlotsLevelAndRaisesItButDropsItsSoul() {
		Creature hero = hero(new byte[] { 0, 1, 0 }, new byte[] { 3, 0, 19 }, new byte[] { 6, 0, 0 });
		Player.fillBag(new byte[] { 1, 1, 39 });
		// This is one point short of the 50 the infusion takes, so the first try ends on the
		// cultivation notice.
		hero.exp = 49;
		int defence = hero.defense;
		Player.menu(2);
		GameScreen.instance.equipSlot = 1;
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "角色修为不够！" }, GameScreen.noticeLines);
		hero.exp = 50;
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "缺少1级灵石！" }, GameScreen.noticeLines);
		// With only item 39 in the bag the infusion still fails; once item 38 is added it goes
		// through, and 38 is the stone that is taken.
		Player.fillBag(new byte[] { 1, 1, 39 }, new byte[] { 1, 1, 38 });
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 21, 10000);
		// The slot rises from level 1 to 2 and its soul 19 is cleared; cultivation goes from 50 to
		// 0.
		assertArrayEquals(new byte[] { 3, 1, 0 }, hero.equipment[1]);
		assertEquals(0, hero.exp);
		assertArrayEquals(new byte[] { 1, 1, 39 }, GameMain.bag[0]);
		assertEquals(0, GameMain.bag[1][0]);
		// armour defence equipmentStat(30, 3, level): 9 at level 0, 15 at level 1
		assertEquals(defence + 6, hero.defense);
		// Soul 19 is no longer in any slot, so the reloaded stats carry no attack bonus.
		assertEquals(0, hero.attackBonus);
		Player.leave();
	}

	@Test
	public void attachingMovesOneSoulFromTheBagIntoTheSlotAndItsBonusIntoTheStats() {
		Creature hero = hero(new byte[] { 0, 0, 0 }, new byte[] { 3, 0, 0 }, new byte[] { 6, 0, 0 });
		Player.fillBag(new byte[] { 1, 1, 24 }, new byte[] { 2, 1, 21 });
		Player.menu(2);
		GameScreen.instance.equipSlot = 2;
		Player.press(Player.FIRE);
		// DOWN moves the choice from the pearl row to the row of two 狐魂; one of them is attached
		// and the row keeps 1.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 21, 10000);
		assertArrayEquals(new byte[] { 6, 0, 21 }, hero.equipment[2]);
		assertArrayEquals(new byte[] { 1, 1, 21 }, GameMain.bag[1]);
		assertEquals(10, hero.magicBonus);
		Player.leave();
	}

	@Test
	public void takingASoulBackWantsASoulInTheSlotAndAPearl() {
		Creature hero = hero(new byte[] { 0, 0, 0 }, new byte[] { 3, 0, 0 }, new byte[] { 6, 0, 21 });
		Player.fillBag(new byte[] { 1, 1, 38 });
		Player.menu(2);
		GameScreen.instance.equipSlot = 1;
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "装备上没有附魂" }, GameScreen.noticeLines);
		// The slot is changed without leaving the page, so the next fire retries the take-back on
		// slot 2 and now fails on the pearl check.
		GameScreen.instance.equipSlot = 2;
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "缺少夺魂珠" }, GameScreen.noticeLines);
		Player.fillBag(new byte[] { 1, 1, 38 }, new byte[] { 1, 1, 24 });
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 21, 10000);
		// The pearl is used up and the soul returns to the bag, into row 1 where the pearl was,
		// and its +10 magic bonus goes with it.
		assertArrayEquals(new byte[] { 6, 0, 0 }, hero.equipment[2]);
		assertArrayEquals(new byte[] { 1, 1, 38 }, GameMain.bag[0]);
		assertArrayEquals(new byte[] { 1, 1, 21 }, GameMain.bag[1]);
		assertEquals(0, hero.magicBonus);
		Player.leave();
	}

	/** Back on the map, sets the hero's three slots and reloads the stats. */
	private static Creature hero(byte[]... slots) {
		// Leaving first closes the page before the slots change; the given arrays become the
		// hero's own, and loadStats recomputes defence and bonuses from them.
		Player.leave();
		Creature hero = GameMain.fighters[0];
		hero.equipment = slots;
		hero.loadStats();
		return hero;
	}
}
