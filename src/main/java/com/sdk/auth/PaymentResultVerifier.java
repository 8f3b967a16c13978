/*
 * Checks a payment result string by taking out its signed part and verifying the signature with an
 * embedded RSA public key. The payload is split on ";" into key and value pairs. The "result"
 * value is split again on "&". The text before "&sign_type=" is what gets verified.
 */
package com.sdk.auth;

import org.json.JSONObject;

public class PaymentResultVerifier {
    public PaymentResultVerifier(String payResult) {
        payload = payResult;
    }

    // 1: signature rejected or not RSA, 2: accepted, 0: parse error
    public int checkResult() {

        // Starts as the reject code, so a wrong sign_type or a failed verify returns 1.
        int checkRes = 1;
        try {
            JSONObject resultJson = DialogUtil.parseParams(payload, ";");
            String result = resultJson.getString("result");
            // Drops the first and last character of the value. A value shorter than two characters
            // throws here, and the method returns 0.
            result = result.substring(1, result.length() - 1);
            // A result without "&sign_type=" gives indexOf -1. substring then throws, and the
            // method returns 0.
            String data = result.substring(0, result.indexOf("&sign_type="));
            JSONObject json = DialogUtil.parseParams(result, "&");
            String signType = json.getString("sign_type");
            // Double quotes are stripped from sign_type and sign; for example, "\"RSA\"" becomes
            // RSA.
            signType = signType.replace("\"", "");
            String sign = json.getString("sign");
            sign = sign.replace("\"", "");
            // sign_type is matched ignoring case, so "rsa" also passes.
            if (!signType.equalsIgnoreCase("RSA") || !RsaSigner.verify(data, sign,
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQprzvUxAUwT2sCGS9KH8NGhzSSAK8WnfPO5YC 1tQ4OJBW85oNUErROdl3/VEn7KRatY/NeAVZr2SufdLg6XZ1OF0dXh2V8/OzyLPAZ/iCm2Lxy5GG 8grBen6hDr0mFcEht0COLcAOfo9Hz2gaNzoHvs2bcKdHX2blKNchPakYwwIDAQAB")) {
                return checkRes;
            }
            checkRes = 2;
        } catch (Exception e) {
            e.printStackTrace();
            // getString throws JSONException for a missing key, and that also ends up here.
            return 0;
        }
        return checkRes;
    }

    String payload;
}
