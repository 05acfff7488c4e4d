package com.dalvavan.microserver;

import com.dalvavan.microserver.http.BasicHeader;
import com.dalvavan.microserver.http.Header;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest access authentication (RFC 2617, MD5, qop "auth") for the modules of one mount.
 */
public class DigestAuth {

	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^\\s,]*))");

	private final String realm;
	private final String username;
	private final String password;
	private final String nonce;

	public DigestAuth(String realm, String username, String password) {
		this.realm = realm;
		this.username = username;
		this.password = password;
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		this.nonce = hex(random);
	}

	/**
	 * @return the WWW-Authenticate header of a 401 answer
	 */
	public Header challenge() {
		return new BasicHeader("WWW-Authenticate",
				"Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
	}

	/**
	 * @return true when the request's Authorization header answers this challenge for this
	 *         request's target
	 */
	public boolean authenticate(HttpRequestInfo req) {
		String auth = req.getHeader("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Digest ", 0, 7)) {
			return false;
		}
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = PARAM.matcher(auth.substring(7));
		while (m.find()) {
			p.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
		}
		if (!username.equals(p.get("username")) || !realm.equals(p.get("realm"))
				|| !nonce.equals(p.get("nonce")) || !req.getRequestUri().equals(p.get("uri"))
				|| p.get("response") == null) {
			return false;
		}
		String ha1 = md5(username + ":" + realm + ":" + password);
		String ha2 = md5(req.getMethod() + ":" + p.get("uri"));
		String expected;
		if (p.get("qop") != null) {
			expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		} else {
			expected = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		return expected.equals(p.get("response"));
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
