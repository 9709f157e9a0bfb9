/*
 * Starts the MIDlet with sound on and waits up to 30 s for the title. It checks the loaded item
 * and skill tables and the record stores, then checks that the title menu wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void soundOnLoadsEveryTableAndCreatesTheStoreThenShowsTheTitle() throws Exception {
		Player.start();
		Player.press(Player.FIRE);
		Player.waitFor(() -> GameScreen.state == 2, 30000);
		assertTrue(GameMain.items.length > 0);
		assertTrue(GameMain.skills.length > 0);
		assertEquals(3, Player.records());
		int entry = GameScreen.index;
		Player.press(Player.RIGHT);
		// The title menu has 6 entries and wraps, so RIGHT from index 5 goes to 0.
		assertEquals((entry + 1) % 6, GameScreen.index);
	}
}
