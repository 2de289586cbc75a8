package mobi.evvanix.plugins.debugger.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the bodies exchanged with the PC server: AES/CBC/PKCS5Padding with an
 * AES-128 key made of the first 16 bytes of SHA-256(key) and a random 16-byte IV. The text form
 * is Base64 (NO_WRAP) of IV followed by the ciphertext.
 */
public class EncryptUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static SecretKeySpec toKey(byte[] key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/**
	 * Returns null if the cipher is unavailable or an argument is null.
	 */
	public static String encrypt(byte[] raw, byte[] key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(raw);
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Inverse of encrypt; null on any failure (null text, bad Base64, wrong key or padding).
	 */
	public static byte[] decrypt(String text, byte[] key) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			if (in.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
			return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		} catch (Exception e) {
			return null;
		}
	}
}
