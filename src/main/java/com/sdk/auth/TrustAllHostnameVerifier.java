/*
 * Hostname check that hands each decision to HttpsURLConnection's default verifier, so it accepts
 * exactly the hosts that the platform default accepts.
 */
package com.sdk.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier {
    final AuthClient owner;
    
    TrustAllHostnameVerifier(AuthClient demo) {
        owner = demo;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The default verifier is looked up on every call, so a later change to the default
        // through setDefaultHostnameVerifier takes effect here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
