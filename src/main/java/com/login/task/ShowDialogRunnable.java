/*
 * Builds and shows the task's non-cancelable spinner dialog on the main thread, and stores it in
 * the task's progressDialog so handleResult can dismiss it later.
 */
package com.login.task;

import android.app.ProgressDialog;

class ShowDialogRunnable implements Runnable {
    final LoginTask task;

    ShowDialogRunnable(LoginTask loadingDialogTask) {
        task = loadingDialogTask;
    }

    @Override
    public void run() {
        try {
            // A dialog that is already showing is kept. Any exception while building or showing a
            // new one is swallowed.
            if (task.progressDialog == null || (task.progressDialog != null && !task.progressDialog.isShowing())) {
                task.progressDialog = new ProgressDialog(task.context);
                task.progressDialog.setMessage(task.message);
                task.progressDialog.setCancelable(false);
                task.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                task.progressDialog.show();
            }
        } catch (Exception e) {
        }
    }
}
