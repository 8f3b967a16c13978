/*
 * Dialog button handler that sets GameActivity's static paused flag on any press, whichever button
 * fired.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class AcknowledgeClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	AcknowledgeClickListener(GameActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		GameActivity.paused = true;
	}
}
