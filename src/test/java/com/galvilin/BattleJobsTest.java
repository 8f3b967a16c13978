package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.obvator.sanguo.GameActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BattleJobsTest extends WorldPlayBase {

	@Test
	public void theAtkButtonKillsTheBanditForExperienceGoldAndAPotion() throws Exception {
		GameState world = newGame();
		Unit bandit = monster(world);
		walkToMonster(world);
		for (int i = 0; i < 40 && bandit.state[7] >= 0; i++) {
			// he fights back and moves: the hero turns to him before each blow
			face(world, bandit);
			touch(MotionEvent.ACTION_DOWN, 710, 390);
			frames(3);
			touch(MotionEvent.ACTION_UP, 710, 390);
			frames(2);
		}
		frames(20);
		assertEquals(0, bandit.hp[0]);
		assertEquals(-1, bandit.state[7]);
		// 100 experience is the whole first level; the wolf, if he came into the blows, gives 50
		assertEquals(2, world.hero.stats[25]);
		assertEquals(50 * (world.killCount - 1), world.hero.expCurrent[0]);
		// the sure gold drop (20, give or take 15 %) and the sure small potions (1 to 3) were picked up
		assertTrue(world.hero.gold >= 1017);
		assertTrue(world.hero.itemCounts[0][2] > 10);
		assertEquals(0, world.effectManager.effects.size());
	}

	@Test
	public void unpaidReviveSendsTheHeroToTheWorldMapForATenth() throws Exception {
		GameState world = newGame();
		// a map change as the scripts make it, then the hero falls there
		world.turnController.restoreArea(22, 5, 5, 1);
		toPlay(world);
		world.hero.expCurrent[0] = 50;
		world.hero.hp[0] = 0;
		frames(5);
		toPlay(world);
		assertEquals(1, GameState.payType);
		assertEquals(900, world.hero.gold);
		assertEquals(40, world.hero.expCurrent[0]);
		assertEquals(world.hero.hp[1], world.hero.hp[0]);
		assertEquals(22, world.levelId);
		assertEquals(17, world.hero.state[0]);
		assertEquals(15, world.hero.state[1]);
		assertEquals(4, world.bitField(0, 0, false));
	}

	private void toPlay(GameState world) throws Exception {
		for (int i = 0; i < 100 && world.bitField(0, 0, false) != 4; i++) {
			frames(1);
		}
	}

	@Test
	public void theBanditFightsBackUntilTheHeroFallsAndAnAcceptedReviveCostsNothing() throws Exception {
		final GameState world = newGame();
		view.reviveCount = 1;
		walkToMonster(world);
		// the hero stands and takes the bandit's blows (his potions too) until he falls
		List<String> texts = answering(-6, new Step() {
			public void run() throws Exception {
				for (int i = 0; i < 2000 && view.reviveCount == 1; i++) {
					frames(1);
				}
			}
		});
		assertEquals(Arrays.asList("您还有1次原地复活的机会，是否使用？"), texts);
		assertEquals(3, monster(world).state[29]);
		assertEquals(0, view.reviveCount);
		assertEquals(1000, world.hero.gold);
		assertEquals(world.hero.hp[1], world.hero.hp[0]);
		assertEquals(0, world.levelId);
	}

	@Test
	public void theFirstSkillKeyStrikesTheBanditForItsMagic() throws Exception {
		GameState world = newGame();
		Unit bandit = monster(world);
		walkToMonster(world);
		// on his row, facing him, and not while his blow throws the hero back; he moves, so a
		// cast that misses him is cast again once the key has cooled down
		for (int i = 0; i < 80 && bandit.hp[0] == bandit.hp[1]; i++) {
			face(world, bandit);
			int mp = world.hero.stats[4];
			key(49);
			if (world.hero.state[10] == 14) {
				assertEquals(mp - 10, world.hero.stats[4]);
				frames(20);
			}
		}
		assertTrue(bandit.hp[0] < bandit.hp[1]);
	}

	/** Onto the bandit's row, if he is off it, and turned to him. */
	private void face(GameState world, Unit bandit) throws Exception {
		int dy = bandit.stats[1] - world.hero.stats[1];
		if (Math.abs(dy) > 12) {
			hold(dy < 0 ? -1 : -2, 1);
		}
		hold(bandit.stats[0] < world.hero.stats[0] ? -3 : -4, 1);
	}

	@Test
	public void potionsAreTakenBelowTheThresholdOneAtATime() throws Exception {
		GameState world = newGame();
		// half of 200 is the threshold; a small life potion gives 50
		world.hero.hp[0] = 90;
		frames(1);
		assertEquals(140, world.hero.hp[0]);
		assertEquals(9, world.hero.itemCounts[0][2]);
		// within the lockout nothing more is taken
		world.hero.hp[0] = 60;
		frames(10);
		assertEquals(60, world.hero.hp[0]);
		assertEquals(9, world.hero.itemCounts[0][2]);
		frames(45);
		assertEquals(110, world.hero.hp[0]);
		assertEquals(8, world.hero.itemCounts[0][2]);
	}

	@Test
	public void experienceRaisesSeveralLevelsAndTheLevelPurchaseDoublesIt() throws Exception {
		GameState world = newGame();
		// 350: level 2 at 100, the next threshold is 100 + 1 + 100 = 201, level 3 at 201, then 305
		world.hero.addExperience(350, false);
		assertEquals(3, world.hero.stats[25]);
		assertEquals(49, world.hero.expCurrent[0]);
		assertEquals(305, world.hero.expCurrent[1]);
		GameActivity.payedForLevel = true;
		try {
			world.hero.addExperience(100, false);
			assertEquals(249, world.hero.expCurrent[0]);
			world.hero.addExperience(10, true);
			assertEquals(259, world.hero.expCurrent[0]);
		} finally {
			GameActivity.payedForLevel = false;
		}
	}
}
