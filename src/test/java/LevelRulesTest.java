/*
 * Sets level, experience and skills directly, then raises a member's level on the status page
 * (menu entry 0) and a skill's grade on the skills page (entry 3) by keys. It also checks
 * expForLevel at sample levels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level-up on the status page and skill training on the skills page, by keys, and the experience
 * a level costs.
 */
public class LevelRulesTest {

	@BeforeClass
	public static void field() {
		Player.newGame();
		GameScreen.featureLevel = 1;
	}

	@Test
	public void aLevelCostsItsExperienceRefillsTheHealthAndTeachesTheSkillOfThatLevel() {
		Player.leave();
		GameMain.partyIndices = new byte[] { 0, 1 };
		Creature zixuan = GameMain.fighters[1];
		zixuan.level = 7;
		zixuan.loadStats();
		// One point short, so the first fire leaves the page in state 25 without levelling up.
		zixuan.exp = zixuan.nextLevelExp - 1;
		zixuan.hpNow = 1;
		Player.menu(0);
		GameMain.activeMember = 1;
		Player.press(Player.FIRE);
		assertEquals(25, GameScreen.state);
		// The cost is exactly nextLevelExp, so nextLevelExp + 5 leaves 5 after level 8, and health
		// is refilled.
		zixuan.exp = zixuan.nextLevelExp + 5;
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 25, 10000);
		assertEquals(8, zixuan.level);
		assertEquals(5, zixuan.exp);
		assertEquals(zixuan.hpMax, zixuan.hpNow);
		// At level 8 the next cost is expForLevel(7), one level below the current one.
		assertEquals(GameMain.expForLevel(7), zixuan.nextLevelExp);
		// 金刚咒 (26) comes to kind 1 at level 8
		assertArrayEquals(new byte[] { 21, 26 }, zixuan.skillIds);
		GameMain.partyIndices = new byte[] { 0 };
		GameMain.activeMember = 0;
	}

	@Test
	public void trainingSpendsTheSkillsCostOnTheNextGradeUnlessItIsTooHighOrTheLast() {
		Player.leave();
		Creature hero = GameMain.fighters[0];
		hero.skillIds = new byte[] { 4, 8 };
		// Training skill 4 costs 300: 299 is refused, and 307 leaves 7 while skill 4 becomes 5.
		hero.exp = 299;
		Player.menu(3);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(48, GameScreen.state);
		assertArrayEquals(new String[] { "角色修为不够" }, GameScreen.noticeLines);
		hero.exp = 307;
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 23, 10000);
		assertEquals(7, hero.exp);
		assertArrayEquals(new byte[] { 5, 8 }, hero.skillIds);
		Player.press(Player.DOWN);
		// Skill 8 is refused as fully trained, and the page stays in state 23.
		Player.press(Player.FIRE);
		assertEquals(23, GameScreen.state);
		assertArrayEquals(new String[] { "该技能已经修炼满了" }, GameScreen.noticeLines);
	}

	@Test
	public void theExperienceOfALevelGrowsInFourBands() {
		assertEquals(34, GameMain.expForLevel(2));
		assertEquals(72, GameMain.expForLevel(3));
		assertEquals(2220, GameMain.expForLevel(15));
		assertEquals(6940, GameMain.expForLevel(24));
	}
}
