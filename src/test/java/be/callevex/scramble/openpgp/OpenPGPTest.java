package be.callevex.scramble.openpgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import be.callevex.scramble.Fixtures;
import be.callevex.scramble.Scramble;

/** The Scramble part's OpenPGP on its default rings (pub.bpg, sec.bpg in the working directory). */
public class OpenPGPTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static OpenPGP openpgp = new OpenPGP();
	private static String bobKey, bobId;

	@BeforeClass
	public static void generateKeyRings() throws IOException {
		run("gen", "Alice <alice@example.org>", "alice-pw");
		Scramble bob = Fixtures.keyRing(folder.newFolder("bob"), "Bob <bob@example.org>", "bob-pw");
		bobKey = bob.getMasterPublicKey();
		bobId = bob.listPublicKeys()[0].keyId;
	}

	private static String run(String... args) {
		return Fixtures.console(() -> OpenPGP.main(args));
	}

	@Test
	public void mainListsEncryptsAndDecryptsOnTheRingsGenWrote() {
		String listed = run("pkeys");
		int alice = listed.indexOf("| Alice\n");
		assertTrue(listed, alice > 0);
		String id = listed.substring(listed.lastIndexOf('\n', alice) + 1, alice);
		String cipherText = Fixtures.message(run("crypt", "Hello World!", id));
		assertTrue(run("decrypt", cipherText, "alice-pw").contains("Hello World!"));
	}

	@Test
	public void generatesAtTheGivenPaths() {
		String pub = new File(folder.getRoot(), "carol-pub.bpg").getPath(), sec = new File(folder.getRoot(), "carol-sec.bpg").getPath();
		assertTrue(openpgp.generateKeyRing("Carol <carol@example.org>", "carol-pw", 1024, pub, sec));
		assertEquals("Carol", new OpenPGP(pub, sec).listPublicKeys()[0].keyName);
	}

	@Test
	public void listsPublicAndSecretKeys() {
		assertEquals("Alice", openpgp.listPublicKeys()[0].keyName);
		assertEquals("alice@example.org", openpgp.listPublicKeys()[0].keyMail);
		assertEquals(1, openpgp.listSecretKeys().length);
		assertFalse("a secret key ring was written out", new File("skey0.bpg").exists());
	}

	@Test
	public void encryptsForAListedKeyAndDecryptsWithThePassphraseOnly() {
		String cipherText = openpgp.encrypt("Hello World!", new String[] { openpgp.listPublicKeys()[0].keyId });
		assertTrue(cipherText.startsWith("-----BEGIN PGP MESSAGE-----"));
		assertEquals("Hello World!", openpgp.decrypt(cipherText, "alice-pw"));
		assertEquals("FAIL: OpenPGP passphrase used is not a valid decryption", openpgp.decrypt(cipherText, "wrong"));
		assertEquals("FAIL: OpenPGP Key used Problem", openpgp.encrypt("Hello World!", new String[] { "1234" }));
	}

	@Test
	public void addsAnExportedKeyAndDeletesIt() {
		int before = openpgp.listPublicKeys().length;
		assertTrue(openpgp.addPublicKey(bobKey));
		assertEquals(before + 1, openpgp.listPublicKeys().length);
		assertTrue(openpgp.deletePublicKey(new String[] { bobId }));
		assertEquals(before, openpgp.listPublicKeys().length);
	}

	@Test
	public void genextraAddsAKeyRing() {
		int before = openpgp.listPublicKeys().length;
		assertTrue(openpgp.genextraOpenPGPKeyRing("Extra <extra@example.org>", "extra-pw", 1024));
		OpenPGP.OpenPGPkey[] keys = openpgp.listPublicKeys();
		assertEquals(before + 1, keys.length);
		for (OpenPGP.OpenPGPkey key : keys) {
			if (key.keyName.equals("Extra"))
				assertTrue(openpgp.deletePublicKey(new String[] { key.keyId }));
		}
		assertEquals(before, openpgp.listPublicKeys().length);
	}
}
