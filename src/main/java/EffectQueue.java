/*
 * Keeps a shared list of running effects and draws one step of each per runQueue call. enqueue
 * appends an int[6] record; runQueue looks up the kind's step table in GameData, queues a draw
 * with SceneRenderer using that step's frame, flip and offsets, then advances the step and removes
 * the record once the table is used up. Kinds 11, 12 and 35 use their own step tables; every other
 * kind goes through GameData.effectIds and effectMotions, and is dropped if it or its image cannot
 * be found.
 */
import java.util.Vector;

public final class EffectQueue {

	public final static byte EVENT_10 = 10,
			EVENT_11 = 11, EVENT_12 = 12, EVENT_13 = 13, EVENT_14 = 14,
			EVENT_15 = 15, EVENT_16 = 16, EVENT_17 = 17, EVENT_18 = 18,
			EVENT_19 = 19, EVENT_20 = 20, EVENT_21 = 21, EVENT_22 = 22,
			EVENT_23 = 23, EVENT_24 = 24, EVENT_25 = 25, EVENT_26 = 26,
			EVENT_27 = 27, EVENT_28 = 28, EVENT_29 = 29, EVENT_30 = 30, EVENT_31 = 31,
			EVENT_32 = 32, EVENT_33 = 33, EVENT_34 = 34, EVENT_35 = 35,
			MODE_0 = 0,
			MODE_1 = 1,
			MODE_2 = 2,
			MODE_3 = 3,
			MODE_4 = 4,
			MODE_5 = 5,
			MODE_6 = 6,
			FRAME_0 = 0,
			FRAME_1 = 1,
			FRAME_2 = 2,
			FRAME_3 = 3,
			FRAME_4 = 4,
			FRAME_5 = 5,
			FRAME_6 = 6,
			FRAME_7 = 7,
			FRAME_8 = 8,
			FRAME_9 = 9;

	static GameMain game;

	public final static byte EVENT_36 = 36, EVENT_37 = 37, EVENT_38 = 38,
			EVENT_39 = 39, EVENT_40 = 40, EVENT_41 = 41, EVENT_42 = 42,
			EVENT_43 = 43, EVENT_44 = 44;

	/**
	 * Records are int arrays laid out as x, y, step, kind, mirror, layer; enqueue and runQueue
	 * share them statically.
	 */
	public static Vector events = new Vector();

	public EffectQueue(GameMain g) {
		game = g;
	}

	// 向队列添加效果事件，参数为X,Y坐标, 类型值, 镜像方向, 图层
	public static void enqueue(int x, int y, int kind, int mirror, int layer) {
		// The step starts at 0, so the first runQueue call draws row 0 of the kind's step table.
		events.addElement(new int[] { x, y, 0, kind, mirror, layer });
	}

	// 遍历效果队列，更新并渲染动画
	public static void runQueue() {
		// size() is read again on each pass because finished records are removed inside the loop.
		for (int idx = 0; idx < events.size(); idx++) {
			int[] e = (int[]) events.elementAt(idx);
			// 类型11、12、35使用专用的帧序列
			if (e[3] == EVENT_11 || e[3] == EVENT_12 || e[3] == EVENT_35) {
				if (e[3] == EVENT_11) {
					byte kindIndex = GameMain.indexOf(EVENT_11, GameData.effectIds);
					short imageId = GameMain.findImageIndex("eft"
							+ e[3]);
					// Each step row holds the frame in column 0 and the flip in column 1; columns
					// 3, 4 and 5 are offsets.
					byte frame = GameData.effect11Steps[e[2]][0];
					int layer = e[5];
					// Mirror value 1 toggles the row's flip bit with XOR, so a row flip of 1
					// becomes 0 and 0 becomes 1.
					byte flip = (byte) (e[4] != 1 ? GameData.effect11Steps[e[2]][1]
							: GameData.effect11Steps[e[2]][1] ^ 1);
					short offsetX = (short) (GameData.effect11Steps[e[2]][3] * -1);
					short mirroredOffsetX = (short) (GameData.effect11Steps[e[2]][4] * -1);
					short offsetY = (short) (GameData.effect11Steps[e[2]][5] * -1);
					// Offsets are negated: with row columns 3, 4, 5 of 6, -2, 10 and an event at
					// (100, 50), mirror 0 draws at (94, 40), while any nonzero mirror uses column
					// 4 and draws at (102, 40).
					SceneRenderer.queueFrameShort(imageId,
							GameData.effect11Frames, GameData.effectClips[kindIndex], e[0] + (e[4] != 0 ? mirroredOffsetX : offsetX), e[1] + offsetY,
							frame, flip != 0, layer);
					// The step advances after drawing, so a table of N rows draws on N calls
					// before the record is removed.
					if (++e[2] >= GameData.effect11Steps.length) {
						events.removeElementAt(idx); // 播放完成后移除事件
						// Stepping back keeps the record shifted into this slot from being
						// skipped.
						idx--;
					}
				} else if (e[3] == EVENT_12) {
					// 与类型11共用图块数据和eft11图像
					byte kindIndex = GameMain.indexOf(EVENT_11, GameData.effectIds);
					short imageId = GameMain.findImageIndex("eft11");
					int layer = e[5];
					byte frame = GameData.effect12Steps[e[2]][0];
					byte flip = (byte) (e[4] != 1 ? GameData.effect12Steps[e[2]][1]
							: GameData.effect12Steps[e[2]][1] ^ 1);
					short offsetX = (short) (GameData.effect12Steps[e[2]][3] * -1);
					short mirroredOffsetX = (short) (GameData.effect12Steps[e[2]][4] * -1);
					short offsetY = (short) (GameData.effect12Steps[e[2]][5] * -1);
					SceneRenderer.queueFrameShort(imageId,
							GameData.effect11Frames, GameData.effectClips[kindIndex], e[0] + (e[4] != 0 ? mirroredOffsetX : offsetX), e[1]
									+ offsetY, frame, flip != 0, layer);
					if (++e[2] >= GameData.effect12Steps.length) {
						events.removeElementAt(idx);
						idx--;
					}
				} else if (e[3] == EVENT_35) {
					// Kind 35 skips the effectIds lookup and draws with the eft25 image and its
					// own clip table, indexed by the row's frame.
					short imageId = GameMain.findImageIndex("eft25");
					int layer = e[5];
					byte frame = GameData.effect35Steps[e[2]][0];
					byte flip = (byte) (e[4] != 1 ? GameData.effect35Steps[e[2]][1]
							: GameData.effect35Steps[e[2]][1] ^ 1);
					short offsetX = (short) (GameData.effect35Steps[e[2]][3] * -1);
					short mirroredOffsetX = (short) (GameData.effect35Steps[e[2]][4] * -1);
					short offsetY = (short) (GameData.effect35Steps[e[2]][5] * -1);
					SceneRenderer.queueImageFromData(imageId,
							e[0] + (e[4] != 0 ? mirroredOffsetX : offsetX), e[1] + offsetY,
							GameData.effect35Clips[frame], SceneRenderer.BOTTOM, flip, layer);
					if (++e[2] >= GameData.effect35Steps.length) {
						events.removeElementAt(idx);
						idx--;
					}
				}
			} else {
				// 通用类型效果渲染
				byte kindIndex = GameMain.indexOf((byte) e[3], GameData.effectIds);
				// A kind missing from GameData.effectIds is dropped without drawing.
				if (kindIndex == -1) {
					// 未知类型，移除
					events.removeElementAt(idx);
					idx--;
					continue;
				}
				// The image name is built from the kind number, so kind 20 looks up eft20.
				short imageId = GameMain.findImageIndex("eft" + e[3]);
				if (e[3] == EVENT_27) {
					imageId = GameMain.findImageIndex("eft19"); // 类型27使用eft19的图像
				}
				// A missing image also drops the record without drawing.
				if (imageId == -1) {
					events.removeElementAt(idx);
					idx--;
					continue;
				}
				int layer = e[5];
				// Only the kind's first motion table, index 0, is read; the step selects its row.
				byte frame = GameData.effectMotions[kindIndex][0][e[2]][0];
				if (e[3] == EVENT_25 && e[2] <= 3) {
					// 事件25前4帧特殊处理，帧索引随机
					frame = (byte) GameMain.nextInt(5);
				}
				byte flip = (byte) (e[4] != 1 ? GameData.effectMotions[kindIndex][0][e[2]][1]
						: GameData.effectMotions[kindIndex][0][e[2]][1] ^ 1); // 镜像处理
				byte offsetX = (byte) (GameData.effectMotions[kindIndex][0][e[2]][3] * -1);
				byte mirroredOffsetX = (byte) (GameData.effectMotions[kindIndex][0][e[2]][4] * -1);
				byte offsetY = (byte) (GameData.effectMotions[kindIndex][0][e[2]][5] * -1);
				// The draw call depends on which tables exist: no clip table, clip table only, or
				// clip and frame tables.
				if (GameData.effectClips[kindIndex] == null) {
					// 无图块数据，直接绘制图像
					SceneRenderer.queueImage(imageId, e[0] + (e[4] != 0 ? mirroredOffsetX : offsetX), e[1]
							+ offsetY, SceneRenderer.BOTTOM, flip, layer);
				} else if (GameData.effectFrameData[kindIndex] == null) {
					// 有图块数据，无帧数据
					SceneRenderer.queueImageFromData(imageId, e[0] + (e[4] != 0 ? mirroredOffsetX : offsetX),
							e[1] + offsetY, GameData.effectClips[kindIndex][frame], SceneRenderer.BOTTOM,
							flip, layer);
				} else {
					// 按帧数据渲染
					SceneRenderer.queueFrame(imageId, GameData.effectFrameData[kindIndex],
							GameData.effectClips[kindIndex], e[0] + (e[4] != 0 ? mirroredOffsetX : offsetX), e[1] + offsetY, frame,
							flip != 0, layer);
				}
				// The length of GameData.effectMotions[kindIndex][0] sets how many calls the effect lasts.
				if (++e[2] >= GameData.effectMotions[kindIndex][0].length) {
					events.removeElementAt(idx); // 效果播放完整后移除
					idx--;
				}
			}
		}
	}
}
