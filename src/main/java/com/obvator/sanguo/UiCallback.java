/*
 * Handler bound to the looper of the thread that creates it: message 10000 shows its text as a
 * long toast and dismisses GameActivity's loading indicator, and other codes are ignored.
 */
package com.obvator.sanguo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class UiCallback extends Handler {
	private GameActivity activity;

	public UiCallback(Activity activity) {
		this.activity = (GameActivity) activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case 10000:
			showToast((String) msg.obj);
			this.activity.dismissLoading();
			break;
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this.activity, "初始化：" + msg, Toast.LENGTH_LONG).show();
	}
}
