/*
 * Decodes sprite frames from ImageBank data into MIDP images and shares them through a static
 * cache keyed by a packed int, with a reference count per image. loadFrames reads each id's PNG
 * bytes, applies a variant patch and palette bytes when asked, recomputes that chunk's CRC and
 * decodes the image. release drops a reference and evicts the image at zero. draw clips a source
 * region against the top and left screen edges and the image bounds before calling drawRegion.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage {
   private static Hashtable cache = new Hashtable(20);
   public int cacheKey;
   private Image image;
   private int refCount;
   private int mode;
   private int width;
   private int height;

   private FrameImage(int key) {
      this.cacheKey = key;
      this.mode = 2;
   }

   public static FrameImage[] loadFrames(int[] ids, byte[] dirMasks, byte[] variants, int palette) {
      // Slot i * 4 + dir; a slot stays null when its mask bit is clear or its id's load threw, and
      // a missing mask loads only direction 0.
      FrameImage[] frames = new FrameImage[4 * ids.length];

      for(int i = 0; i < ids.length; ++i) {
         int id = ids[i];

         try {
            byte mask = dirMasks != null && i < dirMasks.length ? dirMasks[i] : 1;
            byte variant = variants != null && i < variants.length ? variants[i] : 0;
            byte[] png = null;
            int[] variantIds = null;

            for(int dir = 0; dir < 4; ++dir) {
               if ((mask & 1 << dir) != 0) {
                  // makeKey ignores dir, so once one direction decodes the frame, the other
                  // directions of this id hit the cache.
                  int key = makeKey(id, dir, variant, palette);
                  Integer boxedKey = new Integer(key);
                  FrameImage frame = (FrameImage)cache.get(boxedKey);
                  if (frame == null) {
                     frame = new FrameImage(key);
                     if (png == null) {
                        ImageBank bank = ImageBank.createFromOffset(id);
                        variantIds = bank.offsetTable;
                        bank.loadData();
                        png = bank.data;
                     }

                     frame.mode = 0;
                     if (variant != 0) {
                        ImageBank variantBank = ImageBank.createFromOffset(variantIds[variant - 1]);
                        variantBank.loadData();
                        GameUtil.applyPatch(png, variantBank.data);
                     }

                     if (palette != 15) {
                        System.arraycopy(GameUtil.palettes[palette], 0, png, 44, GameUtil.palettes[palette].length);
                     }

                     // rewrite the chunk checksum after the palette bytes changed
                     int chunkLength = GameUtil.readInt(png, 33);
                     // In PNG layout this chunk has its length at 33, its type at 37 and its data
                     // at 41; its CRC covers type and data, chunkLength + 4 bytes, and sits right
                     // after the data.
                     GameUtil.writeInt(png, 41 + chunkLength, GameUtil.crc32(png, 37, chunkLength + 4));
                     frame.image = Image.createImage(png, 0, png.length);
                     frame.width = frame.image.getWidth();
                     frame.height = frame.image.getHeight();
                     cache.put(boxedKey, frame);
                  }

                  // One reference per filled slot: an id loaded for four directions adds four
                  // references to one frame, and each slot needs its own release.
                  ++frame.refCount;
                  frames[i * 4 + dir] = frame;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("error description:").append(e).toString());
            System.out.println("ba p-a matii 2!");
         }
      }

      return frames;
   }

   public int hashCode() {
      return this.cacheKey;
   }

   public void release() {
      --this.refCount;
      if (this.refCount <= 0) {
         this.image = null;
         cache.remove(new Integer(this.cacheKey));
      }

   }

   public static int makeKey(int id, int dir, int variant, int palette) {
      // Uses id bits 2-17 and 20-25, then 4 bits each of variant and palette, with bits 22-23
      // zero; id 0x00300008, variant 1 and palette 15 give 0xF1030002.
      return id >>> 2 & 0xffff | (id >>> 20 & 63) << 16 | 0 << 22 | (variant & 15) << 24 | (palette & 15) << 28;
   }

   public void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int palette, int flip) {
      // Bit 0 maps to 2 and bit 1 to 1, the MIDP Sprite values TRANS_MIRROR and
      // TRANS_MIRROR_ROT180; both bits give 3, TRANS_ROT180.
      int transform = (flip & 1) != 0 ? 2 : 0;
      transform += (flip & 2) != 0 ? 1 : 0;
      // x = -3, w = 10, srcX = 0 unmirrored becomes x = 0, w = 7, srcX = 3; when mirrored, the
      // hidden columns are the source's right end, so srcX stays.
      if (x < 0) {
         w += x;
         if (w <= 0) {
            return;
         }

         if ((flip & 1) == 0) {
            srcX -= x;
         }

         x = 0;
      }

      if (y < 0) {
         h += y;
         if (h <= 0) {
            return;
         }

         if ((flip & 2) == 0) {
            srcY -= y;
         }

         y = 0;
      }

      // When mirrored, the columns cut past the image edge would be drawn leftmost, so x moves
      // right by the same amount.
      if (srcX + w > this.width) {
         if ((flip & 1) != 0) {
            x += srcX + w - this.width;
         }

         w = this.width - srcX;
      }

      if (srcY + h > this.height) {
         if ((flip & 2) != 0) {
            y += srcY + h - this.height;
         }

         h = this.height - srcY;
      }

      switch(this.mode) {
      default:
         g.drawRegion(this.image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
      }

   }
}
