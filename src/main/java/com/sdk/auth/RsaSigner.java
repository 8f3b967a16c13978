/*
 * Signs and verifies strings with SHA1withRSA over their UTF-8 bytes. Keys and signatures pass
 * through CodecUtil.decode and CodecUtil.encode. Both methods print and swallow every exception
 * and report failure only through their return value.
 */
package com.sdk.auth;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaSigner {
    public static String sign(String data, String privateKey) {
        // Stays null if any step fails, such as a key that is not valid PKCS#8, so callers must
        // check the result for null.
        String sign = null;
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(CodecUtil.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(keySpec);
            java.security.Signature signet = java.security.Signature.getInstance("SHA1WithRSA");
            signet.initSign(priKey);
            signet.update(data.getBytes("utf-8"));
            byte[] signed = signet.sign();
            sign = CodecUtil.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * Returns true only when the signature checks out against the X.509-encoded public key. A
     * malformed key or signature returns false rather than throwing.
     */
    public static boolean verify(String data, String sign, String publicKey)

    {
        boolean success = false;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] keyBytes = CodecUtil.decode(publicKey);
            X509EncodedKeySpec keySpe = new X509EncodedKeySpec(keyBytes);
            PublicKey mPublicKey = keyFactory.generatePublic(keySpe);
            java.security.Signature signet = java.security.Signature.getInstance("SHA1WithRSA");
            signet.initVerify(mPublicKey);
            signet.update(data.getBytes("utf-8"));
            // The signature string is decoded with the same codec that sign uses to encode it.
            success = signet.verify(CodecUtil.decode(sign));
        } catch (Exception e) {

            e.printStackTrace();
        }
        return success;
    }
}
