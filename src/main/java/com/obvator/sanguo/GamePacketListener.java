/*
 * Receives packets from the network SDK and applies them to GameActivity. A packet with a payload
 * is dispatched on its type: type 1 carries the user id and nickname, which go into
 * GameActivity.userId and nickName, and type 34 marks the connection lost and posts
 * DisconnectToast. Other types are ignored. A packet without a payload is an error, whose text
 * from GTWGameError is shown through MessageToast.
 */
package com.obvator.sanguo;

import android.util.Log;

import com.teldavan.gtwgamesdk.GTWGameError;
import com.teldavan.part.IUnknowType;
import com.teldavan.part.PacketListen;
import com.teldavan.part.UserInfo;

class GamePacketListener extends PacketListen {
	final GameActivity activity;
	GamePacketListener(GameActivity activity) {
		this.activity = activity;
	}
	@Override
	public void Process(int packetId, int ErrorCode, IUnknowType unknowType) {

		if (unknowType != null) {
			switch (unknowType.GetType()) {
			case 1:
				UserInfo ui = (UserInfo) unknowType;
				// 用户ID和用户昵称
				GameActivity.userId = ui.userid;
				activity.nickName = ui.GetNickName();
				
				Log.e("UserId",""+GameActivity.userId);
				Log.e("UserName",activity.nickName);

				break;
			case 34:
				// 通知断开
				GameActivity.instance.connected = false;
				activity.connected = false;
				// Toasts need the UI thread, hence runOnUiThread.
				GameActivity.getInstance().runOnUiThread(new DisconnectToast(this));
				break;

			default:
				break;
			}
		} else {

			try {
				// 获得错误类型的文字说明
				String errorDesc = GTWGameError.GetGameError(ErrorCode, packetId);
				GameActivity.getInstance().runOnUiThread(new MessageToast(this, errorDesc));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
