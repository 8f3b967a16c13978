package com.galvilin;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvator.sanguo.GameThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Play input for the world tests: touches through GameThread.handleTouch, held keys, answered prompts. */
public abstract class WorldPlayBase extends GameTestBase {

	interface Step {
		void run() throws Exception;
	}

	/** A touch as the surface view hands it to the game thread. */
	protected void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		GameThread.instance.handleTouch(event);
		event.recycle();
	}

	/** Holds a key for n frames, then lets it go. */
	protected void hold(int code, int n) throws Exception {
		view.onCodeEvent(code);
		frames(n);
		view.onRepeat(code);
		frames(2);
	}

	/**
	 * Runs step on this thread while a second thread answers every modal prompt it opens with
	 * key code; returns the prompts' texts. The answering thread gives up after 20 s.
	 */
	protected List<String> answering(final int code, Step step) throws Exception {
		final List<String> texts = new CopyOnWriteArrayList<String>();
		final boolean[] done = { false };
		Thread answer = new Thread() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + 20000;
				String[] seen = null;
				while (!done[0] && System.currentTimeMillis() < end) {
					String[] lines = MessageDialog.lines;
					if (lines != null) {
						if (lines != seen) {
							texts.add(String.join("", lines));
							seen = lines;
						}
						view.onCodeEvent(code);
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		answer.start();
		try {
			step.run();
		} finally {
			done[0] = true;
			answer.join();
			view.resetInput();
		}
		return texts;
	}

	/** The unit the wave script put on map 0. */
	protected Unit monster(GameState world) {
		return (Unit) world.unitList.elementAt(0);
	}

	/** Walks the hero with the d-pad to the monster's row, then up to its left side. */
	protected void walkToMonster(GameState world) throws Exception {
		Unit monster = monster(world);
		for (int i = 0; i < 60 && world.hero.stats[1] < monster.stats[1]; i++) {
			hold(-2, 1);
		}
		for (int i = 0; i < 60 && world.hero.stats[0] < monster.stats[0] - 70; i++) {
			hold(-4, 1);
		}
	}
}
