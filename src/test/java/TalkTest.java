import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class TalkTest {
   private static final int INK = 0x202020;
   private Unit player;
   private Image image;
   private Graphics g;

   @Before
   public void morning() throws Exception {
      Play.hold();
      Play.at(9);
      this.player = Play.player();
      this.image = Image.createImage(80, 40);
      this.g = this.image.getGraphics();
      this.g.setColor(0xffffff);
      this.g.fillRect(0, 0, 80, 40);
   }

   @Test
   public void fireNextToAnNpcShowsItsTextPagesAndCloses() {
      Unit npc = Unit.units[1];
      // 30 to the right is past the 24-pixel reach.
      this.player.posX = npc.posX + 30;
      this.player.posY = npc.posY + 20;
      Play.tap(Play.SELECT);
      // Out of reach, fire does nothing.
      assertEquals(0, GameUtil.getScreen());
      this.player.posX = npc.posX;
      // One tick sets interactTarget.
      Play.ticks(1);
      assertSame(npc, GameUtil.interactTarget);
      Play.tap(Play.SELECT);
      assertEquals(11, GameUtil.getScreen());
      assertEquals(3, this.player.stateStack[this.player.stackTop]);
      assertTrue(GameUtil.talkText.startsWith("Welcome, sir! This is the \u00a4Old Mill Inn\u00a4.|"));
      assertTrue(GameUtil.isUnitBusy(1));
      // The first page ends at '/'; fire shows the second, then closes.
      Play.tap('5');
      assertEquals(GameUtil.talkText.indexOf('/') + 1, GameUtil.talkStart);
      // The press on the last page closes the talk.
      Play.tap(Play.SELECT);
      assertEquals(0, GameUtil.getScreen());
      assertEquals(1, this.player.stackTop);
      assertFalse(GameUtil.isUnitBusy(1));
      // That press was used up, so no new talk opens; one tick of walking right moves 7 pixels.
      Play.ticks(1);
      assertEquals(0, GameUtil.getScreen());
      GameUtil.instance.keyPressed(Play.RIGHT);
      Play.ticks(1);
      GameUtil.instance.keyReleased(Play.RIGHT);
      assertEquals(npc.posX + 7, this.player.posX);
      // Its first slot is freed: the next talk shows its second text.
      this.player.posX = npc.posX;
      Play.tap(Play.SELECT);
      assertTrue(GameUtil.talkText.startsWith("The well"));
      // Both of unit 1's slots are now shown.
      assertEquals(-1, GameUtil.findTextSlot(1));
      Play.tap(Play.SELECT);
      assertEquals(0, GameUtil.getScreen());
   }

   @Test
   public void npcDoesNotLeaveWhileItTalks() {
      // Unit 2 is away at 20 o'clock, but not before the talk ends.
      Unit npc = Unit.units[2];
      this.player.posX = npc.posX;
      this.player.posY = npc.posY + 20;
      Play.tap(Play.SELECT);
      // At 20 o'clock unit 2 should leave, but the talk holds it.
      Play.at(20);
      assertEquals(11, GameUtil.getScreen());
      assertNotNull(npc.state);
      assertTrue(Play.drawn(npc));
      Play.tap(Play.SELECT);
      Play.tap(Play.SELECT);
      // Once closed, two ticks let it leave.
      Play.ticks(2);
      assertEquals(0, GameUtil.getScreen());
      assertNull(npc.state);
   }

   @Test
   public void substituteKeepsTheFirstChoiceForFlag16AndTheSecondOtherwise() {
      assertEquals("xhey", AnimState.substitute("x[he:she]y", 0, null, 0));
      this.player.setFlag(16, false);
      assertEquals("xshey", AnimState.substitute("x[he:she]y", 0, null, 0));
      this.player.setFlag(16, true);
   }

   @Test
   public void widthsComeFromTheFontGlyphs() {
      AnimState font = GameUtil.font;
      assertEquals(4, font.charAdvance('A'));
      assertEquals(2, font.charAdvance('i'));
      assertEquals(2, font.charAdvance(' '));
      assertEquals(2, font.charAdvance(0xa4));
      // 4 + 2 + 2, with a pixel after each glyph: 11.
      assertEquals(11, font.textWidth("A i"));
      // Bold adds a pixel a glyph, '_' takes none, and only the first line is measured.
      assertEquals(12, font.textWidth("\u00a4AA"));
      assertEquals(5, font.textWidth("_A_|AAA"));
      // From index 2: 'A' 4 + 1 and 'i' 2 + 1 = 8.
      assertEquals(8, font.measureWidth("AAAi", 2, 2));
      assertEquals(3, AnimState.countSegments("a|b|c"));
      assertEquals(1, AnimState.countSegments("abc"));
   }

   @Test
   public void wrapTextCountsLinesAndReturnsTheNextPage() {
      AnimState font = GameUtil.font;
      // Four glyphs and their spacing are 20 pixels: two words do not fit in 40.
      assertEquals(3, font.wrapText(null, "AAAA AAAA AAAA AA", 0, 17, 0, 0, 40, 100, 10, 0x10000));
      assertEquals(2, font.wrapText(null, "AA AA|AA", 0, 8, 0, 0, 40, 100, 10, 0x10000));
      // Two lines fit on a page of 30 pixels; '/' ends a page early; the end gives -1.
      assertEquals(10, font.wrapText(this.g, "AAAA AAAA AAAA AA", 0, 17, 0, 0, 40, 30, 10, 0));
      // 3 is the index after '/'.
      assertEquals(3, font.wrapText(this.g, "AA/AA", 0, 5, 0, 0, 40, 100, 10, 0));
      assertEquals(-1, font.wrapText(this.g, "AA AA", 0, 5, 0, 0, 40, 100, 10, 0));
   }

   @Test
   public void drawTextAndDrawWrappedPaintTheGlyphs() {
      AnimState font = GameUtil.font;
      // Glyphs stand on the line, a pixel apart; bold draws each twice, a pixel to the right.
      font.drawText(this.g, "A_A_\u00a4A", 2, 10, 0, 0);
      // The first 'A' spans 2 to 5; '_' takes no room, so the next one starts at 7.
      assertEquals(INK, Play.rgb(this.image, 5, 9));
      assertEquals(0xffffff, Play.rgb(this.image, 6, 9));
      assertEquals(INK, Play.rgb(this.image, 7, 4));
      assertEquals(0, Play.rgb(this.image, 9, 11));
      // After "A_A_", 12; bold draws at 12 and 13, inking up to 16.
      assertEquals(INK, Play.rgb(this.image, 16, 9));
      // [A:i] is substituted first, so flag 16 draws a glyph 4 wide.
      font.drawWrapped(this.g, "[A:i]", 40, 0, 40, 40, 10, 0);
      assertEquals(INK, Play.rgb(this.image, 43, 9));
      this.player.setFlag(16, false);
      font.drawWrapped(this.g, "[A:i]", 40, 20, 40, 40, 10, 0);
      this.player.setFlag(16, true);
      assertEquals(INK, Play.rgb(this.image, 41, 29));
      assertEquals(0xffffff, Play.rgb(this.image, 43, 29));
   }
}
