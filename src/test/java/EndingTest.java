/*
 * Plays a new game into the wilds, walks four tiles up and nine right from x 16, talks with fire,
 * then answers choice boxes with row 0 until state 13. It then checks that the game passes state
 * 15 on its way back to the title menu, state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EndingTest {

	@Test
	public void theElderInTheWildsEndsTheGameWithTheEndingTextThenTheTitle() {
		Player.newGame();
		Player.toTheWilds();
		Player.idle();
		assertEquals(16, Player.hero().x);
		Player.walk(Player.UP, 4);
		Player.walk(Player.RIGHT, 9);
		Player.press(Player.FIRE);
		// The wait stops on state 2, so state 15 can only be checked afterwards, from the states
		// gathered on each poll.
		Set<Integer> seen = new HashSet<>();
		Player.answer(13, 0);
		Player.waitFor(() -> {
			seen.add((int) GameScreen.state);
			return GameScreen.state == 2;
		}, 20000);
		assertTrue(seen.toString(), seen.contains(15));
	}
}
