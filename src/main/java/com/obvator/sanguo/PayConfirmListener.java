/*
 * Handles the positive button of the second purchase prompt by calling requestPurchase for the
 * item index it was created with.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class PayConfirmListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	PayConfirmListener(GameActivity activity, int id) {
		this.activity = activity;
		this.id = id;
	}
	private final int id;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.requestPurchase(id);
	}

}
