// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (GCM can't be
// had here): hands each GCM intent it receives (REGISTRATION, RECEIVE) to the app's
// <package>.GCMIntentService with startService, the way the library does.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
