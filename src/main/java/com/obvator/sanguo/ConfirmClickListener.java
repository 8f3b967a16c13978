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
		task.activity.gameThread.dialogShowing = false;
		task.activity.gameThread.game.applyDialogInput(task.activity.gameController.getInput(),
				this.buttonIndex);
	}
}
