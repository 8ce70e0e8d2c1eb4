/*
 * Tests play through four-key command sequences sent on the beat. play reaches free play at
 * difficulty 4, and run sends one command and waits until it has started and ended. The tests
 * cover the difficulty list, moving and fighting, the charge cost, beat timing, reviving, and the
 * status screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
	static final int[] FORWARD = { Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT },
			ATTACK = { Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT },
			RETREAT = { Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT },
			JUMP = { Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP },
			CHARGE = { Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT };

	/** Free play at 挑战 (hit window 200), past stage 1's lessons. */
	static void play() throws Exception {
		// Closes any open script dialog (attackState 6) while in play (state 8).
		while (Phone.state() == 8 && GameScreen.attackState == 6) {
			Phone.press(Phone.OK);
			Thread.sleep(100);
		}
		// When not in play, a new game is started at difficulty 4 and its opening script is played
		// through.
		if (Phone.state() != 8) {
			Phone.newGame(4);
			Phone.playScript();
		}
		Phone.waitFor(() -> GameScreen.attackState == 0);
	}

	static void run(int... keys) throws Exception {
		// Waiting for attackState to leave 0 and then return means a command that never starts
		// makes the wait time out after 15 s.
		Phone.command(keys);
		Phone.waitFor(() -> GameScreen.attackState != 0);
		Phone.waitFor(() -> GameScreen.attackState == 0);
	}

	@Test
	public void difficultyListSetsTheHitWindowThenPlayStarts() throws Exception {
		Phone.menu();
		Phone.set("menuIndex", 0);
		Phone.press(Phone.OK);
		assertEquals(6, Phone.state());
		// Three UP presses reach the top of a four-item list. DOWN gives 250, 230, 200 and then
		// holds at 200 on the last item; UP gives 230, 250, 260 and then holds at 260.
		Phone.press(Phone.UP, Phone.UP, Phone.UP);
		int[] windows = { 250, 230, 200, 200, 230, 250, 260, 260 };
		int[] keys = { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.UP, Phone.UP };
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(windows[i], Phone.get("hitWindow"));
		}
		assertEquals("体验、熟悉指令的最好选择！", String.join("", (String[]) Phone.get("textLines")));
		Phone.paint(Image.createImage(176, 220));
		Phone.press(Phone.OK);
		Phone.waitFor(() -> Phone.state() == 12);
		Phone.press(Phone.OK);
		assertEquals(8, Phone.state());
		Phone.waitFor(() -> GameScreen.attackState == 6);
	}

	@Test
	public void commandsMoveFightAndJump() throws Exception {
		play();
		GameScreen.scrollX = 0;
		Phone.set("combo", 0);
		run(FORWARD);
		// With step 3, one FORWARD scrolls by -60 and adds one to combo.
		assertEquals(-20 * GameConfig.step, GameScreen.scrollX);
		assertEquals(1, Phone.get("combo"));
		run(RETREAT);
		assertEquals(0, GameScreen.scrollX);
		run(RETREAT);
		// A second RETREAT stays at 0, so the scroll cannot pass its starting point.
		assertEquals(0, GameScreen.scrollX);
		Phone.command(ATTACK);
		Phone.waitFor(() -> GameScreen.attackState == 2);
		// During the attack (attackState 2), player 1 is in pose 4. During the jump (attackState
		// 5), player 0 is in pose 9.
		assertEquals(4, GameScreen.players[1].sprite.getState());
		Phone.waitFor(() -> GameScreen.attackState == 0);
		Phone.command(JUMP);
		Phone.waitFor(() -> GameScreen.attackState == 5);
		assertEquals(9, GameScreen.players[0].sprite.getState());
		Phone.waitFor(() -> GameScreen.attackState == 0);
		assertEquals(4, Phone.get("combo"));
		Phone.paint(Image.createImage(176, 220));
	}

	@Test
	public void chargeNeedsFourBottles() throws Exception {
		play();
		// With combo 3, CHARGE does nothing and leaves the combo unchanged. Two RETREATs raise it
		// to 4, and CHARGE then runs and uses up all four.
		Phone.set("combo", 3);
		Phone.command(CHARGE);
		Thread.sleep(300);
		assertEquals(0, GameScreen.attackState);
		assertEquals(3, Phone.get("combo"));
		run(RETREAT);
		run(RETREAT);
		assertEquals(4, Phone.get("combo"));
		Phone.command(CHARGE);
		Phone.waitFor(() -> GameScreen.attackState == 4);
		assertEquals(0, Phone.get("combo"));
		Phone.waitFor(() -> GameScreen.players[0].sprite.getState() == 9);
		Phone.waitFor(() -> GameScreen.attackState == 0);
	}

	@Test
	public void onlySequencesFromLeftOrRightOnTheBeatCount() throws Exception {
		play();
		// A sequence that starts with UP, or one that is not a known command, runs nothing and
		// leaves no input counted.
		Phone.command(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.RIGHT);
		Phone.command(Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.LEFT);
		Thread.sleep(200);
		assertEquals(0, GameScreen.attackState);
		assertEquals(0, Phone.get("inputCount"));
		Phone.command(Phone.LEFT, Phone.LEFT);
		assertEquals(2, Phone.get("inputCount"));
		// A key pressed 260 to 300 ms into the 520 ms beat is off the beat and clears the count. A
		// lone counted key is also cleared after 1200 ms without input.
		Phone.waitPhase(260, 300);
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.get("inputCount"));
		Phone.command(Phone.LEFT);
		assertEquals(1, Phone.get("inputCount"));
		Thread.sleep(1200);
		assertEquals(0, Phone.get("inputCount"));
	}

	@Test
	public void aDeadPlayerRevivesAfterItsTimer() throws Exception {
		play();
		Player monkey = GameScreen.players[1];
		// Killing player 1 directly must show white pixels in the area at x 36 and none at x 104.
		// After the revive timer, the player must have full hp again.
		monkey.takeDamage(monkey.hp);
		assertTrue(monkey.dead);
		Image image = Image.createImage(176, 220);
		Phone.paint(image);
		assertTrue(white(image, 36) && !white(image, 104));
		Phone.waitFor(() -> !monkey.dead);
		assertEquals(monkey.maxHp, monkey.hp);
	}

	/**
	 * Scans a 30x16 area at (x, 5) for a pure white pixel, ignoring alpha.
	 */
	static boolean white(Image image, int x) {
		int[] rgb = new int[30 * 16];
		image.getRGB(rgb, 0, 30, x, 5, 30, 16);
		for (int pixel : rgb)
			if ((pixel & 0xffffff) == 0xffffff)
				return true;
		return false;
	}

	@Test
	public void statusShowsEachPlayerThenReturns() throws Exception {
		play();
		// OK in play opens the status screen (state 9) and drops the player sprites. BACK returns
		// to play with the sprites rebuilt.
		Phone.press(Phone.OK);
		assertEquals(9, Phone.state());
		assertNull(GameScreen.players[0].sprite);
		Phone.paint(Image.createImage(176, 220));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get("menuIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.get("menuIndex"));
		Phone.press(Phone.BACK);
		assertEquals(8, Phone.state());
		assertNotNull(GameScreen.players[1].sprite);
		assertFalse(GameScreen.players[1].dead);
	}
}
