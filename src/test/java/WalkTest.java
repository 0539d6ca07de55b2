import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class WalkTest {
   private Unit player;

   @Before
   public void standInTheOpen() throws Exception {
      Play.hold();
      // Night: the NPCs stand on their points, away from where the player walks here.
      Play.at(3);
      this.player = Play.player();
      this.player.posX = 88;
      this.player.posY = 150;
   }

   private void walk(int key, int ticks) {
      GameUtil.instance.keyPressed(key);
      Play.ticks(ticks);
      GameUtil.instance.keyReleased(key);
   }

   @Test
   public void heldKeyMovesSevenPixelsATickAndReleaseStands() {
      GameUtil.instance.keyPressed(Play.RIGHT);
      Play.ticks(1);
      // One held tick moves 88 + 7 = 95; sequence 4 is moving right, since 0 to 3 are the standing
      // ones.
      assertEquals(95, this.player.posX);
      assertEquals(4, this.player.state.sequence);
      Play.ticks(1);
      assertEquals(102, this.player.posX);
      GameUtil.instance.keyReleased(Play.RIGHT);
      Play.ticks(1);
      // The tick after release does not move, and the sequence drops back to standing right.
      assertEquals(102, this.player.posX);
      assertEquals(0, this.player.state.sequence);
      // 2 walks up; released, the player stands facing up.
      this.walk('2', 2);
      // Two ticks up give 150 - 2 * 7 = 136; 5 is moving up and 1 is standing up.
      assertEquals(136, this.player.posY);
      assertEquals(5, this.player.state.sequence);
      Play.ticks(1);
      assertEquals(1, this.player.state.sequence);
      assertEquals(150, this.player.posY + 14);
   }

   @Test
   public void wallStopsThePlayer() {
      this.player.posX = 150;
      this.walk(Play.RIGHT, 4);
      // Four free ticks would reach 178; the right wall column starts at x 21 * 8 = 168.
      assertEquals(162, this.player.posX);
      assertEquals(150, this.player.posY);
   }

   @Test
   public void cornerNudgesThePlayerRound() {
      this.player.posX = 60;
      this.player.posY = 80;
      // The pillar's top left corner stops the leading edge; its tile sends the player up round it.
      this.walk(Play.RIGHT, 2);
      assertEquals(74, this.player.posX);
      assertEquals(80, this.player.posY);
      this.walk(Play.RIGHT, 1);
      // The third tick goes 8 across and 4 up instead of 7 across.
      assertEquals(82, this.player.posX);
      assertEquals(76, this.player.posY);
   }

   @Test
   public void npcInTheWayStopsAndNudgesThePlayer() {
      Unit npc = Unit.units[1];
      int x = npc.posX;
      int y = npc.posY;
      npc.posX = 120;
      npc.posY = 150;
      this.player.posX = 100;
      // Only the first tick moves, from 100 to 107, and 107 + 13 = 120 is the NPC's x.
      this.walk(Play.RIGHT, 2);
      // Restored before the asserts, so a failing assert cannot leave NPC 1 moved.
      npc.posX = x;
      npc.posY = y;
      // It stops 13 pixels short and is pushed down, off the NPC's line.
      assertEquals(107, this.player.posX);
      assertEquals(153, this.player.posY);
   }

   @Test
   public void diagonalMovesThroughSlideBy() {
      // RIGHT stays held through the single DOWN tick, so both keys count together.
      GameUtil.instance.keyPressed(Play.RIGHT);
      this.walk(Play.DOWN, 1);
      GameUtil.instance.keyReleased(Play.RIGHT);
      // slideBy halves the 7 down and moves two across for each one down.
      assertEquals(94, this.player.posX);
      // 7 / 2 = 3 down and 2 * 3 = 6 across, so 88 + 6 and 150 + 3.
      assertEquals(153, this.player.posY);
      // 8 is one of the moving sequences 4 to 11, and MakeData gives it the same cells as 4.
      assertEquals(8, this.player.state.sequence);
   }
}
