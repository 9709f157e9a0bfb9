public final class Skill {

	byte category, usage, qiCost;

	// skill.dat bytes 5 to 11, 13, 16 and 19, in file order
	byte iconIndex, skillType, actionType, effectId, statKey, chance, value, fighterSlot, costMp;

	short duration, spiritCost;

	int levelNeeded;

	String name, description;

	byte[] hitSteps;

	int[] powers;

	GameMain game;

	public Skill(GameMain g) {
		game = g;
	}

}
