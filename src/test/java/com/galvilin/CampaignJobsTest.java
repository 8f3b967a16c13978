/*
 * Drives the campaign hub from play by tapping its layout parts: the campaign's gold check and
 * back, the dream's level-priced gold cost, and the lucky draw's diamond prices. Diamonds are read
 * and set through view.dialogHeight, and refusals are checked against the inherited shown list of
 * modal texts. Each test starts with a new game through campaigns().
 */
package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CampaignJobsTest extends ScreenJobsTestBase {

	/** New game, then the HUD's campaign button (layout 0 part 25, action 105), drawn in play. */
	private BattleSelectMenu campaigns() throws Exception {
		GameState g = newGame();
		// the HUD draws the button where it is offered
		assertTrue(g.hero.isBossVisible());
		// The tap lands on the coordinates getTileCoords gives for part 25 of layout 0, so it
		// follows where the HUD really draws the button.
		touch(view.getTileCoords(null, GameView.glyphSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 0, 25, view.flipCoords));
		assertEquals(24, g.bitField(0, 0, false));
		return (BattleSelectMenu) g.activeScreens.elementAt(0);
	}

	/** The campaign hub's third entry, the lucky draw, with the given diamonds. */
	private GachaScreen luckyDraw(int diamonds) throws Exception {
		campaigns();
		tapPart(32, 7);
		// Sub-state 24 is the hub and 25 the lucky draw screen.
		assertEquals(25, view.hero.bitField(0, 0, false));
		view.dialogHeight = diamonds;
		return (GachaScreen) view.hero.activeScreens.elementAt(0);
	}

	/** What the hero holds besides diamonds: bag, stacks, gold and souls. */
	private String holdings() {
		BattleScene h = view.hero.hero;
		// Bag size, both count tables, gold and souls joined into one string, so any reward from a
		// draw makes it differ.
		return h.itemList.size() + Arrays.deepToString(h.itemCounts) + Arrays.deepToString(h.equipCounts) + h.gold + "/" + h.soulPoints;
	}

	@Test
	public void campaignIsRefusedWithoutItsGoldAndBackReturnsToPlay() throws Exception {
		BattleSelectMenu hub = campaigns();
		GameState g = view.hero;
		tapPart(32, 6);
		assertTrue(hub.detailView);
		g.hero.gold = 4999;
		tapPart(33, 6);
		assertTrue(shown.contains("金钱不足"));
		assertEquals(4999, g.hero.gold);
		assertEquals(0, g.levelId);
		tapPart(33, 5);
		tapPart(32, 8);
		assertEquals(4, g.bitField(0, 0, false));
	}

	@Test
	public void theDreamTakesTheGoldItAsksForAndIsRefusedWithoutIt() throws Exception {
		campaigns();
		GameState g = view.hero;
		// The dream costs 200 gold per level held in stat 25; at level 1 that is 200.
		int cost = g.hero.stats[25] * 200;
		g.hero.gold = cost - 1;
		tapPart(32, 5);
		assertTrue(shown.contains("金钱不足"));
		assertEquals(cost - 1, g.hero.gold);
		assertEquals(0, g.levelId);
		g.hero.gold = cost;
		tapPart(32, 5);
		// With enough gold the prompt names the price, the whole sum is taken and the hero moves
		// to level 173.
		assertTrue(shown.contains("开启梦境，是否花费" + cost));
		assertEquals(0, g.hero.gold);
		assertEquals(173, g.levelId);
	}

	@Test
	public void oneDrawCosts60DiamondsAndGivesOneReward() throws Exception {
		GachaScreen draw = luckyDraw(60);
		String before = holdings();
		tapPart(29, 6);
		frames(40);
		// A single draw started with exactly 60 diamonds leaves 0.
		assertEquals(0, view.dialogHeight);
		assertEquals(1, draw.resultCount);
		assertTrue(draw.resultMessages[0].startsWith("您获得了"));
		assertNotEquals(before, holdings());
	}

	@Test
	public void threeDrawsCost120LandOnlyOnWeightedSlotsAndADrawNeedsDiamonds() throws Exception {
		GachaScreen draw = luckyDraw(179);
		// only the last slot has weight: the first (weight 0, roll 0) must never win
		Arrays.fill(draw.slotWeights, 0);
		draw.slotWeights[16] = 1;
		tapPart(29, 7);
		frames(120);
		// 179 - 120 leaves 59, and all three results land on slot 16, so the first and third
		// messages are equal.
		assertEquals(59, view.dialogHeight);
		assertEquals(3, draw.resultCount);
		assertEquals(16, draw.selectedSlot);
		assertEquals(draw.resultMessages[0], draw.resultMessages[2]);
		String before = holdings();
		tapPart(29, 6);
		frames(40);
		// 59 is one short of the 60 a single draw needs, so it is refused: diamonds, result count
		// and holdings stay unchanged.
		assertTrue(shown.contains("钻石不足"));
		assertEquals(59, view.dialogHeight);
		assertEquals(3, draw.resultCount);
		assertEquals(before, holdings());
	}
}
