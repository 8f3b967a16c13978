/*
 * Shows text as a long toast with the GameActivity instance as context; LoginTask posts it through
 * runOnUiThread so it runs on the main thread.
 */
package com.login.task;

import android.widget.Toast;

import com.obvator.sanguo.GameActivity;

class ShowToastRunnable implements Runnable {
    private final String text;

    ShowToastRunnable(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(GameActivity.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
