/*
 * Helpers for images, text and randomness: loading images, drawing with the game font, wrapping
 * text to a pixel width, and drawing random numbers from one shared Random.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	private static Random random = new Random();

	/**
	 * Returns null when the image cannot be created, and Sprite.draw skips drawing in that case.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(GameConfig.font);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Lines are cut before the first character that would make them wider than width, and at
	 * every '\n'.
	 */
	public static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int idx = 0; idx < text.length(); idx++) {
			char c = text.charAt(idx);
			if (c == '\n') {
				lines.addElement(text.substring(start, idx));
				start = idx + 1;
				lineWidth = 0;
				continue;
			}
			int w = GameConfig.font.charWidth(c);
			// The idx > start check keeps at least one character on every line, even when that
			// single character is wider than width.
			if (lineWidth + w > width && idx > start) {
				lines.addElement(text.substring(start, idx));
				start = idx;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		// Text that ends in '\n' adds no empty last line, and empty text gives an empty array.
		if (start < text.length())
			lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static boolean chance(int percent) {
		return randomInt(100) < percent;
	}

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	public static int randomRange(int min, int max) {
		// Both bounds are inclusive. For example, min 3 and max 5 gives 3 + nextInt(3), which is 3
		// to 5. max below min makes nextInt throw.
		return min + randomInt(max - min + 1);
	}
}
