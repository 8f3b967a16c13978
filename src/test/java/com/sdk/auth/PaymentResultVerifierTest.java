/*
 * Checks the payment signature code: PaymentResultVerifier.checkResult on result strings, and
 * RsaSigner signing and verifying with a key pair made at test time. payResult builds a result
 * string whose signed part ends with the given sign_type and sign.
 */
package com.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;

public class PaymentResultVerifierTest {
    private static String payResult(String signType, String sign) {
        return "resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"1\"&success=\"true\""
            + "&sign_type=\"" + signType + "\"&sign=\"" + sign + "\"}";
    }

    @Test
    public void checkResultRejectsBadSignaturesAndUnparsableResults() {
        // 128 bytes, the size of a 1024-bit RSA signature, but matching no key, so verification
        // fails.
        String sign = Base64.getEncoder().encodeToString(new byte[128]);
        // A failed signature gives 1, whether the sign type is RSA or DSA.
        assertEquals(1, new PaymentResultVerifier(payResult("RSA", sign)).checkResult());
        assertEquals(1, new PaymentResultVerifier(payResult("DSA", sign)).checkResult());
        // A string without a result part, or one that is only a result part, cannot be parsed and
        // gives 0.
        assertEquals(0, new PaymentResultVerifier("resultStatus={9000};memo={}").checkResult());
        assertEquals(0, new PaymentResultVerifier("result={partner=\"2088\"}").checkResult());
    }

    @Test
    public void signThenVerifyWithOwnKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key matches the size of the signature used above.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // A space inside the key, as the verifier's own key has, is skipped.
        publicKey = publicKey.substring(0, 40) + " " + publicKey.substring(40);

        String sign = RsaSigner.sign("partner=\"2088\"&金额=1", privateKey);
        assertTrue(RsaSigner.verify("partner=\"2088\"&金额=1", sign, publicKey));
        // Changing one character of the signed text makes verification fail.
        assertFalse(RsaSigner.verify("partner=\"2088\"&金额=2", sign, publicKey));
    }
}
