/*
 * Starts the game once in the headless emulator and checks the view's loop, the menu and help
 * keys, text wrapping, paging, menu layout, the key queue and the sounds. The view and
 * SoundManager are shared statics, so tests set mode, page and selection themselves before
 * asserting.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import com.nokia.mid.sound.Sound;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameViewTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void startShowsTheGameViewWhoseLoopRunsUntilDestroyApp() throws Exception {
		assertNotNull(Phone.view);
		Phone.midlet.startApp();
		// While the loop runs it takes the queued key, so the queue reads empty (-66); after
		// destroyApp the same key stays queued and polls as 17.
		Phone.view.keyPressed(35);
		Thread.sleep(300);
		assertEquals(-66, SoundManager.pollHistory());
		Phone.midlet.destroyApp(true);
		Thread.sleep(200);
		Phone.view.keyPressed(35);
		Thread.sleep(200);
		assertEquals(17, SoundManager.pollHistory());
	}

	@Test
	public void keysLeadFromTheMenuToHelpAndPlayAndBack() throws Exception {
		Phone.stopLoop();
		GameView view = Phone.view;
		// Mode and selection are set directly because other tests may have left them elsewhere.
		view.mode = 0;
		view.menu.selected = 0;
		Phone.key(-2);
		assertEquals(1, view.menu.selected);
		Phone.key(53);
		assertEquals(1, view.mode);
		Phone.key(56);
		assertEquals(1, view.help.page);
		Phone.key(-6);
		assertEquals(0, view.mode);
		Phone.key(50);
		Phone.key(-6);
		assertEquals(2, view.mode);
		assertEquals(0, Baseboard.level);
		Phone.key(-7);
		assertEquals(0, view.mode);
	}

	@Test
	public void textWrapsAtCommandsNewlinesAndWidthAndPagesScroll() {
		BitmapFont font = Phone.view.help.font;
		// Commands such as \c and \i065 get lines of their own, and both the two-character \n and
		// a real newline break the line.
		assertArrayEquals(new String[] {"\\c", "HI", "A B", "\\i065", "C", "D"}, font.wrapText("\\cHI\\nA B\\i065C\nD", 88));
		String[] cut = font.wrapText("MMMMMMMMMMMMMMMMMMMM MM", 30);
		assertTrue(cut.length > 5);
		for (int i = 0; i < cut.length; i++) {
			assertTrue(cut[i], font.measureWidth(cut[i]) <= 30);
		}
		assertEquals("MM", cut[cut.length - 1]);

		TextBox help = Phone.view.help;
		help.page = 0;
		assertTrue(help.pageCount > 0);
		// On page 0 the flags are 2; after scrolling they are 3 when more pages follow, else 1.
		assertEquals(2, help.getScrollFlags());
		help.scroll(2);
		assertEquals(help.pageCount > 1 ? 3 : 1, help.getScrollFlags());
		// Scrolling on from the last page leaves the page unchanged.
		help.page = help.pageCount;
		help.scroll(2);
		assertEquals(help.pageCount, help.page);
		assertEquals(1, help.getScrollFlags());
	}

	@Test
	public void menuSelectionWrapsAroundAndItemsSitBelowTheTitle() {
		Menu menu = new Menu("Title", new String[] {"A", "Long item"}, Phone.view.help.font, 2);
		// From item 0, direction 0 wraps round to the last item, and direction 1 wraps from it
		// back to 0.
		menu.moveSelection(0);
		assertEquals(1, menu.selected);
		menu.moveSelection(1);
		assertEquals(0, menu.selected);
		int[] b = menu.getItemBounds(1);
		assertEquals(2, b[0]);
		assertEquals(2 * menu.rowHeight + 2, b[1]);
		assertEquals(menu.width - 4, b[2]);
	}

	@Test
	public void keysAreHeldOneAtATimeAndQueuedInOrder() {
		SoundManager.resetAll();
		SoundManager.pressKey(-1);
		assertTrue(SoundManager.isKeyDown(10));
		// Pressing a second key drops the first from the held state, and releasing it leaves
		// nothing held.
		SoundManager.pressKey(-4);
		assertFalse(SoundManager.isKeyDown(10));
		SoundManager.releaseKey(-4);
		assertFalse(SoundManager.isKeyDown(13));
		// An unmapped code adds nothing to the queue.
		SoundManager.pressKey(1000);
		assertEquals(10, SoundManager.pollHistory());
		assertEquals(13, SoundManager.pollHistory());
		assertEquals(-66, SoundManager.pollHistory());
		for (int i = 0; i < 25; i++) {
			SoundManager.pressKey(48 + i % 10);
		}
		// 25 presses keep only 19: the first polled id is 6, from the seventh press, and 18 more
		// follow.
		assertEquals(6, SoundManager.pollHistory());
		int left = 0;
		while (SoundManager.pollHistory() != -66) {
			left++;
		}
		assertEquals(18, left);
	}

	@Test
	public void soundsPlayOnTheIdsTheGameSends() throws Exception {
		// The private array is read by reflection to see each tone's state.
		Field field = SoundManager.class.getDeclaredField("sounds");
		field.setAccessible(true);
		Sound[] sounds = (Sound[]) field.get(null);
		assertEquals(11, sounds.length);
		Baseboard.playSound(10, 1);
		assertEquals(Sound.SOUND_PLAYING, sounds[10].getState());
		// Starting a sound stops the one playing before it.
		Baseboard.playSound(4, 1);
		assertFalse(sounds[10].getState() == Sound.SOUND_PLAYING);
		assertEquals(Sound.SOUND_PLAYING, sounds[4].getState());
		SoundManager.stopCurrent();
		assertFalse(sounds[4].getState() == Sound.SOUND_PLAYING);
	}
}
