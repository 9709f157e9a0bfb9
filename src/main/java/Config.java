import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

/**
 * The stage loader, the event runtime and the world state that the save keeps.
 *
 * Stage text: one /scene.dat entry per stage, named by its number ("118"), UTF-8 text, one item a
 * line. Lines are trimmed, and empty lines and a trailing '\r' are dropped.
 * - Before the first "event" line:
 *   - "npc type,col,row,dir" adds an actor, optionally followed by ",visible" and ",slot".
 *     - Actors are numbered from 0 in line order. That number is the npc of the script commands
 *       and of "condition sprite". Actor 0 is the hero, type 0.
 *     - type is the sprite id (s<type>). col,row is the 16 px tile it stands on, so x = col*16
 *       and y = (row+1)*16, the bottom-left corner. dir is 0 up, 1 right, 2 down, 3 left.
 *     - visible is 1 (the default) or 0, hidden until npcAppear.
 *     - slot is 0 to 9, or -1 (the default) for none. When npcInitPositions[slot] is not 0,0 it
 *       replaces x, y (pixels) and dir. A script sets it with "setNpcInitPos X[slot],x,y,dir".
 *   - Every other line is a map property for MapScene.setProperty: "id n", "name text",
 *     "dat name", "BGM n", "enemys a,b|null", "weather a,b", "enemyLevel n", "battleBg 0..5".
 *     A property keeps the last stage's value when it is left out.
 * - "event" starts an event. The lines up to the next "event" go to its parseLine:
 *   - "type word", "id n" (its flag in eventFlags; -1 repeats for ever),
 *     "condition area,x,y,w,h", "condition nextArea,x,y,w,h", "condition sprite,npc,...",
 *     "condition null" (runs at once), "keyOK true|false" (after the condition line);
 *   - then the script, at least one line, each "n. command args" (the number is not read).
 *     Blocks: "if cond" [else] "endIf", "loop cond" "endLoop", "sync" "endSync", "{" "}".
 *     "complete n" is the last line; n > 0 ends the event for good.
 */
public final class Config {
	static byte[] eventFlags = new byte[300];
	/**
	 * {x, y, dir} per slot; 0,0 is unset.
	 */
	static short[][] npcInitPositions = new short[10][3];
	static int tempValue;
	static boolean controlEnabled = true;
	static boolean inField;
	static EventScript activeEvent;
	private static Vector events;

	static String readText(String path) {
		try {
			InputStream in = MIDPHelper.C(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			return null;
		}
	}

	static void reset() {
		events = null;
		activeEvent = null;
	}

	static void loadStage(int stage) {
		String[] lines = null;
		try {
			lines = EventScript.split(new String(SceneRenderer.loadScene(String.valueOf(stage)), "UTF-8"), "\n");
		} catch (Exception e) {
			System.out.println("scene error:" + stage);
			return;
		}
		Vector actors = new Vector();
		Vector list = new Vector();
		EventScript event = null;
		for (int i = 0; i < lines.length; i++) {
			String word = EventScript.split(lines[i], " ")[0];
			if (word.equals("event")) {
				if (event != null) {
					event.compileScript();
				}
				event = new EventScript();
				list.addElement(event);
			} else if (event != null) {
				event.parseLine(lines[i]);
			} else if (word.equals("npc")) {
				String[] args = EventScript.split(EventScript.split(lines[i], " ")[1], ",");
				int x = EventScript.toInt(args[1]) * 16;
				int y = (EventScript.toInt(args[2]) + 1) * 16;
				int dir = EventScript.toInt(args[3]);
				int slot = args.length > 5 ? EventScript.toInt(args[5]) : -1;
				if (slot >= 0 && (npcInitPositions[slot][0] != 0 || npcInitPositions[slot][1] != 0)) {
					x = npcInitPositions[slot][0];
					y = npcInitPositions[slot][1];
					dir = npcInitPositions[slot][2];
				}
				Actor actor = new Actor(EventScript.toInt(args[0]), x, y, dir);
				actor.visible = args.length <= 4 || EventScript.toInt(args[4]) != 0;
				actors.addElement(actor);
			} else {
				GameMain.view.setProperty(lines[i]);
			}
		}
		if (event != null) {
			event.compileScript();
		}
		GameMain.loadNpcs(actors);
		events = list;
	}

	static boolean isReady() {
		return events != null;
	}

	/**
	 * One step a frame: a wait set by "wait" or "shake" holds every event, a running event goes
	 * on, or else the events test their conditions in stage order and the first to fire runs.
	 */
	static void runEvents() {
		if (EventScript.waitTicks > 0) {
			EventScript.waitTicks--;
		} else if (activeEvent != null) {
			// the key that closed its last dialog must not start it again
			if (activeEvent.stepAndCheckEnd()) {
				GameScreen.okPressed = false;
			}
		} else if (events != null) {
			for (int i = 0; i < events.size() && activeEvent == null; i++) {
				EventScript event = (EventScript)events.elementAt(i);
				event.run();
				if (event.triggered) {
					activeEvent = event;
				}
			}
		}
		inField = activeEvent == null && controlEnabled;
	}
}
