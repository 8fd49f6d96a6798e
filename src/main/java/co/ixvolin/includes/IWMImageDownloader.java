package co.ixvolin.includes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a vehicle-type icon into the file stream the caller opened. The stream is written
 * and closed here; a failure throws, so the caller does not record the icon.
 */
public class IWMImageDownloader {

	public static void DownloadFromUrl(String url, FileOutputStream out) throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			} finally {
				in.close();
			}
		} finally {
			out.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
