package ralrarex.android.io;

import java.io.IOException;

/**
 * The server answered with a status other than 200.
 */
public class NetworkException extends IOException {

	public NetworkException(int code) {
		super("HTTP " + code);
	}

	public static int getErrorCode() {
		return HttpClient.getErrorCode();
	}
}
