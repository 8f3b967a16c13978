package com.galvilin;

import com.obvator.sanguo.GameThread;
import com.obvator.sanguo.StartGame;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as the start command does and waits for the title. The main loop then ends,
 * and a test plays frames itself: the loop's own updateInput and updateScreen, with input through
 * onPress/onRelease and onCodeEvent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartGame.Screen.class)
public abstract class GameTestBase {

	protected GameView view;

	protected interface Step {
		void run() throws Exception;
	}

	@Before
	public void startGame() throws Exception {
		// what a new process starts with: the statics of the last test's game go
		Field dialog = MessageDialog.class.getDeclaredField("instance");
		dialog.setAccessible(true);
		dialog.set(null, null);
		BattleMenu.cursorIndex = -1;
		BattleMenu.scrollOffset = 0;
		BattleMenu.turnPhase = 0;
		GameView.gameState = 0;
		GameThread.paused = false;
		StartGame.start();
		for (int i = 0; i < 300 && (GameThread.instance.game == null || GameView.gameState != 100); i++) {
			StartGame.run(50);
		}
		view = GameThread.instance.game;
		stopGame();
	}

	/** Ends the main loop of this test's game. */
	protected void stopGame() throws Exception {
		Field exit = GameView.class.getDeclaredField("exitRequested");
		exit.setAccessible(true);
		exit.set(view, true);
		Field loader = GameThread.class.getDeclaredField("loaderThread");
		loader.setAccessible(true);
		((Thread) loader.get(GameThread.instance)).join(5000);
	}

	/** One frame of the main loop, then what the game posted to the main thread. */
	protected void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			view.updateInput();
			view.updateScreen();
			StartGame.run(0);
		}
	}

	protected void tap(int x, int y) throws Exception {
		view.onPress(x, y);
		frames(1);
		view.onRelease(x, y);
		frames(2);
	}

	protected void key(int code) throws Exception {
		view.onCodeEvent(code);
		frames(1);
		view.onRepeat(code);
		frames(2);
	}

	/** Title START, the first slot, OK for the first class, then frames until play (sub-state 4). */
	protected GameState newGame() throws Exception {
		tap(100, 410);
		tap(140, 250);
		tap(400, 425);
		for (int i = 0; i < 400 && (GameView.gameState != 101 || view.hero.bitField(0, 0, false) != 4); i++) {
			frames(1);
		}
		return view.hero;
	}

	/** Holds a d-pad key (-1 up, -2 down, -3 left, -4 right) until the hero stands on (x, y). */
	protected void walk(int code, int x, int y) throws Exception {
		BattleScene hero = view.hero.hero;
		for (int i = 0; i < 200 && (hero.state[0] != x || hero.state[1] != y); i++) {
			view.onCodeEvent(code);
			frames(1);
		}
		frames(2);
	}

	/** Turns the hero with the d-pad against the unit next to him, then presses fire. */
	protected void faceAndFire(int code) throws Exception {
		for (int i = 0; i < 25; i++) {
			view.onCodeEvent(code);
			frames(1);
		}
		frames(2);
		key(-5);
		frames(5);
	}

	/**
	 * Map 0's people on row 1 (chief x 6, merchant 8, pet trainer 10): along the hero's row 2 and
	 * up against the one at x.
	 */
	protected void talkOnRow1(int x) throws Exception {
		walk(-4, x, 2);
		faceAndFire(-1);
	}

	/**
	 * The guard at the story purchase, in the lower left corner at (1, 10): down to the wall,
	 * left against him, and fire; the billing answer is let through.
	 */
	protected void talkToTheGuard() throws Exception {
		walk(-2, 2, 10);
		faceAndFire(-3);
		StartGame.run(100);
		frames(5);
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
}
