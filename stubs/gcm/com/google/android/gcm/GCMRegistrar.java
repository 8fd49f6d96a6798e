// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar: GCM (and its client
// library) can't be had here, and there is no push service to register with. register sends
// nothing; it only keeps the sender ids it was given. How a registration reaches the app
// (GCMBroadcastReceiver -> GCMIntentService.onRegistered) belongs to a later issue.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private static String[] senderIds = new String[0];

	private GCMRegistrar() {}

	public static synchronized void register(Context context, String... senderIds) {
		GCMRegistrar.senderIds = senderIds.clone();
	}

	// The sender ids of the last register call (none before it).
	public static synchronized String[] getSenderIds() {
		return senderIds.clone();
	}
}
