/*
 * Builds short text by joining a message with the simple class name of a throwable, minus a
 * trailing Exception or Error suffix. formatMessage and formatSimple pass no throwable, so they
 * produce the message alone, with null turned into an empty string.
 */
package ralrarex.android.util;

public final class Messages {

	private static String composeMessage(String message, Throwable er) {
		String msg = message;
		if (er != null) {
			// For example, an IOException with message "x" gives "IO:x". With a null message the
			// result is just "IO".
			msg = Messages.errorName(er);
			if (message != null) {
				msg += ":" + message;
			}
		}
		return msg == null ? "" : msg;
	}

	private static String errorName(Throwable er) {
		if (er == null) {
			return "";
		}
		Class err = er.getClass();
		String name = err.getName();
		try {
			int index = name.lastIndexOf('.');
			if (index != -1) {
				name = name.substring(index + 1);
			}
			// The two suffixes are checked in turn, so FooErrorException loses both and becomes
			// Foo.
			if (name.endsWith("Exception")) {
				name = name.substring(0, name.length() - 9);
			}
			if (name.endsWith("Error")) {
				name = name.substring(0, name.length() - 5);
			}
		} catch (Exception ex) {
			// Any failure while trimming falls back to the fully qualified class name.
			name = err.getName();
		}
		return name;
	}

	public static String formatWithError(String message, Throwable error) {
		String msg = Messages.composeMessage(message, error);
		if (Messages.logger != null) {
			ErrorLogger target = Messages.logger;
		}
		return msg;
	}

	public static String formatMessage(String message) {
		return Messages.composeMessage(message, null);
	}

	public static String formatSimple(String message) {
		return Messages.formatWithError(message, null);
	}

	// ========================================================================
	// static field
	// ========================================================================

	protected static ErrorLogger logger;

}
