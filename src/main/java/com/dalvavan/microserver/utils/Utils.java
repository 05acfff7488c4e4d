package com.dalvavan.microserver.utils;

import org.xmlpull.v1.XmlSerializer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.regex.Pattern;

/**
 * Small helpers of the server and its modules.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Closes c, if any, and ignores a failure.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Disconnects c, if any.
	 */
	public static void close(HttpURLConnection c) {
		if (c != null) {
			c.disconnect();
		}
	}

	/**
	 * Copies in to out until the end of in.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		for (int n; (n = in.read(buf)) >= 0;) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Turns a wildcard pattern into a regular expression: '*' matches any run of characters, every
	 * other character matches itself.
	 */
	public static String convertToRegex(String wildcard) {
		StringBuilder sb = new StringBuilder();
		String[] parts = wildcard.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".*");
			}
			if (!parts[i].isEmpty()) {
				sb.append(Pattern.quote(parts[i]));
			}
		}
		return sb.toString();
	}

	/**
	 * @return s as an int, or def when s is null or no number
	 */
	public static int toInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Writes &lt;tag&gt;value&lt;/tag&gt;; a null value gives an empty element.
	 */
	public static void toXML(XmlSerializer serializer, String tag, String value) throws IOException {
		serializer.startTag(null, tag);
		if (value != null) {
			serializer.text(value);
		}
		serializer.endTag(null, tag);
	}
}
