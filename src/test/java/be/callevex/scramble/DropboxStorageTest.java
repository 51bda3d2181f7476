/*
 * Tests DropboxStorage against a local DropboxServer started once per class on a free loopback
 * port and made known through the dropbox.url system property. Before each test a new account is
 * created and signed in, so every test starts with fresh credentials and a logged-in storage. The
 * tests cover account creation, login, storing text and files behind a public link, file deletion,
 * logout and account deletion.
 */
package be.callevex.scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.DropboxServer;

/** DropboxStorage against the Dropbox stand-in on a free loopback port. */
public class DropboxStorageTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer server;
	private DropboxStorage storage;
	private String email, password;

	@BeforeClass
	public static void startStandIn() throws IOException {
		// Port 0 lets the operating system pick a free port, which is then read back from the
		// server address.
		server = DropboxServer.start(0);
		// The property is set once here, before any test builds a DropboxStorage.
		System.setProperty("dropbox.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		// Clearing the property keeps later test classes from reaching a server that is about to
		// stop.
		System.clearProperty("dropbox.url");
		server.stop(0);
	}

	@Before
	public void signIn() {
		storage = new DropboxStorage();
		// The no-argument createAccount returns "email:password", so splitting on ':' gives the
		// two parts as long as neither contains a colon.
		String[] credentials = storage.createAccount().split(":");
		email = credentials[0];
		password = credentials[1];
		assertTrue(storage.login());
	}

	@Test
	public void createsAccountsForFreeEmailsOnly() {
		assertTrue(new DropboxStorage().createAccount("someone@example.org", "pw"));
		// An email already registered in signIn is refused, whatever the password.
		assertFalse(new DropboxStorage().createAccount(email, "other"));
	}

	@Test
	public void logsInWithTheRightPasswordOnly() {
		assertTrue(new DropboxStorage(email, password).login());
		assertFalse(new DropboxStorage(email, "wrong").login());
	}

	@Test
	public void storesContentThatItsPublicLinkGivesBackWhole() throws IOException {
		String link = storage.store("note.txt", "hello world");
		// The link itself is the failure message, so a wrong link is shown when the assertion
		// fails.
		assertTrue(link, link.endsWith("/note.txt"));
		assertEquals("hello world", storage.retrieve(link));

		StringBuilder payload = new StringBuilder();
		// Random 64-character chunks are appended until the length reaches 300 * 1024 = 307200
		// characters, to check that a large body comes back whole.
		while (payload.length() < 300 * 1024)
			payload.append(CryptoUtils.getRandomString(64));
		assertEquals(payload.toString(), storage.retrieve(storage.store("payload.txt", payload.toString())));

		File file = new File(folder.getRoot(), "file.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("file content".getBytes());
		out.close();
		assertEquals("file content", storage.retrieve(storage.store(file)));
	}

	@Test
	public void deletedFileIsNoLongerServed() {
		String link = storage.store("gone.txt", "soon gone");
		assertTrue(storage.deleteFile("gone.txt"));
		assertNull(storage.retrieve(link));
		// After deletion the link yields null, and a second delete of the same name reports false.
		assertFalse(storage.deleteFile("gone.txt"));
	}

	@Test
	public void storesNothingAfterLogout() {
		assertTrue(storage.logout());
		// After logout, store gives null instead of a link.
		assertNull(storage.store("late.txt", "too late"));
	}

	@Test
	public void deletedAccountCannotLogIn() {
		// The account holds a stored file when it is deleted, so deletion is checked on a
		// non-empty account.
		assertNotNull(storage.store("kept.txt", "kept"));
		assertTrue(storage.deleteAccount());
		assertFalse(storage.login());
	}
}
