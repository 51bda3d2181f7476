package be.callevex.scramble.openpgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import be.callevex.scramble.Fixtures;
import be.callevex.scramble.Scramble;

/** Both OpenPGPcmd command lines, on rings each generates in the working directory (pub.bpg, sec.bpg). */
@RunWith(Parameterized.class)
public class OpenPGPcmdTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String bobId, ringsOf;

	@Parameters(name = "{0}")
	public static Object[][] commandLines() {
		Consumer<String[]> older = callevex.esat.kuleuven.be.openpgp.OpenPGPcmd::main;
		Consumer<String[]> scramble = OpenPGPcmd::main;
		return new Object[][] { { "older", older }, { "scramble", scramble } };
	}

	@Parameter(0)
	public String part;
	@Parameter(1)
	public Consumer<String[]> main;

	@BeforeClass
	public static void exportBobsKey() throws IOException {
		Scramble bob = Fixtures.keyRing(folder.newFolder("bob"), "Bob <bob@example.org>", "bob-pw");
		bobId = bob.listPublicKeys()[0].keyId;
		FileOutputStream out = new FileOutputStream("pkey.bpg");
		out.write(bob.getMasterPublicKey().getBytes());
		out.close();
	}

	/** Once for each command line, whose tests run one after another. */
	@Before
	public void generateKeyRing() {
		if (part.equals(ringsOf))
			return;
		run("genkeyring", "Alice <alice@example.org>", "alice-pw", "1024");
		ringsOf = part;
	}

	private String run(String... args) {
		return Fixtures.console(() -> main.accept(args));
	}

	@Test
	public void listsAndGetsTheKeys() {
		String listed = run("listpubkeys");
		assertTrue(listed, listed.contains("Alice <alice@example.org>"));
		String selected = run("getpubkey", Fixtures.value(listed, "id: "));
		assertTrue(selected, selected.contains("isEncryption: true"));
		assertEquals("1024", Fixtures.value(selected, "bits: "));
		String encryptionKey = Fixtures.value(selected, "id: ");

		String secret = run("listseckeys");
		assertEquals(encryptionKey, Fixtures.value(secret, "id: "));
		assertEquals(encryptionKey, Fixtures.value(run("getseckey", encryptionKey), "id: "));
	}

	@Test
	public void encryptsForAKeyAndDecryptsWithThePassphraseOnly() {
		String cipherText = Fixtures.message(run("encrypt", "Hello World!", Fixtures.value(run("listpubkeys"), "id (string): ")));
		assertTrue(run("decrypt", "alice-pw", cipherText).contains("Hello World!"));
		assertFalse(run("decrypt", "wrong", cipherText).contains("Hello World!"));
	}

	@Test
	public void encryptsForEveryRingWithoutAKeyId() {
		assertTrue(run("decrypt", "alice-pw", Fixtures.message(run("encrypt", "Hello World!"))).contains("Hello World!"));
	}

	@Test
	public void addsAKeyFromPkeyFileAndDeletesIt() {
		run("addpubkey");
		assertTrue(run("listpubkeys").contains("Bob <bob@example.org>"));
		assertEquals("true", Fixtures.value(run("delpubkey", bobId), "return: "));
		assertFalse(run("listpubkeys").contains("Bob <bob@example.org>"));
	}

	@Test
	public void generatesAnArmoredSecretKeyForTheUserId() throws Exception {
		String printed = run("genkeypair", "Carol <carol@example.org>", "carol-pw", "DSA");
		String armored = printed.substring(printed.indexOf("-----BEGIN PGP PRIVATE KEY BLOCK-----"));
		PGPSecretKeyRing ring = new PGPSecretKeyRing(new ArmoredInputStream(new ByteArrayInputStream(armored.getBytes())));
		assertEquals("Carol <carol@example.org>", ring.getSecretKey().getUserIDs().next());
		assertNotNull(ring.getSecretKey().extractPrivateKey("carol-pw".toCharArray(), "BC"));
	}
}
