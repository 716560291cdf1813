/**
 * The player: its input, motion, health and the messages the world sends it. Its states are
 * rows of action table 0: 1 on the ground, 131 running, 2 jumping, 3 falling, 115
 * crouching, 113 aiming, 119 attacking, 133 hanging from a ledge, 132 climbing up, 141 riding,
 * 101 landing, 5 landing hard (a long fall), 20 killed by a fall,
 * 159 hurt, 161 dying. Its health is activeCount, out of offsetY.
 */
class Hero extends Character {
	/** Fixed-point offsets and speeds of ledge hanging and climbing. */
	static final int grabSpeed = 100 << Config.fixedShift;
	static final int grabOffsetY = 24 << Config.fixedShift;
	static final int ledgeOffset = 8 << Config.fixedShift;
	static final int climbOffset = -8 << Config.fixedShift;
	/** Speeds, fixed point per second. */
	static final int WALK_SPEED = 90 << Config.fixedShift;
	static final int RUN_SPEED = 170 << Config.fixedShift;
	static final int JUMP_SPEED = 330 << Config.fixedShift;
	static final int MAX_FALL_SPEED = 500 << Config.fixedShift;
	/** Compact layout: depth (baseY) covered a second. */
	static final int DEPTH_SPEED = 60 << Config.fixedShift;
	static final int KNOCK_SPEED = 120 << Config.fixedShift;
	/** How far onto the ledge a climb ends. */
	static final int CLIMB_STEP = 12 << Config.fixedShift;
	/** Animations the player plays itself: standing and walking on the ground. */
	static final int STAND = 0;
	static final int WALK = 1;

	boolean dying;
	boolean grabbed;
	boolean locked;
	boolean inBoundsZone;
	int lastY;
	int scrollSpeed;
	int savedScrollX;
	int savedScrollY;
	private boolean running;
	/** The top of the ledge the player hangs from. */
	private int ledgeY;

	Hero() {
		actionTable = 0;
	}

	/** Changes health by amount, up to the maximum; at zero the player dies. */
	public void changeHealth(int amount) {
		activeCount = Math.max(Math.min(activeCount + amount, offsetY), 0);
		if (activeCount == 0 && !dying) {
			dying = true;
			applyAction(161);
		}
	}

	/** Turns this frame's keys into the player's action and velocity. */
	void updateInput() {
		updateTap();
		if (dying) {
			// a dying player turns over, once a second
			animator.rotation = animator.rotation + GameCanvas.frameDelta * GameCanvas.fixedScale / 1000 & GameCanvas.fixedScale - 1;
			return;
		}
		if (GameCanvas.inputLocked) {
			return;
		}
		boolean left = GameCanvas.isKeyHeld(3);
		boolean right = GameCanvas.isKeyHeld(4);
		boolean up = GameCanvas.isKeyHeld(1);
		boolean down = GameCanvas.isKeyHeld(2);
		boolean jump = GameCanvas.isKeyPressed(6);
		switch (state) {
		case 0:
			// a new player starts in the air
			applyAction(3);
			return;
		case 133:
			// hanging: up climbs, down or jump lets go
			if (up) {
				applyAction(132);
			} else if (down || jump) {
				// the hands drop below the ledge, or its trigger would catch them again at once
				setFlag(4096);
				applyAction(3);
				posY += ledgeOffset;
			}
			return;
		case 132:
		case 159:
		case 161:
			return;
		case 141:
			// a lift carrying its rider (its states 3 and 7) places it on itself every tick
			if (jump && (parent == null || parent.state != 3 && parent.state != 7)) {
				parent = null;
				setFlag(4096);
				applyAction(2);
				velY = -JUMP_SPEED;
			}
			return;
		}
		if (left != right) {
			setFlipped(left);
			if (checkTap(left ? 3 : 4) != -1) {
				running = true;
			}
		} else {
			running = false;
		}
		aimDirection = up ? (left != right ? 2 : 1) : down && isInAir() ? (left != right ? 4 : 5) : 3;
		int speed = left == right ? 0 : running ? RUN_SPEED : WALK_SPEED;
		if (isInAir()) {
			if (velY > 0 && state == 2) {
				int fall = velY;
				applyAction(3);
				velY = fall;
			}
			if (GameCanvas.isKeyPressed(5)) {
				attack();
			}
		} else if (jump) {
			applyAction(2);
			velY = -JUMP_SPEED;
		} else if (GameCanvas.isKeyPressed(5)) {
			applyAction(119);
			attack();
		} else if (state == 119 || state == 5) {
			speed = 0;
		} else if (down || up) {
			speed = 0;
			enter(down ? 115 : 113);
		} else {
			enter(running && speed != 0 ? 131 : 1);
			if (state == 1) {
				animator.play(speed == 0 ? STAND : WALK, -1);
			}
		}
		velX = left ? -speed : speed;
	}

	/** Enters a state unless the player is in it already. */
	private void enter(int newState) {
		if (state != newState) {
			applyAction(newState);
		}
	}

	/**
	 * Throws an attack hitbox in the aimed direction; with no aim held, at the nearest target the
	 * attack can hit (findNearest), if there is one.
	 */
	private void attack() {
		int angle = aimDirection == 1 ? 90 : aimDirection == 2 ? 45 : aimDirection == 4 ? -45 : aimDirection == 5 ? -90 : 0;
		if (aimDirection == 3) {
			targetMask = 99622496878684544L;
			Character target = findNearest();
			if (target != null) {
				// angleTo is measured from the right; the launch mirrors it for a flipped player
				angle = isFlipped() ? 180 - angleTo(target) : angleTo(target);
			}
		}
		Character shot = createChild(3, 25, 0, angle, angle, posX, posY - (Drawable.bodyHeight >> 1), false, this, Drawable.effectSpeed);
		shot.damage = Tables.hitPower[Camera.powerLevel];
		GameCanvas.queueSound(43);
	}

	/**
	 * The compact layout's controls, which updateSprites leaves to this motion step: left and right
	 * walk, up and down move in depth (baseY, which also takes the pull in depthStep), jump leaves
	 * the ground (posY 0, the height) and gravity brings the player back down onto it.
	 */
	private void updateCompactInput() {
		baseY += GameCanvas.toPixels(GameCanvas.menuState + depthStep);
		if (dying || GameCanvas.inputLocked || state == 159) {
			return;
		}
		if (state == 0) {
			applyAction(3);
			return;
		}
		boolean left = GameCanvas.isKeyHeld(3);
		boolean right = GameCanvas.isKeyHeld(4);
		boolean up = GameCanvas.isKeyHeld(1);
		boolean down = GameCanvas.isKeyHeld(2);
		if (left != right) {
			setFlipped(left);
		}
		if (up != down) {
			baseY += (up ? -1 : 1) * GameCanvas.toPixels(computeOffset(DEPTH_SPEED, 0));
		}
		int speed = left == right ? 0 : WALK_SPEED;
		if (isInAir()) {
			if (velY > 0 && state == 2) {
				int fall = velY;
				applyAction(3);
				velY = fall;
			}
		} else if (GameCanvas.isKeyPressed(6)) {
			applyAction(2);
			velY = -JUMP_SPEED;
		} else {
			enter(1);
			animator.play(speed == 0 && up == down ? STAND : WALK, -1);
		}
		velX = left ? -speed : speed;
	}

	/** This frame's displacement from velocity and gravity, as the generic motion step gives others. */
	void updatePlayerMotion() {
		if (GameCanvas.compactLayout) {
			updateCompactInput();
		}
		if (state == 133 || state == 132 || state == 141) {
			stepX = stepY = 0;
			return;
		}
		accelerateY(accelY);
		velY = Math.min(velY, MAX_FALL_SPEED);
		stepX = computeOffset(velX, 0);
		stepY = onFloor ? 0 : computeOffset(velY, accelY);
		wasGrounded = isGrounded();
	}

	private boolean wasGrounded;
	/** Set by a trigger's floor (message 33), until the next state update. */
	private boolean onFloor;

	/**
	 * After the collision step, which lands the player by its fall time (attackTimer): lets it
	 * fall off an edge, and ends a climb on the ledge.
	 */
	void updateState() {
		if (dying && state != 161 && state != 20) {
			// a hit cannot bring a dying player back
			applyAction(161);
		}
		boolean grounded = isGrounded();
		if (grounded && isInAir() && velY >= 0) {
			applyAction(101);
			if (GameCanvas.compactLayout) {
				// the landing stops the fall (velY 0): the compact player is put on the ground now
				posY = 0;
			}
		} else if (!grounded && !wasGrounded && (state == 1 || state == 131 || state == 115 || state == 113)) {
			applyAction(3);
		}
		attackTimer = state == 3 ? attackTimer + GameCanvas.frameDelta : 0;
		if (state == 132 && animator.isFinished()) {
			// the climb ends standing on the ledge
			posY = ledgeY - (1 << Config.fixedShift);
			posX += isFlipped() ? -CLIMB_STEP : CLIMB_STEP;
			setFlag(4096);
			applyAction(1);
		}
		onFloor = false;
		super.updateState();
	}

	/** On a platform, riding a path, or on a floor a trigger gave since the last state update. */
	boolean isGrounded() {
		return isSupported() || pathNode >= 0 || onFloor;
	}

	boolean isIdle() {
		return state == 1 && velX == 0;
	}

	/** Whether auto-aim (findNearest) keeps to the cone in front of the player: always. */
	boolean keepsAimCone() {
		return true;
	}

	boolean isAttacking() {
		return state == 119;
	}

	boolean isWalkingState() {
		return state == 1 && velX != 0;
	}

	boolean isRunningState() {
		return state == 131;
	}

	boolean isRunningBackward() {
		return state == 131 && (isFlipped() ? velX > 0 : velX < 0);
	}

	/** Whether a game key in mask is held; bit 15 stands for any key. */
	boolean isKeyHeldFlag(int mask) {
		return (mask & 0x8000) != 0 ? GameCanvas.keysHeld != 0 : (GameCanvas.keysHeld & mask) != 0;
	}

	/**
	 * Whether the player's box meets box from its left side (fromLeft) or its right side; with
	 * hang, only the player's top part counts, as when reaching for a ledge.
	 */
	boolean touchesLedge(int[] box, boolean fromLeft, boolean hang) {
		int[] body = computeScreenBounds(bodyOffsets);
		if (!overlaps(body, box)) {
			return false;
		}
		if (hang && body[1] > box[1]) {
			return false;
		}
		return fromLeft ? !isFlipped() : isFlipped();
	}

	/** Knocks the player back away from where it faces; force 0 is the usual knock. */
	void knockBack(boolean towardRight, int force) {
		velX = towardRight ? KNOCK_SPEED + force : -KNOCK_SPEED - force;
		velY = -KNOCK_SPEED;
	}

	/** The world's messages to the player, then the ones every actor handles. */
	public void onMessage(Character sender, int action, int x, int y, int target) {
		switch (action) {
		case 0:
			// a hit; then, as on any actor, a kind-49 hitbox that hit ends in its impact
			if (state != 159 && !dying) {
				applyAction(159);
				knockBack(sender.posX < posX, 0);
				changeHealth(-target);
			}
			break;
		case 30:
		case 41:
			// hang from the ledge at (x, y); a grab (41) comes walking off it, so it turns to it
			if (state != 133 && state != 132) {
				if (action == 41) {
					setFlipped(!isFlipped());
				}
				posX = x;
				posY = y - bodyOffsets[1];
				ledgeY = y;
				velX = velY = 0;
				clearFlag(4096);
				applyAction(133);
			}
			return;
		case 40:
			// a wall's top within reach while falling: hang there
			if (state == 3) {
				onMessage(sender, 30, posX, y, 0);
			}
			return;
		case 31:
			// a pit: the player is lost
			changeHealth(-activeCount);
			return;
		case 33:
			// a floor at y: the player stands on it as on ground
			if (velY >= 0) {
				posY = y;
				velY = 0;
				onFloor = true;
			}
			return;
		}
		super.onMessage(sender, action, x, y, target);
	}
}
