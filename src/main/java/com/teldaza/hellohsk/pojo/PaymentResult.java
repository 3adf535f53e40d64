/*
 * Payment reply body: balance, role and end time, all kept as strings, with no setters.
 */
package com.teldaza.hellohsk.pojo;

public class PaymentResult {
	private String balance;
	private String role;
	private String endTime;

	public String getBalance() {
		return balance;
	}

	public String getRole() {
		return role;
	}

	public String getEndTime() {
		return endTime;
	}
}
