/*
 * Handles the positive button of the first purchase prompt by opening the second, plain
 * confirmation prompt for the same item index.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class BuyConfirmListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	BuyConfirmListener(GameActivity activity, int id) {
		this.activity = activity;
		this.id = id;
	}
	private final int id;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showPurchaseDialog(id,false);
	}

}
