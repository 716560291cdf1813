/**
 * An actor with its own box and speed: the roaming carrier and the kinds built on it.
 */
class ActorEntity extends Character {
	/** The carrier's round, in pixels: left, top, right, bottom. */
	static int[] bounds = new int[4];
	/** The carrier's speed, fixed point per second. */
	static int speed;

	void finish() {
	}

	void reset() {
	}

	Character createChild() {
		return null;
	}
}
