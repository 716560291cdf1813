/**
 * Plays one sprite's animations at a screen position: the current animation and frame, the
 * time into the frame, orientation bits (1 mirror, 2 flip, 4 quarter turn) and scale.
 */
class Cursor {
	Sprite sprite;
	int x;
	int y;
	int animation = -1;
	int frame = -1;
	int blendFrame = -1;
	int offset;
	int timer = -1;
	int orient;
	int mode;
	int scale = 256;
	int angle;
	int rotation;
	int frameDelay;
	int variant;
	int spriteId;

	Cursor(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	void setFrames(Sprite sprite) {
		this.sprite = sprite;
	}

	/** Plays an animation; loop -1 repeats it, a count plays it that many times. */
	void play(int animation, int loop) {
		play(animation, loop, false);
	}

	void play(int animation, int loop, boolean restart) {
	}

	void setAnimation(int animation) {
		play(animation, -1);
	}

	boolean isFinished() {
		return false;
	}

	void advance(int ms) {
	}

	/** Draws the current frame at x, y. */
	void refresh() {
	}
}
