/*
 * Tests, run inside the emulator, of animation states, their layers, the shared banks, the frame
 * cache and PNG recolouring. Before each test the game's own loop is held, the clock is set to
 * hour 3 and the player is placed at 88,150. Most checks paint into a 60 by 60 image filled white
 * and read single pixels back. The game's state is static in GameUtil and Unit, and banks and
 * frames are shared and counted, so states made here are released before a test ends.
 */
import static org.junit.Assert.*;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * InMidlet loads this class again through the MIDlet's class loader, so GameUtil, Unit and the
 * rest seen here are those of the running game.
 */
@RunWith(InMidlet.class)
public class AnimTest {
   private static final int WALK_BANK = 13268;
   private static final int HIT_BANK = 15932;
   private static final int TRAIL_BANK = 12288;
   /**
    * GameUtil.paint fills the room with this colour before its walls, so it shows wherever nothing
    * is drawn.
    */
   private static final int FLOOR = 0xd8c8a0;
   private Unit player;
   private Image image;
   private Graphics g;

   @Before
   public void night() throws Exception {
      // The game's thread stops ticking; from here on, ticks run only when a test calls
      // Play.ticks.
      Play.hold();
      Play.at(3);
      this.player = Play.player();
      this.player.posX = 88;
      this.player.posY = 150;
      this.image = Image.createImage(60, 60);
      this.g = this.image.getGraphics();
   }

   private static int colour(int palette) {
      byte[] rgb = GameUtil.palettes[palette];
      // Java bytes are signed, so each byte is masked with 255 before packing it as 0xRRGGBB, the
      // form Play.rgb returns.
      return (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255;
   }

   private int paint(AnimState state, int x, int y) {
      // A pixel still reading 0xffffff afterwards means the state drew nothing there.
      this.g.setColor(0xffffff);
      this.g.fillRect(0, 0, 60, 60);
      state.paint(this.g);
      return Play.rgb(this.image, x, y);
   }

   @Test
   public void walkingPlayerShowsItsCellsInTurnInItsPalette() {
      // Moving right is sequence 4: cell 4 has narrow feet, cell 5 wide ones, two ticks each.
      GameUtil.instance.keyPressed(Play.RIGHT);
      int[] steps = {0, 0, 1, 1, 0};
      for (int i = 0; i < steps.length; ++i) {
         Play.ticks(1);
         assertEquals(steps[i], this.player.state.step);
         Image shot = Play.shot();
         // The pixel at the player's position is palette 0 in both cells; the pixel 6 left and 4
         // below is drawn only in the wide-feet cell, step 1.
         assertEquals(colour(0), Play.rgb(shot, this.player.posX, this.player.posY));
         assertEquals(steps[i] == 1 ? colour(0) : FLOOR, Play.rgb(shot, this.player.posX - 6, this.player.posY + 4));
      }
      // keyReleased clears the held bit; without it the player would keep walking right in later
      // ticks.
      GameUtil.instance.keyReleased(Play.RIGHT);
   }

   @Test
   public void sequencesHoldOrRestartAtTheirEndAndFlagsStepAndHide() {
      // The trail holds its last cell; its delay of 1 shows each cell for two updates.
      AnimState trail = new AnimState(TRAIL_BANK);
      int[] steps = {0, 1, 1, 2, 2};
      for (int i = 0; i < steps.length; ++i) {
         assertEquals(steps[i], trail.step);
         assertFalse(trail.hasFlag(4));
         trail.update();
      }
      assertEquals(2, trail.step);
      // Only once the last cell has been held do flags 2 and 4 appear together.
      assertTrue(trail.hasFlag(2) && trail.hasFlag(4));
      trail.release();
      // A sequence that is not held starts again.
      AnimState npc = new AnimState(WALK_BANK);
      npc.setSequence(24);
      npc.update();
      assertEquals(0, npc.step);
      // One update brings sequence 24 back to step 0 and still sets flag 4, so flag 4 marks an end
      // whether the sequence holds or restarts.
      assertTrue(npc.hasFlag(4));
      // Flag 8 freezes the step; flag 1 hides the state.
      AnimState attack = new AnimState(15588);
      attack.setFlag(8, true);
      attack.update();
      attack.update();
      attack.update();
      assertEquals(0, attack.step);
      attack.setOffset(30, 40);
      assertEquals(0x808080, this.paint(attack, 30, 35));
      attack.setFlag(1, true);
      assertEquals(0xffffff, this.paint(attack, 30, 35));
      attack.release();
      npc.release();
   }

   @Test
   public void flagsThirtyTwoAndSixtyFourMirrorTheParts() {
      // The hat sticks out to the right; mirrored in x it sticks out to the left.
      AnimState npc = new AnimState(WALK_BANK);
      npc.setOffset(30, 40);
      assertEquals(0x202020, this.paint(npc, 33, 16));
      npc.setFlag(32, true);
      // A pixel 3 right of x 30 covers columns 33 to 34; mirrored about 30 it covers 26 to 27, so
      // 2*30 - 33 - 1 = 26 is read.
      assertEquals(0x202020, this.paint(npc, 26, 16));
      assertEquals(0xffffff, this.paint(npc, 33, 16));
      // Mirrored in y the head hangs below the line.
      npc.setFlag(32, false);
      npc.setFlag(64, true);
      assertEquals(0xf0c090, this.paint(npc, 30, 58));
      npc.release();
   }

   @Test
   public void layersPaintInPriorityOrder() {
      // Four overlapping states a pixel apart: each left column shows the one painted last there.
      int[] priorities = {5, 1, 3, 3};
      AnimState[] states = new AnimState[4];
      AnimState.clearLayers();
      for (int i = 0; i < states.length; ++i) {
         states[i] = new AnimState();
         // Each state draws the same bank in its own palette, i + 1, so the colour shows which
         // state is on top.
         states[i].setup(HIT_BANK, null, null, null, i + 1);
         states[i].priority = priorities[i];
         states[i].setOffset(new int[]{23, 20, 21, 22}[i], 30);
         states[i].addToLayer(2);
      }
      this.g.setColor(0xffffff);
      this.g.fillRect(0, 0, 60, 60);
      // States paint by rising priority, ties in the order they were added: the one at x 20, then
      // 21, 22 and 23. Each is a pixel right of the one before, and the state at offset 20 lands
      // its left column at x 15.
      AnimState.paintLayer(this.g, 2);
      // Layer 2 is emptied before release, so it is left holding none of these states.
      AnimState.clearLayers();
      for (int i = 0; i < states.length; ++i) {
         states[i].release();
      }
      // 1 first, then 3, the later 3, and 5 on top.
      assertEquals(colour(2), Play.rgb(this.image, 15, 25));
      assertEquals(colour(3), Play.rgb(this.image, 16, 25));
      assertEquals(colour(4), Play.rgb(this.image, 17, 25));
      assertEquals(colour(1), Play.rgb(this.image, 18, 25));
   }

   private int paintLayer(int layer, int x, int y) {
      this.g.setColor(0xffffff);
      this.g.fillRect(0, 0, 60, 60);
      AnimState.paintLayer(this.g, layer);
      return Play.rgb(this.image, x, y);
   }

   @Test
   public void trailsLieOnTheLayerBelowTheUnitsAndPlayOut() {
      GameUtil.emitTrail(30, 30);
      Play.ticks(1);
      assertEquals(0xc0b080, this.paintLayer(0, 27, 36));
      assertEquals(0xffffff, this.paintLayer(1, 27, 36));
      // tick releases a trail once flag 4 is set, so after seven ticks in all it is gone from
      // layer 0.
      Play.ticks(6);
      assertEquals(0xffffff, this.paintLayer(0, 27, 36));
   }

   @Test
   public void readFromReadsItsRecord() {
      // Read from offset 1: the int 0,0,51,-44 is 51*256 + 212 = 13268, then offsets 30 and 40,
      // flag bytes 1 and 0, and sequence 24. The return, 11, is the offset just past the ten bytes
      // read.
      byte[] record = {9, 0, 0, 0, 51, -44, 30, 40, 1, 0, 24};
      AnimState state = new AnimState();
      assertEquals(11, state.readFrom(record, 1));
      assertEquals(WALK_BANK, state.frame);
      assertEquals(30, state.offsetX);
      assertEquals(40, state.offsetY);
      assertTrue(state.hasFlag(32));
      assertFalse(state.hasFlag(64));
      assertEquals(24, state.sequence);
      state.release();
   }

   @Test
   public void tileCallsRebuildTheCells() {
      AnimState npc = new AnimState(WALK_BANK);
      int head = GameUtil.unitSprites[0][0][1];
      npc.setTileIndex(0, head, 2);
      // The cache key joins the image id with the palette, 2 here.
      assertEquals(FrameImage.makeKey(head, 0, 0, 2), npc.cells[0].cacheKey);
      npc.setOffset(30, 40);
      assertEquals(colour(2), this.paint(npc, 30, 20));
      // reload keeps the flags and the new tile, and goes back to the images' own colours.
      npc.setFlag(32, true);
      npc.reload();
      assertTrue(npc.hasFlag(32));
      // After reload the key carries palette 15, the images' own colours.
      assertEquals(FrameImage.makeKey(head, 0, 0, 15), npc.cells[0].cacheKey);
      npc.setTileState(16048, 0);
      assertEquals(16048, npc.frame);
      assertEquals(4, npc.cells.length);
      npc.release();
   }

   @Test
   public void unitStatesLoadTheirBanksAndReleaseFreesThem() {
      Unit unit = new Unit(9);
      unit.setFlag(16, true);
      unit.setState(2);
      assertEquals(15588, unit.state.frame);
      ImageBank attack = unit.attackState.font;
      unit.setState(3);
      assertEquals(15932, unit.state.frame);
      unit.setState(4);
      assertEquals(16048, unit.deathState.frame);
      unit.setState(5);
      assertEquals(16300, unit.state.frame);
      // Each tile index packs a small number above bit 20 over an image id.
      assertEquals(2 << 20 | 33672, unit.specialState.tileIndices[0]);
      assertEquals(4 << 20 | 30032, unit.specialState.tileIndices[1]);
      assertNotNull(unit.specialState.cells[8]);
      unit.releaseStates();
      assertNull(unit.attackState);
      assertNull(unit.hitState);
      assertNull(unit.deathState);
      // releaseStates drops the attack, hit and death states and keeps the special one; the attack
      // bank's count falls to 0.
      assertEquals(0, attack.refCount);
      assertNotNull(unit.specialState);
      unit.releaseAll();
      assertNull(unit.state);
   }

   @Test
   public void banksAreSharedAndCounted() {
      AnimState first = new AnimState(HIT_BANK);
      ImageBank bank = first.font;
      assertEquals(1, bank.refCount);
      AnimState second = new AnimState(HIT_BANK);
      assertSame(bank, second.font);
      assertEquals(2, bank.refCount);
      second.release();
      assertEquals(1, bank.refCount);
      first.release();
      // Released by all, the bank is read again on the next use.
      AnimState third = new AnimState(HIT_BANK);
      // With its count back at 0 the bank is read again, so a new object comes back.
      assertNotSame(bank, third.font);
      third.release();
   }

   private static byte[] entry(int id) {
      ImageBank entry = ImageBank.createFromOffset(id);
      entry.loadData();
      return entry.data;
   }

   @Test
   public void entriesReadTheSameFromTheStreamAndOnceDecompressed() {
      byte[] units = GameUtil.loadEntry(63);
      // Byte 0 of entry 63 is the unit count and byte 1 the player's id.
      assertEquals(7, units[0]);
      assertEquals(Unit.playerId, units[1]);
      int late = GameUtil.unitSprites[1][2][1];
      int early = GameUtil.unitSprites[0][0][0];
      byte[] lateData = entry(late);
      byte[] earlyData = entry(early);
      // Entries must read the same before pack 2 is decompressed, after it, and once it is
      // released again.
      ImageBank.decompress(2);
      assertArrayEquals(earlyData, entry(early));
      assertArrayEquals(lateData, entry(late));
      ImageBank.releaseAll();
      assertArrayEquals(lateData, entry(late));
      assertArrayEquals(earlyData, entry(early));
   }

   private int pixel(FrameImage frame) {
      // Draws the frame's top-left 4 by 4 pixels at 0,0 and reads one inside.
      frame.draw(this.g, 0, 0, 4, 4, 0, 0, 0, 0);
      return Play.rgb(this.image, 1, 1);
   }

   @Test
   public void framesAreCachedByIdVariantAndPaletteAndCounted() {
      int body = GameUtil.unitSprites[0][1][1];
      // Palettes 9 and 10 are used here alone.
      FrameImage[] first = FrameImage.loadFrames(new int[]{body}, new byte[]{1}, new byte[]{0}, 9);
      FrameImage[] again = FrameImage.loadFrames(new int[]{body}, new byte[]{1}, new byte[]{0}, 9);
      // One cached frame now counted twice; another variant or palette gives a different frame.
      assertSame(first[0], again[0]);
      assertNotSame(first[0], FrameImage.loadFrames(new int[]{body}, new byte[]{1}, new byte[]{1}, 9)[0]);
      assertNotSame(first[0], FrameImage.loadFrames(new int[]{body}, new byte[]{1}, new byte[]{0}, 10)[0]);
      first[0].release();
      assertSame(first[0], FrameImage.loadFrames(new int[]{body}, new byte[]{1}, new byte[]{0}, 9)[0]);
      first[0].release();
      again[0].release();
      // Counts run 2, then 1 after a release, 2 after a reload, then 1 and 0; at 0 the frame
      // leaves the cache and a new one is made.
      assertNotSame(first[0], FrameImage.loadFrames(new int[]{body}, new byte[]{1}, new byte[]{0}, 9)[0]);
   }

   @Test
   public void paletteAndVariantRecolourAndThePlteCrcIsRewritten() {
      int body = GameUtil.unitSprites[0][1][1];
      // Palette 15 keeps the image's own colour; palette 3 and variant 1 each recolour the body.
      assertEquals(0x30a040, this.pixel(FrameImage.loadFrames(new int[]{body}, null, null, 15)[0]));
      assertEquals(colour(3), this.pixel(FrameImage.loadFrames(new int[]{body}, null, null, 3)[0]));
      assertEquals(0x206090, this.pixel(FrameImage.loadFrames(new int[]{body}, null, new byte[]{1}, 15)[0]));
      // The patch rewrites colour 1; the CRC then covers PLTE's type and data, as zlib's does.
      ImageBank image = ImageBank.createFromOffset(body);
      image.loadData();
      byte[] png = image.data;
      GameUtil.applyPatch(png, entry(image.offsetTable[0]));
      assertEquals(0x20, png[44]);
      CRC32 crc = new CRC32();
      crc.update(png, 37, 10);
      // PLTE's type begins at 37, so bytes 37 to 46 are the type and its first two colours; crc32
      // must agree with java.util.zip.CRC32 there.
      assertEquals((int)crc.getValue(), GameUtil.crc32(png, 37, 10));
   }
}
