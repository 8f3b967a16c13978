/*
 * Handles packets from the chat server and turns each into chat lines, toasts or chat state
 * changes. Process branches on the packet object's type: 24 appends a wrapped chat line, 25 toasts
 * a VIP notice, 26 reports login and enables chat, and 34 marks chat as unavailable. A null packet
 * is treated as a failure: loading stops, help is reopened and an error text from GTWGameError is
 * shown. Types 26, 34 and the null path clear PvpController.loading, so a pending load is released
 * whichever way the server answers.
 */
package com.galvilin;

import com.teldavan.gtwgamesdk.GTWGameError;
import com.teldavan.part.DBG;
import com.teldavan.part.IUnknowType;
import com.teldavan.part.OneChat;
import com.teldavan.part.PacketListen;
import com.teldavan.part.VIPMessage;

class ChatListener extends PacketListen {
	final GameState state;

	ChatListener(GameState gamestate1) {
		this.state = gamestate1;
	}

	@Override
	public void Process(int i, int j, IUnknowType iunknowtype) {
		DBG.out("chatListen is ok");
		if (iunknowtype != null) {
			switch (iunknowtype.GetType()) {
			case 24:
				OneChat onechat = (OneChat) iunknowtype;
				// Chat text is only added for code 258 and only when the message is non-empty.
				if (j == 258) {
					String message = onechat.GetMessage();
					if (!message.equals("")) {
						String[] arrayOfString = {"$3" + onechat.GetPlayerName() + ":$" + message};
						// The single string is split at '|' and wrapped to the chat box width,
						// chatBounds[2] minus chatBounds[0]; with bounds 10 and 210 that is 200
						// pixels, and the resulting lines are appended after the existing ones.
						arrayOfString = this.state.host.wrapText(arrayOfString[0], '|', GameState.chatBounds[2] - GameState.chatBounds[0], GameView.font);
						this.state.chatLines = this.state.concatArrays(this.state.chatLines, arrayOfString);
					}
				}
				break;
			case 25:
				VIPMessage vipmessage = (VIPMessage) iunknowtype;
				String s = "";
				String s1 = "VIP消息：\n";
				s = s + s1;
				s = s + vipmessage.GetPlayerName() + "(" + vipmessage.GetPlayerId() + ")";
				GameState.showToast(s);
				break;
			case 26:
				String s2 = "";
				// Only code 1 counts as a successful login; for any other code the toast text
				// stays empty.
				if (j == 1) {
					s2 = s2 + "聊天服务器登录成功";
					this.state.chatAvailable = true;
					PvpController.loading = false;
					this.state.host.openHelp();
					this.state.initChatBounds();
					this.state.bitField(0, 23, true);
				}
				GameState.showToast(s2);
				break;
			case 34:
				this.state.chatAvailable = false;
				PvpController.loading = false;
				GameState.showToast("聊天服务器已经断开");
				break;
			}
		} else {
			PvpController.loading = false;
			this.state.host.openHelp();
			try {
				// The error lookup takes the arguments as (j, i), the reverse of Process's order;
				// any exception it throws falls back to a fixed failure message.
				GameState.showToast(GTWGameError.GetGameError(j, i));
			} catch (Exception exception1) {
				GameState.showToast("加载数据失败!");
				exception1.printStackTrace();
			}
		}
	}
}
