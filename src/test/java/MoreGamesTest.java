/*
 * Choosing menu item 2 must produce an emulator message containing the configured address and must
 * leave GameScreen no longer current.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
	@Test
	public void moreGamesRequestsTheSiteAndExits() throws Exception {
		Phone.menu();
		Phone.set("menuIndex", 2);
		Phone.press(Phone.OK);
		Phone.waitFor(() -> Phone.messages.toString().contains(GameConfig.upgradeUrl));
		assertFalse(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
	}
}
