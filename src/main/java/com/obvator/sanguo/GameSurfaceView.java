/*
 * Provides the drawing surface and routes input to the GameThread it creates in its constructor
 * with a TextHandler. Touches go to the thread's handleTouch, focus loss pauses it and focus gain
 * resumes it, and keyboard text goes through CappedInputConnection. The thread is started on a
 * surfaceChanged while loaderThread is null, after it gets the screen size; later surface changes
 * resume it instead.
 */
package com.obvator.sanguo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	TextView statusText;
	public GameThread gameThread;

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		gameThread = new GameThread(holder, context, new TextHandler(this));
		// Focus in touch mode lets the view keep key and input-method events after it is touched.
		setFocusable(true); // make sure we get key events
		setFocusableInTouchMode(true);
	}

	public GameThread getGameThread() {
		return gameThread;
	}

	/**
	 * Every input connection is capped, so keyboard text lands in PvpController.statusText.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfoTextBox) {
		return new CappedInputConnection(GameSurfaceView.this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gameThread.handleTouch(event);
	}

	/**
	 * Pauses game on lost focus, resumes it on regained focus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus)
			gameThread.pause();
		else
			gameThread.resumeGame();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v(getClass().getName(), "surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(getClass().getName(), "surfaceDestroyed");
	}

	/**
	 * A Thread throws IllegalThreadStateException if started twice, so start runs only while
	 * loaderThread is null and later calls take the resume branch; the screen size is set before
	 * the first start.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v(getClass().getName(), "surfaceChanged()");
		gameThread.setEnabled(true);
		if (gameThread.loaderThread != null) {
			Log.v(getClass().getName(), "unpause gameThread");
			gameThread.resumeGame();
		} else {
			Log.v(getClass().getName(), "start gameThread");
			gameThread.setScreenSize(width, height);
			gameThread.start();
		}
	}
}
