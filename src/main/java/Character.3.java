/**
 * Holds the state of one game actor of a numeric kind and answers targeting, geometry and setup
 * queries for it. Actors are chained into five singly linked lists: the static actors array holds
 * each list's head, and nextInList[i] points to the next actor in list i. findNearest walks list 4
 * and uses angleTo and approxDistance to pick a target. prepareTurn and the transform methods
 * write the current animation frame's rectangle into caller arrays or into the shared static
 * pathBuffer, which every actor overwrites, so its contents must be read before another actor's
 * call. applyBehavior does one-time setup per kind from the attributes array, then picks an
 * animation variant and an age value.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {
    int id;
    int state;
    short[] attributes;
    int posX;
    int posY;
    int baseY;
    int layer;
    int ammo2;
    int ammo3;
    private int offsetY;
    private int timerBase;
    public int x;
    public int y;
    public int z;
    int facing = -1;
    int linkId;
    int countdown;
    int countdownStart;
    int facing2;
    private int hp;
    int priority;
    private int age;
    int cooldown;
    public int extra;
    private int aimAngle;
    public Character parent;
    /**
     * Heads of the five actor lists; an actor's successor in list i is its nextInList[i], and
     * findNearest only walks list 4.
     */
    static Character[] actors = new Character[5];
    /**
     * Bit mask over kinds below 64; findNearest accepts a candidate only if the bit for its kind
     * is set here.
     */
    public static long flagsLow = 0L;
    private static long flagsHigh = 0L;
    public int action = 0;
    /**
     * Eight digit slots filled by applyBehavior: hex nibbles for kind 33 and decimal digits for
     * kind 37, least significant first.
     */
    public int[] digits = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Shared scratch rectangle written by prepareTurn and applyFrame; every actor reuses it, so a
     * result is only good until the next call.
     */
    static int[] pathBuffer = new int[4];
    /**
     * Absolute rectangle as left, top, right, bottom in fixed point, built by applyBehavior for
     * kinds 16 and 33.
     */
    public int[] corners = {0, 0, 0, 0};
    private int angle2;
    Tracker hitCounter;
    static Tracker staticTracker;
    static Tracker spareTracker;
    public int ammo;
    public int hits;
    private int stunTimer;
    private int attackTimer;
    private static int lastAction = 0;
    private static int[] dirSinTable = {-128, -128, 128, 128};
    private static Character focusSprite;
    private static int[] pathBuffer2;
    int[] bodyOffsets = new int[4];
    /**
     * angleTo uses entries 1 and 3 as the top and bottom edges of the box.
     */
    int[] boundingBox = new int[4];
    static int[] bestBounds = new int[4];
    private static int[] boxCache = new int[4];
    int[] rangeBounds = new int[4];
    int sortOrder;
    private static int[] cache = new int[20];
    public static Character activeCharacter = null;
    private static int[] speedTable = {160, 120, 80, 50, 40};
    /**
     * Successor of this actor in each of the five lists headed by actors; null ends a list.
     */
    Character[] nextInList = new Character[5];
    private byte layerMask = 0;
    int kind;
    int fadeAlpha;
    /**
     * For kind 3 subtype 2: slots 0 and 1 hold the id and segment index of a blocked segment,
     * slots 2 and 3 the id and segment of a free one, slots 4 and 5 its point, and slot 6 a y
     * bound.
     */
    int[] pathLinks;
    /**
     * Variant index chosen in applyBehavior from Game.state and copied into animator.variant.
     */
    int angle;
    Cursor animator;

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
     * Keeps v when (facing + Game.angle360) % Game.angle180 is at most Game.angle90, otherwise
     * negates it. Adding angle360 keeps the dividend non-negative for the default facing of -1,
     * which becomes angle360 - 1.
     */
    public final int applySign(int v) {
        if ((this.facing + Game.angle360) % Game.angle180 <= Game.angle90) {
            return v;
        }
        return -v;
    }

    /**
     * Scans list 4 and returns the accepted candidate closest to Game.cameraTarget, not to this
     * actor. It returns null when the list is empty or nothing passes the filters. Candidates in
     * state 20 are skipped, and for a kind 1 searcher the aim cone, visibility, walk state and
     * per-kind exclusions must also pass.
     */
    public final Character findNearest() {
        Character best = null;
        Character cur = actors[4];
        int bestDist = 0;
        while (cur != null) {
            if (cur.state != 20) {
                if ((cur.kind < 64 && (1L << cur.kind & flagsLow) != 0)
                		|| (cur.kind >= 64 && (1L << (cur.kind - 64) & 0) != 0)) {
                    if (this.kind == 1) {
                        // Saves the angle in aimAngle as a side effect, and the cone test below
                        // reads it.
                        this.aimAngle = this.angleTo(cur);
                        if (this.kind == 1 && Game.player.improveBounds() && this.extra != -1) {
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
                    // on whether the player sees the target or Game.confirmed is set.
                    if (this.kind == 1 && Game.player.isTargetVisible()) {
                        dist = approxDistance(Game.cameraTarget.posX - cur.posX,
                                Game.cameraTarget.posY + Drawable.aimOffset - cur.posY);
                    } else if (this.kind == 1 && Game.confirmed) {
                        dist = approxDistance(Game.cameraTarget.posX - cur.posX,
                                Game.cameraTarget.posY - Drawable.aimOffset - cur.posY);
                    } else {
                        dist = approxDistance(Game.cameraTarget.posX - cur.posX,
                                Game.cameraTarget.posY - cur.posY);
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
                        Character c2 = cur;
                        // Per-kind exclusions, each tied to that kind's action, state, parent or
                        // attribute value.
                        if (cur.kind == 11 && Game.bossActor != null && Game.bossActor.improveBounds()
                                || c2.kind == 33 && (c2.action == 3 || c2.action == 2)
                                || c2.kind == 33 && c2.parent == null && c2.action != 4
                                || c2.kind == 8 && c2.attributes[8] == 1
                                || c2.kind == 41 && c2.attributes[7] == 1
                                || c2.kind == 13 && c2.attributes[12] == -1
                                || c2.kind == 28 && c2.state == 4) {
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
     * point in ammo2 and ammo3. A null target returns 0 and leaves those fields untouched.
     */
    public final int angleTo(Character target) {
        if (target == null) {
            return 0;
        }
        // The addition is done before the shift, so this is the midpoint of the box's top and
        // bottom edges.
        int targetY = target.boundingBox[1] + target.boundingBox[3] >> 1;
        int yOffset = Drawable.aimHeight;
        if (Game.player.isWalkingState()) {
            yOffset = Drawable.aimHeight >> 1;
        } else if (Game.player.isRunningState() || Game.player.isRunningState2()) {
            yOffset = Drawable.aimHeight << 1;
        }
        // With attributes[7] set to 1 the reference point is raised by twice aimHeight, whatever
        // the movement state.
        if (this.attributes[7] == 1) {
            yOffset = -(Drawable.aimHeight << 1);
        }
        int playerY = this.boundingBox[1] + yOffset;
        if (target.kind == 33) {
            targetY = target.boundingBox[1];
        }
        // The multiply happens before the shift, scaling angleOf's result to the degree values the
        // comparisons below use.
        int angle2 = Game.angleOf(target.posX - this.posX, playerY - targetY) * 360 >> Config.distanceShift;
        // While moving, angles strictly between 0 and 45 snap to 0 and those between 135 and 180
        // snap to 180, so 30 becomes 0.
        if (this.attributes[7] == 0 && (Game.player.isWalkingState() || Game.player.isRunningState() || Game.player.isRunningState2())) {
            if (angle2 < 45 && angle2 > 0) {
                angle2 = 0;
            } else if (angle2 > 135 && angle2 < 180) {
                angle2 = 180;
            }
        }
        // In state 113, angles from 215 to 224 become 225 and those from 316 to 330 become 315.
        if (this.state == 113) {
            if (angle2 >= 215 && angle2 < 225) {
                angle2 = 225;
            } else if (angle2 > 315 && angle2 <= 330) {
                angle2 = 315;
            }
        }
        this.ammo2 = target.posX;
        this.ammo3 = targetY;
        return angle2;
    }

    /**
     * Fills the shared pathBuffer with this actor's frame rectangle, then empties it if it has no
     * area. Kind 49 reads its parent, so it needs a non-null parent.
     */
    void prepareTurn() {
        if (pathBuffer == null) {
            pathBuffer = new int[4];
        }
        switch (this.kind) {
            case 49:
                if (this.parent.kind == 1) {
                    transformCopy(pathBuffer);
                    transformBounds(pathBuffer);
                } else {
                    this.applyFrame();
                }
                break;
            default:
                this.applyFrame();
                break;
        }
        // A box with zero width or height is set to all zeros, so callers see a single empty form.
        if (pathBuffer[0] == pathBuffer[2]
                || pathBuffer[1] == pathBuffer[3]) {
            pathBuffer[3] = 0;
            pathBuffer[2] = 0;
            pathBuffer[1] = 0;
            pathBuffer[0] = 0;
        }
    }

    /**
     * When there is no animator or the sprite has no frames, pathBuffer keeps whatever the last
     * caller left in it.
     */
    private void applyFrame() {
        if (this.animator == null || this.animator.sprite.frames == null) {
            return;
        }
        this.transformBounds(transformAt(pathBuffer, 0));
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
                this.animator.sprite.drawFrame(ret, this.animator.frame, this.animator.blendFrame, 0, 0, this.animator.transform);
            } else if (this.animator.frame >= 0) {
                this.animator.sprite.drawFrameClipped(ret, this.animator.frame, 0, 0, this.animator.transform);
            } else if (this.animator.blendFrame >= 0) {
                this.animator.sprite.drawFrame(ret, this.animator.blendFrame, 0, 0, this.animator.transform);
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
     * Works like transformAt with radius 0, but uses computeFrameClipped and other drawFrame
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
                this.animator.sprite.drawFrame(this.animator.frame, this.animator.blendFrame, 0, out, this.animator.transform);
            } else if (this.animator.frame >= 0) {
                this.animator.sprite.drawFrameClipped(out, this.animator.frame, 0, 0, this.animator.transform);
            } else if (this.animator.blendFrame >= 0) {
                this.animator.sprite.drawFrame(out, this.animator.blendFrame, 0, 0, this.animator.transform);
            }
            for (int i = 0; i < 4; ++i) {
                out[i] = out[i] << Config.fixedShift;
            }
        }
        return out;
    }

    // Each group is a bit mask over kinds; kinds from 64 up use the mask shifted down by 64.
    public final boolean hasFlag(int group) {
        long depends = 0;
        switch (group) {
            case 0:
                depends = 8623652992L;
                break;
            case 1:
                depends = 15122579857536L;
                break;
            case 2:
                depends = 9570157831815298L;
                break;
            case 3:
                depends = 33767424L;
                break;
            case 4:
                depends = 307089199641722882L;
                break;
            default:
                break;
        }
        // Tests the bit numbered by kind, so kind 5 checks bit 5 of the group's mask. An unknown
        // group has mask 0 and always gives false.
        return this.kind < 64 ? (1L << this.kind & depends) != 0 : (1L << (this.kind - 64) & depends) != 0;
    }

    /**
     * One-time setup driven by kind and attributes. Group flags are set first, priority defaults
     * to 50, and the kind switch may then change flags, priority and fields. After that come the
     * animator variant, the age lookup and updateClip.
     */
    public final void applyBehavior() {
        if (this.hasFlag(0)) {
            this.setFlag(4096);
        }
        if (this.hasFlag(2)) {
            this.setFlag(1024);
        }
        // Kind 13 with attributes[12] of -1 never gets this flag, and findNearest also excludes
        // that form.
        if (this.hasFlag(1) && (this.kind != 13 || this.attributes[12] != -1)) {
            this.setFlag(16384);
        }
        this.priority = 50;
        switch (this.kind) {
            case 3:
                // For kind 3, attributes[8] selects the subtype; values 5, 2, 10 and 9 are
                // handled.
                if (this.attributes[8] == 5) {
                    this.pathLinks = new int[5];
                    this.pushNearbyTargets();
                    break;
                }
                if (this.attributes[8] == 2) {
                    this.pathLinks = new int[7];
                    this.updateClip();
                    Character spr = actors[1];
                    int upperY = 0;
                    int lowerY = 0;
                    // Scans list 1 for kind 2 actors passing hasFlag2(2), whose path is the level
                    // data indexed by their attributes[7].
                    for (; spr != null; spr = spr.nextInList[1]) {
                        if (spr.kind == 2 && spr.hasFlag2(2)) {
                            short pathIdx = spr.attributes[7];
                            int[] points;
                            // A path with fewer than two points ends the whole scan, not just this
                            // actor's path.
                            if ((points = Game.levelData[pathIdx]).length < 4) {
                                break;
                            }
                            int pathFlags = Game.digitsOf[pathIdx];
                            // Points are stored as x, y pairs offset from the owner's position, so
                            // idx >> 1 is the point index.
                            for (int idx = 0; idx < points.length; idx += 2) {
                                int px = points[idx] + spr.posX;
                                int py = points[idx + 1] + spr.posY;
                                // Only points inside this actor's screen bounds count, and only
                                // for paths whose 0x200 flag is clear.
                                if ((pathFlags & 0x200) == 0 && contains(px, py, this.computeScreenBounds(this.bodyOffsets))) {
                                    if (idx != points.length - 2) {
                                        // (2*idx + 2) >> 2 equals idx / 2 for even idx, the
                                        // segment starting at this point; idx 4 gives 10 >> 2 = 2.
                                        if (isBlockedAngle(Game.segmentCodes[spr.attributes[7]][idx + idx + 2 >> 2] & (Game.codeRange - 1), 30)) {
                                            this.pathLinks[0] = spr.id;
                                            this.pathLinks[1] = idx >> 1;
                                        } else {
                                            this.pathLinks[2] = spr.id;
                                            this.pathLinks[3] = idx >> 1;
                                            this.pathLinks[4] = px;
                                            this.pathLinks[5] = py;
                                            if ((pathFlags & 0x8000) != 0) {
                                                if (idx + 3 < points.length) {
                                                    upperY = points[idx + 3] + spr.posY;
                                                }
                                                if (idx - 1 >= 0) {
                                                    lowerY = points[idx - 1] + spr.posY;
                                                }
                                                // Stores the larger y of the neighbouring points on
                                                // either side.
                                                this.pathLinks[6] = Math.max(upperY, lowerY);
                                            }
                                        }
                                    }
                                    if (idx != 0) {
                                        // (2*idx - 2) >> 2 gives the segment ending at this point;
                                        // idx 4 gives 6 >> 2 = 1.
                                        if (isBlockedAngle(Game.segmentCodes[spr.attributes[7]][idx + idx - 2 >> 2] & (Game.codeRange - 1), 30)) {
                                            this.pathLinks[0] = spr.id;
                                            this.pathLinks[1] = idx - 2 >> 1;
                                        } else {
                                            this.pathLinks[2] = spr.id;
                                            this.pathLinks[3] = idx - 2 >> 1;
                                            this.pathLinks[4] = px;
                                            this.pathLinks[5] = py;
                                            if ((pathFlags & 0x8000) != 0) {
                                                if (idx + 3 < points.length) {
                                                    upperY = points[idx + 3] + spr.posY;
                                                }
                                                if (idx - 1 >= 0) {
                                                    lowerY = points[idx - 1] + spr.posY;
                                                }
                                                this.pathLinks[6] = Math.max(upperY, lowerY);
                                            }
                                        }
                                    }
                                    // An id of 0 counts as empty. Once both slots are filled, only
                                    // this path's point loop stops, and later paths can still
                                    // overwrite them.
                                    if (this.pathLinks[0] != 0 && this.pathLinks[2] != 0) {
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
                if (Game.score != 18) {
                    if (Game.score != 16) {
                        // transitionTime works out to 5 - hairStyle, so hairStyle 1 gives 4.
                        Camera.transitionTime = 4 - (Game.hairStyle - 1);
                    }
                    Camera.fadeAlpha = Game.hairStyle == 1 ? 1500 : 1000;
                    this.cooldown = Game.frameHeight;
                    Game.player.stunTimer = 100;
                }
                if (this.kind == 1) {
                    // These timers are set on Game.player, not this actor. The chained assignment
                    // makes offsetY and stunTimer equal to timerBase, which is 100 + zoomLevel *
                    // 30 when attributes[7] is not 1; zoom 2 gives 160.
                    if (this.attributes[7] == 1) {
                        Game.player.timerBase = 100;
                        Game.player.stunTimer = (Game.player.offsetY = Game.player.timerBase);
                    } else {
                        Game.player.timerBase = 100 + Camera.zoomLevel * 30;
                        Game.player.stunTimer = (Game.player.offsetY = Game.player.timerBase);
                    }
                }
                if (Game.startFlag) {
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
                    this.ammo = this.attributes[7];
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
                this.ammo = this.attributes[8];
                // Keeps the starting countdown so it is still known after countdown changes.
                this.countdownStart = this.countdown;
                break;
            case 8:
                this.priority = 50;
                this.hits = this.attributes[9];
                this.ammo = this.attributes[10];
                break;
            case 59:
                this.priority = 59;
                if (this.animator != null) {
                    this.animator.setLoop(22, 1);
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
                    this.linkId = this.attributes[5];
                }
                this.priority = 1;
                break;
            case 38:
                this.setFlag(262144);
                break;
            case 32:
                this.setFlag(262144);
                this.action = this.attributes[8];
                this.ammo = this.attributes[7];
                this.hits = this.attributes[9];
                if (this.animator != null && this.action == 1) {
                    this.animator.setLoop(7, -1);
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
                this.ammo = this.attributes[7];
                break;
            case 19:
                this.priority = 100;
                break;
            case 24:
                this.hits = this.attributes[8];
                this.ammo = this.attributes[9];
                this.stunTimer = this.attributes[10];
                if (this.attributes[11] > 0) {
                    // When attributes[11] is positive, attackTimer starts at three frames' worth
                    // of Game.frameDelta.
                    this.attackTimer = Game.frameDelta * 3;
                    break;
                }
                break;
        }
        if (this.animator != null) {
            // Chooses the variant index from Game.state for each kind. Kind 34 keeps its previous
            // angle when neither of its conditions holds, and kind 23 reads hitCounter, so that
            // must be set.
            switch (this.kind) {
                case 8:
                    if (Game.state == -1) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 9:
                    if (Game.state == 4) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 23:
                    this.hitCounter.track(28, this.animator.frame, 10000, 0);
                    break;
                case 25:
                    if (Game.state == 6) {
                        this.angle = 5;
                    } else if (Game.state == -1) {
                        this.angle = 4;
                    } else if (Game.state == 4) {
                        this.angle = 3;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 33:
                    if (Game.state == 6) {
                        this.angle = 4;
                    } else if (Game.state == 4) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 34:
                    if (Game.state == 6) {
                        this.angle = 2;
                        this.animator.variant = 2;
                    } else if (Game.bloodEnabled) {
                        this.angle = 1;
                        this.animator.variant = 1;
                    }
                    if (Game.bloodEnabled && this.attributes[6] >= 4) {
                        this.animator.setLoop(-1, -1);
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
                    if (Game.state == 6) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 14:
                    if (Game.state == 6 || Game.state == -1) {
                        this.angle = 1;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 16:
                    if (Game.state == 6) {
                        this.angle = 2;
                    } else {
                        this.angle = 0;
                    }
                    break;
                case 41:
                    if (Game.state == -1) {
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
            // Restarts the animation, applies the chosen variant, reports the kind through onInput
            // and reapplies the current state through setAction, in that order.
            this.animator.setAnimation(0);
            this.animator.timer = 0;
            this.animator.variant = this.angle;
            onInput(3, this.kind);
            this.setAction(this.state);
        }
        this.age = 50;
        int i;
        // Roles.table holds flat kind, value pairs; the first pair matching kind sets age,
        // otherwise it stays 50. A table starting 5, 80 gives kind 5 an age of 80.
        for (int len = Roles.table.length, it = i = 0; it < len; it = (i += 2)) {
            if (Roles.table[it] == this.kind) {
                this.age = Roles.table[it + 1];
                break;
            }
        }
        // Runs after all per-kind setup, so it sees the final fields and flags.
        this.updateClip();
    }
}
