// Stand-in for the host runtime (br.com.webinside.runtime): password digests.
package br.com.webinside.runtime.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public final class Crypto {

	private Crypto() {
	}

	/** @return the MD5 digest of the text's UTF-8 bytes, lower-case hex (null counts as "") */
	public static String encodeMD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(((text == null) ? "" : text).getBytes(StandardCharsets.UTF_8));
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < d.length; i++) {
				ret.append(Character.forDigit((d[i] >> 4) & 0xF, 16));
				ret.append(Character.forDigit(d[i] & 0xF, 16));
			}
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
