package com.obvator.sanguo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.obvator.sanguoruolian_mm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start command, left out of the test run: Robolectric as the Android host of GameActivity,
 * with an 800x480 screen. The steps of -Dstart ("wait MS", "tap X Y", "key CODE", "shot NAME",
 * "yes", "no", "type TEXT", comma-separated) are delivered in order; each shot saves the game's
 * back buffer as target/shots/NAME.png. yes and no press the positive or negative button of the
 * latest Android dialog, type puts TEXT into its text field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartGame.Screen.class)
public class StartGame {

	/** The surface of a real screen: its holder hands out a canvas to draw on. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Creates, starts and resumes GameActivity and gives its view the 800x480 surface. */
	public static GameActivity start() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		GameSurfaceView view = activity.findViewById(R.id.gameview);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		return activity;
	}

	/** Runs what the game has posted to the main looper, and so on for ms more. */
	public static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		shadowOf(Looper.getMainLooper()).idle();
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void play() throws Exception {
		GameActivity activity = start();
		GameSurfaceView view = activity.findViewById(R.id.gameview);
		for (String step : System.getProperty("start", "wait 5000, shot start").split(",")) {
			String[] word = step.trim().split("\\s+");
			System.out.println("step: " + step.trim());
			if (word[0].equals("wait")) {
				run(Long.parseLong(word[1]));
			} else if (word[0].equals("tap")) {
				long time = SystemClock.uptimeMillis();
				float x = Float.parseFloat(word[1]), y = Float.parseFloat(word[2]);
				view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
				run(100);
				view.onTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
			} else if (word[0].equals("key")) {
				int code = Integer.parseInt(word[1]);
				activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			} else if (word[0].equals("shot")) {
				File file = new File("target/shots/" + word[1] + ".png");
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					// the game thread draws under the holder's lock
					synchronized (view.getHolder()) {
						view.getGameThread().backBuffer.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				}
				System.out.println("saved " + file.getAbsolutePath());
			} else if (word[0].equals("yes") || word[0].equals("no")) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				dialog.getButton(word[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				run(0);
			} else if (word[0].equals("type")) {
				EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
				field.setText(step.trim().substring(4).trim());
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
	}
}
