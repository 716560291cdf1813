import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveTest {
	@Before
	public void start() {
		// The emulator's RecordStore asks MIDletBridge's emulator for its store manager: a fresh
		// one in memory for each test.
		MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
		GameCanvas.loadData();
		GameCanvas.finished = false;
		assertTrue(GameCanvas.loadLevel(0));
	}

	/** The coin count is the world's, shared with other tests. */
	@After
	public void stop() {
		GameCanvas.coins = 0;
	}

	@Test
	public void aSaveResumesItsLevelWithTheActorsAsTheyWere() {
		Character crate = GameCanvas.findById(4);
		GameCanvas.player.posX += 50 << Config.fixedShift;
		crate.posY -= 30 << Config.fixedShift;
		crate.animator.play(1, -1);
		crate.changeState(3);
		crate.flags |= 1 | 0x400 | 0x20;
		GameCanvas.findById(5).deactivate(false);
		GameCanvas.writeSave();

		GameCanvas.loadLevel(1);
		GameCanvas.loadGame(GameCanvas.readSave());
		assertEquals(0, GameCanvas.currentLevel);
		crate = GameCanvas.findById(4);
		assertEquals(110 << Config.fixedShift, GameCanvas.player.posX);
		assertEquals(250 << Config.fixedShift, crate.posY);
		assertEquals(1, crate.animator.animation);
		assertEquals(3, crate.state);
		assertEquals(1, crate.animator.orient);
		// activate's own flag edits stand: 0x400 drops 0x20
		assertEquals(0x2000400 | 1, crate.flags & 0x2000421);
		assertEquals(0, GameCanvas.findById(5).flags & 0x2000000);
		// the actors saved active are each in list 3 once: all but actor 5
		int listed = 0;
		for (Character c = Character.layerHeads[3]; c != null && listed < 10; c = c.nextInList[3]) {
			listed++;
		}
		assertEquals(GameCanvas.actorCount - 1, listed);
	}

	@Test
	public void level1ResumesAsItWasSaved() {
		GameCanvas.loadLevel(1);
		// walk right over coins 4 and 5, stand while they end, take a hit
		for (int i = 0; i < 45; i++) {
			GameCanvas.keysHeld = i < 25 ? 1 << 4 : 0;
			GameCanvas.frame(40);
		}
		GameCanvas.player.changeHealth(-30);
		GameCanvas.writeSave();

		GameCanvas.coins = 0;
		GameCanvas.loadLevel(0);
		GameCanvas.loadGame(GameCanvas.readSave());
		assertEquals(11, GameCanvas.coins);
		assertEquals(70, GameCanvas.player.activeCount);
		// the taken coins show their last play ended, and coin 7's copies are made once, all active
		assertTrue(GameCanvas.findById(4).animator.isFinished() && GameCanvas.findById(5).animator.isFinished());
		int copies = 0;
		int active = 0;
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			copies += c.kind == 19 && c.id >= 10000 ? 1 : 0;
			active += c.kind == 19 && c.id >= 10000 && (c.flags & 0x2000000) != 0 ? 1 : 0;
		}
		assertEquals(6, copies);
		assertEquals(6, active);
	}

	@Test
	public void noSaveOrAnEmptyOneStartsLevelZero() throws Exception {
		GameCanvas.loadLevel(1);
		GameCanvas.loadGame(GameCanvas.readSave());
		assertEquals(0, GameCanvas.currentLevel);
		RecordStore.openRecordStore(GameCanvas.SAVE_STORE, true).closeRecordStore();
		GameCanvas.loadLevel(1);
		GameCanvas.loadGame(GameCanvas.readSave());
		assertEquals(0, GameCanvas.currentLevel);
	}

	@Test
	public void theCompactLayoutKeepsItsDepth() {
		GameCanvas.compactLayout = true;
		Character crate = GameCanvas.findById(4);
		crate.deactivate(false);
		crate.baseY = 77;
		byte[] record = new byte[24];
		assertEquals(24, crate.saveState(record, 0));
		crate.baseY = 0;
		assertEquals(24, crate.loadState(record, 0));
		assertEquals(77, crate.baseY);
	}
}
