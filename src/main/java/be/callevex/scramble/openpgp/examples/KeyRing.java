/*
 * Generates an OpenPGP key set made of a DSA master key and an ElGamal encryption subkey, writes
 * the secret and public rings to sec.bpg and pub.bpg in the working directory, and prints every
 * key found in a public ring file. generateOpenPGPKeyPair takes the self-signature preferences
 * from generateSubPacket, builds both rings with one generator, then reads the public file back
 * through readPublicKeyRings. loadKeyRing maps 0 and 1 to those two file names. Key generation
 * looks up the provider by the name "BC", so the Bouncy Castle provider must be registered first,
 * as main does.
 */
package be.callevex.scramble.openpgp.examples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.util.encoders.Hex;

public class KeyRing {

	/**
	 * Builds the hashed subpackets used for the master key self-signature.
	 * 
	 * @return the generated subpacket vector
	 */
	public static PGPSignatureSubpacketVector generateSubPacket() {
		// The first argument of each setter marks the subpacket as critical; it is false
		// throughout, so a receiver that does not understand a preference may ignore it instead of
		// rejecting the signature.
		PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
		subpacketGenerator.setKeyExpirationTime(false, 0); // 0: master key
															// does not expire
		subpacketGenerator.setPreferredSymmetricAlgorithms(false, new int[] {
				SymmetricKeyAlgorithmTags.AES_256,
				SymmetricKeyAlgorithmTags.AES_192,
				SymmetricKeyAlgorithmTags.AES_128,
				SymmetricKeyAlgorithmTags.TRIPLE_DES,
				SymmetricKeyAlgorithmTags.CAST5,
				SymmetricKeyAlgorithmTags.TRIPLE_DES,
				SymmetricKeyAlgorithmTags.TWOFISH });
		subpacketGenerator.setPreferredCompressionAlgorithms(false, new int[] {
				CompressionAlgorithmTags.ZLIB, CompressionAlgorithmTags.ZIP });
		subpacketGenerator
				.setPreferredHashAlgorithms(false, new int[] {
						HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA384,
						HashAlgorithmTags.SHA512 });
		subpacketGenerator.setExportable(false, true);
		return subpacketGenerator.generate();
	}

	/**
	 * Turns a public key algorithm tag into a printable name; any tag not listed here, including
	 * newer curve algorithms, prints as "unknown".
	 */
	public static String getAlgorithm(int algId) {
		switch (algId) {
		case PublicKeyAlgorithmTags.DIFFIE_HELLMAN:
			return "DIFFIE_HELLMAN";
		case PublicKeyAlgorithmTags.DSA:
			return "DSA";
		case PublicKeyAlgorithmTags.EC:
			return "EC";
		case PublicKeyAlgorithmTags.ECDSA:
			return "ECDSA";
		case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
			return "ELGAMAL_ENCRYPT";
		case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
			return "ELGAMAL_GENERAL";
		case PublicKeyAlgorithmTags.RSA_ENCRYPT:
			return "RSA_ENCRYPT";
		case PublicKeyAlgorithmTags.RSA_GENERAL:
			return "RSA_GENERAL";
		case PublicKeyAlgorithmTags.RSA_SIGN:
			return "RSA_SIGN";
		default:
			return "unknown";
		}
	}

	public static void readPublicKeyRings(final FileInputStream pubring)
			throws Exception {
		// The decoder stream accepts armored or binary input, and the collection is built from the
		// stream before it is closed on the next line.
		final PGPPublicKeyRingCollection pubRings = new PGPPublicKeyRingCollection(
				PGPUtil.getDecoderStream(pubring));
		pubring.close();
		final Iterator rIt = pubRings.getKeyRings();
		PGPPublicKeyRing pgpPub = null;
		while (rIt.hasNext()) {
			pgpPub = (PGPPublicKeyRing) rIt.next();
			try {
				// A ring whose master key cannot be read is reported and skipped, so one bad ring
				// does not end the listing of the others.
				pgpPub.getPublicKey();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			final Iterator it = pgpPub.getPublicKeys();
			// The first key returned by each ring is printed as the master and later ones are
			// marked as subkeys; for rings written by generateOpenPGPKeyPair that is the DSA key,
			// then the ElGamal key.
			boolean first = true;
			while (it.hasNext()) {
				final PGPPublicKey pgpKey = (PGPPublicKey) it.next();
				if (first) {
					System.out.println("Key ID: "
							+ Long.toHexString(pgpKey.getKeyID()));
					first = false;
				} else {
					System.out.println("Key ID: "
							+ Long.toHexString(pgpKey.getKeyID())
							+ " (subkey)");
				}
				System.out.println("            Algorithm: "
						+ KeyRing.getAlgorithm(pgpKey.getAlgorithm()));
				System.out.println("            Fingerprint: "
						+ new String(Hex.encode(pgpKey.getFingerprint())));

				System.out.println("key Id: "
						+ Long.toHexString(pgpKey.getKeyID()));
				System.out.println(pgpKey.isMasterKey() + " | "
						+ pgpKey.getBitStrength() + " ("
						+ pgpKey.getCreationTime() + ")");
			}
		}
	}

	/**
	 * I/O and parse failures are only printed, so a caller sees neither an exception nor a result.
	 */
	public static void getPGPPublicKey(FileInputStream keyring, long keyId) {
		try {
			PGPPublicKeyRingCollection pubRing = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(keyring));
			pubRing.getPublicKey(keyId);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (PGPException pgpe) {
			pgpe.printStackTrace();
		}
	}

	public static void generateOpenPGPKeyPair(String userId, String passphrase,
			int nrbits) throws Exception {
		// DSA Key pair
		final KeyPairGenerator dsaKpg = KeyPairGenerator.getInstance("DSA",
				"BC");
		// The DSA master is always 1024 bits; nrbits sizes only the ElGamal subkey.
		dsaKpg.initialize(1024);
		final KeyPair dsaKp = dsaKpg.generateKeyPair();

		// ELGAMAL Key pair
		final KeyPairGenerator elgKpg = KeyPairGenerator.getInstance(
				"ELGAMAL", "BC");
		// The provider generates a new ElGamal group of nrbits bits.
		elgKpg.initialize(nrbits);
		final KeyPair elgKp = elgKpg.generateKeyPair();

		// Each key takes the current time as its creation time, which feeds into its OpenPGP
		// fingerprint and key ID, so generating again yields different IDs even for the same key
		// material.
		final PGPKeyPair dsaKeyPair = new PGPKeyPair(PublicKeyAlgorithmTags.DSA, dsaKp,
				new Date()); // 0x11 master key
		final PGPKeyPair elgKeyPair = new PGPKeyPair(
				PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, elgKp, new Date()); // 0x10
																			// subkey
		final PGPSignatureSubpacketVector subpacketVector = KeyRing
				.generateSubPacket();

		// The DEFAULT_CERTIFICATION self-signature binds userId to the DSA master and carries the
		// hashed subpackets from generateSubPacket. true selects a SHA-1 checksum on the encrypted
		// secret keys.
		final PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(
				PGPSignature.DEFAULT_CERTIFICATION, dsaKeyPair, userId,
				SymmetricKeyAlgorithmTags.AES_256,
				passphrase.toCharArray(), true, subpacketVector, null,
				new SecureRandom(), "BC");
		// The subkey is bound with a signature from the master key and must be added before either
		// ring is generated, or it would be missing from both.
		keyRingGen.addSubKey(elgKeyPair);

		// write key rings to files
		final File secretOut = new File("sec.bpg");
		// Existing files of the same name are overwritten; the secret ring holds the private keys
		// encrypted with AES-256 under the passphrase.
		final OutputStream osSecretKeyRing = new FileOutputStream(secretOut);
		keyRingGen.generateSecretKeyRing().encode(osSecretKeyRing);
		osSecretKeyRing.close();

		final File publicOut = new File("pub.bpg");
		final OutputStream osPublicKeyRing = new FileOutputStream(publicOut);
		keyRingGen.generatePublicKeyRing().encode(osPublicKeyRing);
		osPublicKeyRing.close();
		// readPublicKeyRings closes this stream after parsing, so no handle is left open.
		KeyRing.readPublicKeyRings(new FileInputStream(publicOut));
		System.out.println("DSAElGamalKeyRingGenerator DONE");
	}

	/**
	 * 0 selects the public ring and 1 the secret ring; any other value returns null, and a missing
	 * file throws FileNotFoundException.
	 */
	public static FileInputStream loadKeyRing(int keyring)
			throws FileNotFoundException {
		if (keyring == 0) {
			return new FileInputStream(new File("pub.bpg"));
		} else if (keyring == 1) {
			return new FileInputStream(new File("sec.bpg"));
		}
		return null;
	}

	/*
	 * Loads the public key ring collection; no key is added yet.
	 */
	public static void addNewPGPKey(String userId, String passphrase) {
		
		PGPPublicKeyRingCollection keyRingCollection;
		try {
			keyRingCollection = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(loadKeyRing(0)));
		} catch (FileNotFoundException fnfe) {
			// A missing pub.bpg prints only its message, while parse errors print a full stack
			// trace; either way the method returns normally.
			System.err.println(fnfe.getMessage());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (PGPException pgpe) {
			pgpe.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		// Registers the provider under the name "BC" that key generation asks for.
		Security.addProvider(new BouncyCastleProvider());
		System.out.println("Starting....");
		try {

			// read the public key ring
			KeyRing.readPublicKeyRings(KeyRing.loadKeyRing(0));

		} catch (Exception e) {
			// A missing pub.bpg lands here because loadKeyRing throws before any parsing starts.
			System.err.println("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		System.out.println("End\t....");
	}
}
