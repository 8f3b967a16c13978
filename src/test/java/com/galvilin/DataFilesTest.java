package com.galvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class DataFilesTest extends GameTestBase {

	@Test
	public void shippedFilesFillTheTablesTheGameReads() throws Exception {
		// res.png: the headers and the string table
		assertEquals(210, view.hero.waveTable.length);
		assertEquals("新手村", view.getLine(view.stringTable[7], 0));
		assertEquals("空", view.hero.localStrings[81]);
		assertEquals("空", SaveSlotMenu.slotNames[0]);

		GameState world = newGame();
		// resDataSets.bin: the hero template of the first class
		assertEquals(200, view.accessSlot(view.monsterData, 0, 2, 0, null, false));
		assertEquals(45, view.skillData.size() / 2 - 1);
		// resmap0.bin
		assertEquals("新手村", world.mapName);
		assertNotNull(view.tileRows);
	}
}
