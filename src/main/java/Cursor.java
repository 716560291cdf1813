/**
 * Plays one sprite's animations at a screen position: the current animation and frame, the
 * time into the frame, orientation bits (1 mirror, 2 flip, 4 quarter turn) and scale.
 */
class Cursor {
	Sprite sprite;
	/** Screen position in pixels. */
	int x;
	int y;
	int animation = -1;
	/** The frame shown (index into sprite.frameStart), -1 for none. */
	int frame = -1;
	/** The frame that follows, -1 at the end of a single play. */
	int nextFrame = -1;
	int offset;
	/** ms into the current frame, -1 when nothing plays. */
	int timer = -1;
	int orient;
	/** Percent, -1 meaning 100; drawing applies it in the compact layout. */
	int scale = 100;
	/** Angle the frame is drawn turned by, 256 a turn. */
	int rotation;
	/** ms each frame shows for when above 0, instead of the animation's own. */
	int frameDelay;
	int variant;
	/** The position in the animation and the plays left (-1 repeats). */
	private int step;
	int loops;
	private boolean finished = true;
	private static final int[] rotatedBounds = new int[4];

	Cursor(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	/** Switches to another sprite set; nothing plays until the next play. */
	void setSprite(Sprite sprite) {
		this.sprite = sprite;
		play(-1, 1, true);
	}

	/** Plays an animation; loop -1 repeats it, a count plays it that many times, 0 shows it ended. */
	void play(int animation, int loop) {
		play(animation, loop, false);
	}

	/**
	 * Starts an animation from its first frame, unless it is the one playing and restart is
	 * false. An id the sprite has no animation for shows nothing and counts as finished.
	 */
	void play(int animation, int loop, boolean restart) {
		loops = loop;
		if (!restart && animation == this.animation && !finished) {
			return;
		}
		this.animation = animation;
		step = 0;
		timer = 0;
		finished = sprite == null || animation < 0 || animation >= sprite.animLength.length || sprite.animLength[animation] == 0;
		if (finished) {
			frame = nextFrame = timer = -1;
		} else {
			if (loop == 0) {
				// no plays left: its last frame, as a play that has ended leaves it
				step = sprite.animLength[animation] - 1;
				loops = 1;
			}
			show();
			finished = loop == 0;
		}
	}

	/** Restarts an animation that repeats. */
	void setAnimation(int animation) {
		play(animation, -1, true);
	}

	boolean isFinished() {
		return finished;
	}

	/** Moves the animation on by ms; with Config.frameInterval 1000 the argument counts frames. */
	void advance(int ms) {
		if (Config.frameInterval == 1000) {
			ms *= Drawable2.fixedStep;
		}
		if (finished) {
			return;
		}
		timer += ms;
		int length = sprite.animLength[animation];
		int delay = frameDelay > 0 ? frameDelay : sprite.animMs[animation];
		while (delay > 0 && timer >= delay) {
			timer -= delay;
			if (step + 1 < length) {
				step++;
			} else if (loops < 0 || loops > 1) {
				if (loops > 1) {
					loops--;
				}
				step = 0;
			} else {
				finished = true;
				return;
			}
			show();
		}
	}

	private void show() {
		int start = sprite.animStart[animation];
		int length = sprite.animLength[animation];
		frame = sprite.animFrames[start + step];
		nextFrame = step + 1 < length ? sprite.animFrames[start + step + 1] : loops == 1 ? -1 : sprite.animFrames[start];
	}

	/** Draws the current frame at x, y. */
	void draw() {
		if (GameCanvas.graphics == null || sprite == null || frame < 0) {
			return;
		}
		if (rotation != 0) {
			sprite.drawRotated(rotatedBounds, frame, rotation, x, y, orient);
		} else {
			sprite.fill(GameCanvas.graphics, sprite.frameStart[frame] + offset, x, y, orient,
					GameCanvas.compactLayout && scale != -1 ? scale : 100, sprite.colour);
		}
	}
}
