/*
 * Walks into the wilds until a wandering monster touches the hero and opens battle state 18. It
 * checks that the enemies are wolf or tree demons, then fights and accepts either outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WildsBattleTest {

	@Test
	public void aWanderingMonsterThatTouchesTheHeroStartsABattleThatEndsInVictoryOrGameOver() {
		Player.newGame();
		Player.toTheWilds();
		Player.walk(Player.RIGHT, 10);
		Player.press(Player.UP);
		Player.press(Player.UP);
		Player.waitFor(() -> GameScreen.state == 18, 20000);
		List<String> monsters = Arrays.asList("狼妖", "树妖");
		for (Creature enemy : BattleScene.enemyUnits) {
			assertTrue(enemy.name, monsters.contains(enemy.name));
		}
		int points = GameMain.fighters[0].exp;
		Player.fight();
		// State 8 is the lost battle, and FIRE there returns to the title. Otherwise the hero is
		// back in state 7 on stage 2 with more experience.
		if (GameScreen.state == 8) {
			Player.press(Player.FIRE);
			Player.waitFor(() -> GameScreen.state == 2, 10000);
		} else {
			assertEquals(7, GameScreen.state);
			assertEquals(2, GameMain.stage);
			assertTrue(GameMain.fighters[0].exp > points);
		}
	}
}
