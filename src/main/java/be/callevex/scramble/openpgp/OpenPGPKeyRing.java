package be.callevex.scramble.openpgp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * This class is used for loading/creating/deleting keyring. This is an abstract class, it should not be instantiated. the concrete implement is in {@link OpenPGPKeyRingManager}.
 * 
 */
public abstract class OpenPGPKeyRing {

	private PGPPublicKeyRingCollection pubKeyRingCollection;
	private PGPSecretKeyRingCollection secKeyRingCollection;

	/**
	 * It will load two keyrings from appointed public key ring {@link Public-key ring file} and secrete key ring file ({@link Secrete-key ring file})
	 * 
	 * @param pubPath
	 *            the {@link Public-key ring file}
	 * @param secPath
	 *            the {@link Secrete-key ring file}
	 * 
	 * @throws IOException
	 * @throws PGPException
	 */
	public void loadKeyRings(String pubPath, String secPath) throws IOException, PGPException {

		setOpenPGPPublicKeyRing(pubPath);
		setOpenPGPSecretKeyRing(secPath);
	}

	/**
	 * This method is used to load the object {@link PGPPublicKeyRingCollection} by reading public keyring enumerated by {@link Public-key ring file}
	 * 
	 * @param pathName
	 *            the pathname to the {@link Public-key ring file}
	 * @throws IOException
	 * @throws PGPException
	 */
	public void setOpenPGPPublicKeyRing(String pathName) throws IOException, PGPException {

		InputStream pubring = new FileInputStream(new File(pathName));
		pubKeyRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(pubring));
		pubring.close();
	}

	/**
	 * This method is used to load the object {@link PGPSecretKeyRingCollection} by reading secrete keyring enumerated by {@link Secrete-key ring file}
	 * 
	 * @param pathName
	 *            the pathname to the {@link Secrete-key ring file}
	 * @throws IOException
	 * @throws PGPException
	 */
	public void setOpenPGPSecretKeyRing(String pathName) throws IOException, PGPException {

		InputStream secring = new FileInputStream(new File(pathName));
		secKeyRingCollection = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(secring));
		secring.close();
	}

	/**
	 * This method is used to save the public key to the keyring file
	 * 
	 * @param pathname
	 *            The path of public keyring file (stored the public keys)
	 * 
	 * @throws IOException
	 */
	public void saveOpenPGPPublicKeyRing(String pathname) throws IOException {

		File publicOut = new File(pathname);
		OutputStream osPublicKeyRing = new FileOutputStream(publicOut);
		pubKeyRingCollection.encode(osPublicKeyRing);
		osPublicKeyRing.close();
	}

	/**
	 * This method is used for adding a new OpenPGP Public Key Ring into {@link PGPPublicKeyRingCollection}
	 * 
	 * @param pubRing
	 *            an OpenPGP Public Key Ring (containning the public key)
	 * @throws IllegalArgumentException,
	 *             Exception
	 */
	public void addOpenPGPPublicKey(PGPPublicKeyRing pubRing) throws IllegalArgumentException, Exception {

		pubKeyRingCollection = PGPPublicKeyRingCollection.addPublicKeyRing(pubKeyRingCollection, pubRing);

	}

	/**
	 * This method is used for adding a new OpenPGP Secrete Key Ring into {@link PGPSecretKeyRingCollection}
	 * 
	 * @param secRing
	 *            to be added in {@link PGPSecretKeyRingCollection}
	 * @throws IllegalArgumentException
	 *             ,Exception
	 */
	public void addOpenPGPSecretKey(PGPSecretKeyRing secRing) throws IllegalArgumentException, Exception {

		secKeyRingCollection = PGPSecretKeyRingCollection.addSecretKeyRing(secKeyRingCollection, secRing);
	}

	/**
	 * This method is used to delete a keyring from key ring file.
	 * 
	 * @param pubRing
	 *            to be removed from {@link PGPPublicKeyRingCollection}
	 * 
	 * @throws IllegalArgumentException
	 *             ,Exception
	 */
	public void removeOpenPGPKeyRing(PGPPublicKeyRing pubRing) throws IllegalArgumentException, Exception {

		pubKeyRingCollection = PGPPublicKeyRingCollection.removePublicKeyRing(pubKeyRingCollection, pubRing);
	}

	/**
	 * This method is used for getting the OpenPGP Public Key Ring by key id
	 * 
	 * @param keyId
	 *            the key id is used for searching the {@link PGPPublicKeyRingCollection}
	 * @return a PGPPublicKeyRing
	 * @throws PGPException
	 */
	public PGPPublicKeyRing getOpenPGPPublicKeyRing(long keyId) throws PGPException {
		return pubKeyRingCollection.getPublicKeyRing(keyId);
	}

	/**
	 * This method is used for getting the OpenPGP Public by Key id
	 * 
	 * @param keyId
	 *            the key id is used for searching the {@link PGPPublicKeyRingCollection}
	 * @return a PGPPublicKey
	 * @throws PGPException
	 *             if no public key has this id
	 */
	public PGPPublicKey getOpenPGPPublicKey(long keyId) throws PGPException {

		PGPPublicKey pk = pubKeyRingCollection.getPublicKey(keyId);

		if (pk == null) {
			throw new PGPException("no public key with id " + Long.toHexString(keyId));
		}
		if (!pk.isEncryptionKey()) {
			Iterator it = pubKeyRingCollection.getPublicKeyRing(keyId).getPublicKey().getUserIDs();
			String userId = (String) it.next();
			it = pubKeyRingCollection.getKeyRings(userId);

			while (it.hasNext()) {
				PGPPublicKeyRing pgpPub = (PGPPublicKeyRing) it.next();
				// find a master key
				try {
					PGPPublicKey p = pgpPub.getPublicKey();
					if (p.isEncryptionKey()) {
						return p;
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

				Iterator rit = pgpPub.getPublicKeys();

				while (rit.hasNext()) {
					PGPPublicKey k = (PGPPublicKey) rit.next();
					if (k.isEncryptionKey()) {
						return k;
					}
				}
			}
		}
		return pk;

	}

	/**
	 * This method is used for traversing all OpenPGP Public Key Rings in {@link PGPPublicKeyRingCollection}
	 * 
	 * @return an arraylist
	 * @throws NullPointerException,
	 *             PGPException
	 */

	public ArrayList<PGPPublicKey> getOpenPGPPublicKeys() throws NullPointerException, PGPException {
		PGPPublicKeyRing pgpPub = null;
		ArrayList<PGPPublicKey> publicKeys = new ArrayList<PGPPublicKey>();

		Iterator rIt = pubKeyRingCollection.getKeyRings();
		while (rIt.hasNext()) {
			pgpPub = (PGPPublicKeyRing) rIt.next();

			try {
				pgpPub.getPublicKey();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			Iterator it = pgpPub.getPublicKeys();
			boolean first = true;

			while (it.hasNext()) {
				PGPPublicKey pgpKey = (PGPPublicKey) it.next();

				if (first == true) {
					first = false;
					publicKeys.add(pgpKey);
					continue;
				}

				if (pgpKey.isMasterKey() == true) {
					publicKeys.add(pgpKey);
				}

			}
		}
		return publicKeys;

	}

	/**
	 * This method is used for getting the secrete key ring by key id
	 * 
	 * @param keyId
	 *            the key id is used for searching the {@link PGPSecretKeyRingCollection}
	 * 
	 * @return a PGPSecretKeyRing
	 * 
	 * @throws PGPException
	 */
	public PGPSecretKeyRing getOpenPGPSecretKeyRing(long keyId) throws PGPException {
		 PGPSecretKeyRing sk = secKeyRingCollection.getSecretKeyRing(keyId);
		 
		return sk;
	}

	/**
	 * This method is used for getting the secrete key by key id
	 * 
	 * @param keyId
	 *            the key id is used for searching the {@link PGPSecretKeyRingCollection}
	 * 
	 * @return a PGPSecretKey
	 * 
	 * @throws PGPException
	 */
	public PGPSecretKey getOpenPGPSecretKey(long keyId) throws PGPException {

		PGPSecretKey sk = secKeyRingCollection.getSecretKey(keyId);

		return sk;

	}

	/**
	 * This method is used for extracting the private key from the loaded secrete keyring by key id
	 * 
	 * @param keyId
	 *            key id is used for searching the keys
	 * @param password
	 *            the password is used to unlock the private key
	 * @return PGPPrivateKey, or null if no secrete key has this id
	 * @throws PGPException
	 * @throws NoSuchProviderException
	 */
	public PGPPrivateKey getOpenPGPPrivateKey(long keyId, char[] password) throws PGPException, NoSuchProviderException {

		PGPSecretKey sec = secKeyRingCollection.getSecretKey(keyId);

		if (sec == null) {
			return null;
		}

		PGPPrivateKey privKey = sec.extractPrivateKey(password, "BC");

		return privKey;

	}

	private PGPPrivateKey findSecretKey(InputStream keyIn, long keyID, char[] pass) throws IOException, PGPException, NoSuchProviderException {
		PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn));

		PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);

		if (pgpSecKey == null) {
			return null;
		}

		return pgpSecKey.extractPrivateKey(pass, "BC");
	}

	/**
	 * This method is used for listing all OpenPGP secrete keys
	 * 
	 * @return an arraylist
	 * @throws NullPointerException,
	 *             PGPException
	 */

	public ArrayList<PGPSecretKey> getOpenPGPSecretKeys() throws NullPointerException, PGPException {

		PGPSecretKeyRing pgpSec = null;
		ArrayList<PGPSecretKey> secretKeys = new ArrayList<PGPSecretKey>();
		Iterator rIt = secKeyRingCollection.getKeyRings();
		while (rIt.hasNext()) {
			pgpSec = (PGPSecretKeyRing) rIt.next();

			try {
				pgpSec.getSecretKey();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			Iterator it = pgpSec.getSecretKeys();
			boolean first = true;

			while (it.hasNext()) {
				PGPSecretKey pgpKey = (PGPSecretKey) it.next();

				if (first == true) {
					first = false;
					continue;
				}

				secretKeys.add(pgpKey);

			}
		}
		return secretKeys;
	}

}
