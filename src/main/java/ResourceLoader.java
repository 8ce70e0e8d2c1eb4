/*
 * Loads text resources and the game font. readLines turns a resource into its useful lines, and
 * split cuts a line into words. Sprite and SoundPlayer use both to parse their definition files.
 * getInstance creates one shared loader on first use.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ResourceLoader {
	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null)
			instance = new ResourceLoader();
		return instance;
	}

	public void load(String name) {
		// Only the name "font" does anything here, and it sets the shared system font.
		if (name.equals("font"))
			GameConfig.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
	}

	/**
	 * The UTF-8 text file's lines, without empty lines and lines that start with '#'.
	 */
	public static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			// A missing resource makes in null, and the following read throws. The catch then
			// leaves the line list empty, so the result is an empty array.
			InputStream in = ResourceLoader.class.getResourceAsStream(path);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
				buffer.write(c);
			in.close();
			String text = new String(buffer.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				// trim also strips a trailing '\r', so files with CRLF line endings give the same
				// lines.
				String line = text.substring(start, end).trim();
				if (line.length() > 0 && line.charAt(0) != '#')
					lines.addElement(line);
				start = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * The line's words, split at spaces. The last of at most max words keeps the rest of the
	 * line, spaces included.
	 */
	public static String[] split(String line, int max) {
		Vector words = new Vector();
		int idx = 0;
		while (idx < line.length()) {
			while (idx < line.length() && line.charAt(idx) <= ' ')
				idx++;
			if (idx == line.length())
				break;
			int end = idx;
			// With max 0 this check never matches, so every word is split. With max 2, "showText a
			// b" gives "showText" and "a b".
			if (words.size() == max - 1)
				end = line.length();
			else
				while (end < line.length() && line.charAt(end) > ' ')
					end++;
			words.addElement(line.substring(idx, end));
			idx = end;
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
