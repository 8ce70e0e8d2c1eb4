/*
 * Static settings shared across the game: the 176x220 screen, a 50 ms frame, a scroll step of 3,
 * the font, the save record name and slot arrays, and the digit strips that Effect draws from.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConfig {
	public static int width = 176;
	public static int height = 220;
	public static Font font;
	public static int frameMillis = 50;
	public static int step = 3;
	public static boolean softKeysSwapped = false;
	public static RecordStore recordStore;
	public static String recordName = "gamesave";
	public static int[][] slotData = new int[2][8];
	public static int[] addRecords = new int[10];
	public static int addCount = 0;
	public static Image numImgA;
	public static Image numImgB;
	public static String upgradeUrl = "http://www.games.example";
}
