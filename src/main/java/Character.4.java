/*
 * Base type for game entities. It turns input events and messages from other entities into
 * animation changes, flag changes and applyAction calls, chosen by kind, actionType and state.
 * Entities on a path keep baseIndex into the shared linked-node table Display.angleTable2:
 * moveAlongPath moves distance between neighbouring nodes and relinks them, snapToPath turns the
 * node into posX/posY, and tryMove detaches the entity. updateTap must run once per frame before
 * checkTap reads its result. render has two drawing modes, chosen by Display.compactLayout, and
 * the static actors lists are chained through nextInList.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class for the game's objects: message and input handling, movement along
 * path nodes, key-tap tracking and drawing.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {
    int tag;
    /** Update state. */
    int state;
    /** Per-entity configuration attributes. */
    short[] attributes;

    /** World X position (fixed-point). */
    int posX;
    /** World Y position (fixed-point). */
    int posY;
    /** Depth coordinate. */
    int baseY;
    /**
     * Position before the latest snapToPath, which copies posX/posY here before overwriting them.
     */
    int prevX;
    int prevY;
    /** Node index in the path table; -1 = not attached to a path. */
    int baseIndex = -1;
    /**
     * Reset to -1 by tryMove when the entity leaves its path.
     */
    int animTimer = -1;
    int frameCount;
    int layer;
    /** HUD bar x position. */
    int ammo2;
    /** HUD bar top y position. */
    int barY;
    /**
     * The sign of velX picks the side in tryMove: negative means left, positive means right, zero
     * allows either.
     */
    public int velX;
    public int velY;
    public int pauseTime = 0;
    public int offsetX;
    public int offsetY2;
    public int ammo3;
    /**
     * Added, with Display.shiftX/shiftY, to the position shift in updateSpriteList.
     */
    public int clipWidth;
    public int clipHeight;
    /** Fill level of the wind gauge, in percent. */
    private int groupFlags = -1;
    /** Direction along the path: flipped to 1 when moving back, to 0 when moving forward. */
    int facing = -1;
    /**
     * Meaning depends on kind: remaining toughness for kind 7 (lowered by hit damage), the gauge's
     * on-switch (1) for kind 58, and a negative value hides kind 6 in the normal layout.
     */
    int actionState;
    /**
     * While true, snapToPath lifts the entity 2 units and clears its vertical motion; tryMove
     * clears it on leaving the path.
     */
    boolean visible;
    /**
     * When set, the actionType 3 branch of onInput plays animation 8 instead of a camera-mode
     * landing animation.
     */
    private boolean airborne;
    int hitPoints;
    /**
     * updateSpriteList shifts an entity only while this stays below 10000.
     */
    private int age;
    public Character parent;

    static boolean active = true;
    /**
     * Heads of five singly linked lists; each list is chained through nextInList at the same
     * index.
     */
    static Character[] actors = new Character[5];
    int delay;
    int groupIndex = -1;
    int actionType = -1;
    private static long timestamp = 0L;
    /**
     * render reads entries 0 and 1 right after boss.syncPosition() as the start of the red line
     * drawn for kind 24.
     */
    static int[] pathBuffer = new int[4];
    public int[] corners = {0, 0, 0, 0};
    /** Last pressed key, or -1. */
    private int cacheX;
    /** Milliseconds since the last key change. */
    private int cacheY;
    /** True while the same key was pressed again within the tap window. */
    private boolean cachedFlag;
    Tracker tracker;
    static Tracker trackerB;
    static Tracker trackerC;
    public int cooldown2;
    public int damageTimer;
    private int stunTimer;
    private int attackTimer;
    /**
     * The player's values of hitTop and highOffset give the world position of Camera.cursor in
     * render.
     */
    private int hitTop;
    private int highOffset;
    /**
     * Copied into bestBounds after the rotated draw of kind 1 while the player is dying.
     */
    private int boundsMinX;
    private int boundsMaxX;
    private int boundsMinY;
    private int boundsMaxY;
    /**
     * Counted once per frame in which a kind 3 object with attributes[8] == 14 is in its hidden
     * blink phase.
     */
    private static int blinkCount;
    public static boolean globalFlag;
    private static Character tempEntity;
    int[] bodyOffsets = new int[4];
    static int[] bestBounds = new int[4];
    private static int[] scratchBuffer = new int[20];
    public static Character selected = null;
    /**
     * Subtracted from the projected y of kind 26 in state 3 in the compact layout.
     */
    private int animTimeout = 0;
    /** Links to the next entity in each of the actor lists. */
    Character[] nextInList = new Character[5];
    /** Entity type / kind identifier. */
    int kind;
    /**
     * Screen anchor read after updateScreenPosition(), for example as the top and bottom of the
     * kind 10 chain.
     */
    int anchorX2;
    int anchorY;
    int flags;
    int[] hitNodeCells;
    Animator animator;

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
                            animator.setFrames(Display.sprites2[29]);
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
                            animator.setFrames(Display.sprites2[29]);
                            animator.play(1, 1, true);
                        } else if (actionType == 6 || actionType == 8) {
                            animator.setFrames(Display.sprites2[29]);
                            animator.scale = 1;
                            animator.play(1, 1);
                            Display.queueSound(40);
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
        // any other kind keeps its groupIndex.
        if (action == 3) {
            switch (kind) {
                case 8:
                    groupIndex = 1;
                    return;
                case 24:
                    groupIndex = 4;
                    break;
                default:
                    break;
            }
            return;
        }
        if (action == 18) {
            switch (kind) {
                case 8:
                    groupIndex = 1;
                    return;
                case 24:
                    groupIndex = 4;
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
            // A kind 5 entity that holds camera focus sends itself message 20 while focusSprite
            // still points at it. Only then is focus dropped and cameraMode set to 2.
            if (kind == 5) {
                applyAction(0);
                if (Display.focusSprite == this) {
                    onMessage(this, 20, 0, 0, 0);
                    Display.focusSprite = null;
                    Display.cameraMode = 2;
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
            if (Display.compactLayout && kind == 24) {
                if (state == 0 && damageTimer > 0) {
                    posX = Display.player.posX;
                    baseY = ((Character) Display.player).baseY;
                }
                if (stunTimer > 0) {
                    setFlag(8);
                }
            }
            // Split into a grid of copies, once
            if (!Display.compactLayout && kind == 19 && !hasFlag2(Integer.MIN_VALUE) && !hasFlag2(0x20000000)) {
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
                        px += attributes[13] << Updatable.fixedShift;
                        py += attributes[15] << Updatable.fixedShift;
                        px += attributes[16] << Updatable.fixedShift;
                        Character spawn = Display.spawnEntity(19, 26, px, py);
                        spawn.animator.play(1, -1);
                        // Each copy gets its own array filled with this entity's values, so later
                        // changes to one copy's attributes do not affect the others.
                        spawn.attributes = new short[attributes.length];
                        for (int i = 0; i < spawn.attributes.length; i++) {
                            spawn.attributes[i] = attributes[i];
                        }
                        spawn.updateClip();
                    }
                    py += attributes[14] << Updatable.fixedShift;
                }
            }
            return;
        }

        if (action == 0) {
            if (kind == 7) {
                // Hits count only while animator.spriteId is 0. Example: actionState 3 hit twice
                // for 2 goes to 1 (animation 1), then to -1 (animation 2 plus linked triggers).
                if (animator.spriteId == 0) {
                    actionState -= target;
                    delay = 0;

                    if (actionState <= 0) {
                        Display.queueSound(-1);
                        animator.play(2, 1);
                        // Trigger up to three linked actors
                        for (int i = 0; i < 3; i++) {
                            // attributes[8..10] hold up to three linked actor ids, and a negative
                            // value means an empty slot. A kind 18 link is put in state 20 and
                            // finished; any other kind gets action 20.
                            if (attributes[i + 8] >= 0) {
                                Character linked = Display.findActor(attributes[i + 8]);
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
        // cachedFlag is recomputed by every updateTap, so the result holds only for the frame in
        // which the repeat was seen.
        return cachedFlag && this.cacheX == key ? this.cacheX : -1;
    }

    /**
     * Per-frame tap tracking: a key pressed again within 520 ms of the last
     * key change sets the tap flag; after that window the key is forgotten.
     */
    public final void updateTap() {
        // The timer measures time since cacheX last changed, not since the latest press. Frames
        // with no key (-1) neither reset it nor forget the key before 520 ms.
        final int key = Display.findPressedKey();
        this.cachedFlag = false;
        this.cacheY += Display.frameDelta;
        // Example: key 5 seen at 0 ms, then 5 again at 300 ms sets the flag. If 5 comes again at
        // 600 ms, the key is first forgotten, so that press starts a new window instead of
        // counting as a tap.
        if (this.cacheY <= 520) {
            if (key != -1 && this.cacheX == key) {
                this.cachedFlag = true;
            }
        } else {
            this.cacheX = -1;
        }
        // A different key restarts the window with that key. Repeats of the same key keep the old
        // start time.
        if (this.cacheX != key && key != -1) {
            this.cacheY = 0;
            this.cacheX = key;
        }
    }

    /** Whether the next node is available on the left path. */
    public final boolean canMoveLeft() {
        if (baseIndex <= -1) {
            return false;
        }

        // Node slot +0 holds a cell index into Display.cellPool. That cell's +10 and +11 entries
        // name the left and right neighbour nodes.
        int cell = Display.angleTable2[baseIndex];
        short leftNode = Display.cellPool[cell + 10];
        // The left move is open when the previous link (slot +1) is the cell's left node and this
        // node's distance from it (slot +3) has reached 0.
        if (Display.angleTable2[baseIndex + 1] == leftNode && Display.angleTable2[baseIndex + 3] == 0) {
            return true;
        }
        return false;
    }

    /** Whether the next node is available on the right path. */
    public final boolean canMoveRight() {
        // Requires baseIndex >= 0. The right side checks the next link (slot +2) and whether the
        // right node's own distance is 0.
        int cell = Display.angleTable2[baseIndex];
        short rightNode = Display.cellPool[cell + 11];
        if (Display.angleTable2[baseIndex + 2] == rightNode && Display.angleTable2[rightNode + 3] == 0) {
            return true;
        }
        return false;
    }

    /** Attempt to leave the path at its end and drop onto the adjacent cell. */
    public final boolean tryMove() {
        // The entity leaves toward the left when velX <= 0 and the left is open, or toward the
        // right when velX >= 0 and the right is open. With velX == 0, posY is not taken from a
        // neighbour node.
        if ((this.velX > 0 || !this.canMoveLeft()) && (this.velX < 0 || !this.canMoveRight())) {
            return false;
        } else {
            int cell = Display.angleTable2[this.baseIndex];
            short leftNode = Display.cellPool[cell + 10];
            short rightNode = Display.cellPool[cell + 11];
            short gridIndex = Display.cellPool[cell];
            if (this.velX < 0) {
                this.posY = Display.angleTable2[leftNode + 5];
            } else if (this.velX > 0) {
                this.posY = Display.angleTable2[rightNode + 5];
            }

            // The neighbour's y offset (slot +5) plus the cell's grid y minus 2, converted to
            // fixed point, becomes the new posY.
            this.posY += (Display.gridData[gridIndex + 1] - 2) << Config.fixedShift;
            this.visible = false;
            // All node data is read before the node is released, after which baseIndex is set to
            // -1 and no longer refers to it.
            Display.freeNode(this.baseIndex);
            this.baseIndex = -1;
            this.animTimer = -1;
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
        if (Display.angleTable2[baseIndex + 2] < 0) {
            return;
        }

        int prevNode = Display.angleTable2[baseIndex + 1];
        int nextNode = Display.angleTable2[baseIndex + 2];
        if (speed < 0) {
            // step is speed * frameDelta / 1000, so speed 120 with a 50 ms frame gives 6. Moving
            // back lowers this node's distance from its predecessor and adds the same amount to
            // the next node, so the total stays the same.
            int step = -speed * Display.frameDelta / 1000;
            int remainIndex = baseIndex + 3;
            if (step > Display.angleTable2[remainIndex]) {
                int after = Display.angleTable2[baseIndex + 2];
                int overflow = step - Display.angleTable2[remainIndex];
                // The next node always takes all of the remaining distance first, whether or not
                // the entity then passes its predecessor.
                Display.angleTable2[after + 3] += Display.angleTable2[remainIndex];
                int before = Display.angleTable2[baseIndex + 1];
                int beforeBefore;
                // With no node before the predecessor, the move is clamped at distance 0 and the
                // rest of the step is lost.
                if ((beforeBefore = Display.angleTable2[before + 1]) == -1) {
                    Display.angleTable2[remainIndex] = 0;
                } else {
                    // Passing the predecessor swaps the two nodes. Example: own 4, predecessor 10,
                    // step 6 gives overflow 2, so this node becomes 10-2=8 from beforeBefore and
                    // the predecessor 2 from this node.
                    int beforeRemainIndex = before + 3;
                    Display.angleTable2[remainIndex] = Display.angleTable2[beforeRemainIndex] - overflow;
                    Display.angleTable2[beforeRemainIndex] = overflow;
                    Display.angleTable2[after + 1] = before;
                    Display.angleTable2[before + 2] = after;
                    Display.angleTable2[baseIndex + 1] = beforeBefore;
                    Display.angleTable2[baseIndex + 2] = before;
                    Display.angleTable2[before + 1] = baseIndex;
                    Display.angleTable2[beforeBefore + 2] = baseIndex;
                }
            } else {
                int after = Display.angleTable2[baseIndex + 2];
                Display.angleTable2[after + 3] += step;
                Display.angleTable2[remainIndex] -= step;
            }

            // facing changes only between 0 and 1, so an entity still at -1 keeps -1 whichever way
            // it moves.
            if (this.facing == 0) {
                this.facing ^= 1;
            }
        } else {
            // Moving forward moves distance from the next node's slot +3, its gap to this node,
            // into this node's own slot +3.
            int step = speed * Display.frameDelta / 1000;
            int after = Display.angleTable2[baseIndex + 2];
            int afterRemainIndex = after + 3;
            if (step > Display.angleTable2[afterRemainIndex]) {
                int overflow = step - Display.angleTable2[afterRemainIndex];
                int afterAfter;
                // With no node after the next one, the entity stops exactly on the next node: it
                // takes the whole gap and leaves 0.
                if ((afterAfter = Display.angleTable2[after + 2]) == -1) {
                    Display.angleTable2[baseIndex + 3] += Display.angleTable2[afterRemainIndex];
                    Display.angleTable2[afterRemainIndex] = 0;
                } else {
                    // Passing the next node swaps them. Example: own 5, next 3, afterAfter 10,
                    // step 4 gives overflow 1, so the next node becomes 8, this node 1 and
                    // afterAfter 9, still 18 in total.
                    Display.angleTable2[afterRemainIndex] += Display.angleTable2[baseIndex + 3];
                    Display.angleTable2[baseIndex + 3] = overflow;
                    Display.angleTable2[afterAfter + 3] -= overflow;
                    int before = Display.angleTable2[baseIndex + 1];
                    Display.angleTable2[before + 2] = after;
                    Display.angleTable2[after + 1] = before;
                    Display.angleTable2[baseIndex + 1] = after;
                    Display.angleTable2[baseIndex + 2] = afterAfter;
                    Display.angleTable2[after + 2] = baseIndex;
                    Display.angleTable2[afterAfter + 1] = baseIndex;
                }
            } else {
                Display.angleTable2[baseIndex + 3] += step;
                Display.angleTable2[afterRemainIndex] -= step;
            }

            if (this.facing == 1) {
                this.facing ^= 1;
            }
        }

        int cell = Display.angleTable2[this.baseIndex];
        short endNode;
        // cellPool +9 names the cell's end node. The move is committed when there is none, or when
        // the cell is solid and this step passed the end node: it was the previous link and is now
        // the next one, or the reverse.
        if ((endNode = Display.cellPool[cell + 9]) == -1
                || Display.isSolidNode(cell) && (prevNode == endNode && Display.angleTable2[this.baseIndex + 2] == endNode
                        || nextNode == endNode && Display.angleTable2[this.baseIndex + 1] == endNode)) {
            // fromPrev is 1 when the end node was the previous link before the move.
            // applyAction(3) runs only after commitMove.
            int fromPrev = prevNode == endNode ? 1 : 0;
            Display.commitMove(cell, endNode, fromPrev);
            this.applyAction(3);
        }
    }

    /** Places this entity at its current path position, remembering the previous one. */
    final void snapToPath() {
        if (this.baseIndex == -1) {
            return;
        }
        int cell = Display.angleTable2[this.baseIndex];
        short gridIndex = Display.cellPool[cell];
        int cellX = Display.gridData[gridIndex] << Config.fixedShift;
        int cellY = Display.gridData[gridIndex + 1] << Config.fixedShift;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // Node slots +4 and +5 are offsets added to the cell's grid coordinates, which are shifted
        // to fixed point.
        this.posX = Display.angleTable2[this.baseIndex + 4] + cellX;
        this.posY = Display.angleTable2[this.baseIndex + 5] + cellY;
        // The 2-unit lift matches the -2 that tryMove uses when it drops the entity off the path.
        if (this.visible) {
            this.offsetY2 = 0;
            this.velY = 0;
            this.posY -= 2 << Config.fixedShift;
        }
    }

    /**
     * Draws this entity. In the compact layout the position is projected by
     * depth and scaled; otherwise the animator is drawn with per-kind extras.
     */
    public final void render() {
        if (Display.compactLayout) {
            if (this.animator == null) {
                return;
            }
            if (this.kind == 26 && this.state == 3) {
                this.baseY = ((Character) Display.player).baseY;
            }
            // Display.sin is applied to the magnitude and the sign restored, so negative
            // coordinates map symmetrically.
            int dc = this.posX > 0 ? Display.sin(this.posX) : -Display.sin(-this.posX);
            int db = this.posY > 0 ? Display.sin(this.posY) : -Display.sin(-this.posY);
            // ds is depth relative to the camera depth in whole units.
            int ds = this.baseY - (Display.cameraX3 >> Updatable.fixedShift);
            int sc = 0;
            if (ds != 0) {
                // Example: ds 1000 gives 75*750*100/(-225000)/2 = -12, so the entity is drawn with
                // sc 12. ds 600 gives -9 and the draw is skipped below.
                sc = 75 * (ds - 250) * 100 / (ds * -225) / 2;
            }
            if (sc > -10) {
                return;
            }
            if (sc < 0) {
                sc = -sc;
            }
            // Width is 8/3 of the scale: sc 12 gives dw 32.
            int dw = ((sc << 1 << 2) / 3);
            switch (kind) {
                // Kinds 1 and 30 keep x relative to the screen centre unscaled. They take y from
                // the scale alone, with widths adjusted by -40 and +30.
                case 1:
                    dc -= Display.cameraX2 + 120;
                    db = sc * (230 - (Display.cameraY3 + 130)) / 50;
                    dw -= 40;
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
                        dw -= 30;
                    }
                    // Both axes are scaled by sc/50 around the screen centre (cameraX2+120,
                    // cameraY3+130), which is added back after the switch.
                    dc = sc * (dc - (Display.cameraX2 + 120)) / 50;
                    db = sc * (-db + 230 - (Display.cameraY3 + 130)) / 50;
                    if (kind == 6) {
                        dw = 150;
                        dc = Display.sin(posX) - (Display.cameraX2 + 120);
                        db = 160 - (Display.cameraY3 + 130);
                    }
                    if (kind == 19) {
                        db -= Display.sin(Drawable.boundsMinX);
                    }
                    break;
                case 30:
                    dc -= Display.cameraX2 + 120;
                    db = sc * (230 - (Display.cameraY3 + 130)) / 50;
                    dw += 30;
                    break;
                default:
                    dw = 100;
                    break;
            }
            // A kind 24 in state 1 or 3 draws a red line from its boss to the centre of its own
            // body bounds while attackTimer runs and cooldown2 has expired.
            if (this.kind == 24 && (this.state == 1 || this.state == 3)) {
                Character boss = Display.findActor(this.attributes[11]);
                if (this.attackTimer > 0 && this.cooldown2 <= 0 && boss != null) {
                    boss.syncPosition();
                    int kx = Display.sin(Character.pathBuffer[0]);
                    int ky = Display.sin(Character.pathBuffer[1]);
                    int[] t = this.computeScreenBounds(this.bodyOffsets);
                    Display.graphics.setColor(255, 0, 0);
                    Display.graphics.drawLine(kx, ky, Display.sin((t[0] + t[2]) / 2), Display.sin((t[1] + t[3]) / 2));
                }
            }
            if (this.kind == 26) {
                dc -= Display.cameraX2 + 120;
                if (this.state == 0) {
                    return;
                }
                if (this.state == 1) {
                    dw = 50;
                    db -= Display.cameraY3 + 130;
                }
                if (this.state == 3) {
                    db = sc * (-db + 230 - (Display.cameraY3 + 130)) / 50;
                    db -= this.animTimeout;
                    dw = 100;
                }
            }
            dc += Display.cameraX2 + 120;
            db += Display.cameraY3 + 130;
            // Widths below 10 are not drawn, and larger ones are capped at 500.
            if (dw < 10) {
                return;
            }
            if (dw > 500) {
                dw = 500;
            }
            // The zoom is set only when Config.coinCount is set. The actionCode bits are cleared
            // afterwards under the same condition.
            if (Config.coinCount) {
                switch (kind) {
                    case 22:
                    case 23:
                    case 31:
                        Display.setFlag(11, false);
                        this.animator.zoom = dw;
                        break;
                    default:
                        break;
                }
            }
            // Kinds 31 and 22 are drawn by the shared static trackers, first set to sprite sets 17
            // and 27. Kind 23 uses this entity's own tracker, and every other kind uses the
            // animator.
            if (this.kind == 31) {
                trackerB.configure(17, this.animator.spriteId, 10, 10);
                this.animator.x = dc - Display.cameraX2;
                this.animator.y = db - Display.cameraY3;
                trackerB.draw(dc - Display.cameraX2, db - Display.cameraY3, dw, 0);
            } else if (this.kind == 22) {
                trackerC.configure(27, this.animator.spriteId, 10, 10);
                this.animator.x = dc - Display.cameraX2;
                this.animator.y = db - Display.cameraY3;
                trackerC.draw(dc - Display.cameraX2, db - Display.cameraY3, dw, 0);
            } else if (this.kind == 23) {
                this.animator.x = dc - Display.cameraX2;
                this.animator.y = db - Display.cameraY3;
                tracker.draw(dc - Display.cameraX2, db - Display.cameraY3, dw, 0);
            } else {
                this.animator.x = dc - Display.cameraX2;
                this.animator.y = db - Display.cameraY3;
                this.animator.refresh();
            }
            if (Config.coinCount) {
                Display.actionCode &= ~0x1de0;
            }
        } else {
            switch (this.kind) {
                case 3:
                    // Kind 3 never draws its animator here. With attributes[8] == 12 in state 1 it
                    // draws the app name, and with 14 it is hidden for 5 of every 10 frames.
                    if (this.attributes[8] == 12 && this.state == 1) {
                        Sprite sprite = Display.sprites[1];
                        Graphics graphics = Display.graphics;
                        String text = Display.appName;
                        short[] widths = Display.textWidths;
                        int baseLine = Display.cameraBase;
                        sprite.drawText(graphics, text, widths, 120, baseLine, 0, 999, 17, -1);
                    }

                    if (this.attributes[8] == 14 && this.state == 1 && Display.frameCount % 10 < 5) {
                        ++Character.blinkCount;
                        return;
                    }
                    break;
                case 10: {
                    // Draw a chain of 13-pixel segments down to the linked actor
                    updateScreenPosition();
                    animator.refresh();
                    Character linked = Display.findActor(attributes[8]);
                    if (linked != null) {
                        linked.updateScreenPosition();
                        if (anchorY < linked.anchorY) {
                            anchorY = linked.anchorY;
                        }
                        // anchorY was raised to the linked actor's, so diff is never negative.
                        // Example: 100 over 60 gives three segments at y 87, 74 and 61, then frame
                        // 17 for the 1-pixel remainder.
                        int diff = anchorY - linked.anchorY;
                        int fullLines = diff / 13;
                        int remainder = diff % 13;
                        for (int i = 1; i <= fullLines; i++) {
                            int lineY = anchorY - i * 13;
                            // Segments whose top is 13 or more pixels above the screen are
                            // skipped.
                            if (lineY > -13) {
                                animator.sprite.draw(Display.graphics, 2, 0, anchorX2, lineY, 0, 0, 0);
                            }
                        }
                        animator.sprite.draw(Display.graphics, 18 - remainder, linked.anchorX2, linked.anchorY, 0, 0, 0);
                    }
                    return;
                }
                case 29:
                    Display.drawPathSegments(Display.cameraX2, Display.cameraY3);
                    return;
                default:
                    if (kind == 6 && actionState < 0) {
                        return;
                    }
                    if (this.animator != null) {
                        updateScreenPosition();
                        this.animator.refresh();
                        // While the player is dying, kind 1 is also drawn rotated with bestBounds,
                        // and bestBounds is then overwritten with this entity's bounds.
                        if (kind == 1 && Display.player.dying) {
                            animator.sprite.drawRotated(bestBounds, animator.spriteId,
                                    animator.angle, Display.sin(posX), Display.sin(posY), animator.flip);
                            bestBounds[2] = boundsMaxX;
                            bestBounds[0] = boundsMinX;
                            bestBounds[1] = boundsMinY;
                            bestBounds[3] = boundsMaxY;
                        }
                    }
                    // The cursor is placed at the player's hitTop/highOffset minus the camera
                    // offset and advanced by the frame time.
                    if (kind == 1 && Camera.cursor != null) {
                        Animator cursor = Camera.cursor;
                        cursor.x = ((Character) Display.player).hitTop - Display.cameraX2;
                        cursor.y = ((Character) Display.player).highOffset - Display.cameraY3;
                        Camera.cursor.step(Display.frameDelta);
                        Camera.cursor.refresh();
                    }
                    if (kind == 58) {
                        // Gauge: red frame, green fill from the player's level
                        if (actionState == 1) {
                            // The frame is 10 by 40 pixels. Example: the player's groupFlags at 25
                            // gives fillTop = barY + 30 and a 10-pixel fill, rising from the
                            // bottom.
                            Display.graphics.setColor(0xff0000);
                            Display.drawRectangle(ammo2, barY, 10, 40);

                            Display.graphics.setColor(0xff00);
                            int fillTop = barY + (100 - ((Character) Display.player).groupFlags) * 40 / 100;
                            int fillH = ((Character) Display.player).groupFlags * 40 / 100;
                            Display.drawRect(Display.graphics, ammo2, fillTop, 10, fillH);
                        }
                        animator.refresh();
                    }
                    // A kind 11 in state 37, 38 or 44 is reset during drawing, except in state 38
                    // when attributes[7] is 4.
                    if (kind == 11 && (state == 37 || state == 38 || state == 44)
                            && (attributes[7] != 4 || state != 38)) {
                        ((ActorEntity) this).reset();
                    }
                    break;
            }
        }
    }

    /** Depth in the compact layout, hit points otherwise. */
    private int getCurrentHealth() {
        if (Display.compactLayout) {
            return this.baseY;
        }
        return this.hitPoints;
    }

    /** Shifts the entities of actor list 3 that qualify by the global offset. */
    static void updateSpriteList() {
        Character next;
        // next is read before the entity is moved, so the walk follows the links as they stood.
        for (Character c = actors[3]; c != null; c = next) {
            next = c.nextInList[3];
            // Only entities with flag 0x40000000 clear, 0x2000000 set, flag 4 held and age below
            // 10000 are moved.
            if ((c.flags & 0x40000000) == 0 && (c.flags & 0x2000000) != 0 && c.hasFlag(4) && c.age < 10000) {
                c.posX += (Display.shiftX + c.clipWidth) << Config.fixedShift;
                c.posY += (Display.shiftY + c.clipHeight) << Config.fixedShift;
                c.updateClip();
            }
        }
    }
}
