import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts GameMIDlet once a JVM in MicroEmulator's headless phone, in this JVM, with the
 * project's device, and drives GameScreen with the device's key codes.
 */
final class Phone {
	/**
	 * The device's key codes; the game reads these directly.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, OK = -22, BACK = -21;
	/**
	 * A Vector, because the emulator adds messages from its own threads.
	 */
	static final List<String> messages = new Vector<>();
	static GameScreen screen;

	static GameScreen start() throws Exception {
		// The MIDlet starts once per JVM, and later tests reuse the same screen.
		if (screen == null) {
			// Registered before the start so no message is missed.
			Message.addListener((level, title, text, e) -> messages.add(text));
			// The system class loader lets tests read the same GameScreen statics the MIDlet uses.
			Headless.main(new String[] { "--usesystemclassloader", "--device",
					"device/device.xml", "GameMIDlet" });
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display
					.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
			screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return screen;
	}

	/** The main menu, past "按任意键继续"; from play through the options' 返回主菜单. */
	static void menu() throws Exception {
		start();
		// State 8 is play; BACK opens the options, where item 4 and OK, OK return to the menu.
		if (state() == 8) {
			waitFor(() -> GameScreen.attackState == 0);
			press(BACK);
			set("menuIndex", 4);
			press(OK, OK);
		}
		waitFor(() -> state() == 2);
		// The first menu visit waits for a key first.
		if ((Boolean) get("waitingAnyKey"))
			press(OK);
	}

	/** From the main menu: 开始游戏 at the given difficulty, through loading and the title. */
	static void newGame(int difficulty) throws Exception {
		menu();
		set("menuIndex", 0);
		// OK opens the difficulty list; three UPs reach the top.
		press(OK, UP, UP, UP);
		// Difficulty n is n - 1 DOWNs from the top.
		for (int i = 1; i < difficulty; i++)
			press(DOWN);
		press(OK);
		// State 12 is the title, which OK leaves.
		waitFor(() -> state() == 12);
		press(OK);
		// attackState 6 is an open dialog.
		waitFor(() -> GameScreen.attackState == 6);
	}

	/** Closes the script's dialogs and plays its forced commands until it waits for a trigger. */
	static void playScript() throws Exception {
		while (GameScreen.screenFlag != 1) {
			// screenFlag 1 means the script waits for a trigger.
			if (GameScreen.attackState == 6)
				press(OK);
			else if (GameScreen.attackState == 0 && (Boolean) get("rhythmActive")) {
				// The script demands this exact pattern before it goes on.
				command(keys((byte[]) get("rhythmPattern")));
				waitFor(() -> GameScreen.attackState != 0);
			}
			Thread.sleep(100);
		}
	}

	static int[] keys(byte[] pattern) {
		int[] keys = new int[pattern.length];
		for (int i = 0; i < keys.length; i++)
			keys[i] = pattern[i] == 2 ? LEFT : pattern[i] == 4 ? RIGHT : UP;
		return keys;
	}

	/** Waits until no command runs and the beat is at its start, then presses the keys. */
	static void command(int... keys) throws Exception {
		// Keys pressed during a command or a part-entered sequence would not start a new one.
		waitFor(() -> GameScreen.attackState == 0 && (Integer) get("inputCount") == 0);
		// From 480 ms into a 520 ms beat to 40 ms into the next, so the first key lands at the
		// beat start.
		waitPhase(480, 40);
		press(keys);
	}

	/** Waits until the time into the beat is from..to ms, through the beat's end if to < from. */
	static void waitPhase(int from, int to) throws Exception {
		waitFor(() -> {
			long phase = (System.currentTimeMillis() - GameScreen.startTime) % 520;
			// With from 480 and to 40, phases 500 and 20 both pass, and 300 does not.
			return from <= to ? phase >= from && phase <= to : phase >= from || phase <= to;
		});
	}

	static void press(int... keys) {
		for (int key : keys)
			screen.keyPressed(key);
	}

	static void paint(Image image) {
		screen.paint(image.getGraphics());
	}

	static int state() {
		// state may be a byte or an int field; both come back as Number.
		return ((Number) get("state")).intValue();
	}

	static Object get(String name) {
		try {
			return field(name).get(screen);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(screen, value);
	}

	static Object call(String name) throws Exception {
		// Only methods without parameters.
		Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(screen);
	}

	private static Field field(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails after 15 s, polling every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
