/**
 * Package-visible record whose fields other code fills; the constructor only keeps the GameMain.
 */
public final class SpriteDef {

	byte id, category, kind, useMode, effectType, hpPercent, spiritPercent, cureKind, iconIndex;

	short amount, spiritAmount;

	int price;

	boolean loop;

	String name, description;

	GameMain game;

	public SpriteDef(GameMain g) {
		game = g;
	}

}
