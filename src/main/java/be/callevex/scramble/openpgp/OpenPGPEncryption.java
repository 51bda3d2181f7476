/*
 * Wraps BouncyCastle OpenPGP public-key encryption and decryption of byte arrays and files. Both
 * encrypt methods get an AES-256 generator from newGenerator, which adds every encryption-capable
 * recipient key, then write a literal data packet through it, with optional ASCII armor. The
 * public decrypt overloads all end in the private stream decrypt, which locates the encrypted data
 * list, finds a recipient whose secret key the key ring manager can unlock, unwraps one optional
 * compression layer and copies the literal bytes out. No state is kept between calls, and the "BC"
 * provider must be registered or NoSuchProviderException is thrown.
 */
package be.callevex.scramble.openpgp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;

/** Simple wrapper to encrypt and decrypt text based on BouncyCastle OpenPGP */
public class OpenPGPEncryption {
	
	/**
	 * Builds the whole literal packet in memory, then encrypts it into encOut; integrity adds a
	 * modification detection code so decryption can detect tampering.
	 */
	public byte[] encrypt(byte [] text, ArrayList<PGPPublicKey> publickeys, boolean armor, boolean integrity) throws IOException, PGPException, NoSuchProviderException {
		ByteArrayOutputStream encOut = new ByteArrayOutputStream();
		OutputStream out = encOut;
		if (armor) {
			out = new ArmoredOutputStream(out);
		}
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        PGPLiteralDataGenerator    lData = new PGPLiteralDataGenerator();
        // The literal packet carries the name "_CONSOLE", the current time and a declared length
        // equal to text.length, so the bytes written must match that length.
        OutputStream pOut = lData.open(bOut, PGPLiteralData.BINARY, "_CONSOLE", text.length, new Date());
        pOut.write(text);
		lData.close();
        comData.close();
        PGPEncryptedDataGenerator cPk = newGenerator(publickeys, integrity);
        
        byte[] bytes = bOut.toByteArray();
        // Opening with bytes.length gives a definite-length encrypted packet, which is possible
        // because the full plaintext packet is already buffered.
        OutputStream cOut = cPk.open(out, bytes.length);
        cOut.write(bytes);
        cOut.close();
        // With armor, closing writes the armor trailer, so encOut is only complete after this
        // close.
        out.close();
		return encOut.toByteArray();
	}
	
	/** Streams the file into a message for every encryption key in publickeys, then closes out */
	public void encryptLargeFile(OutputStream out, String fileName, ArrayList<PGPPublicKey> publickeys, boolean armor, boolean integrity) throws IOException, PGPException, NoSuchProviderException {
		OutputStream target = armor ? new ArmoredOutputStream(out) : out;
		PGPEncryptedDataGenerator cPk = newGenerator(publickeys, integrity);
		// Passing a 65536-byte buffer instead of a length makes the generator emit partial-length
		// packets, so the file size need not be known before writing.
		OutputStream cOut = cPk.open(target, new byte[1 << 16]);
		// The file is read and written through the buffer in chunks of up to 65536 bytes rather
		// than loaded whole.
		PGPUtil.writeFileToLiteralData(cOut, PGPLiteralData.BINARY, new File(fileName), new byte[1 << 16]);
		cOut.close();
		target.close();
		out.close();
	}
	
	/**
	 * Keys failing isEncryptionKey are skipped, so a list holding a signing-only primary key and
	 * its encryption subkey yields one recipient; if no key qualifies, IllegalArgumentException is
	 * thrown before any output is written.
	 */
	private PGPEncryptedDataGenerator newGenerator(ArrayList<PGPPublicKey> publickeys, boolean integrity) throws PGPException, NoSuchProviderException {
        PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(PGPEncryptedData.AES_256,integrity, new SecureRandom(), "BC");
        int countKeys = 0;
        for (int i = 0; i < publickeys.size(); i++) {
        	PGPPublicKey pk = publickeys.get(i);
        	if (pk.isEncryptionKey()) {
        		cPk.addMethod(pk);
        		countKeys = countKeys+1;
        	}
        }
        
        if (countKeys == 0) {
        	throw new IllegalArgumentException("There is no encryption key");
        }
        return cPk;
	}
	
	/** Decrypts with the default key rings (pub.bpg, sec.bpg) */
	public byte[] decrypt(byte [] text, String passphrase) throws IOException, PGPException, NoSuchProviderException {
        OpenPGPKeyRingManager       openpgp = new OpenPGPKeyRingManager();
        // Key rings must be loaded before decryption, since the private key lookup reads them.
        openpgp.loadKeyRings();
        return decrypt(text, passphrase, openpgp);
	}
	
	/** Decrypts with the secret keys of rings the caller has loaded */
	public byte[] decrypt(byte [] text, String passphrase, OpenPGPKeyRingManager openpgp) throws IOException, PGPException, NoSuchProviderException {
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        decrypt(new ByteArrayInputStream(text), passphrase, openpgp, baos);
        return baos.toByteArray();
	}
	
	/** Streams the clear bytes of the message to outFileName */
	public void decryptLargeFile(InputStream in, OpenPGPKeyRingManager keyrings, String passphrase, String outFileName) throws IOException, PGPException, NoSuchProviderException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFileName));
		// The finally block closes both the output file and the caller's input stream, even when
		// decryption throws.
		try {
			decrypt(in, passphrase, keyrings, out);
		} finally {
			out.close();
			in.close();
		}
	}
	
	private void decrypt(InputStream input, String passphrase, OpenPGPKeyRingManager openpgp, OutputStream baos) throws IOException, PGPException, NoSuchProviderException {
		// Armored and binary input are both accepted, since the decoder stream detects which one
		// it is reading.
		InputStream in = PGPUtil.getDecoderStream(input);

        PGPObjectFactory        factory = new PGPObjectFactory(in);
        // find encrypted data
        PGPEncryptedDataList    encryptedDataList;

        Object                  obj = factory.nextObject();

        //
        // the first object might be a PGP marker packet.
        //
        if (obj instanceof PGPEncryptedDataList)    {
        	encryptedDataList = (PGPEncryptedDataList)obj;
        } else {
        	// If the first object was not the list, the second is cast to one; any other packet
        	// order raises ClassCastException.
        	encryptedDataList = (PGPEncryptedDataList)factory.nextObject();
        }

        //
        // find the secret key
        //
        Iterator                    it = encryptedDataList.getEncryptedDataObjects();
        PGPPrivateKey               privateKey = null;
        PGPPublicKeyEncryptedData   encryptedData = null;
        // Stops at the first recipient entry whose key ID the manager resolves with the
        // passphrase; each entry is cast to public-key encrypted data.
        while (privateKey == null && it.hasNext())    {
        	encryptedData = (PGPPublicKeyEncryptedData)it.next();
            System.out.println("keyid: " + encryptedData.getKeyID());
            privateKey = openpgp.getOpenPGPPrivateKey(encryptedData.getKeyID(),passphrase.toCharArray());
        }

        // An empty recipient list leaves both null, and an unmatched list leaves privateKey null;
        // both cases end here.
        if (encryptedData == null || privateKey == null)    {
        	throw new IllegalArgumentException("Message secret key Not Found");
        }

        InputStream cleartxt = encryptedData.getDataStream(privateKey, "BC");
        PGPObjectFactory plainFact = new PGPObjectFactory(cleartxt);
        Object message = plainFact.nextObject();
        // Only one compression layer is unwrapped; a literal packet nested deeper is rejected
        // below.
        if (message instanceof PGPCompressedData) {
        	PGPCompressedData     cData = (PGPCompressedData)message;
        	PGPObjectFactory      pgpFact = new PGPObjectFactory(cData.getDataStream());
            message = pgpFact.nextObject();
        }

        if (message instanceof PGPLiteralData) {
        	PGPLiteralData ld = (PGPLiteralData)message;
            InputStream unc = ld.getDataStream();
            int ch;
            // Bytes reach the caller's stream one at a time, before any integrity result is known.
            while ((ch = unc.read()) >= 0) {
            	baos.write(ch);
            }
            // verify is only meaningful once the decrypted stream has been read to its end, which
            // is why it follows the copy loop.
            if (encryptedData.isIntegrityProtected() && !encryptedData.verify()) {
            	System.err.println("Verification: failed");
            	throw new PGPException("Message integrity check failed");
            }
        } else if (message instanceof PGPOnePassSignatureList) {
        	// XXX -> TODO: Similar method with verify signature
        	throw new PGPException("It is a signed message and not an ecrypted message");

        } else {
        	// Any other packet type is rejected.
        	throw new PGPException("Message is not a valid format type");
        }
	}
	
	public void sign() {
        
	}
	
	public void verify() {
		
	}

}
