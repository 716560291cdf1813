/**
 * Runs one frame of behaviour for each level actor: tick branches on kind to trigger zones,
 * switches, camera zones, gates, lifts, collectibles, attack hitboxes and other actors, most of
 * which read their settings from the attributes and animTable arrays. The branches act on shared
 * GameCanvas state (player, camera target, scroll and camera coordinates, counters, sounds), so
 * one actor's tick can change what the next actor sees. Positions are fixed point, shifted by
 * Config.fixedShift, and are turned into pixels with GameCanvas.toPixels
 * before being compared with scroll or camera values. Static fields such as targetMask,
 * bestBounds, letterOffsets, activeInstance and the wave values are shared by every instance and are
 * overwritten by whichever actor ticks last.
 */
class Character implements Drawable, LevelTable, Tables, Renderable, Updatable, Drawable2 {

    int id;
	int state;
	short[] attributes;
	int posX;
	int posY;
    int baseY;
    int prevX;
    int prevY;
    int frame = -1;
    int pathNode = -1;
	int pathCell = -1;
	int spawnX;
	int spawnY;
	int ammo2;
	int barY;
    int lastLeft;
    int lastTop;
    int lastRight;
    int lastBottom;
	int activeCount;
    int offsetY;
    public int stepX;
    public int stepY;
	public int velX;
	public int velY;
	public int depthStep = 0;
	public int accelX;
    public int accelY;
	public int driftVelX;
    public int driftAccelX;
	public int ledgeTop;
    public int ledgeBottom;
	public int clipWidth;
	public int clipHeight;
    int moveSpeed;
    /**
     * Pending action code, -1 when none; it overrides both the argument of setAction and the row
     * follow-up chosen in tick, and applyAction resets it before calling setAction.
     */
    private int pendingAction = -1;
    /**
     * Previous state, written by setAction and changeState just before state is replaced;
     * applyAction tests it against the air codes.
     */
    int prevState = -1;
	int facing = -1;
	int animStep = 0;
    /**
     * Meaning depends on kind: remaining toughness for kind 7 (lowered by hit damage), the gauge's
     * on-switch (1) for kind 58, and a negative value hides kind 6.
     */
    int actionState;
    int actionStep;
	int ammo;
	int lastSpawnY;
	int hits;
	int damage;
	int facing2;
	boolean onPath;
    private boolean fadeActive;
    private boolean airborne;
	int fadeTimer;
    private int fadeAlpha;
	private int fadeStep;
    int priority;
    private int age;
	int animSet;
	public int aimDirection;
    public int extra;
    private int aimAngle;
	public Character parent;
	public Character child;
    static boolean debugEnabled = false;
	static boolean active = true;
	static Character[] layerHeads = new Character[5];
	int delay;
    int trapTimer;
    int maxHealth = 400;
    int spawnTimer;
    int deltaY;
    int attackCount;
    int hitCount;
    /**
     * Selects the action table in GameCanvas.actionTables; -1 means no table, so setAction never finds
     * a row and actionRow stays -1.
     */
    int actionTable = -1;
    /**
     * Row index within actionTables[actionTable] for the current state, or -1 when setAction found no
     * matching row; actionColumn must not be called while it is -1.
     */
    private int actionRow = -1;
	/**
	 * Chooses the sub-behaviour of kind-39 marks and kind-49 hitboxes; -1 until set, for example
	 * from a trigger's attributes[9].
	 */
	int actionType = -1;
    /**
     * Bitmask of actor kinds that findTarget may hit, bit k for kind k below 64; findTarget sets
     * it back to 0 after each scan, so callers must set bits before every call.
     */
    public static long targetMask = 0L;
	private static long lastTick = 0L;
    public int action = 0;
	public int[] digits = {0, 0, 0, 0, 0, 0, 0, 0};
    public int comboIndex = 0;
    /**
     * Rectangle that findTarget compares every candidate box against.
     */
    static int[] frameBox = new int[4];
    /**
     * Absolute rectangle as left, top, right, bottom in fixed point, built by applyBehavior for
     * kinds 16 and 33.
     */
    public int[] corners = {0, 0, 0, 0};
	private int tapKey;
    /** Milliseconds since the last key change. */
    private int tapTime;
    /** True while the same key was pressed again within the tap window. */
    private boolean tapRepeated;
    Tracker hitCounter;
	static Tracker smallTracker;
    static Tracker largeTracker;
	public int cooldown2;
    public int damageTimer;
    int stunTimer;
    int attackTimer;
	static int lastAction = 0;
    public int fireAngle;
    public int trapInterval;
    private int rangeLeft;
    private int rangeRight;
    private int rangeTop;
    private int rangeBottom;
	/**
	 * Track limits for a kind-49 hitbox in actionType 11; a minX of -1 means the horizontal limits
	 * are skipped and minY/maxY are checked instead.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	/**
	 * Countdown for the track pause, set to 1000 at a track end and reduced by
	 * GameCanvas.frameDelta; actionType 11 only clamps to the limits while this is non-zero.
	 */
	private int bounceTimer;
	/**
	 * Velocities saved when resetMotion stops a hitbox at a track end, and written back when the
	 * actionType 12 pause runs out.
	 */
	private int savedVelX;
	private int savedVelY;
    public int clickCount;
    public int hitsTaken;
    public int trapType;
    public int killCount;
	/**
	 * Pixel copy of a trigger's boundingBox, filled in by behaviour 6 while the player overlaps
	 * it.
	 */
	private int boundsMinX;
	private int boundsMaxX;
	private int boundsMinY;
	private int boundsMaxY;
	/**
	 * Static state for the behaviour-14 trigger: promptStringId holds a string id, letterOffsets one
	 * value per character of that string, and blinkCount counts frames. Because these are static,
	 * two such triggers running together would share them.
	 */
	private static int blinkCount;
	private static int promptStringId;
	private static int[] letterOffsets;
	/**
	 * Set by a behaviour-13 trigger: true only when its attributes[10] is 1.
	 */
	public static boolean isPaused;
    private static int idleState = 0;
	/**
	 * Used as state numbers by the kind-19 collectible: 1 means it was touched and pays out on the
	 * next tick, 2 means its pickup animation is playing.
	 */
	private static int touchedState = 1;
	private static int collectingState = 2;
    private int liftDivisor = 0;
    /**
     * Half-range of the lift in updateLift: it reverses once its offset from the home line
     * reaches plus or minus this value.
     */
    private int liftRange = 0;
    private int liftOffset = 0;
	private static int[] sideOffsetX = {128, -128, 128, -128};
    /**
     * Indexed by corner: the bottom corners 0 and 1 get -128 and the top corners 2 and 3 get +128,
     * which keeps the corner off the segment on the side it came from.
     */
    private static int sideOffsetY[] = new int[] {
        -128, -128, 128, 128
    };
	private static final short[] diagonalSigns = {1, 1, -1, -1};

    private static Character pivotPlatform;
    private static int pivotStep;
    private static Character curPlatform;
    private static int curShape;
    private static int[] curPoints;
    private static int curIndex;
    private static int segX1;
    private static int segY1;
    private static int segX2;
    private static int segY2;
	int[] bodyOffsets = new int[4];
	int[] boundingBox = new int[4];
	/**
	 * Static scratch box that kind-6 gates rebuild each tick before using; its contents are only
	 * valid until the next gate writes it.
	 */
	static int[] bestBounds = new int[4];
	private static int[] boxCache = new int[4];
	int[] rangeBounds = new int[4];
    private int lastContactSides;
    /**
     * Packed contact state: flag bits ORed in by applyFlags in the low bits, and the level passed
     * to setContactSegment stored from bit 17 up.
     */
    int contactBits;
    /**
     * Id from the latest applyFlags call this step, or -1; checkSegment skips recording a segment
     * hit when it equals the other actor's id.
     */
    int contactId = -1;
	int hostId = -1;
    /**
     * Platform id for route following; a negative value makes tryFollowTarget return false at once
     * and lets slideAlong pass through 0x10 shapes when moving up.
     */
    int lastHostId = -1;
    int lastContactBits;
    int lastContactId = -1;
    int routeStep;
	private static int[] contacts = new int[20];
    /**
     * Number of valid contacts entries; resolveCollisions reads indices 0 to contactCount - 1.
     */
    private static int contactCount = 0;
    static int resolvePasses = 0;
	/**
	 * Written by a behaviour-11 trigger with whatever GameCanvas.findById returns, even when the kind and
	 * behaviour checks that follow fail.
	 */
	public static Character activeInstance = null;
   private int attackMode;
	private int attackStep = 0;
   int direction;
   private int flightPattern;
   private int animCount;
    private int flightSpeed = 0;
   /**
    * Held in fixed point (Config.fixedShift), and doubled when a dasher launches.
    */
   private static int dashSpeed = 50 << Config.fixedShift;
   private int pauseTimer;
   private static int platformSpeed = 10 << Config.fixedShift;
	/**
	 * Set by a kind-4 switch with action 9 whose attributes[14] is neither 0 nor 6: waveFormation takes
	 * that attribute, platformTimer restarts at 0 and waveShotsLeft becomes 10.
	 */
	private static int platformTimer = 0;
	private static int waveFormation = 0;
	private static int waveShotsLeft = 0;
    /**
     * Five rows of ten entries each; shotDepths holds one value per row, so both arrays must
     * keep the same row count.
     */
    private static int[][] formationOffsets = {{50, 50, 50, 50, 50, 190, 190, 190, 190, 190},
            {50, 85, 120, 155, 190, 50, 85, 120, 155, 190}, {100, 75, 50, 75, 100, 140, 165, 190, 165, 140},
            {60, 95, 140, 95, 50, 180, 180, 180, 180, 180}, {60, 60, 60, 60, 60, 180, 145, 100, 145, 180}};
    private static int[] shotDepths = { 160, 120, 80, 50, 40 };
    /**
     * Forward links, one per layer; entry i is meaningful only while bit i of layerMask is set.
     */
    Character[] nextInList = new Character[5];
    /**
     * Backward links, one per layer; null means this actor is the head of that layer's list.
     */
    private Character[] layerPrev = new Character[5];
    /**
     * Bit i is set by addToLayer and cleared by removeFromLayer, so removeFromAllLayers can unlink
     * only the lists the actor is actually in.
     */
    private byte layerMask = 0;
	int kind;
    int screenAnchorX;
    int screenAnchorY;
	int flags;
   private int orientation;
    private int collisionRadius = -1;
	int[] animTable;
	int angle;
	Cursor animator;

    int overlayX;
    int overlayY;
    public int z;
    int countdown;
    int countdownStart;
    /**
     * Subtracted from the projected y of kind 26 in state 3 in the compact layout.
     */
    private int animTimeout = 0;
    int frameWidth;
    int bottomBound;

    static {
        // Five list heads, matching the five links in nextInList.
        layerHeads = new Character[5];
        lastTick = 0L;
        touchedState = 1;
    }

   static {
      // Starting values for the shared platform timers and the projectile height table.
      platformTimer = 0;
      waveFormation = 0;
      waveShotsLeft = 0;
      shotDepths = new int[]{160, 120, 80, 50, 40};
   }

	/**
	 * Does nothing unless flag 0x2000000 is set; otherwise advances the action-row timers (tick) first and then
	 * runs the branch for this actor's kind. Only the kind-49 branch can return early, after it
	 * calls applyAction(-2) on itself.
	 */
	void updateState() {
		if ((flags & 0x2000000) == 0) {
			return;
		}
		tick();
		switch (kind) {
		case 3: {
			// scripted trigger zone; attributes[8] selects the behaviour
			Character trigger = this;
			switch (attributes[8]) {
			case 0:
				// Behaviour 0 re-locks input every frame until messagesDismissed is raised, then clears
				// both flags and calls draw(20).
				GameCanvas.inputLocked = true;
				if (GameCanvas.messagesDismissed) {
					GameCanvas.messagesDismissed = false;
					GameCanvas.inputLocked = false;
					GameCanvas.draw(20);
				}
				break;
			case 1: {
				// Behaviour 1 spawns one entity, hands it attributes 9, 10 and 5 as its
				// actionType, frame and attackStep with delay and actionState zeroed, then calls
				// deactivate(true) on the trigger.
				Character spawned = GameCanvas.spawnEntity(52, 23, 0, 0);
				spawned.actionType = trigger.attributes[9];
				spawned.frame = trigger.attributes[10];
				spawned.attackStep = trigger.attributes[5];
				spawned.delay = 0;
				spawned.actionState = 0;
				trigger.deactivate(true);
				break;
			}
			case 2:
				// Behaviour 2 is a ledge with two checks. Here, a player in state 133, or in state
				// 3 that did not come from 132, who hits the trigger's body box gets message 30.
				// When attributes[9] is 0 the x passed is rangeBounds[0], the left edge, and
				// otherwise rangeBounds[2].
				if ((GameCanvas.player.state == 133
						|| GameCanvas.player.state == 3 && GameCanvas.player.prevState != 132)
						&& GameCanvas.player.touchesLedge(trigger.computeScreenBounds(trigger.bodyOffsets), trigger.attributes[9] == 0, true)) {
					GameCanvas.player.onMessage(trigger, 30, trigger.rangeBounds[trigger.attributes[9] == 0 ? 0 : 2], trigger.rangeBounds[1], 0);
				}
				// The second check grabs: a player going from state 1 into state 3 with velY no
				// greater than Hero.grabSpeed gets message 41. Its x uses the range edge opposite
				// to the one used for message 30, and its y is the range top plus
				// Hero.grabOffsetY.
				if (GameCanvas.player.prevState == 1 && GameCanvas.player.state == 3 && GameCanvas.player.velY <= Hero.grabSpeed
						&& GameCanvas.player.touchesLedge(trigger.computeScreenBounds(trigger.bodyOffsets), trigger.attributes[9] == 0, false)) {
					int destX = GameCanvas.toPixels(trigger.rangeBounds[trigger.attributes[9] == 0 ? 2 : 0]) - GameCanvas.viewX;
					int destY = GameCanvas.toPixels(trigger.rangeBounds[3]) - GameCanvas.viewY;
					System.out.println("destX: " + destX + "   destY: " + destY);
					Character linked;
					int x;
					// When animTable[2] names an actor, the grab x is animTable[4] moved out by
					// the player's body offset and margin. For example, with attributes[9] 0,
					// animTable[4] 1000 and bodyOffsets[0] -300, x is 1300 plus margin.
					if ((linked = findById(trigger.animTable[2], 1)) != null) {
						short counterIndex = linked.attributes[7];
						int margin;
						if ((GameCanvas.shapeFlags[counterIndex] & 0x8000) != 0) {
							// Bit 0x8000 of the linked actor's counter chooses a fixed margin of
							// 20 pixels in fixed point, and also copies animTable[5] and [6] into
							// the player's anchor; without that bit, Hero.ledgeOffset is used.
							margin = 20 << Config.fixedShift;
							GameCanvas.player.ledgeTop = trigger.animTable[5];
							GameCanvas.player.ledgeBottom = trigger.animTable[6];
						} else {
							margin = Hero.ledgeOffset;
						}
						if (trigger.attributes[9] == 0) {
							x = trigger.animTable[4] + Math.abs(GameCanvas.player.bodyOffsets[0]) + margin;
						} else {
							x = trigger.animTable[4] - Math.abs(GameCanvas.player.bodyOffsets[2]) - margin;
						}
					} else {
						// Without a linked actor the grab x is the bare range edge.
						x = trigger.rangeBounds[trigger.attributes[9] == 0 ? 2 : 0];
					}
					GameCanvas.player.onMessage(trigger, 41, x, trigger.rangeBounds[1] + Hero.grabOffsetY, 0);
				}
				break;
			case 3:
				// Behaviours 3 and 4 test only the player's position point, not its box, against
				// the trigger's box; behaviour 4 also passes the range top with message 33.
				if (pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, trigger.computeScreenBounds(trigger.bodyOffsets))) {
					GameCanvas.player.onMessage(trigger, 31, 0, 0, 0);
				}
				break;
			case 4:
				if (pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, trigger.computeScreenBounds(trigger.bodyOffsets))) {
					GameCanvas.player.onMessage(trigger, 33, 0, trigger.rangeBounds[1], 0);
				}
				break;
			case 5:
				// Behaviour 5 swaps the ends of a link once per contact. animTable[4] becomes 1 on
				// the swap and is reset to 0 only when the boxes stop overlapping, so the player
				// must leave before it can happen again. It fires only when the actor in
				// animTable[0] is the player's host and the player is in state 1 with non-zero
				// velX.
				if (overlaps(GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets), trigger.computeScreenBounds(trigger.bodyOffsets))) {
					if (trigger.animTable[4] != 1) {
						Character firstEnd;
						if ((firstEnd = findById(trigger.animTable[0], 1)) != null && firstEnd.id == GameCanvas.player.hostId
								&& GameCanvas.player.state == 1 && GameCanvas.player.velX != 0) {
							trigger.animTable[4] = 1;
							Character secondEnd = findById(trigger.animTable[2], 1);
							int firstSegment = trigger.animTable[1];
							int secondSegment = trigger.animTable[3];
							if (secondEnd != null) {
								// swap both ends of the link
								firstEnd.setFlag(0x20000);
								secondEnd.clearFlag(0x20000);
								trigger.animTable[2] = firstEnd.id;
								trigger.animTable[0] = secondEnd.id;
								trigger.animTable[3] = firstSegment;
								trigger.animTable[1] = secondSegment;
								GameCanvas.player.launchAt(trigger.animTable[0], trigger.animTable[1]);
							}
						}
					}
				} else {
					trigger.animTable[4] = 0;
				}
				break;
			case 6: {
				// Behaviour 6: while the player overlaps the box, the box in pixels becomes the
				// player's bounds (its dying render reads them) and inBoundsZone is set.
				Character hero = GameCanvas.player;
				if (overlaps(hero.boundingBox, trigger.boundingBox)) {
					hero.boundsMinX = GameCanvas.toPixels(trigger.boundingBox[0]);
					hero.boundsMaxX = GameCanvas.toPixels(trigger.boundingBox[2]);
					hero.boundsMinY = GameCanvas.toPixels(trigger.boundingBox[1]);
					hero.boundsMaxY = GameCanvas.toPixels(trigger.boundingBox[3]);
					GameCanvas.player.inBoundsZone = true;
				} else {
					GameCanvas.player.inBoundsZone = false;
				}
				break;
			}
			case 7:
				// Behaviour 7 waits in state 0 for the player's position to enter its box and
				// calls applyAction(1). In state 1 it acts as a wall, capping the player's x at
				// the box's right edge.
				if (trigger.state == 0) {
					if (pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, trigger.computeScreenBounds(trigger.bodyOffsets))) {
						trigger.applyAction(1);
					}
				} else if (trigger.state == 1 && GameCanvas.player.posX > trigger.boundingBox[2]) {
					GameCanvas.player.posX = trigger.boundingBox[2];
				}
				break;
			case 8:
				if (overlaps(GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets), trigger.computeScreenBounds(trigger.bodyOffsets))) {
					// Behaviour 8 shifts camera and scroll by attributes 9 and 10 on every frame
					// of overlap. It then rebuilds the player's and the boss's fixed-point
					// positions from the new camera plus their screen coordinates, so both stay at
					// the same place on screen, before relinkTargets runs.
					GameCanvas.viewX += trigger.attributes[9];
					GameCanvas.viewY += trigger.attributes[10];
					GameCanvas.scrollX += trigger.attributes[9];
					GameCanvas.scrollY += trigger.attributes[10];
					GameCanvas.player.posX = (GameCanvas.viewX + GameCanvas.player.screenAnchorX) << Config.fixedShift;
					GameCanvas.player.posY = (GameCanvas.viewY + GameCanvas.player.screenAnchorY) << Config.fixedShift;
					GameCanvas.player.lastY = GameCanvas.player.posY;
					if (GameCanvas.bossActor != null) {
						GameCanvas.bossActor.posX = (GameCanvas.viewX + GameCanvas.bossActor.screenAnchorX) << Config.fixedShift;
						GameCanvas.bossActor.posY = (GameCanvas.viewY + GameCanvas.bossActor.screenAnchorY) << Config.fixedShift;
					}
					relinkTargets();
				}
				break;
			case 11:
				// Behaviour 11 only pushes targets when the actor in attributes[9] is itself a
				// kind-3 trigger with behaviour 5.
				if (overlaps(GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets), trigger.computeScreenBounds(trigger.bodyOffsets))
						&& (Character.activeInstance = GameCanvas.findById(trigger.attributes[9])) != null
						&& Character.activeInstance.kind == 3 && Character.activeInstance.attributes[8] == 5) {
					Character.activeInstance.recordTouchedSegments();
				}
				break;
			case 12:
				if (trigger.state == 0) {
					// Behaviour 12 scrolls a text. In state 0 it builds the text from string 74
					// formatted with the MIDlet-Version application property, lays it out 220 wide
					// and starts creditsY at 288. creditsHeight is creditsLines[0] times one more than
					// the line height, so 12 and 9 give 120.
					GameCanvas.creditsText = GameCanvas.getString(74);
					GameCanvas.creditsText = GameCanvas.formatMessage(GameCanvas.creditsText, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
					GameCanvas.fontSets[1].setPalette(0);
					GameCanvas.creditsLines = GameCanvas.fontSets[1].breakLines(GameCanvas.creditsText, 220, false);
					GameCanvas.creditsY = 288;
					GameCanvas.creditsHeight = GameCanvas.creditsLines[0] * (GameCanvas.fontSets[1].getLineHeight() + 1);
					trigger.applyAction(1);
				} else if (trigger.state == 1) {
					// creditsY drops by 2 per frame while it is above -creditsHeight: from 288 with
					// creditsHeight 120 that takes 204 frames. After that, script attributes[9] is
					// started and attributes[10] is queued.
					if (GameCanvas.creditsY > -GameCanvas.creditsHeight) {
						GameCanvas.creditsY -= 2;
					} else {
						trigger.applyAction(-2);
						GameCanvas.startScript(trigger.attributes[9]);
						GameCanvas.queueScript(trigger.attributes[10]);
					}
				}
				break;
			case 13:
				// When difficulty is 2, behaviour 13 only calls applyAction(-2). Otherwise, in
				// state 0, it sets lastTapTime and isPaused from attributes 9 and 10, calls
				// draw(27) and then applyAction(-2).
				if (GameCanvas.difficulty == 2) {
					trigger.applyAction(-2);
				} else if (trigger.state == 0) {
					GameCanvas.lastTapTime = trigger.attributes[9];
					isPaused = trigger.attributes[10] == 1;
					GameCanvas.draw(27);
					trigger.applyAction(-2);
				}
				break;
			case 14:
				if (trigger.state == 0) {
					// Behaviour 14 state 0 gives every character of string attributes[9] a value
					// from randomRange(5, 10). State 1 moves to state 3 only once blinkCount is
					// above 10, and blinkCount is not incremented in state 1 here. State 3
					// increments every value and blinkCount each frame, so it ends after 11
					// increments and drops the array.
					blinkCount = 0;
					promptStringId = trigger.attributes[9];
					int length = GameCanvas.getString(promptStringId).length();
					letterOffsets = new int[length];
					for (int index = 0; index < length; index++) {
						letterOffsets[index] = GameCanvas.randomRange(5, 10);
					}
					trigger.applyAction(1);
				}
				if (trigger.state == 1 && blinkCount > 10) {
					blinkCount = 0;
					trigger.applyAction(3);
				}
				if (trigger.state == 3) {
					for (int index = 0; index < letterOffsets.length; index++) {
						letterOffsets[index]++;
					}
					if (++blinkCount > 10) {
						trigger.applyAction(-2);
						letterOffsets = null;
					}
				}
				break;
			case 16:
				// Behaviour 16 forces cameraMode 4 on every tick.
				GameCanvas.cameraMode = 4;
				break;
			default:
				break;
			}
			break;
		}
		case 4: {
			// switch that fires up to three linked actions once its condition holds
			Character switchActor = this;
			// Nothing runs while GameCanvas.dead is set. fired records whether this switch's
			// condition held on this tick, and only then is the action applied to the ids in
			// attributes 13 to 15.
			if (!GameCanvas.dead && (switchActor.flags & 0x2000000) != 0) {
				boolean fired = false;
				switch (switchActor.attributes[8]) {
				case 0:
					// Condition 0: the camera target lacks flag 0x40000000 and this switch is
					// visible. attributes[5] of 1 chooses deactivate(false), any other value
					// deactivate(true).
					if ((GameCanvas.cameraTarget.flags & 0x40000000) == 0 && switchActor.containsCameraTarget()) {
						fired = true;
						if (switchActor.attributes[5] == 1) {
							switchActor.deactivate(false);
							break;
						}
						switchActor.deactivate(true);
					}
					break;
				case 1: {
					boolean touched = false;
					// Condition 1: any actor named in attributes 10 to 12 stands inside the box,
					// and an actor of kind 1 only counts while the player's health is above 0.
					// attributes[9] is a countdown, so a value of 2 fires on the third touching
					// tick.
					for (int slot = 0; slot < 3; slot++) {
						Character watched;
						if ((watched = GameCanvas.findById(switchActor.attributes[slot + 10])) != null
								&& (watched.kind != 1 || GameCanvas.player.activeCount > 0)
								&& pointInRect(watched.posX, watched.posY, switchActor.computeScreenBounds(switchActor.bodyOffsets))) {
							touched = true;
							break;
						}
					}
					if (touched && --switchActor.attributes[9] < 0) {
						fired = true;
						switchActor.deactivate(true);
					}
					break;
				}
				case 4: {
					boolean cleared = true;
					// Condition 4 holds when every id above 0 in attributes 10 to 12 is either not
					// found or has flag 0x80000000 or 0x4000000 set. Ids of 0 or less are ignored,
					// and the same attributes[9] countdown applies.
					for (int slot = 0; slot < 3; slot++) {
						short watchedId;
						Character watched;
						if ((watchedId = switchActor.attributes[slot + 10]) > 0 && (watched = GameCanvas.findById(watchedId)) != null
								&& (watched.flags & 0x80000000) == 0 && (watched.flags & 0x4000000) == 0) {
							cleared = false;
						}
					}
					if (cleared && --switchActor.attributes[9] < 0) {
						fired = true;
						switchActor.deactivate(true);
					}
					break;
				}
				case 5:
					// Condition 5 fires on the first tick it runs.
					fired = true;
					if (switchActor.attributes[5] == 1) {
						switchActor.deactivate(false);
						break;
					}
					switchActor.deactivate(true);
					break;
				case 7:
					// Condition 7 is condition 0 with the extra need for an idle player, and it
					// always uses deactivate(true).
					if ((GameCanvas.cameraTarget.flags & 0x40000000) == 0 && switchActor.containsCameraTarget() && GameCanvas.player.isIdle()) {
						fired = true;
						switchActor.deactivate(true);
					}
					break;
				default:
					break;
				}
				if (fired) {
					// attributes[16] selects the action. 0 uses each id, 8 selects attributes[13]
					// once after the loop, and 5 does nothing. 9 sets the state of the actor in
					// attributes[13] from attributes[14]. Any other value activates each id,
					// passing true only for 2, and sets flag 0x20 on what it gets back.
					short action = switchActor.attributes[16];
					for (int slot = 0; slot < 3; slot++) {
						short targetId = switchActor.attributes[slot + 13];
						if (action == 0) {
							GameCanvas.useEntity(targetId);
						} else if (action != 8 && action != 5) {
							if (action == 9) {
								Character target = GameCanvas.findById(switchActor.attributes[13]);
								// For action 9, attributes[14] of 0 plays sound 35 and sets state
								// 1, 6 sets state 3, and any other value sets state 2 and starts
								// the bg values from it.
								if (switchActor.attributes[14] == 0) {
									GameCanvas.queueSound(35);
									target.state = 1;
								} else if (switchActor.attributes[14] == 6) {
									target.state = 3;
								} else {
									target.state = 2;
									waveFormation = switchActor.attributes[14];
									platformTimer = 0;
									waveShotsLeft = 10;
								}
							} else {
								Character target;
								if ((target = GameCanvas.activateEntity(targetId, action == 2)) != null) {
									target.flags |= 0x20;
								}
							}
						}
					}
					if (action == 8) {
						GameCanvas.selectTarget(switchActor.attributes[13]);
					}
				}
			}
			break;
		}
		case 5: {
			// camera zone; attributes[8] selects how the view is driven
			Character zone = this;
			if ((flags & 0x2000000) != 0) {
				short mode = zone.attributes[8];
				// State 0 waits to claim the camera and state 1 drives it. Only one zone holds
				// GameCanvas.activeZone: a new one first calls applyAction(0) on the previous
				// holder and puts cameraMode back to 2.
				switch (zone.state) {
				case 0:
					// The zone claims the camera when the camera target's flags lack
					// 0x40000000, the zone is visible and the target's y is at or past the top of
					// rangeBounds.
					if ((GameCanvas.cameraTarget.flags & 0x40000000) == 0 && zone.containsCameraTarget()
							&& GameCanvas.cameraTarget.posY >= zone.rangeBounds[1]) {
						if (GameCanvas.activeZone != null) {
							GameCanvas.activeZone.applyAction(0);
							GameCanvas.activeZone = null;
							GameCanvas.cameraMode = 2;
						}
						GameCanvas.activeZone = zone;
						zone.state = 1;
						// The zone sends message 19 to itself when it claims the camera and
						// message 20 when it releases it.
						zone.onMessage(zone, 19, 0, 0, 0);
						// On level -1, mode 6 spawns a cursor 10 by 160 pixels from the camera
						// corner. Mode 5 jumps scroll straight to attributes 2 and 3.
						if (mode == 6) {
							if (GameCanvas.currentLevel == -1) {
								Character cur = GameCanvas.spawnEntity(58, 29, 0, 0);
								cur.actionState = 0;
								cur.animator.play(10, -1);
								cur.posX = (GameCanvas.viewX + 10) << Config.fixedShift;
								cur.posY = (GameCanvas.viewY + 160) << Config.fixedShift;
								GameCanvas.scrollCursor = cur;
							}
						} else if (mode == 5) {
							GameCanvas.scrollX = zone.attributes[2];
							GameCanvas.scrollY = zone.attributes[3];
						}
					}
					// counter is zeroed on every state-0 tick, so the hold counts in modes 5 and 6
					// start from zero.
					zone.actionState = 0;
					break;
				case 1: {
					// Modes 4, 5 and 6 keep control even when the zone is off screen; other modes
					// release the camera and return to state 0.
					if (mode != 4 && mode != 5 && mode != 6 && !zone.containsCameraTarget()) {
						if (GameCanvas.activeZone == zone) {
							GameCanvas.activeZone = null;
							GameCanvas.cameraMode = 2;
							zone.onMessage(zone, 20, 0, 0, 0);
						}
						zone.applyAction(0);
						break;
					}
					short edgeMask = zone.attributes[12];
					int[] camBox = zone.computeScreenBounds(zone.bodyOffsets);
					switch (mode) {
					// Mode 3 frames both the camera target and the actor in attributes[11]. It
					// ends the zone as soon as that actor lacks flag 0x2000000 or has any bit of
					// 0xc000000.
					case 3: {
						Character followed = GameCanvas.findById(zone.attributes[11]);
						if ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0) {
							GameCanvas.activeZone = null;
							GameCanvas.cameraMode = 2;
							zone.applyAction(0);
							zone.onMessage(zone, 20, 0, 0, 0);
							zone.deactivate(false);
							break;
						}
						Character target = GameCanvas.cameraTarget;
						int dx = GameCanvas.toPixels(followed.posX - target.posX);
						int dy = GameCanvas.toPixels(followed.posY - target.posY);
						// Within 220 by 260 pixels the view sits beside the target. When the
						// followed actor is to the left, the target is placed 20 px from the right
						// of the 240-wide view, otherwise 20 px from the left. Vertically the
						// target sits 220 px below the top. Both are shifted by attributes 9 and
						// 10.
						if (Math.abs(dx) <= 220 && Math.abs(dy) <= 260) {
							int targetX = GameCanvas.toPixels(target.posX);
							int targetY = GameCanvas.toPixels(target.posY);
							if (dx < 0) {
								GameCanvas.scrollX = targetX - GameCanvas.WIDTH + 20 + zone.attributes[9];
							} else {
								GameCanvas.scrollX = targetX - 20 + zone.attributes[9];
							}
							GameCanvas.scrollY = targetY - GameCanvas.HEIGHT / 2 - 60 + zone.attributes[10];
							GameCanvas.cameraMode = 2;
						} else {
							// Farther apart, dx is limited to what the view can show. dy of 0
							// gives ±220 and dx of 0 stays 0. Otherwise angleOf chooses a scaled
							// dx, -220 or 220. For example, if angleOf returns at most 96, dx 100
							// and dy 400 give 100*260/400 = 65.
							if (dy == 0) {
								dx = dx > 0 ? 220 : -220;
							} else if (dx != 0) {
								int heading;
								if ((heading = GameCanvas.angleOf(dx, dy)) <= 224 && heading >= 32) {
									if (heading > 160) {
										dx = dx * -260 / dy;
									} else if (heading > 96) {
										dx = -220;
									} else {
										dx = dx * 260 / dy;
									}
								} else {
									dx = 220;
								}
							}
							// The view centre is half way to the limited dx, so 65 puts it 32 px
							// from the target.
							int centerX = GameCanvas.toPixels(target.posX) + (dx >> 1);
							int targetY = GameCanvas.toPixels(target.posY);
							GameCanvas.scrollX = centerX - GameCanvas.WIDTH / 2 + zone.attributes[9];
							GameCanvas.scrollY = targetY - GameCanvas.HEIGHT / 2 - 60 + zone.attributes[10];
							GameCanvas.cameraMode = 2;
						}
						// viewX is then clamped so the player's body stays at least 10 px
						// inside both side edges of the 240-pixel view.
						int[] playerBox = GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets);
						if (GameCanvas.viewX > GameCanvas.toPixels(playerBox[0]) - 10) {
							GameCanvas.viewX = GameCanvas.toPixels(playerBox[0]) - 10;
						} else if (GameCanvas.viewX < GameCanvas.toPixels(playerBox[2]) - GameCanvas.WIDTH + 10) {
							GameCanvas.viewX = GameCanvas.toPixels(playerBox[2]) - GameCanvas.WIDTH + 10;
						}
						break;
					}
					case 5: {
						// The player's scrollSpeed comes from attributes[9] on every tick. The
						// first tick on which key flag 32768 is held while the player is unlocked
						// snaps scroll and camera to attributes 2 and 3, saves them on the player,
						// locks it and sets the camera speed.
						GameCanvas.player.scrollSpeed = zone.attributes[9];
						if (GameCanvas.player.isKeyHeldFlag(32768) && !GameCanvas.player.locked) {
							GameCanvas.scrollX = zone.attributes[2];
							GameCanvas.scrollY = zone.attributes[3];
							GameCanvas.viewX = GameCanvas.scrollX;
							GameCanvas.viewY = GameCanvas.scrollY;
							zone.posX = GameCanvas.viewX << Config.fixedShift;
							zone.posY = GameCanvas.viewY << Config.fixedShift;
							GameCanvas.player.savedScrollX = GameCanvas.scrollX;
							GameCanvas.player.savedScrollY = GameCanvas.scrollY;
							GameCanvas.player.locked = true;
							GameCanvas.cameraDX = GameCanvas.player.scrollSpeed;
							GameCanvas.cameraDY = GameCanvas.player.scrollSpeed;
						}
						zone.setFlag(128);
						short holdTicks = zone.attributes[12];
						short endX = zone.attributes[5];
						// Past endX, a holdTicks of 0 waits for the actor in attributes[11]
						// to go, pinning the camera at the saved position meanwhile. Otherwise the
						// camera is pinned while counter counts up, and the zone releases when
						// counter passes the threshold: with a threshold of 3, on the fourth tick.
						if (GameCanvas.viewX > endX) {
							if (holdTicks == 0) {
								Character followed = GameCanvas.findById(zone.attributes[11]);
								if ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0) {
									GameCanvas.activeZone = null;
									GameCanvas.cameraMode = 2;
									zone.applyAction(0);
									zone.onMessage(zone, 20, 0, 0, 0);
									zone.deactivate(true);
									GameCanvas.cameraDX = 0;
									GameCanvas.cameraDY = 0;
									GameCanvas.player.locked = false;
									GameCanvas.player.scrollSpeed = 0;
									break;
								}
								GameCanvas.player.resetMotion();
								GameCanvas.scrollX = GameCanvas.viewX = GameCanvas.player.savedScrollX;
								GameCanvas.scrollY = GameCanvas.viewY = GameCanvas.player.savedScrollY;
								pinToCamera();
								break;
							}
							zone.actionState++;
							if (zone.actionState > holdTicks) {
								GameCanvas.activeZone = null;
								GameCanvas.cameraMode = 2;
								zone.applyAction(0);
								zone.onMessage(zone, 20, 0, 0, 0);
								zone.deactivate(true);
								GameCanvas.cameraDX = 0;
								GameCanvas.cameraDY = 0;
								GameCanvas.player.locked = false;
								GameCanvas.player.scrollSpeed = 0;
								break;
							}
							GameCanvas.player.resetMotion();
							GameCanvas.scrollX = GameCanvas.viewX = GameCanvas.player.savedScrollX;
							GameCanvas.scrollY = GameCanvas.viewY = GameCanvas.player.savedScrollY;
							pinToCamera();
						}
						break;
					}
					case 6: {
						// Mode 6 auto-scrolls by attributes[9] on every tick. The first tick the
						// player is idle and unlocked sets scrollX to attributes[2], saves the
						// scroll and locks the player. Its release paths also clear the screen
						// effect and the cursor sprite.
						short autoScroll = zone.attributes[9];
						if (GameCanvas.player.isIdle() && !GameCanvas.player.locked) {
							GameCanvas.scrollX = zone.attributes[2];
							GameCanvas.player.savedScrollX = GameCanvas.scrollX;
							GameCanvas.player.savedScrollY = GameCanvas.scrollY;
							GameCanvas.player.locked = true;
						}
						zone.setFlag(128);
						short holdTicks = zone.attributes[12];
						short endX = zone.attributes[5];
						GameCanvas.scrollX += autoScroll;
						GameCanvas.setScreenEffect(0);
						if (GameCanvas.viewX > endX) {
							if (holdTicks == 0) {
								Character followed = GameCanvas.findById(zone.attributes[11]);
								if ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0) {
									GameCanvas.activeZone = null;
									GameCanvas.cameraMode = 2;
									zone.applyAction(-2);
									zone.onMessage(zone, 20, 0, 0, 0);
									zone.deactivate(true);
									GameCanvas.player.locked = false;
									GameCanvas.setScreenEffect(0);
									if (GameCanvas.scrollCursor != null) {
										GameCanvas.scrollCursor.applyAction(-2);
										GameCanvas.scrollCursor = null;
									}
									break;
								}
								GameCanvas.player.resetMotion();
								GameCanvas.scrollX = GameCanvas.viewX = GameCanvas.player.savedScrollX;
								GameCanvas.scrollY = GameCanvas.viewY = GameCanvas.player.savedScrollY;
								pinToCamera();
								break;
							}
							zone.actionState++;
							// counter up to the threshold keeps the camera pinned; the tick after
							// the threshold releases the zone.
							if (zone.actionState <= holdTicks) {
								GameCanvas.player.resetMotion();
								GameCanvas.scrollX = GameCanvas.viewX = GameCanvas.player.savedScrollX;
								GameCanvas.scrollY = GameCanvas.viewY = GameCanvas.player.savedScrollY;
								pinToCamera();
								break;
							}
							GameCanvas.activeZone = null;
							GameCanvas.cameraMode = 2;
							zone.applyAction(-2);
							zone.onMessage(zone, 20, 0, 0, 0);
							zone.deactivate(true);
							GameCanvas.player.locked = false;
							GameCanvas.player.scrollSpeed = 0;
							GameCanvas.setScreenEffect(0);
							if (GameCanvas.scrollCursor != null) {
								GameCanvas.scrollCursor.applyAction(-2);
								GameCanvas.scrollCursor = null;
							}
						}
						break;
					}
					default: {
						// Other modes centre the camera normally and then offset it by attributes
						// 9 and 10. The zone ends when the followed actor is found but inactive or
						// flagged; if findById returns null, the zone does not end.
						Character followed;
						if ((followed = GameCanvas.findById(zone.attributes[11])) != null
								&& ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0)) {
							GameCanvas.activeZone = null;
							GameCanvas.cameraMode = 2;
							zone.applyAction(0);
							zone.onMessage(zone, 20, 0, 0, 0);
							zone.deactivate(true);
							break;
						}
						GameCanvas.centerCamera();
						GameCanvas.scrollX += zone.attributes[9];
						GameCanvas.scrollY += zone.attributes[10];
						// edgeMask bits keep the view inside the zone's edges
						if ((edgeMask & 1) != 0 && GameCanvas.scrollX < GameCanvas.toPixels(camBox[0])) {
							GameCanvas.scrollX = GameCanvas.toPixels(camBox[0]);
						}
						if ((edgeMask & 4) != 0 && GameCanvas.scrollX > GameCanvas.toPixels(camBox[2]) - GameCanvas.WIDTH) {
							GameCanvas.scrollX = GameCanvas.toPixels(camBox[2]) - GameCanvas.WIDTH;
						}
						if ((edgeMask & 2) != 0 && GameCanvas.scrollY < GameCanvas.toPixels(camBox[1])) {
							GameCanvas.scrollY = GameCanvas.toPixels(camBox[1]);
						}
						if ((edgeMask & 8) != 0 && GameCanvas.scrollY > GameCanvas.toPixels(camBox[3]) - GameCanvas.HEIGHT) {
							GameCanvas.scrollY = GameCanvas.toPixels(camBox[3]) - GameCanvas.HEIGHT;
						}
						break;
					}
					}
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case 6: {
			Character gate = this;
			// When difficulty is 2, a gate showing animation 6 to 13 calls applyAction(-2).
			if (GameCanvas.difficulty == 2 && gate.animator.animation >= 6 && gate.animator.animation <= 13) {
				gate.applyAction(-2);
			}
			// In compact layout the gate is shown while the player's progress is past attributes
			// 3 plus 8, and it calls applyAction(-2) once progress is also past attributes[10].
			// For example, 100 + 50 shows it past 150, and attributes[10] of 30 ends it past
			// 180. It keeps running while hidden (actionState -1, as in the normal layout), since
			// a gate switched off would never run this test again.
			if (GameCanvas.compactLayout) {
				gate.baseY = GameCanvas.toPixels(GameCanvas.scrollDepth);
				if (GameCanvas.player.baseY > gate.attributes[3] + gate.attributes[8]) {
					gate.actionState = 1;
				} else {
					gate.actionState = -1;
				}
				if (GameCanvas.player.baseY > gate.attributes[3] + gate.attributes[8] + gate.attributes[10]) {
					gate.applyAction(-2);
				}
			} else if (gate.containsCameraTarget()) {
				gate.actionState = 1;
			} else {
				gate.actionState = -1;
			}
			// In animation 0 a box is built in fixed point: its corner is attributes 7 and 8
			// offset by attributes 2 and 3, and its size is attributes 9 and 10. The player's
			// position inside that box starts animation 1.
			if (gate.animator.animation == 0) {
				Character.bestBounds[0] = (gate.attributes[7] + gate.attributes[2]) << Config.fixedShift;
				Character.bestBounds[1] = (gate.attributes[8] + gate.attributes[3]) << Config.fixedShift;
				Character.bestBounds[2] = (gate.attributes[9] << Config.fixedShift) + Character.bestBounds[0];
				Character.bestBounds[3] = (gate.attributes[10] << Config.fixedShift) + Character.bestBounds[1];
				if (pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, Character.bestBounds)) {
					gate.animator.play(1, -1);
				}
			}
			break;
		}
		case 7: {
			Character sprite = this;
			// Only sprites whose attributes[7] is 2 are handled. The frame delay follows angle,
			// and a finished animation either deactivates the sprite once counter is at or below 0
			// or restarts animation 0.
			if (attributes[7] != 1 && sprite.attributes[7] == 2) {
				sprite.animator.frameDelay = sprite.angle;
				if (sprite.actionState <= 0 && sprite.animator.isFinished()) {
					sprite.deactivate(true);
					break;
				}
				if (sprite.animator.isFinished()) {
					sprite.animator.play(0, -1);
				}
			}
			break;
		}
		case 9:
			syncRotation();
			break;
		case 10: {
			// lift that carries the player
			Character lift = this;
			Hero p = GameCanvas.player;
			// Lift states: 0 moves the actor in attributes[8] to this x and goes to 1; 1 boards
			// the player; 2 chooses automatic travel (3) when attributes[9] is 0 and manual travel
			// (7) otherwise; 3 and 5 steer until arrival and then go to 4; 4 goes to 6.
			switch (lift.state) {
			case 0: {
				Character linked;
				if ((linked = GameCanvas.findById(lift.attributes[8])) != null) {
					linked.setPosition(lift.posX, linked.posY);
					lift.setAction(1);
				}
				break;
			}
			case 1:
				// The player boards when not idle, not in animation 34 and overlapping the lift.
				// It is parented to the lift, given action 141 and placed on the lift.
				if (!p.isIdle() && p.animator.animation != 34
						&& overlaps(lift.computeScreenBounds(lift.bodyOffsets), p.computeScreenBounds(p.bodyOffsets))) {
					GameCanvas.player.parent = lift;
					p.applyAction(141);
					// The player is placed at the middle of the lift's body and on its bottom
					// offset; body offsets of -10 and 30 give posX plus 10.
					p.posX = lift.posX + ((lift.bodyOffsets[0] + lift.bodyOffsets[2]) >> 1);
					p.posY = lift.posY + lift.bodyOffsets[3];
					lift.animator.play(1, 1);
					lift.setAction(2);
				}
				break;
			case 2:
				if (lift.attributes[9] == 0) {
					lift.setAction(3);
					GameCanvas.queueSound(41);
				} else {
					lift.setAction(7);
				}
				lift.animator.play(0, -1);
				break;
			case 3:
				if (lift.steerToward(false, true, true)) {
					lift.setAction(4);
					p.resetMotion();
				}
				// The player is placed again on every tick, so it rides along while the lift
				// steers.
				p.posX = lift.posX + ((lift.bodyOffsets[0] + lift.bodyOffsets[2]) >> 1);
				p.posY = lift.posY + lift.bodyOffsets[3];
				break;
			case 4:
				lift.animator.play(0, -1);
				lift.setAction(6);
				break;
			case 5:
				if (lift.steerToward(false, true, true)) {
					lift.setAction(4);
				}
				break;
			case 7: {
				lift.velY = 0;
				// In manual mode, key 2 moves at +speed, key 1 at -speed, and no key stops the
				// lift; each new press plays sound 41.
				int speed = 200 << Config.fixedShift;
				if (GameCanvas.isKeyHeld(2)) {
					lift.velY = speed;
				} else if (GameCanvas.isKeyHeld(1)) {
					lift.velY = -speed;
				}
				if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2)) {
					GameCanvas.queueSound(41);
				}
				// attributes[7] is the signed travel from the start y in attributes[3], so a start
				// of 200 with -80 puts the far end at 120 before shifting. Reaching the far end
				// stops the lift, gives the player action 3 and sets state 6; reaching the start
				// only stops it.
				if (lift.attributes[7] < 0) {
					if (lift.velY > 0 && lift.posY >= lift.attributes[3] << Config.fixedShift) {
						lift.velY = 0;
						lift.posY = lift.attributes[3] << Config.fixedShift;
					} else if (lift.velY < 0 && lift.posY <= (lift.attributes[3] + lift.attributes[7]) << Config.fixedShift) {
						lift.velY = 0;
						lift.posY = (lift.attributes[3] + lift.attributes[7]) << Config.fixedShift;
						GameCanvas.player.applyAction(3);
						lift.state = 6;
					}
				} else if (lift.attributes[7] > 0) {
					if (lift.velY > 0 && lift.posY >= (lift.attributes[3] + lift.attributes[7]) << Config.fixedShift) {
						lift.velY = 0;
						lift.posY = (lift.attributes[3] + lift.attributes[7]) << Config.fixedShift;
						GameCanvas.player.applyAction(3);
						lift.state = 6;
						// This break skips the placement below, so the player keeps the
						// Hero.climbOffset shift; the other far-end path falls through and is
						// placed on the lift.
						GameCanvas.player.posY += Hero.climbOffset;
						break;
					}
					if (lift.velY < 0 && lift.posY <= lift.attributes[3] << Config.fixedShift) {
						lift.velY = 0;
						lift.posY = lift.attributes[3] << Config.fixedShift;
					}
				}
				p.posX = lift.posX + ((lift.bodyOffsets[0] + lift.bodyOffsets[2]) >> 1);
				p.posY = lift.posY + lift.bodyOffsets[3];
				break;
			}
			default:
				break;
			}
			break;
		}
		case 19: {
			// collectible
			Character pickup = this;
			// Collectibles do nothing while the player's health is 0 or less.
			if (GameCanvas.player.activeCount > 0) {
				if (pickup.state == 0) {
					// In compact layout the pickup box is built from attributes 7 to 10 plus the
					// animator's x and y, all in fixed point, and checked with checkHitBox. The
					// break leaves the whole kind-19 branch.
					if (GameCanvas.compactLayout) {
						int[] pickupBox = new int[4];
						pickupBox[0] = (pickup.attributes[7] << Config.fixedShift) + (pickup.animator.x << Config.fixedShift);
						pickupBox[1] = (pickup.attributes[8] << Config.fixedShift) + (pickup.animator.y << Config.fixedShift);
						pickupBox[2] = pickupBox[0] + (pickup.attributes[9] << Config.fixedShift);
						pickupBox[3] = pickupBox[1] + (pickup.attributes[10] << Config.fixedShift);
						if (pickup.checkHitBox(pickupBox)) {
							pickup.state = touchedState;
						}
						break;
					}
					if (overlaps(pickup.computeScreenBounds(pickup.bodyOffsets), GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets))) {
						pickup.state = touchedState;
					}
				} else if (pickup.state == touchedState) {
					// The payout happens on the tick after the touch: animation 1 adds one coin,
					// 13 adds ten coins and 3 calls changeHealth(50) on the player, each with
					// sound 18. The collectible then stops and plays animation 2 once, and it
					// deactivates when that animation finishes.
					if (pickup.animator.animation == 1) {
						GameCanvas.coins++;
						GameCanvas.queueSound(18);
					} else if (pickup.animator.animation == 13) {
						GameCanvas.coins += 10;
						GameCanvas.queueSound(18);
					} else if (pickup.animator.animation == 3) {
						GameCanvas.player.changeHealth(50);
						GameCanvas.queueSound(18);
					}
					pickup.state = collectingState;
					pickup.animator.play(2, 1);
					pickup.velY = 0;
					pickup.velX = 0;
				} else if (pickup.state == collectingState && pickup.animator.isFinished()) {
					pickup.deactivate(true);
				}
			}
			break;
		}
		case 21:
			trySpawnChild();
			break;
		case 23:
			reactToPlayer();
			break;
		case 24:
			if (GameCanvas.compactLayout) {
				updateHitState();
				break;
			}
			// Animations 1, 11 and 9 deactivate this actor when they finish. Animation 12 plays
			// sound 40, chains to 11 and plays animation 1 on the parent; a kind-39 mark links
			// itself as parent of the entity it spawns in animation 12.
			if (this.animator.isFinished()) {
				if (this.animator.animation == 1 || this.animator.animation == 11 || this.animator.animation == 9) {
					deactivate(true);
				} else if (this.animator.animation == 12) {
					GameCanvas.queueSound(40);
					this.animator.play(11, 1);
					parent.animator.play(1, 1);
				}
			}
			break;
		case 26:
			if (GameCanvas.compactLayout) {
				updateDasher();
				break;
			}
			updateFlight();
			break;
		case 28: {
			Character coin = this;
			switch (state) {
			case 3:
			case 4:
				// In states 3 and 4, touching the player hands over attributes[7] as the player's
				// animSet, calls applyAction(-2) and plays sound 45.
				if (overlaps(GameCanvas.player.boundingBox, coin.boundingBox)) {
					GameCanvas.player.animSet = coin.attributes[7];
					coin.applyAction(-2);
					GameCanvas.queueSound(45);
				}
				break;
			case 5:
				// State 5 updates its clip on every tick and, when its animation finishes, moves
				// to state 3 with animation 10 plus attributes[7] (attributes[7] of 2 gives 12)
				// and flags 4096 and 1024.
				if (coin.animator.isFinished()) {
					coin.state = 3;
					coin.animator.play(10 + coin.attributes[7], -1);
					coin.setFlag(4096);
					coin.setFlag(1024);
				}
				coin.updateClip();
				break;
			default:
				break;
			}
			break;
		}
		case 29:
			GameCanvas.updatePaths();
			break;
		case 30:
			updateVertical();
			break;
		case 31:
			checkRetreat();
			break;
		case 32:
			updateStateMachine();
			break;
		case 34:
			updateCrusher();
			break;
		case 35:
			updateBlockers();
			break;
		case 36:
			updateApproachState();
			break;
		case 38:
			updateLift();
			break;
		case 39: {
			Character mark = this;
			// actionType 1 means an orb is out. When this mark's animation 1 finishes, the mark
			// drops its parent link, returns to actionType 0 and sets flag 8.
			if (actionType == 1) {
				if (mark.animator.animation == 1 && mark.animator.isFinished()) {
					mark.actionType = 0;
					mark.parent = null;
					mark.setFlag(8);
				}
			} else if (GameCanvas.bossActor != null && GameCanvas.bossActor.state == 39) {
				// The boss's body box is moved by the x and y offset of its current frame, with x
				// mirrored when the boss is flipped, so the test follows the drawn frame.
				int[] bossBox = GameCanvas.bossActor.computeScreenBounds(GameCanvas.bossActor.bodyOffsets);
				int frameDx = GameCanvas.bossActor.animator.sprite.getX(GameCanvas.bossActor.animator.animation, GameCanvas.bossActor.animator.frame);
				int frameDy = GameCanvas.bossActor.animator.sprite.getY(GameCanvas.bossActor.animator.animation, GameCanvas.bossActor.animator.frame);
				if (GameCanvas.bossActor.isFlipped()) {
					bossBox[0] -= frameDx << Config.fixedShift;
					bossBox[2] -= frameDx << Config.fixedShift;
				} else {
					bossBox[0] += frameDx << Config.fixedShift;
					bossBox[2] += frameDx << Config.fixedShift;
				}
				bossBox[1] += frameDy << Config.fixedShift;
				bossBox[3] += frameDy << Config.fixedShift;
				int[] markBox = mark.computeScreenBounds(mark.computeBounds(new int[4]));
				// Only a mark below the boss's y that overlaps the moved box spawns an orb. The
				// orb and the mark are linked as each other's parent, so each can reach the other.
				if (mark.posY > GameCanvas.bossActor.posY && overlaps(bossBox, markBox)) {
					mark.actionType = 1;
					Character orb = GameCanvas.spawnEntity(24, 29, mark.posX, mark.posY);
					orb.animator.play(12, 1);
					mark.parent = orb;
					mark.parent.parent = mark;
				}
			}
			break;
		}
		case 40: {
			Character log = this;
			switch (state) {
			case 3:
				// State 3 returns to state 0 with animation 0 once its animation finishes and
				// refills cooldown2 from attributes[7]. State 5 waits for cooldown2 to run out,
				// reduced by frameDelta, then plays animation 1 with sound 41.
				if (log.animator.isFinished()) {
					log.state = 0;
					log.animator.play(0, 1);
					log.cooldown2 = log.attributes[7];
				}
				break;
			case 5:
				if (log.cooldown2 > 0) {
					log.cooldown2 -= GameCanvas.frameDelta;
					break;
				}
				log.state = 3;
				log.animator.play(1, 1);
				GameCanvas.queueSound(41);
				break;
			default:
				break;
			}
			break;
		}
		case 41:
			// trap: while ammo holds shots, fires an effect of trapType toward fireAngle from its
			// frame corner every trapInterval ms of trapTimer
			if (ammo > 0 && trapTimer >= trapInterval) {
				trapTimer = 0;
				ammo--;
				spawnEffect(trapType, fireAngle, false);
			}
			break;
		case 49: {
			// attack hitbox; actionType selects its targets and lifetime
			Character shot = this;
			// Outside state 20, actionType chooses the target mask, the damage passed to
			// findTarget and when the hitbox ends. targetMask is shared, so it is written again
			// before every call.
			if (state != 20) {
				switch (shot.actionType) {
				case 0:
					targetMask = 99622496878684544L;
					shot.findTarget(shot.damage);
					if (shot.isOffScreen(0)) {
						shot.applyAction(-2);
						return;
					}
					break;
				case 3:
					// For actionType 3, a parent of kind 1 uses the wide mask with this hitbox's
					// own damage and ends once isOffScreen(0) holds; other parents use mask 2
					// with damage 10.
					if (shot.parent.kind == 1) {
						targetMask = 99622496878684544L;
						shot.findTarget(shot.damage);
						if (shot.isOffScreen(0)) {
							shot.applyAction(-2);
							return;
						}
						break;
					}
					targetMask = 2L;
					shot.findTarget(10);
					break;
				case 4:
					targetMask = 99622496878684544L;
					shot.findTarget(shot.damage);
					if (shot.animator.isFinished()) {
						shot.applyAction(-2);
					}
					break;
				case 5:
					targetMask = 99622496878684544L;
					shot.findTarget(100);
					if (shot.animator.isFinished()) {
						shot.applyAction(-2);
					}
					break;
				case 6:
				case 8:
				case 9:
					targetMask = 2L;
					shot.findTarget(10);
					if (shot.isOffScreen(0)) {
						shot.applyAction(-2);
						return;
					}
					break;
				case 7:
					targetMask = 2L;
					shot.findTarget(10);
					// actionType 7 runs animation 1, then loops animation 4 while cooldown2 counts
					// down, then enters state 20 with animation 5 played once.
					if (shot.state == 1 && shot.animator.isFinished()) {
						shot.state = 4;
						shot.animator.play(4, -1);
					} else if (shot.state == 4) {
						if (shot.cooldown2 > 0) {
							shot.cooldown2 -= GameCanvas.frameDelta;
						} else {
							shot.state = 20;
							shot.animator.play(5, 1);
						}
					} else if (shot.state == 20 && shot.animator.isFinished()) {
						shot.applyAction(-2);
						return;
					}
					// Copies the parent's frame, velocity and offsets on every tick so the hitbox
					// moves with its parent.
					if (shot.parent != null) {
						shot.moveSpeed = shot.parent.moveSpeed;
						shot.velX = shot.parent.velX;
						shot.velY = shot.parent.velY;
						shot.accelX = shot.parent.accelX;
						shot.accelY = shot.parent.accelY;
					}
					break;
				case 10:
					targetMask = 2L;
					shot.findTarget(15);
					break;
				case 11:
					targetMask = 2L;
					shot.findTarget(15);
					// actionType 11 clamps the hitbox to minX..maxX, or to minY..maxY when minX is
					// -1. On touching either end it stores a velocity, stops, and switches to 12
					// with a countdown of 1000.
					if (shot.bounceTimer != 0) {
						if (shot.minX != -1) {
							if (shot.posX < shot.minX) {
								shot.posX = shot.minX;
							} else if (shot.posX > shot.maxX) {
								shot.posX = shot.maxX;
							}
							if (shot.posX != shot.minX && shot.posX != shot.maxX) {
								break;
							}
							shot.savedVelX = shot.velX;
							shot.resetMotion();
							shot.bounceTimer = 1000;
							shot.actionType = 12;
							break;
						}
						if (shot.minY != -1) {
							if (shot.posY < shot.minY) {
								shot.posY = shot.minY;
							} else if (shot.posY > shot.maxY) {
								shot.posY = shot.maxY;
							}
							if (shot.posY != shot.minY && shot.posY != shot.maxY) {
								break;
							}
							shot.savedVelY = shot.velY;
							shot.resetMotion();
							shot.actionType = 12;
							shot.bounceTimer = 1000;
						}
					}
					break;
				case 12:
					// pause at the end of the track, then resume with the stored velocity
					shot.bounceTimer -= GameCanvas.frameDelta;
					if (shot.bounceTimer < 0) {
						if (shot.minX != -1) {
							shot.velX = shot.savedVelX;
						} else if (shot.minY != -1) {
							shot.velY = shot.savedVelY;
						}
						shot.bounceTimer = 0;
						shot.actionType = 11;
					}
					break;
				case 14:
					targetMask = 2L;
					shot.findTarget(10);
					if (shot.animator.isFinished()) {
						shot.applyAction(-2);
					}
					break;
				case 15:
				case 16:
					targetMask = 2L;
					shot.findTarget(10);
					break;
				default:
					break;
				}
			} else {
				// In state 20 only actionType 3 in animation 9, 5 and 1 still deal damage. For 3,
				// a parent of kind 1 uses Tables.hitPower at Camera.powerLevel; any other parent
				// shows screen effect 2 until the animation finishes. Every type then ends when
				// its animation finishes.
				if (3 == shot.actionType && shot.animator.animation == 9) {
					if (shot.parent.kind == 1) {
						targetMask = 99622496878684544L;
						shot.findTarget(Tables.hitPower[Camera.powerLevel]);
					} else {
						GameCanvas.setScreenEffect(2);
						if (shot.animator.isFinished()) {
							GameCanvas.setScreenEffect(0);
						}
					}
				} else if (5 == shot.actionType) {
					targetMask = 99622496878684544L;
					shot.findTarget(100);
				} else if (1 == shot.actionType) {
					targetMask = 2L;
					shot.findTarget(10);
				}
				if (shot.animator.isFinished()) {
					shot.applyAction(-2);
				}
			}
			// Whatever happened above, the hitbox also calls applyAction(-2) once isOffScreen
			// holds, with 120 when it has no parent and 480 when it has one.
			if (shot.isOffScreen(shot.parent == null ? 120 : 480)) {
				shot.applyAction(-2);
			}
			break;
		}
		case 50: {
			Character link = this;
			// When the animation ends, a parent of kind 11 is cast to Grabber and its grabbed
			// reference is cleared before this link calls applyAction(-2).
			if (this.animator.isFinished()) {
				if (link.parent != null && link.parent.kind == 11) {
					((Grabber) link.parent).grabbed = null;
				}
				link.applyAction(-2);
			}
			break;
		}
		case 52:
			updateMashCounter();
			break;
		case 55:
			checkRelease();
			break;
		case 58:
			updateGauge();
			break;
		case 59:
			triggerAlarm();
			break;
		default:
			break;
		}
	}

/**
 * Actors hold a level object's fixed-point position, velocity, flag bits and animation Cursor, and
 * are kept in five static doubly linked lists, one per layer, with layerHeads[i] as head,
 * nextInList/layerPrev as links and layerMask recording membership. setup copies a short attribute
 * record into fields and builds the Cursor through createDrawable. activate sets the active bit
 * and links the actor into layer 3, and deactivate reverses that. Each tick, updateSprites walks
 * layer 3 to integrate gravity and velocity, resolve collisions and advance fades,
 * updateLayerThree ticks animators, and renderLayerFour renders layer 4. createChild spawns kind-49
 * entities at this actor and launches them at an angle through setVelocityToward.
 */

    /**
     * Ticks only actors that own an animator; actors whose createDrawable found no sprite, and
     * kind 29, are skipped.
     */
    static void updateLayerThree(int tick) {
        Character s = layerHeads[3];

        while (s != null) {
            // The successor is read before the actor is processed so the walk continues even if
            // processing unlinks the current actor.
            Character sn = s.nextInList[3];

            if (s.animator != null) {
                s.advanceAnimation();
            }
            s = sn;
        }

    }

    /**
     * Per-tick motion pass over layer 3: input for the player, then gravity and velocity
     * integration, collision resolution, position and state updates, and finally fade stepping for
     * every listed actor.
     */
    static void updateSprites(int tick) {
        if (!GameCanvas.compactLayout) {
            GameCanvas.player.updateInput();
        }
        Character s = layerHeads[3];

        while (s != null) {
            Character sn = s.nextInList[3];

            // Bit 0x40000000 suppresses all movement; bit 0x2000000 is the one activate sets, so
            // only activated actors move.
            if ((s.flags & 0x40000000) == 0) {
                if ((s.flags & 0x2000000) != 0) {
                    // While the camera is locked, only kind 49 (the entities createChild spawns)
                    // keep moving, plus kind 6 in compact layout.
                    if (!GameCanvas.cameraLocked
                            || s.kind == 49
                            || (GameCanvas.compactLayout && s.kind == 6)) {
                        // age acts as a threshold: below 10000 the actor integrates and updates
                        // its position, below 200 it also resolves collisions, and below 10001 it
                        // still updates state.
                        if (s.age < 10000) {
                            Character sprite = s;


                            // Flag 2048 skips integration entirely, and it also blocks the
                            // collision pass below.
                            if (!(sprite.hasFlag2(2048))) {

                                int gravity = Drawable.gravity;
                                // With flag 4096 the chosen gravity becomes the vertical
                                // acceleration; the player uses its own gravity, which is zeroed
                                // along with velocity and posY while grounded in compact layout.
                                if (sprite.hasFlag2(4096)) {
                                    switch (sprite.kind) {
                                        case 1:
                                            gravity = Drawable.playerGravity;
                                            if (GameCanvas.compactLayout
                                                    && GameCanvas.player.isGrounded()) {
                                                gravity = 0;
                                                sprite.velY = 0;
                                                sprite.posY = 0;
                                            }
                                            sprite.clearFlag(8192);

                                            break;
                                    }
                                    sprite.accelY = gravity;
                                }
                                // Checked after the 4096 branch, so flag 1048576 overrides it and
                                // reverses gravity.
                                if (sprite.hasFlag2(1048576)) {
                                    sprite.accelY = -gravity;
                                }

                                if (sprite.kind != 1) {
                                    if (sprite.accelX != 0) {
                                        sprite.accelerateX(sprite.accelX);
                                        // Displacement is v·t plus a·t²/2; the squared delta times
                                        // acceleration is halved and then divided by 1000 twice.
                                        // Example: frameDelta 50 and accelX 4000 give 50·50·4000
                                        // = 10,000,000, halved to 5,000,000, then 5.
                                        sprite.stepX = GameCanvas.mulFixed(sprite.velX, GameCanvas.frameStep) + (GameCanvas.frameDelta * GameCanvas.frameDelta
                                                * sprite.accelX >> 1) / 1000 / 1000;
                                    } else {
                                        sprite.stepX = GameCanvas.mulFixed(sprite.velX, GameCanvas.frameStep);
                                    }
                                    if (sprite.hasFlag2(32768)) {
                                        sprite.stepX += computeOffset(sprite.driftVelX, sprite.driftAccelX);
                                    }
                                    if (sprite.accelY != 0) {
                                        sprite.accelerateY(sprite.accelY);
                                        sprite.stepY = GameCanvas.mulFixed(sprite.velY, GameCanvas.frameStep) + (GameCanvas.frameDelta * GameCanvas.frameDelta
                                                * sprite.accelY >> 1) / 1000 / 1000;
                                    } else {
                                        sprite.stepY = GameCanvas.mulFixed(sprite.velY, GameCanvas.frameStep);
                                    }
                                } else {
                                    // The player's motion is computed by the player object rather
                                    // than by the generic integration above.
                                    GameCanvas.player.updatePlayerMotion();
                                }

                                // Flag 256 adds only the change in offset: the new offset, shifted
                                // to fixed point, minus the stored activeCount or offsetY.
                                if (sprite.hasFlag2(256)) {
                                    sprite.stepX += (sprite.getOffsetX() << Config.fixedShift) - sprite.activeCount;
                                    sprite.stepY += (sprite.getOffsetY() << Config.fixedShift) - sprite.offsetY;
                                }
                                // Applies the stepX/stepY displacement computed above.
                                sprite.sweepBounds();
                            }
                        }

                        if (s.hasFlag2(17408) && !s.hasFlag2(2048)
                                && s.age < 200) {
                            // Keeps the bounding box from before resolution in bestBounds, so it can
                            // be compared with the resolved box.
                            System.arraycopy(s.boundingBox, 0,
                                    bestBounds, 0,
                                    s.boundingBox.length);

                            s.resetMoveState();
                            // Counts resolution passes; the loop repeats while resolveCollisions
                            // reports that something was moved.
                            resolvePasses = 0;
                            // repeat until no collision is left to resolve
                            do {
                                s.updateTargets();
                                boolean moved = s.resolveCollisions();


                                resolvePasses++;
                                if (!moved) {
                                    break;
                                }
                            } while (true);
                        }
                        if (s.age < 10000) {
                            s.updatePosition();
                        }
                        if (s.age < 10001) {
                            s.updateState();
                        }
                    }
                }
            }
            // Fading is stepped for every listed actor, including ones skipped by the movement
            // checks above.
            Character fading = s;

            if (s.fadeActive) {
                fading.fadeTimer--;
                fading.fadeAlpha += fading.fadeStep;
                // Example: a fade-out starts at alpha 255 with step -15, reaches 0 after 17 ticks,
                // and ends on the 18th tick when alpha goes to -15.
                if (fading.fadeAlpha < 0 || fading.fadeAlpha > 255) {
                    fading.fadeActive = false;
                    fading.fadeTimer = 0;
                }
            }
            s = sn;
        }

        // Runs once per pass, after every actor has moved.
        if (GameCanvas.spriteSets[12] != null) {
            clearIfNoneLeft();
        }
    }

    /**
     * Renders layer 4 in list order, which addToLayer keeps sorted by ascending health. Flag 8
     * hides an actor (an action row's animation -2, or removal through state -2).
     */
    static void renderLayerFour(int tick) {
        Character s = layerHeads[4];
        do {
            if (s == null) {
                break;
            }

            if ((s.flags & 8) == 0) {
                s.render();
            }

            s = s.nextInList[4];
        } while (true);
    }

    /**
     * Empties all five layer lists.
     */
    static void clearAllLayers() {
        for (int i = 0; i < 5; i++) {
            clearLayer(i);
        }
    }

    /**
     * Unlinking the head moves layerHeads[layer] to the next actor, so the loop ends when the list is
     * empty, and each removed actor has its links and mask bit cleared.
     */
    static void clearLayer(int layer) {
        while (layerHeads[layer] != null) {
            layerHeads[layer].removeFromLayer(layer);
        }
    }

    /**
     * Inserts c before the first actor that does not compare lower: by health in layer 4, by age
     * in layer 3, and at the tail elsewhere. Example: ages [5, 10] with c.age 7 give [5, 7, 10];
     * with an equal age, c goes before the existing actor. c must not already be in this list,
     * because it is linked in without being removed first.
     */
    static void addToLayer(Character c, int layer) {
        c.layerMask |= 1 << layer;


        Character prev = null;
        Character sn;
        for (sn = layerHeads[layer]; sn != null; sn = sn.nextInList[layer]) {
            boolean goesAfter = false;
            switch (layer) {
                case 4:
                    goesAfter = c.getDrawOrder() > sn.getDrawOrder();
                    break;

                case 3:
                    goesAfter = c.age > sn.age;
                    break;

                default:
                    goesAfter = true;
                    break;
            }
            if (!goesAfter) {
                break;
            }

            prev = sn;
        }

        // Both neighbours are patched, so forward and backward traversal stay consistent.
        c.layerPrev[layer] = prev;
        c.nextInList[layer] = sn;
        if (prev == null) {
            layerHeads[layer] = c;
        } else {
            prev.nextInList[layer] = c;
        }
        if (sn != null) {
            sn.layerPrev[layer] = c;
        }
    }

    /**
     * Valid only while the actor is linked into this layer; removeFromAllLayers checks layerMask
     * for that reason.
     */
    private void removeFromLayer(int layer) {
        // A null predecessor means this actor is the head, so the head pointer moves to its
        // successor.
        if (layerPrev[layer] != null) {
            layerPrev[layer].nextInList[layer] = nextInList[layer];
        } else {
            layerHeads[layer] = nextInList[layer];
        }
        if (nextInList[layer] != null) {
            nextInList[layer].layerPrev[layer] = layerPrev[layer];
        }


        layerMask &= ~(1 << layer);
        nextInList[layer] = null;
        layerPrev[layer] = null;
    }

    final void removeFromAllLayers() {
        for (int i = 0; i < 5; i++) {
            if ((layerMask >> i & 1) != 0) {
                removeFromLayer(i);
            }
        }
    }

    /**
     * Matches on id, which setup loads from attributes[1], scanning layer 1 only; returns null
     * when no actor matches.
     */
    static final Character findById(int id, int flags) {
        Character result = null;
        for (Character c = layerHeads[1]; c != null; c = c.nextInList[1]) {
            if (c.id == id) {
                result = c;
                break;
            }
        }

        return result;
    }

    /**
     * Attribute record layout: [1] id, [2] and [3] position in whole units shifted to fixed
     * point, [4] flags, [5] orientation, [6] starting animation, and [7] onward kind-specific
     * values.
     */
    public final void setup(int kind, short[] attributes) {
        this.kind = kind;
        this.attributes = attributes;
        id = attributes[1];
        posX = this.attributes[2] << Config.fixedShift;
        posY = this.attributes[3] << Config.fixedShift;
        flags = this.attributes[4];
        orientation = this.attributes[5];
        angle = 0;
        // In compact layout the vertical coordinate goes into baseY and posY starts from zero.
        if (GameCanvas.compactLayout) {
            baseY = this.attributes[3];
            posY = 0;
        }
        activeCount = 0;
        offsetY = 0;
        // Runs after the position is set, because the Cursor is built from posX and posY.
        createDrawable();
        switch (this.kind) {
            case 1:
                if (GameCanvas.compactLayout) {
                    GameCanvas.startDepth = 0;
                    baseY = GameCanvas.toPixels(GameCanvas.startDepth - Drawable.playerBaseOffset);
                    collisionRadius = 16 << Config.fixedShift;
                } else {
                    GameCanvas.startDepth = baseY;
                    collisionRadius = 18 << Config.fixedShift;
                }
                // attributes[7] picks the player variant: 0 registers when the alternate character
                // is off, and 1 registers when it is on or flag 0x20 is clear.
                if (this.attributes[7] == 0 && !GameCanvas.altCharacter
                        || this.attributes[7] == 1 && (GameCanvas.altCharacter || (flags & 0x20) == 0)) {
                    GameCanvas.registerPlayer(this, true);
                }
                tapKey = -1;
                tapTime = 0;
                tapRepeated = false;
                return;
            case 14:
                spawnY = posY;
                actionState = 3;
                return;
            case 19:
                if (GameCanvas.compactLayout) {
                    collisionRadius = 16 << Config.fixedShift;
                    return;
                }
                break;
            case 23:
                attackMode = attributes[8];
                attackStep = attributes[9];
                return;
            case 25:
                spawnY = posY;
                if (this.attributes[7] == 10) {
                    actionState = 2;
                } else {
                    // Example: attributes[7] of 7 gives actionState 1, 8 gives 2, and 10 is mapped to
                    // 2 explicitly.
                    actionState = this.attributes[7] - 6;
                }
                facing2 = this.attributes[8];
                return;
            case 26:
                direction = attributes[8];
                flightPattern = attributes[9];
                collisionRadius = 16 << Config.fixedShift;
                // Only patterns 1 and 2 set a speed; pattern 0 and unknown patterns leave
                // flightSpeed at 0.
                switch (flightPattern) {
                    case 0:
                        return;
                    case 1:
                        flightSpeed = GameCanvas.toPixels(Drawable.speedSlow);
                        return;
                    case 2:
                        flightSpeed = GameCanvas.toPixels(Drawable.speedFast);
                        break;
                    default:
                        break;
                }
                return;
            // createDrawable built no Cursor for kind 29; the frame is looked up from the record,
            // and flags and orientation are zeroed in both the fields and the record, so later
            // readers of the record also see zero.
            case 29:
                frame = GameCanvas.lookupFrame(this.attributes, 2);
                posX = this.attributes[2] << Config.fixedShift;
                posY = this.attributes[3] << Config.fixedShift;
                flags = 0;
                orientation = 0;
                this.attributes[4] = 0;
                this.attributes[5] = 0;
                return;
            case 30:
                if (GameCanvas.compactLayout) {
                    baseY = GameCanvas.toPixels(GameCanvas.startDepth - Drawable.followerBaseOffset);
                    collisionRadius = 16 << Config.fixedShift;
                    return;
                }
                break;
            case 38:
                liftDivisor = this.attributes[7];
                liftRange = this.attributes[8] << Config.fixedShift;
                return;
            case 41:
                // The range rectangle is stored as edges: the left edge plus the width gives the
                // right edge, and the top plus the height gives the bottom.
                trapInterval = this.attributes[10];
                rangeLeft = this.attributes[11];
                rangeRight = this.attributes[11] + this.attributes[13];
                rangeTop = this.attributes[12];
                rangeBottom = this.attributes[12] + this.attributes[14];
                ammo = hits = this.attributes[15];
                trapType = this.attributes[8];
                // orientation 0/4/2/6 maps to 0/90/180/270 degrees
                if (orientation == 0) {
                    fireAngle = 0;
                    return;
                }
                if (orientation == 4) {
                    fireAngle = 90;
                    return;
                }
                if (orientation == 2) {
                    fireAngle = 180;
                    return;
                }
                if (orientation == 6) {
                    fireAngle = 270;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the sprite-table index from the kind, loads that sprite into a new Cursor and returns
     * the sprite, or null when the index is negative or the slot is empty.
     */
    final Sprite createDrawable() {
        Sprite sprite = null;

        int spriteIndex = GameCanvas.lookupTable(kind, 0);
        if (kind == 20) {
            spriteIndex += attributes[7];
        }
        if (kind == 28) {
            spriteIndex = 26;
        }

        if (kind == 1
                && attributes[7] == 1) {
            spriteIndex = GameCanvas.lookupTable(11, 0);
        }

        if (spriteIndex >= 0) {
            sprite = GameCanvas.spriteSets[spriteIndex];
            // Marks index spriteIndex in a 64-bit mask; Java uses only the low six bits of the shift count,
            // so indices 64 and above reuse earlier bits.
            GameCanvas.usedSpriteSets |= 1L << spriteIndex;
        }
        if (sprite != null && kind != 29) {
            animator = new Cursor(
                    sprite,
                    GameCanvas.toPixels(posX),
                    GameCanvas.toPixels(posY));
            // Only the low three bits of the flags word select the facing.
            animator.orient = attributes[4] & 0x7;

            if (kind == 23) {
                hitCounter = new Tracker(false);
            }
            // Short attribute records carry no starting animation, so the default is kept.
            if (attributes.length > 6
                    && animator != null) {
                animator.play(attributes[6], -1);
            }
        }
        return sprite;
    }

    /**
     * Unlinks an active or 0x80-flagged actor from layer 3 after sending message 7. Kind 3 with
     * attributes[8] equal to 2 stays listed and keeps its active bit. permanent true additionally marks
     * the actor with 0x4000000, sends message 8 and removes it from GameCanvas when the sign bit
     * is set.
     */
    final void deactivate(boolean permanent) {
        if ((flags & 0x2000000) != 0
                || (flags & 0x80) != 0) {
            onMessage(this, 7, 0, 0, 0);
            if (kind != 3
                    || attributes[8] != 2
                    || (flags & 0x2000000) == 0
                    && (flags & 0x80) == 0) {
                removeFromLayer(3);
            }

        }
        if (permanent) {
            flags |= 0x4000000;
            flags &= 0xffffff7f;
            onMessage(this, 8, 0, 0, 0);
            if ((flags & 0x80000000) != 0) {
                GameCanvas.removeActor(this);
            }

        }
        if (kind != 3
                || attributes[8] != 2
                || (flags & 0x2000000) == 0) {
            flags &= 0xfdffffff;
        }
        // Kind 39 also drops its parent link and returns to animation 0, which requires an
        // animator.
        if (kind == 39) {
            actionType = 0;
            parent = null;
            clearFlag(8);
            animator.play(0, -1);
        }
    }

    /**
     * Screen position is world position minus the camera, less the stored offsets when flag 256 is
     * set; the result goes to both the Cursor and screenAnchorX/screenAnchorY.
     */
    public final void updateScreenPosition() {
        int x = GameCanvas.toPixels(posX)
                - GameCanvas.viewX;
        int y = GameCanvas.toPixels(posY)
                - GameCanvas.viewY;

        if (hasFlag2(256)) {
            x -= GameCanvas.toPixels(activeCount);
            y -= GameCanvas.toPixels(offsetY);
        }
        animator.x = x;
        animator.y = y;
        screenAnchorX = x;
        screenAnchorY = y;
    }

    /**
     * Fades run 16 ticks of fadeTimer, stepping alpha by 15 from 255 down for a fade-out or from 0
     * up for a fade-in.
     */
    public final void startFade(int delay, boolean fadeOut) {
        fadeTimer = 16;
        if (fadeOut) {
            fadeStep = -15;
            fadeAlpha = 255;
        } else {
            fadeStep = 15;
            fadeAlpha = 0;
        }
        fadeActive = true;
    }

    public final void stopFade() {
        fadeActive = false;
        fadeTimer = 0;
        fadeAlpha = 0;
    }

    /**
     * True once fadeTimer reaches 0. With the 16-tick timer this happens two ticks before a full
     * fade-out stops stepping alpha.
     */
    public final boolean isFadeFinished() {
        if (fadeActive && fadeTimer > 0) {
            return false;
        }
        return true;
    }

    /**
     * Inverse of updateScreenPosition: shifts the last screen anchor up-left with a floor of 120
     * and 160, then rebuilds the fixed-point world position. Example: screenAnchorX 130 with shift 20
     * gives 110, which is clamped to 120.
     */
    public final void applyOffset(int unusedX, int unusedY, int shift) {
        screenAnchorX -= shift;
        if (screenAnchorX <= 120) {
            screenAnchorX = 120;
        }
        screenAnchorY -= shift;
        if (screenAnchorY <= 160) {
            screenAnchorY = 160;
        }
        int ox = screenAnchorX;
        int oy = screenAnchorY;
        if (hasFlag2(256)) {
            ox += GameCanvas.toPixels(activeCount);
            oy += GameCanvas.toPixels(offsetY);
        }
        posX = (ox + GameCanvas.viewX) << Config.fixedShift;
        posY = (oy + GameCanvas.viewY) << Config.fixedShift;
    }

    /**
     * In compact layout y becomes baseY and posY is left unchanged.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        if (GameCanvas.compactLayout) {
            baseY = y;
        } else {
            posY = y;
        }
    }

    /**
     * x is the other actor's x plus the midpoint of this actor's bodyOffsets[0] and [2], since +
     * binds before >>. y is the other actor's bodyOffsets[3], or the midpoint of [1] and [3] when
     * centerY is set. Example: -40 and 0 give -20.
     */
    public final void attachTo(Character other, boolean flagA, boolean flagB, boolean centerY) {
        int y = other.bodyOffsets[3];
        if (centerY) {
            y = other.bodyOffsets[1]
                    + other.bodyOffsets[3] >> 1;
        }

        posX = other.posX
                + (bodyOffsets[0]
                + bodyOffsets[2] >> 1);
        posY = other.posY + y;
    }


    /**
     * Runs only when neither 0x2000000 (active) nor 0x8000000 is set, which keeps an actor from
     * being linked into layer 3 twice. Clears the 0x4000000 mark that deactivate(true) sets.
     */
    final void activate() {
        if ((flags & 0xa000000) == 0) {
            flags |= 0x2000000;
            flags &= 0xfbffffff;

            addToLayer(this, 3);
            // Flag 0x400 clears bit 0x20 on activation.
            if ((flags & 0x400) != 0
                    && (this instanceof Character)) {
                flags &= 0xffffffdf;
            }
            onMessage(this, 6, 0, 0, 0);

            if (kind == 11
                    && GameCanvas.currentLevel != 0) {
                setFlag(128);
            }
            // These kinds, and kind 11 outside level 0, get flag 128 on activation, which makes
            // deactivate send message 7 even after the active bit is gone.
            if (kind == 3
                    || kind == 33
                    || kind == 45
                    || kind == 48
                    || (kind == 21
                    && attributes[11] == 11)
                    || kind == 58
                    || kind == 59) {
                setFlag(128);
            }
        }
    }

    /**
     * Types 10 to 12 get spriteSet 5, all others 25. The origin is offset by the first corner of the
     * transformed box, and nothing spawns when that box has zero width.
     */
    public final void spawnEffect(int type, int degrees, boolean flip) {
        int spriteSet;
        switch (type) {
            case 10:
            case 11:
            case 12:
                spriteSet = 5;
                break;

            default:
                spriteSet = 25;
                break;
        }
        int px = posX;
        int py = posY;
        if (animator != null) {
            transformCopy(bestBounds);


            if (bestBounds != null) {
                if (bestBounds[0] == bestBounds[2]) {
                    return;
                }


                if (type == 11) {
                    clickCount++;
                }
                px += bestBounds[0];
                py += bestBounds[1];
            }
        }

        createChild(type, spriteSet, 0, degrees, degrees, px, py, false, GameCanvas.player, Drawable.effectSpeed);
    }

    /**
     * Always spawns type 14 with subtype 29, animation 9 and zero speed, from the same box-offset
     * origin as spawnEffect.
     */
    public final void spawnParticle(int type, int speed, boolean flip, int offsetA, int offsetB, int colour) {
        int px = posX;
        int py = posY;
        if (animator != null) {
            transformCopy(bestBounds);


            if (bestBounds != null) {
                px += bestBounds[0];
                py += bestBounds[1];
            }
        }
        createChild(14, 29, 9, 0, 0, px, py, false, GameCanvas.player, 0);
    }

    /**
     * Every branch spawns an entity of kind 49 with the given spriteSet. Type 10 also queues sound
     * 47, and type 11 starts with bounceTimer 1000 and all four limits at -1.
     */
    public final Character createChild(int type, int spriteSet, int animation, int fromDegrees, int toDegrees,
                                   int childX, int childY, boolean flip, Character owner, int speed) {
        Character child;


        if (type == 10) {
            child = GameCanvas.spawnEntity(49, spriteSet, 0, 0);
            GameCanvas.queueSound(47);

        } else if (type == 11) {
            child = GameCanvas.spawnEntity(49, spriteSet, 0, 0);
            child.bounceTimer = 1000;
            child.minX = -1;
            child.maxX = -1;
            child.minY = -1;
            child.maxY = -1;
        } else {
            child = GameCanvas.spawnEntity(49, spriteSet, 0, 0);

        }


        child.actionType = type;


        // flip toggles this actor's facing only long enough for the child to copy the reversed
        // facing; it is toggled back after the child is set up.
        if (flip) {
            if (isFlipped()) {
                setFlipped(false);
            } else {
                setFlipped(true);
            }
        }
        if (isFlipped()) {
            child.setFlipped(true);
        } else {
            child.setFlipped(false);
        }


        child.setPosition(childX, childY);
        // The child stores its spawn point in spawnX/spawnY and the owner's position in
        // ammo2/barY.
        child.spawnX = childX;
        child.spawnY = childY;
        child.ammo2 = owner.posX;
        child.barY = owner.posY;

        boolean flipped = isFlipped();
        // Type 1 always launches unreversed, whatever this actor's facing.
        if (type == 1) {
            flipped = false;
        }
        child.setVelocityToward(flipped, fromDegrees, toDegrees, speed);


        child.parent = this;


        if (flip) {
            if (isFlipped()) {
                setFlipped(false);
            } else {
                setFlipped(true);
            }
        }


        switch (type) {
            case 9:
                child.priority = 80;
                break;
            case 10:
                child.animator.variant = lastAction;
                break;


            case 11:
                child.animator.variant = lastAction;


                // Type 11 gets horizontal limits when facing 0 or 180 and vertical limits when
                // facing 90 or 270, each measured from the spawn point; the other pair stays -1.
                if (fireAngle == 0 || fireAngle == 180) {
                    child.minX = child.spawnX + (rangeLeft << Config.fixedShift);
                    child.maxX = child.spawnX + (rangeRight << Config.fixedShift);

                } else if (fireAngle == 90 || fireAngle == 270) {
                    child.minY = child.spawnY + (rangeTop << Config.fixedShift);
                    child.maxY = child.spawnY + (rangeBottom << Config.fixedShift);
                }
                break;

            case 12:
                child.animator.variant = lastAction;

                break;
        }


        // Types 7 and 14 play their animation with count 1; all others pass -1.
        if (type != 7
                && type != 14) {
            child.animator.play(animation, -1);
        } else {
            child.animator.play(animation, 1);
        }

        child.updateClip();

        return child;
    }

    /**
     * Chooses an angle in degrees from from..to, wraps negative values by adding 360, and converts
     * to a 256-step circle. Example: 90 degrees gives (90<<8)/360 = 64. velX uses cosFixed of
     * that step (its x part) and velY the negated y part, each scaled by speed/256; reversed
     * mirrors velX.
     */
    public final void setVelocityToward(boolean reversed, int from, int to, int speed) {
        int degrees;
        if (to == from) {
            degrees = to;
        } else {
            degrees = GameCanvas.randomRange(from, to);
        }


        if (degrees < 0) {
            degrees += 360;
        }

        int turnAngle = degrees * GameCanvas.fixedScale / 360;
        velX = GameCanvas.cosFixed(turnAngle) * speed / 256;


        velY = -GameCanvas.cosFixed(GameCanvas.angle90 - turnAngle) * speed / 256;
        if (reversed) {
            velX = -velX;
        }

    }

/**
 * Runs a per-actor state machine driven by rows of GameCanvas.actionTables[actionTable], where column 0
 * holds a state code, 1 an animation, 2 a duration, 3 a speed and 4 a follow-up code. setAction
 * finds the row for a new state and stores its index in actionRow. tick advances timers and, once
 * the row's duration passes or the animator finishes, calls applyAction with the
 * pendingAction code or the row's follow-up. applyAction picks an animation through playStateAnimation
 * and removes the actor when the state becomes -2. Actors are chained into five static lists
 * through layerHeads[] and nextInList, which findTarget walks to deliver hits.
 */

    /**
     * Called once per frame: advances the timers, then decides whether the current row has ended
     * and, if so, applies the next action code.
     */
    public final void tick() {
        boolean finished = false;
        // A frameInterval of 1000 selects the constant Drawable2.fixedStep, so timers advance by a
        // fixed amount; any other value uses the measured GameCanvas.frameDelta.
        if (Config.frameInterval == 1000) {
            this.delay += Drawable2.fixedStep;
            this.trapTimer += Drawable2.fixedStep;
            this.maxHealth += Drawable2.fixedStep;
            this.spawnTimer += Drawable2.fixedStep;
            this.deltaY += Drawable2.fixedStep;
        } else {
            this.delay += GameCanvas.frameDelta;
            this.trapTimer += GameCanvas.frameDelta;
            this.maxHealth += GameCanvas.frameDelta;
            this.spawnTimer += GameCanvas.frameDelta;
            this.deltaY += GameCanvas.frameDelta;
        }

        // Rows with a positive duration end on the timer, for example a duration of 300 with a 50
        // ms delta ends on the sixth tick; rows with duration 0 or below, or actors without a row,
        // end when the animator reports it is finished.
        if (this.actionRow != -1 && this.actionColumn(2) > 0) {
            if (this.delay >= this.actionColumn(2)) {
                finished = true;
            }
        } else if (this.animator != null && this.animator.isFinished()) {
            finished = true;
        }

        // A pendingAction code takes priority over the row's follow-up column; a follow-up of
        // -1 means the row simply holds its last state.
        if (finished && this.pendingAction != -1) {
            this.applyAction(this.pendingAction);
        } else if (finished && this.actionRow != -1 && this.actionColumn(4) != -1) {
            this.applyAction(this.actionColumn(4));
        }
    }

    /**
     * Reads one column of the current action row; needs actionTable and actionRow both valid, since
     * -1 in either gives an out-of-range array index.
     */
    final int actionColumn(int index) {
        return GameCanvas.actionTables[this.actionTable][this.actionRow][index];
    }

    /**
     * Enters a new action: for kind 1 it first updates shared player flags, records and the
     * overlay, then sets the state via setAction, picks an animation from the row and removes the
     * actor when the new state is -2.
     */
    final void applyAction(int code) {
        if (this.kind == 1) {
            // Walk codes set this flag bit; the next check clears it again for every other code
            // except code 3 arriving while the state is 2, which also keeps the anchor values.
            if (isWalkCode(code)) {
                this.setFlag(2097152);
            }

            if (!isWalkCode(code) && (code != 3 || this.state != 2)) {
                this.clearFlag(2097152);
                this.ledgeTop = 0;
                this.ledgeBottom = 0;
            }

            // Only code 134 keeps the 4194304 flag bit; any other code clears it.
            if (code != 134) {
                this.clearFlag(4194304);
            }

            // Code 101, walk codes and code 3 (unless the current state is 119) store the actor's
            // y position in the shared lastAction value.
            if (code == 3 && this.state != 119 || code == 101 || isWalkCode(code)) {
                GameCanvas.player.lastAction = this.posY;
            }

            // Runs only when pathCells entry pathCell + 3 of the player is 3; the overlay cursor
            // is created on first use and reused afterwards.
            if (this.onPath && this.kind == 1 && GameCanvas.pathCells[GameCanvas.player.pathCell + 3] == 3) {
                if (Camera.cursor == null) {
                    Camera.cursor = new Cursor(GameCanvas.spriteSets[24], 0, 0);
                }

                // The overlay is restarted only once its previous run has finished, so repeated
                // actions while it plays do not restart it or repeat the sound.
                if (Camera.cursor.isFinished()) {
                    GameCanvas.player.overlayX = GameCanvas.toPixels(GameCanvas.pathNodes[GameCanvas.player.pathNode + 4]);
                    GameCanvas.player.overlayY = GameCanvas.toPixels(GameCanvas.pathNodes[GameCanvas.player.pathNode + 5]);
                    Camera.cursor.play(0, 1);
                    // Sound 42 is skipped whenever either the incoming code or the current state
                    // is 113 or 121.
                    if (code != 113 && code != 121 && this.state != 113 && this.state != 121) {
                        GameCanvas.queueSound(42);
                    }
                }
            }

            // While the player is attacking, every kind 9 actor in list 1 that is playing
            // animation 10 and whose screen box overlaps the player's box switches to animation
            // 12.
            if (!GameCanvas.compactLayout && GameCanvas.player.isAttacking() && this.kind == 1) {
                Character other = layerHeads[1];
                GameCanvas.player.updateClip();

                while (other != null) {
                    if (other.kind == 9 && other.animator.animation == 10) {
                        int[] box = other.boundingBox;
                        other.transformCopy(box);
                        if (overlaps(other.computeScreenBounds(box), GameCanvas.player.boundingBox)) {
                            other.animator.play(12, 1);
                        }
                    }

                    // Advances along list 1 through the same index of nextInList that layerHeads[1]
                    // roots.
                    other = other.nextInList[1];
                }
            }
        }

        // Cleared first because setAction would otherwise replace code with this pending value.
        this.pendingAction = -1;
        this.setAction(code);
        // With no row for the new state, no animation is chosen here and the animator keeps
        // whatever it was playing.
        if (this.actionRow != -1) {
            int animation = this.actionColumn(1);
            // After setAction, prevState holds the previous state, so this plays animation 22 when a
            // kind 1 actor enters state 5 straight from an air state.
            if (this.kind == 1 && isAirCode(this.prevState) && this.state == 5) {
                animation = 22;
            }

            byte loopMode;
            // Loop mode 1 goes to rows with a negative duration and to rows with duration 0 and a
            // follow-up, which are the rows tick ends on animator.isFinished; every other row gets
            // -1.
            if (this.actionColumn(2) == 0 && this.actionColumn(4) != -1 || this.actionColumn(2) < 0) {
                loopMode = 1;
            } else {
                loopMode = -1;
            }

            // Animation -2 sets flags bit 8 without playing anything; while bit 8 is clear, -3 and
            // -4 also play nothing; every other case reaches playStateAnimation.
            if (animation == -2) {
                this.flags |= 8;
            } else if ((this.flags & 8) == 0 || animation == -1) {
                if (animation == -3) {
                    this.flags &= -9;
                } else if (animation != -4) {
                    this.playStateAnimation(animation, loopMode);
                }
            } else {
                this.playStateAnimation(animation, loopMode);
            }
        }

        // State -2 means removal; deactivate(true) runs whether or not the state had a table row.
        if (this.state == -2) {
            if (this.actionRow == -1) {
                this.flags |= 8;
                // These kinds, and kind 33 with action 3, give back one unit of their parent's
                // attackCount, which is clamped so it never goes below 0.
                if (this.kind == 14 || this.kind == 25 || this.kind == 54 || this.kind == 16 ||
                        this.kind == 33 && this.action == 3) {
                    if (this.parent != null) {
                        this.parent.attackCount--;
                        if (this.parent.attackCount < 0) {
                            this.parent.attackCount = 0;
                        }
                    }
                }
            }

            this.deactivate(true);
        }
    }

    /**
     * Tests the current state against the same six walk codes that isWalkCode checks for an
     * arbitrary code.
     */
    public final boolean isWalkState() {
        return this.state == 131 || this.state == 132 || this.state == 133 || this.state == 134 || this.state == 136 || this.state == 128;
    }

    /**
     * Static form of isWalkState, used on codes that have not yet been applied, as in applyAction.
     */
    public static boolean isWalkCode(int code) {
        return code == 131 || code == 132 || code == 133 || code == 134 || code == 136 || code == 128;
    }

    public final boolean isInAir() {
        return isAirCode(this.state);
    }

    /**
     * Codes 2, 3 and 135 count as air states; applyAction tests prevState against them and isInAir
     * tests the current state.
     */
    public static boolean isAirCode(int code) {
        return code == 2 || code == 3 || code == 135;
    }

    /**
     * True for states 115, 116, 117, 123, 124, 125 and 141; the state is read once into a local.
     */
    public final boolean isKneelState() {
        int current = this.state;
        return current == 123 || current == 125 || current == 124 || current == 115 || current == 116 || current == 117 || current == 141;
    }

    /**
     * Maps an animation request to the animation actually played: kind 1 picks a variant from
     * state, aimDirection and animSet, kind 25 shifts by facing2, and every other kind plays the
     * request unchanged.
     */
    private void playStateAnimation(int action, int loopMode) {
        // With flag2 bit 256, replaying the current animation keeps the present offsets in
        // fixed-point form, while a different animation resets both to 0; this runs before
        // anything is played.
        if (this.hasFlag2(256)) {
            if (action != this.animator.animation) {
                this.activeCount = 0;
                this.offsetY = 0;
            } else {
                this.activeCount = this.getOffsetX() << Config.fixedShift;
                this.offsetY = this.getOffsetY() << Config.fixedShift;
            }
        }

        if (this.kind == 1) {
            if (this.kind == 1 && !debugEnabled) {
                // Outside debug mode, aimDirection values above 5 fall back to 3 except in states 119,
                // 115, 116, 136, 113 and 120, and state 113 is then clamped as well, so 6 survives
                // only in the remaining listed states.
                if (this.aimDirection > 5 && this.state != 119 && this.state != 115 && this.state != 116 &&
                        this.state != 136 && this.state != 113 && this.state != 120) {
                    this.aimDirection = 3;
                }

                if (this.aimDirection > 5 && this.state == 113) {
                    this.aimDirection = 3;
                }
            }

            // State 113 uses the 95 to 98 set when animSet is 1 and the 39 to 43 set otherwise.
            if (this.state == 113) {
                // With animSet 1, aimDirection 3 plays 95, 1 or 2 play 96, 4 or 5 play 98, and any
                // other value plays 97 - aimDirection, so 0 gives 97.
                if (this.animSet == 1) {
                    if (this.aimDirection == 3) {
                        this.animator.play(95, loopMode);
                    } else {
                        // Both 1 and 2 share animation 96 here.
                        if (this.aimDirection != 2 && this.aimDirection != 1) {
                            if (this.aimDirection == 4 || this.aimDirection == 5) {
                                this.animator.play(98, loopMode);
                            } else {
                                this.animator.play(97 - this.aimDirection, loopMode);
                            }
                        } else {
                            this.animator.play(96, loopMode);
                        }
                    }
                } else if (this.aimDirection == 3) {
                    // Without animSet, aimDirection 1 plays 41, 2 plays 40, 3 plays 39, and 4 or 5
                    // share 43.
                    this.animator.play(39, loopMode);
                } else if (this.aimDirection != 4 && this.aimDirection != 5) {
                    this.animator.play(42 - this.aimDirection, loopMode);
                } else {
                    this.animator.play(43, loopMode);
                }
            } else if (this.state == 0 && debugEnabled) {
                // Debug state 0 uses the same sets as state 113 but has no separate 4 or 5 case,
                // so aimDirection 4 plays 97 - 4 = 93 with animSet and 42 - 4 = 38 without.
                if (this.animSet == 1) {
                    if (this.aimDirection == 3) {
                        this.animator.play(95, loopMode);
                    } else if (this.aimDirection != 2 && this.aimDirection != 1) {
                        this.animator.play(97 - this.aimDirection, loopMode);
                    } else {
                        this.animator.play(96, loopMode);
                    }
                } else if (this.aimDirection == 3) {
                    this.animator.play(39, loopMode);
                } else {
                    this.animator.play(42 - this.aimDirection, loopMode);
                }
            } else if (this.state == 106 && debugEnabled) {
                this.animator.play(106, loopMode);
            } else if (this.state == 121 && this.animSet == 1) {
                this.animator.play(95, loopMode);
            } else if (this.state == 107 && debugEnabled) {
                this.animator.play(104, loopMode);
            } else {
                if (this.state == 108 && debugEnabled) {
                    this.animator.play(108, loopMode);
                } else {
                    int aimStep;
                    // State 119 maps aimDirection 5 onto 4 through aimStep, so 4 and 5 share one animation;
                    // 6 plays 106 or 52 and 1 or 2 play 103 or 91.
                    if (this.state == 119) {
                        if (this.aimDirection == 5) {
                            aimStep = 4;
                        } else {
                            aimStep = this.aimDirection;
                        }

                        if (this.animSet == 1) {
                            if (this.aimDirection == 6) {
                                this.animator.play(106, loopMode);
                            } else if (this.aimDirection != 1 && this.aimDirection != 2) {
                                // With animSet the offset is aimStep - 1, so aimDirection 3 plays 104 and
                                // aimDirection 4 or 5 plays 105.
                                this.animator.play(102 + aimStep - 1, loopMode);
                            } else {
                                this.animator.play(103, loopMode);
                            }
                        } else if (this.aimDirection == 6) {
                            this.animator.play(52, loopMode);
                        } else if (this.aimDirection != 1 && this.aimDirection != 2) {
                            // Without animSet aimDirection 3 plays 50 and aimDirection 4 or 5 plays 51.
                            this.animator.play(47 + aimStep, loopMode);
                        } else {
                            this.animator.play(91, loopMode);
                        }
                    } else if (this.state == 115) {
                        // aimStep folds aimDirection to 1..3: 1 and 2 give 1, 3 gives 2, 4 and 5 give 3,
                        // and other values pass through.
                        if (this.aimDirection == 2) {
                            aimStep = 1;
                        } else if (this.aimDirection == 3) {
                            aimStep = 2;
                        } else if (this.aimDirection != 4 && this.aimDirection != 5) {
                            aimStep = this.aimDirection;
                        } else {
                            aimStep = 3;
                        }

                        // With animSet the variant is 111 + aimStep, for example aimDirection 4 gives 114,
                        // and aimDirection 6 plays 115; without animSet it is 57 + aimStep or 61.
                        if (this.animSet == 1) {
                            if (this.aimDirection == 6) {
                                this.animator.play(115, loopMode);
                            } else {
                                this.animator.play(111 + aimStep, loopMode);
                            }
                        } else if (this.aimDirection == 6) {
                            this.animator.play(61, loopMode);
                        } else {
                            this.animator.play(57 + aimStep, loopMode);
                        }
                    } else {
                        if (this.state == 116) {
                            if (this.animSet == 1) {
                                // In state 116, a player whose parent is a kind 10 actor in state
                                // 7 forces animation 115 and returns before aimDirection is looked at.
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        GameCanvas.player.parent.state == 7) {
                                    this.animator.play(115, loopMode);
                                    return;
                                }

                                // Otherwise state 116 folds aimDirection exactly as state 115 does and
                                // plays 111 + aimStep, or 115 for aimDirection 6.
                                if (this.aimDirection == 2) {
                                    aimStep = 1;
                                } else if (this.aimDirection == 3) {
                                    aimStep = 2;
                                } else if (this.aimDirection != 4 && this.aimDirection != 5) {
                                    aimStep = this.aimDirection;
                                } else {
                                    aimStep = 3;
                                }

                                if (this.aimDirection == 6) {
                                    this.animator.play(115, loopMode);
                                } else {
                                    this.animator.play(111 + aimStep, loopMode);
                                }
                            } else {
                                // Same parent test as above, forcing animation 61 when animSet is
                                // not 1.
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        GameCanvas.player.parent.state == 7) {
                                    this.animator.play(61, loopMode);
                                    return;
                                }

                                if (this.aimDirection == 2) {
                                    aimStep = 1;
                                } else if (this.aimDirection == 3) {
                                    aimStep = 2;
                                } else if (this.aimDirection != 4 && this.aimDirection != 5) {
                                    aimStep = this.aimDirection;
                                } else {
                                    aimStep = 3;
                                }

                                if (this.aimDirection == 6) {
                                    this.animator.play(61, loopMode);
                                } else {
                                    this.animator.play(57 + aimStep, loopMode);
                                }
                            }
                        } else if (debugEnabled && this.state == 123) {
                            // Unlike the aimStep mapping, debug state 123 rewrites aimDirection itself, so
                            // the folded value stays stored after this call; loop mode is always 1
                            // here.
                            if (this.aimDirection == 2) {
                                this.aimDirection = 1;
                            } else if (this.aimDirection == 3) {
                                this.aimDirection = 2;
                            } else if (this.aimDirection == 4 || this.aimDirection == 5) {
                                this.aimDirection = 3;
                            }

                            if (this.animSet == 1) {
                                if (this.aimDirection == 6) {
                                    this.animator.play(115, 1);
                                } else {
                                    this.animator.play(111 + this.aimDirection, 1);
                                }
                            } else if (this.aimDirection == 6) {
                                this.animator.play(61, 1);
                            } else {
                                this.animator.play(57 + this.aimDirection, 1);
                            }
                        } else if (debugEnabled && this.state == 141) {
                            // Debug state 141 forces 115 or 61 when the player's parent is kind 10
                            // with attributes[9] equal to 1; otherwise it folds aimDirection in place
                            // like state 123.
                            if (this.animSet == 1) {
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        GameCanvas.player.parent.attributes[9] == 1) {
                                    this.animator.play(115, loopMode);
                                } else {
                                    if (this.aimDirection == 2) {
                                        this.aimDirection = 1;
                                    } else if (this.aimDirection == 3) {
                                        this.aimDirection = 2;
                                    } else if (this.aimDirection == 4 || this.aimDirection == 5) {
                                        this.aimDirection = 3;
                                    }

                                    if (this.aimDirection == 6) {
                                        this.animator.play(115, 1);
                                    } else {
                                        this.animator.play(111 + this.aimDirection, 1);
                                    }
                                }
                            } else {
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        GameCanvas.player.parent.attributes[9] == 1) {
                                    this.animator.play(61, loopMode);
                                } else {
                                    if (this.aimDirection == 2) {
                                        this.aimDirection = 1;
                                    } else if (this.aimDirection == 3) {
                                        this.aimDirection = 2;
                                    } else if (this.aimDirection == 4 || this.aimDirection == 5) {
                                        this.aimDirection = 3;
                                    }

                                    if (this.aimDirection == 6) {
                                        this.animator.play(61, 1);
                                    } else {
                                        this.animator.play(57 + this.aimDirection, 1);
                                    }
                                }
                            }
                        } else if (debugEnabled && this.state == 132) {
                            // Debug state 132 folds aimDirection in place and plays 116 + aimDirection with
                            // animSet or 62 + aimDirection without, with 120 and 66 for aimDirection 6.
                            if (this.aimDirection == 2) {
                                this.aimDirection = 1;
                            } else if (this.aimDirection == 3) {
                                this.aimDirection = 2;
                            } else if (this.aimDirection == 4 || this.aimDirection == 5) {
                                this.aimDirection = 3;
                            }

                            if (this.animSet == 1) {
                                if (this.aimDirection == 6) {
                                    this.animator.play(120, 1);
                                } else {
                                    this.animator.play(116 + this.aimDirection, 1);
                                }
                            } else if (this.aimDirection == 6) {
                                this.animator.play(66, 1);
                            } else {
                                this.animator.play(62 + this.aimDirection, 1);
                            }
                        } else if (this.state == 136) {
                            // State 5 is caught before the 4-or-5 case, so aimDirection 5 gives aimStep 4
                            // while 4 gives 3; with animSet aimDirection 5 therefore plays 116 + 4 =
                            // 120, the same animation as aimDirection 6.
                            if (this.aimDirection == 5) {
                                aimStep = 4;
                            } else if (this.aimDirection == 2) {
                                aimStep = 1;
                            } else if (this.aimDirection == 3) {
                                aimStep = 2;
                            } else if (this.aimDirection != 4 && this.aimDirection != 5) {
                                aimStep = this.aimDirection;
                            } else {
                                aimStep = 3;
                            }

                            if (this.animSet == 1) {
                                if (this.aimDirection == 6) {
                                    this.animator.play(120, loopMode);
                                } else {
                                    this.animator.play(116 + aimStep, loopMode);
                                }
                            } else if (this.aimDirection == 6) {
                                this.animator.play(66, loopMode);
                            } else {
                                this.animator.play(62 + aimStep, loopMode);
                            }
                        } else if ((this.state == 3 || this.state == 2) && debugEnabled) {
                            // aimStep equals aimDirection except that 5 becomes 4; aimDirection 6 plays 106 with
                            // animSet or 52 without, 1 and 2 share 103 or 91, and loop mode is
                            // always 1.
                            if (this.aimDirection == 5) {
                                aimStep = 4;
                            } else {
                                aimStep = this.aimDirection;
                            }

                            if (this.animSet == 1) {
                                if (this.aimDirection == 6) {
                                    this.animator.play(106, 1);
                                } else if (this.aimDirection == 1 || this.aimDirection == 2) {
                                    this.animator.play(103, 1);
                                } else {
                                    this.animator.play(102 + aimStep, 1);
                                }
                            } else if (this.aimDirection == 6) {
                                this.animator.play(52, 1);
                            } else if (this.aimDirection == 1 || this.aimDirection == 2) {
                                this.animator.play(91, 1);
                            } else {
                                this.animator.play(47 + aimStep, 1);
                            }
                        } else if (this.state == 1 && debugEnabled) {
                            // Debug state 1 plays 107 with animSet and 53 without, ignoring
                            // aimDirection.
                            if (this.animSet == 1) {
                                this.animator.play(107, loopMode);
                            } else {
                                this.animator.play(53, loopMode);
                            }
                        } else if (this.state == 114) {
                            // State 114 mirrors debug state 0: 95 or 97 - aimDirection with animSet,
                            // 39 or 42 - aimDirection without.
                            if (this.animSet == 1) {
                                if (this.aimDirection == 3) {
                                    this.animator.play(95, loopMode);
                                } else {
                                    this.animator.play(97 - this.aimDirection, loopMode);
                                }
                            } else if (this.aimDirection == 3) {
                                this.animator.play(39, loopMode);
                            } else {
                                this.animator.play(42 - this.aimDirection, loopMode);
                            }
                        } else {
                            // Debug state 102 forces loop mode 1 before sharing the state 118
                            // mapping.
                            if (this.state == 118 || this.state == 102 && debugEnabled) {
                                if (this.state == 102 && debugEnabled) {
                                    loopMode = 1;
                                }

                                // aimDirection is capped at 3 in place, so values 4 to 6 play the
                                // aimDirection 3 variant from here on.
                                if (this.aimDirection > 3) {
                                    this.aimDirection = 3;
                                }

                                // With animSet 3 plays 99, 1 or 2 play 100 and anything else
                                // plays 101; without animSet the same choices give 44, 45 and 46.
                                if (this.animSet == 1) {
                                    if (this.aimDirection == 3) {
                                        this.animator.play(99, loopMode);
                                    } else if (this.aimDirection != 1 && this.aimDirection != 2) {
                                        this.animator.play(101, loopMode);
                                    } else {
                                        this.animator.play(100, loopMode);
                                    }
                                } else if (this.aimDirection == 3) {
                                    this.animator.play(44, loopMode);
                                } else if (this.aimDirection != 1 && this.aimDirection != 2) {
                                    this.animator.play(46, loopMode);
                                } else {
                                    this.animator.play(45, loopMode);
                                }
                            } else if (this.state == 117) {
                                // State 117 ignores aimDirection and plays 111 with animSet or 57
                                // without.
                                if (this.animSet == 1) {
                                    this.animator.play(111, loopMode);
                                } else {
                                    this.animator.play(57, loopMode);
                                }
                            } else if (this.state == 111) {
                                this.animator.play(5, loopMode);
                            } else {
                                // Any other state plays the animation requested by the table row
                                // unchanged.
                                this.animator.play(action, loopMode);
                            }
                        }
                    }
                }
            }
        } else if (this.kind == 25) {
            // Kind 25 with facing2 1 plays the animation three slots later, for example 4 becomes
            // 7.
            if (this.facing2 == 1) {
                action += 3;
            }

            this.animator.play(action, loopMode);
        } else {
            this.animator.play(action, loopMode);
        }
    }

    /**
     * Switches to a state: notifies the old state with input 18, looks up the table row, sets the
     * speed from it, records the old state in prevState and notifies the new state with input 10.
     */
    public final void setAction(int newState) {
        this.onInput(18, this.state);
        // Restarts the row timer that tick compares with the duration column.
        this.delay = 0;
        // A pendingAction code wins over the requested state; applyAction clears it
        // beforehand so its own code is used.
        if (this.pendingAction != -1) {
            newState = this.pendingAction;
        }

        int index;
        label46:
        {
            // Linear search for the first row whose column 0 equals the wanted state; a match
            // jumps out with index set, while no table or no match falls through to -1.
            if (this.actionTable != -1) {
                index = 0;

                while (true) {
                    if (index >= GameCanvas.actionTables[this.actionTable].length) {
                        break;
                    }

                    if (GameCanvas.actionTables[this.actionTable][index][0] == newState) {
                        break label46;
                    }

                    ++index;
                }
            }

            index = -1;
        }

        this.actionRow = index;
        if (this.actionRow != -1) {
            // Column 3 is scaled into fixed-point by Config.fixedShift, so a value of 2 with a
            // shift of 8 gives a speed of 512; without a row the speed is 0.
            this.setSpeedAtFacing(this.actionColumn(3) << Config.fixedShift);
        } else {
            this.setSpeedAtFacing(0);
        }

        this.prevState = this.state;
        this.state = newState;
        this.onInput(10, newState);
    }

    /**
     * Replaces the state and restarts the timer without a table lookup, speed change, notification
     * or pendingAction override, so actionRow still points at the previous row and tick keeps timing
     * against that row.
     */
    public final void changeState(int newState) {
        this.delay = 0;
        this.prevState = this.state;
        this.state = newState;
    }

    /**
     * Turns toward the player: actors with moveSpeed 0 or above change their heading angle, the
     * others only flip their sprite and the sign of velX; equal x positions count as the player
     * being to the right.
     */
    public final void updateTurn() {
        if (this.moveSpeed >= 0) {
            if (GameCanvas.player.posX < this.posX) {
                this.facing = GameCanvas.angle180;
            } else {
                this.facing = 0;
            }

            // The heading is wrapped into one turn before the test, and anything from angle90 to
            // angle270 inclusive counts as facing left and flips the sprite.
            int angle = this.facing % GameCanvas.fixedScale;
            if (angle <= GameCanvas.angle270 && angle >= GameCanvas.angle90) {
                this.setFlipped(true);
            } else {
                this.setFlipped(false);
            }
        } else if (GameCanvas.player.posX < this.posX) {
            // Only the sign of velX changes, so the speed magnitude is kept.
            this.velX = -Math.abs(this.velX);
            this.setFlipped(true);
        } else {
            this.velX = Math.abs(this.velX);
            this.setFlipped(false);
        }

    }

    /**
     * True when the flip matches the player's side in the same pairing updateTurn sets, flipped
     * with the player to the left; equal x positions give false.
     */
    public final boolean isFacingPlayer() {
        return GameCanvas.player.posX < this.posX && this.isFlipped() ||
                GameCanvas.player.posX > this.posX && !this.isFlipped();
    }

    /**
     * Aims at the horizontal centre of the player's bounding box and its boundingBox[1] edge, then
     * converts the heading and passes it with moveSpeed to setPolarVelocity.
     */
    public final void faceTarget() {
        int centerX = (GameCanvas.player.boundingBox[0] + GameCanvas.player.boundingBox[2]) / 2;
        int angle = GameCanvas.angleOf(centerX - this.posX, GameCanvas.player.boundingBox[1] - this.posY);
        // Scales the angle by 360 / 256 into degrees, for example 64 becomes 90, before
        // setTurnAngle converts it back into GameCanvas units.
        this.setTurnAngle(angle * 360 / GameCanvas.fixedScale);
        this.setPolarVelocity(this.moveSpeed, this.facing);
    }

    /**
     * Only flips the sprite; velX and facing are left unchanged, and equal x positions leave it
     * unflipped.
     */
    public final void faceToward(Character target) {
        if (target.posX < this.posX) {
            this.setFlipped(true);
        } else {
            this.setFlipped(false);
        }

    }

    /**
     * Uses the same side-and-flip pairing as isFacingPlayer; a target on the other side can still
     * count through the overlap and angle test.
     */
    public final boolean canSee(Character target) {
        if (target.posX < this.posX && this.isFlipped()) {
            return true;
        } else if (target.posX > this.posX && !this.isFlipped()) {
            return true;
        } else {
            // The overlap test uses strict comparisons, so edges that exactly match this box's
            // edges do not count; the angle runs from this actor to the vertical midpoint of the
            // target box and is scaled to degrees by 360 >> Config.angleShift.
            int sector;
            // horizontally overlapping targets count when they lie in sector 0 or 6
            return (target.boundingBox[0] > this.boundingBox[0] && target.boundingBox[0] < this.boundingBox[2] ||
                    target.boundingBox[2] > this.boundingBox[0] && target.boundingBox[2] < this.boundingBox[2]) &&
                    ((sector = Camera.sectorOf(
                            GameCanvas.angleOf(target.posX - this.posX,
                                    this.boundingBox[1] - (target.boundingBox[1] + target.boundingBox[3] >> 1)) * 360 >> Config.angleShift)) == 0
                            || sector == 6);
        }
    }

    /**
     * Converts degrees into GameCanvas units as degrees * fixedScale / 360, so 90 with a
     * fixedScale of 256 gives 64; the result is not wrapped before the flip test.
     */
    public final void setTurnAngle(int degrees) {
        this.facing = degrees * GameCanvas.fixedScale / 360;
        if (this.facing <= GameCanvas.angle270 && this.facing >= GameCanvas.angle90) {
            this.setFlipped(true);
        } else {
            this.setFlipped(false);
        }

    }

    /**
     * Delivers a hit of the given strength to every allowed actor in list 3 whose box overlaps
     * frameBox and returns the last one hit, or null when none.
     */
    public final Character findTarget(int strength) {
        Character found = null;
        // Refreshes this actor's attack box before any candidate is compared.
        this.loadFrameBox();
        Character candidate = layerHeads[3];

        while (candidate != null) {
            // The successor is read first, and every skip path continues from it.
            Character next = candidate.nextInList[3];
            // A fresh zeroed box for each candidate, so one candidate's bounds never carry into
            // the next.
            int[] box = new int[]{0, 0, 0, 0};
            // only kinds whose bit is set in targetMask can be hit
            if (candidate.kind < 64 && (1L << candidate.kind & targetMask) != 0L ||
                    candidate.kind >= 64 && (1L << candidate.kind - 64 & 0L) != 0L) {
                // An actor never hits itself.
                if (candidate != this) {
                    switch (candidate.kind) {
                        case 33:
                            // Kind 33 is skipped entirely when the sign bit of its flag2 is set;
                            // otherwise part 2 is tested and messaged here, then part 1 goes
                            // through the common test below, so one call can message a kind 33
                            // twice.
                            if (candidate.hasFlag2(-2147483648)) {
                                candidate = next;
                                continue;
                            }

                            candidate.transformAt(box, 2);
                            candidate.transformBounds(box);
                            if (overlaps(box, frameBox)) {
                                candidate.onMessage(this, 0, this.posX, this.posY, strength);
                            }

                            candidate.transformAt(box, 1);
                            candidate.transformBounds(box);
                            break;
                        default:
                            // Other kinds are tested with their bodyOffsets box converted to
                            // screen coordinates.
                            candidate.updateClip();
                            box = candidate.computeScreenBounds(candidate.bodyOffsets);
                            break;
                        case 37:
                            // Kind 37 counts only when its box is wider or taller than 2 <<
                            // Config.fixedShift; smaller boxes are skipped.
                            candidate.transformAt(box, 0);
                            candidate.transformBounds(box);
                            if (box[2] - box[0] > 2 << Config.fixedShift || box[3] - box[1] > 2 << Config.fixedShift) {
                                break;
                            }

                            candidate = next;
                            continue;
                        case 41:
                            // Kinds 41 and 54 can be hit only while ammo is above 0, using frame 0
                            // for their box.
                            if (candidate.ammo > 0) {
                                candidate.computeFrame(box, 0);
                                candidate.transformBounds(box);
                                break;
                            }

                            candidate = next;
                            continue;
                        // Kind 49 is never hit.
                        case 49:
                            candidate = next;
                            continue;
                        case 54:
                            if (candidate.ammo > 0) {
                                candidate.computeFrame(box, 0);
                                candidate.transformBounds(box);
                                break;
                            }

                            candidate = next;
                            continue;
                    }

                    if (candidate.kind < 64 && (1L << candidate.kind & targetMask) != 0L ||
                            candidate.kind >= 64 && (1L << candidate.kind - 64 & 0L) != 0L) {
                        if (candidate != this && overlaps(box, frameBox)) {
                            // Candidates in a jump state, being removed (state -2) or with flag2
                            // bit 8 are passed over even when they overlap.
                            if (candidate.isJumpState() || candidate.state == -2 || candidate.hasFlag2(8)) {
                                candidate = next;
                                continue;
                            }

                            candidate.onMessage(this, 0, this.posX, this.posY, strength);
                            // Each hit overwrites found, so the result is the last actor hit in
                            // list order.
                            found = candidate;
                        }
                    }
                }

                candidate = next;
            } else {
                candidate = next;
            }
        }

        lastTick = 0L;
        // Resets the kind mask after every scan, so no kind stays enabled into the next call.
        targetMask = 0L;
        return found;
    }

    /**
     * Boxes are laid out as x0, y0, x1, y1, the order canSee relies on, and both are passed
     * unchanged to GameCanvas.rectsOverlap.
     */
    static boolean overlaps(int[] first, int[] second) {
        return GameCanvas.rectsOverlap(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * States 20, 21 and 22; findTarget skips actors in these states.
     */
    public final boolean isJumpState() {
        return this.state == 20 || this.state == 21 || this.state == 22;
    }

/**
 * Holds the state of one game actor of a numeric kind and answers targeting, geometry and setup
 * queries for it. Actors are chained into five doubly linked lists: the static layerHeads array holds
 * each list's head, and nextInList[i] points to the next actor in list i. findNearest walks list 4
 * and uses angleTo and approxDistance to pick a target. loadFrameBox and the transform methods
 * write the current animation frame's rectangle into caller arrays or into the shared static
 * frameBox, which every actor overwrites, so its contents must be read before another actor's
 * call. applyBehavior does one-time setup per kind from the attributes array, then picks an
 * animation variant and an age value.
 */

    // Approximate length of the vector (dx, dy) without a square root.
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int hi;
        final int lo;
        if (dx < dy) {
            lo = dx;
            hi = dy;
        } else {
            lo = dy;
            hi = dx;
        }
        // The shifts give 246*hi + 102*lo, and the right shift by 8 divides by 256, so the result
        // is about 0.96*hi + 0.40*lo; for dx 3, dy 4 that is (984 + 306) >> 8 = 5, the exact
        // length.
        return ((hi << 8) + (hi << 3) - (hi << 4) - (hi << 1) + (lo << 7) - (lo << 5)
                + (lo << 3) - (lo << 1)) >> 8;
    }

    /**
     * Stores three quarters of v in z, negated by applySign for facings on one half; v = 8 gives
     * 24 >> 2 = 6, or -6.
     */
    public final void setZ(int v) {
        this.z = applySign(v * 3 >> 2);
    }

    /**
     * Keeps v when (facing + GameCanvas.fixedScale) % GameCanvas.angle180 is at most GameCanvas.angle90,
     * otherwise negates it. Adding fixedScale keeps the dividend non-negative for the default facing
     * of -1, which becomes fixedScale - 1.
     */
    public final int applySign(int v) {
        if ((this.facing + GameCanvas.fixedScale) % GameCanvas.angle180 <= GameCanvas.angle90) {
            return v;
        }
        return -v;
    }

    /**
     * Scans list 4 and returns the accepted candidate closest to GameCanvas.cameraTarget, not to this
     * actor. It returns null when the list is empty or nothing passes the filters. Candidates in
     * state 20 are skipped, and for a kind 1 searcher the aim cone, visibility, walk state,
     * per-kind exclusions and the shot's reach (in play and in view) must also pass.
     */
    public final Character findNearest() {
        Character best = null;
        Character cur = layerHeads[4];
        int bestDist = 0;
        while (cur != null) {
            if (cur.state != 20) {
                if ((cur.kind < 64 && (1L << cur.kind & targetMask) != 0)
                		|| (cur.kind >= 64 && (1L << (cur.kind - 64) & 0) != 0)) {
                    if (this.kind == 1) {
                        // Saves the angle in aimAngle as a side effect, and the cone test below
                        // reads it; for a flipped searcher it is mirrored, as the launch is, so the
                        // cone lies in front of it.
                        this.aimAngle = this.isFlipped() ? (540 - this.angleTo(cur)) % 360 : this.angleTo(cur);
                        if (this.kind == 1 && GameCanvas.player.keepsAimCone() && this.extra != -1) {
                            // With extra 0 the cone is 22 degrees either side of zero, so only
                            // angles up to 22 or from 338 up pass. Any other extra gives a window
                            // from -16 up to 22 + extra.
                            if (this.extra == 0) {
                                if (this.aimAngle > 22 && this.aimAngle < 338) {
                                    cur = cur.nextInList[4];
                                    continue;
                                }
                            } else if (this.aimAngle > 22 + this.extra || this.aimAngle < -16) {
                                cur = cur.nextInList[4];
                                continue;
                            }
                        }
                    }
                    int dist;
                    // The vertical reference is moved down or up by Drawable.aimOffset, depending
                    // on whether the player sees the target or GameCanvas.confirmed is set.
                    if (this.kind == 1 && GameCanvas.player.containsCameraTarget()) {
                        dist = approxDistance(GameCanvas.cameraTarget.posX - cur.posX,
                                GameCanvas.cameraTarget.posY + Drawable.aimOffset - cur.posY);
                    } else if (this.kind == 1 && GameCanvas.confirmed) {
                        dist = approxDistance(GameCanvas.cameraTarget.posX - cur.posX,
                                GameCanvas.cameraTarget.posY - Drawable.aimOffset - cur.posY);
                    } else {
                        dist = approxDistance(GameCanvas.cameraTarget.posX - cur.posX,
                                GameCanvas.cameraTarget.posY - cur.posY);
                    }
                    if (this.kind == 1) {
                        // Unless the actor is walking, a candidate that cannot be seen is dropped.
                        // Kind 37, and aim angles from 76 to 104, are exempt.
                        if (cur.kind != 37 && !canSee(cur)
                                && (this.aimAngle <= 75 || this.aimAngle >= 105)
                                && !isWalkCode(this.state)) {
                            cur = cur.nextInList[4];
                            continue;
                        }
                        // While walking the rule flips, and candidates that can be seen are the
                        // ones dropped.
                        if (isWalkCode(this.state) && canSee(cur)) {
                            cur = cur.nextInList[4];
                            continue;
                        }
                        // Per-kind exclusions, each tied to that kind's action, state, parent or
                        // attribute value; then what the shot cannot reach: an actor out of play
                        // (findTarget walks list 3) or out of view (the shot ends there).
                        if (cur.kind == 11 && GameCanvas.bossActor != null && GameCanvas.bossActor.growBestBounds()
                                || cur.kind == 33 && (cur.action == 3 || cur.action == 2)
                                || cur.kind == 33 && cur.parent == null && cur.action != 4
                                || cur.kind == 8 && cur.attributes[8] == 1
                                || cur.kind == 41 && cur.attributes[7] == 1
                                || cur.kind == 13 && cur.attributes[12] == -1
                                || cur.kind == 28 && cur.state == 4
                                || (cur.flags & 0x2000000) == 0 || !GameCanvas.isRectVisible(cur.boundingBox)) {
                            cur = cur.nextInList[4];
                            continue;
                        }
                    }
                    // The comparison is strict, so of equal distances the candidate met first in
                    // the list wins.
                    if (best == null) {
                        best = cur;
                        bestDist = dist;
                    } else if (dist < bestDist) {
                        bestDist = dist;
                        best = cur;
                    }
                }
            }
            cur = cur.nextInList[4];
        }
        return best;
    }

    /**
     * Returns the aim angle from this actor to the target's vertical centre and records the target
     * point in ammo2 and driftVelX. A null target returns 0 and leaves those fields untouched.
     */
    public final int angleTo(Character target) {
        if (target == null) {
            return 0;
        }
        // The addition is done before the shift, so this is the midpoint of the box's top and
        // bottom edges.
        int targetY = target.boundingBox[1] + target.boundingBox[3] >> 1;
        int yOffset = Drawable.aimHeight;
        if (GameCanvas.player.isWalkingState()) {
            yOffset = Drawable.aimHeight >> 1;
        } else if (GameCanvas.player.isRunningState() || GameCanvas.player.isRunningBackward()) {
            yOffset = Drawable.aimHeight << 1;
        }
        // With attributes[7] set to 1 the reference point is raised by twice aimHeight, whatever
        // the movement state.
        if (this.attributes[7] == 1) {
            yOffset = -(Drawable.aimHeight << 1);
        }
        int originY = this.boundingBox[1] + yOffset;
        if (target.kind == 33) {
            targetY = target.boundingBox[1];
        }
        // The multiply happens before the shift, scaling angleOf's result to the degree values the
        // comparisons below use.
        int degrees = GameCanvas.angleOf(target.posX - this.posX, originY - targetY) * 360 >> Config.angleShift;
        // While moving, angles strictly between 0 and 45 snap to 0 and those between 135 and 180
        // snap to 180, so 30 becomes 0.
        if (this.attributes[7] == 0 && (GameCanvas.player.isWalkingState() || GameCanvas.player.isRunningState() || GameCanvas.player.isRunningBackward())) {
            if (degrees < 45 && degrees > 0) {
                degrees = 0;
            } else if (degrees > 135 && degrees < 180) {
                degrees = 180;
            }
        }
        // In state 113, angles from 215 to 224 become 225 and those from 316 to 330 become 315.
        if (this.state == 113) {
            if (degrees >= 215 && degrees < 225) {
                degrees = 225;
            } else if (degrees > 315 && degrees <= 330) {
                degrees = 315;
            }
        }
        this.ammo2 = target.posX;
        this.barY = targetY;
        return degrees;
    }

    /**
     * Fills the shared frameBox with this actor's frame rectangle, then empties it if it has no
     * area. Kind 49 reads its parent, so it needs a non-null parent.
     */
    void loadFrameBox() {
        if (frameBox == null) {
            frameBox = new int[4];
        }
        switch (this.kind) {
            case 49:
                if (this.parent.kind == 1) {
                    transformCopy(frameBox);
                    transformBounds(frameBox);
                } else {
                    this.applyFrame();
                }
                break;
            default:
                this.applyFrame();
                break;
        }
        // A box with zero width or height is set to all zeros, so callers see a single empty form.
        if (frameBox[0] == frameBox[2]
                || frameBox[1] == frameBox[3]) {
            frameBox[3] = 0;
            frameBox[2] = 0;
            frameBox[1] = 0;
            frameBox[0] = 0;
        }
    }

    /**
     * When there is no animator or the sprite has no frames, frameBox keeps whatever the last
     * caller left in it.
     */
    private void applyFrame() {
        if (this.animator == null || this.animator.sprite.frames == null) {
            return;
        }
        this.transformBounds(transformAt(frameBox, 0));
    }

    final int[] transform(int[] rect) {
        return this.transformAt(rect, 0);
    }

    /**
     * Writes the current frame's rectangle into ret and returns ret. Without an animator, or with
     * a negative frame, ret comes back unchanged. Otherwise the fast path calls computeFrame with
     * radius, and the other path asks the sprite for the blended frame while timer is
     * non-negative, or for the clipped frame.
     */
    final int[] transformAt(int[] ret, int radius) {
        if (this.animator == null || this.animator.frame < 0) {
            return ret;
        }
        if (Config.useFastPath) {
            this.computeFrame(ret, radius);
        } else {
            if (this.animator.timer >= 0) {
                this.animator.sprite.spanBounds(ret, this.animator.frame, this.animator.nextFrame, 0, 0, this.animator.orient);
            } else if (this.animator.frame >= 0) {
                this.animator.sprite.spanBoundsClipped(ret, this.animator.frame, 0, 0, this.animator.orient);
            } else if (this.animator.nextFrame >= 0) {
                this.animator.sprite.spanBounds(ret, this.animator.nextFrame, 0, 0, this.animator.orient);
            }
            // Moves the sprite's values into fixed point by shifting each one left by
            // Config.fixedShift.
            for (int i = 0; i < 4; ++i) {
                ret[i] = ret[i] << Config.fixedShift;
            }
        }
        return ret;
    }

    /**
     * Works like transformAt with radius 0, but uses computeFrameClipped and other spanBounds
     * overloads that write into out.
     */
    final int[] transformCopy(int[] out) {
        if (this.animator == null || this.animator.frame < 0) {
            return out;
        }
        if (Config.useFastPath) {
            this.computeFrameClipped(out, 0);
        } else {
            if (this.animator.timer >= 0) {
                this.animator.sprite.spanBounds(this.animator.frame, this.animator.nextFrame, 0, out, this.animator.orient);
            } else if (this.animator.frame >= 0) {
                this.animator.sprite.spanBoundsClipped(out, this.animator.frame, 0, 0, this.animator.orient);
            } else if (this.animator.nextFrame >= 0) {
                this.animator.sprite.spanBounds(out, this.animator.nextFrame, 0, 0, this.animator.orient);
            }
            for (int i = 0; i < 4; ++i) {
                out[i] = out[i] << Config.fixedShift;
            }
        }
        return out;
    }

    // Each group is a bit mask over kinds; kinds from 64 up use the mask shifted down by 64.
    public final boolean isKindInGroup(int group) {
        long kindMask = 0;
        switch (group) {
            case 0:
                kindMask = 8623652992L;
                break;
            case 1:
                kindMask = 15122579857536L;
                break;
            case 2:
                kindMask = 9570157831815298L;
                break;
            case 3:
                kindMask = 33767424L;
                break;
            case 4:
                kindMask = 307089199641722882L;
                break;
            default:
                break;
        }
        // Tests the bit numbered by kind, so kind 5 checks bit 5 of the group's mask. An unknown
        // group has mask 0 and always gives false.
        return this.kind < 64 ? (1L << this.kind & kindMask) != 0 : (1L << (this.kind - 64) & kindMask) != 0;
    }

    /**
     * One-time setup driven by kind and attributes. Group flags are set first, priority defaults
     * to 50, and the kind switch may then change flags, priority and fields. After that come the
     * animator variant, the age lookup and updateClip.
     */
    public final void applyBehavior() {
        if (this.isKindInGroup(0)) {
            this.setFlag(4096);
        }
        if (this.isKindInGroup(2)) {
            this.setFlag(1024);
        }
        // Kind 13 with attributes[12] of -1 never gets this flag, and findNearest also excludes
        // that form.
        if (this.isKindInGroup(1) && (this.kind != 13 || this.attributes[12] != -1)) {
            this.setFlag(16384);
        }
        this.priority = 50;
        switch (this.kind) {
            case 3:
                // For kind 3, attributes[8] selects the subtype; values 5, 2, 10 and 9 are
                // handled.
                if (this.attributes[8] == 5) {
                    this.animTable = new int[5];
                    this.recordTouchedSegments();
                    break;
                }
                if (this.attributes[8] == 2) {
                    this.animTable = new int[7];
                    this.updateClip();
                    Character spr = layerHeads[1];
                    int nextPointY = 0;
                    int prevPointY = 0;
                    // Scans list 1 for kind 2 actors passing hasFlag2(2), whose path is the level
                    // data indexed by their attributes[7].
                    for (; spr != null; spr = spr.nextInList[1]) {
                        if (spr.kind == 2 && spr.hasFlag2(2)) {
                            short pathIdx = spr.attributes[7];
                            int[] points;
                            // A path with fewer than two points ends the whole scan, not just this
                            // actor's path.
                            if ((points = GameCanvas.shapePoints[pathIdx]).length < 4) {
                                break;
                            }
                            int pathFlags = GameCanvas.shapeFlags[pathIdx];
                            // Points are stored as x, y pairs offset from the owner's position, so
                            // idx >> 1 is the point index.
                            for (int idx = 0; idx < points.length; idx += 2) {
                                int px = points[idx] + spr.posX;
                                int py = points[idx + 1] + spr.posY;
                                // Only points inside this actor's screen bounds count, and only
                                // for paths whose 0x200 flag is clear.
                                if ((pathFlags & 0x200) == 0 && pointInRect(px, py, this.computeScreenBounds(this.bodyOffsets))) {
                                    if (idx != points.length - 2) {
                                        // (2*idx + 2) >> 2 equals idx / 2 for even idx, the
                                        // segment starting at this point; idx 4 gives 10 >> 2 = 2.
                                        if (isNearHorizontal(GameCanvas.segmentAngles[spr.attributes[7]][idx + idx + 2 >> 2] & (GameCanvas.fixedScale - 1), 30)) {
                                            this.animTable[0] = spr.id;
                                            this.animTable[1] = idx >> 1;
                                        } else {
                                            this.animTable[2] = spr.id;
                                            this.animTable[3] = idx >> 1;
                                            this.animTable[4] = px;
                                            this.animTable[5] = py;
                                            if ((pathFlags & 0x8000) != 0) {
                                                if (idx + 3 < points.length) {
                                                    nextPointY = points[idx + 3] + spr.posY;
                                                }
                                                if (idx - 1 >= 0) {
                                                    prevPointY = points[idx - 1] + spr.posY;
                                                }
                                                // Stores the larger y of the neighbouring points on
                                                // either side.
                                                this.animTable[6] = Math.max(nextPointY, prevPointY);
                                            }
                                        }
                                    }
                                    if (idx != 0) {
                                        // (2*idx - 2) >> 2 gives the segment ending at this point;
                                        // idx 4 gives 6 >> 2 = 1.
                                        if (isNearHorizontal(GameCanvas.segmentAngles[spr.attributes[7]][idx + idx - 2 >> 2] & (GameCanvas.fixedScale - 1), 30)) {
                                            this.animTable[0] = spr.id;
                                            this.animTable[1] = idx - 2 >> 1;
                                        } else {
                                            this.animTable[2] = spr.id;
                                            this.animTable[3] = idx - 2 >> 1;
                                            this.animTable[4] = px;
                                            this.animTable[5] = py;
                                            if ((pathFlags & 0x8000) != 0) {
                                                if (idx + 3 < points.length) {
                                                    nextPointY = points[idx + 3] + spr.posY;
                                                }
                                                if (idx - 1 >= 0) {
                                                    prevPointY = points[idx - 1] + spr.posY;
                                                }
                                                this.animTable[6] = Math.max(nextPointY, prevPointY);
                                            }
                                        }
                                    }
                                    // An id of 0 counts as empty. Once both slots are filled, only
                                    // this path's point loop stops, and later paths can still
                                    // overwrite them.
                                    if (this.animTable[0] != 0 && this.animTable[2] != 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                if (this.attributes[8] == 10) {
                    // Appends (attributes[2], attributes[3]) as the next x, y pair; pointCount
                    // counts pairs, so the pair starts at index pointCount * 2.
                    Stage.points[Stage.pointCount << 1] = this.attributes[2];
                    Stage.points[(Stage.pointCount << 1) + 1] = this.attributes[3];
                    ++Stage.pointCount;
                    break;
                }
                if (this.attributes[8] == 9) {
                    // Stage.area becomes x, y, x + width, y + height; attributes 10, 20, 5, 8 give
                    // 10, 20, 15, 28.
                    Stage.area[0] = this.attributes[2];
                    Stage.area[1] = this.attributes[3];
                    Stage.area[2] = (short) (this.attributes[2] + this.attributes[6]);
                    Stage.area[3] = (short) (this.attributes[3] + this.attributes[7]);
                }
                break;
            case 1:
                if (GameCanvas.score != 18) {
                    if (GameCanvas.score != 16) {
                        // transitionTime works out to 5 - difficulty, so difficulty 1 gives 4.
                        Camera.transitionTime = 4 - (GameCanvas.difficulty - 1);
                    }
                    Camera.fadeAlpha = GameCanvas.difficulty == 1 ? 1500 : 1000;
                    this.animSet = GameCanvas.frameHeight;
                    GameCanvas.player.stunTimer = 100;
                }
                if (this.kind == 1) {
                    // These are set on GameCanvas.player, not this actor: offsetY (its maximum health) is
                    // 100, or 100 + healthLevel * 30 when attributes[7] is not 1 (healthLevel 2 gives
                    // 160), and the chained assignment copies it into activeCount and stunTimer.
                    if (this.attributes[7] == 1) {
                        GameCanvas.player.offsetY = 100;
                        GameCanvas.player.stunTimer = (GameCanvas.player.activeCount = GameCanvas.player.offsetY);
                    } else {
                        GameCanvas.player.offsetY = 100 + Camera.healthLevel * 30;
                        GameCanvas.player.stunTimer = (GameCanvas.player.activeCount = GameCanvas.player.offsetY);
                    }
                }
                if (GameCanvas.startFlag) {
                    this.applyAction(151);
                }
                this.priority = 59;
                if (this.kind == 1) {
                    this.priority = 60;
                    break;
                }
                break;
            case 16:
                this.priority = 51;
                this.action = this.attributes[7];
                // Because + binds tighter than <<, the offset-plus-size sum is shifted as a whole,
                // so corners[2] = posX + ((attributes[8] + attributes[10]) << fixedShift).
                this.corners[0] = this.posX + (this.attributes[8] << Config.fixedShift);
                this.corners[1] = this.posY + (this.attributes[9] << Config.fixedShift);
                this.corners[2] = this.posX + (this.attributes[8] + this.attributes[10] << Config.fixedShift);
                this.corners[3] = this.posY + (this.attributes[9] + this.attributes[11] << Config.fixedShift);
                break;
            case 49:
                this.priority = 60;
                break;
            case 9:
                this.priority = (this.attributes[7] == 1) ? 100 : 0;
                break;
            case 33:
                this.priority = 70;
                if (!this.hasStatus(Integer.MIN_VALUE)) {
                    this.cooldown2 = this.attributes[7];
                    this.action = this.attributes[8];
                    int packed = this.attributes[9];
                    int count = 0;
                    // Unpacks the 4-bit nibbles of attributes[9] and then attributes[10] into
                    // digits, lowest first, with count running on across both. 0x0103 yields 3, 0,
                    // 1; zero or negative values add nothing, so eight slots hold at most four
                    // nibbles from each.
                    for (int pass = 0; pass < 2; ++pass) {
                        while (packed > 0) {
                            this.digits[count++] = packed & 0xF;
                            packed >>= 4;
                        }
                        packed = this.attributes[10];
                    }
                    this.corners[0] = this.posX + (this.attributes[11] << Config.fixedShift);
                    this.corners[1] = this.posY + (this.attributes[12] << Config.fixedShift);
                    this.corners[2] = this.posX + (this.attributes[11] + this.attributes[13] << Config.fixedShift);
                    this.corners[3] = this.posY + (this.attributes[12] + this.attributes[14] << Config.fixedShift);
                }
                // Action 4 clears the two flags the group masks may have set above, and action 3
                // adds two flags.
                if (this.action == 4) {
                    this.clearFlag(4096);
                    this.clearFlag(1024);
                }
                if (this.action == 3) {
                    this.setFlag(262144);
                    this.setFlag(16384);
                    break;
                }
                break;
            case 48:
                this.countdown = this.attributes[7];
                this.cooldown2 = this.attributes[8];
                // Keeps the starting countdown so it is still known after countdown changes.
                this.countdownStart = this.countdown;
                break;
            case 8:
                this.priority = 50;
                this.damageTimer = this.attributes[9];
                this.cooldown2 = this.attributes[10];
                break;
            case 59:
                this.priority = 59;
                if (this.animator != null) {
                    this.animator.play(22, 1);
                }
                break;
            case 58:
                this.priority = 59;
                if (this.animator != null && this.facing2 == 23) {
                    this.priority = 100;
                    break;
                }
                break;
            case 53:
            case 55:
                this.priority = 80;
                break;
            case 39:
                this.setFlag(262144);
                this.priority = 0;
                break;
            case 25:
                if (this.attributes == null || this.attributes[9] != 1) {
                    break;
                }
                this.setFlag(1048576);
                // Applies only when attributes is present and attributes[9] is 1; the actor is
                // then flagged and flipped vertically.
                this.setFlippedV(true);
                break;
            case 13:
                // attributes[12] of -1 picks a different flag for kind 13, matching the exclusions
                // in findNearest and the group 1 check.
                if (this.attributes[12] == -1) {
                    this.setFlag(268435456);
                } else {
                    this.setFlag(262144);
                }
                break;
            case 37: {
                int value = this.attributes[7];
                int count = 0;
                // Decimal digits, least significant first, so 407 yields 7, 0, 4. A short has at
                // most five digits, and zero or negative values yield none.
                while (value > 0) {
                    this.digits[count++] = value % 10;
                    value /= 10;
                }
            }
            break;
            case 7:
                this.setFlag(262144);
                if (this.attributes[7] == 2) {
                    // toughness, which hits wear down (onMessage)
                    this.actionState = this.attributes[5];
                }
                this.priority = 1;
                break;
            case 38:
                this.setFlag(262144);
                break;
            case 32:
                this.setFlag(262144);
                this.action = this.attributes[8];
                this.cooldown2 = this.attributes[7];
                this.damageTimer = this.attributes[9];
                if (this.animator != null && this.action == 1) {
                    this.animator.play(7, -1);
                }
                break;
            case 29:
                // Dropping the animator also makes the variant block below skip this actor.
                this.animator = null;
                break;
            case 27:
                this.priority = 0;
                break;
            case 40:
                this.setFlag(262144);
                this.cooldown2 = this.attributes[7];
                break;
            case 19:
                this.priority = 100;
                break;
            case 24:
                this.damageTimer = this.attributes[8];
                this.cooldown2 = this.attributes[9];
                this.stunTimer = this.attributes[10];
                if (this.attributes[11] > 0) {
                    // When attributes[11] is positive, attackTimer starts at three frames' worth
                    // of GameCanvas.frameDelta.
                    this.attackTimer = GameCanvas.frameDelta * 3;
                    break;
                }
                break;
        }
        if (this.animator != null) {
            // Chooses the variant index from GameCanvas.state for each kind. Kind 34 keeps its previous
            // angle when neither of its conditions holds, and kind 23 reads hitCounter, so that
            // must be set.
            switch (this.kind) {
                case 8:
                    if (GameCanvas.state == -1) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 9:
                    if (GameCanvas.state == 4) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 23:
                    this.hitCounter.track(28, this.animator.frame, 10000, 0);
                    break;
                case 25:
                    if (GameCanvas.state == 6) {
                        this.angle = 5;
                    } else if (GameCanvas.state == -1) {
                        this.angle = 4;
                    } else if (GameCanvas.state == 4) {
                        this.angle = 3;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 33:
                    if (GameCanvas.state == 6) {
                        this.angle = 4;
                    } else if (GameCanvas.state == 4) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 34:
                    if (GameCanvas.state == 6) {
                        this.angle = 2;
                        this.animator.variant = 2;
                    } else if (GameCanvas.bloodEnabled) {
                        this.angle = 1;
                        this.animator.variant = 1;
                    }
                    if (GameCanvas.bloodEnabled && this.attributes[6] >= 4) {
                        this.animator.play(-1, -1);
                        break;
                    }
                    break;
                case 37:
                    this.angle = 0;
                    break;
                case 11:
                case 24:
                case 49:
                case 53:
                case 55:
                case 59:
                    if (GameCanvas.state == 6) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 14:
                    if (GameCanvas.state == 6 || GameCanvas.state == -1) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 16:
                    if (GameCanvas.state == 6) {
                        this.angle = 2;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 41:
                    if (GameCanvas.state == -1) {
                        this.angle = 2;
                    } else {
                        this.angle = 0;
                    }
                    // Kind 41 also saves its choice in the shared lastAction.
                    lastAction = this.angle;
                    break;
                default:
                    this.angle = 0;
                    break;
            }
            // Keeps the animation the record (or the kind above) started, or starts 0 where none
            // plays (spawnEntity has just switched the frames), restarts its time, applies the
            // chosen variant, reports the kind through onInput and reapplies the current state
            // through setAction, in that order.
            if (this.animator.animation < 0) {
                this.animator.setAnimation(0);
            }
            this.animator.timer = 0;
            this.animator.variant = this.angle;
            onInput(3, this.kind);
            this.setAction(this.state);
        }
        this.age = 50;
        // Roles.table holds flat kind, value pairs; the first pair matching kind sets age,
        // otherwise it stays 50. A table starting 5, 80 gives kind 5 an age of 80.
        for (int i = 0; i < Roles.table.length; i += 2) {
            if (Roles.table[i] == this.kind) {
                this.age = Roles.table[i + 1];
                break;
            }
        }
        // Runs after all per-kind setup, so it sees the final fields and flags.
        this.updateClip();
    }

/*
 * Base type for game entities. It turns input events and messages from other entities into
 * animation changes, flag changes and applyAction calls, chosen by kind, actionType and state.
 * Entities on a path keep pathNode into the shared linked-node table GameCanvas.pathNodes:
 * moveAlongPath moves distance between neighbouring nodes and relinks them, snapToPath turns the
 * node into posX/posY, and tryLeavePath detaches the entity. updateTap must run once per frame before
 * checkTap reads its result. render has two drawing modes, chosen by GameCanvas.compactLayout, and
 * the static layer lists are chained through nextInList.
 */

/**
 * Base class for the game's objects: message and input handling, movement along
 * path nodes, key-tap tracking and drawing.
 */

    /**
     * Handles an input event; action 10 with target 20 finishes the current
     * animation step of a directed enemy.
     */
    public void onInput(int action, int target) {
        if (action == 10) {
            switch (target) {
                case 20:
                    // Only kind 49 reacts. The chosen animation depends on actionType; types not
                    // listed here leave the animator unchanged.
                    if (kind == 49) {
                        if (actionType == 0) {
                            animator.play(8, 1, true);
                        } else if (actionType == 3) {
                            animator.setSprite(GameCanvas.spriteSets[29]);
                            if (airborne) {
                                animator.play(8, 1, true);
                            } else {
                                // On the ground, Camera.mode picks one of three animations: 19 for
                                // mode 1, 20 for mode 2, 18 otherwise.
                                if (Camera.mode == 1) {
                                    animator.play(19, 1, true);
                                } else if (Camera.mode == 2) {
                                    animator.play(20, 1, true);
                                } else {
                                    animator.play(18, 1, true);
                                }
                            }
                        } else if (actionType == 5) {
                            // Flag 8 is cleared before the frames are switched back to sprite set
                            // 29 and animation 1 is looped.
                            clearFlag(8);
                            animator.setSprite(GameCanvas.spriteSets[29]);
                            animator.play(1, 1, true);
                        } else if (actionType == 6 || actionType == 8) {
                            animator.setSprite(GameCanvas.spriteSets[29]);
                            animator.scale = 1;
                            animator.play(1, 1);
                            GameCanvas.queueSound(40);
                        } else if (actionType == 9) {
                            animator.play(9, 1);
                        } else if (actionType == 16) {
                            applyAction(-2);
                        } else if (actionType == 10 || actionType == 11 || actionType == 12) {
                            animator.play(1, 1);
                        } else if (actionType == 14) {
                            applyAction(-2);
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Actions 3 and 18 have the same effect: kind 8 gets group 1 and kind 24 gets group 4, and
        // any other kind keeps its actionTable.
        if (action == 3) {
            switch (kind) {
                case 8:
                    actionTable = 1;
                    return;
                case 24:
                    actionTable = 4;
                    break;
                default:
                    break;
            }
            return;
        }
        if (action == 18) {
            switch (kind) {
                case 8:
                    actionTable = 1;
                    return;
                case 24:
                    actionTable = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a message from another entity: 7 = spawn notification,
     * 6 = activation, 0 = hit with the given damage in {@code target}.
     */
    public void onMessage(Character sender, int action, int x, int y, int target) {
        if (action == 7) {
            // A kind 5 entity that holds camera focus sends itself message 20 while curPlatform
            // still points at it. Only then is focus dropped and cameraMode set to 2.
            if (kind == 5) {
                applyAction(0);
                if (GameCanvas.activeZone == this) {
                    onMessage(this, 20, 0, 0, 0);
                    GameCanvas.activeZone = null;
                    GameCanvas.cameraMode = 2;
                }
            }
            return;
        }

        if (action == 6) {
            if (kind == 39) {
                animator.play(0, -1);
            }
            // In the compact layout, a kind 24 in state 0 with damageTimer running jumps to the
            // player's x and depth, and a running stunTimer sets flag 8.
            if (GameCanvas.compactLayout && kind == 24) {
                if (state == 0 && damageTimer > 0) {
                    posX = GameCanvas.player.posX;
                    baseY = GameCanvas.player.baseY;
                }
                if (stunTimer > 0) {
                    setFlag(8);
                }
            }
            // Split into a grid of copies, once
            if (!GameCanvas.compactLayout && kind == 19 && !hasFlag2(Integer.MIN_VALUE) && !hasFlag2(0x20000000)) {
                // Flag 0x20000000 marks the split as done, so a later activation skips it. The
                // split is also skipped when flag Integer.MIN_VALUE is set, and the flag is set
                // even when the grid is empty.
                setFlag(0x20000000);
                int px = posX;
                int py = posY;
                // attributes[11] gives rows and [12] columns. Each copy moves x by [13]+[16] and y
                // by [15], and each row adds [14] to y. px is not reset per row, so with [13]=10
                // and the rest 0, two rows of three sit at x+10..x+30, then x+40..x+60.
                for (int row = 0; row < attributes[11]; row++) {
                    for (int col = 0; col < attributes[12]; col++) {
                        px += attributes[13] << Config.fixedShift;
                        py += attributes[15] << Config.fixedShift;
                        px += attributes[16] << Config.fixedShift;
                        Character spawn = GameCanvas.spawnEntity(19, 26, px, py);
                        spawn.animator.play(1, -1);
                        // Each copy gets its own array filled with this entity's values, so later
                        // changes to one copy's attributes do not affect the others.
                        spawn.attributes = new short[attributes.length];
                        for (int i = 0; i < spawn.attributes.length; i++) {
                            spawn.attributes[i] = attributes[i];
                        }
                        spawn.updateClip();
                    }
                    py += attributes[14] << Config.fixedShift;
                }
            }
            return;
        }

        if (action == 0) {
            if (kind == 7) {
                // Hits count only while animator.frame is 0. Example: actionState 3 hit twice
                // for 2 goes to 1 (animation 1), then to -1 (animation 2 plus linked triggers).
                if (animator.frame == 0) {
                    actionState -= target;
                    delay = 0;

                    if (actionState <= 0) {
                        GameCanvas.queueSound(-1);
                        animator.play(2, 1);
                        // Trigger up to three linked actors
                        for (int i = 0; i < 3; i++) {
                            // attributes[8..10] hold up to three linked actor ids, and a negative
                            // value means an empty slot. A kind 18 link is put in state 20 and
                            // finished; any other kind gets action 20.
                            if (attributes[i + 8] >= 0) {
                                Character linked = GameCanvas.findById(attributes[i + 8]);
                                if (linked.kind == 18) {
                                    linked.state = 20;
                                    ((ActorEntity) linked).finish();
                                } else {
                                    linked.applyAction(20);
                                }
                            }
                        }
                    } else {
                        animator.play(1, 1);
                    }
                }
            } else if (kind == 8) {
                // Kind 8 ignores hits from a sender whose actionType is 10. Any other hit applies
                // action 171.
                if (sender.actionType == 10) {
                    return;
                }
                applyAction(171);
            } else if (kind == 28 && state == 0) {
                animator.play(9, 1);
                state = 5;
            }

            // This runs after the receiver's own handling, so a kind 28 just moved from state 0 to
            // 5 does not block it. Only a kind 28 in state 4 protects the kind 49 sender from
            // being stopped and given action 20.
            if (sender.kind == 49 && sender.actionType != 4 && sender.state != 20) {
                if (kind == 28 && state == 4) {
                    return;
                }
                sender.resetMotion();
                sender.applyAction(20);
            }
        }
    }

    /** Simple identity function — passes through values. */
    static int passThrough(int x) {
        return x;
    }

    /** Returns the key if it was tapped again within the tap window, else -1. */
    public final int checkTap(int key) {
        // tapRepeated is recomputed by every updateTap, so the result holds only for the frame in
        // which the repeat was seen.
        return tapRepeated && this.tapKey == key ? this.tapKey : -1;
    }

    /**
     * Per-frame tap tracking: a key pressed again within 520 ms of the last
     * key change sets the tap flag; after that window the key is forgotten.
     */
    public final void updateTap() {
        // The timer measures time since tapKey last changed, not since the latest press. Frames
        // with no key (-1) neither reset it nor forget the key before 520 ms.
        final int key = GameCanvas.findPressedKey();
        this.tapRepeated = false;
        this.tapTime += GameCanvas.frameDelta;
        // Example: key 5 seen at 0 ms, then 5 again at 300 ms sets the flag. If 5 comes again at
        // 600 ms, the key is first forgotten, so that press starts a new window instead of
        // counting as a tap.
        if (this.tapTime <= 520) {
            if (key != -1 && this.tapKey == key) {
                this.tapRepeated = true;
            }
        } else {
            this.tapKey = -1;
        }
        // A different key restarts the window with that key. Repeats of the same key keep the old
        // start time.
        if (this.tapKey != key && key != -1) {
            this.tapTime = 0;
            this.tapKey = key;
        }
    }

    /** Whether the next node is available on the left path. */
    public final boolean canMoveLeft() {
        if (pathNode <= -1) {
            return false;
        }

        // Node slot +0 holds a cell index into GameCanvas.pathCells. That cell's +10 and +11 entries
        // name the left and right neighbour nodes.
        int cell = GameCanvas.pathNodes[pathNode];
        short leftNode = GameCanvas.pathCells[cell + 10];
        // The left move is open when the previous link (slot +1) is the cell's left node and this
        // node's distance from it (slot +3) has reached 0.
        if (GameCanvas.pathNodes[pathNode + 1] == leftNode && GameCanvas.pathNodes[pathNode + 3] == 0) {
            return true;
        }
        return false;
    }

    /** Whether the next node is available on the right path. */
    public final boolean canMoveRight() {
        // Requires pathNode >= 0. The right side checks the next link (slot +2) and whether the
        // right node's own distance is 0.
        int cell = GameCanvas.pathNodes[pathNode];
        short rightNode = GameCanvas.pathCells[cell + 11];
        if (GameCanvas.pathNodes[pathNode + 2] == rightNode && GameCanvas.pathNodes[rightNode + 3] == 0) {
            return true;
        }
        return false;
    }

    /** Attempt to leave the path at its end and drop onto the adjacent cell. */
    public final boolean tryLeavePath() {
        // The entity leaves toward the left when velX <= 0 and the left is open, or toward the
        // right when velX >= 0 and the right is open. With velX == 0, posY is not taken from a
        // neighbour node.
        if ((this.velX > 0 || !this.canMoveLeft()) && (this.velX < 0 || !this.canMoveRight())) {
            return false;
        } else {
            int cell = GameCanvas.pathNodes[this.pathNode];
            short leftNode = GameCanvas.pathCells[cell + 10];
            short rightNode = GameCanvas.pathCells[cell + 11];
            short gridIndex = GameCanvas.pathCells[cell];
            if (this.velX < 0) {
                this.posY = GameCanvas.pathNodes[leftNode + 5];
            } else if (this.velX > 0) {
                this.posY = GameCanvas.pathNodes[rightNode + 5];
            }

            // The neighbour's y offset (slot +5) plus the cell's grid y minus 2, converted to
            // fixed point, becomes the new posY.
            this.posY += (GameCanvas.cellOrigins[gridIndex + 1] - 2) << Config.fixedShift;
            this.onPath = false;
            // All node data is read before the node is released, after which pathNode is set to
            // -1 and no longer refers to it.
            GameCanvas.freeNode(this.pathNode);
            this.pathNode = -1;
            this.pathCell = -1;
            return true;
        }
    }

    /**
     * Moves this entity along its path by {@code speed} units per second.
     * Slot +1/+2 of a node link to the previous/next node, slot +3 holds the
     * remaining distance; when a step passes a node the links are swapped.
     */
    final void moveAlongPath(int speed) {
        if (speed == 0) {
            return;
        }
        // Nothing moves without a next node. Otherwise prevNode and nextNode are kept from before
        // the move for the end-node test below.
        if (GameCanvas.pathNodes[pathNode + 2] < 0) {
            return;
        }

        int prevNode = GameCanvas.pathNodes[pathNode + 1];
        int nextNode = GameCanvas.pathNodes[pathNode + 2];
        if (speed < 0) {
            // step is speed * frameDelta / 1000, so speed 120 with a 50 ms frame gives 6. Moving
            // back lowers this node's distance from its predecessor and adds the same amount to
            // the next node, so the total stays the same.
            int step = -speed * GameCanvas.frameDelta / 1000;
            int remainIndex = pathNode + 3;
            if (step > GameCanvas.pathNodes[remainIndex]) {
                int after = GameCanvas.pathNodes[pathNode + 2];
                int overflow = step - GameCanvas.pathNodes[remainIndex];
                // The next node always takes all of the remaining distance first, whether or not
                // the entity then passes its predecessor.
                GameCanvas.pathNodes[after + 3] += GameCanvas.pathNodes[remainIndex];
                int before = GameCanvas.pathNodes[pathNode + 1];
                int beforeBefore;
                // With no node before the predecessor, the move is clamped at distance 0 and the
                // rest of the step is lost.
                if ((beforeBefore = GameCanvas.pathNodes[before + 1]) == -1) {
                    GameCanvas.pathNodes[remainIndex] = 0;
                } else {
                    // Passing the predecessor swaps the two nodes. Example: own 4, predecessor 10,
                    // step 6 gives overflow 2, so this node becomes 10-2=8 from beforeBefore and
                    // the predecessor 2 from this node.
                    int beforeRemainIndex = before + 3;
                    GameCanvas.pathNodes[remainIndex] = GameCanvas.pathNodes[beforeRemainIndex] - overflow;
                    GameCanvas.pathNodes[beforeRemainIndex] = overflow;
                    GameCanvas.pathNodes[after + 1] = before;
                    GameCanvas.pathNodes[before + 2] = after;
                    GameCanvas.pathNodes[pathNode + 1] = beforeBefore;
                    GameCanvas.pathNodes[pathNode + 2] = before;
                    GameCanvas.pathNodes[before + 1] = pathNode;
                    GameCanvas.pathNodes[beforeBefore + 2] = pathNode;
                }
            } else {
                int after = GameCanvas.pathNodes[pathNode + 2];
                GameCanvas.pathNodes[after + 3] += step;
                GameCanvas.pathNodes[remainIndex] -= step;
            }

            // facing changes only between 0 and 1, so an entity still at -1 keeps -1 whichever way
            // it moves.
            if (this.facing == 0) {
                this.facing ^= 1;
            }
        } else {
            // Moving forward moves distance from the next node's slot +3, its gap to this node,
            // into this node's own slot +3.
            int step = speed * GameCanvas.frameDelta / 1000;
            int after = GameCanvas.pathNodes[pathNode + 2];
            int afterRemainIndex = after + 3;
            if (step > GameCanvas.pathNodes[afterRemainIndex]) {
                int overflow = step - GameCanvas.pathNodes[afterRemainIndex];
                int afterAfter;
                // With no node after the next one, the entity stops exactly on the next node: it
                // takes the whole gap and leaves 0.
                if ((afterAfter = GameCanvas.pathNodes[after + 2]) == -1) {
                    GameCanvas.pathNodes[pathNode + 3] += GameCanvas.pathNodes[afterRemainIndex];
                    GameCanvas.pathNodes[afterRemainIndex] = 0;
                } else {
                    // Passing the next node swaps them. Example: own 5, next 3, afterAfter 10,
                    // step 4 gives overflow 1, so the next node becomes 8, this node 1 and
                    // afterAfter 9, still 18 in total.
                    GameCanvas.pathNodes[afterRemainIndex] += GameCanvas.pathNodes[pathNode + 3];
                    GameCanvas.pathNodes[pathNode + 3] = overflow;
                    GameCanvas.pathNodes[afterAfter + 3] -= overflow;
                    int before = GameCanvas.pathNodes[pathNode + 1];
                    GameCanvas.pathNodes[before + 2] = after;
                    GameCanvas.pathNodes[after + 1] = before;
                    GameCanvas.pathNodes[pathNode + 1] = after;
                    GameCanvas.pathNodes[pathNode + 2] = afterAfter;
                    GameCanvas.pathNodes[after + 2] = pathNode;
                    GameCanvas.pathNodes[afterAfter + 1] = pathNode;
                }
            } else {
                GameCanvas.pathNodes[pathNode + 3] += step;
                GameCanvas.pathNodes[afterRemainIndex] -= step;
            }

            if (this.facing == 1) {
                this.facing ^= 1;
            }
        }

        int cell = GameCanvas.pathNodes[this.pathNode];
        short endNode;
        // pathCells +9 names the cell's end node (-1 none). The move is committed when the cell is
        // solid and this step passed the end node: it was the previous link and is now the next
        // one, or the reverse.
        if ((endNode = GameCanvas.pathCells[cell + 9]) != -1
                && GameCanvas.isSolidNode(cell) && (prevNode == endNode && GameCanvas.pathNodes[this.pathNode + 2] == endNode
                        || nextNode == endNode && GameCanvas.pathNodes[this.pathNode + 1] == endNode)) {
            // fromPrev is 1 when the end node was the previous link before the move.
            // applyAction(3) runs only after spendStop.
            int fromPrev = prevNode == endNode ? 1 : 0;
            GameCanvas.spendStop(cell, endNode, fromPrev);
            this.applyAction(3);
        }
    }

    /** Places this entity at its current path position, remembering the previous one. */
    final void snapToPath() {
        if (this.pathNode == -1) {
            return;
        }
        int cell = GameCanvas.pathNodes[this.pathNode];
        short gridIndex = GameCanvas.pathCells[cell];
        int cellX = GameCanvas.cellOrigins[gridIndex] << Config.fixedShift;
        int cellY = GameCanvas.cellOrigins[gridIndex + 1] << Config.fixedShift;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // Node slots +4 and +5 are offsets added to the cell's grid coordinates, which are shifted
        // to fixed point.
        this.posX = GameCanvas.pathNodes[this.pathNode + 4] + cellX;
        this.posY = GameCanvas.pathNodes[this.pathNode + 5] + cellY;
        // The 2-unit lift matches the -2 that tryLeavePath uses when it drops the entity off the path.
        if (this.onPath) {
            this.accelY = 0;
            this.velY = 0;
            this.posY -= 2 << Config.fixedShift;
        }
    }

    /**
     * Draws this entity. In the compact layout the position is projected by
     * depth and scaled; otherwise the animator is drawn with per-kind extras.
     */
    public final void render() {
        if (GameCanvas.compactLayout) {
            if (this.animator == null || kind == 6 && actionState < 0) {
                return;
            }
            if (this.kind == 26 && this.state == 3) {
                this.baseY = GameCanvas.player.baseY;
            }
            // toPixels is applied to the magnitude and the sign restored, so negative
            // coordinates map symmetrically.
            int drawX = this.posX > 0 ? GameCanvas.toPixels(this.posX) : -GameCanvas.toPixels(-this.posX);
            int drawY = this.posY > 0 ? GameCanvas.toPixels(this.posY) : -GameCanvas.toPixels(-this.posY);
            // depth is baseY relative to the camera depth in whole units.
            int depth = this.baseY - (GameCanvas.cameraDepth >> Config.fixedShift);
            int zoom = 0;
            if (depth != 0) {
                // Example: depth 1000 gives 75*750*100/(-225000)/2 = -12, so the entity is drawn with
                // zoom 12. depth 600 gives -9 and the draw is skipped below.
                zoom = 75 * (depth - 250) * 100 / (depth * -225) / 2;
            }
            if (zoom > -10) {
                return;
            }
            if (zoom < 0) {
                zoom = -zoom;
            }
            // Width is 8/3 of the scale: zoom 12 gives drawSize 32.
            int drawSize = ((zoom << 1 << 2) / 3);
            switch (kind) {
                // Kinds 1 and 30 keep x relative to the screen centre unscaled. They take y from
                // the scale alone, with widths adjusted by -40 and +30.
                case 1:
                    drawX -= GameCanvas.viewX + GameCanvas.WIDTH / 2;
                    drawY = zoom * (230 - (GameCanvas.viewY + 130)) / 50;
                    drawSize -= 40;
                    break;
                case 6:
                case 19:
                case 22:
                case 23:
                case 24:
                case 31:
                case 36:
                case 50:
                case 51:
                    if (kind == 24 && state == 3) {
                        drawSize -= 30;
                    }
                    // Both axes are scaled by zoom/50 around the screen centre (viewX+120,
                    // viewY+130), which is added back after the switch.
                    drawX = zoom * (drawX - (GameCanvas.viewX + GameCanvas.WIDTH / 2)) / 50;
                    drawY = zoom * (-drawY + 230 - (GameCanvas.viewY + 130)) / 50;
                    if (kind == 6) {
                        drawSize = 150;
                        drawX = GameCanvas.toPixels(posX) - (GameCanvas.viewX + GameCanvas.WIDTH / 2);
                        drawY = 160 - (GameCanvas.viewY + 130);
                    }
                    if (kind == 19) {
                        drawY -= GameCanvas.toPixels(Drawable.boundsMinX);
                    }
                    break;
                case 30:
                    drawX -= GameCanvas.viewX + GameCanvas.WIDTH / 2;
                    drawY = zoom * (230 - (GameCanvas.viewY + 130)) / 50;
                    drawSize += 30;
                    break;
                default:
                    drawSize = 100;
                    break;
            }
            // A kind 24 in state 1 or 3 draws a red line from its boss to the centre of its own
            // body bounds while attackTimer runs and cooldown2 has expired.
            if (this.kind == 24 && (this.state == 1 || this.state == 3)) {
                Character boss = GameCanvas.findById(this.attributes[11]);
                if (this.attackTimer > 0 && this.cooldown2 <= 0 && boss != null) {
                    boss.loadFrameBox();
                    int kx = GameCanvas.toPixels(Character.frameBox[0]);
                    int ky = GameCanvas.toPixels(Character.frameBox[1]);
                    int[] t = this.computeScreenBounds(this.bodyOffsets);
                    GameCanvas.graphics.setColor(255, 0, 0);
                    GameCanvas.graphics.drawLine(kx, ky, GameCanvas.toPixels((t[0] + t[2]) / 2), GameCanvas.toPixels((t[1] + t[3]) / 2));
                }
            }
            if (this.kind == 26) {
                drawX -= GameCanvas.viewX + GameCanvas.WIDTH / 2;
                if (this.state == 0) {
                    return;
                }
                if (this.state == 1) {
                    drawSize = 50;
                    drawY -= GameCanvas.viewY + 130;
                }
                if (this.state == 3) {
                    drawY = zoom * (-drawY + 230 - (GameCanvas.viewY + 130)) / 50;
                    drawY -= this.animTimeout;
                    drawSize = 100;
                }
            }
            drawX += GameCanvas.viewX + GameCanvas.WIDTH / 2;
            drawY += GameCanvas.viewY + 130;
            // Widths below 10 are not drawn, and larger ones are capped at 500.
            if (drawSize < 10) {
                return;
            }
            if (drawSize > 500) {
                drawSize = 500;
            }
            // The zoom is set only when Config.depthScaling is set. The actionCode bits are cleared
            // afterwards under the same condition.
            if (Config.depthScaling) {
                switch (kind) {
                    case 22:
                    case 23:
                    case 31:
                        GameCanvas.setFlag(11, false);
                        this.animator.scale = drawSize;
                        break;
                    default:
                        break;
                }
            }
            // Kinds 31 and 22 are drawn by the shared static trackers, first set to sprite sets 17
            // and 27. Kind 23 uses this entity's own tracker, and every other kind uses the
            // animator.
            if (this.kind == 31) {
                smallTracker.configure(17, this.animator.frame, 10, 10);
                this.animator.x = drawX - GameCanvas.viewX;
                this.animator.y = drawY - GameCanvas.viewY;
                smallTracker.draw(drawX - GameCanvas.viewX, drawY - GameCanvas.viewY, drawSize, 0);
            } else if (this.kind == 22) {
                largeTracker.configure(27, this.animator.frame, 10, 10);
                this.animator.x = drawX - GameCanvas.viewX;
                this.animator.y = drawY - GameCanvas.viewY;
                largeTracker.draw(drawX - GameCanvas.viewX, drawY - GameCanvas.viewY, drawSize, 0);
            } else if (this.kind == 23) {
                this.animator.x = drawX - GameCanvas.viewX;
                this.animator.y = drawY - GameCanvas.viewY;
                hitCounter.draw(drawX - GameCanvas.viewX, drawY - GameCanvas.viewY, drawSize, 0);
            } else {
                this.animator.x = drawX - GameCanvas.viewX;
                this.animator.y = drawY - GameCanvas.viewY;
                this.animator.draw();
            }
            if (Config.depthScaling) {
                GameCanvas.actionCode &= ~0x1de0;
            }
        } else {
            switch (this.kind) {
                case 3:
                    // Kind 3 never draws its animator here. With attributes[8] == 12 in state 1 it
                    // draws the app name, and with 14 its string, hidden for 5 of every 10 frames
                    // in state 1.
                    if (this.attributes[8] == 12 && this.state == 1) {
                        GameCanvas.fontSets[1].drawText(GameCanvas.graphics, GameCanvas.creditsText, GameCanvas.creditsLines,
                                GameCanvas.WIDTH / 2, GameCanvas.creditsY, 0, 999, 17, -1);
                    }

                    if (this.attributes[8] == 14 && this.state == 1 && GameCanvas.frameCount % 10 < 5) {
                        ++Character.blinkCount;
                        return;
                    }
                    // The other frames of state 1, and state 3, show string promptStringId centred,
                    // each letter at its place in the line moved right by its letterOffsets value.
                    if (this.attributes[8] == 14 && letterOffsets != null && GameCanvas.graphics != null) {
                        Sprite sprite = GameCanvas.fontSets[1];
                        String text = GameCanvas.getString(promptStringId);
                        int left = GameCanvas.WIDTH / 2 - sprite.font().stringWidth(text) / 2;
                        short[] letter = new short[3];
                        letter[0] = 1;
                        for (int index = 0; index < letterOffsets.length; index++) {
                            letter[1] = (short) index;
                            letter[2] = (short) (index + 1);
                            sprite.drawText(GameCanvas.graphics, text, letter, left + sprite.font().substringWidth(text, 0, index) + letterOffsets[index],
                                    GameCanvas.HEIGHT / 4, 0, 1, 20, -1);
                        }
                    }
                    break;
                case 10: {
                    // Draw a chain of 13-pixel segments down to the linked actor
                    updateScreenPosition();
                    animator.draw();
                    Character linked = GameCanvas.findById(attributes[8]);
                    if (linked != null) {
                        linked.updateScreenPosition();
                        if (screenAnchorY < linked.screenAnchorY) {
                            screenAnchorY = linked.screenAnchorY;
                        }
                        // screenAnchorY was raised to the linked actor's, so diff is never negative.
                        // Example: 100 over 60 gives three segments at y 87, 74 and 61, then frame
                        // 17 for the 1-pixel remainder.
                        int diff = screenAnchorY - linked.screenAnchorY;
                        int fullLines = diff / 13;
                        int remainder = diff % 13;
                        for (int i = 1; i <= fullLines; i++) {
                            int lineY = screenAnchorY - i * 13;
                            // Segments whose top is 13 or more pixels above the screen are
                            // skipped.
                            if (lineY > -13) {
                                animator.sprite.draw(GameCanvas.graphics, 2, 0, screenAnchorX, lineY, 0, 0, 0);
                            }
                        }
                        animator.sprite.draw(GameCanvas.graphics, 18 - remainder, linked.screenAnchorX, linked.screenAnchorY, 0, 0, 0);
                    }
                    return;
                }
                case 29:
                    GameCanvas.drawPathSegments(GameCanvas.viewX, GameCanvas.viewY);
                    return;
                default:
                    if (kind == 6 && actionState < 0) {
                        return;
                    }
                    if (this.animator != null) {
                        updateScreenPosition();
                        this.animator.draw();
                        // While the player is dying, kind 1 is also drawn rotated with bestBounds,
                        // and bestBounds is then overwritten with this entity's bounds.
                        if (kind == 1 && GameCanvas.player.dying) {
                            animator.sprite.drawRotated(bestBounds, animator.frame,
                                    animator.rotation, screenAnchorX, screenAnchorY, animator.orient);
                            bestBounds[2] = boundsMaxX;
                            bestBounds[0] = boundsMinX;
                            bestBounds[1] = boundsMinY;
                            bestBounds[3] = boundsMaxY;
                        }
                    }
                    // The cursor is placed at the player's overlayX/overlayY minus the camera
                    // offset and advanced by the frame time.
                    if (kind == 1 && Camera.cursor != null) {
                        Cursor cursor = Camera.cursor;
                        cursor.x = GameCanvas.player.overlayX - GameCanvas.viewX;
                        cursor.y = GameCanvas.player.overlayY - GameCanvas.viewY;
                        Camera.cursor.advance(GameCanvas.frameDelta);
                        Camera.cursor.draw();
                    }
                    if (kind == 58) {
                        // Gauge: red frame, green fill from the player's level
                        if (actionState == 1) {
                            // The frame is 10 by 40 pixels. Example: the player's pendingAction at 25
                            // gives fillTop = barY + 30 and a 10-pixel fill, rising from the
                            // bottom.
                            GameCanvas.graphics.setColor(0xff0000);
                            GameCanvas.drawRectangle(ammo2, barY, 10, 40);

                            GameCanvas.graphics.setColor(0xff00);
                            int fillTop = barY + (100 - ((Character) GameCanvas.player).pendingAction) * 40 / 100;
                            int fillH = ((Character) GameCanvas.player).pendingAction * 40 / 100;
                            GameCanvas.fillRect(GameCanvas.graphics, ammo2, fillTop, 10, fillH);
                        }
                        animator.draw();
                    }
                    // A kind 11 in state 37, 38 or 44 is reset during drawing, except in state 38
                    // when attributes[7] is 4.
                    if (kind == 11 && (state == 37 || state == 38 || state == 44)
                            && (attributes[7] != 4 || state != 38)) {
                        ((ActorEntity) this).placeCarried();
                    }
                    break;
            }
        }
    }

    /** Depth in the compact layout, hit points otherwise. */
    private int getDrawOrder() {
        if (GameCanvas.compactLayout) {
            return this.baseY;
        }
        return this.priority;
    }

    /** Shifts the entities of actor list 3 that qualify by the global offset. */
    static void updateSpriteList() {
        Character next;
        // next is read before the entity is moved, so the walk follows the links as they stood.
        for (Character c = layerHeads[3]; c != null; c = next) {
            next = c.nextInList[3];
            // Only entities with flag 0x40000000 clear, 0x2000000 set, flag 4 held and age below
            // 10000 are moved.
            if ((c.flags & 0x40000000) == 0 && (c.flags & 0x2000000) != 0 && c.isKindInGroup(4) && c.age < 10000) {
                c.posX += (GameCanvas.shiftX + c.clipWidth) << Config.fixedShift;
                c.posY += (GameCanvas.shiftY + c.clipHeight) << Config.fixedShift;
                c.updateClip();
            }
        }
    }

/**
 * Holds one game actor's state and the per-frame behaviours that different kinds of actor run.
 * These include a camera-pinned overlay, a tap counter, an edge spawner, a moving lift, doors and
 * crushers, a roaming carrier, a marker and an alarm. Actors share a static linked list whose head
 * is layerHeads[3] and whose links are nextInList[3]; most methods walk it to find overlaps or to send
 * messages. Per-instance tuning comes from the attributes array, and positions are fixed-point
 * values built by shifting pixel coordinates. Many behaviours use the animator's animation index
 * as their state, and move on when the current animation reports it has finished.
 */

    private static void pinToCamera() {
        Character next;
        for (Character cur = layerHeads[3]; cur != null; cur = next) {
            next = cur.nextInList[3];
            // Only entries with bit 0x2000000 set, bit 0x40000000 clear, flag 4 set and age under
            // 10000 are pinned; all other entries are left where they are.
            if ((cur.flags & 0x40000000) == 0 && (cur.flags & 0x2000000) != 0 && cur.isKindInGroup(4) && cur.age < 10000) {
                // pin to its anchor relative to the camera
                cur.posX = GameCanvas.viewX + cur.screenAnchorX << Config.fixedShift;
                cur.posY = GameCanvas.viewY + cur.screenAnchorY << Config.fixedShift;
                cur.updateClip();
                cur.loadFrameBox();
            }
        }
    }

    /**
     * Counts presses that come in quick succession: a press with delay under 400 moves actionState
     * one step, and a slower one starts the count again. Either way delay is reset to 0. When the
     * count reaches attackStep, the event is completed and the actor removed. With attackStep 3,
     * three quick presses finish it.
     */
    private void updateMashCounter() {
        this.animator.play(25 + this.actionType, -1);
        if (GameCanvas.isKeyPressed(1)) {
            if (this.delay < 400) {
                ++this.actionState;
                if (this.actionState >= attackStep) {
                    GameCanvas.completeEvent(frame);
                    this.deactivate(true);
                }
            } else {
                this.actionState = 0;
            }
            this.delay = 0;
        }
        // Follows the player every frame, raised by the body height.
        this.posX = GameCanvas.player.posX;
        this.posY = GameCanvas.player.posY - Drawable.bodyHeight;
    }

    /**
     * Feeds enemies in from the screen edges while the player stands inside this actor's area, or
     * while flag2 128 is set. Leaving the area resets the spawnTimer build-up. A spawn happens once
     * spawnTimer exceeds the chosen limit and fewer than attributes[9] spawns have been made.
     */
    private void trySpawnChild() {
        if (!pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, computeScreenBounds(this.bodyOffsets))
                && !this.hasFlag2(128)) {
            this.spawnTimer = 0;
            return;
        }
        int limit = attributes[10];
        // Type 11 uses a rhythm. The first spawn has limit -1, so it fires at once. Counts not
        // divisible by 3 use attributes[12], and every third uses attributes[10]. For example,
        // attackCount 3 keeps attributes[10], while attackCount 4 uses attributes[12].
        if (attributes[11] == 11) {
            if (attackCount == 0) {
                limit = -1;
            } else if (attackCount % 3 != 0) {
                limit = attributes[12];
            }
        } else if (attributes[12] < attributes[10]) {
            limit = GameCanvas.randomRange(attributes[12], attributes[10]);
        }
        if (spawnTimer > limit && attackCount < attributes[9]) {
            short typeCode = attributes[11];
            short entryMode = attributes[8];
            Character self = this;
            int mirror = attributes[14] == 1 ? 1 : 0;
            boolean fromLeft = GameCanvas.player.isFlipped();
            // Maps the type code to a spawn group. 8 gives 3, which spawns nothing. Codes up to 3
            // and code 12 give 1. Codes 4, 5, 9 and 13 give 2. 10, and also 6 and 7 through the
            // initial 0, give 0. 11 gives 4. For example, code 7 lands in group 0.
            int group = 0;
            if (typeCode == 8) {
                group = 3;
            } else if (typeCode <= 3) {
                group = 1;
            } else if (typeCode == 12) {
                group = 1;
            } else if (typeCode > 5 && typeCode != 9 && typeCode != 13) {
                if (typeCode == 10) {
                    group = 0;
                } else if (typeCode == 11) {
                    group = 4;
                }
            } else {
                group = 2;
            }
            // While the active entity is in state 1 with attributes[8] equal to 5, spawns always
            // enter from the right.
            if (GameCanvas.activeEntity != null && GameCanvas.activeEntity.state == 1 && GameCanvas.activeEntity.attributes[8] == 5) {
                fromLeft = false;
            }
            Character spawned = null;
            switch (group) {
                case 1: {
                    spawned = GameCanvas.spawnEntity(14, 12, self.posX, self.posY);
                    // Group 1 passes the type code on as the child's actionState; code 12 is
                    // remapped to 4 and also takes attributes[13] as its action.
                    spawned.actionState = typeCode;
                    if (typeCode == 12) {
                        spawned.actionState = 4;
                        spawned.action = self.attributes[13];
                    }
                    GameCanvas.queueSound(-1);
                    break;
                }
                case 0: {
                    // Subtype 3 uses a different entity kind; the actionState mapping is the same
                    // as below, with 10 giving 2, 6 giving 0 and 7 giving 1.
                    if (entryMode == 3) {
                        spawned = GameCanvas.spawnEntity(57, 23, self.posX, self.posY);
                        if (typeCode == 10) {
                            spawned.actionState = 2;
                        } else {
                            spawned.actionState = typeCode - 6;
                        }
                        // Variant 1 gets double hits and starts with ammo equal to that doubled
                        // value.
                        if (spawned.actionState == 1) {
                            spawned.facing2 = 1;
                            spawned.hits <<= 1;
                            spawned.ammo = spawned.hits;
                        }
                        spawned.animator.play(8, -1);
                        break;
                    }
                    spawned = GameCanvas.spawnEntity(25, 14, self.posX, self.posY);
                    if (typeCode == 10) {
                        spawned.actionState = 2;
                    } else {
                        spawned.actionState = typeCode - 6;
                    }
                    if (spawned.actionState == 1) {
                        spawned.facing2 = 1;
                        spawned.animator.play(3, -1);
                        spawned.hits <<= 1;
                        spawned.ammo = spawned.hits;
                    }
                    break;
                }
                case 2: {
                    spawned = GameCanvas.spawnEntity(16, 13, self.posX, self.posY);
                    // Group 2 tells the child its variant through its own attributes[7]: 4 gives
                    // 2, 5 gives 1, 9 gives 3 and 13 gives 4.
                    if (typeCode == 4) {
                        spawned.attributes[7] = 2;
                        break;
                    }
                    if (typeCode == 5) {
                        spawned.attributes[7] = 1;
                        break;
                    }
                    if (typeCode == 9) {
                        spawned.attributes[7] = 3;
                        break;
                    }
                    if (typeCode != 13) break;
                    spawned.attributes[7] = 4;
                    break;
                }
                case 4: {
                    ActorEntity knife = (ActorEntity) GameCanvas.spawnEntity(33, 16, self.posX, self.posY);
                    knife.animator.play(16, -1);
                    knife.action = 3;
                    knife.updateClip();
                    // The knife gets a child actor, and its corners span from this spawner's
                    // position by attributes[6] by attributes[7] pixels; it is placed against
                    // those corners further down.
                    knife.child = knife.createBlade();
                    knife.corners[0] = self.posX;
                    knife.corners[1] = self.posY;
                    knife.corners[2] = self.posX + (self.attributes[6] << Config.fixedShift);
                    knife.corners[3] = self.posY + (self.attributes[7] << Config.fixedShift);
                    spawned = knife;
                }
                // Group 3 never assigns spawned, so the null check below skips all placement and
                // the attack count.
                case 3:
            }
            if (spawned != null) {
                // enter from just outside the screen edge
                if (fromLeft) {
                    // Places the spawn one body width off the left of the camera, or one body
                    // width past viewX plus WIDTH, so it enters from out of view.
                    spawned.posX = (GameCanvas.viewX << Config.fixedShift)
                            - (spawned.bodyOffsets[2] - spawned.bodyOffsets[0]);
                } else {
                    spawned.posX = (GameCanvas.viewX + GameCanvas.WIDTH << Config.fixedShift)
                            + (spawned.bodyOffsets[2] - spawned.bodyOffsets[0]);
                }
                spawned.posY = GameCanvas.player.posY;
                // The subtype chooses the vertical entry. 0 puts the spawn one body height above
                // the player, 2 puts it at the middle of the player's box, 3 drops it from a
                // random x at the top, and 1 uses a random height between half its body below the
                // camera top and 160 pixels down.
                switch (entryMode) {
                    case 0: {
                        spawned.posY = GameCanvas.player.posY
                                - (spawned.bodyOffsets[3] - spawned.bodyOffsets[1]);
                        break;
                    }
                    case 2: {
                        final int halfH = GameCanvas.player.bodyOffsets[3] - GameCanvas.player.bodyOffsets[1] >> 1;
                        spawned.posY = GameCanvas.player.boundingBox[1] + halfH;
                        break;
                    }
                    case 3: {
                        spawned.posX = GameCanvas.randomRange(GameCanvas.viewX, GameCanvas.viewX + GameCanvas.WIDTH)
                                << Config.fixedShift;
                        spawned.posY = GameCanvas.viewY << Config.fixedShift;
                        spawned.posY -= spawned.bodyOffsets[3] - spawned.bodyOffsets[1];
                        if (spawned.kind == 57) {
                            // Kind 57 remembers its x relative to the camera and starts 65 pixels
                            // below the camera top instead.
                            spawned.ammo2 = spawned.posX - (GameCanvas.viewX << Config.fixedShift);
                            spawned.posY = GameCanvas.viewY + 65 << Config.fixedShift;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final int pixelHeight = GameCanvas.toPixels(spawned.bodyOffsets[3] - spawned.bodyOffsets[1]);
                        int randomY = GameCanvas.randomRange(GameCanvas.viewY + pixelHeight / 2, GameCanvas.viewY + 160);
                        spawned.posY = randomY << Config.fixedShift;
                    }
                }
                if (group == 2 || group == 4) {
                    spawned.sweepBounds();
                    if (group == 4) {
                        // The knife is moved to just right of the spawner's box, lined up with the
                        // bottom of its corners rectangle, and its child follows.
                        spawned.posX = self.boundingBox[2] + (spawned.bodyOffsets[2] - spawned.bodyOffsets[0]) / 2;
                        spawned.posY = spawned.corners[3] - (GameCanvas.player.bodyOffsets[3] - GameCanvas.player.bodyOffsets[1]);
                        spawned.child.posX = spawned.posX;
                        spawned.child.posY = spawned.posY;
                    }
                }
                // spawnX and spawnY keep the spawn position after all adjustments.
                spawned.spawnX = spawned.posX;
                spawned.spawnY = spawned.posY;
                self.spawnTimer = 0;
                ++self.attackCount;
                spawned.parent = self;
                if (self.attackCount > self.attributes[9]) {
                    self.attackCount = self.attributes[9];
                }
                // When attributes[14] is 1, the spawn is flagged and flipped vertically, and its
                // clip is recomputed to match.
                if (mirror != 0) {
                    spawned.setFlag(1048576);
                    spawned.setFlippedV(true);
                    spawned.updateClip();
                }
            }
        }
    }

    /**
     * Creates an effect actor of kind 50 with a random animation from randomRange(0, 3), starting
     * at startRotation and facing the given way. Nothing is created for the player while bloodEnabled
     * is set, and null is returned instead.
     */
    public final Character spawnSibling(boolean flipped, int startRotation) {
        if (GameCanvas.bloodEnabled && this == GameCanvas.player) {
            return null;
        }
        final Character lf = GameCanvas.spawnEntity(50, 8, 0, 0);
        final int rnd = GameCanvas.randomRange(0, 3);
        lf.animator.rotation = startRotation;
        lf.animator.play(rnd, 1);
        lf.setFlipped(flipped);
        // In the compact layout the effect sits at the player's base; otherwise it sits at this
        // actor's position, raised by spawnOffsetY.
        if (GameCanvas.compactLayout) {
            lf.setPosition(GameCanvas.player.posX, GameCanvas.player.baseY);
        } else {
            lf.setPosition(this.posX, this.posY - Drawable.spawnOffsetY);
        }
        return lf;
    }

    /**
     * Kind 26 in the normal layout: flies by the flight fields setup loads. It moves flightSpeed
     * pixels a frame, rightward for direction 0 and leftward for 1, and turns back once it is out
     * of view on the side it flies to. It bobs collisionRadius above and below its record's
     * height, once a second of animCount, and hurts a player it touches as the dasher does.
     */
    private void updateFlight() {
        animCount += GameCanvas.frameDelta;
        if (isOffScreen(0) && (direction == 0) == (GameCanvas.toPixels(posX) > GameCanvas.viewX + GameCanvas.WIDTH / 2)) {
            direction ^= 1;
        }
        setFlipped(direction == 1);
        posX += (direction == 0 ? flightSpeed : -flightSpeed) << Config.fixedShift;
        posY = (attributes[3] << Config.fixedShift)
                + (collisionRadius * GameCanvas.cosFixed(animCount * GameCanvas.fixedScale / 1000) >> Config.fixedShift);
        if (GameCanvas.player.state != 159 && canAttackPlayer()) {
            GameCanvas.player.applyAction(159);
            GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
        }
    }

    private void checkRetreat() {
        // Ends the actor through applyAction(-2) once its animation completes or it leaves the
        // screen.
        if (this.animator.isFinished() || isOffScreen(0)) {
            this.applyAction(-2);
        }
    }

    /**
     * Runs a door cycle through animations 0 to 3. It opens from 0 when any other listed actor's
     * position is inside its bounds, and holds at 2 while the player touches it. It then closes
     * through 3 and goes back to idle 0.
     */
    private void updateBlockers() {
        if (this.animator.animation == 0) {
            boolean found = false;
            Character cur = Character.layerHeads[3];
            while (cur != null) {
                final Character nx = cur.nextInList[3];
                if (!found && cur != this && pointInRect(cur.posX, cur.posY, computeScreenBounds(this.bodyOffsets))) {
                    found = true;
                }
                cur = nx;
            }
            if (found) {
                this.animator.play(1, 1);
                // Opens the linked actors whose ids are in attributes[7] to [9] as well. Kind 34
                // moves from 0 to 1, or from 2 to 3; missing ids are skipped.
                for (int i = 0; i < 3; ++i) {
                    final Character c = GameCanvas.findById(attributes[i + 7]);
                    if (c != null) {
                        if (c.kind == 34 && c.animator.animation == 0) {
                            c.animator.play(1, 1);
                        } else if (c.kind == 34 && c.animator.animation == 2) {
                            c.animator.play(3, 1);
                        }
                    }
                }
            }
        } else if (this.animator.animation == 1) {
            if (this.animator.isFinished()) {
                this.animator.play(2, 1);
            }
        } else if (this.animator.animation == 2) {
            if (!canAttackPlayer()) {
                this.animator.play(3, 1);
            }
        } else if (this.animator.animation == 3 && this.animator.isFinished()) {
            this.animator.play(0, -1);
        }
    }

    private void updateCrusher() {
        int animation = this.animator.animation;
        // During animations 1 to 3 it hits every other overlapping actor, except those jumping, in
        // state -2 or with flag2 8. Kind 1 takes a third of the player's offsetY, kind 11 a third
        // of its own hits, and everything else 200.
        if (animation > 0 && animation < 4) {
            Character cur = Character.layerHeads[3];
            while (cur != null) {
                final Character nx = cur.nextInList[3];
                if (cur != this && overlaps(cur.computeScreenBounds(cur.bodyOffsets), computeScreenBounds(this.bodyOffsets))) {
                    if (cur.isJumpState() || cur.state == -2 || cur.hasFlag2(8)) {
                        cur = nx;
                        continue;
                    }
                    if (cur.kind == 1) {
                        cur.onMessage(this, 0, this.posX, this.posY, GameCanvas.player.offsetY / 3);
                    } else if (cur.kind == 11) {
                        cur.onMessage(this, 0, this.posX, this.posY, cur.hits / 3);
                    } else {
                        cur.onMessage(this, 0, this.posX, this.posY, 200);
                    }
                }
                cur = nx;
            }
        }
        if (animation == 1) {
            if (this.animator.isFinished()) {
                this.animator.play(2, 1);
            }
        } else if (animation == 3 && this.animator.isFinished()) {
            this.animator.play(0, -1);
        }
    }

    private void checkRelease() {
        if (this.animator.animation == 0) {
            // In the normal layout it triggers on player contact unless player flag 0x8000000 is
            // set; in the compact layout it triggers once the player's baseY passes attributes[3].
            if ((canAttackPlayer()
                    && (GameCanvas.player.flags & 0x8000000) == 0
                    && !GameCanvas.compactLayout)
                    || (GameCanvas.compactLayout && GameCanvas.player.baseY > attributes[3])) {
                this.animator.play(1, 1);
                GameCanvas.queueSound(44);
                // The actor's id value is handed to pollInput when the trigger fires.
                GameCanvas.pollInput(this.id);
            }
        } else if (this.animator.animation == 1 && this.animator.isFinished()) {
            this.animator.play(2, -1);
        }
    }

    private void syncRotation() {
        if (this.animator == null) {
            return;
        }
        // Keeps the animator's rotation matching this actor's angle every frame; animation 12
        // hands over to 10 once it ends.
        animator.rotation = angle;
        if (this.animator.animation == 12 && this.animator.isFinished()) {
            this.animator.play(10, -1);
        }
    }

    /**
     * Runs a fire-and-rest cycle: 5 waits out cooldown2 and then fires, 3 plays the attack, 4
     * holds while damageTimer runs out, and 0 clears flag 8. While in state 4, flag 8 stays set.
     */
    private void updateStateMachine() {
        switch (state) {
            case 0: {
                clearFlag(8);
                break;
            }
            case 3: {
                if (this.animator.isFinished()) {
                    state = 4;
                    setFlag(8);
                    // A player riding this actor, whose hostId equals this id, has its stepY
                    // and velY zeroed when the attack ends.
                    if (GameCanvas.player.hostId == this.id) {
                        GameCanvas.player.stepY = 0;
                        GameCanvas.player.velY = 0;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Counts down while damageTimer is still non-negative. From 100 with frameDelta 40
                // it goes 100, 60, 20, -20, and state 4 ends on the fourth call.
                if (this.damageTimer >= 0) {
                    this.damageTimer -= GameCanvas.frameDelta;
                    break;
                }
                clearFlag(8);
                state = 0;
                if (this.action == 1) {
                    animator.play(7, -1);
                } else {
                    animator.play(4, -1);
                }
                // Reloads both timers from attributes for the next cycle. The rest animation is 7
                // when action is 1 and 4 otherwise.
                this.cooldown2 = attributes[7];
                this.damageTimer = attributes[9];
                break;
            }
            case 5: {
                if (cooldown2 <= 0) {
                    state = 3;
                    if (this.action == 1) {
                        animator.play(8, 1);
                    } else {
                        animator.play(5, 1);
                    }
                    GameCanvas.queueSound(-1);
                    break;
                } else {
                    cooldown2 -= GameCanvas.frameDelta;
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateLift() {
        // liftOffset is this actor's vertical offset from its home line, attributes[3] pixels, in fixed
        // point.
        this.liftOffset = this.posY - (attributes[3] << Config.fixedShift);
        switch (state) {
            case 0: {
                // State 0 waits until the box is on screen; states 1 and 3 move up and down while
                // shaking the screen, and drop back to 0 when out of view.
                if (GameCanvas.isRectVisible(boundingBox)) {
                    state = 1;
                    GameCanvas.setShake(2);
                    break;
                }
                break;
            }
            case 1: {
                if (!GameCanvas.isRectVisible(boundingBox)) {
                    state = 0;
                    GameCanvas.setShake(0);
                } else {
                    GameCanvas.setShake(2);
                }
                // Turns downward once it is liftRange above home. The divisor liftDivisor is reloaded
                // from attributes[7] at each turn.
                if (liftOffset <= -liftRange) {
                    liftDivisor = attributes[7];
                    state = 3;
                    break;
                }
                // The step scales with frame time. With liftRange 1000, liftDivisor 10 and frameDelta
                // 50 it is 100 times 100, or 10000 fixed units a frame.
                int step = (GameCanvas.frameDelta << 1) * (liftRange / liftDivisor);
                this.posY -= step;
                // A player whose hostId matches this id rides along by the same step.
                if (GameCanvas.player.hostId == this.id) {
                    GameCanvas.player.posY -= step;
                }
                break;
            }
            case 3: {
                if (!GameCanvas.isRectVisible(boundingBox)) {
                    state = 0;
                    GameCanvas.setShake(0);
                } else {
                    GameCanvas.setShake(2);
                }
                if (liftOffset >= liftRange) {
                    liftDivisor = attributes[7];
                    state = 1;
                    break;
                }
                int step = (GameCanvas.frameDelta << 1) * (liftRange / liftDivisor);
                this.posY += step;
                if (GameCanvas.player.hostId == this.id) {
                    GameCanvas.player.posY += step;
                }
                break;
            }
        }
    }

    /**
     * Drives a courier around the edges of ActorEntity.bounds. It goes left, then up, then right,
     * then down to just above the target, and then left again. Near each edge it sets accelX or
     * accelY to turn. The actor is removed at once if there is no target entity.
     */
    private void updateRoaming() {
        if (GameCanvas.targetEntity == null) {
            this.deactivate(true);
            return;
        }
        Character.targetMask = 2L;
        findTarget(20);
        if (this.state == 0) {
            if (this.velX < 0) {
                if (this.posX >> Config.fixedShift < ActorEntity.bounds[0]) {
                    this.posX = ActorEntity.bounds[0] << Config.fixedShift;
                    this.velX = 0;
                    this.velY = -ActorEntity.speed;
                } else if (this.posX >> Config.fixedShift < ActorEntity.bounds[0] + 80) {
                    this.accelY = -1800 << Config.fixedShift;
                }
            }
            if (this.velY < 0) {
                // Moving up marks actionState 1, after which touching the target sets the parent's
                // actionState to 7 and removes this actor.
                this.actionState = 1;
                if (this.posY >> Config.fixedShift < ActorEntity.bounds[1]) {
                    this.posY = ActorEntity.bounds[1] << Config.fixedShift;
                    this.velY = 0;
                    this.velX = ActorEntity.speed;
                } else if (this.posY >> Config.fixedShift < ActorEntity.bounds[1] + 80) {
                    this.accelX = 1800 << Config.fixedShift;
                }
            }
            if (this.velX > 0) {
                if (this.posX >> Config.fixedShift > ActorEntity.bounds[2]) {
                    this.posX = ActorEntity.bounds[2] << Config.fixedShift;
                    this.velX = 0;
                    this.velY = ActorEntity.speed;
                } else if (this.posX >> Config.fixedShift > ActorEntity.bounds[2] - 80) {
                    this.accelY = 1800 << Config.fixedShift;
                }
            }
            if (this.velY > 0) {
                // The downward leg stops at the target's posY less bodyHeight, compared in fixed
                // point, rather than at bounds[3].
                if (this.posY > GameCanvas.targetEntity.posY - Drawable.bodyHeight) {
                    this.posY = GameCanvas.targetEntity.posY - Drawable.bodyHeight;
                    this.velY = 0;
                    this.velX = -ActorEntity.speed;
                } else if (this.posY >> Config.fixedShift > ActorEntity.bounds[3] - 80) {
                    this.accelX = -1800 << Config.fixedShift;
                }
            }
            if (this.actionState == 1 && overlaps(this.computeScreenBounds(this.bodyOffsets), GameCanvas.targetEntity.computeScreenBounds(GameCanvas.targetEntity.bodyOffsets))) {
                this.parent.actionState = 7;
                this.deactivate(true);
            }
        } else if (isOffScreen(0)) {
            // Once off screen in a state other than 0, the first pass stops horizontal motion and
            // ORs bit 1 into the parent's actionState when state is 2, or bit 2 otherwise.
            if (this.actionState == 0) {
                this.velX = 0;
                this.actionState = 1;
                this.parent.actionState |= ((this.state == 2) ? 1 : 2);
            } else if (this.actionState == 1) {
                if ((this.velX < 0 && this.posX > GameCanvas.viewX << Config.fixedShift)
                        || (this.velX > 0 && this.posX < GameCanvas.viewX << Config.fixedShift)) {
                    // Only one kind-6 child is created, at the camera's right side and the
                    // parent's height; it is removed again as soon as this actor is back on
                    // screen.
                    if (this.child == null) {
                        this.child = GameCanvas.spawnEntity(6, 23, GameCanvas.viewX + GameCanvas.WIDTH << Config.fixedShift, this.parent.posY);
                        this.child.animator.play(35, -1);
                    }
                } else if (this.velX != 0) {
                    this.deactivate(true);
                    // When it leaves, it clears whichever parent link points at it so the parent
                    // keeps no stale reference.
                    if (this.parent.parent == this) {
                        this.parent.parent = null;
                    } else {
                        this.parent.child = null;
                    }
                    this.parent.actionState |= ((this.state == 2) ? 1 : 2);
                }
            }
        } else if (this.child != null) {
            this.child.deactivate(true);
            this.child = null;
        }
    }

    /**
     * For each kind-39 actor, moves its actionType and parent over to the actor whose id is in
     * attributes[7]. The parent is repointed at the new holder and re-pinned to its camera anchor.
     * When the kind-39 actor shows animation 1, the holder copies it. Link rebuilding runs once
     * after the whole list.
     */
    private static void relinkTargets() {
        Character cur = Character.layerHeads[3];
        while (cur != null) {
            final Character nx = cur.nextInList[3];
            if (cur.kind != 39) {
                cur = nx;
            } else {
                final Character linked = GameCanvas.findById(cur.attributes[7]);
                if (linked != null) {
                    linked.actionType = cur.actionType;
                    linked.parent = cur.parent;
                    cur.parent = null;
                    if (linked.parent != null) {
                        linked.parent.parent = linked;
                        linked.parent.posX = GameCanvas.viewX + linked.parent.screenAnchorX << Config.fixedShift;
                        linked.parent.posY = GameCanvas.viewY + linked.parent.screenAnchorY << Config.fixedShift;
                    }
                    if (cur.animator.animation == 1) {
                        linked.animator.play(1, 1);
                    }
                }
                cur = nx;
            }
        }
        GameCanvas.placeRiders();
    }

    private void updateGauge() {
        switch (actionState) {
            case 0: {
                // In action 0 the actor is parked 320 pixels below the camera's top-left, but only
                // while gameState is -1; in any other state it stays where it is.
                if (GameCanvas.gameState == -1) {
                    animator.x = 0;
                    animator.y = GameCanvas.HEIGHT;
                    posX = GameCanvas.viewX << Config.fixedShift;
                    posY = GameCanvas.viewY + GameCanvas.HEIGHT << Config.fixedShift;
                    return;
                }
                break;
            }
            case 1: {
                posX = GameCanvas.player.posX;
                // Action 1 hovers above the player's head, and ammo2 and barY hold the matching
                // screen-pixel position relative to the camera.
                posY = GameCanvas.player.posY - Drawable.bodyHeight - Drawable.markerHeight;
                ammo2 = GameCanvas.toPixels(GameCanvas.player.posX - Drawable.markerOffsetX) - 10 - GameCanvas.viewX;
                barY = GameCanvas.toPixels(GameCanvas.player.posY - Drawable.bodyHeight) - GameCanvas.viewY;
                break;
            }
        }
    }

    private void triggerAlarm() {
        animator.rotation = angle;
        posX = GameCanvas.player.posX;
        posY = GameCanvas.player.posY;
        // When animation 22 ends, it plays 23 and sends a 100-strength message. The targets are
        // every on-screen actor other than kind 1 that still has ammo, any kind 7 with a positive
        // actionState, and any kind 28 while this actor's state is 0. When 23 ends, the actor
        // leaves and the camera is released.
        if (animator.animation == 22 && this.animator.isFinished()) {
            this.animator.play(23, 1);
            Character cur = Character.layerHeads[3];
            while (cur != null) {
                if (!cur.isOffScreen(0) && cur.kind != 1 && cur.ammo > 0) {
                    cur.onMessage(this, 0, this.posX, this.posY, 100);
                    cur = cur.nextInList[3];
                    continue;
                }
                if (cur.kind == 7 && cur.actionState > 0) {
                    cur.onMessage(this, 0, this.posX, this.posY, 100);
                } else if (cur.kind == 28 && this.state == 0) {
                    cur.onMessage(this, 0, this.posX, this.posY, 100);
                }
                cur = cur.nextInList[3];
            }
        } else if (animator.animation == 23 && this.animator.isFinished()) {
            this.applyAction(-2);
            Camera.active = false;
        }
    }

    final void updateTargets() {
        // A route target, found by a positive lastContactId, is checked for contacts with routeStep. Every listed
        // actor is then tried with step -1, and any for which getContactSides returns 0, or that is
        // this actor, is skipped.
        if (this.lastContactId > 0) {
            final Character target = GameCanvas.findById(this.lastContactId);
            if (target != null) {
                final int b = this.getContactSides(target);
                if (b != 0 && target != this) {
                    this.checkCollision(target, b, this.routeStep);
                }
            }
        }
        for (Character cur = Character.layerHeads[3]; cur != null; cur = cur.nextInList[3]) {
            final int b2 = this.getContactSides(cur);
            if (b2 != 0 && cur != this) {
                this.checkCollision(cur, b2, -1);
            }
        }
    }

    /**
     * Returns true when the angle lies within 30 degrees of 0 or of angle180, counted from either
     * side, and false when it lies well between them. The mask works as a modulo only when
     * fixedScale is a power of two. With fixedScale 256 the margin n is 30 times 256 divided by
     * 360, which is 21. angle2 takes no part in the result.
     */
    private static boolean isNearHorizontal(final int angle, final int angle2) {
        // 30 degrees expressed in the fixed angle scale
        final int n = 30 * GameCanvas.fixedScale / 360;
        final int n2;
        if ((((n2 = angle & GameCanvas.fixedScale - 1) > n && n2 < GameCanvas.angle180 - n)
                || (n2 > GameCanvas.angle180 + n && n2 < GameCanvas.fixedScale - n))) {
            return false;
        }
        return true;
    }

/**
 * Character keeps per-actor position, motion, body offsets and boxes, and fits actors against
 * platforms (kind 2 actors) whose outlines come from GameCanvas.shapePoints, indexed by
 * attributes[7]. resolveCollisions walks the static contacts table: segment contacts go through
 * slideAlong and then tryLand, and box contacts are pushed out along one axis. slideAlong tests
 * each body corner's motion against one segment and moves the actor onto it; launchAt, bounceOff
 * and tryFollowTarget all attach through it. tryFollowTarget moves from segment to
 * segment of a route, using findPivot to cross to another platform. The static scratch fields
 * (curPlatform, curPoints, segX1 and the rest, pivotPlatform, pivotStep) are shared by these two
 * methods, and bestBounds is shared by all actors.
 */

    private void recordTouchedSegments() {
        updateClip();
        for (Character s = layerHeads[1]; s != null; s = s.nextInList[1]) {
            if (s.kind != 2) {
                continue;
            }
            short shape = s.attributes[7];
            int points[];
            if ((points = GameCanvas.shapePoints[shape]).length < 4)
                return;
            int shapeFlags;
            if (((shapeFlags = GameCanvas.shapeFlags[shape]) & 0x60) != 0) {
                // Each pair is one outline vertex relative to the platform's position; only the
                // first vertex found inside this actor's screen bounds is recorded.
                for (int j = 0; j < points.length; j += 2) {
                    if (pointInRect(points[j] + s.posX, points[j + 1] + s.posY, computeScreenBounds(bodyOffsets))) {
                        if ((shapeFlags & 0x20) != 0) {
                            animTable[0] = s.id;
                            // Stores the segment before the touched vertex, clamped at 0: j = 6 is
                            // vertex 3 and is stored as 2, while j = 0 stays 0.
                            animTable[1] = Math.max(0, (j >> 1) - 1);
                            s.clearFlag(131072);
                        } else {
                            animTable[2] = s.id;
                            animTable[3] = Math.max(0, (j >> 1) - 1);
                            s.setFlag(131072);
                        }
                        break;
                    }
                }

            }
        }

    }

    public final void launchAt(int id, int segment) {
        Character s;
        if ((s = findById(id, 1)) == null)
            return;
        short shape = s.attributes[7];

        // & binds tighter than |, so this is 65536 joined with the shape's counter bits, low four
        // bits cleared, and contact bit 8.
        int flags = 65536 | GameCanvas.shapeFlags[shape] & 0xfffffff0 | 8;
        applyFlags(s.id, flags, segment);
        // Lifts the start by 40 units and lengthens the vertical motion by 80, with no sideways
        // motion, so slideAlong's probe spans 40 on either side of the old position; with
        // y 1000 and stepY 0 (in pixels) it runs from 960 to 1040.
        posY -= 40 << Config.fixedShift;
        stepX = 0;
        stepY += 80 << Config.fixedShift;
        sweepBounds();
        slideAlong(this, s, segment);
        updatePosition();
    }

    public final void bounceOff(int id, int segment, boolean toRight) {
        Character s;
        if ((s = findById(id, 1)) == null)
            return;
        short shape = s.attributes[7];
        int shapeFlags = GameCanvas.shapeFlags[shape];
        int flags = 65536 | shapeFlags & 0xfffffff0 | 8;
        // Only shapes whose counter has bit 0x8000 take this placement; the others return before
        // anything changes.
        if ((shapeFlags & 0x8000) == 0)
            return;
        applyFlags(s.id, flags, segment);
        stepY = 0;
        sweepBounds();
        // Puts the body beside the platform's origin, its left extent to the right or its right
        // extent to the left; the absolute values make the sign stored in bodyOffsets irrelevant.
        if (toRight)
            posX = s.posX + Math.abs(bodyOffsets[0]);
        else
            posX = s.posX - Math.abs(bodyOffsets[2]);
        // A non-zero player ledgeTop, which slideAlong sets to the smaller absolute y of a steep
        // segment's endpoints, places the body's top edge at that height.
        if (GameCanvas.player.ledgeTop != 0)
            posY = GameCanvas.player.ledgeTop - bodyOffsets[1];
        updatePosition();
    }

    /**
     * Returns 10 or 15 when this is kind 1 and s has flag2 16384, also storing it in s.lastContactSides;
     * returns 13 when this has flag2 1024 and s is kind 2; otherwise returns 0.
     */
    private int getContactSides(Character s) {
        if (kind == 1 && s.hasFlag2(16384)) {
            if (s.kind == 32)
                s.lastContactSides = 10;
            else
                s.lastContactSides = 15;
            return s.lastContactSides;
        }
        if (hasFlag2(1024) && s.kind == 2)
            return 13;
        return 0;
    }

    /**
     * Lands on a segment of s1 when the box's bottom edge crosses it while moving down. s is passed
     * to resolveContact and applyFlags, while stepY and sweepBounds act on this; resolveCollisions
     * passes this for both. Returns true whenever a segment endpoint lies inside the box, whatever
     * resolveContact reports.
     */
    public boolean tryLand(Character s, Character s1, int segment) {
        boolean landed = false;
        short shape = s1.attributes[7];
        int bounds[];
        if ((bounds = GameCanvas.shapePoints[shape]).length < 4)
            return false;
        int shapeFlags = GameCanvas.shapeFlags[shape];
        int baseFlags = 65536 | shapeFlags & 0xfffffff0;
        // Segment n uses points n and n+1, so its four ints start at index 2n.
        int k = segment << 1;
        int x1 = bounds[k];
        int y1 = bounds[k + 1];
        int x2 = bounds[k + 2];
        int y2 = bounds[k + 3];
        int startY = s.posY;
        int canLand = 0;
        int hitY = 0;
        int hit = 0;
        int bottom = 0;
        int left = boundingBox[0];
        int right = boundingBox[2];
        // Only downward motion is tested, and the probe is then the box's bottom edge: a
        // horizontal line from left to right at boundingBox[3].
        if (stepY > 0) {
            startY = bottom = boundingBox[3];
            canLand = 1;
        }
        // (k + k + 2) >> 2 gives back the segment number: segment 3 has k = 6 and (6 + 6 + 2) >> 2
        // = 3. Masking with fixedScale - 1 wraps the angle into one turn when fixedScale is a
        // power of two.
        int angle = GameCanvas.segmentAngles[s1.attributes[7]][(k + k + 2) >> 2] & GameCanvas.fixedScale - 1;
        // 20 degrees in fixed units: with fixedScale 256 this is 5120 / 360 = 14 after
        // truncation.
        int tolerance = 20 * GameCanvas.fixedScale / 360;
        // near-vertical segments cannot be landed on
        if (angle > GameCanvas.angle90 - tolerance && angle < GameCanvas.angle90 + tolerance) {
            canLand = 0;
        } else if (angle > GameCanvas.angle270 - tolerance && angle < GameCanvas.angle270 + tolerance) {
            canLand = 0;
        }
        // Shapes with bit 0x100 are never landed on here, whatever their slope.
        if ((shapeFlags & 0x100) != 0)
            canLand = 0;
        if (canLand != 0 && GameCanvas.segmentsIntersect(x1 + s1.posX, y1 + s1.posY, x2 + s1.posX, y2 + s1.posY, left, startY, right, bottom) == 1) {
            // The height of the first endpoint found inside the box becomes the landing height; if
            // neither endpoint is inside, nothing moves.
            if (pointInRect(x1 + s1.posX, y1 + s1.posY, boundingBox)) {
                hitY = y1 + s1.posY;
                hit = 1;
            } else if (pointInRect(x2 + s1.posX, y2 + s1.posY, boundingBox)) {
                hitY = y2 + s1.posY;
                hit = 1;
            }
            if (hit != 0) {
                int flags = baseFlags | 8;
                int result = s.resolveContact(s1, 5, flags, x2 - x1, y2 - y1, true);
                // Shifts this frame's vertical motion by the gap between that endpoint and the box
                // bottom: a bottom of 500 and an endpoint at 480 reduce stepY by 20.
                stepY += hitY - startY;
                sweepBounds();
                // A result of 5 from resolveContact skips attaching s to the segment.
                if (result != 5)
                    s.applyFlags(s1.id, flags, segment);
                landed = true;
            }
        }
        return landed;
    }

    /**
     * Pushes this actor out of each recorded contact whose box it overlaps and attaches it there;
     * always returns false.
     */
    final boolean resolveCollisions() {
        int step = 1;
        int j = 0;
        // first pass walks the contacts forward, second pass walks them back
        for (int pass = 0; pass < 2; pass++) {
            // j carries over between passes: with three contacts the first pass visits 0, 1 and 2
            // and stops at 3, and the decrement at the end makes the second pass visit 2, 1 and 0.
            for (; j >= 0 && j < contactCount; j += step) {
                int id = contacts[j] >> 17;
                int contactFlags = contacts[j] & 0xfffff;
                Character s;
                if ((s = GameCanvas.findById(id)) == null)
                    continue;
                if (overlaps(boundingBox, s.boundingBox)) {
                    if ((contactFlags & 0x10000) != 0) {
                        // The low five bits give the segment number, from 0 to 31.
                        int segment = contacts[j] & 0x1f;
                        // Segment contacts are handled by sliding and then landing; the box push
                        // below never applies to them.
                        slideAlong(this, s, segment);
                        tryLand(this, s, segment);
                        continue;
                    }
                    // Of the remaining contacts, only those with bit 0x2000 are pushed out.
                    if ((contactFlags & 0x2000) == 0)
                        continue;
                    int flags = contactFlags;
                    Character other = s;
                    Character self = this;
                    int dx = self.stepX - other.stepX;
                    int dy = self.stepY - other.stepY;
                    int pushX = 0;
                    int pushY = 0;
                    int allowed = 0;
                    // sideX 2 pairs this actor's right edge with the other's left edge
                    // (boundingBox[2 - 2]), and 0 pairs left with right; sideY 3 pairs this
                    // actor's bottom with the other's top, and 1 pairs top with bottom.
                    int sideX = dx >= 0 ? 2 : 0;
                    int sideY = dy >= 0 ? 3 : 1;
                    if (dy != 0 && (flags & 0xa | 0x600) != 0) {
                        // Vertical displacement that ends one unit off the other's edge: with dy
                        // >= 0, the other's top at 300, posY 250 and a bottom offset of 40, it is
                        // 300 - 290 - 1 = 9.
                        pushY = (other.boundingBox[4 - sideY] - (self.posY + self.bodyOffsets[sideY])) + diagonalSigns[sideY];
                        // Accepted when the push is no larger than the relative motion or the
                        // other's own motion, and when this actor moves down, the other's maximum
                        // y is not past this actor's minimum y, the overshoot is at most 1000
                        // against any kind but 32, or prevState is 103.
                        if ((Math.abs(dy) >= Math.abs(pushY) || Math.abs(other.stepY) >= Math.abs(pushY))
                                && (self.stepY >= 0 || other.boundingBox[3] <= self.boundingBox[1] || Math.abs(dy) - Math.abs(pushY) <= 1000 && other.kind != 32 || self.prevState == 103)) {
                            // 514 is 0x200 | 2 and 1032 is 0x400 | 8.
                            if (dy >= 0)
                                allowed = 514;
                            else
                                allowed = 1032;
                        }
                    }
                    if (dx != 0 && (flags & 5 | 0x1800) != 0) {
                        pushX = (other.boundingBox[2 - sideX] - (self.posX + self.bodyOffsets[sideX])) + diagonalSigns[sideX];
                        boolean blockX = false;
                        // A push larger than both motions blocks only when no vertical push was
                        // accepted and the posX difference has the push's sign, as sameSign
                        // reports; any other case always blocks.
                        if (Math.abs(dx) < Math.abs(pushX) && Math.abs(other.stepX) < Math.abs(pushX)) {
                            if ((allowed & 0xa) == 0 && GameCanvas.sameSign(self.posX - other.posX, pushX))
                                blockX = true;
                        } else {
                            blockX = true;
                        }
                        if (blockX) {
                            // When the other actor has flag2 1, the bit pair given to each side is
                            // swapped.
                            if (other.hasFlag2(1)) {
                                if (sideX == 0)
                                    allowed |= 0x1001;
                                else
                                    allowed |= 0x804;
                            } else if (sideX == 2)
                                allowed |= 0x1001;
                            else
                                allowed |= 0x804;
                        }
                    }
                    // Only directions both recorded in the contact and accepted above survive, and
                    // a vertical push then wins over a horizontal one.
                    flags &= allowed;
                    int newX = self.stepX;
                    int newY = self.stepY;
                    if ((flags & 0xa) != 0)
                        newY = pushY;
                    else if ((flags & 5) != 0)
                        newX = pushX;
                    self.updateBounds(newX, newY, false);
                    if ((flags & 5) != 0) {
                        // The mask 0xfffffffa clears bits 1 and 4, and one of them is set again
                        // from sideX and isFlipped, so the bit is relative to the actor's
                        // orientation.
                        flags &= 0xfffffffa;
                        if (self.isFlipped() ? sideX == 2 : sideX == 0)
                            flags |= 1;
                        else
                            flags |= 4;
                    }
                    int result;
                    // A result of 4 leaves the pushed values uncommitted and skips attaching;
                    // refresh still runs.
                    if ((result = self.resolveContact(other, 1, 0x2000 | flags, 0, 0, true)) != 4) {
                        self.stepX = newX;
                        self.stepY = newY;
                        if (other.kind == 38)
                            self.velY = GameCanvas.divFixed(self.stepY, GameCanvas.frameStep);
                        if (result != 3 && (flags & 8) != 0)
                            self.setSpeedY(0);
                        if ((flags & 2) != 0) {
                            self.setFlag(8192);
                            self.sweepBounds();
                        }
                        self.applyFlags(other.id, 0x2000 | flags, 0);
                    }
                    self.sweepBounds();
                }
            }

            // Reverse the direction and step back from the end index where the first pass stopped.
            step = -step;
            j--;
        }

        return false;
    }

    /**
     * Tests the motion of each of s's four body corners against one segment of s1, and on a
     * crossing moves s onto the segment: steep segments carry it along the slope sideways, and
     * others set it on top or below. New positions are built from GameCanvas.intersectX/Y, read
     * right after segmentsIntersect. Always returns false.
     */
    boolean slideAlong(Character s, Character s1, int segment) {
        short shape = s1.attributes[7];
        int bounds[];
        if ((bounds = GameCanvas.shapePoints[shape]).length < 4)
            return false;
        int shapeFlags = GameCanvas.shapeFlags[shape];
        int flags = 65536 | shapeFlags & 0xfffffff0;
        int k = segment << 1;
        int x1 = bounds[k];
        int y1 = bounds[k + 1];
        int x2 = bounds[k + 2];
        int y2 = bounds[k + 3];
        int relY;
        int result;
        boolean steep;
        int corner;
        // relY is this actor's vertical motion relative to the platform's motion.
        for (relY = stepY - s1.stepY, corner = 0; corner < 4; corner++) {
            boolean topCorner = (corner >= 2);
            boolean bottomCorner = !topCorner;
            steep = false;
            // Corner bit 0 picks the x edge (0 left, 2 right) and bit 1 picks the y edge (3
            // bottom, 1 top): corner 0 is bottom-left, 1 bottom-right, 2 top-left and 3 top-right.
            int xIndex = (corner & 1) << 1;
            int yIndex = 3 - (corner & 2);
            boolean leftEdge = (xIndex == 0);
            boolean rightEdge = !leftEdge;
            // Top corners are not tested against shapes with bit 0x10.
            if (!topCorner || (shapeFlags & 0x10) == 0) {
                int fromX = s.posX + s.bodyOffsets[xIndex];
                int fromY = s.posY + s.bodyOffsets[yIndex];
                int toX = fromX + s.stepX;
                int toY = fromY + s.stepY;
                boolean moving = !(s1.stepX == 0 && s1.stepY == 0);
                // When the platform itself moves, the probe starts where the corner would be after
                // the platform's motion.
                if (moving) {
                    fromX += s1.stepX;
                    fromY += s1.stepY;
                }
                if (GameCanvas.segmentsIntersect(x1 + s1.posX, y1 + s1.posY, x2 + s1.posX, y2 + s1.posY, fromX, fromY, toX, toY) == 1) {
                    int angle = GameCanvas.segmentAngles[s1.attributes[7]][(k + k + 2) >> 2] & GameCanvas.fixedScale - 1;
                    int tolerance = 20 * GameCanvas.fixedScale / 360;
                    // Top corners count anything within 40 degrees of vertical as steep; bottom
                    // corners only within 20.
                    if (topCorner)
                        tolerance = 40 * GameCanvas.fixedScale / 360;
                    if (angle > GameCanvas.angle90 - tolerance && angle < GameCanvas.angle90 + tolerance) {
                        steep = true;
                    } else if (angle > GameCanvas.angle270 - tolerance && angle < GameCanvas.angle270 + tolerance) {
                        steep = true;
                    }
                    if ((shapeFlags & 0x100) != 0)
                        steep = false;
                    if (steep) {
                        // How far the corner's vertical motion reaches past the intersection; it
                        // sets how far s is carried along the slope.
                        int depth = (fromY + s.stepY) - GameCanvas.intersectY;
                        int slope = applyAngleOffset(angle, 0, depth);
                        // Bit 1 or 4 marks the touched side, relative to the orientation isFlipped
                        // reports.
                        if (s.isFlipped() ? rightEdge : leftEdge) {
                            flags |= 1;
                        } else {
                            flags |= 4;
                        }
                        s.sweepBounds();
                        // Result 6 sets the corner a fixed 256 units along the slope; 7 does the
                        // depth-based move only while this actor's velX points toward that edge; 4
                        // keeps the motion as it was; any other result moves by depth. Each moving
                        // case adds sideOffsetX[corner].
                        if ((result = s.resolveContact(s1, 5, flags, x2 - x1, y2 - y1, true)) == 6) {
                            s.stepX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(256, GameCanvas.cosFixed(slope));
                            s.stepY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(256, GameCanvas.cosFixed(GameCanvas.angle90 - slope));
                            s.stepX += sideOffsetX[corner];

                        } else if (result == 7) {
                            if ((rightEdge && velX > 0) || (leftEdge && velX < 0)) {
                                if (s.kind == 1 && result == 7) {
                                    // For kind 1, the segment's absolute y span goes to the
                                    // player's ledgeTop (smaller) and ledgeBottom (larger). Message 40
                                    // is sent when rangeBounds[1] reaches ledgeTop and velX is
                                    // negative while flipped or positive while not.
                                    int absTop = Math.abs(s1.posY + y1);
                                    int absBottom = Math.abs(s1.posY + y2);
                                    if (s.kind == 1) {
                                        GameCanvas.player.ledgeTop = Math.min(absTop, absBottom);
                                        GameCanvas.player.ledgeBottom = Math.max(absTop, absBottom);
                                        if (rangeBounds[1] >= GameCanvas.player.ledgeTop && ((GameCanvas.player.isFlipped() && GameCanvas.player.velX < 0) || (!GameCanvas.player.isFlipped() && GameCanvas.player.velX > 0)))
                                            GameCanvas.player.onMessage(this, 40, 0, rangeBounds[1], 0);
                                    }
                                }
                                s.stepX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(depth, GameCanvas.cosFixed(slope));
                                s.stepY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(depth, GameCanvas.cosFixed(GameCanvas.angle90 - slope));
                                s.stepX += sideOffsetX[corner];

                            }
                        } else if (result == 4) {
                            // intentionally left without mutation

                        } else {
                            s.stepX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(depth, GameCanvas.cosFixed(slope));
                            s.stepY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(depth, GameCanvas.cosFixed(GameCanvas.angle90 - slope));
                            s.stepX += sideOffsetX[corner];

                        }
                        // Every steep crossing sends message 43 and tries to grow bestBounds,
                        // whatever the result.
                        onMessage(this, 43, 0, 0, 0);
                        growBestBounds();
                    } else {
                        // On 0x10 shapes, a corner moving up relative to the platform passes
                        // through unless a route target is set.
                        if ((shapeFlags & 0x10) != 0 && (relY < 0) && (lastHostId < 0)) {
                            continue;
                        }
                        // Horizontal overshoot past the intersection: bottom corners slide that
                        // far along the slope, while top corners drop it and stop at the
                        // intersection.
                        int dist = (fromX + s.stepX) - GameCanvas.intersectX;
                        int slope = applyAngleOffset(angle, dist, 0);
                        if (!bottomCorner)
                            dist = 0;
                        int newX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(dist, GameCanvas.cosFixed(slope));
                        int newY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(dist, GameCanvas.cosFixed(GameCanvas.angle90 - slope));
                        if (bottomCorner)
                            flags |= 8;
                        else
                            flags |= 2;
                        newY += sideOffsetY[corner];
                        s.updateBounds(newX, newY, false);
                        // On result 6, the slide is replaced by a fixed 256 units along the slope,
                        // as on steep segments.
                        if ((result = s.resolveContact(s1, 5, flags, x2 - x1, y2 - y1, true)) == 6) {
                            newX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(256, GameCanvas.cosFixed(slope));
                            newY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(256, GameCanvas.cosFixed(GameCanvas.angle90 - slope));
                            newY += sideOffsetY[corner];
                            s.updateBounds(newX, newY, false);
                            growBestBounds();
                        } else if (result != 3 && result != 4) {
                            // A bottom corner cancels downward speed and a top corner cancels
                            // upward speed, judged by this actor's velY; results 3 and 4 keep the
                            // speed.
                            if (bottomCorner) {
                                if (velY > 0)
                                    s.setSpeedY(0);
                            } else if (velY < 0) {
                                s.setSpeedY(0);
                            }
                        }
                        if (result != 4) {
                            // A kind 1 actor in state 134 gets applyAction(0), and flag 0x200000
                            // is cleared on this, before the new motion is committed.
                            if (s.kind == 1 && s.state == 134) {
                                clearFlag(0x200000);
                                s.applyAction(0);
                            }
                            s.stepX = newX;
                            s.stepY = newY;
                            s.sweepBounds();
                            if (result != 5)
                                s.applyFlags(s1.id, flags, segment);
                            // Angles from angle90 to angle270 are reduced by angle180, so a
                            // segment traced in either direction gives a facing outside that
                            // half-turn.
                            if (angle >= GameCanvas.angle90 && angle <= GameCanvas.angle270)
                                s.facing = (angle - GameCanvas.angle180);
                            else
                                s.facing = angle;
                        }
                    }

                    s.sweepBounds();
                }
            }
        }
        return false;
    }

    /**
     * While active, adds (velX * tanFixed(facing)) >> Config.fixedShift to velY, and only when that amount is
     * positive: velX 512 with a tanFixed of 128 adds 256.
     */
    public void applyDrift() {
        if (isSupported() && ((velX * GameCanvas.tanFixed(facing)) >> Config.fixedShift) > 0)
            velY += ((velX * GameCanvas.tanFixed(facing)) >> Config.fixedShift);
    }

    /**
     * For an actor that is no longer active and has a route target, picks the next segment in the
     * direction of horizontal motion and tries to land on it. Returns true only when the landing
     * makes the actor active again; otherwise posY, stepX and stepY are restored.
     */
    public final boolean tryFollowTarget() {
        if (isSupported() || lastHostId < 0)
            return false;
        int next = -1;
        Character target = curPlatform = findById(lastHostId, 1);
        if (curPlatform == null || curPlatform.kind != 2)
            return false;
        curShape = curPlatform.attributes[7];
        if ((curPoints = GameCanvas.shapePoints[curShape]).length < 4)
            return false;
        curIndex = routeStep << 1;
        segX1 = curPoints[curIndex];
        segY1 = curPoints[curIndex + 1];
        segX2 = curPoints[curIndex + 2];
        segY2 = curPoints[curIndex + 3];
        int prevX = 0;
        int nextX = 0;
        boolean hasPrev;
        // Neighbouring points are read only when they exist; otherwise prevX and nextX stay 0.
        if (hasPrev = routeStep >= 1)
            prevX = curPoints[curIndex - 2];
        boolean hasNext;
        if (hasNext = (curIndex + 4) < curPoints.length)
            nextX = curPoints[curIndex + 4];
        // Moving right along a segment drawn left to right goes on to the next segment if that one
        // continues right; at the last segment it looks for a platform whose first point sits on
        // this end. A segment drawn right to left is followed backwards, and moving left mirrors
        // this.
        if (stepX > 0) {
            if (segX1 < segX2) {
                if (!hasNext) {
                    if (findPivot(curPlatform.id, curPlatform.posX + segX2, curPlatform.posY + segY2, true)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (segX2 < nextX)
                    next = routeStep + 1;
            } else if (segX1 > segX2)
                if (!hasPrev) {
                    if (findPivot(curPlatform.id, curPlatform.posX + segX1, curPlatform.posY + segY1, false)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (prevX > segX1)
                    next = routeStep - 1;
        } else if (stepX < 0)
            if (segX1 > segX2) {
                if (!hasNext) {
                    if (findPivot(curPlatform.id, curPlatform.posX + segX2, curPlatform.posY + segY2, true)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (segX2 > nextX)
                    next = routeStep + 1;
            } else if (segX1 < segX2)
                if (!hasPrev) {
                    if (findPivot(curPlatform.id, curPlatform.posX + segX1, curPlatform.posY + segY1, false)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (prevX < segX1)
                    next = routeStep - 1;
        if (next != -1) {
            int savedX = stepX;
            int savedY = stepY;
            int savedPosY = posY;
            // The same probe of 40 units on either side as in launchAt, now aimed at the chosen
            // segment.
            posY -= 40 << Config.fixedShift;
            stepX = 0;
            stepY += 80 << Config.fixedShift;
            sweepBounds();
            slideAlong(this, target, next);
            if (isSupported()) {
                updatePosition();
                return true;
            }
            posY = savedPosY;
            stepX = savedX;
            stepY = savedY;
        }
        return false;
    }

    /**
     * Sets the stage to cleared unless list 3 still holds a kind 14 actor with actionState 3 and
     * state 2; an empty list clears at once.
     */
    private static void clearIfNoneLeft() {
        Character next;
        for (Character s1 = layerHeads[3]; s1 != null; s1 = next) {
            next = s1.nextInList[3];
            if (s1.kind == 14 && s1.actionState == 3 && s1.state == 2) {
                return;
            }
        }

        Stage.state = StageStates.cleared;
    }

    /**
     * Searches GameCanvas.actors for another kind 2 platform whose first point (atStart) or last
     * point lies exactly at (x, y) in world coordinates, and records it in pivotPlatform and
     * pivotStep, the segment to enter. A failed lookup or a short outline ends the whole search
     * with false.
     */
    private boolean findPivot(int excludeId, int x, int y, boolean atStart) {
        for (int k = 0; k < GameCanvas.actorCount; k++) {
            if (GameCanvas.actors[k].kind != 2)
                continue;
            if (excludeId == GameCanvas.actors[k].id)
                continue;

            if ((curPlatform = findById(GameCanvas.actors[k].id, 1)) == null)
                return false;
            curShape = curPlatform.attributes[7];
            if ((curPoints = GameCanvas.shapePoints[curShape]).length < 4)
                return false;
            int step = 0;
            if (atStart) {
                step = 0;
                curIndex = step;
                segX1 = curPoints[curIndex];
                segY1 = curPoints[curIndex + 1];
            } else {
                // Last segment index: 5 points are 10 ints, so step = 5 - 2 = 3, curIndex = 6, and
                // the point compared is curPoints[8] and [9], the fifth point.
                step = (curPoints.length >> 1) - 2;
                curIndex = step << 1;
                segX1 = curPoints[curIndex + 2];
                segY1 = curPoints[curIndex + 3];
            }
            if (curPlatform.posX + segX1 == x && curPlatform.posY + segY1 == y) {
                pivotPlatform = curPlatform;
                pivotStep = step;
                return true;
            }
        }

        return false;
    }

    /**
     * Grows bestBounds by at most one side per call, checked in the order min x, max x, min y, max
     * y, and returns whether it grew; once resolvePasses exceeds 4 nothing changes. A box that
     * sticks out on both x sides extends only min x in this call.
     */
    private boolean growBestBounds() {
        boolean grew = true;
        if (resolvePasses > 4)
            return false;
        if (boundingBox[0] < bestBounds[0])
            bestBounds[0] = boundingBox[0];
        else if (boundingBox[2] > bestBounds[2])
            bestBounds[2] = boundingBox[2];
        else if (boundingBox[1] < bestBounds[1])
            bestBounds[1] = boundingBox[1];
        else if (boundingBox[3] > bestBounds[3])
            bestBounds[3] = boundingBox[3];
        else
            grew = false;
        return grew;
    }

/**
 * Represents one game actor: its position, motion and swept bounding box, plus the per-step
 * collision pass that tests it against polyline actors and reacts to contacts. snapToGround drives a
 * step: it widens the box by a downward probe, calls resetMoveState to snapshot and clear the
 * previous step's contact results, tests kind-2 actors on list 1 via checkCollision and
 * checkSegment, and keeps or undoes the probe depending on isSupported. Hit codes pack a kind
 * bit, the other actor's id from bit 17 up, and an index, into a shared static cache with no
 * duplicates. resolveContact maps contact flags to state changes and a small return code, chosen
 * by this actor's kind. The static cache, its count, activeInstance and the scratch boxes are
 * shared by every instance, so one actor's pass must finish before another's starts.
 */

    /**
     * Flips angle by angle180 depending on the signs of overshootX and overshootY, then adds fixedScale (a full turn) to keep
     * the result positive. Example: overshootY 0, overshootX 1 and an angle strictly between angle90 and
     * angle270 gains angle180; when both overshootX and overshootY are 0, only the fixedScale shift applies.
     */
    private static int applyAngleOffset(int angle, int overshootX, int overshootY) {
        int result = angle;

        if (overshootY == 0) {
            if (overshootX > 0) {
                if (angle > GameCanvas.angle90 && angle < GameCanvas.angle270) {
                    result = angle + GameCanvas.angle180;
                }
            } else if (overshootX < 0) {
                if (angle < GameCanvas.angle90 || angle > GameCanvas.angle270) {
                    result = angle + GameCanvas.angle180;
                }
                result -= GameCanvas.angle180;
            }
        }

        if (overshootX == 0) {
            if (overshootY > 0) {
                if (result >= GameCanvas.angle180) {
                    result += GameCanvas.angle180;
                }
            } else if (overshootY < 0) {
                if (result < GameCanvas.angle180) {
                    result += GameCanvas.angle180;
                }
                result -= GameCanvas.angle180;
            }
        }

        // The extra full turn keeps the result positive after the angle180 subtractions; the
        // caller must reduce it modulo fixedScale if it needs the base range.
        return result + GameCanvas.fixedScale;
    }

    /**
     * A negative speed is stored without touching velX/velY, so the current velocity is kept; zero
     * or more recomputes velocity along facing.
     */
    public final void setSpeedAtFacing(int spd) {
        if (spd >= 0) {
            setPolarVelocity(spd, facing);
            return;
        }
        moveSpeed = spd;
    }

    /**
     * x takes cosFixed(angle) and y takes cosFixed of the complementary angle; each product is
     * shifted right by Config.fixedShift, which divides by 256 and rounds toward negative infinity.
     */
    public final void setPolarVelocity(int polarLength, int angle) {
        moveSpeed = polarLength;
        velX = polarLength * GameCanvas.cosFixed(angle) >> Config.fixedShift;
        velY = polarLength * GameCanvas.cosFixed(GameCanvas.angle90 - angle) >> Config.fixedShift;
    }

    /**
     * Same decomposition as setPolarVelocity but writes accelX and accelY and leaves moveSpeed
     * unchanged.
     */
    public final void setPolarOffset(int polarLength, int angle) {
        accelX = polarLength * GameCanvas.cosFixed(angle) >> Config.fixedShift;
        accelY = polarLength * GameCanvas.cosFixed(GameCanvas.angle90 - angle) >> Config.fixedShift;
    }

    public final void setPolarPair(int velLength, int offLength, int angle) {
        setPolarVelocity(velLength, angle);
        setPolarOffset(offLength, angle);
    }

    /**
     * Returns true when the viewBox rectangle, widened by margin on every side, does not overlap
     * bestBounds; the animator step first runs transformBounds on transformAt's result for
     * bestBounds.
     */
    public final boolean isOffScreen(int margin) {
        if (this.animator != null && this.animator.frame >= 0) {
            transformBounds(transformAt(bestBounds, 0));
        }
        for (int i = 0; i < 4; i++) {
            // (i/2<<1)-1 is -1 for i 0 and 1 and +1 for i 2 and 3, so the min corners move out by
            // margin<<fixedShift and the max corners move out by the same amount.
            boxCache[i] = GameCanvas.viewBox[i] + (((i / 2 << 1) - 1) * (margin << Config.fixedShift));
        }
        return !overlaps(boxCache, bestBounds);
    }

    /**
     * Box test first; against a kind-2 actor it then tests that actor's polyline segments, either
     * all of them (segment == -1) or only that segment; any other actor records a plain rect hit code with
     * index hitIndex and returns true.
     */
    private boolean checkCollision(Character other, int hitIndex, int segment) {
        if (rectsIntersect(boundingBox, other.boundingBox)) {
            if (other.kind == 2) {
                Character pathOwner;
                Character boxOwner;
                // The kind-2 actor supplies the polyline and the other supplies the box, whichever
                // of the two is this; when both are kind 2, this supplies the polyline.
                if (kind == 2) {
                    pathOwner = this;
                    boxOwner = other;
                } else {
                    pathOwner = other;
                    boxOwner = this;
                }
                if (segment == -1) {
                    // test every segment of pathOwner's path
                    boolean hit = false;
                    // Points are stored as x,y pairs after two leading values, so a length of 10
                    // gives (10-2)>>1 = 4 segments, numbered 0 to 3.
                    int count = GameCanvas.shapePoints[pathOwner.attributes[7]].length - 2 >> 1;
                    for (int seg = 0; seg < count; seg++) {
                        hit |= checkSegment(boxOwner.boundingBox, pathOwner, seg);
                    }
                    return hit;
                }
                return checkSegment(boxOwner.boundingBox, pathOwner, segment);
            }
            // 0x2000 = rect hit, no segment detail; other's id in bits 17 and up
            addContact(0x2000 | (other.id << 17) | hitIndex);
            return true;
        }
        return false;
    }

    /**
     * Builds the box of segment idx from consecutive points of other's polyline, swept by other's
     * step, and tests it against box; on a hit it records a 0x10000 code for the segment.
     */
    private boolean checkSegment(int[] box, Character other, int idx) {
        boolean hit = false;
        int[] data = GameCanvas.shapePoints[other.attributes[7]];
        int offset = idx << 1;
        // Needs both endpoints, four values from offset, inside the array; otherwise the segment
        // counts as a miss.
        if (offset + 4 <= data.length) {
            int x1 = other.posX + data[offset];
            int y1 = other.posY + data[offset + 1];
            int x2 = other.posX + data[offset + 2];
            int y2 = other.posY + data[offset + 3];

            // The offset is added to the second endpoint when it is zero or positive and to the
            // first when negative, before the sort below.
            if (other.stepX >= 0) {
                x2 += other.stepX;
            } else {
                x1 += other.stepX;
            }

            if (other.stepY >= 0) {
                y2 += other.stepY;
            } else {
                y1 += other.stepY;
            }

            // Sorting makes x1 <= x2 and y1 <= y2, which inRect assumes.
            if (x1 > x2) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
            }

            if (y1 > y2) {
                int tmp = y1;
                y1 = y2;
                y2 = tmp;
            }

            hit = inRect(box, x1, y1, x2, y2);
        }

        if (hit) {
            // 0x10000 = segment hit
            // A hit on the actor whose id equals contactId is still returned as true but not
            // cached.
            if (contactId != other.id) {
                addContact(0x10000 | (other.id << 17) | idx);
                return true;
            }
        }
        return hit;
    }

    /**
     * Temporarily moves this actor to its parent's x and sets stepX to the real offset, then
     * runs slideAlong against every near-vertical segment of the kind-2 actors on list 3.
     */
    public final void updateRoute() {
        Character r2;
        int savedX = posX;
        // Needs a non-null parent; after the loop posX is restored and stepX is set to 0, not to
        // its earlier value.
        posX = parent.posX;
        stepX = savedX - posX;
        for (r2 = layerHeads[3]; r2 != null; r2 = r2.nextInList[3]) {
            if (r2.kind == 2) {
                int[] r1;
                if ((r1 = GameCanvas.shapePoints[r2.attributes[7]]).length < 4) {
                    continue;
                }

                int len = (r1.length - 2) >> 1;

                // 20 degrees expressed in fixedScale units, the tolerance for the angle test
                // below.
                int angle = (20 * GameCanvas.fixedScale) / 360;

                for (int i = 0; i < len; i++) {
                    // Masking with fixedScale-1 wraps the angle into 0..fixedScale-1 when
                    // fixedScale is a power of two.
                    int s = GameCanvas.segmentAngles[r2.attributes[7]][i] & (GameCanvas.fixedScale - 1);

                    // segment angle within 20 degrees of angle90 or angle270
                    if ((s > GameCanvas.angle90 - angle && s < GameCanvas.angle90 + angle) ||
                        (s > GameCanvas.angle270 - angle && s < GameCanvas.angle270 + angle)) {
                        slideAlong(this, r2, i);
                    }
                }
            }
        }
        posX = savedX;
        stepX = 0;
    }

    /**
     * Edges are inclusive, so touching boxes intersect; a zero-width box never intersects, which
     * is how bodiless actors, whose boxes updateBounds zeroes, drop out.
     */
    private static boolean rectsIntersect(int[] r1, int[] r2) {
        if ((r1[2] - r1[0]) == 0) return false;
        if ((r2[2] - r2[0]) == 0) return false;
        if (r1[2] < r2[0]) return false;
        if (r1[0] > r2[2]) return false;
        if (r1[3] < r2[1]) return false;
        if (r1[1] > r2[3]) return false;
        return true;
    }

    /**
     * True when box r overlaps the rectangle from (x1,y1) to (x2,y2), edges included; expects x1
     * <= x2 and y1 <= y2.
     */
    static boolean inRect(int[] r, int x1, int y1, int x2, int y2) {
        if (r[2] < x1) return false;
        if (r[0] > x2) return false;
        if (r[3] < y1) return false;
        if (r[1] > y2) return false;
        return true;
    }

    /**
     * Edges count as inside.
     */
    static boolean pointInRect(int x, int y, int[] r) {
        if (x < r[0]) return false;
        if (x > r[2]) return false;
        if (y < r[1]) return false;
        if (y > r[3]) return false;
        return true;
    }

    /**
     * Updates the bounding box from the current screen offsets.
     */
    final void sweepBounds() {
        updateBounds(stepX, stepY, false);
    }

    /**
     * Rebuilds boundingBox from bodyOffsets and position, then stretches it toward the motion
     * offset so the box covers both the start and the end of the move.
     */
    private void updateBounds(int dx, int dy, boolean isPlayer) {
        if ((bodyOffsets[2] - bodyOffsets[0]) == 0 || (bodyOffsets[3] - bodyOffsets[1]) == 0) {
            // No body offsets defined: set box to zero
            boundingBox[0] = 0;
            boundingBox[1] = 0;
            boundingBox[2] = 0;
            boundingBox[3] = 0;
        } else {
            // Body offsets exist: box = offsets + position
            boundingBox[0] = bodyOffsets[0] + posX;
            // In compactLayout the vertical anchor is baseY scaled by fixedShift instead of posY.
            boundingBox[1] = bodyOffsets[1] + (GameCanvas.compactLayout ? (baseY << Config.fixedShift) : posY);
            boundingBox[2] = bodyOffsets[2] + posX;
            boundingBox[3] = bodyOffsets[3] + (GameCanvas.compactLayout ? (baseY << Config.fixedShift) : posY);

            // Extend the side that lies in the direction of the offset
            int idx1 = (dx >= 0) ? 2 : 0;
            int idx2 = (dy >= 0) ? 3 : 1;
            boundingBox[idx1] += dx;
            boundingBox[idx2] += dy;
        }
    }

    /** Keep the low 16 bits of contactBits and store v from bit 17 up. */
    private void setContactSegment(int v) {
        // The 0xFFFF mask also clears bit 16 and any old value, so only bits 0-15 survive below
        // the new value.
        contactBits &= 0xFFFF;
        contactBits |= (v << 17);
    }

    /** Returns the value stored in contactBits from bit 17 up. */
    final int getContactSegment() {
        // Arithmetic shift, so a negative value stored by setContactSegment comes back with its sign.
        return contactBits >> 17;
    }

    /**
     * Only ever sets bits; resetMoveState is where contactBits is cleared.
     */
    private void orBits(int v) {
        contactBits |= v;
    }

    /**
     * Merges one contact's flags into contactBits, records the host actor for host-type contacts,
     * and always remembers id in contactId.
     */
    final void applyFlags(int id, int extraFlags, int bitLevel) {
        // 0x2000: drop bits 9-12 and swap bits 0x02 and 0x08
        if ((extraFlags & 0x2000) != 0) {
            int clean = extraFlags & ~0x1E00; // clear bits 9-12
            int split = 0;
            if ((clean & 0x02) != 0) { clean &= ~0x02; split |= 0x08; }
            if ((clean & 0x08) != 0) { clean &= ~0x08; split |= 0x02; }
            // Example: 0x2202 loses bit 9 to become 0x2002, then 0x02 becomes 0x08, giving 0x2008.
            extraFlags = (clean & ~0x1E00) | split;
        }

        // 0x16000 = bits 13, 14 and 16
        if ((extraFlags & 0x16000) != 0 && (extraFlags & 0x08) != 0) {
            // This runs before the hostId test, so a host contact always stores its full flags and
            // its level, overwriting any earlier level.
            hostId = id;
            orBits(extraFlags);
            setContactSegment(bitLevel);
        }

        // Without a recorded host (hostId -1 after resetMoveState, or a non-positive id) every
        // call adds all flags and replaces the level.
        if (hostId <= 0) {
            orBits(extraFlags);
            setContactSegment(bitLevel);
        } else {
            orBits(extraFlags & 0x0F);
        }

        contactId = id;
    }

    /**
     * Decides whether snapToGround keeps its probe: in compactLayout it tests that the height posY
     * after this frame's step (velocity and gravity are per second) is at or below the ground, 0;
     * otherwise it needs flag 0x400 and a host recorded since the last resetMoveState.
     */
    public final boolean isSupported() {
        if (GameCanvas.compactLayout) {
            if (GameCanvas.toPixels(posY + computeOffset(velY, accelY)) >= 0) {
                return true;
            }
            return false;
        }
        if (hasFlag2(0x400) && hostId >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Probes 80 units along y, rebuilds the swept box, clears last step's results, gathers hits
     * against kind-2 actors on list 1, then resolves them.
     */
    public final void snapToGround() {
        int savedX = stepX;
        int savedY = stepY;
        stepX = 0;
        // The probe distance is scaled by fixedShift to match positions; stepX is zeroed so the
        // box sweeps only along y.
        stepY += 80 << Config.fixedShift;
        sweepBounds();
        // Must come after sweepBounds and before the loop: it empties the hit cache and sets
        // hostId to -1, so only contacts found in this pass count.
        resetMoveState();

        Character other = layerHeads[1];
        while (other != null) {
            if (other.kind == 2) {
                int sides = getContactSides(other);
                // A zero getContactSides result skips the actor; a nonzero result becomes the index
                // packed into its hit code.
                if (sides != 0 && other != this) {
                    checkCollision(other, sides, -1);
                }
            }
            other = other.nextInList[1];
        }

        resolveCollisions();

        // When the check fails, both screen offsets go back to their values from before the probe.
        if (isSupported()) {
            updatePosition();
        } else {
            stepX = savedX;
            stepY = savedY;
        }
    }

    /**
     * Clears the hit cache and moves this step's packed results into the snapshot fields, then
     * resets the live ones to "nothing recorded".
     */
    public final void resetMoveState() {
        contactCount = 0;

        Character proj = GameCanvas.findById(hostId);
        // When the host actor carries any of bits 0xC000000, the remembered target is discarded
        // before it is copied to lastContactId.
        if (proj != null && (proj.flags & 0xC000000) != 0) {
            contactId = -1;
        }

        lastContactId = contactId;

        // Value stored from bit 17 up in contactBits
        routeStep = contactBits >> 17;

        // The whole packed word is kept, so both the low flags and the high level stay available
        // in lastContactBits.
        lastContactBits = contactBits;
        lastHostId = hostId;
        contactBits = 0;
        contactId = -1;
        hostId = -1;
    }

    /**
     * Records a hit code, skipping duplicates; holds at most 19 entries.
     */
    private static void addContact(int v) {
        // Searches only the filled slots; a repeated code is ignored, and once 19 codes are stored
        // new ones are dropped, so the last array slot stays unused.
        for (int i = contactCount - 1; i >= 0; i--) {
            if (contacts[i] == v) {
                return;
            }
        }

        if (contactCount < 19) {
            contacts[contactCount++] = v;
        }
    }


    /**
     * Reacts to a contact with partner and returns a code: 1 by default, or 4, 5, 6 or 7, which
     * the caller tells apart. The branch is chosen first by this actor's kind, then for kind 1 by
     * contactType.
     */
    public final int resolveContact(Character partner, int contactType, int contactFlags,
            int segmentDx, int segmentDy, boolean resolved) {
        int incoming = (contactFlags & 8) != 0 ? 1 : 0;
        int top = (contactFlags & 2) != 0 ? 1 : 0;
        // Mask 5 covers bits 0x01 and 0x04, so either one counts as a bottom contact.
        int bot = (contactFlags & 5) != 0 ? 1 : 0;

        // Flags 0x80 and 0x1000 count as incoming even when bit 0x08 is clear.
        if ((contactFlags & 128) != 0 || (contactFlags & 4096) != 0) {
            incoming = 1;
        }

        switch (kind) {
            case 1:

                // States 20 to 22 ignore every contact.
                if (state >= 20 && state <= 22) {
                    return 1;
                }

                switch (contactType) {
                    case 1:
                        // Always true inside case 1; the contactFlags are re-read so that 0x80 or 0x1000
                        // alone do not count as incoming here.
                        boolean isPlayer = (kind == 1);
                        // recomputed without the 0x80/0x1000 override above
                        top = (contactFlags & 2) != 0 ? 1 : 0;
                        incoming = (contactFlags & 8) != 0 ? 1 : 0;
                        bot = (contactFlags & 5) != 0 ? 1 : 0;

                        if (isPlayer && top != 0 && partner.hasFlag2(0x40000)) {
                            if (this.state == 3) {
                                // The ladder reads GameCanvas.player, not necessarily this actor.
                                // Example: attackTimer 500 fails both tests, so state 3 gets
                                // action 101, and state 119 gets no action.
                                if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                    if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                        GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(5);
                                        GameCanvas.player.bottomBound = 1000;
                                    }
                                    else {
                                        GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(20);
                                    }
                                } else if (GameCanvas.player.attackTimer > 500) {
                                    this.applyAction(20);
                                    GameCanvas.player.changeHealth(-GameCanvas.player.offsetY);
                                }
                                else {
                                    this.applyAction(101);
                                }
                            } else if (this.state == 119) {
                                if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                    if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                        GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(5);
                                        GameCanvas.player.bottomBound = 1000;
                                    }
                                    else {
                                        GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(20);
                                    }
                                } else if (GameCanvas.player.attackTimer > 500) {
                                    this.applyAction(20);
                                    GameCanvas.player.changeHealth(-GameCanvas.player.offsetY);
                                }
                            }

                            // Partner kinds 0x20 and 0x28 are pushed from state 0 into state 5
                            // with an animation; 0x20 or 0x27 with flag 0x08, or 0x28 already in
                            // state 3, return 4.
                            if (partner != null && partner.kind == 0x20) {
                                if (partner.state == 0) {
                                    if (partner.action == 1) {
                                        partner.animator.play(9, -1);
                                    } else {
                                        partner.animator.play(6, -1);
                                    }
                                    partner.state = 5;
                                }
                                if (partner.hasFlag2(0x08)) {
                                    return 4;
                                }
                            }
                            if (partner != null && partner.kind == 0x27 && partner.hasFlag2(0x08)) {
                                return 4;
                            }
                            if (partner != null && partner.kind == 0x28) {
                                if (partner.state == 0) {
                                    partner.animator.play(2, -1);
                                    partner.state = 5;
                                } else if (partner.state == 3) {
                                    return 4;
                                }
                            }
                            if (partner != null && partner.kind == 0x21) {
                                // Carries the player along at the partner's horizontal speed.
                                GameCanvas.player.velX = partner.velX;
                            }
                            return 1;
                        }

                        // A side or bottom contact returns 4 for the same partner kinds, or
                        // switches state 0 with group 103 or state 121 with group 104 to action
                        // 104.
                        if (isPlayer && (incoming != 0 || bot != 0)) {
                            if (partner != null && (
                                    partner.kind == 0x20 || partner.kind == 0x27 || partner.kind == 0x28)) {
                                return 4;
                            }
                            if (this.state == 0 && prevState == 103 || this.state == 121 && prevState == 104) {
                                this.applyAction(104);
                                return 4;
                            }
                        }
                        return 1;
                    case 5:
                        if (partner.hasFlag2(0x20000)) {
                            return 4;
                        }
                        // Stored statically so the bottom-contact branch below can query
                        // hasStatus(2) on the host found in the last step.
                        activeInstance = GameCanvas.findById(this.hostId);
                        if ((contactFlags & 256) != 0) {
                            if (top != 0) {
                                return 4;
                            } else {
                                return 5;
                            }
                        }
                        if ((contactFlags & 32768) != 0) {
                            // Returns 7 when velX points the way the sprite faces, that is
                            // negative when flipped and positive otherwise.
                            if (this.isFlipped() && this.velX < 0 || !this.isFlipped() && this.velX > 0) {
                                return 7;
                            } else {
                                return 1;
                            }
                        }
                        // Without 0x200, a bottom contact returns 4 if stepX moves toward the
                        // side marked by 0x800 (negative) or 0x400 (positive).
                        if ((contactFlags & 0x200) == 0) {
                            if ((contactFlags & 0x400) != 0 || (contactFlags & 0x800) != 0) {
                                if (bot != 0 &&
                                    (this.stepX < 0 && (contactFlags & 0x800) != 0
                                    || this.stepX > 0 && (contactFlags & 0x400) != 0)) {
                                    return 4;
                                }
                            }
                        }
                        // Flag 0x80 sends message 10 to the partner on any incoming or bottom
                        // contact; a bottom contact also switches to action 5 and sets the bounce
                        // speed once, then the incoming and bottom handling below still runs.
                        if ((contactFlags & 0x80) != 0 && this.kind == 1) {
                            if (incoming != 0) {
                                onMessage(partner, 0, 0, 0, 10);
                            } else if (bot != 0) {
                                onMessage(partner, 0, 0, 0, 10);

                                if(this.state != 5) {
                                    this.applyAction(5);
                                    this.setSpeedY(Drawable.bounceSpeed);
                                }
                            }
                            if ((contactFlags & 0x80) == 0 || this.kind != 1) {
                                return 5;
                            }
                        } else if ((contactFlags & 0x1000) != 0 && this.kind == 1) {
                            if (incoming != 0 && this.state != 0x14) {
                                this.applyAction(20);
                            }
                            if ((contactFlags & 0x1000) == 0 || this.kind != 1) {
                                return 5;
                            }
                        } else if ((contactFlags & 0x200) != 0 &&
                                incoming != 0 && this.kind ==
                                1) {
                            // These states already hold the 0x200 reaction, so action 106 is not
                            // restarted.
                            boolean bounce = (this.state == 106 ||
                                    this.state == 107 ||
                                    this.state == 108 ||
                                    this.state == 120);
                            if (!bounce) {
                                this.applyAction(106);
                            }
                        }

                        // Incoming contacts run the same attack-timer ladder as contactType 1;
                        // other states under flag 0x8000 reset the player's frame width only when
                        // the previous step recorded no host.
                        if(incoming != 0) {
                            if (this.state == 3) {
                                if (this.kind == 1) {
                                    if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                        if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                            GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                            this.applyAction(5);
                                            GameCanvas.player.bottomBound = 1000;
                                        }
                                        else {
                                            GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                            this.applyAction(20);
                                        }
                                    } else if (GameCanvas.player.attackTimer > 500) {
                                        this.applyAction(20);
                                        GameCanvas.player.changeHealth(-GameCanvas.player.offsetY);
                                    }
                                    else {
                                        this.applyAction(101);
                                    }
                                }
                            } else if (this.state == 119) {
                                if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                    if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                        GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(5);
                                        GameCanvas.player.bottomBound = 1000;
                                    }
                                    else {
                                        GameCanvas.player.changeHealth(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(20);
                                    }
                                } else if (GameCanvas.player.attackTimer > 500) {
                                    this.applyAction(20);
                                    GameCanvas.player.changeHealth(-GameCanvas.player.offsetY);
                                }
                            }
                            else if(this.state == 148){
                                this.applyAction(149);
                            }
                            else {
                                if (this.hasFlag2(0x8000) &&
                                        this.lastHostId < 0 &&
                                        this.kind == 1) {
                                    GameCanvas.player.frameWidth = Drawable.defaultFrameWidth;
                                }
                            }
                        } else if (bot != 0) {
                            // Bottom contact in states 1 or 129 sets Camera.triggered; return 6
                            // requires a host contact, a host with status 2 and upward motion.
                            if ((this.state == 1 ||
                                    this.state == 129) &&
                                    this.kind ==
                                    1) {
                                Camera.triggered = true;
                            }
                            if (this.isSupported() && activeInstance != null &&
                                    activeInstance.hasStatus(2) && this.stepY < 0) {
                                return 6;
                            }
                        } else if (top != 0) {
                            // With debugEnabled false, state 104 also restarts action 104 on a top
                            // contact.
                            if (this.state == 0 &&
                                    this.prevState ==
                                    103 ||
                                    this.state == 121 && this.prevState == 104 ||
                                            !debugEnabled && this.state == 104) {
                                this.applyAction(104);
                                return 4;
                            }
                        }
                        return 1;
                    default:
                        return 1;
                }
            case 0x10:
                // Reverses facing by angle180, flips the sprite when the new facing is angle180,
                // and restarts motion along it; example: facing 0 becomes angle180, so it turns
                // flipped.
                if (this.state == 0xA4 || this.state == 0xA0) {
                    this.facing = (this.facing + GameCanvas.angle180) % GameCanvas.fixedScale;
                    if(this.facing == GameCanvas.angle180){
                        this.setFlipped(true);
                    }
                    else {
                        this.setFlipped(false);
                    }
                    this.animator.play(0, -1);
                    this.state = 0xA0;
                    // Passing 0 as the offset length zeroes accelX and accelY.
                    this.setPolarPair(this.moveSpeed, 0, this.facing);
                }
                return 1;
            case 0x19:
                // Reacts only to 0x80 or 0x1000 contacts, and starts action 20 only once.
                if ((contactFlags & 128) == 0 && (contactFlags & 4096) == 0) {
                    return 1;
                }
                if (this.state != 20) {
                    this.applyAction(20);
                }
                return 1;
            case 0x1C:
                // Leaves state 3 for 4 and clears flag 4096 in the same step.
                if (this.state == 3) {
                    this.state = 4;
                    this.clearFlag(4096);
                }
                return 1;
            case 0x21:
                // In action 3 a bottom-bit contact (0x01 or 0x04) returns 4.
                if (this.action == 3 && ((contactFlags & 1) != 0 || (contactFlags & 4) != 0)) {
                    return 4;
                }
                return 1;
            case 0x31:
            case 0x35:
                // When the parent is kind 1, or this is kind 0x31 with actionType 9 or 3, flag
                // 0x10 returns 4 before any state change.
                if (this.parent != null &&
                        (this.parent.kind == 1
                                || (this.kind == 0x31 &&
                                (this.actionType == 9 ||
                                        this.actionType == 3)))) {
                    if ((contactFlags & 0x10) != 0) {
                        return 4;
                    }
                }
                // Already in state 20, so the contact returns 6 without playing the sound or
                // moving again.
                if (this.state == 20) {
                    return 6;
                }
                if (this.actionType == 9 ||
                        this.kind == 0x35) {
                    GameCanvas.queueSound(40);
                } else if ((this.actionType ==
                        3 && (this.parent.kind != 1 ||
                        (this.parent.kind == 1 &&
                                this.parent.attributes[7]
                                        == 1)))) {
                    GameCanvas.queueSound(40);
                }
                this.airborne = true;
                // For actionType 0, shifts posX by the body width toward the facing side, negative
                // when flipped; example: body x from -6 to 6 moves it 12 units.
                if(this.actionType == 0) {
                    int diff = Math.abs(this.bodyOffsets[2] - this.bodyOffsets[0]);
                    this.posX += this.isFlipped() ? -diff : diff;
                }

                // Every contact that reaches here ends in action 20 and returns 6.
                this.applyAction(20);
                return 6;
        }
        return 1;
    }

/**
 * Drives one game entity's per-tick behaviour through state machines, each picked by what the
 * entity is: a wandering dasher, a timed hazard, a lift that carries the player, and a platform
 * that raises and lowers with the camera. Each routine reads and writes the shared GameCanvas.player and
 * the camera fields, and applies damage through the same three-call sequence on the player. Hit
 * tests build screen-space boxes from bodyOffsets and compare depth through baseY. Static timers
 * such as platformTimer, plus the static frameBox that loadFrameBox fills, are shared by every
 * instance. saveState and loadState write and read a fixed little record, and must see the same
 * compactLayout and animator presence.
 */

   /**
    * Drives only the Y axis toward a target built from attributes[3] plus attributes[7], returning
    * true once the entity is snapped onto it and false while still moving.
    */
   private boolean steerToward(boolean flagX, boolean flagY, boolean flagZ) {
      int moveY = 1;
      int moveX = 0;
      int speed = 200 << Config.fixedShift;
      // The sign of attributes[7] picks the starting direction before any distance is known.
      if(this.attributes[7] < 0) {
         this.velY = -speed;
      } else {
         this.velY = speed;
      }

      if(this.velY == 0 && this.velX == 0) {
         return false;
      } else {
         int goalX = this.posX;
         // The target is held in fixed point, so the tile-like sum is shifted by Config.fixedShift
         // to match posY.
         int goalY = (this.attributes[3] + this.attributes[7]) << Config.fixedShift;
         // Half of this frame's step: speed is per second.
         int tolerance = GameCanvas.mulFixed(speed, GameCanvas.frameStep) >> 1;
         int dx = goalX - this.posX;
         int dy = goalY - this.posY;
         // With moveX at 0 the X term is forced to zero, so distance reduces to absY.
         int absX = Math.abs(moveX != 0 ? dx : 0);
         int absY = Math.abs(moveY != 0 ? dy : 0);
         // Worked example of the estimate: absX 30 and absY 40 give min 30, then 70 - 15 - 7 + 1 =
         // 49, against a true distance of 50.
         int min = Math.min(absX, absY);
         // approximate distance without a square root
         int distance = absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
         // Snapping within half a step stops the overshoot and back-and-forth a full-speed step
         // would cause near the target.
         if(Math.abs(dy) <= tolerance) {
            this.velY = 0;
            this.velX = 0;
            if(moveX != 0) {
               this.posX = goalX;
            }

            if(moveY != 0) {
               this.posY = goalY;
            }

            return true;
         } else {
            if(dx != 0 && moveX != 0) {
               // Velocity is the speed scaled by distance over the axis delta through Game's
               // fixed-point helpers, and it is skipped when the delta is zero so divFixed never
               // divides by zero.
               this.velX = GameCanvas.mulFixed(GameCanvas.divFixed(speed, dx), distance);
            }

            if(dy != 0 && moveY != 0) {
               this.velY = GameCanvas.mulFixed(GameCanvas.divFixed(speed, dy), distance);
            }

            return false;
         }
      }
   }

   /**
    * Applies damage to the player when this entity's hit box meets the player's, and attackMode
    * decides which player states are immune.
    */
   private void reactToPlayer() {
      // State 159 is the player's damaged state, so a player already hit is never hit again in the
      // same window.
      if(GameCanvas.player.state == 159) {
         return;
      }
      // A grabbed player is knocked off on animation frame 5 when this entity has a lower baseY.
      // The damage equals the player's own offsetY rather than the usual difficulty-scaled amount.
      if(this.attackMode == 0 && this.animator.animation == 5 && this.baseY < GameCanvas.player.baseY && GameCanvas.player.grabbed && GameCanvas.player.activeCount > 0) {
         GameCanvas.player.applyAction(159);
         GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
         GameCanvas.player.changeHealth(-GameCanvas.player.offsetY);
      }

      if(this.canAttackPlayer()) {
         switch(this.attackMode) {
         // Mode 0 hits whatever the player is doing. Mode 1 spares state 157, and mode 2 spares
         // states 153 to 155.
         case 0:
            GameCanvas.player.applyAction(159);
            GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
            return;
         case 1:
            if(GameCanvas.player.state != 157) {
               GameCanvas.player.applyAction(159);
               GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
               GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
            }
            break;
         case 2:
            if(GameCanvas.player.state != 153 && GameCanvas.player.state != 154 && GameCanvas.player.state != 155) {
               GameCanvas.player.applyAction(159);
               GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
               GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
            }
         }
      }

   }

   /**
    * Dasher lifecycle. With flightPattern 0 it launches at once from an actor's turn point,
    * otherwise it waits off-screen. It then crosses the screen, and state 4 marks it finished.
    */
   private void updateDasher() {
      switch(this.state) {
      case 0:
         if(this.flightPattern == 0) {
            // The actor found through attributes[10] must exist, since loadFrameBox is called on it
            // with no null check.
            Character actor = GameCanvas.findById(this.attributes[10]);
            actor.loadFrameBox();
            this.posX = frameBox[0];
            this.posY = frameBox[1];
            this.baseY = actor.baseY + 10;
            this.state = 1;
            // A direction other than 0 or 1 leaves velX unchanged.
            if(this.direction == 0) {
               this.velX = dashSpeed << 1;
            }

            if(this.direction == 1) {
               this.velX = -dashSpeed << 1;
            }
         } else {
            this.state = 2;
            this.animCount = 0;
            if(this.direction == 0) {
               this.posX = -50 << Config.fixedShift;
            }

            if(this.direction == 1) {
               this.posX = 290 << Config.fixedShift;
            }
         }
         break;
      case 1:
         // Leaving the span -50 to 290, in fixed point, ends the run in state 4, where nothing
         // more happens.
         if(this.posX < -50 << Config.fixedShift || this.posX > 290 << Config.fixedShift) {
            this.state = 4;
            return;
         }
         break;
      case 2:
         // The dasher waits attributes[11] ms; with 0 it launches on the first tick of state 2.
         if(this.animCount < this.attributes[11] && this.attributes[11] != 0) {
            this.animCount += GameCanvas.frameDelta;
            return;
         }

         if(this.direction == 0) {
            this.velX = dashSpeed << 1;
            this.posX = -50 << Config.fixedShift;
         }

         if(this.direction == 1) {
            this.velX = -dashSpeed << 1;
            this.posX = 290 << Config.fixedShift;
         }

         this.state = 3;
         this.posY = 0;
         return;
      case 3:
         // The exit span is 50 wider on each side than the span it launched from, so a dasher
         // placed at -50 or 290 is not retired on the same tick.
         if(this.posX < -100 << Config.fixedShift || this.posX > 340 << Config.fixedShift) {
            this.state = 4;
            return;
         }

         // Tracking the player's baseY keeps the depth test in checkHitBox always passing, so only
         // horizontal overlap matters.
         this.baseY = GameCanvas.player.baseY;
         if(GameCanvas.player.state == 159) {
            return;
         }

         if(this.canAttackPlayer()) {
            switch(this.flightPattern) {
            case 0:
               GameCanvas.player.applyAction(159);
               GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
               GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
               return;
            case 1:
               if(GameCanvas.player.state != 157) {
                  GameCanvas.player.applyAction(159);
                  GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
                  GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
               }
               break;
            case 2:
               if(GameCanvas.player.state != 153 && GameCanvas.player.state != 154) {
                  GameCanvas.player.applyAction(159);
                  GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
                  GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
               }
            }
         }
      // Falls through from state 3 into this empty case, so nothing extra runs.
      case 4:
      }

   }

   /**
    * Timed hazard: state 0 waits out a stun and then a delay while following the player, state 1
    * counts two timers down, and state 2 damages a player standing inside the span loadFrameBox
    * returns. State 3 bobs while counting the same timers.
    */
   private void updateHitState() {
      switch(this.state) {
      case 0:
         // The sound fires only on the tick when damageTimer still equals its starting value in
         // attributes[8].
         if(this.damageTimer == this.attributes[8]) {
            GameCanvas.queueSound(-1);
         }

         if(this.stunTimer > 0) {
            // The stun is spent first, and damageTimer does not move until it has run out.
            this.stunTimer -= GameCanvas.frameDelta;
            if(this.stunTimer <= 0) {
               this.clearFlag(8);
               return;
            }
            return;
         } else if(this.damageTimer > 0) {
            this.damageTimer -= GameCanvas.frameDelta;
            // During the delay the hazard keeps the player's X, so it lands where the player
            // stands when it triggers.
            this.posX = GameCanvas.player.posX;
         } else {
            GameCanvas.queueSound(37);
            this.applyAction(1);
         }

         this.baseY = GameCanvas.player.baseY;
         return;
      case 1:
         if(this.cooldown2 > 0) {
            this.cooldown2 -= GameCanvas.frameDelta;
         } else if(this.attackTimer > 0) {
            this.attackTimer -= GameCanvas.frameDelta;
         } else {
            GameCanvas.queueSound(40);
            this.applyAction(2);
         }

         this.baseY = GameCanvas.player.baseY;
         return;
      case 2:
         // Player states 161 and 162 make the player immune here.
         if(GameCanvas.player.state == 161 || GameCanvas.player.state == 162) {
            return;
         }

         this.loadFrameBox();
         // The player must be within 1 to 19 units of baseY past this entity and strictly inside
         // frameBox[0] to frameBox[2].
         if(GameCanvas.player.baseY - this.baseY > 0 && GameCanvas.player.baseY - this.baseY < 20 && GameCanvas.player.posX > frameBox[0] && GameCanvas.player.posX < frameBox[2] && GameCanvas.player.state != 159) {
            GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.changeHealth(-10 * GameCanvas.difficulty);
            GameCanvas.player.applyAction(159);
            return;
         }
         break;
      case 3:
         this.baseY += GameCanvas.toPixels(GameCanvas.menuState);
         if(this.cooldown2 > 0) {
            this.cooldown2 -= GameCanvas.frameDelta;
            return;
         }

         if(this.attackTimer > 0) {
            this.attackTimer -= GameCanvas.frameDelta;
            return;
         }

         GameCanvas.queueSound(40);
         this.applyAction(2);
      }

   }

   /**
    * Lift that grabs the player: it closes in, then either grabs (state 4) or, on key 1, carries
    * the player up to LIFT_DEPTH and back to RIDE_DEPTH over two timed phases.
    */
   private void updateApproachState() {
      Character player = GameCanvas.player;
      switch(this.state) {
      case 0:
         if(this.baseY - player.baseY < 30) {
            this.state = 1;
            return;
         }
         break;
      case 1:
         // The grab happens only once the player's baseY is more than 10 past this entity's.
         if(this.baseY - player.baseY < -10) {
            GameCanvas.player.grabbed = true;
            this.state = 4;
            return;
         }

         if(GameCanvas.isKeyHeld(1)) {
            GameCanvas.player.grabbed = false;
            // The starting step is one fifth of the gap, moved into fixed point.
            player.depthStep = (this.baseY - player.baseY << Config.fixedShift) / 5;
            player.applyAction(160);
            this.pauseTimer = 4500;
            this.state = 2;
            return;
         }
         break;
      case 2:
         // Eases the player toward camera centre by a fifth of the gap each tick, then snaps once
         // within 2 units so the easing has an end.
         if(Math.abs(player.posX - (GameCanvas.viewX + GameCanvas.WIDTH / 2 << Config.fixedShift)) < 2 << Config.fixedShift) {
            player.posX = GameCanvas.viewX + GameCanvas.WIDTH / 2 << Config.fixedShift;
            player.velX = 0;
         } else {
            player.velX = ((GameCanvas.viewX + GameCanvas.WIDTH / 2 << Config.fixedShift) - player.posX) / 5;
         }

         this.pauseTimer -= GameCanvas.frameDelta;
         if(GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.LIFT_DEPTH) - player.baseY > 0 && this.pauseTimer > 0) {
            // The sound is queued on every tick while more than 7000 fixed-point units remain.
            if(GameCanvas.cameraDepth - (player.baseY << Config.fixedShift) - Drawable.LIFT_DEPTH > 7000) {
               GameCanvas.queueSound(-1);
            }

            // Step is frameDelta times remaining distance over remaining time, so the player
            // arrives as the timer runs out. Example: a gap of 9000, a timer of 4500 and a
            // frameDelta of 50 give 100 per tick. The timer is checked to be above zero before
            // this division.
            player.depthStep = GameCanvas.frameDelta * (GameCanvas.cameraDepth - Drawable.LIFT_DEPTH - (player.baseY << Config.fixedShift)) / this.pauseTimer;
            return;
         }

         player.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.LIFT_DEPTH);
         player.depthStep = 0;
         player.applyAction(162);
         this.pauseTimer = 1500;
         this.state = 3;
         return;
      case 3:
         this.pauseTimer -= GameCanvas.frameDelta;
         if(GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH) - player.baseY < 0 && this.pauseTimer > 0) {
            player.depthStep = GameCanvas.frameDelta * (GameCanvas.cameraDepth - Drawable.RIDE_DEPTH - (player.baseY << Config.fixedShift)) / this.pauseTimer;
         } else {
            player.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH);
            player.depthStep = 0;
            this.state = 4;
         }
      }

   }

   /**
    * Platform that rises and lowers with the camera and carries the player. The first block drives
    * the player's step, and the switch then moves the platform itself and fires projectiles.
    */
   private void updateVertical() {
      // Movement goes through depthStep, so zeroing depthStep stops the platform.
      this.baseY += GameCanvas.toPixels(GameCanvas.menuState + this.depthStep);
      Character player = GameCanvas.player;
      if(GameCanvas.player.baseY == GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH)) {
         GameCanvas.layerOne.play(0, -1);
         GameCanvas.gameScreen.play(1, -1);
      }

      // States 1 and 4 let the player push upward with key 5, capped at LIFT_DEPTH. State 5 pulls
      // the player back to RIDE_DEPTH.
      if(this.state != 1 && this.state != 4) {
         if(this.state == 5) {
            if(player.baseY > GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH)) {
               player.depthStep = -Drawable.LIFT_ACCEL / 2;
            } else {
               player.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH);
               player.depthStep = 0;
            }
         }
      } else {
         if(player.baseY > GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH)) {
            player.depthStep = -Drawable.LIFT_ACCEL / 4;
         }

         if(GameCanvas.isKeyHeld(5)) {
            player.depthStep += Drawable.LIFT_ACCEL;
            GameCanvas.layerOne.play(2, -1);
            GameCanvas.gameScreen.play(3, -1);
         }

         if(player.baseY > GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.LIFT_DEPTH) && player.depthStep > 0) {
            player.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.LIFT_DEPTH);
            player.depthStep = 0;
         }
      }

      switch(this.state) {
      case 0:
         // Resets the shared countdown so the next state 1 starts with a full 1500.
         platformTimer = 1500;
         if(this.animator.animation != 0) {
            this.animator.play(0, -1);
         }

         if(GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(2)) {
            this.velX = platformSpeed;
         }

         // The key 3 or key 1 check runs after the key 4 or key 2 check, so it wins when both are
         // held.
         if(GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(1)) {
            this.velX = -platformSpeed;
            return;
         }
         break;
      case 1:
         if(Math.abs(this.posX - (GameCanvas.viewX + GameCanvas.WIDTH / 2 << Config.fixedShift)) < 2 << Config.fixedShift) {
            this.posX = GameCanvas.viewX + GameCanvas.WIDTH / 2 << Config.fixedShift;
            this.velX = 0;
         } else {
            this.velX = ((GameCanvas.viewX + GameCanvas.WIDTH / 2 << Config.fixedShift) - this.posX) / 5;
         }

         platformTimer -= GameCanvas.frameDelta;
         if(GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH) - this.baseY > 0 && platformTimer > 0) {
            this.depthStep = GameCanvas.frameDelta * (GameCanvas.cameraDepth - Drawable.RIDE_DEPTH - (this.baseY << Config.fixedShift)) / platformTimer;
            this.animator.play(1, -1);
            return;
         }

         this.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH);
         this.depthStep = 0;
         this.state = 4;
         this.animator.play(2, 1);
         // Arriving at ride height deals double damage to a player already past CRUSH_DEPTH.
         if(player.baseY < GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.CRUSH_DEPTH)) {
            GameCanvas.player.applyAction(159);
            GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.changeHealth(-20 * GameCanvas.difficulty);
         }
         break;
      case 2:
         // waveFormation must be at least 1 here, because it is used as waveFormation - 1 to pick the wave row.
         if(waveFormation != 0) {
            platformTimer += GameCanvas.frameDelta;
            // Once per 300 units of accumulated time, one projectile is fired and waveShotsLeft counts
            // down, returning to state 0 at 0.
            if(platformTimer > 300) {
               --waveShotsLeft;
               platformTimer = 0;
               // Above the last index the threshold is mirrored. Example: waveShotsLeft 7 reads index 2
               // (80), while waveShotsLeft 3 reads index 3 (50).
               if(waveShotsLeft > shotDepths.length - 1) {
                  this.spawnProjectile(formationOffsets[waveFormation - 1][Math.abs(waveShotsLeft - 9)], shotDepths[9 - waveShotsLeft]);
               } else {
                  this.spawnProjectile(formationOffsets[waveFormation - 1][Math.abs(waveShotsLeft - 9)], shotDepths[waveShotsLeft]);
               }
            }

            if(waveShotsLeft == 0) {
               this.state = 0;
               return;
            }
         }
         break;
      case 3:
         this.baseY -= 5;
         break;
      case 4:
         // Queued on every tick while in state 4.
         GameCanvas.queueSound(25);
         if(player.baseY < GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.CRUSH_DEPTH)) {
            if(GameCanvas.player.state == 159) {
               return;
            }

            GameCanvas.player.applyAction(159);
            GameCanvas.player.knockBack(GameCanvas.player.isFlipped(), 0);
            GameCanvas.player.changeHealth(-20 * GameCanvas.difficulty);
         }

         // The animation was started with a count of 1 in state 1, so isFinished marks the end of the
         // landing.
         if(this.animator.isFinished()) {
            this.animator.play(3, -1);
            platformTimer = 1500;
            this.state = 5;
            return;
         }
         break;
      case 5:
         platformTimer -= GameCanvas.frameDelta;
         if(GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.REST_DEPTH) - this.baseY < 0 && platformTimer > 0) {
            this.depthStep = GameCanvas.frameDelta * (GameCanvas.cameraDepth - Drawable.REST_DEPTH - (this.baseY << Config.fixedShift)) / platformTimer;
            this.animator.play(3, -1);
         } else {
            this.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.REST_DEPTH);
            this.depthStep = 0;
            this.state = 0;
            // The player is snapped to ride height together with the platform so the two stay
            // level on return to state 0.
            player.baseY = GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.RIDE_DEPTH);
            player.depthStep = 0;
         }
      }

   }

   /**
    * Fires a kind-24 entity at column x, placed heightOffset below GameCanvas.toPixels(GameCanvas.cameraDepth).
    */
   private void spawnProjectile(int x, int heightOffset) {
      Character projectile = GameCanvas.spawnEntity(24, 29, x << Config.fixedShift, GameCanvas.toPixels(GameCanvas.cameraDepth) - heightOffset);
      projectile.cooldown2 = 3000;
      // The id value is cut to a short to fit the attribute table.
      projectile.attributes[11] = (short)this.id;
      // cooldown2 and attackTimer are the two timers updateHitState counts down in states 1 and 3.
      projectile.attackTimer = GameCanvas.frameDelta * 3;
   }

   private boolean canAttackPlayer() {
      return this.checkHitBox(this.computeScreenBounds(this.bodyOffsets));
   }

   /**
    * Tests this entity's bounds against the player's bounds, gated by baseY depth. The bounds
    * array is changed in place.
    */
   private boolean checkHitBox(int[] bounds) {
      int[] playerBox = GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets);
      int depth = 0;
      switch(this.kind) {
      case 19:
         depth = Drawable.KIND19_DEPTH;
         break;
      case 23:
         depth = Drawable.KIND23_DEPTH;
         break;
      case 26:
         // Kind 26 skips the depth gate entirely.
         return overlaps(playerBox, bounds);
      }

      // Kinds other than 19 and 23 keep depth 0, so they pass only when their baseY equals the player's.
      if(Math.abs(this.baseY - GameCanvas.player.baseY) > GameCanvas.toPixels(depth)) {
         return false;
      } else {
         if(this.kind != 26 && this.kind != 19) {
            // Moves the top to the midpoint, so only the lower half of this box counts.
            bounds[1] = (bounds[1] + bounds[3]) / 2;
            // Moves the player's top down by two thirds of the height. Example: top 30 and bottom
            // 60 become top 30 + 60 / 3 = 50.
            playerBox[1] += (playerBox[3] - playerBox[1] << 1) / 3;
            return overlaps(playerBox, bounds);
         } else {
            return overlaps(playerBox, bounds);
         }
      }
   }

   public static Character spawn(int type, int variant, short[] data) {
      Character created = GameCanvas.newActor(type);
      created.setup(type, data);
      Character.addToLayer(created, 1);
      return created;
   }

   /**
    * Clamps the entity inside a type-4 slot using edge bits from attributes[12]: 1 for left, 4 for
    * right, 2 for top, 8 for bottom. It then leads the camera offset in the direction of travel.
    */
   public final boolean applyCollisionPush() {
      if(GameCanvas.activeZone != null && GameCanvas.activeZone.attributes[8] == 4) {
         if((GameCanvas.activeZone.attributes[12] & 1) != 0 && this.boundingBox[0] < GameCanvas.activeZone.boundingBox[0]) {
            // Example: left edge 10 inside slot edge 16 moves posX by 6. The horizontal pushes
            // return true at once, while the vertical ones fall through.
            this.posX += GameCanvas.activeZone.boundingBox[0] - this.boundingBox[0];
            return true;
         }

         if((GameCanvas.activeZone.attributes[12] & 4) != 0 && this.boundingBox[2] > GameCanvas.activeZone.boundingBox[2]) {
            this.posX += GameCanvas.activeZone.boundingBox[2] - this.boundingBox[2];
            return true;
         }

         if((GameCanvas.activeZone.attributes[12] & 2) != 0 && this.boundingBox[1] < GameCanvas.activeZone.boundingBox[1]) {
            this.posY += GameCanvas.activeZone.boundingBox[1] - this.boundingBox[1];
         }

         if((GameCanvas.activeZone.attributes[12] & 8) != 0 && this.boundingBox[3] > GameCanvas.activeZone.boundingBox[3]) {
            this.posY += GameCanvas.activeZone.boundingBox[3] - this.boundingBox[3];
         }
      }

      if(this.velX != 0 && Math.abs(GameCanvas.offsetX) < Drawable.MAX_OFFSET_X) {
         GameCanvas.offsetX += this.velX > 0?Drawable.OFFSET_STEP_X:-Drawable.OFFSET_STEP_X;
      }

      if(this.velY != 0) {
         if(Math.abs(GameCanvas.offsetY) < Drawable.MAX_OFFSET_Y) {
            // The Y offset steps opposite to the sign of velY and is kept at or above zero.
            GameCanvas.offsetY += this.velY < 0?Drawable.OFFSET_STEP_Y:-Drawable.OFFSET_STEP_Y;
         }

         if(GameCanvas.offsetY < 0) {
            GameCanvas.offsetY = 0;
         }
      }

      if(this.isOffScreen(0)) {
         // A blocked entity drops any lead that points the way it is facing.
         if(this.isFlipped() && GameCanvas.offsetX > 0 || !this.isFlipped() && GameCanvas.offsetX < 0) {
            GameCanvas.offsetX = 0;
            GameCanvas.cameraVelX = 0;
         }

         GameCanvas.offsetY = 0;
      }

      if(GameCanvas.player.isWalkState() || GameCanvas.activeZone != null && GameCanvas.activeZone.attributes[9] != 0) {
         GameCanvas.offsetX = 0;
      }

      // Reaches this line only when no horizontal push happened.
      return false;
   }

   boolean containsCameraTarget() {
      // compactLayout keeps depth in baseY, so it is shifted into fixed point to compare with
      // posX, the same choice saveState makes.
      return GameCanvas.compactLayout?pointInRect(GameCanvas.cameraTarget.posX, GameCanvas.cameraTarget.baseY << Config.fixedShift, this.computeScreenBounds(this.bodyOffsets)):pointInRect(GameCanvas.cameraTarget.posX, GameCanvas.cameraTarget.posY, this.computeScreenBounds(this.bodyOffsets));
   }

   /**
    * Writes flags, pose, posX and a Y value as 4 bytes each, then facing and state as 2 bytes each
    * and, when an animator exists, its animation and the plays it has left (0 once it has finished)
    * as 2 more each: 24 or 20 bytes. Returns the next offset.
    */
   public final int saveState(byte[] buffer, int offset) {
      // With the sign bit set, nothing is written and offset is returned unchanged.
      if((this.flags & -2147483648) != 0) {
         return offset;
      } else {
         // These two bits are cleared on the live entity as well as in the saved copy.
         this.clearFlag(128);
         this.clearFlag(536870912);
         GameCanvas.writeInt(buffer, offset, this.flags);
         offset += 4;
         GameCanvas.writeInt(buffer, offset, this.orientation);
         offset += 4;
         GameCanvas.writeInt(buffer, offset, this.posX);
         offset += 4;
         if(GameCanvas.compactLayout) {
            GameCanvas.writeInt(buffer, offset, this.baseY);
         } else {
            GameCanvas.writeInt(buffer, offset, this.posY);
         }

         offset += 4;
         GameCanvas.writeShort(buffer, offset, (short)this.facing);
         offset += 2;
         GameCanvas.writeShort(buffer, offset, (short)this.state);
         offset += 2;
         if(this.animator != null) {
            GameCanvas.writeShort(buffer, offset, (short)this.animator.animation);
            GameCanvas.writeShort(buffer, offset + 2, (short)(this.animator.isFinished() ? 0 : this.animator.loops));
            offset += 4;
         }

         return offset;
      }
   }

   /**
    * Reads back the layout saveState wrote, and must see the same compactLayout and animator
    * presence to stay aligned. An actor saved active is activated again, so it must not be in
    * list 3 already.
    */
   public final int loadState(byte[] buffer, int offset) {
      if((this.flags & -2147483648) != 0) {
         return offset;
      } else {
         int savedFlags = GameCanvas.readIntAt(buffer, offset);
         offset += 4;
         this.orientation = GameCanvas.readIntAt(buffer, offset);
         offset += 4;
         this.posX = GameCanvas.readIntAt(buffer, offset);
         offset += 4;
         if(GameCanvas.compactLayout) {
            this.baseY = GameCanvas.readIntAt(buffer, offset);
         } else {
            this.posY = GameCanvas.readIntAt(buffer, offset);
         }

         offset += 4;
         this.facing = GameCanvas.readShortAt(buffer, offset);
         offset += 2;
         this.changeState(GameCanvas.readShortAt(buffer, offset));
         offset += 2;
         if(this.animator != null) {
            try {
               // The low three bits of the flags are the orientation, as createDrawable reads them;
               // the saved animation plays again with the plays it had left, or shows its end when
               // it had ended (a removed actor is no longer animated).
               this.animator.orient = savedFlags & 7;
               this.animator.play(GameCanvas.readShortAt(buffer, offset), GameCanvas.readShortAt(buffer, offset + 2), true);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            offset += 4;
         }

         this.flags = savedFlags;
         if((savedFlags & 67108864) == 0) {
            // Bit 33554432 is cleared and activate is called when bit 67108864 is clear, so
            // activate's own flag changes stand.
            if((this.flags & 33554432) != 0) {
               this.flags &= -33554433;
               activate();
            }
         }

         return offset;
      }
   }

   /**
    * Advances the animator each tick. In compactLayout, kind 22 waits until the player comes
    * within wake distance, and kind 23 also runs hitCounter.
    */
   final void advanceAnimation() {
      if(this.hasFlag2(256)) {
         // Caches the offsets in fixed point when flag 256 is set.
         this.activeCount = this.getOffsetX() << Config.fixedShift;
         this.offsetY = this.getOffsetY() << Config.fixedShift;
      }

      if(GameCanvas.compactLayout) {
         switch(this.kind) {
         case 22:
            if(this.baseY > GameCanvas.player.baseY - GameCanvas.toPixels(Drawable.WAKE_DISTANCE)) {
               return;
            }
            this.animator.advance(GameCanvas.frameDelta);
            return;
         case 23:
            if(this.baseY > GameCanvas.toPixels(GameCanvas.cameraDepth - Drawable.REST_DEPTH) || this.attackMode == 0 || this.attackStep != 1) {
               return;
            }

            this.animator.advance(GameCanvas.frameDelta);
            Tracker current = this.hitCounter;
            if(current.finished) {
               return;
            }

            // Tracker example: threshold 100, remaining 3, delta 60. Elapsed runs 60, then 120
            // (remaining 2, elapsed 20), then 80, then 140 (remaining 1, elapsed 40), then 100,
            // then 160 (finished). Remaining -1 repeats forever.
            current.elapsed += GameCanvas.frameDelta;
            if(current.elapsed > current.threshold && current.remaining > 1) {
               current.elapsed -= current.threshold;
               --current.remaining;
               return;
            }

            if(current.elapsed > current.threshold && current.remaining == 1) {
               current.finished = true;
               current.elapsed = 0;
               return;
            }

            if(current.elapsed > current.threshold && current.remaining == -1) {
               current.elapsed -= current.threshold;
               return;
            }

            return;
         default:
            this.animator.advance(GameCanvas.frameDelta);
            return;
         }
      } else {
         // A frameInterval of 1000 advances by one step rather than by elapsed time.
         if(Config.frameInterval == 1000) {
            this.animator.advance(1);
            return;
         }
         this.animator.advance(GameCanvas.frameDelta);
      }
   }

/**
 * Keeps a game object's position, velocity, flags and animation cursor, and works out the
 * rectangle its current animation frame covers, in fixed point. Frame rectangles come from
 * animator.sprite. Each is shifted by per-frame offsets and mirrored or rotated wherever the
 * animator's orientation bit and the frame's own flip flag disagree, then shifted left by
 * Config.fixedShift. The static bestBounds holds the unshifted result, so it is overwritten by the next
 * call on any Character. updateClip fills bodyOffsets relative to the object. computeScreenBounds
 * and transformBounds place a rectangle at posX/posY, or at the animator's dx/dy with scaling in
 * compact layout. updatePosition moves by stepX/stepY and copies out whatever rangeBounds last
 * held.
 */
	
	// Compute final sprite bounds after applying drawable offset/flip
	final void applyTransform(int index, int[] bounds) {
		// fillBounds leaves x, y, width and height here; the next lines turn the last two into
		// right and bottom edges, e.g. x 3, width 10, offset 2 gives left 5 and right 15.
		animator.sprite.fillBounds(animator.frame, animator.offset, 0, bounds, animator.orient);
		bounds[0] = bounds[0] + getOffsetX();
		bounds[1] = bounds[1] + getOffsetY();
		bounds[2] = bounds[0] + bounds[2];
		bounds[3] = bounds[1] + bounds[3];

		// Each edge is multiplied by 2^Config.fixedShift to reach fixed-point units.
		for (int i = 0; i < 4; i++) {
			bounds[i] = bounds[i] << Config.fixedShift;
		}
	}

	// Compute animator bounds with flip handling, scaled to fixed-point
	final int[] computeBounds(int[] bounds) {
		// Returns null without an animator or with a negative frame; computeScreenBounds then
		// collapses the rectangle onto the position.
		if (animator != null && animator.frame >= 0) {
			int index = animator.sprite.frameStart[animator.frame] + animator.offset;
			animator.sprite.fillBoundsAt(bounds, animator.sprite.packedRect(animator.frame, animator.offset), 0, 0, 0);
			int x = bounds[0];
			int y = bounds[1];
			// Here bounds holds left/top/right/bottom, so sizes come from differences.
			int width = bounds[2] - bounds[0];
			int height = bounds[3] - bounds[1];

			// A bit set in both orient and the frame's flags cancels out. Vertical mirror: y 2,
			// height 5 gives top -7, so -7..-2 mirrors 2..7.
			if (((animator.orient & 2) ^ (animator.sprite.flipFlags[index] & 2)) != 0) {
				y = -(y + height);
			}

			// Bit 4 turns the rectangle a quarter turn. Because mirror, turn and horizontal mirror
			// are applied in that order, reordering them changes the result.
			if (((animator.orient & 4) ^ (animator.sprite.flipFlags[index] & 4)) != 0) {
				int tmp = x;
				x = -(y + height);
				y = tmp;
				// XOR swap without a temporary: width 3, height 5 becomes 6/5, then 6/3, then 5/3.
				width = width ^ height;
				height = width ^ height;
				width = width ^ height;
			}

			// Horizontal mirror: x 4, width 6 gives left -10.
			if (((animator.orient & 1) ^ (animator.sprite.flipFlags[index] & 1)) != 0) {
				x = -(x + width);
			}

			bestBounds[0] = x;
			bestBounds[1] = y;
			bestBounds[2] = bestBounds[0] + width;
			bestBounds[3] = bestBounds[1] + height;

			for (int i = 0; i < 4; i++) {
				bounds[i] = bestBounds[i] << Config.fixedShift;
			}

			return bounds;
		}

		return null;
	}

	// Compute frame bounds and apply flip/offsets at the given span offset
	private void computeFrame(int[] bounds, int offset) {
		// With tables disabled, bounds keeps whatever the caller put in it.
		if (!Config.useTables) {
			return;
		}

		int index = animator.sprite.frameStart[animator.frame] + animator.offset;
		// With extendedFlags, flip bits 6 and 7 (mask 192) move up to bits 8 and 9 of the span id,
		// e.g. flag 64 adds 256, giving ids up to 1023.
		int spanOf = animator.sprite.spanOf[index] & 255;

		if (Config.extendedFlags) {
			spanOf = spanOf | ((animator.sprite.flipFlags[index] & 192) << 2);
		}

		// The alternate arrays hold exactly four entries per span id.
		int altPos = spanOf << 2;

		short x = 0;
		short y = 0;
		int width = 0;
		int height = 0;
		// Rectangles for a span lie from spanStart[id] up to spanStart[id + 1], so spanStart needs
		// one more entry than the highest id.
		int start = animator.sprite.spanStart[spanOf];
		int end = animator.sprite.spanStart[spanOf + 1];
		int span = end - start;

		// An out-of-range offset falls back to the span's first rectangle: start 10, end 12,
		// offset 1 gives 11, offset 2 stays 10.
		if (start + offset < end) {
			start = start + offset;
		}

		// Four entries per rectangle: x, y, width, height.
		start = start << 2;

		// dataFlags bit 1024 selects the wide arrays, where sizes are unsigned 16-bit; otherwise a
		// mask of 255 reads them as unsigned bytes.
		if ((animator.sprite.dataFlags & 1024) == 0) {
			// An empty span or missing array falls back to the per-span alternate arrays. A caught
			// exception is printed and leaves the remaining values at 0.
			if (animator.sprite.rectData != null && span > 0) {
				try {
					x = animator.sprite.rectData[start++];
					y = animator.sprite.rectData[start++];
					width = animator.sprite.rectData[start++] & 255;
					height = animator.sprite.rectData[start] & 255;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				x = animator.sprite.firstRectData[altPos++];
				y = animator.sprite.firstRectData[altPos++];
				width = animator.sprite.firstRectData[altPos++] & 255;
				height = animator.sprite.firstRectData[altPos] & 255;
			}
		} else if (animator.sprite.rectDataWide != null && span > 0) {
			x = animator.sprite.rectDataWide[start++];
			y = animator.sprite.rectDataWide[start++];
			width = animator.sprite.rectDataWide[start++] & 65535;
			height = animator.sprite.rectDataWide[start] & 65535;
		} else {
			x = animator.sprite.firstRectDataWide[altPos++];
			y = animator.sprite.firstRectDataWide[altPos++];
			width = animator.sprite.firstRectDataWide[altPos++] & 65535;
			height = animator.sprite.firstRectDataWide[altPos] & 65535;
		}

		int fx;
		int fy;
		// Config.useAlt chooses which per-frame offset tables shift the rectangle's origin.
		if (!Config.useAlt) {
			fy = y + animator.sprite.offsetY[index];
			fx = x + animator.sprite.offsetX[index];
		} else {
			fy = y + animator.sprite.offsetYAlt[index];
			fx = x + animator.sprite.offsetXAlt[index];
		}

		// Same mirror, turn, mirror order as computeBounds, so both give matching rectangles for
		// the same frame.
		if (((animator.orient & 2) ^ (animator.sprite.flipFlags[index] & 2)) != 0) {
			fy = -(fy + height);
		}

		if (((animator.orient & 4) ^ (animator.sprite.flipFlags[index] & 4)) != 0) {
			int tmpX = fx;
			fx = -(fy + height);
			fy = tmpX;
			width = width ^ height;
			height = width ^ height;
			width = width ^ height;
		}

		if (((animator.orient & 1) ^ (animator.sprite.flipFlags[index] & 1)) != 0) {
			fx = -(fx + width);
		}

		bestBounds[0] = fx;
		bestBounds[1] = fy;
		bestBounds[2] = bestBounds[0] + width;
		bestBounds[3] = bestBounds[1] + height;
		bounds[0] = bestBounds[0] << Config.fixedShift;
		bounds[1] = bestBounds[1] << Config.fixedShift;
		bounds[2] = bestBounds[2] << Config.fixedShift;
		bounds[3] = bestBounds[3] << Config.fixedShift;
	}

	// Compute frame bounds at the given span offset; all zero if the offset is out of range
	private void computeFrameClipped(int[] bounds, int offset) {
		if (!Config.useTables) {
			return;
		}

		int index = animator.sprite.frameStart[animator.frame] + animator.offset;
		int spanOf = animator.sprite.spanOf[index] & 255;

		if (Config.extendedFlags) {
			spanOf = spanOf | ((animator.sprite.flipFlags[index] & 192) << 2);
		}

		short x = 0;
		short y = 0;
		int width = 0;
		int height = 0;
		int start = animator.sprite.spanStart[spanOf];
		int end = animator.sprite.spanStart[spanOf + 1];
		int span = end - start;

		if (start + offset >= end) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
			return;
		}

		// No alternate-array fallback here. With no data or an empty span, the size stays 0 and
		// only the per-frame offset sets the origin.
		int pos = (start + offset) << 2;

		if ((animator.sprite.dataFlags & 1024) == 0) {
			if (animator.sprite.rectData != null && span > 0) {
				try {
					x = animator.sprite.rectData[pos++];
					y = animator.sprite.rectData[pos++];
					width = animator.sprite.rectData[pos++] & 255;
					height = animator.sprite.rectData[pos] & 255;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (animator.sprite.rectDataWide != null && span > 0) {
			x = animator.sprite.rectDataWide[pos++];
			y = animator.sprite.rectDataWide[pos++];
			width = animator.sprite.rectDataWide[pos++] & 65535;
			height = animator.sprite.rectDataWide[pos] & 65535;
		}

		int frameY;
		int frameX;
		if (!Config.useAlt) {
			frameY = y + animator.sprite.offsetY[index];
			frameX = x + animator.sprite.offsetX[index];
		} else {
			frameY = y + animator.sprite.offsetYAlt[index];
			frameX = x + animator.sprite.offsetXAlt[index];
		}

		int negTop;
		int negLeft;
		// Only the two mirrors are applied; bit 4 is ignored here. The value is stored negated:
		// unflipped top is frameY, flipped is -(frameY + height), e.g. frameY 3, height 4 gives -7.
		if (((animator.orient & 2) ^ (animator.sprite.flipFlags[index] & 2)) != 0) {
			negTop = 0 + (frameY + height);
		} else {
			negTop = 0 - frameY;
		}

		if (((animator.orient & 1) ^ (animator.sprite.flipFlags[index] & 1)) != 0) {
			negLeft = 0 + (frameX + width);
		} else {
			negLeft = 0 - frameX;
		}

		int left = -negLeft;
		int top = -negTop;
		bestBounds[0] = left;
		bestBounds[1] = top;
		bestBounds[2] = bestBounds[0] + width;
		bestBounds[3] = bestBounds[1] + height;
		bounds[0] = bestBounds[0] << Config.fixedShift;
		bounds[1] = bestBounds[1] << Config.fixedShift;
		bounds[2] = bestBounds[2] << Config.fixedShift;
		bounds[3] = bestBounds[3] << Config.fixedShift;
	}

	// Reset movement deltas to zero
	public final void resetMotion() {
		// stepX and stepY, which updatePosition adds to the position, are not reset.
		driftAccelX = 0;
		driftVelX = 0;
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
	}

	// Move by the screen velocity, keep X within range in compact layout and store the last bounds
	private void updatePosition() {
		// prevX/prevY are saved before moving so a clamp can restore X.
		prevX = posX;
		prevY = posY;
		// With flag 2048 set, the position stays put and prev equals the current position.
		if (!hasFlag2(2048)) {
			posX = posX + stepX;
			posY = posY + stepY;
		}

		if (GameCanvas.compactLayout) {
			// In compact layout, kind 1 must stay 50..190 and kind 30 must stay 80..160 from
			// viewX, in GameCanvas.toPixels(posX) terms. A move outside that window reverts X only;
			// Y still moves.
			if (kind == 1 && (GameCanvas.toPixels(posX) - GameCanvas.viewX > 190 || GameCanvas.toPixels(posX) - GameCanvas.viewX < 50)) {
				posX = prevX;
			}

			if (kind == 30 && (GameCanvas.toPixels(posX) - GameCanvas.viewX > 160 || GameCanvas.toPixels(posX) - GameCanvas.viewX < 80)) {
				posX = prevX;
			}
		}

		// No recomputation happens here; these are the four values left in rangeBounds by the last
		// computeScreenBounds call.
		lastLeft = rangeBounds[0];
		lastTop = rangeBounds[1];
		lastRight = rangeBounds[2];
		lastBottom = rangeBounds[3];
	}

	/**
	 * True when any bit of the given mask is set.
	 */
	final boolean hasFlag2(int flag) {
		return (flags & flag) != 0;
	}

	private boolean hasStatus(int status) {
		return (orientation & 2) != 0;
	}
	
	// Set or clear a bit in the flags field
	final void setFlag(int flag) {
		flags |= flag;
	}

	final void clearFlag(int flag) { flags &= ~flag; }

	// Wrap flip flag into a public getter
	public final boolean isFlipped() {
		return (animator.orient & 1) != 0;
	}
	
	public final void setFlipped(boolean orient) {
		if (orient) {
			animator.orient |= 1;
		} else {
			// -2 is ~1, clearing only bit 0; -3 in setFlippedV clears only bit 1.
			animator.orient &= -2;
		}
	}

	public final void setFlippedV(boolean orient) {
		if (orient) {
			animator.orient |= 2;
		} else {
			animator.orient &= -3;
		}
	}
	
	final void setSpeedX(int value) {
		if (velX != value) {
			velX = value;
		}
	}

	final void setSpeedY(int value) {
		if (velY != value) {
			velY = value;
		}
	}

	// Integrate acceleration over the current frame delta time
	final void accelerateX(int speed) {
		// Speed is per second and frameDelta is in milliseconds: 500 over 40 ms adds 20. Integer
		// division drops small amounts, e.g. 20 over 40 ms adds 0.
		velX += speed * GameCanvas.frameDelta / 1000;
	}

	final void accelerateY(int speed) {
		velY += speed * GameCanvas.frameDelta / 1000;
	}

	// Convert speed and time into fixed-point movement
	static int computeOffset(int speed, int delta) {
		// Half of delta times frameDelta squared, in ms²: delta 2000, frameDelta 50 gives
		// 2,500,000 / 10^6 = 2. The int product must stay below 2^31.
		int accelOffset = (delta * GameCanvas.frameDelta * GameCanvas.frameDelta >> 1) / 1000 / 1000;
		return GameCanvas.mulFixed(speed, GameCanvas.frameStep) + accelOffset;
	}

	static int scaleByFactor(int value) {
		return GameCanvas.mulFixed(value, GameCanvas.frameStep);
	}

	public final int applyDirection(int value) {
		// Negates the value while facing is flipped, turning a forward amount into a signed one.
		return (animator.orient & 1) != 0 ? -value : value;
	}

	public final void clampSpeedX(int maxSpeed) {
		// Caps only motion in the facing direction: facing right with max 100, a velX of -300 is
		// left unchanged.
		if ((animator.orient & 1) == 0 && velX > maxSpeed) {
			velX = maxSpeed;
		} else if ((animator.orient & 1) != 0 && velX < -maxSpeed) {
			velX = -maxSpeed;
		}
	}

	// Get current animation X offset based on flip state
	private int getOffsetX() {
		// Returns 0 with no tables or frame -1; the per-frame X is negated while flipped.
		if (animator.sprite != null && animator.frame != -1) {
			int index = animator.sprite.frameStart[animator.frame] + animator.offset;
			return isFlipped() ? -animator.sprite.xOf(index) : animator.sprite.xOf(index);
		} else {
			return 0;
		}
	}

	private int getOffsetY() {
		if (animator.sprite != null && animator.frame != -1) {
			int index = animator.sprite.frameStart[animator.frame] + animator.offset;
			return animator.sprite.yOf(index);
		} else {
			return 0;
		}
	}

	// Transform bounds by animator position, scaling in compact layout
	final int[] computeScreenBounds(int[] bounds) {
		// With null bounds, the result is a zero-size rectangle at posX/posY.
		if (bounds != null) {
			int left = bounds[0];
			int right = bounds[2];
			// In compact layout, the animator's dx/dy become the origin and edges are scaled by a
			// percentage, where -1 means 100; left 200 at scale 50 becomes 100.
			if (GameCanvas.compactLayout) {
				if (animator != null && kind != 31) {
					int originX = animator.x << Config.fixedShift;
					int originY = animator.y << Config.fixedShift;
					int scale = animator.scale;
					if (scale == -1) {
						scale = 100;
					}

					int resultLeft;
					int resultRight;
					int resultTop;
					int resultBottom;
					// Kinds 22 and 23 scale in 1/256 units from SpriteCache.scaleTable, so an
					// entry of 128 halves each edge.
					if (kind != 23 && kind != 22 && kind != 31) {
						resultLeft = left * scale / 100;
						resultRight = right * scale / 100;
						resultTop = bounds[1] * scale / 100;
						resultBottom = bounds[3] * scale / 100;
					} else {
						resultLeft = left * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
						resultRight = right * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
						resultTop = bounds[1] * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
						resultBottom = bounds[3] * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
					}

					rangeBounds[0] = originX + resultLeft;
					rangeBounds[1] = originY + resultTop;
					rangeBounds[2] = originX + resultRight;
					rangeBounds[3] = originY + resultBottom;
				} else {
					// Vertical placement uses baseY, shifted into fixed point, instead of posY.
					rangeBounds[0] = posX + left;
					rangeBounds[1] = (baseY << Config.fixedShift) + bounds[1];
					rangeBounds[2] = posX + right;
					rangeBounds[3] = (baseY << Config.fixedShift) + bounds[3];
				}
			} else {
				rangeBounds[0] = posX + left;
				rangeBounds[1] = posY + bounds[1];
				rangeBounds[2] = posX + right;
				rangeBounds[3] = posY + bounds[3];
			}
		} else {
			rangeBounds[0] = posX;
			rangeBounds[1] = posY;
			rangeBounds[2] = posX;
			rangeBounds[3] = posY;
		}

		return rangeBounds;
	}

	/**
	 * Changes the given array in place with no per-kind cases, so bounds must be non-null.
	 */
	final int[] transformBounds(int[] bounds) {
		if (GameCanvas.compactLayout) {
			if (animator != null) {
				int originX = animator.x << Config.fixedShift;
				int originY = animator.y << Config.fixedShift;
				int scale = animator.scale;
				if (scale == -1) {
					scale = 100;
				}

				int resultLeft = bounds[0] * scale / 100;
				int resultRight = bounds[2] * scale / 100;
				int resultTop = bounds[1] * scale / 100;
				int resultBottom = bounds[3] * scale / 100;
				bounds[0] = originX + resultLeft;
				bounds[1] = originY + resultTop;
				bounds[2] = originX + resultRight;
				bounds[3] = originY + resultBottom;
			} else {
				bounds[0] = posX + bounds[0];
				bounds[1] = (baseY << Config.fixedShift) + bounds[1];
				bounds[2] = posX + bounds[2];
				bounds[3] = (baseY << Config.fixedShift) + bounds[3];
			}
		} else {
			bounds[0] = posX + bounds[0];
			bounds[1] = posY + bounds[1];
			bounds[2] = posX + bounds[2];
			bounds[3] = posY + bounds[3];
		}

		return bounds;
	}
	
	/**
	 * kind 2 reads x,y,w,h from attributes 8..11. Kinds 3, 4, 5 and 21 get a rectangle at the
	 * origin sized by attributes 6 and 7. Kinds 6, 19 and 31 use attributes 7..10 when present.
	 * The listed kinds, 33, and 49 with actionType 7 use span 0 of computeFrame; the rest use
	 * computeBounds, which leaves bodyOffsets unchanged when it returns null.
	 */
	void updateClip() {
		if (kind == 2) {
			bodyOffsets[0] = attributes[8] << Config.fixedShift;
			bodyOffsets[1] = attributes[9] << Config.fixedShift;
			bodyOffsets[2] = (attributes[8] + attributes[10]) << Config.fixedShift;
			bodyOffsets[3] = (attributes[9] + attributes[11]) << Config.fixedShift;
		} else if (kind != 3 && kind != 4 && kind != 5) {
			if (kind == 21) {
				bodyOffsets[0] = 0 << Config.fixedShift;
				bodyOffsets[1] = 0 << Config.fixedShift;
				bodyOffsets[2] = attributes[6] << Config.fixedShift;
				bodyOffsets[3] = attributes[7] << Config.fixedShift;
			} else if (kind != 6 && kind != 31 && kind != 19) {
				if (kind != 7 && kind != 14 && kind != 17 && kind != 25 && kind != 8 && kind != 16 && kind != 12 && kind != 32
						&& kind != 40 && kind != 39 && kind != 43 && kind != 38 && kind != 46 && kind != 47) {
					if (kind != 33 && (kind != 49 || actionType != 7)) {
						computeBounds(bodyOffsets);
					} else {
						computeFrame(bodyOffsets, 0);
					}
				} else {
					computeFrame(bodyOffsets, 0);
				}
			} else if (attributes != null) {
				bodyOffsets[0] = attributes[7] << Config.fixedShift;
				bodyOffsets[1] = attributes[8] << Config.fixedShift;
				bodyOffsets[2] = (attributes[7] + attributes[9]) << Config.fixedShift;
				bodyOffsets[3] = (attributes[8] + attributes[10]) << Config.fixedShift;
			}
		} else {
			// 0 shifted by anything is 0, so the rectangle starts at the origin.
			bodyOffsets[0] = 0 << Config.fixedShift;
			bodyOffsets[1] = 0 << Config.fixedShift;
			bodyOffsets[2] = attributes[6] << Config.fixedShift;
			bodyOffsets[3] = attributes[7] << Config.fixedShift;
		}

		// For kind 7 with attributes[7] zero, the top edge is raised by Drawable.cursorY before
		// sweepBounds runs; attributes must be non-null here.
		if (kind == 7 && attributes[7] == 0) {
			bodyOffsets[1] -= Drawable.cursorY;
		}

		sweepBounds();
	}
}
