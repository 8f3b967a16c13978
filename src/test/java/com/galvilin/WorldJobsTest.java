/*
 * Plays the world map through WorldPlayBase's helpers, which pass touches, HUD presses and keys to
 * the game thread and step frames. The tests cover joystick walking and the camera, the map-0
 * script's units, path planning around a blocking unit, the two prompts that refuse flight, and
 * the HUD map and menu buttons. Unit positions are read from state[0] and state[1] as tiles, and
 * from stats[0] and stats[1] as pixels. bitField(0, 0, false) gives the play sub-state: 4 in play
 * and 6 with the menu open.
 */
package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import mm.sms.purchasesdk.SMSPurchase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WorldJobsTest extends WorldPlayBase {

	@Test
	public void theJoystickWalksTheHeroAndTheCameraFollows() throws Exception {
		GameState world = newGame();
		// The stick is pushed straight right, so the hero's y must not change.
		short startY = world.hero.stats[1];
		// the stick pushed straight right from its rest point (100, 380)
		touch(MotionEvent.ACTION_DOWN, 100, 380);
		touch(MotionEvent.ACTION_MOVE, 160, 380);
		// The loop stops at x 600 or after 200 frames, so a hero that never moves ends the test
		// with a failure and does not hang it.
		for (int i = 0; i < 200 && world.hero.stats[0] < 600; i++) {
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, 160, 380);
		frames(2);
		assertTrue(world.hero.stats[0] >= 600);
		assertEquals(startY, world.hero.stats[1]);
		// the view has scrolled, and keeps the hero on the 800 px screen
		assertTrue(world.viewBounds[6] < 0);
		// viewBounds[6] is the negative scroll offset, and adding it gives the screen x. For
		// example, a hero at 600 with offset -300 is drawn at 300, which lies inside 0..viewWidth.
		int onScreen = world.hero.stats[0] + world.viewBounds[6];
		assertTrue(onScreen > 0 && onScreen < GameView.viewWidth);
	}

	@Test
	public void mapZerosWaveScriptPutsTheMonstersAndPeopleOnTheirTiles() throws Exception {
		GameState world = newGame();
		// the script has run out (sub-state 19 back to play) and left the bandit, the wolf and
		// five people
		assertEquals(0, world.messageQueue.size());
		// 4 is the play sub-state, so no script is still running.
		assertEquals(4, world.bitField(0, 0, false));
		assertEquals(7, world.unitList.size());
		Unit bandit = monster(world);
		assertEquals(5, bandit.state[13]);
		// The bandit stands on tile (12, 6), which the path test below relies on.
		assertEquals(12, bandit.state[0]);
		assertEquals(6, bandit.state[1]);
		assertEquals(60, bandit.hp[0]);
		assertEquals(60, bandit.hp[1]);
		// The units are checked by list order: the bandit at 0, the wolf at 1, the chief at 2.
		Unit wolf = (Unit) world.unitList.elementAt(1);
		assertEquals(2, wolf.kind);
		assertEquals(6, wolf.state[13]);
		assertEquals(40, wolf.hp[1]);
		// the chief: a person (kind 48) running script 2 of the map
		Unit chief = (Unit) world.unitList.elementAt(2);
		assertEquals(48, chief.kind);
		assertEquals(2, chief.state[8]);
		assertEquals(6, chief.state[0]);
		assertEquals(1, chief.state[1]);
		// the global script put the hero on tile (2, 2)
		assertEquals(2, world.hero.state[0]);
		assertEquals(2, world.hero.state[1]);
	}

	@Test
	public void pathsGoAroundAUnitInTheWay() throws Exception {
		GameState world = newGame();
		Unit bandit = monster(world);
		// The hero starts two tiles left of the bandit at (12, 6), on the same row, so the
		// straight path to (14, 6) runs through it.
		world.hero.state[0] = 10;
		world.hero.state[1] = 6;
		world.turnController.planPath(world.hero, (byte) 14, (byte) 6);
		int x = 10;
		int y = 6;
		for (Object o : world.hero.path) {
			short[] step = (short[]) o;
			// Each step moves at most one tile on each axis, so diagonal moves are allowed, and no
			// step may land on the bandit's tile.
			assertTrue(Math.abs(step[0] - x) <= 1 && Math.abs(step[1] - y) <= 1);
			assertFalse(step[0] == bandit.state[0] && step[1] == bandit.state[1]);
			x = step[0];
			y = step[1];
		}
		assertEquals(14, x);
		assertEquals(6, y);
	}

	@Test
	public void flightNeedsTheStoryAndThenAPurchase() throws Exception {
		final GameState world = newGame();
		Step fly = new Step() {
			public void run() throws Exception {
				key(48);
			}
		};
		assertEquals(Arrays.asList("未开启飞行剧情"), answering(-6, fly));
		// the story opens flight (script op 4, a1 10), and the story is bought at the guard in
		// the lower left corner
		world.hero.flightStage = 0;
		// Purchases succeed only while paid is set. The finally block clears it so other tests see
		// unpaid purchases again.
		SMSPurchase.getInstance().setPaid(true);
		try {
			answering(-6, this::talkToTheGuard);
		} finally {
			SMSPurchase.getInstance().setPaid(false);
		}
		// stateBuffer[6] goes to 1 once the guard has been talked to.
		assertEquals(1, view.stateBuffer[6]);
		short x = world.hero.stats[0];
		assertEquals(Arrays.asList("没有购买飞行，请进入游戏商城进行购买"), answering(-6, fly));
		frames(5);
		// Once past the story, flight still fails without a purchase: toggle stays off and the
		// hero's x is unchanged.
		assertFalse(BattleController.toggle);
		assertEquals(x, world.hero.stats[0]);
	}

	@Test
	public void theMapButtonTakesTheHeroToTheWorldMapForFiftyGoldALevel() throws Exception {
		final GameState world = newGame();
		List<String> texts = answering(-6, new Step() {
			public void run() throws Exception {
				pressHud(40, 130);
			}
		});
		assertEquals(Arrays.asList("是否返回大地图？需消耗金钱50"), texts);
		// After paying the 50 shown in the prompt, the hero holds 950 gold, moves to level 22 and
		// enters state 101.
		assertEquals(950, world.hero.gold);
		assertEquals(22, world.levelId);
		assertEquals(101, GameView.gameState);
	}

	@Test
	public void theMenuButtonActsAgainAfterTheMenuItOpenedIsClosed() throws Exception {
		GameState world = newGame();
		// Two rounds show the button still responds after key -7 has closed the menu it opened.
		for (int i = 0; i < 2; i++) {
			pressHud(745, 35);
			assertEquals(6, world.bitField(0, 0, false));
			key(-7);
			assertEquals(4, world.bitField(0, 0, false));
		}
	}

	@Test
	public void theWorldMapCostsMoreThanTheGoldHeld() throws Exception {
		final GameState world = newGame();
		world.hero.gold = 49;
		List<String> texts = answering(-6, new Step() {
			public void run() throws Exception {
				pressHud(40, 130);
			}
		});
		// At 49 gold the same prompt is followed by the second text, and neither the gold nor the
		// level changes.
		assertEquals(Arrays.asList("是否返回大地图？需消耗金钱50", "金钱不足"), texts);
		assertEquals(49, world.hero.gold);
		assertEquals(0, world.levelId);
	}
}
