/*
 * Drives one shop visit from a new game. The hero walks to the merchant and buys two of item 0. A
 * purchase of item 11 is refused without changing gold or the bag. The hero then leaves, re-enters
 * on the selling side and sells the whole stack of item 0 back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

	@Test
	public void theMerchantSellsByTheCountRefusesWhatTheGoldCannotPayAndBuysAStackBack() {
		Player.newGame();
		Player.chiefsGift();
		Player.walk(Player.RIGHT, 1);
		Player.walk(Player.DOWN, 9);
		Player.walk(Player.LEFT, 1);
		Player.walk(Player.DOWN, 1);
		Player.press(Player.FIRE);
		Player.answer(34, 0);

		Player.press(Player.FIRE);
		assertEquals(35, GameScreen.state);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 34, 5000);
		// The cost is computed as 2 units at 20 each, scaled by priceRate as a percentage, with
		// the division last. At priceRate 100 this is 1000 - 40 = 960.
		assertEquals(1000 - 2 * 20 * GameScreen.priceRate / 100, GameMain.gold);
		assertEquals(7, Player.bag(1, 0));

		Player.press(Player.DOWN);
		Player.press(Player.RIGHT);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		// Down and two rights move the cursor to the cell that holds item 11.
		assertEquals(11, GameScreen.instance.itemTable[GameScreen.instance.cellIndex][2]);
		int gold = GameMain.gold;
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		// The refused buy leaves gold, state 35 and the bag as they were.
		Player.waitFor(Player::takesKeys, 5000);
		assertEquals(35, GameScreen.state);
		assertEquals(gold, GameMain.gold);
		assertEquals(0, Player.bag(1, 11));
		Player.press(Player.SOFT_RIGHT);
		Player.press(Player.SOFT_RIGHT);
		Player.through();

		Player.press(Player.FIRE);
		Player.answer(32, 1);
		Player.press(Player.FIRE);
		assertEquals(33, GameScreen.state);
		// The per-unit price is scaled by priceRate before it is multiplied by the stack of 7, and
		// the result is never below 1. For example, price 10 at rate 50 gives 5 * 7 = 35.
		int price = Math.max(1, GameMain.items[0].price * GameScreen.priceRate / 100 * 7);
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 32, 5000);
		assertEquals(gold + price, GameMain.gold);
		assertEquals(0, Player.bag(1, 0));
	}
}
