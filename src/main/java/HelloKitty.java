/*
 * MIDlet entry point that builds a GameView on this app's display, shows and starts it in
 * startApp, and stops it when the platform destroys the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HelloKitty extends MIDlet {

	private GameView canvas;
	public Display display;
	private boolean ready = false;

	static {
		System.gc();
	}

	public HelloKitty() {
		display = Display.getDisplay(this);
		canvas = new GameView(this, display);
	}

	public void startApp() {
		display.setCurrent(canvas);
		canvas.start();
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		canvas.stop();
	}

}
