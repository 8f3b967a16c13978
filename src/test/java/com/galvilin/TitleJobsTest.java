/*
 * Drives the title screen with taps and key codes and checks the game state and saved settings
 * that result. A tap opens settings (state 1) or help (state 2), and key -7 leaves either one back
 * at state 100. Exit and the Back key instead raise an Android dialog. StartGame.run drains the
 * main looper so that dialog appears and its button clicks take effect.
 */
package com.galvilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;

import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.StartGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The title's settings, help and exit, and the Back key's exit prompt. */
public class TitleJobsTest extends MenuJobsTestBase {

	@Test
	public void settingsFromTheTitleAreSavedAtOnceAndSurviveARestart() throws Exception {
		// Opens settings. The remaining keys alternate -2, which moves to the next row, with -3 or
		// -4 on that row.
		tap(300, 410);
		assertEquals(1, GameView.gameState);
		key(-3); // music off
		key(-2);
		key(-3); // effects off
		key(-2);
		key(-4); // auto HP 60 %
		key(-2);
		key(-3); // auto MP 40 %
		key(-7);
		assertEquals(100, GameView.gameState);
		// The two auto thresholds are held as bytes, HP first and MP second.
		assertArrayEquals(new byte[] {60, 40}, view.hero.thresholds);
		// The flags below are read back only after a restart, so they must come from what the
		// settings screen saved.
		restart();
		assertFalse(view.soundOn);
		assertFalse(view.musicOn);
		assertEquals(0, view.savedSlot);
		assertEquals(0, view.volumeLevel);
	}

	@Test
	public void helpScrollsDownAndStopsAtTheEnd() throws Exception {
		tap(500, 410);
		assertEquals(2, GameView.gameState);
		key(-2);
		assertTrue(view.selectedIndex > 0);
		// The help text's length is used as a bound on the scroll presses, so this loop reaches
		// the end of the scroll.
		for (int i = 0; i < view.stringTable[3].length(); i++) {
			key(-2);
		}
		int end = view.selectedIndex;
		// One more press leaves selectedIndex unchanged, which shows the scroll stops at the end.
		key(-2);
		assertEquals(end, view.selectedIndex);
		key(-7);
		assertEquals(100, GameView.gameState);
	}

	@Test
	public void exitOnTheTitleAsksThenEndsTheProcess() throws Exception {
		tap(700, 410);
		// The tap only posts the dialog, so the looper has to run before getLatestAlertDialog can
		// see it.
		StartGame.run(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		try {
			StartGame.run(100);
		} catch (NullPointerException e) {
			// after killProcess, onDestroy waits on the thread it has just dropped; a phone never gets there
		}
		// ShadowProcess records the killProcess call, so the test checks that record and does not
		// depend on the process actually ending.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backKeyPausesAndCancelGoesOnWithTheGame() throws Exception {
		GameActivity.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartGame.run(0);
		// State 102 holds the game while the exit prompt is up.
		assertEquals(102, GameView.gameState);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartGame.run(100);
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// After Cancel, a tap at the middle of the screen takes the game back to the title state,
		// 100.
		tap(400, 240);
		assertEquals(100, GameView.gameState);
	}
}
