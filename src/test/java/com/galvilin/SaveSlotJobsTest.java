package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.ui.storage.SaveStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Save, continue and delete: the slot records "game<n>" and the slot names in the settings record. */
public class SaveSlotJobsTest extends MenuJobsTestBase {

	private static byte[] slotRecord(int slot) throws Exception {
		return SaveStore.open("game" + slot, true).getRecord(1);
	}

	/** A new game in slot 1, played until the autosave (every 51 frames of play) has written it. */
	private GameState playUntilAutosave() throws Exception {
		GameState world = newGame();
		for (int i = 0; i < 60 && slotRecord(1) == null; i++) {
			frames(1);
		}
		return world;
	}

	@Test
	public void autosaveInPlayWritesSlotOneAndNamesIt() throws Exception {
		GameState world = playUntilAutosave();
		assertNotNull(slotRecord(1));
		assertEquals(world.localStrings[82], SaveSlotMenu.slotNames[0]);
		assertEquals(world.levelId, world.slotB[0]);
	}

	@Test
	public void saveOnPageZeroOfTheInGameSettingsWritesTheSlot() throws Exception {
		GameState world = newGame();
		SaveStore.delete("game1");
		openSettings();
		key(-6);
		List<String> shown = answering(() -> key(-6), -6);
		assertEquals(Arrays.asList(view.getLine(view.stringTable[4], 4)), shown);
		assertNotNull(slotRecord(1));
		assertEquals(world.localStrings[82], SaveSlotMenu.slotNames[0]);
	}

	/** Title START, then the first slot: the game saved there, in play. */
	private GameState continueFirstSlot() throws Exception {
		tap(100, 410);
		tap(140, 250);
		frames(3);
		assertEquals(101, GameView.gameState);
		assertEquals(4, view.hero.bitField(0, 0, false));
		return view.hero;
	}

	@Test
	public void continueLoadsTheSavedMapAndHero() throws Exception {
		GameState world = playUntilAutosave();
		world.hero.gold = 4321;
		world.hero.state[0] += 1;
		assertTrue(view.enterMap(false));
		int level = world.levelId;
		short x = world.hero.state[0];
		short y = world.hero.state[1];
		restart();
		world = continueFirstSlot();
		assertEquals(level, world.levelId);
		assertEquals(4321, world.hero.gold);
		assertEquals(x, world.hero.state[0]);
		assertEquals(y, world.hero.state[1]);
	}

	/** Where the in-game settings' page list (layout 7, parts 2 and 3) has row (0 SAVE .. 3 TITLE). */
	private int[] settingsRow(SettingsScreen screen, int row) {
		short[] a = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 7, 2);
		short[] b = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 7, 3);
		return new int[]{(a[0] + b[0]) / 2, a[1] + 4 + row * screen.gridParams[2] + screen.gridParams[2] / 2};
	}

	@Test
	public void titleFromTheSettingsThenTheSavedSlotLoadsWhereItWasSaved() throws Exception {
		GameState world = playUntilAutosave();
		int level = world.levelId;
		int difficulty = world.difficulty;
		short x = world.hero.state[0];
		SettingsScreen settings = openSettings();
		key(-6);
		// TITLE: the first tap picks the page, a tap on the picked page asks
		int[] title = settingsRow(settings, 3);
		List<String> shown = answering(() -> {
			tap(title[0], title[1]);
			tap(title[0], title[1]);
		}, -6);
		assertEquals(Arrays.asList(view.calcPageOffset(6, -1)), shown);
		assertEquals(100, GameView.gameState);
		assertEquals(-1, BattleMenu.cursorIndex);
		world = continueFirstSlot();
		assertEquals(level, world.levelId);
		assertEquals(difficulty, world.difficulty);
		assertEquals(x, world.hero.state[0]);
	}

	@Test
	public void deleteMarksTheSlotEmptyAndSavesThat() throws Exception {
		GameState world = playUntilAutosave();
		restart();
		tap(100, 410);
		List<String> shown = answering(() -> tap(140, 445), -6);
		assertEquals(Arrays.asList("是否删除存档？"), shown);
		assertEquals(world.localStrings[81], SaveSlotMenu.slotNames[0]);
		SaveSlotMenu.slotNames[0] = null;
		new SaveSlotMenu(view.hero).loadSettings();
		assertEquals(world.localStrings[81], SaveSlotMenu.slotNames[0]);
		// the slot now starts a new game: the class choice opens
		tap(140, 250);
		assertEquals(120, GameView.gameState);
		assertEquals(1, view.subMenu);
	}
}
