/*
 * Handler that copies the "text" string from each message's data bundle into the surface view's
 * status text widget.
 */
package com.obvator.sanguo;

import android.os.Handler;
import android.os.Message;

class TextHandler extends Handler {
	final GameSurfaceView surfaceView;
	TextHandler(GameSurfaceView surfaceView){
		this.surfaceView = surfaceView;
	}
	public void handleMessage(Message paramMessage)
	{
		surfaceView.statusText.setText(paramMessage.getData().getString("text"));
	}
}
