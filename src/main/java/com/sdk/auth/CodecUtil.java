package com.sdk.auth;

import android.util.Base64;

/**
 * Base64 for keys and signatures. decode (Base64.DEFAULT) skips white space, such as the space in
 * the public key that PaymentResultVerifier holds; encode writes one line.
 */
public class CodecUtil {
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
