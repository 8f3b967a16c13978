package com.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtil {
    /**
     * Splits text on separator into key=value parts: the key is the text before the first '=',
     * the value the rest, kept verbatim (quotes and braces stay). A part without '=' is skipped.
     */
    public static JSONObject parseParams(String text, String separator) throws JSONException {
        JSONObject json = new JSONObject();
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                json.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return json;
    }
}
