import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts HelloKitty once in MicroEmulator's headless device, as its Headless does, on the tests' own
// class loader so that they see the game's state; then drives the game frame by frame as its loop does.
public class Phone {

	static HelloKitty midlet;
	static GameView view;

	static void start() throws InterruptedException {
		// The emulator can only be started once in a JVM, so later calls reuse the first midlet.
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "HelloKitty"});
			midlet = (HelloKitty) MIDletBridge.getCurrentMIDlet();
			// the display takes the canvas on its own event thread
			for (int n = 0; n < 100 && midlet.display.getCurrent() == null; n++) {
				Thread.sleep(20);
			}
			view = (GameView) midlet.display.getCurrent();
		}
	}

	// ends the game's own loop, so that the test ticks it
	static void stopLoop() throws InterruptedException {
		start();
		midlet.destroyApp(true);
		Thread.sleep(200);
	}

	static void play(int level) {
		// One tick runs the new level's first frame before the test moves.
		view.mode = 2;
		Baseboard.setLevel(level);
		view.tick();
	}

	static void key(int code) {
		// The key is both queued and held for exactly one frame.
		view.keyPressed(code);
		view.tick();
		view.keyReleased(code);
	}

	static void ticks(int n) {
		while (--n >= 0) {
			view.tick();
		}
	}

	// one step for each of U R D L, each waited out until Kitty stands still again
	static void walk(String moves) {
		for (int i = 0; i < moves.length(); i++) {
			// The MIDP codes of '2', '6', '8' and '4', in the order U R D L.
			key(new int[] {50, 54, 56, 52}["URDL".indexOf(moves.charAt(i))]);
			for (int n = 0; n < 300 && (Baseboard.player.state > 1 || Baseboard.appearingActor != null); n++) {
				view.tick();
			}
		}
	}

	static void walkTo(int x, int y) {
		// Moves along x first, then y, with no path finding, so every step on the way must be open
		// or the loop does not end.
		while (Baseboard.player.tileX != x) {
			walk(Baseboard.player.tileX < x ? "R" : "L");
		}
		while (Baseboard.player.tileY != y) {
			walk(Baseboard.player.tileY < y ? "D" : "U");
		}
	}
}
