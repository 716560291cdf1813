import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 2's triggers, switches, gates and camera zones, run frame by frame. */
public class TriggerTest {
	static final int PX = 1 << Config.fixedShift;
	Hero p;

	@Before
	public void start() {
		GameCanvas.loadData();
		GameCanvas.finished = false;
		GameCanvas.keysHeld = 0;
		assertTrue(GameCanvas.loadLevel(2));
		p = GameCanvas.player;
	}

	/** The coin count and the keys are the world's, shared with other tests. */
	@After
	public void stop() {
		GameCanvas.coins = 0;
		GameCanvas.keysHeld = 0;
	}

	/** Frames with these game keys held (those not held before pressed), each drawn as paint draws it. */
	static void step(int keys, int frames) {
		GameCanvas.keysLatched = keys & ~GameCanvas.keysHeld;
		GameCanvas.keysHeld = keys;
		for (int i = 0; i < frames; i++) {
			GameCanvas.frame(40);
			Character.renderLayerFour(0);
		}
	}

	/** Puts the player on the ground at x and lets it land. */
	void at(int x) {
		p.posX = x * PX;
		p.posY = 279 * PX;
		Character.renderLayerFour(0);
		step(0, 5);
	}

	@Test
	public void thePromptRevealsItsStringAndCountsQuickPressesOfUp() {
		at(110);
		step(0, 60);
		// the reveal blinks while drawn, then ends
		assertTrue((GameCanvas.findById(31).flags & 0x4000000) != 0);
		// the first press comes too late and starts the count; three quick ones finish it
		for (int i = 0; i < 4; i++) {
			step(1 << 1, 1);
			step(0, 2);
		}
		assertEquals(1, GameCanvas.messageCount);
		assertEquals(161, GameCanvas.messages[0]);
	}

	@Test
	public void standingStillLocksInputThroughTwoScreensThenLetsGo() {
		// a message dismissed before does not count as the dismissal of the rest spot's screen
		GameCanvas.startScript(161);
		step(1 << 5, 1);
		at(300);
		step(0, 3);
		assertEquals(27, GameCanvas.messages[0]);
		assertTrue(GameCanvas.inputLocked);
		step(1 << 5, 1);
		step(0, 1);
		assertEquals(20, GameCanvas.messages[0]);
		assertFalse(GameCanvas.inputLocked);
		step(1 << 5, 1);
		step(0, 2);
		assertEquals(0, GameCanvas.messageCount);
		assertFalse(GameCanvas.inputLocked);
		assertEquals(0, GameCanvas.findById(33).flags & 0x2000000);
	}

	@Test
	public void theLedgeCatchesAShortJumpAndLetsGoIntoThePit() {
		at(620);
		step(1 << 4, 4);
		step(1 << 4 | 1 << 6, 20);
		assertEquals(133, p.state);
		assertEquals(692 * PX, p.posX);
		step(1 << 2, 1);
		step(0, 3);
		assertEquals(3, p.state);
		step(0, 10);
		assertTrue(p.dying);
	}

	@Test
	public void walkingOffAnEdgeGrabsItFacingItAndClimbsBack() {
		at(600);
		step(1 << 4, 17);
		assertEquals(133, p.state);
		assertEquals(656 * PX, p.posX);
		assertTrue(p.isFlipped());
		step(1 << 1, 1);
		step(0, 15);
		assertEquals(1, p.state);
		assertEquals(3, p.hostId);
	}

	@Test
	public void aWalkerTakesTheRampARunnerStaysLowAndTheRefreshResetsIt() {
		Character low = GameCanvas.findById(5);
		at(1370);
		step(1 << 4, 40);
		assertEquals(6, p.hostId);
		assertTrue(low.hasFlag2(0x20000));
		at(1950);
		step(0, 2);
		assertFalse(low.hasFlag2(0x20000));
		at(1300);
		step(1 << 4, 2);
		step(0, 1);
		step(1 << 4, 40);
		assertEquals(131, p.state);
		assertEquals(5, p.hostId);
	}

	@Test
	public void theConveyorCarriesThePlayer() {
		at(2050);
		int x = p.posX;
		step(0, 10);
		assertEquals(x + 20 * PX, p.posX, PX);
	}

	@Test
	public void switchesShowTheCameraTheGateThenTheGateOpensForThePlayer() {
		Character gate = GameCanvas.findById(60);
		step(0, 1);
		assertTrue(gate.actionState < 0);
		at(710);
		// switch 54 points the camera at the gate, switch 55 starts switch 56's countdown back
		assertSame(gate, GameCanvas.cameraTarget);
		assertEquals(1, gate.actionState);
		step(0, 36);
		assertSame(gate, GameCanvas.cameraTarget);
		step(0, 1);
		assertSame(p, GameCanvas.cameraTarget);
		assertEquals(0, gate.animator.animation);
		at(1150);
		assertEquals(1, gate.animator.animation);
	}

	@Test
	public void aWalkPastTheGateLookFreezesTheCameraUntilSwitch53ThenAZoneTakesItAndLetsItGo() {
		at(705);
		// the look at the gate ends before switch 52, which freezes the camera
		step(1 << 4, 55);
		int x = GameCanvas.viewX;
		step(1 << 4, 20);
		assertEquals(x, GameCanvas.viewX);
		assertEquals(4, GameCanvas.cameraMode);
		// past switch 53 the camera follows the player again
		step(1 << 4, 5);
		assertEquals(2, GameCanvas.cameraMode);
		assertEquals(GameCanvas.toPixels(p.posX) - 120, GameCanvas.viewX);
		// and zone 90 takes it over where it is, a frame's walk behind
		step(1 << 4, 10);
		assertEquals(90, GameCanvas.activeZone.id);
		assertEquals(GameCanvas.toPixels(p.posX) - 120, GameCanvas.viewX, 4);
		step(1 << 4, 110);
		assertNull(GameCanvas.activeZone);
		assertEquals(2, GameCanvas.cameraMode);
	}

	@Test
	public void theInvisibleFloorHoldsThePlayerAsGroundAtFullSpeed() {
		at(500);
		assertEquals(1, p.state);
		assertEquals(280 * PX, p.posY);
		int x = p.posX;
		step(1 << 4, 10);
		assertEquals(1, p.state);
		assertEquals(x + 35 * PX, p.posX, PX);
		step(1 << 4 | 1 << 6, 1);
		assertEquals(2, p.state);
		assertTrue(p.posY < 280 * PX);
	}

	@Test
	public void takingTheCoinEndsTheFramingZoneAndTheNextHoldsThePlayerThenLetsGo() {
		at(2440);
		assertEquals(91, GameCanvas.activeZone.id);
		step(1 << 4, 3);
		assertNull(GameCanvas.activeZone);
		step(1 << 4, 5);
		// walking in, the key locks the view on zone 92's corner; that is past its end x
		Character zone = GameCanvas.activeZone;
		assertEquals(92, zone.id);
		assertTrue(p.locked);
		assertEquals(2460, GameCanvas.viewX);
		assertEquals(0, GameCanvas.viewY);
		int x = p.posX;
		step(1 << 4, 49);
		assertEquals(x, p.posX);
		step(1 << 4, 2);
		assertNull(GameCanvas.activeZone);
		assertTrue((zone.flags & 0x4000000) != 0);
		// the release unlocks the player and frees the camera, so later zones can lock it
		assertFalse(p.locked);
		assertEquals(0, GameCanvas.cameraDX);
		step(1 << 4, 5);
		assertTrue(p.posX > x);
	}

	@Test
	public void theAutoScrollZoneLoopsTwiceWithItsCursorThenLetsGo() {
		GameCanvas.useEntity(92);
		// level -1 is the one whose auto-scroll shows the cursor
		GameCanvas.currentLevel = -1;
		at(2790);
		assertEquals(93, GameCanvas.activeZone.id);
		assertEquals(58, GameCanvas.scrollCursor.kind);
		assertEquals(2724, GameCanvas.viewX);
		int y = p.posY;
		step(0, 58);
		// past x 2780 the view snaps back to the corner, taking the player with it along the ground
		assertEquals(2720, GameCanvas.viewX);
		assertEquals(2729 * PX, p.posX, PX);
		assertEquals(y, p.posY);
		step(0, 150);
		assertNull(GameCanvas.activeZone);
		assertNull(GameCanvas.scrollCursor);
		assertFalse(p.locked);
	}

	@Test
	public void theEndWallStopsThePlayerAtItsRightEdge() {
		Character wall = GameCanvas.findById(28);
		at(2930);
		assertEquals(1, wall.state);
		step(1 << 4, 20);
		// capped on each of its ticks, the player gets no more than a frame's walk past it
		assertEquals(2950 * PX, p.posX, 4 * PX);
	}

	@Test
	public void theBoundsZoneMarksThePlayerOnlyWhileItIsInside() {
		at(1250);
		assertTrue(p.inBoundsZone);
		at(1330);
		assertFalse(p.inBoundsZone);
	}

	@Test
	public void theSinkSwitchSetsThePlatformsStateAndTheOtherStartsIt() {
		Character platform = GameCanvas.findById(70);
		at(2210);
		assertEquals(3, platform.state);
		assertTrue((platform.flags & 0x2000020) == 0x2000020);
	}

	@Test
	public void theStageAreaAndPointsComeFromTheLevelAnew() {
		assertEquals(3200, Stage.area[2]);
		// the view starts at the area's left end, not centred on the player
		assertEquals(0, GameCanvas.viewX);
		assertEquals(1, Stage.pointCount);
		assertEquals(1250, Stage.points[0]);
		GameCanvas.loadLevel(2);
		assertEquals(1, Stage.pointCount);
	}
}
