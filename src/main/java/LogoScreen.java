/*
 * Displays a fixed white caption centred on a black screen. run makes GameScreen the current
 * Displayable. Anchor 33 is HCENTER|BOTTOM.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LogoScreen {
	private GameMIDlet midlet;
	private GameScreen screen;

	public LogoScreen(GameMIDlet midlet, GameScreen screen) {
		this.midlet = midlet;
		this.screen = screen;
	}

	public void run() {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.width, GameConfig.height);
		g.setColor(16777215);
		ImageUtil.drawText(g, "示例开发工作室", GameConfig.width >> 1,
				GameConfig.height >> 1, 33);
	}
}
