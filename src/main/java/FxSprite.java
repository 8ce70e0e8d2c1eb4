import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. Track n is /music/n.mid, played in a loop while music is on.
 */
public final class FxSprite {
	public int volume = 60;
	public int mode = 1;
	public int savedMode;
	private Player player;

	public void setMode(int track) {
		// Kept even with music off, so the same track can be started again later.
		savedMode = track;
		stop();
		// Only mode 1 plays; any other mode just stops the music.
		if (mode != 1)
			return;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					new StringBuffer("/music/").append(track).append(".mid")
							.toString()), "audio/midi");
			// -1 loops without end.
			player.setLoopCount(-1);
			player.realize();
			// The volume is applied after realize, when controls exist, and before playback
			// starts.
			apply();
			player.start();
		} catch (Throwable e) {
			// A phone without a sound device plays on in silence.
			e.printStackTrace();
			// Releases a half-made player so the next stop has nothing left to close.
			stop();
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			player = null;
		}
	}

	public void apply() {
		if (player != null) {
			VolumeControl control = (VolumeControl) player
					.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
		}
	}
}
