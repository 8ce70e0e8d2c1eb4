/*
 * Drives the menu through Phone's simulated key presses. Choosing entry 6 must reach state 13, and
 * BACK must return to state 2. Two OKs must reach state 13 again with exitPage 1. A final OK must
 * log the upgrade URL and leave GameScreen off the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void quitAsksThenShowsThePromotionPage() throws Exception {
		Phone.menu();
		Phone.set("menuIndex", 6);
		Phone.press(Phone.OK);
		assertEquals(13, Phone.state());
		Phone.press(Phone.BACK);
		assertEquals(2, Phone.state());
		Phone.press(Phone.OK);
		Phone.press(Phone.OK);
		assertEquals(13, Phone.state());
		assertEquals((byte) 1, Phone.get("exitPage"));
		Phone.paint(Image.createImage(176, 220));
		Phone.press(Phone.OK);
		Phone.waitFor(() -> Phone.messages.toString().contains(GameConfig.upgradeUrl));
		assertFalse(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
	}
}
