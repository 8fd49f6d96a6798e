package co.ixvolin.gpsport;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import co.ixvolin.includes.Utils;
import co.ixvolin.includes.WebServices;

/**
 * Talks to the tracking server about push registration.
 */
public final class ServerUtilities {

	/**
	 * Registers the device's push token and position for the signed-in user:
	 * GET Register_URL + CodUserInc/regId/lat/lng. Blocking; call it off the UI thread. Failures
	 * are logged.
	 */
	public static void register(Context context, String regId, double latitude, double longitude) {
		String url = WebServices.Register_URL + Utils.getPreferenceData(context, "CodUserInc")
				+ "/" + regId + "/" + String.valueOf(latitude) + "/" + String.valueOf(longitude);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
					// the answer is not used
				}
				in.close();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e("ServerUtilities", "register: HTTP " + status);
			}
		} catch (Exception e) {
			Log.e("ServerUtilities", "register", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
