/**
 * Represents one game actor: its position, motion and swept bounding box, plus the per-step
 * collision pass that tests it against polyline actors and reacts to contacts. tryMove drives a
 * step: it widens the box by a downward probe, calls resetMoveState to snapshot and clear the
 * previous step's contact results, tests kind-2 actors on list 1 via checkCollision and
 * checkSegment, and keeps or undoes the probe depending on isVisibleNow. Hit codes pack a kind
 * bit, the other actor's energy from bit 17 up, and an index, into a shared static cache with no
 * duplicates. resolveContact maps contact flags to state changes and a small return code, chosen
 * by this actor's kind. The static cache, its count, activeInstance and the scratch boxes are
 * shared by every instance, so one actor's pass must finish before another's starts.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {

    int energy;
    int state;
    short[] attributes;
    int posX;
    int posY;
    int baseY;
    int slotIndex = -1;
    int layer;
    int spriteIndex;
    int frameIndex;
    private int activeCount;
    private int offsetY;
    public int screenX;
    public int screenY;
    public int velX;
    public int velY;
    public int angularVel;
    public int extra;
    public int offsetZ;
    int speed;
    int groupId = -1;
    int facing = -1;
    private boolean airborne;
    public int cooldown2;
    public Character parent;
    static boolean debugEnabled = false;
    /**
     * Heads of five singly linked actor lists; each list is threaded through nextActors at the
     * same index, so updateRoute walks list 3 and tryMove walks list 1.
     */
    static Character[] actors = new Character[5];
    int barY;
    int actionType = -1;
    private static long lastTick = 0L;
    public int action = 0;
    static Tracker fontSmall;
    static Tracker fontLarge;
    public int tag;
    private int attackTimer;
    private int frameWidth;
    private int bottomBound;
    private static int[] signTable = { 128, -128, 128, -128 };
    private static Character homeTarget;
    private static Character focusSprite;
    /**
     * Box corners relative to posX/posY in the order minX, minY, maxX, maxY; a zero width or
     * height means the actor has no body.
     */
    int[] bodyOffsets = new int[4];
    /**
     * World-space box rebuilt by updateBounds in the same minX, minY, maxX, maxY order that
     * rectsIntersect and inRect expect.
     */
    int[] boundingBox = new int[4];
    static int[] bestBounds = new int[4];
    private static int[] boxCache = new int[4];
    /**
     * Packed contact state: flag bits ORed in by applyFlags in the low bits, and the level passed
     * to setHighBits stored from bit 17 up.
     */
    int stepCount;
    /**
     * Id from the latest applyFlags call this step, or -1; checkSegment skips recording a segment
     * hit when it equals the other actor's energy.
     */
    int targetX = -1;
    /**
     * Id of the actor whose contact carried bits 0x16000 together with 0x08, or -1; once positive,
     * later applyFlags calls add only bits 0-3.
     */
    int hostId = -1;
    /**
     * targetIndex, targetSteps, routeIndex and routeStep are resetMoveState's snapshot of the
     * previous step's hostId, stepCount, targetX and high bits, readable while new results build
     * up.
     */
    int targetIndex = -1;
    int targetSteps;
    int routeIndex = -1;
    int routeStep;
    /**
     * Hit codes collected during a step; nextSpriteSlot counts the valid entries and
     * resetMoveState empties it by setting that count to 0.
     */
    private static int[] cache = new int[20];
    private static int nextSpriteSlot = 0;
    /**
     * Set by resolveContact from findActor(hostId) in the contactType 5 path and then read for
     * hasStatus(2) in that same call.
     */
    public static Character activeInstance = null;
    Character[] nextActors = new Character[5];
    int kind;
    int flags;
    Cursor animator;

    /**
     * Flips angle by angle180 depending on the signs of state and type, then adds angle360 to keep
     * the result positive. Example: type 0, state 1 and an angle strictly between angle90 and
     * angle270 gains angle180; when both state and type are 0, only the angle360 shift applies.
     */
    private static int applyAngleOffset(int angle, int state, int type) {
        int result = angle;

        if (type == 0) {
            if (state > 0) {
                if (angle > GameCanvas.angle90 && angle < GameCanvas.angle270) {
                    result = angle + GameCanvas.angle180;
                }
            } else if (state < 0) {
                if (angle < GameCanvas.angle90 || angle > GameCanvas.angle270) {
                    result = angle + GameCanvas.angle180;
                }
                result -= GameCanvas.angle180;
            }
        }

        if (state == 0) {
            if (type > 0) {
                if (result >= GameCanvas.angle180) {
                    result += GameCanvas.angle180;
                }
            } else if (type < 0) {
                if (result < GameCanvas.angle180) {
                    result += GameCanvas.angle180;
                }
                result -= GameCanvas.angle180;
            }
        }

        // The extra full turn keeps the result positive after the angle180 subtractions; the
        // caller must reduce it modulo angle360 if it needs the base range.
        return result + GameCanvas.angle360;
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
        speed = spd;
    }

    /**
     * x takes sinFixed(angle) and y takes sinFixed of the complementary angle; each product is
     * shifted right by 8, which divides by 256 and rounds toward negative infinity.
     */
    public final void setPolarVelocity(int polarLength, int angle) {
        speed = polarLength;
        velX = polarLength * GameCanvas.sinFixed(angle) >> 8;
        velY = polarLength * GameCanvas.sinFixed(GameCanvas.angle90 - angle) >> 8;
    }

    /**
     * Same decomposition as setPolarVelocity but writes angularVel and extra and leaves speed
     * unchanged.
     */
    public final void setPolarOffset(int polarLength, int angle) {
        angularVel = polarLength * GameCanvas.sinFixed(angle) >> 8;
        extra = polarLength * GameCanvas.sinFixed(GameCanvas.angle90 - angle) >> 8;
    }

    public final void setPolarPair(int velLength, int offLength, int angle) {
        setPolarVelocity(velLength, angle);
        setPolarOffset(offLength, angle);
    }

    /**
     * Returns true when the hudValues box, widened by x on every side, does not overlap
     * bestBounds; the animator step first runs applyAction with transformAt's result for
     * bestBounds.
     */
    public final boolean isBlocked(int x) {
        if (this.animator != null && this.animator.currentFrame >= 0) {
            applyAction(transformAt(bestBounds, 0));
        }
        for (int i = 0; i < 4; i++) {
            // (i/2<<1)-1 is -1 for i 0 and 1 and +1 for i 2 and 3, so the min corners move out by
            // x<<fixedShift and the max corners move out by the same amount.
            boxCache[i] = GameCanvas.hudValues[i] + (((i / 2 << 1) - 1) * (x << Config.fixedShift));
        }
        return !overlaps(boxCache, bestBounds);
    }

    /**
     * Box test first; against a kind-2 actor it then tests that actor's polyline segments, either
     * all of them (l == -1) or only segment l; any other actor records a plain rect hit code with
     * index i and returns true.
     */
    private boolean checkCollision(Character p, int i, int l) {
        boolean flag;
        if (flag = rectsIntersect(boundingBox, p.boundingBox)) {
            if (p.kind == 2) {
                Character v1;
                Character v2;
                // The kind-2 actor supplies the polyline and the other supplies the box, whichever
                // of the two is this; when both are kind 2, this supplies the polyline.
                if (kind == 2) {
                    v1 = this;
                    v2 = p;
                } else {
                    v1 = p;
                    v2 = this;
                }
                if (l == -1) {
                    // test every segment of v1's path
                    boolean hit = false;
                    // Points are stored as x,y pairs after two leading values, so a length of 10
                    // gives (10-2)>>1 = 4 segments, numbered 0 to 3.
                    int count = GameCanvas.levelData[v1.attributes[7]].length - 2 >> 1;
                    for (int seg = 0; seg < count; seg++) {
                        hit |= checkSegment(v2.boundingBox, v1, seg);
                    }
                    return hit;
                }
                return checkSegment(v2.boundingBox, v1, l);
            }
            // 0x2000 = rect hit, no segment detail; other's energy in bits 17 and up
            addCacheEntry(0x2000 | (p.energy << 17) | i);
            return true;
        }
        return false;
    }

    /**
     * Builds the box of segment idx from consecutive points of other's polyline, swept by other's
     * screen offset, and tests it against r; on a hit it records a 0x10000 code for the segment.
     */
    private boolean checkSegment(int[] r, Character other, int idx) {
        boolean checkRes = false;
        int[] data = GameCanvas.levelData[other.attributes[7]];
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
            if (other.screenX >= 0) {
                x2 += other.screenX;
            } else {
                x1 += other.screenX;
            }

            if (other.screenY >= 0) {
                y2 += other.screenY;
            } else {
                y1 += other.screenY;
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

            checkRes = inRect(r, x1, y1, x2, y2);
        }

        if (checkRes) {
            // 0x10000 = segment hit
            int v = 0x10000 | (other.energy << 17) | idx;
            // A hit on the actor whose energy equals targetX is still returned as true but not
            // cached.
            if (targetX != other.energy) {
                addCacheEntry(v);
                return true;
            }
        }
        return checkRes;
    }

    /**
     * Temporarily moves this actor to its parent's x and sets screenX to the real offset, then
     * runs slideAlong against every near-vertical segment of the kind-2 actors on list 3.
     */
    public final void updateRoute() {
        Character r2;
        int savedX = posX;
        // Needs a non-null parent; after the loop posX is restored and screenX is set to 0, not to
        // its earlier value.
        posX = parent.posX;
        screenX = savedX - posX;
        for (r2 = actors[3]; r2 != null; r2 = r2.nextActors[3]) {
            if (r2.kind == 2) {
                int[] r1;
                if ((r1 = GameCanvas.levelData[r2.attributes[7]]).length < 4) {
                    continue;
                }

                int len = (r1.length - 2) >> 1;

                // 20 degrees expressed in fixedScale units, the tolerance for the angle test
                // below.
                int angle = (20 * GameCanvas.fixedScale) / 360;

                for (int i = 0; i < len; i++) {
                    int BaseOffset = i << 1;
                    // segIndex is 4*i + 2, so segIndex >> 2 is i and the lookup reads segment i's
                    // angle.
                    int segIndex = BaseOffset + BaseOffset + 2;
                    // Masking with fixedScale-1 wraps the angle into 0..fixedScale-1 when
                    // fixedScale is a power of two.
                    int s = GameCanvas.segmentAngles[r2.attributes[7]][segIndex >> 2] & (GameCanvas.fixedScale - 1);

                    // segment angle within 20 degrees of angle90 or angle270
                    if ((s > GameCanvas.angle90 - angle && s < GameCanvas.angle90 + angle) ||
                        (s > GameCanvas.angle270 - angle && s < GameCanvas.angle270 + angle)) {
                        slideAlong(this, r2, i);
                    }
                }
            }
        }
        posX = savedX;
        screenX = 0;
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
    final void applyMotion() {
        updateBounds(screenX, screenY, false);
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

    /** Keep the low 16 bits of stepCount and store v from bit 17 up. */
    private void setHighBits(int v) {
        // The 0xFFFF mask also clears bit 16 and any old value, so only bits 0-15 survive below
        // the new value.
        stepCount &= 0xFFFF;
        stepCount |= (v << 17);
    }

    /** Returns the value stored in stepCount from bit 17 up. */
    final int getHighBits() {
        // Arithmetic shift, so a negative value stored by setHighBits comes back with its sign.
        return stepCount >> 17;
    }

    /**
     * Only ever sets bits; resetMoveState is where stepCount is cleared.
     */
    private void orBits(int v) {
        stepCount |= v;
    }

    /**
     * Merges one contact's flags into stepCount, records the host actor for host-type contacts,
     * and always remembers id in targetX.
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
            setHighBits(bitLevel);
        }

        // Without a recorded host (hostId -1 after resetMoveState, or a non-positive id) every
        // call adds all flags and replaces the level.
        if (hostId <= 0) {
            orBits(extraFlags);
            setHighBits(bitLevel);
        } else {
            orBits(extraFlags & 0x0F);
        }

        targetX = id;
    }

    /**
     * Decides whether tryMove keeps its probe: in compactLayout it tests GameCanvas.sin of the
     * projected y; otherwise it needs flag 0x400 and a host recorded since the last
     * resetMoveState.
     */
    public final boolean isVisibleNow() {
        if (GameCanvas.compactLayout) {
            if (GameCanvas.sin(posY + velY + extra) >= 0) {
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
    public final void tryMove() {
        int savedX = screenX;
        int savedY = screenY;
        screenX = 0;
        // The probe distance is scaled by fixedShift to match positions; screenX is zeroed so the
        // box sweeps only along y.
        screenY += 80 << Config.fixedShift;
        applyMotion();
        // Must come after applyMotion and before the loop: it empties the hit cache and sets
        // hostId to -1, so only contacts found in this pass count.
        resetMoveState();

        Character a2 = actors[1];
        while (a2 != null) {
            if (a2.kind == 2) {
                int delay = computeDelay(a2);
                // A zero computeDelay result skips the actor; a nonzero result becomes the index
                // packed into its hit code.
                if (delay != 0 && a2 != this) {
                    checkCollision(a2, delay, -1);
                }
            }
            a2 = a2.nextActors[1];
        }

        resolveCollisions();

        // When the check fails, both screen offsets go back to their values from before the probe.
        if (isVisibleNow()) {
            updatePosition();
        } else {
            screenX = savedX;
            screenY = savedY;
        }
    }

    /**
     * Clears the hit cache and moves this step's packed results into the snapshot fields, then
     * resets the live ones to "nothing recorded".
     */
    public final void resetMoveState() {
        nextSpriteSlot = 0;

        Character proj = GameCanvas.findActor(hostId);
        // When the host actor carries any of bits 0xC000000, the remembered target is discarded
        // before it is copied to routeIndex.
        if (proj != null && (proj.flags & 0xC000000) != 0) {
            targetX = -1;
        }

        routeIndex = targetX;

        // Value stored from bit 17 up in stepCount
        routeStep = stepCount >> 17;

        // The whole packed word is kept, so both the low flags and the high level stay available
        // in targetSteps.
        targetSteps = stepCount;
        targetIndex = hostId;
        stepCount = 0;
        targetX = -1;
        hostId = -1;
    }

    /**
     * Records a hit code, skipping duplicates; holds at most 19 entries.
     */
    private static void addCacheEntry(int v) {
        // Searches only the filled slots; a repeated code is ignored, and once 19 codes are stored
        // new ones are dropped, so the last array slot stays unused.
        for (int i = nextSpriteSlot - 1; i >= 0; i--) {
            if (cache[i] == v) {
                return;
            }
        }

        if (nextSpriteSlot < 19) {
            cache[nextSpriteSlot++] = v;
        }
    }


    /**
     * Reacts to a contact with partner and returns a code: 1 by default, or 4, 5, 6 or 7, which
     * the caller tells apart. The branch is chosen first by this actor's kind, then for kind 1 by
     * contactType.
     */
    public final int resolveContact(Character partner, int contactType, int flags,
            int reverse, int slope, boolean resolved) {
        int incoming = (flags & 8) != 0 ? 1 : 0;
        int top = (flags & 2) != 0 ? 1 : 0;
        // Mask 5 covers bits 0x01 and 0x04, so either one counts as a bottom contact.
        int bot = (flags & 5) != 0 ? 1 : 0;

        // Flags 0x80 and 0x1000 count as incoming even when bit 0x08 is clear.
        if ((flags & 128) != 0 || (flags & 4096) != 0) {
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
                        // Always true inside case 1; the flags are re-read so that 0x80 or 0x1000
                        // alone do not count as incoming here.
                        boolean isPlayer = (kind == 1);
                        // recomputed without the 0x80/0x1000 override above
                        top = (flags & 2) != 0 ? 1 : 0;
                        incoming = (flags & 8) != 0 ? 1 : 0;
                        bot = (flags & 5) != 0 ? 1 : 0;

                        if (isPlayer && top != 0 && partner.hasFlag2(0x40000)) {
                            if (this.state == 3) {
                                // The ladder reads GameCanvas.player, not necessarily this actor.
                                // Example: attackTimer 500 fails both tests, so state 3 gets
                                // action 101, and state 119 gets no action.
                                if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                    if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                        GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(5);
                                        GameCanvas.player.bottomBound = 1000;
                                    }
                                    else {
                                        GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(20);
                                    }
                                } else if (GameCanvas.player.attackTimer > 500) {
                                    this.applyAction(20);
                                    GameCanvas.player.removeFromLayer(-GameCanvas.player.offsetY);
                                }
                                else {
                                    this.applyAction(101);
                                }
                            } else if (this.state == 119) {
                                if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                    if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                        GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(5);
                                        GameCanvas.player.bottomBound = 1000;
                                    }
                                    else {
                                        GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(20);
                                    }
                                } else if (GameCanvas.player.attackTimer > 500) {
                                    this.applyAction(20);
                                    GameCanvas.player.removeFromLayer(-GameCanvas.player.offsetY);
                                }
                            }

                            // Partner kinds 0x20 and 0x28 are pushed from state 0 into state 5
                            // with an animation; 0x20 or 0x27 with flag 0x08, or 0x28 already in
                            // state 3, return 4.
                            if (partner != null && partner.kind == 0x20) {
                                if (partner.state == 0) {
                                    if (partner.action == 1) {
                                        partner.animator.setAnimation(9, -1);
                                    } else {
                                        partner.animator.setAnimation(6, -1);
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
                                    partner.animator.setAnimation(2, -1);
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
                            if (this.state == 0 && groupId == 103 || this.state == 121 && groupId == 104) {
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
                        activeInstance = GameCanvas.findActor(this.hostId);
                        if ((flags & 256) != 0) {
                            if (top != 0) {
                                return 4;
                            } else {
                                return 5;
                            }
                        }
                        if ((flags & 32768) != 0) {
                            // Returns 7 when velX points the way the sprite faces, that is
                            // negative when flipped and positive otherwise.
                            if (this.isFlipped() && this.velX < 0 || !this.isFlipped() && this.velX > 0) {
                                return 7;
                            } else {
                                return 1;
                            }
                        }
                        // Without 0x200, a bottom contact returns 4 if screenX moves toward the
                        // side marked by 0x800 (negative) or 0x400 (positive).
                        if ((flags & 0x200) == 0) {
                            if ((flags & 0x400) != 0 || (flags & 0x800) != 0) {
                                if (bot != 0 &&
                                    (this.screenX < 0 && (flags & 0x800) != 0
                                    || this.screenX > 0 && (flags & 0x400) != 0)) {
                                    return 4;
                                }
                            }
                        }
                        // Flag 0x80 sends message 10 to the partner on any incoming or bottom
                        // contact; a bottom contact also switches to action 5 and sets the bounce
                        // speed once, then the incoming and bottom handling below still runs.
                        if ((flags & 0x80) != 0 && this.kind == 1) {
                            if (incoming != 0) {
                                onMessage(partner, 0, 0, 0, 10);
                            } else if (bot != 0) {
                                onMessage(partner, 0, 0, 0, 10);

                                if(this.state != 5) {
                                    this.applyAction(5);
                                    this.setSpeedY(Drawable.bounceSpeed);
                                }
                            }
                            if ((flags & 0x80) == 0 || this.kind != 1) {
                                return 5;
                            }
                        } else if ((flags & 0x1000) != 0 && this.kind == 1) {
                            if (incoming != 0 && this.state != 0x14) {
                                this.applyAction(20);
                            }
                            if ((flags & 0x1000) == 0 || this.kind != 1) {
                                return 5;
                            }
                        } else if ((flags & 0x200) != 0 &&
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
                                            GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                            this.applyAction(5);
                                            GameCanvas.player.bottomBound = 1000;
                                        }
                                        else {
                                            GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                            this.applyAction(20);
                                        }
                                    } else if (GameCanvas.player.attackTimer > 500) {
                                        this.applyAction(20);
                                        GameCanvas.player.removeFromLayer(-GameCanvas.player.offsetY);
                                    }
                                    else {
                                        this.applyAction(101);
                                    }
                                }
                            } else if (this.state == 119) {
                                if (GameCanvas.player.attackTimer > 300 && GameCanvas.player.attackTimer < 500) {
                                    if (GameCanvas.player.activeCount > GameCanvas.player.offsetY >> 1) {
                                        GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(5);
                                        GameCanvas.player.bottomBound = 1000;
                                    }
                                    else {
                                        GameCanvas.player.removeFromLayer(-(GameCanvas.player.offsetY >> 1));
                                        this.applyAction(20);
                                    }
                                } else if (GameCanvas.player.attackTimer > 500) {
                                    this.applyAction(20);
                                    GameCanvas.player.removeFromLayer(-GameCanvas.player.offsetY);
                                }
                            }
                            else if(this.state == 148){
                                this.applyAction(149);
                            }
                            else {
                                if (this.hasFlag2(0x8000) &&
                                        this.targetIndex < 0 &&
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
                            if (this.isVisibleNow() &&
                                    activeInstance.hasStatus(2) && this.screenY < 0) {
                                return 6;
                            }
                        } else if (top != 0) {
                            // With debugEnabled false, state 104 also restarts action 104 on a top
                            // contact.
                            if (this.state == 0 &&
                                    this.groupId ==
                                    103 ||
                                    this.state == 121 && this.groupId == 104 ||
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
                    this.facing = (this.facing + GameCanvas.angle180) % GameCanvas.angle360;
                    if(this.facing == GameCanvas.angle180){
                        this.setFlipped(true);
                    }
                    else {
                        this.setFlipped(false);
                    }
                    this.animator.setAnimation(0, -1);
                    this.state = 0xA0;
                    // Passing 0 as the offset length zeroes angularVel and extra.
                    this.setPolarPair(this.speed, 0, this.facing);
                }
                return 1;
            case 0x19:
                // Reacts only to 0x80 or 0x1000 contacts, and starts action 20 only once.
                if ((flags & 128) == 0 && (flags & 4096) == 0) {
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
                if (this.action == 3 && ((flags & 1) != 0 || (flags & 4) != 0)) {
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
                    if ((flags & 0x10) != 0) {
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
                    GameCanvas.playSfx(40);
                } else if ((this.actionType ==
                        3 && (this.parent.kind != 1 ||
                        (this.parent.kind == 1 &&
                                this.parent.attributes[7]
                                        == 1)))) {
                    GameCanvas.playSfx(40);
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
}
