package com.galvilin;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvator.sanguo.GameThread;

/** Play input for the world tests: touches through GameThread.handleTouch, held keys, answered prompts. */
public abstract class WorldPlayBase extends GameTestBase {

	/** A touch as the surface view hands it to the game thread. */
	protected void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		GameThread.instance.handleTouch(event);
		event.recycle();
	}

	/** A finger on a HUD button: down for two frames, then up. */
	protected void pressHud(int x, int y) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	/** Holds a key for n frames, then lets it go. */
	protected void hold(int code, int n) throws Exception {
		view.onCodeEvent(code);
		frames(n);
		view.onRepeat(code);
		frames(2);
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
