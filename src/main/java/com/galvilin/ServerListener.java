/*
 * Handles packets from the game server. Each packet's type is logged, then type 26 with code 13
 * completes a nickname change and opens the save-slot menu, and type 34 marks the game as
 * disconnected. A null packet stops loading and shows a failure toast. PvpController.loading is
 * cleared on every path except a type 26 packet whose code is not 13.
 */
package com.galvilin;

import android.util.Log;

import com.teldavan.part.DBG;
import com.teldavan.part.IUnknowType;
import com.teldavan.part.PacketListen;
import com.obvator.sanguo.GameActivity;

class ServerListener extends PacketListen {
	final GameState state;

	ServerListener(GameState gamestate1) {
		this.state = gamestate1;
	}

	@Override
	public void Process(int i, int j, IUnknowType iunknowtype) {
		if (iunknowtype != null) {
			DBG.out("packet type=" + iunknowtype.GetType());
			Log.e("packet type=", "" + iunknowtype.GetType());
			switch (iunknowtype.GetType()) {
			case 26:
				String s = "";
				if (j == 13) {
					PvpController.nickNameChanged = true;
					PvpController.nickNamePending = false;
					PvpController.loading = false;
					// The confirmed nickname is copied from PvpController.statusText into the
					// activity.
					GameActivity.getInstance().nickName = PvpController.statusText;
					this.state.host.openShop();
					s = "昵称更新成功";
					this.state.host.resetInput();
					this.state.host.clearTouch();
					// The current game state is saved into returnState before being replaced with
					// 120, so the previous screen can be restored later.
					this.state.host.returnState = GameView.gameState;
					GameView.gameState = 120;
					this.state.host.currentScreen = new SaveSlotMenu(this.state.host.hero);
					this.state.host.subMenu = 0;
					this.state.host.selectedIndex = 0;
					this.state.host.musicSetting = 0;
					this.state.host.hpSetting = 0;
					this.state.host.menuFocus = 0;
				}
				// For codes other than 13 the toast text stays empty.
				GameState.showToast(s);
				break;
			case 34:
				GameActivity.getInstance().connected = false;
				PvpController.loading = false;
				GameState.showToast("游戏服务器已经断开");
				break;
			}
		} else {
			PvpController.loading = false;
			GameState.showToast("加载失败！");
		}
	}
}
