import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	// Instance
	public static Midlet instance;
	
	public long buildId = 24909175;


	// Constructor
	public Midlet() {
		
	}


	public void startApp() {
		// Store static MIDlet instance
		instance = this;

		// Initialize game canvas
		if (GameUtil.instance == null) {
			// The GameUtil constructor must set GameUtil.instance itself, because init is called
			// on it next.
			new GameUtil();
			GameUtil.instance.init();
		}
		
		// Show game canvas
		Display.getDisplay(this).setCurrent(GameUtil.instance);
		
	}
	

	public void destroyApp(boolean unconditional) {
		// Hide game canvas
		Display.getDisplay(this).setCurrent(null);
		
		// Disable application loop
		GameUtil.running = false;
		
		// Notify destruction
		notifyDestroyed();
	}
	

	public void pauseApp() {
		// Pause application
		GameUtil.paused = true;
		
		System.out.println("pause app");
	}
	
	
}
