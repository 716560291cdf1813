import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The world: static state that the actors read (player, camera and scroll, level tables, flags),
 * the services they call (fixed-point math, actor lookups, sounds, strings, input) and the canvas
 * that shows it. Positions are fixed point (pixels << Config.fixedShift); angles run 256 units a
 * turn.
 */
class GameCanvas extends Canvas {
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
	static Character currentSlot;
	static Character cursorSprite;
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
	static boolean gameOver;
	static boolean dead;
	static int currentLevel;
	static int score;
	static int state;
	static int gameState;
	static int hairStyle = 1;
	static int frameHeight;
	static int menuState;
	static int actionCode;
	static int coins;
	static int lastTapTime;
	static long lastTick;

	// camera and scroll, in pixels (cameraX3 and scrollPos are fixed point)
	static int cameraX2;
	static int cameraY3;
	static int cameraX3;
	static int cameraMode = 2;
	static int cameraVelX;
	static int cameraDX;
	static int cameraDY;
	static int cameraBase;
	static int scrollX;
	static int scrollY;
	static int scrollPos;
	static int floorLevel;
	static int offsetX;
	static int offsetY;
	static int shiftX;
	static int shiftY;
	static int[] hudValues = new int[4];

	// level tables
	static int[][] levelData;
	static int[] counters;
	static int[][] collisionMap;
	static int[] angleTable2;
	static short[] cellPool;
	static short[] gridData;
	static short[][][] tileMap;
	/** Per kind: sprite index, ... */
	static int[][] kindTable;

	// sprites and text
	static Sprite[] sprites = new Sprite[2];
	static Sprite[] sprites2 = new Sprite[30];
	static Cursor layerOne;
	static Cursor gameScreen;
	static String appName;
	static short[] textWidths;
	static int textWidth;

	// results of segmentsIntersect
	static int intersectX;
	static int intersectY;

	private static final Random random = new Random();

	protected void paint(Graphics g) {
		graphics = g;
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

	/** Sine of a 256-unit angle, 256 = 1.0. */
	static int sinFixed(int angle) {
		angle &= fixedScale - 1;
		int quarter = angle & (angle90 - 1);
		int value;
		switch (angle / angle90) {
		case 0:
			return SINES[quarter];
		case 1:
			return SINES[angle90 - quarter];
		case 2:
			return -SINES[quarter];
		default:
			value = -SINES[angle90 - quarter];
		}
		return value;
	}

	/** Tangent of a 256-unit angle, 256 = 1.0; a quarter turn gives Integer.MAX_VALUE. */
	static int tanFixed(int angle) {
		int cos = sinFixed(angle + angle90);
		return cos == 0 ? Integer.MAX_VALUE : divFixed(sinFixed(angle), cos);
	}

	/** The angle of the vector (dx, dy), 0 to 255. */
	static int angleOf(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < fixedScale; a++) {
			long dot = (long) dx * sinFixed(a + angle90) + (long) dy * sinFixed(a);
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
		return Character.overlaps(box, hudValues);
	}

	/** Column col of the kind's row in the kind table; -1 where there is none. */
	static int lookupTable(int kind, int col) {
		return kindTable == null || kind >= kindTable.length || kindTable[kind] == null ? -1 : kindTable[kind][col];
	}

	/** The frame a record names from index 'at' on. */
	static int lookupFrame(short[] record, int at) {
		return record[at];
	}

	static Character spawnEntity(int kind, int variant, int x, int y) {
		return null;
	}

	static Character activateEntity(int id, boolean use) {
		return null;
	}

	static void useEntity(int id) {
	}

	static void selectTarget(int id) {
	}

	static void completeEvent(int id) {
	}

	static void startScript(int id) {
	}

	static void queueScript(int id) {
	}

	static void queueSound(int id) {
	}

	static void playSfx(int id) {
	}

	static void setShake(int strength) {
	}

	static void setScreenEffect(int effect) {
	}

	static void setFlag(int flag, boolean on) {
	}

	static void centerCamera() {
	}

	static void update() {
	}

	static void draw(int screen) {
	}

	static void drawRectangle(int x, int y, int width, int height) {
	}

	static void drawRect(Graphics g, int x, int y, int width, int height) {
	}

	static void drawPathSegments(int from, int to) {
	}

	static String getString(int id) {
		return "";
	}

	static String formatMessage(String text, String value) {
		return text;
	}

	static boolean isKeyHeld(int key) {
		return false;
	}

	static boolean isKeyPressed(int key) {
		return false;
	}

	static int findPressedKey() {
		return -1;
	}

	static void pollInput(int id) {
	}

	static void commitMove(int cell, short node, int from) {
	}

	static void freeNode(int node) {
	}

	static boolean isSolidNode(int cell) {
		return false;
	}

	static void rebuildLinks() {
	}

	private static final int[] SINES = new int[angle90 + 1];
	static {
		for (int i = 0; i <= angle90; i++) {
			SINES[i] = (int) Math.floor(Math.sin(i * Math.PI / 2 / angle90) * 256 + 0.5);
		}
	}
}
