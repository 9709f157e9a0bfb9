import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host (record store in memory) once per test JVM
 * and plays it by keys, as a player would: each key is pressed and released through the
 * emulator's display access, while the game's own thread paints the frames.
 */
final class Player {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
					"320", "--propertiesjad", "Program.jad", "GameMIDlet" });
		}
		waitFor(() -> GameScreen.state == -4, 20000);
	}

	/** Starts the program, turns the sound on and waits for the title menu. */
	static void toTitle() {
		start();
		press(FIRE);
		waitFor(() -> GameScreen.state == 2, 30000);
	}

	/** From the title menu: a new game, up to free walking on the first map. */
	static void newGame() {
		toTitle();
		choose(1);
		waitFor(() -> GameScreen.state == 7 || GameScreen.state == 39, 30000);
		if (GameScreen.state == 39) {
			press(SOFT_LEFT);
		}
		waitFor(() -> GameScreen.state == 7 && Config.inField, 30000);
	}

	/** Cycles the title menu to the entry and picks it. */
	static void choose(int entry) {
		while (GameScreen.index != entry) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Presses and releases one key once the game takes keys again. */
	static void press(int key) {
		waitFor(Player::takesKeys, 10000);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		frames(2);
		display.keyReleased(key);
		frames(2);
	}

	/** Holds a key down for some frames, then lets it go. */
	static void hold(int key, int frames) {
		waitFor(Player::takesKeys, 10000);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		frames(frames);
		display.keyReleased(key);
		frames(2);
	}

	/** The same gate that GameScreen.keyPressed applies before it looks at a key. */
	static boolean takesKeys() {
		return GameScreen.keyDelay <= 0 && GameScreen.cooldown <= 0 && !GameScreen.noticeShowing && MapScene.trapCounter <= 0;
	}

	static void frames(int count) {
		int until = GameScreen.animFrame + count;
		waitFor(() -> GameScreen.animFrame >= until, 10000);
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + GameScreen.state + " index " + GameScreen.index);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static int records() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sg_jlqy", false);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}

	/** How many of item id the bag holds (kind 1 items, kind 0 equipment). */
	static int bag(int kind, int id) {
		int n = 0;
		for (byte[] row : GameMain.bag) {
			if (row[0] != 0 && row[1] == kind && row[2] == id) {
				n += row[0];
			}
		}
		return n;
	}

	/** Empties the bag and fills its first rows. */
	static void fillBag(byte[]... rows) {
		for (int i = 0; i < GameMain.bag.length; i++) {
			GameMain.bag[i] = i < rows.length ? rows[i] : new byte[3];
		}
	}

	static Actor hero() {
		return GameMain.npcs[GameMain.activeIndex];
	}

	/** The hero stands on a tile of the map with the controls free. */
	static boolean free() {
		return GameScreen.state == 7 && Config.inField && Config.controlEnabled && takesKeys() && hero().x == hero().destX
				&& hero().y == hero().destY + 1;
	}

	static void idle() {
		waitFor(Player::free, 20000);
	}

	/**
	 * Presses an arrow key steps times, a tile a press; into a blocker it only turns the hero. The
	 * key is let go at once, so the release is in before the step ends and no second step starts.
	 */
	static void walk(int key, int steps) {
		for (int i = 0; i < steps; i++) {
			idle();
			hold(key, 0);
		}
		idle();
	}

	/** Presses fire through dialogs and messages, picking the rows given in turn in each choice box, until the map is free. */
	static void through(int... rows) {
		reply(() -> free() && hero().action == -1, rows);
	}

	/** The same, until the game reaches the state. */
	static void answer(int state, int... rows) {
		reply(() -> GameScreen.state == state, rows);
	}

	private static void reply(java.util.function.BooleanSupplier done, int... rows) {
		int next = 0;
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("stuck in state " + GameScreen.state);
			}
			if (GameScreen.state == 24 && takesKeys()) {
				int row = next < rows.length ? rows[next++] : 0;
				while (GameScreen.selectedIndex < row) {
					press(DOWN);
				}
				press(FIRE);
			} else if ((GameScreen.state == 10 || GameScreen.state == 40 || GameScreen.state == 20) && takesKeys()) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
	}

	/** From the start of a new game: walks to the village chief, accepts his task and takes his gifts (1000 gold, items, equipment); ends at tile (5,6). */
	static void chiefsGift() {
		walk(LEFT, 3);
		walk(UP, 6);
		walk(LEFT, 1);
		walk(UP, 1);
		press(FIRE);
		through(0);
	}

	/** From the start of a new game: walks out of the village by its east door into the wilds (stage 2). */
	static void toTheWilds() {
		walk(RIGHT, 2);
		walk(UP, 5);
		walk(RIGHT, 7);
		press(RIGHT);
		waitFor(() -> GameMain.stage == 2, 5000);
	}

	/** Picks an entry of the in-game menu, opening it first from the map with the left soft key. */
	static void menu(int entry) {
		if (GameScreen.state != 31) {
			idle();
			press(SOFT_LEFT);
		}
		waitFor(() -> GameScreen.state == 31 && takesKeys(), 5000);
		while (GameScreen.instance.menuIndex != entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Plays a battle out: auto battle (key 0 in the command menu), fire through the result and the messages, until the map is free, game over or the title. */
	static void fight() {
		long end = System.currentTimeMillis() + 180000;
		while (!(GameScreen.state == 7 && Config.inField) && GameScreen.state != 8 && GameScreen.state != 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("battle stuck in state " + GameScreen.state);
			}
			BattleScene battle = GameScreen.game.battle;
			boolean menu = GameScreen.state == 18 && battle.state == 2 && !BattleScene.autoBattle;
			boolean result = GameScreen.state == 18 && battle.state == 11 && BattleScene.phase >= 3;
			if (takesKeys() && (menu || result || GameScreen.state == 10 || GameScreen.state == 20 || GameScreen.state == 40)) {
				press(menu ? 48 : FIRE);
			} else {
				frames(2);
			}
		}
	}

	/** Backs out with the right soft key until the map is free. */
	static void leave() {
		while (GameScreen.state != 7) {
			press(SOFT_RIGHT);
		}
		idle();
	}
}
