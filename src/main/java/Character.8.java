/**
 * Drives one game entity's per-tick behaviour through state machines, each picked by what the
 * entity is: a wandering dasher, a timed hazard, a lift that carries the player, and a platform
 * that raises and lowers with the camera. Each routine reads and writes the shared Game.player and
 * the camera fields, and applies damage through the same three-call sequence on the player. Hit
 * tests build screen-space boxes from bodyOffsets and compare depth through baseY. Static timers
 * such as bgOffset, plus the static pathBuffer that prepareTurn fills, are shared by every
 * instance. saveState and loadState write and read a fixed little record, and must see the same
 * compactLayout and animator presence.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {
   int energy;
   int state;
   /**
    * Per-entity table read by fixed indices, such as 3 and 7 for the steering target, 8 for the
    * damage delay, 10 for an actor id and 11 for a wait or energy value.
    */
   short[] attributes;
   int posX;
   int posY;
   int baseY;
   int layer;
   int hp2;
   int ammo2;
   private int activeCount;
   private int offsetY;
   public int velX;
   public int velY;
   /**
    * Per-tick vertical step. updateVertical feeds it through Game.sin into baseY, and the easing
    * states set it to remaining distance over remaining time.
    */
   public int pauseTime = 0;
   int facing = -1;
   int facing2;
   boolean visible;
   int fadeTimer;
   int auxValue;
   int cooldown;
   public int facing3;
   public Character child;
   static boolean debugEnabled = false;
   static boolean enabled = true;
   private static long lastTick = 0L;
   /**
    * Shared scratch filled by prepareTurn and read straight after it, with [0] and [1] as a
    * position and [0] and [2] as a horizontal span, so no other prepareTurn call may run in
    * between.
    */
   static int[] pathBuffer = new int[4];
   Tracker hitCounter;
   static Tracker fontSmall;
   public int cooldown2;
   public int damageTimer;
   private int stunTimer;
   private int attackTimer;
   private int bottomOffset;
   private int hitLeft;
   private int hitTop;
   private int highOffset;
   private int bottomBound;
   private int bounceTimer;
   private int carryX2;
   private int carryY;
   private static int[] pointsX;
   private static int[] signTable = new int[]{128, -128, 128, -128};
   private static Character homeTarget;
   private static Character focusSprite;
   private static int[] pathBuffer2;
   private static int cameraTarget;
   /**
    * Passed to computeScreenBounds to build the hit box used by canAttackPlayer and
    * isTargetVisible.
    */
   int[] bodyOffsets = new int[4];
   /**
    * Read as left, top, right, bottom by applyCollisionPush when clamping against the containing
    * slot.
    */
   int[] boundingBox = new int[4];
   private static int[] boxCache = new int[4];
   private static int[] workBuffer = new int[20];
   public static Character activeInstance = null;
   private int attackMode;
   private int attackStep;
   int direction;
   private int animFrameStart;
   private int animCount;
   /**
    * Held in the SPEED_SHIFT fixed-point scale, and doubled when a dasher launches.
    */
   private static int dashSpeed = 50 << Updatable.SPEED_SHIFT;
   private int pauseTimer;
   private static int jumpBoost = 10 << Updatable.SPEED_SHIFT;
   /**
    * Static, so every instance shares this countdown, and it doubles as the spawn-interval
    * accumulator in updateVertical state 2.
    */
   private static int bgOffset;
   private static int bgBase;
   private static int bgSpeed;
   /**
    * Vertical offsets for spawned projectiles, indexed by bgSpeed or by its mirror 9 - bgSpeed.
    */
   private static int[] distanceThresholds;
   int kind;
   int flags;
   private int pose;
   Cursor animator;

   /**
    * Drives only the Y axis toward a target built from attributes[3] plus attributes[7], returning
    * true once the entity is snapped onto it and false while still moving.
    */
   private boolean steerToward(boolean flagX, boolean flagY, boolean flagZ) {
      int moveY = 1;
      int moveX = 0;
      int speed = 200 << Updatable.SPEED_SHIFT;
      // The sign of attributes[7] picks the starting direction before any distance is known.
      if(this.attributes[7] < 0) {
         this.velY = -speed;
      } else {
         this.velY = speed;
      }

      if(this.velY == 0 && this.velX == 0) {
         return false;
      } else {
         int targetX = this.posX;
         // The target is held in fixed point, so the tile-like sum is shifted by Engine.fixedShift
         // to match posY.
         int targetY = (this.attributes[3] + this.attributes[7]) << Engine.fixedShift;
         int tolerance = speed >> 1;
         int dx = targetX - this.posX;
         int dy = targetY - this.posY;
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
               this.posX = targetX;
            }

            if(moveY != 0) {
               this.posY = targetY;
            }

            return true;
         } else {
            if(dx != 0 && moveX != 0) {
               // Velocity is the speed scaled by distance over the axis delta through Game's
               // fixed-point helpers, and it is skipped when the delta is zero so divFixed never
               // divides by zero.
               this.velX = Game.mulFixed(Game.divFixed(speed, dx), distance);
            }

            if(dy != 0 && moveY != 0) {
               this.velY = Game.mulFixed(Game.divFixed(speed, dy), distance);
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
      if(Game.player.state == 159) {
         return;
      }
      // A grabbed player is knocked off on animation frame 5 when this entity has a lower baseY.
      // The damage equals the player's own offsetY rather than the usual hairStyle-scaled amount.
      if(this.attackMode == 0 && this.animator.frameId == 5 && this.baseY < Game.player.baseY && Game.player.grabbed && Game.player.activeCount > 0) {
         Game.player.applyAction(159);
         Game.player.findById(Game.player.isFlipped(), 0);
         Game.player.removeFromLayer(-Game.player.offsetY);
      }

      boolean hit = this.canAttackPlayer();
      if(hit) {
         switch(this.attackMode) {
         // Mode 0 hits whatever the player is doing. Mode 1 spares state 157, and mode 2 spares
         // states 153 to 155.
         case 0:
            Game.player.applyAction(159);
            Game.player.findById(Game.player.isFlipped(), 0);
            Game.player.removeFromLayer(-10 * Game.hairStyle);
            return;
         case 1:
            if(Game.player.state != 157) {
               Game.player.applyAction(159);
               Game.player.findById(Game.player.isFlipped(), 0);
               Game.player.removeFromLayer(-10 * Game.hairStyle);
            }
            break;
         case 2:
            if(Game.player.state != 153 && Game.player.state != 154 && Game.player.state != 155) {
               Game.player.applyAction(159);
               Game.player.findById(Game.player.isFlipped(), 0);
               Game.player.removeFromLayer(-10 * Game.hairStyle);
            }
         }
      }

   }

   /**
    * Dasher lifecycle. With animFrameStart 0 it launches at once from an actor's turn point,
    * otherwise it waits off-screen. It then crosses the screen, and state 4 marks it finished.
    */
   private void updateWanderState() {
      switch(this.state) {
      case 0:
         if(this.animFrameStart == 0) {
            int actorId = this.attributes[10];
            // The actor found through attributes[10] must exist, since prepareTurn is called on it
            // with no null check.
            Character actor = Game.findActor(actorId);
            actor.prepareTurn();
            this.posX = pathBuffer[0];
            this.posY = pathBuffer[1];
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
               this.posX = -50 << Engine.fixedShift;
            }

            if(this.direction == 1) {
               this.posX = 290 << Engine.fixedShift;
            }
         }
         break;
      case 1:
         // Leaving the span -50 to 290, in fixed point, ends the run in state 4, where nothing
         // more happens.
         if(this.posX < -50 << Engine.fixedShift || this.posX > 290 << Engine.fixedShift) {
            this.state = 4;
            return;
         }
         break;
      case 2:
         // When attributes[11] is 0 this test always fails, so the dasher launches on the first
         // tick of state 2.
         if(this.animCount >= this.attributes[11] && this.attributes[11] != 0) {
            this.animCount += Game.frameDelta;
            return;
         }

         if(this.direction == 0) {
            this.velX = dashSpeed << 1;
            this.posX = -50 << Engine.fixedShift;
         }

         if(this.direction == 1) {
            this.velX = -dashSpeed << 1;
            this.posX = 290 << Engine.fixedShift;
         }

         this.state = 3;
         this.posY = 0;
         return;
      case 3:
         // The exit span is 50 wider on each side than the span it launched from, so a dasher
         // placed at -50 or 290 is not retired on the same tick.
         if(this.posX < -100 << Engine.fixedShift || this.posX > 340 << Engine.fixedShift) {
            this.state = 4;
            return;
         }

         // Tracking the player's baseY keeps the depth test in checkHitBox always passing, so only
         // horizontal overlap matters.
         this.baseY = Game.player.baseY;
         if(Game.player.state == 159) {
            return;
         }

         boolean hit = this.canAttackPlayer();
         if(hit) {
            switch(this.animFrameStart) {
            case 0:
               Game.player.applyAction(159);
               Game.player.findById(Game.player.isFlipped(), 0);
               Game.player.removeFromLayer(-10 * Game.hairStyle);
               return;
            case 1:
               if(Game.player.state != 157) {
                  Game.player.applyAction(159);
                  Game.player.findById(Game.player.isFlipped(), 0);
                  Game.player.removeFromLayer(-10 * Game.hairStyle);
               }
               break;
            case 2:
               if(Game.player.state != 153 && Game.player.state != 154) {
                  Game.player.applyAction(159);
                  Game.player.findById(Game.player.isFlipped(), 0);
                  Game.player.removeFromLayer(-10 * Game.hairStyle);
               }
            }
         }
      // Falls through from state 3 into this empty case, so nothing extra runs.
      case 4:
      }

   }

   /**
    * Timed hazard: state 0 waits out a stun and then a delay while following the player, state 1
    * counts two timers down, and state 2 damages a player standing inside the span prepareTurn
    * returns. State 3 bobs while counting the same timers.
    */
   private void updateHitState() {
      switch(this.state) {
      case 0:
         // The sound fires only on the tick when damageTimer still equals its starting value in
         // attributes[8].
         if(this.damageTimer == this.attributes[8]) {
            Game.queueSound(-1);
         }

         if(this.stunTimer > 0) {
            // The stun is spent first, and damageTimer does not move until it has run out.
            this.stunTimer -= Game.frameDelta;
            if(this.stunTimer <= 0) {
               this.clearFlag(8);
               return;
            }
            return;
         } else if(this.damageTimer > 0) {
            this.damageTimer -= Game.frameDelta;
            // During the delay the hazard keeps the player's X, so it lands where the player
            // stands when it triggers.
            this.posX = Game.player.posX;
         } else {
            Game.queueSound(37);
            this.applyAction(1);
         }

         this.baseY = Game.player.baseY;
         return;
      case 1:
         if(this.cooldown2 > 0) {
            this.cooldown2 -= Game.frameDelta;
         } else if(this.attackTimer > 0) {
            this.attackTimer -= Game.frameDelta;
         } else {
            Game.queueSound(40);
            this.applyAction(2);
         }

         this.baseY = Game.player.baseY;
         return;
      case 2:
         // Player states 161 and 162 make the player immune here.
         if(Game.player.state == 161 || Game.player.state == 162) {
            return;
         }

         this.prepareTurn();
         // The player must be within 1 to 19 units of baseY past this entity and strictly inside
         // pathBuffer[0] to pathBuffer[2].
         if(Game.player.baseY - this.baseY > 0 && Game.player.baseY - this.baseY < 20 && Game.player.posX > pathBuffer[0] && Game.player.posX < pathBuffer[2] && Game.player.state != 159) {
            Game.player.findById(Game.player.isFlipped(), 0);
            Game.player.removeFromLayer(-10 * Game.hairStyle);
            Game.player.applyAction(159);
            return;
         }
         break;
      case 3:
         this.baseY += Game.sin(Game.menuState);
         if(this.cooldown2 > 0) {
            this.cooldown2 -= Game.frameDelta;
            return;
         }

         if(this.attackTimer > 0) {
            this.attackTimer -= Game.frameDelta;
            return;
         }

         Game.queueSound(40);
         this.applyAction(2);
      }

   }

   /**
    * Lift that grabs the player: it closes in, then either grabs (state 4) or, on key 1, carries
    * the player up to LIFT_HEIGHT and back to RIDE_HEIGHT over two timed phases.
    */
   private void updateApproachState() {
      Character player = Game.player;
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
            Game.player.grabbed = true;
            this.state = 4;
            return;
         }

         if(Game.isKeyHeld(1)) {
            Game.player.grabbed = false;
            // The starting step is one fifth of the gap, moved into fixed point.
            player.pauseTime = (this.baseY - player.baseY << Engine.fixedShift) / 5;
            player.applyAction(160);
            this.pauseTimer = 4500;
            this.state = 2;
            return;
         }
         break;
      case 2:
         // Eases the player toward camera centre by a fifth of the gap each tick, then snaps once
         // within 2 units so the easing has an end.
         if(Math.abs(this.posX - (Game.cameraX2 + 120 << Engine.fixedShift)) < 2 << Engine.fixedShift) {
            player.posX = Game.cameraX2 + 120 << Engine.fixedShift;
            player.velX = 0;
         } else {
            player.velX = ((Game.cameraX2 + 120 << Engine.fixedShift) - player.posX) / 5;
         }

         this.pauseTimer -= Game.frameDelta;
         if(Game.sin(Game.cameraX3 - Drawable.LIFT_HEIGHT) - player.baseY > 0 && this.pauseTimer > 0) {
            // The sound is queued on every tick while more than 7000 fixed-point units remain.
            if(Game.cameraX3 - (player.baseY << Engine.fixedShift) - Drawable.LIFT_HEIGHT > 7000) {
               Game.queueSound(-1);
            }

            // Step is frameDelta times remaining distance over remaining time, so the player
            // arrives as the timer runs out. Example: a gap of 9000, a timer of 4500 and a
            // frameDelta of 50 give 100 per tick. The timer is checked to be above zero before
            // this division.
            player.pauseTime = Game.frameDelta * (Game.cameraX3 - Drawable.LIFT_HEIGHT - (player.baseY << Engine.fixedShift)) / this.pauseTimer;
            return;
         }

         player.baseY = Game.sin(Game.cameraX3 - Drawable.LIFT_HEIGHT);
         player.pauseTime = 0;
         player.applyAction(162);
         this.pauseTimer = 1500;
         this.state = 3;
         return;
      case 3:
         this.pauseTimer -= Game.frameDelta;
         if(Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT) - player.baseY < 0 && this.pauseTimer > 0) {
            player.pauseTime = Game.frameDelta * (Game.cameraX3 - Drawable.RIDE_HEIGHT - (player.baseY << Engine.fixedShift)) / this.pauseTimer;
         } else {
            player.baseY = Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT);
            player.pauseTime = 0;
            this.state = 4;
         }
      }

   }

   /**
    * Platform that rises and lowers with the camera and carries the player. The first block drives
    * the player's step, and the switch then moves the platform itself and fires projectiles.
    */
   private void updateVertical() {
      // Movement goes through pauseTime, so zeroing pauseTime stops the platform.
      this.baseY += Game.sin(Game.menuState + this.pauseTime);
      Character player = Game.player;
      if(Game.player.baseY == Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT)) {
         Game.layerOne.play(0, -1);
         Game.gameScreen.play(1, -1);
      }

      // States 1 and 4 let the player push upward with key 5, capped at LIFT_HEIGHT. State 5 pulls
      // the player back to RIDE_HEIGHT.
      if(this.state != 1 && this.state != 4) {
         if(this.state == 5) {
            if(player.baseY > Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT)) {
               player.pauseTime = -Drawable.LIFT_ACCEL / 2;
            } else {
               player.baseY = Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT);
               player.pauseTime = 0;
            }
         }
      } else {
         if(player.baseY > Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT)) {
            player.pauseTime = -Drawable.LIFT_ACCEL / 4;
         }

         if(Game.isKeyHeld(5)) {
            player.pauseTime += Drawable.LIFT_ACCEL;
            Game.layerOne.play(2, -1);
            Game.gameScreen.play(3, -1);
         }

         if(player.baseY > Game.sin(Game.cameraX3 - Drawable.LIFT_HEIGHT) && player.pauseTime > 0) {
            player.baseY = Game.sin(Game.cameraX3 - Drawable.LIFT_HEIGHT);
            player.pauseTime = 0;
         }
      }

      switch(this.state) {
      case 0:
         // Resets the shared countdown so the next state 1 starts with a full 1500.
         bgOffset = 1500;
         if(this.animator.frameId != 0) {
            this.animator.play(0, -1);
         }

         if(Game.isKeyHeld(4) || Game.isKeyHeld(2)) {
            this.velX = jumpBoost;
         }

         // The key 3 or key 1 check runs after the key 4 or key 2 check, so it wins when both are
         // held.
         if(Game.isKeyHeld(3) || Game.isKeyHeld(1)) {
            this.velX = -jumpBoost;
            return;
         }
         break;
      case 1:
         if(Math.abs(this.posX - (Game.cameraX2 + 120 << Engine.fixedShift)) < 2 << Engine.fixedShift) {
            this.posX = Game.cameraX2 + 120 << Engine.fixedShift;
            this.velX = 0;
         } else {
            this.velX = ((Game.cameraX2 + 120 << Engine.fixedShift) - this.posX) / 5;
         }

         bgOffset -= Game.frameDelta;
         if(Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT) - this.baseY > 0 && bgOffset > 0) {
            this.pauseTime = Game.frameDelta * (Game.cameraX3 - Drawable.RIDE_HEIGHT - (this.baseY << Engine.fixedShift)) / bgOffset;
            this.animator.play(1, -1);
            return;
         }

         this.baseY = Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT);
         this.pauseTime = 0;
         this.state = 4;
         this.animator.play(2, 1);
         // Arriving at ride height deals double damage to a player already past CRUSH_HEIGHT.
         if(player.baseY < Game.sin(Game.cameraX3 - Drawable.CRUSH_HEIGHT)) {
            Game.player.applyAction(159);
            Game.player.findById(Game.player.isFlipped(), 0);
            Game.player.removeFromLayer(-20 * Game.hairStyle);
         }
         break;
      case 2:
         // bgBase must be at least 1 here, because it is used as bgBase - 1 to pick the wave row.
         if(bgBase != 0) {
            bgOffset += Game.frameDelta;
            // Once per 300 units of accumulated time, one projectile is fired and bgSpeed counts
            // down, returning to state 0 at 0.
            if(bgOffset > 300) {
               --bgSpeed;
               bgOffset = 0;
               // Above the last index the threshold is mirrored. Example: bgSpeed 7 reads index 2
               // (80), while bgSpeed 3 reads index 3 (50).
               if(bgSpeed > distanceThresholds.length - 1) {
                  this.spawnProjectile(pathWaveTable[bgBase - 1][Math.abs(bgSpeed - 9)], distanceThresholds[9 - bgSpeed]);
               } else {
                  this.spawnProjectile(pathWaveTable[bgBase - 1][Math.abs(bgSpeed - 9)], distanceThresholds[bgSpeed]);
               }
            }

            if(bgSpeed == 0) {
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
         Game.queueSound(25);
         if(player.baseY < Game.sin(Game.cameraX2 + Drawable.CRUSH_HEIGHT)) {
            if(Game.player.state == 159) {
               return;
            }

            Game.player.applyAction(159);
            Game.player.findById(Game.player.isFlipped(), 0);
            Game.player.removeFromLayer(-20 * Game.hairStyle);
         }

         // The animation was started with a count of 1 in state 1, so isDone marks the end of the
         // landing.
         if(this.animator.isDone()) {
            this.animator.play(3, -1);
            bgOffset = 1500;
            this.state = 5;
            return;
         }
         break;
      case 5:
         bgOffset -= Game.frameDelta;
         if(Game.sin(Game.cameraX3 - Drawable.REST_HEIGHT) - this.baseY < 0 && bgOffset > 0) {
            this.pauseTime = Game.frameDelta * (Game.cameraX3 - Drawable.REST_HEIGHT - (this.baseY << Engine.fixedShift)) / bgOffset;
            this.animator.play(3, -1);
         } else {
            this.baseY = Game.sin(Game.cameraX3 - Drawable.REST_HEIGHT);
            this.pauseTime = 0;
            this.state = 0;
            // The player is snapped to ride height together with the platform so the two stay
            // level on return to state 0.
            player.baseY = Game.sin(Game.cameraX3 - Drawable.RIDE_HEIGHT);
            player.pauseTime = 0;
         }
      }

   }

   /**
    * Fires a kind-24 entity at column x, placed heightOffset below Game.sin(cameraX3).
    */
   private void spawnProjectile(int x, int heightOffset) {
      Character projectile = Game.spawnEntity(24, 29, x << Engine.fixedShift, Game.sin(Game.cameraX3) - heightOffset);
      projectile.cooldown2 = 3000;
      // The energy value is cut to a short to fit the attribute table.
      projectile.attributes[11] = (short)this.energy;
      // cooldown2 and attackTimer are the two timers updateHitState counts down in states 1 and 3.
      projectile.attackTimer = Game.frameDelta * 3;
   }

   private boolean canAttackPlayer() {
      return this.checkHitBox(this.computeScreenBounds(this.bodyOffsets));
   }

   /**
    * Tests this entity's bounds against the player's bounds, gated by baseY depth. The bounds
    * array is changed in place.
    */
   private boolean checkHitBox(int[] bounds) {
      int[] playerBox = Game.player.computeScreenBounds(Game.player.bodyOffsets);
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

      // Kinds other than 19 and 23 keep depth 0, so they pass only when Game.sin(0) allows it.
      if(Math.abs(this.baseY - Game.player.baseY) > Game.sin(depth)) {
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
      Character created = new Character();
      created.setData(type, data);
      Character.addToLayer(created, 1);
      return created;
   }

   /**
    * Clamps the entity inside a type-4 slot using edge bits from attributes[12]: 1 for left, 4 for
    * right, 2 for top, 8 for bottom. It then leads the camera offset in the direction of travel.
    */
   public final boolean applyCollisionPush() {
      if(Game.currentSlot != null && Game.currentSlot.attributes[8] == 4) {
         if((Game.currentSlot.attributes[12] & 1) != 0 && this.boundingBox[0] < Game.currentSlot.boundingBox[0]) {
            // Example: left edge 10 inside slot edge 16 moves posX by 6. The horizontal pushes
            // return true at once, while the vertical ones fall through.
            this.posX += Game.currentSlot.boundingBox[0] - this.boundingBox[0];
            return true;
         }

         if((Game.currentSlot.attributes[12] & 4) != 0 && this.boundingBox[2] > Game.currentSlot.boundingBox[2]) {
            this.posX += Game.currentSlot.boundingBox[2] - this.boundingBox[2];
            return true;
         }

         if((Game.currentSlot.attributes[12] & 2) != 0 && this.boundingBox[1] < Game.currentSlot.boundingBox[1]) {
            this.posY += Game.currentSlot.boundingBox[1] - this.boundingBox[1];
         }

         if((Game.currentSlot.attributes[12] & 8) != 0 && this.boundingBox[3] > Game.currentSlot.boundingBox[3]) {
            this.posY += Game.currentSlot.boundingBox[3] - this.boundingBox[3];
         }
      }

      if(this.velX != 0 && Math.abs(Game.offsetX) < Drawable.MAX_OFFSET_X) {
         Game.offsetX += this.velX > 0?Drawable.OFFSET_STEP_X:-Drawable.OFFSET_STEP_X;
      }

      if(this.velY != 0) {
         if(Math.abs(Game.offsetY) < Drawable.MAX_OFFSET_Y) {
            // The Y offset steps opposite to the sign of velY and is kept at or above zero.
            Game.offsetY += this.velY < 0?Drawable.OFFSET_STEP_Y:-Drawable.OFFSET_STEP_Y;
         }

         if(Game.offsetY < 0) {
            Game.offsetY = 0;
         }
      }

      if(this.isBlocked()) {
         // A blocked entity drops any lead that points the way it is facing.
         if(this.isFlipped() && Game.offsetX > 0 || !this.isFlipped() && Game.offsetX < 0) {
            Game.offsetX = 0;
            Game.cameraVelX = 0;
         }

         Game.offsetY = 0;
      }

      if(Game.player.isWalkState() || Game.currentSlot != null && Game.currentSlot.attributes[9] != 0) {
         Game.offsetX = 0;
      }

      // Reaches this line only when no horizontal push happened.
      return false;
   }

   private boolean isTargetVisible() {
      // compactLayout keeps depth in baseY, so it is shifted into fixed point to compare with
      // posX, the same choice saveState makes.
      return Game.compactLayout?this.containsPoint(Game.cameraTarget.posX, Game.cameraTarget.baseY << Engine.fixedShift, this.computeScreenBounds(this.bodyOffsets)):this.containsPoint(Game.cameraTarget.posX, Game.cameraTarget.posY, this.computeScreenBounds(this.bodyOffsets));
   }

   /**
    * Writes flags, pose, posX and a Y value as 4 bytes each, then facing as 2 bytes and the
    * animator frame as 2 more when an animator exists: 18 or 16 bytes. Returns the next offset.
    */
   public final int saveState(byte[] buffer, int offset) {
      // With the sign bit set, nothing is written and offset is returned unchanged.
      if((this.flags & -2147483648) != 0) {
         return offset;
      } else {
         // These two bits are cleared on the live entity as well as in the saved copy.
         this.clearFlag(128);
         this.clearFlag(536870912);
         int start = offset;
         Game.writeInt(buffer, offset, this.flags);
         offset = start + 4;
         Game.writeInt(buffer, offset, this.pose);
         offset += 4;
         Game.writeInt(buffer, offset, this.posX);
         offset += 4;
         if(Game.compactLayout) {
            Game.writeInt(buffer, offset, this.baseY);
         } else {
            Game.writeInt(buffer, offset, this.posY);
         }

         offset += 4;
         Game.writeShort(buffer, offset, (short)this.facing);
         offset += 2;
         if(this.animator != null) {
            Game.writeShort(buffer, offset, (short)this.animator.frameId);
            offset += 2;
         }

         return offset;
      }
   }

   /**
    * Reads back the layout saveState wrote, and must see the same compactLayout and animator
    * presence to stay aligned.
    */
   public final int loadState(byte[] buffer, int offset) {
      if((this.flags & -2147483648) != 0) {
         return offset;
      } else {
         int start = offset;
         int savedFlags = Game.readIntAt(buffer, offset);
         offset = start + 4;
         this.pose = Game.readIntAt(buffer, offset);
         offset += 4;
         this.posX = Game.readIntAt(buffer, offset);
         offset += 4;
         if(Game.compactLayout) {
            this.baseY = Game.readIntAt(buffer, offset);
         } else {
            this.posY = Game.readIntAt(buffer, offset);
         }

         offset += 4;
         this.facing = Game.readShortAt(buffer, offset);
         offset += 2;
         if(this.animator != null) {
            try {
               this.animator.mode = savedFlags & 7;
            } catch (Exception ex) {
               Exception caught = ex;
               ex.printStackTrace();
            }

            // The two animator bytes are skipped, not read, which keeps the offset in step with
            // saveState.
            offset += 2;
         }

         if((savedFlags & 67108864) == 0) {
            this.flags = savedFlags;
            // Bit 33554432 is cleared and activate is called when bit 67108864 is clear.
            if((this.flags & 33554432) != 0) {
               this.flags &= -33554433;
               activate();
            }
         }

         this.flags = savedFlags;
         return offset;
      }
   }

   /**
    * Advances the animator each tick. In compactLayout, kind 22 waits until the player comes
    * within wake distance, and kind 23 also runs hitCounter.
    */
   final void tick2() {
      if(this.hasFlag2(256)) {
         // Caches the offsets in fixed point when flag 256 is set.
         this.activeCount = this.getOffsetX() << Engine.fixedShift;
         this.offsetY = this.getOffsetY() << Engine.fixedShift;
      }

      if(Game.compactLayout) {
         switch(this.kind) {
         case 22:
            if(this.baseY > Game.player.baseY - Game.sin(Drawable.WAKE_DISTANCE)) {
               return;
            }
            this.animator.advance(Game.frameDelta);
            return;
         case 23:
            if(this.baseY > Game.sin(Game.cameraX3 - Drawable.REST_HEIGHT) || this.attackMode == 0 || this.attackStep != 1) {
               return;
            }

            this.animator.advance(Game.frameDelta);
            Tracker counter = this.hitCounter;
            int delta = Game.frameDelta;
            Tracker current = counter;
            if(counter.finished) {
               return;
            }

            // Tracker example: threshold 100, remaining 3, delta 60. Elapsed runs 60, then 120
            // (remaining 2, elapsed 20), then 80, then 140 (remaining 1, elapsed 40), then 100,
            // then 160 (finished). Remaining -1 repeats forever.
            current.elapsed += delta;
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
            this.animator.advance(Game.frameDelta);
            return;
         }
      } else {
         // A frameDuration of 1000 advances by one step rather than by elapsed time.
         if(Engine.frameDuration == 1000) {
            this.animator.advance(1);
            return;
         }
         this.animator.advance(Game.frameDelta);
      }
   }

   static {
      // Starting values for the shared platform timers and the projectile height table.
      bgOffset = 0;
      bgBase = 0;
      bgSpeed = 0;
      distanceThresholds = new int[]{160, 120, 80, 50, 40};
   }
}
