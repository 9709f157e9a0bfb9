/*
 * Checks the record store sg_jlqy as a first run leaves it. It then saves a changed game to slot 1
 * through the in-game menu, undoes those changes, quits to the title and loads slot 1 through
 * Continue, expecting every changed value back. NAME_ASCENDING runs the first-run test, whose name
 * begins with "a", before the save test, whose name begins with "t" and which writes a record the
 * first test does not expect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The record store of a first run, and a save record written to slot 1 on the system menu and
 * read back through the title's Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {

	@BeforeClass
	public static void title() {
		Player.toTitle();
	}

	@Test
	public void aFirstRunStoresTwoEmptySlotsAndThePaidFlagsAndAnEmptySlotLoadsNothing() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sg_jlqy", false);
		assertEquals(3, store.getNumRecords());
		assertArrayEquals(new byte[4], store.getRecord(1));
		assertArrayEquals(new byte[4], store.getRecord(2));
		assertArrayEquals(GameScreen.bufferBytes, store.getRecord(3));
		store.closeRecordStore();
		Player.choose(0);
		Player.waitFor(() -> GameScreen.state == 41, 10000);
		Player.press(Player.FIRE);
		// Choosing an empty slot keeps the archive screen in state 41 and only shows a notice.
		assertEquals(41, GameScreen.state);
		assertArrayEquals(new String[] { "没有记录" }, GameScreen.noticeLines);
		Player.press(Player.SOFT_RIGHT);
		Player.waitFor(() -> GameScreen.state == 2, 10000);
	}

	@Test
	public void theSaveRecordBringsBackPlacePartyLevelsBagMoneyFlagsRecipesAndEquipment() {
		Player.choose(1);
		Player.idle();
		// Two steps left from the start give the place and facing, (112, 208) and direction 3,
		// that the loaded game must show again.
		Player.walk(Player.LEFT, 2);
		Creature hero = GameMain.fighters[0], xuanqing = GameMain.fighters[2];
		GameMain.gold = 4321;
		GameMain.bag[1] = new byte[] { 1, 1, 24 };
		Config.eventFlags[200] = 9;
		GameMain.knownRecipes[4] = 1;
		GameMain.partyIndices = new byte[] { 0, 2 };
		GameData.partyStats[2][3] = 99;
		hero.exp = 12345;
		hero.equipment[1] = new byte[] { 4, 2, 20 };
		hero.skillIds = new byte[] { 5, 12 };
		xuanqing.level = 15;
		xuanqing.hpNow = 77;
		// Menu entry 5, one row down, then the second slot; the test waits until the saving flag
		// clears before changing anything.
		Player.menu(5);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(() -> !GameScreen.instance.saving, 10000);

		// Every saved change is undone, so values seen after loading can only come from the
		// record.
		GameMain.gold = 0;
		GameMain.bag[1] = new byte[3];
		Config.eventFlags[200] = 0;
		GameMain.knownRecipes[4] = 0;
		GameMain.partyIndices = new byte[] { 0 };
		GameData.partyStats[2][3] = 0;
		hero.exp = 0;
		hero.equipment[1] = new byte[] { 3, 0, 0 };
		hero.skillIds = new byte[] { 4 };
		xuanqing.level = 1;
		xuanqing.hpNow = 1;
		// The right soft key opens a menu whose index 4 returns to the title, state 2.
		Player.press(Player.SOFT_RIGHT);
		while (GameScreen.index != 4) {
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 2, 10000);
		Player.choose(0);
		Player.waitFor(() -> GameScreen.state == 41, 10000);
		// archiveSelected 1 is the slot that was just written.
		while (GameScreen.instance.archiveSelected != 1) {
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		Player.idle();

		assertEquals(1, GameMain.view.mapId);
		assertEquals(112, Player.hero().x);
		assertEquals(208, Player.hero().y);
		assertEquals(3, Player.hero().direction);
		assertEquals(4321, GameMain.gold);
		assertArrayEquals(new byte[] { 1, 1, 24 }, GameMain.bag[1]);
		assertEquals(9, Config.eventFlags[200]);
		assertEquals(1, GameMain.knownRecipes[4]);
		assertArrayEquals(new byte[] { 0, 2 }, GameMain.partyIndices);
		assertEquals(99, GameData.partyStats[2][3]);
		assertEquals(12345, hero.exp);
		assertArrayEquals(new byte[] { 4, 2, 20 }, hero.equipment[1]);
		assertArrayEquals(new byte[] { 5, 12 }, hero.skillIds);
		assertEquals(15, xuanqing.level);
		assertEquals(77, xuanqing.hpNow);
	}
}
