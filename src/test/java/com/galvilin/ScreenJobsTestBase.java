package com.galvilin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obvator.sanguo.GameThread;
import com.obvator.sanguo.StartGame;

import game.ui.graphics.CanvasPainter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Game tests of the menu screens. Each frame is the loop's own updateInput, updateScreen and paint,
 * played on a second thread: a modal prompt spins on that thread, and the test thread answers it
 * with answer (-6 confirms) and keeps its text in shown. A frame that does not end in 20 s fails,
 * and so does one that throws, or whose paint throws (GameView.paint catches and prints that).
 */
public abstract class ScreenJobsTestBase extends GameTestBase {

	protected final List<String> shown = new ArrayList<String>();
	protected int answer = -6;
	private final PrintStream err = System.err;
	private Thread frame;
	private Throwable failure;
	/** What the frames paint. */
	protected final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	private final CanvasPainter painter = new CanvasPainter(new Canvas(screen));

	/** Paint faults that GameView.paint catches and prints fail the frame. */
	@Before
	public void watchErr() throws Exception {
		System.setErr(new PrintStream(err) {
			@Override
			public void println(Object x) {
				if (Thread.currentThread() == frame && x instanceof Throwable) {
					for (StackTraceElement e : ((Throwable) x).getStackTrace()) {
						if (e.getClassName().equals(GameView.class.getName()) && e.getMethodName().equals("paint")) {
							failure = (Throwable) x;
						}
					}
				}
				super.println(x);
			}
		});
	}

	@After
	public void oldErr() {
		System.setErr(err);
	}

	@Override
	protected void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame = new Thread() {
				@Override
				public void run() {
					try {
						view.updateInput();
						view.updateScreen();
						view.paint(painter);
					} catch (Throwable e) {
						failure = e;
					}
				}
			};
			frame.start();
			long end = System.currentTimeMillis() + 20000;
			String[] last = null;
			while (frame.isAlive() && System.currentTimeMillis() < end) {
				String[] lines = MessageDialog.lines;
				if (lines != null) {
					if (lines != last) {
						shown.add(String.join("", lines));
						last = lines;
					}
					view.onCodeEvent(answer);
				}
				frame.join(10);
			}
			if (frame.isAlive()) {
				throw new AssertionError("a frame did not end; prompts: " + shown);
			}
			if (failure != null) {
				throw new AssertionError(failure);
			}
			view.resetInput();
			StartGame.run(0);
		}
	}

	/** Event-script entry: condition 12, opcode, operand. */
	static int word(int opcode, int operand) {
		return 12 << 28 | opcode << 20 | operand;
	}

	/** Runs the entries as the map's script 1, the way a level's scripts are queued and run. */
	protected void runScript(int... words) throws Exception {
		GameState g = view.hero;
		g.mapLayerA[1] = words;
		g.messageQueue.addElement(new EventScriptRunner(1, 12, 0, null));
		view.exitTarget = 4;
		g.bitField(0, 19, true);
		frames(3);
	}

	/** A finger on the screen, as Android hands it to the game thread (the HUD buttons). */
	protected void touch(short[] at) throws Exception {
		long t = SystemClock.uptimeMillis();
		GameThread.instance.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		frames(1);
		GameThread.instance.handleTouch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		frames(2);
	}

	/**
	 * A quick tap on part of the panel layout: down and up before the next frame, so the screen
	 * reads it once (a touch held over frames is read on each of them).
	 */
	protected void tapPart(int layout, int part) throws Exception {
		short[] p = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, layout, part);
		view.onPress(p[0], p[1]);
		view.onRelease(p[0], p[1]);
		frames(2);
	}

	/** In play: the menu key, then tab of the menu's tab strip. */
	protected BattleMenu openTab(int tab) throws Exception {
		key(-6);
		int w = (GameView.viewWidth - 140) / BattleMenu.tabIds.length;
		tap(tab * w + w / 2, BattleMenu.tabHeight / 2);
		frames(1);
		return (BattleMenu) view.hero.activeScreens.elementAt(0);
	}
}
