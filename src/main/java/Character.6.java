/**
 * Character keeps per-actor position, motion, body offsets and boxes, and fits actors against
 * platforms (kind 2 actors) whose outlines come from GameCanvas.levelData, indexed by
 * attributes[7]. resolveCollisions walks the static contacts table: segment contacts go through
 * slideAlong and then tryPush, and box contacts are pushed out along one axis. slideAlong tests
 * each body corner's motion against one segment and moves the actor onto it; launchAt, bounceOff
 * and tryFollowTarget all attach through it or placeAt. tryFollowTarget moves from segment to
 * segment of a route, using findPivot to cross to another platform. The static scratch fields
 * (curPlatform, curPoints, segX1 and the rest, pivotPlatform, pivotStep) are shared by these two
 * methods, and bestBounds is shared by all actors.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {

    /**
     * When a platform is passed to placeAt, its energy is the value given, and findPivot compares
     * excludeId against it, so for platforms it acts as an identifier.
     */
    int energy;
    int state;
    /**
     * Element 7 indexes GameCanvas.levelData, counters and collisionMap, which give the outline,
     * the shape flags and one angle per segment.
     */
    short[] attributes;
    int posX;
    int posY;
    int baseY;
    int animTimer = -1;
    int frameCount;
    int layer;
    int ammo2;
    int barY;
    int screenX1;
    public int screenX;
    public int screenY;
    public int velX;
    public int velY;
    public int offsetX;
    public int anchorX;
    public int anchorY2;
    private int groupFlags = -1;
    int groupId = -1;
    /**
     * slideAlong sets this to the angle of the segment last landed on, and applyDrift reads it
     * through tanFixed; it is -1 until then.
     */
    int facing = -1;
    int actionState;
    int hits;
    int bounceCount;
    public int extra;
    /**
     * Heads of five singly linked lists, each chained through nextInList at the same index; list 1
     * is scanned for platforms and list 3 by clearIfNoneLeft.
     */
    static Character[] actors;
    private static long lastTick;
    public int digits[] = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    static Tracker fontSmall;
    static Tracker fontLarge;
    private static int modeWalk;
    /**
     * Indexed by slideAlong's corner 0 to 3: +128 for the left-edge corners 0 and 2 and -128 for
     * the right-edge corners 1 and 3.
     */
    private static int sideOffsetX[] = new int[] {
        128, -128, 128, -128
    };
    /**
     * Indexed by corner: the bottom corners 0 and 1 get -128 and the top corners 2 and 3 get +128,
     * which keeps the corner off the segment on the side it came from.
     */
    private static int sideOffsetY[] = new int[] {
        -128, -128, 128, 128
    };
    /**
     * Indexed by sideX or sideY in resolveCollisions (0 left, 1 top, 2 right, 3 bottom): +1 for
     * the minimum sides and -1 for the maximum sides, so a push leaves a gap of one unit.
     */
    private static final short[] edgeBias = new short[] {
        1, 1, -1, -1
    };
    /**
     * findPivot overwrites curPlatform, curShape, curPoints, curIndex, segX1 and segY1, so
     * tryFollowTarget reads its own values before it calls findPivot.
     */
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
    /**
     * Offsets from posX/posY to the body edges, in the order left, top, right, bottom; boundingBox
     * holds the absolute box in the same order, with 0 and 1 as minima and 2 and 3 as maxima.
     */
    int bodyOffsets[] = new int[4];
    int boundingBox[] = new int[4];
    static int[] bestBounds = new int[4];
    int rangeBounds[] = new int[4];
    private int lastDelay;
    /**
     * Platform id for route following; a negative value makes tryFollowTarget return false at once
     * and lets slideAlong pass through 0x10 shapes when moving up.
     */
    int targetIndex = -1;
    /**
     * Segment of the target platform now being followed; segment n spans points n and n+1.
     */
    int routeStep;
    // each entry: actor id above bit 17, contact flags in the low 20 bits
    private static int contacts[] = new int[20];
    /**
     * Number of valid contacts entries; resolveCollisions reads indices 0 to nextSpriteSlot - 1.
     */
    private static int nextSpriteSlot = 0;
    /**
     * improveBounds stops growing bestBounds once this exceeds 4.
     */
    static int frameCounter;
    Character nextInList[] = new Character[5];
    int kind;
    int animTable[];

    private void pushNearbyTargets() {
        updateClip();
        for (Character s = actors[1]; s != null; s = s.nextInList[1]) {
            if (s.kind != 2) {
                continue;
            }
            short shape = s.attributes[7];
            int bounds[];
            if ((bounds = GameCanvas.levelData[shape]).length < 4)
                return;
            int flags;
            if (((flags = GameCanvas.counters[shape]) & 0x60) != 0) {
                // Each pair is one outline vertex relative to the platform's position; only the
                // first vertex found inside this actor's screen bounds is recorded.
                for (int j = 0; j < bounds.length; j += 2) {
                    if (isPointBlocked(bounds[j] + s.posX, bounds[j + 1] + s.posY, computeScreenBounds(bodyOffsets))) {
                        if ((flags & 0x20) != 0) {
                            animTable[0] = s.energy;
                            // Stores the segment before the touched vertex, clamped at 0: j = 6 is
                            // vertex 3 and is stored as 2, while j = 0 stays 0.
                            animTable[1] = Math.max(0, (j >> 1) - 1);
                            s.clearFlag(131072);
                        } else {
                            animTable[2] = s.energy;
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
        int baseFlags;
        int flags;

        // & binds tighter than |, so this is 65536 joined with the shape's counter bits, low four
        // bits cleared; 8 is then added for placeAt.
        baseFlags = 65536 | GameCanvas.counters[shape] & 0xfffffff0;
        flags = baseFlags | 8;
        placeAt(s.energy, flags, segment);
        // Lifts the start by 40 units and lengthens the vertical motion by 80, with no sideways
        // motion, so slideAlong's probe spans 40 on either side of the old position; with
        // scaleShift 0, y 1000 and screenY 0 it runs from 960 to 1040.
        posY -= 40 << Config.scaleShift;
        screenX = 0;
        screenY += 80 << Config.scaleShift;
        refresh();
        slideAlong(this, s, segment);
        updatePosition();
    }

    public final void bounceOff(int id, int segment, boolean toRight) {
        Character s;
        if ((s = findById(id, 1)) == null)
            return;
        short shape = s.attributes[7];
        int baseFlags;
        int flags;
        int shapeFlags;
        shapeFlags = GameCanvas.counters[shape];
        baseFlags = 65536 | shapeFlags & 0xfffffff0;
        flags = baseFlags | 8;
        // Only shapes whose counter has bit 0x8000 take this placement; the others return before
        // anything changes.
        if ((shapeFlags & 0x8000) == 0)
            return;
        placeAt(s.energy, flags, segment);
        screenY = 0;
        refresh();
        // Puts the body beside the platform's origin, its left extent to the right or its right
        // extent to the left; the absolute values make the sign stored in bodyOffsets irrelevant.
        if (toRight)
            posX = s.posX + Math.abs(bodyOffsets[0]);
        else
            posX = s.posX - Math.abs(bodyOffsets[2]);
        // A non-zero player anchorX, which slideAlong sets to the smaller absolute y of a steep
        // segment's endpoints, places the body's top edge at that height.
        if (GameCanvas.player.anchorX != 0)
            posY = GameCanvas.player.anchorX - bodyOffsets[1];
        updatePosition();
    }

    /**
     * Returns 10 or 15 when this is kind 1 and s has flag2 16384, also storing it in s.lastDelay;
     * returns 13 when this has flag2 1024 and s is kind 2; otherwise returns 0.
     */
    private int computeDelay(Character s) {
        if (kind == 1 && s.hasFlag2(16384)) {
            if (s.kind == 32)
                s.lastDelay = 10;
            else
                s.lastDelay = 15;
            return s.lastDelay;
        }
        if (hasFlag2(1024) && s.kind == 2)
            return 13;
        return 0;
    }

    /**
     * Lands on a segment of s1 when the box's bottom edge crosses it while moving down. s is moved
     * by moveAndCollide and placeAt, while screenY and refresh act on this; resolveCollisions
     * passes this for both. Returns true whenever a segment endpoint lies inside the box, whatever
     * moveAndCollide reports.
     */
    public boolean tryPush(Character s, Character s1, int segment) {
        boolean pushed = false;
        short shape = s1.attributes[7];
        int bounds[];
        if ((bounds = GameCanvas.levelData[shape]).length < 4)
            return false;
        int shapeFlags = GameCanvas.counters[shape];
        int baseFlags = 65536 | shapeFlags & 0xfffffff0;
        // Segment n uses points n and n+1, so its four ints start at index 2n.
        int k = segment << 1;
        int x1 = bounds[k];
        int y1 = bounds[k + 1];
        int x2 = bounds[k + 2];
        int y2 = bounds[k + 3];
        int startY = s.posY;
        int falling = 0;
        int hitY = 0;
        int hit = 0;
        int bottom = 0;
        int left = boundingBox[0];
        int right = boundingBox[2];
        // Only downward motion is tested, and the probe is then the box's bottom edge: a
        // horizontal line from left to right at boundingBox[3].
        if (screenY > 0) {
            startY = bottom = boundingBox[3];
            falling = 1;
        }
        // (k + k + 2) >> 2 gives back the segment number: segment 3 has k = 6 and (6 + 6 + 2) >> 2
        // = 3. Masking with fixedScale - 1 wraps the angle into one turn when fixedScale is a
        // power of two.
        int angle = GameCanvas.collisionMap[s1.attributes[7]][(k + k + 2) >> 2] & GameCanvas.fixedScale - 1;
        // 20 degrees in fixed units; if fixedScale were 1024, this would be 20480 / 360 = 56 after
        // truncation.
        int tolerance = 20 * GameCanvas.fixedScale / 360;
        // near-vertical segments cannot be landed on
        if (angle > GameCanvas.angle90 - tolerance && angle < GameCanvas.angle90 + tolerance) {
            falling = 0;
        } else if (angle > GameCanvas.angle270 - tolerance && angle < GameCanvas.angle270 + tolerance) {
            falling = 0;
        }
        // Shapes with bit 0x100 are never landed on here, whatever their slope.
        if ((shapeFlags & 0x100) != 0)
            falling = 0;
        int crossing;
        if (falling != 0 && (crossing = GameCanvas.segmentsIntersect(x1 + s1.posX, y1 + s1.posY, x2 + s1.posX, y2 + s1.posY, left, startY, right, bottom)) == 1) {
            // The height of the first endpoint found inside the box becomes the landing height; if
            // neither endpoint is inside, nothing moves.
            if (isPointBlocked(x1 + s1.posX, y1 + s1.posY, boundingBox)) {
                hitY = y1 + s1.posY;
                hit = 1;
            } else if (isPointBlocked(x2 + s1.posX, y2 + s1.posY, boundingBox)) {
                hitY = y2 + s1.posY;
                hit = 1;
            }
            if (hit != 0) {
                int flags = baseFlags | 8;
                int result = s.moveAndCollide(s1, 5, flags, x2 - x1, y2 - y1, true);
                // Shifts this frame's vertical motion by the gap between that endpoint and the box
                // bottom: a bottom of 500 and an endpoint at 480 reduce screenY by 20.
                screenY += hitY - startY;
                refresh();
                // A result of 5 from moveAndCollide skips attaching s to the segment.
                if (result != 5)
                    s.placeAt(s1.energy, flags, segment);
                pushed = true;
            }
        }
        return pushed;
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
            for (; j >= 0 && j < nextSpriteSlot; j += step) {
                int id = contacts[j] >> 17;
                int contactFlags = contacts[j] & 0xfffff;
                Character s;
                if ((s = GameCanvas.findActor(id)) == null)
                    continue;
                boolean overlap;
                if (overlap = boxesOverlap(boundingBox, s.boundingBox)) {
                    if ((contactFlags & 0x10000) != 0) {
                        // The low five bits give the segment number, from 0 to 31.
                        int segment = contacts[j] & 0x1f;
                        // Segment contacts are handled by sliding and then landing; the box push
                        // below never applies to them.
                        slideAlong(this, s, segment);
                        tryPush(this, s, segment);
                        continue;
                    }
                    // Of the remaining contacts, only those with bit 0x2000 are pushed out.
                    if ((contactFlags & 0x2000) == 0)
                        continue;
                    int flags = contactFlags;
                    Character other = s;
                    Character self = this;
                    int dx = self.screenX - other.screenX;
                    int dy = self.screenY - other.screenY;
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
                        pushY = (other.boundingBox[4 - sideY] - (self.posY + self.bodyOffsets[sideY])) + edgeBias[sideY];
                        // Accepted when the push is no larger than the relative motion or the
                        // other's own motion, and when this actor moves down, the other's maximum
                        // y is not past this actor's minimum y, the overshoot is at most 1000
                        // against any kind but 32, or groupId is 103.
                        if ((Math.abs(dy) >= Math.abs(pushY) || Math.abs(other.screenY) >= Math.abs(pushY))
                                && (self.screenY >= 0 || other.boundingBox[3] <= self.boundingBox[1] || Math.abs(dy) - Math.abs(pushY) <= 1000 && other.kind != 32 || self.groupId == 103)) {
                            // 514 is 0x200 | 2 and 1032 is 0x400 | 8.
                            if (dy >= 0)
                                allowed = 514;
                            else
                                allowed = 1032;
                        }
                    }
                    if (dx != 0 && (flags & 5 | 0x1800) != 0) {
                        pushX = (other.boundingBox[2 - sideX] - (self.posX + self.bodyOffsets[sideX])) + edgeBias[sideX];
                        boolean blockX = false;
                        // A push larger than both motions blocks only when no vertical push was
                        // accepted and the posX difference has the push's sign, as sameSign
                        // reports; any other case always blocks.
                        if (Math.abs(dx) < Math.abs(pushX) && Math.abs(other.screenX) < Math.abs(pushX)) {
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
                    int newX = self.screenX;
                    int newY = self.screenY;
                    if ((flags & 0xa) != 0)
                        newY = pushY;
                    else if ((flags & 5) != 0)
                        newX = pushX;
                    self.moveTo(newX, newY, false);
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
                    if ((result = self.moveAndCollide(other, 1, 0x2000 | flags, 0, 0, true)) != 4) {
                        self.screenX = newX;
                        self.screenY = newY;
                        if (other.kind == 38)
                            self.velY = GameCanvas.divFixed(self.screenY, GameCanvas.frameSteps);
                        if (result != 3 && (flags & 8) != 0)
                            self.setSpeedY(0);
                        if ((flags & 2) != 0) {
                            self.setFlag(8192);
                            self.refresh();
                        }
                        self.placeAt(other.energy, 0x2000 | flags, 0);
                    }
                    self.refresh();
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
        if ((bounds = GameCanvas.levelData[shape]).length < 4)
            return false;
        int shapeFlags = GameCanvas.counters[shape];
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
        for (relY = screenY - s1.screenY, corner = 0; corner < 4; corner++) {
            boolean vertical = (corner >= 2);
            boolean horizontal = !vertical;
            steep = false;
            // Corner bit 0 picks the x edge (0 left, 2 right) and bit 1 picks the y edge (3
            // bottom, 1 top): corner 0 is bottom-left, 1 bottom-right, 2 top-left and 3 top-right.
            int xIndex = (corner & 1) << 1;
            int yIndex = 3 - (corner & 2);
            boolean leftEdge = (xIndex == 0);
            boolean rightEdge = !leftEdge;
            // Top corners are not tested against shapes with bit 0x10.
            if (!vertical || (shapeFlags & 0x10) == 0) {
                int fromX = s.posX + s.bodyOffsets[xIndex];
                int fromY = s.posY + s.bodyOffsets[yIndex];
                int toX = fromX + s.screenX;
                int toY = fromY + s.screenY;
                boolean moving = !(s1.screenX == 0 && s1.screenY == 0);
                // When the platform itself moves, the probe starts where the corner would be after
                // the platform's motion.
                if (moving) {
                    fromX += s1.screenX;
                    fromY += s1.screenY;
                }
                int crossing;
                if ((crossing = GameCanvas.segmentsIntersect(x1 + s1.posX, y1 + s1.posY, x2 + s1.posX, y2 + s1.posY, fromX, fromY, toX, toY)) == 1) {
                    int angle = GameCanvas.collisionMap[s1.attributes[7]][(k + k + 2) >> 2] & GameCanvas.fixedScale - 1;
                    int tolerance = 20 * GameCanvas.fixedScale / 360;
                    // Top corners count anything within 40 degrees of vertical as steep; bottom
                    // corners only within 20.
                    if (vertical)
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
                        int depth = (fromY + s.screenY) - GameCanvas.intersectY;
                        int slope = computeSlopeAngle(angle, 0, depth);
                        // Bit 1 or 4 marks the touched side, relative to the orientation isFlipped
                        // reports.
                        if (s.isFlipped() ? rightEdge : leftEdge) {
                            flags |= 1;
                        } else {
                            flags |= 4;
                        }
                        s.refresh();
                        // Result 6 sets the corner a fixed 256 units along the slope; 7 does the
                        // depth-based move only while this actor's velX points toward that edge; 4
                        // keeps the motion as it was; any other result moves by depth. Each moving
                        // case adds sideOffsetX[corner].
                        if ((result = s.moveAndCollide(s1, 5, flags, x2 - x1, y2 - y1, true)) == 6) {
                            s.screenX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(256, GameCanvas.sinFixed(slope));
                            s.screenY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(256, GameCanvas.sinFixed(GameCanvas.angle90 - slope));
                            s.screenX += sideOffsetX[corner];

                        } else if (result == 7) {
                            if ((rightEdge && velX > 0) || (leftEdge && velX < 0)) {
                                if (s.kind == 1 && result == 7) {
                                    // For kind 1, the segment's absolute y span goes to the
                                    // player's anchorX (smaller) and anchorY2 (larger). Message 40
                                    // is sent when rangeBounds[1] reaches anchorX and velX is
                                    // negative while flipped or positive while not.
                                    int absTop = Math.abs(s1.posY + y1);
                                    int absBottom = Math.abs(s1.posY + y2);
                                    if (s.kind == 1) {
                                        GameCanvas.player.anchorX = Math.min(absTop, absBottom);
                                        GameCanvas.player.anchorY2 = Math.max(absTop, absBottom);
                                        if (rangeBounds[1] >= GameCanvas.player.anchorX && ((GameCanvas.player.isFlipped() && GameCanvas.player.velX < 0) || (!GameCanvas.player.isFlipped() && GameCanvas.player.velX > 0)))
                                            GameCanvas.player.onMessage(this, 40, 0, rangeBounds[1], 0);
                                    }
                                }
                                s.screenX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(depth, GameCanvas.sinFixed(slope));
                                s.screenY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(depth, GameCanvas.sinFixed(GameCanvas.angle90 - slope));
                                s.screenX += sideOffsetX[corner];

                            }
                        } else if (result == 4) {
                            // intentionally left without mutation

                        } else {
                            s.screenX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(depth, GameCanvas.sinFixed(slope));
                            s.screenY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(depth, GameCanvas.sinFixed(GameCanvas.angle90 - slope));
                            s.screenX += sideOffsetX[corner];

                        }
                        // Every steep crossing sends message 43 and tries to grow bestBounds,
                        // whatever the result.
                        onMessage(this, 43, 0, 0, 0);
                        improveBounds();
                    } else {
                        // On 0x10 shapes, a corner moving up relative to the platform passes
                        // through unless a route target is set.
                        if ((shapeFlags & 0x10) != 0 && (relY < 0) && (targetIndex < 0)) {
                            continue;
                        }
                        // Horizontal overshoot past the intersection: bottom corners slide that
                        // far along the slope, while top corners drop it and stop at the
                        // intersection.
                        int dist = (fromX + s.screenX) - GameCanvas.intersectX;
                        int slope = computeSlopeAngle(angle, dist, 0);
                        if (!horizontal)
                            dist = 0;
                        int newX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(dist, GameCanvas.sinFixed(slope));
                        int newY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(dist, GameCanvas.sinFixed(GameCanvas.angle90 - slope));
                        if (horizontal)
                            flags |= 8;
                        else
                            flags |= 2;
                        newY += sideOffsetY[corner];
                        s.moveTo(newX, newY, false);
                        // On result 6, the slide is replaced by a fixed 256 units along the slope,
                        // as on steep segments.
                        if ((result = s.moveAndCollide(s1, 5, flags, x2 - x1, y2 - y1, true)) == 6) {
                            newX = GameCanvas.intersectX - fromX + GameCanvas.mulFixed(256, GameCanvas.sinFixed(slope));
                            newY = GameCanvas.intersectY - fromY + GameCanvas.mulFixed(256, GameCanvas.sinFixed(GameCanvas.angle90 - slope));
                            newY += sideOffsetY[corner];
                            s.moveTo(newX, newY, false);
                            improveBounds();
                        } else if (result != 3 && result != 4) {
                            // A bottom corner cancels downward speed and a top corner cancels
                            // upward speed, judged by this actor's velY; results 3 and 4 keep the
                            // speed.
                            if (horizontal) {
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
                            s.screenX = newX;
                            s.screenY = newY;
                            s.refresh();
                            if (result != 5)
                                s.placeAt(s1.energy, flags, segment);
                            // Angles from angle90 to angle270 are reduced by angle180, so a
                            // segment traced in either direction gives a facing outside that
                            // half-turn.
                            if (angle >= GameCanvas.angle90 && angle <= GameCanvas.angle270)
                                s.facing = (angle - GameCanvas.angle180);
                            else
                                s.facing = angle;
                        }
                    }

                    s.refresh();
                }
            }
        }
        return false;
    }

    /**
     * While active, adds (velX * tanFixed(facing)) >> 8 to velY, and only when that amount is
     * positive: velX 512 with a tanFixed of 128 adds 256.
     */
    public void applyDrift() {
        if (isActive() && ((velX * GameCanvas.tanFixed(facing)) >> 8) > 0)
            velY += ((velX * GameCanvas.tanFixed(facing)) >> 8);
    }

    /**
     * For an actor that is no longer active and has a route target, picks the next segment in the
     * direction of horizontal motion and tries to land on it. Returns true only when the landing
     * makes the actor active again; otherwise posY, screenX and screenY are restored.
     */
    public final boolean tryFollowTarget() {
        if (isActive() || targetIndex < 0)
            return false;
        int next = -1;
        Character target = curPlatform = findById(targetIndex, 1);
        if (curPlatform == null || curPlatform.kind != 2)
            return false;
        curShape = curPlatform.attributes[7];
        if ((curPoints = GameCanvas.levelData[curShape]).length < 4)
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
        if (screenX > 0) {
            if (segX1 < segX2) {
                if (!hasNext) {
                    if (findPivot(curPlatform.energy, curPlatform.posX + segX2, curPlatform.posY + segY2, true)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (segX2 < nextX)
                    next = routeStep + 1;
            } else if (segX1 > segX2)
                if (!hasPrev) {
                    if (findPivot(curPlatform.energy, curPlatform.posX + segX1, curPlatform.posY + segY1, false)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (prevX > segX1)
                    next = routeStep - 1;
        } else if (screenX < 0)
            if (segX1 > segX2 && segX2 > nextX) {
                if (!hasNext) {
                    if (findPivot(curPlatform.energy, curPlatform.posX + segX2, curPlatform.posY + segY2, true)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (segX2 > nextX)
                    next = routeStep + 1;
            } else if (segX1 < segX2)
                if (!hasPrev) {
                    if (findPivot(curPlatform.energy, curPlatform.posX + segX1, curPlatform.posY + segY1, false)) {
                        target = pivotPlatform;
                        next = pivotStep;
                    }
                } else if (prevX < segX1)
                    next = routeStep - 1;
        if (next != -1) {
            int savedX = screenX;
            int savedY = screenY;
            int savedPosY = posY;
            // The same probe of 40 units on either side as in launchAt, now aimed at the chosen
            // segment.
            posY -= 40 << Config.scaleShift;
            screenX = 0;
            screenY += 80 << Config.scaleShift;
            refresh();
            slideAlong(this, target, next);
            if (isActive()) {
                updatePosition();
                return true;
            }
            posY = savedPosY;
            screenX = savedX;
            screenY = savedY;
        }
        return false;
    }

    /**
     * Sets the stage to cleared unless list 3 still holds a kind 14 actor with actionState 3 and
     * state 2; an empty list clears at once.
     */
    private static void clearIfNoneLeft() {
        Character next;
        for (Character s1 = actors[3]; s1 != null; s1 = next) {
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
        for (int k = 0; k < GameCanvas.actorCount - 1; k++) {
            if (GameCanvas.actors[k].kind != 2)
                continue;
            if (excludeId == GameCanvas.actors[k].energy)
                continue;

            if ((curPlatform = findById(GameCanvas.actors[k].energy, 1)) == null)
                return false;
            curShape = curPlatform.attributes[7];
            if ((curPoints = GameCanvas.levelData[curShape]).length < 4)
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
     * y, and returns whether it grew; once frameCounter exceeds 4 nothing changes. A box that
     * sticks out on both x sides extends only min x in this call.
     */
    private boolean improveBounds() {
        boolean flag = true;
        if (frameCounter > 4)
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
            flag = false;
        return flag;
    }

    static {
        // Five list heads, matching the five links in nextInList.
        actors = new Character[5];
        lastTick = 0L;
        modeWalk = 1;
    }
}
