import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator. The game is started headless once a JVM, and the test
 * class is loaded again through the MIDlet's class loader, so that it sees the running game's
 * GameUtil, Unit and the rest, and the resources come through the host.
 */
public class InMidlet extends BlockJUnit4ClassRunner {
   private static MIDletClassLoader loader;

   public InMidlet(Class type) throws Exception {
      super(load(type));
   }

   /**
    * Synchronized so that test classes loaded at once start the emulator only once.
    */
   private static synchronized Class load(Class type) throws Exception {
      if (loader == null) {
         Headless.main(new String[]{"Midlet"});
         loader = (MIDletClassLoader)MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
         // JUnit stays with the runner, so that the reloaded class carries the runner's annotations.
         String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.Assert", "org.junit.runner.RunWith", "InMidlet"};
         for (int i = 0; i < shared.length; ++i) {
            loader.disableClassPreporcessing(shared[i]);
         }
      }
      // Loaded by the MIDlet's loader, the test shares its statics with the running game.
      return loader.loadClass(type.getName());
   }
}
