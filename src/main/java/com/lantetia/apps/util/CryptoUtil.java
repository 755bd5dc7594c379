package com.lantetia.apps.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets (such as the SFTP password) with AES-GCM. The key is the SHA-256 of the
 * system property "lantetia.crypto.secret" (default: the plug-in key); the text is Base64 of the
 * random 12-byte IV followed by the cipher text.
 */
public class CryptoUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoUtil() {}

	public static String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			// GCM must not reuse an IV under one key, so each call draws a fresh one; decrypt
			// reads these 12 bytes back from the front.
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The 128-bit tag ends the cipher text; decrypt checks it, so altered text throws.
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length)
					.put(iv).put(cipherText).array());
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
			return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Decryption failed", e);
		}
	}

	private static SecretKeySpec key() throws Exception {
		// Changing this property or the plug-in key makes earlier stored values undecryptable.
		String secret = System.getProperty("lantetia.crypto.secret", CommonUtils.PLUGIN_KEY);
		// 32 bytes of digest, so this is always an AES-256 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, "AES");
	}
}
