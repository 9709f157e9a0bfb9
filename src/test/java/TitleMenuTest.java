/*
 * Opens each title-menu entry and closes it again with the right soft key. Entry 0 shows an empty
 * first archive slot. Entry 2 changes the music volume. Entry 3 pages and scrolls the help. Entry
 * 5 ends the MIDlet so that another takes its place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {

	@Test
	public void everyEntryOpensItsPageAndExitEndsTheMidlet() {
		Player.toTitle();
		Player.choose(0);
		assertEquals(41, GameScreen.state);
		// The first archive slot has no date recorded.
		assertEquals(0, GameScreen.archiveDates[0][1]);
		Player.press(Player.SOFT_RIGHT);
		assertEquals(2, GameScreen.state);

		Player.choose(2);
		assertEquals(4, GameScreen.state);
		assertEquals(100, MusicPlayer.volume);
		Player.press(Player.LEFT);
		// The volume moves in steps of 20 and stops at 0. Five more lefts from 80 would reach -20,
		// but it stays at 0, and one right brings it back to 20.
		assertEquals(80, MusicPlayer.volume);
		for (int i = 0; i < 5; i++) {
			Player.press(Player.LEFT);
		}
		assertEquals(0, MusicPlayer.volume);
		Player.press(Player.RIGHT);
		assertEquals(20, MusicPlayer.volume);
		Player.press(Player.SOFT_RIGHT);

		Player.choose(3);
		assertEquals(5, GameScreen.state);
		Player.press(Player.RIGHT);
		assertEquals(1, GameScreen.instance.helpTopic);
		Player.hold(Player.DOWN, 4);
		assertTrue(GameScreen.index > 0);
		Player.press(Player.SOFT_RIGHT);

		Player.choose(4);
		assertEquals(6, GameScreen.state);
		Player.press(Player.SOFT_RIGHT);
		assertEquals(2, GameScreen.state);

		// The running MIDlet is kept here so the test can show that a different one replaces it
		// after exit.
		Object game = MIDletBridge.getCurrentMIDlet();
		Player.choose(5);
		assertEquals(16, GameScreen.state);
		Player.waitFor(() -> GameMIDlet.instance == null, 5000);
		Player.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
		assertNull(GameMIDlet.instance);
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
