package com.teldaza.hellohsk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in user's data. Signing in is outside this code: it writes email and uid here. */
public class UserInfoUtil {
	public static final String PREFS = "user_info";
	private SharedPreferences prefs;

	private UserInfoUtil(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static UserInfoUtil getInstance(Context context) {
		return new UserInfoUtil(context);
	}

	/** VIP while the role names vip and the end time is still ahead. */
	public boolean getVipStatusResult() {
		String role = prefs.getString("role", "");
		return role.toLowerCase().contains("vip")
				&& prefs.getLong("end_time", 0) > System.currentTimeMillis();
	}

	public void setVip(String role, long endTime, String balance) {
		prefs.edit().putString("role", role).putLong("end_time", endTime)
				.putString("balance", balance).commit();
	}

	public void setGoldNum(long gold) {
		prefs.edit().putLong("gold", gold).commit();
	}
}
