/**
 * Runs a per-actor state machine driven by rows of GameCanvas.tileMap[groupIndex], where column 0
 * holds a state code, 1 an animation, 2 a duration, 3 a speed and 4 a follow-up code. setAction
 * finds the row for a new state and stores its index in animIndex. tick advances timers and, once
 * the row's duration passes or the animator finishes, calls applyAction with the pending
 * groupFlags code or the row's follow-up. applyAction picks an animation through setAnimationFrame
 * and removes the actor when the state becomes -2. Actors are chained into five static lists
 * through actors[] and nextInList, which findTarget walks to deliver hits.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {
    int energy;
    int state;
    short[] attributes;
    int posX;
    int posY;
    int baseY;
    /**
     * Offset into GameCanvas.angleTable2; applyAction reads entries baseIndex + 4 and baseIndex +
     * 5 of the player's value, so the default -1 must be replaced before that path runs.
     */
    int baseIndex = -1;
    /**
     * Offset into GameCanvas.cellPool; applyAction tests entry animTimer + 3 of the player, so the
     * default -1 would read entry 2.
     */
    int animTimer = -1;
    int layer;
    int ammo2;
    int barY;
    /**
     * Holds getOffsetX() shifted left by Config.fixedShift when setAnimationFrame replays the same
     * animation, and 0 when it switches to another one.
     */
    private int activeCount;
    private int offsetY;
    public int velX;
    public int offsetX;
    public int anchorX;
    public int anchorY2;
    int mapLayer;
    /**
     * Pending action code, -1 when none; it overrides both the argument of setAction and the row
     * follow-up chosen in tick, and applyAction resets it before calling setAction.
     */
    private int groupFlags = -1;
    /**
     * Previous state, written by setAction and changeState just before state is replaced;
     * applyAction tests it against the air codes.
     */
    int groupId = -1;
    /**
     * Heading in GameCanvas angle units (0 or angle180 from updateTurn, or a scaled value from
     * setTurnAngle), passed on to setHeading by faceTarget.
     */
    int facing = -1;
    int ammo;
    int facing2;
    boolean visible;
    private boolean dead;
    private boolean airborne;
    int cooldown;
    /**
     * Direction index, normally 1 to 6, that chooses among animation variants in
     * setAnimationFrame; several branches clamp or rewrite it in place.
     */
    public int facing3;
    public Character parent;
    public Character child;
    static boolean debugEnabled = false;
    static boolean active = true;
    /**
     * Heads of five singly linked actor lists, each continued through nextInList at the same
     * index; applyAction walks list 1 and findTarget walks list 3.
     */
    static Character[] actors = new Character[5];
    /**
     * Milliseconds since the last setAction or changeState, compared in tick against the row's
     * duration column.
     */
    int delay;
    int spawnCounter;
    int maxHealth = 400;
    int deltaX;
    int deltaY;
    int attackCount;
    /**
     * Selects the action table in GameCanvas.tileMap; -1 means no table, so setAction never finds
     * a row and animIndex stays -1.
     */
    int groupIndex = -1;
    /**
     * Row index within tileMap[groupIndex] for the current state, or -1 when setAction found no
     * matching row; readAttribute must not be called while it is -1.
     */
    private int animIndex = -1;
    /**
     * Bitmask of actor kinds that findTarget may hit, bit k for kind k below 64; findTarget sets
     * it back to 0 after each scan, so callers must set bits before every call.
     */
    public static long flagsLow = 0L;
    private static long lastTick = 0L;
    public int action = 0;
    public int[] digits = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Rectangle that findTarget compares every candidate box against.
     */
    static int[] pathBuffer = new int[4];
    /**
     * Static, so writing it through GameCanvas.player in applyAction stores into this one shared
     * value rather than a per-actor field.
     */
    private static int lastAction = 0;
    private int hitTop;
    private int highOffset;
    private static int[] signTable = { 128, -128, 128, -128 };
    private static Character focusSprite;
    int[] bodyOffsets = new int[4];
    int[] boundingBox = new int[4];
    private static int[] cache = new int[20];
    public static Character activeInstance = null;
    private static int[] distanceThresholds = { 160, 120, 80, 50, 40 };
    /**
     * Successor of this actor in each of the five lists rooted in actors[], with the same index
     * meaning as actors[].
     */
    Character[] nextInList = new Character[5];
    int kind;
    /**
     * Bit 8 is set when a row's animation is -2 or when an actor with no row is removed;
     * applyAction tests it when choosing whether to play.
     */
    int flags;
    Cursor animator;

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
            this.spawnCounter += Drawable2.fixedStep;
            this.maxHealth += Drawable2.fixedStep;
            this.deltaX += Drawable2.fixedStep;
            this.deltaY += Drawable2.fixedStep;
        } else {
            this.delay += GameCanvas.frameDelta;
            this.spawnCounter += GameCanvas.frameDelta;
            this.maxHealth += GameCanvas.frameDelta;
            this.deltaX += GameCanvas.frameDelta;
            this.deltaY += GameCanvas.frameDelta;
        }

        // Rows with a nonzero duration end on the timer, for example a duration of 300 with a 50
        // ms delta ends on the sixth tick; rows with duration 0, or actors without a row, end when
        // the animator reports it is finished.
        if (this.animIndex != -1 && this.readAttribute(2) != 0) {
            if (this.delay >= this.readAttribute(2)) {
                finished = true;
            }
        } else if (this.animator != null && this.animator.isFinished()) {
            finished = true;
        }

        // A pending groupFlags code takes priority over the row's follow-up column; a follow-up of
        // -1 means the row simply holds its last state.
        if (finished && this.groupFlags != -1) {
            this.applyAction(this.groupFlags);
        } else if (finished && this.animIndex != -1 && this.readAttribute(4) != -1) {
            this.applyAction(this.readAttribute(4));
        }
    }

    /**
     * Reads one column of the current action row; needs groupIndex and animIndex both valid, since
     * -1 in either gives an out-of-range array index.
     */
    final int readAttribute(int index) {
        return GameCanvas.tileMap[this.groupIndex][this.animIndex][index];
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
                this.anchorX = 0;
                this.anchorY2 = 0;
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

            // Runs only when cellPool entry animTimer + 3 of the player is 3; the overlay cursor
            // is created on first use and reused afterwards.
            if (this.visible && this.kind == 1 && GameCanvas.cellPool[GameCanvas.player.animTimer + 3] == 3) {
                if (Camera.overlay == null) {
                    Camera.overlay = new Cursor(GameCanvas.sprites2[24], 0, 0);
                }

                // The overlay is restarted only once its previous run has finished, so repeated
                // actions while it plays do not restart it or repeat the sound.
                if (Camera.overlay.isFinished()) {
                    GameCanvas.player.hitTop = GameCanvas.sin(GameCanvas.angleTable2[GameCanvas.player.baseIndex + 4]);
                    GameCanvas.player.highOffset = GameCanvas.sin(GameCanvas.angleTable2[GameCanvas.player.baseIndex + 5]);
                    Camera.overlay.play(0, 1);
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
                Character other = actors[1];
                GameCanvas.player.updateClip();

                while (other != null) {
                    if (other.kind == 9 && other.animator.currentAnimation == 10) {
                        int[] box = other.boundingBox;
                        other.transformCopy(box);
                        if (overlaps(other.computeScreenBounds(box), GameCanvas.player.boundingBox)) {
                            other.animator.play(12, 1);
                        }
                    }

                    // Advances along list 1 through the same index of nextInList that actors[1]
                    // roots.
                    other = other.nextInList[1];
                }
            }
        }

        // Cleared first because setAction would otherwise replace code with this pending value.
        this.groupFlags = -1;
        this.setAction(code);
        // With no row for the new state, no animation is chosen here and the animator keeps
        // whatever it was playing.
        if (this.animIndex != -1) {
            int animation = this.readAttribute(1);
            // After setAction, groupId holds the previous state, so this plays animation 22 when a
            // kind 1 actor enters state 5 straight from an air state.
            if (this.kind == 1 && isAirCode(this.groupId) && this.state == 5) {
                animation = 22;
            }

            byte loopMode;
            // Loop mode 1 goes to rows with a negative duration and to rows with duration 0 and a
            // follow-up, which are the rows tick ends on animator.isFinished; every other row gets
            // -1.
            if (this.readAttribute(2) == 0 && this.readAttribute(4) != -1 || this.readAttribute(2) < 0) {
                loopMode = 1;
            } else {
                loopMode = -1;
            }

            // Animation -2 sets flags bit 8 without playing anything; while bit 8 is clear, -3 and
            // -4 also play nothing; every other case reaches setAnimationFrame.
            if (animation == -2) {
                this.flags |= 8;
            } else if ((this.flags & 8) == 0 || animation == -1) {
                if (animation == -3) {
                    this.flags &= -9;
                } else if (animation != -4) {
                    this.setAnimationFrame(animation, loopMode);
                }
            } else {
                this.setAnimationFrame(animation, loopMode);
            }
        }

        // State -2 means removal; deactivate(true) runs whether or not the state had a table row.
        if (this.state == -2) {
            if (this.animIndex == -1) {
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
     * Codes 2, 3 and 135 count as air states; applyAction tests groupId against them and isInAir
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
     * state, facing3 and cooldown, kind 25 shifts by facing2, and every other kind plays the
     * request unchanged.
     */
    private void setAnimationFrame(int action, int loopMode) {
        Cursor animator;
        int animation;
        // With flag2 bit 256, replaying the current animation keeps the present offsets in
        // fixed-point form, while a different animation resets both to 0; this runs before
        // anything is played.
        if (this.hasFlag2(256)) {
            if (action != (animator = this.animator).currentAnimation) {
                this.activeCount = 0;
                this.offsetY = 0;
            } else {
                this.activeCount = this.getOffsetX() << Config.fixedShift;
                this.offsetY = this.getOffsetY() << Config.fixedShift;
            }
        }

        if (this.kind == 1) {
            if (this.kind == 1 && !debugEnabled) {
                // Outside debug mode, facing3 values above 5 fall back to 3 except in states 119,
                // 115, 116, 136, 113 and 120, and state 113 is then clamped as well, so 6 survives
                // only in the remaining listed states.
                if (this.facing3 > 5 && this.state != 119 && this.state != 115 && this.state != 116 &&
                        this.state != 136 && this.state != 113 && this.state != 120) {
                    this.facing3 = 3;
                }

                if (this.facing3 > 5 && this.state == 113) {
                    this.facing3 = 3;
                }
            }

            // State 113 uses the 95 to 98 set when cooldown is 1 and the 39 to 43 set otherwise.
            if (this.state == 113) {
                // With cooldown 1, facing3 3 plays 95, 1 or 2 play 96, 4 or 5 play 98, and any
                // other value plays 97 - facing3, so 0 gives 97.
                if (this.cooldown == 1) {
                    if (this.facing3 == 3) {
                        animator = this.animator;
                        animation = 95;
                        animator.play(animation, loopMode);
                    } else {
                        // Both 1 and 2 share animation 96 here.
                        if (this.facing3 != 2 && this.facing3 != 1) {
                            if (this.facing3 == 4 || this.facing3 == 5) {
                                animator = this.animator;
                                animation = 98;
                            } else {
                                animator = this.animator;
                                animation = 97 - this.facing3;
                            }

                            animator.play(animation, loopMode);
                        } else {
                            animator = this.animator;
                            animation = 96;
                            animator.play(animation, loopMode);
                        }
                    }
                } else if (this.facing3 == 3) {
                    // Without cooldown, facing3 1 plays 41, 2 plays 40, 3 plays 39, and 4 or 5
                    // share 43.
                    animator = this.animator;
                    animation = 39;
                    animator.play(animation, loopMode);
                } else if (this.facing3 != 4 && this.facing3 != 5) {
                    animator = this.animator;
                    animation = 42 - this.facing3;
                    animator.play(animation, loopMode);
                } else {
                    animator = this.animator;
                    animation = 43;
                    animator.play(animation, loopMode);
                }
            } else if (this.state == 0 && debugEnabled) {
                // Debug state 0 uses the same sets as state 113 but has no separate 4 or 5 case,
                // so facing3 4 plays 97 - 4 = 93 with cooldown and 42 - 4 = 38 without.
                if (this.cooldown == 1) {
                    if (this.facing3 == 3) {
                        animator = this.animator;
                        animation = 95;
                        animator.play(animation, loopMode);
                    } else if (this.facing3 != 2 && this.facing3 != 1) {
                        animator = this.animator;
                        animation = 97 - this.facing3;
                        animator.play(animation, loopMode);
                    } else {
                        animator = this.animator;
                        animation = 96;
                        animator.play(animation, loopMode);
                    }
                } else if (this.facing3 == 3) {
                    animator = this.animator;
                    animation = 39;
                    animator.play(animation, loopMode);
                } else {
                    animator = this.animator;
                    animation = 42 - this.facing3;
                    animator.play(animation, loopMode);
                }
            } else if (this.state == 106 && debugEnabled) {
                animator = this.animator;
                animation = 106;
                animator.play(animation, loopMode);
            } else if (this.state == 121 && this.cooldown == 1) {
                animator = this.animator;
                animation = 95;
                animator.play(animation, loopMode);
            } else if (this.state == 107 && debugEnabled) {
                animator = this.animator;
                animation = 104;
                animator.play(animation, loopMode);
            } else {
                if (this.state == 108 && debugEnabled) {
                    animator = this.animator;
                    animation = 108;
                    animator.play(animation, loopMode);
                } else {
                    int dis;
                    // State 119 maps facing3 5 onto 4 through dis, so 4 and 5 share one animation;
                    // 6 plays 106 or 52 and 1 or 2 play 103 or 91.
                    if (this.state == 119) {
                        if (this.facing3 == 5) {
                            dis = 4;
                        } else {
                            dis = this.facing3;
                        }

                        if (this.cooldown == 1) {
                            if (this.facing3 == 6) {
                                animator = this.animator;
                                animation = 106;
                                animator.play(animation, loopMode);
                            } else if (this.facing3 != 1 && this.facing3 != 2) {
                                animator = this.animator;
                                // With cooldown the offset is dis - 1, so facing3 3 plays 104 and
                                // facing3 4 or 5 plays 105.
                                animation = 102 + dis - 1;
                                animator.play(animation, loopMode);
                            } else {
                                animator = this.animator;
                                animation = 103;
                                animator.play(animation, loopMode);
                            }
                        } else if (this.facing3 == 6) {
                            animator = this.animator;
                            animation = 52;
                            animator.play(animation, loopMode);
                        } else if (this.facing3 != 1 && this.facing3 != 2) {
                            animator = this.animator;
                            // Without cooldown facing3 3 plays 50 and facing3 4 or 5 plays 51.
                            animation = 47 + dis;
                            animator.play(animation, loopMode);
                        } else {
                            animator = this.animator;
                            animation = 91;
                            animator.play(animation, loopMode);
                        }
                    } else if (this.state == 115) {
                        // dis folds facing3 to 1..3: 1 and 2 give 1, 3 gives 2, 4 and 5 give 3,
                        // and other values pass through.
                        if (this.facing3 == 2) {
                            dis = 1;
                        } else if (this.facing3 == 3) {
                            dis = 2;
                        } else if (this.facing3 != 4 && this.facing3 != 5) {
                            dis = this.facing3;
                        } else {
                            dis = 3;
                        }

                        // With cooldown the variant is 111 + dis, for example facing3 4 gives 114,
                        // and facing3 6 plays 115; without cooldown it is 57 + dis or 61.
                        if (this.cooldown == 1) {
                            if (this.facing3 == 6) {
                                animator = this.animator;
                                animation = 115;
                                animator.play(animation, loopMode);
                            } else {
                                animator = this.animator;
                                animation = 111 + dis;
                                animator.play(animation, loopMode);
                            }
                        } else if (this.facing3 == 6) {
                            animator = this.animator;
                            animation = 61;
                            animator.play(animation, loopMode);
                        } else {
                            animator = this.animator;
                            animation = 57 + dis;
                            animator.play(animation, loopMode);
                        }
                    } else {
                        if (this.state == 116) {
                            if (this.cooldown == 1) {
                                // In state 116, a player whose parent is a kind 10 actor in state
                                // 7 forces animation 115 and returns before facing3 is looked at.
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        ((Character) GameCanvas.player.parent).state == 7) {
                                    animator = this.animator;
                                    animation = 115;
                                    animator.play(animation, loopMode);
                                    return;
                                }

                                // Otherwise state 116 folds facing3 exactly as state 115 does and
                                // plays 111 + dis, or 115 for facing3 6.
                                if (this.facing3 == 2) {
                                    dis = 1;
                                } else if (this.facing3 == 3) {
                                    dis = 2;
                                } else if (this.facing3 != 4 && this.facing3 != 5) {
                                    dis = this.facing3;
                                } else {
                                    dis = 3;
                                }

                                if (this.facing3 == 6) {
                                    animator = this.animator;
                                    animation = 115;
                                    animator.play(animation, loopMode);
                                } else {
                                    animator = this.animator;
                                    animation = 111 + dis;
                                    animator.play(animation, loopMode);
                                }
                            } else {
                                // Same parent test as above, forcing animation 61 when cooldown is
                                // not 1.
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        ((Character) GameCanvas.player.parent).state == 7) {
                                    animator = this.animator;
                                    animation = 61;
                                    animator.play(animation, loopMode);
                                    return;
                                }

                                if (this.facing3 == 2) {
                                    dis = 1;
                                } else if (this.facing3 == 3) {
                                    dis = 2;
                                } else if (this.facing3 != 4 && this.facing3 != 5) {
                                    dis = this.facing3;
                                } else {
                                    dis = 3;
                                }

                                if (this.facing3 == 6) {
                                    animator = this.animator;
                                    animation = 61;
                                    animator.play(animation, loopMode);
                                } else {
                                    animator = this.animator;
                                    animation = 57 + dis;
                                    animator.play(animation, loopMode);
                                }
                            }
                        } else if (debugEnabled && this.state == 123) {
                            // Unlike the dis mapping, debug state 123 rewrites facing3 itself, so
                            // the folded value stays stored after this call; loop mode is always 1
                            // here.
                            if (this.facing3 == 2) {
                                this.facing3 = 1;
                            } else if (this.facing3 == 3) {
                                this.facing3 = 2;
                            } else if (this.facing3 == 4 || this.facing3 == 5) {
                                this.facing3 = 3;
                            }

                            if (this.cooldown == 1) {
                                if (this.facing3 == 6) {
                                    animator = this.animator;
                                    animation = 115;
                                    animator.play(animation, 1);
                                } else {
                                    animator = this.animator;
                                    animation = 111 + this.facing3;
                                    animator.play(animation, 1);
                                }
                            } else if (this.facing3 == 6) {
                                animator = this.animator;
                                animation = 61;
                                animator.play(animation, 1);
                            } else {
                                animator = this.animator;
                                animation = 57 + this.facing3;
                                animator.play(animation, 1);
                            }
                        } else if (debugEnabled && this.state == 141) {
                            // Debug state 141 forces 115 or 61 when the player's parent is kind 10
                            // with attributes[9] equal to 1; otherwise it folds facing3 in place
                            // like state 123.
                            if (this.cooldown == 1) {
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        GameCanvas.player.parent.attributes[9] == (short) 1) {
                                    animator = this.animator;
                                    animation = 115;
                                    animator.play(animation, loopMode);
                                } else {
                                    if (this.facing3 == 2) {
                                        this.facing3 = 1;
                                    } else if (this.facing3 == 3) {
                                        this.facing3 = 2;
                                    } else if (this.facing3 == 4 || this.facing3 == 5) {
                                        this.facing3 = 3;
                                    }

                                    if (this.facing3 == 6) {
                                        animator = this.animator;
                                        animation = 115;
                                        animator.play(animation, 1);
                                    } else {
                                        animator = this.animator;
                                        animation = 111 + this.facing3;
                                        animator.play(animation, 1);
                                    }
                                }
                            } else {
                                if (GameCanvas.player.parent != null && GameCanvas.player.parent.kind == 10 &&
                                        GameCanvas.player.parent.attributes[9] == (short) 1) {
                                    animator = this.animator;
                                    animation = 61;
                                    animator.play(animation, loopMode);
                                } else {
                                    if (this.facing3 == 2) {
                                        this.facing3 = 1;
                                    } else if (this.facing3 == 3) {
                                        this.facing3 = 2;
                                    } else if (this.facing3 == 4 || this.facing3 == 5) {
                                        this.facing3 = 3;
                                    }

                                    if (this.facing3 == 6) {
                                        animator = this.animator;
                                        animation = 61;
                                        animator.play(animation, 1);
                                    } else {
                                        animator = this.animator;
                                        animation = 57 + this.facing3;
                                        animator.play(animation, 1);
                                    }
                                }
                            }
                        } else if (debugEnabled && this.state == 132) {
                            // Debug state 132 folds facing3 in place and plays 116 + facing3 with
                            // cooldown or 62 + facing3 without, with 120 and 66 for facing3 6.
                            if (this.facing3 == 2) {
                                this.facing3 = 1;
                            } else if (this.facing3 == 3) {
                                this.facing3 = 2;
                            } else if (this.facing3 == 4 || this.facing3 == 5) {
                                this.facing3 = 3;
                            }

                            if (this.cooldown == 1) {
                                if (this.facing3 == 6) {
                                    animator = this.animator;
                                    animation = 120;
                                    animator.play(animation, 1);
                                } else {
                                    animator = this.animator;
                                    animation = 116 + this.facing3;
                                    animator.play(animation, 1);
                                }
                            } else if (this.facing3 == 6) {
                                animator = this.animator;
                                animation = 66;
                                animator.play(animation, 1);
                            } else {
                                animator = this.animator;
                                animation = 62 + this.facing3;
                                animator.play(animation, 1);
                            }
                        } else if (this.state == 136) {
                            // State 5 is caught before the 4-or-5 case, so facing3 5 gives dis 4
                            // while 4 gives 3; with cooldown facing3 5 therefore plays 116 + 4 =
                            // 120, the same animation as facing3 6.
                            if (this.facing3 == 5) {
                                dis = 4;
                            } else if (this.facing3 == 2) {
                                dis = 1;
                            } else if (this.facing3 == 3) {
                                dis = 2;
                            } else if (this.facing3 != 4 && this.facing3 != 5) {
                                dis = this.facing3;
                            } else {
                                dis = 3;
                            }

                            if (this.cooldown == 1) {
                                if (this.facing3 == 6) {
                                    animator = this.animator;
                                    animation = 120;
                                    animator.play(animation, loopMode);
                                } else {
                                    animator = this.animator;
                                    animation = 116 + dis;
                                    animator.play(animation, loopMode);
                                }
                            } else if (this.facing3 == 6) {
                                animator = this.animator;
                                animation = 66;
                                animator.play(animation, loopMode);
                            } else {
                                animator = this.animator;
                                animation = 62 + dis;
                                animator.play(animation, loopMode);
                            }
                        } else if ((this.state == 3 || this.state == 2) && debugEnabled) {
                            // dis equals facing3 except that 5 becomes 4; facing3 6 plays 106 with
                            // cooldown or 52 without, and loop mode is always 1.
                            if (this.facing3 == 5) {
                                dis = 4;
                            } else {
                                dis = this.facing3;
                            }

                            if (this.cooldown == 1) {
                                if (this.facing3 == 6) {
                                    animator = this.animator;
                                    animation = 106;
                                    animator.play(animation, 1);
                                } else if (this.facing3 == 1 && this.facing3 == 2) {
                                    animator = this.animator;
                                    animation = 103;
                                    animator.play(animation, 1);
                                } else {
                                    animator = this.animator;
                                    animation = 102 + dis;
                                    animator.play(animation, 1);
                                }
                            } else if (this.facing3 == 6) {
                                animator = this.animator;
                                animation = 52;
                                animator.play(animation, 1);
                            } else if (this.facing3 == 1 && this.facing3 == 2) {
                                animator = this.animator;
                                animation = 91;
                                animator.play(animation, 1);
                            } else {
                                animator = this.animator;
                                animation = 47 + dis;
                                animator.play(animation, 1);
                            }
                        } else if (this.state == 1 && debugEnabled) {
                            // Debug state 1 plays 107 with cooldown and 53 without, ignoring
                            // facing3.
                            if (this.cooldown == 1) {
                                animator = this.animator;
                                animation = 107;
                                animator.play(animation, loopMode);
                            } else {
                                animator = this.animator;
                                animation = 53;
                                animator.play(animation, loopMode);
                            }
                        } else if (this.state == 114) {
                            // State 114 mirrors debug state 0: 95 or 97 - facing3 with cooldown,
                            // 39 or 42 - facing3 without.
                            if (this.cooldown == 1) {
                                if (this.facing3 == 3) {
                                    animator = this.animator;
                                    animation = 95;
                                    animator.play(animation, loopMode);
                                } else {
                                    animator = this.animator;
                                    animation = 97 - this.facing3;
                                    animator.play(animation, loopMode);
                                }
                            } else if (this.facing3 == 3) {
                                animator = this.animator;
                                animation = 39;
                                animator.play(animation, loopMode);
                            } else {
                                animator = this.animator;
                                animation = 42 - this.facing3;
                                animator.play(animation, loopMode);
                            }
                        } else {
                            // Debug state 102 forces loop mode 1 before sharing the state 118
                            // mapping.
                            if (this.state == 118 || this.state == 102 && debugEnabled) {
                                if (this.state == 102 && debugEnabled) {
                                    loopMode = 1;
                                }

                                // facing3 is capped at 3 in place, so values 4 to 6 play the
                                // facing3 3 variant from here on.
                                if (this.facing3 > 3) {
                                    this.facing3 = 3;
                                }

                                // With cooldown 3 plays 99, 1 or 2 play 100 and anything else
                                // plays 101; without cooldown the same choices give 44, 45 and 46.
                                if (this.cooldown == 1) {
                                    if (this.facing3 == 3) {
                                        animator = this.animator;
                                        animation = 99;
                                        animator.play(animation, loopMode);
                                    } else if (this.facing3 != 1 && this.facing3 != 2) {
                                        animator = this.animator;
                                        animation = 101;
                                        animator.play(animation, loopMode);
                                    } else {
                                        animator = this.animator;
                                        animation = 100;
                                        animator.play(animation, loopMode);
                                    }
                                } else if (this.facing3 == 3) {
                                    animator = this.animator;
                                    animation = 44;
                                    animator.play(animation, loopMode);
                                } else if (this.facing3 != 1 && this.facing3 != 2) {
                                    animator = this.animator;
                                    animation = 46;
                                    animator.play(animation, loopMode);
                                } else {
                                    animator = this.animator;
                                    animation = 45;
                                    animator.play(animation, loopMode);
                                }
                            } else if (this.state == 117) {
                                // State 117 ignores facing3 and plays 111 with cooldown or 57
                                // without.
                                if (this.cooldown == 1) {
                                    animator = this.animator;
                                    animation = 111;
                                    animator.play(animation, loopMode);
                                } else {
                                    animator = this.animator;
                                    animation = 57;
                                    animator.play(animation, loopMode);
                                }
                            } else if (this.state == 111) {
                                animator = this.animator;
                                animation = 5;
                                animator.play(animation, loopMode);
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
     * speed from it, records the old state in groupId and notifies the new state with input 10.
     */
    public final void setAction(int newState) {
        this.onInput(18, this.state);
        // Restarts the row timer that tick compares with the duration column.
        this.delay = 0;
        // A pending groupFlags code wins over the requested state; applyAction clears it
        // beforehand so its own code is used.
        if (this.groupFlags != -1) {
            newState = this.groupFlags;
        }

        int index;
        label46:
        {
            int wanted = newState;
            Character self = this;
            // Linear search for the first row whose column 0 equals the wanted state; a match
            // jumps out with index set, while no table or no match falls through to -1.
            if (this.groupIndex != -1) {
                index = 0;

                while (true) {
                    if (index >= GameCanvas.tileMap[self.groupIndex].length) {
                        break;
                    }

                    if (GameCanvas.tileMap[self.groupIndex][index][0] == wanted) {
                        break label46;
                    }

                    ++index;
                }
            }

            index = -1;
        }

        this.animIndex = index;
        if (this.animIndex != -1) {
            // Column 3 is scaled into fixed-point by Config.fixedShift, so a value of 2 with a
            // shift of 8 gives a speed of 512; without a row the speed is 0.
            index = this.readAttribute(3);
            this.setSpeed(index << Config.fixedShift);
        } else {
            this.setSpeed(0);
        }

        this.groupId = this.state;
        this.state = newState;
        this.onInput(10, newState);
    }

    /**
     * Replaces the state and restarts the timer without a table lookup, speed change, notification
     * or groupFlags override, so animIndex still points at the previous row and tick keeps timing
     * against that row.
     */
    public final void changeState(int newState) {
        this.delay = 0;
        this.groupId = this.state;
        this.state = newState;
    }

    /**
     * Turns toward the player: actors with mapLayer 0 or above change their heading angle, the
     * others only flip their sprite and the sign of velX; equal x positions count as the player
     * being to the right.
     */
    public final void updateTurn() {
        if (this.mapLayer >= 0) {
            if (GameCanvas.player.posX < this.posX) {
                this.facing = GameCanvas.angle180;
            } else {
                this.facing = 0;
            }

            // The heading is wrapped into one turn before the test, and anything from angle90 to
            // angle270 inclusive counts as facing left and flips the sprite.
            int angle = this.facing % GameCanvas.angle360;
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
    public final boolean isFacingAway() {
        return GameCanvas.player.posX < this.posX && this.isFlipped() ||
                GameCanvas.player.posX > this.posX && !this.isFlipped();
    }

    /**
     * Aims at the horizontal centre of the player's bounding box and its boundingBox[1] edge, then
     * converts the heading and passes it to setHeading with mapLayer.
     */
    public final void faceTarget() {
        int x = this.posX;
        int y = this.posY;
        int centerX = (GameCanvas.player.boundingBox[0] + GameCanvas.player.boundingBox[2]) / 2;
        int angle = GameCanvas.angleOf(centerX - x, GameCanvas.player.boundingBox[1] - y);
        // Scales the angle by 360 / 256 into degrees, for example 64 becomes 90, before
        // setTurnAngle converts it back into GameCanvas units.
        this.setTurnAngle(angle * 360 / 256);
        this.setHeading(this.mapLayer, this.facing);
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
     * Uses the same side-and-flip pairing as isFacingAway; a target on the other side can still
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
     * fixedScale of 1024 gives 256; the result is not wrapped before the flip test.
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
     * pathBuffer and returns the last one hit, or null when none.
     */
    public final Character findTarget(int strength) {
        Character found = null;
        // Refreshes this actor's attack box before any candidate is compared.
        this.updateAttackBox();
        Character candidate = actors[3];

        while (candidate != null) {
            // The successor is read first, and every skip path continues from it.
            Character next = candidate.nextInList[3];
            // A fresh zeroed box for each candidate, so one candidate's bounds never carry into
            // the next.
            int[] box = new int[]{0, 0, 0, 0};
            // only kinds whose bit is set in flagsLow can be hit
            if (candidate.kind < 64 && (1L << candidate.kind & flagsLow) != 0L ||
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
                            if (overlaps(box, pathBuffer)) {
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

                    if (candidate.kind < 64 && (1L << candidate.kind & flagsLow) != 0L ||
                            candidate.kind >= 64 && (1L << candidate.kind - 64 & 0L) != 0L) {
                        if (candidate != this && overlaps(box, pathBuffer)) {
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
        flagsLow = 0L;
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
}
