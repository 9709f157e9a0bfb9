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
		return GameScreen.animTimer <= 0 && GameScreen.cooldown <= 0 && !GameScreen.autoMode && MapScene.counter <= 0;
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
}
