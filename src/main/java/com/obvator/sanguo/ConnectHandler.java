/*
 * Main-thread handler that records whether the data-server connection succeeded: only message 1
 * with a last order code of "0" sets connected and shows a toast, and every other case clears it.
 */
package com.obvator.sanguo;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.galvilin.GameView;

class ConnectHandler extends Handler {
	final GameActivity activity;
	ConnectHandler(GameActivity activity) {
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if(msg.what == 1){
			Log.e("Thor5","ret2 = "+activity.lastOrderCode);
			if(activity.lastOrderCode.equals("0")){
				activity.connected = true;
				GameView.showToast("成功连接数据服务器");
			}
			else
				activity.connected = false;
		}
		else{
			activity.connected = false;
		}
	}
}
