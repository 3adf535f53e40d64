package com.teldaza.hellohsk.activity.membership;

import android.os.Bundle;
import android.widget.TextView;

import com.teldaza.hellohsk.R;
import com.teldaza.hellohsk.activity.frame.BaseActionbarActivity;

/**
 * The VIP offer. Purchasing is a billing service that this code does not rebuild (a stand-in):
 * the screen shows the offer and returns RESULT_CANCELED, unpaid.
 */
public class BuyVipActivity extends BaseActionbarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView offer = new TextView(this);
		offer.setText(R.string.vip_offer);
		offer.setPadding(32, 32, 32, 32);
		setContentView(offer);
		setResult(RESULT_CANCELED);
	}
}
