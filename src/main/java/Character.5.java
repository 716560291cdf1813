/**
 * Holds one game actor's state and the per-frame behaviours that different kinds of actor run.
 * These include a camera-pinned overlay, a tap counter, an edge spawner, a moving lift, doors and
 * crushers, a roaming carrier, a marker and an alarm. Actors share a static linked list whose head
 * is actors[3] and whose links are nextInList[3]; most methods walk it to find overlaps or to send
 * messages. Per-instance tuning comes from the attributes array, and positions are fixed-point
 * values built by shifting pixel coordinates. Many behaviours use the animator's animation index
 * as their state, and move on when the current animation reports it has finished.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {
    int energy;
    int state;
    /**
     * Per-instance parameters read by index; each behaviour gives the slots its own meaning, e.g.
     * [7] is a linked id in relinkTargets but a reload value in updateStateMachine.
     */
    short[] attributes;
    int posX;
    int posY;
    int baseY;
    int frame = -1;
    int animTimer = -1;
    int frameCount;
    int layer;
    int ammo2;
    int barY;

    private int offsetY;

    public int screenY;

    public int velX;

    public int velY;

    public int offsetX;

    public int offsetY2;

    public int ammo3;

    public int anchorY;

    public int anchorX;

    public int anchorY2;

    public int clipWidth;

    public int clipHeight;

    int mapLayer;
    int groupId = -1;
    int facing = -1;
    int animStep = 0;
    int actionState;
    int actionStep;
    int ammo;
    int lastSpawnY;
    int hits;
    int facing2;
    boolean visible;
    private boolean airborne;
    private int age;
    public Character parent;
    /**
     * Child and parent are updated together: updateRoaming clears whichever of its parent's two
     * links points back at it when it leaves.
     */
    public Character child;
    static boolean debugEnabled = false;
    /**
     * Heads of actor lists; this class only walks index 3, following nextInList[3] until null.
     */
    static Character[] actors = new Character[5];
    int delay;
    int deltaX;
    int attackCount;
    int actionType = -1;
    public static long flagsLow = 0L;
    private static long lastTick = 0L;

    public int action = 0;

    public int[] digits = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Group 4 spawns in trySpawnChild use these as a fixed-point rectangle: x0, y0, x1, y1.
     */
    public int[] corners = { 0, 0, 0, 0 };

    public int cooldown2;

    /**
     * Counts down by frameDelta in state 4 of updateStateMachine and is reloaded from
     * attributes[9] when that state ends.
     */
    public int damageTimer;
    private int dirX = 0;
    /**
     * Half-range of the lift in updateMovement: it reverses once its offset from the home line
     * reaches plus or minus this value.
     */
    private int pullDistance = 0;
    private int dirZ = 0;

    private static int[] signTable = { 128, -128, 128, -128 };
    private static final short[] diagonalSigns = { 1, 1, -1, -1 };

    private static Character homeTarget;
    private static Character focusSprite;

    private static void advanceAll() {
        Character next;
        for (Character cur = actors[3]; cur != null; cur = next) {
            next = cur.nextInList[3];
            // Only entries with bit 0x2000000 set, bit 0x40000000 clear, flag 4 set and age under
            // 10000 are pinned; all other entries are left where they are.
            if ((cur.flags & 0x40000000) == 0 && (cur.flags & 0x2000000) != 0 && cur.hasFlag(4) && cur.age < 10000) {
                // pin to its anchor relative to the camera
                cur.posX = GameCanvas.cameraX + cur.anchorX2 << Config.fixedShift;
                cur.posY = GameCanvas.cameraY + cur.anchorY3 << Config.fixedShift;
                cur.updateClip();
                cur.syncPosition();
            }
        }
    }

    /**
     * Counts presses that come in quick succession: a press with delay under 400 moves actionState
     * one step, and a slower one starts the count again. Either way delay is reset to 0. When the
     * count reaches attackStep, the event is completed and the actor removed. With attackStep 3,
     * three quick presses finish it.
     */
    private void updateInput() {
        this.animator.setAnimation(25 + this.actionType, -1);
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
     * while flag2 128 is set. Leaving the area resets the deltaX build-up. A spawn happens once
     * deltaX exceeds the chosen limit and fewer than attributes[9] spawns have been made.
     */
    private void trySpawnChild() {
        if (!containsPoint(GameCanvas.player.posX, GameCanvas.player.posY, computeScreenBounds(this.bodyOffsets))
                && !this.hasFlag2(128)) {
            this.deltaX = 0;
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
        if (deltaX > limit && attackCount < attributes[9]) {
            short typeCode = attributes[11];
            short sub = attributes[8];
            Character self = this;
            boolean facingLeft = GameCanvas.player.isFlipped();
            int mirror = attributes[14] == 1 ? 1 : 0;
            boolean flip = facingLeft;
            short code2 = typeCode;
            // Maps the type code to a spawn group. 8 gives 3, which spawns nothing. Codes up to 3
            // and code 12 give 1. Codes 4, 5, 9 and 13 give 2. 10, and also 6 and 7 through the
            // initial 0, give 0. 11 gives 4. For example, code 7 lands in group 0.
            int category = 0;
            if (code2 == 8) {
                category = 3;
            } else if (code2 <= 3) {
                category = 1;
            } else if (code2 == 12) {
                category = 1;
            } else if (code2 > 5 && code2 != 9 && code2 != 13) {
                if (code2 == 10) {
                    category = 0;
                } else if (code2 == 11) {
                    category = 4;
                }
            } else {
                category = 2;
            }
            int group = category;
            // While the active entity is in state 1 with attributes[8] equal to 5, spawns always
            // enter from the right.
            if (GameCanvas.activeEntity != null && ((Character) GameCanvas.activeEntity).state == 1 && GameCanvas.activeEntity.attributes[8] == 5) {
                flip = false;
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
                    if (sub == 3) {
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
                        spawned.animator.setAnimation(8, -1);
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
                        spawned.animator.setAnimation(3, -1);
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
                    knife.animator.setAnimation(16, -1);
                    knife.action = 3;
                    knife.updateClip();
                    // The knife gets a child actor, and its corners span from this spawner's
                    // position by attributes[6] by attributes[7] pixels; it is placed against
                    // those corners further down.
                    knife.child = knife.createChild();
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
                if (flip) {
                    // Places the spawn one body width off the left of the camera, or one body
                    // width past cameraX plus 240, so it enters from out of view.
                    spawned.posX = (GameCanvas.cameraX << Config.fixedShift)
                            - (spawned.bodyOffsets[2] - spawned.bodyOffsets[0]);
                } else {
                    spawned.posX = (GameCanvas.cameraX + 240 << Config.fixedShift)
                            + (spawned.bodyOffsets[2] - spawned.bodyOffsets[0]);
                }
                spawned.posY = GameCanvas.player.posY;
                // The subtype chooses the vertical entry. 0 puts the spawn one body height above
                // the player, 2 puts it at the middle of the player's box, 3 drops it from a
                // random x at the top, and 1 uses a random height between half its body below the
                // camera top and 160 pixels down.
                switch (sub) {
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
                        spawned.posX = GameCanvas.randomRange(GameCanvas.cameraX, GameCanvas.cameraX + 240)
                                << Config.fixedShift;
                        spawned.posY = GameCanvas.cameraY << Config.fixedShift;
                        spawned.posY -= spawned.bodyOffsets[3] - spawned.bodyOffsets[1];
                        if (spawned.kind == 57) {
                            // Kind 57 remembers its x relative to the camera and starts 65 pixels
                            // below the camera top instead.
                            spawned.ammo2 = spawned.posX - (GameCanvas.cameraX << Config.fixedShift);
                            spawned.posY = GameCanvas.cameraY + 65 << Config.fixedShift;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final int pixelHeight = GameCanvas.toPixels(spawned.bodyOffsets[3] - spawned.bodyOffsets[1]);
                        int clampedY = GameCanvas.randomRange(GameCanvas.cameraY + pixelHeight / 2, GameCanvas.cameraY + 160);
                        int tmpY = clampedY;
                        spawned.posY = tmpY << Config.fixedShift;
                    }
                }
                if (group == 2 || group == 4) {
                    spawned.initBounds();
                    if (group == 4) {
                        // The knife is moved to just right of the spawner's box, lined up with the
                        // bottom of its corners rectangle, and its child follows.
                        spawned.posX = self.boundingBox[2] + (spawned.bodyOffsets[2] - spawned.bodyOffsets[0]) / 2;
                        spawned.posY = spawned.corners[3] - (GameCanvas.player.bodyOffsets[3] - GameCanvas.player.bodyOffsets[1]);
                        spawned.child.posX = spawned.posX;
                        spawned.child.posY = spawned.posY;
                    }
                }
                // frameCount and layer keep the spawn position after all adjustments.
                spawned.frameCount = spawned.posX;
                spawned.layer = spawned.posY;
                self.deltaX = 0;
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
     * at startFrame and facing the given way. Nothing is created for the player while bloodEnabled
     * is set, and null is returned instead.
     */
    public final Character spawnSibling(boolean flipped, int startFrame) {
        if (GameCanvas.bloodEnabled && this == GameCanvas.player) {
            return null;
        }
        final Character lf = GameCanvas.spawnEntity(50, 8, 0, 0);
        final int rnd = GameCanvas.randomRange(0, 3);
        (lf.animator).rotation = startFrame;
        lf.animator.setAnimation(rnd, 1);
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

    private void checkRetreat() {
        // Ends the actor through applyAction(-2) once its animation completes or it leaves the
        // screen.
        if (this.animator.isFinished() || isOffscreen(0)) {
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
            Character cur = Character.actors[3];
            while (cur != null) {
                final Character nx = cur.nextInList[3];
                if (!found && cur != this && containsPoint(cur.posX, cur.posY, computeScreenBounds(this.bodyOffsets))) {
                    found = true;
                }
                cur = nx;
            }
            if (found) {
                this.animator.setAnimation(1, 1);
                // Opens the linked actors whose ids are in attributes[7] to [9] as well. Kind 34
                // moves from 0 to 1, or from 2 to 3; missing ids are skipped.
                for (int i = 0; i < 3; ++i) {
                    short id;
                    final Character c = GameCanvas.findById(id = attributes[i + 7]);
                    if (c != null) {
                        if (c.kind == 34 && c.animator.animation == 0) {
                            c.animator.setAnimation(1, 1);
                        } else if (c.kind == 34 && c.animator.animation == 2) {
                            c.animator.setAnimation(3, 1);
                        }
                    }
                }
            }
        } else if (this.animator.animation == 1) {
            if (this.animator.isFinished()) {
                this.animator.setAnimation(2, 1);
            }
        } else if (this.animator.animation == 2) {
            if (!isPlayerTouching()) {
                this.animator.setAnimation(3, 1);
            }
        } else if (this.animator.animation == 3 && this.animator.isFinished()) {
            this.animator.setAnimation(0, -1);
        }
    }

    private void updateAttackers() {
        int animation = this.animator.animation;
        // During animations 1 to 3 it hits every other overlapping actor, except those jumping, in
        // state -2 or with flag2 8. Kind 1 takes a third of the player's offsetY, kind 11 a third
        // of its own hits, and everything else 200.
        if (animation > 0 && animation < 4) {
            Character cur = Character.actors[3];
            while (cur != null) {
                final Character nx = cur.nextInList[3];
                if (cur != this && intersects(cur.computeScreenBounds(cur.bodyOffsets), computeScreenBounds(this.bodyOffsets))) {
                    if (cur.isJumpState() || cur.state == -2 || cur.hasFlag2(8)) {
                        cur = nx;
                        continue;
                    }
                    if (cur.kind == 1) {
                        cur.onMessage(this, 0, this.posX, this.posY, GameCanvas.player.offsetY / 3);
                    } else if (cur.kind == 11) {
                        cur.onMessage(this, 0, this.posX, this.posY, ((ActorEntity) cur).hits / 3);
                    } else {
                        cur.onMessage(this, 0, this.posX, this.posY, 200);
                    }
                }
                cur = nx;
            }
        }
        if (animation == 1) {
            if (this.animator.isFinished()) {
                this.animator.setAnimation(2, 1);
            }
        } else if (animation == 3 && this.animator.isFinished()) {
            this.animator.setAnimation(0, -1);
        }
    }

    private void checkRelease() {
        if (this.animator.animation == 0) {
            // In the normal layout it triggers on player contact unless player flag 0x8000000 is
            // set; in the compact layout it triggers once the player's baseY passes attributes[3].
            if ((isPlayerTouching()
                    && (GameCanvas.player.flags & 0x8000000) == 0
                    && !GameCanvas.compactLayout)
                    || (GameCanvas.compactLayout && GameCanvas.player.baseY > attributes[3])) {
                this.animator.setAnimation(1, 1);
                GameCanvas.queueSound(44);
                // The actor's energy value is handed to pollInput when the trigger fires.
                GameCanvas.pollInput(this.energy);
            }
        } else if (this.animator.animation == 1 && this.animator.isFinished()) {
            this.animator.setAnimation(2, -1);
        }
    }

    private void updateLinked() {
        if (this.animator == null) {
            return;
        }
        final Cursor animator = this.animator;
        // Keeps the animator's rotation matching this actor's angle every frame; animation 12
        // hands over to 10 once it ends.
        final int angle = this.angle;
        animator.rotation = angle;
        if (this.animator.animation == 12 && this.animator.isFinished()) {
            this.animator.setAnimation(10, -1);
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
                    // A player riding this actor, whose hostId equals this energy, has its screenY
                    // and velY zeroed when the attack ends.
                    if (GameCanvas.player.hostId == this.energy) {
                        Character player = GameCanvas.player;
                        GameCanvas.player.screenY = 0;
                        player.velY = 0;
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
                    animator.setAnimation(7, -1);
                } else {
                    animator.setAnimation(4, -1);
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
                        animator.setAnimation(8, 1);
                    } else {
                        animator.setAnimation(5, 1);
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

    private void updateMovement() {
        // dirZ is this actor's vertical offset from its home line, attributes[3] pixels, in fixed
        // point.
        this.dirZ = this.posY - (attributes[3] << Config.fixedShift);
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
                // Turns downward once it is pullDistance above home. The divisor dirX is reloaded
                // from attributes[7] at each turn.
                if (dirZ <= -pullDistance) {
                    dirX = attributes[7];
                    state = 3;
                    break;
                }
                // The step scales with frame time. With pullDistance 1000, dirX 10 and frameDelta
                // 50 it is 100 times 100, or 10000 fixed units a frame.
                int step = (GameCanvas.frameDelta << 1) * (pullDistance / dirX);
                this.posY -= step;
                // A player whose hostId matches this energy rides along by the same step.
                if (GameCanvas.player.hostId == this.energy) {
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
                if (dirZ >= pullDistance) {
                    dirX = attributes[7];
                    state = 1;
                    break;
                }
                int step = (GameCanvas.frameDelta << 1) * (pullDistance / dirX);
                this.posY += step;
                if (GameCanvas.player.hostId == this.energy) {
                    GameCanvas.player.posY += step;
                }
                break;
            }
        }
    }

    /**
     * Drives a courier around the edges of ActorEntity.bounds. It goes left, then up, then right,
     * then down to just above the target, and then left again. Near each edge it sets offsetX or
     * offsetY2 to turn. The actor is removed at once if there is no target entity.
     */
    private void updateRoaming() {
        if (GameCanvas.targetEntity == null) {
            this.deactivate(true);
            return;
        }
        Character.flagsLow = 2L;
        findTarget(20);
        if (this.state == 0) {
            if (this.velX < 0) {
                if (this.posX >> Updatable.precision < ActorEntity.bounds[0]) {
                    this.posX = ActorEntity.bounds[0] << Updatable.precision;
                    this.velX = 0;
                    this.velY = -ActorEntity.speed;
                } else if (this.posX >> Updatable.precision < ActorEntity.bounds[0] + 80) {
                    this.offsetY2 = -1800 << Updatable.precision;
                }
            }
            if (this.velY < 0) {
                // Moving up marks actionState 1, after which touching the target sets the parent's
                // actionState to 7 and removes this actor.
                this.actionState = 1;
                if (this.posY >> Updatable.precision < ActorEntity.bounds[1]) {
                    this.posY = ActorEntity.bounds[1] << Updatable.precision;
                    this.velY = 0;
                    this.velX = ActorEntity.speed;
                } else if (this.posY >> Updatable.precision < ActorEntity.bounds[1] + 80) {
                    this.offsetX = 1800 << Updatable.precision;
                }
            }
            if (this.velX > 0) {
                if (this.posX >> Updatable.precision > ActorEntity.bounds[2]) {
                    this.posX = ActorEntity.bounds[2] << Updatable.precision;
                    this.velX = 0;
                    this.velY = ActorEntity.speed;
                } else if (this.posX >> Updatable.precision > ActorEntity.bounds[2] - 80) {
                    this.offsetY2 = 1800 << Updatable.precision;
                }
            }
            if (this.velY > 0) {
                // The downward leg stops at the target's posY less bodyHeight, compared in fixed
                // point, rather than at bounds[3].
                if (this.posY > GameCanvas.targetEntity.posY - Drawable.bodyHeight) {
                    this.posY = GameCanvas.targetEntity.posY - Drawable.bodyHeight;
                    this.velY = 0;
                    this.velX = -ActorEntity.speed;
                } else if (this.posY >> Updatable.precision > ActorEntity.bounds[3] - 80) {
                    this.offsetX = -1800 << Updatable.precision;
                }
            }
            if (this.actionState == 1 && intersects(this.computeScreenBounds(this.bodyOffsets), (GameCanvas.targetEntity).computeScreenBounds((GameCanvas.targetEntity).bodyOffsets))) {
                this.parent.actionState = 7;
                this.deactivate(true);
            }
        } else if (isOffscreen(0)) {
            // Once off screen in a state other than 0, the first pass stops horizontal motion and
            // ORs bit 1 into the parent's actionState when state is 2, or bit 2 otherwise.
            if (this.actionState == 0) {
                this.velX = 0;
                this.actionState = 1;
                this.parent.actionState |= ((this.state == 2) ? 1 : 2);
            } else if (this.actionState == 1) {
                if ((this.velX < 0 && this.posX > GameCanvas.cameraX << Updatable.precision)
                        || (this.velX > 0 && this.posX < GameCanvas.cameraX << Updatable.precision)) {
                    // Only one kind-6 child is created, at the camera's right side and the
                    // parent's height; it is removed again as soon as this actor is back on
                    // screen.
                    if (this.child == null) {
                        this.child = GameCanvas.spawnEntity(6, 23, GameCanvas.cameraX + 240 << Updatable.precision, this.parent.posY);
                        (this.child).animator.setAnimation(35, -1);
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
        Character cur = Character.actors[3];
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
                        (linked.parent).posX = GameCanvas.cameraX + (linked.parent).anchorX2 << Config.fixedShift;
                        (linked.parent).posY = GameCanvas.cameraY + (linked.parent).anchorY3 << Config.fixedShift;
                    }
                    if (cur.animator.animation == 1) {
                        linked.animator.setAnimation(1, 1);
                    }
                }
                cur = nx;
            }
        }
        GameCanvas.rebuildLinks();
    }

    private void resetPosition() {
        switch (actionState) {
            case 0: {
                // In action 0 the actor is parked 320 pixels below the camera's top-left, but only
                // while gameState is -1; in any other state it stays where it is.
                if (GameCanvas.gameState == -1) {
                    (animator).x = 0;
                    (animator).y = 320;
                    posX = GameCanvas.cameraX << Config.fixedShift;
                    posY = GameCanvas.cameraY + 320 << Config.fixedShift;
                    return;
                }
                break;
            }
            case 1: {
                posX = GameCanvas.player.posX;
                // Action 1 hovers above the player's head, and ammo2 and barY hold the matching
                // screen-pixel position relative to the camera.
                posY = GameCanvas.player.posY - Drawable.bodyHeight - Drawable.markerHeight;
                ammo2 = GameCanvas.toPixels(GameCanvas.player.posX - Drawable.markerOffsetX) - 10 - GameCanvas.cameraX;
                barY = GameCanvas.toPixels(GameCanvas.player.posY - Drawable.bodyHeight) - GameCanvas.cameraY;
                break;
            }
        }
    }

    private void triggerAlarm() {
        final Cursor animator = this.animator;
        final int angle = this.angle;
        animator.rotation = angle;
        posX = GameCanvas.player.posX;
        posY = GameCanvas.player.posY;
        // When animation 22 ends, it plays 23 and sends a 100-strength message. The targets are
        // every on-screen actor other than kind 1 that still has ammo, any kind 7 with a positive
        // actionState, and any kind 28 while this actor's state is 0. When 23 ends, the actor
        // leaves and the camera is released.
        if (animator.animation == 22 && this.animator.isFinished()) {
            this.animator.setAnimation(23, 1);
            Character cur = Character.actors[3];
            while (cur != null) {
                if (!cur.isOffscreen(0) && cur.kind != 1 && cur.ammo > 0) {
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
        // A route target, found by a positive routeIndex, is pushed with routeStep. Every listed
        // actor is then tried with step -1, and any for which computeDelay returns 0, or that is
        // this actor, is skipped.
        if (this.routeIndex > 0) {
            final Character target = GameCanvas.findById(this.routeIndex);
            if (target != null) {
                final int b = this.computeDelay(target);
                if (b != 0 && target != this) {
                    this.tryPush(target, b, this.routeStep);
                }
            }
        }
        for (Character cur = Character.actors[3]; cur != null; cur = cur.nextInList[3]) {
            final int b2 = this.computeDelay(cur);
            if (b2 != 0 && cur != this) {
                this.tryPush(cur, b2, -1);
            }
        }
    }

    /**
     * Returns true when the angle lies within 30 degrees of 0 or of angle180, counted from either
     * side, and false when it lies well between them. The mask works as a modulo only when
     * fixedScale is a power of two. With fixedScale 1024 the margin n is 30 times 1024 divided by
     * 360, which is 85. angle2 takes no part in the result.
     */
    private static boolean isBlockedAngle(final int angle, final int angle2) {
        // 30 degrees expressed in the fixed angle scale
        final int n = 30 * GameCanvas.fixedScale / 360;
        final int n2;
        if ((((n2 = angle & GameCanvas.fixedScale - 1) > n && n2 < GameCanvas.angle180 - n)
                || (n2 > GameCanvas.angle180 + n && n2 < GameCanvas.angle360 - n))) {
            return false;
        }
        return true;
    }

    /**
     * Offsets of the body box from the position: [2] minus [0] is used as the width, and [3] minus
     * [1] as the height.
     */
    int[] bodyOffsets = new int[4];
    int[] boundingBox = new int[4];
    private static int[] boxCache = new int[4];
    /**
     * Energy value of the actor this one is riding; lifts and attackers compare it with their own
     * energy.
     */
    int hostId = -1;
    int routeIndex = -1;
    int routeStep;
    private static int[] cache = new int[20];
    private int attackStep = 0;
    /**
     * Links to the next actor in each list; index 3 is the one walked here.
     */
    Character[] nextInList = new Character[5];
    int kind;
    int anchorX2;
    int anchorY3;
    /**
     * Bit flags tested directly as masks, such as 0x2000000 and 0x8000000.
     */
    int flags;
    int angle;
    Cursor animator;
}
