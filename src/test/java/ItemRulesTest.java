/*
 * Sets the bag rows, gold and priceRate directly, then opens shop states 34 and 32 or menu entries
 * 1 and 5 by keys. It checks the bag, the gold and the notices afterwards. Only one new game is
 * started for the class, so each test sets the bag itself with fillBag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Buying, selling, using, discarding and crafting items, by keys on the game's own screens. Bag
 * rows are {count, stacks, item id}; item 0 回春丹 (+100 精, price 20), 19 虎魂, 35 兽骨, 42 杂物.
 */
public class ItemRulesTest {

	@BeforeClass
	public static void field() {
		Player.newGame();
	}

	@Test
	public void buyingPaysCountTimesTheRatedPriceAndStacksTo99ButWantsTheMoneyAndABagRow() {
		Player.idle();
		// Row 0 starts at 95, so only 4 more fit before the stack limit of 99.
		Player.fillBag(new byte[] { 95, 1, 0 });
		GameMain.gold = 300;
		GameScreen.priceRate = 120;
		GameScreen.instance.initItemTable(new byte[] { 0 });
		GameScreen.instance.cellIndex = 0;
		GameScreen.setState((byte)34);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		// Price 20 at a rate of 120 is 24 each, and nine cost 216, leaving 84. Row 0 fills to 99
		// and the other 5 open row 1.
		assertEquals(300 - 9 * 24, GameMain.gold);
		assertArrayEquals(new byte[] { 99, 1, 0 }, GameMain.bag[0]);
		assertArrayEquals(new byte[] { 5, 1, 0 }, GameMain.bag[1]);

		// Nine more would cost 216, which is more than the 84 left, so nothing is bought and the
		// gold stays the same.
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "钱不够了" }, GameScreen.noticeLines);
		assertEquals(84, GameMain.gold);

		// Every row after the first two is taken by one junk item. With 1000 gold, the only thing
		// that can stop the purchase is the full bag.
		for (int i = 2; i < GameMain.bag.length; i++) {
			GameMain.bag[i] = new byte[] { 1, 0, 42 };
		}
		GameMain.gold = 1000;
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "包裹已经满了" }, GameScreen.noticeLines);
		// The refused purchase charges nothing and leaves row 1 as it was.
		assertEquals(1000, GameMain.gold);
		assertArrayEquals(new byte[] { 5, 1, 0 }, GameMain.bag[1]);
		Player.leave();
	}

	@Test
	public void sellingPaysTheRatedPriceOfTheStackAndDiscardingDropsARowBothClosingTheGap() {
		Player.idle();
		Player.fillBag(new byte[] { 3, 1, 0 }, new byte[] { 1, 1, 19 }, new byte[] { 2, 1, 35 });
		GameMain.gold = 0;
		GameScreen.priceRate = 50;
		GameScreen.instance.cellIndex = 0;
		GameScreen.setState((byte)32);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		// Item 0 at 20, rated at 50, pays 10 each, so the stack of three brings 30; the rows below
		// move up to close the gap.
		assertEquals(30, GameMain.gold);
		assertArrayEquals(new byte[] { 1, 1, 19 }, GameMain.bag[0]);
		Player.leave();

		Player.menu(1);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		// Discarding row 0 (item 19) moves item 35 up to row 0 and leaves row 1 empty.
		assertArrayEquals(new byte[] { 2, 1, 35 }, GameMain.bag[0]);
		assertEquals(0, GameMain.bag[1][0]);
		Player.leave();
	}

	@Test
	public void aRestorativeOnTheMapHealsHalfItsAmountAndIsKeptWhenNothingIsMissing() {
		Player.fillBag(new byte[] { 2, 1, 0 });
		Creature hero = GameMain.fighters[0];
		hero.hpNow = hero.hpMax - 100;
		Player.menu(1);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		// The item gives 100, but on the map only half is healed: 100 missing becomes 50 missing,
		// and one of the two is used.
		assertEquals(hero.hpMax - 50, hero.hpNow);
		assertEquals(1, GameMain.bag[0][0]);
		hero.hpNow = hero.hpMax;
		// Health is full and only spirit is short; the item is refused with the full-status notice
		// and the count stays at 1.
		hero.spiritNow = (short)(hero.spiritMax - 10);
		Player.press(Player.FIRE);
		assertEquals(1, GameMain.bag[0][0]);
		assertArrayEquals(new String[] { "状态已满" }, GameScreen.noticeLines);
		Player.leave();
	}

	@Test
	public void craftingWantsALearnedRecipeAndEveryIngredientThenSwapsThemForTheSoul() {
		// Only recipe 0 is marked as known, so the recipe one row down is refused.
		GameScreen.featureLevel = 4;
		GameMain.knownRecipes[0] = 1;
		Player.fillBag(new byte[] { 1, 1, 19 }, new byte[] { 1, 1, 35 });
		Player.menu(5);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertArrayEquals(new String[] { "尚未学会这个配方" }, GameScreen.noticeLines);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(56, GameScreen.state);
		assertArrayEquals(new String[] { "缺少兽骨" }, GameScreen.noticeLines);
		// With three bones the craft goes through and two are taken, so one bone remains.
		GameMain.bag[1][0] = 3;
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 55, 10000);
		// Item 19 and two bones are used up, the leftover bone moves to row 0, and the product,
		// item 25, fills row 1.
		assertArrayEquals(new byte[] { 1, 1, 35 }, GameMain.bag[0]);
		assertArrayEquals(new byte[] { 1, 1, 25 }, GameMain.bag[1]);
		Player.leave();
	}
}
