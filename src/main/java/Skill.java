/**
 * Holds one skill's values as plain fields. The constructor keeps only the game reference, so
 * every other field starts at its default.
 */
public final class Skill {

	byte category, usage, qiCost;

	// skill.dat fields 5, 7 to 11, 13, 16 and 19, in file order
	byte iconIndex, targetMode, actionType, effectId, statusSlot, chance, statusTurns, cureKind, costMp;

	short statusStrength, spiritCost;

	int trainCost;

	String name, description;

	byte[] hitSteps;

	int[] powers;

	GameMain game;

	public Skill(GameMain g) {
		game = g;
	}

}
