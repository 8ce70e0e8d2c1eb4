import javax.microedition.lcdui.Graphics;

/**
 * The modal box: narration in the middle of the screen, five lines a page, or a speaker's line
 * at the bottom, three lines a page under the speaker's name. The confirm keys turn the pages,
 * and on the last page they close the box and hand the turn back to the script.
 */
public final class TextDialog {
	private String label;
	private String[] lines;
	private int page;

	public void reset() {
		page = 0;
	}

	public void clear() {
		label = null;
		// An empty array lets drawLines and turnPage work before any show.
		lines = new String[0];
	}

	public void show(String text, boolean flag) {
		// 176 - 24 = 152 px, leaving 12 px at each side.
		lines = ImageUtil.wrapText(text, GameConfig.width - 24);
	}

	public void show(byte type, int rhythm1, String label, String desc) {
		this.label = label;
		lines = ImageUtil.wrapText(desc, GameConfig.width - 24);
	}

	public void drawBase(Graphics g) {
		GameScreen.drawFrame(g, 4, 40, GameConfig.width - 8, 100);
		drawLines(g, 48, 5);
	}

	public void drawContent(Graphics g) {
		GameScreen.drawFrame(g, 4, GameConfig.height - 118, GameConfig.width - 8, 80);
		g.setColor(16763955);
		// Anchor 20 is TOP | LEFT.
		ImageUtil.drawText(g, label, 12, GameConfig.height - 112, 20);
		drawLines(g, GameConfig.height - 95, 3);
	}

	private void drawLines(Graphics g, int top, int perPage) {
		g.setColor(16777215);
		// Rows are 17 px apart.
		for (int idx = page * perPage; idx < lines.length
				&& idx < (page + 1) * perPage; idx++)
			ImageUtil.drawText(g, lines[idx], 12, top + (idx - page * perPage)
					* 17, 20);
	}

	public void handleMenuKey(int code) {
		turnPage(code, 5);
	}

	public void handleKey(int code) {
		turnPage(code, 3);
	}

	private void turnPage(int code, int perPage) {
		// 53 is KEY_NUM5.
		if (code == -22 || code == -20 || code == 53) {
			// A page turns only while lines remain: 7 lines at 3 a page show pages 0, 1 and 2.
			if ((page + 1) * perPage < lines.length)
				page++;
			else {
				// page is left as it is; reset sets it back to 0.
				GameScreen.attackState = 0;
				GameScreen.screenFlag = 0;
			}
		}
	}
}
