/**
 * The player: its input, motion, health and the messages the world sends it.
 */
class Hero extends Character {
	/** Fixed-point offsets and speeds of ledge hanging and climbing. */
	static final int grabSpeed = 100 << Config.fixedShift;
	static final int grabOffsetY = 24 << Config.fixedShift;
	static final int ledgeOffset = 8 << Config.fixedShift;
	static final int climbOffset = -8 << Config.fixedShift;

	int health = 100;
	boolean dying;
	boolean grabbed;
	boolean locked;
	boolean clipRoot;
	int lastY;
	int scrollSpeed;
	int savedScrollX;
	int savedScrollY;

	/** Changes health by amount; at zero the player dies. */
	public void removeFromLayer(int amount) {
		health += amount;
		if (health <= 0) {
			health = 0;
			dying = true;
		}
	}

	void updateInput() {
	}

	void updatePlayerMotion() {
	}

	boolean isGrounded() {
		return isVisibleNow();
	}

	boolean isIdle() {
		return false;
	}

	boolean isAttacking() {
		return false;
	}

	boolean isWalkingState() {
		return false;
	}

	boolean isRunningState() {
		return false;
	}

	boolean isRunningState2() {
		return false;
	}

	boolean isKeyHeldFlag(int key) {
		return false;
	}

	boolean tryHitTarget(int[] box, boolean fromRight, boolean hang) {
		return false;
	}

	void findById(boolean towardRight, int force) {
	}
}
