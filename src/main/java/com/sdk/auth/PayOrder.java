/*
 * A plain holder for an order number and two URLs, with no behavior or checks.
 */
package com.sdk.auth;

public class PayOrder {
    public String orderNo;
    public String payUrl;
    public String notifyUrl;
}
