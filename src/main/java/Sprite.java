import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's animation. Each line of a definition file makes frames of one state: the state, how
 * many frames, the image region (x y w h), then any number of boxes (id x y w h) relative to the
 * foot point, the bottom centre where the frame is drawn. Box 0 is the body, box 1 the attack.
 */
public final class Sprite {
	public int x;
	public int y;
	private Image image;
	private int[][][] frames;
	private int state;
	private int frame;
	private boolean finished;

	public Sprite(String defPath, String imagePath) {
		image = ImageUtil.loadImage(imagePath);
		// A missing definition file reads as no lines and gives no states.
		String[] lines = ResourceLoader.readLines(defPath);
		int states = 0;
		int[][] values = new int[lines.length][];
		for (int idx = 0; idx < lines.length; idx++) {
			String[] words = ResourceLoader.split(lines[idx], 0);
			values[idx] = new int[words.length];
			for (int i = 0; i < words.length; i++)
				values[idx][i] = Integer.parseInt(words[i]);
			// The highest state number fixes the array size; unused state numbers get no frames.
			states = Math.max(states, values[idx][0] + 1);
		}
		frames = new int[states][][];
		for (int st = 0; st < states; st++) {
			int count = 0;
			for (int idx = 0; idx < values.length; idx++)
				if (values[idx][0] == st)
					count += values[idx][1];
			frames[st] = new int[count][];
			count = 0;
			// Each line is repeated for its count, so "2 3 ..." holds state 2 for three frames;
			// lines of one state play in file order.
			for (int idx = 0; idx < values.length; idx++)
				for (int i = 0; values[idx][0] == st && i < values[idx][1]; i++)
					frames[st][count++] = values[idx];
		}
	}

	/**
	 * Shares the image and frames; it starts at state 0, frame 0, at position 0, 0.
	 */
	public Sprite(Sprite other) {
		image = other.image;
		frames = other.frames;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics g) {
		if (image != null) {
			// f[0] is the state, f[1] the count, f[2..5] the image region.
			int[] f = frames[state][frame];
			g.drawRegion(image, f[2], f[3], f[4], f[5], 0, x, y,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public void drawAt(Graphics g, int x, int y) {
		setPosition(x, y);
		draw(g);
	}

	public synchronized void update() {
		// Stops on the last frame; finished stays true until setState or setFrame.
		if (frame < frames[state].length - 1)
			frame++;
		else
			finished = true;
	}

	/**
	 * Restarts even the current state, so callers check getState first to keep a running pose.
	 */
	public synchronized void setState(int s) {
		state = s;
		setFrame(0);
	}

	public int getState() {
		return state;
	}

	public synchronized void setFrame(int f) {
		frame = f;
		finished = false;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getWidth() {
		return frames[state][frame][4];
	}

	public void release() {
		// The sprite then draws nothing but keeps its frames for collisions.
		image = null;
	}

	/**
	 * The other sprite's box otherBox against this one's box ownBox, each at its current frame.
	 * They collide when they overlap by at least overlap px both ways.
	 */
	public synchronized boolean collidesWith(Sprite other, int otherBox, int ownBox, int overlap) {
		if (other == null)
			return false;
		int[] a = frames[state][frame];
		int[] b = other.frames[other.state][other.frame];
		// box gives the index of the box's x in the frame array.
		int i = box(a, ownBox);
		int j = box(b, otherBox);
		if (i < 0 || j < 0)
			return false;
		// Boxes at 0..10 and 6..20 overlap by 4, so they collide at overlap 4 but not at 5.
		return Math.min(x + a[i] + a[i + 2], other.x + b[j] + b[j + 2])
				- Math.max(x + a[i], other.x + b[j]) >= overlap
				&& Math.min(y + a[i + 1] + a[i + 3], other.y + b[j + 1] + b[j + 3])
						- Math.max(y + a[i + 1], other.y + b[j + 1]) >= overlap;
	}

	private static int box(int[] f, int id) {
		// Boxes start at index 6, five ints each; a partial group at the end is ignored.
		for (int i = 6; i + 4 < f.length; i += 5)
			if (f[i] == id)
				return i + 1;
		return -1;
	}
}
