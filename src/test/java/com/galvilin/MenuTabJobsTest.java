/*
 * Drives tabs of the in-play menu through ScreenJobsTestBase, whose frames answer each prompt with
 * confirm and keep its text in shown. One test accepts the chief's quest and finds it on the tasks
 * tab, one lifts gold to 5000 and opens tab 6 to collect the achievement, and one turns the
 * options page off. Each test starts its own new game.
 */
package com.galvilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class MenuTabJobsTest extends ScreenJobsTestBase {

	@Test
	public void theChiefTalksAndHisAcceptedQuestIsListedUnderTasks() throws Exception {
		GameState g = newGame();
		// the chief stands above the hero's row: his talk, then quest 0 offered; confirm accepts
		// it
		talkOnRow1(6);
		assertEquals(Arrays.asList("村外的山贼越来越多了。", "勇士，请帮我们打败他们！"), shown);
		// OK, drawn at the lower left
		tap(55, 452);
		frames(2);
		// The quest's counter goes from 0 to 1 only once OK is tapped.
		assertEquals(1, g.heroCounters[0][0]);
		TaskListPanel tasks = (TaskListPanel) openTab(5);
		assertEquals(11, g.bitField(0, 0, false));
		// Only the first line of string 18, split at '\n', is the task's name on the list.
		assertArrayEquals(new String[] {GameView.splitLines(view.stringTable[18], '\n')[0]}, tasks.taskNames);
		// BACK, drawn at the lower right, closes the menu; once taken, the chief only reminds
		tap(745, 452);
		frames(2);
		key(-5);
		frames(5);
		// The quest is already taken, so talking again shows only the reminder, and the counter
		// stays 1.
		assertEquals("打败五个山贼再来找我。", shown.get(shown.size() - 1));
		assertEquals(1, g.heroCounters[0][0]);
	}

	@Test
	public void fiveThousandGoldEarnsItsAchievementPoints() throws Exception {
		GameState g = newGame();
		// The grant is the gap to 5000, so gold lands on 5000 exactly: with 300 gold the grant is
		// 4700.
		g.hero.grantReward(5000 - g.hero.gold, 4, 0, true);
		openTab(6);
		assertEquals(12, g.bitField(0, 0, false));
		assertEquals(1, g.achieveDone[5]);
		// The points paid equal expTable at the same index, 5, as the finished achievement.
		assertEquals(g.expTable[5], g.rewardPoints);
	}

	@Test
	public void inGameOptionsPageTurnsTheEffectsOff() throws Exception {
		GameState g = newGame();
		SettingsScreen settings = (SettingsScreen) openTab(7);
		key(-6);
		short[] top = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 7, 2);
		short[] bottom = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, 7, 3);
		// x is midway between parts 2 and 3 of layout 7, and y is the middle of row 1: the top
		// plus 4, plus one and a half row heights.
		tap((top[0] + bottom[0]) / 2, top[1] + 4 + settings.gridParams[2] * 3 / 2);
		assertEquals(1, settings.pageIndex);
		key(-2);
		key(-3);
		assertEquals(0, view.volumeLevel);
		assertFalse(view.musicOn);
	}
}
