/*
 * Builds a saved game through the in-play options, then checks that loading it restores level,
 * scroll and hit points. The save is checked both from the options and through the main menu. Each
 * test starts from save(), which fixes the values later assertions compare against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SaveTest {
	/** Saves from the options in play at scroll -120 with 孙悟空 at 77 hp. */
	static void save() throws Exception {
		PlayTest.play();
		GameScreen.scrollX = -120;
		GameScreen.players[1].hp = 77;
		// BACK from play opens state 10, where player 0's sprite is expected to be cleared;
		// returning to state 8 must bring it back.
		Phone.press(Phone.BACK);
		assertEquals(10, Phone.state());
		assertNull(GameScreen.players[0].sprite);
		Phone.set("menuIndex", 0);
		Phone.press(Phone.OK);
		assertTrue((Boolean) Phone.get("showSaveDialog"));
		Phone.paint(Image.createImage(176, 220));
		// OK confirms the save dialog, which is painted first, and BACK then leaves the options.
		Phone.press(Phone.OK, Phone.BACK);
		assertEquals(8, Phone.state());
		assertNotNull(GameScreen.players[0].sprite);
	}

	@Test
	public void theOptionsSaveLoadOpenSettingsAndHelpAndReturn() throws Exception {
		save();
		// From the options, two DOWNs and OK reach state 5, and one DOWN and OK reaches state 3;
		// two BACKs return to play.
		Phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(5, Phone.state());
		Phone.press(Phone.BACK, Phone.DOWN, Phone.OK);
		assertEquals(3, Phone.state());
		Phone.press(Phone.BACK, Phone.BACK);
		assertEquals(8, Phone.state());
		// Moves to level 2 and drops hp to 5, so the later load is proven by getting back level 1,
		// scroll -120 and hp 77.
		Phone.screen.loadLevel(2);
		Phone.waitFor(() -> Phone.state() == 12);
		Phone.press(Phone.OK);
		ScriptTest.closeDialogs();
		GameScreen.players[1].hp = 5;
		Phone.press(Phone.BACK, Phone.DOWN, Phone.OK, Phone.OK);
		assertEquals(8, Phone.state());
		assertEquals(1, Phone.get("level"));
		assertEquals(-120, GameScreen.scrollX);
		assertEquals(77, GameScreen.players[1].hp);
		assertNotNull(GameScreen.players[1].sprite);
		Phone.press(Phone.BACK);
		// Entry 4 shows the return dialog, and confirming it leads to state 2.
		Phone.set("menuIndex", 4);
		Phone.press(Phone.OK);
		assertTrue((Boolean) Phone.get("showReturnDialog"));
		Phone.press(Phone.OK);
		Phone.waitFor(() -> Phone.state() == 2);
	}

	@Test
	public void continueStartsOnTheSaveAndLoadsIt() throws Exception {
		save();
		Phone.menu();
		// Setting waitingAnyKey lets RIGHT move menuIndex from the default to 1, and OK then
		// starts from the save.
		Phone.set("waitingAnyKey", true);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get("menuIndex"));
		Phone.press(Phone.OK);
		Phone.waitFor(() -> Phone.state() == 12);
		Phone.press(Phone.OK);
		assertEquals(8, Phone.state());
		assertEquals(1, GameScreen.screenFlag);
		assertEquals(-120, GameScreen.scrollX);
		assertEquals(77, GameScreen.players[1].hp);
	}
}
