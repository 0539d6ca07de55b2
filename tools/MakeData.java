import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources /a, /c and /e: java tools/MakeData.java src/main/resources
 *
 * A resource starts with an int, entry count << 20 | its whole size; /a then holds the 64-int
 * entry table. An entry is an int, count << 20 | data size, count ints, then the data padded to 4.
 * Ids are resource << 20 | byte offset. The art is blank placeholders: one-colour indexed PNGs.
 */
public final class MakeData {
   /**
    * The file name is 'a' + index, so 0, 2 and 4 give a, c and e; indices must stay below 16 for
    * the arrays.
    */
   private static final int A = 0;
   private static final int C = 2;
   private static final int E = 4;
   // ids fixed in Unit and GameUtil
   private static final int WALK_BANK = 13268;
   private static final int ATTACK_BANK = 15588;
   private static final int HIT_BANK = 15932;
   private static final int DEATH_BANK = 16048;
   private static final int SPECIAL_BANK = 16300;
   private static final int IDLE_BANK = 16548;
   private static final int TRAIL_BANK = 12288;
   private static final int FONT_BANK = 12416;
   private static final int SPECIAL_IMAGE = C << 20 | 23828;
   private static final int SPECIAL_HEAD_ON = C << 20 | 33672;
   private static final int SPECIAL_HEAD_OFF = C << 20 | 35660;
   private static final int SHADOW_IMAGE = E << 20 | 30032;
   /**
    * 64K per resource, so an offset plus its size must stay under 65536 even though ids allow 20
    * bits.
    */
   private static byte[][] files = new byte[16][65536];
   private static int[] ends = new int[16];
   private static boolean[][] used = new boolean[16][65536];

   public static void main(String[] args) throws IOException {
      // The /a header is the count word plus the 64-slot table: 4 + 256 = 260 bytes.
      ends[A] = 4 + 64 * 4;
      ends[C] = 4;
      ends[E] = 4;
      // entry 0: palettes 0 to 14, the RGB of colour 1
      int[] palettes = {0x3060d0, 0xd03030, 0x30a040, 0xd0a020, 0x8040c0, 0x20a0a0, 0xe07020, 0x806040, 0xe070b0, 0x606060, 0x80c020, 0x2040a0, 0xa02060, 0x40c0e0, 0xf0f0f0};
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < palettes.length; ++i) {
         // write keeps the low 8 bits, so each colour takes 3 bytes: 15 * 3 = 45 in all.
         out.write(palettes[i] >> 16);
         out.write(palettes[i] >> 8);
         out.write(palettes[i]);
      }
      table(0, entry(A, new int[0], out.toByteArray()));
      table(1, entry(A, new int[0], room()));
      table(2, entry(A, new int[0], texts()));
      // entry 3: text slots, a unit and a text id each
      int[][] slots = {{1, 0}, {1, 1}, {2, 2}, {3, 3}, {5, 4}, {6, 5}};
      out = new ByteArrayOutputStream();
      // One count byte, then 3 bytes a slot with the text id high byte first: 1 + 6 * 3 = 19.
      out.write(slots.length);
      for (int i = 0; i < slots.length; ++i) {
         out.write(slots[i][0]);
         out.write(slots[i][1] >> 8);
         out.write(slots[i][1]);
      }
      table(3, entry(A, new int[0], out.toByteArray()));

      // images in /c, each with its own colour; some have a variant that patches colour 1
      int playerHead = image(0xf0c090, 8, 8);
      int playerBody = image(0x3060d0, 12, 12);
      int playerFeet = image(0x403020, 12, 4);
      int head1 = image(0xf0c090, 8, 8);
      int head2 = image(0xc08050, 8, 8);
      int head3 = image(0x905030, 8, 8, 0x603010);
      int body1 = image(0xa03030, 12, 12);
      int body2 = image(0x30a040, 12, 12, 0x206090);
      int body3 = image(0x806040, 12, 12);
      int hat1 = image(0x202020, 6, 3);
      int hat2 = image(0xd0a020, 6, 3);
      int hat3 = image(0xa0a0a0, 6, 3);
      int fontImage = image(0x202020, 4, 6);
      int trailImage = image(0xc0b080, 6, 3);
      int plain = image(0x808080, 16, 16);
      // The fixed /c ids are placed after the appended images, which must end below 23828 or place
      // throws.
      place(SPECIAL_IMAGE, entryBytes(new int[0], png(0x4080c0, 12, 12)));
      place(SPECIAL_HEAD_ON, entryBytes(new int[0], png(0xe0a0a0, 8, 8)));
      place(SPECIAL_HEAD_OFF, entryBytes(new int[0], png(0xa0a0e0, 8, 8)));
      place(SHADOW_IMAGE, entryBytes(new int[0], png(0x505050, 12, 3)));

      // entry 4: unitSprites[set][row][index]; row 2 is indexed by the remapped variant
      int[] sprites = {head1, head2, head1, head2, body1, body2, body3, body1, hat1, hat2, hat3, hat1,
                       head3, head2, head1, head1, body3, body1, body1, body1, hat2, hat3, hat1, hat1};
      out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      for (int i = 0; i < sprites.length; ++i) {
         data.writeInt(sprites[i]);
      }
      table(4, entry(A, new int[0], out.toByteArray()));
      // 63 is the last of the 64 table slots.
      table(63, entry(A, new int[0], units()));

      // trail: three shrinking cells, held at the end
      Bank bank = new Bank(new int[]{trailImage});
      bank.group(1, new int[]{frame(6, 3), frame(4, 2), frame(2, 1)});
      bank.cell(new int[]{part(0, 0, -3, 4)});
      bank.cell(new int[]{part(0, 1, -2, 5)});
      bank.cell(new int[]{part(0, 2, -1, 5)});
      bank.sequence(64 | 1, new int[]{0, 1, 2});
      place(TRAIL_BANK, bank.bytes());

      // font: one cell a glyph from '!' to '~', drawn above the line; narrow ones 2 wide
      bank = new Bank(new int[]{fontImage});
      bank.group(1, new int[]{frame(4, 6), frame(2, 6)});
      for (char c = '!'; c <= '~'; ++c) {
         // Cell index is c - '!', 94 cells in all, which fits the one count byte.
         bank.cell(new int[]{part(0, "!'.,:;il|".indexOf(c) >= 0 ? 1 : 0, 0, -6)});
      }
      place(FONT_BANK, bank.bytes());

      // NPC and walk bank: head, body, hat and shadow; every sequence shows the standing cell
      bank = new Bank(new int[]{head1, body1, hat1, SHADOW_IMAGE});
      bank.group(15, new int[]{frame(8, 8)});
      bank.group(15, new int[]{frame(12, 12)});
      bank.group(15, new int[]{frame(6, 3)});
      bank.group(15, new int[]{frame(12, 3)});
      bank.cell(new int[]{part(2, 0, -1, -25), part(0, 0, -4, -22), part(1, 0, -6, -15), part(3, 0, -6, -2)});
      for (int i = 0; i < 25; ++i) {
         bank.sequence(0, new int[]{0});
      }
      place(WALK_BANK, bank.bytes());

      // player idle bank: standing 0 to 3 (right, up, left, down), then moving 4 to 11
      bank = new Bank(new int[]{playerHead, playerBody, playerFeet});
      bank.group(1, new int[]{frame(8, 8)});
      bank.group(1, new int[]{frame(12, 12), frame(12, 11)});
      bank.group(1, new int[]{frame(12, 4), frame(8, 4)});
      int[] headX = {-2, -4, -6, -4};
      int[] headY = {-22, -23, -22, -21};
      for (int f = 0; f < 4; ++f) {
         bank.cell(new int[]{part(0, 0, headX[f], headY[f]), part(1, 0, -6, -15), part(2, 0, -6, -4)});
      }
      for (int f = 0; f < 4; ++f) {
         bank.cell(new int[]{part(0, 0, headX[f], headY[f]), part(1, 0, -6, -15), part(2, 1, -4, -4)});
         bank.cell(new int[]{part(0, 0, headX[f], headY[f] + 1), part(1, 1, -6, -14), part(2, 0, -6, -4)});
      }
      for (int s = 0; s < 12; ++s) {
         // Moving sequence s uses cells 4 + s % 4 * 2 and the next, so s = 5 gives 6 and 7; s = 9
         // repeats them.
         bank.sequence(s < 4 ? 0 : 1, s < 4 ? new int[]{s} : new int[]{4 + s % 4 * 2, 5 + s % 4 * 2});
      }
      place(IDLE_BANK, bank.bytes());

      // the banks of Unit.setState 2 to 5
      bank = new Bank(new int[]{plain});
      bank.group(1, new int[]{frame(16, 16), frame(12, 12)});
      bank.cell(new int[]{part(0, 0, -8, -16)});
      bank.cell(new int[]{part(0, 1, -6, -12)});
      bank.sequence(2, new int[]{0, 1});
      place(ATTACK_BANK, bank.bytes());
      bank = new Bank(new int[]{plain});
      bank.group(1, new int[]{frame(10, 10)});
      bank.cell(new int[]{part(0, 0, -5, -10)});
      bank.sequence(0, new int[]{0});
      place(HIT_BANK, bank.bytes());
      bank = new Bank(new int[]{plain});
      bank.group(1, new int[]{frame(14, 6)});
      bank.cell(new int[]{part(0, 0, -7, -6)});
      bank.sequence(64 | 3, new int[]{0});
      place(DEATH_BANK, bank.bytes());
      bank = new Bank(new int[]{SPECIAL_HEAD_ON, SHADOW_IMAGE, SPECIAL_IMAGE});
      bank.group(1, new int[]{frame(8, 8)});
      bank.group(1, new int[]{frame(12, 3)});
      bank.group(1, new int[]{frame(12, 12)});
      bank.cell(new int[]{part(0, 0, -4, -20), part(2, 0, -6, -12), part(1, 0, -6, -2)});
      bank.sequence(0, new int[]{0});
      place(SPECIAL_BANK, bank.bytes());

      int[] resources = {A, C, E};
      for (int i = 0; i < resources.length; ++i) {
         int r = resources[i];
         // Rounds up to 4, since + binds before &: an end of 45 gives 48.
         int size = ends[r] + 3 & -4;
         // Written last, as the size is only known once everything is placed.
         put(r, 0, (r == A ? 64 << 20 : 0) | size);
         FileOutputStream file = new FileOutputStream(args[0] + "/" + (char)('a' + r));
         file.write(files[r], 0, size);
         file.close();
      }
   }

   /**
    * 22 by 22 tiles of 8 pixels, two bytes each: low byte 1 is wall, and the high byte picks the
    * way round a corner (equal to the floor's, 0, the player turns left of its move). Walls round
    * the edge, a counter and a pillar whose top row turns a rightward move upward.
    */
   private static byte[] room() {
      // The room is 22 * 8 = 176 pixels a side.
      String[] rows = new String[22];
      for (int r = 0; r < 22; ++r) {
         rows[r] = r == 0 || r == 21 ? "######################" : "#....................#";
      }
      rows[6] = "#..######............#";
      rows[10] = "#.........^^.........#";
      rows[11] = "#.........##.........#";
      int[][] points = {{40, 40}, {136, 40}, {40, 112}, {136, 112}};
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Size, a start pair, a point count, then the point pairs, one byte each, so every value
      // must be 255 or less.
      out.write(22);
      out.write(22);
      out.write(88);
      out.write(150);
      out.write(points.length);
      for (int i = 0; i < points.length; ++i) {
         out.write(points[i][0]);
         out.write(points[i][1]);
      }
      for (int r = 0; r < 22; ++r) {
         for (int c = 0; c < 22; ++c) {
            char t = rows[r].charAt(c);
            // '^' is floor in the low byte but has 1 in the high byte, like '#'.
            out.write(t == '#' ? 1 : 0);
            out.write(t == '.' ? 0 : 1);
         }
      }
      return out.toByteArray();
   }

   private static byte[] texts() throws IOException {
      String[] texts = {
         "Welcome, [sir:madam]! This is the \u00a4Old Mill Inn\u00a4.|Rooms are _upstairs_ and supper is served at six. The cook makes a fine stew on cold days./Ask me again if you need anything else, [sir:madam].",
         "The well behind the mill has run dry again. If you see the carpenter, tell him that the bucket needs a rope.",
         "I sell bread in the morning and \u00a4apples\u00a4 in the evening.|Come back when the bell rings./My brother keeps the _east_ gate, and he is no friend of [strangers:travellers].",
         "Have you seen my cat? She is grey with one white paw.",
         "The road north is closed until the bridge is mended. It will take the masons a week at least, they say./Until then, the ferry is your only way across.",
         "Shh! Nobody is meant to be about at this hour."
      };
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      for (int i = 0; i < texts.length; ++i) {
         data.writeUTF(texts[i]);
      }
      return out.toByteArray();
   }

   /**
    * 49 bytes a unit, as Unit.loadData reads them: an int, three anim offsets, three variants (one a
    * group), the palette, a flag byte (0 sets flag 16) and 28 rooms, one for each day and quarter
    * of it: 0 this room, 1 another, -1 none, -2 any.
    */
   private static byte[] units() throws IOException {
      int[][] units = {
         // variants, palette, flag byte, rooms for quarters 0 to 3
         {0, 0, 0, 0, 0, -2, -2, -2, -2},
         {0, 0, 0, 15, 0, 0, 0, 0, 0},
         {0, 1, 0, 15, 0, 0, 0, 0, -1},
         {0, 0, 0, 6, 0, -2, -2, -2, -2},
         {0, 0, 0, 15, 0, 1, 1, 0, 1},
         {1, 0, 0, 4, 1, -1, 0, 0, 0},
         {0, 0, 0, 15, 1, 0, -1, -1, -1}
      };
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      data.writeByte(units.length);
      data.writeByte(0);
      // 16 zero bytes for the four ints, 5 bytes, then 28 rooms: 49.
      for (int i = 0; i < units.length; ++i) {
         for (int k = 0; k < 4; ++k) {
            data.writeInt(0);
         }
         for (int k = 0; k < 5; ++k) {
            data.writeByte(units[i][k]);
         }
         for (int k = 0; k < 28; ++k) {
            // 28 = 7 days of 4 quarters; k % 4 repeats the same four every day, so k = 13 reads
            // index 6.
            data.writeByte(units[i][5 + k % 4]);
         }
      }
      return out.toByteArray();
   }

   // Frames are whole images from the top left corner: x, y, width, height a byte each.
   private static int frame(int w, int h) {
      // frame(12, 3) is 0x030C0000, with x and y left 0.
      return w << 16 | h << 24;
   }

   // A visible part: group in bits 5 to 7, x and y offset, frame index in the top byte.
   private static int part(int group, int frame, int x, int y) {
      // Bit 0 marks the part visible; & 255 stores a negative offset as its byte, so -6 becomes
      // 250. Groups fit 0 to 7.
      return 1 | group << 5 | (x & 255) << 8 | (y & 255) << 16 | frame << 24;
   }

   private static final class Bank {
      private int[] images;
      private ByteArrayOutputStream groups = new ByteArrayOutputStream();
      private ByteArrayOutputStream cells = new ByteArrayOutputStream();
      private ByteArrayOutputStream sequences = new ByteArrayOutputStream();
      private int groupCount;
      private int cellCount;
      private int sequenceCount;

      Bank(int[] images) {
         this.images = images;
      }

      /**
       * Every count, sequence length and cell index is written as one byte, so each must stay
       * below 256.
       */
      void group(int mask, int[] frames) throws IOException {
         this.groups.write(mask);
         ints(this.groups, frames);
         ++this.groupCount;
      }

      void cell(int[] parts) throws IOException {
         ints(this.cells, parts);
         ++this.cellCount;
      }

      void sequence(int timing, int[] cells) {
         this.sequences.write(cells.length);
         this.sequences.write(timing);
         for (int i = 0; i < cells.length; ++i) {
            this.sequences.write(cells[i]);
         }
         ++this.sequenceCount;
      }

      // As ImageBank.readHeader reads it: a skipped byte, the groups, the cells, the sequences.
      byte[] bytes() throws IOException {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         out.write(0);
         out.write(this.groupCount);
         out.writeBytes(this.groups.toByteArray());
         out.write(this.cellCount);
         out.writeBytes(this.cells.toByteArray());
         out.write(this.sequenceCount);
         out.writeBytes(this.sequences.toByteArray());
         // The bank's images become the entry's id list.
         return entryBytes(this.images, out.toByteArray());
      }

      private static void ints(ByteArrayOutputStream out, int[] values) throws IOException {
         out.write(values.length);
         DataOutputStream data = new DataOutputStream(out);
         for (int i = 0; i < values.length; ++i) {
            data.writeInt(values[i]);
         }
      }
   }

   // An image in /c; a variant's patch writes its colour over colour 1, at PNG offset 44.
   private static int image(int rgb, int w, int h, int... variants) throws IOException {
      int[] ids = new int[variants.length];
      // Variant patches are appended first, so their ids exist for the image entry that lists
      // them.
      for (int i = 0; i < variants.length; ++i) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(out);
         data.writeInt(44);
         // The patch is offset 44, length 3, then the RGB.
         data.writeInt(3);
         data.writeByte(variants[i] >> 16);
         data.writeByte(variants[i] >> 8);
         data.writeByte(variants[i]);
         ids[i] = entry(C, new int[0], out.toByteArray());
      }
      return entry(C, ids, png(rgb, w, h));
   }

   // An 8-bit indexed PNG, every pixel colour 1; PLTE is the second chunk, colour 1 at 44.
   private static byte[] png(int rgb, int w, int h) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      // 44 = 8 signature + 25 IHDR chunk + 8 PLTE length and type + 3 for colour 0.
      data.write(new byte[]{(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream fields = new DataOutputStream(header);
      fields.writeInt(w);
      fields.writeInt(h);
      // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace all 0.
      fields.write(new byte[]{8, 3, 0, 0, 0});
      chunk(data, "IHDR", header.toByteArray());
      chunk(data, "PLTE", new byte[]{0, 0, 0, (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb});
      byte[] pixels = new byte[(w + 1) * h];
      for (int i = 0; i < pixels.length; ++i) {
         // Each row starts with filter byte 0 and then w pixels of 1: 12 by 12 is 13 * 12 = 156
         // bytes.
         pixels[i] = (byte)(i % (w + 1) == 0 ? 0 : 1);
      }
      Deflater deflater = new Deflater();
      deflater.setInput(pixels);
      deflater.finish();
      // One deflate call; deflate adds only a few bytes over raw input this small, so 64 spare
      // bytes hold all of it.
      byte[] packed = new byte[pixels.length + 64];
      int length = deflater.deflate(packed);
      byte[] idat = new byte[length];
      System.arraycopy(packed, 0, idat, 0, length);
      chunk(data, "IDAT", idat);
      chunk(data, "IEND", new byte[0]);
      return out.toByteArray();
   }

   private static void chunk(DataOutputStream data, String type, byte[] body) throws IOException {
      CRC32 crc = new CRC32();
      // The CRC covers the type and body, not the length.
      crc.update(type.getBytes("ISO-8859-1"));
      crc.update(body);
      data.writeInt(body.length);
      data.writeBytes(type);
      data.write(body);
      data.writeInt((int)crc.getValue());
   }

   private static byte[] entryBytes(int[] ids, byte[] body) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      data.writeInt(ids.length << 20 | body.length);
      for (int i = 0; i < ids.length; ++i) {
         data.writeInt(ids[i]);
      }
      data.write(body);
      // -length & 3 pads to 4: a 45-byte body gets 3 zero bytes, a 48-byte body none. The size
      // word excludes the padding.
      data.write(new byte[-body.length & 3]);
      return out.toByteArray();
   }

   // Appends an entry to a resource and returns its id.
   private static int entry(int resource, int[] ids, byte[] body) throws IOException {
      // ends is the highest end placed so far, so an entry always goes after every fixed id placed
      // before it.
      int id = resource << 20 | ends[resource];
      place(id, entryBytes(ids, body));
      return id;
   }

   // Writes bytes at an id; the fixed ids must not overlap what is already there.
   private static void place(int id, byte[] bytes) {
      int r = id >> 20;
      int offset = id & 0xfffff;
      // Every byte is checked before any is written, so a throw leaves the resource unchanged.
      for (int i = 0; i < bytes.length; ++i) {
         if (used[r][offset + i]) {
            throw new IllegalStateException("overlap at " + r + ":" + (offset + i));
         }
      }
      // && binds before ||: /a below 260 and every resource below 4 is header.
      if (r == A && offset < 4 + 64 * 4 || offset < 4) {
         throw new IllegalStateException("inside the header: " + id);
      }
      System.arraycopy(bytes, 0, files[r], offset, bytes.length);
      for (int i = 0; i < bytes.length; ++i) {
         used[r][offset + i] = true;
      }
      ends[r] = Math.max(ends[r], offset + bytes.length);
   }

   private static void table(int index, int id) {
      // Table slot index sits at 4 + index * 4, high byte first.
      put(A, 4 + index * 4, id);
   }

   private static void put(int r, int offset, int value) {
      for (int i = 0; i < 4; ++i) {
         // Writes without marking used; only header bytes, which place keeps free, are written
         // here.
         files[r][offset + i] = (byte)(value >> 24 - i * 8);
      }
   }

}
