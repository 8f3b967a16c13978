/*
 * Implements the two callbacks of the purchase SDK listener a_2. The init result is forwarded to
 * the UiCallback handler as message 10000, and a billing result either grants the item for
 * GameState.payType or, on failure with payType 1, calls the hero's onDefeat. Both billing
 * outcomes clear GameActivity's smsSending flag and dismiss the loading indicator.
 */
package com.obvator.sanguo;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.galvilin.GameSettings;
import com.galvilin.GameState;

import java.util.HashMap;

import mm.sms.purchasesdk.a_2;
import mm.sms.purchasesdk.c_2;

public class PayCallback implements a_2 {

	private final String tag = "IAPListener";
	private UiCallback handler;
	private GameActivity activity;

	public PayCallback(Context context, UiCallback handler) {
		this.activity = (GameActivity) context;
		this.handler = handler;
	}

	// init callback
	@Override
	public void a(int statusCode) {
		Log.d(tag, "Init finish, status code = " + statusCode);
		Message msg = this.handler.obtainMessage(10000);
		msg.obj = "初始化结果：" + c_2.a(statusCode);
		msg.sendToTarget();
		// purchaseReady is cleared after every init result, whatever the status code.
		GameActivity.getInstance().purchaseReady = false;
	}

	// billing callback
	@Override
	public void a(int statusCode, HashMap arg1) {
		Log.d(tag, "billing finish, status code = " + statusCode);
		// 计费状态码
		String result = "订购结果：订购成功";
		Message msg2 = handler.obtainMessage(10001);

		// Status codes 1001 and 1214 take the success path; any other code takes the failure path,
		// with its text from c_2.a.
		if (statusCode == 1001 || statusCode == 1214) {
			if (arg1 != null) {
				String paycode = (String) arg1.get("Paycode");
				if (paycode != null && paycode.trim().length() != 0) {
					result += ",Paycode:" + paycode;
				}
				String tradeID = (String) arg1.get("TradeID");
				if (tradeID != null && tradeID.trim().length() != 0) {
					result += ",tradeID:" + tradeID;
				}
			}
			GameSettings.handleItem(GameState.payType);
			GameActivity.getInstance().smsSending = false;
		}

		else {
			result = "订购结果：" + c_2.a(statusCode);
			if(GameState.payType==1)
				GameActivity.getInstance().gameView.gameThread.game.hero.hero.onDefeat();
			GameActivity.getInstance().smsSending = false;
		}
		activity.dismissLoading();
		
		System.out.println(result);
	}
}
