/**
 * Runs one frame of behaviour for each level actor: tick branches on kind to trigger zones,
 * switches, camera zones, gates, lifts, collectibles, attack hitboxes and other actors, most of
 * which read their settings from the attributes and animTable arrays. The branches act on shared
 * GameCanvas state (player, camera target, scroll and camera coordinates, counters, sounds), so
 * one actor's tick can change what the next actor sees. Positions are fixed point, shifted by
 * Config.fixedShift or Drawable.precision, and are turned into pixels with GameCanvas.toPixels
 * before being compared with scroll or camera values. Static fields such as targetMask,
 * bestBounds, pointsX, activeInstance and the bg values are shared by every instance and are
 * overwritten by whichever actor ticks last.
 */
class Character implements Drawable, LevelTable, Tables, Renderable {
	int id;
	int state;
	short[] attributes;
	int posX;
	int posY;
	int progress;
	/**
	 * Starts at -1; a kind-3 trigger with behaviour 1 copies its attributes[10] into this field on
	 * the entity it spawns.
	 */
	int targetParam = -1;
	int animTimer = -1;
	int frameCount;
	int layer;
	int ammo2;
	int barY;
	private int activeCount;
	public int velX;
	public int velY;
	public int pauseTime = 0;
	public int offsetX;
	public int offsetY;
	public int ammo3;
	public int baseY;
	public int anchorX;
	public int anchorY;
	public int clipWidth;
	public int clipHeight;
	int frame;
	int prevState = -1;
	int facing = -1;
	int animStep = 0;
	int counter;
	int comboCount;
	int ammo;
	int lastSpawnY;
	int hits;
	int damage;
	int facing2;
	boolean visible;
	private boolean frozen;
	int fadeTimer;
	private int fadeStep;
	int spawnTimer;
	int cooldown;
	public int facing3;
	public Character parent;
	public Character child;
	static boolean active = true;
	static Character[] actors = new Character[5];
	int delay;
	/**
	 * Chooses the sub-behaviour of kind-39 marks and kind-49 hitboxes; -1 until set, for example
	 * from a trigger's attributes[9].
	 */
	int actionType = -1;
	/**
	 * Shared by all actors: a kind-49 hitbox writes it just before each findTarget call, so its
	 * value only holds for the call that follows.
	 */
	public static long targetMask = 0L;
	private static long lastTick = 0L;
	public int[] digits = {0, 0, 0, 0, 0, 0, 0, 0};
	private int cacheX;
	static Tracker fontSmall;
	public int cooldown2;
	private static int lastAction = 0;
	private int carryX;
	private int checkpointX;
	private int bottomOffset;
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
	private int carryX2;
	private int carryY;
	/**
	 * Pixel copy of a trigger's boundingBox, filled in by behaviour 6 while the player overlaps
	 * it.
	 */
	private int boundsMinX;
	private int boundsMaxX;
	private int boundsMinY;
	private int boundsMaxY;
	/**
	 * Static state for the behaviour-14 trigger: cursorYGlobal holds a string id, pointsX one
	 * value per character of that string, and blinkCount counts frames. Because these are static,
	 * two such triggers running together would share them.
	 */
	private static int blinkCount;
	private static int cursorYGlobal;
	private static int[] pointsX;
	/**
	 * Set by a behaviour-13 trigger: true only when its attributes[10] is 1.
	 */
	public static boolean isPaused;
	/**
	 * Used as state numbers by the kind-19 collectible: 1 means it was touched and pays out on the
	 * next tick, 2 means its pickup animation is playing.
	 */
	private static int modeWalk = 1;
	private static int modeRun = 2;
	private static int[] signTable = {128, -128, 128, -128};
	private static final short[] diagonalSigns = {1, 1, -1, -1};
	private static Character focusActor;
	private static Character pendingActor;
	int[] bodyOffsets = new int[4];
	int[] boundingBox = new int[4];
	/**
	 * Static scratch box that kind-6 gates rebuild each tick before using; its contents are only
	 * valid until the next gate writes it.
	 */
	static int[] bestBounds = new int[4];
	private static int[] boxCache = new int[4];
	int[] rangeBounds = new int[4];
	int hostId = -1;
	private static int[] cache = new int[20];
	/**
	 * Written by a behaviour-11 trigger with whatever findActor returns, even when the kind and
	 * behaviour checks that follow fail.
	 */
	public static Character activeInstance = null;
	private int attackStep = 0;
	/**
	 * Set by a kind-4 switch with action 9 whose attributes[14] is neither 0 nor 6: bgBase takes
	 * that attribute, bgOffset restarts at 0 and bgSpeed becomes 10.
	 */
	private static int bgOffset = 0;
	private static int bgBase = 0;
	private static int bgSpeed = 0;
	int kind;
	int screenX;
	int screenY;
	int flags;
	int[] animTable;
	int angle;
	Cursor animator;

	/**
	 * Does nothing unless flag 0x2000000 is set; otherwise refreshes the layers first and then
	 * runs the branch for this actor's kind. Only the kind-49 branch can return early, after it
	 * calls applyAction(-2) on itself.
	 */
	void tick() {
		if ((flags & 0x2000000) == 0) {
			return;
		}
		updateAllLayers();
		switch (kind) {
		case 3: {
			// scripted trigger zone; attributes[8] selects the behaviour
			Character trigger = this;
			switch (attributes[8]) {
			case 0:
				// Behaviour 0 re-locks input every frame until gameOver is raised, then clears
				// both flags and calls draw(20).
				GameCanvas.inputLocked = true;
				if (GameCanvas.gameOver) {
					GameCanvas.gameOver = false;
					GameCanvas.inputLocked = false;
					GameCanvas.draw(20);
				}
				break;
			case 1: {
				// Behaviour 1 spawns one entity, hands it attributes 9, 10 and 5 as its
				// actionType, targetParam and attackStep with delay and counter zeroed, then calls
				// deactivate(true) on the trigger.
				Character spawned = GameCanvas.spawnEntity(52, 23, 0, 0);
				spawned.actionType = trigger.attributes[9];
				spawned.targetParam = trigger.attributes[10];
				spawned.attackStep = trigger.attributes[5];
				spawned.delay = 0;
				spawned.counter = 0;
				trigger.deactivate(true);
				break;
			}
			case 2:
				// Behaviour 2 is a ledge with two checks. Here, a player in state 133, or in state
				// 3 that did not come from 132, who hits the trigger's body box gets message 30.
				// When attributes[9] is 0 the x passed is rangeBounds[0], the left edge, and
				// otherwise rangeBounds[2].
				if ((((Character) GameCanvas.player).state == 133
						|| ((Character) GameCanvas.player).state == 3 && GameCanvas.player.prevState != 132)
						&& GameCanvas.player.tryHitTarget(trigger.computeScreenBounds(trigger.bodyOffsets), trigger.attributes[9] == 0, true)) {
					GameCanvas.player.onMessage(trigger, 30, trigger.rangeBounds[trigger.attributes[9] == 0 ? 0 : 2], trigger.rangeBounds[1], 0);
				}
				// The second check grabs: a player going from state 1 into state 3 with velY no
				// greater than Hero.grabSpeed gets message 41. Its x uses the range edge opposite
				// to the one used for message 30, and its y is the range top plus
				// Hero.grabOffsetY.
				if (GameCanvas.player.prevState == 1 && ((Character) GameCanvas.player).state == 3 && GameCanvas.player.velY <= Hero.grabSpeed
						&& GameCanvas.player.tryHitTarget(trigger.computeScreenBounds(trigger.bodyOffsets), trigger.attributes[9] == 0, false)) {
					int destX = GameCanvas.toPixels(trigger.rangeBounds[trigger.attributes[9] == 0 ? 2 : 0]) - GameCanvas.cameraX2;
					int destY = GameCanvas.toPixels(trigger.rangeBounds[3]) - GameCanvas.cameraY3;
					System.out.println("destX: " + destX + "   destY: " + destY);
					Character camera;
					int x;
					// When animTable[2] names an actor, the grab x is animTable[4] moved out by
					// the player's body offset and tlimit. For example, with attributes[9] 0,
					// animTable[4] 1000 and bodyOffsets[0] -300, x is 1300 plus tlimit.
					if ((camera = findById(trigger.animTable[2], 1)) != null) {
						short counterIndex = camera.attributes[7];
						int tlimit;
						if ((GameCanvas.counters[counterIndex] & 0x8000) != 0) {
							// Bit 0x8000 of the linked actor's counter chooses a fixed margin of
							// 20 pixels in fixed point, and also copies animTable[5] and [6] into
							// the player's anchor; without that bit, Hero.ledgeOffset is used.
							tlimit = 20 << Config.fixedShift;
							GameCanvas.player.anchorX = trigger.animTable[5];
							GameCanvas.player.anchorY = trigger.animTable[6];
						} else {
							tlimit = Hero.ledgeOffset;
						}
						if (trigger.attributes[9] == 0) {
							x = trigger.animTable[4] + Math.abs(GameCanvas.player.bodyOffsets[0]) + tlimit;
						} else {
							x = trigger.animTable[4] - Math.abs(GameCanvas.player.bodyOffsets[2]) - tlimit;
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
				if (isWithin(GameCanvas.player.posX, GameCanvas.player.posY, trigger.computeScreenBounds(trigger.bodyOffsets))) {
					GameCanvas.player.onMessage(trigger, 31, 0, 0, 0);
				}
				break;
			case 4:
				if (isWithin(GameCanvas.player.posX, GameCanvas.player.posY, trigger.computeScreenBounds(trigger.bodyOffsets))) {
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
						Character first;
						if ((first = findById(trigger.animTable[0], 1)) != null && first.id == GameCanvas.player.hostId
								&& ((Character) GameCanvas.player).state == 1 && GameCanvas.player.velX != 0) {
							trigger.animTable[4] = 1;
							Character prev = findById(trigger.animTable[0], 1);
							Character camera = findById(trigger.animTable[2], 1);
							int mx = trigger.animTable[1];
							int my = trigger.animTable[3];
							if (prev != null && camera != null) {
								// swap both ends of the link
								prev.setFlag(0x20000);
								camera.clearFlag(0x20000);
								trigger.animTable[2] = prev.id;
								trigger.animTable[0] = camera.id;
								trigger.animTable[3] = mx;
								trigger.animTable[1] = my;
								GameCanvas.player.launchAt(trigger.animTable[0], trigger.animTable[1]);
							}
						}
					}
				} else {
					trigger.animTable[4] = 0;
				}
				break;
			case 6:
				if (trigger.kind == 1) {
					if (overlaps(GameCanvas.player.boundingBox, trigger.boundingBox)) {
						trigger.boundsMinX = GameCanvas.toPixels(trigger.boundingBox[0]);
						trigger.boundsMaxX = GameCanvas.toPixels(trigger.boundingBox[2]);
						trigger.boundsMinY = GameCanvas.toPixels(trigger.boundingBox[1]);
						trigger.boundsMaxY = GameCanvas.toPixels(trigger.boundingBox[3]);
						GameCanvas.player.clipRoot = true;
					} else {
						GameCanvas.player.clipRoot = false;
					}
				}
				break;
			case 7:
				// Behaviour 7 waits in state 0 for the player's position to enter its box and
				// calls applyAction(1). In state 1 it acts as a wall, capping the player's x at
				// the box's right edge.
				if (trigger.state == 0) {
					if (isWithin(GameCanvas.player.posX, GameCanvas.player.posY, trigger.computeScreenBounds(trigger.bodyOffsets))) {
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
					GameCanvas.cameraX2 += trigger.attributes[9];
					GameCanvas.cameraY3 += trigger.attributes[10];
					GameCanvas.scrollX += trigger.attributes[9];
					GameCanvas.scrollY += trigger.attributes[10];
					GameCanvas.player.posX = (GameCanvas.cameraX2 + GameCanvas.player.screenX) << Config.fixedShift;
					GameCanvas.player.posY = (GameCanvas.cameraY3 + GameCanvas.player.screenY) << Config.fixedShift;
					GameCanvas.player.lastY = GameCanvas.player.posY;
					if (GameCanvas.bossActor != null) {
						GameCanvas.bossActor.posX = (GameCanvas.cameraX2 + GameCanvas.bossActor.screenX) << Config.fixedShift;
						GameCanvas.bossActor.posY = (GameCanvas.cameraY3 + GameCanvas.bossActor.screenY) << Config.fixedShift;
					}
					relinkTargets();
				}
				break;
			case 11:
				// Behaviour 11 only pushes targets when the actor in attributes[9] is itself a
				// kind-3 trigger with behaviour 5.
				if (overlaps(GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets), trigger.computeScreenBounds(trigger.bodyOffsets))
						&& (Character.activeInstance = GameCanvas.findActor(trigger.attributes[9])) != null
						&& Character.activeInstance.kind == 3 && Character.activeInstance.attributes[8] == 5) {
					Character.activeInstance.pushNearbyTargets();
				}
				break;
			case 12:
				if (trigger.state == 0) {
					// Behaviour 12 scrolls a text. In state 0 it builds the text from string 74
					// formatted with the MIDlet-Version application property, lays it out 220 wide
					// and starts cameraBase at 288. textWidth is textWidths[0] times one more than
					// the line height, so 12 and 9 give 120.
					GameCanvas.appName = GameCanvas.getString(74);
					GameCanvas.appName = GameCanvas.formatMessage(GameCanvas.appName, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
					GameCanvas.sprites[1].setPalette(0);
					GameCanvas.textWidths = GameCanvas.sprites[1].loadText(GameCanvas.appName, 220, false);
					GameCanvas.cameraBase = 288;
					GameCanvas.textWidth = GameCanvas.textWidths[0] * (GameCanvas.sprites[1].getLineHeight() + 1);
					trigger.applyAction(1);
				} else if (trigger.state == 1) {
					// cameraBase drops by 2 per frame while it is above -textWidth: from 288 with
					// textWidth 120 that takes 204 frames. After that, script attributes[9] is
					// started and attributes[10] is queued.
					if (GameCanvas.cameraBase > -GameCanvas.textWidth) {
						GameCanvas.cameraBase -= 2;
					} else {
						trigger.applyAction(-2);
						GameCanvas.startScript(trigger.attributes[9]);
						GameCanvas.queueScript(trigger.attributes[10]);
					}
				}
				break;
			case 13:
				// When hairStyle is 2, behaviour 13 only calls applyAction(-2). Otherwise, in
				// state 0, it sets lastTapTime and isPaused from attributes 9 and 10, calls
				// draw(27) and then applyAction(-2).
				if (GameCanvas.hairStyle == 2) {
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
					cursorYGlobal = trigger.attributes[9];
					int length = GameCanvas.getString(cursorYGlobal).length();
					pointsX = new int[length];
					for (int index = 0; index < length; index++) {
						pointsX[index] = GameCanvas.randomRange(5, 10);
					}
					trigger.applyAction(1);
				}
				if (trigger.state == 1 && blinkCount > 10) {
					blinkCount = 0;
					trigger.applyAction(3);
				}
				if (trigger.state == 3) {
					for (int index = 0; index < pointsX.length; index++) {
						pointsX[index]++;
					}
					if (++blinkCount > 10) {
						trigger.applyAction(-2);
						pointsX = null;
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
			Character sck = this;
			// Nothing runs while GameCanvas.dead is set. fired records whether this switch's
			// condition held on this tick, and only then is the action applied to the ids in
			// attributes 13 to 15.
			if (!GameCanvas.dead && (sck.flags & 0x2000000) != 0) {
				boolean fired = false;
				switch (sck.attributes[8]) {
				case 0:
					// Condition 0: the camera target lacks flag 0x40000000 and this switch is
					// visible. attributes[5] of 1 chooses deactivate(false), any other value
					// deactivate(true).
					if ((GameCanvas.cameraTarget.flags & 0x40000000) == 0 && sck.isTargetVisible()) {
						fired = true;
						if (sck.attributes[5] == 1) {
							sck.deactivate(false);
							break;
						}
						sck.deactivate(true);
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
						if ((watched = GameCanvas.findActor(sck.attributes[slot + 10])) != null
								&& (watched.kind != 1 || GameCanvas.player.health > 0)
								&& isWithin(watched.posX, watched.posY, sck.computeScreenBounds(sck.bodyOffsets))) {
							touched = true;
							break;
						}
					}
					if (touched && --sck.attributes[9] < 0) {
						fired = true;
						sck.deactivate(true);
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
						if ((watchedId = sck.attributes[slot + 10]) > 0 && (watched = GameCanvas.findActor(watchedId)) != null
								&& (watched.flags & 0x80000000) == 0 && (watched.flags & 0x4000000) == 0) {
							cleared = false;
						}
					}
					if (cleared && --sck.attributes[9] < 0) {
						fired = true;
						sck.deactivate(true);
					}
					break;
				}
				case 5:
					// Condition 5 fires on the first tick it runs.
					fired = true;
					if (sck.attributes[5] == 1) {
						sck.deactivate(false);
						break;
					}
					sck.deactivate(true);
					break;
				case 7:
					// Condition 7 is condition 0 with the extra need for an idle player, and it
					// always uses deactivate(true).
					if ((GameCanvas.cameraTarget.flags & 0x40000000) == 0 && sck.isTargetVisible() && GameCanvas.player.isIdle()) {
						fired = true;
						sck.deactivate(true);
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
					short action = sck.attributes[16];
					for (int slot = 0; slot < 3; slot++) {
						short targetId = sck.attributes[slot + 13];
						if (action == 0) {
							GameCanvas.useEntity(targetId);
						} else if (action != 8 && action != 5) {
							if (action == 9) {
								Character target = GameCanvas.findActor(sck.attributes[13]);
								// For action 9, attributes[14] of 0 plays sound 35 and sets state
								// 1, 6 sets state 3, and any other value sets state 2 and starts
								// the bg values from it.
								if (sck.attributes[14] == 0) {
									GameCanvas.queueSound(35);
									target.state = 1;
								} else if (sck.attributes[14] == 6) {
									target.state = 3;
								} else {
									target.state = 2;
									bgBase = sck.attributes[14];
									bgOffset = 0;
									bgSpeed = 10;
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
						GameCanvas.selectTarget(sck.attributes[13]);
					}
				}
			}
			break;
		}
		case 5: {
			// camera zone; attributes[8] selects how the view is driven
			Character d = this;
			if ((flags & 0x2000000) != 0) {
				short mode = d.attributes[8];
				// State 0 waits to claim the camera and state 1 drives it. Only one zone holds
				// GameCanvas.currentSlot: a new one first calls applyAction(0) on the previous
				// holder and puts cameraMode back to 2.
				switch (d.state) {
				case 0:
					// The zone claims the camera when the camera target's cameraFlags lack
					// 0x40000000, the zone is visible and the target's y is at or past the top of
					// rangeBounds.
					if ((((Camera) GameCanvas.cameraTarget).cameraFlags & 0x40000000) == 0 && d.isTargetVisible()
							&& GameCanvas.cameraTarget.posY >= d.rangeBounds[1]) {
						if (GameCanvas.currentSlot != null) {
							GameCanvas.currentSlot.applyAction(0);
							GameCanvas.currentSlot = null;
							GameCanvas.cameraMode = 2;
						}
						GameCanvas.currentSlot = d;
						d.state = 1;
						// The zone sends message 19 to itself when it claims the camera and
						// message 20 when it releases it.
						d.onMessage(d, 19, 0, 0, 0);
						// On level -1, mode 6 spawns a cursor 10 by 160 pixels from the camera
						// corner. Mode 5 jumps scroll straight to attributes 2 and 3.
						if (mode == 6) {
							if (GameCanvas.currentLevel == -1) {
								Character cur = GameCanvas.spawnEntity(58, 29, 0, 0);
								cur.counter = 0;
								cur.animator.setAnimation(10, -1);
								cur.posX = (GameCanvas.cameraX2 + 10) << Config.fixedShift;
								cur.posY = (GameCanvas.cameraY3 + 160) << Config.fixedShift;
								GameCanvas.cursorSprite = cur;
							}
						} else if (mode == 5) {
							GameCanvas.scrollX = d.attributes[2];
							GameCanvas.scrollY = d.attributes[3];
						}
					}
					// counter is zeroed on every state-0 tick, so the hold counts in modes 5 and 6
					// start from zero.
					d.counter = 0;
					break;
				case 1: {
					// Modes 4, 5 and 6 keep control even when the zone is off screen; other modes
					// release the camera and return to state 0.
					if (mode != 4 && mode != 5 && mode != 6 && !d.isTargetVisible()) {
						if (GameCanvas.currentSlot == d) {
							GameCanvas.currentSlot = null;
							GameCanvas.cameraMode = 2;
							d.onMessage(d, 20, 0, 0, 0);
						}
						d.applyAction(0);
						break;
					}
					short edgeMask = d.attributes[12];
					int[] camBox = d.computeScreenBounds(d.bodyOffsets);
					switch (mode) {
					// Mode 3 frames both the camera target and the actor in attributes[11]. It
					// ends the zone as soon as that actor lacks flag 0x2000000 or has any bit of
					// 0xc000000.
					case 3: {
						Character followed = GameCanvas.findActor(d.attributes[11]);
						if ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0) {
							GameCanvas.currentSlot = null;
							GameCanvas.cameraMode = 2;
							d.applyAction(0);
							d.onMessage(d, 20, 0, 0, 0);
							d.deactivate(false);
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
								GameCanvas.scrollX = targetX - 240 + 20 + d.attributes[9];
							} else {
								GameCanvas.scrollX = targetX - 20 + d.attributes[9];
							}
							GameCanvas.scrollY = targetY - 160 - 60 + d.attributes[10];
							GameCanvas.cameraMode = 2;
						} else {
							// Farther apart, dx is limited to what the view can show. dy of 0
							// gives ±220 and dx of 0 stays 0. Otherwise angleOf chooses a scaled
							// dx, -220 or 220. For example, if angleOf returns at most 96, dx 100
							// and dy 400 give 100*260/400 = 65.
							if (dy == 0) {
								dx = dx > 0 ? 220 : -220;
							} else if (dx != 0) {
								int direction;
								if ((direction = GameCanvas.angleOf(dx, dy)) <= 224 && direction >= 32) {
									if (direction > 160) {
										dx = dx * -260 / dy;
									} else if (direction > 96) {
										dx = -220;
									} else {
										dx = dx * 260 / dy;
									}
								} else {
									dx = 220;
								}
							}
							// The view centre is half way to the limited dx, so 65 puts it 32 px
							// from the target; 120 is half the 240-pixel width.
							int centerX = GameCanvas.toPixels(target.posX) + (dx >> 1);
							int targetY = GameCanvas.toPixels(target.posY);
							GameCanvas.scrollX = centerX - 120 + d.attributes[9];
							GameCanvas.scrollY = targetY - 160 - 60 + d.attributes[10];
							GameCanvas.cameraMode = 2;
						}
						// cameraX2 is then clamped so the player's body stays at least 10 px
						// inside both side edges of the 240-pixel view.
						int[] inBound = GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets);
						if (GameCanvas.cameraX2 > GameCanvas.toPixels(inBound[0]) - 10) {
							GameCanvas.cameraX2 = GameCanvas.toPixels(inBound[0]) - 10;
						} else if (GameCanvas.cameraX2 < GameCanvas.toPixels(inBound[2]) - 240 + 10) {
							GameCanvas.cameraX2 = GameCanvas.toPixels(inBound[2]) - 240 + 10;
						}
						break;
					}
					case 5: {
						// The player's scrollSpeed comes from attributes[9] on every tick. The
						// first tick on which key flag 32768 is held while the player is unlocked
						// snaps scroll and camera to attributes 2 and 3, saves them on the player,
						// locks it and sets the camera speed.
						GameCanvas.player.scrollSpeed = d.attributes[9];
						if (GameCanvas.player.isKeyHeldFlag(32768) && !GameCanvas.player.locked) {
							GameCanvas.scrollX = d.attributes[2];
							GameCanvas.scrollY = d.attributes[3];
							GameCanvas.cameraX2 = GameCanvas.scrollX;
							GameCanvas.cameraY3 = GameCanvas.scrollY;
							d.posX = GameCanvas.cameraX2 << Config.fixedShift;
							d.posY = GameCanvas.cameraY3 << Config.fixedShift;
							GameCanvas.player.savedScrollX = GameCanvas.scrollX;
							GameCanvas.player.savedScrollY = GameCanvas.scrollY;
							GameCanvas.player.locked = true;
							GameCanvas.cameraDX = GameCanvas.player.scrollSpeed;
							GameCanvas.cameraDY = GameCanvas.player.scrollSpeed;
						}
						d.setFlag(128);
						short shakeThreshold = d.attributes[12];
						short endX = d.attributes[5];
						// Past endX, a shakeThreshold of 0 waits for the actor in attributes[11]
						// to go, pinning the camera at the saved position meanwhile. Otherwise the
						// camera is pinned while counter counts up, and the zone releases when
						// counter passes the threshold: with a threshold of 3, on the fourth tick.
						if (GameCanvas.cameraX2 > endX) {
							if (shakeThreshold == 0) {
								Character followed = GameCanvas.findActor(d.attributes[11]);
								if ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0) {
									GameCanvas.currentSlot = null;
									GameCanvas.cameraMode = 2;
									d.applyAction(0);
									d.onMessage(d, 20, 0, 0, 0);
									d.deactivate(true);
									GameCanvas.cameraDX = 0;
									GameCanvas.cameraDY = 0;
									GameCanvas.player.locked = false;
									GameCanvas.player.scrollSpeed = 0;
									break;
								}
								GameCanvas.player.resetMotion();
								GameCanvas.scrollX = GameCanvas.cameraX2 = GameCanvas.player.savedScrollX;
								GameCanvas.scrollY = GameCanvas.cameraY3 = GameCanvas.player.savedScrollY;
								syncCamera();
								break;
							}
							d.counter++;
							if (d.counter > shakeThreshold) {
								GameCanvas.currentSlot = null;
								GameCanvas.cameraMode = 2;
								d.applyAction(0);
								d.onMessage(d, 20, 0, 0, 0);
								d.deactivate(true);
								break;
							}
							GameCanvas.player.resetMotion();
							GameCanvas.scrollX = GameCanvas.cameraX2 = GameCanvas.player.savedScrollX;
							GameCanvas.scrollY = GameCanvas.cameraY3 = GameCanvas.player.savedScrollY;
							syncCamera();
						}
						break;
					}
					case 6: {
						// Mode 6 auto-scrolls by attributes[9] on every tick. The first tick the
						// player is idle and unlocked sets scrollX to attributes[2], saves the
						// scroll and locks the player. Its release paths also clear the screen
						// effect and the cursor sprite.
						short autoScroll = d.attributes[9];
						if (GameCanvas.player.isIdle() && !GameCanvas.player.locked) {
							GameCanvas.scrollX = d.attributes[2];
							GameCanvas.player.savedScrollX = GameCanvas.scrollX;
							GameCanvas.player.savedScrollY = GameCanvas.scrollY;
							GameCanvas.player.locked = true;
						}
						d.setFlag(128);
						short shakeThreshold = d.attributes[12];
						short endX = d.attributes[5];
						GameCanvas.scrollX += autoScroll;
						GameCanvas.setScreenEffect(0);
						if (GameCanvas.cameraX2 > endX) {
							if (shakeThreshold == 0) {
								Character followed = GameCanvas.findActor(d.attributes[11]);
								if ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0) {
									GameCanvas.currentSlot = null;
									GameCanvas.cameraMode = 2;
									d.applyAction(-2);
									d.onMessage(d, 20, 0, 0, 0);
									d.deactivate(true);
									GameCanvas.player.locked = false;
									GameCanvas.setScreenEffect(0);
									if (GameCanvas.cursorSprite != null) {
										GameCanvas.cursorSprite.applyAction(-2);
										GameCanvas.cursorSprite = null;
									}
									break;
								}
								GameCanvas.player.resetMotion();
								GameCanvas.scrollX = GameCanvas.cameraX2 = GameCanvas.player.savedScrollX;
								GameCanvas.scrollY = GameCanvas.cameraY3 = GameCanvas.player.savedScrollY;
								syncCamera();
								break;
							}
							d.counter++;
							// counter up to the threshold keeps the camera pinned; the tick after
							// the threshold releases the zone.
							if (d.counter <= shakeThreshold) {
								GameCanvas.player.resetMotion();
								GameCanvas.scrollX = GameCanvas.cameraX2 = GameCanvas.player.savedScrollX;
								GameCanvas.scrollY = GameCanvas.cameraY3 = GameCanvas.player.savedScrollY;
								syncCamera();
								break;
							}
							GameCanvas.currentSlot = null;
							GameCanvas.cameraMode = 2;
							d.applyAction(-2);
							d.onMessage(d, 20, 0, 0, 0);
							d.deactivate(true);
							GameCanvas.player.locked = false;
							GameCanvas.player.scrollSpeed = 0;
							GameCanvas.setScreenEffect(0);
							if (GameCanvas.cursorSprite != null) {
								GameCanvas.cursorSprite.applyAction(-2);
								GameCanvas.cursorSprite = null;
							}
						}
						break;
					}
					default: {
						// Other modes centre the camera normally and then offset it by attributes
						// 9 and 10. The zone ends when the followed actor is found but inactive or
						// flagged; if findActor returns null, the zone does not end.
						Character followed;
						if ((followed = GameCanvas.findActor(d.attributes[11])) != null
								&& ((followed.flags & 0x2000000) == 0 || (followed.flags & 0xc000000) != 0)) {
							GameCanvas.currentSlot = null;
							GameCanvas.cameraMode = 2;
							d.applyAction(0);
							d.onMessage(d, 20, 0, 0, 0);
							d.deactivate(true);
							break;
						}
						GameCanvas.centerCamera();
						GameCanvas.scrollX += d.attributes[9];
						GameCanvas.scrollY += d.attributes[10];
						// edgeMask bits keep the view inside the zone's edges
						if ((edgeMask & 1) != 0 && GameCanvas.scrollX < GameCanvas.toPixels(camBox[0])) {
							GameCanvas.scrollX = GameCanvas.toPixels(camBox[0]);
						}
						if ((edgeMask & 4) != 0 && GameCanvas.scrollX > GameCanvas.toPixels(camBox[2]) - 240) {
							GameCanvas.scrollX = GameCanvas.toPixels(camBox[2]) - 240;
						}
						if ((edgeMask & 2) != 0 && GameCanvas.scrollY < GameCanvas.toPixels(camBox[1])) {
							GameCanvas.scrollY = GameCanvas.toPixels(camBox[1]);
						}
						if ((edgeMask & 8) != 0 && GameCanvas.scrollY > GameCanvas.toPixels(camBox[3]) - 320) {
							GameCanvas.scrollY = GameCanvas.toPixels(camBox[3]) - 320;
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
			// When hairStyle is 2, a gate showing animation 6 to 13 calls applyAction(-2).
			if (GameCanvas.hairStyle == 2 && gate.animator.animId >= 6 && gate.animator.animId <= 13) {
				gate.applyAction(-2);
			}
			// In compact layout the gate is active while the player's progress is past attributes
			// 3 plus 8, and it calls applyAction(-2) once progress is also past attributes[10].
			// For example, 100 + 50 activates it past 150, and attributes[10] of 30 ends it past
			// 180.
			if (GameCanvas.compactLayout) {
				gate.progress = GameCanvas.toPixels(GameCanvas.scrollPos);
				if (((Character) GameCanvas.player).progress > gate.attributes[3] + gate.attributes[8]) {
					gate.activate();
				} else {
					gate.deactivate(false);
				}
				if (((Character) GameCanvas.player).progress > gate.attributes[3] + gate.attributes[8] + gate.attributes[10]) {
					gate.applyAction(-2);
				}
			} else if (gate.isTargetVisible()) {
				gate.counter = 1;
			} else {
				gate.counter = -1;
			}
			// In animation 0 a box is built in fixed point: its corner is attributes 7 and 8
			// offset by attributes 2 and 3, and its size is attributes 9 and 10. The player's
			// position inside that box starts animation 1.
			if (gate.animator.animId == 0) {
				Character.bestBounds[0] = (gate.attributes[7] + gate.attributes[2]) << Config.fixedShift;
				Character.bestBounds[1] = (gate.attributes[8] + gate.attributes[3]) << Config.fixedShift;
				Character.bestBounds[2] = (gate.attributes[9] << Config.fixedShift) + Character.bestBounds[0];
				Character.bestBounds[3] = (gate.attributes[10] << Config.fixedShift) + Character.bestBounds[1];
				if (isWithin(GameCanvas.player.posX, GameCanvas.player.posY, Character.bestBounds)) {
					gate.animator.setAnimation(1, -1);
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
				if (sprite.counter <= 0 && sprite.animator.isFinished()) {
					sprite.deactivate(true);
					break;
				}
				if (sprite.animator.isFinished()) {
					sprite.animator.setAnimation(0, -1);
				}
			}
			break;
		}
		case 9:
			updateLinked();
			break;
		case 10: {
			// lift that carries the player
			Character log2 = this;
			Character p = GameCanvas.player;
			// Lift states: 0 moves the actor in attributes[8] to this x and goes to 1; 1 boards
			// the player; 2 chooses automatic travel (3) when attributes[9] is 0 and manual travel
			// (7) otherwise; 3 and 5 steer until arrival and then go to 4; 4 goes to 6.
			switch (log2.state) {
			case 0: {
				Character tree;
				if ((tree = GameCanvas.findActor(log2.attributes[8])) != null) {
					tree.animate(log2.posX, tree.posY);
					log2.setAction(1);
				}
				break;
			}
			case 1:
				// The player boards when not idle, not in animation 34 and overlapping the lift.
				// It is parented to the lift, given action 141 and placed on the lift.
				if (!p.isIdle() && p.animator.animId != 34
						&& overlaps(log2.computeScreenBounds(log2.bodyOffsets), p.computeScreenBounds(p.bodyOffsets))) {
					GameCanvas.player.parent = log2;
					p.applyAction(141);
					// The player is placed at the middle of the lift's body and on its bottom
					// offset; body offsets of -10 and 30 give posX plus 10.
					p.posX = log2.posX + ((log2.bodyOffsets[0] + log2.bodyOffsets[2]) >> 1);
					p.posY = log2.posY + log2.bodyOffsets[3];
					log2.animator.setAnimation(1, 1);
					log2.setAction(2);
				}
				break;
			case 2:
				if (log2.attributes[9] == 0) {
					log2.setAction(3);
					GameCanvas.queueSound(41);
				} else {
					log2.setAction(7);
				}
				log2.animator.setAnimation(0, -1);
				break;
			case 3:
				if (log2.steerToward(false, true, true)) {
					log2.setAction(4);
					p.resetMotion();
				}
				// The player is placed again on every tick, so it rides along while the lift
				// steers.
				p.posX = log2.posX + ((log2.bodyOffsets[0] + log2.bodyOffsets[2]) >> 1);
				p.posY = log2.posY + log2.bodyOffsets[3];
				break;
			case 4:
				log2.animator.setAnimation(0, -1);
				log2.setAction(6);
				break;
			case 5:
				if (log2.steerToward(false, true, true)) {
					log2.setAction(4);
				}
				break;
			case 7: {
				log2.velY = 0;
				// In manual mode, key 2 moves at +speed, key 1 at -speed, and no key stops the
				// lift; each new press plays sound 41.
				int speed = 200 << Drawable.precision;
				if (GameCanvas.isKeyHeld(2)) {
					log2.velY = speed;
				} else if (GameCanvas.isKeyHeld(1)) {
					log2.velY = -speed;
				}
				if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2)) {
					GameCanvas.queueSound(41);
				}
				// attributes[7] is the signed travel from the start y in attributes[3], so a start
				// of 200 with -80 puts the far end at 120 before shifting. Reaching the far end
				// stops the lift, gives the player action 3 and sets state 6; reaching the start
				// only stops it.
				if (log2.attributes[7] < 0) {
					if (log2.velY > 0 && log2.posY >= log2.attributes[3] << Drawable.precision) {
						log2.velY = 0;
						log2.posY = log2.attributes[3] << Drawable.precision;
					} else if (log2.velY < 0 && log2.posY <= (log2.attributes[3] + log2.attributes[7]) << Drawable.precision) {
						log2.velY = 0;
						log2.posY = (log2.attributes[3] + log2.attributes[7]) << Drawable.precision;
						GameCanvas.player.applyAction(3);
						log2.state = 6;
					}
				} else if (log2.attributes[7] > 0) {
					if (log2.velY > 0 && log2.posY >= (log2.attributes[3] + log2.attributes[7]) << Drawable.precision) {
						log2.velY = 0;
						log2.posY = (log2.attributes[3] + log2.attributes[7]) << Drawable.precision;
						GameCanvas.player.applyAction(3);
						log2.state = 6;
						// This break skips the placement below, so the player keeps the
						// Hero.climbOffset shift; the other far-end path falls through and is
						// placed on the lift.
						GameCanvas.player.posY += Hero.climbOffset;
						break;
					}
					if (log2.velY < 0 && log2.posY <= log2.attributes[3] << Drawable.precision) {
						log2.velY = 0;
						log2.posY = log2.attributes[3] << Drawable.precision;
					}
				}
				p.posX = log2.posX + ((log2.bodyOffsets[0] + log2.bodyOffsets[2]) >> 1);
				p.posY = log2.posY + log2.bodyOffsets[3];
				break;
			}
			default:
				break;
			}
			break;
		}
		case 19: {
			// collectible
			Character eye = this;
			// Collectibles do nothing while the player's health is 0 or less.
			if (GameCanvas.player.health > 0) {
				if (eye.state == 0) {
					// In compact layout the pickup box is built from attributes 7 to 10 plus the
					// animator's x and y, all in fixed point, and checked with checkHitBox. The
					// break leaves the whole kind-19 branch.
					if (GameCanvas.compactLayout) {
						int[] jumpHitBox = new int[4];
						jumpHitBox[0] = (eye.attributes[7] << Config.fixedShift) + (eye.animator.x << Config.fixedShift);
						jumpHitBox[1] = (eye.attributes[8] << Config.fixedShift) + (eye.animator.y << Config.fixedShift);
						jumpHitBox[2] = jumpHitBox[0] + (eye.attributes[9] << Config.fixedShift);
						jumpHitBox[3] = jumpHitBox[1] + (eye.attributes[10] << Config.fixedShift);
						if (eye.checkHitBox(jumpHitBox)) {
							eye.state = modeWalk;
						}
						break;
					}
					if (overlaps(eye.computeScreenBounds(eye.bodyOffsets), GameCanvas.player.computeScreenBounds(GameCanvas.player.bodyOffsets))) {
						eye.state = modeWalk;
					}
				} else if (eye.state == modeWalk) {
					// The payout happens on the tick after the touch: animation 1 adds one coin,
					// 13 adds ten coins and 3 calls removeFromLayer(50) on the player, each with
					// sound 18. The collectible then stops and plays animation 2 once, and it
					// deactivates when that animation finishes.
					if (eye.animator.animId == 1) {
						GameCanvas.coins++;
						GameCanvas.queueSound(18);
					} else if (eye.animator.animId == 13) {
						GameCanvas.coins += 10;
						GameCanvas.queueSound(18);
					} else if (eye.animator.animId == 3) {
						GameCanvas.player.removeFromLayer(50);
						GameCanvas.queueSound(18);
					}
					eye.state = modeRun;
					eye.animator.setAnimation(2, 1);
					eye.velY = 0;
					eye.velX = 0;
				} else if (eye.state == modeRun && eye.animator.isFinished()) {
					eye.deactivate(true);
				}
			}
			break;
		}
		case 21:
			updateRoaming();
			break;
		case 23:
			reactToPlayer();
			break;
		case 24:
			if (GameCanvas.compactLayout) {
				updateFalling();
				break;
			}
			// Animations 1, 11 and 9 deactivate this actor when they finish. Animation 12 plays
			// sound 40, chains to 11 and plays animation 1 on the parent; a kind-39 mark links
			// itself as parent of the entity it spawns in animation 12.
			if (this.animator.isFinished()) {
				if (this.animator.animId == 1 || this.animator.animId == 11 || this.animator.animId == 9) {
					deactivate(true);
				} else if (this.animator.animId == 12) {
					GameCanvas.queueSound(40);
					this.animator.setAnimation(11, 1);
					parent.animator.setAnimation(1, 1);
				}
			}
			break;
		case 26:
			if (GameCanvas.compactLayout) {
				updateWanderState();
				break;
			}
			updateIdle();
			break;
		case 28: {
			Character coin = this;
			switch (state) {
			case 3:
			case 4:
				// In states 3 and 4, touching the player hands over attributes[7] as the player's
				// cooldown, calls applyAction(-2) and plays sound 45.
				if (overlaps(GameCanvas.player.boundingBox, coin.boundingBox)) {
					GameCanvas.player.cooldown = coin.attributes[7];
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
					coin.animator.setAnimation(10 + coin.attributes[7], -1);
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
			GameCanvas.update();
			break;
		case 30:
			updateVertical();
			break;
		case 31:
			updateHazard();
			break;
		case 32:
			updateStateMachine();
			break;
		case 34:
			updateAttackers();
			break;
		case 35:
			updateBlockers();
			break;
		case 36:
			updateApproachState();
			break;
		case 38:
			updateMovement();
			break;
		case 39: {
			Character mark = this;
			// actionType 1 means an orb is out. When this mark's animation 1 finishes, the mark
			// drops its parent link, returns to actionType 0 and sets flag 8.
			if (actionType == 1) {
				if (mark.animator.animId == 1 && mark.animator.isFinished()) {
					mark.actionType = 0;
					mark.parent = null;
					mark.setFlag(8);
				}
			} else if (GameCanvas.bossActor != null && ((Character) GameCanvas.bossActor).state == 39) {
				// The boss's body box is moved by the x and y offset of its current frame, with x
				// mirrored when the boss is flipped, so the test follows the drawn frame.
				int[] a = GameCanvas.bossActor.computeScreenBounds(GameCanvas.bossActor.bodyOffsets);
				int c1 = GameCanvas.bossActor.animator.table.getX(GameCanvas.bossActor.animator.animId, GameCanvas.bossActor.animator.frameIndex);
				int d1 = GameCanvas.bossActor.animator.table.getY(GameCanvas.bossActor.animator.animId, GameCanvas.bossActor.animator.frameIndex);
				if (GameCanvas.bossActor.isFlipped()) {
					a[0] -= c1 << Drawable.precision;
					a[2] -= c1 << Drawable.precision;
				} else {
					a[0] += c1 << Drawable.precision;
					a[2] += c1 << Drawable.precision;
				}
				a[1] += d1 << Drawable.precision;
				a[3] += d1 << Drawable.precision;
				int[] b = mark.computeScreenBounds(mark.computeBounds(new int[4]));
				// Only a mark below the boss's y that overlaps the moved box spawns an orb. The
				// orb and the mark are linked as each other's parent, so each can reach the other.
				if (mark.posY > GameCanvas.bossActor.posY && overlaps(a, b)) {
					mark.actionType = 1;
					Character orb = GameCanvas.spawnEntity(24, 29, mark.posX, mark.posY);
					orb.animator.setAnimation(12, 1);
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
					log.animator.setAnimation(0, 1);
					log.cooldown2 = log.attributes[7];
				}
				break;
			case 5:
				if (log.cooldown2 > 0) {
					log.cooldown2 -= GameCanvas.frameDelta;
					break;
				}
				log.state = 3;
				log.animator.setAnimation(1, 1);
				GameCanvas.queueSound(41);
				break;
			default:
				break;
			}
			break;
		}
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
					if (shot.isHomeReached(0)) {
						shot.applyAction(-2);
						return;
					}
					break;
				case 3:
					// For actionType 3, a parent of kind 1 uses the wide mask with this hitbox's
					// own damage and ends once isHomeReached(0) holds; other parents use mask 2
					// with damage 10.
					if (shot.parent.kind == 1) {
						targetMask = 99622496878684544L;
						shot.findTarget(shot.damage);
						if (shot.isHomeReached(0)) {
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
					if (shot.isHomeReached(0)) {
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
						shot.animator.setAnimation(4, -1);
					} else if (shot.state == 4) {
						if (shot.cooldown2 > 0) {
							shot.cooldown2 -= GameCanvas.frameDelta;
						} else {
							shot.state = 20;
							shot.animator.setAnimation(5, 1);
						}
					} else if (shot.state == 20 && shot.animator.isFinished()) {
						shot.applyAction(-2);
						return;
					}
					// Copies the parent's frame, velocity and offsets on every tick so the hitbox
					// moves with its parent.
					if (shot.parent != null) {
						shot.frame = shot.parent.frame;
						shot.velX = shot.parent.velX;
						shot.velY = shot.parent.velY;
						shot.offsetX = shot.parent.offsetX;
						shot.offsetY = shot.parent.offsetY;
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
							shot.carryY = shot.velY;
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
							shot.carryX2 = shot.velX;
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
							shot.velY = shot.carryY;
						} else if (shot.minY != -1) {
							shot.velX = shot.carryX2;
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
				if (3 == shot.actionType && shot.animator.animId == 9) {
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
			// Whatever happened above, the hitbox also calls applyAction(-2) once isHomeReached
			// holds, with 120 when it has no parent and 480 when it has one.
			if (shot.isHomeReached(shot.parent == null ? 120 : 480)) {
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
			updateTap();
			break;
		case 55:
			updateWatcher();
			break;
		case 58:
			updatePending();
			break;
		case 59:
			triggerAlarm();
			break;
		default:
			break;
		}
	}
}
