import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * One play-through at the talisman master (灵符师), who saves, opens the mall and the more-games
 * page: a save loaded back (job 9), a declined purchase (job 10), the download request that ends
 * the MIDlet (job 12). The tests run in name order and each goes on from where the one before
 * stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalismanMasterTest {

	/** From the map: the system menu's 回主菜单. */
	static void backToTitle() {
		Player.menu(5);
		for (int i = 0; i < 4; i++) {
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 2, 10000);
	}

	@Test
	public void job09_aSaveIsLoadedBackFromTheTitleAfterANewGameWipedThePlay() {
		Player.newGame();
		Player.chiefsGift();
		Player.walk(Player.DOWN, 1);
		Player.walk(Player.RIGHT, 10);
		Player.walk(Player.DOWN, 1);
		Player.press(Player.FIRE);
		Player.answer(11, 0);
		Player.press(Player.FIRE);
		Player.waitFor(() -> !GameScreen.instance.saving && Player.takesKeys(), 10000);
		Player.press(Player.SOFT_RIGHT);
		Player.through();
		byte[][] bag = new byte[GameMain.bag.length][];
		for (int i = 0; i < bag.length; i++) {
			bag[i] = GameMain.bag[i].clone();
		}

		backToTitle();
		Player.choose(1);
		Player.idle();
		assertEquals("the new game wiped the play", 0, GameMain.gold);
		backToTitle();
		Player.choose(0);
		Player.press(Player.FIRE);
		Player.idle();

		assertEquals(118, GameMain.stage);
		assertEquals(240, Player.hero().x);
		assertEquals(128, Player.hero().y);
		assertEquals(1000, GameMain.gold);
		assertEquals(1, Config.eventFlags[11]);
		assertEquals(1, GameScreen.taskId);
		for (int i = 0; i < bag.length; i++) {
			assertArrayEquals(bag[i], GameMain.bag[i]);
		}
	}

	@Test
	public void job10_theMallsOfferIsDeclinedByTheBillingAndGrantsNothing() {
		Player.idle();
		Player.press(Player.FIRE);
		Player.answer(98, 1);
		byte expGain = BattleScene.expGain;
		assertEquals(3, GameScreen.borderWidth);
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals("flying, granted at a new game, is not offered", 98, GameScreen.state);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(99, GameScreen.state);
		assertEquals(2, GameScreen.cacheSize);
		while (GameScreen.pageIndex < GameScreen.pageCount - 1) {
			Player.press(Player.RIGHT);
		}
		Player.press(Player.SOFT_LEFT);
		Player.waitFor(() -> GameScreen.state == 98, 20000);
		assertFalse(SmsSender.sendOk);
		assertEquals(0, GameScreen.bufferBytes[2]);
		assertEquals(expGain, BattleScene.expGain);
		assertEquals(1, GameScreen.bufferBytes[8]);
		assertEquals(1, GameScreen.bufferBytes[0]);
		Player.press(Player.SOFT_RIGHT);
		Player.through();
	}

	@Test
	public void job12_theMoreGamesPageHandsTheDownloadAddressToTheHandset() {
		StringBuffer request = new StringBuffer();
		Message.addListener((level, title, text, thrown) -> request.append(text));
		Player.press(Player.FIRE);
		Player.answer(115, 2);
		Player.press(Player.RIGHT);
		assertEquals(1, GameScreen.index);
		// the key ends the MIDlet, so no frame follows to wait for: press it without Player
		Player.waitFor(Player::takesKeys, 5000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Player.SOFT_LEFT);
		Player.waitFor(() -> request.length() > 0, 5000);
		assertTrue(request.toString(), request.toString().contains("http://downloads.portal.example/") && request.toString().contains("resId=MA2009101000001"));
		assertNull(GameMIDlet.instance);
	}
}
