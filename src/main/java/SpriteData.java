/**
 * Holds a sprite's name, group, state, short base stats and byte growth values, plus three layer
 * constants.
 */
public final class SpriteData {

	public static final byte LAYER_0 = 0, LAYER_1 = 1,
			LAYER_2 = 2;

	byte defenseGrowth, magicGrowth, resistanceGrowth, group, hpGrowth, spiritGrowth, attackGrowth, state;

	short magicBase, resistanceBase, attackBase, defenseBase, hpBase, spiritBase;

	String name;

	GameMain game;

	public SpriteData(GameMain g) {
		game = g;
	}

}
