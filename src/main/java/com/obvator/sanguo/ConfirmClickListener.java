/*
 * Confirm handler for DialogTask's dialog: it dismisses the dialog, clears the released flag, and
 * passes the controller's input to the game together with the button index fixed at construction.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final DialogTask task;
	private final int buttonIndex;

	ConfirmClickListener(DialogTask task, int buttonIndex) {
		this.task = task;
		this.buttonIndex = buttonIndex;
	}

	public void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		paramDialogInterface.dismiss();
		task.activity.gameThread.released = false;
		// This needs gameController still to be set, because the cancel path is the one that nulls
		// it.
		task.activity.gameThread.game.setText(task.activity.gameController.getInput(),
				this.buttonIndex);
	}
}
