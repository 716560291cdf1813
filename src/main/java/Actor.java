/**
 * Actors hold a level object's fixed-point position, velocity, flag bits and animation Cursor, and
 * are kept in five static doubly linked lists, one per layer, with actors[i] as head,
 * nextInList/layerPrev as links and layerMask recording membership. setup copies a short attribute
 * record into fields and builds the Cursor through createDrawable. activate sets the active bit
 * and links the actor into layer 3, and deactivate reverses that. Each tick, updateSprites walks
 * layer 3 to integrate gravity and velocity, resolve collisions and advance fades,
 * updateLayerThree ticks animators, and tickLayerFour renders layer 4. createChild spawns kind-49
 * entities at this actor and launches them at an angle through setVelocityToward.
 */
class Actor implements Updatable, Tables, LevelTable, Drawable2 {

    int energy;
    int state;
    short[] attributes;
    int posX;
    int posY;
    int baseY;
    int prevX;
    int prevY;
    int frame = -1;
    int baseIndex = -1;
    int animTimer = -1;
    int frameCount;
    int layer;
    int ammo2;
    int barY;
    int rotation;
    int screenY0;
    int screenX1;
    int hitPoints;
    private int activeCount;
    private int offsetY;
    public int screenX;
    public int screenY;
    public int velX;
    public int velY;
    public int pauseTime = 0;
    public int offsetX;
    public int offsetY2;
    public int ammo3;
    public int anchorY;
    public int anchorX;
    public int anchorY2;
    public int clipWidth;
    public int clipHeight;
    int targetIndex;
    private int linkedId = -1;
    int pathIndex = -1;
    int pathTarget = -1;
    int pathStep = 0;
    int moveMode;
    int moveTimer;
    int cycleLength;
    int cycleTimer;
    int cycleStart;
    int moveRange;
    int moveSpeed;
    boolean active;
    private boolean dead;
    private boolean blinking;
    int fadeTimer;
    private int fadeAlpha;
    private int fadeStep;
    int hitRadius;
    private int age;
    int hurtTimer;
    public int targetX;
    public int targetY;
    private int idleTimer;
    public Actor parent;
    public Actor child;
    static boolean paused = false;
    static boolean updatesEnabled = true;
    /**
     * Heads of the five layer lists, indexed by layer; null means the layer is empty.
     */
    static Actor[] actors = new Actor[5];
    int spawnX;
    int spawnY;
    int spawnInterval = 400;
    int spawnTimer;
    int spawnCount;
    int targetLayer;
    int hitCount;
    int soundId = -1;
    private int lastSoundId = -1;
    int actionType = -1;
    public static long lastUpdateTime = 0L;
    private static long lastRenderTime = 0L;
    public int comboCount = 0;
    public int[] comboHistory = {0, 0, 0, 0, 0, 0, 0, 0};
    public int comboIndex = 0;
    /**
     * Static scratch boxes are shared by every actor, so their contents are only valid until the
     * next actor writes them.
     */
    static int[] sharedBox = new int[4];
    public int[] hitBox = {0, 0, 0, 0};
    private int dashDirection;
    private int dashTimer;
    private boolean dashing;
    Tracker hitCounter;
    static Tracker sharedTracker;
    static Tracker secondaryTracker;
    public int weaponType;
    public int weaponLevel;
    private int shakeX;
    private int shakeY;
    private static int lastAction = 0;
    public int facing4;
    public int trapInterval;
    private int rangeLeft;
    private int rangeRight;
    private int rangeTop;
    private int rangeBottom;
    private int limitLeft;
    private int limitRight;
    private int limitTop;
    private int limitBottom;
    private int bounceTimer;
    private int bounceX;
    private int bounceY;
    public int clickCount;
    public int hitsTaken;
    public int trapType;
    public int killCount;
    private int orbitX;
    private int orbitY;
    private int orbitAngle;
    private int orbitRadius;
    private static int focusX;
    private static int focusY;
    private static int[] focusPath;
    public static boolean frozen;
    private static int modeIdle = 0;
    private static int modeWalk = 1;
    private static int modeRun = 2;
    private int swingMode = 0;
    private int swingLength = 0;
    private int swingAngle = 0;
    private static int[] cornerOffsetX = {128, -128, 128, -128};
    private static int[] cornerOffsetY = {-128, -128, 128, 128};
    private static final short[] cornerSign = {1, 1, -1, -1};
    private static Actor focusSprite;
    private static int focusDistance;
    private static Actor activeInstance;
    private static int activeDistance;
    private static int[] distanceTable;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int scrollStep;
    int[] bodyOffsets = new int[4];
    int[] boundingBox = new int[4];
    /**
     * Filled by transformCopy in spawnEffect and spawnParticle, and overwritten with the
     * pre-collision bounding box in updateSprites.
     */
    static int[] boxCache = new int[4];
    private static int[] boxTemp = new int[4];
    int[] corners = new int[4];
    private int cornerCount;
    int pathLength;
    int pathFrom = -1;
    int pathTo = -1;
    int pathNext = -1;
    int pathProgress;
    int linkedIndex = -1;
    int linkedCount;
    private static int[] idStack = new int[20];
    private static int idStackSize = 0;
    static int frameCounter = 0;
    public static Actor selected = null;
    private int mimeTarget = 0;
    private int mimeDelay = 0;
    int flightType = 0;
    private int flightPattern = 0;
    private int flightTimer = 0;
    private int flightSpeed = 0;
    /**
     * Stored pre-shifted by Updatable.scaleShift so they compare directly with scaled coordinates.
     */
    private static int flightRangeX = 50 << Updatable.scaleShift;
    private int flightStep = 0;
    private static int flightRangeY = 10 << Updatable.scaleShift;
    private static int formationIndex = 0;
    private static int formationCount = 0;
    private static int formationTimer = 0;
    /**
     * Five rows of ten entries each; formationDelays holds one value per row, so both arrays must
     * keep the same row count.
     */
    private static int[][] formationOffsets = {{50, 50, 50, 50, 50, 190, 190, 190, 190, 190},
            {50, 85, 120, 155, 190, 50, 85, 120, 155, 190}, {100, 75, 50, 75, 100, 140, 165, 190, 165, 140},
            {60, 95, 140, 95, 50, 180, 180, 180, 180, 180}, {60, 60, 60, 60, 60, 180, 145, 100, 145, 180}};
    private static int[] formationDelays = {160, 120, 80, 50, 40};
    /**
     * Forward links, one per layer; entry i is meaningful only while bit i of layerMask is set.
     */
    Actor[] nextInList = new Actor[5];
    /**
     * Backward links, one per layer; null means this actor is the head of that layer's list.
     */
    private Actor[] layerPrev = new Actor[5];
    /**
     * Bit i is set by addToLayer and cleared by removeFromLayer, so removeFromAllLayers can unlink
     * only the lists the actor is actually in.
     */
    private byte layerMask = 0;
    int kind;
    int anchorX2;
    int anchorY3;
    int flags;
    private int orientation;
    private int collisionRadius = -1;
    int[] waypoints;
    int waypointIndex;
    Cursor animator;

    /**
     * Ticks only actors that own an animator; actors whose createDrawable found no sprite, and
     * kind 29, are skipped.
     */
    static void updateLayerThree(int tick) {
        Actor s = actors[3];

        while (s != null) {
            // The successor is read before the actor is processed so the walk continues even if
            // processing unlinks the current actor.
            Actor sn = s.nextInList[3];

            if (s.animator != null) {
                s.tick2();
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
        Actor s = actors[3];

        while (s != null) {
            Actor sn = s.nextInList[3];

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
                            Actor sprite = s;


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
                                    sprite.offsetY2 = gravity;
                                }
                                // Checked after the 4096 branch, so flag 1048576 overrides it and
                                // reverses gravity.
                                if (sprite.hasFlag2(1048576)) {
                                    sprite.offsetY2 = -gravity;
                                }

                                if (sprite.kind != 1) {
                                    if (sprite.offsetX != 0) {
                                        sprite.accelerateX(sprite.offsetX);
                                        // Displacement is v·t plus a·t²/2; the squared delta times
                                        // acceleration is halved and then divided by 1000 twice.
                                        // Example: frameDelta 50 and offsetX 4000 give 50·50·4000
                                        // = 10,000,000, halved to 5,000,000, then 5.
                                        sprite.screenX = GameCanvas.mulFixed(sprite.velX, GameCanvas.frameStep) + (GameCanvas.frameDelta * GameCanvas.frameDelta
                                                * sprite.offsetX >> 1) / 1000 / 1000;
                                    } else {
                                        sprite.screenX = GameCanvas.mulFixed(sprite.velX, GameCanvas.frameStep);
                                    }
                                    if (sprite.hasFlag2(32768)) {
                                        int off_x = computeOffset(sprite.ammo3,
                                                sprite.anchorY);
                                        sprite.screenX += off_x;
                                    }
                                    if (sprite.offsetY2 != 0) {
                                        sprite.accelerateY(sprite.offsetY2);
                                        sprite.screenY = GameCanvas.mulFixed(sprite.velY, GameCanvas.frameStep) + (GameCanvas.frameDelta * GameCanvas.frameDelta
                                                * sprite.offsetY2 >> 1) / 1000 / 1000;
                                    } else {
                                        sprite.screenY = GameCanvas.mulFixed(sprite.velY, GameCanvas.frameStep);
                                    }
                                } else {
                                    // The player's motion is computed by the player object rather
                                    // than by the generic integration above.
                                    GameCanvas.player.updatePlayerMotion();
                                }

                                // Flag 256 adds only the change in offset: the new offset, shifted
                                // to fixed point, minus the stored activeCount or offsetY.
                                if (sprite.hasFlag2(256)) {
                                    int offX = sprite.getOffsetX();
                                    sprite.screenX += (offX << Config.fixedShift)
                                            - sprite.activeCount;
                                    int offY = sprite.getOffsetY();
                                    sprite.screenY += (offY << Config.fixedShift)
                                            - sprite.offsetY;
                                    new StringBuffer().append(sprite.activeCount >> 8)
                                            .append(", ").append(sprite.getOffsetX());
                                }
                                // Applies the screenX/screenY displacement computed above.
                                sprite.applyVelocity();
                            }
                        }

                        if (s.hasFlag2(17408) && !s.hasFlag2(2048)
                                && s.age < 200) {
                            // Keeps the bounding box from before resolution in boxCache, so it can
                            // be compared with the resolved box.
                            System.arraycopy(s.boundingBox, 0,
                                    boxCache, 0,
                                    s.boundingBox.length);

                            s.beginCollision();
                            // Counts resolution passes; the loop repeats while resolveCollisions
                            // reports that something was moved.
                            frameCounter = 0;
                            // repeat until no collision is left to resolve
                            do {
                                s.updateTargets();
                                boolean flag2 = s.resolveCollisions();


                                frameCounter++;
                                if (!flag2) {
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
            Actor fading = s;

            if (s.dead) {
                fading.fadeTimer--;
                fading.fadeAlpha += fading.fadeStep;
                // Example: a fade-out starts at alpha 255 with step -15, reaches 0 after 17 ticks,
                // and ends on the 18th tick when alpha goes to -15.
                if (fading.fadeAlpha < 0 || fading.fadeAlpha > 255) {
                    fading.dead = false;
                    fading.fadeTimer = 0;
                }
            }
            s = sn;
        }

        // Runs once per pass, after every actor has moved.
        if (GameCanvas.sprites2[12] != null) {
            clearIfNoneLeft();
        }
    }

    /**
     * Renders layer 4 in list order, which addToLayer keeps sorted by ascending health.
     */
    static void tickLayerFour(int tick) {
        Actor s = actors[4];
        do {
            if (s == null) {
                break;
            }

            s.render();

            s = s.nextInList[4];
        } while (true);
    }

    /**
     * Empties all five layer lists.
     */
    static void updateAllLayers() {
        for (int i = 0; i < 5; i++) {
            clearLayer(i);
        }
    }

    /**
     * Unlinking the head moves actors[layer] to the next actor, so the loop ends when the list is
     * empty, and each removed actor has its links and mask bit cleared.
     */
    static void clearLayer(int layer) {
        while (actors[layer] != null) {
            actors[layer].removeFromLayer(layer);
        }
    }

    /**
     * Inserts c before the first actor that does not compare lower: by health in layer 4, by age
     * in layer 3, and at the tail elsewhere. Example: ages [5, 10] with c.age 7 give [5, 7, 10];
     * with an equal age, c goes before the existing actor. c must not already be in this list,
     * because it is linked in without being removed first.
     */
    static void addToLayer(Actor c, int layer) {
        c.layerMask |= 1 << layer;


        Actor prev = null;
        Actor sn;
        for (sn = actors[layer]; sn != null; sn = sn.nextInList[layer]) {
            boolean flag = false;
            switch (layer) {
                case 4:
                    flag = c.getCurrentHealth() > sn.getCurrentHealth();
                    break;

                case 3:
                    flag = c.age > sn.age;
                    break;

                default:
                    flag = true;
                    break;
            }
            if (!flag) {
                break;
            }

            prev = sn;
        }

        // Both neighbours are patched, so forward and backward traversal stay consistent.
        c.layerPrev[layer] = prev;
        c.nextInList[layer] = sn;
        if (prev == null) {
            actors[layer] = c;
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
            actors[layer] = nextInList[layer];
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
     * Matches on energy, which setup loads from attributes[1], scanning layer 1 only; returns null
     * when no actor matches.
     */
    private static final Actor findById(int id, int flags) {
        Object result = null;
        for (Actor i = actors[1]; i != null; i = i.nextInList[1]) {
            if (i.energy == id) {
                result = i;
                break;
            }
        }

        return (Actor) result;
    }

    /**
     * Attribute record layout: [1] energy, [2] and [3] position in whole units shifted to fixed
     * point, [4] flags, [5] orientation, [6] starting animation, and [7] onward kind-specific
     * values.
     */
    public final void setup(int kind, short[] attributes) {
        this.kind = kind;
        this.attributes = attributes;
        energy = attributes[1];
        posX = this.attributes[2] << Config.fixedShift;
        posY = this.attributes[3] << Config.fixedShift;
        flags = this.attributes[4];
        orientation = this.attributes[5];
        waypointIndex = 0;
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
                    GameCanvas.floorLevel = 0;
                    baseY = GameCanvas.sin(GameCanvas.floorLevel - Drawable.playerBaseOffset);
                    collisionRadius = 16 << Updatable.scaleShift;
                } else {
                    GameCanvas.floorLevel = baseY;
                    collisionRadius = 18 << Updatable.scaleShift;
                }
                // attributes[7] picks the player variant: 0 registers when the alternate character
                // is off, and 1 registers when it is on or flag 0x20 is clear.
                if (this.attributes[7] == 0 && !GameCanvas.altCharacter
                        || this.attributes[7] == 1 && (GameCanvas.altCharacter || (flags & 0x20) == 0)) {
                    GameCanvas.registerPlayer(this, true);
                }
                dashDirection = -1;
                dashTimer = 0;
                dashing = false;
                return;
            case 14:
                layer = posY;
                moveMode = 3;
                return;
            case 19:
                if (GameCanvas.compactLayout) {
                    collisionRadius = 16 << Updatable.scaleShift;
                    return;
                }
                break;
            case 23:
                mimeTarget = attributes[8];
                mimeDelay = attributes[9];
                return;
            case 25:
                layer = posY;
                if (this.attributes[7] == 10) {
                    moveMode = 2;
                } else {
                    // Example: attributes[7] of 7 gives moveMode 1, 8 gives 2, and 10 is mapped to
                    // 2 explicitly.
                    moveMode = this.attributes[7] - 6;
                }
                moveSpeed = this.attributes[8];
                return;
            case 26:
                flightType = attributes[8];
                flightPattern = attributes[9];
                collisionRadius = 16 << Updatable.scaleShift;
                // Only patterns 1 and 2 set a speed; pattern 0 and unknown patterns leave
                // flightSpeed at 0.
                switch (flightPattern) {
                    case 0:
                        return;
                    case 1:
                        flightSpeed = GameCanvas.sin(Drawable.speedSlow);
                        return;
                    case 2:
                        flightSpeed = GameCanvas.sin(Drawable.speedFast);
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
                    baseY = GameCanvas.sin(GameCanvas.floorLevel - Drawable.followerBaseOffset);
                    collisionRadius = 16 << Updatable.scaleShift;
                    return;
                }
                break;
            case 38:
                swingMode = this.attributes[7];
                swingLength = this.attributes[8] << Config.fixedShift;
                return;
            case 41:
                // The range rectangle is stored as edges: the left edge plus the width gives the
                // right edge, and the top plus the height gives the bottom.
                trapInterval = this.attributes[10];
                rangeLeft = this.attributes[11];
                rangeRight = this.attributes[11] + this.attributes[13];
                rangeTop = this.attributes[12];
                rangeBottom = this.attributes[12] + this.attributes[14];
                cycleLength = cycleStart = this.attributes[15];
                trapType = this.attributes[8];
                // orientation 0/4/2/6 maps to 0/90/180/270 degrees
                if (orientation == 0) {
                    facing4 = 0;
                    return;
                }
                if (orientation == 4) {
                    facing4 = 90;
                    return;
                }
                if (orientation == 2) {
                    facing4 = 180;
                    return;
                }
                if (orientation == 6) {
                    facing4 = 270;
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

        int i = GameCanvas.lookupTable(kind, 0);
        if (kind == 20) {
            i += attributes[7];
        }
        if (kind == 28) {
            i = 26;
        }

        if (kind == 1
                && attributes[7] == 1) {
            i = GameCanvas.lookupTable(11, 0);
        }

        if (i >= 0) {
            sprite = GameCanvas.sprites2[i];
            // Marks index i in a 64-bit mask; Java uses only the low six bits of the shift count,
            // so indices 64 and above reuse earlier bits.
            GameCanvas.lastTick |= 1L << i;
        }
        if (sprite != null && kind != 29) {
            animator = new Cursor(
                    sprite,
                    GameCanvas.sin(posX),
                    GameCanvas.sin(posY));
            // Only the low three bits of the flags word select the facing.
            animator.facing = attributes[4] & 0x7;

            if (kind == 23) {
                hitCounter = new Tracker(false);
            }
            // Short attribute records carry no starting animation, so the default is kept.
            if (attributes.length > 6
                    && animator != null) {
                animator.setAnimation(attributes[6], -1);
            }
        }
        return sprite;
    }

    /**
     * Unlinks an active or 0x80-flagged actor from layer 3 after sending message 7. Kind 3 with
     * attributes[8] equal to 2 stays listed and keeps its active bit. flag true additionally marks
     * the actor with 0x4000000, sends message 8 and removes it from GameCanvas when the sign bit
     * is set.
     */
    final void deactivate(boolean flag) {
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
        if (flag) {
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
            animator.setAnimation(0, -1);
        }
    }

    /**
     * Screen position is world position minus the camera, less the stored offsets when flag 256 is
     * set; the result goes to both the Cursor and anchorX2/anchorY3.
     */
    public final void updateScreenPosition() {
        int i1 = GameCanvas.sin(posX)
                - GameCanvas.cameraX2;
        int i2 = GameCanvas.sin(posY)
                - GameCanvas.cameraY3;

        if (hasFlag2(256)) {
            i1 -= GameCanvas.sin(activeCount);
            i2 -= GameCanvas.sin(offsetY);
        }
        animator.x = i1;
        animator.y = i2;
        anchorX2 = i1;
        anchorY3 = i2;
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
        dead = true;
    }

    public final void stopFade() {
        dead = false;
        fadeTimer = 0;
        fadeAlpha = 0;
    }

    /**
     * True once fadeTimer reaches 0. With the 16-tick timer this happens two ticks before a full
     * fade-out stops stepping alpha.
     */
    public final boolean isFadeFinished() {
        if (dead && fadeTimer > 0) {
            return false;
        }
        return true;
    }

    /**
     * Inverse of updateScreenPosition: shifts the last screen anchor up-left with a floor of 120
     * and 160, then rebuilds the fixed-point world position. Example: anchorX2 130 with shift 20
     * gives 110, which is clamped to 120.
     */
    public final void applyOffset(int unusedX, int unusedY, int shift) {
        anchorX2 -= shift;
        if (anchorX2 <= 120) {
            anchorX2 = 120;
        }
        anchorY3 -= shift;
        if (anchorY3 <= 160) {
            anchorY3 = 160;
        }
        int ox = anchorX2;
        int oy = anchorY3;
        if (hasFlag2(256)) {
            ox += GameCanvas.sin(activeCount);
            oy += GameCanvas.sin(offsetY);
        }
        posX = (ox + GameCanvas.cameraX2) << Config.fixedShift;
        posY = (oy + GameCanvas.cameraY3) << Config.fixedShift;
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
    public final void attachTo(Actor other, boolean flagA, boolean flagB, boolean centerY) {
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
                    && (this instanceof Actor)) {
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
     * Types 10 to 12 get size 5, all others 25. The origin is offset by the first corner of the
     * transformed box, and nothing spawns when that box has zero width.
     */
    public final void spawnEffect(int type, int speed, boolean flip) {
        int size;
        switch (type) {
            case 10:
            case 11:
            case 12:
                size = 5;
                break;

            default:
                size = 25;
                break;
        }
        int px = posX;
        int py = posY;
        if (animator != null) {
            transformCopy(boxCache);


            if (boxCache != null) {
                if (boxCache[0] == boxCache[2]) {
                    return;
                }


                if (type == 11) {
                    clickCount++;
                }
                int dx = boxCache[0];
                int dy = boxCache[1];


                px += dx;
                py += dy;
            }
        }

        createChild(type, size, 0, speed, speed, px, py, false, GameCanvas.player, Drawable.effectSpeed);
    }

    /**
     * Always spawns type 14 with subtype 29, animation 9 and zero speed, from the same box-offset
     * origin as spawnEffect.
     */
    public final void spawnParticle(int type, int speed, boolean flip, int offsetA, int offsetB, int colour) {
        int px = posX;
        int py = posY;
        if (animator != null) {
            transformCopy(boxCache);


            if (boxCache != null) {
                int dx = boxCache[0];
                int dy = boxCache[1];


                px += dx;
                py += dy;
            }
        }
        createChild(14, 29, 9, 0, 0, px, py, false, GameCanvas.player, 0);
    }

    /**
     * Every branch spawns an entity of kind 49 with the given subtype. Type 10 also queues sound
     * 47, and type 11 starts with bounceTimer 1000 and all four limits at -1.
     */
    public final Actor createChild(int type, int subtype, int animIndex, int velA, int velB,
                                   int childX, int childY, boolean flip, Actor owner, int extra) {
        Actor child;


        if (type == 10) {
            child = GameCanvas.spawnEntity(49, subtype, 0, 0);
            GameCanvas.queueSound(47);

        } else if (type == 11) {
            child = GameCanvas.spawnEntity(49, subtype, 0, 0);
            child.bounceTimer = 1000;
            child.limitLeft = -1;
            child.limitRight = -1;
            child.limitTop = -1;
            child.limitBottom = -1;
        } else {
            child = GameCanvas.spawnEntity(49, subtype, 0, 0);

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
        // The child stores its spawn point in frameCount/layer and the owner's position in
        // ammo2/barY.
        child.frameCount = childX;
        child.layer = childY;
        child.ammo2 = owner.posX;
        child.barY = owner.posY;

        boolean flipped = isFlipped();
        // Type 1 always launches unreversed, whatever this actor's facing.
        if (type == 1) {
            flipped = false;
        }
        child.setVelocityToward(flipped, velA, velB, extra);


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
                child.hitRadius = 80;
                break;
            case 10:
                child.animator.effect = lastAction;
                break;


            case 11:
                child.animator.effect = lastAction;


                // Type 11 gets horizontal limits when facing 0 or 180 and vertical limits when
                // facing 90 or 270, each measured from the spawn point; the other pair stays -1.
                if (facing4 == 0 || facing4 == 180) {
                    child.limitLeft = child.frameCount + (rangeLeft << Config.fixedShift);
                    child.limitRight = child.frameCount + (rangeRight << Config.fixedShift);

                } else if (facing4 == 90 || facing4 == 270) {
                    child.limitTop = child.layer + (rangeTop << Config.fixedShift);
                    child.limitBottom = child.layer + (rangeBottom << Config.fixedShift);
                }
                break;

            case 12:
                child.animator.effect = lastAction;

                break;
        }


        // Types 7 and 14 play their animation with count 1; all others pass -1.
        if (type != 7
                && type != 14) {
            child.animator.setAnimation(animIndex, -1);
        } else {
            child.animator.setAnimation(animIndex, 1);
        }

        child.updateClip();

        return child;
    }

    /**
     * Chooses an angle in degrees from from..to, wraps negative values by adding 360, and converts
     * to a 256-step circle. Example: 90 degrees gives (90<<8)/360 = 64. velX uses sinFixed of
     * angle90 minus that step and velY the negated sine, each scaled by speed/256; reversed
     * mirrors velX.
     */
    public final void setVelocityToward(boolean reversed, int from, int to, int speed) {
        int angleValue;
        if (to == from) {
            angleValue = to;
        } else {
            angleValue = GameCanvas.randomRange(from, to);
        }


        if (angleValue < 0) {
            angleValue += 360;
        }

        int a4 = (angleValue << 8) / 360;
        velX = GameCanvas.sinFixed(GameCanvas.angle90 - a4) * speed / 256;


        velY = -GameCanvas.sinFixed(

                (angleValue << 8) / 360) * speed / 256;
        if (reversed) {
            velX = -velX;
        }

    }

}
