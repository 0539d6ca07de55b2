import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * Test helper run inside the MIDlet: holds the game's own loop and steps it by hand, a tick of
 * 100 ms at a time, so that each check sees whole ticks.
 */
final class Play {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SELECT = -5;

   static Unit player() {
      return Unit.units[Unit.playerId];
   }

   static void hold() throws InterruptedException {
      GameUtil.paused = true;
      // 300 ms, three ticks, gives the loop thread time to finish a frame in flight.
      Thread.sleep(300);
   }

   static void ticks(int count) {
      for (int i = 0; i < count; ++i) {
         // 100 ms a frame, as the loop's own sleep.
         GameUtil.instance.frame(100);
      }
   }

   // Presses a key for one tick and lets it go.
   static void tap(int key) {
      GameUtil.instance.keyPressed(key);
      // Released before the tick, since pressedKeys still keeps the press for it.
      GameUtil.instance.keyReleased(key);
      ticks(1);
   }

   // Sets the game clock to the given hour of its day, and lets the units settle.
   static void at(int hour) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(GameUtil.currentTime));
      // Only the hour changes; day and minutes stay.
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      GameUtil.currentTime = calendar.getTime().getTime();
      // Three ticks let the units react to the new hour.
      ticks(3);
   }

   // The room as the canvas paints it.
   static Image shot() {
      Image image = Image.createImage(176, 176);
      GameUtil.instance.paint(image.getGraphics());
      return image;
   }

   static int rgb(Image image, int x, int y) {
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, x, y, 1, 1);
      // Drops the alpha byte.
      return pixel[0] & 0xffffff;
   }

   static boolean drawn(Unit unit) {
      for (int i = 0; i < GameUtil.drawCount; ++i) {
         if (GameUtil.drawList[i] == unit) {
            return true;
         }
      }
      return false;
   }
}
