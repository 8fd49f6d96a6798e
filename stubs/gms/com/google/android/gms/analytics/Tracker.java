// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (no Google Play
// services here, and nothing may be sent out): records nothing and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
	Tracker() {}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
