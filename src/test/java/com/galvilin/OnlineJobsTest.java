package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.StartGame;
import com.teldavan.gtwgamesdk.GTWGame;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Online play through the game-server stand-in: the menu's PvP tab (login, then the PvP list of
 * state 14 and its daily rewards) and the HUD's chat button (loudspeaker chat, sub-state 23).
 */
public class OnlineJobsTest extends ScreenJobsTestBase {

	/** In play: the menu key, then the PvP tab, which logs in; the menu stays open. */
	private GameState logIn() throws Exception {
		GameState world = newGame();
		openTab(9);
		assertTrue(ShadowToast.showedToast("登录成功!"));
		assertTrue(GameActivity.getInstance().connected);
		// the login reply reached the game's listener
		assertEquals("" + GameActivity.userId, GameActivity.getInstance().nickName);
		return world;
	}

	/**
	 * Another player on the first server has uploaded properties (level 1, class 1, life 30); the
	 * PvP tab logs the hero in, and the PvP tab again opens the PvP list.
	 */
	private GameState openPvp() throws Exception {
		GTWGame.FastRegister(GTWGame.GetServerList()[0].getServerId());
		GTWGame.UploadProperty(new int[] {1, 1, 30, 1, 1, 1, 1, 0, 0, 0}, "1/3".getBytes());
		GameState world = logIn();
		pvpTab();
		return world;
	}

	/** The PvP tab of the open menu, logged in: the PvP list. */
	private void pvpTab() throws Exception {
		int w = (GameView.viewWidth - 140) / BattleMenu.tabIds.length;
		tap(9 * w + w / 2, BattleMenu.tabHeight / 2);
		frames(1);
	}

	@Test
	public void pvpTabLogsInThenOpensThePvpListAndItsDailyLoginReward() throws Exception {
		GameState world = openPvp();
		assertEquals(14, world.bitField(0, 0, false));
		assertTrue(world.activeScreens.elementAt(0) instanceof ChallengeScreen);
		String[][] list = PvpController.pvpList;
		assertTrue(list.length >= 2);
		// the hero's own row: he registered last, so the server ranks him last
		assertEquals("" + PvpController.rank, list[list.length - 1][0]);
		assertEquals("" + world.hero.stats[25], list[list.length - 1][2]);
		assertTrue(world.mapRoute.stillTimers >= 1);

		int diamonds = view.dialogHeight;
		tapPart(8, 30);
		tapPart(8, 30);
		assertEquals(diamonds + 10, view.dialogHeight);
	}

	@Test
	public void rankRewardFollowsTheRankAndIsPaidOnce() throws Exception {
		GameState world = openPvp();
		int rank = PvpController.rank;
		int diamonds = view.dialogHeight;
		int souls = world.hero.soulPoints;
		tapPart(8, 31);
		tapPart(8, 31);
		assertEquals(diamonds + 500 / rank + 50, view.dialogHeight);
		assertEquals(souls + 100000 / rank + 50, world.hero.soulPoints);
	}

	/**
	 * The duel button of the rival's row (he registered just before the hero, so he ranks one
	 * above him) starts the duel in the arena (map 167); the hero strikes until the rival falls
	 * and is back in play on the world map (22). The win reaches the server, and the PvP list
	 * opened again has one challenge fewer.
	 */
	@Test
	public void duelButtonChallengesTheRivalAndTheWinReachesTheServer() throws Exception {
		GameState world = openPvp();
		int tries = world.mapRoute.stillTimers;
		duelRival(world);
		for (int i = 0; i < 3000 && (world.levelId == 167 || world.bitField(0, 0, false) != 4); i++) {
			if (i % 10 == 0) {
				view.onCodeEvent(-5);
			}
			frames(1);
		}
		assertEquals(22, world.levelId);
		// the server's answer to the uploaded win
		assertTrue(ShadowToast.showedToast("挑战成功"));

		key(-6);
		pvpTab();
		assertEquals(14, world.bitField(0, 0, false));
		assertEquals(tries - 1, world.mapRoute.stillTimers);
	}

	/** In the duel the hero stands still: the rival's blows reach him and take his life. */
	@Test
	public void theRivalsBlowsHurtTheHeroWhoStandsInTheDuel() throws Exception {
		GameState world = openPvp();
		duelRival(world);
		for (int i = 0; i < 1500 && world.hero.hp[0] == world.hero.hp[1]; i++) {
			frames(1);
		}
		assertTrue(world.hero.hp[0] < world.hero.hp[1]);
	}

	/** The duel begins with "3", "2", "1" counted out in the middle of the arena's frames. */
	@Test
	public void theDuelCountsThreeTwoOneOverTheArena() throws Exception {
		GameState world = openPvp();
		duelRival(world);
		assertTrue(world.hero.countdown > 75);
		int[] three = middleOfTheScreen();
		for (int i = 0; i < 100 && world.hero.countdown > 50; i++) {
			frames(1);
		}
		assertFalse(Arrays.equals(three, middleOfTheScreen()));
	}

	private int[] middleOfTheScreen() {
		int[] pixels = new int[60 * 40];
		screen.getPixels(pixels, 0, 60, 370, 220, 60, 40);
		return pixels;
	}

	/** The duel button of the rival's row (ranked one above the hero): the arena, map 167. */
	private void duelRival(GameState world) throws Exception {
		int row = 0;
		while (!PvpController.pvpList[row][0].equals("" + (PvpController.rank - 1))) {
			row++;
		}
		tapPart(8, 4 + row);
		assertEquals(167, world.levelId);
	}

	/** Logged in by the PvP tab, back to play; the HUD's chat button (part 21) opens the chat. */
	@Test
	public void loudspeakerTextIsTypedInTheDialogAndSent() throws Exception {
		GameState world = logIn();
		key(-7);
		assertEquals(4, world.bitField(0, 0, false));
		touch(view.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 21, view.flipCoords));
		for (int i = 0; i < 100 && world.bitField(0, 0, false) != 23; i++) {
			StartGame.run(20);
		}
		assertEquals(23, world.bitField(0, 0, false));
		// the chat login's progress dialog is closed
		assertEquals(null, view.msgDialog);

		short[] bounds = GameState.chatBounds;
		tap((bounds[4] + bounds[6]) / 2, (bounds[5] + bounds[7]) / 2);
		StartGame.run(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("hello all");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartGame.run(50);
		assertEquals("hello all", world.chatInput);

		tap(bounds[8], bounds[9]);
		assertEquals("", world.chatInput);
		StringBuilder shown = new StringBuilder();
		for (String line : world.chatLines) {
			shown.append(line);
		}
		assertTrue(shown.toString().endsWith("hello all"));
		assertEquals(23, world.bitField(0, 0, false));
	}
}
