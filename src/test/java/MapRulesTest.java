/*
 * Puts a new game's hero on chosen maps and tiles with at(), then checks isWalkable and
 * findObjectAt at tile centres and walks into blockers. It drives the switch, gate and flat-stone
 * entries of MapScene.puzzleObjects, reading and writing them by hand. It also loads an image map
 * through SceneRenderer and reads its private cache by reflection. All tests share one game; the
 * stone test puts its swapped rows back when it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Walkability and collisions on the shipped maps: the village (m1) of a new game, then the wilds
 * (m2) with the switch and gate puzzle.
 */
public class MapRulesTest {

	@BeforeClass
	public static void start() {
		Player.newGame();
	}

	@Test
	public void groundAndOverlayTilesDecideWhereOneMayWalk() {
		at(118, 1, 144, 208);
		MapScene view = GameMain.view;
		assertTrue(view.isWalkable(tile(1), tile(2)));
		assertTrue(view.isWalkable(tile(9), tile(10)));
		assertFalse(view.isWalkable(tile(0), tile(5)));
		assertFalse(view.isWalkable(tile(2), tile(9)));
		assertFalse(view.isWalkable(tile(1), tile(1)));
		// y -8 lies above the map, so the tile there is not walkable.
		assertFalse(view.isWalkable(tile(1), -8));
	}

	@Test
	public void aDecorationBlocksItsBoxAndTheHeroStopsInFrontOfIt() {
		at(118, 1, 144, 208);
		MapScene view = GameMain.view;
		assertEquals(2, view.findObjectAt(tile(8), tile(5)));
		// The object at tile (8, 5), centre (136, 88), is not found at x 144 or y 96, the first
		// pixels of the next column and row.
		assertEquals(-1, view.findObjectAt(144, tile(5)));
		assertEquals(-1, view.findObjectAt(tile(8), 96));
		Player.hero().place(128, 112, 2);
		Player.walk(Player.UP, 1);
		// The step up is blocked: y stays 112 and only the facing changes, to direction 0.
		assertEquals(112, Player.hero().y);
		assertEquals(0, Player.hero().direction);
		// Going right is free, and one press moves one tile of 16 pixels.
		Player.walk(Player.RIGHT, 1);
		assertEquals(144, Player.hero().x);
	}

	@Test
	public void aClosedGateBlocksUntilTheHeroHasLoweredEverySwitch() {
		at(2, 2, 176, 224);
		GameMain.mapObjectsDisabled = true;
		Player.walk(Player.DOWN, 1);
		// From (176, 224) the way down is blocked while the gate is shut.
		assertEquals(224, Player.hero().y);
		Player.hero().place(64, 176, 2);
		Player.walk(Player.DOWN, 1);
		// Stepping down onto (64, 192) leaves entries 1 and 3 at 0 in column 4.
		assertEquals(192, Player.hero().y);
		assertEquals(0, MapScene.puzzleObjects[1][4]);
		assertEquals(0, MapScene.puzzleObjects[3][4]);
		// Once entry 2 is also 0, the game sets entry 3 to 1, and fire is then pressed through
		// whatever follows.
		MapScene.puzzleObjects[2][4] = 0;
		Player.waitFor(() -> MapScene.puzzleObjects[3][4] == 1, 5000);
		Player.through();
		Player.hero().place(176, 224, 2);
		Player.walk(Player.DOWN, 1);
		// With entry 3 at 1, the same step down from (176, 224) now reaches y 240.
		assertEquals(240, Player.hero().y);
	}

	@Test
	public void aFlatStoneRisesOnlyOnceTheHeroHasSteppedOffIt() {
		at(2, 2, 128, 192);
		GameMain.mapObjectsDisabled = true;
		short[][] objects = MapScene.puzzleObjects;
		short[] stone = objects[0];
		// the stone at (128, 208) as the second object, the first switch before it
		objects[0] = objects[1];
		objects[1] = stone;
		stone[4] = 1;
		stone[5] = 0;
		Player.hero().place(128, 192, 2);
		Player.walk(Player.DOWN, 1);
		assertEquals(208, Player.hero().y);
		// After a few frames on the stone, its entry 5 is 1 while entry 4 still holds 1; entry 4
		// drops to 0 only after the hero walks back up.
		Player.frames(5);
		assertEquals(1, stone[5]);
		assertEquals(1, stone[4]);
		Player.walk(Player.UP, 1);
		Player.waitFor(() -> stone[4] == 0, 5000);
		// Restores the original order so that the shared game's puzzle rows match the map again.
		objects[1] = objects[0];
		objects[0] = stone;
	}

	@Test
	public void namesThatShareAnImageEntryEachTakeItAndTheNamesAfterThemStillLoad() throws Exception {
		SceneRenderer.loadImageMap(new String[] { "nothing", "none", "path" }, 0);
		// bankImageCache is private, so it is read by reflection, and every entry of bank 0 must
		// hold an image.
		Field banks = SceneRenderer.class.getDeclaredField("bankImageCache");
		banks.setAccessible(true);
		for (Image image : ((Image[][])banks.get(null))[0]) {
			assertNotNull(image);
		}
	}

	/** Loads the stage of the map unless it is on, with the hero at (x, y) facing down. */
	private static void at(int stage, int map, int x, int y) {
		// Only the map id is compared, so a stage change is skipped whenever the map is already
		// loaded. setTarget comes before setStage so the hero arrives at (x, y) facing down.
		if (GameMain.view.mapId != map) {
			GameMain.setTarget(x, y, 2, true);
			GameMain.setStage(stage);
			Player.waitFor(() -> GameScreen.state == 7 && GameMain.view.mapId == map, 30000);
		}
		Player.idle();
	}

	/** The pixel at the centre of a tile row or column. */
	private static int tile(int n) {
		// For example, tile(5) is 5 * 16 + 8 = 88.
		return n * 16 + 8;
	}
}
