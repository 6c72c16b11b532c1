package com.brinotro.diandian.ui.waiter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The "new order" popup started by a WEIXIN_ORDER push. It only hosts OrderNotificationFragment,
 * which plays the sound and finishes this activity.
 */
public class WaiterOrderNotificationActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new OrderNotificationFragment()).commit();
		}
	}
}
