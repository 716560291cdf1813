/**
 * An actor with its own box and speed: the roaming carrier and the kinds built on it (kind 18,
 * the kind-33 knife and, through Grabber, kind 11).
 */
class ActorEntity extends Character {
	/** The carrier's round, in pixels: left, top, right, bottom. */
	static int[] bounds = new int[4];
	/** The carrier's speed, fixed point per second. */
	static int speed;

	/** A kind 18 whose linked breakable broke (it is in state 20 by then) leaves play. */
	void finish() {
		applyAction(-2);
	}

	/** Puts the child this actor carries back on it; drawing calls it for a holding kind 11. */
	void placeCarried() {
		if (child != null) {
			child.posX = posX;
			child.posY = posY;
		}
	}

	/**
	 * The knife's blade: a kind-49 hitbox of actionType 7 on the knife, which moves with it and
	 * hurts the player through its first animation, the knife's cooldown2 ms and its last one.
	 */
	Character createBlade() {
		Character blade = createChild(7, 25, 1, 0, 0, posX, posY, false, this, 0);
		blade.state = 1;
		blade.cooldown2 = cooldown2;
		return blade;
	}
}
