import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A number that rises 2 px a frame for 15 frames, its digits cut from a strip of ten.
 */
public final class Effect {
	public boolean alive = true;
	private String digits;
	private int x;
	private int y;
	private int type;
	private int timer;

	public Effect(int num, int x, int y, int type) {
		this.digits = String.valueOf(num);
		this.x = x;
		this.y = y;
		this.type = type;
	}

	public void draw(Graphics g) {
		Image strip = type == 1 ? GameConfig.numImgA : GameConfig.numImgB;
		int w = strip.getWidth() / 10;
		// Centres the digits on x and shifts them by the scroll: three digits from a 30 px strip
		// (w 3) start 4 px left of x.
		int left = x + GameScreen.scrollX - digits.length() * w / 2;
		for (int idx = 0; idx < digits.length(); idx++)
			g.drawRegion(strip, (digits.charAt(idx) - '0') * w, 0, w, strip
					.getHeight(), 0, left + idx * w, y - timer * 2,
					Graphics.BOTTOM | Graphics.LEFT);
		// The counter moves after drawing, so the last draw is at timer 14, 28 px up.
		if (++timer >= 15)
			alive = false;
	}
}
