package com.galvilin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Game tests that answer the game's modal prompts. A prompt spins on the thread that opened it, so
 * a second thread presses the answers while the test thread plays the step.
 */
public abstract class MenuJobsTestBase extends GameTestBase {

	/** Plays step; each prompt it opens is answered with the next code. Returns the prompts' texts. */
	protected List<String> answering(Step step, final int... codes) throws Exception {
		final List<String> texts = new ArrayList<String>();
		final Field pressed = GameView.class.getDeclaredField("pressedCode");
		pressed.setAccessible(true);
		Thread presser = new Thread() {
			@Override
			public void run() {
				try {
					String[] last = null;
					for (int code : codes) {
						long end = System.currentTimeMillis() + 20000;
						while ((MessageDialog.lines == null || MessageDialog.lines == last) && System.currentTimeMillis() < end) {
							Thread.sleep(10);
						}
						last = MessageDialog.lines;
						if (last == null) {
							return;
						}
						texts.add(String.join("", last));
						while (MessageDialog.lines == last) {
							// a prompt that takes no answer in time is cancelled, so no test hangs
							int answer = System.currentTimeMillis() < end ? code : -7;
							if (pressed.getInt(view) == 0) {
								view.onCodeEvent(answer);
							}
							if (MessageDialog.lines != last) {
								view.resetInput();
							}
							Thread.sleep(20);
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		presser.start();
		step.run();
		presser.join(25000);
		view.resetInput();
		return texts;
	}

	/** Ends this run of the game and starts it again, up to the title. What it saved stays. */
	protected void restart() throws Exception {
		startGame();
	}

	/** In play: the menu key, then the settings tab of the menu's tab strip (SettingsScreen, sub-state 13). */
	protected SettingsScreen openSettings() throws Exception {
		key(-6);
		int w = (GameView.viewWidth - 140) / BattleMenu.tabIds.length;
		tap(7 * w + w / 2, BattleMenu.tabHeight / 2);
		frames(2);
		return (SettingsScreen) view.hero.activeScreens.elementAt(0);
	}
}
