/*
 * A Runnable that shows its message as a short Toast, using the GameActivity instance as context.
 */
package com.galvilin;

import android.widget.Toast;

import com.obvator.sanguo.GameActivity;

class ToastRunnable implements Runnable {

    private final String message;

    ToastRunnable(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(GameActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
}
