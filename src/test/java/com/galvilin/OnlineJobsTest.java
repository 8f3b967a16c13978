package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.StartGame;
import com.teldavan.gtwgamesdk.GTWGame;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Online play through the game-server stand-in: HUD login (code 100), the PvP screen (state 14)
 * and its daily rewards, and loudspeaker chat (sub-state 23).
 */
public class OnlineJobsTest extends GameTestBase {

	@After
	public void noListener() {
		GTWGame.listen = null;
	}

	private void tapTile(final int tile) throws Exception {
		final short[] at = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 8, tile);
		answering(-6, new Step() {
			public void run() throws Exception {
				tap(at[0], at[1]);
			}
		});
	}

	/**
	 * Another player on the first server has uploaded properties; the hero logs in with the HUD
	 * login code and the PvP list opens. Nothing in the game calls loadStage's first step (it
	 * uploads the hero, then loads time, bag and the PvP list), so the test calls it.
	 */
	private GameState openPvp() throws Exception {
		GameState world = newGame();
		GTWGame.FastRegister(GTWGame.GetServerList()[0].getServerId());
		GTWGame.UploadProperty(new int[] {30, 1, 500, 1, 1, 1, 1, 0, 0, 0}, "1/3".getBytes());
		key(100);
		assertTrue(GameActivity.getInstance().connected);
		world.mapRoute.loadStage(world, false, 0);
		frames(2);
		return world;
	}

	@Test
	public void loginOpensThePvpListAndItsDailyLoginReward() throws Exception {
		GameState world = openPvp();
		assertTrue(ShadowToast.showedToast("登录成功!"));
		assertEquals(14, world.bitField(0, 0, false));
		assertTrue(world.activeScreens.elementAt(0) instanceof ChallengeScreen);
		String[][] list = PvpController.pvpList;
		assertTrue(list.length >= 2);
		// the hero's own row, at the rank the server gave
		assertEquals("" + world.hero.stats[25], list[PvpController.rank - 1][2]);
		assertTrue(world.mapRoute.stillTimers >= 1);

		int diamonds = view.dialogHeight;
		tapTile(30);
		tapTile(30);
		assertEquals(diamonds + 10, view.dialogHeight);
	}

	@Test
	public void rankRewardFollowsTheRankAndIsPaidOnce() throws Exception {
		GameState world = openPvp();
		int rank = PvpController.rank;
		int diamonds = view.dialogHeight;
		int souls = world.hero.soulPoints;
		tapTile(31);
		tapTile(31);
		assertEquals(diamonds + 500 / rank + 50, view.dialogHeight);
		assertEquals(souls + 100000 / rank + 50, world.hero.soulPoints);
	}

	/**
	 * The game never hands its chat listener to the server (only LoginTask, which nothing runs,
	 * opens the chat service), so the test does both; the listener's reply opens the chat.
	 */
	@Test
	public void loudspeakerTextIsTypedInTheDialogAndSent() throws Exception {
		GameState world = newGame();
		key(100);
		GTWGame.listen = world.packetListenerA;
		GTWGame.OpenChatService(GTWGame.getUserKey());
		frames(2);
		assertEquals(23, world.bitField(0, 0, false));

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
