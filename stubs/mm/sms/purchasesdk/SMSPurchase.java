package mm.sms.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for the purchase entry of the MM SMS billing SDK, an outside service that is not
 * rebuilt. It sends no SMS and bills nothing: smsInit answers that the SDK is ready, and smsOrder
 * answers unpaid unless a test has called setPaid(true). Both answers reach the listener on the
 * main thread, as the SDK's do.
 */
public class SMSPurchase {
	static final int INIT_OK = 100;
	static final int ORDER_OK = 1001;
	static final int ORDER_UNPAID = 401;

	private static SMSPurchase instance;

	private boolean paid = false;
	private int trades = 0;

	public static synchronized SMSPurchase getInstance() {
		if (instance == null) {
			instance = new SMSPurchase();
		}
		return instance;
	}

	/** The stand-in bills nothing, so it keeps no app id or key. */
	public void setAppInfo(String appId, String appKey) {
	}

	public void smsInit(Context context, final a_2 listener) {
		post(new Runnable() {
			public void run() {
				listener.a(INIT_OK);
			}
		});
	}

	public void smsOrder(Context context, String payCode, final a_2 listener) {
		final HashMap result = new HashMap();
		final int code;
		if (paid) {
			code = ORDER_OK;
			result.put("Paycode", payCode);
			result.put("TradeID", "" + (++trades));
		} else {
			code = ORDER_UNPAID;
		}
		post(new Runnable() {
			public void run() {
				listener.a(code, result);
			}
		});
	}

	/** For a test's own call only: makes smsOrder answer paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
