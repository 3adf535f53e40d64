// Stand-in for the TalkingData analytics service (not in any registry): logs each event instead of sending it.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
	public static void onEvent(Context context, String eventId, String label) {
		Log.i("TCAgent", eventId + ": " + label);
	}
}
