/*
 * Shows a long toast on the activity saying the game server has disconnected; GamePacketListener
 * posts it to the UI thread.
 */
package com.obvator.sanguo;

import android.widget.Toast;

class DisconnectToast implements Runnable {

	final GamePacketListener listener;
	DisconnectToast(GamePacketListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {

		Toast.makeText(GameActivity.instance, "游戏服务器已经断开",
				Toast.LENGTH_LONG).show();

	}
}
