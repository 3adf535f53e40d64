package com.teldaza.hellohsk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldaza.hellohsk.pojo.PayMent;

import java.util.ArrayList;
import java.util.List;

/** Orders that billing has placed and the server has not yet confirmed. */
public class PaymentDBHelper {
	private SQLiteDatabase db;

	public PaymentDBHelper(Context context) {
		db = DBOpenHelper.get(context);
	}

	public List<PayMent> getPaymentMsg(String uid) {
		List<PayMent> list = new ArrayList<PayMent>();
		Cursor c = db.rawQuery("SELECT order_id, user_id FROM payment WHERE uid = ?",
				new String[] { uid });
		while (c.moveToNext()) {
			list.add(new PayMent(c.getString(0), c.getString(1)));
		}
		c.close();
		return list;
	}

	/** Removes a confirmed order; status is the state the server gave it. */
	public void deletePaymentMsgByOrderId(String orderId, String userId, String status) {
		db.delete("payment", "order_id = ? AND user_id = ?", new String[] { orderId, userId });
	}
}
