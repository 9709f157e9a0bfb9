/*
 * Runs one village play-through as ordered tests that share the game's static state. Job 6 levels
 * the first fighter in the menu and wins the scripted bandits' battle. Job 7 walks every in-game
 * menu page, checking the bag, equipment, skill and hero figures that each action changes. Job 11
 * toggles flying with the 7 key and crosses the well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One play-through of the village: the chief's and the Taoist's gifts, levels bought in the menu,
 * the bandits' battle (job 6), then every page of the in-game menu (job 7), then flying (job 11).
 * The tests run in name order and each goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

	/**
	 * The first fighter of the party, whose level, experience and equipment the tests follow.
	 */
	static Creature fighter() {
		return GameMain.fighters[0];
	}

	/**
	 * Waits up to 10 s for the given screen state and for the game to accept keys again, so the
	 * next press is not lost while an animation runs.
	 */
	static void waitIn(int state) {
		Player.waitFor(() -> GameScreen.state == state && Player.takesKeys(), 10000);
	}

	@Test
	public void job06_theBanditsScriptedBattleIsWonWithAnAttackThenAutoBattle() {
		Player.newGame();
		Player.chiefsGift();
		Player.walk(Player.RIGHT, 1);
		Player.walk(Player.DOWN, 10);
		Player.walk(Player.RIGHT, 8);
		Player.press(Player.FIRE);
		Player.through();
		Player.menu(0);
		// Each round of FIRE, FIRE and a return to state 25 buys one level. Five rounds bring the
		// fighter to level 6.
		for (int i = 0; i < 5; i++) {
			Player.press(Player.FIRE);
			Player.press(Player.FIRE);
			waitIn(25);
		}
		assertEquals(6, fighter().level);
		Player.press(Player.SOFT_RIGHT);
		Player.press(Player.SOFT_RIGHT);
		Player.walk(Player.UP, 3);
		Player.walk(Player.RIGHT, 1);
		Player.walk(Player.UP, 1);
		Player.press(Player.FIRE);
		Player.answer(18, 0);
		// The battle is kept before it starts so that its own state can be polled.
		BattleScene battle = GameScreen.game.battle;
		assertEquals(2, BattleScene.enemyUnits.length);
		int points = fighter().exp;
		int level = fighter().level;
		int gold = GameMain.gold;

		// Battle state 2 waits for a command. The first FIRE opens state 4 and the second confirms
		// into state 5, after which Player.fight plays it out.
		Player.waitFor(() -> battle.state == 2 && Player.takesKeys(), 20000);
		Player.press(Player.FIRE);
		assertEquals(4, battle.state);
		Player.press(Player.FIRE);
		assertEquals(5, battle.state);
		Player.fight();

		assertEquals(1, Config.eventFlags[12]);
		// the points won, with those that the levels gained on the result screen took
		int spent = 0;
		// Levels gained on the result screen consumed experience. Adding expForLevel(l - 1) for
		// each gained level recovers it: going from level 6 to 8 adds expForLevel(5) and
		// expForLevel(6).
		for (int l = level; l < fighter().level; l++) {
			spent += GameMain.expForLevel(l - 1);
		}
		assertTrue(fighter().level > level);
		assertTrue(fighter().exp + spent > points + 200);
		assertTrue(GameMain.gold > gold + 300);
		// Winning hides the two bandit NPCs at indices 2 and 7.
		assertFalse(GameMain.npcs[2].visible);
		assertFalse(GameMain.npcs[7].visible);
	}

	@Test
	public void job07_theMenuPagesUseDiscardLevelInfuseAttachTakeTrainCraftAndClose() {
		// The damage keeps hpNow below hpMax, so the item used next has something to heal.
		Creature hero = fighter();
		// the levels gained in the battle healed the hero
		hero.hpNow -= 10;
		Player.menu(1);
		assertEquals(22, GameScreen.state);
		assertEquals(0, GameMain.bag[0][2]);
		int hp = hero.hpNow;
		assertTrue(hp < hero.hpMax);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(28, GameScreen.state);
		Player.press(Player.FIRE);
		Player.waitFor(Player::takesKeys, 5000);
		assertTrue(hero.hpNow > hp);
		// Using item 0 heals the hero and leaves a stack of 4.
		assertEquals(4, Player.bag(1, 0));
		// The item page may already have closed itself, so it is closed only if it is still open.
		if (GameScreen.state == 28) {
			Player.press(Player.SOFT_RIGHT);
		}
		waitIn(22);
		// RIGHT moves the cursor along the bag until it rests on item 39.
		while (GameMain.bag[GameScreen.instance.cellIndex][2] != 39) {
			Player.press(Player.RIGHT);
		}
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(27, GameScreen.state);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		assertEquals(22, GameScreen.state);
		// State 27 confirms the discard, and afterwards no item 39 is left.
		assertEquals(0, Player.bag(1, 39));
		Player.press(Player.SOFT_RIGHT);

		int level = hero.level;
		// the battle's points went into the levels of its result screen
		hero.exp += hero.nextLevelExp;
		Player.menu(0);
		Player.press(Player.FIRE);
		assertEquals(45, GameScreen.state);
		Player.press(Player.FIRE);
		waitIn(25);
		assertEquals(level + 1, hero.level);
		Player.press(Player.SOFT_RIGHT);

		Player.menu(2);
		assertEquals(21, GameScreen.state);
		int slot = GameScreen.instance.equipSlot;
		// In an equipment entry, byte 1 is the level, raised here by one item 38. Byte 2 is what
		// is attached, which is nonzero after attaching and back to 0 after taking.
		byte[] equip = hero.equipment[slot];
		int equipLevel = equip[1];
		int stones = Player.bag(1, 38);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(46, GameScreen.state);
		Player.press(Player.FIRE);
		waitIn(21);
		assertEquals(equipLevel + 1, equip[1]);
		assertEquals(stones - 1, Player.bag(1, 38));
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(29, GameScreen.state);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		waitIn(21);
		assertTrue(equip[2] != 0);
		int pearls = Player.bag(1, 24);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals(53, GameScreen.state);
		Player.press(Player.FIRE);
		waitIn(21);
		assertEquals(0, equip[2]);
		// Taking the attachment off uses up one item 24.
		assertEquals(pearls - 1, Player.bag(1, 24));
		Player.press(Player.SOFT_RIGHT);

		Player.menu(3);
		assertEquals(23, GameScreen.state);
		int skill = hero.skillIds[GameScreen.instance.skillSlot];
		Player.press(Player.FIRE);
		assertEquals(48, GameScreen.state);
		Player.press(Player.FIRE);
		waitIn(23);
		// Training the selected skill raises its id by one.
		assertEquals(skill + 1, hero.skillIds[GameScreen.instance.skillSlot]);
		Player.press(Player.SOFT_RIGHT);

		Player.menu(4);
		assertEquals(65, GameScreen.state);
		Player.press(Player.SOFT_RIGHT);

		Player.menu(5);
		assertEquals(55, GameScreen.state);
		int bones = Player.bag(1, 35);
		int products = Player.bag(1, 25);
		Player.press(Player.FIRE);
		assertEquals(56, GameScreen.state);
		Player.press(Player.FIRE);
		waitIn(55);
		assertEquals(products + 1, Player.bag(1, 25));
		// Crafting in state 56 turns two of item 35 into one of item 25.
		assertEquals(bones - 2, Player.bag(1, 35));
		Player.press(Player.SOFT_RIGHT);

		Player.menu(6);
		assertEquals(3, GameScreen.state);
		Player.press(Player.FIRE);
		// Menu entry 6 opens state 3, and FIRE there reaches state 7.
		assertEquals(7, GameScreen.state);
	}

	@Test
	public void job11_keySevenFliesOverTheWellAndLands() {
		Player.idle();
		Actor hero = Player.hero();
		// Key code 55, the 7 key, switches flying on and turns the hero into type 52. A second
		// press lands and sets the type back to 0.
		Player.press(55);
		assertTrue(GameMain.flying);
		assertEquals(52, hero.type);
		Player.walk(Player.LEFT, 5);
		Player.walk(Player.DOWN, 1);
		Player.walk(Player.LEFT, 3);
		// The same route on foot would stop at the well, so reaching (96, 240) shows the hero flew
		// over it.
		assertEquals(96, hero.x);
		assertEquals(240, hero.y);
		Player.press(55);
		assertFalse(GameMain.flying);
		assertEquals(0, hero.type);
	}
}
