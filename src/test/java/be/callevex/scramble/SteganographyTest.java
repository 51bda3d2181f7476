/*
 * Tests the Steganography flow, in which a picture is hidden, and a marked image plus an encrypted
 * key file beside it are produced. Decrypting that key file with the default rings yields the key
 * with which retrieveStegImage restores the original bytes. Setup starts a local DropboxServer,
 * points dropbox.url at it and generates the default key ring, all before building the
 * Steganography that works in the temporary folder.
 */
package be.callevex.scramble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.DropboxServer;

/** The steganography flow against the Dropbox stand-in, the sender's rings being the default ones. */
public class SteganographyTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer server;
	private static Steganography steg;

	@BeforeClass
	public static void start() throws IOException {
		server = DropboxServer.start(0);
		System.setProperty("dropbox.url", "http://127.0.0.1:" + server.getAddress().getPort());
		// The default ring must exist before Steganography is built, because the key file is later
		// decrypted with new Scramble().
		assertTrue(new Scramble().generateKeyRing("Alice <alice@example.org>", "alice-pw", 1024));
		steg = new Steganography(folder.getRoot().getPath());
	}

	@AfterClass
	public static void stop() {
		// The storage logs out while the server is still running.
		steg.storage.logout();
		System.clearProperty("dropbox.url");
		server.stop(0);
	}

	@Test
	public void hidesAPictureThatTheKeyBesideTheImageRetrieves() throws IOException, NoSuchAlgorithmException {
		File picture = Fixtures.picture(folder.getRoot(), "cat.jpg", 480, 360);
		// The marked image path is the input path with "-st.jpg" appended.
		String marked = steg.execImageSteg(picture.getPath(), new String[0]);
		assertEquals(new File(folder.getRoot(), "cat.jpg-st.jpg").getPath(), marked);

		// The ".asc" file beside the marked image holds a message for the default ring, and
		// decrypting it with the passphrase gives the key.
		String key = new Scramble().decrypt(new String(Fixtures.bytes(marked + ".asc")), "alice-pw");
		String retrieved = steg.retrieveStegImage(marked, folder.newFolder("out").getPath(), key);
		assertArrayEquals(Fixtures.bytes(picture.getPath()), Fixtures.bytes(retrieved));
		// A freshly generated AES key does not match the one used, so retrieval yields null.
		assertNull(steg.retrieveStegImage(marked, folder.getRoot().getPath(), CryptoUtils.generateAesKey()));
	}

	@Test
	public void answersNullForAMissingPicture() {
		// A missing picture yields null rather than an exception.
		assertNull(steg.execImageSteg(new File(folder.getRoot(), "missing.jpg").getPath(), new String[0]));
	}
}
