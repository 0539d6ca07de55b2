import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. init loads the palettes, the room, the texts and the units from resource 0's
 * entry table and starts the loop; each tick reads the keys, steps every unit and draws the room,
 * the trails, the units and, on screen 11, the talk box.
 */
public final class GameUtil extends Canvas implements Runnable {
   public static GameUtil instance;
   public static volatile boolean running;
   public static volatile boolean paused;
   // ms since the last tick, and the game clock in ms
   public static int frameTime;
   /**
    * The clock starts at the device time but then moves only by each tick's elapsed ms, so it
    * stands still while paused and tests may set it freely.
    */
   public static long currentTime = System.currentTimeMillis();
   // held keys as bits, and the same a tick earlier
   public static int keyState;
   public static int prevKeyState;
   // units queued by their state handlers this tick
   public static Unit[] drawList;
   public static int drawCount;
   // RGB bytes written from PNG offset 44; index 15 keeps the image's own colours
   public static byte[][] palettes;
   public static int currentRoom;
   // Path points are read as 0..255, so they may lie anywhere in a room up to 255 pixels wide.
   public static boolean snapToPath = true;
   public static int guardedUnit = -1;
   public static Unit interactTarget;
   public static short[] textIds;
   public static short[][] textArgs;
   public static int[][][] unitSprites;
   // entries of resource 0's table
   private static final int PALETTES = 0;
   private static final int ROOM = 1;
   private static final int TEXTS = 2;
   private static final int TEXT_SLOTS = 3;
   private static final int SPRITES = 4;
   // animation banks in /a
   private static final int TRAIL_BANK = 12288;
   private static final int FONT_BANK = 12416;
   private static final int TILE = 8;
   private static final int TICK = 100;
   // the fire keys, as Unit.onIdle reads them
   static final int FIRE = 0x208020;
   // how far from the player an NPC can be talked to
   private static final int REACH = 24;
   static final int TALK = 11;
   private static int[] crcTable;
   private static int screen;
   // the current room: columns, rows and two bytes a tile, high byte first
   private static int roomCols;
   private static int roomRows;
   private static byte[] tiles;
   private static boolean[] pathTaken;
   private static byte[] texts;
   // the unit each text slot waits for, -1 once shown
   private static int[] textUnits;
   private static AnimState[] trails = new AnimState[8];
   static AnimState font;
   private static Unit talkUnit;
   static String talkText;
   static int talkStart;
   private static int talkNext;
   private int heldKeys;
   private int pressedKeys;

   public GameUtil() {
      instance = this;
   }

   public void init() {
      byte[] data = loadEntry(PALETTES);
      palettes = new byte[16][];

      // Only palettes 0 to 14 are read, 45 bytes; slot 15 stays null.
      for(int i = 0; i < 15; ++i) {
         palettes[i] = new byte[3];
         System.arraycopy(data, i * 3, palettes[i], 0, 3);
      }

      // Room entry: columns, rows, the player's start x and y, the path point count, the points
      // as x, y pairs, then the tiles.
      data = loadEntry(ROOM);
      roomCols = data[0];
      roomRows = data[1];
      int points = data[4];
      // Only room 0's path points are set up here.
      Unit.pathPoints = new byte[1][points * 2];
      System.arraycopy(data, 5, Unit.pathPoints[0], 0, points * 2);
      pathTaken = new boolean[points];
      // Two bytes a tile: a 20 by 22 room takes 880 bytes.
      tiles = new byte[roomCols * roomRows * 2];
      // The tiles start after the five header bytes and the points: with 4 points, at offset 13.
      System.arraycopy(data, 5 + points * 2, tiles, 0, tiles.length);
      texts = loadEntry(TEXTS);
      // Text slot entry: the slot count, then a unit byte and a text id short a slot.
      byte[] slots = loadEntry(TEXT_SLOTS);
      textUnits = new int[slots[0]];
      textIds = new short[textUnits.length];
      textArgs = new short[textUnits.length][0];

      for(int i = 0; i < textUnits.length; ++i) {
         // Slot i starts at byte 1 + 3i: slot 2 reads bytes 7, 8 and 9.
         textUnits[i] = slots[1 + i * 3];
         // The low byte is masked so that its sign does not spill into the high byte.
         textIds[i] = (short)(slots[2 + i * 3] << 8 | slots[3 + i * 3] & 255);
      }

      // Sprite entry: four image ids for each set and row.
      byte[] sprites = loadEntry(SPRITES);
      unitSprites = new int[2][3][4];

      for(int i = 0; i < 24; ++i) {
         // Set i / 12, row i / 4 % 3 and column i % 4: i = 17 is set 1, row 1, column 1, read from
         // offset 68.
         unitSprites[i / 12][i / 4 % 3][i % 4] = readInt(sprites, i * 4);
      }

      // right, up, left, down: the arrow keys and 6, 2, 4, 8
      Unit.dirBits = new int[]{1 << 4 | 1 << 16, 1 << 1 | 1 << 12, 1 << 3 | 1 << 14, 1 << 2 | 1 << 18};
      Unit.initUnits(0, 0);
      // data still holds the room entry here, and initUnits must have made the units first.
      // Masking gives 0..255.
      Unit.units[Unit.playerId].posX = data[2] & 255;
      Unit.units[Unit.playerId].posY = data[3] & 255;
      drawList = new Unit[Unit.units.length];
      font = new AnimState(FONT_BANK);
      // Set before the thread starts, or its loop would end at once.
      running = true;
      (new Thread(this)).start();
   }

   public void run() {
      long last = System.currentTimeMillis();

      while(running) {
         long now = System.currentTimeMillis();
         // A paused loop keeps the clock still.
         if (!paused) {
            this.frame((int)(now - last));
         }

         // last moves on while paused too, so the first tick after a pause counts one interval and
         // not the pause.
         last = now;

         try {
            Thread.sleep(TICK);
         } catch (InterruptedException e) {
         }
      }

   }

   void frame(int elapsed) {
      this.tick(elapsed);
      this.repaint();
      // Waits for this paint, so the next tick cannot change the layers while they are painted.
      this.serviceRepaints();
   }

   void tick(int elapsed) {
      // A key pressed and released between two ticks still counts once, and one pressed again
      // since the last tick counts as newly pressed.
      prevKeyState = keyState & ~this.pressedKeys;
      keyState = this.heldKeys | this.pressedKeys;
      // A press counts in one tick only.
      this.pressedKeys = 0;
      frameTime = elapsed;
      currentTime += elapsed;
      // What the last tick drew moves on a step; trails that have played out are dropped.
      AnimState.updateLayers();

      for(int i = 0; i < trails.length; ++i) {
         if (trails[i] != null && trails[i].hasFlag(4)) {
            trails[i].release();
            trails[i] = null;
         }
      }

      Unit player = Unit.units[Unit.playerId];
      // A talk with no text closes on the first tick.
      if (screen == TALK && (talkText == null || (keyState & ~prevKeyState & FIRE) != 0)) {
         // Fire shows the next page and closes after the last. The press is used up here, so the
         // player does not talk again on it.
         prevKeyState = keyState;
         if (talkText != null && talkNext >= 0) {
            talkStart = talkNext;
         } else {
            this.enterState(0);
            player.popState(true);
         }
      }

      // Reach is a square, 49 pixels a side. If several units are in it, the last in unit order
      // wins.
      interactTarget = null;

      for(int i = 0; i < Unit.units.length; ++i) {
         Unit unit = Unit.units[i];
         if (unit != player && unit.hasFlag(2) && Math.abs(unit.posX - player.posX) <= REACH && Math.abs(unit.posY - player.posY) <= REACH) {
            interactTarget = unit;
         }
      }

      // Reset before the units step, since their state handlers queue themselves afresh.
      drawCount = 0;

      for(int i = 0; i < Unit.units.length; ++i) {
         Unit.units[i].updateStep();
      }

      // Trails lie on layer 0, below the units on layer 1, which are ordered by their feet.
      AnimState.clearLayers();

      for(int i = 0; i < trails.length; ++i) {
         if (trails[i] != null) {
            trails[i].addToLayer(0);
         }
      }

      for(int i = 0; i < drawCount; ++i) {
         if (drawList[i].state != null) {
            // A higher posY paints later, so a unit lower on screen covers one above it.
            drawList[i].state.priority = drawList[i].posY;
            drawList[i].state.addToLayer(1);
         }
      }

   }

   protected void paint(Graphics g) {
      g.setColor(0xd8c8a0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0x584838);

      for(int row = 0; row < roomRows; ++row) {
         for(int col = 0; col < roomCols; ++col) {
            // Each tile is tested at its top-left pixel.
            if (!isWalkable(col * TILE, row * TILE)) {
               g.fillRect(col * TILE, row * TILE, TILE, TILE);
            }
         }
      }

      AnimState.paintLayer(g, 0);
      AnimState.paintLayer(g, 1);
      if (screen == TALK && talkText != null) {
         g.setColor(0xffffff);
         g.fillRect(4, 116, 168, 56);
         g.setColor(0);
         g.drawRect(4, 116, 168, 56);
         // talkNext is set by paint: the next tick's fire press uses the page the last paint
         // found, -1 after the last page.
         talkNext = font.wrapText(g, talkText, talkStart, talkText.length() - talkStart, 8, 118, 160, 48, 9, 0);
      }

   }

   protected void keyPressed(int keyCode) {
      this.heldKeys |= keyBit(keyCode);
      // Kept apart from heldKeys so a tap released before the next tick still reaches it.
      this.pressedKeys |= keyBit(keyCode);
   }

   protected void keyReleased(int keyCode) {
      this.heldKeys &= ~keyBit(keyCode);
   }

   /**
    * UP -1 to SELECT -5 take bits 1 to 5, '0' to '9' bits 10 to 19 and '#' bit 21, so SELECT, 5
    * and # are fire.
    */
   private static int keyBit(int keyCode) {
      // Other negative codes fall through and give no bit.
      if (keyCode < 0 && keyCode > -6) {
         return 1 << -keyCode;
      } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         // '7' gives 1 << 17.
         return 1 << keyCode - KEY_NUM0 + 10;
      } else {
         return keyCode == KEY_POUND ? 1 << 21 : 0;
      }
   }

   // Shown again after a pause, the loop goes on.
   protected void showNotify() {
      paused = false;
   }

   public static int getScreen() {
      return screen;
   }

   /**
    * Screen 11 shows the queued text of the unit the player talks to; any other screen is the
    * room alone.
    */
   public void enterState(int id) {
      screen = id;
      talkUnit = null;
      talkText = null;
      if (id == TALK) {
         // Screen 11 must be entered only while interactTarget is set.
         talkUnit = interactTarget;
         talkText = talkUnit.readText();
         talkStart = 0;
         talkNext = 0;
      }

   }

   public static boolean isUnitBusy(int unitId) {
      // True while the talk box is open with that unit.
      return talkUnit != null && talkUnit.unitId == unitId;
   }

   public static void emitTrail(int x, int y) {
      // With all 8 slots full, the trail is not shown.
      for(int i = 0; i < trails.length; ++i) {
         if (trails[i] == null) {
            trails[i] = new AnimState(TRAIL_BANK);
            trails[i].setOffset(x, y);
            return;
         }
      }

   }

   public static int tileAt(int x, int y) {
      // Division truncates toward zero, so -1 / 8 is column 0; the x and y checks below catch it.
      int col = x / TILE;
      int row = y / TILE;
      // Outside the room is wall.
      if (x < 0 || y < 0 || col >= roomCols || row >= roomRows) {
         // Low byte 1, so isWalkable reads it as wall.
         return 257;
      } else {
         // Column 3, row 2 in a 20-column room: (2 * 20 + 3) * 2 = 86.
         int offset = (row * roomCols + col) * 2;
         return (tiles[offset] & 255) << 8 | tiles[offset + 1] & 255;
      }
   }

   // A tile's low byte is 0 for floor and 1 for wall.
   public static boolean isWalkable(int x, int y) {
      return (tileAt(x, y) & 255) == 0;
   }

   public static int acquirePath() {
      // Hands out the lowest free point; -1 when all are taken.
      for(int i = 0; i < pathTaken.length; ++i) {
         if (!pathTaken[i]) {
            pathTaken[i] = true;
            return i;
         }
      }

      return -1;
   }

   public static void releasePath(int path) {
      // Passing -1 from a failed acquirePath does nothing.
      if (path >= 0) {
         pathTaken[path] = false;
      }

   }

   public static int dateField(long offset, int field) {
      Calendar calendar = Calendar.getInstance();
      // offset is in ms, field a Calendar constant; the default time zone applies.
      calendar.setTime(new Date(currentTime + offset));
      return calendar.get(field);
   }

   public static int findTextSlot(int unitId) {
      for(int i = 0; i < textUnits.length; ++i) {
         // The first matching slot wins, so a unit's texts come in slot order.
         if (textUnits[i] == unitId) {
            return i;
         }
      }

      return -1;
   }

   public static void freeTextSlot(int slot) {
      textUnits[slot] = -1;
   }

   // The text entry holds the texts one after another as DataOutputStream.writeUTF writes them.
   public static String loadText(int id) throws IOException {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(texts));

      // Each call skips id texts from the start; an id past the end throws EOFException.
      for(int i = 0; i < id; ++i) {
         input.readUTF();
      }

      return input.readUTF();
   }

   public static void openPack(int pack) {
      ImageBank.decompress(pack);
   }

   public static byte[] loadEntry(int id) {
      ImageBank entry = ImageBank.getSprite(id);
      entry.loadData();
      return entry.data;
   }

   public static void closePack(int pack) {
      ImageBank.close(pack);
   }

   public static void collectGarbage() {
      System.gc();
   }

   public static int readByte(byte[] data, int offset) {
      return data[offset];
   }

   public static int readInt(byte[] data, int offset) {
      // Big-endian: 0, 0, 51, -44 gives 51 * 256 + 212 = 13268.
      return data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static void writeInt(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >> 24);
      data[offset + 1] = (byte)(value >> 16);
      data[offset + 2] = (byte)(value >> 8);
      data[offset + 3] = (byte)value;
   }

   // The CRC-32 that PNG chunks carry.
   public static int crc32(byte[] data, int offset, int length) {
      if (crcTable == null) {
         crcTable = new int[256];

         for(int i = 0; i < 256; ++i) {
            int c = i;

            for(int k = 0; k < 8; ++k) {
               // Built once, on first use, from the reflected polynomial.
               c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
            }

            crcTable[i] = c;
         }
      }

      // Starts at all ones and inverts at the end, as java.util.zip.CRC32 does.
      int crc = -1;

      for(int i = offset; i < offset + length; ++i) {
         crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   /**
    * A variant patch is an int offset into the image, an int length, then that many bytes. Only
    * PLTE bytes may change, since only that chunk's CRC is rewritten.
    */
   public static void applyPatch(byte[] png, byte[] patch) {
      System.arraycopy(patch, 8, png, readInt(patch, 0), readInt(patch, 4));
   }
}
