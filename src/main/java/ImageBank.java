/*
 * Reads packed sprite data from up to 16 resources named "/a", "/b" and onward, one
 * DataInputStream per resource, counting the bytes consumed so that a forward seek can skip ahead
 * and a backward seek reopens the stream. Resource 0 starts with a header and a table of packed
 * sprite offsets; getSprite and createFromOffset turn one of those values into an instance placed
 * at that offset, and its readData methods read from the shared stream or from a loaded array.
 * decompress copies a whole resource into memory so that later opens read from the copy. acquire
 * parses a part description once per id, counts references to it and loads frames through
 * FrameImage; paint decodes a packed part word and draws one frame variant.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ImageBank {
   /**
    * One slot per resource index; null means closed, and every read helper reopens the stream on
    * demand.
    */
   private static DataInputStream[] streams;
   /**
    * Bytes consumed since the stream was opened; skipTo subtracts this from an absolute target.
    */
   private static int[] positions;
   private static int[] headers;
   // offset table stored at the start of resource 0
   private static int[] spriteOffsets;
   /**
    * Whole-resource copies made by decompress; when one exists, openResource reads from it instead
    * of the resource file.
    */
   private static byte[][] cachedData;
   /**
    * Instances built by acquire, keyed by id, and removed by release when refCount falls to zero.
    */
   private static Hashtable bankCache;
   public  int     resourceId;
   public  int     refCount;
   public  int[]   offsets;
   public  byte[]  masks;
   public  byte[]  flags;
   public  int[][] partIndices;
   public  int[][] partFlags;
   /**
    * Per part, byte 0 holds the kind in bits 0-4 and the mirror flag in bit 6, followed by the
    * payload bytes.
    */
   public  byte[][] partInfo;
   private int     resourceIndex;
   public  int     dataSize;
   /**
    * Entries that follow the instance header; left null when the header count is zero.
    */
   public  int[]   offsetTable;
   private int     dataPos;
   /**
    * Non-null after loadData; the readData methods then read it at dataPos instead of the stream.
    */
   public  byte[]  data;

   private ImageBank() {
   }

   /**
    * Any open stream is closed first, so positions restarts at 0 and then advances past the
    * header, and past the offset table for resource 0.
    */
   public static void openResource(int index) {
      if (streams[index] != null) close(index);

      try {
         if (cachedData[index] == null) {
            if (streams[index] == null) {
               // Index 0 gives "/a" and index 2 gives "/c".
               String name = new StringBuffer().append("/").append((char)('a' + index)).toString();
               InputStream input = (new Object()).getClass().getResourceAsStream(name);
               streams[index] = new DataInputStream(input);
            }
         } else {
            ByteArrayInputStream input = new ByteArrayInputStream(cachedData[index]);
            streams[index] = new DataInputStream(input);
         }

         positions[index] = 0;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("error description:").append(e).toString());
         System.out.println("ba p-a matii 1!");
      }

      // header: entry count in the top 12 bits, data size in the low 20 bits
      headers[index] = readInt(index);
      // The offset table is read only on the first open; later reopens leave resource 0 just after
      // its header, which is harmless because skipTo targets are absolute.
      if (index == 0 && spriteOffsets == null) {
         // A header of 0x00300000 gives a table of 3 entries.
         spriteOffsets = new int[headers[index] >> 20 & 4095];

         for(int i = 0; i < spriteOffsets.length; ++i) {
            spriteOffsets[i] = readInt(index);
         }
      }

   }

   /**
    * Only streams are closed; cachedData is kept, so later opens still read from memory.
    */
   public static void releaseAll() {
      for(int i = 0; i < streams.length; ++i) {
         close(i);
      }

      System.gc();
   }

   public static void close(int index) {
      try {
         if (streams[index] != null) streams[index].close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("error description:").append(e).toString());
         System.out.println("ba p-a matii 1!");
      }

      positions[index] = 0;
      streams[index] = null;
   }

   /**
    * The buffer size is the header's low 20 bits, which are taken as the full resource length.
    * Bytes are read from the current position into the same offset of the buffer. With a length of
    * 1000 and a position of 4, bytes 4 to 999 are filled.
    */
   public static void decompress(int index) {
      if (cachedData[index] == null) {
         // Reopening puts the stream just after the header, or after the table for resource 0, so
         // positions[index] equals the number of leading bytes already consumed.
         if (positions[index] != 0 || streams[index] == null) openResource(index);
         int header = headers[index];
         cachedData[index] = new byte[header & 1048575];
         readBytes(index, cachedData[index], positions[index], cachedData[index].length - positions[index]);
         // The header and, for resource 0, the offset table were consumed by openResource, so they
         // are written back into the leading bytes to keep the copy laid out like the resource.
         GameUtil.writeInt(cachedData[index], 0, header);
         if (index == 0) {
            for(int i = 0; i < spriteOffsets.length; ++i) {
               GameUtil.writeInt(cachedData[index], 4 + (i << 2), spriteOffsets[i]);
            }
         }

         close(index);
         // close reset positions to 0, which matches this fresh array stream.
         streams[index] = new DataInputStream(new ByteArrayInputStream(cachedData[index]));
      }
   }

   /**
    * If the read throws, 0 is returned and positions is not advanced.
    */
   private static int readInt(int index) {
      if (streams[index] == null) openResource(index);
      int value = 0;

      try {
         value = streams[index].readInt();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("error description:").append(e).toString());
         System.out.println("ba p-a matii 1!");
         return value;
      }

      positions[index] += 4;
      return value;
   }

   private static byte readByte(int index) {
      if (streams[index] == null) openResource(index);
      byte value = 0;

      try {
         value = streams[index].readByte();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("error description:").append(e).toString());
         System.out.println("ba p-a matii 1!");
         return value;
      }

      ++positions[index];
      return value;
   }

   /**
    * read may return fewer bytes than asked, so the loop repeats; at end of stream it stops, and
    * positions grows only by the bytes actually read.
    */
   private static void readBytes(int index, byte[] buffer, int offset, int length) {
      if (streams[index] == null) openResource(index);
      int total = 0;

      try {
         while(true) {
            if (total >= length) break;
            int read = streams[index].read(buffer, offset + total, length - total);
            if (read < 0) break;
            total += read;
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("error description:").append(e).toString());
         System.out.println("ba p-a matii 1!");
         return;
      }

      positions[index] += total;
   }

   /**
    * Takes an absolute offset. With the position at 40, a target of 100 skips 60 bytes. A target
    * of 20 reopens the stream first, which puts the position at 4, and then skips 16.
    */
   private static void skipTo(int index, int target) {
      if (streams[index] == null || target < positions[index]) openResource(index);
      target -= positions[index];
      int skipped = 0;

      try {
         while(true) {
            if (skipped >= target) break;
            int count = (int)streams[index].skip(target - skipped);
            // skip may return 0, so the loop keeps asking until the target is reached.
            if (count >= 0) skipped += count;
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("error description:").append(e).toString());
         System.out.println("ba p-a matii 1!");
         return;
      }

      positions[index] += target;
   }

   public static ImageBank getSprite(int id) {
      if (spriteOffsets == null) openResource(0);
      return createFromOffset(spriteOffsets[id]);
   }

   // packed: resource index in the top 12 bits, byte offset in the low 20 bits
   public static ImageBank createFromOffset(int packed) {
      ImageBank bank = new ImageBank();
      bank.init(packed >> 20 & 4095, packed & 1048575);
      return bank;
   }

   /**
    * Each call raises refCount and needs a matching release. Returns the bank and the loaded
    * frames as a two-element array.
    */
   public static Object[] acquire(int id, int[] frameOffsets, byte[] frameMasks, byte[] frameFlags, int palette) {
      Integer key = new Integer(id);
      ImageBank bank = (ImageBank)bankCache.get(key);
      if (bank == null) {
         bank = new ImageBank();
         bank.readHeader(id);
         bankCache.put(key, bank);
      }

      ++bank.refCount;
      if (frameOffsets == null) {
         // Copies the first partIndices.length entries of offsets, so offsets must be at least
         // that long.
         frameOffsets = new int[bank.partIndices.length];
         System.arraycopy(bank.offsets, 0, frameOffsets, 0, frameOffsets.length);
      }

      if (frameMasks == null) frameMasks = bank.masks;
      else {
         // The bank's mask bits are ORed into the caller's array in place.
         for(int i = 0; i < frameMasks.length && i < bank.masks.length; ++i) {
            frameMasks[i] = (byte)(frameMasks[i] | bank.masks[i]);
         }
      }

      if (frameFlags == null) frameFlags = bank.flags;
      FrameImage[] frames = FrameImage.loadFrames(frameOffsets, frameMasks, frameFlags, palette);
      return new Object[]{bank, frames};
   }

   /**
    * The id is a packed resource and offset value. The source is never given loadData, so every
    * read goes straight to its stream in this order: one ignored byte, the groups, partFlags, then
    * partInfo.
    */
   private void readHeader(int id) {
      this.resourceId = id;
      ImageBank source = createFromOffset(id);
      this.offsets = source.offsetTable;
      source.readDataByte();
      this.partIndices = new int[source.readDataByte() & 255][];
      this.masks = new byte[this.partIndices.length];
      this.flags = new byte[8];

      int i;
      for(i = 0; i < this.partIndices.length; ++i) {
         this.masks[i] = source.readDataByte();
         this.partIndices[i] = new int[source.readDataByte() & 255];

         for(int j = 0; j < this.partIndices[i].length; ++j) {
            this.partIndices[i][j] = source.readDataInt();
         }
      }

      this.partFlags = new int[source.readDataByte() & 255][];

      int j;
      for(i = 0; i < this.partFlags.length; ++i) {
         this.partFlags[i] = new int[source.readDataByte() & 255];

         for(j = 0; j < this.partFlags[i].length; ++j) {
            this.partFlags[i][j] = source.readDataInt();
         }
      }

      this.partInfo = new byte[source.readDataByte() & 255][];

      for(i = 0; i < this.partInfo.length; ++i) {
         // One extra slot is added, because slot 0 holds the kind byte that comes before the
         // payload.
         this.partInfo[i] = new byte[1 + (source.readDataByte() & 255)];
         this.partInfo[i][0] = source.readDataByte();
         source.readDataBytes(this.partInfo[i], 1, this.partInfo[i].length - 1);
      }
   }

   public void release() {
      --this.refCount;
      if (this.refCount <= 0) bankCache.remove(new Integer(this.resourceId));
   }

   /**
    * A byte of 0x45 gives kind 5, and isMirrored returns true.
    */
   public int getPartKind(int part) {
      return this.partInfo[part][0] & 31;
   }

   public boolean isMirrored(int part) {
      return (this.partInfo[part][0] & 64) >> 6 != 0;
   }

   public int getPartFlag(int part, int index) {
      return this.partFlags[part][index] & 7;
   }

   /**
    * For 0x11223344, which 0 gives 0x44 and which 3 gives 0x11; the unsigned shift keeps case 3 in
    * 0..255.
    */
   public static int unpackByte(int value, int which) {
      switch(which) {
      case 0:
         return value & 255;
      case 1:
         return value >> 8 & 255;
      case 2:
         return value >> 16 & 255;
      case 3:
         return value >>> 24;
      default:
         return 0;
      }
   }

   /**
    * For the part word 0x02FF0A30, the fields decode as offsetX 10, offsetY -1 (the signed cast),
    * group 1, bit 4 set, bit 3 clear and frame 2.
    */
   public static int unpackBits(int value, int which) {
      switch(which) {
      case 0:
         return (byte)(value >> 8 & 255);
      case 1:
         return (byte)(value >> 16 & 255);
      case 2:
         return value >> 5 & 7;
      case 3:
         return value >> 4 & 1;
      case 4:
         return value >> 3 & 1;
      case 5:
         return value >> 24 & 255;
      default:
         return 0;
      }
   }

   /**
    * The frame word holds width in byte 2 and height in byte 3; its low two bytes are passed to
    * draw.
    */
   public void paint(FrameImage[] frames, int part, Graphics g, int x, int y, byte[] palettes, int transform) {
      int offsetX = unpackBits(part, 0);
      int offsetY = unpackBits(part, 1);
      int group = unpackBits(part, 2);
      int frameIndex = unpackBits(part, 5);
      int frame = this.partIndices[group][frameIndex];
      int width = unpackByte(frame, 2);
      int height = unpackByte(frame, 3);
      boolean flipX = (transform & 1) != 0;
      boolean flipY = (transform & 2) != 0;
      // A flipped part mirrors around x. With x 50, offsetX 10 and width 20, the unflipped part
      // spans 60 to 80 and the flipped part spans 20 to 40.
      int drawX = flipX ? x - offsetX - width : x + offsetX;
      int drawY = flipY ? y - offsetY - height : y + offsetY;
      // Groups past the end of the palettes array use palette 0.
      byte palette = group < palettes.length ? palettes[group] : 0;
      int partTransform = unpackBits(part, 3) + (unpackBits(part, 4) << 1);
      int combined = transform ^ partTransform;
      // mirrorX and mirrorY equal bits 0 and 1 of combined, so variant is combined & 3.
      int mirrorX = (flipX ^ unpackBits(part, 3) != 0) ? 1 : 0;
      boolean mirrorY = flipY ^ unpackBits(part, 4) != 0;
      // each group has four pre-flipped variants
      int variant = mirrorX + (mirrorY ? 2 : 0);
      // Group 2 with variant 3 uses frame 11, so frames needs four entries per group.
      frames[group * 4 + variant].draw(g, drawX, drawY, width, height, unpackByte(frame, 0), unpackByte(frame, 1), palette, combined);
   }

   /**
    * Leaves this resource's stream at the start of the data, so loadData or the readData calls
    * must come before anything else moves that stream.
    */
   private void init(int index, int offset) {
      this.resourceIndex = index;
      skipTo(this.resourceIndex, offset);
      int header = readInt(this.resourceIndex);
      this.dataSize = header & 1048575;
      // Rounds up to a multiple of 4, so 13 becomes 16.
      this.dataSize = this.dataSize + 3 & -4;
      int count = header >> 20 & 4095;
      if (count > 0) {
         this.offsetTable = new int[count];

         for(int i = 0; i < count; ++i) {
            this.offsetTable[i] = readInt(this.resourceIndex);
         }
      }

   }

   /**
    * Reads from wherever the shared stream now stands, so it is correct only straight after init.
    */
   public void loadData() {
      this.data = new byte[this.dataSize];
      readBytes(this.resourceIndex, this.data, 0, this.data.length);
      this.dataPos = 0;
   }

   public int readDataInt() {
      if (this.data == null) return readInt(this.resourceIndex);
      int value = GameUtil.readInt(this.data, this.dataPos);
      this.dataPos += 4;
      return value;
   }

   public byte readDataByte() {
      return this.data == null ? readByte(this.resourceIndex) : this.data[this.dataPos++];
   }

   public void readDataBytes(byte[] buffer, int offset, int length) {
      if (this.data == null) {
         readBytes(this.resourceIndex, buffer, offset, length);
      } else {
         System.arraycopy(this.data, this.dataPos, buffer, offset, length);
         this.dataPos += length;
      }

   }

   static {
      // The 16 slots limit resource indices to 0 through 15.
      streams = new DataInputStream[16];
      positions = new int[16];
      headers = new int[16];
      spriteOffsets = null;
      cachedData = new byte[16][];
      bankCache = new Hashtable(20);
   }
}
