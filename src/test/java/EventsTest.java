/*
 * Starts a new game, steps up into a script trigger, then walks to a character and talks. It
 * presses fire through each script, choosing row 0, and checks event flags 15 and 11, the gold,
 * the bag counts and the task id.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventsTest {

	@Test
	public void theBridgeAreaAndTheChiefsTalkRunTheirScripts() {
		Player.newGame();
		Player.walk(Player.UP, 1);
		Player.press(Player.UP);
		Player.waitFor(() -> GameScreen.state == 10, 5000);
		Player.through();
		assertEquals(1, Config.eventFlags[15]);

		Player.walk(Player.UP, 4);
		Player.walk(Player.LEFT, 4);
		Player.walk(Player.UP, 1);
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 10, 5000);
		Player.through(0);
		assertEquals(1, Config.eventFlags[11]);
		assertEquals(1000, GameMain.gold);
		assertEquals(5, Player.bag(1, 0));
		assertEquals(3, Player.bag(1, 3));
		assertEquals(1, Player.bag(0, 9));
		assertEquals(1, GameScreen.taskId);
	}
}
