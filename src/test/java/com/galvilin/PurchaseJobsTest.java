package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obvator.sanguo.GameActivity;
import com.obvator.sanguo.StartGame;

import mm.sms.purchasesdk.SMSPurchase;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * SMS purchases from the shop (-7 in play, RechargePanel), the recharge tiers, and the billing
 * SDK's start. The SDK's answers are posted to the main looper, which StartGame.run idles.
 */
public class PurchaseJobsTest extends GameTestBase {

	/**
	 * The paid flag lives on a shared instance, so a test that sets it would otherwise make the
	 * next test's purchases succeed.
	 */
	@After
	public void unpaid() {
		SMSPurchase.getInstance().setPaid(false);
	}

	private SharedPreferences data() {
		return GameActivity.getInstance().getSharedPreferences("data", 0);
	}

	/** Opens the shop, moves to the gold pack (second row) and confirms it. */
	private void buyGoldPack() throws Exception {
		key(-7);
		key(-2);
		key(-5);
		// This idles the main looper so the SDK's answer is delivered. The two frames then let the
		// game act on it.
		StartGame.run(100);
		frames(2);
	}

	@Test
	public void billingStartsAndClosesTheLoadingDialog() {
		// This test plays nothing, so it checks only the state left once billing has started.
		assertTrue(ShadowToast.showedToast("初始化：初始化结果：初始化成功"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void paidGoldPackGrantsItsGoldOnceAndSavesThePayFlag() throws Exception {
		GameState world = newGame();
		int gold = world.hero.gold;
		SMSPurchase.getInstance().setPaid(true);
		buyGoldPack();
		assertEquals(15, world.bitField(0, 0, false));
		assertEquals(gold + 30000, world.hero.gold);
		assertTrue(data().getBoolean("isPayForGold", false));
		// A paid pack adds its fee to the running total, which goes from 0 to 2 here.
		assertEquals(2, data().getInt("feesHasPaid", 0));
		assertFalse(GameActivity.smsSending);
	}

	@Test
	public void unpaidAnswerGrantsNothing() throws Exception {
		GameState world = newGame();
		int gold = world.hero.gold;
		buyGoldPack();
		// The pack's pay code is requested even when the answer is unpaid.
		assertEquals("PAYCODE_05", GameActivity.channelCode);
		assertEquals(gold, world.hero.gold);
		assertFalse(GameActivity.payedForGold);
		assertFalse(data().getBoolean("isPayForGold", false));
		assertEquals(0, data().getInt("feesHasPaid", 0));
		assertFalse(GameActivity.smsSending);
	}

	@Test
	public void rechargeTierPaysItsDiamondsOnceWhenReached() throws Exception {
		// 2 yuan recharged before: the first tier (target 2, 50 diamonds) is reached
		data().edit().putInt("feesHasPaid", 2).commit();
		newGame();
		key(-7);
		short[] box = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 9, 37);
		int diamonds = view.dialogHeight;
		tap(box[0], box[1]);
		assertEquals(diamonds + 50, view.dialogHeight);
		// The milestone counts the tiers already paid, so it goes from 0 to 1.
		assertEquals(1, data().getInt("rewardsMileStone", 0));
		// the next tier needs 4 yuan
		tap(box[0], box[1]);
		// With the total still 2, the second tap reaches no tier, so neither diamonds nor
		// milestone change.
		assertEquals(diamonds + 50, view.dialogHeight);
		assertEquals(1, data().getInt("rewardsMileStone", 0));
	}

	@Test
	public void theGuardKeepsTheRoadShutUntilTheStoryIsBought() throws Exception {
		final GameState world = newGame();
		Step talk = this::talkToTheGuard;
		String gate = "前方通往大地图，激活正式版后才能通过。";
		// Confirming the gate prompt asks for PAYCODE_01. Unpaid, the hero stays on level 0.
		assertEquals(Arrays.asList(gate), answering(-6, talk));
		assertEquals("PAYCODE_01", GameActivity.channelCode);
		assertFalse(GameActivity.payedForGame);
		assertEquals(0, world.levelId);
		// bought: the next word lets the hero through to the world map
		SMSPurchase.getInstance().setPaid(true);
		// Once paid, this talk shows the gate again while the purchase sets payedForGame. Only the
		// next talk lets the hero pass to level 22.
		assertEquals(Arrays.asList(gate), answering(-6, talk));
		assertTrue(GameActivity.payedForGame);
		assertEquals(Arrays.asList(gate, "请通过。"), answering(-6, talk));
		assertEquals(22, world.levelId);
	}

	@Test
	public void unpaidReviveLetsTheHeroDie() throws Exception {
		GameState world = newGame();
		int gold = world.hero.gold;
		world.hero.hp[0] = 0;
		// The loop plays at most 100 frames, idling the looper each time, until the death toast
		// appears.
		for (int i = 0; i < 100 && !ShadowToast.showedToast("你已经死亡，将自动传送至大地图"); i++) {
			frames(1);
			StartGame.run(20);
		}
		assertEquals("PAYCODE_02", GameActivity.channelCode);
		assertTrue(ShadowToast.showedToast("你已经死亡，将自动传送至大地图"));
		// The loss is a tenth of the gold, rounded down by integer division: 1005 gold leaves 905.
		assertEquals(gold - gold / 10, world.hero.gold);
	}
}
