package mm.sms.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for the listener interface of the MM SMS billing SDK (outside service): a(int) answers
 * smsInit, a(int, HashMap) answers smsOrder with the keys "Paycode" and "TradeID".
 */
public interface a_2 {
	void a(int code);

	void a(int code, HashMap result);
}
