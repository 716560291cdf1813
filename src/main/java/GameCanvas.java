import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The world: static state that the actors read (player, camera and scroll, level tables, flags),
 * the services they call (fixed-point math, actor lookups, sounds, strings, input) and the canvas
 * that shows it. Positions are fixed point (pixels << Config.fixedShift); angles run 256 units a
 * turn.
 */
class GameCanvas extends Canvas implements Runnable {
	static final int WIDTH = 240;
	static final int HEIGHT = 320;
	/** Actor records are padded to this length, so every kind's attributes can be read. */
	static final int RECORD_LENGTH = 24;
	/** Frame time, ms; a slower frame counts as this long at most. */
	static final int FRAME_MS = 40;
	static final int MAX_FRAME_MS = 100;
	/** ms the world goes on after the player dies before the level starts again. */
	static final int DEATH_MS = 2000;

	static boolean running;
	static boolean finished;
	static int nextId = 10000;
	static int deathTimer;
	static int shake;
	static int screenEffect;
	static int worldFlags;
	static int keysHeld;
	static int keysPressed;
	static int keysLatched;
	static int[] messages = new int[8];
	static int messageCount;
	static int[] sounds = new int[16];
	static int soundCount;
	static String[] strings;
	static Sprite[] allSprites;
	static MIDlet midlet;
	static Graphics graphics;

	// fixed point and angles
	static final int fixedScale = 256;
	static final int angle90 = 64;
	static final int angle180 = 128;
	static final int angle270 = 192;

	// frame timing: frameDelta in ms, frameStep the same time as a fixed-point factor
	static int frameDelta;
	static int frameStep;
	static int frameCount;

	// world state
	static Hero player;
	static Character bossActor;
	static Character cameraTarget;
	static Character activeZone;
	static Character scrollCursor;
	static Character targetEntity;
	static Character activeEntity;
	static Character[] actors;
	static int actorCount;
	static boolean compactLayout;
	static boolean altCharacter;
	static boolean startFlag;
	static boolean bloodEnabled;
	static boolean confirmed;
	static boolean cameraLocked;
	static boolean inputLocked;
	static boolean messagesDismissed;
	static boolean dead;
	static int currentLevel;
	static int score;
	static int state;
	static int gameState;
	static int difficulty = 1;
	static int frameHeight;
	static int menuState;
	static int actionCode;
	static int coins;
	static int lastTapTime;
	static long usedSpriteSets;

	// camera and scroll, in pixels (cameraDepth and scrollDepth are fixed point)
	static int viewX;
	static int viewY;
	static int cameraDepth;
	static int cameraMode = 2;
	static int cameraVelX;
	static int cameraDX;
	static int cameraDY;
	static int creditsY;
	static int scrollX;
	static int scrollY;
	static int scrollDepth;
	static int startDepth;
	static int offsetX;
	static int offsetY;
	static int shiftX;
	static int shiftY;
	static int[] viewBox = new int[4];

	// level tables
	static int[][] shapePoints;
	static int[] shapeFlags;
	static int[][] segmentAngles;
	static int[] pathNodes;
	static short[] pathCells;
	static short[] cellOrigins;
	static short[][][] actionTables;
	/** Per kind: sprite index, ... */
	static int[][] kindTable;

	// sprites and text
	static Sprite[] fontSets = new Sprite[2];
	static Sprite[] spriteSets = new Sprite[30];
	static Cursor layerOne;
	static Cursor gameScreen;
	static String creditsText;
	static short[] creditsLines;
	static int creditsHeight;

	// results of segmentsIntersect
	static int intersectX;
	static int intersectY;

	private static final Random random = new Random();

	GameCanvas(MIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
		loadData();
		loadGame(readSave());
	}

	/** Reads the data every level shares: strings, action tables, sprites. */
	static void loadData() {
		strings = readStrings("/strings.txt");
		actionTables = readActions("/actions.txt");
		Sprite.loadAll();
		allSprites = spriteSets;
	}

	/** Starts the frame loop. */
	void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	void stop() {
		running = false;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			frame((int) Math.min(now - last, MAX_FRAME_MS));
			last = now;
			repaint();
			serviceRepaints();
			long spare = FRAME_MS - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(Math.max(spare, 1));
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	/**
	 * One frame of the world: input, the actors' animation, motion and behaviour, the camera,
	 * the sounds, and the level's end.
	 */
	static synchronized void frame(int ms) {
		frameDelta = ms;
		frameStep = (ms << Config.fixedShift) / 1000;
		frameCount++;
		keysPressed = keysLatched;
		keysLatched = 0;
		if (finished) {
			return;
		}
		if (messageCount > 0) {
			// a message holds the world until the player dismisses it
			if (keysPressed != 0) {
				System.arraycopy(messages, 1, messages, 0, messages.length - 1);
				if (--messageCount == 0) {
					messagesDismissed = true;
				}
			}
			return;
		}
		if (isKeyPressed(8)) {
			writeSave();
		}
		if (activeZone == null) {
			// the camera follows unless a zone holds it or a trigger freezes it again this tick
			cameraMode = 2;
		}
		Character.updateLayerThree(0);
		Character.updateSprites(0);
		moveCamera();
		playSounds();
		if (player != null && player.dying) {
			dead = true;
			deathTimer += ms;
			if (deathTimer > DEATH_MS) {
				loadLevel(currentLevel);
			}
		} else if (Stage.state == StageStates.cleared && !loadLevel(currentLevel + 1)) {
			finished = true;
		}
	}

	/**
	 * The camera follows scrollX/scrollY, at cameraDX/cameraDY pixels a frame when those are set,
	 * inside Stage.area when a level sets one; in the compact layout its depth cameraDepth (fixed
	 * point) follows scrollDepth.
	 */
	static void moveCamera() {
		if (activeZone == null && cameraMode == 2) {
			centerCamera();
		}
		if (compactLayout) {
			// the camera's depth keeps scrollDepth LIFT_DEPTH to REST_DEPTH in front of it
			cameraDepth = Math.max(scrollDepth + Drawable.LIFT_DEPTH, Math.min(cameraDepth, scrollDepth + Drawable.REST_DEPTH));
			startDepth = cameraDepth;
		}
		if (Stage.area[2] > Stage.area[0]) {
			// the scroll, and so the view and a zone's saved scroll, stays inside the stage's area
			scrollX = Math.max(Stage.area[0], Math.min(scrollX, Stage.area[2] - WIDTH));
			scrollY = Math.max(Stage.area[1], Math.min(scrollY, Stage.area[3] - HEIGHT));
		}
		viewX = approach(viewX, scrollX, cameraDX);
		viewY = approach(viewY, scrollY, cameraDY);
		viewBox[0] = viewX << Config.fixedShift;
		viewBox[1] = viewY << Config.fixedShift;
		viewBox[2] = viewX + WIDTH << Config.fixedShift;
		viewBox[3] = viewY + HEIGHT << Config.fixedShift;
	}

	private static int approach(int from, int to, int step) {
		if (step <= 0) {
			return to;
		}
		return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
	}

	/** Plays the queued sounds; -1 stops the one playing. A sound with no file is silent. */
	static void playSounds() {
		for (int i = 0; i < soundCount; i++) {
			InputStream in = sounds[i] < 0 ? null : GameCanvas.class.getResourceAsStream("/sounds/" + sounds[i] + ".wav");
			if (in != null) {
				try {
					Manager.createPlayer(in, "audio/x-wav").start();
				} catch (Exception e) {
					// the device cannot play it: the sound stays silent
				}
			}
		}
		soundCount = 0;
	}

	/**
	 * Loads level n: its layout, platform outlines, path tables and actors. Returns false when
	 * there is no such level.
	 */
	static boolean loadLevel(int n) {
		int[] data = readData("/level" + n + ".txt");
		if (data == null) {
			return false;
		}
		Character.clearAllLayers();
		player = null;
		cameraTarget = bossActor = activeZone = scrollCursor = targetEntity = activeEntity = null;
		currentLevel = n;
		Stage.state = StageStates.playing;
		Stage.pointCount = 0;
		Stage.area = new short[4];
		dead = messagesDismissed = inputLocked = cameraLocked = finished = false;
		deathTimer = messageCount = soundCount = 0;
		cameraMode = 2;
		cameraDX = cameraDY = offsetX = offsetY = 0;
		int at = 0;
		compactLayout = data[at++] != 0;
		spriteSets = new Sprite[allSprites.length];
		for (int count = data[at++]; count > 0; count--, at++) {
			spriteSets[data[at]] = allSprites[data[at]];
		}
		int shapes = data[at++];
		shapePoints = new int[shapes][];
		shapeFlags = new int[shapes];
		segmentAngles = new int[shapes][];
		for (int s = 0; s < shapes; s++) {
			shapeFlags[s] = data[at++];
			int points = data[at++];
			shapePoints[s] = new int[points * 2];
			segmentAngles[s] = new int[points];
			for (int i = 0; i < points * 2; i++) {
				shapePoints[s][i] = data[at++] << Config.fixedShift;
			}
			for (int i = 0; i + 1 < points; i++) {
				segmentAngles[s][i] = angleOf(shapePoints[s][i * 2 + 2] - shapePoints[s][i * 2], shapePoints[s][i * 2 + 3] - shapePoints[s][i * 2 + 1]);
			}
		}
		pathNodes = new int[data[at++]];
		for (int i = 0; i < pathNodes.length; i++) {
			pathNodes[i] = data[at++];
		}
		pathCells = new short[data[at++]];
		for (int i = 0; i < pathCells.length; i++) {
			pathCells[i] = (short) data[at++];
		}
		cellOrigins = new short[data[at++]];
		for (int i = 0; i < cellOrigins.length; i++) {
			cellOrigins[i] = (short) data[at++];
		}
		actorCount = data[at++];
		actors = new Character[actorCount];
		boolean[] active = new boolean[actorCount];
		for (int a = 0; a < actorCount; a++) {
			active[a] = data[at++] != 0;
			int length = data[at++];
			short[] record = new short[Math.max(length, RECORD_LENGTH)];
			for (int i = 0; i < length; i++) {
				record[i] = (short) data[at++];
			}
			actors[a] = Character.spawn(record[0], 0, record);
		}
		for (int a = 0; a < actorCount; a++) {
			actors[a].applyBehavior();
			Character.addToLayer(actors[a], 4);
		}
		for (int a = 0; a < actorCount; a++) {
			if (active[a]) {
				actors[a].activate();
			}
		}
		if (player != null) {
			centerCamera();
			viewX = scrollX;
			viewY = scrollY;
			// the compact view starts at the depth its actors were set up from
			cameraDepth = startDepth;
		}
		moveCamera();
		return true;
	}

	/** A new actor of the class its kind needs. */
	static Character newActor(int kind) {
		switch (kind) {
		case 1:
			return new Hero();
		case 11:
			return new Grabber();
		case 18:
		case 33:
			return new ActorEntity();
		default:
			return new Character();
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		g.setColor(0x202840);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.translate(shake * (frameCount % 2 * 2 - 1), 0);
		drawPlatforms(g);
		Character.renderLayerFour(0);
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0xffffff);
		if (player != null) {
			g.drawString("HP " + player.activeCount + "  $" + coins, 2, 2, Graphics.TOP | Graphics.LEFT);
		}
		String text = messageCount > 0 ? getString(messages[0]) : finished ? getString(1) : null;
		if (text != null) {
			g.setColor(0);
			g.fillRect(10, HEIGHT / 2 - 30, WIDTH - 20, 60);
			g.setColor(0xffffff);
			g.drawRect(10, HEIGHT / 2 - 30, WIDTH - 20, 60);
			g.drawString(text, WIDTH / 2, HEIGHT / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Platform outlines, the placeholder art of kind 2. */
	private static void drawPlatforms(Graphics g) {
		g.setColor(0x80c080);
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			if (c.kind == 2) {
				int[] points = shapePoints[c.attributes[7]];
				for (int i = 0; i + 3 < points.length; i += 2) {
					g.drawLine(toPixels(c.posX + points[i]) - viewX, toPixels(c.posY + points[i + 1]) - viewY,
							toPixels(c.posX + points[i + 2]) - viewX, toPixels(c.posY + points[i + 3]) - viewY);
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int key = gameKey(keyCode);
		// frame, which takes the latched keys, holds the same lock
		synchronized (GameCanvas.class) {
			keysHeld |= 1 << key;
			keysLatched |= 1 << key;
		}
	}

	protected void keyReleased(int keyCode) {
		keysHeld &= ~(1 << gameKey(keyCode));
	}

	/**
	 * The game key of a phone key: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 jump, 8 save, 0 for any other.
	 */
	int gameKey(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 3;
		case KEY_NUM6:
			return 4;
		case KEY_NUM5:
			return 5;
		case KEY_NUM1:
			return 6;
		case KEY_POUND:
			return 8;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		case GAME_A:
			return 6;
		}
		return 0;
	}

	/** Fixed point to whole pixels. */
	static int toPixels(int value) {
		return value >> Config.fixedShift;
	}

	static int mulFixed(int a, int b) {
		return (int) ((long) a * b >> Config.fixedShift);
	}

	static int divFixed(int a, int b) {
		return (int) (((long) a << Config.fixedShift) / b);
	}

	/**
	 * The x part of a unit vector at a 256-unit angle, 256 = 1.0 (the cosine); cosFixed(angle90 - a)
	 * is the y part. The polar setters and the slides read it this way.
	 */
	static int cosFixed(int angle) {
		angle &= fixedScale - 1;
		int quarter = angle & (angle90 - 1);
		switch (angle / angle90) {
		case 0:
			return SINES[angle90 - quarter];
		case 1:
			return -SINES[quarter];
		case 2:
			return -SINES[angle90 - quarter];
		default:
			return SINES[quarter];
		}
	}

	/** The slope (y part over x part) of a 256-unit angle, 256 = 1.0; a quarter turn gives Integer.MAX_VALUE. */
	static int tanFixed(int angle) {
		int x = cosFixed(angle);
		return x == 0 ? Integer.MAX_VALUE : divFixed(cosFixed(angle90 - angle), x);
	}

	/** The angle of the vector (dx, dy), 0 to 255. */
	static int angleOf(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < fixedScale; a++) {
			long dot = (long) dx * cosFixed(a) + (long) dy * cosFixed(angle90 - a);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	static boolean sameSign(int a, int b) {
		return (a ^ b) >= 0;
	}

	/** Whether the boxes (x1, y1, x2, y2) and (x3, y3, x4, y4) overlap. */
	static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return x1 <= x4 && x3 <= x2 && y1 <= y4 && y3 <= y2;
	}

	/**
	 * Returns 1 and leaves the crossing point in intersectX/intersectY when the segments
	 * (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross; 0 when they do not.
	 */
	static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
		if (d == 0) {
			return 0;
		}
		long t = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
		long u = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
		if (d < 0) {
			d = -d;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > d || u < 0 || u > d) {
			return 0;
		}
		intersectX = x1 + (int) ((x2 - x1) * t / d);
		intersectY = y1 + (int) ((y2 - y1) * t / d);
		return 1;
	}

	/** A random whole number from 'from' to 'to', both included. */
	static int randomRange(int from, int to) {
		if (to < from) {
			int swap = from;
			from = to;
			to = swap;
		}
		return from + (random.nextInt() & 0x7fffffff) % (to - from + 1);
	}

	static int readIntAt(byte[] data, int at) {
		return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
	}

	static short readShortAt(byte[] data, int at) {
		return (short) ((data[at] & 0xff) << 8 | data[at + 1] & 0xff);
	}

	static void writeInt(byte[] data, int at, int value) {
		data[at] = (byte) (value >> 24);
		data[at + 1] = (byte) (value >> 16);
		data[at + 2] = (byte) (value >> 8);
		data[at + 3] = (byte) value;
	}

	static void writeShort(byte[] data, int at, short value) {
		data[at] = (byte) (value >> 8);
		data[at + 1] = (byte) value;
	}

	/** Name of the RecordStore whose first record holds the save. */
	static final String SAVE_STORE = "save";

	/**
	 * The running level as a save: its number, the coins and the player's health, then every
	 * actor's saveState record in list-1 order.
	 */
	static byte[] saveGame() {
		int count = 0;
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			count++;
		}
		byte[] data = new byte[12 + count * 24];
		writeInt(data, 0, currentLevel);
		writeInt(data, 4, coins);
		writeInt(data, 8, player.activeCount);
		int at = 12;
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			at = c.saveState(data, at);
		}
		byte[] save = new byte[at];
		System.arraycopy(data, 0, save, 0, at);
		return save;
	}

	/**
	 * Starts the level a save holds and gives its actors their saved state in the same order, and
	 * the coins and the player's health theirs; with no save (null or empty) starts level 0.
	 */
	static void loadGame(byte[] save) {
		if (save == null || save.length < 12 || !loadLevel(readIntAt(save, 0))) {
			loadLevel(0);
			return;
		}
		// loadState activates the actors saved active, so none may stay in list 3 from the load;
		// what that activation spawned (coin copies) is not saved and goes, to be spawned again
		Character.clearLayer(3);
		for (Character c = Character.layerHeads[1], next; c != null; c = next) {
			next = c.nextInList[1];
			c.flags &= ~0x2000000;
			if ((c.flags & 0x80000000) != 0) {
				removeActor(c);
			}
		}
		int at = 12;
		for (Character c = Character.layerHeads[1]; c != null && at < save.length; c = c.nextInList[1]) {
			at = c.loadState(save, at);
		}
		coins = readIntAt(save, 4);
		// the player's health change, as a hit makes it: none left kills
		player.changeHealth(readIntAt(save, 8) - player.activeCount);
		moveCamera();
	}

	/** Saves the running level to the RecordStore; a device that cannot store keeps no save. */
	static synchronized void writeSave() {
		try {
			byte[] save = saveGame();
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(save, 0, save.length);
			} else {
				store.setRecord(1, save, 0, save.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// no RecordStore: the game goes on unsaved
		}
	}

	/** The save in the RecordStore, or null when there is none. */
	static byte[] readSave() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			byte[] save = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return save;
		} catch (Exception e) {
			return null;
		}
	}

	/** The level actor whose record id is given, or null. */
	static Character findById(int id) {
		return Character.findById(id, 1);
	}

	/** Makes c the player. */
	static void registerPlayer(Character c, boolean camera) {
		player = (Hero) c;
		if (camera) {
			cameraTarget = c;
		}
	}

	/** Takes an actor out of the world. */
	static void removeActor(Character c) {
		c.removeFromAllLayers();
	}

	/** Whether a fixed-point box overlaps the view. */
	static boolean isRectVisible(int[] box) {
		return Character.overlaps(box, viewBox);
	}

	/** Column col of the kind's row in the kind table; -1 where there is none. */
	static int lookupTable(int kind, int col) {
		return kindTable == null || kind >= kindTable.length || kindTable[kind] == null ? -1 : kindTable[kind][col];
	}

	/** The frame a record names from index 'at' on. */
	static int lookupFrame(short[] record, int at) {
		return record[at];
	}

	/**
	 * Makes a new actor of a kind at a position (setPosition: fixed point, y being the depth baseY
	 * in pixels in the compact layout), drawn with sprite set spriteSet, and starts it.
	 */
	static Character spawnEntity(int kind, int spriteSet, int x, int y) {
		short[] record = new short[RECORD_LENGTH];
		record[0] = (short) kind;
		record[1] = (short) (nextId++);
		Character c = Character.spawn(kind, spriteSet, record);
		// a spawned actor is not saved, and leaves the world when it is removed
		c.flags |= 0x80000000;
		c.setPosition(x, y);
		if (c.animator != null && spriteSets[spriteSet] != null) {
			c.animator.setSprite(spriteSets[spriteSet]);
		}
		c.applyBehavior();
		Character.addToLayer(c, 4);
		c.activate();
		return c;
	}

	/** Starts the actor with the given id; restart also puts it back on its first action. */
	static Character activateEntity(int id, boolean restart) {
		Character c = findById(id);
		if (c != null) {
			c.activate();
			if (restart) {
				c.applyAction(0);
			}
		}
		return c;
	}

	/** Switches the actor with the given id on or off. */
	static void useEntity(int id) {
		Character c = findById(id);
		if (c != null) {
			if ((c.flags & 0x2000000) != 0) {
				c.deactivate(false);
			} else {
				c.activate();
			}
		}
	}

	/** Points the camera at the actor with the given id. */
	static void selectTarget(int id) {
		Character c = findById(id);
		if (c != null) {
			cameraTarget = c;
		}
	}

	/** A prompt is done: its event's script runs. */
	static void completeEvent(int id) {
		startScript(id);
	}

	/** A trigger fired: its event's script runs. */
	static void pollInput(int id) {
		startScript(id);
	}

	/** Shows string id as a message now, before any queued one; messagesDismissed waits for its dismissal. */
	static void startScript(int id) {
		if (id > 0) {
			messagesDismissed = false;
			System.arraycopy(messages, 0, messages, 1, messages.length - 1);
			messages[0] = id;
			messageCount = Math.min(messageCount + 1, messages.length);
		}
	}

	/** Shows string id as a message after the ones already shown; messagesDismissed waits for its dismissal. */
	static void queueScript(int id) {
		if (id > 0 && messageCount < messages.length) {
			messagesDismissed = false;
			messages[messageCount++] = id;
		}
	}

	/** Opens screen n: its string is shown until the player dismisses it. */
	static void draw(int screen) {
		startScript(screen);
	}

	static void queueSound(int id) {
		if (soundCount < sounds.length) {
			sounds[soundCount++] = id;
		}
	}

	static void setShake(int strength) {
		shake = strength;
	}

	static void setScreenEffect(int effect) {
		screenEffect = effect;
	}

	static void setFlag(int flag, boolean on) {
		worldFlags = on ? worldFlags | 1 << flag : worldFlags & ~(1 << flag);
	}

	/**
	 * Aims the scroll at the camera target, the view centred on it plus the camera lead. The
	 * compact layout's view is one screen wide and high (its actors are projected around the
	 * screen centre) and follows the target's depth instead: scrollDepth.
	 */
	static void centerCamera() {
		if (cameraTarget != null && compactLayout) {
			scrollX = scrollY = 0;
			scrollDepth = cameraTarget.baseY << Config.fixedShift;
		} else if (cameraTarget != null) {
			scrollX = toPixels(cameraTarget.posX) - WIDTH / 2 + offsetX;
			scrollY = toPixels(cameraTarget.posY) - HEIGHT / 2 + offsetY;
		}
	}

	/**
	 * The paths' frame, run by the kind-29 actor. An actor with flag 0x400 that walks into an end
	 * node of a path (within 8 pixels, moving inward) gets a node there and rides the path; each
	 * rider moves along it at its velX, leaves at an end it moves out of (Character.tryLeavePath), and
	 * is otherwise placed on its node.
	 */
	static void updatePaths() {
		for (Character c = Character.layerHeads[3]; c != null; c = c.nextInList[3]) {
			for (int cell = 0; c.pathNode < 0 && c.hasFlag2(0x400) && cell + 11 < pathCells.length; cell += 12) {
				if (c.velX > 0 && isAtNode(c, cell, pathCells[cell + 10])) {
					insertNode(c, cell, pathCells[cell + 10], true);
				} else if (c.velX < 0 && isAtNode(c, cell, pathCells[cell + 11])) {
					insertNode(c, cell, pathCells[cell + 11], false);
				}
			}
		}
		for (Character c = Character.layerHeads[3]; c != null; c = c.nextInList[3]) {
			if (c.pathNode >= 0) {
				c.moveAlongPath(c.velX);
				if (c.velX == 0 || !c.tryLeavePath()) {
					placeRiders();
					c.snapToPath();
				}
			}
		}
	}

	private static boolean isAtNode(Character c, int cell, int node) {
		return Math.abs(c.posX - (cellOrigins[pathCells[cell]] << Config.fixedShift) - pathNodes[node + 4]) <= 8 << Config.fixedShift
				&& Math.abs(c.posY - (cellOrigins[pathCells[cell] + 1] << Config.fixedShift) - pathNodes[node + 5]) <= 8 << Config.fixedShift;
	}

	/** Links a free node (or a new one) for c next to an end node: after the left end, before the right. */
	private static void insertNode(Character c, int cell, int end, boolean after) {
		int node = 0;
		while (node < pathNodes.length && pathNodes[node] != -1) {
			node += 6;
		}
		if (node == pathNodes.length) {
			int[] grown = new int[node + 6];
			System.arraycopy(pathNodes, 0, grown, 0, node);
			pathNodes = grown;
		}
		int prev = after ? end : pathNodes[end + 1];
		int next = after ? pathNodes[end + 2] : end;
		pathNodes[node] = cell;
		pathNodes[node + 1] = prev;
		pathNodes[node + 2] = next;
		pathNodes[node + 3] = after ? 0 : pathNodes[end + 3];
		if (!after) {
			pathNodes[end + 3] = 0;
		}
		pathNodes[prev + 2] = node;
		pathNodes[next + 1] = node;
		c.pathNode = node;
		c.pathCell = cell;
		c.onPath = true;
	}

	static void drawRectangle(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	/** Draws every path, node to node, for a camera at (cameraX, cameraY). */
	static void drawPathSegments(int cameraX, int cameraY) {
		graphics.setColor(0xc0a060);
		for (int cell = 0; cell + 11 < pathCells.length; cell += 12) {
			int x = cellOrigins[pathCells[cell]] - cameraX;
			int y = cellOrigins[pathCells[cell] + 1] - cameraY;
			for (int node = pathCells[cell + 10], next; (next = pathNodes[node + 2]) >= 0; node = next) {
				graphics.drawLine(x + toPixels(pathNodes[node + 4]), y + toPixels(pathNodes[node + 5]),
						x + toPixels(pathNodes[next + 4]), y + toPixels(pathNodes[next + 5]));
			}
		}
	}

	/** String id of the strings resource, "" when there is none. */
	static String getString(int id) {
		return strings != null && id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
	}

	/** The text with {0} replaced by value. */
	static String formatMessage(String text, String value) {
		int at = text.indexOf("{0}");
		return at < 0 ? text : text.substring(0, at) + value + text.substring(at + 3);
	}

	static boolean isKeyHeld(int key) {
		return !inputLocked && (keysHeld & 1 << key) != 0;
	}

	static boolean isKeyPressed(int key) {
		return !inputLocked && (keysPressed & 1 << key) != 0;
	}

	/** The lowest game key pressed this frame, or -1. */
	static int findPressedKey() {
		for (int key = 1; key < 32; key++) {
			if (isKeyPressed(key)) {
				return key;
			}
		}
		return -1;
	}

	/** A rider passed the end node of a solid cell: the stop is spent, so it holds a rider once. */
	static void spendStop(int cell, short node, int from) {
		pathCells[cell + 9] = -1;
	}

	/** Unlinks a rider's node from its path, its distance going to the next node, and frees it. */
	static void freeNode(int node) {
		int prev = pathNodes[node + 1];
		int next = pathNodes[node + 2];
		pathNodes[prev + 2] = next;
		pathNodes[next + 1] = prev;
		pathNodes[next + 3] += pathNodes[node + 3];
		pathNodes[node] = -1;
	}

	/** Whether the cell stops riders at its end node (pathCells slot 1). */
	static boolean isSolidNode(int cell) {
		return pathCells[cell + 1] != 0;
	}

	/**
	 * Works out each rider's node position (slots 4 and 5) from the distances: between the path
	 * nodes before and after it, in proportion.
	 */
	static void placeRiders() {
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			int node = c.pathNode;
			if (node >= 0) {
				int from = node;
				int done = 0;
				do {
					done += pathNodes[from + 3];
					from = pathNodes[from + 1];
				} while (riderOf(from) != null);
				int to = pathNodes[node + 2];
				int total = done + pathNodes[to + 3];
				while (riderOf(to) != null) {
					to = pathNodes[to + 2];
					total += pathNodes[to + 3];
				}
				for (int i = 4; i < 6; i++) {
					pathNodes[node + i] = pathNodes[from + i] + (total == 0 ? 0 : (int) ((long) (pathNodes[to + i] - pathNodes[from + i]) * done / total));
				}
			}
		}
	}

	private static Character riderOf(int node) {
		for (Character c = Character.layerHeads[1]; c != null; c = c.nextInList[1]) {
			if (c.pathNode == node) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Reads a data resource: whitespace-separated integers, with '#' starting a comment that runs
	 * to the end of the line. Returns null when the resource is missing.
	 */
	static int[] readData(String name) {
		InputStream in = GameCanvas.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		int[] values = new int[256];
		int count = 0;
		try {
			int value = 0;
			boolean inNumber = false;
			boolean negative = false;
			boolean comment = false;
			for (int c = in.read();; c = in.read()) {
				if (c == '#') {
					comment = true;
				} else if (c == '\n' || c < 0) {
					comment = false;
				}
				if (!comment && (c >= '0' && c <= '9')) {
					value = value * 10 + c - '0';
					inNumber = true;
				} else if (!comment && c == '-' && !inNumber) {
					negative = true;
				} else {
					if (inNumber) {
						if (count == values.length) {
							int[] grown = new int[count * 2];
							System.arraycopy(values, 0, grown, 0, count);
							values = grown;
						}
						values[count++] = negative ? -value : value;
					}
					value = 0;
					inNumber = false;
					negative = false;
					if (c < 0) {
						break;
					}
				}
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
	 * The strings of a text resource, indexed by id: each line is an id, a space and the text;
	 * lines starting with '#' are comments. Null when the resource is missing.
	 */
	static String[] readStrings(String name) {
		InputStream in = GameCanvas.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		String[] result = new String[0];
		try {
			StringBuffer line = new StringBuffer();
			for (int c = in.read();; c = in.read()) {
				if (c >= 0 && c != '\n') {
					line.append((char) c);
					continue;
				}
				String text = line.toString().trim();
				int space = text.indexOf(' ');
				if (text.length() > 0 && text.charAt(0) != '#') {
					int id = Integer.parseInt(space < 0 ? text : text.substring(0, space));
					if (id >= result.length) {
						String[] grown = new String[id + 1];
						System.arraycopy(result, 0, grown, 0, result.length);
						result = grown;
					}
					result[id] = space < 0 ? "" : text.substring(space + 1);
				}
				line.setLength(0);
				if (c < 0) {
					break;
				}
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		return result;
	}

	/** The action tables: groups of rows of five values. */
	static short[][][] readActions(String name) {
		int[] data = readData(name);
		if (data == null) {
			return null;
		}
		int at = 0;
		short[][][] groups = new short[data[at++]][][];
		for (int g = 0; g < groups.length; g++) {
			groups[g] = new short[data[at++]][5];
			for (int r = 0; r < groups[g].length; r++) {
				for (int c = 0; c < 5; c++) {
					groups[g][r][c] = (short) data[at++];
				}
			}
		}
		return groups;
	}

	private static final int[] SINES = new int[angle90 + 1];
	static {
		for (int i = 0; i <= angle90; i++) {
			SINES[i] = (int) Math.floor(Math.sin(i * Math.PI / 2 / angle90) * 256 + 0.5);
		}
	}
}
