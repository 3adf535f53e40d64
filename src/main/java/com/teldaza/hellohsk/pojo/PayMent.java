/*
 * An order id and a user id. NetWorkService sends only the order id from it and takes the user id
 * as a separate argument.
 */
package com.teldaza.hellohsk.pojo;

public class PayMent {
	private String orderID;
	private String userID;

	public PayMent(String orderID, String userID) {
		this.orderID = orderID;
		this.userID = userID;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getUserID() {
		return userID;
	}
}
