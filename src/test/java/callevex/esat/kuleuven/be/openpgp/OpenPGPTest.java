package callevex.esat.kuleuven.be.openpgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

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

/**
 * The two older OpenPGP classes (default package, and this package), which have the same members,
 * on their default rings (pub.bpg, sec.bpg in the working directory).
 */
@RunWith(Parameterized.class)
public class OpenPGPTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static String bobKey, bobId;

	@Parameters(name = "{0}")
	public static Object[] classes() {
		return new Object[] { "OpenPGP", OpenPGP.class.getName() };
	}

	@Parameter
	public String className;

	@BeforeClass
	public static void generateKeyRings() throws IOException {
		assertTrue(new OpenPGP().generateKeyRing("Alice <alice@example.org>", "alice-pw", 1024));
		Scramble bob = Fixtures.keyRing(folder.newFolder("bob"), "Bob <bob@example.org>", "bob-pw");
		bobKey = bob.getMasterPublicKey();
		bobId = bob.listPublicKeys()[0].keyId;
	}

	@Test
	public void generatesAddsAndDeletesAtTheGivenPaths() throws Exception {
		String pub = new File(folder.getRoot(), "carol-pub.bpg").getPath(), sec = new File(folder.getRoot(), "carol-sec.bpg").getPath();
		assertEquals(true, call(openpgp(), "generateKeyRing", "Carol <carol@example.org>", "carol-pw", 1024, pub, sec));
		Object carol = Class.forName(className).getConstructor(String.class, String.class).newInstance(pub, sec);
		assertEquals("Carol", field(keys(carol, "listPublicKeys")[0], "keyName"));
		assertEquals("carol@example.org", field(keys(carol, "listPublicKeys")[0], "keyMail"));
		assertEquals("Alice", field(keys(openpgp(), "listPublicKeys")[0], "keyName"));
		assertEquals(true, call(carol, "addPublicKey", bobKey));
		assertEquals(2, keys(carol, "listPublicKeys").length);
		assertEquals(true, call(carol, "deletePublicKey", bobId));
		assertEquals(1, keys(carol, "listPublicKeys").length);
	}

	@Test
	public void listsPublicAndSecretKeys() throws Exception {
		assertEquals(1, keys(openpgp(), "listPublicKeys").length);
		assertEquals(1, keys(openpgp(), "listSecretKeys").length);
		assertFalse("a secret key ring was written out", new File("skey0.bpg").exists());
	}

	@Test
	public void encryptsForAListedKeyAndDecryptsWithThePassphraseOnly() throws Exception {
		Object openpgp = openpgp();
		String id = field(keys(openpgp, "listPublicKeys")[0], "keyId");
		String cipherText = (String) call(openpgp, "encrypt", "Hello World!", new String[] { id });
		assertTrue(cipherText.startsWith("-----BEGIN PGP MESSAGE-----"));
		assertEquals("Hello World!", call(openpgp, "decrypt", cipherText, "alice-pw"));
		assertEquals("FAIL: OpenPGP passphrase used is not a valid decryption", call(openpgp, "decrypt", cipherText, "wrong"));
		assertEquals("FAIL: OpenPGP Key used Problem", call(openpgp, "encrypt", "Hello World!", new String[] { "1234" }));
	}

	@Test
	public void addsAnExportedKeyAndDeletesIt() throws Exception {
		Object openpgp = openpgp();
		assertEquals(true, call(openpgp, "addPublicKey", bobKey));
		assertEquals(2, keys(openpgp, "listPublicKeys").length);
		assertEquals(true, call(openpgp, "deletePublicKey", bobId));
		assertEquals(1, keys(openpgp, "listPublicKeys").length);
	}

	private Object openpgp() throws Exception {
		return Class.forName(className).getConstructor().newInstance();
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				return method.invoke(target, args);
		}
		throw new NoSuchMethodException(name);
	}

	private static Object[] keys(Object target, String method) throws Exception {
		return (Object[]) call(target, method);
	}

	private static String field(Object key, String name) throws Exception {
		return (String) key.getClass().getField(name).get(key);
	}
}
