/*
 * Round-trips an image through Steganography: execImageSteg turns testdata/cat.jpg into a
 * watermarked image name, with null meaning failure, and retrieveStegImage then takes that name
 * together with "." and a base64 AES key. main repeats only the retrieval, for a fixed image and
 * key, outside JUnit.
 */
package be.callevex.scramble.test;

import be.callevex.scramble.Steganography;

import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;
import junit.framework.TestCase;

public class SteganographyTest extends TestCase {

	private final String base64AesKey = "7GGRgI/o1FRv3g/NqW+Q4s==";
	
	public void testImagePostAndRetrieve() {
		
		Steganography steg = new Steganography("testdata");
		
		// post
		String secretImage = "testdata/cat.jpg";
		String watermarkedImage = steg.execImageSteg(secretImage, new String[0]);
		if (watermarkedImage == null)
			Assert.fail();

		// retrieve
		String initialImage;
		try {
			initialImage = steg.retrieveStegImage(watermarkedImage,".",base64AesKey);
			System.out.println("retrieved image: " + initialImage);
			assertNotNull(initialImage);
		} catch (NoSuchAlgorithmException e) {
			Assert.fail(e.getMessage());
		} finally {
			// The finally block logs out whether retrieval returns or throws; a null from
			// execImageSteg fails before the try, so logout is skipped in that case.
			steg.storage.logout();
		}
	}
	
	public static void main(String [] args) throws NoSuchAlgorithmException{
		Steganography steg = new Steganography("testdata");
		
		// retrieve
		String initialImage;
			initialImage = steg.retrieveStegImage("fb-st-dir.jpg",".","+IkUce+W1pbZxvK0dhNqnA==");
			System.out.println("retrieved image: " + initialImage);
			assertNotNull(initialImage);
	}
	
}
