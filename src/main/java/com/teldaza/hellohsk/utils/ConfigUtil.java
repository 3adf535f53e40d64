package com.teldaza.hellohsk.utils;

import android.content.Context;

public class ConfigUtil {
	/** The string resource of that name. */
	public static String getString(Context context, String key) {
		return context.getString(context.getResources().getIdentifier(key, "string",
				context.getPackageName()));
	}
}
