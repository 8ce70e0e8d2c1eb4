/*
 * Creates GameScreen only on the first startApp, so a resume after pauseApp keeps the same screen.
 * destroyApp stops the music.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		if (screen == null)
			screen = new GameScreen(this);
	}

	protected void pauseApp() {
		screen.pause();
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		GameScreen.music.stop();
	}
}
