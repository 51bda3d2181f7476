package be.callevex.scramble;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hides a picture behind a public image: the picture is encrypted with a fresh AES key and kept in
 * the cloud storage, the image carries the public link to it as a watermark, and the AES key
 * travels OpenPGP-encrypted beside the image (image-st.jpg.asc).
 */
public class Steganography {

	public DropboxStorage storage;
	private String dir;
	private Logger logger = LoggerFactory.getLogger(Steganography.class.getName());

	/**
	 * @param dir the folder the watermarked images are written to
	 */
	public Steganography(String dir) {
		this.dir = dir;
		storage = new DropboxStorage();
		storage.createAccount();
		storage.login();
	}

	/**
	 * @return the path of the watermarked image, or null if any step fails
	 */
	public String execImageSteg(String secretImage, String[] recipients) {
		try {
			String key = CryptoUtils.generateAesKey();
			byte[] encrypted = CryptoUtils.encryptAes(Files.readAllBytes(new File(secretImage).toPath()), key);
			String link = storage.store(CryptoUtils.getRandomString(10), new String(Base64.encode(encrypted)));
			if (link == null)
				return null;

			long[] seeds = getSeeds(key);
			String stegImage = new File(dir, new File(secretImage).getName() + "-st.jpg").getPath();
			if (!WatermarkService.embed(link, seeds[0], seeds[1], secretImage, stegImage))
				return null;

			// the sender is added as a recipient by Scramble
			String armoredKey = new Scramble().encrypt(key, recipients);
			if (!armoredKey.startsWith("-----BEGIN PGP MESSAGE")) {
				logger.error("key encryption failed: " + armoredKey);
				return null;
			}
			FileOutputStream out = new FileOutputStream(stegImage + ".asc");
			out.write(armoredKey.getBytes());
			out.close();
			return stegImage;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the path of the retrieved picture in outDir, or null if the link, the download or the
	 *         key fails
	 */
	public String retrieveStegImage(String stegImage, String outDir, String base64AesKey) throws NoSuchAlgorithmException {
		long[] seeds = getSeeds(base64AesKey);
		if (seeds == null)
			return null;
		String link = WatermarkService.extract(seeds[0], seeds[1], stegImage);
		if (link == null)
			return null;
		String content = storage.retrieve(link);
		if (content == null)
			return null;
		byte[] image = CryptoUtils.decryptAes(Base64.decode(content), base64AesKey);
		if (image == null)
			return null;

		File imageFile = new File(outDir, link.substring(link.lastIndexOf('/') + 1) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			out.write(image);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return imageFile.getPath();
	}

	/**
	 * The watermark seeds are the two 8-byte halves of the AES key; null if the key is not 16 bytes
	 * of Base64.
	 */
	private static long[] getSeeds(String base64AesKey) {
		try {
			ByteBuffer key = ByteBuffer.wrap(Base64.decode(base64AesKey));
			return new long[] { key.getLong(), key.getLong() };
		} catch (RuntimeException e) {
			return null;
		}
	}
}
