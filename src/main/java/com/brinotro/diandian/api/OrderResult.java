package com.brinotro.diandian.api;

/**
 * Result of an order call: ResultCode (0 = ok) and ErrorInfo of the reply, the order it concerns
 * and the order version the reply brought.
 */
public final class OrderResult {
    public final int code;
    public final String message;
    public final String orderId;
    public final int orderVersion;

    public OrderResult(int code, String message, String orderId, int orderVersion) {
        this.code = code;
        this.message = message;
        this.orderId = orderId;
        this.orderVersion = orderVersion;
    }
}
