/*
 * Turns encrypted bytes back into plain bytes with a single-shot AES decrypt, using the UTF-8
 * bytes of KEY as the key.
 */
package com.zalnotor.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the database blobs and the downloaded content lists. Both are AES-128 in ECB mode with
 * PKCS#5 padding under KEY (tools/make_db.py encrypts the same way).
 */
public class EncryptionUtils {

	/** The UTF-8 bytes of these 16 characters are the AES key. */
	public static final String KEY = "ZhDictionaryKey1";

	/**
	 * Returns the plain bytes of data; a wrong key or a broken block throws.
	 */
	public static byte[] decrypt(byte[] data) throws Exception {
		// A new Cipher is made on every call, so calls share no state. PKCS5Padding strips 1 to 16
		// bytes of padding, so a 32-byte input gives at most 31 plain bytes.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}
}
