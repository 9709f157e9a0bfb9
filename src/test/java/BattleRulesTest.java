import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Damage, hits, status effects and rewards, in battles the game runs itself: a scripted battle is
 * held before its first turn while the units are set up, then played by keys.
 */
public class BattleRulesTest {

	@BeforeClass
	public static void field() {
		Player.newGame();
		GameMain.isLoaded = false;
	}

	@Test
	public void aSleeperCannotDodgeAndTakesTheBuffedAttackLessHalfItsDefenceCutByItsGuardTimesTheCritical() {
		fight(0, 1);
		Creature hero = hero(), wolf = BattleScene.enemyUnits[0];
		hero.attack = 100;
		hero.effectTimers[5] = new short[] { 2, 20 };
		hero.critChance = 100;
		wolf.hpNow = wolf.hpMax = 500;
		wolf.defense = 40;
		wolf.effectTimers[6] = new short[] { 2, 20 };
		wolf.dodgeChance = 100;
		wolf.effectTimers[3] = new short[] { 3, 0 };
		attack();
		Player.waitFor(() -> wolf.hpNow < 500, 10000);
		// 100 * 120% = 120, less 40 / 2 = 100, less 20% = 80, critical 80 * 1.7 = 136
		assertEquals(364, wolf.hpNow);
		assertEquals(0, wolf.effectTimers[3][0]);
		win();
	}

	@Test
	public void poisonBitesAtTheStartOfATurnAndAStunnedUnitLosesIt() {
		fight(0, 1);
		Creature wolf = BattleScene.enemyUnits[0];
		wolf.speed = 127;
		wolf.hpNow = wolf.hpMax = 500;
		wolf.effectTimers[2] = new short[] { 2, 10 };
		wolf.effectTimers[4] = new short[] { 1, 0 };
		int hp = hero().hpNow;
		BattleScene.paused = false;
		Player.waitFor(() -> battle().state == 2, 10000);
		assertEquals(450, wolf.hpNow);
		assertEquals(1, wolf.effectTimers[2][0]);
		assertEquals(0, wolf.effectTimers[4][0]);
		assertEquals(hp, hero().hpNow);
		win();
	}

	@Test
	public void aWonBattlePaysFourTimesTheDropsToTheLivingButNothingAtTheCap() {
		GameMain.partyIndices = new byte[] { 0, 1 };
		Creature hero = GameMain.fighters[0], fallen = GameMain.fighters[1];
		hero.level = 10;
		hero.loadStats();
		hero.exp = 240000;
		GameScreen.bufferBytes[1] = 0;
		int gold = GameMain.gold;
		fight(0, 1, 0, 3);
		result();
		assertEquals(gold, GameMain.gold);
		assertEquals(240000, hero.exp);
		GameScreen.bufferBytes[1] = 1;
		hero.exp = 0;
		Player.fight();
		Player.idle();
		fallen.hpNow = 0;
		fallen.exp = 0;
		fight(0, 1, 0, 3);
		win();
		// gold drops 10 and 30 (10 a level), experience 3 and 17 (half of expForLevel(level - 1))
		assertEquals(gold + 160, GameMain.gold);
		assertEquals(80, hero.exp);
		assertEquals(0, fallen.exp);
		GameMain.partyIndices = new byte[] { 0 };
	}

	@Test
	public void aSkillWantsItsSpiritAndTakesItOnlyOnceTheTargetIsChosen() {
		fight(0, 1);
		Creature hero = hero();
		hero.spiritNow = 7;
		BattleScene.paused = false;
		Player.waitFor(() -> battle().state == 2, 10000);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(10, battle().state);
		assertArrayEquals(new String[] { "神不足！" }, GameScreen.noticeLines);
		hero.spiritNow = 8;
		Player.press(Player.FIRE);
		assertEquals(8, hero.spiritNow);
		Player.press(Player.FIRE);
		assertEquals(0, hero.spiritNow);
		win();
	}

	@Test
	public void aWonBattleLevelsUpTheAllyWhoseCultivationCoversItThenTeachesItsNewSkill() {
		Creature hero = GameMain.fighters[0];
		byte[] skills = hero.skillIds;
		hero.skillIds = new byte[] { 4 };
		hero.level = 6;
		hero.loadStats();
		hero.exp = hero.nextLevelExp;
		fight(0, 1);
		win();
		// level 7 takes the 205 points given, and the 12 won stay; at level 7 the hero learns skill 9
		assertEquals(7, hero.level);
		assertEquals(12, hero.exp);
		assertArrayEquals(new byte[] { 4, 9 }, hero.skillIds);
		hero.skillIds = skills;
	}

	@Test
	public void aStatusSkillOnTheWholeSidePassesOverAnAllyItCannotTakeAndReachesTheNext() {
		GameMain.partyIndices = new byte[] { 0, 1 };
		Creature friend = GameMain.fighters[1];
		friend.hpNow = friend.hpMax;
		fight(0, 1);
		Creature hero = hero();
		byte[] skills = hero.skillIds;
		hero.skillIds = new byte[] { 26 };
		GameScreen.instance.skillSlot = 0;
		hero.speed = 127;
		hero.spiritNow = 50;
		// a stronger guard than the skill's 20 keeps the hero's slot 6 as it is
		hero.effectTimers[6] = new short[] { 5, 99 };
		friend.effectTimers[6] = new short[2];
		BattleScene.paused = false;
		Player.waitFor(() -> battle().state == 2, 10000);
		Player.press(Player.RIGHT);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(() -> friend.effectTimers[6][1] == 20, 10000);
		assertEquals(99, hero.effectTimers[6][1]);
		hero.skillIds = skills;
		win();
		GameMain.partyIndices = new byte[] { 0 };
	}

	private static BattleScene battle() {
		return GameMain.instance.battle;
	}

	private static Creature hero() {
		return battle().allyUnits[0];
	}

	/** Starts a script's battle with the enemies given as (fighter id, level) pairs, held before the first turn. */
	private static void fight(int... enemies) {
		Player.idle();
		BattleScene.paused = true;
		for (int i = 0; i < enemies.length; i += 2) {
			GameMain.addPendingEnemy(enemies[i], enemies[i + 1]);
			GameMain.addPendingEnemyName("狼妖");
		}
		GameMain.startPendingBattle(false, false);
		Player.waitFor(() -> GameScreen.state == 18, 20000);
	}

	/** Lets the battle run to the hero's command menu and attacks the first enemy. */
	private static void attack() {
		BattleScene.paused = false;
		Player.waitFor(() -> battle().state == 2, 10000);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
	}

	/** Leaves every enemy 1 hp without a dodge, attacks until they fall and waits for the result screen. */
	private static void result() {
		for (Creature enemy : BattleScene.enemyUnits) {
			enemy.hpNow = Math.min(1, enemy.hpNow);
			enemy.dodgeChance = -1;
		}
		BattleScene.paused = false;
		long end = System.currentTimeMillis() + 30000;
		while (battle().state != 11 || BattleScene.phase < 3) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no result, battle state " + battle().state);
			}
			if ((battle().state == 2 || battle().state == 4) && Player.takesKeys()) {
				Player.press(Player.FIRE);
			} else {
				Player.frames(1);
			}
		}
	}

	/** Wins, then presses through the result, level-up and new-skill boxes back to the map. */
	private static void win() {
		result();
		Player.fight();
		Player.idle();
	}
}
