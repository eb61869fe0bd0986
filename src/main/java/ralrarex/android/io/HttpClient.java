package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.util.StreamIO;

/**
 * Blocking HTTP requests; the URL and status of the last one are kept for error reports.
 */
public final class HttpClient {

	private static String lastUrl;

	// -1: no valid HTTP response, 0: no response yet
	private static int errorCode;

	/**
	 * POSTs body when post is true, otherwise GETs; returns the response body of a 200 answer.
	 */
	public static byte[] request(String url, byte[] body, boolean post) throws IOException {
		lastUrl = url;
		errorCode = 0;
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (post) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(body);
				out.close();
			}
			errorCode = con.getResponseCode();
			if (errorCode != HttpURLConnection.HTTP_OK) {
				throw new NetworkException(errorCode);
			}
			InputStream in = con.getInputStream();
			try {
				return StreamIO.readAll(in);
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}

	public static String getLastUrl() {
		return lastUrl;
	}

	public static int getErrorCode() {
		return errorCode;
	}
}
