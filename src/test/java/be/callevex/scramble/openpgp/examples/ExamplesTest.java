package be.callevex.scramble.openpgp.examples;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import be.callevex.scramble.Fixtures;

/** The examples, on pub.bpg and sec.bpg in the working directory. */
public class ExamplesTest {

	private static PGPPublicKeyRing publicRing;
	private static PGPSecretKeyRing secretRing;

	@BeforeClass
	public static void generateKeyPair() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyRing.generateOpenPGPKeyPair("Alice <alice@example.org>", "alice-pw", 1024);
		publicRing = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new FileInputStream("pub.bpg")));
		secretRing = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new FileInputStream("sec.bpg")));
	}

	@Test
	public void readsTheGeneratedKeyRing() {
		String printed = Fixtures.console(() -> {
			try {
				KeyRing.readPublicKeyRings(KeyRing.loadKeyRing(0));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String masterId = Long.toHexString(publicRing.getPublicKey().getKeyID());
		assertTrue(printed, printed.contains("Key ID: " + masterId + "\n            Algorithm: DSA"));
		assertTrue(printed, printed.contains("(subkey)\n            Algorithm: ELGAMAL_ENCRYPT"));
		assertTrue(printed, printed.contains("false | 1024 ("));
	}

	@Test
	public void storesAndLoadsWithThePasswordOnly() throws Exception {
		PGPKeyStore store = new PGPKeyStore("BC");
		store.load(null, null);
		store.addPublicKeyRing(publicRing);
		store.addSecretKeyRing(secretRing);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		store.store(saved, "store-pw".toCharArray());

		PGPKeyStore loaded = new PGPKeyStore("BC");
		loaded.load(new ByteArrayInputStream(saved.toByteArray()), "store-pw".toCharArray());
		long keyId = publicRing.getPublicKey().getKeyID();
		assertTrue(loaded.containsPublicKey(keyId) && loaded.containsSecretKey(keyId));
		try {
			new PGPKeyStore("BC").load(new ByteArrayInputStream(saved.toByteArray()), "wrong".toCharArray());
			throw new AssertionError("loaded with a wrong password");
		} catch (PGPException expected) {
		}
	}

	@Test
	public void addsAndDeletesAKeyRing() throws Exception {
		PGPKeyStore store = new PGPKeyStore("BC");
		store.load(null, null);
		long keyId = publicRing.getPublicKey().getKeyID();
		store.addPublicKeyRing(publicRing);
		assertTrue(store.containsKey(keyId));
		store.deleteKey(keyId);
		assertFalse(store.containsKey(keyId));
	}
}
