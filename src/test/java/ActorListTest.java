/*
 * Spawns a kind-7 actor from a record and checks that it is found by its id 5 with x in fixed
 * point, that activating puts it in list 3, and that deactivating removes it from both.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ActorListTest {
	@Before
	public void clearWorld() {
		Character.clearAllLayers();
	}

	@Test
	public void spawnedActorIsFoundActivatedAndRemoved() {
		Character crate = Character.spawn(7, 0, new short[] {7, 5, 10, 20, 0, 0, 0, 3});
		assertSame(crate, GameCanvas.findById(5));
		assertEquals(10 << Config.fixedShift, crate.posX);

		crate.activate();
		assertSame(crate, Character.layerHeads[3]);

		crate.flags |= 0x80000000;
		crate.deactivate(true);
		assertNull(Character.layerHeads[3]);
		assertNull(GameCanvas.findById(5));
	}
}
