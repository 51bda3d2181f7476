package be.callevex.scramble.openpgp.examples;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPDataValidationException;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * A simple Store for PGP keys, holding a public and a secret key ring collection.
 */
public class PGPKeyStore {

	/**
	 * Both collections stay null until load is called, and every accessor dereferences them, so
	 * load must run first, with a null stream for an empty store.
	 */
	private PGPPublicKeyRingCollection pubCollection;
	private Date pubModifiedDate;

	private PGPSecretKeyRingCollection secCollection;
	private Date secModifiedDate;

	private Provider provider;

	private static Provider getProvider(
			String provider) throws NoSuchProviderException {
		// Throws rather than returning null, so the constructor never receives a null provider by
		// name.
		if (Security.getProvider(provider) == null)
			throw new NoSuchProviderException("cannot find provider");

		return Security.getProvider(provider);
	}

	public PGPKeyStore(
			String provider) throws NoSuchProviderException {
		this(getProvider(provider));
	}

	public PGPKeyStore(
			Provider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null provider in constructor");

		this.provider = provider;
	}

	/**
	 * Returns the first public key we can find with
	 * key ID keyID.
	 * 
	 * @param keyID the key ID to look for.
	 * @return the public key - null if no key found.
	 */
	public PGPPublicKey getPublicKey(long keyID) {
		try {
			// The public collection is searched first; a key held only as a secret key is still
			// found through its public part.
			PGPPublicKey pKey = pubCollection.getPublicKey(keyID);
			if (pKey != null) {
				return pKey;
			}
			PGPSecretKey sKey = secCollection.getSecretKey(keyID);

			if (sKey == null) {
				return null;
			}
			return sKey.getPublicKey();
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Return the secret key with a key ID of keyID.
	 * 
	 * @param keyID the key ID.
	 * @return the corresponding secret key - null if no key found.
	 */
	public PGPSecretKey getSecretKey(long keyID) {
		try {
			return this.secCollection.getSecretKey(keyID);
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Return the public key ring with an associated key ID of keyID.
	 * 
	 * @param keyID the key ID.
	 * @return the corresponding public key ring - null if no ring found.
	 */
	public PGPPublicKeyRing getPublicKeyRing(long keyID) {
		try {
			if (pubCollection.contains(keyID)) {
				return pubCollection.getPublicKeyRing(keyID);
			}

			if (secCollection.contains(keyID)) {
				// Only the secret collection holds this ID, so the public ring is rebuilt by
				// concatenating each key's encoded public part, in ring order, and parsing the
				// result.
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				Iterator it = secCollection.getSecretKeyRing(keyID)
						.getSecretKeys();

				while (it.hasNext()) {
					PGPSecretKey sKey = (PGPSecretKey) it.next();

					bOut.write(sKey.getPublicKey().getEncoded());
				}

				return new PGPPublicKeyRing(bOut.toByteArray());
			}

			return null;
		} catch (IOException e) {
			throw new IllegalStateException(
					"unexpected exception on extraction: " + e);
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Return the secret key ring with an associated key ID of keyID.
	 * 
	 * @param keyID the key ID.
	 * @return the corresponding secret key ring - null if no ring found.
	 */
	public PGPSecretKeyRing getSecretKeyRing(long keyID) {
		try {
			return secCollection.getSecretKeyRing(keyID);
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Returns a collection of secret key rings which
	 * have an associated user ID of userID.
	 * 
	 * @param userID the user ID to match.
	 * @return a collection of matching secret key rings.
	 */
	public Collection getSecretKeyRing(String userID) {
		try {
			List col = new ArrayList();
			Iterator it = secCollection.getKeyRings(userID);
			while (it.hasNext()) {
				PGPSecretKeyRing secRing = (PGPSecretKeyRing) it.next();

				col.add(secRing);
			}
			return col;
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Returns a collection of public key rings which
	 * have an associated user ID of userID.
	 *
	 * @param userID the user ID to match.
	 * @return a collection of matching public key rings.
	 */
	public Collection getPublicKeyRing(String userID) {
		try {
			List col = new ArrayList();
			// found holds the master key IDs of the public rings, so a ring present in both
			// collections is returned once, taken from the public side.
			Set found = new HashSet();

			Iterator it = pubCollection.getKeyRings(userID);
			while (it.hasNext()) {
				PGPPublicKeyRing pubR = (PGPPublicKeyRing) it.next();

				found.add(new Long(pubR.getPublicKey().getKeyID()));
				col.add(pubR);
			}

			it = secCollection.getKeyRings(userID);

			while (it.hasNext()) {
				PGPSecretKeyRing secRing = (PGPSecretKeyRing) it.next();

				if (!found.contains(new Long(secRing.getSecretKey().getKeyID()))) {
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					Iterator keyIt = secRing.getSecretKeys();

					while (keyIt.hasNext()) {
						PGPSecretKey sKey = (PGPSecretKey) keyIt.next();

						bOut.write(sKey.getPublicKey().getEncoded());
					}

					col.add(new PGPPublicKeyRing(bOut.toByteArray()));
				}
			}

			return col;
		} catch (IOException e) {
			throw new IllegalStateException(
					"unexpected exception on extraction: " + e);
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Adds a public key ring to state of this keystore. To replace a ring
	 * use replacePublicKeyRing.
	 * 
	 * @param pubRing the ring to add.
	 */
	public void addPublicKeyRing(PGPPublicKeyRing pubRing) {
		// The collections are immutable; add returns a new collection, which must be assigned
		// back.
		pubCollection = PGPPublicKeyRingCollection.addPublicKeyRing(
				pubCollection, pubRing);
	}

	/**
	 * Replaces a public key ring if a ring already exists with the
	 * same key ID as the one in ring
	 * 
	 * @param pubRing the ring to add.
	 */
	public void replacePublicKeyRing(PGPPublicKeyRing pubRing) {
		try {
			boolean found = false;
			// Lookup is by the master key ID of the new ring.
			long keyID = pubRing.getPublicKey().getKeyID();
			if (pubCollection.contains(keyID)) {
				found = true;

				pubCollection = PGPPublicKeyRingCollection
						.removePublicKeyRing(pubCollection, pubRing);
				pubCollection = PGPPublicKeyRingCollection.addPublicKeyRing(
						pubCollection, pubRing);
			}

			if (secCollection.contains(keyID)) {
				found = true;
				PGPSecretKeyRing secRing = secCollection.getSecretKeyRing(keyID);

				// Merges the new public parts into the stored secret ring and keeps the secret
				// material; the result is then swapped in under the same key ID.
				secRing = PGPSecretKeyRing.replacePublicKeys(secRing, pubRing);
				secCollection = PGPSecretKeyRingCollection
						.removeSecretKeyRing(secCollection, secRing);
				secCollection = PGPSecretKeyRingCollection.addSecretKeyRing(
						secCollection, secRing);
			}

			// we want to prevent the insertion of a key ring not already in our
			// collection.
			if (!found)
				throw new IllegalStateException("unknown key ring in replace");
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Adds a secret key ring to the keystore. This method does not add or
	 * replace any corresponding public key ring - addPublicKeyRing
	 * and replacePublicKeyRing should be used, respectively.
	 * 
	 * @param secRing the ring to add.
	 */
	public void addSecretKeyRing(PGPSecretKeyRing secRing) {
		secCollection = PGPSecretKeyRingCollection.addSecretKeyRing(
				secCollection, secRing);
	}

	/**
	 * Remove the key with ID keyID, if it is present.
	 * 
	 * @param keyID the ID associated with the key to be removed.
	 */
	public void deleteKey(long keyID) {
		// A master key ID drops its whole ring; a subkey ID re-adds the ring without that key.
		// Only the collection that changed gets a new modification date.
		try {

			if (pubCollection.contains(keyID)) {
				// Dates are cut to whole seconds because a literal data packet stores its
				// modification time in seconds; a date set here then survives store and load
				// unchanged.
				pubModifiedDate = getSecondDate();

				PGPPublicKeyRing pubRing = pubCollection
						.getPublicKeyRing(keyID);

				pubCollection = PGPPublicKeyRingCollection
						.removePublicKeyRing(pubCollection, pubRing);

				if (!pubRing.getPublicKey(keyID).isMasterKey()) {
					pubRing = PGPPublicKeyRing.removePublicKey(pubRing,
							pubRing.getPublicKey(keyID));
					pubCollection = PGPPublicKeyRingCollection
							.addPublicKeyRing(pubCollection, pubRing);
				}
			}

			if (secCollection.contains(keyID)) {
				secModifiedDate = getSecondDate();

				PGPSecretKeyRing secRing = secCollection
						.getSecretKeyRing(keyID);

				secCollection = PGPSecretKeyRingCollection
						.removeSecretKeyRing(secCollection, secRing);

				if (!secRing.getSecretKey(keyID).isMasterKey()) {
					secRing = PGPSecretKeyRing.removeSecretKey(secRing,
							secRing.getSecretKey(keyID));
					secCollection = PGPSecretKeyRingCollection
							.addSecretKeyRing(secCollection, secRing);
				}
			}
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Return the most recent modification date entered in the store.
	 * @return a copy of the latest modification date.
	 */
	public Date getLatestModificationDate() {
		// When both dates are equal, the secret date is returned, which has the same value.
		if (pubModifiedDate.after(secModifiedDate)) {
			return new Date(pubModifiedDate.getTime());
		}

		return new Date(secModifiedDate.getTime());
	}

	/**
	 * Return true if the store contains keyID in either its public or
	 * private key set.
	 *
	 * @param keyID the key ID to look for.
	 * @return true if the key is present in the store.
	 */
	public boolean containsKey(long keyID) {
		return containsPublicKey(keyID) || containsSecretKey(keyID);
	}

	/**
	 * Return true if the store contains a public key with key ID of keyID.
	 * 
	 * @param keyID the key ID to look for.
	 * @return true if a public key is present in the store.
	 */
	public boolean containsPublicKey(long keyID) {
		try {
			return pubCollection.contains(keyID)
					|| secCollection.contains(keyID);
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	/**
	 * Return true if the store contains a private key with key ID of keyID.
	 * 
	 * @param keyID the key ID to look for.
	 * @return true if a private key is present in the store.
	 */
	public boolean containsSecretKey(long keyID) {
		try {
			return secCollection.contains(keyID);
		} catch (PGPException e) {
			throw new IllegalStateException("unexpected exception: " + e);
		}
	}

	public Collection getPublicKeys() {
		Set seen = new HashSet();
		// The ring counts only size the list; the list holds keys, subkeys included.
		List keys = new ArrayList(secCollection.size() + pubCollection.size());

		// Secret rings go first so that seen holds every secret key ID; the public pass then skips
		// those IDs, and each key is listed once.
		Iterator secIt = secCollection.getKeyRings();

		while (secIt.hasNext()) {
			PGPSecretKeyRing secRing = (PGPSecretKeyRing) secIt.next();

			Iterator keyIt = secRing.getSecretKeys();

			while (keyIt.hasNext()) {
				PGPSecretKey secKey = (PGPSecretKey) keyIt.next();

				seen.add(new Long(secKey.getKeyID()));

				keys.add(secKey.getPublicKey());
			}
		}

		Iterator pubIt = pubCollection.getKeyRings();

		while (pubIt.hasNext()) {
			PGPPublicKeyRing pubRing = (PGPPublicKeyRing) pubIt.next();

			Iterator keyIt = pubRing.getPublicKeys();

			while (keyIt.hasNext()) {
				PGPPublicKey pubKey = (PGPPublicKey) keyIt.next();

				if (!seen.contains(new Long(pubKey.getKeyID()))) {
					keys.add(pubKey);
				}
			}
		}

		return keys;
	}

	public Collection getSecretKeys() {
		List keys = new ArrayList(secCollection.size());
		Iterator secIt = secCollection.getKeyRings();

		while (secIt.hasNext()) {
			PGPSecretKeyRing secRing = (PGPSecretKeyRing) secIt.next();

			Iterator keyIt = secRing.getSecretKeys();

			while (keyIt.hasNext()) {
				keys.add(keyIt.next());
			}
		}

		return keys;
	}

	/**
	 * Load the store from the passed in stream, using password as
	 * the passphrase.
	 * <p>
	 * @param in the input stream containing the store data.
	 * @param password the passphrase protecting the store.
	 */
	public void load(
			InputStream in,
			char[] password) throws IOException, PGPException {
		// A null stream starts an empty store with both dates set to now; the password is not
		// used.
		if (in == null) {
			try {
				pubCollection = new PGPPublicKeyRingCollection(
						Collections.EMPTY_LIST);
				secCollection = new PGPSecretKeyRingCollection(
						Collections.EMPTY_LIST);

				pubModifiedDate = secModifiedDate = getSecondDate();

				return;
			} catch (PGPException e) {
				throw new IOException("unable to initialise: " + e);
			}
		}

		in = PGPUtil.getDecoderStream(in);
		PGPObjectFactory pgpF = new PGPObjectFactory(in);

		// Expects exactly the layout store writes: a password-encrypted packet whose first method
		// is used, holding two literal packets, public collection first, then secret. Other input
		// fails with a cast error.
		PGPEncryptedDataList enc = (PGPEncryptedDataList) pgpF.nextObject();

		PGPPBEEncryptedData pbe = (PGPPBEEncryptedData) enc.get(0);

		InputStream clear = pbe.getDataStream(password, provider);
		PGPObjectFactory pgpFact = new PGPObjectFactory(clear);

		PGPLiteralData lData = (PGPLiteralData) pgpFact.nextObject();

		byte[] pubBytes = readCollection(lData);
		Date pubDate = lData.getModificationTime();

		lData = (PGPLiteralData) pgpFact.nextObject();

		byte[] secBytes = readCollection(lData);
		Date secDate = lData.getModificationTime();

		// Integrity is checked only after both literal packets are fully read, because the
		// modification detection code sits at the end of the encrypted stream. The fields are
		// assigned only after both checks pass, so a failed load leaves the previous collections
		// and dates in place.
		if (!pbe.isIntegrityProtected()) {
			throw new PGPDataValidationException(
					"no integrity protection found.");
		}
		if (!pbe.verify()) {
			throw new PGPDataValidationException(
					"store failed integrity check.");
		}

		pubCollection = new PGPPublicKeyRingCollection(pubBytes);
		pubModifiedDate = pubDate;

		secCollection = new PGPSecretKeyRingCollection(secBytes);
		secModifiedDate = secDate;
	}

	/**
	 * Save the store to the provided output stream.
	 * <p>
	 * @param out the stream to save the store to.
	 * @param password the password to use to encrypt the file,
	 * @throws IOException in the event of an IO problem.
	 * @throws PGPException if the store cannot be saved.
	 */
	public void store(
			OutputStream out,
			char[] password) throws IOException, PGPException {
		// AES-256 with an integrity packet; load rejects any store without one.
		PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(
				SymmetricKeyAlgorithmTags.AES_256, true,
				new SecureRandom(), provider);
		try {
			try {
				cPk.addMethod(password);
			} catch (NoSuchProviderException e) {
				throw new IOException("provider has vanished: " + e);
			}

			// The 1024-byte buffer makes the encrypted packet use partial lengths, so the total
			// size need not be known in advance.
			OutputStream cOut = cPk.open(out, new byte[1024]);

			// The order must match load, which reads the public collection first. The file names
			// are labels only; load never reads them.
			writeCollection(cOut, "pubring.gpg", pubModifiedDate,
					pubCollection.getEncoded());
			writeCollection(cOut, "secring.gpg", secModifiedDate,
					secCollection.getEncoded());

			cOut.close();
		} catch (PGPException e) {
			throw new IOException("unable to store data: " + e);
		}
	}

	/**
	 * Reads byte by byte until end of stream; the whole collection is held in memory.
	 */
	private byte[] readCollection(
			PGPLiteralData ld) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		InputStream unc = ld.getInputStream();
		int ch;

		while ((ch = unc.read()) >= 0) {
			bOut.write(ch);
		}

		return bOut.toByteArray();
	}

	private void writeCollection(
			OutputStream cOut,
			String name,
			Date date,
			byte[] encoding) throws IOException {
		PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
		// The length is known up front, so the literal packet gets a definite length.
		OutputStream lOut = lData.open(cOut, PGPLiteralData.BINARY, name,
				encoding.length, date);

		lOut.write(encoding);

		lOut.close();
	}

	private Date getSecondDate() {
		Date d = new Date();

		// Drops the millisecond part, e.g. 12345 ms becomes 12000 ms.
		d.setTime(((d.getTime() / 1000) * 1000));

		return d;
	}
}
