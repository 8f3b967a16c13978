/*
 * A Runnable that asks the GameActivity singleton to show its exit dialog when run.
 */
package com.galvilin;

import com.obvator.sanguo.GameActivity;

class ExitGameRunnable implements Runnable {

    final GameView owner;

    ExitGameRunnable(GameView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        GameActivity.getInstance().showExitDialog();
    }
}
