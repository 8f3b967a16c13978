/*
 * Runs when either purchase prompt is cancelled: for index 1, the revive entry in
 * GameActivity.purchaseItems, it first calls onDefeat on the hero, then it always resumes the
 * game.
 */
package com.obvator.sanguo;

import android.content.DialogInterface;

class CancelPurchaseListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	CancelPurchaseListener(GameActivity activity, int id) {
		this.activity = activity;
		this.id = id;
	}
	private final int id;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(id ==1)
			GameActivity.getInstance().gameView.gameThread.game.hero.hero.onDefeat();
		GameActivity.getInstance().gameView.gameThread.game.resumeGame();
	}

}
