/**
 * Draws one frame of a sprite set scaled by depth (compact layout kinds 22, 23 and 31), and holds
 * the countdown its owner runs: elapsed ms against threshold, with remaining steps (-1 repeats).
 */
class Tracker {
	boolean finished;
	int elapsed;
	int threshold;
	int remaining;
	/** A large tracker draws at twice the scale it is given. */
	private final boolean large;
	private int spriteId = -1;
	private int frame;

	Tracker(boolean large) {
		this.large = large;
	}

	/** Shows frame of sprite set spriteId, keeping the countdown running. */
	void configure(int spriteId, int frame, int threshold, int remaining) {
		this.spriteId = spriteId;
		this.frame = frame;
		this.threshold = threshold;
		this.remaining = remaining;
	}

	/** As configure, and starts the countdown again. */
	void track(int spriteId, int frame, int threshold, int remaining) {
		configure(spriteId, frame, threshold, remaining);
		elapsed = 0;
		finished = false;
	}

	/** Draws the frame with its origin at x, y, scaled by scale percent; anchor 0 is the origin. */
	void draw(int x, int y, int scale, int anchor) {
		Sprite sprite = spriteId < 0 || spriteId >= GameCanvas.spriteSets.length ? null : GameCanvas.spriteSets[spriteId];
		if (sprite == null || sprite.frames == null || frame < 0) {
			return;
		}
		int index = sprite.frameStart[frame % (sprite.frameStart.length - 1)];
		sprite.fill(GameCanvas.graphics, index, x, y, 0, large ? scale * 2 : scale, sprite.colour);
	}
}
