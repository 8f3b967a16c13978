/*
 * When the dialog it is attached to is dismissed, for any reason, this reopens the purchase dialog
 * for the item in GameActivity.lastState, passing false.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;
import android.util.Log;

class WaitDismissListener implements DialogInterface.OnDismissListener {
	final GameActivity activity;
	WaitDismissListener(GameActivity activity) {
		this.activity = activity;
	}

	public void onDismiss(DialogInterface paramDialogInterface) {
		Log.d("onDismiss", "onDismiss: DIALOG_WAITING_FOR_FIRST_SMS");
		activity.showPurchaseDialog(GameActivity.lastState, false);
	}

}
