/**
 * A battle unit. The three party members are GameMain.fighters and keep their values between
 * battles; enemies are built for one battle by BattleScene.loadUnits through configure. (x, y) is
 * the centre of the unit's feet.
 */
public final class Creature {

	/**
	 * The level cap.
	 */
	static final byte MAX_LEVEL = 40;

	/**
	 * Effect positions of skill timeline 12, {x from the right edge of the view, y}, around the
	 * allies' places (x 65 and 40 from the right, y 140, 170 and 210).
	 */
	static final short[][] slotPositions = { { 65, 140 }, { 40, 170 }, { 65, 210 }, { 90, 125 },
			{ 15, 155 }, { 90, 185 }, { 15, 225 }, { 52, 110 }, { 110, 160 }, { 28, 195 }, { 110, 215 } };

	/**
	 * Ticks of each pose, by state: 0 idle, 1 cast, 2 hurt, 4 knocked out, 5, 8 and 9 run up and
	 * strike, 6 return, 7 dodge or flee, 12 charge. 3, 10 and 11 are not used.
	 */
	private static final byte[] POSE_TICKS = { 8, 8, 6, 8, 17, 14, 4, 12, 14, 14, 8, 8, 8 };

	/**
	 * Ticks a run to the target or back home takes.
	 */
	private static final byte RUN_TICKS = 4;

	/**
	 * Enemy sprites use the map sprites' motions (Actor: 1 stand right, 5 walk right, 7 walk left,
	 * 8 to 14 action poses), facing the party on the right. A pose plays its ENEMY_MOTIONS entry,
	 * or its ENEMY_FALLBACKS entry when the sheet lacks that motion, or else motion 0.
	 */
	private static final byte[] ENEMY_MOTIONS = { 1, 8, 9, 1, 10, 11, 7, 7, 11, 11, 1, 1, 8 };

	private static final byte[] ENEMY_FALLBACKS = { 1, 1, 1, 1, 1, 5, 7, 7, 5, 5, 1, 1, 1 };

	private static final String[] NAMES = { "凌风", "紫萱", "玄清" };

	// skill each kind starts with: 御剑术, 飞燕斩 and 治愈术 in skill.dat
	private static final byte[] START_SKILLS = { 4, 21, 38 };

	GameMain game;
	int x, y, homeX, homeY;
	byte state;
	int index;
	/**
	 * One row per tick of the current pose, in the _m.bin step layout {frame, flip, -, dx, -, dy, -}.
	 */
	byte[][] frames;
	boolean faceLeft;
	byte kind;
	String name;
	byte level;
	int exp, nextLevelExp;
	int hpNow, hpMax;
	short spiritNow, spiritMax, qiNow, qiMax;
	int attack, defense, magic, resistance;
	int attackBonus, attackAbsorb, magicBonus, magicAbsorb;
	int critChance, dodgeChance, counterChance, escapeChance, drainPercent;
	byte speed;
	boolean hasRepeatAttack, hasImmunity;
	int goldDrop, aiPattern;
	boolean acted, counterPending, critical, affected;
	int[] hitAmounts;
	short[][] effectTimers;
	byte[][] equipment;
	byte[] skillIds;

	private boolean enemy;
	private short image;
	// index of an enemy's sprite in GameData.spriteIds, or -1
	private int sheet;
	private byte trait;
	private int targetX, targetY;

	public Creature(GameMain g) {
		game = g;
	}

	/**
	 * A party member of kind 0 to 2 at its starting level, with its starting gear (equipment kind,
	 * 3 + kind and 6 + kind at level 0, no soul; 0, 3 and 6 are hero 0's), its starting skill,
	 * and full 精 and 神.
	 */
	public void setKind(byte kind) {
		this.kind = kind;
		name = NAMES[kind];
		level = (byte)GameData.partyStats[kind][6];
		exp = 0;
		equipment = new byte[][] { { kind, 0, 0 }, { (byte)(3 + kind), 0, 0 }, { (byte)(6 + kind), 0, 0 } };
		skillIds = new byte[] { START_SKILLS[kind] };
		effectTimers = new short[8][2];
		image = GameMain.findImageIndex("f" + kind);
		loadStats();
		hpNow = hpMax;
		spiritNow = spiritMax;
		qiNow = 0;
	}

	/**
	 * An enemy from fighter.dat record id. The percent scale level * 8 + 92 grows the stats with
	 * the level: 100 at level 1, 332 at level 30.
	 */
	public void configure(byte id, byte level, String name) {
		byte[] st = GameData.fighterStats[id];
		int scale = level * 8 + 92;
		enemy = true;
		this.name = name;
		this.level = level;
		image = GameMain.findImageIndex("s" + st[0]);
		sheet = GameData.spriteIds == null ? -1 : GameMain.indexOf(st[0], GameData.spriteIds);
		aiPattern = st[1];
		trait = st[2];
		skillIds = GameData.fighterSkills[id];
		hpMax = st[3] * 4 * scale / 100;
		goldDrop = st[4] * level;
		attack = st[5] * scale / 100;
		defense = st[6] * scale / 100;
		magic = st[7] * scale / 100;
		resistance = st[8] * scale / 100;
		speed = (byte)Math.min(127, (st[9] + level) * (trait == 5 ? 120 : 100) / 100);
		exp = GameMain.expForLevel(level - 1) * st[10] / 100;
		// The trait is one soul effect at strength 20.
		int strength = 20;
		attackBonus = trait == 1 ? strength : 0;
		attackAbsorb = trait == 2 ? strength : 0;
		magicBonus = trait == 3 ? strength : 0;
		magicAbsorb = trait == 4 ? strength : 0;
		critChance = 5 + (trait == 6 ? strength : 0);
		hasRepeatAttack = trait == 8;
		hasImmunity = trait == 9;
		counterChance = trait == 11 ? strength : 0;
		drainPercent = trait == 12 ? strength : 0;
		qiMax = (short)(100 + (trait == 14 ? strength : 0));
		dodgeChance = 5;
		escapeChance = 0;
		hpNow = hpMax;
		qiNow = 0;
		equipment = new byte[3][3];
		effectTimers = new short[8][2];
	}

	/**
	 * Party stats: partyStats[kind] columns 0 to 5 scaled by level, plus the equipment by its
	 * group (equipmentStat of base and growth at the equipment level), plus the souls attached to the
	 * three slots. Current values are cut to the new maxima.
	 */
	public void loadStats() {
		short[] base = GameData.partyStats[kind];
		int scale = level * 8 + 92;
		hpMax = base[0] * scale / 100;
		spiritMax = (short)(base[1] * scale / 100);
		attack = base[2] * scale / 100;
		defense = base[3] * scale / 100;
		magic = base[4] * scale / 100;
		resistance = base[5] * scale / 100;
		qiMax = base[7];
		attackBonus = attackAbsorb = magicBonus = magicAbsorb = counterChance = drainPercent = 0;
		critChance = 5;
		dodgeChance = 5;
		escapeChance = 50;
		hasRepeatAttack = hasImmunity = false;
		int speedBonus = 0;
		for (int i = 0; i < equipment.length; ++i) {
			SpriteData e = GameMain.equipments[equipment[i][0]];
			byte lv = equipment[i][1];
			switch (e.group) {
			case 0:
				attack += GameMain.equipmentStat(e.attackBase, e.attackGrowth, lv);
				magic += GameMain.equipmentStat(e.magicBase, e.magicGrowth, lv);
				break;
			case 1:
				defense += GameMain.equipmentStat(e.defenseBase, e.defenseGrowth, lv);
				resistance += GameMain.equipmentStat(e.resistanceBase, e.resistanceGrowth, lv);
				break;
			case 2:
				hpMax += GameMain.equipmentStat(e.hpBase, e.hpGrowth, lv);
				spiritMax += GameMain.equipmentStat(e.spiritBase, e.spiritGrowth, lv);
				break;
			}
			byte soul = equipment[i][2];
			attackBonus += GameMain.getItemBonus(soul, 1);
			attackAbsorb += GameMain.getItemBonus(soul, 2);
			magicBonus += GameMain.getItemBonus(soul, 3);
			magicAbsorb += GameMain.getItemBonus(soul, 4);
			speedBonus += GameMain.getItemBonus(soul, 5);
			critChance += GameMain.getItemBonus(soul, 6);
			counterChance += GameMain.getItemBonus(soul, 11);
			drainPercent += GameMain.getItemBonus(soul, 12);
			qiMax += GameMain.getItemBonus(soul, 14);
			hasRepeatAttack |= GameMain.hasItemEffect(soul, 8);
			hasImmunity |= GameMain.hasItemEffect(soul, 9);
			if (GameMain.hasItemEffect(soul, 10)) {
				escapeChance = 100;
			}
		}
		speed = (byte)Math.min(127, (50 + level) * (100 + speedBonus) / 100);
		// Going from level L to L + 1 costs expForLevel(L - 1), the sum hasReachedCap rebuilds.
		nextLevelExp = GameMain.expForLevel(level - 1);
		hpNow = Math.min(hpNow, hpMax);
		spiritNow = (short)Math.min(spiritNow, spiritMax);
		qiNow = (short)Math.min(qiNow, qiMax);
	}

	/**
	 * Start of a battle: the place BattleScene gave becomes home, and the turn flags and status
	 * slots are cleared. A fallen member lies down at once.
	 */
	public void resetCombat() {
		homeX = x;
		homeY = y;
		acted = false;
		counterPending = false;
		effectTimers = new short[8][2];
		setState(hpNow > 0 ? (byte)0 : (byte)4);
		if (hpNow <= 0) {
			index = frames.length - 1;
		}
	}

	/**
	 * One tick of the pose. While BattleScene acts (its state 5) the end of the run-up and strike
	 * moves phase from 0 to 1, the end of the return from 1 to 2, and one charge cycle from 0 to 1.
	 * The cast phase 1 of action types 3 to 5 is ended by GameMain's effect timeline instead.
	 */
	public void update() {
		int back = faceLeft ? -1 : 1;
		boolean acting = game.battle.state == 5;
		++index;
		switch (state) {
		case 2:
			if (index >= frames.length) {
				setState((byte)0);
			}
			break;
		case 4:
			// Knock-back from setTarget: 2 * vx back and vy / 2 over the first 4 ticks.
			if (index <= 4) {
				x += back * targetX / 2;
				y += targetY / 8;
			}
			index = Math.min(index, frames.length - 1);
			break;
		case 5:
		case 8:
		case 9:
			if (index <= RUN_TICKS) {
				moveToward(targetX, targetY);
			}
			if (index >= frames.length) {
				index = frames.length - 1;
				if (acting && BattleScene.phase == 0) {
					BattleScene.phase = 1;
				}
			}
			break;
		case 6:
			moveToward(homeX, homeY);
			if (index >= RUN_TICKS) {
				setState((byte)0);
				if (acting && BattleScene.phase == 1) {
					BattleScene.phase = 2;
				}
			}
			break;
		case 7:
			// Back for 6 ticks, then forward. The last step is held one tick, so BattleScene
			// sees index == frames.length - 1 before the unit snaps home.
			x += (index <= 6 ? back : -back) * 4;
			if (index >= frames.length) {
				setState((byte)0);
				x = homeX;
				y = homeY;
			}
			break;
		case 12:
			if (index >= frames.length) {
				index = 0;
				if (acting && BattleScene.phase == 0) {
					BattleScene.phase = 1;
				}
			}
			break;
		default:
			if (index >= frames.length) {
				index = 0;
			}
			// A unit set idle away from home (revived) walks back.
			if (state == 0) {
				x += Math.max(-6, Math.min(6, homeX - x));
				y += Math.max(-6, Math.min(6, homeY - y));
			}
		}
	}

	/**
	 * Party: image f<kind> with fighterClips/fighterFrames; enemies: image s<id> with the sprite
	 * tables of that id, placed like an Actor on the tile under the feet. Without clip data the
	 * whole image is drawn centred on the feet; with clips but no frames the clip is.
	 */
	public void draw() {
		// A fallen enemy blinks after the knock-back and is gone on the last step.
		if (enemy && state == 4 && index > RUN_TICKS && (index % 2 == 0 || index >= frames.length - 1)) {
			return;
		}
		byte[] step = frames[Math.min(index, frames.length - 1)];
		int dx = x - step[3] + (state == 2 ? (index % 2 == 0 ? 2 : -2) : 0);
		int dy = y - step[5];
		byte[][] clips;
		byte[][] parts;
		if (enemy) {
			clips = sheet < 0 ? null : GameData.spriteClips[sheet];
			parts = sheet < 0 ? null : GameData.spriteFrames[sheet];
		} else {
			clips = GameData.fighterClips[kind];
			parts = GameData.fighterFrames[kind];
		}
		if (clips == null) {
			SceneRenderer.queueImage(image, dx - SceneRenderer.getImage(image).getWidth() / 2, dy, 36, step[1], y + 30);
		} else if (parts == null) {
			SceneRenderer.queueImageFromData(image, dx - (clips[step[0]][2] & 0xFF) / 2, dy, clips[step[0]], 36, step[1], y + 30);
		} else {
			// Frames of map sprites stand on a 16-pixel tile from its left edge.
			SceneRenderer.queueFrame(image, parts, clips, enemy ? dx - 8 : dx, dy, step[0], step[1] != 0, y + 30);
		}
	}

	/**
	 * Starts a pose from its first tick and lays out its rows. Party rows come from
	 * adjust<kind>.bin row [mode] = {first frame, frame count, dx, dy} (row 0 if missing); enemy
	 * rows are the steps of the sprite's motion for the pose, spread over the pose's ticks.
	 */
	public void setState(byte mode) {
		state = mode;
		index = 0;
		int ticks = POSE_TICKS[mode];
		frames = new byte[ticks][];
		if (enemy) {
			byte[][][] motions = sheet < 0 ? null : GameData.spriteMotions[sheet];
			byte[][] motion = null;
			if (motions != null) {
				motion = motions[ENEMY_MOTIONS[mode]] != null ? motions[ENEMY_MOTIONS[mode]] : motions[ENEMY_FALLBACKS[mode]] != null ? motions[ENEMY_FALLBACKS[mode]] : motions[0];
			}
			for (int i = 0; i < ticks; ++i) {
				frames[i] = motion == null ? new byte[7] : motion[i * motion.length / ticks];
			}
		} else {
			byte[][] adjust = GameData.adjustData[kind];
			byte[] a = adjust == null ? new byte[] { 0, 1, 0, 0 } : adjust[mode < adjust.length ? mode : 0];
			int count = Math.max(1, a[1] & 0xFF);
			for (int i = 0; i < ticks; ++i) {
				frames[i] = new byte[] { (byte)((a[0] & 0xFF) + i * count / ticks), 0, 0, (byte)-a[2], 0, (byte)-a[3], 0 };
			}
		}
	}

	/**
	 * Destination of the run-up poses 5, 8 and 9; for pose 4 the knock-back vector.
	 */
	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/**
	 * How many of the three slots hold a soul whose effect type is type; an enemy's trait counts
	 * as one more.
	 */
	public int sumTrait(byte type) {
		int n = trait != 0 && trait == type ? 1 : 0;
		for (int i = 0; i < equipment.length; ++i) {
			if (GameMain.hasItemEffect(equipment[i][2], type)) {
				++n;
			}
		}
		return n;
	}

	// Covers what is left of the way in the run ticks that remain, landing on the last one.
	private void moveToward(int tx, int ty) {
		int left = RUN_TICKS - index + 1;
		x += (tx - x) / left;
		y += (ty - y) / left;
	}
}
