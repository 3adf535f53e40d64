/*
 * Wraps a payment reply: a success flag and the PaymentResult it carries.
 */
package com.teldaza.hellohsk.pojo;

public class PaymentResultBean {
	private boolean success;
	private PaymentResult result;

	public boolean isSuccess() {
		return success;
	}

	public PaymentResult getResult() {
		return result;
	}
}
