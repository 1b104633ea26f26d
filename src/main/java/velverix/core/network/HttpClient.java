package velverix.core.network;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the back end and keeps the response code. When the system property
 * "velverix.server" holds a base such as "http://127.0.0.1:8080", the request goes there instead,
 * with the path and query of the URL the caller built.
 */
public class HttpClient {

	private static final String TAG = "HttpClient";
	private static boolean DEBUG = false;

	Context context = null;
	private int responseCode = -1;

	public HttpClient(Context context) {
		this.context = context;
	}

	public static void setDebugMode(boolean state) {
		DEBUG = state;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String request(String url, boolean post) {
		return request(url, "", "", post);
	}

	/**
	 * Returns the response body, or "" when the request fails; the code is then -1 or the
	 * server's error code.
	 */
	public String request(String url, String body, String contentType, boolean post) {
		responseCode = -1;
		HttpURLConnection connection = null;
		try {
			String server = System.getProperty("velverix.server");
			URL target = new URL(url);
			if (server != null && server.length() > 0) {
				target = new URL(server + target.getFile());
			}
			connection = (HttpURLConnection) target.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod(post ? "POST" : "GET");
			if (contentType != null && contentType.length() > 0) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			if (post) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
				out.close();
			}
			responseCode = connection.getResponseCode();
			InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			if (DEBUG) {
				Log.d(TAG, target + " -> " + responseCode);
			}
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			if (DEBUG) {
				Log.d(TAG, url + " failed: " + e);
			}
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
