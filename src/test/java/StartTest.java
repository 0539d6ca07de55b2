import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class StartTest {
   private static long clockAfter(int ms) throws InterruptedException {
      Thread.sleep(ms);
      return GameUtil.currentTime;
   }

   @Test
   public void gameStartsInItsRoomTicksPausesResumesAndEnds() throws Exception {
      Display display = Display.getDisplay(Midlet.instance);
      // Waits up to 2 s for the canvas to show.
      for (int i = 0; i < 20 && display.getCurrent() != GameUtil.instance; ++i) {
         Thread.sleep(100);
      }
      assertSame(GameUtil.instance, display.getCurrent());
      // Entry 63 holds the player and six NPCs; the player stands on the room's floor.
      assertEquals(7, Unit.units.length);
      Unit player = Play.player();
      assertTrue(GameUtil.isWalkable(player.posX, player.posY));
      long start = GameUtil.currentTime;
      // The running loop moves the clock on its own.
      assertTrue(clockAfter(400) > start);
      // Paused, the loop holds, with the player queued by its last tick.
      Midlet.instance.pauseApp();
      long paused = clockAfter(300);
      // Two equal readings 400 ms apart show the loop has stopped.
      assertEquals(paused, clockAfter(400));
      assertTrue(Play.drawn(player));
      // The room's walls and floor, and the player on it, are painted.
      Image shot = Play.shot();
      // 2, 2 lies in a wall tile and 88, 100 on floor.
      assertEquals(0x584838, Play.rgb(shot, 2, 2));
      assertEquals(0xd8c8a0, Play.rgb(shot, 88, 100));
      assertEquals(0x3060d0, Play.rgb(shot, player.posX, player.posY));
      // startApp shows the canvas again and the loop goes on.
      Midlet.instance.startApp();
      assertTrue(clockAfter(400) > paused);
      // destroyApp ends the loop.
      Midlet.instance.destroyApp(true);
      long ended = clockAfter(300);
      // After destroyApp the clock stays.
      assertEquals(ended, clockAfter(400));
   }
}
