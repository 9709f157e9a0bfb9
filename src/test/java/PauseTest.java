/*
 * Shows a Form over the game canvas, waits for state 9, then brings the canvas back. The game
 * stays in state 9 until a key is pressed; the DOWN press only returns it to state 7 and does not
 * move the hero from y 208.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

	@Test
	public void hidingTheCanvasPausesTheMapAndAnyKeyResumesIt() {
		Player.newGame();
		Player.idle();
		Display display = Display.getDisplay(GameMIDlet.instance);
		display.setCurrent(new Form("来电"));
		Player.waitFor(() -> GameScreen.state == 9, 5000);
		display.setCurrent(GameScreen.instance);
		Player.frames(5);
		assertEquals(9, GameScreen.state);
		Player.press(Player.DOWN);
		assertEquals(7, GameScreen.state);
		assertEquals(208, Player.hero().y);
	}
}
