public final class GameData {

	// map sprite types with /data/s<id>_c, _f and _m.bin; spriteClips, spriteFrames and spriteMotions follow this order
	static byte[] spriteIds = { 0, 1, 3, 4, 52 };

	static byte[][][] spriteClips, spriteFrames;

	static byte[][][][] spriteMotions;

	static byte[][][] fighterClips, fighterFrames, adjustData;

	// effect kinds with /data/e<id>_c, _f and _m.bin; 11 must be listed, kinds 12 and 35 use no entry of their own
	static byte[] effectIds = { 2, 11, 13, 14, 21, 34, 44 };

	static byte[][][] effectClips, effectFrameData;

	static byte[][][][] effectMotions;

	// kind 11 timeline rows {frame, flip, 0, x, mirrored x, y}: flies 117 px in from the side and drops 18 px
	static byte[][] effect11Steps = { { 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 13, -13, -2 }, { 0, 0, 0, 26, -26, -4 },
			{ 1, 0, 0, 39, -39, -6 }, { 0, 0, 0, 52, -52, -8 }, { 1, 0, 0, 65, -65, -10 }, { 0, 0, 0, 78, -78, -12 },
			{ 1, 0, 0, 91, -91, -14 }, { 0, 0, 0, 104, -104, -16 }, { 1, 0, 0, 117, -117, -18 } };

	// kind 12 timeline, in place
	static byte[][] effect12Steps = { { 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0 } };

	// frames of kinds 11 and 12: parts {clip of e11_c, dx, dy, mirrored dx, transform}
	static short[][] effect11Frames = { { 0, -8, 0, -8, 0 }, { 0, -8, 0, -8, 1 } };

	// kind 35 timeline; the frame column indexes effect35Clips
	static byte[][] effect35Steps = { { 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 0, 1, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0 } };

	// clip rects {x, y, w, h} in eft25
	static byte[][] effect35Clips = { { 0, 0, 16, 16 } };

	static byte[][] fighterStats, fighterSkills;

	static String[] tasks;

	// per party kind: 精上限, 神上限, 武, 防, 仙, 抗 and two more; initNewGame sets the same values
	static short[][] partyStats = { { 254, 56, 64, 90, 65, 78, 1, 50 }, { 226, 60, 72, 76, 62, 72, 5, 60 },
			{ 204, 76, 42, 82, 76, 78, 12, 45 } };

	// {product item, ingredient item, count, ingredient item, count}
	static byte[][] recipes = { { 25, 19, 1, 35, 2 }, { 26, 19, 1, 37, 1 }, { 27, 23, 1, 35, 2 }, { 28, 20, 1, 36, 3 },
			{ 29, 23, 1, 36, 2 }, { 30, 20, 1, 35, 3 }, { 31, 22, 1, 37, 2 }, { 32, 21, 1, 37, 3 }, { 33, 19, 2, 37, 1 },
			{ 34, 21, 2, 36, 2 } };

}
