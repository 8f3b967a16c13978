/*
 * Runnable that, when run, asks the GameActivity singleton to show its rate dialog.
 */
package com.galvilin;

import com.obvator.sanguo.GameActivity;

class ResumeTask implements Runnable {
	final BattleScene scene;

    ResumeTask(BattleScene battle) {
		this.scene = battle;
	}

	@Override
	public void run() {
		GameActivity.getInstance().showRateDialog();
	}
}
