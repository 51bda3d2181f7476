package be.callevex.scramble.test;

import be.callevex.scramble.DropboxStorage;
import be.callevex.scramble.ICloudStorage;

import java.util.Random;

import junit.framework.TestCase;

public class StorageTest extends TestCase {

	/**
	 * These placeholders must be replaced with real account credentials before store can succeed.
	 */
	private final String EMAIL = "test@mail.example"; // your email
	private final String PASSWORD = "PASSWORD_PLACEHOLDER"; // your password
	
	private static final String TMP_ACCOUNT_EMAIL = "tmp@mail.example";
	private static final String TMP_ACCOUNT_PASSWORD = "TMP_PASSWORD_PLACEHOLDER";
	
	// file data
	private final String FILENAME = "images";
	private final String FILECONTENT = "hello world";

	//upload a string to the cloudstorage
	public void testStoreRetrieveFile()  {
		// The timing covers creating DropboxStorage as well as the upload. The random suffix gives
		// names like "images417", in the range images0 to images999.
		long begin = System.currentTimeMillis();

		// create access to cloudstorage
		ICloudStorage storage = new DropboxStorage(EMAIL, PASSWORD);

		// store file in the cloud and create PUBLIC link to it
		String publicLink = storage.store(FILENAME + (new Random().nextInt(1000)), FILECONTENT);
		long end = System.currentTimeMillis();
		System.out.println("storing file took: " + (end - begin) + "ms");
		assertNotNull(publicLink);
		
		// The public link alone must be enough to fetch back exactly FILECONTENT.
		assertEquals(FILECONTENT, storage.retrieve(publicLink));

	}

}
