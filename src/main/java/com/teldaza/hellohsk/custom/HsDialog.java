/*
 * Builds a waiting dialog in code: a centred vertical layout on a translucent black background,
 * holding a spinner and, when a message is given, white text under it. The caller's theme and
 * cancel flags are applied as passed.
 */
package com.teldaza.hellohsk.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Waiting dialog: a spinner and an optional message. */
public class HsDialog extends Dialog {

	public HsDialog(Context context, int theme, String message, boolean cancelable, boolean cancelOnTouchOutside) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// 16dp turned into pixels. At density 2 this is 32px on each side.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(0xCC000000);
		layout.addView(new ProgressBar(context));
		// A null or empty message leaves only the spinner.
		if (!TextUtils.isEmpty(message)) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			// Half the padding sits between the spinner and the text.
			text.setPadding(0, pad / 2, 0, 0);
			layout.addView(text);
		}
		setContentView(layout);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
	}
}
