public final class SpriteDef {

	byte layer, category, kind, useMode, effectType, cols, rows, pivot, flags;

	short sourceX, sourceY;

	int price;

	boolean loop;

	String name, description;

	GameMain game;

	public SpriteDef(GameMain g) {
		game = g;
	}

}
