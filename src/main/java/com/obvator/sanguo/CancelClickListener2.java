/*
 * Cancel handler for DialogTask's dialog: it dismisses the dialog, clears the released flag that
 * DialogTask set on opening, and discards the controller without reading its input.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
	final DialogTask task;

	CancelClickListener2(DialogTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		paramDialogInterface.dismiss();
		task.activity.gameThread.released = false;
		task.activity.gameController = null;
	}
}
