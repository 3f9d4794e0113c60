/*
 * Broadcast receiver that hands every received Intent straight to the LIntentHelper singleton's
 * doIntent, with no filtering of its own.
 */
package com.quarador.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LIntentHelper.getInstance().doIntent(intent);
	}
}
