import java.util.Vector;

/**
 * The stage script, /script/stage<level>.txt. "cue n" starts cue n; each line after it is one
 * call on GameScreen, its name and then its arguments. update runs one line a frame.
 */
public final class SoundPlayer {
	private Vector cues = new Vector();
	private Vector lines;
	private int pos;

	public void selectStage(int level) {
		// A new stage drops every cue and any cue still playing.
		cues = new Vector();
		lines = null;
		String[] all = ResourceLoader.readLines(new StringBuffer("/script/stage")
				.append(level).append(".txt").toString());
		Vector cue = null;
		for (int idx = 0; idx < all.length; idx++) {
			// The command name, then the rest of the line.
			String[] words = ResourceLoader.split(all[idx], 2);
			if (words[0].equals("cue")) {
				int num = Integer.parseInt(words[1]);
				// Cue numbers may skip or come out of order; the gaps stay null.
				if (cues.size() <= num)
					cues.setSize(num + 1);
				cue = new Vector();
				// A repeated cue number replaces the earlier cue.
				cues.setElementAt(cue, num);
			} else if (cue != null)
				cue.addElement(all[idx]);
		}
	}

	/**
	 * A negative cue does nothing, so a used trigger (-1) plays nothing.
	 */
	public void play(byte cue) {
		if (cue < 0)
			return;
		// A cue past the end or in a gap leaves lines null, and the next update sets screenFlag 1
		// at once.
		lines = cue < cues.size() ? (Vector) cues.elementAt(cue) : null;
		pos = 0;
	}

	/**
	 * At the cue's end, screenFlag 1 makes the script wait for the next trigger.
	 */
	public void update(GameScreen screen) {
		if (lines == null || pos >= lines.size()) {
			GameScreen.screenFlag = 1;
			return;
		}
		// One line per call, so a cue of five lines takes five frames.
		String[] words = ResourceLoader.split((String) lines.elementAt(pos++), 2);
		String name = words[0];
		if (name.equals("showText")) {
			// The text keeps every space after the name.
			screen.showText(words[1], true);
			return;
		}
		if (name.equals("showDialog")) {
			// Two numbers and a label word, then the rest of the line as the description.
			String[] args = ResourceLoader.split(words[1], 4);
			screen.showDialog((byte) Integer.parseInt(args[0]), Integer
					.parseInt(args[1]), 0, (byte) 0, args[2], args[3]);
			return;
		}
		// A line with only a name has no arguments; each call reads as many as it needs.
		String[] args = words.length > 1 ? ResourceLoader.split(words[1], 0)
				: new String[0];
		int[] num = new int[args.length];
		// Arguments must be integers; parseInt throws on anything else.
		for (int idx = 0; idx < args.length; idx++)
			num[idx] = Integer.parseInt(args[idx]);
		// Unknown names are passed over silently.
		if (name.equals("selectRhythm"))
			screen.selectRhythm(num[0]);
		else if (name.equals("setPending"))
			screen.setPending(num[0], (byte) num[1]);
		else if (name.equals("setTarget"))
			screen.setTarget(num[0], num[1]);
		else if (name.equals("setDistance"))
			GameScreen.setDistance(num[0]);
		else if (name.equals("setSavedSpecial"))
			GameScreen.setSavedSpecial((byte) num[0]);
		else if (name.equals("setHazardActive"))
			screen.setHazardActive((byte) num[0]);
		else if (name.equals("freezeEnemies"))
			GameScreen.freezeEnemies();
		else if (name.equals("unfreezeEnemies"))
			GameScreen.unfreezeEnemies();
		else if (name.equals("killEnemiesOfKind"))
			screen.killEnemiesOfKind(num[0]);
		else if (name.equals("addRecord"))
			GameScreen.addRecord(num[0]);
		else if (name.equals("loadLevel"))
			screen.loadLevel(num[0]);
		else if (name.equals("startGame"))
			GameScreen.startGame();
	}
}
