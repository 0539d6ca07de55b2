import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class NpcTest {
   @Before
   public void morning() throws Exception {
      Play.hold();
      // 9 o'clock: units 1, 2, 3 and 5 are in the room, one on each of its four points.
      Play.at(9);
   }

   private static int pointOf(Unit unit) {
      // Points are unsigned bytes, as the units' positions hold them.
      byte[] points = Unit.pathPoints[GameUtil.currentRoom];
      for (int i = 0; i < points.length / 2; ++i) {
         if ((points[i * 2] & 255) == unit.posX && (points[i * 2 + 1] & 255) == unit.posY) {
            return i;
         }
      }
      return -1;
   }

   @Test
   public void npcArrivesFacingThePlayerAndLeavesWhenItsHourIsOver() {
      Unit npc = Unit.units[2];
      int point = pointOf(npc);
      assertTrue(point >= 0);
      // Standing at its point, the NPC has state 1 on top; state 2 once it is gone.
      assertEquals(1, npc.stateStack[npc.stackTop]);
      assertTrue(Play.drawn(npc));
      assertEquals(npc.posX > Play.player().posX, npc.state.hasFlag(32));
      // Its body is drawn in the colour of its variant.
      assertEquals(0x206090, Play.rgb(Play.shot(), npc.posX, npc.posY));
      // At 20 o'clock its map names no room: it leaves and its point is free again.
      Play.at(20);
      assertNull(npc.state);
      assertFalse(Play.drawn(npc));
      assertEquals(2, npc.stateStack[npc.stackTop]);
      // The other three points stay taken, so the freed one is the lowest free. It is released
      // again for later tests.
      assertEquals(point, GameUtil.acquirePath());
      GameUtil.releasePath(point);
   }

   @Test
   public void withEveryPointTakenTheNextNpcWaits() {
      // At 14 o'clock unit 4 comes too, but the four points are taken.
      Play.at(14);
      Unit late = Unit.units[4];
      assertTrue(late.isAvailable(GameUtil.currentRoom));
      assertEquals(2, late.stateStack[late.stackTop]);
      assertNull(late.state);
      // Nothing is acquired here, so nothing needs releasing.
      assertEquals(-1, GameUtil.acquirePath());
   }

   @Test
   public void minusTwoNamesAnyRoom() {
      assertTrue(Unit.units[3].isAvailable(0));
      assertTrue(Unit.units[3].isAvailable(7));
      // Unit 3 may be in any room, unit 1 only in room 0.
      assertTrue(Unit.units[1].isAvailable(0));
      assertFalse(Unit.units[1].isAvailable(7));
   }

   @Test
   public void guardedUnitIsAwayInsideItsWindowOnly() {
      GameUtil.guardedUnit = 1;
      Unit.protectFrom = GameUtil.currentTime;
      Unit.protectTo = GameUtil.currentTime + 1000;
      assertFalse(Unit.units[1].isAvailable(0));
      assertTrue(Unit.units[3].isAvailable(0));
      // The window includes protectFrom but not protectTo: ending now, or starting a ms later,
      // leaves unit 1 present.
      Unit.protectTo = GameUtil.currentTime;
      assertTrue(Unit.units[1].isAvailable(0));
      Unit.protectFrom = GameUtil.currentTime + 1;
      Unit.protectTo = GameUtil.currentTime + 1000;
      assertTrue(Unit.units[1].isAvailable(0));
      // Reset, since the field is shared by every later test.
      GameUtil.guardedUnit = -1;
   }
}
