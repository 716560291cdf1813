/*
 * Runs level 3 in 40 ms frames and checks combat against actors found by id: kind-49 hitboxes, a
 * crate and its link, traps and their shots, contact damage, a flier, a crusher, a spawner, an
 * alarm and the Grabber boss. Each test places the player with at, fires with a latched key 5, and
 * reads actor fields after run. The player's activeCount serves as its health and is 100 at the
 * start.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Combat, enemies and hazards on level 3. */
public class CombatTest {
	private Hero p;

	@Before
	public void start() {
		// loadData comes before loadLevel, and 400 ms with no keys held lets the player settle
		// before each test.
		GameCanvas.loadData();
		GameCanvas.loadLevel(3);
		p = GameCanvas.player;
		GameCanvas.keysHeld = 0;
		run(400);
	}

	/**
	 * Runs whole frames only, so a time that is not a multiple of 40 rounds up: 60 runs two
	 * frames.
	 */
	private static void run(int ms) {
		for (; ms > 0; ms -= 40) {
			GameCanvas.frame(40);
		}
	}

	private static void press(int key) {
		// Only the latched bit is set, so the key counts as one press and is never held.
		GameCanvas.keysLatched |= 1 << key;
	}

	/** Puts the player standing at x and lets the camera follow. */
	private void at(int x) {
		// Positions use 8 fraction bits, so x pixels is x << 8. Zeroing velX stops the player
		// while the two frames let the camera follow.
		p.posX = x << 8;
		p.velX = 0;
		run(80);
	}

	private static boolean removed(Character c) {
		// These tests take flags bit 0x4000000 to mean the actor has been taken out of play.
		return (c.flags & 0x4000000) != 0;
	}

	/** The kind-49 hitbox in play whose parent is owner, or null. */
	private static Character shotOf(Character owner) {
		// Walks list 3 by nextInList[3] and returns the first match.
		for (Character c = Character.layerHeads[3]; c != null; c = c.nextInList[3]) {
			if (c.kind == 49 && c.parent == owner) {
				return c;
			}
		}
		return null;
	}

	/** The traps' aiming rebuilds the player's box from the frame shown, as wide in every frame. */
	@Test
	public void holdingLeftFromTheStartKeepsThePlayerAtTheWall() {
		// Key 3 is held for 10 s. The player ends within a pixel of x 8, still at 100 health.
		GameCanvas.keysHeld = 1 << 3;
		run(10000);
		assertEquals(8 << 8, p.posX, 1 << 8);
		assertEquals(100, p.activeCount);
	}

	@Test
	public void attacksWearACrateDownThenItSetsOffItsLink() {
		Character crate = GameCanvas.findById(4);
		Character link = GameCanvas.findById(5);
		at(280);
		for (int hit = 1; hit <= 3; hit++) {
			press(5);
			run(600);
			// Each hit takes 10 from actionState, going 20, 10, 0. The 600 ms run lets each attack
			// end before the next press.
			assertEquals(30 - hit * 10, crate.actionState);
		}
		assertEquals(2, crate.animator.animation);
		assertTrue(removed(link));
	}

	@Test
	public void aHitboxHitsOnlyTheKindsItsMaskNames() {
		Character target = GameCanvas.findById(3);
		Character enemy = GameCanvas.findById(11);
		at(150);
		// Both boxes come from the same call and carry damage 10. One is over the enemy and one is
		// 10 px left of and above the target, so only the mask tells them apart.
		Character miss = p.createChild(3, 25, 0, 0, 0, enemy.posX, enemy.posY - (10 << 8), false, p, 0);
		Character hit = p.createChild(3, 25, 0, 0, 0, target.posX - (10 << 8), target.posY - (10 << 8), false, p, 0);
		miss.damage = hit.damage = 10;
		run(40);
		// After one frame the target is in state 171 and the box that hit is in state 20.
		assertEquals(171, target.state);
		assertEquals(20, hit.state);
		assertTrue(miss.state != 20);
		run(400);
		assertTrue(removed(target));
	}

	@Test
	public void aHitboxOffScreenEnds() {
		// Made at x 3000 px, out of view, the box is removed in one frame and can no longer be
		// found by its id.
		Character shot = p.createChild(3, 25, 0, 0, 0, 3000 << 8, 200 << 8, false, p, 0);
		run(40);
		assertTrue(removed(shot));
		assertNull(GameCanvas.findById(shot.id));
	}

	@Test
	public void aTrapFiresOnItsIntervalAndItsShotHurts() {
		Character trap = GameCanvas.findById(16);
		at(1420);
		// With trapTimer zeroed, no shot exists after 1480 ms and one appears on the next frame.
		trap.trapTimer = 0;
		run(1480);
		assertNull(shotOf(trap));
		run(40);
		Character shot = shotOf(trap);
		assertEquals(6, shot.actionType);
		assertEquals(49, trap.ammo);
		assertTrue(shot.velX < 0);
		// Waits until the shot reaches the player. It takes 10 health, and the shot ends in state
		// 20.
		while (p.activeCount == 100) {
			run(40);
		}
		assertEquals(90, p.activeCount);
		assertEquals(20, shot.state);
	}

	@Test
	public void anOpenedItemBoxDropsAPowerUp() {
		Character box = GameCanvas.findById(10);
		at(750);
		press(5);
		run(1200);
		assertEquals(4, box.state);
		assertEquals(11, box.animator.animation);
		// Walking on to 780 px takes the dropped item, which removes the box and sets animSet to
		// 1.
		at(780);
		assertTrue(removed(box));
		assertEquals(1, p.animSet);
	}

	@Test
	public void touchingAnEnemyHurtsAndKnocksBack() {
		// Arriving at 885 is enough. The touch takes 10 health, sets state 159 and pushes the
		// player left.
		at(885);
		assertEquals(90, p.activeCount);
		assertEquals(159, p.state);
		assertTrue(p.velX < 0);
	}

	@Test
	public void theFlierCrossesBobbingTurnsBackOutOfViewAndHurts() {
		Character flier = GameCanvas.findById(12);
		at(1000);
		int x = flier.posX;
		int low = flier.posY;
		int high = low;
		for (int i = 0; i < 50; i++) {
			run(40);
			low = Math.max(low, flier.posY);
			high = Math.min(high, flier.posY);
		}
		// In 50 frames the flier moves exactly 50 px left while its y spans more than 24 px.
		assertEquals(x - (50 << 8), flier.posX);
		assertTrue(low - high > 24 << 8);
		assertEquals(90, p.activeCount);
		// Shift binds looser than minus, so this is (viewX - 100) << 8, 100 px left of the view.
		flier.posX = GameCanvas.viewX - 100 << 8;
		run(40);
		assertEquals(0, flier.direction);
	}

	@Test
	public void theDoorBringsTheCrusherDownOnThePlayer() {
		Character crusher = GameCanvas.findById(19);
		at(1700);
		assertEquals(1, crusher.animator.animation);
		// At 1780 the crusher takes 33 health, leaving 67.
		at(1780);
		assertEquals(67, p.activeCount);
		assertEquals(159, p.state);
	}

	@Test
	public void theGrabberHoldsLetsGoRaisesOrbsAndIsBeaten() {
		Grabber boss = (Grabber) GameCanvas.findById(25);
		Character mark = GameCanvas.findById(26);
		at(2585);
		assertSame(boss, GameCanvas.bossActor);
		assertEquals(37, boss.state);
		assertTrue(p.grabbed);
		assertEquals(50, boss.child.kind);
		p.posX = 0;
		// renderLayerFour pulls the held player back to the boss's x after posX is zeroed.
		Character.renderLayerFour(0);
		assertEquals(boss.posX, p.posX);
		run(1700);
		assertEquals(39, boss.state);
		assertFalse(p.grabbed);
		assertEquals(90, p.activeCount);
		assertEquals(1, mark.actionType);
		assertEquals(24, mark.parent.kind);
		// A 60-damage message removes the boss.
		boss.onMessage(p, 0, 0, 0, 60);
		assertTrue(removed(boss));
	}

	@Test
	public void aSpawnerDropsKnivesWithBlades() {
		Character spawner = GameCanvas.findById(21);
		at(1970);
		run(40);
		assertEquals(1, spawner.attackCount);
		Character knife = null;
		// Keeps the last kind-33 actor whose parent is the spawner. Its child points back to it as
		// parent.
		for (Character c = Character.layerHeads[3]; c != null; c = c.nextInList[3]) {
			if (c.kind == 33 && c.parent == spawner) {
				knife = c;
			}
		}
		assertEquals(7, knife.child.actionType);
		assertSame(knife, knife.child.parent);
	}

	@Test
	public void theAlarmHitsWhatIsInViewAndTheWatcherSpeaks() {
		Character crate = GameCanvas.findById(4);
		at(2260);
		// Moved to 2300 px, where the alarm can see it, the crate drops below actionState 0. Back
		// at 1900 the watcher's message 360 is first.
		crate.posX = 2300 << 8;
		run(600);
		assertTrue(crate.actionState < 0);
		at(1900);
		assertEquals(360, GameCanvas.messages[0]);
	}

	@Test
	public void aTrackShotPausesAtTheTracksEndThenGoesOn() {
		Character trap = GameCanvas.findById(17);
		at(1400);
		trap.trapTimer = 0;
		Character shot;
		// Waits for a shot with zero vertical speed, the end of its track. Its y then holds for
		// 1000 ms and falls within the next 200.
		while ((shot = shotOf(trap)) == null || shot.velY != 0) {
			run(40);
		}
		int end = shot.posY;
		run(1000);
		assertEquals(end, shot.posY);
		run(200);
		assertTrue(shot.posY < end);
	}

	@Test
	public void anAttackWithNoAimHeldGoesOnlyAtWhatIsAheadAndInView() {
		// from x 1640 nothing ahead is in view: straight ahead, not back at the kind 37
		at(1640);
		press(5);
		run(40);
		assertTrue(shotOf(p).velX > 0);
		assertEquals(0, shotOf(p).velY);
		// facing left at x 660, at the kind 16 ahead, not the kind 37 behind
		GameCanvas.keysHeld = 1 << 3;
		at(660);
		GameCanvas.keysHeld = 0;
		press(5);
		run(40);
		assertTrue(shotOf(p).posX < p.posX);
	}

	@Test
	public void aBeatenTargetDrawsNoAim() {
		at(150);
		press(5);
		// The first attack and 1200 ms beat the target. The second shot then has no vertical
		// speed.
		run(1200);
		press(5);
		run(40);
		assertEquals(0, shotOf(p).velY);
	}

	@Test
	public void anAttackWithNoAimHeldAimsAtTheNearestTarget() {
		at(640);
		press(5);
		run(40);
		Character shot = shotOf(p);
		// From 640 px the nearest target is ahead and above, so the shot moves right and up.
		assertTrue(shot.velX > 0);
		assertTrue(shot.velY < 0);
	}
}
