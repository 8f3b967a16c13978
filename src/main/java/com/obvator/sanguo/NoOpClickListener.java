/*
 * Dialog click handler with an empty body; attaching it gives a button no action of its own.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	NoOpClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
    }
}
