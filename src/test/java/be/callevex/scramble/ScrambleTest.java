/*
 * Tests Scramble's key-ring listing, text and file encryption and public-key import with two
 * 1024-bit key rings generated once per class in a temporary folder. All tests share the alice
 * ring, while the second ring only supplies an exported master public key and its id.
 * addsAnExportedKeyAndDeletesIt takes the alice ring from one key to two and back to one, so the
 * one-key checks in other tests hold in whatever order the tests run. Failures are expected as
 * strings starting with "FAIL:" or as null, not as exceptions.
 */
package be.callevex.scramble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import be.callevex.scramble.openpgp.OpenPGPKey;

public class ScrambleTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static Scramble alice;
	private static String bobKey, bobId;

	@BeforeClass
	public static void generateKeyRings() throws IOException {
		alice = Fixtures.keyRing(folder.newFolder("alice"), "Alice <alice@example.org>", "alice-pw");
		Scramble bob = Fixtures.keyRing(folder.newFolder("bob"), "Bob <bob@example.org>", "bob-pw");
		// The exported master public key is kept as a string for the import test.
		bobKey = bob.getMasterPublicKey();
		bobId = bob.listPublicKeys()[0].keyId;
	}

	@Test
	public void generatesIntoTheDefaultRings() {
		// The no-argument constructor and this overload use the default ring paths, so the second
		// Scramble reads back what the first generated.
		assertTrue(new Scramble().generateKeyRing("Dora <dora@example.org>", "dora-pw", 1024));
		assertEquals("Dora", new Scramble().listPublicKeys()[0].keyName);
	}

	@Test
	public void listsTheKeysOfItsRings() {
		OpenPGPKey[] keys = alice.listPublicKeys();
		assertEquals(1, keys.length);
		assertEquals("Alice", keys[0].keyName);
		assertEquals("alice@example.org", keys[0].keyMail);
		assertEquals(1, alice.listSecretKeys().length);
		// trimUserId splits a user id into name and mail; given only "<mail>", the name part is
		// the empty string.
		assertArrayEquals(new String[] { "", "alice@example.org" }, Scramble.trimUserId("<alice@example.org>"));
	}

	@Test
	public void encryptsForAListedKeyAndDecryptsWithThePassphraseOnly() {
		String cipherText = alice.encrypt("Hello World!", new String[] { alice.listPublicKeys()[0].keyId });
		assertTrue(cipherText.startsWith("-----BEGIN PGP MESSAGE-----"));
		assertEquals("Hello World!", alice.decrypt(cipherText, "alice-pw"));
		// A wrong passphrase gives a FAIL message rather than an exception.
		assertEquals("FAIL: OpenPGP passphrase used is not a valid decryption", alice.decrypt(cipherText, "wrong"));
	}

	@Test
	public void encryptsAPictureFileAndDecryptsIt() throws IOException {
		// A 2400 by 1800 picture makes the file encrypted here a larger one.
		File picture = Fixtures.picture(folder.getRoot(), "cat.jpg", 2400, 1800);
		String encrypted = alice.encryptFile(picture.getPath(), new String[0]);
		// The encrypted file is written beside the input, with "-enc" appended to its path.
		assertEquals(picture.getPath() + "-enc", encrypted);
		String decrypted = alice.decryptFile(encrypted, "alice-pw");
		// The decrypted file must match the original byte for byte.
		assertArrayEquals(Fixtures.bytes(picture.getPath()), Fixtures.bytes(decrypted));
		assertEquals("FAIL: OpenPGP passphrase used is not a valid decryption", alice.decryptFile(encrypted, "wrong"));
	}

	@Test
	public void addsAnExportedKeyAndDeletesIt() {
		// The imported key reports the same id as the second ring's first key, and the alice
		// ring's count goes from 1 to 2.
		assertEquals(bobId, alice.addPublicKey(bobKey).keyId);
		assertEquals(2, alice.listPublicKeys().length);
		assertTrue(alice.deletePublicKey(bobId));
		assertEquals(1, alice.listPublicKeys().length);
	}

	@Test
	public void answersFailWithoutASecretKey() throws IOException {
		// This reuses the alice public ring with a new empty file as its secret ring, so
		// encryption finds no secret key for the sender.
		Scramble publicOnly = new Scramble(new File(folder.getRoot(), "alice/pub.bpg").getPath(), folder.newFile("empty-sec.bpg").getPath());
		String[] aliceId = { alice.listPublicKeys()[0].keyId };
		assertTrue(publicOnly.encrypt("text", aliceId).contains("No secret key for the sender"));
		File picture = Fixtures.picture(folder.getRoot(), "dog.jpg", 40, 30);
		// The file variant answers with a different FAIL message than the text variant.
		assertEquals("FAIL: OpenPGP Key used Problem", publicOnly.encryptFile(picture.getPath(), aliceId));
	}

	@Test
	public void answersFailOrNullWithoutKeyRings() {
		// Neither ring file exists; the secret ring path is relative to the working directory.
		Scramble none = new Scramble(new File(folder.getRoot(), "none.bpg").getPath(), "none.bpg");
		assertNull(none.listPublicKeys());
		assertNull(none.getMasterPublicKeyID());
		assertEquals("FAIL: OpenPGP Key Ring Not Found", none.encrypt("text", new String[0]));
		assertEquals("FAIL: OpenPGP Key Ring Not Found", none.decrypt("text", "pw"));
	}
}
