import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Level 1's platforms, lifts, door, mover, path and pickups, run frame by frame. */
public class PlatformTest {
	static final int PX = 1 << Config.fixedShift;
	Hero player;
	/** A kind-25 actor: it falls and stands on platforms (flags 0x1000 and 0x400). */
	Character walker;

	@Before
	public void start() {
		GameCanvas.loadData();
		GameCanvas.finished = false;
		GameCanvas.keysHeld = 0;
		assertTrue(GameCanvas.loadLevel(1));
		player = GameCanvas.player;
		walker = GameCanvas.findById(11);
	}

	static void run(int frames) {
		for (int i = 0; i < frames; i++) {
			GameCanvas.frame(40);
		}
	}

	static void place(Character c, int x, int y, int speed) {
		c.posX = x * PX;
		c.posY = y * PX;
		c.velX = speed * PX;
	}

	@Test
	public void anActorLandsOnTheGroundAndWalksUpTheSlope() {
		place(walker, 250, 260, 100);
		run(8);
		assertEquals(2, walker.hostId);
		assertEquals(280 * PX, walker.posY, PX);
		run(20);
		// on segment 2, from (300, 280) up to (400, 230), its front corner on it
		assertEquals(2, walker.routeStep);
		assertEquals((280 - (walker.posX / PX + 8 - 300) / 2) * PX, walker.posY, 2 * PX);
	}

	@Test
	public void theWallStopsAnActorWalkingIntoIt() {
		place(walker, 480, 229, 100);
		run(20);
		// its right edge, 8 pixels from its x, against the wall at 520
		assertEquals(512 * PX, walker.posX, PX);
		int x = walker.posX;
		run(5);
		assertEquals(x, walker.posX);
	}

	@Test
	public void thePlayerLandsOnTheMoverAndRidesIt() {
		Character mover = GameCanvas.findById(14);
		place(player, 680, 90, 0);
		run(4);
		assertEquals(14, player.hostId);
		int gap = mover.posY - player.posY;
		run(10);
		assertTrue(mover.posY < 100 * PX);
		assertEquals(gap, mover.posY - player.posY, PX);
		// it turns at its half range, 30 above its home line
		run(30);
		assertEquals(3, mover.state);
		assertEquals(14, player.hostId);
	}

	@Test
	public void launchAtAndBounceOffSetAnActorOnAPlatform() {
		place(walker, 350, 245, 0);
		walker.launchAt(2, 2);
		assertEquals(2, walker.hostId);
		assertEquals(251 * PX, walker.posY, PX);
		walker.stepX = 0;
		walker.bounceOff(3, 0, true);
		assertEquals(3, walker.hostId);
		assertEquals(948 * PX, walker.posX);
	}

	@Test
	public void anActorOffTheGroundsEndFollowsOnToTheNextPlatform() {
		place(walker, 1290, 149, 100);
		run(1);
		for (int i = 0; i < 10 && walker.isSupported(); i++) {
			run(1);
		}
		assertFalse(walker.isSupported());
		// findPivot: platform 24 starts where the ground ends
		assertTrue(walker.tryFollowTarget());
		assertEquals(24, walker.hostId);
	}

	@Test
	public void theAutomaticLiftCarriesThePlayerToItsEnd() {
		Character lift = GameCanvas.findById(10);
		assertEquals(lift.posX, GameCanvas.findById(9).posX);
		place(player, 450, 229, 0);
		GameCanvas.keysHeld = 1 << 4;
		run(5);
		GameCanvas.keysHeld = 0;
		assertEquals(141, player.state);
		// a jump pressed during the ride leaves the player riding
		GameCanvas.keysLatched = 1 << 6;
		run(3);
		// it travels at 200 pixels a second, not all at once
		assertTrue(lift.posY > 150 * PX && lift.posY < 225 * PX);
		run(12);
		assertEquals(6, lift.state);
		assertEquals(146 * PX, lift.posY);
		assertEquals(lift.posY, player.posY);
		assertEquals(141, player.state);
		assertEquals(100, player.activeCount);
	}

	@Test
	public void theManualLiftMovesWhileAKeyIsHeldAndDropsThePlayerAtItsEnd() {
		Character lift = GameCanvas.findById(16);
		place(player, 1145, 149, 0);
		GameCanvas.keysHeld = 1 << 4;
		run(3);
		GameCanvas.keysHeld = 1 << 1;
		run(4);
		assertTrue(lift.posY < 150 * PX);
		GameCanvas.keysHeld = 0;
		run(1);
		int y = lift.posY;
		run(2);
		assertEquals(y, lift.posY);
		GameCanvas.keysHeld = 1 << 1;
		for (int i = 0; i < 20 && lift.state == 7; i++) {
			run(1);
		}
		// the far end, 74 above the start: the player is let go, falling
		assertEquals(76 * PX, lift.posY);
		assertEquals(6, lift.state);
		assertEquals(3, player.state);
	}

	@Test
	public void theDoorOpensHoldsForThePlayerThenClosesAndStepsItsCrusher() {
		Character door = GameCanvas.findById(12);
		Character crusher = GameCanvas.findById(13);
		place(player, 600, 149, 0);
		run(1);
		assertEquals(1, door.animator.animation);
		assertEquals(1, crusher.animator.animation);
		run(20);
		assertEquals(2, door.animator.animation);
		place(player, 500, 229, 0);
		run(10);
		assertEquals(0, door.animator.animation);
		assertEquals(2, crusher.animator.animation);
	}

	@Test
	public void eachPickupPaysOnce() {
		int coins = GameCanvas.coins;
		player.activeCount = 10;
		place(player, 100, 280, 0);
		run(30);
		assertEquals(coins + 1, GameCanvas.coins);
		place(player, 120, 280, 0);
		run(30);
		assertEquals(coins + 11, GameCanvas.coins);
		place(player, 200, 280, 0);
		run(2);
		assertEquals(60, player.activeCount);
		// the coin with a grid made its six copies when it started
		int copies = 0;
		for (Character c = Character.layerHeads[3]; c != null; c = c.nextInList[3]) {
			copies += c.kind == 19 && c.id >= 10000 ? 1 : 0;
		}
		assertEquals(6, copies);
	}

	@Test
	public void aRiderFollowsThePathAndLeavesAtItsEnd() {
		place(walker, 795, 150, 60);
		run(1);
		assertTrue(walker.pathNode >= 0);
		run(40);
		// on the path's second part, from (880, 120) to (960, 80)
		assertTrue(walker.posX > 880 * PX);
		assertEquals((120 - (walker.posX / PX - 880) / 2 - 2) * PX, walker.posY, 2 * PX);
		run(40);
		assertEquals(-1, walker.pathNode);
		assertEquals(3, walker.hostId);
		assertEquals(60 * PX, walker.velX);
	}

	@Test
	public void aSolidCellsEndNodeStopsARiderOnce() {
		GameCanvas.pathCells[1] = 1;
		GameCanvas.pathCells[9] = 6;
		place(walker, 795, 150, 60);
		run(60);
		assertEquals(0, walker.velX);
		assertEquals(-1, GameCanvas.pathCells[9]);
		assertEquals(880 * PX, walker.posX, 3 * PX);
	}

	@Test
	public void anAttackKnocksAPropOver() {
		Character prop = GameCanvas.findById(8);
		place(player, 212, 280, 0);
		run(1);
		player.state = 119;
		player.applyAction(1);
		assertEquals(12, prop.animator.animation);
		run(12);
		assertEquals(10, prop.animator.animation);
	}

	@Test
	public void theGuardianHoldsTheStageUntilTheExitSwitch() {
		Character guardian = GameCanvas.findById(18);
		run(2);
		// setup's modes: kind 14 mode 3, kind 25 record mode 7 is 1
		assertEquals(3, guardian.actionState);
		assertEquals(1, walker.actionState);
		assertEquals(2, guardian.state);
		assertEquals(StageStates.playing, Stage.state);
		place(player, 1020, 79, 0);
		run(2);
		assertTrue(GameCanvas.finished || GameCanvas.currentLevel == 2);
	}
}
