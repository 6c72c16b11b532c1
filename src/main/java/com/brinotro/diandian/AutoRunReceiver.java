/*
 * Starts P2PService for any broadcast delivered to this receiver, ignoring the intent's action and
 * extras.
 */
package com.brinotro.diandian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brinotro.diandian.logic.P2PService;

public class AutoRunReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("onReceive", "Start service");
		Intent serviceIntent = new Intent(context, P2PService.class);
		context.startService(serviceIntent);
	}

}
