/*
 * Checks the main menu through key presses: loading into state 2, wrapping of the seven items, the
 * paged help and about texts, the volume settings, and pausing. Each screen is also painted once
 * into an offscreen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void startLoadsToTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(() -> Phone.state() == 2);
		assertEquals(24, ((EnemyTable) Phone.get("enemyTable")).templates.length);
		Phone.paint(Image.createImage(176, 220));
	}

	@Test
	public void leftAndRightCycleTheMenu() throws Exception {
		Phone.menu();
		Phone.set("menuIndex", 0);
		// LEFT from item 0 wraps to 6. Seven RIGHT presses go once around back to 6, and one more
		// RIGHT reaches 0.
		Phone.press(Phone.LEFT);
		assertEquals(6, Phone.get("menuIndex"));
		for (int i = 0; i < 7; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(6, Phone.get("menuIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.get("menuIndex"));
	}

	@Test
	public void helpAndAboutPageByFiveLinesAndGoBack() throws Exception {
		for (int item = 4; item <= 5; item++) {
			Phone.menu();
			Phone.set("menuIndex", item);
			Phone.press(Phone.OK);
			// Items 4 and 5 open states 3 and 4.
			assertEquals(item - 1, Phone.state());
			String[] lines = (String[]) Phone.get("textLines");
			for (String line : lines)
				assertTrue(line, GameConfig.font.stringWidth(line) <= 156);
			int pages = lines.length / 5;
			assertTrue(pages > 0);
			// One DOWN more than there are pages shows that scrolling stops at the last page.
			for (int i = 0; i <= pages; i++)
				Phone.press(Phone.DOWN);
			assertEquals(pages, Phone.get("scrollIndex"));
			Phone.press(Phone.UP);
			assertEquals(pages - 1, Phone.get("scrollIndex"));
			Phone.paint(Image.createImage(176, 220));
			Phone.press(Phone.BACK);
			assertEquals(2, Phone.state());
		}
	}

	@Test
	public void settingsSetTheVolume() throws Exception {
		Phone.menu();
		Phone.set("menuIndex", 3);
		Phone.press(Phone.OK);
		assertEquals(5, Phone.state());
		// One RIGHT moves sfxVolume to 5 and the music from 60 to 70. Six LEFT presses bring both
		// to 0 and no lower.
		Phone.press(Phone.RIGHT);
		assertEquals(5, Phone.get("sfxVolume"));
		assertEquals(70, GameScreen.music.volume);
		for (int i = 0; i < 6; i++)
			Phone.press(Phone.LEFT);
		assertEquals(0, Phone.get("sfxVolume"));
		assertEquals(0, GameScreen.music.volume);
		Phone.paint(Image.createImage(176, 220));
		Phone.press(Phone.BACK);
		assertEquals(2, Phone.state());
	}

	@Test
	public void pauseWaitsForAKeyAndResumesTheMusic() throws Exception {
		Phone.menu();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue((Boolean) Phone.get("pausedFlag"));
		Phone.paint(Image.createImage(176, 220));
		// savedMode is cleared first, so finding 3 after the key press shows that the key itself
		// set the music mode again.
		GameScreen.music.savedMode = 0;
		Phone.press(Phone.RIGHT);
		assertFalse((Boolean) Phone.get("pausedFlag"));
		assertEquals(3, GameScreen.music.savedMode);
		assertEquals(2, Phone.state());
	}
}
