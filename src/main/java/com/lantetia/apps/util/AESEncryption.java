package com.lantetia.apps.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base32;

/**
 * AES in CTR mode without padding, so the ciphertext is as long as the UTF-8 plaintext before
 * Base32 encoding.
 */
public class AESEncryption {

    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    // Returns encrypted data in Base32 based on provided key
    public static String getEncryptedData(String data, String encodedKey) throws Exception {
        SecretKey secKey = getSecretEncryptionKey(encodedKey);
        byte[] cipherText = encryptText(data, secKey);
        // Base32 output is plain ASCII, so reading it as UTF-8 keeps it unchanged.
        return new String(cipherText, "UTF-8");
    }

    // Returns decrypted data based on provided key
    public static String getDecryptedData(String cipherText, String key) throws Exception {
        SecretKey secKey = getSecretEncryptionKey(key);
        // Expects the Base32 text from getEncryptedData and the same Base64 key that produced it.
        byte[] cipher = cipherText.getBytes("UTF-8");
        return decryptText(cipher, secKey);
    }

    // Returns the AES key decoded from its Base64 form
    private static SecretKey getSecretEncryptionKey(String key) throws Exception {
        // The decoded key must be 16, 24 or 32 bytes for AES, or cipher initialization fails.
        byte[] decodedKey = Base64.getDecoder().decode(key);
        return new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
    }

    // Returns a Base32 encoded AES encrypted text
    public static byte[] encryptText(final String plainText,
                                       final SecretKey secKey) throws Exception {

     Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
     byte[] iv = new byte[aesCipher.getBlockSize()];
     IvParameterSpec ivParams = new IvParameterSpec(iv);

     aesCipher.init(Cipher.ENCRYPT_MODE, secKey, ivParams);

     byte[] byteCipherText = aesCipher.doFinal(plainText.getBytes("UTF-8"));

     org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();

     // Base32 turns every 5 bytes into 8 characters, padded with '='. Example: 10 bytes of
     // ciphertext give 16 characters.
     return base32.encode(byteCipherText);
    }

    // Decrypts a Base32 encoded encrypted byte array using the key used for encryption.
    public static String decryptText(final byte[] byteCipherText,
                                      final SecretKey secKey) throws Exception {

     Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
     byte[] iv = new byte[aesCipher.getBlockSize()];
     IvParameterSpec ivParams = new IvParameterSpec(iv);

     aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivParams);

     org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();

     byte[] decodedValue = base32.decode(byteCipherText);

     byte[] bytePlainText = aesCipher.doFinal(decodedValue);

     return new String(bytePlainText,"UTF-8");

    }

    /**
     * Get the HEX string representation of a byte array
     * @param hash the data
     * @return the converted hex string
     */
    private static String bytesToHex(byte[] hash) {
        return DatatypeConverter.printHexBinary(hash);
    }
    /**
     * count must not be negative, because the loop stops only when count reaches exactly 0.
     * Example: count 6 gives 6 characters drawn from the 36 uppercase letters and digits.
     */
    public static String randomAlphaNumeric(int count) {
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }
}
