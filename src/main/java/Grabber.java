/**
 * Kind 11, an actor that grabs the player, and the level's boss (GameCanvas.bossActor). It faces
 * the player; a player who touches it is held (state 37) while the kind-50 grab link it throws
 * plays, and is let go with a hit. The grabber then rests in state 39, when the kind-39 marks
 * below it raise their orbs, for attributes[9] ms. Its hits, from attributes[8], are what hits
 * on it take off; at none it is beaten.
 */
class Grabber extends ActorEntity {
	Character grabbed;

	void updateState() {
		super.updateState();
		if ((flags & 0x2000000) == 0) {
			return;
		}
		Hero p = GameCanvas.player;
		faceToward(p);
		if (state == 0 && !p.dying && p.state != 159
				&& overlaps(computeScreenBounds(bodyOffsets), p.computeScreenBounds(p.bodyOffsets))) {
			grabbed = p;
			p.grabbed = true;
			changeState(37);
			// the link's animation, played ten times, is how long the hold lasts
			child = GameCanvas.spawnEntity(50, 8, posX, posY);
			child.parent = this;
			child.animator.play(0, 10);
		} else if (state == 37 && grabbed == null) {
			// the link ended and cleared grabbed: the player is let go with a hit
			p.grabbed = false;
			p.applyAction(159);
			p.knockBack(p.isFlipped(), 0);
			p.changeHealth(-10 * GameCanvas.difficulty);
			changeState(39);
		} else if (state == 39 && delay > attributes[9]) {
			changeState(0);
		}
	}

	/** Holds the grabbed actor (and the link) on the grabber. */
	void placeCarried() {
		super.placeCarried();
		if (grabbed != null) {
			grabbed.posX = posX;
			grabbed.posY = posY;
		}
	}

	/** Activation makes it the boss with its full hits; a hit takes its strength off them. */
	public void onMessage(Character sender, int action, int x, int y, int target) {
		if (action == 6) {
			GameCanvas.bossActor = this;
			hits = attributes[8];
		} else if (action == 0 && state != -2 && (hits -= target) <= 0) {
			if (grabbed != null) {
				GameCanvas.player.grabbed = false;
				grabbed = null;
			}
			applyAction(-2);
		}
		super.onMessage(sender, action, x, y, target);
	}
}
