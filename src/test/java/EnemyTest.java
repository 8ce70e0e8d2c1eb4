/*
 * Drives a live game through Phone and PlayTest to check enemy behaviour: blocking, damage, boss
 * rests, death removal, spawn range, templates and bullets. place puts a single enemy copied from
 * a template at a screen x. attack measures the damage dealt by one ATTACK command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class EnemyTest {
	/**
	 * The screen x is turned into a world x by subtracting scrollX, and the Enemy constructor adds
	 * it back. The placed enemy becomes the only enemy.
	 */
	static Enemy place(int kind, int screenX) throws Exception {
		PlayTest.play();
		Enemy enemy = new Enemy(((EnemyTable) Phone.get("enemyTable")).get(kind), screenX
				- GameScreen.scrollX);
		GameScreen.enemies = new Enemy[] { enemy };
		return enemy;
	}

	static int attack(Enemy enemy) throws Exception {
		// Setting hp to 1000 first makes 1000 - hp the exact damage done by one command.
		enemy.hp = enemy.maxHp = 1000;
		PlayTest.run(PlayTest.ATTACK);
		return 1000 - enemy.hp;
	}

	@Test
	public void enemiesComeBlockFightBackAndDie() throws Exception {
		Phone.newGame(2);
		Phone.playScript();
		// Issues FORWARD whenever no command is running until the script raises attackState 6. The
		// scroll must stay under 310 px along the way.
		while (GameScreen.attackState != 6) {
			assertTrue(-GameScreen.scrollX < 310);
			if (GameScreen.attackState == 0) {
				Phone.command(PlayTest.FORWARD);
				Phone.waitFor(() -> GameScreen.attackState != 0);
			}
			Thread.sleep(50);
		}
		assertEquals(2, GameScreen.enemies.length);
		assertTrue(GameScreen.enemies[0].frozen);
		Phone.press(Phone.OK);
		Phone.waitFor(() -> !GameScreen.enemies[0].frozen);
		Phone.waitFor(() -> GameScreen.players[1].hp < GameScreen.players[1].maxHp);
		int before = GameScreen.scrollX;
		PlayTest.run(PlayTest.FORWARD);
		// The two enemies block the way, so FORWARD moves less than the full 20 steps.
		assertTrue(GameScreen.scrollX > before - 20 * GameConfig.step);
		while (GameScreen.enemies.length > 0) {
			PlayTest.run(PlayTest.ATTACK);
			assertFalse(GameScreen.players[0].dead);
		}
	}

	@Test
	public void damageIsAttackLessDefenceAndAtLeastOne() throws Exception {
		Enemy enemy = place(0, 75);
		enemy.def = 4;
		// With def 4 the damage must be one of four values. With def 100 it must be small, but
		// still above zero.
		assertTrue(Arrays.asList(26, 32, 46, 52).contains(attack(enemy)));
		enemy.def = 100;
		assertTrue(Arrays.asList(2, 3, 4).contains(attack(enemy)));
	}

	@Test
	public void aBossCanBeHurtOnlyWhileItRests() throws Exception {
		Enemy boss = place(3, 80);
		assertFalse(boss.frozen);
		// A boss that is not resting takes no damage. It is hurt only after its attack freezes it.
		assertEquals(0, attack(boss));
		Phone.waitFor(() -> boss.frozen);
		assertTrue(attack(boss) > 0);
	}

	@Test
	public void aDeadEnemyLeavesAfterItsDeathAnimation() throws Exception {
		Enemy enemy = place(0, 120);
		enemy.hp = 0;
		Phone.waitFor(() -> enemy.dead);
		// The enemy stays in the array, flagged for a drop, until its death animation ends.
		assertTrue(GameScreen.enemies.length == 1 && enemy.dropPending);
		Phone.waitFor(() -> GameScreen.enemies.length == 0);
		assertFalse(enemy.dropPending);
	}

	@Test
	public void enemiesSpawnFrom190To300OnScreen() throws Exception {
		place(0, 400);
		GameScreen.enemies = new Enemy[0];
		int x = -GameScreen.scrollX;
		// Kinds at x+190 and x+300 appear, while those at x+189 and x+301 do not, so both ends of
		// the range are inclusive.
		Phone.set("addEnemies", new int[][] { { 0, x + 189 }, { 1, x + 190 }, { 2, x + 300 },
				{ 0, x + 301 } });
		GameScreen.enemyIndex = 0;
		Phone.call("spawnEnemies");
		assertEquals(2, GameScreen.enemies.length);
		assertEquals(1, GameScreen.enemies[0].kind);
		assertEquals(2, GameScreen.enemies[1].kind);
	}

	@Test
	public void theTemplatesComeFromEnemyBin() throws Exception {
		Phone.menu();
		Enemy[] templates = ((EnemyTable) Phone.get("enemyTable")).templates;
		// Each of the 24 templates must carry its own index as kind.
		for (int kind = 0; kind < 24; kind++)
			assertEquals(kind, templates[kind].kind);
		assertEquals("小妖", templates[0].name);
		assertTrue(templates[0].frozen && templates[0].state == 0 && templates[0].hp == 40);
		assertEquals("山大王", templates[3].name);
		assertTrue(!templates[3].frozen && templates[3].state == 1 && templates[3].maxHp == 150);
	}

	@Test
	public void aBulletHurtsEveryPlayerItTouches() throws Exception {
		place(0, 400);
		// The bullet is placed at player 1's height with 25 damage. A single move must take
		// exactly 25 from player 0 and remove the bullet.
		Bullet bullet = new Bullet(70 - GameScreen.scrollX, GameScreen.players[1].sprite.y, 25);
		bullet.sprite = new Sprite("/spx/yao.sprite", "/spx/yao.png");
		Vector bullets = (Vector) Phone.get("bullets");
		bullets.removeAllElements();
		bullets.addElement(bullet);
		int hp = GameScreen.players[0].hp;
		PlayTest.run(PlayTest.FORWARD);
		assertEquals(hp - 25, GameScreen.players[0].hp);
		assertEquals(0, bullets.size());
	}
}
