/*
 * Serves as the negative button of the rating prompt; clicking it does nothing beyond the dialog
 * closing itself.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	CancelClickListener(GameActivity activity) {
		this.activity = activity;
	}

	final GameActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
