/*
 * Shows a toast; Toast.makeText needs a thread with a Looper, such as the main thread.
 */
package com.teldaza.hellohsk.utils;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {
	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
