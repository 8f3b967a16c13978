package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.StartGame;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rate prompt (HUD code 150): its OK grants 30000 gold once and saves hasRated. */
public class RateDialogTest extends GameTestBase {

	@After
	public void notRated() {
		// static, like the rest of GameActivity's flags
		GameActivity.paused = false;
	}

	@Test
	public void rateOkGrantsItsGoldOnceAndSavesIt() throws Exception {
		GameState world = newGame();
		int gold = world.hero.gold;
		key(150);
		StartGame.run(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartGame.run(50);
		frames(5);
		assertEquals(gold + 30000, world.hero.gold);
		assertTrue(GameActivity.getInstance().getSharedPreferences("data", 0).getBoolean("hasRated", false));
	}
}
