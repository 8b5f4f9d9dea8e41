/*
 * Drives the game from its own thread: key events are handed to SoundManager, each pass polls one
 * key and uses it to steer the menu, scroll the help text or advance Baseboard, and painting draws
 * the current mode on a 96 by 65 screen. start launches the loop, and stop ends it after the
 * current pass.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameView extends Canvas implements Runnable {

	// what is shown
	private static final int MENU = 0;
	private static final int HELP = 1;
	private static final int PLAY = 2;

	private static final String HELP_TEXT = "\\cHOW TO PLAY\\n\\lWalk with 2 4 6 8 or the arrows. Walk into a door to play its level.\\d075"
			+ "Reach the exit to open the next door.\\pPush blocks into holes and onto switches.\\t079Cracked floor breaks.\\p"
			+ "Take the lamp into the dark and the shield over mines.\\t064A ghost takes what you carry: catch it!\\p"
			+ "Keep away from the walkers.\\j119Teleporters carry you on.";

	private HelloKitty midlet;
	private BitmapFont font;
	Menu menu;
	TextBox help;
	int mode = MENU;
	private boolean running;

	public GameView(HelloKitty m, Display display) {
		midlet = m;
		setFullScreenMode(true);
		font = new BitmapFont("/font");
		SoundManager.load(new DataInputStream(getClass().getResourceAsStream("/sounds")));
		Baseboard.init();
		menu = new Menu("Hello Kitty", new String[] {"Play", "Help", "Exit"}, font, 1);
		help = new TextBox(HELP_TEXT, null, 88, 57, font);
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
		SoundManager.stopCurrent();
	}

	public void run() {
		while (running) {
			tick();
			// Play repaints every pass, while menu and help repaint only while their drawn flag is
			// false, so clearing that flag asks for one more paint.
			if (mode == PLAY || (mode == MENU && !Menu.drawn) || (mode == HELP && !help.drawn)) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
		}
	}

	// one frame: the key pressed since the last one, as a SoundManager key id
	public void tick() {
		int key = SoundManager.pollHistory();
		boolean up = key == 2 || key == 10;
		boolean down = key == 8 || key == 11;
		// Keys 14 and 15 both return to the menu from play or help; in the menu only 14, like 5,
		// confirms the selection.
		boolean soft = key == 14 || key == 15;
		if (mode == PLAY) {
			if (soft) {
				mode = MENU;
				Menu.drawn = false;
			} else {
				Baseboard.tick(key);
			}
		} else if (mode == HELP) {
			if (up || down) {
				help.scroll(up ? 1 : 2);
			} else if (soft) {
				mode = MENU;
				Menu.drawn = false;
			}
		} else if (up || down) {
			menu.moveSelection(up ? 0 : 1);
		} else if (key == 5 || key == 14) {
			// Play always starts at level 0, and any selection past 1 exits the application.
			switch (menu.selected) {
				case 0:
					Baseboard.setLevel(0);
					mode = PLAY;
					break;
				case 1:
					help.page = 0;
					help.drawn = false;
					mode = HELP;
					break;
				default:
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 96, 65);
		g.setColor(0xFFE0F0);
		g.fillRect(0, 0, 96, 65);
		g.setColor(0);
		if (mode == PLAY) {
			Baseboard.draw(g);
		} else if (mode == HELP) {
			// The clip matches the 88 by 57 box given to TextBox, then is widened again so the
			// arrows can sit in the margin.
			g.setClip(4, 4, 88, 57);
			help.draw(g, 4, 4);
			g.setClip(0, 0, 96, 65);
			int flags = help.getScrollFlags();
			if ((flags & 1) != 0) {
				g.fillTriangle(92, 0, 89, 3, 95, 3);
			}
			if ((flags & 2) != 0) {
				g.fillTriangle(92, 64, 89, 61, 95, 61);
			}
		} else {
			// Subtraction binds before the shift, so this halves the free space: a menu 60 wide
			// gives x = (96 - 60) / 2 = 18.
			int x = 96 - menu.width >> 1;
			int y = 65 - menu.height >> 1;
			menu.draw(g, x, y);
			int[] b = menu.getItemBounds(menu.selected);
			g.drawRect(x + b[0] - 2, y + b[1], b[2] + 3, b[3]);
		}
	}

	protected void keyPressed(int keyCode) {
		// Keys are only recorded here; tick reads them later through pollHistory.
		SoundManager.pressKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		SoundManager.releaseKey(keyCode);
	}
}
