/*
 * Shows the given error text as a long toast on the activity; GamePacketListener posts it to the
 * UI thread when a packet arrives without a payload.
 */
package com.obvator.sanguo;

import android.widget.Toast;

class MessageToast  implements Runnable {

	private final String errorDesc;
	final GamePacketListener listener;
	MessageToast(GamePacketListener listener, String errorDesc) {
		this.listener = listener;
		this.errorDesc = errorDesc;
	}

	@Override
	public void run() {

		Toast.makeText(GameActivity.instance, errorDesc,
				Toast.LENGTH_LONG).show();

	}
}
