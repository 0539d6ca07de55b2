/*
 * Keeps the units read from one pack entry, each with a position, flag bits, animation states and
 * a 28-slot room schedule, and runs each unit through a small stack of states. updateStep calls
 * the update phase of the top stack level. There the idle, walk, away and talk handlers move the
 * unit, add it to GameUtil.drawList and change state through pushState, replaceState and popState,
 * which send enter and leave phases. Movement turns a direction into an animation index and a
 * fixed-point step. slideBy, slideX and slideY then advance pixel by pixel against
 * GameUtil.isWalkable and other present units. Static fields are shared by all units, including
 * the units array indexed by unitId, one trail cooldown and a single pendingUnit slot.
 */
import java.util.Calendar;

public final class Unit {
   public int flags;
   public int posX;
   public int posY;
   public int stepX;
   public int stepY;
   public AnimState state;
   public AnimState idleState;
   public AnimState walkState;
   /**
    * Handler id per level, dispatched as 0 idle, 1 walk, 2 away and 3 talk; other ids run no
    * handler.
    */
   public final int[] stateStack = new int[3];
   public int stackTop;
   public int index = -1;
   public int unitId;
   public int[] animOffsets;
   private int curPath = -1;
   public byte[] variants;
   public byte palette;
   public int lastRoom;
   public byte[] roomSchedule;
   /**
    * Per room, x and y signed bytes for each path, with pair n at offsets 2n and 2n + 1.
    */
   public static byte[][] pathPoints;
   public static int[] dirBits;
   public AnimState attackState;
   public AnimState hitState;
   public AnimState deathState;
   public AnimState specialState;
   public static int[] dirDeltas = new int[]{1, 0, 0, -1, -1, 0, 0, 1};
   /**
    * An x,y pair per animation index 0..11; indexes 0..3 do not move, and 112 becomes 7 pixels
    * after << 12 and >> 16.
    */
   public static byte[] moveStepTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 112, 0, 0, -112, -112, 0, 0, 112, 112, 112, 112, -112, -112, -112, -112, 112};
   public static boolean skipEffects = false;
   public static byte[] blockData;
   public static int[] idleColors;
   public static int[] walkColors;
   public static byte[] paletteData;
   public static byte[] tileData;
   public static int playerMode;
   public static int statePalette;
   public static String statusText;
   public static boolean fireHeld;
   public static boolean jumpHeld;
   public static boolean mirrored;
   public static byte[] nameBuf = new byte[4];
   public static int playerId;
   public static Unit[] units;
   public static long protectFrom;
   public static long protectTo;
   public static boolean lockedState;
   public static int cooldown;
   /**
    * Only one unit can wait at a time; a later onAway call overwrites an earlier one.
    */
   public static Unit pendingUnit;

   public Unit(int unitId) {
      this.unitId = unitId;
   }

   /**
    * Record layout, 49 bytes per unit: an int that is skipped, three ints of anim offsets, three
    * variant bytes, one palette byte, one flag byte and 28 room-schedule bytes. Returns the
    * offset just past the record so the next unit can be read from there.
    */
   private final int loadData(byte[] data, int offset) {
      GameUtil.readInt(data, offset);
      offset += 4;
      this.animOffsets = new int[3];

      for(int i = 0; i < this.animOffsets.length; ++i) {
         this.animOffsets[i] = GameUtil.readInt(data, offset);
         offset += 4;
      }

      this.variants = new byte[3];
      System.arraycopy(data, offset, this.variants, 0, this.variants.length);
      offset += this.variants.length;
      this.palette = data[offset++];
      // For the player, flag 16 is set when playerMode is 0; for other units, it is set when the
      // record's flag byte is 0.
      this.setFlag(16, this.unitId ==  playerId ?  playerMode == 0 : data[offset] == 0);
      ++offset;
      // The 28 entries are indexed as (DAY_OF_WEEK - 1) * 4 + HOUR_OF_DAY / 6. With the
      // first field in 1..7 and the second in 0..23 this spans 0..27; for example 3 and 14 give 8
      // + 2 = 10.
      this.roomSchedule = new byte[28];
      System.arraycopy(data, offset, this.roomSchedule, 0, this.roomSchedule.length);
      offset += this.roomSchedule.length;
      if (this.unitId ==  playerId) {
         if (this.idleState == null) {
            this.idleState = new AnimState();
            this.idleState.setup(16548, idleColors, null,  paletteData, 0);
            this.idleState.rebuildAll(statePalette);
         }

         if (this.walkState == null) {
            this.walkState = new AnimState();
            this.walkState.setup(13268, walkColors, null,  paletteData, 15);
            this.walkState.rebuildAll(statePalette);
         }

         this.state = this.idleState;
      }

      // Level 0 is left empty here, so the first state lands at level 1. stateStack holds three
      // levels, so one more push fits above it, and leaving that top level reads no level above.
      this.stackTop = 0;
      this.pushState(2);
      return offset;
   }

   /**
    * Cases 2, 3 and 5 build a new AnimState on each call; case 4 builds the death state but leaves
    * state unchanged, and other ids do nothing.
    */
   public void setState(int id) {
      switch(id) {
      case 0:
         this.state = this.idleState;
         break;
      case 1:
         this.state = this.walkState;
         break;
      case 2:
         this.attackState = new AnimState();
         this.attackState.setup(15588, null, null, null, statePalette);
         this.state = this.attackState;
         break;
      case 3:
         this.hitState = new AnimState();
         this.hitState.setup(15932, null, null, null, statePalette);
         this.state = this.hitState;
         break;
      case 4:
         this.deathState = new AnimState();
         this.deathState.initWith(16048);
         ImageBank.releaseAll();
         break;
      case 5:
         int[] colors = new int[]{this.hasFlag(16) ? 2130824 : 2132812, 4224336, 2120980};
         this.specialState = new AnimState();
         this.specialState.setup(16300, colors, null, null, statePalette);
         this.state = this.specialState;
      }

   }

   public void releaseStates() {
      if (this.attackState != null) {
         this.attackState.release();
         this.attackState = null;
      }

      if (this.hitState != null) {
         this.hitState.release();
         this.hitState = null;
      }

      if (this.deathState != null) {
         this.deathState.release();
         this.deathState = null;
      }

   }

   public boolean isNotIdle() {
      return this.state != this.idleState;
   }

   private boolean isPlayer() {
      return this.unitId ==  playerId;
   }

   /**
    * Positions arrive as signed bytes, so a stored 200 reads as -56 here; onWalk masks them with
    * 255 when it snaps.
    */
   public void setPath(int path) {
      this.curPath = path;
      int offset = this.curPath * 2;
      this.posX = pathPoints[GameUtil.currentRoom][offset];
      this.posY = pathPoints[GameUtil.currentRoom][offset + 1];
   }

   public void setFlag(int flag, boolean on) {
      if (on) {
         this.flags |= flag;
      } else {
         this.flags &= ~flag;
      }

   }

   public boolean hasFlag(int flag) {
      return (this.flags & flag) == flag;
   }

   public void updateStep() {
      if (this.stackTop < 0) {
         this.stackTop = 0;
      }

      // Only the top level gets the update phase; lower levels wait until popState exposes them.
      this.dispatchState(this.stackTop, this.stateStack[this.stackTop], 0, null);
      // The player's sprite offsets follow posX and posY only while the player shows its idle
      // state; other units always follow.
      if (this.state != null && (!this.isPlayer() || !this.isNotIdle())) {
         if ( fireHeld ||  jumpHeld ||  mirrored) {
            if (this.deathState != null) {
               this.deathState.offsetX = this.posX;
               this.deathState.offsetY = this.posY - 32;
            }
         }

         if (!skipEffects) {
            this.state.offsetX = this.posX;
            this.state.offsetY = this.posY + 6;
         }
      }

   }

   /**
    * The first call, made while flag 128 is clear, turns toward the target along the axis with the
    * larger gap, then restores the position and clears the step; a target 5 left and 9 below gives
    * dx = 5, dy = -9, so the unit turns down. Later calls only apply (0, 0).
    */
   public void followUnit(Unit target) {
      int dx = this.posX - target.posX;
      int dy = this.posY - target.posY;
      if (!this.hasFlag(128)) {
         int savedX = this.posX;
         int savedY = this.posY;
         if (Math.abs(dx) > Math.abs(dy)) {
            this.applyDirection(dx > 0 ? -1 : 1, 0);
         } else {
            this.applyDirection(0, dy > 0 ? -1 : 1);
         }

         this.setFlag(128, true);
         this.posX = savedX;
         this.posY = savedY;
         this.stepY = 0;
         this.stepX = 0;
      }

      this.applyDirection(0, 0);
   }

   /**
    * Flag 32 or a non-idle state blocks key movement; a non-player with flag 4 then follows the
    * player, others only refresh their direction. Non-players never read keys.
    */
   private void updateMovement() {
      int moveX = 0;
      int moveY = 0;
      if (this.hasFlag(32) || this.isNotIdle()) {
         if (this.isPlayer() || !this.hasFlag(4)) {
            this.applyDirection(0, 0);
            return;
         }

         this.followUnit(units[ playerId]);
      }

      if (this.isPlayer()) {
         for(int dir = 0; dir < 4; ++dir) {
            if ((GameUtil.keyState & dirBits[dir]) != 0) {
               moveX += dirDeltas[(dir << 1) + 0];
               moveY += dirDeltas[(dir << 1) + 1];
            }
         }

         int sign =  mirrored ? -1 : 1;
         this.applyDirection(sign * moveX, sign * moveY);
      }

   }

   private void applyDirection(int dx, int dy) {
      byte up = 5;
      byte down = 7;
      byte left = 6;
      byte right = 4;
      byte upLeft = 10;
      byte downLeft = 11;
      byte upRight = 9;
      byte downRight = 8;
      byte none = -1;
      int anim;
      // With no input the facing stays as sequence % 4, indexes 0..3, whose table steps are zero;
      // a move picks 4..11, so dx < 0 with dy > 0 gives 11.
      if (dx == 0) {
         if (dy == 0) {
            anim = this.state.sequence % 4;
         } else {
            if (dy < 0) {
               anim = up;
            } else {
               anim = down;
            }
         }
      } else if (dy == 0) {
         if (dx < 0) {
            anim = left;
         } else {
            anim = right;
         }
      } else if (dx < 0) {
         if (dy < 0) {
            anim = upLeft;
         } else {
            anim = downLeft;
         }
      } else if (dy < 0) {
         anim = upRight;
      } else {
         anim = downRight;
      }

      // Steps are fixed point with 16 fraction bits and are reloaded only when the index changes;
      // 112 << 12 = 458752, which >> 16 gives 7 pixels, and -112 gives -7.
      if (anim != this.state.sequence) {
         this.stepX = moveStepTable[(anim << 1) + 0] << 12;
         this.stepY = moveStepTable[(anim << 1) + 1] << 12;
         this.state.setSequence(anim);
      }

      int moveX = this.stepX >> 16;
      int moveY = this.stepY >> 16;
      if (moveX != 0 && Math.abs(moveY) == Math.abs(moveX)) {
         this.slideBy(moveX, moveY);
      } else {
         this.slideX(moveX, 0);
         this.slideY(moveY, 0);
      }

      // Non-players then get sequence 24 and, unless effects are skipped, flag 32 on their state
      // set to whether its offsetX exceeds the player's.
      if (!this.isPlayer()) {
         this.state.setSequence(24);
         if (!skipEffects) {
            this.state.setFlag(32, this.state.offsetX > units[ playerId].state.offsetX);
         }
      }

   }

   /**
    * Moves 2 in x and 1 in y per pass, for up to |dy| passes after a dy above 1 is halved by
    * shift; dx counts only for its sign. dx = dy = 7 gives at most (+6, +3), while -7 halves to -4
    * and gives at most (-8, -4).
    */
   public void slideBy(int dx, int dy) {
      if (dx != 0 && dy != 0) {
         int x = this.posX;
         int y = this.posY;
         int xStep = dx > 0 ? 2 : -2;
         int yStep = dy > 0 ? 1 : -1;
         if (Math.abs(dy) > 1) {
            dy >>= 1;
         }

         // Each pass checks the top or bottom point in dy's direction, the side edge in dx's
         // direction at the new y, and that no unit blocks; the first failure ends the slide.
         while(dy != 0 && GameUtil.isWalkable(dy < 0 ? x + xStep - 1 : x + xStep, dy < 0 ? y + yStep - 4 + 1 : y + yStep + 4 - 2) && GameUtil.isWalkable(dx > 0 ? x + xStep + 8 - 3 : x + xStep - 8 + 2, y + yStep) && this.findBlocker(xStep, yStep) == -1) {
            x += xStep;
            y += yStep;
            dy -= yStep;
         }

         this.posX = x;
         this.posY = y;
      }

   }

   public void slideX(int dx, int retries) {
      if (dx != 0) {
         boolean edgeFree = true;
         boolean upperFree = true;
         int blocker = -1;
         int step = dx > 0 ? 1 : -1;
         int x = this.posX;

         // Moves one pixel per pass; the flags record which check stopped the loop, and edgeFree
         // is reset each pass so it only reports a failed side edge.
         for(; dx != 0; dx -= step) {
            edgeFree = true;
            if (!(upperFree = GameUtil.isWalkable(x + step - 1, this.posY - 4 + 1)) || !GameUtil.isWalkable(x + step, this.posY + 4 - 2) || !(edgeFree = GameUtil.isWalkable((dx < 0 ? x - 8 + 2 : x + 8 - 3) + step, this.posY)) || (blocker = this.findBlocker(step, 0)) != -1) {
               break;
            }

            x += step;
         }

         // A call that moves nothing counts a retry and gives up at 4, while any movement resets
         // the count, so the recursion below stops once progress stops.
         if (x == this.posX) {
            ++retries;
            if (retries >= 4) {
               return;
            }
         } else {
            retries = 0;
         }

         this.posX = x;
         if (this.isPlayer() && dx != 0) {
            if (blocker != -1) {
               // Nudges one pixel in y away from the blocking unit; passing 4 makes that call give
               // up without recursing if it cannot move. Then the rest of dx is retried.
               this.slideY(this.posY - units[blocker].posY < 0 ? -1 : 1, 4);
               this.slideX(dx, retries);
            } else {
               // sidestep around the corner that stopped the move
               int nudge;
               // A failed side edge goes against dx when the tile beyond it and the tile at it
               // agree above their low 8 bits, and along dx otherwise; a failed upper point goes
               // down and a failed lower point goes up, each by the distance left.
               if (!edgeFree) {
                  nudge = GameUtil.tileAt((dx < 0 ? x - 8 + 2 : x + 8 - 3) + step, this.posY) >> 8 == GameUtil.tileAt(dx < 0 ? x - 8 + 2 : x + 8 - 3, this.posY) >> 8 ? -dx : dx;
               } else if (!upperFree) {
                  nudge = Math.abs(dx);
               } else {
                  nudge = -Math.abs(dx);
               }

               this.slideBy(step, nudge);
            }
         }

      }
   }

   /**
    * Only the player collides; this returns the first unit with flag 2 that isBlockedBy reports as
    * obstructing the move, or -1.
    */
   public int findBlocker(int dx, int dy) {
      if (this.isPlayer()) {
         for(int i = 0; i < units.length; ++i) {
            if (units[i].hasFlag(2) && !this.isBlockedBy(i, dx, dy)) {
               return i;
            }
         }
      }

      return -1;
   }

   public void slideY(int dy, int retries) {
      if (dy != 0) {
         boolean edgeFree = true;
         boolean leftFree = true;
         int blocker = -1;
         int step = dy > 0 ? 1 : -1;
         int y = this.posY;

         for(; dy != 0; dy -= step) {
            edgeFree = true;
            if (!(leftFree = GameUtil.isWalkable(this.posX - 8 + 2, y + step)) || !GameUtil.isWalkable(this.posX + 8 - 3, y + step) || !(edgeFree = GameUtil.isWalkable(dy < 0 ? this.posX - 1 : this.posX, (dy < 0 ? y - 4 + 1 : y + 4 - 2) + step)) || (blocker = this.findBlocker(0, step)) != -1) {
               break;
            }

            y += step;
         }

         if (y == this.posY) {
            ++retries;
            if (retries >= 4) {
               return;
            }
         } else {
            retries = 0;
         }

         this.posY = y;
         if (this.isPlayer() && dy != 0) {
            if (blocker != -1) {
               // Nudges one pixel in x away from the blocker, then retries the rest of dy, as
               // slideX does.
               this.slideX(this.posX - units[blocker].posX < 0 ? -1 : 1, 4);
               this.slideY(dy, retries);
            } else {
               // sidestep around the corner that stopped the move
               int nudge;
               // A failed leading edge picks an x direction from the tile comparison; a failed
               // left point goes right and a failed right point goes left, then slideBy moves
               // diagonally.
               if (!edgeFree) {
                  nudge = GameUtil.tileAt(dy < 0 ? this.posX - 1 : this.posX, (dy < 0 ? y - 4 + 1 : y + 4 - 2) + step) >> 8 == GameUtil.tileAt(dy < 0 ? this.posX - 1 : this.posX, dy < 0 ? y - 4 + 1 : y + 4 - 2) >> 8 ? (dy > 0 ? -1 : 1) : (dy > 0 ? 1 : -1);
               } else if (!leftFree) {
                  nudge = 1;
               } else {
                  nudge = -1;
               }

               this.slideBy(nudge, dy);
            }
         }

      }
   }

   public AnimState buildFrame() {
      // With flag 16 set, unitId 4 gives base 3 and variant 2. Without it, base drops by 4 and
      // variants 2 and 3 become 0, so unitId 7 gives base 2 and variant 0, and unitId must then be
      // at least 5.
      int base = this.unitId - 1;
      int variant = base;
      if (!this.hasFlag(16)) {
         base -= 4;
         variant = base;
         if (variant == 2 || variant == 3) {
            variant = 0;
         }
      } else if (variant == 2 || variant == 3) {
         --variant;
      }

      int[] sprites = new int[]{GameUtil.unitSprites[this.hasFlag(16) ? 0 : 1][0][base], GameUtil.unitSprites[this.hasFlag(16) ? 0 : 1][1][base], GameUtil.unitSprites[this.hasFlag(16) ? 0 : 1][2][variant], 4224336};
      AnimState frame = new AnimState();
      frame.setup(13268, sprites, null, this.variants, this.palette);
      return frame;
   }

   public void swapSchedules(Unit other) {
      byte[] own = this.roomSchedule;
      this.roomSchedule = other.roomSchedule;
      other.roomSchedule = own;
   }

   public static void initUnits(int pack, int reserved) {
      GameUtil.openPack(pack);
      GameUtil.collectGarbage();
      // Entry layout: a unit-count byte, the player index byte, then one 49-byte record per unit,
      // read in order.
      byte[] data = GameUtil.loadEntry(63);
      int offset = 0;
      units = new Unit[GameUtil.readByte(data, offset++)];
      // Read before any record, because loadData compares each unitId with it.
      playerId = GameUtil.readByte(data, offset++);

      for(int i = 0; i < units.length; ++i) {
         // unitId equals the array position, so units[playerId] is the player.
         units[i] = new Unit(i);
         offset = units[i].loadData(data, offset);
         units[i].index = i;
      }

      GameUtil.closePack(pack);
      GameUtil.collectGarbage();
   }

    /**
     * Returns true when unit i does not obstruct: it is this unit, it lies more than 12 pixels
     * away in x or 6 in y after the move, or the move heads away from it on either axis.
     */
    public boolean isBlockedBy(int i, int dx, int dy) {
      if (this == units[i]) {
         return true;
      }
      int gapX = this.posX + dx - units[i].posX;
      int gapY = this.posY + dy - units[i].posY;
      boolean awayX = gapX < 0 ? dx < 0 : dx > 0;
      boolean awayY = gapY < 0 ? dy < 0 : dy > 0;
      if (Math.abs(gapX) > 12 || Math.abs(gapY) > 6 || awayX || awayY) {
         return true;
      }

      return false;
   }

   public boolean isAvailable(int room) {
      // The guarded unit is unavailable in every room from protectFrom up to, but not including,
      // protectTo; otherwise a schedule entry of -2 matches any room.
      if (GameUtil.guardedUnit == this.unitId && GameUtil.currentTime >= protectFrom && GameUtil.currentTime < protectTo) {
         return false;
      }
       byte entry = this.roomSchedule[(GameUtil.dateField(0L, Calendar.DAY_OF_WEEK) - 1) * 4 + GameUtil.dateField(0L, Calendar.HOUR_OF_DAY) / 6];
       if (entry != room && entry != -2) {
           return false;
       }

      return true;
   }

   public int getRoom() {
      // An entry of -1 yields -1 whatever the flags. Otherwise a unit with flag 2 reports
      // lastRoom instead of the schedule entry.
      if (this.roomSchedule[(GameUtil.dateField(0L, Calendar.DAY_OF_WEEK) - 1) * 4 + GameUtil.dateField(0L, Calendar.HOUR_OF_DAY) / 6] == -1) {
         return -1;
      } else {
         return this.hasFlag(2) ? this.lastRoom : this.roomSchedule[(GameUtil.dateField(0L, Calendar.DAY_OF_WEEK) - 1) * 4 + GameUtil.dateField(0L, Calendar.HOUR_OF_DAY) / 6];
      }
   }

   public String readText() {
      // Returns null when no slot is queued for this unit; the slot is freed only after the text
      // is built, so a failure leaves it queued.
      int slot = GameUtil.findTextSlot(this.unitId);
      if (slot == -1) {
         return null;
      } else {
         int textId = GameUtil.textIds[slot] & 0xffff;

         try {
            String text = AnimState.substitute(GameUtil.loadText(textId), this.unitId, GameUtil.textArgs[slot], 0);
            GameUtil.freeTextSlot(slot);
            return text;
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("error description:").append(e).toString());
            System.out.println("ba p-a matii 2!");
            return null;
         }
      }
   }

   /**
    * state is cleared when it matches one of the four released fields, so each state is released
    * once; any other current state is released last.
    */
   public void releaseAll() {
      if (this.idleState != null) {
         if (this.state == this.idleState) {
            this.state = null;
         }

         this.idleState.release();
         this.idleState = null;
      }

      if (this.walkState != null) {
         if (this.state == this.walkState) {
            this.state = null;
         }

         this.walkState.release();
         this.walkState = null;
      }

      if (this.attackState != null) {
         if (this.state == this.attackState) {
            this.state = null;
         }

         this.attackState.release();
         this.attackState = null;
      }

      if (this.hitState != null) {
         if (this.state == this.hitState) {
            this.state = null;
         }

         this.hitState.release();
         this.hitState = null;
      }

      if (this.state != null) {
         this.state.release();
         this.state = null;
      }

   }

   public void pushState(int stateId) {
      this.pushStateWith(stateId, null);
   }

   private void pushStateWith(int stateId, int[] args) {
      this.stateStack[++this.stackTop] = stateId;
      this.dispatchState(this.stackTop, this.stateStack[this.stackTop], 2, args);
   }

   // phase 0 updates, 2 enters, 3 leaves the state at the given stack level
   private void dispatchState(int level, int stateId, int phase, int[] args) {
      // Out-of-range levels do nothing. The handler is picked from stateStack[level], and callers
      // pass that same value as stateId.
      if (level >= 0 && level <= this.stackTop) {
         if (phase == 3) {
            // When leaving, the level above is left first, so deeper states exit before their
            // parents. The top level has none above it, and stateStack is not read past it.
            if (level < this.stackTop) {
               this.dispatchState(level + 1, this.stateStack[level + 1], phase, null);
            }
         }

         switch(this.stateStack[level]) {
         case 0:
            this.onIdle(phase, level, args);
            break;
         case 1:
            this.onWalk(phase, level, args);
            break;
         case 2:
            this.onAway(phase, level, args);
            break;
         case 3:
            this.onTalk(phase, level, args);
         }

      }
   }

   public void popState(boolean leave) {
      if (leave) {
         this.dispatchState(this.stackTop, this.stateStack[this.stackTop], 3, null);
      }

      --this.stackTop;
   }

   /**
    * Swaps the top level's id in place: the old state leaves first, then the new one enters with
    * args.
    */
   private void replaceState(int stateId, boolean leave, int[] args) {
      if (leave) {
         this.dispatchState(this.stackTop, this.stateStack[this.stackTop], 3, null);
      }

      this.stateStack[this.stackTop] = stateId;
      this.dispatchState(this.stackTop, this.stateStack[this.stackTop], 2, args);
   }

   private void onIdle(int phase, int level, int[] args) {
      if (phase == 0) {
         this.updateMovement();
        // Each idle unit's update subtracts its frame time from the one shared counter; once it
        // drops below zero a trail is emitted and the counter restarts at 200.
        cooldown -= GameUtil.frameTime;
         if ( cooldown < 0) {
            GameUtil.emitTrail(this.posX, this.posY);
            cooldown = 200;
         }

         GameUtil.drawList[GameUtil.drawCount++] = this;
         // keyState & ~prevKeyState keeps only keys that are down now but not in prevKeyState, so
         // holding FIRE opens one talk.
         if (level == this.stackTop && GameUtil.getScreen() != 720 && !lockedState && GameUtil.interactTarget != null && (GameUtil.keyState & ~GameUtil.prevKeyState & GameUtil.FIRE) != 0) {
            // Talk is pushed above idle, so idle stays below it and gets no update while talk is
            // on top.
            this.pushStateWith(3, args);
         }
      } else if (phase == 2) {
         // Flag 2 is set on entering idle or walk and cleared on leaving idle, on entering away
         // and by onWalk before a unit leaves; findBlocker and getRoom test it.
         this.setFlag(2, true);
      } else if (phase == 3) {
         this.setFlag(2, false);
      }

   }

   private void onWalk(int phase, int level, int[] args) {
      if (phase == 0) {
         this.updateMovement();
         if (level == this.stackTop) {
            int path;
            // A unit queued by onAway takes over this unit's path once this unit is not busy.
            if ( pendingUnit != null && !GameUtil.isUnitBusy(this.unitId)) {
               this.replaceState(2, true, args);
                // The replaceState above runs this unit's leave phase, which releases its path
                // first, so acquirePath can hand that path to the waiting unit.
                path = GameUtil.acquirePath();
               pendingUnit.replaceState(1, true, new int[]{path});
                pendingUnit = null;
            } else if (!this.hasFlag(2)) {
               this.replaceState(2, true, args);
            } else if (this.hasFlag(256) || this.hasFlag(8) || this.isAvailable(GameUtil.currentRoom) || GameUtil.isUnitBusy(this.unitId)) {
               GameUtil.drawList[GameUtil.drawCount++] = this;
            } else {
               // The unit is still drawn this update; with flag 2 cleared, the next update sends
               // it away.
               this.setFlag(8, true);
               this.setFlag(2, false);
               GameUtil.drawList[GameUtil.drawCount++] = this;
            }
         }
      } else if (phase == 2) {
         // Enter needs args[0], the path index; a fresh walk frame replaces walkState before
         // setState(1) selects it.
         this.walkState = this.buildFrame();
         this.setState(1);
         this.setFlag(2, true);
         this.setFlag(8, false);
         this.setFlag(64, false);
         this.setPath(args[0]);
         // Snapping rereads the point unsigned, so a byte of -56 places the unit at 200 instead.
         if (GameUtil.snapToPath || this.hasFlag(256)) {
            this.posX = pathPoints[GameUtil.currentRoom][args[0] * 2] & 255;
            this.posY = pathPoints[GameUtil.currentRoom][args[0] * 2 + 1] & 255;
         }

         if (this.stateStack[this.stackTop] == 11 || this.stateStack[this.stackTop] == 12) {
            this.setFlag(32, true);
         }

         // lastRoom records the room, and getRoom reports it while flag 2 is set.
         this.lastRoom = GameUtil.currentRoom;
      } else if (phase == 3) {
         GameUtil.releasePath(this.curPath);
         this.releaseAll();
         this.setFlag(256, false);
      }

   }

   private void onAway(int phase, int level, int[] args) {
      if (phase == 0) {
         // Acts only at the top level, and only when flag 256 is set or the schedule allows the
         // current room.
         if (level == this.stackTop && (this.hasFlag(256) || this.isAvailable(GameUtil.currentRoom))) {
            int path;
            // The player goes straight back to idle. A non-player returns only while the player
            // shows its idle state, and without a free path a unit with flag 256 waits in
            // pendingUnit for onWalk.
            if (this.isPlayer()) {
               this.replaceState(0, true, args);
            } else if (!units[ playerId].isNotIdle()) {
               path = GameUtil.acquirePath();
               if (path >= 0) {
                  this.replaceState(1, true, new int[]{path});
               } else if (this.hasFlag(256)) {
                  pendingUnit = this;
               }
            }
         }
      } else if (phase == 2) {
         this.setFlag(2, false);
      }

   }

   private void onTalk(int phase, int level, int[] args) {
      if (phase == 0) {
         GameUtil.drawList[GameUtil.drawCount++] = this;
      } else if (phase == 2) {
         // Entering talk refreshes the facing once and switches the game to its talk state;
         // updates then only keep the unit drawn.
         this.updateMovement();
         GameUtil.instance.enterState(GameUtil.TALK);
      }

   }

}
