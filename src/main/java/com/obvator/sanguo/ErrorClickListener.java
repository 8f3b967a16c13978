/*
 * Dialog button handler that forwards code -999 to the activity through sendMessageWhat, whichever
 * button is pressed.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class ErrorClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	ErrorClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.sendMessageWhat(-999);
	}
}
