/*
 * Plays whole levels through the real view with the game's own loop stopped, so every frame comes
 * from Phone's key presses and ticks, and asserts on Baseboard's static state: level, tiles,
 * Kitty's tile, the item stack and the saved record. All tests share that static state, so each
 * one starts from Phone.play and, where doors matter, resets unlocked first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// Ending the game's loop leaves view.tick calls from the tests as the only frames, so
		// positions don't change between asserts.
		Phone.stopLoop();
	}

	private static void at(int x, int y) {
		assertEquals(x, Baseboard.player.tileX);
		assertEquals(y, Baseboard.player.tileY);
	}

	@Test
	public void everyLevelIsPlayedFromTheHubToItsExitAndSaved() {
		// setLevel zeroes heldItem of every type-11 actor above unlocked, so a higher value left
		// by another test or by init would change which doors work.
		Baseboard.unlocked = 1;
		Phone.play(0);
		Phone.walk("LLUU");
		assertEquals(1, Baseboard.level);
		Phone.walk("RR");
		assertEquals(14, Baseboard.getTile(4, 1));
		Phone.walk("RRRDD");
		assertTrue(Baseboard.hasItem(0));
		assertEquals(16, Baseboard.getTile(6, 2));
		Phone.walk("DLLURRR");
		assertEquals(Baseboard.OPEN_GATE, Baseboard.getTile(2, 3));
		Phone.walk("LLLLLL");
		assertEquals(0, Baseboard.level);
		// Record 0 went from 1 to 2 because completeLevel only raises unlocked when the finished
		// level equals it.
		assertEquals(2, SoundManager.readRecord(0)[0]);

		Phone.walk("UU");
		assertEquals(2, Baseboard.level);
		Phone.walk("RR");
		assertEquals(5, Baseboard.ghost.heldItem);
		assertFalse(Baseboard.hasItem(5));
		// walkTo finishes the column first and then the row, one waited-out step at a time.
		Phone.walkTo(Baseboard.ghost.tileX, Baseboard.ghost.tileY);
		assertTrue(Baseboard.hasItem(5));
		Phone.ticks(10);
		assertFalse(Baseboard.ghostActive);
		Phone.walkTo(4, 2);
		Phone.walk("RRRRU");
		at(10, 2);
		Phone.walk("D");
		at(10, 5);
		Phone.walk("L");
		at(2, 5);
		Phone.walk("L");
		assertEquals(0, Baseboard.level);

		Phone.walk("RRUU");
		assertEquals(3, Baseboard.level);
		Phone.walk("R");
		assertEquals(12, Baseboard.getTile(3, 1));
		Phone.walk("R");
		assertEquals(11, Baseboard.getTile(3, 1));
		assertEquals(12, Baseboard.getTile(4, 1));
		Phone.walk("RRRRRDDL");
		assertEquals(Baseboard.OPEN_GATE, Baseboard.getTile(9, 3));
		Phone.walk("RR");
		Sprite walker = Baseboard.findActor(17, -1);
		// The 300-tick cap keeps the test from hanging if the walker never reaches row 7.
		for (int n = 0; n < 300 && walker.tileY != 7; n++) {
			Phone.ticks(1);
		}
		Phone.walk("RR");
		assertEquals(0, Baseboard.level);
		assertEquals(4, SoundManager.readRecord(0)[0]);
		Baseboard.unlocked = 1;
		// init reads record 0 back, so the value written by the two completed levels returns after
		// unlocked is reset.
		Baseboard.init();
		assertEquals(4, Baseboard.unlocked);
	}

	@Test
	public void aHoleAMineWithoutTheShieldOrAWalkerKillsKittyAndTheLevelRestarts() {
		Phone.play(1);
		Phone.walk("RRRRRDDUU");
		assertEquals(17, Baseboard.getTile(6, 2));
		Sprite kitty = Baseboard.player;
		Phone.walk("D");
		// Once Kitty reaches state 6 the same tick calls setLevel, which reloads the tiles and
		// builds new sprites, so this old reference keeps state 6 while at() checks the new player
		// at the start tile.
		assertEquals(6, kitty.state);
		assertFalse(kitty.visible);
		at(1, 1);
		assertEquals(15, Baseboard.getTile(6, 2));

		Phone.play(2);
		kitty = Baseboard.player;
		Phone.walk("DRRRR");
		assertEquals(6, kitty.state);
		assertTrue(kitty.visible);
		at(1, 1);

		Phone.play(3);
		kitty = Baseboard.player;
		kitty.spawn(10, 5, 2);
		// The loop ends when setLevel has replaced Baseboard.player, marking the restart.
		for (int n = 0; n < 300 && kitty == Baseboard.player; n++) {
			Phone.ticks(1);
		}
		assertEquals(6, kitty.state);
		at(1, 1);
	}

	@Test
	public void walkersTurnBackLeftOrRightWhenBlocked() {
		Phone.play(3);
		Sprite[] walkers = {Baseboard.findActor(17, -1), Baseboard.findActor(18, -1), Baseboard.findActor(19, -1)};
		// Start directions in directionOffsets order: 0 up, 1 right, 2 down, 3 left.
		int[] from = {2, 3, 1};
		int[] turned = {-1, -1, -1};
		for (int n = 0; n < 300; n++) {
			Phone.ticks(1);
			for (int i = 0; i < 3; i++) {
				if (turned[i] < 0 && walkers[i].direction != from[i]) {
					turned[i] = walkers[i].direction;
				}
			}
		}
		assertArrayEquals(new int[] {0, 2, 2}, turned);
	}

	@Test
	public void lockedDoorsStayShutAndASwitchHoldsTheGateOpenOnlyWhilePressed() {
		Baseboard.unlocked = 1;
		Phone.play(0);
		Phone.walk("UU");
		assertEquals(0, Baseboard.level);
		at(4, 1);

		Phone.play(1);
		Phone.walk("RRRRRDDRR");
		assertEquals(Baseboard.OPEN_GATE, Baseboard.getTile(2, 3));
		Phone.walk("L");
		assertEquals(Baseboard.GATE, Baseboard.getTile(2, 3));
	}
}
