/*
 * Base for the app's screens: on create each instance adds itself to the shared
 * CloseActivity.activityList and registers a NetConnectionChangeReceiver for connectivity-change
 * broadcasts, and on destroy it undoes both, so subclasses must call super in both callbacks.
 */
package com.renbevik.activity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renbevik.util.CloseActivity;
import com.renbevik.util.NetConnectionChangeReceiver;

public class BaseActivity extends Activity {

	public NetConnectionChangeReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivity.activityList.add(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		receiver = new NetConnectionChangeReceiver();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CloseActivity.activityList.remove(this);
		// Unregisters the same receiver instance that onCreate registered.
		unregisterReceiver(receiver);
	}
}
