package mobi.evvanix.plugins.debugger.util;

import java.security.MessageDigest;

public class DigestUtil {

	/**
	 * Lower-case hex of the bytes.
	 */
	public static String bytesToHex(byte[] bytes) {
		return Util.bytesToHex(bytes);
	}

	/**
	 * Hex of the digest of the UTF-8 text, or null if the algorithm is unavailable.
	 */
	public static String toHashedString(String text, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			return bytesToHex(digest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
