/*
 * Checks that a new game in an empty slot ends in play, game state 101 and sub-state 4, with a
 * hero on level 0.
 */
package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest extends GameTestBase {

	@Test
	public void newGameInAnEmptySlotPutsTheHeroOnMapZero() throws Exception {
		GameState world = newGame();
		assertEquals(101, GameView.gameState);
		assertEquals(4, world.bitField(0, 0, false));
		assertNotNull(world.hero);
		assertEquals(0, world.levelId);
	}
}
