/*
 * Holds a static reference to the running application, set in onCreate. Other code reads user and
 * config values through it: the email from shared preferences (empty string when unset), the
 * product id through ConfigUtil, and the language code of the current default locale.
 */
package com.teldaza.hellohsk.activity.frame;

import android.app.Application;
import android.content.Context;

import com.teldaza.hellohsk.utils.ConfigUtil;
import com.teldaza.hellohsk.utils.UserInfoUtil;

import java.util.Locale;

public class MyApplication extends Application {
	private static MyApplication instance;
	private String destination;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	/** The signed-in user's email. */
	public String getEmail() {
		return getSharedPreferences(UserInfoUtil.PREFS, Context.MODE_PRIVATE).getString("email", "");
	}

	public String getProductId() {
		return ConfigUtil.getString(this, "PRODUCT_ID");
	}

	public String getLanguage() {
		// Read again on each call, so it follows changes to the default locale.
		return Locale.getDefault().getLanguage();
	}

	/** The data folder of the lesson opened last. */
	public void setDestination(String destination) {
		this.destination = destination;
	}
}
