import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
	/**
	 * Each test starts from freshly loaded level 0, so changes made by one test don't carry into
	 * the next.
	 */
	@Before
	public void start() {
		GameCanvas.loadData();
		assertTrue(GameCanvas.loadLevel(0));
	}

	@Test
	public void levelRecordsBecomeActorsOfTheirClass() {
		assertTrue(GameCanvas.player instanceof Hero);
		// Positions are fixed-point: 60 shifted by Config.fixedShift is 60 whole units.
		assertEquals(60 << Config.fixedShift, GameCanvas.player.posX);
		Character crate = GameCanvas.findById(4);
		assertEquals(7, crate.kind);
		assertNotNull(crate.animator);
		int listed = 0;
		// The layer-1 linked list should hold as many entries as actorCount.
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			listed++;
		}
		assertEquals(GameCanvas.actorCount, listed);
		assertTrue((crate.flags & 0x2000000) != 0);
	}

	@Test
	public void aFrameMovesAFallingActor() {
		Character crate = GameCanvas.findById(4);
		// Raising the crate 40 units first gives it room to fall during the frame.
		crate.posY -= 40 << Config.fixedShift;
		int y = crate.posY;
		GameCanvas.frame(40);
		assertTrue(crate.posY > y);
	}

	@Test
	public void clearingAStageLoadsTheNextUntilTheLast() {
		Stage.state = StageStates.cleared;
		GameCanvas.frame(40);
		assertEquals(1, GameCanvas.currentLevel);
		// The cap of 10 ends the loop even if finished never turns true.
		while (!GameCanvas.finished && GameCanvas.currentLevel < 10) {
			Stage.state = StageStates.cleared;
			GameCanvas.frame(40);
		}
		assertTrue(GameCanvas.finished);
	}
}
