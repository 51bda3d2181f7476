package be.callevex.scramble;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Random names and the AES helpers of the steganography flow. AES keys travel as Base64 text; the
 * cipher text is AES/CBC/PKCS5Padding with its random IV in front.
 */
public class CryptoUtils {

	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final String AES_MODE = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * @return length characters drawn from lowercase letters and digits
	 */
	public static String getRandomString(int length) {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			text.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return text.toString();
	}

	/**
	 * @return a fresh 128-bit AES key as Base64 text
	 */
	public static String generateAesKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128, random);
		return new String(Base64.encode(generator.generateKey().getEncoded()));
	}

	/**
	 * @return the random IV followed by the cipher text, or null if the key is not a valid AES key
	 */
	public static byte[] encryptAes(byte[] data, String base64AesKey) throws NoSuchAlgorithmException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] cipherText = aes(Cipher.ENCRYPT_MODE, base64AesKey, iv, data, 0);
		if (cipherText == null)
			return null;
		byte[] result = new byte[IV_LENGTH + cipherText.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
		return result;
	}

	/**
	 * @return the clear bytes, or null if the key or the data is wrong
	 */
	public static byte[] decryptAes(byte[] data, String base64AesKey) throws NoSuchAlgorithmException {
		if (data.length < IV_LENGTH)
			return null;
		return aes(Cipher.DECRYPT_MODE, base64AesKey, data, data, IV_LENGTH);
	}

	private static byte[] aes(int mode, String base64AesKey, byte[] iv, byte[] data, int offset) throws NoSuchAlgorithmException {
		try {
			Cipher cipher = Cipher.getInstance(AES_MODE);
			SecretKeySpec key = new SecretKeySpec(Base64.decode(base64AesKey), "AES");
			cipher.init(mode, key, new IvParameterSpec(iv, 0, IV_LENGTH));
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			return null;
		} catch (RuntimeException e) {
			// a key that is no Base64 text
			return null;
		}
	}
}
