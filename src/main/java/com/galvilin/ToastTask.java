/*
 * Runnable that shows its message as an Android toast on the GameActivity singleton; the duration
 * argument 1 is Toast.LENGTH_LONG.
 */
package com.galvilin;

import android.widget.Toast;

import com.obvator.sanguo.GameActivity;

class ToastTask implements Runnable {
	ToastTask(String message) {
		this.message = message;
	}

	private final String message;

	@Override
	public void run() {
		Toast.makeText(GameActivity.getInstance(), message, 1).show();
	}
}
