/*
 * Picks entry 1 on the title menu, records every state passed until the map state 7, and checks
 * that states 1 and 12 were among them. It also checks the loading hint, the map-name banner and
 * stage 118. Walking down out of the village leads to stage 0, whose story text shows in state 39;
 * SOFT_LEFT then lands the hero in the house at (112, 288).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameLoadsTheVillageAndTheHouseShowsThePrologueOnce() {
		Player.toTitle();
		Set<Integer> seen = new HashSet<>();
		Player.choose(1);
		Player.waitFor(() -> {
			seen.add((int) GameScreen.state);
			return GameScreen.state == 7;
		}, 30000);
		assertTrue(seen.toString(), seen.contains(1) && seen.contains(12));
		assertNotNull(GameScreen.instance.loadingHint);
		assertTrue(GameScreen.game.showingMapName);
		assertEquals(118, GameMain.stage);
		assertEquals("试炼村", GameMain.view.mapName);

		Player.walk(Player.DOWN, 11);
		Player.press(Player.DOWN);
		Player.waitFor(() -> GameScreen.state == 39, 30000);
		assertEquals(0, GameMain.stage);
		assertEquals(GameScreen.instance.storyText, GameScreen.message);
		Player.press(Player.SOFT_LEFT);
		Player.idle();
		assertEquals("凌风家", GameMain.view.mapName);
		assertEquals(112, Player.hero().x);
		assertEquals(288, Player.hero().y);
	}
}
