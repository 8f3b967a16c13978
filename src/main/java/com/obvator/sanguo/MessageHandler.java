/*
 * Runs on the main thread and turns the codes sent through GameActivity.sendMessageWhat into UI
 * actions: closing the SMS progress dialog, opening dialog 2, or shutting the activity down.
 */
package com.obvator.sanguo;

import android.os.Handler;
import android.os.Message;

import com.galvilin.GameState;

class MessageHandler extends Handler {

	MessageHandler(GameActivity activity) {
		this.activity = activity;
	}

	final GameActivity activity;

	@Override
	public void handleMessage(Message msg) {
		// 0 and -1 dismiss smsDialog, which must already exist. -1 also ends the payment when
		// GameState.payType is 1.
		switch (msg.what) {
		case 0:
			activity.smsDialog.dismiss();
			break;
		case -1:
			activity.smsDialog.dismiss();
			if (GameState.payType == 1) {
				activity.gameThread.game.hero.hero
						.onDefeat();
			}
			break;
		// Shows the single-SMS progress dialog, built by onCreateDialog for id 2.
		case 1:
			activity.showDialog(2);
			break;
		// Calls onDestroy directly, which kills the process; other codes fall through to default
		// and are ignored.
		case -999:
			activity.onDestroy();
			activity.finish();
			break;
		default:
			break;
		}

		super.handleMessage(msg);
	}
}
