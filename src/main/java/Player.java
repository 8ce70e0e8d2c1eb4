import javax.microedition.lcdui.Graphics;

public final class Player {
	private static String[] names = { "唐三藏", "孙悟空", "猪八戒", "沙僧" };
	// hp, atk and def of each portrait at level 1
	private static int[][] stats = { { 400, 10, 6 }, { 300, 24, 10 },
			{ 260, 18, 10 }, { 240, 16, 12 } };
	public String name;
	public int portrait;
	public int posX;
	public int level;
	public int hp;
	public int maxHp;
	public int atk;
	public int def;
	public int growth;
	public byte lane;
	public byte rank;
	public boolean dead;
	public int timer;
	public Sprite sprite;
	private int posY;

	public Player(int portrait, int x, int y, int level) {
		this.portrait = portrait;
		// portrait runs from 1 to 4, and names and stats are indexed from 0.
		this.name = names[portrait - 1];
		this.posX = x;
		this.posY = y;
		this.level = level;
		this.maxHp = stats[portrait - 1][0];
		// The stats come from the level-1 row; level is only stored.
		this.hp = maxHp;
		this.atk = stats[portrait - 1][1];
		this.def = stats[portrait - 1][2];
	}

	public void reset() {
		// A fresh sprite shares one definition file across players and takes its image from the
		// portrait, in pose 0 at the stored position.
		sprite = new Sprite("/spx/player.sprite", new StringBuffer("/spx/p")
				.append(portrait).append(".png").toString());
		sprite.setPosition(posX, posY);
		sprite.setState(0);
	}

	/**
	 * A dead player lies in pose 3 whatever pose the commands set.
	 */
	public void draw(Graphics g) {
		if (dead && sprite.getState() != 3)
			sprite.setState(3);
		else if (!dead && sprite.getState() == 3)
			sprite.setState(0);
		sprite.draw(g);
		sprite.update();
	}

	/**
	 * At 0 hp the player dies and lies for 100 frames before reviving.
	 */
	public void update() {
		// hp is clamped at 0 however large the last hit.
		if (hp <= 0) {
			hp = 0;
			// Only the first update at 0 hp sets the timer, so further hits do not restart the 100
			// frames.
			if (!dead) {
				dead = true;
				timer = 100;
			}
		}
	}

	public void takeDamage(int d) {
		hp -= d;
		update();
	}
}
