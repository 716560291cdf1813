/*
 * Loads level 0 and checks the player in 40 ms frames: landing, walking, jumping, coins, attack
 * hitboxes, a row with negative duration, damage and death, and the ledge hang and climb. press
 * both holds and latches a key, so the key stays held until keysHeld is cleared.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HeroTest {
	private Hero hero;

	@Before
	public void start() {
		GameCanvas.loadData();
		GameCanvas.loadLevel(0);
		hero = GameCanvas.player;
		GameCanvas.keysHeld = 0;
		run(400);
	}

	private static void run(int ms) {
		for (; ms > 0; ms -= 40) {
			GameCanvas.frame(40);
		}
	}

	private static void press(int key) {
		GameCanvas.keysHeld |= 1 << key;
		GameCanvas.keysLatched |= 1 << key;
	}

	@Test
	public void landsAndWalksWithItsAnimation() {
		assertEquals(1, hero.state);
		// toPixels drops the fixed-point fraction, and the landed player stands at 279.
		assertEquals(279, GameCanvas.toPixels(hero.posY));
		int x = hero.posX;
		press(4);
		run(400);
		assertTrue(hero.posX > x);
		assertEquals(Hero.WALK, hero.animator.animation);
	}

	@Test
	public void jumpLeavesTheGroundAndLandsAgain() {
		press(6);
		run(80);
		assertEquals(2, hero.state);
		assertTrue(GameCanvas.toPixels(hero.posY) < 270);
		// Releasing the jump key lets the player fall back to state 1 at 279.
		GameCanvas.keysHeld = 0;
		run(1000);
		assertEquals(1, hero.state);
		assertEquals(279, GameCanvas.toPixels(hero.posY));
	}

	@Test
	public void walkingThroughTheCoinsPaysForEach() {
		int coins = GameCanvas.coins;
		// Starting at 300 px and walking for 1600 ms pays for exactly two coins.
		hero.posX = 300 << 8;
		press(4);
		run(1600);
		assertEquals(coins + 2, GameCanvas.coins);
	}

	@Test
	public void attackThrowsAHitboxThatBreaksTheCrate() {
		Character crate = GameCanvas.findById(4);
		press(5);
		run(40);
		// One frame after the attack key the player is in state 119. 1000 ms later the crate shows
		// animation 2.
		assertEquals(119, hero.state);
		run(1000);
		assertEquals(2, crate.animator.animation);
	}

	@Test
	public void aRowWithANegativeDurationEndsWithItsAnimation() {
		// the attack row (state 119), its duration made -1: animation 50 plays once, 2 x 150 ms
		for (short[] row : GameCanvas.actionTables[0]) {
			if (row[0] == 119) {
				row[2] = -1;
			}
		}
		press(5);
		run(200);
		assertEquals(119, hero.state);
		run(400);
		assertEquals(1, hero.state);
	}

	@Test
	public void damageLowersHealthAndNoneLeftKills() {
		Character crate = GameCanvas.findById(4);
		// A 30-damage message takes health from 100 to 70, sets state 159 and pushes the player
		// left.
		hero.onMessage(crate, 0, crate.posX, crate.posY, 30);
		assertEquals(70, hero.activeCount);
		assertEquals(159, hero.state);
		assertTrue(hero.velX < 0);
		hero.changeHealth(-70);
		assertTrue(hero.dying);
		// DEATH_MS plus two frames lets the death run out, after which the canvas holds a
		// different player.
		run(GameCanvas.DEATH_MS + 80);
		assertNotSame(hero, GameCanvas.player);
	}

	@Test
	public void ledgeMessageHangsAndUpClimbs() {
		Character platform = GameCanvas.findById(3);
		// A message with second argument 30 at 300, 200 px hangs the player at state 133, with
		// posY plus bodyOffsets[1] exactly on the ledge.
		hero.onMessage(platform, 30, 300 << 8, 200 << 8, 0);
		run(200);
		assertEquals(133, hero.state);
		assertEquals(200 << 8, hero.posY + hero.bodyOffsets[1]);
		// Up held for two frames starts the climb. After 1000 ms the player stands in state 1 at
		// 199.
		press(1);
		run(80);
		GameCanvas.keysHeld = 0;
		run(1000);
		assertEquals(1, hero.state);
		assertEquals(199, GameCanvas.toPixels(hero.posY));
	}
}
