/*
 * Loads level 4, which uses the compact layout, and checks depth: which kinds are present, how a
 * move in depth changes baseY, scale and camera, the jump, contacts, the depth band of hits, and a
 * dasher and gate. Drawing after each frame places the hit boxes. stop clears compactLayout so
 * that later tests use the normal layout.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CompactTest {
	@Before
	public void start() {
		GameCanvas.loadData();
		assertTrue(GameCanvas.loadLevel(4));
		Character.renderLayerFour(0);
	}

	@After
	public void stop() {
		GameCanvas.keysHeld = 0;
		GameCanvas.compactLayout = false;
	}

	/** Frames with these game keys held (and pressed), each drawn: drawing places the hit boxes. */
	private static void step(int keys, int frames) {
		for (int i = 0; i < frames; i++) {
			// Holding and latching the same keys makes every frame a fresh press.
			GameCanvas.keysHeld = GameCanvas.keysLatched = keys;
			GameCanvas.frame(40);
			Character.renderLayerFour(0);
		}
	}

	@Test
	public void theLevelIsCompactWithEveryKindThatHasACompactBranch() {
		assertTrue(GameCanvas.compactLayout);
		long kinds = 0;
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			kinds |= 1L << c.kind;
		}
		// One bit per kind. Each of these nine kinds must appear at least once in list 1.
		long compact = 1L << 1 | 1L << 6 | 1L << 19 | 1L << 22 | 1L << 23 | 1L << 24 | 1L << 26 | 1L << 30 | 1L << 31;
		assertEquals(compact, kinds & compact);
	}

	@Test
	public void aMoveInDepthChangesBaseYAndTheDrawingScaleAndTheCameraFollows() {
		Hero p = GameCanvas.player;
		Character scaled = GameCanvas.findById(8);
		int depth = p.baseY, y = p.animator.y, scale = scaled.animator.scale, camera = GameCanvas.cameraDepth;
		// Key 1 held for 30 frames lowers the player's baseY and screen y. The camera depth
		// follows, and actor 8 draws larger.
		step(1 << 1, 30);
		assertTrue(p.baseY < depth);
		assertTrue(p.animator.y < y);
		assertTrue(GameCanvas.cameraDepth < camera);
		assertTrue(scaled.animator.scale > scale);
	}

	@Test
	public void theJumpLeavesTheGroundAndLandsOnIt() {
		step(0, 3);
		step(1 << 6, 1);
		step(0, 5);
		assertTrue(GameCanvas.player.posY < -30 << Config.fixedShift);
		step(0, 30);
		assertEquals(0, GameCanvas.player.posY);
		assertEquals(1, GameCanvas.player.state);
	}

	@Test
	public void aBottomContactOnTheGroundWithNoHostIsHeld() {
		step(0, 3);
		Hero p = GameCanvas.player;
		assertEquals(-1, p.hostId);
		// Standing with hostId -1, the player resolves a bottom contact against actor 8 as held,
		// returning 1.
		assertEquals(1, p.resolveContact(GameCanvas.findById(8), 5, 1, 0, 0, true));
	}

	@Test
	public void aHitOutsideTheDepthBandMisses() {
		Character coin = GameCanvas.findById(6);
		// a box over the whole screen: only the depth decides
		coin.attributes[7] = coin.attributes[8] = -400;
		coin.attributes[9] = coin.attributes[10] = 800;
		// 13 below the player's baseY is outside the band. One more, 12 below, is inside and pays
		// a coin.
		coin.baseY = GameCanvas.player.baseY - 13;
		step(0, 3);
		assertEquals(0, GameCanvas.coins);
		coin.baseY++;
		step(0, 3);
		assertEquals(1, GameCanvas.coins);
	}

	@Test
	public void theDasherWaitsItsTimeAndTheGateShowsPastItsDepth() {
		Character dasher = GameCanvas.findById(10);
		Character gate = GameCanvas.findById(5);
		// After 60 frames the dasher waits in state 2 with the gate below actionState 0. Key 2 for
		// 20 frames moves it to state 3 and the gate to 1.
		step(0, 60);
		assertEquals(2, dasher.state);
		assertTrue(gate.actionState < 0);
		step(1 << 2, 20);
		assertEquals(3, dasher.state);
		assertEquals(1, gate.actionState);
	}
}
