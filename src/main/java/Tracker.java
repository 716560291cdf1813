/**
 * A countdown drawn as a gauge or digits: elapsed ms against threshold, with remaining steps.
 */
class Tracker {
	boolean finished;
	int elapsed;
	int threshold;
	int remaining;

	Tracker(boolean large) {
	}

	void configure(int spriteId, int frame, int width, int height) {
	}

	void track(int spriteId, int frame, int threshold, int remaining) {
	}

	void draw(int x, int y, int width, int anchor) {
	}
}
