package com.sdk.auth;

/**
 * The HTTPS client that owns TrustAllHostnameVerifier. Nothing in the tree creates it or calls a
 * member of it, so it holds none.
 */
public class AuthClient {
}
