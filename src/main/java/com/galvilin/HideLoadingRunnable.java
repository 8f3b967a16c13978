/*
 * A Runnable that closes the owner's loading dialog, drops its reference and clears the game
 * manager's ready flag. Any exception is printed and swallowed.
 */
package com.galvilin;

import android.os.AsyncTask;

import com.obvator.sanguo.GameActivity;

class HideLoadingRunnable implements Runnable {

    final GameView owner;

    HideLoadingRunnable(GameView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (this.owner.msgDialog != null) {
                this.owner.msgDialog.progressDialog.dismiss();
                if (this.owner.msgDialog.getStatus() == AsyncTask.Status.RUNNING) {
                    // Passing true to cancel also interrupts the task's thread if it is running.
                    this.owner.msgDialog.cancel(true);
                }
                this.owner.msgDialog = null;
            }
            GameActivity.getInstance().gameView.gameThread.manager.ready = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
