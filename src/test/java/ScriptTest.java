/*
 * Plays stage scripts through GameScreen's static fields and Phone's simulated input, then checks
 * dialogs, cues, bosses, hazards and game over. walk and closeDialogs are shared steps: walk puts
 * the scroll just short of a trigger and runs one FORWARD command. closeDialogs dismisses whatever
 * dialogs that produced. The order of walks follows the rising trigger distances, from 240 up to
 * 1280.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScriptTest {
	/**
	 * Blocks until attackState is 6, then presses OK every 150 ms until it leaves 6, so chained
	 * dialogs are all dismissed.
	 */
	static void closeDialogs() throws Exception {
		Phone.waitFor(() -> GameScreen.attackState == 6);
		while (GameScreen.attackState == 6) {
			Phone.press(Phone.OK);
			Thread.sleep(150);
		}
	}

	/** Clears the way, moves the world to one step before the distance and walks that step. */
	static void walk(int distance) throws Exception {
		// Emptying enemies keeps the walk from stopping for a fight.
		GameScreen.enemies = new Enemy[0];
		GameScreen.scrollX = 20 * GameConfig.step - distance;
		Phone.command(PlayTest.FORWARD);
		// Returns only after attackState has moved off 0 and then off 1, so the command has run
		// before the caller checks results.
		Phone.waitFor(() -> GameScreen.attackState != 0);
		Phone.waitFor(() -> GameScreen.attackState != 1);
	}

	@Test
	public void stageOneNarratesThenTeachesTheCommands() throws Exception {
		Phone.newGame(2);
		assertFalse((Boolean) Phone.get("dialogMode"));
		Thread.sleep(300);
		assertEquals(2, GameScreen.screenFlag);
		Phone.press(Phone.OK);
		Phone.waitFor(() -> (Boolean) Phone.get("dialogMode"));
		Phone.press(Phone.OK);
		Phone.waitFor(() -> GameScreen.attackState == 6 && !(Boolean) Phone.get("dialogMode"));
		Phone.press(Phone.OK);
		Phone.waitFor(() -> (Boolean) Phone.get("rhythmActive"));
		// hitWindow starts at 255 and must drop to 250 once the script plays; distance then reads
		// 1300 and pendingType 1.
		assertEquals(255, Phone.get("hitWindow"));
		Phone.paint(Image.createImage(176, 220));
		Phone.playScript();
		assertEquals(250, Phone.get("hitWindow"));
		assertEquals(1300, GameScreen.distance);
		assertEquals((byte) 1, Phone.get("pendingType"));
	}

	@Test
	public void cuesPlayAtTheirTriggersAndTheStageEndsInTheNext() throws Exception {
		Phone.newGame(2);
		Phone.playScript();
		((SoundPlayer) Phone.get("script")).play((byte) -1);
		GameScreen.screenFlag = 0;
		Phone.waitFor(() -> GameScreen.screenFlag == 1);
		assertEquals(0, GameScreen.attackState);
		// With pendingValue 250, a walk to 240 leaves screenFlag at 1, and the walk to 250 raises
		// dialogs.
		Phone.set("pendingValue", 250);
		walk(240);
		assertEquals(1, GameScreen.screenFlag);
		walk(250);
		closeDialogs();
		walk(550);
		walk(700);
		Enemy boss = GameScreen.enemies[GameScreen.enemies.length - 1];
		assertEquals("山大王", boss.name);
		closeDialogs();
		Phone.waitFor(() -> (Integer) Phone.get("targetEnemyKind") == 3);
		// Setting the boss's hp to 0 must record 3 as the latest entry in addRecords and remove
		// the boss from enemies.
		boss.hp = 0;
		closeDialogs();
		assertEquals(3, GameConfig.addRecords[GameConfig.addCount - 1]);
		assertFalse(java.util.Arrays.asList(GameScreen.enemies).contains(boss));
		walk(1280);
		closeDialogs();
		Phone.waitFor(() -> Phone.state() == 12);
		Phone.press(Phone.OK);
		closeDialogs();
		assertEquals(2, Phone.get("level"));
	}

	@Test
	public void fireMountainBurnsUntilItsBossFallsAndTheEndGoesToTheMenu() throws Exception {
		PlayTest.play();
		Phone.screen.loadLevel(4);
		Phone.waitFor(() -> Phone.state() == 12);
		Phone.press(Phone.OK);
		closeDialogs();
		Phone.waitFor(() -> (Boolean) Phone.get("hazardActive"));
		int hp = GameScreen.players[0].hp;
		Phone.waitFor(() -> GameScreen.players[0].hp < hp);
		// Targets kind 15 and places one enemy of that kind with hp 0, so its fall is what must
		// switch the hazard off.
		Phone.set("pendingValue", 0);
		Phone.screen.setTarget(15, 5);
		GameScreen.enemies = new Enemy[] { new Enemy(((EnemyTable) Phone.get("enemyTable"))
				.get(15), 300) };
		GameScreen.enemies[0].hp = 0;
		closeDialogs();
		assertFalse((Boolean) Phone.get("hazardActive"));
		walk(1280);
		closeDialogs();
		Phone.waitFor(() -> Phone.state() == 2);
	}

	@Test
	public void tangSanzangsDeathEndsTheRun() throws Exception {
		PlayTest.play();
		// 1000 damage to player 0 must raise gameOver in dialog state 6, and RIGHT must then
		// return to state 2.
		GameScreen.players[0].takeDamage(1000);
		Phone.waitFor(() -> GameScreen.attackState == 6 && (Boolean) Phone.get("gameOver"));
		Phone.paint(Image.createImage(176, 220));
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.state() == 2);
	}
}
