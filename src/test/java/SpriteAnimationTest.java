import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SpriteAnimationTest {
	@Before
	public void load() {
		// a world test may leave the compact level (the last) loaded
		GameCanvas.compactLayout = false;
		Character.clearAllLayers();
		GameCanvas.compactLayout = false;
		Sprite.loadAll();
	}

	private static int[] px(int l, int t, int r, int b) {
		return new int[] {l << 8, t << 8, r << 8, b << 8};
	}

	@Test
	public void playedOnceFinishesAndTheBoxFollowsTheMirroredFrame() {
		// kind 7 draws with set 3; flags bit 1 mirrors it; its animation 1 is frames 1, 0 at 100 ms
		Character crate = Character.spawn(7, 0, new short[] {7, 5, 10, 20, 1, 0, 0, 3, -1, -1, -1});
		crate.animator.play(1, 1);
		// frame 1 is (-12, -19) 22 x 19: mirrored in x it spans -10 to 12
		assertArrayEquals(px(-10, -19, 12, 0), crate.computeBounds(new int[4]));
		assertArrayEquals(px(-10, -19, 12, 0), crate.transformAt(new int[4], 0));
		crate.animator.advance(150);
		assertFalse(crate.animator.isFinished());
		crate.animator.advance(60);
		assertTrue(crate.animator.isFinished());
		crate.loadFrameBox();
		// frame 0 is (-10, -20) 20 x 20, placed at the crate's (10, 20)
		assertArrayEquals(px(0, 0, 20, 20), Character.frameBox);
	}

	@Test
	public void attackBoxHitsOnlyTheKindsInTheMask() {
		Character crate = Character.spawn(7, 0, new short[] {7, 5, 10, 20, 0, 0, 0, 3, -1, -1, -1});
		Character coin = Character.spawn(28, 0, new short[] {28, 6, 10, 20, 0, 0, 0, 0});
		crate.activate();
		coin.activate();
		// kind 49's frame 0 reaches (0, -24) 24 x 16 from its origin at (0, 20)
		Character attack = Character.spawn(49, 0, new short[] {49, 7, 0, 20, 0, 0, 0});
		attack.parent = crate;
		attack.actionType = 0;
		Character.targetMask = 1L << 7;
		assertSame(crate, attack.findTarget(2));
		assertEquals(2, crate.animator.animation);
		// the hit stops the attack box: state 20, impact animation 8
		assertEquals(20, attack.state);
		assertEquals(8, attack.animator.animation);
		assertEquals(0, coin.state);
		assertEquals(0, coin.animator.animation);
	}
}
