/**
 * Holds a projectile's world position, its damage and its sprite, which is assigned after
 * construction.
 */
public final class Bullet {
	public int x;
	public int y;
	public int damage;
	public Sprite sprite;

	public Bullet(int x, int y, int damage) {
		this.x = x;
		this.y = y;
		this.damage = damage;
	}
}
