/*
 * Walks the hero with arrow keys and with digit keys 4 and 8, checks where the well and the wall
 * block him, and checks that the camera scroll follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

	@Test
	public void theHeroWalksByArrowsAndDigitsStopsAtTheWellAndTheWallAndTheCameraFollows() {
		Player.newGame();
		Player.idle();
		Actor hero = Player.hero();
		assertEquals(144, hero.x);
		assertEquals(208, hero.y);
		int scrollX = MapScene.scrollX;
		// Each step moves 16 pixels: 144 - 2 * 16 = 112.
		Player.walk(52, 2);
		assertEquals(112, hero.x);
		Player.walk(56, 3);
		// Of three downward steps, only the first is taken: y goes from 208 to 224.
		assertEquals("the well stops the hero", 224, hero.y);
		assertEquals(2, hero.direction);
		Player.walk(Player.UP, 1);
		Player.walk(Player.LEFT, 8);
		// Eight steps left from 112 would reach -16, but the wall holds the hero at x = 16.
		assertEquals("the wall stops the hero", 16, hero.x);
		assertEquals(208, hero.y);
		Player.frames(10);
		assertTrue(MapScene.scrollX < scrollX);
		// After 10 frames, the scroll settles on the view's clamp of the hero's x plus 8.
		assertEquals(GameMain.view.clampX(hero.x + 8), MapScene.scrollX);
	}
}
