package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs from play: the menu and its tabs, attribute training, skills, equipment and
 * refining, the upgrade panel and the warehouse.
 */
public class MenuJobsTest extends GameTestBase {

	private volatile boolean answering;
	/** First line of each modal message the game showed. */
	private final List<String> shown = new ArrayList<String>();

	/**
	 * Answers every modal MessageDialog from a second thread (its prompts spin on the game's
	 * thread): a 是否 prompt with -5 ("yes"), a message with -8, which the screens ignore should
	 * one press land after the message closed.
	 */
	private void answerDialogs() {
		answering = true;
		final Thread game = Thread.currentThread();
		Thread t = new Thread() {
			public void run() {
				String[] answered = null;
				while (answering) {
					String[] lines = MessageDialog.lines;
					if (lines != null && lines.length > 0 && inDialog(game)) {
						if (lines != answered) {
							synchronized (shown) {
								shown.add(lines[0]);
							}
							answered = lines;
						}
						// only while that same message is still up, so no press outlives it
						if (MessageDialog.lines == lines) {
							view.onCodeEvent(lines[0].startsWith("是否") ? -5 : -8);
						}
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static boolean inDialog(Thread game) {
		for (StackTraceElement e : game.getStackTrace()) {
			if (e.getClassName().equals(MessageDialog.class.getName()) && e.getMethodName().equals("show")) {
				return true;
			}
		}
		return false;
	}

	@After
	public void stopAnswering() {
		answering = false;
	}

	private boolean saw(String text) {
		synchronized (shown) {
			for (String s : shown) {
				if (s.contains(text)) {
					return true;
				}
			}
			return false;
		}
	}

	/** New game, then the menu soft key in play. */
	private GameState openMenu() throws Exception {
		GameState world = newGame();
		answerDialogs();
		key(-6);
		return world;
	}

	private BattleMenu screen(GameState world) {
		return (BattleMenu) world.activeScreens.elementAt(0);
	}

	/** Paints frames (the screens' effect animations advance in paint) while the flag holds. */
	private void paintWhile(BattleMenu menu, int pageFlag) throws Exception {
		for (int i = 0; i < 100 && menu.pageFlag == pageFlag; i++) {
			view.repaint();
			frames(1);
		}
	}

	/** Walks down to the warehouse keeper, left of row 5, and talks: he opens the warehouse. */
	private ForgeMenu openWarehouse(GameState world) throws Exception {
		walk(-2, 2, 5);
		faceAndFire(-3);
		return (ForgeMenu) screen(world);
	}

	/** The first equipment row of kind 1 (the first slot). */
	private int weapon() {
		int id = 0;
		while (column(id, 1) != 1) {
			id++;
		}
		return id;
	}

	private int column(int id, int col) {
		return view.accessSlot(view.itemData, id, col, 0, null, false);
	}

	/** A weapon in the bag, as a drop gives it. */
	private void pickUpWeapon(BattleScene hero) {
		hero.grantReward(weapon(), 0, 1, false);
	}

	/** From the menu: equipment tab, slots on, the bag grid, options, equip the first piece. */
	private void equipFirstPiece() throws Exception {
		key(-4);
		key(-6);
		key(48);
		key(-6);
		key(-6);
	}

	@Test
	public void menuOpensFromPlaySwitchesTabsAndCloses() throws Exception {
		GameState world = openMenu();
		assertEquals(6, world.bitField(0, 0, false));
		assertTrue(screen(world) instanceof AttributeTrainingMenu);
		key(-4);
		assertEquals(7, world.bitField(0, 0, false));
		assertTrue(screen(world) instanceof ForgeScreen);
		// a tap on the 强化 tab of the strip
		tap(210, 30);
		assertEquals(9, world.bitField(0, 0, false));
		assertTrue(screen(world) instanceof UpgradePanel);
		key(-7);
		assertEquals(4, world.bitField(0, 0, false));
		assertEquals(-1, BattleMenu.cursorIndex);
		assertEquals(0, world.activeScreens.size());
	}

	@Test
	public void attributeTrainingPaysGoldAndAcceptsOrDiscardsTheRoll() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		AttributeTrainingMenu menu = (AttributeTrainingMenu) screen(world);
		short str = hero.stats[7];
		int life = hero.hp[1];
		key(49);
		assertEquals(1000 - 50, hero.gold);
		key(51);
		assertEquals(str, hero.stats[7]);
		key(49);
		assertEquals(1000 - 100, hero.gold);
		int[] roll = menu.randOffsets.clone();
		key(49);
		assertEquals(str + roll[0], hero.stats[7]);
		assertEquals(life + roll[2] * 10, hero.hp[1]);
		assertEquals(roll[3], hero.buttonYs[3]);
	}

	@Test
	public void attributeTrainingIsRefusedWhenShortOrMaxed() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		AttributeTrainingMenu menu = (AttributeTrainingMenu) screen(world);
		hero.gold = 49;
		key(49);
		assertEquals(49, hero.gold);
		assertEquals(0, menu.pageFlag);
		assertTrue(saw("金钱不足"));
		view.dialogHeight = 1;
		key(51);
		assertEquals(1, view.dialogHeight);
		assertTrue(saw("钻石不足"));
		hero.gold = 1000;
		for (int i = 0; i < 4; i++) {
			hero.buttonYs[i] = (short) (menu.getMaxHp() - hero.buttonXs[i]);
		}
		key(49);
		assertEquals(1000, hero.gold);
		assertEquals(0, menu.pageFlag);
		assertTrue(saw("当前所有属性已经修炼到最高"));
	}

	@Test
	public void trainingRollsKeepEachAttributeBetweenZeroAndTheCap() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		AttributeTrainingMenu menu = (AttributeTrainingMenu) screen(world);
		hero.gold = 100000;
		hero.buttonYs[0] = (short) (menu.getMaxHp() - hero.buttonXs[0]);
		for (int i = 0; i < 15; i++) {
			key(49);
			assertTrue(menu.randOffsets[0] <= 0);
			assertTrue(menu.randOffsets[1] >= 0);
			key(51);
		}
	}

	@Test
	public void equippingFromTheBagFillsTheSlotAndAddsItsStats() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		short strength = hero.stats[5];
		short armour = hero.stats[12];
		int life = hero.hp[1];
		pickUpWeapon(hero);
		equipFirstPiece();
		int id = weapon();
		assertEquals(id + 1, hero.stats[15]);
		assertEquals(0, hero.itemList.size());
		// stat mask 1: column 3 adds to strength and life; column 7 is armour
		assertEquals(strength + column(id, 3), hero.stats[5]);
		assertEquals(armour + column(id, 7), hero.stats[12]);
		assertEquals(life + column(id, 3), hero.hp[1]);
		String[] name = {""};
		view.accessSlot(view.itemData, id, 0, 0, name, false);
		assertTrue(saw(world.localStrings[102] + GameView.splitLines(name[0], '/')[0]));
	}

	@Test
	public void equippingOverAWornPieceSendsItBackWithoutDoublingStats() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		short strength = hero.stats[5];
		int life = hero.hp[1];
		pickUpWeapon(hero);
		equipFirstPiece();
		pickUpWeapon(hero);
		key(-6);
		key(-6);
		int id = weapon();
		assertEquals(id + 1, hero.stats[15]);
		assertEquals(1, hero.itemList.size());
		assertEquals(strength + column(id, 3), hero.stats[5]);
		assertEquals(life + column(id, 3), hero.hp[1]);
	}

	@Test
	public void refiningCostsGoldRaisesTheLevelAndIsRefusedWhenShort() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		pickUpWeapon(hero);
		key(-4);
		key(-6);
		key(48);
		// refine price: column 23 * 10 + 100; level 0 always succeeds
		int price = column(weapon(), 23) * 10 + 100;
		key(55);
		assertEquals(1000 - price, hero.gold);
		assertEquals(1, ((short[]) hero.itemList.elementAt(0))[8]);
		assertTrue(saw("精炼成功"));
		hero.gold = price - 1;
		key(55);
		assertEquals(price - 1, hero.gold);
		assertEquals(1, ((short[]) hero.itemList.elementAt(0))[8]);
		assertTrue(saw("金钱不足"));
	}

	/** A tap on the skill tree, with no key left over from the last message. */
	private void tapTree(short[] at) throws Exception {
		frames(1);
		view.resetInput();
		tap(at[0], at[1]);
	}

	/** The tree's upgrade (part 15) and key (part 16) buttons, below the skill cells above them. */
	private short[] skillButton(int part) {
		short[] p = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 2, part);
		return new short[]{p[0], (short) (p[1] + 20)};
	}

	/** Cell n of the tree (part 4 + n). */
	private short[] skillCell(int n) {
		return view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 2, 4 + n);
	}

	private SkillPanel openSkillTree(GameState world) throws Exception {
		key(-4);
		key(-4);
		key(-6);
		return (SkillPanel) screen(world);
	}

	@Test
	public void aSkillPointRaisesASkillThatThenGoesOnAQuickKey() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		// the class's first skill, open and known at level 1 from the start; one point (a level
		// gained)
		hero.stepCount = 1;
		SkillPanel panel = openSkillTree(world);
		short[] up = skillButton(15);
		short[] assign = skillButton(16);
		tapTree(up);
		assertEquals(2, hero.skillLevels[0][1]);
		assertEquals(0, hero.stepCount);
		tapTree(assign);
		assertEquals(1, panel.pageFlag);
		key(-4);
		key(-4);
		key(-6);
		assertEquals(0, hero.skillSlots[2]);
		// one key a skill: the key it had before is emptied
		assertEquals(-1, hero.skillSlots[0]);
	}

	@Test
	public void skillUpgradeIsRefusedWhenLockedWithoutPointsOrAtTop() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		SkillPanel panel = openSkillTree(world);
		short[] up = skillButton(15);
		short[] assign = skillButton(16);
		hero.stepCount = 1;
		// the sixth skill stays shut (column 8)
		tapTree(skillCell(5));
		tapTree(up);
		assertEquals(0, hero.skillLevels[5][1]);
		assertTrue(saw("该技能尚未开启"));
		// the third is open, with no point in it yet: it can't go on a key
		tapTree(skillCell(2));
		tapTree(assign);
		assertEquals(0, panel.pageFlag);
		assertTrue(saw(world.localStrings[96]));
		hero.stepCount = 0;
		tapTree(up);
		assertEquals(0, hero.skillLevels[2][1]);
		assertTrue(saw(world.localStrings[93] + 1));
		// column 9: top level 5
		hero.skillLevels[2][1] = 5;
		hero.stepCount = 1;
		tapTree(up);
		assertEquals(5, hero.skillLevels[2][1]);
		assertEquals(1, hero.stepCount);
		assertTrue(saw(world.localStrings[94]));
	}

	@Test
	public void upgradeRollCostsGoldAndAcceptWritesTheTier() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		tap(210, 30);
		UpgradePanel panel = (UpgradePanel) screen(world);
		key(-6);
		key(55);
		assertEquals(1000 - 100, hero.gold);
		paintWhile(panel, 2);
		byte tier = panel.rolledTier;
		key(55);
		assertTrue(tier >= 1);
		assertEquals(tier, hero.skillLevels[21][1]);
	}

	@Test
	public void upgradeIsRefusedWhenShortAndAHigherRollCannotBeKept() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		tap(210, 30);
		UpgradePanel panel = (UpgradePanel) screen(world);
		key(-6);
		hero.gold = 99;
		view.dialogHeight = 4;
		key(55);
		assertEquals(99, hero.gold);
		assertEquals(0, panel.pageFlag);
		assertTrue(saw("金钱不足"));
		key(57);
		assertTrue(saw("钻石不足"));
		hero.gold = 1000;
		key(55);
		paintWhile(panel, 2);
		// every roll beats tier 0, so keeping the old tier is refused
		key(57);
		assertEquals(1, panel.pageFlag);
		assertEquals(0, hero.skillLevels[21][1]);
	}

	/**
	 * The forge tab, the list, category 2 (the first recipe's piece is of kind 3), and a tap on
	 * the first cell, which loads that recipe's costs.
	 */
	private ForgeScreen2 openFirstRecipe(GameState world) throws Exception {
		tap(270, 30);
		ForgeScreen2 forge = (ForgeScreen2) screen(world);
		key(-6);
		key(51);
		key(51);
		short[] grid = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 4, 11);
		tap(grid[0] + 30, grid[1] + 10);
		return forge;
	}

	@Test
	public void composingPaysGoldTakesTheMaterialsAndGivesThePiece() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		ForgeScreen2 forge = openFirstRecipe(world);
		int potions = hero.itemCounts[0][2];
		key(55);
		paintWhile(forge, 3);
		frames(3);
		// recipe 0: 100 gold at 100 %, two of potion row 0, gives equipment row 2
		assertEquals(1000 - 100, hero.gold);
		assertEquals(potions - 2, hero.itemCounts[0][2]);
		assertEquals(1, hero.itemList.size());
		assertEquals(2, ((short[]) hero.itemList.elementAt(0))[0]);
	}

	@Test
	public void composingIsRefusedWithoutGoldOrDiamonds() throws Exception {
		GameState world = openMenu();
		BattleScene hero = world.hero;
		ForgeScreen2 forge = openFirstRecipe(world);
		int potions = hero.itemCounts[0][2];
		hero.gold = 99;
		view.dialogHeight = 0;
		key(55);
		assertEquals(0, forge.pageFlag);
		assertTrue(saw("金钱不足"));
		key(57);
		assertEquals(0, forge.pageFlag);
		assertTrue(saw("钻石不足"));
		assertEquals(99, hero.gold);
		assertEquals(potions, hero.itemCounts[0][2]);
		assertEquals(0, hero.itemList.size());
	}

	@Test
	public void warehouseStoresAPieceAndGivesItBack() throws Exception {
		GameState world = newGame();
		answerDialogs();
		BattleScene hero = world.hero;
		pickUpWeapon(hero);
		openWarehouse(world);
		key(-6);
		key(-6);
		key(-6);
		assertEquals(0, hero.itemList.size());
		assertEquals(1, hero.equipList.size());
		key(-7);
		key(-2);
		key(-6);
		key(-6);
		key(-6);
		assertEquals(1, hero.itemList.size());
		assertEquals(0, hero.equipList.size());
	}

	@Test
	public void warehouseRowsCostDoubleAndAFullStoreRefuses() throws Exception {
		GameState world = newGame();
		answerDialogs();
		BattleScene hero = world.hero;
		pickUpWeapon(hero);
		ForgeMenu menu = openWarehouse(world);
		assertEquals(15, menu.listLength2);
		key(48);
		assertEquals(0, hero.gold);
		assertEquals(20, menu.listLength2);
		hero.gold = 1999;
		key(48);
		assertEquals(1999, hero.gold);
		assertEquals(20, menu.listLength2);
		for (int i = 0; i < 20; i++) {
			hero.equipList.addElement(new short[]{1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1});
		}
		key(-6);
		key(-6);
		key(-6);
		assertTrue(saw("仓库已满不能存放"));
		assertEquals(1, hero.itemList.size());
		assertEquals(20, hero.equipList.size());
	}
}
