/**
 * Builds each enemy from a shared template and places it on the ground line. Once per frame,
 * update picks the nearest living player and decides whether to walk, stand or attack. The damage
 * is dealt when the attack pose finishes, and checkDead flags the death once. posX is a world
 * coordinate, and GameScreen.scrollX is added to it to get the screen x.
 */
public final class Enemy {
	public byte kind;
	public String name;
	public int hp;
	public int maxHp;
	public int atk;
	public int def;
	public int exp;
	public byte moveSpeed;
	public byte attackRange;
	public byte type;
	public byte state;
	public boolean frozen;
	public int posX;
	public int posY;
	public boolean dead;
	public boolean dropPending;
	public boolean canMove;
	public int barOffset;
	public boolean showReward;
	public int rewardTimer;
	public String reward;
	public Sprite sprite;
	private int restTimer;

	public Enemy() {
	}

	/**
	 * The template supplies the stats, but x is a world x. For example, a screen x of 75 with
	 * scrollX -60 is passed in as 135, and setPosition adds scrollX back to get 75.
	 */
	public Enemy(Enemy template, int x) {
		kind = template.kind;
		name = template.name;
		hp = template.hp;
		maxHp = template.maxHp;
		atk = template.atk;
		def = template.def;
		exp = template.exp;
		moveSpeed = template.moveSpeed;
		attackRange = template.attackRange;
		type = template.type;
		state = template.state;
		frozen = template.frozen;
		posX = x;
		posY = GameConfig.height - GameScreen.groundOffset;
		canMove = moveSpeed > 0;
		// Each new enemy loads /spx/e<type>.sprite and its png itself, so enemies of one type do
		// not share one loaded image.
		sprite = new Sprite(new StringBuffer("/spx/e").append(type).append(
				".sprite").toString(), new StringBuffer("/spx/e").append(type)
				.append(".png").toString());
		sprite.setPosition(posX + GameScreen.scrollX, posY);
	}

	/**
	 * Poses: 0 stand, 1 walk, 2 attack. The hit lands when the attack pose ends. A boss (state
	 * above 0) then rests frozen for 60 frames.
	 */
	public void update() {
		// restTimer only counts down when an attack set it, so an enemy that starts frozen by its
		// template stays frozen until something outside this method clears the flag.
		if (frozen) {
			if (restTimer > 0 && --restTimer == 0)
				frozen = false;
			if (sprite.getState() != 0)
				sprite.setState(0);
			return;
		}
		Player target = null;
		int gap = 0;
		for (int idx = 0; idx < GameScreen.players.length; idx++) {
			Player player = GameScreen.players[idx];
			int d = Math.abs(posX + GameScreen.scrollX - player.posX);
			// Distance is measured on screen. The strict < keeps the earlier player on a tie, and
			// dead players are skipped.
			if (!player.dead && (target == null || d < gap)) {
				target = player;
				gap = d;
			}
		}
		if (target == null)
			return;
		if (gap > attackRange) {
			if (canMove) {
				posX -= moveSpeed;
				if (sprite.getState() != 1)
					sprite.setState(1);
			} else if (sprite.getState() != 0)
				sprite.setState(0);
		} else if (sprite.getState() != 2)
			sprite.setState(2);
		else if (sprite.isFinished()) {
			// For example, atk 30 against def 10 deals 20, while atk 30 against def 40 gives -10,
			// which is raised to the minimum of 1.
			int damage = atk - target.def;
			if (damage < 1)
				damage = 1;
			target.takeDamage(damage);
			GameScreen.addEffect(damage, target.posX - GameScreen.scrollX,
					posY - 40, 0);
			if (state > 0) {
				frozen = true;
				restTimer = 60;
			}
			// setState resets the frame, so an enemy that is not a boss starts a fresh attack pose
			// and hits again each time that pose finishes.
			sprite.setState(state > 0 ? 0 : 2);
		}
	}

	/**
	 * The flags and the death animation are set only on the first call with hp at or below 0.
	 * Every later call still returns true.
	 */
	public boolean checkDead() {
		if (hp <= 0 && !dead) {
			dead = true;
			dropPending = true;
			GameScreen.dieSprite.setState(0);
		}
		return hp <= 0;
	}
}
