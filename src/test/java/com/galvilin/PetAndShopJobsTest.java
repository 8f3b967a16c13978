package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PetAndShopJobsTest extends ScreenJobsTestBase {

	/**
	 * New game, the pet trainer's talk (it opens the pets and his arena, left again), points
	 * given by script, then the pet tab's page.
	 */
	private PetAttributeScreen petPage(int points) throws Exception {
		newGame();
		talkOnRow1(10);
		key(-7);
		runScript(word(7, 1 << 17 | points));
		BattleMenu page = openTab(8);
		key(-6);
		return (PetAttributeScreen) page;
	}

	/** The screen of the one in front of the hero (merchant: shop, pet trainer: pet arena). */
	private PetChallengeScreen npcScreen() throws Exception {
		key(-5);
		frames(5);
		return (PetChallengeScreen) view.hero.activeScreens.elementAt(0);
	}

	/** Walks to the one on row 1 at x (merchant 8, pet trainer 10) and talks. */
	private PetChallengeScreen npcScreen(int x) throws Exception {
		talkOnRow1(x);
		return (PetChallengeScreen) view.hero.activeScreens.elementAt(0);
	}

	private static int held(BattleScene hero) {
		int n = hero.itemList.size();
		for (short[] r : hero.itemCounts) {
			n += r[2];
		}
		for (short[] r : hero.equipCounts) {
			n += r[2];
		}
		return n;
	}

	@Test
	public void petPageSpendsAPointOnStrengthAndFeedsAFruit() throws Exception {
		PetAttributeScreen page = petPage(2);
		GameState g = view.hero;
		g.hero.grantReward(0, 7, 1, false);
		int strength = g.ally.stats[7];
		key(-2);
		key(-6);
		assertEquals(strength + 1, g.ally.stats[7]);
		assertEquals(1, g.hero.buttonCount);
		// down the rows into the fruit grid, then its option list: use
		key(-2);
		key(-2);
		key(-2);
		key(-2);
		key(-6);
		key(-6);
		assertEquals(0, g.hero.equipCounts[0][2]);
		assertEquals(strength + 1 + view.accessSlot(view.miscData, 0, 6, 0, null, false), g.ally.stats[7]);
		assertEquals(13, BattleMenu.cursorIndex);
		assertEquals(1, page.menuMode);
	}

	@Test
	public void pointsRunOutAndTheResetCosts10000GoldToReturnThem() throws Exception {
		petPage(1);
		GameState g = view.hero;
		key(-2);
		key(-6);
		int strength = g.ally.stats[7];
		key(-6);
		assertEquals(strength, g.ally.stats[7]);
		int gold = g.hero.gold;
		key(48);
		assertTrue(shown.contains("金钱不足"));
		assertEquals(gold, g.hero.gold);
		assertEquals(strength, g.ally.stats[7]);
		g.hero.gold = 12000;
		key(48);
		assertEquals(2000, g.hero.gold);
		assertEquals(strength - 1, g.ally.stats[7]);
		assertEquals(1, g.hero.buttonCount);
	}

	@Test
	public void shopBuysForItsPriceAndBuysBackForATenth() throws Exception {
		BattleScene hero = newGame().hero;
		PetChallengeScreen shop = npcScreen(8);
		assertEquals(0, shop.menuMode);
		int gold = hero.gold;
		int bag = held(hero);
		key(-6);
		int price = shop.getStatusValue(shop.menuItems[0], 0);
		key(-6);
		if (shop.pageFlag == 1) {
			key(-6);
		}
		assertEquals(gold - price, hero.gold);
		assertEquals(bag + 1, held(hero));
		key(-7);
		assertEquals(4, view.hero.bitField(0, 0, false));
		shop = npcScreen();
		key(-2);
		key(-6);
		int sale = shop.getStatusValue(shop.menuItems[0], 0) / 10;
		key(-6);
		if (shop.pageFlag == 2) {
			key(-6);
		}
		assertEquals(gold - price + sale, hero.gold);
		assertEquals(bag, held(hero));
	}

	@Test
	public void shopRefusesWhatTheGoldDoesNotCover() throws Exception {
		BattleScene hero = newGame().hero;
		PetChallengeScreen shop = npcScreen(8);
		int bag = held(hero);
		key(-6);
		hero.gold = shop.getStatusValue(shop.menuItems[0], 0) - 1;
		key(-6);
		if (shop.pageFlag == 1) {
			key(-6);
		}
		assertTrue(shown.contains(view.hero.localStrings[85]));
		assertEquals(shop.getStatusValue(shop.menuItems[0], 0) - 1, hero.gold);
		assertEquals(bag, held(hero));
	}

	@Test
	public void petArenaTakesTheFeeFightsAndSettles() throws Exception {
		// from a new game: the pet has the life and strength of its row from the start
		BattleScene hero = newGame().hero;
		PetChallengeScreen arena = npcScreen(10);
		int gold = hero.gold;
		key(-6);
		assertEquals(6, arena.menuMode);
		assertEquals(gold - arena.itemPrices[0], hero.gold);
		assertTrue(view.hero.floatTexts.elementAt(0).toString().contains("攻击"));
		boolean lost = view.hero.floatTexts.elementAt(view.hero.floatTexts.size() - 2).equals("宠物挑战失败");
		assertTrue(lost || view.hero.floatTexts.elementAt(view.hero.floatTexts.size() - 2).equals("宠物挑战成功。"));
		// the right soft key skips the rest of the log and settles
		key(-7);
		assertEquals(lost, shown.contains("挑战失败，请继续努力"));
		assertEquals(!lost, shown.get(shown.size() - 1).startsWith("挑战成功"));
		assertEquals(5, arena.menuMode);
	}

	@Test
	public void confirmOnTheWholeLogSettlesAndStartsNoSecondChallenge() throws Exception {
		BattleScene hero = newGame().hero;
		PetChallengeScreen arena = npcScreen(10);
		int gold = hero.gold;
		key(-6);
		for (int i = 0; i < 2000 && !arena.rewardPending; i++) {
			frames(1);
		}
		key(-6);
		// settled: back on the list, the log not started again
		assertEquals(5, arena.menuMode);
		assertTrue(hero.gold >= gold - arena.itemPrices[0]);
	}

	@Test
	public void aRefinedCapWornFromTheBagAddsItsRefineAndASwapTakesItOff() throws Exception {
		BattleScene hero = newGame().hero;
		// two of the merchant's first piece, the cap (armour 1, column 13 1)
		npcScreen(8);
		key(-6);
		key(-6);
		key(-6);
		key(-7);
		// 物品: the caps' slot (the third), its grid, the first cap refined to +1, then worn
		openTab(1);
		key(-6);
		key(51);
		key(51);
		key(48);
		key(55);
		int defence = hero.stats[12];
		key(-6);
		key(-6);
		assertEquals(defence + 1 + 5, hero.stats[12]);
		// the plain cap worn over it takes off the +1 cap's armour and refine
		key(-6);
		key(-6);
		assertEquals(defence + 1, hero.stats[12]);
		assertEquals(1, ((short[]) hero.itemList.elementAt(0))[8]);
	}

	@Test
	public void petArenaRefusesAChallengeTheGoldDoesNotCover() throws Exception {
		BattleScene hero = newGame().hero;
		PetChallengeScreen arena = npcScreen(10);
		assertEquals(5, arena.menuMode);
		hero.gold = arena.itemPrices[0] - 1;
		key(-6);
		assertTrue(shown.contains(view.hero.localStrings[85]));
		assertEquals(5, arena.menuMode);
		assertEquals(arena.itemPrices[0] - 1, hero.gold);
	}
}
