/*
 * Tests the Facebook client against a local FacebookServer seeded from a text file and made known
 * through the facebook.url property. signedInAddress asks the server for the login redirect
 * without following it, and the "code=" value of that address is traded for a token. pasting puts
 * the address on standard input, so code that reads it from the console signs in without a person.
 * Some tests create or delete an access_token file in the working directory.
 */
package be.callevex.scramble.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.restfb.exception.FacebookOAuthException;
import com.sun.net.httpserver.HttpServer;

import be.callevex.scramble.Fixtures;
import standin.FacebookServer;

/** Facebook against the Facebook stand-in on a free loopback port, signed in as Alice (100). */
public class FacebookTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer server;

	@BeforeClass
	public static void startStandIn() throws IOException {
		File data = folder.newFile("facebook.txt");
		FileOutputStream out = new FileOutputStream(data);
		// Three users are seeded, with 100 and 200 friends; album 10 "Scramble" belongs to 100 and
		// album 20 "Holiday" to 200.
		out.write(("user 100 Alice Example\nuser 200 Bob Example\nuser 300 Carol Example\nfriend 100 200\n"
				+ "album 10 100 Scramble\nalbum 20 200 Holiday\n").getBytes());
		out.close();
		server = FacebookServer.start(0, data.getPath());
		System.setProperty("facebook.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		System.clearProperty("facebook.url");
		server.stop(0);
	}

	/** The address the browser ends on after signing in. */
	private static String signedInAddress() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(FacebookData.getLoginRedirectURL()).openConnection();
		// Redirects are not followed so that the Location header, which carries the code, can be
		// read; getHeaderField sends the request.
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location");
	}

	/** Runs Facebook's sign-in with the address the browser ended on pasted on standard input. */
	private static <T> T pasting(String address, java.util.concurrent.Callable<T> signIn) throws Exception {
		InputStream in = System.in;
		// The address plus a newline reads as one pasted line, and System.in is restored in
		// finally even if sign-in throws.
		System.setIn(new ByteArrayInputStream((address + "\n").getBytes()));
		try {
			return signIn.call();
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void tradesEachCodeForATokenOnce() throws IOException {
		// The code is everything after the first "code=", and a second exchange of the same code
		// yields null.
		String code = signedInAddress().split("code=")[1];
		assertNotNull(Facebook.getToken(code));
		assertNull(Facebook.getToken(code));
	}

	@Test
	public void signsInThroughTheBrowserHandler() throws Exception {
		// getToken(null) reads the pasted address from standard input.
		String token = pasting(signedInAddress(), () -> Facebook.getToken(null));
		assertEquals("Alice Example", new Facebook(token).getNameFromId("me"));
	}

	@Test
	public void keepsTheTokenInTheAccessTokenFile() throws Exception {
		// Deleting the file first makes the constructor go through the pasted sign-in.
		new File("access_token").delete();
		Facebook signedIn = pasting(signedInAddress(), () -> new Facebook());
		assertTrue(new File("access_token").exists());
		assertEquals("Alice Example", signedIn.getNameFromId("me"));
		// the file is read now: nothing is pasted
		assertEquals("Alice Example", pasting("", () -> new Facebook()).getNameFromId("me"));
	}

	@Test
	public void storesNoTokenWhenNoneIsGiven() throws Exception {
		new File("access_token").delete();
		// A code the server does not know yields no token, and no access_token file is written.
		pasting("http://127.0.0.1/done?code=unknown", () -> new Facebook());
		assertFalse(new File("access_token").exists());
	}

	@Test
	public void listsFriendsAndNamesKnownIdsOnly() throws Exception {
		Facebook facebook = new Facebook(Facebook.getToken(signedInAddress().split("code=")[1]));
		// Only 200 is listed, because 300 is not a friend of 100.
		assertArrayEquals(new String[] { "200" }, facebook.getListOfFriends());
		assertEquals("Bob Example", facebook.getNameFromId("200"));
		assertNull(facebook.getNameFromId("999"));
	}

	@Test
	public void findsPostedPicturesByAlbumAndName() throws Exception {
		Facebook facebook = new Facebook(Facebook.getToken(signedInAddress().split("code=")[1]));
		File picture = Fixtures.picture(folder.getRoot(), "cat.jpg", 120, 90);
		assertTrue(facebook.postPicture(picture.getPath(), "cat in album", "Scramble"));
		assertTrue(facebook.postPicture(picture.getPath(), "cat on wall", "No such album"));

		File served = new File(folder.getRoot(), "served.jpg");
		// The returned URL is downloaded and compared byte for byte with the posted picture.
		Files.copy(new URL(facebook.getPictureOfFriend("100", "Scramble", "cat in album")).openStream(), served.toPath());
		assertArrayEquals(Fixtures.bytes(picture.getPath()), Fixtures.bytes(served.getPath()));
		assertNotNull(facebook.getPictureOfFriend("me", "Wall Photos", "cat on wall"));
		assertNull(facebook.getPictureOfFriend("100", "Scramble", "no such picture"));
		// User 200 has no album by that name, so null is returned.
		assertNull(facebook.getPictureOfFriend("200", "No such album", "cat in album"));
	}

	/**
	 * An unknown token makes the restfb call fail with FacebookOAuthException.
	 */
	@Test(expected = FacebookOAuthException.class)
	public void rejectsAnUnknownToken() {
		new Facebook("unknown-token").getListOfFriends();
	}
}
