package mm.sms.purchasesdk;

/**
 * Stand-in for the result-text helper of the MM SMS billing SDK (outside service): the text of the
 * codes that the SMSPurchase stand-in answers.
 */
public class c_2 {
	public static String a(int code) {
		switch (code) {
		case SMSPurchase.INIT_OK:
			return "初始化成功";
		case SMSPurchase.ORDER_OK:
			return "订购成功";
		case SMSPurchase.ORDER_UNPAID:
			return "未付费";
		default:
			return "未知结果" + code;
		}
	}
}
