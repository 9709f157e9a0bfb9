/**
 * A sprite on the map: the hero (GameMain.npcs[GameMain.activeIndex]) or an NPC.
 *
 * Position: (x, y) is the bottom-left corner of the 16x16 tile it stands on (tile x..x+15,
 * y-16..y-1). destX/destY is the tile it is walking to, with destY = that y - 1, so it stands still
 * when x == destX && y == destY + 1 (the test GameMain and EventScript make). gridX/gridY is the
 * last tile it stood on, in the same form. Directions are 0 up, 1 right, 2 down, 3 left.
 *
 * Sprite data (GameMain.loadSprites, keyed by GameData.spriteIds): image s<type>, clips _c, frames
 * _f and motions _m. Motion ids: 0..3 stand facing up/right/down/left, 4..7 walk facing
 * up/right/down/left, 8..14 the action poses 0..6 (played once). A motion row is
 * {frame, flip, hold, dx, (dx mirrored, unused), dy, (unused)}: the frame is drawn at
 * (x - dx, y - dy), mirrored when flip is 1, for hold game frames (at least 1).
 */
public final class Actor {
	static final byte[] stepX = { 0, 1, 0, -1 };
	static final byte[] stepY = { -1, 0, 1, 0 };
	int type;
	int x;
	int y;
	int destX;
	int destY;
	int gridX;
	int gridY;
	/** The camera point: GameMain.run follows (focusX + 8, focusY - 8). */
	int focusX;
	int focusY;
	/** The way the body faces: drawn, probed by the talk conditions, saved. */
	int direction;
	/** The way it travels; opposite to direction while it steps backwards. */
	int moveDirection;
	/** The direction the stage or a script last gave it. */
	int baseDirection;
	/** The direction of the held key (hero). */
	int targetDirection;
	int imageIndex;
	/** Pixels per frame. */
	int speed;
	/** Pixels per frame of the step under way, taken from speed when it starts. */
	int currentSpeed;
	/** Row of the motion being played. */
	int index;
	/** -1 none, -2 walking while a key is held, 0..6 an action pose. */
	int action;
	boolean visible;
	boolean paused;
	/** Stop at the end of the current step. */
	boolean stopAfterStep;
	boolean atRest;
	private int state;
	private int motion;
	private int hold;
	private int face;
	private int faceTime;
	private boolean backward;
	private EventScript listener;
	private String key;

	public Actor(int type, int x, int y, int direction) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.direction = this.moveDirection = this.baseDirection = this.targetDirection = this.motion = direction;
		this.imageIndex = GameMain.findImageIndex("s" + type);
		this.speed = this.currentSpeed = 4;
		this.action = -1;
		this.state = -1;
		this.face = -1;
		this.visible = true;
		stopHere();
	}

	/**
	 * The script's direction words up, right, down, left (or the numbers 0 to 3).
	 */
	static int indexOfDirection(String s) {
		if (s.equals("up")) {
			return 0;
		}
		if (s.equals("right")) {
			return 1;
		}
		if (s.equals("down")) {
			return 2;
		}
		if (s.equals("left")) {
			return 3;
		}
		return EventScript.toInt(s);
	}

	final int getX() {
		return x;
	}

	final int getY() {
		return y;
	}

	/**
	 * The listener's advanceState(key) runs once the actor has finished what it was told.
	 */
	final void attach(EventScript e, String n) {
		listener = e;
		key = n;
	}

	final void stopHere() {
		destX = gridX = focusX = x;
		destY = gridY = y - 1;
		focusY = y;
		atRest = true;
	}

	final void moveToward(int tx, int ty) {
		destX = tx;
		destY = ty - 1;
		currentSpeed = speed;
		backward = false;
	}

	/**
	 * n tiles forward (flag true) or backward (flag false, still facing the same way).
	 */
	final void setTarget(boolean forward, int tiles) {
		int d = forward ? direction : (direction + 2) % 4;
		destX += stepX[d] * 16 * tiles;
		destY += stepY[d] * 16 * tiles;
		currentSpeed = speed;
		backward = !forward;
	}

	final void place(int px, int py, int dir) {
		x = px;
		y = py;
		direction = moveDirection = baseDirection = targetDirection = dir;
		visible = true;
		stopHere();
	}

	final void hide() {
		visible = false;
	}

	final void setDirection(int d) {
		direction = moveDirection = baseDirection = d;
	}

	/**
	 * Face bubble 0 to 6 over the head for 24 frames.
	 */
	final void showFace(int f) {
		face = f;
		faceTime = 24;
	}

	/**
	 * Plays pose a once; -1 stops a pose or a key walk.
	 */
	final void setAction(int a) {
		action = a;
		index = 0;
		hold = 0;
	}

	final void setSpeedLevel(int n) {
		speed = n;
	}

	/**
	 * -1 stops the pose, the key walk and the face bubble and clears the status. 1 shows the flame
	 * aura (types 0 and 19), 2 the small flicker (type 0), 7 marks type 50 as talked to.
	 */
	final void setState(int s) {
		if (s == -1) {
			action = -1;
			face = -1;
			faceTime = 0;
			index = 0;
			hold = 0;
		}
		state = s;
	}

	/**
	 * Arrows and 2/4/6/8 turn the hero and walk it one tile at a time while the key is held.
	 */
	final void onKey(int keyCode) {
		int d = -1;
		switch (keyCode) {
		case -1:
		case 50:
			d = 0;
			break;
		case -4:
		case 54:
			d = 1;
			break;
		case -2:
		case 56:
			d = 2;
			break;
		case -3:
		case 52:
			d = 3;
			break;
		}
		if (d == -1 || !Config.controlEnabled || action >= 0) {
			return;
		}
		targetDirection = d;
		action = -2;
		if (x == destX && y == destY + 1 && !stopAfterStep) {
			step(d);
		}
	}

	/**
	 * The key is released: the step under way ends and no other starts.
	 */
	final void releaseKey() {
		if (action == -2) {
			action = -1;
		}
	}

	/**
	 * Turns to d and takes the next tile if the map, the objects, the puzzle objects and the other
	 * actors let it. Flying (GameMain.flying) passes over the objects.
	 */
	private void step(int d) {
		direction = moveDirection = d;
		int nx = x + stepX[d] * 16;
		int ny = y + stepY[d] * 16;
		if (GameMain.view.isWalkable(nx + 8, ny - 8) && (GameMain.flying || GameMain.view.findObjectAt(nx + 8, ny - 8) == -1) && GameMain.findNpcAt(nx, ny - 1) == -1) {
			// a closed gate or a raised stone blocks; a flat stone is armed by stepping on it
			int h = MapScene.hitObject(nx + 8, ny - 8);
			if (h < 0 || MapScene.puzzleObjects[h][4] != 0) {
				destX = nx;
				destY = ny - 1;
				currentSpeed = speed;
			}
		}
	}

	/**
	 * Once a frame: walk, animate, count the face bubble down, and call the script back when idle.
	 */
	final void run() {
		if (x == destX && y == destY + 1) {
			if (stopAfterStep) {
				stopAfterStep = false;
				if (action == -2) {
					action = -1;
				}
			} else if (action == -2 && Config.controlEnabled) {
				step(targetDirection);
			}
		}
		boolean moved = false;
		if (x != destX || y != destY + 1) {
			// x first, then y
			if (x != destX) {
				moveDirection = destX > x ? 1 : 3;
				x += Math.max(-currentSpeed, Math.min(currentSpeed, destX - x));
			} else {
				moveDirection = destY + 1 > y ? 2 : 0;
				y += Math.max(-currentSpeed, Math.min(currentSpeed, destY + 1 - y));
			}
			if (!backward) {
				direction = moveDirection;
			}
			if (x == destX && y == destY + 1) {
				gridX = destX;
				gridY = destY;
				backward = false;
			}
			moved = true;
		}
		atRest = x == destX && y == destY + 1;
		focusX = x;
		focusY = y;
		int i = GameMain.indexOf((byte)type, GameData.spriteIds);
		byte[][][] motions = i == -1 ? null : GameData.spriteMotions[i];
		if (action >= 0 && (motions == null || motions[8 + action] == null)) {
			action = -1;
		}
		int m = action >= 0 ? 8 + action : moved ? 4 + direction : direction;
		if (m != motion) {
			motion = m;
			index = 0;
			hold = 0;
		} else if (motions != null && (moved || action >= 0 || !paused)) {
			// a paused actor holds its standing frame
			if (++hold >= motions[m][index][2]) {
				hold = 0;
				if (++index >= motions[m].length) {
					index = 0;
					if (action >= 0) {
						action = -1;
					}
				}
			}
		}
		if (faceTime > 0 && --faceTime == 0) {
			face = -1;
		}
		if (listener != null && atRest && action < 0 && face == -1) {
			EventScript e = listener;
			listener = null;
			e.advanceState(key);
		}
	}

	final void render() {
		if (!visible) {
			return;
		}
		int i = GameMain.indexOf((byte)type, GameData.spriteIds);
		if (i != -1 && imageIndex != -1) {
			byte[] row = GameData.spriteMotions[i][motion][index];
			SceneRenderer.queueFrame((short)imageIndex, GameData.spriteFrames[i], GameData.spriteClips[i], x - row[3], y - row[5], row[0], row[1] != 0, y + 30);
		}
		GameMain.instance.updateRisingLeaves(this);
		if (state == 1) {
			GameMain.instance.drawNpcIcons(this);
		} else if (state == 2) {
			GameMain.instance.drawNpcShadow(this);
		}
		if (type == 50 && state != 7) {
			GameMain.drawBubble(x + 8, y - 40, y + 31);
		}
		if (face != -1) {
			// image 0 is a_biaoqing, seven 16x16 faces in a row
			SceneRenderer.queueImageRegion(0, x, y - 32, face * 16, 0, 16, 16, 36, (byte)0, 4000);
		}
	}
}
