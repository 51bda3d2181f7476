package be.callevex.scramble.openpgp;

import be.callevex.scramble.Scramble;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.util.encoders.Hex;

public class OpenPGPKeyRingManager extends OpenPGPKeyRing {

	// This is the default pubkey file and the seckey file used
	private String pubPath = "pub.bpg";
	private String secPath = "sec.bpg";

	// a constructor with default public key path = "pub.bpg" and secret key path = "sec.bpg"
	public OpenPGPKeyRingManager() {
		super();
	}

	public OpenPGPKeyRingManager(String publicKeyRingPath, String secretKeyRingPath) {
		super();
		this.pubPath = publicKeyRingPath;
		this.secPath = secretKeyRingPath;
	}

	/**
	 * This method is to load public keyring file and secrete keyring to object
	 * 
	 * @throws IOException
	 * @throws PGPException
	 */

	public void loadKeyRings() throws IOException, PGPException {

		this.loadKeyRings(pubPath, secPath);
	}

	/**
	 * This method is used to save the public key to the keyring file
	 * 
	 * @throws IOException
	 */
	public void saveOpenPGPPublicKeyRing() throws IOException {
		this.saveOpenPGPPublicKeyRing(pubPath);
	}

	/**
	 * Generating a DSA/ELGAMAL KEY RING and writing it to the default pubkey file and seckey file
	 * 
	 * @param userId
	 *            the combination of email and name of the key owner
	 * @param passphrase
	 *            the passphrase for protecting the private key
	 * @param keySize
	 *            the key size
	 * 
	 * @throws NoSuchProviderException
	 * @throws PGPException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public void generateOpenPGPKeyRing(String userId, String passphrase, int keySize) throws NoSuchProviderException, PGPException, IOException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		PGPKeyPair dsaKeyPair = generateOpenPGPKeyPair("DSA", keySize);
		PGPKeyPair elgKeyPair = generateOpenPGPKeyPair("ELGAMAL", keySize);

		PGPSignatureSubpacketVector subpacketVector = generateSubPacket();

		PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(PGPSignature.DEFAULT_CERTIFICATION, dsaKeyPair, userId, SymmetricKeyAlgorithmTags.CAST5, passphrase.toCharArray(), true,
				subpacketVector, null, new SecureRandom(), "BC");

		keyRingGen.addSubKey(elgKeyPair);

		File secretOut = new File(this.secPath);
		if (!secretOut.exists()) {
			secretOut.createNewFile();
		}
		OutputStream osSecretKeyRing = new FileOutputStream(secretOut);
		keyRingGen.generateSecretKeyRing().encode(osSecretKeyRing);
		osSecretKeyRing.close();

		File publicOut = new File(this.pubPath);
		if (!publicOut.exists()) {
			publicOut.createNewFile();
		}
		OutputStream osPublicKeyRing = new FileOutputStream(publicOut);
		keyRingGen.generatePublicKeyRing().encode(osPublicKeyRing);
		osPublicKeyRing.close();
	}

	/**
	 * This method is that generate key pairs with given algorithm and key size. The paramerter of algorithm that can be set is:RSA/DSA/ELGAMAL. For
	 * "ELGAMAL", a new group of the key size is generated for each key pair.
	 * 
	 * @param algorithm
	 *            a string to specify the PGP algorithm
	 * @param keySize
	 *            key size
	 * 
	 * @return a PGPKeyPair
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws PGPException
	 * @throws NoSuchProviderException
	 * @throws InvalidAlgorithmParameterException
	 */
	public PGPKeyPair generateOpenPGPKeyPair(String algorithm, int keySize) throws NoSuchAlgorithmException, PGPException, NoSuchProviderException, InvalidAlgorithmParameterException {
		KeyPairGenerator keypairgen = KeyPairGenerator.getInstance(algorithm, "BC");

		keypairgen.initialize(keySize);

		KeyPair keypair = keypairgen.generateKeyPair();
		PGPKeyPair keypairvalue = new PGPKeyPair(getAlgorithmId(algorithm), keypair, new Date());

		return keypairvalue;
	}

	/**
	 * Generating a DSA/ELGAMAL KEY RING and adding its public key ring to the public keyring file
	 * 
	 * @param userId
	 *            the combination of email and name of the key owner
	 * @param passphrase
	 *            the passphrase for protecting the private key
	 * @param keySize
	 *            the key size
	 * @throws NoSuchProviderException
	 * @throws PGPException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public void genextraOpenPGPKeyRing(String userId, String passphrase, int keySize) throws NoSuchProviderException, PGPException, IOException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		PGPKeyPair dsaKeyPair = generateOpenPGPKeyPair("DSA", keySize);
		PGPKeyPair elgKeyPair = generateOpenPGPKeyPair("ELGAMAL", keySize);

		PGPSignatureSubpacketVector subpacketVector = generateSubPacket();

		PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(PGPSignature.DEFAULT_CERTIFICATION, dsaKeyPair, userId, SymmetricKeyAlgorithmTags.CAST5, passphrase.toCharArray(), true,
				subpacketVector, null, new SecureRandom(), "BC");

		keyRingGen.addSubKey(elgKeyPair);

		boolean ret = true;
		// to save the keyring
		try {
			PGPPublicKeyRing pg = keyRingGen.generatePublicKeyRing();
			this.loadKeyRings();
			this.addOpenPGPPublicKey(pg);
			this.saveOpenPGPPublicKeyRing(pubPath);
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		System.out.println("result: " + ret);
		if (!ret)
			throw new PGPException("The key ring could not be added");
	}

	/**
	 * This function is used for adding the new key which is presented in Ascii armored format
	 * 
	 * @param in
	 *            an input stream with ASCII armored public key
	 * @return null if error happened
	 */
	public OpenPGPKey addOpenPGPPublicKey(InputStream in) {
		try {
			this.loadKeyRings();
			ArmoredInputStream ain = new ArmoredInputStream(in);
			PGPPublicKeyRing newPublicKey = new PGPPublicKeyRing(ain);
			this.addOpenPGPPublicKey(newPublicKey);
			PGPPublicKey publickey = newPublicKey.getPublicKey();

			OpenPGPKey newkey = new OpenPGPKey();

			newkey.fingerPrint = new String(Hex.encode(publickey.getFingerprint()));
			newkey.keyExpi = "BouncyCastle";
			newkey.keyId = Long.toString(publickey.getKeyID());
			Iterator iterator = publickey.getUserIDs();
			while (iterator.hasNext()) {
				String userid = (String) iterator.next();

				String[] result = Scramble.trimUserId(userid);
				newkey.keyName = result[0];
				newkey.keyMail = result[1];
			}

			// save the new key to the local public key ring
			this.saveOpenPGPPublicKeyRing(pubPath);
			return newkey;

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}

	}

	/**
	 * This method is used for deleting the OpenPGP key pairs by the given keyIds
	 * 
	 * @param keyId
	 *            the array of keyIds to be deleted
	 * @return true if delete success, otherwise false
	 */
	public boolean deleteOpenPGPKey(String[] keyId) {

		try {
			this.loadKeyRings();
			for (int i = 0; i < keyId.length; i++) {
				PGPPublicKeyRing pk = this.getOpenPGPPublicKeyRing(Long.parseLong(keyId[i]));
				this.removeOpenPGPKeyRing(pk);
			}
			this.saveOpenPGPPublicKeyRing(pubPath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}

	}

	/**
	 * delete a pgp key by keyId
	 * 
	 * @param keyId
	 * @return true if delete success, if can not find any keys then return false
	 */

	public boolean deleteOpenPGPKey(Long keyId) {
		try {
			this.loadKeyRings();
			PGPPublicKeyRing pk = this.getOpenPGPPublicKeyRing(keyId);
			this.removeOpenPGPKeyRing(pk);
			this.saveOpenPGPPublicKeyRing(pubPath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
	}

	/**
	 * This method is used for listing the public OpenPGP Keys
	 * 
	 * @param keyId
	 *            if keyId is not null, just return the specific key with the id, otherwise return all public keys in public key ring
	 * 
	 * @return the public key arrayList if success, otherwise return null
	 * 
	 * 
	 */
	public ArrayList<PGPPublicKey> listOpenPGPPublicKeys(String keyId) {
		try {
			ArrayList<PGPPublicKey> keys;
			if (keyId != null) {
				keys = new ArrayList<PGPPublicKey>();
				keys.add(this.getOpenPGPPublicKey(Long.parseUnsignedLong(keyId, 16)));

			} else {

				keys = this.getOpenPGPPublicKeys();
			}

			return keys;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This method is used for listing the secrete keys
	 * 
	 * @param keyId
	 *            if keyId is not null, just return the specific key with the id, other return all secretKeys
	 * @return if success return secrete keys, otherwise return null
	 */

	public ArrayList<PGPSecretKey> listOpenPGPSecretKey(String keyId) {
		try {
			ArrayList<PGPSecretKey> keys;
			if (keyId != null) {

				keys = new ArrayList<PGPSecretKey>();
				keys.add(this.getOpenPGPSecretKey(Long.parseUnsignedLong(keyId, 16)));

			} else {

				keys = this.getOpenPGPSecretKeys();
			}

			// output to console
			printSecretKeys(keys);

			return keys;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Prints each secret key to the console
	 */
	public static void printSecretKeys(ArrayList<PGPSecretKey> keys) {
		for (int i = 0; i < keys.size(); i++) {
			System.out.println("############################");
			PGPSecretKey sk = keys.get(i);
			System.out.println("id: " + Long.toHexString(sk.getKeyID()));
			System.out.println("pkey: " + sk.getPublicKey());
			System.out.println("master: " + sk.isMasterKey());
			System.out.println("############################");
		}
	}

	/**
	 * This is the help function fo generatingPairs(.) It will generate the suggested subpacket generator. The settings used in PGP keys are shown below.
	 * 
	 * 
	 * @return returns a complete standart subpacket vector which can be parameterized to PGPKeyRing as well files and user attributes.
	 */

	public PGPSignatureSubpacketVector generateSubPacket() {
		PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
		subpacketGenerator.setKeyExpirationTime(false, 0);
		subpacketGenerator.setPreferredSymmetricAlgorithms(false, new int[] { SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192, SymmetricKeyAlgorithmTags.AES_128,
				SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.TWOFISH });
		subpacketGenerator.setPreferredCompressionAlgorithms(false, new int[] { CompressionAlgorithmTags.ZLIB, CompressionAlgorithmTags.ZIP });
		subpacketGenerator.setPreferredHashAlgorithms(false, new int[] { HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA384, HashAlgorithmTags.SHA512 });
		subpacketGenerator.setExportable(false, true);

		return subpacketGenerator.generate();
	}

	/**
	 * This method is used to identify the PGP algorithms. String-> int
	 * 
	 * @param algorithm
	 *            a string to specify the algorithm name
	 * @return int
	 */
	public static int getAlgorithmId(String algorithm) {
		if (algorithm.equalsIgnoreCase("RSA")) {
			return PublicKeyAlgorithmTags.RSA_GENERAL;
		} else if (algorithm.equalsIgnoreCase("DSA")) {
			return PublicKeyAlgorithmTags.DSA;
		} else if (algorithm.equalsIgnoreCase("ELGAMAL")) {
			return PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT;
		} else {
			return 0;
		}

	}

	/**
	 * Converter for algorithms. Int->String
	 * 
	 * @param algId
	 *            an int to identify the algorithm
	 * @return a string
	 */
	public static String getAlgorithm(int algId) {
		switch (algId) {
		case PublicKeyAlgorithmTags.RSA_GENERAL:
			return "RSA_GENERAL";
		case PublicKeyAlgorithmTags.RSA_ENCRYPT:
			return "RSA_ENCRYPT";
		case PublicKeyAlgorithmTags.RSA_SIGN:
			return "RSA_SIGN";
		case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
			return "ELGAMAL_ENCRYPT";
		case PublicKeyAlgorithmTags.DSA:
			return "DSA";
		case PublicKeyAlgorithmTags.EC:
			return "EC";
		case PublicKeyAlgorithmTags.ECDSA:
			return "ECDSA";
		case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
			return "ELGAMAL_GENERAL";
		case PublicKeyAlgorithmTags.DIFFIE_HELLMAN:
			return "DIFFIE_HELLMAN";
		}
		return "unknown";
	}
}
